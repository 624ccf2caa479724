/*
 * A modal picker that lists the appointments of one slot by patient and lets the user choose one.
 * The caller passes the Slot and its Stage, shows the window and then reads selectedAppointment.
 * That field holds the chosen row, or stays null after the close button or after the window is
 * closed by its frame.
 */
package su.veltatec.mis.plugins.desk.booking;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import su.veltatec.mis.plugins.common.service.dto.Person;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;

/**
 * Панель выбора записи
 * En: visit selection panel
 */
public class SlotAppointmentsView extends StackPane {
    private final ObservableList<Appointment> appointmentObservableList = FXCollections.observableArrayList();
    private Slot slot;
    private final Stage window;

    private BorderPane mainPane;
    private TableView<Appointment> appointmentTableView;

    /**
     * Set only by the select button when a row is highlighted; the close button resets it to null.
     */
    public Appointment selectedAppointment;


    public SlotAppointmentsView(Slot slot, Stage window) {
        this.slot = slot;
        this.window = window;
        init();

    }

    private void init(){
        mainPane = new BorderPane();
        this.getChildren().add(mainPane);

        appointmentTableView = new TableView();
        appointmentTableView.setItems(appointmentObservableList);
        // -1 is the computed-size setting, so the table takes its preferred size from its content.
        appointmentTableView.setPrefSize(-1, -1);

        TableColumn<Appointment, Long> idCol = new TableColumn("id");
        // PropertyValueFactory reads the named property from each Appointment by reflection, and
        // the patient cell shows the Person's text form.
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));
        // The id column stays in the table but is hidden.
        idCol.setVisible(false);

        TableColumn<Appointment, Person> persCol = new TableColumn("Пациент");
        persCol.setCellValueFactory(new PropertyValueFactory<>("person"));
        persCol.setPrefWidth(400);

        appointmentTableView.getColumns().addAll(idCol, persCol);

        setAppointmentObservableList();

        mainPane.setCenter(appointmentTableView);

        ToolBar toolBar = new ToolBar();
        Button acceptButton = new Button("Выбрать");
        acceptButton.setOnAction(event -> acceptButtonOnAction(event));
        Button cancelButton = new Button("Закрыть");
        cancelButton.setOnAction(event -> cancelButtonOnAction(event));
        toolBar.getItems().addAll(acceptButton,cancelButton);
        mainPane.setTop(toolBar);
    }

    private void setAppointmentObservableList(){
        appointmentObservableList.clear();
        // The slot's list is copied into the observable list once, at start-up, so later changes
        // to the slot do not show in the table.
        appointmentObservableList.addAll(slot.getAppointmentList());
    }

    private void acceptButtonOnAction(ActionEvent event){
        // With no row selected the click does nothing and the window stays open.
        if(appointmentTableView.getSelectionModel().getSelectedItem() == null) return;
        selectedAppointment = appointmentTableView.getSelectionModel().getSelectedItem();
        window.close();
    }

    private void cancelButtonOnAction(ActionEvent event){
        selectedAppointment = null;
        window.close();
    }
}
