/*
 * Shows one booked appointment as a collapsible pane with the patient's details, and lets the user
 * edit some of them, print a receipt or talon, or cancel the booking. The constructor stores the
 * appointment, slot, owning BookingView and user, then init builds a grid of captions and value
 * labels and setAppointmentData fills the values from the appointment. Underlined captions open
 * modal edit dialogs. After each dialog the local model and label are updated first, then the
 * change is sent through ErService or CommonService. Every server call shows BookingView's waiting
 * control, and the reply is handed back to the JavaFX thread with Platform.runLater.
 */
package su.veltatec.mis.plugins.desk.booking;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import su.veltatec.mis.client.App;
import su.veltatec.mis.client.main.model.User;
import su.veltatec.mis.plugins.common.MessageBox;
import su.veltatec.mis.plugins.common.service.CommonService;
import su.veltatec.mis.plugins.common.service.dto.Address;
import su.veltatec.mis.plugins.common.service.dto.Attachment;
import su.veltatec.mis.plugins.common.service.dto.Insurance;
import su.veltatec.mis.plugins.common.service.dto.MedicalFile;
import su.veltatec.mis.plugins.common.service.dto.PersonInfo;
import su.veltatec.mis.plugins.common.service.dto.Phone;
import su.veltatec.mis.plugins.desk.booking.printrep.PrintReport;
import su.veltatec.mis.plugins.desk.booking.printrep.TalonPdf;
import su.veltatec.mis.plugins.desk.booking.printrep.TicketPrintView;
import su.veltatec.mis.plugins.desk.booking.service.ErService;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;

public class AppointmentInfoView extends TitledPane {
    /**
     * Prints the receipt node and the talon PDF; each view creates its own instance, as it does
     * for both services.
     */
    private final PrintReport printReport;
    /**
     * Handles the appointment-level calls: deleting, setting the home-visit address, setting the
     * comment, and saving the medical file.
     */
    private final ErService er;
    /**
     * Handles the person-level calls that save the phone, address and job, keyed by the person's
     * id.
     */
    private final CommonService commonService;
    /**
     * Supplies the organization id for the medical-file dialog and is passed to TalonPdf.
     */
    private User userInfo;
    /**
     * The owning view; it is used here for the hand cursor, the waiting control, error handling
     * and reloading slots after a deletion.
     */
    private BookingView bookingView;

    /**
     * Returns the same appointment object that the edit dialogs change in place, so callers see
     * the edited comment, address, phone, job and medical file.
     */
    public Appointment getAppointment() {
        return appointment;
    }

    /**
     * The appointment's person and PersonInfo are changed directly by setAppointmentData and the
     * edit forms; no copy is made.
     */
    private Appointment appointment;
    /**
     * Drives whether the home-visit address row appears and whether cancellation is allowed by
     * date; it is also passed to both printouts.
     */
    private Slot slot;

    private Label recordSource;
    private Label homeVisAddress;
    private Label comment;

    private Label insuranceNumber;
    private Label insuranceSMO;
    private Label attachment;
    private Label phone;
    private Label birthDate;
    private Label district;
    private Label address;
    private Label job;
    private Label medicalFile;

    /**
     * The fields must be assigned before init runs, because init reads slot and appointment and
     * ends by filling the labels.
     */
    public AppointmentInfoView(Appointment appointment, Slot slot, BookingView bookingView, User userInfo) {
        super();
        this.bookingView = bookingView;
        this.appointment = appointment;
        this.slot = slot;
        this.userInfo = userInfo;

        er = new ErService();
        commonService = new CommonService();
        printReport = new PrintReport();

        init();
    }

