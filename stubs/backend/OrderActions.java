// Part of the backend stand-in (stubs/backend): the server work of the order screens' actions. An action that names an
// order (orderNo, orderId, a video slot's detailId) moves that order's status fields on, as the order screens read them,
// and answers a short message (a refund too); the to-do counts are the open (paid) orders grouped by type, with the
// drafts awaiting the doctor's audit and his chats marked for later (handleLater) or with a buy-drug memo (buyDrug);
// the quick consults are listed as his or as still open; a video-clinic slot is kept
// and deleted under its time range; a medical service's sessions are recorded on its order (addZLTreatmentTimes) and
// listed (getZLItemDetail); a phone call is bound to a privacy number of the pool, the number the doctor dials
// (bindXPhoneNum); the quick-consult switches are the setting's items; a video call enters the room of the doctor's paid
// video order with the patient (getDoctorVedioWorkTimeChatInfo), the order that the chat's video call opens
// (checkDoctorPatientVedioOrder: its detailId and orderNo, none when there is none); a medical service's order is its
// Order record or the service order the doctor sent (getMedicalServiceOrderDetail).
package backend;

import static backend.RecordLookup.str;
import static backend.RecordLookup.where;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class OrderActions {

    private OrderActions() {
    }

    static void register() {
        Map<String, java.util.function.Function<Map<String, String>, JsonObject>> a = BackendStandIn.ACTIONS;
        a.put("doctorAcceptMedicalService", p -> medicalService(p, false));
        a.put("doctorRejectMedicalService", p -> medicalService(p, true));
        a.put("doctorComplteMedicalService", p -> {
            JsonObject o = order("Order", p);
            if (o == null || num(o, "medicalServiceStatus") != 10) return BackendStandIn.envelope("FAIL", "该服务当前不能完成确认");
            o.addProperty("medicalServiceStatus", 20);
            return status(o, "consume", "已完成", "服务已完成");
        });
        a.put("doctorAcceptPhoneCallOrder", p -> phoneCall(p, 0, 1, "待回拨", null, "已接受，请尽快回拨患者"));
        a.put("doctorRejectPhoneCallOrder", p -> phoneCall(p, 0, -1, "已拒绝", "cancel", "已拒绝该电话问诊，费用将退还患者"));
        a.put("doctorEndPhoneCall", p -> phoneCall(p, 1, 2, "已结束", "consume", "本次电话问诊已结束"));
        a.put("consumeVedioOrder", p -> {
            JsonObject o = order("Order", p);
            if (o == null || !"paid".equals(str(o, "status"))) return BackendStandIn.envelope("FAIL", "该视频门诊当前不能完成");
            return status(o, "consume", "已完成", "已完成本次视频门诊");
        });
        a.put("getDoctorVedioWorkTimeChatInfo", OrderActions::videoRoom);
        a.put("checkDoctorPatientVedioOrder", p -> {
            JsonObject o = paidVideoOrder(p.getOrDefault("fromAccountNo", ""), "", p.get("patientAccountNo"));
            JsonObject reply = BackendStandIn.envelope("ACK", "");
            if (o == null) return reply;
            reply.addProperty("detailId", str(o, "vedioDetailId"));
            reply.addProperty("orderNo", str(o, "orderNo"));
            return reply;
        });
        a.put("cancelDoctorVedioWorkTimeDetail", p -> {
            JsonObject o = null;
            for (JsonObject r : BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity("Order"), false))) {
                if (str(r, "vedioDetailId").equals(p.getOrDefault("detailId", "")) && "paid".equals(str(r, "status"))) o = r;
            }
            if (o == null) return BackendStandIn.envelope("FAIL", "该预约当前不能取消");
            return status(o, "cancel", "已取消", "已取消预约，诊费将退还患者");
        });
        a.put("doctorRejectMedicineInquiry", p -> {
            JsonObject o = order("Order", p);
            if (o == null || !"paid".equals(str(o, "status"))) return BackendStandIn.envelope("FAIL", "该开药申请当前不能拒绝");
            o.addProperty("rejectReason", p.getOrDefault("reason", ""));
            return status(o, "cancel", "已拒绝", "已拒绝该开药申请");
        });
        a.put("grabQuickConsultOrder", p -> {
            JsonObject o = order("QuicklyConsultOrder", p);
            if (o == null || !"paid".equals(str(o, "status"))) return BackendStandIn.envelope("FAIL", "该订单已失效");
            if (!str(o, "doctorId").isEmpty()) return BackendStandIn.envelope("FAIL", "该订单已被其他医生接诊");
            String doctor = p.getOrDefault("fromAccountNo", "");
            for (JsonObject d : BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity("Doctor"), false))) {
                if (str(d, "accountNo").equals(doctor)) o.add("doctorId", d.get("doctorId"));
            }
            o.addProperty("doctorAccountNo", doctor);
            JsonObject reply = status(o, "paid", "已接诊", "接诊成功");
            reply.addProperty("result", str(o, "relatedOrderNo"));
            return reply;
        });
        // the doctor's grabbed quick consults (opt mine, status orderGrabbed), else the open ones no doctor took yet (orderGrabbing)
        a.put("getQuicklyConsultOrders", p -> {
            String doctor = p.getOrDefault("fromAccountNo", "");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject o : RecordLookup.all("QuicklyConsultOrder")) {
                if ("mine".equals(p.get("opt")) ? doctor.equals(str(o, "doctorAccountNo")) : "paid".equals(str(o, "status")) && str(o, "doctorId").isEmpty()) found.add(o.deepCopy());
            }
            JsonObject reply = BackendStandIn.envelope("ACK", "");
            reply.add("orders", ChatActions.page(found, p, reply));
            return reply;
        });
        a.put("refundConsultPrice", p -> {
            // a refunded order leaves the refund list, which lists the completed (success) ones
            JsonObject o = order("Order", p);
            if (o == null || !str(o, "doctorAccountNo").equals(p.getOrDefault("fromAccountNo", ""))) return BackendStandIn.envelope("FAIL", "订单不存在");
            if ("refund".equals(str(o, "status"))) return BackendStandIn.envelope("FAIL", "该订单已退费");
            return status(o, "refund", "已退费", "退费成功，费用将退还患者");
        });
        a.put("getToDoListGroupNum", OrderActions::toDoNums);
        a.put("addDoctorVedioWorkTime", p -> {
            // a slot is known by its time range; an edit (oldTimeRange) replaces the slot of that range
            Map<String, String> slot = new LinkedHashMap<>(p);
            slot.remove("oldTimeRange");
            slot.put("timeRange", p.get("startTime") + "-" + p.get("endTime"));
            if (p.containsKey("oldTimeRange")) removeSlot(p.get("fromAccountNo"), p.get("oldTimeRange"));
            return BackendStandIn.write("add", "DoctorVedioWorkTime", slot);
        });
        a.put("delDoctorVedioWorkTime", p -> removeSlot(p.get("fromAccountNo"), p.getOrDefault("timeRange", ""))
                ? BackendStandIn.envelope("ACK", "删除成功") : BackendStandIn.envelope("FAIL", "该时段不存在或已删除"));
        a.put("getMedicalServiceOrderDetail", OrderActions::medicalServiceOrder);
        a.put("addZLTreatmentTimes", p -> {
            JsonObject o = serviceItem(p);
            if (o == null || num(o, "medicalServiceStatus") != 10) return BackendStandIn.envelope("FAIL", "该服务当前不能记录服务次数");
            int done = Math.max(0, num(o, "serviceTimes"));
            if (done >= num(o, "totalTimes")) return BackendStandIn.envelope("FAIL", "服务次数已用完");
            JsonObject session = new JsonObject();
            session.addProperty("currentTimes", done + 1);
            session.addProperty("treatmentDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date()));
            if (!o.has("treatments")) o.add("treatments", new JsonArray());
            o.getAsJsonArray("treatments").add(session);
            o.addProperty("serviceTimes", done + 1);
            JsonObject reply = BackendStandIn.envelope("ACK", "已记录第" + (done + 1) + "次服务");
            reply.addProperty("result", String.valueOf(done + 1));
            return reply;
        });
        a.put("getZLItemDetail", p -> {
            JsonObject o = serviceItem(p);
            if (o == null) return BackendStandIn.envelope("FAIL", "服务不存在");
            JsonObject reply = BackendStandIn.envelope("ACK", "");
            reply.add("data", o.has("treatments") ? o.get("treatments").deepCopy() : new JsonArray());
            return reply;
        });
        a.put("bindXPhoneNum", OrderActions::bindPrivacyNumber);
        a.put("updateQuickConsultSetting", p -> {
            // a switch sent under an item's type (quickConsult, quickPhoneCall) is that item's value, as the screen reads it
            Map<String, String> rest = new LinkedHashMap<>(p);
            for (JsonObject item : BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity("QuickConsultSetting"), true))) {
                if (rest.containsKey(str(item, "itemType"))) item.addProperty("itemValue", (int) RecordLookup.num(rest.remove(str(item, "itemType"))));
            }
            return BackendStandIn.write("update", "QuickConsultSetting", rest);
        });
    }

    /** Removes the doctor's video-clinic slots of the time range (those of no doctor in particular too); whether there was one. */
    private static boolean removeSlot(String doctor, String timeRange) {
        JsonObject doc = BackendStandIn.doc(BackendStandIn.entity("VedioWorkTime"), true);
        boolean found = false;
        for (JsonObject r : BackendStandIn.records(doc)) {
            if (!str(r, "timeRange").equals(timeRange) || !str(r, "fromAccountNo").isEmpty() && !str(r, "fromAccountNo").equals(doctor)) continue;
            for (Map.Entry<String, JsonElement> e : BackendStandIn.holder(doc).entrySet()) if (e.getValue().isJsonArray()) e.getValue().getAsJsonArray().remove(r);
            found = true;
        }
        return found;
    }

    /**
     * The room (VedioWorkTimeChat) of the doctor's paid video order named by orderNo, else of the one with the patient called
     * (toAccountNo), with the order's slot and the patient's name; a message when there is none.
     */
    private static JsonObject videoRoom(Map<String, String> p) {
        JsonObject o = paidVideoOrder(p.getOrDefault("fromAccountNo", ""), p.getOrDefault("orderNo", ""), p.get("toAccountNo"));
        if (o == null) return BackendStandIn.envelope("FAIL", "暂无该患者已支付的视频门诊，不能发起视频通话");
        JsonObject reply = RecordLookup.ack("", RecordLookup.find("VedioWorkTimeChat", "orderNo", str(o, "orderNo")));
        reply.addProperty("detailId", str(o, "vedioDetailId"));
        reply.addProperty("toUserName", str(o, "patientName"));
        return reply;
    }

    /** The doctor's paid video order that has a room, named by orderNo, else the one with the patient; null when there is none. */
    private static JsonObject paidVideoOrder(String doctor, String orderNo, String patient) {
        for (JsonObject o : where("Order", "doctorAccountNo", doctor)) {
            if (RecordLookup.find("VedioWorkTimeChat", "orderNo", str(o, "orderNo")) != null && "vedioWorkTime".equals(str(o, "orderType")) && "paid".equals(str(o, "status"))
                    && (orderNo.isEmpty() ? str(o, "patientAccountNo").equals(patient) : str(o, "orderNo").equals(orderNo))) return o;
        }
        return null;
    }

    /** The medical-service order of the treatment item the request names (itemId). */
    private static JsonObject serviceItem(Map<String, String> p) {
        List<JsonObject> found = where("Order", "itemId", p.getOrDefault("itemId", ""));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The privacy number the doctor's phone (callNum) dials to reach the patient: the one already bound to the two, or
     * a number of the pool not yet bound for that phone (so each number leads it to one patient), bound now.
     */
    private static JsonObject bindPrivacyNumber(Map<String, String> p) {
        String callNum = p.getOrDefault("callNum", ""), patient = p.getOrDefault("patientAccountNo", "");
        if (callNum.isEmpty()) return BackendStandIn.envelope("FAIL", "未指定通话手机号");
        if (str(RecordLookup.find("Patient", "accountNo", patient), "mobile").isEmpty()) return BackendStandIn.envelope("FAIL", "患者未留手机号，暂不能通话");
        String number = null;
        List<String> taken = new ArrayList<>();
        for (JsonObject b : where("PrivacyNumberBinding", "callNum", callNum)) {
            if (str(b, "patientAccountNo").equals(patient)) number = str(b, "xPhoneNum");
            taken.add(str(b, "xPhoneNum"));
        }
        for (JsonObject x : RecordLookup.all("PrivacyNumber")) if (number == null && !taken.contains(str(x, "xPhoneNum"))) {
            number = str(x, "xPhoneNum");
            Map<String, String> binding = new LinkedHashMap<>();
            binding.put("callNum", callNum);
            binding.put("patientAccountNo", patient);
            binding.put("orderNo", p.getOrDefault("orderNo", ""));
            binding.put("xPhoneNum", number);
            BackendStandIn.write("add", "PrivacyNumberBinding", binding);
        }
        if (number == null) return BackendStandIn.envelope("FAIL", "暂无可用的隐私号，请稍后再试");
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("result", number);
        return reply;
    }

    private static int num(JsonObject o, String key) {
        try {
            return Integer.parseInt(str(o, key));
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /** The order of the entity that the request names by orderNo or orderId. */
    static JsonObject order(String entity, Map<String, String> p) {
        for (JsonObject r : BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity(entity), false))) {
            if (!p.getOrDefault("orderNo", "").isEmpty() && str(r, "orderNo").equals(p.get("orderNo"))) return r;
            if (!p.getOrDefault("orderId", "").isEmpty() && str(r, "orderId").equals(p.get("orderId"))) return r;
        }
        return null;
    }

    /** Sets the order's status (and its orderStatus, where the order has one); answers the message. */
    private static JsonObject status(JsonObject o, String status, String name, String message) {
        o.addProperty("status", status);
        o.addProperty("statusName", name);
        if (o.has("orderStatus")) o.addProperty("orderStatus", status);
        if (o.has("orderStatusName")) o.addProperty("orderStatusName", name);
        JsonObject reply = BackendStandIn.envelope("ACK", message);
        reply.addProperty("result", str(o, "orderNo"));
        return reply;
    }

    /**
     * A medical service's order: its Order record, or the service order (ZL) the doctor sent: the service's name, price and
     * times as its item holds them, the patient (as his record has him where the order doesn't), and the order's status.
     */
    private static JsonObject medicalServiceOrder(Map<String, String> p) {
        JsonObject sent = order("PatientPrescription", p);
        if (order("Order", p) != null || sent == null || !sent.has("items") || sent.getAsJsonArray("items").size() == 0) {
            return BackendStandIn.read("MedicalServiceOrderDetail", p, false);
        }
        JsonObject item = sent.getAsJsonArray("items").get(0).getAsJsonObject(), reply = BackendStandIn.envelope("ACK", "");
        for (String[] f : new String[][]{{"name", "drugName"}, {"unitPrice", "unitPrice"}, {"totalTimes", "qty"}}) if (item.has(f[1])) reply.add(f[0], item.get(f[1]).deepCopy());
        JsonObject patient = RecordLookup.find("Patient", "accountNo", str(sent, "patientAccountNo"));
        for (String f : new String[]{"sex", "age", "marriage", "mobile"}) reply.addProperty(f, str(sent, f).isEmpty() ? str(patient, f) : str(sent, f));
        for (String f : new String[]{"orderNo", "orderStatus"}) reply.addProperty(f, str(sent, f));
        reply.addProperty("fullName", str(sent, "patientName"));
        reply.addProperty("orderStatusName", str(sent, "displayStatusName"));
        return reply;
    }

    /** A pending application (0) is accepted (10) or refused; an accepted one (10) can only be cancelled. */
    private static JsonObject medicalService(Map<String, String> p, boolean reject) {
        JsonObject o = order("Order", p);
        int now = num(o, "medicalServiceStatus");
        if (o == null || !"paid".equals(str(o, "status")) || !(now == 0 || reject && now == 10)) {
            return BackendStandIn.envelope("FAIL", "该服务当前不能" + (reject ? "取消" : "接受"));
        }
        o.addProperty("medicalServiceStatus", reject ? -1 : 10);
        if (!reject) return status(o, "paid", "服务中", "已接受患者申请，请按约为患者服务");
        return now == 0 ? status(o, "cancel", "已拒绝", "已拒绝患者申请，费用将退还患者") : status(o, "cancel", "已取消", "已取消该医疗服务");
    }

    /** A phone consultation in call status from moves to call status to (and the order to status, when given). */
    private static JsonObject phoneCall(Map<String, String> p, int from, int to, String name, String status, String message) {
        JsonObject o = order("Order", p);
        JsonObject call = o != null && o.has("phoneCallInfo") ? o.getAsJsonObject("phoneCallInfo") : null;
        if (call == null || !"paid".equals(str(o, "status")) || num(call, "phoneCallStatus") != from) {
            return BackendStandIn.envelope("FAIL", "该电话问诊当前不能" + name.replace("已", ""));
        }
        call.addProperty("phoneCallStatus", to);
        call.addProperty("phoneCallStatusName", name);
        if (status == null) {
            JsonObject reply = BackendStandIn.envelope("ACK", message);
            reply.addProperty("result", str(o, "orderNo"));
            return reply;
        }
        return status(o, status, status.equals("cancel") ? "已拒绝" : "已完成", message);
    }

    /**
     * The open (paid) orders by type, the doctor's drafts awaiting his audit (auditPreDraft, numbered by draftId) and his
     * chats marked for later (handleLater) or with a buy-drug memo (buyDrug, both numbered by chatId), of the patient when
     * one is named: total, orderTypeNums [{orderType, orderNum, orderNo}].
     */
    private static JsonObject toDoNums(Map<String, String> p) {
        Map<String, JsonObject> byType = new LinkedHashMap<>();
        String patient = p.getOrDefault("patientAccountNo", "");
        List<String[]> open = new ArrayList<>();
        for (JsonObject r : BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity("Order"), false))) {
            if ("paid".equals(str(r, "status")) && (patient.isEmpty() || patient.equals(str(r, "patientAccountNo")))) open.add(new String[]{str(r, "orderType"), str(r, "orderNo")});
        }
        for (JsonObject d : where("AuditPrescriptionDraft", "doctorAccountNo", p.getOrDefault("fromAccountNo", ""))) {
            if ("audit".equals(str(d, "status")) && (patient.isEmpty() || patient.equals(str(d, "patientAccountNo")))) open.add(new String[]{"auditPreDraft", str(d, "draftId")});
        }
        for (JsonObject c : where("Chat", "doctorAccountNo", p.getOrDefault("fromAccountNo", ""))) {
            if (!patient.isEmpty() && !patient.equals(str(c, "patientAccountNo"))) continue;
            if ("1".equals(str(c, "handleLater"))) open.add(new String[]{"handleLater", str(c, "chatId")});
            if (!str(c, "buyDrugMemo").isEmpty()) open.add(new String[]{"buyDrug", str(c, "chatId")});
        }
        for (String[] o : open) {
            JsonObject n = byType.computeIfAbsent(o[0], t -> {
                JsonObject c = new JsonObject();
                c.addProperty("orderType", t);
                c.addProperty("orderNum", 0);
                c.addProperty("orderNo", o[1]);
                return c;
            });
            n.addProperty("orderNum", n.get("orderNum").getAsInt() + 1);
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("total", open.size());
        com.google.gson.JsonArray nums = new com.google.gson.JsonArray();
        for (JsonObject n : byType.values()) nums.add(n);
        reply.add("orderTypeNums", nums);
        return reply;
    }
}
