/*
 * Plugin entry point: execute builds a RolesView from the application context, hands it to
 * context.startPlugin under the fixed title, and then calls hasStarted on the view.
 */
package su.veltatec.mis.plugins.desk.roles;

import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.client.Plugin;

public class RolesPlugin implements Plugin {

    private static final String TITLE = "Ведение ролей";
    private static final String ID = "8e0b547e-157f-11e9-ab14-d663bd873d93";
    private static final String VERSION = "1.0.0.0";

    @Override
    public void execute(AppContext context) {
        RolesView view = new RolesView(context);
        context.startPlugin(view, TITLE);
        view.hasStarted();
    }

    public static String getTitle() {
        return TITLE;
    }


    public String getId() {
        return ID;
    }

}
