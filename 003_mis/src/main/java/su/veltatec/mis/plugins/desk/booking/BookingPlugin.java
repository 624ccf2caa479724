/*
 * Starts the doctor-booking screen. execute creates a BookingView, hands it to the application
 * context under a fixed title, and then calls hasStarted on the view.
 */
package su.veltatec.mis.plugins.desk.booking;

import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.client.Plugin;

public class BookingPlugin implements Plugin {

    private static final String TITLE = "Регистрация к врачу";
    /**
     * Constant identifier returned by getId.
     */
    private static final String ID = "0b8ebce4-4b8f-4824-b1a3-ba74a493e0b2";
    private static final String VERSION = "1.0.0.3";

    @Override
    public void execute(AppContext context) {
        BookingView view = new BookingView(context);
        context.startPlugin(view, TITLE);
        // Called only after startPlugin has shown the view.
        view.hasStarted();
    }

    public static String getTitle() {
        return TITLE;
    }

    public String getId() {
        return ID;
    }
}
