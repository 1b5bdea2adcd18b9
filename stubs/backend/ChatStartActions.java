// Part of the backend stand-in (stubs/backend): the doctor starting a chat with a patient (doctorStartChat: the chat
// is open until now plus the hours asked, answered as its end time) and ending it (doctorEndChat: closed as of now);
// free messages rewarded to the chat (doctorRewardChatTimes) add to its remaining count (getChatRemainTimes); the
// buy-drug memo (doctorPreMemo) is kept on the chat, which it marks (buyDrug 1; 0 once emptied); a chat of the two
// not yet started (blacklisted as the patient is).
package backend;

import static backend.RecordLookup.num;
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
            JsonObject chat = ChatActions.chat(doctor, patient, "");
            if (chat == null) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : notStarted(doctor, patient).entrySet()) fields.put(e.getKey(), e.getValue().getAsString());
                BackendStandIn.write("add", "Chat", fields);
                chat = ChatActions.chat(doctor, patient, "");
            }
            long now = System.currentTimeMillis() / 1000;
            chat.addProperty("startTime", ChatActions.time(now));
            chat.addProperty("endTime", ChatActions.time(now + hours * 3600L));
            chat.addProperty("avail", 2);
            chat.addProperty("paidStatus", 0);
            JsonObject reply = BackendStandIn.envelope("ACK", "会话已发起，" + hours + "小时内有效");
            reply.add("result", chat.get("endTime"));
            if (chat.has("chatRemainTimes")) reply.add("chatRemainTimes", chat.get("chatRemainTimes"));
            return reply;
        });
        a.put("doctorEndChat", p -> {
            JsonObject chat = asked(p);
            if (chat == null) return BackendStandIn.envelope("FAIL", "会话不存在");
            chat.addProperty("avail", 0);
            chat.addProperty("endTime", ChatActions.time(System.currentTimeMillis() / 1000));
            return BackendStandIn.envelope("ACK", "会话已结束");
        });
        a.put("doctorRewardChatTimes", p -> {
            JsonObject chat = asked(p);
            int times = (int) num(p.getOrDefault("rewardChatTimes", ""));
            if (chat == null) return BackendStandIn.envelope("FAIL", "会话不存在");
            if (times <= 0) return BackendStandIn.envelope("FAIL", "请设置赠送条数");
            chat.addProperty("chatRemainTimes", (int) num(str(chat, "chatRemainTimes")) + times);
            JsonObject reply = BackendStandIn.envelope("ACK", "已赠送" + times + "条");
            reply.add("chatRemainTimes", chat.get("chatRemainTimes"));
            return reply;
        });
        a.put("getChatRemainTimes", p -> {
            JsonObject chat = null;
            for (JsonObject c : RecordLookup.where("Chat", "chatId", p.getOrDefault("chatId", ""))) {
                if (str(c, "doctorAccountNo").equals(p.getOrDefault("fromAccountNo", ""))) chat = c;
            }
            if (chat == null) return BackendStandIn.envelope("FAIL", "会话不存在");
            JsonObject reply = BackendStandIn.envelope("ACK", "");
            reply.addProperty("chatRemainTimes", (int) num(str(chat, "chatRemainTimes")));
            return reply;
        });
        a.put("doctorPreMemo", p -> {
            JsonObject chat = asked(p);
            if (chat == null) return BackendStandIn.envelope("FAIL", "会话不存在");
            String memo = p.getOrDefault("buyDrugMemo", "");
            chat.addProperty("buyDrugMemo", memo);
            chat.addProperty("buyDrug", memo.isEmpty() ? 0 : 1);
            return BackendStandIn.envelope("ACK", "保存成功");
        });
    }

    /** The chat of the asking doctor (fromAccountNo) with the patient, or of the group, the request names. */
    private static JsonObject asked(Map<String, String> p) {
        return ChatActions.chat(p.getOrDefault("fromAccountNo", ""), p.getOrDefault("patientAccountNo", ""), p.getOrDefault("groupNo", ""));
    }

    /** A chat of the two that was never started (avail 0), with the patient's name and the doctor's blacklist mark of him. */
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
                if (str(r, "doctorAccountNo").equals(doctor) && r.has("blackList")) c.add("blackList", r.get("blackList"));
            }
        }
        c.addProperty("avail", "0");
        return c;
    }
}
