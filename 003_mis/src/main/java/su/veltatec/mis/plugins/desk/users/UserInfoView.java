/*
 * Edits or creates a user in a window: login, password and staff fields above a PermissionControl,
 * with save and close buttons. The constructor builds the controls and loads the permission and
 * staff dictionaries. When a user is given, it fills the fields from it; a null user means a new
 * one is built on save. Saving validates the fields, copies them into the user, covers the form
 * with a spinner and calls the service asynchronously. The result is handled on the JavaFX thread:
 * an id of -1 or -2 shows a message, and any other value closes the window.
 */
package su.veltatec.mis.plugins.desk.users;

import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import su.veltatec.mis.plugins.common.MessageBox;
import su.veltatec.mis.plugins.desk.users.service.AdministrationService;
import su.veltatec.mis.plugins.desk.users.service.dto.ModuleGroup;
import su.veltatec.mis.plugins.desk.users.service.dto.Organization;
import su.veltatec.mis.plugins.desk.users.service.dto.Staff;
import su.veltatec.mis.plugins.desk.users.service.dto.User;
import su.veltatec.mis.plugins.desk.users.service.dto.UserProfile;

public class UserInfoView extends StackPane {
    private final AdministrationService service;
    private BorderPane mainPane;
    private HBox waitControlBox;
    private PermissionControl permissionControl;
    /**
     * A permission control owned by the caller; each save clears its checks.
     */
    private PermissionControl userViewPermissionControl;
    private TextField loginTextField;
    private TextField passTextField;
    private ComboBox<Staff> staffCombo;
    private Organization organization;
    private User user;
    private final ObservableList<Staff> staffObservableList = FXCollections.observableArrayList();
    private final Stage window;


    public UserInfoView(List<ModuleGroup> moduleGroupList, List<Staff> staffList, User user, Stage window, Organization organization, PermissionControl userViewPermissionControl){
        this.window = window;
        this.user = user;
        this.organization = organization;
        this.userViewPermissionControl = userViewPermissionControl;
        service = new AdministrationService();
        init();

        // Must follow init, which creates permissionControl. setData comes last because it ticks
        // permissions that setDict has loaded.
        permissionControl.setDict(moduleGroupList);
        setDict(staffList);

        setData();
    }

