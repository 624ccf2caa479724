/*
 * Shows a module-group selector above a filterable, sortable table of permissions, with a checkbox
 * on each row, and reports which permissions are checked. setDict copies the given groups and adds
 * a synthetic group with code "ВСЕ". That group holds every copied permission object, so a box
 * ticked while one group is shown is the same object listed under "ВСЕ". Choosing a group replaces
 * the table's source list; the filter field and column sorting act on it through a FilteredList
 * wrapped by a SortedList. setUserPermission and getUserPermission both read the "ВСЕ" group, so
 * setDict must run before them.
 */
package su.veltatec.mis.plugins.desk.users;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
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

import su.veltatec.mis.plugins.desk.users.service.dto.ModuleGroup;
import su.veltatec.mis.plugins.desk.users.service.dto.UserPermission;

public class PermissionControl extends StackPane {

    private final ObservableList<ModuleGroup> moduleGroupObservableList = FXCollections.observableArrayList();
    /**
     * Source list for the table: the permission list of the selected group, replaced wholesale on
     * each selection.
     */
    private final ObservableList<UserPermission> permissionObservableList = FXCollections.observableArrayList();
    /**
     * The copied groups with the "ВСЕ" group last; it stays null until setDict runs, so every
     * method that streams over it needs setDict first.
     */
    private List<ModuleGroup> moduleGroupList;
    private ComboBox<ModuleGroup> moduleGroupCombo;
    private TableView<UserPermission> permissionTableView;
    private FilteredList<UserPermission> userPermissionFilteredList;
    private SortedList<UserPermission> userPermissionSortedList;

    public PermissionControl() {
        init();
    }

