package su.veltatec.mis.plugins.common.service.dto;

/**
 * Attachment of a person to an organisation and district.
 */
public class Attachment {
    /**
     * Filled from JSON; there are no setters.
     */
    private Organization organization;
    private String district;

    public Organization getOrganization() {
        return organization;
    }

    public String getDistrict() {
        return district;
    }
}
