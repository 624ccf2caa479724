/*
 * Provides a search box for finding one patient and publishing the chosen record through
 * personProperty. parseFilterString turns the typed text into a Person filter. findPatient then
 * picks a single server query based on which filter field is filled, and the asynchronous answer
 * reaches setSearchResult on the JavaFX thread through Platform.runLater. No hits shows a message,
 * one hit is loaded in full through getPatientInfo, and several hits or an underspecified filter
 * open the modal AdvancedSearchView. While a request runs, the form is disabled and blurred under
 * a spinner, and each outcome handled here ends in hideWaitingControl.
 */
package su.veltatec.mis.plugins.common;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import su.veltatec.mis.client.App;
import su.veltatec.mis.plugins.common.service.CommonService;
import su.veltatec.mis.plugins.common.service.dto.Insurance;
import su.veltatec.mis.plugins.common.service.dto.Person;

/**
 * Элемент для поиска пациента
 */
public class PatientSearchView extends StackPane {

	/**
	 * Sent with every search request and passed on to AdvancedSearchView; its value is read at
	 * call time, so a change affects only later searches.
	 */
	public final Property<Boolean> inMPI = new SimpleBooleanProperty();

	/**
	 * Возможность добавления пациента, если пациент не найден
	 */
	public final Property<Boolean> createAllow = new SimpleBooleanProperty();

	private TextField searchTextField;
	private BorderPane mainPane;
	/**
	 * Layered over mainPane inside this StackPane; it is added second, so it draws on top while
	 * visible.
	 */
	private HBox waitControlBox;

	/**
	 * Данные о пациенте
	 */
	private Person person;

	/**
	 * Результат поиска
	 */
	private List<Person> searchResult;

	/**
	 * Starts at null because the person field is still null when this initializer runs; within
	 * this class setPatientInfo is its only writer, storing either a full record or null.
	 */
	public final ObjectProperty<Person> personProperty = new SimpleObjectProperty<>(person);

	/**
	 * Each view builds its own CommonService, and with it its own Retrofit and OkHttp client.
	 */
	private final CommonService service = new CommonService();

	/**
	 * searchResult is created once and afterwards only cleared and refilled, so AdvancedSearchView
	 * always receives this same list instance.
	 */
	public PatientSearchView() {
		searchResult = new ArrayList<>();
		initControls();
	}

	private void initControls() {
		mainPane = new BorderPane();
		this.getChildren().add(mainPane);

		ProgressIndicator waitControl = new ProgressIndicator();
		waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
		waitControl.setPrefSize(50, 50);

		waitControlBox = new HBox(waitControl);
		waitControlBox.setAlignment(Pos.CENTER);
		waitControlBox.setSpacing(10);
		waitControlBox.setPadding(new Insets(5));
		this.getChildren().add(waitControlBox);
		waitControlBox.setVisible(false);

		HBox hBox = new HBox();
		hBox.setAlignment(Pos.CENTER_LEFT);
		hBox.setSpacing(10);
		hBox.setPadding(new Insets(5));
		mainPane.setCenter(hBox);

		searchTextField = new TextField();
		searchTextField.setPrefSize(260, 25);
		searchTextField.setPromptText("Введите номер полиса");
		// Enter in the field runs the same quickSearch as the search button; enterOnKeyPressed
		// ignores every other key.
		searchTextField.setOnKeyPressed(event -> enterOnKeyPressed(event));
		hBox.getChildren().add(searchTextField);

		Button searchButton = new Button("");
		searchButton.setPrefSize(25, 25);
		searchButton.setGraphic(new ImageView("/ui/icons/search15x15.png"));
		searchButton.setOnAction(event -> searchButtonOnAction(event));
		hBox.getChildren().add(searchButton);

		Button advancedSearchButton = new Button("");
		advancedSearchButton.setPrefSize(25, 25);
		advancedSearchButton.setGraphic(new ImageView("/ui/icons/person15x15.png"));
		// Opens an empty advanced search without parsing the text field.
		advancedSearchButton.setOnAction(event -> advancedSearchButtonOnAction(event));
		hBox.getChildren().add(advancedSearchButton);
	}

