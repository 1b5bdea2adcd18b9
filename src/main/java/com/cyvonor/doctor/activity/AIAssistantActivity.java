/*
 * Runs a chat screen where a doctor puts questions to a chosen AI model, and each exchange is
 * stored on a gateway server. On creation it fetches the model list and settings, then shows a
 * welcome entry and loads the current session's history. Background threads, upload threads and
 * stream callbacks hand their results to MyHandler by message code, and the handler applies them
 * on the main thread. A question (plain text, uploaded pictures plus text, or a forwarded chat
 * record) is appended to messageList, saved through saveQA, then streamed from the model's API
 * into the shared placeholder aiMess. Stream events are parsed per response type in
 * updateAILatestMess; a tool call triggers gateway web searches, whose results go back to the
 * model in a follow-up request before the finished reply is saved.
 */
package com.cyvonor.doctor.activity;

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
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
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
import com.cyvonor.view.TitleImageView;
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
import com.tencent.qcloud.ui.VoiceSendingView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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
 * Serves as the chat view for ChatInputForAI (send, photo and voice callbacks), as the
 * WebRequestUtils callback for web-search replies and as the flash recognizer's listener. The
 * input panel, adapter, handler and streaming client all work on the fields below, so a change to
 * one flow usually touches shared state used by another.
 */
