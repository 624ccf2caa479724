/*
 * Builds the window for creating schedule days for one staff member ("new" mode) or for showing a
 * single stored day ("edit" mode). In new mode the user adds date rows and interval rows. Saving
 * validates them, copies the same interval list into one DoctorScheduleDay per date, and sends the
 * days through ErService. Loads and saves run asynchronously: the form is disabled and blurred
 * under a spinner, and results or errors come back through Platform.runLater, which hides the
 * spinner again.
 */
package su.veltatec.mis.plugins.desk.schedule;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import su.veltatec.mis.plugins.common.MessageBox;
import su.veltatec.mis.plugins.desk.booking.service.ErService;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorDayInterval;
import su.veltatec.mis.plugins.desk.booking.service.dto.DoctorScheduleDay;
import su.veltatec.mis.plugins.desk.booking.service.dto.ScheduleDictMessage;

/**
 * Контрол создания или редактирования дня расписания
 */
public class ScheduleInfoView extends StackPane {

	private final ErService er;
	private final Stage window;

	private BorderPane mainPane;

	private HBox waitControlBox;

	private CalendarControl calendarControl;

	/**
	 * Kept in step with the children of intervalVBox, since every add and delete changes both. The
	 * order here is the order in which intervals are saved.
	 */
	private List<ScheduleIntervalControl> scheduleIntervalControlList;
	/**
	 * Mirrors the children of dayFlowPane in the same way; each entry becomes one saved day.
	 */
	private List<DateControl> dateControlList;

	private FlowPane dayFlowPane;
	private VBox intervalVBox;

	private DatePicker activateDate;	//Дата активации расписания
	private DatePicker viewDate;		//Дата редактируемого дня
	private Button addToolBarButton;	//Кнопка добавления строки интервала
	private Button addDayToolBarButton;	//Кнопка добавления дат

	private TextField room; 	//Номер кабинета

	/**
	 * One shared instance is handed to every interval control. It starts with empty lists, and
	 * setScheduleDict later overwrites those lists in place instead of replacing the object.
	 */
	private ScheduleDictMessage scheduleDictMessage = new ScheduleDictMessage();

	/**
	 * Must be set by the caller before getScheduleDict or a save, since both pass it to the
	 * service.
	 */
	public long staffId;
	/**
	 * Only "new" and "edit" change the layout; any other value builds just the activation toolbar
	 * and the interval area.
	 */
	private String actionMode;
	/**
	 * Filled by getScheduleDict and empty until then, so before that load finishes DateControl
	 * checks catch only empty and past dates.
	 */
	private List<LocalDate> existDayList;						//Список дней для которых существует расписание

	/**
	 * The layout depends on actionMode, so it is stored before initControls runs.
	 */
	public ScheduleInfoView(String actionMode, Stage window){
		this.actionMode = actionMode;
		this.window = window;
		initControls();
		er = new ErService();
		existDayList = new ArrayList<>();
	}

