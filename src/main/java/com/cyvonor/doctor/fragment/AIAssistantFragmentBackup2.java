/*
 * Runs an AI chat screen for a logged-in doctor. It loads the doctor's model list, voice settings
 * and point balance, and restores the day's saved session. It then streams each answer over
 * server-sent events into messageList, which a RecyclerView adapter shows. Background threads and
 * OkHttp callbacks report back only through MyHandler message codes, so messageList, aiMess and
 * the input panel are changed on the main thread. A send saves the user message, adds an assistant
 * placeholder and opens the stream. Tool-call requests from the model trigger web searches, and
 * their results go out in a second request.
 */
package com.cyvonor.doctor.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.AIChatHistoryActivity;
import com.cyvonor.doctor.activity.BottomSelectDialogV4Activity;
import com.cyvonor.doctor.activity.CustomShareBoard;
import com.cyvonor.doctor.activity.ExchangePointsActivity;
import com.cyvonor.doctor.activity.MyPointsActivity;
import com.cyvonor.doctor.activity.PictureMultiPreviewActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.adapter.AIChatAdapter;
import com.cyvonor.doctor.adapter.AIChatRecyclerAdapter;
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

/**
 * Acts as the input panel's ChatViewForAI, as the WebRequestUtils callback for web-search replies,
 * and as the QCloud flash recognizer listener. All three kinds of result are routed into MyHandler
 * rather than handled directly.
 */
public class AIAssistantFragmentBackup2 extends Fragment implements ChatViewForAI, WebRequestUtils.CallBack<String>, ActivityCompat.OnRequestPermissionsResultCallback, QCloudFlashRecognizerListener {
    /**
     * Bound by FinalActivity.initInjectedView in onCreateView, so it is null until that call has
     * run; initView relies on it being set.
     */
    @ViewInject(id = R.id.list)
    private RecyclerView listView;
    private ScrollView scrollView;
    private View viewRoot;

    /**
     * Model in use. initAIModel copies its fields into apiKey through aiResponseType, which the
     * request builder and stream parser read, so assigning selectedModel without calling
     * initAIModel leaves those copies stale.
     */
    private AIModel selectedModel;
    private MyHandler handler;
    private String apiKey;
    private String apiUrl;
    private String aiModel;
    private String apiVersion;
    private String aiPartner;
    private String aiPlatform;
    /**
     * Chooses the parser branch in updateAILatestMess: "gemini", "anthropic" and "response" each
     * have their own branch, and any other value is parsed as a chat-completions stream with a
     * choices array.
     */
    private String aiResponseType;

    private String patientAccountNo;
    private String doctorAccountNo;
    private String sessionType;
    /**
     * Backend id of the current session. When blank, saveQA creates a session first and the
     * question is saved only after that succeeds. It is persisted per account together with the
     * save date by saveChatSessionIdLocal.
     */
    private String chatSessionId;
    /**
     * Set from the ACK of a saved user message and sent by saveQAThread on later saves; an ACK
     * while role is not "user" clears it.
     */
    private String questionId;
    private String initContent;
    /**
     * Together with title, role, contentType, status and the token fields, these stage one record
     * for saveQAThread and saveChatSessionThread, which read them only when the thread runs, so
     * they must be assigned before the thread is started.
     */
    private String content;
    private String title;
    private String role;
    private String contentType;
    private Integer status;
    private Context context;
    private String initContentType;
    @ViewInject(id = R.id.title_tv)
    private TextView pageTitleTV;
    private String pageTitle;
    /**
     * Request code for the system image picker started by sendImage.
     */
    private final static int IMAGE_STORE = 200;
    /**
     * Upper bound in seconds checked by endSendVoice; longer recordings are rejected with a toast.
     */
    private static final int voice_limit_seconds = 60;

    private ChatInputForAI inputPanelLL;

    private AIChatRecyclerAdapter adapter;

    /**
     * Shared by reference with the adapter and passed whole to AIUtils.genMessageJSONObject as the
     * request history, so every entry added here is both shown and sent on the next request.
     */
    private ArrayList<AIChatMessage> messageList = new ArrayList<AIChatMessage>();
    private List<AIModel> modelList = new ArrayList<AIModel>();

    private ClipboardManager myClipboard;

    /**
     * True while a stream request is open. sendPhoto, startSendVoice and showAIModels return early
     * while it is set. It is cleared on stream close, failure, aiResponseError and
     * saveAssistantResponse.
     */
    private boolean fetching = false;

    protected Activity mainActivity;

    private SharedPreferences sharedata;

    private Doctor doctor;
    private String selfPicUrl;

    private FinalDb finalDb;
    private DialogMsgOpt forceDialog;

    private RecorderUtil recorder = null;
    private String shareTitle;
    private String shareUrl;
    /**
     * Assistant message currently being filled by the stream, including its tool-use state (search
     * keywords, partial query JSON, tool ids). Null means no answer is in progress; submitAIChat
     * adds a new placeholder only when it is null.
     */
    private AIChatMessage aiMess = null;

    private ArrayList<String> selectedPhotos = new ArrayList<String>();// 选择的图片的路径（multiple）

    /**
     * Counts upload replies. uploadPictureSuccess compares it with upLoadThreadCount to know when
     * every upload of one send has reported.
     */
    private int resultNumber = 0;// 返回结果数
    private int upLoadThreadCount = 0;// 上传线程数
    /**
     * Holds uploaded image paths by their position in the picker, so image order is kept whatever
     * order the uploads finish in.
     */
    private String[] successPicList;
    /**
     * Set by any stream event and reset after each save. Together with empty content, it lets
     * saveAssistantResponse tell a stream that returned nothing from one that did.
     */
    private boolean receivedData = false;
    /**
     * Token counts and partner id copied from aiMess in saveAssistantResponse for saveQAThread.
     * saveQA sets them to null, so user-message saves send empty token values.
     */
    private Long inputToken;
    private Long outToken;
    private Long thinkToken;
    private String partnerId;
    /**
     * Credentials taken from the "voiceRecognition" object of the settings reply and handed to
     * QCloudFlashRecognizer in voiceRecognition.
     */
    private String voiceAppId;
    private String voiceSecretId;
    private String voiceSecretKey;
    private String voiceToken;
    private String welcomeMsg;
    /**
     * Point balance from the points request. optPointsInfo treats null as 0, and a value of 0 or
     * less disables input.
     */
    private Long doctorPoints;
    private boolean showWelcomeMsg = true;
    private Uri fileUri;
    private String modelName;

    @ViewInject(click = "click", id = R.id.rl_countdown_parent)
    private RelativeLayout newSessionCon;
    @ViewInject(click = "click", id = R.id.rl_more)
    private RelativeLayout moreHisRL;
    @ViewInject(id = R.id.chat_title)
    private LinearLayout chatTitleLL;
    /**
     * Re-created for each run in submitAIChat, because an AsyncTask instance can be executed only
     * once.
     */
    private CheckImageBase64Task checkImageBase64Task;
    /**
     * Full image URLs of the session, used as the preview gallery in gotoViewPic. addPicToList
     * keeps it free of repeats.
     */
    private ArrayList<String> messPicList = new ArrayList<String>();
    /**
     * 1 when the session holds an image message or photos are queued. The model picker then lists
     * only multimodal models, and checkModelFixMultiple switches to one.
     */
    private Integer mutipleModel = 0;
    /**
     * webSearchNum is the number of searches started for one tool call, and webSearchFinished
     * counts replies of either outcome; the follow-up request goes out when they match.
     */
    private Integer webSearchNum = 0;
    private Integer webSearchFinished = 0;
    /**
     * Content length at the last throttled list refresh during streaming. fetchStreamingData
     * resets it to 0 for each request.
     */
    private int lastUpdatedLength = 0;

    /**
     * Main-thread dispatcher. Every background result arrives here by message code, with its
     * payload in the message Bundle under keys such as "resultJsonStr", "content" or "errorMsg".
     */
    static class MyHandler extends Handler {

        /**
         * Held weakly so queued or delayed messages do not keep the fragment alive; once it is
         * collected, messages are dropped.
         */
        WeakReference<AIAssistantFragmentBackup2> mActivity;

