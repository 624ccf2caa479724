/*
 * Plugin entry point: each execute call builds a fresh LoaderV2View with the application context
 * and hands it to the context under TITLE, so every run opens a new view.
 */
package su.veltatec.mis.plugins.desk.loader_v2;

import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.client.Plugin;

public class LoaderV2Plugin implements Plugin {

    private static final String TITLE = "Загрузка персонала (v2)";
    private static final String ID = "ba116323-ced5-4b62-8cce-2c2cfebba243";
    private static final String VERSION = "1.0.0.0";

    @Override
    public void execute(AppContext context) {
        LoaderV2View view = new LoaderV2View(context);
        context.startPlugin(view, TITLE);
    }

    public static String getTitle() {
        return TITLE;
    }

    public String getId() {
        return ID;
    }
}