    /**
     * Builds the layout once. The value labels are kept as fields so that setAppointmentData and
     * the edit handlers can change their text later.
     */
    private void init() {
        VBox vBox = new VBox();
        // Setting what should be shown on the UI
        Label recordSourceLabel = new Label("Источник:");
        recordSource = new Label();

        Label homeVisAddressLabel = new Label("Адрес вызова:");
        homeVisAddressLabel.setStyle("-fx-underline: true");
        homeVisAddress = new Label();
        // Clicking the caption opens the editor. The entered/exited handlers set the cursor on the
        // whole BookingView, not on this label, so the hand shows over the caption and reverts on
        // leaving.
        homeVisAddressLabel.setOnMouseClicked(event -> openHomeVisAddressForm());
        homeVisAddressLabel.setOnMouseEntered(event -> bookingView.setCursor(Cursor.HAND));
        homeVisAddressLabel.setOnMouseExited(event -> bookingView.setCursor(Cursor.DEFAULT));

        Label commentLabel = new Label("Комментарий: ");
        commentLabel.setStyle("-fx-underline: true");
        comment = new Label();
        commentLabel.setOnMouseClicked(event -> openCommentForm());
        commentLabel.setOnMouseEntered(event -> bookingView.setCursor(Cursor.HAND));
        commentLabel.setOnMouseExited(event -> bookingView.setCursor(Cursor.DEFAULT));

        Label birthDateLabel = new Label("Дата рождения:");
        birthDate = new Label();

        Label insuranceLabel = new Label("Полис ОМС:");
        insuranceNumber = new Label();
        insuranceSMO = new Label();

        Label attachmentLabel = new Label("Прикрепление:");
        attachment = new Label();

        Label districtLabel = new Label("Участок:");
        district = new Label();

        Label phoneLabel = new Label("Телефон:");
        phoneLabel.setStyle("-fx-underline: true");
        phoneLabel.setOnMouseClicked(event -> openPhoneForm());
        phoneLabel.setOnMouseEntered(event -> bookingView.setCursor(Cursor.HAND));
        phoneLabel.setOnMouseExited(event -> bookingView.setCursor(Cursor.DEFAULT));
        phone = new Label();

        Label addressLabel = new Label("Адрес:");
        addressLabel.setStyle("-fx-underline: true");
        addressLabel.setOnMouseClicked(event -> openPersonAddressForm());
        addressLabel.setOnMouseEntered(event -> bookingView.setCursor(Cursor.HAND));
        addressLabel.setOnMouseExited(event -> bookingView.setCursor(Cursor.DEFAULT));
        address = new Label();

        Label jobLabel = new Label("Место работы: ");
        jobLabel.setStyle("-fx-underline: true");
        jobLabel.setOnMouseClicked(event -> openJobForm());
        jobLabel.setOnMouseEntered(event -> bookingView.setCursor(Cursor.HAND));
        jobLabel.setOnMouseExited(event -> bookingView.setCursor(Cursor.DEFAULT));
        job = new Label();

        Label medicalFileLabel = new Label("Мед. карта:");
        medicalFileLabel.setStyle("-fx-underline: true");
        medicalFileLabel.setOnMouseClicked(event -> openMedicalFileForm());
        medicalFileLabel.setOnMouseEntered(event -> bookingView.setCursor(Cursor.HAND));
        medicalFileLabel.setOnMouseExited(event -> bookingView.setCursor(Cursor.DEFAULT));
        medicalFile = new Label();

        // A single menu is shared by the insurance caption and the insurance number. Either one
        // copies the first policy number to the clipboard.
        ContextMenu contextMenu = new ContextMenu();
        MenuItem copyMenuItem = new MenuItem("Копировать");
        contextMenu.getItems().add(copyMenuItem);
        copyMenuItem.setOnAction(this::copyMenuItemOnAction);

        insuranceLabel.setContextMenu(contextMenu);
        insuranceNumber.setContextMenu(contextMenu);

        GridPane gridPane = new GridPane();

        gridPane.setGridLinesVisible(false);
        gridPane.setPadding(new Insets(3));
        gridPane.setHgap(10);
        gridPane.setVgap(3);
        // A value of -1 is USE_COMPUTED_SIZE, so the grid sizes itself to its content; only the
        // caption column is fixed at 90 pixels.
        gridPane.setPrefSize(-1, -1);
        gridPane.getColumnConstraints().add(new ColumnConstraints(90));

        gridPane.add(recordSourceLabel, 0, 0);
        gridPane.add(recordSource, 1, 0);

        // The home-visit address row is added only when the slot's schedule type code is "ДОМ".
        // Otherwise row 1 stays empty and the comment keeps row 2. This throws if the schedule
        // type is null.
        if(slot.getScheduleType().getCode().equals("ДОМ")) {
            gridPane.add(homeVisAddressLabel, 0, 1);
            gridPane.add(homeVisAddress, 1, 1);
        }

        gridPane.add(commentLabel, 0, 2);
        gridPane.add(comment, 1, 2);

        gridPane.add(birthDateLabel, 0, 3);
        gridPane.add(birthDate, 1, 3);

        gridPane.add(insuranceLabel, 0, 4);
        gridPane.add(insuranceNumber, 1, 4);
        // The insurer's short name sits under the policy number in the value column, in row 5,
        // which has no caption of its own.
        gridPane.add(insuranceSMO, 1, 5);

        gridPane.add(attachmentLabel, 0, 6);
        gridPane.add(attachment, 1, 6);

        gridPane.add(districtLabel, 0, 7);
        gridPane.add(district, 1, 7);

        gridPane.add(medicalFileLabel, 0, 8);
        gridPane.add(medicalFile, 1, 8);

        gridPane.add(phoneLabel, 0, 9);
        gridPane.add(phone, 1, 9);

        gridPane.add(addressLabel, 0, 10);
        gridPane.add(address, 1, 10);

        gridPane.add(jobLabel, 0, 11);
        gridPane.add(job, 1, 11);

        vBox.getChildren().add(gridPane);

        // Setting up buttons to print a receipt and a talon, or to cancel an appointment
        Button printTicketButton = new Button("Чек");
        Button printTalonButton = new Button("Талон");
        Button deleteButton = new Button("Отменить");

        printTicketButton.setOnAction(this::printTicketButtonOnAction);
        printTalonButton.setOnAction(this::printTalonButtonOnAction);
        deleteButton.setOnAction(this::deleteButtonOnAction);

        ToolBar toolBar = new ToolBar();
        toolBar.getItems().addAll(printTicketButton, printTalonButton, deleteButton);
        vBox.getChildren().add(toolBar);

        setContent(vBox);

        setAppointmentData();
    }