	private void initControls(){
		mainPane = new BorderPane();
		// mainPane is added first and waitControlBox second, so in the StackPane the spinner sits
		// on top of the form.
		getChildren().add(mainPane);

		//Скрытый контрол ожидания
		ProgressIndicator waitControl = new ProgressIndicator();
		waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
		waitControl.setPrefSize(50,50);

		waitControlBox = new HBox(waitControl);
		waitControlBox.setAlignment(Pos.CENTER);
		waitControlBox.setSpacing(10);
		waitControlBox.setPadding(new Insets(5));

		getChildren().add(waitControlBox);
		waitControlBox.setVisible(false);

		scheduleIntervalControlList = new ArrayList<>();
		dateControlList = new ArrayList<>();

		HBox toolBarHBox = new HBox();

		//Только если создаётся расписание
		if (actionMode.equals("new")){
			// The date toolbar and the interval toolbar, including the only save button, exist
			// only in this mode. Otherwise addToolBarButton, addDayToolBarButton and dayFlowPane
			// stay null, and the save path that reads them can be reached only here.
			VBox dayVBox = new VBox();
			dayVBox.setSpacing(10);
			dayVBox.setPadding(new Insets(5));

			ToolBar dateToolBar = new ToolBar();
			Label dayLabel = new Label("Даты");
			addDayToolBarButton = new Button("Добавить");
			addDayToolBarButton.setOnAction(event -> addDayOnAction(event));

			Button deleteDayToolBarButton = new Button("Удалить");
			deleteDayToolBarButton.setOnAction(event -> deleteDayOnAction(event));
			dateToolBar.getItems().addAll(dayLabel,addDayToolBarButton,deleteDayToolBarButton);
			dayVBox.getChildren().add(dateToolBar);

			dayFlowPane = new FlowPane();
			dayFlowPane.setHgap(15);
			dayFlowPane.setVgap(10);
			dayVBox.getChildren().add(dayFlowPane);

			mainPane.setTop(dayVBox);

			ToolBar intervalToolBar = new ToolBar();
			addToolBarButton = new Button("Добавить");
			addToolBarButton.setOnAction(event -> addToolBarButtonOnAction(event));
			Button deleteToolBarButton = new Button("Удалить");
			deleteToolBarButton.setOnAction(event -> deleteToolBarButtonOnAction(event));
			Button saveToolBarButton = new Button("Сохранить");
			saveToolBarButton.setOnAction(event -> saveButtonAction(event));
			intervalToolBar.getItems().addAll(addToolBarButton,deleteToolBarButton,saveToolBarButton);
			toolBarHBox.getChildren().add(intervalToolBar);

		}

		ToolBar activateToolBar = new ToolBar();
		Label activateDateLabel = new Label("Дата активации:");
		activateDate = new DatePicker();
		activateDate.setValue(LocalDate.now());
		Label roomLabel = new Label("Кабинет:");
		room = new TextField();

		// viewDate exists only in edit mode, and setOneDayViewValues writes to it.
		if (actionMode.equals("edit")){
			Label viewDateLabel = new Label("Дата: ");
			viewDate = new DatePicker();
			activateToolBar.getItems().addAll(viewDateLabel,viewDate);
		}

		activateToolBar.getItems().addAll(activateDateLabel,activateDate,roomLabel,room);
		toolBarHBox.getChildren().add(activateToolBar);
		HBox.setHgrow(activateToolBar, Priority.ALWAYS);

		VBox centerVBox = new VBox();
		centerVBox.getChildren().add(toolBarHBox);
		mainPane.setCenter(centerVBox);

		ScrollPane intervalScrollPane = new ScrollPane();
		intervalScrollPane.setPadding(new Insets(10));
		centerVBox.getChildren().add(intervalScrollPane);
		VBox.setVgrow(intervalScrollPane, Priority.ALWAYS);

		intervalVBox = new VBox();
		intervalVBox.setSpacing(10);
		intervalScrollPane.setContent(intervalVBox);

		// Empty lists give interval controls built before the dictionary loads a dictionary they
		// can use.
		scheduleDictMessage.setScheduleTypeList(new ArrayList<>());
		scheduleDictMessage.setRecordSourceList(new ArrayList<>());

		if (actionMode.equals("new")){
			// Starts new mode with one empty date row.
			addDay();
		}
	}

	private void addToolBarButtonOnAction(ActionEvent event){
		addInterval();
	}

	private void addInterval(){
		//Добавить строку интервалов
		ScheduleIntervalControl scheduleIntervalControl = new ScheduleIntervalControl((scheduleIntervalControlList.size()+1)*(-1)); //id отрицательный
		scheduleIntervalControlList.add(scheduleIntervalControl);
		scheduleIntervalControl.setDict(scheduleDictMessage);
		intervalVBox.getChildren().add(scheduleIntervalControl);
	}

	private void deleteToolBarButtonOnAction(ActionEvent event){
		// Removes every interval row whose checkbox is ticked from both the list and the VBox,
		// which keeps the two in step.
		List<ScheduleIntervalControl> elements = scheduleIntervalControlList.stream()
				.filter(el -> el.isMarkDeleted.getValue())
				.collect(Collectors.toList());
		scheduleIntervalControlList.removeAll(elements);
		intervalVBox.getChildren().removeAll(elements);
	}

