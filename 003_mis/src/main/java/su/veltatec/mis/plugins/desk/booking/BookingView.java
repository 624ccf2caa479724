/*
 * Drives a registry-desk screen for booking a patient onto one doctor's time slots. hasStarted
 * loads the organization's departments, specialities and doctors. Closing the department,
 * speciality and doctor combo boxes narrows those lists step by step. Picking a doctor or a date
 * fetches that day's slots, shows them as CalendarFX entries grouped by schedule type, and the
 * entry context menu checks the chosen patient and slot before creating an appointment and
 * reloading the slots. Every service call shows a blurred wait overlay first, and its result is
 * handed back to the FX thread through Platform.runLater. The last loaded slot list is kept for
 * the PDF export.
 */
package su.veltatec.mis.plugins.desk.booking;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.model.Entry;
import com.calendarfx.model.Interval;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.DayViewBase;
import com.calendarfx.view.EntryViewBase;
import com.calendarfx.view.YearMonthView;
import com.calendarfx.view.page.DayPage;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.SetChangeListener;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.io.FilenameUtils;

import su.veltatec.mis.client.App;
import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.client.main.model.User;
import su.veltatec.mis.plugins.common.MessageBox;
import su.veltatec.mis.plugins.common.PatientSearchView;
import su.veltatec.mis.plugins.common.service.dto.Person;
import su.veltatec.mis.plugins.desk.booking.printrep.DayListPrintPdf;
import su.veltatec.mis.plugins.desk.booking.printrep.DayListPrintView;
import su.veltatec.mis.plugins.desk.booking.printrep.PrintReport;
import su.veltatec.mis.plugins.desk.booking.service.ErService;
import su.veltatec.mis.plugins.desk.booking.service.dto.Appointment;
import su.veltatec.mis.plugins.desk.booking.service.dto.ERDictMessage;
import su.veltatec.mis.plugins.desk.booking.service.dto.RecordSource;
import su.veltatec.mis.plugins.desk.booking.service.dto.ScheduleType;
import su.veltatec.mis.plugins.desk.booking.service.dto.SeparateDepartment;
import su.veltatec.mis.plugins.desk.booking.service.dto.Slot;
import su.veltatec.mis.plugins.desk.booking.service.dto.Speciality;
import su.veltatec.mis.plugins.desk.booking.service.dto.Staff;
import su.veltatec.mis.plugins.fx_utils.AutoCompleteComboBox;

/**
 * Stacks two children, mainPane and waitControlBox, so the wait overlay is drawn on top of the
 * whole screen while mainPane is disabled.
 */
class BookingView extends StackPane {

    /**
     * Service client whose calls return completion stages; every handler here reposts its result
     * with Platform.runLater because the stages may complete off the FX thread.
     */
    private final ErService er;
    private User userInfo;
    private final PrintReport printReport;
    /**
     * The three observable lists are bound as combo items once, so the set* methods refill them
     * with clear plus addAll instead of replacing the lists.
     */
    private final ObservableList<Speciality> specialityObservableList = FXCollections.observableArrayList();
    private final ObservableList<Staff> doctorObservableList = FXCollections.observableArrayList();
    private final ObservableList<SeparateDepartment> separateDepartmentObservableList = FXCollections.observableArrayList();
    private ComboBox<Speciality> specialityComboBox;
    private ComboBox<Staff> doctorNameComboBox;
    private ComboBox<SeparateDepartment> separateDepartmentComboBox;
    private CalendarView calendarView;
    private BorderPane mainPane;
    private HBox waitControlBox;
    private YearMonthView yearMonthView;
    private PatientSearchView patientSearchView;
    private PatientInfoView patientInfoView;
    private SlotInfoView slotInfoView;
    private VBox slotDetailVBox;
    private Thread updateTimeThread;
    /**
     * Slots from the most recent setSlots call; it stays null until the first load and is what the
     * day-list PDF prints.
     */
    private List<Slot> currentSlotList;

