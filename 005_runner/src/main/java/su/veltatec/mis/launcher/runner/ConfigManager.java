/*
 * Loads the launcher configuration from a JSON file and returns it as a Config. It first looks
 * under the user's home directory, then for bin/config.json two levels above the running code's
 * location. If neither file exists, it asks the user for a server address in a Swing dialog, saves
 * that address to the bin location and returns it. An I/O or URI failure is logged and rethrown as
 * a RuntimeException that carries only the message text.
 */
package su.veltatec.mis.launcher.runner;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.veltatec.mis.launcher.runner.models.Config;

public class ConfigManager {
    private final Logger logger = LoggerFactory.getLogger(ConfigManager.class);

    public Config getConfig() {
        try {
            // The home-directory file wins whenever it exists, and the bin copy is not checked in
            // that case.
            File configFile = new File(System.getProperty("user.home")+File.separator+"Quasar4Launcher"+File.separator+"starter"+File.separator+"config.json");

            if (!configFile.exists()) {
                // For a jar at /opt/app/lib/runner.jar, the two getParent calls give /opt/app, so
                // the file checked is /opt/app/bin/config.json.
                configFile = new File(Paths.get(App.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent()+File.separator+"bin"+File.separator+"config.json");
                if (!configFile.exists()) {
                    // showInputDialog returns null when the dialog is cancelled, and the check
                    // below treats that the same as blank input.
                    String addressServer = JOptionPane.showInputDialog(null, Constants.ADDRESS_SERVER, Constants.ADDRESS_SERVER, JOptionPane.QUESTION_MESSAGE);

                    if (addressServer != null && !addressServer.isBlank()) {
                        Config config = new Config();
                        config.setUrl(addressServer);
                        // Files.write does not create missing parent directories, so an absent bin
                        // folder ends up in the IOException handler below.
                        Files.write(configFile.toPath(), new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsBytes(config));
                        return config;
                    }
                    else {
                        logger.error(Constants.INPUT_INVALID_ADDRESS_SERVER + " " + addressServer);
                        // This exception is unchecked and not an IOException, so it passes through
                        // the catch below unchanged.
                        throw new RuntimeException(Constants.INPUT_INVALID_ADDRESS_SERVER);
                    }
                }
            }
            return new ObjectMapper().readValue(configFile, Config.class);
        }
        catch (IOException | URISyntaxException e) {
            logger.error(Constants.READ_CONFIG_FILE_ERROR, e);
            throw new RuntimeException(Constants.READ_CONFIG_FILE_ERROR);
        }
    }
}
