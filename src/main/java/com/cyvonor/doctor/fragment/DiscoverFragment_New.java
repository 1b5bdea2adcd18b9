/*
 * Runs the home tab for a signed-in doctor or doctor assistant: a header with the doctor's name
 * and counts, a grid of feature shortcuts, push messages, adverts, open quick-consult orders and
 * an app-update banner. Requests go either through asynchronous WebRequestUtils posts answered in
 * onSuccess or through plain background threads, and each result is passed to the static MyHandler
 * as a numbered message, so parsing and view updates happen in handler callbacks. Shared state
 * sits in fields and in the "data" SharedPreferences, where most keys end with the account number;
 * the stored doctor JSON is read by initDoctor and rewritten after each profile load. The Context
 * constructor must be used, since it creates the handler, the receivers and the local database
 * that later calls rely on.
 */
package com.cyvonor.doctor.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.AssServiceDoctorsActivity;
import com.cyvonor.doctor.activity.BottomSelectDialogActivity;
import com.cyvonor.doctor.activity.BusinessCardActivity;
import com.cyvonor.doctor.activity.ChatActivity;
import com.cyvonor.doctor.activity.ClinicNotifyActivity;
import com.cyvonor.doctor.activity.CommentsActivity;
import com.cyvonor.doctor.activity.DirectionalDoctorListActivity;
import com.cyvonor.doctor.activity.DoctorFriendSendTypeActivity;
import com.cyvonor.doctor.activity.DoctorFriendsActivity;
import com.cyvonor.doctor.activity.DoctorMedicalServiceActivity;
import com.cyvonor.doctor.activity.DrugStoreActivity;
import com.cyvonor.doctor.activity.IndexActivity;
import com.cyvonor.doctor.activity.InviteContactActivity;
import com.cyvonor.doctor.activity.LoginActivity;
import com.cyvonor.doctor.activity.MyPointsActivity;
import com.cyvonor.doctor.activity.PartnerInviteDoctorListActivity;
import com.cyvonor.doctor.activity.PatientEducationActivity;
import com.cyvonor.doctor.activity.PatientListV2Activity;
import com.cyvonor.doctor.activity.PrescribeAdjustZYV2Activity;
import com.cyvonor.doctor.activity.PrescriptionAddActivity;
import com.cyvonor.doctor.activity.PushMessageListActivity;
import com.cyvonor.doctor.activity.QuickConsultOrderActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.SalaryTaxIntroActivity;
import com.cyvonor.doctor.activity.ScanLoginConfirmActivity;
import com.cyvonor.doctor.activity.ScanLoginTipsActivity;
import com.cyvonor.doctor.activity.ServiceSetingActivity;
import com.cyvonor.doctor.activity.VedioSettingOrderListActivity;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.doctor.activity.WorkTimeActivity;
import com.cyvonor.doctor.activity.WorkTimeV3Activity;
import com.cyvonor.doctor.adapter.DiscoverFragmentAdapter;
import com.cyvonor.doctor.adapter.DiscoverFragmentWithoutBgAdapter;
import com.cyvonor.doctor.adapter.DoctorInviteIndexAdapter;
import com.cyvonor.doctor.adapter.HorizontalListPicAdapter;
import com.cyvonor.doctor.adapter.MsgAdapter;
import com.cyvonor.doctor.adapter.NotifyMessageAdapter;
import com.cyvonor.doctor.adapter.QuickConsultOrderAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.AppAdvBean;
import com.cyvonor.model.DiscoverFragmentItemBean;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.NotifyMessage;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Order;
import com.cyvonor.model.PushMessage;
import com.cyvonor.model.ViewVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.MD5;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.RSA2Util;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInviteDoctor;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.example.qrcode.ScannerActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.zxing.BarcodeFormat;
import com.huawei.agconnect.crash.AGConnectCrash;
import com.tencent.mid.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.youth.banner.Banner;
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebRequestUtils.CallBack so that the asynchronous posts for the information flow, the
 * doctor profile and quick orders all report back to onSuccess, which tells them apart only by the
 * request URL.
 */
public class DiscoverFragment_New extends Fragment implements WebRequestUtils.CallBack<String>, ActivityCompat.OnRequestPermissionsResultCallback {
    @ViewInject(id = R.id.banner1)
    private Banner banner;
    private Context context;
    private MyHandler mHandler;
    private RelativeLayout scanQrcodeRL;
    private ScrollView scrollView;
    private GridView mGridView;
    private RelativeLayout advRL;
    /**
     * Container for the second advert strip; afterLoadInformationFlow shows it only when the
     * advsv2 array produced at least one entry.
     */
    @ViewInject(id = R.id.rl_advs)
    private RelativeLayout advV2RL;

    /**
     * Banner for a downloaded app update; the progress receiver, the update receiver and
     * checkLocalApkFile each switch its visibility.
     */
    @ViewInject(id = R.id.rl_download_app)
    private RelativeLayout downloadAppTV;
    @ViewInject(id = R.id.tv_download_process)
    private TextView downloadTV;
    @ViewInject(id = R.id.h_listview)
    private HorizontalListView advHLV;
    @ViewInject(id = R.id.rl_doctor_info)
    private RelativeLayout doctorInfoRL;
    @ViewInject(id = R.id.tv_push_title)
    private TextView pushTitleTV;

    private LinearLayout pmRL;
    private LinearLayout quickOrderRL;
    private ListView quickOrderLV;
    private RelativeLayout quickBtn;
    private HorizontalListPicAdapter advHviewAdapter;
    private DiscoverFragmentAdapter adapter;
    private AppAdvBean appAdvs;

    /**
     * Backing list shared with quickOrderAdapter; afterLoadQuickConsult refills it in place so the
     * adapter keeps the same reference.
     */
    private List<Order> quickOrderList = new ArrayList<>();
    private QuickConsultOrderAdapter quickOrderAdapter;
    /**
     * Timer that rotates the quick-order list; replaced on each successful load by
     * autoScrollQuickOrder and cancelled in onDestroy.
     */
    private Timer autoUpdate;
    /**
     * Row the rotating quick-order list is scrolled to; wraps back to 0 after the last row.
     */
    private int quickOrderIndex = 0;
    private Integer kljAvail;

    private RelativeLayout assistantRL; // 患者助手
    private RelativeLayout changeDoctorRL; // 切换服务医生

    private TopRightMenu mTopRightMenu;
    private List<MenuItem> menuItems = new ArrayList<>();
    /**
     * Shared with advHviewAdapter; cleared and refilled from advsv2, and read by position in the
     * strip's click listener.
     */
    private ArrayList<OptionVO> advList = new ArrayList<>();

    private TextView doctorFullNameTV;
    private TextView doctorProTV;
    private TextView officialTV;
    private TextView patientNumTV;
    private TextView consultNumTV;
    private TextView commentNumTV;

    private RelativeLayout patientNumRL;
    private RelativeLayout consultNumRL;
    private RelativeLayout commentNumRL;

    private ImageView unreadIV;
    private ImageView assUnreadIV;

    private ListView pushMessageListView;
    private MsgAdapter pushMessageAdapter;
    private List<PushMessage> pushMessageList;
    private Gson gson;

    private GridView centerGridView;

    private DiscoverFragmentWithoutBgAdapter centerAdapter;


    private RelativeLayout personalCertRL;
    private TextView personalCertTV;
    private ImageView personalCertIV; // 个人资质已完善

    private DialogSelect existDialog;

    private DoctorInviteIndexAdapter doctorInviteAdapter;
    private RelativeLayout inviteDoctorsMoreRL;
    private List<Doctor> doctorList;

    private List<DiscoverFragmentItemBean> mList = new ArrayList<>();

    /**
     * Shortcut grid entries, rebuilt in place by initData; each entry's itemValue is the key the
     * grid click listener dispatches on.
     */
    private List<DiscoverFragmentItemBean> centerList = new ArrayList<>();
    private String[] imageUrls;
    private String[] pageUrls;
    private String[] titlesCenter = new String[]{
            "添加患者", "患者管理", "患者评价", "患教文章",
            "门诊排班", "用药目录", "服务设置", "同行好友",
    };

    private int[] icons = new int[]{
            R.drawable.icon_zaixiankaifang,
            R.drawable.icon_paizhao,
            R.drawable.drugstore3x,
            R.drawable.icon_drug_recom3x,
    };
    private int[] iconsCenter = new int[]{
            R.drawable.icon_wodepingpian,
            R.drawable.icon_huanzheguanli,
            R.drawable.ico_comment_3x,
            R.drawable.icon_huanjiaowenzhang3x,

            R.drawable.icon_clinic_notify3x,

            R.drawable.ico_drug_list_3x,
            R.drawable.ico_services_v2_3x,
            R.drawable.icon_friends3x,
    };


    private ImageView ivDefault;

    private ListView notifyMsgListView;
    private LinearLayout inviteDoctorsLL;
    private ListView inviteDoctorsLV;

    /**
     * Drug category chosen in the type dialog; onActivityResult sets it together with
     * processingWay just before gotoPickDrugV2 forwards both.
     */
    private String drugType = "";
    private String drugs;
    private Integer processingWay = 0; // 0:中药饮片，3:丸散膏丹胶囊，-1:其他

    /**
     * Guard read by showDrugTypeSelect; reset to false on every resume and when the type dialog
     * returns.
     */
    private boolean onlinePreOpened = false;

    /**
     * Inflated once and reused across onCreateView calls, so the one-time setup block runs only on
     * the first call.
     */
    private View viewRoot = null;
    private String lastUpdateTime = null;
    /**
     * 0 until the first information flow is drawn; that render scrolls the page to the top and
     * sets it to 1, so later refreshes keep the user's scroll position.
     */
    private Integer firstShow = 0;
    private String errorContent = "";

    private String accountNo;
    /**
     * The "data" preferences; nearly every key read or written here is suffixed with accountNo so
     * values stay separate per login.
     */
    private SharedPreferences sharedata;

    /**
     * Host activity, captured in onAttach; most listeners and requests use it instead of
     * getActivity().
     */
    protected Activity mainActivity;

    private IWXAPI weixinAPI;
    /**
     * Thumbnail decoded by DownloadPicThread and then compressed and recycled by shareWXsession.
     */
    private Bitmap bmp;

    private String shareUrl;
    private String title;
    private String miniCodePicUrl;
    private String content;
    private String picUrl;

    /**
     * Doctor the screen shows: the nested service doctor when the stored profile has one,
     * otherwise the logged-in doctor. oriDoctor is parsed from the stored JSON itself and is used
     * for the broker unread check.
     */
    private Doctor doctor;
    private Doctor oriDoctor;

    private String newVersionPath;
    private String objectUrl;
    private String shareTitle;

    private DialogMsgOpt forceDialog;

    /**
     * null for a normal prescription and 2 when started from the purchase shortcut; it decides the
     * option list in genDrugTypeOptions and the payment extras in gotoPickDrugV2.
     */
    private Integer privateClinic = null;

