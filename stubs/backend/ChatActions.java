// Part of the backend stand-in (stubs/backend): the chat, consultation and AI actions whose answers go beyond the
// store's generic rules, computed from the Chat, Patient, Doctor, ActualPatient, ChatGroup, Friend, Assistant and
// ChatSession records, and from the messages that the IM stand-in holds in this process (as the IM server's records);
// an assistant's message is sent into the served doctor's conversation there, a change of a group's members into the group.
package backend;

import static backend.RecordLookup.all;
import static backend.RecordLookup.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ChatActions {

    private ChatActions() {
    }

    static void register() {
        BackendStandIn.ACTIONS.put("getPageDoctorChatPatients", p -> chats(p, c -> true));
        BackendStandIn.ACTIONS.put("getDoctorHandleLaterPatients", p -> chats(p, c -> str(c, "handleLater").equals("1")));
        BackendStandIn.ACTIONS.put("getDoctorPreMemoPatients", p -> chats(p, c -> !str(c, "buyDrugMemo").isEmpty()));
        BackendStandIn.ACTIONS.put("getDoctorPatientChats", p -> chats(p, c -> true));
        BackendStandIn.ACTIONS.put("assSendMsg", ChatActions::assistantSends);
        BackendStandIn.ACTIONS.put("shareChatSession", ChatActions::shareSession);
        BackendStandIn.ACTIONS.put("doctorHandleLater", ChatActions::handleLater);
        BackendStandIn.ACTIONS.put("getChatVO2", ChatActions::chatVO);
        BackendStandIn.ACTIONS.put("doctorCreateGroup", ChatActions::createGroup);
        BackendStandIn.ACTIONS.put("doctorAddGroupMember", p -> changeMembers(p, true));
        BackendStandIn.ACTIONS.put("doctorDelGroupMember", p -> changeMembers(p, false));
        BackendStandIn.ACTIONS.put("getChatGroupMemberInfo", ChatActions::groupMemberInfo);
        BackendStandIn.ACTIONS.put("getDoctorOpenInfo", ChatActions::doctorOpenInfo);
        BackendStandIn.ACTIONS.put("getChatRecordsForDoctor", ChatActions::chatRecords);
        BackendStandIn.ACTIONS.put("getServiceDoctorChatUnReadNum", ChatActions::serviceDoctorUnread);
        BackendStandIn.ACTIONS.put("getAssistantDoctors", ChatActions::assistantDoctors);
        BackendStandIn.ACTIONS.put("changeServiceDoctor", p -> {
            // the assistant switches to one of the doctors he serves
            String doctor = p.getOrDefault("serviceDoctorNo", "");
            if (doctor.equals(p.get("fromAccountNo")) || !served(p.getOrDefault("fromAccountNo", "")).contains(doctor) || byAccount("Doctor", doctor) == null) {
                return BackendStandIn.envelope("FAIL", "医生不存在");
            }
            return BackendStandIn.write("change", "ServiceDoctor", p);
        });
        BackendStandIn.ACTIONS.put("genChatContentByMsgKeys", ChatActions::chatContent);
        BackendStandIn.ACTIONS.put("getDoctorChatPictures", ChatActions::chatPictures);
        BackendStandIn.ACTIONS.put("delDoctorPatientChatPic", p -> {
            // the picture (its picUrl as the app shows it) is kept as deleted for the doctor and the patient
            Map<String, String> deleted = new LinkedHashMap<>();
            deleted.put("doctorAccountNo", p.getOrDefault("fromAccountNo", ""));
            deleted.put("patientAccountNo", p.getOrDefault("patientAccountNo", ""));
            deleted.put("picUrl", p.getOrDefault("picUrl", ""));
            BackendStandIn.write("add", "DeletedChatPic", deleted);
            return BackendStandIn.envelope("ACK", BackendStandIn.DONE);
        });
        BackendStandIn.ACTIONS.put("getVoiceRecognitionAccessToken", ChatActions::voiceToken);
    }

    // ---------------------------------------------------------------- records

    private static JsonObject byAccount(String entity, String accountNo) {
        for (JsonObject r : all(entity)) if (str(r, "accountNo").equals(accountNo)) return r;
        return null;
    }

    /** The chat of a doctor with a patient (or of a group, by its number). */
    static JsonObject chat(String doctor, String patient, String groupNo) {
        for (JsonObject c : all("Chat")) {
            boolean group = !groupNo.isEmpty() && groupNo.equals(str(c, "groupNo"));
            if (group || groupNo.isEmpty() && str(c, "groupNo").isEmpty()
                    && str(c, "doctorAccountNo").equals(doctor) && str(c, "patientAccountNo").equals(patient)) return c;
        }
        return null;
    }

    private static long seconds(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(time).getTime() / 1000;
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A time of seconds as the records write it (yyyy-MM-dd HH:mm:ss). */
    static String time(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(seconds * 1000));
    }

    /** The messages the IM stand-in holds for the account (none when it is not in this process). */
    private static List<V2TIMMessage> held(String account) {
        try {
            return V2TIMManager.getInstance().heldMessages(account);
        } catch (LinkageError e) {
            return new ArrayList<>();
        }
    }

    /**
     * A card (a custom message whose data and extension are the JSON, its content the description) sent from the
     * doctor to a patient or into a group through the IM, as the server sends one on his behalf; his device is
     * this one, so it is delivered when he is signed in here.
     */
    static void send(String doctor, String patient, String groupNo, JsonObject card) {
        if (!doctor.equals(V2TIMManager.getInstance().getLoginUser())) return;
        byte[] json = card.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        V2TIMManager.getInstance().deliverMessage(V2TIMManager.getMessageManager().createCustomMessage(json, str(card, "content"), json), doctor, patient, groupNo);
    }

    /** An IM message as a chat record: fromAccountNo, msgType, content, msgTime (seconds), msgKey, fileUrl. */
    private static JsonObject record(V2TIMMessage m) {
        JsonObject r = new JsonObject();
        r.addProperty("fromAccountNo", m.getSender());
        String type = "text", content;
        if (m.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_TEXT) {
            content = m.getTextElem().getText();
        } else if (m.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM) {
            content = m.getCustomElem().getDescription();
        } else if (m.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE) {
            type = "img";
            content = "[图片]";
            r.addProperty("fileUrl", m.getImageElem().getPath());
        } else {
            content = m.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_SOUND ? "[语音]" : "[消息]";
        }
        r.addProperty("msgType", type);
        r.addProperty("content", content == null ? "" : content);
        r.addProperty("msgTime", m.getTimestamp());
        r.addProperty("msgKey", m.getSeq() + "_" + m.getRandom() + "_" + m.getTimestamp());
        return r;
    }

    /** The chat's stored records, held by the IM as its doctor's conversation from the start (as the IM server keeps them). */
    static void hold(JsonObject chat) {
        if (chat.has("chatRecords")) for (JsonElement e : chat.getAsJsonArray("chatRecords")) {
            JsonObject s = e.getAsJsonObject();
            V2TIMManager.getInstance().hold(str(chat, "doctorAccountNo"), V2TIMManager.getMessageManager().createTextMessage(str(s, "originalMessage")),
                    str(s, "fromAccountNo"), str(chat, "patientAccountNo"), str(chat, "groupNo"), seconds(str(s, "createdOn")), BackendStandIn.isRead(s));
        }
    }

    /** The chat's messages, oldest first: those the IM holds for its doctor (its stored records among them). */
    private static List<JsonObject> messages(JsonObject chat) {
        List<JsonObject> list = new ArrayList<>();
        String groupNo = str(chat, "groupNo"), patient = str(chat, "patientAccountNo");
        for (V2TIMMessage m : held(str(chat, "doctorAccountNo"))) {
            boolean ours = groupNo.isEmpty() ? m.getGroupID() == null && patient.equals(m.getUserID()) : groupNo.equals(m.getGroupID());
            if (ours) list.add(record(m));
        }
        list.sort((a, b) -> Long.compare(a.get("msgTime").getAsLong(), b.get("msgTime").getAsLong()));
        return list;
    }

    /**
     * The pictures of the doctor's chat with the patient that the IM holds, but those he deleted, newest first, by month:
     * data [{month, picList [{picUrl, picDesc, msgKey, publishDate}]}]; each picture is served at its picUrl.
     */
    private static JsonObject chatPictures(Map<String, String> params) {
        String patient = params.getOrDefault("patientAccountNo", "");
        List<V2TIMMessage> pictures = new ArrayList<>();
        for (V2TIMMessage m : held(params.getOrDefault("fromAccountNo", ""))) {
            if (m.getElemType() == V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE && m.getGroupID() == null && patient.equals(m.getUserID())) pictures.add(m);
        }
        pictures.sort((a, b) -> Long.compare(b.getTimestamp(), a.getTimestamp()));
        Map<String, JsonArray> months = new LinkedHashMap<>();
        for (V2TIMMessage m : pictures) {
            JsonObject r = record(m), pic = new JsonObject();
            String local = str(r, "fileUrl"), url = "/media/chat/" + m.getMsgID() + local.replaceAll("^.*?(\\.\\w+)?$", "$1");
            if (deleted(params.getOrDefault("fromAccountNo", ""), patient, url)) continue;
            try {
                BackendStandIn.putFile(url, java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(local)));
            } catch (java.io.IOException | RuntimeException e) {
                continue;
            }
            String time = time(m.getTimestamp());
            pic.addProperty("picUrl", url);
            pic.addProperty("picDesc", "");
            pic.addProperty("msgKey", str(r, "msgKey"));
            pic.addProperty("publishDate", time);
            months.computeIfAbsent(time.substring(0, 4) + "年" + time.substring(5, 7) + "月", k -> new JsonArray()).add(pic);
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonArray> e : months.entrySet()) {
            JsonObject month = new JsonObject();
            month.addProperty("month", e.getKey());
            month.add("picList", e.getValue());
            data.add(month);
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("data", data);
        return reply;
    }

    private static boolean deleted(String doctor, String patient, String url) {
        for (JsonObject d : all("DeletedChatPic")) {
            if (str(d, "doctorAccountNo").equals(doctor) && str(d, "patientAccountNo").equals(patient) && str(d, "picUrl").endsWith(url)) return true;
        }
        return false;
    }

    static JsonArray page(List<JsonObject> found, Map<String, String> params, JsonObject reply) {
        int size = BackendStandIn.intParam(params, 20, "pageSize");
        int page = Math.max(1, BackendStandIn.intParam(params, 1, "pageNumber"));
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) slice.add(found.get(i));
        reply.addProperty("totalPages", (found.size() + size - 1) / size);
        reply.addProperty("totalCount", found.size());
        return slice;
    }

    // ---------------------------------------------------------------- work queues

    /**
     * The doctor's chats of a queue as list rows (by name, reply state and day of the last message): all (the chat list,
     * 全部患者), those marked for later, those with a buy-drug memo (开方备忘).
     */
    private static JsonObject chats(Map<String, String> params, java.util.function.Predicate<JsonObject> queue) {
        String doctor = params.getOrDefault("fromAccountNo", ""), name = params.getOrDefault("fullName", "").toLowerCase(Locale.ROOT);
        String reply = params.getOrDefault("reply", ""), from = params.getOrDefault("startDate", ""), to = params.getOrDefault("endDate", "");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject c : all("Chat")) {
            if (!str(c, "doctorAccountNo").equals(doctor) || !queue.test(c)) continue;
            JsonObject patient = byAccount("Patient", str(c, "patientAccountNo"));
            String fullName = patient != null ? str(patient, "fullName") : str(c, "fullName");
            if (!(fullName + " " + str(patient, "pingyin")).toLowerCase(Locale.ROOT).contains(name)) continue;
            List<JsonObject> msgs = messages(c);
            JsonObject last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
            String lastFrom = str(last, "fromAccountNo"), lastTime = last != null ? time(last.get("msgTime").getAsLong()) : str(c, "lastTime");
            if (reply.equals("0") && (last == null || lastFrom.equals(doctor)) || reply.equals("1") && !lastFrom.equals(doctor)) continue;
            if (!from.isEmpty() && lastTime.compareTo(from) < 0 || !to.isEmpty() && lastTime.substring(0, Math.min(10, lastTime.length())).compareTo(to) > 0) continue;
            JsonObject row = new JsonObject();
            row.add("chatId", c.get("chatId"));
            row.addProperty("patientName", fullName);
            row.addProperty("patientAccontNo", str(c, "patientAccountNo"));
            row.addProperty("friendName", fullName);
            row.addProperty("friendAccontNo", str(c, "patientAccountNo"));
            for (String f : new String[]{"sex", "marriage", "birthday", "memo"}) row.addProperty(f, patient != null ? str(patient, f) : str(c, f));
            row.addProperty("lastMessage", last != null ? str(last, "content") : str(c, "lastMessage"));
            row.addProperty("lastTime", lastTime);
            row.addProperty("lastAccountNo", lastFrom);
            for (String f : new String[]{"avail", "groupNo", "endTime", "handleLater", "buyDrugMemo"}) if (c.has(f)) row.add(f, c.get(f));
            rows.add(row);
        }
        rows.sort((a, b) -> str(b, "lastTime").compareTo(str(a, "lastTime")));
        JsonObject out = BackendStandIn.envelope("ACK", "");
        out.add("chats", page(rows, params, out));
        return out;
    }

    /** Marks the doctor's chat with the patient for later ("handleLater" 1) or clears the mark. */
    private static JsonObject handleLater(Map<String, String> params) {
        JsonObject c = chat(params.getOrDefault("fromAccountNo", ""), params.getOrDefault("patientAccountNo", ""), params.getOrDefault("groupNo", ""));
        if (c == null) return BackendStandIn.envelope("FAIL", "会话不存在");
        c.addProperty("handleLater", "1".equals(params.get("handleLater")) ? 1 : 0);
        return BackendStandIn.envelope("ACK", "");
    }

    /**
     * The chat of the patient (fromAccountNo) with the doctor (toAccountNo), with the whole days left to its end time
     * (chatRemainDays) and the patient's latest actual patient.
     */
    private static JsonObject chatVO(Map<String, String> params) {
        JsonObject out = BackendStandIn.envelope("ACK", "");
        String doctor = params.getOrDefault("toAccountNo", ""), patient = params.getOrDefault("fromAccountNo", ""), groupNo = params.getOrDefault("groupNo", "");
        JsonObject c = chat(doctor, patient, groupNo);
        if (c == null && groupNo.isEmpty()) c = ChatStartActions.notStarted(doctor, patient);
        if (c == null) return out;
        for (Map.Entry<String, JsonElement> e : c.entrySet()) if (!e.getKey().equals("chatRecords")) out.add(e.getKey(), e.getValue().deepCopy());
        if (c.has("endTime")) out.addProperty("chatRemainDays", Math.max(0, (seconds(str(c, "endTime")) * 1000 - System.currentTimeMillis()) / 86400000));
        JsonObject actual = null;
        for (JsonObject a : all("ActualPatient")) {
            if (str(a, "patientAccountNo").equals(str(c, "patientAccountNo"))
                    && (actual == null || a.get("actualPatientId").getAsLong() > actual.get("actualPatientId").getAsLong())) actual = a;
        }
        if (actual != null) out.add("actualPatient", actual.deepCopy());
        return out;
    }

    // ---------------------------------------------------------------- groups and doctors

    /** Creates a group from dataJson (groupName, price..., groupType, members): "T" numbers a team group, "D" a doctors' group. */
    private static JsonObject createGroup(Map<String, String> params) {
        JsonObject data = JsonParser.parseString(params.getOrDefault("dataJson", "{}")).getAsJsonObject();
        String doctor = params.getOrDefault("fromAccountNo", "");
        String groupNo = ("doctor".equals(str(data, "groupType")) ? "D" : "T") + BackendStandIn.nextId++;
        JsonObject group = new JsonObject();
        group.addProperty("accountNo", groupNo);
        group.addProperty("groupNo", groupNo);
        group.addProperty("name", str(data, "groupName"));
        for (String f : new String[]{"price", "monthlyPrice", "quarterlyPrice", "yearlyPrice", "chatHours", "groupType"}) group.addProperty(f, str(data, f));
        group.addProperty("doctorAccountNo", doctor);
        group.addProperty("doctorName", str(byAccount("Doctor", doctor), "name"));
        group.addProperty("pic", "");
        JsonArray members = new JsonArray();
        if (data.has("members")) for (JsonElement e : data.getAsJsonArray("members")) members.add(member(e.getAsJsonObject()));
        group.addProperty("memberNum", String.valueOf(members.size()));
        V2TIMManager.getInstance().putGroup(groupNo, str(data, "groupName"));
        group.add("members", members);
        JsonObject holder = BackendStandIn.holder(BackendStandIn.doc(BackendStandIn.entity("ChatGroup"), true));
        for (Map.Entry<String, JsonElement> e : holder.entrySet()) {
            if (e.getValue().isJsonArray()) {
                e.getValue().getAsJsonArray().add(group);
                break;
            }
        }
        JsonObject out = BackendStandIn.envelope("ACK", "");
        out.addProperty("groupNo", groupNo);
        out.add("chatGroup", group.deepCopy());
        return out;
    }

    /** A member of a group as the group keeps him, from a member of dataJson (accountNo, accountType, nickname). */
    private static JsonObject member(JsonObject m) {
        JsonObject member = new JsonObject();
        member.addProperty("accountNo", str(m, "accountNo"));
        member.addProperty("accountType", str(m, "accountType"));
        member.addProperty("fullName", str(m, "nickname"));
        member.addProperty("pic", "");
        return member;
    }

    /**
     * Adds the members of dataJson (groupNo, members) to the group, or removes them, and counts the group's members
     * again; the IM tells the group (a member tip) when the doctor is signed in here.
     */
    private static JsonObject changeMembers(Map<String, String> params, boolean add) {
        JsonObject data = JsonParser.parseString(params.getOrDefault("dataJson", "{}")).getAsJsonObject();
        JsonObject group = RecordLookup.find("ChatGroup", "groupNo", str(data, "groupNo"));
        if (group == null) return BackendStandIn.envelope("FAIL", "群聊不存在");
        if (!group.has("members")) group.add("members", new JsonArray());
        JsonArray members = group.getAsJsonArray("members");
        Map<String, String> changed = new LinkedHashMap<>();
        if (data.has("members")) for (JsonElement e : data.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject(), held = null;
            for (JsonElement h : members) if (str(h.getAsJsonObject(), "accountNo").equals(str(m, "accountNo"))) held = h.getAsJsonObject();
            if (add == (held != null)) continue;
            if (add) members.add(member(m));
            else members.remove(held);
            changed.put(str(m, "accountNo"), str(m, "nickname"));
        }
        group.addProperty("memberNum", String.valueOf(members.size()));
        if (!changed.isEmpty() && params.getOrDefault("fromAccountNo", "").equals(V2TIMManager.getInstance().getLoginUser())) {
            V2TIMManager.getInstance().putGroupMembers(str(group, "groupNo"), changed, add);
        }
        return BackendStandIn.envelope("ACK", BackendStandIn.DONE);
    }

    /** The group's members as the app keeps them: patients and doctors, each his record (or what the group holds of him). */
    private static JsonObject groupMemberInfo(Map<String, String> params) {
        JsonObject group = RecordLookup.find("ChatGroup", "groupNo", params.getOrDefault("groupNo", ""));
        if (group == null) return BackendStandIn.envelope("FAIL", "群聊不存在");
        JsonArray patients = new JsonArray(), doctors = new JsonArray();
        if (group.has("members")) for (JsonElement e : group.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            boolean doctor = "doctor".equals(str(m, "accountType"));
            JsonObject r = byAccount(doctor ? "Doctor" : "Patient", str(m, "accountNo"));
            (doctor ? doctors : patients).add((r != null ? r : m).deepCopy());
        }
        JsonObject out = BackendStandIn.envelope("ACK", "");
        out.add("patients", patients);
        out.add("doctors", doctors);
        return out;
    }

    /** A doctor's open profile, and whether he is among the friends. */
    private static JsonObject doctorOpenInfo(Map<String, String> params) {
        String accountNo = params.getOrDefault("doctorAccountNo", "");
        JsonObject d = byAccount("Doctor", accountNo);
        if (d == null) return BackendStandIn.envelope("FAIL", "医生不存在");
        JsonObject out = BackendStandIn.envelope("ACK", "");
        for (Map.Entry<String, JsonElement> e : d.entrySet()) out.add(e.getKey(), e.getValue().deepCopy());
        out.addProperty("isFriend", byAccount("Friend", accountNo) != null);
        return out;
    }

    // ---------------------------------------------------------------- assistants

    /** The doctor himself and, for an assistant, the doctors whose accepted assistant he is. */
    private static Set<String> served(String account) {
        Set<String> doctors = new LinkedHashSet<>();
        doctors.add(account);
        String mobile = str(byAccount("Doctor", account), "mobile");
        for (JsonObject a : all("Assistant")) {
            if (!mobile.isEmpty() && mobile.equals(str(a, "mobile")) && "1".equals(str(a, "status"))) doctors.add(str(a, "fromAccountNo"));
        }
        return doctors;
    }

    /** The messages of the patient's chats with the doctors the account serves, newest first, by content. */
    private static JsonObject chatRecords(Map<String, String> params) {
        String patient = params.getOrDefault("toAccountNo", ""), groupNo = params.getOrDefault("groupNo", "");
        String keyword = params.getOrDefault("content", "");
        Set<String> doctors = served(params.getOrDefault("fromAccountNo", ""));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : all("Chat")) {
            if (!doctors.contains(str(c, "doctorAccountNo")) || !(groupNo.isEmpty() ? str(c, "patientAccountNo").equals(patient) && str(c, "groupNo").isEmpty()
                    : groupNo.equals(str(c, "groupNo")))) continue;
            for (JsonObject r : messages(c)) {
                if (!str(r, "content").contains(keyword)) continue;
                boolean fromPatient = str(r, "fromAccountNo").equals(str(c, "patientAccountNo"));
                r.addProperty("fromAccountType", fromPatient ? "patient" : "doctor");
                JsonObject who = byAccount(fromPatient ? "Patient" : "Doctor", str(r, "fromAccountNo"));
                r.addProperty("fromUserName", str(who, fromPatient ? "fullName" : "name"));
                found.add(r);
            }
        }
        found.sort((a, b) -> Long.compare(b.get("msgTime").getAsLong(), a.get("msgTime").getAsLong()));
        JsonObject out = BackendStandIn.envelope("ACK", "");
        out.add("chatRecords", page(found, params, out));
        return out;
    }

    /** The patients' messages the doctor's chats have not answered yet. */
    private static int unanswered(String doctor) {
        int unread = 0;
        for (JsonObject c : all("Chat")) {
            if (!str(c, "doctorAccountNo").equals(doctor)) continue;
            List<JsonObject> msgs = messages(c);
            for (int i = msgs.size() - 1; i >= 0 && !str(msgs.get(i), "fromAccountNo").equals(doctor); i--) unread++;
        }
        return unread;
    }

    /** Per doctor the assistant serves: the patients' messages his chats have not answered yet. */
    private static JsonObject serviceDoctorUnread(Map<String, String> params) {
        String assistant = params.getOrDefault("fromAccountNo", "");
        JsonArray data = new JsonArray();
        for (String doctor : served(assistant)) {
            JsonObject d = byAccount("Doctor", doctor);
            if (doctor.equals(assistant) || d == null) continue;
            JsonObject item = new JsonObject();
            item.addProperty("serviceDoctorId", str(d, "doctorId"));
            item.addProperty("doctorAccountNo", doctor);
            item.addProperty("name", str(d, "name"));
            item.addProperty("unReadNum", unanswered(doctor));
            data.add(item);
        }
        JsonObject out = BackendStandIn.envelope("ACK", "");
        out.add("data", data);
        return out;
    }

    /** serviceDoctorList: the doctors the assistant serves, each with his chats' unanswered messages (assUnreadNum). */
    private static JsonObject assistantDoctors(Map<String, String> params) {
        String assistant = params.getOrDefault("fromAccountNo", "");
        JsonArray list = new JsonArray();
        for (String doctor : served(assistant)) {
            JsonObject d = byAccount("Doctor", doctor), item = new JsonObject();
            if (doctor.equals(assistant) || d == null) continue;
            for (String f : new String[]{"accountNo", "doctorId", "name", "professional", "departmentName", "hospitalName", "pic"}) item.addProperty(f, str(d, f));
            item.addProperty("assUnreadNum", unanswered(doctor));
            list.add(item);
        }
        JsonObject out = BackendStandIn.envelope("ACK", "");
        out.add("serviceDoctorList", list);
        return out;
    }

    /** assSendMsg: the assistant's text to the patient goes into the chat of a doctor he serves, as that doctor's message. */
    private static JsonObject assistantSends(Map<String, String> params) {
        String patient = params.getOrDefault("toAccountNo", ""), content = params.getOrDefault("content", "").trim();
        if (content.isEmpty()) return BackendStandIn.envelope("FAIL", "请输入消息内容");
        for (String doctor : served(params.getOrDefault("fromAccountNo", ""))) {
            if (chat(doctor, patient, "") == null) continue;
            try {
                V2TIMManager.getInstance().deliverMessage(V2TIMManager.getMessageManager().createTextMessage(content), doctor, patient, null);
            } catch (LinkageError e) {
                return BackendStandIn.envelope("FAIL", "消息服务不可用");
            }
            return BackendStandIn.envelope("ACK", "发送成功");
        }
        return BackendStandIn.envelope("FAIL", "会话不存在");
    }

    // ---------------------------------------------------------------- AI analysis of a chat

    /** The messages the keys (seq_random_timestamp) name, in the order given, as content parts (text, image_url) after the patient's info. */
    private static JsonObject chatContent(Map<String, String> params) {
        String doctor = params.getOrDefault("fromAccountNo", "");
        List<V2TIMMessage> held = held(doctor);
        JsonArray data = new JsonArray();
        String info = params.getOrDefault("patientInfo", "").trim();
        if (!info.isEmpty()) data.add(part("text", "患者信息：" + info));
        for (String key : params.getOrDefault("msgKeys", "").split(",")) {
            for (V2TIMMessage m : held) {
                JsonObject r = record(m);
                if (!str(r, "msgKey").equals(key)) continue;
                if (str(r, "msgType").equals("img")) {
                    JsonObject url = new JsonObject();
                    url.addProperty("url", str(r, "fileUrl"));
                    JsonObject image = new JsonObject();
                    image.addProperty("type", "image_url");
                    image.add("image_url", url);
                    data.add(image);
                } else {
                    JsonObject who = m.getSender().equals(doctor) ? byAccount("Doctor", doctor) : byAccount("Patient", m.getSender());
                    String name = who == null ? m.getSender() : who.has("fullName") ? str(who, "fullName") : str(who, "name");
                    data.add(part("text", name + "：" + str(r, "content")));
                }
            }
        }
        JsonObject out = BackendStandIn.envelope("ACK", "");
        out.add("data", data);
        return out;
    }

    /** shareChatSession: the page of the doctor's AI session (its questions and answers, served here) and its title, as the share board takes them. */
    private static JsonObject shareSession(Map<String, String> params) {
        JsonObject session = null;
        for (JsonObject s : RecordLookup.where("ChatSession", "chatSessionId", params.getOrDefault("chatSessionId", ""))) {
            if (str(s, "fromAccountNo").equals(params.getOrDefault("fromAccountNo", ""))) session = s;
        }
        if (session == null) return BackendStandIn.envelope("FAIL", "会话不存在");
        String title = str(session, "title").isEmpty() ? "AI 助手会话" : str(session, "title"), path = "/share/chatSession/" + str(session, "chatSessionId") + ".html";
        StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body style=\"white-space: pre-wrap\">");
        for (JsonObject qa : RecordLookup.where("ChatQA", "chatSessionId", str(session, "chatSessionId"))) {
            page.append("<p><b>").append("user".equals(str(qa, "role")) ? "问" : "答").append("：</b>").append(html(str(qa, "content"))).append("</p>");
        }
        BackendStandIn.putFile(path, page.append("</body></html>").toString());
        JsonObject data = new JsonObject();
        data.addProperty("shareUrl", BackendStandIn.baseUrl() + path);
        data.addProperty("shareTitle", title);
        JsonObject out = BackendStandIn.envelope("ACK", "");
        out.add("data", data);
        return out;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** data.voiceRecognition: the AI settings' speech-recognition app with a token issued for this request. */
    private static JsonObject voiceToken(Map<String, String> params) {
        JsonObject voice = BackendStandIn.doc("MutipleAiModel", false).getAsJsonObject("data").getAsJsonObject("voiceRecognition").deepCopy(), data = new JsonObject();
        voice.addProperty("token", java.util.UUID.randomUUID().toString());
        data.add("voiceRecognition", voice);
        JsonObject out = BackendStandIn.envelope("ACK", "");
        out.add("data", data);
        return out;
    }

    private static JsonObject part(String type, String text) {
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty("text", text);
        return p;
    }
}
