/*
 * Shows one staff member's name, post and departments above a table of roles with check boxes, and
 * sends the ids of the checked roles to the server on save. The constructor copies the given roles
 * into rolesObservableList. init wraps that list in a FilteredList driven by the filter field and
 * a SortedList bound to the table's column sorting. Each row's check box edits the Role's checked
 * property, so the save handler reads the ticks straight from the roles. Two public methods toggle
 * a spinner overlay stacked above the main pane.
 */
package su.veltatec.mis.plugins.desk.roles;

import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import su.veltatec.mis.plugins.desk.roles.service.AdministrationService;
import su.veltatec.mis.plugins.desk.roles.service.dto.Role;
import su.veltatec.mis.plugins.desk.roles.service.dto.Staff;

public class StaffInfoView extends StackPane{
    private final AdministrationService service;
    /**
     * Source list for the table; it always holds every role passed in, whatever the filter shows,
     * and it is what the save handler reads.
     */
    private final ObservableList<Role> rolesObservableList = FXCollections.observableArrayList();
    private BorderPane mainPane;
    private HBox waitControlBox;
    private TableView<Role> rolesTableView;
    private final Stage window;
    private Staff staff;
    private List<Role> roles;
    /**
     * Wraps rolesObservableList; its predicate is replaced on each edit of the filter field.
     */
    private FilteredList<Role> filteredRole;
    /**
     * Sorts the filtered view by the table's current column order; the table displays this list
     * and the check-all buttons walk it.
     */
    private SortedList<Role> sortedRole;

    public StaffInfoView(Stage window, Staff staff, List<Role> roles){
        super();
        this.window = window;
        this.staff = staff;
        this.roles = roles;
        service = new AdministrationService();
        // Runs before init, which works because the field initializer has already created
        // rolesObservableList; the FilteredList built in init sees these roles from the start.
        setRoleList(roles);
        init();
    }

