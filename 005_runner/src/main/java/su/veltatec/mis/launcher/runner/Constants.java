/*
 * Holds the Russian message strings that are logged, shown as progress-bar titles or used as
 * dialog prompts, plus the launcher directory path. Every field is static and final, and the
 * private constructor stops the class from being instantiated.
 */
package su.veltatec.mis.launcher.runner;

import java.io.File;

public final class Constants {
    public static final String GET_HASH_FOR_APP_FILE_ERROR = "Ошибка при вычислении хэша файла приложения";
    public static final String GET_ACTUAL_LAUNCHER_RELEASE_ERROR = "Ошибка при получении актуального обновления";
    public static final String READ_CONFIG_FILE_ERROR = "Ошибка при чтении файла конфигурации";
    public static final String UPDATING = "Обновление...";
    /**
     * Used as the title of the progress window frame.
     */
    public static final String QUASAR = "Квазар";
    public static final String CHECKING_UPDATES = "Проверка обновлений...";
    public static final String DOWNLOADING_UPDATES = "Загрузка обновлений...";
    /**
     * A format template whose %d takes the server's response code, so it must be passed through
     * String.format before it is shown.
     */
    public static final String DOWNLOAD_UPDATE_FILE_ERROR = "Невозможно скачать обновление. (Ответ сервера: %d)";
    public static final String WRITING_UPDATE_FILE_ON_DRIVE_ERROR = "При записи файла обновления на диск произошла ошибка";
    public static final String READING_UPDATE_FILE_BYTES_ERROR = "При считывании байтов файла обновления произошла ошибка";
    public static final String CLOSING_FILE_CHANNEL_ERROR = "Ошибка при закрытии файлового канала";
    public static final String COPYING_UPDATES_FILE_ERROR = "Ошибка при копировании файла обновления";
    public static final String UPDATING_ERROR = "Ошибка при обновлении";
    public static final String DOWNLOADING_UPDATES_ERROR = "Ошибка при загрузке обновлений";
    public static final String RUN_LAUNCHER_ERROR = "Ошибка при запуске приложения";
    /**
     * ConfigManager uses this as both the prompt and the title of its input dialog.
     */
    public static final String ADDRESS_SERVER = "Адрес сервера";

    private Constants() {}

    /**
     * Computed once from user.home when the class is initialized; LauncherRunner keeps
     * launcher.jar here and OSGIWorker keeps its framework cache under it.
     */
    public static final String LAUNCHER_DIR = System.getProperty("user.home")+ File.separator+"Quasar4Launcher"+ File.separator+"launcher";

    public static final String INPUT_INVALID_ADDRESS_SERVER = "Введен неправильный адрес сервера";
}
