/*
 * Holds a plugin id and its menu title; the main scene turns each into a menu item that sends the
 * id back to the controller.
 */
package su.veltatec.mis.client.main.model;

public class PluginMenu {
    private String pluginId;
    private String pluginTitle;

    public PluginMenu(String pluginId, String pluginTitle) {
        this.pluginId = pluginId;
        this.pluginTitle = pluginTitle;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getPluginTitle() {
        return pluginTitle;
    }
}
