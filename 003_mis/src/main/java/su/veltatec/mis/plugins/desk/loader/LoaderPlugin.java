/*
 * Entry point of the loader plugin. Executing it builds a LoaderView for the given application
 * context and passes it to the context with a fixed title. The title and ID are exposed through
 * getters.
 */
package su.veltatec.mis.plugins.desk.loader;

import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.client.Plugin;

public class LoaderPlugin implements Plugin {
    private final static String TITLE = "Загрузка справочников";
    private final static String ID = "c35ab11b-ef1a-46e8-925f-f3e7c0dc2849";
    private final static String VERSION = "1.0.0.0";

    public LoaderPlugin() {
    }

    @Override
    public void execute(AppContext context) {
        // A fresh view is built on each execution, so no chosen file or counts carry over between
        // runs.
        LoaderView view = new LoaderView(context);
        context.startPlugin(view, TITLE);
    }

    public static String getTitle() {
        return TITLE;
    }

    public String getId() {
        return ID;
    }
}
