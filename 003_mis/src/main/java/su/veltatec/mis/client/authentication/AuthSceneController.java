/*
 * Handles the login form's events. It builds AuthUserInfo from the entered text, shows the waiting
 * state and starts the asynchronous AuthService request. It then passes the result or the error
 * back to the view on the JavaFX thread.
 */
package su.veltatec.mis.client.authentication;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import su.veltatec.mis.client.authentication.exceptions.ValidateException;
import su.veltatec.mis.client.authentication.model.AuthUserInfo;
import su.veltatec.mis.client.authentication.service.AuthService;
import su.veltatec.mis.client.main.model.User;

class AuthSceneController {
    private final AuthView view;
    private final AuthService authService;

    AuthSceneController(AuthView view) {
        this.view = view;
        authService = new AuthService();
    }

    void closeClick(ActionEvent event) {
        System.out.println(Platform.isFxApplicationThread());
        Platform.exit();
    }
    
    void loginClick(ActionEvent event) {
        login();
    }

    private void login() {
        view.cleanError();
        try {
            var authUserInfo = new AuthUserInfo(view.getUsername(), view.getPassword());
            view.showWaiting();
            // The future may complete on another thread, so both the success and failure paths
            // update the view through Platform.runLater. Because exceptionally is chained after
            // thenAccept, it also receives failures of the authentication stage itself.
            authService.authentication(authUserInfo)
                    .thenAccept(r -> Platform.runLater(() -> loginComplete(r)))
                    .exceptionally(this::handleException);
        } catch (ValidateException validateException) {
            // A ValidateException thrown before showWaiting leaves the form enabled, so only the
            // message appears.
            view.setErrorMessage(validateException.getMessage());
        }
    }

    private void loginComplete(User user) {
        view.hideWaiting();
        view.close(user);
    }

    private Void handleException(Throwable exception) {
        exception.printStackTrace();
        Platform.runLater(() -> {
            view.hideWaiting();
            // Uses the cause's message, because failures that reach exceptionally from a dependent
            // stage arrive wrapped, usually in a CompletionException.
            view.setErrorMessage(exception.getCause().getMessage());
        });
        return null;
    }

    void enterOnKeyPressed(KeyEvent event) {
        if (!event.getCode().equals(KeyCode.ENTER)) return;
        login();
    }
}
