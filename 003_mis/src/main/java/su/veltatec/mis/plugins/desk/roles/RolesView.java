/*
 * Lets a user pick an organization, check one or more of its staff and assign roles to them. The
 * view stacks a border pane under a spinner overlay that blurs and disables the pane during loads;
 * the pane holds the organization box, a filterable staff table, the roles panel and a save bar.
 * Every service call except the save is awaited on the calling thread, so the UI waits for each
 * answer. The shared list allRoles carries each role's checked state from row clicks and checkbox
 * toggles to the save request, while the checked flags on Staff rows pick who receives those
 * roles. hasStarted must be called after construction to load the organizations.
 */
package su.veltatec.mis.plugins.desk.roles;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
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
import javafx.scene.control.ContentDisplay;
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
import su.veltatec.mis.plugins.desk.roles.service.AdministrationService;
import su.veltatec.mis.plugins.desk.users.service.dto.Organization;
import su.veltatec.mis.plugins.desk.roles.service.dto.Role;
import su.veltatec.mis.plugins.desk.roles.service.dto.Staff;

public class RolesView extends StackPane {

    private User userInfo;
    private final AdministrationService service;

    private BorderPane mainPane;
    private HBox waitControlBox;
    private RolesControl rolesControl;
    private TableView<Staff> staffTableView;
    private ComboBox<Organization> orgComboBox;
    private TableColumn<Staff, String> staffCol;
    private TableColumn<Staff, Long> staffIdCol;
    private TableColumn<Staff, Boolean> checkedCol;

    /**
     * Holds every staff member of the chosen organization; it feeds filteredStaff, which feeds
     * sortedStaff, which the table shows, so changes here reach the table through both wrappers.
     */
    private ObservableList<Staff> staffObservableList = FXCollections.observableArrayList();
    private final ObservableList<Organization> organizationObservableList = FXCollections.observableArrayList();
    private FilteredList<Staff> filteredStaff;
    private SortedList<Staff> sortedStaff;
    private List<Staff> staffList;

    /**
     * Role objects whose checked flags are rewritten by row clicks and checkbox toggles and read
     * by the save; the roles panel is handed this same list.
     */
    private List<Role> allRoles = new ArrayList<>();
    /**
     * Last answer of getRolesForStaff; only setRolesForStaff writes it.
     */
    private List<Role> rolesForUser;

