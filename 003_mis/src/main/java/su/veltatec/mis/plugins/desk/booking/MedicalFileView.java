/*
 * A modal form for entering or editing a patient's medical file number and comment. The caller
 * builds a Stage and passes it in with an existing MedicalFile or null, plus an organization id.
 * It then shows the window and, once the window closes, reads the public status and medicalFile
 * fields. Enter in either field, or the accept button, runs validation. Only a passing accept
 * writes the trimmed values into the file, sets status to "ok" and closes the window.
 */
package su.veltatec.mis.plugins.desk.booking;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import su.veltatec.mis.plugins.common.service.dto.MedicalFile;
import su.veltatec.mis.plugins.common.service.dto.Organization;

/**
 * <p>Карточа ввода медицинской карты</p>
 */
public class MedicalFileView extends StackPane {
    private final Stage window;
    private long orgId;
    /**
     * Left untouched until accept passes validation, so a caller's object is changed only on
     * success. When it is null, accept replaces it with a new file tied to orgId.
     */
    public MedicalFile medicalFile;
    /**
     * Stays "cancel" unless accept succeeds, so closing the window by its frame also reads as a
     * cancel.
     */
    public String status = "cancel";

    //controls
    private BorderPane mainPane;
    private TextField codeText;
    private TextField commentText;

    public MedicalFileView(Stage window, MedicalFile medicalFile, long orgId){
        this.window = window;
        this.medicalFile = medicalFile;
        this.orgId = orgId;
        init();
    }

    private void init(){
        mainPane = new BorderPane();
        this.getChildren().add(mainPane);

        VBox vBox = new VBox();
        vBox.setPadding(new Insets(10));
        vBox.setSpacing(10);
        mainPane.setCenter(vBox);

        Label codeLabel = new Label("Номер:");
        codeText = new TextField();
        codeText.setOnKeyPressed(event -> enterOnKeyPressed(event));
        vBox.getChildren().addAll(codeLabel, codeText);

        Label commentLabel = new Label("Комментарий:");
        commentText = new TextField();
        commentText.setOnKeyPressed(event -> enterOnKeyPressed(event));
        vBox.getChildren().addAll(commentLabel, commentText);


        ToolBar toolBar = new ToolBar();
        Button acceptButton = new Button("Принять");
        acceptButton.setOnAction(event -> acceptButtonOnAction(event));
        Button cancelButton = new Button("Отмена");
        cancelButton.setOnAction(event -> cancelButtonOnAction(event));

        toolBar.getItems().addAll(acceptButton,cancelButton);
        mainPane.setTop(toolBar);

        setData();
    }

    private void setData(){
        // A null file means a new record, so both fields start empty.
        if(medicalFile == null) return;
        codeText.setText(medicalFile.getCode());
        commentText.setText(medicalFile.getComment());
    }

    private void cleanErrors(){
        codeText.setStyle("");
        commentText.setStyle("");
    }

    private boolean checkErrors(){
        boolean isError = false;
        // Styles are reset first so that a field corrected since the last attempt loses its red
        // marking.
        cleanErrors();
        // The code is required and may hold at most 200 characters after trimming; for example "
        // A-17  " counts as 4.
        if(codeText.getText() == null || codeText.getText().trim().equals("")){
            codeText.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }else if(codeText.getText().trim().length() > 200){
            codeText.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }
        // The comment is optional: a blank comment passes, and only a trimmed length over 500
        // fails.
        if(!( commentText.getText() == null || commentText.getText().trim().equals(""))
                && commentText.getText().trim().length() > 500 ){
            commentText.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }
        return isError;
    }

    private void accept(){
        if(checkErrors()) return;
        if(medicalFile == null) {
            medicalFile = new MedicalFile();
            medicalFile.setOrganization(new Organization(orgId));
        }
        medicalFile.setCode(codeText.getText().trim());
        // A blank comment is stored as null rather than as an empty string, so "   " becomes null.
        medicalFile.setComment( (commentText.getText() == null || commentText.getText().trim().equals("")
                ? null : commentText.getText().trim()));
        status = "ok";
        window.close();
    }

//-------иниициализация обработчиков формы
    //обработчик событий
    private void enterOnKeyPressed(KeyEvent event){
        // Other keys pass through, so only Enter submits from either field.
        if(!event.getCode().equals(KeyCode.ENTER)) return;
        accept();
    }

    //обработчик событий
    private void acceptButtonOnAction(ActionEvent event){
        accept();
    }

    private void cancelButtonOnAction(ActionEvent event){
        status = "cancel";
        window.close();
    }

}
