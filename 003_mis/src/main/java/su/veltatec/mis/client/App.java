/*
 * Entry point of the JavaFX client: main sets the server properties and launches, init keeps the
 * running instance in a static field returned by getApp, and start stores the primary stage and
 * turns it into the login window.
 */
package su.veltatec.mis.client;

import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import su.veltatec.mis.client.authentication.AuthenticationManager;

public class App extends Application {
    private static App app;
    private Stage primaryStage;

    @Override
    public void init() throws Exception {
        app = this;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public static App getApp() {
        return app;
    }

    public void closeApp() {
        Platform.exit();
    }

    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        var authenticationManager = new AuthenticationManager(primaryStage);
        authenticationManager.authorize();
        Locale.setDefault(new Locale("ru", "RU"));
    }
    public static void main(String[] args) {
        System.setProperty("server", System.getProperty("server", "http://10.36.0.111:8080/"));
        // The API path is appended directly to the resolved server value, so that value must end
        // with a slash.
        System.setProperty("server.uri", System.getProperty("server") + "mis/api/");
        launch(args);
    }
}
