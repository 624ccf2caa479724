/*
 * Staff member shown in the users table. toString joins the name, post and department into one
 * label.
 */
package su.veltatec.mis.plugins.desk.users.service.dto;

public class Staff {
    private long id;
    private String name;
    private String postName;
    private String departName;
    private String separateDepart;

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

    @Override
    public String toString() {
        // For name N, post P and department D, this gives "N (P, D)"; a missing part prints as
        // "null".
        return String.format("%s (%s, %s)", name, postName, departName);
    }
}
