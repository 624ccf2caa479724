/*
 * Builds a JavaFX pane that lists roles in a table with a checkbox column, a name filter and two
 * buttons that check or uncheck every visible row. All roles sit in one observable list, which is
 * wrapped by a FilteredList driven by the text field and then by a SortedList bound to the table's
 * column sort. The table shows only the sorted view. setRoles refills the backing list and
 * clearRoles empties it, and the filter and sort follow on their own.
 */
package su.veltatec.mis.plugins.desk.roles;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import su.veltatec.mis.plugins.desk.roles.service.dto.Role;

public class RolesControl extends StackPane {

    /**
     * Backing list owned by this control, which is only cleared and refilled, never replaced, so
     * the filtered and sorted wrappers built in init stay attached to it.
     */
    private final ObservableList<Role> rolesObservableList = FXCollections.observableArrayList();
    /**
     * Both wrappers are assigned in init, which the constructor calls, so the filter listener and
     * the check buttons can rely on them.
     */
    private FilteredList<Role> filteredRole;
    private SortedList<Role> sortedRole;

    public RolesControl() {
        init();
    }

    private void init() {
        BorderPane mainPane = new BorderPane();
        getChildren().add(mainPane);
        VBox rolesVBox = new VBox();
        rolesVBox.setSpacing(10);
        rolesVBox.setPadding(new Insets(10));
        mainPane.setCenter(rolesVBox);

        HBox moduleGroupHBox = new HBox();
        moduleGroupHBox.setSpacing(10);

        ToolBar rolesToolBar = new ToolBar();
        rolesVBox.getChildren().add(rolesToolBar);
        Button rolesCheckedAllButton = new Button();
        rolesCheckedAllButton.setOnAction(event -> checkedAllroles());
        rolesCheckedAllButton.setGraphic(new ImageView("/ui/icons/check215x15.png"));
        Button rolesUncheckedAllButton = new Button();
        rolesUncheckedAllButton.setOnAction(event -> uncheckedAllroles());
        rolesUncheckedAllButton.setGraphic(new ImageView("/ui/icons/uncheck15x15.png"));
        TextField rolesFilterTextField = new TextField();
        rolesFilterTextField.setPrefWidth(360);
        // An empty or null text shows every row; otherwise a case-insensitive substring match on
        // getName decides, so "adm" keeps a role named "Admin". filteredRole is assigned further
        // down, but this lambda runs only after a text change, by which time it is set.
        rolesFilterTextField.textProperty().addListener((observable, oldValue, newValue) -> filteredRole.setPredicate(role -> {
            if (newValue == null || newValue.isEmpty()) {
                return true;
            }
            if (role.getName().toLowerCase().contains(newValue.toLowerCase())) {
                return true;
            }
            return false;
        }));
        rolesToolBar.getItems().addAll(rolesCheckedAllButton, rolesUncheckedAllButton, rolesFilterTextField);

        TableView<Role> rolesTableView = new TableView<>();
        filteredRole = new FilteredList<>(rolesObservableList, p -> true);
        sortedRole = new SortedList<>(filteredRole);
        // Binding to the table's comparator makes header clicks re-sort the SortedList, and giving
        // the table sortedRole instead of the raw list lets it sort without reordering the backing
        // list.
        sortedRole.comparatorProperty().bind(rolesTableView.comparatorProperty());
        rolesTableView.setItems(sortedRole);
        rolesTableView.setPrefSize(-1, -1);
        // An empty label replaces the default placeholder text shown when no rows match.
        rolesTableView.setPlaceholder(new Label(""));
        rolesTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        // The id column is hidden, but it is kept in the column list and still reads the id
        // property.
        TableColumn<Role, Long> rolesIdCol = new TableColumn<>("id");
        rolesIdCol.setVisible(false);
        rolesIdCol.setCellValueFactory(new PropertyValueFactory<>("id"));

        TableColumn<Role, String> roleNameCol = new TableColumn<>("Название");
        roleNameCol.setCellValueFactory(new PropertyValueFactory<>("role"));
        roleNameCol.setPrefWidth(300);

        TableColumn<Role, String> roleDescrCol = new TableColumn<>("Описание");
        roleDescrCol.setCellValueFactory(new PropertyValueFactory<>("description"));
        roleDescrCol.setPrefWidth(500);

        TableColumn<Role, Boolean> checkedCol = new TableColumn<>("");
        // The cell value is the role's own checked property, so ticking a box writes straight into
        // the Role. CheckBoxTableCell lets the user edit only when both the column and the table
        // are editable, and both are set here.
        checkedCol.setCellValueFactory(cellData -> cellData.getValue().getCheckedProperty());
        checkedCol.setCellFactory(column -> new CheckBoxTableCell());
        checkedCol.setEditable(true);
        checkedCol.setPrefWidth(50);

        rolesTableView.setEditable(true);
        rolesTableView.getSelectionModel().cellSelectionEnabledProperty().set(true);

        rolesTableView.getColumns().addAll(checkedCol, rolesIdCol, roleNameCol, roleDescrCol);
        rolesVBox.getChildren().add(rolesTableView);
        VBox.setVgrow(rolesTableView, Priority.ALWAYS);
    }

    /**
     * Works on sortedRole, so only rows that pass the current filter are unchecked, and roles
     * hidden by the filter keep their state.
     */
    private void uncheckedAllroles() {
        sortedRole.stream().forEach(r -> r.setCheckedProperty(false));
    }

    /**
     * The same as above: only the visible, filtered rows are checked.
     */
    private void checkedAllroles() {
        sortedRole.stream().forEach(r -> r.setCheckedProperty(true));
    }

    /**
     * Clears first and then adds, so the given roles replace whatever was shown before, and the
     * current filter text and sort order apply to them at once.
     */
    public void setRoles(Collection<Role> roles) {
        rolesObservableList.clear();
        rolesObservableList.addAll(roles);
    }

    public void clearRoles() {
        rolesObservableList.clear();
    }

}
