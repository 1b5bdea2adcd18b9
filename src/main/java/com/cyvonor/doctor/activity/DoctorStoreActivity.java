/*
 * Runs a two-tab drug screen. Tab 0 shows either a two-level drug catalogue or a paged, searchable
 * drug list; tab 1 shows the doctor's store drugs, which can be removed by swiping. Each network
 * call runs on a new Thread and reports back through numbered messages to MyHandler, which calls
 * the matching method on the main thread; most failures end in message 100 and a toast.
 * currentPage and showCatalog decide what refreshListView shows and loads, while myPageNumber,
 * totalPages, catalogId and drugName shape the paged drug request. Adding or removing a store drug
 * passes its id through the shared drugId field and, on success, updates the drug's inDoctorStore
 * flag; drug pictures come from a memory cache, then a disk file, then a background download.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.R;
import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.CatalogAdapter;
import com.cyvonor.doctor.adapter.CatalogGridAdapter;
import com.cyvonor.model.ClassicPrescription;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.DrugCatalogList;
import com.cyvonor.model.DrugStore;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwipeListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorStoreActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(id = R.id.prescription_title_tv)
    private TextView titleTV;// 标题
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    @ViewInject(id = R.id.iv_first_icon)
    private ImageView menuIcon1;
    @ViewInject(click = "click", id = R.id.rl_menu1)
    private RelativeLayout radio1;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(click = "click", id = R.id.rl_menu2)
    private RelativeLayout radio2;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.radio_group)
    private RadioGroup radioGroup;
    /**
     * radioList, menuTextList and radioLineList are parallel and indexed by tab number, so
     * changeMenu can colour index currentPage as selected; their order in onCreate must match the
     * tab numbering.
     */
    private List<RelativeLayout> radioList = null;
    private List<TextView> menuTextList = null;
    private List<View> radioLineList = null;
    /**
     * 0 is the catalogue/drug tab and 1 the store tab; refreshListView acts on no other value, so
     * 2, set by the rl_menu3 branch of click, only changes the menu colours and arrow.
     */
    private int currentPage;// 当前页签
    @ViewInject(id = R.id.tv_emtpy)
    private TextView emptyTV;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.search_ll)
    private RelativeLayout searchLL;
    @ViewInject(id = R.id.rl_pre_btn_parent)
    private RelativeLayout addPreParentRL;
    @ViewInject(id = R.id.ll_catalog)
    private LinearLayout catalogsLL;
    @ViewInject(id = R.id.lv_top1_catalogs)
    private ListView top1LV;
    @ViewInject(id = R.id.gv_top2_catalog)
    private GridView top2GV;
    @ViewInject(id = R.id.lv_cy_drug)
    private PullToRefreshListView cyDrugLV;
    @ViewInject(click = "click", id = R.id.rl_add_doctor_pre)
    private RelativeLayout addDoctorPreRL;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout searchLLIVS;
    @ViewInject(click = "click", id = R.id.tv_gotouse)
    private TextView gotoTV;
    /**
     * 1 shows the two-level catalogue panel and 0 shows the drug list. It matters only while
     * currentPage is 0, and refreshListView forces it to 1 whenever no catalogId has been chosen.
     */
    private int showCatalog = 0;// 显示分类或者药品列表
    /**
     * top1List holds the top-level catalogues from the server and is replaced whole by
     * parseCyCatalogs; top2List backs the grid and is refilled in place with the selected parent's
     * sub-catalogues.
     */
    private List<DrugCatalog> top1List;
    private List<DrugCatalog> top2List;
    /**
     * Names of top1List in the same order; this is the list catalogAdapter draws, and the left
     * list's click handler relies on index i of both lists meaning the same catalogue.
     */
    private List<String> top1NameList;
    /**
     * Rows of the drug list, appended page by page by parseCyDrugs and cleared when page 1
     * arrives, when a catalogue is picked or when a search is cancelled. StoreListAdater holds
     * this same instance, so it is changed in place and never reassigned.
     */
    private List<DrugStore> cyDrugList;// 全量药品，分页
    private StoreListAdater cyDrugAdapter;// 全量药品
    private CommonListAdapter conDrugAdapter;// 院内处方
    /**
     * Drugs already in the doctor's store. loadPopDrugsThread replaces its contents on the main
     * thread, swipe-delete removes entries and addCommonSuccess appends them; CommonListAdapter
     * holds this instance.
     */
    private List<DrugStore> comDrugList;// 全量院内处方
    @ViewInject(id = R.id.rl_product)
    private RelativeLayout productRL;
    @ViewInject(id = R.id.lv_common_drug)
    private SwipeListView comDrugLV;
    private DrugCatalogList drugCatalogList = null;
    private CatalogAdapter catalogAdapter;
    private CatalogGridAdapter subCatalogAdapter;
    private String selectedCatalog;
    private String doctorAccountNo;
    /**
     * Catalogue whose drugs are listed. parseCyCatalogs sets it from the server default and
     * loadDrugsByCatalog from a grid tap; in the request a non-blank drugName takes precedence
     * over it.
     */
    private String catalogId;
    private String catalogName;
    private String drugName;
    private int pageSize;
    private int pageNumber;
    private int totalCount;
    private int totalPages = 0;
    /**
     * 1-based page that loadCyDrugsThread asks for. It is reset to 1 for a new search or catalogue
     * and incremented on pull-up, where it is compared with totalPages from the last reply.
     */
    private int myPageNumber = 1;
    private int refreshMode = 1;
    @ViewInject(click = "click", id = R.id.tv_drug_miss)
    private TextView drugMissTV;
    private Intent intent;
    private SharedPreferences sharedata;
    private Context context;
    private List<ClassicPrescription> mClassicList;
    /**
     * Id passed from the UI thread to addPopDrugThread or delPopDrugThread through this field. The
     * threads read it when they run, and addCommonSuccess or delCommonSuccess set it back to null
     * after use.
     */
    private String drugId;
    /**
     * Set in onActivityResult from the chosen prescription kind, then sent to the prescription
     * screens and to GetDoctorPrescriptionThread.
     */
    private String drugType;
    private int processingWay;
    private TextView selectorTV;
    private boolean isLoading;// 正在后台加载数据
    /**
     * The only route from worker threads back to the UI; each message number maps to one method in
     * MyHandler.handleMessage.
     */
    private MyHandler handler;
    /**
     * Kept in a field so that refreshListView can attach the same watcher again each time tab 0 is
     * shown.
     */
    private TextWatcher watcher0;
    /**
     * Decoded once in onCreate and used for rows whose drug has no picture path.
     */
    private Bitmap defaultIcon;
    private Doctor doctor;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView viewMiniCodeRL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_store);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        context = this;
        intent = getIntent();
        // The login name is both the account sent with every request and part of the preferences
        // key of the cached doctor profile ("doctor" plus the name). A missing or malformed
        // profile leaves doctor null, and the tv_drug_miss branch of click then reloads it before
        // sharing.
        doctorAccountNo = sharedata.getString("loginname", "");
        String docStr = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!docStr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(docStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        // The lists are created before the adapters below, which keep references to these exact
        // instances.
        top1List = new ArrayList<DrugCatalog>();
        top2List = new ArrayList<DrugCatalog>();
        top1NameList = new ArrayList<String>();
        cyDrugList = new ArrayList<DrugStore>();
        comDrugList = new ArrayList<DrugStore>();
        mClassicList = new ArrayList<ClassicPrescription>();

        radioList = new ArrayList<RelativeLayout>();
        radioList.add(radio1);
        radioList.add(radio2);

        menuTextList = new ArrayList<TextView>();
        menuTextList.add(menuText1);
        menuTextList.add(menuText2);

        radioLineList = new ArrayList<View>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);
        defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.drug_list_default);
        // Created on the main thread, so its messages run there; it holds the activity only
        // through a weak reference.
        handler = new MyHandler(this);

        cyDrugAdapter = new StoreListAdater(context, cyDrugList);
        cyDrugLV.setAdapter(cyDrugAdapter);

        conDrugAdapter = new CommonListAdapter(comDrugList);
        comDrugLV.setAdapter(conDrugAdapter);
        // Swipe-delete removes the row from the view and from comDrugList at once, without waiting
        // for the server. drugId is set before the thread starts because the thread reads the
        // field; if the server answers ACK, delCommonSuccess clears the inDoctorStore flag in the
        // drug list.
        conDrugAdapter.setRightItemClickListener(new onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                // 原数据删除
                if (comDrugList.get(position) != null) {
                    comDrugLV.deleteItem((View) v.getParent());
                    drugId = comDrugList.get(position).getDrugId();
                    // 请求服务器
                    new delPopDrugThread().start();
                    // 数据操作，然后notify
                    comDrugList.remove(position);
                    conDrugAdapter.notifyDataSetChanged();
                }
            }
        });
        comDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DrugStore ds = comDrugList.get(position);
                ShowInstruction(ds);
            }
        });
        // The pull-to-refresh list counts its header row in positions, so element n of cyDrugList
        // arrives as position n + 1.
        cyDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DrugStore ds = cyDrugList.get(position - 1);
                ShowInstruction(ds);
            }
        });
        // 上拉加载
        cyDrugLV.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Only PULL_FROM_END is enabled, so paging runs through onPullUpToRefresh. Both callbacks
        // reuse myPageNumber and loadCyDrugs, so the current search text or catalogue decides what
        // is fetched.
        cyDrugLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadCyDrugs();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // Example: totalPages 3 and myPageNumber 3. A pull raises it to 4, which is above
                // 3, so no request is sent and message 99 ends the refresh state 1.5 s later.
                myPageNumber++;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadCyDrugs();
                } else {
                    // 最后一页了
                    cyDrugLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(99);
                        }
                    }, 1500);
                }
            }
        });

        // Tab 0 is the starting tab, so the second tab's underline starts transparent to match
        // currentPage 0.
        selectIV2.setBackgroundColor(Color.TRANSPARENT);
        selectorTV = findViewById(R.id.selector_tv);
        // 搜索功能，等所有初始化执行完成后
        watcher0 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The text is trimmed and upper-cased, so " asp " becomes "ASP". Blank text starts
                // nothing, so clearing the box does not reload the list. Any non-blank edit
                // restarts at page 1 and searches through message 8 and searchDrugs.
                drugName = s.toString().trim().toUpperCase();

                if (!UtilString.isBlank(drugName)) {
                    // 执行搜索，显示药品列表
                    myPageNumber = 1;
                    handler.sendEmptyMessage(8);
                }
            }

        };
        mSearchET.addTextChangedListener(watcher0);
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the box always switches tab 0 to the drug list (showCatalog 0) so
                // results are visible, shows the cancel button and clears the hint; losing focus
                // restores the hint at 14 dip.
                if (hasFocus) {
                    // 输入状态。搜索图标变，清除文字和按钮显示，显示药品列表
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    showCatalog = 0;
                    catalogsLL.setVisibility(View.GONE);
                    cyDrugLV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");// 定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);// 设置字体大小
                    // true表示前面的字体大小单位为dip，false表示前面的字体大小单位为px
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    // 离开状态，搜索图标变，显示清除文字和按钮
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索优选");// 定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);// 设置字体大小
                    // true表示前面的字体大小单位为dip，false表示前面的字体大小单位为px
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard and shows cancel, because the watcher has
                // already started a search on each edit. Returning true consumes the action; other
                // actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
        // The catalogue adapters must exist before loadCyCatalogs, because its reply is handled by
        // refreshTop1Catalogs and refreshTop2Catalogs, which use them.
        initCatalogView();
        if (UtilString.isBlank(catalogId)) {
            showCatalog = 1;
            loadCyCatalogs();
        } else {
            showCatalog = 0;
            menuText1.setText(catalogName);
        }
        currentPage = 0;
        refreshListView();
    }

    /**
     * Opens the instruction screen for one drug. Only its id, name, spec, unit and unit price are
     * copied into a Medicine, alongside the hideOpt and fromPage extras. Request code 0x25 is not
     * one onActivityResult acts on, so its result goes to the default branch.
     */
    private void ShowInstruction(DrugStore ds) {
        if (ds != null) {
            Intent intent = new Intent();
            intent.setClass(this, DrugInstructionActivity.class);
            intent.putExtra("drugId", ds.getDrugId());
            intent.putExtra("hideOpt", "yes");
            intent.putExtra("fromPage", "store");

            Medicine medicine = new Medicine();
            medicine.setDrugId(ds.getDrugId());
            medicine.setName(ds.getName());
            medicine.setSpec(ds.getSpec());
            medicine.setUnit(ds.getUnit());
            medicine.setUnitPrice(ds.getUnitPrice());
            intent.putExtra("medicine", medicine);
            startActivityForResult(intent, 0x25);
        }
    }

    /**
     * Opens the share board with the cached doctor. click calls it directly when a store QR
     * picture is already known; otherwise it runs after loadDoctorThread refetches the profile and
     * sends message 101.
     */
    private void gotoShare(){
        Intent shareIntent = new Intent();
        shareIntent.setClass(this, CustomShareBoard.class);
        shareIntent.putExtra("inviteOption", 1);
        shareIntent.putExtra("inviteDoctor", 2);
        shareIntent.putExtra("doctor",this.doctor);
        startActivity(shareIntent);
    }

    public void click(View view) {
        Intent intent;
        switch (view.getId()) {
            // Cancelling empties the box (blank text starts no search), drops the results and
            // calls refreshListView. With a catalogue chosen this reloads that catalogue's drugs
            // into the now empty list; with none chosen the catalogue panel is shown instead.
            case R.id.tv_cancel_search:
                mSearchET.setText("");
                drugName = "";
                mSearchET.clearFocus();
                cyDrugList.clear();
                hideSoftKeyboard();
                refreshListView();
                break;
            case R.id.toback:
                setResult(RESULT_OK);
                this.finish();
                break;
            // Tapping the first tab while it is already selected toggles between catalogue panel
            // and drug list; coming back from tab 1 keeps the previous showCatalog. The search
            // text is cleared in both cases.
            case R.id.rl_menu1:
                if (currentPage == 0) {
                    // 1显示分类；0显示药品列表
                    if (showCatalog == 1) {
                        showCatalog = 0;
                    } else {
                        showCatalog = 1;
                    }
                }
                currentPage = 0;
                // 恢复全部
                mSearchET.setText("");
                drugName = "";
                changeMenu();
                break;
            case R.id.rl_menu2:
                currentPage = 1;
                changeMenu();
                break;
            case R.id.rl_menu3:
                currentPage = 2;
                changeMenu();
                break;
            case R.id.tv_gotouse:
                intent = new Intent();
                intent.setClass(context, NewPartnerDrugActivity.class);
                startActivity(intent);
                break;
            // The store QR picture decides the path: if it is known, sharing opens at once;
            // otherwise the doctor profile is loaded first and sharing opens on message 101.
            case R.id.tv_drug_miss:
                // 没有二维码时先加载医生信息再分享
                if(doctor == null || UtilString.isBlank(doctor.getQrcodePicFroStore())) {
                    new loadDoctorThread().start();
                }else{
                    gotoShare();
                }
                break;
            case R.id.tv_startchat:
                intent = new Intent();
                intent.setClass(context, DoctorStoreQrcodeActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Uses the decor view's window token, so the keyboard closes no matter which view has focus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for every request code, so a null data intent is never
        // read below.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request 10 comes from the add-prescription screen opened by
            // gotoAddCommonPrescription; on OK the doctor's prescriptions are fetched again.
            case 10:
                loadCommonPres();
                break;
            // Request 11 returns one of four prescription-kind labels, and each label sets a
            // drugType and a processingWay. Example: "中药颗粒剂" gives drugType "KLJ" and
            // processingWay -1, and gotoAddCommonPrescription then opens
            // PrescribeAdjustZYV2Activity. A label that matches none of them leaves both fields
            // unchanged.
            case 11:
                // 获取药品种类
                String content = data.getStringExtra("content");
                if(UtilString.isBlank(content)){
                    return;
                }
                if (content.equals("中药饮片")) {
                    drugType = "ZY";
                    processingWay = 0;
                } else if (content.equals("丸散膏丹")) {
                    drugType = "ZY";
                    processingWay = 3;
                } else if (content.equals("中药颗粒剂")) {
                    drugType = "KLJ";
                    processingWay = -1;
                } else if (content.equals("西药及中成药")) {
                    drugType = "ZCY";
                    processingWay = -1;
                }
                gotoAddCommonPrescription();
                break;
            default:
                break;
        }
    }

    /**
     * 进入添加处方界面
     */
    private void gotoAddCommonPrescription() {
        // Opens nothing until a prescription kind has been chosen. "ZCY" opens PrescribeXYActivity
        // and every other type opens PrescribeAdjustZYV2Activity; the result comes back as request
        // 10.
        if (TextUtils.isEmpty(drugType)) {
            return;
        }
        Intent intent;
        if (drugType.equals("ZCY")) {// 西药及中成药
            intent = new Intent(this, PrescribeXYActivity.class);
        } else {
            intent = new Intent(this, PrescribeAdjustZYV2Activity.class);
        }
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        intent.putExtra("isCommonPrescribe", true);
        intent.putExtra("drugType", drugType);
        intent.putExtra("isNew", true);
        intent.putExtra("addCommon", true);
        startActivityForResult(intent, 10);
    }

    /**
     * Main-thread step for message 1 and for the end of a successful parseCyDrugs: hides the
     * loading dialog and redraws the drug list.
     */
    private void refreshCyDrugs() {
        hideLoadingDialog();
        // 查询出来之后，
        cyDrugAdapter.notifyDataSetChanged();
    }

    private void refreshComDrugs() {
        hideLoadingDialog();
        conDrugAdapter.notifyDataSetChanged();
    }

    /**
     * Message 3, sent after GetDoctorPrescriptionThread fills mClassicList, only hides the loading
     * dialog.
     */
    private void refreshPres() {
        hideLoadingDialog();
    }

    // 刷新全科分类
    private void parseCyCatalogs(String resultJsonStr) {
        try {
            // A reply without an errorCode key throws JSONException, which falls through to
            // message 100.
            JSONObject resultJsonObj = new JSONObject(resultJsonStr);
            String errorCode = resultJsonObj.getString("errorCode");
            // The server default is used only when no catalogue is chosen yet. It fills catalogId
            // and catalogName, makes the drug list the visible view and sends message 92, so
            // refreshListView runs again and loads that catalogue's drugs if cyDrugList is empty.
            if (resultJsonObj.has("defaultCatalogId")) {
                // 保存默认分类
                saveDefaultCatalog(resultJsonObj.getString("defaultCatalogId"), resultJsonObj.getString("defaultCatalogName"));
                if (UtilString.isBlank(catalogId)) {
                    catalogId = resultJsonObj.getString("defaultCatalogId");
                    catalogName = resultJsonObj.getString("defaultCatalogName");
                    menuText1.setText(catalogName + "");
                    showCatalog = 0;
                    handler.sendEmptyMessage(92);
                }
            }
            // On ACK, Gson also reads the whole reply as a DrugCatalogList and top1List is
            // replaced by its catalogues. catalogAdapter draws top1NameList, so message 6 has
            // refreshTop1Catalogs rebuild the names from the new list.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                drugCatalogList = new Gson().fromJson(resultJsonStr, DrugCatalogList.class);
                if (drugCatalogList != null) {
                    top1List = drugCatalogList.getCatalogs();
                }
                handler.sendEmptyMessage(6);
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
     * Runs on the main thread for message 90 with the raw reply that loadCyDrugsThread fetched.
     */
    private void parseCyDrugs(String objectdata) {
        try {
            Log.e("全科用药===", objectdata);
            JSONObject responseJsonObject = new JSONObject(objectdata);
            String errorCode = responseJsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // Page 1 replaces the list and later pages append to it, so myPageNumber must
                // already name the page this reply belongs to.
                if (myPageNumber == 1) {
                    // 清除原数据
                    cyDrugList.clear();
                    handler.sendEmptyMessage(1);// 刷新一下列表
                }
                JSONArray drugArray = responseJsonObject.getJSONArray("drugs");
                // A reply without totalPages counts as one page, so the next pull-up sends no
                // request.
                if (responseJsonObject.has("totalPages")) {
                    totalPages = responseJsonObject.getInt("totalPages");
                } else {
                    totalPages = 1;
                }
                if (drugArray != null && drugArray.length() > 0) {
                    // The map covers only this one reply: a drug id that repeats inside a page is
                    // kept once, at its first position.
                    Map<String, String> tempMap = new HashMap<String, String>();// 避免重复的数据
                    for (int i = 0; i < drugArray.length(); i++) {
                        JSONObject drugJson = drugArray.getJSONObject(i);
                        DrugStore drugStore = genDrugStore(drugJson);
                        // genDrugStore returns null for an entry without name or drugId, so such
                        // entries are skipped.
                        if (drugStore != null) {
                            // 避免重复的数据
                            if (!tempMap.containsKey(drugStore.getDrugId())) {
                                cyDrugList.add(drugStore);
                                tempMap.put(drugStore.getDrugId(), drugStore.getDrugId());
                            }
                        }
                    }
                    cyDrugAdapter.notifyDataSetChanged();
                }
                // Success ends the pull state and hides the loading dialog; a JSON error falls
                // through to messages 99 and 100 instead.
                handler.sendEmptyMessage(99);// 停止加载
                refreshCyDrugs();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(99);// 停止加载
        handler.sendEmptyMessage(100);
    }

    /**
     * Refetches the doctor profile. On ACK the raw reply is stored under the same preferences key
     * onCreate reads, with a doctorupdatedate entry in UtilDate.DATE_EN format, then parsed into
     * doctor, and message 101 opens sharing. A reply that is valid JSON but not a valid Doctor
     * returns without sending any message.
     */
    private class loadDoctorThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                String resultCode = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.drugstore.example/gateway/getDoctorInfoV3.action", params);
                if (resultCode != null && resultCode.length() > 0) {
                    JSONObject drugJson = new JSONObject(resultCode);
                    String errorCode = drugJson.getString("errorCode");
                    if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                        String updateDate = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
                        // commit() blocks until the preferences are written; here it runs on the
                        // worker thread.
                        sharedata.edit().putString("doctor" + doctorAccountNo, resultCode).putString("doctorupdatedate" + doctorAccountNo, updateDate).commit();
                        Gson gson = new Gson();
                        try {
                            doctor = gson.fromJson(resultCode, Doctor.class);
                            handler.sendEmptyMessage(101);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(100);
            // The thread was built without a Runnable, so super.run() has nothing to run; the same
            // holds for the other worker threads.
            super.run();
        }
    }

    /*
     * 添加和删除用药，发送请求即刻返回，不需要再在后台加载数据
     */
    private class addPopDrugThread extends Thread {
        /**
         * Sends drugId to be added to the doctor's store. ACK leads to addCommonSuccess through
         * message 4; an empty reply, another code or any exception leads to message 100.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("drugId", drugId);
                String resultCode = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.drugstore.example/gateway/saveDoctorStoreDrugs.action", params);
                if (resultCode != null && resultCode.length() > 0) {
                    Log.e("医生用药===", resultCode);
                    JSONObject drugJson = new JSONObject(resultCode);
                    String errorCode = drugJson.getString("errorCode");
                    if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                        // 添加到我的院内处方
                        handler.sendEmptyMessage(4);// 添加成功之后再做处理
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(100);
            super.run();
        }
    }

    /**
     * Fetches the catalogue tree. The reply is parsed by parseCyCatalogs on the main thread
     * through message 91, so views are only touched there; an empty reply or an exception sends
     * message 100.
     */
    private class getCyCatalogsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("fromDrugStore", "1");
                String resultCode = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.drugstore.example/gateway/getCYCatalogs.action", params);
                if (resultCode != null && resultCode.length() > 0) {
                    Message msg = handler.obtainMessage(91);
                    msg.getData().putString("resultJsonStr", resultCode);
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
     * Same flow as addPopDrugThread but for removal; ACK reaches delCommonSuccess through message
     * 5. The row has already been removed from comDrugList before this thread runs.
     */
    private class delPopDrugThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("drugId", drugId);
                String resultCode = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.drugstore.example/gateway/delDoctorStoreDrugs.action", params);
                if (resultCode != null && resultCode.length() > 0) {
                    Log.e("医生用药===", resultCode);
                    JSONObject drugJson = new JSONObject(resultCode);
                    String errorCode = drugJson.getString("errorCode");
                    if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                        // 从我的院内处方删除
                        handler.sendEmptyMessage(5);// 删除成功之后再做处理
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(100);
            super.run();
        }
    }

    /**
     * Message 98, sent after each picture download, redraws both lists so their rows pick up the
     * new bitmap from ImageCache.
     */
    private void refreshListImg() {
        // 刷新一下图片
        cyDrugAdapter.notifyDataSetChanged();
        conDrugAdapter.notifyDataSetChanged();
    }

    /**
     * Message 99 ends the refresh state of the pull list, on success, on failure and on reaching
     * the last page.
     */
    private void closeLoading() {
        cyDrugLV.onRefreshComplete();
    }

    // 搜索药品
    private void searchDrugs() {
        // Reached through message 8 from the search watcher. Unlike loadCyDrugs it keeps the
        // upper-cased drugName and skips the blank check, which the watcher has already done.
        new loadCyDrugsThread().start();
    }

    /**
     * Redraws the grid and resizes it to fit all its rows, using 2 columns; any exception from
     * measuring is printed and ignored.
     */
    private void refreshTop2Catalogs() {
        try {
            subCatalogAdapter.notifyDataSetChanged();
            calGridViewWidthAndHeight(2, top2GV, subCatalogAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the names catalogAdapter shows from top1List, then selects the first top-level
     * catalogue and loads its sub-catalogues into the grid. With an empty or null top1List the
     * names are cleared, but selectedCatalog and top2List keep their earlier values.
     */
    private void refreshTop1Catalogs() {
        // 清空名字集合
        top1NameList.clear();
        if (top1List != null && top1List.size() > 0) {
            for (DrugCatalog temp1 : top1List) {
                top1NameList.add(temp1.getCatalogName());
            }
            selectedCatalog = top1NameList.get(0);
            // 默认选中第一个一级分类
            DrugCatalog temp = top1List.get(0);
            ArrayList<DrugCatalog> temp2 = temp.getSubCatalogs();
            top2List.clear();
            if (temp2 != null) {
                top2List.addAll(temp2);
            }
        }
        catalogAdapter.setSelectedItem(selectedCatalog);
        // 更新视图
        catalogAdapter.notifyDataSetChanged();
        refreshTop2Catalogs();
    }

    /**
     * Message 100, the common failure path of the workers: hides the dialog and shows a short
     * toast.
     */
    private void loadError() {
        hideLoadingDialog();
        Toast.makeText(context, "数据加载失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Message 4 after a successful add. Example: drugId "D1" found in cyDrugList gets
     * inDoctorStore 1, and that same object is appended to comDrugList unless an entry with id D1
     * is already there. If D1 is not in the loaded drug list, nothing is appended. drugId is
     * cleared afterwards.
     */
    private void addCommonSuccess() {
        hideLoadingDialog();
        if (Util.isEmpty(drugId)) {
            return;
        }
        // 刷新药品是否全科医院列表
        DrugStore cdrug = null;
        for (DrugStore temp : cyDrugList) {
            if (temp.getDrugId().equals(drugId)) {
                temp.setInDoctorStore(1);
                cdrug = temp;
                break;
            }
        }
        // 判断是否已存在
        boolean sText = false;
        for (DrugStore temp : comDrugList) {
            if (temp.getDrugId().equals(drugId)) {
                sText = true;
                break;
            }
        }
        if (!sText && cdrug != null) {
            comDrugList.add(cdrug);
        }
        drugId = null;
        cyDrugAdapter.notifyDataSetChanged();// 刷新是否全科医院列表
    }

    /**
     * Message 5 after a successful removal: every loaded drug with that id goes back to
     * inDoctorStore 0, which StoreListAdater draws as not added.
     */
    private void delCommonSuccess() {
        hideLoadingDialog();
        if (Util.isEmpty(drugId)) {
            return;
        }
        // 刷新药品是否全科医院列表
        for (DrugStore temp : cyDrugList) {
            if (temp.getDrugId().equals(drugId)) {
                temp.setInDoctorStore(0);
            }
        }
        drugId = null;
        // 刷新院内处方列表
        conDrugAdapter.notifyDataSetChanged();
    }

    /**
     * The one place that decides what is visible and what to load for the current tab. It loads
     * only when the target list is empty, so callers that want fresh data clear the list first, as
     * loadDrugsByCatalog does.
     */
    private void refreshListView() {
        // The first tab's arrow shows three states: catalogue open, drug list shown, or another
        // tab selected.
        if (currentPage == 0) {
            if (showCatalog == 1) {
                menuIcon1.setImageResource(R.drawable.icon_jiantoulan3x);
            } else {
                menuIcon1.setImageResource(R.drawable.icon_jiantou_xiangxia);
            }
        } else {
            menuIcon1.setImageResource(R.drawable.icon_jiantouhui3x);
        }
        if (0 == currentPage) {// 全科药库
            searchLL.setVisibility(View.VISIBLE);
            // 增加处方按钮显示
            addPreParentRL.setVisibility(View.GONE);
            mSearchET.addTextChangedListener(watcher0);
            // 院内处方/院外处方（商品）-共用ListView
            productRL.setVisibility(View.GONE);
            // 是否显示分类
            if (UtilString.isBlank(catalogId)) {
                // With no catalogue chosen there is nothing to list, so the catalogue panel is
                // forced.
                showCatalog = 1;
            }
            if (showCatalog == 1) {
                // 一是加载分类目录，二是加载药品列表
                catalogsLL.setVisibility(View.VISIBLE);
                cyDrugLV.setVisibility(View.GONE);
                // 加载目录
                if (top1List.size() <= 0) {
                    loadCyCatalogs();
                } else {
                    catalogAdapter.notifyDataSetChanged();
                }
            } else {
                catalogsLL.setVisibility(View.GONE);
                cyDrugLV.setVisibility(View.VISIBLE);
                if (cyDrugList.size() <= 0) {
                    loadCyDrugs();
                } else {
                    cyDrugAdapter.notifyDataSetChanged();
                }
            }
        } else if (1 == currentPage) {
            // Tab 1 fetches the store drugs again on every visit.
            searchLL.setVisibility(View.GONE);
            addPreParentRL.setVisibility(View.GONE);
            catalogsLL.setVisibility(View.GONE);
            cyDrugLV.setVisibility(View.GONE);
            productRL.setVisibility(View.VISIBLE);
            loadPopDrugs();
        }
    }

    /**
     * Colours the text and underline at index currentPage as selected and the rest as unselected,
     * then refreshes the content.
     */
    private void changeMenu() {
        int select = getResources().getColor(R.color.green_default);
        int unselect = getResources().getColor(R.color.news_title_color);
        for (int i = 0; i < menuTextList.size(); i++) {
            TextView radio = menuTextList.get(i);
            if (i == currentPage) {
                radio.setTextColor(select);
            } else {
                radio.setTextColor(unselect);
            }
        }
        for (int i = 0; i < radioLineList.size(); i++) {
            View view = radioLineList.get(i);
            if (i == currentPage) {
                view.setBackgroundColor(select);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        refreshListView();
    }

    private void loadCommonPres() {
        new GetDoctorPrescriptionThread().start();
    }

    private void loadPopDrugs() {
        new loadPopDrugsThread().start();
    }

    /**
     * Reads the raw text from the box, not the upper-cased value the watcher stores. A request
     * needs a search term or a catalogue; with neither, a toast asks for a catalogue and nothing
     * is sent.
     */
    private void loadCyDrugs() {
        drugName = mSearchET.getText().toString();
        if (UtilString.isBlank(drugName) && UtilString.isBlank(catalogId)) {
            // 必须选择一个上级或者二级目录
            Toast.makeText(context, "请选择药品分类", Toast.LENGTH_SHORT).show();
            return;
        }
        new loadCyDrugsThread().start();
    }

    /**
     * Builds the new list on the worker thread but swaps the contents of comDrugList in a posted
     * Runnable. That Runnable is queued before message 2 on the same handler, so the adapter is
     * told about the change only after the swap.
     */
    private class loadPopDrugsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("doctorAccountNo", doctorAccountNo);
                String resultCode = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.drugstore.example/gateway/getDoctorStoreDrugs.action", params);
                if (resultCode != null && resultCode.length() > 0) {
                    Log.e("医生用药===", resultCode);
                    JSONObject drugJson = new JSONObject(resultCode);
                    String errorCode = drugJson.getString("errorCode");
                    if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                        // 获取药品列表
                        JSONArray drugArray = drugJson.getJSONArray("drugs");
                        final List<DrugStore> newList = new ArrayList<DrugStore>();
                        if (drugArray != null && drugArray.length() > 0) {
                            for (int i = 0; i < drugArray.length(); i++) {
                                JSONObject drugJson2 = drugArray.getJSONObject(i);
                                DrugStore drugStore = genDrugStore(drugJson2);
                                if (drugStore != null) {
                                    newList.add(drugStore);
                                }
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                comDrugList.clear();
                                comDrugList.addAll(newList);
                            }
                        });
                        handler.sendEmptyMessage(2);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(100);
            super.run();
        }
    }

    /**
     * Requests one page with filterStock and fromDrugStore set to 1 and either drugName or,
     * failing that, catalogId. The raw reply goes to parseCyDrugs through message 90; on failure,
     * 99 ends the pull state before 100 shows the error.
     */
    private class loadCyDrugsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("pageNumber", "" + myPageNumber);
                params.put("filterStock", "1");
                params.put("fromDrugStore", "1");
                if (!UtilString.isBlank(drugName)) {
                    params.put("drugName", drugName);
                } else if (!UtilString.isBlank(catalogId)) {
                    params.put("catalogId", catalogId);
                }
                String resultCode = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.drugstore.example/gateway/getCYDrugs.action", params);
                if (resultCode != null && resultCode.length() > 0) {
                    // 取得数据，分页
                    Message msg = handler.obtainMessage(90);
                    msg.getData().putString("resultJsonStr", resultCode);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(99);// 停止加载
            handler.sendEmptyMessage(100);
            super.run();
        }
    }

    // 获取常用处方
    private class GetDoctorPrescriptionThread extends Thread {
        /**
         * Loads the doctor's prescriptions of the current drugType into mClassicList and sends
         * message 3. Each entry must have name, prescriptionId and drugType; a missing key throws
         * and the load ends in message 100.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("drugType", drugType);
                String resultCode = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.drugstore.example/gateway/getDoctorPrescriptions.action", params);
                if (resultCode != null && resultCode.length() > 0) {
                    Log.e("获取常用处方" + drugType + "返回值", resultCode);
                    JSONObject drugJson = new JSONObject(resultCode);
                    String errorCode = drugJson.getString("errorCode");
                    if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                        mClassicList.clear();
                        JSONArray drugArray = drugJson.getJSONArray("prescriptions");
                        if (drugArray != null && drugArray.length() > 0) {
                            for (int i = 0; i < drugArray.length(); i++) {
                                JSONObject drugJson2 = drugArray.getJSONObject(i);
                                ClassicPrescription cPrescription = new ClassicPrescription();
                                cPrescription.setName(drugJson2.getString("name"));
                                cPrescription.setPrescriptionId(drugJson2.getString("prescriptionId"));
                                cPrescription.setDrugType(drugJson2.getString("drugType"));
                                mClassicList.add(cPrescription);
                            }
                        }
                        handler.sendEmptyMessage(3);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(100);
            super.run();
        }
    }

    /**
     * Static, with a weak reference, so queued messages from worker threads do not keep a finished
     * activity alive; messages that arrive after it has been collected are dropped.
     */
    static class MyHandler extends Handler {
        //注意下面的“DoctorStoreActivity”是所在的Activity类名
        WeakReference<DoctorStoreActivity> mActivity;

        MyHandler(DoctorStoreActivity activity) {
            mActivity = new WeakReference<DoctorStoreActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorStoreActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            } // 表示Activity已经释放
            switch (msg.what) {
                // Workers send their success codes or 100 for failure; drug list loads also send
                // 99 to end the pull state.
                case 1:
                    theActivity.refreshCyDrugs();
                    break;
                case 2:
                    theActivity.refreshComDrugs();
                    break;
                case 3:
                    theActivity.refreshPres();
                    break;
                case 4:
                    theActivity.addCommonSuccess();
                    break;
                case 5:
                    theActivity.delCommonSuccess();
                    break;
                case 6:
                    theActivity.refreshTop1Catalogs();
                    break;
                case 7:
                    theActivity.refreshTop2Catalogs();
                    break;
                case 8:
                    theActivity.searchDrugs();
                    break;
                // Messages 90 and 91 carry the raw reply in their data under the key
                // resultJsonStr.
                case 90:
                    theActivity.parseCyDrugs(msg.getData().getString("resultJsonStr"));
                    break;
                case 91:
                    // 解析分类，之后刷新一级目录并选中第一个
                    theActivity.parseCyCatalogs(msg.getData().getString("resultJsonStr"));
                    break;
                case 92:
                    theActivity.refreshListView();
                    break;
                case 98:
                    theActivity.refreshListImg();
                    break;
                case 99:// 刷新完成
                    theActivity.closeLoading();
                    break;
                case 100:
                    theActivity.loadError();
                    break;
                case 101:
                    theActivity.gotoShare();
                    break;
            }
        }
    }

    private void loadCyCatalogs() {
        new getCyCatalogsThread().start();
    }

    private void saveDefaultCatalog(String catalogId, String catalogName) {
    }

    // 左边一级分类
    private void initCatalogView() {
        // The left list shows top-level names. Tapping one selects it, copies its sub-catalogues
        // into top2List (the grid's backing list) and sends message 7 so the grid is redrawn and
        // resized; tapping a grid cell loads that catalogue's drugs.
        catalogAdapter = new CatalogAdapter(this, top1NameList, selectedCatalog, "");
        top1LV.setAdapter(catalogAdapter);
        top1LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedCatalog = top1NameList.get(position);
                catalogAdapter.setSelectedItem(selectedCatalog);
                // 更新视图
                catalogAdapter.notifyDataSetChanged();
                DrugCatalog catalog = top1List.get(position);
                top2List.clear();
                ArrayList<DrugCatalog> sc = catalog.getSubCatalogs();
                // A top-level catalog may have no sub-list; the grid is then left empty.
                if (sc != null) {
                    top2List.addAll(sc);
                }
                // Clears the highlighted sub-catalogue, since the grid now shows another parent's
                // children.
                subCatalogAdapter.setSelectedItem("");
                handler.sendEmptyMessage(7);
            }
        });
        // 右边二级分类
        subCatalogAdapter = new CatalogGridAdapter(this, top2List, "");
        top2GV.setAdapter(subCatalogAdapter);
        top2GV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DrugCatalog catalog = top2List.get(position);
                loadDrugsByCatalog(catalog);
            }
        });
    }

    // 加载某个分类下的药品列表
    private void loadDrugsByCatalog(DrugCatalog catalog) {
        // Switches tab 0 to the drug list for the chosen catalogue: clears the rows, resets to
        // page 1 and lets refreshListView load it, which it does only because the list is empty.
        catalogId = catalog.getCatalogId();
        catalogName = catalog.getCatalogName();
        // 更新文字
        subCatalogAdapter.setSelectedItem(catalogName);
        // 更新视图
        subCatalogAdapter.notifyDataSetChanged();
        // A sub-entry labelled "全部" shows its parent's name in the menu, found by matching ids.
        // Example: a "全部" cell with id C7, where top-level catalogue C7 is named "Cat A", makes
        // the menu read "Cat A".
        if (catalogName.equals("全部")) {
            for (DrugCatalog cg : top1List) {
                if (cg.getCatalogId().equals(catalogId)) {
                    catalogName = cg.getCatalogName();
                    break;
                }
            }
        }
        // Scrolls back to the top so the new catalogue does not open at the old scroll position.
        cyDrugLV.getRefreshableView().setSelection(0);
        menuText1.setText(catalogName + "");
        // 显示药品列表
        showCatalog = 0;
        cyDrugList.clear();
        myPageNumber = 1;
        refreshListView();
    }

    /**
     * Sets the grid height to one item height per row plus 40 px. A row's height comes from the
     * item that completes it, or from the last item for a partial row. Example: 5 items in 2
     * columns add heights at items 2, 4 and 5, giving three rows. numColumns is the divisor, so it
     * must not be zero.
     */
    public static void calGridViewWidthAndHeight(int numColumns, GridView gridView, CatalogGridAdapter listAdapter) {
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        int totalCount = listAdapter.getCount();
        int columnsCount = numColumns;
        for (int i = 0; i < totalCount; i++) {
            View listItem = listAdapter.getView(i, null, gridView);
            // measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural height.
            listItem.measure(0, 0);
            int ind = i + 1;
            if (ind % columnsCount == 0) {
                totalHeight += listItem.getMeasuredHeight();
            }
            // 监听最后一个
            if (ind == totalCount && ind % columnsCount != 0) {
                totalHeight += listItem.getMeasuredHeight();
            }
        }
        totalHeight += 40;
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }

    /**
     * Maps one JSON drug to a DrugStore. name and drugId are required: if either is missing, the
     * JSONException is caught and null is returned. Optional keys that are missing keep the
     * DrugStore's own default unless a fallback is set below.
     */
    private DrugStore genDrugStore(JSONObject drugJson2) {
        try {
            DrugStore diagnose = new DrugStore();
            diagnose.setName(drugJson2.getString("name"));
            diagnose.setDrugId(drugJson2.getString("drugId"));
            if (drugJson2.has("spec")) {
                diagnose.setSpec(drugJson2.getString("spec"));
            }
            if (drugJson2.has("unit")) {
                diagnose.setUnit(drugJson2.getString("unit"));
            }
            if (drugJson2.has("manufacturerName")) {
                diagnose.setSupplier(drugJson2.getString("manufacturerName"));
            }
            // supplier is read after manufacturerName, so it wins when both are present.
            if (drugJson2.has("supplier")) {
                diagnose.setSupplier(drugJson2.getString("supplier"));
            }
            if (drugJson2.has("unitPrice")) {
                diagnose.setUnitPrice(drugJson2.getDouble("unitPrice"));
            }
            if (drugJson2.has("pic")) {
                diagnose.setPic(drugJson2.getString("pic"));
            }
            if (drugJson2.has("common")) {
                diagnose.setCommon(drugJson2.getInt("common"));
            }
            if (drugJson2.has("par")) {
                diagnose.setPar(drugJson2.getInt("par"));
            }
            if (drugJson2.has("commissionStar")) {
                diagnose.setStar(drugJson2.getInt("commissionStar"));
            }
            // 是否已加入优选
            if (drugJson2.has("inDoctorStore")) {
                // Missing keys get explicit defaults: inDoctorStore 0, commission null, an empty
                // commissionLab and availCustomPrice 1.
                diagnose.setInDoctorStore(drugJson2.getInt("inDoctorStore"));
            } else {
                diagnose.setInDoctorStore(0);
            }
            if (drugJson2.has("commission")) {
                diagnose.setCommission(drugJson2.getDouble("commission"));
            } else {
                diagnose.setCommission(null);
            }
            if (drugJson2.has("commissionLab")) {// 佣金计算方式
                diagnose.setCommissionLab(drugJson2.getString("commissionLab"));
            } else {
                diagnose.setCommissionLab("");
            }
            if (drugJson2.has("availCustomPrice")) {// 价格自定义
                diagnose.setAvailCustomPrice(drugJson2.getInt("availCustomPrice"));
            } else {
                diagnose.setAvailCustomPrice(1);
            }
            if (drugJson2.has("commissionNewStarV2")) {
                diagnose.setStarV2(drugJson2.getDouble("commissionNewStarV2"));
            }
            return diagnose;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Row buttons from both adapters carry their drug id as tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles hideCommission between null and 1 on the tapped drug. It searches
            // comDrugList on tab 1, and cyDrugList on tab 0 only while the drug list is shown.
            case R.id.ll_more_price:// 药品价格明细
                drugId = (String) v.getTag();
                if (!Util.isEmpty(drugId)) {
                    // 根据当前界面类型，来做一个查找
                    if (currentPage != 0) {
                        // 院内处方
                        DrugStore thisDrug = null;
                        Iterator<DrugStore> drugIterator = comDrugList
                                .iterator();
                        // thisDrug is reset after each mismatch, so after the loop it is non-null
                        // only when the id was found.
                        while (drugIterator.hasNext()) {
                            thisDrug = drugIterator.next();
                            if (thisDrug.getDrugId().equals(drugId)) {
                                break;
                            }
                            thisDrug = null;
                        }
                        if (thisDrug != null) {
                            if (thisDrug.getHideCommission() == null) {
                                thisDrug.setHideCommission(1);
                            } else {
                                thisDrug.setHideCommission(null);
                            }
                        }
                        conDrugAdapter.notifyDataSetChanged();
                    } else {
                        if (showCatalog == 0) {
                            DrugStore thisDrug = null;
                            Iterator<DrugStore> drugIterator = cyDrugList
                                    .iterator();
                            while (drugIterator.hasNext()) {
                                thisDrug = drugIterator.next();
                                if (thisDrug.getDrugId().equals(drugId)) {
                                    break;
                                }
                                thisDrug = null;
                            }
                            if (thisDrug != null) {
                                if (thisDrug.getHideCommission() == null) {
                                    thisDrug.setHideCommission(1);
                                } else {
                                    thisDrug.setHideCommission(null);
                                }
                            }
                            cyDrugAdapter
                                    .notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The add button only starts the request; the row changes once addCommonSuccess runs.
            case R.id.tv_add_common:
                drugId = (String) v.getTag();
                if (!Util.isEmpty(drugId)) {
                    new addPopDrugThread().start();
                }
                break;
        }
    }

    /**
     * Adapter for the drug list; it uses no view holder and looks up every child on each bind.
     */
    private class StoreListAdater extends BaseAdapter {
        private List<DrugStore> mList;
        private LayoutInflater inflater;
        private Context context;

        StoreListAdater(Context context, List<DrugStore> list) {
            inflater = LayoutInflater.from(context);
            mList = list;
            this.context = context;
        }

        /**
         * One row layout for every position.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
        }

        @Override
        public DrugStore getItem(int position) {
            return mList.get(position);
        }

        /**
         * Item ids are not used; every row reports 0.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are fully rewritten, including tags, listeners, add-button colour and
            // label and star images, so nothing from an earlier drug is left behind.
            DrugStore bean;
            bean = mList.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_item_doctor_store_with_add, null);
            }

            ImageView ivIcon = convertView.findViewById(R.id.iv_member_icon);
            TextView tvName = convertView.findViewById(R.id.tv_member_name);
            TextView tvManu = convertView.findViewById(R.id.tv_manufacturer);
            TextView tvSpec = convertView.findViewById(R.id.tv_spec);
            TextView tvPrice = convertView.findViewById(R.id.tv_price);
            TextView tvCommission = convertView.findViewById(R.id.tv_commission);
            TextView tvAdd = convertView.findViewById(R.id.tv_common_tips);

            RelativeLayout tvAddLayout = convertView.findViewById(R.id.tv_add_common);

            LinearLayout priceLL = convertView.findViewById(R.id.ll_more_price);

            ImageView start1IV = convertView.findViewById(R.id.iv_star1);
            ImageView start2IV = convertView.findViewById(R.id.iv_star2);
            ImageView start3IV = convertView.findViewById(R.id.iv_star3);
            ImageView start4IV = convertView.findViewById(R.id.iv_star4);
            ImageView start5IV = convertView.findViewById(R.id.iv_star5);
            LinearLayout starsLL = convertView.findViewById(R.id.ll_stars);

            if (bean != null) {
                // 药品图片
                downloadPic(ivIcon, bean.getPic());
                tvAddLayout.setTag(bean.getDrugId());
                tvAddLayout.setOnClickListener(DoctorStoreActivity.this);
                tvName.setText(bean.getName());
                // A null unit gives a line like "10mg/"; the spec is joined as it is.
                tvSpec.setText(bean.getSpec() + "/" + (bean.getUnit() != null ? bean.getUnit() : ""));
                tvManu.setText(bean.getSupplier());
                tvPrice.setText("¥" + bean.getUnitPrice());
                tvCommission.setText("");
                tvCommission.setVisibility(View.GONE);
                priceLL.setTag(bean.getDrugId());
                priceLL.setOnClickListener(DoctorStoreActivity.this);
                // A null flag counts as not in store.
                Integer inSto = bean.getInDoctorStore();
                if (inSto == null) {
                    inSto = 0;
                }
                if (inSto == 1) {
                    // 添加状态改为不可用了
                    tvAddLayout.setBackgroundColor(context.getResources()
                            .getColor(R.color.province_line_border));
                    tvAdd.setText("已加入优选");
                } else {// 未加入优选
                    tvAddLayout.setBackgroundColor(context
                            .getResources().getColor(
                                    R.color.chat_status_orange_color));
                    tvAdd.setText("加入优选");
                }
                // The rating is drawn with five star views. It is capped at 5 and split into whole
                // stars and a remainder. Example: 3.5 gives fullNum 3 and lastNum 0.5, so stars
                // 1–3 are full, star 4 is half and star 5 is hidden; 7 is capped to 5 and shows
                // five full stars.
                Double starNum = bean.getStarV2();
                if (starNum == null) {
                    starNum = 0.0;
                }
                if (starNum > 5) {
                    starNum = 5.0;
                }
                Integer fullNum = starNum.intValue();
                Double lastNum = starNum - fullNum * 1.0;
                if (starNum == null) {
                    fullNum = 0;
                }
                // All five images are reset to full first because a recycled row may still hold a
                // half-star image. A negative value such as -1.5 gives fullNum -1 and hides the
                // whole row.
                if (fullNum >= 0) {
                    start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    start1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    starsLL.setVisibility(View.VISIBLE);
                    if (fullNum == 5) {
                        start5IV.setVisibility(View.VISIBLE);
                        start4IV.setVisibility(View.VISIBLE);
                        start3IV.setVisibility(View.VISIBLE);
                        start2IV.setVisibility(View.VISIBLE);
                        start1IV.setVisibility(View.VISIBLE);
                    } else if (fullNum == 4) {
                        start5IV.setVisibility(View.INVISIBLE);
                        if (lastNum <= 0) {
                            start5IV.setVisibility(View.INVISIBLE);
                        } else {
                            start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            start5IV.setVisibility(View.VISIBLE);
                        }
                        start4IV.setVisibility(View.VISIBLE);
                        start3IV.setVisibility(View.VISIBLE);
                        start2IV.setVisibility(View.VISIBLE);
                        start1IV.setVisibility(View.VISIBLE);
                    } else if (fullNum == 3) {
                        start5IV.setVisibility(View.INVISIBLE);
                        if (lastNum <= 0) {
                            start4IV.setVisibility(View.INVISIBLE);
                        } else {
                            start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            start4IV.setVisibility(View.VISIBLE);
                        }
                        start3IV.setVisibility(View.VISIBLE);
                        start2IV.setVisibility(View.VISIBLE);
                        start1IV.setVisibility(View.VISIBLE);
                    } else if (fullNum == 2) {
                        start5IV.setVisibility(View.INVISIBLE);
                        start4IV.setVisibility(View.INVISIBLE);
                        if (lastNum <= 0) {
                            start3IV.setVisibility(View.INVISIBLE);
                        } else {
                            start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            start3IV.setVisibility(View.VISIBLE);
                        }
                        start2IV.setVisibility(View.VISIBLE);
                        start1IV.setVisibility(View.VISIBLE);
                    } else if (fullNum == 1) {
                        // With one whole star, the half star needs a remainder of at least 0.5,
                        // while the other counts show it for any remainder above 0. Example: 1.3
                        // shows one star, 2.3 shows two and a half.
                        start5IV.setVisibility(View.INVISIBLE);
                        start4IV.setVisibility(View.INVISIBLE);
                        start3IV.setVisibility(View.INVISIBLE);
                        if (lastNum < 0.5) {
                            start2IV.setVisibility(View.INVISIBLE);
                            start1IV.setVisibility(View.VISIBLE);
                        } else {
                            start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            start2IV.setVisibility(View.VISIBLE);
                            start1IV.setVisibility(View.VISIBLE);
                        }
                    } else if (fullNum == 0) {
                        // Zero hides the whole row unless there is a remainder: 0.4 shows only a
                        // half first star.
                        start5IV.setVisibility(View.INVISIBLE);
                        start4IV.setVisibility(View.INVISIBLE);
                        start3IV.setVisibility(View.INVISIBLE);
                        start2IV.setVisibility(View.INVISIBLE);
                        if (lastNum <= 0) {
                            starsLL.setVisibility(View.INVISIBLE);
                        } else {
                            start1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            start1IV.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // 不显示星
                    starsLL.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * Fetches one picture in the background. A bitmap wider or taller than 250 px is scaled to
     * 144x144, ignoring aspect ratio, then stored in ImageCache under cacheKey and removed from
     * the downloading set, and message 98 redraws the lists. Any error records the URL as failed.
     * Last, the bitmap is written as PNG to filePath at minimum priority.
     */
    private class DownloadPicThread extends Thread {

        private String filePath;
        private String cacheKey;
        private String url;

        public DownloadPicThread(String key, String pathUrl, String path) {
            cacheKey = key;
            url = pathUrl;
            filePath = path;
        }

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                URL pictureUrl = new URL(url);
                InputStream in = pictureUrl.openStream();
                bitmap = BitmapFactory.decodeStream(in);
                // 关闭这个InputStream
                in.close();
                // decodeStream returns null for data it cannot decode; the NullPointerException
                // this causes is caught below and counted as a failure.
                if (bitmap.getWidth() > 250 || bitmap.getHeight() > 250) {
                    // 缩小为144x144
                    Bitmap small = Bitmap.createScaledBitmap(bitmap, 144, 144, true);
                    // The original is recycled only after the scaled copy has been created.
                    bitmap.recycle();
                    bitmap = small;
                }
                ImageCache.getInstance().save(cacheKey, bitmap);
                ImageCache.getInstance().removeDownloadingUrl(url);
            } catch (Exception e) {
                ImageCache.getInstance().recordDownloadFailure(url);
                e.printStackTrace();
            }
            // Sent on success and on failure alike, so rows are redrawn either way.
            handler.sendEmptyMessage(98);
            this.setPriority(Thread.MIN_PRIORITY);
            Thread.yield();
            // The disk copy is what downloadPic falls back to when the memory cache misses.
            if (bitmap != null) {
                File file = new File(filePath);
                try {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            super.run();
        }
    }

    /**
     * Finds a picture from its relative path in three steps: the memory cache, keyed by the local
     * file path; then the local file, which is loaded into the cache; then a download, unless one
     * for the same URL is already running. Example: imgUrl "/p/a.png" gives the local name
     * "/a.png" under the drug folder and the image host plus "/p/a.png" as URL. While a download
     * is pending, the ImageView is left as it is here.
     */
    private void downloadPic(ImageView iv, String imgUrl) {
        if (!Util.isEmpty(imgUrl)) {
            // The drug folder is created on demand under the app's .anan folder.
            String fullPath = MyApplication.getInstance().getFileFolder("/.anan") + "/drug/";
            File file = new File(fullPath);
            if (!file.exists())
                file.mkdirs();
            fullPath += imgUrl.substring(imgUrl
                    .lastIndexOf("/"));
            String url = "https://image.drugstore.example"
                    + imgUrl;
            file = new File(fullPath);
            if (ImageCache.getInstance().getBitmap(fullPath) != null) {
                iv.setImageBitmap(ImageCache.getInstance().getBitmap(fullPath));
            } else if (file.exists()) {
                ImageCache.getInstance().save(fullPath, BitmapUtil.getBitmap(fullPath));
                iv.setImageBitmap(ImageCache.getInstance().getBitmap(fullPath));
            } else if (!ImageCache.getInstance().isDownloading(url)) {
                ImageCache.getInstance().addDownloadingUrl(url);
                new DownloadPicThread(fullPath, url, fullPath).start();
            }
        } else {
            // 使用默认图片
            iv.setImageBitmap(defaultIcon);
        }
    }

    /*
     * 另一个适配器		院内处方
     */
    public interface onRightItemClickListener {
        /**
         * position is the adapter position captured when the row was last bound.
         */
        void onRightItemClick(View v, int position);
    }

    /**
     * Adapter for the store list, whose rows have a left content area and a fixed-width right
     * action area that reports taps through onRightItemClickListener.
     */
    public class CommonListAdapter extends BaseAdapter {
        private List<DrugStore> mData;
        private onRightItemClickListener mListener;

        public void setRightItemClickListener(onRightItemClickListener listener) {
            mListener = listener;
        }

        public CommonListAdapter(List<DrugStore> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            // The list given in onCreate is the field comDrugList, which is assigned only there,
            // so mData is not null.
            return mData.size();
        }

        @Override
        public DrugStore getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Stores the child views in the row's tag so recycled rows skip findViewById.
         */
        private class ViewHolder {
            RelativeLayout item_left;
            RelativeLayout item_right;
            ImageView ivIcon;
            TextView tvName;
            TextView tvManu;
            TextView tvSpec;
            TextView tvPrice;
            TextView tvCommission;

            LinearLayout priceInfoLL;
            ImageView priceMoreIV;

            ImageView start1IV;
            ImageView start2IV;
            ImageView start3IV;
            ImageView start4IV;
            ImageView start5IV;
            LinearLayout starsLL;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {//设置item样式，产品列表中要抓住的主要字段有图片、标题、价格
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(parent.getContext(), R.layout.adapter_item_drug_store, null);
                holder.ivIcon = convertView.findViewById(R.id.iv_member_icon);
                holder.tvName = convertView.findViewById(R.id.tv_member_name);
                holder.tvManu = convertView.findViewById(R.id.tv_manufacturer);
                holder.tvSpec = convertView.findViewById(R.id.tv_spec);
                holder.tvPrice = convertView.findViewById(R.id.tv_price);
                holder.tvCommission = convertView.findViewById(R.id.tv_commission);
                holder.item_left = convertView.findViewById(R.id.item_left);
                holder.item_right = convertView.findViewById(R.id.item_right);
                holder.priceInfoLL = convertView.findViewById(R.id.ll_more_price);


                holder.start1IV = convertView.findViewById(R.id.iv_star1);
                holder.start2IV = convertView.findViewById(R.id.iv_star2);
                holder.start3IV = convertView.findViewById(R.id.iv_star3);
                holder.start4IV = convertView.findViewById(R.id.iv_star4);
                holder.start5IV = convertView.findViewById(R.id.iv_star5);
                holder.priceMoreIV = convertView.findViewById(R.id.iv_price_more);
                holder.starsLL = convertView.findViewById(R.id.ll_stars);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // New layout params are set on every bind; the right area is 130 px wide, a raw pixel
            // value that is not scaled for screen density.
            LinearLayout.LayoutParams item_left_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_left.setLayoutParams(item_left_params);
            //		设置右侧按钮的宽度
            LinearLayout.LayoutParams item_right_params = new LinearLayout.LayoutParams(130, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_right.setLayoutParams(item_right_params);

            DrugStore bean;
            bean = mData.get(position);
            //设置右侧按钮点击响应事件
            holder.item_right.setOnClickListener(new View.OnClickListener() {

                // A new listener is made on each bind and captures this bind's position, so a
                // recycled row reports the position it shows now.
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRightItemClick(v, position);
                    }
                }
            });
            if (bean != null) {
                downloadPic(holder.ivIcon, bean.getPic());
                holder.tvName.setText(bean.getName());
                holder.tvSpec.setText(bean.getSpec() + "/" + (bean.getUnit() != null ? bean.getUnit() : ""));
                String supplier = bean.getSupplier();// 获取生产厂家不能为空
                if(supplier == null){
                    supplier = "";
                }
                if(supplier.length()>30){
                    supplier = supplier.substring(0, 30)+"...";
                }
                holder.tvManu.setText(bean.getSupplier());
                holder.tvPrice.setText("¥" + bean.getUnitPrice());
                holder.tvCommission.setText("");
                holder.tvCommission.setVisibility(View.GONE);
                // The price-more arrow is hidden on this list.
                holder.priceMoreIV.setVisibility(View.GONE);
                holder.priceInfoLL.setTag(bean.getDrugId());
                holder.priceInfoLL.setOnClickListener(DoctorStoreActivity.this);
                // 星级赋值
                Double starNum = bean.getStarV2();
                if (starNum == null) {
                    starNum = 0.0;
                }
                if (starNum > 5) {
                    starNum = 5.0;
                }
                Integer fullNum = starNum.intValue();
                Double lastNum = starNum - fullNum * 1.0;
                if (starNum == null) {
                    fullNum = 0;
                }
                if (fullNum >= 0) {
                    holder.starsLL.setVisibility(View.VISIBLE);
                    holder.start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    holder.start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    holder.start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    holder.start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    holder.start1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    if (fullNum == 5) {
                        holder.start5IV.setVisibility(View.VISIBLE);
                        holder.start4IV.setVisibility(View.VISIBLE);
                        holder.start3IV.setVisibility(View.VISIBLE);
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (fullNum == 4) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        if (lastNum <= 0) {
                            holder.start5IV.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start5IV.setVisibility(View.VISIBLE);
                        }
                        holder.start4IV.setVisibility(View.VISIBLE);
                        holder.start3IV.setVisibility(View.VISIBLE);
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (fullNum == 3) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        if (lastNum <= 0) {
                            holder.start4IV.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start4IV.setVisibility(View.VISIBLE);
                        }
                        holder.start3IV.setVisibility(View.VISIBLE);
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (fullNum == 2) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        holder.start4IV.setVisibility(View.INVISIBLE);
                        if (lastNum <= 0) {
                            holder.start3IV.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start3IV.setVisibility(View.VISIBLE);
                        }
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (fullNum == 1) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        holder.start4IV.setVisibility(View.INVISIBLE);
                        holder.start3IV.setVisibility(View.INVISIBLE);
                        if (lastNum < 0.5) {
                            holder.start2IV.setVisibility(View.INVISIBLE);
                            holder.start1IV.setVisibility(View.VISIBLE);
                        } else {
                            holder.start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start2IV.setVisibility(View.VISIBLE);
                            holder.start1IV.setVisibility(View.VISIBLE);
                        }
                    } else if (fullNum == 0) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        holder.start4IV.setVisibility(View.INVISIBLE);
                        holder.start3IV.setVisibility(View.INVISIBLE);
                        holder.start2IV.setVisibility(View.INVISIBLE);
                        if (lastNum <= 0) {
                            holder.starsLL.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start1IV.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // 不显示星
                    holder.starsLL.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

    }
}
