/*
 * Drives one chat screen for the logged-in doctor, with a patient, a doctor or a group, on top of
 * the IM SDK through ChatPresenter, which loads history and calls back showMessage and the send
 * callbacks. Every message goes through addMsgToList, which drops repeats by a
 * seq_random_timestamp key, into messageList, and ChatAdapter renders that list in a view whose
 * height is recomputed after each change. Network calls run on short-lived threads that post their
 * JSON replies to MyHandler under numeric codes, so all UI updates stay on the main thread. A
 * FinalDb database caches patients, doctors, groups, session records (ChatVO), tags and voice
 * transcripts.
 */
package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.HorizontalListAdapter;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.MsgTemplateMemberBean;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.model.ViewVO;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogAddChatHours;
import com.cyvonor.view.DialogHolidayLuckyMoney;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogMsgOptV2;
import com.cyvonor.view.DialogRewardChatTimes;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.cyvonor.view.MyListView;
import com.cyvonor.view.SwipeListView;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.utils.RecorderUtil;
import com.tencent.qcloud.ui.ChatInput;
import com.tencent.qcloud.ui.VoiceSendingView;
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import org.json.JSONObject;
import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.PopupWindowCompat;
import com.blankj.utilcode.util.AdaptScreenUtils;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.DoctorPatientTag;
import com.cyvonor.model.DoctorRemind;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.PrescribeDetail;
import com.cyvonor.model.PrescribeDetailEntity;
import com.cyvonor.model.Result;
import com.cyvonor.model.VoiceMsgText;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.SoftKeyBroadManager;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.UtilDate;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.pictureselector.PictureSelectorUtils;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizer;
import com.tencent.cloud.qcloudasrsdk.filerecognize.param.QCloudFlashRecognitionParams;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMDownloadCallback;
import com.tencent.imsdk.v2.V2TIMElem;
import com.tencent.imsdk.v2.V2TIMImageElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMSoundElem;
import com.tencent.imsdk.v2.V2TIMTextElem;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.model.CustomMessage;
import com.tencent.qcloud.timchat.model.FileMessage;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.MessageFactory;
import com.tencent.qcloud.timchat.model.NomalConversation;
import com.tencent.qcloud.timchat.model.TextMessage;
import com.tencent.qcloud.timchat.model.VideoMessage;
import com.tencent.qcloud.timchat.model.VoiceMessage;
import com.tencent.qcloud.timchat.utils.FileUtil;
import com.tencent.qcloud.timchat.utils.MediaUtil;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity plays several roles at once. It is the presenter's ChatView and
 * GroupManageMessageView. It is the async CallBack whose onSuccess and onFailure receive replies
 * routed by request URL. It is the single OnClickListener for the title, the bars and the
 * popup-menu items, dispatched by view id. It also receives speech-recognition results in
 * recognizeResult.
 */
