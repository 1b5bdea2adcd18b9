/*
 * Shows the disease-manual catalog for one department: a list of top-level catalogs and a grid of
 * manuals for the chosen catalog. onCreate restores the department saved for the logged-in account
 * and starts a background fetch. Each worker thread makes a blocking POST and posts the raw reply
 * or an error to MyHandler, so parsing and list updates run on the main thread. The parse methods
 * refill top1List and top2List in place, and the adapters then redraw from those same lists.
 * Tapping a manual logs a browse record and opens it in WebViewActivity, and choosing another
 * department reloads everything.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.CatalogAdapterV2;
import com.cyvonor.doctor.adapter.CatalogGridAdapterV2;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.DrugCatalogList;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.htmlcleaner.Utils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiseaseManualActivity extends BaseActivity {
    @ViewInject(id = R.id.main_rl)
    private RelativeLayout mainRL;
    /**
     * The launching intent is kept and later reused for the search screen, so its original extras
     * are passed on along with articleType.
     */
    private Intent intent;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private DialogSelect existDialog;
    private Context context;
    @ViewInject(id = R.id.lv_top1_catalogs)
    private ListView top1LV;
    /**
     * This is the same list object held by catalogAdapter, so it is cleared and refilled rather
     * than replaced, or the adapter would keep showing old data.
     */
    private List<DrugCatalog> top1List;
    private CatalogAdapterV2 catalogAdapter;
    /**
     * Null means no top-level entry is chosen yet, and parseCatalogs then selects the first one
     * automatically; a department change sets it back to null.
     */
    private String selectedCatalog;//选中的药品分类ID
    private DrugCatalogList drugCatalogList = null;

    @ViewInject(id = R.id.gv_top2_catalog)
    private GridView top2GV;
    /**
     * This is shared with subCatalogAdapter and refilled in place; it holds either a catalog's
     * manuals or the search results.
     */
    private ArrayList<DrugCatalog> top2List;
    private CatalogGridAdapterV2 subCatalogAdapter;
    /**
     * This is the top-level entry whose manuals are shown; getManualCatalogDiseaseThread reads its
     * id and parseCatalogDiseases stores the fetched manuals on it.
     */
    private DrugCatalog selectedDrugCatalog1 = null;

    private TextWatcher watcher0;
    @ViewInject(id = R.id.tv_dept_name)
    private TextView deptTV;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(click = "click", id = R.id.rl_change)
    private RelativeLayout changeRL;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    @ViewInject(click = "click", id = R.id.search_ll)
    private RelativeLayout searchLL;
    @ViewInject(click = "click", id = R.id.iv_close)
    private ImageView clearKewordIV;
    private String catalogId;//科室ID
    private String catalogName;//科室名称
    private String diseaseName;
    private MyHandler handler;
    /**
     * browserId, browserType and browserTitle are set on a grid tap just before
     * saveBrowseRecordsThread starts, and that thread reads them when it runs.
     */
    private String browserId;//需要记录浏览信息的id（诊疗手册id）
    private String browserType;
    private String browserTitle;//浏览页面标题

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disease_manual);
        // The handler is created on the main thread before any worker starts, so every posted
        // result is handled on the UI thread.
        handler = new DiseaseManualActivity.MyHandler(this);
        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        intent = getIntent();
        // The login name defaults to an empty string and is part of every per-account preference
        // key below.
        doctorAccountNo = sharedata.getString("loginname", "");

        // Both lists must exist before initCatalogView, because the adapters are built around
        // these exact objects.
        top1List = new ArrayList<DrugCatalog>();
        top2List = new ArrayList<>();
        initCatalogView();//初始化分类listview
        // Keys are made by appending the account, so an account "d1" reads
        // "defaultDiseaseManualCatalogId_d1"; saveDeptInfo writes the same keys.
        catalogId = sharedata.getString("defaultDiseaseManualCatalogId_" + doctorAccountNo, "");
        catalogName = sharedata.getString("defaultDiseaseManualCatalogNAME_" + doctorAccountNo, "");
        initDeptName();
        // The reply may name a department of its own, and parseCatalogs then replaces and saves
        // the one restored above.
        new getManualCatalogs().start();
    }

    private void initView() {
    }

    /**
     * A blank name leaves the current label unchanged rather than clearing it.
     */
    private void initDeptName() {
        top1LV.setVisibility(View.VISIBLE);
        if (UtilString.isNotBlank(catalogName)) {
            deptTV.setText(catalogName);
        }
    }

    /**
     * 初始化分类View
     */
    private void initCatalogView() {
        catalogAdapter = new CatalogAdapterV2(this, top1List, selectedCatalog, "");
        top1LV.setAdapter(catalogAdapter);
        top1LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                showDiseases(position);
            }
        });

        subCatalogAdapter = new CatalogGridAdapterV2(this, top2List, "");
        top2GV.setAdapter(subCatalogAdapter);
        top2GV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // The position indexes top2List directly, which holds because the grid adapter is
                // backed by that same list.
                DrugCatalog catalog = top2List.get(position);

                browserType = "diseaseManual";
                browserId = catalog.getCatalogId();
                browserTitle = catalog.getCatalogName();
                new saveBrowseRecordsThread().start();

                String catalogUrl = catalog.getCatalogUrl();
                // A local intent is used here so the activity's intent field is left untouched;
                // fromId carries the same id that is sent in the browse record.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("pageUrl", catalogUrl);
                intent.putExtra("needShare", true);
                intent.putExtra("title", "诊疗手册");
                intent.putExtra("fromPage", "manual");
                intent.putExtra("fromId", browserId);
                startActivity(intent);
            }
        });
    }

    /**
     * Marks the tapped entry as selected, then fills the grid from its cached sub-entries if it
     * has any; otherwise it fetches the manuals, which come back as message 4.
     */
    private void showDiseases(int position) {
        selectedCatalog = top1List.get(position).getCatalogId();
        catalogAdapter.setSelectedItem(selectedCatalog);
        catalogAdapter.notifyDataSetChanged();
        selectedDrugCatalog1 = top1List.get(position);
        // The grid is emptied before the cache check, so it stays blank until the fetch reply is
        // parsed.
        top2List.clear();

        List<DrugCatalog> catalogs = selectedDrugCatalog1.getSubCatalogs();
        if (catalogs != null && catalogs.size() > 0) {
            // An empty id clears the grid highlight for the newly shown entries.
            subCatalogAdapter.setSelectedItem("");
            top2List.addAll(catalogs);
            // Message 2 only calls notifyDataSetChanged on the grid, queued on the main thread.
            handler.sendEmptyMessage(2);
        } else {
            new getManualCatalogDiseaseThread().start();
        }
    }

    /**
     * Wired through the click attribute of the ViewInject annotations on the four clickable views
     * above.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.rl_change:
                changeDept();
                break;

            case R.id.toback:
                finish();
                break;
            case R.id.search_ll:
                intent.setClass(context, MedArticleSearchActivity.class);
                intent.putExtra("articleType", "manual");
                startActivity(intent);
                break;
            case R.id.tv_cancel_search:
                cancelSearch();
                break;
        }
    }

    /**
     * 切换科室
     */
    private void changeDept() {
        Intent intent = new Intent(context, DiseaseManualDeptsActivity.class);
        // Request code 1 is the one onActivityResult checks for a department choice.
        startActivityForResult(intent, 1);
    }

    /**
     * Brings back the top-level list that parseSearchDiseases hides, then hides the cancel button
     * and the keyboard.
     */
    private void cancelSearch() {
        initDeptName();
        cancelSearchTV.setVisibility(View.GONE);
        hideSoftKeyboard();
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token is used so the keyboard closes whichever view holds focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result, a missing intent or an empty catalogId all keep the current
        // department.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 && data != null) {//切换科室
                String tmp_catalogId = data.getStringExtra("catalogId");
                String tmp_catalogName = data.getStringExtra("catalogName");
                if (!Utils.isEmptyString(tmp_catalogId)) {
                    top1LV.setVisibility(View.VISIBLE);
                    // cancelSearch runs first to leave search mode, and initDeptName runs again
                    // after the fields change so the label shows the new name.
                    cancelSearch();
                    catalogId = tmp_catalogId;
                    catalogName = tmp_catalogName;
                    initDeptName();
                    saveDeptInfo();

                    // Clearing the selection makes parseCatalogs open the first entry of the new
                    // department once it loads.
                    selectedCatalog = null;
                    new getManualCatalogs().start();
                }
            }
        }
    }

    /**
     * Maps each reply item's manualId, name and manualUrl into a DrugCatalog in the grid and hides
     * the top-level list so the results stand alone. A non-ACK reply shows the server's errorMsg,
     * and malformed JSON shows a fixed message.
     */
    private void parseSearchDiseases(String resultJSONStr) {
        String msg;
        try {
            Log.e("诊疗手册分类疾病===", resultJSONStr);
            JSONObject jo = new JSONObject(resultJSONStr);
            // getString throws if a key is missing, which sends control to the catch and its fixed
            // message.
            String errorCode = jo.getString("errorCode");
            msg = jo.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                top2List.clear();
                JSONArray jsonArray = jo.getJSONArray("catalogs");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo1 = jsonArray.getJSONObject(i);
                        DrugCatalog drugCatalog = new DrugCatalog();
                        drugCatalog.setCatalogId(jo1.getString("manualId"));
                        drugCatalog.setCatalogName(jo1.getString("name"));
                        drugCatalog.setCatalogUrl(jo1.getString("manualUrl"));
                        top2List.add(drugCatalog);
                    }
                }
                subCatalogAdapter.notifyDataSetChanged();
                top1LV.setVisibility(View.GONE);
                // Returning here skips the error toast below, which is reached only on a non-ACK
                // code or a parse failure.
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = "获取诊疗手册分类失败";
        }
        Message msg1 = handler.obtainMessage(3);
        msg1.getData().putString("errorMsg", msg);
        handler.sendMessage(msg1);
    }

    /**
     * Parses the same format as parseSearchDiseases but keeps the top-level list visible. It also
     * stores the results on the selected entry, so tapping that entry again takes the cached
     * branch of showDiseases.
     */
    private void parseCatalogDiseases(String resultJSONStr) {
        String msg;
        try {
            Log.e("诊疗手册分类疾病===", resultJSONStr);
            JSONObject jo = new JSONObject(resultJSONStr);
            String errorCode = jo.getString("errorCode");
            msg = jo.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                top2List.clear();
                JSONArray jsonArray = jo.getJSONArray("catalogs");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo1 = jsonArray.getJSONObject(i);
                        DrugCatalog drugCatalog = new DrugCatalog();
                        drugCatalog.setCatalogId(jo1.getString("manualId"));
                        drugCatalog.setCatalogName(jo1.getString("name"));
                        drugCatalog.setCatalogUrl(jo1.getString("manualUrl"));
                        top2List.add(drugCatalog);
                    }
                }
                // The list is stored on the entry that was selected when this reply is parsed.
                selectedDrugCatalog1.setSubCatalogs(top2List);
                subCatalogAdapter.notifyDataSetChanged();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = "获取诊疗手册分类失败";
        }
        Message msg1 = handler.obtainMessage(3);
        msg1.getData().putString("errorMsg", msg);
        handler.sendMessage(msg1);
    }


    /**
     * 获取诊疗手册分类
     */
    private class getManualCatalogs extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> data = new HashMap<String, String>();
                data.put("fromAccountNo", doctorAccountNo);
                data.put("fromAccountType", "doctor");
                // A null id is sent as an empty string so the request map always holds a value.
                data.put("catalogId", catalogId != null ? catalogId : "");//只获取该科室的诊疗分类
                String resultJSONStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.manual.example/gateway/getDiseaseManualCatalogsV2.action", data);
                if (resultJSONStr != null && resultJSONStr.length() > 0) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", resultJSONStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取诊疗手册分类失败");
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * Reads selectedDrugCatalog1 when the thread runs and posts message 4, or 3 on failure.
     */
    private class getManualCatalogDiseaseThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> data = new HashMap<String, String>();
                data.put("fromAccountNo", doctorAccountNo);
                data.put("fromAccountType", "doctor");
                data.put("catalogId", selectedDrugCatalog1.getCatalogId());
                String resultJSONStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.manual.example/gateway/getDiseaseManualList.action", data);
                if (resultJSONStr != null && resultJSONStr.length() > 0) {
                    Message msg = handler.obtainMessage(4);
                    msg.getData().putString("resultJsonStr", resultJSONStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取诊疗手册分类疾病失败");
            handler.sendMessage(msg);
            super.run();
        }
    }

    /**
     * Sends the diseaseName field and posts message 5, or 3 on failure.
     */
    private class searchManualCatalogDiseaseThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> data = new HashMap<String, String>();
                data.put("fromAccountNo", doctorAccountNo);
                data.put("fromAccountType", "doctor");
                data.put("diseaseName", diseaseName);
                String resultJSONStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.manual.example/gateway/searchDiseaseManuals.action", data);
                if (resultJSONStr != null && resultJSONStr.length() > 0) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", resultJSONStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "获取诊疗手册分类疾病失败");
            handler.sendMessage(msg);
            super.run();
        }
    }


    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity alive,
     * and drops messages once it is gone. Codes: 1 catalogs, 2 grid refresh, 3 error toast, 4
     * catalog manuals, 5 search results.
     */
    static class MyHandler extends Handler {
        WeakReference<DiseaseManualActivity> mActivity;

        MyHandler(DiseaseManualActivity activity) {
            mActivity = new WeakReference<DiseaseManualActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DiseaseManualActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activity.parseCatalogs(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    activity.refreshTop2Catalogs();
                    break;
                case 3:
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    activity.parseCatalogDiseases(msg.getData().getString("resultJsonStr"));
                    break;
                case 5:
                    activity.parseSearchDiseases(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }

    }

    /**
     * Rebuilds top1List from catalogId and catalogName of each item. If the reply also has a
     * top-level catalogId, that department becomes current and is saved. Errors are handled the
     * same way as in the other parse methods.
     */
    private void parseCatalogs(String resultJSONStr) {
        String msg;
        try {
            Log.e("诊疗手册分类===", resultJSONStr);
            JSONObject jo = new JSONObject(resultJSONStr);
            String errorCode = jo.getString("errorCode");
            msg = jo.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                top1List.clear();
                JSONArray jsonArray = jo.getJSONArray("catalogs");
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo1 = jsonArray.getJSONObject(i);
                        DrugCatalog drugCatalog = new DrugCatalog();
                        drugCatalog.setCatalogId(jo1.getString("catalogId"));
                        drugCatalog.setCatalogName(jo1.getString("catalogName"));
                        top1List.add(drugCatalog);
                    }
                }

                if (jo.has("catalogId")) {
                    catalogId = jo.getString("catalogId");
                    catalogName = jo.getString("catalogName");
                    saveDeptInfo();
                    initDeptName();
                }

                catalogAdapter.notifyDataSetChanged();
                // If no entry is selected, for example on first load or after a department change,
                // the first entry is opened; a selection that already exists is kept.
                if (selectedCatalog == null && top1List != null && top1List.size() > 0) {
                    showDiseases(0);
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = "获取诊疗手册分类失败";
        }
        Message msg1 = handler.obtainMessage(3);
        msg1.getData().putString("errorMsg", msg);
        handler.sendMessage(msg1);
    }

    private void saveDeptInfo() {
        SharedPreferences.Editor editor = sharedata.edit();
        // The key formats must match the ones read in onCreate, or the saved department would not
        // be restored.
        editor.putString("defaultDiseaseManualCatalogId_" + doctorAccountNo, catalogId).
                putString("defaultDiseaseManualCatalogNAME_" + doctorAccountNo, catalogName);
        // commit writes synchronously on the calling thread, here the main thread.
        editor.commit();
    }

    /**
     * 刷新上一级分类列表
     */
    private void refreshTop1Catalogs() {
        // Fills the grid from the first top-level entry's sub-entries when there are any, then
        // redraws both lists with selectedCatalog highlighted.
        if (top1List != null && top1List.size() > 0) {
            for (DrugCatalog catalog1 : top1List) {
            }
            ArrayList<DrugCatalog> secondCatalogs = top1List.get(0).getSubCatalogs();
            top2List.clear();
            if (secondCatalogs != null) {
                top2List.addAll(secondCatalogs);
            }
        }
        catalogAdapter.setSelectedItem(selectedCatalog);
        catalogAdapter.notifyDataSetChanged();
        refreshTop2Catalogs();

    }

    private void refreshTop2Catalogs() {
        // Any exception thrown while notifying the grid is logged instead of propagating.
        try {
            subCatalogAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialogs still open before the activity is destroyed.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 保存浏览历史记录
     */
    private class saveBrowseRecordsThread extends Thread {
        @Override
        public void run() {
            try {
                if (UtilString.isNotBlank(browserId)) {
                    Map<String, String> data = new HashMap<String, String>();
                    data.put("fromAccountType", "doctor");
                    data.put("fromAccountNo", doctorAccountNo);
                    data.put("objectType", browserType);
                    data.put("objectId", browserId + "");
                    data.put("title", browserTitle);
                    WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.manual.example/gateway/saveBrowseRecords.action", data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

}
