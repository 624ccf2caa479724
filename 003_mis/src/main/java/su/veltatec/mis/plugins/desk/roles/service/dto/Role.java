/*
 * Role row for a JavaFX table with a check box. checkedProperty is transient, so Gson neither
 * reads nor writes it, and each role built through the no-argument constructor starts unchecked.
 */
package su.veltatec.mis.plugins.desk.roles.service.dto;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class Role {
    private long id;
    private String name;
    private String description;
    private transient final BooleanProperty checkedProperty = new SimpleBooleanProperty();

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The "Название" column (PropertyValueFactory "role"). */
    public String getRole() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Reads the same property object that getCheckedProperty returns, so a bound check-box cell
     * and this getter always agree.
     */
    public boolean isCheckedProperty() {
        return checkedProperty.get();
    }

    public BooleanProperty getCheckedProperty() {
        return checkedProperty;
    }

    public void setCheckedProperty(boolean checked) {
        checkedProperty.set(checked);
    }
}
