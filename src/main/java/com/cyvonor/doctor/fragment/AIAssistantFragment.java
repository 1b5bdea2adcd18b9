package com.cyvonor.doctor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.AIChatHistoryActivity;
import com.cyvonor.doctor.activity.BottomSelectDialogV4Activity;
import com.cyvonor.doctor.activity.CustomShareBoard;
import com.cyvonor.doctor.activity.ExchangePointsActivity;
import com.cyvonor.doctor.activity.MyPointsActivity;
import com.cyvonor.doctor.activity.PictureMultiPreviewActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.ScanLoginTipsActivity;
import com.cyvonor.doctor.adapter.AIChatAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.AIChatMessage;
import com.cyvonor.model.AIModel;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.PictureFile;
import com.cyvonor.util.AIUtils;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageFileUtil;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.RSA2Util;
import com.cyvonor.util.RequestBodyUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.SoftKeyBroadManager;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.pictureselector.PictureSelectorUtils;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizer;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.cloud.qcloudasrsdk.filerecognize.param.QCloudFlashRecognitionParams;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.viewfeatures.ChatViewForAI;
import com.tencent.qcloud.timchat.utils.RecorderUtil;
import com.tencent.qcloud.ui.ChatInputForAI;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.sse.RealEventSource;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AIAssistantFragment extends Fragment implements ChatViewForAI,
        WebRequestUtils.CallBack<String>,
        ActivityCompat.OnRequestPermissionsResultCallback, QCloudFlashRecognizerListener {
    /**
     * Upper bound in seconds for a recording accepted by endSendVoice; a longer recording is
     * rejected with a toast and is not transcribed.
     */
    private static final int voice_limit_seconds = 60;
    /**
     * Request code that sendImage passes when it opens the system content picker for images.
     */
    private static final int IMAGE_STORE = 200;
    /**
     * Filled by FinalActivity.initInjectedView in onCreateView. resetListViewHeightLayout forces
     * its height to the summed row heights, and scrollToBottom scrolls the sv_root ScrollView
     * against that height.
     */
    @ViewInject(id = R.id.list)
    private ListView listView;
    @ViewInject(id = R.id.title_tv)
    private TextView pageTitleTV;
    @ViewInject(id = R.id.chat_title)
    private LinearLayout chatTitleLL;
    /**
     * The click attribute names the method FinalActivity wires as the click handler; click()
     * treats this view as the start-a-new-session button.
     */
    @ViewInject(click = "click", id = R.id.rl_countdown_parent)
    private RelativeLayout newSessionCon;
    /**
     * Opens the question-history screen through click(); the chosen session comes back under
     * request code 1.
     */
    @ViewInject(click = "click", id = R.id.rl_more)
    private RelativeLayout moreHisRL;
    /**
     * Backing list of the adapter, also passed to AIUtils.genMessageJSONObject to build each model
     * request. It holds the welcome message, the user messages and the assistant reply in
     * progress, so every change must be followed by a redraw on the main thread.
     */
    private List<AIChatMessage> messageList = new ArrayList<>();
    /**
     * Filled from the model-list response in parseGetAISettingSuccess; selection code looks models
     * up here by model id or by the multimodal flag "T".
     */
    private List<AIModel> modelList = new ArrayList<AIModel>();
    /**
     * The assistant reply being streamed. submitAIChat creates it, each chunk in
     * updateAILatestMess changes it, and saveAssistantResponse or saveQA sets it to null; the null
     * is what makes a second end-of-stream signal do nothing.
     */
    private AIChatMessage aiMess;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    /**
     * Caches image Base64 data before a "gemini" request. A new instance is made for each run
     * because an AsyncTask can execute only once.
     */
    private CheckImageBase64Task checkImageBase64Task;
    private String welcomeMsg;
    private View viewRoot;
    /**
     * Created in onCreateView on the main thread; every background result is routed through it.
     */
    private MyHandler handler;
    protected Activity mainActivity;
    private FinalDb finalDb;
    private Doctor doctor;
    // 领域
    private String sessionType;
    /**
     * Text of the last question, used as the title when a session is created and as the page title
     * when none is set yet.
     */
    private String title;
    /**
     * Header text, restored per account from preferences and otherwise taken from a session's
     * first question.
     */
    private String pageTitle;
    // 患者
    private String patientAccountNo;
    /**
     * Backend id of the current conversation; blank means the next question creates a session
     * first. It is stored in preferences together with the date, so it is kept only until the next
     * day.
     */
    private String chatSessionId;
    private ScrollView scrollView;
    /**
     * Point balance from the points request; a value of zero or less disables the input panel in
     * optPointsInfo.
     */
    private Long doctorPoints;
    /**
     * Model whose settings initAIModel copies into the api fields below; it also sets which option
     * genSelectOptions marks as selected.
     */
    private AIModel selectedModel;
    private AIChatAdapter adapter;
    /**
     * aiPartner through systemIntro are copied from selectedModel by initAIModel. aiPartner
     * chooses the request headers in fetchStreamingData and aiResponseType chooses the chunk
     * parser in updateAILatestMess, so both change together whenever the model changes.
     */
    private String aiPartner;
    private String apiKey;
    private String apiUrl;
    private String apiVersion;
    private String aiModel;
    private String aiPlatform;
    private String aiResponseType;
    private String reasoningEffort;
    private String systemIntro;
    /**
     * True from the moment a streaming request goes out until the stream closes, fails or is
     * saved. While it is true the send button acts as a stop button, and photo picking, recording
     * and model selection are ignored.
     */
    private boolean fetching = false;
    /**
     * Set by stopFetch so that aiResponseError shows the following failure as an interrupted
     * request instead of the error text; aiResponseError clears it again.
     */
    private boolean aborting = false;
    private Context context;
    /**
     * Doctor's picture from the cached profile, passed to the adapter; null when no profile was
     * cached.
     */
    private String selfPicUrl;
    /**
     * Id returned when a user question is saved; saveQAThread sends it with later saves and
     * afterSaveQASuccess clears it after an answer is saved.
     */
    private String questionId;
    /**
     * content, role, contentType, modelName, partnerId, status and the token fields are the
     * hand-off read by saveQAThread on its worker thread. Every caller sets them before starting
     * the thread, which is why saveQA and saveAssistantResponse reset the token fields first.
     */
    private String content;
    private String role;
    private String contentType;
    private String modelName;
    private String partnerId;
    private Integer status;
    private Long inputToken;
    private Long outToken;
    private Long thinkToken;
    protected DialogSelect privacyDialog;
    private RecorderUtil recorder = null;
    private DialogMsgOpt forceDialog;
    private Uri fileUri;
    private ClipboardManager myClipboard;
    /**
     * Real paths from the last picker result; each new pick replaces the whole selection.
     */
    private ArrayList<String> selectedPhotos = new ArrayList<String>();
    /**
     * Server paths of uploaded images, indexed by their position in the upload list so that
     * results arriving out of order keep the user's order; slots for skipped or failed uploads
     * stay null.
     */
    private String[] successPicList;
    /**
     * Counts finished uploads, whether they succeeded or failed, against upLoadThreadCount to
     * detect the last one.
     */
    private int resultNumber = 0;
    private int upLoadThreadCount = 0;
    private String shareTitle;
    private String shareUrl;
    /**
     * Set by the first SSE event of a request; saveAssistantResponse uses it to tell an empty
     * reply from one that never received data.
     */
    private boolean receivedData = false;
    /**
     * Speech-recognition credentials taken from the voiceRecognition entry of the model-list
     * response and passed to QCloudFlashRecognizer.
     */
    private String voiceToken;
    private String voiceAppId;
    private String voiceSecretId;
    private String voiceSecretKey;
    private String initContent;
    private String initContentType;
    private boolean showWelcomeMsg = true;
    /**
     * Full URLs of every image in the conversation, without duplicates, handed to the preview
     * screen so it can page through them.
     */
    private ArrayList<String> messPicList = new ArrayList<String>();
    /**
     * 1 when the conversation or a pending upload has images, which limits model choices to
     * multimodal ones; 0 otherwise.
     */
    private Integer multipleModel = 0;
    /**
     * Number of searches started and finished for the current tool call; the model is called again
     * only when the two are equal.
     */
    private Integer webSearchNum = 0, webSearchFinished = 0;
    /**
     * Content length at the last redraw during streaming, so the list redraws only after at least
     * 10 new characters; reset to 0 for each request.
     */
    private int lastUpdatedLength = 0;
    private ChatInputForAI inputPanelLL;
    /**
     * The live SSE connection and its client, kept so that disconnectClient can cancel the stream
     * and shut the client down.
     */
    RealEventSource eventSource;
    OkHttpClient okHttpClient;
    /**
     * PermissionUtils calls this for each granted request code. It only shows a toast, and 100 is
     * the code both permission requests in this class use.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 0:
                    Toast.makeText(context, "【麦克风】权限授权成功", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 4:
                    Toast.makeText(context, "【相机】权限授权成功", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 9:
                    Toast.makeText(context, "【通讯录】权限授权成功", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 100:
                    Toast.makeText(context, "访问权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Keeps the host activity, which onCreateView and the request threads use for preferences,
     * WebRequestUtils and toasts.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = activity;
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so the cached root is detached from its previous
        // container before it is returned again.
        if (viewRoot != null) {
            if (viewRoot.getParent() != null) {
                ((ViewGroup) viewRoot.getParent()).removeAllViews();
            }
        }
        // All setup runs only the first time; later calls just return the cached root, so
        // messageList and the other fields keep their content.
        if (viewRoot == null) {
            context = getActivity();
            viewRoot = inflater.inflate(R.layout.fragment_ai_assistant,
                    container, false);
            // 监听虚拟键盘显示情况，根据是否显示虚拟键盘改变输入框布局位置
            viewRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // 获取可见区域
                            Rect r = new Rect();
                            // The keyboard height is the part of the root below the visible frame,
                            // and more than 15% of the root height counts as an open keyboard. For
                            // a 2000 px root with the visible bottom at 1300 the height is 700 px,
                            // above the 300 px threshold, so the input panel is lifted by 700 px.
                            viewRoot.getWindowVisibleDisplayFrame(r);
                            int screenHeight = viewRoot.getHeight();
                            int keyboardHeight = screenHeight - r.bottom;
                            if (keyboardHeight > screenHeight * 0.15) {
                                viewRoot.findViewById(R.id.input_panel).setTranslationY(-keyboardHeight);
                            } else {
                                viewRoot.findViewById(R.id.input_panel).setTranslationY(0);
                            }
                        }
                    });
            // Must run before initView and before any use of the @ViewInject fields, because it
            // fills them from viewRoot.
            FinalActivity.initInjectedView(this, viewRoot);
            handler = new MyHandler(this);
            sharedata = mainActivity.getSharedPreferences("data", Context.MODE_PRIVATE);
            doctorAccountNo = sharedata.getString("loginname", "");
            // The profile is stored as JSON under a key built from the login name; when it is
            // absent, doctor and selfPicUrl stay null.
            String doctorStr = sharedata.getString("doctor" + doctorAccountNo, "");
            // Local database that caches image Base64 data and is passed to
            // AIUtils.genMessageJSONObject for each request.
            finalDb = FinalDb.create(MyApplication.getInstance(),
                    "ananjiayouhaoyi.db", true,
                    4, new FinalDbUpdateListener());
            if (!doctorStr.equals("")) {
                doctor = new Gson().fromJson(doctorStr, Doctor.class);
                selfPicUrl = doctor.getPic();
            }
            checkImageBase64Task = new CheckImageBase64Task();
            initView();
            inputPanelLL = (ChatInputForAI) viewRoot
                    .findViewById(R.id.input_panel);
            inputPanelLL.setChatView(this);
            inputPanelLL.initHandler(handler);
            // On first creation chatSessionId has not been read from preferences yet, so the
            // no-session branch runs here; loadSessiongHisotry switches the controls later, once
            // the welcome message triggers it.
            if (UtilString.isNotBlank(chatSessionId)) {
                showNewSessionCon(true);
                inputPanelLL.showExtraFunc(false);
            } else {
                showNewSessionCon(false);
                inputPanelLL.showExtraFunc(true);
            }
            // If the RecorderUtil constructor throws, recorder stays null and the voice methods
            // show a cannot-record toast.
            try {
                recorder = new RecorderUtil();
            } catch (Exception e) {
            }
            myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (UtilString.isNotBlank(initContent)) {
                showWelcomeMsg = false;
            }
            // Both requests run on their own threads and answer through codes 23 and 2; a question
            // can only use a configured model after the model list has arrived.
            getDoctorPoints();
            new loadAIMultipeModelsThread().start();
            // 每天第一次进入AI页面时清除历史
            chatSessionId= sharedata.getString("latest_session_id_" + doctorAccountNo, "");
            // The session title is restored together with the session id so the header matches the
            // restored conversation.
            pageTitle = sharedata.getString("latest_session_title_" + doctorAccountNo, "");
            if (UtilString.isNotBlank(chatSessionId)) {
                String latestDate = sharedata.getString("latest_session_id_date_" + doctorAccountNo, "");
                Date current = new Date();
                // The stored date is compared with today's formatted date; on another day the
                // session id is cleared here and in preferences, so the doctor starts a new
                // session.
                if (!UtilDate.formatDateToString(current, UtilDate.DATE_EN).equals(latestDate)) {
                    chatSessionId = "";
                    saveChatSessionIdLocal("", "", "");
                }
            }
            if (UtilString.isNotBlank(pageTitle)) {
                pageTitleTV.setText(pageTitle);
            }
            refreshListView();
        }
        return viewRoot;
    }

    /**
     * Shows or hides the new-session button without touching the points tip; showNewSessionCon()
     * without an argument also updates the tip.
     */
    public void showNewSessionCon(boolean show) {
        if (show) {
            newSessionCon.setVisibility(View.VISIBLE);
        } else {
            newSessionCon.setVisibility(View.GONE);
        }
    }

    /**
     * Reached through code 12 after each welcome message. History is fetched only when a session
     * id exists, after the session controls are adjusted.
     */
    private void loadSessiongHisotry() {
        if (UtilString.isNotBlank(chatSessionId)) {
            showNewSessionCon();
            new loadLatestQAThread().start();
        }
    }

    /**
     * Uses a local message, so the streaming aiMess field is untouched. Status 10 marks the
     * welcome entry, and code 12 then loads a restored session's history, whose arrival clears
     * messageList and with it this entry when the history is not empty.
     */
    private void initAIWelcomeMsg() {
        AIChatMessage aiMess = new AIChatMessage();
        aiMess.setRole("assistant");
        aiMess.setContent(welcomeMsg);
        aiMess.setContentType("text");
        aiMess.setStatus(10);
        messageList.add(aiMess);
        refreshListView();
        handler.sendEmptyMessage(12);
    }

    private void initView() {
        // The adapter is given messageList and the handler; list changes show only after
        // notifyDataSetChanged, which refreshListView calls.
        scrollView = viewRoot.findViewById(R.id.sv_root);
        adapter = new AIChatAdapter(mainActivity,
                R.layout.item_ai_chat_message, messageList, selfPicUrl, handler);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                this.firstItem = firstVisibleItem;
            }

        });

        // Enables the long-press menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        new SoftKeyBroadManager.SoftKeyboardStateListener() {

            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                scrollToBottom(scrollView, listView);
            }

            @Override
            public void onSoftKeyboardClosed() {
                scrollToBottom(scrollView, listView);
            }

        };
    }

    /**
     * 滚动到底部
     *
     * @param scroll
     * @param inner
     */
    public void scrollToBottom(final ScrollView scroll, final View inner) {
        // Posted to this thread's looper so it runs after the current layout work. The offset is
        // how far the inner view overflows the ScrollView, clamped at 0, plus 50 dp.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                // 内层高度超过外层
                int offset = inner.getMeasuredHeight() - scroll.getHeight();
                // For an inner height of 3000 px in an 1800 px ScrollView at density 3, the target
                // is 1200 + 150 = 1350 px; an inner view shorter than the ScrollView still scrolls
                // to the 50 dp extra.
                if (offset < 0) {
                    offset = 0;
                }
                int dp_50 = ScreenUtil.dip2px(context, 50);
                scroll.scrollTo(0, offset + dp_50);
            }
        });
    }

    /**
     * Saves nothing and skips the superclass call, so no fragment state is written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * 点击事件
     */
    public void click(View view) {

        // History results come back under request code 1 and are handled in onActivityResult.
        switch (view.getId()) {
            case R.id.rl_more:// 提问历史列表
                Intent intent = new Intent();
                intent.setClass(context, AIChatHistoryActivity.class);
                // An unset patient account is sent as an empty extra.
                String mAccountNo = patientAccountNo != null ? patientAccountNo : "";
                intent.putExtra("patientAccountNo", mAccountNo);
                startActivityForResult(intent, 1);
                break;
            case R.id.rl_countdown_parent: // 开始新会话
                clearAllMessage();
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled: code 1 for history, 11 for model choice and 12 for
        // the points screens.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // A past session was chosen. It is saved locally with today's date, the points tip
                // is hidden, a welcome message is shown and the session's messages are fetched;
                // afterGetDataSuccess then replaces the list.
                chatSessionId = data.getStringExtra("chatSessionId");
                title = data.getStringExtra("title");
                if (UtilString.isNotBlank(chatSessionId)) {
                    saveChatSessionIdLocal(chatSessionId, title, UtilDate.getDate());
                    showNewSessionCon(true);
                    inputPanelLL.setPointTips("", "");
                    handler.sendEmptyMessage(2002);
                    initAIWelcomeMsg();
                    if (UtilString.isNotBlank(title)) {
                        pageTitle = title;
                        pageTitleTV.setText(pageTitle);
                    }
                    // 获取会话过程的聊天记录
                    new loadLatestQAThread().start();
                }
                // Code 2009 updates the session controls and the points tip, even when no session
                // id came back.
                handler.sendEmptyMessage(2009);
            } else if (requestCode == 11) {
                // 选择AI模型完成
                if (data != null) {
                    // voValue carries the model id of the chosen option, as set in
                    // genSelectOptions; the matching model becomes selected and initAIModel copies
                    // its settings.
                    String currentId = data.getStringExtra("voValue");
                    if (UtilString.isNotBlank(currentId)) {
                        for (AIModel model : modelList) {
                            if (model.getModel().equals(currentId)) {
                                selectedModel = model;
                                initAIModel();
                                break;
                            }
                        }
                    }
                }
            } else if (requestCode == 12) {
                // Returning from either points screen reloads the balance.
                getDoctorPoints();
            }
        }
    }

    /**
     * Shows the picked photos in the input panel. Images need a model flagged "T", so a text-only
     * selection is switched to the first flagged model; when none exists the selection is
     * unchanged, but initAIModel still applies it again.
     */
    private void handlePickPics() {
        if (selectedPhotos != null && selectedPhotos.size() > 0) {
            inputPanelLL.showUploadPicLL(true);
            inputPanelLL.initPicGridView();
            for (String pic : selectedPhotos) {
                inputPanelLL.addPic(pic);
            }
            boolean supportPic = true;
            if (selectedModel == null || selectedModel.getMultimodal() == null
                    || !selectedModel.getMultimodal().equals("T")) {
                supportPic = false;
            }
            if (!supportPic) {
                // 当前model不支持图片, 切换到支持图片的mutiplelModel
                for (AIModel model : modelList) {
                    if (model.getMultimodal() != null && model.getMultimodal().equals("T")) {
                        selectedModel = model;
                        break;
                    }
                }
                initAIModel();
            }
        } else {
            inputPanelLL.showUploadPicLL(false);
        }
    }

    // 选择图片2
    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {

        @Override
        public void onResult(ArrayList<LocalMedia> selectList) {
            // Each result replaces the previous selection and does not add to it.
            selectedPhotos.clear();
            for (LocalMedia media : selectList) {
                selectedPhotos.add(media.getRealPath());
            }
            handlePickPics();
        }

        @Override
        public void onCancel() {
        }

    }

    private void getDoctorPoints() {
        // Result arrives as code 23 and is applied by afterLoadPointsInfo.
        new GetPointsInfoThread().start();
    }

    private class GetPointsInfoThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Blocking POST on this worker thread; the response goes to the main thread as code
            // 23, and any exception as code 3 with a network-error toast.
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                String resultJsonStr = WebRequestUtils.getInstance(
                        mainActivity).synPost(
                        "https://m.service-host.example/gateway/getDoctorPointsItems.action", map);
                Log.d("请求返回", resultJsonStr);
                Message message = handler.obtainMessage(23);
                message.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(message);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
                return;
            }
        }
    }

    /**
     * A missing accountPoints value counts as 0; a parse failure leaves the previous balance and
     * tip unchanged.
     */
    private void afterLoadPointsInfo(String resultJsonStr) {
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            doctorPoints = JsonUtil.getJsonLong(json, "accountPoints");
            if (doctorPoints == null) {
                doctorPoints = 0l;
            }
            optPointsInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With 0 points the tip invites a recharge, with a positive balance it warns that each
     * question costs points, and inside an existing session a positive balance shows no tip. Input
     * is disabled exactly when the balance is 0 or less.
     */
    private void optPointsInfo() {
        String pointsTips = "";
        if (doctorPoints == null) {
            doctorPoints = 0l;
        }
        if (doctorPoints <= 0) {
            pointsTips = "您的积分已为" + doctorPoints + "，去充值使用";
        } else {
            pointsTips = "您的积分为" + doctorPoints + "，每次提问将消耗积分";
        }
        if (pointsTips != null && doctorPoints > 0 && UtilString.isNotBlank(chatSessionId)) {
            pointsTips = "";
        }
        inputPanelLL.setPointTips(pointsTips, doctorPoints + "");
        if (doctorPoints <= 0) {
            inputPanelLL.disableInput(true);
        } else {
            inputPanelLL.disableInput(false);
        }
    }


    /**
     * Ignored while a reply streams; the chosen option comes back under request code 11.
     */
    private void showAIModels() {
        if (fetching) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("title", "选择模型");
        ArrayList<OptionVO> options = genSelectOptions();
        intent.putExtra("options", options);
        intent.setClass(context, BottomSelectDialogV4Activity.class);
        startActivityForResult(intent, 11);
    }

    // 根据用户的选择生成可用model列表options
    private ArrayList<OptionVO> genSelectOptions() {
        // Pending upload pictures raise multipleModel to 1, and from then on only models flagged
        // "T" are listed; the current model is marked "Y". With three models of which only the
        // second is multimodal and one picture pending, one option is returned.
        if (multipleModel == 0) {
            // 当前是单一文本，但是如果选择的有图片文件，需要自动切换为多模态模型
            List<String> selectPics = inputPanelLL.getUploadPicPaths();
            if (selectPics.size() > 0) {
                multipleModel = 1;
            }
        }
        ArrayList<OptionVO> options = new ArrayList<OptionVO>();
        for (AIModel model : modelList) {
            if (multipleModel == 1) {
                if (model.getMultimodal() == null || !model.getMultimodal().equals("T")) {
                    // 不显示不能多模态内容的AI
                    continue;
                }
            }
            OptionVO vo = new OptionVO(model.getName(), model.getIcon(), model.getModel(), "", "");
            if (selectedModel != null && selectedModel.getModel().equals(model.getModel())) {
                vo.setSelected("Y");
            } else {
                vo.setSelected("");
            }
            options.add(vo);
        }
        return options;
    }

    /**
     * Reached through code 10001; adds each path to the input panel.
     */
    private void afterPickPhotos(List<String> photos) {
        if (photos != null && photos.size() >= 0) {
            for (String photoPath : photos) {
                inputPanelLL.addPic(photoPath);
            }
        }
    }

    /**
     * Reached through code 2010. It reuses an unfinished aiMess if one exists, otherwise appends a
     * new assistant placeholder, and asks the model again with the messages already in the list.
     */
    private void reSendQA() {
        submitAIChat();
    }

    /**
     * Reached through code 2011; the backend answer comes back as code 11 and
     * afterShareChatSession opens the share board.
     */
    private void shareChatSession() {
        new shareChatSessionThread().start();
    }

    /**
     * Runs on code 3002, which is posted after each change to fetching, so the button shows send
     * or stop.
     */
    private void refreshOptBtn() {
        inputPanelLL.refreshOptBtn(fetching);
    }

    /**
     * With a session the new-session button is shown and the extra functions hidden, without one
     * the reverse. The points tip is recomputed because it also depends on whether a session
     * exists.
     */
    private void showNewSessionCon() {
        if (UtilString.isBlank(chatSessionId)) {
            showNewSessionCon(false);
            inputPanelLL.showExtraFunc(true);
        } else {
            showNewSessionCon(true);
            inputPanelLL.showExtraFunc(false);
        }
        optPointsInfo();
    }

    /**
     * Reached through code 2008 with the text to copy.
     */
    private void copy(String content) {
        ClipData myClip = ClipData.newPlainText("text", content);
        myClipboard.setPrimaryClip(myClip);
        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * A blank, unparsable or non-"ACK" upload result gives an empty server path. The upload still
     * counts toward completion, so the question is sent even when some uploads fail.
     */
    private void afterUploadPic(String uploadResult, String filePath, int order) {
        String picPath = "";
        try {
            if (UtilString.isNotBlank(uploadResult)) {
                JSONObject ackJson = new JSONObject(uploadResult);
                if (ackJson.getString("errorCode") != null
                        && ackJson.getString("errorCode").equals("ACK")) {
                    picPath = ackJson.getString("result");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uploadPictureSuccess(picPath, filePath, order);
    }

    /**
     * Called once per upload on the main thread. When the count reaches the number of started
     * uploads, the successful paths become image_url parts in their original order and the
     * question is sent; three pictures where the second fails give 3 of 3 results and two parts,
     * from slots 0 and 2.
     */
    private void uploadPictureSuccess(String picPath, String filePath, int order) {
        resultNumber++;
        if (UtilString.isNotBlank(picPath)) {
            // 把已经上传的照片放到缩略图列表去
            successPicList[order] = picPath;
            addPicToList(picPath);
        }
        if (resultNumber >= upLoadThreadCount && upLoadThreadCount > 0) {
            // 添加图片
            try {
                JSONArray jsonArr = new JSONArray();
                for (String ossPic : successPicList) {
                    if (StringUtils.isNotBlank(ossPic)) {
                        JSONObject json = genAIImageUrlJson(ossPic);
                        jsonArr.put(json);
                    }
                }
                startSendImageText(jsonArr);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * A path counts as present when any stored URL contains it, so an uploaded server path matches
     * the full URL already added from history.
     */
    private void addPicToList(String picPathOnServer) {
        boolean found = false;
        for (String pic : messPicList) {
            if (pic.indexOf(picPathOnServer) >= 0) {
                found = true;
            }
        }
        if (!found) {
            messPicList.add(picPathOnServer);
        }
    }

    /**
     * Builds a part of the form {type: image_url, image_url: {url}}, with the image host put
     * before the server path; returns null if building fails.
     */
    private JSONObject genAIImageUrlJson(String ossPic) {
        try {
            JSONObject contentJson = new JSONObject();
            contentJson.put("type", "image_url");
            JSONObject subImageUrl = new JSONObject();
            subImageUrl.put("url", "https://image.service-host.example" + ossPic);
            contentJson.put("image_url", subImageUrl);
            return contentJson;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reached through code 6 when a picture is removed from the pending uploads.
     */
    private void delPic(String pic) {
        inputPanelLL.delPic(pic);
    }

    /**
     * Recognised speech is added after what the user has already typed and does not replace it.
     */
    private void afterVoiceRecoginationSuccess(String voiceText) {
        String currentText = inputPanelLL.getTextV2().toString();
        String prevString = currentText == null ? "" : currentText;
        inputPanelLL.setText(prevString + voiceText);
    }

    /**
     * On recognition failure the pending assistant message, if any, is removed and cleared and the
     * list redrawn; the error code is not used.
     */
    private void afterVoiceRecoginationFailure(int code) {
        try {
            messageList.remove(aiMess);
            aiMess = null;
            handler.sendEmptyMessage(2002);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshListView() {
        adapter.notifyDataSetChanged();
        refreshChatListView(0);
    }

    /**
     * Marks the pending reply as failed with status -1. After a user stop the text says the
     * request was interrupted and the tool and thinking flags are cleared; otherwise errorMsg is
     * shown. Code 2003 then runs saveAssistantResponse, which stores the failed reply when no tool
     * flag is left.
     */
    private void aiResponseError(String errorMsg) {
        if (aborting) {
            aiMess.setStatus(-1);
            aiMess.setContent("请求被中断...");
            aiMess.setProcessStatus("");
            aiMess.setToolUse(null);
            aiMess.setThinking(null);
            aborting = false;
        } else {
            aiMess.setContent(errorMsg);
            aiMess.setStatus(-1);
            aiMess.setProcessStatus("");
        }
        fetching = false;
        handler.sendEmptyMessage(3002);
        handler.sendEmptyMessage(2003);
    }

    /**
     * Finishes a streamed reply on the main thread. It puts in a busy message when nothing
     * arrived, copies the reply's content, role, type, status, token counts and partner id into
     * the hand-off fields, and saves them when content is not blank; clearing aiMess, receivedData
     * and fetching then readies the next question.
     */
    private void saveAssistantResponse() {
        if (aiMess == null) {
            // 由于两个回调方法(onClosed和onFailure), 可能重复触发, 防止重复响应
            return;
        }
        // A reply that is about to call the web-search tool is not final; the follow-up request
        // continues the same aiMess, and this method runs again when that stream ends.
        if (aiMess.getToolUse() != null) {
            Log.e("sse==", "tool use");
            return;
        }
        if (!receivedData && StringUtils.isBlank(aiMess.getContent())) {
            aiMess.setContent("服务器繁忙，请稍后再试。");
            aiMess.setStatus(-1);
        }
        aiMess.setThinking(null);
        handler.sendEmptyMessage(2002);
        // 下面开始保存AI消息(此时需要保存下面信息:token消耗, 模型名称, 文字回复)
        inputToken = null;
        outToken = null;
        thinkToken = null;
        partnerId = "";
        content = aiMess.getContent();
        role = aiMess.getRole();
        contentType = aiMess.getContentType();
        status = aiMess.getStatus();
        inputToken = aiMess.getInputToken();
        outToken = aiMess.getOutToken();
        thinkToken = aiMess.getThinkToken();
        partnerId = aiMess.getPartnerId();
        modelName = aiModel;
        // A reply without a status is saved as status 1.
        if (status == null) {
            status = 1;
        }

        // The save thread reads the fields set above when it runs, so they must stay unchanged
        // until it has built its request.
        if (StringUtils.isNotBlank(content)) {
            // content为空则不保存
            new saveQAThread().start();
        }
        receivedData = false;
        aiMess = null;
        fetching = false;
        handler.sendEmptyMessage(3002);
        refreshChatListView(0);
    }

    /**
     * Saves the user question held in content, role and contentType; the reply fields are nulled
     * so saveQAThread sends them empty. Without a session, saveChatSessionThread first creates one
     * titled with the question, and afterSaveSessionSuccess starts saveQAThread.
     */
    private void saveQA() {
        // 对AI聊天历史进行保存
        inputToken = null;
        outToken = null;
        thinkToken = null;
        partnerId = null;
        modelName = null;
        status = null;
        if (UtilString.isBlank(chatSessionId)) {
            // 用户第一次提问时没有会话, 先创建会话, title就是用户的第一个提问
            new saveChatSessionThread().start();
        } else {
            new saveQAThread().start();
        }
        // Clearing aiMess makes the following submitAIChat add a fresh assistant placeholder.
        aiMess = null;
    }

    /**
     * Parses one SSE data chunk into aiMess, choosing the parser by aiResponseType: "gemini"
     * candidate parts, "anthropic" typed events with deltas, "response" typed output events, or
     * otherwise the choices/delta format. Text and reasoning are added to the message, token
     * counts recorded, and tool arguments collected until a complete JSON object can be filed as a
     * search keyword. A parse error skips the rest of the try, but the steps after it still run
     * with what was extracted.
     */
    private void updateAILatestMess(String content) {
        if (StringUtils.isEmpty(content)) {
            return;
        }
        // Every "data:" prefix is removed. A "[DONE]" marker ends the reply through code 2003 only
        // when the stop reason is "stop"; otherwise it goes on to JSON parsing, which throws and
        // is caught.
        content = content.replace("data:", "");
        if (content != null && content.trim().indexOf("[DONE]") >= 0) {
            if ("stop".equals(aiMess.getStopReason())) {
                aiMess.setToolUse(null);
                handler.sendEmptyMessage(2003);
                return;
            }
        }
        String textContent = "";
        String queryContent = "";
        String reasoningContent = "";
        Integer index = null;
        Integer isToolCall = 0;
        Integer hasToolCall = 0;
        // 本次分片是否为index为0的第一个tool call
        boolean firstToolIndex = false;
        String ToolPartnerId = null;
        try {
            String eventType = "";
            JSONObject json = new JSONObject(content.trim());
            eventType = JsonUtil.getJsonStr(json, "type");
            if (eventType == null) {
                eventType = "";
            }
            // message_start carries the reply id, stored as partnerId.
            if (eventType.equals("message_start")) {
                if (json.has("message")) {
                    JSONObject message = json.getJSONObject("message");
                    aiMess.setPartnerId(JsonUtil.getJsonStr(message, "id"));
                }
            }
            // message_delta usage is passed to AIUtils.addTokens together with the count already
            // on aiMess, which keeps its counts across a tool round and the follow-up request.
            if (eventType.equals("message_delta")) {
                if (json.has("usage")) {
                    JSONObject usage = json.getJSONObject("usage");
                    aiMess.setInputToken(AIUtils.addTokens(aiMess.getInputToken(), JsonUtil.getJsonLong(usage, "input_tokens")));
                    aiMess.setOutToken(AIUtils.addTokens(aiMess.getOutToken(), JsonUtil.getJsonLong(usage, "output_tokens")));
                    JSONObject tokenDetails = usage.optJSONObject("output_tokens_details");
                    if (tokenDetails != null) {
                        aiMess.setThinkToken(AIUtils.addTokens(aiMess.getThinkToken(), JsonUtil.getJsonLong(tokenDetails, "thinking_tokens")));
                    }
                }
            }
            // message_stop ends the reply through code 2003 only when the recorded stop reason is
            // "end_turn"; for tool use the message stays open.
            if (eventType.equals("message_stop")) {
                if ("end_turn".equals(aiMess.getStopReason())) {
                    aiMess.setToolUse(null);
                    handler.sendEmptyMessage(2003);
                    return;
                }
            }
            JSONArray contentBlocks = null; // 当前活动的内容块
            JSONArray choicesArr = null;
            // Only the first candidate is read, and the text of all its parts is joined.
            // usageMetadata replaces the counts instead of adding to them.
            if (aiResponseType != null && aiResponseType.equals("gemini")) {
                // Google Gemini 大模型系列
                contentBlocks = json.getJSONArray("candidates");
                if (contentBlocks != null && contentBlocks.length() > 0) {
                    // Part数组
                    JSONArray partArray = contentBlocks.getJSONObject(0).getJSONObject("content").getJSONArray("parts");
                    if (partArray != null && partArray.length() > 0) {
                        for (int i = 0; i < partArray.length(); i++) {
                            JSONObject partJson = partArray.getJSONObject(i);
                            String text = JsonUtil.getJsonStr(partJson, "text");
                            textContent += text;
                        }
                    }
                }
                if (json.has("responseId")) {
                    aiMess.setPartnerId(JsonUtil.getJsonStr(json, "responseId"));
                }
                if (json.has("usageMetadata")) {
                    JSONObject usageMetadata = json.getJSONObject("usageMetadata");
                    aiMess.setInputToken(JsonUtil.getJsonLong(usageMetadata, "promptTokenCount"));
                    aiMess.setOutToken(JsonUtil.getJsonLong(usageMetadata, "candidatesTokenCount"));
                }
            } else if (aiResponseType != null && aiResponseType.equals("anthropic")) {
                // Anthropic Claude 大模型系列
                if (json.has("delta")) {
                    // A text_delta adds reply text and an input_json_delta adds a piece of the
                    // tool input; a stop_reason of "tool_use" flags the message for a web search.
                    JSONObject delta = json.getJSONObject("delta");
                    String deltaType = JsonUtil.getJsonStr(delta, "type");
                    if (deltaType.equals("text_delta")) {
                        textContent += JsonUtil.getJsonStr(delta, "text");
                    } else if (deltaType.equals("input_json_delta")) {
                        queryContent += JsonUtil.getJsonStr(delta, "partial_json");
                    }
                    String stop_reason = JsonUtil.getJsonStr(delta, "stop_reason");
                    if (UtilString.isNotBlank(stop_reason)) {
                        aiMess.setStopReason(stop_reason);
                        if ("tool_use".equals(stop_reason)) {
                            isToolCall = 1;
                            aiMess.setToolUse(isToolCall);
                        }
                    }
                }
                // A tool_use block start opens a new tool block: the previous block id is kept in
                // ToolPartnerId and the new id stored. A text block start replaces the content
                // with its opening text and redraws a second later.
                if (eventType.equals("content_block_start")) {
                    if (json.has("content_block")) {
                        JSONObject contentBlock = json.getJSONObject("content_block");
                        String type = JsonUtil.getJsonStr(contentBlock, "type");
                        if (type == null) {
                            type = "";
                        }
                        if (type.equals("tool_use")) {
                            String newToolPartnerId = JsonUtil.getJsonStr(contentBlock, "id");
                            aiMess.setToolUseMsg(1);
                            ToolPartnerId = aiMess.getToolPartnerId();
                            aiMess.setToolPartnerId(newToolPartnerId);
                        } else if (type.equals("text")) {
                            aiMess.setContent(JsonUtil.getJsonStr(contentBlock, "text"));
                            handler.sendEmptyMessageDelayed(2002, 1000);
                        }
                    }
                }
                // content_block_stop after a tool block forces the keyword check below, so the
                // block's collected JSON is filed.
                if (eventType.equals("content_block_stop")) {
                    if (aiMess.getToolUseMsg() != null) {
                        hasToolCall = 1;
                        isToolCall = 1;
                    }
                }
            } else if (aiResponseType != null && aiResponseType.equals("response")) {
                // OpenAI Responses 接口格式
                if (eventType.equals("response.output_text.delta")) {
                    // output_text的增量
                    textContent += JsonUtil.getJsonStr(json, "delta");
                } else if (eventType.equals("response.reasoning_text.delta")) {
                    // Reasoning deltas go to the reasoning text, not the visible reply.
                    reasoningContent += JsonUtil.getJsonStr(json, "delta");
                } else if (eventType.equals("response.completed")) {
                    // response.completed carries the final id and the total usage, which replaces
                    // the counts.
                    JSONObject response = json.getJSONObject("response");
                    if (response.has("id")) {
                        aiMess.setPartnerId(JsonUtil.getJsonStr(response, "id"));
                    }
                    JSONObject usage = response.optJSONObject("usage");
                    if (usage != null) {
                        aiMess.setInputToken(JsonUtil.getJsonLong(usage, "input_tokens"));
                        aiMess.setOutToken(JsonUtil.getJsonLong(usage, "output_tokens"));
                    }
                }
            } else {
                // The choices format: the first choice's delta gives reasoning_content and
                // content, finish_reason is kept as the stop reason, and "tool_calls" flags a
                // pending search.
                if (json.has("id")) {
                    aiMess.setPartnerId(JsonUtil.getJsonStr(json, "id"));
                }
                choicesArr = json.getJSONArray("choices");
                if (choicesArr != null && choicesArr.length() > 0) {
                    JSONObject deltaObj = choicesArr.getJSONObject(0);
                    JSONObject delta_json = deltaObj.getJSONObject("delta");
                    // 推理内容
                    reasoningContent = JsonUtil.getJsonStr(delta_json, "reasoning_content");
                    // 文字内容
                    textContent = JsonUtil.getJsonStr(delta_json, "content");
                    // 获取stop_reason, 判断本轮会话是否结束
                    String stop_reason = JsonUtil.getJsonStr(deltaObj, "finish_reason");
                    if (stop_reason == null) {
                        stop_reason = "";
                    }
                    if (UtilString.isNotBlank(stop_reason)) {
                        aiMess.setStopReason(stop_reason);
                    }
                    if (stop_reason.equals("stop")) {
                        aiMess.setPartnerId(JsonUtil.getJsonStr(json, "responseId"));
                    }
                    if (stop_reason.equals("tool_calls")) {
                        isToolCall = 1;
                        aiMess.setToolUse(isToolCall);
                        hasToolCall = 1;
                    }
                    // 获取tool_calls, 判断本次json是否有tool_use部分
                    if (delta_json.has("tool_calls")) {
                        // Tool calls arrive in pieces, and only the first entry of each chunk is
                        // read. Its id, when present, becomes the current tool id while the
                        // previous one stays in ToolPartnerId, and its index is stored only when
                        // none is stored yet.
                        contentBlocks = delta_json.getJSONArray("tool_calls");
                        if (contentBlocks != null && contentBlocks.length() > 0) {
                            JSONObject contentBlock = contentBlocks.getJSONObject(0);
                            String newToolPartnerId = JsonUtil.getJsonStr(contentBlock, "id");
                            ToolPartnerId = aiMess.getToolPartnerId();
                            if (UtilString.isNotBlank(newToolPartnerId)) {
                                aiMess.setToolPartnerId(newToolPartnerId);
                            }
                            aiMess.setToolUseMsg(1);
                            index = JsonUtil.getJsonInt(contentBlock, "index");
                            if (aiMess.getCurrentIndex() == null) {
                                // firstToolIndex marks the first piece of tool 0, which lets the
                                // check below run although the index has not changed.
                                if (index == 0) {
                                    firstToolIndex = true;
                                }
                                aiMess.setCurrentIndex(index);
                            }
                            if (contentBlock.has("function")) {
                                JSONObject func = contentBlock.getJSONObject("function");
                                queryContent += JsonUtil.getJsonStr(func, "arguments");
                            }
                        }
                    }
                }
                // Usage may come in a chunk of its own; its counts are passed to AIUtils.addTokens
                // together with the earlier ones.
                if (json.optJSONObject("usage") != null) {
                    JSONObject usage = json.getJSONObject("usage");
                    aiMess.setInputToken(AIUtils.addTokens(aiMess.getInputToken(), JsonUtil.getJsonLong(usage, "prompt_tokens")));
                    aiMess.setOutToken(AIUtils.addTokens(aiMess.getOutToken(), JsonUtil.getJsonLong(usage, "completion_tokens")));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Argument pieces from any format are joined across chunks until they are filed.
        if (aiMess != null && UtilString.isNotBlank(queryContent)) {
            String currentQueryStr = aiMess.getQueryContent();
            currentQueryStr = currentQueryStr == null ? "" : currentQueryStr;
            currentQueryStr = currentQueryStr + queryContent;
            aiMess.setQueryContent(currentQueryStr);
        }
        // 一个搜索关键词的参数接收完毕后, 加入搜索关键词列表
        boolean indexChanged = index != null && aiMess.getCurrentIndex() != null && aiMess.getToolUseMsg() != null
                && aiMess.getToolUseMsg() == 1
                && (firstToolIndex || aiMess.getCurrentIndex().intValue() != index.intValue());
        // Collected arguments are filed when a tool chunk carries a new index, on the first piece
        // of index 0, or when a tool call has finished. The text must start with "{" or end with
        // "}" and then parse as JSON; otherwise it keeps growing.
        if (indexChanged || hasToolCall == 1) {
            boolean queryFinished = false;
            try {
                // When a call has finished and no earlier id was captured, the current tool id is
                // used as the owner of the arguments.
                if (isToolCall == 1 && UtilString.isBlank(ToolPartnerId)) {
                    ToolPartnerId = aiMess.getToolPartnerId();
                }
                // A null queryContent throws here and is caught, leaving queryFinished false.
                queryFinished = aiMess.getQueryContent().startsWith("{") || aiMess.getQueryContent().endsWith("}");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (queryFinished) {
                try {
                    // 尝试解析完结的query content
                    new JSONObject(aiMess.getQueryContent());
                    Map<String, String> toolUseIdMap = aiMess.getToolUseIdMap();
                    // Each entry pairs the tool id with the parsed arguments, which gotoWebSearch
                    // reads for their query field; pieces {"query": and "flu"} become
                    // {tool_use_id: id, keyword: {query: "flu"}}. Clearing the query, tool flag
                    // and index readies the next tool call.
                    if (StringUtils.isNotBlank(ToolPartnerId)) {
                        toolUseIdMap.put(aiMess.getToolPartnerId(), ToolPartnerId);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("tool_use_id", ToolPartnerId);
                        // 查询关键词
                        JSONObject contentJson = new JSONObject(aiMess.getQueryContent());
                        jsonObject.put("keyword", contentJson);
                        JSONArray jsonArr = aiMess.getSearchKeywords();
                        jsonArr.put(jsonObject);
                        aiMess.setSearchKeywords(jsonArr);
                        aiMess.setQueryContent("");
                        aiMess.setToolUseMsg(null);
                        aiMess.setCurrentIndex(null);
                    }
                } catch (Exception e) {
                }
            }
        }
        // The first reasoning piece sets the thinking status and schedules a redraw; later pieces
        // are only added.
        if (aiMess != null && StringUtils.isNotEmpty(reasoningContent)) {
            // 此时，reasoning返回流程
            reasoningContent = reasoningContent == null ? "" : reasoningContent;
            String reasoningStr = aiMess.getReasoningConent();
            reasoningStr = reasoningStr == null ? "" : reasoningStr;
            if (StringUtils.isEmpty(reasoningStr)) {
                aiMess.setProcessStatus("正在思考中");
                handler.sendEmptyMessageDelayed(2002, 200);
            }
            reasoningStr += reasoningContent;
            aiMess.setReasoningConent(reasoningStr);
        }
        // Text is added to the visible content and clears the process status. The list redraws
        // only after 10 or more new characters since the last redraw: with lastUpdatedLength 20, a
        // total of 27 does not redraw, while 31 redraws and records 31; the closing redraw through
        // code 2002 shows the rest.
        if (aiMess != null && StringUtils.isNotEmpty(textContent) && textContent != null && !textContent.equals("null")) {
            String textContentOnScreen = aiMess.getContent();
            textContentOnScreen = textContentOnScreen == null ? "" : textContentOnScreen;
            textContentOnScreen += textContent;
            aiMess.setContent(textContentOnScreen);
            aiMess.setStatus(1);
            aiMess.setProcessStatus("");
            int currentLength = textContentOnScreen.length();
            int newAddCount = currentLength - lastUpdatedLength;
            if (newAddCount >= 10) {
                // 修改了Content
                handler.sendEmptyMessageDelayed(2002, 200);
                lastUpdatedLength = currentLength;
            }
        }
        // A chunk that flags a tool call schedules gotoWebSearch one second later, when later
        // chunks may already have filed more keywords.
        if (isToolCall == 1) {
            // 需要联网搜索
            handler.sendEmptyMessageDelayed(2999, 1000);
        }
    }

    /**
     * A non-"ACK" answer shows the server's error text. After a user question is saved, the
     * returned id becomes questionId, and after an answer it is cleared; role is read from the
     * shared field, so it reflects whichever save set it last.
     */
    private void afterSaveQASuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject ackJson = new JSONObject(resultJsonStr);
            String errorCode = ackJson.getString("errorCode");
            String errorMsg = ackJson.getString("errorMsg");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            if (role != null && role.equals("user")) {
                // 只有用户的提问会有questionId
                questionId = ackJson.getString("result");
            } else {
                questionId = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message message = handler.obtainMessage(3);
            message.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(message);
        }
    }

    /**
     * Reached through code 15; the preview pages through every URL in messPicList, starting at
     * url.
     */
    private void gotoViewPic(String url) {
        Intent intent = new Intent(context, PictureMultiPreviewActivity.class);
        intent.putExtra("currentUrl", url);
        intent.putStringArrayListExtra("imgUrls", messPicList);
        intent.putExtra("cacheFolder", "chat");
        context.startActivity(intent);
    }

    /**
     * An "ACK" answer opens the share board with data.shareUrl and data.shareTitle; a missing
     * field ends in the error toast.
     */
    private void afterShareChatSession(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject ackJson = new JSONObject(resultJsonStr);
            String errorCode = ackJson.getString("errorCode");
            String errorMsg = ackJson.getString("errorMsg");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            JSONObject responseDataJson = ackJson.getJSONObject("data");
            shareUrl = responseDataJson.getString("shareUrl");
            shareTitle = responseDataJson.getString("shareTitle");
            shareToWX();
        } catch (JSONException e) {
            e.printStackTrace();
            Message message = handler.obtainMessage(3);
            message.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(message);
        }
    }

    /**
     * Stores the new session id, updates the session controls through code 2009 and saves it
     * locally with today's date before saving the question, so the QA record carries the new id.
     */
    private void afterSaveSessionSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject ackJson = new JSONObject(resultJsonStr);
            String errorCode = ackJson.getString("errorCode");
            String errorMsg = ackJson.getString("errorMsg");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            chatSessionId = ackJson.getString("result");
            handler.sendEmptyMessage(2009);
            saveChatSessionIdLocal(chatSessionId, title, UtilDate.getDate());
            // 会话创建成功后保存本次问答
            new saveQAThread().start();
        } catch (JSONException e) {
            e.printStackTrace();
            Message message = handler.obtainMessage(3);
            message.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(message);
        }
    }

    /**
     * commit writes synchronously, so the values are in place before the next read; empty strings
     * make the next start begin without a session.
     */
    private void saveChatSessionIdLocal(String chatSessionId, String title, String date) {
        SharedPreferences.Editor edit = sharedata.edit();
        edit.putString("latest_session_id_" + doctorAccountNo, chatSessionId);
        edit.putString("latest_session_title_" + doctorAccountNo, title);
        edit.putString("latest_session_id_date_" + doctorAccountNo, date);
        edit.commit();
    }

    /**
     * The welcome message is added even when parsing failed, in which case welcomeMsg may still be
     * null.
     */
    private void afterGetAISettingSuccess(String resultJsonStr) {
        this.parseGetAISettingSuccess(resultJsonStr);
        initAIWelcomeMsg();
    }

    /**
     * Applies the model-list response: task functions for the input panel, models with keys
     * decrypted by RSA2Util, the selected model, the welcome text and the speech credentials.
     * Returns true only when all of them were read; a missing models, welcomeMsg or
     * voiceRecognition entry throws and ends in the error toast.
     */
    private boolean parseGetAISettingSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return false;
        }
        try {
            JSONObject ackJson = new JSONObject(resultJsonStr);
            String errorCode = ackJson.getString("errorCode");
            String errorMsg = ackJson.getString("errorMsg");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
            JSONObject responseDataJson = ackJson.getJSONObject("data");
            // Task functions are offered only outside a session and only when the list is not
            // empty.
            if (responseDataJson.has("taskFuncs")) {
                JSONArray funcsJson = responseDataJson.getJSONArray("taskFuncs");
                inputPanelLL.resetExtraFunc(funcsJson);
                if (UtilString.isNotBlank(chatSessionId)) {
                    inputPanelLL.showExtraFunc(false);
                } else if (funcsJson != null && funcsJson.length() > 0) {
                    inputPanelLL.showExtraFunc(true);
                }
            }
            JSONArray modelsJson = responseDataJson.getJSONArray("models");
            if (modelsJson != null && modelsJson.length() > 0) {
                AIModel multiModel = null;// 支持图片模型
                String latestAiModelId = AIUtils.getLatestAIModel(mainActivity, doctorAccountNo);
                Gson gson = new Gson();
                // Every model is added to modelList; the last used model id restores the selection
                // only when nothing is selected yet.
                for (int i = 0; i < modelsJson.length(); i++) {
                    JSONObject modelJson = modelsJson.getJSONObject(i);
                    AIModel model = gson.fromJson(modelJson.toString(), AIModel.class);
                    String apiKey = RSA2Util.decryptByPublicKey(model.getApiKey());
                    model.setApiKey(apiKey);
                    modelList.add(model);
                    if (selectedModel == null) {
                        // 尚未选择Model时, 使用上一次选择的model
                        if (latestAiModelId.equals(model.getModel())) {
                            selectedModel = model;
                        }
                    }
                    if (multiModel == null && model.getMultimodal() != null && model.getMultimodal().equals("T")) {
                        multiModel = model;
                    }
                }
                // Falls back to the first model when the stored id matched none.
                if (selectedModel == null) {
                    selectedModel = modelList.get(0);
                }
                // When the conversation already holds images, a text-only selection is replaced by
                // the first model flagged "T".
                if (selectedModel != null && multiModel != null && multipleModel == 1) {
                    // 有图片、应当使用多模态大模型
                    if (!"T".equals(selectedModel.getMultimodal())) {
                        selectedModel = multiModel;
                    }
                }

                // 测试代码：
                if (doctorAccountNo.equals("10000001")) {
                    selectedModel = modelList.get(0);
                }
            }
            // Runs even for an empty model list; initAIModel does nothing without a selection.
            initAIModel();
            welcomeMsg = responseDataJson.getString("welcomeMsg");
            // 语音转文字配置
            JSONObject recognitionJson = responseDataJson.getJSONObject("voiceRecognition");
            if (recognitionJson != null) {
                voiceAppId = recognitionJson.getString("appId");
                voiceSecretId = recognitionJson.getString("secretId");
                voiceSecretKey = recognitionJson.getString("secretKey");
                voiceToken = recognitionJson.getString("token");
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Message message = handler.obtainMessage(3);
            message.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(message);
        }
        return false;
    }

    /**
     * Copies the selected model's endpoint, key, formats and prompt used by fetchStreamingData and
     * updateAILatestMess, shows the model in the panel, enables the photo button only for models
     * flagged "T", and stores the model id so the next start restores it.
     */
    private void initAIModel() {
        if (selectedModel == null) {
            return;
        }
        aiPartner = selectedModel.getBrand();
        apiKey = selectedModel.getApiKey();
        apiUrl = selectedModel.getApiUrl();
        aiModel = selectedModel.getModel();
        apiVersion = selectedModel.getVersion();
        aiPlatform = selectedModel.getPlatform();
        aiResponseType = selectedModel.getResponseType();
        reasoningEffort = selectedModel.getReasoningEffort();
        systemIntro = selectedModel.getSystemIntro();
        inputPanelLL.initCurrentAIModel(selectedModel);
        if (selectedModel.getMultimodal() != null && selectedModel.getMultimodal().equals("T")) {
            inputPanelLL.setPickPicBtn(true);
        } else {
            inputPanelLL.setPickPicBtn(false);
        }
        AIUtils.saveLatestAIModel(mainActivity, doctorAccountNo, aiModel);
    }

    /**
     * Replaces the list with the session's stored messages and collects their image URLs;
     * multipleModel follows whether any message is an image. An empty history leaves the list and
     * multipleModel unchanged. The view then moves to the second-to-last row, row 3 of 5, and
     * checkModelFixMultiple switches to a multimodal model if needed.
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject ackJson = new JSONObject(resultJsonStr);
            String errorCode = ackJson.getString("errorCode");
            String errorMsg = ackJson.getString("errorMsg");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            JSONArray responseDataJson = ackJson.getJSONArray("data");
            Gson gson = new Gson();
            if (responseDataJson != null && responseDataJson.length() > 0) {
                messageList.clear();
                boolean multipleMess = false;
                for (int i = 0; i < responseDataJson.length(); i++) {
                    JSONObject json = responseDataJson.getJSONObject(i);
                    AIChatMessage message = JsonUtil.genAIChatMessage(json);
                    messageList.add(message);
                    addMessUrlToList(message);
                    if (message.getContentType().equals("image")) {
                        multipleMess = true;
                    }
                }
                if (multipleMess) {
                    multipleModel = 1;
                } else {
                    multipleModel = 0;
                }
            }
            refreshListView();
            if (adapter.getCount() >= 2) {
                listView.setSelection(adapter.getCount() - 2);
            } else {
                listView.setSelection(adapter.getCount() - 1);
            }
            checkModelFixMultiple();
        } catch (JSONException e) {
            e.printStackTrace();
            Message message = handler.obtainMessage(3);
            message.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(message);
        }
    }

    /**
     * Switches to the first model flagged "T" only when the conversation has images and the
     * current model is not flagged; initAIModel runs even if none was found, applying the current
     * model again.
     */
    private void checkModelFixMultiple() {
        if (multipleModel == 0) {
            return;
        }
        if (selectedModel != null && selectedModel.getMultimodal() != null
                && selectedModel.getMultimodal().equals("T")) {
            return;
        }
        if (modelList != null && modelList.size() > 0) {
            for (AIModel model : modelList) {
                if (model.getMultimodal() != null && model.getMultimodal().equals("T")) {
                    selectedModel = model;
                    break;
                }
            }
            initAIModel();
        }
    }

    /**
     * Resizes the list to fit all rows, scrolls to the bottom and redraws; an empty list is left
     * alone, and any failure is only printed.
     */
    private void refreshChatListView(int minusHeight) {
        try {
            if (adapter.getCount() <= 0) {
                return;
            }
            resetListViewHeightLayout(listView, adapter, minusHeight);
            scrollToBottom(scrollView, listView);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures each row with an AT_MOST width equal to the screen and an unspecified height, adds
     * 30 px to the sum and minusHeight, and applies that height so the list shows every row. Three
     * 200 px rows give 630 px; with a 2000 px screen, a 150 px title and a 300 px panel the limit
     * is 1550, so rows are not stacked from the bottom.
     */
    @SuppressWarnings("deprecation")
    public void resetListViewHeightLayout(ListView listView,
                                          AIChatAdapter adapter, int minusHeight) {
        if (adapter == null) {
            // pre-condition
            return;
        }
        try {
            DisplayMetrics dm = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int totalHeight = minusHeight;
            int screenWidth = dm.widthPixels;
            int w = View.MeasureSpec.makeMeasureSpec(screenWidth,
                    View.MeasureSpec.AT_MOST);
            for (int i = 0; i < adapter.getCount(); i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    View listItem = adapter.getView(i, null, listView);
                    if (listItem != null) {
                        listItem.measure(w, 0);
                        int viewHeight = listItem.getMeasuredHeight();
                        totalHeight += viewHeight;
                    }
                } else {
                    // Below API 19 each row is counted as 430 px without measuring.
                    totalHeight += 430;
                }
            }
            totalHeight += 30;
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            if (adapter.getCount() > 0) {
                params.height = totalHeight
                        + (listView.getDividerHeight() * (adapter.getCount() - 1));
            } else {
                params.height = totalHeight;
            }
            params.height = totalHeight;
            listView.setLayoutParams(params);
            // Rows stack from the bottom only when the list is at least as tall as the screen
            // minus the title and input panel heights.
            int scrollHeight = ScreenUtil.getDisplayHeight(context)
                    - chatTitleLL.getLayoutParams().height
                    - inputPanelLL.getLayoutParams().height;
            if (totalHeight < scrollHeight) {
                this.listView.setStackFromBottom(false);
            } else {
                this.listView.setStackFromBottom(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new session: forgets the session id in memory and preferences, resets the header,
     * replaces the list with a fresh welcome message and reloads the points so the cost tip
     * returns.
     */
    @Override
    public void clearAllMessage() {
        chatSessionId = "";
        handler.sendEmptyMessage(2009);
        saveChatSessionIdLocal(chatSessionId, "", "");
        pageTitle = "";
        pageTitleTV.setText("AI医学助手");
        messageList.clear();
        initAIWelcomeMsg();
        // 获取积分信息并且更新提问窗口下面的提示
        new GetPointsInfoThread().start();
    }

    @Override
    public void sendImage() {
        // 从相册选取图片
        Intent intent_photo = new Intent(Intent.ACTION_GET_CONTENT);
        intent_photo.setType("image/*");
        startActivityForResult(intent_photo, IMAGE_STORE);
    }

    /**
     * Ignored while a reply streams; the count is handed to the picker, and results arrive in
     * MeOnResultCallbackListener.
     */
    @Override
    public void sendPhoto(int selectedPhotoCount) {
        if (fetching) {
            return;
        }
        PictureSelectorUtils pictureSelectorUtils = new PictureSelectorUtils(
                context);
        pictureSelectorUtils.showMultiplePhotoPicker(selectedPhotoCount, new MeOnResultCallbackListener());
    }

    @Override
    public void sendFile() {
    }

    @Override
    public void sendVideo(String videoPath) {
    }

    @Override
    public void sending() {
    }

    @Override
    public void showDraft(String draft) {
    }

    @Override
    public void videoAction() {
    }

    /**
     * Handler of the send button. While a reply streams it stops the request, and while a stop is
     * in progress it does nothing. With pending pictures each one uploads on its own thread and
     * uploadPictureSuccess sends the question after the last result; without pictures it sends at
     * once.
     */
    @Override
    public void sendImageText() {
        if (aborting) {
            // 正在中断请求时忽略点击
            return;
        }
        if (fetching) {
            // 请求进行中时点击按钮即停止请求
            stopFetch();
            return;
        }
        String content = inputPanelLL.getTextV2().toString();
        if (UtilString.isBlank(content)) {
            Toast.makeText(context, "请输入咨询内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // 把键盘放下去
        try {
            hideKeyboard(inputPanelLL.getEditTextV2().getWindowToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 图片选择图标置灰色
        inputPanelLL.changePickPhotoIcon(false);
        // 发送按钮置灰色
        inputPanelLL.changeSendBtnPic(false);
        List<String> uploadPics = inputPanelLL.getUploadPicPaths();
        // 上传图片并且获取图片内容一起提交
        if (uploadPics != null && uploadPics.size() > 0) {
            resultNumber = 0;
            upLoadThreadCount = 0;
            // The array has a slot for every entry, including the "add" placeholder and blank
            // paths, which are skipped and stay null so each index matches the panel position.
            successPicList = new String[uploadPics.size()];
            for (int i = 0; i < uploadPics.size(); i++) {
                String imagePath = uploadPics.get(i);
                if (UtilString.isNotBlank(imagePath) && !imagePath.equals("add")) {
                    upLoadThreadCount += 1;
                    uploadFile(imagePath, i);
                }
            }
        } else {
            startSendImageText(null);
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard(IBinder token) {
        // Does nothing without a window token, for example when the edit text is not attached.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Builds the user message. With images the content is a JSON array of the image parts followed
     * by one text part and contentType is "image", so "rash?" with one picture gives [{type:
     * image_url, ...}, {type: text, text: "rash?"}]; otherwise it is the plain text.
     */
    private void startSendImageText(JSONArray uploadPicsJson) {
        // 把content和图片一起发送出去
        String textContent = inputPanelLL.getTextV2().toString();
        try {
            // 用提问内容作为title
            this.title = textContent;
            if (UtilString.isBlank(pageTitle)) {
                // 页面的title一旦确定就不改变了
                pageTitle = title;
                pageTitleTV.setText(pageTitle);
            }
            // A null or empty array from a failed batch sends the question as plain text.
            if (uploadPicsJson != null && uploadPicsJson.length() > 0) {
                // 有图片
                contentType = "image";
                JSONObject contentJson = new JSONObject();
                contentJson.put("type", "text");
                contentJson.put("text", textContent);
                uploadPicsJson.put(contentJson);
                content = uploadPicsJson.toString();
            } else {
                content = textContent;
                contentType = "text";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The message is added, saved through saveQA and sent through submitAIChat; the input is
        // cleared only after its text was copied into content.
        role = "user";
        AIChatMessage userMess = new AIChatMessage();
        userMess.setContentType(contentType);
        userMess.setContent(content);
        userMess.setRole(role);
        userMess.setAccountNo(doctorAccountNo);
        userMess.setAccountType("doctor");
        messageList.add(userMess);
        handler.sendEmptyMessage(2002);
        saveQA();
        submitAIChat();
        // 传送消息后清空输入框
        inputPanelLL.editTextV2.setText("");
        inputPanelLL.clearPic();
        inputPanelLL.changeSendBtnPic(false);
        inputPanelLL.changePickPhotoIcon(false);
        inputPanelLL.leavingCurrentState();
    }

    @Override
    public void sendText() {
        // Sends plain text only, read with getText rather than getTextV2, without checking
        // fetching.
        String textContent = inputPanelLL.getText().toString();
        if (UtilString.isNotBlank(textContent)) {
            this.title = textContent;
            content = textContent;
            role = "user";
            contentType = "text";
            AIChatMessage userMess = new AIChatMessage();
            userMess.setContentType(contentType);
            userMess.setContent(content);
            userMess.setRole(role);
            userMess.setAccountNo(doctorAccountNo);
            userMess.setAccountType("doctor");
            messageList.add(userMess);
            handler.sendEmptyMessage(2002);
            saveQA();
            submitAIChat();
            // 传送消息后清空输入框
            inputPanelLL.editTextV2.setText("");
            inputPanelLL.leavingCurrentState();
        } else {
            Toast.makeText(context, "请输入问题", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reuses an unfinished assistant placeholder or adds one showing the analysing status. For the
     * "gemini" partner the image data is cached as Base64 in the background first and the request
     * is sent on code 13; a run already in progress is not restarted, and its finish sends the
     * request.
     */
    private void submitAIChat() {
        if (aiMess == null) {
            aiMess = new AIChatMessage();
            aiMess.setRole("assistant");
            aiMess.setContentType("text");
            aiMess.setThinking(1);
            aiMess.setContent("");
            aiMess.setProcessStatus("分析请求中");
            messageList.add(aiMess);
        }
        refreshListView();
        // Gemini的图片预先转换为Base64
        if (aiPartner != null && aiPartner.equals("gemini")) {
            // 本地数据库缓存Base64String, 在异步任务中检查
            if (checkImageBase64Task == null || checkImageBase64Task.getStatus() != AsyncTask.Status.RUNNING) {
                checkImageBase64Task = new CheckImageBase64Task();
                checkImageBase64Task.execute();
            }
        } else {
            sendAIChat(true);
        }
    }

    /**
     * Recording is refused while a reply streams.
     */
    @Override
    public void startSendVoice() {
        if (recorder == null) {
            Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        if (fetching) {
            return;
        }
        recorder.startRecording();
    }

    /**
     * Accepts recordings from 1 to 60 seconds as reported by getTimeInterval; only those are sent
     * for AAC recognition, whose result arrives in recognizeResult.
     */
    @Override
    public void endSendVoice() {
        if (recorder == null) {
            Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        recorder.stopRecording();
        if (recorder.getTimeInterval() < 1) {
            Toast.makeText(mainActivity,
                    getResources().getString(R.string.chat_audio_too_short),
                    Toast.LENGTH_SHORT).show();
        } else if (recorder.getTimeInterval() > voice_limit_seconds) {
            Toast.makeText(mainActivity,
                    getResources().getString(R.string.chat_audio_too_long),
                    Toast.LENGTH_SHORT).show();
        } else {
            // 语音转文字
            inputPanelLL.setRecordingStatus("语音转文字中...");
            voiceRecognition(recorder.getFilePath(), "aac");
        }
    }

    @Override
    public void cancelSendVoice() {
        if (recorder == null) {
            Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        recorder.stopRecording();
        Toast.makeText(mainActivity, "已取消语音发送", Toast.LENGTH_SHORT).show();
    }

    /**
     * A positive balance opens the points overview, otherwise the exchange screen; both return
     * under request code 12, so the balance reloads.
     */
    @Override
    public void addPoints() {
        if (doctorPoints != null && doctorPoints > 0) {
            Intent intent = new Intent();
            intent.setClass(context, MyPointsActivity.class);
            startActivityForResult(intent, 12);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, ExchangePointsActivity.class);
            startActivityForResult(intent, 12);
        }
    }

    /**
     * aborting is set before the stream is cancelled, so the failure reported afterwards is shown
     * as an interruption.
     */
    @Override
    public void stopFetch() {
        aborting = true;
        disconnectClient();
    }

    /**
     * Reached through code 105; asking for the permissions happens only after the user agrees in
     * the dialog.
     */
    private void showAudioPermissionByBand() {
        String msg = "发送语音，需要您授权：";
        msg += "\n麦克风权限；";
        msg += "\n存储权限；";
        privacyDialog = new DialogSelect(context, msg, "权限申请", "同意", "拒绝",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.rl_cancel: {
                                privacyDialog.dismiss();
                            }
                            break;
                            case R.id.rl_confirm: {
                                privacyDialog.dismiss();
                                requestRecordAudioPermission();
                            }
                            break;
                        }
                    }
                });
        privacyDialog.show();
    }

    /**
     * Storage permissions are asked for only below API 33; request code 100 maps to the generic
     * granted toast.
     */
    protected void requestRecordAudioPermission() {
        List<String> permissionList = new ArrayList<String>();
        permissionList.add(Manifest.permission.RECORD_AUDIO);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(mainActivity, permissionList.toArray(new String[permissionList.size()]), 100);
    }

    /**
     * Delegates to PermissionUtils, which calls mPermissionGrant for each granted code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.getInstance().requestPermissionsResult(mainActivity, requestCode, permissions, grantResults, mPermissionGrant);
    }

    private void showErrorPop(String msg) {
        forceDialog = new DialogMsgOpt(context, msg, "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.rl_confirm_btn: {
                                forceDialog.dismiss();
                            }
                            break;
                            default:
                                break;
                        }
                    }
                });
        forceDialog.show();
    }

    /**
     * resetTools is true from submitAIChat and code 13 and false from the follow-up after a web
     * search; it is passed on to AIUtils.genMessageJSONObject.
     */
    private void sendAIChat(boolean resetTools) {
        fetchStreamingData(resetTools);
    }

    // 判断request body大小, 然后以SSE方式请求AI接口
    private void fetchStreamingData(boolean resetTools) {
        // Builds the request body from the whole conversation, checks its size, then opens an SSE
        // call whose events all go to MyHandler.
        String APIURL = apiUrl;
        MediaType mediaType = MediaType.parse("application/json");
        JSONObject tools_use = null;
        JSONObject tools_result = null;
        // Tool-use and tool-result JSON from a finished search travel with the follow-up request.
        if (aiMess != null) {
            tools_use = aiMess.getToolUseJson();
            tools_result = aiMess.getToolResultJson();
        }
        JSONObject jsonBody = AIUtils.genMessageJSONObject(systemIntro, aiPartner, aiModel, aiPlatform, aiResponseType, reasoningEffort,
                messageList, finalDb, doctor,
                resetTools, tools_use, tools_result);
        RequestBody body = RequestBody.create(mediaType, jsonBody.toString());
        Double requestMb = RequestBodyUtil.getRequestBodySizeMB(body);
        // A body of 20 MB or more is refused with a dialog, and code 2012 marks the pending reply
        // as failed with a request to start a new session; fetching is never set in that case.
        if (requestMb != null && requestMb >= 20.0) {
            String msg = "当前会话已达最大量，请开启新会话";
            showErrorPop(msg);
            handler.sendEmptyMessage(2012);
            return;
        }
        // fetching becomes true only once the request actually goes out, and code 3002 turns the
        // send button into a stop button.
        fetching = true;
        handler.sendEmptyMessage(3002);
        Request request = null;
        // The key goes in a different header per partner: x-goog-api-key for "gemini", x-api-key
        // plus anthropic-version for "anthropic", and a Bearer Authorization header otherwise.
        if (aiPartner != null && aiPartner.equals("gemini")) {
            // google gemini
            request = new Request.Builder()
                    .url(APIURL)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("x-goog-api-key", apiKey)
                    .build();
        } else if (aiPartner != null && aiPartner.equals("anthropic")) {
            // anthropic claude
            request = new Request.Builder()
                    .url(APIURL)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("x-api-key", apiKey)
                    .addHeader("anthropic-version", apiVersion == null ? "" : apiVersion)
                    .build();
        } else {
            // OpenAI 兼容接口
            request = new Request.Builder()
                    .url(APIURL)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("Authorization", "Bearer " + apiKey)
                    .build();
        }

        // A new client for each request, because disconnectClient shuts the previous client's
        // executor; the 300 s read timeout allows long gaps between streamed events.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .addInterceptor(com.cyvonor.util.BackendSetting.interceptor())
                .build();
        // Reset so the 10-character redraw threshold counts from the start of this request.
        lastUpdatedLength = 0;
        EventSourceListener eventSourceListener = new EventSourceListener() {
            // Runs on an OkHttp thread, so each chunk goes to the main thread as code 2000. Every
            // chunk gets the same 100 ms delay, which keeps them in their arrival order.
            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                receivedData = true;// 判断是否有针对提问有返回值
                Message msg = handler.obtainMessage(2000);
                msg.getData().putString("content", data);
                handler.sendMessageDelayed(msg, 100);
            }

            @Override
            public void onClosed(EventSource eventSource) {
                Log.e("sse===", "onClosed");
                // 一轮完整SSE结束, 需要调用工具时不结束
                if (aiMess == null || !("tool_calls".equals(aiMess.getStopReason()) || "tool_use".equals(aiMess.getStopReason()))) {
                    // Closing during a tool call leaves fetching set, since the search and
                    // follow-up request continue the same reply. Otherwise the reply is redrawn
                    // and saved one second after closing, after the chunks still queued with their
                    // 100 ms delay have been handled.
                    fetching = false;
                    handler.sendEmptyMessage(3002);
                    handler.sendEmptyMessage(2002);
                    handler.sendEmptyMessageDelayed(2003, 1000);
                }
                super.onClosed(eventSource);
            }

            // Every failure is reported as code 2004, whose handler picks the interrupted text
            // when aborting is set.
            @Override
            public void onFailure(EventSource eventSource, Throwable throwable, Response response) {
                if (response != null) {
                    Log.e("sse===", "onFailure0==response==" + response.toString());
                }
                if (throwable != null) {
                    Log.e("sse===", "onFailure1==Throwable==" + throwable.toString());
                }
                fetching = false;
                handler.sendEmptyMessage(3002);
                handler.sendEmptyMessage(2004);
                super.onFailure(eventSource, throwable, response);
            }

            @Override
            public void onOpen(EventSource eventSource, Response response) {
                Log.e("sse===", "onOpen");
                super.onOpen(eventSource, response);
            }
        };
        // connect starts the call on the client built above; eventSource is kept for
        // disconnectClient.
        eventSource = new RealEventSource(request, eventSourceListener);
        eventSource.connect(okHttpClient);
    }

    // 腾讯云语音转文字
    private void voiceRecognition(String voicePath, String voiceFormat) {
        // Recognises the whole file at once with the 16k_zh engine and the filter options set
        // here. The credentials come from the model-list response, so recognition works only after
        // that response has arrived; the result is delivered to recognizeResult.
        QCloudFlashRecognitionParams qCloudFlashRecognitionParams = QCloudFlashRecognitionParams.defaultRequestParams();
        qCloudFlashRecognitionParams.setPath(voicePath);
        qCloudFlashRecognitionParams.setVoiceFormat(voiceFormat);
        qCloudFlashRecognitionParams.setEngineModelType("16k_zh");
        qCloudFlashRecognitionParams.setFilterDirty(1);
        qCloudFlashRecognitionParams.setFilterModal(1);
        qCloudFlashRecognitionParams.setFilterPunc(0);
        qCloudFlashRecognitionParams.setConvertNumMode(1); // 数字转阿拉伯
        qCloudFlashRecognitionParams.setSpeakerDiarization(0);
        qCloudFlashRecognitionParams.setFirstChannelOnly(1); // 保留第一声道音频
        qCloudFlashRecognitionParams.setWordInfo(0);
        qCloudFlashRecognitionParams.setCustomizationID("");
        qCloudFlashRecognitionParams.setHotwordID("");
        try {
            QCloudFlashRecognizer flashRecognizer = new QCloudFlashRecognizer(voiceAppId,
                    voiceSecretId, voiceSecretKey, voiceToken);
            flashRecognizer.setCallback(this);
            flashRecognizer.recognize(qCloudFlashRecognitionParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // QCloudFlashRecognizerListener接口实现部分
    @Override
    public void recognizeResult(QCloudFlashRecognizer qCloudFlashRecognizer, String json, Exception e) {
        // Success needs code 0 and non-blank text joined from all flash_result entries, and then
        // posts 2005. Anything else, including parse errors, posts 2006 with the code read so far,
        // -1 if none; a blank json posts nothing.
        inputPanelLL.changeRecordingStatus(false);
        if (UtilString.isNotBlank(json)) {
            int code = -1;
            try {
                JSONObject ackJson = new JSONObject(json);
                code = ackJson.getInt("code");
                if (code == 0) {
                    JSONArray flashResult = ackJson.getJSONArray("flash_result");
                    if (flashResult != null && flashResult.length() > 0) {
                        String voiceText = "";
                        for (int i = 0; i < flashResult.length(); i++) {
                            JSONObject subJson = flashResult.getJSONObject(i);
                            voiceText += subJson.getString("text");
                        }
                        if (UtilString.isNotBlank(voiceText)) {
                            Message message = handler.obtainMessage(2005);
                            message.getData().putString("voiceText", voiceText);
                            handler.sendMessage(message);
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Message message = handler.obtainMessage(2006);
            message.getData().putInt("code", code);
            handler.sendMessage(message);
        }
    }

    // 压缩图片后上传
    public void uploadFile(String imagePath, final int order) {
        // Compresses the image into a temporary file when decoding works, otherwise uploads the
        // original path. The upload runs on its own thread, and the result, the list position and
        // the path come back as code 2007.
        String filePath = imagePath;
        String fileName = imagePath;
        try {
            Bitmap bitmap = BitmapUtil.compressBitmap(BitmapFactory.decodeFile(imagePath));
            if (bitmap != null) {
                File file = BitmapUtil.saveToTempFile(bitmap, context);
                if (file != null) {
                    filePath = file.getAbsolutePath();
                    fileName = file.getName();
                }
            }
            if (UtilString.isBlank(fileName) && filePath.lastIndexOf("/") >= 0) {
                fileName = fileName.substring(filePath.lastIndexOf("/") + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String uploadPath = filePath;
        final String uploadName = fileName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uploadResult;
                try {
                    uploadResult = FileUploadUtil.uploadForumPicFileV2(
                            "https://upload.service-host.example/uploadServlet?picType=aichat",
                            uploadPath, uploadName);
                } catch (IOException e) {
                    e.printStackTrace();
                    uploadResult = null;
                }
                Message message = handler.obtainMessage(2007);
                message.getData().putString("uploadResult", uploadResult == null ? "" : uploadResult);
                message.getData().putInt("order", order);
                message.getData().putString("filePath", uploadPath);
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Reached through code 106; the permission request follows only after the user agrees in the
     * dialog.
     */
    protected void showCameraPermissionForTakePhoto(String purpose) {
        String msg = purpose + "，需要您授权：";
        msg += "\n相机";
        msg += "、存储权限";
        msg += "\n用于拍摄和存储图片。";
        privacyDialog = new DialogSelect(mainActivity, msg, "权限申请", "同意", "拒绝",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.rl_cancel: {
                                privacyDialog.dismiss();
                            }
                            break;
                            case R.id.rl_confirm: {
                                privacyDialog.dismiss();
                                requestCameraPermission();
                            }
                            break;
                        }
                    }
                });
        privacyDialog.show();
    }

    /**
     * From API 33 asks for READ_MEDIA_IMAGES, below it for external storage read and write.
     */
    protected void requestCameraPermission() {
        List<String> permissionList = new ArrayList<String>();
        permissionList.add(Manifest.permission.CAMERA);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(mainActivity,
                permissionList.toArray(new String[permissionList.size()]),
                100);
    }

    /**
     * Schedules one search request per keyword, the first after 2 s and each next 2 s later, so
     * three keywords run at 2, 4 and 6 s; webSearchNum records how many answers to wait for. An
     * empty list sets the count to 0 and starts nothing.
     */
    private void webSearchByKeywords(List<String> keywords, String apiKey) {
        if (keywords == null) {
            return;
        }
        final Map<String, String> headers = new HashMap<>();
        webSearchNum = keywords.size();
        int delayIndex = 0;
        for (String keyword : keywords) {
            delayIndex++;
            // 每次搜索请求间隔2秒
            final String url = "https://m.service-host.example/gateway/aiWebSearch.action?searchKeyword=" + Uri.encode(keyword);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Answers arrive in this fragment's onSuccess or onFailure.
                    WebRequestUtils.getInstance(mainActivity.getApplicationContext()).asynGet(url, headers, AIAssistantFragment.this);
                }
            }, 1000L * 2 * delayIndex);
        }
    }

    @Override
    public void onLoading(long total, long current) {

    }

    @Override
    public void onSuccess(String url, String result) {
        // Answers for other URLs are ignored. A search answer gives the organic array from data
        // when code is 200 and an empty array otherwise, sent as code 3001 with the keyword read
        // back from the URL so aiWebSearchSuccess can match it.
        if (url.indexOf("https://m.service-host.example/gateway/aiWebSearch.action") >= 0) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            JSONArray organic_Results = new JSONArray();
            try {
                JSONObject resultJson = new JSONObject(result);
                Integer code = JsonUtil.getJsonInt(resultJson, "code");
                if (code != null && code == 200) {
                    JSONObject dataJSON = resultJson.optJSONObject("data");
                    if (dataJSON.has("organic")) {
                        organic_Results = dataJSON.getJSONArray("organic");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message message = handler.obtainMessage(3001);
            message.getData().putString("tools_result", organic_Results != null ? organic_Results.toString() : "");
            message.getData().putString("query", httpUrl.queryParameter("searchKeyword"));
            handler.sendMessage(message);
        }
    }

    @Override
    public void onFailure(String url) {
        // A failed search is reported as code 3000 so that it still counts as finished.
        if (url.indexOf("https://m.service-host.example/gateway/aiWebSearch.action") >= 0) {
            handler.sendEmptyMessage(3000);
        }
    }

    /**
     * info.position indexes messageList directly, which matches the adapter's order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        try {
            AIChatMessage message = messageList.get(info.position);
            // 只有用户的文字消息可以复制
            if (message.getRole().equals("user") && message.getContentType().equals("text")) {
                menu.add(0, 1, 0, "复制");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item 1 is the only item onCreateContextMenu adds; it copies the message text.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            AIChatMessage message = messageList.get(menuInfo.position);
            if (item.getItemId() == 1) {
                ClipData myClip = ClipData.newPlainText("text", message.getContent());
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(mainActivity, "复制成功", Toast.LENGTH_SHORT).show();
            }
            return super.onContextItemSelected(item);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 根据AI返回的搜索关键词进行联网搜索
    private void gotoWebSearch() {
        // Reads the query field of each filed keyword, stores it back as q for matching results,
        // shows the searching status and starts the searches.
        JSONArray keywordsArray = aiMess.getSearchKeywords();
        try {
            aiMess.setProcessStatus("正在搜索中");
            refreshListView();
            List<String> keywordList = new ArrayList<String>();
            for (int i = 0; i < keywordsArray.length(); i++) {
                JSONObject keywordJson = keywordsArray.getJSONObject(i);
                JSONObject optJSONObject = keywordJson.getJSONObject("keyword");
                String keyword = JsonUtil.getJsonStr(optJSONObject, "query");
                if (StringUtils.isNotBlank(keyword)) {
                    keywordJson.put("q", keyword);
                    keywordList.add(keyword);
                }
            }
            webSearchByKeywords(keywordList, apiKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed search still counts as finished, so the follow-up request is not held back.
     */
    private void aiWebSearchFailure() {
        webSearchFinished++;
        sendAIChatAfterWebSearch();
    }

    /**
     * Keeps at most the first five results and attaches them as results to every keyword entry
     * whose q equals the returned query; eight hits for "flu" store hits 0 to 4 on that entry.
     */
    private void aiWebSearchSuccess(String toolsResultStr, String query) {
        if (UtilString.isNotBlank(toolsResultStr)) {
            try {
                JSONArray toolsResultJSON = new JSONArray(toolsResultStr);
                JSONArray resultlist = new JSONArray();
                if (toolsResultJSON.length() > 0) {
                    // 最多保留5条结果
                    int max_Length = toolsResultJSON.length();
                    if (max_Length > 5) {
                        max_Length = 5;
                    }
                    for (int i = 0; i < max_Length; i++) {
                        JSONObject subOrganicResult = toolsResultJSON.getJSONObject(i);
                        resultlist.put(subOrganicResult);
                    }
                }
                JSONArray searchKeywords = aiMess.getSearchKeywords();
                for (int j = 0; j < searchKeywords.length(); j++) {
                    JSONObject keywordJson = searchKeywords.getJSONObject(j);
                    String q = JsonUtil.getJsonStr(keywordJson, "q");
                    if (query != null && query.equals(q)) {
                        keywordJson.put("results", resultlist);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        webSearchFinished++;
        sendAIChatAfterWebSearch();
    }

    private void sendAIChatAfterWebSearch() {
        // 所有关键词搜索完成后再次请求AI
        if (webSearchFinished == webSearchNum) {
            // Once every started search has reported, the counter resets, the tool-use JSON is
            // built in the "anthropic" or the default format, and the model is called again with
            // resetTools false so the same aiMess receives the continuation.
            webSearchFinished = 0;
            // toolUse的消息
            if (aiPartner.equals("anthropic")) {
                AIUtils.genAnthropicToolUseJson(aiMess);
            } else {
                AIUtils.genOpenAIToolUseJson(aiMess);
            }
            aiMess.setProcessStatus("正在思考中");
            refreshListView();
            sendAIChat(false);
        }
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep a destroyed fragment alive, and
     * drops messages once it is gone.
     */
    static class MyHandler extends Handler {
        WeakReference<AIAssistantFragment> mActivity;

        MyHandler(AIAssistantFragment activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AIAssistantFragment fragment = mActivity.get();
            if (fragment == null) {
                return;
            }
            // Each case maps one posted code to a fragment method; the codes are shared with the
            // threads, listeners and others holding this handler, so changing one means changing
            // every sender.
            switch (msg.what) {
                case 2000: // AI返回最新消息
                    fragment.updateAILatestMess(msg.getData().getString("content"));
                    break;
                case 2002:
                    fragment.refreshListView();
                    break;
                case 2003:
                    // AI返回的消息已经接收完毕, 应该保存到服务器
                    fragment.saveAssistantResponse();
                    break;
                case 2004:
                    fragment.aiResponseError("服务器繁忙，请稍后再试。");
                    break;
                case 2005:
                    fragment.afterVoiceRecoginationSuccess(msg.getData().getString("voiceText"));
                    break;
                case 2006:
                    fragment.afterVoiceRecoginationFailure(msg.getData().getInt("code"));
                    break;
                case 2007:
                    fragment.afterUploadPic(msg.getData().getString("uploadResult"), msg.getData().getString("filePath"), msg.getData().getInt("order"));
                    break;
                case 2009:
                    fragment.showNewSessionCon();
                    break;
                case 2010:
                    fragment.reSendQA();
                    break;
                case 2008:
                    fragment.copy(msg.getData().getString("content"));
                    break;
                case 2011:
                    fragment.shareChatSession();
                    break;
                case 2012:
                    fragment.aiResponseError("请重新开启会话");
                    break;
                case 2999:
                    fragment.gotoWebSearch();
                    break;
                case 3000: // 联网搜索失败
                    fragment.aiWebSearchFailure();
                    break;
                case 3001: // 联网搜索成功
                    fragment.aiWebSearchSuccess(msg.getData().getString("tools_result"), msg.getData().getString("query"));
                    break;
                case 3002:
                    fragment.refreshOptBtn();
                    break;
                case 1:
                    fragment.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    fragment.afterGetAISettingSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 15:
                    fragment.gotoViewPic(msg.getData().getString("picUrl"));
                    break;
                case 105:
                    fragment.showAudioPermissionByBand();
                    break;
                case 113:
                    fragment.updateListViewToLatest();
                    break;
                case 114:
                    fragment.gotoScanTips();
                    break;
                case 5:
                    fragment.afterSaveSessionSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 6:
                    fragment.delPic(msg.getData().getString("delPic"));
                    break;
                case 106:
                    fragment.showCameraPermissionForTakePhoto("发送图片");
                    break;
                case 10001:
                    fragment.afterPickPhotos(msg.getData().getStringArrayList("selectedPics"));
                    break;
                case 205:
                    fragment.showAIModels();
                    break;
                case 3:
                    // Uses getContext, which returns null once the fragment is detached.
                    Toast.makeText(fragment.getContext(), msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    fragment.afterSaveQASuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 10:
                    fragment.initAIWelcomeMsg();
                    break;
                case 11:
                    fragment.afterShareChatSession(msg.getData().getString("resultJsonStr"));
                    break;
                case 12:
                    // 加载最近的会话内容
                    fragment.loadSessiongHisotry();
                    break;
                case 13:
                    fragment.sendAIChat(true);
                    break;
                case 23:
                    fragment.afterLoadPointsInfo(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }

    /**
     * Blocking POST on this thread; the result comes back as code 11 and an exception as code 3.
     */
    private class shareChatSessionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("chatSessionId", chatSessionId);
                String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.service-host.example/gateway/shareChatSession.action", map);
                Log.e("shareChatSession请求返回", resultJsonStr);
                Message message = handler.obtainMessage(11);
                message.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(message);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
                super.run();
                return;
            }
        }
    }

    /**
     * Blocking POST for the model list; the result comes back as code 2 and an exception as code
     * 3.
     */
    private class loadAIMultipeModelsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("deviceType", "android");
                String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.service-host.example/gateway/getMutipleAiModelsV2.action", map);
                // 返回内容包含密钥, 只记录长度
                Log.e("SettingInfo请求返回", "length=" + resultJsonStr.length());
                Message message = handler.obtainMessage(2);
                message.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(message);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
                super.run();
                return;
            }
        }
    }

    /**
     * Fetches the messages of chatSessionId; the result comes back as code 1 and an exception as
     * code 3.
     */
    private class loadLatestQAThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("chatSessionId", chatSessionId != null ? chatSessionId : "");
                String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.service-host.example/gateway/getChatSessionQAList.action", map);
                Log.e("loadLatestQA请求返回", resultJsonStr);
                Message message = handler.obtainMessage(1);
                message.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(message);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
                super.run();
                return;
            }
        }
    }

    /**
     * The first question, held in title, becomes the session title; the result comes back as code
     * 5.
     */
    private class saveChatSessionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                map.put("sessionType", sessionType != null ? sessionType : "");
                map.put("title", title);
                String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.service-host.example/gateway/saveChatSession.action", map);
                Log.e("saveChatSession请求返回", resultJsonStr);
                Message message = handler.obtainMessage(5);
                message.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(message);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
                super.run();
                return;
            }
        }
    }

    /**
     * Reads the shared hand-off fields when it runs, not when it was started. Null token counts
     * are sent as empty strings, and status and questionId are sent only when set; the result
     * comes back as code 4.
     */
    private class saveQAThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("chatSessionId", chatSessionId != null ? chatSessionId : "");
                map.put("content", content);
                map.put("inputToken", inputToken != null ? "" + inputToken : "");
                map.put("outputToken", outToken != null ? "" + outToken : "");
                map.put("thoughtToken", thinkToken != null ? "" + thinkToken : "");
                map.put("partnerId", partnerId);
                map.put("modelName", modelName);
                map.put("role", role);
                map.put("type", contentType);
                if (status != null) {
                    map.put("status", "" + status);
                }
                if (questionId != null) {
                    map.put("questionId", "" + questionId);
                }
                String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.service-host.example/gateway/saveChatQA.action", map);
                Log.e("saveQAThread请求返回", resultJsonStr);
                Message message = handler.obtainMessage(4);
                message.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(message);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
                super.run();
                return;
            }
        }
    }

    /**
     * 跳转到扫一扫开启引导界面
     */
    private void gotoScanTips() {
        Intent intent = new Intent(mainActivity, ScanLoginTipsActivity.class);
        startActivity(intent);
    }

    private void updateListViewToLatest() {
        listView.setSelection(listView.getBottom());
    }

    /**
     * Opens the share board with the title and link returned by afterShareChatSession, without
     * content or picture.
     */
    private void shareToWX() {
        Intent intent = new Intent();
        intent.setClass(context, CustomShareBoard.class);
        intent.putExtra("inviteDoctor", -1);
        intent.putExtra("title", shareTitle);
        intent.putExtra("content", "");
        intent.putExtra("shareUrl", shareUrl);
        intent.putExtra("shareType", "articleShare");
        intent.putExtra("notShowPic", 1);
        startActivity(intent);
    }

    /**
     * Caches an image's Base64 in the local database under the MD5 of its full URL and the
     * doctor's account, the key that checkImgBase64 looks up.
     */
    private void savePictureFile(String picUrlMd5, String filePath, String base64) {
        PictureFile pictureFile = new PictureFile();
        pictureFile.setPicUrlMd5(picUrlMd5);
        pictureFile.setFilePath(filePath);
        pictureFile.setBase64str(base64);
        pictureFile.setAccountNo(doctorAccountNo);
        finalDb.save(pictureFile);
    }

    /**
     * For image and chatRecord messages the content is a JSON array of parts; each image_url
     * part's URL gets the image host in front when it contains no "http", then is added without
     * duplicates.
     */
    private void addMessUrlToList(AIChatMessage message) {
        String messageType = message.getContentType();
        String messContent = message.getContent();
        try {
            if (messageType.equals("image") || messageType.equals("chatRecord")) {
                JSONArray contentJSONArray = new JSONArray(messContent);
                for (int i = 0; i < contentJSONArray.length(); i++) {
                    JSONObject itemJson = contentJSONArray.getJSONObject(i);
                    if (itemJson.getString("type").equals("image_url")) {
                        JSONObject imgJson = itemJson.getJSONObject("image_url");
                        String imageUrl = imgJson.getString("url");
                        if (imageUrl.indexOf("http") < 0) {
                            imageUrl = "https://image.service-host.example" + imageUrl;
                        }
                        addPicToList(imageUrl);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the AsyncTask's worker thread. For each image part in the conversation it looks up
     * the cached Base64 by the URL's MD5; a cached row with blank data is deleted, and a missing
     * one is downloaded, converted and saved. A failed download is only logged and the image stays
     * uncached.
     */
    private void checkImgBase64() {
        for (int i = 0; i < messageList.size(); i++) {
            AIChatMessage message = messageList.get(i);
            String messageType = message.getContentType();
            String messContent = message.getContent();
            try {
                if (messageType.equals("image") || messageType.equals("chatRecord")) {
                    JSONArray contentJSONArray = new JSONArray(messContent);
                    for (int j = 0; j < contentJSONArray.length(); j++) {
                        JSONObject itemJson = contentJSONArray.getJSONObject(j);
                        if (itemJson.getString("type").equals("image_url")) {
                            JSONObject imgJson = itemJson.getJSONObject("image_url");
                            String imageUrl = imgJson.getString("url");
                            if (imageUrl.indexOf("http") < 0) {
                                imageUrl = "https://image.service-host.example" + imageUrl;
                            }
                            String imageUrlMd5 = AIUtils.getMD5(imageUrl);
                            PictureFile pictureFile = AIUtils.getPictureFile(finalDb, doctorAccountNo, imageUrlMd5);
                            if (pictureFile != null && StringUtils.isNotBlank(pictureFile.getBase64str())) {
                                // 本地数据已经存在了
                            } else {
                                if (pictureFile != null && StringUtils.isBlank(pictureFile.getBase64str())) {
                                    // base64 == null, remove it
                                    finalDb.delete(pictureFile);
                                }
                                // 本地没有, 下载并转换
                                String dataurl = ImageFileUtil.NetImageToBase64(imageUrl);
                                if (StringUtils.isNotBlank(dataurl)) {
                                    savePictureFile(imageUrlMd5, "", dataurl);
                                } else {
                                    Log.e("sse==base64", "base64Image is null");
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // 后台检查并缓存图片的Base64数据, 完成后发送AI请求
    class CheckImageBase64Task extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            checkImgBase64();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread and sends the model request through code 13, whether or not
            // every image was cached.
            handler.sendEmptyMessage(13);
            super.onPostExecute(result);
        }
    }

    /**
     * Dismisses an open error dialog and closes any stream so its callbacks stop posting for this
     * fragment.
     */
    @Override
    public void onDestroy() {
        try {
            if (forceDialog != null) {
                forceDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnectClient();
        super.onDestroy();
    }

    /**
     * Cancels the stream, then shuts the client's executor and clears its pool; the client then
     * accepts no new calls, which is why fetchStreamingData builds a new one. Errors are ignored.
     */
    private void disconnectClient() {
        try {
            if (eventSource != null) {
                eventSource.cancel();
            }
            if (okHttpClient != null) {
                okHttpClient.dispatcher().executorService().shutdown();
                okHttpClient.connectionPool().evictAll();
            }
        } catch (Exception ex) {
        }
    }

}