public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView, WebRequestUtils.CallBack<String>, View.OnClickListener, QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "ChatActivity";
    /**
     * Request codes for the image, file, camera, preview and video screens. onActivityResult also
     * branches on literal codes (12 to 14, 28, 121 to 127 and 211 to 217) that the
     * startActivityForResult calls further down use.
     */
    private static final int IMAGE_STORE = 200;
    private static final int FILE_CODE = 300;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int IMAGE_PREVIEW = 400;
    private static final int VIDEO_RECORD = 500;
    private ChatPresenter presenter;
    private ChatAdapter adapter;
    /**
     * Kept oldest first. History pages are inserted at index 0 one by one and live messages are
     * appended, so index 0 is the oldest loaded message. Positions from the context menu are
     * shifted by one to index into this list.
     */
    private List<Message> messageList = new ArrayList<>();
    /**
     * Holds the seq_random_timestamp key of every message already in messageList; a message whose
     * key is present is not added again. Only reloadChatRecord clears it together with
     * messageList.
     */
    private Map<String,String> msgMap = new HashMap<>();
    /**
     * Peer account number in a single chat, or group number in a group chat. onCreate swaps it to
     * the group number when the local session record names a group, and onCreate never leaves it
     * null.
     */
    private String identify;
    private String chatSessionId;
    private String doctorAccountNo;
    private String memberAccountNo;
    private String toAccountType ;
    private String chatSessionTitle;
    private Uri fileUri;
    /**
     * Conversation kind passed to ChatPresenter and to every sendMessage call: 2 is a group, and
     * any other value (the intent default is 1) is a single chat.
     */
    private int type;
    private MyListView listView;
    private PopupWindow window;
    /**
     * Paths returned by the photo screens under request codes 233 and 666; the list is cleared
     * before each result is copied in.
     */
    private ArrayList<String> selectedPhotos = new ArrayList<>();
    private Prescription pp;
    /**
     * Set by createQuoteMsg to the quoted message's seq_random_timestamp key, but only when an
     * image or voice message has no media URL in its cloud custom data. While it is not blank,
     * sendText first fetches that URL through downloadMsgUrl.
     */
    private String quoteMsgKey;
    private String quoteLink;
    private String quoteContentType;
    private String quoteContent;
    private String quoteNickname;
    private String prescriptionId = "";
    private TopRightMenu mTopRightMenu;
    /**
     * The scroll listener updates mStart with the first visible position and mEnd with one past
     * the last visible one.
     */
    private int mStart;
    private int mEnd;
    /**
     * mId, mContent and mIsSend keep the arguments of the last getMsgTempById call.
     */
    private int mId;
    private String mContent;
    private String fromSheetId;
    private ArrayList<OptionVO> groupList;
    private Doctor currDoctor;
    /**
     * A deletion that is waiting for the server. delPosition is its index in messageList, with -1
     * for none, and delMessage is the message. The after-delete handlers remove both on success
     * and reset them on failure.
     */
    private int delPosition = -1;
    private Message delMessage = null;
    private VoiceSendingView voiceSendingView;
    private ClipboardManager myClipboard;
    /**
     * Stays null when RecorderUtil cannot be created; startSendVoice and endSendVoice then only
     * show a toast.
     */
    private RecorderUtil recorder = null;
    private boolean mIsSend;
    /**
     * Upper bound in seconds. endSendVoice rejects longer recordings, and the sending view shows
     * progress against this value.
     */
    private static final int voice_limit_seconds = 60;
    /**
     * Speech-recognition credentials that afterLoadVoiceAccessToken fills from the server reply;
     * voiceTransferToText hands them to the recognizer together with voiceToken.
     */
    private String voiceAppId;
    private String voiceSecretId;
    private String voiceSecretKey;
    /**
     * Key of the voice message being transcribed. A non-blank value blocks a second downloadVoice,
     * and both the success handler and the failure handler reset it to empty.
     */
    private String voiceMsgKey;
    /**
     * Random value of the message being deleted; delChatRecordThread sends it as chatMsgId.
     */
    private String chatMsgId = null;
    private String callNum;
    /**
     * onCreate registers these receivers with RECEIVER_NOT_EXPORTED; onDestroy unregisters each
     * one and sets it to null.
     */
    private IMReloginSuccessBroadcastReceiver reloginSuccessBroadcastReceiver;
    private IMRevokeMessageBroadcastReceiver imRevokeMessageBroadcastReceiver;
    private VedioCallReceiver vedioCallReceiver;
    private PatientUpdateTagReceiver patientUpdateTagReceiver;
    private KickedGroupReceiver kickedGroupReceiver;
    /**
     * Remaining session days from the record. When above 0, startCountDown writes a days label
     * once instead of ticking every second.
     */
    private Integer chatRemainDays = null;
    private int status = 1;
    /**
     * 0 in normal mode and 1 while the doctor is picking messages for AI analysis. In mode 0 the
     * top-right button opens the patient record; in mode 1 it leaves selection.
     */
    private int aiAnalysis = 0;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> mData;
    private QuickReplyAdapter mAdapter;

    private TextView moreTV;
    private RelativeLayout moreRL;

    private String actualPatientId;
    /**
     * Actual patients of the chat's patient, loaded from the local database newest first; the
     * selector builds its labels from this list and the result handler matches against it.
     */
    private ArrayList<ActualPatient> actualPatientList;
    private Integer actualPatientStatus;
    private RelativeLayout aiAnalysisMenuRL;
    private PopupWindow aiMenuWindow;
    private String apAge;
    private String apDiagnosis;
    private String apMarriage;
    private String apSex;
    private String apfullName;
    private Integer buyDrug;
    private String buyDrugMemo;
    private TextView buyDrugMemoTV;
    private RelativeLayout buyDrugRL;
    private String callingExtJson;
    private PopupWindow chatMenuWindow;
    private LinearLayout chatTimerLL;
    private DialogRewardChatTimes chatTimesDialog;
    private LinearLayout chatTitleLL;
    private DialogSelect confirmDialog;
    private Context context;
    private ActualPatient currentActualPatient;
    private DialogHolidayLuckyMoney dialogHolidayLuckyMoney;
    /**
     * Id of the prescription draft under review. afterLoadGroupNum fills it from the to-do list,
     * afterGetDraft fills it from the draft reply, and GetDraftDetailThread sends it.
     */
    private String draftId;
    private DialogSelect existDialog;
    private FinalDb finalDb;
    private DialogMsgOpt forceDialog;
    private ImageView gobackIV;
    private String groupId;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> groupId1List;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> groupId2List;
    private String groupName;
    private HorizontalListAdapter hAdapter;
    private TextView handleChatTV;
    private ChatInput input;
    private View inputLineView;
    private LinearLayout llInput;
    private LinearLayout llTextInput;
    protected DialogLoading loadingDialog;
    private TextView loadingTV;
    private RelativeLayout msConfirmRL;
    private String msgKey;
    /**
     * Comma-joined keys of the messages checked for AI analysis; startAiAnalysis builds it and
     * GetMessageContentsThread sends it.
     */
    private String msgKeys;
    private TextView nicknameTV;
    private TextView otherInfoTV;
    private TextView paidStatusNameTV;
    private RelativeLayout patientDetailIV;
    /**
     * Patient sex, age and marriage, each prefixed with a space, sent along with the checked
     * messages.
     */
    private String patientInfo;
    private ProgressBar pb2;
    private DialogSelect privacyDialog;
    /**
     * Parsed extension JSON of a quoted custom message; it is attached as params in the quote
     * block of the next text message.
     */
    private JSONObject quoteExtJson;
    /**
     * Non-null while a quote is pending; sendText attaches the quote fields and then clears this
     * field.
     */
    private Message quoteMsg;
    private String quoteType;
    private String quoteTypeName;
    /**
     * Doctor side of the session-record lookup. It is the logged-in doctor in a single chat and
     * the group's doctor in a group, so getChatVO finds the record the group owner holds.
     */
    private String realDoctorNo;
    private Integer rewardChatTimes;
    /**
     * Order id of the gift message the context menu was last built for. When it is not blank,
     * deleteMsg refunds that order instead of deleting locally.
     */
    private String rewardOrderId;
    private RelativeLayout rlConsultTip;
    private RelativeLayout rlCountDown;
    private RelativeLayout rlCountDownParent;
    private ScrollView scrollView;
    private String sendDate;
    private SharedPreferences sharedata;
    private String sheetMsgKey;
    private DialogAddChatHours startChatDialog;
    private float startY;
    /**
     * Template chosen for deletion; deleteMsgTempById sends it, and afterDelQuickReplySuccess
     * matches it against template ids as text.
     */
    private String templateId;
    private DialogMsgOptV2 tipsDialog;
    private String titleStr;
    /**
     * Type and order number of the pending to-do chosen by gotoByPriority; a click on the to-do
     * bar opens it through gotoOrderDetail.
     */
    private String todoOrderNo;
    private String todoOrderType;
    private TextView todoTV;
    private TextView tvAdd;
    private TextView tvCancel;
    private TextView tvChatRemind;
    private TextView tvConsultation;
    private TextView tvCountDownLabel;
    private TextView tvDiagnosis;
    private TextView tvReply;
    private TextView tvRewardChatTimes;
    private TextView tvStartChat;
    private String voiceToken;
    /**
     * Shared result of parseDrugFromJson. Each call clears it first, and the list is then attached
     * to the draft prescription.
     */
    List<Drug> drugList = new ArrayList<>();
    /**
     * Set by resetMsgPosition to one past the position it receives.
     */
    private Integer msgPosition = 0;
    /**
     * 1 for a video call and 0 for a voice call. onActivityResult for code 14 sets it from the
     * chosen option, and the call threads send it.
     */
    private Integer vedioModel = 0;
    private Double answerPrice = 0.0;
    /**
     * Set to 15 whenever a countdown starts and lowered by one on each tick.
     */
    private int showEndLabel = 0;
    /**
     * True once the patient has at least one cached tag; initPatientTags then stops rereading
     * tags.
     */
    private boolean existTags = false;
    /**
     * Lets onResume refresh the consult bar and the tags. onCreate turns it off for the
     * ananfordoctor chat and for private-doctor accounts.
     */
    private boolean showConsult = true;
    /**
     * End time of the session as text. parseCountDown turns it into the countdown parts, and it is
     * emptied when a chat ends.
     */
    private String endTime = "";
    /**
     * Set when the end time is unknown or the remaining days have run out, so the next
     * initPatientTags restarts the countdown from a fresh record.
     */
    private boolean resetCountDown = false;
    /**
     * Hours chosen in the start-chat dialog, which startChatThread sends as hours; it is 2 until a
     * choice is made.
     */
    private Integer addChatHours = 2;
    private String orderNo = "";
    private ChatVO chatvo = null;
    /**
     * Referral record type to open once the doctor profile arrives; afterLoadDoctorSuccess uses it
     * and then clears it.
     */
    private String loadDoctorForFunc = "";
    /**
     * -1 means the session has no message cap. Any other value enables the remaining-messages
     * label and the gift-messages menu entry.
     */
    private Integer chatTimes = -1;
    private Integer chatRemainTimes = -1;
    /**
     * 1 when the patient is blacklisted; the input row is then replaced by a restore button.
     */
    private Integer blackList = 0;
    /**
     * 1 when the session is marked for later. It is set to null before un-marking, so
     * doctorHandleLaterThread leaves the flag out of the request.
     */
    private Integer handleLater = 0;
    private List<MenuItem> menuItems = new ArrayList<>();
    private SwipeListView lvAnswer = null;
    private HorizontalListView groupLV = null;
    /**
     * True until the first history page is shown; that page jumps to the bottom. Later pages
     * smooth-scroll to the position just past the rows they added. A live message sets the field
     * back to true.
     */
    private boolean firstShow = true;
    private boolean hideMenu = false;
    private boolean showMedicalService = false;
    private Integer vip = 0;
    /**
     * Availability code of the session as getChatAvail reads it. A value at or below 0 shows the
     * restart button, 10 shows the input without a timer, and 2 shows the input with the countdown
     * timer.
     */
    private Integer chatAvail = 2;
    private Integer phoneCallNum = 0;
    private String phoneCallOrderNo = "";
    private String secretPrice = "";
    private String secretTips = "";
    private String secretNum = "";
    /**
     * When 1, afterDelPrescriptionSuccess opens the prescription editor with pp once the server
     * delete returns.
     */
    private Integer toEditPre = null;
    /**
     * Patient account used by every patient request. It is identify in a single chat, the group's
     * patient in an assistant group, and stays empty in T and D groups.
     */
    private String patientAccountNo = "";
    private String groupNo = "";
    private String chatType = "";
    private String groupType = "";
    /**
     * True only for groups whose number starts with T or D; assistant groups are laid out like a
     * single chat.
     */
    private boolean showAsGroup = false;
    private Integer isAssistant = 0;
    /**
     * Taken from the cached doctor profile and passed to ChatAdapter; it is 0 when missing.
     */
    private Integer openAssistant = 0;
    private String chatFromType = "";
    private boolean mFirstIn = true;

    /**
     * Registered for the IM connected action; it only records the context it receives.
     */
    public class IMReloginSuccessBroadcastReceiver extends BroadcastReceiver {
        private Context context;
        private final String TAG = "IMReloginSuccessBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
        }
    }


    /**
     * Handles the revoke broadcast by forwarding the message id to MyHandler, so the list change
     * runs on the main thread.
     */
    public class IMRevokeMessageBroadcastReceiver extends BroadcastReceiver {

        private Context context;
        private final String TAG = "IMRevokeMessageBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
            // The id may be null or a comma-separated list; revokeMsgById ignores blank input and
            // splits the rest.
            String imMsgId = intent.getStringExtra("imMsgId");
            // 303: the handler marks the message with this id as revoked
            android.os.Message message = handler.obtainMessage(303);
            message.getData().putString("imMsgId",imMsgId);
            handler.sendMessage(message);
        }
    }

    /**
     * On a call invitation, brings the app to the front when it is in the background or the screen
     * is off. It then stores the call's extension JSON and schedules the accept screen through
     * startToCallActivity.
     */
    public class VedioCallReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG,"通话邀请");
            if(!MyApplication.getInstance().isForeground() || !SystemUtils.isScreenOn(context)){
                Log.e(TAG,"isScreenOn false");
                SystemUtils.setTopApp(context);
            }else{
                Log.e(TAG,"isScreenOn true");
            }
            callingExtJson = intent.getStringExtra("extJson");
            startToCallActivity();
        }
    }


    /**
     * Closes the screen when the group the doctor was removed from is the one shown; an empty or
     * missing group number is ignored.
     */
    private class KickedGroupReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String kickGroupNo = intent.getStringExtra("kickGroupNo");
            if(UtilString.isNotBlank(kickGroupNo) && groupNo != null && kickGroupNo.equals(groupNo)){
                finish();
            }
        }
    }

    /**
     * Refreshes the title after tags change for the patient shown. The patient is matched either
     * by identify or by the sender of the session record.
     */
    private class PatientUpdateTagReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // This local shadows the field of the same name; getPatient below still reads the
            // field.
            String patientAccountNo = intent.getStringExtra("patientAccountNo");
            if(UtilString.isNotBlank(patientAccountNo) ){
                if(patientAccountNo.equals(identify) || (chatvo != null && chatvo.getFromAccountNo().equals(patientAccountNo))){
                    patient = getPatient();
                    if (patient == null)
                        return;
                    initPageTitle();
                }
            }
        }
    }

    /**
     * Restores the title text after the typing indicator. showMessage reposts this 3 seconds after
     * each typing signal, so the indicator lasts until the signals stop.
     */
    private Runnable resetTitle = new Runnable() {
        @Override
        public void run() {
            ((TextView) findViewById(R.id.title_tv)).setText(titleStr);
        }
    };

    /**
     * Maps request codes to success toasts. This activity's own requests use codes 3 and 100, and
     * of those only 100 has a toast here.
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


    /**
     * Starts the chat for a peer; onCreate reads identify, type and toAccountType back from the
     * intent.
     */
    public static void navToChat(Context context, String identify, int type ,String toAccountType) {
        SharedPreferences sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", identify);
        intent.putExtra("type", type);
        intent.putExtra("toAccountType",toAccountType);
        context.startActivity(intent);
    }

    /**
     * Created in onCreate before any thread can post to it. Background threads, the input panel
     * and the adapter all deliver their work through it.
     */
    private  MyHandler handler;

    private String appVersion;

    private String doctorName;

    protected List<ViewVO> viewVOList = new ArrayList<>();

    /**
     * Countdown parts that parseCountDown fills and startCountDown lowers.
     */
    private long days = 0;
    private long hours = 0;
    private long minutes = 0;
    private long seconds = 0;

    private Patient patient;


	/**
	 * Builds the whole screen. It reads the login, resolves whether this is a group or a single
	 * chat, creates the presenter, loads the cached patient, doctor and session record, and then
	 * starts the background loads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is set first because the dialogs, preferences and receivers below all use it.
		context = this;
		// Has to run before setContentView; Android throws if a window feature is requested after
		// the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_chat);
		// A failure to tint the status bar is ignored, so the chat still opens.
		try{
			StatusBarUtil.setStatusBarMode(this,true, R.color.white) ;
		}catch(Exception e){
		}
		// Opens the local database at schema version 4, with FinalDbUpdateListener passed as its
		// update listener.
		finalDb = FinalDb.create(MyApplication.getInstance(),"ananjiayouhaoyi.db",true,4,new FinalDbUpdateListener());

		handler=new MyHandler(this);

		// Any failure leaves recorder null, and the voice methods check for that.
		try {
			recorder=new RecorderUtil();
		}catch(Exception e){
		}

		actualPatientList = new ArrayList<ActualPatient>();

		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

		// Account number of the logged-in doctor. Every cache key, query and request below uses
		// it, and it is empty when no login is stored.
		doctorAccountNo= sharedata.getString("loginname", "");

		// Per-account flag. An assistant gets no revoke or refund items on prescription and gift
		// messages.
		isAssistant= sharedata.getInt("user_is_assistant_" + doctorAccountNo, 0);
		
		// Each receiver is created and registered once, behind its null check, and onDestroy tears
		// it down.
		if (kickedGroupReceiver == null) {
			kickedGroupReceiver = new KickedGroupReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.group.kicked");
			ContextCompat.registerReceiver(this, kickedGroupReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (patientUpdateTagReceiver == null) {
			patientUpdateTagReceiver = new PatientUpdateTagReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("patient.update.tag.success");
			ContextCompat.registerReceiver(this, patientUpdateTagReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (reloginSuccessBroadcastReceiver == null) {
			reloginSuccessBroadcastReceiver = new IMReloginSuccessBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.im.connected.success");
			ContextCompat.registerReceiver(this, reloginSuccessBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}

		if (imRevokeMessageBroadcastReceiver == null) {
			imRevokeMessageBroadcastReceiver = new IMRevokeMessageBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("action.revoke.im.message");
			ContextCompat.registerReceiver(this, imRevokeMessageBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		
		// 注册 音频广播接收器
		vedioCallReceiver = new VedioCallReceiver();
		// Registered without a null guard, unlike the receivers above; onDestroy unregisters it as
		// well.
		IntentFilter vedioCallfilter = new IntentFilter();
		vedioCallfilter.addAction("com.cyvonor.vedio.call");
		ContextCompat.registerReceiver(this, vedioCallReceiver, vedioCallfilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		// Defaults to the logged-in doctor; group chats replace it with the group's doctor below.
		realDoctorNo=doctorAccountNo;
		// Profile cached as JSON under "doctor" plus the account. If it is missing or malformed,
		// currDoctor stays null and openAssistant stays 0.
		String json = sharedata.getString("doctor" + doctorAccountNo, "");
		if (!json.equals("")) {
			Gson gson = new Gson();
			try {
				currDoctor = gson.fromJson(json, Doctor.class);
				openAssistant=currDoctor.getOpenAssistant();
				if(openAssistant==null){
					openAssistant=0;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
		nicknameTV = findViewById(R.id.title_tv);
		otherInfoTV = findViewById(R.id.tv_other);
		// The title uses a fake-bold paint instead of a bold typeface.
		TextPaint tp = nicknameTV.getPaint();  
		tp.setFakeBoldText(true);
		
		// Normalised to an empty string so the startsWith checks below never see null.
		identify = getIntent().getStringExtra("identify");
		if (identify == null) {
			identify = "";
		}
		toAccountType=getIntent().getStringExtra("toAccountType");
		hideMenu=getIntent().getBooleanExtra("hideMenu", false);
		
		type = getIntent().getIntExtra("type", 1);

		// Looks up a session record in which identify is either the group number or one side of
		// the doctor's conversation. If that record names a group, the screen switches to that
		// group. Example: opening with a patient account whose record has group number G sets type
		// 2 and identify G.
		ChatVO chatVO=getChatVO(identify,doctorAccountNo,doctorAccountNo);
		if(chatVO!=null&&UtilString.isNotBlank(chatVO.getGroupNo())){
			type=2;
			identify=chatVO.getGroupNo();
		}

		// Group numbers starting with T are team groups and those starting with D are doctor
		// groups; both are shown as groups with the compact title. Any other group is an assistant
		// group and is laid out like a single chat.
		if (type == 2) {// 群组类型
			if (identify.startsWith("T")) {
				groupType="team";
				showAsGroup=true;
				//正常群组
				initGroupTitleLayout();
			}else if(identify.startsWith("D")){
				groupType="doctor";
				showAsGroup=true;
				//正常群组
				initGroupTitleLayout();
			}else{
				groupType="assistant";
				showAsGroup=false;
				//群助手
			}
		}

		// Created only after identify and type are final, because the presenter is bound to that
		// conversation; initView starts it later.
		presenter = new ChatPresenter(this, identify, type);
		
		if (type == 2) {
			//群组
			ChatGroup group=getChatGroup(identify,doctorAccountNo);
			if(group!=null){
				nicknameTV.setText(group.getName()+"("+group.getMemberNum()+")");
				groupName=group.getName();
				groupNo=group.getAccountNo();
				realDoctorNo=group.getDoctorAccountNo();

				if (groupType.equals("assistant")) {
					//群助手
					patientAccountNo=group.getPatientAccountNo();
					patient = getPatient();
					if (patient == null) {
						// Fetches the patient asynchronously only when it is not cached; the reply
						// arrives through onSuccess.
						loadPatientInfo(patientAccountNo);
					}
				}

			}
			loadGroupThread(identify,doctorAccountNo);
		}else{
			//非群组
			patientAccountNo=identify;

			// A doctor peer is fetched only when it is not cached. loadDoctorForFunc is cleared so
			// that the reply only refreshes the header.
			if(toAccountType!=null&&toAccountType.equals("doctor")){
				Doctor doctor=getLocalDoctor(patientAccountNo);
				if(doctor==null){
					loadDoctorForFunc="";
					new loadDoctorInfoThread().start();
				}
			}else{
				// For a patient, the cached record is used at once and a fresh copy is always
				// requested; afterLoadAccountInfoSuccess writes the copy back only if something
				// changed.
				if (patient == null) {
					patient = getPatient();
					loadPatientInfo(patientAccountNo);
				}
			}
		}

		// The price is stored as text; a blank or unparsable value leaves answerPrice at 0.0.
		String price=sharedata.getString("answerPrice_" + doctorAccountNo, "");
		if(!TextUtils.isEmpty(price)){
			try{
				answerPrice=Double.parseDouble(price);
			}catch(NumberFormatException e) {
				e.printStackTrace();
			}
		}


		// Session record for this patient and the session's doctor. It is read before initView
		// because the adapter needs vip and the countdown needs chatAvail.
		chatvo=getChatVO(patientAccountNo,realDoctorNo,doctorAccountNo);
		if(chatvo!=null){
			vip=chatvo.getVip();
			chatRemainDays = chatvo.getChatRemainDays();
			chatFromType=chatvo.getFromAccountType();
			getChatAvail();
		}

		initView();
		new loadVoiceRecognitionAccessTokenThread().start();

		// Any non-null account other than ananfordoctor, including the empty account of T and D
		// groups, loads tags, refreshes the session record from the server and starts the
		// countdown; showConsult then allows the consult bar.
		if (patientAccountNo != null&&!patientAccountNo.equals("ananfordoctor")) {
			// 单聊
			showPatientTags();// 展示患者标签

			new loadChatVOThread().start();//加载聊天存档
			availChatStartCountDown();//加载聊天有效期倒计时器
			showConsult = true;
		} else {
			// 群聊
			showConsult = false;
		}
		
		// Private-doctor accounts never show the consult bar, whichever branch ran above.
		if(isPrivateDoctor()){
			showConsult=false;
		}

		// Marks the conversation read on the server in the background.
		updateChatUnReadStatus();
		
		// Shows the one-time notice about the changed menu.
		showChatTips();
	}


	/**
	 * Also runs through code 402 one second after each live message is shown, so messages that
	 * arrive while the screen is open get marked read as well. A failure to start the thread is
	 * ignored.
	 */
	private void updateChatUnReadStatus(){
		try {
			new updateUnreadThread().start();
		}catch (Exception e) {
		}
	}


	/**
	 * Group titles have no subtitle line, so the title row loses its margins and fills its parent
	 * height.
	 */
	private void initGroupTitleLayout() {
		RelativeLayout title_rl=findViewById(R.id.rl_title);
		ViewGroup.LayoutParams layoutParams= title_rl.getLayoutParams();
		((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0,0,0,0);
		layoutParams.height=ViewGroup.LayoutParams.MATCH_PARENT;
		title_rl.setLayoutParams(layoutParams);
		otherInfoTV.setVisibility(View.GONE);
	}


	/**
	 * Fetches the patient's pending to-dos; afterLoadGroupNum receives the reply through code 107.
	 */
	private void checkToDoNum(){
		new GetOrderNumThread().start();
	}


	/**
	 * Runs each time the screen comes back to the front.
	 */
	@Override
	protected void onResume() {
		try {
			checkToDoNum();
			// A call that arrived while the screen was not in front is picked up here once.
			// Clearing it stops the next resume from opening the same call again.
			if (UtilString.isNotBlank(MyApplication.getInstance().getCallInfo())) {
				callingExtJson=MyApplication.getInstance().getCallInfo();
				startToCallActivity();
				MyApplication.getInstance().setCallInfo(null);
			}

			// Re-reads the consult bar and the session state on every resume, because other
			// screens can change the session record.
			if(showConsult){
				initConsultTipView();
				initPatientTags();//加载患者标签
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try {
			// 如果已经被踢下线就退出
			if (V2TIMManager.getInstance().getLoginStatus()== V2TIMManager.V2TIM_STATUS_LOGINED) {
			} else {
				finish();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onResume();
	}


	/**
	 * Reads the cached patient for the current patientAccountNo and returns the first row, or
	 * null. Single quotes are doubled, so an account such as O'Neil becomes O''Neil inside the
	 * literal. A null account is compared as the text null.
	 */
	private Patient getPatient() {
		// 转义单引号，防止拼接查询条件被注入
		String accountNo = patientAccountNo == null ? null : patientAccountNo.replace("'", "''");
		List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "accountNo='"+accountNo+"'");
		if (patientList != null && patientList.size() > 0) {
			return patientList.get(0);
		}else{
			return null;
		}
	}


	/**
	 * Same lookup as getPatient, but for an arbitrary account; used for group members.
	 */
	private Patient getPatientV2(String patientAccountNo) {
		String accountNo = patientAccountNo == null ? null : patientAccountNo.replace("'", "''");
		List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "accountNo='"+accountNo+"'");
		if (patientList != null && patientList.size() > 0) {
			return patientList.get(0);
		}else{
			return null;
		}
	}

	/**
	 * Looks up a cached doctor by account with the same quote doubling and returns the first row,
	 * or null.
	 */
	private Doctor getDoctor(String doctorAccountNo) {
		String accountNo = doctorAccountNo == null ? null : doctorAccountNo.replace("'", "''");
		List<Doctor> list = finalDb.findAllByWhere(Doctor.class, "accountNo='"+accountNo+"'");
		if (list != null && list.size() > 0) {
			return list.get(0);
		}else{
			return null;
		}
	}


	/**
	 * True only when the cached profile JSON has assistant equal to 1. An empty or unparsable
	 * profile, or a missing key, gives false.
	 */
	private boolean isPrivateDoctor(){
		//选择私有医生
		String privateDoctor = sharedata.getString("doctor"+doctorAccountNo, "");
		JSONObject privateDoctorObject = null;
		try {
			privateDoctorObject = new JSONObject(privateDoctor);
			if(privateDoctorObject.has("assistant") && privateDoctorObject.getInt("assistant") == 1){
				return true;
			}else{
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}


    /**
     * Binds the views, creates the adapter over messageList and starts the presenter. It relies on
     * patient, chatvo, identify and groupType having been set by onCreate.
     */
    private void initView() {
        loadingDialog = new DialogLoading(context);
        mData = new ArrayList<>();
        groupId1List = new ArrayList<>();
        groupId2List = new ArrayList<>();
        scrollView = this.findViewById(R.id.sv_root);
        loadingTV = this.findViewById(R.id.tv_loading);
        chatTitleLL = this.findViewById(R.id.chat_title);
        input = this.findViewById(R.id.input_panel);

        // The input panel reports sends back through ChatView and receives the handler, so its
        // menu entries can post codes to MyHandler.
        input.setChatView(this);
        input.initHandler(handler);
        input.setShowAsGroup(showAsGroup);
        input.setGroupType(groupType);
        input.initMenu(toAccountType);
        // One fixed account number has the AI menu hidden; every other account sees it.
        if (doctorAccountNo.equals("18755012")) {
            input.showAIMenu(false);
        } else {
            input.showAIMenu(true);
        }
        //监听键盘事件
        SoftKeyBroadManager.SoftKeyboardStateListener softKeyboardStateListener = new SoftKeyBroadManager.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                scrollToBottom(scrollView, listView);
            }

            @Override
            public void onSoftKeyboardClosed() {
                scrollToBottom(scrollView, listView);
            }
        };
        RelativeLayout screenRL = this.findViewById(R.id.root);
        SoftKeyBroadManager softKeyBroadManager = new SoftKeyBroadManager(screenRL);
        //添加状态监听
        softKeyBroadManager.addSoftKeyboardStateListener(softKeyboardStateListener);


        //监听返回按钮
        gobackIV = findViewById(R.id.toback);
        gobackIV.setOnClickListener(ChatActivity.this);
        //查看患者详情
        patientDetailIV = findViewById(R.id.add_patient);
        patientDetailIV.setOnClickListener(ChatActivity.this);

        todoTV = findViewById(R.id.tv_confirm_ms);


        ImageView patientIconIV = findViewById(R.id.iv_patient);
        ImageView doctorIconIV = findViewById(R.id.iv_doctor);
        ImageView groupIconIV = findViewById(R.id.iv_group);

        moreTV = findViewById(R.id.rl_more_text);
        moreRL = findViewById(R.id.rl_more);
        // The label and the action follow aiAnalysis. In normal mode the button opens the patient
        // record; in selection mode it leaves selection.
        moreRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aiAnalysis == 0) {
                    gotoPatientRecord();
                } else if (aiAnalysis == 1) {

                    cancelAIAnalysis();
                }
            }
        });
        rlConsultTip = findViewById(R.id.rl_consult_tip);
        rlConsultTip.setOnClickListener(this);

        buyDrugRL = findViewById(R.id.rl_buy_drug);
        buyDrugRL.setOnClickListener(this);
        buyDrugMemoTV = findViewById(R.id.tv_buy_drug_memo);

        msConfirmRL = findViewById(R.id.rl_confirm_ms);
        msConfirmRL.setOnClickListener(this);
        tvStartChat = findViewById(R.id.tv_startchat);
        tvStartChat.setOnClickListener(this);

        handleChatTV = findViewById(R.id.tv_handel_chat);

        aiAnalysisMenuRL = this.findViewById(R.id.rl_ai_analysis_menu);
        aiAnalysisMenuRL.setOnClickListener(this);

        llInput = this.findViewById(R.id.ll_input);
        llTextInput = this.findViewById(R.id.ll_text_input);
        inputLineView = this.findViewById(R.id.view_input_line);

        tvCountDownLabel = this.findViewById(R.id.tv_countdown_label);
        rlCountDown = this.findViewById(R.id.rl_countdown);
        rlCountDown.setOnClickListener(this);

        tvChatRemind = this.findViewById(R.id.tv_chat_remind);

        rlCountDownParent = this.findViewById(R.id.rl_countdown_parent);


        chatTimerLL = this.findViewById(R.id.ll_chat_timer);

        // Visibility is decided in three passes, and each pass overrides the one before: the
        // ananfordoctor chat, then doctor peers, then T or D groups. Reordering the passes changes
        // which icons remain visible.
        if (patientAccountNo != null && patientAccountNo.equals("ananfordoctor")) {
            patientDetailIV.setVisibility(View.VISIBLE);
            patientIconIV.setVisibility(View.VISIBLE);
            groupIconIV.setVisibility(View.GONE);
            moreRL.setVisibility(View.GONE);
            otherInfoTV.setText("4000000000");
            rlCountDownParent.setVisibility(View.GONE);
        } else {
            moreRL.setVisibility(View.VISIBLE);
            patientIconIV.setVisibility(View.GONE);
            groupIconIV.setVisibility(View.GONE);
            patientDetailIV.setVisibility(View.GONE);

        }

        if (toAccountType != null && toAccountType.equals("doctor")) {
            patientDetailIV.setVisibility(View.VISIBLE);
            patientIconIV.setVisibility(View.GONE);
            doctorIconIV.setVisibility(View.VISIBLE);
            groupIconIV.setVisibility(View.GONE);
            rlConsultTip.setVisibility(View.GONE);
            buyDrugRL.setVisibility(View.GONE);
            moreRL.setVisibility(View.GONE);
            rlCountDownParent.setVisibility(View.GONE);
        } else {
            patientDetailIV.setVisibility(View.VISIBLE);
        }

        if (identify.startsWith("T") || identify.startsWith("D")) {
            moreRL.setVisibility(View.GONE);
            patientIconIV.setVisibility(View.GONE);
            doctorIconIV.setVisibility(View.GONE);
            groupIconIV.setVisibility(View.VISIBLE);
            patientDetailIV.setVisibility(View.VISIBLE);

        }

        // An avatar value without http is treated as a path and prefixed with the image host; for
        // example, a stored /a.png becomes the host followed by /a.png.
        String faceUrlSDKStr = "IMUserFaceUrl_" + doctorAccountNo;
        String doctorIconUrl = sharedata.getString(faceUrlSDKStr, "");
        String patientIconUrl = "";
        if (patient != null && !TextUtils.isEmpty(patient.getPic())) {
            patientIconUrl = patient.getPic();
            if (patientIconUrl.indexOf("http") < 0) {
                patientIconUrl = "https://image.clinic-host.example" + patientIconUrl;
            }
        }
        if (doctorIconUrl.indexOf("http") < 0) {
            doctorIconUrl = "https://image.clinic-host.example" + doctorIconUrl;
        }

        // A value that starts with the image host but has the other host's address later in it
        // loses the image-host prefix, which leaves that inner address.
        if (doctorIconUrl != null && doctorIconUrl.startsWith("https://image.clinic-host.example") &&
                doctorIconUrl.indexOf("https://m.clinic-host.example") > 0) {
            doctorIconUrl = doctorIconUrl.replace("https://image.clinic-host.example", "");
        }

        if (chatvo != null) {
            vip = chatvo.getVip();
        }
        // The adapter gets the handler, so item views can post codes to MyHandler. It also gets
        // both avatar URLs, vip and openAssistant.
        adapter = new ChatAdapter(this, R.layout.item_message, messageList, doctorIconUrl, patientIconUrl, vip, handler, openAssistant);
        listView = (MyListView) this.findViewById(R.id.list);
        listView.setAdapter(adapter);
        // Only tracks the visible range into mStart and mEnd; firstItem mirrors the first visible
        // row.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstItem = firstVisibleItem;
                mStart = firstVisibleItem;
                mEnd = firstVisibleItem + visibleItemCount;
            }
        });

        // 设置下拉刷新回调
        listView.setOnRefreshListener(new MyListView.IPullDownRefreshService() {
            @Override
            public void onPullDownRefresh() {
                //下拉加载历史聊天信息
                if (presenter.getLastMsg() == null || listView.getFirstVisiblePosition() != 0) {
                    listView.setPullDownFinish();
                } else {
                    presenter.getMessage();
                }
            }

            @Override
            public void onLoadMore() {

            }

        });
        // 因为ListView使用的是系统的ContextMenu，而它调用的是Activity的onCreateContextMenu，所以这里需要注册一下
        registerForContextMenu(listView);

        // Groups clear the subtitle; single chats set the title from the patient or the doctor.
        if(showAsGroup){
            otherInfoTV.setText("");
        } else {
            initPageTitle();
        }

        voiceSendingView = this.findViewById(R.id.voice_sending);
        // The hideMenu intent extra hides the input's more panel.
        input.hideMorePanel(hideMenu);

        // If starting the presenter or marking messages read fails, addSystemError reports it to
        // the server and then finishes the activity and exits the process.
        try {
            presenter.start();
            presenter.readMessages();
        }catch (Exception e){
            addSystemError();
            try{
                finish();
            }catch (Exception e2){}
        }
    }


    /**
     * The title is the patient name plus the memo in brackets, cut to 15 characters plus "..."
     * when longer. Example: a 12-character name with a 6-character memo gives 20 characters, shown
     * as the first 15 followed by "...". A blank result falls back to identify. Without a cached
     * patient the cached doctor's name is used, and any error leaves the title unchanged.
     */
    private void initPageTitle(){
        try {
            String title = "";
            if (patient != null) {
                title = patient.getFullName();
                if (!UtilString.isBlank(patient.getMemo())) {
                    title = title + "(" + patient.getMemo() + ")";
                }
                if (title.length() > 15) {
                    title = title.substring(0, 15) + "...";
                }
                if (UtilString.isBlank(title)) {
                    title = identify;
                }
            } else {
                Doctor doctor = getLocalDoctor(identify);
                if (doctor != null) {
                    title = doctor.getName();
                }
            }
            nicknameTV.setText(title);
        }catch (Exception e){}
    }


    /**
     * Re-reads the session record. When the session is available, it parses the end time and
     * starts the per-second countdown; with no record there is no countdown.
     */
    private void availChatStartCountDown() {
        chatvo = getChatVO(patientAccountNo, realDoctorNo, doctorAccountNo);
        if (chatvo != null) {
            endTime = chatvo.getEndTime();
            chatRemainDays = chatvo.getChatRemainDays();

            getChatAvail();
            if (chatAvail > 0) {
                parseCountDown(endTime);
                showEndLabel = 15;
                // chatAvail is above 0 here, and every tick message carries this value along.
                startCountDown(chatAvail);
            }
        }
    }


    /**
     * One tick of the session countdown. Code 6 drives it once a second and carries the same avail
     * value each time.
     */
    private void startCountDown(int avail) {

        // Multi-day sessions show a remaining-time label once and stop ticking. When UtilDate
        // returns nothing, the label falls back to the remaining days; for example, 3 gives 剩余3天.
        if (chatRemainDays != null && chatRemainDays > 0) {
            String endTimeDescLabel = UtilDate.getCountDownInfoV2(endTime);
            if (UtilString.isBlank(endTimeDescLabel)) {
                endTimeDescLabel = "剩余" + chatRemainDays + "天";
            }
            tvCountDownLabel.setText(endTimeDescLabel);
            return;
        }

        // Once all parts are zero nothing is rescheduled, so the countdown stops. The end label is
        // written only when the session is no longer available.
        if (days == 0 && hours == 0 && minutes == 0 && seconds == 0) {
            if (avail <= 0) {
                tvCountDownLabel.setText("结束会话");
            }
            return;
        }

        showEndLabel--;

        // Borrowing works down the units: 0 d 1 h 0 m 0 s becomes 0 d 0 h 59 m 59 s, shown as
        // 00:59:59.
        seconds--;
        if (seconds < 0) {
            minutes--;
            seconds = 59;
        }

        if (minutes < 0) {
            hours--;
            minutes = 59;
        }

        if (hours < 0) {
            days--;
            hours = 23;
        }

        // Only reached when the parts started out negative, which happens when the end time had
        // already passed. Example: a parse 5 s after the end gives 0 d 0 h 0 m -5 s; the borrows
        // then drive days to -1, and the label shows the session as ended.
        if (days < 0) {
            days = 0;
            hours = 0;
            minutes = 0;
            seconds = 0;

            tvCountDownLabel.setText("会话已结束");
            return;
        }

        String remainAuditTxt = genCountDownLabel();

        tvCountDownLabel.setText(remainAuditTxt);
        // 每秒刷新一次倒计时
        android.os.Message msg = handler.obtainMessage(6);
        // The same avail value goes into the next tick, posted one second later, which keeps the
        // countdown running.
        msg.getData().putInt("avail", avail);
        handler.sendMessageDelayed(msg, 1000);
    }


    /**
     * Splits the gap between the end time and now into days, hours, minutes and seconds by integer
     * division. Example: a gap of 90061000 ms gives 1 d, 1 h, 1 min and 1 s. An empty end time
     * keeps the previous values, and a parse failure is only logged.
     */
    private void parseCountDown(String endTimeStr) {
        try {

            if (Util.isEmpty(endTimeStr)) {
                return;
            }
            // Negative once the end time has passed; the parts then come out as zero or negative.
            long diffMilSec = UtilDate.stringToDate(endTimeStr, UtilDate.SOMEDATEANDTIME_EN).getTime() - new Date().getTime();

            days = diffMilSec / (1000 * 60 * 60 * 24);
            hours = (diffMilSec - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            minutes = (diffMilSec - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
            seconds = (diffMilSec - days * (1000 * 60 * 60 * 24)
                    - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / (1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Formats hours:minutes:seconds with two-digit zero padding; for example, 3, 5 and 9 give
     * 03:05:09. Days are not shown, and a negative part is left out together with its separator.
     */
    private String genCountDownLabel() {
        String remainAuditTxt = "";
        if (hours >= 0) {
            remainAuditTxt = remainAuditTxt + (hours < 10 ? "0" : "") + hours + ":";
        }

        if (minutes >= 0) {
            remainAuditTxt = remainAuditTxt + (minutes < 10 ? "0" : "") + minutes + ":";
        }

        if (seconds >= 0) {
            remainAuditTxt = remainAuditTxt + (seconds < 10 ? "0" : "") + seconds;
        }
        return remainAuditTxt;
    }


    /**
     * Refreshes the input row and the header from the session record on resume and after each
     * record load. Groups shown as groups are skipped.
     */
    private void initPatientTags() {
        if (showAsGroup) {
            return;
        }
        chatvo = getChatVO(patientAccountNo, realDoctorNo, doctorAccountNo);

        // A blank toAccountType means a patient chat. Otherwise the peer is a doctor, and only the
        // header is refreshed.
        if(UtilString.isBlank(toAccountType)){
            if (chatvo != null) {
                chatRemainDays = chatvo.getChatRemainDays();

                // A blacklisted patient takes priority over every availability state.
                if (blackList != null && blackList == 1) {
                    tvStartChat.setText("已拉黑患者，移出黑名单");
                    tvStartChat.setVisibility(View.VISIBLE);
                    llTextInput.setVisibility(View.GONE);
                } else {

                    endTime = chatvo.getEndTime();
                    chatAvail = chatvo.getAvail();
                    if (chatAvail == null) {
                        chatAvail = 0;
                    }

                    chatTimerLL.setVisibility(View.GONE);
                    // A closed session gets the restart button, and code 10 opens the input
                    // without a timer. Any other open code opens the input, and code 2 also shows
                    // the countdown row except in the ananfordoctor chat.
                    if (chatAvail <= 0) {
                        initRestartBtnStatus();
                        llTextInput.setVisibility(View.GONE);
                    } else if (chatAvail == 10) {
                        tvStartChat.setVisibility(View.GONE);

                        llTextInput.setVisibility(View.VISIBLE);
                        input.initEditText();
                    } else {
                        tvStartChat.setVisibility(View.GONE);
                        llTextInput.setVisibility(View.VISIBLE);
                        input.initEditText();
                        if (chatAvail == 2) {
                            if (patientAccountNo.equals("ananfordoctor")) {
                                rlCountDownParent.setVisibility(View.GONE);
                            } else {
                                chatTimerLL.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                }
            }

            // Tags are reread only until some exist; after that existTags stays true.
            if (!existTags) {
                showPatientTags();
            }

            // Set when the countdown could not run earlier. The flag is cleared first, so one
            // request restarts the countdown exactly once.
            if (resetCountDown) {
                resetCountDown = false;
                availChatStartCountDown();
            }
        }else{
            // Uses the cached doctor when there is one and fetches it otherwise; the fetch ends in
            // showOtherInfo as well.
            Doctor doctor = getLocalDoctor(identify);
            if(doctor != null){
                showOtherInfo(doctor);
            }else{
                loadDoctorInfoThread loadDoctorInfoThread = new loadDoctorInfoThread();
                loadDoctorInfoThread.start();
            }

        }
    }


    /**
     * Shows the doctor's name as the title and "department professional" as the subtitle, each
     * part only when it is not blank. A null doctor clears the subtitle.
     */
    private void showOtherInfo(Doctor doctor){
        if (showAsGroup) {
            return;
        }
        String otherInfo = "";
        if(doctor != null){
            if(!UtilString.isBlank(doctor.getDepartmentName())){
                otherInfo = doctor.getDepartmentName();
            }

            if(!UtilString.isBlank(doctor.getProfessional())){
                otherInfo += " "+ doctor.getProfessional();
            }

            nicknameTV.setText(doctor.getName());
        }

        otherInfoTV.setText(otherInfo);
    }


    /**
     * Builds the tag names joined with 、 but only uses the result to set existTags, which stays
     * false when the patient has no tags.
     */
    private void showPatientTags(){
        try {
            List<DoctorPatientTag> tags = getDoctorPatientTags();
            String tagApps = "";
            if (tags != null && tags.size() > 0) {
                String firstTagName = tags.get(0).getTagName();
                String lastTagName = tags.get(tags.size() - 1).getTagName();

                // Tags come back newest first, so walking from the end lists them oldest first.
                for (int index = tags.size()-1; index >= 0; index--) {
                    DoctorPatientTag doctorPatientTag = tags.get(index);
                    if (tagApps.equals("")) {
                        tagApps = doctorPatientTag.getTagName();
                    } else {
                        tagApps = tagApps + "、"
                                + doctorPatientTag.getTagName();
                    }
                }
            }

            if (Util.isEmpty(tagApps)) {
                existTags = false;
            } else {
                existTags = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Fetches the peer doctor's profile for identify and posts it under code 29 to
     * afterLoadDoctorSuccess; a blank response posts nothing.
     */
    private class loadDoctorInfoThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", identify);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-host.example/gateway/getDoctorInfoV3.action", map);

                if (!UtilString.isBlank(resultJsonStr)) {
                    android.os.Message message = handler.obtainMessage(29);
                    message.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                }

            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }
        }
    }



    /**
     * Builds the subtitle from the actual patient: the name (left out when it equals the session's
     * name), sex, age, marriage and the first diagnosis before a comma. Example: with a matching
     * name, sex F, age 30, marriage M and diagnoses "A,B" give "F 30 M A". getString throws on any
     * missing key, and the whole update is then skipped silently.
     */
    private void showActualPatient(JSONObject apJson){
        try{
            apfullName = apJson.getString("fullName");
            apSex = apJson.getString("sex");
            apAge = apJson.getString("age");
            apMarriage = apJson.getString("marriage");
            apDiagnosis = apJson.getString("latestDiagnosis");
            String apAge2 = "";

            if(UtilString.isNotBlank(apDiagnosis)){
                String[] diagnosisList = apDiagnosis.split(",");
                if(diagnosisList != null && diagnosisList.length > 0){
                    apAge2 = diagnosisList[0];
                }
            }

            String otherInfo = "";
            if(chatvo!=null && chatvo.getFullName() != null && chatvo.getFullName().equals(apfullName)){

            } else {
                otherInfo = apfullName;
            }

            if(UtilString.isNotBlank(apSex)){
                otherInfo += " "+apSex;
            }

            if(UtilString.isNotBlank(apAge)){
                otherInfo += " "+apAge;
            }

            if(UtilString.isNotBlank(apMarriage)){
                otherInfo += " "+apMarriage;
            }

            if(UtilString.isNotBlank(apAge2)){
                otherInfo += " "+apAge2;
            }

            otherInfo = otherInfo.trim();
            otherInfoTV.setText(otherInfo);
        }catch (Exception e){

        }
    }


    /**
     * **************************************** 数据接口 *********************************************
     */

    private ChatVO getChatVO(String patientNo, String doctorNo, String accountNo) {
        // 单引号加倍，防止账号内容破坏SQL字符串
        String safePatientNo = String.valueOf(patientNo).replace("'", "''");
        String safeDoctorNo = String.valueOf(doctorNo).replace("'", "''");
        String safeAccountNo = String.valueOf(accountNo).replace("'", "''");
        // Matches the login's rows where patientNo is the group number, or where the two accounts
        // are sender and receiver in either direction, and returns the first match. Quotes are
        // doubled, and a null argument is compared as the text null.
        List<ChatVO> list = finalDb.findAllByWhere(ChatVO.class,
                "accountNo='" + safeAccountNo + "' and ( groupNo='" + safePatientNo + "' or ( fromAccountNo ='" + safePatientNo
                        + "' and toAccountNo='" + safeDoctorNo + "') or (fromAccountNo ='" + safeDoctorNo + "' and toAccountNo='"
                        + safePatientNo + "') )");
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }


    /**
     * Copies the availability code from the session record into chatAvail. Without a cached
     * patient the code is forced to 2, and a missing code becomes 0. With no record the previous
     * value stays.
     */
    private void getChatAvail() {
        if (chatvo != null) {
            // 没有患者信息时按可用状态2处理
            if (patient == null) {
                chatAvail = 2;
            } else {
                chatAvail = chatvo.getAvail();
            }
            if (chatAvail == null) {
                chatAvail = 0;
            }
        }
    }


    /**
     * Hides the countdown row first, then shows it again only for availability code 2; every other
     * code leaves it hidden.
     */
    private void initPaidStatusView() {
        chatTimerLL.setVisibility(View.GONE);
        if (chatvo != null) {
            getChatAvail();
            if (chatAvail != null && (chatAvail == 1 || chatAvail == 10 || chatAvail == 2)) {
                Integer paidStatus = chatvo.getPaidStatus();
                if (paidStatus != null) {
                    paidStatus.intValue();
                }
                if (chatAvail == 2) {
                    chatTimerLL.setVisibility(View.VISIBLE);
                }
            }
        }
        if (patientAccountNo != null) {
            patientAccountNo.equals("ananfordoctor");
        }
    }



	/**
	 * Sets the remaining-messages label, the consult tip and the related bars from the session
	 * record and the doctor's price settings.
	 */
	private void initConsultTipView() {
		//付费咨询相关
		initPaidStatusView();
		// chatTimes of -1 means there is no cap; a negative remaining count hides the label even
		// when a cap exists.
		if (chatTimes != null && chatTimes != -1) {	//有咨询次数封顶
			tvChatRemind.setVisibility(View.VISIBLE);
			if (chatRemainTimes < 0) {
				tvChatRemind.setVisibility(View.GONE);
			} else {
				tvChatRemind.setText("剩余" + chatRemainTimes + "条");
			}
		} else {
			tvChatRemind.setVisibility(View.GONE);
		}
		//前置付费咨询：医生不需要付费提示
		if (toAccountType != null && toAccountType.equals("doctor")) {
			rlConsultTip.setVisibility(View.GONE);
			msConfirmRL.setVisibility(View.GONE);
			buyDrugRL.setVisibility(View.GONE);
		} else {
			// A record that has medical services and a latest service order turns on
			// showMedicalService.
			if (chatvo != null && chatvo.getMedicalServiceNum() != null
					&& chatvo.getMedicalServiceNum() > 0 && !UtilString.isBlank(chatvo.getLatestMsOrderNo())) {
				showMedicalService = true;
			}
			//群聊不显示咨询提示条
			if (UtilString.isNotBlank(groupType)) {
				rlConsultTip.setVisibility(View.GONE);
				if (groupType == null || !groupType.equals("assistant")) {
					msConfirmRL.setVisibility(View.GONE);
				}
			} else {
				// The doctor's order settings are cached as a JSON array. A configured
				// return-visit price hides the consult tip; without one the tip is shown and the
				// to-do and drug bars are hidden.
				java.lang.String temp = sharedata.getString("consultPricePre_" + doctorAccountNo, "");
				java.lang.String returnVisitPrice = parseReturnVisitPrice(temp);
				if (!Util.isEmpty(returnVisitPrice)) {
					rlConsultTip.setVisibility(View.GONE);
				} else {
					rlConsultTip.setVisibility(View.VISIBLE);
					msConfirmRL.setVisibility(View.GONE);
					buyDrugRL.setVisibility(View.GONE);
				}
			}
		}
	}


	/**
	 * Returns the itemValue of the first setting whose itemName is returnVisitPrice, or "".
	 * Example: [{itemName: returnVisitPrice, itemValue: 30, ...}] gives 30. Every entry needs all
	 * five keys. If an entry before the price entry lacks one, the read throws and the method
	 * returns "".
	 */
	private java.lang.String parseReturnVisitPrice(java.lang.String json) {
		if (Util.isEmpty(json)) {
			return "";
		}
		try {
			JSONArray jsonArray = new JSONArray(json);
			if (jsonArray.length() > 0) {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject orderSettingObj = jsonArray.getJSONObject(i);
					java.lang.String itemName = orderSettingObj.getString("itemName");
					java.lang.String itemTitle = orderSettingObj.getString("itemTitle");
					java.lang.String itemTips = orderSettingObj.getString("itemTips");
					java.lang.String itemValue = orderSettingObj.getString("itemValue");
					Double itemMaxFee = orderSettingObj.getDouble("itemMaxFee");
					itemName = itemName == null ? "" : itemName;
					if (itemName.equals("returnVisitPrice")) {
						return itemValue;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}


	//处方历史详情
	private void gotoPrescriptionDetail(java.lang.String present) {
		if (TextUtils.isEmpty(present)) {
			return;
		}
		Intent intent = new Intent(this, PrescribeHistoryDetailActivity.class);
		intent.putExtra("prescriptionId", present);
		startActivity(intent);
	}


	/**
	 * Saves the typed text as the conversation draft, or clears the draft when the input is empty,
	 * and stops any audio that is playing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (input.getText().length() > 0){
			presenter.saveDraft(input.getText().toString());
		}else {
			presenter.saveDraft(null);
		}
		MediaUtil.getInstance().stop();
	}


	/**
	 * Dismisses every dialog that could outlive the window, unregisters the receivers and stops
	 * the presenter before the base class tears down.
	 */
	@Override
	protected void onDestroy() {

		if(startChatDialog!=null){
			startChatDialog.dismiss();
		}
		if(privacyDialog!=null){
			privacyDialog.dismiss();
		}
		if(chatTimesDialog!=null){
			chatTimesDialog.dismiss();
		}
		// Errors while unregistering are ignored so that the rest of the cleanup still runs.
		try{
			if(kickedGroupReceiver!=null){
				unregisterReceiver(kickedGroupReceiver);
				kickedGroupReceiver=null;
			}
			if (patientUpdateTagReceiver != null) {
				unregisterReceiver(patientUpdateTagReceiver);
				patientUpdateTagReceiver = null;
			}
			if (reloginSuccessBroadcastReceiver != null) {
				unregisterReceiver(reloginSuccessBroadcastReceiver);
				reloginSuccessBroadcastReceiver=null;
			}
			if (imRevokeMessageBroadcastReceiver != null) {
				unregisterReceiver(imRevokeMessageBroadcastReceiver);
				imRevokeMessageBroadcastReceiver=null;
			}
			if (vedioCallReceiver != null) {
				unregisterReceiver(vedioCallReceiver);
				vedioCallReceiver=null;
			}

		}catch (Exception e){

		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		if (tipsDialog != null) {
			tipsDialog.dismiss();
		}
		MediaUtil.getInstance().stop();
		if (presenter != null) {
			presenter.stop();
		}
		super.onDestroy();
	}


	/**
	 * Scrolls the outer ScrollView to the end of the list after the pending layout pass. Example:
	 * a list height of 2000 and a scroll view height of 1500 give an offset of 500, scrolled to
	 * 650 with the extra 150 pixels. A shorter list scrolls to 150.
	 */
	public void scrollToBottom(final ScrollView qScroll, final View qInnerLayout) {
		// ScrollView滚动到底部
		Handler handler = new Handler();
		// The Handler is bound to the calling thread's looper, so this must be called from a
		// thread with a looper; here that is the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (qScroll != null && qInnerLayout != null) {
					int off = qInnerLayout.getMeasuredHeight() - qScroll.getHeight();
					if (off < 0) {
						off = 0;
					}
					qScroll.scrollTo(0, off + 150);
				}
			}
		});
	}


	/**
	 * 显示单条消息
	 * @param message
	 */
	@Override
	public void showMessage(V2TIMMessage message){
		// Shows one live or sent message. A null message only redraws the list.
		if (message == null){
			adapter.notifyDataSetChanged();
		}else{
			firstShow = true;
			// MessageFactory returns null for kinds this screen does not render, and those are
			// dropped.
			Message imMessage = MessageFactory.getMessage(message);
			//过滤掉不是自定定义消息和一般消息
			if (imMessage == null) {
				return;
			}
			if(imMessage instanceof CustomMessage){
				CustomMessage customMessage = (CustomMessage) imMessage;
				switch (customMessage.getType()){
					// Typing signals only change the title; each new signal restarts the 3-second
					// timer that restores it.
					case TYPING:
						((TextView)findViewById(R.id.title_tv)).setText(getString(R.string.chat_typing));
						handler.removeCallbacks(resetTitle);
						handler.postDelayed(resetTitle, 3000);
						break;
					// The first message has no predecessor to compare times with, so it gets null;
					// any later message gets the previous one.
					case VALID:
						//显示VALID的消息
						if (messageList.size() == 0){
							imMessage.setHasTime(null);
						}else{
							imMessage.setHasTime(messageList.get(messageList.size() - 1).getMessage());
						}
						//发送消息、接受消息同一处理
						mFirstIn = true;
						addMsgToList(imMessage, null);
						adapter.notifyDataSetChanged();
						//刷新聊天列表
						refreshChatListView(0);
						break;
					default:
						break;
				}
			} else {
				// Ordinary messages follow the same time rule, except that images never get a time
				// reference.
				if(messageList.size() == 0){
					imMessage.setHasTime(null);
				}else{
					//图片消息不显示时间
					if (imMessage instanceof ImageMessage) {
						Log.e("ImageMessage", "yes");
						imMessage.setHasTime(null);
					} else  {
						imMessage.setHasTime(messageList.get(messageList.size() - 1).getMessage());
					}
				}
				//发送消息、接受消息同一处理
				addMsgToList(imMessage, null);
				// Images need the list height recalculated and an explicit scroll; other kinds
				// rely on refreshChatListView.
				if (imMessage instanceof ImageMessage){
					adapter.notifyDataSetChanged();
					refreshChatListView(0);
					resetListViewHeightLayout(listView,adapter,0);
					scrollToBottom(scrollView,listView);
				}else{
					refreshChatListView(0);
				}
				// One second later, code 402 marks the conversation read on the server.
				handler.sendEmptyMessageDelayed(402, 1000);
			}
		}
	}


	/**
	 * Adds a message unless its key has been seen before. A null pos appends and any other pos
	 * inserts there. Example: seq 12, random 98765 and timestamp 1000 give 12_98765_1000, and a
	 * second arrival with that key is dropped. A message without an SDK message is ignored.
	 */
	private void addMsgToList(Message imMessage, Integer pos) {
		//判断是否有重复的消息?
		if (imMessage == null || imMessage.getMessage() == null)
			return;
		java.lang.String markKey = imMessage.getMessage().getSeq() + "_" + imMessage.getMessage().getRandom() + "_" + imMessage.getMessage().getTimestamp();
		if (msgMap.containsKey(markKey)) {
			return;
		}

		// The keys are cleared together with messageList when the chat is reloaded
		// (reloadChatRecord).
		msgMap.put(markKey, markKey);
		if (pos != null) {
			messageList.add(pos, imMessage);
		} else {
			messageList.add(imMessage);
		}
	}


	/**
	 * The delay argument is not forwarded; this always refreshes with 0 and scrolls to the last
	 * row.
	 */
	private void refreshChatListView(int delay) {
		this.refreshChatListViewV2(0, true);
	}


	/**
	 * Recomputes the list height with delay added as extra pixels. When needSelected is true, it
	 * then scrolls to the bottom and selects the last row. An empty adapter leaves the list
	 * untouched.
	 */
	private void refreshChatListViewV2(int delay, boolean needSelected) {
		try {
            int count = adapter.getCount();
            if (count <= 0) {
				return;
			}
			resetListViewHeightLayout(listView, adapter, delay);
			if (needSelected) {
				scrollToBottom(scrollView,listView);
				adapter.notifyDataSetChanged();
				listView.setSelection(adapter.getCount() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Same as refreshChatListViewV2(0, true) without the outer scroll; reached through code 218.
	 */
	private void delayRestListView() {
		int count = adapter.getCount();
        if (count <= 0) {
			return;
		}
		resetListViewHeightLayout(listView, adapter, 0);
        adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount() - 1);
	}


	/**
	 * 显示消息
	 *
	 * @param messages
	 */
	@Override
	public void showMessage(List<V2TIMMessage> messages) {
		// Adds a page of history that arrives newest first. Each kept message is inserted at index
		// 0, so the page ends up oldest first above the rows already shown.
		pullDownFinish();	//拉取完毕的消息后,下拉信号引动画
		if (messages != null && messages.size() > 0) {
			//加入列表的消息条数
			int dataSize = 0;
			//为1时隐藏带处方编号的处方消息，默认为0不隐藏
			int hideAll = sharedata.getInt("doctor_hide_all_" + doctorAccountNo, 0);
			for (int i = 0; i < messages.size(); i++) {
				Message message = MessageFactory.getMessage(messages.get(i));
				// Messages with status 4, typing signals and invalid custom messages are skipped
				// and not counted.
				if (message == null || messages.get(i).getStatus() == 4)
					continue;

				if (message instanceof CustomMessage) {
					CustomMessage customMessage = (CustomMessage) message;
					if (customMessage.getType() == CustomMessage.Type.TYPING || customMessage.getType() == CustomMessage.Type.INVALID) {
						continue;
					}
				}

				boolean shouldAdd = true;
				// When hideAll is set, prescription pushes that carry a prescription id are left
				// out; an extension that cannot be parsed is shown as usual.
				if (hideAll == 1 && message instanceof CustomMessage) {
					//是自定义消息
					try {
						V2TIMCustomElem customElem = message.getMessage().getCustomElem();
						try {
							byte[] extension = customElem.getExtension();
							java.lang.String json = new java.lang.String(extension, "utf-8");
							JSONObject customObj = new JSONObject(json);
							boolean hasPushType = customObj.has("pushType");
							java.lang.String pushType = "";
							if (hasPushType) {
								pushType = customObj.getString("pushType");
							}

							java.lang.String patientPrescriptionId = "";
							if (customObj.has("patientPrescriptionId"))
								patientPrescriptionId = customObj.getString("patientPrescriptionId");


							if (pushType.equals("prescription") && !UtilString.isBlank(patientPrescriptionId)) { //带处方编号的处方消息
								shouldAdd = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						//取不到消息体时照常显示
					}
				}
				if (shouldAdd) {
					dataSize++;
					// The next element is the next older message and serves as the time reference;
					// images and the oldest message of the page get none.
					if (i != messages.size() - 1) {
						if (message instanceof ImageMessage) {
							message.setHasTime(null);
						} else {
							message.setHasTime(messages.get(i + 1));
						}
						addMsgToList(message, 0);//时间顺序由新到旧
					} else {
						message.setHasTime(null);
						addMsgToList(message, 0);//时间顺序由新到旧
					}
				}

			}
			resetListViewHeightLayout(listView, adapter, 0);
			adapter.notifyDataSetChanged();
			// The first page jumps to the end. Later pages smooth-scroll, 300 ms later, to one
			// past the number of rows added, which keeps the view near where the older rows begin.
			if (firstShow) {
				firstShow = false;
				listView.setSelection(listView.getBottom());
			} else {
				android.os.Message msg = handler.obtainMessage(114);
				dataSize += 1;
				msg.getData().putInt("pos", dataSize >= 0 ? dataSize : 0);
				handler.sendMessageDelayed(msg, 300);
			}
		}
	}



	/**
	 * 下拉拉取结束
	 */
	@Override
	public void pullDownFinish() {
		listView.setPullDownFinish();
	}


	/**
	 * Sizes the list to the height of all its rows so it can sit inside a ScrollView. Each row is
	 * measured at no more than the screen width, and the heights plus imgHeight plus 30 become the
	 * list height; for example, 10 rows of 200 px give 2030. When that is shorter than the screen
	 * minus the title and the input, rows stack from the top, otherwise from the bottom.
	 */
	public void resetListViewHeightLayout(ListView listView, ChatAdapter adapter, int imgHeight) {
		if (adapter == null) {
			return;
		}
		try {
			int totalHeight = imgHeight;
			//这里获取所屏幕的宽度，是为了让TextView的高度能重新计算
			DisplayMetrics displayMetrics = new DisplayMetrics();//获取手机的分辨率，像素
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int measuredWidth = displayMetrics.widthPixels;

			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.AT_MOST);

			for (int i = 0; i < adapter.getCount(); i++) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					View listItem = adapter.getView(i, null, listView);
					if (listItem != null) {
						listItem.measure(widthMeasureSpec, 0);
						totalHeight += listItem.getMeasuredHeight();  //设置总高度(每个item高度相加)
					}
				} else {
					// Before KitKat each row is counted as 430 px without being measured.
					totalHeight += 430;
				}
			}

			totalHeight += 30;
			// listView.getDividerHeight()获取子项间分隔符的高度
			// params.height设置ListView完全显示需要的高度
			ViewGroup.LayoutParams params = listView.getLayoutParams();//得到LayoutParams对象
			int count = adapter.getCount();
			if (count > 0) {
				params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
			} else {
				params.height = totalHeight;
			}
			params.height = totalHeight;
			//设置LayoutParams对象的高度(即ListView显示所有子项的总高度)
			int margin = ScreenUtil.dip2px(this,10);
			((ViewGroup.MarginLayoutParams) params).setMargins(10, margin, 10, 10);
			listView.setLayoutParams(params);
			if (totalHeight < ScreenUtil.getDisplayHeight(context) - chatTitleLL.getLayoutParams().height - input.getLayoutParams().height) {
				this.listView.setStackFromBottom(false);
			} else {
				this.listView.setStackFromBottom(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * 清空消息列表
	 */
	@Override
	public void clearAllMessage() {
		// Only the list is cleared and msgMap keeps its keys; reloadChatRecord is the path that
		// clears both.
		messageList.clear();
	}


	/**
	 * 发送消息成功
	 *
	 * @param message
	 */
	@Override
	public void onSendMessageSuccess(V2TIMMessage message) {
		// A sent message goes down the same path as a received one.
		showMessage(message);
	}


	/**
	 * 发送消息失败
	 *
	 * @param code    返回码
	 * @param desc    原因
	 * @param message 发送的消息
	 */
	@Override
	public void onSendMessageFail(int code, java.lang.String desc, V2TIMMessage message) {
		// Finds the failed message by id. For code 80001 it sets the message description to the
		// bad-content text and redraws; any other code leaves the list as it is.
		if (message == null) return;
		java.lang.String msgId = message.getMsgID();

		for (Message msg : messageList) {
			if (TextUtils.equals(msg.getMessage().getMsgID(), msgId)) {
				if(code == 80001) {
					//该消息包含违规内容，发送失败
					msg.setDesc(getString(R.string.chat_content_bad));
					refreshChatListView(0);//刷新
				}
			}
		}
	}


	/**
	 * Opens the system picker; the chosen file goes to the preview screen through IMAGE_STORE.
	 */
	@Override
	public void sendImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, IMAGE_STORE);
	}


	/**
	 * Picks up to 9 photos; MeOnResultCallbackListener then sends each one 2 seconds apart.
	 */
	@Override
	public void sendPhoto() {
		new PictureSelectorUtils(context).showMultiplePhotoPicker(9, new MeOnResultCallbackListener());
	}

	
	/**
	 * Image and voice quotes first fetch the media URL from the server, with the reply coming back
	 * through code 2117 or 2118. Any other quote type is sent straight away.
	 */
	private void downloadMsgUrl() {
		if (quoteType.equals("image")) {
			new loadImageUrlThread().start();
		} else if (quoteType.equals("voice")) {
			new loadVoiceUrlThread().start();
		} else {
			sendTextAfterLoadUrl();
		}
	}


    @Override
    public void sendText(){
        // A quote that has a quoteMsgKey goes through downloadMsgUrl instead of being sent here.
        // createQuoteMsg sets that key only for image or voice messages whose media URL is not in
        // cloudCustomData.
        if(UtilString.isNotBlank(quoteType) && UtilString.isNotBlank(quoteMsgKey)){
            downloadMsgUrl();
        }else{
            // Builds a custom message whose data and extension are the same JSON, for example
            // {"businessType":"answerByText","content":"hi","inputType":"enable"}, with the text
            // also set as the description. The draft is cleared before sending.
            java.lang.String msg = input.getText().toString();
            presenter.saveDraft("");
            JSONObject jo = new JSONObject();
            try {
                jo.put("businessType","answerByText");
                jo.put("content",msg);
                jo.put("inputType","enable");
                // A pending quote adds a quoteMsg block holding the text, the quote type and its
                // name, the quoted content, the nickname, the link and, for custom messages, the
                // quoted extension as params.
                if(quoteMsg != null){
                    JSONObject jQuote = new JSONObject();
                    jQuote.put("content",msg);
                    jQuote.put("quoteType",quoteType);
                    jQuote.put("quoteTypeName",quoteTypeName);
                    jQuote.put("quoteContent",quoteContent);
                    jQuote.put("quoteNickname",quoteNickname);
                    jQuote.put("quoteLink",quoteLink);
                    if(quoteExtJson!=null){
                        jQuote.put("params",quoteExtJson);
                    }
                    jo.put("quoteMsg",jQuote);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            V2TIMMessage v2TIMMessage = V2TIMManager.getMessageManager().createCustomMessage(jo.toString().getBytes(),msg,jo.toString().getBytes());
            presenter.sendMessage(type,identify,v2TIMMessage);
            input.setText("");
            input.initEditTextHeight();
            // After sending, the quote is dropped and the quote bar is hidden.
            if(quoteMsg != null){
                quoteMsg = null;
                afterDelQuoteInfo();
            }
        }

    }


    /**
     * Adds a diagnosis item to the local list only; nothing is sent. The key is written as
     * disagnosis, and the item goes through the same duplicate check as other messages.
     */
    private void addPatiengDiagnosisToList(java.lang.String msg){//插入患者诊断信息
        JSONObject jo = new JSONObject();
        try {
            jo.put("pushType","patientDiagnosis");
            jo.put("disagnosis",msg);
            jo.put("inputType","enable");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        V2TIMMessage v2TIMMessage = V2TIMManager.getMessageManager().createCustomMessage(jo.toString().getBytes(),"",jo.toString().getBytes());
        addMsgToList(MessageFactory.getMessage(v2TIMMessage), null);
        refreshChatListView(0);
    }


	/**
	 * Accepts any file type; the chosen path goes to sendFile through FILE_CODE.
	 */
	@Override
	public void sendFile() {
		Intent intent_upload = new Intent(Intent.ACTION_GET_CONTENT);
		intent_upload.setType("*/*");
		startActivityForResult(intent_upload, FILE_CODE);
	}


    //开始语音录制
    @Override
    public void startSendVoice(){
        // Starts recording and the per-second display update under code 1001. Old 1001 messages
        // are removed first, so two timers never run at once.
        if (recorder == null) {
            Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        voiceSendingView.setVisibility(View.VISIBLE);
        voiceSendingView.showRecording();
        handler.removeMessages(1001);
        recorder.startRecording();
        handler.sendEmptyMessageDelayed(1001, 1000);
    }


    /**
     * Stops recording and sends only lengths from 1 to 60 seconds. Under 1 second shows the
     * too-short toast, and 61 or more shows the too-long toast.
     */
    @Override
    public void endSendVoice(){
        handler.removeMessages(1001);
        if (recorder == null) {
            Toast.makeText(context, "无法录音", Toast.LENGTH_SHORT).show();
            return;
        }
        voiceSendingView.release();
        voiceSendingView.setVisibility(View.GONE);
        recorder.stopRecording();
        if (recorder.getTimeInterval() < 1) {
            Toast.makeText(this, getResources().getString(R.string.chat_audio_too_short), Toast.LENGTH_SHORT).show();
        } else if (recorder.getTimeInterval() > voice_limit_seconds) {
            Toast.makeText(this, getResources().getString(R.string.chat_audio_too_long), Toast.LENGTH_SHORT).show();
        } else {
            Message mMessage = new VoiceMessage((int) recorder.getTimeInterval(), recorder.getFilePath());
            presenter.sendMessage(type, identify, mMessage.getMessage());
        }
    }


    /**
     * Stops the timer and the recording and drops the file without sending it.
     */
    @Override
    public void cancelSendVoice(){
        handler.removeMessages(1001);
        voiceSendingView.release();
        voiceSendingView.setVisibility(View.GONE);
        recorder.stopRecording();
        Toast.makeText(this, "已取消语音发送", Toast.LENGTH_SHORT).show();
    }


    /**
     * Sends the video at the path the input panel picked.
     */
    @Override
    public void sendVideo(java.lang.String videoPath){
        Message mMessage = new VideoMessage(videoPath);
        presenter.sendMessage(type, identify, mMessage.getMessage());
    }


    /**
     * A blank draft leaves the input as it is.
     */
    @Override
    public void showDraft(java.lang.String draft) {
        Log.e("draft===","===start=="+draft);
        if (UtilString.isNotBlank(draft))
            this.input.setText(draft);
    }


    /**
     * True while now is at most 2 minutes after the send time, both counted in seconds. Example: a
     * message sent at second 1000 gives true at second 1119 and false at second 1121.
     */
    private boolean availRecall(long timeSec){
        Date dItem = new Date(timeSec * 1000);
        Calendar c = Calendar.getInstance();
        long timestamp_serv = c.getTimeInMillis()/1000;
        c.setTime(dItem);
        c.add(Calendar.MINUTE, 2);
        long timestamp_item = c.getTimeInMillis()/1000;
        if(timestamp_serv <= timestamp_item)
            return true;
        return false;
    }


    /**
     * Builds the long-press menu for the pressed message. Position 0 gets no menu, and other
     * positions are shifted by one into messageList. Item ids: Menu.FIRST revoke or delete, 2 copy
     * or revoke-and-adjust, 3 quick reply, 4 resend, 5 save, 6 revoke-and-edit, 7 quote (only
     * while chatAvail is above 0), and 8 and 9 transcribe or undo.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        try {
            if(info.position == 0)
                return;

            Message msg = messageList.get(info.position-1);
            java.lang.String prescriptionJsonStr = getPrescriptionFromMsg(msg);
            if(UtilString.isBlank(prescriptionJsonStr)){
                // Gift messages get refund and quote only for doctors, not assistants, and the
                // order id is remembered for deleteMsg.
                if(isBusinessType(msg,"patientReward")){
                    if(isAssistant == null || isAssistant == 0) {
                        menu.add(Menu.NONE, Menu.FIRST, 0, "退回礼物");
                        rewardOrderId = getItemValueFromMsg(msg,"orderId");
                        if(chatAvail !=null && chatAvail > 0)
                            menu.add(Menu.NONE, 7, 0, "引用");
                    }
                }else {
                    long timestamp = msg.getMessage().getTimestamp();
                    // The doctor's own messages can be revoked, or revoked for editing, within 2
                    // minutes; any other message can only be deleted.
                    if (msg.getSender().equals(doctorAccountNo) && availRecall(timestamp)) {
                        menu.add(Menu.NONE, Menu.FIRST, 0, "撤回");
                        menu.add(Menu.NONE, 6, 0, "撤回重新编辑");
                    } else
                        menu.add(Menu.NONE, Menu.FIRST, 0, getString(R.string.chat_del));

                    if (isTextMsg(msg)) {
                        menu.add(Menu.NONE, 2, 0, "复制");
                        menu.add(Menu.NONE, 3, 0, "保存为快捷回复");
                    }

                    if (msg.isSendFail()) {
                        menu.add(Menu.NONE, 4, 0, getString(R.string.chat_resend));
                    }

                    if (msg instanceof ImageMessage || msg instanceof FileMessage) {
                        menu.add(Menu.NONE, 5, 0, getString(R.string.chat_save));
                    }
                    if (chatAvail != null && chatAvail > 0)
                        menu.add(Menu.NONE, 7, 0, "引用");
                }
            }else{
                // Prescription messages offer revoke and revoke-and-adjust to doctors only. Id 2
                // means adjust here and copy elsewhere, and onContextItemSelected tells them apart
                // by the prescription id.
                if(isAssistant == null || isAssistant == 0) {
                    menu.add(Menu.NONE, Menu.FIRST, 0, "撤回处方");
                    menu.add(Menu.NONE, 2, 0, "撤回重新调整");
                    if (chatAvail != null && chatAvail > 0)
                        menu.add(Menu.NONE, 7, 0, "引用");
                }
            }

            //voice
            if(msg instanceof VoiceMessage){
                // When a transcript is stored, the voice item switches to the undo entry.
                VoiceMsgText vmtObj = getVoiceMsgText(msg.getMsgKey());
                if(vmtObj == null){
                    menu.add(Menu.NONE, 8, 0, "转文字");
                }else{
                    menu.add(Menu.NONE, 9, 0, "取消转文字");
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Runs the chosen item on the message at the same shifted position; any error returns false.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position-1;
            Message msg = messageList.get(position);
            switch (item.getItemId()) {
                case Menu.FIRST://撤回/删除
                    deleteMsg(position,msg,false);
                    break;
                case 2:
                    // A message with a prescription id is revoked and its detail is loaded.
                    // LoadDetailThread turns that into code 400 (delete, then edit) or code 401
                    // (delete only).
                    java.lang.String prescriptionJsonStr = getPrescriptionFromMsg(msg);
                    if(UtilString.isBlank(prescriptionJsonStr)){//copy
                        ClipData clipData = ClipData.newPlainText("text",getMsgContent(msg));
                        myClipboard.setPrimaryClip(clipData);
                        Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
                    }else{//revoke prescription
                        revokeMessage(msg);
                        prescriptionId = prescriptionJsonStr;
                        this.delPosition = position;
                        this.delMessage = msg;
                        new LoadDetailThread().start();
                    }
                    break;
                case 3:// save to quick reply
                    confirmToQuickReply(getMsgContent(msg)) ;
                    break ;
                case 4:// resend
                    // The failed entry is removed first; a successful resend comes back through
                    // onSendMessageSuccess and is added again.
                    messageList.remove(msg);
                    presenter.sendMessage(type, identify, msg.getMessage());
                    break ;
                case 5:// save file
                    msg.save();
                    break ;
                case 6://deleteMsgAndRestore
                    deleteMsg(position,msg,true);
                    break;
                case 7://引用
                    createQuoteMsg(msg);
                    break;
                case 8://转文字
                    downloadVoice(msg);
                    break;
                case 9://取消转文字
                    cancelVoiceText(msg);
                    break;
            }

            return super.onContextItemSelected(item);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Deletes the stored transcript and clears it from the message, so the row stops showing it.
     */
    private void cancelVoiceText(Message msg){
        VoiceMsgText vmtObj = getVoiceMsgText(msg.getMsgKey());
        if(vmtObj != null){
            finalDb.delete(vmtObj);
            ((VoiceMessage)msg).setVmt(null);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Clears the pending quote and hides the quote bar; reached through code 118.
     */
    private void cancelQuote(){
        quoteMsg = null;
        quoteNickname = "";
        quoteType = "";
        quoteContent = "";
        quoteTypeName = "";
        afterDelQuoteInfo();
    }


    /**
     * Hides the quote bar and, for the ananfordoctor chat or when no patient is cached, also hides
     * the input's countdown entry.
     */
    private void afterDelQuoteInfo(){
        input.showQuoteInfo(false,quoteType,quoteNickname+"：",quoteContent,"",quoteTypeName);
        if (patientAccountNo.equals("ananfordoctor") || patient==null)
            input.showCountdownMenu(false);
    }


    /**
     * Prepares a quote of tmpMsg and shows it above the input. The type starts as text. Images and
     * voices take their URL from the cloud custom data, and images fall back to the SDK's first
     * image. Custom messages are classified by businessType or pushType, and the quoted content
     * has its line breaks removed.
     */
    private void createQuoteMsg(Message tmpMsg){
        quoteMsg = tmpMsg;
        StringBuffer sb = new StringBuffer();
        V2TIMMessage v2TIMMessage = tmpMsg.getMessage();
        quoteType = "text";
        try {
            if (tmpMsg instanceof TextMessage) {
                TextMessage textMsg = (TextMessage) tmpMsg;
                sb.append(textMsg.getSummary());
            } else if (tmpMsg instanceof ImageMessage) {
                ImageMessage imgMsg = (ImageMessage) tmpMsg;
                V2TIMImageElem imageElem = v2TIMMessage.getImageElem();
                java.lang.String msgExt = v2TIMMessage.getCloudCustomData();
                java.lang.String imgUrl = "";
                if(UtilString.isNotBlank(msgExt)){
                    try {
                        JSONObject jo = new JSONObject(msgExt);
                        if(jo.has("imageUrl"))
                            imgUrl = jo.getString("imageUrl");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Only a missing server URL sets quoteMsgKey, which makes sendText fetch the URL
                // first; a known URL clears it.
                if(UtilString.isBlank(imgUrl)) {
                    quoteMsgKey = tmpMsg.getMessage().getSeq() + "_" + tmpMsg.getMessage().getRandom() + "_" + tmpMsg.getMessage().getTimestamp();
                }else{
                    quoteMsgKey = "";
                }
                quoteLink = UtilString.isBlank(imgUrl)?imageElem.getImageList().get(0).getUrl():imgUrl;
                quoteType = "image";
            }else if (tmpMsg instanceof VoiceMessage) {
                VoiceMessage voiceMsg = (VoiceMessage) tmpMsg;
                java.lang.String msgExt = v2TIMMessage.getCloudCustomData();
                java.lang.String voiceUrl = "";
                if(UtilString.isNotBlank(msgExt)){
                    try {
                        JSONObject jo = new JSONObject(msgExt);
                        if(jo.has("voiceUrl"))
                            voiceUrl = jo.getString("voiceUrl");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                quoteLink = voiceUrl;
                quoteType = "voice";
                quoteTypeName = "语音";
                if(UtilString.isBlank(voiceUrl)) {
                    quoteMsgKey = tmpMsg.getMessage().getSeq() + "_" + tmpMsg.getMessage().getRandom() + "_" + tmpMsg.getMessage().getTimestamp();
                }else{
                    quoteMsgKey = "";
                }
            }else if (tmpMsg instanceof CustomMessage){
                CustomMessage cstMsg = (CustomMessage) tmpMsg;
                V2TIMCustomElem customElem = v2TIMMessage.getCustomElem();
                java.lang.String extension = new java.lang.String(customElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(extension)) {
                    JSONObject jo = new JSONObject(extension);
                    java.lang.String bizType = JsonUtil.getJsonStr(jo,"businessType");
                    // Text answers quote their content, and articles quote their title with the
                    // article URL as the link.
                    if(bizType.equals("answerByText")){
                        quoteType = "text";
                        quoteTypeName = "";
                        sb.append(JsonUtil.getJsonStr(jo,"content"));
                    }else if(bizType.equals("doctorArticle")){
                        quoteType = "link";
                        quoteTypeName = "";
                        quoteLink = JsonUtil.getJsonStr(jo,"articleUrl");
                        sb.append(JsonUtil.getJsonStr(jo,"title"));
                    }else{
                        java.lang.String pType = JsonUtil.getJsonStr(jo,"pushType");
                        if(pType != null && pType.equals("prescription")) {
                            quoteType = pType;
                            quoteTypeName = "处方";
                            java.lang.String drugType = JsonUtil.getJsonStr(jo,"drugType");
                            // A prescription is named by its drug type name plus 处方; for example,
                            // a drug type name X gives X处方. Drug type ZL uses the drug type name
                            // alone.
                            if(drugType != null && drugType.equals("ZL")){
                                quoteTypeName = JsonUtil.getJsonStr(jo,"drugTypeName");
                            }else{
                                quoteTypeName = JsonUtil.getJsonStr(jo,"drugTypeName")+quoteTypeName;
                            }
                        }else{
                            // Other custom types use businessTitle, then title, and for DrugInfo
                            // the drug name.
                            quoteType = bizType;
                            quoteTypeName = JsonUtil.getJsonStr(jo,"businessTitle");
                            if(UtilString.isBlank(quoteTypeName)){
                                quoteTypeName = JsonUtil.getJsonStr(jo,"title");
                            }
                            if(UtilString.isBlank(quoteTypeName) && bizType.equals("DrugInfo"))
                                quoteTypeName = JsonUtil.getJsonStr(jo,"drugName");
                        }
                    }
                    // Only custom messages store an extension for the quote's params.
                    quoteExtJson = jo;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        quoteContent = UtilString.removeNewLineFlag(sb.toString());
        quoteNickname = tmpMsg.getSenderName();

        input.showQuoteInfo(true,quoteType,quoteNickname+"：",quoteContent,quoteLink,quoteTypeName);
    }


    //撤回消息
    private void revokeMessage(Message msg){
        // The doctor's own messages within the 2-minute window are revoked for both sides; any
        // other message is only deleted from local storage. Both callbacks only log.
        long timestamp = msg.getMessage().getTimestamp();
        if(msg.getSender().equals(doctorAccountNo) && availRecall(timestamp)){
            V2TIMManager.getMessageManager().revokeMessage(msg.getMessage(), new V2TIMCallback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(int i, java.lang.String s) {
                    Log.i("ChatActivity", "revokeMessage=="+i+"==desc=="+s);
                }
            });
        }else{
            List<V2TIMMessage> lst = new ArrayList<>();
            lst.add(msg.getMessage());
            V2TIMManager.getMessageManager().deleteMessageFromLocalStorage(msg.getMessage(), new V2TIMCallback() {
                @Override
                public void onSuccess() {
                }
                @Override
                public void onError(int i, java.lang.String s) {
                    Log.i("ChatActivity", "deleteMessageFromLocalStorage=="+i+"==desc=="+s);
                }
            });
        }
    }


    //向handler发送消息
    private void sendToastMsg(java.lang.String errorMessage){
        // Shows errorMessage as a toast on the main thread through code 104.
        android.os.Message msg = handler.obtainMessage(104);
        msg.getData().putString("errorMsg",errorMessage);
        handler.sendMessage(msg);
    }





    /**
     * Refunds the gift order in rewardOrderId and posts the reply under code 30. MyHandler hands
     * code 30 to afterDelPrescriptionSuccess, which removes delMessage and delPosition on ACK.
     */
    private class refundPatientRewardThread extends  Thread{
        public void run(){
            try{
                Map<String,String> map = new HashMap<String,String>();
                map.put("fromAccountNo",doctorAccountNo);
                map.put("fromAccountType","doctor");
                map.put("orderId",rewardOrderId);
                String getRs = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.medchat.example/gateway/cancelRewardOrder.action",map);
                if(!UtilString.isBlank(getRs)){
                    android.os.Message msg = handler.obtainMessage(30);
                    msg.getData().putString("resultJsonStr",getRs);
                    handler.sendMessage(msg);
                }
            }catch (Exception e){
                e.printStackTrace();
                super.run();
            }
        }
    }



    /**
     * Deletes the server copy of an image message by msgKey; the response is not read.
     */
    private class delImgPicThread extends  Thread{
        public void run(){
            try{
                Map<String,String> map = new HashMap<String,String>();
                map.put("fromAccountNo",doctorAccountNo);
                map.put("fromAccountType","doctor");
                map.put("toAccountNo",patientAccountNo);
                map.put("msgKey",msgKey);
                map.put("groupNo",null==groupNo?"":groupNo);
                WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.medchat.example/gateway/delImgChatRecord.action",map);
            }catch (Exception e){
                e.printStackTrace();
                super.run();
            }
        }
    }

    /**
     * Deletes a message from the list and, where needed, from the server. Gift messages are
     * refunded when an order id is known, and prescriptions go to delPrescriptionThread. Any other
     * message is removed locally at once, unless it is the doctor's own and within 2 minutes;
     * those are deleted on the server first.
     */
    private void deleteMsg(int position, Message message, boolean showToEdit) {
        if(isBusinessType(message,"patientReward")){
            if(UtilString.isBlank(rewardOrderId)){
                message.remove();
                messageList.remove(position);
                refreshChatListView(0);
            }else{
                delPosition = position;
                delMessage = message;
                new refundPatientRewardThread().start();
            }
        }else{
            prescriptionId = getPrescriptionFromMsg(message);
            if(UtilString.isBlank(prescriptionId)){
                V2TIMMessage v2TIMMessage = message.getMessage();
                long msgTimestamp = v2TIMMessage.getTimestamp();
                v2TIMMessage.getSeq();
                long msgRandom = v2TIMMessage.getRandom();

                msgKey = message.getMsgKey();
                final long longMsgRandom = msgRandom;

                // Other people's messages, and own messages older than 2 minutes, are removed
                // locally at once without a server call.
                if(!message.getSender().equals(doctorAccountNo)||!availRecall(msgTimestamp)){
                    message.remove();
                    messageList.remove(position);
                    refreshChatListView(0);
                }else{
                    // The list entry stays until the server answers under code 30.
                    delPosition = position;
                    delMessage = message;


                    chatMsgId = longMsgRandom+"";

                    new delChatRecordThread().start();
                    // For revoke-and-edit, the content of a text answer goes back into the input;
                    // other kinds leave the input empty.
                    if (showToEdit) {
                        // 撤回的文字消息内容放回输入框以便重新编辑
                        try{
                            V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                            String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                            StringBuffer resultBuffer = new StringBuffer();
                            if(!UtilString.isBlank(customElemStr)){
                                JSONObject msgJson = new JSONObject(customElemStr);
                                if(msgJson.has("businessType")) {
                                    String type = msgJson.getString("businessType");
                                    if (type != null && type.equals("answerByText")) {
                                        resultBuffer.append(msgJson.getString("content"));
                                    }
                                }
                            }

                            input.setText(resultBuffer.toString());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
                if (v2TIMMessage.getElemType() == 3) {
                    //如果是图片消息，调用删除图片接口

                    new delImgPicThread().start();
                }
            }else {
                delPosition = position;
                delMessage = message;

                new delPrescriptionThread().start();
            }
        }
    }


    /**
     * Asks for confirmation before saving content as a quick reply.
     */
    private void confirmToQuickReply(String content){
        existDialog = new DialogSelect(context, "确定保存为快捷回复吗？", "",
                "确定", "取消",
                new View.OnClickListener(){
                    public void onClick(View v){
                        switch (v.getId()){
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                submitToQuickReply(content);
                                break;
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                        }
                    }
                });
        existDialog.show();
    }


    /**
     * Saves content into template group 1; the reply goes through onSuccess under code 31 and ends
     * in a toast.
     */
    private void submitToQuickReply(String content){
        Map<String,String> map = new HashMap<String,String>();
        map.put("fromAccountNo",doctorAccountNo);
        map.put("content",content);
        map.put("groupId","1");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.medchat.example/gateway/addDoctorMsgTemplates.action",map,this);
    }


    /**
     * True for plain text elements (type 1) and for custom elements whose extension has
     * businessType answerByText; anything that cannot be parsed gives false.
     */
    private boolean isTextMsg(Message message){
        try{
            V2TIMMessage v2TIMMessage = message.getMessage();
            if(v2TIMMessage.getElemType() == 1){
                return true;
            }else if(v2TIMMessage.getElemType() == 2){
                V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(customElemStr)){
                    JSONObject msgJson = new JSONObject(customElemStr);
                    if(msgJson.has("businessType")){
                        String type = msgJson.getString("businessType");
                        if(type!=null&&type.equals("answerByText")){
                            return true;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Text of a message, used for copying and for quick replies. It is the text element, the
     * content key of a custom extension, or the description when the extension is blank, and empty
     * when none of these applies.
     */
    private String getMsgContent(Message message){
        StringBuffer content = new StringBuffer();
        try{
            V2TIMMessage v2TIMMessage = message.getMessage();
            if(v2TIMMessage.getElemType() == 1){
                V2TIMTextElem textElem = v2TIMMessage.getTextElem();
                String msgContent = textElem.getText();
                content.append(msgContent);
            }else if(v2TIMMessage.getElemType() == 2){
                V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(customElemStr)){
                    JSONObject msgJson = new JSONObject(customElemStr);
                    if(msgJson.has("content")){
                        content.append(msgJson.getString("content"));
                    }
                }else if(!UtilString.isBlank(v2TIMCustomElem.getDescription())){
                    content.append(v2TIMCustomElem.getDescription());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return content.toString();
    }

    /**
     * Prescription id from a custom extension; "" for other messages and on any parse error.
     */
    private String getPrescriptionFromMsg(Message message){
        try{
            V2TIMMessage v2TIMMessage = message.getMessage();
            if(v2TIMMessage.getElemType() == 2){
                V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(customElemStr)){
                    JSONObject msgJson = new JSONObject(customElemStr);
                    if(msgJson.has("patientPrescriptionId")){
                        return msgJson.getString("patientPrescriptionId");
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Value of item in a custom message's extension, or "".
     */
    private String getItemValueFromMsg(Message message,String item){
        try{
            V2TIMMessage v2TIMMessage = message.getMessage();
            if(v2TIMMessage.getElemType() == 2){
                V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(customElemStr)){
                    JSONObject msgJson = new JSONObject(customElemStr);
                    if(msgJson.has(item)){
                        return msgJson.getString(item);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }




    /**
     * True when a custom message's extension has a businessType equal to businessType; any error
     * gives false.
     */
    private boolean isBusinessType(Message message,String businessType){
        try{
            V2TIMMessage v2TIMMessage = message.getMessage();

            if(v2TIMMessage.getElemType() == 2){
                V2TIMCustomElem v2TIMCustomElem = v2TIMMessage.getCustomElem();
                String customElemStr = new String(v2TIMCustomElem.getExtension(),"utf-8");
                if(!UtilString.isBlank(customElemStr)){
                    JSONObject msgJson = new JSONObject(customElemStr);

                    if(msgJson.has("businessType")){
                        String type = msgJson.getString("businessType");
                        if(type!=null&&type.equals(businessType)){
                            return true;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }



    /**
     * 发送图片
     */
    private void sendImageMsg(String path){
        // Sends the image at path as the original, reached through code 50. A missing or empty
        // file, or one over 100 MB (104857600 bytes), only shows a toast.
        if (UtilString.isBlank(path))
            return;
        File file = new File(path);
        if(!file.exists() || file.length() <= 0){
            Toast.makeText(this,getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
        }
        else if(file.length() > 100 * 1024 * 1024){
            Toast.makeText(this,getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show();
        }
        else{
            Message mMessage = new ImageMessage(path, true);
            presenter.sendMessage(type,identify, mMessage.getMessage());
        }
    }


    /**
     * 处理各页面返回的结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches every result by request code. The branches for the named codes check
        // RESULT_OK, while the literal codes from 12 on act on the data whatever the result code
        // is.
        List<java.lang.String> list = null;
        if (resultCode == Activity.RESULT_OK) {
            // A photo list is sent one image at a time, 2 s apart, through code 50; for example,
            // three photos go at 2, 4 and 6 s.
            if (requestCode == 233 || requestCode == 666) {
                if (data != null) {
                    list = data.getStringArrayListExtra("SELECTED_PHOTOS");
                }

                selectedPhotos.clear();

                if (list != null) {
                    selectedPhotos.addAll(list);
                }

                int i = 1;
                if (selectedPhotos != null && selectedPhotos.size() > 0) {
                    for (java.lang.String picPath : selectedPhotos) {
                        android.os.Message m = handler.obtainMessage(50);
                        m.getData().putString("picPath", picPath);
                        handler.sendMessageDelayed(m, 2000 * i);
                        i++;
                    }
                }
            }
        }

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // 启动相机返回照片
            if (resultCode == RESULT_OK && fileUri != null) {
                showImagePreview(fileUri.getPath());
            }
        } else if (requestCode == IMAGE_STORE) {
            // 相册
            if (resultCode == RESULT_OK) {
                if (null != data) {
                    showImagePreview(FileUtil.getFilePath(this, data.getData()));
                }
            }
        } else if (requestCode == FILE_CODE) {
            // 文件
            if (resultCode == RESULT_OK) {
                sendFile(FileUtil.getFilePath(this, data.getData()));
            }
        } else if (requestCode == IMAGE_PREVIEW) {
            // 图片预览界面返回
            if (resultCode == RESULT_OK) {
                boolean isOri = data.getBooleanExtra("isOri", false);
                java.lang.String path = data.getStringExtra("path");
                File file = new File(path);
                if (file.exists() && file.length() > 0) {
                    if (file.length() > 100 * 1024 * 1024) {
                        Toast.makeText(this, getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show();
                    } else {
                        Message message = new ImageMessage(path, isOri);
                        presenter.sendMessage(type, identify, message.getMessage());
                    }
                } else {
                    Toast.makeText(this, getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestCode == VIDEO_RECORD) {
            // 视频录制完成返回
            if (resultCode == RESULT_OK) {
                java.lang.String videoPath = data.getStringExtra("videoPath");
                java.lang.String coverPath = data.getStringExtra("coverPath");
                long duration = data.getLongExtra("duration", 0);
                Message message = new VideoMessage(videoPath, coverPath, duration);
                presenter.sendMessage(type, identify, message.getMessage());
            }
        } else if (requestCode == 12) { // 开药方
            if (data == null) {
                return;
            }
            java.lang.String content = data.getStringExtra("content");
            if (UtilString.isBlank(content)) {
                return;
            }
            // Maps the chosen prescription kind to drugType and processingWay. 中药饮片 gives ZY and
            // 0, 丸散膏丹胶囊 gives ZY and 3, 中药颗粒剂 gives KLJ and 西药及中成药 gives ZCY, the last two keeping
            // -1. Any other label gives "" and 0.
            int processingWay = -1;
            java.lang.String drugType = "";
            if (content.equals("中药饮片")) {
                drugType = "ZY";
                processingWay = 0;
            } else if (content.equals("丸散膏丹胶囊")) {
                drugType = "ZY";
                processingWay = 3;
            } else if (content.equals("中药颗粒剂")) {
                drugType = "KLJ";
            } else if (content.equals("西药及中成药")) {
                drugType = "ZCY";
            } else {
                processingWay = 0;
            }

            Intent intent = new Intent();
            intent.putExtra("drugType", drugType);
            intent.putExtra("processingWay", processingWay);

            // Patient details come from the session's actual patient when it is known and from the
            // cached patient otherwise; with no cached patient none are passed.
            if (patient != null) {
                intent.putExtra("patientAccountNo", patient.getAccountNo());
                if (currentActualPatient != null) {
                    intent.putExtra("actualPatientId", currentActualPatient.getActualPatientId() + "");
                    intent.putExtra("fullname", (currentActualPatient.getFullName()==null?"":currentActualPatient.getFullName()));
                    intent.putExtra("sex", (currentActualPatient.getSex()==null?"":currentActualPatient.getSex()));
                    intent.putExtra("age", (currentActualPatient.getAge()==null?"":currentActualPatient.getAge()+""));
                    intent.putExtra("ageInfo", (currentActualPatient.getAgeInfo()==null?"":currentActualPatient.getAgeInfo()+""));
                    intent.putExtra("diagnosis", (currentActualPatient.getLatestDiagnosis()==null?"":currentActualPatient.getLatestDiagnosis()+""));
                    intent.putExtra("actualPatientStatus", currentActualPatient.getStatus());
                } else {
                    intent.putExtra("fullname", (patient.getFullName()==null?"":patient.getFullName()));
                    intent.putExtra("sex", (patient.getSex()==null?"":patient.getSex()));
                    intent.putExtra("age", (patient.getAge()==null?"":patient.getAge()+""));
                }
            }
            intent.putExtra("isNew", true);
            intent.putExtra("addCommon", false);
            intent.putExtra("selectDrugFrist", true);

            // Assistant groups also pass the group number, type and name.
            if(groupType!=null && groupType.equals("assistant")){
                intent.putExtra("groupNo", identify);
                intent.putExtra("groupType", groupType);
                intent.putExtra("groupName", groupName);
            }

            intent.setClass(context, PrescriptionAddActivity.class);
            intent.putExtra("entryClass", "Chat");
            startActivityForResult(intent, 50);
        } else if (requestCode == 13) { // 付费解答设置
            showPaidAnswer();
        } else if (requestCode == 14) { // 音视频通话
            // Android 13 and later need the camera and the microphone, and older versions also
            // need storage. If a permission is missing, the request dialog is shown instead of
            // starting the call.
            boolean hasPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//相机权限、麦克风权限（检时音频录制权限）
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            } else {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }
            if (!hasPermission) {
                showCameraPermissionByBand("音视频通话");
                return;
            }
            if (data != null) {
                java.lang.String content = data.getStringExtra("content");
                if (UtilString.isBlank(content)) {
                    return;
                }
                // The video option sets vedioModel to 1 and the voice option sets it to 0;
                // loadVedioChatInfo then asks the server for the call room.
                if (content.equals("视频通话")) {
                    vedioModel = 1;
                } else if (content.equals("语音通话")) {
                    vedioModel = 0;
                }
                new loadVedioChatInfo().start();
            }
        } else if (requestCode == 28) { // 消息模板
            java.lang.String groupId = "";
            java.lang.String selectedContent = "";
            if (data != null) {
                groupId = data.getStringExtra("groupId");
                selectedContent = data.getStringExtra("content");
            }
            // A chosen template replaces the input text and closes the template window.
            if (!TextUtils.isEmpty(selectedContent)) {
                input.setText(selectedContent);
                if (window != null) {
                    window.dismiss();

                }
            }
        } else if (requestCode == 50
                || requestCode == 27) { // 返回
        } else if (requestCode == 121) { // 返回 相册选择图片并回传
            if (data != null) {
                java.lang.String path = data.getStringExtra("path");
                if (path != null && !path.equals("")) {
                    showImagePreview(path);
                }
            }
        } else if (requestCode == 124) { // 返回 BottomSelectDialogActivity
            // The selected label is matched against labels built the same way as in
            // showActualPatientSelect: name, sex and age followed by 岁. For example, a name, 男 and
            // 5 give "name 男 5岁". The first match opens the medical service page.
            java.lang.String content = data == null ? null : data.getStringExtra("content");
            if (UtilString.isBlank(content)) {
                return;
            }
            if (actualPatientList != null && actualPatientList.size() > 0) {
                for (ActualPatient ap : actualPatientList) {
                    java.lang.String fullName = ap.getFullName();
                    if (!UtilString.isBlank(ap.getSex())) {
                        fullName += (" " + ap.getSex());
                    }
                    if (ap.getAge() != null && ap.getAge() > 0) {
                        fullName += (" " + ap.getAge() + "岁");
                    }
                    if (fullName.equals(content)) { // 选择了该有效用户
                        gotoMedicalService(ap.getActualPatientId(), fullName);
                        break;
                    }
                }
            }
        } else if (requestCode == 125) { // 返回 转诊
            if (data != null) {
                java.lang.String toAccountNo = data.getStringExtra("toAccountNo");
                java.lang.String toDoctorName = data.getStringExtra("toDoctorName");

                // Without a target doctor nothing happens; otherwise a referral record for the
                // patient is opened.
                if (UtilString.isBlank(toAccountNo)) {
                    return;
                }

                Intent app_intent = new Intent();

                app_intent.setClass(this, ReferralRecordAddActivity.class);
                app_intent.putExtra("toAccountNo", toAccountNo);
                app_intent.putExtra("toDoctorName", toDoctorName);

                app_intent.putExtra("recordType", "0");

                app_intent.putExtra("patientAccountNo", patientAccountNo);
                app_intent.putExtra("actualPatientInfo", "");
                app_intent.putExtra("actualPatientId", "");

                app_intent.putExtra("fromType", "patient");

                startActivity(app_intent);
            }
        } else if (requestCode == 126) { // 返回 群聊信息
            // Leaving the group closes the chat, and a rename redraws the title from the cache.
            if (data != null) {
                // 判断是否已退出群聊
                java.lang.String quitGroupNo = data.getStringExtra("quitGroupNo");
                if (UtilString.isNotBlank(quitGroupNo)) {
                    finish();
                }

                // 群名修改成功
                boolean nameEdited = data.getBooleanExtra("nameEdited", false);
                if(nameEdited){
                    ChatGroup cg = getChatGroup(identify,doctorAccountNo);
                    if(cg!=null){
                        nicknameTV.setText(cg.getName()+"("+cg.getMemberNum()+")");
                    }
                }
            }
        } else if (requestCode == 127) { // 快捷回复返回
            if (data != null) {
                java.lang.String content = data.getStringExtra("content");
                // A null content clears the input.
                if (null == content) {
                    content = "";
                }

                input.setInputContent(content);
            }
        } else if (requestCode == 211 || requestCode == 212) { // 获取通话手机号
            if (null != data) {
                java.lang.String content = data.getStringExtra("content");
                // A blank number only shows a toast; otherwise the number is normalised, saved and
                // bound through bindPhoneNum.
                if (UtilString.isBlank(content)) {
                    Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    callNum = ScreenUtil.formatPhoneNum(content);
                    saveCallNum(); //保留当前的电话号
                    bindPhoneNum();
                }
            } else {
                Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 215) {//返回
        } else if (requestCode == 216) {
            (new loadChatVOThread()).start();
        } else if (requestCode == 217){//进入AI分析病情
            // Opens the AI assistant on the chosen session, but only when a session id came back.
            if(data!=null){
                java.lang.String chatSessionId = data.getStringExtra("chatSessionId");
                if(UtilString.isNotBlank(chatSessionId)){
                    Intent intent = new Intent(this, AIAssistantActivity.class);
                    intent.putExtra("patientAccountNo", patientAccountNo);
                    intent.putExtra("title", apfullName + "的AI病情分析");
                    intent.putExtra("chatSessionId", chatSessionId);
                    startActivity(intent);
                }
            }
        }
    }


    /**
     * Fetches the session record for the patient and the session doctor, with the group number or
     * an empty one, and posts it under code 3 to handleChatVO. A null response posts nothing.
     */
    private class loadChatVOThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", patientAccountNo);
                params.put("toAccountNo", realDoctorNo);

                //聊天群编号
                java.lang.String groupNo_ = "";
                if(groupNo!=null) {
                    groupNo_ = groupNo;
                }
                params.put("groupNo", groupNo_);

                WebRequestUtils httpClient = WebRequestUtils.getInstance(context);
                java.lang.String response = httpClient.synPost("https://m.clinic.example/gateway/getChatVO2.action", params);
                if (response != null) {
                    android.os.Message msg = handler.obtainMessage(3);
                    msg.getData().putString("chatVoStr", response);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    //显示选择对话病人
    private void showActualPatientSelect() {
        // Lists the patient's actual patients as "name sex age岁" labels in a bottom selector that
        // returns through code 124; ages of 0 or less are left out.
        if (TextUtils.isEmpty(patientAccountNo)) {
            return;
        }

        loadActualPatientsFromLocal();

        ArrayList<java.lang.String> sex_names = new ArrayList<>();
        for (ActualPatient ap : actualPatientList) {
            java.lang.String fullName = ap.getFullName();

            if (!UtilString.isBlank(ap.getSex())) {
                fullName += (" " + ap.getSex());
            }
            if (ap.getAge() != null && ap.getAge() > 0) {
                fullName += (" " + ap.getAge() + "岁");
            }

            sex_names.add(fullName);
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", sex_names);
        intent.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 124);
    }


    //从本地库加载当前账号对应的病人
    private void loadActualPatientsFromLocal() {
        // 转义单引号，避免拼接到查询条件时出错
        java.lang.String accountNo = patientAccountNo == null ? null : patientAccountNo.replace("'", "''");
        // Ordered newest first. An empty result becomes an empty list so callers can iterate over
        // it.
        actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class,
                "patientAccountNo='" + accountNo + "'", "actualPatientId desc");
        if (actualPatientList == null) {
            actualPatientList = new ArrayList<>();
        }
    }


    /**
     * A null path is ignored. The preview returns through IMAGE_PREVIEW with the path and whether
     * to send the original.
     */
    private void showImagePreview(java.lang.String path) {
        if (path == null) {
            return;
        }
        Intent intent = new Intent(this, ImagePreviewActivity.class);
        intent.putExtra("path", path);
        startActivityForResult(intent, IMAGE_PREVIEW);
    }


    /**
     * Sends a file of up to 10 MB (10485760 bytes); for example, a 12 MB file only shows the
     * too-large toast.
     */
    private void sendFile(final java.lang.String path){
        if (path == null) {
            return;
        }
        File file = new File(path);
        if (file.exists()){
            if (file.length() > 10 * 1024 *1024) {
                Toast.makeText(this, getString(R.string.chat_file_too_large), Toast.LENGTH_SHORT).show();
            } else{
                Message message = new FileMessage(path);
                presenter.sendMessage(type, identify, message.getMessage());
            }
        } else {
            Toast.makeText(this, getString(R.string.chat_file_not_exist), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Asynchronous; the reply reaches onSuccess and then, through code 10,
     * afterLoadAccountInfoSuccess.
     */
    private void loadPatientInfo(java.lang.String accountNo) {
        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("patientAccountNo", accountNo);
        params.put("fromAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getPatientV3.action", params, this);
    }


    /**
     * 快捷回复
     */
    private void showQuickReply() {
        // Opens the quick-reply screen, whose choice comes back through code 127.
        Intent intent = new Intent();
        intent.setClass(context, MessageGroupActivity.class);
        startActivityForResult(intent, 127);
    }


    //获取医生消息模板分组
    private void getMsgTemplateGroups() {
        // afterGetGroupSuccess handles the reply through code 90.
        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorMsgTemplateGroups.action", params, this);
    }


    //删除消息模板
    private void deleteMsgTempById() {
        // Deletes templateId; afterDelQuickReplySuccess handles the reply through code 110.
        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("templateId", templateId);
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/delDoctorMsgTemplates.action", params, this);
    }


    /**
     * Same as the overload below, without a progress bar.
     */
    private void getMsgTempById(boolean isSend, java.lang.String content, int id) {
        getMsgTempById(null, isSend, content, id);
    }


    /**
     * Loads the templates of groupId and shows progressBar when one is given. The reply goes to
     * afterLoadQuickReplySuccess through code 9, and the arguments are kept in mIsSend, mContent
     * and mId.
     */
    private void getMsgTempById(ProgressBar progressBar, boolean isSend, java.lang.String content, int id) {
        if (null != progressBar) {
            progressBar.setVisibility(View.VISIBLE);
        }

        mIsSend = isSend;
        mContent = content;
        mId = id;

        Map<java.lang.String, java.lang.String> params = new HashMap<java.lang.String, java.lang.String>();
        params.put("doctorAccountNo", doctorAccountNo);
        params.put("groupId", null == groupId ? "" : groupId);

        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorMsgTemplatesV2.action", params, this);
    }

    /**
     * Asks how many messages to give away, starting the dialog at chatTimes or at 1 if that is
     * lower. A positive choice starts RewardChatTimesThread, whose reply comes back through code
     * 112.
     */
    private void rewardChatTimes() {
        if (chatTimes <= 0) {
            chatTimes = 1;
        }
        chatTimesDialog = new DialogRewardChatTimes(context, chatTimes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        chatTimesDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        chatTimesDialog.dismiss();
                        rewardChatTimes = chatTimesDialog.getContent();
                        if (rewardChatTimes == null || rewardChatTimes <= 0) {
                            Toast.makeText(context, "请设置赠送条数", Toast.LENGTH_SHORT).show();
                        } else {
                            new RewardChatTimesThread().start();
                        }
                        break;
                }
            }
        });
        chatTimesDialog.show();
    }


    /**
     * Saves the current text as the draft, even when empty, before closing.
     */
    private void goBack(){
        presenter.saveDraft(input.getText().toString());
        finish();
    }


	//处理黑名单列表的线程
	private class delPatientFromBlackListThread extends Thread
	{
		/**
		 * Removes the patient from the blacklist and posts the reply under code 111, which reloads
		 * the session record on ACK.
		 */
		public void run()
		{
			try
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				map.put("patientAccountNo", patientAccountNo);
				WebRequestUtils httpRequest = WebRequestUtils.getInstance(context);
				String result = httpRequest.synPost("https://m.clinic.example/gateway/doctorDelPatientFromBlackList.action", map);
				if (result != null)
				{
					android.os.Message message =handler.obtainMessage(111);
					message.getData().putString("resultJsonStr", result);
					handler.sendMessage(message);
				}
				loadingDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			super.run();
		}
	}

	//获取最新的 AI Session 的线程
	private class GetLatestAISessionThread extends Thread
	{
		/**
		 * Loads the patient's latest AI session and posts the reply under code 229 to
		 * afterGetLatestAISession.
		 */
		public void run()
		{
			try
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				map.put("patientAccountNo", patientAccountNo);
				WebRequestUtils httpRequest = WebRequestUtils.getInstance(getApplicationContext());
				String result = httpRequest.synPost("https://m.clinic.example/gateway/getLatestChatSession.action", map);
				Log.e("\u8BF7\u6C42\u8FD4\u56DE", result);
				android.os.Message message =handler.obtainMessage(229);
				message.getData().putString("resultJsonStr", result);
				handler.sendMessage(message);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			super.run();
		}
	}


	//提取检查方案的线程
	private class checkSheetForDoctorThread extends Thread
	{
		/**
		 * Fetches the questionnaire link for fromSheetId, sendDate and sheetMsgKey and posts it
		 * under code 231.
		 */
		public void run()
		{
			try
			{
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("packageId", fromSheetId);
				map.put("sendDate", sendDate);
				map.put("msgKey", sheetMsgKey);
				WebRequestUtils httpRequest = WebRequestUtils.getInstance(context);
				String result = httpRequest.synPost("https://m.clinic.example/gateway/checkSheetForDoctor.action", map);
				if (!UtilString.isBlank(result))
				{
					android.os.Message message =handler.obtainMessage(231);
					message.getData().putString("resultJsonStr", result);
					handler.sendMessage(message);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			super.run();
		}
	}

	
	
	/**
	 * Handles clicks on the title, the bars and the popup-menu items registered with this
	 * activity, dispatched by view id; the chat-menu items close the popup first.
	 */
	@Override
	public void onClick(View view)
	{
		int resID = view.getId();
		switch(resID)
		{
		case R.id.rl_end_chat:
			closePopChatMenu();
			toEndChat();
			break;
		case R.id.rl_give_times://赠送问诊次数
			closePopChatMenu();
			rewardChatTimes();
			break;
		case R.id.rl_handle_later://稍后处理
			closePopChatMenu();
			gotoHandleLater();
			break;
		case R.id.rl_to_analysis://开始分析
			gotoAIAnalysis();
			break;
		case R.id.rl_countdown://点击后面的倒计时
			showPopChatMenu(rlCountDown);
			break;
		case R.id.rl_view_analysis://查看分析
			gotoAiHistory();
			break;
		case R.id.toback:
			goBack();
			break;
		case R.id.rl_consult_tip://导诊信息
			Intent intent2 = new Intent(this, ConsultSetingActivity.class);
			intent2.putExtra("fromActivity", "chat");
			startActivity(intent2);
			break;
		case R.id.rl_buy_drug://购药方案跳转
			gotoBuyDrugMemo();
			break;
		case R.id.rl_confirm_ms://审核诊断处方
			gotoOrderDetail(todoOrderType,todoOrderNo,patientAccountNo);
			break;
		case R.id.rl_ai_analysis_menu://AI助理小浮层
			new GetLatestAISessionThread().start();
			break;
		case R.id.rl_audit_draft://处方草稿审核预览
			gotoAuditPrePage();
			break;
		case R.id.tv_startchat:
			doctorStartChat();
			break;
		case R.id.view_bg:
			if(window!=null)
			{
				window.dismiss();
			}
			break;
		case R.id.tv_cancel:
			if(window!=null)
			{
				window.dismiss();
			}
			break;
		case R.id.tv_add:
			Intent intent=new Intent(this, MsgTemplateEditActivity.class);
			intent.putExtra("groupName", groupName);
			intent.putExtra("groupId", groupId);	
			startActivityForResult(intent, 28);
			break;
		case R.id.add_patient:
			// Group chats open the group info screen, whose result comes back through code 126.
			// Doctor peers open the friend detail, and the ananfordoctor chat offers a call.
			if(identify.startsWith("T")||identify.startsWith("D")) {
				Intent intent3 = new Intent();
				intent3.setClass(context, ChatGroupAddActivity.class);
				intent3.putExtra("groupNo", identify);
				startActivityForResult(intent3, 126);

			}else {
				if(toAccountType!=null&&toAccountType.equals("doctor"))//查看医生好友详情
				{
					Intent intent3 = new Intent();
					intent3.setClass(context, DoctorFriendDetailActivity.class);
					intent3.putExtra("friendAccountNo", patientAccountNo);
					intent3.putExtra("isFriend", true);
					intent3.putExtra("fromActivity", "chat");				
					startActivity(intent3);
				}else{
					//呼叫客服
					if(patientAccountNo.equals("ananfordoctor"))
					{
						showCallCSConfirmDialog();
					}
				}
			}
			break;

		}
	}

	//患者在黑名单中时先确认移出黑名单，否则选择延长的聊天时长后开始聊天
	private void doctorStartChat()
	{
		if(blackList!=null&&blackList.intValue()==1)
		{
			existDialog = new DialogSelect(context, "确定将患者移出黑名单？","友情提示","确定","取消",new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch(v.getId())
					{
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						loadingDialog.show();
						new delPatientFromBlackListThread().start();
						break;
					}					
				}
			});
			existDialog.show();
		}else{
			startChatDialog=new DialogAddChatHours(context, new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch(v.getId())
					{
					case R.id.rl_cancel:
						startChatDialog.dismiss();
						break;
					case R.id.rl_confirm:
						// The dialog's hours are read before it is dismissed, and startChatThread
						// sends them; handleChatStart handles the reply through code 4.
						addChatHours = startChatDialog.getContent();					
						startChatDialog.dismiss();
						loadingDialog.show();
						new startChatThread().start();
						break;
					}					
				}
			});
			startChatDialog.show();
		}
	}


	/**
	 * Routes asynchronous replies by request URL to MyHandler codes: templates to 9, template
	 * groups to 90, patient to 10, added template to 31 and deleted template to 110. The reply to
	 * the template usage counter is ignored.
	 */
	@Override
	public void onSuccess(String br, String resultJsonStr)
	{
		try
		{
			if(TextUtils.equals(br, "https://m.clinic.example/gateway/addMsgTemplateUsedTimes.action"))
			{
				
			}else if(TextUtils.equals(br, "https://m.clinic.example/gateway/getDoctorMsgTemplatesV2.action")){//获取聊天模板类别信息
				android.os.Message message =handler.obtainMessage(9);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			}else if(TextUtils.equals(br, "https://m.clinic.example/gateway/getDoctorMsgTemplateGroups.action")){//获取左侧分组
				android.os.Message message =handler.obtainMessage(90);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			}else if(TextUtils.equals(br, "https://m.clinic.example/gateway/getPatientV3.action"))
			{
				android.os.Message message =handler.obtainMessage(10);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			}else if(TextUtils.equals(br, "https://m.medchat.example/gateway/addDoctorMsgTemplates.action"))
			{
				android.os.Message message =handler.obtainMessage(31);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			}else if(br.equals("https://m.clinic.example/gateway/delDoctorMsgTemplates.action"))
			{
				android.os.Message message =handler.obtainMessage(110);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			}

		}catch(JsonSyntaxException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * On ACK, removes the deleted template from mData, matching its id as text (for example "12"
	 * against id 12), and reloads the group. Any other reply is ignored.
	 */
	private void afterDelQuickReplySuccess(String resultJsonStr)
	{
		try
		{
			JSONObject resultJsonObj = new JSONObject(resultJsonStr);
			if(TextUtils.equals("ACK", resultJsonObj.getString("errorCode")))
			{
				Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
				for (MsgTemplateMemberBean.TemplatesBean b : mData) {
					if(templateId.equals(b.getTemplateId()+""))
					{
					   mData.remove(b);
					   break;
					}
				}
				getMsgTempById(pb2,false,null,-1);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Only a failed template load needs handling here, by hiding its progress bar.
	 */
	@Override
	public void onFailure(String br) {
		if(TextUtils.equals(br, "https://m.clinic.example/gateway/addMsgTemplateUsedTimes.action"))
		{
			
		}else if(TextUtils.equals(br, "https://m.clinic.example/gateway/getDoctorMsgTemplatesV2.action")){
			//隐藏pb2
			if(pb2!=null)
			{
				pb2.setVisibility(View.GONE);
			}
		}
	}


	//进入调查问卷
	private void checkSheetForDoctor(String fromSheetId,String sendDate,String sheetMsgKey)
	{
		// Stores the questionnaire arguments for checkSheetForDoctorThread, which makes the
		// request off the main thread.
		this.fromSheetId = fromSheetId;
		this.sendDate = sendDate;
		this.sheetMsgKey = sheetMsgKey;
		new checkSheetForDoctorThread().start();
	}

	/**
	 * On ACK opens the returned link in the web view titled 调查问卷; otherwise shows errorMsg.
	 */
	private void afterCheckSheetForDoctor(String resultJsonStr)
	{
		try
		{
			Log.e("check sheet-444-", resultJsonStr+"---");
			JSONObject object = new JSONObject(resultJsonStr);
			String errorCode = object.getString("errorCode");
			String errorMsg = object.getString("errorMsg");
			if(errorCode.equals("ACK"))
			{
				String result = object.getString("result");
				gotoWebview(context, result,"调查问卷","");
			}else{
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Replaces any stored transcript for voiceMsgKey with result, redraws, and frees the key for
	 * the next conversion.
	 */
	private void afterVoiceRecoginationSuccess(String result)
	{
		VoiceMsgText voice = getVoiceMsgText(voiceMsgKey);
		if(voice!=null)
		{
			finalDb.delete(voice);
		}
		VoiceMsgText voiceMsgText = new VoiceMsgText();
		voiceMsgText.setMsgKey(voiceMsgKey);
		voiceMsgText.setContent(result);
		finalDb.save(voiceMsgText);
		adapter.notifyDataSetChanged();
		voiceMsgKey="";
	}

	private void afterVoiceRecoginationFailure()
	{
		Toast.makeText(context, "转文字失败！", Toast.LENGTH_SHORT).show();
		// The message's 正在转文字… tip goes, and the key is cleared on failure too, so a later request is not tied to this message.
		for (Message m : messageList) if (m instanceof VoiceMessage && voiceMsgKey.equals(m.getMsgKey())) ((VoiceMessage) m).setTransfering(null);
		adapter.notifyDataSetChanged();
		voiceMsgKey="";
	}

	//加载 语音转文字access token
	private void afterLoadVoiceAccessToken(String resultJsonStr)
	{
		// On ACK stores appId, secretId, secretKey and token from data.voiceRecognition; an empty
		// or failed reply keeps the previous values.
		if(TextUtils.isEmpty(resultJsonStr))
		{
			return;
		}
		try
		{
			JSONObject resultJsonObj = new JSONObject(resultJsonStr);
			String errorCode = resultJsonObj.getString("errorCode");
			String errorMsg = resultJsonObj.getString("errorMsg");
			if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK"))
			{
				JSONObject json = resultJsonObj.getJSONObject("data");
				json = json.getJSONObject("voiceRecognition");
				voiceAppId = json.getString("appId");
				voiceSecretId = json.getString("secretId");
				voiceSecretKey = json.getString("secretKey");
				voiceToken = json.getString("token");
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	//发送文本加载url后，再发送文本
	private void sendTextAfterLoadUrl()
	{
		// quoteMsgKey is cleared first, so sendText takes the direct path instead of fetching the
		// URL again.
		quoteMsgKey="";
		sendText();
	}

	//下载 语音文件
	private void afterDownloadVoiceUrl(String resultJsonStr)
	{
		// Used for both image and voice quotes. An ACK with a non-blank result replaces quoteLink,
		// and the text is sent in every case, with the old link if the fetch failed.
		try
		{
			if(UtilString.isNotBlank(resultJsonStr))
			{
				JSONObject resultJsonObj = new JSONObject(resultJsonStr);
				String errorCode = resultJsonObj.getString("errorCode");
				String errorMsg = resultJsonObj.getString("errorMsg");
				if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK"))
				{
					String url = resultJsonObj.getString("result");
					if(UtilString.isNotBlank(url))
					{
						quoteLink = url;
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		sendTextAfterLoadUrl();
	}


	/**
	 * An existing AI session opens the menu to view it or start a new one; with no session,
	 * selection mode starts directly.
	 */
	private void afterGetLatestAISession(String resultJsonStr)
	{
		try
		{
			if(UtilString.isNotBlank(resultJsonStr))
			{
				JSONObject resultJsonObj = new JSONObject(resultJsonStr);
				if(resultJsonObj.has("data"))
				{
					JSONObject dataJson = resultJsonObj.getJSONObject("data");
					chatSessionId = dataJson.getString("chatSessionId");
					chatSessionTitle = dataJson.getString("title");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if(UtilString.isNotBlank(chatSessionId))
		{
			showAIMenu(aiAnalysisMenuRL);
		}else{
			gotoAIAnalysis();
		}
	}

	
	/**
	 * On ACK, leaves selection mode and opens the assistant with the returned content as both
	 * initContent and initContentType. Any other outcome shows a toast.
	 */
	private void afterGetChatMsgs(String resultJsonStr)
	{
		boolean success = false;
		try
		{
			if(UtilString.isNotBlank(resultJsonStr))
			{
				JSONObject resultJsonObj = new JSONObject(resultJsonStr);
				String errorCode = resultJsonObj.getString("errorCode");
				String errorMsg = resultJsonObj.getString("errorMsg");
				if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK"))
				{
					cancelAIAnalysis();
					//进入AIAssistantActivity的分析view，重新开始分析
					JSONArray dataJson = resultJsonObj.getJSONArray("data");
					Intent intent = new Intent(this,AIAssistantActivity.class);
					intent.putExtra("patientAccountNo", patientAccountNo);
					intent.putExtra("title", apfullName + "的AI病情分析");
					intent.putExtra("initContent", dataJson.toString());
					intent.putExtra("initContentType", dataJson.toString());
					intent.putExtra("sessionType", "analysis");
					startActivity(intent);
					success = true;
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		if(!success)
		{
			Toast.makeText(context, "获取聊天记录失败", Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Collects the keys of checked messages in list order (keys a and c give "a,c") and patient
	 * details as " sex age marriage". With nothing checked it only asks the doctor to choose.
	 * GetMessageContentsThread then posts the reply under code 228.
	 */
	private void startAiAnalysis()
	{
		msgKeys = "";
		if(messageList!=null&&messageList.size()>0)
		{
			for (Message m: messageList) {
				if(m.getChecked()!=null&&m.getChecked().intValue()==1)
				{
					if(msgKeys.equals(""))
					{
						msgKeys = m.getMsgKey();
					}else{
						msgKeys+=","+m.getMsgKey();
					}
				}
			}
		}
		if(UtilString.isBlank(msgKeys))
		{
			Toast.makeText(context, "请选择聊天内容", Toast.LENGTH_SHORT).show();
			return;
		}
		showLoadingDialog();
		patientInfo = "";
		if(!UtilString.isBlank(apSex)) patientInfo += (" "+apSex);
		if(!UtilString.isBlank(apAge)) patientInfo += (" "+apAge);
		if(!UtilString.isBlank(apMarriage)) patientInfo+= (" "+apMarriage);
		new GetMessageContentsThread().start();
	}


	/**
	 * Opens the assistant on the latest session, passing empty strings when none is known.
	 */
	private void gotoAiHistory()
	{
		closeAIMenu();
		Intent intent = new Intent(this,AIAssistantActivity.class);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("chatSessionId", (chatSessionId == null? "" : chatSessionId));
		intent.putExtra("title", (chatSessionTitle == null? "" : chatSessionTitle));
		startActivity(intent);
	}

	//获取处方草稿
	private void afterGetDraft(String resultJsonStr)
	{
		// On ACK with a draft id, opens the draft preview from draftJson.
		try
		{
			Log.e("处方草稿===",resultJsonStr);
			JSONObject resultJsonObj = new JSONObject(resultJsonStr);
			String errorCode = resultJsonObj.getString("errorCode");
			if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK"))
			{
				draftId = resultJsonObj.getString("draftId");
				if(UtilString.isNotBlank(draftId))
				{
					toPreviewPage(resultJsonObj.getJSONObject("draftJson"));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}



	/**
	 * Shows the images of visible image messages. Each row's image view is found by a tag made
	 * from the server URL with non-word characters removed; for example, img_1.png gives img_1png.
	 * Rows with a server URL load from it, and the others load from the SDK element.
	 */
	private void loadChatPic(int firstImgPos,int lastImgPos)
	{
		int visibleFirstPos = 0;
		int visibleLastPos = 0;
		try
		{
			visibleFirstPos = listView.getFirstVisiblePosition();
			visibleLastPos = listView.getLastVisiblePosition();
			for(int i=visibleFirstPos;i<visibleLastPos;i++)
			{
				Message message = messageList.get(i);
				if(!(message instanceof ImageMessage))
				{
					continue;
				}
				ImageMessage imageMessage=(ImageMessage)message;
				V2TIMImageElem imageTIMEle = message.getMessage().getImageElem();
				String imageUrl="";
				String cloudCustomData = message.getMessage().getCloudCustomData();
				if(UtilString.isNotBlank(cloudCustomData))
				{
					try
					{
						JSONObject imageJson = new JSONObject(cloudCustomData);
						if(imageJson.has("imageUrl"))
						{
							imageUrl = imageJson.getString("imageUrl");
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				String uuid = imageUrl.replaceAll("[^\\w]", "");
				RelativeLayout imageRL = listView.getChildAt(i).findViewWithTag(uuid);
				if(imageRL==null)
				{
					Log.e("聊天图片 ","imageRL== is null");
				}
				if(UtilString.isNotBlank(imageUrl))
				{
					Log.e("聊天图片","showServerImgv");
					imageMessage.showServerImgUrl(imageUrl, imageRL,context);
				}
				else{
					String url = imageTIMEle.getImageList().get(0).getUUID();
					Log.e("聊天图片","showSDKImg==V2");
					imageMessage.showSDKImgUrl(imageTIMEle,imageRL,context);
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			Log.e("聊天图片",e.toString());
		}
	}

    /**
     * Loads the prescription draft for draftId and posts the reply under code 60.
     */
    private class GetDraftDetailThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> map = new HashMap<java.lang.String, java.lang.String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("draftId",draftId);
                map.put("patientAccountNo", patientAccountNo);
                java.lang.String remoteUrl = "https://m.clinic.example/gateway/getPrescriptionDraft.action";
                java.lang.String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(remoteUrl, map);
                Log.e("请求返回",resultStr);
                android.os.Message msg = handler.obtainMessage(60);
                Bundle bundle = new Bundle();
                bundle.putString("resultJsonStr", resultStr);
                msg.setData(bundle);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }
        }
    }


    /**
     * Asks whether a call is waiting for the doctor and posts a non-null reply under code 2114.
     */
    private class checkCallInThead extends Thread {
        public void run() {
            super.run();
            try {
                Map<java.lang.String,java.lang.String> postParams = new HashMap<java.lang.String,java.lang.String>();
                postParams.put("fromAccountType","doctor");
                postParams.put("fromAccountNo",doctorAccountNo);
                java.lang.String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/checkCallIn.action",postParams);
                if (resultStr!=null){
                    android.os.Message msgObj = handler.obtainMessage(2114);
                    Bundle data = new Bundle();
                    data.putString("resultJsonStr", resultStr);
                    msgObj.setData(data);
                    handler.sendMessage(msgObj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the prescription in prescriptionId and posts the reply under code 30.
     */
    private class delPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> map = new HashMap<java.lang.String, java.lang.String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("prescriptionId",prescriptionId);
                java.lang.String remoteUrl = "https://m.clinic.example/gateway/deleteChatRecordPrescription.action";
                java.lang.String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(remoteUrl, map);
                if (!UtilString.isBlank(resultStr)){
                    android.os.Message msg = handler.obtainMessage(30);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", resultStr);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }
        }
    }

    /**
     * Redraws the rows without changing the list height; reached through code 225.
     */
    private void refreshChatList(){
        adapter.notifyDataSetChanged();
    }

    /**
     * 加载会话记录
     */
    private void reloadChatRecord(){
        // Restarts the conversation from scratch. Both the list and the duplicate keys are
        // cleared, so the new presenter's history is not dropped as repeats. Reached through code
        // 223; any error closes the chat.
        try {
            if(messageList!=null){
                messageList.clear();
            }
            msgMap.clear();
            presenter = new ChatPresenter(this,identify, type);
            presenter.start();
        }catch (Exception e){
            e.printStackTrace();
            finish();
        }

    }

    /**
     * 滚动到最新会话
     */
    private void updateListViewToLatest(){
        // Reached through code 113.
        listView.setSelection(listView.getBottom());
    }


    /**
     * Reached through code 114 after an older history page is added.
     */
    private void updateListViewToPos(int pos){
        listView.smoothScrollToPosition(pos);
    }


    /**
     * Toggles the checked flag between null and 1 for AI selection; startAiAnalysis collects the
     * rows marked 1.
     */
    private void updateMessChecked(int pos){
        Message message = messageList.get(pos);
        Log.e("mess check",pos+"=="+"checked=="+message.getChecked());
        if(message.getChecked()==null){
            message.setChecked(1);
        }else{
            message.setChecked(null);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Redraws the recorded seconds and posts code 1001 again, so this repeats every second until
     * endSendVoice or cancelSendVoice removes the pending message.
     */
    private void updateVoiceView() {
        voiceSendingView.updateSeconds(recorder.getCurrentSeconds(), voice_limit_seconds);
        handler.sendEmptyMessageDelayed(1001, 1000);
    }

    /**
     * Shows the loading dialog, which MyHandler closes when code 60 arrives.
     */
    private void gotoAuditPrePage(){
        showLoadingDialog();
        new GetDraftDetailThread().start();
    }

    /**
     * The memo page returns through code 216, which reloads the session record.
     */
    private void gotoBuyDrugMemo(){
        Intent intent=new Intent(this, DoctorBuyDrugMemoActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("patientInfo", otherInfoTV.getText().toString());
        intent.putExtra("buyDrugMemo", buyDrugMemo==null?"":buyDrugMemo);
        startActivityForResult(intent,216);
    }


    private void gotoRefundConsult(){
        Intent intent=new Intent(this, ConsultRefundActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("patientInfo", otherInfoTV.getText().toString());
        startActivity(intent);
    }


    private void gotoFeedback(){
        java.lang.String accountType=toAccountType;
        if (UtilString.isBlank(accountType)){
            accountType="patient";
        }
        Intent intent = new Intent(this, FeedbackAddActivity.class);
        intent.putExtra("toAccountNo",patientAccountNo);
        intent.putExtra("toAccountType",accountType);
        intent.putExtra("feedbackType","1");
        startActivity(intent);
    }

    /**
     * Enters selection mode: shows the check boxes, hides the input and the back button, and turns
     * the top-right button into cancel.
     */
    private void gotoAIAnalysis(){
        closeAIMenu();
        aiAnalysis = 1;
        showCheckedBtn(true);
        input.showMain(false);
        moreTV.setText("取消");
        gobackIV.setVisibility(View.GONE);
    }


    /**
     * Clears every check and restores the normal input, the label and the back button.
     */
    private void cancelAIAnalysis() {
        if(messageList!=null && messageList.size()>0) {
            for (Message message : messageList) {
                message.setChecked(null);
            }
        }
        aiAnalysis = 0;
        showCheckedBtn(false);
        input.showMain(true);
        moreTV.setText("病历");
        gobackIV.setVisibility(View.VISIBLE);
    }


    private void showCheckedBtn(boolean isShow){
        adapter.setShowChecked(isShow);
        adapter.notifyDataSetChanged();
    }

    private void gotoSelectCase(){
        Intent intent = new Intent(context, DoctorCaseShareActivity.class);
        intent.putExtra("groupNo", identify);
        intent.putExtra("groupName", groupName);
        startActivityForResult(intent,215);
    }


    private  void gotoChatHistory(){
        Intent intent=new Intent(context,ChatHistoryActivity.class);
        intent.putExtra("groupNo",groupNo);
        intent.putExtra("patientAccountNo",patientAccountNo);
        startActivity(intent);
    }


    /**
     * Redraws "name(member count)" from the refreshed group, except in assistant groups, whose
     * title is the patient.
     */
    private void refreshGroupTitle(){
        ChatGroup grp=getChatGroup(identify,doctorAccountNo);
        if (grp==null){
            return;
        }
        if (!grp.getGroupType().equals("assistant")){
            nicknameTV.setText(grp.getName()+"("+grp.getMemberNum()+")");
        }
    }


    /**
     * Deletes the prescription; because toEditPre is 1, afterDelPrescriptionSuccess then opens the
     * editor with pp.
     */
    private void gotoPreEditPage(){
       toEditPre=1;
       gotoPreDel();
    }




    private void gotoPreDel(){
        new delPrescriptionThread().start();
    }




    /**
     * Rebuilds the template group list and marks the current group. If no group has been chosen
     * yet, the first one becomes current and its templates are loaded.
     */
    private void afterGetGroupSuccess(java.lang.String result){
        groupList.clear();
        try {
            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.has("groups")){
                JSONArray groupArr = jsonObj.getJSONArray("groups");
                for(int i=0;i<groupArr.length();i++){
                    JSONObject groupObj = groupArr.getJSONObject(i);
                    java.lang.String groupName = groupObj.getString("groupName");
                    java.lang.String groupId = groupObj.getString("groupId");
                    OptionVO item = new OptionVO(groupName,"",groupId,"","");
                    if(UtilString.isBlank(this.groupId)){
                        item.setSelected("Y");
                        this.groupId = item.getVal();
                        this.groupName = item.getName();
                        getMsgTempById(pb2,false,null,-1);
                    }else if(this.groupId.equals(item.getVal())){
                        item.setSelected("Y");
                    }
                    groupList.add(item);
                }
                hAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Caches the member as a patient or a doctor, replacing any older row, and opens its detail
     * page.
     */
    private void afterCheckAccountType(java.lang.String result){
        try {
            JSONObject jsonObject = new JSONObject(result);
            java.lang.String errMsg = jsonObject.getString("errorMsg");
            java.lang.String errorCode = jsonObject.getString("errorCode");
            if(TextUtils.equals("ACK", errorCode)){
                java.lang.String accountType=jsonObject.getString("accountType");
                JSONObject userInfo = jsonObject.getJSONObject("data");
                if(accountType.equals("patient")) {
                    Patient p = new Gson().fromJson(userInfo.toString(), Patient.class);
                    // quotes are doubled so the values stay inside the SQL string literals
                    finalDb.deleteByWhere(Patient.class, "accountNo='" + java.lang.String.valueOf(p.getAccountNo()).replace("'", "''") + "'");
                    p.setDoctorAccountNo(doctorAccountNo);
                    finalDb.save(p);
                    gotoPatientRecordDetail(p);
                }else  if(accountType.equals("doctor")) {
                    Doctor d = new Gson().fromJson(userInfo.toString(), Doctor.class);
                    d.setDoctorAccountNo(doctorAccountNo);
                    finalDb.deleteByWhere(Doctor.class, "accountNo='"+java.lang.String.valueOf(d.getAccountNo()).replace("'", "''")+"' and doctorAccountNo='"+java.lang.String.valueOf(doctorAccountNo).replace("'", "''")+"'");
                    finalDb.save(d);
                    gotoDoctorDetail(d);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadError(){
        Toast.makeText(context,"获取数据失败",Toast.LENGTH_SHORT).show();
    }

    private void gotoCheckCallIn(){
        new checkCallInThead().start();
    }

    /**
     * Always shows the server message; on ACK it also reloads the remaining message count.
     */
    private void afterRewardChatTimes(java.lang.String jsonStr) {
        try {
            JSONObject jsonObject=new JSONObject(jsonStr);
            java.lang.String errMsg=jsonObject.getString("errorMsg");
            Toast.makeText(context,errMsg,Toast.LENGTH_SHORT).show();
            java.lang.String errorCode = jsonObject.getString("errorCode");
            if (!TextUtils.equals("ACK", errorCode)) {
                return;
            }
            new loadChatRemindTimesThread().start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * -1 means no position. Any other value is stored one higher; for example, 4 becomes 5.
     */
    private void resetMsgPosition(int pos){
        if(pos==-1){
            return;
        }else{
            msgPosition = pos+1;
        }
    }

    private void loadMsgByGroupId(){
        getMsgTempById(pb2,false,null,-1);
    }

    /**
     * On ACK reloads the session record, which redraws the input row.
     */
    private void delBlackListSuccess(java.lang.String result){
        try {
            JSONObject jsonObject=new JSONObject(result);
            java.lang.String errCode=jsonObject.getString("errorCode");
            if (!TextUtils.equals("ACK", errCode)) {
                return;
            }
            new loadChatVOThread().start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows 剩余N条 for a count of 0 or more and hides the label for a negative count.
     */
    private void afterLoadChatRemainTimes(java.lang.String result){
        try{
            JSONObject jsonObject=new JSONObject(result);
            if (jsonObject.has("chatRemainTimes")){
                chatRemainTimes=jsonObject.getInt("chatRemainTimes");
                if (chatRemainTimes<0){
                    tvChatRemind.setVisibility(View.GONE);
                }else {
                    tvChatRemind.setText("剩余"+chatRemainTimes+"条");
                    tvChatRemind.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Only sessions with a message cap have a remaining count to reload.
     */
    private void refreshChatRemainTimes(){
        if (chatTimes!=null&&chatTimes!=-1) {
            new loadChatRemindTimesThread().start();
        }
    }

    /**
     * Reads the phone-call pricing texts and the pending orders, keeping entries whose count is
     * above 0. Only one to-do is shown, by priority: prescription draft, medicine request, phone
     * call, video call, then medical service. For example, a medicine request together with a
     * service order shows the medicine request. With none, the bar is hidden.
     */
    private void afterLoadGroupNum(java.lang.String jsonStr){
        try{
            JSONObject jsonObject=new JSONObject(jsonStr);
            if (jsonObject.has("secretPrice")){
                secretPrice = jsonObject.getString("secretPrice");
            }
            if (jsonObject.has("secretTips")){
                secretTips = jsonObject.getString("secretTips");
            }
            if (jsonObject.has("secretNum")){
                secretNum = jsonObject.getString("secretNum");
            }
            JSONArray jsonArray=jsonObject.getJSONArray("orderTypeNums");
            if(jsonArray!=null && jsonArray.length()>0){
                Map<java.lang.String,java.lang.String> waitingOrderTypeNos = new HashMap<java.lang.String,java.lang.String>();
               try{
                   for(int i=0;i<jsonArray.length();i++) {
                       JSONObject obj = jsonArray.getJSONObject(i);
                       java.lang.String orderType = obj.getString("orderType");
                       Integer orderNum = obj.getInt("orderNum");
                       java.lang.String orderId = obj.getString("orderNo");
                       if (orderNum != null && orderNum > 0) {
                           if(orderType.equals("consultPhoneCall")){
                               phoneCallNum = orderNum;
                               phoneCallOrderNo = orderId;
                           }
                           waitingOrderTypeNos.put(orderType, orderId);
                       }
                   }
               }catch(Exception e){
               }
                // The draft's order number also becomes the draftId that the audit preview uses.
                if (waitingOrderTypeNos.containsKey("auditPreDraft")) {
                    orderNo =draftId= gotoByPriority("auditPreDraft", jsonArray, "待审处方");
                    return;
                } else if (waitingOrderTypeNos.containsKey("medicineInquiry")) {
                    orderNo = gotoByPriority("medicineInquiry", jsonArray, "开药申请");
                    return;
                } else if (waitingOrderTypeNos.containsKey("consultPhoneCall")) {
                    orderNo = gotoByPriority("consultPhoneCall", jsonArray, "电话问诊");
                    return;
                } else if (waitingOrderTypeNos.containsKey("vedioWorkTime")) {
                    orderNo = gotoByPriority("vedioWorkTime", jsonArray, "视频问诊");
                    return;
                } else if(waitingOrderTypeNos.containsKey("prescription")){
                    orderNo = gotoByPriority("prescription", jsonArray, "医疗服务项目");
                    return;
                }
            }
            todoOrderType = "";
            todoOrderNo = "";
            msConfirmRL .setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the first entry of orderType with a count above 0 in the to-do bar, hides the consult
     * tip and returns its order number. It returns "" when no entry matches or on an error.
     */
    private java.lang.String gotoByPriority(java.lang.String orderType,JSONArray jsonArray,java.lang.String typeName) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                java.lang.String typeTmp = obj.getString("orderType");
                Integer orderNum = obj.getInt("orderNum");
                java.lang.String orderId = obj.getString("orderNo");
                if (orderNum != null && orderNum > 0&&typeTmp.equals(orderType)) {
                    todoOrderType = orderType;
                    todoOrderNo = orderId;
                    todoTV.setText("您有一条待处理事项：" + typeName);
                    showMedicalService=true;
                    msConfirmRL .setVisibility(View.VISIBLE);
                    rlConsultTip.setVisibility(View.GONE);
                    return orderId;
                }
            }
        }catch(Exception e){
        }
        return "";
    }

    /**
     * Opens the page for the pending to-do type; an unknown type does nothing.
     */
    private void gotoOrderDetail(java.lang.String todoOrderType,java.lang.String todoOrderNo,java.lang.String accountNo){
        if(todoOrderType.equals("medicineInquiry")){
            Intent intent=new Intent(context,MedicineInquiryDetailActivity.class);
            intent.putExtra("orderNo", todoOrderNo);
            intent.putExtra("patientAccountNo", accountNo);
            startActivity(intent);
        }else if(todoOrderType.equals("consultPhoneCall")){
            Intent intent = new Intent();
            intent.setClass(context, PhoneCallOrderDetailActivity.class);
            intent.putExtra("orderNo", todoOrderNo);
            startActivity(intent);
        }else if(todoOrderType.equals("prescription")){
            Intent intent = new Intent(context, MedicalServiceDetailActivity.class);
            intent.putExtra("orderNo", todoOrderNo);
            startActivity(intent);
        }else if(todoOrderType.equals("vedioWorkTime")){
            Intent intent = new Intent(context, VedioOrderDetailActivity.class);
            intent.putExtra("orderNo", todoOrderNo);
            startActivity(intent);
        }else if(todoOrderType.equals("auditPreDraft")){
            gotoAuditPrePage();
        }
    }

    /**
     * On ACK confirms and stores the new handleLater value in the cached session record.
     */
    private void afterSetHandleLater(java.lang.String res){
        try {
            JSONObject jsObj = new JSONObject(res);
            java.lang.String errorCode = jsObj.getString("errorCode");
            if(errorCode.equals("ACK")){
                Toast.makeText(context,"设置成功",Toast.LENGTH_SHORT).show();
                if(chatvo!=null){
                    chatvo.setHandleLater(handleLater);
                    saveChatVO(chatvo);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On ACK, deletes the IM conversation (group_ or c2c_ plus the account) and the cached
     * patient. It then tells other screens through the action.deletePatient broadcast and closes
     * the chat.
     */
    private void afterAddBlackList(java.lang.String result){
        try {
            JSONObject jsonObj = new JSONObject(result);
            java.lang.String errorCode = jsonObj.getString("errorCode");
            if (errorCode.equals("ACK")) {
                java.lang.String identifier=type==2?"group_"+patientAccountNo:"c2c_"+patientAccountNo;
                V2TIMManager.getConversationManager().deleteConversation(identifier, new V2TIMCallback() {
                    @Override
                    public void onError(int i, java.lang.String s) {
                        Log.i("imsdk", "failure, code:" + i + ", desc:" + s);
                    }
                    @Override
                    public void onSuccess() {
                        Log.i("imsdk", "success");
                    }
                });
                patient=getPatient();
                if (patient!=null){
                    finalDb.delete(patient);
                }
                Intent success = new Intent();
                success.putExtra("patient", patientAccountNo);
                success.setAction("action.deletePatient");
                sendBroadcast(success);
                finish();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Falls back to a generic failure text when the message is blank.
     */
    private void showErrorMsg(java.lang.String errMsg){
        if(UtilString.isBlank(errMsg)){
            Toast.makeText(context, "操作失败，请稍候重试", Toast.LENGTH_SHORT).show();
        }else{
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
        }
    }


    private void afterAddMsgTemplate(java.lang.String res){
        try {
            JSONObject jsObj = new JSONObject(res);
            java.lang.String errMsg=jsObj.getString("errorMsg");
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the current actual patient and, in any group, its number, type and name.
     */
    private void gotoDiagnosisRecord(){
        Intent intent = new Intent();
        intent.setClass(context, DiagnosisRecordActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("currentActualPatient",currentActualPatient);
        if (UtilString.isNotBlank(groupType)){
            intent.putExtra("groupNo",identify);
            intent.putExtra("groupType",groupType);
            intent.putExtra("groupName",groupName);
        }
        startActivity(intent);
    }

    private void checkDoctorRemind(){
        new getAvailDoctorRemindThread().start();
    }

    /**
     * This page and the two after it get the patient and the actual-patient details; only
     * assistant groups also pass the group.
     */
    private void gotoGeneticTestingDetail(){
        Log.e("report==" , "gotoGeneticTestingDetail");
        Intent intent=new Intent();
        intent.setClass(context, TestReportActivity.class);
        intent.putExtra("patient",patient);
        intent.putExtra("patientAccountNo",patientAccountNo);
        intent.putExtra("businessType", "geneticTest");
        intent.putExtra("apfullName", apfullName);
        intent.putExtra("apSex", apSex);
        intent.putExtra("apAge", apAge);
        intent.putExtra("apMarriage", apMarriage);
        if (groupType!=null&&groupType.equals("assistant")){
            intent.putExtra("groupNo",identify);
            intent.putExtra("groupType",groupType);
            intent.putExtra("groupName",groupName);
        }
        startActivity(intent);
    }


    private void gotoGeneticTesting() {
        Intent intent = new Intent();
        intent.setClass(context, SpecialDrugListActivity.class);
        Log.e("actualPatientId==","1=="+actualPatientId);

        intent.putExtra("patient", patient);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
        intent.putExtra("fullName", apfullName);
        intent.putExtra("sex", apSex);
        intent.putExtra("marriage", apMarriage);
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }
        startActivity(intent);
    }


    private void gotoChronicDiseaseDetail() {
        Intent intent = new Intent();
        intent.setClass(context, ChronicDiseaseManageActivity.class);
        intent.putExtra("patient", patient);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
        intent.putExtra("apfullName", apfullName);
        intent.putExtra("apSex", apSex);
        intent.putExtra("apMarriage", apMarriage);
        intent.putExtra("apDiagnosis", apDiagnosis);
        intent.putExtra("apAge", apAge);
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }
        startActivity(intent);
    }


    private void gotoDoctorRemind() {
        Intent intent = new Intent();
        intent.setClass(context, DoctorRemindListActivity.class);
        intent.putExtra("patient", patient);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("apfullName", apfullName);
        intent.putExtra("apSex", apSex);
        intent.putExtra("apAge", apAge);
        intent.putExtra("apMarriage", apMarriage);
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }
        startActivity(intent);
    }


    /**
     * Marks the session for later. When it is already marked and the doctor confirms it was
     * handled, the request is sent without the flag to unmark it.
     */
    private void gotoHandleLater() {
        if (handleLater != null && handleLater == 1) {
            //已经设置了会话稍后处理
            existDialog = new DialogSelect(context, "您已设置会话稍后处理。\n是否已经处理过了？", "提示", "是", "否", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            handleLater = null;
                            new doctorHandleLaterThread().start();
                            break;
                    }
                }
            });
            existDialog.show();
        } else {
            handleLater = 1;
            new doctorHandleLaterThread().start();
        }
    }


    /**
     * Remembers the call mode (0 voice, 1 video, from codes 33 and 116) and checks for an existing
     * video appointment first.
     */
    private void gotoVedioVoiceCall(Integer vedioModel_) {
        //视频或语音模式
        vedioModel = vedioModel_;
        checkAvailVedioOrder();
    }


    /**
     * The ananfordoctor chat offers a call. Other chats open the phone-consult page with the
     * waiting order and the pricing texts.
     */
    private void gotoChatByPhoneCall() {
        if(patientAccountNo.equals("ananfordoctor")){
            showCallCSConfirmDialog();
        }else{
            Intent intent = new Intent();
            intent.setClass(context, PhoneCallTipsActivity.class);
            intent.putExtra("patient", patient);
            intent.putExtra("phoneCallNum", phoneCallNum);
            intent.putExtra("phoneCallOrderNo", phoneCallOrderNo);
            intent.putExtra("patientAccountNo", patientAccountNo);
            intent.putExtra("secretPrice", secretPrice);
            intent.putExtra("secretTips", secretTips);
            intent.putExtra("secretNum", secretNum);
            startActivity(intent);
        }
    }


    /**
     * Reached through code 32. On ACK it removes the pending gift message; otherwise it resets the
     * pending deletion and shows the error.
     */
    private void afterCancelRewardOrderSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (errorCode.equals("ACK")) {
                //成功删除
                if (delMessage != null) {
                    delMessage.remove();
                    delMessage = null;
                }
                if (delPosition >= 0 && messageList.size() > 0) {
                    messageList.remove(delPosition);
                    delPosition = -1;
                }
                refreshChatListView(0);
            } else {
                //删除失败
                delPosition = -1;
                delMessage = null;
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Handles every reply posted under code 30. On ACK it removes the pending message; otherwise
     * it resets the pending state and shows the error. Either way, a revoke-for-edit then opens
     * the prescription editor with pp.
     */
    private void afterDelPrescriptionSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (errorCode.equals("ACK")) {
                //成功删除
                if (delMessage != null) {
                    delMessage.remove();
                    delMessage = null;
                }
                if (delPosition >= 0 && messageList.size() > 0) {
                    messageList.remove(delPosition);
                    delPosition = -1;
                }
                prescriptionId = "";
                adapter.notifyDataSetChanged();
            } else {
                //删除失败
                prescriptionId = "";
                delPosition = -1;
                delMessage = null;
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
            if (toEditPre != null && toEditPre == 1) {
                toEditPre = null;
                Intent intent = new Intent();
                intent.setClass(this, PrescriptionAddActivity.class);
                intent.putExtra("callPrescription", pp);
                intent.putExtra("patientAccountNo", pp.getPatientAccountNo());
                intent.putExtra("entryClass", "Chat");
                intent.putExtra("entryObjectId", pp.getPrescriptionId() + "");
                intent.putExtra("actualPatientId", pp.getActualPatientId());
                intent.putExtra("actualPatientStatus", actualPatientStatus != null ? actualPatientStatus : 0);
                startActivityForResult(intent, 50);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The reply is stored as a Doctor and shown in the header; a pending referral type then opens
     * the referral page.
     */
    private void afterLoadDoctorSuccess(String resultJsonStr) {
        try {
            Gson gson = new Gson();
            Doctor doctor = gson.fromJson(resultJsonStr, Doctor.class);
            finalDb.save(doctor);
            showOtherInfo(doctor);
            Toast.makeText(context, "医生获取成功", Toast.LENGTH_SHORT);
            if (!UtilString.isBlank(loadDoctorForFunc)) {
                gotoReferralIntroV2(loadDoctorForFunc, doctor);
                loadDoctorForFunc = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * On ACK, compares the fresh patient with the cached one field by field (name, sex, avatar,
     * marriage, mobile), and a blank value on either side counts as a change. Any change replaces
     * the cached row and posts code 8 to redraw.
     */
    private void afterLoadAccountInfoSuccess(String resultJsonStr) {
        try {
            Gson gson = new Gson();
            Result result = gson.fromJson(resultJsonStr, Result.class);
            if (result != null && result.getErrorCode() != null) {
                if ("ACK".equals(result.getErrorCode())) {
                    patient = gson.fromJson(resultJsonStr, Patient.class);
                    if (patient == null) {
                        return;
                    }
                    Patient patientOld = getPatient();
                    boolean hasChange = true;
                    if (patientOld != null) {
                        hasChange = false;
                        if (UtilString.isBlank(patient.getFullName()) || UtilString.isBlank(patientOld.getFullName()) || !patient.getFullName().equals(patientOld.getFullName())) {
                            //名字更改
                            hasChange = true;
                        }
                        if (UtilString.isBlank(patient.getSex()) || UtilString.isBlank(patientOld.getSex()) || !patient.getSex().equals(patientOld.getSex())) {
                            //性别更改
                            hasChange = true;
                        }
                        if (UtilString.isBlank(patient.getPic()) || UtilString.isBlank(patientOld.getPic()) || !patient.getPic().equals(patientOld.getPic())) {
                            //头像更改
                            hasChange = true;
                        }
                        if (UtilString.isBlank(patient.getMarriage()) || UtilString.isBlank(patientOld.getMarriage()) || !patient.getMarriage().equals(patientOld.getMarriage())) {
                            //婚姻更改
                            hasChange = true;
                        }
                        if (UtilString.isBlank(patient.getMobile()) || UtilString.isBlank(patientOld.getMobile()) || !patient.getMobile().equals(patientOld.getMobile())) {
                            //手机更改
                            hasChange = true;
                        }
                    }
                    //有更改就更新数据
                    if (hasChange) {
                        // escape quotes so the account number cannot break out of the where clause
                        finalDb.deleteByWhere(Patient.class, "accountNo='" + String.valueOf(patient.getAccountNo()).replace("'", "''") + "'");
                        patient.setDoctorAccountNo(doctorAccountNo);
                        finalDb.save(patient);
                        handler.sendEmptyMessage(8);
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Replaces mData with the templates from the reply and redraws the template list.
     */
    private void afterLoadQuickReplySuccess(String doctorJson) {
        try{
            if(pb2 != null){
                pb2.setVisibility(View.GONE);
            }
            mData.clear();
            Gson gson = new Gson();
            MsgTemplateMemberBean tmb = gson.fromJson(doctorJson, MsgTemplateMemberBean.class);
            for (MsgTemplateMemberBean.TemplatesBean templates : tmb.getTemplates()) {
                templates.getGroupId();
                mData.add(templates);
            }
            mAdapter.notifyDataSetChanged();
        }catch (Exception e){

        }
    }


    /**
     * Any group opens work times for the group; a single chat opens them for the patient.
     */
    private void gotoWorktime() {
        Intent intent = new Intent();
        intent.setClass(context, WorkTimeV3Activity.class);
        if(UtilString.isNotBlank(groupType)){
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }else{
            intent.putExtra("patientAccountNo", patientAccountNo);
        }
        startActivity(intent);
    }


    /**
     * Only team groups send education material to the group; everything else sends it to the
     * patient.
     */
    private void gotoPatientEducation() {
        Intent intent = new Intent();
        intent.setClass(context, PatientEducationSendActivity.class);
        if (groupType != null && groupType.equals("team")) {
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        } else {
            intent.putExtra("patientAccountNo", patientAccountNo);
        }
        context.startActivity(intent);
    }


    private void gotoUpdateReviewPrice() {
        Intent intent = new Intent();
        intent.setClass(context, UpdatePatientReviewPriceActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        context.startActivity(intent);
    }


    private void gotoSelectDrugStore() {
        Intent intent = new Intent();
        intent.setClass(context, DoctorStoreSelectActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        context.startActivity(intent);
    }


    /**
     * Opens doctor friends so a doctor can be recommended to that actual patient.
     */
    private void gotoMedicalService(Long patientId_, String actualPatientInfo_) {
        Intent intent = new Intent();
        intent.setClass(context, DoctorFriendsActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("actualPatientId", patientId_ + "");
        intent.putExtra("actualPatientInfo", actualPatientInfo_);
        intent.putExtra("recommendDoctor", true);
        context.startActivity(intent);
    }


    /**
     * The doctor chosen for referral comes back through code 125.
     */
    private void gotoSelectDoctor() {
        Intent intent = new Intent();
        intent.setClass(context, DoctorFriendsActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("actualPatientId", "");
        intent.putExtra("actualPatientInfo", "");
        intent.putExtra("recommendDoctor", true);
        startActivityForResult(intent, 125);
    }


    private void gotoReferralIntro(String recordType) {
        Doctor doctor = getLocalDoctor(identify);
        gotoReferralIntroV2(recordType, doctor);
    }


    /**
     * Opens a referral record to the peer doctor identify with recordType, naming the doctor when
     * known.
     */
    private void gotoReferralIntroV2(String recordType, Doctor doctor) {
        String doctorName = doctor != null ? doctor.getName() : "";
        Intent intent = new Intent();
        intent.setClass(ChatActivity.this, ReferralRecordAddActivity.class);
        intent.putExtra("toAccountNo", identify);
        intent.putExtra("toDoctorName", doctorName);
        intent.putExtra("recordType", recordType);
        intent.putExtra("fromType", "doctor");
        startActivity(intent);
    }


    /**
     * Sends a transfer to the peer, using the conversation's name and avatar.
     */
    private void gotoTransfer() {
        V2TIMConversation conversation = presenter.getConversation();
        NomalConversation nomalConversation = new NomalConversation(conversation);
        Intent intent = new Intent();
        intent.setClass(context, TransferActivity.class);
        intent.putExtra("toAccountNo", identify);
        intent.putExtra("friendName", nomalConversation.getName());
        intent.putExtra("friendPic", nomalConversation.getAvatarUrl());
        context.startActivity(intent);
    }


    /**
     * Writes the name, with the memo, into the title without truncating it. It then redraws the
     * list and broadcasts activity.patient.load.success with the account.
     */
    private void afterLoadPatientInfo() {
        try{
            if(patient != null){
                String nickname = patient.getFullName();
                if(!UtilString.isBlank(patient.getMemo())){
                    nickname = nickname + "(" + patient.getMemo() + ")";
                }
                if(UtilString.isBlank(nickname)){
                    nickname = identify;
                }
                nicknameTV.setText(nickname);
                refreshChatListView(0);
                Intent intent = new Intent();
                intent.setAction("activity.patient.load.success");
                intent.putExtra("identify", patientAccountNo);
                sendBroadcast(intent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Reached through code 7. A capped session reloads its remaining count 2 s later through code
     * 108. An unknown end time reloads the session record and restarts the countdown once the
     * record arrives.
     */
    private void checkIfEndTimeAvail() {
        if (chatTimes != null && chatTimes > -1) {
            handler.sendEmptyMessageDelayed(108, 2000);
        }
        if (Util.isEmpty(endTime)) {
            new loadChatVOThread().start();
            resetCountDown = true;
        }
    }


    /**
     * Prefixes the restart text with the end of a paid or gifted consult when paidStatus is set: 1
     * means paid, and any other value except -1 means gifted.
     */
    private void initRestartBtnStatus() {
        String tipsTmp = "重新发起会话";
        if (chatvo != null) {
            Integer paidStatus = chatvo.getPaidStatus();
            if (paidStatus != null && paidStatus != -1) {
                if (paidStatus == 1) {
                    tipsTmp = "付费咨询已结束，" + tipsTmp;
                } else {
                    tipsTmp = "赠送咨询已结束，" + tipsTmp;
                }
            }
        }
        tvStartChat.setText(tipsTmp);
        tvStartChat.setVisibility(View.VISIBLE);
    }


    /**
     * Handles the start-chat reply from code 4. On ACK it shows the input and the remaining count,
     * marks the cached record as available (code 2) and unpaid, and starts the countdown from the
     * returned end time.
     */
    private void handleChatStart(android.os.Message msg) {
        loadingDialog.hide();
        if (msg == null) {
            return;
        }
        String resultJsonStr = msg.getData().getString("chatVoStr");
        if (Util.isEmpty(resultJsonStr)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            if (errorCode.equals("ACK")) {
                tvStartChat.setVisibility(View.GONE);
                llTextInput.setVisibility(View.VISIBLE);

                chatRemainTimes = JsonUtil.getJsonInt(jsonObject, "chatRemainTimes");
                if (chatRemainTimes != null && chatRemainTimes >= 0) {
                    String appendTips = "剩余" + chatRemainTimes + "条";
                    tvChatRemind.setText(appendTips);
                } else {
                    tvChatRemind.setVisibility(View.GONE);
                }

                chatvo = getChatVO(patientAccountNo, realDoctorNo, doctorAccountNo);
                if (chatvo != null) {
                    chatvo.setPaidStatus(0);
                    chatvo.setAvail(2);
                    chatvo.setChatRemainTimes(chatRemainTimes);
                    finalDb.update(chatvo);
                    getChatAvail();
                }
                initPaidStatusView();

                endTime = jsonObject.getString("result");
                parseCountDown(endTime);
                showEndLabel = 15;
                startCountDown(2);
                Toast.makeText(this, "会话发起成功", Toast.LENGTH_SHORT).show();

                if (chatvo != null && chatvo.getChatTimes() != null && chatvo.getChatTimes() > 0) {
                    new ChatActivity.loadChatRemindTimesThread().start();
                }
            } else {
                Toast.makeText(this, "会话发起失败，请与好医客服联系", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers to end the chat, unless the session is a multi-day range with days left; in that case
     * the click does nothing.
     */
    private void toEndChat() {
        if (chatvo == null
                || UtilString.isBlank(chatvo.getConsultRange())
                || chatvo.getConsultRange().equals("single")
                || chatvo.getChatRemainDays() == null
                || chatvo.getChatRemainDays() <= 0) {
            confirmDialog = new DialogSelect(context,
                    "结束会话后，患者将无法继续本次咨询。\n是否结束会话？","", "是", "否", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.rl_confirm:
                            confirmDialog.dismiss();
                            loadingDialog.show();
                            new endChatThread().start();
                            // falls through: the dialog is dismissed again below
                        case R.id.rl_cancel:
                            confirmDialog.dismiss();
                            break;
                    }
                }
            });
            confirmDialog.show();
        }
    }


    /**
     * On ACK, hides the input and marks the cached record unavailable with empty times. It then
     * zeroes the countdown so it stops and shows the restart button.
     */
    private void handleChatEnd(android.os.Message msg) {
        loadingDialog.hide();
        if (msg == null) {
            return;
        }
        java.lang.String restext = msg.getData().getString("chatVoStr");
        if (Util.isEmpty(restext)) {
            return;
        }

        try {
            JSONObject jsonObj1 = new JSONObject(restext);
            java.lang.String errorCode = jsonObj1.getString("errorCode");
            if (errorCode.equals("ACK")) {
                this.llTextInput.setVisibility(View.GONE);
                this.chatvo = getChatVO(this.patientAccountNo, this.realDoctorNo, this.doctorAccountNo);
                if (chatvo != null){
                    this.chatvo.setAvail(0);
                    this.chatvo.setStartTime("");
                    this.chatvo.setEndTime("");
                    endTime = "";
                    finalDb.update(chatvo);// 更新会话的状态为：不可用，开始时间和结束时间为空
                    getChatAvail();
                }
                days = 0;
                hours = 0;
                minutes = 0;
                seconds = 0;
                initRestartBtnStatus();
                chatTimerLL.setVisibility(View.GONE);
                Toast.makeText(this, "会话已结束", Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(this, "会话结束失败，请与好医客服联系", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Applies a server session record from code 3. It saves the record, copies the cap, blacklist,
     * later flag, days, end time and drug memo, and redraws the consult bar and the input row. New
     * tags are stored, the actual patient fills the subtitle, and the drug-memo bar shows only
     * when buying is on and a memo exists.
     */
    private void handleChatVO(android.os.Message msg) {
        if (msg == null){
            return;
        }
        java.lang.String restext = msg.getData().getString("chatVoStr");
        if (Util.isEmpty(restext)) {
            return;
        }

        try {
            if (!Util.isEmpty(restext)) {
                JSONObject resObj = new JSONObject(restext);
                java.lang.String errorCode = JsonUtil.getJsonStr(resObj, "errorCode");
                if (errorCode != null && errorCode.equals("FAI")) {
                    return;
                }

                Integer prevRemainDays = null;// 上次剩余天数
                if (chatvo != null) {
                    prevRemainDays = chatvo.getChatRemainDays();
                }

                // 保存或更新会话信息
                try {
                    Gson gson = new Gson();
                    chatvo = gson.fromJson(restext, ChatVO.class);
                    if (chatvo != null) {
                        chatvo.setAccountNo(doctorAccountNo);
                        // 当前可用会话保存到数据库
                        saveChatVO(chatvo);
                        this.chatTimes = chatvo.getChatTimes();
                        this.chatRemainTimes = chatvo.getChatRemainTimes();
                        this.blackList = chatvo.getBlackList();
                        this.handleLater = chatvo.getHandleLater();
                        this.chatRemainDays = chatvo.getChatRemainDays();
                        this.endTime = chatvo.getEndTime();
                        this.getChatAvail();
                        this.buyDrug = chatvo.getBuyDrug();
                        this.buyDrugMemo = chatvo.getBuyDrugMemo();
                    }
                    // When the remaining days drop from above 0 to 0 or less, the next
                    // initPatientTags restarts the per-second countdown.
                    if (prevRemainDays != null
                            && this.chatvo != null
                            && this.chatvo.getChatRemainDays() != null
                            && prevRemainDays > 0
                            && this.chatvo.getChatRemainDays() <= 0) {
                        resetCountDown = true;
                    }
                    this.initConsultTipView();
                } catch (JsonSyntaxException e1) {
                    e1.printStackTrace();
                }
                if (resObj.has("tags")) {
                    JSONArray tagNos = resObj.getJSONArray("tags");
                    if (tagNos != null && tagNos.length() > 0) {
                        for (int i = 0; i < tagNos.length(); i++) {
                            java.lang.String tagName = tagNos.getString(i);
                            if (!UtilString.isBlank(tagName)
                                    && !existDoctorPatientTag(tagName)) {
                                DoctorPatientTag dpTag = new DoctorPatientTag();
                                dpTag.setTagName(tagName.trim());
                                dpTag.setDoctorAccountNo(doctorAccountNo);
                                dpTag.setPatientAccountNo(patientAccountNo);
                                finalDb.save(dpTag);
                            }
                        }
                    }
                }
                this.initPatientTags();

                if (resObj.has("actualPatient")) {
                    JSONObject apObj = resObj.getJSONObject("actualPatient");
                    showActualPatient(apObj);
                    try {
                        currentActualPatient = new Gson().fromJson(
                                apObj.toString(), ActualPatient.class);
                        if (currentActualPatient != null
                                && currentActualPatient.getActualPatientId() != null)
                            this.actualPatientId = ""
                                    + currentActualPatient
                                    .getActualPatientId();
                    } catch (Exception e) {
                    }
                }
                if (buyDrug != null && buyDrug == 1) {
                    if (UtilString.isNotBlank(buyDrugMemo)){
                        buyDrugRL.setVisibility(View.VISIBLE);
                        buyDrugMemoTV.setText("开方备忘：" + buyDrugMemo);
                    }else {
                        buyDrugRL.setVisibility(View.GONE);
                    }
                }else {
                    buyDrugRL.setVisibility(View.GONE);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * True when the tag is already cached for this doctor and patient. An empty name counts as
     * existing, so it is never stored.
     */
    private boolean existDoctorPatientTag(java.lang.String tagName) {
        try {
            if (Util.isEmpty(tagName)){
                return true;
            }
            // 单引号转义，避免拼接的查询条件被破坏
            List<DoctorPatientTag> dpTags = finalDb.findAllByWhere(
                    DoctorPatientTag.class,
                    "doctorAccountNo='" + doctorAccountNo
                            + "' and patientAccountNo='" + patientAccountNo
                            + "' and tagName='" + tagName.trim().replace("'", "''") + "' ");
            if (dpTags != null && dpTags.size() > 0) {
                return true;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }


    /**
     * Tags of this doctor and patient, newest first.
     */
    private List<DoctorPatientTag> getDoctorPatientTags() {
        List<DoctorPatientTag> dpTags = finalDb.findAllByWhere(
                DoctorPatientTag.class,
                "doctorAccountNo='" + doctorAccountNo
                        + "' and patientAccountNo='" + patientAccountNo + "' ",
                " id desc ");
        return dpTags;
    }


    /**
     * 发送预问诊单
     */
    private void sendInquirySheet() {
        // Opens the inquiry sheet page for the assistant group or for the patient; it returns
        // through code 27, which has no follow-up.
        Intent intent = new Intent();
        intent.setClass(context, DoctorMedicalServiceActivity.class);
        if (groupType != null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", identify);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        } else {
            intent.putExtra("patientAccountNo", patientAccountNo);
        }
        intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId
                : "");
        intent.putExtra("fullName", apfullName);
        intent.putExtra("sex", apSex);
        intent.putExtra("marriage", apMarriage);
        intent.putExtra("entryClass", "Chat");
        startActivityForResult(intent, 27);
    }


    /**
     * 路由到付费回答页面
     */
    private void showPaidAnswer() {
        // With an answer price above 0, opens voice-answer recording. Otherwise it opens the price
        // settings, which return through code 13 and run this method again. For example, a stored
        // price of 0, or none, goes to settings.
        SharedPreferences sp = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);
        java.lang.String loginname = sp.getString("loginname", "");
        Double answerPrice = (double) 0;
        java.lang.String answerPriceStr = sp.getString("answerPrice_" + loginname, "");
        if (!TextUtils.isEmpty(answerPriceStr)) {
            try {
                answerPrice = Double.parseDouble(answerPriceStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent();
        if (answerPrice > 0) {
            intent.setClass(context, RecordVoiceAnswerDialogActivity.class);
            intent.putExtra("patientAccountNo", patient.getAccountNo());
            startActivity(intent);
        } else {
            intent.setClass(context, ConsultSetingActivity.class);
            intent.putExtra("fromActivity", "chat");
            startActivityForResult(intent, 13);
        }
    }


    /**
     * Replaces the cached record that has the same chatId for this doctor.
     */
    private void saveChatVO(ChatVO chatvo) {
        finalDb.deleteByWhere(ChatVO.class,
                "accountNo='" + doctorAccountNo + "' and chatId="
                        + chatvo.getChatId());
        finalDb.save(chatvo);
    }

    /**
     * 确认拨打助理电话
     */
    private void showCallCSConfirmDialog() {
        // From Android 6 on the call permission is needed; without it the permission dialog is
        // shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            showCallPhonePermissionByBand("拨打助理电话");
        }else {
            existDialog = new DialogSelect(context,
                    "确定拨打好医助理电话？","", "确定", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                            startActivity(intent);
                            break;
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                    }
                }
            });
            existDialog.show();
        }

    }


    /**
     * Cached doctor for accountNo, or null when nothing matches or on an error.
     */
    private Doctor getLocalDoctor(java.lang.String accountNo) {
        Doctor lDoctor = null;
        try {
            List<Doctor> doctors = finalDb.findAllByWhere(Doctor.class,
                    "accountNo = '" + accountNo + "'");
            if (doctors != null && doctors.size() > 0) {
                lDoctor = doctors.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lDoctor;
    }


    /**
     * Top-right menu with the patient record and blacklist entries. Its height×width and x offset
     * follow the screen width: under 1080 px 200×210 at -95, 1080 to 1439 px 300×340 at -180, and
     * 1440 px and up 385×390 at -200.
     */
    private void showMoreMenu() {
        mTopRightMenu = new TopRightMenu(this);
        menuItems.clear();
        menuItems.add(new MenuItem("患者病历"));
        menuItems.add(new MenuItem("加入黑名单"));
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int notification = dm.heightPixels;
        int density = dm.widthPixels;
        int h1;
        int w1;
        int x_off;
        if (density >= 1080 && density < 1440) {
            h1 = 300;
            x_off = 180;
            w1 = 340;
            x_off = -x_off;
        } else if (density >= 1440) {
            h1 = 385;
            x_off = 200;
            w1 = 390;
            x_off = -x_off;
        } else {
            h1 = 200;
            x_off = 95;
            w1 = 210;
            x_off = -x_off;
        }
        // 弹出框h、w
        mTopRightMenu.setHeight(h1).setWidth(w1).showIcon(false)
                .dimBackground(true).needAnimationStyle(true)
                .setAnimationStyle(R.style.TRM_ANIM_STYLE).addMenuList(menuItems)
                .setOnMenuItemClickListener(new TopRightMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        switch (position) {
                            case 0:
                                gotoPatientRecord();
                                break;
                            case 1:
                                confirmAddBlackList();
                                break;
                            default:
                                break;
                        }
                    }
                }).showAsDropDown(moreRL, x_off, 0);
    }


    /**
     * 加入黑名单确认弹窗
     */
    private void confirmAddBlackList() {
        // On confirm, blacklists the patient through addPatientToBlackListThread, whose reply
        // comes back through code 103.
        existDialog = new DialogSelect(context,
                "确定加入黑名单吗？","", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        sendHideInviteDoctor();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                }
            }
        });
        existDialog.show();
    }


    /**
     * 路由到患者病历页面
     */
    private void gotoPatientRecord() {
        // Opens the record only when a patient is cached.
        if (patient != null) {
            Intent intent = new Intent();
            intent.putExtra("doctorAccountNo", doctorAccountNo);
            intent.putExtra("patientAccountNo", patient.getAccountNo());
            intent.putExtra("userId", patient.getAccountNo());
            intent.putExtra("guest", patient.getGuest() + "");
            intent.setClass(context, PatientRecordActivity.class);
            intent.putExtra("isShow", false);
            intent.putExtra("groupNo", groupNo != null ? groupNo : "");
            intent.putExtra("groupType", groupType != null ? groupType : "");
            startActivity(intent);
        }
    }


    /**
     * 拉黑患者
     */
    private void sendHideInviteDoctor() {
        new addPatientToBlackListThread().start();
    }


    /**
     * Asks for the call permission under request code 3.
     */
    protected void requestCallPermission() {
        List<java.lang.String> list = new ArrayList<>();
        list.add(Manifest.permission.CALL_PHONE);
        ActivityCompat.requestPermissions(this, list.toArray(new java.lang.String[list.size()]), 3);
    }

    private void showCallPhonePermissionByBand(java.lang.String func) {
        java.lang.String tip = func + "，需要您授权：";
        tip += "\n拨打电话权限；";
        privacyDialog = new DialogSelect(context, tip, "权限申请", "同意", "拒绝",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()){
                            case R.id.rl_confirm:
                                privacyDialog.dismiss();
                                requestCallPermission();
                                break;
                            case R.id.rl_cancel:
                                privacyDialog.dismiss();
                                break;
                        }
                    }
                });
        privacyDialog.show();
    }


    // 相机、相册权限赋权
    protected void requestCameraPermission() {
        // Android 13 and later ask for media images instead of storage; every request goes under
        // code 100.
        List<java.lang.String> list = new ArrayList<>();
        list.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add("android.permission.READ_MEDIA_IMAGES");
        }else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(this, list.toArray(new java.lang.String[list.size()]), 100);
    }


    /**
     * Explains which permissions are needed before asking for them; the storage line appears only
     * below Android 13.
     */
    private void showCameraPermissionByBand(java.lang.String func) {
        java.lang.String tip = func + "，需要您授权：";
        tip += "\n相机权限；";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            tip += "\n存储权限；";
        }
        privacyDialog = new DialogSelect(context, tip, "权限申请", "同意", "拒绝",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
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


    private void showAudioPermissionByBand() {
        java.lang.String tip = "发送语音，需要您授权：";
        tip += "\n麦克风权限；";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            tip += "\n存储权限；";
        }
        privacyDialog = new DialogSelect(context, tip, "权限申请", "同意", "拒绝",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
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


    /**
     * Always asks for the microphone, and for storage only below Android 13.
     */
    protected void requestRecordAudioPermission() {
        List<java.lang.String> list = new ArrayList<>();
        list.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(this, list.toArray(new java.lang.String[list.size()]), 100);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, java.lang.String[] permissions, int[] grantResults) {
        PermissionUtils.getInstance().requestPermissionsResult(this,
                requestCode, permissions, grantResults, mPermissionGrant);
    }


	/**
	 * Keeps text at the default scale whatever the system font size is, then adapts the resources
	 * to a 360-unit design width. Runs on every resource lookup.
	 */
	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		Configuration configuration = resources.getConfiguration();
		if(configuration.fontScale != 1){
			configuration = new Configuration();
			configuration.setToDefaults();
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		resources = AdaptScreenUtils.adaptWidth(resources, 360);
		return resources;
	}


	/**
	 * A font-scale change is undone through getResources before the base class handles it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.fontScale != 1)
			getResources();
		super.onConfigurationChanged(newConfig);
	}



	/**
	 * 请求权限
	 */
	protected void requestPhonePermission(){
		// Asks for the call and phone-state permissions under code 100.
		List<String> per = new ArrayList<>();
		per.add(Manifest.permission.CALL_PHONE);
		per.add(Manifest.permission.READ_PHONE_STATE);
		ActivityCompat.requestPermissions(ChatActivity.this,per.toArray(new String[per.size()]),100);
	}


	private void checkAvailVedioOrder() {
		new checkAvailVedioOrderThread().start();
	}


	/**
	 * Finds the doctor's own number for a masked call. A number that matches a SIM line is bound
	 * at once. Otherwise a single SIM line is used directly, several lines are offered in a
	 * selector (code 211), and with no line the stored number is confirmed or a new one is
	 * requested (code 212). Missing permissions stop the flow after they are requested.
	 */
	private void getPatientPhoneNum() {
		//申请权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				requestPhonePermission();
				return;
			}
		}
		if (callNumInSims()) {
			//若此手机正在使用系统号码，通话时可直接拨打隐私号码
			//获取隐私号码进行通话，同时与预约进行关联
			bindPhoneNum();
			return;
		}

		//弹出本机可用的通话号码（当通话卡多个时选择，一个时直接使用）
		ArrayList<String> phoneNums = popupLocalPhoneNum();
		if (phoneNums != null && phoneNums.size() > 0) {
			if (phoneNums.size() == 1) {
				callNum = phoneNums.get(0);
				saveCallNum();
				bindPhoneNum();
			} else {
				Intent intent = new Intent();
				intent.putExtra("title", "请选择回拨号码");
				intent.putExtra("list", phoneNums);
				intent.setClass(context, BottomSelectDialogActivity.class);
				startActivityForResult(intent, 211);
			}
			return;
		}
		if (UtilString.isBlank(callNum)) {
			//还未填写通话本机号码，填写后使用
			Intent intent = new Intent(context, PhoneNumberActivity.class);
			startActivityForResult(intent, 212);
		} else {
			String msg = "请确认以下本机号码，不是请修改？\n" + callNum;
			existDialog = new DialogSelect(context, msg, "", "确定", "修改", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						Intent intent = new Intent(context, PhoneNumberActivity.class);
						startActivityForResult(intent, 212);
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						saveCallNum();
						bindPhoneNum();
						break;
					}
				}
			});
			existDialog.show();
		}
	}


	/**
	 * Formatted numbers of the call-capable SIM lines, possibly empty. It is null when permissions
	 * are missing, after requesting them, and always empty below Android 6.
	 */
	private ArrayList<String> popupLocalPhoneNum() {
		ArrayList<String> phoneNums = new ArrayList<>();
		//申请权限
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				//通过系统方法获取本地可用手机号码
				try {
					TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
					if (tm != null) {
						List<PhoneAccountHandle> list = tm.getCallCapablePhoneAccounts();
						for (PhoneAccountHandle handle : list) {
							String line1Number = tm.getLine1Number(handle);
							if (UtilString.isNotBlank(line1Number)) {
								phoneNums.add(ScreenUtil.formatPhoneNum(line1Number));
							}
						}
					}
				} catch (Exception e) {
					//获取号码异常时不能获取到电话号码
				}
			} else {
				requestPhonePermission();
				phoneNums = null;
			}
		}
		return phoneNums;
	}


	/**
	 * Reports the failure with the app version and the doctor name. It then waits 1 s on the
	 * calling thread so the report can start, finishes, and exits the process.
	 */
	private void addSystemError() {
		try {
			//获取packagemanager的实例
			PackageManager packageManager = context.getApplicationContext().getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVersion = packInfo.versionName;
		} catch (Exception e) {
		}
		if (appVersion == null) {
			appVersion = "";
		}
		if (currDoctor != null) {
			doctorName = currDoctor.getName();
		}
		if (doctorName == null) {
			doctorName = "";
		}
		new addSystemErrorThread().start();
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		finish();
		System.exit(0);
	}


	private class addSystemErrorThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", doctorAccountNo);
				map.put("content", doctorName + "医生，聊天窗口系统异常退出," + "版本号：" + appVersion);
				WebRequestUtils.getInstance(context).synPost("https://m.clinic.example/gateway/addAppSystemErrorLog.action", map);

			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}


	/**
	 * Binds the number to a masked call on the server; the reply comes back through code 210, or
	 * through 213 on a network error.
	 */
	private void bindPhoneNum() {
		if (UtilString.isBlank(callNum)) {
			Toast.makeText(context, "未指定通话手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		showLoadingDialog();
		new bindXPhoneThread().start();
	}


	/**
	 * Stored per doctor so that the next call can confirm it.
	 */
	private void saveCallNum() {
		if (UtilString.isBlank(callNum)) {
			return;
		}
		sharedata.edit().putString("phone_call_num_" + doctorAccountNo, callNum).commit();
	}


	/**
	 * Remembers, per doctor and secret number, that the tips were dismissed.
	 */
	private void saveHideSecretTips() {
		sharedata.edit().putString("phone_call_secret_tips_" + doctorAccountNo + "_" + secretNum, "N").commit();
	}


	/**
	 * True when a SIM line contains callNum as a substring, for example a line number with a
	 * country prefix before the same digits. A blank number, missing permissions or an error give
	 * false.
	 */
	private boolean callNumInSims() {
		if (UtilString.isBlank(callNum)) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
				//通过系统方法获取本地可用手机号码
				try {
					TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
					if (tm != null) {
						List<PhoneAccountHandle> list = tm.getCallCapablePhoneAccounts();
						for (PhoneAccountHandle handle : list) {
							String line1Number = tm.getLine1Number(handle);
							if (UtilString.isNotBlank(line1Number)) {
								if (line1Number.indexOf(callNum) >= 0) {
									return true;
								}
							}
						}
					}
				} catch (Exception e) {
					//获取手机号码异常
				}
			} else {
				requestPhonePermission();
			}
		}
		return false;
	}



	/**
	 * On ACK opens the add page with the returned reminder. Any other reply, including an empty
	 * one, opens the reminder list.
	 */
	private void afterAvailRemindSuccess(String resultJsonStr) {
		try {
			if (UtilString.isNotBlank(resultJsonStr)) {
				JSONObject jb = new JSONObject(resultJsonStr);
				String errorCode = jb.getString("errorCode");
				if (errorCode.equals("ACK")) {
					//获取成功，跳转的具体页面根据页面展示数据决定
					DoctorRemind doctorRemind = new Gson().fromJson(jb.getJSONObject("data").toString(), DoctorRemind.class);
					Intent intent = new Intent();
					intent.putExtra("doctorRemind", doctorRemind);
					intent.setClass(context, DoctorRemindAddActivity.class);
					startActivity(intent);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		gotoDoctorRemind();
	}


	/**
	 * On ACK dials the returned number from callNum and listens to the call state, which is only
	 * logged; otherwise shows errorMsg in a dialog.
	 */
	private void afterGetPhoneNum(String resultJsonStr) {
		try {
			if (TextUtils.isEmpty(resultJsonStr)) return;
			JSONObject jb = new JSONObject(resultJsonStr);
			String errorCode = jb.getString("errorCode");
			String errorMsg = jb.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				String result = jb.getString("result");
				if (UtilString.isBlank(result)) {
					return;
				}
				saveCallNum();
				ScreenUtil.call(context, callNum, result);
				//监听通话状态
				PhoneStateListener listener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state, String incomingNumber) {
						super.onCallStateChanged(state, incomingNumber);
						switch (state) {
						case 2:
							System.out.println("接听");
							break;
						case 0:
							System.out.println("挂断");
							break;
						}
					}
				};
				TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
			} else {
				showPopupTips(errorMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * With no appointment detail, opens the call intro; otherwise opens the appointment detail
	 * with its order number.
	 */
	private void afterCheckAvailVedioOrder(String resultJsonStr) {
		String vedioOrderNo = "";
		String detailId = "";
		if (UtilString.isNotBlank(resultJsonStr)) {
			try {
				JSONObject jb = new JSONObject(resultJsonStr);
				if (jb.has("detailId")) {
					detailId = jb.getString("detailId");
				}
				if (jb.has("orderNo")) {
					vedioOrderNo = jb.getString("orderNo");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (UtilString.isBlank(detailId)) {
			Intent intent = new Intent();
			intent.setClass(context, VedioCallIntroActivity.class);
			intent.putExtra("patientAccountNo", identify);
			intent.putExtra("vedioModel", vedioModel);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.setClass(context, VedioOrderDetailActivity.class);
			intent.putExtra("orderNo", vedioOrderNo);
			intent.putExtra("detailId", detailId);
			startActivity(intent);
		}
	}


	/**
	 * Bottom selector with the video and voice options, returning under requestCode.
	 */
	private void showVedioTypeSelect(int requestCode) {
		Intent intent = new Intent();
		ArrayList<OptionVO> options = new ArrayList<>();
		options.add(new OptionVO("视频通话", "vedio"));
		options.add(new OptionVO("语音通话", "voice"));
		intent.putExtra("options", options);
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, requestCode);
	}


	/**
	 * 检查医生与患者之间是否有可用的视频预约
	 */
	private class checkAvailVedioOrderThread extends Thread {

		/**
		 * Posts under code 117 even on failure, with an empty reply, so afterCheckAvailVedioOrder
		 * falls back to the intro page.
		 */
		@Override
		public void run() {
			super.run();
			String resultStr = "";
			try {
				Map<String, String> param = new HashMap<>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", doctorAccountNo);
				param.put("patientAccountNo", identify);
				resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/checkDoctorPatientVedioOrder.action", param);
				Log.e("检查音视频", resultStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
			android.os.Message msg = handler.obtainMessage(117);
			Bundle data = msg.getData();
			data.putString("resultJsonStr", resultStr);
			handler.sendMessage(msg);
		}

	}


	/**
	 * On ACK starts the call screen with the room, the times, the signature and both join flags,
	 * treating missing flags as 0; otherwise it shows errorMsg. Codes 300 and 2110 both land here,
	 * and a missing key drops the whole reply.
	 */
	private void afterLoadChatInfoSuccess(String resultJsonStr) {
		try {
			if (TextUtils.isEmpty(resultJsonStr)) return;
			JSONObject jb = new JSONObject(resultJsonStr);
			String errorCode = jb.getString("errorCode");
			String errorMsg = jb.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				Long roomId = jb.getLong("chatId");
				//订单时间
				String startTime = jb.getString("startTime");
				String endTime = jb.getString("endTime");
				String userSign = jb.getString("userSign");
				String toUserName = jb.getString("toUserName");
				String toUserPic = jb.getString("toUserPic");
				Integer doctorJoined = jb.getInt("doctorJoined");
				Integer patientJoined = jb.getInt("patientJoined");
				String detailId = jb.getString("detailId");
				if (jb.has("orderNo")) {
					orderNo = jb.getString("orderNo");
				}
				//启动会话聊天
				Intent intent = new Intent();
				intent.setClass(context, VedioCallActivity.class);
				intent.putExtra("patientAccountNo", identify);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("orderType", "vedioWorkTime");
				intent.putExtra("roomId", roomId.intValue());
				intent.putExtra("startTime", startTime);
				intent.putExtra("endTime", endTime);
				intent.putExtra("userSign", userSign);
				intent.putExtra("doctorJoined", doctorJoined == null ? 0 : doctorJoined.intValue());
				intent.putExtra("patientJoined", patientJoined == null ? 0 : patientJoined.intValue());
				intent.putExtra("toUserName", toUserName);
				intent.putExtra("toUserPic", toUserPic);
				intent.putExtra("detailId", detailId);
				intent.putExtra("vedioModel", vedioModel);
				intent.putExtra("toAccountType", (UtilString.isBlank(toAccountType) ? "patient" : toAccountType));
				startActivity(intent);
				return;
			} else {
				showPopupTips(errorMsg);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * A blank message shows nothing.
	 */
	private void showPopupTips(String msg) {
		if (UtilString.isBlank(msg)) {
			return;
		}
		// 弹窗提醒
		forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_confirm_btn:
					forceDialog.dismiss();
					return;
				}
			}
		});
		forceDialog.show();
	}


	/**
	 * A waiting voice or video call that nobody has closed opens the accept screen; voice calls
	 * are checked first.
	 */
	private void afterCheckCallInSuccess(String resultJsonStr) {
		try {
			if (TextUtils.isEmpty(resultJsonStr)) return;
			JSONObject jb = new JSONObject(resultJsonStr);
			String errorCode = jb.getString("errorCode");
			String errorMsg = jb.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				if (jb.has("voiceOrderNo")) {
					//语音呼入
					String voiceOrderNo = jb.getString("voiceOrderNo");
					String doctorAccountNo = jb.getString("doctorAccountNo");
					String voiceCloseBy = jb.getString("voiceCloseBy");
					if (UtilString.isBlank(voiceCloseBy)) {
						Intent intent = new Intent(ChatActivity.this, VedioCallAcceptActivity.class);
						intent.putExtra("orderNo", voiceOrderNo);
						intent.putExtra("doctorAccountNo", doctorAccountNo);
						intent.putExtra("vedioModel", 0);
						startActivity(intent);
					}
				} else if (jb.has("vedioDetailId")) {
					String vedioDetailId = jb.getString("vedioDetailId");
					String vedioOrderNo = jb.getString("vedioOrderNo");
					String vedioDoctorAccountNo = jb.getString("vedioDoctorAccountNo");
					String vedioCloseBy = jb.getString("vedioCloseBy");
					Integer vedioModel = -1;
					if (jb.has("vedioModel")) {
						vedioModel = jb.getInt("vedioModel");
					}
					if (UtilString.isBlank(vedioCloseBy)) {
						Intent intent = new Intent(ChatActivity.this, VedioCallAcceptActivity.class);
						intent.putExtra("orderNo", vedioOrderNo);
						intent.putExtra("detailId", vedioDetailId == null ? "" : vedioDetailId);
						intent.putExtra("doctorAccountNo", vedioDoctorAccountNo);
						intent.putExtra("vedioModel", vedioModel == null ? -1 : vedioModel.intValue());
						startActivity(intent);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Works like afterLoadChatInfoSuccess, but for a voice room from code 302 with orderType
	 * voiceComm.
	 */
	private void afterLoadVoiceInfoSuccess(String resultJsonStr) {
		try {
			if (TextUtils.isEmpty(resultJsonStr)) return;
			JSONObject jb = new JSONObject(resultJsonStr);
			String errorCode = jb.getString("errorCode");
			String errorMsg = jb.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				Long roomId = jb.getLong("chatId");
				//订单时间
				String startTime = jb.getString("startTime");
				String endTime = jb.getString("endTime");
				String userSign = jb.getString("userSign");
				Integer doctorJoined = jb.getInt("doctorJoined");
				Integer patientJoined = jb.getInt("patientJoined");
				String toUserName = jb.getString("toUserName");
				String toUserPic = jb.getString("toUserPic");
				orderNo = jb.getString("orderNo");
				//启动视频聊天
				Intent intent = new Intent();
				intent.setClass(context, VedioCallActivity.class);
				intent.putExtra("patientAccountNo", patientAccountNo);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("orderType", "voiceComm");
				intent.putExtra("roomId", roomId.intValue());
				intent.putExtra("startTime", startTime);
				intent.putExtra("endTime", endTime);
				intent.putExtra("userSign", userSign);
				intent.putExtra("doctorJoined", doctorJoined == null ? 0 : doctorJoined.intValue());
				intent.putExtra("patientJoined", patientJoined == null ? 0 : patientJoined.intValue());
				intent.putExtra("toUserName", toUserName);
				intent.putExtra("toUserPic", toUserPic);
				intent.putExtra("toAccountType", "doctor");
				startActivity(intent);
				return;
			} else {
				showPopupTips(errorMsg);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 显示loading界面
	 */
	public void showLoadingDialog() {
		// Creates the dialog when it is missing, so it can be shown before initView.
		if (loadingDialog == null) {
			loadingDialog = new DialogLoading(context);
		}
		if (loadingDialog != null) {
			loadingDialog.show();
		}
	}


	/**
	 * 关闭loading界面
	 */
	public void hideLoadingDialog() {
		// MyHandler calls this for every code except 1001.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}


    /**
     * Popup chat menu shown above the countdown row. It is 145 dp tall with the give-messages item
     * and 90 dp without it. The y offset lifts it above the input by its own height plus a margin
     * based on screen width: 1080 px gives 45, plus 30 when there is no cap. With the more panel
     * open, only 0.6 of the input height is counted.
     */
    private void genChatMenu(View showView) {

        View popWinView = LayoutInflater.from(this).inflate(R.layout.layout_chat_menu_popwin, null);

        chatMenuWindow = new PopupWindow(popWinView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        chatMenuWindow.setContentView(popWinView);
        chatMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                closePopChatMenu();
            }
        });
        LinearLayout rl_layout = popWinView.findViewById(R.id.rl_layout);
        RelativeLayout rl_handle_later = popWinView.findViewById(R.id.rl_handle_later);
        RelativeLayout rl_give_times = popWinView.findViewById(R.id.rl_give_times);


        RelativeLayout rl_end_chat = popWinView.findViewById(R.id.rl_end_chat);
        ImageView iv_handle_later = popWinView.findViewById(R.id.iv_handle_later);


        rl_handle_later.setOnClickListener(this);
        rl_give_times.setOnClickListener(this);
        rl_end_chat.setOnClickListener(this);

        if (this.handleLater != null) {
            if (this.handleLater.intValue() == 1) {
                iv_handle_later.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chat_laterdeal_selected_3x));
            }
        }

        ViewGroup.LayoutParams params = rl_layout.getLayoutParams();
        if (this.chatTimes != null && this.chatTimes.intValue() != -1) {
            rl_give_times.setVisibility(View.VISIBLE);
            params.height = ScreenUtil.dip2px(this, 145);
        } else {
            rl_give_times.setVisibility(View.GONE);
            params.height = ScreenUtil.dip2px(this, 90);
        }
        rl_layout.setLayoutParams(params);
        int marginLeft = 10;

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams rl_count_down_parentParams = (LinearLayout.LayoutParams) rlCountDownParent.getLayoutParams();
        int margin = 45;
        if (dm.widthPixels > 1080) {
            if (dm.widthPixels == 1344) {
                margin = 55;
            } else if (dm.widthPixels == 1176) {
                margin = 45;
            } else if (dm.widthPixels == 1236) {
                margin = 20;
            } else {
                margin = 55;
            }
        } else if (dm.widthPixels < 1080) {
            margin = 30;
        }

        if (this.chatTimes == null || this.chatTimes.intValue() == -1) {
            margin += 30;
        }

        // The negative offset moves the popup up from the bottom edge of the anchor.
        int heightTemp = -(chatMenuWindow.getContentView().getMeasuredHeight() + input.getHeight() + margin);
        if (input.getShowMoreMenu() == 1) {
            Double heightBL = input.getHeight() * 0.6;
            heightTemp = -(chatMenuWindow.getContentView().getMeasuredHeight() + heightBL.intValue() + margin);
        }
        if (this.chatTimes == null || this.chatTimes.intValue() == -1) {
            heightTemp = heightTemp + ScreenUtil.dip2px(this, 45f);
        }

        PopupWindowCompat.showAsDropDown(chatMenuWindow, showView, marginLeft, heightTemp, Gravity.START);
    }


    /**
     * AI popup placed above the AI button and centred on it: the x offset is half the width
     * difference, so a 300 px popup on a 100 px button gives 100. The y margin depends on screen
     * width: 90 at 720 px, 140 at 1440, 150 at 1236 and 125 otherwise.
     */
    private void genAIMenu(View showView) {

        View popWinView = LayoutInflater.from(this).inflate(R.layout.layout_ai_menu_popwin, null);
        aiMenuWindow = new PopupWindow(popWinView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        aiMenuWindow.setContentView(popWinView);
        aiMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                closeAIMenu();
            }
        });
        LinearLayout rl_layout = popWinView.findViewById(R.id.rl_layout);
        RelativeLayout rl_view_analysis = popWinView.findViewById(R.id.rl_view_analysis);
        RelativeLayout rl_to_analysis = popWinView.findViewById(R.id.rl_to_analysis);
        rl_to_analysis.setOnClickListener(this);
        rl_view_analysis.setOnClickListener(this);
        ViewGroup.LayoutParams params = rl_layout.getLayoutParams();

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams rl_count_down_parentParams = (LinearLayout.LayoutParams) rlCountDownParent.getLayoutParams();
        int margin = 125;
        if (dm.widthPixels == 720) {
            margin = 90;
        } else if (dm.widthPixels == 1440) {
            margin = 140;
        } else if (dm.widthPixels == 1236) {
            margin = 150;
        } else {
            margin = 125;
        }


        int heightTemp = -(input.getHeight() + aiMenuWindow.getContentView().getMeasuredHeight() - margin);
        if (input.getShowMoreMenu() == 1) {
            Double heightBL = input.getHeight() * 0.6;
            heightTemp = -(heightBL.intValue() + aiMenuWindow.getContentView().getMeasuredHeight() - margin);
        }


        int width = (aiMenuWindow.getContentView().getMeasuredWidth());
        int btnWidth = showView.getWidth();
        int rightMargin = Math.abs(width - btnWidth) / 2;

        PopupWindowCompat.showAsDropDown(aiMenuWindow, showView, rightMargin, heightTemp, Gravity.TOP);
    }


    private void showPopChatMenu(View view) {
        genChatMenu(view);
    }


    private void closePopChatMenu() {
        if (chatMenuWindow != null)
            chatMenuWindow.dismiss();
    }


    private void showAIMenu(View view) {
        genAIMenu(view);
    }


    private void closeAIMenu() {
        if (aiMenuWindow != null)
            aiMenuWindow.dismiss();
    }





    /**
     * Cached group by number, with quotes doubled; the first row, or null.
     */
    private ChatGroup getChatGroup(String groupNo, String doctorAccountNo) {
        List<ChatGroup> list = finalDb.findAllByWhere(ChatGroup.class, "accountNo='" + escapeSqlLiteral(groupNo) + "' ");
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }


    /**
     * Doubles single quotes, so a'b becomes a''b; null becomes the text null.
     */
    private static String escapeSqlLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }


    /**
     * Fetches the group, replaces the cached row and posts code 214 to redraw the title; a failure
     * leaves the cache as it is.
     */
    private void loadGroupThread(final String groupNo, final String doctorAccountNo) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {


                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("fromAccountNo", doctorAccountNo);
                    paramsMap.put("groupNo", groupNo);


                    String resultJsonStr = WebRequestUtils.getInstance(MyApplication.getContext())
                            .synPost("https://m.clinic-gateway.example/gateway/getChatGroupSimple.action", paramsMap);
                    JSONObject jsonObject = new JSONObject(resultJsonStr);
                    String errorCode = jsonObject.getString("errorCode");
                    if ("ACK".equals(errorCode)) {
                        String jsonStr = jsonObject.getJSONObject("data").toString();
                        ChatGroup chatGroup_R = new Gson().fromJson(jsonStr, ChatGroup.class);
                        if (chatGroup_R != null) {
                            try {
                                finalDb.deleteByWhere(ChatGroup.class, "accountNo='" + escapeSqlLiteral(chatGroup_R.getAccountNo()) + "'");
                                finalDb.save(chatGroup_R);
                                handler.sendEmptyMessage(214);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        };
        thread.start();
    }


    /**
     * Reached through code 52. A cached patient or doctor opens at once; otherwise
     * checkMemberAccountTypeThread asks the server using the memberAccountNo field.
     */
    private void showGroupMemberInfo(String accountNo) {
        if (UtilString.isBlank(accountNo)) {
            return;
        }
        Patient patient = getPatientV2(accountNo);
        if (patient != null) {
            gotoPatientRecordDetail(patient);
            return;
        }
        Doctor doctor = getDoctor(accountNo);
        if (doctor != null) {
            gotoDoctorDetail(doctor);
            return;
        }
        checkMemberAccountTypeThread mthread = new checkMemberAccountTypeThread();
        mthread.start();


    }


    /**
     * In groups opens the member info and otherwise the patient record; both return through code
     * 27.
     */
    private void gotoPatientRecordDetail(Patient patient) {
        if (type == 2) {
            Intent intent = new Intent();
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("accountNo", patient.getAccountNo());
            intent.putExtra("accountType", "patient");
            intent.putExtra("patient", patient);
            intent.setClass(context, MemberGroupInfoActivity.class);
            startActivityForResult(intent, 27);
        } else {
            Intent intent = new Intent();
            intent.putExtra("doctorAccountNo", doctorAccountNo);
            intent.putExtra("patientAccountNo", patient.getAccountNo());
            intent.putExtra("userId", patient.getAccountNo());
            intent.putExtra("guest", "" + patient.getGuest());
            intent.setClass(context, PatientRecordActivity.class);
            startActivityForResult(intent, 27);
        }

    }


    /**
     * Same choice for doctors: the member info in groups, the friend detail otherwise.
     */
    private void gotoDoctorDetail(Doctor doctor) {
        if (type == 2) {
            Intent intent = new Intent();
            intent.setClass(ChatActivity.this, MemberGroupInfoActivity.class);
            intent.putExtra("doctor", doctor);
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("accountNo", doctor.getAccountNo());
            intent.putExtra("accountType", "doctor");
            startActivityForResult(intent, 27);
        } else {
            Intent intent = new Intent();
            intent.setClass(ChatActivity.this, DoctorFriendDetailActivity.class);
            intent.putExtra("doctor", doctor);
            intent.putExtra("friendAccountNo", doctor.getAccountNo());
            intent.putExtra("fromActivity", "chat");
            startActivityForResult(intent, 27);
        }
    }


    private void initBigFontViews() {
        viewVOList.clear();
    }//end of initBigFontView


    /**
     * Registers a view with its big and normal text sizes for displayBigFont.
     */
    protected void genViewVO(int id, float bigFontValue, float normalFontValue) {
        ViewVO vo = new ViewVO();
        vo.setViewId(id);
        vo.setBigFontSize(bigFontValue);
        vo.setFontSize(normalFontValue);
        viewVOList.add(vo);
    }


    /**
     * 切换大小字体
     */
    protected void displayBigFont(boolean isBig) {
        /** 大字体显示判断 */
        int show_big_font = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);
        // With big fonts on, every registered view gets its big size. Otherwise normal sizes are
        // applied only when isBig is false, so a call with true leaves the sizes alone.
        if (show_big_font == 1) {// 显示大字体
            for (ViewVO vo : viewVOList) {
                int id = vo.getViewId();
                showTextViewBigFont(id, vo.getBigFontSize());
            }
        } else {// 普通字体
            if (isBig) {
                return;
            }
            for (ViewVO vo : viewVOList) {
                int id = vo.getViewId();
                showTextViewBigFont(id, vo.getFontSize());
            }
        }
    }


    /**
     * Text sizes are set in points.
     */
    protected void showTextViewBigFont(int viewId, float textSize) {
        TextView tv = findViewById(viewId);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
    }



    /**
     * Shows the menu-change notice once per doctor; confirming stores Y under the key, so it is
     * not shown again.
     */
    private void showChatTips() {
        final String itemKey = "chat.window.tips.showed_v565_" + doctorAccountNo;
        String showed = sharedata.getString(itemKey, "");

        if (UtilString.isBlank(showed)) {
            tipsDialog = new DialogMsgOptV2(context, "定时提醒、病程小结，已合并至：慢病管理", "菜单已更新", "我知道了", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.rl_confirm) {
                        sharedata.edit().putString(itemKey, "Y").commit();
                        tipsDialog.dismiss();
                    }
                }
            });
            tipsDialog.show();
        }
    }



    /**
     * A touch that starts outside the input panel hides the keyboard; the event still goes on to
     * its target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isShouldHideKeyboard(input, ev)) {
                hideKeyboard(input.editText.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * True when the event falls outside v's window bounds, where the edges count as outside. For
     * example, with v at left 0 and width 100, a touch at x 100 gives true.
     */
    public boolean isShouldHideKeyboard(View v, MotionEvent event) {
        int[] l = { 0, 0 };
        v.getLocationInWindow(l);
        int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
        if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Opens the accept screen one second later through code 2116 with the stored extension JSON.
     */
    private void startToCallActivity() {
        android.os.Message msg = handler.obtainMessage(2116);
        msg.getData().putString("extJson", callingExtJson);
        handler.sendMessageDelayed(msg, 1000);
    }


    private void gotoAcceptCall(String extJson) {
        Log.e("ChatActivity", "gotoAcceptCall");
        Intent intent = new Intent(this, VedioCallAcceptActivity.class);
        intent.putExtra("extJson", extJson);
        startActivity(intent);
    }


    /**
     * Fills drugList from the draft items, skipping repeated drug ids. A special usage such as
     * "oral,2 tablets" sets usage to oral and dosage to 2 tablets.
     */
    private void parseDrugFromJson(JSONArray jsonArray) {
        try {
            drugList.clear();
            if (jsonArray != null && jsonArray.length() > 0) {
                Map existMap = new HashMap<>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject aJsInte = jsonArray.getJSONObject(index);
                    Medicine medicine = JsonUtil.genMedicine(aJsInte);
                    if (medicine != null && !existMap.containsKey(medicine.getDrugId())) {
                        Drug drug = JsonUtil.genDrugFromMedicine(medicine);
                        String specialUsage = drug.getSpecialUsage();
                        if (UtilString.isNotBlank(specialUsage)) {
                            String[] usageDoseArr = specialUsage.split(",");
                            if (usageDoseArr != null && usageDoseArr.length >= 2) {
                                drug.setUsage(usageDoseArr[0]);
                                drug.setDosage(usageDoseArr[1]);
                            }
                        }
                        drugList.add(drug);
                        existMap.put(medicine.getDrugId(), medicine.getDrugId());
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Opens the preview of a prescription draft. dataJson is removed before Gson reads the rest,
     * and this screen's patientAccountNo is replaced by the draft's patient. unSelectPatient is
     * true when the draft has no patient or parsing fails.
     */
    private void toPreviewPage(JSONObject jsObj) {
        Prescription prescription = null;
        boolean unSelectPatient = true;
        try {
            JSONArray jsonArray = jsObj.getJSONArray("dataJson");
            jsObj.remove("dataJson");
            prescription = new Gson().fromJson(jsObj.toString(), Prescription.class);

            patientAccountNo = prescription.getPatientAccountNo();
            parseDrugFromJson(jsonArray);
            prescription.setItems(drugList);
            unSelectPatient = UtilString.isNotBlank(prescription.getPatientAccountNo()) ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClass(this, PrescriptionPreviewActivity.class);
        intent.putExtra("prescription", prescription);
        intent.putExtra("unSelectPatient", unSelectPatient);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("userId", patientAccountNo);
        intent.putExtra("entryClass", "auditDraftChat");
        intent.putExtra("entryObjectId", "");
        intent.putExtra("sendWay", "");
        intent.putExtra("fromPage", "auditDraft");
        intent.putExtra("draftId", "" + draftId);
        startActivityForResult(intent, 60);
    }


    /**
     * Transcribes one voice message at a time. It marks the message as converting, stores its key,
     * downloads the audio from the server URL or through the SDK, and then recognizes it. A second
     * request while one is running only shows a toast.
     */
    private void downloadVoice(Message message) {
        if (UtilString.isNotBlank(voiceMsgKey)) {
            Toast.makeText(context, "转换中，请稍后", Toast.LENGTH_SHORT).show();
            return;
        }
        ((VoiceMessage) message).setTransfering(1);
        adapter.notifyDataSetChanged();
        voiceMsgKey = message.getMsgKey();
        V2TIMSoundElem soundElem = message.getMessage().getSoundElem();

        String voiceUrl = "";
        String cloudCustomData = message.getMessage().getCloudCustomData();
        if (UtilString.isNotBlank(cloudCustomData)) {
            try {
                JSONObject cloudCustomJson = new JSONObject(cloudCustomData);
                if (cloudCustomJson.has("voiceUrl")) {
                    voiceUrl = cloudCustomJson.getString("voiceUrl");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (UtilString.isNotBlank(voiceUrl)) {
            download(voiceUrl);
        } else {
            downloadAutioByIMUUID(soundElem);
        }
    }


    /**
     * Downloads the audio to a temp file and recognizes it as aac; a failure posts code 2006.
     */
    private void download(String url) {
        final File tempFile = FileUtil.getTempFile(FileUtil.FileType.AUDIO);
        WebRequestUtils.getInstance(MyApplication.getInstance().getApplicationContext())
                .asynDownload(tempFile.getAbsolutePath(),
                        url, new WebRequestUtils.CallBack<String>() {
                            @Override
                            public void onLoading(long count, long current) {
                            }

                            @Override
                            public void onSuccess(String result, String downloadedPath) {
                                try {
                                    String suffix = "aac";
                                    voiceTransferToText(downloadedPath, suffix);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("voice==", "下载语音缓存失败==" + e.toString());
                                }
                            }

                            @Override
                            public void onFailure(String errMsg) {
                                Log.e("voice==", "下载语音缓存失败==");
                                handler.sendEmptyMessage(2006);
                            }
                        });

    }


    /**
     * Downloads through the SDK to a temp file; a failure posts code 2006.
     */
    private void downloadAutioByIMUUID(V2TIMSoundElem soundElem) {
        final File tempFile = FileUtil.getTempFile(FileUtil.FileType.AUDIO);
        soundElem.downloadSound(tempFile.getAbsolutePath(), new V2TIMDownloadCallback() {
            @Override
            public void onSuccess() {
                try {
                    String suffix = "aac";
                    voiceTransferToText(tempFile.getAbsolutePath(), suffix);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e("voice==", "url error i=" + i + " s=" + s);
                handler.sendEmptyMessage(2006);
            }

            @Override
            public void onProgress(V2TIMElem.V2ProgressInfo v2ProgressInfo) {
            }
        });
    }


    /**
     * Runs flash recognition on the file with fixed engine and filter settings; the reply reaches
     * recognizeResult on this activity. The credentials come from afterLoadVoiceAccessToken.
     */
    private void voiceTransferToText(String filePath, String voiceFormat) {

        QCloudFlashRecognitionParams params = QCloudFlashRecognitionParams.defaultRequestParams();
        params.setPath(filePath);
        params.setVoiceFormat(voiceFormat);

        // 公共参数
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

        // 初始化录音文件识别类
        try {
            QCloudFlashRecognizer recognizer = new QCloudFlashRecognizer(voiceAppId, voiceSecretId, voiceSecretKey, voiceToken);
            recognizer.setCallback(this);
            recognizer.recognize(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Revokes every id in a comma-separated list; "a,b" handles a, then b.
     */
    private void revokeMsgById(java.lang.String msgIDs) {
        if (UtilString.isBlank(msgIDs)) return;
        try {
            java.lang.String[] msgIDArray = msgIDs.split(",");
            for (java.lang.String msgID : msgIDArray) {
                handleRevokeMsg(msgID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 处理消息撤回
     *
     * @param msgID 消息ID
     */
    private void handleRevokeMsg(java.lang.String msgID) {
        // Finds the message with msgID, revokes or deletes it in the SDK as revokeMessage does,
        // and removes it from the list; an unknown id only redraws.
        delPosition = -1;
        for (int i = 0; i < messageList.size(); i++) {
            Message msg = messageList.get(i);
            if (msg.getMessage().getMsgID().equals(msgID)) {
                delMessage = msg;
                delPosition = i;
                break;
            }
        }

        if (delMessage != null) {
            revokeMessage(delMessage);
            delMessage.remove();
            delMessage = null;
        }
        if (delPosition >= 0) {
            if (messageList.size() > 0) {
                messageList.remove(delPosition);
                delPosition = -1;
            }
        }
        adapter.notifyDataSetChanged();
    }



    /**
     * Asks whether memberAccountNo is a patient or a doctor; the reply goes to
     * afterCheckAccountType through code 53.
     */
    private class checkMemberAccountTypeThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("accountNo", memberAccountNo);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(getApplicationContext())
                        .synPost("https://api.clinic.example/gateway/checkMemberAccountType.action", paramsMap);
                if (null != responseStr) {
                    android.os.Message message = handler.obtainMessage(53);
                    Bundle data = message.getData();
                    data.putString("resultJsonStr", responseStr);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches the URL of the quoted voice for quoteMsgKey. Success posts 2117, and a null reply or
     * an error posts 2118; both paths end in sending the text.
     */
    private class loadVoiceUrlThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("msgKey", quoteMsgKey);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(context)
                        .synPost("https://api.clinic.example/gateway/downloadIMVoice.action", paramsMap);
                if (responseStr != null) {
                    android.os.Message message = handler.obtainMessage(2117);
                    Bundle data = message.getData();
                    data.putString("responseStr", responseStr);
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(2118);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(2118);
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Same as loadVoiceUrlThread, for a quoted image.
     */
    private class loadImageUrlThread extends Thread {
        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("msgKey", quoteMsgKey);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(context)
                        .synPost("https://api.clinic.example/gateway/downloadIMImage.action", paramsMap);

                if (responseStr != null) {
                    android.os.Message message = handler.obtainMessage(2117);
                    Bundle data = message.getData();
                    data.putString("responseStr", responseStr);
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(2118);
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(2118);
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Marks the messages between the patient and the doctor, or those in the group, as read.
     */
    private class updateUnreadThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", patientAccountNo);
                params.put("toAccountNo", doctorAccountNo);
                params.put("groupNo", groupNo != null ? groupNo : "");
                WebRequestUtils.getInstance(context).synPost("https://api.clinic.example/gateway/batchUpdateChatRecordReadStatus.action", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }



    /**
     * Sends the checked keys and the patient info and posts the reply under code 228.
     */
    private class GetMessageContentsThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("msgKeys", msgKeys);
                paramsMap.put("patientInfo", patientInfo);
                java.lang.String responseStr = WebRequestUtils
                        .getInstance(getApplicationContext())
                        .synPost("https://api.clinic.example/gateway/genChatContentByMsgKeys.action", paramsMap);
                Log.e("请求返回", responseStr);
                android.os.Message message = handler.obtainMessage(228);
                Bundle data = message.getData();
                data.putString("resultJsonStr", responseStr);
                handler.sendMessage(message);

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    @Override
    public void onGetGroupManageMessage() {

    }


    @Override
    public void onGetGroupManageLastMessage(long unReadNum) {
    }


    @Override
    public void onLoading(long current, long total) {
    }


    @Override
    public void sending() {
    }


    private void toPicturePrescription() {

    }

    @Override
    public void videoAction() {
    }



    /**
     * A needShare value of "1" turns sharing on; an empty URL does nothing.
     */
    private void gotoWebview(Context context, java.lang.String pageUrl, java.lang.String title, java.lang.String needShare) {
        if (TextUtils.isEmpty(pageUrl)) {
            return;
        }
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("pageUrl", pageUrl);
        intent.putExtra("title", title);
        if (needShare != null && needShare.equals("1")) {
            intent.putExtra("needShare", true);
        }
        context.startActivity(intent);
    }

    private void adjustCountdownRLMargin(boolean margin) {
    }


    private void handleMultipleImages(List<Uri> uris) {
        Log.e("pick photos", uris.size() + "===size==");
    }



    /**
     * When code is 0, joins the text of all flash_result items, so "你好" and "医生" give "你好医生", and
     * posts it under code 2005. A reply that cannot be used posts 2006, and a blank reply posts
     * nothing.
     */
    @Override
    public void recognizeResult(QCloudFlashRecognizer qCloudFlashRecognizer, java.lang.String resultStr, Exception e) {
        if (UtilString.isNotBlank(resultStr)) {
            //解析结果
            try {
                JSONObject jo = new JSONObject(resultStr);
                if (jo.getInt("code") == 0) {
                    JSONArray ja = jo.getJSONArray("flash_result");
                    if (ja != null && ja.length() > 0) {
                        java.lang.String voiceText = "";
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo2 = ja.getJSONObject(i);
                            voiceText += jo2.getString("text");
                        }

                        if (UtilString.isNotBlank(voiceText)) {
                            android.os.Message message2 = handler.obtainMessage(2005);
                            message2.getData().putString("voiceText", voiceText);
                            handler.sendMessage(message2);
                            return;
                        }
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            android.os.Message message2 = handler.obtainMessage(2006);
            handler.sendMessage(message2);
        }
    }


    /**
     * Stored transcript for msgKey, or null.
     */
    private VoiceMsgText getVoiceMsgText(java.lang.String msgKey) {
        // 转义单引号，避免拼接的查询条件被破坏
        java.lang.String safeKey = java.lang.String.valueOf(msgKey).replace("'", "''");
        List<VoiceMsgText> voiceList = finalDb.findAllByWhere(VoiceMsgText.class, "msgKey='" + safeKey + "'");
        if (voiceList != null && voiceList.size() > 0) {
            return voiceList.get(0);
        }
        return null;
    }


    /**
     * Fetches the recognizer credentials once per opening and posts them under code 2003.
     */
    private class loadVoiceRecognitionAccessTokenThread extends Thread {

        @Override
        public void run() {
            try {
                Map<java.lang.String, java.lang.String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("fromAccountNo", doctorAccountNo);
                java.lang.String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getVoiceRecognitionAccessToken.action", paramsMap);
                // 返回内容含访问令牌，只记录长度
                Log.e("SettingInfo请求返回", "length " + responseStr.length());
                android.os.Message message = handler.obtainMessage(2003);
                Bundle data = message.getData();
                data.putString("resultJsonStr", responseStr);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();

            }
            super.run();
        }
    }

    /**
     * Loads a prescription's detail into pp for editing. Patient fields come from the medical
     * record when present, and from the prescription otherwise, which also supplies the mobile
     * number. Numbers pass through text, so a null count becomes "null" and the failed parse skips
     * it. Items whose special usage contains 适量 get that take unit. Success posts 400, and
     * anything else posts 401.
     */
    private class LoadDetailThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("prescriptionId", prescriptionId);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.health.example/gateway/getDoctorPatientPrescriptionDetail.action", map);
                if (resultJsonStr != null) {
                    PrescribeDetailEntity pde = new Gson().fromJson(resultJsonStr, PrescribeDetailEntity.class);
                    if (pde != null && pde.getErrorCode() != null && pde.getErrorCode().equals("ACK")) {
                        PrescribeDetail pd = pde.getPatientPrescription();

                        if (pd != null) {

                            List<Drug> drugList = pd.getItems();

                            String outpatientId = "";

                            MedicalRecord chatRecord = pd.getMedicalRecord();
                            if (chatRecord != null) {
                                outpatientId = chatRecord.getActualPatientId();
                            }

                            String uname = "";
                            String mobile = "";
                            String sex = "";
                            String age = "";
                            String ageInfo = "";
                            boolean recordLoaded = false;
                            try {
                                JSONObject patientPrescription = new JSONObject(resultJsonStr).getJSONObject(
                                        "patientPrescription");
                                if (patientPrescription.has("medicalRecord")) {
                                    // 处方中病历信息的姓名
                                    JSONObject medicalRecord = patientPrescription.getJSONObject("medicalRecord");
                                    uname = JsonUtil.getFieldStringValue("fullName", medicalRecord);
                                    sex = JsonUtil.getFieldStringValue("sex", medicalRecord);
                                    age = JsonUtil.getFieldStringValue("age", medicalRecord);
                                    ageInfo = JsonUtil.getFieldStringValue("ageInfo", medicalRecord);
                                    actualPatientStatus = JsonUtil.getFieldIntValue("actualPatientStatus", medicalRecord);
                                    recordLoaded = true;
                                }
                            } catch (Exception e) {
                                recordLoaded = false;
                            }
                            if (!recordLoaded) {
                                // 取处方基本信息
                                uname = pd.getPatientName();
                                sex = pd.getSex();
                                age = pd.getAge();
                                ageInfo = pd.getAgeInfo();
                                mobile = pd.getMobile();
                            }



                            String usage = pd.getUsage();
                            String dosage = pd.getDosage();
                            String diagnosis = pd.getDiagnosis();
                            String memo = pd.getMemo();

                            String doctorAdvice = pd.getDoctorAdvice();
                            String takeMedicineTime = pd.getTakeMedicineTime();
                            String drugType = pd.getDrugType();
                            String processingWay = "" + pd.getProcessingWay();

                            String qty = "" + pd.getQty();
                            String inquiryFee = "" + pd.getInquiryFee();
                            String prescriptionId = "" + pd.getPrescriptionId();

                            pp = new Prescription();
                            pp.setPrescriptionId(prescriptionId);

                            pp.setPatientAccountNo(pd.getPatientAccountNo());

                            pp.setFullname(uname);
                            pp.setMobile(mobile);
                            pp.setSex(sex);
                            pp.setAge(age);
                            pp.setAgeInfo(ageInfo);

                            pp.setUsage(usage);
                            pp.setDosage(dosage);
                            pp.setDiagnosis(diagnosis);
                            pp.setMemo(memo);

                            pp.setDoctorAdvice(doctorAdvice);
                            pp.setTakeMedicineTime(takeMedicineTime);
                            pp.setDrugType(drugType);

                            pp.setExpressNo(pd.getExpressNo());
                            pp.setOrderId(pd.getOrderId());
                            pp.setTakeway(pd.getTakeway());
                            pp.setProcessing(pd.getProcessing());
                            pp.setTakeTimesDaily(pd.getTakeTimesDaily());
                            pp.setTakeQty(pd.getTakeQty());

                            pp.setTakeUnit(pd.getTakeUnit());
                            pp.setActualPatientId(outpatientId);
                            try {
                                pp.setProcessingWay(Integer.valueOf(processingWay));
                            } catch (Exception dde) {
                                dde.printStackTrace();
                            }
                            try {
                                pp.setQty(Integer.valueOf(qty));
                            } catch (Exception dde) {
                                dde.printStackTrace();
                            }
                            try {
                                pp.setInquiryFee(Double.valueOf(inquiryFee));
                            } catch (Exception dde) {
                                dde.printStackTrace();
                            }

                            for (Drug d : drugList) {
                                if (d.getSpecialUsage() != null && d.getSpecialUsage().indexOf("适量") >= 0) {
                                    d.setTakeUnit("适量");
                                }
                            }

                            pp.setItems(drugList);
                            handler.sendEmptyMessage(400);
                            return;
                        }
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            handler.sendEmptyMessage(401);
            super.run();
        }
    }


    /**
     * Sets or clears the later flag on the server and posts the reply under code 40.
     */
    private class doctorHandleLaterThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);
                map.put("groupNo", (groupNo != null ? groupNo : ""));
                if(handleLater != null){
                    map.put("handleLater", "1");
                }

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.health.example/gateway/doctorHandleLater.action", map);
                if (!UtilString.isBlank(resultJsonStr)) {
                    android.os.Message mm = handler.obtainMessage(40);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Deletes the chat record with chatMsgId and posts the reply under code 30.
     */
    private class delChatRecordThread extends Thread {

        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("toAccountNo", patientAccountNo);
                map.put("chatMsgId", chatMsgId);
                map.put("groupNo", (groupNo != null ? groupNo : ""));
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.health.example/gateway/delChatRecord.action", map);
                if (!UtilString.isBlank(resultJsonStr)) {

                    android.os.Message mm = handler.obtainMessage(30);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Blacklists the patient. The reply goes to code 103, and a network error goes to code 104
     * with a message.
     */
    private class addPatientToBlackListThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);

                String resultJsonStr = WebRequestUtils.getInstance(context).synPost("https://m.health.example/gateway/doctorAddPatientToBlackList.action", map);
                android.os.Message mm = handler.obtainMessage(103);
                mm.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(mm);
            } catch (Exception ee) {
                ee.printStackTrace();
                android.os.Message mm = handler.obtainMessage(104);
                mm.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(mm);
            }
            super.run();
        }
    }



    /**
     * Loads the patient's pending to-do counts; the reply goes to code 107.
     */
    private class GetOrderNumThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.health.example/gateway/getToDoListGroupNum.action", map);
                if (resultJsonStr != null) {
                    android.os.Message mm = handler.obtainMessage(107);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }


    /**
     * Requests a call room for the peer. The local named patientAccountNo holds the peer's account
     * type, or patient when it is blank, and patients also get addByDoctor. The reply goes to code
     * 300, and a failure goes to 301 with a message.
     */
    private class loadVedioChatInfo extends Thread {
        public void run() {
            super.run();
            try {
                String patientAccountNo = toAccountType;
                if (UtilString.isBlank(toAccountType)) {
                    patientAccountNo = "patient";
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("toAccountType", patientAccountNo);
                map.put("toAccountNo", identify);
                map.put("optType", "caller");
                map.put("opt", "shengwang");

                map.put("vedioModel", "" + vedioModel);
                if (patientAccountNo.equals("patient")) {
                    map.put("addByDoctor", "1");
                }

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.health.example/gateway/getDoctorVedioWorkTimeChatInfo.action", map);
                if (resultJsonStr != null) {
                    android.os.Message mm = handler.obtainMessage(300);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                    return;
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            android.os.Message mm = handler.obtainMessage(301);
            mm.getData().putString("errorMsg", "获取通话信息失败");
            handler.sendMessage(mm);
        }
    }


    /**
     * Binds callNum for a masked call; the reply goes under 210, and a network error under 213.
     */
    private class bindXPhoneThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                map.put("orderNo", "");
                map.put("callNum", callNum);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.health.example/gateway/bindXPhoneNum.action", map);
                android.os.Message mm = handler.obtainMessage(210);
                mm.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(mm);
            } catch (Exception ee) {
                ee.printStackTrace();
                android.os.Message mm = handler.obtainMessage(213);
                mm.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(mm);
            }
            super.run();
        }
    }


    /**
     * Always posts code 41, with an empty reply on failure so the reminder list opens.
     */
    private class getAvailDoctorRemindThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("toAccountNo", patientAccountNo);
                map.put("toAccountType", "patient");

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.health.example/gateway/getAvailDoctorRemind.action", map);
                if (resultJsonStr != null) {
                    android.os.Message mm = handler.obtainMessage(41);
                    mm.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(mm);
                    return;
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            android.os.Message mm = handler.obtainMessage(41);
            mm.getData().putString("resultJsonStr", "");
            handler.sendMessage(mm);
            super.run();
        }
    }


    /**
     * Static, holding only a weak reference, so queued and delayed messages do not keep a finished
     * activity alive; messages for a collected activity are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<ChatActivity> mActivity;

        MyHandler(ChatActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            ChatActivity activity = mActivity.get();
            if (activity == null) return;

            //关闭加载框
            if (msg.what != 1001)
                activity.hideLoadingDialog();

            switch (msg.what) {
                case 1:
                    activity.showQuickReply();
                    break;

                case 2:
                    activity.showPaidAnswer();
                    break;

                // Code 3 carries a session record from loadChatVOThread.
                case 3:
                    activity.handleChatVO(msg);
                    break;

                case 4:
                    activity.handleChatStart(msg);
                    break;

                case 5:
                    activity.handleChatEnd(msg);
                    break;

                // Code 6 is the countdown tick that startCountDown posts.
                case 6:
                    if (msg != null) {
                        Bundle data = msg.getData();
                        activity.startCountDown(data.getInt("avail"));
                    }
                    break;

                case 7:
                    activity.checkIfEndTimeAvail();
                    break;

                case 8:
                    activity.afterLoadPatientInfo();
                    break;

                case 9:
                    activity.afterLoadQuickReplySuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 10:
                    activity.afterLoadAccountInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 21:
                    activity.sendInquirySheet();
                    break;

                case 22:
                    activity.gotoWorktime();
                    break;

                case 23:
                    activity.gotoPatientEducation();
                    break;

                case 24:
                    activity.gotoUpdateReviewPrice();
                    break;

                case 25:
                    activity.gotoSelectDrugStore();
                    break;

                case 26:
                    activity.gotoSelectDoctor();
                    break;

                case 27:
                    activity.gotoReferralIntro("0");
                    break;

                case 28:
                    activity.gotoTransfer();
                    break;

                case 29:
                    activity.afterLoadDoctorSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                // Code 30 is shared by delPrescriptionThread, delChatRecordThread and
                // refundPatientRewardThread.
                case 30:
                    activity.afterDelPrescriptionSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 31:
                    activity.afterAddMsgTemplate(msg.getData().getString("resultJsonStr"));
                    break;

                case 32:
                    activity.afterCancelRewardOrderSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 33:
                    activity.gotoVedioVoiceCall(0);
                    break;

                case 34:
                    activity.gotoDiagnosisRecord();
                    break;
                case 35:
                    activity.gotoHandleLater();
                    break;

                case 36:
                    activity.gotoDoctorRemind();
                    break;

                case 37:
                    activity.gotoGeneticTesting();
                    break;

                case 38:
                    activity.gotoGeneticTestingDetail();
                    break;

                case 39:
                    activity.gotoChronicDiseaseDetail();
                    break;

                case 40:
                    activity.afterSetHandleLater(msg.getData().getString("resultJsonStr"));
                    break;

                case 41:
                    activity.afterAvailRemindSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                // Code 50 carries a picked image path for sendImageMsg.
                case 50:
                    activity.sendImageMsg(msg.getData().getString("picPath"));
                    break;

                case 52:
                    activity.showGroupMemberInfo(msg.getData().getString("memberAccountNo"));
                    break;

                case 53:
                    activity.afterCheckAccountType(msg.getData().getString("resultJsonStr"));
                    break;

                case 60:
                    activity.afterGetDraft(msg.getData().getString("resultJsonStr"));
                    break;

                case 90:
                    activity.afterGetGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 91:
                    activity.loadMsgByGroupId();
                    break;

                case 100:
                    activity.adjustCountdownRLMargin(true);
                    break;

                case 101:
                    activity.adjustCountdownRLMargin(false);
                    break;

                case 102:
                    activity.gotoReferralIntro("1");
                    break;

                case 103:
                    activity.afterAddBlackList(msg.getData().getString("resultJsonStr"));
                    break;

                case 104:
                    activity.showErrorMsg(msg.getData().getString("errorMsg"));
                    break;

                case 105:
                    activity.showAudioPermissionByBand();
                    break;

                case 106:
                    activity.showCameraPermissionByBand("发送图片");
                    break;

                case 107:
                    activity.afterLoadGroupNum(msg.getData().getString("resultJsonStr"));
                    break;

                case 108:
                    activity.refreshChatRemainTimes();
                    break;

                case 109:
                    activity.afterLoadChatRemainTimes(msg.getData().getString("resultJsonStr"));
                    break;

                case 110:
                    activity.afterDelQuickReplySuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 111:
                    activity.delBlackListSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 112:
                    activity.afterRewardChatTimes(msg.getData().getString("resultJsonStr"));
                    break;

                case 113:
                    activity.updateListViewToLatest();
                    break;

                case 114:
                    activity.updateListViewToPos(msg.getData().getInt("pos"));
                    break;

                case 115:
                    activity.updateMessChecked(msg.getData().getInt("position"));
                    break;

                case 116:
                    activity.gotoVedioVoiceCall(1);
                    break;

                case 117:
                    activity.afterCheckAvailVedioOrder(msg.getData().getString("resultJsonStr"));
                    break;
                case 118:
                    activity.cancelQuote();
                    break;

                case 201:
                    activity.resetMsgPosition(msg.getData().getInt("msgPosition", -1));
                    break;

                case 210:
                    activity.hideLoadingDialog();
                    activity.afterGetPhoneNum(msg.getData().getString("resultJsonStr"));
                    break;

                case 213:
                    activity.hideLoadingDialog();
                    activity.loadError();
                    break;

                case 214:
                    activity.refreshGroupTitle();
                    break;

                case 215:
                    activity.gotoSelectCase();
                    break;

                case 216:
                    activity.gotoChatHistory();
                    break;

                case 217:
                    activity.gotoBuyDrugMemo();
                    break;

                case 218:
                    activity.delayRestListView();
                    break;

                case 219:
                    activity.gotoRefundConsult();
                    break;

                case 220:
                    activity.gotoFeedback();
                    break;

                case 221:
                    activity.gotoAIAnalysis();
                    break;

                case 223:
                    activity.reloadChatRecord();
                    break;

                case 225:
                    activity.refreshChatList();
                    break;

                case 226:
                    activity.startAiAnalysis();
                    break;

                case 227:
                    activity.gotoAiHistory();
                    break;
                case 228:
                    activity.afterGetChatMsgs(msg.getData().getString("resultJsonStr"));
                    break;

                case 229:
                    activity.afterGetLatestAISession(msg.getData().getString("resultJsonStr"));
                    break;

                case 230:
                    activity.checkSheetForDoctor(msg.getData().getString("fromSheetId")
                            , msg.getData().getString("sendDate")
                            , msg.getData().getString("msgKey"));
                    break;

                case 231:
                    activity.afterCheckSheetForDoctor(msg.getData().getString("resultJsonStr"));
                    break;

                case 300:
                    activity.afterLoadChatInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 301:
                    activity.showPopupTips(msg.getData().getString("errorMsg"));
                    break;

                case 302:
                    activity.afterLoadVoiceInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                // Code 303 comes from the revoke broadcast receiver.
                case 303:
                    activity.revokeMsgById(msg.getData().getString("imMsgId"));
                    break;

                case 405:
                    activity.refreshChatListView(0);
                    break;

                case 400:
                    activity.gotoPreEditPage();
                    break;

                case 401:
                    activity.gotoPreDel();
                    break;

                case 402:
                    activity.updateChatUnReadStatus();
                    break;

                // Code 1001 is the recording tick and repeats every second.
                case 1001:
                    activity.updateVoiceView();
                    break;

                case 2003:
                    activity.afterLoadVoiceAccessToken(msg.getData().getString("resultJsonStr"));
                    break;

                case 2005:
                    activity.afterVoiceRecoginationSuccess(msg.getData().getString("voiceText"));
                    break;

                case 2006:
                    activity.afterVoiceRecoginationFailure();
                    break;

                case 2110:
                    activity.afterLoadChatInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 2114:
                    activity.afterCheckCallInSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 2115:
                    activity.gotoCheckCallIn();
                    break;

                case 2116:
                    activity.gotoAcceptCall(msg.getData().getString("extJson"));
                    break;

                // 2117 carries a fetched media URL; 2118 means the fetch failed, and the text is
                // sent without a new URL.
                case 2117:
                    activity.afterDownloadVoiceUrl(msg.getData().getString("responseStr"));
                    break;

                case 2118:
                    activity.sendTextAfterLoadUrl();
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Starts a session for the chosen hours; the reply goes to handleChatStart through code 4.
     */
    private class startChatThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);
                map.put("groupNo", groupNo != null ? groupNo : "");
                map.put("hours", "" + String.valueOf(addChatHours));

                String chatVoStr = WebRequestUtils.getInstance(context).synPost("https://m.clinic.example/gateway/doctorStartChat.action", map);
                if (chatVoStr != null) {
                    android.os.Message m = handler.obtainMessage(4);
                    m.getData().putString("chatVoStr", chatVoStr);
                    handler.sendMessage(m);
                }
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Ends the session. When the reply is null it posts code 5 with an empty string, which
     * handleChatEnd ignores after closing the loading dialog.
     */
    private class endChatThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);
                map.put("groupNo", groupNo != null ? groupNo : "");

                String chatVoStr = WebRequestUtils.getInstance(context).synPost("https://m.clinic.example/gateway/doctorEndChat.action", map);
                if (chatVoStr == null) {
                    chatVoStr = "";
                }
                android.os.Message m = handler.obtainMessage(5);
                m.getData().putString("chatVoStr", chatVoStr);
                handler.sendMessage(m);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Gives rewardChatTimes messages to the patient; the reply goes to code 112.
     */
    private class RewardChatTimesThread extends Thread {
        @Override
        public void run() {
            try {
                String requestURL = "https://m.clinic.example/gateway/doctorRewardChatTimes.action";
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);
                if (rewardChatTimes != null && rewardChatTimes > 0) {
                    map.put("rewardChatTimes", "" + String.valueOf(rewardChatTimes));
                }

                String jsonString = WebRequestUtils.getInstance(context).synPost(requestURL, map);
                if (jsonString != null) {
                    android.os.Message m = handler.obtainMessage(112);
                    m.getData().putString("resultJsonStr", jsonString);
                    handler.sendMessage(m);
                }
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Loads the remaining count for the cached session's chatId under code 109; without a session
     * id nothing is requested.
     */
    private class loadChatRemindTimesThread extends Thread {
        @Override
        public void run() {
            try {
                if (chatvo == null || chatvo.getChatId() == null) {
                    return;
                }
                String requestURL = "https://m.clinic.example/gateway/getChatRemainTimes.action";
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("chatId", "" + chatvo.getChatId());

                String jsonString = WebRequestUtils.getInstance(context).synPost(requestURL, map);
                if (jsonString != null) {
                    android.os.Message m = handler.obtainMessage(109);
                    m.getData().putString("resultJsonStr", jsonString);
                    handler.sendMessage(m);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Callback for a tap on the right-hand part of a quick-reply row.
     */
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }


    /**
     * List adapter for quick-reply templates, working over the list it is given. Rows show a
     * 1-based number and the content on alternating white and gray backgrounds, in 18 pt when big
     * fonts are on.
     */
    private class QuickReplyAdapter extends BaseAdapter {

        private List<MsgTemplateMemberBean.TemplatesBean> mData;
        private onRightItemClickListener mListener;

        public QuickReplyAdapter(List<MsgTemplateMemberBean.TemplatesBean> data) {
            this.mData = data;
        }

        public List<MsgTemplateMemberBean.TemplatesBean> getmData() {
            return mData;
        }

        public void setmData(List<MsgTemplateMemberBean.TemplatesBean> mData) {
            this.mData = mData;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public MsgTemplateMemberBean.TemplatesBean getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View v;
            if (convertView == null) {
                holder = new ViewHolder();
                v = View.inflate(context, R.layout.adapter_msgtemplate,null);
                holder.tvName = v.findViewById(R.id.tv_content);
                holder.tvSort = v.findViewById(R.id.tv_sort_num);
                holder.item_left = v.findViewById(R.id.item_left);
                holder.item_right = v.findViewById(R.id.item_right);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // The left item fills the row
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.item_left.setLayoutParams(lp);

            // The right-hand part has a fixed width of 130 px.
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(130, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.item_right.setLayoutParams(lp1);
            // Clicks on the right item are passed to the listener with the row position
            holder.item_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onRightItemClick(view, position);
                    }
                }
            });

            final MsgTemplateMemberBean.TemplatesBean itemVo = mData.get(position);

            // Numbers start at 1, so position 0 shows 1.
            holder.tvSort.setText("" + (position + 1));
            holder.tvName.setText(itemVo.getContent());
            if (position % 2 == 0) {
                holder.item_left.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                holder.item_left.setBackgroundColor(context.getResources().getColor(R.color.bg_gray));
            }
            int bigFont = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);
            if (bigFont == 1) {
                holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                holder.tvSort.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
            }
            return v;
        }

        private class ViewHolder {
            TextView tvSort;
            TextView tvName;
            RelativeLayout item_right;
            RelativeLayout item_left;
        }

        public void setRightItemClickListener(ChatActivity.onRightItemClickListener listener) {
            this.mListener = listener;
        }
    }


    /**
     * Posts each picked image under code 50, 2 s apart; for example, three images are posted at 2,
     * 4 and 6 s.
     */
    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {
        @Override
        public void onResult(ArrayList<LocalMedia> result) {
            int i = 1;
            for (LocalMedia localMedia : result) {
                android.os.Message m = handler.obtainMessage(50);
                m.getData().putString("picPath", localMedia.getRealPath());
                handler.sendMessageDelayed(m, i++ * 2000);
            }
        }

        @Override
        public void onCancel() {
            Log.i("ChatActivity", "PictureSelector Cancel");
        }
    }
}
