// Part of the backend stand-in (stubs/backend): the AI assistant's web search. aiWebSearch answers the store's records
// (articles, guides, manuals, cases...) whose title or summary hold the words of searchKeyword, best first; the AI
// stream asks for that search (a web_search tool call with the question's words) when the question asks to search,
// and its next answer lists the results the app sent back.
package backend;

import static backend.RecordLookup.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WebSearchActions {

    private static final String ASKS = "(请|帮我|帮忙)*(联网)?(搜索一下|搜一下|搜索|查一下|查找|search for|search|look up)";

    private WebSearchActions() {
    }

    static void register() {
        BackendStandIn.ACTIONS.put("aiWebSearch", p -> {
            JsonObject reply = BackendStandIn.envelope("ACK", "");
            reply.addProperty("code", 200);
            JsonObject data = new JsonObject();
            data.add("organic", search(p.getOrDefault("searchKeyword", "")));
            reply.add("data", data);
            return reply;
        });
    }

    /** The words of a keyword: each word, a Chinese one also as its pairs of characters. */
    private static List<String> terms(String keyword) {
        List<String> terms = new ArrayList<>();
        for (String w : keyword.toLowerCase(Locale.ROOT).split("[\\s,.;:!?，。、；：！？“”\"]+")) {
            if (w.isEmpty()) continue;
            terms.add(w);
            if (w.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN)) {
                for (int i = 0; w.length() > 2 && i + 2 <= w.length(); i++) terms.add(w.substring(i, i + 2));
            }
        }
        return terms;
    }

    /** Records with a title that hold the keyword's words, the most words first, at most 5: [{title, link, snippet}]. */
    private static JsonArray search(String keyword) {
        List<String> terms = terms(keyword);
        Map<String, JsonObject> found = new LinkedHashMap<>();
        Map<String, Integer> scores = new LinkedHashMap<>();
        synchronized (BackendStandIn.class) {
            for (JsonObject doc : BackendStandIn.store.values()) {
                for (JsonObject r : BackendStandIn.records(doc)) {
                    String title = str(r, "title").isEmpty() ? str(r, "name") : str(r, "title");
                    String snippet = !str(r, "summary").isEmpty() ? str(r, "summary") : !str(r, "content").isEmpty() ? str(r, "content") : str(r, "description");
                    String text = (title + " " + snippet + " " + str(r, "keywords")).toLowerCase(Locale.ROOT);
                    int score = 0;
                    for (String t : terms) if (text.contains(t)) score++;
                    if (title.isEmpty() || score == 0 || scores.getOrDefault(title, 0) >= score) continue;
                    JsonObject hit = new JsonObject();
                    hit.addProperty("title", title);
                    hit.addProperty("link", !str(r, "pageUrl").isEmpty() ? str(r, "pageUrl") : str(r, "shareUrl"));
                    hit.addProperty("snippet", snippet);
                    found.put(title, hit);
                    scores.put(title, score);
                }
            }
        }
        List<String> titles = new ArrayList<>(found.keySet());
        titles.sort((x, y) -> scores.get(y) - scores.get(x));
        JsonArray organic = new JsonArray();
        for (String t : titles.subList(0, Math.min(5, titles.size()))) organic.add(found.get(t));
        return organic;
    }

    /**
     * The web_search call a chat request gets when it offers that tool, its last message is the user's question and the
     * question asks to search: a delta {tool_calls: [{index, id, type, function: {name, arguments: {query}}}]}; else null.
     */
    static JsonObject toolCall(String body, String question) {
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            JsonArray messages = o.has("messages") ? o.getAsJsonArray("messages") : new JsonArray();
            boolean offered = o.has("tools") && o.get("tools").toString().contains("\"web_search\"");
            JsonElement last = messages.size() == 0 ? null : messages.get(messages.size() - 1);
            if (!offered || last == null || !last.isJsonObject() || !"user".equals(str(last.getAsJsonObject(), "role"))
                    || !question.toLowerCase(Locale.ROOT).matches("(?s).*" + ASKS + ".*")) {
                return null;
            }
            String query = question.replaceAll("(?i)" + ASKS, " ").replaceAll("[\\s,.;:!?，。、；：！？]+", " ").trim();
            JsonObject args = new JsonObject();
            args.addProperty("query", query.isEmpty() ? question : query);
            JsonObject function = new JsonObject();
            function.addProperty("name", "web_search");
            function.addProperty("arguments", args.toString());
            JsonObject call = new JsonObject();
            call.addProperty("index", 0);
            call.addProperty("id", "call_" + Long.toHexString(System.nanoTime()));
            call.addProperty("type", "function");
            call.add("function", function);
            JsonArray calls = new JsonArray();
            calls.add(call);
            JsonObject delta = new JsonObject();
            delta.add("tool_calls", calls);
            return delta;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Lines listing the search results that the request's tool messages carry (none without them). */
    static List<String> resultLines(String body) {
        List<String> lines = new ArrayList<>();
        try {
            for (JsonElement m : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("messages")) {
                if (!m.isJsonObject() || !"tool".equals(str(m.getAsJsonObject(), "role"))) continue;
                String content = str(m.getAsJsonObject(), "content");
                lines.add("\n搜索结果：\n");
                if (!content.trim().startsWith("[")) {
                    lines.add(content + "\n");
                    continue;
                }
                int i = 0;
                for (JsonElement r : JsonParser.parseString(content).getAsJsonArray()) {
                    lines.add(++i + ". " + str(r.getAsJsonObject(), "title") + "：" + str(r.getAsJsonObject(), "snippet") + "\n");
                }
            }
        } catch (RuntimeException ignored) {
        }
        return lines;
    }
}