public class AIAssistantActivity extends BaseActivity implements ChatViewForAI,
        WebRequestUtils.CallBack<String>, ActivityCompat.OnRequestPermissionsResultCallback, QCloudFlashRecognizerListener {

    @ViewInject(id = R.id.title_tv)
    private TextView pageTitleTV;

    @ViewInject(id = R.id.list)
    private ListView listView;
    private AIChatAdapter adapter;

    @ViewInject(id = R.id.chat_title)
    private LinearLayout chatTitleLL;
    /**
     * Not injected: looked up in onCreate right after initView, so it is null until then.
     */
    private ChatInputForAI inputPanelLL;
    @ViewInject(id = R.id.voice_sending)
    private VoiceSendingView voiceSendingView;

    /**
     * The click attribute sends taps on this layout, the back icon and the new-session layout to
     * click(View), which tells them apart by view id.
     */
    @ViewInject(click = "click", id = R.id.rl_more)
    private RelativeLayout moreHisRL;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView backIV;


    @ViewInject(click = "click", id = R.id.rl_countdown_parent)
    private RelativeLayout newSessionCon;

    private Uri fileUri;

    private ClipboardManager myClipboard;

    /**
     * Private "data" preferences: the logged-in account under "loginname", the cached doctor JSON
     * under "doctor" plus the account, and the per-account latest-session keys written by
     * saveChatSessionIdLocal.
     */
    private SharedPreferences sharedata;
    private String doctorAccountNo;

    private Doctor doctor;//医生信息

    /**
     * Local database holding cached image base64 rows (PictureFile); it is also passed into
     * AIUtils.genMessageJSONObject when a request body is built.
     */
    private FinalDb finalDb;

    private String selfPicUrl;

    private Context context;
    private ScrollView scrollView;
    /**
     * Single hand-off point to the main thread: worker threads, upload threads, SSE callbacks and
     * search callbacks post coded messages here instead of touching views themselves.
     */
    private MyHandler handler;

    private List<AIChatMessage> messageList = new ArrayList<>();//消息列表，跟服务器上入库的一致

    /**
     * The fields from title to questionId are staging values. saveQA, the send methods and
     * saveAssistantResponse set them, and saveQAThread and saveChatSessionThread read them when
     * they run, not when they are created, so they must keep their values until the thread has
     * read them.
     */
    private String title;//"当前会话标题"
    private String content;//"当前会话内容"
    private String contentType;//"当前消息内容类型 text/image"
    private String role;//对话角色：user/assistant
    private String partnerId;//用户或者assistant端生成的ID
    private String modelName;//AI模型名称
    private Integer status;//默认1，错误-1
    /**
     * Null for user questions because saveQA clears them; for replies they are copied from aiMess
     * by saveAssistantResponse. saveQAThread sends a null as an empty string.
     */
    private Long inputToken;
    private Long outToken;
    private Long thinkToken;
    /**
     * Set from the reply to a user save and sent with the following save, so the assistant reply
     * is stored against its question; any non-user save clears it.
     */
    private String questionId;//服务器反馈的入库ID

    /**
     * Blank means no server session yet: the first save then creates one through
     * saveChatSessionThread, and afterSaveSessionSuccess fills this in.
     */
    private String chatSessionId;

    private String initContentType;

    /**
     * Non-blank means chat-record mode. It holds a JSON array of content parts; the send button
     * then goes to sendChatRecords, and the welcome entry and history are skipped.
     */
    private String initContent;

    /**
     * Passed to saveChatSession, with null sent as "".
     */
    private String sessionType;

    private String patientAccountNo;
    private String tips;

    private String pageTitle;

    /**
     * Null until the first points reply; optPointsInfo does nothing while it is null, so input is
     * not locked before the balance is known.
     */
    private Long doctorPoints;

    /**
     * The model every request uses; initAIModel copies its settings into the fields from aiPartner
     * to systemIntro, so any change here must be followed by initAIModel.
     */
    private AIModel selectedModel;
    /**
     * Filled once per settings reply in parseGetAISettingSuccess; the model picker, handlePickPics
     * and checkModelFixMultiple choose from it.
     */
    private List<AIModel> modelList = new ArrayList<>();
    private String welcomeMsg;

    /**
     * Copied from selectedModel by initAIModel. aiPartner picks the auth headers, the image
     * pre-check and the tool JSON format; aiResponseType picks the stream parser; both go into
     * genMessageJSONObject.
     */
    private String aiPartner;
    private String apiKey;
    private String apiUrl;
    private String aiModel;
    private String apiVersion;
    private String aiPlatform;
    private String aiResponseType;
    private String reasoningEffort;//推理程度
    private String systemIntro;
    private Integer multipleModel = 0;//多模态模型优先

    /**
     * webSearchNum is how many search replies to wait for; webSearchFinished counts replies that
     * have arrived, success or failure, and is reset to 0 when they match.
     */
    private Integer webSearchNum = 0;
    private Integer webSearchFinished = 0;

    /**
     * True from the start of a request until the reply is saved or fails. While set, picking
     * photos, recording voice and opening the model picker are ignored, and the send button stops
     * the stream instead.
     */
    private boolean fetching = false;
    /**
     * Set by stopFetch so aiResponseError can tell a user stop from a network failure;
     * aiResponseError clears it again.
     */
    private boolean aborting = false;

    private DialogMsgOpt forceDialog;

    private RecorderUtil recorder = null;

    /**
     * Created by submitAIChat when null, filled by updateAILatestMess as events arrive, and
     * cleared by saveQA and saveAssistantResponse. It survives a tool round, so the follow-up
     * request writes into the same entry.
     */
    private AIChatMessage aiMess = null;//服务器针对用户提问的回复

    /**
     * Filled from the settings reply's voiceRecognition object and handed to QCloudFlashRecognizer
     * for each recording.
     */
    private String voiceToken;
    private String voiceAppId;
    private String voiceSecretId;
    private String voiceSecretKey;

    /**
     * Used both as the longest recording endSendVoice accepts and as the limit shown by the
     * sending view.
     */
    private static final int voice_limit_seconds = 60;//语音时长60秒

    /**
     * Real file paths from the latest picker result; the list is cleared on each new result.
     */
    private ArrayList<String> selectedPhotos = new ArrayList();
    /**
     * resultNumber counts finished uploads and upLoadThreadCount counts started ones; the pictures
     * are sent when the first reaches the second.
     */
    private int resultNumber = 0;//结果文件数量
    private int upLoadThreadCount = 0;//已启动的上传线程数量
    /**
     * One slot per grid position, so upload replies that come back out of order still keep the
     * pictures in pick order; a failed upload leaves its slot null.
     */
    private String[] successPicList;

    /**
     * Rebuilt for each request in fetchStreamingData and torn down by disconnectClient, whose
     * shutdown makes the client unusable afterwards.
     */
    RealEventSource eventSource;
    OkHttpClient okHttpClient;

    /**
     * Set by any stream event; when no event arrived and the reply is blank, saveAssistantResponse
     * stores the busy message instead. Reset after each save.
     */
    private boolean receivedData = false;

    /**
     * Pictures offered to the preview gallery; addPicToList keeps out entries contained in one
     * already listed.
     */
    private ArrayList<String> messPicList = new ArrayList<>();//消息图片列表

    /**
     * Reply length at the last list refresh, reset per request, so the list is redrawn only after
     * at least 10 new characters.
     */
    private int lastUpdatedLength = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_assistant);
        context = this;

        // Created before initView because the adapter is given the handler, and the input panel
        // receives it a few lines later.
        handler = new MyHandler(AIAssistantActivity.this);

        // The cached doctor JSON is keyed by the account, so switching accounts reads a different
        // profile.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");

        // FinalDb's arguments are the database name, the debug flag, version 4 and the listener
        // called on upgrade; this one instance is used for all image cache reads and writes here.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());

        // With no cached doctor JSON, doctor and selfPicUrl stay null, and the adapter then gets a
        // null avatar for the user's own messages.
        if (!doctorJson.equals("")) {
            Gson gson = new Gson();
            doctor = gson.fromJson(doctorJson, Doctor.class);
            selfPicUrl = doctor.getPic();
        }

        // Created up front so submitAIChat always has a task to check the status of; an AsyncTask
        // runs only once, so submitAIChat makes a fresh one for each later check.
        checkImageBase64Task = new CheckImageBase64Task();

        // Must follow the doctor parse, because the adapter built here takes selfPicUrl.
        initView();

        inputPanelLL = findViewById(R.id.input_panel);
        inputPanelLL.setChatView(this);
        inputPanelLL.initHandler(handler);

        if (UtilString.isNotBlank(chatSessionId)) {
            showNewSessionCon(true);
            inputPanelLL.showExtraFunc(false);
        } else {
            showNewSessionCon(false);
            inputPanelLL.showExtraFunc(true);
        }

        // A failing RecorderUtil constructor is swallowed and leaves recorder null; the voice
        // methods then show the cannot-record toast instead of recording.
        try {
            recorder = new RecorderUtil();
        } catch (Exception ex) {
        }

        myClipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);

        // Both requests run on their own threads and reply as handler messages 23 and 2. Those
        // messages can only run after onCreate returns on the main thread, so the extras read
        // below are in place before the replies are handled.
        getDoctorPoints();
        loadAIMultipeModelsThread loadAIMultipeModelsThread = new loadAIMultipeModelsThread();
        loadAIMultipeModelsThread.start();

        chatSessionId = getIntent().getStringExtra("chatSessionId");
        initContentType = getIntent().getStringExtra("initContentType");
        initContent = getIntent().getStringExtra("initContent");
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        sessionType = getIntent().getStringExtra("sessionType");
        tips = getIntent().getStringExtra("tips");
        if (tips == null) {
            tips = "";
        }
        pageTitle = getIntent().getStringExtra("title");

        // Chat-record mode: the record's parts decide whether images are present (multipleModel),
        // a text preview goes to the input panel and tips prefills the text box.
        // afterGetAISettingSuccess then skips the welcome entry, so no history is loaded in this
        // mode.
        if (UtilString.isNotBlank(initContent)) {
            multipleModel = AIUtils.isChatRecordMultiple(initContent);
            String recordText = AIUtils.genChatRecordText(initContent);
            inputPanelLL.setCallChatRecord(recordText);
            inputPanelLL.setTextV2(tips);
        } else if (!UtilString.isNotBlank(chatSessionId)) {//跳转到AI，加载最新的会话记录
            // No record and no session passed in: reuse the last session saved for this account,
            // but only on the day it was saved. Example: a saved date that differs from today's
            // formatted date clears the id here and in preferences, so the first question creates
            // a new session.
            chatSessionId = sharedata.getString("latest_session_id_" + doctorAccountNo, "");
            pageTitle = sharedata.getString("latest_session_title_" + doctorAccountNo, "");

            String chatSessionIdDate = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
            String latestDate = sharedata.getString("latest_session_id_date_" + doctorAccountNo, "");

            if (UtilString.isNotBlank(chatSessionId)) {
                //不是当天的会话，ID失效
                if (!latestDate.equals(chatSessionIdDate)) {
                    chatSessionId = "";
                    saveChatSessionIdLocal("", "", "");
                }
            }
        }

        // An empty title keeps the layout's own text.
        if (UtilString.isNotBlank(pageTitle)) {
            pageTitleTV.setText(pageTitle);
        }

        // The adapter is still empty here, so refreshChatListView returns early and only the data
        // change is signalled.
        refreshListView();
    }

    /**
     * Reached through message 12 after the welcome entry. With a session id it refreshes the
     * header and points state, then fetches that session's Q&A list, whose reply (message 1) goes
     * to afterGetDataSuccess.
     */
    private void loadSessiongHisotry() {
        if (UtilString.isNotBlank(chatSessionId)) {
            showNewSessionCon();
            loadLatestQAThread loadQA = new loadLatestQAThread();
            loadQA.start();
        }
    }

    private void initAIWelcomeMsg() {
        // A local assistant entry with status 10 holding welcomeMsg; nothing here saves it to the
        // server, and the history reply replaces it when the session has entries.
        AIChatMessage msg = new AIChatMessage();
        msg.setRole("assistant");
        msg.setContent(welcomeMsg);
        msg.setContentType("text");
        msg.setStatus(10);

        messageList.add(msg);
        refreshListView();

        handler.sendEmptyMessage(12);//加载会话记录
    }

    /**
     * toback closes the page, rl_more opens the history list for request code 1 with the patient
     * account ("" when null), and rl_countdown_parent starts a fresh conversation through
     * clearAllMessage.
     */
    public void click(View view) {

        Intent intent = getIntent();

        switch (view.getId()) {
            case R.id.toback:
                this.finish();
                break;

            case R.id.rl_more:
                intent = new Intent();
                intent.setClass(this, AIChatHistoryActivity.class);
                String tempPatientAccNo = patientAccountNo == null ? "" : patientAccountNo;
                intent.putExtra("patientAccountNo", tempPatientAccNo);
                startActivityForResult(intent, 1);
                break;

            case R.id.rl_countdown_parent:
                clearAllMessage();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the history list, 11 the model picker, 12 the points exchange;
        // results other than RESULT_OK are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // A chosen past session becomes the saved latest session for today and gets a
                // welcome entry before its Q&A is loaded. initAIWelcomeMsg also posts 12, so
                // loadSessiongHisotry starts a second load of the same session; each non-empty
                // reply replaces messageList as a whole.
                chatSessionId = data.getStringExtra("chatSessionId");
                title = data.getStringExtra("title");

                if (UtilString.isNotBlank(chatSessionId)) {
                    saveChatSessionIdLocal(chatSessionId, title, UtilDate.getDate());
                    showNewSessionCon(true);
                    handler.sendEmptyMessage(2002);//LISTVIEW

                    initAIWelcomeMsg();

                    if (UtilString.isNotBlank(title)) {
                        pageTitle = title;
                        pageTitleTV.setText(title);
                    }

                    loadLatestQAThread loadQA = new loadLatestQAThread();
                    loadQA.start();
                }

                // Posted whether or not a session came back, so the header reflects the current
                // chatSessionId in both cases.
                handler.sendEmptyMessage(2009);//显示会话状态
            } else if (requestCode == 11) {
                if (data != null) {
                    // voValue is the model id chosen in the option list; an id not in modelList
                    // leaves the current model in place.
                    String selected = data.getStringExtra("voValue");
                    if (UtilString.isNotBlank(selected)) {
                        AIModel aiModel = null;
                        for (AIModel model : modelList) {
                            if (model.getModel().equals(selected)) {
                                aiModel = model;
                                break;
                            }
                        }

                        if (aiModel == null) {
                            return;
                        }

                        selectedModel = aiModel;
                        initAIModel();
                    }
                }
            } else if (requestCode == 12) {
                // After the points exchange the balance is fetched again, so the tips and the
                // input lock match the new value.
                getDoctorPoints();
            }
        }

    }

    /**
     * Rebuilds the picture grid from the picker result, then makes sure a vision model is active:
     * if no model is selected or its multimodal flag is not "T", the first "T" model in modelList
     * is chosen. initAIModel runs in that branch even when no "T" model exists, re-applying the
     * current one.
     */
    private void handlePickPics() {
        if (selectedPhotos != null && selectedPhotos.size() > 0) {
            inputPanelLL.showUploadPicLL(true);

            inputPanelLL.initPicGridView();
            for (String pic : selectedPhotos) {
                inputPanelLL.addPic(pic);
            }

            boolean isMultiplePic = true;

            if (selectedModel == null || selectedModel.getMultimodal() == null || !selectedModel.getMultimodal().equals("T")) {
                isMultiplePic = true;
            } else {
                isMultiplePic = false;
            }

            if (isMultiplePic) {//传过来的图片，选中当前非支持视觉/多模态的模型，更改为支持视觉的模型给用户使用
                for (AIModel model : modelList) {
                    if (model.getMultimodal() != null && model.getMultimodal().equals("T")) {
                        selectedModel = model;
                        break;
                    }
                }

                initAIModel();
            }
        } else {
            // An empty picker result hides the picture strip.
            inputPanelLL.showUploadPicLL(false);
        }
    }

    private CheckImageBase64Task checkImageBase64Task;

    /**
     * Fills the local base64 cache for every conversation image off the main thread, then posts 13
     * from onPostExecute, on the main thread, so the request is built only once the cache is
     * ready. submitAIChat starts it only for the "gemini" partner.
     */
    class CheckImageBase64Task extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            checkImgBase64();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            handler.sendEmptyMessage(13);//图片base64检查完成，发起请求

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Holds the activity weakly so delayed messages (stream chunks, the voice timer) do not keep a
     * finished activity alive; a message arriving after the activity is collected is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<AIAssistantActivity> mActivity;

        MyHandler(AIAssistantActivity activity) {
            mActivity = new WeakReference<AIAssistantActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final AIAssistantActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Every message, whatever its code, first hides the loading dialog.
            if (theActivity != null) {
                theActivity.hideLoadingDialog();
            }

            // Codes 1, 2, 4, 5, 11 and 23 carry a gateway reply as resultJsonStr; 2000 a raw
            // stream event; 3001 a search result; 2007 an upload result; 2005 and 2006 a voice
            // result. The other codes are plain triggers.
            switch (msg.what) {
                case 1:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    theActivity.afterGetAISettingSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;

                case 4:
                    theActivity.afterSaveQASuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 2000:
                    theActivity.updateAILatestMess(msg.getData().getString("content"));
                    break;
                case 5:
                    theActivity.afterSaveSessionSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 2999:
                    theActivity.gotoWebSearch();
                    break;

                case 3000:
                    theActivity.aiWebSearchFailure();
                    break;

                case 3001:
                    theActivity.aiWebSearchSuccess(msg.getData().getString("tools_result"), msg.getData().getString("query"));
                    break;

                case 2010:
                    theActivity.reSendQA();
                    break;

                case 106:
                    theActivity.showCameraPermissionForTakePhoto("发送图片");
                    break;

                case 10001:
                    ArrayList<String> selectedPics = msg.getData().getStringArrayList("selectedPics");
                    theActivity.afterPickPhotos(selectedPics);
                    break;

                case 114:
                    theActivity.gotoScanTips();
                    break;

                case 2009:
                    theActivity.showNewSessionCon();
                    break;

                case 2011:
                    theActivity.shareChatSession();
                    break;

                case 10:
                    theActivity.initAIWelcomeMsg();
                    break;

                case 11:
                    theActivity.afterShareChatSession(msg.getData().getString("resultJsonStr"));
                    break;

                case 12:
                    theActivity.loadSessiongHisotry();
                    break;

                case 15:
                    theActivity.gotoViewPic(msg.getData().getString("picUrl"));
                    break;

                case 2002:
                    theActivity.refreshListView();
                    break;

                case 2003:
                    theActivity.saveAssistantResponse();
                    break;

                case 2004:
                    theActivity.aiResponseError("服务器繁忙，请稍后再试。");
                    break;

                case 6:
                    theActivity.delPic(msg.getData().getString("delPic"));
                    break;

                case 2005:
                    theActivity.afterVoiceRecoginationSuccess(msg.getData().getString("voiceText"));
                    break;

                case 2006:
                    theActivity.afterVoiceRecoginationFailure(msg.getData().getInt("code"));
                    break;

                case 1001:
                    theActivity.updateVoiceView();
                    break;

                case 105:
                    theActivity.showAudioPermissionByBand();
                    break;

                // 13 comes from CheckImageBase64Task once the image cache is ready and starts the
                // streaming request.
                case 13:
                    theActivity.sendAIChat(true);
                    break;

                case 2007:
                    theActivity.afterUploadPic(msg.getData().getString("uploadResult"), msg.getData().getString("filePath"), msg.getData().getInt("order"));
                    break;

                case 113:
                    theActivity.updateListViewToLatest();
                    break;

                case 2008:
                    theActivity.copy(msg.getData().getString("content"));
                    break;

                case 205:
                    theActivity.showAIModels();
                    break;

                case 206:
                    theActivity.closeCallChatRecord();
                    break;

                case 23:
                    theActivity.afterLoadPointsInfo(msg.getData().getString("resultJsonStr"));
                    break;

                case 2012:
                    theActivity.aiResponseError("请重新开启会话");
                    break;

                case 3002:
                    theActivity.refreshOptBtn();
                    break;
            }
        }
    }

    /**
     * Hands the current fetching flag to the input panel; 3002 is posted each time fetching
     * changes.
     */
    private void refreshOptBtn() {
        inputPanelLL.refreshOptBtn(fetching);
    }

    /**
     * Leaves chat-record mode: with initContent blank, the next send goes through
     * startAIByImageText.
     */
    private void closeCallChatRecord() {
        initContent = "";
        inputPanelLL.setCallChatRecord("");
        inputPanelLL.setTextV2("");
    }

    private void getDoctorPoints() {
        GetPointsInfoThread getPoints = new GetPointsInfoThread();
        getPoints.start();
    }

    /**
     * A missing accountPoints counts as 0, which locks input in optPointsInfo; a reply that fails
     * to parse is only logged and keeps the previous balance.
     */
    private void afterLoadPointsInfo(String jsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);

            doctorPoints = JsonUtil.getJsonLong(jsonObject, "accountPoints");
            if (doctorPoints == null) {
                doctorPoints = 0l;
            }
            optPointsInfo();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Ignored while a reply is streaming, so the model fields used by the running request stay the
     * same; the chosen id returns through request code 11.
     */
    private void showAIModels() {
        if (fetching) {
            return;
        }

        Intent intent = new Intent();

        String title = "选择模型";
        ArrayList<OptionVO> options = genSelectOptions();

        intent.putExtra("title", title);
        intent.putExtra("options", options);

        intent.setClass(AIAssistantActivity.this.context, BottomSelectDialogV4Activity.class);

        startActivityForResult(intent, 11);
    }

    /**
     * Side effect: pending pictures in the input switch multipleModel to 1, and from then on only
     * multimodal models are offered. The current model is marked "Y".
     */
    private ArrayList<OptionVO> genSelectOptions() {
        if (multipleModel == 0 && inputPanelLL.getUploadPicPaths().size() > 0) {
            multipleModel = 1;
        }

        ArrayList<OptionVO> list = new ArrayList<>();
        for (AIModel model : modelList) {
            if (multipleModel == 1 && (model.getMultimodal() == null || !model.getMultimodal().equals("T"))) {
                continue;
            }

            OptionVO vo = new OptionVO(model.getName(), model.getIcon(), model.getModel(), "", "");
            if (selectedModel != null && selectedModel.getModel().equals(model.getModel())) {
                vo.setSelected("Y");
            } else {
                vo.setSelected("");
            }

            list.add(vo);
        }

        return list;
    }

    /**
     * Adds the pictures to the grid without the model check that handlePickPics makes.
     */
    private void afterPickPhotos(List<String> selectedPics) {
        if (selectedPics == null || selectedPics.size() < 0) {
            return;
        }

        for (String pic : selectedPics) {
            inputPanelLL.addPic(pic);
        }
    }

    /**
     * Sends the conversation again as it stands, reusing aiMess if it is still set; nothing new is
     * saved first.
     */
    private void reSendQA() {
        submitAIChat();
    }

    /**
     * The reply, message 11, carries the share link that afterShareChatSession opens.
     */
    private void shareChatSession() {
        shareChatSessionThread shareThread = new shareChatSessionThread();
        shareThread.start();
    }

    /**
     * Both branches show the extra functions; only the flag passed to showNewSessionCon(boolean)
     * depends on whether a session exists. The points state is applied again as well.
     */
    private void showNewSessionCon() {
        if (UtilString.isBlank(chatSessionId)) {
            showNewSessionCon(false);
            inputPanelLL.showExtraFunc(true);
        } else {
            showNewSessionCon(true);
            inputPanelLL.showExtraFunc(true);
        }

        optPointsInfo();
    }

    public void showNewSessionCon(boolean show) {
    }

    /**
     * Example: 0 points shows the recharge tip and locks input; 30 points with no session shows
     * the cost tip; 30 points inside a session shows no tip. Input is locked exactly when the
     * balance is 0 or less.
     */
    private void optPointsInfo() {
        if (doctorPoints == null) {
            return;
        }
        String pointTips = "";
        if (doctorPoints <= 0) {
            pointTips = "您的积分已为" + doctorPoints + "，去充值使用";
        } else {
            pointTips = "您的积分为" + doctorPoints + "，每次提问将消耗积分";
        }

        if (doctorPoints > 0 && UtilString.isNotBlank(chatSessionId)) {
            pointTips = "";
        }

        inputPanelLL.setPointTips(pointTips, "" + doctorPoints);

        if (doctorPoints <= 0) {
            inputPanelLL.disableInput(true);
        } else {
            inputPanelLL.disableInput(false);
        }
    }

    /**
     * Puts the text on the clipboard as plain text labelled "text" and confirms with a toast.
     */
    private void copy(String chatContent) {
        ClipData myClip;
        String text = chatContent;
        myClip = ClipData.newPlainText("text", text);
        myClipboard.setPrimaryClip(myClip);
        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * An upload counts as successful only when the reply's errorCode is "ACK"; its result is the
     * stored path. Any other reply, unparsable JSON or an empty result passes "" on, which still
     * counts toward the finished uploads.
     */
    private void afterUploadPic(String uploadResult, String filePath, int order) {
        String pic = "";
        try {
            if (UtilString.isNotBlank(uploadResult)) {
                JSONObject json = new JSONObject(uploadResult);

                if (json.getString("errorCode") != null && json.getString("errorCode").equals("ACK")) {
                    pic = json.getString("result");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        uploadPictureSuccess(pic, filePath, order);
    }

    /**
     * Runs on the main thread through message 2007, so the counters need no locking. Every
     * finished upload is counted; at the last one, image parts are built in pick order from
     * successPicList, skipping empty slots. Example: three pictures, the second fails: slots are
     * [a, null, c] and the request carries two image parts plus the text.
     */
    private void uploadPictureSuccess(String picPath, String filePath, int order) {
        resultNumber++;

        if (UtilString.isNotBlank(picPath)) {
            successPicList[order] = picPath;

            addPicToList(picPath);
        }

        // upLoadThreadCount above 0 keeps a stray result from sending before any upload was
        // started.
        if (resultNumber >= upLoadThreadCount && upLoadThreadCount > 0) {//全部上传结束
            try {
                JSONArray imageTextContents = new JSONArray();
                for (String imageUrl : successPicList) {
                    if (StringUtils.isNotBlank(imageUrl)) {
                        JSONObject json = genAIImageUrlJson(imageUrl);
                        imageTextContents.put(json);
                    }
                }

                startSendImageText(imageTextContents);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Skips a URL that is contained in one already listed; for example, with a full image URL
     * present, its host-relative path is not added again.
     */
    private void addPicToList(String picUrl) {
        for (String pic : messPicList) {
            if (pic.indexOf(picUrl) >= 0) {
                return;
            }
        }
        messPicList.add(picUrl);
    }

    /**
     * Builds an image_url content part. Upload results are host-relative paths, so the image host
     * is prefixed here; on a JSON error null is returned.
     */
    private JSONObject genAIImageUrlJson(String fileUrl) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "image_url");

            JSONObject obj = new JSONObject();
            obj.put("url", "https://image.clinic.example" + fileUrl);
            json.put("image_url", obj);

            return json;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a text content part, or returns null on a JSON error.
     */
    private JSONObject genAITextJson(String msg) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "text");
            json.put("text", msg);
            return json;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private void delPic(String fileName) {
        inputPanelLL.delPic(fileName);
    }

    /**
     * Appends the recognized text to what is already typed; a null input is treated as empty.
     */
    private void afterVoiceRecoginationSuccess(String text) {
        String s = inputPanelLL.getTextV2().toString();
        if (s == null) {
            s = "";
        }
        inputPanelLL.setText(s + text);
    }

    /**
     * Removes the current assistant placeholder, if any, from the list and clears aiMess so the
     * next send builds a new one; the error code is not shown.
     */
    private void afterVoiceRecoginationFailure(int code) {
        try {
            messageList.remove(aiMess);
            aiMess = null;
            handler.sendEmptyMessage(2002);//LISTVIEW
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reposts itself every second, so the seconds display keeps counting for as long as this loop
     * runs.
     */
    private void updateVoiceView() {
        voiceSendingView.updateSeconds(recorder.getCurrentSeconds(), voice_limit_seconds);

        handler.sendEmptyMessageDelayed(1001, 1000);
    }

    /**
     * Signals the data change, then resizes the list and scrolls to the bottom through
     * refreshChatListView.
     */
    private void refreshListView() {
        adapter.notifyDataSetChanged();
        refreshChatListView(0);
    }

    @Override
    protected void onDestroy() {
        // Dismisses an open error dialog and drops any open stream before the window goes away.
        if (forceDialog != null) {
            forceDialog.dismiss();
        }

        disconnectClient();

        super.onDestroy();
    }

    /**
     * Cancelling the event source ends the stream. Shutting down the dispatcher's executor makes
     * this client unusable, which is why fetchStreamingData builds a new client for every request.
     * Errors here are swallowed.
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

    private void initView() {
        scrollView = findViewById(R.id.sv_root);

        // The adapter is given messageList, the user's avatar and the handler.
        adapter = new AIChatAdapter(this, R.layout.item_ai_chat_message, messageList, selfPicUrl, handler);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                firstItem = firstVisibleItem;
            }
        });

        // Long-pressing a row opens the copy menu built in onCreateContextMenu.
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
     * Posts the scroll so it runs after the work now on the main thread. Example: list measured
     * 2000 px, scroll view 1500 px tall: offset 500, scroll to 650. A shorter list clamps the
     * offset to 0 but still adds the 150 px.
     */
    public void scrollToBottom(final ScrollView scroll, final View inner) {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                int offset = inner.getMeasuredHeight() - scroll.getHeight();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollTo(0, offset + 150);
            }
        });
    }

    /**
     * Ignored while fetching; the picker's result arrives in MeOnResultCallbackListener with at
     * most pickNum items.
     */
    @Override
    public void sendPhoto(int pickNum) {
        if (fetching) {
            return;
        }

        PictureSelectorUtils psu = new PictureSelectorUtils(context);
        psu.showMultiplePhotoPicker(pickNum, new MeOnResultCallbackListener());
    }

    @Override
    public void sendFile() {
    }

    @Override
    public void sendImage() {
    }

    /**
     * Send button entry point: a pending chat record takes precedence over the typed text and
     * pictures.
     */
    @Override
    public void sendImageText() {
        if (UtilString.isNotBlank(initContent)) {
            sendChatRecords();
        } else {
            startAIByImageText();
        }
    }

    /**
     * While fetching, the same button stops the stream instead of sending. Typed text is required
     * even when pictures are attached.
     */
    private void startAIByImageText() {
        if (fetching) {
            stopFetch();
            return;
        }

        String msgStr = inputPanelLL.getTextV2().toString();
        if (UtilString.isBlank(msgStr)) {
            Toast.makeText(context, "请输入咨询内容", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            hideKeyboard(inputPanelLL.getEditTextV2().getWindowToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both icons are switched off before uploads start, and again after sending.
        inputPanelLL.changePickPhotoIcon(false);
        inputPanelLL.changeSendBtnPic(false);

        // Each real path (the "add" tile and blanks are skipped) uploads on its own thread with
        // its grid index as order. The message is sent from uploadPictureSuccess once all uploads
        // have reported; if no path qualifies, no upload starts and nothing is sent.
        List<String> uploadPics = inputPanelLL.getUploadPicPaths();
        if (uploadPics != null && uploadPics.size() > 0) {
            resultNumber = 0;
            upLoadThreadCount = 0;
            successPicList = new String[uploadPics.size()];

            for (int i = 0; i < uploadPics.size(); i++) {
                String path = uploadPics.get(i);
                if (UtilString.isNotBlank(path) && !path.equals("add")) {
                    upLoadThreadCount++;

                    uploadFile(path, i);
                }
            }
        } else {
            // No pictures: the text is sent at once.
            startSendImageText(null);
        }
    }

    /**
     * The typed text becomes the title and, when the page has none, the page title. With image
     * parts the text is added as the last part and content is the JSON array string with type
     * "image"; otherwise content is the plain text with type "text".
     */
    private void startSendImageText(JSONArray imageTextContents) {
        String msgStr = inputPanelLL.getTextV2().toString();

        try {
            title = msgStr;//"当前会话标题"

            if (UtilString.isBlank(pageTitle)) {
                pageTitle = title;
                pageTitleTV.setText(title);
            }

            if (imageTextContents != null && imageTextContents.length() > 0) {//加上文字内容
                contentType = "image";

                JSONObject json = new JSONObject();
                json.put("type", "text");
                json.put("text", msgStr);
                imageTextContents.put(json);

                content = imageTextContents.toString();//"当前会话内容"
            } else {
                content = msgStr;//"当前会话内容"
                contentType = "text";//"当前消息内容类型 text/image"
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        role = "user";//对话角色：user/assistant

        AIChatMessage message = new AIChatMessage();
        message.setContentType(contentType);
        message.setContent(content);
        message.setRole(role);
        message.setAccountNo(doctorAccountNo);
        message.setAccountType("doctor");

        // Order matters: saveQA clears aiMess and starts the thread that reads content, role and
        // contentType, and only then does submitAIChat add a fresh assistant placeholder. Called
        // the other way round, saveQA would null the placeholder the stream writes into.
        messageList.add(message);

        handler.sendEmptyMessage(2002);//LISTVIEW

        saveQA();

        submitAIChat();

        // The input and pictures are cleared only after the request has started, because the text
        // was read from the same box above.
        inputPanelLL.editTextV2.setText("");
        inputPanelLL.clearPic();
        inputPanelLL.changeSendBtnPic(false);
        inputPanelLL.changePickPhotoIcon(false);
        inputPanelLL.leavingCurrentState();// 将语音发送 录音等界面收起
    }

    @Override
    public void sendVideo(String videoPath) {
    }

    @Override
    public void sendText() {
        // Reads getText() rather than getTextV2(). It follows the same save-then-submit order as
        // startSendImageText, but has no fetching check and no pictures.
        String inputText = inputPanelLL.getText().toString();
        if (UtilString.isNotBlank(inputText)) {
            title = inputText;//"当前会话标题"
            content = inputText;//"当前会话内容"
            role = "user";//对话角色：user/assistant
            contentType = "text";//"当前消息内容类型 text/image"
            AIChatMessage message = new AIChatMessage();
            message.setContentType(contentType);
            message.setContent(content);
            message.setRole(role);
            message.setAccountNo(doctorAccountNo);
            message.setAccountType("doctor");

            messageList.add(message);
            handler.sendEmptyMessage(2002);//LISTVIEW

            saveQA();

            submitAIChat();

            inputPanelLL.editTextV2.setText("");
            inputPanelLL.leavingCurrentState();// 将语音发送 录音等界面收起
        } else {
            Toast.makeText(context, "请输入问题", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * initContent is a JSON array of parts, and typed text is added as one more text part. The
     * title stays the page title. If initContent does not parse as an array, the append fails
     * quietly and the record is sent unchanged.
     */
    public void sendChatRecords() {
        if (UtilString.isNotBlank(initContent)) {

            String msgStr = inputPanelLL.getTextV2().toString();
            try {
                if (UtilString.isNotBlank(msgStr)) {
                    JSONArray arr = new JSONArray(initContent);
                    JSONObject json = AIUtils.genAITextJson(msgStr);
                    arr.put(json);

                    initContent = arr.toString();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            title = pageTitle;//"当前会话标题"
            role = "user";//对话角色：user/assistant
            contentType = "chatRecord";//"当前消息内容类型 text/image"

            content = initContent;//"当前会话内容"

            AIChatMessage message = new AIChatMessage();
            message.setContentType(contentType);
            message.setContent(content);
            message.setRole(role);
            message.setAccountNo(doctorAccountNo);
            message.setAccountType("doctor");

            messageList.add(message);
            handler.sendEmptyMessage(2002);//LISTVIEW

            // Cleared before saving: the save reads the content field, which already holds the
            // record, and a blank initContent sends later questions down the normal path.
            initContent = "";
            inputPanelLL.setCallChatRecord("");

            saveQA();

            submitAIChat();

            inputPanelLL.editTextV2.setText("");

            inputPanelLL.leavingCurrentState();// 将语音发送 录音等界面收起
        }
    }

    /**
     * Reuses aiMess when it still exists (for example on resend); otherwise it adds a thinking
     * placeholder with a status text that the stream fills in.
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

        // For "gemini" the request waits for CheckImageBase64Task; if one is already running, its
        // completion message 13 sends the request, so no second task is started.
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
    public void startSendVoice() {
        // Recording does not start while a reply is streaming.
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
        String filePath = "";
        recorder.stopRecording();
        // Recordings under 1 s or over voice_limit_seconds are rejected with a toast; otherwise
        // the file goes to recognition as "aac". Example: 45 s is accepted, 61 s is too long.
        if (recorder.getTimeInterval() < 1) {
            Toast.makeText(this, getResources().getString(R.string.chat_audio_too_short),
                    Toast.LENGTH_SHORT).show();
        } else if (recorder.getTimeInterval() > voice_limit_seconds) {
            Toast.makeText(this, getResources().getString(R.string.chat_audio_too_long),
                    Toast.LENGTH_SHORT).show();
        } else {
            filePath = recorder.getFilePath();
            inputPanelLL.setRecordingStatus("语音转文字中...");
            voiceRecognition(filePath, "aac");
        }
    }

    @Override
    public void cancelSendVoice() {
        // The sending view is hidden before the recorder check, so it closes even when recording
        // was never possible.
        voiceSendingView.release();
        voiceSendingView.setVisibility(View.GONE);
        if (recorder == null) {
            Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        recorder.stopRecording();

        Toast.makeText(this, "已取消语音发送", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoading(long progress, long max) {
    }

    @Override
    public void videoAction() {
    }

    @Override
    public void sending() {
    }

    @Override
    public void showDraft(String draftContent) {
    }

    /**
     * Starts a fresh conversation locally: forgets the session id in memory and preferences,
     * resets the title and the list, adds the welcome entry and refreshes points. The welcome
     * entry posts 12, but with a blank id no history is loaded, and the next question creates a
     * new server session.
     */
    @Override
    public void clearAllMessage() {//清除所有对话
        chatSessionId = "";
        handler.sendEmptyMessage(2009);//显示会话状态
        saveChatSessionIdLocal("", "", "");

        pageTitle = "";
        pageTitleTV.setText("AI医学助手");
        messageList.clear();

        initAIWelcomeMsg();

        getDoctorPoints();
    }

    @Override
    public void addPoints() {
        // Returns through request code 12, which fetches the balance again.
        Intent intent = new Intent();
        intent.setClass(context, ExchangePointsActivity.class);
        startActivityForResult(intent, 12);
    }

    @Override
    public void stopFetch() {
        // Marks the stop as the user's own before tearing down the stream, so if the failure path
        // runs, aiResponseError writes the interrupted text instead of the busy message.
        aborting = true;

        disconnectClient();
    }

    /**
     * Explains the microphone and storage need first; only the confirm button goes on to the
     * system permission request.
     */
    private void showAudioPermissionByBand() {
        String content = "发送语音，需要您授权：";
        content = content + "\n" + "麦克风权限；";
        content = content + "\n" + "存储权限；";

        privacyDialog = new DialogSelect(context, content.toString(), "权限申请", "同意", "拒绝", onClickListener);
        privacyDialog.show();
    }

    /**
     * rl_cancel just closes the dialog; rl_confirm closes it and requests the permissions.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_cancel:
                    privacyDialog.dismiss();
                    break;
                case R.id.rl_confirm:
                    privacyDialog.dismiss();
                    requestRecordAudioPermission();
                    break;
            }
        }
    };

    @Override
    protected void requestRecordAudioPermission() {
        List<String> pers = new ArrayList<>();
        pers.add(Manifest.permission.RECORD_AUDIO);
        // Storage permissions are requested only below API 33 (TIRAMISU); request code 100 matches
        // the access-granted toast in mPermissionGrant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            pers.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            pers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(this, pers.toArray(new String[pers.size()]), 100);
    }

    /**
     * Toasts per granted request code: 0 microphone, 4 camera, 9 contacts, 100 the combined voice
     * request.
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Hands the result and mPermissionGrant to PermissionUtils.
        PermissionUtils.getInstance().requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    private void showErrorPop(String tip) {
        // Kept in forceDialog so onDestroy can dismiss it.
        forceDialog = new DialogMsgOpt(context, tip, "确定", onClickListener1);
        forceDialog.show();
    }

    private View.OnClickListener onClickListener1 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_confirm_btn:
                    forceDialog.dismiss();
                    break;
            }
        }
    };

    private void sendAIChat(boolean streaming) {
        // The streaming flag is only passed on to genMessageJSONObject; the event-source listener
        // is used in both cases.
        fetchStreamingData(streaming);
    }

    private void fetchStreamingData(boolean streaming) {

        //<editor-fold desc="网络请求配置">
        String requestUrl = apiUrl;
        MediaType JSON = MediaType.parse("application/json");

        // Tool JSON from a finished web-search round is read from aiMess, so the follow-up request
        // carries the calls and their results; on a first request both stay null.
        JSONObject toolUseJson = null;
        JSONObject toolResultJson = null;
        if (aiMess != null) {

            toolUseJson = aiMess.getToolUseJson();

            toolResultJson = aiMess.getToolResultJson();
        }

        // The whole messageList, together with the model settings, finalDb and doctor, becomes the
        // request body. Only the body is logged, not the headers that carry the key.
        JSONObject messageJSONObject = AIUtils.genMessageJSONObject(systemIntro, aiPartner, aiModel, aiPlatform, aiResponseType, reasoningEffort,
                messageList, finalDb, doctor, streaming, toolUseJson, toolResultJson);
        Log.e("sse==v2", messageJSONObject.toString());

        RequestBody body = RequestBody.create(JSON, messageJSONObject.toString());

        // Bodies of 20 MB or more are refused before anything is sent: a dialog asks for a new
        // session, and 2012 writes an error into the placeholder and saves it. fetching is not set
        // on this path.
        Double sizeMB = RequestBodyUtil.getRequestBodySizeMB(body);
        if (sizeMB != null && sizeMB >= 20.0) {
            showErrorPop("当前会话已达最大量，请开启新会话");

            handler.sendEmptyMessage(2012);
            return;
        }

        // From here until onClosed, onFailure or a save, fetching blocks new pictures, voice and
        // model changes and turns send into stop.
        fetching = true;
        handler.sendEmptyMessage(3002);//刷新操作按钮

        Request request;
        // "gemini" sends the key as x-goog-api-key.
        if (UtilString.isNotBlank(aiPartner) && aiPartner.equals("gemini")) {
            request = new Request.Builder().url(requestUrl)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("x-goog-api-key", apiKey)
                    .build();
        } else if (UtilString.isNotBlank(aiPartner) && aiPartner.equals("anthropic")) {

            // "anthropic" sends x-api-key plus anthropic-version, which is "" when the model has
            // no version.
            request = new Request.Builder().url(requestUrl)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("x-api-key", apiKey)
                    .addHeader("anthropic-version", apiVersion == null ? "" : apiVersion)
                    .build();
        } else {
            // Any other partner uses a bearer Authorization header.
            request = new Request.Builder().url(requestUrl)
                    .method("POST", body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "text/event-stream")
                    .addHeader("Authorization", "Bearer " + apiKey)
                    .build();
        }

        // A new client per request: 120 s to connect, and a read fails after 300 s without data.
        // The gateway interceptor is added to every request.
        int timeOutSecond = 120;
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(timeOutSecond, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .addInterceptor(com.cyvonor.util.BackendSetting.interceptor())
                .build();
        //</editor-fold>

        lastUpdatedLength = 0;
        // These callbacks run on OkHttp's threads; they set flags and post messages, leaving every
        // change to aiMess and the list to the main thread.
        eventSource = new RealEventSource(request, new EventSourceListener() {
            @Override
            public void onOpen(EventSource eventSource, Response response) {
                Log.e("sse===", "onOpen");
                super.onOpen(eventSource, response);
            }

            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                // Each event is posted with the same 1000 ms delay, so events are applied in
                // arrival order, and the delayed 2003 from onClosed lands behind the events
                // already queued.
                receivedData = true;
                Message msg = handler.obtainMessage(2000);
                msg.getData().putString("content", data);
                handler.sendMessageDelayed(msg, 1000);
            }

            @Override
            public void onClosed(EventSource eventSource) {
                Log.e("sse===", "onClosed");
                // A close after a tool-call stop is not the end of the turn: fetching stays set
                // and nothing is saved while gotoWebSearch runs the searches and a follow-up
                // request is made.
                if (aiMess == null || ("tool_use".equals(aiMess.getStopReason()) || "tool_calls".equals(aiMess.getStopReason())) == false) {
                    fetching = false;
                    handler.sendEmptyMessage(3002);//刷新操作按钮
                    handler.sendEmptyMessage(2002);//LISTVIEW
                    handler.sendEmptyMessageDelayed(2003, 1000);//保存AI回复
                }

                super.onClosed(eventSource);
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

                // A failure clears fetching and posts 2004, which writes the busy text or, after
                // stopFetch, the interrupted text.
                fetching = false;
                handler.sendEmptyMessage(3002);//刷新操作按钮
                handler.sendEmptyMessage(2004);//AI回复出错
                super.onFailure(eventSource, t, response);
            }
        });

        // Starts the request; all further progress arrives through the listener above.
        eventSource.connect(okHttpClient);

    }

    /**
     * Applies one stream event to aiMess on the main thread. Metadata (ids, token counts, stop
     * reason) is stored as it arrives; text and reasoning pieces are gathered into updateContent
     * and updateReasoningContent, and tool arguments into invokeContent, then appended to aiMess
     * after the parser for aiResponseType has run. A parse error skips the rest of the parsing for
     * that event only.
     */
    private void updateAILatestMess(String result) {
        if (StringUtils.isEmpty(result)) {
            return;
        }

        // Strips the SSE "data:" prefix. A "[DONE]" marker saves the reply only when the stop
        // reason is "stop"; otherwise parsing goes on and fails harmlessly on the non-JSON text.
        result = result.replace("data:", "");

        if (result != null && result.trim().indexOf("[DONE]") >= 0) {
            if ("stop".equals(aiMess.getStopReason())) {

                aiMess.setToolUse(null);

                handler.sendEmptyMessage(2003);//保存AI回复
                return;
            }
        }

        Integer currentIndex = null;
        Integer toolUse = 0;

        String invokeContent = "";
        String invokeToolPartnerId = "";
        boolean sameIndex = false;
        boolean finishSingleToolCalling = false;

        String updateContent = "";
        String updateReasoningContent = "";

        try {
            JSONObject jsonObj = new JSONObject(result);
            String type = JsonUtil.getJsonStr(jsonObj, "type");

            if (type == null) {
                type = "";
            }

            // message_start, message_delta and message_stop are checked whatever the response
            // type, before the type-specific parser below.
            if (type.equals("message_start")) {
                if (jsonObj.has("message")) {
                    JSONObject msg = jsonObj.getJSONObject("message");
                    String paraId = JsonUtil.getJsonStr(msg, "id");
                    aiMess.setPartnerId(paraId);
                }
            }

            // Counts are added across events through AIUtils.addTokens; output_tokens_details,
            // when present, adds thinking tokens too.
            if (type.equals("message_delta")) {
                if (jsonObj.has("usage")) {
                    JSONObject usage = jsonObj.getJSONObject("usage");
                    Long input_tokens = JsonUtil.getJsonLong(usage, "input_tokens");
                    aiMess.setInputToken(AIUtils.addTokens(aiMess.getInputToken(), input_tokens));

                    Long output_tokens = JsonUtil.getJsonLong(usage, "output_tokens");
                    aiMess.setOutToken(AIUtils.addTokens(aiMess.getOutToken(), output_tokens));

                    // "output_tokens_details" may be missing; the rest of the chunk is parsed
                    // either way.
                    JSONObject outDetail = usage.optJSONObject("output_tokens_details");
                    if (outDetail != null) {
                        Long thinking_tokens = JsonUtil.getJsonLong(outDetail, "thinking_tokens");
                        aiMess.setThinkToken(AIUtils.addTokens(aiMess.getThinkToken(), thinking_tokens));
                    }
                }
            }

            // A message_stop after an "end_turn" reason saves the reply right away and skips the
            // rest of the parsing.
            if (type.equals("message_stop")) {
                if ("end_turn".equals(aiMess.getStopReason())) {
                    aiMess.setToolUse(null);

                    handler.sendEmptyMessage(2003);//保存AI回复

                    return;
                }
            }

            if (aiResponseType == null) {
                aiResponseType = "";
            }
            // "gemini" chunks: the text of all parts in the first candidate is joined for this
            // chunk, and responseId becomes the partner id.
            if (aiResponseType.equals("gemini")) {
                JSONArray candidates = jsonObj.getJSONArray("candidates");
                if (candidates != null && candidates.length() > 0) {
                    JSONObject candidateObj = candidates.getJSONObject(0);

                    JSONObject contentObj = candidateObj.getJSONObject("content");
                    JSONArray parts = contentObj.getJSONArray("parts");
                    if (parts != null && parts.length() > 0) {
                        String content = "";
                        for (int i = 0; i < parts.length(); i++) {
                            JSONObject textObj = parts.getJSONObject(i);
                            content += JsonUtil.getJsonStr(textObj, "text");
                        }
                        updateContent = content;
                    }

                }

                if (jsonObj.has("responseId")) {
                    aiMess.setPartnerId(JsonUtil.getJsonStr(jsonObj, "responseId"));
                }

                if (jsonObj.has("usageMetadata")) {
                    JSONObject usageMetadata = jsonObj.getJSONObject("usageMetadata");

                    // usageMetadata replaces rather than adds the counts, so the last chunk's
                    // totals are the ones kept.
                    aiMess.setInputToken(JsonUtil.getJsonLong(usageMetadata, "promptTokenCount"));

                    aiMess.setOutToken(JsonUtil.getJsonLong(usageMetadata, "candidatesTokenCount"));
                }

            } else if (aiResponseType.equals("anthropic")) {
                // "anthropic" deltas: text_delta adds reply text, input_json_delta adds tool
                // argument fragments, and a stop_reason is stored; "tool_use" sets toolUse, which
                // later schedules the searches.
                if (jsonObj.has("delta")) {
                    JSONObject deltaObj = jsonObj.getJSONObject("delta");
                    String deltaType = JsonUtil.getJsonStr(deltaObj, "type");
                    if (deltaType.equals("text_delta")) {
                        updateContent += JsonUtil.getJsonStr(deltaObj, "text");
                    } else if (deltaType.equals("input_json_delta")) {
                        invokeContent += JsonUtil.getJsonStr(deltaObj, "partial_json");
                    }

                    String stopReason = JsonUtil.getJsonStr(deltaObj, "stop_reason");
                    if (UtilString.isNotBlank(stopReason)) {
                        aiMess.setStopReason(stopReason);
                    }
                    if ("tool_use".equals(stopReason)) {
                        toolUse = 1;
                        aiMess.setToolUse(toolUse);
                    }
                }

                if (type.equals("content_block_start")) {
                    if (jsonObj.has("content_block")) {
                        JSONObject contentBlock = jsonObj.getJSONObject("content_block");
                        String blockType = JsonUtil.getJsonStr(contentBlock, "type");
                        if (blockType == null) {
                            blockType = "";
                        }

                        // A tool block start keeps the previous tool id in invokeToolPartnerId
                        // before storing the new one, so arguments gathered so far can be filed
                        // under the call they belong to.
                        if (blockType.equals("tool_use")) {
                            String toolId = JsonUtil.getJsonStr(contentBlock, "id");

                            aiMess.setToolUseMsg(1);

                            invokeToolPartnerId = aiMess.getToolPartnerId();

                            aiMess.setToolPartnerId(toolId);
                        } else if (blockType.equals("text")) {

                            // A text block start replaces the reply text with the block's starting
                            // text.
                            String text = JsonUtil.getJsonStr(contentBlock, "text");
                            aiMess.setContent(text);
                            handler.sendEmptyMessageDelayed(2002, 1000);//LISTVIEW
                        }
                    }
                }

                // A block stop while a tool block is open completes that call and raises toolUse.
                if (type.equals("content_block_stop") && aiMess.getToolUseMsg() != null) {
                    toolUse = 1;
                    finishSingleToolCalling = true;
                }
            } else if (aiResponseType.equals("response")) {
                // "response" events: output and reasoning deltas are gathered, and
                // response.completed supplies the id and the token usage.
                if (type.equals("response.output_text.delta")) {
                    updateContent += JsonUtil.getJsonStr(jsonObj, "delta");
                } else if (type.equals("response.reasoning_text.delta")) {
                    updateReasoningContent += JsonUtil.getJsonStr(jsonObj, "delta");
                } else if (type.equals("response.completed")) {
                    JSONObject response = jsonObj.getJSONObject("response");
                    if (response.has("id")) {
                        aiMess.setPartnerId(JsonUtil.getJsonStr(response, "id"));
                    }

                    JSONObject usage = response.optJSONObject("usage");
                    if (usage != null) {
                        aiMess.setInputToken(JsonUtil.getJsonLong(usage, "input_tokens"));
                        aiMess.setOutToken(JsonUtil.getJsonLong(usage, "output_tokens"));
                    }
                }
            } else {//openai
                JSONArray choice = null;
                String finishReason = "";
                JSONObject firstChoiceObj = null;
                JSONObject deltaObj = null;

                // Every chunk may carry an id, and the latest one becomes the partner id.
                if (jsonObj.has("id")) {
                    aiMess.setPartnerId(JsonUtil.getJsonStr(jsonObj, "id"));
                }

                choice = jsonObj.getJSONArray("choices");
                if (choice != null && choice.length() > 0) {
                    firstChoiceObj = choice.getJSONObject(0);

                    deltaObj = firstChoiceObj.getJSONObject("delta");

                    // Reasoning and reply pieces come from the first choice's delta.
                    updateReasoningContent = JsonUtil.getJsonStr(deltaObj, "reasoning_content");

                    updateContent = JsonUtil.getJsonStr(deltaObj, "content");

                    finishReason = JsonUtil.getJsonStr(firstChoiceObj, "finish_reason");
                    if (finishReason == null) {
                        finishReason = "";
                    }

                    if (UtilString.isNotBlank(finishReason)) {
                        aiMess.setStopReason(finishReason);
                    }

                    if (finishReason.equals("stop")) {
                        aiMess.setPartnerId(JsonUtil.getJsonStr(jsonObj, "responseId"));
                    }

                    // "tool_calls" ends the turn for searching: the call in progress is filed and
                    // toolUse schedules the searches.
                    if (finishReason.equals("tool_calls")) {
                        finishSingleToolCalling = true;
                        toolUse = 1;
                        aiMess.setToolUse(toolUse);
                    }

                    // For tool-call deltas, invokeToolPartnerId takes the id stored before this
                    // chunk, then a non-blank id in the chunk replaces the stored one. The first
                    // index seen is stored on aiMess; sameIndex is true only when that first index
                    // is 0.
                    if (deltaObj.has("tool_calls") && (deltaObj.getJSONArray("tool_calls") != null && deltaObj.getJSONArray("tool_calls").length() > 0)) {
                        JSONObject invoke = deltaObj.getJSONArray("tool_calls").getJSONObject(0);

                        String toolPartnerId = JsonUtil.getJsonStr(invoke, "id");
                        //上一个工具调用的ID，用于结束上一个调用
                        invokeToolPartnerId = aiMess.getToolPartnerId();

                        if (UtilString.isNotBlank(toolPartnerId)) {
                            aiMess.setToolPartnerId(toolPartnerId);
                        }

                        aiMess.setToolUseMsg(1);
                        currentIndex = JsonUtil.getJsonInt(invoke, "index");
                        if (aiMess.getCurrentIndex() == null) {
                            sameIndex = currentIndex == 0;
                            aiMess.setCurrentIndex(currentIndex);
                        }

                        if (invoke.has("function")) {
                            JSONObject function = invoke.getJSONObject("function");
                            invokeContent += JsonUtil.getJsonStr(function, "arguments");
                        }
                    }
                }

                if (jsonObj.optJSONObject("usage") != null) {//openai usage信息
                    JSONObject usage = jsonObj.getJSONObject("usage");
                    aiMess.setInputToken(AIUtils.addTokens(aiMess.getInputToken(), JsonUtil.getJsonLong(usage, "prompt_tokens")));
                    aiMess.setOutToken(AIUtils.addTokens(aiMess.getOutToken(), JsonUtil.getJsonLong(usage, "completion_tokens")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example with two calls: the chunk opening index 0 sets the stored index and sameIndex,
        // so this fires before any arguments exist and files nothing. The chunk with index 1
        // differs from the stored 0, so the index-0 arguments are filed under the previous id and
        // the index is reset. finish_reason "tool_calls" then files call 1 under the current id.
        if (currentIndex != null && aiMess.getCurrentIndex() != null
                && aiMess.getToolUseMsg() != null && aiMess.getToolUseMsg() == 1
                && ((sameIndex == true) || (aiMess.getCurrentIndex().intValue() != currentIndex.intValue()))) {
            finishSingleToolCalling = true;
        }

        if (finishSingleToolCalling) {
            try {
                // When no previous id was captured, the current tool id is used, as happens at a
                // final stop.
                if (toolUse == 1 && UtilString.isBlank(invokeToolPartnerId)) {
                    invokeToolPartnerId = aiMess.getToolPartnerId();
                }

                // Only gathered arguments that look like JSON are filed, as {tool_use_id, keyword}
                // in searchKeywords, after which the arguments, toolUseMsg and index are reset.
                // Without an id the arguments stay and keep growing.
                if (aiMess.getQueryContent().startsWith("{") || aiMess.getQueryContent().endsWith("}")) {
                    JSONObject invokeContentJsonObj = new JSONObject(aiMess.getQueryContent());

                    if (StringUtils.isNotBlank(invokeToolPartnerId)) {
                        JSONObject json = new JSONObject();
                        json.put("tool_use_id", invokeToolPartnerId);

                        JSONObject invokeContentObj = new JSONObject(aiMess.getQueryContent());
                        json.put("keyword", invokeContentObj);

                        JSONArray arr = aiMess.getSearchKeywords();
                        arr.put(json);

                        aiMess.setSearchKeywords(arr);

                        aiMess.setQueryContent("");
                        aiMess.setToolUseMsg(null);
                        aiMess.setCurrentIndex(null);
                    }
                }
            } catch (Exception ex) {
            }
        }


        //工具调用内容
        if (aiMess != null && UtilString.isNotBlank(invokeContent)) {
            // Fragments are appended after the filing step above, so a chunk that both ends one
            // call and opens the next adds its fragment to the new call.
            String s = aiMess.getQueryContent();
            if (s == null) {
                s = "";
            }

            s += invokeContent;

            aiMess.setQueryContent(s);
        }

        //检查推理状态
        if (aiMess != null && StringUtils.isNotEmpty(updateReasoningContent)) {
            // The first reasoning piece switches the status text to thinking and refreshes the
            // list; later pieces only extend the stored reasoning.
            String oldReasoningContent = aiMess.getReasoningConent();
            if (oldReasoningContent == null) {
                oldReasoningContent = "";
            }
            if (StringUtils.isEmpty(oldReasoningContent)) {//全新的推理
                aiMess.setProcessStatus("正在思考中");
                handler.sendEmptyMessageDelayed(2002, 200);//LISTVIEW
            }
            oldReasoningContent += updateReasoningContent;//推理内容
            aiMess.setReasoningConent(oldReasoningContent);
        }

        //处理内容
        if (aiMess != null && StringUtils.isNotEmpty(updateContent)) {
            // Reply text marks the entry as status 1 and clears the process status, which hides
            // the waiting text.
            String content = aiMess.getContent();
            if (content == null) {
                content = "";
            }

            content += updateContent;

            aiMess.setContent(content);

            aiMess.setStatus(1);

            aiMess.setProcessStatus("");

            // Example: lastUpdatedLength 0 and content grown to 7 gives no refresh; at 12 the list
            // refreshes and 12 is stored, so the next refresh needs 22 characters.
            int contentLength = content.length();
            int lengthDiff = contentLength - lastUpdatedLength;
            if (lengthDiff >= 10) {
                handler.sendEmptyMessageDelayed(2002, 200);//LISTVIEW
                lastUpdatedLength = contentLength;
            }
        }

        // Each event that raised toolUse posts its own 2999, which starts gotoWebSearch one second
        // later.
        if (toolUse == 1) {
            handler.sendEmptyMessageDelayed(2999, 1000);//网络搜索
        }

    }

    /**
     * The settings are applied first, because the welcome entry reads welcomeMsg from that reply.
     */
    private void afterGetAISettingSuccess(String resultJsonStr) {//从服务器获取指定模型信息

        parseGetAISettingSuccess(resultJsonStr);

        //带入聊天记录时，不显示欢迎语句
        if (!UtilString.isNotBlank(initContent)) {
            initAIWelcomeMsg();
        }
    }

    /**
     * Reads the settings reply. It decrypts each model's key, builds modelList and picks a model.
     * For each model in turn, the slot is filled if it is still empty, and a later model replaces
     * it when its id equals the one last saved for this account. If the conversation needs images
     * (multipleModel 1) and the choice has none, the first multimodal model is used instead.
     */
    private boolean parseGetAISettingSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONObject data = jsonObject.getJSONObject("data");

                // taskFuncs are hidden inside an existing session and shown for a new conversation
                // only when the list is not empty.
                if (data.has("taskFuncs")) {
                    JSONArray extraFuncArr = data.getJSONArray("taskFuncs");
                    inputPanelLL.resetExtraFunc(extraFuncArr);
                    if (UtilString.isNotBlank(chatSessionId)) {
                        inputPanelLL.showExtraFunc(false);
                    } else {
                        if (extraFuncArr != null && extraFuncArr.length() > 0) {
                            inputPanelLL.showExtraFunc(true);
                        }
                    }
                }

                //返回新增模型
                JSONArray modelArr = data.getJSONArray("models");
                if (modelArr != null && modelArr.length() > 0) {

                    AIModel multimodelModel = null;
                    String latestAIModel = AIUtils.getLatestAIModel(context, doctorAccountNo);

                    Gson gson = new Gson();
                    for (int i = 0; i < modelArr.length(); i++) {
                        JSONObject modelJson = modelArr.getJSONObject(i);
                        AIModel model = gson.fromJson(modelJson.toString(), AIModel.class);
                        // Keys arrive encrypted and are decrypted with RSA2Util's public key
                        // before the model is stored.
                        model.setApiKey(RSA2Util.decryptByPublicKey(model.getApiKey()));
                        modelList.add(model);

                        if (selectedModel == null || latestAIModel.equals(model.getModel())) {
                            selectedModel = model;
                        }

                        if (multimodelModel == null && model.getMultimodal() != null && model.getMultimodal().equals("T")) {
                            multimodelModel = model;
                        }
                    }

                    if (selectedModel == null) {
                        selectedModel = modelList.get(0);
                    }

                    if (selectedModel != null && multimodelModel != null) {
                        if (multipleModel == 1) {
                            if (!"T".equals(selectedModel.getMultimodal())) {
                                selectedModel = multimodelModel;
                            }
                        }
                    }

                    // For this account number the first model is always used, whatever was saved
                    // or needed for images.
                    if (doctorAccountNo.equals("10000001")) {
                        selectedModel = modelList.get(0);
                    }
                }

                initAIModel();

                welcomeMsg = data.getString("welcomeMsg");

                //腾讯语音设置
                JSONObject voiceRecognitionObj = data.getJSONObject("voiceRecognition");
                if (voiceRecognitionObj != null) {
                    voiceAppId = voiceRecognitionObj.getString("appId");
                    voiceSecretId = voiceRecognitionObj.getString("secretId");
                    voiceSecretKey = voiceRecognitionObj.getString("secretKey");
                    voiceToken = voiceRecognitionObj.getString("token");
                }

                return true;
            } else {
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(msg);
        }

        return false;
    }

    private void initAIModel() {
        // Every request-related field follows the selected model; the pick-picture button is shown
        // only for a multimodal flag of "T".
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

        // Saves the model id as this account's latest model, which parseGetAISettingSuccess
        // prefers on the next start.
        AIUtils.saveLatestAIModel(context, doctorAccountNo, aiModel);
    }

    /**
     * Replaces messageList with the server's Q&A list only when that list is not empty; an empty
     * reply keeps what is shown, such as the welcome entry.
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                Gson gson = new Gson();
                if (jsonArray != null && jsonArray.length() > 0) {
                    // The welcome entry is dropped with the rest; each loaded message also adds
                    // its pictures to the preview gallery.
                    messageList.clear();
                    boolean hasImg = false;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject temp = jsonArray.getJSONObject(i);
                        AIChatMessage tempMessage = JsonUtil.genAIChatMessage(temp);
                        messageList.add(tempMessage);

                        addMessUrlToList(tempMessage);

                        if (tempMessage.getContentType().equals("image")) {
                            hasImg = true;
                        }
                    }

                    // Any image message puts the conversation into multipleModel 1, which limits
                    // the picker to vision models and, below, switches to one.
                    if (hasImg) {
                        multipleModel = 1;
                    } else {
                        multipleModel = 0;
                    }
                }

                refreshListView();
                // Example: 6 entries select position 4, so the last question and reply start at
                // the top.
                if (adapter.getCount() >= 2) {
                    listView.setSelection(adapter.getCount() - 2);
                } else {
                    listView.setSelection(adapter.getCount() - 1);
                }

                checkModelFixMultiple();

            } else {
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(msg);
        }

    }

    /**
     * No change when the conversation has no images, the current model already has "T", or there
     * are no models; otherwise the first "T" model is applied.
     */
    private void checkModelFixMultiple() {
        if (multipleModel == 0) {
            return;
        }
        if (selectedModel != null && selectedModel.getMultimodal() != null && selectedModel.getMultimodal().equals("T")) {
            return;
        }

        if (modelList == null || modelList.size() <= 0) {
            return;
        }

        for (AIModel model : modelList) {
            if (model.getMultimodal() != null && model.getMultimodal().equals("T")) {
                selectedModel = model;
                break;
            }
        }

        initAIModel();
    }

    private void refreshChatListView(int addWidth) {
        try {
            if (adapter.getCount() <= 0) {
                return;
            }
            // The list sits inside a ScrollView, so its height is set to the sum of its rows
            // before scrolling to the bottom.
            resetListViewHeightLayout(listView, adapter, addWidth);
            scrollToBottom(scrollView, listView);
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Measures each row at up to the screen width and sums the heights, starting from addWidth,
     * plus 30 px; the sum is applied as the list height. When that height fits in the screen minus
     * the title and input panel, rows stack from the top, otherwise from the bottom.
     */
    public void resetListViewHeightLayout(ListView listView, AIChatAdapter adapter, int addWidth) {
        if (adapter == null) {
            return;
        }

        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;

            // Example: rows of 300 and 500 px with addWidth 0 give 830 px after the 30 px padding.
            int totalHeight = addWidth;
            int measureWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
            for (int i = 0; i < adapter.getCount(); i++) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    View listItem = adapter.getView(i, null, listView);
                    if (listItem != null) {
                        listItem.measure(measureWidth, 0);
                        totalHeight += listItem.getMeasuredHeight();
                    }
                } else {
                    // Below KITKAT each row counts as 430 px instead of being measured.
                    totalHeight += 430;
                }
            }
            totalHeight += 30;

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            if (adapter.getCount() > 0) {
                params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
            } else {
                params.height = totalHeight;
            }

            params.height = totalHeight;

            int margin = ScreenUtil.dip2px(this, 10);
            // listview 设置margin 与左右间距
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
            mlp.setMargins(10, 0, 10, 0);

            listView.setLayoutParams(params);

            // The stacking choice keeps a short conversation at the top and a long one anchored to
            // its latest rows.
            if (totalHeight < (ScreenUtil.getDisplayHeight(context) - chatTitleLL.getLayoutParams().height - inputPanelLL.getLayoutParams().height)) {
                listView.setStackFromBottom(false);
            } else {
                listView.setStackFromBottom(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //获取积分详情
    private class GetPointsInfoThread extends Thread {

        @Override
        public void run() {
            super.run();
            // Blocking POST on this worker thread; the reply goes to 23, a network error to the
            // toast code 3.
            try {
                String url = "https://m.clinic.example/gateway/getDoctorPointsItems.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                Log.d("请求返回", resultJsonStr);

                Message msg = handler.obtainMessage(23);//请求积分信息
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
        }
    }

    //模型信息
    private class loadAIMultipeModelsThread extends Thread {

        @Override
        public void run() {
            // Fetches the model list, welcome text and voice credentials; the reply uses code 2,
            // the same code as loadAISettingInfoThread, so both go to afterGetAISettingSuccess.
            try {
                String url = "https://m.clinic.example/gateway/getMutipleAiModelsV2.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("deviceType", "android");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                //返回内容含密钥，只记录长度
                Log.e("SettingInfo请求返回", String.valueOf(resultJsonStr.length()));

                Message msg = handler.obtainMessage(2);

                msg.getData().putString("resultJsonStr", resultJsonStr);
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

    //从服务器获取指定模型信息
    private class loadAISettingInfoThread extends Thread {

        @Override
        public void run() {
            // Same request shape as the model list with aiVersion "v3", replying on code 2 as
            // well.
            try {
                String url = "https://m.clinic.example/gateway/getAIChatSettingInfoV2.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("deviceType", "android");
                params.put("aiVersion", "v3");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                //返回内容含密钥，只记录长度
                Log.e("SettingInfo请求返回", String.valueOf(resultJsonStr.length()));

                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", resultJsonStr);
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

    //聊天记录详情
    private class loadLatestQAThread extends Thread {

        @Override
        public void run() {
            // Reads chatSessionId when it runs; a null id is sent as "". The reply goes to code 1.
            try {
                String url = "https://m.clinic.example/gateway/getChatSessionQAList.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("chatSessionId", chatSessionId != null ? chatSessionId : "");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                Log.e("loadLatestQA请求返回", resultJsonStr);

                Message msg = handler.obtainMessage(1);
                msg.getData().putString("resultJsonStr", resultJsonStr);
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

    //创建会话
    private class saveChatSessionThread extends Thread {

        @Override
        public void run() {
            // Creates the server session named with the current title; reply 5 stores the new id
            // and then saves the pending question.
            try {
                String url = "https://m.clinic.example/gateway/saveChatSession.action";

                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);
                params.put("sessionType", sessionType != null ? sessionType : "");
                params.put("title", title);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                Log.e("saveChatSession请求返回", resultJsonStr);

                Message msg = handler.obtainMessage(5);
                msg.getData().putString("resultJsonStr", resultJsonStr);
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

    //创建单对对话
    private class saveQAThread extends Thread {

        @Override
        public void run() {
            // Sends the staged fields as they are when the thread runs. Token counts go as strings
            // ("" when null); status and questionId are left out when null. Reply 4 records the
            // question id.
            try {
                String url = "https://m.clinic.example/gateway/saveChatQA.action";

                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("chatSessionId", chatSessionId != null ? chatSessionId : "");
                params.put("content", content);
                params.put("inputToken", inputToken != null ? "" + String.valueOf(inputToken) : "");
                params.put("outputToken", outToken != null ? "" + String.valueOf(outToken) : "");
                params.put("thoughtToken", thinkToken != null ? "" + String.valueOf(thinkToken) : "");
                params.put("partnerId", partnerId);
                params.put("modelName", modelName);
                params.put("role", role);
                params.put("type", contentType);
                if (status != null) {
                    params.put("status", "" + String.valueOf(status));
                }
                if (questionId != null) {
                    params.put("questionId", "" + questionId);
                }
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                Log.e("saveQAThread请求返回", resultJsonStr);

                Message msg = handler.obtainMessage(4);
                msg.getData().putString("resultJsonStr", resultJsonStr);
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

    //分享会话
    private class shareChatSessionThread extends Thread {

        @Override
        public void run() {
            // Asks the gateway for a share link to the current session; reply 11.
            try {
                String url = "https://m.clinic.example/gateway/shareChatSession.action";

                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("chatSessionId", chatSessionId);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                Log.e("shareChatSession请求返回", resultJsonStr);

                Message msg = handler.obtainMessage(11);
                msg.getData().putString("resultJsonStr", resultJsonStr);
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
     * Replaces selectedPhotos with the real paths of the picked media; cancelling keeps the
     * previous selection and changes nothing.
     */
    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {

        @Override
        public void onCancel() {

        }

        @Override
        public void onResult(ArrayList<LocalMedia> medias) {
            selectedPhotos.clear();
            for (LocalMedia media : medias) {
                selectedPhotos.add(media.getRealPath());
            }

            handlePickPics();
        }

    }

    /**
     * Opens the preview at the tapped picture, with every picture known to this conversation as
     * the gallery.
     */
    private void gotoViewPic(String picUrl) {
        Intent intent = new Intent(((Activity) context), PictureMultiPreviewActivity.class);

        intent.putExtra("currentUrl", picUrl);
        intent.putStringArrayListExtra("imgUrls", messPicList);
        intent.putExtra("cacheFolder", "chat");

        context.startActivity(intent);
    }

    /**
     * Compresses the picture into a temp file and uploads that; if decoding, compression or saving
     * fails, the original file is uploaded with its full path as the name.
     */
    public void uploadFile(String filePath, int order) {
        //进行图片压缩，压缩失败时使用原文件
        String fileName = filePath;
        try {
            Bitmap bitmap = BitmapUtil.compressBitmap(BitmapFactory.decodeFile(filePath));
            if (bitmap != null) {
                File tempFile = BitmapUtil.saveToTempFile(bitmap, context);
                if (tempFile != null) {
                    filePath = tempFile.getAbsolutePath();
                    fileName = tempFile.getName();
                }
            }

            if (UtilString.isBlank(fileName)) {
                if (filePath.lastIndexOf("/") >= 0) {
                    fileName = fileName.substring(filePath.lastIndexOf("/") + 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Final copies so the anonymous Runnable can capture them.
        String filePathV2 = filePath;
        String fileNameV2 = fileName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String uploadResult = null;
                try {
                    uploadResult = FileUploadUtil.uploadForumPicFileV2("https://upload.clinic.example/uploadServlet?picType=aichat", filePathV2, fileNameV2);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The slot index travels with the result so uploadPictureSuccess can fill
                // successPicList in pick order; an IOException reports an empty result.
                Message msg = handler.obtainMessage(2007);//上传结果
                msg.getData().putString("uploadResult", uploadResult == null ? "" : uploadResult);
                msg.getData().putInt("order", order);
                msg.getData().putString("filePath", filePathV2);
                handler.sendMessage(msg);
            }
        }).start();

    }

    //语音识别
    private void voiceRecognition(String filePath, String recorderFormatType) {
        // Recognizes the recorded file with the 16k_zh engine; the result comes back through
        // recognizeResult.
        QCloudFlashRecognitionParams params = QCloudFlashRecognitionParams.defaultRequestParams();
        params.setPath(filePath);//录音文件类型为aac
        params.setVoiceFormat(recorderFormatType);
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

        QCloudFlashRecognizer flashRecognizer = null;
        try {
            // Credentials come from the settings reply. A failure to build or start the recognizer
            // is only logged, and the input panel keeps the recording status set by endSendVoice.
            flashRecognizer = new QCloudFlashRecognizer(voiceAppId, voiceSecretId, voiceSecretKey, voiceToken);
            //识别结果回调到 recognizeResult
            flashRecognizer.setCallback(this);
            flashRecognizer.recognize(params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 腾讯语音识别完成
    @Override
    public void recognizeResult(QCloudFlashRecognizer qCloudFlashRecognizer, String result, Exception e) {
        // The recording status is cleared first, whatever the outcome.
        inputPanelLL.changeRecordingStatus(false);

        if (UtilString.isNotBlank(result)) {
            String voiceText = "";
            int code = -1;
            try {
                JSONObject jsonObject = new JSONObject(result);
                code = jsonObject.getInt("code");

                // Code 0 joins the text of every flash_result entry; non-blank text goes to 2005.
                // Any other code, empty text or a parse error posts 2006 with the code (-1 when
                // unparsed). A blank result posts nothing.
                if (code == 0) {
                    JSONArray flash_result = jsonObject.getJSONArray("flash_result");
                    if (flash_result != null && flash_result.length() > 0) {
                        for (int i = 0; i < flash_result.length(); i++) {
                            JSONObject json = flash_result.getJSONObject(i);
                            String text = json.getString("text");
                            voiceText += text;
                        }
                        if (UtilString.isNotBlank(voiceText)) {
                            Message msg = handler.obtainMessage(2005);
                            msg.getData().putString("voiceText", voiceText);
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Message msg = handler.obtainMessage(2006);
            msg.getData().putInt("code", code);
            handler.sendMessage(msg);
        }
    }

    private void updateListViewToLatest() {
        listView.setSelection(listView.getBottom());
    }

    private void gotoScanTips() {
        Intent intent = new Intent(context, ScanLoginTipsActivity.class);
        startActivity(intent);
    }

    /**
     * A reply with errorCode "ACK" supplies the share URL and title and opens the share board; any
     * other reply shows its errorMsg.
     */
    private void afterShareChatSession(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONObject data = jsonObject.getJSONObject("data");
                shareUrl = data.getString("shareUrl");
                shareTitle = data.getString("shareTitle");

                shareToWX();
            } else {
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(msg);
        }
    }

    private String shareUrl;
    private String shareTitle;

    /**
     * Opens CustomShareBoard as an article share without a picture.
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
     * Second half of saveQA when there was no session: the new id (result) becomes current, is
     * saved for today with the title, and the pending question is then saved under it.
     */
    private void afterSaveSessionSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                chatSessionId = jsonObject.getString("result");

                handler.sendEmptyMessage(2009);//显示会话状态
                saveChatSessionIdLocal(chatSessionId, title, UtilDate.getDate());

                saveQAThread saveQA = new saveQAThread();
                saveQA.start();
            } else {
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(msg);
        }
    }

    /**
     * Per-account keys, written synchronously with commit. Passing three empty strings forgets the
     * session.
     */
    private void saveChatSessionIdLocal(String chatSessionId, String title, String chatSessionIdDate) {
        SharedPreferences.Editor sharedataEditor = sharedata.edit();
        sharedataEditor.putString("latest_session_id_" + doctorAccountNo, chatSessionId);
        sharedataEditor.putString("latest_session_title_" + doctorAccountNo, title);
        sharedataEditor.putString("latest_session_id_date_" + doctorAccountNo, chatSessionIdDate);
        sharedataEditor.commit();
    }

    /**
     * After a user save, result is the stored question id, sent with the following assistant save;
     * after any other save it is cleared.
     */
    private void afterSaveQASuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {

                // role is read when the reply arrives, so it reflects the most recently staged
                // save.
                if (role != null && role.equals("user")) {
                    questionId = jsonObject.getString("result");
                } else {
                    questionId = null;
                }
            } else {
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "操作失败");
            handler.sendMessage(msg);
        }
    }

    /**
     * First cached row for this image hash and account, or null.
     */
    private PictureFile getPictureFile(String picMd5Str) {
        List<PictureFile> pictureFiles = finalDb.findAllByWhere(PictureFile.class, "picUrlMd5='" + picMd5Str + "' and accountNo='" + doctorAccountNo + "'");
        if (pictureFiles != null && pictureFiles.size() > 0) {
            return pictureFiles.get(0);
        }

        return null;
    }

    /**
     * Stores a base64 copy keyed by URL hash and account; checkImgBase64 passes no local path.
     */
    private void savePictureFile(String picMd5Str, String localFile, String base64Str) {
        PictureFile pictureFile = new PictureFile();
        pictureFile.setPicUrlMd5(picMd5Str);
        pictureFile.setFilePath(localFile);//本地地址
        pictureFile.setBase64str(base64Str);
        pictureFile.setAccountNo(doctorAccountNo);
        finalDb.save(pictureFile);
    }

    /**
     * For image and chat-record messages, content is a JSON array of parts. Each image_url part's
     * URL, prefixed with the image host when it has no "http", goes into the preview gallery;
     * other types and unparsable content add nothing.
     */
    private void addMessUrlToList(AIChatMessage mess) {
        String contentType = mess.getContentType();
        String content = mess.getContent();

        try {
            if (contentType.equals("image") || contentType.equals("chatRecord")) {
                JSONArray arr = new JSONArray(content);

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject json = arr.getJSONObject(i);
                    String type = json.getString("type");


                    if (type.equals("image_url")) {
                        JSONObject imgJson = json.getJSONObject("image_url");
                        String imgUrl = imgJson.getString("url");

                        if (imgUrl.indexOf("http") < 0) {
                            imgUrl = "https://image.clinic.example" + imgUrl;
                        }

                        addPicToList(imgUrl);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the AsyncTask thread. Each image part's full URL is hashed with MD5 and looked up
     * for this account. A missing row, or one with blank base64 (deleted first), triggers a
     * download and a new row. A failed download is logged and leaves no row, so the next check
     * tries again; downloads run one after another.
     */
    private void checkImgBase64() {
        for (int j = 0; j < messageList.size(); j++) {
            AIChatMessage message = messageList.get(j);

            String contentType = message.getContentType();
            String content = message.getContent();

            try {
                if (contentType.equals("image") || contentType.equals("chatRecord")) {
                    JSONArray arr = new JSONArray(content);

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject json = arr.getJSONObject(i);
                        String type = json.getString("type");


                        if (type.equals("image_url")) {
                            JSONObject imgJson = json.getJSONObject("image_url");
                            String imgUrl = imgJson.getString("url");

                            if (imgUrl.indexOf("http") < 0) {
                                imgUrl = "https://image.clinic.example" + imgUrl;
                            }

                            String picMd5Str = AIUtils.getMD5(imgUrl);

                            PictureFile pictureFile = AIUtils.getPictureFile(finalDb, doctorAccountNo, picMd5Str);

                            if (pictureFile == null || StringUtils.isBlank(pictureFile.getBase64str())) {//没有记录或base64串空

                                if (pictureFile != null && StringUtils.isBlank(pictureFile.getBase64str())) {
                                    finalDb.delete(pictureFile);
                                }

                                String base64Image = ImageFileUtil.NetImageToBase64(imgUrl);
                                if (StringUtils.isNotBlank(base64Image)) {
                                    savePictureFile(picMd5Str, "", base64Image);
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

    /**
     * Each searchKeywords entry holds the tool arguments under keyword. Its query is copied to q
     * so aiWebSearchSuccess can match the reply to the entry; blank queries are skipped and not
     * counted.
     */
    private void gotoWebSearch() {
        aiMess.setProcessStatus("正在搜索中");

        JSONArray arr = aiMess.getSearchKeywords();
        try {
            List<String> queryList = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.getJSONObject(i);
                JSONObject keywordObj = jsonObject.getJSONObject("keyword");
                String query = JsonUtil.getJsonStr(keywordObj, "query");
                if (StringUtils.isNotBlank(query)) {
                    jsonObject.put("q", query);
                    queryList.add(query);
                }
            }

            webSearchByKeywords(queryList, apiKey);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Spaces the searches 2 s apart: three queries start at 2, 4 and 6 s. webSearchNum is set
     * first so the completion count knows how many replies to wait for. Each request carries the
     * current model's apiKey as a bearer token and the URL-encoded query.
     */
    private void webSearchByKeywords(List<String> queryList, String apiKey) {
        if (queryList == null) {
            return;
        }

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Authorization", "Bearer " + apiKey);

        String url = "";

        webSearchNum = queryList.size();

        long delay = 0;
        for (String query : queryList) {
            delay += 2000;

            url = "https://m.clinic.example/gateway/aiWebSearch.action?searchKeyword=" + Uri.encode(query);
            final String searchUrl = url;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WebRequestUtils.getInstance(AIAssistantActivity.this)
                            .asynGet(searchUrl, headerMap, AIAssistantActivity.this);
                }
            }, delay);
        }
    }

    @Override
    public void onFailure(String url) {
        // Only search URLs count; failures of other requests are ignored here.
        if (url.indexOf("https://m.clinic.example/gateway/aiWebSearch.action") >= 0) {
            handler.sendEmptyMessage(3000);//网络搜索失败
        }
    }

    @Override
    public void onSuccess(String url, String result) {
        if (url.indexOf("https://m.clinic.example/gateway/aiWebSearch.action") >= 0) {
            // Keeps data.organic only when code is 200; otherwise an empty array is passed on. The
            // query is read back from the URL's decoded searchKeyword, so it matches the q set in
            // gotoWebSearch.
            HttpUrl httpUrl = HttpUrl.parse(url);
            JSONArray organic = new JSONArray();
            try {
                JSONObject jsonObject = new JSONObject(result);
                Integer code = JsonUtil.getJsonInt(jsonObject, "code");
                if (code != null && code == 200) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data.has("organic")) {
                        organic = data.getJSONArray("organic");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Message msg = handler.obtainMessage(3001);//网络搜索成功
            msg.getData().putString("tools_result", organic != null ? organic.toString() : "");
            msg.getData().putString("query", httpUrl.queryParameter("searchKeyword"));
            handler.sendMessage(msg);
        }
    }

    /**
     * A failed search still counts toward completion, so the follow-up request is not held back.
     */
    private void aiWebSearchFailure() {
        webSearchFinished = webSearchFinished + 1;

        sendAIChatAfterWebSearch();
    }

    /**
     * Keeps at most the first 5 results (8 found, 5 kept) and attaches them as results to every
     * entry whose q equals the query. A blank reply still counts as finished.
     */
    private void aiWebSearchSuccess(String jsonStr, String query) {
        JSONArray tools_results = new JSONArray();

        if (UtilString.isNotBlank(jsonStr)) {
            try {
                JSONArray results = new JSONArray(jsonStr);

                if (results != null && results.length() > 0) {
                    int count = results.length();
                    if (count > 5) {
                        count = 5;
                    }

                    for (int i = 0; i < count; i++) {
                        tools_results.put(results.getJSONObject(i));
                    }
                }

                JSONArray arr = aiMess.getSearchKeywords();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    String q = JsonUtil.getJsonStr(jsonObject, "q");
                    if (query != null && query.equals(q)) {
                        jsonObject.put("results", tools_results);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        webSearchFinished = webSearchFinished + 1;

        sendAIChatAfterWebSearch();
    }

    /**
     * Acts only on the last reply: with webSearchNum 3, the third reply, success or failure,
     * resets the counter, turns the filed calls and results into tool JSON on aiMess and sends the
     * follow-up, which fetchStreamingData reads from aiMess.
     */
    private void sendAIChatAfterWebSearch() {
        if (webSearchFinished == webSearchNum) {
            webSearchFinished = 0;

            // The tool JSON format follows aiPartner: "anthropic" or the other format.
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
     * Turns the placeholder into an error entry (status -1). After stopFetch the text says the
     * request was interrupted, toolUse is cleared so the entry can be saved, and the abort flag
     * resets.
     */
    private void aiResponseError(String msg) {
        if (aborting) {
            aiMess.setToolUse(null);
            aiMess.setContent("请求被中断...");
            aiMess.setStatus(-1);//错误

            aborting = false;
        } else {
            aiMess.setContent(msg);
            aiMess.setStatus(-1);//错误
        }

        aiMess.setProcessStatus("");

        fetching = false;

        handler.sendEmptyMessage(3002);//刷新操作按钮
        handler.sendEmptyMessage(2003);//保存AI回复
    }

    /**
     * Skipped while toolUse is set, since the turn goes on after the searches. With no events and
     * no text, the busy message is saved instead. The placeholder's values are staged for
     * saveQAThread, with status 1 when unset and the current model name; empty content is not
     * saved.
     */
    private void saveAssistantResponse() {
        if (aiMess == null) {
            return;
        }

        if (aiMess.getToolUse() != null) {
            Log.e("sse==", "tool use");

            return;
        }

        if (!receivedData && StringUtils.isBlank(aiMess.getContent())) {
            aiMess.setContent("服务器繁忙，请稍后再试。");
            aiMess.setStatus(-1);//错误
        }

        aiMess.setThinking(null);

        handler.sendEmptyMessage(2002);//LISTVIEW

        inputToken = null;
        outToken = null;
        thinkToken = null;
        partnerId = "";

        content = aiMess.getContent();

        role = aiMess.getRole();//对话角色：user/assistant
        contentType = aiMess.getContentType();
        status = aiMess.getStatus();
        inputToken = aiMess.getInputToken();
        outToken = aiMess.getOutToken();
        thinkToken = aiMess.getThinkToken();
        partnerId = aiMess.getPartnerId();
        modelName = aiModel;
        if (status == null) {
            status = 1;
        }

        if (StringUtils.isNotBlank(content)) {
            saveQAThread saveQA = new saveQAThread();
            saveQA.start();
        }

        receivedData = false;

        // Clearing aiMess ends the turn, so the next question gets a new placeholder.
        aiMess = null;

        fetching = false;
        handler.sendEmptyMessage(3002);//刷新操作按钮
        refreshChatListView(0);
    }

    /**
     * Stages a user save: token counts, partner id, model name and status are cleared, so only the
     * caller's content, role and type are sent. Without a session the session is created first and
     * its reply saves the question.
     */
    private void saveQA() {
        inputToken = null;
        outToken = null;
        thinkToken = null;
        partnerId = null;
        modelName = null;
        status = null;
        if (UtilString.isBlank(chatSessionId)) {
            saveChatSessionThread saveChatSessionThread = new saveChatSessionThread();
            saveChatSessionThread.start();
        } else {
            saveQAThread saveQA = new saveQAThread();
            saveQA.start();
        }

        // Clearing aiMess makes the following submitAIChat add a new placeholder instead of
        // reusing the last reply.
        aiMess = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch outside the focused text box clears its focus and hides the keyboard; the event
        // still goes on to normal dispatch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        try {
            AIChatMessage mess = messageList.get(info.position);

            // Only the user's own text messages get the copy item (id 1); the menu position
            // indexes messageList directly.
            if (mess.getRole().equals("user") && mess.getContentType().equals("text")) {
                menu.add(0, 1, 0, "复制");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the long-pressed message's content; a stale position or other error is logged and
     * returns false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            AIChatMessage mess = messageList.get(menuInfo.position);

            if (item.getItemId() == 1) {
                String text = mess.getContent();
                ClipData myClip;

                myClip = ClipData.newPlainText("text", text);
                myClipboard.setPrimaryClip(myClip);
                Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
            }

            return super.onContextItemSelected(item);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
