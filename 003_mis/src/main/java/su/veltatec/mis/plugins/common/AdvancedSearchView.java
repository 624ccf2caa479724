/*
 * Patient search dialog content, shown inside a Stage supplied by the caller. The user fills name,
 * birth date, SNILS or ENP filters and starts a search with Enter or the find button. The input is
 * validated, the form is blurred behind a spinner, and CommonService runs the search
 * asynchronously, with results or an error brought back to the JavaFX thread through runLater.
 * Accepting a row, or creating a patient in a nested modal window after an empty result when
 * creation is allowed, stores the result in the public person field and closes the window. Cancel
 * closes the window and leaves person unchanged.
 */
package su.veltatec.mis.plugins.common;

import java.time.LocalDate;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import su.veltatec.mis.client.App;
import su.veltatec.mis.plugins.common.service.CommonService;
import su.veltatec.mis.plugins.common.service.dto.Person;

public class AdvancedSearchView extends StackPane {

    private final CommonService service;
    private final Stage window;

    private BorderPane mainPane;
    /**
     * Spinner overlay; it is added to the StackPane after mainPane, so it is drawn on top of the
     * form.
     */
    private HBox waitControlBox;
    private TextField lastNameTextField;
    private TextField firstNameTextField;
    private TextField middleNameTextField;
    private DatePicker birthDate;
    private MaskField snilsMaskField;
    private MaskField enpMaskField;
    private TableView<Person> resultTableView;
    private CheckBox mpiCheckBox;
    private Button createButton;

    /**
     * Backing list of the result table; replacing its contents updates the table.
     */
    private final ObservableList<Person> personObservableList = FXCollections.observableArrayList();

    /**
     * Result the caller reads once the window closes: either the accepted row, or a Person holding
     * only the id of a newly created patient. It stays null if neither happens.
     */
    public Person person;
    /**
     * When true, the Add button is offered after a search that returns no rows.
     */
    private boolean createAllow;

    public AdvancedSearchView(Stage window, boolean inMPI, boolean createAllow){
        this.window = window;
        this.createAllow = createAllow;
        service = new CommonService();
        init();
        // Set after init, which is where the check box is created.
        mpiCheckBox.setSelected(inMPI);
    }

    public AdvancedSearchView(Person pers, List<Person> searchResult, Stage window, boolean inMPI, boolean createAllow){
        this(window, inMPI, createAllow);
        lastNameTextField.setText(pers.getLastName());
        firstNameTextField.setText(pers.getFirstName());
        middleNameTextField.setText(pers.getMiddleName());
        birthDate.setValue(pers.getBirthdate());
        // Deferred with runLater, so the prefilled results are applied only after construction has
        // finished.
        Platform.runLater(() -> setPersonObservableList(searchResult));
    }

