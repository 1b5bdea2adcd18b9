// Part of the backend stand-in (BackendStandIn): a herb's decoction options and the herbs that can replace it,
// computed from the herb records (the same genericName) and the seed's list of decoction options.
package backend;

import static backend.RecordLookup.all;
import static backend.RecordLookup.find;
import static backend.RecordLookup.param;
import static backend.RecordLookup.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

final class HerbActions {

    private HerbActions() {
    }

    static void register() {
        BackendStandIn.ACTIONS.put("checkReplaceDrugs", HerbActions::replaceDrugs);
    }

    /** data {optList: the decoction options, drugsList: the other herbs of the same genericName}. */
    private static JsonObject replaceDrugs(Map<String, String> p) {
        JsonObject herb = find("Drug", "drugId", param(p, "drugId"));
        JsonObject data = new JsonObject();
        JsonObject opts = BackendStandIn.doc("HerbOpt", false);
        data.add("optList", opts != null && opts.has("optList") ? opts.get("optList").deepCopy() : new JsonArray());
        JsonArray drugs = new JsonArray();
        String generic = str(herb, "genericName");
        for (JsonObject r : all("Drug")) {
            if (!generic.isEmpty() && generic.equals(str(r, "genericName")) && !str(r, "drugId").equals(str(herb, "drugId"))) {
                JsonObject d = r.deepCopy();
                d.addProperty("name", str(r, "drugName"));
                drugs.add(d);
            }
        }
        data.add("drugsList", drugs);
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.add("data", data);
        return reply;
    }
}
