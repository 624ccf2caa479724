/*
 * Update window that shows the release notes of a given Version and lets the user install it or
 * close. The constructor creates the controller before building the controls. It focuses the
 * Update button when the stage is showing, so Enter starts the update, and fills the notes after
 * initControls has created the text area. The controller reports progress, errors and the result
 * through the UpdateView methods. close records the outcome in the public success field and closes
 * the stage.
 */
package su.veltatec.mis.launcher.update.ui.update;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXProgressBar;
import com.jfoenix.controls.JFXSpinner;
import com.jfoenix.controls.JFXTextArea;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import su.veltatec.mis.launcher.update.model.Version;

public class UpdateScene extends AnchorPane implements UpdateView {

    private static final String WINDOW_TITLE = "Установка обновлений";

    private static final double WINDOW_WIDTH = 400;
    private static final double WINDOW_HEIGHT = 400;
    private static final double COMPONENT_WIDTH = WINDOW_WIDTH;

    private final UpdateSceneController controller;
    private final Stage stage;

    //ELEMENTS
    private Label errorLabel;
    private VBox releaseBox;
    private Label progressLabel;
    private JFXProgressBar progressBar;
    private HBox waitControlBox;
    private JFXButton closeButton;
    private JFXButton updateButton;
    private TextArea releaseArea;

    /**
     * Set by close. The controller passes true after the resource load completes, and false on
     * cancel or error.
     */
    public boolean success = false;

