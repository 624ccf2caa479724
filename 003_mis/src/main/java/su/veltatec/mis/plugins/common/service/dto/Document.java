/*
 * Identity document exchanged with the server. Its fields are set through the full constructor or
 * by JSON binding. Only type, series and number have getters, so issue date and issuer are sent
 * but not read through this class.
 */
package su.veltatec.mis.plugins.common.service.dto;

import java.time.LocalDate;

/**
 * Identity document of a person.
 */
public class Document {
    private DocumentType type;
    private String seria;
    private String number;
    private LocalDate issueDate;
    private String issuer;

    public Document() {
    }

    public Document(DocumentType type, String seria, String number, LocalDate issueDate, String issuer) {
        this.type = type;
        this.seria = seria;
        this.number = number;
        this.issueDate = issueDate;
        this.issuer = issuer;
    }

    public DocumentType getType() {
        return type;
    }

    public String getSeria() {
        return seria;
    }

    public String getNumber() {
        return number;
    }
}
