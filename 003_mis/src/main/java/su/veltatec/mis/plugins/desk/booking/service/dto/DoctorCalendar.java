/*
 * Pairs a CalendarFX calendar with the staff member it belongs to. Both are set once in the
 * constructor and are only read after that.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import com.calendarfx.model.Calendar;

public class DoctorCalendar {
    private Calendar calendar;
    private Staff doctor;

    public DoctorCalendar(Calendar calendar, Staff doctor) {
        this.calendar = calendar;
        this.doctor = doctor;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public Staff getDoctor() {
        return doctor;
    }
}