    private Long vedioOrderNum = 0L; // 在线问诊
    private Long detailOrderNum = 0L; // 线下门诊

    protected List<ViewVO> viewVOList = new ArrayList<>();

    /**
     * 1 when the stored user_is_assistant flag marks the login as a doctor assistant; any other
     * value means a doctor.
     */
    Integer isAssistant = 0;
    /**
     * Id of the doctor an assistant currently serves, as text; compared against each
     * serviceDoctorId in afterCheckAssUnReadNum.
     */
    private String currServiceDoctorId = "";

    /**
     * Final, so once onDestroy cancels it the instance cannot schedule again; it carries the
     * 30-second assistant unread poll.
     */
    private final Timer timer = new Timer();
    private List<String> picUrls;
    private FinalBitmap mFb;

    /**
     * Leaves context, handler, receivers and the database unset; only the Context constructor
     * prepares them.
     */
    public DiscoverFragment_New() {
    }

    /**
     * Prepares what outlives the view: account number from preferences, crash-report user id,
     * cached doctor, handler, WeChat API, receivers, image loader and local database. Receivers go
     * on the application context except the quick-order refresh and WeChat-send receivers, which
     * go on the given context; all are registered as not exported, so other apps cannot deliver
     * these actions to them.
     */
    public DiscoverFragment_New(Context context) {
        this.context = context;
        mList.clear();
        sharedata = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        mainActivity = getActivity();
        if (sharedata != null) {
            accountNo = sharedata.getString("loginname", "");
        }

        // Tagging crash reports with the account is optional; a failure is printed and
        // construction continues.
        try {
            if (UtilString.isNotBlank(accountNo)) {
                AGConnectCrash.getInstance().setUserId(accountNo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        initDoctor();

        mHandler = new MyHandler(this);
        // The WeChat API object is created and registered once here and reused by shareWXsession
        // for every share.
        weixinAPI = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        weixinAPI.registerApp("YOUR_WX_APP_ID");
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("activity.quickconsult.refresh");
        ContextCompat.registerReceiver(context, quickOrderRefreshReceiver = new QuickOrderRefreshReceiver(), intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("prescription_send_to_wx_success");
        ContextCompat.registerReceiver(context, wxReceiver = new PrescriptionSendByWXSuccessReceiver(), intentFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 监听下载进度更新
        downloadProgressReceiver = new AppDownloadProgressReceiver();
        IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction("action.download.app.progress");
        ContextCompat.registerReceiver(context.getApplicationContext(), downloadProgressReceiver, progressFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 监听版本更新
        appUpdateReceiver = new AppUpdateReceiver();
        IntentFilter appUpdateFilter = new IntentFilter();
        appUpdateFilter.addAction("action.appUpdate");
        ContextCompat.registerReceiver(context.getApplicationContext(), appUpdateReceiver, appUpdateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        unReadReceiver = new UnReadReceiver();
        IntentFilter unReadFilter = new IntentFilter();
        unReadFilter.addAction("action.unRead");
        ContextCompat.registerReceiver(context.getApplicationContext(), unReadReceiver, unReadFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        cancelReceiver = new CancelReadReceiver();
        IntentFilter cancelFilter = new IntentFilter();
        cancelFilter.addAction("action.cancelRead");
        ContextCompat.registerReceiver(context.getApplicationContext(), cancelReceiver, cancelFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        xgReceiver = new XgPushReceiver();
        IntentFilter contactsFilter = new IntentFilter();
        contactsFilter.addAction("com.qq.xg.activity.UPDATE_LISTVIEW");
        ContextCompat.registerReceiver(context.getApplicationContext(), xgReceiver, contactsFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        picUrls = new ArrayList<>();
        mFb = FinalBitmap.create(context);
        // Local database that updateDoctorToLocal writes doctor-friend rows into.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
    }

    /**
     * Rebuilds doctor and oriDoctor from the JSON stored under "doctor" plus accountNo. When that
     * JSON carries a serviceDoctor object, doctor becomes the nested doctor and
     * currServiceDoctorId its id; otherwise doctor is a second parse of the same JSON. An empty
     * stored string leaves both fields as they were, and any parse error is printed and ignored.
     */
    private void initDoctor() {
        try {
            // sharedata is still null after the no-arg constructor, so it is fetched here before
            // use.
            if (sharedata == null) {
                sharedata = MyApplication.getContext().getSharedPreferences("data",
                        Context.MODE_PRIVATE);
            }
            if (sharedata == null) {
                return;
            }
            accountNo = sharedata.getString("loginname", "");
            AGConnectCrash.getInstance().setUserId(accountNo);
            String oriJson = sharedata.getString("doctor" + accountNo, "");
            if (!oriJson.equals("")) {
                Gson gson = new Gson();
                JSONObject jObj = new JSONObject(oriJson);
                oriDoctor = gson.fromJson(oriJson, Doctor.class);
                if (jObj.has("serviceDoctor")) {
                    JSONObject serviceDoctorJson = jObj.getJSONObject("serviceDoctor");
                    doctor = gson.fromJson(serviceDoctorJson.toString(), Doctor.class);

                    if (doctor != null) {
                        currServiceDoctorId = "" + doctor.getDoctorId();
                    }
                } else {
                    doctor = gson.fromJson(oriJson, Doctor.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates the layout only on the first call and caches it in viewRoot; on later calls the
     * cached view is detached first, because a view can have only one parent. The code after the
     * first-time block runs on every call: the profile request, header listeners, the
     * assistant/doctor switch, the cached information flow, the daily login report, font sizes
     * and, for assistants, the unread poll.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (viewRoot != null) {
            ViewGroup parent = (ViewGroup) viewRoot.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
        }
        if (viewRoot == null) {
            viewRoot = inflater.inflate(R.layout.fragment_discover_new, container, false);
            // Fills the @ViewInject fields from viewRoot; the adapters set up below use those
            // fields, so this must come first.
            FinalActivity.initInjectedView(this, viewRoot);
            Resources resources = mainActivity != null ? mainActivity.getResources() : null;
            if (sharedata == null) {
                sharedata = MyApplication.getContext().getSharedPreferences("data",
                        Context.MODE_PRIVATE);
            }
            centerGridView = viewRoot.findViewById(R.id.gridview_center);
            scrollView = viewRoot.findViewById(R.id.scrollView1);

            quickOrderRL = viewRoot.findViewById(R.id.rl_quick_order);
            quickOrderLV = viewRoot.findViewById(R.id.lv_quick_order);
            // The adapter receives mHandler, which the Context constructor must already have
            // created.
            quickOrderAdapter = new QuickConsultOrderAdapter(mainActivity, quickOrderList, "appIndex", mHandler);
            quickOrderLV.setAdapter(quickOrderAdapter);
            // Any row opens the full quick-consult screen rather than a single order.
            quickOrderLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, QuickConsultOrderActivity.class);
                    startActivity(intent);
                }
            });
            quickBtn = viewRoot.findViewById(R.id.rl_quick_btn);
            quickBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, QuickConsultOrderActivity.class);
                    startActivity(intent);
                }
            });

            advHviewAdapter = new HorizontalListPicAdapter(mainActivity, advList);
            advHLV.setAdapter(advHviewAdapter);
            // Clicks look up the advert by position in advList, the same list the adapter renders.
            advHLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OptionVO option = advList.get(position);
                    gotoByAdv(option.getVal(), option.getName());
                }
            });

            patientNumTV = viewRoot.findViewById(R.id.tv_patient_num);
            consultNumTV = viewRoot.findViewById(R.id.tv_consult_num);
            commentNumTV = viewRoot.findViewById(R.id.tv_comment_num);

            patientNumRL = viewRoot.findViewById(R.id.rl_patient_num);
            consultNumRL = viewRoot.findViewById(R.id.rl_consult_num);
            commentNumRL = viewRoot.findViewById(R.id.rl_comment_num);

            patientNumRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, PatientListV2Activity.class);
                    startActivity(intent);
                }
            });

            // The consultation count switches the host IndexActivity to its conversation tab; the
            // cast requires that host.
            consultNumRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((IndexActivity) getActivity()).gotoConversation();
                }
            });

            commentNumRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(mainActivity, CommentsActivity.class);
                    startActivity(intent);
                }
            });

            initGridView();

            gson = new Gson();
            pushMessageList = new ArrayList<>();

            pushMessageListView = viewRoot.findViewById(R.id.lv_push_message);
            pushMessageAdapter = new MsgAdapter(mainActivity, pushMessageList, 0);
            pushMessageListView.setAdapter(pushMessageAdapter);
            pushMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent(mainActivity, PushMessageListActivity.class);
                    mainActivity.startActivity(intent);
                }
            });

            unreadIV = viewRoot.findViewById(R.id.im_unread_msg);

            personalCertRL = viewRoot.findViewById(R.id.rl_personal_cert);
            personalCertTV = viewRoot.findViewById(R.id.tv_personal_cert);
            personalCertIV = viewRoot.findViewById(R.id.iv_personal_cert);
            // Opens the qualification page in a WebView with accountNo as the query value and
            // sharing turned off.
            personalCertRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mainActivity, WebViewActivity.class);
                    intent.putExtra("pageUrl", "https://m.clinic-portal.example/web/doctorauth.html?d=" + accountNo);
                    intent.putExtra("title", "完善资质信息");
                    intent.putExtra("needShare", false);
                    mainActivity.startActivity(intent);
                }
            });

            pmRL = viewRoot.findViewById(R.id.rl_push_message);

            pmRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mainActivity, PushMessageListActivity.class);
                    mainActivity.startActivity(intent);
                }
            });

            // Friends are fetched once per first view creation on their own thread; the reply
            // arrives as message 14 and is stored locally.
            new GetDoctorFriendsThread().start();

            scrollView.scrollTo(0, 0);

        }
        // Refreshes the profile on every view creation; the reply comes back through onSuccess as
        // message 12.
        if (sharedata != null && !UtilString.isBlank(accountNo)) {
            loadDoctor(accountNo);
        }
        doctorFullNameTV = viewRoot.findViewById(R.id.tv_doctor_name);
        doctorFullNameTV.getPaint().setFakeBoldText(true);
        doctorProTV = viewRoot.findViewById(R.id.tv_doctor_pro);
        doctorProTV.getPaint().setFakeBoldText(true); // 字体加粗
        officialTV = viewRoot.findViewById(R.id.tv_official);
        // Opens the doctor's public page; if doctor is still null it retries initDoctor, and gives
        // up silently when there is no stored profile.
        officialTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (doctor == null) {
                    initDoctor();
                }
                if (doctor == null) {
                    return;
                }
                Intent intent = new Intent(mainActivity, WebViewActivity.class);
                intent.putExtra("pageUrl", "https://m.clinic-portal.example/web/doctor/" + doctor.getDoctorId() + "?partner=app");
                intent.putExtra("needShare", true);
                startActivity(intent);
            }
        });

        // The header scan entry opens ScanLoginTipsActivity first.
        scanQrcodeRL = viewRoot.findViewById(R.id.id_scan_qrcode);
        scanQrcodeRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, ScanLoginTipsActivity.class);
                startActivity(intent);
            }
        });

        // Opens a chat with the fixed identify value ananfordoctor as chat type 1 with an empty
        // account type.
        assistantRL = viewRoot.findViewById(R.id.rl_assistant);
        assistantRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, ChatActivity.class);
                intent.putExtra("identify", "ananfordoctor");
                intent.putExtra("type", 1);
                intent.putExtra("toAccountType", "");
                startActivity(intent);
            }
        });
        assUnreadIV = viewRoot.findViewById(R.id.iv_ass_unread);

        changeDoctorRL = viewRoot.findViewById(R.id.rl_change_doctor);
        // Request code 22 returns to onActivityResult, which reloads the profile so the newly
        // served doctor is shown.
        changeDoctorRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, AssServiceDoctorsActivity.class);
                startActivityForResult(intent, 22);
            }
        });

        // 是否医生助理
        isAssistant = sharedata.getInt("user_is_assistant_" + accountNo, 0);
        // Assistants get the switch-doctor entry; doctors, including when the flag is missing
        // (read as 0), get the assistant chat entry instead.
        if (isAssistant == null || isAssistant != 1) {
            changeDoctorRL.setVisibility(View.GONE);
            assistantRL.setVisibility(View.VISIBLE);
        } else {
            changeDoctorRL.setVisibility(View.VISIBLE);
            assistantRL.setVisibility(View.GONE);
        }

        // initView needs the header TextViews found just above, so it cannot move before them.
        initView();


        // Cached flow JSON is drawn at once with fromCache true, so the page has content before
        // the network reply and the cache is not rewritten with the same text.
        if (sharedata != null) {
            String storeStr = sharedata.getString("latest_information_flow_" + accountNo, "");
            if (!UtilString.isBlank(storeStr)) {
                afterLoadInformationFlow(storeStr, true);
            }

            /*
             * 用户当天第一次登录后,调用接口记录用户活跃状态
             */
            String currDateStr = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
            String userLoginStatDate = sharedata.getString("user_login_stat_" + accountNo, "");
            // Today's date string is compared with the date last reported. On the first view
            // creation of a new day the login is reported and today's date committed, so later
            // creations that day skip it; the date is stored as soon as the thread starts, not
            // after the request succeeds.
            if (UtilString.isBlank(userLoginStatDate) || !userLoginStatDate.equals(currDateStr)) {

                // 更新用户登录状态
                addUserLogin();

                sharedata.edit().putString("user_login_stat_" + accountNo, currDateStr).commit();
            }
        }

        initBigFontViews();
        // Registers the six sizes, then applies them with initFlag true, which leaves the layout's
        // own sizes alone unless big font is switched on.
        displayBigFont(true);

        if (isAssistant != null && isAssistant == 1) {
            checkAssUnReadNum();
            // Assistants check unread counts now and then every 30 000 ms (1000 * 30) after a 30
            // 000 ms delay; the task only posts message 116, so the check itself starts from the
            // handler.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(116);
                }
            }, 1000 * 30, 1000 * 30);
        }

        return viewRoot;
    }

    /**
     * Lists the six header TextViews with big and normal sizes: numbers 26 against 22, labels 15
     * against 13. Clearing first keeps repeated onCreateView calls from piling up duplicates.
     */
    private void initBigFontViews() {
        viewVOList.clear();
        genViewVO(R.id.tv_patient_num, 26f, 22f);
        genViewVO(R.id.tv_lab_patient_num, 15f, 13f);
        genViewVO(R.id.tv_consult_num, 26f, 22f);
        genViewVO(R.id.tv_lab_consult_num, 15f, 13f);
        genViewVO(R.id.tv_comment_num, 26f, 22f);
        genViewVO(R.id.tv_lab_comment_num, 15f, 13f);
    }

    /**
     * Appends one entry to viewVOList; callers clear the list beforehand to avoid duplicates.
     */
    protected void genViewVO(int viewId, float bigFontSize, float fontSize) {
        ViewVO viewVO = new ViewVO();
        viewVO.setViewId(viewId);
        viewVO.setBigFontSize(bigFontSize);
        viewVO.setFontSize(fontSize);
        viewVOList.add(viewVO);
    }

    /**
     * With show_big_font at 1 every registered view gets its big size. Otherwise normal sizes are
     * written back only when initFlag is false, which undoes an earlier big-font pass; the first
     * pass changes nothing. Example: numbers at 26 drop to 22 when the setting is off and the call
     * passes false.
     */
    protected void displayBigFont(boolean initFlag) {
        if (sharedata.getInt("show_big_font_" + accountNo, 0) == 1) {
            for (ViewVO vo : viewVOList) {
                showTextViewBigFont(vo.getViewId(), vo.getBigFontSize());
            }
        } else {
            if (!initFlag) {
                for (ViewVO vo : viewVOList) {
                    showTextViewBigFont(vo.getViewId(), vo.getFontSize());
                }
            }
        }
    }

    /**
     * Sizes are in points (COMPLEX_UNIT_PT, 1/72 inch), so 26 means 26 pt rather than sp; the id
     * must exist inside viewRoot.
     */
    protected void showTextViewBigFont(int viewId, float fontSize) {
        ((TextView) viewRoot.findViewById(viewId)).setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
    }

    /**
     * Fills the header from doctor and does nothing when doctor is null. For assistants the name
     * gets a workroom suffix and the title and certification row are hidden. For doctors,
     * personalCert 3 hides the prompt, shows the completed badge and gives the info block a 15 dp
     * bottom margin; any other value, null counting as 0, shows the prompt, and 2 switches its
     * text to the under-review message.
     */
    private void initView() {
        if (doctor != null) {
            doctorFullNameTV.setText(doctor.getName());
            String pro = "";
            if (!UtilString.isBlank(doctor.getProfessional())) {
                pro = doctor.getProfessional();
                if (pro == null) {
                    pro = "";
                }
            }
            doctorProTV.setText(pro);

            if (isAssistant != null && isAssistant == 1) {
                personalCertRL.setVisibility(View.GONE);
                doctorFullNameTV.setText(doctor.getName() + "的工作室");
                doctorProTV.setText("");
            } else {
                Integer personalCert = doctor.getPersonalCert();
                if (personalCert == null) {
                    personalCert = 0;
                }
                if (personalCert == 3) {
                    // 隐藏不再显示
                    personalCertRL.setVisibility(View.GONE);
                    personalCertIV.setVisibility(View.VISIBLE);
                    // The new LayoutParams replace the block's existing params, so any earlier
                    // margins or sizes on doctorInfoRL are replaced.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0, 0, 0, ScreenUtil.dip2px(mainActivity, 15));
                    doctorInfoRL.setLayoutParams(params);
                } else {
                    personalCertRL.setVisibility(View.VISIBLE);
                    personalCertIV.setVisibility(View.GONE);
                    // 待审核
                    if (personalCert == 2) {
                        personalCertTV.setText("您的认证资料正在审核中");
                    }
                }
            }

        }

    }

    /**
     * Formats the current moment as yyyy-MM-dd HH:mm:ss in the default time zone, creating a new
     * formatter on each call.
     */
    private String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sDateFormat.format(date).toString();
    }

    /**
     * Runs on every return to the tab. The doctor is re-read from preferences first so initView
     * and initData see the latest stored profile; then the grid is redrawn and quick orders, the
     * information flow, broker unread state and the pending update banner are refreshed.
     */
    @Override
    public void onResume() {
        onlinePreOpened = false;
        initDoctor();
        initView();
        initData();
        centerAdapter.notifyDataSetChanged();
        loadQuickConsultOrder();

        loadInfomationFlows();

        checkBrokerUnread();

        checkLocalApkFile();
        super.onResume();
    }

    /**
     * Builds the menu data and attaches a fresh adapter and click listener; afterLoadDoctorInfo
     * calls it again to rebuild the whole grid.
     */
    private void initGridView() {

        initData();

        centerAdapter = new DiscoverFragmentWithoutBgAdapter(context, 1, centerList);
        centerGridView.setAdapter(centerAdapter);
        centerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Dispatch goes by itemValue rather than position, because which entries exist
                // depends on the doctor's settings; a null value becomes empty and matches no
                // branch.
                Intent intent = new Intent();
                DiscoverFragmentItemBean bean = centerList.get(i);
                String optVal = bean.getItemValue();
                if (optVal == null) {
                    optVal = "";
                }
                if (optVal.equals("addPatient")) {
                    intent.setClass(mainActivity, BusinessCardActivity.class);
                    startActivity(intent);
                } else if (optVal.equals("listPatient")) {
                    intent.setClass(mainActivity, PatientListV2Activity.class);
                    startActivity(intent);
                } else if (optVal.equals("addPrescription")) {
                    // Normal prescription: privateClinic is cleared so all four drug types are
                    // offered and no doctor-paid extras are added.
                    privateClinic = null;
                    showDrugTypeSelect();
                } else if (optVal.equals("drugStore")) {
                    intent.setClass(mainActivity, DrugStoreActivity.class);
                    startActivity(intent);
                } else if (optVal.equals("comment")) {
                    intent.setClass(mainActivity, CommentsActivity.class);
                    startActivity(intent);
                } else if (optVal.equals("serviceItem")) {
                    intent.setClass(mainActivity, DoctorMedicalServiceActivity.class);
                    startActivity(intent);
                } else if (optVal.equals("patientEducation")) {
                    intent.setClass(mainActivity, PatientEducationActivity.class);
                    startActivity(intent);
                } else if (optVal.equals("clinicNotify")) {
                    intent.setClass(mainActivity, ClinicNotifyActivity.class);
                    startActivity(intent);
                } else if (optVal.equals("worktime")) {
                    intent.setClass(mainActivity, WorkTimeV3Activity.class);
                    startActivity(intent);
                } else if (optVal.equals("doctorFriend")) {
                    intent.setClass(mainActivity, DoctorFriendsActivity.class);
                    startActivity(intent);
                } else if (optVal.equals("serviceSetting")) {
                    Intent linkIntent = new Intent(mainActivity, ServiceSetingActivity.class);
                    startActivity(linkIntent);
                } else if (optVal.equals("vedioSetting")) {
                    Intent linkIntent = new Intent(mainActivity, VedioSettingOrderListActivity.class);
                    startActivity(linkIntent);
                } else if (optVal.equals("appointment")) {
                    Intent linkIntent = new Intent(mainActivity, WorkTimeActivity.class);
                    startActivity(linkIntent);
                } else if (optVal.equals("quickConsult")) {
                    Intent linkIntent = new Intent(mainActivity, QuickConsultOrderActivity.class);
                    startActivity(linkIntent);
                } else if (optVal.equals("privateClinic")) {
                    // Purchase order: privateClinic 2 limits the dialog to three options and makes
                    // gotoPickDrugV2 add the doctor-pays extras.
                    privateClinic = 2;
                    showDrugTypeSelect();
                }

            }
        });

    }

    /**
     * Opens the herbal prescription editor as a new, non-common prescription with an empty source
     * page.
     */
    private void gotoAdjustPre() {
        Intent intent = new Intent();
        intent.putExtra("fromPage", "");
        intent.putExtra("drugType", "ZY");
        intent.putExtra("isNew", true);
        intent.putExtra("addCommon", false);
        intent.setClass(mainActivity, PrescribeAdjustZYV2Activity.class);
        startActivity(intent);
    }

    /**
     * Starts prescription creation with drug selection first and no patient chosen, forwarding
     * drugType and processingWay set in onActivityResult. Example: picking 中药颗粒剂 sends KLJ and -1.
     * Started with request code 50.
     */
    private void gotoPickDrugV2() {
        Intent intent = new Intent();
        intent.putExtra("drugType", drugType);
        intent.putExtra("processingWay", processingWay);
        intent.putExtra("isNew", true);
        intent.putExtra("addCommon", false);
        intent.putExtra("selectDrugFrist", true);
        intent.putExtra("unSelectPatient", true);
        intent.putExtra("fromIndex", "Y");

        if (privateClinic != null && privateClinic == 2) {
            // 采购下单由医生付款
            intent.putExtra("sendWay", "payByDoctor");
            intent.putExtra("privateClinic", 2);
        }

        intent.setClass(mainActivity, PrescriptionAddActivity.class);
        startActivityForResult(intent, 50);
    }

    /**
     * Opens the bottom option dialog under request code 11; the chosen label returns to
     * onActivityResult as the content extra. mainActivity is refilled from getActivity() when
     * still null, and the onlinePreOpened flag is set around the start call.
     */
    private void showDrugTypeSelect() {
        if (onlinePreOpened) {
            return;
        }
        onlinePreOpened = true;

        if (mainActivity == null) {
            mainActivity = getActivity();
        }

        Intent intent = new Intent();
        intent.putExtra("title", "请选择药品类型");
        intent.putExtra("options", genDrugTypeOptions());
        intent.setClass(mainActivity, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 11);
        onlinePreOpened = false;
    }

    /**
     * Offers three options when privateClinic is set and four when it is null; the labels must
     * match the strings compared in onActivityResult.
     */
    private ArrayList<OptionVO> genDrugTypeOptions() {
        ArrayList<OptionVO> list = new ArrayList<>();
        list.add(new OptionVO("西药及中成药", null));
        list.add(new OptionVO("中药饮片", null));
        list.add(new OptionVO("中药颗粒剂", null));
        if (privateClinic == null) {
            list.add(new OptionVO("丸散膏丹胶囊", null));
        }
        return list;
    }

    /**
     * Rebuilds centerList from doctor. Prescription and pharmacy entries appear only when
     * closePrescription is explicitly 0; with no doctor or a null value it counts as 1. One slot
     * is picked in order: purchase when privateClinic is 1, else quick consult when expert
     * answering is available, else patient comments. Example: doctor null gives eight entries.
     */
    private void initData() {

        Integer closePrescription = 1;
        if (doctor != null && doctor.getClosePrescription() != null) {
            closePrescription = doctor.getClosePrescription();
        }

        centerList.clear();
        centerList.add(new DiscoverFragmentItemBean("添加患者", R.drawable.icon_menu_add_patient, "addPatient"));
        centerList.add(new DiscoverFragmentItemBean("患者管理", R.drawable.icon_menu_list_patient, "listPatient"));
        centerList.add(new DiscoverFragmentItemBean("患教公告", R.drawable.icon_menu_education_patient, "patientEducation"));
        DiscoverFragmentItemBean worktimeBean = new DiscoverFragmentItemBean("门诊排班", R.drawable.icon_menu_worktime, "worktime");
        // The schedule entry is flagged when offline orders exist; afterLoadInformationFlow also
        // counts online orders for the same flag.
        if (detailOrderNum > 0) {
            worktimeBean.setHasUnRead(true);
        } else {
            worktimeBean.setHasUnRead(false);
        }
        centerList.add(worktimeBean);
        centerList.add(new DiscoverFragmentItemBean("医疗服务", R.drawable.service_item_icon, "serviceItem"));

        if (closePrescription == 0) {
            centerList.add(new DiscoverFragmentItemBean("在线开方", R.drawable.icon_menu_prescription, "addPrescription"));
            centerList.add(new DiscoverFragmentItemBean("我的药房", R.drawable.icon_menu_drug_store, "drugStore"));
        }

        boolean hasExpertQuick = false;

        // Quick consult counts as available when expert answering is 1 and either quick consult or
        // quick phone call is 1 or unset (null).
        if (doctor != null && doctor.getAvailExpertAnswer() != null && doctor.getAvailExpertAnswer() == 1) {
            if (doctor.getQuickConsult() == null || doctor.getQuickConsult() == 1) {
                hasExpertQuick = true;
            } else if (doctor.getQuickPhoneCall() == null || doctor.getQuickPhoneCall() == 1) {
                hasExpertQuick = true;
            }
        }

        if (doctor != null && doctor.getPrivateClinic() != null && doctor.getPrivateClinic() == 1) {
            centerList.add(new DiscoverFragmentItemBean("采购下单", R.drawable.icon_menu_clinic_purchase, "privateClinic"));
        } else if (hasExpertQuick) {
            centerList.add(new DiscoverFragmentItemBean("极速问诊", R.drawable.icon_menu_quickly_question_v2, "quickConsult"));
        } else {
            centerList.add(new DiscoverFragmentItemBean("患者评价", R.drawable.icon_menu_comment, "comment"));
        }
        centerList.add(new DiscoverFragmentItemBean("同行好友", R.drawable.icon_menu_doctor_friend, "doctorFriend"));
        centerList.add(new DiscoverFragmentItemBean("服务设置", R.drawable.icon_menu_service_setting, "serviceSetting"));


    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops the rotation and poll timers, unregisters receivers and dismisses open dialogs; each
     * receiver field is cleared after unregistering so a second pass skips it.
     */
    @Override
    public void onDestroy() {
        try {
            if (autoUpdate != null) {
                autoUpdate.cancel();
                autoUpdate = null;
            }

            if (unReadReceiver != null) {
                // Unregistered on the application context, the same context the constructor
                // registered these receivers on.
                mainActivity.getApplicationContext().unregisterReceiver(unReadReceiver);
                unReadReceiver = null;
            }

            if (cancelReceiver != null) {
                mainActivity.getApplicationContext().unregisterReceiver(cancelReceiver);
                cancelReceiver = null;
            }

            if (xgReceiver != null) {
                mainActivity.getApplicationContext().unregisterReceiver(xgReceiver);
                xgReceiver = null;
            }

            if (appUpdateReceiver != null) {
                mainActivity.getApplicationContext().unregisterReceiver(appUpdateReceiver);
                appUpdateReceiver = null;
            }

            if (forceDialog != null) {
                forceDialog.dismiss();
            }
            if (existDialog != null) {
                existDialog.dismiss();
            }

            if (inviteDialog != null) {
                inviteDialog.dismiss();

            }

            if (downloadProgressReceiver != null) {
                mainActivity.getApplicationContext().unregisterReceiver(downloadProgressReceiver);
                downloadProgressReceiver = null;
            }

            if (wxReceiver != null) {
                getActivity().unregisterReceiver(wxReceiver);
                wxReceiver = null;
            }

            if (quickOrderRefreshReceiver != null) {
                getActivity().unregisterReceiver(quickOrderRefreshReceiver);
                quickOrderRefreshReceiver = null;
            }

            // Cancelling ends the assistant poll; a cancelled Timer rejects any further
            // scheduling.
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Handles RESULT_OK replies only. A null data intent matters just for code 22, which still
     * reloads the profile; other codes then return. Codes: 1 restarts at login and finishes the
     * host, 11 maps the chosen drug type, 22 reloads after a service-doctor change, 27 forwards to
     * chat when asked, 100 handles a scanned code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                if (requestCode == 22) {
                    loadDoctor(accountNo);
                }
                return;
            }
            if (requestCode == 1) {
                data.setClass(mainActivity, LoginActivity.class);
                startActivity(data);
                mainActivity.finish();
            } else if (requestCode == 11) {
                onlinePreOpened = false;
                String content = data.getStringExtra("content");
                if (UtilString.isBlank(content)) {
                    return;
                }
                // Example mapping: 丸散膏丹胶囊 gives ZY with processingWay 3, while 中药颗粒剂 and 西药及中成药
                // give KLJ and ZCY with -1. An unknown label keeps the previous values but still
                // opens drug selection.
                if (content.equals("中药饮片")) {
                    drugType = "ZY";
                    processingWay = 0;
                } else if (content.equals("丸散膏丹胶囊")) {
                    drugType = "ZY";
                    processingWay = 3;
                } else if (content.equals("中药颗粒剂")) {
                    drugType = "KLJ";
                    processingWay = -1;
                } else if (content.equals("西药及中成药")) {
                    drugType = "ZCY";
                    processingWay = -1;
                }
                gotoPickDrugV2();
            } else if (requestCode == 22) {
                loadDoctor(accountNo);
            } else if (requestCode == 27) {
                // The returned intent itself is reused as the chat intent, so its extras travel
                // along.
                boolean sendMsg = data.getBooleanExtra("chat", false);
                if (sendMsg) {
                    data.setClass(mainActivity, ChatActivity.class);
                    startActivity(data);
                }
            } else if (requestCode == 100) {
                if(data != null) {
                    // The scanned text is used as a login token: it goes to the confirm screen
                    // together with a JSON of token, account and an uppercase MD5 of the stored IM
                    // signature, encrypted by RSA2Util. Any failure is swallowed and nothing
                    // opens.
                    String resultCodeType = data.getStringExtra("result_code_type");
                    String content = data.getStringExtra("result_content");
                    if (!UtilString.isBlank(content)) {
                        String userSig = sharedata.getString("IMUserSig_" + accountNo, "");
                        try {
                            String imSign = MD5.getMessageDigest(userSig.getBytes()).toUpperCase();
                            JSONObject infoObj = new JSONObject();
                            infoObj.put("tokenKey", content);
                            infoObj.put("accountNo", accountNo);
                            infoObj.put("imSign", imSign);
                            String postBody = RSA2Util.encrypt(infoObj.toString());
                            data.setClass(mainActivity, ScanLoginConfirmActivity.class);
                            data.putExtra("scanInfo", postBody);
                            data.putExtra("tokenKey", content);
                            startActivity(data);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
    }


    // 从频道接口获取信息流
    private void loadInfomationFlows() {

        try {
            // Skipped when offline or when no account is found in memory or preferences; the reply
            // reaches onSuccess and then the handler as message 11.
            if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
                return;
            }
            // Recreates the handler if missing so the later reply has somewhere to go.
            if (mHandler == null) {
                mHandler = new MyHandler(DiscoverFragment_New.this);
            }
            if (UtilString.isBlank(accountNo)) {
                accountNo = sharedata.getString("loginname", "");
                if (UtilString.isBlank(accountNo)) {
                    return;
                }
            }

            Map<String, String> joMap = new HashMap<String, String>();
            joMap.put("fromAccountType", "doctor");
            joMap.put("fromAccountNo", accountNo);
            // Reads the version name through an IndexActivity cast; any exception lands in the
            // catch, which starts an error-log report.
            joMap.put("version", ((IndexActivity) mainActivity).getVersionName());
            joMap.put("osType", "android");
            WebRequestUtils.getInstance(mainActivity).asynPost("https://m.clinic-portal.example/gateway/getInformationFlows.action", joMap, DiscoverFragment_New.this);
        } catch (Exception e) {
            e.printStackTrace();
            new addSystemErrorThread().start();
        }
    }

    /*
     * 获取快速问诊信息
     */
    private void loadQuickConsultOrder() {
        // Asks for up to three orders still open for grabbing; the reply becomes message 13.
        Map<String, String> joMap = new HashMap<>();
        joMap.put("fromAccountNo", accountNo);
        joMap.put("fromAccountType", "doctor");
        joMap.put("status", "orderGrabbing");
        joMap.put("pageSize", "3");

        WebRequestUtils.getInstance(mainActivity).asynPost("https://m.clinic-portal.example/gateway/getQuicklyConsultOrders.action", joMap, DiscoverFragment_New.this);
    }


    /**
     * Does no parsing itself: the body is wrapped in message 11, 12 or 13 chosen by exact equality
     * with the request URL, and any other URL is ignored.
     */
    @Override
    public void onSuccess(String url, String responseStr) {
        try {
            if (TextUtils.equals(url, "https://m.clinic-portal.example/gateway/getInformationFlows.action")) {//首页信息流
                Log.e("主页信息流", responseStr);
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(11);
                    msg.getData().putString("resultJsonStr", responseStr);
                    mHandler.sendMessage(msg);
                }
            } else if (TextUtils.equals(url, "https://m.clinic-portal.example/gateway/getDoctorInfoV3.action")) {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(12);
                    msg.getData().putString("resultJsonStr", responseStr);
                    mHandler.sendMessage(msg);
                }
            } else if (TextUtils.equals(url, "https://m.clinic-portal.example/gateway/getQuicklyConsultOrders.action")) {
                if (mHandler != null) {
                    Message msg = mHandler.obtainMessage(13);
                    msg.getData().putString("resultJsonStr", responseStr);
                    mHandler.sendMessage(msg);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * A failed request changes nothing, so the page keeps whatever it last showed, including
     * cached flow data.
     */
    @Override
    public void onFailure(String url) {


        if (TextUtils.equals(url, "https://m.clinic-portal.example/gateway/getInformationFlows.action")) {

        }

    }

    @Override
    public void onLoading(long current, long total) {
    }


    /**
     * Overridden without calling super, so nothing is written into outState here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /*
     * 调整咨询列表ListView高度
     */
    private void resetListViewLayoutForQuick() {
        // Sizes the ListView to the sum of its rows so every order shows inside the ScrollView
        // without the list scrolling itself. Each row is measured with unspecified specs (0, 0)
        // and rows the adapter returns as null are skipped; before KitKat each row counts as 90
        // dp. Example: three 120-pixel rows give 360 pixels.
        int totalHeight = 0;
        for (int size = 0; size < quickOrderAdapter.getCount(); size++) {
            View listItem;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                listItem = quickOrderAdapter.getView(size, null, quickOrderLV);
                if (listItem == null) {
                    // 有些情况下获取不到view,直接跳过
                    continue;
                }
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            } else {
                totalHeight += ScreenUtil.dip2px(mainActivity, 90);
            }
        }
        ViewGroup.LayoutParams params = quickOrderLV.getLayoutParams();
        params.height = totalHeight;
        quickOrderLV.setLayoutParams(params);
    }


    private List<NotifyMessage> notifyMessageList;
    private NotifyMessageAdapter notifyMessageAdapter;

    /*
     * 调整通知列表ListView高度
     */
    private void resetListViewLayout() {

        // Same summing as the quick-order version, but with a flat 430 pixels per row before
        // KitKat, then margins of 10 pixels on the sides and bottom and 10 dp on top; the cast
        // requires params that support margins.
        int totalHeight = 0;
        for (int size = 0; size < notifyMessageAdapter.getCount(); size++) {
            View listItem;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                listItem = notifyMessageAdapter.getView(size, null, notifyMsgListView);
                if (listItem == null) {
                    // 有些情况下获取不到view,直接跳过
                    continue;
                }

                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            } else {
                totalHeight += 430;

            }
        }

        // params.height最后得到整个ListView完整显示需要的高度
        ViewGroup.LayoutParams params = notifyMsgListView.getLayoutParams();
        params.height = totalHeight;
        int defaultSpace = ScreenUtil.dip2px(mainActivity, 10);
        ViewGroup.MarginLayoutParams marParams = (ViewGroup.MarginLayoutParams) params;
        marParams.setMargins(10, defaultSpace, 10, 10); //value is in pixels

        notifyMsgListView.setLayoutParams(params);
    }


    /*
     * 调整推送消息列表ListView高度
     */
    private void resetListViewLayoutForPush() {

        // Same summing for push messages, run after each refill so the list grows or shrinks with
        // the pushMessages array.
        int totalHeight = 0;
        for (int size = 0; size < pushMessageAdapter.getCount(); size++) {
            View listItem;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                listItem = pushMessageAdapter.getView(size, null, pushMessageListView);
                if (listItem == null) {
                    // 有些情况下获取不到view,直接跳过
                    continue;
                }

                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            } else {
                totalHeight += 430;

            }
        }

        // params.height最后得到整个ListView完整显示需要的高度
        ViewGroup.LayoutParams params = pushMessageListView.getLayoutParams();
        params.height = totalHeight;
        pushMessageListView.setLayoutParams(params);

    }

    // 查询经纪人未读消息
    private void checkBrokerUnread() {
        // Runs the check on a new thread; the reply comes back as message 113 for showUnReadDot.
        new checkDoctorChatUnReadTrhead().start();
    }

    /**
     * The broker dot on IndexActivity is shown only for an ACK reply with a positive unread count;
     * any other reply, including a JSON error, hides it.
     */
    private void showUnReadDot(String content) {
        try {
            JSONObject joObj = new JSONObject(content);
            String errorCode = joObj.getString("errorCode");
            Long unReadNum = joObj.getLong("unread"); // 经纪人未读数

            if (errorCode.equals("ACK") && unReadNum > 0) {
                ((IndexActivity) mainActivity).showBrokerUnread(true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((IndexActivity) mainActivity).showBrokerUnread(false);
    }

    // 判断服务医生是否有未读消息
    private void afterCheckAssUnReadNum(String content) {
        // Sums unReadNum over all served doctors for the assistant dot, while only the currently
        // served doctor's count goes to IndexActivity. Example: entries A with 2 and B with 3 and
        // current A give setMsgUnread(2) and a visible dot for 5. A missing unReadNum counts as 0;
        // a non-ACK reply changes nothing.
        try {
            JSONObject joObj = new JSONObject(content);
            String errorCode = joObj.getString("errorCode");
            if (errorCode.equals("ACK")) {
                int unReadNum = 0;

                JSONArray ja = joObj.getJSONArray("data");
                if (ja != null && ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        String serviceDoctorId = jo.getString("serviceDoctorId");
                        int unReadNum_i = 0;
                        if (jo.has("unReadNum")) {
                            unReadNum_i = jo.getInt("unReadNum");
                        }
                        unReadNum = unReadNum + unReadNum_i;
                        Log.e("checkAssUnReadNum", currServiceDoctorId + "===" + serviceDoctorId);
                        if (currServiceDoctorId != null && currServiceDoctorId.equals(serviceDoctorId)) {
                            Log.e("checkAssUnReadNum", "rest un read num=" + unReadNum_i);
                            ((IndexActivity) mainActivity).setMsgUnread(unReadNum_i);
                        }
                    }
                }

                if (unReadNum > 0) {
                    assUnreadIV.setVisibility(View.VISIBLE);
                } else {
                    assUnreadIV.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only assistants poll; the request runs on its own thread and returns as message 115.
     */
    private void checkAssUnReadNum() {
        if (isAssistant != null && isAssistant == 1) {
            Log.e("=checkAssUnReadNum===","start...");
            new CheckAssUnreadNumThread().start();
        }
    }

    /*
     * 加载快速问诊信息
     */
    private void afterLoadQuickConsult(String content) {
        // An ACK with a non-empty orders array replaces the list and returns early, showing and
        // resizing the section and restarting rotation when at least one order parsed. Any other
        // reply or an exception reaches the last line and hides the section; if every order fails
        // to parse, the early return leaves visibility as it was.
        try {
            Log.e("=quickorders===", content);
            JSONObject joObj = new JSONObject(content);
            String errorCode = joObj.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                JSONArray jArr = joObj.getJSONArray("orders");
                if (jArr != null && jArr.length() > 0) {
                    quickOrderList.clear();
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject jObj = jArr.getJSONObject(i);
                        // 封装实体
                        Order order = JsonUtil.parseQuickOrderJson(jObj);
                        if (order != null) {
                            quickOrderList.add(order);
                        }
                    }
                    quickOrderAdapter.notifyDataSetChanged();
                    if (quickOrderList.size() > 0) {
                        quickOrderRL.setVisibility(View.VISIBLE);
                        resetListViewLayoutForQuick();

                        autoScrollQuickOrder();
                    }
                    return;
                }
            }
        } catch (Exception e) {

        }
        quickOrderRL.setVisibility(View.GONE);
    }

    // 封面图片下载失败，则直接分享
    private void downloadImgFail() {
        // Clearing picUrl drops the address that failed, and the share proceeds without a freshly
        // downloaded thumbnail.
        picUrl = "";
        shareWXsession();
    }

    private void hideAdvPic() {
        advRL.setVisibility(View.GONE);
    }

    /*
     * 查询成功后，有医生信息，则更新医生信息
     */
    private void afterLoadDoctorInfo(String content) {
        // 读取用户信息
        try {
            // Parses the profile reply. With a serviceDoctor object the login is an assistant:
            // doctor becomes the served doctor, the stored service-doctor id is updated and the
            // grid is always rebuilt. Otherwise the grid is rebuilt only while refresh_menu_v3 is
            // Y, its default, and it is set to N below, so a doctor's grid is rebuilt here on the
            // first load; onResume still refreshes it through initData.
            JSONObject jObj = new JSONObject(content);
            gson = new Gson();
            String refreshFlag = "Y";
            if (jObj.has("serviceDoctor")) {
                JSONObject serviceDoctorJson = jObj.getJSONObject("serviceDoctor");
                doctor = gson.fromJson(serviceDoctorJson.toString(), Doctor.class);

                currServiceDoctorId = "" + doctor.getDoctorId();
                updateAssServiceDoctorId("" + doctor.getDoctorId(), doctor.getAccountNo());
                refreshFlag = "Y";
            } else {
                refreshFlag = sharedata.getString("refresh_menu_v3_" + accountNo, "Y");
                doctor = gson.fromJson(content, Doctor.class);
            }
            // 首次进入，刷新主菜单
            if (refreshFlag != null && refreshFlag.equals("Y")) {
                // 更新主页菜单
                initGridView();
            }

            Integer closePrescription_v2 = doctor.getClosePrescription();
            Integer closePrescription_v1 = doctor.getClosePrescription();
            if (closePrescription_v2 != null && closePrescription_v1 != null
                    && closePrescription_v2 != closePrescription_v1) {
                initData();
                centerAdapter.notifyDataSetChanged();
            }
            // Runs after the grid so the header reflects the new profile as well.
            initView();

            Integer sortByEndTime = doctor.getSortByEndTime();
            if (sortByEndTime == null) {
                sortByEndTime = 0;
            }
            // The raw reply stored under doctor plus accountNo is what initDoctor reads on the
            // next resume; sortByEndTime defaults to 0 when absent.
            sharedata.edit().putString("doctor" + accountNo, content)
                    .putString("refresh_menu_v3_" + accountNo, "N")
                    .putInt("sortByEndTime_" + accountNo, sortByEndTime).commit();

            // 获取信息流
            if (jObj.has("serviceDoctor")) {
                // An assistant's information flow depends on the served doctor, so message 114
                // reloads it after each profile load that carries one.
                mHandler.sendEmptyMessage(114);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only when the id differs from the stored one: it stores id and account number,
     * re-checks unread counts and broadcasts ass.service.doctor.change with the new id. Blank
     * arguments do nothing. Example: stored 10 and new 12 triggers the broadcast; new 10 does
     * nothing.
     */
    private void updateAssServiceDoctorId(String currServiceDoctorId, String currServiceDoctorNo) {
        if (UtilString.isBlank(currServiceDoctorId) || UtilString.isBlank(currServiceDoctorNo)) {
            return;
        }
        String oriServiceDoctorId = sharedata.getString("ass_service_doctor_id_" + accountNo, "");
        if (UtilString.isBlank(oriServiceDoctorId) || !oriServiceDoctorId.equals(currServiceDoctorId)) {
            this.sharedata.edit()
                    .putString("ass_service_doctor_id_" + accountNo, currServiceDoctorId)
                    .putString("ass_service_doctor_no_" + accountNo, currServiceDoctorNo).commit();

            checkAssUnReadNum();

            // 通知聊天窗口服务医生已切换
            Intent intent = new Intent();
            intent.setAction("ass.service.doctor.change"); // 发送action
            intent.putExtra("serviceDoctorId", currServiceDoctorId);
            MyApplication.getContext().sendBroadcast(intent);
        }
    }

    /*
     * 拉取资讯以及推送
     */
    private void afterLoadInformationFlow(String content, boolean fromCache) {
        // Applies the flow JSON, from cache or network, in two guarded parts: order counts, menu
        // badge, push messages and header counts first, then adverts, so a failure in the first
        // part still lets adverts render. Network content is cached at the end for the next view
        // creation; blank content returns at once.
        try {

            if (UtilString.isBlank(content)) {
                return;
            }

            gson = new Gson();
            JSONObject joObj = new JSONObject(content);
            try {
                if (joObj.has("detailId")) {
                }

                // 查询是否有在线问诊的订单
                if (joObj.has("vedioOrderNum")) {
                    // A missing key keeps the count from the previous flow.
                    vedioOrderNum = joObj.getLong("vedioOrderNum");
                    if (vedioOrderNum == null) {
                        vedioOrderNum = 0L;
                    }
                }

                // 查询是否有详情订单(线下门诊)
                if (joObj.has("detailOrderNum")) {
                    detailOrderNum = joObj.getLong("detailOrderNum");
                    if (detailOrderNum == null) {
                        detailOrderNum = 0L;
                    }
                }

                // The schedule entry is badged when online or offline orders are waiting. Example:
                // detailOrderNum 0 and vedioOrderNum 2 gives a badge. initData always sets
                // itemValue, so the equals call has a value.
                for (DiscoverFragmentItemBean item : centerList) {
                    if (item.getItemValue().equals("worktime")) {
                        if (detailOrderNum > 0 || vedioOrderNum > 0) {
                            item.setHasUnRead(true);
                        } else {
                            item.setHasUnRead(false);
                        }

                    }
                }

                centerAdapter.notifyDataSetChanged();

                // hideAll is only persisted per account; this class does not read it back.
                if (joObj.has("hideAll")) {
                    int hideAll = joObj.getInt("hideAll");
                    sharedata.edit().putInt("doctor_hide_all_" + accountNo, hideAll).commit();
                }

                // 推送消息
                JSONArray jArr = joObj.getJSONArray("pushMessages");
                if (jArr != null && jArr.length() > 0) {
                    pmRL.setVisibility(View.VISIBLE);
                    pushMessageList.clear();
                    for (int i = 0; i < jArr.length(); i++) {
                        String pmJson = jArr.getString(i);
                        PushMessage pm = gson.fromJson(pmJson, PushMessage.class);
                        pushMessageList.add(pm);
                    }
                } else {
                    pmRL.setVisibility(View.GONE);
                }

                pushMessageAdapter.notifyDataSetChanged();
                resetListViewLayoutForPush();

                int msgUnReadNum = 0;
                if (joObj.has("msgUnReadNum")) {
                    msgUnReadNum = joObj.getInt("msgUnReadNum");
                }
                if (msgUnReadNum > 0) {
                    unreadIV.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the dot's space, so the surrounding layout
                    // does not shift.
                    unreadIV.setVisibility(View.INVISIBLE);
                }

                int patientNum = 0;
                if (joObj.has("patientNum")) {
                    patientNum = joObj.getInt("patientNum");
                }
                patientNumTV.setText("" + patientNum);

                int consultNum = 0;
                if (joObj.has("consultNum")) {
                    consultNum = joObj.getInt("consultNum");
                }
                consultNumTV.setText("" + consultNum);

                int commentNum = 0;
                if (joObj.has("commentNum")) {
                    commentNum = joObj.getInt("commentNum");
                }
                commentNumTV.setText("" + commentNum);
            } catch (Exception e) {

            }

            boolean hasAdv = false;
            try {
                // Each advert needs pageUrl, largePicUrl, module and smallPicUrl; a missing key
                // throws and stops the loop, keeping the entries added so far.
                if (joObj.has("advsv2")) {
                    JSONArray advV2JArr = joObj.getJSONArray("advsv2");
                    if (advV2JArr != null && advV2JArr.length() > 0) {

                        advList.clear();
                        for (int i = 0; i < advV2JArr.length(); i++) {
                            JSONObject jObj = advV2JArr.getJSONObject(i);
                            OptionVO optionVO = new OptionVO(jObj.getString("pageUrl"), jObj.getString("largePicUrl"),jObj.getString("module"),jObj.getString("smallPicUrl"), "");
                            advList.add(optionVO);
                            hasAdv = true;
                        }
                        advHviewAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {

            }
            if (hasAdv) {
                advV2RL.setVisibility(View.VISIBLE);
            } else {
                advV2RL.setVisibility(View.GONE);
            }
            // Only the very first render scrolls to the top.
            if (firstShow == 0) {
                firstShow = 1;
                // 滚动到顶部
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }

            if (!fromCache && !UtilString.isBlank(content)) {
                sharedata.edit().putString("latest_information_flow_" + accountNo, content).commit();
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    // 消除邀请同行的消息
    private class hideInviteDoctorThread extends Thread {
        /**
         * Runs the hide request synchronously on this thread and posts message 3 with the reply,
         * or message 4 with an error text on any exception.
         */
        public void run() {
            try {

                Map<String, String> jsParamsMap = new HashMap<String, String>();
                jsParamsMap.put("fromAccountType", "doctor");
                jsParamsMap.put("fromAccountNo", accountNo);
                String responseStr = WebRequestUtils.getInstance(getActivity()).synPost("https://m.clinic-portal.example/gateway/doctorHideInviteDoctors.action", jsParamsMap);
                Log.e("请求返回", responseStr);
                if (responseStr != null) {
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage(3);
                        msg.getData().putString("resultJsonStr", responseStr);
                        mHandler.sendMessage(msg);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Message msg = mHandler.obtainMessage(4);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                mHandler.sendMessage(msg);
            }
            super.run();
        }
    }

    /*
     * 查询推荐同行成功,消除邀请信息
     */
    private void afterHideInviteDoctors(String content) {

        // On ACK the recommended doctors are cleared, the section hidden and the list height
        // recomputed; other codes change nothing.
        try {
            JSONObject jObj = new JSONObject(content);
            String errorCode = jObj.getString("errorCode");
            if (errorCode.equals("ACK")) {
                doctorList.clear();
                doctorInviteAdapter.notifyDataSetChanged();
                inviteDoctorsLL.setVisibility(View.GONE);
                resetListViewLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a fixed failure toast whenever an error text is present; the text itself is not
     * displayed.
     */
    private void afterHideInviteDoctorsFail(String errorMsg) {

        if (!UtilString.isBlank(errorMsg)) {
            Toast.makeText(getActivity(), "操作失败，请稍候重试", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * getActivity() is null while the constructor runs, so the host is captured here instead.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = activity;

    }


    /**
     * Static with a weak reference, so queued messages do not keep a destroyed fragment alive;
     * once the fragment is collected every message is ignored. Codes: 3 and 4 hide-invite result,
     * 7 and 8 share after thumbnail download, 11 to 13 asynchronous replies, 14 friends, 113
     * broker unread, 114 reload flow, 115 assistant unread reply, 116 assistant poll tick.
     */
    static class MyHandler extends Handler {
        WeakReference<DiscoverFragment_New> mActivity;

        MyHandler(DiscoverFragment_New activity) {
            mActivity = new WeakReference<DiscoverFragment_New>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            DiscoverFragment_New fragment = mActivity.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case 3:
                    fragment.afterHideInviteDoctors(msg.getData().getString("resultJsonStr"));
                    break;
                // Case 4 has no break and falls into default, which only breaks, so nothing else
                // runs.
                case 4:
                    fragment.afterHideInviteDoctorsFail(msg.getData().getString("errorMsg"));
                default:
                    break;
                case 7:
                    fragment.shareWXsession();
                    break;
                case 8:
                    fragment.downloadImgFail();
                    break;
                case 11:
                    fragment.afterLoadInformationFlow(msg.getData().getString("resultJsonStr"), false);
                    break;
                case 12:
                    fragment.afterLoadDoctorInfo(msg.getData().getString("resultJsonStr"));
                    break;
                case 13:
                    fragment.afterLoadQuickConsult(msg.getData().getString("resultJsonStr"));
                    break;
                case 14:
                    fragment.afterGetDoctorFriendSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 113:
                    fragment.showUnReadDot(msg.getData().getString("resultJsonStr"));
                    break;
                case 114:
                    fragment.loadInfomationFlows();
                    break;
                case 115:
                    fragment.afterCheckAssUnReadNum(msg.getData().getString("resultJsonStr"));
                    break;
                case 116:
                    fragment.checkAssUnReadNum();
                    break;
            }
        }
    }

    /**
     * Popup whose first item opens the partner invite list and second asks to hide
     * recommendations. Size and x offset depend on screen width: 1440 px and up gives 350×320 and
     * -170, 1080 to 1439 gives 300×320 and -150, narrower gives 200×190 and -95. Example: a
     * 1080-wide screen gets 300 high, 320 wide, shifted 150 left.
     */
    private void showMoreMenu() {
        mTopRightMenu = new TopRightMenu(getActivity());

        menuItems.clear();
        menuItems.add(new MenuItem("查看更多"));
        menuItems.add(new MenuItem("不感兴趣"));

        //window width
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int heightPixels = dm.heightPixels;
        int widthPixels = dm.widthPixels;
        int xoffset = 0;
        int h = 300;
        int w = 320;



        if (widthPixels >= 1080 && widthPixels < 1440) {
            h = 300;
            w = 320;
            xoffset = -150;
        } else if (widthPixels >= 1440) {
            h = 350;
            w = 320;
            xoffset = -170;
        } else {
            h = 200;
            w = 190;
            xoffset = -95;
        }

        mTopRightMenu.setHeight(h)     //default ViewGroup.LayoutParams.WRAP_CONTENT
                .setWidth(w)      //default ViewGroup.LayoutParams.WRAP_CONTENT
                .showIcon(false)     //dismiss menu`s icon
                .dimBackground(true)
                .needAnimationStyle(true)
                .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                .addMenuList(menuItems)
                .setOnMenuItemClickListener(new TopRightMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        if (position == 0) { // 查看更多
                            Intent intent = new Intent();
                            intent.setClass(mainActivity, PartnerInviteDoctorListActivity.class);
                            intent.putExtra("fromPage", "fromIndex");
                            startActivity(intent);
                        } else if (position == 1) { // 隐藏
                            confirmHideInviteDoctor();
                        }
                    }
                })
                .showAsDropDown(inviteDoctorsMoreRL,xoffset,0);
    }

    /**
     * Confirm starts the hide request and cancel only closes; the dialog is kept in existDialog so
     * onDestroy can dismiss it.
     */
    private void confirmHideInviteDoctor() {
        existDialog = new DialogSelect(mainActivity,
                "确定关闭同行推荐吗？", "", "确定", "取消",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                // 取消
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                sendHideInviteDoctor();

                                break;
                            default:
                                break;
                        }

                    }
                });
        existDialog.show();
    }

    // 发送隐藏信号
    private void sendHideInviteDoctor() {
        new hideInviteDoctorThread().start();
    }

    private DialogInviteDoctor inviteDialog;

    /**
     * The dialog's cancel button opens contact invitation for doctorId under request code 12, and
     * confirm shares an invite by WeChat; inviteDialog is kept so the WeChat-send receiver and
     * onDestroy can close it.
     */
    private void showInviteDialog(String doctorId, String opt, String title, String content, String btnTxt) {
        inviteDialog = new DialogInviteDoctor(mainActivity, opt, title, content, btnTxt, new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_cancel:
                        Intent intent = new Intent();
                        intent.setClass(mainActivity, InviteContactActivity.class);
                        intent.putExtra("initDoctorId", doctorId);
                        intent.putExtra("opt", "inviteDoctor");
                        startActivityForResult(intent, 12);
                        break;
                    case R.id.rl_confirm:
                        shareByWechat(doctorId);

                        break;
                    default:
                        break;
                }

            }
        });
        inviteDialog.show();
    }

    /**
     * Sets title, text, link and thumbnail address from doctor, then shares at once when there is
     * no picture, or downloads it first on DownloadPicThread, whose outcome arrives as message 7
     * on success or 8 on failure.
     */
    private void shareByWechat(String doctorId) {
        title = doctor.getName() + "医生，邀请您开通家有好医掌上工作室!";

        content = "我正在使用家有好医掌上工作室，在这里可以方便的管理患者、沟通随诊、在线开方、送药到家。";


        if (doctor != null && doctor.getPic() != null && !doctor.getPic().equals("")) {
            picUrl = "https://img.clinic-portal.example" + doctor.getPic();
        }

        if (doctor != null) {
            // The link path joins the inviting doctor's account number and the invited doctorId.
            shareUrl = "https://m.clinic-portal.example/idv2/" + doctor.getAccountNo() + "/" + doctorId;
        }

        if (picUrl != null && !picUrl.equals("")) {
            // Adds the image host to a picUrl that lacks a scheme, which covers a value left from
            // an earlier call.
            if (picUrl.indexOf("http") < 0) {
                picUrl = "https://img.clinic-portal.example" + picUrl;
            }
            new DownloadPicThread(picUrl).start();
        } else {
            shareWXsession();
        }

    }

    //微信分享
    private void shareWXsession() {
        // Sends a webpage message to a WeChat chat session (WXSceneSession). When a thumbnail
        // exists it is compressed into thumbData and then recycled, so that bitmap cannot be drawn
        // again. Exceptions are printed and the share is dropped.
        try {
            WXWebpageObject musicObject = new WXWebpageObject();
            musicObject.webpageUrl = shareUrl;

            WXMediaMessage msg = new WXMediaMessage(musicObject);

            msg.title = title;
            msg.description = content;

            if (bmp != null) {
                msg.thumbData = bitmap2Bytes2(bmp, 32);
                bmp.recycle();
            }


            // 构造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Tag is webpage plus the current milliseconds, giving each request a distinct
            // transaction.
            req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            // 调用api接口发送数据到微信
            weixinAPI.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes PNG at 100, then while the bytes exceed maxSize re-encodes JPEG at quality 100, 90
     * and so on down to 20, stopping once small enough or when quality would reach 10. So there
     * are at most nine JPEG passes, and an image still too large keeps the quality-20 bytes; with
     * maxSize 32 a real picture ends at quality 20.
     */
    private static byte[] bitmap2Bytes2(Bitmap bm, int maxSize) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        int options = 100;
        while (baos.toByteArray().length > maxSize && options != 10) {//循环判断压缩后图片是否超过限制大小
            baos.reset();//重置baos,清空baos
            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        byte[] bitmapByte = baos.toByteArray();

        return bitmapByte;
    }

    /**
     * A null type yields only the timestamp digits.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Decodes the picture into the shared bmp field off the main thread and posts 7 on success or
     * 8 on any exception; decodeStream returns null for data it cannot decode, which still posts
     * 7.
     */
    private class DownloadPicThread extends Thread {

        private String url;

        public DownloadPicThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            try {
                InputStream is = new URL(url).openStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                mHandler.sendEmptyMessage(7);
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(8);
            }
        }

    }


    /**
     * Requests the profile with selfInfo 1 when the network is available; the reply comes back as
     * message 12 for afterLoadDoctorInfo. Uses getActivity(), so the fragment must be attached.
     */
    private void loadDoctor(String accountNo) {
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            return;
        }
        Map<String, String> joMap = new HashMap<String, String>();
        joMap.put("fromAccountNo", accountNo);
        joMap.put("selfInfo", "1");
        WebRequestUtils.getInstance(getActivity().getApplicationContext()).asynPost("https://m.clinic-portal.example/gateway/getDoctorInfoV3.action", joMap, DiscoverFragment_New.this);
    }

    /**
     * Runtime permissions apply from Android M. There, missing camera or storage permission
     * triggers a request and returns, so the user has to start the scan again after granting. The
     * scanner is limited to QR codes with autofocus and beep, and its result returns under request
     * code 100.
     */
    private void scan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                    ||
                    ActivityCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED
            ) {
                requestCameraPermission();

                return;
            }
        }
        // 打开二维码扫描界面
        Intent intent = new Intent(getActivity(), ScannerActivity.class);
        Bundle bundle = new Bundle();
        //能够解析的结果码 自己定义
        HashMap<String, Object> map = new HashMap<String, Object>();
        Set<BarcodeFormat> formats = new HashSet<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        map.put("support_barcode_format", formats);
        bundle.putSerializable("scan_code_type", map);
        intent.putExtras(bundle);
        intent.putExtra("auto_focus", true);
        intent.putExtra("beep_play", true);
        startActivityForResult(intent, 100);
    }

    /**
     * Shows a confirmation toast per request code; codes other than 0, 9, 4 and 100 are ignored.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 0:
                    Toast.makeText(getActivity(), "【录音】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    Toast.makeText(getActivity(), "【通讯录】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(getActivity(), "【相机】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                    Toast.makeText(getActivity(), "访问权限授权成功", Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    /**
     * Hands the result to PermissionUtils, which reports granted codes to mPermissionGrant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.getInstance().requestPermissionsResult(getActivity(), requestCode, permissions, grantResults, mPermissionGrant);
    }

    //动态获取权限
    protected void requestCameraPermission() {
        // Requests camera and both storage permissions together under code 100; this code reaches
        // the permission callback, separate from the scanner's activity result with the same
        // number.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityCompat.requestPermissions(getActivity(), permissions.toArray(new String[permissions.size()]), 100);
    }

    /*
     * 根据跳转关键字跳转
     */
    private void gotoByAdv(String keyword, String url) {
        // A blank keyword means a plain web advert: url opens in a WebView with sharing, and a
        // blank url does nothing. Known keywords open native screens; any unrecognized keyword
        // falls back to an upgrade toast.
        if (UtilString.isBlank(keyword)) {
            if (UtilString.isBlank(url)) {
                return;
            }
            //http协议
            Intent innerIntent = new Intent(mainActivity, WebViewActivity.class);
            innerIntent.putExtra("pageUrl", url);
            innerIntent.putExtra("needShare", true);
            mainActivity.startActivity(innerIntent);
        } else if (keyword.equals("doctorInvite")) {
            Intent linkIntent = new Intent(mainActivity, DoctorFriendSendTypeActivity.class);
            mainActivity.startActivity(linkIntent);
        } else if (keyword.equals("patientInvite")) {
            Intent linkIntent = new Intent(mainActivity, BusinessCardActivity.class);
            mainActivity.startActivity(linkIntent);
        } else if (keyword.equals("directional")) {
            Intent linkIntent = new Intent(mainActivity, DirectionalDoctorListActivity.class);
            mainActivity.startActivity(linkIntent);
        } else if (keyword.equals("salaryContract")) {
            Intent linkIntent = new Intent(mainActivity, SalaryTaxIntroActivity.class);
            mainActivity.startActivity(linkIntent);
        } else if (keyword.equals("doctorPoints")) {
            Intent linkIntent = new Intent(mainActivity, MyPointsActivity.class);
            mainActivity.startActivity(linkIntent);
        } else {
            Toast.makeText(mainActivity, "请升级至新版本", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the open orders whenever an activity.quickconsult.refresh broadcast arrives.
     */
    class QuickOrderRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadQuickConsultOrder(); // 重新加载最新的咨询订单
        }
    }

    /**
     * Closes the invite dialog when a WeChat-send success broadcast arrives; errors are ignored.
     */
    class PrescriptionSendByWXSuccessReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (inviteDialog != null) {
                    inviteDialog.dismiss();
                }
            } catch (Exception e) {
            }
        }
    }

    /*
     * 快速问诊自动轮询
     */
    private void autoScrollQuickOrder() {
        // Restarts rotation: an earlier timer is cancelled, the list jumps to row 0, and after 5 s
        // and then every 5 s the index advances on the UI thread and wraps at the row count.
        // Example: three rows go 1, 2, 0, 1.
        if (autoUpdate != null) {
            autoUpdate.cancel();
        }
        autoUpdate = new Timer();
        quickOrderIndex = 0;
        quickOrderLV.setSelection(quickOrderIndex); // 默认第一个
        autoUpdate.schedule(new TimerTask() {
            @Override
            public void run() {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        quickOrderIndex += 1;
                        if (quickOrderIndex >= quickOrderLV.getCount()) {
                            quickOrderIndex = 0;
                        }
                        quickOrderLV.smoothScrollToPosition(quickOrderIndex);
                    }
                });
            }
        }, 5000, 5000);
    }


    /**
     * 获取同行好友
     */
    private class GetDoctorFriendsThread extends Thread {
        /**
         * Fetches the first page of at most 25 friends synchronously and posts the reply as
         * message 14.
         */
        public void run() {
            try {

                Map<String, String> jsParamsMap = new HashMap<String, String>();
                jsParamsMap.put("fromAccountNo", accountNo);
                jsParamsMap.put("pageNumber", "1");
                jsParamsMap.put("pageSize", "25");
                String responseStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.clinic-portal.example/gateway/getDoctorFriends.action", jsParamsMap);
                if (responseStr != null) {
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage(14);
                        msg.getData().putString("resultJsonStr", responseStr);
                        mHandler.sendMessage(msg);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * 保存同行好友到本地
     */
    private void afterGetDoctorFriendSuccess(String responseStr) {
        // Saves each returned friend, tagged with the owner's account, into the local database.
        // Empty text or a non-ACK reply stores nothing; a JSON error in one entry skips that entry
        // while the rest continue.
        if (TextUtils.isEmpty(responseStr)) {
            return;
        }
        try {
            JSONObject jObj = new JSONObject(responseStr);
            String errorCode = jObj.getString("errorCode");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                return;
            }
            JSONArray jArr = jObj.getJSONArray("doctors");
            if (jArr != null && jArr.length() > 0) {
                for (int i = 0; i < jArr.length(); i++) {
                    try {
                        Gson gson = new Gson();
                        Doctor doctor = gson.fromJson(jArr.getJSONObject(i).toString(), Doctor.class);
                        doctor.setDoctorAccountNo(accountNo);
                        updateDoctorToLocal(doctor);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private FinalDb finalDb;

    /**
     * Delete-then-save keeps one row per friend account and owner account, so a refetch replaces
     * the old data instead of adding a second row; errors are swallowed.
     */
    private void updateDoctorToLocal(Doctor oDoctor) {
        try {
            finalDb.deleteByWhere(Doctor.class, "accountNo='" + escapeSqlValue(oDoctor.getAccountNo()) + "' and doctorAccountNo='" + escapeSqlValue(accountNo) + "'");
            finalDb.save(oDoctor);
        } catch (Exception e) {

        }
    }

    // 单引号转义，用于拼接到SQL字符串常量中
    private static String escapeSqlValue(String value) {
        // Doubling single quotes keeps the value inside the SQL string literal. Example: a'b
        // becomes a''b. A null returns null, which concatenates as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    private AppDownloadProgressReceiver downloadProgressReceiver;
    private CancelReadReceiver cancelReceiver;
    private UnReadReceiver unReadReceiver;
    private XgPushReceiver xgReceiver;
    private AppUpdateReceiver appUpdateReceiver;
    private QuickOrderRefreshReceiver quickOrderRefreshReceiver;
    private PrescriptionSendByWXSuccessReceiver wxReceiver;

    /**
     * Registered for action.unRead; its onReceive takes no action.
     */
    private class UnReadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered for action.cancelRead; its onReceive takes no action.
     */
    private class CancelReadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * A push list-update broadcast reloads the information flow.
     */
    private class XgPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadInfomationFlows(); // 重新拉取信息
        }
    }

    /**
     * Asks for unread drugSale chat messages using oriDoctor's id, so an assistant checks its own
     * account rather than the served doctor. With oriDoctor null the exception is caught and
     * nothing is posted.
     */
    private class checkDoctorChatUnReadTrhead extends Thread {
        public void run() {
            super.run();
            try {

                Map jsParamsMap = new HashMap<String, String>();
                jsParamsMap.put("callerType", "doctor");
                jsParamsMap.put("callerId", "" + oriDoctor.getDoctorId());
                jsParamsMap.put("chatterType", "drugSale");
                jsParamsMap.put("selfInfo", "1");
                String responseStr = WebRequestUtils.getInstance(getActivity()).synPost("https://m.clinic-portal.example/gateway/checkUnReadNum.action", jsParamsMap);
                Log.e("请求返回", responseStr);
                if (responseStr != null) {
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage(113);
                        msg.getData().putString("resultJsonStr", responseStr);
                        mHandler.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Synchronous request for unread counts per served doctor; the reply goes to message 115.
     */
    private class CheckAssUnreadNumThread extends Thread {
        public void run() {
            try {

                Map<String, String> jsParamsMap = new HashMap<String, String>();
                jsParamsMap.put("fromAccountType", "doctor");
                jsParamsMap.put("fromAccountNo", accountNo);
                jsParamsMap.put("selfInfo", "1");
                String responseStr = WebRequestUtils.getInstance(getActivity()).synPost("https://m.clinic-portal.example/gateway/getServiceDoctorChatUnReadNum.action", jsParamsMap);
                Log.e("请求返回", responseStr);
                if (responseStr != null) {
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage(115);
                        msg.getData().putString("resultJsonStr", responseStr);
                        mHandler.sendMessage(msg);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Posts an error-log entry for the account; the response is ignored.
     */
    private class addSystemErrorThread extends Thread {
        public void run() {
            try {
                Map<String, String> joMap = new HashMap<String, String>();
                joMap.put("fromAccountType", "doctor");
                joMap.put("fromAccountNo", accountNo);
                String responseStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.clinic-portal.example/gateway/addAppSystemErrorLog.action", joMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private void addUserLogin() {
        new saveUserLoginStatThread().start();
    }

    /**
     * Sends the installed version name and device type; a blank version name skips the report. It
     * reads the version through context, which only the Context constructor sets.
     */
    private class saveUserLoginStatThread extends Thread {
        public void run() {
            try {
                String versionName = context.getApplicationContext().getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                if (UtilString.isBlank(versionName)) {
                    return;
                }
                Map<String, String> joMap = new HashMap<String, String>();
                joMap.put("fromAccountType", "doctor");
                joMap.put("fromAccountNo", accountNo);
                joMap.put("appVersion", versionName);
                joMap.put("deviceType", "android");
                String responseStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.clinic-portal.example/gateway/addUserLoginStat.action", joMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Records an article view with shareTitle and objectUrl; skipped when shareTitle is blank.
     */
    private class saveBrowseRecordsThread extends Thread {
        public void run() {
            try {
                if (UtilString.isBlank(shareTitle)) {
                    return;
                }
                Map<String, String> joMap = new HashMap<String, String>();
                joMap.put("fromAccountType", "doctor");
                joMap.put("fromAccountNo", accountNo);
                joMap.put("objectType", "articleDetail");
                joMap.put("title", shareTitle);
                joMap.put("objectUrl", objectUrl);
                String responseStr = WebRequestUtils.getInstance(mainActivity.getApplicationContext()).synPost("https://m.clinic-portal.example/gateway/saveBrowseRecords.action", joMap);

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    //下载进度更新广播接收器
    private class AppDownloadProgressReceiver extends BroadcastReceiver {

        /**
         * Each progress broadcast shows the banner and displays the supplied progressLab text.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);
            String progressLab = intent.getStringExtra("progressLab");
            downloadAppTV.setVisibility(View.VISIBLE);
            downloadTV.setText(progressLab);
        }
    }

    //版本更新回调
    private class AppUpdateReceiver extends BroadcastReceiver {

        /**
         * Stores the downloaded APK path and makes a tap on the banner start installation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            newVersionPath = intent.getStringExtra("apkFilePath");
            downloadAppTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoInstall(newVersionPath);
                }
            });
        }

    }

    /**
     * Compares the stored downloaded version code with the installed one. Nothing stored (-1) or 0
     * hides the banner. A higher code with a saved path shows the install prompt. An equal or
     * lower code means the download is stale, so the three keys are removed and the banner hidden.
     * Example: stored 120 and installed 118 shows the prompt; stored 118 clears the keys.
     */
    private void checkLocalApkFile() {
        try {
            int versionCode = sharedata.getInt("app_new_version_code_" + accountNo, -1);
            if (versionCode <= 0) {
                downloadAppTV.setVisibility(View.GONE);
                return;
            }
            PackageInfo pInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            int currVersionCode = pInfo.versionCode;
            String currVersionName = pInfo.versionName;
            if (versionCode > currVersionCode) {
                newVersionPath = sharedata.getString("app_new_version_path_" + accountNo, "");
                String newVersionName = sharedata.getString("app_new_version_name_" + accountNo, "");
                if (UtilString.isNotBlank(newVersionPath)) {
                    downloadTV.setText("新版本" + newVersionName + "（" + versionCode + "）已下载完成，点击安装");
                    downloadAppTV.setVisibility(View.VISIBLE);
                    downloadTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            gotoInstall(newVersionPath);
                        }
                    });
                }
            } else {
                SharedPreferences.Editor editor = mainActivity.getSharedPreferences("data",
                        Context.MODE_PRIVATE).edit();
                editor.remove("app_new_version_path_" + accountNo);
                editor.remove("app_new_version_name_" + accountNo);
                editor.remove("app_new_version_code_" + accountNo);
                editor.commit();
                downloadAppTV.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package; the checked exception is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    // 打开系统安装界面安装已下载的apk
    private void gotoInstall(String path) {
        // Below Android N a file URI is used; from N on, file URIs may not be passed to other
        // apps, so the APK goes through the FileProvider with authority packageName plus
        // .fileprovider and a read grant. Any error, such as a missing file, is shown as a toast
        // with the exception text.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            File file = new File(path);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }else{
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = FileProvider.getUriForFile(context,mainActivity.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(uri,"application/vnd.android.package-archive");
            }
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mainActivity, ""+e.toString(), Toast.LENGTH_SHORT).show();
        }
    }
}
