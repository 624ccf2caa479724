/*
 * Starts the client as a separate process by passing the configured main application path to sh,
 * without waiting for it to finish.
 */
package su.veltatec.mis.launcher.executor;

import java.io.IOException;

import su.veltatec.mis.launcher.Configuration;

public class MacOSQExecutor implements QExecutor {

    @Override
    public void run() {
        try {
            System.out.println("Command: sh " + Configuration.getMainAppPath());
            Runtime.getRuntime().exec("sh " + Configuration.getMainAppPath());
        }
        catch (IOException e) {
            // Launch failures become an unchecked exception carrying only the IOException message.
            throw new RuntimeException("Не могу запустить клиента: " + e.getMessage());
        }
    }
}
