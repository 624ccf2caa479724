/*
 * Lets the controller fill the plugin menu and open plugin content as tabs.
 */
package su.veltatec.mis.client.main;

import java.util.List;

import javafx.scene.Node;

import su.veltatec.mis.client.main.model.PluginMenu;

public interface MainSceneView {
    public void createNewTab(Node node, String title);
    public void createMenu(List<PluginMenu> pluginMenuList);
}
