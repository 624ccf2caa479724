/*
 * Shows the details of one booking slot as a JavaFX panel: a fixed title pane styled by the slot's
 * schedule type, a text line with the record sources and an optional room, and an accordion with
 * one pane per appointment. The constructor builds the empty layout once through init, and every
 * later setSlotInfo call replaces the contents, so one view can be reused for slot after slot. The
 * booking view and user are kept only to hand them to each appointment pane.
 */
package su.veltatec.mis.plugins.desk.booking;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import su.veltatec.mis.client.main.model.User;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;

public class SlotInfoView extends StackPane {

    private Slot slot;

    private TitledPane slotTitledPane;
    private Accordion accordion;
    private Label appointmentInfoLabel;
    private Label slotInfo;

    /**
     * Mirrors the accordion's panes one to one; both are cleared together in clearAppointmentInfo
     * and filled together in setAppointmentInfo.
     */
    private List<AppointmentInfoView> appointmentInfoViewList = new ArrayList<>();

    private BookingView bookingView;

    private User userInfo;

    public SlotInfoView(BookingView bookingView, User userInfo) {
        this.bookingView = bookingView;
        this.userInfo = userInfo;
        init();
    }

    private void init() {
        BorderPane mainPane = new BorderPane();
        getChildren().add(mainPane);
        mainPane.setPrefWidth(320);
        VBox vBox = new VBox();
        vBox.setSpacing(10);
        vBox.setPadding(new Insets(10, 5, 5, 5));
        mainPane.setCenter(vBox);

        slotTitledPane = new TitledPane();
        slotTitledPane.setFont(Font.font(null, FontWeight.BOLD, 14));
        // Not collapsible, so the pane serves only as a colored header for the slot.
        slotTitledPane.setCollapsible(false);
        vBox.getChildren().add(slotTitledPane);

        slotInfo = new Label();
        slotInfo.setWrapText(true);
        vBox.getChildren().add(slotInfo);

        appointmentInfoLabel = new Label("Обращения:");
        appointmentInfoLabel.setFont(Font.font(null, FontWeight.BOLD, 14));
        vBox.getChildren().add(appointmentInfoLabel);

        accordion = new Accordion();
        vBox.getChildren().add(accordion);

        mainPane.setCenter(vBox);
    }

    public void setSlotInfo(Slot slot) {
        this.slot = slot;
        // Clearing first keeps panes of the previously shown slot from staying; the slot's
        // schedule type must be non-null for the style call below.
        clearAppointmentInfo();
        slotTitledPane.setStyle(slot.getScheduleType().getTitleStyle());
        slotTitledPane.setText(slot.getSlotInfo());
        // The room line is appended only when the room is non-null and non-empty, e.g. room "12"
        // gives two lines of text, while a null or "" room leaves only the sources line.
        slotInfo.setText(String.format("Источники: %s%s", slot.getRecordSourceInfo(), (slot.getRoom() == null || slot.getRoom().equals("")) ? "" : String.format("\nКабинет: %s", slot.getRoom())));

        if (slot.getAppointmentList() != null && !slot.getAppointmentList().isEmpty()) {
            appointmentInfoLabel.setVisible(true);
            setAppointmentInfo(slot.getAppointmentList());
        } else {
            // With no appointments the header is hidden and the accordion stays empty after the
            // clear above.
            appointmentInfoLabel.setVisible(false);
        }
    }

    private void clearAppointmentInfo() {
        accordion.getPanes().clear();
        appointmentInfoViewList.clear();
    }

    private void setAppointmentInfo(List<Appointment> appointmentList) {
        for (Appointment appointment : appointmentList) {
            AppointmentInfoView appointmentInfoView = new AppointmentInfoView(appointment, slot, bookingView, userInfo);
            appointmentInfoViewList.add(appointmentInfoView);
            accordion.getPanes().add(appointmentInfoView);
        }
        // get(0) relies on a non-empty list, which setSlotInfo checks before calling; the first
        // appointment is shown expanded.
        accordion.setExpandedPane(appointmentInfoViewList.get(0));
    }
}
