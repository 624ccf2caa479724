/*
 * Holds a staff member's id, name, post and department, and formats them into one display label.
 * Both toString and the name property use that label. The post is written through setPost and read
 * through getPostName. Instances come from the create factory or from either constructor.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Staff {
    private long id;
    private String name;
    private String postName;
    private String departName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPostName() {
        return postName;
    }

    public void setPost(String postName) {
        this.postName = postName;
    }

    public String getDepartName() {
        return departName;
    }

    public void setDepartName(String departName) {
        this.departName = departName;
    }

    private transient StringProperty nameProperty = new SimpleStringProperty();

    public StringProperty namePropertyProperty() {
        // Refreshed from toString on each call, so changes made through the setters appear only
        // after the next call.
        nameProperty.setValue(toString());
        return nameProperty;
    }

    @Override
    public String toString() {
        // For example, name N, post P and department D give "N (P, D)". A null or empty department
        // drops the comma part and gives "N (P)". A null name or post prints as "null".
        return String.format("%s (%s%s)", name, postName, departName == null || departName.equals("") ? "" : String.format(", %s", departName));
    }

    public static Staff create(long id, String name, String post) {
        // The department is left null, so the label has no department part.
        Staff doctor = new Staff();
        doctor.setId(id);
        doctor.setName(name);
        doctor.setPost(post);
        return doctor;
    }

    public Staff() {
    }

    public Staff(long id) {
        this.id = id;
    }
}
