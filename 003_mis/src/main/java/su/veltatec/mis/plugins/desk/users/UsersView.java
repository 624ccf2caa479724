/*
 * A JavaFX pane for managing the users of one organization and the permissions they hold. Building
 * the view only lays out the form, and hasStarted must then be called to load module groups and
 * organizations. Choosing an organization loads its users and staff into the table. Service calls
 * return futures whose results are applied on the JavaFX thread through Platform.runLater, and
 * failures go to handleException. The checked rows decide whose permissions the central
 * PermissionControl shows, and which users the Save button writes those permissions to.
 */
package su.veltatec.mis.plugins.desk.users;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import su.veltatec.mis.client.App;
import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.client.main.model.User;
import su.veltatec.mis.plugins.common.MessageBox;
import su.veltatec.mis.plugins.desk.users.service.AdministrationService;
import su.veltatec.mis.plugins.desk.users.service.dto.DataByOrg;
import su.veltatec.mis.plugins.desk.users.service.dto.ModuleGroup;
import su.veltatec.mis.plugins.desk.users.service.dto.Organization;
import su.veltatec.mis.plugins.desk.users.service.dto.Staff;
import su.veltatec.mis.plugins.desk.users.service.dto.UserPermission;
import su.veltatec.mis.plugins.desk.users.service.dto.UsersDict;

public class UsersView extends StackPane {
    private User userInfo;
    private BorderPane mainPane;
    private HBox waitControlBox;
    /**
     * Created by the constructor; every load, delete and save in this view goes through this one
     * instance.
     */
    private final AdministrationService service;

    private final ObservableList<Organization> organizationObservableList = FXCollections.observableArrayList();
    private final ObservableList<su.veltatec.mis.plugins.desk.users.service.dto.User> userObservableList = FXCollections.observableArrayList();
    private PermissionControl permissionControl;
    private ComboBox<Organization> orgComboBox;
    private TableView<su.veltatec.mis.plugins.desk.users.service.dto.User> usersTableView;
    /**
     * Created once and then cleared and refilled in place on each load, so the reference handed to
     * UserInfoView and PermissionControl stays the one this view updates.
     */
    private List<ModuleGroup> moduleGroupList;
    private List<Staff> staffList;
    /**
     * The table shows sortedUser, which wraps filteredUser, which wraps userObservableList, so
     * refilling the base list updates the table while the current filter and sort stay applied.
     */
    private FilteredList<su.veltatec.mis.plugins.desk.users.service.dto.User> filteredUser;
    private SortedList<su.veltatec.mis.plugins.desk.users.service.dto.User> sortedUser;
    // Number of the latest change of the checked users; an answer for an earlier one is dropped.
    private long permissionRequest;

    public UsersView(AppContext context) {
        service = new AdministrationService();
        // The signed-in user, whose right codes decide which organizations are offered, whether
        // admin permissions are hidden, and who may be deleted.
        userInfo = context.getUserInfo();
        moduleGroupList = new ArrayList<>();
        staffList = new ArrayList<>();
        // Nothing is loaded here; the overlay stays hidden until hasStarted or an organization
        // choice starts a request.
        initControls();
    }