	/**
	 * Opens AdvancedSearchView modally over the primary stage and blocks in showAndWait until it
	 * closes. When parseFilterString is true, the dialog starts with the parsed filter and the
	 * current searchResult; when false, it opens empty. Afterwards, whatever the dialog left in
	 * its person field is loaded through getPatientInfo, where null clears personProperty.
	 */
	private void showAdvancedSearchView(Person person, boolean parseFilterString) {
		Stage window = new Stage();
		window.setMaximized(false);
		window.initOwner(App.getApp().getPrimaryStage());
		window.initModality(Modality.APPLICATION_MODAL);
		AdvancedSearchView advancedSearchView;

		if (parseFilterString) {
			advancedSearchView = new AdvancedSearchView(person, searchResult, window,inMPI.getValue(), createAllow.getValue());
		} else {
			advancedSearchView = new AdvancedSearchView(window,inMPI.getValue(), createAllow.getValue());
		}

		Scene scene = new Scene(advancedSearchView, 780, 420);
		window.setScene(scene);
		window.showAndWait();

		// The overlay is shown here because the advanced-button path reaches this point without
		// it, and the following load is asynchronous.
		showWaitingControl();
		getPatientInfo(advancedSearchView.person);
	};

	private void advancedSearchButtonOnAction(ActionEvent event) {
		clearErrors();
		showAdvancedSearchView(null,false);
	}

	private void searchButtonOnAction(ActionEvent event) {
		quickSearch();
	}

	private void enterOnKeyPressed(KeyEvent event) {
		if (!event.getCode().equals(KeyCode.ENTER)) {
			return;
		}
		quickSearch();
	}

	/**
	 * Unparseable text leaves the field unchanged and simply does nothing, after the error style
	 * has been cleared.
	 */
	private void quickSearch() {

		clearErrors();
		Person person = parseFilterString();

		if (person == null) {
			return;
		}

		findPatient(person);
	}

	/**
	 * Collapses whitespace runs to single spaces, then classifies the text. Any Cyrillic letter
	 * means a name search: up to four tokens become the Person constructor arguments, with missing
	 * ones as empty strings or a null date. All digits means a snils or insurance search. Anything
	 * else, including empty text, yields null.
	 */
	private Person parseFilterString() {

		String filterString = searchTextField.getText().trim().replaceAll("\\s+", " ");
		Person person;

		if (filterString.matches(".*[а-яА-Я].*")) {

			String[] splitArray = filterString.split(" ");

			int arraySize = splitArray.length;

			// For "Иванов Иван Иванович 01.02.1990", the date token becomes "01-02-1990" and the
			// regex swaps it to "1990-02-01". A year-first "1990.02.01" only has its dots
			// replaced. A token that passes isDate but names no real day, such as 31.02.1990,
			// makes LocalDate.parse throw DateTimeParseException.
			person = new Person(
					arraySize > 0 ? splitArray[0] : "",
					arraySize > 1 ? splitArray[1] : "",
					arraySize > 2 ? splitArray[2] : "",
					arraySize > 3 && isDate(splitArray[3]) ? LocalDate.parse(splitArray[3].replace('.', '-').replaceAll("^(\\d\\d)-(\\d\\d)-(\\d{4})$", "$3-$2-$1")) : null
					);
		} else if (filterString.matches("[0-9]+")) {

			person = new Person();

			// Eleven digits, e.g. "12345678901", are taken as snils; "1234567890" or any other
			// length goes into the insurance filter.
			if (filterString.length() == 11) {
				person.setSnils(filterString);
			} else {
				person.setInsuranceFilter(new Insurance(filterString));
			}
		} else {
			person = null;
		}

		return person;
	}

