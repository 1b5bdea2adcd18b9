// Part of the backend stand-in (BackendStandIn): the patient actions whose server work goes beyond the store's generic rules.
package backend;

import static backend.RecordLookup.find;
import static backend.RecordLookup.str;
import static backend.RecordLookup.where;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A patient group (tag) is the PatientTag records {tagName, doctorAccountNo, patientAccountNo}, one per member;
 * a patient marked important or blacklisted (left off the patient lists), and chat-group members answered as the patients they are.
 */
final class PatientActions {

    private PatientActions() {
    }

    static void register() {
        BackendStandIn.ACTIONS.put("getDoctorPatientTagNum", PatientActions::tagNums);
        BackendStandIn.ACTIONS.put("getDoctorPatientsByTag", PatientActions::tagPatients);
        BackendStandIn.ACTIONS.put("addDoctorPatientTagV2", PatientActions::addToTag);
        BackendStandIn.ACTIONS.put("batchDeleteDoctorPatientTagV2", p -> {
            rename(p);
            JsonObject reply = BackendStandIn.batchDelete("DoctorPatientTagV2", p);
            for (String account : p.getOrDefault("patientAccountNosStr", "").split("\\s*,\\s*")) retag(doctor(p), account);
            return reply;
        });
        BackendStandIn.ACTIONS.put("getPatientToDoctorTagsV2", PatientActions::patientTags);
        BackendStandIn.ACTIONS.put("updateDoctorPatientTag", PatientActions::setTags);
        BackendStandIn.ACTIONS.put("getDoctorPatientsSummary", PatientActions::summary);
        BackendStandIn.ACTIONS.put("updatePatientInfo", PatientActions::updateInfo);
        BackendStandIn.ACTIONS.put("isPatientHasAvailSheetsForCall", PatientActions::sheetsForCall);
        BackendStandIn.ACTIONS.put("getChronicDiseaseFollowUpServiceInfo", PatientActions::chronicService);
        BackendStandIn.ACTIONS.put("openChronicDiseaseFollowUpService", PatientActions::openChronicService);
        BackendStandIn.ACTIONS.put("sendDiagnosisRecords", PatientActions::sendRecords);
        // the visiting patient's diagnosis records, with him (actualPatient) as the records screen names him
        BackendStandIn.ACTIONS.put("getDiagnosisRecords", p -> {
            JsonObject reply = BackendStandIn.read("DiagnosisRecords", p, false), actual = find("ActualPatient", "actualPatientId", p.get("actualPatientId"));
            if (actual != null) reply.add("actualPatient", actual.deepCopy());
            return reply;
        });
        BackendStandIn.ACTIONS.put("addMedicalRecord", PatientActions::addRecord);
        BackendStandIn.ACTIONS.put("getDoctorPatientTimelines", PatientActions::timelines);
        BackendStandIn.ACTIONS.put("delPatientTag", PatientActions::deleteTag);
        BackendStandIn.ACTIONS.put("updateDoctorPatientImportant", PatientActions::important);
        BackendStandIn.ACTIONS.put("getDoctorGroupMembers", PatientActions::groupMembers);
        BackendStandIn.ACTIONS.put("doctorAddPatientToBlackList", p -> blackList(p, 1));
        BackendStandIn.ACTIONS.put("doctorDelPatientFromBlackList", p -> blackList(p, 0));
        // the patient lists leave out a blacklisted patient; the blacklist lists just those
        BackendStandIn.ACTIONS.put("getDoctorPatients", p -> patients(p, false));
        BackendStandIn.ACTIONS.put("getDoctorPatientsV2", p -> patients(p, false));
        BackendStandIn.ACTIONS.put("getDoctorPatientsInBlackList", p -> patients(p, true));
    }

    private static String doctor(Map<String, String> p) {
        return p.containsKey("doctorAccountNo") ? p.get("doctorAccountNo") : p.getOrDefault("fromAccountNo", "");
    }

