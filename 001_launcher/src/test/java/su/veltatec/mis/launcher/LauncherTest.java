/*
 * End-to-end tests of the launcher against a stub update server. Setup points user.home and
 * user.dir at a temp directory, zips a package whose bin/client.sh writes a marker file, and
 * serves it as version 4.0.1. JavaFX is started once with implicit exit off. Helpers run code on
 * the FX thread through fx and poll with waitFor. All tests share the home directory and the
 * server, so installed versions and files left by one test are visible to the others.
 */
package su.veltatec.mis.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import su.veltatec.mis.launcher.executor.ExecutorManager;
import su.veltatec.mis.launcher.update.VersionManager;
import su.veltatec.mis.launcher.update.model.Version;
import su.veltatec.mis.launcher.update.resource.ZipManager;
import su.veltatec.mis.launcher.update.ui.check.CheckScene;
import su.veltatec.mis.launcher.update.ui.update.UpdateScene;
import su.veltatec.mis.stub.server.Server;

class LauncherTest {
    /**
     * The temp home and the stub server, shared by every test; the server is stopped after the
     * last one.
     */
    static Path home;
    static Server server;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        System.setProperty("user.dir", home.toString());
        Path pkg = home.resolve("pkg");
        Files.createDirectories(pkg.resolve("bin"));
        // The client script only writes the started marker, which the update test waits for once
        // the launcher has run it.
        Files.writeString(pkg.resolve("bin/client.sh"), "echo started > \"" + home.resolve("started") + "\"\n");
        new ZipManager().zipDirectory(pkg.toString(), home.resolve("client.zip").toString());
        // Port 0 lets the stub server take a free port, which the tests read back through
        // server.port().
        server = Server.start("--port", "0", "--client", home.resolve("client.zip").toString(),
                "--client-version", "4.0.1", "--release-notes", "Новая версия");
        Configuration.initialize();
        // Platform.startup may run only once per JVM; with implicit exit off, the toolkit stays
        // alive when every test window is hidden.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Runs action on the FX thread and waits up to 10 seconds for its value. If the action throws,
     * the future is never completed and the wait ends in a TimeoutException.
     */
    static <T> T fx(Supplier<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> result.complete(action.get()));
        return result.get(10, TimeUnit.SECONDS);
    }

    static void waitFor(Supplier<Boolean> condition) throws Exception {
        // Polls every 50 ms up to 200 times, then asserts the condition once more so a timeout
        // fails the test.
        for (int i = 0; i < 200 && !fx(condition); i++) Thread.sleep(50);
        assertTrue(fx(condition));
    }

    /**
     * Opens a CheckScene against url and waits until it closes its stage or an error dialog
     * appears. Returns the version the scene read, which is null after a failed check.
     */
    static Version check(String url) throws Exception {
        System.setProperty("update.url", url);
        Stage stage = fx(Stage::new);
        CheckScene scene = fx(() -> new CheckScene(stage));
        fx(() -> { stage.show(); return null; });
        waitFor(() -> !stage.isShowing() || errorAlert() != null);
        return scene.version;
    }

    static Button button(UpdateScene scene, String text) {
        // Looks only at the scene's direct children and matches by label; get() throws if no
        // button has that text.
        return (Button) scene.getChildren().stream().filter(n -> n instanceof Button && text.equals(((Button) n).getText())).findFirst().get();
    }

    static DialogPane errorAlert() {
        // An Alert's window has a DialogPane as its root, so the first such window is taken as the
        // error dialog; null when none is open.
        return Window.getWindows().stream().map(w -> w.getScene().getRoot())
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null);
    }

    @Test
    void checkAsksServerAndShowsErrorWhenItIsDown() throws Exception {
        Version version = check("http://127.0.0.1:" + server.port() + "/");
        assertEquals("4.0.1", version.getVersion());
        assertEquals("Новая версия", version.getReleaseNotes());

        // The check runs on another thread while this one waits for the error dialog, reads its
        // header, closes it, and then expects a null version.
        CompletableFuture<Version> failed = CompletableFuture.supplyAsync(() -> {
            try {
                return check("http://127.0.0.1:1/");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        waitFor(() -> errorAlert() != null);
        assertEquals("Ошибка", fx(() -> errorAlert().getHeaderText()));
        fx(() -> { errorAlert().getScene().getWindow().hide(); return null; });
        assertNull(failed.get(10, TimeUnit.SECONDS));
    }

    @Test
    void updateInstallsPackageAndRunsClient() throws Exception {
        Files.createDirectories(Path.of(Configuration.getHomePath(), "old"));
        Files.writeString(Path.of(Configuration.getHomePath(), "old", "file.txt"), "old");
        Version version = check("http://127.0.0.1:" + server.port() + "/");
        // compare returns 1 when the given version is newer than the installed one, so the update
        // is still pending here.
        assertEquals(1, VersionManager.compare(version.getVersion()));

        Stage closed = fx(Stage::new);
        UpdateScene closedScene = fx(() -> new UpdateScene(closed, version));
        // Closing the update window must leave success false and the installed version unchanged,
        // which is checked just below.
        fx(() -> { closed.show(); button(closedScene, "Закрыть").fire(); return null; });
        assertTrue(!closed.isShowing() && !closedScene.success);
        assertEquals(1, VersionManager.compare(version.getVersion()));

        // a package that can't be fetched (no server there, or an error answer) ends the update with an error
        for (String url : List.of("http://127.0.0.1:1/client.zip", "http://127.0.0.1:" + server.port() + "/mis/api/update/v1/package/none.zip")) {
            Version missing = new Version();
            missing.version = "4.0.1";
            missing.url = url;
            Stage failed = fx(Stage::new);
            UpdateScene failedScene = fx(() -> new UpdateScene(failed, missing));
            fx(() -> { failed.show(); button(failedScene, "Обновить").fire(); return null; });
            waitFor(() -> errorAlert() != null);
            fx(() -> { errorAlert().getScene().getWindow().hide(); return null; });
            // The update window is expected to close only after the error dialog has been
            // dismissed.
            waitFor(() -> !failed.isShowing());
            assertTrue(!failedScene.success, url);
            assertEquals(1, VersionManager.compare(version.getVersion()));
        }

        // App as its main runs it: the check, the update window (Enter on Обновить), the install, the client started, the exit
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + home,
                "-Dupdate.url=http://127.0.0.1:" + server.port() + "/", "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("launcher.log").toFile()).start();
        // xdotool waits for the update window by its title, focuses it and presses Return, all
        // bounded to 20 seconds by timeout. This needs an X display with both tools installed.
        new ProcessBuilder("timeout", "20", "xdotool", "search", "--sync", "--name", "Установка обновлений", "windowfocus", "--sync", "sleep", "0.5", "key", "Return")
                .start().waitFor();
        // If the launcher does not exit within 20 seconds, its combined output becomes the failure
        // message.
        assertTrue(launcher.waitFor(20, TimeUnit.SECONDS), Files.readString(home.resolve("launcher.log")));
        assertEquals(0, launcher.exitValue());

        // After the install, the main app file exists, the downloaded package is kept in the
        // backup folder, and the version file holds exactly 4.0.1.
        assertTrue(new File(Configuration.getMainAppPath()).isFile());
        assertTrue(new File(Configuration.getBackupPath(), "client.zip").isFile());
        assertEquals("4.0.1", Files.readString(Path.of(Configuration.getVersionFilePath())));
        assertEquals(0, VersionManager.compare("4.0.1"));
        // The started client may write its marker after the launcher has exited, so the test polls
        // for up to about 5 seconds (100 × 50 ms).
        for (int i = 0; i < 100 && !Files.exists(home.resolve("started")); i++) Thread.sleep(50);
        assertTrue(Files.exists(home.resolve("started")));
    }

    /** Starts App as App.main does (a main class that extends Application needs JavaFX as modules; this one does not). */
    public static class Main {
        public static void main(String[] args) {
            Application.launch(App.class, args);
        }
    }

    @Test
    void versionsCompareByNumericParts() throws IOException {
        Files.createDirectories(Path.of(Configuration.getMainAppPath()).getParent());
        Files.writeString(Path.of(Configuration.getMainAppPath()), "");
        // With 4.10.0 installed, parts compare as numbers: 4.9.9 is older (-1) although it sorts
        // after 4.10.0 as text, 4.10 counts as equal, and 4.10.1 is newer.
        VersionManager.updateVersion("4.10.0");
        assertEquals(-1, VersionManager.compare("4.9.9"));
        assertEquals(0, VersionManager.compare("4.10"));
        assertEquals(1, VersionManager.compare("4.10.1"));
        // With an empty installed version, any version, here 1.0, counts as newer.
        VersionManager.updateVersion("");
        assertEquals(1, VersionManager.compare("1.0"));
    }

    @Test
    void zipRoundTripKeepsTreeAndExecutorRefusesUnknownSystem() throws IOException {
        Path src = home.resolve("src");
        Files.createDirectories(src.resolve("a/b"));
        Files.writeString(src.resolve("a/b/c.txt"), "текст");
        new ZipManager().zipDirectory(src.toString(), home.resolve("t.zip").toString());
        new ZipManager().unzipArchive(home.resolve("t.zip").toFile(), home.resolve("dst").toFile());
        // The nested path a/b/c.txt and its Cyrillic text survive zipping and unzipping unchanged.
        assertEquals("текст", Files.readString(home.resolve("dst/a/b/c.txt")));

        // An unknown operating system makes ExecutorManager.run throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> new ExecutorManager().run(App.OSName.Unknown));
    }
}
