// Stand-in for the MIS server (not part of the program): administration/... endpoints of the users and roles plug-ins.
package su.veltatec.mis.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import static su.veltatec.mis.stub.server.Store.lng;
import static su.veltatec.mis.stub.server.Store.pick;
import static su.veltatec.mis.stub.server.Store.str;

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
            return Map.of("userList", st.find("users", u -> Objects.equals(org, lng(st.get("staff", lng(u, "staffId")), "orgId")))
                            .stream().map(u -> user(st, u)).collect(Collectors.toList()),
                    "staffList", orgStaff(st, org));
        });
        // Create (no id) or update; -1: another user holds that staff member, -2: another user has that login.
        s.route("POST", ADM + "user/save/", r -> {
            JsonObject in = r.body(JsonObject.class);
            Long id = lng(in, "id");
            JsonObject profile = in.getAsJsonObject("userProfile");
            Long staffId = lng(profile.getAsJsonObject("staff"), "id");
            String login = str(in, "login");
            if (!st.find("users", u -> !Objects.equals(id, lng(u, "id")) && Objects.equals(staffId, lng(u, "staffId"))).isEmpty()) {
                return -1L;
            }
            if (!st.find("users", u -> !Objects.equals(id, lng(u, "id")) && Objects.equals(login, str(u, "login"))).isEmpty()) {
                return -2L;
            }
            JsonObject u = id == null ? new JsonObject() : st.get("users", id);
            if (u == null) {
                throw new Server.Fail(404, "Пользователь не найден");
            }
            u.addProperty("login", login);
            String password = str(in, "passwords");
            if (password != null && !password.isEmpty()) {
                u.addProperty("passwords", password);
            }
            u.addProperty("staffId", staffId);
            u.add("permissionIds", idArray(profile, "userPermissionList"));
            return id == null ? st.add("users", u) : id;
        });
        s.route("POST", ADM + "user/savelist/", r -> {
            for (JsonElement e : r.body(JsonArray.class)) {
                JsonObject in = e.getAsJsonObject();
                st.get("users", lng(in, "id")).add("permissionIds", idArray(in.getAsJsonObject("userProfile"), "userPermissionList"));
            }
            return null;
        });
        s.route("PUT", ADM + "user/delete/", r -> {
            st.remove("users", r.qLong("id"));
            return null;
        });
        s.route("GET", ADM + "user/commonuserspermissions/", r -> common(st, "users", r.qs("userIds"), "permissionIds").stream()
                .map(id -> permission(st, st.get("permissions", id))).collect(Collectors.toList()));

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
        s.route("GET", ADM + "roles/staff", r -> orgStaff(st, r.qLong("orgId")));
        // userId carries a staff id (the client sends Staff.id).
        s.route("GET", ADM + "roles/rolesforuser", r -> Store.ids(st.get("staff", r.qLong("userId")), "roleIds").stream()
                .map(id -> pick(st.get("roles", id), "id", "name", "description")).collect(Collectors.toList()));
        s.route("GET", ADM + "roles/getallrolesforfewstaffs", r -> common(st, "staff", r.qs("staffIds"), "roleIds"));
        // Both replace the roles of the staff named (no role ids: none left).
        s.route("PUT", ADM + "roles/changerolesforstaff", r -> {
            st.get("staff", r.qLong("staffId")).add("roleIds", numbers(r.qs("rolesIDs")));
            return null;
        });
        s.route("PUT", ADM + "roles/changemanystaffroles", r -> {
            r.qs("staffIds").forEach(id -> st.get("staff", Long.valueOf(id)).add("roleIds", numbers(r.qs("rolesIds"))));
            return null;
        });
    }

    /** The users/roles Staff shapes of an organisation's staff. */
    static List<JsonObject> orgStaff(Store st, long org) {
        return st.find("staff", d -> Objects.equals(org, lng(d, "orgId"))).stream().map(AdminRoutes::staff).collect(Collectors.toList());
    }

    /** The ids in the key array held by every object listed (none listed: none). */
    static List<Long> common(Store st, String coll, List<String> ids, String key) {
        List<Long> r = null;
        for (String id : ids) {
            List<Long> own = Store.ids(st.get(coll, Long.valueOf(id)), key);
            if (r == null) {
                r = own;
            } else {
                r.retainAll(own);
            }
        }
        return r == null ? new ArrayList<>() : r;
    }

    /** The ids of the objects in an array field (absent: none). */
    static JsonArray idArray(JsonObject o, String key) {
        JsonArray a = new JsonArray();
        if (o != null && o.has(key)) {
            o.getAsJsonArray(key).forEach(e -> a.add(e.getAsJsonObject().get("id")));
        }
        return a;
    }

    static JsonArray numbers(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(v -> a.add(Long.valueOf(v)));
        return a;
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
