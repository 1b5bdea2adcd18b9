/*
 * Lets a doctor browse patent drugs (drugType ZCY) across four tabs and a search mode, build a
 * cart of quantities, and then either pass that cart on to the prescription flow or save it as a
 * named common prescription. Every network call runs in its own Thread subclass, which posts form
 * fields with WebRequestUtils.synPost and hands the JSON reply to MyHandler under a numeric
 * message code; the handler runs on the UI thread and dispatches to parse and refresh methods.
 * Four display lists (comDrugList, cyDrugList, recomDrugList, promotDrugList) and the cart
 * mMedicineCar hold Medicine objects matched by drugId. Quantities are copied between them after
 * each change, and syncCarQtyToAll copies the cart's values onto the lists. Cart changes end in
 * message 102, which asks the server for the priced total again. The done button checks stock,
 * asks the server about discount changes, and only then builds the outgoing drug list.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvonor.doctor.adapter.CatalogAdapter;
import com.cyvonor.doctor.adapter.CatalogGridAdapter;
import com.cyvonor.doctor.adapter.HorizontalListAdapterV2;
import com.cyvonor.doctor.adapter.RecyclerViewListAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.DrugCatalogList;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.MedicineList;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogPriceInput;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Drug;
import com.cyvonor.thirdparty.AddCartAnimation;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.SoftKeyboardStateHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.tencent.mid.util.Util;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the OnClickListener for the row controls built by both inner adapters.
 * Each such view carries the row's quantity EditText as its tag, and that EditText carries the
 * drugId, which is how onClick finds the drug.
 */
