package su.veltatec.mis.launcher.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javafx.application.Platform;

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
    static Path logging = Paths.get("../004_logging/target/logging.jar");
    static Path bundle;
    static Server server;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        Path lib = Paths.get(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Files.copy(logging, lib.resolve("logging.jar"), StandardCopyOption.REPLACE_EXISTING);
        bundle = home.resolve("launcher.jar");
        try (JarInputStream in = new JarInputStream(Files.newInputStream(logging))) {
            Manifest manifest = in.getManifest();
            manifest.getMainAttributes().putValue("Bundle-SymbolicName", "served.launcher");
            try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(bundle), manifest)) {
                for (JarEntry e = in.getNextJarEntry(); e != null; e = in.getNextJarEntry()) {
                    out.putNextEntry(new JarEntry(e.getName()));
                    in.transferTo(out);
                }
            }
        }
        server = Server.start("--port", "0", "--launcher", bundle.toString());
        Platform.startup(() -> { });
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Answers the server address dialog once it shows. */
    static void answer(String address) {
        new Thread(() -> {
            try {
                waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
                SwingUtilities.invokeLater(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).forEach(w -> {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    pane.setInputValue(address);
                    pane.setValue(JOptionPane.OK_OPTION);
                }));
            } catch (InterruptedException ignored) { }
        }).start();
    }

    static JFrame progressWindow() {
        return (JFrame) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JFrame).reduce((a, b) -> b).orElse(null);
    }

    static String progressTitle() {
        return ((TitledBorder) ((JProgressBar) progressWindow().getContentPane().getComponent(0)).getBorder()).getTitle();
    }

    @Test
    void firstStartAsksServerAddressAndStarterConfigComesFirst() throws Exception {
        answer("");
        assertEquals(Constants.INPUT_INVALID_ADDRESS_SERVER, assertThrows(RuntimeException.class, () -> new ConfigManager().getConfig()).getMessage());

        Path bin = Paths.get(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent().resolve("bin");
        Files.createDirectories(bin);
        try {
            answer(server.url());
            assertEquals(server.url(), new ConfigManager().getConfig().getUrl());
            assertTrue(Files.readString(bin.resolve("config.json")).contains(server.url()));
            assertEquals(server.url(), new ConfigManager().getConfig().getUrl());

            Path starter = home.resolve("Quasar4Launcher/starter/config.json");
            Files.createDirectories(starter.getParent());
            Files.writeString(starter, "{\"url\":\"http://127.0.0.1:1/\"}");
            assertEquals("http://127.0.0.1:1/", new ConfigManager().getConfig().getUrl());
            Files.delete(starter);
        } finally {
            Files.deleteIfExists(bin.resolve("config.json"));
            Files.delete(bin);
        }
    }

    @Test
    void runnerUpdatesLauncherOnceAndStartsBundles() throws Exception {
        Config config = new Config();
        config.setUrl(server.url());
        new LauncherRunner(new OSGIWorker(config), new PlatformService(config.getUrl())).run();
        Path launcher = Paths.get(Constants.LAUNCHER_DIR, "launcher.jar");
        waitFor(() -> Files.exists(launcher) && progressWindow() != null && !progressWindow().isVisible());
        assertTrue(Arrays.equals(Files.readAllBytes(bundle), Files.readAllBytes(launcher)));

        String md5 = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(launcher)));
        assertNull(new PlatformService(server.url()).getLatestLauncherRelease(md5).get(10, TimeUnit.SECONDS));
    }

    @Test
    void serverDownOrRefusedDownloadIsReported() throws Exception {
        ExecutionException refused = assertThrows(ExecutionException.class,
                () -> new PlatformService(server.url()).downloadUpdate(server.url() + "mis/api/none.jar").get(10, TimeUnit.SECONDS));
        assertEquals("Невозможно скачать обновление. (Ответ сервера: 404)", refused.getCause().getMessage());

        new LauncherRunner(null, new PlatformService("http://127.0.0.1:1")).run();
        waitFor(() -> Constants.GET_ACTUAL_LAUNCHER_RELEASE_ERROR.equals(progressTitle()));
    }
}
