/*
 * Robolectric tests of the AI assistant chat, driven through the app's real screens after
 * AppHost.signIn restarts BackendStandIn from its seed. Each test opens the assistant, either from
 * the chat tab or from a patient chat, types into the input and taps send. It then polls with
 * AppHost.waitFor until the last chat row, or the request names in BackendStandIn.answered(), show
 * the effect. Share pages and stored question lists are fetched back over HTTP from the same
 * backend. closeScreens destroys every screen after each test, so a late reply cannot touch the
 * next test's windows.
 */
package com.cyvonor.doctor;

import static com.cyvonor.doctor.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvonor.doctor.activity.AIAssistantActivity;
import com.cyvonor.doctor.activity.BottomSelectDialogV4Activity;
import com.cyvonor.doctor.activity.CustomShareBoard;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.AIChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

import java.util.List;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class AIAssistantTest {
    /**
     * Runs after every test, whether it passed or failed.
     */
    @org.junit.After
    public void closeScreens() {
        AppHost.closeAll();
    }

    /**
     * This log starts empty at each sign-in because signIn restarts the backend, so the counts and
     * contains checks only see the current test's requests.
     */
    private static List<String> answered() {
        return BackendStandIn.answered();
    }

    /** The doctor asks a question; waits until the answer shows the given text and the question and answer are saved. */
    private static void askAndWait(Activity ai, String question, String answerShows) throws Exception {
        ListView list = ai.findViewById(R.id.list);
        ((EditText) ai.findViewById(R.id.et_input_v2)).setText(question);
        ai.findViewById(R.id.btn_send_v2).performClick();
        // The saveChatQA count is compared with exactly 2, the question and the answer of the
        // first turn. This helper therefore suits only the first question of a test; the second
        // turn waits for 4 separately.
        AppHost.waitFor(() -> last(list).contains(answerShows) && Collections.frequency(answered(), "saveChatQA") == 2);
    }

    /** Signs in, opens the chat tab and taps its AI assistant entry; returns the assistant once its welcome shows. */
    private static Activity openAssistant() throws Exception {
        Activity index = AppHost.signIn();
        TabHost host = index.findViewById(android.R.id.tabhost);
        // Tab views are clicked in order until the current tag is conversationList. If no tab
        // carries that tag, the loop runs out and the click on ll_ai_assistant below fails.
        for (int i = 0; i < host.getTabWidget().getTabCount() && !"conversationList".equals(host.getCurrentTabTag()); i++) {
            host.getTabWidget().getChildTabViewAt(i).performClick();
        }
        AppHost.idle();
        index.findViewById(R.id.ll_ai_assistant).performClick();
        // the chat tab may also have restarted the app meanwhile: pass over what else was started
        AppHost.waitFor(() -> {
            Intent i = shadowOf(index).peekNextStartedActivity();
            // Intents with no component, or naming any other class, are consumed one by one. This
            // leaves the assistant's intent at the head of the queue for AppHost.next.
            while (i != null && (i.getComponent() == null || !AIAssistantActivity.class.getName().equals(i.getComponent().getClassName()))) {
                shadowOf(index).getNextStartedActivity();
                i = shadowOf(index).peekNextStartedActivity();
            }
            return i != null;
        });
        Activity ai = AppHost.next(index);
        ListView list = ai.findViewById(R.id.list);
        // The welcome message is the list's last item once loaded, so no question is typed before
        // the screen has its first content.
        AppHost.waitFor(() -> last(list).contains("AI 助手"));
        return ai;
    }

    /**
     * Returns "" for an empty list, for a last item that is not an AIChatMessage, or for null
     * content, so callers can call contains without null checks.
     */
    private static String last(ListView list) {
        int n = list.getAdapter().getCount();
        Object item = n == 0 ? null : list.getAdapter().getItem(n - 1);
        return item instanceof AIChatMessage && ((AIChatMessage) item).getContent() != null ? ((AIChatMessage) item).getContent() : "";
    }

    /** A new session's points tip shows; a typed question goes to the model's stream; the answer built from it shows last in the chat list and is saved; 分享 opens the share board with the session's page, served with its question and answer. */
    @Test
    public void questionIsAnsweredInTheChatList() throws Exception {
        Activity ai = openAssistant();
        // 新对话: its points tip names the doctor's points (once they have come) once, marked
        TextView tip = ai.findViewById(R.id.tv_points_unavail);
        // The click is repeated on each poll because the points arrive from the backend later than
        // the first click. The tip must equal the whole sentence, not merely contain 1280.
        AppHost.waitFor(() -> {
            ai.findViewById(R.id.rl_countdown_parent).performClick();
            AppHost.idle();
            return tip.getText().toString().equals("您的积分为1280，每次提问将消耗积分");
        });
        // The tip's text must be a Spanned, or this cast fails. Its first ForegroundColorSpan must
        // cover exactly the digits 1280. With no span at all, spans[0] throws and the test fails.
        android.text.Spanned marked = (android.text.Spanned) tip.getText();
        Object[] spans = marked.getSpans(0, marked.length(), android.text.style.ForegroundColorSpan.class);
        assertEquals("1280", marked.subSequence(marked.getSpanStart(spans[0]), marked.getSpanEnd(spans[0])).toString());
        ListView list = ai.findViewById(R.id.list);
        askAndWait(ai, "失眠三个月怎么调理?", "您的问题是");
        assertTrue(last(list).contains("失眠三个月怎么调理"));
        // Passing a null convertView inflates a fresh row for the last item, so its texts are read
        // even if the row is not laid out on screen.
        View row = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertTrue(texts(row).contains("问题分析"));
        // The model's completion path in the log shows that the question went to the model, not
        // just to local storage.
        assertTrue(answered().contains("/v1/chat/completions"));
        row.findViewById(R.id.rl_share).performClick();
        // nextOf passes over other screens started meanwhile, so the share board is the one
        // opened.
        Activity board = AppHost.nextOf(ai, CustomShareBoard.class);
        String url = board.getIntent().getStringExtra("shareUrl");
        // The URL is passed as the assertion message, so a failure shows the address actually
        // built.
        assertTrue(url, url.startsWith(BackendStandIn.baseUrl() + "/share/chatSession/"));
        // The share page is fetched straight from the backend. The question must follow the bold
        // 问： label, and the answer text must be on the same page.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            String page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(page, page.contains("问：</b>失眠三个月怎么调理?") && page.contains("您的问题是"));
        }
        // The share title is the question exactly as typed, with its ASCII question mark kept.
        assertEquals("失眠三个月怎么调理?", board.getIntent().getStringExtra("title"));
    }

    /** A question asking to search: the model calls the web search, which finds the records about the words asked; the answer lists them. */
    @Test
    public void webSearchAnswersAboutTheWordsAsked() throws Exception {
        Activity ai = openAssistant();
        ListView list = ai.findViewById(R.id.list);
        askAndWait(ai, "搜索失眠的中医调理", "搜索结果");
        // aiWebSearch in the log shows that the model called the search tool, not just answered
        // from the question.
        assertTrue(answered().contains("aiWebSearch"));
        // the article of that title and the trial on insomnia; not the one on blood pressure
        assertTrue(last(list), last(list).contains("失眠的中医调理：从作息、饮食和方药三方面说起") && last(list).contains("针刺治疗慢性失眠"));
        // The search must leave out unrelated records, not merely include the matching ones.
        assertFalse(last(list).contains("高血压"));
    }

    /** The model picker offers the models the backend lists; the chosen one shows under the input. */
    @Test
    public void modelPickerShowsBackendModels() throws Exception {
        Activity ai = openAssistant();
        ai.findViewById(R.id.rl_select_ai_model).performClick();
        AppHost.idle();
        // The request intent is peeked before AppHost.next consumes it. receiveResult later needs
        // that same intent to route the picker's result to the request that started it.
        Intent request = shadowOf(ai).peekNextStartedActivityForResult().intent;
        Activity picker = AppHost.next(ai);
        assertEquals(BottomSelectDialogV4Activity.class, picker.getClass());
        GridView grid = picker.findViewById(R.id.gridview_center);
        // The backend lists exactly one model, so the picker grid must hold a single item.
        assertEquals(1, grid.getAdapter().getCount());
        // The click carries an inflated view for position 0, so the grid's item listener runs as
        // it would on a real tap.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Robolectric does not return results between activities by itself, so the picker's result
        // code and intent are handed back here.
        shadowOf(ai).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle();
        assertEquals("本地助手", ((TextView) ai.findViewById(R.id.tv_ai_model)).getText().toString());
    }

    /** With nothing typed the send button stays off: no question is saved or sent. */
    @Test
    public void emptyQuestionIsNotSent() throws Exception {
        Activity ai = openAssistant();
        ai.findViewById(R.id.btn_send_v2).performClick();
        // Advances the main looper's clock two seconds, so any delayed send would have run.
        // Neither a save nor a model call may then appear in the log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(answered().contains("saveChatQA"));
        assertFalse(answered().contains("/v1/chat/completions"));
    }

    /** From a chat: AI analysis needs a ticked message; with the patient's one ticked the assistant opens with it and analyses it. */
    @Test
    public void patientChatIsAnalysed() throws Exception {
        Activity chat = DrugsServicesTest.patientChat(AppHost.signIn(), "头痛三天了");
        DrugsServicesTest.tapRow(chat.findViewById(R.id.h_listview), "AI分析");
        AppHost.idle();
        DrugsServicesTest.tapRow(chat.findViewById(R.id.h_listview), "开始分析");
        AppHost.idle();
        // With nothing ticked, the start tap is answered by a toast asking the doctor to pick chat
        // content.
        assertEquals("请选择聊天内容", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ListView msgs = chat.findViewById(R.id.list);
        // Every row is inflated afresh, and the tick box of the row holding the patient's message
        // is clicked.
        for (int i = 0; i < msgs.getAdapter().getCount(); i++) {
            View row = msgs.getAdapter().getView(i, null, msgs);
            if (texts(row).contains("头痛三天了")) row.findViewById(R.id.iv_checked).performClick();
        }
        AppHost.idle();
        DrugsServicesTest.tapRow(chat.findViewById(R.id.h_listview), "开始分析");
        Activity ai = AppHost.nextOf(chat, AIAssistantActivity.class);
        // analysis as the session type marks a session opened from chat content, not a plain
        // assistant chat.
        assertEquals("analysis", ai.getIntent().getStringExtra("sessionType"));
        assertEquals("王晓明的AI病情分析", ((TextView) ai.findViewById(R.id.title_tv)).getText().toString());
        // The ticked message shows in the assistant as sender name, colon and message text.
        assertTrue(texts(ai.getWindow().getDecorView()).contains("王晓明：头痛三天了"));
        // sent with a question once the model is loaded, the ticked message is analysed: the answer is built from both
        AppHost.waitFor(() -> "本地助手".equals(((TextView) ai.findViewById(R.id.tv_ai_model)).getText().toString()));
        ((EditText) ai.findViewById(R.id.et_input_v2)).setText("请分析病情");
        // The send is only made after the model label has loaded, as the preceding wait ensures.
        ai.findViewById(R.id.btn_send_v2).performClick();
        ListView list = ai.findViewById(R.id.list);
        // The answer must echo both the typed question and the ticked patient message.
        AppHost.waitFor(() -> last(list).contains("您的问题是") && last(list).contains("头痛三天了"));
    }

    /** In the session history a tap on a day's header row opens nothing; a tap on the session under it reopens that session. */
    @Test
    public void historyDayHeaderOpensNoSession() throws Exception {
        Activity ai = openAssistant();
        askAndWait(ai, "失眠三个月怎么调理?", "您的问题是");
        ai.findViewById(R.id.rl_more).performClick();
        Activity history = AppHost.nextOf(ai, com.cyvonor.doctor.activity.AIChatHistoryActivity.class);
        ListView sessions = history.findViewById(R.id.list);
        // At least two rows means a day header plus the session just created under it.
        AppHost.waitFor(() -> sessions.getAdapter().getCount() >= 2);
        // A null view is enough because the item listener goes by position. Position 0 is the day
        // header and must leave the history open.
        sessions.performItemClick(null, 0, 0);
        AppHost.idle();
        assertFalse(history.isFinishing());
        sessions.performItemClick(null, 1, 0);
        AppHost.idle();
        // Position 1, the session row, finishes the history and hands its chat session id back as
        // the result.
        assertTrue(history.isFinishing());
        String id = shadowOf(history).getResultIntent().getStringExtra("chatSessionId");
        // The literal text null is rejected as well as an empty id.
        assertFalse(id, id.isEmpty() || "null".equals(id));
    }

    /** A question sent with two pictures shows both; a tap on the first opens the viewer at the first. */
    @Test
    public void tappedPictureOfQuestionOpensThatPicture() throws Exception {
        Activity ai = openAssistant();
        // Camera and storage permissions are granted first, so the photo button goes on to the
        // picker rather than asking for them.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        List<com.luck.picture.lib.entity.LocalMedia> picked = new java.util.ArrayList<>();
        // Two 40×30 PNG files are written to the cache directory and given to PictureSelectorUtils
        // as the picker's next result.
        for (String name : new String[]{"tongue.png", "face.png"}) {
            java.io.File pic = new java.io.File(ai.getCacheDir(), name);
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(pic)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            picked.add(new com.luck.picture.lib.entity.LocalMedia(pic.getPath(), null));
        }
        com.luck.pictureselector.PictureSelectorUtils.setNextResult(picked);
        ai.findViewById(R.id.btn_pick_photo_v2).performClick();
        AppHost.idle();
        ((EditText) ai.findViewById(R.id.et_input_v2)).setText("舌象怎么看?");
        ai.findViewById(R.id.btn_send_v2).performClick();
        ListView list = ai.findViewById(R.id.list);
        // This is a one-element array so that the lambda can write to it. It ends as the index of
        // the last message whose content type is image.
        int[] at = {-1};
        AppHost.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object m = list.getAdapter().getItem(i);
                if (m instanceof AIChatMessage && "image".equals(((AIChatMessage) m).getContentType())) at[0] = i;
            }
            return at[0] >= 0;
        });
        // The image message's content is a JSON array, and the first entry's image_url.url is the
        // address of the first picture.
        String firstUrl = new org.json.JSONArray(((AIChatMessage) list.getAdapter().getItem(at[0])).getContent()).getJSONObject(0).getJSONObject("image_url").getString("url");
        // the doctor taps the first picture of the question's row as the list shows it
        ViewGroup[] shown = {null};
        // Scans the laid-out children, not the adapter, for an ll_images holding exactly two
        // pictures with non-zero width. This way the touch lands on a measured view.
        AppHost.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup images = list.getChildAt(i).findViewById(R.id.ll_images);
                if (images != null && images.getChildCount() == 2 && images.getChildAt(0).getWidth() > 0) shown[0] = images;
            }
            return shown[0] != null;
        });
        View first = shown[0].getChildAt(0);
        // getLeft and getTop are relative to ll_images, which is the group the events are
        // dispatched to, so x and y hit the centre of the first picture.
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        // A DOWN event and an UP event 50 ms later at the same point reach the picture through
        // normal touch dispatch and count as a tap.
        shown[0].dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        shown[0].dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        Activity viewer = AppHost.nextOf(ai, com.cyvonor.doctor.activity.PictureMultiPreviewActivity.class);
        assertEquals(firstUrl, viewer.getIntent().getStringExtra("currentUrl"));
    }

    /** A second question in the session is saved as the doctor's alone, without the first answer's model and token counts. */
    @Test
    public void secondQuestionIsSavedWithoutTheAnswersTokens() throws Exception {
        Activity ai = openAssistant();
        ListView list = ai.findViewById(R.id.list);
        askAndWait(ai, "失眠三个月怎么调理?", "您的问题是");
        ((EditText) ai.findViewById(R.id.et_input_v2)).setText("需要吃药吗?");
        ai.findViewById(R.id.btn_send_v2).performClick();
        // Four saveChatQA entries stand for a question and an answer for each of the two turns.
        AppHost.waitFor(() -> last(list).contains("需要吃药吗") && Collections.frequency(answered(), "saveChatQA") == 4);
        String saved;
        // The stored session list of account 10000002 is read directly from the backend, bypassing
        // the app.
        try (java.io.InputStream in = new java.net.URL(BackendStandIn.baseUrl() + "/gateway/getChatSessionQAList.action?fromAccountNo=10000002").openStream()) {
            saved = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        org.json.JSONArray qas = new org.json.JSONObject(saved).getJSONArray("qAs");
        int questions = 0;
        for (int i = 0; i < qas.length(); i++) {
            org.json.JSONObject qa = qas.getJSONObject(i);
            // Only rows with the user role count as the doctor's questions; answer rows are
            // skipped.
            if (!"user".equals(qa.optString("role"))) continue;
            questions++;
            // The whole row is the assertion message, so a failure shows which stored question
            // carried model or token fields.
            assertFalse(qa.toString(), qa.has("modelName") || qa.has("outputToken"));
        }
        // Exactly two questions must be stored, so a question saved twice fails the test as well.
        assertEquals(2, questions);
    }
}