	//Метод показа контрола ожидания
	private void showWaitingControl(){
		// Disabling the form blocks input while a request runs; the blur only marks it as busy.
		mainPane.setDisable(true);
		mainPane.setEffect(new GaussianBlur(7));
		waitControlBox.setVisible(true);
	}

	//Метод скрытия контрола ожидания
	private void hideWaitingControl(){
		mainPane.setDisable(false);
		mainPane.setEffect(null);
		waitControlBox.setVisible(false);
	}

	//Метод обработки исключительных ситуаций
	private Void handleException(Throwable exception){
		// Matches the Function<Throwable, Void> that CompletableFuture.exceptionally expects. The
		// alert has to be shown on the JavaFX thread, hence runLater, and the failure's message
		// becomes the alert text.
		exception.printStackTrace();
		Platform.runLater(() -> showErrorMessage(exception.getMessage(), null));
		return null;
	}

	//Метод показа сообщения об ошибке
	private void showErrorMessage(String title, String message){
		// Once the alert is closed the waiting control is hidden, which is how a failed request
		// unlocks the form. The first argument fills the content text.
		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.setTitle("Квазар");
		alert.setHeaderText(null);
		alert.setContentText(title);
		alert.showAndWait();
		hideWaitingControl();
	}


	//Метод получения данных словарей
	public void getScheduleDict(){
		// Both requests are started together. setDict runs only when both succeed, and a failure
		// of either one reaches handleException.
		showWaitingControl();
		er.getScheduleDict()
				.thenAcceptBoth(er.getScheduleDaysByDoctor(staffId), (s,d) -> Platform.runLater(() -> setDict(s,d)))
				.exceptionally(this::handleException);
	}

	//Метод установки данных словарей
	private void setDict(ScheduleDictMessage dict, List<LocalDate> existDays){
		// Runs on the JavaFX thread: it replaces the dictionary lists and the list of known days,
		// then unlocks the form.
		setScheduleDict(dict);
		setExistDays(existDays);
		hideWaitingControl();
	}

	//Метод установки данных словарей
	private void setScheduleDict(ScheduleDictMessage dict){
		scheduleDictMessage.setScheduleTypeList(dict.getScheduleTypeList());
		scheduleDictMessage.setRecordSourceList(dict.getRecordSourceList());
	}

	//Метод установки существующих дней расписания
	private void setExistDays(List<LocalDate> existDays){
		// Cleared before adding, so a repeated load replaces the list instead of appending to it.
		existDayList.clear();
		existDayList.addAll(existDays);
	}

	//метод получения данных для записи
	private List<DoctorScheduleDay> getScheduleData(){
		// Expects checkErrors to have passed, so activateDate is not null. Each date yields a day
		// with a null id, the activation date at midnight, the same interval list instance, and
		// the room text, or null when the field is empty. Example: dates on the 5th and 6th with
		// two intervals give two days that share those two intervals.
		List<DoctorScheduleDay> doctorScheduleDayList = new ArrayList<>();

		//Интервалы для всех дней одинаковые
		List<DoctorDayInterval> doctorDayIntervalList = getScheduleIntervals();

		for (DateControl dateControl : dateControlList){
		 doctorScheduleDayList.add(new DoctorScheduleDay(null,
				 dateControl.getValue(),
				 activateDate.getValue().atTime(0,0),
				 doctorDayIntervalList,
				 room.getText().equals("") ? null : room.getText()));
		}
		return doctorScheduleDayList;
	}

	//Метод получения таблицы интервалов
	private List<DoctorDayInterval> getScheduleIntervals(){
		List<DoctorDayInterval> doctorDayIntervalList = new ArrayList<>();
		// The order follows scheduleIntervalControlList.
		for (ScheduleIntervalControl scheduleIntervalControl : scheduleIntervalControlList){
			DoctorDayInterval doctorDayInterval = scheduleIntervalControl.getValues();
			doctorDayIntervalList.add(doctorDayInterval);
		}
		return doctorDayIntervalList;
	}

