/*
 * Region received from the server, keeping its numeric id and shown by its name.
 */
package su.veltatec.mis.plugins.common.service.dto;

public class Region {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        // Returns null when no name was set; String.valueOf on the region would then give "null".
        return name;
    }
}
