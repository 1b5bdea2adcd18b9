/*
 * Builds chat request bodies in the format chosen by aiResponseType: gemini contents,
 * response-style input, or chat messages in the anthropic or openai layout. A message's content is
 * either plain text or a JSON array of text and image_url parts. contentParts turns both into
 * parts, imageUrl completes relative image paths, and cachedBase64 finds images already stored as
 * base64 in the PictureFile table. After a model asks for web search, genOpenAIToolUseJson or
 * genAnthropicToolUseJson store the tool call and its results on the message. Those two objects
 * are passed back into genMessageJSONObject as toolUseJson and toolResultJson.
 */
package com.cyvonor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvonor.model.AIChatMessage;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.PictureFile;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * AI助手工具：按各模型接口的格式(openai chat、openai response、anthropic、gemini)生成请求体，
 * 联网搜索工具调用的消息，token累计，最近使用的模型等
 */
public class AIUtils {

	/** 相对路径图片的图片服务器 */
	private static final String IMAGE_HOST = "https://image.clinic.example";
	/** 联网搜索工具名 */
	private static final String SEARCH_TOOL = "web_search";
	/**
	 * Sent as the tool's description in both the anthropic and the function tool declarations.
	 */
	private static final String SEARCH_TOOL_DESC = "联网搜索最新的医学资料、新闻和信息";

	/**
	 * token累加，null按0计；两个都为null时返回null
	 */
	public static Long addTokens(Long total, Long add) {
		// Keeps "no usage reported" apart from zero. For example, (null, null) gives null, (null,
		// 5) gives 5 and (3, 5) gives 8.
		if (total == null && add == null) {
			return null;
		}
		return (total == null ? 0L : total) + (add == null ? 0L : add);
	}

	public static String getMD5(String str) {
		// A null input gives an empty string instead of a digest.
		if (str == null) {
			return "";
		}
		try {
			return MD5.getMessageDigest(str.getBytes("UTF-8"));
		} catch (Exception e) {
			// If encoding as UTF-8 throws, the platform's default charset bytes are used instead.
			return MD5.getMessageDigest(str.getBytes());
		}
	}

	/**
	 * 本地缓存的图片base64(按账号和图片地址的MD5)，没有时返回null
	 */
	public static PictureFile getPictureFile(FinalDb finalDb, String accountNo, String picUrlMd5) {
		if (finalDb == null || picUrlMd5 == null) {
			return null;
		}
		// Loads the whole table and scans it in memory, and the first match wins. A null accountNo
		// matches pictures of any account.
		List<PictureFile> list = finalDb.findAll(PictureFile.class);
		if (list != null) {
			for (PictureFile file : list) {
				if (picUrlMd5.equals(file.getPicUrlMd5()) && (accountNo == null || accountNo.equals(file.getAccountNo()))) {
					return file;
				}
			}
		}
		return null;
	}

	public static void saveLatestAIModel(Context context, String accountNo, String model) {
		SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The key is per account, so account "A" uses latest_ai_model_A. A null model is stored as
		// an empty string, and commit writes synchronously.
		sp.edit().putString("latest_ai_model_" + accountNo, model == null ? "" : model).commit();
	}

	public static String getLatestAIModel(Context context, String accountNo) {
		// Returns an empty string when nothing has been saved for the account.
		return context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("latest_ai_model_" + accountNo, "");
	}

