// Part of the backend stand-in (BackendStandIn): lookups over the store's records that the action files share.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class RecordLookup {

    private RecordLookup() {
    }

    /** The entity's records (the entity named as the seed names it, or by an alias). */
    static List<JsonObject> all(String entity) {
        return BackendStandIn.records(BackendStandIn.doc(BackendStandIn.entity(entity), false));
    }

    /** The entity's records whose field holds the value (none for an empty value). */
    static List<JsonObject> where(String entity, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : all(entity)) if (value != null && !value.isEmpty() && value.equals(str(r, field))) found.add(r);
        return found;
    }

    /** The first of the entity's records whose field holds the value, or null. */
    static JsonObject find(String entity, String field, String value) {
        List<JsonObject> found = where(entity, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A field's value as text ("" when absent or not a plain value). */
    static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /** A number given as text or as a number; 0 when there is none. */
    static double num(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** An amount rounded to cents, as the app shows money ("356.80"). */
    static String money(double amount) {
        return String.format(java.util.Locale.ROOT, "%.2f", amount);
    }

    static String param(Map<String, String> params, String name) {
        return params.getOrDefault(name, "");
    }

    /** The reply envelope with a message and the record's fields. */
    static JsonObject ack(String msg, JsonObject record) {
        JsonObject reply = BackendStandIn.envelope("ACK", msg);
        if (record != null) for (Map.Entry<String, JsonElement> e : record.entrySet()) if (!reply.has(e.getKey())) reply.add(e.getKey(), e.getValue().deepCopy());
        return reply;
    }
}
