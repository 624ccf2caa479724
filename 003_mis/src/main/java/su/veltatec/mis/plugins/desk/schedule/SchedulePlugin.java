/*
 * Registers the doctor schedule module: execute builds a ScheduleView from the application
 * context, passes it to the context under TITLE and only then calls hasStarted on the view.
 */
package su.veltatec.mis.plugins.desk.schedule;

import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.client.Plugin;

/**
 * Модуль ведения расписания врача.
 */
public class SchedulePlugin implements Plugin {
    private final static String TITLE = "Ведение расписания";
    private final static String ID = "65703e2b-58e9-4dcf-96df-2dc39f430659";
    private final static String VERSION = "1.0.0.0";

    @Override
    public void execute(AppContext context) {

        ScheduleView view = new ScheduleView(context);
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
