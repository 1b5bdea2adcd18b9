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

public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView, WebRequestUtils.CallBack<String>, View.OnClickListener, QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "ChatActivity";
    /**
     * Request codes passed to startActivityForResult. Each one must be unique, so results can be
     * sent back to the right handler.
     */
    private static final int IMAGE_STORE = 200;
    private static final int FILE_CODE = 300;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int IMAGE_PREVIEW = 400;
    private static final int VIDEO_RECORD = 500;
    private ChatPresenter presenter;
    private ChatAdapter adapter;
    private List<Message> messageList = new ArrayList<>();
    private Map<String,String> msgMap = new HashMap<>();
    private String identify;
    private String chatSessionId;
    private String doctorAccountNo;
    private String memberAccountNo;
    private String toAccountType ;
    private String chatSessionTitle;
    private Uri fileUri;
    private int type;
    private MyListView listView;
    private PopupWindow window;
    /**
     * Photos picked for sending are collected here. The list starts empty, never null.
     */
    private ArrayList<String> selectedPhotos = new ArrayList<>();
    private Prescription pp;
    private String quoteMsgKey;
    private String quoteLink;
    private String quoteContentType;
    private String quoteContent;
    private String quoteNickname;
    /**
     * Starts empty rather than null, so string checks on it need no null test.
     */
    private String prescriptionId = "";
    private TopRightMenu mTopRightMenu;
    private int mStart;
    private int mEnd;
    private int mId;
    private String mContent;
    private String fromSheetId;
    private ArrayList<OptionVO> groupList;
    private Doctor currDoctor;
    /**
     * -1 means no message is pending deletion. It is paired with delMessage, which is null in the
     * same state.
     */
    private int delPosition = -1;
    private Message delMessage = null;
    private VoiceSendingView voiceSendingView;
    private ClipboardManager myClipboard;
    private RecorderUtil recorder = null;
    private boolean mIsSend;
    /**
     * A voice recording is capped at this many seconds.
     */
    private static final int voice_limit_seconds = 60;
    private String voiceAppId;
    private String voiceSecretId;
    private String voiceSecretKey;
    private String voiceMsgKey;
    /**
     * Stays null until a chat message id is known.
     */
    private String chatMsgId = null;
    private String callNum;
    private IMReloginSuccessBroadcastReceiver reloginSuccessBroadcastReceiver;
    private IMRevokeMessageBroadcastReceiver imRevokeMessageBroadcastReceiver;
    private VedioCallReceiver vedioCallReceiver;
    private PatientUpdateTagReceiver patientUpdateTagReceiver;
    private KickedGroupReceiver kickedGroupReceiver;
    /**
     * Null means the remaining days are not known yet, which is different from zero days left.
     */
    private Integer chatRemainDays = null;
    private int status = 1;
    private int aiAnalysis = 0;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> mData;
    private QuickReplyAdapter mAdapter;

    private TextView moreTV;
    private RelativeLayout moreRL;

    private String actualPatientId;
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
    private String msgKeys;
    private TextView nicknameTV;
    private TextView otherInfoTV;
    private TextView paidStatusNameTV;
    private RelativeLayout patientDetailIV;
    private String patientInfo;
    private ProgressBar pb2;
    private DialogSelect privacyDialog;
    private JSONObject quoteExtJson;
    private Message quoteMsg;
    private String quoteType;
    private String quoteTypeName;
    private String realDoctorNo;
    private Integer rewardChatTimes;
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
    private String templateId;
    private DialogMsgOptV2 tipsDialog;
    private String titleStr;
    private String todoOrderNo;
    private String todoOrerType;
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
     * Drugs linked to the current prescription. Starts as an empty list.
     */
    List<Drug> drugList = new ArrayList<>();
    private Integer msgPosition = 0;
    private Integer vedioModel = 0;
    private Double answerPrice = 0.0;
    private int showEndLabel = 0;
    private boolean existTags = false;
    private boolean showConsult = true;
    private String endTime = "";
    private boolean resetCountDown = false;
    /**
     * Default number of hours offered when the chat time is extended.
     */
    private Integer addChatHours = 2;
    private String orderNo = "";
    private ChatVO chatvo = null;
    private String loadDoctorForFunc = "";
    /**
     * -1 marks the chat count as not yet loaded, so a real value of 0 can be told apart from
     * "unknown".
     */
    private Integer chatTimes = -1;
    /**
     * Uses the same -1 "not loaded" marker as chatTimes.
     */
    private Integer chatRemainTimes = -1;
    private Integer blackList = 0;
    private Integer handleLater = 0;
    private List<MenuItem> menuItems = new ArrayList<>();
    private SwipeListView lvAnswer = null;
    private HorizontalListView groupLV = null;
    /**
     * True until the screen has been shown once, so first-time setup can be told apart from later
     * resumes.
     */
    private boolean firstShow = true;
    private boolean hideMenu = false;
    private boolean showMedicalService = false;
    private Integer vip = 0;
    private Integer chatAvail = 2;
    private Integer phoneCallNum = 0;
    private String phoneCallOrderNo = "";
    private String secretPrice = "";
    private String secretTips = "";
    private String secretNum = "";
    private Integer toEditPre = null;
    private String patientAccountNo = "";
    private String groupNo = "";
    private String chatType = "";
    private String groupType = "";
    private boolean showAsGroup = false;
    private Integer isAssistant = 0;
    private Integer openAssistant = 0;
    private String chatFromType = "";
    /**
     * Set while the activity is entered for the first time. Later returns to the screen see false.
     */
    private boolean mFirstIn = true;

    public class IMReloginSuccessBroadcastReceiver extends BroadcastReceiver {
        private Context context;
        private final String TAG = "IMReloginSuccessBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
        }
    }


    public class IMRevokeMessageBroadcastReceiver extends BroadcastReceiver {

        private Context context;
        private final String TAG = "IMRevokeMessageBroadcastReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            this.context = context;
            // The id is passed on through the handler so the revoke is applied on the thread that
            // owns the handler, not inside onReceive.
            String imMsgId = intent.getStringExtra("imMsgId");
            // 303: the handler marks the message with this id as revoked
            android.os.Message message = handler.obtainMessage(303);
            message.getData().putString("imMsgId",imMsgId);
            handler.sendMessage(message);
        }
    }

    public class VedioCallReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG,"通话邀请");
            // When the app is in the background or the screen is off, it is brought to the front
            // before the call screen opens. Otherwise the call activity would start behind other
            // apps.
            if(!MyApplication.getInstance().isForeground() || !SystemUtils.isScreenOn(context)){
                Log.e(TAG,"isScreenOn false");
                SystemUtils.setTopApp(context);
            }else{
                Log.e(TAG,"isScreenOn true");
            }
            // The extras are stored in callingExtJson before startToCallActivity runs, so that
            // method sees this invitation's data and not an earlier one.
            callingExtJson = intent.getStringExtra("extJson");
            startToCallActivity();
        }
    }


    private class KickedGroupReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String kickGroupNo = intent.getStringExtra("kickGroupNo");
            // The screen closes only when the broadcast names exactly this chat's group. A blank
            // number, or a chat without a groupNo, never ends the activity.
            if(UtilString.isNotBlank(kickGroupNo) && groupNo != null && kickGroupNo.equals(groupNo)){
                finish();
            }
        }
    }

    private class PatientUpdateTagReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String patientAccountNo = intent.getStringExtra("patientAccountNo");
            if(UtilString.isNotBlank(patientAccountNo) ){
                // A tag update counts for this chat when the patient number equals the chat's
                // identify, or equals the sender account of the loaded chat. The second test runs
                // only once chatvo is set.
                if(patientAccountNo.equals(identify) || (chatvo != null && chatvo.getFromAccountNo().equals(patientAccountNo))){
                    patient = getPatient();
                    // If the patient cannot be loaded, the title is left as it was rather than
                    // rebuilt from a null patient.
                    if (patient == null)
                        return;
                    initPageTitle();
                }
            }
        }
    }

    /**
     * Restores the stored titleStr to the title view. It is posted as a Runnable so it can be run
     * later, after a temporary title has been shown.
     */
    private Runnable resetTitle = new Runnable() {
        @Override
        public void run() {
            ((TextView) findViewById(R.id.title_tv)).setText(titleStr);
        }
    };

    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            // These request codes must match the codes used when the permissions were requested. A
            // granted code not listed here shows no toast.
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
     * Opens the chat with the peer id, the conversation type and the peer's account type as
     * extras. The activity reads these back under the same keys, so the key strings must stay in
     * step.
     */
    public static void navToChat(Context context, String identify, int type ,String toAccountType) {
        SharedPreferences sharedata = context.getSharedPreferences("data", 0);
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", identify);
        intent.putExtra("type", type);
        intent.putExtra("toAccountType",toAccountType);
        context.startActivity(intent);
    }

    private  MyHandler handler;

    private String appVersion;

    private String doctorName;

    protected List<ViewVO> viewVOList = new ArrayList<>();

    /**
     * These hold the days, hours, minutes and seconds for the countdown display, split from one
     * remaining time.
     */
    private long days = 0;
    private long hours = 0;
    private long minutes = 0;
    private long seconds = 0;

    private Patient patient;
}
