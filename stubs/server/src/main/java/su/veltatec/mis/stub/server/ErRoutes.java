// Stand-in for the MIS server (not part of the program): er/... endpoints of booking and schedule.
package su.veltatec.mis.stub.server;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static su.veltatec.mis.stub.server.Store.lng;
import static su.veltatec.mis.stub.server.Store.pick;

final class ErRoutes {
    static final String ER = "/mis/api/er/";

    static void register(Server s) {
        Store st = s.store();
        s.route("GET", ER + "erdict", r -> {
            long org = r.qLong("orgid");
            List<JsonObject> doctors = doctors(st, d -> Objects.equals(org, lng(d, "orgId")));
            return Map.of("separateDepartmentList", st.find("separateDepartments", d -> Objects.equals(org, lng(d, "orgId")))
                            .stream().map(d -> pick(d, "id", "name")).collect(Collectors.toList()),
                    "specialityList", specialities(st, doctors),
                    "doctorList", doctors.stream().map(ErRoutes::staff).collect(Collectors.toList()));
        });
        s.route("GET", ER + "doctors/bysepdepart", r -> {
            long dept = r.qLong("sepdepid");
            return doctors(st, d -> Objects.equals(dept, lng(d, "separateDepartmentId"))).stream().map(ErRoutes::staff).collect(Collectors.toList());
        });
        s.route("GET", ER + "specialities/bydepart", r -> {
            long dept = r.qLong("sepDepartid");
            return specialities(st, doctors(st, d -> Objects.equals(dept, lng(d, "separateDepartmentId"))));
        });
    }

    /** Doctors (staff with a speciality) matching the filter. */
    static List<JsonObject> doctors(Store st, Predicate<JsonObject> p) {
        return st.find("staff", d -> d.has("specialityId") && p.test(d));
    }

    /** The specialities these doctors have, each once, as {id, name}. */
    static List<JsonObject> specialities(Store st, List<JsonObject> doctors) {
        return doctors.stream().map(d -> lng(d, "specialityId")).distinct()
                .map(id -> pick(st.get("specialities", id), "id", "name")).collect(Collectors.toList());
    }

    /** The booking Staff shape. */
    static JsonObject staff(JsonObject d) {
        return pick(d, "id", "name", "postName", "departName");
    }
}
