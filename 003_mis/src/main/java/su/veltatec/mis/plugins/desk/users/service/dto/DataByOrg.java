/*
 * Groups the users and the staff of one organisation, received together in a single response.
 */
package su.veltatec.mis.plugins.desk.users.service.dto;

import java.util.List;

public class DataByOrg {
    private List<User> userList;
    private List<Staff> staffList;

    public List<User> getUserList() {
        return userList;
    }

    public List<Staff> getStaffList() {
        return staffList;
    }
}