        MyHandler(AIAssistantFragmentBackup2 activity) {
            mActivity = new WeakReference<AIAssistantFragmentBackup2>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AIAssistantFragmentBackup2 theFragment = mActivity.get();
            if (theFragment == null) {
                return;
            }
            // Codes below 100 carry backend replies (1 history, 2 settings, 4 QA save, 5 session
            // save, 11 share, 23 points, 3 error toast). The 2000 range carries stream, upload and
            // voice events, and 3000/3001 carry web-search outcomes.
            switch (msg.what) {
                case 1:
                    theFragment.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    theFragment.afterGetAISettingSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    Toast.makeText(theFragment.getContext(), msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    theFragment.afterSaveQASuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 5:
                    theFragment.afterSaveSessionSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 6:
                    theFragment.delPic(msg.getData().getString("delPic"));
                    break;
                case 10:
                    theFragment.initAIWelcomeMsg();
                    break;
                case 11:
                    theFragment.afterShareChatSession(msg.getData().getString("resultJsonStr"));
                    break;
                case 13:
                    theFragment.sendAIChat(true);
                    break;
                case 23:
                    theFragment.afterLoadPointsInfo(msg.getData().getString("resultJsonStr"));
                    break;
                case 2011:
                    theFragment.shareChatSession();
                    break;
                case 2005:
                    theFragment.afterVoiceRecoginationSuccess(msg.getData().getString("voiceText"));
                    break;
                case 2006:
                    theFragment.afterVoiceRecoginationFailure(msg.getData().getInt("code"));
                    break;
                case 2002:
                    theFragment.refreshListView();
                    break;
                case 2003:
                    // onClosed posts this code with its own stream message as obj and a 3 second
                    // delay, and it saves only if that message is still aiMess, so a late close
                    // from an earlier stream cannot save a newer answer. A null obj comes from
                    // aiResponseError and the end markers in updateAILatestMess.
                    if (msg.obj == null || msg.obj == theFragment.aiMess) {
                        theFragment.saveAssistantResponse();
                    }
                    break;
                case 2004:
                    theFragment.aiResponseError("服务器繁忙，请稍后再试。");
                    break;
                case 2010:
                    theFragment.reSendQA();
                    break;
                case 2008:
                    theFragment.copy(msg.getData().getString("content"));
                    break;
                case 2000:
                    theFragment.updateAILatestMess(msg.getData().getString("content"));
                    break;
                case 2007:
                    theFragment.afterUploadPic(msg.getData().getString("uploadResult"), msg.getData().getString("filePath"), msg.getData().getInt("order"));
                    break;
                case 2009:
                    theFragment.showNewSessionCon();
                    break;
                case 2012:
                    theFragment.aiResponseError("请重新开启会话");
                    break;
                case 205:
                    theFragment.showAIModels();
                    break;
                case 15:
                    theFragment.gotoViewPic(msg.getData().getString("picUrl"));
                    break;
                case 12:
                    theFragment.loadSessiongHisotry();
                    break;
                case 2999:
                    theFragment.gotoWebSearch();
                    break;
                case 113:
                    theFragment.updateListViewToLatest();
                    break;
                case 3000:
                    theFragment.aiWebSearchFailure();
                    break;
                case 10001:
                    theFragment.afterPickPhotos(msg.getData().getStringArrayList("selectedPics"));
                    break;
                case 105:
                    theFragment.showAudioPermissionByBand();
                    break;
                case 106:
                    theFragment.showCameraPermissionForTakePhoto("发送图片");
                    break;
                case 3001:
                    theFragment.aiWebSearchSuccess(msg.getData().getString("tools_result"), msg.getData().getString("query"));
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // viewRoot is kept across view recreation. Its old parent must drop it before it is
        // returned again, or attaching it to the new container fails because a view can have only
        // one parent.
        if (viewRoot != null) {
            ViewGroup parent = (ViewGroup) viewRoot.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
        // All setup below runs only the first time; later calls return the retained view with its
        // state.
        if (viewRoot == null) {
            context = getActivity();
            viewRoot = inflater.inflate(R.layout.fragment_ai_assistant, container,
                    false);
            // Moves the input panel above the soft keyboard by hand. The keyboard height is the
            // root view's height minus the bottom of the visible window frame.
            viewRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    viewRoot.getWindowVisibleDisplayFrame(r);
                    int screenHeight = viewRoot.getHeight();
                    int keypadHeight = screenHeight - r.bottom;

                    // 如果键盘弹起
                    if (keypadHeight > screenHeight * 0.15) {
                        // 获取目标View（例如EditText）
                        View targetView = viewRoot.findViewById(R.id.input_panel);
                        // 设置向上平移动画
                        targetView.setTranslationY(-keypadHeight);
                    } else {
                        // 如果键盘收起，则恢复原位
                        View targetView = viewRoot.findViewById(R.id.input_panel);
                        targetView.setTranslationY(0);
                    }
                }
            });
            // Must run before initView and the handler setup, since both use the injected listView
            // and title views.
            FinalActivity.initInjectedView(this, viewRoot);
            handler = new MyHandler(this);
            // The login name read here keys every per-account preference used later: the doctor
            // JSON, the latest session id, its title and its save date.
            sharedata = mainActivity.getSharedPreferences("data", Context.MODE_PRIVATE);
            doctorAccountNo = sharedata.getString("loginname", "");
            String doctorStr = sharedata.getString("doctor" + doctorAccountNo, "");
            // Local database used for the picture base64 cache in checkImgBase64 and passed to
            // AIUtils when the request JSON is built.
            finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
            // selfPicUrl must be known before initView, which passes it to the adapter for the
            // user's avatar.
            if (!doctorStr.equals("")) {
                Gson gson = new Gson();
                doctor = gson.fromJson(doctorStr, Doctor.class);
                selfPicUrl = doctor.getPic();
            }

            // A task exists from the start so that submitAIChat's status check has an instance to
            // test.
            checkImageBase64Task = new CheckImageBase64Task();
            initView();

            // The panel gets this fragment as its ChatViewForAI and the handler, so its buttons
            // call back into sendText, sendImageText and the voice methods.
            inputPanelLL = viewRoot.findViewById(R.id.input_panel);
            inputPanelLL.setChatView(this);
            inputPanelLL.initHandler(handler);

            if (UtilString.isNotBlank(chatSessionId)) {
                showNewSessionCon(true);
            } else {
                showNewSessionCon(false);
            }

            // Any failure leaves recorder null, and then the voice methods show a toast instead of
            // recording.
            try {
                recorder = new RecorderUtil();
            } catch (Exception e) {

            }
            myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (UtilString.isNotBlank(initContent)) {
                showWelcomeMsg = false;
            }

            // Points and the model list load on separate threads. Their replies (codes 23 and 2)
            // may come back in either order.
            getDoctorPoints();

            // The reply leads through afterGetAISettingSuccess to the welcome message and then, by
            // code 12, to the history load, so session history is fetched only after the models
            // are known.
            new loadAIMultipeModelsThread().start();

            // Restores the session saved for this account. It is dropped when it was saved on a
            // different day: a session saved yesterday is blanked here and in preferences, so only
            // the welcome message is shown.
            chatSessionId = sharedata.getString("latest_session_id_" + doctorAccountNo, "");
            pageTitle = sharedata.getString("latest_session_title_" + doctorAccountNo, "");
            String saveDate = sharedata.getString("latest_session_id_date_" + doctorAccountNo, "");
            if (UtilString.isNotBlank(chatSessionId)
                    && !UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN).equals(saveDate)) {
                chatSessionId = "";
                saveChatSessionIdLocal("", "", "");
            }
            if (UtilString.isNotBlank(pageTitle)) {
                pageTitleTV.setText(pageTitle);
            }
            refreshListView();
        }
        return viewRoot;
    }

    /**
     * Shows or hides the "new session" control, which is meaningful only while a session id
     * exists.
     */
    public void showNewSessionCon(boolean isShow) {
        if (isShow) {
            newSessionCon.setVisibility(View.VISIBLE);
        } else {
            newSessionCon.setVisibility(View.GONE);
        }
    }

    /**
     * Reached through code 12 after the welcome message. It loads the QA list only when a session
     * id exists, and it refreshes the point tips through showNewSessionCon().
     */
    private void loadSessiongHisotry() {
        if (UtilString.isNotBlank(chatSessionId)) {
            showNewSessionCon();
            new loadLatestQAThread().start();
        }
    }

    /**
     * Adds the welcome bubble with status 10 as an assistant text message, then posts code 12 so
     * the session history load follows it. Called after settings load, after clearing and after
     * picking a history session.
     */
    private void initAIWelcomeMsg() {
        AIChatMessage progressMsg = new AIChatMessage();
        progressMsg.setRole("assistant");
        progressMsg.setContent(welcomeMsg);
        progressMsg.setContentType("text");
        progressMsg.setStatus(10);
        messageList.add(progressMsg);
        refreshListView();
        handler.sendEmptyMessage(12);
    }

