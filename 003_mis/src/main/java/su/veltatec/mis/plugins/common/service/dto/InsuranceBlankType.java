package su.veltatec.mis.plugins.common.service.dto;

/**
 * Policy blank type from the server dictionary, e.g. code "П", "Э", "К" or "В".
 */
public class InsuranceBlankType {
    private long id;
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    /**
     * Shown in lists and combo boxes by its dictionary name.
     */
    @Override
    public String toString() {
        return name;
    }
}
