/*
 * Named group of user permissions. Lists show the group by its name, and the permission list is
 * kept as given.
 */
package su.veltatec.mis.plugins.desk.users.service.dto;

import java.util.List;

public class ModuleGroup {
    private Long id;
    private String code;
    private String name;
    private List<UserPermission> userPermissionList;

    public ModuleGroup() {
    }

    public ModuleGroup(Long id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }

    /**
     * Chains to the three-argument constructor, then attaches the permission list as given,
     * without copying it.
     */
    public ModuleGroup(Long id, String code, String name, List<UserPermission> userPermissionList) {
        this(id, code, name);
        this.userPermissionList = userPermissionList;
    }

    public Long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public List<UserPermission> getUserPermissionList() {
        return userPermissionList;
    }

    @Override
    public String toString() {
        // Returns null when the group has no name.
        return name;
    }
}
