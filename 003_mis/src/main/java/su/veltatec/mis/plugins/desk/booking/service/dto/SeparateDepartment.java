package su.veltatec.mis.plugins.desk.booking.service.dto;

/**
 * Separate department of an organisation, shown by name.
 */
public class SeparateDepartment {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        // The displayed text is the name, which is null when the reply has none.
        return name;
    }
}
