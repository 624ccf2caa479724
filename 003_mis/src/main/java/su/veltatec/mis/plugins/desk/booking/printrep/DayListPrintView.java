/*
 * Builds an on-screen JavaFX version of the day list: a header with the date and staff of the
 * first slot, and a grid whose left column shows each slot's time and schedule type and whose
 * right column shows each appointment's patient name and details. All content is created once from
 * the constructor through init and setData; no method reloads another list. The gridIndex field is
 * shared by setSlotData and setAppointment, each appointment takes two grid rows, and slots
 * without appointments are skipped.
 */
package su.veltatec.mis.plugins.desk.booking.printrep;

import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import su.veltatec.mis.plugins.common.service.dto.PersonInfo;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;

public class DayListPrintView extends StackPane {
    private Label dateLabel;
    private Label doctorLabel;

    private GridPane gridPane;

    private List<Slot> slotList;

    /** текущий индекс в таблице */
    private int gridIndex;

    /** конструктор
     * @param slotList список окон приема
     */
    public DayListPrintView(List<Slot> slotList) {
        this.slotList = slotList;
        init();
    }

    private void init() {
        BorderPane mainPane = new BorderPane();
        getChildren().add(mainPane);
        mainPane.setStyle("-fx-background-color: white");

        HBox headerHBox = new HBox();
        headerHBox.setSpacing(10);
        headerHBox.setPadding(new Insets(10));
        dateLabel = new Label();
        dateLabel.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        doctorLabel = new Label();
        doctorLabel.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        headerHBox.getChildren().addAll(dateLabel, doctorLabel);
        mainPane.setTop(headerHBox);

        gridPane = new GridPane();
        gridPane.setGridLinesVisible(false);
        gridPane.setPadding(new Insets(10));
        gridPane.setHgap(10);
        gridPane.setVgap(3);
        // -1 is Region.USE_COMPUTED_SIZE, so the grid sizes itself to its content.
        gridPane.setPrefSize(-1, -1);
        // Only the first column gets a fixed 120-pixel width; the second is left to its computed
        // width.
        gridPane.getColumnConstraints().add(new ColumnConstraints(120));
        mainPane.setCenter(gridPane);

        // Runs last because setData writes into the labels and grid created above.
        setData();
    }

    private void setSlotData(Slot slot) {
        if (slot.getAppointmentList() == null || slot.getAppointmentList().isEmpty()) return;
        // Both begin and end dates must be non-null here, otherwise toLocalTime throws.
        Label slotTime = new Label(String.format("%s - %s", slot.getBeginDate().toLocalTime().toString(), slot.getEndDate().toLocalTime().toString()));
        slotTime.setFont(Font.font("Arial", FontWeight.BOLD, 12));
        Label slotType = new Label(slot.getScheduleType().getName());

        // Time and type sit in the left column at the rows of the slot's first appointment;
        // GridPane creates rows as nodes are added, so no placeholder cells are needed.
        gridPane.add(slotTime, 0, gridIndex);
        gridPane.add(slotType, 0, gridIndex + 1);
        GridPane.setHalignment(slotTime, HPos.LEFT);
        GridPane.setValignment(slotTime, VPos.TOP);
        GridPane.setHalignment(slotType, HPos.LEFT);
        GridPane.setValignment(slotType, VPos.TOP);

        slot.getAppointmentList().forEach(appointment -> {
            setAppointment(appointment, slot.getScheduleType().getCode());
        });
    }

    private void setAppointment(Appointment appointment, String slotType) {

        Label patientName = new Label(appointment.getPerson().toString());
        patientName.setFont(Font.font("Arial", FontWeight.BOLD, 12));
        Label infoLabel = new Label();
        infoLabel.setWrapText(true);
        PersonInfo persInfo = appointment.getPerson().getPersonInfo();
        // Only the first phone, insurance and address are used, each falling back to "-" when
        // missing or empty; the call address line is added only for the schedule-type code "ДОМ".
        infoLabel.setText(String.format("телефон: %s, полис: %s, адрес: %s, комментарий: %s%s",
                (persInfo != null && persInfo.getPhoneList() != null && !persInfo.getPhoneList().isEmpty()) ? persInfo.getPhoneList().get(0).getPhone() : "-",
                (persInfo != null && persInfo.getInsuranceList() != null && !persInfo.getInsuranceList().isEmpty()) ? persInfo.getInsuranceList().get(0).getFullNumber() : "-",
                (persInfo != null && persInfo.getAddressList() != null && !persInfo.getAddressList().isEmpty() && persInfo.getAddressList().get(0).getPlain() != null && !persInfo.getAddressList().get(0).getPlain().equals("")) ? persInfo.getAddressList().get(0).getPlain() : "-",
                (appointment.getComment() != null && !appointment.getComment().equals("")) ? appointment.getComment() : "-",
                !slotType.equals("ДОМ") ? "" : String.format("\nАдрес вызова: %s",
                        (appointment.getAddress() != null && !appointment.getAddress().equals("")) ? appointment.getAddress() : "-")));

        gridPane.add(patientName, 1, gridIndex);
        gridPane.add(infoLabel, 1, gridIndex + 1);

        // Each appointment uses two rows; e.g. two appointments starting at index 0 take rows 0–1
        // and 2–3, and the next slot begins at row 4.
        gridIndex = gridIndex + 2;

        GridPane.setHalignment(patientName, HPos.LEFT);
        GridPane.setValignment(patientName, VPos.TOP);
        GridPane.setHalignment(infoLabel, HPos.LEFT);
        GridPane.setValignment(infoLabel, VPos.TOP);
        // Bottom padding on the details row keeps one appointment visually apart from the next.
        infoLabel.setPadding(new Insets(0, 0, 10, 0));
    }

    private void setData() {
        gridIndex = 0;
        if (slotList == null || slotList.isEmpty()) return;
        // The date comes from the first slot's begin date, so a null begin date there throws.
        dateLabel.setText(slotList.get(0).getBeginDate().toLocalDate().toString());
        doctorLabel.setText(slotList.get(0).getStaff().toString());
        // Slots are laid out in list order, since gridIndex only grows.
        slotList.forEach(slot -> setSlotData(slot));
    }
}
