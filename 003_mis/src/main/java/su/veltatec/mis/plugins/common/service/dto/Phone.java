package su.veltatec.mis.plugins.common.service.dto;

/**
 * Phone of a person, stored as "+7" and ten digits, e.g. "+79123456789".
 */
public class Phone {
    private Long id;
    private String phone;

    public Phone() {
    }

    public Phone(String phone) {
        this.phone = phone;
    }

    public Phone(Long id, String phone) {
        this.id = id;
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * The form of the "+7(DDD)DDD-DD-DD" mask, e.g. "+7(912)345-67-89"; "" when there is no phone.
     * A phone that does not hold 11 digits is returned as stored.
     */
    public String getFormatedPhone() {
        if (phone == null || phone.isEmpty()) return "";
        // Non-digits are stripped first, so "+7 912 345-67-89" and "89123456789" both yield 11
        // digits.
        String d = phone.replaceAll("\\D", "");
        if (d.length() != 11) return phone;
        // The first digit is dropped and "+7" written instead, so "89123456789" formats as
        // "+7(912)345-67-89".
        return String.format("+7(%s)%s-%s-%s", d.substring(1, 4), d.substring(4, 7), d.substring(7, 9), d.substring(9));
    }
}