    private void initControls() {
        mainPane = new BorderPane();
        // mainPane is added to the StackPane before waitControlBox, so the spinner box is drawn on
        // top of the form when it is made visible.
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
        VBox usersVBox = new VBox();
        usersVBox.setSpacing(10);
        usersVBox.setPadding(new Insets(10));
        mainPane.setLeft(usersVBox);
        HBox orgHBox = new HBox();
        orgHBox.setSpacing(10);
        Label orgLabel = new Label("Организация:");
        orgComboBox = new ComboBox<>();
        orgComboBox.setItems(organizationObservableList);
        orgComboBox.setPrefWidth(400);
        orgComboBox.setOnAction(this::orgComboOnAction);
        orgHBox.getChildren().addAll(orgLabel, orgComboBox);
        usersVBox.getChildren().add(orgHBox);

        ToolBar usersToolBar = new ToolBar();
        usersVBox.getChildren().add(usersToolBar);
        Button addUserButton = new Button();
        addUserButton.setOnAction(this::addUserButtonOnAction);
        addUserButton.setGraphic(new ImageView("/ui/icons/add15x15.png"));
        Button editUserButton = new Button();
        editUserButton.setOnAction(this::editUserButtonOnAction);
        editUserButton.setGraphic(new ImageView("/ui/icons/edit15x15.png"));
        Button deleteUserButton = new Button();
        deleteUserButton.setOnAction(this::deleteUserButtonOnAction);
        deleteUserButton.setGraphic(new ImageView("/ui/icons/delete15x15.png"));
        usersToolBar.getItems().addAll(addUserButton, editUserButton, deleteUserButton);
        TextField filterUsersTextField = new TextField();
        filterUsersTextField.setPrefWidth(375);
        // The predicate is rebuilt on each keystroke and filteredUser is assigned by the time any
        // text is typed. Matching ignores case and looks for a substring in login, staff name,
        // separate department, department name or post name. For example, typing "nurse" keeps a
        // row whose post name is "Head Nurse" and hides the rest.
        filterUsersTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredUser.setPredicate(su -> {
               if (newValue == null || newValue.isEmpty())
                   return true;
               if (su.getLogin().toLowerCase().contains(newValue.toLowerCase()) |
                   su.getUserProfile().getStaff().getName().toLowerCase().contains(newValue.toLowerCase()) |
                   su.getUserProfile().getStaff().getSeparateDepart().toLowerCase().contains(newValue.toLowerCase()) |
                   su.getUserProfile().getStaff().getDepartName().toLowerCase().contains(newValue.toLowerCase()) |
                   su.getUserProfile().getStaff().getPostName().toLowerCase().contains(newValue.toLowerCase()))
                   return true;
                  else
                   return false;
            });
        });
        usersToolBar.getItems().add(filterUsersTextField);

        usersTableView = new TableView<>();
        filteredUser = new FilteredList<>(userObservableList, p -> true);
        sortedUser = new SortedList<>(filteredUser);
        // Binding to the table's comparator lets header clicks reorder sortedUser; the base list
        // itself is never reordered.
        sortedUser.comparatorProperty().bind(usersTableView.comparatorProperty());
        usersTableView.setItems(sortedUser);
        usersTableView.setPrefSize(-1, -1);
        usersTableView.setPlaceholder(new Label(""));
        usersTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        usersTableView.setOnMouseClicked((MouseEvent event) -> {
            // A plain click clears every check, hidden rows too, and then checks only the selected
            // row. A multi-user selection built with the checkboxes is lost on any click in the table.
            userObservableList.stream().forEach(su -> su.setCheckedProperty(false));
            // A click on empty table space leaves no selection, so every check is cleared and the
            // permission panel keeps whatever it showed before.
            if(usersTableView.getSelectionModel().getSelectedItem() == null) return;
            usersTableView.getSelectionModel().getSelectedItem().setCheckedProperty(true);
            List<UserPermission> userPermissionsList = usersTableView.getSelectionModel().getSelectedItem().getUserProfile().getUserPermissionList();
            permissionControl.setUserPermission(userPermissionsList);
            // The first click of a double-click has already checked the row and shown its
            // permissions; the second click also opens the editor for it.
            if(event.getClickCount() == 2) {
                if(usersTableView.getSelectionModel().getSelectedItem() == null) return;
                showUserInfo(usersTableView.getSelectionModel().getSelectedItem());
            }
        });
        // The id column is kept but hidden, so the id is still read through the "id" property.
        TableColumn<su.veltatec.mis.plugins.desk.users.service.dto.User, Long> userIdCol = new TableColumn("id");
        userIdCol.setCellValueFactory(new PropertyValueFactory<>("id"));
        userIdCol.setVisible(false);
        TableColumn<su.veltatec.mis.plugins.desk.users.service.dto.User, String> userCol = new TableColumn("Пользователь");
        userCol.setCellValueFactory((new PropertyValueFactory<>("login")));
        userCol.setPrefWidth(150);
        TableColumn<su.veltatec.mis.plugins.desk.users.service.dto.User, String> staffCol = new TableColumn("Персонал");
        // The cell shows the userProfile object itself, so its text comes from that object's
        // toString.
        staffCol.setCellValueFactory((new PropertyValueFactory<>("userProfile")));
        staffCol.setPrefWidth(300);
        TableColumn<su.veltatec.mis.plugins.desk.users.service.dto.User, Boolean> checkedCol = new TableColumn("");
        // Returning the row's checked property keeps the box in step with checks set from code,
        // such as the clearing done by a table click.
        checkedCol.setCellValueFactory(f -> f.getValue().getCheckedProperty());
        // Each cell owns one CheckBox that is reused as the cell moves between rows. setSelected
        // in updateItem fires the listener below whenever the value changes, so checks changed
        // from code on visible rows also rerun the permission lookup.
        checkedCol.setCellFactory(tc -> {
            CheckBox checkBox = new CheckBox();
            TableCell<su.veltatec.mis.plugins.desk.users.service.dto.User, Boolean> cell = new TableCell<>(){
                @Override
                public void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    if (empty) {
                        setGraphic(null);
                    } else {
                        checkBox.setSelected(item);
                        setGraphic(checkBox);
                    }
                }
            };
            // With one checked user its permissions are shown; otherwise the permissions common to all checked users
            checkBox.selectedProperty().addListener((observable, wasSelected, isSelected) -> {
                if(isSelected)
                    cell.getTableRow().getItem().setCheckedProperty(true);
                    else
                    cell.getTableRow().getItem().setCheckedProperty(false);

                    // One checked user shows that user's own permission list. Zero or several
                    // checked users ask the service for the common permissions of those ids, and
                    // an empty list is sent when nothing is checked. Users hidden by the filter
                    // count too, since the save gives the panel's permissions to them as well.
                    long request = ++permissionRequest;
                    // Only the count is compared, so two checks followed by one uncheck switch
                    // back to that user's own list without a service call.
                    if(userObservableList.stream().filter(su.veltatec.mis.plugins.desk.users.service.dto.User::isCheckedProperty).count() == 1) {
                        List<su.veltatec.mis.plugins.desk.users.service.dto.User> checkedUsers = userObservableList.stream().filter(su.veltatec.mis.plugins.desk.users.service.dto.User::isCheckedProperty).collect(Collectors.toList());
                        permissionControl.setUserPermission(checkedUsers.get(0).getUserProfile().getUserPermissionList());
                    } else {
                        List<Long> usersIds = userObservableList.stream().filter(su.veltatec.mis.plugins.desk.users.service.dto.User::isCheckedProperty).map(u -> u.getId()).collect(Collectors.toList());
                        // The answer arrives off the JavaFX thread. The overlay keeps the form,
                        // Save included, out of use until the answer is shown or the failure
                        // reported; an answer overtaken by a later change of the checks is dropped.
                        showWaitingControl();
                        service.commonUserPermission(usersIds)
                                .thenAccept(v -> Platform.runLater(() -> {
                                    // The request number was captured before the call. Only the
                                    // JavaFX thread changes permissionRequest, so this comparison
                                    // sees the latest change.
                                    if (request == permissionRequest) permissionControl.setUserPermission(v);
                                    hideWaitingControl();
                                }))
                                .exceptionally(this::handleException);
                    }
            });
            return cell ;
        });
        checkedCol.setEditable(true);
        checkedCol.setPrefWidth(50);
        usersTableView.setEditable(true);
        // Cell selection is turned on, yet getSelectedItem still returns the row's user, which the
        // click and toolbar handlers depend on.
        usersTableView.getSelectionModel().cellSelectionEnabledProperty().set(true);

        usersTableView.getColumns().addAll(checkedCol, userIdCol, userCol, staffCol);
        usersVBox.getChildren().add(usersTableView);
        VBox.setVgrow(usersTableView, Priority.ALWAYS);
        // The listeners above refer to permissionControl, but they only run after user input, by
        // which time this assignment has been made.
        permissionControl = new PermissionControl();
        mainPane.setCenter(permissionControl);

        ToolBar toolBar = new ToolBar();
        Button saveButton = new Button("Сохранить");
        saveButton.setOnAction(this::saveButtonOnAction);
        toolBar.getItems().add(saveButton);
        mainPane.setBottom(toolBar);
    }

    /**
     * Disabling mainPane blocks input to the whole form, buttons and table included, until
     * hideWaitingControl undoes all three steps.
     */
    public void showWaitingControl() {
        mainPane.setDisable(true);
        mainPane.setEffect(new GaussianBlur(7));
        waitControlBox.setVisible(true);
    }

    public void hideWaitingControl() {
        mainPane.setDisable(false);
        mainPane.setEffect(null);
        waitControlBox.setVisible(false);
    }

    /**
     * Passed to exceptionally, so it may run off the JavaFX thread; the alert is therefore posted
     * with runLater, and returning null completes the future with Void.
     */
    public Void handleException(Throwable exception)
    {
        Platform.runLater(()->{
            showErrorMessage(exception.getMessage());
        });
        return null;
    }

    /**
     * showAndWait blocks until the alert is dismissed, so the overlay lifts only after the user
     * has read the message.
     */
    private void showErrorMessage(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Квазар");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
        hideWaitingControl();
    }

    /**
     * The overlay stays up until setDict or the failure alert hides it.
     */
    public void hasStarted() {
        showWaitingControl();
        service.getUsersDict()
                .thenAccept(v -> Platform.runLater(() -> setDict(v)))
                .exceptionally(this::handleException);
    }

    private void setDict(UsersDict dict) {
        moduleGroupList.clear();
        // The group objects from the dictionary are kept, so removals made by hideAdminPermissions
        // affect the lists this view later passes to UserInfoView.
        moduleGroupList.addAll(dict.getModuleGroupList());
        organizationObservableList.clear();
        // Without this right only the user's own organization is offered and admin permissions are hidden
        if(userInfo.getProfile().getUserRightList().stream().noneMatch(r -> r.getCode().equals("ПОЛЬЗР"))) {
            hideAdminPermissions();
            // Example: if the signed-in user's organization has id 5, only organization 5 is
            // offered. Setting it as the combo value fires the combo's action and so loads that
            // organization's users at once. If no organization matches, the combo stays empty and
            // nothing more is loaded.
            Organization org = dict.getOrganizationList().stream().filter(o -> o.getId() == userInfo.getProfile().getOrg().getId()).findFirst().orElse(null);
            if(org != null) {
                organizationObservableList.add(org);
                orgComboBox.setValue(org);
            }

        } else {
            organizationObservableList.addAll(dict.getOrganizationList());
        }
        // For users without the right, admin permissions are removed before the panel receives the
        // groups, so the panel never lists them.
        permissionControl.setDict(moduleGroupList);
        hideWaitingControl();
    }

    /**
     * Admin entries are collected first and removed afterwards, so each group's list is not
     * changed while it is being streamed.
     */
    private void hideAdminPermissions() {
        for (ModuleGroup mg : moduleGroupList) {
            List<UserPermission> adminPerm = mg.getUserPermissionList().stream().filter(p -> p.isAdmin()).collect(Collectors.toList());
            for (UserPermission p : adminPerm)
                mg.getUserPermissionList().remove(p);
        }
    }

    /**
     * A null user opens the editor for a new user. Without a chosen organization nothing opens,
     * since the editor needs one.
     */
    private void showUserInfo(su.veltatec.mis.plugins.desk.users.service.dto.User user) {
        if(orgComboBox.getValue() == null) return;
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        // The window is application-modal and showAndWait blocks here, so the reload below runs
        // only after the editor closes, whether or not anything was saved.
        window.initModality(Modality.APPLICATION_MODAL);
        UserInfoView userInfoView = new UserInfoView(moduleGroupList, staffList, user, window, orgComboBox.getValue(), permissionControl);
        Scene scene = new Scene(userInfoView,800, 600);
        window.setScene(scene);
        window.showAndWait();
        getDataByOrg();
    }

    private void addUserButtonOnAction(ActionEvent actionEvent) {
        showUserInfo(null);
    }

    private void editUserButtonOnAction(ActionEvent actionEvent) {
        if(usersTableView.getSelectionModel().getSelectedItem() == null) return;
        showUserInfo(usersTableView.getSelectionModel().getSelectedItem());
    }

    private void deleteUserButtonOnAction(ActionEvent actionEvent) {
        if(usersTableView.getSelectionModel().getSelectedItem() == null) return;
        // The confirmation comes first. Then a signed-in user who holds right code ПОЛЬЗ is
        // refused deletion of any user whose permissions include code АДМСИС.
        if(MessageBox.Show("Квазар", String.format("Удаление пользователя: %s. Данная операция необратима. Продолжить?", usersTableView.getSelectionModel().getSelectedItem().getLogin()), Alert.AlertType.CONFIRMATION)) {
            if(userInfo.getProfile().getUserRightList().stream().anyMatch(r -> r.getCode().equals("ПОЛЬЗ"))
                    && usersTableView.getSelectionModel().getSelectedItem().getUserProfile().getUserPermissionList().stream().anyMatch(p -> p.getCode().equals("АДМСИС"))) {
                Alert cantDeleteAdmin = new Alert(Alert.AlertType.WARNING);
                cantDeleteAdmin.setTitle("Квазар");
                cantDeleteAdmin.setHeaderText(null);
                cantDeleteAdmin.setContentText("Вы не можете удалить администратора системы");
                cantDeleteAdmin.showAndWait();
            } else {
                // This call shows no overlay. On success the organization's data is reloaded,
                // which drops the deleted row.
                service.deleteUser(usersTableView.getSelectionModel().getSelectedItem().getId())
                        .thenAccept(v -> Platform.runLater(() -> getDataByOrg()))
                        .exceptionally(this::handleException);
            }
        }
    }

    private void orgComboOnAction(ActionEvent actionEvent) {
        getDataByOrg();
    }

    private void getDataByOrg() {
        // With no organization chosen there is nothing to load, and the overlay is not shown.
        if(orgComboBox.getValue() == null) return;
        showWaitingControl();
        service.getDataByOrg(orgComboBox.getValue().getId())
                .thenAccept(v -> Platform.runLater(() -> setDataByOrg(v)))
                .exceptionally(this::handleException);
    }

    private void setDataByOrg(DataByOrg data) {
        // The rows are replaced by new objects from the service, so checks and selection from
        // before the reload are lost. The filter and sort still apply to the new rows.
        userObservableList.clear();
        userObservableList.addAll(data.getUserList());
        staffList.clear();
        staffList.addAll(data.getStaffList());
        hideWaitingControl();
    }

    public PermissionControl getPermissionControl() {
        return permissionControl;
    }

    private void saveButtonOnAction(ActionEvent event) {
        saveData();
    }

    private void saveData() {
        // Every checked user is saved, including rows hidden by the filter. With nothing checked
        // an empty list is sent.
        List<su.veltatec.mis.plugins.desk.users.service.dto.User> userListToSave = userObservableList.stream().filter(u -> u.isCheckedProperty()).collect(Collectors.toList());
        List<UserPermission> userPermissions = permissionControl.getUserPermission();
        // Each checked user receives the same list object taken from the panel, so all of them end
        // up with identical permissions.
        userListToSave.forEach(u -> u.getUserProfile().setUserPermissionList(userPermissions));
        // No overlay is shown while saving. On success the organization's users are reloaded, so
        // the table shows the saved state.
        service.saveUserList(userListToSave).thenAccept(v -> Platform.runLater(this::getDataByOrg))
                .exceptionally(this::handleException);
    }
}
