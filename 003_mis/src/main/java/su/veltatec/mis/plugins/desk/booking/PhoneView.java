/*
 * A modal phone entry form built on a MaskField with the mask "+7(DDD)DDD-DD-DD". The caller
 * passes the Stage and the current phone, shows the window, then reads status and phone. Status
 * becomes "ok" only after a passing accept from the button or Enter. Phone then holds the entered
 * text with brackets and hyphens removed.
 */
package su.veltatec.mis.plugins.desk.booking;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import su.veltatec.mis.plugins.common.MaskField;

/**
 * <p>Карточа ввода телефона</p>
 */
public class PhoneView extends StackPane {
    private final Stage window;

    public String status = "cancel";
    /**
     * Holds the initial value until accept overwrites it, so after a cancel it still has whatever
     * was passed in.
     */
    public String phone;

    private MaskField phoneMaskField;


    public PhoneView(Stage window, String phone){
        this.window = window;
        this.phone = phone;
        init();
    }

    private void init(){
        BorderPane mainPane = new BorderPane();
        this.getChildren().add(mainPane);

        VBox vBox = new VBox();
        vBox.setPadding(new Insets(10));
        vBox.setSpacing(10);
        mainPane.setCenter(vBox);

        phoneMaskField = new MaskField();
        phoneMaskField.setMask("+7(DDD)DDD-DD-DD");
        phoneMaskField.setOnKeyPressed(event -> enterOnKeyPressed(event));
        vBox.getChildren().add(phoneMaskField);

        ToolBar toolBar = new ToolBar();
        Button acceptButton = new Button("Принять");
        acceptButton.setOnAction(event -> acceptButtonOnAction(event));
        Button cancelButton = new Button("Отмена");
        cancelButton.setOnAction(event -> cancelButtonOnAction(event));
        toolBar.getItems().addAll(acceptButton, cancelButton);
        mainPane.setTop(toolBar);

        // A null or empty start value leaves the mask field in its initial state.
        if(phone != null && !phone.equals("")){
            phoneMaskField.setText(phone);
        }
    }

    private void enterOnKeyPressed(KeyEvent event){
        if(!event.getCode().equals(KeyCode.ENTER)) return;
        accept();
    }

    private void acceptButtonOnAction(ActionEvent event){
        accept();
    }

    private void accept(){
        if(checkErrors()) return;
        // Brackets and hyphens are removed, so "+7(912)345-67-89" becomes "+79123456789".
        phone = phoneMaskField.getText().trim().replace("(", "").replace(")", "").replace("-","");
        status = "ok";
        window.close();
    }

    private void cancelButtonOnAction(ActionEvent event){
        status = "cancel";
        window.close();
    }

    private void clearErrors(){
        phoneMaskField.setStyle("");
    }

    private boolean checkErrors(){
        boolean isError = false;
        clearErrors();
        // Any underscore left in the text fails the check and marks the field red, keeping the
        // window open.
        if(phoneMaskField.getText().contains("_")) {
            phoneMaskField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }
        return isError;
    }
}