    private void init(){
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
        // Hidden until a search starts; see showWaitingControl.
        waitControlBox.setVisible(false);

//                ---------------  TOP  -------------
        Label lastNameLabel = new Label("Фамилия:");
        lastNameTextField = new TextField();
        // Every filter control, the find button and the check box start a search on Enter.
        lastNameTextField.setOnKeyPressed(e -> enterOnKeyPressed(e));

        Label firstNameLabel = new Label("Имя:");
        firstNameTextField = new TextField();
        firstNameTextField.setOnKeyPressed(e -> enterOnKeyPressed(e));

        Label middleNameLabel = new Label("Отчество:");
        middleNameTextField = new TextField();
        middleNameTextField.setOnKeyPressed(e -> enterOnKeyPressed(e));

        Label birthDateLabel = new Label("Дата рождения:");
        birthDate = new DatePicker();
        birthDate.setOnKeyPressed(e -> enterOnKeyPressed(e));

        Label snilsLabel = new Label("СНИЛС:");
        snilsMaskField = new MaskField();
        snilsMaskField.setMask("DDD-DDD-DDD DD");
        snilsMaskField.setOnKeyPressed(e -> enterOnKeyPressed(e));

        Label enpLabel = new Label("ЕНП:");
        enpMaskField = new MaskField();
        enpMaskField.setMask("DDDDDDDDDDDDDDDD");
        enpMaskField.setOnKeyPressed(e -> enterOnKeyPressed(e));

        Button findButton = new Button("Найти");
        findButton.setPrefSize(75,25);
        findButton.setOnAction(e -> findButtonOnAction(e));
        findButton.setOnKeyPressed(e -> enterOnKeyPressed(e));

        mpiCheckBox = new CheckBox("ЦРП");
        mpiCheckBox.setOnKeyPressed(e -> enterOnKeyPressed(e));

        GridPane filterGridPane = new GridPane();
        filterGridPane.setGridLinesVisible(false);
        filterGridPane.setPadding(new Insets(10));
        filterGridPane.setHgap(10);
        filterGridPane.setVgap(10);

        filterGridPane.add(lastNameLabel, 0, 0);
        filterGridPane.add(lastNameTextField, 1, 0);
        filterGridPane.add(firstNameLabel, 2, 0);
        filterGridPane.add(firstNameTextField, 3, 0);
        filterGridPane.add(middleNameLabel, 4, 0);
        filterGridPane.add(middleNameTextField, 5, 0);
        filterGridPane.add(birthDateLabel, 0, 1);
        filterGridPane.add(birthDate, 1, 1);
        filterGridPane.add(snilsLabel, 2, 1);
        filterGridPane.add(snilsMaskField, 3, 1);
        filterGridPane.add(enpLabel, 4, 1);
        filterGridPane.add(enpMaskField, 5, 1);
        filterGridPane.add(mpiCheckBox, 4, 2);
        filterGridPane.add(findButton, 5, 2);


//                ---------  CENTER --------
        resultTableView = new TableView<>();
        resultTableView.setItems(personObservableList);
        // -1 is the computed-size value, so the table takes its size from the centre region.
        resultTableView.setPrefSize(-1,-1);
        resultTableView.setOnKeyPressed(e -> tableOnKeyPressed(e));
        // An empty label replaces the default empty-table message.
        resultTableView.setPlaceholder((new Label("")));

        TableColumn<Person, Long> persIdCol = new TableColumn<>("id");
        // The id column is kept in the table but hidden.
        persIdCol.setVisible(false);
        // PropertyValueFactory reads each cell by property name through the matching Person getter
        // or property method, so these strings must match Person's members.
        persIdCol.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<Person, String> lastNameCol = new TableColumn<>("Фамилия");
        lastNameCol.setCellValueFactory(new PropertyValueFactory<>("lastName"));
        lastNameCol.setPrefWidth(100);

        TableColumn<Person, String> firstNameCol = new TableColumn<>("Имя");
        firstNameCol.setCellValueFactory(new PropertyValueFactory<>("firstName"));
        firstNameCol.setPrefWidth(100);

        TableColumn<Person, String> middleNameCol = new TableColumn<>("Отчество");
        middleNameCol.setCellValueFactory(new PropertyValueFactory<>("middleName"));
        middleNameCol.setPrefWidth(100);

        TableColumn<Person, LocalDate> birthdateCol = new TableColumn<>("Дата рождения");
        birthdateCol.setCellValueFactory(new PropertyValueFactory<>("birthdate"));
        birthdateCol.setPrefWidth(120);

        TableColumn<Person, String> snilsCol = new TableColumn<>("СНИЛС");
        snilsCol.setCellValueFactory(new PropertyValueFactory<>("snils"));
        snilsCol.setPrefWidth(100);

        TableColumn<Person, String> enpCol = new TableColumn<>("ЕНП");
        enpCol.setCellValueFactory(new PropertyValueFactory<>("enp"));
        enpCol.setPrefWidth(150);

        resultTableView.getColumns().addAll(persIdCol,
                lastNameCol, firstNameCol, middleNameCol, birthdateCol, snilsCol, enpCol);

//                --------------  BOTTOM  --------------
        ToolBar toolBar = new ToolBar();
        Button acceptButton = new Button("Принять");
        acceptButton.setPrefSize(75,25);
        acceptButton.setOnAction(e -> acceptButtonOnAction(e));

        Button cancelButton = new Button("Отмена");
        cancelButton.setPrefSize(75,25);
        cancelButton.setOnAction(e -> cancelButtonOnAction(e));

        createButton = new Button("Добавить");
        createButton.setPrefSize(75,25);
        createButton.setOnAction(e -> createButtonOnAction(e));
        // Stays hidden until setPersonObservableList receives an empty result while createAllow is
        // true.
        createButton.setVisible(false);

        toolBar.getItems().addAll(acceptButton, cancelButton, createButton);

//             ----------  Builder -------------
        mainPane.setTop(filterGridPane);
        mainPane.setCenter(resultTableView);
        mainPane.setBottom(toolBar);

    }

