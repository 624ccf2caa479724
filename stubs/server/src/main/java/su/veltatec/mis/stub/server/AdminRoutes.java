// Stand-in for the MIS server (not part of the program): administration/... endpoints of the users and roles plug-ins.
package su.veltatec.mis.stub.server;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import static su.veltatec.mis.stub.server.Store.lng;
import static su.veltatec.mis.stub.server.Store.pick;

final class AdminRoutes {
    static final String ADM = "/mis/api/administration/";

    static void register(Server s) {
        Store st = s.store();
        s.route("GET", ADM + "dict/users/", r -> Map.of(
                "moduleGroupList", st.all("moduleGroups").stream().map(g -> {
                    JsonObject o = pick(g, "id", "code", "name");
                    o.add("userPermissionList", Server.GSON.toJsonTree(st.find("permissions",
                            p -> Objects.equals(lng(g, "id"), lng(p, "moduleGroupId"))).stream().map(p -> permission(st, p)).collect(Collectors.toList())));
                    return o;
                }).collect(Collectors.toList()),
                "organizationList", orgs(st.all("organizations"))));
        s.route("GET", ADM + "user/dataorg/", r -> {
            long org = r.qLong("orgid");
            List<JsonObject> staff = st.find("staff", d -> Objects.equals(org, lng(d, "orgId")));
            return Map.of("userList", st.find("users", u -> Objects.equals(org, lng(st.get("staff", lng(u, "staffId")), "orgId")))
                            .stream().map(u -> user(st, u)).collect(Collectors.toList()),
                    "staffList", staff.stream().map(AdminRoutes::staff).collect(Collectors.toList()));
        });

        s.route("GET", ADM + "roles/allroles", r -> st.all("roles").stream().map(x -> pick(x, "id", "name", "description")).collect(Collectors.toList()));
        s.route("GET", ADM + "roles/org", r -> {
            JsonObject u = st.get("users", r.qLong("userId"));
            if (u == null) {
                throw new Server.Fail(404, "Пользователь не найден");
            }
            // Like the users plug-in: ПОЛЬЗР reaches every organisation, otherwise only the operator's own.
            Long own = lng(st.get("staff", lng(u, "staffId")), "orgId");
            return orgs(st.find("organizations", o -> AuthRoutes.rights(st, u).contains("ПОЛЬЗР") || Objects.equals(own, lng(o, "id"))));
        });
    }

    static List<JsonObject> orgs(List<JsonObject> list) {
        return list.stream().map(o -> pick(o, "id", "name")).collect(Collectors.toList());
    }

    /** The users/roles Staff shape: {id, name, postName, departName, separateDepart}. */
    static JsonObject staff(JsonObject d) {
        return pick(d, "id", "name", "postName", "departName", "separateDepart");
    }

    /** UserPermission: {id, code, name, description, admin, moduleGroup:{id, code, name}}. */
    static JsonObject permission(Store st, JsonObject p) {
        JsonObject o = pick(p, "id", "code", "name", "description", "admin");
        o.add("moduleGroup", pick(st.get("moduleGroups", lng(p, "moduleGroupId")), "id", "code", "name"));
        return o;
    }

    /** The users plug-in's User (no password): {id, login, organization, userProfile:{staff, userPermissionList}}. */
    static JsonObject user(Store st, JsonObject u) {
        JsonObject staff = st.get("staff", lng(u, "staffId"));
        JsonObject profile = new JsonObject();
        profile.add("staff", staff(staff));
        profile.add("userPermissionList", Server.GSON.toJsonTree(Store.ids(u, "permissionIds").stream()
                .map(id -> permission(st, st.get("permissions", id))).collect(Collectors.toList())));
        JsonObject o = pick(u, "id", "login");
        o.add("organization", pick(st.get("organizations", lng(staff, "orgId")), "id", "name"));
        o.add("userProfile", profile);
        return o;
    }
}
