/*
 * Shows a small Swing progress window, hashes the installed launcher jar and asks PlatformService
 * for the latest release. When the service yields null, the jar is started as it is. Otherwise the
 * release is downloaded, copied over the jar and then started. Starting installs and starts
 * logging.jar from beside the runner and then the launcher jar, both in OSGIWorker's framework.
 * Each stage changes the title of the progress bar's border. A failure stops the bar's animation
 * and puts an error title on it, and the window is left open.
 */
package su.veltatec.mis.launcher.runner;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javafx.application.Platform;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

import org.osgi.framework.BundleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.veltatec.mis.launcher.runner.service.PlatformService;
import su.veltatec.mis.launcher.runner.service.dto.LauncherReleaseDto;

public class LauncherRunner {
    private final Logger logger = LoggerFactory.getLogger(LauncherRunner.class);
    /**
     * The same path is read for hashing, overwritten by an update and then installed as a bundle.
     */
    private final Path launcherPath = Paths.get(Constants.LAUNCHER_DIR +File.separator+"launcher.jar");
    private final OSGIWorker osgiWorker;
    private final PlatformService service;

    public LauncherRunner(OSGIWorker osgiWorker, PlatformService service) {
        this.osgiWorker = osgiWorker;
        this.service = service;
    }

    public void run() {
        JFrame progressWindow = showProgressWindow();

        // This is null when the jar does not exist or cannot be read, and it is passed to the
        // service as it is.
        String launcherFileHash = getHashFile(launcherPath);

        // The future's callbacks run on whichever thread completes it, so the success handler is
        // moved onto the JavaFX application thread with Platform.runLater. The exceptionally stage
        // also catches anything thrown inside thenAccept.
        service.getLatestLauncherRelease(launcherFileHash)
                .thenAccept(launcherReleaseDto -> Platform.runLater(() -> getLatestLauncherReleaseSuccessHandler(launcherReleaseDto, progressWindow)))
                .exceptionally(throwable -> {
                    logger.error(Constants.GET_ACTUAL_LAUNCHER_RELEASE_ERROR, throwable);
                    // Index 0 is the progress bar, the only component added in showProgressWindow,
                    // which is why the cast holds.
                    JProgressBar progressBar = (JProgressBar) progressWindow.getContentPane().getComponent(0);
                    progressBar.setIndeterminate(false);
                    progressBar.setBorder(BorderFactory.createTitledBorder(Constants.GET_ACTUAL_LAUNCHER_RELEASE_ERROR));
                    return null;});
    }

    private void runLauncher(JProgressBar progressBar, JFrame progressWindow) {
        try {
            // logging.jar is looked up in the runner's own directory: for /opt/app/lib/runner.jar
            // the location is file:/opt/app/lib/logging.jar. It is started before the launcher
            // bundle.
            osgiWorker.startBundle(String.format("file:%s", Paths.get(Paths.get(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent()+File.separator+"logging.jar").toString()));
            osgiWorker.startBundle(String.format("file:%s", launcherPath.toString()));
            // The window is hidden only after both bundles have started. On failure it stays
            // visible and shows the error title.
            progressWindow.setVisible(false);
        } catch (BundleException | URISyntaxException e) {
            logger.error(Constants.RUN_LAUNCHER_ERROR, e);
            progressBar.setIndeterminate(false);
            progressBar.setBorder(BorderFactory.createTitledBorder(Constants.RUN_LAUNCHER_ERROR));
        }
    }

    private void getLatestLauncherReleaseSuccessHandler(LauncherReleaseDto launcherReleaseDto, JFrame progressWindow) {
        JProgressBar progressBar = (JProgressBar) progressWindow.getContentPane().getComponent(0);

        // A null DTO means no download step, and the current jar is started directly.
        if (launcherReleaseDto == null) {
            runLauncher(progressBar, progressWindow);
        }
        else {
            progressBar.setBorder(BorderFactory.createTitledBorder(Constants.DOWNLOADING_UPDATES));

            service.downloadUpdate(launcherReleaseDto.getUri())
                    .thenAccept(path -> {
                        progressBar.setBorder(BorderFactory.createTitledBorder(Constants.UPDATING));
                        try {
                            // REPLACE_EXISTING overwrites the launcher jar that was hashed
                            // earlier.
                            Files.copy(path, launcherPath, StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            logger.error(Constants.COPYING_UPDATES_FILE_ERROR, e);
                            progressBar.setIndeterminate(false);
                            progressBar.setBorder(BorderFactory.createTitledBorder(Constants.UPDATING_ERROR));
                        }
                        Platform.runLater(() -> runLauncher(progressBar, progressWindow));
                    }).exceptionally(throwable -> {
                        logger.error(Constants.DOWNLOADING_UPDATES_ERROR, throwable);
                        progressBar.setIndeterminate(false);
                        progressBar.setBorder(BorderFactory.createTitledBorder(Constants.DOWNLOADING_UPDATES_ERROR));
                        return null;
                    });
        }
    }

    private JFrame showProgressWindow() {
        JFrame jFrame = new JFrame(Constants.QUASAR);
        jFrame.setResizable(false);
        jFrame.setIconImage(new ImageIcon(getClass().getResource("/icons/app_main.png")).getImage());
        // Closing the window exits the JVM, including while it is showing an error.
        jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Container content = jFrame.getContentPane();
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setBorder(BorderFactory.createTitledBorder(Constants.CHECKING_UPDATES));
        // The bar must stay the first child of the content pane, because every handler fetches it
        // with getComponent(0).
        content.add(progressBar, BorderLayout.NORTH);
        jFrame.setSize(300, 80);
        jFrame.setLocationRelativeTo(null);
        jFrame.setVisible(true);

        return jFrame;
    }

    /**
     * Returns the uppercase hex MD5 of the whole file, which is read fully into memory. It returns
     * null if the file is missing or cannot be hashed.
     */
    private String getHashFile(Path path) {
        if (!path.toFile().exists()) {
            return null;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(Files.readAllBytes(path));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps a signed byte into the range 0..255. For example, -1
                // becomes "ff" and 10 becomes "a", which is padded to "0a". Each byte therefore
                // yields two characters, giving 32 in total.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString().toUpperCase();
        } catch (NoSuchAlgorithmException | IOException e) {
            logger.error(Constants.GET_HASH_FOR_APP_FILE_ERROR, e);
            return null;
        }
    }
}
