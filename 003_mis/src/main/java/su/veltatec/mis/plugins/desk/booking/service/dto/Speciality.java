/*
 * Speciality value that keeps its numeric id for lookups and its name for display.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

/**
 * Doctor speciality, shown by name.
 */
public class Speciality {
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
