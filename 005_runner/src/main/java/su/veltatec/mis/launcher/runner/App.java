/*
 * Entry point: loads the configuration, starts the JavaFX platform with an empty startup task,
 * then runs the launcher with the configured URL.
 */
package su.veltatec.mis.launcher.runner;

import javafx.application.Platform;

import su.veltatec.mis.launcher.runner.models.Config;
import su.veltatec.mis.launcher.runner.service.PlatformService;

public class App {
    public static void main(String[] args) {
        Config config = new ConfigManager().getConfig();
        Platform.startup(() -> { });
        new LauncherRunner(new OSGIWorker(config), new PlatformService(config.getUrl())).run();
    }
}
