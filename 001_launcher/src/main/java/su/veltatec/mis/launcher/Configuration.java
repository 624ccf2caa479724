/*
 * Builds the launcher's file locations under the user's home "Quasar4" folder and reads the update
 * server address from an XML properties file in the working directory. initialize creates any
 * missing folders, the version file and the config file, then loads the properties. getUpdateUri
 * depends on that load, so initialize must run first.
 */
package su.veltatec.mis.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Configuration {
    /**
     * Null until initialize succeeds.
     */
    private static Properties props;

    public static String getHomePath() {
        return System.getProperty("user.home") + File.separator + "Quasar4" + File.separator + "client" + File.separator;
    }

    public static String getVersionFilePath() {
        return System.getProperty("user.home") + File.separator + "Quasar4" + File.separator + "version";
    }

    public static String getBackupPath() {
        return System.getProperty("user.home") + File.separator + "Quasar4" + File.separator + "backups" + File.separator;
    }

    public static String getMainAppPath() {
        // The check is case-sensitive and reads os.name directly rather than App.getOS, choosing
        // client.bat on Windows and client.sh elsewhere.
        if (System.getProperty("os.name").contains("Windows")) {
            return System.getProperty("user.home") + File.separator + "Quasar4" + File.separator + "client" + File.separator + "bin" + File.separator + "client.bat";
        } else {
            return System.getProperty("user.home") + File.separator + "Quasar4" + File.separator + "client" + File.separator + "bin" + File.separator + "client.sh";
        }
    }

    public static String getTempPath() {
        return System.getProperty("java.io.tmpdir") + File.separator;
    }

    public static String getConfigFilePath() {
        // Relative to the process's working directory rather than the home folder, so the config
        // file location depends on where the launcher is started.
        return System.getProperty("user.dir") + File.separator + "config";
    }

    public static String getUpdateUri() {
        return System.getProperty("update.url", props.getProperty("update.url")) + "mis/api/";
    }

    public static void initialize() throws IOException {
        checkDir(getTempPath()); // temp path
        checkDir(getHomePath()); // home path
        checkDir(getBackupPath()); // backup path
        // Only creates an empty version file; VersionManager treats empty content as an outdated
        // install.
        checkFile(getVersionFilePath());
        checkConfigFile(getConfigFilePath()); // config

        try (InputStream inputStream = new FileInputStream(new File(getConfigFilePath()))) {
            props = new Properties();
            // Expects the XML format written by storeToXML in generateConfigFile.
            props.loadFromXML(inputStream);
        }
    }

    private static void checkDir(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    private static void checkFile(String file) throws IOException {
        File f = new File(file);
        if (!f.isFile()) {
            f.createNewFile();
        }
    }

    private static void checkConfigFile(String file) throws IOException {
        System.out.println("Config file path: " + file);

        File f = new File(file);
        if (!f.isFile()) {
            f.createNewFile();

            // Runs only when the file did not exist, so a user-edited config is never overwritten.
            generateConfigFile();
        }
    }

    public static void generateConfigFile() {
        Properties props = new Properties();
        props.setProperty("update.url", "http://127.0.0.1:8080/");

        try {
            File configFile = new File(getConfigFilePath());

            OutputStream outputStream = new FileOutputStream(configFile);
            props.storeToXML(outputStream, "host settings");
            outputStream.close();
        }
        catch (Exception ex) {
            // Write failures are printed but not thrown, leaving the just-created file as it is.
            System.out.println("Can't generate config file: " + ex.getMessage());
        }

    }
}