    /**
     * The adapter receives messageList itself, so later additions show after a refresh without
     * copying.
     */
    private void initView() {
        scrollView = viewRoot.findViewById(R.id.sv_root);
        adapter = new AIChatRecyclerAdapter(mainActivity, R.layout.item_ai_chat_message_v2, messageList, selfPicUrl, handler);
        listView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
        listView.setLayoutManager(layoutManager);

        // 监听对象只被创建，未注册到任何键盘管理器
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
     * Posted so it runs after pending layout. The offset is the inner view's measured height minus
     * the scroll view's height, floored at 0, plus 50 dp. For example, 3000 px inside 1800 px
     * scrolls to 1200 px plus 50 dp.
     */
    public void scrollToBottom(final ScrollView scroll, final View inner) {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                // 内层高度超过外层
                int offset = inner.getMeasuredHeight() - scroll.getHeight();
                if (offset < 0) {
                    offset = 0;
                }
                int scroll_to_bottom_padding_bottom = ScreenUtil.dip2px(context, 50);
                scroll.scrollTo(0, offset + scroll_to_bottom_padding_bottom);
            }
        });
    }

    public void click(View view) {
        switch (view.getId()) {

            case R.id.rl_countdown_parent:// 点击“新会话”
                clearAllMessage();
                break;
            case R.id.rl_more: {
                Intent intent = new Intent();
                intent.setClass(context, AIChatHistoryActivity.class);
                intent.putExtra("patientAccountNo", patientAccountNo == null ? "" : patientAccountNo);
                startActivityForResult(intent, 1);
            }
            break;
        }
    }

    /**
     * Results are handled only for RESULT_OK. Code 1 is a history pick, 11 a model pick and 12 a
     * return from the points screens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 1) {
                    // A picked session replaces the current one. It is persisted with today's
                    // date, the point tips are cleared, and the welcome bubble is shown before
                    // that session's QA list is loaded.
                    chatSessionId = intent.getStringExtra("chatSessionId");
                    title = intent.getStringExtra("title");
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
                        new loadLatestQAThread().start();
                    }
                    handler.sendEmptyMessage(2009);
                } else if (requestCode == 11) {
                    if (intent != null) {
                        // voValue carries the model id chosen in BottomSelectDialogV4Activity. It
                        // is matched against getModel, and an id not in modelList leaves the
                        // selection unchanged.
                        String currentModel = intent.getStringExtra("voValue");
                        if (UtilString.isNotBlank(currentModel)) {
                            for (AIModel aiModel : modelList) {
                                if (aiModel.getModel().equals(currentModel)) {
                                    selectedModel = aiModel;
                                    initAIModel();
                                    break;
                                }
                            }
                        }

                    }
                } else if (requestCode == 12) {
                    // 充值成功，刷新数据
                    getDoctorPoints();
                }
                break;
        }
    }


    /**
     * Fills the panel's picture grid from selectedPhotos. Because images need a multimodal model,
     * a non-multimodal selection is replaced by the first model marked "T"; with none marked,
     * initAIModel re-applies the current one.
     */
    private void handlePickPics() {
        if (selectedPhotos == null || selectedPhotos.size() <= 0) {
            inputPanelLL.showUploadPicLL(false);
        } else {
            inputPanelLL.showUploadPicLL(true);
            inputPanelLL.initPicGridView();
            for (String selectedPic : selectedPhotos) {
                inputPanelLL.addPic(selectedPic);
            }
            boolean notMultiple = selectedModel == null || selectedModel.getMultimodal() == null || !selectedModel.getMultimodal().equals("T");
            if (notMultiple) {
                for (AIModel model : modelList) {
                    if (model.getMultimodal() != null && model.getMultimodal().equals("T")) {
                        selectedModel = model;
                        break;
                    }
                }
                initAIModel();
            }
        }
    }

    /**
     * Result arrives as code 23 and ends in optPointsInfo.
     */
    private void getDoctorPoints() {
        new GetPointsInfoThread().start();
    }

    /**
     * 与AI第一轮交互后，得到AI反馈的需要搜索的关键词后，使用此方法查询结果，并在查询成功后，再与AI交互第二轮
     */
    private void gotoWebSearch() {
        JSONArray searchKeywords = aiMess.getSearchKeywords();
        try {
            List<String> keywordlist = new ArrayList<String>();
            for (int i = 0; i < searchKeywords.length(); i++) {
                JSONObject searchKeyword = searchKeywords.getJSONObject(i);
                JSONObject jsonObject = searchKeyword.getJSONObject("keyword");
                String searchContent = JsonUtil.getJsonStr(jsonObject, "query");
                if (StringUtils.isNotBlank(searchContent)) {
                    searchKeyword.put("q", searchContent);
                    keywordlist.add(searchContent);
                }
            }
            // 处理关键词，查找 webSearchResults
            webSearchByKeywords(keywordlist, apiKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed search still counts as finished, so one failure cannot keep the follow-up request
     * from being sent.
     */
    private void aiWebSearchFailure() {
        webSearchFinished += 1;
        sendAIChatAfterWebSearch();
    }

    /**
     * Keeps at most the first five results: a reply with 8 entries stores entries 0 to 4 under
     * "results" of the keyword whose "q" equals the query. A blank reply stores nothing but is
     * still counted.
     */
    private void aiWebSearchSuccess(String searchResult, String currentKeyword) {
        if (UtilString.isNotBlank(searchResult)) {
            try {
                JSONArray toolResults = new JSONArray(searchResult);
                JSONArray response = new JSONArray();
                if (toolResults.length() > 0) {
                    int searchNum = 5;
                    int toolResultsLen = toolResults.length();
                    if (toolResultsLen > searchNum) {
                        toolResultsLen = 5;
                    }
                    for (int i = 0; i < toolResultsLen; i++) {
                        response.put(toolResults.getJSONObject(i));
                    }
                }
                JSONArray searchKeywords = aiMess.getSearchKeywords();
                for (int i = 0; i < searchKeywords.length(); i++) {
                    JSONObject searchKeyword = searchKeywords.getJSONObject(i);
                    String query = JsonUtil.getJsonStr(searchKeyword, "q");
                    if (currentKeyword != null && currentKeyword.equals(query)) {
                        searchKeyword.put("results", response);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        webSearchFinished += 1;
        sendAIChatAfterWebSearch();

    }

    /**
     * Once every search has reported, the counter resets and the tool-use and tool-result JSON for
     * the partner's format is written onto aiMess, which fetchStreamingData reads. The request is
     * then sent with isNewChat false, reusing the same aiMess.
     */
    private void sendAIChatAfterWebSearch() {
        if (webSearchFinished == webSearchNum) {
            webSearchFinished = 0;
            if (aiPartner.equals("anthropic")) {
                AIUtils.genAnthropicToolUseJson(aiMess);
            } else if (aiPartner.equals("openai")) {
                AIUtils.genOpenAIToolUseJson(aiMess);
            }
            sendAIChat(false);
        }
    }

    /**
     * A missing "accountPoints" is stored as 0, which makes optPointsInfo disable input.
     */
    private void afterLoadPointsInfo(String resultJsonStr) {
        try {
            JSONObject result = new JSONObject(resultJsonStr);
            doctorPoints = JsonUtil.getJsonLong(result, "accountPoints");
            if (doctorPoints == null) {
                doctorPoints = 0l;
            }
            optPointsInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * With 0 points the tip asks for a recharge and input is disabled. With 30 points and no
     * session it says each question costs points. With 30 points inside a session the tip is
     * empty.
     */
    private void optPointsInfo() {
        if (doctorPoints == null) {
            doctorPoints = 0l;
        }
        String tips = "您的积分为" + doctorPoints + "，每次提问将消耗积分";
        if (doctorPoints != null && doctorPoints <= 0) {
            tips = "您的积分已为" + doctorPoints + "，去充值使用";
        }
        if (doctorPoints > 0 && UtilString.isNotBlank(chatSessionId)) {
            tips = "";
        }
        inputPanelLL.setPointTips(tips, doctorPoints + "");
        if (doctorPoints <= 0) {
            inputPanelLL.disableInput(true);
        } else {
            inputPanelLL.disableInput(false);
        }
    }


    /**
     * Ignored while a stream is open. Otherwise it opens the picker with request code 11 and lets
     * onActivityResult apply the choice.
     */
    private void showAIModels() {
        if (fetching) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("title", "选择模型");
        intent.putExtra("options", genSelectOptions());
        intent.setClass(context, BottomSelectDialogV4Activity.class);
        startActivityForResult(intent, 11);
    }

    /**
     * Photos already queued in the panel switch mutipleModel to 1, which then keeps only models
     * whose multimodal flag is "T". Each option carries the display name, icon and model id, and
     * the id comes back as voValue.
     */
    private ArrayList<OptionVO> genSelectOptions() {
        if (mutipleModel == 0) {
            List<String> currentImagePicPaths = inputPanelLL.getUploadPicPaths();
            if (currentImagePicPaths.size() > 0) {
                mutipleModel = 1;
            }
        }

        ArrayList<OptionVO> models = new ArrayList<OptionVO>();
        for (AIModel aiModel : modelList) {
            if (mutipleModel == 1 && (aiModel.getMultimodal() == null || !aiModel.getMultimodal().equals("T"))) {
                continue;
            }
            models.add(new OptionVO(aiModel.getName(), aiModel.getIcon(), aiModel.getModel(), "", ""));
        }
        return models;
    }


    /**
     * 选择照片后的方法
     *
     * @param selectedPhotos
     */
    private void afterPickPhotos(List<String> selectedPhotos) {
        if (selectedPhotos == null || selectedPhotos.size() < 0) {
            return;
        }
        for (String selectedPhoto : selectedPhotos) { // 将选择图片的路径依次加入输入面板
            inputPanelLL.addPic(selectedPhoto);
        }
    }

    /**
     * Reached through code 2010. It reuses aiMess if one is pending, so a retry fills the same
     * bubble.
     */
    private void reSendQA() {
        submitAIChat();
    }

    /**
     * The reply comes back as code 11 and opens the share board with the returned URL and title.
     */
    private void shareChatSession() {
        new shareChatSessionThread().start();
    }

    /**
     * Re-applies the point tips as well, because optPointsInfo hides the tip once a session
     * exists.
     */
    private void showNewSessionCon() {
        if (UtilString.isBlank(chatSessionId)) {
            showNewSessionCon(false);
        } else {
            showNewSessionCon(true);
        }
        optPointsInfo();

    }

    private void copy(String content) {
        ClipData myClip = ClipData.newPlainText("text", content);
        myClipboard.setPrimaryClip(myClip);
        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * A missing, unparsable or non-"ACK" reply gives an empty picUrl. That upload is still
     * counted, so the send goes ahead with the images that did succeed.
     */
    private void afterUploadPic(String uploadResult, String filePath, int order) {
        String picUrl = "";
        try {
            if (UtilString.isNotBlank(uploadResult)) {
                JSONObject jsonObject = new JSONObject(uploadResult);
                if (jsonObject.getString("errorCode") != null
                        && jsonObject.getString("errorCode").equals("ACK")) {
                    picUrl = jsonObject.getString("result");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uploadPictureSuccess(picUrl, filePath, order);

    }

    /**
     * When the last reply arrives, the image parts are built in picker order. For example, three
     * uploads where the second failed give parts for positions 0 and 2. If all fail, the array is
     * empty and startSendImageText sends plain text.
     */
    private void uploadPictureSuccess(String picUrl, String filePath, int order) {
        resultNumber++;
        if (UtilString.isNotBlank(picUrl)) {
            successPicList[order] = picUrl;
            addPicToList(picUrl);
        }
        if (resultNumber >= upLoadThreadCount && upLoadThreadCount > 0) {
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < successPicList.length; i++) {
                    String successPic = successPicList[i];
                    if (StringUtils.isNotBlank(successPic)) {
                        JSONObject picJson = genAIImageUrlJson(successPic);
                        jsonArray.put(picJson);
                    }
                }
                startSendImageText(jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * An entry counts as present when an existing URL contains picUrl as a substring. A relative
     * path is therefore not added again once its full URL is in the list.
     */
    private void addPicToList(String picUrl) {
        boolean exists = false;
        for (String s : messPicList) {
            if (s.indexOf(picUrl) >= 0) {
                exists = true;
                break;
            }
        }
        if (!exists) {
            messPicList.add(picUrl);
        }
    }

    /**
     * Builds one image part, {"type":"image_url","image_url":{"url":...}}, with the image host
     * prefixed to the relative path the upload returned. It returns null only if building the JSON
     * throws.
     */
    private JSONObject genAIImageUrlJson(String picUrl) {
        try {
            JSONObject imageUrlJSONObject = new JSONObject();
            imageUrlJSONObject.put("type", "image_url");
            JSONObject urlJSONObject = new JSONObject();
            urlJSONObject.put("url", "https://image.clinic.example" + picUrl);
            imageUrlJSONObject.put("image_url", urlJSONObject);
            return imageUrlJSONObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void delPic(String picPath) {
        inputPanelLL.delPic(picPath);
    }

    /**
     * Appends recognized text after whatever the doctor has already typed instead of replacing it.
     */
    private void afterVoiceRecoginationSuccess(String voiceText) {
        String text = inputPanelLL.getTextV2().toString();
        text = text == null ? "" : text;
        inputPanelLL.setText(text + voiceText);
    }

    /**
     * Removes aiMess from the list and clears it, so any pending assistant bubble goes away when
     * voice recognition fails.
     */
    private void afterVoiceRecoginationFailure(int code) {
        Toast.makeText(context, "语音识别失败！", Toast.LENGTH_SHORT).show();
        try {
            messageList.remove(aiMess);
            aiMess = null;
            handler.sendEmptyMessage(2002);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshListView() {
        adapter.refreshData(messageList);
    }


    /**
     * Turns the pending bubble into an error with status -1 and re-enables sending. Code 2003 with
     * a null obj then saves it through saveAssistantResponse, since the error text is not blank.
     */
    private void aiResponseError(String error) {
        fetching = false;
        aiMess.setContent(error);
        aiMess.setStatus(-1);
        inputPanelLL.changeSendBtnPic(true);
        inputPanelLL.changePickPhotoIcon(true);
        handler.sendEmptyMessage(2003);
    }

    /**
     * Finishes the current answer: it stages its content, tokens and partner id for saveQAThread,
     * clears aiMess and re-enables input. Later deltas are ignored because every use of aiMess in
     * the handlers expects a new stream.
     */
    private void saveAssistantResponse() {
        if (aiMess == null) {
            return;
        }
        // A non-null tool-use flag means a search round is pending. The answer is saved only after
        // the follow-up request, whose end markers set the flag back to null first.
        if (aiMess.getToolUse() != null) {
            Log.e("sse==", "tool use");
            return;
        }
        // No events and no content means the stream ended empty, so the bubble shows the busy
        // message with status -1 and that text is what gets saved.
        if (!receivedData && StringUtils.isBlank(aiMess.getContent())) {
            aiMess.setContent("服务器繁忙，请稍后再试。");
            aiMess.setStatus(-1);
        }
        // Clears the value 1 set in submitAIChat when the placeholder was created.
        aiMess.setThinking(null);
        handler.sendEmptyMessage(2002);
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
        // Answers without an explicit status are saved with status 1.
        if (status == null) {
            status = 1;
        }
        // Empty content is never saved, but the state below is still reset so the next send starts
        // clean.
        if (StringUtils.isNotBlank(content)) {
            new saveQAThread().start();
        }
        receivedData = false;
        aiMess = null;
        fetching = false;
        inputPanelLL.changePickPhotoIcon(true);
        inputPanelLL.changeSendBtnPic(true);

        refreshChatListView(0);
    }

    /**
     * Saves the user message staged by the caller. Token fields, partner id, model name and status
     * are nulled first, so values from the previous answer are not sent with it. Without a
     * session, the session is created and the message is saved from afterSaveSessionSuccess.
     */
    private void saveQA() {
        inputToken = null;
        outToken = null;
        thinkToken = null;
        partnerId = null;
        modelName = null;
        status = null;
        if (UtilString.isBlank(chatSessionId)) {
            new saveChatSessionThread().start();
        } else {
            new saveQAThread().start();
        }
        aiMess = null;
    }

    /**
     * Handles one stream event on the main thread. It adds text deltas to aiMess content and
     * collects token usage and ids. It assembles tool-call arguments, and the end markers trigger
     * the save (code 2003) or the search round (code 2999).
     */
    private void updateAILatestMess(String eventDataText) {
        if (StringUtils.isEmpty(eventDataText)) {
            return;
        }
        String deltaText = "";
        String deltaJson = "";
        Integer newToolUse = 0;
        String dataJson = eventDataText.replace("data:", "");
        // A "[DONE]" marker saves only when the stop reason is "stop". For a "tool_calls" stop the
        // search path started by the tool-call branch carries on instead.
        boolean over = dataJson != null && dataJson.trim().indexOf("[DONE]") >= 0;
        if (over) {
            if ("stop".equals(aiMess.getStopReason())) {
                aiMess.setToolUse(null);
                handler.sendEmptyMessage(2003);
            }
            return;
        }
        // 为1时保存当前工具调用已填充的参数
        Integer toolUseMsg = 0;
        Integer partToolUseIndex = null;
        try {
            JSONObject contentObj = new JSONObject(dataJson.trim());
            String jsonType = JsonUtil.getJsonStr(contentObj, "type");
            jsonType = jsonType == null ? "" : jsonType;
            if (jsonType.equals("message_start")) {
                if (contentObj.has("message")) {
                    JSONObject msgObj = contentObj.getJSONObject("message");
                    aiMess.setPartnerId(JsonUtil.getJsonStr(msgObj, "id"));
                }
            }
            // Usage in "message_delta" is added to earlier counts with AIUtils.addTokens instead
            // of replacing them, including thinking tokens from "output_tokens_details".
            if (jsonType.equals("message_delta") && contentObj.has("usage")) {
                JSONObject messageUsageObj = contentObj.getJSONObject("usage");
                Long inputToken = AIUtils.addTokens(aiMess.getInputToken(), JsonUtil.getJsonLong(messageUsageObj, "input_tokens"));
                aiMess.setInputToken(inputToken);
                Long outputToken = AIUtils.addTokens(aiMess.getOutToken(), JsonUtil.getJsonLong(messageUsageObj, "output_tokens"));
                aiMess.setOutToken(outputToken);
                JSONObject output_tokens_detailsObj = messageUsageObj.getJSONObject("output_tokens_details");
                Long thinking_tokens = AIUtils.addTokens(aiMess.getThinkToken(), JsonUtil.getJsonLong(output_tokens_detailsObj, "thinking_tokens"));
                aiMess.setThinkToken(thinking_tokens);
            }
            // "message_stop" saves only for "end_turn". For a tool-use stop the flag stays set, so
            // saveAssistantResponse would not save yet.
            if (jsonType.equals("message_stop")) {
                if ("end_turn".equals(aiMess.getStopReason())) {
                    aiMess.setToolUse(null);
                    handler.sendEmptyMessage(2003);
                }
                return;
            }
            JSONArray candidatesArr = null;
            // Here the text is the concatenation of every part's "text" in the first candidate,
            // and usage counts replace the stored values rather than being added.
            if (aiResponseType != null && aiResponseType.equals("gemini")) {// gemini 返回方式不同
                candidatesArr = contentObj.getJSONArray("candidates");
                if (candidatesArr != null && candidatesArr.length() > 0) {
                    JSONObject candidateObj = candidatesArr.getJSONObject(0);
                    JSONObject contentObj1 = candidateObj.getJSONObject("content");
                    JSONArray partsArr = contentObj1.getJSONArray("parts");
                    if (partsArr != null && partsArr.length() > 0) {
                        for (int i = 0; i < partsArr.length(); i++) {
                            JSONObject partObj = partsArr.getJSONObject(i);
                            deltaText += JsonUtil.getJsonStr(partObj, "text");
                        }
                    }
                }
                if (contentObj.has("responseId")) {
                    aiMess.setPartnerId(JsonUtil.getJsonStr(contentObj, "responseId"));
                }
                if (contentObj.has("usageMetadata")) {
                    JSONObject usageMetadataObj = contentObj.getJSONObject("usageMetadata");
                    aiMess.setInputToken(JsonUtil.getJsonLong(usageMetadataObj, "promptTokenCount"));
                    aiMess.setOutToken(JsonUtil.getJsonLong(usageMetadataObj, "candidatesTokenCount"));
                }
            } else if (aiResponseType != null && aiResponseType.equals("anthropic")) {// anthropic 返回方式不同
                // Text deltas add to the content, while "input_json_delta" pieces form the tool's
                // argument JSON. A "tool_use" stop reason marks aiMess and schedules the search.
                if (contentObj.has("delta")) {
                    JSONObject deltaObj = contentObj.getJSONObject("delta");
                    String deltaType = JsonUtil.getJsonStr(deltaObj, "type");
                    if (deltaType.equals("text_delta")) {
                        deltaText += JsonUtil.getJsonStr(deltaObj, "text");
                    } else if (deltaType.equals("input_json_delta")) {
                        deltaJson += JsonUtil.getJsonStr(deltaObj, "partial_json");
                    }

                    String stopReason = JsonUtil.getJsonStr(deltaObj, "stop_reason");
                    if (UtilString.isNotBlank(stopReason)) {
                        aiMess.setStopReason(stopReason);
                    }
                    if ("tool_use".equals(stopReason)) {
                        newToolUse = 1;
                        aiMess.setToolUse(newToolUse);
                    }
                }
                // A tool block records the tool id and marks that arguments are being collected. A
                // text block sets the content to its initial text and schedules a refresh one
                // second later.
                if (jsonType.equals("content_block_start") && contentObj.has("content_block")) {
                    String contentTypeStr = "";
                    JSONObject content_block = contentObj.getJSONObject("content_block");
                    contentTypeStr = JsonUtil.getJsonStr(content_block, "type");
                    contentTypeStr = contentTypeStr == null ? "" : contentTypeStr;
                    if (contentTypeStr.equals("tool_use")) {
                        String tool_useId = JsonUtil.getJsonStr(content_block, "id");
                        aiMess.setToolUseMsg(1);
                        aiMess.setToolPartnerId(tool_useId);
                    } else if (contentTypeStr.equals("text")) {
                        aiMess.setContent(JsonUtil.getJsonStr(content_block, "text"));
                        handler.sendEmptyMessageDelayed(2002, 1000);
                    }
                }
                // The end of a block with arguments being collected means the argument JSON is
                // complete.
                if (jsonType.equals("content_block_stop") && aiMess.getToolUseMsg() != null) {
                    toolUseMsg = 1;
                }
            } else if (aiResponseType != null && aiResponseType.equals("response")) {// response 返回方式不同
                // In this format only "response.output_text.delta" carries text, and
                // "response.completed" carries the id and the final usage counts.
                if (jsonType.equals("response.output_text.delta")) {
                    deltaText += JsonUtil.getJsonStr(contentObj, "delta");
                }
                if (jsonType.equals("response.completed")) {
                    JSONObject responseObj = contentObj.getJSONObject("response");
                    if (responseObj.has("id")) {
                        aiMess.setPartnerId(JsonUtil.getJsonStr(responseObj, "id"));
                    }
                    JSONObject usageObj = responseObj.optJSONObject("usage");
                    if (usageObj != null) {
                        aiMess.setInputToken(JsonUtil.getJsonLong(usageObj, "input_tokens"));
                        aiMess.setOutToken(JsonUtil.getJsonLong(usageObj, "output_tokens"));
                    }
                }
            } else {
                // Chat-completions format. The first choice's delta content is the new text, and a
                // "tool_calls" finish reason marks aiMess and completes the arguments in the same
                // event.
                JSONArray choices = null;
                if (contentObj.has("id")) {
                    aiMess.setPartnerId(JsonUtil.getJsonStr(contentObj, "id"));
                }
                choices = contentObj.getJSONArray("choices");
                if (choices != null && choices.length() > 0) {
                    JSONObject choice0 = choices.getJSONObject(0);
                    JSONObject deltaObj = choice0.getJSONObject("delta");
                    deltaText = JsonUtil.getJsonStr(deltaObj, "content");
                    String finishReason = JsonUtil.getJsonStr(choice0, "finish_reason");
                    finishReason = finishReason == null ? "" : finishReason;
                    if (UtilString.isNotBlank(finishReason)) {
                        aiMess.setStopReason(finishReason);
                    }
                    if (finishReason.equals("stop")) {
                        aiMess.setPartnerId(JsonUtil.getJsonStr(contentObj, "responseId"));
                    }

                    if (finishReason.equals("tool_calls")) {
                        newToolUse = 1;
                        aiMess.setToolUse(newToolUse);
                        toolUseMsg = 1;
                    }

                    // Argument fragments arrive in pieces under the first tool call. The first
                    // index seen is stored as the current one, so a change of index can be noticed
                    // later.
                    if (deltaObj.has("tool_calls")) {
                        JSONArray toolCalls = deltaObj.getJSONArray("tool_calls");
                        if (toolCalls != null && toolCalls.length() > 0) {
                            JSONObject toolCall0 = toolCalls.getJSONObject(0);
                            String toolPartnerId = JsonUtil.getJsonStr(toolCall0, "id");
                            if (UtilString.isNotBlank(toolPartnerId)) {
                                aiMess.setToolPartnerId(toolPartnerId);
                            }
                            aiMess.setToolUseMsg(1);
                            partToolUseIndex = JsonUtil.getJsonInt(toolCall0, "index");
                            if (aiMess.getCurrentIndex() == null) {
                                aiMess.setCurrentIndex(partToolUseIndex);
                            }
                            if (toolCall0.has("function")) {
                                JSONObject functionObj = toolCall0.getJSONObject("function");
                                deltaJson += JsonUtil.getJsonStr(functionObj, "arguments");
                            }
                        }

                    }
                }
                // Usage here is also added to earlier counts, since a second request after a
                // search reports its own tokens.
                if (contentObj.optJSONObject("usage") != null) {
                    JSONObject usageObj = contentObj.getJSONObject("usage");
                    Long promptTokens = AIUtils.addTokens(aiMess.getInputToken(), JsonUtil.getJsonLong(usageObj, "prompt_tokens"));
                    aiMess.setInputToken(promptTokens);
                    Long completionTokens = AIUtils.addTokens(aiMess.getOutToken(), JsonUtil.getJsonLong(usageObj, "completion_tokens"));
                    aiMess.setOutToken(completionTokens);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A chunk with a new tool index means the previous call's arguments are complete. For
        // example, arguments gathered for index 0 are flushed when an index 1 chunk arrives, and
        // that chunk's fragment then starts a fresh query string.
        if (partToolUseIndex != null && aiMess.getCurrentIndex() != null && partToolUseIndex.intValue() != aiMess.getCurrentIndex()) {
            // 有多次工具调用，保存上一次工具填充的参数
            toolUseMsg = 1;
        }
        // The collected arguments must parse as a JSON object. It is stored as "keyword" next to
        // "tool_use_id" in the search keyword list that gotoWebSearch reads, and the per-call
        // state is reset for the next call.
        if (toolUseMsg.intValue() == 1) {
            try {
                JSONObject newKeywordJson = new JSONObject();
                newKeywordJson.put("tool_use_id", aiMess.getToolPartnerId());
                newKeywordJson.put("keyword", new JSONObject(aiMess.getQueryContent()));
                JSONArray searchKeywords = aiMess.getSearchKeywords();
                searchKeywords.put(newKeywordJson);
                aiMess.setSearchKeywords(searchKeywords);
                aiMess.setQueryContent("");
                aiMess.setToolUseMsg(null);
                aiMess.setCurrentIndex(null);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (aiMess != null && UtilString.isNotBlank(deltaJson)) {
            String queryContent = aiMess.getQueryContent();
            queryContent = queryContent == null ? "" : queryContent;
            queryContent += deltaJson;
            aiMess.setQueryContent(queryContent);
        }
        // The list is refreshed at most once per 10 new characters, 200 ms later. For example,
        // with lengths 4, 9 and 13 the refresh comes at 13, and the next one at 23 or more.
        if (aiMess != null && StringUtils.isNotEmpty(deltaText)) {
            String content = aiMess.getContent();
            content = content == null ? "" : content;
            content += deltaText;
            aiMess.setContent(content);
            aiMess.setStatus(1);
            int currentLength = content.length();
            if (currentLength - lastUpdatedLength >= 10) {
                handler.sendEmptyMessageDelayed(2002, 200);
                lastUpdatedLength = currentLength; // 更新上次长度
            }
        }

        // The search starts one second after the tool-call signal, by code 2999.
        if (newToolUse == 1) {
            handler.sendEmptyMessageDelayed(2999, 1000);
        }
    }

    /**
     * On an ACK, a user-message save keeps the returned id as questionId and any other save clears
     * it. Other error codes show the server's errorMsg, and an unparsable reply posts a generic
     * failure toast.
     */
    private void afterSaveQASuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(resultJsonStr);
            String errorCode = resultObj.getString("errorCode");
            String errorMsg = resultObj.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                if (role != null && role.equals("user")) {
                    questionId = resultObj.getString("result");
                } else {
                    questionId = null;
                }
            } else {
                Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message errorMsg = handler.obtainMessage(3);
            errorMsg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(errorMsg);
        }
    }


    /**
     * Opens the multi-photo picker for up to pickSize images unless a stream is open. The choice
     * arrives in MeOnResultCallbackListener.
     */
    @Override
    public void sendPhoto(int pickSize) {
        if (fetching) {
            return;
        }
        PictureSelectorUtils pictureSelectorUtils = new PictureSelectorUtils(context);
        pictureSelectorUtils.showMultiplePhotoPicker(pickSize, new MeOnResultCallbackListener());
    }

    /**
     * Opens the preview on the tapped image, with every image of the session as the gallery.
     */
    private void gotoViewPic(String imgUrl) {
        Intent i = new Intent((Activity) context, PictureMultiPreviewActivity.class);
        i.putExtra("currentUrl", imgUrl);
        i.putStringArrayListExtra("imgUrls", messPicList);
        i.putExtra("cacheFolder", "chat");
        context.startActivity(i);
    }

    private void afterShareChatSession(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(resultJsonStr);
            String errorCode = resultObj.getString("errorCode");
            String errorMsg = resultObj.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONObject dataObj = resultObj.getJSONObject("data");
                shareUrl = dataObj.getString("shareUrl");
                shareTitle = dataObj.getString("shareTitle");
                shareToWX();
            } else {
                Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message errorMsg = handler.obtainMessage(3);
            errorMsg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(errorMsg);
        }
    }

    /**
     * A new session id is shown, persisted with today's date, and then used by saveQAThread to
     * save the user message that saveQA had held back.
     */
    private void afterSaveSessionSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(resultJsonStr);
            String errorCode = resultObj.getString("errorCode");
            String errorMsg = resultObj.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                chatSessionId = resultObj.getString("result");
                handler.sendEmptyMessage(2009);
                saveChatSessionIdLocal(chatSessionId, title, UtilDate.getDate());
                new saveQAThread().start();
            } else {
                Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message errorMsg = handler.obtainMessage(3);
            errorMsg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(errorMsg);
        }
    }

    /**
     * All three values are keyed by account. Writing blanks, as clearAllMessage does, makes the
     * next start begin without a session.
     */
    private void saveChatSessionIdLocal(String chatSessionId, String title, String saveDate) {
        SharedPreferences.Editor editor = sharedata.edit();
        editor.putString("latest_session_id_" + doctorAccountNo, chatSessionId);
        editor.putString("latest_session_title_" + doctorAccountNo, title);
        editor.putString("latest_session_id_date_" + doctorAccountNo, saveDate);
        editor.commit();
    }

    /**
     * Starts a new session locally: the id, title and saved preferences are cleared, only the
     * welcome bubble remains, and points are reloaded. The backend session is created only on the
     * next send.
     */
    @Override
    public void clearAllMessage() {
        chatSessionId = "";
        handler.sendEmptyMessage(2009);
        saveChatSessionIdLocal("", "", "");
        pageTitle = "";
        pageTitleTV.setText("AI医学助手");
        messageList.clear();
        initAIWelcomeMsg();
        new GetPointsInfoThread().start();
    }


    /**
     * The welcome message is shown even when parsing fails, and its code 12 starts the history
     * load.
     */
    private void afterGetAISettingSuccess(String resultJsonStr) {
        parseGetAISettingSuccess(resultJsonStr);
        initAIWelcomeMsg();
    }

    /**
     * Returns true only for an ACK reply that parsed completely. Models are appended to modelList,
     * so a repeated load would list them twice.
     */
    private boolean parseGetAISettingSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return false;
        }
        try {
            JSONObject resultObj = new JSONObject(resultJsonStr);
            String errorCode = resultObj.getString("errorCode");
            String errorMsg = resultObj.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONObject dataObj = resultObj.getJSONObject("data");
                JSONArray models = dataObj.getJSONArray("models");
                if (models != null && models.length() > 0) {
                    AIModel multipleModel = null;
                    // The model last used by this account is preferred, else the first in the
                    // list. When mutipleModel is 1 and that choice is not multimodal, the first
                    // multimodal model is taken instead.
                    String currentModel = AIUtils.getLatestAIModel(mainActivity, doctorAccountNo);
                    Gson gson = new Gson();
                    for (int i = 0; i < models.length(); i++) {
                        String modelStr = models.getJSONObject(i).toString();
                        AIModel aiModel = gson.fromJson(modelStr, AIModel.class);
                        String apikey1 = aiModel.getApiKey();
                        // Each model's apiKey is passed through RSA2Util.decryptByPublicKey before
                        // being stored, and that result is what the request headers carry.
                        apikey1 = RSA2Util.decryptByPublicKey(apikey1);
                        aiModel.setApiKey(apikey1);
                        modelList.add(aiModel);
                        if (selectedModel == null && currentModel.equals(aiModel.getModel())) {
                            selectedModel = aiModel;
                        }
                        if (multipleModel == null && aiModel.getMultimodal() != null && aiModel.getMultimodal().equals("T")) {
                            multipleModel = aiModel;
                        }
                    }
                    if (selectedModel == null) {
                        selectedModel = modelList.get(0);
                    }
                    if (selectedModel != null && multipleModel != null && mutipleModel == 1
                            && !"T".equals(selectedModel.getMultimodal())) {
                        selectedModel = multipleModel;
                    }
                    // For this one account number the first listed model is always used,
                    // overriding the earlier choices.
                    if (doctorAccountNo.equals("10000001")) {
                        selectedModel = modelList.get(0);
                    }
                }
                initAIModel();

                welcomeMsg = dataObj.getString("welcomeMsg");
                // The reply must contain "welcomeMsg" and "voiceRecognition", or getString and
                // getJSONObject throw and the failure toast is posted.
                JSONObject voiceRecognitionObj = dataObj.getJSONObject("voiceRecognition");
                if (voiceRecognitionObj != null) {
                    voiceAppId = voiceRecognitionObj.getString("appId");
                    voiceSecretId = voiceRecognitionObj.getString("secretId");
                    voiceSecretKey = voiceRecognitionObj.getString("secretKey");
                    voiceToken = voiceRecognitionObj.getString("token");
                }
            } else {
                Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            Message errorMsg = handler.obtainMessage(3);
            errorMsg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(errorMsg);
        }
        return false;
    }

    /**
     * Returns without changes when no model is selected. Otherwise it shows or hides the picture
     * button according to the multimodal flag and saves the model id per account, so the next
     * settings load selects it again.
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
        inputPanelLL.initCurrentAIModel(selectedModel);
        if (selectedModel.getMultimodal() != null && selectedModel.getMultimodal().equals("T")) {
            inputPanelLL.setPickPicBtn(true);
        } else {
            inputPanelLL.setPickPicBtn(false);
        }
        AIUtils.saveLatestAIModel(mainActivity, doctorAccountNo, aiModel);
    }

    /**
     * A non-empty history replaces messageList, and its image and chat-record URLs go into the
     * gallery. mutipleModel is 1 only if some message has content type "image", and then
     * checkModelFixMultiple may switch models.
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject resultObj = new JSONObject(resultJsonStr);
            String errorCode = resultObj.getString("errorCode");
            String errorMsg = resultObj.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONArray listArr = resultObj.getJSONArray("data");
                Gson gson = new Gson();
                if (listArr != null && listArr.length() > 0) {
                    messageList.clear();
                    boolean picMess = false;
                    for (int i = 0; i < listArr.length(); i++) {
                        AIChatMessage aiChatMessage = JsonUtil.genAIChatMessage(listArr.getJSONObject(i));
                        messageList.add(aiChatMessage);
                        addMessUrlToList(aiChatMessage);
                        if (aiChatMessage.getContentType().equals("image")) {
                            picMess = true;
                        }
                    }
                    if (picMess) {
                        mutipleModel = 1;
                    } else {
                        mutipleModel = 0;
                    }
                }
                refreshListView();
                checkModelFixMultiple();
            } else {
                Toast.makeText(mainActivity, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message errorMsg = handler.obtainMessage(3);
            errorMsg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(errorMsg);
        }
    }

    /**
     * Switches to the first multimodal model only when mutipleModel is 1 and the current model is
     * not multimodal. If none is multimodal, initAIModel re-applies the current model.
     */
    private void checkModelFixMultiple() {
        if (mutipleModel == 0) {
            return;
        }
        boolean notMultimodal = selectedModel == null || selectedModel.getMultimodal() == null || !selectedModel.getMultimodal().equals("T");
        if (!notMultimodal) {
            return;
        }

        // 模型不支持多模态，又需要多模态，更换模型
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
     * Notifies the adapter that all rows may have changed. Errors are logged and not passed on.
     */
    private void refreshChatListView(int lastLines) {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 动态设置listview的高度
     *
     * @param listView
     * @param listAdapter
     * @param baseHeight 初始高度，各子项高度在此基础上累加
     */
    public void resetListViewHeightLayout(ListView listView, AIChatAdapter listAdapter, int baseHeight) {
        if (listAdapter == null) {
            return;
        }
        try {
            DisplayMetrics dm = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // 计算总体高度
            int totalHeight = baseHeight;
            int itemWidth = dm.widthPixels;
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.AT_MOST);
            for (int i = 0; i < listAdapter.getCount(); i++) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    View listItem = listAdapter.getView(i, null, listView);
                    if (listItem != null) {
                        // 计算子项View 的宽高
                        listItem.measure(widthMeasureSpec, 0);
                        // 统计所有子项的总高度
                        totalHeight += listItem.getMeasuredHeight();
                    }
                } else {
                    totalHeight += 430;
                }
            }
            totalHeight += 30;

            ViewGroup.LayoutParams params = listView.getLayoutParams();

            if (listAdapter.getCount() > 0) {
                params.height = totalHeight
                        + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            } else {
                params.height = totalHeight;
            }
            params.height = totalHeight;
            listView.setLayoutParams(params);

            int screenHeight = ScreenUtil.getDisplayHeight(context); //全屏的高度
            int titleHeight = chatTitleLL.getLayoutParams().height;
            int inputPaneHeight = inputPanelLL.getLayoutParams().height;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the error dialog before the fragment goes, so it does not outlive the Activity
     * window.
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
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void sending() {
    }

    @Override
    public void stopFetch() {
    }

    /**
     * Sends typed text as a user message: it is shown, saved (creating a session if needed) and
     * streamed. The typed text also becomes the session title used by saveChatSessionThread. Blank
     * input only shows a toast.
     */
    @Override
    public void sendText() {
        String text = inputPanelLL.getText().toString();
        if (UtilString.isNotBlank(text)) {
            title = text;
            content = text;
            role = "user";
            contentType = "text";
            AIChatMessage textUserMess = new AIChatMessage();
            textUserMess.setContentType(contentType);
            textUserMess.setContent(content);
            textUserMess.setRole(role);
            textUserMess.setAccountNo(doctorAccountNo);
            textUserMess.setAccountType("doctor");
            messageList.add(textUserMess);
            handler.sendEmptyMessage(2002);
            saveQA();
            submitAIChat();
            inputPanelLL.editTextV2.setText("");
            inputPanelLL.leavingCurrentState();
        } else {
            Toast.makeText(context, "请输入问题", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Starts the system picker for any image type with request code 200.
     */
    @Override
    public void sendImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, IMAGE_STORE);
    }

    /**
     * Requires text even when images are queued. Sending controls are disabled before uploads
     * start, and each real path, skipping the grid's "add" entry, is uploaded with its position.
     * Without images the text is sent at once.
     */
    @Override
    public void sendImageText() {
        String text = inputPanelLL.getTextV2().toString();
        if (UtilString.isBlank(text)) {
            Toast.makeText(context, "请输入咨询内容", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            hideKeyboard(inputPanelLL.getEditTextV2().getWindowToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        inputPanelLL.changePickPhotoIcon(false);
        inputPanelLL.changeSendBtnPic(false);
        List<String> selectedPhotos = inputPanelLL.getUploadPicPaths();
        if (selectedPhotos != null && selectedPhotos.size() > 0) {
            resultNumber = 0;
            upLoadThreadCount = 0;
            // Sized to the full list, so positions of skipped entries stay null and are left out
            // when the parts are built.
            successPicList = new String[selectedPhotos.size()];
            for (int i = 0; i < selectedPhotos.size(); i++) {
                String filePath = selectedPhotos.get(i);
                if (UtilString.isNotBlank(filePath) && !filePath.equals("add")) {
                    upLoadThreadCount++;
                    uploadFile(filePath, i);
                }
            }
        } else {
            startSendImageText(null);
        }
    }

    /**
     * Hides the soft keyboard for the given window token; nothing happens for a null token.
     */
    public void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * With images, content is a JSON array of the image parts followed by one text part, such as
     * [{"type":"image_url",...},{"type":"text","text":"..."}], with content type "image". Without
     * images it is the plain text with type "text".
     */
    private void startSendImageText(JSONArray imageTextJsonArr) {
        String text = inputPanelLL.getTextV2().toString();
        try {
            title = text;
            // The text becomes the page title only when no title is shown yet, so the first
            // question names the session.
            if (UtilString.isBlank(pageTitle)) {
                pageTitle = title;
                pageTitleTV.setText(pageTitle);
            }
            if (imageTextJsonArr != null && imageTextJsonArr.length() > 0) {
                contentType = "image";
                JSONObject textJSONObject = new JSONObject();
                textJSONObject.put("type", "text");
                textJSONObject.put("text", text);
                imageTextJsonArr.put(textJSONObject);
                content = imageTextJsonArr.toString();
            } else {
                content = text;
                contentType = "text";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        role = "user";
        AIChatMessage imageUserMess = new AIChatMessage();
        imageUserMess.setContentType(contentType);
        imageUserMess.setContent(content);
        imageUserMess.setRole(role);
        imageUserMess.setAccountNo(doctorAccountNo);
        imageUserMess.setAccountType("doctor");
        messageList.add(imageUserMess);

        handler.sendEmptyMessage(2002);
        saveQA();
        submitAIChat();
        inputPanelLL.editTextV2.setText("");
        inputPanelLL.clearPic();
        inputPanelLL.changeSendBtnPic(false);
        inputPanelLL.changePickPhotoIcon(false);
        inputPanelLL.leavingCurrentState();
    }

    /**
     * Adds one assistant placeholder with thinking set to 1 and empty content, unless an answer is
     * already pending. For the "gemini" partner it first fills the base64 image cache and sends
     * through code 13; other partners send at once.
     */
    private void submitAIChat() {
        if (aiMess == null) {
            aiMess = new AIChatMessage();
            aiMess.setRole("assistant");
            aiMess.setContentType("text");
            aiMess.setThinking(1);
            aiMess.setContent("");
            messageList.add(aiMess);
        }
        refreshListView();
        if (aiPartner != null && aiPartner.equals("gemini")) {
            if (checkImageBase64Task == null || checkImageBase64Task.getStatus() != AsyncTask.Status.RUNNING) {
                checkImageBase64Task = new CheckImageBase64Task();
                checkImageBase64Task.execute();
            }
        } else {
            sendAIChat(true);
        }
    }

    @Override
    public void sendVideo(String filePath) {
    }

    @Override
    public void sendFile() {
    }

    /**
     * Recording does not start while a stream is open or when the recorder failed to initialize.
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

    @Override
    public void endSendVoice() {
        if (recorder == null) {
            Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        recorder.stopRecording();
        // Only recordings of 1 to 60 seconds go to recognition. Shorter or longer ones show a
        // toast, and the file is not sent.
        if (recorder.getTimeInterval() < 1) {
            Toast.makeText(mainActivity, getResources().getString(R.string.chat_audio_too_short), Toast.LENGTH_SHORT).show();
        } else if (recorder.getTimeInterval() > voice_limit_seconds) {
            Toast.makeText(mainActivity, getResources().getString(R.string.chat_audio_too_long), Toast.LENGTH_SHORT).show();
        } else {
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

    @Override
    public void videoAction() {
    }

    @Override
    public void showDraft(String draft) {
    }

    /**
     * Opens the points screen when the balance is positive, else the exchange screen. Both use
     * request code 12, so the balance is reloaded on return.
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
     * Explains why microphone and storage access are needed, and asks for permission only after
     * the doctor agrees.
     */
    private void showAudioPermissionByBand() {
        String msg = "发送语音，需要您授权：";
        msg += "\n麦克风权限；";
        msg += "\n存储权限；";
        privacyDialog = new DialogSelect(context, msg, "权限申请", "同意", "拒绝", new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_confirm:
                        privacyDialog.dismiss();
                        requestRecordAudioPermission();
                        break;
                    case R.id.rl_cancel:
                        privacyDialog.dismiss();
                        break;
                }
            }
        });
        privacyDialog.show();
    }

    protected DialogSelect privacyDialog;

    /**
     * Storage permissions are added only below API 33 (TIRAMISU). Both permission flows use
     * request code 100.
     */
    protected void requestRecordAudioPermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add("android.permission.RECORD_AUDIO");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }

        ActivityCompat.requestPermissions(mainActivity, permissions.toArray(new String[permissions.size()]), 100);
    }

    /**
     * 6.0运行时权限申请
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.getInstance().requestPermissionsResult(mainActivity, requestCode, permissions, grantResults, mPermissionGrant);

    }

    /**
     * Shows a one-button dialog kept in forceDialog, so onDestroy can dismiss it.
     */
    private void showErrorPop(String errorMsg) {
        forceDialog = new DialogMsgOpt(context, errorMsg,
                "确定", new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        break;
                }
            }
        });
        forceDialog.show();
    }

    /**
     * Picker results replace selectedPhotos with each item's real path, and handlePickPics then
     * rebuilds the panel's grid.
     */
    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {

        @Override
        public void onResult(ArrayList<LocalMedia> selectList) {
            selectedPhotos.clear();
            for (LocalMedia localMedia : selectList) {
                selectedPhotos.add(localMedia.getRealPath());
            }
            handlePickPics();
        }

        @Override
        public void onCancel() {
        }
    }


    private void sendAIChat(boolean isNewChat) {
        fetchStreamingData(isNewChat);
    }

    /**
     * Builds the whole conversation request from messageList and any tool-use JSON on aiMess. It
     * adds the partner's auth headers and opens a server-sent event stream, whose callbacks on
     * OkHttp threads only post handler messages.
     */
    private void fetchStreamingData(boolean isNewChat) {
        final String apiUrl1 = apiUrl;
        // The message this stream fills, fixed now so onClosed can name it even after aiMess has
        // moved on.
        final AIChatMessage streamMess = aiMess;
        MediaType JSON = MediaType.parse("application/json");
        JSONObject onceAIChat = null;
        JSONObject currentToolUseJson = null;
        JSONObject currentToolResultJson = null;
        if (aiMess != null) {
            currentToolUseJson = aiMess.getToolUseJson();
            currentToolResultJson = aiMess.getToolResultJson();
        }
        onceAIChat = AIUtils.genMessageJSONObject("", aiPartner, aiModel, aiPlatform, aiResponseType, "", messageList, finalDb, doctor, isNewChat, currentToolUseJson, currentToolResultJson);
        Log.e("sse==", onceAIChat.toString());
        RequestBody body = RequestBody.create(JSON, onceAIChat.toString());
        Double requestBodySizeMB = RequestBodyUtil.getRequestBodySizeMB(body);

        // Bodies of 20 MB or more are not sent: the doctor is told to start a new session, and
        // code 2012 turns the pending bubble into an error.
        if (requestBodySizeMB != null && requestBodySizeMB >= 20) {
            showErrorPop("当前会话已达最大量，请开启新会话");
            handler.sendEmptyMessage(2012);
            return;
        }
        fetching = true;
        Request request = null;
        // "gemini" sends the key as x-goog-api-key, and "anthropic" sends x-api-key plus an
        // anthropic-version header (empty when unset). Every other partner uses a Bearer
        // Authorization header.
        if (aiPartner != null && aiPartner.equals("gemini")) {
            request = new Request.Builder()
                    .url(apiUrl1)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("x-goog-api-key", apiKey)
                    .build();
        } else if (aiPartner != null && aiPartner.equals("anthropic")) {
            request = new Request.Builder()
                    .url(apiUrl1)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("x-api-key", apiKey)
                    .addHeader("anthropic-version", (apiVersion == null ? "" : apiVersion))
                    .build();
        } else {
            request = new Request.Builder()
                    .url(apiUrl1)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("Authorization", "Bearer " + apiKey)
                    .build();
        }
        // A fresh client per request, with a 120 second connect timeout and a 300 second read
        // timeout, since a streamed answer can pause a long time between events.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS) // 达到最长连接时间后，客户端主动断开连接
                .readTimeout(300, TimeUnit.SECONDS) // 达到服务器最长回复时长后，客户端主动断开连接
                .addInterceptor(com.cyvonor.util.BackendSetting.interceptor())
                .build();
        lastUpdatedLength = 0;
        RealEventSource realEventSource = new RealEventSource(request, new EventSourceListener() {

            @Override
            public void onOpen(EventSource eventSource, Response response) {
                Log.e("sse===", "onOpen");
                super.onOpen(eventSource, response);
            }

            // Posts a refresh, then a save delayed 3 seconds, after the event messages already
            // queued, with this stream's message as obj so case 2003 can tell whether it is still
            // current.
            @Override
            public void onClosed(EventSource eventSource) {
                Log.e("sse===", "onClosed");
                fetching = false;
                handler.sendEmptyMessage(2002);
                handler.sendMessageDelayed(handler.obtainMessage(2003, streamMess), 3000);
                super.onClosed(eventSource);
            }

            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                Log.e("sse===", type + "===" + data);
                receivedData = true;
                Message msg = handler.obtainMessage(2000);
                msg.getData().putString("content", data);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                Log.e("sse===", "onFailure==");
                if (response != null) {
                    Log.e("sse===", "onFailure0==response==" + response.toString());
                }
                if (t != null) {
                    Log.e("sse===", "onFailure1==Throwable==" + t.toString());
                }
                fetching = false;
                handler.sendEmptyMessage(2004);
                super.onFailure(eventSource, t, response);
            }

        });
        realEventSource.connect(client);
    }

    /**
     * Sets up recognition of the recorded file for the "16k_zh" engine with the listed filter
     * options, using the credentials from the settings reply. Errors creating or starting the
     * recognizer are only logged.
     */
    private void voiceRecognition(String path, String voiceFormat) {
        QCloudFlashRecognitionParams params = QCloudFlashRecognitionParams.defaultRequestParams(); // 创建参数
        params.setPath(path); // 设置文件路径
        params.setVoiceFormat(voiceFormat); // 设置数据格式
        params.setEngineModelType("16k_zh");
        params.setFilterDirty(1);
        params.setFilterModal(1);
        params.setFilterPunc(0);
        params.setConvertNumMode(1);
        params.setSpeakerDiarization(0);
        params.setFirstChannelOnly(1);
        params.setWordInfo(0);
        params.setCustomizationID("");
        params.setHotwordID("");

        QCloudFlashRecognizer recognizer = null; // 创建识别对象
        try {
            recognizer = new QCloudFlashRecognizer(voiceAppId,
                    voiceSecretId, voiceSecretKey, voiceToken);
            recognizer.setCallback(this); // 设置回调
            recognizer.recognize(params); // 发起识别
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Code 0 with results joins every "text" in flash_result into one string and posts it as code
     * 2005. Any other outcome posts code 2006 with the code, or -1 if parsing failed. A blank
     * result posts nothing, but the recording status is reset either way.
     */
    @Override
    public void recognizeResult(QCloudFlashRecognizer recognizer, String resultJson, Exception e) {
        inputPanelLL.changeRecordingStatus(false);
        if (UtilString.isNotBlank(resultJson)) {
            int code = -1;
            try {
                JSONObject resultObj = new JSONObject(resultJson);
                code = resultObj.getInt("code");
                if (code == 0) {
                    JSONArray flash_resultArr = resultObj.getJSONArray("flash_result");
                    if (flash_resultArr != null && flash_resultArr.length() > 0) {
                        String voiceText = "";
                        for (int i = 0; i < flash_resultArr.length(); i++) {
                            JSONObject infoObj = flash_resultArr.getJSONObject(i);
                            voiceText += infoObj.getString("text");
                        }
                        if (UtilString.isNotBlank(voiceText)) {
                            Message msg = handler.obtainMessage(2005);
                            msg.getData().putString("voiceText", voiceText);
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            Message msg = handler.obtainMessage(2006);
            msg.getData().putInt("code", code);
            handler.sendMessage(msg);
        }
    }

    /**
     * Uploads a compressed copy saved to a temp file when compression works, else the original
     * file. The background thread always posts code 2007 with the position, even with an empty
     * result, so the upload count can finish.
     */
    public void uploadFile(String filePath, int order) {
        String uploadPath;
        String fileName;
        try {
            Bitmap bitmap = BitmapUtil.compressBitmap(BitmapFactory.decodeFile(filePath));
            File tempFile = null;
            if (bitmap != null) {
                tempFile = BitmapUtil.saveToTempFile(bitmap, context);
            }
            if (tempFile != null) {
                uploadPath = tempFile.getAbsolutePath();
                fileName = tempFile.getName();
            } else {
                uploadPath = filePath;
                fileName = filePath;
            }
            if (UtilString.isBlank(fileName) && uploadPath.lastIndexOf("/") >= 0) {
                fileName = fileName.substring(uploadPath.lastIndexOf("/") + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            uploadPath = filePath;
            fileName = filePath;
        }
        final String filePath1 = uploadPath;
        final String fileName1 = fileName;

        new Thread(new Runnable() {// 上传文件线程
            @Override
            public void run() {
                String result = null;
                try {
                    result = FileUploadUtil.uploadForumPicFileV2("https://upload.clinic.example/uploadServlet?picType=aichat", filePath1, fileName1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Message msg = handler.obtainMessage(2007);
                msg.getData().putString("uploadResult", result == null ? "" : result);
                msg.getData().putInt("order", order);
                msg.getData().putString("filePath", filePath1);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Opens the share board with the session URL and title; the extras name the share type and
     * turn off the picture.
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
     * Caches one image's base64 keyed by the MD5 of its full URL and by the doctor's account.
     */
    private void savePictureFile(String picUrlMd5, String filePath, String base64str) {
        PictureFile pictureFile = new PictureFile();
        pictureFile.setPicUrlMd5(picUrlMd5);
        pictureFile.setFilePath(filePath);
        pictureFile.setBase64str(base64str);
        pictureFile.setAccountNo(doctorAccountNo);
        finalDb.save(pictureFile);
    }

    /**
     * Fills the image cache off the main thread, then posts code 13 to send the request as a new
     * chat.
     */
    class CheckImageBase64Task extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            checkImgBase64();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            handler.sendEmptyMessage(13);
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Only "image" and "chatRecord" messages are looked at. Their content is a JSON array whose
     * "image_url" parts give URLs, and relative ones get the image host prefixed.
     */
    private void addMessUrlToList(AIChatMessage aiChatMessage) {
        String messContentType = aiChatMessage.getContentType();
        String messContent = aiChatMessage.getContent();
        try {
            if (messContentType.equals("image") || messContentType.equals("chatRecord")) {
                JSONArray jsonArray = new JSONArray(messContent);
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);
                    if (jsonObject.getString("type").equals("image_url")) {
                        String picUrl = jsonObject.getJSONObject("image_url").getString("url");
                        if (picUrl.indexOf("http") < 0) {
                            picUrl = "https://image.clinic.example" + picUrl;
                        }
                        addPicToList(picUrl);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes sure every image in the conversation has a cached base64 copy. A record with empty
     * base64 is deleted and fetched again, and a failed fetch is only logged, so that image stays
     * uncached.
     */
    private void checkImgBase64() {
        for (int i = 0; i < messageList.size(); i++) {
            AIChatMessage aiChatMessage = messageList.get(i);
            String messContentType = aiChatMessage.getContentType();
            String messContent = aiChatMessage.getContent();
            try {
                if (messContentType.equals("image") || messContentType.equals("chatRecord")) {
                    JSONArray jsonArray = new JSONArray(messContent);
                    String picUrl = "";
                    String uuid = "";
                    String basestr = "";
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        if (jsonObject.getString("type").equals("image_url")) {
                            picUrl = jsonObject.getJSONObject("image_url").getString("url");
                            if (picUrl.indexOf("http") < 0) {
                                picUrl = "https://image.clinic.example" + picUrl;
                            }
                            uuid = AIUtils.getMD5(picUrl);
                            PictureFile pictureFile = AIUtils.getPictureFile(finalDb, doctorAccountNo, uuid);
                            if (pictureFile == null || StringUtils.isBlank(pictureFile.getBase64str())) {
                                if (pictureFile != null && StringUtils.isBlank(pictureFile.getBase64str())) {
                                    finalDb.delete(pictureFile);
                                }
                                basestr = ImageFileUtil.NetImageToBase64(picUrl);
                                if (StringUtils.isNotBlank(basestr)) {
                                    savePictureFile(uuid, "", basestr);
                                } else {
                                    Log.e("sse==base64", "base64Image is null");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches are spaced 2 seconds apart: three keywords run after 2, 4 and 6 seconds.
     * webSearchNum is set to the keyword count first, so the finish check in
     * sendAIChatAfterWebSearch knows how many replies to wait for.
     */
    private void webSearchByKeywords(List<String> keywordlist, String apiKey) {
        if (keywordlist == null) {
            return;
        }
        final Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + apiKey);
        webSearchNum = keywordlist.size();
        long delay = 0;
        for (String key : keywordlist) {
            final String searchKey = key;
            delay += 2000;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebRequestUtils.getInstance(mainActivity.getApplicationContext()).asynGet("https://m.clinic.example/gateway/aiWebSearch.action?searchKeyword=" + searchKey, headers, AIAssistantFragmentBackup2.this);
                }
            }, delay);
        }
    }

    /**
     * Only failures of web-search requests are handled; they become code 3000.
     */
    @Override
    public void onFailure(String url) {
        if (url.indexOf("https://m.clinic.example/gateway/aiWebSearch.action") >= 0) {
            handler.sendEmptyMessage(3000);
        }
    }

    /**
     * The keyword is read back from the request URL's "searchKeyword" parameter, so each reply
     * finds its keyword even when replies arrive out of order. A code other than 200 or a missing
     * "organic" array gives an empty result.
     */
    @Override
    public void onSuccess(String url, String result) {
        if (url.indexOf("https://m.clinic.example/gateway/aiWebSearch.action") >= 0) {
            Log.e("sse==web search", result);
            HttpUrl httpUrl = HttpUrl.parse(url);
            JSONArray organic = new JSONArray();
            try {
                JSONObject resultJson = new JSONObject(result);
                Integer code = JsonUtil.getJsonInt(resultJson, "code");
                if (code != null && code == 200) {
                    JSONObject data = resultJson.optJSONObject("data");
                    if (data.has("organic")) {
                        organic = data.getJSONArray("organic");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3001);
            msg.getData().putString("tools_result", organic != null ? organic.toString() : "");
            msg.getData().putString("query", httpUrl.queryParameter("searchKeyword"));
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Handler code 113 lands here and changes nothing.
     */
    private void updateListViewToLatest() {
    }

    /**
     * Requests the doctor's point items and posts the raw reply as code 23, or code 3 with a
     * network error message.
     */
    private class GetPointsInfoThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                String result = WebRequestUtils.getInstance(mainActivity).synPost("https://m.clinic.example/gateway/getDoctorPointsItems.action", params);
                Log.d("请求返回", result);
                Message msg = handler.obtainMessage(23);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Requests the model list with settings and posts the reply as code 2, the same path
     * parseGetAISettingSuccess handles.
     */
    private class loadAIMultipeModelsThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("deviceType", "android");
                String result = WebRequestUtils.getInstance(mainActivity).synPost("https://m.clinic.example/gateway/getMutipleAiModelsV2.action", params);
                // 返回内容含密钥，只记录长度
                Log.e("SettingInfo请求返回", "length: " + result.length());
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * Requests the chat settings with aiVersion "v3" and posts the reply as code 2, like the
     * model-list thread.
     */
    private class loadAISettingInfoThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("deviceType", "android");
                params.put("aiVersion", "v3");
                String result = WebRequestUtils.getInstance(mainActivity).synPost("https://m.clinic.example/gateway/getAIChatSettingInfoV2.action", params);
                // 返回内容含密钥，只记录长度
                Log.e("SettingInfo请求返回", "length: " + result.length());
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * Requests the QA list of chatSessionId as it is when the thread runs, and posts the reply as
     * code 1.
     */
    private class loadLatestQAThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("chatSessionId", chatSessionId != null ? chatSessionId : "");
                String result = WebRequestUtils.getInstance(mainActivity).synPost("https://m.clinic.example/gateway/getChatSessionQAList.action", params);
                Log.e("loadLatestQA请求返回", result);
                Message msg = handler.obtainMessage(1);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * Saves one chat record from the staged fields as they are when the thread runs. Status and
     * questionId are sent only when set, and the reply goes to afterSaveQASuccess as code 4.
     */
    private class saveQAThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("chatSessionId", chatSessionId != null ? chatSessionId : "");
                params.put("content", content);
                params.put("inputToken", inputToken != null ? inputToken + "" : "");
                params.put("outputToken", outToken != null ? outToken + "" : "");
                params.put("thoughtToken", thinkToken != null ? thinkToken + "" : "");
                params.put("partnerId", partnerId);
                params.put("modelName", modelName);
                params.put("role", role);
                params.put("type", contentType);
                if (status != null) {
                    params.put("status", status + "");
                }
                if (questionId != null) {
                    params.put("questionId", questionId + "");
                }
                String result = WebRequestUtils.getInstance(mainActivity).synPost("https://m.clinic.example/gateway/saveChatQA.action", params);
                Log.e("saveQAThread请求返回", result);
                Message msg = handler.obtainMessage(4);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * Asks the backend to share the current session and posts the reply as code 11.
     */
    private class shareChatSessionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("chatSessionId", chatSessionId);
                String result = WebRequestUtils.getInstance(mainActivity).synPost("https://m.clinic.example/gateway/shareChatSession.action", params);
                Log.e("shareChatSession请求返回", result);
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * Creates a backend session titled with the staged title and posts the reply as code 5. There
     * the new id is stored and the pending message saved.
     */
    private class saveChatSessionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);
                params.put("sessionType", sessionType != null ? sessionType : "");
                params.put("title", title);
                String result = WebRequestUtils.getInstance(mainActivity).synPost("https://m.clinic.example/gateway/saveChatSession.action", params);
                Log.e("saveChatSession请求返回", result);
                Message msg = handler.obtainMessage(5);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * 6.0权限申请，相机与存储权限说明弹窗
     *
     * @param opt 操作名称
     */
    protected void showCameraPermissionForTakePhoto(String opt) {
        String msg = opt + "，需要您授权：";
        msg += "\n相机";
        msg += "、存储权限";
        msg += "\n用于拍摄和存储图片。";
        privacyDialog = new DialogSelect(mainActivity, msg, "权限申请", "同意", "拒绝", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_confirm:
                        privacyDialog.dismiss();
                        requestCameraPermission();
                        break;
                    case R.id.rl_cancel:
                        privacyDialog.dismiss();
                        break;
                }
            }
        });
        privacyDialog.show();
    }

    /**
     * From API 33 (TIRAMISU) media-image read access is asked for instead of the older
     * external-storage pair.
     */
    protected void requestCameraPermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add("android.permission.CAMERA");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add("android.permission.READ_MEDIA_IMAGES");

        } else {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
            permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        ActivityCompat.requestPermissions(mainActivity, permissions.toArray(new String[permissions.size()]), 100);
    }

    /**
     * Shows a toast for each request code PermissionUtils reports as granted; other codes show
     * nothing.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 0:
                    Toast.makeText(context, "【麦克风】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(context, "【相机】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    Toast.makeText(context, "【通讯录】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                    Toast.makeText(context, "访问权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
