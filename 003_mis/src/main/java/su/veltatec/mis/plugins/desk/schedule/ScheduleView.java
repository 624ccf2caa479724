/*
 * Shows a doctor's schedule in a table and lets the user pick a department, a doctor and a date
 * range, then view, add or delete schedule days. The view is a StackPane with the filter-and-table
 * BorderPane underneath and a spinner overlay on top. After construction, hasStarted must be
 * called to fill the department and doctor lists. Choosing a department reloads the doctors.
 * Changing the doctor or either date reloads the schedule, which is sorted before display. Each
 * request shows the overlay first and hides it on the FX thread, after the results are applied or
 * after the error alert is closed.
 */
package su.veltatec.mis.plugins.desk.schedule;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import su.veltatec.mis.client.App;
import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.client.main.model.User;
import su.veltatec.mis.plugins.common.MessageBox;
import su.veltatec.mis.plugins.desk.booking.service.ErService;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorScheduleInfo;
import su.veltatec.mis.plugins.desk.booking.service.dto.ERDictMessage;
import su.veltatec.mis.plugins.desk.booking.service.dto.SeparateDepartment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Staff;

public class ScheduleView extends StackPane {
    private final ErService er;
    /**
     * Provides the organization id that hasStarted uses to load the department and doctor lists.
     */
    private User userInfo;

    private BorderPane mainPane;
    /**
     * This is the second child of the StackPane, so the spinner is drawn over mainPane when it is
     * visible.
     */
    private HBox waitControlBox;

    private ComboBox<Staff> doctorComboBox;
    private ComboBox<SeparateDepartment> separateDepartmentComboBox;
    private DatePicker beginDate;
    private DatePicker endDate;
    private Button getDataButton;

    private TableView<DoctorScheduleInfo> scheduleTableView;
    private ToolBar toolBar;
    private Button addToolBarButton;
    private Button deleteToolBarButton;
    private Button viewToolBarButton;

    /**
     * These lists are set as the items of the combo boxes and the table, so clearing them and
     * adding to them updates the controls directly. They are only changed inside Platform.runLater
     * callbacks.
     */
    private final ObservableList<Staff> doctorObservableList = FXCollections.observableArrayList();
    private final ObservableList<SeparateDepartment> separateDepartmentObservableList = FXCollections.observableArrayList();

    private final ObservableList<DoctorScheduleInfo> scheduleObservableList = FXCollections.observableArrayList();

