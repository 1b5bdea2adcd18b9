// Part of the backend stand-in (stubs/backend): a doctor's schedules as the screens read them. The video-clinic
// order list (getDoctorVedioWorkTimeDetailList) gets the weekdays of the doctor's video slots and one day's slots cut
// into their intervals, the day's booked video orders in the first of them; a slot closed (inactiveDoctorVedioWork-
// TimeDetail) stays closed; the week's slots (...ForDoctor) are offered to move an order, which then takes the free
// slot picked (updateOrderVedioWorkTimeDetail). A follow-up reminder (saveRemindItem) is kept with the patient's name and its due day.
package backend;

import static backend.RecordLookup.str;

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
        a.put("getDoctorVedioWorkTimeDetailListForDoctor", ScheduleActions::videoWeek);
        a.put("updateOrderVedioWorkTimeDetail", ScheduleActions::moveOrder);
        a.put("inactiveDoctorVedioWorkTimeDetail", p -> {
            Map<String, String> closed = new LinkedHashMap<>();
            closed.put("detailId", p.getOrDefault("detailId", ""));
            closed.put("active", "0");
            return BackendStandIn.write("update", "VedioWorkTimeDetail", closed);
        });
        a.put("saveRemindItem", p -> {
            // a reminder is listed with the patient's name and the day it is due
            Map<String, String> item = new LinkedHashMap<>(p);
            for (JsonObject r : BackendStandIn.records(BackendStandIn.doc("Patient", false))) {
                if (str(r, "accountNo").equals(p.getOrDefault("toAccountNo", ""))) item.put("fullName", str(r, "fullName"));
            }
            item.put("remindDateDisplay", p.getOrDefault("remindDate", ""));
            return BackendStandIn.write("save", "RemindItem", item);
        });
    }

    private static JsonObject videoDay(Map<String, String> p) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Set<String> weekdays = new LinkedHashSet<>();
        for (JsonObject s : slots()) weekdays.addAll(weekdays(s));
        Calendar date = Calendar.getInstance();
        try {
            if (!p.getOrDefault("startDate", "").isEmpty()) date.setTime(day.parse(p.get("startDate")));
            else for (int i = 0; i < 7 && !weekdays.isEmpty() && !weekdays.contains("" + date.get(Calendar.DAY_OF_WEEK)); i++) date.add(Calendar.DATE, 1);
        } catch (ParseException e) {
            return BackendStandIn.envelope("FAIL", "日期格式不正确");
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("startDate", day.format(date.getTime()));
        JsonArray days = new JsonArray();
        for (String w : weekdays) days.add(w);
        reply.add("weekdays", days);
        reply.add("workTimes", times(date));
        return reply;
    }

    /** The next seven days with their slots (for moving a video order to another time): workTimes [{workDate, details}]. */
    private static JsonObject videoWeek(Map<String, String> p) {
        JsonArray week = new JsonArray();
        Calendar date = Calendar.getInstance();
        for (int i = 0; i < 7; i++, date.add(Calendar.DATE, 1)) {
            JsonObject d = new JsonObject();
            d.addProperty("workDate", new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()));
            d.add("details", times(date));
            week.add(d);
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("workTimes", week);
        return reply;
    }

    /** updateOrderVedioWorkTimeDetail: the order takes the free slot the detailId names (its day and times). */
    private static JsonObject moveOrder(Map<String, String> p) {
        JsonObject order = OrderActions.order("Order", p);
        String id = p.getOrDefault("detailId", "");
        if (order == null || !id.matches("\\d{12}")) return BackendStandIn.envelope("FAIL", "请选择可预约的时段");
        String when = id.substring(0, 4) + "-" + id.substring(4, 6) + "-" + id.substring(6, 8);
        Calendar date = Calendar.getInstance();
        try {
            date.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(when));
        } catch (ParseException e) {
            return BackendStandIn.envelope("FAIL", "请选择可预约的时段");
        }
        for (JsonElement t : times(date)) {
            JsonObject slot = t.getAsJsonObject();
            if (!str(slot, "detailId").equals(id)) continue;
            if (!"0".equals(str(slot, "status")) || !"1".equals(str(slot, "active"))) return BackendStandIn.envelope("FAIL", "该时段已不可预约");
            order.addProperty("vedioDetailId", id);
            order.addProperty("workDate", when);
            order.addProperty("weekName", "周" + "日一二三四五六".charAt(date.get(Calendar.DAY_OF_WEEK) - 1));
            order.addProperty("vedioStartTime", when + " " + str(slot, "startTime") + ":00");
            order.addProperty("vedioEndTime", when + " " + str(slot, "endTime") + ":00");
            JsonObject reply = BackendStandIn.envelope("ACK", "预约时间已修改");
            reply.addProperty("result", str(order, "orderNo"));
            return reply;
        }
        return BackendStandIn.envelope("FAIL", "请选择可预约的时段");
    }

    private static List<JsonObject> slots() {
        return BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity("VedioWorkTime"), false));
    }

    /** A day's video slots cut into their intervals (id yyyyMMddHHmm); the day's booked orders take the first ones. */
    private static JsonArray times(Calendar date) {
        String when = new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
        List<JsonObject> booked = new ArrayList<>();
        for (JsonObject o : BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity("Order"), false))) {
            if ("vedioWorkTime".equals(str(o, "orderType")) && when.equals(str(o, "workDate")) && "paid".equals(str(o, "status"))) booked.add(o);
        }
        Set<String> closed = new LinkedHashSet<>();
        for (JsonObject d : BackendStandIn.records(BackendStandIn.doc("VedioWorkTimeDetail", false))) {
            if ("0".equals(str(d, "active"))) closed.add(str(d, "detailId"));
        }
        JsonArray times = new JsonArray();
        for (JsonObject s : slots()) {
            if (!weekdays(s).contains("" + date.get(Calendar.DAY_OF_WEEK))) continue;
            int step = Math.max(5, minutes(str(s, "intervalMin"), 15));
            for (int m = minutes(str(s, "startTime"), 0); m + step <= minutes(str(s, "endTime"), 0); m += step) {
                JsonObject t = new JsonObject();
                String id = when.replace("-", "") + String.format("%04d", m / 60 * 100 + m % 60);
                t.addProperty("startTime", String.format("%02d:%02d", m / 60, m % 60));
                t.addProperty("endTime", String.format("%02d:%02d", (m + step) / 60, (m + step) % 60));
                t.addProperty("workDate", when);
                t.addProperty("price", str(s, "price"));
                t.addProperty("internalMin", step);
                JsonObject order = booked.isEmpty() ? null : booked.remove(0);
                if (order != null) id = str(order, "vedioDetailId");
                t.addProperty("detailId", id);
                t.addProperty("active", closed.contains(id) ? 0 : 1);
                t.addProperty("status", order != null ? 1 : 0);
                if (order != null) {
                    t.addProperty("orderNo", str(order, "orderNo"));
                    t.addProperty("orderId", str(order, "orderId"));
                    t.addProperty("patientAccountNo", str(order, "patientAccountNo"));
                    t.addProperty("patientName", str(order, "patientName"));
                    t.addProperty("patientPic", str(order, "patientPic"));
                }
                times.add(t);
            }
        }
        return times;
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
