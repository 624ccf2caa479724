/*
 * Medical card sent with a person. Code and comment can be read and set, while the owning
 * organisation can only be set, so it goes out in JSON but is not read back here.
 */
package su.veltatec.mis.plugins.common.service.dto;

/**
 * Medical file (card) of a person in an organisation.
 */
public class MedicalFile {
    private String code;
    private String comment;
    private Organization organization;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }
}
