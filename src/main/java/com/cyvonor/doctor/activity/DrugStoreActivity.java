/*
 * Runs a doctor's drug browser with four tabs chosen by currentPage: catalog browsing with a
 * search box (0), the doctor's common drugs (1), high-profit recommended drugs filtered by a tag
 * (2), and special drugs filtered by tag names (3). Each server call runs on its own Thread and
 * posts the raw JSON reply to MyHandler under a message code. The handler then calls a parse or
 * refresh method on the main thread, which rebuilds a backing list and notifies that list's
 * adapter. Most inputs travel through fields rather than parameters: drugId, drugName, catalogId,
 * the page counters and searchOpt are set before a thread starts and are read when it runs, so the
 * order of assignment decides what is sent. Catalog defaults and the sub-catalog JSON are cached
 * in preferences keyed by the account number, so the drug list can open on the last default
 * catalog before the network answers.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.PopupWindowCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.CatalogAdapter;
import com.cyvonor.doctor.adapter.CatalogGridAdapter;
import com.cyvonor.doctor.adapter.HorizontalListAdapterV2;
import com.cyvonor.doctor.adapter.PartnerDrugAdapter;
import com.cyvonor.doctor.adapter.RecyclerViewListAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.DrugCatalogList;
import com.cyvonor.model.DrugStore;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.HorizontalListView;
import com.cyvonor.view.SwipeListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;
import com.zaaach.toprightmenu.MenuItem;
import com.zaaach.toprightmenu.TopRightMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrugStoreActivity extends BaseActivity implements OnClickListener {

    private Context context;
    /**
     * Selected tab: 0 catalog drugs, 1 common drugs, 2 recommended drugs, 3 special drugs. Request
     * building, parsing, refresh and spinner handling all branch on it.
     */
    private int currentPage;

    /**
     * Tag chosen in the recommended-drug strip. An empty tagId is what the '全部' (all) option
     * carries, and it is sent as an empty tagId parameter.
     */
    private String tagId, tagName;
    //====================catalog==============================
    private DrugCatalogList drugCatalogList = null;
    /**
     * Adapter for the top-level catalog names. It is created before any catalog reply, with
     * top1NameList and selectedCatalog as they are at that moment.
     */
    private CatalogAdapter catalogAdapter;
    /**
     * Top-level catalogs. parseCyCatalogs replaces this reference with the Gson result, so the
     * click listener reads the field on each tap rather than keeping an old list.
     */
    private List<DrugCatalog> top1List;
    /**
     * Names shown by catalogAdapter, rebuilt in top1List order by refreshTop1Catalogs, so position
     * N in the list view maps to top1List.get(N).
     */
    private List<String> top1NameList;
    private CatalogGridAdapter subCatalogAdapter;
    /**
     * Sub-catalogs of the selected top-level entry, backing the grid. It is cleared and refilled
     * in place because this instance was handed to the grid adapter.
     */
    private List<DrugCatalog> top2List;
    /**
     * Name of the highlighted top-level catalog; refreshTop1Catalogs resets it to the first entry
     * on every catalog reply.
     */
    private String selectedCatalog;
    private RecyclerViewListAdapter subCatalogAdapterV2;
    /**
     * Parsed catalog tree, either from the cached JSON in initSubCatalogs or from the latest
     * catalog reply.
     */
    private JSONArray catalogArr;
    /**
     * Entries of the horizontal sub-catalog strip. Each option carries the catalog id as its value
     * and the overseas flag as its display name, as selectSubCatalog reads them.
     */
    private List<OptionVO> subCatalogList = new ArrayList<OptionVO>();
    /**
     * Top-level catalog whose children fill the strip. Its name also becomes the first tab's
     * label.
     */
    private String parentCatalogName, parentCatalogId;
    /**
     * Catalog actually sent with drug requests. catalogName decides which strip entry
     * initSubCatalogs highlights.
     */
    private String catalogName, catalogId;
    /**
     * Sent only on tab 0 requests outside search mode. null omits the parameter, and 1 is set when
     * the chosen catalog is flagged overseas.
     */
    private Integer overseas;
    /**
     * Catalog tree JSON cached in preferences, so the strip can be built in onCreate before the
     * network answers.
     */
    private String subCatalogsJsonStr;
    //=======================main view=========================
    @ViewInject(id = R.id.rl_commn_catalog)
    private RelativeLayout comTagRL;
    /**
     * Horizontal RecyclerView that shows subCatalogList above the drug list.
     */
    @ViewInject(id = R.id.recyclerView)
    private RecyclerView subCatalogRV;
    @ViewInject(id = R.id.rl_partner_drug)
    private RelativeLayout partnerDrugRL;
    @ViewInject(id = R.id.rl_sub_catalogs)
    private RelativeLayout subCatalogsRL;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout searchLLIVS;
    @ViewInject(id = R.id.ll_catalog)
    private LinearLayout catalogsLL;
    @ViewInject(id = R.id.lv_top1_catalogs)
    private ListView top1LV;
    @ViewInject(id = R.id.gv_top2_catalog)
    private GridView top2GV;
    @ViewInject(id = R.id.h_listview)
    private HorizontalListView catalogHoriLV;
    /**
     * Options of the recommended-drug tag strip. parseDrugTags puts a '全部' entry first, and
     * parseHighProfitCatalogs replaces the whole list with catalogs.
     */
    private List<OptionVO> newsCatalogList = new ArrayList<OptionVO>();
    private HorizontalListAdapterV2 hAdapter;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    /**
     * The 'data' preferences: login name, cached doctor JSON, default catalog keys and the
     * big-font switch the adapters read on every bind.
     */
    private SharedPreferences sharedata;
    /**
     * Login name read once at start. It suffixes the preference keys and is sent as the account on
     * each request.
     */
    private String doctorAccountNo;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(click = "click", id = R.id.tv_continue_search)
    private TextView clearTV;
    /**
     * Pull-to-refresh list shared by catalog browsing and search results. Both fill cyDrugList and
     * are told apart by searchOpt.
     */
    @ViewInject(id = R.id.lv_cy_drug)
    private PullToRefreshListView cyDrugLV;
    private StoreListAdater cyDrugAdapter;
    private List<DrugStore> cyDrugList;
    @ViewInject(id = R.id.rl_cy_drug)
    private RelativeLayout cyDrugsRL;
    @ViewInject(click = "click", id = R.id.rl_more)
    private RelativeLayout moreRL;
    /**
     * The intent that started this screen, kept but not read further here.
     */
    private Intent intent;
    /**
     * Name filter shared by several requests. The text watcher stores it trimmed and upper-cased,
     * while loadCyDrugs and loadPopDrugs overwrite it with the raw box text. A special-drug tap
     * sets it to that drug's name.
     */
    private String drugName;
    /**
     * 1 while the search box has focus. Requests and result parsing then target cyDrugList
     * whatever the tab.
     */
    private int searchOpt = 0;
    /**
     * Inputs of the feedback request. feedbackType is 'highPrice' or 'infoError', as onClick sets
     * it, and both are cleared after an ACK.
     */
    private String shortageDrugId, feedbackType;
    /**
     * Index of the highlighted sub-catalog, scrolled into view after the strip is rebuilt.
     */
    private int subPos = 0;
    /**
     * Common-drug filter from the efficacy strip. An empty value is the '全部' entry and asks for
     * every efficacy.
     */
    private String efficacyId, efficacyName;
    /**
     * Popup built by genChatMenu for the more button; closePopChatMenu dismisses it.
     */
    private PopupWindow chatMenuWindow;
    private Bitmap defaultIcon;
    /**
     * Dialog that shows the feedback result. onDestroy dismisses it so it does not outlive the
     * window.
     */
    private DialogMsgOpt forceDialog;
    /**
     * Paging for cyDrugList. totalPages comes from the last reply, myPageNumber is the page
     * requested next, and refreshMode records 1 for a pull-down and 2 for a pull-up.
     */
    private int totalPages = 0, myPageNumber = 1, refreshMode = 1;
    private boolean isLoading;
    private int pageNumber;
    private int pageSize;
    private int totalCount;
    private int processingWay;
    /**
     * Main-thread handler that every worker thread posts to. It holds the activity weakly, so
     * replies that arrive after destruction are dropped.
     */
    private MyHandler handler;
    /**
     * Drug that the current row action targets. onClick sets it from the tapped view's tag, the
     * worker thread started next reads it, and the add and remove success handlers clear it.
     */
    private String drugId;
    @ViewInject(id = R.id.tv_emtpy)
    private TextView emptyTV;
    private TextView selectorTV;
    //================titlebar=========================
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    //=========================通用药品=====================================
    private CommonListAdapter conDrugAdapter;
    /**
     * Common drugs. The swipe delete removes a row here at once, before the server confirms.
     */
    private List<DrugStore> comDrugList;
    @ViewInject(id = R.id.lv_common_drug)
    private SwipeListView comDrugLV;
    @ViewInject(id = R.id.rl_common_drug)
    private RelativeLayout comDrugRL;
    /**
     * Efficacy tag strip above the common list; parseDrugTagsSuccess and parseDrugTagsFail control
     * whether comTagRL is visible.
     */
    @ViewInject(id = R.id.hl_common_drug_tag)
    private HorizontalListView comTagHL;
    private HorizontalListAdapterV2 comTagAdapter;
    /**
     * Backing list of the efficacy strip; its first entry is '全部' whenever the server sends any
     * tags.
     */
    private List<OptionVO> comTagList = new ArrayList<>();
    private String drugType;
    //======================addshow==================================
    @ViewInject(id = R.id.ll_add_drug)
    private LinearLayout addDrugLL;
    /**
     * Both this view and toStoreQrcodeTV open NewPartnerDrugActivity. Only the tv_startchat one
     * waits for a result, which reloads the partner list.
     */
    @ViewInject(click = "click", id = R.id.tv_gotouse)
    private TextView gotoTV;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView toStoreQrcodeTV;
    //=======================合作药品===========================
    private PartnerDrugAdapter doctorStoreAdapter;
    @ViewInject(id = R.id.lv_partner_drug)
    private SwipeListView doctorStoreLV;
    /**
     * Partner drugs filled by afterGetDataSuccess.
     */
    private List<Drug> doctorStoresDrugList;
    @ViewInject(click = "click", id = R.id.tv_drug_miss)
    private TextView drugMissTV;
    //++++++++++++++++popwindow top title++++++++++++++++++++++++++++++++++
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.tv_menu_text3)
    private TextView menuText3;
    @ViewInject(id = R.id.tv_menu_text4)
    private TextView menuText4;
    @ViewInject(id = R.id.iv_first_icon)
    private ImageView menuIcon1;
    /**
     * Tab labels recoloured by changeMenu; the index of each label is compared with currentPage.
     */
    private List<TextView> menuTextList;
    /**
     * Tab containers, filled in onCreate in tab order.
     */
    private List<RelativeLayout> radioList;
    @ViewInject(click = "click", id = R.id.rl_menu1)
    private RelativeLayout radio1;
    @ViewInject(click = "click", id = R.id.rl_menu2)
    private RelativeLayout radio2;
    @ViewInject(click = "click", id = R.id.rl_menu3)
    private RelativeLayout radio3;
    @ViewInject(click = "click", id = R.id.rl_menu4)
    private RelativeLayout radio4;
    @ViewInject(id = R.id.radio_group)
    private RadioGroup radioGroup;
    @ViewInject(id = R.id.prescription_title_tv)
    private TextView titleTV;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.select_iv_3)
    private View selectIV3;
    @ViewInject(id = R.id.select_iv_4)
    private View selectIV4;
    /**
     * Underlines under the tabs, indexed like menuTextList.
     */
    private List<View> radioLineList;
    /**
     * On tab 0, 1 shows the two-level catalog picker, and 0 shows the drug list with the
     * sub-catalog strip.
     */
    private int showCatalog;
    //============================myrecomdrugs========================
    @ViewInject(id = R.id.rl_recom_drug)
    private RelativeLayout recomDrugRL;
    /**
     * Recommended-drug list with its own page counters, so paging here leaves myPageNumber and the
     * catalog list alone.
     */
    @ViewInject(id = R.id.lv_recom_drug)
    private PullToRefreshListView recomDrugLV;
    private StoreListAdater recomDrugAdapter;
    private List<DrugStore> recomDrugList;
    /**
     * Page count from the last recommended reply, and the page requested next; pull-down resets
     * the latter to 1.
     */
    private int recomTotalPages = 0;
    private int recomPageNumber = 1;
    //=====================recommtags=========================
    @ViewInject(id = R.id.rl_recom_catalog)
    private RelativeLayout recomCatalogRL;
    /**
     * First high-profit catalog, recorded only when none was stored before.
     */
    private String newsCatalogId;
    private String newsCatalogName;

    //++++++++++++++++popwindow top menu+++++++++++++++++++++++++
    private TopRightMenu mTopRightMenu;
    /**
     * Reused by showMoreMenu, which clears it before each build so entries are not doubled.
     */
    private List<MenuItem> menuItems = new ArrayList<>();
    /**
     * Doctor switches read from the cached doctor JSON. changePrice 1 shows the custom-price
     * button, and privateClinic 1 shows purchase prices. Both start at 0 and onCreate never leaves
     * them null.
     */
    private Integer changePrice = 0, privateClinic = 0;

    //============================special drugs===============================
    private List<Medicine> specialDrugList = new ArrayList<>();
    @ViewInject(id = R.id.rl_special_drug)
    private RelativeLayout specialDrugRL;
    @ViewInject(id = R.id.hl_special_drug_tag)
    private HorizontalListView specialTagHL;
    /**
     * Adapter of the special tag strip; selection state lives in each OptionVO of specialTagList.
     */
    private HorizontalListAdapterV2 specialTagAdapter;
    private List<OptionVO> specialTagList = new ArrayList<>();
    /**
     * Comma-joined selected special tag names, sent as the drugName parameter. Empty asks for
     * every special drug.
     */
    private String specialTag;
    @ViewInject(id = R.id.lv_special_drug)
    private ListView specialDrugLV;
    private SpecialDrugAdapter specialDrugAdapter;
    /**
     * Details of the tapped special drug, passed on by gotoGeneticTesting.
     */
    private String unitPrice;
    private String pageUrl;
    /**
     * Search-box watcher, kept in a field so the same instance stays attached.
     */
    private TextWatcher watcher0;
    @ViewInject(id = R.id.rl_special_catalog)
    private RelativeLayout specialCatalogsRL;
    @ViewInject(id = R.id.search_ll)
    private RelativeLayout searchLL;

    /**
     * Reads the cached doctor before building adapters, because the row adapters receive
     * privateClinic when constructed and do not see a later change. It then wires the lists,
     * strips and search box, restores the cached default catalog, and starts the catalog request
     * and three tag requests in parallel.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drug_store);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        context = DrugStoreActivity.this;
        intent = getIntent();
        // An empty login name still works: the keys become the bare prefixes and the requests send
        // an empty account.
        doctorAccountNo = sharedata.getString("loginname", "");
        // Doctor profile cached as JSON under 'doctor' plus the login name. A missing entry leaves
        // both switches at 0.
        String doctorStr = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctorStr.equals("")) {
            Gson gson = new Gson();
            try {
                // A malformed cached JSON is only logged, keeping the 0 defaults.
                Doctor mDoctor = gson.fromJson(doctorStr, Doctor.class);
                if (mDoctor != null) {
                    changePrice = mDoctor.getChangePrice();
                    // Null becomes 0 so that later comparisons such as changePrice == 1 never
                    // unbox null.
                    if (changePrice == null) {
                        changePrice = 0;
                    }
                    privateClinic = mDoctor.getPrivateClinic();
                    if (privateClinic == null) {
                        privateClinic = 0;
                    }
                }
            } catch (JsonSyntaxException e1) {
                e1.printStackTrace();
            }
        }
        // Lists are created before the adapters that wrap them, because each adapter keeps the
        // instance it is given.
        top1List = new ArrayList<DrugCatalog>();
        top2List = new ArrayList<DrugCatalog>();
        top1NameList = new ArrayList<String>();
        cyDrugList = new ArrayList<DrugStore>();
        comDrugList = new ArrayList<DrugStore>();
        doctorStoresDrugList = new ArrayList<Drug>();
        recomDrugList = new ArrayList<DrugStore>();

        // Only the first three tabs are collected into these parallel lists, and changeMenu walks
        // them by index.
        radioList = new ArrayList<>();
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

        defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.drug_list_default);
        // Created here on the main thread, so its messages run on the UI thread even when workers
        // send them.
        handler = new MyHandler(DrugStoreActivity.this);
        // true lets these rows show the recommendation badge for high-profit drugs. The
        // recommended list below passes false.
        cyDrugAdapter = new StoreListAdater(context, cyDrugList, privateClinic, true);
        cyDrugLV.setAdapter(cyDrugAdapter);
        cyDrugLV.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Subtracts one because the pull-to-refresh list places a header row before the
                // data, so adapter row N is reported as position N+1.
                DrugStore drugStore = cyDrugList.get(position - 1);
                ShowInstruction(drugStore, "");
            }
        });

        // Only pulling up from the end is enabled, so these lists page forward and are not
        // refreshed by a gesture from the top.
        cyDrugLV.setMode(Mode.PULL_FROM_END);
        cyDrugLV.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Restart from page 1; the next parse clears cyDrugList because myPageNumber is 1.
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadCyDrugs();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page counter advances before the bound check. Example: with totalPages 3
                // while showing page 3, a pull makes it 4, no request is sent, and only the
                // spinner is stopped.
                myPageNumber++;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    // 获取更多数据
                    isLoading = true;
                    loadCyDrugs();
                } else {
                    // After 1.5 s, message 99 calls closeLoading, so the spinner finishes even
                    // though no request ran.
                    cyDrugLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(99);
                        }
                    }, 1500);
                }
            }
        });

        conDrugAdapter = new CommonListAdapter(comDrugList, privateClinic);
        comDrugLV.setAdapter(conDrugAdapter);
        // The right-hand pane of a swiped row is the delete action for the common list.
        conDrugAdapter.setRightItemClickListener(new onRightItemClickListener() {
            @Override
            public void onRightItemClick(View v, int position) {
                // Order matters. The row view is animated away first, drugId is read before the
                // item is removed, and the background delete then uses the drugId field. The row
                // stays gone locally even if the server later refuses.
                if (comDrugList.get(position) != null) {
                    comDrugLV.deleteItem((View) v.getParent());
                    drugId = comDrugList.get(position).getDrugId();
                    comDrugList.remove(position);
                    new delPopDrugThread().start();
                }
            }
        });
        comDrugLV.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // No offset here, because the swipe list reports data positions directly.
                DrugStore drugStore = comDrugList.get(position);
                ShowInstruction(drugStore, "");
            }
        });

        // false hides the recommendation badge, since every row here comes from the high-profit
        // query anyway.
        recomDrugAdapter = new StoreListAdater(context, recomDrugList, privateClinic, false);
        recomDrugLV.setAdapter(recomDrugAdapter);
        recomDrugLV.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Same header-row offset as the catalog list.
                DrugStore drugStore = recomDrugList.get(position - 1);
                ShowInstruction(drugStore, "");
            }
        });

        recomDrugLV.setMode(Mode.PULL_FROM_END);
        recomDrugLV.setOnRefreshListener(new OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // Same scheme as the catalog list, but with recomPageNumber and recomTotalPages.
                // searchDrugs is called directly, skipping loadCyDrugs' catalog check, because tab
                // 2 filters by tag instead.
                recomPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                searchDrugs();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                Log.e("上拉加载", "上拉加载");
                recomPageNumber++;
                refreshMode = 2;
                if (recomPageNumber <= recomTotalPages) {
                    // 获取更多数据
                    isLoading = true;
                    searchDrugs();
                } else {
                    // The catalog list only hosts the delay here. Message 99 then stops whichever
                    // spinner matches the current tab.
                    cyDrugLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(99);
                        }
                    }, 1500);
                }
            }
        });


        hAdapter = new HorizontalListAdapterV2(context, newsCatalogList);
        catalogHoriLV.setAdapter(hAdapter);
        catalogHoriLV.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Single-select. Every option is cleared, the tapped one is marked, and page 1 of
                // recommended drugs is reloaded for its tag. Tapping '全部' sets tagId to its empty
                // value.
                OptionVO optionVO = newsCatalogList.get(position);
                if (optionVO == null) {
                    return;
                }
                tagId = optionVO.getVal();
                tagName = optionVO.getName();
                for (OptionVO option : newsCatalogList) {
                    option.setSelected("");
                }
                optionVO.setSelected("Y");

                hAdapter.notifyDataSetChanged();
                recomPageNumber = 1;
                searchDrugs();
            }
        });

        // 搜索常用药品分类

        comTagAdapter = new HorizontalListAdapterV2(context, comTagList);
        comTagHL.setAdapter(comTagAdapter);
        comTagHL.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Single-select like the tag strip. The chosen efficacy filters the common-drug
                // reload that follows.
                OptionVO optionVO = comTagList.get(position);
                if (optionVO == null) {
                    return;
                }
                efficacyId = optionVO.getVal();
                efficacyName = optionVO.getName();
                for (OptionVO option : comTagList) {
                    option.setSelected("");
                }
                optionVO.setSelected("Y");

                comTagAdapter.notifyDataSetChanged();
                loadPopDrugs();
            }
        });
        // Only the first tab starts underlined.
        selectIV2.setBackgroundColor(Color.TRANSPARENT);
        selectIV3.setBackgroundColor(Color.TRANSPARENT);

        //搜索
        watcher0 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed and upper-cased, so ' amox ' becomes 'AMOX'. A non-blank value queues
                // message 8, which starts a page-1 search with this value. A blank value clears
                // the shown results without a request; a programmatic setText("") lands here too.
                drugName = s.toString().trim().toUpperCase();
                if (UtilString.isNotBlank(drugName)) {
                    clearTV.setVisibility(View.VISIBLE);
                    myPageNumber = 1;
                    handler.sendEmptyMessage(8);
                } else {
                    clearTV.setVisibility(View.GONE);
                    cyDrugList.clear();
                    cyDrugAdapter.notifyDataSetChanged();
                }
            }
        };
        // Attached before the focus listener, so every edit, including programmatic clears, runs
        // the watcher.
        mSearchET.addTextChangedListener(watcher0);
        mSearchET.setOnFocusChangeListener(new OnFocusChangeListener() {
            @SuppressLint("NewApi")
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus enters search mode: every section except the drug list is hidden
                // and the hint is blanked while typing.
                if (hasFocus) {
                    // 获取到焦点
                    startSearch(true);
                    clearTV.setVisibility(View.VISIBLE);
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");//定义hint的值
                    // 14 with dip true sizes the hint text at 14dp.
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    // 失去焦点
                    startSearch(false);
                    clearTV.setVisibility(View.GONE);
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索药名");//定义hint的值
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The text watcher already drives the search, so the IME search key only hides the
                // keyboard. Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //搜索
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });
        // The catalog and special-drug adapters must exist before any reply can arrive and notify
        // them.
        initCatalogView(); // 初始化分类树
        initSpecialDrugView();
        // Restores the last default catalog saved by parseCyCatalogs, so tab 0 can show drugs at
        // once.
        parentCatalogId = sharedata.getString("defaultCatalogId_" + doctorAccountNo, "");
        parentCatalogName = sharedata.getString("defaultCatalogName_" + doctorAccountNo, "");

        catalogId = parentCatalogId;
        subCatalogsJsonStr = sharedata.getString("defaultSubCatalogs_" + doctorAccountNo, "");
        // Only a cached tree lets the strip be built now. Otherwise message 27 builds it after the
        // catalog reply.
        if (StringUtils.isNotBlank(subCatalogsJsonStr)) {
            initSubCatalogs();
        }
        // Requested on every start, even with a cache, so the tree and the server default are
        // refreshed.
        loadCyCatalogs();
        // With no cached default the picker is shown until parseCyCatalogs adopts the server
        // default and posts message 92.
        if (UtilString.isBlank(catalogId)) {
            showCatalog = 1;
        } else {
            showCatalog = 0;
            menuText1.setText(parentCatalogName);
        }
        currentPage = 0;
        // Shows tab 0 and, when a catalog is known and the list is empty, starts the first drug
        // load.
        refreshListView();
        // The three tag strips load in parallel; each reply fills its own strip.
        new getRecomDrugTagsThread().start();
        new getDoctorCustomDrugTagsThread().start(); // 常用药品标签
        new getSpecialDrugTagsThread().start();
    }

    //搜索框获得焦点时处理
    @SuppressLint("NewApi")
    private void startSearch(boolean flag) {
        // Everything is hidden and the drug list shown first. With flag false it then leaves
        // search mode and re-shows the current tab's section, so flag true means entering search.
        searchOpt = 1;
        searchLLIVS.setVisibility(View.GONE);
        cyDrugsRL.setVisibility(View.VISIBLE);
        cyDrugLV.setVisibility(View.VISIBLE);
        subCatalogsRL.setVisibility(View.GONE);
        catalogsLL.setVisibility(View.GONE);
        comDrugRL.setVisibility(View.GONE);
        recomDrugRL.setVisibility(View.GONE);
        specialDrugRL.setVisibility(View.GONE);
        partnerDrugRL.setVisibility(View.GONE);
        if (!flag) {
            searchOpt = 0;
            searchLLIVS.setVisibility(View.VISIBLE);
            // Tab 0 forces showCatalog to 0, so the list, not the picker, comes back after a
            // search.
            if (currentPage == 0) {
                showCatalog = 0;
                catalogsLL.setVisibility(View.GONE);
                subCatalogsRL.setVisibility(View.VISIBLE);
                cyDrugsRL.setVisibility(View.VISIBLE);
            } else if (currentPage == 1) {
                comDrugRL.setVisibility(View.VISIBLE);
            } else if (currentPage == 2) {
                recomDrugRL.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the instruction screen for a row, passing hideOpt 'yes' and a Medicine copied from the
     * row's id, name, spec, unit and price. A null row is ignored, and fromPage is added only when
     * it is not blank.
     */
    private void ShowInstruction(DrugStore drugStore, String fromPage) {
        if (drugStore != null) {
            Intent intent = new Intent();
            intent.setClass(DrugStoreActivity.this, DrugInstructionActivity.class);
            intent.putExtra("drugId", drugStore.getDrugId());
            intent.putExtra("hideOpt", "yes");
            if (!UtilString.isBlank(fromPage)) {
                intent.putExtra("fromPage", fromPage);
            }
            Medicine medicine = new Medicine();
            medicine.setDrugId(drugStore.getDrugId());
            medicine.setName(drugStore.getName());
            medicine.setSpec(drugStore.getSpec());
            medicine.setUnit(drugStore.getUnit());
            medicine.setUnitPrice(drugStore.getUnitPrice());
            intent.putExtra("medicine", medicine);
            startActivityForResult(intent, 37);
        }
    }

    //============================右上角menu列表==========================
    private void showMoreMenu() {
        // A new TopRightMenu is built per call, sized by screen width in pixels. Example: 1080 px
        // gives 320×325 with x offset -100, 1440 px or more gives 390×385, and anything under 1080
        // px gives 170×220 with offset -75.
        mTopRightMenu = new TopRightMenu(DrugStoreActivity.this);
        menuItems.clear();
        menuItems.add(new MenuItem("常用处方"));
        menuItems.add(new MenuItem("缺药登记"));

        //获取屏幕宽度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int xOffset = -100;
        int width = 0;
        int height = 0;
        if (dm.widthPixels >= 1080 && dm.widthPixels < 1440) {
            width = 320;
            height = 325;
        } else if (dm.widthPixels >= 1440) {
            width = 390;
            height = 385;
        } else {
            width = 170;
            height = 220;
            xOffset = -75;
        }
        mTopRightMenu
                .setHeight(height)
                .setWidth(width)
                .showIcon(false)
                .dimBackground(true)
                .needAnimationStyle(true)
                .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                .addMenuList(menuItems)
                .setOnMenuItemClickListener(new TopRightMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        // Positions follow the order the items were added: 0 common prescriptions,
                        // 1 shortage registration.
                        if (position == 0) {
                            // 常用处方
                            Intent intent = new Intent();
                            intent.setClass(context, CommonPrescriptionListActivity.class);
                            startActivity(intent);
                        } else if (position == 1) {
                            // 缺药登记
                            Intent intent = new Intent();
                            intent.setClass(context, PartnerDrugListActivity.class);
                            startActivity(intent);
                        }
                    }
                })
                .showAsDropDown(moreRL, xOffset, 0);
    }

    /**
     * Handler for the views bound through the ViewInject click attribute. Tab taps set currentPage
     * and let changeMenu redraw the tabs and reload.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.rl_menu1:
                // Tapping the first tab while already on it toggles between picker and list.
                // Arriving from another tab keeps the last state.
                if (currentPage == 0) {
                    if (showCatalog == 1) {
                        showCatalog = 0;
                    } else {
                        showCatalog = 1;
                    }
                }
                currentPage = 0;
                // Clearing the box fires the text watcher, which empties cyDrugList.
                // refreshListView inside changeMenu then finds the list empty and reloads it.
                mSearchET.setText("");
                drugName = "";
                addDrugLL.setVisibility(View.GONE);
                changeMenu();
                break;
            case R.id.rl_menu2:
                currentPage = 1;
                changeMenu();
                break;
            case R.id.rl_menu3:
                addDrugLL.setVisibility(View.GONE);
                currentPage = 2;
                changeMenu();
                break;
            case R.id.rl_menu4:
                addDrugLL.setVisibility(View.GONE);
                currentPage = 3;
                changeMenu();
                break;
            case R.id.rl_more: //更多
                // The more button uses the popup from genChatMenu, not the TopRightMenu of
                // showMoreMenu.
                genChatMenu(moreRL);
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.tv_cancel_search:
                // setText fires the watcher, which clears the results. clearFocus then runs
                // startSearch(false) through the focus listener to restore the tab's view before
                // refreshListView reloads it.
                mSearchET.setText("");
                drugName = "";
                mSearchET.clearFocus();
                cyDrugList.clear();
                cancelSearchTV.setVisibility(View.GONE);
                hideSoftKeyboard();
                refreshListView();
                break;
            case R.id.tv_continue_search:
                // Only clears the text; focus stays in the box, and the watcher empties the result
                // list.
                mSearchET.setText("");
                drugName = "";
                break;
            case R.id.tv_gotouse:
                // Started without a result, so returning from it does not reload the partner list.
                Intent intent = new Intent();
                intent.setClass(context, NewPartnerDrugActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_startchat:
                // Request 50 makes onActivityResult reload the partner drug list on RESULT_OK.
                Intent intent1 = new Intent();
                intent1.setClass(context, NewPartnerDrugActivity.class);
                startActivityForResult(intent1, 50);
                break;
        }
    }

    private void hideSoftKeyboard() {
        // Uses the decor view's window token, so the keyboard hides whichever view holds focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //隐藏软键盘
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Only RESULT_OK replies are handled. The request code names the screen that was started: 1
     * custom price, 2 tag binding, 50 new partner drug.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1: //药品价格
                // The new price is applied to the first matching row in the common list and in the
                // catalog list, so both show it without a reload. customPrice 1 also records it as
                // the custom price, shown green; otherwise the custom price is cleared, shown red.
                String newDrugPrice = data.getStringExtra("newDrugPrice");
                String storeDrugId = data.getStringExtra("drugId");
                int customPrice = data.getIntExtra("customPrice", 0);
                if (UtilString.isNotBlank(storeDrugId) && UtilString.isNotBlank(newDrugPrice)) {
                    if (comDrugList != null && comDrugList.size() > 0) {
                        for (DrugStore drugStore : comDrugList) {
                            if (drugStore.getDrugId().equals(storeDrugId)) {
                                drugStore.setUnitPrice(Double.valueOf(newDrugPrice));
                                if (customPrice == 1) {
                                    drugStore.setCustomPrice(Double.valueOf(newDrugPrice));
                                } else {
                                    drugStore.setCustomPrice(null);
                                }
                                conDrugAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    if (cyDrugList != null && cyDrugList.size() > 0) {
                        for (DrugStore drugStore : cyDrugList) {
                            if (drugStore.getDrugId().equals(storeDrugId)) {
                                drugStore.setUnitPrice(Double.valueOf(newDrugPrice));
                                if (customPrice == 1) {
                                    drugStore.setCustomPrice(Double.valueOf(newDrugPrice));
                                } else {
                                    drugStore.setCustomPrice(null);
                                }
                                cyDrugAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
                break;
            case 2: // 绑定药品标签
                String binded = data.getStringExtra("binded");
                storeDrugId = data.getStringExtra("drugId");
                String updateCatalog = data.getStringExtra("updateCatalog");
                int tagNum = data.getIntExtra("tagNum", 0);
                // tagNum 0 means the drug kept no tag, so the efficacy filter is cleared and the
                // next common-drug load asks for all.
                if (tagNum == 0) {
                    efficacyId = "";
                    efficacyName = "";
                }
                // Reload the common list only when a tag was actually bound to a known drug.
                if (UtilString.isNotBlank(binded) && UtilString.isNotBlank(storeDrugId) && binded.equals("Y")) {
                    loadPopDrugs();
                }
                // A changed tag set means the efficacy strip itself may differ, so its tags are
                // fetched again.
                if (UtilString.isNotBlank(updateCatalog)) {
                    new getDoctorCustomDrugTagsThread().start();
                }
                break;
            case 50:
                loadPartnerDrugList();
                break;
        }
    }

    /**
     * Redraws the list the last drug reply filled: the search or catalog list in search mode or
     * off tab 2, and the recommended list on tab 2. It also closes the loading dialog that
     * selectSubCatalog opens.
     */
    @SuppressLint("NewApi")
    private void refreshCyDrugs() {
        hideLoadingDialog();
        if (searchOpt == 1) {
            cyDrugAdapter.notifyDataSetChanged();
        } else if (currentPage == 2) {
            recomDrugAdapter.notifyDataSetChanged();
        } else {
            cyDrugAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reached through message 2 after common drugs are parsed. Besides redrawing, it forces the
     * common section visible and hides the catalog and partner sections.
     */
    @SuppressLint("NewApi")
    private void refreshComDrugs() {
        catalogsLL.setVisibility(View.GONE);
        cyDrugsRL.setVisibility(View.GONE);
        comDrugRL.setVisibility(View.VISIBLE);
        partnerDrugRL.setVisibility(View.GONE);
        hideLoadingDialog();
        conDrugAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws the partner drug adapter after its list changes and closes the loading dialog.
     */
    private void refreshDoctorStoreDrugs() {
        hideLoadingDialog();
        doctorStoreAdapter.notifyDataSetChanged();
    }

    /**
     * Confirms a partner drug deletion, then fetches the list again rather than editing it
     * locally.
     */
    private void refreshAfterDel() {
        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
        loadPartnerDrugList();
    }

    /**
     * Starts a fresh fetch; the reply reaches afterGetDataSuccess through message 10.
     */
    private void loadPartnerDrugList() {
        new GetPartnerDrugListThread().start();
    }

    /**
     * Fetches special drugs matching specialTag, read when the thread runs. Like most threads
     * here, it returns right after posting a non-empty reply (message 103, parseSpecialDrugs).
     * Falling through, after an empty reply or an exception, posts 100, the load-failure toast.
     */
    private class loadSpecialDrugsThread extends Thread {
        public void run() {
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountNo", doctorAccountNo);
                param.put("drugName", specialTag != null ? specialTag : "");
                Log.e("JC drugs==", param.toString());
                String doctorStoreJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://api.drugstore.example/gateway/getJCDrugs.action",
                        param);
                if (doctorStoreJsonStr != null
                        && doctorStoreJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(103);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", doctorStoreJsonStr);
                    msg.setData(bundle);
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
     * Fetches the name list for the special tag strip; the reply goes to
     * parseSpecialDrugTagsSuccess through message 104.
     */
    private class getSpecialDrugTagsThread extends Thread {
        public void run() {
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountNo", doctorAccountNo);
                param.put("fromAccountType", "doctor");

                String doctorStoreJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://api.drugstore.example/gateway/getJCSearchTags.action",
                        param);
                if (doctorStoreJsonStr != null
                        && doctorStoreJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(104);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", doctorStoreJsonStr);
                    msg.setData(bundle);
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
     * Loads tags for the recommended strip. Replies go to parseDrugTags (109), and failures post
     * 102, which hides the common-drug tag strip.
     */
    private class getRecomDrugTagsThread extends Thread {
        public void run() {
            //获取推荐药品标签
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountNo", doctorAccountNo);
                param.put("filterStock", "1");//是否过滤为有库存的

                String doctorStoreJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://api.drugstore.example/gateway/getRecomDrugTags.action",
                        param);
                Log.e("药品标签", doctorStoreJsonStr);
                if (doctorStoreJsonStr != null
                        && doctorStoreJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(109);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", doctorStoreJsonStr);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(102);
            super.run();
        }
    }

    /**
     * Loads the doctor's efficacy tags for the common-drug strip. The reply goes to
     * parseDrugTagsSuccess (101), and a failure hides the strip (102).
     */
    private class getDoctorCustomDrugTagsThread extends Thread {
        public void run() {
            //获取常用药品标签
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountNo", doctorAccountNo);
                param.put("fromAccountType", "doctor");

                String doctorStoreJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://api.drugstore.example/gateway/getDoctorDrugEfficacyTags.action",
                        param);
                if (doctorStoreJsonStr != null
                        && doctorStoreJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(101);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", doctorStoreJsonStr);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(102);
            super.run();
        }
    }

    /**
     * Loads high-profit catalogs; the reply goes to parseHighProfitCatalogs through message 93.
     */
    private class getHighProfitCatalogsThread extends Thread {
        public void run() {
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("doctorAccountNo", doctorAccountNo);
                param.put("filterStock", "1");//是否过滤为有库存的

                String doctorStoreJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://api.drugstore.example/gateway/getHighProfitDrugCatalogs.action",
                        param);
                if (doctorStoreJsonStr != null
                        && doctorStoreJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(93);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", doctorStoreJsonStr);
                    msg.setData(bundle);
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
     * Unlike the others, it posts message 10 with whatever the call returned, null included.
     * afterGetDataSuccess returns early on an empty reply.
     */
    private class GetPartnerDrugListThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", doctorAccountNo);
                String partnerDrugs = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.drugstore.example/gateway/getDoctorPartnerDrugs.action", map);
                // 发送消息
                Message msg = handler.obtainMessage(10);
                Bundle bundle = new Bundle();
                bundle.putString("resultJsonStr", partnerDrugs);
                msg.setData(bundle);
                handler.sendMessage(msg);

            } catch (Exception e) {
                // On an exception it posts message 11 with an errorMsg entry and no resultJsonStr.
                e.printStackTrace();
                // 发送消息
                Message msg = handler.obtainMessage(11);
                Bundle bundle = new Bundle();
                bundle.putString("errorMsg", "网络异常，请稍后重试。");
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }

    }

    /**
     * Sends feedback for shortageDrugId with feedbackType. Only a non-empty reply produces a
     * message (108); a failure is only logged.
     */
    private class DrugShortageNotifyThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> param2 = new HashMap<String, String>();
                param2.put("fromAccountNo", doctorAccountNo);
                param2.put("fromAccountType", "doctor");
                param2.put("drugId", shortageDrugId);
                param2.put("feedbackType", feedbackType != null ? feedbackType : "");
                String drugShortageJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://api.drugstore.example/gateway/saveDrugShortageNotify.action",
                        param2);
                if (drugShortageJsonStr != null
                        && drugShortageJsonStr.length() > 0) {
                    // Cleared on the worker thread as soon as a reply arrives.
                    // drugShortageNotifySuccess clears it again together with feedbackType on ACK.
                    shortageDrugId = null;
                    Message msg2 = handler.obtainMessage(108);
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("resultJsonStr", drugShortageJsonStr);
                    msg2.setData(bundle2);
                    handler.sendMessage(msg2);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }

    }

    /**
     * Fetches the catalog tree and the server's default catalog; the reply goes to parseCyCatalogs
     * through message 91.
     */
    private class getCyCatalogsThread extends Thread {
        public void run() {
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("doctorAccountNo", doctorAccountNo);
                String doctorStoreJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://api.drugstore.example/gateway/getCYCatalogs.action", param);
                if (doctorStoreJsonStr != null
                        && doctorStoreJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(91);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", doctorStoreJsonStr);
                    msg.setData(bundle);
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
     * Builds the drug query from fields read at run time. Search mode sends myPageNumber and the
     * name; tab 2 sends highProfit 1, recomPageNumber and tagId; otherwise a non-blank name wins
     * over catalogId, so a typed name searches every catalog. Example: tab 0, empty box, catalogId
     * C1 and overseas 1 send pageNumber, catalogId C1 and overseas 1.
     */
    private class loadCyDrugsThread extends Thread {
        public void run() {
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("doctorAccountNo", doctorAccountNo);
                param.put("filterStock", "1");//过滤为有库存的
                param.put("fromPage", "drugStore");
                if (searchOpt == 1) {
                    param.put("pageNumber", "" + myPageNumber);
                    if (!UtilString.isBlank(drugName)) {
                        param.put("drugName", drugName);
                    }
                } else {
                    if (currentPage == 2) {
                        param.put("highProfit", "1");
                        param.put("pageNumber", "" + recomPageNumber);
                        param.put("tagId", tagId != null ? tagId : "");
                    } else {
                        param.put("pageNumber", "" + myPageNumber);
                        if (!UtilString.isBlank(drugName)) {
                            param.put("drugName", drugName);
                        } else if (!UtilString.isBlank(catalogId)) { // 搜索分类
                            param.put("catalogId", catalogId);
                        }
                    }
                    if (currentPage == 0 && overseas != null) {
                        param.put("overseas", "" + String.valueOf(overseas));
                    }
                }
                String doctorStoreJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://api.drugstore.example/gateway/getCYDrugs.action", param);
                if (doctorStoreJsonStr != null
                        && doctorStoreJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(90);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", doctorStoreJsonStr);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both are sent, so the pull spinner stops and the failure toast shows.
            handler.sendEmptyMessage(99); // 关闭加载动画
            handler.sendEmptyMessage(100);
            super.run();
        }
    }

    /**
     * drugName here is the raw box text set by loadPopDrugs, and an empty efficacyId asks for
     * every efficacy. The reply goes to afterPopDrugs through message 11.
     */
    private class loadPopDrugsThread extends Thread {
        public void run() {
            //获取常用药品
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountNo", doctorAccountNo);
                param.put("fromPage", "drugStore");
                param.put("drugName", drugName);
                param.put("efficacyId", efficacyId != null ? efficacyId : "");
                String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.drugstore.example/gateway/getDoctorCommonDrugs.action", param);
                if (jsonStr != null
                        && jsonStr.length() > 0) {
                    Log.e("医生用药===", jsonStr);
                    Message msg = handler.obtainMessage(11);
                    Bundle bundle = new Bundle();
                    bundle.putString("resultJsonStr", jsonStr);
                    msg.setData(bundle);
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
     * Adds drugId to the common drugs. Only an ACK errorCode leads to addCommonSuccess (4); any
     * other reply or error shows the failure toast.
     */
    private class addPopDrugThread extends Thread {
        public void run() {
            try {
                Map<String, String> param2 = new HashMap<String, String>();
                param2.put("fromAccountNo", doctorAccountNo);
                param2.put("drugId", drugId);
                String postJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://api.drugstore.example/gateway/addDoctorCommonDrug.action",
                        param2);
                if (postJsonStr != null
                        && postJsonStr.length() > 0) {
                    Log.e("医生用药===", postJsonStr);
                    String errorCode = new JSONObject(postJsonStr)
                            .getString("errorCode");
                    if (!Util.isEmpty(errorCode)
                            && errorCode.equals("ACK")) {
                        handler.sendEmptyMessage(4);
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
     * Removes drugId from the common drugs. An ACK leads to delCommonSuccess (5), and anything
     * else shows the failure toast, although the row has already left the list.
     */
    private class delPopDrugThread extends Thread {
        public void run() {
            try {
                Map<String, String> param2 = new HashMap<String, String>();
                param2.put("fromAccountNo", doctorAccountNo);
                param2.put("drugId", drugId);
                String postJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.drugstore.example/gateway/delDoctorCommonDrug.action", param2);
                if (postJsonStr != null && postJsonStr.length() > 0) {
                    Log.e("医生用药===", postJsonStr);
                    String errorCode = new JSONObject(postJsonStr).getString("errorCode");
                    if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                        handler.sendEmptyMessage(5);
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
     * Saves drugId to the doctor's store. It posts 14 on ACK and 100 otherwise.
     */
    private class addDoctorStoreDrugThread extends Thread {
        public void run() {
            try {
                Map<String, String> param2 = new HashMap<String, String>();
                param2.put("fromAccountNo", doctorAccountNo);
                param2.put("drugId", drugId);
                String postJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.drugstore.example/gateway/saveDoctorStoreDrugs.action", param2);
                if (postJsonStr != null && postJsonStr.length() > 0) {
                    Log.e("医生用药===", postJsonStr);
                    String errorCode = new JSONObject(postJsonStr).getString("errorCode");
                    if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                        handler.sendEmptyMessage(14);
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
     * Deletes the partner drug whose id is in drugId. Failures post nothing, so the list is not
     * refreshed.
     */
    private class delPartnerDrughread extends Thread {
        public void run() {
            try {
                Map<String, String> param2 = new HashMap<String, String>();
                param2.put("fromAccountNo", doctorAccountNo);
                param2.put("fromAccountType", "doctor");
                param2.put("partnerDrugId", drugId);
                String postJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.drugstore.example/gateway/delDoctorPartnerDrug.action", param2);
                // Only a reply whose errorCode is ACK counts as success.
                if (postJsonStr != null && postJsonStr.length() > 0
                        && "ACK".equals(new JSONObject(postJsonStr).optString("errorCode"))) {
                    handler.sendEmptyMessage(41);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Reached through message 98; redraws all three drug lists at once.
     */
    private void refreshListImg() {
        cyDrugAdapter.notifyDataSetChanged();
        conDrugAdapter.notifyDataSetChanged();
        recomDrugAdapter.notifyDataSetChanged();
    }

    /**
     * Message 99 ends the pull spinner of whichever list the current mode loads into, matching the
     * branching in refreshCyDrugs.
     */
    private void closeLoading() {
        if (searchOpt == 1) {
            cyDrugLV.onRefreshComplete();
        } else if (currentPage == 2) {
            recomDrugLV.onRefreshComplete();
        } else {
            cyDrugLV.onRefreshComplete();
        }
    }

    /**
     * Starts the query without loadCyDrugs' check for a name or catalog and without re-reading the
     * box, so drugName keeps whatever value it holds.
     */
    private void searchDrugs() {
        new loadCyDrugsThread().start();
    }


    /**
     * Redraws the grid, then fixes its height to fit every row at two columns. Exceptions during
     * measuring are logged and leave the old height.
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
     * Rebuilds the names in top1List order and re-selects the first top-level catalog with its
     * children. With an empty or null top1List the name list ends empty and top2List is left as it
     * was.
     */
    private void refreshTop1Catalogs() {
        top1NameList.clear();
        if (top1List != null && top1List.size() > 0) {
            for (DrugCatalog drugCatalog : top1List) {
                top1NameList.add(drugCatalog.getCatalogName());
            }
            selectedCatalog = top1NameList.get(0);

            ArrayList<DrugCatalog> subCatalogs = top1List.get(0).getSubCatalogs();
            top2List.clear();
            if (subCatalogs != null) {
                top2List.addAll(subCatalogs);
            }
        }
        catalogAdapter.setSelectedItem(selectedCatalog);
        catalogAdapter.notifyDataSetChanged();
        refreshTop2Catalogs();
    }

    /**
     * Dispatches worker results to activity methods on the main thread. The WeakReference lets the
     * activity be collected while threads still hold the handler, and messages arriving afterwards
     * are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<DrugStoreActivity> mActivity;

        MyHandler(DrugStoreActivity activity) {
            mActivity = new WeakReference<DrugStoreActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DrugStoreActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Codes whose bundle has resultJsonStr carry a raw server reply; bare codes are
            // signals. 99 only stops the pull spinner, and 100 shows the load-failure toast. Codes
            // not listed fall to default and are ignored.
            switch (msg.what) {
                case 1:
                    theActivity.refreshCyDrugs();
                    break;
                case 2:
                    theActivity.refreshComDrugs();
                    break;
                case 3:
                    theActivity.refreshDoctorStoreDrugs();
                    break;
                case 4:
                    theActivity.addCommonSuccess();
                    break;
                case 5:
                    theActivity.delCommonSuccess();
                    break;
                case 6: //刷新一级分类
                    theActivity.refreshTop1Catalogs();
                    break;
                case 7: //刷新二级分类
                    theActivity.refreshTop2Catalogs();
                    break;
                case 8: // 搜索药品
                    theActivity.searchDrugs();
                    break;
                case 92:
                    theActivity.refreshListView();
                    break;
                case 100: // 数据加载异常
                    theActivity.loadError();
                    break;
                case 9:
                    theActivity.loadPopDrugs();
                    break;
                case 10:
                    // Partner drug list reply from GetPartnerDrugListThread.
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 11:
                    theActivity.afterPopDrugs(msg.getData().getString("resultJsonStr"));
                    break;
                case 27: // 显示二级列表
                    theActivity.initSubCatalogs();
                    break;
                case 90:
                    theActivity.parseCyDrugs(msg.getData().getString("resultJsonStr"));
                    break;
                case 91://解析药品分类
                    theActivity.parseCyCatalogs(msg.getData().getString("resultJsonStr"));
                    break;
                case 93:
                    theActivity.parseHighProfitCatalogs(msg.getData().getString("resultJsonStr"));
                    break;
                case 98:
                    theActivity.refreshListImg();
                    break;
                case 99: //关闭进度条
                    theActivity.closeLoading();
                    break;
                case 101: // 获取医生自定义药品标签
                    theActivity.parseDrugTagsSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 102:
                    theActivity.parseDrugTagsFail();
                    break;
                case 103:
                    theActivity.parseSpecialDrugs(msg.getData().getString("resultJsonStr"));
                    break;
                case 104:
                    theActivity.parseSpecialDrugTagsSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 41: //刷新合作药
                    theActivity.refreshAfterDel();
                    break;
                case 108: //发送反馈信息成功
                    theActivity.drugShortageNotifySuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 109:
                    theActivity.parseDrugTags(msg.getData().getString("resultJsonStr"));
                    break;
                case 28:
                    // The sub-catalog index travels in the message data under 'pos'.
                    theActivity.selectSubCatalog(msg.getData().getInt("pos"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the recommended strip: a selected '全部' option first, whose empty value means all
     * tags, then one option per tag. The default is added before parsing, so a non-ACK reply still
     * leaves a strip with just '全部'. Example: tags T1 and T2 give ['全部' (selected), T1, T2], and a
     * blank tagId takes the '全部' value and stays empty.
     */
    private void parseDrugTags(String response) {
        try {
            this.newsCatalogList.clear();
            OptionVO defaultoptionVO = new OptionVO("全部", "", "", "", "");
            defaultoptionVO.setSelected("Y");
            this.newsCatalogList.add(defaultoptionVO);
            JSONObject object = new JSONObject(response);
            String errorCode = object.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONArray array = object.getJSONArray("tags");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        OptionVO optionVO = new OptionVO(o.getString("tagName"), "", o.getString("tagId"), "", "");
                        optionVO.setSelected("");
                        this.newsCatalogList.add(optionVO);
                    }
                }
                if (newsCatalogList != null && newsCatalogList.size() > 0) {
                    if (UtilString.isBlank(tagId)) {
                        tagId = newsCatalogList.get(0).getVal();
                        tagName = newsCatalogList.get(0).getName();
                    }

                }
            }
            hAdapter.notifyDataSetChanged();
            return;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSON error, and shows the failure toast.
        handler.sendEmptyMessage(100);
    }

    /**
     * On ACK the feedback fields are cleared and the server's errorMsg is shown in a one-button
     * dialog. A missing errorMsg key throws before the dialog is built, and a non-ACK reply shows
     * nothing.
     */
    private void drugShortageNotifySuccess(String response) {
        try {
            JSONObject object = new JSONObject(response);
            String errorCode = object.getString("errorCode");
            String errorMsg = object.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                shortageDrugId = null;
                feedbackType = null;
                forceDialog = new DialogMsgOpt(DrugStoreActivity.this, errorMsg, "确定", new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the confirm button closes the dialog.
                        if (v.getId() == R.id.rl_confirm_btn) {
                            forceDialog.dismiss();
                        }
                    }
                });
                forceDialog.show();
            }
            return;
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds the efficacy strip and keeps the previous efficacyId highlighted if it is still
     * among the tags. With no prior choice, '全部' is selected and efficacyId takes its empty value.
     * An empty tag array clears the filter and hides the strip, and a non-ACK or malformed reply
     * falls through to 102, which also hides it.
     */
    private void parseDrugTagsSuccess(String response) {
        try {
            JSONObject object = new JSONObject(response);
            String errorCode = object.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                comTagRL.setVisibility(View.VISIBLE);
                comTagList.clear();
                JSONArray array = object.getJSONArray("data");
                if (array != null && array.length() > 0) {
                    OptionVO defaultoptionVO = new OptionVO("全部", "", "", "", "");
                    if (UtilString.isBlank(efficacyId)) {
                        defaultoptionVO.setSelected("Y");
                    }
                    comTagList.add(defaultoptionVO);
                    // 常用的用药
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        OptionVO optionVO = new OptionVO(o.getString("name"), "", o.getString("efficacyId"), "", "");
                        // Example: with efficacyId E2 and tags E1 and E2, only E2 is marked; '全部'
                        // stays unmarked because efficacyId is not blank.
                        if (UtilString.isNotBlank(efficacyId) && efficacyId.equals(o.getString("efficacyId"))) {
                            optionVO.setSelected("Y");
                        }
                        comTagList.add(optionVO);
                    }
                    if (comTagList != null && comTagList.size() > 0) {
                        if (UtilString.isBlank(efficacyId)) {
                            efficacyId = comTagList.get(0).getVal();
                            efficacyName = comTagList.get(0).getName();
                        }
                    }
                } else {
                    efficacyId = "";
                    efficacyName = "";
                }
                comTagAdapter.notifyDataSetChanged();
                if (comTagList.size() <= 0) {
                    comTagRL.setVisibility(View.GONE);
                } else {
                    comTagRL.setVisibility(View.VISIBLE);
                }
                return;
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(102);
    }

    /**
     * Reached through message 102 when the efficacy tags cannot be used.
     */
    private void parseDrugTagsFail() {
        comTagRL.setVisibility(View.GONE);
    }

    /**
     * Replaces the recommended strip with high-profit catalogs and selects the first one.
     * newsCatalogId keeps an earlier value and only takes the first entry when blank.
     */
    private void parseHighProfitCatalogs(String response) {
        try {
            JSONObject object = new JSONObject(response);
            String errorCode = object.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                newsCatalogList.clear();
                JSONArray array = object.getJSONArray("catalogs");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    OptionVO optionVO = new OptionVO(o.getString("catalogName"), "", o.getString("catalogId"), "", "");
                    if (i == 0) {
                        optionVO.setSelected("Y");
                    } else {
                        optionVO.setSelected("");
                    }
                    this.newsCatalogList.add(optionVO);
                }
                hAdapter.notifyDataSetChanged();
                if (newsCatalogList != null && newsCatalogList.size() > 0) {
                    if (UtilString.isBlank(newsCatalogId)) {
                        newsCatalogId = newsCatalogList.get(0).getVal();
                        newsCatalogName = newsCatalogList.get(0).getName();
                    }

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
     * Shared failure path for message 100: closes the loading dialog and shows a short toast.
     */
    private void loadError() {
        hideLoadingDialog();
        Toast.makeText(context, "数据加载失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks drugId common in the catalog and recommended lists, and appends that same row object
     * to comDrugList unless it is already there. When the drug is in both lists, the recommended
     * row is the one appended, since that loop runs last. A blank drugId leaves every list
     * untouched.
     */
    private void addCommonSuccess() {
        hideLoadingDialog();
        if (Util.isEmpty(drugId)) {
            return;
        }
        DrugStore curStore = null;
        for (DrugStore drugStore : cyDrugList) {
            if (drugStore.getDrugId().equals(drugId)) {
                drugStore.setCommon(1);
                curStore = drugStore;
                break;
            }
        }

        for (DrugStore drugStore : recomDrugList) {
            if (drugStore.getDrugId().equals(drugId)) {
                drugStore.setCommon(1);
                curStore = drugStore;
                break;
            }
        }
        boolean isCommon = false;
        for (DrugStore drugStore : comDrugList) {
            if (drugStore.getDrugId().equals(drugId)) {
                isCommon = true;
                break;
            }
        }
        if (!isCommon && curStore != null) {
            comDrugList.add(curStore);
        }
        // Cleared after use; another success message now finds it blank and changes nothing.
        drugId = null;
        if (currentPage == 2) {
            recomDrugAdapter.notifyDataSetChanged();
        } else {
            cyDrugAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the common mark on every matching row; without a break, duplicate rows are all
     * updated. comDrugList itself was already trimmed by the swipe handler.
     */
    private void delCommonSuccess() {
        hideLoadingDialog();
        if (Util.isEmpty(drugId)) {
            return;
        }
        for (DrugStore drugStore : cyDrugList) {
            if (drugStore.getDrugId().equals(drugId)) {
                drugStore.setCommon(0);
            }
        }

        for (DrugStore drugStore : recomDrugList) {
            if (drugStore.getDrugId().equals(drugId)) {
                drugStore.setCommon(0);
            }
        }
        drugId = null;
        conDrugAdapter.notifyDataSetChanged();
        recomDrugAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the first tab's arrow icon, shows the current tab's section and loads its data. Tab 0
     * loads only what is missing, while tabs 1 to 3 fetch again on every call.
     */
    private void refreshListView() {
        if (currentPage == 0) {
            if (showCatalog == 1) {
                menuIcon1.setImageResource(R.drawable.icon_jiantoulan3x);
            } else {
                menuIcon1.setImageResource(R.drawable.icon_jiantou_xiangxia);
            }
        } else {
            menuIcon1.setImageResource(R.drawable.icon_jiantouhui3x);
        }
        if (currentPage == 0) {
            comDrugRL.setVisibility(View.GONE);
            recomDrugRL.setVisibility(View.GONE);
            specialDrugRL.setVisibility(View.GONE);
            // Tab 0 cannot list drugs without a catalog, so a blank catalogId forces the picker.
            if (UtilString.isBlank(catalogId)) {
                showCatalog = 1;
            }
            if (showCatalog == 1) {
                catalogsLL.setVisibility(View.VISIBLE);
                cyDrugsRL.setVisibility(View.GONE);
                subCatalogsRL.setVisibility(View.GONE);
                // Catalogs are fetched only if none have arrived yet; otherwise the picker is just
                // redrawn.
                if (top1List.size() <= 0) {
                    loadCyCatalogs();
                } else {
                    catalogAdapter.notifyDataSetChanged();
                }
            } else {
                catalogsLL.setVisibility(View.GONE);
                cyDrugsRL.setVisibility(View.VISIBLE);
                subCatalogsRL.setVisibility(View.VISIBLE);
                // An empty list triggers a load, and a filled one is only redrawn, so returning to
                // the tab keeps the pages already fetched.
                if (cyDrugList.size() <= 0) {
                    loadCyDrugs();
                } else {
                    cyDrugAdapter.notifyDataSetChanged();
                }
            }
        } else if (currentPage == 1) {
            catalogsLL.setVisibility(View.GONE);
            cyDrugsRL.setVisibility(View.GONE);
            comDrugRL.setVisibility(View.VISIBLE);
            recomDrugRL.setVisibility(View.GONE);
            specialDrugRL.setVisibility(View.GONE);
            // Tabs 1 to 3 reload on every switch, so their lists always reflect the server.
            loadPopDrugs();
        } else if (currentPage == 2) {
            catalogsLL.setVisibility(View.GONE);
            cyDrugsRL.setVisibility(View.GONE);
            comDrugRL.setVisibility(View.GONE);
            recomDrugRL.setVisibility(View.VISIBLE);
            specialDrugRL.setVisibility(View.GONE);
            loadCyDrugs();
        } else if (currentPage == 3) {
            catalogsLL.setVisibility(View.GONE);
            cyDrugsRL.setVisibility(View.GONE);
            comDrugRL.setVisibility(View.GONE);
            recomDrugRL.setVisibility(View.GONE);
            specialDrugRL.setVisibility(View.VISIBLE);
            new loadSpecialDrugsThread().start();
        }

    }

    /**
     * Highlights the label and underline whose index equals currentPage and resets the rest, then
     * shows and loads that tab.
     */
    private void changeMenu() {
        int titleName_green = getResources().getColor(R.color.green_default); //选中
        int titleName_color = getResources().getColor(R.color.news_title_color); //未选中
        for (int i = 0; i < menuTextList.size(); i++) {
            TextView radioButton = menuTextList.get(i);
            if (i == currentPage) {
                radioButton.setTextColor(titleName_green);
            } else {
                radioButton.setTextColor(titleName_color);
            }
        }
        for (int i = 0; i < radioLineList.size(); i++) {
            View view = radioLineList.get(i);
            if (i == currentPage) {
                view.setBackgroundColor(titleName_green);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        refreshListView();
    }

    /**
     * Reads the raw box text, untrimmed and in its original case, as the common-drug name filter.
     */
    private void loadPopDrugs() {
        drugName = mSearchET.getText().toString();
        new loadPopDrugsThread().start();
    }

    /**
     * On ACK, replaces comDrugList with the parsed rows, dropping rows genDrugStore rejects, then
     * posts message 2 to show and redraw the section. Any exception ends the method with no toast.
     */
    private void afterPopDrugs(String response) {
        try {
            JSONObject object = new JSONObject(response);
            String errorCode = object.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONArray array = object.getJSONArray("drugs");
                comDrugList.clear();
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        DrugStore drugStore = genDrugStore(o);
                        if (drugStore != null) {
                            comDrugList.add(drugStore);
                        }
                    }
                }
                handler.sendEmptyMessage(2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-reads the box as raw text, replacing the upper-cased value the watcher stored. Without a
     * name or a catalog there is nothing to query, so only a toast asking to choose a category is
     * shown.
     */
    private void loadCyDrugs() {
        drugName = mSearchET.getText().toString();
        if (UtilString.isBlank(drugName) && UtilString.isBlank(catalogId)) {
            Toast.makeText(context, "请选择药品分类", Toast.LENGTH_SHORT).show();
            return;
        } else {
            searchDrugs();
        }
    }

    /**
     * Maps one drug JSON object to a DrugStore. name and drugId are required: if either is
     * missing, or an unguarded numeric field is not a number, the JSONException makes it return
     * null and the caller skips the row. Optional fields are copied only when present.
     */
    private DrugStore genDrugStore(JSONObject o) {
        try {
            DrugStore drugStore = new DrugStore();
            drugStore.setName(o.getString("name"));
            drugStore.setDrugId(o.getString("drugId"));
            if (o.has("spec")) {
                drugStore.setSpec(o.getString("spec"));
            }
            if (o.has("unit")) {
                drugStore.setUnit(o.getString("unit"));
            }
            if (o.has("manufacturerName")) {
                // supplier overrides manufacturerName when both are present.
                drugStore.setSupplier(o.getString("manufacturerName"));
            }
            if (o.has("supplier")) {
                drugStore.setSupplier(o.getString("supplier"));
            }
            if (o.has("overseas")) {
                drugStore.setOverseas(o.getInt("overseas"));
            }
            if (o.has("highProfit")) {
                drugStore.setHighProfit(o.getInt("highProfit"));
            }
            if (o.has("unitPrice")) {
                // A non-numeric unitPrice becomes 0 instead of dropping the row.
                try {
                    drugStore.setUnitPrice(o.getDouble("unitPrice"));
                } catch (Exception e) {
                    drugStore.setUnitPrice(0d);
                }
            }
            if (o.has("pic")) {
                drugStore.setPic(o.getString("pic"));
            }
            if (o.has("indications")) {
                drugStore.setIndications(o.getString("indications"));
            }
            if (o.has("efficacyTag")) {
                drugStore.setEfficacyTag(o.getInt("efficacyTag"));
            }
            // A non-numeric common value becomes 0, meaning not yet a common drug.
            if (o.has("common")) {
                try {
                    drugStore.setCommon(o.getInt("common"));
                } catch (Exception e) {
                    drugStore.setCommon(0);
                }
            }
            if (o.has("par")) {
                drugStore.setPar(o.getInt("par"));
            }
            if (o.has("commissionNewStarV2")) {
                drugStore.setStarV2(o.getDouble("commissionNewStarV2"));
            }
            // Missing or unreadable becomes 0, so this field is never null.
            if (o.has("inDoctorStore")) {
                try {
                    drugStore.setInDoctorStore(o.getInt("inDoctorStore"));
                } catch (Exception e) {
                    drugStore.setInDoctorStore(0);
                }
            } else {
                drugStore.setInDoctorStore(0);
            }
            // commission is null when absent but 0 when present and unreadable, so the two cases
            // stay distinct.
            if (o.has("commission")) {
                try {
                    drugStore.setCommission(o.getDouble("commission"));
                } catch (Exception e) {
                    drugStore.setCommission(0d);
                }
            } else {
                drugStore.setCommission(null);
            }

            if (o.has("commissionLab")) {
                drugStore.setCommissionLab(o.getString("commissionLab"));
            } else {
                drugStore.setCommissionLab("");
            }
            // Absent means allowed: the default of 1 shows the custom-price button unless the
            // server sends 0.
            if (o.has("availCustomPrice")) {
                drugStore.setAvailCustomPrice(o.getInt("availCustomPrice"));
            } else {
                drugStore.setAvailCustomPrice(1);
            }
            if (o.has("commissionNewStarV2")) {
                drugStore.setStarV2(o.getDouble("commissionNewStarV2"));
            }
            if (o.has("platformPrice")) {
                drugStore.setPlatformPrice(o.getDouble("platformPrice"));
            }
            if (o.has("customPrice")) {
                drugStore.setCustomPrice(o.getDouble("customPrice"));
            }
            if (o.has("clinicPrice")) {
                drugStore.setClinicPrice(o.getDouble("clinicPrice"));
            }
            if (o.has("bidPrice")) {
                drugStore.setBidPrice(o.getDouble("bidPrice"));
            }
            if (o.has("discounted")) {
                drugStore.setDiscounted(o.getInt("discounted"));
            }
            if (o.has("discountRate")) {
                drugStore.setDiscountRate(o.getDouble("discountRate"));
            }
            if (o.has("discountQty")) {
                drugStore.setDiscountQty(o.getInt("discountQty"));
            }
            return drugStore;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Resolves the stored path through parseAnanUrl and loads it with Glide: a 20%-size thumbnail
     * first, then the full image, cached on disk in both source and resized forms, with the
     * default drug icon shown while loading.
     */
    private void downloadPic(ImageView imageView, String picPath) {
        String url = MyApplication.getInstance().parseAnanUrl(picPath);
        Glide.with(context)
                .load(url)
                .thumbnail(0.2f)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.drug_list_default)
                .into(imageView);
    }

    /**
     * Row buttons from the adapters arrive here. Each carries its drug id as the view tag, which
     * is copied to the drugId field before acting.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // These only record the drug; no action follows.
            case R.id.ll_more_price:
            case R.id.rl_manufacturer:
            case R.id.rl_spec:
                drugId = (String) v.getTag();
                break;
            // Both open the custom-price screen, which the row's availCustomPrice gates.
            case R.id.rl_add_doctor_store_drug:
            case R.id.rl_custom_price:
                drugId = (String) v.getTag();
                gotoDoctorDrugPriceView(drugId);
                break;
            case R.id.rl_drug_tag:
                drugId = (String) v.getTag();
                gotoBindDrugTag();
                break;
            // Toggles the feedback panel of this row and closes any other open one.
            case R.id.rl_more_menu:
                drugId = (String) v.getTag();
                showFeedbackMenu(drugId, false);
                break;
            case R.id.tv_add_common:
                // A row without an id starts no request.
                drugId = (String) v.getTag();
                if (!Util.isEmpty(drugId)) {
                    new addPopDrugThread().start();
                }
                break;
            case R.id.tv_high_price: {
                drugId = (String) v.getTag();
                // The feedback panel is stored on the button under the ll_more_menu key, so it can
                // be closed before the request starts.
                LinearLayout menuLL = (LinearLayout) v.getTag(R.id.ll_more_menu);
                if (menuLL != null) {
                    menuLL.setVisibility(View.GONE);
                }
                feedbackType = "highPrice";
                drugShortageNotify(drugId);
                break;
            }
            case R.id.tv_info_error: {
                drugId = (String) v.getTag();
                LinearLayout menuLL = (LinearLayout) v.getTag(R.id.ll_more_menu);
                if (menuLL != null) {
                    menuLL.setVisibility(View.GONE);
                }
                feedbackType = "infoError";
                drugShortageNotify(drugId);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets the field the thread reads. feedbackType must already be set by the caller, as onClick
     * does.
     */
    private void drugShortageNotify(String shortageDrugId) {
        this.shortageDrugId = shortageDrugId;
        new DrugShortageNotifyThread().start();
    }

    // 显示或隐藏指定药品的反馈菜单
    private void showFeedbackMenu(String drugId, boolean hideAll) {
        // Only tabs 0 to 2 have feedback menus; on tab 3 the call does nothing. The toggle runs on
        // the current tab's list, and the matching adapter redraws.
        if (currentPage == 0) {
            initFeedbackList(drugId, cyDrugList, hideAll);
            cyDrugAdapter.notifyDataSetChanged();
        } else if (currentPage == 1) {
            initFeedbackList(drugId, comDrugList, hideAll);
            conDrugAdapter.notifyDataSetChanged();
        } else if (currentPage == 2) {
            initFeedbackList(drugId, recomDrugList, hideAll);
            recomDrugAdapter.notifyDataSetChanged();
        }
    }

    /**
     * At most one row's panel stays open. The matching row toggles between 1 and null, and every
     * other row is reset. Example: with A open, tapping B's button closes A and opens B; tapping B
     * again closes it.
     */
    private void initFeedbackList(String drugId, List<DrugStore> list, boolean hideAll) {
        if (hideAll) {
            for (DrugStore drugStore : list) {
                drugStore.setShowFeedback(null);
            }
        } else {
            for (DrugStore drugStore : list) {
                if (drugStore.getDrugId().equals(drugId)) {
                    if (drugStore.getShowFeedback() != null && drugStore.getShowFeedback() == 1) {
                        drugStore.setShowFeedback(null);
                    } else {
                        drugStore.setShowFeedback(1);
                    }
                } else {
                    drugStore.setShowFeedback(null);
                }
            }
        }
    }

    /**
     * The tag-binding screen returns as request 2, which may reload the common drugs and the
     * efficacy strip.
     */
    private void gotoBindDrugTag() {
        if (UtilString.isBlank(drugId)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, DrugTagBindingActivity.class);
        intent.putExtra("drugId", drugId);
        startActivityForResult(intent, 2);
    }

    /**
     * Looks for the row in the common, then the catalog, then the recommended list, first match
     * winning. It opens the price editor only when that row allows a custom price, and the result
     * returns as request 1.
     */
    private void gotoDoctorDrugPriceView(String storeDrugId) {
        if (UtilString.isBlank(storeDrugId)) {
            return;
        }
        DrugStore curStore = null;
        for (DrugStore drugStore : comDrugList) {
            if (drugStore.getDrugId().equals(storeDrugId)) {
                curStore = drugStore;
                break;
            }
        }
        if (curStore == null) {
            for (DrugStore drugStore : cyDrugList) {
                if (drugStore.getDrugId().equals(storeDrugId)) {
                    curStore = drugStore;
                    break;
                }
            }
        }
        if (curStore == null) {
            for (DrugStore drugStore : recomDrugList) {
                if (drugStore.getDrugId().equals(storeDrugId)) {
                    curStore = drugStore;
                    break;
                }
            }
        }
        if (curStore != null && curStore.getAvailCustomPrice() != null && curStore.getAvailCustomPrice() == 1) {
            Intent intent = new Intent();
            intent.setClass(context, DoctorDrugCustomPriceActivity.class);
            intent.putExtra("drugId", storeDrugId);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Row adapter for the catalog or search list and for the recommended list. It wraps the list
     * instance passed in, so callers mutate that list and then call notifyDataSetChanged.
     */
    private class StoreListAdater extends BaseAdapter {
        private LayoutInflater inflater;
        private Context mContext;
        private List<DrugStore> mList;
        private Integer privateClinic;
        /**
         * Whether rows may show the recommendation badge for high-profit drugs.
         */
        boolean showRecom;

        StoreListAdater(Context context, List<DrugStore> drugCatalogs, Integer privateClinic, boolean showRecom) {
            inflater = LayoutInflater.from(context);
            mList = drugCatalogs;
            mContext = context;
            this.privateClinic = privateClinic;
            this.showRecom = showRecom;
        }

        @Override
        public int getCount() {
            // A null list counts as empty rather than failing.
            if (mList != null) {
                return mList.size();
            }
            return 0;
        }

        @Override
        public DrugStore getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A single view type, so any recycled row can be reused for any drug.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int arg0) {
            return 1;
        }

        /**
         * Inflates only when no recycled view is offered, and looks the child views up on every
         * call. Each field must be set on every bind, because a recycled row keeps the previous
         * drug's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DrugStore drugStore = mList.get(position);
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.adapter_item_drug_store_with_add, null);
            } else {
                view = convertView;
            }
            ImageView ivIcon = view.findViewById(R.id.iv_member_icon);
            TextView tvName = view.findViewById(R.id.tv_member_name);
            TextView tvManu = view.findViewById(R.id.tv_manufacturer);
            TextView tvSpec = view.findViewById(R.id.tv_spec);

            TextView tvPrice = view.findViewById(R.id.tv_price);
            TextView tvCommonTips = view.findViewById(R.id.tv_common_tips);
            RelativeLayout commonRL = view.findViewById(R.id.rl_common_drug);
            RelativeLayout addCommonRL = view.findViewById(R.id.tv_add_common);
            TextView tvCustoPrice = view.findViewById(R.id.tv_add_doctor_store_drug);
            TextView tvIndications = view.findViewById(R.id.tv_indications);
            RelativeLayout indicationsRL = view.findViewById(R.id.rl_indications);
            TextView tvOverseas = view.findViewById(R.id.tv_overseas);
            RelativeLayout rlHFeedback = view.findViewById(R.id.rl_more_menu);
            LinearLayout llHFeedback = view.findViewById(R.id.ll_more_menu);
            TextView tvInfoError = view.findViewById(R.id.tv_info_error);
            TextView tvHighPrice = view.findViewById(R.id.tv_high_price);
            RelativeLayout customRL = view.findViewById(R.id.rl_add_doctor_store_drug);

            LinearLayout priceInfoLL = view.findViewById(R.id.ll_more_price);
            ImageView priceMoreIV = view.findViewById(R.id.iv_price_more);
            TextView tvCommission = view.findViewById(R.id.tv_commission);
            TextView oriPriceTV = view.findViewById(R.id.tv_ori_price);
            TextView discountTV = view.findViewById(R.id.tv_discount);
            TextView clinicPriceTV = view.findViewById(R.id.tv_clinic_price);
            LinearLayout discountLL = view.findViewById(R.id.ll_discount);

            ImageView star1IV = view.findViewById(R.id.iv_star1);
            ImageView star2IV = view.findViewById(R.id.iv_star2);
            ImageView star3IV = view.findViewById(R.id.iv_star3);
            ImageView star4IV = view.findViewById(R.id.iv_star4);
            ImageView star5IV = view.findViewById(R.id.iv_star5);
            LinearLayout starsLL = view.findViewById(R.id.ll_stars);
            RelativeLayout recommRL = view.findViewById(R.id.rl_recomm_drug);


            if (drugStore != null) {
                downloadPic(ivIcon, drugStore.getPic());
                // Tags carry the drug id so the activity's onClick knows which row was tapped.
                addCommonRL.setTag(drugStore.getDrugId());
                addCommonRL.setOnClickListener(DrugStoreActivity.this);
                customRL.setTag(drugStore.getDrugId());
                customRL.setOnClickListener(DrugStoreActivity.this);
                if (UtilString.isNotBlank(drugStore.getIndications())) {
                    indicationsRL.setVisibility(View.VISIBLE);
                    tvIndications.setText(drugStore.getIndications());
                } else {
                    indicationsRL.setVisibility(View.GONE);
                }

                if (tvOverseas != null) {
                    if (drugStore.getOverseas() != null && drugStore.getOverseas() == 1) {
                        tvOverseas.setVisibility(View.VISIBLE);
                    } else {
                        tvOverseas.setVisibility(View.GONE);
                    }
                }
                // The badge is only touched when showRecom is set, so the recommended list keeps
                // the layout's default visibility.
                if (showRecom && recommRL != null) {
                    if (drugStore.getHighProfit() != null && drugStore.getHighProfit() == 1) {
                        recommRL.setVisibility(View.VISIBLE);
                    } else {
                        recommRL.setVisibility(View.GONE);
                    }
                }

                if (rlHFeedback != null) {
                    rlHFeedback.setTag(drugStore.getDrugId());
                    rlHFeedback.setOnClickListener(DrugStoreActivity.this);
                    // The panel is attached to each button under the ll_more_menu key, so onClick
                    // can hide it directly.
                    rlHFeedback.setTag(R.id.ll_more_menu, llHFeedback);
                    llHFeedback.setTag(drugStore.getDrugId());
                    llHFeedback.setOnClickListener(DrugStoreActivity.this);
                    tvInfoError.setTag(drugStore.getDrugId());
                    tvInfoError.setOnClickListener(DrugStoreActivity.this);
                    tvInfoError.setTag(R.id.ll_more_menu, llHFeedback);
                    tvHighPrice.setTag(drugStore.getDrugId());
                    tvHighPrice.setOnClickListener(DrugStoreActivity.this);
                    tvHighPrice.setTag(R.id.ll_more_menu, llHFeedback);
                    // Visibility follows the row's showFeedback flag, which initFeedbackList keeps
                    // at most one row set to 1.
                    if (drugStore.getShowFeedback() != null && drugStore.getShowFeedback() == 1) {
                        llHFeedback.setVisibility(View.VISIBLE);
                    } else {
                        llHFeedback.setVisibility(View.GONE);
                    }
                }
                tvName.setText(drugStore.getName());
                // par 1 gets the custom font colour for the name; every other value gets the
                // default green.
                if (drugStore.getPar() != null && drugStore.getPar() == 1) {
                    tvName.setTextColor(getResources().getColor(R.color.custom_font_color));
                } else {
                    tvName.setTextColor(getResources().getColor(R.color.green_default));
                }
                // Spec and unit are joined by '/'; a null unit leaves the part after '/' empty.
                tvSpec.setText(drugStore.getSpec() + "/" + (drugStore.getUnit() != null ? drugStore.getUnit() : ""));
                String supplier = drugStore.getSupplier();
                if (supplier == null) {
                    supplier = "";
                }
                if (supplier.length() > 30) {
                    supplier = supplier.substring(0, 30) + "...";
                }
                tvManu.setText(drugStore.getSupplier());
                // Drops a trailing '.0': 12.0 shows as ¥12, while 12.5 stays ¥12.5.
                String unitPrice = "" + drugStore.getUnitPrice();
                if (unitPrice != null && unitPrice.endsWith(".0")) {
                    unitPrice = unitPrice.substring(0, unitPrice.indexOf(".0"));
                }
                tvPrice.setText("¥" + unitPrice);
                // Green marks a doctor-set custom price, and red the standard price.
                if (drugStore.getCustomPrice() != null) {
                    tvPrice.setTextColor(mContext.getResources().getColor(R.color.green_default));
                } else {
                    tvPrice.setTextColor(mContext.getResources().getColor(R.color.news_lucky_red));
                }
                // Larger point sizes apply only when the account's big-font flag is 1.
                if (sharedata.getInt("show_big_font_" + doctorAccountNo, 0) == 1) {
                    tvName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18f);
                    tvSpec.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16f);
                    tvManu.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16f);
                    tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16f);
                }

                clinicPriceTV.setVisibility(View.GONE);
                // With privateClinic 1, a non-positive sale price is blanked and the purchase
                // price shown. Otherwise a discounted row shows the platform price struck through
                // and the rate times ten. Example: rate 0.8, quantity 2 and unit 盒 give '8.0折
                // 限2盒'.
                if (privateClinic == 1) {
                    if (drugStore.getUnitPrice() <= 0) {
                        tvPrice.setText("");
                    }
                    clinicPriceTV.setText("采购价:" + drugStore.getClinicPrice() + "元");
                    clinicPriceTV.setVisibility(View.VISIBLE);
                } else if (drugStore.getDiscounted() != null && drugStore.getDiscounted() == 1) {
                    String oriPrice = "" + drugStore.getPlatformPrice();
                    if (oriPrice != null && oriPrice.endsWith(".0")) {
                        oriPrice = oriPrice.substring(0, oriPrice.indexOf(".0"));
                    }
                    oriPriceTV.setText("¥" + oriPrice);
                    oriPriceTV.setVisibility(View.VISIBLE);
                    oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    discountTV.setText(drugStore.getDiscountRate() * 10 + "折 限" + drugStore.getDiscountQty() + drugStore.getUnit());
                    discountTV.setVisibility(View.VISIBLE);
                    discountLL.setVisibility(View.VISIBLE);
                } else {
                    discountLL.setVisibility(View.GONE);
                }
                // Commission is hidden and emptied on every bind.
                tvCommission.setText("");
                tvCommission.setVisibility(View.GONE);
                customRL.setVisibility(View.GONE);
                // The custom-price button needs both the doctor's changePrice switch and the row's
                // availCustomPrice set to 1.
                if (changePrice != null && changePrice == 1) {
                    if (drugStore.getAvailCustomPrice() != null && drugStore.getAvailCustomPrice() == 1) {
                        customRL.setVisibility(View.VISIBLE);
                    } else {
                        customRL.setVisibility(View.GONE);
                    }
                }
                // A null common value is treated as 0, which shows the '加入常用药' (add to common)
                // button.
                Integer common = drugStore.getCommon();
                if (common == null) {
                    common = 0;
                }
                if (common == 1) {
                    tvCommonTips.setVisibility(View.GONE);
                    commonRL.setVisibility(View.VISIBLE);
                } else {
                    tvCommonTips.setVisibility(View.VISIBLE);
                    commonRL.setVisibility(View.GONE);
                    addCommonRL.setBackgroundColor(mContext.getResources().getColor(R.color.green_default));
                    tvCommonTips.setText("加入常用药");
                }

                // The rating is capped at 5 and split into whole stars r and a fraction halfV2.
                // Example: 3.5 gives r 3 and 0.5, so stars 1 to 3 are full, star 4 is half and
                // star 5 is hidden; 4.0 hides star 5. For r 1 a half star needs a fraction of at
                // least 0.5, and for other r any fraction above 0 shows it.
                Double fullStar = drugStore.getStarV2();
                Double halfV2 = 0.0;

                if (fullStar == null) {
                    fullStar = 0.0;
                }
                if (fullStar > 5.0) {
                    fullStar = 5.0;
                }
                Integer r = fullStar.intValue();
                halfV2 = fullStar - r * 1.0d;
                if (fullStar == null) {
                    fullStar = 0.0;
                    r = fullStar.intValue();
                }

                if (r >= 0) {
                    starsLL.setVisibility(View.VISIBLE);
                    // All icons are reset to full first, because a recycled row may still show a
                    // half star.
                    star5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    if (r == 5) {
                        star5IV.setVisibility(View.VISIBLE);
                        star4IV.setVisibility(View.VISIBLE);
                        star3IV.setVisibility(View.VISIBLE);
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (r == 4) {
                        star5IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            star5IV.setVisibility(View.INVISIBLE);
                        } else {
                            star5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star5IV.setVisibility(View.VISIBLE);
                        }
                        star4IV.setVisibility(View.VISIBLE);
                        star3IV.setVisibility(View.VISIBLE);
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (r == 3) {
                        star5IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            star4IV.setVisibility(View.INVISIBLE);
                        } else {
                            star4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star4IV.setVisibility(View.VISIBLE);
                        }
                        star3IV.setVisibility(View.VISIBLE);
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (r == 2) {
                        star5IV.setVisibility(View.INVISIBLE);
                        star4IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            star3IV.setVisibility(View.INVISIBLE);
                        } else {
                            star3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star3IV.setVisibility(View.VISIBLE);
                        }
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (r == 1) {
                        star5IV.setVisibility(View.INVISIBLE);
                        star4IV.setVisibility(View.INVISIBLE);
                        star3IV.setVisibility(View.INVISIBLE);
                        if (halfV2 < 0.5) {
                            star2IV.setVisibility(View.INVISIBLE);
                            star1IV.setVisibility(View.VISIBLE);
                        } else {
                            star2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star2IV.setVisibility(View.VISIBLE);
                            star1IV.setVisibility(View.VISIBLE);
                        }
                    } else if (r == 0) {
                        star5IV.setVisibility(View.INVISIBLE);
                        star4IV.setVisibility(View.INVISIBLE);
                        star3IV.setVisibility(View.INVISIBLE);
                        star2IV.setVisibility(View.INVISIBLE);
                        // A rating of exactly 0 hides the whole block, while 0.3 shows one half
                        // star.
                        if (halfV2 <= 0) {
                            starsLL.setVisibility(View.GONE);
                        } else {
                            star1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star1IV.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    starsLL.setVisibility(View.GONE);
                }
            }
            return view;
        }
    }

    /**
     * Swipe-to-delete rows for the common drugs. A ViewHolder keeps the child lookups to once per
     * inflated view.
     */
    public class CommonListAdapter extends BaseAdapter {
        private List<DrugStore> mData;
        private onRightItemClickListener mListener;
        private Integer privateClinic;

        public CommonListAdapter(List<DrugStore> data, Integer privateClinic) {
            this.mData = data;
            this.privateClinic = privateClinic;
        }

        @Override
        public int getCount() {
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
         * The activity sets this in onCreate; the listener receives the tapped pane and the row
         * position.
         */
        public void setRightItemClickListener(onRightItemClickListener listener) {
            mListener = listener;
        }

        // ViewHolder对象，用于缓存listView条目item的所有子控件
        private class ViewHolder {
            ImageView ivIcon;
            TextView tvName, tvManu, tvSpec, drugTagTV, oriPriceTV, discountTV, clinicPriceTV, doctorStoreTips, highPriceTV, inforErrorTV;
            TextView tvPrice, tvCommission;
            ImageView start1IV, start2IV, start3IV, start4IV, start5IV;
            LinearLayout starsLL, discountDetailLL;
            RelativeLayout item_left, item_right, discountRL, drugTagRL, doctorStoreAddRL, moreMenuBtnRL, manuRL, specRL;
            TextView overseasTV;
            LinearLayout menuLL;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(parent.getContext(), R.layout.adapter_item_drug_store_foredit, null);
                holder.ivIcon = convertView.findViewById(R.id.iv_member_icon);
                holder.tvName = convertView.findViewById(R.id.tv_member_name);
                holder.tvManu = convertView.findViewById(R.id.tv_manufacturer);
                holder.tvSpec = convertView.findViewById(R.id.tv_spec);
                holder.tvPrice = convertView.findViewById(R.id.tv_price);
                holder.tvCommission = convertView.findViewById(R.id.tv_commission);
                holder.item_left = convertView.findViewById(R.id.item_left);
                holder.item_right = (RelativeLayout) convertView.findViewById(R.id.item_right);
                holder.doctorStoreTips = (TextView) convertView.findViewById(R.id.tv_add_doctor_store_drug);
                holder.doctorStoreAddRL = (RelativeLayout) convertView.findViewById(R.id.rl_custom_price);

                holder.start1IV = convertView.findViewById(R.id.iv_star1);
                holder.start2IV = (ImageView) convertView.findViewById(R.id.iv_star2);
                holder.start3IV = (ImageView) convertView.findViewById(R.id.iv_star3);
                holder.start4IV = (ImageView) convertView.findViewById(R.id.iv_star4);
                holder.start5IV = (ImageView) convertView.findViewById(R.id.iv_star5);
                holder.starsLL = convertView.findViewById(R.id.ll_stars);
                //折扣
                holder.discountRL = (RelativeLayout) convertView.findViewById(R.id.rl_discount);
                holder.discountDetailLL = (LinearLayout) convertView.findViewById(R.id.ll_discount);

                holder.specRL = (RelativeLayout) convertView.findViewById(R.id.rl_spec);
                holder.manuRL = (RelativeLayout) convertView.findViewById(R.id.rl_manufacturer);

                holder.drugTagRL = (RelativeLayout) convertView.findViewById(R.id.rl_drug_tag);
                holder.drugTagTV = (TextView) convertView.findViewById(R.id.tv_drug_tag);
                holder.oriPriceTV = convertView.findViewById(R.id.tv_ori_price);
                holder.discountTV = convertView.findViewById(R.id.tv_discount);
                holder.clinicPriceTV = convertView.findViewById(R.id.tv_clinic_price);

                holder.overseasTV = convertView.findViewById(R.id.tv_overseas);
                holder.inforErrorTV = (TextView) convertView.findViewById(R.id.tv_info_error);
                holder.highPriceTV = (TextView) convertView.findViewById(R.id.tv_high_price);
                holder.moreMenuBtnRL = (RelativeLayout) convertView.findViewById(R.id.rl_more_menu);
                holder.menuLL = convertView.findViewById(R.id.ll_more_menu);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The content fills the row, and the delete pane is fixed at 130 px wide.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_left.setLayoutParams(params); //使侧滑菜单的高度设置大体上和item的高度一致
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(130, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_right.setLayoutParams(params2);
            DrugStore drugStore = mData.get(position);
            // A new listener per bind captures this row's position, so a recycled view reports the
            // row it currently shows.
            holder.item_right.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRightItemClick(v, position);
                    }
                }
            });

            if (drugStore != null) {
                // efficacyTag 1 means a tag is already bound: the button reads '重设分类' (reset
                // category) in orange; otherwise '设置分类' (set category) in green.
                if (drugStore.getEfficacyTag() != null && drugStore.getEfficacyTag() == 1) {
                    holder.drugTagTV.setText("重设分类");
                    holder.drugTagRL.setBackgroundColor(context.getResources().getColor(R.color.chat_status_orange_color));
                    holder.drugTagTV.setTextColor(context.getResources().getColor(R.color.white));
                } else {
                    holder.drugTagTV.setText("设置分类");
                    holder.drugTagRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
                    holder.drugTagTV.setTextColor(context.getResources().getColor(R.color.white));
                }
                holder.drugTagRL.setTag(drugStore.getDrugId());
                holder.drugTagRL.setOnClickListener(DrugStoreActivity.this);

                if (holder.overseasTV != null) {
                    if (drugStore.getOverseas() != null && drugStore.getOverseas() == 1) {
                        holder.overseasTV.setVisibility(View.VISIBLE);
                    } else {
                        holder.overseasTV.setVisibility(View.GONE);
                    }
                }

                if (holder.moreMenuBtnRL != null) {
                    holder.moreMenuBtnRL.setTag(drugStore.getDrugId());
                    holder.moreMenuBtnRL.setOnClickListener(DrugStoreActivity.this);
                    holder.moreMenuBtnRL.setTag(R.id.ll_more_menu, holder.menuLL);
                    holder.menuLL.setTag(drugStore.getDrugId());
                    holder.menuLL.setOnClickListener(DrugStoreActivity.this);
                    holder.inforErrorTV.setTag(drugStore.getDrugId());
                    holder.inforErrorTV.setOnClickListener(DrugStoreActivity.this);
                    holder.inforErrorTV.setTag(R.id.ll_more_menu, holder.menuLL);
                    holder.highPriceTV.setTag(drugStore.getDrugId());
                    holder.highPriceTV.setOnClickListener(DrugStoreActivity.this);
                    holder.highPriceTV.setTag(R.id.ll_more_menu, holder.menuLL);
                    if (drugStore.getShowFeedback() != null && drugStore.getShowFeedback() == 1) {
                        holder.menuLL.setVisibility(View.VISIBLE);
                    } else {
                        holder.menuLL.setVisibility(View.GONE);
                    }
                }
                downloadPic(holder.ivIcon, drugStore.getPic());
                holder.tvName.setText(drugStore.getName());
                holder.tvSpec.setText(drugStore.getSpec() + "/" + (drugStore.getUnit() != null ? drugStore.getUnit() : ""));
                String supplier = drugStore.getSupplier();
                if (supplier == null) {
                    supplier = "";
                }
                if (supplier.length() > 30) {
                    supplier = supplier.substring(0, 30) + "...";
                }
                holder.tvManu.setText(drugStore.getSupplier());

                // A missing or non-positive price shows '未设置售价' (no price set) instead of ¥0.
                if (drugStore.getUnitPrice() != null && drugStore.getUnitPrice() > 0) {
                    String unitPrice = "" + drugStore.getUnitPrice();
                    if (unitPrice != null && unitPrice.endsWith(".0")) {
                        unitPrice = unitPrice.substring(0, unitPrice.indexOf(".0"));
                    }
                    holder.tvPrice.setText("¥" + unitPrice);
                } else {
                    holder.tvPrice.setText("未设置售价");
                }

                // Unlike the store list, a custom price of 0 or below counts as none and shows
                // red.
                if (drugStore.getCustomPrice() != null && drugStore.getCustomPrice() > 0) {
                    holder.tvPrice.setTextColor(context.getResources().getColor(R.color.green_default));
                } else {
                    holder.tvPrice.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                }
                if (sharedata.getInt("show_big_font_" + doctorAccountNo, 0) == 1) {
                    holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18f);
                    holder.tvSpec.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16f);
                    holder.tvManu.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16f);
                    holder.tvPrice.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16f);
                }
                holder.specRL.setTag(drugStore.getDrugId());
                holder.manuRL.setTag(drugStore.getDrugId());
                holder.doctorStoreAddRL.setTag(drugStore.getDrugId());
                holder.doctorStoreAddRL.setOnClickListener(DrugStoreActivity.this);
                // Hidden by default on every bind, then shown only when both switches allow a
                // custom price.
                holder.doctorStoreAddRL.setVisibility(View.GONE);
                if (changePrice != null && changePrice == 1) {
                    if (drugStore.getAvailCustomPrice() != null && drugStore.getAvailCustomPrice() == 1) {
                        holder.doctorStoreAddRL.setVisibility(View.VISIBLE);
                    }
                }

                holder.clinicPriceTV.setVisibility(View.GONE);
                // Same price rules as the store list: a purchase price for private clinics, or a
                // struck-through platform price with the discount text.
                if (privateClinic == 1) {
                    if (drugStore.getUnitPrice() <= 0) {
                        holder.tvPrice.setText("");
                    }
                    holder.clinicPriceTV.setText("采购价：" + drugStore.getClinicPrice() + "元");
                    holder.clinicPriceTV.setVisibility(View.VISIBLE);
                } else if (drugStore.getDiscounted() != null && drugStore.getDiscounted() == 1) {
                    String oriPrice = "" + drugStore.getPlatformPrice();
                    if (oriPrice != null && oriPrice.endsWith(".0")) {
                        oriPrice = oriPrice.substring(0, oriPrice.indexOf(".0"));
                    }
                    holder.oriPriceTV.setText("¥" + oriPrice);
                    holder.oriPriceTV.setVisibility(View.VISIBLE);
                    holder.oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    String discountStr = (drugStore.getDiscountRate() * 10) + "折 限" + drugStore.getDiscountQty() + drugStore.getUnit();
                    holder.discountTV.setText(discountStr);
                    holder.discountTV.setVisibility(View.VISIBLE);
                }

                // Same star rules as the store list, including the reset of every icon to full
                // before the half star is applied.
                Double fullStar = drugStore.getStarV2();
                Double halfV2 = 0.0;

                if (fullStar == null) {
                    fullStar = 0.0;
                }
                if (fullStar > 5.0) {
                    fullStar = 5.0;
                }
                Integer r = fullStar.intValue();
                halfV2 = fullStar - r * 1.0d;
                if (fullStar == null) {
                    fullStar = 0.0;
                    r = fullStar.intValue();
                }

                if (r >= 0) {
                    holder.starsLL.setVisibility(View.VISIBLE);
                    holder.start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    holder.start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    holder.start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    holder.start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    holder.start1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    if (r == 5) {
                        holder.start5IV.setVisibility(View.VISIBLE);
                        holder.start4IV.setVisibility(View.VISIBLE);
                        holder.start3IV.setVisibility(View.VISIBLE);
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (r == 4) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            holder.start5IV.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start5IV.setVisibility(View.VISIBLE);
                        }
                        holder.start4IV.setVisibility(View.VISIBLE);
                        holder.start3IV.setVisibility(View.VISIBLE);
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (r == 3) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            holder.start4IV.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start4IV.setVisibility(View.VISIBLE);
                        }
                        holder.start3IV.setVisibility(View.VISIBLE);
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (r == 2) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        holder.start4IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            holder.start3IV.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start3IV.setVisibility(View.VISIBLE);
                        }
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (r == 1) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        holder.start4IV.setVisibility(View.INVISIBLE);
                        holder.start3IV.setVisibility(View.INVISIBLE);
                        if (halfV2 < 0.5) {
                            holder.start2IV.setVisibility(View.INVISIBLE);
                            holder.start1IV.setVisibility(View.VISIBLE);
                        } else {
                            holder.start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start2IV.setVisibility(View.VISIBLE);
                            holder.start1IV.setVisibility(View.VISIBLE);
                        }
                    } else if (r == 0) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        holder.start4IV.setVisibility(View.INVISIBLE);
                        holder.start3IV.setVisibility(View.INVISIBLE);
                        holder.start2IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            holder.starsLL.setVisibility(View.GONE);
                        } else {
                            holder.start1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start1IV.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    holder.starsLL.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * Callback for the swipe list's right-hand pane; position is the data index bound to that row.
     */
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

    //--------------------------------------------------------------------------------

    public class DoctorStoreListAdapter extends BaseAdapter {
        /**
         * Backs the swipe rows of this adapter, which uses the plain store item layout with stars
         * and a price tap target.
         */
        private List<DrugStore> mData;
        private onRightItemClickListener doctorStoreListener;

        public DoctorStoreListAdapter(List<DrugStore> data) {
            this.mData = data;
        }

        @Override
        public int getCount() {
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

        public void setRightItemClickListener(onRightItemClickListener doctorStoreListener) {
            this.doctorStoreListener = doctorStoreListener;
        }

        // ViewHolder对象，用于缓存listView条目item的所有子控件
        private class ViewHolder {
            ImageView ivIcon, priceMoreIV;
            TextView tvName, tvManu, tvSpec;
            TextView tvPrice, tvCommission;
            ImageView start1IV, start2IV, start3IV, start4IV, start5IV;
            LinearLayout starsLL, priceInfoLL;
            RelativeLayout item_left, item_right;
        }

        /**
         * Binds like the common adapter but without efficacy or feedback controls. The price area
         * is tagged with the drug id and routed to the activity's onClick, which only records it.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(parent.getContext(), R.layout.adapter_item_drug_store, null);
                holder.ivIcon = convertView.findViewById(R.id.iv_member_icon);
                holder.tvName = convertView.findViewById(R.id.tv_member_name);
                holder.tvManu = convertView.findViewById(R.id.tv_manufacturer);
                holder.tvSpec = convertView.findViewById(R.id.tv_spec);
                holder.tvPrice = convertView.findViewById(R.id.tv_price);
                holder.tvCommission = convertView.findViewById(R.id.tv_commission);
                holder.priceInfoLL = convertView.findViewById(R.id.ll_more_price);
                holder.item_left = convertView.findViewById(R.id.item_left);
                holder.item_right = (RelativeLayout) convertView.findViewById(R.id.item_right);

                holder.start1IV = convertView.findViewById(R.id.iv_star1);
                holder.start2IV = (ImageView) convertView.findViewById(R.id.iv_star2);
                holder.start3IV = (ImageView) convertView.findViewById(R.id.iv_star3);
                holder.start4IV = (ImageView) convertView.findViewById(R.id.iv_star4);
                holder.start5IV = (ImageView) convertView.findViewById(R.id.iv_star5);
                holder.priceMoreIV = convertView.findViewById(R.id.iv_price_more);
                holder.starsLL = convertView.findViewById(R.id.ll_stars);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_left.setLayoutParams(params); //使侧滑菜单的高度设置大体上和item的高度一致
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(130, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_right.setLayoutParams(params2);
            DrugStore drugStore = mData.get(position);
            holder.item_right.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (doctorStoreListener != null) {
                        doctorStoreListener.onRightItemClick(v, position);
                    }

                }
            });

            if (drugStore != null) {
                downloadPic(holder.ivIcon, drugStore.getPic());
                holder.tvName.setText(drugStore.getName());
                holder.tvSpec.setText(drugStore.getSpec() + "/" + (drugStore.getUnit() != null ? drugStore.getUnit() : ""));
                String supplier = drugStore.getSupplier();
                if (supplier == null) {
                    supplier = "";
                }
                if (supplier.length() > 30) {
                    supplier = supplier.substring(0, 30) + "...";
                }
                holder.tvManu.setText(drugStore.getSupplier());
                String unitPrice = "" + drugStore.getUnitPrice();
                if (unitPrice != null && unitPrice.endsWith(".0")) {
                    unitPrice = unitPrice.substring(0, unitPrice.indexOf(".0"));
                }
                holder.tvPrice.setText("¥" + unitPrice);

                holder.tvCommission.setText("");
                holder.tvCommission.setVisibility(View.GONE);
                // The commission text is always emptied; the view is shown only when the row
                // carries a hideCommission value.
                if (drugStore.getHideCommission() == null) {
                    holder.tvCommission.setVisibility(View.GONE);
                } else {
                    holder.tvCommission.setVisibility(View.VISIBLE);
                }
                holder.priceMoreIV.setVisibility(View.GONE);
                holder.priceInfoLL.setTag(drugStore.getDrugId());
                holder.priceInfoLL.setOnClickListener(DrugStoreActivity.this);

                Double fullStar = drugStore.getStarV2();
                Double halfV2 = 0.0;

                if (fullStar == null) {
                    fullStar = 0.0;
                }
                if (fullStar > 5.0) {
                    fullStar = 5.0;
                }
                Integer r = fullStar.intValue();
                halfV2 = fullStar - r * 1.0d;
                if (fullStar == null) {
                    fullStar = 0.0;
                    r = fullStar.intValue();
                }

                // Stars appear here only for ratings of 1 or more. For r 1, any fraction above 0
                // adds a half second star. Below 1, the block is made invisible.
                if (r > 0) {
                    holder.starsLL.setVisibility(View.VISIBLE);
                    if (r == 5) {
                        holder.start5IV.setVisibility(View.VISIBLE);
                        holder.start4IV.setVisibility(View.VISIBLE);
                        holder.start3IV.setVisibility(View.VISIBLE);
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (r == 4) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            holder.start5IV.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start5IV.setVisibility(View.VISIBLE);
                        }
                        holder.start4IV.setVisibility(View.VISIBLE);
                        holder.start3IV.setVisibility(View.VISIBLE);
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (r == 3) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            holder.start4IV.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start4IV.setVisibility(View.VISIBLE);
                        }
                        holder.start3IV.setVisibility(View.VISIBLE);
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (r == 2) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        holder.start4IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            holder.start3IV.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start3IV.setVisibility(View.VISIBLE);
                        }
                        holder.start2IV.setVisibility(View.VISIBLE);
                        holder.start1IV.setVisibility(View.VISIBLE);
                    } else if (r == 1) {
                        holder.start5IV.setVisibility(View.INVISIBLE);
                        holder.start4IV.setVisibility(View.INVISIBLE);
                        holder.start3IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            holder.start2IV.setVisibility(View.INVISIBLE);
                        } else {
                            holder.start2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            holder.start2IV.setVisibility(View.VISIBLE);
                        }
                        holder.start1IV.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.starsLL.setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }
    }

    /**
     * Tags arrive as plain strings, and a selected '全部' option is put first. An ACK with an empty
     * array ends, like a failed reply, in the failure toast and leaves the strip empty.
     */
    private void parseSpecialDrugTagsSuccess(String response) {
        try {
            JSONObject object = new JSONObject(response);
            String errorCode = object.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                specialTagList.clear();
                JSONArray array = object.getJSONArray("data");
                if (array != null && array.length() > 0) {
                    OptionVO defaultoptionVO = new OptionVO("全部", "", "", "", "");
                    defaultoptionVO.setSelected("Y");
                    specialTagList.add(defaultoptionVO);
                    for (int i = 0; i < array.length(); i++) {
                        String tagName = array.getString(i);
                        OptionVO o = new OptionVO(tagName, "", "", "", "");
                        specialTagList.add(o);
                    }
                    specialTagAdapter.notifyDataSetChanged();
                    return;
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(100);
    }

    /**
     * Inflates a fresh row on every call and ignores convertView, so no state carries over between
     * rows.
     */
    private class SpecialDrugAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context mContext;
        private List<Medicine> mList;

        SpecialDrugAdapter(Context context, List<Medicine> appServices) {
            inflater = LayoutInflater.from(context);
            mList = appServices;
            mContext = context;
        }

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            }
            return 0;
        }

        @Override
        public Medicine getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int arg0) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = inflater.inflate(R.layout.adapter_special_drug_list, null);
            final TextView nameTV = view.findViewById(R.id.name);
            TextView priceTV = view.findViewById(R.id.format);
            TextView specTV = view.findViewById(R.id.tv_spec);
            final ImageView memberIV = view.findViewById(R.id.iv_member_icon);
            TextView startChatTV = view.findViewById(R.id.tv_startchat);
            ImageView star1IV = view.findViewById(R.id.iv_star1);
            ImageView star2IV = view.findViewById(R.id.iv_star2);
            ImageView star3IV = view.findViewById(R.id.iv_star3);
            ImageView star4IV = view.findViewById(R.id.iv_star4);
            ImageView star5IV = view.findViewById(R.id.iv_star5);
            LinearLayout starsLL = view.findViewById(R.id.ll_stars);
            try {
                Medicine medicine = mList.get(position);
                nameTV.setText(medicine.getName());
                // Same price formatting as the drug lists: 18.0 shows as '18元'.
                String unitPrice = "" + medicine.getUnitPrice();
                if (unitPrice != null && unitPrice.endsWith(".0")) {
                    unitPrice = unitPrice.substring(0, unitPrice.indexOf(".0"));
                }
                specTV.setText(medicine.getSpec() != null ? medicine.getSpec() : "");
                priceTV.setText(unitPrice + "元");
                // The chat button is hidden for every special drug, and its tag only records the
                // position.
                startChatTV.setVisibility(View.GONE);
                startChatTV.setTag(position);
                downloadPic(memberIV, medicine.getPic());
                //========================星星评分==================================
                Double fullStar = medicine.getStarV2();
                Double halfV2 = 0.0;
                if (fullStar == null) {
                    fullStar = 0.0;
                }
                if (fullStar > 5.0) {
                    fullStar = 5.0;
                }
                Integer r = fullStar.intValue();
                halfV2 = fullStar - r * 1.0d;
                if (fullStar == null) {
                    fullStar = 0.0;
                    r = fullStar.intValue();
                }

                if (r >= 0) {
                    starsLL.setVisibility(View.VISIBLE);
                    star5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    star1IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                    if (r == 5) {
                        star5IV.setVisibility(View.VISIBLE);
                        star4IV.setVisibility(View.VISIBLE);
                        star3IV.setVisibility(View.VISIBLE);
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (r == 4) {
                        star5IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            star5IV.setVisibility(View.INVISIBLE);
                        } else {
                            star5IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star5IV.setVisibility(View.VISIBLE);
                        }
                        star4IV.setVisibility(View.VISIBLE);
                        star3IV.setVisibility(View.VISIBLE);
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (r == 3) {
                        star5IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            star4IV.setVisibility(View.INVISIBLE);
                        } else {
                            star4IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star4IV.setVisibility(View.VISIBLE);
                        }
                        star3IV.setVisibility(View.VISIBLE);
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (r == 2) {
                        star5IV.setVisibility(View.INVISIBLE);
                        star4IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
                            star3IV.setVisibility(View.INVISIBLE);
                        } else {
                            star3IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star3IV.setVisibility(View.VISIBLE);
                        }
                        star2IV.setVisibility(View.VISIBLE);
                        star1IV.setVisibility(View.VISIBLE);
                    } else if (r == 1) {
                        star5IV.setVisibility(View.INVISIBLE);
                        star4IV.setVisibility(View.INVISIBLE);
                        star3IV.setVisibility(View.INVISIBLE);
                        if (halfV2 < 0.5) {
                            star2IV.setVisibility(View.INVISIBLE);
                            star1IV.setVisibility(View.VISIBLE);
                        } else {
                            star2IV.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                            star2IV.setVisibility(View.VISIBLE);
                            star1IV.setVisibility(View.VISIBLE);
                        }
                    } else if (r == 0) {
                        star5IV.setVisibility(View.INVISIBLE);
                        star4IV.setVisibility(View.INVISIBLE);
                        star3IV.setVisibility(View.INVISIBLE);
                        star2IV.setVisibility(View.INVISIBLE);
                        if (halfV2 <= 0) {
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
            return view;
        }
    }

    /**
     * On ACK, replaces specialDrugList with the rows JsonUtil.genMedicine accepts and redraws.
     * Other replies show the failure toast.
     */
    private void parseSpecialDrugs(String response) {
        try {
            hideLoadingDialog();
            Log.e("医生用药===", response);
            JSONObject object = new JSONObject(response);
            String errorCode = object.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONArray array = object.getJSONArray("drugs");
                specialDrugList.clear();
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        Medicine medicine = JsonUtil.genMedicine(o);
                        if (medicine != null) {
                            specialDrugList.add(medicine);
                        }
                    }
                }
                specialDrugAdapter.notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(100);
    }

    /**
     * Wires the special tag strip as a multi-select filter and the special drug list as the entry
     * to each drug's detail screen.
     */
    private void initSpecialDrugView() {
        specialTagAdapter = new HorizontalListAdapterV2(context, specialTagList);
        specialTagHL.setAdapter(specialTagAdapter);
        specialTagHL.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                OptionVO optionVO = specialTagList.get(position);
                if (optionVO == null) {
                    return;
                }
                // '全部' selects only itself and clears the filter. Any other tag toggles, deselects
                // '全部', and the filter becomes the selected names joined by commas. Example: tap
                // A, then B, to get 'A,B'; tap A again to get 'B'. Deselecting every tag leaves it
                // empty, so all drugs are asked for, though '全部' stays unmarked.
                specialTag = optionVO.getName();
                if (specialTag != null && specialTag.equals("全部")) {
                    for (OptionVO option : specialTagList) {
                        if (option.getName().equals("全部")) {
                            option.setSelected("Y");
                        } else {
                            option.setSelected(""); //重置选中状态
                        }
                    }
                    specialTag = "";
                    specialTagAdapter.notifyDataSetChanged();
                } else {
                    for (OptionVO option : specialTagList) {
                        if (option.getName().equals("全部")) {
                            option.setSelected("");
                        }
                        if (option.getName().equals(specialTag)) {
                            if (option.getSelected() != null && option.getSelected().equals("Y")) {
                                option.setSelected("");
                            } else {
                                option.setSelected("Y");
                            }
                        }
                    }
                    specialTagAdapter.notifyDataSetChanged();
                    specialTag = "";
                    for (OptionVO option : specialTagList) {
                        if (option.getSelected() != null && option.getSelected().equals("Y")) {
                            if (specialTag.equals("")) {
                                specialTag = option.getName();
                            } else {
                                specialTag += "," + option.getName();
                            }
                        }
                    }
                }
                if (specialTag != null && specialTag.equals("全部")) {
                    specialTag = "";
                }
                // Reloads the list for the new filter after every tap, including a tap on the tag
                // already selected.
                new loadSpecialDrugsThread().start();
            }
        });
        specialDrugAdapter = new SpecialDrugAdapter(DrugStoreActivity.this, specialDrugList);
        specialDrugLV.setAdapter(specialDrugAdapter);
        specialDrugLV.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // These fields are shared: drugId and drugName are also read by other requests,
                // and this tap overwrites them.
                Medicine medicine = specialDrugList.get(position);
                drugId = medicine.getDrugId();
                unitPrice = medicine.getUnitPrice() + "";
                pageUrl = medicine.getPageUrl();
                drugName = medicine.getName();
                gotoGeneticTesting();
            }
        });
    }

    /**
     * Opens the special drug's detail screen with the values recorded by the last tap; no result
     * is expected.
     */
    private void gotoGeneticTesting() {
        Intent intent = new Intent();
        intent.setClass(context, SpecialDrugDetailActivity.class);
        intent.putExtra("drugId", drugId);
        intent.putExtra("title", drugName);
        intent.putExtra("unitPrice", unitPrice);
        intent.putExtra("pageUrl", pageUrl);
        startActivity(intent);
    }

    // 选中二级分类并加载该分类下的药品
    private void selectSubCatalog(final int pos) {
        // Selects strip entry pos, takes its id as catalogId and its display name as the overseas
        // flag ('1' sets 1, anything else null), then loads page 1 behind a loading dialog.
        // Example: an entry with display name '1' makes the next tab-0 request carry overseas 1.
        OptionVO optionVO = subCatalogList.get(pos);
        if (optionVO == null) {
            return;
        }
        catalogId = optionVO.getVal();
        catalogName = optionVO.getName();
        String overseasV = optionVO.getDisplayName();
        overseas = null;
        if (overseasV != null && overseasV.equals(("1"))) {
            overseas = 1;
        }
        for (OptionVO option : subCatalogList) {
            option.setSelected("");
        }
        optionVO.setSelected("Y");
        subCatalogAdapterV2.notifyDataSetChanged();
        // Keeps the tapped entry visible after the strip redraws.
        subCatalogRV.scrollToPosition(pos);
        myPageNumber = 1;
        showLoadingDialog("加载中");
        loadCyDrugs();
    }

    // 初始化二级分类列表内容
    private void initSubCatalogs() {
        // Finds the entry of parentCatalogId in the cached tree and rebuilds the strip from its
        // children. If no entry matches, the strip keeps its previous contents.
        if (UtilString.isBlank(subCatalogsJsonStr)) {
            return;
        }
        try {
            catalogArr = new JSONArray(subCatalogsJsonStr);
            for (int i = 0; i < catalogArr.length(); i++) { // 一级列表
                JSONObject mObject = catalogArr.getJSONObject(i);
                // The local catalogId and catalogName shadow the fields; this.catalogName is the
                // field that holds the current choice.
                String catalogId = mObject.getString("catalogId");
                if (parentCatalogId != null && catalogId.equals(parentCatalogId)) {
                    JSONArray subCatalogs = mObject.getJSONArray("subCatalogs");
                    subCatalogList.clear();
                    subPos = 0;
                    for (int j = 0; j < subCatalogs.length(); j++) {
                        JSONObject subObject = subCatalogs.getJSONObject(j);
                        String catalogId2 = subObject.getString("catalogId");
                        String catalogName = subObject.getString("catalogName");
                        String overseas = "";
                        if (subObject.has("overseas")) {
                            overseas = subObject.getString("overseas");
                        }
                        OptionVO optionVO = new OptionVO(catalogName, "", catalogId2, overseas, "");
                        // With no current choice the first child is highlighted. Otherwise the
                        // child whose trimmed name equals catalogName is highlighted and scrolled
                        // to; for example, the field 'Antibiotics' matches a server name
                        // 'Antibiotics '.
                        if (UtilString.isBlank(this.catalogName)) {
                            if (j == 0) {
                                optionVO.setSelected("Y");
                            }
                        } else {
                            if (this.catalogName.equals(catalogName.trim())) {
                                optionVO.setSelected("Y");
                                subPos = j;
                            }
                        }
                        subCatalogList.add(optionVO);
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

    // Post方式获取药品一级分类列表
    private void loadCyCatalogs() {
        // The reply reaches parseCyCatalogs through message 91.
        new getCyCatalogsThread().start();
    }

    // 解析药品分类
    private void parseCyCatalogs(String response) {
        // Stores the server's default catalog even if the reply is not ACK. When no catalog was
        // chosen yet, it adopts that default and switches tab 0 to the drug list. On ACK it then
        // fills the picker and the cached tree.
        try {
            JSONObject object = new JSONObject(response);
            String errorCode = object.getString("errorCode");
            if (object.has("defaultCatalogId")) {
                saveDefaultCatalog(object.getString("defaultCatalogId"), object.getString("defaultCatalogName"));
                if (UtilString.isBlank(catalogId)) {
                    catalogId = object.getString("defaultCatalogId");
                    parentCatalogName = object.getString("defaultCatalogName");
                    parentCatalogId = catalogId;
                    menuText1.setText(parentCatalogName);
                    showCatalog = 0;
                    // 92 is queued before 6 and 27, so after this method returns the handler shows
                    // the list, then fills the picker, then builds the strip, in that order.
                    handler.sendEmptyMessage(92);
                }
            }
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                Gson gson = new Gson();
                // Gson reads the same text again into DrugCatalogList; its catalogs replace
                // top1List by reference.
                drugCatalogList = gson.fromJson(response.toString(), DrugCatalogList.class);
                if (drugCatalogList != null) {
                    top1List = drugCatalogList.getCatalogs();
                }
                handler.sendEmptyMessage(6);
                // The catalogs array is cached as JSON only when non-empty, so an empty reply
                // leaves the earlier cache in place.
                JSONArray subCatalogs = object.getJSONArray("catalogs");
                catalogArr = subCatalogs;
                if (subCatalogs != null && subCatalogs.length() > 0) {
                    subCatalogsJsonStr = catalogArr.toString();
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

    // 解析常用药品数据
    private void parseCyDrugs(String response) {
        // Fills the list the query targeted, in the same branch order loadCyDrugsThread used, then
        // stops the spinner and redraws. Non-ACK or malformed replies stop the spinner and show
        // the failure toast.
        try {
            Log.e("全科用药===", response);
            JSONObject object = new JSONObject(response);
            String errorCode = object.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // Without a totalPages key, one page is assumed, so a later pull-up sends no
                // request.
                int totalP = 1;
                if (object.has("totalPages")) {
                    totalP = object.getInt("totalPages");
                }

                // Page 1 clears the target list before appending, and later pages append. Message
                // 1 redraws the emptied list once the queue runs.
                if (searchOpt == 1) {
                    if (myPageNumber == 1) {
                        cyDrugList.clear();
                        handler.sendEmptyMessage(1);
                    }
                    totalPages = totalP;
                } else if (currentPage == 2) {
                    if (recomPageNumber == 1) {
                        recomDrugList.clear();
                        handler.sendEmptyMessage(1);
                    }
                    if (object.has("totalPages")) {
                        recomTotalPages = object.getInt("totalPages");
                    } else {
                        recomTotalPages = 1;
                    }
                } else {
                    if (myPageNumber == 1) {
                        cyDrugList.clear();
                        handler.sendEmptyMessage(1);
                    }
                    if (object.has("totalPages")) {
                        totalPages = object.getInt("totalPages");
                    } else {
                        totalPages = 1;
                    }
                }
                JSONArray array = object.getJSONArray("drugs");
                if (array != null && array.length() > 0) {
                    // Duplicates are dropped only within this reply; rows already in the list from
                    // earlier pages are not checked.
                    Map<String, String> filterMap = new HashMap<String, String>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        DrugStore drugStore = genDrugStore(o);
                        if (drugStore != null) {
                            if (!filterMap.containsKey(drugStore.getDrugId())) {
                                if (searchOpt == 1) {
                                    cyDrugList.add(drugStore);
                                } else if (currentPage == 2) {
                                    recomDrugList.add(drugStore);
                                } else {
                                    cyDrugList.add(drugStore);
                                }
                                filterMap.put(drugStore.getDrugId(), drugStore.getDrugId());
                            }
                        }
                    }
                    if (searchOpt == 1) {
                        cyDrugAdapter.notifyDataSetChanged();
                    } else if (currentPage == 2) {
                        recomDrugAdapter.notifyDataSetChanged();
                    } else {
                        cyDrugAdapter.notifyDataSetChanged();
                    }
                    // The 'add drug' prompt shows only when a catalog or search query returns no
                    // rows; tab 2 never shows it.
                    addDrugLL.setVisibility(View.GONE);

                } else {
                    if (currentPage == 2) {
                        addDrugLL.setVisibility(View.GONE);
                    } else {
                        addDrugLL.setVisibility(View.VISIBLE);
                    }
                }
                // Stops the spinner through the queue, while the direct refreshCyDrugs closes the
                // loading dialog at once.
                handler.sendEmptyMessage(99);
                refreshCyDrugs();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.sendEmptyMessage(99);
        handler.sendEmptyMessage(100);
    }

    /**
     * Parses the partner drug list. A non-ACK reply shows the server's errorMsg as a toast. A
     * malformed entry is skipped on its own, and the list is replaced only when the reply holds at
     * least one entry, so an empty array keeps the previous rows.
     */
    private void afterGetDataSuccess(String response) {
        if (TextUtils.isEmpty(response)) {
            return;
        }
        Log.e("===", response);
        try {
            JSONObject object = new JSONObject(response);
            String errorCode = object.getString("errorCode");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                // 失败,弹出错误码
                Toast.makeText(this, object.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                return;
            }
            // partnerDrugId becomes the Drug's id, which the partner delete request sends as
            // partnerDrugId.
            JSONArray partnerDrugs = object.getJSONArray("partnerDrugs");
            if (partnerDrugs != null && partnerDrugs.length() > 0) {
                doctorStoresDrugList.clear();
                for (int i = 0; i < partnerDrugs.length(); i++) {
                    try {
                        JSONObject entry = partnerDrugs.getJSONObject(i);
                        Drug drug = new Drug();
                        drug.setDrugName(entry.getString("drugName"));
                        drug.setDrugId(entry.getString("partnerDrugId"));
                        drug.setSpec(entry.getString("spec"));
                        drug.setUnit(entry.getString("unit"));
                        drug.setSupplier(entry.getString("manufacturerName"));
                        drug.setStatus(entry.getInt("status"));
                        drug.setStatusName(entry.getString("statusName"));
                        drug.setReason(entry.getString("reason"));
                        doctorStoresDrugList.add(drug);
                    } catch (JSONException e) { // 解析异常,继续解析下一个条目
                        e.printStackTrace();
                        continue;
                    }
                }
            }
            doctorStoreAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
    }

    // 初始化分类视图
    private void initCatalogView() {
        //=====================初始化一级分类===========================================
        catalogAdapter = new CatalogAdapter(DrugStoreActivity.this, top1NameList, selectedCatalog, "");
        // Top-level taps fill the grid with that entry's children, and grid taps load drugs for
        // the chosen sub-catalog. The sub-catalog strip is a RecyclerView laid out horizontally.
        top1LV.setAdapter(catalogAdapter);
        top1LV.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // 刷新二级列表
                selectedCatalog = top1NameList.get(position);
                catalogAdapter.setSelectedItem(selectedCatalog);
                catalogAdapter.notifyDataSetChanged();
                DrugCatalog drugCatalog = top1List.get(position);
                top2List.clear();
                ArrayList<DrugCatalog> subCatalogs = drugCatalog.getSubCatalogs();
                // A top-level catalog may have no sub-list; the grid is then left empty.
                if (subCatalogs != null) {
                    top2List.addAll(subCatalogs);
                }
                // The grid's highlight is cleared, so no sub-catalog looks chosen under the new
                // parent until tapped.
                subCatalogAdapter.setSelectedItem("");
                handler.sendEmptyMessage(7);
            }
        });
        //============初始化二级分类====================
        subCatalogAdapter = new CatalogGridAdapter(DrugStoreActivity.this, top2List, "");
        top2GV.setAdapter(subCatalogAdapter);
        top2GV.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                DrugCatalog drugCatalog = top2List.get(position);
                // Picking a sub-catalog switches tab 0 from the picker to that catalog's drugs.
                loadDrugsByCatalog(drugCatalog);
            }
        });

        subCatalogRV.setLayoutManager(new LinearLayoutManager(DrugStoreActivity.this, LinearLayoutManager.HORIZONTAL, false));
        // The strip adapter receives the handler; message 28 with a 'pos' value leads to
        // selectSubCatalog.
        subCatalogAdapterV2 = new RecyclerViewListAdapter(context, handler, subCatalogList);
        subCatalogRV.setAdapter(subCatalogAdapterV2);
    }

    /**
     * Makes the picked sub-catalog current, remembers its parent for the strip and the tab label,
     * and shows page 1 of its drugs. Message 27 then rebuilds the strip under that parent with the
     * pick highlighted.
     */
    private void loadDrugsByCatalog(DrugCatalog drugCatalog) {
        catalogId = drugCatalog.getCatalogId();
        catalogName = drugCatalog.getCatalogName();
        parentCatalogId = drugCatalog.getParentId();
        parentCatalogName = drugCatalog.getParentName();
        subCatalogAdapter.setSelectedItem(catalogName);
        subCatalogAdapter.notifyDataSetChanged();

        overseas = null;
        // Any non-null overseas value counts as 1.
        if (drugCatalog.getOverseas() != null) {
            overseas = 1;
        }
        // Jumps back to the top, since the list is about to be replaced.
        cyDrugLV.getRefreshableView().setSelection(0);
        menuText1.setText(parentCatalogName);
        showCatalog = 0;
        // Emptying the list first makes refreshListView start a load instead of only redrawing.
        cyDrugList.clear();
        myPageNumber = 1;
        refreshListView();
        handler.sendEmptyMessage(27);
    }

    /**
     * Sets the grid's height to the sum of its row heights plus a 40 px margin, taking each row's
     * height from the item that ends that row. Example: 5 items of 100 px at 2 columns add 100 at
     * items 2, 4 and 5, giving 300 + 40 = 340. gvID is used as the column count.
     */
    public static void calGridViewWidthAndHeight(int gvID, GridView gv, CatalogGridAdapter ga) {
        if (ga == null) {
            return;
        }
        int col = gvID;
        int totalHeight = 0;
        int temp = 0;
        int fixMargin = 40;
        for (int i = 0, len = ga.getCount(); i < len; i++) {
            View listItem = ga.getView(i, null, gv);
            listItem.measure(0, 0);
            temp++;
            if (temp % col == 0) {
                totalHeight += listItem.getMeasuredHeight();
            }
            // 最后一行不满时也计入高度
            if (temp == len && temp % col != 0) {
                totalHeight += listItem.getMeasuredHeight();
            }
        }
        totalHeight += fixMargin;
        ViewGroup.LayoutParams params = gv.getLayoutParams();
        params.height = totalHeight;
        gv.setLayoutParams(params);
    }

    /**
     * Keys are suffixed with the account number, so several logins keep separate defaults;
     * onCreate reads keys of the same names. commit() writes synchronously on the main thread.
     */
    private void saveDefaultCatalog(String defaultCatalogId, String defaultCatalogName) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("defaultCatalogId_" + doctorAccountNo, defaultCatalogId);
        editor.putString("defaultCatalogName_" + doctorAccountNo, defaultCatalogName);
        editor.commit();
    }

    /**
     * Stores the whole catalog tree JSON for the next start of this screen.
     */
    private void saveDefaultCatalogArr() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("defaultSubCatalogs_" + doctorAccountNo, subCatalogsJsonStr);
        editor.commit();
    }

    /**
     * Dismisses the popup built by the last genChatMenu call.
     */
    private void closePopChatMenu() {
        chatMenuWindow.dismiss();
    }

    // 弹出选择popwindow
    @SuppressWarnings("deprecation")
    private void genChatMenu(View parent) {
        // Builds a 135×88 dp focusable popup with two entries, common prescriptions and partner
        // drugs, each closing the popup after starting its screen. It is shown above the more
        // button with offsets picked by screen width.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_store_menu_popwin_top, null);
        chatMenuWindow = new PopupWindow(view, ScreenUtil.dip2px(context, 135), ScreenUtil.dip2px(context, 88), true);
        chatMenuWindow.setContentView(view);
        // 设置窗口消失的监听事件
        chatMenuWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                closePopChatMenu(); // 关闭菜单
            }
        });
        final LinearLayout layout = view.findViewById(R.id.rl_layout);
        final RelativeLayout creatLL = view.findViewById(R.id.rl_common_pre);
        final RelativeLayout memberLL = view.findViewById(R.id.rl_partner_drug);
        creatLL.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, CommonPrescriptionListActivity.class);
                startActivity(intent);
                closePopChatMenu(); // 关闭菜单
            }
        });
        memberLL.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 合作药品
                Intent intent = new Intent();
                intent.setClass(context, PartnerDrugListActivity.class);
                startActivity(intent);
                closePopChatMenu(); // 关闭菜单
            }
        });

        layout.setLayoutParams(layout.getLayoutParams());
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm); // 获取分辨率
        int xPos = 45;
        int x = -380;
        // Offsets by width in pixels: 1344 and 1440 keep x -380 with 45, 1152 uses -240 with 30,
        // 1176 uses -290 with 40, other widths above 1080 use -360 with 50, widths below 1080 use
        // -190 with 20, and exactly 1080 uses -285 with 25.
        if (dm.widthPixels > 1080) {
            if (dm.widthPixels == 1344) {
                // 使用默认偏移
            } else if (dm.widthPixels == 1152) {
                x = -240;
                xPos = 30;
            } else if (dm.widthPixels == 1176) {
                x = -290;
                xPos = 40;
            } else if (dm.widthPixels != 1440) {
                x = -360;
                xPos = 50;
            }
        } else if (dm.widthPixels < 1080) {
            x = -190;
            xPos = 20;
        } else {
            x = -285;
            xPos = 25;
        }
        // A negative y moves the popup up by the content's measured height plus xPos, so it
        // appears above the anchor rather than below it.
        int h = -(chatMenuWindow.getContentView().getMeasuredHeight() + xPos);
        PopupWindowCompat.showAsDropDown(chatMenuWindow, parent, x, h, Gravity.TOP);
    }

    /**
     * Dismisses the feedback dialog before the window goes away, so it is not left attached to a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }
}
