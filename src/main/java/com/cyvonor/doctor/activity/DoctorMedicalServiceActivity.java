/*
 * Runs a doctor's screen that lists medical service items in up to five catalogs (counselors,
 * inquiry sheets, imaging exams, genetic tests and outpatient services) and sends a chosen item to
 * a patient, either in the app or as a WeChat mini program card. A left catalog menu picks which
 * of the index-aligned panels in mainList is visible and starts that panel's network load. Each
 * load runs on its own Thread that posts the raw JSON reply to MyHandler, which closes the loading
 * dialog and hands the reply to an after or parse method on the main thread; that method rebuilds
 * a list and notifies its adapter. Sending goes through shared fields (open catalog, saved row
 * index, drugId, drugType, subType, dataJson, sendWay, sendedPatientAccountNo), which must be set
 * before the send thread starts because the thread reads them when it runs.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.CatalogAdapterV4;
import com.cyvonor.doctor.adapter.HorizontalListAdapterV2;
import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DoctorInquirySheet;
import com.cyvonor.model.DoctorInquirySheetCatalog;
import com.cyvonor.model.Drug;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.DrugPackage;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.WorkTagVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogPriceInput;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the per-row buttons, which the adapters tag with their row index,
 * and WebRequestUtils.CallBack for the two asynchronous catalog requests. The layout-level buttons
 * instead reach click(View) through the click attribute of ViewInject.
 */
public class DoctorMedicalServiceActivity extends BaseActivity implements OnClickListener,WebRequestUtils.CallBack<String> {
    private Context context;
    private Doctor doctor;
    /**
     * Content panels in the same order as catalogList, so entry i of the catalog menu shows
     * mainList entry i. initCatalog builds both lists under the same conditions to keep the
     * indices aligned.
     */
    private List<LinearLayout> mainList = new ArrayList<>();
    /**
     * Imaging exam products shown by ImagingExamAdapter. afterGetImagingExamSuccess replaces the
     * whole list, and imagingExamPos indexes it when sending.
     */
    private List<Medicine> imagingList = new ArrayList<>();
    @ViewInject(id = R.id.ll_empty)
    private LinearLayout emptyLL;
    @ViewInject(id = R.id.tv_empty)
    private TextView emptyTV;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView backIV;
    @ViewInject(id = R.id.tv_title)
    private TextView titleTV;