	public static JSONObject genAITextJson(String text) {
		// If put throws, the method returns null, and contentParts leaves such a part out.
		try {
			JSONObject json = new JSONObject();
			json.put("type", "text");
			json.put("text", text);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 聊天记录(内容片段数组)中是否有图片：有图片返回1(需要多模态模型)，否则0
	 */
	public static Integer isChatRecordMultiple(String content) {
		try {
			// Content that is not a JSON array, such as plain text, throws here, is logged and
			// counts as 0.
			JSONArray arr = new JSONArray(content);
			for (int i = 0; i < arr.length(); i++) {
				if ("image_url".equals(arr.getJSONObject(i).optString("type"))) {
					return 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 聊天记录的简要文字：各段文字相连，图片显示为[图片]，超过60字截断
	 */
	public static String genChatRecordText(String content) {
		StringBuilder sb = new StringBuilder();
		try {
			JSONArray arr = new JSONArray(content);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject part = arr.getJSONObject(i);
				if ("image_url".equals(part.optString("type"))) {
					sb.append("[图片]");
				} else {
					// Each text part is followed by a space, while images add no separator. For
					// example, parts ["hi", image] give "hi [图片]".
					sb.append(part.optString("text")).append(" ");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Line feeds are replaced and the text trimmed before the 60-character cut. A 70-character
		// text becomes its first 60 characters plus "...".
		String text = UtilString.replaceLineFeed(sb.toString()).trim();
		if (text.length() > 60) {
			text = text.substring(0, 60) + "...";
		}
		return "聊天记录：" + text;
	}

	/**
	 * 生成请求体。messages中内容为空的消息(等待回复的占位)不发送；图片消息和聊天记录的内容为片段数组
	 * (type为text或image_url)。toolUseJson/toolResultJson为联网搜索的工具调用及其结果，接在消息最后。
	 */
	public static JSONObject genMessageJSONObject(String systemIntro, String aiPartner, String aiModel, String aiPlatform,
			String aiResponseType, String reasoningEffort, List<AIChatMessage> messages, FinalDb finalDb, Doctor doctor,
			boolean streaming, JSONObject toolUseJson, JSONObject toolResultJson) {
		JSONObject body = new JSONObject();
		try {
			// A null or unknown type falls through to the chat-messages layout, and matching is
			// case-sensitive.
			String type = aiResponseType == null ? "" : aiResponseType;
			// accountNo narrows the cached-image lookup, and without a doctor a picture cached by
			// any account can match.
			String accountNo = doctor == null ? null : doctor.getAccountNo();
			String system = UtilString.isNotBlank(systemIntro) ? systemIntro : null;
			JSONArray list = new JSONArray();
			// The gemini body carries only contents and systemInstruction; model, stream,
			// reasoning and tools are never added in this branch. Assistant maps to the role
			// model, and every other role to user.
			if ("gemini".equals(type)) {
				for (AIChatMessage message : messages) {
					// Blank contents are skipped in every branch, so placeholders for pending
					// replies never reach the request.
					if (UtilString.isBlank(message.getContent())) {
						continue;
					}
					JSONObject item = new JSONObject();
					item.put("role", "assistant".equals(message.getRole()) ? "model" : "user");
					item.put("parts", geminiParts(message, finalDb, accountNo));
					list.put(item);
				}
				body.put("contents", list);
				if (system != null) {
					body.put("systemInstruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", system))));
				}
				return body;
			}
			body.put("model", aiModel);
			body.put("stream", streaming);
			// Response format: images become input_image parts, and text becomes output_text for
			// the assistant and input_text otherwise. The system prompt goes to instructions, and
			// tool use and results are not added.
			if ("response".equals(type)) {
				for (AIChatMessage message : messages) {
					if (UtilString.isBlank(message.getContent())) {
						continue;
					}
					boolean assistant = "assistant".equals(message.getRole());
					JSONArray parts = new JSONArray();
					for (JSONObject part : contentParts(message)) {
						if ("image_url".equals(part.optString("type"))) {
							// Here the image URL is a plain string, while the chat layout wraps it
							// in an object with a url field.
							parts.put(new JSONObject().put("type", "input_image").put("image_url", imageUrl(part)));
						} else {
							parts.put(new JSONObject().put("type", assistant ? "output_text" : "input_text").put("text", part.optString("text")));
						}
					}
					list.put(new JSONObject().put("role", assistant ? "assistant" : "user").put("content", parts));
				}
				body.put("input", list);
				if (system != null) {
					body.put("instructions", system);
				}
				if (UtilString.isNotBlank(reasoningEffort)) {
					body.put("reasoning", new JSONObject().put("effort", reasoningEffort));
				}
				return body;
			}
			// Either aiResponseType or aiPartner can select anthropic, so partner "anthropic" with
			// an empty type still gets the anthropic layout.
			boolean anthropic = "anthropic".equals(type) || "anthropic".equals(aiPartner);
			// Anthropic takes the system prompt as a top-level field further down, not as a
			// message.
			if (system != null && !anthropic) {
				list.put(new JSONObject().put("role", "system").put("content", system));
			}
			for (AIChatMessage message : messages) {
				if (UtilString.isBlank(message.getContent())) {
					continue;
				}
				String role = "assistant".equals(message.getRole()) ? "assistant" : "user";
				// A null content type is treated as text and sent as a plain string. Any other
				// type goes through contentParts, even when the content is plain.
				if ("text".equals(message.getContentType()) || message.getContentType() == null) {
					list.put(new JSONObject().put("role", role).put("content", message.getContent()));
					continue;
				}
				JSONArray parts = new JSONArray();
				for (JSONObject part : contentParts(message)) {
					if (!"image_url".equals(part.optString("type"))) {
						parts.put(new JSONObject().put("type", "text").put("text", part.optString("text")));
					} else if (anthropic) {
						// Anthropic images are sent as base64 when a cached copy exists, and as a
						// URL source otherwise.
						parts.put(anthropicImage(part, finalDb, accountNo));
					} else {
						parts.put(new JSONObject().put("type", "image_url").put("image_url", new JSONObject().put("url", imageUrl(part))));
					}
				}
				list.put(new JSONObject().put("role", role).put("content", parts));
			}
			// The tool use goes after all history, so the model sees its own call directly before
			// the results.
			if (toolUseJson != null) {
				list.put(toolUseJson);
			}
			if (toolResultJson != null) {
				// OpenAI results come wrapped in a messages array, and each one is appended as its
				// own tool message. Anthropic results are one user message, appended whole.
				JSONArray toolMessages = toolResultJson.optJSONArray("messages");
				if (toolMessages != null) {
					for (int i = 0; i < toolMessages.length(); i++) {
						list.put(toolMessages.get(i));
					}
				} else {
					list.put(toolResultJson);
				}
			}
			body.put("messages", list);
			// Both tool formats share this schema: a single required string argument, query.
			JSONObject queryProp = new JSONObject().put("query", new JSONObject().put("type", "string").put("description", "搜索关键词"));
			JSONObject schema = new JSONObject().put("type", "object").put("properties", queryProp).put("required", new JSONArray().put("query"));
			if (anthropic) {
				// Anthropic bodies always carry a fixed max_tokens of 8192, and the search tool is
				// declared with input_schema.
				body.put("max_tokens", 8192);
				if (system != null) {
					body.put("system", system);
				}
				body.put("tools", new JSONArray().put(new JSONObject().put("name", SEARCH_TOOL).put("description", SEARCH_TOOL_DESC).put("input_schema", schema)));
			} else {
				if (streaming) {
					// include_usage asks a streamed reply to end with a chunk that reports token
					// usage.
					body.put("stream_options", new JSONObject().put("include_usage", true));
				}
				if (UtilString.isNotBlank(reasoningEffort)) {
					body.put("reasoning_effort", reasoningEffort);
				}
				JSONObject function = new JSONObject().put("name", SEARCH_TOOL).put("description", SEARCH_TOOL_DESC).put("parameters", schema);
				body.put("tools", new JSONArray().put(new JSONObject().put("type", "function").put("function", function)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * 消息内容的片段：文字消息为一个text片段，图片消息和聊天记录为内容中的片段数组
	 */
	private static ArrayList<JSONObject> contentParts(AIChatMessage message) {
		ArrayList<JSONObject> parts = new ArrayList<JSONObject>();
		String content = message.getContent();
		// Only content starting with "[" is tried as a part array. Content like "[note] hi" fails
		// to parse, the list is cleared, and it is sent as one text part.
		if (content != null && content.trim().startsWith("[")) {
			try {
				JSONArray arr = new JSONArray(content);
				for (int i = 0; i < arr.length(); i++) {
					parts.add(arr.getJSONObject(i));
				}
				return parts;
			} catch (Exception e) {
				parts.clear();
			}
		}
		JSONObject text = genAITextJson(content);
		if (text != null) {
			parts.add(text);
		}
		return parts;
	}

	private static String imageUrl(JSONObject part) {
		JSONObject img = part.optJSONObject("image_url");
		String url = img == null ? "" : img.optString("url");
		// Any URL containing "http" anywhere, or a data: URI, is left as is. Other paths get
		// IMAGE_HOST prefixed, so "/a/b.jpg" becomes IMAGE_HOST + "/a/b.jpg", and a missing url
		// gives the host alone.
		if (url.indexOf("http") < 0 && !url.startsWith("data:")) {
			url = IMAGE_HOST + url;
		}
		return url;
	}

	/**
	 * 已缓存的图片base64(data:mime;base64,xxx)拆成[mime, data]，没有缓存时返回null
	 */
	private static String[] cachedBase64(String url, FinalDb finalDb, String accountNo) {
		// A data: URI already holds the base64 inline. Other URLs are looked up by the MD5 of the
		// completed URL.
		String data = url.startsWith("data:") ? url : null;
		if (data == null) {
			PictureFile file = getPictureFile(finalDb, accountNo, getMD5(url));
			data = file == null ? null : file.getBase64str();
		}
		if (UtilString.isBlank(data)) {
			return null;
		}
		// A cached string without a data: prefix is taken as raw base64 and labelled JPEG.
		String mime = "image/jpeg";
		int comma = data.indexOf("base64,");
		if (data.startsWith("data:") && comma > 0) {
			// The mime type lies between "data:" and the first ";", or "base64," when there is no
			// ";". For example, data:image/png;base64,AAA gives [image/png, AAA].
			mime = data.substring(5, data.indexOf(';') > 0 ? data.indexOf(';') : comma);
			data = data.substring(comma + "base64,".length());
		}
		return new String[]{mime, data};
	}

	private static JSONObject anthropicImage(JSONObject part, FinalDb finalDb, String accountNo) throws Exception {
		String url = imageUrl(part);
		String[] base64 = cachedBase64(url, finalDb, accountNo);
		JSONObject source = new JSONObject();
		if (base64 != null) {
			source.put("type", "base64").put("media_type", base64[0]).put("data", base64[1]);
		} else {
			source.put("type", "url").put("url", url);
		}
		return new JSONObject().put("type", "image").put("source", source);
	}

	private static JSONArray geminiParts(AIChatMessage message, FinalDb finalDb, String accountNo) throws Exception {
		JSONArray parts = new JSONArray();
		for (JSONObject part : contentParts(message)) {
			if ("image_url".equals(part.optString("type"))) {
				String[] base64 = cachedBase64(imageUrl(part), finalDb, accountNo);
				// Gemini gets images only inline, so an image without cached base64 is dropped
				// from the parts.
				if (base64 != null) {
					parts.put(new JSONObject().put("inline_data", new JSONObject().put("mime_type", base64[0]).put("data", base64[1])));
				}
			} else {
				parts.put(new JSONObject().put("text", part.optString("text")));
			}
		}
		return parts;
	}

	/**
	 * 搜索结果转成工具结果的文字(结果数组的JSON)
	 */
	private static String searchResultText(JSONObject keyword) {
		JSONArray results = keyword.optJSONArray("results");
		// Missing or empty results still give a fixed text, so every tool call has a result.
		if (results == null || results.length() == 0) {
			return "没有搜索到相关结果";
		}
		return results.toString();
	}

	/**
	 * openai格式：toolUseJson为带tool_calls的assistant消息，toolResultJson.messages为各tool消息
	 */
	public static void genOpenAIToolUseJson(AIChatMessage aiMess) {
		try {
			JSONArray keywords = aiMess.getSearchKeywords();
			JSONArray toolCalls = new JSONArray();
			JSONArray toolMessages = new JSONArray();
			// Each keyword entry holds a tool_use_id, the keyword arguments and the results. The
			// same id links the call to its tool message.
			for (int i = 0; i < keywords.length(); i++) {
				JSONObject keyword = keywords.getJSONObject(i);
				String id = keyword.optString("tool_use_id");
				JSONObject args = keyword.optJSONObject("keyword");
				// OpenAI wants the arguments as a JSON string, hence toString, and missing
				// arguments become "{}".
				JSONObject function = new JSONObject().put("name", SEARCH_TOOL).put("arguments", args == null ? "{}" : args.toString());
				toolCalls.put(new JSONObject().put("id", id).put("type", "function").put("function", function));
				toolMessages.put(new JSONObject().put("role", "tool").put("tool_call_id", id).put("content", searchResultText(keyword)));
			}
			JSONObject toolUse = new JSONObject().put("role", "assistant").put("tool_calls", toolCalls);
			// Any text the model wrote is kept next to tool_calls, and a null content becomes an
			// empty string.
			toolUse.put("content", aiMess.getContent() == null ? "" : aiMess.getContent());
			aiMess.setToolUseJson(toolUse);
			aiMess.setToolResultJson(new JSONObject().put("messages", toolMessages));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * anthropic格式：toolUseJson为带tool_use内容块的assistant消息，toolResultJson为带tool_result内容块的user消息
	 */
	public static void genAnthropicToolUseJson(AIChatMessage aiMess) {
		try {
			JSONArray keywords = aiMess.getSearchKeywords();
			JSONArray useBlocks = new JSONArray();
			JSONArray resultBlocks = new JSONArray();
			// Text written before the tool call goes first as a text block, and blank text is left
			// out.
			if (UtilString.isNotBlank(aiMess.getContent())) {
				useBlocks.put(new JSONObject().put("type", "text").put("text", aiMess.getContent()));
			}
			for (int i = 0; i < keywords.length(); i++) {
				JSONObject keyword = keywords.getJSONObject(i);
				String id = keyword.optString("tool_use_id");
				JSONObject args = keyword.optJSONObject("keyword");
				// Unlike OpenAI's string, the anthropic input is the JSON object itself, or an
				// empty object when missing.
				useBlocks.put(new JSONObject().put("type", "tool_use").put("id", id).put("name", SEARCH_TOOL).put("input", args == null ? new JSONObject() : args));
				resultBlocks.put(new JSONObject().put("type", "tool_result").put("tool_use_id", id).put("content", searchResultText(keyword)));
			}
			aiMess.setToolUseJson(new JSONObject().put("role", "assistant").put("content", useBlocks));
			aiMess.setToolResultJson(new JSONObject().put("role", "user").put("content", resultBlocks));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
