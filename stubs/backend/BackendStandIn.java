// Stand-in for the app's backend (the .../<action>.action gateway, the upload servlet, the AI chat stream): a small local server on 127.0.0.1.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes by the action name of {@code /.../<action>.action}, never by host. Keeps a store of
 * entities (name derived from the action: verb prefix, a leading Page and Doctor/My, version and
 * Info/Detail/List suffixes taken off, last word made singular). An entity is a JSON object; its
 * first array of objects holds its records. Writes change the records, reads answer from them,
 * filtered by the request params that match record fields and paged (a settings document, or a
 * ...Setting read of a document whose list has its own name, is answered whole). The store starts from one
 * seed JSON file: {"day": the day its dates are as of, "entities": {Entity: object or array}, "aliases": {Entity or action noun: Entity}, "defaults": {Entity: fields a new record gets, "$id" a new id},
 * "files": {path: text, or a picture as a data: URI}}.
 */
public class BackendStandIn {

    private static final Pattern READ = Pattern.compile("^(get|search|load|query|list|check|cal|is|parse|download|gen|refresh|request|ai)(?=[A-Z])");
    private static final Pattern VERB = Pattern.compile("^(?:doctor(?=[A-Z]))?([A-Za-z][a-z]*)(?=[A-Z])");
    private static final Pattern DELETE = Pattern.compile("^(del|delete|remove|unbind|unlike|cancel|clear|destroy|inactive|quit)$");
    private static final Pattern UPDATE = Pattern.compile("^(update|edit|modify|change|set|read)$");
    /** The short message a write answers with (the app shows it in the dialog or toast after the write). */
    static final String DONE = "操作成功";
    private static final Pattern BATCH_DELETE = Pattern.compile("^batch(Del|Delete|Remove)(?=[A-Z])");
    private static final List<String> AUTH = java.util.Arrays.asList("userToken", "partner", "timestamp", "noncestr", "sign");
    private static final List<String> NOT_FILTERS = java.util.Arrays.asList("userToken", "partner", "timestamp", "noncestr",
            "sign", "fromAccountType", "deviceType", "pageNumber", "pageNo", "page", "pageSize", "rows", "limit");

    private static HttpServer server;
    private static ExecutorService threads;
    static final Map<String, JsonObject> store = new TreeMap<>();
    private static final Map<String, String> aliases = new TreeMap<>();
    private static final Map<String, JsonObject> defaults = new TreeMap<>();
    private static final Map<String, byte[]> files = new TreeMap<>();
    private static final List<String> answered = Collections.synchronizedList(new ArrayList<String>());
    static long nextId = 1000;

    /**
     * Actions whose server work goes beyond the store's generic rules (an order's status, a computed price),
     * by action name; each area's file in this package registers its own, computed from the records.
     */
    static final Map<String, java.util.function.Function<Map<String, String>, JsonObject>> ACTIONS = new TreeMap<>();
    static { OrderActions.register(); HomeActions.register(); ChatStartActions.register(); WebSearchActions.register(); DrugServiceActions.register(); AccountActions.register(); ArticleActions.register(); PatientActions.register(); PrescriptionActions.register(); ChatActions.register(); ServiceActions.register(); HerbActions.register(); ScheduleActions.register(); DoctorActions.register(); }

