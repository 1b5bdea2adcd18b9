// Part of the backend stand-in (BackendStandIn): the server work of the drug store, the doctor's own prices,
// medical services and consultation settings, computed from the drug, price and setting records.
package backend;

import static backend.RecordLookup.ack;
import static backend.RecordLookup.all;
import static backend.RecordLookup.find;
import static backend.RecordLookup.money;
import static backend.RecordLookup.num;
import static backend.RecordLookup.param;
import static backend.RecordLookup.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

final class DrugServiceActions {

    private DrugServiceActions() {
    }

    static void register() {
        BackendStandIn.ACTIONS.put("saveDoctorStoreDrugs", DrugServiceActions::saveStoreDrug);
        BackendStandIn.ACTIONS.put("sendDoctorStoreDrugs", DrugServiceActions::sendStoreDrugs);
        BackendStandIn.ACTIONS.put("getDoctorDrugPriceInfo", DrugServiceActions::drugPriceInfo);
        BackendStandIn.ACTIONS.put("saveDoctorDrugPrice", DrugServiceActions::saveDrugPrice);
        BackendStandIn.ACTIONS.put("getDoctorMedicalServiceItems", p -> serviceItems(p, false));
        BackendStandIn.ACTIONS.put("getDoctorSelfMedicalServiceItems", p -> serviceItems(p, true));
        BackendStandIn.ACTIONS.put("updateDoctorSelfMedicalServiceItems", DrugServiceActions::saveServiceItemPrice);
        BackendStandIn.ACTIONS.put("getDoctorConsultSetting", DrugServiceActions::consultSetting);
    }

    /** The doctor's own price of a drug, or null. */
    private static JsonObject ownPrice(String accountNo, String drugId) {
        for (JsonObject r : all("DrugPrice")) {
            if (drugId.equals(str(r, "drugId")) && accountNo.equals(str(r, "doctorAccountNo"))) return r;
        }
        return null;
    }

    /** A drug of the catalog joins the doctor's store with its name, spec and price (his own price if he set one). */
    private static JsonObject saveStoreDrug(Map<String, String> p) {
        String doctor = param(p, "fromAccountNo"), drugId = param(p, "drugId");
        JsonObject drug = find("CYDrug", "drugId", drugId);
        if (drug == null) return BackendStandIn.envelope("FAIL", "药品不存在");
        for (JsonObject r : all("StoreDrug")) {
            if (drugId.equals(str(r, "drugId")) && doctor.equals(str(r, "doctorAccountNo"))) return ack("已在我的药房中", r);
        }
        Map<String, String> record = new LinkedHashMap<>();
        record.put("drugId", drugId);
        record.put("doctorAccountNo", doctor);
        for (String f : new String[]{"name", "spec", "unit", "supplier", "pic", "stockQty"}) if (drug.has(f)) record.put(f, str(drug, f));
        JsonObject own = ownPrice(doctor, drugId);
        record.put("unitPrice", own != null ? str(own, "unitPrice") : str(drug, "unitPrice"));
        JsonObject reply = BackendStandIn.write("add", "StoreDrug", record);
        reply.addProperty("errorMsg", "已加入我的药房");
        return reply;
    }

    /** Store drugs are sent to a patient only when they are in the doctor's store; the sending is kept. */
    private static JsonObject sendStoreDrugs(Map<String, String> p) {
        JsonArray drugs;
        try {
            drugs = com.google.gson.JsonParser.parseString(param(p, "dataJson")).getAsJsonArray();
        } catch (RuntimeException e) {
            drugs = new JsonArray();
        }
        if (drugs.size() == 0 || param(p, "patientAccountNo").isEmpty()) return BackendStandIn.envelope("FAIL", "请选择产品");
        for (JsonElement d : drugs) {
            boolean stocked = false;
            for (JsonObject r : all("StoreDrug")) {
                stocked |= str(r, "drugId").equals(str(d.getAsJsonObject(), "drugId")) && str(r, "doctorAccountNo").equals(param(p, "fromAccountNo"));
            }
            if (!stocked) return BackendStandIn.envelope("FAIL", "药品不在我的药房中");
        }
        return BackendStandIn.write("add", "StoreDrugSending", p);
    }

    /** A drug's price screen: its sale price, the bounds the doctor's own price must keep (seed DrugPriceRule) and his price. */
    private static JsonObject drugPriceInfo(Map<String, String> p) {
        JsonObject drug = find("CYDrug", "drugId", param(p, "drugId"));
        if (drug == null) return BackendStandIn.envelope("FAIL", "药品不存在");
        JsonObject rule = BackendStandIn.doc(BackendStandIn.entity("DrugPriceRule"), true);
        double sale = num(str(drug, "platformPrice"));
        JsonObject reply = ack("", null);
        reply.addProperty("drugName", str(drug, "name"));
        reply.addProperty("spec", str(drug, "spec"));
        reply.addProperty("unit", str(drug, "unit"));
        reply.addProperty("manufacturer", str(drug, "supplier"));
        reply.addProperty("salePrice", sale);
        String minRate = str(rule, "minRate"), maxRate = str(rule, "maxRate");
        reply.addProperty("minRate", minRate);
        reply.addProperty("maxRate", maxRate);
        reply.addProperty("minPrice", num(money(sale * num(minRate.replace("%", "")) / 100)));
        reply.addProperty("maxPrice", num(money(sale * num(maxRate.replace("%", "")) / 100)));
        reply.addProperty("tips", rule.has("tips") ? rule.get("tips").toString() : "[]");
        JsonObject own = ownPrice(param(p, "fromAccountNo"), param(p, "drugId"));
        if (own != null) reply.addProperty("unitPrice", num(str(own, "unitPrice")));
        return reply;
    }

