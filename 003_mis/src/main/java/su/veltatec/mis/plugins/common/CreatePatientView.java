/*
 * Builds a JavaFX form for entering a new patient (names, birth date, gender, snils, phone, job,
 * address, one identity document and one insurance policy) and sends it through CommonService. The
 * owner constructs the view, optionally with a Person whose names and birth date prefill the form,
 * then calls hasStarted to load the choice lists, and a spinner covers the form until that load
 * ends. Save runs checkErrors, builds a Person with getPersonData and passes it to the service. On
 * success the returned id is stored and the window closed, so the owner can read it through
 * getCreatePersonId. Picking a region reloads the SMO list for that region, and every service
 * reply is moved back onto the FX thread with Platform.runLater.
 */
package su.veltatec.mis.plugins.common;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import su.veltatec.mis.plugins.common.service.CommonService;
import su.veltatec.mis.plugins.common.service.dto.Address;
import su.veltatec.mis.plugins.common.service.dto.Document;
import su.veltatec.mis.plugins.common.service.dto.DocumentType;
import su.veltatec.mis.plugins.common.service.dto.Insurance;
import su.veltatec.mis.plugins.common.service.dto.InsuranceBlankType;
import su.veltatec.mis.plugins.common.service.dto.Organization;
import su.veltatec.mis.plugins.common.service.dto.Person;
import su.veltatec.mis.plugins.common.service.dto.PersonDict;
import su.veltatec.mis.plugins.common.service.dto.PersonInfo;
import su.veltatec.mis.plugins.common.service.dto.Phone;
import su.veltatec.mis.plugins.common.service.dto.Region;

/**
 * A StackPane is used so the wait box can lie over the form: init adds mainPane first and
 * waitControlBox second, which puts the spinner on top when it is shown.
 */
public class CreatePatientView extends StackPane {
    //Данные
    private final CommonService service;
    //GUI
    private final Stage window;
    private BorderPane mainPane;
    /**
     * Hidden except between showWaitingControl and hideWaitingControl, which also lock and blur
     * mainPane while a service call is pending.
     */
    private HBox waitControlBox;
    private TextField lastNameTextField;
    private TextField firstNameTextField;
    private TextField middleNameTextField;
    private DatePicker birthDate;
    /**
     * Its untouched state is taken to be the mask text with every D turned into an underscore;
     * checkErrors and getPersonData compare against that.
     */
    private MaskField snilsMaskField;
    private ComboBox<String> genderCombo;
    private MaskField phoneMaskField;
    private TextField jobTextField;
    private TextField addressTextField;
    private ComboBox<DocumentType> docTypeCombo;
    private TextField docSeriaTextField;
    private TextField docNumberTextField;
    private DatePicker docDate;
    private TextField docIssuerTextField;
    private ComboBox<Region> regionCombo;
    private ComboBox<Organization> smoCombo;
    private ComboBox<InsuranceBlankType> insuranceTypeCombo;
    private TextField insuranceSeriaTextField;
    private TextField insuranceNumberTextField;
    private DatePicker insuranceDate;
    //Списки для компонентов
    private final ObservableList<String> genderObservableList = FXCollections.observableArrayList();
    private final ObservableList<DocumentType> docTypeObservableList = FXCollections.observableArrayList();
    private final ObservableList<Region> regionObservableList = FXCollections.observableArrayList();
    private final ObservableList<Organization> smoObservableList = FXCollections.observableArrayList();
    private final ObservableList<InsuranceBlankType> insuranceBlankTypeObservableList = FXCollections.observableArrayList();
    //Дополнительные данные
    private Long createPersonId;

    /**
     * Meant to be read after the window has closed; null means the user cancelled or no save
     * succeeded.
     */
    public Long getCreatePersonId() {
        return createPersonId;
    }

    /**
     * init must run before setStartData, because setStartData writes into the fields that init
     * creates.
     */
    public CreatePatientView(Stage window, Person startPersonData) {
        this.window = window;
        service = new CommonService();
        createPersonId = null;
        init();
        if (startPersonData != null) setStartData(startPersonData);
    }