    /** The doctor's membership records, of the tag when one is given. */
    private static List<JsonObject> members(String doctor, String tag) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : BackendStandIn.records(BackendStandIn.doc("PatientTag", false))) {
            if (str(r, "doctorAccountNo").equals(doctor) && (tag == null || str(r, "tagName").equals(tag))) list.add(r);
        }
        return list;
    }

    /** tags [{tagId, tagName, patientNum}]: the doctor's groups (names holding the search text; a group is known by its name) with their number of members. */
    private static JsonObject tagNums(Map<String, String> p) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject r : members(doctor(p), null)) {
            if (str(r, "tagName").contains(p.getOrDefault("tagName", ""))) counts.merge(str(r, "tagName"), 1, Integer::sum);
        }
        JsonArray tags = new JsonArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JsonObject t = new JsonObject();
            t.addProperty("tagId", e.getKey());
            t.addProperty("tagName", e.getKey());
            t.addProperty("patientNum", String.valueOf(e.getValue()));
            tags.add(t);
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("tags", tags);
        reply.addProperty("data", tags.size());
        return reply;
    }

    /** patients: the patient records of the group's members. */
    private static JsonObject tagPatients(Map<String, String> p) {
        List<String> accounts = new ArrayList<>();
        for (JsonObject r : members(doctor(p), p.getOrDefault("tagName", ""))) accounts.add(str(r, "patientAccountNo"));
        JsonArray patients = new JsonArray();
        for (JsonObject r : BackendStandIn.records(BackendStandIn.doc("Patient", false))) {
            if (accounts.contains(str(r, "accountNo"))) patients.add(r.deepCopy());
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("patients", patients);
        reply.addProperty("totalCount", patients.size());
        reply.addProperty("totalPages", 1);
        reply.addProperty("pageNumber", 1);
        return reply;
    }

    /** A group renamed (oldTagName to tagName) keeps its members. */
    private static void rename(Map<String, String> p) {
        String old = p.getOrDefault("oldTagName", ""), now = p.getOrDefault("tagName", "");
        if (!old.isEmpty() && !now.isEmpty()) for (JsonObject r : members(doctor(p), old)) {
            r.addProperty("tagName", now);
            retag(doctor(p), str(r, "patientAccountNo"));
        }
    }

    /** The patients of patientAccountNosStr join the group (made when new). */
    private static JsonObject addToTag(Map<String, String> p) {
        rename(p);
        String tag = p.getOrDefault("tagName", "");
        List<String> have = new ArrayList<>();
        for (JsonObject r : members(doctor(p), tag)) have.add(str(r, "patientAccountNo"));
        for (String account : p.getOrDefault("patientAccountNosStr", "").split("\\s*,\\s*")) {
            if (account.isEmpty() || have.contains(account)) continue;
            Map<String, String> member = new LinkedHashMap<>();
            member.put("tagName", tag);
            member.put("doctorAccountNo", doctor(p));
            member.put("patientAccountNo", account);
            BackendStandIn.write("add", "PatientTag", member);
            have.add(account);
            retag(doctor(p), account);
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("result", tag);
        return reply;
    }

    /** The group goes with all its memberships. */
    private static JsonObject deleteTag(Map<String, String> p) {
        List<JsonObject> gone = members(doctor(p), p.getOrDefault("tagName", ""));
        drop(gone);
        for (JsonObject r : gone) retag(doctor(p), str(r, "patientAccountNo"));
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("result", String.valueOf(gone.size()));
        return reply;
    }

    private static void drop(List<JsonObject> memberships) {
        JsonObject doc = BackendStandIn.doc("PatientTag", false);
        if (doc != null) for (Map.Entry<String, JsonElement> e : doc.entrySet()) {
            if (e.getValue().isJsonArray()) for (JsonObject r : memberships) e.getValue().getAsJsonArray().remove(r);
        }
    }

    /** The doctor's records of the patient (a record naming no doctor is his too). */
    private static List<JsonObject> patient(String doctor, String account) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : where("Patient", "accountNo", account)) if (!r.has("doctorAccountNo") || str(r, "doctorAccountNo").equals(doctor)) list.add(r);
        return list;
    }

    /** A patient's tags are the names of the doctor's groups he is in. */
    private static void retag(String doctor, String account) {
        List<String> names = new ArrayList<>();
        for (JsonObject m : members(doctor, null)) if (str(m, "patientAccountNo").equals(account)) names.add(str(m, "tagName"));
        for (JsonObject r : patient(doctor, account)) {
            r.addProperty("tags", String.join(",", names));
            r.addProperty("tagName", String.join(",", names));
        }
    }

    /** tags [{tagName, exist}]: the doctor's groups, exist "Y" for those the patient is in. */
    private static JsonObject patientTags(Map<String, String> p) {
        Map<String, String> exist = new LinkedHashMap<>();
        for (JsonObject m : members(doctor(p), null)) {
            if (str(m, "patientAccountNo").equals(p.get("patientAccountNo"))) exist.put(str(m, "tagName"), "Y");
            else exist.putIfAbsent(str(m, "tagName"), "N");
        }
        JsonArray tags = new JsonArray();
        for (Map.Entry<String, String> e : exist.entrySet()) {
            JsonObject t = new JsonObject();
            t.addProperty("tagName", e.getKey());
            t.addProperty("exist", e.getValue());
            tags.add(t);
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("tags", tags);
        return reply;
    }

    /** updateDoctorPatientTag: the patient is in just the groups of tagName ("a,b"), new ones made. */
    private static JsonObject setTags(Map<String, String> p) {
        String account = p.getOrDefault("patientAccountNo", "");
        List<JsonObject> gone = new ArrayList<>();
        for (JsonObject m : members(doctor(p), null)) if (str(m, "patientAccountNo").equals(account)) gone.add(m);
        drop(gone);
        for (String tag : p.getOrDefault("tagName", "").split("\\s*,\\s*")) {
            Map<String, String> join = new LinkedHashMap<>(p);
            join.put("tagName", tag);
            join.put("patientAccountNosStr", account);
            if (!tag.isEmpty()) addToTag(join);
        }
        retag(doctor(p), account);
        return BackendStandIn.envelope("ACK", BackendStandIn.DONE);
    }

    private static boolean blacklisted(JsonObject patient) {
        return "1".equals(str(patient, "blackList"));
    }

    /** The doctor's patient (and his chat with him) marked blacklisted (1) or not (0), as the chat reads blackList. */
    private static JsonObject blackList(Map<String, String> p, int mark) {
        List<JsonObject> found = patient(doctor(p), p.getOrDefault("patientAccountNo", ""));
        if (found.isEmpty()) return BackendStandIn.envelope("FAIL", "患者不存在");
        for (JsonObject r : found) r.addProperty("blackList", mark);
        JsonObject chat = ChatActions.chat(doctor(p), p.getOrDefault("patientAccountNo", ""), "");
        if (chat != null) chat.addProperty("blackList", mark);
        return BackendStandIn.envelope("ACK", BackendStandIn.DONE);
    }

    /** patients, paged: the doctor's patients (of any doctor when none is named) matching the request, the blacklisted ones or the others. */
    private static JsonObject patients(Map<String, String> p, boolean black) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : RecordLookup.all("Patient")) {
            boolean his = doctor(p).isEmpty() || doctor(p).equals(str(r, "doctorAccountNo"));
            if (his && blacklisted(r) == black && BackendStandIn.matches("Patient", r, p)) found.add(r.deepCopy());
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("patients", ChatActions.page(found, p, reply));
        reply.addProperty("pageNumber", Math.max(1, BackendStandIn.intParam(p, 1, "pageNumber")));
        return reply;
    }

    /** patients [{initAccountNo, accountNo, guest, patientId, tags}]: the doctor's patients as the app checks its own copies (no new account numbers). */
    private static JsonObject summary(Map<String, String> p) {
        JsonArray patients = new JsonArray();
        for (JsonObject r : where("Patient", "doctorAccountNo", doctor(p))) {
            if (blacklisted(r)) continue;
            JsonObject s = new JsonObject();
            s.addProperty("initAccountNo", str(r, "accountNo"));
            s.addProperty("accountNo", "");
            for (String f : new String[]{"guest", "patientId", "tags"}) if (r.has(f)) s.add(f, r.get(f).deepCopy());
            patients.add(s);
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("patients", patients);
        return reply;
    }

    /** The patient's info changed; his age follows his birthday. */
    private static JsonObject updateInfo(Map<String, String> p) {
        JsonObject reply = BackendStandIn.write("update", "PatientInfo", p);
        for (JsonObject r : where("Patient", "accountNo", p.getOrDefault("patientAccountNo", ""))) {
            try {
                r.addProperty("age", java.time.Period.between(java.time.LocalDate.parse(str(r, "birthday")), java.time.LocalDate.now()).getYears());
            } catch (java.time.DateTimeException e) {
                // no birthday given: the age stays
            }
        }
        return reply;
    }

    /** avail 1 when the patient (the visiting patient of fullName) has filled sheets to call into a record. */
    private static JsonObject sheetsForCall(Map<String, String> p) {
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("avail", BackendStandIn.read("InquirySheetsForCall", p, false).get("totalCount").getAsInt() > 0 ? 1 : 0);
        return reply;
    }

    /** The visiting patient of actualPatientId, or the patient's first. */
    private static JsonObject actualPatient(Map<String, String> p) {
        String id = p.getOrDefault("actualPatientId", "");
        for (JsonObject r : where("ActualPatient", "patientAccountNo", p.getOrDefault("patientAccountNo", ""))) {
            if (id.isEmpty() || str(r, "actualPatientId").equals(id)) return r;
        }
        return null;
    }

    /** A new medical record names its visiting patient (actualPatientId): his name, sex and age. */
    private static JsonObject addRecord(Map<String, String> p) {
        JsonObject reply = BackendStandIn.write("add", "MedicalRecord", p), actual = actualPatient(p);
        JsonObject record = find("MedicalRecord", "recordId", str(reply, "recordId"));
        if (actual != null && record != null) for (String f : new String[]{"fullName", "sex", "age", "ageInfo"}) record.addProperty(f, str(actual, f));
        return reply;
    }

    /**
     * actualPatient: the visiting patient with diseaseManage, whether his chronic-disease follow-up service is open (1);
     * inquirySheet: the sheet the doctor follows up with, his first common sheet.
     */
    private static JsonObject chronicService(Map<String, String> p) {
        JsonObject reply = BackendStandIn.envelope("ACK", ""), actual = actualPatient(p), sheet = find("InquirySheet", "favorite", "1");
        if (sheet != null) reply.add("inquirySheet", sheet.deepCopy());
        if (actual == null) return reply;
        reply.add("actualPatient", actual.deepCopy());
        if (!actual.has("diseaseManage")) reply.getAsJsonObject("actualPatient").addProperty("diseaseManage", 0);
        return reply;
    }

    /** The visiting patient's diagnosis records are sent to him (or into the group) as a card that opens them. */
    private static JsonObject sendRecords(Map<String, String> p) {
        JsonObject actual = actualPatient(p);
        if (actual == null) return BackendStandIn.envelope("FAIL", "就诊人不存在");
        JsonObject card = new JsonObject();
        card.addProperty("businessType", "DiagnosisRecord");
        card.addProperty("businessTitle", "诊疗记录");
        card.addProperty("content", str(actual, "fullName") + "的诊疗记录（" + where("DiagnosisRecord", "actualPatientId", str(actual, "actualPatientId")).size() + "条）");
        card.addProperty("patientAccountNo", str(actual, "patientAccountNo"));
        card.addProperty("actualPatientId", str(actual, "actualPatientId"));
        ChatActions.send(doctor(p), str(actual, "patientAccountNo"), p.getOrDefault("groupNo", ""), card);
        return BackendStandIn.envelope("ACK", "发送成功");
    }

    /** The service opened (diseaseManage 1) or closed (0) for the visiting patient; the patient is under it while one of his is. */
    private static JsonObject openChronicService(Map<String, String> p) {
        JsonObject actual = actualPatient(p);
        if (actual == null) return BackendStandIn.envelope("FAIL", "就诊人不存在");
        int open = "0".equals(p.get("diseaseManage")) ? 0 : 1, any = 0;
        actual.addProperty("diseaseManage", open);
        for (JsonObject a : where("ActualPatient", "patientAccountNo", p.get("patientAccountNo"))) any |= "1".equals(str(a, "diseaseManage")) ? 1 : 0;
        for (JsonObject r : patient(doctor(p), p.get("patientAccountNo"))) r.addProperty("diseaseManage", any);
        JsonObject reply = BackendStandIn.envelope("ACK", BackendStandIn.DONE);
        reply.addProperty("diseaseManage", open);
        return reply;
    }

    /**
     * data [{title, content, createdOn}], newest first: the patient's follow-up entries, medical records and
     * diagnosis records (of the visiting patient of actualPatientId).
     */
    private static JsonObject timelines(Map<String, String> p) {
        String id = p.getOrDefault("actualPatientId", "");
        List<JsonObject> items = new ArrayList<>();
        for (String[] kind : new String[][]{{"PatientTimeline", ""}, {"MedicalRecord", "病历"}, {"DiagnosisRecord", "病程记录"}}) {
            for (JsonObject r : where(kind[0], "patientAccountNo", p.getOrDefault("patientAccountNo", ""))) {
                if (!id.isEmpty() && !str(r, "actualPatientId").isEmpty() && !str(r, "actualPatientId").equals(id)) continue;
                List<String> parts = new ArrayList<>();
                for (String f : new String[]{"content", "chiefComplain", "diagnosis", "treatment"}) {
                    if (!str(r, f).isEmpty()) parts.add((f.equals("diagnosis") ? "诊断" : "") + str(r, f));
                }
                JsonObject item = new JsonObject();
                item.addProperty("title", kind[1].isEmpty() ? str(r, "title") : kind[1]);
                item.addProperty("content", String.join("，", parts));
                item.addProperty("createdOn", str(r, "createdOn"));
                items.add(item);
            }
        }
        items.sort((a, b) -> str(b, "createdOn").compareTo(str(a, "createdOn")));
        JsonArray data = new JsonArray();
        for (JsonObject i : items) data.add(i);
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("data", data);
        reply.addProperty("totalCount", items.size());
        reply.addProperty("totalPages", 1);
        return reply;
    }

    /** important 1 marks the doctor's patient important; the param left out unmarks him. */
    private static JsonObject important(Map<String, String> p) {
        String account = p.getOrDefault("patientAccountNo", ""), doctor = doctor(p);
        int marked = 0;
        for (JsonObject r : BackendStandIn.records(BackendStandIn.doc("Patient", false))) {
            if (str(r, "accountNo").equals(account) && (!r.has("doctorAccountNo") || str(r, "doctorAccountNo").equals(doctor))) {
                r.addProperty("important", "1".equals(p.get("important")) ? 1 : 0);
                marked++;
            }
        }
        JsonObject reply = BackendStandIn.envelope(marked > 0 ? "ACK" : "FAIL", marked > 0 ? "" : "患者不存在");
        reply.addProperty("result", account);
        return reply;
    }

    /**
     * The members of the doctor's chat groups; a member who is a patient comes with his patient record (with the doctor he
     * belongs to). The doctor's own patients come with his patient list, not again here (the app saves members beside them).
     */
    private static JsonObject groupMembers(Map<String, String> p) {
        JsonObject reply = BackendStandIn.read("DoctorGroupMembers", p, false);
        JsonArray members = reply.has("patients") && reply.get("patients").isJsonArray() ? reply.getAsJsonArray("patients") : new JsonArray();
        List<JsonElement> his = new ArrayList<>();
        for (JsonElement m : members) {
            if (!m.isJsonObject()) continue;
            for (JsonObject r : BackendStandIn.records(BackendStandIn.doc("Patient", false))) {
                if (!str(r, "accountNo").equals(str(m.getAsJsonObject(), "accountNo"))) continue;
                if (str(r, "doctorAccountNo").equals(doctor(p))) his.add(m);
                for (Map.Entry<String, JsonElement> e : r.entrySet()) m.getAsJsonObject().add(e.getKey(), e.getValue().deepCopy());
            }
        }
        for (JsonElement m : his) members.remove(m);
        return reply;
    }
}
