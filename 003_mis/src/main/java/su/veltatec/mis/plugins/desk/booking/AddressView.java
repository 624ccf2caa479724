/*
 * Shows a dialog body that lets the user edit an address in a wrapping text area. The caller
 * passes in the Stage that hosts it and the current address. After the window closes, the caller
 * reads the public address and status fields. Status stays "cancel" unless Accept is pressed.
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

public class AddressView extends StackPane {

    private BorderPane mainPane;
    private final Stage window;
    private TextArea addressText;

    public String address;
    /**
     * Starts as "cancel", so closing the window any other way than Accept also reads as cancelled.
     */
    public String status = "cancel";

    public AddressView(Stage window, String address) {
        this.window = window;
        // Stored before init() so that init can copy it into the text area.
        this.address = address;

        init();
    }

    private void init() {
        mainPane = new BorderPane();
        getChildren().add(mainPane);

        VBox vBox = new VBox();
        vBox.setPadding(new Insets(10));
        vBox.setSpacing(10);
        mainPane.setCenter(vBox);

        addressText = new TextArea();
        addressText.setWrapText(true);
        vBox.getChildren().add(addressText);

        ToolBar toolBar = new ToolBar();
        Button acceptButton = new Button("Принять");
        acceptButton.setOnAction(event -> acceptButtonOnAction(event));
        Button cancelButton = new Button("Отмена");
        cancelButton.setOnAction(event -> cancelButtonOnAction(event));
        toolBar.getItems().addAll(acceptButton, cancelButton);
        mainPane.setTop(toolBar);

        addressText.setText(address);
    }

    private void acceptButtonOnAction(ActionEvent event) {
        // On Accept, the edited text replaces the address with surrounding whitespace trimmed. On
        // Cancel, the address passed in is left unchanged.
        address = addressText.getText().trim();
        status = "ok";
        window.close();
    }

    private void cancelButtonOnAction(ActionEvent event) {
        status = "cancel";
        window.close();
    }
}