	/**
	 * Checks only the shape: a two-digit day and month with a four-digit year, day-first or
	 * year-first, separated by dots or hyphens; values like 99.99.2000 pass here.
	 */
	private boolean isDate(String text) {
		if (text.matches("\\d\\d\\.\\d\\d\\.\\d{4}")
			   || text.matches("\\d\\d-\\d\\d-\\d{4}")
			   || text.matches("\\d{4}\\.\\d\\d\\.\\d\\d")
			   || text.matches("\\d{4}-\\d\\d-\\d\\d")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts at most one query, chosen in this priority: enp, snils, insurance filter, then a name
	 * search when both last and first name have at least two characters. A filter meeting none of
	 * these, such as a lone surname, opens the advanced dialog prefilled instead. searchResult is
	 * cleared first so a previous search's hits never reach that dialog.
	 */
	private void findPatient(Person person) {

		searchResult.clear();

		if (person.getEnp() != null && !person.getEnp().equals("")) {
			searchByEnp(person);
		} else if (person.getSnils() != null && !person.getSnils().equals("")) {
			searchBySnils(person);
		} else if (person.getInsuranceFilter() != null) {
			searchByInsurance(person);
		} else if (person.getLastName() != null && person.getLastName().length() > 1 && person.getFirstName() != null && person.getFirstName().length() > 1) {
			searchByFio(person);
		} else {
			showAdvancedSearchView(person,true);
		}
	}

	/**
	 * Disables and blurs the form and shows the spinner above it; every display is later undone by
	 * hideWaitingControl.
	 */
	private void showWaitingControl() {
		mainPane.setDisable(true);
		mainPane.setEffect(new GaussianBlur(7));
		waitControlBox.setVisible(true);
	}

	private void hideWaitingControl() {
		mainPane.setDisable(false);
		mainPane.setEffect(null);
		waitControlBox.setVisible(false);
	}

	/**
	 * exceptionally needs a function returning the stage's type, which after thenAccept is Void,
	 * hence the null return. This may run off the JavaFX thread, so the alert is moved there with
	 * Platform.runLater.
	 */
	private Void handleException(Throwable exception) {
		exception.printStackTrace();
		Platform.runLater(() -> showErrorMessage(exception.getMessage(), null));
		return null;
	}

	/**
	 * Shows its first argument as the alert text and, once the alert closes, releases the waiting
	 * overlay so a failed request leaves the form usable.
	 */
	private void showErrorMessage(String title, String message) { 
		Alert alert = new Alert(AlertType.WARNING);
		alert.setTitle("Квазар");
		alert.setHeaderText(null);
		alert.setContentText(title);
		alert.showAndWait();

		hideWaitingControl();
	}

	/**
	 * The overlay goes up before the request; the answer is applied on the JavaFX thread, and a
	 * failure ends in handleException. The other three searches follow the same flow.
	 */
	private void searchByEnp(Person person) {
		showWaitingControl();
		service.searchPatientByEnp(person.getEnp(),inMPI.getValue())
		.thenAccept(found -> Platform.runLater(() -> setSearchResult(person,found)))
		.exceptionally(this::handleException);
	}

	private void searchBySnils(Person person) {
		showWaitingControl();
		service.searchPatientBySnils(person.getSnils(),inMPI.getValue())
		.thenAccept(found -> Platform.runLater(() -> setSearchResult(person,found)))
		.exceptionally(this::handleException);
	}

	private void searchByInsurance(Person person) {
		showWaitingControl();
		service.searchPatientByInsurance(person.getInsuranceFilter(),inMPI.getValue())
		.thenAccept(found -> Platform.runLater(() -> setSearchResult(person,found)))
		.exceptionally(this::handleException);
	}

	private void searchByFio(Person person) {
		showWaitingControl();
		service.searchPatientByFio(person,inMPI.getValue())
		.thenAccept(found -> Platform.runLater(() -> setSearchResult(person,found)))
		.exceptionally(this::handleException);
	}

	/**
	 * Runs on the JavaFX thread. Zero hits informs the user and releases the overlay; one hit
	 * keeps the overlay and loads that record's full details; two or more open the advanced dialog
	 * with the original filter and these hits.
	 */
	private void setSearchResult(Person person, List<Person> data) {

		searchResult.clear();
		searchResult.addAll(data);

		if (searchResult.isEmpty()) { 
			MessageBox.Show("Квазар","Пациент не найден",AlertType.INFORMATION); 
			hideWaitingControl();
		} else if (searchResult.size() == 1) {
			showWaitingControl();
			getPatientInfo(searchResult.get(0)); 
		} else { 
			showAdvancedSearchView(person,true); 
		} 
	}

	/**
	 * Public so a containing form can mark the field invalid; clearErrors, called at the start of
	 * each quick or advanced search, removes the inline style again.
	 */
	public void setError() {
		searchTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
	}

	public void clearErrors() {
		searchTextField.setStyle("");
	}

	/**
	 * Puts the chosen patient's toString into the search field and ends the waiting state; null
	 * clears personProperty but leaves the field text as it was.
	 */
	private void setPatientInfo(Person pers) {
		if (pers != null) {
			personProperty.setValue(pers);
			searchTextField.setText(personProperty.get().toString());
		} else
			personProperty.setValue(null);
		hideWaitingControl();
	}

	/**
	 * A null person clears the selection without a server call; otherwise the full record is
	 * fetched and applied on the JavaFX thread.
	 */
	private void getPatientInfo(Person pers) {
		if (pers == null) {
			setPatientInfo(null);
			return;
		}
		service.getPatientInfo(pers)
		.thenAccept(info -> Platform.runLater(() -> setPatientInfo(info))).exceptionally(this::handleException);
	}

}