    // ---------------------  Сервис  ------------------------
    private void showWaitingControl() {
        // Disabling blocks input while the search runs, and the blur marks the form as busy under
        // the spinner.
        mainPane.setDisable(true);
        mainPane.setEffect(new GaussianBlur(7.0));
        waitControlBox.setVisible(true);
    }

    private void hideWaitingControl(){
        mainPane.setDisable(false);
        mainPane.setEffect(null);
        waitControlBox.setVisible(false);
    }

    /**
     * Returns null to fit the function type that exceptionally expects.
     */
    private Void handleException(Throwable exception){
        exception.printStackTrace();
        // The alert is shown through runLater because this runs on whichever thread completed the
        // search future; the exception message becomes the alert text.
        Platform.runLater(() ->{ showErrorMessage(exception.getMessage(), null); });
        return null;
    }

    private void showErrorMessage(String title, String message){
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Квазар");
        alert.setHeaderText(null);
        alert.setContentText(title);
        alert.showAndWait();
        // Runs after the modal alert is dismissed, so the form stays blocked until the user
        // acknowledges the error.
        hideWaitingControl();
    }

//                  -----------  СОБЫТИЯ  --------------------
    private void enterOnKeyPressed(KeyEvent event){
        if (!event.getCode().equals(KeyCode.ENTER)) return;
        findPatient();
    }

    private void findButtonOnAction(ActionEvent event){
        findPatient();
    }

    private void tableOnKeyPressed(KeyEvent event){
        // Enter in the table accepts the selected row, as the accept button does.
        if (!event.getCode().equals(KeyCode.ENTER)) return;
        accept();
    }

    private void acceptButtonOnAction(ActionEvent event){
        accept();
    }

    private void cancelButtonOnAction(ActionEvent event){
        window.close();
    }

    //                 ---------------  СЛУЖЕБНЫЕ НАВИГАТОРЫ  --------------------------------
    private void clearErrors(){
        // Resets the red error style before each validation.
        lastNameTextField.setStyle("");
        firstNameTextField.setStyle("");
    }

    private boolean checkErrors(){
        boolean isError = false;
        clearErrors();

        // A search is refused only when all three are missing at once: SNILS and ENP are empty
        // after their mask characters are removed, and the last name is null or shorter than two
        // characters. For example, last name A with no numbers is an error, while an ENP alone or
        // last name Ab is accepted.
        if (snilsMaskField.getText().replace("-","").replace("_","").replace(" ","").equals("")
                && enpMaskField.getText().replace("_","").equals("")
                && (lastNameTextField.getText() == null || lastNameTextField.getText().equals("")
                || lastNameTextField.getText().length() < 2)) {
            // Only the last-name field is marked, since it is the one field that can pass the
            // check without a number.
            lastNameTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }
        return isError;
    }

