/*
 * Drives the update window. It subscribes itself to messages from ResourceManager, starts the load
 * on a separate thread when the user confirms, and turns progress, errors and completion into view
 * calls. The subscription is made in the constructor, before any click. observeOn moves every
 * callback to an io thread, which is why each one posts its work with Platform.runLater. On
 * completion the new version number is passed to VersionManager.updateVersion and the window
 * closes with success.
 */
package su.veltatec.mis.launcher.update.ui.update;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import su.veltatec.mis.launcher.update.VersionManager;
import su.veltatec.mis.launcher.update.model.ResourceMessage;
import su.veltatec.mis.launcher.update.model.Version;
import su.veltatec.mis.launcher.update.resource.ResourceManager;
import su.veltatec.mis.launcher.update.service.UpdateService;

public class UpdateSceneController extends DisposableObserver<ResourceMessage> {

    private final UpdateView view;
    private final Version version;

    private final UpdateService updateService;

    ResourceManager resourceManager;

    UpdateSceneController(UpdateView view, Version version) {
        this.view = view;
        this.version = version;
        updateService = new UpdateService();

        resourceManager = new ResourceManager();
        // Observable.create takes ResourceManager as the source that emits ResourceMessage items
        // to this observer.
        Observable<ResourceMessage> observable = Observable.create(resourceManager);
        observable.observeOn(Schedulers.io()).subscribeWith(this);
    }

    @Override
    public void onNext(ResourceMessage progressMessage) {
        if (progressMessage != null) {
            long full = progressMessage.fullLength;
            long completed = progressMessage.completed;
            // Multiplying by 1.0 forces floating-point division. For example, 512 of 2048 gives
            // 0.25, while nothing completed yields 0.0, which the view ignores for the bar.
            double progress = completed > 0 ? 1.0 * completed / full : 0.0;
            Platform.runLater(() ->
                    view.setProgress(progressMessage.getText(), progress)
            );
        }
    }

    public void onError(Throwable e) {
        Platform.runLater(() -> {
                    setError("Resource exception: " + e.getMessage());
                    // Runs only after the error dialog is dismissed, since setErrorMessage blocks.
                    close(false);
                }
        );
    }

    public void onComplete() {
        Platform.runLater(() -> {
            VersionManager.updateVersion(version.getVersion());
            close(true);
        });
    }

    void updateClick(ActionEvent event) {
        update();
    }

    void enterOnKeyPressed(KeyEvent event) {
        if (!event.getCode().equals(KeyCode.ENTER)) return;
        update();
    }

    private void update() {
        view.cleanError();
        // Disabling Update before the load starts stops a second click or Enter from launching
        // another load.
        view.disableButtons();

        // Loading runs off the FX thread so the window stays responsive. Progress comes back
        // through onNext.
        Thread thread = new Thread() {
            @Override
            public void run() {
                resourceManager.loadResource(version.getUrl());
            }
        };
        thread.start();
    }

    void closeClick(ActionEvent event) {
        close(false);
    }

    void close(boolean success) {
        view.close(success);
        System.out.println(Platform.isFxApplicationThread());
    }

    private void log(String message) {
        System.out.println("CONTROLLER LOG: " + message);
    }

    private void setError(String message) {
        System.out.println("CONTROLLER ERROR: " + message);
        view.setErrorMessage(message);
    }
}
