/*
 * Builds a white, fixed-size printable ticket for a booked appointment and fills it from an
 * appointment and its slot. The constructor lays out every label once, and setValues only changes
 * label text, so it can be called again on the same view. The ticket shows the patient's name, the
 * first insurance number, the visit date and time, the doctor, the post and the room, each value
 * under an italic caption.
 */
package su.veltatec.mis.plugins.desk.booking.printrep;

import java.time.format.DateTimeFormatter;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;

public class TicketPrintView extends StackPane {
    /**
     * The value labels are fields so that setValues can change their text after init has placed
     * them; the caption labels are locals because their text never changes.
     */
    private Label date;
    private Label person;
    private Label insurance;
    private Label doctor;
    private Label spec;
    private Label room;

    VBox vBox;

    public TicketPrintView() {
        init();
    }

    private void init() {
        BorderPane mainPane = new BorderPane();
        getChildren().add(mainPane);
        // A preferred size of 180 by 400 sets the ticket's width and height, and the white
        // background replaces whatever background the surrounding theme would give.
        mainPane.setPrefSize(180, 400);
        mainPane.setStyle("-fx-background-color: white");

        vBox = new VBox();
        vBox.setPadding(new Insets(10));

        // The name label wraps and has 10 units of padding above and below, which sets it apart
        // from the caption and value pairs that follow.
        person = new Label();
        person.setWrapText(true);
        person.setFont(Font.font("Arial", FontWeight.BOLD, 10));
        person.setPadding(new Insets(10, 0, 10, 0));

        // Each field below is a caption in italic 10-point Arial followed by its value in bold
        // 10-point Arial. The 5 units of bottom padding on the value separate it from the next
        // caption.
        Label insuranceLabel = new Label("Полис ОМС:");
        insuranceLabel.setFont(Font.font("Arial", FontPosture.ITALIC, 10));
        insurance = new Label();
        insurance.setFont(Font.font("Arial", FontWeight.BOLD, 10));
        insurance.setPadding(new Insets(0, 0, 5, 0));

        Label dateLabel = new Label("Дата приема:");
        dateLabel.setFont(Font.font("Arial", FontPosture.ITALIC, 10));
        date = new Label();
        date.setFont(Font.font("Arial", FontWeight.BOLD, 10));
        date.setPadding(new Insets(0, 0, 5, 0));

        Label doctorLabel = new Label("Врач:");
        doctorLabel.setFont(Font.font("Arial", FontPosture.ITALIC, 10));
        doctor = new Label();
        doctor.setFont(Font.font("Arial", FontWeight.BOLD, 10));
        // Wrapping lets a long doctor name break over several lines within the narrow ticket width
        // instead of being cut off with an ellipsis.
        doctor.setWrapText(true);
        doctor.setPadding(new Insets(0, 0, 5, 0));
        Label specLabel = new Label("Должность:");
        specLabel.setFont(Font.font("Arial", FontPosture.ITALIC, 10));
        spec = new Label();
        spec.setFont(Font.font("Arial", FontWeight.BOLD, 10));
        spec.setPadding(new Insets(0, 0, 5, 0));

        Label roomLabel = new Label("Кабинет:");
        roomLabel.setFont(Font.font("Arial", FontPosture.ITALIC, 10));
        room = new Label();
        room.setFont(Font.font("Arial", FontWeight.BOLD, 10));
        room.setPadding(new Insets(0, 0, 5, 0));
        // The order in which children are added is the printed top-to-bottom order: name,
        // insurance, date, doctor, post and room.
        vBox.getChildren().addAll(person);
        vBox.getChildren().addAll(insuranceLabel, insurance);
        vBox.getChildren().addAll(dateLabel, date);
        vBox.getChildren().addAll(doctorLabel, doctor);
        vBox.getChildren().addAll(specLabel, spec);
        vBox.getChildren().addAll(roomLabel, room);
        mainPane.setCenter(vBox);
    }

    public void setValues(Appointment appointment, Slot slot) {
        // The formatters are built on each call; dates print as day.month.year and times as
        // 24-hour hours:minutes.
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm");
        // A slot without a begin time prints the date followed by fixed text instead of a time
        // range. Otherwise the end time is moved forward one second before formatting, so an end
        // stored as 10:29:59 prints as 10:30, where HH:mm alone would show 10:29.
        date.setText(String.format("%s %s", slot.getDate().format(dateFormatter),
                slot.getBeginDate() == null ? "вне времени"
                        : String.format("%s - %s", slot.getBeginDate().format(timeFormatter), slot.getEndDate().plusSeconds(1).format(timeFormatter))));

        person.setText(appointment.getPerson().getName());
        // Only the first insurance entry is printed. When the person info or its list is null or
        // empty, the label's text is not touched, so on a reused view it keeps whatever an earlier
        // call set.
        if (appointment.getPerson().getPersonInfo() != null && appointment.getPerson().getPersonInfo().getInsuranceList() != null && !appointment.getPerson().getPersonInfo().getInsuranceList().isEmpty())
            insurance.setText(appointment.getPerson().getPersonInfo().getInsuranceList().get(0).getFullNumber());
        // In the same way, a slot without staff leaves the doctor and post labels unchanged.
        if (slot.getStaff() != null) {
            doctor.setText(slot.getStaff().getName());
            spec.setText(slot.getStaff().getPostName());
        }
        // The room is set without a check, so a null room leaves the label blank.
        room.setText(slot.getRoom());

    }
}