    /**
     * The constructor loads no data. Nothing fills the combo boxes until hasStarted runs.
     */
    ScheduleView(AppContext context) {
        initControls();
        // Read after the controls are built. The handlers that use it can only fire after the
        // constructor returns.
        userInfo = context.getUserInfo();

        er = new ErService();
    }
    /**
     * Initialize the layout controls (sets their properties, adds handlers, etc).
     */
    private void initControls() {
        mainPane = new BorderPane();
        getChildren().add(mainPane);

        ProgressIndicator waitControl = new ProgressIndicator();
        waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        waitControl.setPrefSize(50, 50);

        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5));

        // Added after mainPane, so it stacks above it.
        getChildren().add(waitControlBox);

        waitControlBox.setVisible(false);

        HBox filterPane = new HBox();
        mainPane.setTop(filterPane);
        filterPane.setSpacing(20);
        BorderPane.setMargin(filterPane, new Insets(10));

        Label separateDepartmentLable = new Label("Подразделение:");
        separateDepartmentComboBox = new ComboBox<>();
        separateDepartmentComboBox.setItems(separateDepartmentObservableList);
        separateDepartmentComboBox.setPrefSize(275, 25);
        // Choosing a department only reloads the doctor list. The schedule is not queried until a
        // doctor is chosen.
        separateDepartmentComboBox.setOnAction(event -> separateDepartmentComboOnAction(event));

        HBox separateDepartmentHBox = new HBox(separateDepartmentLable, separateDepartmentComboBox);
        separateDepartmentHBox.setSpacing(5);
        separateDepartmentHBox.setAlignment(Pos.CENTER_LEFT);
        filterPane.getChildren().add(separateDepartmentHBox);

        Label doctorLable = new Label("Врач:");
        doctorComboBox = new ComboBox<>();
        doctorComboBox.setItems(doctorObservableList);
        doctorComboBox.setPrefSize(275, 25);
        // The doctor box and both date pickers share one handler, so a change to any of the three
        // reloads the table with all current values.
        doctorComboBox.setOnAction(event -> searchScheduleParamsOnAction(event));

        HBox doctorHBox = new HBox(doctorLable, doctorComboBox);
        doctorHBox.setSpacing(5);
        doctorHBox.setAlignment(Pos.CENTER_LEFT);
        filterPane.getChildren().add(doctorHBox);

        Label periodLabel = new Label("Период:");
        Label periodSepareteLabel = new Label("-");
        beginDate = new DatePicker();
        beginDate.setValue(LocalDate.now());
        beginDate.setPrefSize(120,25);
        beginDate.setOnAction(event -> searchScheduleParamsOnAction(event));
        endDate = new DatePicker();
        // The default period runs from today to two weeks ahead. If today is 10 March, the end
        // date is 24 March.
        endDate.setValue(LocalDate.now().plusWeeks(2));
        endDate.setPrefSize(120,25);
        endDate.setOnAction(event -> searchScheduleParamsOnAction(event));

        HBox periodHBox = new HBox(periodLabel, beginDate, periodSepareteLabel, endDate);
        periodHBox.setSpacing(5);
        periodHBox.setAlignment(Pos.CENTER_LEFT);
        filterPane.getChildren().add(periodHBox);

        scheduleTableView = new TableView<>();
        scheduleTableView.setItems(scheduleObservableList);
        scheduleTableView.setPrefSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
        // An empty label replaces the default placeholder text, so an empty table shows nothing.
        scheduleTableView.setPlaceholder(new Label(""));

        // The id, staff and raw date columns stay hidden. They carry the row's values, while the
        // visible Date column shows viewDate instead.
        TableColumn<DoctorScheduleInfo, Long> intervalIdCol = new TableColumn<>("intervalId");
        intervalIdCol.setVisible(false);
        intervalIdCol.setCellValueFactory(new PropertyValueFactory("intervalId"));

        TableColumn<DoctorScheduleInfo, Long> dayIdCol = new TableColumn<>("dayId");
        dayIdCol.setVisible(false);
        dayIdCol.setCellValueFactory(new PropertyValueFactory("dayId"));

        TableColumn<DoctorScheduleInfo, Long> staffCol = new TableColumn<>("Врач");
        staffCol.setCellValueFactory(new PropertyValueFactory("staffId"));
        staffCol.setVisible(false);

        TableColumn<DoctorScheduleInfo, LocalDate> dateCol = new TableColumn<>("Дата");
        dateCol.setCellValueFactory(new PropertyValueFactory("date"));
        dateCol.setVisible(false);

        // viewDate is filled by sortDoctorScheduleInfo only on the first row of each day, so
        // repeated days show an empty cell.
        TableColumn<DoctorScheduleInfo, LocalDate> viewDateCol = new TableColumn<>("Дата");
        viewDateCol.setCellValueFactory(new PropertyValueFactory("viewDate"));
        viewDateCol.setResizable(false);
        viewDateCol.setSortable(false);

        TableColumn<DoctorScheduleInfo, LocalTime> beginTimeCol = new TableColumn<>("Начало");
        beginTimeCol.setCellValueFactory(new PropertyValueFactory("beginTime"));
        beginTimeCol.setResizable(false);
        beginTimeCol.setSortable(false);

        TableColumn<DoctorScheduleInfo, LocalTime> endTimeCol = new TableColumn<>("Окончание");
        endTimeCol.setCellValueFactory(new PropertyValueFactory("endTime"));
        endTimeCol.setResizable(false);
        endTimeCol.setSortable(false);

        // A raw-typed parent column groups the begin and end time columns under one header.
        TableColumn periodCol = new TableColumn<>("Время приема");
        periodCol.getColumns().addAll(beginTimeCol, endTimeCol);
        periodCol.setSortable(false);

        TableColumn<DoctorScheduleInfo, String> scheduleTypeCol = new TableColumn<>("Тип приема");
        scheduleTypeCol.setCellValueFactory(new PropertyValueFactory("scheduleType"));
        scheduleTypeCol.setSortable(false);

        TableColumn<DoctorScheduleInfo, String> intervalCol = new TableColumn<>("Интервал");
        intervalCol.setCellValueFactory(new PropertyValueFactory("interval"));
        intervalCol.setSortable(false);

        TableColumn<DoctorScheduleInfo, String> recordSourceCol = new TableColumn<>("Источник записи");
        recordSourceCol.setCellValueFactory(new PropertyValueFactory("recordSource"));
        recordSourceCol.setSortable(false);

        TableColumn<DoctorScheduleInfo, LocalDateTime> activateDateCol = new TableColumn<>("Дата активации");
        activateDateCol.setCellValueFactory(new PropertyValueFactory("activateDate"));
        activateDateCol.setSortable(false);

        TableColumn<DoctorScheduleInfo, String> roomCol = new TableColumn<>("Кабинет");
        roomCol.setCellValueFactory(new PropertyValueFactory("room"));
        roomCol.setSortable(false);

        // Columns are displayed in the order added. The hidden ones are listed first, so they take
        // no visible space.
        scheduleTableView.getColumns().addAll(dayIdCol, intervalIdCol, staffCol, dateCol, viewDateCol, periodCol, scheduleTypeCol, intervalCol, recordSourceCol, activateDateCol, roomCol);

        scheduleTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        scheduleTableView.refresh();
        // Only a double click opens the day view. A single click just selects the row.
        scheduleTableView.setOnMouseClicked(event -> {if (event.getClickCount()>1) oneDayScheduleShow();});

        toolBar = new ToolBar();
        addToolBarButton = new Button("Добавить");
        addToolBarButton.setOnAction(event -> addToolBarButtonOnAction(event));

        deleteToolBarButton = new Button("Удалить");
        deleteToolBarButton.setOnAction(event -> deleteToolBarButtonOnAction(event));

        viewToolBarButton = new Button("Просмотр");
        viewToolBarButton.setOnAction(event -> viewToolBarButtonOnAction(event));

        toolBar.getItems().addAll(viewToolBarButton, addToolBarButton, deleteToolBarButton);

        VBox scheduleVBox = new VBox(toolBar, scheduleTableView);
        VBox.setVgrow(scheduleTableView, Priority.ALWAYS);
        scheduleVBox.setSpacing(5);
        mainPane.setCenter(scheduleVBox);
        BorderPane.setMargin(scheduleVBox, new Insets(10));
    }

    /**
     * Получение расписания по указаннуму врачу в указанный период времени времени
     *
     * @param doctorId идентификатор врача
     * @param beginDate Начало периода времени
     * @param endDate Окончание периода времени
     */
    private void getScheduleData(long doctorId, LocalDate beginDate, LocalDate endDate) {

        // The overlay is shown before the request. It is hidden by setScheduleInfo on success, or
        // by showErrorMessage after a failure.
        showWaitingControl();

        // The table is updated inside Platform.runLater so that it changes on the FX thread,
        // whichever thread completes the future.
        er.getDoctorScheduleInfo(doctorId, beginDate, endDate)
                .thenAccept(v -> Platform.runLater(() -> setScheduleInfo(v)))
                .exceptionally(this::handleException);
    }

    /**
     * Установка расписания в табличном компоненте
     *
     * @param doctorScheduleInfoList collection data
     */
    private void setScheduleInfo(List<DoctorScheduleInfo> doctorScheduleInfoList) {

        // Sorting happens in place and also rewrites each row's viewDate, so the list must be
        // mutable whenever it has rows.
        sortDoctorScheduleInfo(doctorScheduleInfoList);
        // Clearing and then adding replaces every row. An empty result leaves the table empty.
        scheduleObservableList.clear();
        scheduleObservableList.addAll(doctorScheduleInfoList);

        hideWaitingControl();

    }

    /**
     * Сортировка коллекции doctorScheduleInfoList
     *
     * @param list Список с данными расписания для отображения
     */
    private void sortDoctorScheduleInfo(List<DoctorScheduleInfo> list) {

        // An empty list returns here, before list.get(0) could fail. The caller still clears the
        // table.
        if (list.isEmpty()) return;

        // Rows are ordered by date, then start time, so rows of one day stay together and run in
        // time order. For example, 10.03 09:00 comes before 10.03 14:00, which comes before 11.03
        // 08:30. A ВНЕ row has no start time and comes first in its day.
        list.sort(Comparator.comparing(DoctorScheduleInfo::getDate)
                .thenComparing(DoctorScheduleInfo::getBeginTime, Comparator.nullsFirst(Comparator.naturalOrder())));

        // заполним поле с датами для отображения: выведем каждую дату 1 раз
        LocalDate tmpDate = list.get(0).getDate();
        // The first row always starts a day, so its date is always shown.
        list.get(0).setViewDate(tmpDate);

        for (int i=1; i<list.size(); i++) {
            // Because the rows are sorted, only a change of date starts a new day. For dates
            // 10.03, 10.03 and 11.03, viewDate becomes 10.03, null, 11.03.
            if (list.get(i).getDate().compareTo(tmpDate) != 0) {
                tmpDate = list.get(i).getDate();
                list.get(i).setViewDate(tmpDate);
            }
            else list.get(i).setViewDate(null);
        }

    }

    /**
     * Обработка нажатия на кнопку добавления расписания о дату
     *
     * @param event event
     */
    private void addToolBarButtonOnAction(ActionEvent event) {

        // Without a selected doctor the add dialog does not open.
        if (doctorComboBox.getValue() == null) return;

        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        // With an owner and application modality, showAndWait below blocks until the dialog
        // closes, and the main window receives no input meanwhile.
        window.initModality(Modality.APPLICATION_MODAL);

        // Passes mode "new", where oneDayScheduleShow passes "edit". No day is loaded into the
        // dialog here.
        ScheduleInfoView scheduleInfoView = new ScheduleInfoView("new", window);
        Scene scene = new Scene(scheduleInfoView, 850, 600);

        window.setScene(scene);

        // подготовим данные для слоя
        scheduleInfoView.staffId = doctorComboBox.getValue().getId();
        // staffId is assigned before getScheduleDict is called.
        scheduleInfoView.getScheduleDict();

        // The table reloads below only after the dialog has closed, using the filter values
        // current at that moment.
        window.showAndWait();

        // перечитываем данные для таблицы
        getScheduleData(doctorComboBox.getValue().getId(), beginDate.getValue(), endDate.getValue());
    }

    /**
     * Отображение элемента управления ожидания
     */
    private void showWaitingControl() {

        mainPane.setDisable(true);
        // Disabling the pane blocks input while the request runs. The blur marks it as inactive
        // under the spinner.
        mainPane.setEffect(new GaussianBlur(7));
        waitControlBox.setVisible(true);

    }

    /**
     * Скрытие элемента управления ожидания
     */
    private void hideWaitingControl() {

        // Undoes both steps of showWaitingControl. A null effect removes the blur.
        mainPane.setDisable(false);
        mainPane.setEffect(null);
        waitControlBox.setVisible(false);

    }

    /**
     * Logs the error and restores the UI.
     */
    private Void handleException(Throwable exception) {
        // The stack trace is printed on the thread that failed. The alert is posted to the FX
        // thread, and returning null satisfies the Void result that exceptionally expects.
        exception.printStackTrace();
        Platform.runLater(() -> showErrorMessage(exception.getMessage(), null));
        return null;
    }

    /**
     * Show error message to the user and restore the UI.
     */
    private void showErrorMessage(String title, String message) {
        // The exception message passed as title appears as the alert's content text, with no
        // header.
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Квазар");
        alert.setHeaderText(null);
        alert.setContentText(title);
        // showAndWait blocks until the user closes the alert, so the overlay stays up until then.
        alert.showAndWait();
        hideWaitingControl();
    }

    /**
     * Вызывается при запуске приложения
     */
    void hasStarted() {

        // Requires userInfo with a profile and an organization. The overlay is hidden by setErDict
        // or after the error alert.
        showWaitingControl();

        er.getERDict(userInfo.getProfile().getOrg().getId())
                .thenAccept(v -> Platform.runLater(() -> setErDict(v)))
                .exceptionally(this::handleException);
    }

    /**
     * Заполнение справочников
     *
     * @param erDict result
     */
    private void setErDict(ERDictMessage erDict) {
        // Both lists are replaced from the same response. The doctor list stays at this set until
        // a department is chosen.
        separateDepartmentObservableList.clear();
        separateDepartmentObservableList.addAll(erDict.getSeparateDepartmentList());

        doctorObservableList.clear();
        doctorObservableList.addAll(erDict.getDoctorList());

        hideWaitingControl();

    }

    /**
     * Получение списка врачей по определенному медицинскому подразделению
     *
     * @param sepDepartId идентификатор медицинского подразделения
     */
    private void getDoctors(long sepDepartId) {
        showWaitingControl();

        // The result replaces the doctor list for the chosen department on the FX thread.
        er.getDoctorsBySeparateDepartment(sepDepartId)
                .thenAccept(v -> Platform.runLater(() -> setDoctorDict(v)))
                .exceptionally(this::handleException);
    }

    /**
     * Заполнение справочников
     *
     * @param list result
     */
    private void setDoctorDict(List<Staff> list) {
        // Replaces the doctor items. No schedule request is made until a doctor is chosen.
        doctorObservableList.clear();
        doctorObservableList.addAll(list);

        hideWaitingControl();

    }

    /**
     * Событие на выбор подразделения
     *
     * @param event event
     */
    private void separateDepartmentComboOnAction(ActionEvent event) {
        // With no department selected, no request is sent.
        if (separateDepartmentComboBox.getValue() == null) return;

        getDoctors(separateDepartmentComboBox.getValue().getId());
    }

    /**
     * Событие на выбор пааметров поиска
     */
    private void searchScheduleParamsOnAction(ActionEvent event) {
        // All three values are required. Clearing either date picker skips the request and leaves
        // the table as it was.
        if (doctorComboBox.getValue() == null || beginDate.getValue() == null || endDate.getValue() == null)
            return;

        getScheduleData(doctorComboBox.getValue().getId(), beginDate.getValue(), endDate.getValue());

    }

    /**
     * Вызов окна просмотра расписания на день
     *
     * @param event event
     */
    private void viewToolBarButtonOnAction(ActionEvent event) {
        oneDayScheduleShow();
    }

    /**
     * Отображение расписания за день
     */
    private void oneDayScheduleShow() {

        // Both a doctor and a selected row are required. The row decides which day opens.
        if (doctorComboBox.getValue() == null || scheduleTableView.getSelectionModel().getSelectedItem() == null)
            return;

        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);

        ScheduleInfoView scheduleInfoView = new ScheduleInfoView("edit", window);
        Scene scene = new Scene(scheduleInfoView, 840, 600);

        window.setScene(scene);

        // подготовим данные для слоя
        scheduleInfoView.staffId = doctorComboBox.getValue().getId();
        scheduleInfoView.getScheduleDict();
        // The day is taken from the row's date, not viewDate, because viewDate is null for every
        // row after the first of each day.
        scheduleInfoView.getOneDayData(doctorComboBox.getValue().getId(), scheduleTableView.getSelectionModel().getSelectedItem().getDate());

        // Blocks until the day window closes. The table is then reloaded so that edits made there
        // appear.
        window.showAndWait();

        // перечитываем данные для таблицы
        getScheduleData(doctorComboBox.getValue().getId(), beginDate.getValue(), endDate.getValue());
    }

    /**
     * Обработка нажатия на кнопку удаления расписания на день
     *
     * @param event event
     */
    private void deleteToolBarButtonOnAction(ActionEvent event) {
        // Nothing happens unless a doctor and a row are selected.
        if (doctorComboBox.getValue() == null || scheduleTableView.getSelectionModel().getSelectedItem() == null)
            return;

        // MessageBox.Show returns whether the user confirmed. Only then is the selected row's
        // dayId sent for deletion.
        if (MessageBox.Show("Квазар", String.format("Удаление расписания врача %s на день %s. Данная операция необратима. Продолжить?", doctorComboBox.getValue().toString(), scheduleTableView.getSelectionModel().getSelectedItem().getDate()), Alert.AlertType.CONFIRMATION))
            deleteDoctorScheduleDay(scheduleTableView.getSelectionModel().getSelectedItem().getDayId());

    }

    /**
     * Удаление расписания на одну дату
     *
     * @param dayId ID дня. На его основании происходит удаление
     */
    private void deleteDoctorScheduleDay(long dayId) {

        showWaitingControl();

        // On success the schedule is reloaded with the current filter. That reload shows the
        // overlay again, and setScheduleInfo hides it. On failure the error alert hides it.
        er.deleteDoctorScheduleDay(dayId)
                .thenAccept(v -> Platform.runLater(() -> getScheduleData(doctorComboBox.getValue().getId(), beginDate.getValue(), endDate.getValue())))
                .exceptionally(this::handleException);
    }


}