    private void init() {
        BorderPane mainPane = new BorderPane();
        getChildren().add(mainPane);

        VBox permissionVBox = new VBox();
        permissionVBox.setSpacing(10);
        permissionVBox.setPadding(new Insets(10));
        mainPane.setCenter(permissionVBox);

        //фильтр по Группе Прав
        HBox moduleGroupHBox = new HBox();
        moduleGroupHBox.setSpacing(10);
        Label moduleGroupLabel = new Label("Группа:");
        moduleGroupCombo = new ComboBox<>();
        moduleGroupCombo.setItems(moduleGroupObservableList);
        moduleGroupCombo.setPrefWidth(420);
        moduleGroupCombo.setOnAction(event -> moduleGroupComboOnAction(event));
        moduleGroupHBox.getChildren().addAll(moduleGroupLabel, moduleGroupCombo);
        permissionVBox.getChildren().add(moduleGroupHBox);

        //панель инструментов, фильтр и таблица с правами
        ToolBar permissionToolBar = new ToolBar();
        permissionVBox.getChildren().add(permissionToolBar);

        //Панель инструментов
        Button permissionCheckedAllButton = new Button();
        permissionCheckedAllButton.setOnAction(event -> checkedAllPermission());
        permissionCheckedAllButton.setGraphic(new ImageView("/ui/icons/check215x15.png"));

        Button permissionUncheckedAllButton = new Button();
        permissionUncheckedAllButton.setOnAction(event -> uncheckedAllPermission());
        permissionUncheckedAllButton.setGraphic(new ImageView("/ui/icons/uncheck15x15.png"));

        Button setAllModuleGroupButton = new Button();
        setAllModuleGroupButton.setOnAction(event -> setAllModuleGroup());
        setAllModuleGroupButton.setGraphic(new ImageView("/ui/icons/home15x15.png"));

        TextField permissionFilterTextField = new TextField();
        permissionFilterTextField.setPrefWidth(360);
        // Each text change installs a new predicate. userPermissionFilteredList is assigned
        // further down in init, which finishes before anyone can type.
        permissionFilterTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            userPermissionFilteredList.setPredicate(userPermission -> {
                // An empty or cleared filter shows every row.
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                // Compare the permission name with the filter text.
                String lowerCaseFilter = newValue.toLowerCase();
                if (userPermission.getName().toLowerCase().contains(lowerCaseFilter)) {
                    return true; // Filter matches the name.
                }
                return false; // Does not match.
            });
        });

        permissionToolBar.getItems().addAll(permissionCheckedAllButton, permissionUncheckedAllButton, setAllModuleGroupButton, permissionFilterTextField);

        permissionTableView = new TableView<>();
        // Starts with an accept-all predicate, so every row shows until the filter text changes.
        userPermissionFilteredList = new FilteredList<>(permissionObservableList, p -> true);
        userPermissionSortedList = new SortedList<>(userPermissionFilteredList);
        // Binding to the table's comparator lets header clicks sort the filtered rows without
        // reordering permissionObservableList.
        userPermissionSortedList.comparatorProperty().bind(permissionTableView.comparatorProperty());
        permissionTableView.setItems(userPermissionSortedList);
        permissionTableView.setPrefSize(-1, -1);
        permissionTableView.setPlaceholder(new Label(""));
        permissionTableView.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);

        TableColumn<UserPermission, Long> permissionIdCol = new TableColumn("id");
        permissionIdCol.setVisible(false);
        permissionIdCol.setCellValueFactory(new PropertyValueFactory("id"));

        TableColumn<UserPermission, String> moduleGroupCol = new TableColumn("Группа");
        moduleGroupCol.setCellValueFactory(new PropertyValueFactory("moduleGroup"));
        moduleGroupCol.setPrefWidth(150);

        TableColumn<UserPermission, String> permissionCol = new TableColumn("Права");
        permissionCol.setCellValueFactory(new PropertyValueFactory("name"));
        permissionCol.setPrefWidth(300);

        TableColumn<UserPermission, String> descriptionCol = new TableColumn("Описание");
        descriptionCol.setCellValueFactory(new PropertyValueFactory("description"));
        descriptionCol.setPrefWidth(400);

        TableColumn<UserPermission, Boolean> checkedCol = new TableColumn<>("");
        // The checkbox column binds to each permission's own checked property, so ticking a cell
        // writes straight into the object that getUserPermission later reads.
        checkedCol.setCellValueFactory(cellData -> cellData.getValue().getCheckedProperty());
        checkedCol.setCellFactory(column -> new CheckBoxTableCell<>());
        checkedCol.setEditable(true);
        checkedCol.setPrefWidth(50);

        permissionTableView.setEditable(true);
        permissionTableView.getSelectionModel().cellSelectionEnabledProperty().set(true);
        permissionTableView.getColumns().addAll(checkedCol, permissionIdCol, moduleGroupCol, permissionCol, descriptionCol);
        permissionVBox.getChildren().add(permissionTableView);
        VBox.setVgrow(permissionTableView, Priority.ALWAYS);
    }

    public void setDict(List<ModuleGroup> dict) {
        // Works on copies, so ticks made here are not written into the objects passed in. The copy
        // step also selects "ВСЕ" and fills the table.
        moduleGroupList = copyModuleGroupDict(dict);
        moduleGroupObservableList.clear();
        moduleGroupObservableList.addAll(moduleGroupList);
    }

    private void moduleGroupComboOnAction(ActionEvent event) {
        // Ignores action events that have no selected group.
        if (moduleGroupCombo.getValue() == null) {
            return;
        }

        permissionObservableList.clear();
        // The table shows the group's own list objects, so check states carry across group
        // switches.
        permissionObservableList.addAll(moduleGroupCombo.getValue().getUserPermissionList());
    }

    private List<ModuleGroup> copyModuleGroupDict(List<ModuleGroup> dict) {
        List<ModuleGroup> res = new ArrayList<>();
        for (ModuleGroup mg : dict) {
            // Each group is rebuilt from its id, code and name with a copied permission list.
            res.add(new ModuleGroup(mg.getId(), mg.getCode(), mg.getName(), copyPermissionDict(mg.getUserPermissionList())));
        }

        //добавляем фанову группу ВСЕ
        ModuleGroup allMG = new ModuleGroup(-1L, "ВСЕ", "Вce", res.stream()
                .flatMap(f -> f.getUserPermissionList().stream())
                .collect(Collectors.toList()));
        // The synthetic group with id -1 gathers the permission objects of every copied group by
        // reference; with groups A [p1, p2] and B [p3] it holds [p1, p2, p3].
        res.add(allMG);
        // Selects "ВСЕ" and loads its permissions into the table, so the control opens showing
        // every permission. This needs moduleGroupCombo, which init creates before setDict can be
        // called.
        moduleGroupCombo.setValue(allMG);
        permissionObservableList.clear();
        permissionObservableList.addAll(allMG.getUserPermissionList());
        return res;
    }

    private List<UserPermission> copyPermissionDict(List<UserPermission> dict) {
        List<UserPermission> res = new ArrayList<>();
        for (UserPermission p : dict) {
            // The copy's group reference is a new ModuleGroup built from id, code and name only,
            // separate from the group objects in the combo.
            res.add(new UserPermission(p.getId(), p.getCode(), p.getName(), p.getDescription(), new ModuleGroup(p.getModuleGroup().getId(), p.getModuleGroup().getCode(), p.getModuleGroup().getName())));
        }

        return res;
    }

    public void setUserPermission(List<UserPermission> userPermissionList) {
        // A null or empty list unticks every permission.
        if (userPermissionList == null || userPermissionList.size() == 0) {
            //сбрасываем все
            ModuleGroup allMg = moduleGroupList.stream().filter(mg -> mg.getCode().equals("ВСЕ")).findFirst().orElse(null);
            allMg.getUserPermissionList().stream().forEach(dictPerm -> dictPerm.setCheckedProperty(false));
        } else {
            //отмечаем только права пользователя
            ModuleGroup allMg = moduleGroupList.stream().filter(mg -> mg.getCode().equals("ВСЕ")).findFirst().orElse(null);
            // Matching is by id only, so the user's permission objects need not be the copied
            // ones; e.g. ids [3, 7] tick the entries with id 3 and 7 and untick every other.
            List<Long> userPermissionIds = userPermissionList.stream().map(up -> up.getId()).collect(Collectors.toList());
            allMg.getUserPermissionList().stream().forEach(dictPerm -> {
                if (userPermissionIds.contains(dictPerm.getId())) {
                    dictPerm.setCheckedProperty(true);
                } else {
                    dictPerm.setCheckedProperty(false);
                }
            });
        }
    }

    /**
     * Collects checked permissions from the "ВСЕ" group, which spans all groups, so the result
     * does not depend on the group or filter shown. It returns an empty list when no such group
     * exists.
     */
    public List<UserPermission> getUserPermission() {
        ModuleGroup allMg = moduleGroupList.stream().filter(mg -> mg.getCode().equals("ВСЕ")).findFirst().orElse(null);
        if (allMg == null) {
            return new ArrayList<>();
        }

        return allMg.getUserPermissionList().stream().filter(p -> p.isCheckedProperty()).collect(Collectors.toList());
    }

    /**
     * Acts on the sorted list, which holds only the rows of the selected group that pass the
     * filter, so hidden rows keep their state.
     */
    private void checkedAllPermission() {
        userPermissionSortedList.forEach(p -> p.setCheckedProperty(true));
    }

    /**
     * Same scope as checkedAllPermission: only the rows currently shown.
     */
    private void uncheckedAllPermission() {
        userPermissionSortedList.forEach(p -> p.setCheckedProperty(false));
    }

    /**
     * Returns the table to the all-permissions view; does nothing if "ВСЕ" is absent.
     */
    private void setAllModuleGroup() {
        ModuleGroup allMg = moduleGroupList.stream().filter(mg -> mg.getCode().equals("ВСЕ")).findFirst().orElse(null);
        if (allMg == null) {
            return;
        }

        moduleGroupCombo.setValue(allMg);
    }
}
