/*
 * Holds one insurance policy record: id, series, number, insurer organization, blank type and
 * start date. Three constructors fill different subsets of the fields and leave the rest null.
 * toString and getFullNumber turn the series and number into display text.
 */
package su.veltatec.mis.plugins.common.service.dto;

import java.time.LocalDate;

public class Insurance {
    private Long id;
    private String seria;
    private String number;
    private Organization smo;
    private InsuranceBlankType type;
    private LocalDate beginDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Organization getSmo() {
        return smo;
    }

    public void setSmo(Organization smo) {
        this.smo = smo;
    }

    public String getSeria() {
        return seria;
    }

    public void setSeria(String seria) {
        this.seria = seria;
    }

    public InsuranceBlankType getType() {
        return type;
    }

    public void setType(InsuranceBlankType type) {
        this.type = type;
    }

    public LocalDate getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(LocalDate beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * Leaves seria, type and beginDate null, so toString prints only the number before the insurer
     * name.
     */
    public Insurance(Long id, String number, Organization smo) {
        this.id = id;
        this.number = number;
        this.smo = smo;
    }

    /**
     * Only the number is set, so smo is null and toString prints empty parentheses.
     */
    public Insurance(String number) {
        this.number = number;
    }

    /**
     * Does not take an id, so id stays null until setId is called.
     */
    public Insurance(String seria, String number, Organization smo, InsuranceBlankType type, LocalDate beginDate) {
        this.seria = seria;
        this.number = number;
        this.smo = smo;
        this.type = type;
        this.beginDate = beginDate;
    }

    @Override
    public String toString() {
        // Seria and number are glued with no separator; a missing seria or insurer prints as "",
        // e.g. a policy built with the one-argument constructor gives "Полис: 123 ()".
        return String.format("Полис: %s%s (%s)", seria == null ? "" : seria, number, smo == null ? "" : smo.getShortName());
    }

    /**
     * A space is added only when seria is non-null and non-empty. For example, seria "AB" with
     * number "123" gives "AB 123", while a null or "" seria gives just "123".
     */
    public String getFullNumber(){
        return String.format("%s%s",seria!=null && !seria.equals("")? String.format("%s ", seria) : "", number);
    }
}
