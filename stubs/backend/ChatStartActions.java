// Part of the backend stand-in (stubs/backend): the doctor starting a chat with a patient (doctorStartChat: the chat
// is open until now plus the hours asked, answered as its end time); a chat of the two not yet started.
package backend;

import static backend.RecordLookup.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class ChatStartActions {

    private ChatStartActions() {
    }

    static void register() {
        Map<String, java.util.function.Function<Map<String, String>, JsonObject>> a = BackendStandIn.ACTIONS;
        a.put("doctorStartChat", p -> {
            int hours;
            try {
                hours = Integer.parseInt(p.getOrDefault("hours", ""));
            } catch (NumberFormatException e) {
                return BackendStandIn.envelope("FAIL", "请选择会话时长");
            }
            String doctor = p.getOrDefault("fromAccountNo", ""), patient = p.getOrDefault("patientAccountNo", "");
            JsonObject chat = chat(doctor, patient);
            if (chat == null) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : notStarted(doctor, patient).entrySet()) fields.put(e.getKey(), e.getValue().getAsString());
                BackendStandIn.write("add", "Chat", fields);
                chat = chat(doctor, patient);
            }
            java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long now = System.currentTimeMillis();
            chat.addProperty("startTime", format.format(new java.util.Date(now)));
            chat.addProperty("endTime", format.format(new java.util.Date(now + hours * 3600000L)));
            chat.addProperty("avail", 2);
            chat.addProperty("paidStatus", 0);
            JsonObject reply = BackendStandIn.envelope("ACK", "会话已发起，" + hours + "小时内有效");
            reply.add("result", chat.get("endTime"));
            if (chat.has("chatRemainTimes")) reply.add("chatRemainTimes", chat.get("chatRemainTimes"));
            return reply;
        });
    }

    /** The chat record between the doctor and the patient, either way round. */
    static JsonObject chat(String doctor, String patient) {
        for (JsonObject c : BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity("Chat"), false))) {
            String from = str(c, "fromAccountNo"), to = str(c, "toAccountNo");
            if (from.equals(doctor) && to.equals(patient) || from.equals(patient) && to.equals(doctor)) return c;
        }
        return null;
    }

    /** A chat of the two that was never started (avail 0), with the patient's name. */
    static JsonObject notStarted(String doctor, String patient) {
        JsonObject c = new JsonObject();
        c.addProperty("fromAccountNo", doctor);
        c.addProperty("toAccountNo", patient);
        c.addProperty("doctorAccountNo", doctor);
        c.addProperty("patientAccountNo", patient);
        c.addProperty("fromAccountType", "doctor");
        c.addProperty("toAccountType", "patient");
        for (JsonObject r : BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity("Patient"), false))) {
            if (str(r, "accountNo").equals(patient)) {
                c.addProperty("fullName", str(r, "fullName"));
                c.addProperty("sex", str(r, "sex"));
            }
        }
        c.addProperty("avail", "0");
        return c;
    }
}