    private void copyMenuItemOnAction(ActionEvent event) {
        ClipboardContent content = new ClipboardContent();
        // Copies the full number of the first insurance entry. If there is no person, PersonInfo
        // or insurance, it copies an empty string, so the clipboard is always overwritten.
        if (appointment.getPerson() != null && appointment.getPerson().getPersonInfo() != null && appointment.getPerson().getPersonInfo().getInsuranceList() != null && !appointment.getPerson().getPersonInfo().getInsuranceList().isEmpty())
            content.putString(appointment.getPerson().getPersonInfo().getInsuranceList().get(0).getFullNumber());
        else
            content.putString("");
        Clipboard.getSystemClipboard().setContent(content);
    }

    /**
     * Set text to labels
     */
    private void setAppointmentData() {

        // set default values for labels
        insuranceNumber.setText("-");
        // Every label is reset first, so any field missing below shows "-". The insurer line is
        // reset to an empty string, which leaves row 5 blank.
        insuranceSMO.setText("");
        attachment.setText("-");
        phone.setText("-");
        birthDate.setText("-");
        district.setText("-");
        address.setText("-");
        comment.setText("-");
        homeVisAddress.setText("-");
        job.setText("-");
        medicalFile.setText("-");

        // set title with person full name
        super.setText(appointment.getPerson().getName());

        // set birth date
        if (appointment.getPerson().getBirthdate() != null)
            birthDate.setText(String.format("%s", appointment.getPerson().getBirthdate()));

        // set job
        if (appointment.getPerson().getJob() != null && !appointment.getPerson().getJob().equals("")) {
            job.setText(appointment.getPerson().getJob());
        }

        // set medical file
        if (appointment.getPerson().getMedicalFile() != null && appointment.getPerson().getMedicalFile().getCode() != null && !appointment.getPerson().getMedicalFile().getCode().equals("")) {
            medicalFile.setText(appointment.getPerson().getMedicalFile().getCode());
        }

        // set comment
        if (appointment.getComment() != null && !appointment.getComment().equals("")) {
            comment.setText(appointment.getComment());
        }

        // set home visit address
        if (appointment.getAddress() != null && !appointment.getAddress().equals("")) {
            homeVisAddress.setText(appointment.getAddress());
        }

        // set record source
        recordSource.setText(appointment.getRecordSource() != null && appointment.getRecordSource().getName() != null &&
                !appointment.getRecordSource().getName().equals("") ? appointment.getRecordSource().getName() : "Неизвестный источник");

        // set person information from person info; a person without it gets an empty one, so the
        // blank address and phone below are added for the address and phone forms
        if (appointment.getPerson().getPersonInfo() == null) appointment.getPerson().setPersonInfo(new PersonInfo());
        if (appointment.getPerson().getPersonInfo() != null) {
            PersonInfo personInfo = appointment.getPerson().getPersonInfo();

            // set insurance data
            if (personInfo.getInsuranceList() != null && !personInfo.getInsuranceList().isEmpty()) {
                // Only the first insurance entry is shown. Its getSmo() is dereferenced without a
                // null check.
                insuranceNumber.setText(personInfo.getInsuranceList().get(0).getFullNumber());
                insuranceSMO.setText(personInfo.getInsuranceList().get(0).getSmo().getShortName());
            }

            // set attachment data
            if (personInfo.getAttachmentList() != null && !personInfo.getAttachmentList().isEmpty()) {
                // Only the first attachment is shown. Its organization short name replaces "-",
                // and the district is replaced only when it is non-empty.
                attachment.setText(personInfo.getAttachmentList().get(0).getOrganization().getShortName());
                if (personInfo.getAttachmentList().get(0).getDistrict() != null && !personInfo.getAttachmentList().get(0).getDistrict().equals("")) {
                    district.setText(personInfo.getAttachmentList().get(0).getDistrict());
                }
            }

            // set address data
            if (personInfo.getAddressList() != null && !personInfo.getAddressList().isEmpty() && personInfo.getAddressList().get(0).getPlain() != null && !personInfo.getAddressList().get(0).getPlain().equals("")) {
                address.setText(personInfo.getAddressList().get(0).getPlain());
            } else {
                // If address information doesn't exist, create an empty address record
                if (personInfo.getAddressList() == null) {
                    personInfo.setAddressList(new ArrayList<>());
                }
                // setAppointmentData is called only from init, so the blank entry is added once
                // for each view.
                personInfo.getAddressList().add(new Address(null, null, null));
            }

            // set phone data
            if (personInfo.getPhoneList() != null && !personInfo.getPhoneList().isEmpty() && personInfo.getPhoneList().get(0).getPhone() != null && !personInfo.getPhoneList().get(0).getPhone().equals("")) {
                phone.setText(personInfo.getPhoneList().get(0).getFormatedPhone());
            } else {
                // If phone information doesn't exist, create an empty phone record
                if (personInfo.getPhoneList() == null) {
                    personInfo.setPhoneList(new ArrayList<>());
                }
                personInfo.getPhoneList().add(new Phone(null, ""));
            }
        }
    }

