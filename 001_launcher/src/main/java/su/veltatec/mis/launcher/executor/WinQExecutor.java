/*
 * Starts the client by executing the configured main application path directly as a command, with
 * no shell, without waiting for it.
 */
package su.veltatec.mis.launcher.executor;

import java.io.IOException;

import su.veltatec.mis.launcher.Configuration;

public class WinQExecutor implements QExecutor {

    @Override
    public void run() {
        try {
            System.out.println("Run: " + Configuration.getMainAppPath());
            Runtime.getRuntime().exec(Configuration.getMainAppPath());
        }
        catch (IOException e) {
            // Launch failures become an unchecked exception carrying the IOException message.
            throw new RuntimeException("Не могу запустить клиента: " + e.getMessage());
        }
    }
}
