/*
 * Permission that can be granted to a user. It carries a code, a name, a description, an admin
 * flag, its module group and a transient check-box state, which Gson skips.
 */
package su.veltatec.mis.plugins.desk.users.service.dto;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

public class UserPermission {
    private Long id;
    private String code;
    private String name;
    private String description;
    /**
     * Has no setter, so it is true only when deserialised data sets it; the five-argument
     * constructor leaves it false.
     */
    private boolean admin;
    /**
     * ModuleGroup also holds a list of permissions, so a group and its permissions can refer to
     * each other.
     */
    private ModuleGroup moduleGroup;
    private transient final BooleanProperty checkedProperty = new SimpleBooleanProperty();

    public UserPermission() {
    }

    /**
     * Leaves admin false and the check box unchecked.
     */
    public UserPermission(Long id, String code, String name, String description, ModuleGroup moduleGroup) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.description = description;
        this.moduleGroup = moduleGroup;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isAdmin() {
        return admin;
    }

    public ModuleGroup getModuleGroup() {
        return moduleGroup;
    }

    public boolean isCheckedProperty() {
        return checkedProperty.get();
    }

    /**
     * Returns the live property that table check-box cells bind to.
     */
    public BooleanProperty getCheckedProperty() {
        return checkedProperty;
    }

    public void setCheckedProperty(boolean checked) {
        checkedProperty.set(checked);
    }
}
