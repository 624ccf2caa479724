/*
 * Flat record of one schedule interval. It holds the interval and day ids it came from, the staff
 * id, the date, begin and end times, the type, interval and record-source labels as strings, the
 * activation time and the room. Every setDate call copies the date into viewDate. setViewDate can
 * then move viewDate on its own, so the two differ only after a setViewDate call that follows the
 * last setDate.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public class DoctorScheduleInfo {
    private Long intervalId;
    private Long dayId;
    /**
     * This is a primitive, so it reads 0 until set, whereas the boxed interval and day ids read
     * null.
     */
    private long staffId;
    private LocalDate date;
    /**
     * Kept apart from date so that a different date can be shown. setDate overwrites it, so any
     * view date set earlier is lost when the date changes.
     */
    private LocalDate viewDate;
    private LocalTime beginTime;
    private LocalTime endTime;
    private String scheduleType;
    private String interval;
    private String recordSource;
    private LocalDateTime activateDate;
    private String room;

    public Long getIntervalId() {
        return intervalId;
    }

    public void setIntervalId(Long id) {
        this.intervalId = id;
    }

    public LocalDate getDate() {
        return date;
    }

    public void setDate(LocalDate date) {
        this.date = date;
        // Resetting viewDate here keeps it in step with date. To show another date, call
        // setViewDate after this method.
        this.viewDate = date;
    }

    public LocalTime getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(LocalTime beginTime) {
        this.beginTime = beginTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public void setEndTime(LocalTime endTime) {
        this.endTime = endTime;
    }

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getRecordSource() {
        return recordSource;
    }

    public void setRecordSource(String recordSource) {
        this.recordSource = recordSource;
    }

    public LocalDate getViewDate() {
        return viewDate;
    }

    public long getStaffId() {
        return staffId;
    }

    public void setStaffId(long staffId) {
        this.staffId = staffId;
    }

    /**
     * Changes only viewDate. The next setDate call replaces this value.
     */
    public void setViewDate(LocalDate viewDate) {
        this.viewDate = viewDate;
    }

    public LocalDateTime getActivateDate() {
        return activateDate;
    }

    public void setActivateDate(LocalDateTime activateDate) {
        this.activateDate = activateDate;
    }

    public Long getDayId() {
        return dayId;
    }

    public void setDayId(Long dayId) {
        this.dayId = dayId;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }
}
