/*
 * Wraps a new MainScene for the given user in a 1280 by 720 JavaFX Scene.
 */
package su.veltatec.mis.client.main;

import javafx.scene.Scene;

import su.veltatec.mis.client.main.model.User;

public class MainManager {
    public Scene getScene(User userInfo){
        MainScene mainScene = new MainScene(userInfo);
        return new Scene(mainScene, 1280d, 720d);
    }
}