    private void init() {
        mainPane = new BorderPane();
        this.getChildren().add(mainPane);
        ProgressIndicator waitControl = new ProgressIndicator();
        waitControl.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
        waitControl.setPrefSize(50, 50);
        waitControlBox = new HBox(waitControl);
        waitControlBox.setAlignment(Pos.CENTER);
        waitControlBox.setSpacing(10);
        waitControlBox.setPadding(new Insets(5));
        // mainPane was added first and this box second, so the spinner draws above the form when
        // shown; it starts hidden.
        this.getChildren().add(waitControlBox);
        waitControlBox.setVisible(false);

        VBox vBox = new VBox();
        vBox.setPadding(new Insets(10));
        vBox.setSpacing(10);
        mainPane.setTop(vBox);

        GridPane gridPane = new GridPane();
        gridPane.setGridLinesVisible(false);
        gridPane.setHgap(10.0);
        gridPane.setVgap(20.0);
        gridPane.setPrefSize(-1, -1);
        vBox.getChildren().add(gridPane);

        Text fullnameText = new Text(String.format("%s \n\n", this.staff.getName()));
        fullnameText.setFont(Font.font("veranda", FontWeight.BOLD, FontPosture.REGULAR, 30));
        Text postText = new Text(String.format("%s \n", this.staff.getPostName()));
        postText.setFont(Font.font("veranda", FontWeight.BOLD, FontPosture.REGULAR, 20));
        Text separateDepartText = new Text(String.format("Обособленное подразделение: %s \n\n", this.staff.getSeparateDepart()));
        separateDepartText.setFont(Font.font("veranda", FontWeight.BOLD, FontPosture.REGULAR, 15));
        Text departText = new Text(String.format("Подразделение: %s", this.staff.getDepartName()));
        departText.setFont(Font.font("veranda", FontWeight.BOLD, FontPosture.REGULAR, 15));

        gridPane.add(fullnameText, 0, 0);
        gridPane.add(postText, 0, 0);
        gridPane.add(separateDepartText, 0, 1);
        gridPane.add(departText, 0, 1);
        
        VBox rolesVBox = new VBox();
        rolesVBox.setSpacing(10);
        rolesVBox.setPadding(new Insets(10));
        mainPane.setCenter(rolesVBox);

        ToolBar rolesToolBar = new ToolBar();
        Button rolesCheckedAllButton = new Button();
        rolesCheckedAllButton.setOnAction(event -> checkedAllroles());
        rolesCheckedAllButton.setGraphic(new ImageView("/ui/icons/check215x15.png"));
        Button rolesUncheckedAllButton = new Button();
        rolesUncheckedAllButton.setOnAction(event -> uncheckedAllroles());
        rolesUncheckedAllButton.setGraphic(new ImageView("/ui/icons/uncheck15x15.png"));
        TextField rolesFilterTextField = new TextField();
        rolesFilterTextField.setPrefWidth(360);
        // The listener reads filteredRole only when the text changes, by which time init has
        // assigned it. The match is a case-insensitive substring test on the role name: typing
        // "adm" keeps a role named "Admin", and clearing the field shows every role again.
        rolesFilterTextField.textProperty().addListener((observable, oldValue, newValue) -> filteredRole.setPredicate(role -> {
            if(newValue == null || newValue.isEmpty())
                return true;
            if(role.getName().toLowerCase().contains(newValue.toLowerCase()))
                return true;
            return false;
        }));

        rolesToolBar.getItems().addAll(rolesCheckedAllButton, rolesUncheckedAllButton, rolesFilterTextField);
        rolesVBox.getChildren().add(rolesToolBar);

        rolesTableView = new TableView<>();
        // The initial predicate lets every role through, so the full list shows until something is
        // typed.
        filteredRole = new FilteredList<Role>(rolesObservableList, item -> true);
        sortedRole = new SortedList<>(filteredRole);
        // Binding to the table's comparator makes header clicks reorder only this view;
        // rolesObservableList keeps its original order.
        sortedRole.comparatorProperty().bind(rolesTableView.comparatorProperty());
        rolesTableView.setItems(sortedRole);
        rolesTableView.setPrefSize(-1, -1);
        rolesTableView.setPlaceholder(new Label(""));
        rolesTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        TableColumn<Role, Long> rolesIdCol = new TableColumn<>("id");
        rolesIdCol.setVisible(false);
        rolesIdCol.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<Role, String> roleNameCol = new TableColumn<>("Название");
        roleNameCol.setCellValueFactory(new PropertyValueFactory<>("role"));
        roleNameCol.setPrefWidth(300.0);

        TableColumn<Role, String> roleDescrCol = new TableColumn<>("Описание");
        roleDescrCol.setCellValueFactory(new PropertyValueFactory<>("description"));
        roleDescrCol.setPrefWidth(500.0);

        TableColumn<Role, Boolean> checkedCol = new TableColumn<>("");
        // CheckBoxTableCell binds its box to the property returned here, so ticking a row updates
        // the Role that the save handler later reads through isCheckedProperty.
        checkedCol.setCellValueFactory(cellData -> cellData.getValue().getCheckedProperty());
        checkedCol.setCellFactory(column -> new CheckBoxTableCell<>());
        checkedCol.setEditable(true);
        checkedCol.setPrefWidth(50);

        // Both the table and the check column must be editable, or CheckBoxTableCell shows its
        // boxes disabled.
        rolesTableView.setEditable(true);
        rolesTableView.getSelectionModel().cellSelectionEnabledProperty().set(true);
        rolesTableView.getColumns().addAll(checkedCol, rolesIdCol, roleNameCol, roleDescrCol);
        rolesVBox.getChildren().add(rolesTableView);
        VBox.setVgrow(rolesTableView, Priority.ALWAYS);

        ToolBar toolBar = new ToolBar();
        Button saveButton = new Button("Сохранить");
        saveButton.setOnAction(event -> saveButtonOnAction(event));
        Button closeButton = new Button("Закрыть");
        closeButton.setOnAction(event -> window.close());
        toolBar.getItems().addAll(saveButton, closeButton);
        mainPane.setBottom(toolBar);

    }

    private void saveButtonOnAction(ActionEvent actionEvent) {
        // Collects ids from the full source list, not the filtered view, so checked roles hidden
        // by the filter are still saved. Example: roles 1 (checked), 2 (unchecked) and 3 (checked,
        // filtered out) send [1, 3].
        service.changeRolesForStaff(staff.getId(),
                rolesObservableList.stream()
                        .filter(r -> r.isCheckedProperty())
                        .map(r -> r.getId())
                        .collect(Collectors.toList()));
        // The window closes right after the request is queued; the returned stage is not waited
        // on, so its outcome is not shown here.
        window.close();

    }

    private void uncheckedAllroles() {
        // Walks sortedRole, so only roles passing the current filter are unchecked; hidden roles
        // keep their state.
        sortedRole.forEach(r -> r.setCheckedProperty(false));
    }

    private void checkedAllroles() {
        // Like the uncheck action, this touches only the roles the filter currently shows.
        sortedRole.forEach(r -> r.setCheckedProperty(true));
    }

    private void setRoleList(List<Role> roles) {
        rolesObservableList.addAll(roles);
    }

    /**
     * Disables and blurs the form and shows the spinner above it; hideWaitingControl undoes all
     * three steps.
     */
    public void showWaitingControl() {
        mainPane.setDisable(true);
        mainPane.setEffect(new GaussianBlur(7));
        this.waitControlBox.setVisible(true);
    }

    public void hideWaitingControl() {
        mainPane.setDisable(false);
        // Clearing the effect removes the blur set by showWaitingControl.
        mainPane.setEffect(null);
        this.waitControlBox.setVisible(false);
    }
}
