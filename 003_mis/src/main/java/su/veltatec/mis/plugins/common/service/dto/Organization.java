package su.veltatec.mis.plugins.common.service.dto;

/**
 * Organisation: an insurer (СМО) or the owner of a medical file.
 */
public class Organization {
    private long id;
    private String shortName;

    public Organization() {
    }

    /**
     * Id-only reference for sending. shortName stays null, so toString gives null.
     */
    public Organization(long id) {
        this.id = id;
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public String toString() {
        return shortName;
    }
}