    public RolesView(AppContext context) {
        service = new AdministrationService();
        userInfo = context.getUserInfo();
        staffList = new ArrayList<>();
        try {
            // This blocks until all roles arrive. If the call fails, the error is only printed and
            // allRoles stays an empty list, so later clicks, toggles and saves find no roles.
            allRoles = service.getAllRoles().toCompletableFuture().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Controls are built after the role load, so allRoles is already set when any handler
        // first runs.
        initControls();

    }
    private void initControls() {
        mainPane = new BorderPane();
        this.getChildren().add(mainPane);
        // панель  с индикатором ожидания
        // индикатор ожидания
        ProgressIndicator waitControl = new ProgressIndicator();
        waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        waitControl.setPrefSize(50,50);
        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10.0);
        waitControlBox.setPadding(new Insets((5.0)));
        // Added after mainPane, so the StackPane draws the spinner box on top of it.
        this.getChildren().add(waitControlBox);
        // скрыть ее пока
        waitControlBox.setVisible(false);

        VBox staffVBox = new VBox();
        staffVBox.setSpacing(10);
        staffVBox.setPadding(new Insets(10));
        mainPane.setLeft(staffVBox);

        HBox orgHBox = new HBox();
        orgHBox.setSpacing(10.0);
        Label orgLabel = new Label("Организация:");
        orgComboBox = new ComboBox();
        orgComboBox.setItems(organizationObservableList);
        orgComboBox.setPrefWidth(400);
        orgComboBox.setOnAction(event -> orgComboOnAction(event));
        orgHBox.getChildren().addAll(orgLabel, orgComboBox);
        staffVBox.getChildren().add(orgHBox);

        ToolBar staffToolBar = new ToolBar();
        staffVBox.getChildren().add(staffToolBar);

        Button editStaffButton = new Button();
        editStaffButton.setOnAction(event -> showStaffInfo(event));
        ImageView editStaffButtonImageView = new ImageView("/ui/icons/edit15x15.png");
        editStaffButton.setGraphic(editStaffButtonImageView);

        Button staffCheckedAllButton = new Button();
        staffCheckedAllButton.setOnAction(e -> checkedAllStaff());
        ImageView staffCheckedAllButtonImageView = new ImageView("/ui/icons/check215x15.png");
        staffCheckedAllButton.setGraphic(staffCheckedAllButtonImageView);

        Button staffUncheckedAllButton = new Button();
        staffUncheckedAllButton.setOnAction(e -> uncheckedAllStaff());
        ImageView staffUncheckedAllButtonImageView = new ImageView("/ui/icons/uncheck15x15.png");
        staffUncheckedAllButton.setGraphic(staffUncheckedAllButtonImageView);

        staffToolBar.getItems().addAll(editStaffButton, staffCheckedAllButton, staffUncheckedAllButton);

        TextField filterStaffTextField = new TextField();
        filterStaffTextField.setPrefWidth(375);
        // The filter keeps rows whose name, post name or department name contains the typed text,
        // ignoring case; empty text shows every row. The listener only swaps the predicate of
        // filteredStaff, so rows it hides keep their checked flags.
        filterStaffTextField.textProperty().addListener((obs, oldValue, newValue) -> {
                    filteredStaff.setPredicate(s -> {
                        if(newValue==null||newValue.isEmpty()) return true;
                        // The single | operator evaluates all three getters on every row, with no
                        // short-circuit.
                        if(s.getName().toLowerCase().contains(newValue.toLowerCase())
                                |s.getPostName().toLowerCase().contains(newValue.toLowerCase())
                                |s.getDepartName().toLowerCase().contains(newValue.toLowerCase()))
                        {
                            return true;
                        }
                        else return false;
                    });
                }
        );
        staffToolBar.getItems().add(filterStaffTextField);

        staffTableView=new TableView<>();
        // Starts with a predicate that passes every row, so the table is complete until something
        // is typed.
        filteredStaff = new FilteredList<>(staffObservableList, s -> true);
        sortedStaff  = new SortedList<>(filteredStaff);
        // Binding to the table's comparator lets header clicks sort sortedStaff without touching
        // the source list or the filter.
        sortedStaff.comparatorProperty().bind(staffTableView.comparatorProperty());
        staffTableView.setItems(sortedStaff);
        // -1 is Region.USE_COMPUTED_SIZE, so the table sizes from its content and the VBox grow
        // rule below.
        staffTableView.setPrefSize(-1,-1);
        staffTableView.setPlaceholder(new Label(""));
        staffTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // A single click loads the selected row's roles into the panel; a double click does that
        // and then opens the staff window.
        staffTableView.setOnMouseClicked(e -> {
            // A click first unchecks every staff row, hidden ones too, and then checks only the
            // selected one, so a plain click drops any multi-selection made with the checkboxes.
            staffObservableList.stream().forEach(s->{
                s.setCheckedProperty(false);
            });
            // A click that leaves nothing selected still clears every checkbox, but leaves
            // allRoles and the roles panel as they were.
            if (staffTableView.getSelectionModel().getSelectedItem() == null) {
                return;
            }
            staffTableView.getSelectionModel().getSelectedItem().setCheckedProperty(true);
            setRolesForStaff(staffTableView.getSelectionModel().getSelectedItem().getId());
            if (e.getClickCount() == 2) {
                // если не выбрали ничего, то ничего не делаем
                if (staffTableView.getSelectionModel().getSelectedItem() == null) {
                    return;
                }
                showStaffInfo();
            }
        });

        staffIdCol=new TableColumn("id");
        staffIdCol.setCellValueFactory(new PropertyValueFactory<>("id"));
        // The id column stays hidden, though it is still one of the table's columns.
        staffIdCol.setVisible(false);

        staffCol=new TableColumn("Персонал");
        staffCol.setCellValueFactory(new PropertyValueFactory<>("staff"));
        staffCol.setCellValueFactory(new PropertyValueFactory<>("staff"));
        staffCol.setPrefWidth(500);


        checkedCol = new TableColumn("");
        checkedCol.setCellValueFactory(
                cellData -> cellData.getValue().getCheckedProperty());
        // Each cell owns one CheckBox that it reuses for whatever row it shows next.
        checkedCol.setCellFactory(
                tc -> {
                    CheckBox checkBox = new CheckBox();
                    TableCell<Staff, Boolean> cell = new TableCell<Staff, Boolean>() {
                        @Override
                        public void updateItem(Boolean item, boolean empty) {
                            super.updateItem(item, empty);
                            if (empty) {
                                setGraphic(null);
                            } else {
                                // Setting the box here fires the toggle listener below whenever
                                // the value actually changes, which writes the flag back to the
                                // row and queries the service again.
                                checkBox.setSelected(item);
                                setGraphic(checkBox);
                            }
                        }
                    };

                    // Each checkbox toggle writes the new state back to the row's Staff. It then
                    // asks the service which roles belong to the staff now checked, hidden rows
                    // included as the save takes them too, and waits for the answer on the UI thread.
                    checkBox.selectedProperty().addListener((obs, wasSelected, isSelected) ->
                    {
                        if(isSelected) {
                            // The cell's current row item is the Staff whose flag changes, so a
                            // reused cell writes to the row it now shows.
                            cell.getTableRow().getItem().setCheckedProperty(true);
                        }
                        else {
                            cell.getTableRow().getItem().setCheckedProperty(false);
                        }
                        try {
                            List<Long> staffIds = staffObservableList.stream().
                                    filter(s -> s.isCheckedProperty()).
                                    map(s -> s.getId()).
                                    collect(Collectors.toList());
                            // When the last box is unchecked, an empty id list is still sent, and
                            // the answer is then ignored by the else branch below.
                            Set<Long> checkedRolesId = service.getAllRolesForFewStaffs(staffIds).toCompletableFuture().get();
                            // The roles panel is refreshed only while at least one row is
                            // checked. With none checked, all roles are unchecked in the model,
                            // but the panel keeps what it last showed.
                            if(staffObservableList.stream().filter(s->s.isCheckedProperty()).collect(Collectors.toList()).size()>=1){
                                allRoles.stream().forEach(ar -> {
                                    if(checkedRolesId.contains(ar.getId())) ar.setCheckedProperty(true);
                                    else ar.setCheckedProperty(false);
                                });
                                rolesControl.setRoles(allRoles);
                            }
                            else {
                                allRoles.stream().forEach(ar->ar.setCheckedProperty(false));
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }


                    }
                    );

                    // Graphic only, so the cell shows the checkbox and no text for the Boolean
                    // value.
                    cell.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    cell.setAlignment(Pos.CENTER);

                    return cell;
                }
        );
        checkedCol.setEditable(true);
        checkedCol.setPrefWidth(30);
        staffTableView.setEditable(true);

        // With cell selection on, getSelectedItem still returns the row's Staff, which the click
        // handler relies on.
        staffTableView.getSelectionModel().cellSelectionEnabledProperty().set(true);
        staffTableView.getColumns().addAll(checkedCol, staffIdCol, staffCol);
        staffVBox.getChildren().add(staffTableView);
        VBox.setVgrow(staffTableView, Priority.ALWAYS);

        rolesControl = new RolesControl();
        mainPane.setCenter(rolesControl);

        ToolBar toolBar = new ToolBar();
        Button saveButton = new Button("Сохранить");
        saveButton.setOnAction(e -> saveButtonOnAction(e));
        toolBar.getItems().add(saveButton);
        mainPane.setBottom(toolBar);

    }

    /**
     * Works on sortedStaff, so only rows passing the current filter change; hidden rows keep their
     * flags and still go into a save.
     */
    private void uncheckedAllStaff() {
        sortedStaff.stream().forEach(s -> {s.setCheckedProperty(false);});
    }

    /**
     * Like the uncheck button, this touches only filtered rows: with a filter showing 3 of 10
     * rows, just those 3 become checked.
     */
    private void checkedAllStaff() {
        sortedStaff.stream().forEach(s -> {s.setCheckedProperty(true);});
    }

    private void saveButtonOnAction(ActionEvent actionEvent) {
        // The save request takes the checked staff from the whole loaded list, so it includes rows
        // hidden by the filter. The roles sent are those checked in allRoles. The success alert
        // appears only once the server has accepted them; a failure shows a warning instead.
        service.changeManyStaffRoles(
                staffObservableList.stream().
                        filter(s->s.isCheckedProperty()).
                        map(r->r.getId()).
                        collect(Collectors.toList()),
                allRoles.stream().
                        filter(r->r.isCheckedProperty()).
                        map(r->r.getId()).
                        collect(Collectors.toList())
        ).thenAccept(v -> Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Загрузка ролей персонала");
            alert.setHeaderText(null);
            alert.setContentText("Дополнительные роли успешно присвоены");
            alert.showAndWait();
        })).exceptionally(this::handleException);
    }

    private void showStaffInfo(ActionEvent actionEvent) {
        showStaffInfo();
    }



    /**
     * Opens a modal window owned by the primary stage for the selected Staff, passing allRoles
     * with its current checked flags; showAndWait blocks until the window closes. Nothing in the
     * table or the roles panel is reloaded afterwards.
     */
    public void showStaffInfo () {
        // если не выбрали ничего, то ничего не делаем
        if (staffTableView.getSelectionModel().getSelectedItem() == null) { return; }
        Stage window = new Stage();
        window.setMaximized(false);
        window.initOwner(App.getApp().getPrimaryStage());
        window.initModality(Modality.APPLICATION_MODAL);

        StaffInfoView staffInfoView = new StaffInfoView(window, staffTableView.getSelectionModel().getSelectedItem(), allRoles);

        Scene scene = new Scene(staffInfoView, 800, 600);
        window.setScene(scene);
        window.showAndWait();

    }

    /**
     * Shows the spinner and loads the signed-in user's organizations; setOrgs hides the spinner
     * again in its finally block.
     */
    public void hasStarted() {
        showWaitingControl();
        setOrgs(userInfo.getId());

    }

    /**
     * Replaces the combo box contents with the user's organizations. On failure the list stays
     * cleared and a warning is shown; the spinner is hidden on either path.
     */
    private void setOrgs (long userId){
        try {
            organizationObservableList.clear();
            organizationObservableList.addAll(service.getOrganizationByUserId(userId).toCompletableFuture().get());
            orgComboBox.setItems(organizationObservableList);
        } catch (InterruptedException e) {
            e.printStackTrace();
            showErrorMessage("Ошибка сервера", e.getMessage());
            return;
        } catch (ExecutionException e) {
            e.printStackTrace();
            showErrorMessage("Ошибка сервера", e.getMessage());
            return;
        } finally {
            hideWaitingControl();
        }
    }

    /**
     * Clears and refills the staff list for one organization, waiting for the answer; on failure
     * the list stays empty. The filter predicate stays in place, so any typed text still applies
     * to the new rows.
     */
    private void setStaff (long orgId) {
        try {
            staffObservableList.clear();
            staffObservableList.addAll(service.getStaffByOrganizationId(orgId).toCompletableFuture().get());
        } catch (InterruptedException e) {
            e.printStackTrace();
            showErrorMessage("Ошибка сервера", e.getMessage());
            return;
        } catch (ExecutionException e) {
            e.printStackTrace();
            showErrorMessage("Ошибка сервера", e.getMessage());
            return;
        } finally {
            hideWaitingControl();
        }
    }

    /**
     * A null value returns before the spinner is shown, so nothing is cleared or loaded.
     */
    private void orgComboOnAction(ActionEvent event) {
        if (orgComboBox.getValue() == null) { return; }
        showWaitingControl();
        try {
            // The panel is emptied first so the previous organization's roles never stay on
            // screen; setStaff then hides the spinner in its finally block.
            rolesControl.clearRoles();
            setStaff(orgComboBox.getValue().getId());
            // The roles shown here come from a fresh getAllRoles call, not from allRoles, and
            // appear only if the organization has staff; an organization with none leaves the
            // panel empty.
            if (staffObservableList.size() !=0)
            rolesControl.setRoles(service.getAllRoles().toCompletableFuture().get());
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMessage("Ошибка сервера", e.getMessage());
        }

    }

    /**
     * Sets allRoles flags to match one staff member's roles by id and hands the list to the panel;
     * for example, if the service returns roles 2 and 5, only those two entries of allRoles end up
     * checked.
     */
    private void setRolesForStaff(long staffId) {
        try {
            rolesForUser = service.getRolesForStaff(staffId).toCompletableFuture().get();
            List<Long> rolesForUserIds = rolesForUser.stream().map(r->r.getId()).collect(Collectors.toList());
            allRoles.stream().forEach(role ->{
               if (rolesForUserIds.contains(role.getId())) role.setCheckedProperty(true);
               else role.setCheckedProperty(false);
            });
            // Also flags the Role objects in the service's answer; the panel is given allRoles,
            // not these.
            rolesForUser.stream().forEach(r->r.setCheckedProperty(true));
            rolesControl.setRoles(allRoles);
        } catch (InterruptedException e) {
            e.printStackTrace();
            showErrorMessage("Ошибка сервера", e.getMessage());
        } catch (ExecutionException e) {
            e.printStackTrace();
            showErrorMessage("Ошибка сервера", e.getMessage());
        }
    }

    /**
     * Disables and blurs the main pane with radius 7 and shows the spinner above it; the pane
     * stays disabled until hideWaitingControl runs.
     */
    void showWaitingControl () {
        mainPane.setDisable(true);
        mainPane.setEffect(new GaussianBlur(7));
        waitControlBox.setVisible(true);
    }

    void hideWaitingControl () {
        mainPane.setDisable(false);
        mainPane.setEffect(null);
        waitControlBox.setVisible(false);
    }

    /**
     * Called off the UI thread when a request fails; the warning is shown on the UI thread.
     */
    private Void handleException(Throwable exception) {
        Platform.runLater(() -> showErrorMessage("Ошибка сервера", exception.getMessage()));
        // Returning null lets exceptionally complete the chain with an empty Void result.
        return null;
    }

    /**
     * Shows a modal warning and, once it is closed, re-enables the main pane, so every error path
     * that reaches it also clears the spinner. The dialog text is the title argument.
     */
    private void showErrorMessage(String title, String message){
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Квазар");
        alert.setHeaderText(null);
        alert.setContentText(title);
        alert.showAndWait();
        hideWaitingControl();
    }


}
