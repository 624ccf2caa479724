/*
 * Organisation with its numeric id, shown by name in lists.
 */
package su.veltatec.mis.plugins.desk.users.service.dto;

public class Organization {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
