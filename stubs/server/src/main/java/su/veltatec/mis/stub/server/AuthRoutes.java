// Stand-in for the MIS server (not part of the program): login.
package su.veltatec.mis.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.stream.Collectors;

import static su.veltatec.mis.stub.server.Store.lng;
import static su.veltatec.mis.stub.server.Store.pick;
import static su.veltatec.mis.stub.server.Store.str;

final class AuthRoutes {
    static void register(Server s) {
        Store st = s.store();
        s.route("POST", "/mis/api/auth", r -> {
            JsonObject in = r.body(JsonObject.class);
            String login = str(in, "username");
            String password = str(in, "password");
            JsonObject u = st.find("users", o -> login != null && login.equals(str(o, "login"))
                    && password != null && password.equals(str(o, "passwords"))).stream().findFirst().orElse(null);
            if (u == null) {
                throw new Server.Fail(401, "Неверное имя пользователя или пароль");
            }
            return sessionUser(st, u);
        });
    }

    /** The client's User: {id, profile:{staff, org, separateDepartment (absent when none), userRightList:[{code}]}}. */
    static JsonObject sessionUser(Store st, JsonObject u) {
        JsonObject staff = st.get("staff", lng(u, "staffId"));
        JsonObject profile = new JsonObject();
        profile.add("staff", pick(staff, "id", "name", "postName", "departName"));
        profile.add("org", pick(st.get("organizations", lng(staff, "orgId")), "id", "name"));
        JsonObject dept = st.get("separateDepartments", lng(staff, "separateDepartmentId"));
        if (dept != null) {
            profile.add("separateDepartment", pick(dept, "id", "name"));
        }
        JsonArray rights = new JsonArray();
        for (String code : rights(st, u)) {
            JsonObject right = new JsonObject();
            right.addProperty("code", code);
            rights.add(right);
        }
        profile.add("userRightList", rights);
        JsonObject user = new JsonObject();
        user.add("id", u.get("id"));
        user.add("profile", profile);
        return user;
    }

    /** Codes of the user's permissions (РЕГ, РРАСП, ...). */
    static List<String> rights(Store st, JsonObject u) {
        return Store.ids(u, "permissionIds").stream().map(id -> str(st.get("permissions", id), "code")).collect(Collectors.toList());
    }
}