public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Root layout given to AddCartAnimation as the container in which the add-to-cart animation
	 * runs toward mBuyIv.
	 */
	@ViewInject(id = R.id.main_rl)
	private RelativeLayout mainRL;
	
	/**
	 * The click attribute names the public click(View) method, so every view injected with it goes
	 * through that method's switch on view id; row buttons go to onClick instead.
	 */
	@ViewInject(click = "click", id = R.id.buy_iv)
	private ImageView mBuyIv;
	
	/**
	 * Cart count badge. initCarNum, plusMedicineQty and minusMedicineQty write it and hide it when
	 * the count is zero.
	 */
	@ViewInject(id = R.id.total_tv)
	private TextView mTotalTV;

	/**
	 * afterCalPrice swaps this layout's params. When discounted items are present it becomes a
	 * 32dp-high box so the struck original price fits; otherwise it takes the full parent height.
	 */
	@ViewInject(id = R.id.rl_total_price)
	private LinearLayout totalPriceRL;
	
    /**
     * Done button, handled by configPrescription.
     */
    @ViewInject(click = "click", id = R.id.done_btn)
    private RelativeLayout mDoneBtn;
	
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	
	@ViewInject(click = "click", id = R.id.tv_gotouse)
	private TextView gotouseTV;
	
	/**
	 * Its Y position is the threshold used by the cart overlay's touch listener in onCreate:
	 * touches below it close the overlay.
	 */
	@ViewInject(id = R.id.rl_header)
	private RelativeLayout headerRL;
	
	@ViewInject(click = "click", id = R.id.tv_clear)
	private TextView clearTV;
	
	@ViewInject(click = "click", id = R.id.tv_close)
	private TextView closeTV;
	
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	
	@ViewInject(click = "click", id = R.id.tv_continue_search)
	private TextView continueSearchTV;
	
	/**
	 * Shows the undiscounted total, struck through by onCreate. It is visible only while
	 * afterCalPrice reports a discounted quantity above zero.
	 */
	@ViewInject(id = R.id.tv_orignal_total_price)
	private TextView oriPriceTV;
	
	@ViewInject(id = R.id.tv_totalprice)
	private TextView totalPriceTV;
	
	@ViewInject(id = R.id.tv_prescription_sumary2)
	private TextView summaryTV;
	
	//显示或隐藏购物车的布局
	@ViewInject(id = R.id.ll_shopping_car)
	private RelativeLayout carLL;
	//购物车相关
	@ViewInject(id = R.id.lv_shopping_car)
	private ListView carLV;
	
	/**
	 * Opens the prescription picker through callPrescription; hidden in common-prescription mode.
	 */
	@ViewInject(click = "click", id = R.id.rl_call_history)
	private RelativeLayout callRL;
	
	//搜索框
	@ViewInject(id=R.id.search_edittext)
	private EditText mSearchET;
	/**
	 * Attached to mSearchET in initView. Each text change restarts the search at page 1.
	 */
	private TextWatcher watcher0;
	
	@ViewInject(id=R.id.tv_call_lab)
	private TextView callLabTV;
	
	// 选择删除的相关控件
	@ViewInject(id = R.id.ll_add_drug)
	private LinearLayout addDrugLL;
	
	//上方药品及图标
	@ViewInject(id = R.id.lv_top1_catalogs)
	private ListView top1LV;
	@ViewInject(id = R.id.gv_top2_catalog)
	private GridView top2GV;
	//底部搜索及常用方药的父布局
	@ViewInject(id = R.id.ll_car_list)
	private LinearLayout carListLL;
	//首页医嘱图标
	@ViewInject(id=R.id.iv_first_icon)
	private ImageView menuIcon1;
	
	//常用分类
	@ViewInject(id = R.id.lv_com_drug)
	private ListView comDrugLV;
	
	//推荐分类
	@ViewInject(id = R.id.lv_recom_drug)
	private PullToRefreshListView recomDrugLV;
	
	//推广分类
	@ViewInject(id = R.id.lv_promot_drug)
	private PullToRefreshListView promotDrugLV;
	
	//常用分类tag列表
	@ViewInject(id = R.id.hl_common_drug_tag)
	private HorizontalListView comTagHL;
	
	
	//出方里的分类
	@ViewInject(id = R.id.ll_catalog)
	private LinearLayout catalogsLL;
	/**
	 * Tag bar for the recommended tab, backed by newsCatalogList through hAdapter, which
	 * initCatalogView sets up.
	 */
	@ViewInject(id = R.id.h_listview)
	private HorizontalListView catalogHoriLV;
	
	/**
	 * Injected from the same view id as searchLLIVS, so both fields refer to one layout.
	 */
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout menuLL;
	
	//药品详情显示的列表
	@ViewInject(id = R.id.lv_cy_drug)
	private PullToRefreshListView cyDrugLV;
	
    /**
     * Holds either department-catalog drugs or search results, depending on searchOpt. parseDrugs
     * appends pages to it.
     */
    private List<Medicine> cyDrugList;
	
    //引入子分类的相关控件
    @ViewInject(id = R.id.rl_sub_catalogs)
    private RelativeLayout subCatalogsRL;
    @ViewInject(id = R.id.recyclerView)
    private RecyclerView subCatalogRV;
    /**
     * Horizontal sub-catalog bar over subCatalogList. The adapter is given the handler, and
     * message 28 with a pos extra reaches selectSubCatalog.
     */
    private RecyclerViewListAdapter subCatalogAdapterV2;
    /**
     * Grid adapter over top2List, the second-level catalogs of the selected top-level catalog.
     */
    private CatalogGridAdapter subCatalogAdapter;

    /**
     * Names of top1List in the same order, so one position indexes both lists.
     */
    private List<String> top1NameList;
	//客户端给定的上方药品分类名称和分类ID
	private List<String> catalogList;
	/**
	 * Catalog sent with department-tab requests. onCreate seeds it from the saved default, and
	 * loadDrugsByCatalog or selectSubCatalog replace it.
	 */
	private String catalogId;
	/**
	 * Selected tab: 0 common drugs, 1 department catalog, 2 hospital-wide recommendations, 3
	 * special price. Most choices of list, adapter and request parameters branch on it.
	 */
	private int currentPage;//当前选中的菜单
	/**
	 * cyDrugsRL and cyDrugRL are injected from the same id, so they name one view.
	 */
	@ViewInject(id = R.id.rl_cy_drug)
	private RelativeLayout cyDrugsRL;
	@ViewInject(id = R.id.rl_cy_drug)
	private RelativeLayout cyDrugRL;

	@ViewInject(id = R.id.rl_promot_drug)
	private RelativeLayout promotDrugRL;
	//常用分类
	@ViewInject(id = R.id.rl_commn_catalog)
	private RelativeLayout comTagRL;
	//常用药品布局
	@ViewInject(id = R.id.rl_common_drug)
	private RelativeLayout comDrugRL;
	
	@ViewInject(id = R.id.rl_recom_drug)
	private RelativeLayout recomDrugRL;
	@ViewInject(click = "click", id = R.id.rl_recom_catalog)
	private RelativeLayout recomCatalogRL;
	
	/**
	 * Each adapter keeps the list reference it was given. Parse methods therefore change the list
	 * in place and then only need notifyDataSetChanged.
	 */
	private DrugBuyAdapter comAdapter;//查询常用方药
	private DrugBuyAdapter cyAdapter;//查询成药
	/**
	 * Built with showType 1, which makes DrugBuyAdapter inflate the alternate row layout.
	 */
	private DrugBuyAdapter recomAdapter;
	private DrugBuyAdapter promotAdapter;
	private HorizontalListAdapterV2 comTagAdapter;

	/**
	 * addCommon together with isNew sends the done button down the save-common-prescription path.
	 */
	private boolean addCommon;
	private String age;
	private ShoppingCarAdater carAdapter;
	private CatalogAdapter catalogAdapter;
	private JSONArray catalogArr;
	private String catalogName;
	private List<Medicine> comDrugList;
	private Context context;
	/**
	 * customDrugId and customDrugPrice describe the pending custom-price save.
	 * showCustomPriceDialog sets them, updateDrugPriceThread sends them and afterCustomDrugPrice
	 * applies them.
	 */
	private String customDrugId;
	private String customDrugPrice;
	private String dataJson;
	private Bitmap defaultIcon;
	private String defaultTagId;
	private String defaultTagName;
	private DialogPriceInput dialogCustom;
	private DialogInput dialogInput;
	private String doctorAccountNo;
	private String doctorAdvice;
	private String dosage;
	/**
	 * Set from a picker result; GetPrescriptionDraftThread sends it to load that draft.
	 */
	private String draftId;
	private Map<String, MedicineList> drugMap;
	private String drugName;
	private String drugType;
	private String efficacyId;
	private String efficacyName;
	/**
	 * One field serves the back, clear-cart and discount dialogs. Each new dialog replaces the
	 * reference, and onDestroy dismisses the last one.
	 */
	private DialogSelect existDialog;
	/**
	 * highPrice or infoError for feedback reports, sent by DrugShortageNotifyThread and cleared
	 * after an ACK reply.
	 */
	private String feedbackType;
	private DialogMsgOpt forceDialog;
	private String fullname;
	private String groupName;
	private String groupNo;
	private String groupType;
	private HorizontalListAdapterV2 hAdapter;
	private HorizontalListAdapterV2 hSubCatalogAdapter;
	/**
	 * Created in onCreate before any thread starts, since every thread posts its result through
	 * it.
	 */
	private MyHandler handler;
	/**
	 * refreshListView sets this to 1 on tab 2 and clears it on every other call. loadCyDrugsThread
	 * decides its highProfit parameter from currentPage.
	 */
	private Integer highProfit;
	private String inquiryFee;
	private Intent intent;
	/**
	 * Hides the call-history entry and is forwarded to the prescription picker.
	 */
	private boolean isCommonPrescribe;
	private boolean isLoading;
	private boolean isNew;
	/**
	 * Chooses EditPrescriptionThread over AddPrescriptionThread when a common prescription name is
	 * confirmed.
	 */
	private boolean isUpdatePrescribe;
	private DialogLoading loadingDialog2;
	private ImageDownLoader mImageDownLoader;
	/**
	 * The cart. carAdapter shares this list object, and plusMedicineQty adds the same Medicine it
	 * finds in a display list, so the cart and a list can hold one shared instance. Code that
	 * rebuilds the cart must keep changing this list rather than assign a new one.
	 */
	private List<Medicine> mMedicineCar;
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.tv_menu_text3)
	private TextView menuText3;
	@ViewInject(id = R.id.tv_menu_text4)
	private TextView menuText4;
	private List<TextView> menuTextList;
	private String mobile;
	private String newsCatalogId;
	private String newsCatalogName;
	/**
	 * Null or 1; when non-null it is sent as the overseas request parameter.
	 */
	private Integer overseas;
	private int pageNumber;
	private int pageSize;
	/**
	 * Key used by initSubCatalogs to find this parent's entry in the cached catalog JSON.
	 */
	private String parentCatalogId;
	private String parentCatalogName;
	private String patientAccountNo;
	private String prescriptionId;
	private String prescriptionName;
	private Integer processingWay;
	private List<Medicine> promotDrugList;
	private Integer promote;
	private String qty;
	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;
	@ViewInject(click = "click", id = R.id.rl_menu3)
	private RelativeLayout radio3;
	@ViewInject(click = "click", id = R.id.rl_menu4)
	private RelativeLayout radio4;
	private List<View> radioLineList;
	private List<RelativeLayout> radioList;
	private List<Medicine> recomDrugList;
	private String remark;
	/**
	 * Hidden while searching and shown again when search ends.
	 */
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout searchLLIVS;
	/**
	 * Read from the intent extra spelled selectDrugFrist. When true, the cart is shown on entry
	 * and gotoAddPage opens the add-prescription screen instead of returning a result.
	 */
	private boolean selectDrugFirst;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
	@ViewInject(id = R.id.select_iv_4)
	private View selectIV4;
	private String selectedCatalog;
	/**
	 * Incoming cart items keyed by drugId, built in onCreate. removeSelectedFromMap removes
	 * entries as it swaps them for list items.
	 */
	private Map<String, Medicine> selectedDrugMap;
	/**
	 * Comma or list value passed back by the prescription picker; GetPrescriptionDetailThread
	 * sends it as given.
	 */
	private String selectedPreIds;
	private String sex;
	private SharedPreferences sharedata;
	/**
	 * Drug whose shortage or feedback report is pending; cleared once the report gets a non-empty
	 * reply.
	 */
	private String shortageDrugId;
	/**
	 * 1 shows the two-level catalog picker on tab 1, 0 shows the drug list. showDeptCatalog
	 * toggles it, and a blank catalogId forces 1.
	 */
	private int showCatalog;
	private String subCatalogsJsonStr;
	private String tagId;
	private String tagName;
	private List<DrugCatalog> top1List;
	private List<DrugCatalog> top2List;
	private int totalCount;
	private String usage;
	/**
	 * 1 while the search box has focus. loadCyDrugsThread, parseDrugs and closeLoading then take
	 * the search branch regardless of currentPage.
	 */
	private int searchOpt = 0;
	private List<OptionVO> newsCatalogList = new ArrayList<>();
	private Map<String, String> drugIdMap = new HashMap<>();
	/**
	 * 0 or 1, toggled by showShoppingCar.
	 */
	private int shoppingCarShowed = 0;
	private String drugJsonStr = "";
	/**
	 * Index of the selected sub-catalog, used to scroll the bar to it.
	 */
	private int subPos = 0;
	private String diagnosis = "";
	private String actualPatientId = "";
	private List<OptionVO> subCatalogList = new ArrayList<>();
	private DrugCatalogList drugCatalogList = null;
	/**
	 * totalPages goes with myPageNumber for the department list and search. recomTotalPages and
	 * promotTotalPages go with their own page numbers. parseDrugs sets each to 1 when the reply
	 * has no totalPages.
	 */
	private int totalPages = 0;
	private int myPageNumber = 1;
	private int refreshMode = 1;
	/**
	 * 0 until refreshComLV has made its one-time switch to the department tab.
	 */
	private int firstEnter = 0;
	/**
	 * Starts from the intent extra; onCreate falls back to the stored doctor profile when the
	 * extra is 0. The value 2 switches labels and row prices to purchase-price display.
	 */
	private Integer privateClinic = 0;
	private int recomPageNumber = 1;
	private int recomTotalCount = 0;
	private int recomTotalPages = 0;
	private int promotPageNumber = 1;
	private int promotTotalPages = 0;
	private String entryClass = "";
	private String fromPage = "";
	private String fromIndex = "";
	/**
	 * Efficacy tags for the common-drug tab. The first entry is an all entry with an empty id.
	 */
	private List<OptionVO> comTagList = new ArrayList<>();

    /**
     * Fetches the tag list for the recommended tab with stock filtering on. A non-empty reply goes
     * out as message 94 to parseDrugTags; an empty reply or any exception ends in message 100, the
     * generic load-failure toast.
     */
    private class getRecomDrugTagsThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();

                map.put("fromAccountNo", PrescribeXYActivity.this.doctorAccountNo);
                map.put("filterStock", "1");
                String json = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic-gateway.example/gateway/getRecomDrugTags.action", map);
                Log.e("药品标签", json);
                // The return skips the failure message, so each run posts exactly one of 94 or
                // 100.
                if (json != null && (json.length() > 0)) {
                    Message msg = handler.obtainMessage(94);
                    msg.getData().putString("resultJsonStr", json);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(100);
            super.run();
        }
    }

    /**
     * Reads the intent and the saved doctor data, builds the views, starts the catalog and tag
     * requests, and then opens tab 2 when a tag was passed in, otherwise tab 0. initView and
     * initCatalogView must run before changeMenu or refreshListView, which use the adapters they
     * create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescribe_xy);
        handler = new MyHandler(this);
        context = this;
        mImageDownLoader = new ImageDownLoader(context);
        // Private preference file holding the login name and per-account cached data such as the
        // doctor profile and the default catalog.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        intent = getIntent();
        entryClass = intent.getStringExtra("entryClass");
        doctorAccountNo = sharedata.getString("loginname", "");
        // The doctor profile is cached as JSON under doctor followed by the login name. A blank
        // value skips the profile step.
        String doctorJsonStr = sharedata.getString("doctor" + doctorAccountNo, "");
        // An explicit privateClinic extra wins. The profile value is used only when the extra is
        // 0, and a null profile value becomes 0. Example: extra 0 with profile 2 gives 2; extra 1
        // keeps 1.
        this.privateClinic = getIntent().getIntExtra("privateClinic", 0);
        if (!doctorJsonStr.equals("")) {
            try {
                Doctor d = (new Gson()).fromJson(doctorJsonStr, Doctor.class);
                if (d != null) {
                    if (privateClinic == 0) {
                        privateClinic = d.getPrivateClinic();
                    }
                    if (privateClinic == null) {
                        privateClinic = 0;
                    }
                }

            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        loadingDialog2 = new DialogLoading(context);
        // Decoded once for use as the default drug image.
        defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.drug_list_default);
        isCommonPrescribe = intent.getBooleanExtra("isCommonPrescribe", false);
        isUpdatePrescribe = intent.getBooleanExtra("isUpdatePrescribe", false);
        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");
        //提供给客户端的上方药品分类
        catalogList = new ArrayList<>();
        comDrugList = new ArrayList<>();
        cyDrugList = new ArrayList<>();
        recomDrugList = new ArrayList<>();
        promotDrugList = new ArrayList<>();
        drugMap = new HashMap<>();

        // Patent-drug type code, sent with the discount check, the prescription picker and the
        // saved prescription.
        drugType = "ZCY";

        // -1 is the processingWay forwarded to the add-prescription screen and to the add-common
        // request.
        processingWay = -1;

        // A non-blank fromPage lets the back button close the screen without the abandon-cart
        // confirmation.
        fromPage = intent.getStringExtra("fromPage");
        if (fromPage == null) {
            fromPage = "";
        }
        fromIndex = intent.getStringExtra("fromIndex");
        if (fromIndex == null) {
            fromIndex = "";
        }
        this.patientAccountNo = intent.getStringExtra("patientAccountNo");
        if (patientAccountNo == null) {
            patientAccountNo = "";
        }
        fullname = intent.getStringExtra("fullname");
        sex = intent.getStringExtra("sex");
        age = intent.getStringExtra("age");
        mobile = intent.getStringExtra("mobile");

        selectDrugFirst = intent.getBooleanExtra("selectDrugFrist", false);
        diagnosis = intent.getStringExtra("diagnosis");
        actualPatientId = intent.getStringExtra("actualPatientId");
        if (actualPatientId == null) {
            actualPatientId = "";
        }

        isNew = intent.getBooleanExtra("isNew", false);
        addCommon = intent.getBooleanExtra("addCommon", false);

        if (isCommonPrescribe) {
            callRL.setVisibility(View.GONE);
        }
        prescriptionName = intent.getStringExtra("name");
        if (prescriptionName == null) {
            prescriptionName = "";
        }

        prescriptionId = intent.getStringExtra("prescriptionId");
        if (prescriptionId == null) {
            prescriptionId = "";
        }
        this.drugJsonStr = intent.getStringExtra("drugJsonStr");
        // Cart passed in by the caller, if any; an absent extra gives an empty cart.
        this.mMedicineCar = (List<Medicine>) intent.getSerializableExtra("list");
        if (this.mMedicineCar == null) {
            mMedicineCar = new ArrayList<>();
        }
        selectedDrugMap = new HashMap<>();
        for (Medicine mdn : mMedicineCar) {
            // A positive sale price replaces the unit price, e.g. sale 12.5 with unit 15 leaves
            // 12.5. A null or zero sale price keeps the unit price.
            if(mdn.getSalePrice() != null && mdn.getSalePrice() > 0){
                mdn.setUnitPrice(mdn.getSalePrice());
            }
            selectedDrugMap.put(mdn.getDrugId(), mdn);
        }

        // A passed tag opens tab 2 filtered by that tag at the end of onCreate.
        this.defaultTagId = intent.getStringExtra("tagId");
        this.defaultTagName = intent.getStringExtra("tagName");
        // 初始化控件
        initView();

        // Compares the touch's y inside the overlay with the header's Y and closes the overlay for
        // touches below it. Returning false lets the touch still reach the overlay's children,
        // such as the quantity buttons. Example: header at 900 px, a touch at y 950 sets the
        // overlay GONE.
        carLL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                int vis = carLL.getVisibility();
                float location = headerRL.getY();

                if (y > location) {
                    carLL.setVisibility(View.GONE);
                }

                return false;
            }
        });
        // The default catalog saved for this account, written by saveDefaultCatalog when a catalog
        // reply names one.
        drugType = "ZCY";
        catalogId = sharedata.getString("defaultCatalogId_" + doctorAccountNo, "");

        parentCatalogId = catalogId;
        parentCatalogName = sharedata.getString("defaultCatalogName_" + doctorAccountNo, "");

        // Cached sub-catalog JSON from an earlier catalog reply. parseCyCatalogs refreshes it, and
        // message 27 runs initSubCatalogs again.
        subCatalogsJsonStr = sharedata.getString("defaultSubCatalogs_" + doctorAccountNo, "");
        if (StringUtils.isNotBlank(subCatalogsJsonStr)) {
            initSubCatalogs();
        }

        // The reply arrives as message 91. If no catalog was saved, parseCyCatalogs fills
        // catalogId from the server's default.
        loadCyCatalogs();
        // With no catalog yet, tab 1 opens on the catalog picker. Otherwise it opens on that
        // catalog's drugs, with the catalog's name as the tab label.
        if (UtilString.isBlank(catalogId)) {
            this.showCatalog = 1;
        } else {
            this.showCatalog = 0;
            menuText2.setText(parentCatalogName);
        }
        initCatalogView();
        // Counts the incoming cart and sends message 102 so the total price is fetched.
        initCarNum();

        // Both tag requests run in parallel. Their replies may arrive in either order and feed
        // separate bars.
        new getRecomDrugTagsThread().start();
        new getDrugTagsThread().start();

        // The strike-through flag marks this label as the original price next to the discounted
        // total.
        oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		if (privateClinic != null && privateClinic == 2) {
            callLabTV.setText("调用历史采购");
		}

		// When drugs are chosen before the prescription screen and some were passed in, the cart
		// opens at once.
		if(selectDrugFirst && mMedicineCar.size() > 0){
            forceShowShoppingCar();
		}
		
		//先加载常用方药
		if (UtilString.isNotBlank(this.defaultTagId)){
			// Opens tab 2 with a preselected tag; parseDrugTags later marks the matching entry.
			tagId = this.defaultTagId;
			tagName = this.defaultTagName;
			currentPage = 2;
			changeMenu();
		}else{
			// Tab 0 path: the common panel is made visible here, and refreshListView loads it when
			// the list is empty.
			currentPage = 0;
			comDrugRL.setVisibility(View.VISIBLE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugRL.setVisibility(View.GONE);
			recomDrugRL.setVisibility(View.GONE);
			refreshListView();
		}
    }

    /**
     * Fetches the doctor's efficacy tags for the common-drug tab. A non-empty reply is message
     * 106; otherwise message 107 hides the tag row.
     */
    private class getDrugTagsThread extends Thread {
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();

                map.put("fromAccountNo", PrescribeXYActivity.this.doctorAccountNo);
                map.put("fromAccountType", "doctor");
                String json = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic-gateway.example/gateway/getDoctorDrugEfficacyTags.action", map);
                if (json != null && (json.length() > 0)) {
                    Message msg = handler.obtainMessage(106);
                    msg.getData().putString("resultJsonStr", json);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(107);
            super.run();
        }
    }


    /**
     * 初始化界面数据
     */
    private void initView() {
        // Wires every list and adapter, the search box and the keyboard listener. It creates the
        // adapters that later handler messages redraw, and it runs before onCreate starts any
        // request.
        top1List = new ArrayList<DrugCatalog>();
        top2List = new ArrayList<DrugCatalog>();
        top1NameList = new ArrayList<String>();
        // radioList, menuTextList and radioLineList are indexed by tab number. changeMenu compares
        // each index with currentPage to colour the tabs.
        radioList = new ArrayList<RelativeLayout>();
        radioList.add(radio1);
        radioList.add(radio2);
        radioList.add(radio3);

        menuTextList = new ArrayList<TextView>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);
        menuTextList.add(menuText3);

        radioLineList = new ArrayList<View>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);
        radioLineList.add(selectIV3);

        comTagAdapter = new HorizontalListAdapterV2(context, comTagList);
        comTagHL.setAdapter(comTagAdapter);
        // Single choice: every tag is cleared and the tapped one marked Y, efficacyId is updated,
        // and the common list reloads for that efficacy. The all entry sends an empty efficacyId.
        comTagHL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                OptionVO option = comTagList.get(position);
                if (option == null) {
                    return;
                }
                efficacyId = option.getVal();
                efficacyName = option.getName();
                for (OptionVO other : comTagList) {
                    other.setSelected("");
                }
                option.setSelected("Y");
                comTagAdapter.notifyDataSetChanged();

                loadPopDrugs();
            }
        });

        comAdapter = new DrugBuyAdapter(PrescribeXYActivity.this, comDrugList, 0);
        comDrugLV.setAdapter(comAdapter);
        // Row taps do nothing. Actions come from the controls inside each row, whose clicks go to
        // onClick.
        comDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View itemView, final int position, long id) {

            }
        });
        cyAdapter = new DrugBuyAdapter(PrescribeXYActivity.this, cyDrugList, 0);
        cyDrugLV.setAdapter(cyAdapter);
        cyDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

            }
        });
        // Only pull-up is enabled here, so this list pages forward. Reloads of page 1 come from
        // search, catalog or sub-catalog changes.
        cyDrugLV.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        cyDrugLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resets to page 1; parseDrugs clears the list when it sees page 1.
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadCyDrugs();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page number is advanced before the check. Example: totalPages 3 and
                // myPageNumber 3 give 4 > 3, so no request is made and message 99 closes the pull
                // indicator after 1500 ms.
                myPageNumber++;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadCyDrugs();

                } else {
                    cyDrugLV.postDelayed(new Runnable() {// 正在加载..会显示1500毫秒
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(99);
                        }
                    }, 1500);
                }

            }
        });

        recomAdapter = new DrugBuyAdapter(PrescribeXYActivity.this, recomDrugList, 1);
        recomDrugLV.setAdapter(recomAdapter);
        recomDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

            }
        });
        // Both directions are enabled. loadCyDrugs picks recomPageNumber because currentPage is 2
        // on this tab.
        recomDrugLV.setMode(PullToRefreshBase.Mode.BOTH);
        recomDrugLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                recomPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadCyDrugs();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                recomPageNumber++;
                refreshMode = 2;
                if (recomPageNumber <= recomTotalPages) {
                    isLoading = true;
                    loadCyDrugs();
                } else {
                    recomDrugLV.postDelayed(new Runnable() {// 正在加载..会显示1000毫秒
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(99);
                        }
                    }, 1000);
                }
            }
        });

        promotAdapter = new DrugBuyAdapter(PrescribeXYActivity.this, promotDrugList, 0);
        promotDrugLV.setAdapter(promotAdapter);
        promotDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View itemView, final int position, long id) {

            }
        });
        // Pages through promotPageNumber the same way the recommended list pages through
        // recomPageNumber.
        promotDrugLV.setMode(PullToRefreshBase.Mode.BOTH);
        promotDrugLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                promotPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadCyDrugs();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                promotPageNumber++;
                refreshMode = 2;
                if (promotPageNumber <= promotTotalPages) {
                    isLoading = true;
                    loadCyDrugs();
                } else {
                    promotDrugLV.postDelayed(new Runnable() {// 正在加载..会显示1000毫秒
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(99);
                        }
                    }, 1000);
                }
            }
        });

        // carAdapter keeps the mMedicineCar reference, so any change to the cart list shows after
        // notifyDataSetChanged.
        carAdapter = new ShoppingCarAdater(this, mMedicineCar);
        carLV.setAdapter(carAdapter);
        // 文字变化监听器
        watcher0 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // 1.搜索更换时需重置页码
                myPageNumber = 1;
                // Each edit empties the visible results at once, so the previous query's rows
                // disappear before the new page arrives. Every non-blank edit starts its own
                // loadCyDrugsThread.
                cyDrugList.clear();

                cyAdapter.notifyDataSetChanged();
                // 2.获得检索框内容
                drugName = s.toString().trim().toUpperCase();
                // The query is trimmed and upper-cased, e.g. ' abc ' becomes 'ABC'. A blank query
                // hides the clear button and leaves the list empty without a request.
                if(UtilString.isNotBlank(drugName)){
                    clearTV.setVisibility(View.VISIBLE);
                    new loadCyDrugsThread().start();
                }else{
                    clearTV.setVisibility(View.GONE);
                }
            }
        };

        /**
         * mSearchET搜索框：焦点变化时切换搜索状态
         */
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus enters search mode: searchOpt becomes 1 and the search list replaces the
                // tab content. Losing focus restores the tab and the hint.
                if (hasFocus) {
                    startSearch(true);
                    continueSearchTV.setVisibility(View.VISIBLE);
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString string = new SpannableString("");// 提示文字大小设为14dp
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    string.setSpan(ass, 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(string);
                } else {
                    startSearch(false);
                    continueSearchTV.setVisibility(View.GONE);
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString string1 = new SpannableString("搜索药名");// 提示文字大小设为14dp
                    AbsoluteSizeSpan ass1 = new AbsoluteSizeSpan(14, true);
                    string1.setSpan(ass1, 0, string1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(string1);
                }
            }
        });

        // The search key only hides the keyboard, since the text watcher has already started the
        // query. Returning true consumes the action.
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH: // 搜索键
                        // 关闭输入法
                        cancelSearchTV.setVisibility(View.VISIBLE);
                        hideSoftKeyboard();
                        flag = true;
                        break;
                }
                return flag;
            }
        });

        mSearchET.addTextChangedListener(watcher0);
        // The helper watches the layout through total_tv. When the keyboard closes, initCarNum
        // recounts the cart, so quantities typed into row fields reach the badge and, through
        // message 102, the price.
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.total_tv));
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardSize) {
            }

            @Override
            public void onSoftKeyboardClosed() {
                initCarNum();
            }
        });
    }


    private void startSearch(boolean isFocus) {
        // All tab panels are hidden and the search list shown first. With isFocus false, the
        // current tab's panel is then shown again and searchOpt returns to 0.
        searchOpt = 1;
        searchLLIVS.setVisibility(View.GONE);
        cyDrugsRL.setVisibility(View.VISIBLE);
        cyDrugLV.setVisibility(View.VISIBLE);
        subCatalogsRL.setVisibility(View.GONE);
        catalogsLL.setVisibility(View.GONE);
        comDrugRL.setVisibility(View.GONE);
        recomDrugRL.setVisibility(View.GONE);
        if (!isFocus) {
            searchOpt = 0;
            searchLLIVS.setVisibility(View.VISIBLE);
            // Tab 0 restores the sub-catalog bar and the drug-list panel here. cancelSearch
            // follows with refreshListView, which sets up the common panel.
            if (currentPage == 0) {// 常用
                showCatalog = 0;
                catalogsLL.setVisibility(View.GONE);
                subCatalogsRL.setVisibility(View.VISIBLE);
                cyDrugsRL.setVisibility(View.VISIBLE);
            } else if (currentPage == 1) {// 科室热销
                comDrugRL.setVisibility(View.VISIBLE);
            } else if (currentPage == 2) {// 全院推荐
                recomDrugRL.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * 监听事件
     */
    public void click(View v) {
        // Dispatch for views injected with click = click; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.toback:// 返回键，存在药品信息时需确认是否放弃
                // Leaves at once when the screen was opened from another page or the cart is
                // empty. Otherwise it asks for confirmation: rl_cancel leaves and rl_confirm keeps
                // editing.
                if (UtilString.isNotBlank(fromPage) || mMedicineCar == null || mMedicineCar.size() == 0) {
                    finish();
                    return;
                }
                existDialog = new DialogSelect(context, "您已添加药品，确定放弃吗？", "", "继续编辑", "放弃", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                finish();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                break;
                        }
                    }
                });
                existDialog.show();
                break;
            case R.id.tv_gotouse: {
                Intent intent = new Intent();
                intent.setClass(context, NewPartnerDrugActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rl_call_history:
                callPrescription();
                break;
            // Clearing the text triggers the watcher, which empties the results for a new query
            // while search mode stays on.
            case R.id.tv_continue_search:
                mSearchET.setText("");
                break;
            case R.id.tv_cancel_search:
                cancelSearch();
                break;
            case R.id.tv_clear:
                clearShoppingCar();
                break;
            // The cart icon and the cart's close button both toggle the overlay.
            case R.id.buy_iv:
            case R.id.tv_close:
                showShoppingCar();
                break;
            case R.id.done_btn:
                configPrescription();
                break;
            case R.id.rl_menu1:
                currentPage = 0;
                changeMenu();
                break;
            // Tapping the department tab again toggles between the catalog picker and the drug
            // list; see showDeptCatalog.
            case R.id.rl_menu2:// 科室
                showDeptCatalog();
                break;
            // Switching to tab 2 or 3 restarts its paging at page 1 before refreshListView reloads
            // it.
            case R.id.rl_menu3:// 全院推荐
                currentPage = 2;
                recomPageNumber = 1;
                changeMenu();
                break;
            case R.id.rl_menu4:// 特价
                currentPage = 3;
                promotPageNumber = 1;
                changeMenu();
                break;
        }
    }


    /**
     * 显示部门目录
     */
    private void showDeptCatalog() {
        // showCatalog flips only when tab 1 is already selected; arriving from another tab keeps
        // the last picker or list state. Example: on tab 1 with the list shown (0), a tap gives 1
        // and the picker.
        if (currentPage == 1) {
            if (showCatalog == 1)
                showCatalog = 0;
            else
                showCatalog = 1;
        }
        currentPage = 1;
        changeMenu();
    }


    /**
     * 取消搜索词状态
     */
    private void cancelSearch() {
        // Clearing the text runs the watcher, which empties the results, and clearing focus runs
        // startSearch(false); tab 0 is then refreshed.
        hideSoftKeyboard();
        mSearchET.setText("");
        drugName = "";
        mSearchET.clearFocus();
        cyDrugList.clear();
        menuLL.setVisibility(View.VISIBLE);
        currentPage = 0;
        refreshListView();
    }


    /***************************检查药品是否有支持优惠活动的销售企业*********************************/
    private class checkDrugDiscountThread extends Thread {
        //添加医生账号
        @Override
        public void run() {
            // Sends the cart as medicine JSON together with the drug type. Only a non-empty reply
            // produces message 101, which either asks to confirm discount changes or goes straight
            // to gotoAddPage.
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("dataJson", JsonUtil.getMedicineJson(mMedicineCar));
                map.put("drugType", drugType);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/checkDrugDiscount.action", map);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(101);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    //清空购物车
    private void clearShoppingCar() {

        // On rl_confirm the cart is emptied and every display list's quantities are reset to 0,
        // since list items may be the cart's own objects or show stale counts. initCarNum then
        // posts 102, and showShoppingCar toggles the overlay.
        existDialog = new DialogSelect(context, "确定清空已选药品吗？", "", "确定", "取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        mMedicineCar.clear();
                        carAdapter.notifyDataSetChanged();
                        for (Medicine m : comDrugList) {
                            m.setQty(0);
                        }
                        comAdapter.notifyDataSetChanged();
                        for (Medicine m : cyDrugList) {
                            m.setQty(0);
                        }
                        cyAdapter.notifyDataSetChanged();
                        for (Medicine m : recomDrugList) {
                            m.setQty(0);
                        }
                        recomAdapter.notifyDataSetChanged();
                        for (Medicine m : promotDrugList) {
                            m.setQty(0);
                        }
                        promotAdapter.notifyDataSetChanged();
                        initCarNum();
                        showShoppingCar();
                        break;
                }
            }
        });
        existDialog.show();
    }


    /**
     * 调用处方
     */
    private void callPrescription() {
        // Opens the prescription picker for this patient. Request 27 returns either a draftId or
        // prescription ids, handled in onActivityResult.
        Intent intent = new Intent();
        intent.setClass(PrescribeXYActivity.this, PrescribeZYActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("drugType", drugType);
        intent.putExtra("isCommonPrescribe", isCommonPrescribe);
        if (privateClinic != null) {
            intent.putExtra("privateClinic", privateClinic);
        }
        startActivityForResult(intent, 27);
    }


    //列表点加入购物车，点击按钮时上来配置数据，根据情况显示或隐藏购物车
    private void configPrescription() {
        // New common prescription: ask for a name, then save. Otherwise the cart is checked before
        // it is submitted.
        if (isNew && addCommon) {
            //新建常用处方
            showPrescriptionNameInputDialog("常用处方名称", prescriptionName);
        } else {
            //开处方
            int qty = 0;
            // Counts zero-stock cart items; any one of them blocks submission. Example: items with
            // qty 2 (stock 5) and qty 1 (stock 0) give stockqtyis0 1 and the error.
            int stockqtyis0 = 0;
            for (Medicine m : mMedicineCar) {
                qty += m.getQty();
                if (m.getStockQty() != null) {
                    if (m.getStockQty() == 0) {
                        stockqtyis0++;
                    }
                }
            }
            if (stockqtyis0 > 0) {
                showErrorMsg("存在已售罄的药品，请替换其他规格或删除掉！");
                return;
            }
            // A cart whose quantities sum to less than 1 only shows a toast. Otherwise the
            // discount-check thread runs, and its reply decides whether a confirmation comes
            // before gotoAddPage.
            if (qty < 1) {
                Toast.makeText(PrescribeXYActivity.this, "请选择药品", Toast.LENGTH_SHORT).show();
            } else {
                //检查药品是否有支持优惠活动的销售企业
                new checkDrugDiscountThread().start();

            }

        }
    }


    private void gotoAddPage() {
        // Cart items become Drug objects through JsonUtil.genDrugFromMedicine.
        List<Drug> list = new ArrayList<Drug>();
        // Items with quantity 0 or less are skipped, so the list holds every item with a positive
        // quantity, wherever it stands in the cart.
        for (Medicine medicine : mMedicineCar) {
            if (medicine.getQty() > 0) {
                Drug drug = JsonUtil.genDrugFromMedicine(medicine);
                list.add(drug);
            } else {
                continue;
            }
        }


        Log.e("当前Json", JsonUtil.getDrugJson(list));
        // The extras go onto the intent this activity was started with, so the extras the caller
        // passed in are sent on as well.
        intent.putExtra("dataJson", JsonUtil.getDrugJson(list));
        intent.putExtra("drugJsonStr", JsonUtil.getDrugJson(list));
        // Patient fields other than diagnosis are sent as empty strings when null.
        intent.putExtra("diagnosis", diagnosis);
        intent.putExtra("actualPatientId", actualPatientId!=null?actualPatientId:"");
        intent.putExtra("fullname", fullname!=null?fullname:"");
        intent.putExtra("mobile", mobile!=null?mobile:"");
        intent.putExtra("sex", sex!=null?sex:"");
        intent.putExtra("age", age!=null?age:"");
        // Drugs chosen first: start PrescriptionAddActivity with the patient data and, when
        // groupType is set, the group fields, then close this screen. Otherwise the list goes back
        // to the caller with RESULT_OK.
        if (selectDrugFirst) {//先开药进入的开处方
            intent.putExtra("drugList", (Serializable) list);
            intent.putExtra("drugType", drugType);
            intent.putExtra("processingWay", processingWay);
            intent.putExtra("patientAccountNo", patientAccountNo);
            intent.putExtra("isNew", true);
            intent.putExtra("addCommon", false);
            intent.putExtra("selectDrugFrist", selectDrugFirst);
            if (UtilString.isNotBlank(groupType)) {
                intent.putExtra("groupNo", groupNo);
                intent.putExtra("groupType", groupType);
                intent.putExtra("groupName", groupName);
            }
            intent.setClass(PrescribeXYActivity.this, PrescriptionAddActivity.class);
            intent.putExtra("entryClass", entryClass);
            intent.putExtra("privateClinic", privateClinic);
            intent.putExtra("fromPage", fromPage);
            intent.putExtra("fromIndex", fromIndex);
            startActivityForResult(intent, 50);
            finish();
        } else {
            // The caller receives the built Drug list under list, together with dataJson and
            // drugJsonStr.
            intent.putExtra("list", (Serializable) list);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    //显示购物车详细信息 ,让购物车消失
    private void showShoppingCar() {
        // Toggle: at 0 the rows are refreshed and the overlay shown; at 1 it is hidden with
        // INVISIBLE. The touch listener in onCreate hides it with GONE without changing this flag.
        if (shoppingCarShowed == 0) {
            shoppingCarShowed = 1;
            carAdapter.notifyDataSetChanged();
            carLL.setVisibility(View.VISIBLE);
        } else {
            shoppingCarShowed = 0;
            carLL.setVisibility(View.INVISIBLE);
        }
    }


    //提供一个不关心购物车是否已显示的消息框操作，强制刷新
    private void forceShowShoppingCar() {
        // Resetting the flag makes the following showShoppingCar call open the overlay.
        shoppingCarShowed = 0;
        showShoppingCar();
    }


    //刷新显示金额
    private void refreshCustomPriceFromInstruction(String drugId, String price) {

        // An unparseable price leaves 0.0 and, like any value at or below 0, returns without
        // change. Example: '18' sets unit price 18.0 on every matching item.
        Double d = 0.0d;
        try {
            d = Double.valueOf(price);
        } catch (Exception e) {
        }
        if (d <= 0) {
            return;
        }

        boolean flag = false;
        for (Medicine medicine : comDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setUnitPrice(d);
            }
        }

        for (Medicine medicine : cyDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setUnitPrice(d);
            }
        }

        for (Medicine medicine : recomDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setUnitPrice(d);
            }
        }

        for (Medicine medicine : promotDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setUnitPrice(d);
            }
        }

        // flag records whether the drug is already in the cart.
        for (Medicine medicine : mMedicineCar) {
            if (medicine.getDrugId().equals(drugId)) {
                flag = true;
                medicine.setUnitPrice(d);
            }
        }
        // The first match is searched in cyDrugList, recomDrugList, promotDrugList, then
        // comDrugList. It is appended as the same object with its current qty, which may be 0.
        if (!flag) {//若之前没在购物车中，则添加进去。
            boolean add = false;
            for (Medicine medicine : cyDrugList) {
                if (medicine.getDrugId().equals(drugId)) {
                    mMedicineCar.add(medicine);
                    add = true;
                    break;
                }
            }
            if (!add) {
                for (Medicine medicine : recomDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        add = true;
                        break;
                    }
                }
            }
            if (!add) {
                for (Medicine medicine : promotDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        add = true;
                        break;
                    }
                }
            }
            if (!add) {
                for (Medicine medicine : comDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        break;
                    }
                }
            }
        }
        // Redraws every list and the cart and, through initCarNum, requests a new total.
        notifyListView();
    }



    //选中反馈药品瞬间，（反馈模式中）
    private void showFeedbackMenu(String drugId, boolean clear) {
        // Acts only on the list of the current tab. clear true closes all feedback menus there;
        // false toggles the one for drugId.
        if (currentPage == 0) {
            initFeedbackList(drugId, comDrugList, clear);
            comAdapter.notifyDataSetChanged();
        } else if (currentPage == 1) {
            initFeedbackList(drugId, cyDrugList, clear);
            cyAdapter.notifyDataSetChanged();
        } else if (currentPage == 2) {
            initFeedbackList(drugId, recomDrugList, clear);
            recomAdapter.notifyDataSetChanged();
        } else if (currentPage == 3) {
            initFeedbackList(drugId, promotDrugList, clear);
            promotAdapter.notifyDataSetChanged();
        }
    }


    /**
     * With clear false, the matching item toggles between 1 and null and every other item is set
     * to null, so at most one menu is open. Example: with A open, tapping B closes A and opens B;
     * tapping B again closes it.
     */
    private void initFeedbackList(String drugId, List<Medicine> list, boolean clear) {
        if (clear) {
            for (Medicine medicine : list) {
                medicine.setShowFeedback(null);
            }
        } else {
            for (Medicine medicine : list) {
                if (medicine.getDrugId().equals(drugId)) {
                    if (medicine.getShowFeedback() != null && medicine.getShowFeedback() == 1) {
                        medicine.setShowFeedback(null);
                    } else {
                        medicine.setShowFeedback(1);
                    }
                } else {
                    medicine.setShowFeedback(null);
                }
            }
        }
    }



    //刷新已点击指示后的药品数量
    private void refreshQtyFromInstruction(String drugId, int qty) {

        // Same flow as refreshCustomPriceFromInstruction but for quantity. Every matching item in
        // all lists and in the cart gets qty, and a drug not in the cart is appended from the
        // first list that has it.
        boolean flag = false;
        for (Medicine medicine : comDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setQty(qty);
            }
        }

        for (Medicine medicine : cyDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setQty(qty);
            }
        }

        for (Medicine medicine : recomDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setQty(qty);
            }
        }

        for (Medicine medicine : promotDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setQty(qty);
            }
        }

        for (Medicine medicine : mMedicineCar) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setQty(qty);
                flag = true;
            }
        }
        if (!flag) {//若之前没在购物车中，则添加进去。
            boolean add = false;
            for (Medicine medicine : cyDrugList) {
                if (medicine.getDrugId().equals(drugId)) {
                    mMedicineCar.add(medicine);
                    add = true;
                    break;
                }
            }
            if (!add) {
                for (Medicine medicine : recomDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        add = true;
                        break;
                    }
                }
            }
            if (!add) {
                for (Medicine medicine : promotDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        add = true;
                        break;
                    }
                }
            }
            if (!add) {
                for (Medicine medicine : comDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        break;
                    }
                }
            }
        }
        notifyListView();
    }


    //给药品-自定义价格，后更新价格显示
    private void updateDrugPriceAfterCustom(String drugId, String newDrugPrice) {
        // A blank id or price, or a price Double cannot parse, changes nothing. Only the first
        // match in each list is updated.
        if (!UtilString.isBlank(drugId) && !UtilString.isBlank(newDrugPrice)) {
            Double d;
            try {
                d = Double.valueOf(newDrugPrice.trim());
            } catch (Exception e) {
                return;
            }
            for (Medicine m : cyDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    m.setUnitPrice(d);
                    break;
                }
            }
            for (Medicine m : mMedicineCar) {
                if (m.getDrugId().equals(drugId)) {
                    m.setUnitPrice(d);
                    break;
                }
            }
            for (Medicine m : recomDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    m.setUnitPrice(d);
                    break;
                }
            }
            for (Medicine m : promotDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    m.setUnitPrice(d);
                    break;
                }
            }
            for (Medicine m : comDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    m.setUnitPrice(d);
                    break;
                }
            }
            notifyListView();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 1 comes back from DoctorDrugCustomPriceActivity with drugId and
                // newDrugPrice.
                case 1:
                    String n = data.getStringExtra("drugId");
                    updateDrugPriceAfterCustom(n, data.getStringExtra("newDrugPrice"));
                    break;
                // Request 11 reads content and uses nothing from it.
                case 11:
                    if (data != null) {
                        data.getStringExtra("content");
                    }
                    break;
                case 27: //使用已存在的预开方
                    if (data != null) {
                        String did = data.getStringExtra("draftId");
                        // A draftId means a saved draft: it loads under a loading dialog through
                        // GetPrescriptionDraftThread, whose reply is message 32. Otherwise the
                        // prescription ids and patient fields are taken over and
                        // loadPreItemsForCall fetches the items.
                        if (UtilString.isNotBlank(did)) {
                            this.draftId = did;
                            this.showLoadingDialog("加载中");
                            new GetPrescriptionDraftThread().start();
                        } else {
                            prescriptionId = data.getStringExtra("prescriptionId");
                            selectedPreIds = data.getStringExtra("selectedPreIds");
                            diagnosis = data.getStringExtra("diagnosis");
                            actualPatientId = data.getStringExtra("actualPatientId");
                            boolean isHistory = data.getBooleanExtra("isHistory", false);
                            fullname = data.getStringExtra("fullname");
                            sex = data.getStringExtra("sex");
                            age = data.getStringExtra("age");
                            loadPreItemsForCall(isHistory);
                        }
                    }
                    break;
                // Request 37 comes back from DrugInstructionActivity. The custom-price step runs
                // first and may already append the drug to the cart; the quantity step then sets
                // qty on that cart entry and on every list match.
                case 37:
                    if (data != null) {
                        String n2 = data.getStringExtra("drugId");
                        int qty = data.getIntExtra("qty", 0);
                        //刷新价格
                        String customDrugPrice = data.getStringExtra("customDrugPrice");
                        if (UtilString.isNotBlank(customDrugPrice)) {
                            refreshCustomPriceFromInstruction(n2, customDrugPrice);
                        }

                        refreshQtyFromInstruction(n2, qty);
                    }
                    break;
                // Request 50 is the add-prescription screen; this screen closes when it returns
                // OK.
                case 50://添加处方
                    finish();
                    break;
                // Request 1001 comes back from DrugSimilarActivity. Each returned drug enters the
                // cart with its orderQty, and then the drug being replaced, named by drugId, is
                // removed from the cart. Example: replacing A with B at orderQty 2 leaves B with
                // qty 2 and no A.
                case 1001:
                    if (data != null) {
                        try {
                            String json = data.getStringExtra("dataJson");
                            String drugId = data.getStringExtra("drugId");
                            if (UtilString.isNotBlank(json)) {
                                JSONArray jArray = new JSONArray(json);
                                if (jArray.length() > 0) {
                                    for (int i = 0; i < jArray.length(); ++i) {
                                        JSONObject jMedicine = jArray.getJSONObject(i);
                                        Medicine med = JsonUtil.genMedicine(jMedicine);
                                        int qty = jMedicine.getInt("orderQty");
                                        addMedicineToCar(med, qty);
                                    }
                                    if (UtilString.isNotBlank(drugId)) {
                                        //从购物车中去除此ID的药品
                                        List<Medicine> tempCarList = new ArrayList<>();
                                        for (Medicine m : mMedicineCar) {
                                            if (!m.getDrugId().equals(drugId)) {
                                                tempCarList.add(m);
                                            }
                                        }

                                        mMedicineCar.clear();
                                        mMedicineCar.addAll(tempCarList);
                                    }
                                    // Only the cart is redrawn here. initCarNum recounts and posts
                                    // 102.
                                    carAdapter.notifyDataSetChanged();
                                    initCarNum();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }



    private void loadPreItemsForCall(boolean isHistory) {
        // With neither id present the cart is left untouched. Otherwise it is emptied before the
        // detail thread runs, so it shows as empty until the handler merges that
        // thread's items (message 1).
        if (UtilString.isNotBlank(prescriptionId) || UtilString.isNotBlank(selectedPreIds)) {
            mMedicineCar.clear();
            carAdapter.notifyDataSetChanged();
            if (isHistory) {
                new GetDoctorPatientPrescriptionThread().start();
            } else {
                new GetPrescriptionDetailThread().start();
            }
        }
    }


	/**
	 * A cart entry with the same id gets qty; otherwise the passed object gets qty and is
	 * appended. The first matching item in each display list then takes qty, and all adapters
	 * redraw. No price request is posted here.
	 */
	private void addMedicineToCar(Medicine drug, int qty) {
		String drugId = drug.getDrugId();
		boolean isExist = false;
		for(Medicine medicine : mMedicineCar) {
			if(medicine.getDrugId().equals(drugId)) {
				isExist = true;
				medicine.setQty(qty);
				break;
			}
		}
		if (!isExist) {
			drug.setQty(qty);
			mMedicineCar.add(drug);
		}
		for(Medicine medicine : comDrugList) {
			if(medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
				break;
			}
		}
		for(Medicine medicine : cyDrugList) {
			if(medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
				break;
			}
		}
		// 去推荐处方中找购物车中药品的 物品数量
		for(Medicine medicine : recomDrugList) {
			if(medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
				break;
			}
		}
		// 特价药
		for(Medicine medicine : promotDrugList) {
			if(medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
				break;
			}
		}
		carAdapter.notifyDataSetChanged();
		comAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		recomAdapter.notifyDataSetChanged();
		promotAdapter.notifyDataSetChanged();
	}


	/**
	 * Merges drugs loaded from a draft or a saved prescription. For each display item whose id
	 * matches an incoming drug, the incoming drug takes the item's unit price and the item takes
	 * the incoming qty. An incoming drug already in the cart then takes the cart's qty and is not
	 * added; otherwise it is appended. Example: cart A qty 3 and incoming A qty 1 leave A at qty 3
	 * in the cart, and syncCarQtyToAll afterwards sets listed A items back to 3.
	 */
	private void syncDrugInfoToList(ArrayList<Medicine> drugList) {
		boolean isExistInCar;
		for(Medicine drug1 : comDrugList) {
			for(Medicine drug2 : drugList) {
				if(drug1.getDrugId().equals(drug2.getDrugId())) {
					drug2.setUnitPrice(drug1.getUnitPrice());
					drug1.setQty(drug2.getQty());
					break;
				}
			}
		}
		for(Medicine drug1 : cyDrugList) {
			for(Medicine drug2 : drugList) {
				if(drug1.getDrugId().equals(drug2.getDrugId())) {
					drug2.setUnitPrice(drug1.getUnitPrice());
					drug1.setQty(drug2.getQty());
					break;
				}
			}
		}
		// 去推荐处方中找购物车中药品的 物品数量
		for(Medicine drug1 : recomDrugList) {
			for(Medicine drug2 : drugList) {
				if(drug1.getDrugId().equals(drug2.getDrugId())) {
					drug2.setUnitPrice(drug1.getUnitPrice());
					drug1.setQty(drug2.getQty());
					break;
				}
			}
		}
		// 特价药
		for(Medicine drug1 : promotDrugList) {
			for(Medicine drug2 : drugList) {
				if(drug1.getDrugId().equals(drug2.getDrugId())) {
					drug2.setUnitPrice(drug1.getUnitPrice());
					drug1.setQty(drug2.getQty());
					break;
				}
			}
		}
		for(Medicine drug2 : drugList) {
			isExistInCar = false;
			for(Medicine drug : mMedicineCar) {
				if(drug2.getDrugId().equals(drug.getDrugId())) {
					drug2.setQty(drug.getQty());
					isExistInCar = true;
					break;
				}
			}
			if(!isExistInCar) {
				mMedicineCar.add(drug2);
			}
		}
	}


	/**
	 * A null or empty array gives an empty list. An exception stops parsing and returns the drugs
	 * read up to that point.
	 */
	private ArrayList<Medicine> genMedicineFromJson(JSONArray drugArr) {
		ArrayList<Medicine> drugList = new ArrayList<Medicine>();
		if(drugArr != null && drugArr.length() > 0) {
			try {
				JSONObject drugObj;
				for(int i=0;i<drugArr.length();i++) {
					drugObj = drugArr.getJSONObject(i);
					if(drugObj != null) {
						drugList.add(JsonUtil.genMedicine(drugObj));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return drugList;
	}


	/**
	 * Runs on the UI thread through message 32; only an ACK reply is used.
	 */
	private void afterGetDraft(String responseBody) {
		try {
			Log.e("草稿数据===", responseBody);
			JSONObject obj = new JSONObject(responseBody);
			String errorCode = obj.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				try {
					JSONArray drugArr = new JSONArray();
					JSONObject draftJson = obj.getJSONObject("draftJson");
					if(draftJson != null && draftJson.has("dataJson")) {
						// dataJson may arrive as a JSON array or as a string holding one; both
						// become drugArr. A missing dataJson gives an empty array.
						if(draftJson.get("dataJson") instanceof JSONArray) {
							drugArr = draftJson.getJSONArray("dataJson");
						} else {
							drugArr = new JSONArray(draftJson.getString("dataJson"));
						}
					}
					ArrayList<Medicine> drugList = genMedicineFromJson(drugArr);
					syncDrugInfoToList(drugList);
					syncCarQtyToAll();
					// Message 1 without obj only redraws and recounts, since the merge is already
					// done. 26 then opens the cart.
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(26);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}


	/**
	 * Reached through message 28. A display name of '1' marks the sub-catalog as overseas, and
	 * anything else clears overseas. The selection moves to pos, paging restarts at 1 and the drug
	 * list reloads under a loading dialog.
	 */
	private void selectSubCatalog(int pos) {
		OptionVO opt = subCatalogList.get(pos);
		if(opt == null) {
			return;
		}
		catalogId = opt.getVal();
		catalogName = opt.getName();
		String ov = opt.getDisplayName();
		overseas = null;
		if(ov != null && ov.equals("1")) {
			overseas = 1;
		}
		for(OptionVO vo : subCatalogList) {
			vo.setSelected("");
		}
		opt.setSelected("Y");
		subCatalogAdapterV2.notifyDataSetChanged();
		subCatalogRV.scrollToPosition(pos);
		myPageNumber = 1;
		showLoadingDialog("加载中");
		loadCyDrugs();
	}


	/**
	 * Rebuilds the sub-catalog bar for parentCatalogId from the cached catalog JSON. A blank cache
	 * or no matching parent leaves the bar as it was; parse errors are printed and ignored.
	 */
	private void initSubCatalogs() {
		if(UtilString.isBlank(subCatalogsJsonStr)) {
			return;
		}
		try {
			// The field catalogArr keeps the whole parsed array. Inside the loop a local of the
			// same name holds one parent's sub-catalogs, and the local catalogId and catalogName
			// hide the fields, so this.catalogName is the field.
			catalogArr = new JSONArray(subCatalogsJsonStr);
			for(int i=0;i<catalogArr.length();i++) {
				JSONObject obj = catalogArr.getJSONObject(i);
				String cid = obj.getString("catalogId");
				if(parentCatalogId != null && cid.equals(parentCatalogId)) {
					JSONArray catalogArr = obj.getJSONArray("subCatalogs");
					subCatalogList.clear();
					subPos = 0;
					for(int j = 0; j<catalogArr.length(); j++) {
						JSONObject subCatalog = catalogArr.getJSONObject(j);
						String catalogId = subCatalog.getString("catalogId");
						String catalogName = subCatalog.getString("catalogName");
						// Entries without "overseas" get an empty string, which selectSubCatalog
						// treats as not overseas.
						String overs = "";
						if(subCatalog.has("overseas")) {
							overs = subCatalog.getString("overseas");
						}
						OptionVO opt = new OptionVO(catalogName, "", catalogId, overs, "");
						// With no current catalogName the first sub-catalog is marked; otherwise
						// the entry whose trimmed name equals it is marked and subPos records its
						// index. Example: names A and B with catalogName B mark B and set subPos
						// 1.
						if(UtilString.isBlank(this.catalogName)) {
							if(j==0) {
								opt.setSelected("Y");
							}
						} else {
							if(this.catalogName.equals(catalogName.trim())) {
								opt.setSelected("Y");
								subPos = j;
							}
						}
						subCatalogList.add(opt);
					}
					subCatalogAdapterV2.notifyDataSetChanged();
					subCatalogRV.scrollToPosition(subPos);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Message 107: no efficacy tags, so the tag row is hidden.
	 */
	private void parseDrugTagsFail() {
		comTagRL.setVisibility(View.GONE);
	}


	//药品缺货通知 result
	private void drugShortageNotifySuccess(String responseBody) {
		// Reply to a shortage or feedback report. errorMsg is read before the code is checked, so
		// a reply without it throws and shows nothing. On ACK the pending drug and feedback type
		// are cleared and the server's message is shown in a one-button dialog; other codes show
		// nothing.
		try {
			JSONObject jsonObj = new JSONObject(responseBody);
			String errorCode = jsonObj.getString("errorCode");
			String errorMsg = jsonObj.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				shortageDrugId = null;
				feedbackType = null;
				forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.rl_confirm_btn) {
							forceDialog.dismiss();
						}
					}
				});
				forceDialog.show();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Message 106. An ACK reply with tags fills the bar with a preselected all entry with an empty
	 * id, then one entry per tag. efficacyId takes the first entry only when it is blank, so an
	 * earlier choice is kept. No tags, another code or a parse error send 107, which hides the
	 * row.
	 */
	private void parseDrugTagsSuccess(String responseBody) {
		try {
			JSONObject jsonObj = new JSONObject(responseBody);
			String errorCode = jsonObj.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				comTagRL.setVisibility(View.VISIBLE);
				comTagList.clear();
				JSONObject jsonObject;
				OptionVO opt;
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				if(jsonArray != null && jsonArray.length() > 0) {
					opt = new OptionVO("全部", "", "", "", "");
					opt.setSelected("Y");
					comTagList.add(opt);
					for (int i=0; i<jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						opt = new OptionVO(jsonObject.getString("name"), "", jsonObject.getString("efficacyId"), "", "");
						comTagList.add(opt);
					}
					comTagAdapter.notifyDataSetChanged();
					if(comTagList != null && comTagList.size() > 0 && UtilString.isBlank(efficacyId)) {
						efficacyId = comTagList.get(0).getVal();
						efficacyName = comTagList.get(0).getName();
					}
				} else {
					handler.sendEmptyMessage(107);
				}
			} else {
				handler.sendEmptyMessage(107);
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(107);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(107);
		}
	}


	/**
	 * Message 104, the reply to saving a custom price for customDrugId. On ACK, customDrugPrice is
	 * parsed again: a number sets both the custom and the unit price, while a blank or unparseable
	 * value gives null and the unit price falls back to the platform price. Example: '9.9' sets
	 * 9.9; '' restores the platform price. Other codes toast errorMsg.
	 */
	private void afterCustomDrugPrice(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			String errorCode = obj.getString("errorCode");
			String errorMsg = obj.getString("errorMsg");
			if (errorCode.equals("ACK")) {
				Double customPrice = null;
				try {
					if (UtilString.isNotBlank(customDrugPrice)) {
						customPrice = Double.valueOf(customDrugPrice);
					}
				} catch (Exception e2) {
				}
				for(Medicine drug : comDrugList) {
					if(drug.getDrugId().equals(customDrugId)) {
						drug.setCustomPrice(customPrice);
						if (customPrice != null) {
							drug.setUnitPrice(drug.getCustomPrice());
						} else {
							drug.setUnitPrice(drug.getPlatformPrice());
						}
						break;
					}
				}
				for(Medicine drug : cyDrugList) {
					if (drug.getDrugId().equals(customDrugId)) {
						drug.setCustomPrice(customPrice);
						if (customPrice != null) {
							drug.setUnitPrice(drug.getCustomPrice());
						} else {
							drug.setUnitPrice(drug.getPlatformPrice());
						}
						break;
					}
				}
				for(Medicine drug : recomDrugList) {
					if (drug.getDrugId().equals(customDrugId)) {
						drug.setCustomPrice(customPrice);
						if (customPrice != null) {
							drug.setUnitPrice(drug.getCustomPrice());
						} else {
							drug.setUnitPrice(drug.getPlatformPrice());
						}
						break;
					}
				}
				for(Medicine drug : promotDrugList) {
					if (drug.getDrugId().equals(customDrugId)) {
						drug.setCustomPrice(customPrice);
						if (customPrice != null) {
							drug.setUnitPrice(drug.getCustomPrice());
						} else {
							drug.setUnitPrice(drug.getPlatformPrice());
						}
						break;
					}
				}
				// Only the current tab's adapter is redrawn.
				if(currentPage==0) {
					comAdapter.notifyDataSetChanged();
				} else if(currentPage==1) {
					cyAdapter.notifyDataSetChanged();
				} else if(currentPage==2) {
					recomAdapter.notifyDataSetChanged();
				} else if(currentPage==3) {
					promotAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	//调整价格
	private void recalPrice() {
		// Each message 102 starts a new GetPriceThread, so several may be in flight; each reply
		// overwrites the total.
		new GetPriceThread().start();
	}


	/**
	 * Message 103. On ACK the total is shown without a trailing .0, e.g. '35.0' shows 35 while
	 * '35.5' stays as it is.
	 */
	private void afterCalPrice(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			String errorCode = obj.getString("errorCode");
			if(errorCode != null && errorCode.equals("ACK")) {
				String totalPriceStr = obj.getString("totalPrice");
				if(totalPriceStr != null && totalPriceStr.endsWith(".0")) {
					int endIndex = totalPriceStr.indexOf(".0");
					totalPriceStr = totalPriceStr.substring(0, endIndex);
				}
				totalPriceTV.setText("¥" + totalPriceStr);
				// unitPrice must be present. Without it getString throws, the catch swallows the
				// exception, and the discount display keeps its previous state.
				obj.getString("unitPrice");
				int discountCount = 0;
				// A usedDiscountQty above 0 shows the struck original price and a count of
				// special-price boxes in a 32dp-high row. Otherwise the row returns to full height
				// with no original price.
				if(obj.has("usedDiscountQty")) {
					discountCount = obj.getInt("usedDiscountQty");
				}
				String oriDrugPrice = "";
				if(obj.has("oriDrugPrice")) {
					oriDrugPrice = obj.getString("oriDrugPrice");
				}
				// 显示原价
				if(discountCount > 0) {
					int height = ScreenUtil.dip2px(context, 32f);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, height);
					totalPriceRL.setLayoutParams(lp);
					oriPriceTV.setVisibility(View.VISIBLE);
					oriPriceTV.setText("¥"+oriDrugPrice);
					summaryTV.setText("内含"+discountCount+"盒特价药");
				} else {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					totalPriceRL.setLayoutParams(lp);
					oriPriceTV.setVisibility(View.GONE);
					summaryTV.setText("");
				}
			}
		} catch (Exception e1) {}
	}


	/**
	 * Message 101. When an ACK reply lists changedIds, each matching cart item takes its new
	 * discountQty, discounted and discountRate from the drugs array, and its name is added to a
	 * confirmation whose continue button calls gotoAddPage. Every other case, including a non-ACK
	 * code, an empty changedIds or a JSON error, goes straight to gotoAddPage. Example: changedIds
	 * [A] for a cart of A and B lists only A.
	 */
	private void afterCheckDrugDiscount(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			String errorCode = jobj.getString("errorCode");
			if (errorCode.equals("ACK")) {
				JSONArray drugArr = jobj.getJSONArray("drugs");
				JSONArray changedIds = jobj.getJSONArray("changedIds");
				if(changedIds != null && changedIds.length() > 0) {
					Map<String, String> changeIdsMap = new HashMap<String, String>();
					for(int i=0; i<changedIds.length(); i++) {
						changeIdsMap.put(changedIds.getString(i), changedIds.getString(i));
					}
					Map<String,JSONObject> drugMap = new HashMap<String,JSONObject>();
					String msg = "";
					for(int i=0;i<drugArr.length();i++) {
						JSONObject drugObj = drugArr.getJSONObject(i);
						drugMap.put(drugObj.getString("drugId"), drugObj);
					}
					for(Medicine drug : mMedicineCar) {
						if(changeIdsMap.containsKey(drug.getDrugId()+"")) {
							msg += drug.getName()+"\n";
							JSONObject drugObj = drugMap.get(drug.getDrugId()+"");
							if(drugObj != null) {
								drug.setDiscountQty(drugObj.getInt("discountQty"));
								drug.setDiscounted(drugObj.getInt("discounted"));
								drug.setDiscountRate(drugObj.getDouble("discountRate"));
							}
						}
					}
					msg += "\n是否继续提交处方？";
					existDialog = new DialogSelect(context, msg, "以下药品优惠发生变化", "继续", "取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								gotoAddPage();
								break;
							}
						}
					});
					existDialog.show();
					// The return leaves gotoAddPage to the dialog's confirm button.
					return;
				}
			}
		} catch (JSONException e) {
		}
		gotoAddPage();
	}


	/**
	 * Message 100: closes the loading dialog and shows the generic load-failure toast.
	 */
	private void loadError() {
		hideLoadingDialog();
		Toast.makeText(context, "数据加载失败", Toast.LENGTH_SHORT).show();
	}


	/**
	 * Message 92, the doctor's common drugs. The reply replaces the list of the current tab:
	 * recommended on 2, special price on 3, the common list otherwise. Non-ACK or unparseable
	 * replies send 100.
	 */
	private void parsePopDrugs(String responseBody) {
		try {
			hideLoadingDialog();
			Log.e("医生用药===", responseBody);
			JSONObject jsonObj = new JSONObject(responseBody);
			String errorCode = jsonObj.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				JSONArray arr = jsonObj.getJSONArray("drugs");
				if(currentPage == 2) {
					recomDrugList.clear();
				} else if(currentPage == 3) {
					promotDrugList.clear();
				} else {
					comDrugList.clear();
				}
				
				if(arr != null && arr.length() > 0) {
					Medicine drug;
					for(int i=0;i<arr.length();i++) {
						drug = JsonUtil.genMedicine(arr.getJSONObject(i));
						if(drug != null) {
							if(currentPage == 2) {
								recomDrugList.add(drug);
							} else if(currentPage == 3) {
								promotDrugList.add(drug);
							} else {
								comDrugList.add(drug);
							}
						}
					}
				}
				
				// For the common list this notifies cyAdapter. Message 21 then runs refreshComLV,
				// which syncs cart quantities and notifies comAdapter.
				if(currentPage == 2) {
					recomAdapter.notifyDataSetChanged();
				} else if(currentPage == 3) {
					promotAdapter.notifyDataSetChanged();
				} else {
					cyAdapter.notifyDataSetChanged();
				}
				handler.sendEmptyMessage(21);
			} else {
				handler.sendEmptyMessage(100);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(100);
		}
	}


	/**
	 * Message 94: rebuilds the tab 2 tag bar. The all entry, with an empty id, is selected when
	 * tagId is blank; otherwise the tag whose id equals tagId is selected. A non-ACK reply still
	 * leaves the all entry and redraws; parse errors send 100.
	 */
	private void parseDrugTags(String result){
		try {
			newsCatalogList.clear();
			OptionVO vo = new OptionVO("全部", "", "", "", "");
			if (UtilString.isBlank(tagId)) {
				vo.setSelected("Y");
			}else{
				vo.setSelected("");
			}
			newsCatalogList.add(vo);
			JSONObject obj = new JSONObject(result);
			String code = obj.getString("errorCode");
			if (!Util.isEmpty(code) && code.equals("ACK")) {
				JSONArray tagsArr = obj.getJSONArray("tags");
					if (tagsArr != null && tagsArr.length()>0) {
						for(int i=0;i<tagsArr.length();i++){
							JSONObject dept = tagsArr.getJSONObject(i);
							OptionVO option = new OptionVO(dept.getString("tagName"), "", dept.getString("tagId"), "", "");
							if (UtilString.isNotBlank(tagId)&&tagId.equals(dept.getString("tagId"))) {
								option.setSelected("Y");
							}else{
								option.setSelected("");
							}
							newsCatalogList.add(option);
						}
					}
					// A blank tagId becomes the first entry's id, which is the all entry's empty
					// id, so requests keep sending an empty tagId.
					if (newsCatalogList != null && newsCatalogList.size()>0 && UtilString.isBlank(tagId)) {
						tagId = newsCatalogList.get(0).getVal();
						tagName = newsCatalogList.get(0).getName();
					}
			} 
			hAdapter.notifyDataSetChanged();
			return;

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}

	
	/**
	 * Message 93: replaces the tag bar's entries with the catalogs from the reply and selects the
	 * first. newsCatalogId takes the first entry only when it is blank. Non-ACK replies or parse
	 * errors send 100.
	 */
	private void parseHighProfitCatalogs(String result){
		try {
			JSONObject obj = new JSONObject(result);
			String code = obj.getString("errorCode");
			if (!Util.isEmpty(code) && code.equals("ACK")) {
				newsCatalogList.clear();
				JSONArray catalogsArr = obj.getJSONArray("catalogs");
					for(int i=0;i<catalogsArr.length();i++){
						JSONObject dept = catalogsArr.getJSONObject(i);
						OptionVO option = new OptionVO(dept.getString("catalogName"), "", dept.getString("catalogId"), "", "");
						if (i == 0) {
							option.setSelected("Y");
						}else{
							option.setSelected("");
						}
						newsCatalogList.add(option);
					}
				hAdapter.notifyDataSetChanged();
				if (newsCatalogList != null && newsCatalogList.size()>0 && UtilString.isBlank(newsCatalogId)) {
					newsCatalogId = newsCatalogList.get(0).getVal();
					newsCatalogName = newsCatalogList.get(0).getName();
				}
				return;
			} 
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}

	
	/**
	 * Message 91. A defaultCatalogId in the reply is saved whatever the errorCode, and adopted
	 * with its name only when no catalog is chosen yet. On ACK the catalog tree is parsed with
	 * Gson into top1List (message 22 draws it), and the catalogs array is cached for the
	 * sub-catalog bar (message 27 rebuilds it). Other codes or parse errors send 100.
	 */
	private void parseCyCatalogs(String result){
		try {
			JSONObject obj = new JSONObject(result);
			String code = obj.getString("errorCode");
			// defaultCatalogName must come with defaultCatalogId; without it the JSONException
			// leads to message 100.
			if (obj.has("defaultCatalogId")) {
				saveDefaultCatalog(obj.getString("defaultCatalogId"), obj.getString("defaultCatalogName"));
				if (UtilString.isBlank(catalogId)) {
					catalogId = obj.getString("defaultCatalogId");
					parentCatalogName = obj.getString("defaultCatalogName");
					parentCatalogId = catalogId;
					menuText2.setText(parentCatalogName);
					showCatalog = 0;
				}
			}
			if (!Util.isEmpty(code) && code.equals("ACK")) {
					drugCatalogList = new Gson().fromJson(result, DrugCatalogList.class);
					if (drugCatalogList != null) {
						top1List = drugCatalogList.getCatalogs();
					}
					handler.sendEmptyMessage(22);
					JSONArray catalogsArr = obj.getJSONArray("catalogs");
					catalogArr = catalogsArr;
					if (catalogsArr!=null&&catalogsArr.length()>0) {
						subCatalogsJsonStr = catalogsArr.toString();
						saveDefaultCatalogArr();
					}
					handler.sendEmptyMessage(27);
				return;
			} 
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}

	
	/**
	 * Message 90, a page of drugs. The target list and page counter depend first on searchOpt,
	 * then on currentPage: search and tabs 0 and 1 use cyDrugList with myPageNumber, tab 2 uses
	 * recomDrugList with recomPageNumber, and tab 3 uses promotDrugList with promotPageNumber.
	 */
	private void parseDrugs(String result) {
		hideLoadingDialog();
		// Message 99 ends the pull-to-refresh indicator before parsing, whatever the outcome.
		handler.sendEmptyMessage(99);
		try {
			JSONObject obj = new JSONObject(result);
			String code = obj.getString("errorCode");
			if (!Util.isEmpty(code) && code.equals("ACK")) {
					if (searchOpt == 1) {
						// Page 1 replaces the list and later pages append to it. Message 25 syncs
						// cart quantities and redraws.
						if (myPageNumber == 1) {
							cyDrugList.clear();
							handler.sendEmptyMessage(25);
						}
						if (obj.has("totalPages")) {
							totalPages = obj.getInt("totalPages");
						}else{
							totalPages = 1;
						}
					}else{
						if (currentPage == 2) {
							if (recomPageNumber == 1) {
								recomDrugList.clear();
								handler.sendEmptyMessage(25);
							}
							if (obj.has("totalPages")) {
								recomTotalPages = obj.getInt("totalPages");
							}else{
								recomTotalPages = 1;
							}
						}else if(currentPage == 3){
							if (promotPageNumber == 1) {
								promotDrugList.clear();
								handler.sendEmptyMessage(25);
							}
							if (obj.has("totalPages")) {
								promotTotalPages = obj.getInt("totalPages");
							}else{
								promotTotalPages = 1;
							}
						}else{
							if (myPageNumber == 1) {
								cyDrugList.clear();
								handler.sendEmptyMessage(25);
							}
							if (obj.has("totalPages")) {
								totalPages = obj.getInt("totalPages");
							}else{
								totalPages = 1;
							}
						}
					}
				
				JSONArray drugArr = obj.getJSONArray("drugs");
				if (drugArr != null && drugArr.length() > 0) {
					// Duplicate drugIds are dropped within this reply only; the map does not
					// include items kept from earlier pages.
					Map<String,String> drugIds = new HashMap<String, String>();
					for (int i = 0; i < drugArr.length(); i++) {
						Medicine medicine = JsonUtil.genMedicine(drugArr.getJSONObject(i));
						if (medicine != null && !drugIds.containsKey(medicine.getDrugId())) {
							if (searchOpt == 1) {
								cyDrugList.add(medicine);
							}else{
								if (currentPage == 2) {
									recomDrugList.add(medicine);
								}else if(currentPage == 3){
									promotDrugList.add(medicine);
								}else{
									cyDrugList.add(medicine);
								}
							}
							drugIds.put(medicine.getDrugId(), medicine.getDrugId());
						}
					}
					// addDrugLL is hidden when drugs arrive. With an empty drugs array, the search
					// list clears and shows it only on page 1, while the tab lists clear on any
					// page and show it on every tab except 2.
					addDrugLL.setVisibility(View.GONE);
					if (searchOpt == 1) {
						cyAdapter.notifyDataSetChanged();
					}else{
						if (currentPage == 2) {
							recomAdapter.notifyDataSetChanged();
						}else if(currentPage == 3){
							promotAdapter.notifyDataSetChanged();
						}else{
							cyAdapter.notifyDataSetChanged();
						}
					}
				} else {
					if (searchOpt == 1) {
						if (myPageNumber == 1) {
							cyDrugList.clear();
							cyAdapter.notifyDataSetChanged();
							addDrugLL.setVisibility(View.VISIBLE);
						}
					}else{
						if (currentPage == 2) {
							recomDrugList.clear();
							recomAdapter.notifyDataSetChanged();
							addDrugLL.setVisibility(View.GONE);
						}else if(currentPage == 3){
							promotDrugList.clear();
							promotAdapter.notifyDataSetChanged();
							addDrugLL.setVisibility(View.VISIBLE);
						}else{
							cyDrugList.clear();
							cyAdapter.notifyDataSetChanged();
							addDrugLL.setVisibility(View.VISIBLE);
						}
					}
				}
				// A second 25 runs refreshCyDrugs after the rows are added, so the new items show
				// cart quantities.
				handler.sendEmptyMessage(25);
				return;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}

	
	/**
	 * Message 98: redraws the four drug lists.
	 */
	private void refreshListImg(){
		promotAdapter.notifyDataSetChanged();
		recomAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		comAdapter.notifyDataSetChanged();
	}

	
	/**
	 * Message 99: ends the refresh on the list that belongs to the current mode.
	 */
	private void closeLoading(){
		if (searchOpt == 1) {
			cyDrugLV.onRefreshComplete();
		}else{
			if (currentPage == 2) {
				recomDrugLV.onRefreshComplete();
			}else if(currentPage == 3){
				promotDrugLV.onRefreshComplete();
			}else{
				cyDrugLV.onRefreshComplete();
			}
		}
	}

	
	/**
	 * Message 25: closes the loading dialog, copies cart quantities onto the lists and redraws the
	 * current one.
	 */
	private void refreshCyDrugs(){
		hideLoadingDialog();
		syncCarQtyToAll();
		if (searchOpt == 1) {
			cyAdapter.notifyDataSetChanged();
		}else{
			if (currentPage == 2) {
				recomAdapter.notifyDataSetChanged();
			}else if(currentPage == 3){
				promotAdapter.notifyDataSetChanged();
			}else{
				cyAdapter.notifyDataSetChanged();
			}
		}
	}

	
	private void searchDrugs(){
		new loadCyDrugsThread().start();
	}


	/**
	 * Message 22: rebuilds the top-level names and preselects the first catalog, filling top2List
	 * with its sub-catalogs. An empty top1List leaves selectedCatalog and top2List as they were
	 * before the adapters redraw.
	 */
	private void refreshTop1Catalogs(){
		top1NameList.clear();
		if (top1List != null && top1List.size()>0) {
			for(DrugCatalog catalog: top1List){
				top1NameList.add(catalog.getCatalogName());
			}
			selectedCatalog = top1NameList.get(0);
			ArrayList<DrugCatalog> formalCatalogs = top1List.get(0).getSubCatalogs();
			top2List.clear();
			if (formalCatalogs != null) {
				top2List.addAll(formalCatalogs);
			}
		} 
		catalogAdapter.setSelectedItem(selectedCatalog);
		catalogAdapter.notifyDataSetChanged();
		refreshTop2Catalogs();
	}


	/**
	 * Message 23: redraws the second-level grid and resizes its height for two columns; errors are
	 * printed and ignored.
	 */
	private void refreshTop2Catalogs(){
		try {
			subCatalogAdapter.notifyDataSetChanged();
			calGridViewWidthAndHeight(2,top2GV,subCatalogAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Opens PrescribeLastConfirmXYActivity with the cart and dataJson under request 27.
	 */
	private void toConfirmXY(String deptId){
		Intent intent = new Intent();
		intent.putExtra("dataJson", dataJson);
		intent.putExtra("list", (Serializable)mMedicineCar);
		intent.setClass(this, PrescribeLastConfirmXYActivity.class);
		startActivityForResult(intent, 27);
	}

	
	/**
	 * Message 21. On the first arrival with an empty common list and no efficacy filter, while the
	 * tab is 0, the screen moves to the department tab: showDeptCatalog sets currentPage 1 without
	 * flipping showCatalog. Later arrivals sync cart quantities, redraw the current list and
	 * recount the cart.
	 */
	private void refreshComLV() {
		if (firstEnter == 0 && comDrugList !=null && comDrugList.size()<=0 && UtilString.isBlank(efficacyId)) {
			comAdapter.notifyDataSetChanged();
			firstEnter = 1;
			showDeptCatalog();
			return;
		}
		syncCarQtyToAll();
		if (currentPage == 2) {
			recomAdapter.notifyDataSetChanged();
		}else if(currentPage == 3){
			promotAdapter.notifyDataSetChanged();
		}else{
			comAdapter.notifyDataSetChanged();
		}
		initCarNum();
	}

	
	/**
	 * Message 20: hides loadingDialog2.
	 */
	private void getDrugError(){
		loadingDialog2.hide();
	}


	/**
	 * Redraws every list and the cart; initCarNum then recounts and posts 102 for a new total.
	 */
	private void notifyListView() {
		promotAdapter.notifyDataSetChanged();
		recomAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		comAdapter.notifyDataSetChanged();
		carAdapter.notifyDataSetChanged();
		initCarNum();
	}

	
	/**
	 * Message 35: toasts the server's error text when there is one.
	 */
	private void showAddCommonError(Message msg){
		if (msg.obj instanceof String) {
			String showStr = (String)msg.obj;
			if (showStr != null && showStr.length() > 0) {
				Toast.makeText(this, showStr, Toast.LENGTH_SHORT).show();
			}
		}
	}

	
	/**
	 * Message 33 after saving a common prescription: returns the saved id from msg.obj and the
	 * entered name to the caller, then closes.
	 */
	private void inputPrescriptionName(Message msg){
		Intent intent = new Intent();
		intent.putExtra("id", (String)msg.obj);
		intent.putExtra("name", prescriptionName);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	
	private void hideLoading(){
		loadingDialog2.hide();
	}

	
	/**
	 * Messages 2 and 11: selects the first entry of catalogList and recounts the cart.
	 */
	private void initListData() {
		selectedCatalog = catalogList.get(0);
		initCarNum();
	}


	/**
	 * Copies each cart item's qty onto display items with the same drugId; items not in the cart
	 * keep their own qty. comAdapter is not redrawn here; callers such as refreshComLV redraw it.
	 */
	private void syncCarQtyToAll() {
		try {
			for (Medicine bean : comDrugList) {
				for (Medicine carBean : mMedicineCar) {
					if (bean.getDrugId().equals(carBean.getDrugId())) {
						bean.setQty(carBean.getQty());
						break;
					}
				}
			}
			for (Medicine bean : cyDrugList) {
				for (Medicine carBean : mMedicineCar) {
					if (bean.getDrugId().equals(carBean.getDrugId())) {
						bean.setQty(carBean.getQty());
						break;
					}
				}
			}
			for (Medicine bean : recomDrugList) {
				for (Medicine carBean : mMedicineCar) {
					if (bean.getDrugId().equals(carBean.getDrugId())) {
						bean.setQty(carBean.getQty());
						break;
					}
				}
			}
			for (Medicine bean : promotDrugList) {
				for (Medicine carBean : mMedicineCar) {
					if (bean.getDrugId().equals(carBean.getDrugId())) {
						bean.setQty(carBean.getQty());
						break;
					}
				}
			}
			recomAdapter.notifyDataSetChanged();
			promotAdapter.notifyDataSetChanged();
			cyAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * For each list item whose id is in selectedDrugMap, the item takes the incoming cart entry's
	 * qty and replaces that entry: the old entry is dropped, the item is appended at the end, and
	 * the id is removed from the map so it is swapped only once. Example: cart [A0, B0] with list
	 * item A1 becomes [B0, A1]. Empty input or an empty map changes nothing.
	 */
	private void removeSelectedFromMap(List<Medicine> list) {
		if (list != null && list.size() > 0 && selectedDrugMap != null && selectedDrugMap.size()>0) {
			List<Medicine> tempCars = new ArrayList<Medicine>();
			tempCars.addAll(mMedicineCar);
			List<Medicine> tempItems = new ArrayList<Medicine>();
			for (Medicine item : list) {
				String itemNo = item.getDrugId();
				if (selectedDrugMap.containsKey(itemNo)) {
					Medicine carBean = selectedDrugMap.get(itemNo);
					item.setQty(carBean.getQty());
					if (tempCars.contains(carBean)) {
						tempCars.remove(carBean);
					}
					selectedDrugMap.remove(itemNo);
					tempItems.add(item);
				}
			}
			mMedicineCar.clear();
			mMedicineCar.addAll(tempCars);
			mMedicineCar.addAll(tempItems);
		}
	}

	
	/**
	 * Recounts the cart only when the item is in it; null or absent items are ignored. resetCarV2
	 * does the same.
	 */
	private void resetCar(Medicine i) {
		if (i == null) {
			return;
		}
		if (!mMedicineCar.contains(i)) {
			return ;
		}
		initCarNum();
	}

	
	private void resetCarV2(Medicine item) {
		if (item == null) {
			return;
		}
		if (!mMedicineCar.contains(item)) {
			return;
		}
		initCarNum();
	}

	
	/**
	 * The badge count skips zero-stock items. Example: A with qty 2 and B with qty 3 but stock 0
	 * show 2. A count of 0 hides the badge and the original price. Message 102 is posted on every
	 * call, so each call also fetches the total again.
	 */
	private void initCarNum() {
		int number = 0;
		for (Medicine i : mMedicineCar) {
				if (i.getStockQty() != null && i.getStockQty().intValue() == 0) {
					continue;
				}
				number += i.getQty();
		}
		mTotalTV.setText(number + "");
		if (number > 0) {
			mTotalTV.setVisibility(View.VISIBLE);
		} else {
			mTotalTV.setVisibility(View.INVISIBLE);
			oriPriceTV.setVisibility(View.GONE);
		}
		handler.sendEmptyMessage(102);
	}


	private void hideSoftKeyboard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		// Hides the keyboard for the whole window, whichever field has focus.
		im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	
	/**
	 * Stores the drug for DrugShortageNotifyThread, which sends it with the current feedbackType.
	 * The out-of-stock button does not set feedbackType, so it sends whatever value is left; an
	 * ACK reply clears that value.
	 */
	private void drugShortageNotify(String drugId){
		shortageDrugId = drugId;
		new DrugShortageNotifyThread().start();
	}


    @Override
    public void onClick(View v) {
        // The view's tag must be the row's quantity EditText and that EditText's tag the drugId;
        // any other view returns here.
        if (v.getTag() == null || !(v.getTag() instanceof EditText)) {
            return;
        }
        EditText qtyEdit = (EditText) v.getTag();
        if (qtyEdit.getTag() == null) {
            return;
        }
        String drugId = (String) qtyEdit.getTag();

        switch (v.getId()) {
            case R.id.tv_supplier:
            case R.id.name:
            case R.id.tv_spec:
            case R.id.iv_member_icon:

                showInstruction(drugId);
                break;
            // Closes any open feedback menu, then adds one. Result 1 plays the fly-to-cart
            // animation from the row's plus icon; 2 and 3 are the discount and buy-limit refusals.
            case R.id.plus_iv:
                showFeedbackMenu(drugId, true);
                int addSuccess = plusMedicineQty(false, drugId, 0, qtyEdit, (RelativeLayout) v.getTag(R.id.minus_iv));
                if (addSuccess == 1) {
                    ImageView imgjia = (ImageView) v.getTag(R.id.iv_jiahao);

                    try {
                        AddCartAnimation.AddToCart(imgjia, mBuyIv, this, mainRL, 0.6f);
                    } catch (Exception e) {
                        // the animation is only decoration; a failure is ignored
                    }
                } else if (addSuccess == 2) {
                    Toast.makeText(context, "折扣药品不能超过限购数量", Toast.LENGTH_SHORT).show();
                } else if (addSuccess == 3) {
                    Toast.makeText(context, "超过限购数量", Toast.LENGTH_SHORT).show();
                }
                break;
            // Cart row plus: hideViews true leaves the cart row's views as they are.
            case R.id.plus_iv_atcar:
                addSuccess = plusMedicineQty(true, drugId, 0, qtyEdit, (RelativeLayout) v.getTag(R.id.minus_iv_atcar));

                if (addSuccess == 2) {
                    Toast.makeText(context, "折扣药品不能超过限购数量", Toast.LENGTH_SHORT).show();
                } else if (addSuccess == 3) {
                    Toast.makeText(context, "不能超过限购数量", Toast.LENGTH_SHORT).show();
                }
                break;
            // Row minus. The minus layout itself comes from its tag and is hidden when the
            // quantity reaches 0.
            case R.id.minus_iv:
                showFeedbackMenu(drugId, true);
                minusMedicineQty(false, drugId, 0, qtyEdit, (RelativeLayout) v.getTag(R.id.minus_iv));
                break;
            case R.id.minus_iv_atcar:
                minusMedicineQty(true, drugId, 0, qtyEdit, (RelativeLayout) v.getTag(R.id.minus_iv_atcar));
                break;
            // Cart row out-of-stock label: opens similar drugs when the drug allows a replacement.
            case R.id.tv_out_of_stock:
                gotoSimilarDrugs(drugId);
                break;
            case R.id.rl_outofstock:
                showFeedbackMenu(drugId, true);
                drugShortageNotify(drugId);
                break;
            case R.id.ll_more_price:
                gotoDoctorDrugPriceView(drugId);
                break;

            case R.id.rl_similar_drugs:
                gotoSimilarDrugsForList(drugId);
                break;

            // Toggles this drug's feedback menu and closes any other menu in the current tab.
            case R.id.rl_more_menu:
                showFeedbackMenu(drugId, false);
                break;

            // Feedback actions hide the menu and send a report with the matching feedbackType.
            case R.id.tv_high_price:
                LinearLayout ll = (LinearLayout) v.getTag(R.id.ll_more_menu);
                if (ll != null) {
                    ll.setVisibility(View.GONE);
                }
                feedbackType = "highPrice";

                drugShortageNotify(drugId);
                break;

            case R.id.tv_info_error:
                ll = (LinearLayout) v.getTag(R.id.ll_more_menu);
                if (ll != null) {
                    ll.setVisibility(View.GONE);
                }
                feedbackType = "infoError";
                drugShortageNotify(drugId);
                break;
            // Price tap, wired only when privateClinic > 0: looks the drug up in the current tab's
            // list and opens the custom price dialog. The argument order puts the unit price in
            // the dialog's customPrice slot, the custom price in retailPrice, the clinic price in
            // purchasePrice and the bid price in hospitalPrice.
            case R.id.format:

                if (!Util.isEmpty(drugId)) {
                    Medicine medicine = null;

                    if (currentPage == 0) {
                        for (Medicine m : comDrugList) {
                            if (m.getDrugId().equals(drugId)) {
                                medicine = m;
                                break;
                            }
                        }
                    } else if (currentPage == 1) {
                        for (Medicine m : cyDrugList) {
                            if (m.getDrugId().equals(drugId)) {
                                medicine = m;
                                break;
                            }
                        }
                    } else if (currentPage == 2) {
                        for (Medicine m : recomDrugList) {
                            if (m.getDrugId().equals(drugId)) {
                                medicine = m;
                                break;
                            }
                        }
                    } else if (currentPage == 3) {
                        for (Medicine m : promotDrugList) {
                            if (m.getDrugId().equals(drugId)) {
                                medicine = m;
                                break;
                            }
                        }
                    }
                    if (medicine != null) {
                        showCustomPriceDialog(drugId, medicine.getUnitPrice(), medicine.getCustomPrice(), medicine.getClinicPrice(), medicine.getBidPrice());
                    }
                }
                break;

        }
    }


    /**
     * Opens DoctorDrugCustomPriceActivity under request 1, only for drugs whose availCustomPrice
     * is 1. While showCatalog is 0 the drug is looked up in cyDrugList whatever the tab; otherwise
     * in the current tab's list.
     */
    private void gotoDoctorDrugPriceView(String drugId) {
        if(UtilString.isBlank(drugId)) return;

        Medicine medicine = null;

        if (showCatalog == 0) {
            for (Medicine m : cyDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        } else {
            if (currentPage == 0) {
                for (Medicine m : comDrugList) {
                    if (m.getDrugId().equals(drugId)) {
                        medicine = m;
                        break;
                    }
                }
            } else if (currentPage == 1) {
                for (Medicine m : cyDrugList) {
                    if (m.getDrugId().equals(drugId)) {
                        medicine = m;
                        break;
                    }
                }
            } else if (currentPage == 2) {
                for (Medicine m : recomDrugList) {
                    if (m.getDrugId().equals(drugId)) {
                        medicine = m;
                        break;
                    }
                }
            } else if (currentPage == 3) {
                for (Medicine m : promotDrugList) {
                    if (m.getDrugId().equals(drugId)) {
                        medicine = m;
                        break;
                    }
                }
            }
        }

        if (medicine!=null && medicine.getAvailCustomPrice()!=null && medicine.getAvailCustomPrice() == 1) {
            Intent intent = new Intent();
            intent.setClass(context, DoctorDrugCustomPriceActivity.class);
            intent.putExtra("drugId", drugId);
            startActivityForResult(intent, 1);
        }
    }


    /**
     * Finds the drug in cyDrugList, recomDrugList, promotDrugList, then comDrugList and opens
     * DrugSimilarActivity under request 1001. An unknown id does nothing.
     */
    private void gotoSimilarDrugsForList(String drugId) {
        Medicine medicine = null;
        for (Medicine m : cyDrugList) {
            if (m.getDrugId().equals(drugId)) {
                medicine = m;
                break;
            }
        }

        if (medicine == null) {
            for (Medicine m : recomDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null) {
            for (Medicine m : promotDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null) {
            for (Medicine m : comDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;

                    break;
                }
            }
        }
        if (medicine == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, DrugSimilarActivity.class);
        intent.putExtra("drugName", medicine.getName());
        intent.putExtra("drugId", medicine.getDrugId());
        intent.putExtra("spec", medicine.getSpec());

        this.startActivityForResult(intent,1001);
    }


    /**
     * Used by the cart's out-of-stock label: looks only in the cart, and opens similar drugs only
     * when offshelfRelated is 1.
     */
    private void gotoSimilarDrugs(String drugId) {
        Medicine medicine = null;
        for (Medicine m : mMedicineCar) {
            if (m.getDrugId().equals(drugId)) {
                medicine = m;
                break;
            }
        }

        if (medicine == null) {
            return;
        }

        if(medicine.getOffshelfRelated()!=null && medicine.getOffshelfRelated() == 1){
            Intent intent = new Intent();
            intent.setClass(context, DrugSimilarActivity.class);
            intent.putExtra("drugName", medicine.getName());
            intent.putExtra("drugId", medicine.getDrugId());
            intent.putExtra("spec", medicine.getSpec());

            this.startActivityForResult(intent,1001);
        }
    }


    /**
     * Closes feedback menus, finds the drug in cyDrugList, comDrugList, recomDrugList, then
     * promotDrugList, and opens DrugInstructionActivity under request 37. The drug and its qty are
     * passed only when found.
     */
    private void showInstruction(String drugId) {
        showFeedbackMenu(drugId, true);
        Medicine medicine = null;
        if (cyDrugList != null) {
            for (Medicine m : cyDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null && comDrugList != null) {
            for (Medicine m : comDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null && recomDrugList != null) {
            for (Medicine m : recomDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null && promotDrugList != null) {
            for (Medicine m : promotDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        Intent intent = new Intent();
        intent.setClass(this, DrugInstructionActivity.class);
        intent.putExtra("drugId", drugId);

        if (medicine != null) {
            intent.putExtra("medicine", medicine);
            intent.putExtra("qty", medicine.getQty());
        }

        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("fullName", fullname);
        intent.putExtra("privateClinic", privateClinic);
        this.startActivityForResult(intent, 37);
    }


    /**
     * Message 10 from a cart row's quantity field: copies its qty to the first matching item in
     * each display list. Nothing is redrawn or recounted here; the keyboard-closed listener runs
     * initCarNum.
     */
    private void updateListQtyFromCar(Medicine carMed) {
        if (carMed == null) return;
        String drugId = carMed.getDrugId();
        int qty = carMed.getQty();

        for (Medicine m : cyDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }

        for (Medicine m : recomDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }


        for (Medicine m : promotDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }


        for (Medicine m : comDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }
    }


    /**
     * Message 12 from a list row's quantity field: copies qty to the first match in the cart and
     * in every display list. Typing does not add a drug that is not already in the cart.
     */
    private void updateListQtyFromList(Medicine listMed){
        if (listMed == null) return;
        String drugId = listMed.getDrugId();
        int qty = listMed.getQty();

        for (Medicine m : mMedicineCar) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }

        for (Medicine m : cyDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }

        for (Medicine m : recomDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }


        for (Medicine m : promotDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }


        for (Medicine m : comDrugList) {
            if(m.getDrugId().equals(drugId)){
                m.setQty(qty);
                break;
            }
        }



    }



    /**
     * Lowers the quantity by one, or sets it to 0 when the drug has no stock, then copies the
     * result to every list, drops zero-quantity entries from the cart, and refreshes the totals
     * and adapters. baseQty is added to the cart sum; callers shown pass 0. isFromCar is not
     * read in this method.
     */
    private void minusMedicineQty(boolean isFromCar, String drugId, final int baseQty, TextView text, RelativeLayout minusLayout) {
        // The cart is searched first so that the cart's own instance is changed; the display lists
        // are fallbacks for drugs not in the cart.
        Medicine medicine = null;

        // 		1.在购物车里找
        for (Medicine m : mMedicineCar) {
            if (m.getDrugId().equals(drugId)) {
                medicine = m;
                break;
            }
        }

        //	 	2.如果购物车找不到则在列表里找
        if (medicine == null) {
            for (Medicine m : cyDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null) {
            for (Medicine m : recomDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null) {
            for (Medicine m : promotDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        if (medicine == null) {
            for (Medicine m : comDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    medicine = m;
                    break;
                }
            }
        }

        //如果卖缺货，则数量设为0
        if (medicine.getStockQty() != null && medicine.getStockQty() == 0) {
            medicine.setQty(0);
            text.setText("" + medicine.getQty());
        } else if (medicine.getQty() > 0) {
            // Reached only when qty is above 0, so a quantity cannot drop below 0.
            medicine.setQty(medicine.getQty() - 1);
            text.setText("" + medicine.getQty());
        }


        //更新全局变量
        for (Medicine m : comDrugList) {
            // The new quantity goes to the first match in each display list so every tab shows the
            // same count.
            if (m.getDrugId().equals(drugId)) {
                m.setQty(medicine.getQty());
                break;
            }
        }

        for (Medicine m : cyDrugList) {
            if (m.getDrugId().equals(drugId)) {
                m.setQty(medicine.getQty());
                break;
            }
        }

        for (Medicine m : recomDrugList) {
            if (m.getDrugId().equals(drugId)) {
                m.setQty(medicine.getQty());
                break;
            }
        }

        for (Medicine m : promotDrugList) {
            if (m.getDrugId().equals(drugId)) {
                m.setQty(medicine.getQty());
                break;
            }
        }


        if (medicine.getQty() > 0) {
            text.setTextColor(getResources().getColor(R.color.green_default));
        } else {
            text.setTextColor(getResources().getColor(R.color.news_title_color));
        }
        // At 0 the drug leaves the cart, and the row's quantity field and minus button are hidden.
        if (medicine.getQty() == 0) {
            mMedicineCar.remove(medicine);
            text.setVisibility(View.INVISIBLE);
            minusLayout.setVisibility(View.INVISIBLE);
        }

        //更新购物车数量
        int totalQty = baseQty;
        // Unlike initCarNum, this sum includes zero-stock items. Example: cart A qty 2 and B qty 1
        // with baseQty 0 give 3.
        for (Medicine m : mMedicineCar) {
            totalQty += m.getQty();
        }

        mTotalTV.setText("" + totalQty);

        if (totalQty > 0) {
            mTotalTV.setVisibility(View.VISIBLE);
        } else {
            mTotalTV.setVisibility(View.INVISIBLE);
            totalPriceTV.setText("¥" + 0);
        }

        // 更新购物车
        carAdapter.notifyDataSetChanged();


        comAdapter.notifyDataSetChanged();
        cyAdapter.notifyDataSetChanged();
        recomAdapter.notifyDataSetChanged();

        // An empty cart also resets the price row to full height and clears the discount display;
        // the total label was already set to 0 above.
        if (totalQty <= 0) {
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            totalPriceRL.setLayoutParams(llp);
            oriPriceTV.setVisibility(View.GONE);
            summaryTV.setText("");
        }
        // Message 102 fetches the priced total again.
        handler.sendEmptyMessage(102);
    }


	/**
	 * Adds one to a drug's quantity unless a limit forbids it. Returns 1 on success, 2 when a
	 * discounted drug would exceed discountQty, and 3 when buyLimit would be exceeded. The drug is
	 * looked for in the cart first, then in comDrugList, cyDrugList, recomDrugList and
	 * promotDrugList, and a list item not yet in the cart is appended as that same object.
	 */
	private int plusMedicineQty(boolean hideViews, String drugId, int allTotal, TextView qtyviewTV, RelativeLayout editQtyRL) {
		Medicine m = null;
		boolean isDrugAlreadyInCar = false;
		for (Medicine me:mMedicineCar) {
			if (me.getDrugId().equals(drugId)) {
				m = me;
				isDrugAlreadyInCar = true;
				break;
			}
		}
		if (m == null) {
			for (Medicine me:comDrugList) {
				if (me.getDrugId().equals(drugId)) {
					m = me;
					break;
				}
			}
		}
		if(m == null) {
			for (Medicine me:cyDrugList) {
				if (me.getDrugId().equals(drugId)) {
					m = me;
					break;
				}
			}
		}
		if(m == null) {
			for (Medicine me:recomDrugList) {
				if (me.getDrugId().equals(drugId)) {
					m = me;
					break;
				}
			}
		}
		if (m == null) {
			for (Medicine me:promotDrugList) {
				if (me.getDrugId().equals(drugId)) {
					m = me;
					break;
				}
			}
		}

		int newQty = m.getQty() + 1;
		// Example: a discounted drug with discountQty 2 and qty 2 gives newQty 3 > 2, so 2 is
		// returned and nothing changes. A discountQty of null or 0 sets no limit.
		if(m.getDiscounted() != null && m.getDiscounted().intValue() == 1) {
			//是限时优惠产品，不可以超过限购数量
			if(m.getDiscountQty() != null && m.getDiscountQty().intValue() > 0 
					&& newQty > m.getDiscountQty().intValue()) {
				return 2;
			}
		}
		// Example: buyLimit 5 with qty 5 returns 3. Refusals return before any state changes.
		if (m.getBuyLimit() != null && m.getBuyLimit().intValue() > 0
				&& newQty > m.getBuyLimit().intValue()) {
			//超过了单次限购的数量
			return 3;
		}
		if (!isDrugAlreadyInCar) {
			mMedicineCar.add(m);
		}
		m.setQty(m.getQty()+1);
		// allTotal starts the sum, and callers pass 0. As in minusMedicineQty, zero-stock items
		// are counted.
		int total = allTotal;
		for (Medicine me : mMedicineCar) {
			total += me.getQty();
		}
		mTotalTV.setText(""+total);
		if(total > 0) {
			mTotalTV.setVisibility(View.VISIBLE);
		}else {
			mTotalTV.setVisibility(View.INVISIBLE);
		}
		qtyviewTV.setText(m.getQty()+"");
		if (m.getQty() > 0) {
			qtyviewTV.setTextColor(getResources().getColor(R.color.green_default));
		}else{
			qtyviewTV.setTextColor(getResources().getColor(R.color.news_title_color));
		}
		// List rows show the quantity and minus controls after the first add. Cart rows, called
		// with hideViews true, leave them as they are.
		if(!hideViews) {
			qtyviewTV.setVisibility(View.VISIBLE);
			editQtyRL.setVisibility(View.VISIBLE);
		}
		carAdapter.notifyDataSetChanged();
		comAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		recomAdapter.notifyDataSetChanged();
		// Message 102 fetches the priced total again.
		handler.sendEmptyMessage(102);
		return 1;
	}


	/**
	 * Asks for the common prescription's name. An empty name only shows a toast, and the dialog
	 * closes either way. A name is saved with EditPrescriptionThread when an existing prescription
	 * is being updated, otherwise with AddPrescriptionThread; success arrives as message 33 and a
	 * server error as 35.
	 */
	private void showPrescriptionNameInputDialog(String title, String message) {
		dialogInput = new DialogInput(context, title, message, null, null,
				new View.OnClickListener() {
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.rl_cancel:
					dialogInput.dismiss();
					break;
				case R.id.rl_confirm:
					prescriptionName = dialogInput.getContent();
					if (prescriptionName == null || prescriptionName.length()<=0) {
						Toast.makeText(PrescribeXYActivity.this, "处方名称不能为空", Toast.LENGTH_SHORT).show();
					}else {
						if(isUpdatePrescribe) {
							new EditPrescriptionThread().start();
						}else {
							new AddPrescriptionThread().start();
						}
					}
					dialogInput.dismiss();
					break;
				}
			}
		});
		dialogInput.show();
	}


	/**
	 * Remembers the drug for updateDrugPriceThread and afterCustomDrugPrice. The first price
	 * argument pre-fills the field when it is above 0, without a trailing .0: 20.0 shows 20. The
	 * hint line lists the purchase price and the hospital bid price when each is positive, joined
	 * by a comma only when both are present.
	 */
	private void showCustomPriceDialog(String drugId, Double customPrice, Double retailPrice, Double purchasePrice, Double hospitalPrice) {
		this.customDrugId = drugId;
		String customPriceStr = "";
		if(customPrice != null && customPrice > 0) {
			customPriceStr = customPrice+"";
			if(customPriceStr.endsWith(".0")) {
				customPriceStr = customPriceStr.substring(0, customPriceStr.indexOf(".0"));
			}
		}
		String messageStr = "";
		if(purchasePrice != null && purchasePrice > 0) {
			messageStr += "采购价："+purchasePrice+"元";
		}
		if(hospitalPrice != null && hospitalPrice > 0) {
			if(! messageStr.equals("")) {
				messageStr += "，";
			}
			messageStr += "医院中标价："+hospitalPrice+"元";
		}
		dialogCustom = new DialogPriceInput(context, "自定义售价", ""+customPriceStr, messageStr, null, null,
				new View.OnClickListener() {
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.rl_cancel:
					dialogCustom.dismiss();
					break;
				case R.id.rl_confirm:
					// The entered text is sent as the new price even when empty;
					// afterCustomDrugPrice treats a blank value as clearing the custom price.
					customDrugPrice = dialogCustom.getContent();
					new updateDrugPriceThread().start();
					dialogCustom.dismiss();
					break;
				}
			}
		});
		dialogCustom.show();
	}


	/**
	 * Dismisses any dialogs still showing before the activity goes away.
	 */
	protected void onDestroy() {
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if(existDialog != null) {
			existDialog.dismiss();
		}
		if(dialogCustom != null) {
			dialogCustom.dismiss();
		}
		if(forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}


	/**
	 * Shows the panel for currentPage and loads its data. Tab 1 shows the catalog picker or the
	 * catalog's drugs depending on showCatalog, loading only when that data is empty. Tab 0 loads
	 * common drugs only when its list is empty. Tabs 2 and 3 reload on every call.
	 */
	private void refreshListView() {
		// The menu arrow icon shows tab 1's state: one icon for the picker, another for the drug
		// list, and a third when another tab is active.
		if(currentPage == 1) {
			if(showCatalog == 1) {
				menuIcon1.setImageResource(R.drawable.icon_jiantoulan3x);
			}else {
				menuIcon1.setImageResource(R.drawable.icon_jiantou_xiangxia);
			}
		}else {
			menuIcon1.setImageResource(R.drawable.icon_jiantouhui3x);
		}
		addDrugLL.setVisibility(View.GONE);

		highProfit = null;
		if(currentPage == 1) {
			comDrugRL.setVisibility(View.GONE);
			promotDrugRL.setVisibility(View.GONE);
			recomDrugRL.setVisibility(View.GONE);
			// With no catalog chosen, tab 1 has to show the picker.
			if(UtilString.isBlank(catalogId)) {
				showCatalog = 1;
			}
			if(showCatalog == 1) {
				catalogsLL.setVisibility(View.VISIBLE);
				cyDrugRL.setVisibility(View.GONE);
				if(top1List.size()>0) {
					catalogAdapter.notifyDataSetChanged();
				}else {
					loadCyCatalogs();
				}
			}else {
				catalogsLL.setVisibility(View.GONE);
				cyDrugRL.setVisibility(View.VISIBLE);
				// A non-empty list is kept as it is, so returning to tab 1 does not fetch again;
				// loadDrugsByCatalog empties the list first to force a load.
				if(cyDrugList.size()>0) {
					cyAdapter.notifyDataSetChanged();
				}else {
					showLoadingDialog("加载中");
					loadCyDrugs();
				}
			}
		}else if(currentPage == 0) {
			comDrugRL.setVisibility(View.VISIBLE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugRL.setVisibility(View.GONE);
			promotDrugRL.setVisibility(View.GONE);
			recomDrugRL.setVisibility(View.GONE);
			if(comDrugList.size() <= 0) {
				loadPopDrugs();
			}else {
				comAdapter.notifyDataSetChanged();
			}
		}else if(currentPage == 2) {
			comDrugRL.setVisibility(View.GONE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugRL.setVisibility(View.GONE);
			promotDrugRL.setVisibility(View.GONE);
			recomDrugRL.setVisibility(View.VISIBLE);
			// Tab 2 asks the server for high-profit drugs filtered by tagId.
			highProfit = 1;	//高利润，优选
			loadCyDrugs();
		}else if(currentPage == 3) {
			comDrugRL.setVisibility(View.GONE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugRL.setVisibility(View.GONE);
			recomDrugRL.setVisibility(View.GONE);
			promotDrugRL.setVisibility(View.VISIBLE);
			loadCyDrugs();
		}
	}


	/**
	 * Colours the tab text and underline whose index equals currentPage, then shows that tab.
	 */
	private void changeMenu() {
		int SELECTED_COLOR = getResources().getColor(R.color.green_default);
		int NO_SELECTED_COLOR = getResources().getColor(R.color.news_title_color);
		for(int i=0; i<menuTextList.size(); i++) {
			TextView tmp = menuTextList.get(i);
			if(i == currentPage) {
				tmp.setTextColor(SELECTED_COLOR);
			}else {
				tmp.setTextColor(NO_SELECTED_COLOR);
			}
		}
		for(int i=0; i<radioLineList.size(); i++) {
			View tmp = radioLineList.get(i);
			if(i == currentPage) {
				tmp.setBackgroundColor(SELECTED_COLOR);
			}else {
				tmp.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		refreshListView();
	}


	private void loadCyCatalogs() {
		new getCyCatalogsThread().start();
	}


	/**
	 * Creates the adapters for the top-level list, the second-level grid, the tab 2 tag bar and
	 * the sub-catalog bar. It must run before refreshListView uses catalogAdapter.
	 */
	private void initCatalogView() {
		catalogAdapter = new CatalogAdapter(this, top1NameList, selectedCatalog, "");
		top1LV.setAdapter(catalogAdapter);
		// Selecting a top-level catalog replaces top2List with its sub-catalogs, clears the grid's
		// selection and sends message 23 to redraw and resize the grid.
		top1LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedCatalog = top1NameList.get(position);
				catalogAdapter.setSelectedItem(selectedCatalog);
				catalogAdapter.notifyDataSetChanged();
				DrugCatalog catalog = top1List.get(position);
				top2List.clear();
				ArrayList<DrugCatalog> subCataList = catalog.getSubCatalogs();
				subCatalogAdapter.setSelectedItem("");
				if (subCataList != null) {
					top2List.addAll(subCataList);
				}
				handler.sendEmptyMessage(23);
			}
		});

		subCatalogAdapter = new CatalogGridAdapter(this, top2List,"");
		top2GV.setAdapter(subCatalogAdapter);
		// Tapping a second-level catalog loads its drugs.
		top2GV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DrugCatalog catalog = top2List.get(position);
				loadDrugsByCatalog(catalog);
			}
		});

		hAdapter = new HorizontalListAdapterV2(context,newsCatalogList);
		catalogHoriLV.setAdapter(hAdapter);
		// Selecting a tag makes it the only selected entry, restarts paging at 1 and reloads tab 2
		// under a loading dialog.
		catalogHoriLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OptionVO catalog = newsCatalogList.get(position);
				if(catalog == null) {
					return;
				}
				tagId = catalog.getVal();
				tagName = catalog.getName();
				for(OptionVO vo:newsCatalogList) {
					vo.setSelected("");
				}
				catalog.setSelected("Y");
				hAdapter.notifyDataSetChanged();
				recomPageNumber = 1;

				showLoadingDialog("加载中");
				loadCyDrugs();
			}
		});

		// Horizontal layout for the sub-catalog bar; its adapter receives the handler.
		subCatalogRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));
		subCatalogAdapterV2 = new RecyclerViewListAdapter(context, handler, subCatalogList);
		subCatalogRV.setAdapter(subCatalogAdapterV2);
	}

	
	/**
	 * Makes the chosen second-level catalog current. Any non-null overseas value on it becomes 1,
	 * the list scrolls to the top and is emptied, and paging restarts, so refreshListView then
	 * loads it on tab 1 because the list is empty. Message 27 rebuilds the sub-catalog bar for the
	 * new parent.
	 */
	private void loadDrugsByCatalog(DrugCatalog catalog) {
		catalogId = catalog.getCatalogId();
		catalogName = catalog.getCatalogName();
		parentCatalogId = catalog.getParentId();
		parentCatalogName = catalog.getParentName();
		subCatalogAdapter.setSelectedItem(catalogName);
		subCatalogAdapter.notifyDataSetChanged();
		
		overseas = null;
		if(catalog.getOverseas() != null) {
			overseas = 1;
		}
		cyDrugLV.getRefreshableView().setSelection(0);
		menuText2.setText(parentCatalogName);	//显示父分类
		showCatalog = 0;
		cyDrugList.clear();
		myPageNumber = 1;
		refreshListView();
		handler.sendEmptyMessage(27);
	}


	/**
	 * Sets the grid's height so every row fits. columnWidth is used as a column count: each row's
	 * height is taken from the item that completes the row, or from the last item of a partial
	 * last row, and 40 px are added. Items are measured with unspecified specs. Example: 5 items
	 * in 2 columns add the heights of items 2, 4 and 5, i.e. three rows. A null adapter leaves the
	 * grid unchanged.
	 */
	public static void calGridViewWidthAndHeight(int columnWidth, GridView gridView, CatalogGridAdapter mAdapter) {
		if(mAdapter == null) {
			return;
		}
		int totalHeight = 0; 
		int itemCount= mAdapter.getCount();
        int i = 0;
        View listItem = null;
        for (i = 0; i < itemCount; i++) {  
            listItem = mAdapter.getView(i, null, gridView);  
            listItem.measure(0, 0);  // 计算子项View的宽高  
            if ((i+1) % columnWidth == 0) {  
                totalHeight += listItem.getMeasuredHeight();
            }
            
            if((i+1) == itemCount && (i+1) % columnWidth != 0) {
            	totalHeight += listItem.getMeasuredHeight();
            }
        }  
        totalHeight += 40;
        ViewGroup.LayoutParams params = gridView.getLayoutParams();  
        params.height = totalHeight; 
        gridView.setLayoutParams(params);  
	}


	/**
	 * Stores the server's default catalog per account; commit writes the values synchronously
	 * before returning.
	 */
	private void saveDefaultCatalog(String catalogId, String catalogName) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString("defaultCatalogId_"+doctorAccountNo, catalogId);
		editor.putString("defaultCatalogName_"+doctorAccountNo, catalogName);
		editor.commit();
	}


	/**
	 * Caches the catalogs JSON per account so the sub-catalog bar can be built on the next start
	 * before the catalog reply arrives.
	 */
	private void saveDefaultCatalogArr() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString("defaultSubCatalogs_"+doctorAccountNo, subCatalogsJsonStr);
		editor.commit();
	}


	private void loadCyDrugs() {
		new loadCyDrugsThread().start();
	}


	/**
	 * Posts customDrugId and the entered price. Any non-null reply goes to message 104, where
	 * afterCustomDrugPrice judges it. A null reply sends 105 with the generic failure text, and an
	 * exception sends 105 with the network text.
	 */
	private class updateDrugPriceThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			boolean succ = false;
			String errorMsg = "价格更新失败";
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/saveDoctorDrugPrice.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("drugId", ""+customDrugId);
				params.put("unitPrice",customDrugPrice);
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				if (postResultJson != null)
				{
					succ = true;
					Message m = handler.obtainMessage(104);
					Bundle b = m.getData();
					b.putString("resultStr", postResultJson);
					handler.sendMessage(m);
				}

			} catch (Exception e)
			{
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			if (!succ)
			{
				Message m = handler.obtainMessage(105);
				Bundle b = m.getData();
				b.putString("errorMsg", errorMsg);
				handler.sendMessage(m);
			}
		}
	}


	/**
	 * 按搜索条件或当前页面加载药品列表
	 */
	private class loadCyDrugsThread extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/getCYDrugs.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				// Search mode ignores the tab and sends the query with myPageNumber and stock
				// filter 1.
				if (searchOpt == 1)
				{
					params.put("filterStock", "1");
					params.put("pageNumber", ""+myPageNumber);
					if (!UtilString.isBlank(drugName))
					{
						params.put("drugName", drugName);
					}
				} else
				{
					// Outside search, overseas is added when it is set. Tab 2 sends highProfit 1,
					// recomPageNumber, the tag (empty when null) and stock filter 2. Tab 3 sends
					// promotPageNumber. Other tabs send myPageNumber with the first non-blank of
					// drugName, catalogId or tagId, and a tag also adds highProfit 1. Example: tab
					// 1 with catalogId C1 sends doctorAccountNo, filterStock 1, pageNumber 1 and
					// catalogId C1.
					if (overseas != null)
					{
						params.put("overseas", ""+overseas);
					}
					if (currentPage == 2)
					{
						params.put("highProfit", "1");
						params.put("pageNumber", ""+recomPageNumber);
						params.put("tagId", tagId != null ? tagId : "");
						params.put("filterStock", "2");
					} else if (currentPage == 3)
					{
						if (overseas != null)
						{
							params.put("overseas", ""+overseas);
						}
						params.put("pageNumber", ""+promotPageNumber);
						params.put("filterStock", "1");
					} else
					{
						params.put("filterStock", "1");
						params.put("pageNumber", ""+myPageNumber);
						if (!UtilString.isBlank(drugName))
						{
							params.put("drugName", drugName);
						} else if (!UtilString.isBlank(catalogId))
						{
							params.put("catalogId", catalogId);
						} else if (!UtilString.isBlank(tagId))
						{
							params.put("tagId", tagId);
							params.put("highProfit", "1");
						}
					}
				}
				// privateClinic is added to every request when it is non-null.
				if (privateClinic != null)
				{
					params.put("privateClinic", ""+privateClinic);
				}
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				Log.e("分类药品",postResultJson);

				// A non-empty reply becomes message 90; otherwise 100 shows the failure toast.
				if (postResultJson != null && postResultJson.length() > 0)
				{
					Message m = handler.obtainMessage(90);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}


	/**
	 * Requests the catalog tree with stock filtering. A non-empty reply becomes message 91,
	 * otherwise 100.
	 */
	private class getCyCatalogsThread extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/getCYCatalogs.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("filterStock", "1");
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				Log.e("药品分类",postResultJson);

				if (postResultJson != null && postResultJson.length() > 0)
				{
					Message m = handler.obtainMessage(91);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}


	/**
	 * Loads a saved draft by draftId for this patient. The reply goes to message 32 as it came; an
	 * exception posts nothing.
	 */
	private class GetPrescriptionDraftThread extends Thread{
		@Override
		public void run() {
			Message m;
			try{
				Map<String, String> params = new HashMap<>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("patientAccountNo", patientAccountNo!=null?patientAccountNo:"");
				params.put("draftId", draftId !=null ? ""+draftId :"");
				String resultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						"https://m.rx-gateway.example/gateway/getPrescriptionDraft.action", params);

				Log.e("草稿详情",resultJson);

				m = handler.obtainMessage(32);
				Bundle b = m.getData();
				b.putString("resultJsonStr", resultJson);
				handler.sendMessage(m);
				return;

			}catch(Exception e){
				e.printStackTrace();
			}
			super.run();
		}
	}


	/**
	 * Reports shortageDrugId with feedbackType, sent empty when null. A non-empty reply clears
	 * shortageDrugId and goes out as message 108; otherwise nothing is posted.
	 */
	private class DrugShortageNotifyThread extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/saveDrugShortageNotify.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("drugId", shortageDrugId);
				params.put("feedbackType", feedbackType != null ? feedbackType : "");
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				if (postResultJson != null && postResultJson.length() > 0)
				{
					shortageDrugId = null;
					Message m = handler.obtainMessage(108);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			super.run();
		}
	}



	/**
	 * 获得该医生的常用药品
	 */
	private void loadPopDrugs()
	{
		// The loading dialog shown here is closed by parsePopDrugs or loadError.
		showLoadingDialog("加载中");
		loadPopDrugsThread drugThread = new loadPopDrugsThread();
		drugThread.start();
	}


	/**
	 * Requests common drugs for the selected efficacy, empty for all, with stock filtering. A
	 * non-empty reply becomes message 92, otherwise 100.
	 */
	private class loadPopDrugsThread extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/getDoctorCommonDrugs.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("filterStock", "1");
				if(privateClinic!=null){
					params.put("privateClinic", ""+privateClinic);
				}
				params.put("efficacyId", efficacyId!=null ? efficacyId : "");
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				if (postResultJson != null && postResultJson.length() > 0)
				{
					Message m = handler.obtainMessage(92);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}


	/**
	 * Prices the whole cart. qty 1 and drug type ZCY are fixed, the cart goes as medicine JSON,
	 * and the v2 service-fee option is requested. A non-empty reply becomes message 103; otherwise
	 * nothing is posted and the total label keeps its last value.
	 */
	private class GetPriceThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				// 处方获取价格
				String priceUrl = "https://m.rx-gateway.example/gateway/calPrescription.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("qty", "1");
				params.put("drugType", "ZCY");
				params.put("dataJson", JsonUtil.getMedicineJson(mMedicineCar));
				if(privateClinic!=null){
					params.put("privateClinic", ""+privateClinic);
				}
				params.put("serviceFeeOpt", "v2");
				// A 15000 ms timeout is set on the WebRequestUtils instance before posting.
				WebRequestUtils.getInstance(PrescribeXYActivity.this.getApplicationContext()).setTimeout(15000);
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						priceUrl, params);
				if (postResultJson != null && postResultJson.length() > 0)
				{
					Log.e("获取处方价格返回值", postResultJson);
					Message m = handler.obtainMessage(103);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 处方明细列表界面
	 */
	private class ShoppingCarAdater extends BaseAdapter
	{

		/**
		 * Cart list rows. Each getView call inflates a fresh row and wires its tags and listeners
		 * anew; convertView is not reused.
		 */
		private LayoutInflater inflater;
		private List<Medicine> mList;
		private Context context;

		/**
		 * Keeps the given list reference, which is mMedicineCar when built in initView.
		 */
		ShoppingCarAdater(Context _context, List<Medicine> _list)
		{

			inflater = LayoutInflater.from(_context);
			mList = _list;
			context = _context;

		}

		@Override
		public int getCount()
		{
			if (mList != null)
			{
				return mList.size();
			} else
			{
				return 0;
			}
		}

		@Override
		public Medicine getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		/**
		 * Every row reports type 1, which lies within the two types declared above.
		 */
		@Override
		public int getItemViewType(int position)
		{
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Medicine m = mList.get(position);
			View v = inflater.inflate(R.layout.adapter_shoppingcar, null);
			TextView nameView = v.findViewById(R.id.name);
			TextView specView = v.findViewById(R.id.tv_spec);
			RelativeLayout minusIV = v.findViewById(R.id.minus_iv_atcar);//减号
			RelativeLayout plusIV = v.findViewById(R.id.plus_iv_atcar);//加号
			TextView tvOutStock = v.findViewById(R.id.tv_out_of_stock);//库存不足的状态
			final EditText amountTV = v.findViewById(R.id.amount_tv_atcar);
			// Tapping the quantity selects its text so that typing replaces it.
			amountTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText et = (EditText) v;
					et.selectAll();
				}
			});
			// Tag chain read by onClick: the quantity field carries the drugId, while the minus,
			// plus and out-of-stock views and the row carry the field; the id-keyed tags link the
			// plus and minus views.
			amountTV.setTag(m.getDrugId());
			minusIV.setTag(amountTV);
			minusIV.setTag(R.id.plus_iv_atcar,plusIV);
			minusIV.setTag(R.id.minus_iv_atcar,minusIV);
			plusIV.setTag(amountTV);
			plusIV.setTag(R.id.plus_iv_atcar,plusIV);
			plusIV.setTag(R.id.minus_iv_atcar,minusIV);
			tvOutStock.setTag(amountTV);
			tvOutStock.setTag(R.id.tv_out_of_stock,tvOutStock);
			v.setTag(amountTV);
			minusIV.setOnClickListener(PrescribeXYActivity.this);
			plusIV.setOnClickListener(PrescribeXYActivity.this);
			tvOutStock.setOnClickListener(PrescribeXYActivity.this);
			amountTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId==EditorInfo.IME_ACTION_DONE){
						amountTV.clearFocus();
						hideSoftKeyboard();
						return true;
					}
					return false;
				}
			});
			// Typed quantities go straight onto the cart item and out as message 10; empty text
			// counts as 0, so clearing the field sets qty 0. The watcher is attached before
			// setText below, so binding a row also posts message 10 with the current qty.
			amountTV.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					String dur = amountTV.getText().toString();
					if (TextUtils.isEmpty(dur)) {
						dur="0";
					}
					try {
						int qty = Integer.valueOf(dur);
						m.setQty(qty);
						Message msg = handler.obtainMessage(10);
						msg.getData().putSerializable("updatedMedicine", m);
						handler.sendMessage(msg);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});
			if (m != null)
			{
				if (m.getName() != null)
				{
					nameView.setText(m.getName());
				}

				if (m.getSpec() != null)
				{
					specView.setText(""+m.getSpec());
				}

				String qty = ""+m.getQty();
				
				amountTV.setText(qty);
				amountTV.setSelection(qty.length());
				// Zero stock: the label offers a replacement when offshelfRelated is 1 and
				// otherwise asks for deletion. Plus and quantity are hidden, and the minus button
				// moves to the right edge.
				if(m.getStockQty()!=null && m.getStockQty()==0)
				{
					tvOutStock.setVisibility(View.VISIBLE);
					if(m.getOffshelfRelated() != null && m.getOffshelfRelated() == 1)
					{
						tvOutStock.setText("售罄，替换其他规格");
						tvOutStock.setTextColor(context.getResources().getColor(R.color.green_default));
					}else
					{
						tvOutStock.setText("已售罄，请删除");
						tvOutStock.setTextColor(context.getResources().getColor(R.color.gray12));
					}
					plusIV.setVisibility(View.GONE);
					amountTV.setVisibility(View.GONE);
					//重新设置布局参数
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) minusIV.getLayoutParams();
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					minusIV.setLayoutParams(lp);
				}else{
					tvOutStock.setVisibility(View.GONE);
					plusIV.setVisibility(View.VISIBLE);
					amountTV.setVisibility(View.VISIBLE);
				}
			}

			return v;
		}

	}


	/**
	 * Loads the drug image with Glide after passing the URL through the application's
	 * parseAnanUrl: a 0.2 thumbnail first, all disk caching, and the default drug image as
	 * placeholder.
	 */
	private void downloadPic(ImageView iv, String url)
	{
		String downloadUrl = MyApplication.getInstance().parseAnanUrl(url);
		Glide.with(context)
				.load(downloadUrl)
				.thumbnail(0.2f)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.placeholder(R.drawable.drug_list_default)
				.into(iv);
	}


	/**
	 * Rows for the four drug lists. Each call inflates a fresh row; showType 1 picks the alternate
	 * layout, and several optional views are null-checked before use.
	 */
	private class DrugBuyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		private List<Medicine> mList;
		private Context context;

		private Integer showType;

		DrugBuyAdapter(Context context, List<Medicine> list, Integer showType) {
			inflater = LayoutInflater.from(context);
			mList = list;
			this.context = context;
			this.showType = showType;
		}

		public int getCount() {
			if (mList != null) {
				return mList.size();
			} else {
				return 0;
			}
		}

		public Medicine getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {


			if (showType == 1) {
				convertView = inflater.inflate(R.layout.adapter_prescribe_right_drug_pick_bg, null);
			} else {
				convertView = inflater.inflate(R.layout.adapter_prescribe_right_drug_pick, null);
			}			
			final TextView name = (TextView) convertView
					.findViewById(R.id.name);
			final TextView format = (TextView) convertView
					.findViewById(R.id.format);
			// 规格
			TextView tvSpec = convertView.findViewById(R.id.tv_spec);

            // 交货期
            final TextView tvDeliveryDelayTip = convertView.findViewById(R.id.tv_delivery_delay_tip);

			// 原始价格
			TextView tvOriPrice = convertView.findViewById(R.id.tv_ori_price);

			// 折扣
			TextView tvDiscount = convertView.findViewById(R.id.tv_discount);

			// 适应症
			TextView tvIndications = convertView
					.findViewById(R.id.tv_indications);
			RelativeLayout rlIndications = convertView
					.findViewById(R.id.rl_indications);

			// 限购
			TextView tvBuyLimit = convertView.findViewById(R.id.tv_buy_limit);

			// 报错
			TextView tvInfoError = convertView
					.findViewById(R.id.tv_info_error);

			// 高价
			TextView tvHighPrice = convertView
					.findViewById(R.id.tv_high_price);
			// 更多
			RelativeLayout rlMore = convertView.findViewById(R.id.rl_more_menu);
			LinearLayout llMore = convertView.findViewById(R.id.ll_more_menu);

			// 进口
			TextView tvOverseas = convertView
					.findViewById(R.id.tv_overseas);

			// 高利润
			RelativeLayout rlRecommDrug = convertView
					.findViewById(R.id.rl_recomm_drug);

			final ImageView ivMemberIcon = convertView.findViewById(R.id.iv_member_icon);
			ImageView ivPriceMore = convertView.findViewById(R.id.iv_price_more);

			LinearLayout llMorePrice = convertView.findViewById(R.id.ll_more_price);
			TextView supplier = convertView.findViewById(R.id.tv_supplier);
			RelativeLayout minus = convertView.findViewById(R.id.minus_iv);
			RelativeLayout plus = convertView.findViewById(R.id.plus_iv);
			ImageView ivJiahao = convertView.findViewById(R.id.iv_jiahao);
			RelativeLayout rlOutOfStock = convertView.findViewById(R.id.rl_outofstock);
			RelativeLayout rlOutofstockTips = convertView.findViewById(R.id.rl_outofstock_tips);
			RelativeLayout rlSimilarDrugs = convertView.findViewById(R.id.rl_similar_drugs);

			RelativeLayout rlAddQty = convertView.findViewById(R.id.rl_add_qty);

			// 星星
			ImageView iv_star1 = convertView.findViewById(R.id.iv_star1);
			ImageView iv_star2 = convertView.findViewById(R.id.iv_star2);
			ImageView iv_star3 = convertView.findViewById(R.id.iv_star3);
			ImageView iv_star4 = convertView.findViewById(R.id.iv_star4);
			ImageView iv_star5 = convertView.findViewById(R.id.iv_star5);
			LinearLayout llStars = convertView.findViewById(R.id.ll_stars);

			final EditText amount3 = (EditText) convertView
					.findViewById(R.id.amount_tv);

			// Binding runs inside a try that catches only Resources.NotFoundException.
			try {
				final Medicine medicine = mList.get(position);

				// 库存数
				Integer stockQty = medicine.getStockQty();
				// 停产替代标记
				Integer offshelfRelated = medicine.getOffshelfRelated();

				if (tvOverseas != null) {
					if (medicine.getOverseas() != null
							&& medicine.getOverseas() == 1) {
						tvOverseas.setVisibility(View.VISIBLE);
					} else {
						tvOverseas.setVisibility(View.GONE);
					}
				}

				// Zero or negative stock replaces the add controls with the out-of-stock block.
				// Access to similar drugs appears only when offshelfRelated is 1.
				if (stockQty != null && stockQty <= 0) {
					rlAddQty.setVisibility(View.GONE);
					rlOutOfStock.setVisibility(View.VISIBLE);

					if(rlOutofstockTips!=null){
						rlOutofstockTips.setVisibility(View.VISIBLE);
					}

					if (rlSimilarDrugs != null) {
						//显示同类药品
						if (offshelfRelated != null && offshelfRelated == 1) {
							rlSimilarDrugs.setVisibility(View.VISIBLE);
						} else {
							rlSimilarDrugs.setVisibility(View.GONE);
						}
					}
				} else {
					rlAddQty.setVisibility(View.VISIBLE);
					rlOutOfStock.setVisibility(View.GONE);

					if(rlOutofstockTips!=null){
						rlOutofstockTips.setVisibility(View.GONE);
					}

					if (rlSimilarDrugs != null) {
						rlSimilarDrugs.setVisibility(View.GONE);
					}
				}

				//适应症
				if(UtilString.isNotBlank(medicine.getIndications())){
					// The indications row shows only when there is non-blank text.
					rlIndications.setVisibility(View.VISIBLE);
					tvIndications.setText(medicine.getIndications());
				} else {
					rlIndications.setVisibility(View.GONE);
				}

                //限购
                Integer buyLimit = medicine.getBuyLimit();
                // The limit note appears only once the drug has a quantity. Example: buyLimit 3
                // shows the limit prefix, then 3 and the unit.
                if(buyLimit != null && buyLimit > 0 && medicine.getQty() > 0){
                    tvBuyLimit.setText("限购" + buyLimit + medicine.getUnit());
                    tvBuyLimit.setVisibility(View.VISIBLE);
                } else {
                    tvBuyLimit.setText("");
                    tvBuyLimit.setVisibility(View.GONE);
                }

				//高利润
				if(rlRecommDrug != null) {
					if (medicine.getHighProfit() != null
							&& medicine.getHighProfit() == 1) {
						rlRecommDrug.setVisibility(View.VISIBLE);
					} else {
						rlRecommDrug.setVisibility(View.GONE);
					}
				}

				  downloadPic(ivMemberIcon, medicine.getPic());


			  // Same tag chain as the cart rows: the quantity field carries the drugId and each
			  // clickable view carries the field, so onClick can resolve it. The id-keyed tags
			  // link plus, minus and the plus icon used by the animation.
			  amount3.setTag(medicine.getDrugId());
			  
			  minus.setTag(amount3);
			  minus.setTag(R.id.plus_iv, plus);
			  minus.setTag(R.id.minus_iv, minus);
			  plus.setTag(amount3);
			  plus.setTag(R.id.plus_iv, plus);
			  plus.setTag(R.id.iv_jiahao, ivJiahao);
			  plus.setTag(R.id.minus_iv, minus);
			  if(rlSimilarDrugs!=null){
			    rlSimilarDrugs.setTag(amount3);
			    //点击图标时,tag为layout
			    rlSimilarDrugs.setTag(R.id.rl_similar_drugs,rlSimilarDrugs);

			    rlSimilarDrugs.setOnClickListener(PrescribeXYActivity.this);
			  }
			  convertView.setTag(amount3);
			  
			  ivMemberIcon.setOnClickListener(PrescribeXYActivity.this);
			  minus.setOnClickListener(PrescribeXYActivity.this);
			  plus.setOnClickListener(PrescribeXYActivity.this);

			  rlOutOfStock.setTag(amount3);
			  rlOutOfStock.setOnClickListener(PrescribeXYActivity.this);
			  
			  name.setTag(amount3);
			  name.setOnClickListener(PrescribeXYActivity.this);
			  
              tvSpec.setTag(amount3);
              tvSpec.setOnClickListener(PrescribeXYActivity.this);
              
              supplier.setTag(amount3);
              supplier.setOnClickListener(PrescribeXYActivity.this);
              
			  format.setTag(amount3);

			  if (rlMore != null) {
				  rlMore.setTag(amount3);
				  rlMore.setOnClickListener(PrescribeXYActivity.this);

				  // 更多操作
				  rlMore.setTag(R.id.ll_more_menu, llMore);
				  llMore.setTag(amount3);
				  llMore.setOnClickListener(PrescribeXYActivity.this);

			  	//信息错误
			  	  tvInfoError.setTag(amount3);
				  tvInfoError.setOnClickListener(PrescribeXYActivity.this);
				  tvInfoError.setTag(R.id.ll_more_menu, llMore);

				  //高价
				  tvHighPrice.setTag(amount3);
				  tvHighPrice.setOnClickListener(PrescribeXYActivity.this);
				  tvHighPrice.setTag(R.id.ll_more_menu, llMore);


				  // The feedback menu's visibility follows showFeedback, which initFeedbackList
				  // sets.
				  if (medicine.getShowFeedback() != null && medicine.getShowFeedback() == 1) {
					  llMore.setVisibility(View.VISIBLE);
				  } else {
					  llMore.setVisibility(View.GONE);
				  }
			  }


				  amount3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								amount3.clearFocus();
                                //隐藏键盘
								hideSoftKeyboard();
								return true;
							}
							return false;
						}
					});

					//发送输入框的数值
					amount3.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void afterTextChanged(Editable s) {
							// Typed text becomes the item's qty, with empty counting as 0, and
							// goes out as message 12 for updateListQtyFromList. The watcher is
							// attached before setText below, so each bind also posts message 12
							// with the unchanged qty.
							String text = amount3.getText().toString();
							if(TextUtils.isEmpty(text)) text = "0";
							int price = 0;
							try {
								price = Integer.valueOf(text);
								// 更改处方数量
								medicine.setQty(price);							
								Message message = handler.obtainMessage(12);
								message.getData().putSerializable("updatedMedicine", medicine);
								handler.sendMessage(message);
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
						}
					});
			  
			  if (medicine != null) {
				  if (medicine.getName() != null) {
					  // 药名
					  name.setText(medicine.getName());
				  }

				  // par 1 draws the name in the title colour; anything else draws it green.
				  if (medicine.getPar() != null && medicine.getPar() == 1) {
					  name.setTextColor(getResources().getColor(R.color.news_title_color));
				  } else {
					  name.setTextColor(getResources().getColor(R.color.green_default));
				  }

				  //规格
				  if (medicine.getSpec() != null) {
					  // Spec is shown as spec/unit.
					  tvSpec.setText(medicine.getSpec() + "/" + medicine.getUnit());
				  }

				  //交货期
				  if (UtilString.isBlank(medicine.getDeliveryDelayTip())) {
					  tvDeliveryDelayTip.setText("");
				  } else {
					  tvDeliveryDelayTip.setText(medicine.getDeliveryDelayTip());
				  }

				  // 供应商
				  if (medicine.getSupplier() != null) {
					  supplier.setText(medicine.getSupplier());
				  }


				  // 折扣
				  if (medicine.getDiscounted() != null && medicine.getDiscounted() == 1) {
					  // 原价
					  String platformPrice = medicine.getPlatformPrice() + "";
					  if (platformPrice != null && platformPrice.endsWith(".0")) {
						  int ind = platformPrice.indexOf(".0");
						  platformPrice = platformPrice.substring(0, ind);
					  }
					  // Discounted drugs show the platform price struck through.
					  tvOriPrice.setText("¥" + platformPrice);
					  tvOriPrice.setVisibility(View.VISIBLE);
					  tvOriPrice.setTextColor(context.getResources().getColor(R.color.gray2));
					  tvOriPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);

					  // 折扣
					  String discountRate = (medicine.getDiscountRate() * 10.0) + "";
					  // The rate times ten, without a trailing .0, forms the discount label
					  // together with the limit and unit: a rate of 0.8 gives 8.
					  if (discountRate != null && discountRate.endsWith(".0")) {
						  int ind = discountRate.indexOf(".0");
						  discountRate = discountRate.substring(0, ind);
					  }
					  tvDiscount.setText(discountRate + "折 限"
							  + medicine.getDiscountQty()+ medicine.getUnit());
					  tvDiscount.setVisibility(View.VISIBLE);
				  } else {
					  tvOriPrice.setVisibility(View.GONE);
					  tvDiscount.setVisibility(View.GONE);
				  }




				  // 加号键
				  // 展示加号键(复用)
				  if (medicine.getUnitPrice() != null
						  && medicine.getUnitPrice() > 0) {
					  // A positive unit price is shown without a trailing .0 (25.0 shows 25), in
					  // green when a custom price is set and red otherwise, and the plus button is
					  // enabled.
					  String unitPrice = medicine.getUnitPrice() + "";
					  if (unitPrice != null && unitPrice.endsWith(".0")) {
						  int ind = unitPrice.indexOf(".0");
						  unitPrice = unitPrice.substring(0, ind);

					  }
					  format.setText("¥" + unitPrice);

					  // 文字水绿色

					  if (medicine.getCustomPrice() != null && medicine
							  .getCustomPrice() > 0) {

						  //设置水绿色

						  format.setTextColor(context.getResources().getColor(R.color.green_default));

					  } else {

						  //红色
						  format.setTextColor(context.getResources().getColor(R.color.news_lucky_red));

					  }

					  plus.setVisibility(View.VISIBLE);

					  // 设置平台售价或采购价
					  if (medicine.getCustomPrice() != null && medicine
							  .getCustomPrice() > 0 ||
							  privateClinic > 0) {
						  // 价格判断
						  String text = "平台售价";
						  // When a custom price exists or privateClinic is above 0, the
						  // original-price line is reused as a reference price: the platform
						  // price, or for private clinics the clinic price when it is positive.
						  // This overwrites any discount text set above.
						  String unitPrice1 = "" + medicine.getPlatformPrice();
						  if (privateClinic > 0 && medicine.getClinicPrice
								  () != null && medicine
								  .getClinicPrice() > 0) {
							  text = "采购价";
							  unitPrice1 = "" + medicine.getClinicPrice();
						  }

						  if (unitPrice1 != null && unitPrice1.endsWith(".0")) {
							  int ind = unitPrice1.indexOf(".0");
							  unitPrice1 = unitPrice1.substring(0, ind);
						  }

						  tvOriPrice.setText(text + " ¥" + unitPrice1);
						  tvOriPrice.setVisibility(View.VISIBLE);
						  tvOriPrice.setTextColor(context.getResources().getColor(R.color.chat_status_orange_color));
					  }


				  } else {

					  //无单价, 其他显示不变
					  plus.setVisibility(View.GONE);
					  // Without a positive unit price the plus button is hidden and the price
					  // label asks for a price to be set.
					  format.setText("请设置售价");

				  }

				  //诊所模式为2时只显示采购价
				  if (privateClinic == 2) {
					  // 加号键
					  plus.setVisibility(View.VISIBLE);
					  //单价不显示
					  format.setVisibility(View.GONE);
					  // 采购价
					  String clinicPrice = medicine.getClinicPrice() + "";
					  // privateClinic 2 hides the sale price and shows only the clinic price, and
					  // the plus button is available even without a unit price.
					  if (clinicPrice != null && clinicPrice.endsWith(".0")) {
						  int ind = clinicPrice.indexOf(".0");
						  clinicPrice = clinicPrice.substring(0, ind);

					  }
					  tvOriPrice.setText("采购价 ¥" + clinicPrice);
					  tvOriPrice.setVisibility(View.VISIBLE);
					  tvOriPrice.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
				  }

				  // 允许点击
				  if (privateClinic > 0) {
					  // 点击事件
					  format.setOnClickListener(PrescribeXYActivity.this);
				  }

				  // 加号键_结束

				  // 无货，屏蔽原价
				  if (stockQty != null && stockQty <= 0) {
					  // Above, the price text is made clickable only when privateClinic > 0;
					  // onClick then opens the custom price dialog. Zero or negative stock hides
					  // the original-price line whatever was set before.
					  tvOriPrice.setVisibility(View.GONE);
				  }

				  // A quantity above 0 shows the amount, the minus button and the delivery tip; 0
				  // hides them.
				  String qty = medicine.getQty() + "";
				  amount3.setText(qty);
				  amount3.setSelection(qty.length());

				  if (medicine.getQty() > 0) {
					  // 数量
					  amount3.setVisibility(View.VISIBLE);
					  minus.setVisibility(View.VISIBLE);
					  // 水绿色
					  amount3.setTextColor(getResources().getColor(
							  R.color.green_default));
					  tvDeliveryDelayTip.setVisibility(View.VISIBLE);
				  } else {
					  // 灰
					  amount3.setTextColor(getResources().getColor(
							  R.color.news_title_color));
					  amount3.setVisibility(View.INVISIBLE);
					  minus.setVisibility(View.INVISIBLE);
					  tvDeliveryDelayTip.setVisibility(View.GONE);
				  }}

			// 星星渲染
			  Double er = medicine.getStarV2();
			  // Ratings above 5 are capped at 5; count is the whole part and halfCount the
			  // fraction. Example: 3.5 shows three full stars and a half star, 3.0 shows three.
			  // For counts 0, 2, 3 and 4 any fraction above 0 adds a half star. A negative rating
			  // gives a negative count and hides the stars.
			  if(er == null){
				  er = 0d;
			  }
			  Double starV2 = er > 5d ? 5d : er;
				// 星星数
				Integer count = starV2.intValue();
				Double halfCount = starV2 - count * 1d;

				if(er == null){
					count = 0;
				}

				// All five images are set to full stars first; the branches below then hide stars
				// or swap one to a half star.
				if(count >= 0){
					llStars.setVisibility(View.VISIBLE);
					// 5颗亮
					iv_star5.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					iv_star4.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					iv_star3.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					iv_star2.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
					iv_star1.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                //5颗星
				if(count == 5){
					iv_star5.setVisibility(View.VISIBLE);
					iv_star4.setVisibility(View.VISIBLE);
					iv_star3.setVisibility(View.VISIBLE);
					iv_star2.setVisibility(View.VISIBLE);
					iv_star1.setVisibility(View.VISIBLE);
				} else if(count == 4){
                //4颗星
					iv_star5.setVisibility(View.INVISIBLE);
					if(halfCount <= 0){
						iv_star5.setVisibility(View.INVISIBLE);
					} else {
						iv_star5.setImageDrawable(getResources().
								getDrawable(R.drawable.icon_comment_halfstar3x));
						iv_star5.setVisibility(View.VISIBLE);
					}
					iv_star4.setVisibility(View.VISIBLE);
					iv_star3.setVisibility(View.VISIBLE);
					iv_star2.setVisibility(View.VISIBLE);
					iv_star1.setVisibility(View.VISIBLE);
				} else if(count == 3){
                       //3颗星
					   iv_star5.setVisibility(View.INVISIBLE);
					if(halfCount <= 0){
						iv_star4.setVisibility(View.INVISIBLE);
					} else {
						iv_star4.setImageDrawable(getResources().
								getDrawable(R.drawable.icon_comment_halfstar3x));
						iv_star4.setVisibility(View.VISIBLE);
					}
					iv_star3.setVisibility(View.VISIBLE);
					iv_star2.setVisibility(View.VISIBLE);
					iv_star1.setVisibility(View.VISIBLE);

				} else if(count == 2){
				 //2颗星
					iv_star5.setVisibility(View.INVISIBLE);
					iv_star4.setVisibility(View.INVISIBLE);
					if(halfCount <= 0){
						iv_star3.setVisibility(View.INVISIBLE);
					} else {
						iv_star3.setImageDrawable(getResources().
								getDrawable(R.drawable.icon_comment_halfstar3x));
						iv_star3.setVisibility(View.VISIBLE);
					}
					iv_star2.setVisibility(View.VISIBLE);
					iv_star1.setVisibility(View.VISIBLE);
				} else if(count == 1){
					//1颗星
					iv_star5.setVisibility(View.INVISIBLE);
					iv_star4.setVisibility(View.INVISIBLE);
					iv_star3.setVisibility(View.INVISIBLE);
					// When count is 1, a remainder below 0.5 shows a single star; a remainder of
					// 0.5 or more draws a half star after it.
					if(halfCount < 0.5d){
						iv_star2.setVisibility(View.INVISIBLE);
						iv_star1.setVisibility(View.VISIBLE);
					} else {
						iv_star2.setImageDrawable(getResources().
								getDrawable(R.drawable.icon_comment_halfstar3x));
						iv_star2.setVisibility(View.VISIBLE);
						iv_star1.setVisibility(View.VISIBLE);
					}
				} else if(count == 0){
					iv_star5.setVisibility(View.INVISIBLE);
					iv_star4.setVisibility(View.INVISIBLE);
					iv_star3.setVisibility(View.INVISIBLE);
					iv_star2.setVisibility(View.INVISIBLE);
					if(halfCount <= 0){
						llStars.setVisibility(View.GONE);
					} else {
						iv_star1.setImageDrawable(getResources().
								getDrawable(R.drawable.icon_comment_halfstar3x));
						iv_star1.setVisibility(View.VISIBLE);
					}
				}
				} else {
					llStars.setVisibility(View.GONE);
				}



				// 星级结束

					// 大字体
					int bigFontStatus = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);

					// A per-account big-font setting of 1 enlarges the name, spec, supplier and
					// price text, sized in points.
					if(bigFontStatus == 1){
						name.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18f);
						tvSpec.setTextSize(TypedValue.COMPLEX_UNIT_PT, 15f);
						supplier.setTextSize(TypedValue.COMPLEX_UNIT_PT, 15f);
						format.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16f);
					}

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		
		
			return convertView;
		}
	}


	/**
	 * Runs each message on the thread that created the handler, which is the main thread in
	 * onCreate. The activity is held through a WeakReference, and messages that arrive after it
	 * has been collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescribeXYActivity> mActivity;

		MyHandler(PrescribeXYActivity activity) {
			mActivity = new WeakReference<PrescribeXYActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrescribeXYActivity theActivity = mActivity.get();
			if(theActivity == null) return;
			switch (msg.what) {
				case 0:
					theActivity.hideLoading();
					break;
				case 1:
					// A called-up prescription's items come in obj and are merged here, on the UI
					// thread, before the redraw.
					if (msg.obj != null) {
						theActivity.syncDrugInfoToList((ArrayList<Medicine>) msg.obj);
						theActivity.syncCarQtyToAll();
					}
					theActivity.notifyListView();
					break;
				case 2:
					//更新药品列表
					theActivity.initListData();
					break;
				case 4:
					Toast.makeText(theActivity, (String)(msg.obj), Toast.LENGTH_SHORT).show();
					break;
				case 20:
					theActivity.getDrugError();
					break;
				case 21:
					theActivity.refreshComLV();
					break;
				case 22:
					theActivity.refreshTop1Catalogs();
					break;
				case 23:
					theActivity.refreshTop2Catalogs();
					break;
				case 24:
					theActivity.searchDrugs();
					break;
				case 25:
					theActivity.refreshCyDrugs();
					break;
				case 26:
					theActivity.forceShowShoppingCar();
					break;
				case 27:
					theActivity.initSubCatalogs();
					break;
				// Sub-catalog tap, with the position in the pos extra.
				case 28:
					theActivity.selectSubCatalog(msg.getData().getInt("pos"));
					break;
				case 32:
					theActivity.afterGetDraft(msg.getData().getString("resultJsonStr"));
					break;
				case 33:
					theActivity.inputPrescriptionName(msg);
					break;
				case 35:
					theActivity.showAddCommonError(msg);
					break;
				case 90:
					theActivity.parseDrugs(msg.getData().getString("resultJsonStr"));
					break;
				case 91:
					theActivity.parseCyCatalogs(msg.getData().getString("resultJsonStr"));
					break;
				case 92:
					theActivity.parsePopDrugs(msg.getData().getString("resultJsonStr"));
					break;
				case 93:
					theActivity.parseHighProfitCatalogs(msg.getData().getString("resultJsonStr"));
					break;
				case 94:
					theActivity.parseDrugTags(msg.getData().getString("resultJsonStr"));
					break;
				case 98:
					theActivity.refreshListImg();
					break;
				case 99:
					theActivity.closeLoading();
					break;
				case 100:
					theActivity.loadError();
					break;
				case 101:
					theActivity.afterCheckDrugDiscount(msg.getData().getString("resultJsonStr"));
					break;
				// Posted after cart changes to fetch the priced total again.
				case 102:
					theActivity.recalPrice();
					break;
				case 103:
					theActivity.afterCalPrice(msg.getData().getString("resultJsonStr"));
					break;
				case 104:
					theActivity.afterCustomDrugPrice(msg.getData().getString("resultStr"));
					break;
				case 105:
					Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 106: {
					theActivity.parseDrugTagsSuccess(msg.getData().getString("resultJsonStr"));
					break;
				}
				case 107: {
					theActivity.parseDrugTagsFail();
					break;
				}
				case 108: {
					theActivity.drugShortageNotifySuccess(msg.getData().getString("resultJsonStr"));
					break;
				}
				// 10 and 12 carry the edited Medicine in the bundle; its drugId and qty are pushed
				// to the other lists.
				case 10:
					Bundle data = msg.getData();
					Medicine med;
					med = (Medicine) data.getSerializable("updatedMedicine");
					theActivity.updateListQtyFromCar(med);
					break;
				case 11:
					theActivity.initListData();
					break;
				case 12:
					data = msg.getData();
					med = (Medicine) data.getSerializable("updatedMedicine");
					theActivity.updateListQtyFromList(med);
					break;
			}
		}
	}



	//获取医生患者处方单明细的线程
	private class GetDoctorPatientPrescriptionThread extends Thread {
		/**
		 * Used for a history prescription: posts the prescription id and reads
		 * patientPrescription.items.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("doctorAccountNo", doctorAccountNo);

				requestMap.put("prescriptionId", prescriptionId);

				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getDoctorPatientPrescriptionDetail.action", requestMap);
				if(responseStr != null && responseStr.length() > 0) {
					Log.e("获取处方药品明细返回值", "length=" + responseStr.length());
					JSONObject result = new JSONObject(responseStr);

					String errorCode = result.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject prescriptionResult = result.getJSONObject("patientPrescription");

						ArrayList<Medicine> medList = genMedicineFromJson(prescriptionResult.getJSONArray("items"));
						// The lists and the cart belong to the UI thread, so message 1 carries the
						// items there: the handler merges them into the lists and the cart, pushes
						// cart quantities to all items and only then redraws; 26 then shows the
						// cart.
						handler.obtainMessage(1, medList).sendToTarget();
						handler.sendEmptyMessage(26);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}


	//获取处方单明细的线程
	private class GetPrescriptionDetailThread extends Thread {
		/**
		 * Posts prescriptionId and selectedPreIds, each empty when null, and reads
		 * prescription.items. The items reach the UI thread as message 1, and the cart opens with
		 * 26. Non-ACK replies and errors post nothing.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("doctorAccountNo", doctorAccountNo);

				requestMap.put("prescriptionId", prescriptionId != null ? prescriptionId : "");
				requestMap.put("selectedPreIds", selectedPreIds != null ? selectedPreIds : "");

				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getPrescriptionDetail.action", requestMap);
				if(responseStr != null && responseStr.length() > 0) {
					Log.e("获取处方药品明细返回值", responseStr);
					JSONObject result = new JSONObject(responseStr);

					String errorCode = result.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject prescriptionResult = result.getJSONObject("prescription");

						ArrayList<Medicine> medList = genMedicineFromJson(prescriptionResult.getJSONArray("items"));
						handler.obtainMessage(1, medList).sendToTarget();
						handler.sendEmptyMessage(26);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}


	//添加常用处方线程
	private class AddPrescriptionThread extends Thread{
		/**
		 * Saves the cart as a new common prescription under the entered name. ACK sends the
		 * server's result as message 33; otherwise a non-empty errorMsg goes out as 35. Empty
		 * replies and exceptions post nothing.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("drugType", drugType);
				requestMap.put("processingWay", processingWay != null ? "" + processingWay : "");
				requestMap.put("doctorAccountNo", doctorAccountNo);
				requestMap.put("prescriptionName", prescriptionName);
				requestMap.put("dataJson",JsonUtil.getMedicineJson(mMedicineCar));
				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/addCommonPrescription.action", requestMap);
				if(responseStr != null && responseStr.length() > 0){
					Log.e("添加常用处方返回值", responseStr);
					JSONObject result = new JSONObject(responseStr);

					String errorCode = result.getString("errorCode");
					if(errorCode != null && errorCode.equals("ACK")){
						String res= result.getString("result");
						Message msg = handler.obtainMessage(33);
						msg.obj = res;
						msg.sendToTarget();
					}
					else if (result.has("errorMsg")){
						String errMsg = result.getString("errorMsg");
						if(errMsg != null && errMsg.length() > 0){
							Message msg = handler.obtainMessage(35);
							msg.obj = errMsg;
							msg.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}


	//编辑常用处方单明细的线程
	private class EditPrescriptionThread extends Thread{
		/**
		 * Works like AddPrescriptionThread but updates the common prescription named by
		 * prescriptionId.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("doctorPrescriptionId",prescriptionId);
				requestMap.put("doctorAccountNo",doctorAccountNo);
				requestMap.put("prescriptionName",prescriptionName);
				requestMap.put("dataJson", JsonUtil.getMedicineJson(mMedicineCar));
				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/editCommonPrescription.action", requestMap);
				if(responseStr != null && responseStr.length() > 0){
					Log.e("编辑常用处方返回值", responseStr);
					JSONObject result = new JSONObject(responseStr);

					String errorCode = result.getString("errorCode");
					if(errorCode != null && errorCode.equals("ACK")){
						String res= result.getString("result");
						Message msg = handler.obtainMessage(33);
						msg.obj = res;
						msg.sendToTarget();
					}
					else if (result.has("errorMsg")){
						String errMsg = result.getString("errorMsg");
						if(errMsg != null && errMsg.length() > 0){
							Message msg = handler.obtainMessage(35);
							msg.obj = errMsg;
							msg.sendToTarget();
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
}
