// Stand-in for the MIS server (not part of the program): er/... schedule endpoints and the slots that follow from saved days.
package su.veltatec.mis.stub.server;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import static su.veltatec.mis.stub.server.ErRoutes.ER;
import static su.veltatec.mis.stub.server.Server.GSON;
import static su.veltatec.mis.stub.server.Store.lng;
import static su.veltatec.mis.stub.server.Store.pick;
import static su.veltatec.mis.stub.server.Store.str;

final class ScheduleRoutes {
    /** Stored in "scheduleDays": the client's DoctorScheduleDay shape plus staffId; types and sources are seed objects. */
    static class Day {
        Long id;
        long staffId;
        LocalDate date;
        LocalDateTime activateDate;
        String room;
        List<Iv> doctorDayIntervalList = new ArrayList<>();
    }

    static class Iv {
        long id;
        LocalTime beginTime;
        LocalTime endTime;
        Integer interval;
        JsonObject scheduleType;
        List<JsonObject> recordSourceList = new ArrayList<>();
    }

    /** The booking Slot shape. */
    static class Sl {
        long id;
        JsonObject staff;
        long staffId;
        LocalDate date;
        LocalDateTime beginDate;
        LocalDateTime endDate;
        int interval;
        JsonObject scheduleType;
        List<JsonObject> recordSourceList;
        List<JsonObject> appointmentList = new ArrayList<>();
        String room;
    }

    static void register(Server s) {
        Store st = s.store();
        s.route("GET", ER + "scheduledict", r -> Map.of(
                "scheduleTypeList", st.find("scheduleTypes", t -> true), "recordSourceList", st.find("recordSources", t -> true)));
        s.route("GET", ER + "schedules/info", r -> {
            LocalDate from = LocalDate.parse(r.q("begindate")), to = LocalDate.parse(r.q("enddate"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Day d : days(st, r.qLong("doctorid"))) {
                if (d.date.isBefore(from) || d.date.isAfter(to)) {
                    continue;
                }
                for (Iv i : d.doctorDayIntervalList) {
                    Map<String, Object> row = new HashMap<>(Map.of("intervalId", i.id, "dayId", d.id, "staffId", d.staffId,
                            "date", d.date, "scheduleType", str(i.scheduleType, "name"), "activateDate", d.activateDate,
                            "recordSource", i.recordSourceList.stream().map(x -> str(x, "name")).collect(Collectors.joining(", "))));
                    row.put("beginTime", i.beginTime);
                    row.put("endTime", i.endTime);
                    row.put("interval", i.interval == null ? null : i.interval.toString());
                    row.put("room", d.room);
                    rows.add(row);
                }
            }
            return rows;
        });
        s.route("GET", ER + "schedules/info/getdaysbydoct", r ->
                days(st, r.qLong("doctorid")).stream().map(d -> d.date).sorted().collect(Collectors.toList()));
        s.route("GET", ER + "schedules/info/oneday", r -> {
            LocalDate date = LocalDate.parse(r.q("date"));
            Day d = days(st, r.qLong("doctorid")).stream().filter(x -> x.date.equals(date)).findFirst()
                    .orElseThrow(() -> new Server.Fail(404, "Нет расписания на " + date));
            return pick(GSON.toJsonTree(d).getAsJsonObject(), "id", "date", "activateDate", "doctorDayIntervalList", "room");
        });
        s.route("POST", ER + "schedules", r -> {
            long doctor = r.qLong("doctorId");
            long ivId = st.all("scheduleDays").stream().flatMap(o -> GSON.fromJson(o, Day.class).doctorDayIntervalList.stream())
                    .mapToLong(i -> i.id).max().orElse(0);
            for (Day d : r.body(Day[].class)) {
                if (days(st, doctor).stream().anyMatch(x -> x.date.equals(d.date))) {
                    throw new Server.Fail(409, "Расписание на " + d.date + " уже есть");
                }
                d.staffId = doctor;
                for (Iv i : d.doctorDayIntervalList) {
                    i.id = ++ivId;
                    i.scheduleType = st.get("scheduleTypes", lng(i.scheduleType, "id"));
                    i.recordSourceList = i.recordSourceList.stream().map(x -> st.get("recordSources", lng(x, "id"))).collect(Collectors.toList());
                }
                st.add("scheduleDays", GSON.toJsonTree(d).getAsJsonObject());
            }
            return null;
        });
        s.route("PUT", ER + "schedules/delete/oneday", r -> {
            st.remove("scheduleDays", r.qLong("dayid"));
            return null;
        });
    }

    static List<Day> days(Store st, long doctorId) {
        return st.find("scheduleDays", o -> Objects.equals(doctorId, lng(o, "staffId"))).stream()
                .map(o -> GSON.fromJson(o, Day.class)).collect(Collectors.toList());
    }

    /**
     * The slots of a doctor's saved day (empty when none), appointmentList empty: ordinary types split the interval,
     * ДОМ gives one slot for the period, ВНЕ one slot without times. Slot id = interval id * 10000 + slot number.
     * scheduleTypeCode is not a filter (the booking view sends the source code РЕГ there).
     */
    static List<JsonObject> slots(Store st, long doctorId, LocalDate date, String scheduleTypeCode) {
        List<JsonObject> out = new ArrayList<>();
        for (Day d : days(st, doctorId)) {
            for (Iv i : d.date.equals(date) ? d.doctorDayIntervalList : List.<Iv>of()) {
                boolean timed = i.beginTime != null;
                int len = !timed ? 0 : "ДОМ".equals(str(i.scheduleType, "code"))
                        ? (int) Duration.between(i.beginTime, i.endTime).toMinutes() : i.interval;
                int n = !timed ? 1 : (int) Duration.between(i.beginTime, i.endTime).toMinutes() / len;
                for (int k = 0; k < n; k++) {
                    Sl sl = new Sl();
                    sl.id = i.id * 10000 + k;
                    sl.staff = ErRoutes.staff(st.get("staff", doctorId));
                    sl.staffId = doctorId;
                    sl.date = date;
                    sl.beginDate = timed ? date.atTime(i.beginTime).plusMinutes((long) k * len) : null;
                    sl.endDate = timed ? sl.beginDate.plusMinutes(len).minusSeconds(1) : null;
                    sl.interval = len;
                    sl.scheduleType = i.scheduleType;
                    sl.recordSourceList = i.recordSourceList;
                    sl.room = d.room;
                    out.add(GSON.toJsonTree(sl).getAsJsonObject());
                }
            }
        }
        return out;
    }
}
