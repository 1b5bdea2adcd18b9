// Part of the backend stand-in (BackendStandIn): the patient actions whose server work goes beyond the store's generic rules.
package backend;

import static backend.RecordLookup.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A patient group (tag) is the PatientTag records {tagName, doctorAccountNo, patientAccountNo}, one per member;
 * a patient marked important, and chat-group members answered as the patients they are.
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
            return BackendStandIn.batchDelete("DoctorPatientTagV2", p);
        });
        BackendStandIn.ACTIONS.put("delPatientTag", PatientActions::deleteTag);
        BackendStandIn.ACTIONS.put("updateDoctorPatientImportant", PatientActions::important);
        BackendStandIn.ACTIONS.put("getDoctorGroupMembers", PatientActions::groupMembers);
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
        if (!old.isEmpty() && !now.isEmpty()) for (JsonObject r : members(doctor(p), old)) r.addProperty("tagName", now);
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
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("result", tag);
        return reply;
    }

    /** The group goes with all its memberships. */
    private static JsonObject deleteTag(Map<String, String> p) {
        List<JsonObject> gone = members(doctor(p), p.getOrDefault("tagName", ""));
        JsonObject doc = BackendStandIn.doc("PatientTag", false);
        if (doc != null) for (Map.Entry<String, JsonElement> e : doc.entrySet()) {
            if (e.getValue().isJsonArray()) for (JsonObject r : gone) e.getValue().getAsJsonArray().remove(r);
        }
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("result", String.valueOf(gone.size()));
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
