/*
 * Holds one schedule day: its id, date, activation timestamp, the intervals of that day and a
 * room. The date and interval list carry explicit XML element names, and the activation time
 * carries an explicit Gson name. Values come in through the all-fields constructor or the setters.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import com.google.gson.annotations.SerializedName;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class DoctorScheduleDay {
    private Long id;
    @XmlElement(name = "date")
    private LocalDate date;
    @SerializedName("activateDate")
    private LocalDateTime activateDate;
    @XmlElement(name = "doctorDayInterval")
    private List<DoctorDayInterval> doctorDayIntervalList;
    private String room;

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LocalDateTime getActivateDate() {
        return activateDate;
    }

    public void setActivateDate(LocalDateTime activateDate) {
        this.activateDate = activateDate;
    }

    public List<DoctorDayInterval> getDoctorDayIntervalList() {
        return doctorDayIntervalList;
    }

    public void setDoctorDayIntervalList(List<DoctorDayInterval> doctorDayIntervalList) {
        this.doctorDayIntervalList = doctorDayIntervalList;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    /**
     * Stores every argument as given, without null checks. The interval list is kept by reference,
     * so the caller and this object share it.
     */
    public DoctorScheduleDay(Long id, LocalDate date, LocalDateTime activateDate, List<DoctorDayInterval> doctorDayIntervalList, String room) {
        this.id = id;
        this.date = date;
        this.activateDate = activateDate;
        this.doctorDayIntervalList = doctorDayIntervalList;
        this.room = room;
    }
}
