/*
 * A side panel that shows the chosen patient's insurance policy, attachment organization, medical
 * file number and phone. It also opens modal forms to edit the phone, edit the medical file or
 * view appointment history. setPersonInfo stores the person and starts an asynchronous load of the
 * medical file for the current user's organization. The phone and medical file forms write their
 * result into the shared Person and the label first, then send it to the server while the host
 * BookingView shows its waiting control. Errors from each service call go to
 * BookingView.handleException.
 */
package su.veltatec.mis.plugins.desk.booking;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import su.veltatec.mis.client.App;
import su.veltatec.mis.client.main.model.User;
import su.veltatec.mis.plugins.common.service.CommonService;
import su.veltatec.mis.plugins.common.service.dto.MedicalFile;
import su.veltatec.mis.plugins.common.service.dto.Person;
import su.veltatec.mis.plugins.common.service.dto.PersonInfo;
import su.veltatec.mis.plugins.common.service.dto.Phone;
import su.veltatec.mis.plugins.desk.booking.service.ErService;

/**
 * Панель с информацией о пациенте
 * En: Panel with patient information
 */
public class PatientInfoView extends StackPane {
    /**
     * Value labels filled by setData; each reads "-" when no data is known, except the SMO label,
     * which is left empty.
     */
    private Label insuranceNumber;
    private Label insuranceSMO;
    private Label attachment;
    private Label phone;
    private Label medicalFile;
    /**
     * Host view that gets the hand cursor over the clickable captions and shows or hides the
     * waiting control around service calls.
     */
    private BookingView bookingView;

    /**
     * The patient currently shown. It is null until one is chosen, and while it is null each form
     * opener returns at once.
     */
    private Person person;

    private final CommonService commonService;
    private final ErService er;
    private User userInfo;

    public PatientInfoView(BookingView bookingView, User userInfo){
        this.bookingView = bookingView;
        commonService = new CommonService();
        er = new ErService();
        this.userInfo = userInfo;
        initControls();
    }

    private void initControls(){
        BorderPane mainPane = new BorderPane();
        this.getChildren().add(mainPane);

        Label insuranceLabel = new Label("Полис ОМС:");
        insuranceNumber = new Label();
        insuranceNumber.setWrapText(true);
        insuranceSMO = new Label();
        Label attachmentLabel = new Label("Прикрепление:");
        attachment = new Label();

        Label phoneLabel = new Label("Телефон:");
        phoneLabel.setStyle("-fx-underline: true");
        // Underlined captions act as links: a click opens the form, and hovering switches the
        // cursor of the whole booking view, not just this panel.
        phoneLabel.setOnMouseClicked(event -> openPhoneForm());
        phoneLabel.setOnMouseEntered(event -> bookingView.setCursor(Cursor.HAND));
        phoneLabel.setOnMouseExited(event -> bookingView.setCursor(Cursor.DEFAULT));
        phone = new Label();

        Label appointmentHistory = new Label("История записи");
        appointmentHistory.setStyle("-fx-underline: true");
        appointmentHistory.setOnMouseClicked(event -> openAppointmentHistoryForm());
        appointmentHistory.setOnMouseEntered(event -> bookingView.setCursor(Cursor.HAND));
        appointmentHistory.setOnMouseExited(event -> bookingView.setCursor(Cursor.DEFAULT));

        Label medicalFileLabel = new Label("Мед. карта:");
        medicalFileLabel.setStyle("-fx-underline: true");
        medicalFileLabel.setOnMouseClicked(event -> openMedicalFileForm());
        medicalFileLabel.setOnMouseEntered(event -> bookingView.setCursor(Cursor.HAND));
        medicalFileLabel.setOnMouseExited(event -> bookingView.setCursor(Cursor.DEFAULT));
        medicalFile = new Label();

        // One context menu is shared by the caption and the number label, and both copy the first
        // policy's full number.
        ContextMenu contextMenu = new ContextMenu();
        MenuItem copyMenuItem = new MenuItem("Копировать");
        contextMenu.getItems().add(copyMenuItem);
        copyMenuItem.setOnAction(event -> copyMenuItemOnAction(event));
        insuranceLabel.setContextMenu(contextMenu);
        insuranceNumber.setContextMenu(contextMenu);

        GridPane gridPane = new GridPane();
        gridPane.setGridLinesVisible(false);
        gridPane.setPadding(new Insets(10));
        gridPane.setHgap(10);
        gridPane.setVgap(3);
        // Only the caption column gets a fixed 90-pixel width; the value column sizes to its
        // content.
        gridPane.getColumnConstraints().add(new ColumnConstraints(90));

        gridPane.add(insuranceLabel, 0, 0); gridPane.add(insuranceNumber, 1, 0);
        // The SMO name sits on its own row under the policy number, with no caption of its own.
        gridPane.add(insuranceSMO, 1, 1);

        gridPane.add(attachmentLabel, 0, 2); gridPane.add(attachment, 1, 2);

        gridPane.add(medicalFileLabel, 0, 3); gridPane.add(medicalFile, 1, 3);

        gridPane.add(phoneLabel, 0, 4); gridPane.add(phone, 1, 4);

        gridPane.add(appointmentHistory, 0, 5);

        mainPane.setCenter(gridPane);
    }

