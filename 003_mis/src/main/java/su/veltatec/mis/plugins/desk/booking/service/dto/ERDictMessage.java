/*
 * Carries three lookup lists together: separate departments, specialities and staff. The getters
 * and setters do no copying and supply no defaults, so each list stays null until it is set.
 */
package su.veltatec.mis.plugins.desk.booking.service.dto;

import java.util.List;

public class ERDictMessage {
    /**
     * These fields have package access, so code in this package can read and write them without
     * going through the accessors.
     */
    List<SeparateDepartment> separateDepartmentList;
    List<Speciality> specialityList;
    List<Staff> doctorList;

    public List<SeparateDepartment> getSeparateDepartmentList() {
        return separateDepartmentList;
    }

    public void setSeparateDepartmentList(List<SeparateDepartment> separateDepartmentList) {
        this.separateDepartmentList = separateDepartmentList;
    }

    public List<Speciality> getSpecialityList() {
        return specialityList;
    }

    public void setSpecialityList(List<Speciality> specialityList) {
        this.specialityList = specialityList;
    }

    public List<Staff> getDoctorList() {
        return doctorList;
    }

    public void setDoctorList(List<Staff> doctorList) {
        this.doctorList = doctorList;
    }
}
