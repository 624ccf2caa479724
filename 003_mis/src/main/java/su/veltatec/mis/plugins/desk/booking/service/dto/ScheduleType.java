/*
 * Describes a schedule type by id, code, display name and a multiple flag. It maps its code to a
 * style index and to an inline JavaFX CSS body colour. Equality and hashing use only id, so two
 * instances with the same id but different names count as equal in sets and maps. toString and
 * typePropertyProperty both expose the name for display.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ScheduleType {
    private long id;
    private String code;
    private String name;
    private Boolean multiple;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getMultiple() {
        return multiple;
    }

    public void setMultiple(Boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * transient keeps this property out of Gson and Java serialization. It is not bound to name;
     * it is refreshed from name on each typePropertyProperty call.
     */
    private transient StringProperty typeProperty = new SimpleStringProperty();

    public StringProperty typePropertyProperty() {
        // Copies the current name in on every call, so a setName made after binding shows up only
        // after the next call.
        typeProperty.setValue(name);
        return typeProperty;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScheduleType that = (ScheduleType) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {

        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns 0 to 5 for the six known codes and 6 for any other code; for example, code "ДИСП"
     * gives 2. A null code makes the switch throw NullPointerException.
     */
    public int getStyle() {
        switch (code) {
            case "ПП" -> { return 0; }
            case "ВП" -> { return 1; }
            case "ДИСП" -> { return 2; }
            case "ДОМ" -> { return 3; }
            case "НЕОТ" -> { return 4; }
            case "ПЛАТ" -> { return 5; }
        }
        return 6;
    }

    /**
     * Builds an inline -fx-body-color rule from a fixed RGBA colour chosen by code, with its own
     * fallback colour for unknown codes. derive with a positive 70% lightens each colour toward
     * white. A null code throws, just as in getStyle.
     */
    public String getTitleStyle() {
        switch (code) {
            case "ПП" -> { return "-fx-body-color: derive(rgba(119.0, 192.0, 75.0, 0.9), 70.0%)"; }
            case "ВП" -> { return "-fx-body-color: derive(rgba(65.0, 143.0, 203.0, 0.9), 70.0%)"; }
            case "ДИСП" -> { return "-fx-body-color: derive(rgba(247.0, 209.0, 91.0, 0.9), 70.0%)"; }
            case "НЕОТ" -> { return "-fx-body-color: derive(rgba(208.0, 82.0, 95.0, 0.9), 70.0%)"; }
            case "ДОМ" -> { return "-fx-body-color: derive(rgba(157.0, 91.0, 159.0, 0.9), 70.0%)"; }
            case "ПЛАТ" -> { return "-fx-body-color: derive(rgba(249.0, 132.0, 75.0, 0.9), 70.0%)"; }
        }
        return "-fx-body-color: derive(rgba(174.0, 102.0, 62.0, 0.9), 70.0%)";
    }
}
