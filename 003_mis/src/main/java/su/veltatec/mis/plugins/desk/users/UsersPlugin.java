package su.veltatec.mis.plugins.desk.users;

import su.veltatec.mis.client.AppContext;
import su.veltatec.mis.client.Plugin;

public class UsersPlugin implements Plugin {

    private static final String TITLE = "Ведение пользователей";

    @Override
    public void execute(AppContext context) {
        // A new view is created on every run, so each opening starts with its own state.
        UsersView view = new UsersView(context);
        context.startPlugin(view, TITLE);
        // hasStarted loads the dictionaries once the view is placed.
        view.hasStarted();
    }
}