    private void copyMenuItemOnAction(ActionEvent event){
        ClipboardContent content = new ClipboardContent();
        // Falls back to an empty string when there is no person, info or policy, so the clipboard
        // is overwritten either way.
        if(person != null && person.getPersonInfo() != null
                && person.getPersonInfo().getInsuranceList() != null
                && !person.getPersonInfo().getInsuranceList().isEmpty()){
            content.putString(person.getPersonInfo().getInsuranceList().get(0).getFullNumber());
        }else{
            content.putString("");
        }
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * The labels are filled only after the medical file has been loaded for the user's
     * organization; null (no patient chosen) just resets them.
     */
    public void setPersonInfo(Person personData){
        this.person = personData;
        // The null branch clears the labels without showing the waiting control, which matches
        // setData returning early before it hides that control.
        if (person != null) getMedicalFile(); else setData(null);
    }

    private void openPhoneForm(){
        if(person == null) return;

        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("Телефон");
        // The first phone is read and set below. setData adds an empty Phone only once the medical
        // file reply has come and only when the person has PersonInfo, so it is made here when
        // missing.
        if(person.getPersonInfo() == null) person.setPersonInfo(new PersonInfo());
        if(person.getPersonInfo().getPhoneList() == null) person.getPersonInfo().setPhoneList(new ArrayList<>());
        if(person.getPersonInfo().getPhoneList().isEmpty()) person.getPersonInfo().getPhoneList().add(new Phone(null, ""));
        // The form gets the formatted first phone and, on accept, returns the digits without
        // brackets or hyphens.
        PhoneView phoneView = new PhoneView(window, person.getPersonInfo().getPhoneList().get(0).getFormatedPhone());
        Scene scene = new Scene(phoneView, 220, 80);
        window.setScene(scene);
        window.showAndWait();
        if(!phoneView.status.equals("ok")) return;
        // The local list and label are updated before the server call, so the panel shows the new
        // number even if saving then fails.
        person.getPersonInfo().getPhoneList().get(0).setPhone(phoneView.phone);
        phone.setText(person.getPersonInfo().getPhoneList().get(0).getFormatedPhone());
        setPhone(phoneView.phone);
    }

    private void setPhone(String phone){
        bookingView.showWaitingControl();
        // The waiting control is hidden on the FX thread only on success; a failure is left to
        // handleException.
        commonService.setPhone(person.getId(), phone)
                .thenAccept(v -> Platform.runLater(() -> bookingView.hideWaitingControl()))
                .exceptionally(ex -> bookingView.handleException(ex));
    }


    private void openAppointmentHistoryForm(){
        if(person == null) return;

        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("История записи");
        // History is requested for this person within the current user's organization.
        AppointmentListByPersonView appointmentListByPersonView = new AppointmentListByPersonView(person.getId(), userInfo.getProfile().getOrg().getId(), window);
        Scene scene = new Scene(appointmentListByPersonView, 800, 800);
        window.setScene(scene);
        window.showAndWait();

    }

    private void openMedicalFileForm(){
        if(person == null) return;

        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("Медицинская карта");
        // The form edits the person's current file, which may be null, in place. A null file makes
        // the form create one for the user's organization.
        MedicalFileView medicalFileView = new MedicalFileView(window, person.getMedicalFile(),
                userInfo.getProfile().getOrg().getId());
        Scene scene = new Scene(medicalFileView, 400, 180);
        window.setScene(scene);
        window.showAndWait();
        if(!medicalFileView.status.equals("ok")) return;
        // Stores the possibly new object on the person, so later opens edit the same file, and
        // then pushes it to the server.
        person.setMedicalFile(medicalFileView.medicalFile);
        medicalFile.setText(medicalFileView.medicalFile.getCode());
        setMedicalFile(medicalFileView.medicalFile);
    }

    private void setMedicalFile(MedicalFile medicalFile){
        bookingView.showWaitingControl();
        er.setMedicalFile(person.getId(), medicalFile)
                .thenAccept(v -> Platform.runLater(() -> bookingView.hideWaitingControl()))
                .exceptionally(ex -> bookingView.handleException(ex));
    }

    /**
     * Loads the file for this person and the user's organization; the UI is filled on the FX
     * thread when the result arrives, unless another person has been chosen meanwhile (that
     * person's own reply fills it and hides the waiting control).
     */
    private void getMedicalFile(){
        // Compared by identity, not by id, so choosing the same patient again as a new Person
        // object also drops the older reply.
        Person requested = person;
        bookingView.showWaitingControl();
        er.getMedicalFile(requested.getId(), userInfo.getProfile().getOrg().getId())
                .thenAccept(v -> Platform.runLater(() -> { if (requested == person) setData(v); }))
                .exceptionally(ex -> bookingView.handleException(ex));
    }

    private void setData(MedicalFile mf){
        // Every label is reset first so that nothing from the previous patient remains when fields
        // are missing.
        phone.setText("-");
        insuranceNumber.setText("-");
        insuranceSMO.setText("");
        attachment.setText("-");
        medicalFile.setText("-");
        if (person == null) return;
        // The loaded file replaces whatever the person held before, even when the loaded file is
        // null.
        person.setMedicalFile(mf);
        if(person.getPersonInfo() != null){
            PersonInfo personInfo = person.getPersonInfo();
            if (personInfo.getInsuranceList() != null && !personInfo.getInsuranceList().isEmpty()){
                insuranceNumber.setText(personInfo.getInsuranceList().get(0).getFullNumber());
                // Only the first policy is shown; with two policies, the second is ignored.
                insuranceSMO.setText(personInfo.getInsuranceList().get(0).getSmo().getShortName());
            }else{
                insuranceNumber.setText("-");
                insuranceSMO.setText("");
            }

            if(personInfo.getAttachmentList() != null && !personInfo.getAttachmentList().isEmpty()){
                attachment.setText(personInfo.getAttachmentList().get(0).getOrganization().getShortName());
            }

            // A phone counts as present only if the first entry has a non-null, non-empty number.
            if(personInfo.getPhoneList() != null && !personInfo.getPhoneList().isEmpty() &&
                    personInfo.getPhoneList().get(0).getPhone() != null && !personInfo.getPhoneList().get(0).getPhone().equals("")){
                phone.setText(personInfo.getPhoneList().get(0).getFormatedPhone());
            }else{
                // Otherwise an empty Phone(null, "") is appended, after the list is created if it
                // was null.
                if(personInfo.getPhoneList() == null){
                    personInfo.setPhoneList(new ArrayList<>());
                }
                personInfo.getPhoneList().add(new Phone(null, ""));
            }
        }

        // A file with a null or empty code leaves the label at "-".
        if(person.getMedicalFile() != null && person.getMedicalFile().getCode() != null && !person.getMedicalFile().getCode().equals(""))
        {
            medicalFile.setText(person.getMedicalFile().getCode());
        }

        // Reached only when a person is set, ending the wait started in getMedicalFile.
        bookingView.hideWaitingControl();
    }
}