    /**
     * Delete button event action
     */
    private void deleteButtonOnAction(ActionEvent event) {
        delete();
    }

    /**
     * Delete appointment
     */
    private void delete() {
        // There are two checks in turn. First, a begin time earlier than now blocks the
        // cancellation; for example, a 09:00 slot at 10:00 on the same day is refused. Second,
        // when the begin time is null or still ahead, the slot date is compared with today, so any
        // earlier date is refused.
        if (slot.getBeginDate() != null && slot.getBeginDate().compareTo(LocalDateTime.now()) < 0) {
            MessageBox.Show("Квазар", "Отмена прошедших записей запрещена", Alert.AlertType.INFORMATION);
            return;
        }
        // Appointments on past dates cannot be cancelled
        if (slot.getDate().compareTo(LocalDate.now()) < 0) {
            MessageBox.Show("Квазар", "Отмена прошедших записей запрещена", Alert.AlertType.INFORMATION);
            return;
        }

        // MessageBox.Show returns false unless the user confirms, and deletion stops there. The
        // message includes the person and slot text.
        if (!MessageBox.Show("Квазар", String.format("Отмена записи. Пациент: %s. Слот: %s. Данная операция необратима. Продолжить?", appointment.getPerson().toString(), slot.getSlotInfo()), Alert.AlertType.CONFIRMATION))
            return;

        // The reason is read from the modal dialog after it closes. A null reason stops the
        // deletion before any server call is made.
        String reason = viewAppointmentDeleteReason();
        if (reason == null) return;

        // The waiting control is shown here and is cleared by bookingView.getSlots() on success,
        // by handleException on error, and by the -1 branch in checkAppointmentDeleted.
        bookingView.showWaitingControl();
        // The appointment is deleted by id with the reason. The returned number is checked on the
        // JavaFX thread, because checkAppointmentDeleted touches dialogs and the BookingView.
        er.deleteAppointment(appointment.getId(), reason)
                .thenAccept(v -> Platform.runLater(() -> checkAppointmentDeleted(v)))
                .exceptionally(ex -> bookingView.handleException(ex));
    }

