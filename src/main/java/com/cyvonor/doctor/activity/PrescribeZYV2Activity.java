/*
 * Lets a doctor pick an earlier prescription to reuse and hand it back to the calling screen. The
 * three tabs are this patient's sent prescriptions (paged), saved drafts (paged, deletable through
 * a context menu), and common or classic prescriptions that can be browsed by catalog or searched
 * by name. Each load runs on its own background thread that posts form parameters to a web
 * gateway. The result comes back as a message to MyHandler, which runs on the UI thread and
 * updates the matching list and adapter. The threads read shared fields such as currentPage,
 * searchKeyword, selectedCatalogId and the page counters when they run, not when they are started.
 * Choosing an item sets a RESULT_OK intent carrying a prescription or draft id with the
 * isNew/isHistory flags, then finishes.
 */
package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.ClassicPrescriptionV2Adapter;
import com.cyvonor.doctor.adapter.ClinicRecordAdapter;
import com.cyvonor.doctor.adapter.PreCatalogAapter;
import com.cyvonor.doctor.adapter.PreDraftAdapter;
import com.cyvonor.model.Catalog;
import com.cyvonor.model.ClassicPrescription;
import com.cyvonor.model.ClassicPrescriptionList;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.PreDraftVO;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescribeZYV2Activity extends BaseActivity {

    /**
     * Finishes without calling setResult, so the caller gets no data back.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    @ViewInject(id = R.id.title_tv)
    private TextView pageTitleTV;

    /**
     * The three tab headers map to currentPage 0, 1 and 2 in click(View), and to indexes 0 to 2 of
     * radioList, menuTextList and radioLineList.
     */
    @ViewInject(click = "click", id = R.id.rl_menu1)
    private RelativeLayout radio1;
    @ViewInject(click = "click", id = R.id.rl_menu2)
    private RelativeLayout radio2;
    @ViewInject(click = "click", id = R.id.rl_menu3)
    private RelativeLayout radio3;

    /**
     * Underline bars under the tabs; changeMenu paints the selected one and makes the others
     * transparent.
     */
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.select_iv_3)
    private View selectIV3;

    /**
     * Tab captions; changeMenu recolours them when the tab changes.
     */
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.tv_menu_text3)
    private TextView menuText3;

    /**
     * List of sent prescriptions. Positions reported by its item and context-menu callbacks are
     * one higher than indexes into the backing list, so the listeners subtract one.
     */
    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;

    /**
     * Plain ListView with no header row, so its click positions index mClassicListLoaded directly;
     * it shows both the doctor's common prescriptions and classic ones.
     */
    @ViewInject(id = R.id.lv_common_pre)
    private ListView doctorPreLV;

    /**
     * Backed by mRecordList, and holds the handler so rows can post messages to MyHandler.
     */
    private ClinicRecordAdapter mRecordAdapter;
    /**
     * Backed by mClassicListLoaded, which processAfterCommonPrescriptionLoaded clears and refills
     * in place so the adapter keeps the same list reference.
     */
    private ClassicPrescriptionV2Adapter mClassicAdapter;

    /**
     * Rows of the sent tab; page 1 replaces the contents, later pages append.
     */
    private List<MedicalRecord> mRecordList;

    /**
     * One-based page requested by GetHistoryPrescriptionThread. A tab switch or search edit resets
     * it to 1, and each pull-up increments it.
     */
    private int myPageNumber = 1;
    /**
     * Filled from the history response's totalPages. It stays 0 until the first successful
     * response, so a pull-up before then only closes the indicator.
     */
    private int totalPages;
    /**
     * click(View) assigns only 0, 1 or 2; changeMenu and the search watcher treat any value other
     * than 0 and 1 as the common/classic panel.
     */
    private int currentPage;//0:已发处方；1：草稿处方；2：常用方；3：经典方
    private int refreshMode = 1;//1：初始加载，下拉刷新；2：上拉加载
    private boolean isLoading = false;

    /**
     * These three lists must keep the same tab order, because changeMenu uses one index i for all
     * of them and compares it with currentPage.
     */
    private List<RelativeLayout> radioList;
    private List<TextView> menuTextList;
    private List<View> radioLineList;

    /**
     * Kept so the anonymous listeners and threads can reach the activity as a Context.
     */
    private Context context;
    private SharedPreferences sharedata;
    private Intent intent;
    /**
     * Created in onCreate before initView because the adapters built there receive it.
     */
    private MyHandler handler;

    /**
     * Sent with every request. "ZY" also adds processingWay to history requests and a suffix to
     * the draft type; showCallBtn checks for "ZCY".
     */
    private String drugType; //药品类型
    /**
     * Set from getIntExtra with a default of -1, so after onCreate it is never null; -1 means no
     * processing way was passed and is left out of requests.
     */
    private Integer processingWay;
    private String patientAccountNo;
    private String doctorAccountNo;
    /**
     * Sent to the history request only when it equals 2.
     */
    private Integer privateClinic = 0;
    private String processWay;
    private boolean isCommonPrescribe;
    private boolean isUpdatePrescribe;

    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    @ViewInject(click = "click", id = R.id.iv_close)
    private ImageView closeIV;
    /**
     * Trimmed, upper-cased search text. It stays null until the first edit, and cancelSearch sets
     * it back to an empty string.
     */
    private String searchKeyword;

    @ViewInject(id = R.id.rl_search_con)
    private RelativeLayout searchLL;

    /**
     * Draft list. Pull-down reloads page 1 and pull-up loads the next page; long-press opens the
     * delete menu.
     */
    @ViewInject(id = R.id.lv_draft)
    private PullToRefreshListView draftLV;
    private PreDraftAdapter preDraftAdapter;
    @ViewInject(id = R.id.tv_empty_list)
    private TextView emptyListTV;
    /**
     * Button that returns every ticked common prescription through callCommonPre.
     */
    @ViewInject(click = "click", id = R.id.rl_call_common)
    private RelativeLayout callCommonRL;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Lists used by adapters are created before initView, because the adapters are built there
        // around these same list objects.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescribe_zy_v2);

        // The "data" preferences file supplies the logged-in account name used as doctorAccountNo
        // in every request.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        context = this;
        handler = new MyHandler(this);

        intent = getIntent();
        // A missing extra becomes an empty string, so later reads need no null check.
        fromPage = intent.getStringExtra("fromPage");
        if (fromPage == null) {
            fromPage = "";
        }

        drugType = intent.getStringExtra("drugType");
        // -1 marks an absent processing way; the history and draft threads check for it.
        processingWay = intent.getIntExtra("processingWay", -1);
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        doctorAccountNo = sharedata.getString("loginname", "");
        privateClinic = intent.getIntExtra("privateClinic", 0);
        isCommonPrescribe = intent.getBooleanExtra("isCommonPrescribe", false);
        isUpdatePrescribe = intent.getBooleanExtra("isUpdatePrescribe", false);
        mRecordList = new ArrayList<>();
        mClassicListLoaded = new ArrayList<>();
        commonListLoaded = new ArrayList<>();
        // initView must run before the loads below, since their results are delivered to adapters
        // it creates.
        initView();
        initSearchView();
        // The history, common-list and catalog loads start as parallel threads, so their messages
        // can reach MyHandler in any order.
        loadPatientHistoryPres();
        // Cleared before loadPrescriptions so the first call sees no catalog and, with no keyword
        // yet, loads the doctor's own common prescriptions.
        selectedCatalogId = "";
        loadPrescriptions();//载入常用方
        new GetClassicCatalogsThread().start();

        // Registered on the activity context here and unregistered in onDestroy; a
        // "doctor.pre.list.refresh" broadcast can reload the doctor's common list while the screen
        // is open.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("doctor.pre.list.refresh");
        doctorPreListRefreshReceiver = new DoctorPreListRefreshReceiver();
        context.registerReceiver(doctorPreListRefreshReceiver, intentFilter);
    }

    /**
     * Builds the tab lookup lists and wires all four lists (classic, catalog, sent, draft) to
     * their adapters and listeners.
     */
    private void initView() {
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

        //如果是助理，隐藏草稿处方Tab
        if (isAssistant()) {
            // isAssistant comes from BaseActivity; when it is true, the draft tab header is
            // removed from the layout.
            radio2.setVisibility(View.GONE);
        }
        // The handler lets adapter rows post messages that MyHandler dispatches.
        mClassicAdapter = new ClassicPrescriptionV2Adapter(context, mClassicListLoaded, handler);
        doctorPreLV.setAdapter(mClassicAdapter);
        doctorPreLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClassicPrescription classicPrescription = mClassicListLoaded.get(i);
                Intent intent = new Intent(context, ClassicPrescribeDetailActivity.class);
                intent.putExtra("prescriptionId", classicPrescription.getPrescriptionId());
                intent.putExtra("preName", classicPrescription.getName());
                // Doctor id and drug type name are passed only when non-blank, so the detail
                // screen sees them as absent otherwise.
                if (UtilString.isNotBlank(classicPrescription.getDoctorId())) {
                    intent.putExtra("doctorId", classicPrescription.getDoctorId());
                }
                if (UtilString.isNotBlank(classicPrescription.getDrugTypeName())) {
                    intent.putExtra("drugTypeName", classicPrescription.getDrugTypeName());
                }
                // Request 28: on RESULT_OK, onActivityResult passes the returned prescriptionId to
                // callClassicPre.
                startActivityForResult(intent, 28);
            }
        });
        // Catalog list built from catalogList; the list is filled later by
        // afterLoadCatalogsSuccess, which calls notifyDataSetChanged.
        catalogAdapter = new PreCatalogAapter(context, handler, catalogList);
        catalogLV.setAdapter(catalogAdapter);
        catalogLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Expands the tapped top-level catalog and collapses the rest. A catalog with no
                // sub-catalogs is a leaf, so it is selected and loaded at once; one with
                // sub-catalogs waits for a sub-item tap, which reaches subItemClick through
                // message 200. Tapping the "我的" entry, whose id is empty, sends loadPrescriptions
                // back to the doctor's own list.
                for (int m = 0; m < catalogList.size(); m++) {
                    Catalog catalog = catalogList.get(m);
                    if (m == i) {
                        catalog.setShowSub(1);
                        if (catalog.getSubCatalogs() == null || catalog.getSubCatalogs().size() <= 0) {
                            selectedCatalogId = catalog.getCatalogId();
                            loadPrescriptions();
                        }
                    } else {
                        catalog.setShowSub(null);
                    }
                }
                catalogAdapter.notifyDataSetChanged();
            }
        });

        mRecordAdapter = new ClinicRecordAdapter(context, mRecordList, "", true, handler);
        mListView.setAdapter(mRecordAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Subtracts one for the list header, e.g. the first record reports i = 1 and reads
                // index 0.
                MedicalRecord record = mRecordList.get(i - 1);
                if (record != null) {
                    if (record.getPrescriptionId() != null && record.getPrescriptionId().length() > 0) {
                        // The launch intent is reused as the extras carrier, so the detail screen
                        // also receives every extra this activity was started with, plus these.
                        intent.putExtra("prescriptionId", record.getPrescriptionId());
                        intent.putExtra("forCall", true);
                        intent.setClass(context, PrescribeHistoryDetailActivity.class);
                        // Request 27: a returned callPrescription becomes this screen's result in
                        // onActivityResult.
                        startActivityForResult(intent, 27);
                    }
                }
            }
        });
        // Only pull-up is enabled, so onPullDownToRefresh below is never reached for this list.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                Log.e("上拉加载", "上拉加载");
                // The page is incremented before the bounds check. Example: with totalPages 3 and
                // page 3 loaded, a pull-up makes it 4, 4 > 3, and only the delayed message 4 runs,
                // closing the indicator.
                myPageNumber++;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    // This list is visible only on tab 0, so on any other tab the pull-up just
                    // closes the indicator.
                    if (currentPage == 0) {
                        loadPatientHistoryPres();
                    } else {
                        mListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Message 4 only calls closeLoading; the one-second delay keeps
                                // the refresh animation visible before it is dismissed.
                                handler.sendEmptyMessage(4);
                            }
                        }, 1000);
                    }

                } else {
                    mListView.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });
        // The context menu is registered on the inner ListView, so onCreateContextMenu receives
        // positions that include the header row.
        registerForContextMenu(draftLV.getRefreshableView());
        // Built around draftVOList, which afterLoadCatalogs-independent code in afterLoadDraftList
        // and afterDelDraft edits in place.
        preDraftAdapter = new PreDraftAdapter(this, draftVOList, true, handler);
        draftLV.setAdapter(preDraftAdapter);
        draftLV.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        draftLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting to page 1 makes afterLoadDraftList clear the old drafts before adding
                // the new response.
                draftPageNumber = 1;
                draftIsLoading = true;
                draftRefreshMode = 1;
                loadPreDraft();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                Log.e("上拉加载", "上拉加载");
                draftPageNumber++;
                draftRefreshMode = 2;
                // draftTotalPages stays null until the first successful draft response; until
                // then a pull-up loads no further page.
                if (draftTotalPages != null && draftPageNumber <= draftTotalPages) {
                    draftIsLoading = true;
                    loadPreDraft();
                } else {
                    // The handler has no case for 99, but MyHandler calls closeLoading for every
                    // message before its switch, so this just stops the refresh after 1.5 seconds.
                    draftLV.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            handler.sendEmptyMessage(99);
                        }
                    }, 1500);
                }
            }
        });
    }

    /**
     * Adds the single delete item, id 1, when the long-pressed draft exists; position - 1 removes
     * the header offset.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = info.position;

        PreDraftVO preDraftVO = draftVOList.get(position - 1);
        if (preDraftVO != null) {
            menu.add(0, 1, 0, "删除草稿");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        // Same header offset as onCreateContextMenu, e.g. a long press on the first draft gives
        // position 1 and reads index 0.
        PreDraftVO preDraftVO = draftVOList.get(position - 1);
        switch (item.getItemId()) {
            case 1:
                // The id is stored in a field because DelPrescriptionDraftThread and afterDelDraft
                // both read it from there.
                draftId = preDraftVO.getDraftId();
                new DelPrescriptionDraftThread().start();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * With no catalog and no keyword it loads the doctor's own common prescriptions; otherwise it
     * loads classic prescriptions, where GetClassicPrescriptionThread prefers the keyword over the
     * catalog. Example: typing "GZ" with catalog "" goes to the classic search by name.
     */
    private void loadPrescriptions() {
        if (UtilString.isBlank(selectedCatalogId) && UtilString.isBlank(searchKeyword)) {
            loadDoctorSavePres();
        } else {
            loadClassicPres();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result from either detail screen leaves this screen open and
        // unchanged.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 27:
                // The chosen history prescription is passed up with isNew false and isHistory
                // true, the same flags callPre uses.
                Prescription prescription = (Prescription) data.getSerializableExtra("callPrescription");
                if (prescription != null) {
                    Intent intent = new Intent();
                    intent.putExtra("prescriptionId", prescription.getPrescriptionId());
                    intent.putExtra("isNew", false);
                    intent.putExtra("isHistory", true);
                    intent.putExtra("diagnosis", prescription.getDiagnosis());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case 28:
                // A blank id is ignored inside callClassicPre, so the screen then stays open.
                callClassicPre(data.getStringExtra("prescriptionId"));
                break;
            default:
                break;
        }
    }

    /**
     * Tab headers set currentPage before changeMenu, which reads it to pick the panel and the
     * load.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback: {
                finish();
                break;
            }
            case R.id.rl_menu1: {
                currentPage = 0;
                changeMenu();
                break;
            }
            case R.id.rl_menu2: {
                currentPage = 1;
                changeMenu();
                break;
            }
            case R.id.rl_menu3: {
                currentPage = 2;
                changeMenu();
                break;
            }
            case R.id.iv_close: {
                cancelSearch();
                break;
            }
            case R.id.tv_cancel_search: {
                // setText("") fires afterTextChanged with a blank keyword, which reloads the
                // current tab without a filter; searchKeyword is then set again here.
                mSearchET.setText("");
                searchKeyword = "";
                cancelSearchTV.setVisibility(View.GONE);
                hideSoftKeyboard();
                break;
            }
            case R.id.rl_call_common: {
                callCommonPre();
                break;
            }
            default:
                break;
        }
    }

    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(id = R.id.lv_catalog)
    private ListView catalogLV;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout selectMenuLL;

    @ViewInject(id = R.id.v_split)
    private View splitView;
    @ViewInject(id = R.id.rl_common_pre)
    private LinearLayout comPreLL;
    @ViewInject(id = R.id.rl_draft_pre)
    private RelativeLayout draftPreRL;
    @ViewInject(id = R.id.rl_sended_pre)
    private RelativeLayout sendedPreRL;
    @ViewInject(id = R.id.tv_empty)
    private TextView emptyTV;
    /**
     * Recolours the tab captions and underlines for currentPage, shows that tab's panel, resets
     * its page to 1 and reloads it.
     */
    private void changeMenu() {
        emptyTV.setVisibility(View.GONE);
        emptyListTV.setVisibility(View.GONE);
        // getColor returns an ARGB int that is turned into a string and parsed back, which gives
        // the same value; an opaque colour such as 0xFF00FF00 round-trips as "-16711936".
        String blue = getResources().getColor(R.color.green_default) + "";
        String gray = getResources().getColor(R.color.gray4) + "";

        for (int i = 0; i < menuTextList.size(); i++) {
            TextView textView = menuTextList.get(i);
            if (i == currentPage) {
                textView.setTextColor(Integer.parseInt(blue));
            } else {
                textView.setTextColor(Integer.parseInt(gray));
            }
        }

        for (int i = 0; i < radioLineList.size(); i++) {
            View view = radioLineList.get(i);
            if (i == currentPage) {
                view.setBackgroundColor(Integer.parseInt(blue));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        if (currentPage == 0) {
            splitView.setVisibility(View.GONE);
            comPreLL.setVisibility(View.GONE);
            draftPreRL.setVisibility(View.GONE);
            sendedPreRL.setVisibility(View.VISIBLE);
            mSearchET.setHint("搜索患者姓名或诊断");
            // Page 1 makes processAfterPatientPrescriptionLoaded replace rather than append the
            // records.
            myPageNumber = 1;
            loadPatientHistoryPres();
        } else if (currentPage == 1) {
            splitView.setVisibility(View.GONE);
            comPreLL.setVisibility(View.GONE);
            sendedPreRL.setVisibility(View.GONE);

            draftPreRL.setVisibility(View.VISIBLE);
            mSearchET.setHint("搜索患者姓名或诊断");
            // Page 1 makes afterLoadDraftList clear the old drafts first.
            draftPageNumber = 1;
            loadPreDraft();
        } else {
            // Any tab other than 0 or 1 shows the catalog and common-prescription panel and goes
            // through loadPrescriptions' routing.
            splitView.setVisibility(View.VISIBLE);
            comPreLL.setVisibility(View.VISIBLE);
            sendedPreRL.setVisibility(View.GONE);

            draftPreRL.setVisibility(View.GONE);
            mSearchET.setHint("搜索方名");
            loadPrescriptions();
        }
    }

    private List<ClassicPrescription> commonListLoaded;

    /**
     * Collects every selected prescription from mClassicListLoaded. One selection returns it as
     * "prescriptionId"; two or more return a comma-joined "selectedPreIds", e.g. ids a and b give
     * "a,b". No selection shows a tip and keeps the screen open.
     */
    private void callCommonPre() {
        String selectedPreIds = "";
        int selectedCount = 0;
        for (int i = 0; i < mClassicListLoaded.size(); i++) {
            ClassicPrescription classicPrescription = mClassicListLoaded.get(i);
            // A null selection flag counts as not selected.
            if (classicPrescription.getSelected() != null && classicPrescription.getSelected() == 1) {
                if (selectedPreIds.equals("")) {
                    selectedPreIds = classicPrescription.getPrescriptionId();
                } else {
                    selectedPreIds = selectedPreIds + "," + classicPrescription.getPrescriptionId();
                }
                selectedCount++;
            }
        }
        // With nothing ticked a confirm dialog is shown and no result is set.
        if (selectedCount == 0) {
            showPopupTips("请选中要调用的常用方");
            return;
        } else {
            Intent intent = new Intent();
            if (selectedCount == 1) {
                intent.putExtra("prescriptionId", selectedPreIds);
            } else {
                intent.putExtra("selectedPreIds", selectedPreIds);
            }
            intent.putExtra("isNew", false);
            intent.putExtra("isHistory", false);
            intent.putExtra("processWay", processWay);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * Handles message 1 on the UI thread. Page 1 clears the list first, and later pages append.
     * The empty text appears only when the list is still empty afterwards, so an empty page 2
     * leaves the rows from page 1 and the text untouched.
     */
    private void processAfterPatientPrescriptionLoaded(Object msgObj) {

        hideLoadingDialog();
        closeLoading();
        // The history thread always sends a List<MedicalRecord> with message 1, so this cast
        // matches what is sent.
        List<MedicalRecord> list = (List<MedicalRecord>) msgObj;
        if (myPageNumber == 1) {
            mRecordList.clear();
        }
        if (list != null && list.size() > 0) {
            mRecordList.addAll(list);
            emptyListTV.setVisibility(View.GONE);
        } else if (mRecordList.isEmpty()) {
            if (UtilString.isNotBlank(searchKeyword)) {
                emptyListTV.setText("未搜索到相应处方");
            } else {
                emptyListTV.setText("暂无处方");
            }
            emptyListTV.setVisibility(View.VISIBLE);
        }
        mRecordAdapter.notifyDataSetChanged();
    }

    /**
     * Handles message 2 for both common and classic loads, always replacing the whole list since
     * these loads are not paged. A message with no object, such as the one sent when catalogs fail
     * to load, clears the list and shows the empty text.
     */
    private void processAfterCommonPrescriptionLoaded(Object msgObj) {
        hideLoadingDialog();
        mClassicListLoaded.clear();
        List<ClassicPrescription> list = (List<ClassicPrescription>) msgObj;

        if (list != null && list.size() > 0) {
            mClassicListLoaded.addAll(list);
            emptyTV.setVisibility(View.GONE);
        } else {
            // The empty text depends on whether a search is active: one wording for a search with
            // no hits, another for an empty catalog.
            if (UtilString.isNotBlank(searchKeyword)) {
                emptyTV.setText("未搜索到相应常用方");
            } else {
                emptyTV.setText("该分类下暂无常用方");
            }
            emptyTV.setVisibility(View.VISIBLE);
        }
        mClassicAdapter.notifyDataSetChanged();

    }

    /**
     * Handles message 533 with an index straight into draftVOList, with no header offset. It
     * returns the draft id, the stored prescription JSON as a string and the patient account, then
     * finishes; any exception is printed and the screen stays open.
     */
    private void callDraftByPos(int position) {
        try {
            PreDraftVO preDraftVO = draftVOList.get(position);
            Intent intent1 = new Intent();
            intent1.putExtra("draftId", preDraftVO.getDraftId());
            intent1.putExtra("draftJsonStr", preDraftVO.getPrescription().toString());
            intent1.putExtra("patientAccountNo", preDraftVO.getPatientAccountNo());
            setResult(RESULT_OK, intent1);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles message 31. On "ACK" it rebuilds draftVOList without the entry whose id equals
     * draftId, keeping the order of the rest, then clears draftId. Any other code shows errorMsg
     * as a toast and leaves the list unchanged.
     */
    private void afterDelDraft(String resultJsonStr) {
        try {
            Log.e("全科用药===", resultJsonStr);
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if ("ACK".equals(errorCode)) {
                //处理本地草稿数据
                List<PreDraftVO> temList = new ArrayList<>();
                for (PreDraftVO preDraftVO : draftVOList) {
                    // Every draft with a matching id is skipped, so duplicates of the deleted id
                    // are removed as well.
                    if (draftId != null && draftId.equals(preDraftVO.getDraftId())) {
                        continue;
                    }
                    temList.add(preDraftVO);
                }
                draftVOList.clear();
                draftVOList.addAll(temList);
                preDraftAdapter.notifyDataSetChanged();
                draftId = "";
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a classic prescription with isNew true, which sets it apart from the history and
     * common results that send false; a blank id leaves the screen open.
     */
    private void callClassicPre(String prescriptionId) {
        if (UtilString.isBlank(prescriptionId)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("prescriptionId", prescriptionId);
        intent.putExtra("isNew", true);
        intent.putExtra("isHistory", false);
        intent.putExtra("diagnosis", "");

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Handles message 200. Inside the catalog at parentPos only the sub-item at itemPos is marked
     * and becomes selectedCatalogId, while sub-items of every other catalog are unmarked. Example:
     * parentPos 2 and itemPos 0 select the first sub-catalog of the third entry. Top-level showSub
     * flags are left as they are.
     */
    private void subItemClick(int parentPos, int itemPos) {
        for (int m = 0; m < catalogList.size(); m++) {
            List<Catalog> list = catalogList.get(m).getSubCatalogs();
            if (list != null && list.size() > 0) {
                if (m == parentPos) {
                    for (int n = 0; n < list.size(); n++) {
                        Catalog catalog = list.get(n);
                        if (n == itemPos) {
                            catalog.setShowSub(1);
                            selectedCatalogId = catalog.getCatalogId();
                        } else {
                            Integer showSub = null;
                            catalog.setShowSub(showSub);
                        }
                    }
                } else {
                    for (int n = 0; n < list.size(); n++) {
                        Catalog catalog = list.get(n);
                        Integer showSub = null;
                        catalog.setShowSub(showSub);
                    }
                }
            }
        }

        catalogAdapter.notifyDataSetChanged();
        // Calls loadClassicPres directly, without loadPrescriptions' routing; if a keyword is set,
        // the classic thread still searches by name.
        loadClassicPres();
    }

    /**
     * Handles message 5. Only tab 0 maps pos to a record; on other tabs obj stays null and nothing
     * happens. Group rows are ignored, and a record with no prescription id leaves the screen
     * open.
     */
    private void callPre(int pos) {
        Object obj = null;
        if (currentPage == 0) {
            obj = mRecordList.get(pos);
        }

        if (obj instanceof MedicalRecord) {
            MedicalRecord record = (MedicalRecord) obj;
            if (record.isGroup()) {
                return;
            }
            if (record != null) {
                if (record.getPrescriptionId() != null && record.getPrescriptionId().length() > 0) {
                    // Writes into the launch intent, so the result also carries every extra this
                    // activity was started with.
                    this.intent.putExtra("prescriptionId", record.getPrescriptionId());
                    this.intent.putExtra("isNew", false);
                    this.intent.putExtra("isHistory", true);
                    this.intent.putExtra("processWay", processWay);
                    this.intent.putExtra("diagnosis", record.getDiagnosis());
                    setResult(RESULT_OK, this.intent);
                    finish();
                }
            }
        }
    }

    /**
     * Stops the refresh indicator on both pull lists; MyHandler calls it before dispatching every
     * message.
     */
    private void closeLoading() {
        mListView.onRefreshComplete();
        draftLV.onRefreshComplete();
    }

    /**
     * Handles message 100 from failed loads; the refresh indicator has already been closed by
     * MyHandler.
     */
    private void loadError() {
        hideLoadingDialog();
    }


    /**
     * The call button is shown only for drug type "ZCY" on tab 2 or 3. drugType must be non-null
     * here because equals is called on it.
     */
    private void showCallBtn() {
        if (drugType.equals("ZCY")) {
            if (currentPage == 2 || currentPage == 3) {
                callCommonRL.setVisibility(View.VISIBLE);
            } else {
                callCommonRL.setVisibility(View.GONE);
            }
        } else {
            callCommonRL.setVisibility(View.GONE);
        }
    }

    private DoctorPreListRefreshReceiver doctorPreListRefreshReceiver;

    /**
     * Reloads the doctor's common list only on tab 0 with no catalog selected; its result, message
     * 2, refills mClassicListLoaded.
     */
    class DoctorPreListRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (currentPage == 0 && UtilString.isBlank(selectedCatalogId)) {
                loadDoctorSavePres();
            }
        }
    }

    private void loadDoctorSavePres() {
        new GetDoctorPrescriptionThread().start();
    }

    /**
     * Null until a successful draft response; the pull-up listener treats null as "no more pages".
     */
    private Integer draftTotalPages;
    private int draftPageNumber = 1;
    private int draftRefreshMode = 1;//1：初始加载，下拉刷新；2：上拉加载
    private boolean draftIsLoading = false;

    /**
     * Initialised at declaration so it already exists when initView builds preDraftAdapter on it.
     */
    private List<PreDraftVO> draftVOList = new ArrayList<>();

    private void loadPreDraft() {
        new GetAuditDraftThread().start();
    }

    /**
     * Handles message 6. A blank response returns without a toast. "ACK" stores totalPages, clears
     * the list for page 1 and appends each draft. Any other code, or any exception, falls through
     * to the generic failure toast below.
     */
    private void afterLoadDraftList(String resultJsonStr) {
        try {
            Log.e("获取患者列表", resultJsonStr);
            if (UtilString.isBlank(resultJsonStr)) {
                return;
            }
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            if (jsonObject.getString("errorCode").equals("ACK")) {

                draftTotalPages = jsonObject.getInt("totalPages");
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (draftPageNumber == 1) {
                    draftVOList.clear();
                    preDraftAdapter.notifyDataSetChanged();
                }
                if (jsonArray != null && jsonArray.length() > 0) {
                    Gson gson = new Gson();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject temJson = jsonArray.getJSONObject(i);
                        // Gson fills the plain fields; the nested "prescription" object is then
                        // kept as a JSONObject so callDraftByPos can send it on with toString().
                        PreDraftVO preDraftVO = gson.fromJson(temJson.toString(), PreDraftVO.class);
                        JSONObject preJson = temJson.getJSONObject("prescription");
                        preDraftVO.setPrescription(preJson);
                        draftVOList.add(preDraftVO);
                    }
                    preDraftAdapter.notifyDataSetChanged();
                }
                if (draftVOList != null && draftVOList.size() > 0) {
                    emptyListTV.setVisibility(View.GONE);
                } else {
                    if (UtilString.isNotBlank(searchKeyword)) {
                        emptyListTV.setText("未搜索到相应草稿方");
                    } else {
                        emptyListTV.setText("您未保存草稿方");
                    }
                    emptyListTV.setVisibility(View.VISIBLE);
                }
                // Returning here skips the failure toast used for every other path.
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // errMsg starts blank, so the fixed failure text is always the one shown.
        String errMsg = "";
        if (UtilString.isBlank(errMsg)) {
            errMsg = "获取数据失败";
        }
        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();


    }

    private void loadPatientHistoryPres() {
        new GetHistoryPrescriptionThread().start();
    }

    private List<ClassicPrescription> mClassicListLoaded;
    private String selectedCatalogId;//当前选中的方案分类ID

    private void loadClassicPres() {
        // Reads searchKeyword and selectedCatalogId when the thread runs, so it uses whatever
        // values they hold at that moment.
        new GetClassicPrescriptionThread().start();
    }

    /**
     * Kept in a field so the confirm button can dismiss it and onDestroy can dismiss one that is
     * still showing.
     */
    private DialogMsgOpt forceDialog;

    /**
     * Blank text shows nothing; otherwise a one-button dialog that closes when rl_confirm_btn is
     * tapped.
     */
    private void showPopupTips(String tipsMsg) {
        if (UtilString.isBlank(tipsMsg)) {
            return;
        }
        forceDialog = new DialogMsgOpt(context, tipsMsg, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                }
            }
        });
        forceDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here stops a still-open dialog outliving the activity's window.
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        if (this.doctorPreListRefreshReceiver != null) {
            // Unregistered once and nulled, matching the single registerReceiver in onCreate.
            context.unregisterReceiver(doctorPreListRefreshReceiver);
            this.doctorPreListRefreshReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * 获取经典方及类别
     */

    private List<Catalog> catalogList = new ArrayList<>();
    /**
     * Built in initView over catalogList and refreshed by afterLoadCatalogsSuccess and the catalog
     * click handlers.
     */
    private PreCatalogAapter catalogAdapter;

    /**
     * Handles message 11. "ACK" with a non-empty data array rebuilds catalogList, with a "我的"
     * entry first whose id is empty and which starts expanded, followed by each server catalog and
     * its sub-catalogs. A non-ACK code, an empty array or a parse error sends message 2 with no
     * object instead, which clears the prescription list and shows the empty text.
     */
    private void afterLoadCatalogsSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                handler.sendEmptyMessage(2);
                return;
            }
            catalogList.clear();
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                Catalog myCatalog = new Catalog();
                myCatalog.setName("我的");
                myCatalog.setCatalogId("");
                // Marked as shown so the doctor's own entry starts expanded; its empty id makes
                // loadPrescriptions use the doctor's common list.
                myCatalog.setShowSub(1);
                catalogList.add(myCatalog);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    Catalog catalog = new Catalog();

                    String catalogName = jsonObj.getString("catalogName");
                    String catalogId = jsonObj.getString("catalogId");
                    catalog.setName(catalogName);
                    catalog.setCatalogId(catalogId);
                    // Sub-catalogs are attached only when the key exists and the array is
                    // non-empty; otherwise getSubCatalogs stays unset, which the catalog click
                    // treats as a leaf.
                    if (jsonObj.has("subCatalogs")) {
                        JSONArray subArray = jsonObj.getJSONArray("subCatalogs");
                        if (subArray != null && subArray.length() > 0) {
                            List<Catalog> temList = new ArrayList<>();
                            for (int j = 0; j < subArray.length(); j++) {
                                JSONObject subJsonObj = subArray.getJSONObject(j);
                                Catalog subCatalog = new Catalog();
                                String subCatalogName = subJsonObj.getString("catalogName");
                                String subCatalogId = subJsonObj.getString("catalogId");
                                subCatalog.setName(subCatalogName);
                                subCatalog.setCatalogId(subCatalogId);
                                temList.add(subCatalog);
                            }
                            catalog.setSubCatalogs(temList);
                        }
                    }

                    catalogList.add(catalog);

                }
                catalogAdapter.notifyDataSetChanged();
            } else {
                handler.sendEmptyMessage(2);
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(2);
        } catch (JSONException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(2);
        }
    }

    private TextWatcher watcher0;
    private String fromPage = "";

    /**
     * Wires the search box. Every text change reloads the current tab from page 1 with the new
     * keyword, so each keystroke starts a new request thread. Focus toggles the clear icon, and
     * the keyboard's search action only hides the keyboard.
     */
    private void initSearchView() {
        watcher0 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Upper-casing makes the keyword case-insensitive from the caller's side, e.g.
                // typing " gz " searches for "GZ".
                searchKeyword = s.toString().trim().toUpperCase();
                if (UtilString.isNotBlank(searchKeyword)) {
                    closeIV.setVisibility(View.VISIBLE);
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    if (currentPage == 0) {
                        myPageNumber = 1;
                        loadPatientHistoryPres();
                    } else if (currentPage == 1) {
                        draftPageNumber = 1;
                        loadPreDraft();
                    } else {
                        myPageNumber = 1;
                        // On the common/classic tab the catalog list is hidden during a search and
                        // shown again when the box is cleared, because a keyword overrides catalog
                        // selection.
                        catalogLV.setVisibility(View.GONE);
                        loadPrescriptions();
                    }

                } else {
                    closeIV.setVisibility(View.GONE);
                    if (currentPage == 0) {
                        myPageNumber = 1;
                        loadPatientHistoryPres();
                    } else if (currentPage == 1) {
                        draftPageNumber = 1;
                        loadPreDraft();
                    } else {
                        myPageNumber = 1;
                        catalogLV.setVisibility(View.VISIBLE);
                        loadPrescriptions();
                    }
                }
            }
        };
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    closeIV.setVisibility(View.VISIBLE);
                } else {
                    closeIV.setVisibility(View.GONE);
                }
            }
        });
        // The search has already run on text change, so this action only hides the keyboard and
        // reports the event as handled.
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean returnBoolean = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    closeIV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    returnBoolean = true;
                }
                return returnBoolean;
            }
        });
        mSearchET.addTextChangedListener(watcher0);
    }

    /**
     * Clearing the text fires the watcher, which reloads the current tab without a filter.
     */
    private void cancelSearch() {
        hideSoftKeyboard();
        mSearchET.setText("");
        searchKeyword = "";
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard hides whichever field has focus.
        inputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * A static class with a weak reference, so queued messages do not keep a finished activity
     * alive. It is built on the main thread in onCreate, so handleMessage runs on the UI thread,
     * where list and view updates are allowed.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescribeZYV2Activity> mActivity;

        MyHandler(PrescribeZYV2Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescribeZYV2Activity activity = mActivity.get();
            // Once the activity has been collected, late replies from background threads are
            // dropped.
            if (activity == null) {
                return;
            }

            try {
                // Runs before the switch, so any message id, even one with no case, ends the
                // pull-to-refresh animation.
                activity.closeLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Routes thread replies (1, 2, 6, 11, 31, 100), error toasts (3) and row actions (5,
            // 200, 201, 533) to activity methods; ids with no case do nothing beyond the
            // closeLoading above.
            switch (msg.what) {
                case 1: {
                    activity.processAfterPatientPrescriptionLoaded(msg.obj);
                    break;
                }
                case 2: {
                    activity.processAfterCommonPrescriptionLoaded(msg.obj);
                    break;
                }
                case 3: {
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                }
                case 4: {
                    activity.closeLoading();
                    break;
                }
                case 5: {
                    activity.callPre(msg.getData().getInt("pos"));
                    break;
                }
                case 6: {
                    activity.afterLoadDraftList(msg.getData().getString("resultJsonStr"));
                    break;
                }
                case 11: {
                    activity.afterLoadCatalogsSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                }
                case 31: {
                    activity.afterDelDraft(msg.getData().getString("resultJsonStr"));
                    break;
                }
                case 100: {
                    activity.loadError();
                    break;
                }
                case 200: {
                    int parentPos = msg.getData().getInt("parentPos");
                    int itemPos = msg.getData().getInt("itemPos");
                    activity.subItemClick(parentPos, itemPos);

                    break;
                }
                case 201: {
                    activity.callClassicPre(msg.getData().getString("prescriptionId"));
                    break;
                }
                case 533: {
                    int pos = msg.getData().getInt("pos");
                    activity.callDraftByPos(pos);
                    break;
                }
                default: {
                    break;
                }
            }

        }
    }

    /**
     * Loads one page of sent prescriptions. Without a keyword it filters by patientAccountNo; with
     * one it sends fullName instead, so the search is not limited to this patient. processingWay
     * is added only for drug type "ZY" when it is not -1.
     */
    private class GetHistoryPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("drugType", drugType);
                params.put("pageNumber", myPageNumber + "");
                if (drugType != null && drugType.equals("ZY")) {
                    if (processingWay != null && processingWay != -1) {
                        params.put("processingWay", processingWay + "");
                    }
                }
                if (privateClinic != null && privateClinic == 2) {
                    params.put("privateClinic", privateClinic + "");
                }

                if (UtilString.isBlank(searchKeyword)) {
                    params.put("patientAccountNo", patientAccountNo);
                } else {
                    params.put("fullName", searchKeyword != null ? searchKeyword : "");
                }

                // A blocking call on this worker thread, which keeps network work off the UI
                // thread.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getPatientMedicalRecordsByDrugType.action", params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {

                    Log.e("获取处方记录返回值", "length=" + resultJsonStr.length());

                    JSONObject resultJson = new JSONObject(resultJsonStr);

                    String errorCode = resultJson.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        // Written on this thread and read by the pull-up listener on the UI
                        // thread.
                        totalPages = resultJson.getInt("totalPages");
                        if (resultJson.has("medicalRecords")) {
                            List<MedicalRecord> temList = new ArrayList<>();
                            JSONArray jsonArray = resultJson.getJSONArray("medicalRecords");
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    MedicalRecord medicalRecord = new MedicalRecord();
                                    if (json.has("actualPatientId")) {
                                        medicalRecord.setActualPatientId(json.getString("actualPatientId"));
                                    }
                                    if (json.has("diagnosis")) {
                                        medicalRecord.setDiagnosis(json.getString("diagnosis"));
                                    }
                                    if (json.has("fullName")) {
                                        medicalRecord.setFullName(json.getString("fullName"));
                                    }
                                    medicalRecord.setSex(JsonUtil.getJsonStr(json, "sex"));
                                    medicalRecord.setAgeInfo(JsonUtil.getJsonStr(json, "ageInfo"));
                                    medicalRecord.setMarriage(JsonUtil.getJsonStr(json, "marriage"));
                                    if (json.has("content")) {
                                        medicalRecord.setContent(json.getString("content"));
                                    }
                                    if (json.has("createdOn")) {
                                        medicalRecord.setCreatedOn(json.getString("createdOn"));
                                    }
                                    if (json.has("drugType")) {
                                        medicalRecord.setDrugType(json.getString("drugType"));
                                    }
                                    if (json.has("drugTypeName")) {
                                        medicalRecord.setDrugTypeName(json.getString("drugTypeName"));
                                    }
                                    if (json.has("prescriptions")) {
                                        JSONArray jsonArray2 = json.getJSONArray("prescriptions");
                                        if (jsonArray2.length() > 0) {
                                            // Only the first prescription of each record supplies
                                            // the id, drug summary and order status shown in the
                                            // row.
                                            JSONObject json2 = jsonArray2.getJSONObject(0);
                                            if (json2.has("prescriptionId")) {
                                                medicalRecord.setPrescriptionId(json2.getString("prescriptionId"));
                                            }
                                            if (json2.has("drugItemsDesc")) {
                                                medicalRecord.setDrugItemDesc(json2.getString("drugItemsDesc"));
                                            }
                                            if (json2.has("orderStatus")) {
                                                medicalRecord.setOrderStatus(json2.getString("orderStatus"));
                                            }
                                            if (json2.has("orderStatusName")) {
                                                medicalRecord.setOrderStatusName(json2.getString("orderStatusName"));
                                            }
                                        }
                                    }
                                    temList.add(medicalRecord);
                                }
                            }

                            // Sent even when the array is empty, so a first page clears the list
                            // and the empty text is shown.
                            Message msg = handler.obtainMessage(1);
                            // Sent even when the array is empty, so a first page clears the list
                            // and the empty text is shown.
                            msg.obj = temList;
                            msg.sendToTarget();
                            return;
                        }
                    }
                }
                // A blank response, a non-ACK code or a missing medicalRecords key all end here;
                // message 100 hides the loading dialog.
                handler.sendEmptyMessage(100);
            } catch (Exception e) {
                handler.sendEmptyMessage(100);
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Loads the doctor's own common prescriptions, filtered by prescriptionName, which is empty
     * when no keyword is set. On "ACK" the parsed list goes to
     * processAfterCommonPrescriptionLoaded through message 2; an exception sends message 100.
     */
    private class GetDoctorPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("drugType", drugType);
                params.put("prescriptionName", searchKeyword != null ? searchKeyword : "");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getDoctorPrescriptionsV2.action", params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Log.e("获取常用处方" + drugType + "返回值", resultJsonStr);
                    Gson gson = new Gson();
                    ClassicPrescriptionList classicPrescriptionList = gson.fromJson(resultJsonStr, ClassicPrescriptionList.class);
                    if (classicPrescriptionList != null && classicPrescriptionList.getErrorCode() != null && classicPrescriptionList.getErrorCode().equals("ACK")) {
                        List<ClassicPrescription> temList = classicPrescriptionList.getPrescriptions();

                        Message msg = handler.obtainMessage(2);
                        msg.obj = temList;
                        msg.sendToTarget();
                        return;
                    }
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(100);
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Loads classic prescriptions either by name when a keyword is set or by selectedCatalogId
     * otherwise, never both. "ACK" posts the list as message 2; every other outcome, including
     * exceptions, posts message 100.
     */
    private class GetClassicPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("drugType", drugType);
                params.put("fromAccountNo", doctorAccountNo);
                if (UtilString.isNotBlank(searchKeyword)) {
                    params.put("prescriptionName", searchKeyword);
                } else {
                    params.put("catalogId", selectedCatalogId);
                }

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getClassicalPrescriptionListV2.action", params);

                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Log.e("获取经典处方" + drugType + "返回值", resultJsonStr);
                    Gson gson = new Gson();
                    ClassicPrescriptionList classicPrescriptionList = gson.fromJson(resultJsonStr, ClassicPrescriptionList.class);
                    if (classicPrescriptionList != null && classicPrescriptionList.getErrorCode() != null && classicPrescriptionList.getErrorCode().equals("ACK")) {
                        List<ClassicPrescription> temList = classicPrescriptionList.getPrescriptions();
                        Message msg = handler.obtainMessage(2);
                        msg.obj = temList;
                        msg.sendToTarget();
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
     * Fetches the catalog tree once, at startup, and passes the raw response to
     * afterLoadCatalogsSuccess through message 11, which does all the parsing and error handling.
     */
    private class GetClassicCatalogsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", doctorAccountNo);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getClassicalPrescriptionsCatalogs.action", params);

                Log.e("catalog==", resultJsonStr);
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(100);
                super.run();
            }
        }
    }

    /**
     * 删除草稿处方
     */
    private String draftId;

    /**
     * Deletes the draft whose id is in draftId and posts the raw response as message 31; a missing
     * id is sent as an empty string.
     */
    private class DelPrescriptionDraftThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("draftId", draftId != null ? draftId : "");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/delPrescriptionDraft.action", params);
                Log.e("请求返回", resultJsonStr);
                Message msg = handler.obtainMessage(31);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }
        }
    }

    /**
     * Loads one page of available drafts for this patient and keyword. For "ZY" the type sent
     * gains a suffix: a null or non-positive processingWay gives "ZY_0", and any positive one
     * gives "ZY_3". For example, an absent extra (-1) gives "ZY_0" and 2 gives "ZY_3"; other drug
     * types are sent unchanged.
     */
    private class GetAuditDraftThread extends Thread {
        @Override
        public void run() {
            try {
                String drugTypeTem = drugType;
                if (drugType != null && drugType.equals("ZY")) {
                    if( processingWay == null || processingWay <= 0) {
                        drugTypeTem = drugTypeTem + "_0";
                    }else{
                        drugTypeTem = drugTypeTem + "_3";
                    }
                }
                Log.e("drugType==", drugType+"---"+processingWay+"==="+drugTypeTem);
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("draftStatus", "avail");
                params.put("fullName",searchKeyword);
                params.put("drugType",drugTypeTem);
                params.put("pageNumber", draftPageNumber + "");
                params.put("patientAccountNo", patientAccountNo);
                String jsonString = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getPagePrescriptionDraftList.action", params);

                // Any non-null response, even one with an error code, goes to afterLoadDraftList
                // through message 6, which decides whether to show the failure toast.
                if (jsonString != null) {
                    Message msg = handler.obtainMessage(6);
                    msg.getData().putString("resultJsonStr", jsonString);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Message 3 shows this error text; like every message, it also closes the refresh
            // indicator.
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "网络异常,请稍后再试");
            handler.sendMessage(msg);
            super.run();
        }
    }
}