    private void init(){
        mainPane = new BorderPane();
        getChildren().add(mainPane);

        //панель ожидания
        ProgressIndicator waitControl = new ProgressIndicator();
        waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        waitControl.setPrefSize(50, 50);
        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5));
        // Added after mainPane, so the StackPane draws the spinner over the form; it stays hidden
        // until a save starts.
        getChildren().add(waitControlBox);
        waitControlBox.setVisible(false);

        VBox vBox = new VBox();
        vBox.setPadding(new Insets(10));
        vBox.setSpacing(10);
        mainPane.setTop(vBox);

        Label loginLabel = new Label("Логин:");
        loginTextField = new TextField();
        loginTextField.setPrefWidth(400);
        Label passLabel = new Label("Пароль:");
        passTextField = new TextField();
        passTextField.setPrefWidth(400);
        Label staffLabel = new Label("Персонал:");
        staffCombo = new ComboBox<>();
        staffCombo.setItems(staffObservableList);
        staffCombo.setPrefWidth(400);

        GridPane gridPane = new GridPane();
        gridPane.setGridLinesVisible(false);
        gridPane.setHgap(10);
        gridPane.setVgap(20);
        gridPane.setPrefSize(-1, -1);
        vBox.getChildren().add(gridPane);

        gridPane.add(loginLabel, 0, 0);
        gridPane.add(loginTextField, 1, 0);
        gridPane.add(passLabel, 0, 1);
        gridPane.add(passTextField, 1, 1);
        gridPane.add(staffLabel, 0, 2);
        gridPane.add(staffCombo, 1, 2);

        permissionControl = new PermissionControl();
        mainPane.setCenter(permissionControl);

        ToolBar toolBar = new ToolBar();
        Button saveButton = new Button("Сохранить");
        saveButton.setOnAction(event -> saveButtonOnAction(event));
        Button closeButton = new Button("Закрыть");
        closeButton.setOnAction(event -> window.close());
        toolBar.getItems().addAll(saveButton, closeButton);
        mainPane.setBottom(toolBar);
    }

    public void showWaitingControl() {
        // Disabling and blurring the form blocks edits while a save is in flight.
        mainPane.setDisable(true);
        mainPane.setEffect(new GaussianBlur(7.0));
        waitControlBox.setVisible(true);
    }

    public void hideWaitingControl() {
        mainPane.setDisable(false);
        mainPane.setEffect(null);
        waitControlBox.setVisible(false);
    }

    /**
     * Returns Void so it can be passed to exceptionally after thenAccept. The alert goes through
     * runLater because the failure may arrive off the JavaFX thread.
     */
    public Void handleException(Throwable exception) {
        Platform.runLater(() -> {
            showErrorMessage(exception.getMessage(), null);
        });
        return null;
    }

    /**
     * The first argument becomes the alert body. The wait overlay is hidden only after the alert
     * closes, since showAndWait blocks until then.
     */
    private void showErrorMessage(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Квазар");
        alert.setHeaderText(null);
        alert.setContentText(title);
        alert.showAndWait();
        hideWaitingControl();
    }

    private void setData(){
        // A null user means creation mode: the fields stay empty and no permission is ticked here.
        if (user == null) {
            return;
        }

        loginTextField.setText(user.getLogin());
        staffCombo.setValue(user.getUserProfile().getStaff());
        permissionControl.setUserPermission(user.getUserProfile().getUserPermissionList());
    }

    private void setDict(List<Staff> staffList){
        staffObservableList.clear();
        staffObservableList.addAll(staffList);
    }

    private void saveButtonOnAction(ActionEvent event){
        // Stops before any data is copied; checkError has already marked the invalid fields red.
        if ( checkError() ){
            return;
        }

        getData();

        showWaitingControl();
        // Clears every check in the caller's permission control before the save request goes out.
        userViewPermissionControl.setUserPermission(null);
        // The resulting id is handled on the JavaFX thread via runLater; failures go to
        // handleException.
        service.saveUser(user)
                .thenAccept(v -> {
                    Platform.runLater(() -> checkSaveUser(v));

                }).exceptionally(this::handleException);
    }

    private void saveFinish(){
        hideWaitingControl();
        window.close();
    }

    private void cleanError(){
        // Removes the red style left by an earlier failed attempt before re-checking.
        loginTextField.setStyle("");
        passTextField.setStyle("");
        staffCombo.setStyle("");
    }

    private boolean checkError(){
        boolean isError = false;
        cleanError();

        // Login must be non-blank, a password is required only for a new user, and a staff member
        // must be chosen. All three checks run, so every invalid field is marked at once.
        if (loginTextField.getText().trim().equals("")){
            loginTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }
        if (user == null && passTextField.getText().trim().equals("")){
            passTextField.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }
        if (staffCombo.getValue() == null ){
            staffCombo.setStyle("-fx-text-fill: red; -fx-border-color: red");
            isError = true;
        }

        return isError;
    }

    private void getData(){
        // A new user gets a null id, an empty profile and this view's organization before the
        // fields are copied in.
        if (user == null) {
            user = new User();
            user.setId(null);
            user.setUserProfile(new UserProfile());
            user.setOrganization(organization);
        }

        user.setLogin(loginTextField.getText().trim());
        // The trimmed password is copied even when blank, which checkError allows for an existing
        // user.
        user.setPasswords(passTextField.getText().trim());
        user.getUserProfile().setStaff(staffCombo.getValue());
        // Only the checked permissions, gathered across all groups, are stored in the profile.
        user.getUserProfile().setUserPermissionList(permissionControl.getUserPermission());
    }

    /**
     * -1 (several users for one staff member) and -2 (login already taken) show a message and
     * leave the window open. Any other id closes it.
     */
    private void checkSaveUser(long id){
        hideWaitingControl();
        if (id == -1L) {
            MessageBox.Show("Квазар", "Создание нескольких пользователей на один персонал запрещено", Alert.AlertType.INFORMATION);
        } else if (id == -2L) {
            MessageBox.Show("Квазар", "Пользователь с таким логином уже есть в системе", Alert.AlertType.INFORMATION);
        } else {
            saveFinish();
        }
    }
}
