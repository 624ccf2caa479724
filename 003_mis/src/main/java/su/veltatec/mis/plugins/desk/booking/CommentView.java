/*
 * Shows a dialog body that lets the user edit a free-text comment in a wrapping text area. The
 * caller supplies the hosting Stage and the current comment. After the window closes, the caller
 * reads the public comment and status. Status becomes "ok" only on Accept.
 */
package su.veltatec.mis.plugins.desk.booking;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class CommentView extends StackPane {

    private BorderPane mainPane;
    private final Stage window;
    private TextArea commentText;

    public String comment;
    /**
     * Defaults to "cancel", so a window closed without pressing Accept reads as cancelled.
     */
    public String status = "cancel";

    public CommentView(Stage window, String comment) {
        this.window = window;
        // Set before init() so that init can put it into the text area.
        this.comment = comment;

        init();
    }

    private void init() {
        mainPane = new BorderPane();
        getChildren().add(mainPane);

        VBox vBox = new VBox();
        vBox.setPadding(new Insets(10));
        vBox.setSpacing(10);
        mainPane.setCenter(vBox);

        commentText = new TextArea();
        commentText.setWrapText(true);
        vBox.getChildren().add(commentText);

        ToolBar toolBar = new ToolBar();
        Button acceptButton = new Button("Принять");
        acceptButton.setOnAction(event -> acceptButtonOnAction(event));
        Button cancelButton = new Button("Отмена");
        cancelButton.setOnAction(event -> cancelButtonOnAction(event));
        toolBar.getItems().addAll(acceptButton, cancelButton);
        mainPane.setTop(toolBar);

        commentText.setText(comment);
    }

    private void acceptButtonOnAction(ActionEvent event) {
        // Accept saves the trimmed text. Cancel keeps the comment passed to the constructor.
        comment = commentText.getText().trim();
        status = "ok";
        window.close();
    }

    private void cancelButtonOnAction(ActionEvent event) {
        status = "cancel";
        window.close();
    }
}