    /**
     * userInfo is assigned before initControls because PatientInfoView and SlotInfoView receive it
     * while the controls are built.
     */
    BookingView(AppContext context) {
        userInfo = context.getUserInfo();
        er = new ErService();
        printReport = new PrintReport();
        initControls();
    }

    private void initControls() {
        mainPane = new BorderPane();
        getChildren().add(mainPane);

        ProgressIndicator waitControl = new ProgressIndicator();
        // A negative progress makes the indicator spin without a percentage.
        waitControl.setProgress(-1);
        waitControl.setPrefSize(50.0, 50.0);
        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5));
        getChildren().add(waitControlBox);
        // The overlay stays hidden until showWaitingControl makes it visible.
        waitControlBox.setVisible(false);

        calendarView = new CalendarView();
        calendarView.setShowAddCalendarButton(false);
        calendarView.setShowPageSwitcher(false);
        calendarView.setShowPrintButton(false);
        calendarView.setShowToolBar(false);
        calendarView.showDayPage();
        calendarView.getDayPage().setDayPageLayout(DayPage.DayPageLayout.DAY_ONLY);
        // With FIXED_HOUR_HEIGHT each hour keeps 170 pixels, so short slots stay tall enough to
        // click instead of being squeezed to fit the pane.
        calendarView.getDayPage().getDetailedDayView().getDayView().setHourHeight(170.0);
        calendarView.getDayPage().getDetailedDayView().getDayView().setHoursLayoutStrategy(DayViewBase.HoursLayoutStrategy.FIXED_HOUR_HEIGHT);
        // Default calendar sources are removed so that the only source shown is the one built in
        // setSlots.
        calendarView.getCalendarSources().clear();
        calendarView.getDayPage().getDetailedDayView().getDayView().setEarlyLateHoursStrategy(DayViewBase.EarlyLateHoursStrategy.HIDE);
        // The entry factory returns null, so clicking empty calendar space creates no new entry;
        // slots come only from the server.
        calendarView.setEntryFactory(param -> null);
        calendarView.setEntryDetailsPopOverContentCallback(param -> entryDetailsPopOverContent());
        calendarView.setEntryContextMenuCallback(param -> entryContextMenu());
        // An empty background context menu replaces the library's default one.
        calendarView.setContextMenuCallback(param -> new ContextMenu());
        setCalendarTimeInterval(LocalTime.of(8, 0), LocalTime.of(17, 0));
        // A date change in the calendar is mirrored into yearMonthView, whose listener then
        // reloads slots. When setSlots sets the date it already loaded, no change fires, so the
        // chain stops after one reload.
        calendarView.dateProperty().addListener(new ChangeListener<LocalDate>() {
            @Override
            public void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) {
                calendarViewDateChange(newValue);
            }
        });
        // Both additions and removals go to showSlotInfo, which reads the current selection again,
        // so a swap that fires twice still ends with the right panel for the remaining selection.
        calendarView.getDayPage().getSelections().addListener(new SetChangeListener<Entry<?>>() {
            public void onChanged(Change<? extends Entry<?>> change) {
                if (change.wasAdded()) {
                    showSlotInfo();
                }
                if (change.wasRemoved()) {
                    showSlotInfo();
                }
            }
        });
        // Moves the calendar's current-time marker every 10 seconds. The update is posted with
        // runLater because calendarView may only be touched on the FX thread.
        updateTimeThread = new Thread("Calendar: Update Time Thread") {
            @Override
            public void run() {
                while (true) {
                    Platform.runLater(() -> calendarView.setTime(LocalTime.now()));
                    try {
                        sleep(10000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        updateTimeThread.setPriority(Thread.MIN_PRIORITY);
        // As a daemon, this endless loop does not keep the JVM running after the window closes.
        updateTimeThread.setDaemon(true);
        updateTimeThread.start();
        // The filter runs in the capture phase on this pane, before the entry views see the drag,
        // so slots cannot be moved or resized with the mouse.
        addEventFilter(MouseEvent.MOUSE_DRAGGED, evn -> {
            if (evn.getTarget() instanceof EntryViewBase) evn.consume();
        });
        calendarView.getStylesheets().add("entry.css");
        mainPane.setCenter(calendarView);

        BorderPane leftPane = new BorderPane();
        mainPane.setLeft(leftPane);

        VBox topPane = new VBox();
        topPane.setSpacing(10.0);
        topPane.setPadding(new Insets(5.0));
        leftPane.setCenter(topPane);
        BorderPane.setMargin(topPane, new Insets(0, 0, 10, 0));

        // Пациент
        VBox patientVBox = new VBox();
        TitledPane patientPane = new TitledPane();
        patientPane.setCollapsible(false);
        patientPane.setText("Пациент");
        patientPane.setPrefSize(305, 76);
        topPane.getChildren().add(patientPane);
        patientPane.setContent(patientVBox);

        patientSearchView = new PatientSearchView();
        patientSearchView.inMPI.setValue(true);
        patientSearchView.createAllow.setValue(true);
        // The listener uses patientInfoView, which is created a few lines below; it only fires on
        // later person changes, after that field is set.
        patientSearchView.personProperty.addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Person> observable, Person oldValue, Person newValue) {
                patientInfoView.setPersonInfo(newValue);
            }
        });
        patientInfoView = new PatientInfoView(this, userInfo);
        patientVBox.getChildren().addAll(patientSearchView, patientInfoView);

        // Специальность
        Label postLabel = new Label("Специальность:");
        specialityComboBox = new ComboBox<>();
        specialityComboBox.setItems(specialityObservableList);
        // Closing the speciality popup reloads the doctor list for that speciality.
        specialityComboBox.setOnHiding(this::specialityComboOnHiding);
        specialityComboBox.setPrefSize(300, 25);
        VBox postVBox = new VBox(postLabel, specialityComboBox);
        postVBox.setSpacing(5.0);
        postVBox.setAlignment(Pos.CENTER_LEFT);
        // Matching is a case-insensitive substring test; for example, typing "olo" keeps any item
        // whose text contains "olo".
        AutoCompleteComboBox.autoCompleteComboBox(specialityComboBox, (typedText, itemToCompare) -> itemToCompare.toString().toLowerCase().contains(typedText.toLowerCase()));

        // Врач
        Label doctorNameLabel = new Label("Врач:");
        doctorNameComboBox = new ComboBox<>();
        doctorNameComboBox.setItems(doctorObservableList);
        doctorNameComboBox.setPrefWidth(300.0);
        VBox doctorNameVBox = new VBox(doctorNameLabel, doctorNameComboBox);
        doctorNameVBox.setSpacing(5.0);
        doctorNameVBox.setAlignment(Pos.CENTER_LEFT);
        doctorNameComboBox.setOnHiding(this::doctorComboOnHiding);
        // Unlike the other two combos, doctors match by prefix only; for example, typing "ab"
        // keeps "Abc" but not "Cab".
        AutoCompleteComboBox.autoCompleteComboBox(doctorNameComboBox, (typedText, itemToCompare) -> itemToCompare.toString().toLowerCase().startsWith(typedText.toLowerCase()));

        VBox doctorVBox = new VBox(postVBox, doctorNameVBox);
        doctorVBox.setSpacing(10.0);
        doctorVBox.setAlignment(Pos.CENTER);

        // Подразделение
        Label separateDepartmentNameLabel = new Label("Подразделение:");
        separateDepartmentComboBox = new ComboBox<>();
        separateDepartmentComboBox.setItems(separateDepartmentObservableList);
        // Closing the department popup reloads both the speciality and doctor lists for that
        // department.
        separateDepartmentComboBox.setOnHiding(this::separateDepartmentComboOnHiding);
        separateDepartmentComboBox.setPrefSize(300, 25);
        VBox separateDepartmentNameVBox = new VBox(separateDepartmentNameLabel, separateDepartmentComboBox);
        separateDepartmentNameVBox.setSpacing(5.0);
        separateDepartmentNameVBox.setAlignment(Pos.CENTER_LEFT);
        AutoCompleteComboBox.autoCompleteComboBox(separateDepartmentComboBox, (typedText, itemToCompare) -> itemToCompare.toString().toLowerCase().contains(typedText.toLowerCase()));
        VBox separateDepartmentVBox = new VBox(separateDepartmentNameVBox);
        separateDepartmentVBox.setSpacing(10.0);
        separateDepartmentVBox.setAlignment(Pos.CENTER);

        // The department block goes above the speciality and doctor block, and the month picker is
        // added under both.
        topPane.getChildren().addAll(separateDepartmentVBox, doctorVBox);

        yearMonthView = new YearMonthView();
        yearMonthView.setShowTodayButton(false);
        // With SINGLE mode, a click replaces the selected date, so the set holds at most one date,
        // which getSlots reads.
        yearMonthView.setSelectionMode(SelectionMode.SINGLE);
        yearMonthView.getSelectedDates().addListener(new SetChangeListener<LocalDate>() {
            public void onChanged(Change<? extends LocalDate> change) {
                // Only additions reload, because calendarViewDateChange clears the set before
                // adding and the clear alone must not start a request.
                if (change.wasAdded()) {
                    yearMonthViewClick();
                }
            }
        });
        topPane.getChildren().add(yearMonthView);


        // This box is placed in mainPane's right region by showSlotInfo only while an entry is
        // selected.
        slotDetailVBox = new VBox();
        slotInfoView = new SlotInfoView(this, userInfo);
        slotDetailVBox.getChildren().add(slotInfoView);

        ToolBar leftToolBar = new ToolBar();
        leftPane.setBottom(leftToolBar);

        // Печать
        Label printLabel = new Label("Печать: ");
        Button printDayListBtn = new Button("Список записанных");
        // The day-list button leads to the PDF export in dayListPdf.
        printDayListBtn.setOnAction(BookingView.this::printDayListBtnOnAction);
        leftToolBar.getItems().add(printDayListBtn);

        Button testButton = new Button("Тест");
        testButton.setOnAction(BookingView.this::testButtonOnAction);
    }

    private void testButtonOnAction(ActionEvent e) {

    }

    private File openFileDialog() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Открыть файл");
        return chooser.showOpenDialog(getScene().getWindow());
    }

    /**
     * The dialog returns null when cancelled. It needs the view to be attached to a scene, because
     * getScene().getWindow() becomes its owner.
     */
    private File saveFileDialog(String description, String extension) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Сохранить файл");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(description, extension));
        return chooser.showSaveDialog(getScene().getWindow());
    }

    // Печать списка записанных
    private void printDayListBtnOnAction(ActionEvent e) {
        dayListPdf();
    }

    /**
     * Builds the PDF before asking for a destination, so nothing is asked when the builder returns
     * null. Exceptions are only printed to the console, so the user sees no error.
     */
    private void dayListPdf() {
        try {
            byte[] pdf = new DayListPrintPdf(currentSlotList).getPdfBytes();
            if (pdf == null) {
                return;
            }
            File file = saveFileDialog("pdf files", "*.pdf");
            if (file == null) {
                return;
            }
            // Adds ".pdf" when the chosen name lacks that extension, for example "list" becomes
            // "list.pdf"; the comparison ignores case, so "list.PDF" is kept.
            if (!FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("pdf")) {
                file = new File(file.toString() + ".pdf");
            }
            Files.write(file.toPath(), pdf);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void printDayList() {
        DayListPrintView dayListPrintView = new DayListPrintView(currentSlotList);
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        Scene scene = new Scene(dayListPrintView, 500, 200);
        window.setScene(scene);
        printReport.printNode(dayListPrintView, getScene().getWindow());
    }


    /**
     * Reads the Slot that slotToEntry attached to the first selected entry and shows its detailed
     * text as the popover body.
     */
    private Node entryDetailsPopOverContent() {
        Slot activeSlot = (Slot) calendarView.getDayPage().getSelections().stream().findFirst().get().getUserObject();
        Label label = new Label(activeSlot.getSlotDetailedInfo());
        label.setPadding(new Insets(10));
        return label;
    }

    /**
     * Each entry gets a fresh menu whose single item books the selected slot through
     * addAppointment.
     */
    private ContextMenu entryContextMenu() {
        ContextMenu contextMenu = new ContextMenu();
        MenuItem addAppointment = new MenuItem("Записать");
        addAppointment.setOnAction(BookingView.this::addAppointmentButtonOnAction);
        contextMenu.getItems().addAll(addAppointment);
        return contextMenu;
    }

    /**
     * An empty selection removes the right panel; otherwise the first selected entry's Slot fills
     * slotInfoView, which is then shown.
     */
    private void showSlotInfo() {
        if (calendarView.getDayPage().getSelections().isEmpty()) {
            mainPane.setRight(null);
            return;
        }
        Slot activeSlot = (Slot) calendarView.getDayPage().getSelections().stream().findFirst().get().getUserObject();
        slotInfoView.setSlotInfo(activeSlot);
        mainPane.setRight(slotDetailVBox);
    }

    private void addAppointmentButtonOnAction(ActionEvent e) {
        addAppointment();
    }

    private void clearErrors() {
        patientSearchView.clearErrors();
    }

    /**
     * Returns true on any problem. A missing patient, or one whose id is null, marks the search
     * view as an error; an empty slot selection also returns true but sets no marker.
     */
    private boolean checkErrors() {
        boolean isError = false;
        clearErrors();
        // проверка на заполнение данных о пациенте
        if (patientSearchView.personProperty.get() == null) {
            patientSearchView.setError();
            isError = true;
        } else {
            if (patientSearchView.personProperty.get().getId() == null) {
                patientSearchView.setError();
                isError = true;
            }
        }

        // проверить выбран ли интервал для записи
        if (calendarView.getDayPage().getSelections().isEmpty()) {
            isError = true;
        }
        return isError;
    }

    /**
     * The checks run from cheapest to most specific, and the first failure shows a message and
     * stops. For example, a 09:00 slot viewed at 10:30 the same day fails the start-time check.
     * Full-day slots have a null beginDate, so only the date check applies to them.
     */
    private void addAppointment() {
        if (checkErrors()) return;
        Slot activeSlot = (Slot) calendarView.getDayPage().getSelections().stream().findFirst().get().getUserObject();

        // дата записи в прошлое запрещена
        if (activeSlot.getBeginDate() != null && activeSlot.getBeginDate().compareTo(LocalDateTime.now()) < 0) {
            MessageBox.Show("Квазар", "Запись на прошедший слот запрещена", Alert.AlertType.INFORMATION);
            return;
        }
        if (activeSlot.getDate().compareTo(LocalDate.now()) < 0) {
            MessageBox.Show("Квазар", "Запись на прошедший слот запрещена", Alert.AlertType.INFORMATION);
            return;
        }

        // запись из регистратуры возможна только при источнике записи РЕГ
        if (activeSlot.getRecordSourceList().stream().map(RecordSource::getCode).noneMatch(rs -> rs.equals("РЕГ"))) {
            MessageBox.Show("Квазар", "Для данного слота недоступна запись из регистратуры", Alert.AlertType.INFORMATION);
            return;
        }

        // A schedule type that does not allow several bookings counts as taken once it has any
        // appointment.
        if (!activeSlot.getScheduleType().getMultiple() && !activeSlot.getAppointmentList().isEmpty()) {
            MessageBox.Show("Квазар", "Интервал занят", Alert.AlertType.INFORMATION);
            return;
        }

        Person person = patientSearchView.personProperty.get();
        // The appointment records the logged-in user's staff member twice, once as display text
        // and once as a Staff built from its id.
        Appointment appointment = new Appointment(activeSlot, person, userInfo.getProfile().getStaff().toString(), new Staff(userInfo.getProfile().getStaff().getId()));

        // Home-visit schedule types ("ДОМ") ask for a call address; the form returns null when it
        // does not end with status "ok".
        if (activeSlot.getScheduleType().getCode().equals("ДОМ")) {
            appointment.setAddress(openAddressForm(person));
        }

        showWaitingControl();
        // The created id comes back through checkAppointmentCreation on the FX thread; a failure
        // goes to handleException.
        er.createAppointment(appointment)
                .thenAccept(v -> Platform.runLater(() -> checkAppointmentCreation(v)))
                .exceptionally(this::handleException);
    }

    /**
     * Opens a modal address form owned by the primary stage and waits until it closes. The field
     * is prefilled with the first address's plain text only when that text exists and is
     * non-empty; otherwise it starts with null.
     */
    private String openAddressForm(Person pers){
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle("Адрес вызова");

        String address;
        if(pers.getPersonInfo() != null && pers.getPersonInfo().getAddressList() != null
                && !pers.getPersonInfo().getAddressList().isEmpty()
                && pers.getPersonInfo().getAddressList().get(0).getPlain() != null
                && !pers.getPersonInfo().getAddressList().get(0).getPlain().equals("")){
            address = pers.getPersonInfo().getAddressList().get(0).getPlain();
        } else {
            address = null;
        }

        AddressView addressView = new AddressView(window, address);
        Scene scene = new Scene(addressView, 600, 200);

        window.setScene(scene);
        window.showAndWait();
        if(!addressView.status.equals("ok")){
            return null;
        }
        return addressView.address;
    }

    /**
     * The server reports refusals as codes: 0 means the slot is taken, -1 a past slot, -2 a
     * patient already booked with this doctor. Any other id shows nothing. Slots are reloaded in
     * every case so the calendar reflects the new booking.
     */
    private void checkAppointmentCreation(long appointmentId) {
        if (appointmentId == 0) {
            MessageBox.Show("Квазар", "Интервал занят", Alert.AlertType.INFORMATION);
        } else if (appointmentId == -1) {
            MessageBox.Show("Квазар", "Запись на прошедший слот запрещена", Alert.AlertType.INFORMATION);
        } else if (appointmentId == -2) {
            MessageBox.Show("Квазар", "Пациент уже записан к этому врачу", Alert.AlertType.INFORMATION);
        }
        getSlots();
    }

    /**
     * Keeps the month picker's single selection equal to the calendar date; the add fires the
     * reload in yearMonthView's listener.
     */
    private void calendarViewDateChange(LocalDate date) {
        yearMonthView.getSelectedDates().clear();
        yearMonthView.getSelectedDates().add(date);
    }

    private void yearMonthViewClick() {
        getSlots();
    }

    /**
     * Has the Void signature that exceptionally needs. It returns null as the recovered value and
     * shows the exception message in a warning on the FX thread.
     */
    public Void handleException(Throwable exception) {
        Platform.runLater(() -> showErrorMessage(exception.getMessage(), null));
        return null;
    }

    /**
     * The first argument becomes the alert body. The overlay is hidden only after the modal alert
     * is closed.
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
     * Starts the screen's data load with the dictionary for the user's organization; the wait
     * overlay stays up until setErDict runs.
     */
    void hasStarted() {
        showWaitingControl();
        er.getERDict(userInfo.getProfile().getOrg().getId())
                .thenAccept(v -> Platform.runLater(() -> setErDict(v)))
                .exceptionally(this::handleException);
    }

    /**
     * Departments are set first: if the user's default department is found, a department-filtered
     * request starts. Its results later overwrite the organization-wide specialities and doctors
     * filled in on the next two lines.
     */
    private void setErDict(ERDictMessage erDict) {
        setSeparateDepartment(erDict.getSeparateDepartmentList());
        setSpeciality(erDict.getSpecialityList());
        setDoctor(erDict.getDoctorList());
        hideWaitingControl();
    }

    private void setSeparateDepartment(List<SeparateDepartment> separateDepartmentList) {
        separateDepartmentObservableList.clear();
        separateDepartmentObservableList.addAll(separateDepartmentList);
        if (userInfo.getProfile().getSeparateDepartment() != null) {
            // Picks the department whose id equals the one in the user's profile; if none matches,
            // the combo stays empty and no filtered request starts.
            SeparateDepartment defaultDepart = separateDepartmentList.stream().filter(d -> d.getId() == userInfo.getProfile().getSeparateDepartment().getId()).findAny().orElse(null);
            if (defaultDepart != null) {
                separateDepartmentComboBox.setValue(defaultDepart);
                getDictBySeparateDepartment();
            }
        }
        hideWaitingControl();
    }

    private void setSpeciality(List<Speciality> specialityList) {
        specialityObservableList.clear();
        specialityObservableList.addAll(specialityList);
        hideWaitingControl();
    }

    private void setDoctor(List<Staff> doctorList) {
        doctorObservableList.clear();
        doctorObservableList.addAll(doctorList);
        hideWaitingControl();
        // Focus moves to the doctor combo so the next step can be typed at once.
        doctorNameComboBox.requestFocus();
    }

    private void setDictBySeparateDepartment(List<Speciality> specialityList, List<Staff> doctorList) {
        setSpeciality(specialityList);
        setDoctor(doctorList);
        hideWaitingControl();
        // This runs after setDoctor, so focus ends on the speciality combo rather than the doctor
        // combo.
        specialityComboBox.requestFocus();
    }

    /**
     * A slot without a begin time becomes a full-day entry on its date; otherwise the entry spans
     * the slot's begin to end. In both cases the appointments text is the title and the Slot is
     * kept as the user object that the selection handlers cast back.
     */
    private Entry<?> slotToEntry(Slot slot) {
        if (slot.getBeginDate() == null) {
            Entry<Slot> entry = new Entry<>(slot.getAppointmentsText());
            entry.changeStartDate(slot.getDate());
            entry.setFullDay(true);
            entry.setUserObject(slot);
            return entry;
        } else {
            Entry<Slot> entry = new Entry<>(slot.getAppointmentsText(), new Interval(slot.getBeginDate().toLocalDate(), slot.getBeginDate().toLocalTime(), slot.getEndDate().toLocalDate(), slot.getEndDate().toLocalTime()));
            entry.setUserObject(slot);
            return entry;
        }
    }

    /**
     * Pads the visible range by five minutes on each side and scrolls to the start; for example,
     * 08:00–17:00 shows 07:55–17:05.
     */
    private void setCalendarTimeInterval(LocalTime begin, LocalTime end) {
        calendarView.setStartTime(begin.minusMinutes(5));
        calendarView.setEndTime(end.plusMinutes(5));
        calendarView.setRequestedTime(begin);
    }

    /**
     * Builds one CalendarSource named after the doctor, holding one Calendar per distinct schedule
     * type. The distinct types are collected in a Set, so they rely on ScheduleType equality, and
     * each calendar gets that type's name, code and style.
     */
    private void setSlots(List<Slot> slotList, Staff doctor, LocalDate date) {
        currentSlotList = slotList;
        CalendarSource calendarSource = new CalendarSource(doctor.toString());
        Set<ScheduleType> scheduleTypes = slotList.stream().map(el -> el.getScheduleType()).collect(Collectors.toSet());
        for (ScheduleType s : scheduleTypes) {
            Calendar calendar = new Calendar(s.getName());
            calendar.setShortName(s.getCode());
            calendar.setStyle(Calendar.Style.getStyle(s.getStyle()));
            List<Entry<?>> slotEntryList = slotList.stream().filter(sl -> sl.getScheduleType().equals(s)).map(this::slotToEntry).collect(Collectors.toList());
            calendar.addEntries(slotEntryList);
            calendarSource.getCalendars().add(calendar);
        }
        calendarView.getCalendarSources().add(calendarSource);
        // Setting the date may trigger calendarViewDateChange and one more getSlots for the same
        // date, which then changes nothing.
        calendarView.setDate(date);
        // Clearing the selection makes the selection listener hide the slot panel, since the old
        // entries are gone.
        calendarView.getDayPage().getSelections().clear();
        calendarView.getDayPage().refreshData();
        // The window runs from the earliest begin to the latest end among timed slots; for
        // example, 09:00–09:20 and 13:40–14:00 give 08:55–14:05. With no timed slots it falls back
        // to 08:00–17:00.
        LocalTime beginTime = slotList.stream().filter(s1 -> s1.getBeginDate() != null).map(s1 -> s1.getBeginDate().toLocalTime()).min(LocalTime::compareTo).orElse(LocalTime.of(8, 0));
        LocalTime endTime = slotList.stream().filter(s1 -> s1.getBeginDate() != null).map(s1 -> s1.getEndDate().toLocalTime()).max(LocalTime::compareTo).orElse(LocalTime.of(17, 0));
        setCalendarTimeInterval(beginTime, endTime);
        hideWaitingControl();
    }

    private void separateDepartmentComboOnHiding(Event event) {
        getDictBySeparateDepartment();
    }

    /**
     * Does nothing without a selected department. Both requests start at once, since the doctor
     * request is built as the argument. thenAcceptBoth passes the two results together only after
     * both finish, and a failure in either reaches handleException.
     */
    private void getDictBySeparateDepartment() {
        if (AutoCompleteComboBox.getComboBoxValue(separateDepartmentComboBox) == null) return;
        long sepDepartId = AutoCompleteComboBox.getComboBoxValue(separateDepartmentComboBox).getId();
        showWaitingControl();
        er.getSpecialityListBySeparateDepartment(sepDepartId)
                .thenAcceptBoth(er.getDoctorsBySeparateDepartment(sepDepartId), (s, d) -> Platform.runLater(() -> setDictBySeparateDepartment(s, d)))
                .exceptionally(this::handleException);
    }

    /**
     * Does nothing without a selected speciality. The doctors are filtered by organization and
     * speciality, or by department and speciality when a department is chosen.
     */
    private void specialityComboOnHiding(Event event) {
        if (AutoCompleteComboBox.getComboBoxValue(specialityComboBox) == null) return;
        long specId = AutoCompleteComboBox.getComboBoxValue(specialityComboBox).getId();
        showWaitingControl();
        if (AutoCompleteComboBox.getComboBoxValue(separateDepartmentComboBox) == null) {
            er.getDoctorListByOrganizationAndSpeciality(userInfo.getProfile().getOrg().getId(), specId)
                    .thenAccept(v -> Platform.runLater(() -> setDoctor(v)))
                    .exceptionally(this::handleException);
        } else {
            long sepDepartId = AutoCompleteComboBox.getComboBoxValue(separateDepartmentComboBox).getId();
            er.getDoctorListBySeparateDepartmentAndSpeciality(sepDepartId, specId)
                    .thenAccept(v -> Platform.runLater(() -> setDoctor(v)))
                    .exceptionally(this::handleException);
        }
    }

    private void doctorComboOnHiding(Event event) {
        getSlots();
    }

    /**
     * Does nothing without a selected doctor. The date is the month picker's selected date, or
     * today when none is selected. Old calendar sources are cleared before the request, so stale
     * slots disappear while the new ones load.
     */
    public void getSlots() {
        Staff doctor = AutoCompleteComboBox.getComboBoxValue(doctorNameComboBox);
        if (doctor == null) return;
        LocalDate date = yearMonthView.getSelectedDates().stream().findFirst().orElseGet(LocalDate::now);
        calendarView.getCalendarSources().clear();
        showWaitingControl();
        er.getSlotsByDoctor(doctor.getId(), date, "РЕГ")
                .thenAccept(v -> Platform.runLater(() -> setSlots(v, doctor, date)))
                .exceptionally(this::handleException);
    }

    /**
     * Disables and blurs the main pane so no second action can start while a request is running.
     */
    public void showWaitingControl() {
        mainPane.setDisable(true);
        mainPane.setEffect(new GaussianBlur(7));
        waitControlBox.setVisible(true);
    }

    /**
     * Undoes showWaitingControl. Several result handlers call it, and repeated calls leave the
     * same state.
     */
    public void hideWaitingControl() {
        mainPane.setDisable(false);
        mainPane.setEffect(null);
        waitControlBox.setVisible(false);
    }

}
