/*
 * Keeps the installed client version in the version file and decides whether a server version
 * should be installed. compare returns 1 to update, 0 when equal, or -1 when the server version is
 * older.
 */
package su.veltatec.mis.launcher.update;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import su.veltatec.mis.launcher.Configuration;

public class VersionManager {

    private static String getVersion() {
        try
        {
            byte[] encoded = Files.readAllBytes(Paths.get(Configuration.getVersionFilePath()));
            // The whole file is used as-is and not trimmed, so a trailing newline makes the last
            // part fail to parse, and compare then returns 1.
            return new String(encoded, StandardCharsets.UTF_8);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public static void updateVersion(String newVersion) {
        try {
            // Overwrites any previous content using the platform default charset; failures are
            // silently ignored.
            Files.write(Paths.get(Configuration.getVersionFilePath()), newVersion.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
        }
    }

    public static int compare(String newVersion) {

        String currentVersion = getVersion();

        // Unreadable or empty version file means there is no known install, so an update is
        // forced.
        if(currentVersion == null || currentVersion.isEmpty()){
            return 1;
        }

        // Even when the version matches, a missing launch script triggers reinstalling.
        if(!(new File(Configuration.getMainAppPath()).isFile())){
            return 1; // update
        }

        String[] newVersionParts = newVersion.split("\\.");
        String[] currentVersionParts = currentVersion.split("\\.");

        try {
            // Сравниваем компоненты версий поэлементно
            int length = Math.max(newVersionParts.length, currentVersionParts.length);
            for (int i = 0; i < length; i++) {
                int newVersionPart = i < newVersionParts.length ? Integer.parseInt(newVersionParts[i]) : 0;
                int currentVersionPart = i < currentVersionParts.length ? Integer.parseInt(currentVersionParts[i]) : 0;

                if (newVersionPart < currentVersionPart) {
                    return -1;
                }
                if (newVersionPart > currentVersionPart) {
                    return 1;
                }
            }
            // Версии равны
            return 0;
        }
        catch (Exception ex) {
            // A non-numeric part, or a null newVersion, ends up here and is treated as requiring
            // an update.
            return 1;
        }
    }
}
