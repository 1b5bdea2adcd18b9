// Part of the backend stand-in (stubs/backend): the counters the main screen shows, counted from the records they
// count: the home page's information flow (the doctor's patients, his consultations today, reviews, unread notices,
// open video-clinic orders and clinic appointments, the newest notice), the chat tab's unread messages and the brokers' unread messages
// (messages of the doctor's chats from the other side, not yet read), and the actions that mark them read; the message
// centre's push messages, each his doctor's, listed, marked read and cleared for the doctor who asks.
package backend;

import static backend.RecordLookup.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Predicate;

final class HomeActions {

    private HomeActions() {
    }

    static void register() {
        Map<String, java.util.function.Function<Map<String, String>, JsonObject>> a = BackendStandIn.ACTIONS;
        a.put("getInformationFlows", HomeActions::informationFlow);
        // a doctor's push messages are his (doctorAccountNo): he lists, reads and clears his own
        a.put("getPushMessages", p -> BackendStandIn.read("PushMessages", own(p), false));
        a.put("readPushMessage", p -> {
            for (JsonObject m : RecordLookup.where("PushMessage", "doctorAccountNo", p.getOrDefault("fromAccountNo", ""))) m.addProperty("read", 1);
            return BackendStandIn.envelope("ACK", BackendStandIn.DONE);
        });
        a.put("clearPushMessage", p -> BackendStandIn.write("clear", "PushMessage", own(p)));
        a.put("getChatUnReadNum", p -> {
            JsonObject reply = BackendStandIn.envelope("ACK", "");
            reply.addProperty("data", unread(p.getOrDefault("fromAccountNo", ""), null));
            return reply;
        });
        a.put("checkUnReadNum", p -> {
            String doctor = "";
            for (JsonObject d : records("Doctor")) if (str(d, "doctorId").equals(p.getOrDefault("callerId", ""))) doctor = str(d, "accountNo");
            JsonObject reply = BackendStandIn.envelope("ACK", "");
            reply.addProperty("unread", unread(doctor, p.getOrDefault("chatterType", "")));
            return reply;
        });
        // the doctor read the chat: the messages to him (from fromAccountNo) are marked read
        a.put("batchUpdateChatRecordReadStatus", p -> {
            JsonObject chat = ChatActions.chat(p.getOrDefault("toAccountNo", ""), p.getOrDefault("fromAccountNo", ""), "");
            for (JsonElement m : chat == null || !chat.has("chatRecords") ? new JsonArray() : chat.getAsJsonArray("chatRecords")) {
                if (str(m.getAsJsonObject(), "fromAccountNo").equals(p.get("fromAccountNo"))) m.getAsJsonObject().addProperty("read", 1);
            }
            return BackendStandIn.envelope("ACK", BackendStandIn.DONE);
        });
    }

    /** The request, asking for the records of the doctor who asks (fromAccountNo). */
    private static Map<String, String> own(Map<String, String> p) {
        Map<String, String> mine = new java.util.LinkedHashMap<>(p);
        mine.put("doctorAccountNo", p.getOrDefault("fromAccountNo", ""));
        return mine;
    }

    private static java.util.List<JsonObject> records(String entity) {
        return BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity(entity), false));
    }

    private static int count(String entity, Predicate<JsonObject> which) {
        int n = 0;
        for (JsonObject r : records(entity)) if (which.test(r)) n++;
        return n;
    }

    /** Unread messages in the doctor's chats (with peers of that account type, when given): those from the other side not marked read. */
    static int unread(String doctor, String peerType) {
        int n = 0;
        for (JsonObject chat : records("Chat")) {
            if (!doctor.equals(str(chat, "doctorAccountNo")) && !doctor.equals(str(chat, "fromAccountNo"))) continue;
            if (peerType != null && !peerType.equals(str(chat, "toAccountType"))) continue;
            for (JsonElement m : chat.has("chatRecords") ? chat.getAsJsonArray("chatRecords") : new JsonArray()) {
                if (!doctor.equals(str(m.getAsJsonObject(), "fromAccountNo")) && !BackendStandIn.isRead(m.getAsJsonObject())) n++;
            }
        }
        return n;
    }

    private static JsonObject informationFlow(Map<String, String> p) {
        String doctor = p.getOrDefault("fromAccountNo", "");
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("patientNum", count("Patient", r -> doctor.equals(str(r, "doctorAccountNo"))));
        // the asking doctor's consultations, reviews and orders (clinic appointments name him by his doctorId)
        Predicate<JsonObject> own = r -> doctor.equals(str(r, "doctorAccountNo")) || doctor.equals(str(r, "fromAccountNo"));
        String doctorId = str(RecordLookup.find("Doctor", "accountNo", doctor), "doctorId");
        reply.addProperty("consultNum", count("Order", r -> own.test(r) && str(r, "orderDate").startsWith(today) && !"prescription".equals(str(r, "orderType"))));
        reply.addProperty("commentNum", count("Comment", own));
        reply.addProperty("msgUnReadNum", count("PushMessage", r -> doctor.equals(str(r, "doctorAccountNo")) && !BackendStandIn.isRead(r)));
        reply.addProperty("vedioOrderNum", count("Order", r -> own.test(r) && "vedioWorkTime".equals(str(r, "orderType")) && "paid".equals(str(r, "status"))));
        reply.addProperty("detailOrderNum", count("AppointmentOrder", r -> !doctorId.isEmpty() && doctorId.equals(str(r, "doctorId")) && "paid".equals(str(r, "status"))));
        // the notice teaser: the newest notice, read or not (msgUnReadNum marks the unread ones)
        JsonObject newest = null;
        for (JsonObject m : RecordLookup.where("PushMessage", "doctorAccountNo", doctor)) {
            if (newest == null || str(m, "createdOn").compareTo(str(newest, "createdOn")) > 0) newest = m;
        }
        JsonArray teaser = new JsonArray();
        if (newest != null) teaser.add(newest.deepCopy());
        reply.add("pushMessages", teaser);
        return reply;
    }
}
