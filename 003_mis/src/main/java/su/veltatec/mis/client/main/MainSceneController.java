/*
 * Decides which desk plugins the signed-in user may open and runs them. The constructor checks
 * each required right code against the user's rights, registers the matching plugin in a map under
 * a fixed id, adds a menu entry with the same id, and then hands the entry list to the view. A
 * menu click comes back as startPlugin with an id; the plugin is looked up and executed with this
 * controller as its AppContext, through which it can read the user and open its content as a tab
 * in the view.
 */
package su.veltatec.mis.client.main;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;

import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.client.Plugin;
import su.veltatec.mis.client.main.model.PluginMenu;
import su.veltatec.mis.client.main.model.User;
import su.veltatec.mis.plugins.desk.booking.BookingPlugin;
import su.veltatec.mis.plugins.desk.loader.LoaderPlugin;
import su.veltatec.mis.plugins.desk.loader_v2.LoaderV2Plugin;
import su.veltatec.mis.plugins.desk.roles.RolesPlugin;
import su.veltatec.mis.plugins.desk.schedule.SchedulePlugin;
import su.veltatec.mis.plugins.desk.users.UsersPlugin;

public class MainSceneController implements AppContext {

    private final MainSceneView view;
    /**
     * Keyed by the same ids as the menu entries; only plugins the user has rights for are present.
     */
    private Map<String, Plugin> plugins = new HashMap<>();
    private User user;

    MainSceneController(MainSceneView view, User user){
        this.view = view;
        this.user = user;

        List<PluginMenu> pluginMenuList = new ArrayList<>();

        // Rights are checked in a fixed order, so menu items appear in id order 1 to 6 for
        // whichever are granted.
        if (checkUserRight("РЕГ")){
            plugins.put("1", new BookingPlugin());
            pluginMenuList.add(new PluginMenu("1", "Регистратура"));
        }

        if (checkUserRight("РРАСП")){
            plugins.put("2", new SchedulePlugin());
            pluginMenuList.add(new PluginMenu("2", "Ведение расписания"));
        }

        if (checkUserRight("ЗСПР")){
            plugins.put("3", new LoaderPlugin());
            pluginMenuList.add(new PluginMenu("3", "Загрузка персонала"));
        }

        // Uses the same right as the entry above, so both loader variants appear together or not
        // at all.
        if (checkUserRight("ЗСПР")){
            plugins.put("4", new LoaderV2Plugin());
            pluginMenuList.add(new PluginMenu("4", "Загрузка персонала v2"));
        }

        if (checkUserRight("ПОЛЬЗ")){
            plugins.put("5", new UsersPlugin());
            pluginMenuList.add(new PluginMenu("5", "Ведение пользователей"));
        }

        if (checkUserRight("ПРОЛ")){
            plugins.put("6", new RolesPlugin());
            pluginMenuList.add(new PluginMenu("6", "Ведение ролей"));
        }

        view.createMenu(pluginMenuList);
    }

    private boolean checkUserRight(String rightCode){
        // True when any of the user's rights has a code exactly equal to rightCode; for a user
        // whose only right is ПОЛЬЗ, checking РЕГ yields false.
        return !user.getProfile().getUserRightList().stream().noneMatch(r -> r.getCode().equals(rightCode));
    }

    // ---------------- AppContext ----------------------

    @Override
    public void startPlugin(Node node, String title) {
        // Called by a running plugin to show its content; the view adds and selects a new tab.
        view.createNewTab(node, title);
    }

    // ---------------- End AppContext ----------------------

    void startPlugin(String pluginId, ActionEvent event){
        Plugin plugin = plugins.get(pluginId);
        // An id with no registered plugin shows a modal warning and runs nothing.
        if (plugin == null){
            Alert noPluginAlert = new Alert(Alert.AlertType.WARNING);
            noPluginAlert.setTitle("Квазар");
            noPluginAlert.setHeaderText(null);
            noPluginAlert.setContentText("Не могу запустить модуль");
            noPluginAlert.showAndWait();
            return;
        }
        plugin.execute(this);
    }

    @Override
    public User getUserInfo() {
        return user;
    }
}
