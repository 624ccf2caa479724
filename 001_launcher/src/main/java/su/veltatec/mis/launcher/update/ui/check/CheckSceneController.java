/*
 * Runs the version request for a CheckView. It shows the spinner, waits on UpdateService
 * asynchronously, then returns to the FX thread. There it either closes with the received Version
 * or reports the error and closes with null.
 */
package su.veltatec.mis.launcher.update.ui.check;

import javafx.application.Platform;

import su.veltatec.mis.launcher.update.model.Version;
import su.veltatec.mis.launcher.update.service.UpdateService;
import su.veltatec.mis.launcher.update.service.exceptions.ValidateException;

public class CheckSceneController {

    private final CheckView view;

    private final UpdateService updateService;
    private Version version;

    CheckSceneController(CheckView view) {
        this.view = view;
        updateService = new UpdateService();
    }

    public void checkVersion() {
        try {// ask and complete request
            System.out.println("START WAITING");
            view.showWaiting();
            // thenAccept runs on whichever thread completes the future, so the UI step is posted
            // with Platform.runLater.
            updateService.getVersion()
                    .thenAccept(r -> Platform.runLater(() -> getVersionComplete(r)))
                    .exceptionally(this::handleException);
        } catch (ValidateException ve) {
            // Only a ValidateException thrown while the request is being started lands here.
            // Failures of the request itself go to handleException.
            view.setErrorMessage(ve.getMessage());
        }
    }

    private void getVersionComplete(Version version) {
        view.hideWaiting();
        view.close(version);
    }

    private Void handleException(Throwable throwable) {
        throwable.printStackTrace();
        Platform.runLater(() -> {
            view.hideWaiting();
            // Through the dependent thenAccept stage, the failure arrives wrapped in a
            // CompletionException, so the message shown comes from its cause.
            view.setErrorMessage(throwable.getCause().getMessage());
            view.close(null);
        });
        return null;
    }

}
