/*
 * JavaFX entry point that records the host OS and Russian locale, prepares the configuration, and
 * hands the primary stage to UpdateManager. UpdateManager then drives the update check and launch.
 * Other classes reach this instance through the static getApp, and reach the detected OS through
 * getOS.
 */
package su.veltatec.mis.launcher;

import java.io.IOException;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import su.veltatec.mis.launcher.update.UpdateManager;

public class App extends Application {
    public enum OSName { Windows, Linux, macOS, Unknown };
    /**
     * Assigned in init, so getApp returns null until JavaFX has created and initialised the
     * application.
     */
    private static App app;
    private Stage primaryStage;
    private OSName osName;

    @Override
    public void init() throws Exception {
        app = this;
    }

    public Stage getPrimaryStage() {
        return this.primaryStage;
    }

    public static App getApp() {
        return app;
    }

    public void closeApp() {
        Platform.exit();
    }

    public OSName getOS() {
        return osName;
    }

    @Override
    public void start(Stage primaryStage) throws IOException {
        // Set only here, so getOS returns null before start runs.
        this.osName = getOSName();
        Locale.setDefault(new Locale("ru", "RU"));
        // Must precede the update check, because getUpdateUri reads properties that are loaded
        // only by initialize.
        Configuration.initialize();
        UpdateManager updateManager = new UpdateManager(primaryStage);
        updateManager.checkUpdate();
    }

    public static void main(String[] args) {
        launch(args);
    }

    private OSName getOSName() {
        String osNameStr = System.getProperty("os.name");
        if (osNameStr == null)
            return OSName.Unknown;
        osNameStr = osNameStr.toLowerCase();
        // The lower-cased name is tested against "win" first, then "nux", then "mac". For example,
        // "Windows 10" maps to Windows and "Linux" maps to Linux.
        if (osNameStr.contains("win"))
            return OSName.Windows;
        if (osNameStr.contains("nux"))
            return OSName.Linux;
        if (osNameStr.contains("mac"))
            return OSName.macOS;
        return OSName.Unknown;
    }

}
