// Stand-in for the MIS server (not part of the program): patient_search/... endpoints (search, record, create, dictionaries).
package su.veltatec.mis.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static su.veltatec.mis.stub.server.Store.lng;
import static su.veltatec.mis.stub.server.Store.pick;
import static su.veltatec.mis.stub.server.Store.str;

final class PatientRoutes {
    static final String PS = "/mis/api/patient_search/";

    static void register(Server s) {
        Store st = s.store();
        // Every filter given ("" or absent = none): names by prefix, birth date, SNILS (digits only), ENP.
        s.route("POST", PS + "search/fio", r -> {
            JsonObject f = r.body(JsonObject.class);
            return search(st, r, p -> starts(p, f, "lastName") && starts(p, f, "firstName") && starts(p, f, "middleName")
                    && (empty(f, "birthdate") || Objects.equals(str(f, "birthdate"), str(p, "birthdate")))
                    && (empty(f, "snils") || digits(str(f, "snils")).equals(digits(str(p, "snils"))))
                    && (empty(f, "enp") || str(f, "enp").equals(str(p, "enp"))));
        });
        s.route("GET", PS + "search/snils", r -> search(st, r, p -> digits(r.q("snils")).equals(digits(str(p, "snils")))));
        s.route("GET", PS + "search/enp", r -> search(st, r, p -> Objects.equals(r.q("enp"), str(p, "enp"))));
        s.route("POST", PS + "search/insurance", r -> {
            String number = str(r.body(JsonObject.class), "number");
            return search(st, r, p -> hasPolicy(p, number));
        });
        // By id; a central-register row (no id) is matched to its local copy, made on first use.
        s.route("POST", PS + "search/info", r -> {
            JsonObject q = r.body(JsonObject.class);
            JsonObject p = q.has("id") ? st.get("persons", lng(q, "id")) : st.find("persons", x -> same(x, q)).stream().findFirst()
                    .orElseGet(() -> st.find("mpiPersons", x -> same(x, q)).stream().findFirst().map(JsonObject::deepCopy).orElse(null));
            if (p == null) {
                throw new Server.Fail(404, "Пациент не найден");
            }
            if (!p.has("id")) {
                st.add("persons", p);
            }
            return p;
        });
        s.route("POST", PS + "search/create", r -> {
            JsonObject p = r.body(JsonObject.class);
            info(p);
            return st.add("persons", p);
        });
        s.route("PUT", PS + "search/info/setphone", r -> setFirst(person(st, r.qLong("personid")), "phoneList", "phone", r.q("phone")));
        s.route("PUT", PS + "search/info/setaddress", r -> setFirst(person(st, r.qLong("personid")), "addressList", "plain", r.q("address")));
        s.route("PUT", PS + "search/info/setjob", r -> {
            person(st, r.qLong("personid")).addProperty("job", r.q("job"));
            return null;
        });
        s.route("GET", PS + "dict/persdict", r -> Map.of("documentTypeList", st.all("documentTypes"),
                "insuranceBlankTypeList", st.all("insuranceBlankTypes"), "regionList", st.all("regions"),
                "genderList", st.all("genders").stream().map(g -> str(g, "name")).collect(Collectors.toList())));
        s.route("GET", PS + "dict/dictsmo", r -> {
            long region = r.qLong("regionid");
            return st.find("insurers", i -> Objects.equals(region, lng(i, "regionId"))).stream()
                    .map(i -> pick(i, "id", "shortName", "name")).collect(Collectors.toList());
        });
    }

    /** Stored persons that match, then (inMPI) central-register persons that have no local copy yet. */
    static List<JsonObject> search(Store st, Server.Req r, Predicate<JsonObject> p) {
        List<JsonObject> found = st.find("persons", p);
        if (Boolean.parseBoolean(r.q("inMPI"))) {
            found.addAll(st.find("mpiPersons", m -> p.test(m) && st.find("persons", x -> same(x, m)).isEmpty()));
        }
        return found;
    }

    /** The same human: equal ENP, equal SNILS digits, or equal names and birth date. */
    static boolean same(JsonObject a, JsonObject b) {
        return str(a, "enp") != null && str(a, "enp").equals(str(b, "enp"))
                || !digits(str(a, "snils")).isEmpty() && digits(str(a, "snils")).equals(digits(str(b, "snils")))
                || List.of("lastName", "firstName", "middleName", "birthdate").stream().allMatch(k -> Objects.equals(str(a, k), str(b, k)));
    }

    /** ENP or the number of one of the person's policies equals the number. */
    static boolean hasPolicy(JsonObject p, String number) {
        JsonObject info = p.getAsJsonObject("personInfo");
        if (info != null && info.has("insuranceList")) {
            for (JsonElement i : info.getAsJsonArray("insuranceList")) {
                if (number.equals(str(i.getAsJsonObject(), "number"))) {
                    return true;
                }
            }
        }
        return number.equals(str(p, "enp"));
    }

    static boolean empty(JsonObject f, String key) {
        return str(f, key) == null || str(f, key).isEmpty();
    }

    static boolean starts(JsonObject p, JsonObject f, String key) {
        return empty(f, key) || str(p, key) != null && str(p, key).toLowerCase().startsWith(str(f, key).toLowerCase());
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    static JsonObject person(Store st, long id) {
        return Optional.ofNullable(st.get("persons", id)).orElseThrow(() -> new Server.Fail(404, "Нет пациента " + id));
    }

    /** The person's personInfo, added empty when missing (the booking panels edit its lists). */
    static JsonObject info(JsonObject p) {
        if (!p.has("personInfo")) {
            p.add("personInfo", new JsonObject());
        }
        return p.getAsJsonObject("personInfo");
    }

    /** Sets a field of the first entry of a personInfo list (the entry is added when the list is empty). */
    static Object setFirst(JsonObject p, String list, String field, String value) {
        JsonObject info = info(p);
        if (!info.has(list) || info.getAsJsonArray(list).size() == 0) {
            info.add(list, new JsonArray());
            info.getAsJsonArray(list).add(new JsonObject());
        }
        info.getAsJsonArray(list).get(0).getAsJsonObject().addProperty(field, value);
        return null;
    }
}
