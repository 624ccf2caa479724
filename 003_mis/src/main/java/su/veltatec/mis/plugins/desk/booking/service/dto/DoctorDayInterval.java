/*
 * Mutable bean for one interval of a doctor's schedule day. It holds the begin and end times, the
 * schedule type, the slot length in minutes and the record sources attached to the interval. Every
 * field has a plain getter and setter, with no checks that begin precedes end.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import java.time.LocalTime;
import java.util.List;

/**
 * One interval of a schedule day; times and interval (minutes) stay null for out-of-hours types.
 */
public class DoctorDayInterval {
    /**
     * Primitive long, so an interval never given an id reads as 0 rather than null.
     */
    private long id;
    private LocalTime beginTime;
    private LocalTime endTime;
    private ScheduleType scheduleType;
    /**
     * Boxed so it can be null; unboxing getInterval() into an int throws NullPointerException when
     * it is.
     */
    private Integer interval;
    private List<RecordSource> recordSourceList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(ScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public List<RecordSource> getRecordSourceList() {
        return recordSourceList;
    }

    /**
     * Stores the caller's list itself, and getRecordSourceList returns that same list, so later
     * changes on either side show in this object.
     */
    public void setRecordSourceList(List<RecordSource> recordSourceList) {
        this.recordSourceList = recordSourceList;
    }
}
