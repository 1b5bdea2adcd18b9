// Part of the backend stand-in (stubs/backend): a doctor's schedules as the screens read them. The video-clinic
// order list (getDoctorVedioWorkTimeDetailList) gets the weekdays of the doctor's video slots and one day's slots cut
// into their intervals, the day's booked video orders in the first of them; a slot closed (inactiveDoctorVedioWork-
// TimeDetail) stays closed. A doctor's clinic work time (getDoctorWorkTimeSetting) is that doctor's hospitals only.
package backend;

import static backend.OrderActions.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ScheduleActions {

    private ScheduleActions() {
    }

    static void register() {
        Map<String, java.util.function.Function<Map<String, String>, JsonObject>> a = BackendStandIn.ACTIONS;
        a.put("getDoctorVedioWorkTimeDetailList", ScheduleActions::videoDay);
        a.put("inactiveDoctorVedioWorkTimeDetail", p -> {
            Map<String, String> closed = new LinkedHashMap<>();
            closed.put("detailId", p.getOrDefault("detailId", ""));
            closed.put("active", "0");
            return BackendStandIn.write("update", "VedioWorkTimeDetail", closed);
        });
        a.put("getDoctorWorkTimeSetting", p -> {
            JsonObject reply = BackendStandIn.envelope("ACK", "");
            JsonArray hospitals = new JsonArray();
            for (JsonObject h : BackendStandIn.records(BackendStandIn.doc("WorkTimeSetting", false))) {
                if (str(h, "doctorAccountNo").equals(p.getOrDefault("doctorAccountNo", ""))) hospitals.add(h.deepCopy());
            }
            reply.add("hospitals", hospitals);
            return reply;
        });
    }

    private static JsonObject videoDay(Map<String, String> p) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<JsonObject> slots = BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity("VedioWorkTime"), false));
        Set<String> weekdays = new LinkedHashSet<>();
        for (JsonObject s : slots) weekdays.addAll(weekdays(s));
        Calendar date = Calendar.getInstance();
        try {
            if (!p.getOrDefault("startDate", "").isEmpty()) date.setTime(day.parse(p.get("startDate")));
            else for (int i = 0; i < 7 && !weekdays.isEmpty() && !weekdays.contains("" + date.get(Calendar.DAY_OF_WEEK)); i++) date.add(Calendar.DATE, 1);
        } catch (ParseException e) {
            return BackendStandIn.envelope("FAIL", "日期格式不正确");
        }
        String when = day.format(date.getTime());
        List<JsonObject> booked = new ArrayList<>();
        for (JsonObject o : BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity("Order"), false))) {
            if ("vedioWorkTime".equals(str(o, "orderType")) && when.equals(str(o, "workDate")) && "paid".equals(str(o, "status"))) booked.add(o);
        }
        Set<String> closed = new LinkedHashSet<>();
        for (JsonObject d : BackendStandIn.records(BackendStandIn.doc("VedioWorkTimeDetail", false))) {
            if ("0".equals(str(d, "active"))) closed.add(str(d, "detailId"));
        }
        JsonArray times = new JsonArray();
        for (JsonObject s : slots) {
            if (!weekdays(s).contains("" + date.get(Calendar.DAY_OF_WEEK))) continue;
            int step = Math.max(5, minutes(str(s, "intervalMin"), 15));
            for (int m = minutes(str(s, "startTime"), 0); m + step <= minutes(str(s, "endTime"), 0); m += step) {
                JsonObject t = new JsonObject();
                String id = "D" + when.replace("-", "") + String.format("%04d", m / 60 * 100 + m % 60);
                t.addProperty("startTime", String.format("%02d:%02d", m / 60, m % 60));
                t.addProperty("endTime", String.format("%02d:%02d", (m + step) / 60, (m + step) % 60));
                JsonObject order = booked.isEmpty() ? null : booked.remove(0);
                if (order != null) id = str(order, "vedioDetailId");
                t.addProperty("detailId", id);
                t.addProperty("active", closed.contains(id) ? 0 : 1);
                t.addProperty("status", order != null ? 1 : 0);
                if (order != null) {
                    t.addProperty("orderNo", str(order, "orderNo"));
                    t.addProperty("patientAccountNo", str(order, "patientAccountNo"));
                    t.addProperty("patientName", str(order, "patientName"));
                    t.addProperty("patientPic", str(order, "patientPic"));
                }
                times.add(t);
            }
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("startDate", when);
        JsonArray days = new JsonArray();
        for (String w : weekdays) days.add(w);
        reply.add("weekdays", days);
        reply.add("workTimes", times);
        return reply;
    }

    /** A slot's weekdays (Sunday 1 ... Saturday 7), kept as a list or as "2,4". */
    private static Set<String> weekdays(JsonObject slot) {
        Set<String> days = new LinkedHashSet<>();
        JsonElement w = slot.get("weekdays");
        if (w != null && w.isJsonArray()) for (JsonElement d : w.getAsJsonArray()) days.add(d.getAsString());
        else if (w != null && w.isJsonPrimitive()) for (String d : w.getAsString().split(",")) if (!d.trim().isEmpty()) days.add(d.trim());
        return days;
    }

    /** "09:30" as minutes of the day; a plain number as itself. */
    private static int minutes(String s, int fallback) {
        try {
            String[] hm = s.trim().split(":");
            return hm.length == 2 ? Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]) : Integer.parseInt(hm[0]);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
