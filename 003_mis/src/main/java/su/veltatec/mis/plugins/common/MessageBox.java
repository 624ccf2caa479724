package su.veltatec.mis.plugins.common;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class MessageBox {
    /**
     * Shows the message and waits until it is closed; true when OK was pressed.
     */
    public static boolean Show(String title, String message, Alert.AlertType type) {
        // Must run on the JavaFX thread, as showAndWait requires.
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Closing the alert without a button gives no result, which counts as false.
        return alert.showAndWait().orElse(null) == ButtonType.OK;
    }
}
