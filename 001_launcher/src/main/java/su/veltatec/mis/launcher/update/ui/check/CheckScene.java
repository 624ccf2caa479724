/*
 * Small utility window that shows a spinner while the update server is asked for the current
 * version. Showing the stage starts the controller's check. The controller then drives this pane
 * through the CheckView methods. close stores the received Version in a public field before
 * closing the stage, where code holding this pane can read it after the window is gone.
 */
package su.veltatec.mis.launcher.update.ui.check;

import com.jfoenix.controls.JFXSpinner;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import su.veltatec.mis.launcher.update.model.Version;

public class CheckScene extends AnchorPane implements CheckView {

    private static final String WINDOW_TITLE = "Проверка обновлений...";
    private static final double WINDOW_WIDTH = 250;
    private static final double WINDOW_HEIGHT = 65;


    private final CheckSceneController controller;
    private final Stage stage;

    /**
     * Null until close is called. It stays null when the check fails, because the error path
     * closes with null.
     */
    public Version version = null;

    //ELEMENTS
    private HBox waitControlBox;

    public CheckScene(Stage stage) {
        this.stage = stage;
        this.controller = new CheckSceneController(this);
        // The check starts only once the window is shown. By then initControls has built
        // waitControlBox, which showWaiting needs.
        stage.setOnShown(event -> getController().checkVersion() );
        initControls();
    }

    CheckSceneController getController() {
        return this.controller;
    }

    public void initControls() {
        stage.initStyle(StageStyle.UTILITY);
        stage.setTitle(WINDOW_TITLE);
        stage.setScene(new Scene(this, WINDOW_WIDTH, WINDOW_HEIGHT));
        stage.sizeToScene();
        stage.setResizable(false);
        stage.centerOnScreen();
        stage.getIcons().add(new Image(this.getClass().getResource("/ui/icons/app_main.png").toExternalForm()));

        final JFXSpinner waitControl = new JFXSpinner();
        waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        waitControl.setPrefSize(50, 50);
        final Label waitControlLabel = new Label("Проверка обновлений...");

        waitControlBox = new HBox(waitControl, waitControlLabel);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5));
        getChildren().add(waitControlBox);
        // The spinner stays hidden until the controller calls showWaiting.
        waitControlBox.setVisible(false);
    }

    //CAPTURE VIEW
    @Override
    public void setErrorMessage(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Внимание!");
        alert.setHeaderText("Ошибка");
        alert.setContentText(message);
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResource("/ui/icons/app_main.png").toExternalForm()));
        // showAndWait blocks the calling FX thread until the user dismisses the dialog. Any later
        // step in the same task waits for that.
        alert.showAndWait();
    }

    @Override
    public void close(Version version) {
        this.version = version;
        stage.close();
    }

    @Override
    public void showWaiting() {
        waitControlBox.setVisible(true);
    }

    @Override
    public void hideWaiting() {
        waitControlBox.setVisible(false);
    }
}
