/*
 * Shows a dialog body that asks why an appointment is being cancelled. The user picks one of three
 * fixed reasons and can add free text. Accept runs checkErrors and closes the window only when no
 * errors are found. It then stores the combined text in the public reason field. Cancel sets
 * reason to null, so the caller can read null as "not cancelled".
 */
package su.veltatec.mis.plugins.desk.booking;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AppointmentDeleteReason extends StackPane {

    private final ObservableList<String> reasonObservableList = FXCollections.observableArrayList();

    private BorderPane mainPane;
    private final Stage window;
    /**
     * Stays null until a valid Accept, and is reset to null on Cancel.
     */
    public String reason;

    private ComboBox<String> reasonComboBox;
    private TextArea reasonTextArea;

    public AppointmentDeleteReason(Stage window) {
        this.window = window;

        init();
    }

    private void init() {
        mainPane = new BorderPane();
        getChildren().add(mainPane);

        setReasonObservableList();

        Label reasonLabel = new Label("Причина отмены:");

        reasonComboBox = new ComboBox<>();
        reasonComboBox.setItems(reasonObservableList);
        reasonComboBox.setPrefSize(420, 25);

        HBox reasonHBox = new HBox(reasonLabel, reasonComboBox);
        reasonHBox.setSpacing(5);

        reasonTextArea = new TextArea();
        // -1 is JavaFX's computed-size marker, so the text area sizes itself to its content and
        // parent.
        reasonTextArea.setPrefSize(-1, -1);
        reasonTextArea.setWrapText(true);

        VBox reasonVBox = new VBox(reasonHBox, reasonTextArea);

        reasonVBox.setSpacing(10);
        reasonVBox.setPadding(new Insets(10));
        mainPane.setCenter(reasonVBox);

        ToolBar toolBar = new ToolBar();
        Button acceptButton = new Button("Принять");
        acceptButton.setOnAction(event -> acceptButtonOnAction(event));
        Button cancelButton = new Button("Отмена");
        cancelButton.setOnAction(event -> cancelButtonOnAction(event));
        toolBar.getItems().addAll(acceptButton, cancelButton);
        mainPane.setTop(toolBar);
    }

    private void acceptButtonOnAction(ActionEvent event) {
        // A true result means a field was highlighted in red. The window stays open so the user
        // can correct it.
        if (checkErrors()) {
            return;
        }
        // "Прочее" contributes nothing, so only the free text is kept. For example, "По инициативе
        // МО" with empty text gives "По инициативе МО " and the outer trim removes the space.
        // "Прочее" with "ill" gives " ill", which becomes "ill".
        this.reason = String.format("%s %s",
                reasonComboBox.getValue().equals("Прочее")? "" : reasonComboBox.getValue(),
                reasonTextArea.getText().trim()).trim();
        window.close();
    }

    private void cancelButtonOnAction(ActionEvent event) {
        this.reason = null;
        window.close();
    }

    private void setReasonObservableList() {
        // Clearing first keeps the list from collecting duplicates if this method is called again.
        reasonObservableList.clear();
        reasonObservableList.addAll(new String[]{
                "По инициативе пациента",
                "По инициативе МО",
                "Прочее"
        });
    }

    /**
     * Red styles from the previous attempt are cleared first, so only current problems are
     * highlighted. A missing choice marks the combo box. "Прочее" with blank or whitespace-only
     * text marks the text area. Any other chosen reason passes even with empty text.
     */
    private boolean checkErrors() {
        cleanErrors();
        boolean isError = false;

        if (reasonComboBox.getValue() == null) {
            isError = true;
            reasonComboBox.setStyle("-fx-text-fill: red; -fx-border-color: red");
        } else if (reasonComboBox.getValue().equals("Прочее")) {
            if (reasonTextArea.getText() == null || reasonTextArea.getText().trim().equals("")) {
                isError = true;
                reasonTextArea.setStyle("-fx-text-fill: red; -fx-border-color: red");
            }
        }

        return isError;
    }

    private void cleanErrors() {
        reasonComboBox.setStyle("");
        reasonTextArea.setStyle("");
    }
}