    /**
     * View appointment delete reason
     *
     * @return the delete reason entered in the dialog
     */
    private String viewAppointmentDeleteReason() {
        // The dialog is modal for the whole application and owned by the primary stage.
        // showAndWait blocks here until AppointmentDeleteReason closes the window, and only then
        // is its reason field read.
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        AppointmentDeleteReason appointmentDeleteReason = new AppointmentDeleteReason(window);

        Scene scene = new Scene(appointmentDeleteReason, 600, 300);
        window.setScene(scene);
        window.showAndWait();
        return appointmentDeleteReason.reason;
    }

    /**
     * Check appointment deleted
     */
    private void checkAppointmentDeleted(long result) {
        // A result of -1 is shown with the same past-appointment message used by delete. Any other
        // value reloads the slots through BookingView, which replaces this pane's data.
        if (result == -1) {
            MessageBox.Show("Квазар", "Отмена прошедших записей запрещена", Alert.AlertType.INFORMATION);
            bookingView.hideWaitingControl();
            return;
        }
        bookingView.getSlots();
    }

    /**
     * Print ticket button event action
     */
    private void printTicketButtonOnAction(ActionEvent event) {
        printTicket();
    }

    /**
     * Print ticket
     */
    private void printTicket() {
        // The receipt node is filled from the appointment and slot, then placed in a 150x200 scene
        // on a modal stage. The stage is never shown. printNode gets the node together with the
        // booking window.
        TicketPrintView ticketPrintView = new TicketPrintView();
        ticketPrintView.setValues(appointment, slot);
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        Scene scene = new Scene(ticketPrintView, 150, 200);
        window.setScene(scene);
        printReport.printNode(ticketPrintView, bookingView.getScene().getWindow());
    }

