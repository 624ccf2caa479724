/*
 * Address of a person carried as JSON. Only the plain text can be read or changed here; id and
 * type are set only through the three-argument constructor.
 */
package su.veltatec.mis.plugins.common.service.dto;

/**
 * Address of a person as plain text.
 */
public class Address {
    private Long id;
    private String type;
    private String plain;

    public Address() {
    }

    public Address(String plain) {
        this.plain = plain;
    }

    public Address(Long id, String type, String plain) {
        this.id = id;
        this.type = type;
        this.plain = plain;
    }

    public String getPlain() {
        return plain;
    }

    public void setPlain(String plain) {
        this.plain = plain;
    }
}
