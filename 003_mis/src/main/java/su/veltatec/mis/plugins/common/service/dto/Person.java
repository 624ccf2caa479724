/*
 * Patient record bound to JSON. Constructors set the id alone, the name and birth date, or those
 * plus snils and enp; the rest is filled through setters or by binding. The nested PersonInfo and
 * MedicalFile hold the lists and the card. getName builds the display name, which toString also
 * returns.
 */
package su.veltatec.mis.plugins.common.service.dto;

import java.time.LocalDate;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Patient as searched, created and shown. The insurance filter is a client-side search key only
 * and is not sent.
 */
public class Person {
    private Long id;
    private String lastName;
    private String firstName;
    private String middleName;
    private LocalDate birthdate;
    private String snils;
    private String enp;
    private String gender;
    private String job;
    private PersonInfo personInfo;
    private MedicalFile medicalFile;
    /**
     * Being transient, this field is skipped by Gson both when writing and when reading, so it
     * lives only in the object it was set on.
     */
    private transient Insurance insuranceFilter;

    public Person() {
    }

    public Person(Long id) {
        this.id = id;
    }

    public Person(String lastName, String firstName, String middleName, LocalDate birthdate) {
        this.lastName = lastName;
        this.firstName = firstName;
        this.middleName = middleName;
        this.birthdate = birthdate;
    }

    /**
     * Chains to the four-argument constructor, then adds snils and enp.
     */
    public Person(String lastName, String firstName, String middleName, LocalDate birthdate, String snils, String enp) {
        this(lastName, firstName, middleName, birthdate);
        this.snils = snils;
        this.enp = enp;
    }

    public Long getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public LocalDate getBirthdate() {
        return birthdate;
    }

    public String getSnils() {
        return snils;
    }

    public void setSnils(String snils) {
        this.snils = snils;
    }

    public String getEnp() {
        return enp;
    }

    public void setEnp(String enp) {
        this.enp = enp;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public PersonInfo getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(PersonInfo personInfo) {
        this.personInfo = personInfo;
    }

    public MedicalFile getMedicalFile() {
        return medicalFile;
    }

    public void setMedicalFile(MedicalFile medicalFile) {
        this.medicalFile = medicalFile;
    }

    public Insurance getInsuranceFilter() {
        return insuranceFilter;
    }

    public void setInsuranceFilter(Insurance insuranceFilter) {
        this.insuranceFilter = insuranceFilter;
    }

    /**
     * Full name, e.g. "Иванов Иван Иванович"; missing parts are left out.
     */
    public String getName() {
        // Nulls and empty strings are dropped before joining with single spaces, so a last name
        // alone gives just that word. When all three parts are missing, the result is an empty
        // string, never null.
        return Stream.of(lastName, firstName, middleName).filter(Objects::nonNull).filter(s -> !s.isEmpty())
                .collect(Collectors.joining(" "));
    }

    @Override
    public String toString() {
        // Since getName never returns null, a Person converted to text always gives its full name,
        // possibly empty.
        return getName();
    }
}
