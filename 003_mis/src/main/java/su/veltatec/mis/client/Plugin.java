package su.veltatec.mis.client;

/**
 * Интерфейс создает базовую модель работы всех плагинов для программы
 */
public interface Plugin {
    /**
     * Функция планирует точку входа для всех плагинов программы
     * @param appContext родительская рабочая область
     */
    void execute(AppContext appContext);
}
