/*
 * Bundles the schedule type list and the record source list in one object. Both are stored by
 * reference and stay null until their setters are called.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import java.util.List;

public class ScheduleDictMessage {
    private List<ScheduleType> scheduleTypeList;
    private List<RecordSource> recordSourceList;

    public List<ScheduleType> getScheduleTypeList() {
        return scheduleTypeList;
    }

    public void setScheduleTypeList(List<ScheduleType> scheduleTypeList) {
        this.scheduleTypeList = scheduleTypeList;
    }

    public List<RecordSource> getRecordSourceList() {
        return recordSourceList;
    }

    public void setRecordSourceList(List<RecordSource> recordSourceList) {
        this.recordSourceList = recordSourceList;
    }
}
