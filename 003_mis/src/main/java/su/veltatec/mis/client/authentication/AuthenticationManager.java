/*
 * Turns the given stage into a fixed 640 by 480 login window that holds an AuthScene, and shows
 * that window when authorize is called.
 */
package su.veltatec.mis.client.authentication;

import javafx.scene.Scene;
import javafx.stage.Stage;

import su.veltatec.mis.client.main.model.User;

/**
 * Класс управления авторизацией
 */
public class AuthenticationManager {
    private static final String WINDOW_TITLE = "Квазар - Вход в систему";
    private static final double WINDOW_WIDTH = 640;
    private static final double WINDOW_HEIGHT = 480;
    private final Stage authWindow;
    private AuthScene scene;

    public AuthenticationManager(Stage stage) {
        authWindow = stage;
        scene = new AuthScene(authWindow);
        scene.onClose(this::authComplete);

        authWindow.setTitle(WINDOW_TITLE);
        authWindow.setScene(new Scene(scene, WINDOW_WIDTH, WINDOW_HEIGHT));
        // The stage is sized to the 640 by 480 scene before resizing is locked and the window is
        // centred.
        authWindow.sizeToScene();
        authWindow.setResizable(false);
        authWindow.centerOnScreen();
    }

    public User authorize(){
        authWindow.show();
        return scene.user;
    }

    private void authComplete(Object result) {
        authWindow.close();
    }
}
