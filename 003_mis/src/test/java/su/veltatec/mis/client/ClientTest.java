/*
 * Drives the desktop client against the test server through the TestFx helpers. It covers logging
 * in, the status labels, login errors, which menu items a user's rights produce, that each plug-in
 * opens a tab, and MaskField's placeholder handling. UI reads and writes go through fx and run,
 * and waitFor polls a condition until it holds. The menu and loginError helpers are shared by the
 * tests. loginError opens its own authentication stage and closes it before returning the error
 * label.
 */
package su.veltatec.mis.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static su.veltatec.mis.TestFx.all;
import static su.veltatec.mis.TestFx.button;
import static su.veltatec.mis.TestFx.fx;
import static su.veltatec.mis.TestFx.run;
import static su.veltatec.mis.TestFx.waitFor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import su.veltatec.mis.TestFx;
import su.veltatec.mis.client.authentication.AuthenticationManager;
import su.veltatec.mis.plugins.common.MaskField;

class ClientTest {

    /**
     * Texts of the first menu's items in the stage's first MenuBar, in order; in both expectations
     * below Выход comes last.
     */
    static List<String> menu(Stage main) throws Exception {
        return fx(() -> TestFx.find(main.getScene().getRoot(), MenuBar.class, m -> true).getMenus().get(0).getItems()
                .stream().map(MenuItem::getText).collect(Collectors.toList()));
    }

    /**
     * Opens a fresh authentication stage, puts the user into the first text field and the password
     * into the second, presses Войти and returns the label with a red text fill, taken here as the
     * error label.
     */
    static Label loginError(String user, String password) throws Exception {
        TestFx.start();
        Stage stage = fx(Stage::new);
        run(() -> new AuthenticationManager(stage).authorize());
        Label error = fx(() -> {
            List<TextField> fields = all(stage.getScene().getRoot(), TextField.class, f -> true);
            fields.get(0).setText(user);
            fields.get(1).setText(password);
            button(stage.getScene().getRoot(), "Войти").fire();
            return TestFx.find(stage.getScene().getRoot(), Label.class, l -> Color.RED.equals(l.getTextFill()));
        });
        // The error text only appears once the login attempt has been answered, so it is polled;
        // an empty text means no answer yet.
        waitFor(() -> !error.getText().isEmpty());
        // The stage is closed before returning so the next call starts with a new one; the label
        // keeps its text after closing.
        run(stage::close);
        return error;
    }

    @Test
    void loginOpensMainWindowWithStatusOrShowsWhyNot() throws Exception {
        // All label texts are joined with '|' so each expected fragment can be checked with
        // contains, and the whole string is printed if a check fails.
        Stage main = TestFx.login("admin", "admin");
        String status = fx(() -> all(main.getScene().getRoot(), Label.class, l -> true).stream()
                .map(Label::getText).collect(Collectors.joining("|")));
        assertTrue(status.contains("Орлов Андрей Петрович, инженер-программист"), status);
        assertTrue(status.contains("Сервер: " + TestFx.server.url()), status);

        // A wrong password and an empty user name each give their own message in the red label.
        assertEquals("Неверное имя пользователя или пароль", loginError("admin", "wrong").getText());
        assertEquals("Введите имя пользователя", loginError("", "admin").getText());
    }

    @Test
    void menuFollowsRightsAndEveryPluginOpens() throws Exception {
        // A copy-on-write list because the handler may publish from other threads while the test
        // thread streams over the list.
        List<String> log = new CopyOnWriteArrayList<>();
        // Collects every message logged under the HTTP client's logger, so the checks at the end
        // see what the services write about each call.
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(new Handler() {
            public void publish(LogRecord record) { log.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        });
        // The reg user's rights give only the registry plug-in and the exit item.
        assertEquals(List.of("Регистратура", "Выход"), menu(TestFx.login("reg", "reg")));

        Stage main = TestFx.login("admin", "admin");
        List<String> items = menu(main);
        assertEquals(List.of("Регистратура", "Ведение расписания", "Загрузка персонала", "Загрузка персонала v2",
                "Ведение пользователей", "Ведение ролей", "Выход"), items);
        // Only the first six items are plug-ins; Выход is left out so it is never fired.
        for (String item : items.subList(0, 6)) {
            Node content = TestFx.openPlugin(main, item);
            assertTrue(content != null, item);
        }
        // Each opened plug-in adds one tab, so six items give six tabs, and a null dialog means no
        // error dialog is left open.
        assertEquals(6, (int) fx(() -> TestFx.find(main.getScene().getRoot(), TabPane.class, t -> true).getTabs().size()));
        assertEquals(null, fx(TestFx::dialog));
        // the services log request lines and response codes only, no bodies with passwords or personal data
        assertTrue(log.stream().anyMatch(l -> l.startsWith("--> POST") && l.contains("/mis/api/auth")), log.toString());
        assertTrue(log.stream().allMatch(l -> l.startsWith("--> ") || l.startsWith("<-- ")), log.toString());
    }

    @Test
    void maskFieldKeepsLiteralsAndMarksEmptyPositions() throws Exception {
        TestFx.start();
        MaskField field = fx(MaskField::new);
        // D marks a digit position and other mask characters stay as literals; empty digit
        // positions show as '_'.
        run(() -> field.setMask("+7(DDD)DDD-DD-DD"));
        assertEquals("+7(___)___-__-__", field.getText());
        run(() -> field.setText("+7(912)345-67-89"));
        assertEquals("+7(912)345-67-89", field.getText());
        run(() -> {
            // After the mask change the text is cleared, then typing two digits at position 0
            // fills the first two digit positions, giving '93:__'.
            field.setMask("DD:DD");
            field.setText("");
            field.replaceText(0, 0, "93");
        });
        assertEquals("93:__", field.getText());
        // Inserting 'x0' at position 3, just after the ':' literal: the letter is not taken and
        // '0' fills the next empty digit position, giving '93:0_'.
        run(() -> field.replaceText(3, 3, "x0"));
        assertEquals("93:0_", field.getText());
    }
}
