/*
 * Runs the update sequence as a chain of window-closed handlers. First the check window is shown
 * on the primary stage. When it is hidden, the version found by CheckScene is compared with the
 * installed one. A newer version opens an update window; otherwise the main client is launched.
 * Every path ends in exit.
 */
package su.veltatec.mis.launcher.update;

import javafx.stage.Stage;

import su.veltatec.mis.launcher.App;
import su.veltatec.mis.launcher.executor.ExecutorManager;
import su.veltatec.mis.launcher.update.model.Version;
import su.veltatec.mis.launcher.update.ui.check.CheckScene;
import su.veltatec.mis.launcher.update.ui.update.UpdateScene;

public class UpdateManager {
    private Stage checkWindow;
    private Stage updateWindow;
    private UpdateScene updateScene;
    private CheckScene checkScene;
    private final ExecutorManager executorManager;

    public UpdateManager(Stage parentStage) {
        this.executorManager = new ExecutorManager();
        checkWindow = parentStage;
    }

    public void checkUpdate() {
        checkScene = new CheckScene(checkWindow);
        // The handler is registered before show so that closing the window always advances the
        // sequence.
        checkWindow.setOnHidden(event -> checkWindowClosed());
        checkWindow.show();
    }

    private void checkWindowClosed() {
        if (checkScene.version != null) {
            Version version = checkScene.version;
            // a newer version is available on the server
            if (VersionManager.compare(version.getVersion()) == 1) {
                updateWindow = new Stage();
                updateScene = new UpdateScene(updateWindow, version);
                updateWindow.setOnHidden(event -> updateWindowClosed());
                updateWindow.show();
            } else {
                runMain();
                exit();
            }
        } else {
            exit();
        }
    }

    private void updateWindowClosed() {
        // The client is started only after a successful update; the launcher exits in either case.
        if (updateScene.success) {
            runMain();
        }
        exit();
    }

    private void runMain() {
        try {
            executorManager.run(App.getApp().getOS());
        } catch (Exception ex) {
            checkScene.setErrorMessage(ex.getMessage());
        }
    }

    private void exit() {
        App.getApp().closeApp();
        // Ends the JVM immediately after asking JavaFX to stop, rather than waiting for other
        // threads.
        System.exit(0);
    }
}
