/*
 * Profile of a user: the linked staff member and the permissions granted to the user.
 */
package su.veltatec.mis.plugins.desk.users.service.dto;

import java.util.List;

public class UserProfile {
    private Staff staff;
    private List<UserPermission> userPermissionList;

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public List<UserPermission> getUserPermissionList() {
        return userPermissionList;
    }

    /**
     * Stores the caller's list itself, without copying.
     */
    public void setUserPermissionList(List<UserPermission> userPermissionList) {
        this.userPermissionList = userPermissionList;
    }

    /**
     * Shown in the "Персонал" column of the users table.
     */
    @Override
    public String toString() {
        // Uses Staff.toString, such as "N (P, D)", and returns "null" when no staff member is
        // linked.
        return String.valueOf(staff);
    }
}
