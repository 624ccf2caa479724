package su.veltatec.mis.launcher.runner;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.veltatec.mis.launcher.runner.models.Config;

public class ConfigManager {

    private final Logger logger = LoggerFactory.getLogger(ConfigManager.class);

    public Config getConfig() {
        try {
            File configFile = new File(System.getProperty("user.home") + File.separator + "Quasar4Launcher"
                    + File.separator + "starter" + File.separator + "config.json");
            if (!configFile.exists()) {
                configFile = new File(System.getProperty("user.dir") + File.separator + "config.json");
                if (!configFile.exists()) {
                    String addressServer = JOptionPane.showInputDialog(
                            null, "Адрес сервера", "Адрес сервера", JOptionPane.QUESTION_MESSAGE);
                    if (addressServer != null && !addressServer.isBlank()) {
                        Config config = new Config();
                        config.setUrl(addressServer);
                        Files.write(configFile.toPath(),
                                new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsBytes(config));
                        return config;
                    } else {
                        logger.error("Введен неправильный адрес сервера " + addressServer);
                        throw new RuntimeException("Введен неправильный адрес сервера");
                    }
                }
            }
            return new ObjectMapper().readValue(configFile, Config.class);
        } catch (IOException e) {
            logger.error("Ошибка при чтении файла конфигурации", e);
            throw new RuntimeException("Ошибка при чтении файла конфигурации");
        }
    }

}
