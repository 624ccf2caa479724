package su.veltatec.mis.plugins.desk.booking.service.dto;

/**
 * Record source (e.g. code "РЕГ", registry); equal by id, shown by name.
 */
public class RecordSource {
    private long id;
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on id alone, so a copy from another reply still matches a selected item,
        // and hashCode follows the same id.
        return o instanceof RecordSource && ((RecordSource) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