	//Метод записи расписания
	private void saveButtonAction(ActionEvent event){
		saveSchedule();
	}

	//Метод записи расписания
	private void saveSchedule(){
		//Проверки заполнения данных на форме
		if (checkErrors()){
			return;
		}

		List<DoctorDayInterval> intervalList = getScheduleIntervals();

		//Интервал вне рабочего времени допускается только один
		if (intervalList.stream().filter(i -> i.getScheduleType().getCode().equals("ВНЕ")).count() > 1){
			MessageBox.Show("Квазар", "Для записи вне рабочего времени можно создать только один интервал.", Alert.AlertType.WARNING);
			return;
		}

		//Проверка нет ли пересекающихся интервалов во всех введённых(создаваемых) днях
		if (checkCrossInterval(intervalList)){
			MessageBox.Show("Квазар", "Присутствуют пересекающиеся интервалы. Сохранение невозможно.", Alert.AlertType.WARNING);
			return;
		}

		showWaitingControl();
		// The window closes only after the save succeeds, with hideWaitingControl queued before
		// close. On failure handleException shows the error and the window stays open.
		er.saveSchedule(staffId, getScheduleData())
				.thenAccept(v -> Platform.runLater(() -> hideWaitingControl()))
				.thenRun(() -> Platform.runLater(() -> window.close()))
				.exceptionally(this::handleException);
	}

	/**
	 * Builds one interval row per stored interval, keeping that interval's own id and giving each
	 * row the dictionary before its values. It then fills the activation date (dropping the time),
	 * the room and the viewed date, so it needs the edit-mode layout.
	 */
	private void setOneDayViewValues(DoctorScheduleDay doctorScheduleDay){
		for (DoctorDayInterval doctorDayInterval : doctorScheduleDay.getDoctorDayIntervalList()){
			ScheduleIntervalControl scheduleIntervalControl = new ScheduleIntervalControl(doctorDayInterval.getId());
			scheduleIntervalControlList.add(scheduleIntervalControl);
			scheduleIntervalControl.setDict(scheduleDictMessage);
			scheduleIntervalControl.setValues(doctorDayInterval);
			intervalVBox.getChildren().add(scheduleIntervalControl);
		}

		activateDate.setValue(doctorScheduleDay.getActivateDate().toLocalDate());
		room.setText(doctorScheduleDay.getRoom());
		viewDate.setValue(doctorScheduleDay.getDate());

	}

	/**
	 * Loads one stored day for doctorId and date. Unlike getScheduleDict, it neither fills
	 * existDayList nor uses staffId.
	 */
	public void getOneDayData(long doctorId, LocalDate date){
		showWaitingControl();
		// Both replies are awaited: the dictionary (types and sources) is set first, then the day is shown with it.
		er.getDoctorScheduleOneDay(doctorId, date)
				.thenAcceptBoth(er.getScheduleDict(), (v, s) -> Platform.runLater(() -> { setScheduleDict(s); setOneDayViewValues(v); hideWaitingControl(); }))
				.exceptionally(this::handleException);
	}

	/**
	 * Public so the owner can add date rows; it needs dayFlowPane, which only new mode creates.
	 */
	public void addDay(){
		DateControl dateControl = new DateControl();
		dayFlowPane.getChildren().add(dateControl);
		dateControlList.add(dateControl);
	}

	public void addDayOnAction(ActionEvent event){
		addDay();
	}

	private void deleteDayOnAction(ActionEvent event){
		// Removes ticked date rows the same way ticked interval rows are removed, from both the
		// list and the FlowPane.
		List<DateControl> elements = dateControlList.stream()
				.filter(el -> el.isMarkDeleted.getValue())
				.collect(Collectors.toList());
		dateControlList.removeAll(elements);
		dayFlowPane.getChildren().removeAll(elements);
	}

