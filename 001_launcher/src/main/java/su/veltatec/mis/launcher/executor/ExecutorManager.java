/*
 * Maps each supported operating system to an executor that starts the main client application, and
 * hands a run request to the executor registered for that system.
 */
package su.veltatec.mis.launcher.executor;

import java.util.HashMap;
import java.util.Map;

import su.veltatec.mis.launcher.App;

public class ExecutorManager {

    private final Map<App.OSName, QExecutor> executors;

    public ExecutorManager(){
        executors = new HashMap<>();
        executors.put(App.OSName.Linux, new LinuxQExecutor());
        executors.put(App.OSName.Windows, new WinQExecutor());
        executors.put(App.OSName.macOS, new MacOSQExecutor());
    }

    public void run(App.OSName osName) {
        QExecutor executor = executors.get(osName);
        // An unregistered system, including null, throws a RuntimeException instead of silently
        // launching nothing.
        if (executor != null)
            executor.run();
        else
            throw new RuntimeException("Не могу запустить клиента: неизвестная операционная истема");
    }
}
