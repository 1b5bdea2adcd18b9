/*
 * Lets a doctor browse manual catalogs in two levels: a list of departments and a grid of the
 * chosen department's catalogs. onCreate wires the empty adapters, then a background thread posts
 * the account to the catalog service. The reply goes through MyHandler to the UI thread, where
 * parseCatalogs fills top1List and selects the first department. Picking a department refills
 * top2List and asks the handler to refresh the grid, and picking a grid item opens
 * MedGuideListActivity for that catalog. Errors are posted as message 3 and shown as a toast.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.CatalogAdapterV2;
import com.cyvonor.doctor.adapter.CatalogGridAdapterV2;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.DrugCatalogList;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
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

public class MedGuideDeptActivity extends BaseActivity{

    private CatalogAdapterV2 catalogAdapter;
    private CatalogGridAdapterV2 subCatalogAdapter;
    private DialogSelect existDialog;
    private Intent intent;
    private SharedPreferences sharedata;
    private Context context;
    private String doctorAccountNo;
    private String diseaseName;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    @ViewInject(id = R.id.lv_top1_catalogs)
    private ListView top1LV;
    @ViewInject(id = R.id.gv_top2_catalog)
    private GridView top2GV;
    @ViewInject(id = R.id.main_rl)
    private RelativeLayout mainRL;

    private MyHandler handler;
    /**
     * Assigned once in onCreate and after that only cleared and refilled, so the adapters built
     * from them are told to redraw with notifyDataSetChanged instead of getting new lists.
     */
    private List<DrugCatalog> top1List;
    private ArrayList<DrugCatalog> top2List;
    /**
     * Id of the chosen department. It stays null until a department is shown, which lets
     * parseCatalogs pick the first department only on the first load.
     */
    private String selectedCatalog;
    
    Map<String, List<DrugCatalog>> catMap = new HashMap<>();
    
    private DrugCatalogList drugCatalogList = null;
    
    private DrugCatalog selectedDrugCatalog1 = null;
    			
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_med_guide_depts);
        handler = new MyHandler(this);
        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        intent = getIntent();
        doctorAccountNo = sharedata.getString("loginname", "");
        top1List = new ArrayList<>();
        top2List = new ArrayList<>();

        // Adapters are set before the request starts, so the reply only has to fill the lists and
        // notify.
        initCatalogView();

        // The network call runs on its own thread, and its results come back to the UI thread
        // through handler.
        new getManualCatalogs().start();
    }

    private void initCatalogView() {
        catalogAdapter = new CatalogAdapterV2(this, top1List, selectedCatalog, "");
        top1LV.setAdapter(catalogAdapter);
        top1LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDiseases(position);
            }
        });

        subCatalogAdapter = new CatalogGridAdapterV2(this, top2List, "");
        top2GV.setAdapter(subCatalogAdapter);
        top2GV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the catalog's list screen, passing its id and using its name as the page
                // title.
                DrugCatalog catalog = top2List.get(position);
                Intent intent = new Intent(context, MedGuideListActivity.class);
                intent.putExtra("catalogId", catalog.getCatalogId());
                intent.putExtra("pageTitle", catalog.getCatalogName());
                startActivity(intent);
            }
        });
    }

    /**
     * Marks the department at position as selected in the list, swaps its catalogs into top2List
     * and clears the grid selection. The grid redraw is posted as message 2 rather than done
     * inline.
     */
    private void showDiseases(int position) {
        selectedCatalog = top1List.get(position).getCatalogId();
        catalogAdapter.setSelectedItem(selectedCatalog);
        catalogAdapter.notifyDataSetChanged();

        selectedDrugCatalog1 = top1List.get(position);
        top2List.clear();
        // getSubCatalogs() is only set when a department has catalogs, so a department without
        // them may give null here and leaves the grid empty.
        ArrayList<DrugCatalog> subCatalogs = selectedDrugCatalog1.getSubCatalogs();
        subCatalogAdapter.setSelectedItem("");
        if (subCatalogs != null) {
            top2List.addAll(subCatalogs);
        }
        handler.sendEmptyMessage(2);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        
    	
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(MedGuideDeptActivity.this.getWindow().getDecorView().getWindowToken(), 0);
    }
    
    //解析诊疗手册分类
    private void parseCatalogs(String resultJsonStr) {
    	// Holds the server's errorMsg when errorCode is not ACK, and becomes a fixed text when the
    	// JSON cannot be parsed.
    	String errorMessage;
        try {
            Log.e("诊疗手册分类===",resultJsonStr);
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            // getString throws JSONException when errorCode or errorMsg is missing, which leads to
            // the fixed error text below.
            String errorCode = jsonObject.getString("errorCode");
            errorMessage = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode)) {
                if (errorCode.equals("ACK")) {
                    // Cleared only on an ACK reply, so an error reply keeps whatever departments
                    // were already shown.
                    top1List.clear();

            		JSONArray deptArray = jsonObject.getJSONArray("depts");
            		if(deptArray!=null && deptArray.length()>0){
            			for(int i = 0; i < deptArray.length(); i++){
            				JSONObject deptObj = deptArray.getJSONObject(i);
            				DrugCatalog deptCatalog = new DrugCatalog();
            				deptCatalog.setCatalogId(deptObj.getString("catalogId"));
            				deptCatalog.setCatalogName(deptObj.getString("catalogName"));
            				// Each department needs a catalogs array, since getJSONArray throws
            				// otherwise. Only a non-empty array is attached as the department's
            				// sub-catalogs.
            				JSONArray catalogArray = deptObj.getJSONArray("catalogs");
            				if(catalogArray!=null && catalogArray.length()>0){
            					ArrayList<DrugCatalog> catalogList = new ArrayList<>();
            					for(int j = 0; j < catalogArray.length(); j++){
            						JSONObject catalogObj = catalogArray.getJSONObject(j);
            						DrugCatalog drugCatalog = new DrugCatalog();
            						drugCatalog.setCatalogId(catalogObj.getString("catalogId"));
            						drugCatalog.setCatalogName(catalogObj.getString("catalogName"));
            						catalogList.add(drugCatalog);
            					}
            					deptCatalog.setSubCatalogs(catalogList);
            				}
            				top1List.add(deptCatalog);
            			}
            		}

                    catalogAdapter.notifyDataSetChanged();

                    // On the first load the first department is selected automatically. For
                    // example, with departments A and B, A is highlighted and its catalogs fill
                    // the grid.
                    if (selectedCatalog == null && top1List!=null && top1List.size()>0) {
                        showDiseases(0);
                    }
                    // Returning here skips the error message. Every other path falls through to
                    // message 3.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMessage = "获取诊疗手册分类失败";
        }
        Message message = handler.obtainMessage(3);
        message.getData().putString("errorMsg", errorMessage);
        handler.sendMessage(message);
    }

    /**
     * Called from message 2 on the UI thread after top2List changes. Exceptions are printed, not
     * raised.
     */
    private void refreshTop2Catalogs() {
        try {
            subCatalogAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the activity through a weak reference so pending messages do not keep it alive.
     * Messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<MedGuideDeptActivity> mActivity;

        MyHandler(MedGuideDeptActivity activity) {
            mActivity = new WeakReference<MedGuideDeptActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MedGuideDeptActivity theActivity = mActivity.get();
            if(theActivity==null){
                return;
            }
            switch (msg.what) {
                // Message 1 carries the raw reply under resultJsonStr, 2 refreshes the grid, and 3
                // toasts the string under errorMsg.
                case 1:
                    theActivity.parseCatalogs(msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    theActivity.refreshTop2Catalogs();
                    break;
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Posts fromAccountNo and fromAccountType "doctor" to the catalog endpoint. A non-empty reply
     * goes to message 1. An empty or null reply, or any exception, sends message 3 with a fixed
     * failure text.
     */
    private class getManualCatalogs extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> web_params = new HashMap<>();
                web_params.put("fromAccountNo", doctorAccountNo);
                web_params.put("fromAccountType", "doctor");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/getMedGuideCatalogs.action", web_params);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message message = handler.obtainMessage(1);
                    message.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Message message = handler.obtainMessage(3);
            message.getData().putString("errorMsg", "获取临床指南分类失败");
            handler.sendMessage(message);

            super.run();
        }
    }

    @Override
    protected void onDestroy() {
    	// loadingDialog is inherited, not declared here. Both dialogs are dismissed before the
    	// window goes away.
    	if(loadingDialog!=null){
    		loadingDialog.dismiss();
    	}
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }
}
