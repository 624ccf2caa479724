/*
 * Dictionaries for the users screen: the module groups with their permissions, and the
 * organisations.
 */
package su.veltatec.mis.plugins.desk.users.service.dto;

import java.util.List;

public class UsersDict {
    private List<ModuleGroup> moduleGroupList;
    private List<Organization> organizationList;

    public List<ModuleGroup> getModuleGroupList() {
        return moduleGroupList;
    }

    public List<Organization> getOrganizationList() {
        return organizationList;
    }
}