    public static void main(String[] args) throws IOException, java.security.GeneralSecurityException {
        int port = Integer.getInteger("cyvonor.backend.port", 0);
        String seed = System.getProperty("cyvonor.backend.seed");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--seed")) seed = args[i + 1];
        }
        System.out.println("backend stand-in: " + start(port, seed) + " key " + publicKey());
    }

    /** Starts on an ephemeral port with the default seed; returns the base url (http://127.0.0.1:PORT). */
    public static String start() throws IOException {
        return start(0, System.getProperty("cyvonor.backend.seed"));
    }

    public static synchronized String start(int port, String seedPath) throws IOException {
        if (server != null) return baseUrl();
        load(seedPath);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendStandIn::handle);
        server.setExecutor(threads = Executors.newCachedThreadPool());
        server.start();
        return baseUrl();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        if (threads != null) threads.shutdownNow();
        server = null;
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The actions (and paths of files) answered so far, in order (a test waits on it before idling the main looper). */
    public static List<String> answered() {
        synchronized (answered) {
            return new ArrayList<>(answered);
        }
    }

    /** Test hook: serves text at path from now on, as if the file on the server were replaced. */
    public static synchronized void putFile(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves the bytes at path (a picture the server keeps, as an upload is kept). */
    static synchronized void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    private static synchronized void load(String seedPath) throws IOException {
        store.clear();
        aliases.clear();
        defaults.clear();
        files.clear();
        answered.clear();
        File file = new File(seedPath != null ? seedPath : "stubs/backend/seed.json");
        JsonObject seed;
        if (file.isFile()) {
            seed = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } else {
            InputStream in = BackendStandIn.class.getResourceAsStream("seed.json");
            if (in == null) throw new IOException("no seed file: " + file.getAbsolutePath());
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                seed = JsonParser.parseReader(reader).getAsJsonObject();
            }
        }
        JsonObject entities = object(seed, "entities");
        if (seed.has("day")) { // the seed's dates are as of its day: moved by the days since, its records stay as recent on any day
            shift(entities, java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(seed.get("day").getAsString()), java.time.LocalDate.now()));
        }
        for (String name : entities.keySet()) {
            JsonElement value = entities.get(name);
            JsonObject doc = value.isJsonArray() ? new JsonObject() : value.getAsJsonObject().deepCopy();
            if (value.isJsonArray()) doc.add(listKeys(name).get(0), value.deepCopy());
            store.put(name, doc);
        }
        for (Map.Entry<String, JsonElement> e : object(seed, "aliases").entrySet()) aliases.put(e.getKey(), e.getValue().getAsString());
        for (Map.Entry<String, JsonElement> e : object(seed, "defaults").entrySet()) defaults.put(e.getKey(), e.getValue().getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : object(seed, "files").entrySet()) {
            String text = e.getValue().getAsString();
            // a picture is given as a data: URI (data:image/png;base64,...)
            files.put(e.getKey(), text.matches("data:[^,]*;base64,.*") ? java.util.Base64.getDecoder().decode(text.substring(text.indexOf(',') + 1)) : text.getBytes(StandardCharsets.UTF_8));
        }
        // the accounts' and groups' IM profiles, as the backend registers its doctors, patients and chat groups with the IM server
        for (String e : new String[]{"Doctor", "Patient"}) for (JsonObject r : RecordLookup.all(e)) {
            com.tencent.imsdk.v2.V2TIMManager.getInstance().putUser(RecordLookup.str(r, "accountNo"), RecordLookup.str(r, r.has("name") ? "name" : "fullName"));
        }
        for (JsonObject g : RecordLookup.all("ChatGroup")) com.tencent.imsdk.v2.V2TIMManager.getInstance().putGroup(RecordLookup.str(g, "groupNo"), RecordLookup.str(g, "name"));
        com.tencent.imsdk.v2.V2TIMManager.getInstance().clearConversations(); // and the IM holds its chats' messages afresh
        for (JsonObject c : RecordLookup.all("Chat")) ChatActions.hold(c);
    }

    /** Moves each date (a string starting yyyy-MM-dd) but a birthday by days; the labels shown for a day (weekName, sendDateDisplay) follow. */
    private static void shift(JsonElement e, long days) {
        if (e.isJsonArray()) for (JsonElement item : e.getAsJsonArray()) shift(item, days);
        if (!e.isJsonObject()) return;
        JsonObject o = e.getAsJsonObject();
        for (String key : new ArrayList<>(o.keySet())) {
            JsonElement v = o.get(key);
            String text = v.isJsonPrimitive() ? v.getAsString() : "";
            if (text.matches("\\d{4}-\\d{2}-\\d{2}.*") && !key.equals("birthday")) {
                java.time.LocalDate day = java.time.LocalDate.parse(text.substring(0, 10)).plusDays(days);
                o.addProperty(key, day + text.substring(10));
                if (key.equals("workDate") && o.has("weekName")) o.addProperty("weekName", "周" + "一二三四五六日".charAt(day.getDayOfWeek().getValue() - 1));
                if (key.equals("sendDate") && o.has("sendDateDisplay")) o.addProperty("sendDateDisplay", day.getMonthValue() + "月" + day.getDayOfMonth() + "日");
            } else {
                shift(v, days);
            }
        }
    }

    private static JsonObject object(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonObject(key) : new JsonObject();
    }

    // ---------------------------------------------------------------- http

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String accept = ex.getRequestHeaders().getFirst("Accept");
            if (path.matches("/web/doctor/\\d+/store")) synchronized (BackendStandIn.class) { DrugServiceActions.storePage(path.split("/")[3]); } // built from his store's drugs as they are now
            if (path.endsWith("/uploadServlet") || path.endsWith("/uploadPic.action")) {
                send(ex, 200, "application/json;charset=utf-8", upload(type, body).toString());
            } else if (path.endsWith(".action")) {
                String action = path.substring(path.lastIndexOf('/') + 1, path.length() - ".action".length());
                Map<String, String> params = params(ex.getRequestURI().getRawQuery());
                if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(params(new String(body, StandardCharsets.UTF_8)));
                }
                JsonObject reply = answer(action, params);
                send(ex, 200, "application/json;charset=utf-8", reply.toString());
                answered.add(action);
            } else if (fileAt(path) != null) {
                send(ex, 200, contentType(path), fileAt(path));
                answered.add(path);
            } else if ("POST".equals(ex.getRequestMethod()) && (accept != null && accept.contains("text/event-stream")
                    || path.endsWith("/completions") || path.startsWith("/ai/"))) {
                stream(ex, new String(body, StandardCharsets.UTF_8));
                answered.add(path);
            } else {
                send(ex, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, "application/json;charset=utf-8", envelope("FAIL", String.valueOf(e)).toString());
        } finally {
            ex.close();
        }
    }

    private static synchronized byte[] fileAt(String path) {
        return files.get(path);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String contentType(String path) {
        String guess = java.net.URLConnection.guessContentTypeFromName(path);
        return guess != null ? guess : path.endsWith(".xml") ? "text/xml;charset=utf-8" : path.startsWith("/web/") ? "text/html;charset=utf-8" : "application/octet-stream";
    }

    // ---------------------------------------------------------------- actions

    static JsonObject envelope(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("errorMsg", msg);
        o.addProperty("message", msg);
        return o;
    }

    static synchronized JsonObject answer(String action, Map<String, String> params) {
        if (action.equals("loginByMobile")) return login(params);
        if (action.equals("refreshUserSig")) return sig(envelope("ACK", ""), params.getOrDefault("fromAccountNo", ""));
        if (ACTIONS.containsKey(action)) return ACTIONS.get(action).apply(params);
        Matcher batch = BATCH_DELETE.matcher(action);
        if (batch.find()) return batchDelete(action.substring(batch.end()), params);
        Matcher read = READ.matcher(action);
        if (read.find()) return read(action.substring(read.end()), params, read.group(1).equals("search"));
        Matcher verb = VERB.matcher(action);
        return verb.find() ? write(verb.group(1).toLowerCase(Locale.ROOT), action.substring(verb.end()), params) : write("", action, params);
    }

    /** The entity an action works on: getDoctorMsgTemplatesV2, addDoctorMsgTemplates -> MsgTemplate. */
    static String entity(String noun) {
        if (aliases.containsKey(noun)) return aliases.get(noun);
        String e = noun.replaceAll("(V\\d+|\\d+)$", "").replaceAll("(List|Detail|Info|Simple|ById)$", "")
                .replaceAll("(?<=[a-z])(For|By)[A-Z]\\w*$", "");
        e = singular(e.replaceAll("^(Page(?=[A-Z]))?((Doctor|My)(?=[A-Z]))?", ""));
        return aliases.containsKey(e) ? aliases.get(e) : e;
    }

    private static String singular(String word) {
        if (word.endsWith("ies")) return word.substring(0, word.length() - 3) + "y";
        if (word.endsWith("s") && !word.matches(".*(ss|us|is)$")) return word.substring(0, word.length() - 1);
        return word;
    }

    private static boolean plural(String noun) {
        String n = noun.replaceAll("(V\\d+|\\d+)$", "").replaceAll("(?<=[a-z])(For|By)[A-Z]\\w*$", "");
        return n.endsWith("List") || n.matches("Page[A-Z].*") || !singular(n).equals(n)
                || noun.matches(".*[a-z]By[A-Z]\\w*[a-z]Keys(V?\\d+)?$"); // by several keys: a list
    }

    static String lastWord(String name) {
        String[] words = name.split("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])");
        return words[words.length - 1];
    }

    static String lowerFirst(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static String pluralOf(String word) {
        return word.endsWith("y") ? word.substring(0, word.length() - 1) + "ies" : word.endsWith("s") ? word : word + "s";
    }

    /** Keys a list of the entity is put under: "templates" (last word), "msgTemplates" (whole name). */
    private static List<String> listKeys(String entity) {
        List<String> keys = new ArrayList<>();
        keys.add(lowerFirst(pluralOf(lastWord(entity))));
        String whole = lowerFirst(pluralOf(entity));
        if (!keys.contains(whole)) keys.add(whole);
        return keys;
    }

    /** The entity's document; its records are its first array of objects (made on first write). */
    static JsonObject doc(String entity, boolean create) {
        JsonObject doc = store.get(entity);
        if (doc == null && create) {
            doc = new JsonObject();
            doc.add(listKeys(entity).get(0), new JsonArray());
            store.put(entity, doc);
        }
        return doc;
    }

    /** The object holding the entity's records: the document, or its "data" object when only that has a list. */
    static JsonObject holder(JsonObject doc) {
        if (doc != null && listKey(doc) == null && doc.has("data") && doc.get("data").isJsonObject()
                && listKey(doc.getAsJsonObject("data")) != null) {
            return doc.getAsJsonObject("data");
        }
        return doc;
    }

    private static String listKey(JsonObject doc) {
        String firstArray = null;
        for (Map.Entry<String, JsonElement> e : doc.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            JsonArray a = e.getValue().getAsJsonArray();
            if (a.size() > 0 && a.get(0).isJsonObject()) return e.getKey();
            if (firstArray == null && a.size() == 0) firstArray = e.getKey();
        }
        return firstArray;
    }

    static List<JsonObject> records(JsonObject doc) {
        List<JsonObject> list = new ArrayList<>();
        JsonObject holder = holder(doc);
        String key = holder == null ? null : listKey(holder);
        if (key != null) for (JsonElement e : holder.getAsJsonArray(key)) if (e.isJsonObject()) list.add(e.getAsJsonObject());
        return list;
    }

    /** The record field a request param stands for: the same name, or patientAccountNo -> accountNo on a Patient. */
    static String field(String entity, JsonObject record, String param) {
        if (record.has(param)) return param;
        String prefix = lowerFirst(lastWord(entity));
        if (param.startsWith(prefix) && param.length() > prefix.length()) {
            String rest = lowerFirst(param.substring(prefix.length()));
            if (record.has(rest)) return rest;
        }
        return null;
    }

    private static boolean idLike(String name) {
        return name.equals("id") || name.matches(".*(Id|No|Type|Code|Status)$");
    }

    /** Whether a record of the entity has the field the param stands for. */
    private static boolean heldBy(String entity, String param) {
        for (JsonObject r : records(doc(entity, false))) if (field(entity, r, param) != null) return true;
        return false;
    }

    static boolean matches(String entity, JsonObject record, Map<String, String> params) {
        for (Map.Entry<String, String> p : params.entrySet()) {
            String name = p.getKey(), want = p.getValue();
            if (NOT_FILTERS.contains(name) || want.isEmpty()) continue;
            if (name.toLowerCase(Locale.ROOT).contains("keyword")) {
                if (!record.toString().toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT))) return false;
                continue;
            }
            String f = field(entity, record, name);
            // a search by a field the entity's records hold (fullName) leaves out a record without it; a list field matches a value it holds
            if (f == null && !idLike(name) && heldBy(entity, name)) return false;
            if (f != null && record.get(f).isJsonArray()) {
                boolean held = false;
                for (JsonElement e : record.getAsJsonArray(f)) held |= e.isJsonPrimitive() && e.getAsString().equals(want);
                if (!held) return false;
            }
            if (f == null || !record.get(f).isJsonPrimitive()) continue;
            String have = record.get(f).getAsString();
            boolean ok = idLike(f) ? have.equals(want) : have.toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT));
            if (!ok) return false;
        }
        return true;
    }

    static int intParam(Map<String, String> params, int fallback, String... names) {
        for (String n : names) {
            try {
                if (params.containsKey(n)) return Integer.parseInt(params.get(n).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    static JsonObject read(String noun, Map<String, String> params, boolean search) {
        String entity = entity(noun);
        JsonObject reply = envelope("ACK", "");
        JsonObject doc = doc(entity, false);
        if (doc != null) for (Map.Entry<String, JsonElement> e : doc.entrySet()) reply.add(e.getKey(), e.getValue().deepCopy());
        if (doc != null && (hasValue(holder(doc)) || noun.matches(".*Settings?(V?\\d+)?$")
                && listKey(doc) != null && !listKeys(entity).contains(listKey(doc)))) {
            if (!reply.has("data")) reply.add("data", new JsonObject());
            return reply;
        }
        List<JsonObject> found = new ArrayList<>();
        if (doc == null && noun.matches(".*[a-z](Num|Count)$")) {
            // what the list read of the noun lists; also per value of the field the last word names, as the
            // number of the word before: getDoctorPatientTagNum -> PatientTag records, tags [{tagName, patientNum}]
            // (getUnReadArticleNum: the Article records not marked read)
            boolean unread = noun.contains("UnRead");
            String base = noun.replaceAll("(Num|Count)$", "").replace("UnRead", ""), counted = entity(pluralOf(base)), by = lowerFirst(lastWord(base)) + "Name";
            String[] words = base.split("(?<=[a-z0-9])(?=[A-Z])");
            Map<String, Integer> per = new LinkedHashMap<>();
            for (JsonObject r : records(doc(counted, false))) if (matches(counted, r, params) && !(unread && isRead(r))) {
                found.add(r);
                if (r.has(by) && r.get(by).isJsonPrimitive() && !r.get(by).getAsString().isEmpty()) per.merge(r.get(by).getAsString(), 1, Integer::sum);
            }
            reply.addProperty("data", found.size());
            JsonArray counts = new JsonArray();
            for (Map.Entry<String, Integer> e : per.entrySet()) {
                JsonObject c = new JsonObject();
                c.addProperty(by, e.getKey());
                c.addProperty(lowerFirst(words[Math.max(0, words.length - 2)]) + "Num", String.valueOf(e.getValue()));
                counts.add(c);
            }
            if (!per.isEmpty()) reply.add(pluralOf(lowerFirst(lastWord(base))), counts);
            return reply;
        }
        // getGroupChatSessionList: the ChatSession records grouped by the day they were made, newest first: data [{date, items}]
        // (an alias may name such a grouped read: "DoctorRemindItems": "GroupRemindItemList"; the group gets its defaults, "$date" the day)
        Matcher grouped = Pattern.compile("^Group([A-Z]\\w*)List(V?\\d+)?$").matcher(aliases.getOrDefault(noun, noun));
        if (doc == null && grouped.find()) {
            String of = entity(grouped.group(1));
            Map<String, JsonArray> days = new LinkedHashMap<>();
            List<JsonObject> all = records(doc(of, false));
            for (int i = all.size() - 1; i >= 0; i--) if (matches(of, all.get(i), params)) {
                String day = all.get(i).has("createdOn") ? all.get(i).get("createdOn").getAsString() : "";
                days.computeIfAbsent(day.substring(0, Math.min(10, day.length())), k -> new JsonArray()).add(all.get(i).deepCopy());
            }
            JsonArray data = new JsonArray();
            int n = 0;
            for (Map.Entry<String, JsonArray> d : days.entrySet()) {
                JsonObject group = new JsonObject();
                group.addProperty("date", d.getKey());
                for (Map.Entry<String, JsonElement> e : defaults.getOrDefault(aliases.getOrDefault(noun, noun), new JsonObject()).entrySet()) {
                    group.add(e.getKey(), e.getValue().toString().equals("\"$date\"") ? group.get("date") : e.getValue());
                }
                group.add("items", d.getValue());
                data.add(group);
                n += d.getValue().size();
            }
            reply.add("data", data);
            reply.addProperty("totalCount", n);
            reply.addProperty("totalNum", n);
            return reply;
        }
        for (JsonObject r : records(doc)) if (matches(entity, r, params)) found.add(r);
        boolean nested = doc != null && holder(doc) != doc;
        boolean hasList = doc != null && listKey(doc) != null;
        if (!search && !nested && (noun.matches(".*(Detail|Info|Simple|ById)(V?\\d+)?$") || !plural(noun))) {
            // a key param left empty (getPatientV3 with patientAccountNo "") names no record
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (p.getValue().isEmpty() && p.getKey().matches(".*(Id|No)$") && !found.isEmpty() && field(entity, found.get(0), p.getKey()) != null) found.clear();
            }
            JsonObject record = found.isEmpty() ? new JsonObject() : found.get(0).deepCopy();
            if (hasList) reply.remove(listKey(doc));
            for (Map.Entry<String, JsonElement> e : record.entrySet()) {
                if (!e.getKey().matches("errorCode|errorMsg|message")) reply.add(e.getKey(), e.getValue());
            }
            if (hasList) reply.add(lowerFirst(entity), record);
            if (hasList && !reply.has(lowerFirst(lastWord(entity)))) reply.add(lowerFirst(lastWord(entity)), record);
            if (!reply.has("data")) reply.add("data", record);
            return reply;
        }
        int size = intParam(params, 0, "pageSize", "rows", "limit");
        if (size <= 0) size = Math.max(1, found.size());
        int page = Math.max(1, intParam(params, 1, "pageNumber", "pageNo", "page"));
        JsonArray slice = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) slice.add(found.get(i).deepCopy());
        JsonObject holder = nested ? reply.getAsJsonObject("data") : reply;
        List<String> keys = nested ? new ArrayList<String>() : listKeys(entity);
        if (holder(doc) != null && listKey(holder(doc)) != null) keys.add(0, listKey(holder(doc)));
        if (!nested) keys.add("data");
        for (int i = 0; i < keys.size(); i++) if (i == 0 || !holder.has(keys.get(i))) holder.add(keys.get(i), slice);
        reply.addProperty("totalPages", (found.size() + size - 1) / size);
        reply.addProperty("totalCount", found.size());
        reply.addProperty("pageNumber", page);
        reply.addProperty("pageSize", size);
        return reply;
    }

    static JsonObject write(String verb, String noun, Map<String, String> params) {
        String entity = entity(noun);
        JsonObject doc = doc(entity, true);
        if (hasValue(holder(doc)) && !DELETE.matcher(verb).matches()) {
            for (Map.Entry<String, String> p : params.entrySet()) if (!NOT_FILTERS.contains(p.getKey())) holder(doc).addProperty(p.getKey(), p.getValue());
            JsonObject reply = envelope("ACK", DONE);
            reply.addProperty("result", "");
            return reply;
        }
        JsonObject holder = holder(doc);
        if (listKey(holder) == null) holder.add(listKeys(entity).get(0), new JsonArray());
        JsonArray list = holder.getAsJsonArray(listKey(holder));
        JsonObject values = new JsonObject();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (!AUTH.contains(p.getKey())) values.add(p.getKey(), listField(doc, p.getKey(), jsonField(p.getKey(), p.getValue())));
        }
        // A write that names the field it changes (fieldName + content) sets that field; with no content it empties it
        // (the app leaves an empty value out of the request, as for an emptied welcome message below).
        if (values.has("fieldName")) values.add(values.get("fieldName").getAsString(), values.has("content") ? values.get("content") : new com.google.gson.JsonPrimitive(""));
        List<String> ids = new ArrayList<>();
        for (String candidate : new String[]{"id", lowerFirst(entity) + "Id", lowerFirst(lastWord(entity)) + "Id",
                lowerFirst(lastWord(entity)) + "No", lowerFirst(lastWord(entity)) + "AccountNo"}) {
            if (params.containsKey(candidate) && !ids.contains(candidate)) ids.add(candidate);
        }
        // ...also a param ending in the entity's id (medicalRecordId for a DiagnosisRecord) or a field its defaults give a new id
        String ownId = lowerFirst(lastWord(entity)) + "Id";
        for (String p : new ArrayList<>(params.keySet())) if (ids.isEmpty() && p.endsWith(lastWord(entity) + "Id") && !params.get(p).isEmpty()) {
            (params = new LinkedHashMap<>(params)).put(ownId, params.get(p));
            ids.add(ownId);
        }
        if (defaults.containsKey(entity)) for (Map.Entry<String, JsonElement> e : defaults.get(entity).entrySet()) {
            if (e.getValue().toString().equals("\"$id\"") && !params.getOrDefault(e.getKey(), "").isEmpty() && !ids.contains(e.getKey())) ids.add(e.getKey());
        }
        // ...or the param the records are known by, their first ...Id field (caseId of a case, manualId of a manual)
        List<JsonObject> known = records(doc);
        if (ids.isEmpty() && !known.isEmpty()) for (String f : known.get(0).keySet()) if (f.endsWith("Id")) {
            if (!params.getOrDefault(f, "").isEmpty()) ids.add(f);
            break;
        }
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject r : records(doc)) if (!ids.isEmpty() && allFields(entity, r, ids) && matches(entity, r, pick(params, ids))) hits.add(r);
        if (DELETE.matcher(verb).matches()) {
            if (ids.isEmpty()) {
                Map<String, String> keys = new LinkedHashMap<>();
                for (String p : params.keySet()) if (p.matches(".*(Id|No)$") && !p.startsWith("from")) keys.put(p, params.get(p));
                for (JsonObject r : records(doc)) if (!keys.isEmpty() && anyField(entity, r, keys) && matches(entity, r, keys)) hits.add(r);
            }
            for (JsonObject r : hits) list.remove(r);
            JsonObject reply = envelope("ACK", DONE);
            reply.addProperty("result", String.valueOf(hits.size()));
            return reply;
        }
        if (hits.isEmpty() && ids.isEmpty() && UPDATE.matcher(verb).matches() && list.size() > 0 && list.get(0).isJsonObject()) {
            // ...the record its key params (patientAccountNo...) name, or the first when the records have none of them
            Map<String, String> keys = new LinkedHashMap<>();
            for (String p : params.keySet()) if (p.matches(".*(Id|No)$") && !p.startsWith("from") && !params.get(p).isEmpty()) keys.put(p, params.get(p));
            for (JsonObject r : records(doc)) if (!keys.isEmpty() && anyField(entity, r, keys) && matches(entity, r, keys)) hits.add(r);
            boolean keyed = false;
            for (JsonObject r : records(doc)) keyed |= anyField(entity, r, keys);
            if (hits.isEmpty() && !keyed) hits.add(list.get(0).getAsJsonObject());
        }
        JsonObject record;
        if (hits.isEmpty()) {
            record = new JsonObject();
            String idKey = lowerFirst(lastWord(entity)) + "Id";
            long newId = nextId++;
            if (!values.has(idKey)) record.addProperty(idKey, String.valueOf(newId));
            // a new record also gets its business number (groupNo, orderNo...), as the gateway answers it
            String noKey = lowerFirst(lastWord(entity)) + "No";
            if (!values.has(noKey)) record.addProperty(noKey, values.has(idKey) ? values.get(idKey).getAsString() : record.get(idKey).getAsString());
            // The id is also given under the entity's whole name (patientPrescriptionId beside prescriptionId).
            String wholeKey = lowerFirst(entity) + "Id";
            if (!wholeKey.equals(idKey) && !values.has(wholeKey) && record.has(idKey)) record.add(wholeKey, record.get(idKey));
            // Records that are known by an account number (patients, doctors) get a new one.
            if (!values.has("accountNo") && list.size() > 0 && list.get(0).isJsonObject()
                    && list.get(0).getAsJsonObject().has("accountNo")) record.addProperty("accountNo", String.valueOf(nextId++));
            record.addProperty("createdOn", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
            if (defaults.containsKey(entity)) for (Map.Entry<String, JsonElement> e : defaults.get(entity).entrySet()) {
                // "$id" in a default stands for the new id (records whose id the app names its own way), "$price" for that param's value.
                String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : "";
                record.add(e.getKey(), v.equals("$id") ? new com.google.gson.JsonPrimitive(newId) : v.startsWith("$") && params.containsKey(v.substring(1))
                        ? values.get(v.substring(1)).deepCopy() : e.getValue().deepCopy());
            }
            if (entity.endsWith("ValidateCode") && !values.has("validateCode")) {
                record.addProperty("validateCode", String.format("%06d", new Random().nextInt(1000000)));
                System.out.println("backend stand-in: validate code for " + params.get("mobile") + ": " + record.get("validateCode").getAsString());
            }
            list.add(record);
        } else {
            record = hits.get(0);
        }
        for (Map.Entry<String, JsonElement> e : values.entrySet()) {
            if (hits.isEmpty() && record.has(e.getKey()) && e.getValue().isJsonPrimitive() && e.getValue().getAsString().isEmpty()) continue;
            record.add(e.getKey(), e.getValue());
            // recordContent on a DiagnosisRecord is its content (as field() reads patientAccountNo as a Patient's accountNo)
            String prefix = lowerFirst(lastWord(entity)), rest = e.getKey().startsWith(prefix) ? e.getKey().substring(prefix.length()) : "";
            if (rest.matches("[A-Z][a-z]\\w*") && !rest.matches(".*(Id|No)") && !values.has(lowerFirst(rest))) record.add(lowerFirst(rest), e.getValue());
        }
        // An update named after a field of the doctor's record (updateDoctorWelcomeMsg, updateAcceptPatientTransfer) also sets it there;
        // one that sends no value but its keys empties it (the app leaves an empty value out of the request).
        boolean valueless = true;
        for (String k : params.keySet()) valueless &= NOT_FILTERS.contains(k) || k.matches(".*(Id|No)$");
        String named = lowerFirst(entity), to = params.containsKey(named) ? params.get(named) : params.getOrDefault("content", valueless ? "" : null);
        if (UPDATE.matcher(verb).matches() && to != null) for (JsonObject d : records(doc(entity("Doctor"), false))) {
            if (d.has(named) && d.has("accountNo") && d.get("accountNo").getAsString().equals(params.get("fromAccountNo"))) d.addProperty(named, to);
        }
        String idKey = ids.isEmpty() ? lowerFirst(lastWord(entity)) + "Id" : ids.get(0);
        String id = record.has(idKey) ? record.get(idKey).getAsString() : "";
        JsonObject reply = envelope("ACK", DONE);
        for (Map.Entry<String, JsonElement> e : record.entrySet()) if (!reply.has(e.getKey())) reply.add(e.getKey(), e.getValue().deepCopy());
        reply.addProperty("result", id);
        reply.add(lowerFirst(lastWord(entity)) + "Info", record.deepCopy());
        reply.add("data", record.deepCopy());
        return reply;
    }

    /**
     * batchDelete...: deletes the records its params name. A list param (patientAccountNosStr "a,b", drugIds) names
     * records by the field of its singular (patientAccountNo); every other param that is a field of a record must match it.
     */
    static JsonObject batchDelete(String noun, Map<String, String> params) {
        String entity = entity(noun);
        JsonObject doc = doc(entity, false);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject r : records(doc)) {
            boolean listed = false, all = true;
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (NOT_FILTERS.contains(p.getKey()) || p.getValue().isEmpty()) continue;
                String f = field(entity, r, p.getKey());
                List<String> values = Collections.singletonList(p.getValue());
                if (f == null && (f = field(entity, r, p.getKey().replaceAll("s?(Str|List)$|(?<=[a-z])s$", ""))) != null) {
                    values = java.util.Arrays.asList(p.getValue().split("\\s*,\\s*"));
                    listed = true;
                }
                if (f != null && r.get(f).isJsonPrimitive()) all &= values.contains(r.get(f).getAsString());
            }
            if (listed && all) hits.add(r);
        }
        if (!hits.isEmpty()) {
            JsonArray list = holder(doc).getAsJsonArray(listKey(holder(doc)));
            for (JsonObject r : hits) list.remove(r);
        }
        JsonObject reply = envelope("ACK", "");
        reply.addProperty("result", String.valueOf(hits.size()));
        return reply;
    }

    /** A param named ...Json holding a JSON object is kept as that object (the app reads such fields back as objects). */
    private static JsonElement jsonField(String name, String value) {
        if (name.endsWith("Json") && value.trim().startsWith("{")) {
            try {
                return JsonParser.parseString(value);
            } catch (RuntimeException ignored) {
            }
        }
        return new com.google.gson.JsonPrimitive(value);
    }

    /** A list param ("4,6" or "[4, 6]") is kept as a list where the entity's records hold that field as one, of numbers when theirs are. */
    private static JsonElement listField(JsonObject doc, String name, JsonElement value) {
        for (JsonObject r : records(doc)) {
            if (!r.has(name) || !r.get(name).isJsonArray() || !value.isJsonPrimitive()) continue;
            JsonArray have = r.getAsJsonArray(name), list = new JsonArray();
            boolean numbers = have.size() > 0 && have.get(0).isJsonPrimitive() && have.get(0).getAsJsonPrimitive().isNumber();
            for (String v : value.getAsString().replaceAll("[\\[\\]\\s]", "").split(",")) {
                if (!numbers && !v.isEmpty()) list.add(v);
                else if (v.matches("-?\\d+")) list.add(Long.parseLong(v));
            }
            return list;
        }
        return value;
    }

    /** A record marked read (a message, a notice): its "read" field is 1 or true. */
    static boolean isRead(JsonObject r) {
        return r.has("read") && r.get("read").isJsonPrimitive() && r.get("read").getAsString().matches("1|true");
    }

    /** A settings document (plain values beside any lists), answered whole and written by merging. */
    private static boolean hasValue(JsonObject doc) {
        for (Map.Entry<String, JsonElement> e : doc.entrySet()) if (e.getValue().isJsonPrimitive()) return true;
        return false;
    }

    private static Map<String, String> pick(Map<String, String> params, List<String> names) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String n : names) m.put(n, params.get(n));
        return m;
    }

    private static boolean allFields(String entity, JsonObject record, List<String> params) {
        for (String p : params) if (field(entity, record, p) == null) return false;
        return true;
    }

    private static boolean anyField(String entity, JsonObject record, Map<String, String> params) {
        for (String p : params.keySet()) if (field(entity, record, p) != null) return true;
        return false;
    }

    /** im/loginByMobile: the doctor with that mobile, when the code matches one sent (or seeded) for it. */
    private static JsonObject login(Map<String, String> params) {
        String mobile = params.getOrDefault("mobile", ""), code = params.getOrDefault("validateCode", "");
        boolean codeOk = false;
        for (JsonObject r : records(doc(entity("MobileValidateCode"), false))) {
            codeOk |= r.has("mobile") && r.get("mobile").getAsString().equals(mobile)
                    && r.has("validateCode") && r.get("validateCode").getAsString().equals(code);
        }
        JsonObject doctor = null;
        for (JsonObject r : records(doc(entity("Doctor"), false))) {
            if (doctor == null && r.has("mobile") && r.get("mobile").getAsString().equals(mobile)) doctor = r;
        }
        if (doctor == null) return envelope("FAIL", "该手机号未注册");
        if (DoctorActions.closed(doctor)) return envelope("FAIL", "该账号已注销");
        if (!codeOk) return envelope("FAIL", "验证码错误");
        String accountNo = doctor.has("accountNo") ? doctor.get("accountNo").getAsString() : mobile;
        JsonObject reply = envelope("ACK", "");
        reply.addProperty("identifier", accountNo);
        reply.addProperty("accountNo", accountNo);
        sig(reply, accountNo);
        reply.addProperty("bindedMobile", 1);
        reply.add("doctorInfo", doctor.deepCopy());
        return reply;
    }

    /** The gateway's key pair (one per run): the app seals what it sends (a withdraw PIN) with its public half. */
    private static java.security.KeyPair keys;

    /** The public key (X.509, Base64) the app seals with, given to it as cyvonor.backend.key. */
    public static synchronized String publicKey() throws java.security.GeneralSecurityException {
        if (keys == null) keys = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        return java.util.Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** What the app sealed with publicKey() (RSA, PKCS#1, Base64); "" when it can't be opened. */
    static synchronized String unseal(String sealed) {
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(java.util.Base64.getMimeDecoder().decode(sealed)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** A new IM sig for the account, valid 30 days, as login and refreshUserSig answer it. */
    private static JsonObject sig(JsonObject reply, String accountNo) {
        reply.addProperty("userSig", Integer.toHexString((accountNo + System.nanoTime()).hashCode()) + Long.toHexString(new Random().nextLong()));
        reply.addProperty("expireTime", String.valueOf(System.currentTimeMillis() / 1000 + 30L * 24 * 3600));
        return reply;
    }

    // ---------------------------------------------------------------- uploads

    private static synchronized JsonObject upload(String type, byte[] body) {
        byte[] bytes = body;
        String name = "upload.bin";
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (b.find()) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int start = text.indexOf("\r\n\r\n");
            int end = text.lastIndexOf("\r\n--" + b.group(1));
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(0, Math.max(0, start)));
            if (fn.find() && !fn.group(1).isEmpty()) name = new String(fn.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            if (start >= 0 && end > start) bytes = java.util.Arrays.copyOfRange(body, start + 4, end);
        }
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
        String path = "/media/upload/" + (nextId++) + ext;
        files.put(path, bytes);
        JsonObject reply = envelope("ACK", "");
        reply.addProperty("result", path);
        return reply;
    }

    // ---------------------------------------------------------------- AI chat stream

    /** The text of the last user message of a chat request body (OpenAI, Anthropic, Gemini or Responses form). */
    static String question(String body) {
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            for (String key : new String[]{"messages", "contents", "input"}) {
                if (!o.has(key) || !o.get(key).isJsonArray()) continue;
                JsonArray a = o.getAsJsonArray(key);
                for (int i = a.size() - 1; i >= 0; i--) {
                    JsonObject m = a.get(i).isJsonObject() ? a.get(i).getAsJsonObject() : new JsonObject();
                    if (m.has("role") && m.get("role").getAsString().equals("user")) return text(m).trim();
                }
            }
        } catch (RuntimeException ignored) {
        }
        return body.trim();
    }

    private static String text(JsonElement e) {
        if (e.isJsonPrimitive()) return e.getAsString();
        StringBuilder sb = new StringBuilder();
        if (e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) sb.append(text(x)).append(' ');
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : new String[]{"content", "parts", "text"}) if (o.has(k)) sb.append(text(o.get(k))).append(' ');
        }
        return sb.toString();
    }

    /** An analysis of the question's words, in lines: its clauses, key words, numbers and kind. */
    static List<String> analyse(String q) {
        List<String> clauses = new ArrayList<>();
        for (String c : q.split("[\\s]*[,.;:!?，。；：！？、\\n]+[\\s]*")) if (!c.trim().isEmpty()) clauses.add(c.trim());
        Map<String, Integer> counts = new LinkedHashMap<>();
        List<String> numbers = new ArrayList<>();
        Matcher m = Pattern.compile("[A-Za-z][A-Za-z'-]*|\\d+(?:\\.\\d+)?").matcher(q);
        while (m.find()) {
            String w = m.group();
            if (Character.isDigit(w.charAt(0))) numbers.add(w);
            else if (w.length() > 3) counts.merge(w.toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> top = new ArrayList<>(counts.entrySet());
        top.sort((x, y) -> x.getValue().equals(y.getValue()) ? y.getKey().length() - x.getKey().length() : y.getValue() - x.getValue());
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < Math.min(5, top.size()); i++) {
            words.append(i == 0 ? "" : "、").append(top.get(i).getKey()).append(top.get(i).getValue() > 1 ? "×" + top.get(i).getValue() : "");
        }
        String focus = !top.isEmpty() ? top.get(0).getKey() : clauses.isEmpty() ? q : clauses.get(0);
        boolean asks = q.matches("(?is).*([?？吗呢]|怎么|如何|什么|为什么|是否|\\bhow\\b|\\bwhat\\b|\\bwhy\\b|\\bwhich\\b|\\bcan\\b).*");
        List<String> lines = new ArrayList<>();
        lines.add("您的问题是：“" + (q.length() > 120 ? q.substring(0, 120) + "…" : q) + "”\n\n");
        lines.add("问题分析：共 " + q.codePointCount(0, q.length()) + " 个字符，分为 " + clauses.size() + " 个短句。\n");
        for (int i = 0; i < Math.min(6, clauses.size()); i++) lines.add((i + 1) + ". " + clauses.get(i) + "\n");
        if (words.length() > 0) lines.add("关键词：" + words + "。\n");
        if (!numbers.isEmpty()) lines.add("提到的数值：" + String.join("、", numbers) + "。\n");
        lines.add(asks ? "这是一个提问，需要围绕“" + focus + "”作答。\n" : "这是一段陈述，可围绕“" + focus + "”继续处理。\n");
        return lines;
    }

    /**
     * Whatever form the request body takes (question() also reads Anthropic, Gemini and Responses
     * bodies), the answer is always OpenAI-style chat.completion.chunk events ending in "data:
     * [DONE]". The real Anthropic and Gemini streaming APIs answer with their own event shapes,
     * which this stub never sends.
     */
    private static void stream(HttpExchange ex, String body) throws IOException {
        String q = question(body);
        // a question that asks for a web search gets the search tool called first; its results come back in the next request
        JsonObject call = WebSearchActions.toolCall(body, q);
        List<String> lines = call != null ? new ArrayList<String>() : analyse(q);
        if (call == null) lines.addAll(WebSearchActions.resultLines(body));
        String id = "chatcmpl-" + Long.toHexString(System.nanoTime());
        ex.getResponseHeaders().set("Content-Type", "text/event-stream;charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        int out = 0;
        try (OutputStream os = ex.getResponseBody()) {
            for (String line : lines) {
                JsonObject delta = new JsonObject();
                delta.addProperty("content", line);
                event(os, id, delta, null, null);
                out += line.length();
            }
            if (call != null) event(os, id, call, null, null);
            JsonObject usage = new JsonObject();
            // These usage numbers count characters: the question's length and the length of the
            // text streamed. OpenAI's usage counts tokens instead. OpenAI also sends usage only
            // when the request asks for it in stream_options, while this stub always puts it in
            // the final chunk.
            usage.addProperty("prompt_tokens", q.length());
            usage.addProperty("completion_tokens", out);
            event(os, id, new JsonObject(), call != null ? "tool_calls" : "stop", usage);
            os.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
            os.flush();
        }
    }

    private static void event(OutputStream os, String id, JsonObject delta, String finish, JsonObject usage) throws IOException {
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("delta", delta);
        if (finish != null) choice.addProperty("finish_reason", finish);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        // Each chunk here holds only id, object and choices, plus usage on the last one. OpenAI's
        // streamed chunks also carry created and model, which a client reading this stream finds
        // absent.
        JsonObject chunk = new JsonObject();
        chunk.addProperty("id", id);
        chunk.addProperty("object", "chat.completion.chunk");
        chunk.add("choices", choices);
        if (usage != null) chunk.add("usage", usage);
        os.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
    }
}