	/**
	 * Clears only the three styles that checkErrors sets at this level; each row control clears
	 * its own.
	 */
	private void cleanError(){
		addToolBarButton.setStyle("");
		addDayToolBarButton.setStyle("");
		activateDate.setStyle("");
	}

	/**
	 * Returns true if anything is wrong, and marks every problem found instead of stopping at the
	 * first.
	 */
	private boolean checkErrors(){
		cleanError();

		boolean isError = false;
		if (scheduleIntervalControlList.isEmpty()){  //Проверка количества интервалов
			addToolBarButton.setStyle("-fx-border-color: red");
			isError = true;
		}

		if (dateControlList.isEmpty()){  //Проверка количества дат
			addDayToolBarButton.setStyle("-fx-border-color: red");
			isError = true;
		}

		if (activateDate.getValue() == null){  //Проверка заполнения даты активации
			activateDate.setStyle("-fx-text-fill: red; -fx-border-color: red");
			isError = true;
		}

		// Every row is checked even after an error, so all faulty rows get marked.
		for (ScheduleIntervalControl scheduleIntervalControl : scheduleIntervalControlList)
			if (scheduleIntervalControl.checkErrors(false))
				isError = true;

		for (DateControl dateControl : dateControlList){
			if (dateControl.checkErrors(existDayList)){
				isError = true;
			} else {
				// Reached only for rows whose own check passed, so dateControl.getValue() is not
				// null here. Example: activation on the 10th with a day on the 5th fails, while a
				// day on the 10th passes because equal dates compare to 0.
				if (activateDate.getValue() != null){  //Проверка на позднее время действия дня расписания
					if (activateDate.getValue().compareTo(dateControl.getValue()) > 0){
						isError = true;
						activateDate.setStyle("-fx-text-fill: red; -fx-border-color: red");
					}
				}
			}
		}

		return isError;
	}

	/**
	 * Compares every pair once (i < j) and skips intervals missing a begin or end time. Two
	 * intervals cross when one starts inside the other, ends inside it, or covers it; intervals
	 * that only touch do not cross. Example: 09:00–10:00 against 10:00–11:00 matches no branch,
	 * 09:00–10:00 against 09:30–11:00 matches the end-inside branch, and two identical intervals
	 * match the first branch.
	 */
	private boolean checkCrossInterval(List<DoctorDayInterval> doctorDayIntervalList){
		boolean isCross = false;
		for (int i = 0; i < doctorDayIntervalList.size() - 1; i++) {
			DoctorDayInterval interval1 = doctorDayIntervalList.get(i);
			if ((interval1.getBeginTime() != null) && (interval1.getEndTime() != null)) {
				for (int j = i + 1; j < doctorDayIntervalList.size(); j++) {
					DoctorDayInterval interval2 = doctorDayIntervalList.get(j);
					if ((interval2.getBeginTime() != null) && (interval2.getEndTime() != null)) {
						if ((interval1.getBeginTime().compareTo(interval2.getBeginTime()) >= 0) && (interval1.getBeginTime().compareTo(interval2.getEndTime()) < 0))
							isCross = true;
						else if ((interval1.getEndTime().compareTo(interval2.getBeginTime()) > 0) && (interval1.getEndTime().compareTo(interval2.getEndTime()) < 0))
							isCross = true;
						else if ((interval1.getBeginTime().compareTo(interval2.getBeginTime()) < 0) && (interval1.getEndTime().compareTo(interval2.getEndTime()) > 0))
							isCross = true;
						else if ((interval2.getBeginTime().compareTo(interval1.getBeginTime()) >= 0) && (interval2.getBeginTime().compareTo(interval1.getEndTime()) < 0))
							isCross = true;
						else if ((interval2.getEndTime().compareTo(interval1.getBeginTime()) > 0) && (interval2.getEndTime().compareTo(interval1.getEndTime()) < 0))
							isCross = true;
						else if ((interval2.getBeginTime().compareTo(interval1.getBeginTime()) < 0) && (interval2.getEndTime().compareTo(interval1.getEndTime()) > 0))
							isCross = true;
					}
				}
			}
		}

		return isCross;
	}
}
