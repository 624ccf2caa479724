package su.veltatec.mis.client;

import javafx.scene.Node;

import su.veltatec.mis.client.main.model.User;

/**
 * Интерфейс используется плагинами для взаимодействий с программой
 */
public interface AppContext {
    /**
     * Добавляет плагин в рабочую область программы
     * @param root Элемент, который добавляем
     * @param title Название плагина
     */
    void startPlugin(Node root, String title);
    /**
     * Lets a plugin read the User record of the current session.
     */
    User getUserInfo();
}
