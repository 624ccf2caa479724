package su.veltatec.mis.launcher;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Started by the runner inside the OSGi framework: runs App on the JavaFX thread (the runner has
 * started the toolkit) against the server the runner passes as framework property update.url.
 */
public class Activator implements BundleActivator {

    /**
     * Nothing to release on stop; the windows App opened are not closed here.
     */
    @Override
    public void start(BundleContext context) {
        // The runner must pass update.url; a missing framework property is null, and
        // System.setProperty throws on a null value.
        System.setProperty("update.url", context.getProperty("update.url"));
        // The toolkit is already running, so App is built and shown on the JavaFX thread instead
        // of through Application.launch.
        Platform.runLater(() -> {
            try {
                App app = new App();
                app.init();
                app.start(new Stage());
            } catch (Exception e) {
                // A start failure is only printed; the bundle still counts as started.
                e.printStackTrace();
            }
        });
    }

    @Override
    public void stop(BundleContext context) {
    }
}
