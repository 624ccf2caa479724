/*
 * Represents one schedule slot of a staff member, with its schedule type, allowed record sources,
 * booked appointments, room and date. Its fields carry explicit Gson names. The text helpers join
 * appointment strings or record-source names with separators. When there are no appointments, they
 * fall back to the schedule type name or a fixed empty-slot label. The two transient
 * StringProperty fields are skipped by Gson and are refreshed from date and beginDate each time
 * their accessor is called.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Slot {
    @SerializedName("id")
    private Long id;
    @SerializedName("staff")
    private Staff staff;
    /**
     * Kept alongside staff as a primitive, so it reads 0 when absent. Nothing here keeps it equal
     * to staff.getId().
     */
    @SerializedName("staffId")
    private long staffId;
    @SerializedName("beginDate")
    private LocalDateTime beginDate;
    @SerializedName("endDate")
    private LocalDateTime endDate;
    @SerializedName("interval")
    private int interval;
    @SerializedName("scheduleType")
    private ScheduleType scheduleType;
    @SerializedName("recordSourceList")
    private List<RecordSource> recordSourceList;
    @SerializedName("appointmentList")
    private List<Appointment> appointmentList;
    @SerializedName("room")
    private String room;

    @SerializedName("date")
    private LocalDate date;

    private transient StringProperty beginDateProperty = new SimpleStringProperty();
    private transient StringProperty beginTimeProperty = new SimpleStringProperty();

    public StringProperty beginDatePropertyProperty() {
        // Throws NullPointerException when date is null, unlike beginTimePropertyProperty, which
        // falls back to an empty string when beginDate is null.
        beginDateProperty.setValue(date.toString());
        return beginDateProperty;
    }

    public StringProperty beginTimePropertyProperty() {
        if (beginDate == null) {
            beginTimeProperty.setValue("");
        }
        else {
            // LocalTime.toString drops zero seconds, so 09:30:00 becomes "09:30".
            beginTimeProperty.setValue(beginDate.toLocalTime().toString());
        }
        return beginTimeProperty;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getStaffId() {
        return staffId;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    public LocalDateTime getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(LocalDateTime beginDate) {
        this.beginDate = beginDate;
    }

    public LocalDateTime getEndDate() {
        return endDate;
    }

    public void setEndDate(LocalDateTime endDate) {
        this.endDate = endDate;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(ScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    public List<RecordSource> getRecordSourceList() {
        return recordSourceList;
    }

    public void setRecordSourceList(List<RecordSource> recordSourceList) {
        this.recordSourceList = recordSourceList;
    }

    public List<Appointment> getAppointmentList() {
        return appointmentList;
    }

    public void setAppointmentList(List<Appointment> appointmentList) {
        this.appointmentList = appointmentList;
    }

    public String getAppointmentsText() {
        // With appointments A and B, the result is "A, B", built from each Appointment's toString.
        // A null appointmentList throws NullPointerException, and so does an empty list when
        // scheduleType is null.
        return appointmentList.isEmpty() ?
                scheduleType.getName() :
                String.join(
                        ", ",
                        appointmentList.stream()
                                .map(a -> a.toString())
                                .collect(Collectors.toList()));
    }

    public String getAppointmentsDetailedText() {
        // The separator is a newline plus a space, so each appointment after the first starts on
        // an indented line. An empty list gives the fixed label for an empty slot.
        return appointmentList.isEmpty() ?
                "Пустой слот" :
                String.join(
                        "\n ",
                        appointmentList.stream()
                                .map(a -> a.toString())
                                .collect(Collectors.toList()));
    }

    public String getSlotInfo() {
        // The end time is shown one second later than stored. For example, begin 09:00 and end
        // 09:29:59 give "Name (09:00-09:30)". Without a beginDate, the text is the name followed
        // by one trailing space. A beginDate with a null endDate throws NullPointerException.
        return String.format("%s %s",
                scheduleType.getName(),
                beginDate == null ? "" :
                        String.format("(%s-%s)",
                                beginDate.toLocalTime(),
                                endDate.toLocalTime()
                                        .plusSeconds(1)));
    }

    public String getSlotDetailedInfo() {
        // The first line matches getSlotInfo. After a newline come the record source names joined
        // with ", ". A null recordSourceList throws NullPointerException.
        return String.format("%s %s\n%s",
                scheduleType.getName(),
                beginDate == null ? "" :
                        String.format("(%s-%s)",
                                beginDate.toLocalTime(),
                                endDate.toLocalTime()
                                        .plusSeconds(1)),
                String.join(", ", recordSourceList.stream().map(rs -> rs.getName()).collect(Collectors.toList())));
    }

    public String getRecordSourceInfo() {
        // An empty list yields an empty string.
        return String.join(", ", recordSourceList.stream().map(rs -> rs.getName()).collect(Collectors.toList()));
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }
}
