/*
 * Links a profile id to a staff record and to that profile's list of role entries. The list is
 * stored and returned as the same reference it was given.
 */
package su.veltatec.mis.plugins.desk.roles.service.dto;

import java.util.List;

public class UserProfile {
    private Long id;
    private su.veltatec.mis.plugins.desk.users.service.dto.Staff staff;
    private List<UserRoles> userRolesList;

	public UserProfile() {}

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public su.veltatec.mis.plugins.desk.users.service.dto.Staff getStaff() {
        return staff;
    }

    public void setStaff(su.veltatec.mis.plugins.desk.users.service.dto.Staff staff) {
        this.staff = staff;
    }

    public List<UserRoles> getUserRolesList() {
        return userRolesList;
    }

    public void setUserRolesList(List<UserRoles> userRolesList) {
        this.userRolesList = userRolesList;
    }

	@Override
	public String toString() {
		// Delegates to staff, so staff must be set before the profile is printed or shown as text.
		return staff.toString();
	}
}
