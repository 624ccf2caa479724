/*
 * Builds the main application window as a BorderPane: a menu bar on top, a tab pane in the centre
 * for plugin content, and a status bar at the bottom showing the signed-in user and the server
 * property. The constructor lays out the controls first and then creates the controller, which
 * calls back into createMenu to fill the menu with the plugins the user's rights allow. Menu
 * clicks pass the chosen plugin id to the controller, and the controller opens plugin content here
 * through createNewTab.
 */
package su.veltatec.mis.client.main;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;

import su.veltatec.mis.client.App;
import su.veltatec.mis.client.main.model.PluginMenu;
import su.veltatec.mis.client.main.model.User;

public class MainScene extends BorderPane implements MainSceneView {

    private final MainSceneController controller;

    private TabPane tabPane;
    private Menu quasar;
    private ToolBar toolBar;
    private Label userLabel;
    private User user;

    public MainScene(User userInfo) {
        // Stored before initControls because the status label is built from this user's profile.
        this.user = userInfo;
        initControls();
        // Must come after initControls: the controller constructor calls createMenu, which adds
        // items to the menu created there.
        controller = new MainSceneController(this, userInfo);
    }

    private void initControls(){

        MenuBar mainMenu = new MenuBar();

        quasar = new Menu("МИС");
        mainMenu.getMenus().add(quasar);

        tabPane = new TabPane();
        // Only the selected tab shows a close button.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.SELECTED_TAB);

        setTop(mainMenu);
        setCenter(tabPane);

        toolBar = new ToolBar();
        userLabel = new Label();
        // Joins name, post and organisation with commas, and adds the separate department as a
        // fourth part only when the profile has one; without it the text ends after the
        // organisation name.
        userLabel.setText(String.format(
                "%s, %s, %s%s",
                user.getProfile().getStaff().getName(),
                user.getProfile().getStaff().getPostName(),
                user.getProfile().getOrg().getName(),
                user.getProfile().getSeparateDepartment() == null ? "" : String.format(", %s", user.getProfile().getSeparateDepartment().getName())));
        Label uriLabel = new Label();
        // Shows the JVM system property server; if it is not set, String.format prints null.
        uriLabel.setText(String.format("Сервер: %s", System.getProperty("server")));
        Separator sep = new Separator();
        toolBar.getItems().addAll(userLabel, sep, uriLabel);
        setBottom(toolBar);
    }

    // ---------------- MainSceneView ----------------------

    @Override
    public void createNewTab(Node node, String title) {
        Tab pluginTab = new Tab(title);
        pluginTab.setClosable(true);
        pluginTab.setContent(node);
        tabPane.getTabs().add(pluginTab);
        // Each new plugin tab is selected at once so the opened module is shown.
        tabPane.getSelectionModel().select(pluginTab);
    }

    @Override
    public void createMenu(List<PluginMenu> pluginMenuList) {
        for (PluginMenu pl: pluginMenuList) {
            MenuItem pluginMenuItem = new MenuItem(pl.getPluginTitle());
            // The lambda captures this entry, so the item sends its own id to the controller when
            // clicked.
            pluginMenuItem.setOnAction(event -> startPlugin(pl.getPluginId(), event));
            quasar.getItems().add(pluginMenuItem);
        }

        // Exit is appended after the plugin items, so it is last even when the user has no plugin
        // rights.
        MenuItem exitMenuItem = new MenuItem("Выход");
        exitMenuItem.setOnAction(this::onExitMenuItem);
        quasar.getItems().add(exitMenuItem);
    }

    // ---------------- End MainSceneView ----------------------

    private void startPlugin(String pluginId, ActionEvent event){
        controller.startPlugin(pluginId, event);
    }

    void onExitMenuItem(ActionEvent event){
        App.getApp().closeApp();
    }

}