    public UpdateScene(Stage stage, Version version) {
        this.stage = stage;
        this.controller = new UpdateSceneController(this, version);
        stage.setOnShowing(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                // Focus is requested on showing so an Enter press reaches the button's key
                // handler. updateButton is assigned later, in initControls, which has already run
                // by the time the stage shows.
                updateButton.requestFocus();
            }
        });
        initControls();
        // Must come after initControls, which creates releaseArea.
        setReleaseNotes(version.getReleaseNotes());
    }

    UpdateSceneController getController() {
        return this.controller;
    }

    public void initControls() {

        getStylesheets().add(this.getClass().getResource("/style/app.css").toExternalForm());

        stage.setTitle(WINDOW_TITLE);
        stage.setScene(new Scene(this, WINDOW_WIDTH, WINDOW_HEIGHT));
        stage.sizeToScene();
        stage.setResizable(false);
        stage.centerOnScreen();
        stage.getIcons().add(new Image(this.getClass().getResource("/ui/icons/app_main.png").toExternalForm()));

        final JFXSpinner waitControl = new JFXSpinner();
        waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        waitControl.setPrefSize(50, 50);
        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5));
        getChildren().add(waitControlBox);
        waitControlBox.setVisible(false);
        // Anchored 140 from the left and 100 from the top, so it sits over the release area in the
        // 400 by 400 window.
        AnchorPane.setLeftAnchor(waitControlBox, 140d);
        AnchorPane.setTopAnchor(waitControlBox, 100d);

        setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));

        closeButton = new JFXButton("Закрыть");
        closeButton.setPrefWidth(100d);
        closeButton.setPrefHeight(25d);
        closeButton.setOnAction(event -> getController().closeClick(event));
        AnchorPane.setRightAnchor(closeButton, 10d);
        AnchorPane.setBottomAnchor(closeButton, 10d);

        updateButton = new JFXButton("Обновить");
        updateButton.setPrefWidth(100D);
        updateButton.setPrefHeight(25D);
        updateButton.setOnAction(event -> getController().updateClick(event));
        updateButton.setOnKeyPressed(event -> getController().enterOnKeyPressed(event));
        // A right anchor of 120 equals the close button's 10 margin plus its 100 width plus a 10
        // gap. This places Update just left of Close.
        AnchorPane.setRightAnchor(updateButton, 120d);
        AnchorPane.setBottomAnchor(updateButton, 10d);

        releaseArea = new JFXTextArea();
        releaseArea.setWrapText(true);
        releaseArea.setPrefWidth(COMPONENT_WIDTH);
        releaseArea.setPrefHeight(280d);
        releaseArea.setEditable(false);
        // Not focus traversable, so Tab skips the read-only notes and focus can stay on the
        // buttons.
        releaseArea.setFocusTraversable(false);
        releaseArea.setStyle("-jfx-unfocus-color: TRANSPARENT; -jfx-focus-color: TRANSPARENT;");

        // cleanError resets this label to empty. setErrorMessage reports errors through a dialog
        // instead.
        errorLabel = new Label("");
        errorLabel.setTextFill(Color.RED);
        errorLabel.setPrefWidth(COMPONENT_WIDTH);

        // Starts at 0. setProgress raises it as the controller reports completed over full length.
        progressBar = new JFXProgressBar(0);
        progressBar.setCursor(Cursor.CROSSHAIR);
        progressBar.setPrefWidth(COMPONENT_WIDTH);
        progressBar.setPadding(new Insets(5, 0, 5, 0));

        progressLabel = new Label("Готово к обновлению.");
        progressLabel.textFillProperty().set(Color.DIMGRAY);
        progressLabel.setPrefWidth(COMPONENT_WIDTH);
        progressLabel.setAlignment(Pos.CENTER_LEFT);
        progressLabel.setPadding(new Insets(10, 0, 0, 0));

        // Stacks the notes, status line, bar and error label with 3 pixels between them. Anchoring
        // 10 on every side stretches the box to the window minus those margins.
        releaseBox = new VBox(3, releaseArea, progressLabel, progressBar, errorLabel);
        AnchorPane.setTopAnchor(releaseBox, 10d);
        AnchorPane.setBottomAnchor(releaseBox, 10d);
        AnchorPane.setLeftAnchor(releaseBox, 10d);
        AnchorPane.setRightAnchor(releaseBox, 10d);

        ImageView miniLogoImageView = new ImageView(this.getClass().getResource("/ui/images/logo_mini.png").toExternalForm());
        AnchorPane.setLeftAnchor(miniLogoImageView, 21d);
        AnchorPane.setBottomAnchor(miniLogoImageView, 15d);


        getChildren().addAll(releaseBox, closeButton, updateButton, miniLogoImageView);
    }

    //VIEW CAPTURE
    @Override
    public void setErrorMessage(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Внимание!");
        alert.setHeaderText("Ошибка");
        alert.setContentText(message);
        // The alert's own window is a Stage, so the app icon can be set on it before it is shown.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResource("/ui/icons/app_main.png").toExternalForm()));
        // Blocks the FX thread until dismissed. A caller that closes afterwards, such as the
        // controller's error path, closes only once the user has acknowledged the dialog.
        alert.showAndWait();
    }

    @Override
    public void cleanError() {
        errorLabel.setText("");
    }

    @Override
    public void close(boolean success) {
        this.success = success;
        stage.close();
    }

    @Override
    public void showWaiting() {
        // Disabling and blurring the release box and both buttons blocks input while the spinner
        // is visible. hideWaiting undoes each of these steps.
        releaseBox.setDisable(true);
        releaseBox.setEffect(new GaussianBlur(7));
        closeButton.setDisable(true);
        updateButton.setDisable(true);
        waitControlBox.setVisible(true);
    }

    @Override
    public void hideWaiting() {
        releaseBox.setDisable(false);
        releaseBox.setEffect(null);
        closeButton.setDisable(false);
        updateButton.setDisable(false);
        waitControlBox.setVisible(false);
    }

    private void setReleaseNotes(String releaseNotes) {
        releaseArea.setText(releaseNotes);
    }

    @Override
    public void setProgress(String message, double progress) {
        progressLabel.setVisible(true);
        progressBar.setVisible(true);
        progressLabel.setText(message);
        // Zero or negative progress keeps the bar's previous value. The controller sends 0.0 while
        // nothing is completed, so the label changes but the bar does not.
        if (progress > 0) progressBar.setProgress(progress);
    }

    @Override
    public void disableButtons() {
        // Only the Update button is disabled. Close stays usable during a running update, and a
        // second update cannot be started.
        updateButton.setDisable(true);
    }

}
