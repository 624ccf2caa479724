// Stand-in for the MIS server (not part of the program): er/... endpoints of booking and schedule.
package su.veltatec.mis.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static su.veltatec.mis.stub.server.Store.lng;
import static su.veltatec.mis.stub.server.Store.pick;
import static su.veltatec.mis.stub.server.Store.str;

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
        s.route("GET", ER + "doctors/bysepdepartandspec", r -> {
            long dept = r.qLong("sepdepid"), spec = r.qLong("specid");
            return doctors(st, d -> Objects.equals(dept, lng(d, "separateDepartmentId")) && Objects.equals(spec, lng(d, "specialityId")))
                    .stream().map(ErRoutes::staff).collect(Collectors.toList());
        });
        s.route("GET", ER + "doctors/byorgandspec", r -> {
            long org = r.qLong("orgid"), spec = r.qLong("specid");
            return doctors(st, d -> Objects.equals(org, lng(d, "orgId")) && Objects.equals(spec, lng(d, "specialityId")))
                    .stream().map(ErRoutes::staff).collect(Collectors.toList());
        });
        // Slots of the saved schedule day, each with its live (not cancelled) appointments.
        s.route("GET", ER + "schedules/slot", r -> {
            List<JsonObject> slots = ScheduleRoutes.slots(st, r.qLong("doctorId"), LocalDate.parse(r.q("date")), r.q("scheduleTypeCode"));
            for (JsonObject sl : slots) {
                JsonArray list = new JsonArray();
                live(st, a -> Objects.equals(lng(sl, "id"), lng(a, "slotId"))).forEach(a -> list.add(appointment(st, a, false)));
                sl.add("appointmentList", list);
            }
            return slots;
        });
        // 0 slot taken, -1 past slot, -2 patient already booked to this doctor, else the new id.
        s.route("POST", ER + "appointment/create", r -> {
            JsonObject a = r.body(JsonObject.class), sent = a.getAsJsonObject("slot");
            long doctor = lng(sent, "staffId"), person = lng(a.getAsJsonObject("person"), "id");
            JsonObject slot = ScheduleRoutes.slots(st, doctor, LocalDate.parse(str(sent, "date")), null).stream()
                    .filter(x -> Objects.equals(lng(x, "id"), lng(sent, "id"))).findFirst().orElseThrow(() -> new Server.Fail(404, "Нет такого слота"));
            if (past(slot)) {
                return -1L;
            }
            if (!slot.getAsJsonObject("scheduleType").get("multiple").getAsBoolean() && !live(st, x -> Objects.equals(lng(slot, "id"), lng(x, "slotId"))).isEmpty()) {
                return 0L;
            }
            if (!live(st, x -> lng(x, "personId") == person && lng(x, "staffId") == doctor && !past(x.getAsJsonObject("slot"))).isEmpty()) {
                return -2L;
            }
            slot.remove("appointmentList");
            JsonObject n = pick(a, "address", "creator");
            n.add("slot", slot);
            n.addProperty("slotId", lng(slot, "id"));
            n.addProperty("staffId", doctor);
            n.addProperty("orgId", lng(st.get("staff", doctor), "orgId"));
            n.addProperty("personId", person);
            n.addProperty("creatorStaffId", lng(a.getAsJsonObject("creatorStaff"), "id"));
            n.add("recordSource", pick(st.find("recordSources", x -> "РЕГ".equals(str(x, "code"))).get(0), "id", "code", "name"));
            return st.add("appointments", n);
        });
        // Cancelling keeps the appointment with its reason; -1 refuses a past one.
        s.route("PUT", ER + "appointment/delete", r -> {
            JsonObject a = stored(st, r.qLong("id"));
            if (past(a.getAsJsonObject("slot"))) {
                return -1L;
            }
            a.addProperty("reason", r.q("reason"));
            return lng(a, "id");
        });
        s.route("PUT", ER + "appointment/setcomment", r -> {
            stored(st, r.qLong("id")).addProperty("comment", r.q("comment"));
            return null;
        });
        s.route("PUT", ER + "appointment/setaddress", r -> {
            stored(st, r.qLong("id")).addProperty("address", r.q("address"));
            return null;
        });
        s.route("GET", ER + "appointment/infobypers", r -> {
            long person = r.qLong("persid"), org = r.qLong("orgid");
            return live(st, a -> lng(a, "personId") == person && lng(a, "orgId") == org).stream()
                    .sorted(Comparator.comparing(a -> str(a.getAsJsonObject("slot"), "date") + str(a.getAsJsonObject("slot"), "beginDate")))
                    .map(a -> appointment(st, a, true)).collect(Collectors.toList());
        });
        s.route("GET", ER + "medicalfile/info", r -> medicalFile(st, r.qLong("personid"), r.qLong("orgid")));
        // One file per person and organisation: created, or updated in place.
        s.route("POST", ER + "medicalfile/setmedicalfile", r -> {
            JsonObject mf = r.body(JsonObject.class);
            long person = r.qLong("personid"), org = lng(mf.getAsJsonObject("organization"), "id");
            JsonObject old = st.get("medicalFiles", lng(medicalFile(st, person, org), "id"));
            if (old == null) {
                old = new JsonObject();
                old.addProperty("personId", person);
                old.add("organization", pick(st.get("organizations", org), "id", "shortName", "name"));
                st.add("medicalFiles", old);
            }
            old.addProperty("code", str(mf, "code"));
            old.addProperty("comment", str(mf, "comment"));
            return null;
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

    /** Stored appointments not cancelled that match. */
    static List<JsonObject> live(Store st, Predicate<JsonObject> p) {
        return st.find("appointments", a -> !a.has("reason") && p.test(a));
    }

    static JsonObject stored(Store st, long id) {
        return Optional.ofNullable(st.get("appointments", id)).orElseThrow(() -> new Server.Fail(404, "Нет записи " + id));
    }

    /** A slot whose begin (or, untimed, whose day) has passed. */
    static boolean past(JsonObject slot) {
        String begin = str(slot, "beginDate");
        return begin != null && LocalDateTime.parse(begin).isBefore(LocalDateTime.now()) || LocalDate.parse(str(slot, "date")).isBefore(LocalDate.now());
    }

    /** The booking Appointment shape: the stored person as now, with the medical file of the appointment's organisation. */
    static JsonObject appointment(Store st, JsonObject a, boolean withSlot) {
        JsonObject r = pick(a, "id", "comment", "address", "recordSource");
        if (withSlot) {
            r.add("slot", a.get("slot"));
        }
        JsonObject p = st.get("persons", lng(a, "personId")).deepCopy();
        JsonObject mf = medicalFile(st, lng(a, "personId"), lng(a, "orgId"));
        if (mf != null) {
            p.add("medicalFile", mf);
        }
        r.add("person", p);
        return r;
    }

    /** The person's medical file in that organisation, or null. */
    static JsonObject medicalFile(Store st, long person, long org) {
        return st.find("medicalFiles", m -> lng(m, "personId") == person && Objects.equals(org, lng(m.getAsJsonObject("organization"), "id")))
                .stream().findFirst().map(m -> pick(m, "id", "code", "comment", "organization")).orElse(null);
    }

    /** The booking Staff shape. */
    static JsonObject staff(JsonObject d) {
        return pick(d, "id", "name", "postName", "departName");
    }
}