    private void openHomeVisAddressForm() {
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("Адрес вызова");
        AddressView addressView = new AddressView(window, appointment.getAddress());

        Scene scene = new Scene(addressView, 600, 200);
        window.setScene(scene);
        window.showAndWait();

        // Any status other than "ok" leaves the model, the label and the server unchanged. An
        // empty address is accepted here and saved as-is.
        if (!addressView.status.equals("ok")) return;

        // The model and label change before the server call. If that call fails, handleException
        // is invoked, but the new text stays on screen.
        appointment.setAddress(addressView.address);
        homeVisAddress.setText(addressView.address);
        setHomeVisAddress(addressView.address);
    }

    private void setHomeVisAddress(String address) {
        bookingView.showWaitingControl();
        // On success only the waiting control is hidden. The appointment is not reloaded, so the
        // label keeps the value entered locally.
        er.setAppointmentAddress(appointment.getId(), address)
                .thenAccept(v -> Platform.runLater(() -> bookingView.hideWaitingControl()))
                .exceptionally(ex -> bookingView.handleException(ex));
    }

    private void openCommentForm() {
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("Комментарий");
        CommentView commentView = new CommentView(window, appointment.getComment());

        Scene scene = new Scene(commentView, 600, 200);
        window.setScene(scene);
        window.showAndWait();

        // This follows the same dialog pattern as the home-visit address: only status "ok"
        // continues, and an empty comment is saved as given.
        if (!commentView.status.equals("ok")) return;

        appointment.setComment(commentView.comment);
        comment.setText(commentView.comment);
        setComment(commentView.comment);
    }

    private void setComment(String comment) {
        bookingView.showWaitingControl();
        // The comment is saved by appointment id. Success only clears the waiting control, and
        // errors go to BookingView.handleException.
        er.setAppointmentComment(appointment.getId(), comment)
                .thenAccept(v -> Platform.runLater(() -> bookingView.hideWaitingControl()))
                .exceptionally(ex -> bookingView.handleException(ex));
    }

    private void openPhoneForm() {
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("Телефон");
        // Relies on setAppointmentData having ensured the phone list exists and is non-empty (it
        // gives a person without PersonInfo an empty one first).
        PhoneView phoneView = new PhoneView(window, appointment.getPerson().getPersonInfo().getPhoneList().get(0).getFormatedPhone());

        // The phone dialog is 220x80. Its status field decides whether anything is saved.
        Scene scene = new Scene(phoneView, 220, 80);
        window.setScene(scene);
        window.showAndWait();

        if (!phoneView.status.equals("ok")) return;

        // The raw value is written into the first phone entry, which may be the blank entry added
        // by setAppointmentData. The label is then refreshed through getFormatedPhone, so it shows
        // the formatted form.
        appointment.getPerson().getPersonInfo().getPhoneList().get(0).setPhone(phoneView.phone);
        phone.setText(appointment.getPerson().getPersonInfo().getPhoneList().get(0).getFormatedPhone());
        setPhone(phoneView.phone);
    }

    private void setPhone(String phone) {
        bookingView.showWaitingControl();
        // The phone is saved against the person's id, not the appointment, so the change applies
        // to the person record.
        commonService.setPhone(appointment.getPerson().getId(), phone)
                .thenAccept(v -> Platform.runLater(() -> bookingView.hideWaitingControl()))
                .exceptionally(ex -> bookingView.handleException(ex));
    }

    private void openPersonAddressForm() {
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("Адрес");
        // Relies on setAppointmentData having ensured the address list exists and is non-empty,
        // as for the phone form.
        AddressView addressView = new AddressView(window, appointment.getPerson().getPersonInfo().getAddressList().get(0).getPlain());

        Scene scene = new Scene(addressView, 600, 200);
        window.setScene(scene);
        window.showAndWait();

        // Unlike the home-visit address, an empty or null person address is ignored even after
        // "ok". This way the plain text is never cleared from here.
        if (!addressView.status.equals("ok")) return;
        if (addressView.address == null || addressView.address.equals("")) return;

        // The first address entry is updated in place, which may be the blank entry added when no
        // address was shown.
        appointment.getPerson().getPersonInfo().getAddressList().get(0).setPlain(addressView.address);
        address.setText(addressView.address);
        setPersonAddress(addressView.address);
    }

