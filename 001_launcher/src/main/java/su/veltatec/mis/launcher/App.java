package su.veltatec.mis.launcher;

import java.io.IOException;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import su.veltatec.mis.launcher.update.UpdateManager;

public class App extends Application {
    private static App app;
    private Stage primaryStage;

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

    @Override
    public void start(Stage primaryStage) throws IOException {
        Locale.setDefault(new Locale("ru", "RU"));

        Configuration.initialize();

        UpdateManager updateManager = new UpdateManager(primaryStage);
        updateManager.checkUpdate();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
