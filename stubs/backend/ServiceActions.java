// Part of the backend stand-in (BackendStandIn): a doctor's workplaces, clinic appointments by day and their
// counts, the reviews' count and satisfaction, the patient-education send log without the clinic notices, the service
// switches kept on the doctor's record, computed from their records, and a fresh access token for the points mall (to a
// known account).
package backend;

import static backend.RecordLookup.all;
import static backend.RecordLookup.find;
import static backend.RecordLookup.num;
import static backend.RecordLookup.param;
import static backend.RecordLookup.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ServiceActions {

    private ServiceActions() {
    }

    static void register() {
        BackendStandIn.ACTIONS.put("getDoctorAppointmentOrders", ServiceActions::appointments);
        BackendStandIn.ACTIONS.put("getDoctorOrders", ServiceActions::appointments);
        BackendStandIn.ACTIONS.put("getAllWorktimeOrderNum", ServiceActions::orderNums);
        BackendStandIn.ACTIONS.put("getDoctorWorkTimeSetting", ServiceActions::workTimes);
        BackendStandIn.ACTIONS.put("requestBusiAccessToken", p -> {
            if (find("Doctor", "accountNo", param(p, "fromAccountNo")) == null) return BackendStandIn.envelope("FAIL", "账号不存在");
            JsonObject reply = BackendStandIn.envelope("ACK", "");
            reply.addProperty("result", "busi-" + param(p, "fromAccountNo") + "-" + BackendStandIn.nextId++);
            return reply;
        });
        BackendStandIn.ACTIONS.put("getDoctorComments", ServiceActions::comments);
        BackendStandIn.ACTIONS.put("getDoctorPatientEducations", ServiceActions::educations);
        BackendStandIn.ACTIONS.put("updateServiceStranger", p -> doctorSwitch(p, "answer", new JsonPrimitive("true".equals(param(p, "answer")))));
        BackendStandIn.ACTIONS.put("doctorCloseReturnVisit", p -> doctorSwitch(p, "closeReturnVisit", new JsonPrimitive("1".equals(param(p, "closeReturnVisit")) ? 1 : 0)));
        BackendStandIn.ACTIONS.put("updateDoctorRewardFreeChat", p -> doctorSwitch(p, "rewardFreeChat", new JsonPrimitive("1".equals(param(p, "rewardFreeChat")) ? 1 : 0)));
        // the consultation settings' free-chat switch is the same one, kept on the doctor's record; the prices go to his settings
        BackendStandIn.ACTIONS.put("updateDoctorServiceSettingV2", p -> {
            Map<String, String> prices = new LinkedHashMap<>(p);
            doctorSwitch(p, "rewardFreeChat", new JsonPrimitive("1".equals(prices.remove("rewardFreeChat")) ? 1 : 0));
            return BackendStandIn.write("update", "DoctorServiceSettingV2", prices);
        });
    }

    /** A service switch of the doctor (strangers may ask, return visits closed, free chats given), kept on his record as getDoctorInfoV3 answers it. */
    private static JsonObject doctorSwitch(Map<String, String> p, String field, JsonPrimitive value) {
        JsonObject doctor = find("Doctor", "accountNo", param(p, "fromAccountNo"));
        if (doctor == null) return BackendStandIn.envelope("FAIL", "账号不存在");
        doctor.add(field, value);
        return BackendStandIn.envelope("ACK", BackendStandIn.DONE);
    }

    /**
     * The clinic appointments: dates, the days (ascending) that have any; hospitals, the appointments of the day
     * searchDate asks for, grouped by hospital [{hospitalId, hospitalName, orders}] (of one hospital when hospitalId is given).
     */
    private static JsonObject appointments(Map<String, String> p) {
        java.util.TreeSet<String> dates = new java.util.TreeSet<>();
        Map<String, JsonObject> hospitals = new LinkedHashMap<>();
        for (JsonObject o : all("AppointmentOrder")) {
            if (!param(p, "hospitalId").isEmpty() && !param(p, "hospitalId").equals(str(o, "hospitalId"))) continue;
            dates.add(str(o, "appointmentDate"));
            if (!str(o, "appointmentDate").equals(param(p, "searchDate"))) continue;
            JsonObject h = hospitals.computeIfAbsent(str(o, "hospitalId"), k -> new JsonObject());
            if (!h.has("orders")) {
                h.addProperty("hospitalId", str(o, "hospitalId"));
                h.addProperty("hospitalName", str(o, "hospitalName"));
                h.add("orders", new JsonArray());
            }
            h.getAsJsonArray("orders").add(o.deepCopy());
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        JsonArray days = new JsonArray();
        for (String d : dates) days.add(d);
        reply.add("dates", days);
        JsonArray list = new JsonArray();
        for (JsonObject h : hospitals.values()) list.add(h);
        reply.add("hospitals", list);
        return reply;
    }

    /** The work-time settings (tips, nums) with the workplaces of the doctor asked for (doctorAccountNo) as hospitals. */
    private static JsonObject workTimes(Map<String, String> p) {
        JsonObject reply = BackendStandIn.read("DoctorWorkTimeSetting", p, false);
        JsonArray own = new JsonArray();
        for (JsonObject w : all("Worktime")) if (str(w, "fromAccountNo").equals(param(p, "doctorAccountNo"))) own.add(w.deepCopy());
        reply.add("hospitals", own);
        return reply;
    }

    /** data {vedioOrderNum, detailOrderNum}: the paid video-clinic orders and the paid clinic appointments. */
    private static JsonObject orderNums(Map<String, String> p) {
        int vedio = 0, clinic = 0;
        for (JsonObject o : all("Order")) if ("vedioWorkTime".equals(str(o, "orderType")) && "paid".equals(str(o, "status"))) vedio++;
        for (JsonObject o : all("AppointmentOrder")) if ("paid".equals(str(o, "status"))) clinic++;
        JsonObject data = new JsonObject();
        data.addProperty("vedioOrderNum", vedio);
        data.addProperty("detailOrderNum", clinic);
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("data", data);
        return reply;
    }

    /** The reviews as the store reads them, with their number and the share (in percent) rated 4 or 5. */
    private static JsonObject comments(Map<String, String> p) {
        JsonObject reply = BackendStandIn.read("DoctorComments", p, false);
        int count = 0, good = 0;
        for (JsonObject c : all("Comment")) if (BackendStandIn.matches("Comment", c, p)) {
            count++;
            if (num(str(c, "rate")) >= 4) good++;
        }
        reply.addProperty("commentNum", count);
        reply.addProperty("goodRate", count == 0 ? 0 : good * 100 / count);
        return reply;
    }

    /** objectType "exceptNotice" asks for everything sent but the clinic notices; any other read is the store's. */
    private static JsonObject educations(Map<String, String> p) {
        if (!"exceptNotice".equals(p.get("objectType"))) return BackendStandIn.read("DoctorPatientEducations", p, false);
        Map<String, String> filters = new LinkedHashMap<>(p);
        filters.remove("objectType");
        List<JsonObject> sent = new ArrayList<>();
        for (JsonObject e : all("PatientEducation")) {
            if (!"notice".equals(str(e, "objectType")) && BackendStandIn.matches("PatientEducation", e, filters)) sent.add(e);
        }
        int size = BackendStandIn.intParam(p, 0, "pageSize");
        if (size <= 0) size = Math.max(1, sent.size());
        int page = Math.max(1, BackendStandIn.intParam(p, 1, "pageNumber"));
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(sent.size(), page * size); i++) slice.add(sent.get(i).deepCopy());
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("educations", slice);
        reply.addProperty("totalPages", (sent.size() + size - 1) / size);
        reply.addProperty("totalCount", sent.size());
        return reply;
    }
}
