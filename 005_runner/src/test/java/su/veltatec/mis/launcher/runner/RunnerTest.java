/*
 * Runs the runner against a stub server. start() points user.home and user.dir at a temp directory
 * and puts the logging jar next to the runner classes. It then starts the server, serving the
 * launcher jar and client version 4.0.1, and starts JavaFX for the launcher's windows. Tests cover
 * asking for the server address, updating the launcher and reporting an unreachable server. Swing
 * dialogs are answered from helper threads, and results are polled with waitFor.
 */
package su.veltatec.mis.launcher.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import su.veltatec.mis.launcher.runner.models.Config;
import su.veltatec.mis.launcher.runner.service.PlatformService;
import su.veltatec.mis.stub.server.Server;

class RunnerTest {
    static Path home;
    /**
     * Both paths are relative to the module directory and must be built by the sibling modules
     * first.
     */
    static Path logging = Paths.get("../004_logging/target/logging.jar");
    static Path bundle = Paths.get("../001_launcher/target/launcher.jar");
    static Server server;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("home");
        // Keeps the starter config at Quasar4Launcher/starter inside the temp directory.
        System.setProperty("user.home", home.toString());
        System.setProperty("user.dir", home.toString()); // the launcher writes its config file there
        // The directory holding the folder or jar that App's classes load from.
        Path lib = Paths.get(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Files.copy(logging, lib.resolve("logging.jar"), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the server pick a free port; server.url() reports it.
        server = Server.start("--port", "0", "--launcher", bundle.toString(), "--client", home.resolve("client.zip").toString(),
                "--client-version", "4.0.1", "--release-notes", "Новая версия");
        // Called once per class, since a second Platform.startup throws.
        Platform.startup(() -> { });
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (10 s), then asserts the condition one last time.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Answers the server address dialog once it shows. */
    static void answer(String address) {
        // getConfig blocks on the modal dialog, so the answer has to come from another thread. It
        // waits for a showing JDialog, then sets the input and OK on the event thread.
        new Thread(() -> {
            try {
                waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
                SwingUtilities.invokeLater(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).forEach(w -> {
                    // Takes the dialog's first content component to be its JOptionPane.
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    pane.setInputValue(address);
                    pane.setValue(JOptionPane.OK_OPTION);
                }));
            } catch (InterruptedException ignored) { }
        }).start();
    }

    static JFrame progressWindow() {
        // The last JFrame in Window.getWindows(), or null if there is none.
        return (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame).reduce((a, b) -> b).orElse(null);
    }

    static String progressTitle() {
        // The progress bar is the frame's first component, and its titled border carries the
        // status text.
        return ((TitledBorder) ((JProgressBar) progressWindow().getContentPane().getComponent(0)).getBorder()).getTitle();
    }

    @Test
    void firstStartAsksServerAddressAndStarterConfigComesFirst() throws Exception {
        answer("");
        // An empty address makes getConfig throw with the invalid-address message.
        assertEquals(Constants.INPUT_INVALID_ADDRESS_SERVER, assertThrows(RuntimeException.class, () -> new ConfigManager().getConfig()).getMessage());

        // bin sits beside the library folder; creating it lets the config be saved there.
        Path bin = Paths.get(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent().resolve("bin");
        Files.createDirectories(bin);
        try {
            answer(server.url());
            assertEquals(server.url(), new ConfigManager().getConfig().getUrl());
            assertTrue(Files.readString(bin.resolve("config.json")).contains(server.url()));
            // The second call starts no answer thread, so it must read the saved file without
            // showing the dialog.
            assertEquals(server.url(), new ConfigManager().getConfig().getUrl());

            Path starter = home.resolve("Quasar4Launcher/starter/config.json");
            Files.createDirectories(starter.getParent());
            Files.writeString(starter, "{\"url\":\"http://127.0.0.1:1/\"}");
            // The starter config takes precedence over bin/config.json.
            assertEquals("http://127.0.0.1:1/", new ConfigManager().getConfig().getUrl());
            Files.delete(starter);
        } finally {
            Files.deleteIfExists(bin.resolve("config.json"));
            Files.delete(bin);
        }
    }

    @Test
    void runnerUpdatesLauncherAndStartsBundles() throws Exception {
        Config config = new Config();
        config.setUrl(server.url());
        new LauncherRunner(new OSGIWorker(config), new PlatformService(config.getUrl())).run();
        Path launcher = Paths.get(Constants.LAUNCHER_DIR, "launcher.jar");
        // Done once the jar exists and the progress frame has been shown and hidden again.
        waitFor(() -> Files.exists(launcher) && progressWindow() != null && !progressWindow().isVisible());
        assertTrue(Arrays.equals(Files.readAllBytes(bundle), Files.readAllBytes(launcher)));
        // the launcher bundle asked the handed-on address for the version: no client is installed, so it offers the update
        waitFor(() -> "Новая версия".equals(releaseNotes()));
    }

    /** The release notes of the launcher's update window, or null while it is not shown. */
    static String releaseNotes() {
        // Reads the JavaFX windows on the FX thread and blocks on join for the answer.
        CompletableFuture<String> notes = new CompletableFuture<>();
        Platform.runLater(() -> notes.complete(javafx.stage.Window.getWindows().stream()
                .filter(w -> w instanceof Stage && "Установка обновлений".equals(((Stage) w).getTitle()))
                .map(w -> ((TextArea) w.getScene().getRoot().lookup(".text-area")).getText()).findFirst().orElse(null)));
        return notes.join();
    }

    @Test
    void serverDownIsReported() throws Exception {
        // Port 1 refuses the release request, and its error becomes the progress bar title.
        new LauncherRunner(null, new PlatformService("http://127.0.0.1:1")).run();
        waitFor(() -> Constants.GET_ACTUAL_LAUNCHER_RELEASE_ERROR.equals(progressTitle()));
    }
}
