package su.veltatec.mis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import su.veltatec.mis.client.authentication.AuthenticationManager;
import su.veltatec.mis.stub.server.Server;

/**
 * Test support: one FX toolkit and one in-process stand-in server per test JVM, and small helpers
 * to drive the program's own windows on the FX thread.
 */
public final class TestFx {
    public static Server server;

    private TestFx() { }

    public static synchronized Server start() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, so the real address is read back from the
            // server.
            server = Server.start("--port", "0");
            System.setProperty("server", server.url());
            // Clients build their base URL from server.uri when they are created, so it has to be
            // set before any of them exists.
            System.setProperty("server.uri", server.url() + "mis/api/");
            // Platform.startup may run only once per JVM. The null check under synchronized keeps
            // later calls from repeating it.
            Platform.startup(() -> { });
            // Without this, hiding the last window between tests would shut the FX toolkit down.
            Platform.setImplicitExit(false);
        }
        return server;
    }

    /**
     * The action runs on the FX thread. Calling fx from the FX thread itself always times out,
     * because the queued action can never run.
     */
    public static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught so that an assertion error on the FX thread fails the
                // waiting test rather than being lost.
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Each step is bounded by twenty seconds, and a hung FX thread yields a TimeoutException.
        return result.get(20, TimeUnit.SECONDS);
    }

    public static void run(Runnable action) throws Exception {
        fx(() -> { action.run(); return null; });
    }

    /** Polls the condition on the FX thread for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        // There are 200 tries 50 ms apart, and one more check afterwards supplies the failure.
        for (int i = 0; i < 200 && !fx(condition::getAsBoolean); i++) Thread.sleep(50);
        assertTrue(fx(condition::getAsBoolean), "condition not reached");
    }

    /** All nodes of the given type under root (root included) that match. */
    public static <T extends Node> List<T> all(Node root, Class<T> type, Predicate<T> match) {
        List<Node> nodes = new java.util.ArrayList<>(List.of(root));
        // The list grows while it is walked, so an index loop is used rather than an iterator,
        // which would throw ConcurrentModificationException. Only children that already exist are
        // found.
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof Parent) nodes.addAll(((Parent) nodes.get(i)).getChildrenUnmodifiable());
        }
        return nodes.stream().filter(type::isInstance).map(type::cast).filter(match).collect(Collectors.toList());
    }

    public static <T extends Node> T find(Node root, Class<T> type, Predicate<T> match) {
        return all(root, type, match).stream().findFirst().orElseThrow(() -> new AssertionError("no " + type.getSimpleName()));
    }

    public static Button button(Node root, String text) {
        return find(root, Button.class, b -> text.equals(b.getText()));
    }

    /** The showing stage whose title is given, or null. */
    public static Stage window(String title) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .map(Stage.class::cast).findFirst().orElse(null);
    }

    /** The showing dialog (alert) pane, or null. */
    public static DialogPane dialog() {
        // This returns the first window whose scene root is a DialogPane.
        return Window.getWindows().stream().map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance)
                .map(DialogPane.class::cast).findFirst().orElse(null);
    }

    /** Waits for a dialog, presses the button of the given type and returns the dialog's text. */
    public static String answer(ButtonType type) throws Exception {
        waitFor(() -> dialog() != null);
        return fx(() -> {
            DialogPane pane = dialog();
            String text = pane.getContentText();
            ((Button) pane.lookupButton(type)).fire();
            return text;
        });
    }

    /** Types the absolute path into the system file dialog of that title (xdotool), then presses Enter (Escape for "") until done. */
    public static void fileDialog(String title, String path, BooleanSupplier done) throws Exception {
        // "timeout 20" stops the search if no window with that title appears, and --sync waits for
        // the window before focusing it.
        List<String> xdotool = new java.util.ArrayList<>(List.of("timeout", "20", "xdotool", "search", "--sync", "--name", title, "windowfocus", "--sync", "sleep", "0.5"));
        // Ctrl+L shows and focuses the location field (the name field of a save dialog).
        if (!path.isEmpty()) xdotool.addAll(List.of("key", "ctrl+l", "sleep", "0.5", "type", path));
        new ProcessBuilder(xdotool).start().waitFor();
        // There are up to 20 presses 500 ms apart, about ten seconds, until done reports the
        // dialog gone.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            new ProcessBuilder("xdotool", "key", path.isEmpty() ? "Escape" : "Return").start().waitFor();
            Thread.sleep(500);
        }
    }

    /** Logs in through the login window as the program does and returns the main window. */
    public static Stage login(String user, String password) throws Exception {
        start();
        // Windows left from an earlier test are hidden first; a copy is taken because hiding
        // changes the window list.
        run(() -> List.copyOf(Window.getWindows()).forEach(Window::hide));
        Stage stage = fx(Stage::new);
        run(() -> new AuthenticationManager(stage).authorize());
        run(() -> {
            // The first text field is taken as the login and the second as the password, so field
            // order in the login form matters.
            List<TextField> fields = all(stage.getScene().getRoot(), TextField.class, f -> true);
            fields.get(0).setText(user);
            fields.get(1).setText(password);
            button(stage.getScene().getRoot(), "Войти").fire();
        });
        // This finishes once the main window shows and the login stage has closed.
        waitFor(() -> window("Квазар") != null && !stage.isShowing());
        return fx(() -> window("Квазар"));
    }

    /** Fires the МИС menu item of that title and returns the content of the tab it opens. */
    public static Node openPlugin(Stage main, String title) throws Exception {
        run(() -> {
            MenuBar bar = find(main.getScene().getRoot(), MenuBar.class, m -> true);
            // Only the first menu is searched, and get() throws when no item has that title.
            MenuItem item = bar.getMenus().get(0).getItems().stream().filter(i -> title.equals(i.getText())).findFirst().get();
            item.fire();
        });
        return fx(() -> {
            // The tab just opened is the selected one.
            Node content = find(main.getScene().getRoot(), TabPane.class, t -> true).getSelectionModel().getSelectedItem().getContent();
            content.applyCss();   // as the next pulse would: tool bars and titled panes get their skins, so their items are children
            return content;
        });
    }
}