    private void setPersonAddress(String address) {
        bookingView.showWaitingControl();
        // The person's address is sent as plain text by person id. Success only hides the waiting
        // control.
        commonService.setAddress(appointment.getPerson().getId(), address)
                .thenAccept(v -> Platform.runLater(() -> bookingView.hideWaitingControl()))
                .exceptionally(ex -> bookingView.handleException(ex));
    }

    private void openJobForm() {
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("Место работы");
        // The current job, which may be null, is passed to the dialog as its starting value.
        JobView jobView = new JobView(window, appointment.getPerson().getJob());

        Scene scene = new Scene(jobView, 400, 80);
        window.setScene(scene);
        window.showAndWait();

        if (!jobView.status.equals("ok")) return;

        // An "ok" result replaces the job even when it is empty. The label then shows that empty
        // text, not "-".
        appointment.getPerson().setJob(jobView.job);
        job.setText(jobView.job);
        setJob(jobView.job);
    }

    private void setJob(String job) {
        bookingView.showWaitingControl();
        // The job is saved through CommonService by person id. The waiting control is hidden on
        // success, and errors go to BookingView.
        commonService.setJob(appointment.getPerson().getId(), job)
                .thenAccept(v -> Platform.runLater(() -> bookingView.hideWaitingControl()))
                .exceptionally(ex -> bookingView.handleException(ex));
    }

    private void openMedicalFileForm() {
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("Медицинская карта");
        // The user's organization id is read through getProfile().getOrg(), and the current
        // medical file, possibly null, is passed to the dialog.
        MedicalFileView medicalFileView = new MedicalFileView(window, appointment.getPerson().getMedicalFile(), userInfo.getProfile().getOrg().getId());

        Scene scene = new Scene(medicalFileView, 400, 180);
        window.setScene(scene);
        window.showAndWait();

        if (!medicalFileView.status.equals("ok")) return;

        appointment.getPerson().setMedicalFile(medicalFileView.medicalFile);
        // The returned medical file is stored on the person and its code is shown. The code is
        // read from the result without a null check.
        medicalFile.setText(medicalFileView.medicalFile.getCode());
        setMedicalFile(medicalFileView.medicalFile);
    }

    private void setMedicalFile(MedicalFile medicalFile) {
        bookingView.showWaitingControl();
        // The medical file object, not just its code, is sent through ErService by person id.
        er.setMedicalFile(appointment.getPerson().getId(), medicalFile)
                .thenAccept(v -> Platform.runLater(() -> bookingView.hideWaitingControl()))
                .exceptionally(ex -> bookingView.handleException(ex));
    }

    private void printTalonButtonOnAction(ActionEvent event) {
        printTalon();
    }

    private void printTalon() {
        try {
            // The talon PDF is built in memory from the user, appointment and slot, then sent
            // straight to the printer.
            byte[] pdf = new TalonPdf(userInfo, appointment, slot).getPdfBytes();
            // A null PDF means building it failed (TalonPdf prints the cause); it is reported below
            // like a print error.
            if (pdf == null) throw new IllegalStateException("талон не сформирован");

            printReport.printPdf(pdf);
        } catch (Exception ex) {
            // Print errors are written to the stack trace and shown to the user.
            ex.printStackTrace();
            // The message shows the exception's text, which for a PDF that was not built is "талон
            // не сформирован".
            MessageBox.Show("Квазар", "Ошибка печати талона: " + ex.getMessage(), Alert.AlertType.ERROR);
        }
    }

    /**
     * Opens a save dialog with one extension filter, over this pane's window. FileChooser returns
     * null when no file is chosen.
     */
    private File saveFileDialog(String description, String extension) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Сохранить файл");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, extension));
        return chooser.showSaveDialog(getScene().getWindow());
    }

}
