// Part of the backend stand-in (BackendStandIn): the server work of articles, guidelines, cases, favourites,
// patient notices, reviews and addresses, and of the profile's expertise, material requests and promotions, computed
// from their records.
package backend;

import static backend.RecordLookup.ack;
import static backend.RecordLookup.all;
import static backend.RecordLookup.find;
import static backend.RecordLookup.param;
import static backend.RecordLookup.str;
import static backend.RecordLookup.where;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ArticleActions {

    private ArticleActions() {
    }

    /** The Mine → 收藏 lists: action, favoriteType, the entity favourited, its id field, the reply's list key. */
    private static final String[][] FAVORITES = {
            {"getFavoriteArticles", "article", "Article", "articleId", "articles"},
            {"getFavoriteCaseShares", "caseShare", "CaseShare", "caseId", "caseShares"},
            {"getFavoriteMedGuides", "medGuide", "MedGuide", "guideId", "favorites"},
            {"getFavoriteDiseaseManual", "manual", "DiseaseManual", "manualId", "favorites"},
    };

    static void register() {
        BackendStandIn.ACTIONS.put("addFavorite", ArticleActions::addFavorite);
        BackendStandIn.ACTIONS.put("delFavorite", ArticleActions::delFavorite);
        BackendStandIn.ACTIONS.put("isDoctorFavorite", p -> favorited(ack("", null), p, param(p, "favoriteType"), param(p, "objectId")));
        for (String[] f : FAVORITES) BackendStandIn.ACTIONS.put(f[0], p -> favorites(p, f));
        BackendStandIn.ACTIONS.put("getArticleJson", ArticleActions::article);
        BackendStandIn.ACTIONS.put("saveArticle", ArticleActions::saveArticle);
        BackendStandIn.ACTIONS.put("saveArticleV2", ArticleActions::saveArticle);
        BackendStandIn.ACTIONS.put("getDoctorArticlesV2", ArticleActions::doctorArticles);
        BackendStandIn.ACTIONS.put("searchManual", ArticleActions::searchManual);
        BackendStandIn.ACTIONS.put("getMedGuideDetail", ArticleActions::medGuideDetail);
        BackendStandIn.ACTIONS.put("getJournalList", ArticleActions::journals);
        BackendStandIn.ACTIONS.put("loadCaseShareList", ArticleActions::cases);
        BackendStandIn.ACTIONS.put("getDoctorCaseShareList", ArticleActions::doctorCases);
        BackendStandIn.ACTIONS.put("likeCaseShare", p -> like(p, true));
        BackendStandIn.ACTIONS.put("unlikeCaseShare", p -> like(p, false));
        BackendStandIn.ACTIONS.put("saveCaseShare", ArticleActions::saveCase);
        BackendStandIn.ACTIONS.put("shareCaseToChatGroup", ArticleActions::shareCase);
        BackendStandIn.ACTIONS.put("savePatientEducation", ArticleActions::savePatientEducation);
        BackendStandIn.ACTIONS.put("addReplyForComment", ArticleActions::reply);
        BackendStandIn.ACTIONS.put("parseAddresss", ArticleActions::parseAddress);
        BackendStandIn.ACTIONS.put("addDoctorDiseaseGood", ArticleActions::addDisease);
        BackendStandIn.ACTIONS.put("getDoctorDiseaseList", ArticleActions::diseases);
        BackendStandIn.ACTIONS.put("updateDoctorDiseaseSeq", ArticleActions::moveDisease);
        BackendStandIn.ACTIONS.put("getDoctorDiagnosisListV3", ArticleActions::diagnoses);
        BackendStandIn.ACTIONS.put("saveDoctorMaterial", ArticleActions::saveMaterial);
        BackendStandIn.ACTIONS.put("getDoctorMaterialAddress", ArticleActions::materialAddress);
        BackendStandIn.ACTIONS.put("updateDoctorPromote", p -> answerPromote(p, "confirmed", "已确认", "收件信息已确认"));
        BackendStandIn.ACTIONS.put("rejectDoctorPromote", p -> answerPromote(p, "rejected", "已拒收", "已拒收"));
    }

    // ---------------------------------------------------------------- favourites

    private static List<JsonObject> favoritesOf(String accountNo, String type, String objectId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject r : all("Favorite")) {
            if (str(r, "fromAccountNo").equals(accountNo) && str(r, "favoriteType").equals(type) && (objectId == null || str(r, "objectId").equals(objectId))) found.add(r);
        }
        return found;
    }

    private static boolean isFavorite(String accountNo, String type, String objectId) {
        return !favoritesOf(accountNo, type, objectId).isEmpty();
    }

    private static JsonObject favorited(JsonObject reply, Map<String, String> p, String type, String objectId) {
        reply.addProperty("favorited", isFavorite(param(p, "fromAccountNo"), type, objectId));
        return reply;
    }

    private static JsonObject addFavorite(Map<String, String> p) {
        if (param(p, "objectId").isEmpty() || param(p, "favoriteType").isEmpty()) return BackendStandIn.envelope("FAIL", "收藏失败");
        if (!isFavorite(param(p, "fromAccountNo"), param(p, "favoriteType"), param(p, "objectId"))) {
            Map<String, String> record = new LinkedHashMap<>();
            for (String f : new String[]{"fromAccountNo", "favoriteType", "objectId"}) record.put(f, param(p, f));
            BackendStandIn.write("add", "Favorite", record);
        }
        return favorited(ack("收藏成功", null), p, param(p, "favoriteType"), param(p, "objectId"));
    }

    private static JsonObject delFavorite(Map<String, String> p) {
        for (JsonObject r : favoritesOf(param(p, "fromAccountNo"), param(p, "favoriteType"), param(p, "objectId"))) {
            BackendStandIn.write("del", "Favorite", Map.of("favoriteId", str(r, "favoriteId")));
        }
        return favorited(ack("已取消收藏", null), p, param(p, "favoriteType"), param(p, "objectId"));
    }

    /** One of the 收藏 lists: the favourited records of its type, newest favourite first. */
    private static JsonObject favorites(Map<String, String> p, String[] f) {
        List<JsonObject> list = new ArrayList<>();
        List<JsonObject> favs = favoritesOf(param(p, "fromAccountNo"), f[1], null);
        for (int i = favs.size() - 1; i >= 0; i--) {
            JsonObject item = find(f[2], f[3], str(favs.get(i), "objectId"));
            if (item != null) list.add(f[2].equals("CaseShare") ? caseFor(item, param(p, "fromAccountNo")) : item);
        }
        return page(list, p, f[4]);
    }

    /** A page of the list under the key, with the paging fields the lists read. */
    private static JsonObject page(List<JsonObject> list, Map<String, String> p, String key) {
        int size = BackendStandIn.intParam(p, 0, "pageSize");
        if (size <= 0) size = Math.max(1, list.size());
        int page = Math.max(1, BackendStandIn.intParam(p, 1, "pageNumber"));
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) slice.add(list.get(i).deepCopy());
        JsonObject reply = ack("", null);
        reply.add(key, slice);
        reply.addProperty("totalPages", (list.size() + size - 1) / size);
        reply.addProperty("totalCount", list.size());
        return reply;
    }

    // ---------------------------------------------------------------- articles, manuals, guidelines

    /** The article the detail names, with whether the doctor favourited it. */
    private static JsonObject article(Map<String, String> p) {
        JsonObject article = find("Article", "articleId", param(p, "articleId"));
        if (article == null) return BackendStandIn.envelope("FAIL", "文章不存在");
        return favorited(ack("", article), p, "article", param(p, "articleId"));
    }

    /** A written article is kept with its text, without the editor's HTML, as its summary. */
    private static JsonObject saveArticle(Map<String, String> p) {
        JsonObject reply = BackendStandIn.write("save", "Article", p);
        JsonObject article = find("Article", "articleId", str(reply, "articleId"));
        if (article != null) article.addProperty("summary", param(p, "content").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim());
        return reply;
    }

    /** The doctor's own articles, those he wrote (fromAccountNo, as saveArticle keeps it), not the literature also kept as articles; by keyword. */
    private static JsonObject doctorArticles(Map<String, String> p) {
        List<JsonObject> own = new ArrayList<>();
        for (JsonObject a : where("Article", "fromAccountNo", param(p, "doctorAccountNo"))) if (a.toString().contains(param(p, "searchKeyword"))) own.add(a);
        return page(own, p, "articles");
    }

    /** The disease manuals whose name or summary holds the keyword, as the search lists them. */
    private static JsonObject searchManual(Map<String, String> p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : all("DiseaseManual")) {
            if (!(str(m, "name") + str(m, "summary")).contains(param(p, "searchKeyword"))) continue;
            JsonObject item = new JsonObject();
            item.addProperty("objectId", str(m, "manualId"));
            item.addProperty("title", str(m, "name"));
            item.addProperty("summary", str(m, "summary"));
            item.addProperty("objectType", "manual");
            item.addProperty("objectTypeName", "诊疗手册");
            item.addProperty("pageUrl", str(m, "manualUrl"));
            list.add(item);
        }
        return page(list, p, "data");
    }

    /** The guideline the detail names (it sends the guide's id as manualId), with whether the doctor favourited it. */
    private static JsonObject medGuideDetail(Map<String, String> p) {
        String id = param(p, "manualId").isEmpty() ? param(p, "guideId") : param(p, "manualId");
        JsonObject guide = find("MedGuide", "guideId", id);
        if (guide == null) return BackendStandIn.envelope("FAIL", "临床指南不存在");
        JsonObject data = guide.deepCopy();
        data.addProperty("favorited", isFavorite(param(p, "fromAccountNo"), "medGuide", id));
        JsonObject reply = ack("", null);
        reply.add("data", data);
        return reply;
    }

    /** The journals whose name holds the keywords, grouped by first letter: data [{letter, items}]. */
    private static JsonObject journals(Map<String, String> p) {
        Map<String, JsonArray> byLetter = new TreeMap<>();
        for (JsonObject j : all("Journal")) {
            if (!str(j, "name").contains(param(p, "keywords"))) continue;
            byLetter.computeIfAbsent(str(j, "firstLetter"), k -> new JsonArray()).add(j.deepCopy());
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byLetter.entrySet()) {
            JsonObject group = new JsonObject();
            group.addProperty("letter", e.getKey());
            group.add("items", e.getValue());
            data.add(group);
        }
        JsonObject reply = ack("", null);
        reply.add("data", data);
        return reply;
    }

    // ---------------------------------------------------------------- cases

    private static boolean ownCase(JsonObject c, String accountNo) {
        JsonObject doctor = c.has("doctor") && c.get("doctor").isJsonObject() ? c.getAsJsonObject("doctor") : null;
        return accountNo.equals(str(c, "fromAccountNo")) || accountNo.equals(str(doctor, "accountNo"));
    }

    /** A case as the doctor sees it: whether he liked, favourited or wrote it. */
    private static JsonObject caseFor(JsonObject c, String accountNo) {
        JsonObject copy = c.deepCopy();
        copy.addProperty("good", c.has("likedBy") && c.getAsJsonArray("likedBy").contains(new JsonPrimitive(accountNo)) ? 1 : 0);
        copy.addProperty("favorited", isFavorite(accountNo, "caseShare", str(c, "caseId")) ? 1 : 0);
        copy.addProperty("mine", ownCase(c, accountNo) ? 1 : 0);
        copy.remove("likedBy");
        return copy;
    }

    /** Everyone's cases (by keyword or caseId), each as the asking doctor sees it. */
    private static JsonObject cases(Map<String, String> p) {
        Map<String, String> filters = new LinkedHashMap<>(p);
        filters.remove("fromAccountNo");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : all("CaseShare")) if (BackendStandIn.matches("CaseShare", c, filters)) list.add(caseFor(c, param(p, "fromAccountNo")));
        return page(list, p, "cases");
    }

    /** The cases the doctor wrote. */
    private static JsonObject doctorCases(Map<String, String> p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : all("CaseShare")) if (ownCase(c, param(p, "fromAccountNo"))) list.add(caseFor(c, param(p, "fromAccountNo")));
        return page(list, p, "cases");
    }

    /** A like is counted once per doctor; unliking takes it back. */
    private static JsonObject like(Map<String, String> p, boolean like) {
        JsonObject c = find("CaseShare", "caseId", param(p, "caseId"));
        if (c == null) return BackendStandIn.envelope("FAIL", "病例不存在或已删除");
        if (!c.has("likedBy")) c.add("likedBy", new JsonArray());
        JsonArray likedBy = c.getAsJsonArray("likedBy");
        JsonPrimitive me = new JsonPrimitive(param(p, "fromAccountNo"));
        if (like != likedBy.contains(me)) {
            if (like) likedBy.add(me);
            else likedBy.remove(me);
            c.addProperty("likeNum", Math.max(0, (c.has("likeNum") ? c.get("likeNum").getAsInt() : 0) + (like ? 1 : -1)));
        }
        JsonObject reply = ack(like ? "点赞成功" : "已取消点赞", null);
        reply.addProperty("likeNum", c.has("likeNum") ? c.get("likeNum").getAsInt() : 0);
        return reply;
    }

    /** A published case is the doctor's: it names him, lists its pictures and tags, and is dated today. */
    private static JsonObject saveCase(Map<String, String> p) {
        JsonObject reply = BackendStandIn.write("save", "CaseShare", p);
        JsonObject c = find("CaseShare", "caseId", str(reply, "caseId"));
        JsonObject doctor = find("Doctor", "accountNo", param(p, "fromAccountNo"));
        if (c == null || doctor == null) return reply;
        JsonObject author = new JsonObject();
        for (String f : new String[]{"accountNo", "name", "pic", "professional", "hospitalName", "departmentName"}) author.addProperty(f, str(doctor, f));
        c.add("doctor", author);
        c.addProperty("doctorId", str(doctor, "doctorId"));
        JsonArray pics = new JsonArray(), tags = new JsonArray();
        for (int i = 1; i <= 5; i++) if (!param(p, "pic" + i).isEmpty()) pics.add(param(p, "pic" + i));
        for (String t : param(p, "tags").split("[,，、\\s]+")) if (!t.isEmpty()) tags.add(t);
        c.add("pics", pics);
        c.add("thumbnails", pics.deepCopy());
        c.add("tags", tags);
        c.addProperty("publishDate", str(c, "createdOn").substring(0, 10));
        return reply;
    }

    /** A case shared into a chat group: its card is sent there from the doctor. */
    private static JsonObject shareCase(Map<String, String> p) {
        JsonObject c = find("CaseShare", "caseId", param(p, "caseId"));
        if (c == null) return BackendStandIn.envelope("FAIL", "病例不存在或已删除");
        JsonObject card = new JsonObject();
        card.addProperty("businessType", "caseShareToGroup");
        card.addProperty("caseId", str(c, "caseId"));
        card.addProperty("content", str(c, "title").isEmpty() ? str(c, "content") : str(c, "title"));
        card.addProperty("pic", c.getAsJsonArray("pics").size() > 0 ? c.getAsJsonArray("pics").get(0).getAsString() : "");
        ChatActions.send(param(p, "fromAccountNo"), "", param(p, "groupNo"), card);
        return ack("分享成功", null);
    }

    // ---------------------------------------------------------------- notices, reviews

    /** A notice or article sent to patients: sent to as many of the doctor's patients as its userJson names. */
    private static JsonObject savePatientEducation(Map<String, String> p) {
        JsonObject reply = BackendStandIn.write("save", "PatientEducation", p);
        JsonObject pe = find("PatientEducation", "peId", str(reply, "peId"));
        if (pe == null) return reply;
        String doctor = param(p, "fromAccountNo");
        JsonObject users;
        try {
            users = JsonParser.parseString(param(p, "userJson")).getAsJsonObject();
        } catch (RuntimeException e) {
            users = new JsonObject();
        }
        String type = str(users, "userType");
        int sent = 0, failed = 0;
        pe.addProperty("sendDate", str(pe, "createdOn"));
        pe.addProperty("sendDateDisplay", new java.text.SimpleDateFormat("M月d日").format(new java.util.Date()));
        if (type.equals("patient")) {
            for (JsonElement u : users.has("patients") ? users.getAsJsonArray("patients") : new JsonArray()) {
                String patient = str(u.getAsJsonObject(), "accountNo");
                if (find("Patient", "accountNo", patient) == null) failed++;
                else {
                    sent++;
                    ChatActions.send(doctor, patient, "", educationCard(pe));
                }
            }
        } else if (type.equals("chatGroup")) {
            sent = where("GroupMember", "groupNo", str(users, "groupNo")).size();
            ChatActions.send(doctor, "", str(users, "groupNo"), educationCard(pe));
        } else {
            List<String> groups = new ArrayList<>();
            for (JsonElement g : users.has("groups") ? users.getAsJsonArray("groups") : new JsonArray()) groups.add(str(g.getAsJsonObject(), "groupName"));
            for (JsonObject patient : where("Patient", "doctorAccountNo", doctor)) {
                if (type.equals("all") || type.equals("guest") && str(patient, "guest").equals("1")
                        || type.equals("group") && groups.contains(str(patient, "tagName"))) sent++;
            }
        }
        pe.addProperty("successNum", sent);
        pe.addProperty("failureNum", failed);
        pe.addProperty("status", 2);
        return ack("发送成功", pe);
    }

    /** The card of an article (or notice) sent into a chat: its title and the article's summary. */
    private static JsonObject educationCard(JsonObject pe) {
        JsonObject article = find("Article", "articleId", str(pe, "articleId"));
        if (article == null) article = find("EducationArticle", "partnerId", str(pe, "articleId"));
        if (article == null) article = find("EducationArticle", "articleId", str(pe, "articleId"));
        JsonObject education = new JsonObject();
        for (String f : new String[]{"objectType", "title", "remind", "pic"}) education.addProperty(f, str(pe, f));
        education.addProperty("content", str(article, "summary"));
        JsonObject card = new JsonObject();
        card.addProperty("businessType", "PatientEducation");
        card.addProperty("content", str(pe, "title").isEmpty() ? str(pe, "remind") : str(pe, "title"));
        card.add("education", education);
        return card;
    }

    /** The doctor's reply is kept on the review it answers. */
    private static JsonObject reply(Map<String, String> p) {
        JsonObject comment = find("Comment", "commentId", param(p, "commentId"));
        if (comment == null) return BackendStandIn.envelope("FAIL", "评价不存在");
        if (param(p, "content").trim().isEmpty()) return BackendStandIn.envelope("FAIL", "请输入回复内容");
        comment.addProperty("reply", param(p, "content"));
        return ack("回复成功", comment);
    }

    // ---------------------------------------------------------------- addresses

    /** Where in the text a place's name (or its name without 省/市/区/县) first stands, and how long the match is; null when absent. */
    private static int[] place(String text, String name, int from) {
        String shortName = name.replaceAll("(省|市|自治区|特别行政区|区|县)$", "");
        for (String n : new String[]{name, shortName}) {
            int at = n.length() < 2 ? -1 : text.indexOf(n, from);
            if (at >= 0) return new int[]{at, n.length()};
        }
        return null;
    }

    private static JsonArray children(JsonObject loc, String key) {
        return loc != null && loc.has(key) ? loc.getAsJsonArray(key) : new JsonArray();
    }

    /** Province, city and county recognised from the text against the location records; the rest is the street. */
    private static JsonObject parseAddress(Map<String, String> p) {
        String text = param(p, "address").trim();
        JsonObject[] found = new JsonObject[3];
        int end = 0;
        for (JsonObject province : all("Province")) {
            int[] pm = place(text, str(province, "name"), 0), cm = null;
            int after = pm == null ? 0 : pm[0] + pm[1];
            for (JsonElement c : children(province, "cities")) {
                int[] m = place(text, str(c.getAsJsonObject(), "name"), after);
                // a city named as its province (北京市) stands where the province does
                if (m == null && pm != null && str(c.getAsJsonObject(), "name").equals(str(province, "name"))) m = pm;
                if (m != null && found[1] == null) {
                    found[1] = c.getAsJsonObject();
                    cm = m;
                }
            }
            if (pm == null && cm == null) continue;
            found[0] = province;
            end = cm != null ? cm[0] + cm[1] : after;
            for (JsonElement k : children(found[1], "counties")) {
                int[] km = place(text, str(k.getAsJsonObject(), "name"), end);
                if (km != null && found[2] == null) {
                    found[2] = k.getAsJsonObject();
                    end = km[0] + km[1];
                }
            }
            break;
        }
        if (found[0] == null) return BackendStandIn.envelope("FAIL", "未能识别地址");
        JsonObject reply = ack("", null);
        String[] level = {"province", "city", "county"};
        for (int i = 0; i < 3; i++) {
            reply.addProperty(level[i] + "Name", str(found[i], "name"));
            reply.addProperty(level[i] + "Id", str(found[i], "locId"));
        }
        reply.addProperty("address", text.substring(end).trim());
        return reply;
    }

    /** The location among the children (cities, counties) with the id, or null. */
    private static JsonObject child(JsonObject loc, String key, String locId) {
        for (JsonElement c : children(loc, key)) if (str(c.getAsJsonObject(), "locId").equals(locId)) return c.getAsJsonObject();
        return null;
    }

    // ---------------------------------------------------------------- profile: expertise, materials, promotions

    /** A disease becomes the doctor's expertise once, under its catalog name (or the name typed, sent without an id). */
    private static JsonObject addDisease(Map<String, String> p) {
        String doctor = param(p, "fromAccountNo");
        JsonObject disease = find("Disease", "diseaseId", param(p, "diseaseId"));
        String name = disease != null ? str(disease, "name") : param(p, "diseaseId").isEmpty() ? param(p, "diseaseName").trim() : "";
        if (name.isEmpty()) return BackendStandIn.envelope("FAIL", "请选择疾病");
        List<JsonObject> own = where("DoctorDiseaseGood", "fromAccountNo", doctor);
        for (JsonObject d : own) if (str(d, "diseaseName").equals(name)) return BackendStandIn.envelope("FAIL", "该专长已添加");
        JsonObject record = new JsonObject();
        record.addProperty("doctorDiseaseId", String.valueOf(BackendStandIn.nextId++));
        record.addProperty("fromAccountNo", doctor);
        record.addProperty("diseaseId", str(disease, "diseaseId"));
        record.addProperty("diseaseName", name);
        record.addProperty("seq", own.size() + 1);
        JsonObject doc = BackendStandIn.doc(BackendStandIn.entity("DoctorDiseaseGood"), true);
        doc.getAsJsonArray(doc.keySet().iterator().next()).add(record);
        return ack("添加成功", record);
    }

    /** The doctor's expertise in its order: seq, numbered from 1 as the app sends a new position. */
    private static List<JsonObject> ownDiseases(String doctor) {
        List<JsonObject> own = where("DoctorDiseaseGood", "fromAccountNo", doctor);
        own.sort(java.util.Comparator.comparingDouble(d -> RecordLookup.num(str(d, "seq"))));
        return own;
    }

    private static JsonObject diseases(Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (JsonObject d : ownDiseases(param(p, "fromAccountNo"))) list.add(d.deepCopy());
        JsonObject reply = ack("", null);
        reply.add("diseases", list);
        return reply;
    }

    /** A disease dragged to a new position (seq): the doctor's diseases are numbered anew from 1 in the new order. */
    private static JsonObject moveDisease(Map<String, String> p) {
        List<JsonObject> own = ownDiseases(param(p, "fromAccountNo"));
        JsonObject moved = null;
        for (JsonObject d : own) if (str(d, "doctorDiseaseId").equals(param(p, "doctorDiseaseId"))) moved = d;
        if (moved == null) return BackendStandIn.envelope("FAIL", "该专长不存在");
        own.remove(moved);
        own.add(Math.max(0, Math.min(own.size(), (int) RecordLookup.num(param(p, "seq")) - 1)), moved);
        for (int i = 0; i < own.size(); i++) own.get(i).addProperty("seq", i + 1);
        return ack(BackendStandIn.DONE, null);
    }

    /** The doctor's diagnoses: diagnosisList [{name, items [{name}]}], his expertise first, then his department's diseases. */
    private static JsonObject diagnoses(Map<String, String> p) {
        JsonObject doctor = find("Doctor", "accountNo", param(p, "fromAccountNo"));
        if (doctor == null) return BackendStandIn.envelope("FAIL", "账号不存在");
        JsonArray groups = new JsonArray();
        String[][] of = {{"常用诊断", "DoctorDiseaseGood", "fromAccountNo", param(p, "fromAccountNo"), "diseaseName"},
                {str(doctor, "departmentName"), "Disease", "departmentName", str(doctor, "departmentName"), "name"}};
        for (String[] g : of) {
            JsonArray items = new JsonArray();
            for (JsonObject d : g[3].isEmpty() ? new ArrayList<JsonObject>() : where(g[1], g[2], g[3])) {
                JsonObject item = new JsonObject();
                item.addProperty("name", str(d, g[4]));
                items.add(item);
            }
            JsonObject group = new JsonObject();
            group.addProperty("name", g[0]);
            group.add("items", items);
            if (groups.size() == 0 || items.size() > 0) groups.add(group);
        }
        JsonObject reply = ack("", null);
        reply.add("diagnosisList", groups);
        return reply;
    }

    /** A material request is kept as the doctor's, with where it is mailed; the catalog stays as it is. */
    private static JsonObject saveMaterial(Map<String, String> p) {
        JsonObject material = find("Material", "lookupId", param(p, "lookupId"));
        if (material == null) return BackendStandIn.envelope("FAIL", "请选择申领物料");
        if (param(p, "address").trim().isEmpty()) return BackendStandIn.envelope("FAIL", "请输入邮寄地址");
        Map<String, String> request = new LinkedHashMap<>(p);
        request.put("name", str(material, "name"));
        return BackendStandIn.write("add", "MaterialRequest", request);
    }

    /**
     * The address of the doctor's last material request, as the next form shows it: data {provinceName, cityName,
     * countyName and their ids, address}, the street being what follows their names (no data before any request).
     */
    private static JsonObject materialAddress(Map<String, String> p) {
        List<JsonObject> requests = where("MaterialRequest", "fromAccountNo", param(p, "fromAccountNo"));
        JsonObject reply = ack("", null);
        if (requests.isEmpty()) return reply;
        JsonObject last = requests.get(requests.size() - 1), data = new JsonObject();
        JsonObject province = find("Province", "locId", str(last, "provinceId")), city = child(province, "cities", str(last, "cityId"));
        JsonObject[] found = {province, city, child(city, "counties", str(last, "countyId"))};
        String[] level = {"province", "city", "county"};
        String street = str(last, "address").trim();
        for (int i = 0; i < 3; i++) {
            String name = str(found[i], "name");
            data.addProperty(level[i] + "Name", name);
            data.addProperty(level[i] + "Id", str(found[i], "locId"));
            if (!name.isEmpty() && street.startsWith(name)) street = street.substring(name.length()).trim();
        }
        data.addProperty("address", street);
        reply.add("data", data);
        return reply;
    }

    /** A pending promotion is answered once: confirmed (with the contact and address sent) or refused. */
    private static JsonObject answerPromote(Map<String, String> p, String status, String statusName, String msg) {
        JsonObject promote = find("PromoteAddress", "itemId", param(p, "itemId"));
        if (promote == null) return BackendStandIn.envelope("FAIL", "推广不存在");
        if (!"pending".equals(str(promote, "status"))) return BackendStandIn.envelope("FAIL", "该推广已处理");
        for (String f : new String[]{"contactName", "contactMobile", "address"}) if (p.containsKey(f)) promote.addProperty(f, param(p, f));
        promote.addProperty("status", status);
        promote.addProperty("statusName", statusName);
        return ack(msg, null);
    }
}