    /** The doctor's own price of a drug is set (or, sent without a price, dropped); his store shows it. */
    private static JsonObject saveDrugPrice(Map<String, String> p) {
        String doctor = param(p, "fromAccountNo"), drugId = param(p, "drugId"), price = param(p, "unitPrice");
        JsonObject drug = find("CYDrug", "drugId", drugId);
        if (drug == null) return BackendStandIn.envelope("FAIL", "药品不存在");
        JsonObject own = ownPrice(doctor, drugId);
        if (price.isEmpty()) {
            if (own != null) BackendStandIn.write("del", "DrugPrice", Map.of("drugPriceId", str(own, "drugPriceId")));
        } else {
            Map<String, String> record = new LinkedHashMap<>();
            if (own != null) record.put("drugPriceId", str(own, "drugPriceId"));
            record.put("drugId", drugId);
            record.put("doctorAccountNo", doctor);
            record.put("unitPrice", price);
            BackendStandIn.write("save", "DrugPrice", record);
        }
        for (JsonObject r : all("StoreDrug")) {
            if (drugId.equals(str(r, "drugId")) && doctor.equals(str(r, "doctorAccountNo"))) r.addProperty("unitPrice", price.isEmpty() ? str(drug, "unitPrice") : price);
        }
        return ack("价格设置成功", null);
    }

    /** The doctor's priced service of a catalog item (the item's lookupId, which the app sends as itemId), or null. */
    private static JsonObject ownService(String accountNo, String lookupId) {
        for (JsonObject r : all("SelfMedicalServiceItem")) {
            if (lookupId.equals(str(r, "lookupId")) && accountNo.equals(str(r, "doctorAccountNo"))) return r;
        }
        return null;
    }

    /** The service catalog as "drugs", each item with the doctor's price when he set one; his own tab lists only those. */
    private static JsonObject serviceItems(Map<String, String> p, boolean ownOnly) {
        JsonArray drugs = new JsonArray();
        for (JsonObject item : all("MedicalServiceItem")) {
            JsonObject own = ownService(param(p, "fromAccountNo"), str(item, "lookupId"));
            if (ownOnly && own == null) continue;
            JsonObject d = item.deepCopy();
            d.addProperty("drugId", own != null ? str(own, "drugId") : "");
            d.addProperty("unitPrice", own != null ? str(own, "unitPrice") : "");
            d.addProperty("avail", own != null ? 1 : 0);
            drugs.add(d);
        }
        JsonObject reply = ack("", null);
        reply.add("drugs", drugs);
        return reply;
    }

    /** The doctor prices a catalog service; it becomes one of his services (its drugId is his service's id). */
    private static JsonObject saveServiceItemPrice(Map<String, String> p) {
        if (find("MedicalServiceItem", "lookupId", param(p, "itemId")) == null) return BackendStandIn.envelope("FAIL", "服务项目不存在");
        if (num(param(p, "price")) <= 0) return BackendStandIn.envelope("FAIL", "未设置价格");
        JsonObject own = ownService(param(p, "fromAccountNo"), param(p, "itemId"));
        if (own == null) {
            Map<String, String> record = new LinkedHashMap<>();
            record.put("lookupId", param(p, "itemId"));
            record.put("doctorAccountNo", param(p, "fromAccountNo"));
            record.put("drugId", "MS" + BackendStandIn.nextId++);
            BackendStandIn.write("add", "SelfMedicalServiceItem", record);
            own = ownService(param(p, "fromAccountNo"), param(p, "itemId"));
        }
        own.addProperty("unitPrice", param(p, "price"));
        return ack("价格设置成功", null);
    }

    /** The consultation settings, each price item showing the value the doctor saved under its itemName. */
    private static JsonObject consultSetting(Map<String, String> p) {
        JsonObject reply = BackendStandIn.read("DoctorConsultSetting", p, false);
        JsonObject saved = null;
        for (JsonObject r : all("ServiceSetting")) if (param(p, "doctorAccountNo").equals(str(r, "doctorAccountNo"))) saved = r;
        if (saved != null && reply.has("services")) for (JsonElement s : reply.getAsJsonArray("services")) {
            String name = str(s.getAsJsonObject(), "itemName");
            if (saved.has(name)) s.getAsJsonObject().addProperty("itemValue", str(saved, name));
        }
        return reply;
    }
}
