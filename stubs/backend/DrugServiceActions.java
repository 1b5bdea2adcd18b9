// Part of the backend stand-in (BackendStandIn): the server work of the drug store, the doctor's own prices, drugs and
// counsellors sent to a patient, a common drug's efficacy tags, medical services, consultation settings (with a patient's
// own price) and weekly work time, computed from the drug, price, setting and workplace records; an inquiry sheet's QR picture;
// the cards of store drugs, drugs, counsellors, imaging exams, test and medical-service orders sent into the patient's chat; service and store pages.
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DrugServiceActions {

    private DrugServiceActions() {
    }

    static void register() {
        BackendStandIn.ACTIONS.put("saveDoctorStoreDrugs", DrugServiceActions::saveStoreDrug);
        BackendStandIn.ACTIONS.put("addDoctorCommonDrug", DrugServiceActions::addCommonDrug);
        BackendStandIn.ACTIONS.put("sendDoctorStoreDrugs", DrugServiceActions::sendStoreDrugs);
        BackendStandIn.ACTIONS.put("doctorSendDrug", DrugServiceActions::sendDrug);
        BackendStandIn.ACTIONS.put("getDrugInstruction", DrugServiceActions::drugInstruction);
        BackendStandIn.ACTIONS.put("sendPsychologicalCounselor", p -> keepSend("CounselorSend", find("PsychologicalCounselor", "doctorId", param(p, "doctorId")), param(p, "patientAccountNo"), p, "PsychologicalCounselor"));
        BackendStandIn.ACTIONS.put("sendJCProductInfo", p -> keepSend("ImagingExamSend", find("MedicalImagingExamination", "drugId", param(p, "drugId")), param(p, "patientAccountNo"), p, "ImagingExamination"));
        BackendStandIn.ACTIONS.put("getPsychologicalCounselorList", p -> withPages("PsychologicalCounselorList", p, ""));
        BackendStandIn.ACTIONS.put("getCounselorDetail", p -> withPages("CounselorDetail", p, ""));
        BackendStandIn.ACTIONS.put("getJCDrugs", p -> withPages("JCDrugs", p, ""));
        BackendStandIn.ACTIONS.put("getMedicalImagingExaminationList", p -> withPages("MedicalImagingExaminationList", p, "hospitalId"));
        BackendStandIn.ACTIONS.put("getDoctorDrugEfficacyTags", DrugServiceActions::efficacyTags);
        BackendStandIn.ACTIONS.put("addDrugEfficacyTags", p -> bindTags(p, true));
        BackendStandIn.ACTIONS.put("bindDrugEfficacyTags", p -> bindTags(p, false));
        BackendStandIn.ACTIONS.put("getDoctorDrugPriceInfo", DrugServiceActions::drugPriceInfo);
        BackendStandIn.ACTIONS.put("saveDoctorDrugPrice", DrugServiceActions::saveDrugPrice);
        BackendStandIn.ACTIONS.put("getDoctorMedicalServiceItems", p -> serviceItems(p, false));
        BackendStandIn.ACTIONS.put("getDoctorSelfMedicalServiceItems", p -> serviceItems(p, true));
        BackendStandIn.ACTIONS.put("updateDoctorSelfMedicalServiceItems", DrugServiceActions::saveServiceItemPrice);
        BackendStandIn.ACTIONS.put("getDoctorConsultSetting", DrugServiceActions::consultSetting);
        BackendStandIn.ACTIONS.put("updateDoctorWorktimeSettingByPlace", DrugServiceActions::weeklyWorktime);
        BackendStandIn.ACTIONS.put("getInquirySheetQrcode", DrugServiceActions::sheetQrcode);
    }

    /** getInquirySheetQrcode: the sheet's QR picture (miniCodeUrl), drawn from the link of its page. */
    private static JsonObject sheetQrcode(Map<String, String> p) {
        JsonObject sheet = find("InquirySheet", "sheetId", param(p, "sheetId"));
        if (sheet == null) return BackendStandIn.envelope("FAIL", "问诊单不存在");
        String path = "/sheet/" + str(sheet, "sheetId") + "-code.png";
        DoctorActions.qrPicture(path, BackendStandIn.baseUrl() + str(sheet, "pageUrl"));
        JsonObject reply = BackendStandIn.envelope("ACK", "");
        reply.addProperty("miniCodeUrl", path);
        return reply;
    }

    /**
     * A service's page (its record's pageUrl, relative in the seed) served in its plainest form, built from the record
     * (name, lines, items, price and the share fields the detail screens read); answers its address at the stand-in,
     * with the record's field named by query as the address's query (an imaging page's, which the app adds to with &).
     */
    static String page(JsonObject r, String query) {
        String path = str(r, "pageUrl").replaceAll("^\\w+://[^/]+|[?#].*$", ""), name = str(r, "name");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h3>" + name + "</h3>");
        for (String f : new String[]{"professor", "summary", "spec"}) if (!str(r, f).isEmpty()) html.append("<p>").append(str(r, f)).append("</p>");
        if (r.has("items")) for (JsonElement e : r.getAsJsonArray("items")) html.append("<p>").append(str(e.getAsJsonObject(), "itemName")).append("：").append(str(e.getAsJsonObject(), "itemDesc")).append("</p>");
        html.append("<p>¥").append(money(num(str(r, "unitPrice")))).append(str(r, "unit").isEmpty() ? "" : "/" + str(r, "unit")).append("</p>");
        html.append("<input type=\"hidden\" id=\"shareTitle\" value=\"").append(name).append("\"><input type=\"hidden\" id=\"shareContent\" value=\"").append(str(r, "summary"))
                .append("\"><input type=\"hidden\" id=\"sharePic\" value=\"").append(str(r, "pic")).append("\"></body></html>");
        BackendStandIn.putFile(path, html.toString());
        return BackendStandIn.baseUrl() + path + (query.isEmpty() ? "" : "?" + query + "=" + str(r, query));
    }

    /** A read of service records (counsellors, tests, imaging exams) whose pages are served, each record naming its page's address. */
    private static JsonObject withPages(String noun, Map<String, String> p, String query) {
        JsonObject reply = BackendStandIn.read(noun, p, false);
        List<JsonObject> records = new ArrayList<>();
        records.add(reply);
        for (int i = 0; i < records.size(); i++) {
            for (Map.Entry<String, JsonElement> e : records.get(i).entrySet()) {
                if (e.getValue().isJsonObject()) records.add(e.getValue().getAsJsonObject());
                if (e.getValue().isJsonArray()) for (JsonElement a : e.getValue().getAsJsonArray()) if (a.isJsonObject()) records.add(a.getAsJsonObject());
            }
            if (str(records.get(i), "pageUrl").startsWith("/")) records.get(i).addProperty("pageUrl", page(records.get(i), query));
        }
        return reply;
    }

    /** The doctor's store page (the address his store's QR code stands for), built when asked for: his store's drugs with their prices. */
    static void storePage(String doctorId) {
        JsonObject doctor = find("Doctor", "doctorId", doctorId);
        if (doctor == null) return;
        String title = str(doctor, "name") + "医生的药房";
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><ul>");
        for (JsonObject r : all("StoreDrug")) {
            if (str(r, "doctorAccountNo").equals(str(doctor, "accountNo"))) html.append("<li>").append(str(r, "name")).append(" ").append(str(r, "spec")).append(" ¥").append(money(num(str(r, "unitPrice")))).append("</li>");
        }
        BackendStandIn.putFile("/web/doctor/" + str(doctor, "doctorId") + "/store", html.append("</ul></body></html>").toString());
    }

    /**
     * The card of a test order (a sheet, 101, or a gene test, 102) or of a medical service's order (ZL, titled by its
     * items) filed through addPrescriptionV2 goes into the patient's chat: its items and order.
     */
    static void testOrderCard(Map<String, String> p, JsonObject order) {
        String type = "ZL".equals(param(p, "drugType")) ? "medicalServiceOrder" : !"JC".equals(param(p, "drugType")) ? ""
                : "101".equals(param(p, "subType")) ? "sheetOrder" : "102".equals(param(p, "subType")) ? "geneticTestingOrder" : "";
        if (type.isEmpty()) return;
        StringBuilder names = new StringBuilder();
        for (JsonElement e : order.getAsJsonArray("items")) names.append(names.length() == 0 ? "" : "、").append(str(e.getAsJsonObject(), "drugName"));
        JsonObject card = new JsonObject();
        card.addProperty("businessType", type);
        card.addProperty("businessTitle", type.equals("sheetOrder") ? "问诊量表" : type.equals("geneticTestingOrder") ? "基因检测" : names.toString());
        card.addProperty("descripiton", names.toString());
        card.addProperty("content", type.equals("medicalServiceOrder") ? names.toString() : "[" + str(card, "businessTitle") + "]" + names);
        card.addProperty("orderNo", str(order, "orderNo"));
        card.addProperty("prescriptionId", str(order, "prescriptionId"));
        ChatActions.send(param(p, "fromAccountNo"), param(p, "patientAccountNo"), param(p, "groupNo"), card);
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

    /** A catalog drug made one of the doctor's common drugs keeps the catalog's fields, as the 常用 tab lists it. */
    private static JsonObject addCommonDrug(Map<String, String> p) {
        String doctor = param(p, "fromAccountNo"), drugId = param(p, "drugId");
        JsonObject drug = find("CYDrug", "drugId", drugId);
        if (drug == null) return BackendStandIn.envelope("FAIL", "药品不存在");
        for (JsonObject r : all("CommonDrug")) {
            if (drugId.equals(str(r, "drugId")) && doctor.equals(str(r, "fromAccountNo"))) return ack("已是常用药", r);
        }
        Map<String, String> record = new LinkedHashMap<>();
        for (String f : drug.keySet()) if (drug.get(f).isJsonPrimitive()) record.put(f, str(drug, f));
        record.put("fromAccountNo", doctor);
        return BackendStandIn.write("add", "CommonDrug", record);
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
        JsonObject reply = BackendStandIn.write("add", "StoreDrugSending", p), card = new JsonObject();
        StringBuilder content = new StringBuilder(str(find("Doctor", "accountNo", param(p, "fromAccountNo")), "name") + "医生为您推荐以下药品：");
        for (JsonElement d : drugs) {
            JsonObject drug = find("StoreDrug", "drugId", str(d.getAsJsonObject(), "drugId"));
            content.append("\r\n").append(str(drug, "name")).append(" ").append(str(drug, "spec")).append(" ×").append(str(d.getAsJsonObject(), "qty"));
        }
        card.addProperty("businessType", "DoctorStoreDrugs");
        card.addProperty("content", content.toString());
        ChatActions.send(param(p, "fromAccountNo"), param(p, "patientAccountNo"), "", card);
        return reply;
    }

    /**
     * A drug, a counsellor or an imaging exam sent to a patient: the send is kept, naming what was sent and the patient;
     * a counsellor's or an exam's card (cardType) goes into his chat, opening its page.
     */
    private static JsonObject keepSend(String entity, JsonObject sent, String patientAccountNo, Map<String, String> p, String cardType) {
        JsonObject patient = find("Patient", "accountNo", patientAccountNo);
        if (sent == null || patient == null) return BackendStandIn.envelope("FAIL", sent == null ? "发送的内容不存在" : "请选择患者");
        Map<String, String> record = new LinkedHashMap<>(p);
        record.put("name", str(sent, "name"));
        record.put("patientAccountNo", patientAccountNo);
        record.put("patientName", str(patient, "fullName"));
        JsonObject reply = BackendStandIn.write("add", entity, record);
        reply.addProperty("errorMsg", "发送成功");
        reply.addProperty("message", "发送成功");
        if (cardType == null) return reply;
        JsonObject card = new JsonObject(), doctor = find("Doctor", "accountNo", param(p, "fromAccountNo"));
        card.addProperty("businessType", cardType);
        card.addProperty("businessTitle", cardType.equals("ImagingExamination") ? "影像检查" : str(sent, "name"));
        card.addProperty("description", str(sent, "name"));
        card.addProperty("content", "[" + (cardType.equals("ImagingExamination") ? "影像检查" : "心理咨询师") + "]" + str(sent, "name"));
        for (String f : new String[]{"doctorId", "accountNo", "drugId", "hospitalId", "unitPrice"}) if (sent.has(f)) card.add(f, sent.get(f));
        card.addProperty("doctorName", str(sent, "name"));
        card.addProperty("professorTitle", str(sent, "professor"));
        if (sent.has("workTags")) card.add("workTags", sent.get("workTags").deepCopy());
        card.addProperty("fromDoctorId", str(doctor, "doctorId"));
        card.addProperty("pageUrl", page(sent, cardType.equals("ImagingExamination") ? "hospitalId" : ""));
        ChatActions.send(param(p, "fromAccountNo"), patientAccountNo, param(p, "groupNo"), card);
        return reply;
    }

    /** A drug sent from its instructions: the send is kept and its card (DrugInfo, at the doctor's own price if he set one) goes into the patient's chat. */
    private static JsonObject sendDrug(Map<String, String> p) {
        JsonObject drug = find("CYDrug", "drugId", param(p, "drugId")), reply = keepSend("DrugSend", drug, param(p, "toAccountNo"), p, null);
        if (!"ACK".equals(str(reply, "errorCode"))) return reply;
        JsonObject card = new JsonObject(), own = ownPrice(param(p, "fromAccountNo"), param(p, "drugId"));
        card.addProperty("businessType", "DrugInfo");
        for (String[] f : new String[][]{{"drugId", "drugId"}, {"drugName", "name"}, {"sepc", "spec"}, {"manuName", "supplier"}, {"pic", "pic"}}) card.addProperty(f[0], str(drug, f[1]));
        card.addProperty("unitPrice", str(own != null ? own : drug, "unitPrice"));
        card.addProperty("content", str(drug, "name"));
        ChatActions.send(param(p, "fromAccountNo"), param(p, "toAccountNo"), "", card);
        return reply;
    }

    /** A drug's instructions: those seeded for it, else its own record as the screen reads it (price its unitPrice, manufacturerName its supplier). */
    private static JsonObject drugInstruction(Map<String, String> p) {
        JsonObject reply = BackendStandIn.read("DrugInstruction", p, false), drug = find("CYDrug", "drugId", param(p, "drugId"));
        if (drug == null || reply.getAsJsonObject("drugInstruction").size() > 0) return reply;
        JsonObject instruction = drug.deepCopy();
        instruction.addProperty("price", str(drug, "unitPrice"));
        instruction.addProperty("manufacturerName", str(drug, "supplier"));
        reply.add("drugInstruction", instruction);
        return reply;
    }

    /** One of the doctor's common drugs, or null. */
    private static JsonObject commonDrug(String accountNo, String drugId) {
        for (JsonObject r : all("CommonDrug")) if (drugId.equals(str(r, "drugId")) && accountNo.equals(str(r, "fromAccountNo"))) return r;
        return null;
    }

    /** The efficacy tag ids a common drug is bound to (its efficacyId list). */
    private static List<String> boundTags(JsonObject drug) {
        List<String> ids = new ArrayList<>();
        if (drug != null && drug.has("efficacyId") && drug.get("efficacyId").isJsonArray()) for (JsonElement e : drug.getAsJsonArray("efficacyId")) ids.add(e.getAsString());
        return ids;
    }

    /** The doctor's efficacy tags, each selected (Y) when the drug named (one of his common drugs) is bound to it. */
    private static JsonObject efficacyTags(Map<String, String> p) {
        JsonObject reply = BackendStandIn.read("DoctorDrugEfficacyTags", p, false);
        List<String> bound = boundTags(commonDrug(param(p, "fromAccountNo"), param(p, "drugId")));
        for (JsonElement t : reply.getAsJsonArray("data")) t.getAsJsonObject().addProperty("selected", bound.contains(str(t.getAsJsonObject(), "efficacyId")) ? "Y" : "N");
        return reply;
    }

    /** A common drug bound to efficacy tags: to all those of efficacyIdStr (addDrugEfficacyTags), or one more or less (bindDrugEfficacyTags, opt add or del). */
    private static JsonObject bindTags(Map<String, String> p, boolean all) {
        JsonObject drug = commonDrug(param(p, "fromAccountNo"), param(p, "drugId"));
        if (drug == null) return BackendStandIn.envelope("FAIL", "药品不在常用药中");
        List<String> bound = all ? new ArrayList<>() : boundTags(drug);
        for (String id : param(p, all ? "efficacyIdStr" : "efficacyId").split(",")) {
            bound.remove(id);
            if ((all || !"del".equals(param(p, "opt"))) && !id.isEmpty()) bound.add(id);
        }
        JsonArray ids = new JsonArray();
        for (String id : bound) ids.add(id);
        drug.add("efficacyId", ids);
        drug.addProperty("efficacyTag", ids.size() > 0 ? 1 : 0);
        return ack("保存成功", null);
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

    /**
     * The consultation settings, each price item showing the value the doctor saved under its itemName; asked for one
     * patient (patientAccountNo), also the return-visit price last set for him ("" when none) and a tip naming the
     * price the others pay.
     */
    private static JsonObject consultSetting(Map<String, String> p) {
        JsonObject reply = BackendStandIn.read("DoctorConsultSetting", p, false);
        JsonObject saved = null;
        for (JsonObject r : all("ServiceSetting")) if (param(p, "doctorAccountNo").equals(str(r, "doctorAccountNo"))) saved = r;
        String usual = "", own = "";
        if (reply.has("services")) for (JsonElement s : reply.getAsJsonArray("services")) {
            String name = str(s.getAsJsonObject(), "itemName");
            if (saved != null && saved.has(name)) s.getAsJsonObject().addProperty("itemValue", str(saved, name));
            if (name.equals("returnVisitPrice")) usual = str(s.getAsJsonObject(), "itemValue");
        }
        if (saved != null && saved.has("openConsult")) reply.addProperty("openConsult", (int) num(str(saved, "openConsult"))); // the consultation switch, as he saved it with the prices
        reply.addProperty("rewardFreeChat", (int) num(str(find("Doctor", "accountNo", param(p, "doctorAccountNo")), "rewardFreeChat"))); // the doctor's switch, as his record keeps it
        if (param(p, "patientAccountNo").isEmpty()) return reply;
        for (JsonObject r : all("DoctorPatientReviewPrice")) {
            if (str(r, "fromAccountNo").equals(param(p, "doctorAccountNo")) && str(r, "patientAccountNo").equals(param(p, "patientAccountNo"))) own = str(r, "returnVisitPrice");
        }
        reply.addProperty("specialPrice", own);
        reply.addProperty("specialPriceTip", usual.isEmpty() ? "" : "未单独设置的患者按复诊咨询费" + usual + "元收取");
        return reply;
    }

    /**
     * A workplace's weekly slots (worktimeJson: week 1 Sunday..7 Saturday, ampm 1-3, work 1/0) become its fixed
     * work times (also its worktimes, the week grid of the workplace lists), its text and the next 14 days it shows,
     * each half-day working or not.
     */
    private static JsonObject weeklyWorktime(Map<String, String> p) {
        JsonObject place = find("Worktime", "placeId", param(p, "placeId"));
        if (place == null) return BackendStandIn.envelope("FAIL", "坐诊机构不存在");
        JsonArray slots;
        try {
            slots = com.google.gson.JsonParser.parseString(param(p, "worktimeJson")).getAsJsonArray();
        } catch (RuntimeException e) {
            return BackendStandIn.envelope("FAIL", "请选择坐诊时间");
        }
        String[] weekNames = {"", "周日", "周一", "周二", "周三", "周四", "周五", "周六"}, halves = {"", "上午", "下午", "晚上"};
        java.util.Set<String> working = new java.util.HashSet<>();
        JsonArray fixed = new JsonArray();
        StringBuilder text = new StringBuilder();
        for (JsonElement e : slots) {
            JsonObject slot = e.getAsJsonObject();
            if (!"1".equals(str(slot, "work"))) continue;
            int week = slot.get("week").getAsInt(), ampm = slot.get("ampm").getAsInt();
            working.add(week + "_" + ampm);
            JsonObject detail = new JsonObject();
            detail.addProperty("detailId", BackendStandIn.nextId++);
            detail.addProperty("week", week);
            detail.addProperty("ampm", String.valueOf(ampm));
            detail.addProperty("qty", (int) num(param(p, "qty")));
            detail.addProperty("cooperate", param(p, "cooperate"));
            detail.addProperty("export", 0);
            fixed.add(detail);
            text.append(text.length() == 0 ? "" : "、").append(weekNames[week]).append(halves[ampm]);
        }
        JsonArray days = new JsonArray();
        java.util.Calendar day = java.util.Calendar.getInstance();
        for (int i = 0; i < 14; i++, day.add(java.util.Calendar.DATE, 1)) {
            int weekday = day.get(java.util.Calendar.DAY_OF_WEEK);
            JsonObject date = new JsonObject();
            date.addProperty("date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
            date.addProperty("weekday", weekday);
            date.addProperty("weekName", weekNames[weekday]);
            JsonArray ampms = new JsonArray();
            for (int a = 1; a <= 3; a++) {
                JsonObject half = new JsonObject();
                half.addProperty("ampm", a);
                half.addProperty("cycle", 1);
                half.addProperty("working", working.contains(weekday + "_" + a) ? 1 : 0);
                ampms.add(half);
            }
            date.add("ampms", ampms);
            days.add(date);
        }
        place.add("fixedWorktimes", fixed);
        place.add("worktimes", fixed.deepCopy());
        place.add("details", days);
        place.addProperty("worktime", text.toString());
        for (String f : new String[]{"qty", "price", "cooperate"}) place.addProperty(f, param(p, f));
        place.addProperty("overtimeClinic", (int) num(param(p, "overtimeClinic")));
        place.addProperty("guideline", param(p, "memo"));
        return ack("排班设置成功", null);
    }
}
