/*
 * Staff row for a JavaFX table with a check box: name, post, department and separate department,
 * plus a selection flag. The flag is transient, so Gson skips it and a staff member built through
 * the no-argument constructor starts unchecked.
 */
package su.veltatec.mis.plugins.desk.roles.service.dto;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class Staff {
    private long id;
    private String name;
    private String postName;
    private String departName;
    private String separateDepart;
    private transient final BooleanProperty checkedProperty = new SimpleBooleanProperty();

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPostName() {
        return postName;
    }

    public String getDepartName() {
        return departName;
    }

    public String getSeparateDepart() {
        return separateDepart;
    }

    /** The "Персонал" column (PropertyValueFactory "staff"). */
    public String getStaff() {
        // For name N, post P and department D, this gives "N (P, D)"; a missing part prints as
        // "null".
        return String.format("%s (%s, %s)", name, postName, departName);
    }

    public boolean isCheckedProperty() {
        return checkedProperty.get();
    }

    public BooleanProperty getCheckedProperty() {
        // Returns the live property, so a table cell can bind to it in both directions.
        return checkedProperty;
    }

    public void setCheckedProperty(boolean checked) {
        checkedProperty.set(checked);
    }
}
