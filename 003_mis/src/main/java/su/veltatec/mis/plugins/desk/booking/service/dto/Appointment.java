/*
 * Carries one booking of a person into a schedule slot, with an optional comment, address and
 * record source. Only comment and address can be changed after construction; the other fields come
 * from a constructor or from deserialised data.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import su.veltatec.mis.plugins.common.service.dto.Person;

/**
 * One appointment of a person to a slot; creator and creatorStaff name the operator who books.
 */
public class Appointment {
    /**
     * Has no setter here, so a booking built with the four-argument constructor keeps a null id.
     */
    private Long id;
    private Slot slot;
    private Person person;
    private String comment;
    private String address;
    private RecordSource recordSource;
    private String creator;
    private Staff creatorStaff;

    public Appointment() {
    }

    /**
     * Leaves id, comment, address and recordSource null; set comment and address through their
     * setters.
     */
    public Appointment(Slot slot, Person person, String creator, Staff creatorStaff) {
        this.slot = slot;
        this.person = person;
        this.creator = creator;
        this.creatorStaff = creatorStaff;
    }

    public Long getId() {
        return id;
    }

    public Slot getSlot() {
        return slot;
    }

    public Person getPerson() {
        return person;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public RecordSource getRecordSource() {
        return recordSource;
    }

    @Override
    public String toString() {
        // String.valueOf turns a missing person into the text "null" instead of throwing.
        return String.valueOf(person);
    }
}
