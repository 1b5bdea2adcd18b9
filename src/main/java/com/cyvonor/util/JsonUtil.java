package com.cyvonor.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.cyvonor.model.AIChatMessage;
import com.cyvonor.model.CaseShare;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.Order;
import com.cyvonor.model.VedioTime;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields, so callers share no state between calls.
 */
public class JsonUtil {

    /**
     * Returns an empty string, not "[]", for a null or empty list. Each drug's name is written
     * under both drugName and name. Null strings become "" and null discount and level numbers
     * become 0. The input drugs are changed too: each one gets the normalized specialUsage written
     * back.
     */
    public static String getDrugJson(List<Drug> drugList){
        if(drugList == null || drugList.size() <= 0) return "";

        JSONArray array = new JSONArray();
        for(Drug drug : drugList){
            // A JSONException drops only the current drug; the others are still added to the
            // array.
            try {
                JSONObject jo = new JSONObject();
                jo.put("drugId", drug.getDrugId());
                jo.put("drugName", drug.getDrugName());
                jo.put("name", drug.getDrugName());
                jo.put("spec", drug.getSpec() != null ? drug.getSpec() : "");
                jo.put("unitPrice", drug.getUnitPrice());
                jo.put("unit", drug.getUnit() != null ? drug.getUnit() : "");
                jo.put("supplier", drug.getSupplier() != null ? drug.getSupplier() : "");
                jo.put("qty", drug.getQty());
                jo.put("opt", drug.getOpt());
                jo.put("usage", drug.getUsage() != null ? drug.getUsage() : "");
                jo.put("dosage", drug.getDosage() != null ? drug.getDosage() : "");

                //special
                String specialUsage = drug.getSpecialUsage();
                // Half-width commas are turned into full-width ones, so the split below sees one
                // separator kind; for example "A,B" becomes "A，B".
                specialUsage = specialUsage != null ? specialUsage : "";
                specialUsage = specialUsage.replaceAll(",","，");
                String[] arr = null;
                // Only the first segment is kept for now, and arr is held so the second segment
                // can be restored below when no dose phrase replaces it.
                if(specialUsage.indexOf("，") >= 0){
                    arr = specialUsage.split("，");
                    if(arr.length > 1){ //organize specialUsage
                        specialUsage = arr[0];
                    }
                }
                // When takeTimes is set, the dose phrase takes the place of the old second
                // segment. Because the string was cut back to its first segment above, calling
                // this again on the same drugs does not stack phrases: "A，每次2片(粒)" is cut to "A"
                // and then rebuilt to the same text.
                if(drug.getTakeTimes() != null){//补上takeTimes
                    // A null takeUnit falls back to the literal 片(粒) here, but the takeUnit key
                    // below is still written as "" for null.
                    String takeUnit = drug.getTakeUnit() != null ? drug.getTakeUnit() : "片(粒)";
                    String takeTimesStr = drug.getTakeTimes() + "";
                    // Drops a trailing ".0" from the number's text, so 2.0 is shown as "2" while
                    // 1.5 stays "1.5".
                    if(takeTimesStr != null && takeTimesStr.endsWith(".0")){
                        takeTimesStr = takeTimesStr.substring(0, takeTimesStr.indexOf(".0"));
                    }
                    String takeTimesInfo = "";
                    // With the 适量 unit the count is ignored and the phrase is just 每次 plus the
                    // unit.
                    if(takeUnit.equals("适量")){
                        takeTimesInfo = "每次" + takeUnit;//每次适量
                    } else if(UtilString.isNotBlank(takeTimesStr) && !takeTimesStr.equals("0")){
                        takeTimesInfo = "每次" + takeTimesStr + "" + takeUnit;
                    }
                    // Worked case: specialUsage "A，B" with takeTimes 2.0 and a null takeUnit gives
                    // "A，每次2片(粒)". The dose phrase replaces B.
                    if(UtilString.isNotBlank(takeTimesInfo)){
                        if(specialUsage.equals("")){
                            specialUsage = takeTimesInfo;
                        }else{
                            specialUsage += "，" + takeTimesInfo;
                        }
                    }

                }else if(arr != null && arr.length > 1){ //repair specialUsage
                    specialUsage = specialUsage + "，" + arr[1];
                }
                // Writes the rebuilt text back onto the caller's Drug, so later reads of that
                // object see the same value that went into the JSON.
                drug.setSpecialUsage(specialUsage);

                jo.put("specialUsage", specialUsage);
                jo.put("takeway", drug.getTakeway() != null ? drug.getTakeway() : "");
                jo.put("takeUnit", drug.getTakeUnit() != null ? drug.getTakeUnit() : "");

                // The discount and level fields fall back to 0 (and 0d for the rate) so the
                // receiver always gets a number, never a missing key.
                jo.put("discounted", drug.getDiscounted() != null ? drug.getDiscounted() : 0);
                jo.put("discountQty", drug.getDiscountQty() != null ? drug.getDiscountQty() : 0);
                jo.put("discountRate", drug.getDiscountRate() != null ? drug.getDiscountRate() : 0d);

                jo.put("drugLevel", drug.getDrugLevel() != null ? drug.getDrugLevel() : 0);
                jo.put("drugLevelName", drug.getDrugLevelName() != null ? drug.getDrugLevelName() : "");

                array.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Produces compact JSON array text with one object per drug that was serialized without
        // error.
        return array.toString();

    }

    /**
     * Writes only drugId, drugName and qty for each drug, and returns "" for a null or empty list.
     * It does not touch specialUsage.
     */
    public static String getDrugSimpleJson(List<Drug> drugList){
        if(drugList == null || drugList.size() <= 0) return "";

        JSONArray array = new JSONArray();
        for(Drug drug : drugList){
            try {
                JSONObject jo = new JSONObject();
                jo.put("drugId", drug.getDrugId());
                jo.put("drugName", drug.getDrugName());
                jo.put("qty", drug.getQty());

                array.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return array.toString();

    }

    /**
     * Writes each medicine's stored values as they are, with none of the specialUsage rebuilding
     * done for Drug. Only the discount, level, lockUsage, takeUnit, specialUsage and takeway
     * values are defaulted. For name, spec, usage or dosage, a null value leaves that key out of
     * the object, because JSONObject.put removes a key whose value is null.
     */
    public static String getMedicineJson(List<Medicine> medicineList){
        if(medicineList == null || medicineList.size() <= 0) return "";

        JSONArray array = new JSONArray();
        for(Medicine medicine : medicineList){
            try {
                JSONObject jo = new JSONObject();

                jo.put("drugId", medicine.getDrugId());
                jo.put("name", medicine.getName());
                // The spec value is written under the key as spelled here; readers of this JSON
                // must use the same spelling.
                jo.put("sepc", medicine.getSpec());
                jo.put("qty", medicine.getQty());
                jo.put("usage", medicine.getUsage());
                jo.put("dosage", medicine.getDosage());
                jo.put("takeUnit", medicine.getTakeUnit() != null ? medicine.getTakeUnit() : "");

                jo.put("specialUsage", medicine.getSpecialUsage() != null ? medicine.getSpecialUsage() : "");
                jo.put("takeway", medicine.getTakeway() != null ? medicine.getTakeway() : "");
                jo.put("lockUsage", medicine.getLockUsage() != null ? medicine.getLockUsage() : 0);

                jo.put("drugLevel", medicine.getDrugLevel() != null ? medicine.getDrugLevel() : 0);
                jo.put("drugLevelName", medicine.getDrugLevelName() != null ? medicine.getDrugLevelName() : "");

                jo.put("discounted", medicine.getDiscounted() != null ? medicine.getDiscounted() : 0);
                jo.put("discountQty", medicine.getDiscountQty() != null ? medicine.getDiscountQty() : 0);
                jo.put("discountRate", medicine.getDiscountRate() != null ? medicine.getDiscountRate() : 0d);

                array.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return array.toString();
    }



    /**
     * Always returns a list and never null: an empty list for null or empty input, otherwise one
     * converted Medicine per Drug, in order. Its behaviour matches transferToMedicine.
     */
    public static List<Medicine> getMedicineFromDrug(List<Drug> drugList){
        List<Medicine> medicineList = new ArrayList<Medicine>();
        if(drugList != null && drugList.size() > 0){
            for(Drug drug : drugList){
                medicineList.add(genMedicineFromDrug(drug));
            }
        }
        return  medicineList;

    }

    /**
     * Copies a Drug into a new Medicine field by field. Only spec is defaulted, to ""; other nulls
     * are copied as they are. A null drug throws NullPointerException.
     */
    public static Medicine genMedicineFromDrug(Drug drug) {
        Medicine medicine = new Medicine();
        medicine.setName(drug.getDrugName());

        // The numeric id becomes text by string concatenation, so a null id becomes the text
        // "null".
        medicine.setDrugId("" + drug.getDrugId());
        medicine.setUsage(drug.getUsage());
        medicine.setDosage(drug.getDosage());
        medicine.setUnit(drug.getUnit());
        medicine.setUnitPrice(drug.getUnitPrice());
        medicine.setSalePrice(drug.getSalePrice());
        medicine.setSupplier(drug.getSupplier());
        medicine.setSpec(drug.getSpec() != null ? drug.getSpec() : "");
        medicine.setPinYin(drug.getPinyin());
        medicine.setQty(drug.getQty());
        medicine.setPar(drug.getPar());
        medicine.setTakeUnit(drug.getTakeUnit());
        medicine.setSpecialUsage(drug.getSpecialUsage());

        medicine.setLockUsage(drug.getLockUsage());

        medicine.setTakeway(drug.getTakeway());
        //折扣信息
        medicine.setDiscounted(drug.getDiscounted());
        medicine.setDiscountQty(drug.getDiscountQty());
        medicine.setDiscountRate(drug.getDiscountRate());
        medicine.setPlatformPrice(drug.getPlatformPrice());
        medicine.setCustomPrice(drug.getCustomPrice());
        medicine.setStockQty(drug.getStockQty());
        medicine.setOffshelfRelated(drug.getOffshelfRelated());

        //组套限购
        medicine.setBuyLimit(drug.getBuyLimit());

        //抗菌素
        medicine.setDrugLevel(drug.getDrugLevel());
        medicine.setDrugLevelName(drug.getDrugLevelName());

        medicine.setTakeTimes(drug.getTakeTimes());

        //跨境通
        medicine.setOverseas(drug.getOverseas());
        medicine.setKljChangeRate(drug.getKljChangeRate());

        return medicine;
    }

    /**
     * Builds a Drug from a Medicine. Most text fields are defaulted to "", and lockUsage and par
     * default to 0. salePrice, pinyin, stockQty, offshelfRelated and overseas are not copied, so a
     * Drug to Medicine to Drug round trip does not keep them.
     */
    public static Drug genDrugFromMedicine(Medicine medicine) {
        Drug drug = new Drug();
        drug.setDrugName(medicine.getName());
        drug.setDrugId(medicine.getDrugId());
        // A missing unit price becomes 0.0, so Drug price arithmetic never sees null here.
        Double unitPrice = medicine.getUnitPrice() != null ? medicine.getUnitPrice() : Double.valueOf(0);
        drug.setUnitPrice(unitPrice);
        drug.setSpec(medicine.getSpec() != null ? medicine.getSpec() : "");
        drug.setSupplier(medicine.getSupplier() != null ? medicine.getSupplier() : "");
        drug.setUsage(medicine.getUsage() != null ? medicine.getUsage() : "");
        drug.setDosage(medicine.getDosage() != null ? medicine.getDosage() : "");
        String specialUsage = medicine.getSpecialUsage() != null ? medicine.getSpecialUsage() : "";
        drug.setSpecialUsage(specialUsage);// 特殊用法
        // When usage is blank, usage and dosage are taken from the first two comma segments of
        // specialUsage. For example, "X,Y" gives usage X and dosage Y. The Drug's own specialUsage
        // keeps the original text, since it was stored before the commas were replaced.
        if(UtilString.isBlank(drug.getUsage()) && UtilString.isNotBlank(specialUsage)){ //从特殊用法拆出用法和用量
            specialUsage = specialUsage.replaceAll(",", "，");
            String[] arr = specialUsage.split("，");
            if(arr != null && arr.length > 1) {
                drug.setUsage(arr[0]);
                drug.setDosage(arr[1]);
            }
        }
        drug.setLockUsage(medicine.getLockUsage() != null ? medicine.getLockUsage() : 0);
        drug.setUnit(medicine.getUnit() != null ? medicine.getUnit() : "");
        // qty and takeUnit are copied without defaults, so null stays null.
        drug.setQty(medicine.getQty());
        drug.setPar(medicine.getPar() != null ? medicine.getPar() : 0);
        drug.setTakeUnit(medicine.getTakeUnit());// 单位
        drug.setTakeway(medicine.getTakeway() != null ? medicine.getTakeway() : "");
        drug.setTakeTimes(medicine.getTakeTimes() != null ? medicine.getTakeTimes() : null);
        //折扣信息
        drug.setDiscounted(medicine.getDiscounted());
        drug.setDiscountQty(medicine.getDiscountQty());
        drug.setDiscountRate(medicine.getDiscountRate());
        drug.setPlatformPrice(medicine.getPlatformPrice());
        drug.setCustomPrice(medicine.getCustomPrice());
        drug.setBuyLimit(medicine.getBuyLimit());

        //抗菌素
        drug.setDrugLevel(medicine.getDrugLevel());
        drug.setDrugLevelName(medicine.getDrugLevelName());

        drug.setKljChangeRate(medicine.getKljChangeRate());
        return drug;
    }

    /**
     * Fills a CaseShare inside one try block, so the first exception stops the filling and a
     * partly filled object is still returned. pics, thumbnails and doctor are read with
     * getJSONArray or getJSONObject, which throw when the key is absent; tags is checked with has
     * first. Blank picture, thumbnail and tag entries are skipped.
     */
    public static CaseShare genCaseShare(JSONObject jsonObject){

        CaseShare caseShare = new CaseShare();

        try {
            // Missing numeric keys give null, while missing string keys give "", as the getField
            // readers below define.
            caseShare.setCaseId(getFieldLongValue("caseId", jsonObject));
            caseShare.setDoctorId(getFieldLongValue("doctorId", jsonObject));
            caseShare.setTitle(getFieldStringValue("title", jsonObject));
            caseShare.setContent(getFieldStringValue("content", jsonObject));
            caseShare.setStatus(getFieldStringValue("status", jsonObject));
            caseShare.setCaseType(getFieldStringValue("caseType", jsonObject));
            caseShare.setPublishDate(getFieldStringValue("publishDate", jsonObject));
            caseShare.setShareUrl(getFieldStringValue("shareUrl", jsonObject));
            caseShare.setCommentNum(getFieldLongValue("commentNum", jsonObject));
            caseShare.setLikeNum(getFieldIntValue("likeNum", jsonObject));
            caseShare.setFavorited(getFieldIntValue("favorited", jsonObject));
            caseShare.setFollowed(getFieldIntValue("followed", jsonObject));
            caseShare.setMine(getFieldIntValue("mine", jsonObject));
            caseShare.setGood(getFieldIntValue("good", jsonObject));

            // If pics is absent, this line throws, and thumbnails, tags and doctor are never set.
            JSONArray pics = jsonObject.getJSONArray("pics");
            List<String> picList = new ArrayList<String>();
            if(pics != null && pics.length() > 0){
                for(int i = 0; i < pics.length(); i++){
                    if(UtilString.isBlank(pics.getString(i))) continue;
                    picList.add(pics.getString(i));
                }
            }
            caseShare.setPics(picList);
            JSONArray thumbnails = jsonObject.getJSONArray("thumbnails");
            List<String> thumbnailList = new ArrayList<String>();
            if(thumbnails != null && thumbnails.length() > 0){
                for(int i = 0; i < thumbnails.length(); i++){
                    if(UtilString.isBlank(thumbnails.getString(i))) continue;
                    thumbnailList.add(thumbnails.getString(i));
                }
            }
            caseShare.setThumbnails(thumbnailList);

            List<String> tagList = new ArrayList<String>();

            if(jsonObject.has("tags")){
                JSONArray tags = jsonObject.getJSONArray("tags");
                if(tags != null && tags.length() > 0){
                    for(int i = 0; i < tags.length(); i++){
                        if(UtilString.isBlank(tags.getString(i))) continue;
                        tagList.add(tags.getString(i));
                    }
                }
            }
            caseShare.setTags(tagList);
            // The nested doctor object is re-serialized to text and mapped onto Doctor with Gson,
            // so the Doctor field names must match the JSON keys.
            Doctor doctor = new Gson().fromJson(jsonObject.getJSONObject("doctor").toString(),Doctor.class);
            caseShare.setDoctor(doctor);

        }catch(Exception e){
            e.printStackTrace();
        }

        return  caseShare;
    }

    /**
     * Returns null when the key is absent, the value cannot be read as a long, or jsonObject is
     * null, because the NullPointerException from has is caught too.
     */
    public static Long getFieldLongValue(String field, JSONObject jsonObject){
        try{
            if(jsonObject.has(field)) return jsonObject.getLong(field);
        }catch(Exception e){}
        return  null;
    }

    /**
     * Returns "" rather than null when the key is absent or reading fails, so callers can use the
     * result without a null check.
     */
    public static String getFieldStringValue(String field, JSONObject jsonObject){
        try{
            if(jsonObject.has(field)) return jsonObject.getString(field);
        }catch(Exception e){}
        return  "";
    }

    /**
     * Same rules as getFieldLongValue, but for int: null on absence or failure.
     */
    public static Integer getFieldIntValue(String field, JSONObject jsonObject){
        try{
            if(jsonObject.has(field)) return jsonObject.getInt(field);
        }catch(Exception e){}
        return  null;
    }

    /**
     * Defaults to false, unlike getJsonBoolean, which returns null for the same input.
     */
    public static Boolean getFieldBooleanValue(String field, JSONObject jsonObject){
        try{
            if(jsonObject.has(field)) return jsonObject.getBoolean(field);
        }catch(Exception e){}
        return  false;
    }

    /**
     * Same behaviour as getMedicineFromDrug: an empty list for null or empty input.
     */
    public static List<Medicine> transferToMedicine(List<Drug> drugs){
        List<Medicine> medicineList = new ArrayList<Medicine>();
        if(drugs != null && drugs.size() > 0){
            for(Drug drug : drugs){
                medicineList.add(genMedicineFromDrug(drug));
            }
        }
        return medicineList;
    }

    /**
     * Returns "" for a null object, a blank key, an absent key or a read failure. Only failures
     * are printed, so an absent key is silent.
     */
    public static String getJsonStr(JSONObject jsonObject, String key){
        try{
            if(jsonObject == null || UtilString.isBlank(key)) return "";

            if(jsonObject.has(key)){
                return jsonObject.getString(key);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The getJson readers for numbers, booleans and arrays return null for a null object, a blank
     * key, an absent key, or a value that cannot be read as the asked type, and they print
     * nothing.
     */
    public static Double getJsonDouble(JSONObject jsonObject, String key){
        try{
            if(jsonObject == null || UtilString.isBlank(key)) return null;

            if(jsonObject.has(key)){
                return jsonObject.getDouble(key);
            }
        }catch (Exception e){

        }
        return null;
    }

    public static Integer getJsonInt(JSONObject jsonObject, String key){
        try{
            if(jsonObject == null || UtilString.isBlank(key)) return null;

            if(jsonObject.has(key)){
                return jsonObject.getInt(key);
            }
        }catch (Exception e){

        }
        return null;
    }

    public static Long getJsonLong(JSONObject jsonObject, String key){
        try{
            if(jsonObject == null || UtilString.isBlank(key)) return null;

            if(jsonObject.has(key)){
                return jsonObject.getLong(key);
            }
        }catch (Exception e){

        }
        return null;
    }

    public static Boolean getJsonBoolean(JSONObject jsonObject, String key){
        try{
            if(jsonObject == null || UtilString.isBlank(key)) return null;

            if(jsonObject.has(key)){
                return jsonObject.getBoolean(key);
            }
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Also gives null when the key holds something that is not an array.
     */
    public static JSONArray getJsonArray(JSONObject jsonObject, String key){
        try{
            if(jsonObject == null || UtilString.isBlank(key)) return null;

            if(jsonObject.has(key)){
                return jsonObject.getJSONArray(key);
            }
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Builds an Order from quick-consult JSON. Every field is read through getJsonStr except
     * avail, which is an Integer. A null data object gives an Order with "" strings and a null
     * avail, not a null result.
     */
    public static Order parseQuickOrderJson(JSONObject data){
        try{
            Order order = new Order();
            order.setOrderId(JsonUtil.getJsonStr(data,"orderId"));
            order.setOrderNo(JsonUtil.getJsonStr(data,"orderNo"));
            order.setOrderType(JsonUtil.getJsonStr(data,"orderType"));
            order.setStatus(JsonUtil.getJsonStr(data,"status"));
            order.setStatusName(JsonUtil.getJsonStr(data,"statusName"));
            order.setPrice(JsonUtil.getJsonStr(data,"price"));
            order.setOrderDate(JsonUtil.getJsonStr(data,"orderDate"));
            order.setFullName(JsonUtil.getJsonStr(data,"fullName"));
            order.setSex(JsonUtil.getJsonStr(data,"sex"));
            order.setBirthday(JsonUtil.getJsonStr(data,"birthday"));
            order.setAgeInfo(JsonUtil.getJsonStr(data,"ageInfo"));
            order.setChiefComplain(JsonUtil.getJsonStr(data,"chiefComplain"));
            order.setDoctorId(getJsonStr(data, "doctorId"));
            order.setQuickConsultType(getJsonStr(data,"quickConsultType"));
            order.setQuickConsultEndDate(getJsonStr(data,"quickConsultEndDate"));
            order.setDeptId(getJsonStr(data,"deptId"));
            order.setDeptName(getJsonStr(data,"deptName"));
            order.setAvail(getJsonInt(data, "avail"));
            return order;
        }catch (Exception e){

        }
        return null;
    }

    /**
     * Shortens a drug name: it cuts at the first "(", then, if spaces remain, takes the last
     * non-blank word. For example, "Brand Generic(10mg)" becomes "Brand Generic" and then
     * "Generic". A null name gives "".
     */
    public static String drugShortName(String drugName){
        String dname = drugName != null ? drugName : "";
        if(dname.indexOf("(") >= 0){
            dname = dname.substring(0, dname.indexOf("("));
        }
        if(dname.indexOf(" ") >= 0){
            String[] dnames = dname.split(" ");
            // Walks backward so the last non-blank token wins; empty tokens from repeated spaces
            // are skipped by the trim check.
            for(int i = dnames.length - 1; i >= 0; i--){
                dname = dnames[i];
                if(dname != null && !dname.trim().equals("")){
                    break;
                }
            }
        }
        return dname.trim();
    }

    /**
     * Parses one server drug object into a Medicine. drugId is required: getString throws when it
     * is absent, and that JSONException, like any wrong-typed value, makes the whole result null.
     * Only JSONException is caught, so jsonOrder must not be null. Key order matters: drugName
     * overrides name, supplier overrides manufacturerName, and usage overrides the specialUsage
     * copy.
     */
    public static Medicine genMedicine(JSONObject jsonOrder){
        Medicine medicine = null;

        try{
            medicine = new Medicine();
            //扩展星级字段
            if(jsonOrder.has("commissionStar")){
                medicine.setStar(jsonOrder.getInt("commissionStar"));
            }
            if(jsonOrder.has("pageUrl")){
                medicine.setPageUrl(jsonOrder.getString("pageUrl"));
            }
            if(jsonOrder.has("overseas")){
                medicine.setOverseas(jsonOrder.getInt("overseas"));
            }
            if(jsonOrder.has("highProfit")){
                medicine.setHighProfit(jsonOrder.getInt("highProfit"));
            }
            // An absent availCustomPrice defaults to 1, the only field here given a non-null
            // default.
            if(jsonOrder.has("availCustomPrice")){
                medicine.setAvailCustomPrice(jsonOrder.getInt("availCustomPrice"));
            }else {
                medicine.setAvailCustomPrice(1);
            }
            if(jsonOrder.has("commissionNewStarV2")){
                medicine.setStarV2(jsonOrder.getDouble("commissionNewStarV2"));
            }
            if(jsonOrder.has("name")){
                medicine.setName(jsonOrder.getString("name"));
            }
            // Checked after name, so when both keys are present the drugName value is kept.
            if(jsonOrder.has("drugName")){
                medicine.setName(jsonOrder.getString("drugName"));
            }
            medicine.setDrugId(jsonOrder.getString("drugId"));
            if(jsonOrder.has("spec")){
                medicine.setSpec(jsonOrder.getString("spec"));
            }
            if(jsonOrder.has("unit")){
                medicine.setUnit(jsonOrder.getString("unit"));
            }
            if(jsonOrder.has("manufacturerName")){
                medicine.setSupplier(jsonOrder.getString("manufacturerName"));
            }
            // Checked after manufacturerName, so supplier wins when both are present.
            if(jsonOrder.has("supplier")){
                medicine.setSupplier(jsonOrder.getString("supplier"));
            }
            if(jsonOrder.has("unitPrice")){
                medicine.setUnitPrice(jsonOrder.getDouble("unitPrice"));//钱
            }
            if(jsonOrder.has("pic")){
                medicine.setPic(jsonOrder.getString("pic"));
            }
            if(jsonOrder.has("par")){
                medicine.setPar(jsonOrder.getInt("par"));//倍数
            }
            if(jsonOrder.has("stockQty")){ //库存数量
                medicine.setStockQty(jsonOrder.getInt("stockQty"));
            }
            if(jsonOrder.has("qty")){
                medicine.setQty(jsonOrder.getInt("qty"));//数量
            }
            if(jsonOrder.has("buyLimit")){ //组套限购
                medicine.setBuyLimit(jsonOrder.getInt("buyLimit"));
            }
            if(jsonOrder.has("takeUnit")){
                medicine.setTakeUnit(jsonOrder.getString("takeUnit"));//单位
            }
            if(jsonOrder.has("takeway")){
                medicine.setTakeway(jsonOrder.getString("takeway"));
            }

            if(jsonOrder.has("drugLevel")){ //抗菌素
                medicine.setDrugLevel(jsonOrder.getInt("drugLevel"));
            }
            if(jsonOrder.has("drugLevelName")){ //抗菌素
                medicine.setDrugLevelName(jsonOrder.getString("drugLevelName"));
            }

            //延迟发货提醒
            if(jsonOrder.has("deliveryDelayTip")){
                medicine.setDeliveryDelayTip(jsonOrder.getString("deliveryDelayTip"));
            }

            if(jsonOrder.has("takeTimes")){
                medicine.setTakeTimes(jsonOrder.getDouble("takeTimes"));//take times
            }

            // Starts as "" so that, without a specialUsage key, parseTakeTimes gets blank input
            // and returns null.
            String specialUsage = "";
            if(jsonOrder.has("specialUsage")){
                specialUsage = jsonOrder.getString("specialUsage");
                medicine.setSpecialUsage(specialUsage != null ? specialUsage : "");//special Usage
                // specialUsage is also copied into usage as a fallback; the usage key read further
                // down replaces it when present.
                medicine.setUsage(specialUsage != null ? specialUsage : "");
            }
            //根据specialUsage 组合takeTimes
            try{
                // Only fills takeTimes when the JSON had none, deriving it from text in the form
                // that getDrugJson writes, such as "A，每次2片(粒)".
                if(medicine.getTakeTimes() == null){
                    medicine.setTakeTimes(parseTakeTimes(specialUsage));
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            if(jsonOrder.has("lockUsage")){
                medicine.setLockUsage(jsonOrder.getInt("lockUsage"));
            }

            // Must stay after the specialUsage block so that a real usage value takes precedence
            // over the fallback copy.
            if(jsonOrder.has("usage")){
                medicine.setUsage(jsonOrder.getString("usage"));
            }

            if(jsonOrder.has("dosage")){
                medicine.setDosage(jsonOrder.getString("dosage"));
            }

            //折扣
            if(jsonOrder.has("discounted")){
                medicine.setDiscounted(jsonOrder.getInt("discounted"));
            }
            if(jsonOrder.has("discountRate")){
                medicine.setDiscountRate(jsonOrder.getDouble("discountRate"));
            }
            if(jsonOrder.has("discountQty")){
                medicine.setDiscountQty(jsonOrder.getInt("discountQty"));
            }
            if(jsonOrder.has("offshelfRelated")){
                medicine.setOffshelfRelated(jsonOrder.getInt("offshelfRelated"));
            }

            if(jsonOrder.has("platformPrice")){
                medicine.setPlatformPrice(jsonOrder.getDouble("platformPrice"));
            }

            if(jsonOrder.has("customPrice")){
                medicine.setCustomPrice(jsonOrder.getDouble("customPrice"));
            }

            if(jsonOrder.has("clinicPrice")){ // 诊所价格
                medicine.setClinicPrice(jsonOrder.getDouble("clinicPrice"));
            }

            if(jsonOrder.has("bidPrice")){ // 议价
                medicine.setBidPrice(jsonOrder.getDouble("bidPrice"));
            }

            if(jsonOrder.has("indications")){ //适应症
                medicine.setIndications(jsonOrder.getString("indications"));
            }

        }catch (JSONException e){
            e.printStackTrace();
            return null;
        }

        return medicine;
    }

    /**
     * Reads the per-dose count back out of specialUsage text. It needs the 每次 marker somewhere in
     * the text, turns full-width commas into half-width ones, and then always uses the second
     * segment, whatever UtilString.getNumberFromStr extracts from it. For example, "A，每次2片" gives
     * segment "每次2片", and whatever number is read from it is turned into a Double.
     */
    public static Double parseTakeTimes(String specialUsage){
        try{
            if(UtilString.isNotBlank(specialUsage) && specialUsage.indexOf("每次") >=0){
                specialUsage = specialUsage.replaceAll("，",",");
                String[] arr = specialUsage.split(",");
                // Text with no comma has one segment and yields null, even if it contains the
                // marker.
                if(arr != null && arr.length > 1){
                    String times = arr[1];
                    times = UtilString.getNumberFromStr(times);
                    if(times != null && times.endsWith(".0")){
                        times = times.substring(0, times.indexOf(".0"));
                    }
                    // A null or non-numeric extraction makes Double.valueOf throw; the catch below
                    // turns that into a null result.
                    return Double.valueOf(times);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds an AIChatMessage from message JSON. For the image content type, the content text is
     * parsed as a JSON array of parts. Text parts are ignored, and image_url parts holding inline
     * base64 data are decoded into Bitmaps. The message is returned even if that parsing fails,
     * with content left as the raw text.
     */
    public static AIChatMessage genAIChatMessage(JSONObject json){
        AIChatMessage aiChatMessage = new AIChatMessage();
        aiChatMessage.setContent(JsonUtil.getJsonStr(json, "content"));
        aiChatMessage.setRole(JsonUtil.getJsonStr(json, "role"));
        aiChatMessage.setContentType(JsonUtil.getJsonStr(json, "contentType"));
        aiChatMessage.setChatSessionId(JsonUtil.getJsonLong(json, "chatSessionId"));
        aiChatMessage.setQaid(JsonUtil.getJsonLong(json, "qaid"));
        aiChatMessage.setStatus(JsonUtil.getJsonInt(json, "status"));
        aiChatMessage.setCreateDate(JsonUtil.getJsonStr(json, "createDate"));

        // Only the image content type triggers decoding; for other types no bitmap map is set.
        if(aiChatMessage.getContentType()!= null && aiChatMessage.getContentType().equals("image")){
            Map<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();
            try{
                JSONArray arr = new JSONArray(aiChatMessage.getContent());
                if(arr != null && arr.length() > 0){
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject obj = arr.getJSONObject(i);
                        String type = obj.getString("type");
                        if(type.equals("text")){
                            //不处理文本！
                        } else if(type.equals("image_url")){
                            JSONObject image_url = obj.getJSONObject("image_url");
                            String url = image_url.getString("url");
                            if(UtilString.isNotBlank(url)){
                                Long startTime = new Date().getTime();
                                // 只解码非http的base64图片
                                if(url.indexOf("http") < 0 && url.indexOf("base64") >= 0){
                                    // Bitmaps are keyed by the MD5 of the full URL string, so two
                                    // identical images share one entry and the later put replaces
                                    // the earlier one.
                                    bitmapMap.put(ScreenUtil.getMD5(url), BitmapUtil.base64ToBitmap(url));
                                }
                                // Logs the elapsed milliseconds for every non-blank URL, including
                                // http ones that were skipped.
                                Log.e("PictureFile==", "" + (new Date().getTime() - startTime));
                            }

                        }
                    }
                }

                // Set only after the whole array is processed; an exception on any part leaves the
                // message without this map.
                aiChatMessage.setBitmapList(bitmapMap);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return aiChatMessage;

    }

    /**
     * Maps a video time-slot JSON object field by field. Absent keys give null numbers and ""
     * strings, and a null jsonObject gives a VedioTime with all fields at those defaults.
     */
    public static VedioTime genVedioTime(JSONObject jsonObject){
        VedioTime vedioTime = new VedioTime();
        vedioTime.setDetailId(JsonUtil.getJsonLong(jsonObject, "detailId"));
        vedioTime.setPrice(JsonUtil.getJsonDouble(jsonObject, "price"));
        vedioTime.setInternalMin(JsonUtil.getJsonInt(jsonObject, "internalMin"));
        vedioTime.setWorkDate(JsonUtil.getJsonStr(jsonObject, "workDate"));
        vedioTime.setWeekName(JsonUtil.getJsonStr(jsonObject, "weekName"));
        vedioTime.setActive(JsonUtil.getJsonInt(jsonObject, "active"));
        vedioTime.setStatus(JsonUtil.getJsonInt(jsonObject, "status"));
        vedioTime.setStartTime(JsonUtil.getJsonStr(jsonObject, "startTime"));
        vedioTime.setEndTime(JsonUtil.getJsonStr(jsonObject, "endTime"));
        vedioTime.setOrderId(JsonUtil.getJsonLong(jsonObject, "orderId"));

        return vedioTime;
    }

}