    @ViewInject(click = "click", id = R.id.rl_to_dept)
    private RelativeLayout gotoDeptRL;
    @ViewInject(click = "click", id = R.id.rl_to_service_setting)
    private RelativeLayout gotoServiceSetRL;
    @ViewInject(id = R.id.ll_sheets)
    private LinearLayout sheetsLL;
    @ViewInject(id = R.id.rl_single_sheet)
    private RelativeLayout singleSheetRL;
    @ViewInject(id = R.id.rl_single_main)
    private RelativeLayout singleMainRL;
    @ViewInject(id = R.id.lv_single_sheets)
    private ListView mListView;
    @ViewInject(click = "click", id = R.id.rl_tips)
    private RelativeLayout tipsRL;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.tv_menu_text3)
    private TextView menuText3;
    @ViewInject(click = "click", id = R.id.rl_menu1)
    private RelativeLayout radio1;
    @ViewInject(click = "click", id = R.id.rl_menu2)
    private RelativeLayout radio2;
    @ViewInject(click = "click", id = R.id.rl_menu3)
    private RelativeLayout radio3;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout selectMenuLL;
    /**
     * Package-building mode: 0 hides the row checkboxes, 1 shows them and turns the add button
     * into a save button. afterLoadSuccess and showSheetCheckbox copy this value into each sheet's
     * show flag.
     */
    private Integer addPackage= 0;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.select_iv_3)
    private View selectIV3;
    @ViewInject(id = R.id.tv_add_package)
    private TextView toAddPackageTV;
    @ViewInject(id = R.id.ll_medical_items)
    private LinearLayout medItemsLL;
    @ViewInject(click = "click", id = R.id.rl_menu11)
    private RelativeLayout radio11;
    @ViewInject(click = "click", id = R.id.rl_menu12)
    private RelativeLayout radio12;
    @ViewInject(id = R.id.tv_menu_text11)
    private TextView menuText11;
    @ViewInject(id = R.id.tv_menu_text12)
    private TextView menuText12;
    @ViewInject(id = R.id.select_iv_11)
    private View selectIV11;
    @ViewInject(id = R.id.select_iv_12)
    private View selectIV12;
    @ViewInject(id = R.id.lv_multi_sheets)
    private ListView multiListView;
    @ViewInject(click = "click", id = R.id.cancel_add_package)
    private RelativeLayout cancelAddPackageRL;
    @ViewInject(click = "click", id = R.id.rl_add_package)
    private RelativeLayout toAddPackageRL;
    private DialogPriceInput dialogCustom;
    ImagingExamAdapter imageExamAdapter;
    @ViewInject(id = R.id.ll_imaging_exam)
    private LinearLayout imagingExamLL;
    @ViewInject(id = R.id.ll_catalogs)
    private LinearLayout catalogsLL;
    @ViewInject(id = R.id.lv_catalogs)
    private ListView catalogsLV;
    @ViewInject(id = R.id.lv_imaging_exam)
    private ListView imagingExamLV;
    private ListView rewardsLV;
    /**
     * Counselors for the current tag filter, rebuilt by parseCounselorDoctors and shared with
     * counselorAdapter.
     */
    private List<Doctor> counselorList = new ArrayList<>();
    private Bitmap defaultIcon;
    @ViewInject(id = R.id.ll_psychological_counselor)
    private LinearLayout counselorLL;
    @ViewInject(id = R.id.lv_pc_doctors)
    private ListView counselorLV;
    private CounselorAdapter counselorAdapter;
    /**
     * Read from the stored doctor, with null turned into 0 in onCreate. A value of 1 adds the
     * counselor catalog as the first entry and makes it the starting page.
     */
    private Integer psychologicalCounselorAvail;
    @ViewInject(id = R.id.hl_doctor_tag)
    private HorizontalListView doctorTagsHL;
    private HorizontalListAdapterV2 doctorTagAdapter;
    private List<OptionVO> doctorTagList = new ArrayList<>();
    /**
     * Current counselor tag filter. The id is sent as tagIds, and both values become empty when
     * the all tag is chosen.
     */
    private String doctorTagName;
    private String doctorTagId;
    @ViewInject(id = R.id.ll_special_drugs)
    private LinearLayout speDrugsLL;
    /**
     * Holds the comma-joined names of the selected genetic-test tags, sent as drugName. An empty
     * string means no filter.
     */
    private String efficacyName;//适应症名称
    @ViewInject(id = R.id.hl_common_drug_tag)
    private HorizontalListView comTagHL;
    private HorizontalListAdapterV2 comTagAdapter;
    /**
     * Genetic-test tag bar entries. When tags exist, the first entry is the all option.
     */
    private List<OptionVO> comTagList = new ArrayList<>();
    /**
     * Genetic-test products shown by comAdapter. geneticPos indexes it when sending.
     */
    private List<Medicine> comDrugList = new ArrayList<>();
    @ViewInject(id = R.id.lv_com_drug)
    private ListView comDrugLV;
    private DrugBuyAdapter comAdapter;
    /**
     * Patient passed in by the caller. When blank, a send first asks whether the recipient is a
     * WeChat or app patient. When set, the item goes to this patient after a confirm dialog.
     */
    private String patientAccountNo;
    /**
     * Row of detailList chosen for sending. It stays -1 until a send button is pressed, and
     * sendMultiSheets returns without sending while it lies outside the list.
     */
    private Integer sheetPos = -1;
    /**
     * Tab of the inquiry sheet panel: 0 is common sheets, 1 is sheet packages, 2 is department
     * catalogs. It indexes menuTextList and radioLineList.
     */
    private Integer sheetCurrPage = 0;
    /**
     * Tab of the outpatient service panel: 0 is the doctor's own items, 1 is the settings list.
     * Each loaded Drug copies it as showType, which turns that row's send button into a price
     * button.
     */
    private Integer serviceCurrPage = 0;
    /**
     * Row of imagingList chosen for sending, read by sendMultiSheets for the imaging catalog.
     */
    private Integer imagingExamPos = 0;
    /**
     * Name of the calling screen, made non-null in onCreate. The value Chat makes successful sends
     * return to ChatActivity.
     */
    private String entryClass;
    private String actualPatientId;
    private String fullName;
    private String marriage;
    private String sex;
    private String age;
    private String ageUnit;
    private String mobile;
    /**
     * JSON array body shared by the send threads and the save-package thread. It is set on the
     * main thread just before the thread starts.
     */
    private String dataJson;
    private String packageName;
    private String pageUrl;
    private String subType;//103 影像检查  101 问诊量表 ，102 基因检测
    private List<TextView> menuTextList;
    private List<TextView> menuTextList1;
    private List<View> radioLineList;
    private List<RelativeLayout> radioList;
    private List<RelativeLayout> radioList1;
    private List<View> radioLineList1;
    /**
     * Left menu entries, built by initCatalog and kept index-aligned with mainList.
     * afterLoadCatalogsSuccess can replace them with server catalogs.
     */
    private List<DrugCatalog> catalogList = new ArrayList<>();
    private CatalogAdapterV4 catalogAdapter;
    @ViewInject(id = R.id.lv_top1_catalogs)
    private ListView top1LV;
    private String selectedCatalog;
    private String catalogId;
    private String catalogName;
    /**
     * Imaging hospital id from the stored doctor. Only a value above 0 adds the imaging catalog
     * and its panel.
     */
    private Integer jcHosId = null;
    private SharedPreferences sharedata;
    private String accountNo;
    /**
     * Either weixin or APP, set from the recipient picker. A weixin send ends by sharing a mini
     * program card instead of showing a toast.
     */
    private String sendWay;
    /**
     * Recipient the send threads actually use. It starts as patientAccountNo and is replaced by
     * the patient picked in PatientListV2Activity.
     */
    private String sendedPatientAccountNo;
    private String unitPrice;
    /**
     * Id of the sheet being deleted, read by delDoctorInquirySheetThead when it runs.
     */
    private Long sheetId;
    private List<DoctorInquirySheetCatalog> sheetCatalogList = new ArrayList<>();
    private CatalogAdapter cAdapter;
    /**
     * Prescription id from the last successful send, used to build the share page link.
     */
    private String newPrescriptionId;
    /**
     * When groupType is non-blank, it is forwarded with groupNo and groupName to send requests and
     * most detail screens.
     */
    private String groupType;
    private String groupName;
    private String groupNo;
    private DialogInput dialogInput;
    private IWXAPI weixinAPI;
    /**
     * Order number from the last successful send, appended to the mini program path for sheet,
     * genetic and service cards.
     */
    private String orderNo;
    private DialogMsgOpt forceDialog;
    // 服务列表
    @ViewInject(id = R.id.ll_empty_service)
    private LinearLayout serviceEmptyLL;
    @ViewInject(id = R.id.lv_service_items)
    private ListView serviceItemLV;
    /**
     * Outpatient service rows for the current service tab. Row positions index it in
     * updateServiceItem, sendServiceItem and delServiceItem.
     */
    private ArrayList<Drug> drugItems = new ArrayList<>();
    private ServiceItemAdapter serviceItemAdapter;
    private String drugId;
    private String drugName;
    private String drugType;
    private String itemId;
    /**
     * Row of drugItems last acted on. sendMultiSheets reads it for the medicalService catalog.
     */
    private int editServicePos = -1;
    /**
     * Row of comDrugList chosen for sending, -1 until a send button is pressed.
     */
    private int geneticPos = -1;
    /**
     * Hospital id placed in the imaging card path. It is empty when the doctor has no jcHosId.
     */
    private String hospitalId;
    /**
     * Created in onCreate on the main thread, so every message handled below runs on the UI thread
     * even when a background thread posts it.
     */
    @SuppressLint("HandlerLeak")
    private MyHandler handler;
    /**
     * Message codes posted by the loading threads and dispatched in MyHandler. A code with no case
     * there, such as GET_DATA_SUCCESS, GET_LIST or GET_SHEETS_OK, still closes the loading dialog,
     * because handleMessage does that first.
     */
    private static final int ALERT_DIALOG = 1;
    private static final int GET_DATA_FAILURE = 2;
    private static final int GET_NETFILE_FAILURE = 7;
    private static final int GET_DATA_SUCCESS = 11;
    private static final int GET_LIST = 3;
    private static final int GET_SHEETS_OK = 5;
    private static final int GET_SHEETS_OK_CATALOG_ID = 6;
    private static final int GET_DOCTOR_SHEET_OK = 12;
    private static final int GET_CATALOG_OK = 10;
    private static final int GET_DOCTOR_SHEET_PACKAGE_OK = 14;
    private static final int GET_DOCTOR_SHEET_PACKAGE_OK_ADD = 15;
    private static final int SEND_MULTIL_SHEETS_OK = 16;
    private static final int DEL_SHEET_PACKAGE_OK = 17;
    private static final int GET_IMAGING_EXAM_OK = 18;
    private static final int SEND_IMAGING_EXAM_OK = 19;
    private static final int DEL_DOCTOR_INQUIRY_SHEET_OK = 13;
    private static final int GET_DRUG_TAGS_OK = 106;//获取检测标签
    private static final int POP_DRUGS = 92;//获取检测产品
    private static final int UPDATE_DOCTOR_SERVICE_ITEMS = 101;//获取服务项目
    private static final int UPDATE_DOCTOR_SERVICE_ITEMS_OK = 102;//更新单个服务项目

    private static final int GET_PC_DRUG_TAGS_OK = 93;//获取心理咨询师标签
    private static final int GET_PC_DOCTORS_OK = 94;//获取指定标签的心理咨询师

    // 显示提示信息，关闭加载中弹框
    static class MyHandler extends Handler {
        /**
         * Holds the activity through a weak reference so queued replies do not keep a closed
         * screen alive. A reply that arrives after the activity is collected is dropped by the
         * null check.
         */
        WeakReference<DoctorMedicalServiceActivity> mActivity;

        MyHandler(DoctorMedicalServiceActivity activity) {
            mActivity = new WeakReference<DoctorMedicalServiceActivity>(activity);
        }

        public void handleMessage(Message msg) {
            DoctorMedicalServiceActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Runs before the switch so every reply closes the loading dialog, including codes
            // that have no case below.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case ALERT_DIALOG:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case GET_SHEETS_OK_CATALOG_ID:
                    theActivity.afterLoadCatalogsSuccess(msg.getData().getString(
                            "resultJsonStr"));
                    break;
                case GET_DATA_FAILURE: {
                    String errorMsg = msg.getData().getString("errorMsg");
                    // A blank or missing errorMsg falls back to the generic network text. This
                    // covers the threads that send this code with no bundle at all.
                    Toast.makeText(theActivity, UtilString.isBlank(errorMsg) ? "网络异常，请稍后重试！" : errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Reached only from afterLoadCatalogsSuccess after it rebuilt catalogList. It
                // refreshes the menu selection and may load sheets for the first catalog.
                case GET_NETFILE_FAILURE:
                    theActivity.refreshCatalogList();
                    break;
                case GET_CATALOG_OK:
                    theActivity.afterLoadCatalogSuccess(msg.getData().getString(
                            "resultJsonStr"));
                    break;
                case GET_DOCTOR_SHEET_OK:
                    theActivity.afterLoadSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case DEL_DOCTOR_INQUIRY_SHEET_OK:
                    theActivity.afterDelDoctorInquirySheetSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case GET_DOCTOR_SHEET_PACKAGE_OK:
                    theActivity.afterLoadPackageSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case GET_DOCTOR_SHEET_PACKAGE_OK_ADD:
                    theActivity.afterSavePackageSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case SEND_MULTIL_SHEETS_OK:
                    theActivity.afterSendSheetsSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case DEL_SHEET_PACKAGE_OK:
                    theActivity.afterDelSheetPackageSuccess(msg.getData().getString(
                            "resultJsonStr"));
                    break;
                case GET_IMAGING_EXAM_OK:
                    theActivity.afterGetImagingExamSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case SEND_IMAGING_EXAM_OK:
                    theActivity.afterSendImagingExamSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case GET_DRUG_TAGS_OK:
                    theActivity.parseDrugTagsSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case POP_DRUGS:
                    theActivity.parsePopDrugs(msg.getData().getString("resultJsonStr"));
                    break;
                case UPDATE_DOCTOR_SERVICE_ITEMS:
                    theActivity.afterGetItemsSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case UPDATE_DOCTOR_SERVICE_ITEMS_OK:
                    theActivity.afterUpdateServiceItemSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case GET_PC_DRUG_TAGS_OK:
                    theActivity.parseDoctorTags(msg.getData().getString("resultJsonStr"));
                    break;
                case GET_PC_DOCTORS_OK:
                    theActivity.parseCounselorDoctors(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }

    /**
     * Reads the stored doctor profile, captures the intent extras, builds the catalogs and every
     * panel's adapter, then opens the starting catalog. The init calls come after the doctor and
     * psychologicalCounselorAvail are read because initCatalog branches on them. They come before
     * showLeftCatalogMenu because it uses catalogAdapter and the adapters its loads refresh.
     */
    @SuppressLint({"Recycle", "CommitPrefEdits"})
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_service);
        context = this;
        // 存储用户信息使用
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // The login name keys the stored doctor JSON. For example, login name abc reads the entry
        // doctorabc; an empty entry leaves doctor unset.
        accountNo = sharedata.getString("loginname", "");
        String doctorInfo = sharedata.getString("doctor" + accountNo, "");
        if (!doctorInfo.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorInfo, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        jcHosId = doctor.getJcHosId();
        psychologicalCounselorAvail = doctor.getPsychologicalCounselorAvail();
        // Turns null into 0 so the later == 1 comparisons can unbox the value.
        if (psychologicalCounselorAvail == null) psychologicalCounselorAvail = 0;
        // Registers with the WeChat SDK so gotoSharePage can send mini program cards through
        // weixinAPI.
        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        weixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        // Defaults the recipient to the caller's patient; onActivityResult may replace it.
        sendedPatientAccountNo = patientAccountNo;
        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");

        entryClass = getIntent().getStringExtra("entryClass");
        // Turned into an empty string so later equals checks and intent extras need no null test.
        if (entryClass == null) {
            entryClass = "";
        }
        // Created before any load starts, because the loading threads post their replies to it.
        handler = new MyHandler(this);
        String showPage = getIntent().getStringExtra("showPage");
        initCatalog();
        titleTV.getPaint().setFakeBoldText(true);
        
        initSheetMenuView();
        initSheetListView();
        initSheetMultiView();

        initDeptSheetView();
        initSpecialDrugView();
        initCounselorView();
        initImagingExamView();
        initCatalogView();
        initServiceView();
        // The showPage extra opens the service catalog, the last one. Otherwise a counselor-enabled
        // doctor starts on the counselor catalog and everyone else starts on common sheets.
        if (UtilString.isNotBlank(showPage) && showPage.equals("medicalService")) {
            showLeftCatalogMenu(catalogList.size() - 1);
        } else if (psychologicalCounselorAvail == 1) {
            showLeftCatalogMenu(0);
        } else {
            sheetCurrPage = 0;
            // 请求数据
            loadSheet();
        }
    }

    /**
     * Appends one left-menu entry. selected is only a display flag for the adapter, and callers
     * pass null for entries that are not selected.
     */
    private void addCatalog(String catalogName, String catalogId, Integer selected) {
        DrugCatalog catalog = new DrugCatalog();
        catalog.setCatalogName(catalogName);
        catalog.setCatalogId(catalogId);
        catalog.setSelected(selected);
        catalogList.add(catalog);
    }

    /**
     * Builds mainList and catalogList under the same conditions so their indices match. With
     * counselors enabled and a positive jcHosId, each holds five entries: counselor, sheets,
     * imaging, genetic, service. With neither, each holds three: sheets, genetic, service.
     * selectedCatalog starts on the first entry.
     */
    private void initCatalog() {
        if (psychologicalCounselorAvail == 1) {
            mainList.add(counselorLL);
        }
        mainList.add(sheetsLL);
        if (jcHosId != null && jcHosId > 0) {
            mainList.add(imagingExamLL);
        }

        mainList.add(speDrugsLL);
        mainList.add(medItemsLL);
        selectedCatalog = "inquirySheet";
        Integer selected = 1;
        // With counselors enabled, the counselor entry carries the selected flag (value 1) and the
        // sheet entry gets null.
        if (psychologicalCounselorAvail == 1) {
            addCatalog("心理咨询", "psychologicalCounselor", psychologicalCounselorAvail);
            selectedCatalog = "psychologicalCounselor";
            selected = null;
        }
        addCatalog("问诊量表", "inquirySheet", selected);
        if (jcHosId != null && jcHosId > 0) {
            addCatalog("医学影像", "imagingExamination", null);
        }
        addCatalog("基因检测", "geneticTesting", null);
        addCatalog("门诊服务", "medicalService", null);
    }

    /**
     * Tapping menu entry i shows panel i and starts that catalog's load through
     * showLeftCatalogMenu.
     */
    private void initCatalogView() {
        catalogAdapter = new CatalogAdapterV4(this, catalogList, selectedCatalog, "");
        top1LV.setAdapter(catalogAdapter);
        top1LV.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showLeftCatalogMenu(i);
            }
        });
    }

    /**
     * Marks entry pos as selected, shows only the panel at the same index in mainList, and starts
     * that catalog's loads. catalogId is set as well, so the asynchronous catalog requests use the
     * same id. Genetic testing and counselors each start two threads, one for the tag bar and one
     * for the list. The service catalog reloads whichever tab was last open.
     */
    private void showLeftCatalogMenu(int pos) {
        DrugCatalog item = catalogList.get(pos);
        selectedCatalog = item.getCatalogId();
        catalogId = selectedCatalog;
        catalogAdapter.setSelectedItem(selectedCatalog);
        catalogAdapter.notifyDataSetChanged();
        for (int m = 0; m < mainList.size(); m++) {
			LinearLayout layout = mainList.get(m);
			if (m == pos) {
				layout.setVisibility(View.VISIBLE);	
			} else {
				layout.setVisibility(View.GONE);
			}
		}
        if (item.getCatalogId().equals("inquirySheet")) {
            loadSheet();
        } else if (item.getCatalogId().equals("geneticTesting")){
            new getDrugTagsThread().start();
            new loadSpecialDrugsThread().start();
        } else if (item.getCatalogId().equals("medicalService")) {
            if (serviceCurrPage == 0) {
                loadMyService();
            } else {
                loadServiceSetting();
            }
        } else if (item.getCatalogId().equals("imagingExamination")) {
            new GetMedicalImagingExaminationListThread().start();
        } else if (item.getCatalogId().equals("psychologicalCounselor")){
            new loadDoctorTagsThread().start();
            new loadDoctorsByTagThread().start();
        }
    }

    /**
     * A long press on a sheet row adds a delete entry in group 0; on a package row, in group 1.
     * onContextItemSelected tells them apart by group id, because the item id is 1 in both.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        switch (v.getId()) {
            case R.id.lv_single_sheets:
                Object objItem = detailList.get(info.position);
                if (objItem instanceof DoctorInquirySheet) {
                    menu.add(0, 1, 0, "删除");
                }
                break;
            case R.id.lv_multi_sheets:
                DrugPackage item = packageList.get(info.position);
                if (item instanceof DrugPackage) {
                    menu.add(1, 1, 0, "删除");
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        if (item.getGroupId() == 0) {
            // The sheet id goes into a field because delDoctorInquirySheetThead reads it when it
            // runs.
            DoctorInquirySheet objItem = detailList.get(info.position);
            if (objItem != null) {
                sheetId = objItem.getSheetId();
                new delDoctorInquirySheetThead().start();
            }
        } else if (item.getGroupId() == 1) {
            DrugPackage item2 = packageList.get(info.position);
            if (item2 != null) {
                // packageId is stored as a string for delDoctorSheetPackageThead, which reads it
                // when it runs.
                packageId = item2.getPackageId() + "";
                new delDoctorSheetPackageThead().start();
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asynchronous POST for the sheets under catalogId. The reply reaches onSuccess, which matches
     * it by URL.
     */
    private void loadInquirySheetsByCatalog() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", accountNo);
        params.put("fromAccountType", "doctor");
        params.put("catalogId", catalogId);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.medservice.example/gateway/getInquirySheetsByCatalogV2.action", params, this);
    }

    /**
     * Asks for the child catalogs of catalogId. The reply goes through onSuccess to
     * afterLoadCatalogsSuccess.
     */
    private void loadCatalogs() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", accountNo);
        params.put("fromAccountType", "doctor");
        params.put("parentId", catalogId);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.medservice.example/gateway/getInquirySheetCatalogs.action", params, this);
    }

    /**
     * When no catalog is selected and the menu has entries, selects the first entry and loads its
     * sheets. A non-blank selectedCatalog skips the load. Either way, the menu adapter is redrawn
     * with the current selection.
     */
    private void refreshCatalogList() {
        if (UtilString.isBlank(selectedCatalog) && catalogList != null && catalogList.size() > 0) {
            DrugCatalog catalog = catalogList.get(0);
            selectedCatalog = catalog.getCatalogId();
            catalogId = selectedCatalog;
            loadInquirySheetsByCatalog();
        }
        catalogAdapter.setSelectedItem(selectedCatalog);
        catalogAdapter.notifyDataSetChanged();
    }

    /**
     * On ACK, replaces catalogList with the server catalogs, dropping the locally built entries,
     * then posts GET_NETFILE_FAILURE so refreshCatalogList runs as a separate message. A missing
     * errorCode or errorMsg makes getString throw, which ends in the network error toast.
     */
    private void afterLoadCatalogsSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String error_code = jsonObj.getString("errorCode");
            String errorMsg = jsonObj.getString("errorMsg");
            if (error_code != null && error_code.equals("ACK")) {
                catalogList.clear();
                JSONArray catalogs = jsonObj.getJSONArray("catalogs");
                if (catalogs != null && catalogs.length() > 0) {
                    for (int m = 0; m < catalogs.length(); m++) {
                        JSONObject jsonM = catalogs.getJSONObject(m);
                        DrugCatalog catalog = new DrugCatalog();
                        catalog.setCatalogId(jsonM.getString("catalogId"));
                        catalog.setCatalogName(jsonM.getString("catalogName"));
                        catalogList.add(catalog);
                    }
                }
                handler.sendEmptyMessage(GET_NETFILE_FAILURE);
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    //获取常用量表数据
    private void afterLoadSuccess(String resultJsonStr) {
        // On ACK, rebuilds detailList. While package mode is on (addPackage 1), each new sheet
        // shows its checkbox with no selection, so a reload during selection starts clean. An
        // empty list shows the hint and hides all three sheet panes; otherwise changeSheetMenu
        // restores the pane for sheetCurrPage.
        try {
            Log.e("sheet url", resultJsonStr);
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String error_code = jsonObj.getString("errorCode");
            String errorMsg = jsonObj.getString("errorMsg");
            if (error_code != null && error_code.equals("ACK")) {
                detailList.clear();
                JSONArray inquirySheets = jsonObj.getJSONArray("inquirySheets");
                if (inquirySheets != null && inquirySheets.length() > 0) {
                    for (int m = 0; m < inquirySheets.length(); m++) {
                        JSONObject jsonM = inquirySheets.getJSONObject(m);
                        DoctorInquirySheet item = new Gson().fromJson(jsonM.toString(), DoctorInquirySheet.class);
                        if (addPackage != null && addPackage == 1) {
                            item.setShow(addPackage);
                            item.setSelected(null);
                        }
                        detailList.add(item);
                    }
                }
                mAdapter.notifyDataSetChanged();
                if (detailList != null && detailList.size() <= 0) {
                    emptyLL.setVisibility(View.VISIBLE);
                    emptyTV.setText("暂无常用量表，请到科室问诊量表里添加");
                    hideSheetView();
                } else {
                    emptyLL.setVisibility(View.GONE);
                    emptyTV.setText("");
                    changeSheetMenu();
                }
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The reply is forwarded through handler so UI work happens in handleMessage, whichever thread
     * the request utility calls back on. Sheets-by-catalog replies use GET_SHEETS_OK, which
     * handleMessage only uses to close the dialog. Catalog replies go on to
     * afterLoadCatalogsSuccess.
     */
    @Override
    public void onSuccess(String url, String resultJsonStr) {
        Log.e("sheet url", resultJsonStr);
        if (TextUtils.equals(url, "https://m.medservice.example/gateway/getInquirySheetsByCatalogV2.action")) {
            Message msg = handler.obtainMessage(GET_SHEETS_OK);
            Bundle b = new Bundle();
            b.putString("resultJsonStr", resultJsonStr);
            msg.setData(b);
            handler.sendMessage(msg);
        } else {
            if (TextUtils.equals(url, "https://m.medservice.example/gateway/getInquirySheetCatalogs.action")) {
                Message msg = handler.obtainMessage(GET_SHEETS_OK_CATALOG_ID);
                Bundle b = new Bundle();
                b.putString("resultJsonStr", resultJsonStr);
                msg.setData(b);
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onFailure(String s) {
        
    }

    @Override
    public void onLoading(long total, long current) {

    }

    /**
     * Each per-row button carries its row index as its view tag, set by the adapters each time a
     * row is bound. The Integer cast depends on that, so any new row button must be tagged the
     * same way before it is given this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send_sheet:
                sendSingleSheet((Integer) v.getTag());
                break;
            case R.id.rl_multi_select:
                checkArticle((Integer) v.getTag());
                break;
            case R.id.tv_send_imaging_exam:
                sendImagingExam((Integer) v.getTag());
                break;
            case R.id.tv_startchat:
                sendSingleSpecialDrug((Integer)v.getTag());
                break;
            case R.id.rl_edit_price:
                updateServiceItem((Integer) v.getTag());
                break;
            case R.id.rl_del_service:
                delServiceItem((Integer) v.getTag());
                break;
            case R.id.tv_send_service:
                sendServiceItem((Integer) v.getTag());
                break;
        }
    }

    /**
     * Target of the ViewInject click attribute for the buttons declared in the layout.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            // Toggles between sheet pages. From common sheets (0), it goes to catalogs (2) and
            // loads catalogs only when none are cached. From packages (1), it returns to common
            // sheets: it loads them when the list is empty, or else enters package mode. On page 2
            // this button does nothing.
            case R.id.rl_to_dept:
                if (sheetCurrPage == 0) {
                    sheetCurrPage = 2;
                    changeSheetMenu();
                    if (!(sheetCatalogList != null && sheetCatalogList.size() > 0)) {
						new GetCatalogsThread().start();
					}
                } else if (sheetCurrPage == 1) {
                    sheetCurrPage = 0;
                    changeSheetMenu();
                    if (!(detailList != null && detailList.size() > 0)) {
						loadSheet();
					} else {
                        showAddPackageView();
                    }

                }
                break;
            case R.id.rl_menu1:
                sheetCurrPage = 0;
                changeSheetMenu();
                loadSheet();
                break;
            case R.id.rl_menu2:
                sheetCurrPage = 1;
                changeSheetMenu();
                loadSheetPackage();
                break;
            case R.id.rl_menu3:
                sheetCurrPage = 2;
                changeSheetMenu();
                new GetCatalogsThread().start();
                break;
            case R.id.rl_tips:
                Intent intent = new Intent();
                intent.setClass(context, MedicalServiceTipsActivity.class);
                startActivity(intent);
                break;
            // The same button starts package mode and, once in it, saves the checked sheets.
            case R.id.rl_add_package:
                if (addPackage == 0) {
                    showAddPackageView();
                } else {
                    saveSheetPackage();
                }
                break;
            // Leaves package mode. With addPackage at 0, showSheetCheckbox hides the checkboxes
            // and clears every selection.
            case R.id.cancel_add_package:
                addPackage = 0;
                showSheetCheckbox();
                toAddPackageTV.setText("设置组合");
                cancelAddPackageRL.setVisibility(View.GONE);
                break;
            // Both buttons open the settings tab (1); rl_menu11 returns to the doctor's own items
            // (0).
            case R.id.rl_to_service_setting:
            case R.id.rl_menu12:
                serviceCurrPage = 1;
                changeServiceMenu();
                loadServiceSetting();
                break;
            case R.id.rl_menu11:
                serviceCurrPage = 0;
                changeServiceMenu();
                loadMyService();
                break;
        }
    }

    /**
     * Records the row's drugId and lookup id for updateMedServiceItemPriceThead, then opens the
     * price dialog.
     */
    private void updateServiceItem(int m) {
        editServicePos = m;
        Drug drug = drugItems.get(m);
        drugId = drug.getDrugId();
        itemId = drug.getLookupId() + "";
        gotoSetPrice();
    }

    /**
     * On the settings tab (showType 1), the row button sets a price instead of sending. Otherwise
     * it sends like the other catalogs, asking for the recipient first when no patient came with
     * the intent.
     */
    private void sendServiceItem(int m) {
        editServicePos = m;
        Drug drug = drugItems.get(m);
        drugId = drug.getDrugId();
        itemId = drug.getLookupId() + "";
        if (drug.getShowType() != null && drug.getShowType() == 1) {
            gotoSetPrice();
        } else {
            if (UtilString.isBlank(patientAccountNo)) {
                showSendOption();
            } else {
                sendMultiSheets(true);
            }
        }
    }

    /**
     * Asks for confirmation, then runs the same update thread as a price change. unitPrice is
     * cleared first, so the request for this row carries no price parameter.
     */
    private void delServiceItem(int m) {
        editServicePos = m;
        unitPrice = null;
        Drug drug = drugItems.get(m);
        drugId = drug.getDrugId();
        itemId = drug.getLookupId() + "";
        existDialog = new DialogSelect(context, "确定删除医疗服务吗？", "",
                "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        new updateMedServiceItemPriceThead().start();
                        break;
                }
            }
        });
        existDialog.show();
    }

    private void loadMyService() {
        new loadMyServiceThread().start();
    }

    private void loadServiceSetting() {
        new loadServiceSettingThread().start();
    }

    /**
     * Enters package mode: checkboxes appear on every sheet, the button text switches to save, and
     * the cancel button appears.
     */
    private void showAddPackageView() {
        addPackage = 1;
        toAddPackageTV.setText("保存组合");
        showSheetCheckbox();
        cancelAddPackageRL.setVisibility(View.VISIBLE);
    }

    /**
     * Collects each checked sheet (selected "Y") as a sheetId and drugId pair into dataJson, then
     * asks for a package name. For example, two checked sheets give a two-element array. With
     * nothing checked, or no sheets at all, an error shows and nothing is saved. The name dialog
     * is prefilled with the previous name, which a successful save resets to empty.
     */
    private void saveSheetPackage() {
        JSONArray jsonArr = new JSONArray();
        if (detailList != null && detailList.size() > 0) {
            try {
                for (int m = 0; m < detailList.size(); m++) {
                    DoctorInquirySheet item = detailList.get(m);
                    if(item.getSelected() != null && item.getSelected().equals("Y")){
                        JSONObject tipsJSON = new JSONObject();
                        tipsJSON.put("sheetId", item.getSheetId());
                        tipsJSON.put("drugId", item.getDrugId());
                        jsonArr.put(tipsJSON);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (jsonArr.length() <= 0) {
                showErrorMsg("请选择常用量表");
                return;
            }
            dataJson = jsonArr.toString();
            showNameInputDialog("设置组合名称", packageName == null ? "" : packageName);
        } else {
            showErrorMsg("请先添加常用量表");
        }
    }

    private void loadSheet() {
        new GetDoctorSheetsThread().start();
    }

    private void loadSheetPackage() {
        new GetSheetPackageThread().start();
    }

    /**
     * Request 11 is the recipient picker from showSendOption. A WeChat patient sends at once to
     * patientAccountNo with no confirm dialog; an app patient opens the patient list as request
     * 20. Request 20 returns the chosen Patient, whose account becomes sendedPatientAccountNo
     * before sending. Other request codes used here, 12, 27 and 28, take no action on return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 11) {
                Intent intent = new Intent();
                if (data != null) {
                    String resultStr = data.getStringExtra("content");
                    if (!TextUtils.isEmpty(resultStr)) {
                        if (resultStr.equals("微信患者")) {
                            sendWay = "weixin";
                            sendedPatientAccountNo = patientAccountNo;
                            sendMultiSheets(false);
                        } else if (resultStr.equals("APP患者")) {
                            sendWay = "APP";
                            intent.setClass(this, PatientListV2Activity.class);
                            intent.putExtra("pickPatient", 1);
                            startActivityForResult(intent, 20);
                        }
                    }
                }
            } else if (requestCode == 20) {
                Patient patient = (Patient) data.getSerializableExtra("patient");
                if (patient != null) {
                    sendedPatientAccountNo = patient.getAccountNo();
                    sendMultiSheets(false);
                } else {
                    Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Colours tab i and its underline when i equals sheetCurrPage, then shows the single pane for
     * that page: 0 the sheet list, 1 the package list, 2 the catalog pane. Any value other than 0
     * or 1 shows the catalog pane.
     */
    private void changeSheetMenu() {
        int fc = getResources().getColor(R.color.green_default);
        int fc2 = getResources().getColor(R.color.news_title_color);
        for (int i = 0; i < menuTextList.size(); i++) {
            TextView tv = menuTextList.get(i);
            if (i == sheetCurrPage) {
                tv.setTextColor(fc);
            } else {
                tv.setTextColor(fc2);
            }
        }
        for (int i = 0; i < radioLineList.size(); i++) {
            View v = radioLineList.get(i);
            if (i == sheetCurrPage) {
                v.setBackgroundColor(fc);
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if (sheetCurrPage == 0) {
            singleMainRL.setVisibility(View.VISIBLE);
            multiListView.setVisibility(View.GONE);
            catalogsLL.setVisibility(View.GONE);
        } else if (sheetCurrPage == 1) {
            singleMainRL.setVisibility(View.GONE);
            multiListView.setVisibility(View.VISIBLE);
            catalogsLL.setVisibility(View.GONE);
        } else {
            singleMainRL.setVisibility(View.GONE);
            multiListView.setVisibility(View.GONE);
            catalogsLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only recolours the two service tabs; the caller reloads the service list itself.
     */
    private void changeServiceMenu() {
        int fc = getResources().getColor(R.color.green_default);
        int fc2 = getResources().getColor(R.color.news_title_color);
        for (int i = 0; i < menuTextList1.size(); i++) {
            TextView tv = menuTextList1.get(i);
            if (i == serviceCurrPage) {
                tv.setTextColor(fc);
            } else {
                tv.setTextColor(fc2);
            }
        }
        for (int i = 0; i < radioLineList1.size(); i++) {
            View v = radioLineList1.get(i);
            if (i == serviceCurrPage) {
                v.setBackgroundColor(fc);
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Used when a load returns nothing, so only the empty hint remains. changeSheetMenu brings the
     * right pane back.
     */
    private void hideSheetView() {
        singleMainRL.setVisibility(View.GONE);
        multiListView.setVisibility(View.GONE);
        catalogsLL.setVisibility(View.GONE);
    }

    /**
     * Stores the row in a field so sendMultiSheets can still find it after the recipient picker
     * returns through onActivityResult.
     */
    private void sendSingleSheet(int sheetPos) {
        this.sheetPos = sheetPos;
        if(UtilString.isBlank(patientAccountNo)){
            showSendOption();
        } else {
            sendMultiSheets(true);
        }
    }

    /**
     * Same flow as sendSingleSheet, keeping the imaging row in imagingExamPos.
     */
    private void sendImagingExam(int pos) {
        imagingExamPos = pos;
        if(UtilString.isBlank(patientAccountNo)){
            showSendOption();
        } else {
            sendMultiSheets(true);
        }
    }

    /**
     * Same flow as sendSingleSheet, keeping the genetic product row in geneticPos.
     */
    private void sendSingleSpecialDrug(int m) {
        geneticPos = m;
        if(UtilString.isBlank(patientAccountNo)){
            showSendOption();
        } else {
            sendMultiSheets(true);
        }
    }

    /**
     * Flips the tapped sheet's selection: "Y" becomes "N", while null, blank or "N" becomes "Y".
     * Other rows keep their state, so several sheets can be checked for one package.
     */
    private void checkArticle( int pos) {
        for (int m = 0; m < detailList.size(); m++) {
            DoctorInquirySheet item = detailList.get(m);
            if(m == pos){
                if(!UtilString.isBlank(item.getSelected()) && !item.getSelected().equals("N")){
                    item.setSelected("N");
                } else {
                    item.setSelected("Y");
                }
            }
            if(item.getSelected() != null && item.getSelected().equals("Y")){

            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * onActivityResult compares the display names verbatim, so any change here needs the same
     * change there.
     */
    private ArrayList<OptionVO> genSelectOptions(){
        ArrayList<OptionVO> options = new ArrayList<>();
        options.add(new OptionVO("APP患者", "app"));
        options.add(new OptionVO("微信患者", "weixin"));
        return options;
    }

    private DialogSelect existDialog;

    /**
     * Opens the bottom picker for request 11. The answer arrives in onActivityResult as the chosen
     * option's content.
     */
    private void showSendOption() {
        Intent intent = new Intent();
        intent.putExtra("title", "发送给");
        intent.putExtra("options", genSelectOptions());
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 11);
    }

    /**
     * Copies addPackage into every sheet's show flag. Leaving package mode (0) also clears all
     * selections. An empty list is left alone.
     */
    private void showSheetCheckbox() {
        if (detailList != null && detailList.size() > 0) {
            for (DoctorInquirySheet item: detailList){
                item.setShow(addPackage);
                if(addPackage == 0){
                    item.setSelected(null);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dismisses dialogs that are still showing so their windows are not left attached to a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        if (dialogCustom != null) {
            dialogCustom.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Groups the tab views into lists whose index equals the page number, so changeSheetMenu and
     * changeServiceMenu can loop instead of naming each view.
     */
    private void initSheetMenuView() {
        radioList = new ArrayList<>();
        radioList.add(radio1);
        radioList.add(radio2);
        radioList.add(radio3);
        menuTextList = new ArrayList<>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);
        menuTextList.add(menuText3);
        radioLineList = new ArrayList<>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);
        radioLineList.add(selectIV3);
        radioList1 = new ArrayList<>();
        radioList1.add(radio11);
        radioList1.add(radio12);
        menuTextList1 = new ArrayList<>();
        menuTextList1.add(menuText11);
        menuTextList1.add(menuText12);
        radioLineList1 = new ArrayList<>();
        radioLineList1.add(selectIV11);
        radioLineList1.add(selectIV12);
    }

    // 单个量表
    private List<DoctorInquirySheet> detailList = new ArrayList<>();
    /**
     * Adapter over detailList, the common sheets. It holds the same list instance, so clearing and
     * refilling detailList followed by notifyDataSetChanged is enough to redraw.
     */
    private SheetDetailAdapter mAdapter;

    /**
     * Tapping a sheet opens its send screen as request 27, with the patient details and the
     * sheet's fields. unitPrice and drugId are passed only when present, and group data only when
     * groupType is non-blank. Registering the context menu enables long-press delete.
     */
    private void initSheetListView() {
        mAdapter = new SheetDetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                DoctorInquirySheet sheet = detailList.get(position);
                intent.setClass(DoctorMedicalServiceActivity.this, DoctorInquirySheetSendActivity.class);
                intent.putExtra("entryClass", entryClass != null ? entryClass : "");
                intent.putExtra("patientAccountNo", patientAccountNo);
                intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
                intent.putExtra("fullName", fullName);
                intent.putExtra("sex", sex);
                intent.putExtra("age", age);
                intent.putExtra("marriage", marriage);
                intent.putExtra("title", sheet.getTitle());
                intent.putExtra("sheetId", sheet.getSheetId() + "");
                intent.putExtra("pageUrl", sheet.getPageUrl());
                intent.putExtra("favorite", sheet.getFavorite() != null ? sheet.getFavorite() : 0);
                if (sheet.getUnitPrice() != null) {
                    intent.putExtra("unitPrice", sheet.getUnitPrice() + "");
                }
                if (sheet.getDrugId() != null) {
                    intent.putExtra("drugId", sheet.getDrugId() + "");
                }
                if (UtilString.isNotBlank(groupType)) {
                    intent.putExtra("groupNo", groupNo);
                    intent.putExtra("groupType", groupType);
                    intent.putExtra("groupName", groupName);
                }
                startActivityForResult(intent, 27);
            }
        });
        registerForContextMenu(mListView);
    }

    /**
     * Resolves the item to send from the open catalog and its saved row index, builds a one-item
     * dataJson, then either confirms with a dialog (showDialog true) or sends at once. Imaging
     * exams use SendImagingExamThread; everything else uses AddPrescriptionThread. A saved
     * position outside its list returns without sending.
     */
    private void sendMultiSheets(boolean showDialog){
    	// Reset first so a catalog branch that sets nothing leaves subType empty for the request.
    	subType = null;
        String itemName = "";
        // Each branch picks drugType JC or ZL along with a subType. gotoSharePage later uses the
        // same pair to choose the card's path, thumbnail and title.
        if (selectedCatalog.equals("inquirySheet")) {
            if (!(sheetPos == null || sheetPos < 0 || sheetPos >= detailList.size())) {
                drugId = detailList.get(sheetPos).getDrugId()+"";
                drugType = "JC";
            	subType = "101";
            	itemName = "问诊量表";
            } else {
                return;
            }
        } else if (selectedCatalog.equals("geneticTesting")) {
            if (geneticPos >= 0 && geneticPos < comDrugList.size()) {
                drugId = comDrugList.get(geneticPos).getDrugId() + "";
                drugType = "JC";
                subType = "102";
                itemName = "基因检测产品";
            } else {
                return;
            }

        } else if (selectedCatalog.equals("medicalService")) {
            if (editServicePos >= 0 && editServicePos < drugItems.size()) {
                drugId = drugItems.get(editServicePos).getDrugId() + "";
                drugType = "ZL";
                subType = "";
                itemName = "医疗服务项目";
            } else {
                return;
            }
        } else if (selectedCatalog.equals("imagingExamination")) {
        	// An imaging send to a WeChat patient skips the server and shares the product page
        	// directly, using the product name and page link for the card.
        	Medicine medicine = imagingList.get(imagingExamPos);
            drugId = medicine.getDrugId();
            drugType = "JC";
            subType = "103";
            hospitalId = doctor.getJcHosId() != null ? (doctor.getJcHosId() + "") : "";
            itemName = medicine.getName();
            if (sendWay!= null && sendWay.equals("weixin")) {
                gotoSharePage(itemName, medicine.getPageUrl());
                return;
            }
        }
        // The request body lists the single item with quantity 1, for example
        // [{"drugId":"42","qty":"1","opt":""}].
        JSONArray jsonArr = new JSONArray();
        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("drugId", drugId);
            itemObj.put("qty", "1");
            itemObj.put("opt", "");
            jsonArr.put(itemObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String alertStr = "确定发送" + itemName + "给患者吗？";
        if (jsonArr.length() > 0) {
            dataJson = jsonArr.toString();
        } else {
            showErrorMsg("请选择" + itemName);
            return;
        }
        // The confirm dialog is used when the recipient was already known. After the picker, the
        // choice itself acts as the confirmation, so onActivityResult passes false.
        if (showDialog) {
            existDialog = new DialogSelect(context, alertStr, "",
                    "确定", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            showLoadingDialog("发送中...");
                            if (selectedCatalog.equals("imagingExamination")) {
                                new SendImagingExamThread().start();
                            } else {
                                new AddPrescriptionThread().start();
                            }
                            break;
                    }
                }
            });
            existDialog.show();
        } else {
            showLoadingDialog("发送中...");
            if (selectedCatalog.equals("imagingExamination")) {
                new SendImagingExamThread().start();
            } else {
                new AddPrescriptionThread().start();
            }
        }
        
    }
    
    /**
     * On ACK, keeps the prescription id and order number that gotoSharePage needs for the link and
     * the mini program path. WeChat recipients then receive the card. App recipients see a toast
     * and, when this screen was opened from chat, return to it.
     */
    private void afterSendSheetsSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String errorMsg = jsonObj.getString("errorMsg");
            String error_code = jsonObj.getString("errorCode");
            if (error_code.equals("ACK")) {
                if (jsonObj.has("patientPrescriptionId")) {
                    newPrescriptionId = jsonObj.getString("patientPrescriptionId");
                }
                if (jsonObj.has("orderNo")) {
                    orderNo = jsonObj.getString("orderNo");
                }
                if (sendWay != null && sendWay.equals("weixin")) {
                    gotoSharePage("", "");
                } else {
                    Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
                    backToChatView();
                }
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts only when opened from Chat. CLEAR_TOP brings back the chat screen for this patient,
     * removing the screens above it, and this screen finishes. From any other entry the user stays
     * here.
     */
    private void backToChatView() {
        if (UtilString.isNotBlank(entryClass) && entryClass.equals("Chat")) {
            Intent intent = new Intent();
            intent.putExtra("userId", patientAccountNo);
            intent.setClass(this, ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Shows the server message. On ACK, it also clears the pending package name and every sheet
     * selection, then reloads the package list so the new package appears.
     */
    private void afterSavePackageSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String error_code = jsonObj.getString("errorCode");
            String errorMsg = jsonObj.getString("errorMsg");
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            if (error_code != null && error_code.equals("ACK")) {
                packageName = "";
                for(int m=0;m<detailList.size();m++){
                    DoctorInquirySheet item = detailList.get(m);
                    item.setSelected(null);
                }
                mAdapter.notifyDataSetChanged();
                new GetSheetPackageThread().start();
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * On ACK, rebuilds imagingList from data. items is kept as a raw JSONArray for the adapter to
     * read labelled lines from, and a missing supplier address becomes an empty string.
     */
    private void afterGetImagingExamSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String error_code = jsonObj.getString("errorCode");
            String errorMsg = jsonObj.getString("errorMsg");
            if (error_code != null && error_code.equals("ACK")) {
                JSONArray drugs = jsonObj.getJSONArray("data");
                imagingList.clear();
                for (int m = 0; m < drugs.length(); m++) {
                    JSONObject jsonM = drugs.getJSONObject(m);
                    Medicine item = new Medicine();
                    item.setDrugId(jsonM.getString("drugId"));
                    item.setName(jsonM.getString("name"));
                    item.setPic(JsonUtil.getJsonStr(jsonM, "pic"));
                    item.setUnitPrice(JsonUtil.getJsonDouble(jsonM, "unitPrice"));
                    item.setPageUrl(JsonUtil.getJsonStr(jsonM, "pageUrl"));
                    if(jsonM.has("items")){
                        item.setDrugInfoItems(jsonM.getJSONArray("items"));
                    }
                    if (jsonM.has("supplier")) {
                        JSONObject sObj = jsonM.getJSONObject("supplier");
                        String address = JsonUtil.getJsonStr(sObj, "address");
                        item.setAddress(address != null ? address : "");
                    }
                    imagingList.add(item);
                }
                imageExamAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On ACK, reloads the packages so the deleted one disappears.
     */
    private void afterDelSheetPackageSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String error_code = jsonObj.getString("errorCode");
            String errorMsg = jsonObj.getString("errorMsg");
            if (error_code != null && error_code.equals("ACK")) {
                new GetSheetPackageThread().start();
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the server's message whatever the error code, then returns to chat when this screen
     * was opened from it.
     */
    private void afterSendImagingExamSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String error_code = jsonObj.getString("errorCode");
            String errorMsg = jsonObj.getString("errorMsg");
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
        backToChatView();
    }

    /**
     * On ACK, reloads the common sheets so the deleted sheet disappears.
     */
    private void afterDelDoctorInquirySheetSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String error_code = jsonObj.getString("errorCode");
            String errorMsg = jsonObj.getString("errorMsg");
            if (error_code != null && error_code.equals("ACK")) {
                new GetDoctorSheetsThread().start();
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    // 分享到微信小程序
    private void gotoSharePage(String itemName, String itemPageUrl) {
        // Builds a WeChat mini program card and sends it to a chat session. ZL, JC 101 and JC 102
        // open an order page with the orderNo from the last send. JC 103 opens the exam detail
        // page with the hospital, drug and doctor ids, and uses the product's own page as the
        // link. webpageUrl is the SDK's fallback page for clients that cannot open mini programs.
        pageUrl = "https://m.medservice.example/p/" + newPrescriptionId;
        String path;
        int thumbResId;
        String title;
        if (drugType.equals("ZL")) {
            path = "pages/medicalService/medicalServiceSheetDetail/medicalServiceSheetDetail?orderNo=" + orderNo;
            thumbResId = R.raw.med_service_share;
            title = "医生发来一份医疗服务单";
        } else if (drugType.equals("JC")) {
            if (subType.equals("101")) {
                path = "pages/medicalService/sheetOrder/sheetOrder?orderNo=" + orderNo;
                thumbResId = R.raw.weixin_share_sheet;
                title = "医生发来一份问诊量表";
            } else if (subType.equals("102")) {
                path = "pages/medicalService/geneticOrder/geneticOrder?orderNo=" + orderNo;
                thumbResId = R.raw.weixin_share_genetic_testing;
                title = "医生发来一份基因检测产品";
            } else if (subType.equals("103")) {
                path = "pages/medicalService/examination/examinationDetail/index?hospitalId=" + hospitalId + "&drugId="
                        + drugId + "&doctorId=" + doctor.getDoctorId();
                title = "医生发来一份" + itemName;
                pageUrl = itemPageUrl;
                thumbResId = R.raw.weixin_share_imaging_exam;
            } else {
                thumbResId = -1;
                path = "";
                title = "";
            }
        } else {
            thumbResId = -1;
            path = "";
            title = "";
        }
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = pageUrl;
        miniProgram.userName = "YOUR_MINI_PROGRAM_ID";
        miniProgram.path = path;
        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;
        msg.description = "";
        // The thumbnail is read from the chosen raw resource and converted to bytes for the
        // message.
        InputStream is = context.getResources().openRawResource(thumbResId);
        msg.thumbData = UtilString.bmpToByteArray(new BitmapDrawable(context.getResources(), is).getBitmap(), true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Gives each request its own transaction string built from the current time.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        weixinAPI.sendReq(req);
    }

    /**
     * Appends the current millisecond time to the type, for example webpage followed by the
     * millis, so each request gets a distinct id. A null type gives just the time.
     */
    private String buildTransaction(String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Posts the send request synchronously off the main thread. It reads the shared fields when it
     * runs, so sendMultiSheets must finish setting drugId, drugType, subType and dataJson first.
     * The reply goes to afterSendSheetsSuccess; any exception becomes a failure message with its
     * own text.
     */
    private class AddPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/addPrescriptionV2.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", accountNo);
                // Missing patient details are sent as empty strings so every key is present in the
                // request.
                params.put("patientAccountNo", sendedPatientAccountNo != null ? sendedPatientAccountNo : "");
                params.put("mobile", mobile != null ? mobile : "");
                params.put("fullName", fullName != null ? fullName : "");
                params.put("sex", sex != null ? sex : "");
                params.put("age", age != null ? age : "");
                params.put("ageUnit", ageUnit != null ? ageUnit : "");
                params.put("marriage", marriage != null ? marriage : "");
                params.put("actualPatientId", actualPatientId != null ? actualPatientId : "");
                params.put("qty", "1");
                params.put("memo", "");
                params.put("drugType", drugType);
                params.put("subType", subType != null ? subType : "");
                params.put("dataJson", dataJson);

                // Group data is added only for group conversations, marked by a non-blank
                // groupType.
                if (UtilString.isNotBlank(groupType)) {
                    params.put("groupType", groupType);
                    params.put("groupNo", groupNo);
                    params.put("groupName", groupName);
                }

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                Log.e("请求返回", resultJsonStr);
                Message msg = handler.obtainMessage(SEND_MULTIL_SHEETS_OK);
                Bundle b = new Bundle();
                b.putString("resultJsonStr", resultJsonStr);
                msg.setData(b);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(GET_DATA_FAILURE);
                Bundle b = new Bundle();
                b.putString("errorMsg", "网络异常,请稍后再试");
                msg.setData(b);
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * Sends the imaging product with the doctor's jcHosId as hospitalId.
     * afterSendImagingExamSuccess shows the reply only as a toast.
     */
    private class SendImagingExamThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/sendJCProductInfo.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("patientAccountNo", sendedPatientAccountNo != null ? sendedPatientAccountNo : "");
                params.put("drugId", drugId);
                params.put("hospitalId", jcHosId + "");
                if (UtilString.isNotBlank(groupType)) {
                    params.put("groupType", groupType);
                    params.put("groupNo", groupNo);
                    params.put("groupName", groupName);
                }

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                Log.e("请求返回", resultJsonStr);
                Message msg = handler.obtainMessage(SEND_IMAGING_EXAM_OK);
                Bundle b = new Bundle();
                b.putString("resultJsonStr", resultJsonStr);
                msg.setData(b);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(GET_DATA_FAILURE);
                Bundle b = new Bundle();
                b.putString("errorMsg", "网络异常,请稍后再试");
                msg.setData(b);
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * Loads the doctor's common sheets. A null reply or an exception falls through to
     * GET_DATA_SUCCESS, which only closes the loading dialog without a message.
     */
    private class GetDoctorSheetsThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/getCommonInquirySheetsV2.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(GET_DOCTOR_SHEET_OK);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(GET_DATA_SUCCESS);
            super.run();
        }
    }

    /**
     * Loads the department catalogs, with no parent id. The reply fills sheetCatalogList through
     * afterLoadCatalogSuccess.
     */
    private class GetCatalogsThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/getInquirySheetCatalogs.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(GET_CATALOG_OK);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(GET_DATA_SUCCESS);
            super.run();
        }
    }

    /**
     * Loads the doctor's sheet packages for tab 1. It is also rerun after a save or delete
     * succeeds.
     */
    private class GetSheetPackageThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/getDoctorSheetPackageList.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(GET_DOCTOR_SHEET_PACKAGE_OK);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(GET_DATA_SUCCESS);
            super.run();
        }
    }

    /**
     * Loads the imaging products offered by the doctor's imaging hospital, jcHosId.
     */
    private class GetMedicalImagingExaminationListThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/getMedicalImagingExaminationList.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                params.put("hospitalId", jcHosId+"");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(GET_IMAGING_EXAM_OK);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(GET_DATA_SUCCESS);
            super.run();
        }
    }

    /**
     * Saves dataJson under packageName. The main thread sets both before start, in
     * saveSheetPackage and the name dialog.
     */
    private class SaveSheetPackageThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/saveDoctorSheetPackages.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                params.put("packageName", packageName);
                params.put("dataJson", dataJson);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(GET_DOCTOR_SHEET_PACKAGE_OK_ADD);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(GET_DATA_SUCCESS);
            super.run();
        }
    }

    /**
     * Deletes the package in packageId. On failure it posts nothing, so an error leaves the list
     * as it was and shows no message.
     */
    private class delDoctorSheetPackageThead extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/delDoctorSheetPackage.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                params.put("packageId", packageId + "");

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(DEL_SHEET_PACKAGE_OK);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Deletes the sheet in sheetId. On success, afterDelDoctorInquirySheetSuccess reloads the
     * list; on failure nothing is posted.
     */
    private class delDoctorInquirySheetThead extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/delDoctorInquirySheet.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                params.put("sheetId", sheetId + "");

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(DEL_DOCTOR_INQUIRY_SHEET_OK);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Sheet packages shown on tab 1. Click and context menu positions index it.
     */
    private List<DrugPackage> packageList = new ArrayList<>();
    private MultiAdapter multiAdapter;
    private String packageId;

    /**
     * Tapping a package opens its detail screen as request 27 with the package and patient
     * details. Context menu registration enables long-press delete.
     */
    private void initSheetMultiView() {
        multiAdapter = new MultiAdapter(context, packageList);
        multiListView.setAdapter(multiAdapter);
        multiListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                DrugPackage item = packageList.get(position);
                intent.setClass(DoctorMedicalServiceActivity.this, DoctorInquirySheetPackageActivity.class);
                intent.putExtra("entryClass", entryClass != null ? entryClass : "");
                intent.putExtra("patientAccountNo", patientAccountNo);
                intent.putExtra("drugPackage", item);
                intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
                intent.putExtra("fullName", fullName);
                intent.putExtra("sex", sex);
                intent.putExtra("age", age);
                intent.putExtra("marriage", marriage);
                startActivityForResult(intent, 27);
            }
        });
        registerForContextMenu(multiListView);
    }

    /**
     * On ACK, rebuilds packageList with Gson. An empty list shows the hint and hides the panes;
     * otherwise changeSheetMenu brings the package pane back.
     */
    private void afterLoadPackageSuccess(String resultJsonStr) {
        Log.e("sheet url", resultJsonStr);
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String error_code = jsonObj.getString("errorCode");
            String errorMsg = jsonObj.getString("errorMsg");
            if (error_code != null && error_code.equals("ACK")) {
                packageList.clear();
                JSONArray pList = jsonObj.getJSONArray("data");
                if (pList != null && pList.length() > 0) {
                    for (int m = 0; m < pList.length(); m++) {
                        JSONObject jsonM = pList.getJSONObject(m);
                        DrugPackage item = new Gson().fromJson(jsonM.toString(), DrugPackage.class);
                        packageList.add(item);
                    }
                }
                multiAdapter.notifyDataSetChanged();
                if(packageList != null && packageList.size() <= 0){
                    emptyLL.setVisibility(View.VISIBLE);
                    emptyTV.setText("暂无量表组合，请到单个常用量表中添加");
                    hideSheetView();
                } else {
                    emptyLL.setVisibility(View.GONE);
                    emptyTV.setText("");
                    changeSheetMenu();
                }
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    // 量表组合
    private class MultiAdapter extends BaseAdapter {
        /**
         * Shows each package's name and its total price cut to a whole number, for example 59.9
         * shows ¥59. A null total hides the price view.
         */
        private LayoutInflater inflater;
        private List<DrugPackage> balanceList;

        MultiAdapter(Context context, List<DrugPackage> list) {
            inflater = LayoutInflater.from(context);
            balanceList = list;
        }

        public int getCount() {
            if (balanceList != null) {
                return balanceList.size();
            } else {
                return 0;
            }
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int i, View convertView, ViewGroup parent) {
            // Rows are recycled through the holder, so each field set for one item must be reset
            // for the next, as the price branch does.
            DetailViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.adapter_doctor_inquiry_sheet_list, null);
                holder = new DetailViewHolder();
                holder.nameTV = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.priceTV = (TextView) convertView
                        .findViewById(R.id.tv_price);
                convertView.setTag(holder);
            } else {
                holder = (DetailViewHolder) convertView.getTag();
            }
            DrugPackage item = balanceList.get(i);
            if (item != null) {
                holder.nameTV.setText(item.getName());
                if (item.getTotalPrice() != null) {
                    holder.priceTV.setText("¥" + item.getTotalPrice()
                            .intValue());
                    holder.priceTV.setVisibility(View.VISIBLE);
                } else {
                    holder.priceTV.setText("");
                    holder.priceTV.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Shared by MultiAdapter and SheetDetailAdapter; MultiAdapter fills only the name and price
     * fields.
     */
    class DetailViewHolder {
        TextView nameTV;
        TextView sendTV;
        TextView priceTV;
        RelativeLayout checkRL;
        ImageView checkIV;
    }

	/**
	 * Tapping an exam opens its send screen with the product page, id and name and the doctor's
	 * hospital id. This start does not wait for a result.
	 */
	private void initImagingExamView() {
        imageExamAdapter = new ImagingExamAdapter(context, imagingList);
        imagingExamLV.setAdapter(imageExamAdapter);
        imagingExamLV.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                Medicine medicine = imagingList.get(position);
                intent.setClass(DoctorMedicalServiceActivity.this, ImagingExamSendActivity.class);
                intent.putExtra("patientAccountNo", patientAccountNo);
                intent.putExtra("entryClass", entryClass != null ? entryClass : "");
                intent.putExtra("pageUrl", medicine.getPageUrl());
                intent.putExtra("drugId", medicine.getDrugId());
                intent.putExtra("itemName", medicine.getName());
                intent.putExtra("hospitalId", jcHosId != null ? ("" + jcHosId) : "");
                startActivity(intent);
            }
        });
    }

    // 单个问诊表
    private class DetailAdapter extends BaseAdapter {
        /**
         * Title-only sheet rows, recycling each row through a ViewHolder.
         */
        private LayoutInflater inflater;
        private List<DoctorInquirySheet> balanceList;

        DetailAdapter(Context context, List<DoctorInquirySheet> list) {
            inflater = LayoutInflater.from(context);
            balanceList = list;
        }

        public int getCount() {
            if (balanceList != null) {
                return balanceList.size();
            } else {
                return 0;
            }
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int i, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.adapter_doctor_inquiry_sheet_list, null);
                holder = new ViewHolder();
                holder.nameTV = (TextView) convertView
                        .findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DoctorInquirySheet item = balanceList.get(i);
            if (item != null) {
                holder.nameTV.setText(item.getTitle());
            }
            return convertView;
        }
    }

    // 单个常用量表
    private class SheetDetailAdapter extends BaseAdapter {
        /**
         * Renders a common sheet row with its price, checkbox and send button. The checkbox and
         * send views are retagged with the row index on every bind, because recycled views would
         * otherwise keep an old index for onClick. The checkbox shows only when show is 1, and its
         * icon reflects selected "Y".
         */
        private LayoutInflater inflater;
        private List<DoctorInquirySheet> balanceList;

        SheetDetailAdapter(Context context, List<DoctorInquirySheet> list) {
            inflater = LayoutInflater.from(context);
            balanceList = list;
        }

        public int getCount() {
            if (balanceList != null) {
                return balanceList.size();
            } else {
                return 0;
            }
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int i, View convertView, ViewGroup parent) {
            DetailViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.adapter_sheet_with_checkbox_v2, null);
                holder = new DetailViewHolder();
                holder.nameTV = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.priceTV = (TextView) convertView
                        .findViewById(R.id.tv_price);
                holder.checkRL = (RelativeLayout) convertView
                        .findViewById(R.id.rl_multi_select);
                holder.checkIV = (ImageView) convertView
                        .findViewById(R.id.iv_check);
                holder.sendTV = convertView.findViewById(R.id.tv_send_sheet);
                convertView.setTag(holder);
            } else {
                holder = (DetailViewHolder) convertView.getTag();
            }
            DoctorInquirySheet sheet = balanceList.get(i);
            if (sheet != null) {
                holder.nameTV.setText(sheet.getTitle());
                if (sheet.getUnitPrice() != null) {
                    // The price is cut to a whole number, for example 25.8 shows ¥25.
                    holder.priceTV.setText("¥" + sheet.getUnitPrice()
                            .intValue());
                    holder.priceTV.setVisibility(View.VISIBLE);
                } else {
                    holder.priceTV.setText("");
                    holder.priceTV.setVisibility(View.GONE);
                }
                holder.checkRL.setTag(i);
                holder.checkRL.setOnClickListener(DoctorMedicalServiceActivity.this);
                if (sheet.getShow() != null && sheet.getShow()==1) {
                    holder.checkRL.setVisibility(View.VISIBLE);
                } else {
                    holder.checkRL.setVisibility(View.GONE);
                }
                holder.sendTV.setTag(i);
                holder.sendTV.setOnClickListener(DoctorMedicalServiceActivity.this);
                if (UtilString.isNotBlank(sheet.getSelected())
                        && sheet.getSelected().equals("Y")) {
                    holder.checkIV.setImageResource(R.drawable.icon_gou3x);
                } else {
                    holder.checkIV
                            .setImageResource(R.drawable.icon_check_cycle);
                }
            }
            return convertView;
        }
    }

    class ViewHolder {
        TextView nameTV;
    }

    // 输入组合名称
    private void showNameInputDialog(String title, String name) {
        // Confirm stores the entered text in packageName and starts the save only when it is
        // non-blank. A blank name keeps the dialog open and shows a toast.
        dialogInput = new DialogInput(context, title, name, null, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                dialogInput.dismiss();
                                break;
                            case R.id.rl_confirm:
                                packageName = dialogInput.getContent();
                                if (UtilString.isNotBlank(packageName)) {
                                    new SaveSheetPackageThread().start();
                                    dialogInput.dismiss();
                                } else {
                                    Toast.makeText(context, "组合名称不能为空", Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                    }
                });
        // 弹出对话框
        dialogInput.show();
    }

    /**
     * Wires up the tips list and the department catalog list. Tapping a catalog opens its sheet
     * list as request 28, passing the catalog's child count (0 when absent) and group data when
     * present.
     */
    private void initDeptSheetView() {
        adapter = new TipsAdapter(context, expressList);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);
        // 问诊量表目录
        cAdapter = new CatalogAdapter(context, sheetCatalogList);
        catalogsLV.setAdapter(cAdapter);
        catalogsLV.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                DoctorInquirySheetCatalog catalog = sheetCatalogList.get(position);
                intent.setClass(DoctorMedicalServiceActivity.this, DoctorInquirySheetActivity.class);
                intent.putExtra("patientAccountNo", patientAccountNo);
                intent.putExtra("entryClass", entryClass != null ? entryClass : "");
                intent.putExtra("catalogId", catalog.getCatalogId() + "");
                intent.putExtra("catalogName", catalog.getCatalogName() + "");
                intent.putExtra("childNum", catalog.getChildNum() != null ? catalog.getChildNum() : 0);
                if (UtilString.isNotBlank(groupType)) {
                    intent.putExtra("groupNo", groupNo);
                    intent.putExtra("groupType", groupType);
                    intent.putExtra("groupName", groupName);
                }
                startActivityForResult(intent, 28);
            }
        });
    }

    class CatalogViewHolder {
        TextView nameTV;
    }

    /**
     * Lists department catalog names, recycling each row through a CatalogViewHolder.
     */
    private class CatalogAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<DoctorInquirySheetCatalog> balanceList;

        CatalogAdapter(Context context, List<DoctorInquirySheetCatalog> list) {
            inflater = LayoutInflater.from(context);
            balanceList = list;
        }

        public int getCount() {
            if (balanceList != null) {
                return balanceList.size();
            } else {
                return 0;
            }
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int i, View convertView, ViewGroup parent) {
            CatalogViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.adapter_inquiry_sheet_catalog, null);
                holder = new CatalogViewHolder();
                holder.nameTV = (TextView) convertView
                        .findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (CatalogViewHolder) convertView.getTag();
            }
            DoctorInquirySheetCatalog item = balanceList.get(i);
            if (item != null) {
                holder.nameTV.setText(item.getCatalogName());
            }
            return convertView;
        }
    }

    /**
     * Rebuilds sheetCatalogList and refreshes the adapter, so an empty reply clears the shown
     * list.
     */
    private void afterLoadCatalogSuccess(String resultJsonStr) {
        // errorMsg is read only on the failure branch, so an ACK reply does not need to carry it.
        // A tips array, when present, rebuilds the explanation list as well.
        Log.e("sheet url", resultJsonStr);
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String error_code = jsonObj.getString("errorCode");
            if (error_code != null && error_code.equals("ACK")) {
                sheetCatalogList.clear();
                JSONArray cList = jsonObj.getJSONArray("catalogs");
                if (cList != null && cList.length() > 0) {
                    for (int m = 0; m < cList.length(); m++) {
                        JSONObject jsonM = cList.getJSONObject(m);
                        DoctorInquirySheetCatalog item = new Gson().fromJson(jsonM.toString(), DoctorInquirySheetCatalog.class);
                        sheetCatalogList.add(item);
                    }
                }
                cAdapter.notifyDataSetChanged();
                if (jsonObj.has("tips")) {
                    initTipsView(jsonObj.getJSONArray("tips"));
                }
            } else {
                String errorMsg = jsonObj.getString("errorMsg");
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tip rows for TipsAdapter: a heading row flagged as a group, followed by one row per tip.
     */
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
    private TipsAdapter adapter;

    /**
     * Rebuilds the tips, putting a group heading first whenever any tips exist; an empty array
     * leaves the list empty. A tip without a keyword gets an empty one. The list height is then
     * set to fit all rows.
     */
    private void initTipsView(JSONArray tipsArr) {
        try {
            expressList.clear();
            if (tipsArr != null && tipsArr.length() > 0) {

                ExpressInfo info = new ExpressInfo();
                info.setContent("说明：");
                info.setGroup(true);
                expressList.add(info);
                for (int i = 0; i < tipsArr.length(); i++) {
                    JSONObject tipsJSON = tipsArr.getJSONObject(i);
                    String title = tipsJSON.getString("title");
                    String keyword = tipsJSON.has("keyword")?tipsJSON
                            .getString("keyword"):"";
                    ExpressInfo expressInfo = new ExpressInfo();
                    expressInfo.setContent(title != null ? title : "");
                    expressInfo.setGroup(false);
                    expressInfo.setKeyword(keyword);
                    expressList.add(expressInfo);
                }
            }
            adapter.notifyDataSetChanged();
            resetListViewLayout();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes rewardsLV to show every row without scrolling: it measures each row with unspecified
     * specs, sums the heights and adds 150 px. For example, three rows of 120 px give 510 px.
     * Before KitKat, each row counts as 430 px instead of being measured. Margins are 10 px on the
     * sides and bottom and 10 dp on top.
     */
    private void resetListViewLayout() {
        int totalHeight = 0;
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View listViewItem = adapter.getView(i, null, rewardsLV);

                if (listViewItem != null) {
                    listViewItem.measure(0, 0); // 计算子项view的宽高
                    totalHeight += listViewItem.getMeasuredHeight(); // 统计所有子项的总高度
                }
            } else {
                totalHeight += 430;
            }

        }

        ViewGroup.LayoutParams params = rewardsLV.getLayoutParams();
        totalHeight = totalHeight + 150;
        params.height = totalHeight;
        int topMargin = ScreenUtil.dip2px(context, 10);
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, topMargin, 10,
                10);
        rewardsLV.setLayoutParams(params);
    }
    /**创建工作标签TextView
     * @param context
     * @param text
     * @param highLight
     * @return
     */
    public static TextView createWorkTagTextView(Context context, String text,
                                                 String highLight, int size){
        // Builds a wrap-content, centred tag label with its size in points. When highLight occurs
        // in the text, only its first occurrence is coloured: for example, text "Sleep care" with
        // highLight "care" colours characters 6 to 10. A highlight that is not found leaves the
        // text uncoloured.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tvInTip = new TextView(context);
        tvInTip.setLayoutParams(contentParams);
        tvInTip.setTextColor(context.getResources().getColor(R.color.c7));
        tvInTip.setGravity(Gravity.CENTER);
        tvInTip.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
        if (!Util.isEmpty(highLight)) {
            SpannableString ss = new SpannableString(text);
            int keyStart = text.indexOf(highLight);
            if (keyStart >= 0) {
                int keyEnd = keyStart + highLight.length();
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                        Color.parseColor("#3789E8"));
                ss.setSpan(foregroundColorSpan, keyStart, keyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvInTip.setText(ss);
        } else {
            tvInTip.setText(text);
        }
        return tvInTip;
    }
    /**
     * 创建个人标签
     *
     * @param context
     * @param text
     * @param highLight
     * @return
     */
    public static TextView createPriceTagTextView(Context context, String text,
                                                  String highLight, int size) {
        // Highlights the same way as createWorkTagTextView, but the label is 25 dp tall with a
        // grey rounded background, 20 px side padding and a 20 px right margin that spaces
        // adjacent price tags.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                ScreenUtil.dip2px(context, 25));
        TextView tvInTip = new TextView(context);
        contentParams.setMargins(0, 0 ,20, 0);
        tvInTip.setLayoutParams(contentParams);
        tvInTip.setTextColor(context.getResources().getColor(R.color.c7));
        tvInTip.setBackground(context.getResources().getDrawable(R.drawable.button_gray_bg_corner3));
        tvInTip.setGravity(Gravity.CENTER);
        tvInTip.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
        tvInTip.setPadding(20, 0, 20, 0);
        if (!Util.isEmpty(highLight)) {
            SpannableString ss = new SpannableString(text);
            int keyStart = text.indexOf(highLight);
            if (keyStart >= 0) {
                int keyEnd = keyStart + highLight.length();
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                        Color.parseColor("#3789E8"));
                ss.setSpan(foregroundColorSpan, keyStart, keyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tvInTip.setText(ss);
        } else {
            tvInTip.setText(text);
        }
        return tvInTip;
    }

    /**
     * Passes the stored pic value through the application's parseAnanUrl, then loads it with
     * Glide: a 20 percent thumbnail first, full disk caching and a default drug image as the
     * placeholder.
     */
    private void downloadPic(ImageView iv, String pic) {
        String picUrl = MyApplication.getInstance().parseAnanUrl(pic);
        Glide.with(context).load(picUrl).thumbnail(0.2f).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.drug_list_default).into(iv);
    }

    /**
     * Inflates a new row on every call instead of reusing convertView. Work and price tags are
     * appended with addView, so a reused row would keep the previous counselor's tags.
     */
    private class CounselorAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Doctor> mList;
        private Context context;

        CounselorAdapter(Context context, List<Doctor> list) {
            inflater = LayoutInflater.from(context);
            mList = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Doctor getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int i, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.adapter_counselor_list, null);
            TextView nameTV = convertView.findViewById(R.id.tv_name);
            TextView titleTV = convertView.findViewById(R.id.tv_title);
            TextView summaryTV = convertView.findViewById(R.id.tv_summary);
            LinearLayout priceTagsLL = convertView.findViewById(R.id.ll_price_tags);
            LinearLayout workTagsLL = convertView.findViewById(R.id.ll_work_tags);
            ImageView iconIV = convertView.findViewById(R.id.iv_member_icon);
            try {
                Doctor doctor = mList.get(i);
                nameTV.setText(doctor.getName());
                titleTV.setText(doctor.getProfessor());
                String summary = doctor.getSummary();
                summaryTV.setText("擅长：" + UtilString.removeNewLineFlag(UtilString.isBlank(summary) ? "无" : summary));

                List<WorkTagVO> workTags = doctor.getWorkTags();
                // A "|" separator goes between tags but not after the last one, so three tags give
                // two separators.
                if(workTags != null && workTags.size() > 0){
                    try {
                        for(int x=0;x<workTags.size();x++){
                            WorkTagVO workTagVO = workTags.get(x);
                            String tagName = workTagVO.getTagName();
                            String highLight = workTagVO.getHighLight();
                            workTagsLL.addView(createWorkTagTextView(context, tagName, highLight, 12));
                            if(x < workTags.size() - 1){
                                TextView sepTV = new TextView(context);
                                sepTV.setText("|");
                                LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                contentParams.setMargins(10, 0,10, 0);
                                sepTV.setLayoutParams(contentParams);
                                workTagsLL.addView(sepTV);
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                List<WorkTagVO> priceTags = doctor.getPriceTags();
                if(priceTags != null && priceTags.size() > 0) {
                    try {
                        for (WorkTagVO item : priceTags) {
                            String priceName = item.getPriceName();
                            String highLight = item.getHighLight();
                            priceTagsLL.addView(createPriceTagTextView(context, priceName, highLight, 12));
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                String picUrl = MyApplication.getInstance().parseAnanUrl(doctor.getPic());
                // The avatar is circle-cropped, with the doctor icon as the placeholder.
                Glide.with(context).load(picUrl).thumbnail(0.2f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.icon_doctor).into(iconIV);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }


    /**
     * The tag bar is single-select: the tapped tag's name is marked Y, every other tag is cleared,
     * and the counselor list reloads for its id. The all tag sends an empty tagIds. Tapping a
     * counselor opens the detail screen as request 12 with the first price tag's price, or an
     * empty price when there is none.
     */
    private void initCounselorView() {
        doctorTagAdapter = new HorizontalListAdapterV2(context, doctorTagList);
        doctorTagsHL.setAdapter(doctorTagAdapter);
        doctorTagsHL.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OptionVO item = doctorTagList.get(position);
                if (item == null) {
                    return;
                }
                doctorTagId = item.getVal();
                doctorTagName = item.getName();
                for (OptionVO optionVO : doctorTagList) {
                    if (doctorTagName.equals(optionVO.getName())) {
                        optionVO.setSelected("Y");
                    } else {
                        optionVO.setSelected("");
                    }
                }
                doctorTagAdapter.notifyDataSetChanged();
                if (doctorTagName != null && doctorTagName.equals("所有")) {
                    doctorTagName = "";
                    doctorTagId = "";
                }
                new loadDoctorsByTagThread().start();
            }
        });
        counselorAdapter = new CounselorAdapter(this, counselorList);
        counselorLV.setAdapter(counselorAdapter);
        counselorLV.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Doctor item = counselorList.get(i);
                List<WorkTagVO> priceTags = item.getPriceTags();
                String priceStr = "";
                if(priceTags != null && priceTags.size() > 0){
                    try {
                        WorkTagVO workTagVO = priceTags.get(0);
                        priceStr = workTagVO.getPrice();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
                Intent intent = new Intent();
                intent.setClass(context, CounselorDetailActivity.class);
                intent.putExtra("entryClass", entryClass != null ? entryClass : "");
                intent.putExtra("patientAccountNo", patientAccountNo);
                intent.putExtra("doctorId", item.getDoctorId());
                intent.putExtra("doctorAccountNo",item.getAccountNo());
                intent.putExtra("unitPrice",priceStr);
                intent.putExtra("pageUrl", item.getPageUrl());
                startActivityForResult(intent, 12);

            }
        });
    }

    /**
     * The tag bar is multi-select. Tapping all selects only it and clears the filter. Tapping
     * another tag clears all, toggles that tag and joins the selected names with commas. For
     * example, with tags all, A and B: tapping A gives "A", then B gives "A,B", then A again gives
     * "B". loadSpecialDrugsThread sends the joined string as drugName.
     */
    private void initSpecialDrugView(){
        comTagAdapter = new HorizontalListAdapterV2(context, comTagList);
        comTagHL.setAdapter(comTagAdapter);
        comTagHL.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                OptionVO item = comTagList.get(i);
                if (item == null) {
                    return;
                }

                efficacyName = item.getName();
                if (efficacyName.equals("所有")) {
                    for (OptionVO optionVO : comTagList) {
                        if (optionVO.getName().equals("所有")) {
                            optionVO.setSelected("Y");
                        } else {
                            optionVO.setSelected("");
                        }
                    }
                    efficacyName = "";
                    comTagAdapter.notifyDataSetChanged();
                } else {
                    for (OptionVO optionVO : comTagList) {
                        if (optionVO.getName().equals("所有")) {
                            optionVO.setSelected("");
                        }
                        if (optionVO.getName().equals(efficacyName)) {
                            if (optionVO.getSelected() != null && optionVO.getSelected().equals("Y")) {
                                optionVO.setSelected("");
                            } else {
                                optionVO.setSelected("Y");
                            }
                        }
                    }
                    comTagAdapter.notifyDataSetChanged();
                    efficacyName = "";
                    for (OptionVO optionVO : comTagList) {
                        if (optionVO.getSelected() != null && optionVO.getSelected().equals("Y")) {
                            if (efficacyName.equals("")) {
                                efficacyName = optionVO.getName();
                            } else {
                                efficacyName += "," + optionVO.getName();
                            }
                        }
                    }
                }

                if (efficacyName != null && efficacyName.equals("所有")) {
                    efficacyName = "";
                }
                new loadSpecialDrugsThread().start();
            }
        });

        comAdapter = new DrugBuyAdapter(this, comDrugList);
        comDrugLV.setAdapter(comAdapter);
        comDrugLV.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int
                    i, long l) {
                // Stores the product's id, price, page and name in fields, which
                // gotoGeneticTesting reads to fill its intent.
                Medicine medicine = comDrugList.get(i);
                drugId = medicine.getDrugId();
                unitPrice = ""+medicine.getUnitPrice();
                pageUrl = medicine.getPageUrl();
                drugName = medicine.getName();
                gotoGeneticTesting();
            }
        });
    }

    /**
     * Null patient details become empty strings. Group data is forwarded only for the assistant
     * group type, whereas the other detail screens forward it for any non-blank type.
     */
    private void gotoGeneticTesting() {
        Intent intent = new Intent();
        intent.setClass(context, SpecialDrugDetailActivity.class);
        intent.putExtra("entryClass", entryClass);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("actualPatientId", actualPatientId == null ? "" : actualPatientId);
        intent.putExtra("fullName", fullName == null ? "" : fullName);
        intent.putExtra("sex", sex == null ? "" : sex);
        intent.putExtra("age", age == null ? "" : age);
        intent.putExtra("marriage", marriage == null ? "" : marriage);
        intent.putExtra("title", drugName);
        intent.putExtra("drugId", drugId);
        intent.putExtra("unitPrice", unitPrice);
        intent.putExtra("pageUrl", pageUrl);
        if (groupType!= null && groupType.equals("assistant")) {
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }
        startActivity(intent);
    }

    /**
     * Inflates a fresh row per call. The price drops a trailing .0, so 300.0 shows 300元 and 299.5
     * stays 299.5元. Labelled lines from items fill the hospital level and machine fields; a
     * hospital level line replaces the spec text set just before it.
     */
    private class ImagingExamAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Medicine> mList;
        private Context context;

        ImagingExamAdapter(Context context, List<Medicine> list) {
            inflater = LayoutInflater.from(context);
            mList = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Medicine getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int i, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.adapter_imaging_exam_list, null);
            TextView nameTV = convertView.findViewById(R.id.name);
            TextView formatTV = convertView.findViewById(R.id.format);
            TextView hosLevelTV = convertView.findViewById(R.id.tv_hos_level);
            TextView machineTV = convertView.findViewById(R.id.tv_machine);
            TextView addressTV = convertView.findViewById(R.id.tv_address);
            ImageView iconIV = convertView.findViewById(R.id.iv_member_icon);
            TextView sendTV = convertView.findViewById(R.id.tv_send_imaging_exam);
            try {
                Medicine medicine = mList.get(i);
                nameTV.setText(medicine.getName());
                String unitPriceStr = medicine.getUnitPrice() + "";
                unitPriceStr = unitPriceStr != null && unitPriceStr.endsWith(".0") ? unitPriceStr
                        .substring(0, unitPriceStr.indexOf(".0")) : unitPriceStr;
                formatTV.setText(unitPriceStr + "元");
                hosLevelTV.setText(medicine.getSpec());
                sendTV.setTag(i);
                sendTV.setOnClickListener(DoctorMedicalServiceActivity.this);
                downloadPic(iconIV, medicine.getPic());

                JSONArray pArray = medicine.getDrugInfoItems();
                if(pArray != null){
                    for(int m=0;m<pArray.length();m++){
                        JSONObject jsonM = pArray.getJSONObject(m);
                        String itemName = JsonUtil.getJsonStr(jsonM, "itemName");
                        String itemDesc = JsonUtil.getJsonStr(jsonM, "itemDesc");
                        itemName = itemName == null ? "" : itemName;
                        itemDesc = itemDesc == null ? "" : itemDesc;
                        String line = itemName + "：" + itemDesc;
                        if(itemName.equals("医院等级")){
                            hosLevelTV.setText(line);
                        } else if(itemName.equals("机器型号")){
                            machineTV.setText(line);
                        }
                    }
                }

                String address = medicine.getAddress();
                addressTV.setText("医院地址：" + (address != null ? address : ""));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Inflates a fresh row per call. It shows a genetic-test product with its trimmed price, spec,
     * image, star rating and a send button tagged with the row index.
     */
    private class DrugBuyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Medicine> mList;
        private Context context;

        DrugBuyAdapter(Context context, List<Medicine> list) {
            inflater = LayoutInflater.from(context);
            mList = list;
            this.context = context;

        }

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Medicine getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int i, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.adapter_special_drug_list, null);
            TextView nameTV = convertView.findViewById(R.id.name);
            TextView formatTV = convertView.findViewById(R.id.format);
            TextView specTV = convertView.findViewById(R.id.tv_spec);
            ImageView iconIV = convertView.findViewById(R.id.iv_member_icon);
            TextView chatTV = convertView.findViewById(R.id.tv_startchat);
            ImageView star1IV = convertView.findViewById(R.id.iv_star1);
            ImageView star2IV = convertView.findViewById(R.id.iv_star2);
            ImageView star3IV = convertView.findViewById(R.id.iv_star3);
            ImageView star4IV = convertView.findViewById(R.id.iv_star4);
            ImageView star5IV = convertView.findViewById(R.id.iv_star5);
            LinearLayout starsLL = convertView.findViewById(R.id.ll_stars);


            try {
                Medicine medicine = mList.get(i);
                nameTV.setText(medicine.getName());
                String unitPriceStr = medicine.getUnitPrice() + "";
                unitPriceStr = unitPriceStr != null && unitPriceStr.endsWith(".0") ? unitPriceStr
                        .substring(0, unitPriceStr.indexOf(".0")) : unitPriceStr;
                formatTV.setText(unitPriceStr + "元");
                specTV.setText(medicine.getSpec());
                chatTV.setTag(i);
                chatTV.setOnClickListener(DoctorMedicalServiceActivity.this);
                downloadPic(iconIV, medicine.getPic());
                // The rating is treated as 0 when null, capped at 5, and split into whole stars
                // and a fraction. For example, 3.5 gives three full stars, a half star in slot 4
                // and slot 5 hidden. 1.3 shows one star, because the one-star case needs a
                // fraction of at least 0.5. 0 hides the whole row, and 6 is capped to five full
                // stars.
                Double starV = medicine.getStarV2();
                if (starV == null) {
                    starV = 0.0;
                }
                if (starV > 5) {
                    starV = 5.0;
                }
                Integer fullStar = starV.intValue();
                Double halfStar = starV - fullStar.intValue() * 1.0;
                if (starV == null) {
                    fullStar = 0;
                }

                if (fullStar >= 0) {
                    starsLL.setVisibility(View.VISIBLE);
                    // All five icons start as full stars, so each branch below only has to hide
                    // slots or swap one slot to a half star.
                    star5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    //设置5个星
                    if (fullStar == 5) {
                        star5IV.setVisibility(View.VISIBLE);
                        star4IV.setVisibility(View.VISIBLE);
                        star3IV.setVisibility(View.VISIBLE);
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (fullStar == 4) {
                        star5IV.setVisibility(View.INVISIBLE);
                        if (halfStar <= 0.0) {
                            star5IV.setVisibility(View.INVISIBLE);
                        } else {
                            star5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star5IV.setVisibility(View.VISIBLE);
                        }
                        star4IV.setVisibility(View.VISIBLE);
                        star3IV.setVisibility(View.VISIBLE);
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (fullStar == 3) {
                        star5IV.setVisibility(View.INVISIBLE);

                        if (halfStar <= 0.0) {
                            star4IV.setVisibility(View.INVISIBLE);
                        } else {
                            star4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star4IV.setVisibility(View.VISIBLE);
                        }

                        star3IV.setVisibility(View.VISIBLE);
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (fullStar == 2) {
                        star5IV.setVisibility(View.INVISIBLE);
                        star4IV.setVisibility(View.INVISIBLE);

                        if (halfStar <= 0.0) {
                            star3IV.setVisibility(View.INVISIBLE);
                        } else {
                            star3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star3IV.setVisibility(View.VISIBLE);
                        }

                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (fullStar == 1) {
                        star5IV.setVisibility(View.INVISIBLE);
                        star4IV.setVisibility(View.INVISIBLE);
                        star3IV.setVisibility(View.INVISIBLE);
                        if (halfStar < 0.5) {
                            star2IV.setVisibility(View.INVISIBLE);
                            star1IV.setVisibility(View.VISIBLE);
                        } else {
                            star2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star2IV.setVisibility(View.VISIBLE);
                            star1IV.setVisibility(View.VISIBLE);
                        }
                    } else if (fullStar == 0) {
                        star5IV.setVisibility(View.INVISIBLE);
                        star4IV.setVisibility(View.INVISIBLE);
                        star3IV.setVisibility(View.INVISIBLE);
                        star2IV.setVisibility(View.INVISIBLE);
                        if (halfStar <= 0.0) {
                            starsLL.setVisibility(View.INVISIBLE);
                        } else {
                            star1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star1IV.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    starsLL.setVisibility(View.INVISIBLE);
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Loads counselors for the current tag id, which is empty for all. An empty reply or an
     * exception posts GET_DATA_FAILURE, which shows the generic network toast.
     */
    private class loadDoctorsByTagThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/getPsychologicalCounselorList.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("tagIds", doctorTagId != null ? doctorTagId : "");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(GET_PC_DOCTORS_OK);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(GET_DATA_FAILURE);
            super.run();
        }
    }

    /**
     * Loads the counselor tag bar. An empty reply or an exception posts GET_DATA_FAILURE.
     */
    private class loadDoctorTagsThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/getSearchAvailDoctorTags.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(GET_PC_DRUG_TAGS_OK);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(GET_DATA_FAILURE);
            super.run();
        }
    }

    /**
     * Loads genetic-test products filtered by the joined tag names in efficacyName.
     */
    private class loadSpecialDrugsThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/getJCDrugs.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("drugName", efficacyName!= null ? efficacyName : "");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(POP_DRUGS);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(GET_DATA_FAILURE);
            super.run();
        }
    }

    // 获取检测标签
    private class getDrugTagsThread extends Thread {
        /**
         * Loads the genetic-test tag names. The reply goes to parseDrugTagsSuccess; failure posts
         * GET_DATA_FAILURE.
         */
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/getJCSearchTags.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(GET_DRUG_TAGS_OK);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(GET_DATA_FAILURE);
            super.run();
        }
    }

    /**
     * On ACK with tags, rebuilds the bar as the preselected all entry followed by one entry per
     * tag name. An ACK with no tags leaves the bar empty. That case, a non-ACK code and bad JSON
     * all fall through to GET_DATA_FAILURE.
     */
    private void parseDrugTagsSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String errorCode = jsonObj.getString("errorCode");
            if (!Util.isEmpty(errorCode)) {
                if (errorCode.equals("ACK")) {
                    comTagList.clear();
                    JSONArray tagArr = jsonObj.getJSONArray("data");
                    if (tagArr != null && tagArr.length() > 0) {
                        OptionVO item0 = new OptionVO("所有", "", "", "", "");
                        item0.setSelected("Y");
                        comTagList.add(item0);
                        for (int m = 0; m < tagArr.length(); m++) {
                            String tagName = tagArr.getString(m);
                            OptionVO item = new OptionVO(tagName, "", "", "", "");
                            comTagList.add(item);
                        }
                        comTagAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(GET_DATA_FAILURE);
    }

    /**
     * Works like parseDrugTagsSuccess, but each tag is an object whose tagId is passed to the
     * option alongside the name.
     */
    private void parseDoctorTags(String resultJsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String errorCode = jsonObj.getString("errorCode");
            if (!Util.isEmpty(errorCode)) {
                if (errorCode.equals("ACK")) {
                    doctorTagList.clear();
                    JSONArray tagArr = jsonObj.getJSONArray("data");
                    if (tagArr != null && tagArr.length() > 0) {
                        OptionVO item0 = new OptionVO("所有", "", "", "", "");
                        item0.setSelected("Y");
                        doctorTagList.add(item0);
                        for (int m = 0; m < tagArr.length(); m++) {
                            String tagId = tagArr.getJSONObject(m).getString("tagId");
                            String tagName = tagArr.getJSONObject(m).getString(
                                    "tagName");
                            OptionVO item = new OptionVO(tagName, "", tagId, "", "");
                            doctorTagList.add(item);
                        }
                        doctorTagAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(GET_DATA_FAILURE);
    }

    /**
     * On ACK, replaces comDrugList, skipping entries that genMedicine returns as null. A non-ACK
     * code or bad JSON posts GET_DATA_FAILURE.
     */
    private void parsePopDrugs(String resultJsonStr) {
        try {
            hideLoadingDialog();
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String errorCode = jsonObj.getString("errorCode");
            if (!Util.isEmpty(errorCode)) {
                if (errorCode.equals("ACK")) {
                    JSONArray drugs = jsonObj.getJSONArray("drugs");
                    comDrugList.clear();
                    if (drugs != null && drugs.length() > 0) {
                        for (int m = 0; m < drugs.length(); m++) {
                            JSONObject dObj = drugs.getJSONObject(m);
                            Medicine drug = JsonUtil.genMedicine(dObj);
                            if (drug != null) {
                                comDrugList.add(drug);
                            }
                        }
                    }
                    comAdapter.notifyDataSetChanged();
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(GET_DATA_FAILURE);
    }

    /**
     * An ACK with no counselors clears the shown list and still ends in the failure toast.
     */
    private void parseCounselorDoctors(String resultJsonStr) {
        // Each counselor object is mapped to a Doctor with one shared Gson instance. A
        // JsonSyntaxException or JSONException also ends in the failure toast.
        Log.e("parseCounselorDoctors==", resultJsonStr);
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String errorCode = jsonObj.getString("errorCode");
            if (!Util.isEmpty(errorCode)) {
                if (errorCode.equals("ACK")) {
                    counselorList.clear();
                    Gson gson = new Gson();
                    JSONArray doctors = jsonObj.getJSONArray("data");
                    if (doctors != null && doctors.length() > 0) {
                        for (int m = 0; m < doctors.length(); m++) {
                            JSONObject dObj = doctors.getJSONObject(m);
                            Doctor counselor = gson.fromJson(dObj.toString(), Doctor.class);
                            counselorList.add(counselor);
                        }
                        counselorAdapter.notifyDataSetChanged();
                        return;
                    }
                    counselorAdapter.notifyDataSetChanged();
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(GET_DATA_FAILURE);
    }

    /**
     * Loads the doctor's own service items. The settings thread below posts its reply under the
     * same code, and afterGetItemsSuccess tells the two apart only through serviceCurrPage. A
     * failed request posts GET_LIST, which only closes the loading dialog.
     */
    @SuppressWarnings("unused")
    private class loadMyServiceThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/getDoctorSelfMedicalServiceItems.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                Log.e("my==",resultJsonStr);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(UPDATE_DOCTOR_SERVICE_ITEMS);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(GET_LIST);
            Bundle b = new Bundle();
            b.putString("errorMsg", "获取数据失败");
            msg.setData(b);
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * Loads the full settings list for tab 1, handled by the same afterGetItemsSuccess as the
     * own-items list.
     */
    @SuppressWarnings("unused")
    private class loadServiceSettingThread extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/getDoctorMedicalServiceItems.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(UPDATE_DOCTOR_SERVICE_ITEMS);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(GET_LIST);
            Bundle b = new Bundle();
            b.putString("errorMsg", "获取数据失败");
            msg.setData(b);
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * On ACK, rebuilds drugItems. name, drugId, content, description, lookupId and unitPrice must
     * be present or the parse stops at a JSONException; unit and avail are optional. A unitPrice
     * that is not numeric skips setUnitPrice. Each item takes serviceCurrPage as showType, which
     * fixes its row buttons for the tab it was loaded on.
     */
    private void afterGetItemsSuccess(String resultJsonStr){
        if(TextUtils.isEmpty(resultJsonStr)){
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String errorCode = jsonObj.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                drugItems.clear();
                JSONArray drugsArr = jsonObj.getJSONArray("drugs");
                if (drugsArr != null && drugsArr.length() > 0) {
                    for (int m = 0; m < drugsArr.length(); m++) {
                        JSONObject dObj = drugsArr.getJSONObject(m);
                        Drug drug = new Drug();
                        drug.setDrugName(dObj.getString("name"));
                        drug.setDrugId(dObj.getString("drugId"));
                        drug.setSummary(dObj.getString("content"));
                        drug.setDescription(dObj.getString("description"));
                        drug.setLookupId(dObj.getString("lookupId"));
                        if(dObj.has("unit")){
                            drug.setUnit(dObj.getString("unit"));
                        }
                        String priceStr = dObj.getString("unitPrice");
                        if(dObj.has("avail")){
                            drug.setSelected(dObj.getInt("avail"));
                        }
                        try{
                            Double price = Double.valueOf(priceStr);
                            drug.setUnitPrice(price);
                        } catch (Exception e){

                        }
                        drug.setShowType(serviceCurrPage);
                        drugItems.add(drug);
                    }
                }

                serviceItemAdapter.notifyDataSetChanged();
                resetListViewHeightLayout(serviceItemLV, serviceItemAdapter);
                // The empty hint shows only when the reply had no items.
                if (drugItems.size() <= 0) {
                    serviceEmptyLL.setVisibility(View.VISIBLE);
                } else {
                    serviceEmptyLL.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard through the decor view's window token, so it works whichever field has
     * focus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * The adapter holds drugItems itself, so afterGetItemsSuccess only needs to refill the list
     * and notify.
     */
    private void initServiceView() {
        serviceItemAdapter = new ServiceItemAdapter(context, drugItems);
        serviceItemLV.setAdapter(serviceItemAdapter);
    }

    /**
     * Inflates a fresh row per call; the delete, send and edit views are tagged with the row index
     * for onClick. A null price shows -- in grey; otherwise the price shows in red with a trailing
     * .0 dropped, and a blank unit defaults to 次. Delete appears only for items with a drugId. On
     * the settings tab, the send button becomes the set or change price button and the edit button
     * is hidden.
     */
    private class ServiceItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Drug> mList;
        private Context context;

        ServiceItemAdapter(Context context, List<Drug> list) {
            inflater = LayoutInflater.from(context);
            mList = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
        }

        @Override
        public Drug getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getItemViewType(int i) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(final int i, View convertView, ViewGroup parent) {
            convertView = inflater.inflate(R.layout.adapter_service_item_single, null);
            TextView nameTV = convertView.findViewById(R.id.tv_name);
            TextView descTV = convertView.findViewById(R.id.tv_description);
            TextView unitPriceTV = convertView.findViewById(R.id.tv_unit_price);
            TextView unitTV = convertView.findViewById(R.id.tv_unit);
            RelativeLayout priceEditRL = convertView.findViewById(R.id.rl_edit_price);
            RelativeLayout delRL = convertView.findViewById(R.id.rl_del_service);
            TextView sendServiceToPatientTV = convertView.findViewById(R.id.tv_send_service);
            delRL.setTag(i);
            delRL.setOnClickListener(DoctorMedicalServiceActivity.this);
            sendServiceToPatientTV.setTag(i);
            sendServiceToPatientTV.setOnClickListener(DoctorMedicalServiceActivity.this);
            priceEditRL.setTag(i);
            priceEditRL.setOnClickListener(DoctorMedicalServiceActivity.this);
            try {
                Drug item = mList.get(i);
                if(item != null){
                    nameTV.setText(item.getDrugName());
                    descTV.setText(item.getDescription() != null ? item.getDescription() : "");
                    String unit = item.getUnit();
                    unit = UtilString.isBlank(unit) ? "次" : unit;
                    unitTV.setText("元/" + unit);
                    String unitPriceStr = item.getUnitPrice()==null?"--":(item.getUnitPrice() + "");
                    unitPriceStr = unitPriceStr != null && unitPriceStr.endsWith(
                            ".0") ? unitPriceStr.substring(0,
                            unitPriceStr.indexOf(".0")) : unitPriceStr;
                    unitPriceTV.setText("" + unitPriceStr);
                    if(item.getUnitPrice()==null){
                        unitPriceTV.setTextColor(context.getResources().getColor(R.color.gray12));
                        unitTV.setTextColor(context.getResources().getColor(R.color.gray12));
                    } else {
                        unitPriceTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                        unitTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                    }
                    if(UtilString.isNotBlank(item.getDrugId())){
                        delRL.setVisibility(View.VISIBLE);
                    } else {
                        delRL.setVisibility(View.GONE);
                    }
                    if(item.getShowType() != null && item.getShowType() == 1){
                        sendServiceToPatientTV.setText(item.getUnitPrice()!= null ? "修改价格" : "设置价格");
                        priceEditRL.setVisibility(View.GONE);
                    } else {
                        sendServiceToPatientTV.setText("发送给患者");
                        priceEditRL.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Opens the price dialog prefilled with unitPrice, or empty when it is null. Confirm stores
     * the entry in unitPrice and starts the update only when it is non-blank; the dialog closes
     * either way.
     */
    private void gotoSetPrice() {
        if (unitPrice == null) {
            unitPrice = "";
        }
        dialogCustom = new DialogPriceInput(context, "设置价格", unitPrice +"", "", null, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                dialogCustom.dismiss();
                                break;
                            case R.id.rl_confirm:
                                unitPrice = dialogCustom.getContent();
                                if (UtilString.isNotBlank(unitPrice)) {
                                    new updateMedServiceItemPriceThead().start();
                                } else {
                                    Toast.makeText(context, "未设置价格",
                                            Toast.LENGTH_SHORT).show();
                                }
                                dialogCustom.dismiss();
                                break;
                        }
                    }
                });
        dialogCustom.show();
    }

    /**
     * Updates one service item by drugId and itemId, adding price only when unitPrice is
     * non-blank; delServiceItem relies on this by clearing it first. Nothing is posted on failure.
     */
    private class updateMedServiceItemPriceThead extends Thread {
        @Override
        public void run() {
            try {
                String url = "https://m.medservice.example/gateway/updateDoctorSelfMedicalServiceItems.action";
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor");
                params.put("drugId", drugId != null ? drugId : "");
                params.put("itemId", itemId != null ? itemId : "");
                if(UtilString.isNotBlank(unitPrice)){
                    params.put("price", unitPrice);
                }
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(UPDATE_DOCTOR_SERVICE_ITEMS_OK);
                    Bundle b = new Bundle();
                    b.putString("resultJsonStr", resultJsonStr);
                    msg.setData(b);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * On ACK, reloads the open service tab so the new price or the removal shows. The server's
     * errorMsg is shown in both cases; when the reply cannot be parsed, a fixed failure message is
     * shown instead.
     */
    private void afterUpdateServiceItemSuccess(String resultJsonStr) {
        if(TextUtils.isEmpty(resultJsonStr)){
            return;
        }
        String errorMsg = "";
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            String error_code = jsonObj.getString("errorCode");
            errorMsg = jsonObj.getString("errorMsg");
            if (!Util.isEmpty(error_code) && error_code.equals("ACK")) {
                if(serviceCurrPage == 0){
                    loadMyService();
                } else {
                    loadServiceSetting();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "设置失败，请与好医助理联系！";
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }
}