    /**
     * Strips mask placeholders so empty masked fields send "" and SNILS "123-456-789 01" is sent
     * as "12345678901". The name fields are trimmed; a field the prefill left null (a quick search
     * by SNILS or policy number has no names) is sent as null.
     */
    private Person getPersFilter(){
        return new Person(
                (lastNameTextField.getText() == null ? null: lastNameTextField.getText().trim()),
                (firstNameTextField.getText() == null ? null: firstNameTextField.getText().trim()),
                (middleNameTextField.getText() == null ? null: middleNameTextField.getText().trim()),
                birthDate.getValue(),
                snilsMaskField.getText().replace("-", "").replace(" ", "").replace("_", ""),
                enpMaskField.getText().replace("_", ""));
    }

    private void setPersonObservableList(List<Person> data){
        // Hidden first, so an Add button left from an earlier empty search does not stay next to
        // new results.
        createButton.setVisible(false);
        personObservableList.clear();
        personObservableList.addAll(data);
        hideWaitingControl();
        // With rows, the first one is selected and focused so Enter accepts it at once.
        if (!personObservableList.isEmpty()){
            resultTableView.requestFocus();
            resultTableView.getSelectionModel().select(0);
            resultTableView.scrollTo(0);
            resultTableView.getFocusModel().focus(0);
        } else{
            // An empty result offers creation only when the dialog was opened with createAllow.
            if (createAllow){
                createButton.setVisible(true);
            }
        }
    }

//                ---------------  РАБОТА С ДАННЫМИ  -------------------------------
    private void findPatient(){
        // Invalid filters stop the search here, before the spinner is shown.
        if (checkErrors()) return;
        showWaitingControl();
        // Results are applied through runLater because the future may complete off the JavaFX
        // thread; handleException covers a failed search.
        service.searchPatientByFio(getPersFilter(), mpiCheckBox.isSelected())
                .thenAccept(v -> Platform.runLater(() -> setPersonObservableList(v))).exceptionally(this::handleException);
    }

    private void accept(){
        // Without a selected row nothing happens and the window stays open.
        if (resultTableView.getSelectionModel().getSelectedItem() == null) return;
        person = resultTableView.getSelectionModel().getSelectedItem();
        window.close();
    }

    private void createButtonOnAction(ActionEvent event){
        createPersonView();
    }

    private void createPersonView(){
        Stage createPersonWindow = new Stage();
        createPersonWindow.setMaximized(false);
        createPersonWindow.initOwner(App.getApp().getPrimaryStage());
        // Application-modal and owned by the primary stage, so the rest of the app is blocked
        // while the patient is created.
        createPersonWindow.initModality(Modality.APPLICATION_MODAL);
        Person pers = null;
        // A prefill Person is built only when at least one name field or the birth date has a
        // value; otherwise CreatePatientView receives null.
        if (!(lastNameTextField.getText() == null || lastNameTextField.getText().trim().equals(""))
                || !(firstNameTextField.getText() == null || firstNameTextField.getText().trim().equals(""))
                || !(middleNameTextField.getText() == null || middleNameTextField.getText().trim().equals(""))
                || !(birthDate.getValue() == null)){
            pers = new Person(
                    (lastNameTextField.getText() == null ? null: lastNameTextField.getText().trim()),
                    (firstNameTextField.getText() == null ? null: firstNameTextField.getText().trim()),
                    (middleNameTextField.getText() == null ? null: middleNameTextField.getText().trim()),
                    birthDate.getValue());
        }
        CreatePatientView createPatientView = new CreatePatientView(createPersonWindow, pers);
        Scene scene = new Scene(createPatientView, 760, 480);
        createPatientView.hasStarted();
        createPersonWindow.setScene(scene);
        // Blocks until the creation window closes, so the id below is read only after the user has
        // finished there.
        createPersonWindow.showAndWait();

        // A null id means nothing was created, and the search window stays open.
        if (createPatientView.getCreatePersonId() != null){
            person = new Person(createPatientView.getCreatePersonId());
            window.close();
        }
    }
}