    private void init() {
        mainPane = new BorderPane();
        this.getChildren().add(mainPane);

        // Indeterminate because the service calls report no progress, only completion.
        ProgressIndicator waitControl = new ProgressIndicator();
        waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        waitControl.setPrefSize(50, 50);
        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5));
        this.getChildren().add(waitControlBox);
        waitControlBox.setVisible(false);

        Label lastNameLabel = new Label("Фамилия:");
        lastNameTextField = new TextField();

        Label firstNameLabel = new Label("Имя:");
        firstNameTextField = new TextField();

        Label middleNameLabel = new Label("Отчество:");
        middleNameTextField = new TextField();

        Label birthDateLabel = new Label("Дата рождения:");
        birthDate = new DatePicker();

        Label genderLabel = new Label("Пол:");
        genderCombo = new ComboBox<>();
        genderCombo.setItems(genderObservableList);
        genderCombo.setPrefWidth(150);
        // Every combo shares this handler, so Backspace clears whichever combo has focus.
        genderCombo.setOnKeyPressed(event -> onComboKeyPressed(event));

        Label snilsLabel = new Label("СНИЛС:");
        snilsMaskField = new MaskField();
        // With this mask an untouched field reads "___-___-___ __", which is the text checkErrors
        // treats as "not entered".
        snilsMaskField.setMask("DDD-DDD-DDD DD");

        Label phoneLabel = new Label("Телефон:");
        phoneMaskField = new MaskField();
        phoneMaskField.setMask("+7(DDD)DDD-DD-DD");

        Label jobLabel = new Label("Место работы:");
        jobTextField = new TextField();

        VBox vBox = new VBox();
        vBox.setSpacing(10);
        mainPane.setTop(vBox);

        // Laid out as three label/field pairs per row in columns 0 to 5; widths are left to the
        // fields except where set.
        GridPane mainGridPane = new GridPane();
        mainGridPane.setGridLinesVisible(false);
        mainGridPane.setPadding(new Insets(10));
        mainGridPane.setHgap(10);
        mainGridPane.setVgap(10);
        vBox.getChildren().add(mainGridPane);

        mainGridPane.add(lastNameLabel, 0, 0);
        mainGridPane.add(lastNameTextField, 1, 0);
        mainGridPane.add(firstNameLabel, 2, 0);
        mainGridPane.add(firstNameTextField, 3, 0);
        mainGridPane.add(middleNameLabel, 4, 0);
        mainGridPane.add(middleNameTextField, 5, 0);
        mainGridPane.add(birthDateLabel, 0, 1);
        mainGridPane.add(birthDate, 1, 1);
        mainGridPane.add(snilsLabel, 2, 1);
        mainGridPane.add(snilsMaskField, 3, 1);
        mainGridPane.add(genderLabel, 4, 1);
        mainGridPane.add(genderCombo, 5, 1);
        mainGridPane.add(jobLabel, 0, 2);
        // The job field spans columns 1 to 3, taking the room of the middle label/field pair in
        // row 2.
        mainGridPane.add(jobTextField, 1, 2, 3, 1);
        mainGridPane.add(phoneLabel, 4, 2);
        mainGridPane.add(phoneMaskField, 5, 2);

        GridPane addressGridPane = new GridPane();
        addressGridPane.setGridLinesVisible(false);
        addressGridPane.setPadding(new Insets(10));
        addressGridPane.setHgap(10);
        addressGridPane.setVgap(10);
        vBox.getChildren().add(addressGridPane);

        Label addressLabel = new Label("Адрес:");
        addressTextField = new TextField();
        addressTextField.setPrefWidth(660);

        addressGridPane.add(addressLabel, 0, 0);
        addressGridPane.add(addressTextField, 1, 0);

        GridPane documentGridPane = new GridPane();
        documentGridPane.setGridLinesVisible(false);
        documentGridPane.setPadding(new Insets(10));
        documentGridPane.setHgap(10);
        documentGridPane.setVgap(10);
        vBox.getChildren().add(documentGridPane);

        Label documentLabel = new Label("Документ, удостоверяющий личность");
        documentLabel.setStyle("-fx-underline: true");

        Label docTypeLabel = new Label("Тип:");
        docTypeCombo = new ComboBox<>();
        docTypeCombo.setItems(docTypeObservableList);
        docTypeCombo.setPrefWidth(150);
        docTypeCombo.setOnKeyPressed(event -> onComboKeyPressed(event));

        Label docSeriaLabel = new Label("Серия:");
        docSeriaTextField = new TextField();

        Label docNumberLabel = new Label("Номер:");
        docNumberTextField = new TextField();

        Label docDateLabel = new Label("Дата выдачи:");
        docDate = new DatePicker();
        docDate.setPrefWidth(150);

        Label docIssuerLabel = new Label("Кем выдан:");
        docIssuerTextField = new TextField();
        docIssuerTextField.setPrefWidth(390);

        // The section heading spans three columns so it does not widen column 0 for the labels
        // below.
        documentGridPane.add(documentLabel, 0, 0, 3, 1);
        documentGridPane.add(docTypeLabel, 0, 1);
        documentGridPane.add(docTypeCombo, 1, 1);
        documentGridPane.add(docSeriaLabel, 2, 1);
        documentGridPane.add(docSeriaTextField, 3, 1);
        documentGridPane.add(docNumberLabel, 4, 1);
        documentGridPane.add(docNumberTextField, 5, 1);
        documentGridPane.add(docDateLabel, 0, 2);
        documentGridPane.add(docDate, 1, 2);
        documentGridPane.add(docIssuerLabel, 2, 2);
        documentGridPane.add(docIssuerTextField, 3, 2, 3, 1);

        GridPane insuranceGridPane = new GridPane();
        insuranceGridPane.setGridLinesVisible(false);
        insuranceGridPane.setPadding(new Insets(10));
        insuranceGridPane.setHgap(10);
        insuranceGridPane.setVgap(10);
        vBox.getChildren().add(insuranceGridPane);

        Label insuranceLabel = new Label("Страховка");
        insuranceLabel.setStyle("-fx-underline: true");

        Label regionLabel = new Label("Регион:");
        regionCombo = new ComboBox<>();
        regionCombo.setItems(regionObservableList);
        regionCombo.setPrefWidth(400);
        // Changing the region drives the SMO combo: it is cleared and then either disabled or
        // refilled from the service.
        regionCombo.setOnAction(event -> regionComboOnAction(event));
        regionCombo.setOnKeyPressed(event -> onComboKeyPressed(event));

        Label smoLabel = new Label("СМО:");
        smoCombo = new ComboBox<>();
        smoCombo.setPrefWidth(400);
        smoCombo.setItems(smoObservableList);
        smoCombo.setOnKeyPressed(event -> onComboKeyPressed(event));

        Label insuranceTypeLabel = new Label("Тип:");
        insuranceTypeCombo = new ComboBox<>();
        insuranceTypeCombo.setPrefWidth(170);
        insuranceTypeCombo.setItems(insuranceBlankTypeObservableList);
        insuranceTypeCombo.setOnKeyPressed(event -> onComboKeyPressed(event));

        Label insuranceSeriaLabel = new Label("Серия:");
        insuranceSeriaTextField = new TextField();

        Label insuranceNumberLabel = new Label("Номер:");
        insuranceNumberTextField = new TextField();

        Label insuranceDateLabel = new Label("Дата выдачи:");
        insuranceDate = new DatePicker();
        insuranceDate.setPrefWidth(170);

        insuranceGridPane.add(insuranceLabel, 0, 0, 3, 1);
        insuranceGridPane.add(regionLabel, 0, 1);
        insuranceGridPane.add(regionCombo, 1, 1, 3, 1);
        insuranceGridPane.add(smoLabel, 0, 2);
        insuranceGridPane.add(smoCombo, 1, 2, 3, 1);
        insuranceGridPane.add(insuranceTypeLabel, 4, 2);
        insuranceGridPane.add(insuranceTypeCombo, 5, 2);
        insuranceGridPane.add(insuranceSeriaLabel, 0, 3);
        insuranceGridPane.add(insuranceSeriaTextField, 1, 3);
        insuranceGridPane.add(insuranceNumberLabel, 2, 3);
        insuranceGridPane.add(insuranceNumberTextField, 3, 3);
        insuranceGridPane.add(insuranceDateLabel, 4, 3);
        insuranceGridPane.add(insuranceDate, 5, 3);

        ToolBar toolBar = new ToolBar();
        Button saveButton = new Button("Сохранить");
        // Handlers are plain lambdas into private methods, so all form logic stays in this class.
        saveButton.setOnAction(event -> saveButtonOnAction(event));
        Button closeButton = new Button("Отмена");
        toolBar.getItems().addAll(saveButton, closeButton);
        closeButton.setOnAction(event -> closeButtonOnAction(event));
        mainPane.setBottom(toolBar);
    }

    /**
     * Only the last, first and middle name and the birth date are copied; gender, snils and the
     * other fields start empty.
     */
    private void setStartData(Person person) {
        lastNameTextField.setText(person.getLastName());
        firstNameTextField.setText(person.getFirstName());
        middleNameTextField.setText(person.getMiddleName());
        birthDate.setValue(person.getBirthdate());
    }

    /**
     * Setting the value to null on regionCombo also fires its action handler in JavaFX, so
     * clearing the region this way disables and empties the SMO combo too.
     */
    private void onComboKeyPressed(KeyEvent event) {
        if (event.getCode().equals(KeyCode.BACK_SPACE)) {
            ((ComboBox<?>) event.getSource()).setValue(null);
        }
    }

    /**
     * Called at the start of checkErrors so that red marks from an earlier failed save vanish
     * before the fields are checked again.
     */
    private void cleanErrors() {
        lastNameTextField.setStyle("");
        firstNameTextField.setStyle("");
        middleNameTextField.setStyle("");
        genderCombo.setStyle("");
        birthDate.setStyle("");
        snilsMaskField.setStyle("");
        phoneMaskField.setStyle("");
        jobTextField.setStyle("");
        addressTextField.setStyle("");
        docTypeCombo.setStyle("");
        docSeriaTextField.setStyle("");
        docNumberTextField.setStyle("");
        docDate.setStyle("");
        docIssuerTextField.setStyle("");
        regionCombo.setStyle("");
        smoCombo.setStyle("");
        insuranceTypeCombo.setStyle("");
        insuranceSeriaTextField.setStyle("");
        insuranceNumberTextField.setStyle("");
        insuranceDate.setStyle("");
    }

    /**
     * Returns true when at least one field is invalid. It does not stop at the first error, so
     * every bad field is marked red in a single pass.
     */
    private boolean checkErrors() {
        boolean isError = false;
        // Styles must be cleared before checking, since each check only ever sets the red style
        // and never removes it.
        cleanErrors();

        //Check person data
        if (lastNameTextField.getText() == null || lastNameTextField.getText().trim().equals("")) {
            lastNameTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        } else if (lastNameTextField.getText().trim().length() < 1 || lastNameTextField.getText().trim().length() > 50) {
            lastNameTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }
        if (firstNameTextField.getText() == null || firstNameTextField.getText().trim().equals("")) {
            firstNameTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        } else if (firstNameTextField.getText().trim().length() < 1 || firstNameTextField.getText().trim().length() > 50) {
            firstNameTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }
        // The middle name is optional: it is checked against the same 1 to 50 limit only when
        // something other than blanks was typed.
        if (middleNameTextField.getText() != null && !middleNameTextField.getText().trim().equals("")) {
            if (middleNameTextField.getText().trim().length() < 1 || middleNameTextField.getText().trim().length() > 50) {
                middleNameTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            }
        }
        // Gender has no default, so the user must always pick one from the loaded list.
        if (genderCombo.getValue() == null) {
            genderCombo.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }
        // The birth date is required and must lie between 1 January 1900 and today, both ends
        // allowed.
        if (birthDate.getValue() == null
                || birthDate.getValue().compareTo(LocalDate.now()) > 0
                || birthDate.getValue().compareTo(LocalDate.of(1900, 1, 1)) < 0) {
            birthDate.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }
        // An untouched snils field passes; a partly filled one still holds an underscore and is
        // marked, e.g. "123-456-7__ __".
        if (!snilsMaskField.getText().equals(snilsMaskField.getMask().replace("D", "_"))) {
            if (snilsMaskField.getText().contains("_")) {
                snilsMaskField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            }
        }
        if (!phoneMaskField.getText().equals(phoneMaskField.getMask().replace("D", "_"))) {
            if (phoneMaskField.getText().contains("_")) {
                phoneMaskField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            }
        }
        // Job and address are optional but, when given, must be 2 to 500 trimmed characters.
        if (jobTextField.getText() != null && !jobTextField.getText().trim().equals("")) {
            if (jobTextField.getText().trim().length() < 2 || jobTextField.getText().trim().length() > 500) {
                jobTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            }
        }
        if (addressTextField.getText() != null && !addressTextField.getText().trim().equals("")) {
            if (addressTextField.getText().trim().length() < 2 || addressTextField.getText().trim().length() > 500) {
                addressTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            }
        }
        //Check document
        if ((docSeriaTextField.getText() != null && !docSeriaTextField.getText().trim().equals(""))
                || (docNumberTextField.getText() != null && !docNumberTextField.getText().trim().equals(""))
                || docDate.getValue() != null
                || (docIssuerTextField.getText() != null && !docIssuerTextField.getText().trim().equals(""))) {
            // The document block is active when series, number, date or issuer is filled. The type
            // combo is left out of that test; since setDefaultDict preselects a type, counting it
            // would demand a document from every patient.
            if (docTypeCombo.getValue() == null) {
                docTypeCombo.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            } else if (docTypeCombo.getValue().getCode().equals("14")) {
                if (docSeriaTextField.getText() == null || docSeriaTextField.getText().trim().equals("") || docSeriaTextField.getText().trim().length() != 4) {
                    docSeriaTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    isError = true;
                } else if (!docSeriaTextField.getText().trim().matches("\\d*")) {
                    docSeriaTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    isError = true;
                }
                if (docNumberTextField.getText() == null || docNumberTextField.getText().trim().equals("") || docNumberTextField.getText().trim().length() != 6) {
                    docNumberTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    isError = true;
                }
            }
            // For every document type the number is required and may hold only digits; combined
            // with the rule above, a code "14" number must be six digits.
            if (docNumberTextField.getText() == null || docNumberTextField.getText().trim().equals("")) {
                docNumberTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            } else if (!docNumberTextField.getText().trim().matches("\\d*")) {
                docNumberTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            }
            // Once the document block is active the issue date is required, but unlike the birth
            // date its range is not checked.
            if (docDate.getValue() == null) {
                docDate.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            }
            // The issuer is optional; when given it must be 2 to 500 trimmed characters.
            if (docIssuerTextField.getText() != null && !docIssuerTextField.getText().trim().equals("")) {
                if (docIssuerTextField.getText().trim().length() < 2 || docIssuerTextField.getText().trim().length() > 500) {
                    docIssuerTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    isError = true;
                }
            }
        }
        //Check insurance
        if (regionCombo.getValue() != null
                || smoCombo.getValue() != null
                || insuranceTypeCombo.getValue() != null
                || (insuranceSeriaTextField.getText() != null && !insuranceSeriaTextField.getText().trim().equals(""))
                || (insuranceNumberTextField.getText() != null && !insuranceNumberTextField.getText().trim().equals(""))
                || insuranceDate.getValue() != null) {
            // Any one of the six insurance inputs activates this block, and then region, SMO and
            // blank type are all required.
            if (regionCombo.getValue() == null) {
                regionCombo.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            }
            if (smoCombo.getValue() == null) {
                smoCombo.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            }
            if (insuranceTypeCombo.getValue() == null) {
                insuranceTypeCombo.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            } else if (insuranceTypeCombo.getValue().getCode().equals("П")
                    || insuranceTypeCombo.getValue().getCode().equals("Э")
                    || insuranceTypeCombo.getValue().getCode().equals("К")) {
                if (insuranceNumberTextField.getText() == null || insuranceNumberTextField.getText().trim().equals("") || insuranceNumberTextField.getText().trim().length() != 16) {
                    insuranceNumberTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    isError = true;
                }
                if (insuranceSeriaTextField != null && !insuranceSeriaTextField.getText().trim().equals("")) {
                    insuranceSeriaTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    isError = true;
                }
            } else if (insuranceTypeCombo.getValue().getCode().equals("В")) {
                if (insuranceNumberTextField.getText() == null || insuranceNumberTextField.getText().trim().equals("") || insuranceNumberTextField.getText().trim().length() != 9) {
                    insuranceNumberTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    isError = true;
                }
                if (insuranceSeriaTextField != null && !insuranceSeriaTextField.getText().trim().equals("")) {
                    insuranceSeriaTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    isError = true;
                }
            }
            // A series, where it is allowed, may be at most 20 trimmed characters.
            if (insuranceSeriaTextField != null && !insuranceSeriaTextField.getText().trim().equals("")) {
                if (insuranceSeriaTextField.getText().trim().length() > 20) {
                    insuranceSeriaTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    isError = true;
                }
            }
            // The number is required for every type, at most 20 characters and digits only; so a
            // 16-digit number passes for "П", while "1234-5678" fails for containing a dash.
            if (insuranceNumberTextField.getText() == null || insuranceNumberTextField.getText().trim().equals("")) {
                insuranceNumberTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            } else if (insuranceNumberTextField.getText().trim().length() > 20) {
                insuranceNumberTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            } else if (!insuranceNumberTextField.getText().trim().matches("\\d*")) {
                insuranceNumberTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
                isError = true;
            }
            // The policy date is optional; when set it must lie between 1 January 1900 and today.
            if (insuranceDate.getValue() != null) {
                if (insuranceDate.getValue().compareTo(LocalDate.now()) > 0
                        || insuranceDate.getValue().compareTo(LocalDate.of(1900, 1, 1)) < 0) {
                    insuranceDate.setStyle("-fx-text-fill: red; -fx-border-color: red");
                    isError = true;
                }
            }
        }

        return isError;
    }

    /**
     * Reads the form into a new Person and relies on checkErrors having passed: for example it
     * calls getCode on the insurance type without a null check, which is only reached when the
     * insurance block is active and so the type was required.
     */
    private Person getPersonData() {
        Person result = new Person(
                lastNameTextField.getText().trim(),
                firstNameTextField.getText().trim(),
                middleNameTextField.getText() == null ? null : middleNameTextField.getText().trim(),
                birthDate.getValue()
        );
        result.setGender(genderCombo.getValue());
        // Stored only when the user touched the field; underscores are stripped from the text
        // before it is stored.
        if (!snilsMaskField.getText().equals(snilsMaskField.getMask().replace("D", "_"))) {
            result.setSnils(snilsMaskField.getText().replace("_", ""));
        }
        if (jobTextField.getText() != null && !jobTextField.getText().trim().equals("")) {
            result.setJob(jobTextField.getText().trim());
        }
        // Uses the same six-input test as checkErrors, so a policy is built exactly when it was
        // validated.
        if (regionCombo.getValue() != null
                || smoCombo.getValue() != null
                || insuranceTypeCombo.getValue() != null
                || (insuranceSeriaTextField.getText() != null && !insuranceSeriaTextField.getText().trim().equals(""))
                || (insuranceNumberTextField.getText() != null && !insuranceNumberTextField.getText().trim().equals(""))
                || insuranceDate.getValue() != null) {
            // PersonInfo is created lazily by whichever section first has data, so it stays null
            // for a person with no policy, document, address or phone.
            if (result.getPersonInfo() == null) {
                result.setPersonInfo(new PersonInfo());
            }
            // Each section sets a new one-element list, so the Person holds at most one policy,
            // one document, one address and one phone.
            result.getPersonInfo().setInsuranceList(new ArrayList<>());
            result.getPersonInfo().getInsuranceList().add(
                    new Insurance(
                            insuranceSeriaTextField.getText() == null ? null : insuranceSeriaTextField.getText().trim(),
                            insuranceNumberTextField.getText().trim(),
                            smoCombo.getValue(),
                            insuranceTypeCombo.getValue(),
                            insuranceDate.getValue()
                    )
            );
            // For these three blank type codes the policy number is also copied to the person's
            // enp.
            if (insuranceTypeCombo.getValue().getCode().equals("П")
                    || insuranceTypeCombo.getValue().getCode().equals("Э")
                    || insuranceTypeCombo.getValue().getCode().equals("К")) {
                result.setEnp(insuranceNumberTextField.getText().trim());
            }
        }
        // Mirrors the document trigger in checkErrors; a type chosen with no other document data
        // adds no document.
        if ((docSeriaTextField.getText() != null && !docSeriaTextField.getText().trim().equals(""))
                || (docNumberTextField.getText() != null && !docNumberTextField.getText().trim().equals(""))
                || docDate.getValue() != null
                || (docIssuerTextField.getText() != null && !docIssuerTextField.getText().trim().equals(""))) {
            if (result.getPersonInfo() == null) {
                result.setPersonInfo(new PersonInfo());
            }
            result.getPersonInfo().setDocumentList(new ArrayList<>());
            result.getPersonInfo().getDocumentList().add(
                    new Document(
                            docTypeCombo.getValue(),
                            docSeriaTextField.getText() == null ? null : docSeriaTextField.getText().trim(),
                            docNumberTextField.getText().trim(),
                            docDate.getValue(),
                            docIssuerTextField.getText() == null ? null : docIssuerTextField.getText().trim()
                    )
            );
        }
        if (addressTextField.getText() != null && !addressTextField.getText().trim().equals("")) {
            if (result.getPersonInfo() == null) {
                result.setPersonInfo(new PersonInfo());
            }
            result.getPersonInfo().setAddressList(new ArrayList<>());
            result.getPersonInfo().getAddressList().add(
                    new Address(addressTextField.getText().trim())
            );
        }
        // Stored only when the phone field differs from its blank mask text; checkErrors has
        // already rejected partly filled numbers.
        if (!phoneMaskField.getText().equals(phoneMaskField.getMask().replace("D", "_"))) {
            if (result.getPersonInfo() == null) {
                result.setPersonInfo(new PersonInfo());
            }
            // Brackets and dashes are removed and the leading +7 kept, e.g. "+7(912)345-67-89"
            // becomes "+79123456789".
            result.getPersonInfo().setPhoneList(new ArrayList<>());
            result.getPersonInfo().getPhoneList().add(
                    new Phone(phoneMaskField.getText().trim().replace("(", "").replace(")", "").replace("-", ""))
            );
        }

        return result;
    }

    /**
     * Nothing is sent while any field is invalid. The form is locked until the answer comes, so a
     * second click cannot send the person again. The result comes back off the FX thread, so it
     * is handed over with Platform.runLater before the window is touched.
     */
    private void saveButtonOnAction(ActionEvent event) {
        // checkErrors returns true on error, so a true result stops the save with the bad fields
        // already marked.
        if (checkErrors()) return;
        showWaitingControl();
        service.createPerson(getPersonData())
                .thenAccept(v -> Platform.runLater(() -> createCompleted(v)))
                .exceptionally(this::handleException);
    }

    /**
     * Runs on the FX thread through Platform.runLater. The id must be stored before window.close
     * so that the owner sees it once the window is gone.
     */
    private void createCompleted(Long id) {
        createPersonId = id;
        hideWaitingControl();
        window.close();
    }

    /**
     * Clears any id so the owner treats the form as cancelled, even though no save completed in
     * this case either.
     */
    private void closeButtonOnAction(ActionEvent event) {
        createPersonId = null;
        window.close();
    }

    /**
     * The SMO value is cleared in both branches so that an organisation from the previous region
     * is never kept under a new one.
     */
    private void regionComboOnAction(ActionEvent event) {
        if (regionCombo.getValue() == null) {
            smoCombo.setValue(null);
            smoCombo.setDisable(true);
        } else {
            smoCombo.setValue(null);
            // The SMO list is reloaded from the service; setSmoDict enables the combo again when
            // the list arrives.
            getSmoDict(regionCombo.getValue().getId());
        }
    }

    /**
     * Disabling mainPane blocks all input, including Save, while a request is pending; the blur
     * and spinner show that the form is busy.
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
     * Used by every service chain. It returns null only because exceptionally needs a value; the
     * alert is posted to the FX thread.
     */
    private Void handleException(Throwable exception) {
        exception.printStackTrace();
        Platform.runLater(() -> showErrorMessage(exception.getMessage(), null));
        return null;
    }

    /**
     * The text passed as title becomes the alert body. The wait control is hidden only after the
     * user dismisses the alert, which unlocks the form again.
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
     * Public entry the owner must call after building the view; until it completes the combos have
     * no items and cannot be chosen from.
     */
    public void hasStarted() {
        showWaitingControl();
        service.getPersonDict()
                .thenAccept(v -> Platform.runLater(() -> setDict(v)))
                .exceptionally(this::handleException);
    }

    /**
     * Each list is cleared before being filled, so calling hasStarted again replaces the entries
     * instead of adding duplicates.
     */
    private void setDict(PersonDict personDict) {
        docTypeObservableList.clear();
        docTypeObservableList.addAll(personDict.getDocumentTypeList());
        insuranceBlankTypeObservableList.clear();
        insuranceBlankTypeObservableList.addAll(personDict.getInsuranceBlankTypeList());
        genderObservableList.clear();
        genderObservableList.addAll(personDict.getGenderList());
        regionObservableList.clear();
        regionObservableList.addAll(personDict.getRegionList());
        // Must come after the document types are loaded, because the default is searched in that
        // list.
        setDefaultDict();
        hideWaitingControl();
    }

    /**
     * Selects the document type with code "14" when the list has one; otherwise the combo is set
     * to null and stays empty.
     */
    private void setDefaultDict() {
        DocumentType pass = docTypeObservableList.stream().filter(d -> d.getCode().equals("14")).findFirst().orElse(null);
        docTypeCombo.setValue(pass);
    }

    /**
     * Locks the form for the request; setSmoDict or handleException unlocks it when the reply
     * comes.
     */
    private void getSmoDict(long regionId) {
        showWaitingControl();
        service.getSmoByRegion(regionId)
                .thenAccept(v -> Platform.runLater(() -> setSmoDict(v)))
                .exceptionally(this::handleException);
    }

    /**
     * The old organisations are replaced, the combo is enabled and then focused so the user can
     * pick from the new list straight away.
     */
    private void setSmoDict(List<Organization> smoDict) {
        smoObservableList.clear();
        smoObservableList.addAll(smoDict);
        smoCombo.setDisable(false);
        hideWaitingControl();
        smoCombo.requestFocus();
    }
}
