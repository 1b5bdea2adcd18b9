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

public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener{
	
	@ViewInject(id = R.id.main_rl)
	private RelativeLayout mainRL;
	
	@ViewInject(click = "click", id = R.id.buy_iv)
	private ImageView mBuyIv;
	
	@ViewInject(id = R.id.total_tv)
	private TextView mTotalTV;

	@ViewInject(id = R.id.rl_total_price)
	private LinearLayout totalPriceRL;
	
    @ViewInject(click = "click", id = R.id.done_btn)
    private RelativeLayout mDoneBtn;
	
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	
	@ViewInject(click = "click", id = R.id.tv_gotouse)
	private TextView gotouseTV;
	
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
	
	@ViewInject(click = "click", id = R.id.rl_call_history)
	private RelativeLayout callRL;
	
	//搜索框
	@ViewInject(id=R.id.search_edittext)
	private EditText mSearchET;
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
	@ViewInject(id = R.id.h_listview)
	private HorizontalListView catalogHoriLV;
	
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout menuLL;
	
	//药品详情显示的列表
	@ViewInject(id = R.id.lv_cy_drug)
	private PullToRefreshListView cyDrugLV;
	
    private List<Medicine> cyDrugList;
	
    //引入子分类的相关控件
    @ViewInject(id = R.id.rl_sub_catalogs)
    private RelativeLayout subCatalogsRL;
    @ViewInject(id = R.id.recyclerView)
    private RecyclerView subCatalogRV;
    private RecyclerViewListAdapter subCatalogAdapterV2;
    private CatalogGridAdapter subCatalogAdapter;

    private List<String> top1NameList;
	//客户端给定的上方药品分类名称和分类ID
	private List<String> catalogList;
	private String catalogId;
	private int currentPage;//当前选中的菜单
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
	
	private DrugBuyAdapter comAdapter;//查询常用方药
	private DrugBuyAdapter cyAdapter;//查询成药
	private DrugBuyAdapter recomAdapter;
	private DrugBuyAdapter promotAdapter;
	private HorizontalListAdapterV2 comTagAdapter;

	private boolean addCommon;
	private String age;
	private ShoppingCarAdater carAdapter;
	private CatalogAdapter catalogAdapter;
	private JSONArray catalogArr;
	private String catalogName;
	private List<Medicine> comDrugList;
	private Context context;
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
	private String draftId;
	private Map<String, MedicineList> drugMap;
	private String drugName;
	private String drugType;
	private String efficacyId;
	private String efficacyName;
	private DialogSelect existDialog;
	private String feedbackType;
	private DialogMsgOpt forceDialog;
	private String fullname;
	private String groupName;
	private String groupNo;
	private String groupType;
	private HorizontalListAdapterV2 hAdapter;
	private HorizontalListAdapterV2 hSubCatalogAdapter;
	private MyHandler handler;
	private Integer highProfit;
	private String inquiryFee;
	private Intent intent;
	private boolean isCommonPrescribe;
	private boolean isLoading;
	private boolean isNew;
	private boolean isUpdatePrescribe;
	private DialogLoading loadingDialog2;
	private ImageDownLoader mImageDownLoader;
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
	private Integer overseas;
	private int pageNumber;
	private int pageSize;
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
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout searchLLIVS;
	private boolean selectDrugFrist;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
	@ViewInject(id = R.id.select_iv_4)
	private View selectIV4;
	private String selectedCatalog;
	private Map<String, Medicine> selectedDrugMap;
	private String selectedPreIds;
	private String sex;
	private SharedPreferences sharedata;
	private String shortageDrugId;
	private int showCatalog;
	private String subCatalogsJsonStr;
	private String tagId;
	private String tagName;
	private List<DrugCatalog> top1List;
	private List<DrugCatalog> top2List;
	private int totalCount;
	private String usage;
	private int searchOpt = 0;
	private List<OptionVO> newsCatalogList = new ArrayList<>();
	private Map<String, String> drugIdMap = new HashMap<>();
	private int shoppingCarShowed = 0;
	private String drugJsonStr = "";
	private int subPos = 0;
	private String diagnosis = "";
	private String actualPatientId = "";
	private List<OptionVO> subCatalogList = new ArrayList<>();
	private DrugCatalogList drugCatalogList = null;
	private int totalPages = 0;
	private int myPageNumber = 1;
	private int refreshMode = 1;
	private int firstEnter = 0;
	private Integer privateClinic = 0;
	private int recomPageNumber = 1;
	private int recomTotalCount = 0;
	private int recomTotalPages = 0;
	private int promotPageNumber = 1;
	private int promotTotalPages = 0;
	private String entryClass = "";
	private String fromPage = "";
	private String fromIndex = "";
	private List<OptionVO> comTagList = new ArrayList<>();

    /**
     * Fetches recommended drug tags off the UI thread. A non-empty response is posted to the
     * handler as message 94 with the raw JSON under "resultJsonStr". A null or empty response, or
     * any exception, falls through to message 100, so the handler always hears back exactly once.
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
                // An empty string counts as failure, the same as null, so the handler never
                // receives a blank body to parse.
                if (json != null && (json.length() > 0)) {
                    Message msg = handler.obtainMessage(94);
                    msg.getData().putString("resultJsonStr", json);
                    handler.sendMessage(msg);
                    // Returning here skips the message 100 below; without it the handler would get
                    // both a success and a failure message for one request.
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(100);
            super.run();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescribe_xy);
        // The handler must exist before the two tag threads start at the end of this method,
        // because they post their results to it.
        handler = new MyHandler(this);
        context = this;
        mImageDownLoader = new ImageDownLoader(context);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        intent = getIntent();
        entryClass = intent.getStringExtra("entryClass");
        // The login name keys every per-doctor preference read below. If it is missing, the keys
        // become "doctor", "defaultCatalogId_" and so on with nothing appended.
        doctorAccountNo = sharedata.getString("loginname", "");
        String doctorJsonStr = sharedata.getString("doctor" + doctorAccountNo, "");
        // An explicit intent value wins. The stored doctor profile is consulted only when the
        // intent passes 0 or omits the extra.
        this.privateClinic = getIntent().getIntExtra("privateClinic", 0);
        if (!doctorJsonStr.equals("")) {
            try {
                Doctor d = (new Gson()).fromJson(doctorJsonStr, Doctor.class);
                if (d != null) {
                    if (privateClinic == 0) {
                        privateClinic = d.getPrivateClinic();
                    }
                    // The profile may leave privateClinic unset. Normalising to 0 keeps the later
                    // "privateClinic == 2" comparison from unboxing null.
                    if (privateClinic == null) {
                        privateClinic = 0;
                    }
                }

            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        loadingDialog2 = new DialogLoading(context);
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

        drugType = "ZCY";

        // -1 here marks that no processing way has been chosen yet.
        processingWay = -1;

        fromPage = intent.getStringExtra("fromPage");
        // fromPage, fromIndex, patientAccountNo, prescriptionName, prescriptionId and
        // actualPatientId are normalised to "" so later string use does not hit null. fullname,
        // sex, age, mobile, diagnosis and drugJsonStr may still be null.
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

        selectDrugFrist = intent.getBooleanExtra("selectDrugFrist", false);
        diagnosis = intent.getStringExtra("diagnosis");
        actualPatientId = intent.getStringExtra("actualPatientId");
        if (actualPatientId == null) {
            actualPatientId = "";
        }

        isNew = intent.getBooleanExtra("isNew", false);
        addCommon = intent.getBooleanExtra("addCommon", false);

        // Common-prescription editing hides the "call history" entry.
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
        // The cart arrives as a serialised list; a missing extra becomes an empty cart so the loop
        // below and the size check later are safe.
        this.mMedicineCar = (List<Medicine>) intent.getSerializableExtra("list");
        if (this.mMedicineCar == null) {
            mMedicineCar = new ArrayList<>();
        }
        selectedDrugMap = new HashMap<>();
        // Builds the drugId lookup of items already in the cart. Two entries with the same drugId
        // keep only the last in the map, while both stay in mMedicineCar.
        for (Medicine mdn : mMedicineCar) {
            // A positive sale price overrides the unit price, for example salePrice 12.5 replaces
            // unitPrice 15. A null or zero sale price leaves the unit price as it is.
            if(mdn.getSalePrice() != null && mdn.getSalePrice() > 0){
                mdn.setUnitPrice(mdn.getSalePrice());
            }
            selectedDrugMap.put(mdn.getDrugId(), mdn);
        }

        this.defaultTagId = intent.getStringExtra("tagId");
        this.defaultTagName = intent.getStringExtra("tagName");
        // 初始化控件
        initView();

        // Tapping the cart overlay below the header's top edge dismisses it. Returning false lets
        // the touch continue to child views, so rows in the cart list still receive clicks.
        carLL.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                int vis = carLL.getVisibility();
                float location = headerRL.getY();

                // Compares the touch y, which is relative to carLL, with headerRL.getY(), which is
                // relative to the header's own parent. The check therefore assumes both share the
                // same coordinate origin.
                if (y > location) {
                    carLL.setVisibility(View.GONE);
                }

                return false;
            }
        });
        drugType = "ZCY";
        // The last-used catalog is remembered per doctor; it becomes both the current and the
        // parent catalog.
        catalogId = sharedata.getString("defaultCatalogId_" + doctorAccountNo, "");

        parentCatalogId = catalogId;
        parentCatalogName = sharedata.getString("defaultCatalogName_" + doctorAccountNo, "");

        subCatalogsJsonStr = sharedata.getString("defaultSubCatalogs_" + doctorAccountNo, "");
        // Sub-catalogs are restored only when a non-blank cached JSON string exists.
        if (StringUtils.isNotBlank(subCatalogsJsonStr)) {
            initSubCatalogs();
        }

        loadCyCatalogs();
        // With no remembered catalog, showCatalog = 1 asks the UI to let the doctor pick one.
        // Otherwise the menu label shows the remembered catalog's name.
        if (UtilString.isBlank(catalogId)) {
            this.showCatalog = 1;
        } else {
            this.showCatalog = 0;
            menuText2.setText(parentCatalogName);
        }
        initCatalogView();
        initCarNum();

        // Both tag requests run in parallel. Their results come back via handler messages 94/100
        // and 106/107 in whatever order the network finishes.
        new getRecomDrugTagsThread().start();
        new getDrugTagsThread().start();

        // The original price is drawn struck through. Setting the flags replaces any existing
        // paint flags, so anti-aliasing is added back explicitly.
        oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		// Checks privateClinic for null before comparing, because the Integer would otherwise be
		// unboxed.
		if (privateClinic != null && privateClinic == 2) {
            callLabTV.setText("调用历史采购");
		}

		// When the caller asks to select drugs first and the cart already has items, the cart is
		// opened straight away.
		if(selectDrugFrist && mMedicineCar.size() > 0){
            forceShowShoppingCar();
		}
		
		//先加载常用方药
		if (UtilString.isNotBlank(this.defaultTagId)){
			tagId = this.defaultTagId;
			tagName = this.defaultTagName;
			// currentPage must be set before changeMenu, which switches the view according to it.
			currentPage = 2;
			changeMenu();
		}else{
			currentPage = 0;
			comDrugRL.setVisibility(View.VISIBLE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugRL.setVisibility(View.GONE);
			recomDrugRL.setVisibility(View.GONE);
			refreshListView();
		}
    }

    /**
     * Same pattern as the recommended-tags thread. Success posts message 106 with "resultJsonStr";
     * a null or empty response, or an exception, posts 107.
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
}
