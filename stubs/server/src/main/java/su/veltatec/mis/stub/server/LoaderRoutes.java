// Stand-in for the MIS server (not part of the program): dict-loader/staff/... endpoints of the two staff loaders.
package su.veltatec.mis.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static su.veltatec.mis.stub.server.Store.lng;
import static su.veltatec.mis.stub.server.Store.str;

/**
 * Loads into the shared collections: an MO is an organisation (found by ogrn, v2 by oid), a depart a
 * separate department (found by its file id, kept as "code"), and each card of a person a staff row
 * (found by org, snils, name, depart and post), so users, roles and schedule list what was loaded.
 * Requests come unordered, so a depart or an organisation is created by whichever call needs it first.
 */
final class LoaderRoutes {
    static final String DL = "/mis/api/dict-loader/staff/";

    static void register(Server s) {
        Store st = s.store();
        s.route("POST", DL + "mo", r -> {
            JsonObject mo = r.body(JsonObject.class);
            JsonObject org = st.get("organizations", org(st, "ogrn", str(mo, "ogrn")));
            if (str(mo, "name") != null) {
                org.addProperty("name", str(mo, "name"));
                org.addProperty("shortName", str(mo, "name"));
            }
            return null;
        });
        s.route("POST", DL + "depart", r -> {
            depart(st, org(st, "ogrn", r.q("ogrn")), r.body(JsonObject.class));
            return null;
        });
        s.route("POST", DL + "person", r -> {
            person(st, org(st, "ogrn", r.q("ogrn")), r.body(JsonObject.class));
            return null;
        });
        s.route("POST", DL + "personbyoid", r -> {
            person(st, org(st, "oid", r.q("oid")), r.body(JsonObject.class));
            return null;
        });
    }

    /** Id of the organisation whose field key (ogrn or oid) holds value; a new one named by the value when none. */
    static long org(Store st, String key, String value) {
        if (value == null || value.isEmpty()) {
            throw new Server.Fail(400, "Не указан " + key);
        }
        JsonObject o = st.find("organizations", x -> value.equals(str(x, key))).stream().findFirst().orElse(null);
        if (o != null) {
            return lng(o, "id");
        }
        o = new JsonObject();
        o.addProperty("name", value);
        o.addProperty("shortName", value);
        o.addProperty(key, value);
        return st.add("organizations", o);
    }

    /** Upserts the org's separate department {id, name} of the file; a name also renames its staff rows. */
    static JsonObject depart(Store st, Long orgId, JsonObject d) {
        String code = str(d, "id");
        String name = str(d, "name");
        JsonObject dep = st.find("separateDepartments", x -> Objects.equals(orgId, lng(x, "orgId")) && Objects.equals(code, str(x, "code")))
                .stream().findFirst().orElse(null);
        if (dep == null) {
            dep = new JsonObject();
            dep.addProperty("name", name != null ? name : code);
            dep.addProperty("orgId", orgId);
            dep.addProperty("code", code);
            st.add("separateDepartments", dep);
        } else if (name != null) {
            dep.addProperty("name", name);
            Long id = lng(dep, "id");
            st.find("staff", x -> Objects.equals(id, lng(x, "separateDepartmentId"))).forEach(x -> {
                x.addProperty("departName", name);
                x.addProperty("separateDepart", name);
            });
        }
        return dep;
    }

    /** One staff row per card of the person (one without post or depart when it has no card). */
    static void person(Store st, Long orgId, JsonObject p) {
        String name = Stream.of("lastName", "firstName", "middleName").map(k -> str(p, k)).filter(Objects::nonNull).collect(Collectors.joining(" "));
        JsonArray cards = p.has("cardList") ? p.getAsJsonArray("cardList") : new JsonArray();
        for (JsonElement c : cards.size() > 0 ? cards : List.<JsonElement>of(new JsonObject())) {
            JsonObject card = c.getAsJsonObject();
            JsonObject dep = card.has("nrPmuDepartId") ? depart(st, orgId, card.getAsJsonObject("nrPmuDepartId")) : null;
            String post = card.has("post") ? str(card.getAsJsonObject("post"), "name") : null;
            String postCode = card.has("post") ? str(card.getAsJsonObject("post"), "id") : null;
            Long depId = lng(dep, "id");
            JsonObject row = st.find("staff", x -> Objects.equals(orgId, lng(x, "orgId")) && Objects.equals(str(p, "snils"), str(x, "snils"))
                    && name.equals(str(x, "name")) && Objects.equals(depId, lng(x, "separateDepartmentId")) && Objects.equals(postCode, str(x, "postCode")))
                    .stream().findFirst().orElse(null);
            if (row == null) {
                row = new JsonObject();
                row.add("roleIds", new JsonArray());
                st.add("staff", row);
            }
            row.addProperty("name", name);
            row.addProperty("snils", str(p, "snils"));
            row.addProperty("postName", post != null ? post : "");
            row.addProperty("postCode", postCode);
            row.addProperty("departName", dep != null ? str(dep, "name") : "");
            row.addProperty("separateDepart", dep != null ? str(dep, "name") : "");
            row.addProperty("orgId", orgId);
            row.addProperty("separateDepartmentId", depId);
            // A doctor (one the schedule lists) is a "врач-…" post whose text holds the stem of a speciality's name.
            String lower = post == null ? "" : post.toLowerCase();
            row.addProperty("specialityId", st.all("specialities").stream().filter(sp -> lower.startsWith("врач") && lower.contains(stem(str(sp, "name"))))
                    .map(sp -> lng(sp, "id")).findFirst().orElse(null));
            if (row.get("specialityId").isJsonNull()) {
                row.remove("specialityId");
            }
        }
    }

    private static String stem(String name) {
        return name.toLowerCase().substring(0, Math.min(5, name.length()));
    }
}
