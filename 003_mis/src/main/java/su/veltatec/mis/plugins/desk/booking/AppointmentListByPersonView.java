/*
 * Shows a read-only table of one person's appointments for a given organization, with a Close
 * button. The constructor builds the UI and then starts an asynchronous fetch through ErService.
 * While the fetch runs, the main pane is disabled and blurred under a spinner overlay. The result
 * is put into the table on the JavaFX thread, which also removes the overlay. A failure shows a
 * warning alert and removes the overlay after the alert is dismissed.
 */
package su.veltatec.mis.plugins.desk.booking;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Callback;

import su.veltatec.mis.plugins.desk.booking.service.ErService;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;

public class AppointmentListByPersonView extends StackPane {
    /**
     * Each view creates its own service instance in the constructor.
     */
    private final ErService er;

    private BorderPane mainPane;

    /**
     * The table is bound to this list, so replacing its contents redraws the rows.
     */
    private final ObservableList<Appointment> appointmentObservableList = FXCollections.observableArrayList();
    private TableView<Appointment> appointmentTableView;

    private final Stage window;

    private HBox waitControlBox;

    public AppointmentListByPersonView(long p_personId, long p_orgId, Stage window) {
        er = new ErService();
        this.window = window;

        // init must run first, because getAppointmentHistory calls showWaitingControl. That method
        // uses mainPane and waitControlBox, which are only created in init.
        init();

        getAppointmentHistory(p_personId, p_orgId);
    }

    private void init() {
        mainPane = new BorderPane();
        getChildren().add(mainPane);

         // Ожидание ответа
        ProgressIndicator waitControl = new ProgressIndicator();
        // A negative progress value makes the indicator indeterminate, so it spins without showing
        // a percentage.
        waitControl.setProgress(-1F);
        waitControl.setPrefSize(50, 50);
        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5));
        // It is added to the StackPane after mainPane, so it is drawn on top of the table. It
        // stays hidden until a request starts.
        getChildren().add(waitControlBox);
        waitControlBox.setVisible(false);
        // Ожидание ответа **************************************

        // Таблица
        appointmentTableView = new TableView<>();
        appointmentTableView.setItems(appointmentObservableList);
        appointmentTableView.setPrefSize(-1, -1);
        // An empty label replaces JavaFX's default "no content" text while the table has no rows.
        appointmentTableView.setPlaceholder(new Label(""));
        appointmentTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        TableColumn<Appointment, Long> idCol = new TableColumn<>("id");
        idCol.setCellValueFactory(new PropertyValueFactory<>("id"));
        // The id column is kept but hidden from the user.
        idCol.setVisible(false);

        TableColumn<Appointment, String> beginDateCol = new TableColumn<>("Дата приема");
        // Each cell is read from the appointment's slot. The date, time, schedule type and staff
        // name come from properties on the slot and its nested objects, so cells follow later
        // changes to those properties.
        beginDateCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Appointment, String>, ObservableValue<String>>(){
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Appointment, String> data) {
                return data.getValue().getSlot().beginDatePropertyProperty();
            }
        });

        TableColumn<Appointment, String> beginTimeCol = new TableColumn<>("Время приема");
        beginTimeCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Appointment, String>, ObservableValue<String>>(){
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Appointment, String> data) {
                return data.getValue().getSlot().beginTimePropertyProperty();
            }
        });

        TableColumn<Appointment, String> typeCol = new TableColumn<>("Тип");
        typeCol.setPrefWidth(100);
        typeCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Appointment, String>, ObservableValue<String>>(){
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Appointment, String> data) {
                return data.getValue().getSlot().getScheduleType().typePropertyProperty();
            }
        });

        TableColumn<Appointment, String> staffCol = new TableColumn<>("Врач");
        staffCol.setPrefWidth(350);
        staffCol.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Appointment, String>, ObservableValue<String>>(){
            public ObservableValue<String> call(TableColumn.CellDataFeatures<Appointment, String> data) {
                return data.getValue().getSlot().getStaff().namePropertyProperty();
            }
        });

        appointmentTableView.getColumns().addAll(idCol, beginDateCol, beginTimeCol, typeCol, staffCol);
        // Таблица **************************************************************************************************

        mainPane.setCenter(appointmentTableView);

        ToolBar toolBar = new ToolBar();
        Button cancelButton = new Button("Закрыть");
        cancelButton.setOnAction(event -> cancelButtonOnAction(event));
        toolBar.getItems().add(cancelButton);
        mainPane.setTop(toolBar);
    }


    /**
     * Disables input to the table and toolbar and blurs them with radius 7 while the overlay is
     * visible.
     */
    public void showWaitingControl() {
        mainPane.setDisable(true);

        final GaussianBlur blur = new GaussianBlur();
        blur.setRadius(7);
        mainPane.setEffect(blur);

        waitControlBox.setVisible(true);
    }

    /**
     * Reverses showWaitingControl: input is enabled again, the blur is removed and the overlay is
     * hidden.
     */
    public void hideWaitingControl() {
        mainPane.setDisable(false);

        mainPane.setEffect(null);

        waitControlBox.setVisible(false);
    }

    /**
     * Returns Void so it can be passed to exceptionally on a CompletableFuture<Void>. The alert is
     * posted with Platform.runLater, because the failure may be reported on a thread other than
     * the JavaFX thread.
     */
    public Void handleException(Throwable e) {
        Platform.runLater(() -> showErrorMessage(e.getMessage(), null));

        return null;
    }

    /**
     * The first argument becomes the alert's content text. showAndWait blocks until the user
     * dismisses the alert, and only then is the overlay hidden.
     */
    private void showErrorMessage(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Квазар");
        alert.setHeaderText(null);
        alert.setContentText(title);
        alert.showAndWait();

        hideWaitingControl();
    }

    /**
     * The list is handed to the JavaFX thread with Platform.runLater. exceptionally catches a
     * failure of the fetch itself or of the thenAccept stage.
     */
    private void getAppointmentHistory(long p_personId, long p_orgId) {
        showWaitingControl();

        er.getAppointmentHistoryByPerson(p_personId, p_orgId)
                .thenAccept(v -> Platform.runLater(() -> setAppointmentObservableList(v)))
                .exceptionally(this::handleException);
    }

    /**
     * Clearing and then adding replaces the previous rows instead of appending to them. The
     * overlay is hidden only once the rows are in place.
     */
    private void setAppointmentObservableList(List<Appointment> appointmentList) {
        appointmentObservableList.clear();
        appointmentObservableList.addAll(appointmentList);

        hideWaitingControl();
    }

    private void cancelButtonOnAction(ActionEvent event) {
        window.close();
    }
}
