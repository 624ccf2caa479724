package su.veltatec.mis.plugins.common.service.dto;

/**
 * Identity document type from the server dictionary; code "14" is the passport.
 */
public class DocumentType {
    private long id;
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * Combo boxes and lists show items by toString, so the dictionary name is what the user sees.
     */
    @Override
    public String toString() {
        return name;
    }
}
