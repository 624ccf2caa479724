/*
 * Shows a dialog body for editing a single-line job value in a text field. The caller supplies the
 * hosting Stage and the current value. It reads the public job and status fields after the window
 * closes. Pressing Enter in the field and clicking Accept both go through accept().
 */
package su.veltatec.mis.plugins.desk.booking;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class JobView extends StackPane {

    private BorderPane mainPane;
    private final Stage window;
    private TextField jobText;

    public String job;
    /**
     * Stays "cancel" unless accept() runs, which covers both Cancel and closing the window
     * directly.
     */
    public String status = "cancel";

    public JobView(Stage window, String job) {
        this.window = window;
        // Stored before init() so that init can show it in the text field.
        this.job = job;

        init();
    }

    private void init() {
        mainPane = new BorderPane();
        getChildren().add(mainPane);

        VBox vBox = new VBox();
        vBox.setPadding(new Insets(10));
        vBox.setSpacing(10);
        mainPane.setCenter(vBox);

        jobText = new TextField();
        jobText.setOnKeyPressed(event -> enterOnKeyPressed(event));
        vBox.getChildren().add(jobText);

        ToolBar toolBar = new ToolBar();
        Button acceptButton = new Button("Принять");
        acceptButton.setOnAction(event -> acceptButtonOnAction(event));
        Button cancelButton = new Button("Отмена");
        cancelButton.setOnAction(event -> cancelButtonOnAction(event));
        toolBar.getItems().addAll(acceptButton, cancelButton);
        mainPane.setTop(toolBar);

        jobText.setText(job);
    }

    /**
     * Shared by the Enter key and the Accept button. It stores the trimmed text, sets status to
     * "ok" and closes the window.
     */
    private void accept() {
        job = jobText.getText().trim();
        status = "ok";
        window.close();
    }

    private void enterOnKeyPressed(KeyEvent event) {
        // Every key except Enter is ignored here and still reaches the text field normally.
        if (!event.getCode().equals(KeyCode.ENTER)) {
            return;
        }
        accept();
    }

    private void acceptButtonOnAction(ActionEvent event) {
        accept();
    }

    private void cancelButtonOnAction(ActionEvent event) {
        status = "cancel";
        window.close();
    }
}
