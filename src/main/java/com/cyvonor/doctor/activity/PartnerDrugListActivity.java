/*
 * Shows the logged-in doctor's partner drugs in a list, and lets the user add or delete entries.
 * Worker threads make blocking HTTP posts and hand each reply to a MyHandler with a numeric
 * message code. The handler calls back into the activity on the main thread, where the JSON is
 * parsed into the shared detailList and the adapter is notified. A delete starts from the
 * long-press menu, which stores the chosen drug's id in drugId, then passes through a confirm
 * dialog that starts the delete thread; success reloads the list, as does returning RESULT_OK from
 * the add screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.PartnerDrugAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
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

/**
 * 医生合作药品列表
 *
 */
public class PartnerDrugListActivity extends BaseActivity {

    //返回图标
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;

    /**
     * Clicking this view opens NewPartnerDrugActivity for a result with request code 1, which
     * onActivityResult turns into a reload.
     */
    @ViewInject(id = R.id.tv_startchat, click = "click")
    private TextView sendTV;

    //列表
    @ViewInject(id = R.id.listview)
    private ListView mListView;

    //为空状态布局
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    //为空状态提示文字
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;

    /**
     * Holds the activity itself and is used for the adapter, the toasts and the confirm dialog.
     */
    private Context context;

    //合作药品列表
    private List<Drug> detailList = new ArrayList<Drug>();
    //适配器，展示合作药品列表
    private PartnerDrugAdapter mAdapter;

    /**
     * Set true before the first load and checked only in onCreate, so it guards just that initial
     * request.
     */
    private boolean isLoading;

    private SharedPreferences sharedata;
    /**
     * Read from the same "loginname" preference as accountNo; this copy is sent by the delete
     * request, accountNo by the list request.
     */
    private String doctorAccountNo;
    private String accountNo;
    private Doctor doctor = null;
    private MyHandler handler;
    /**
     * Written on the main thread before the delete thread starts, then read there as the
     * partnerDrugId parameter.
     */
    private String drugId = "";

    private DialogSelect existDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_partner_drug_list);

        context = this;

        // Uses the private "data" preferences file; if no login name is stored, both account
        // numbers become the empty string and are sent as is.
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        isLoading = false;

        // Must be created before any worker thread starts, because every thread posts its result
        // through it.
        handler = new MyHandler(this);
        doctorAccountNo = sharedata.getString("loginname", "");

        mListView = findViewById(R.id.listview);
        // The adapter wraps detailList itself, so later clear and add calls followed by
        // notifyDataSetChanged are what update the rows.
        mAdapter = new PartnerDrugAdapter(context, detailList);
        mListView.setAdapter(mAdapter);
        // Enables long-press on rows, which leads to onCreateContextMenu and the delete flow.
        registerForContextMenu(mListView);

        //列表项点击事件
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Without a network the first request is skipped, and the list stays empty.
        if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            if (!isLoading) {
                isLoading = true;
                //访问网络获取药品数据
                loadPartnerDrugList();
            }
        }
    }

    /**
     * 获取合作药品列表
     */
    private void loadPartnerDrugList(){
        (new GetPartnerDrugListThread()).start();
    }

    /**
     * 提交数据处理数据返回。
     * @param resultJsonStr
     */
    private void afterSubmitPrescription(String resultJsonStr){
        // Hides the loading dialog first so it closes even when the reply is empty or not valid
        // JSON; afterwards only a reply with an errorCode other than ACK produces visible output.
        hideLoadingDialog();
        if(TextUtils.isEmpty(resultJsonStr)){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);

            //判断是否存在错误码，没有直接返回
            if(!jsonObject.has("errorCode")){
                return;
            }

            //获取错误码，非ACK就是失败
            String errcode = jsonObject.getString("errorCode");
            //errcode等于ACK表示返回成功
            if(!"ACK".equals(errcode)){
                // This reply carries its text under "message", while the list reply in
                // afterGetDataSuccess uses "errorMsg".
                Toast.makeText(this,jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread via message 41 and refetches the whole list rather than removing the
     * one row locally.
     */
    private void refreshAfterDel(){
        Toast.makeText(context,"删除成功", Toast.LENGTH_SHORT).show();
        loadPartnerDrugList();
    }

    /**
     * Runs on the main thread via message 10; a null or empty reply returns early and leaves the
     * current rows as they are.
     */
    private void afterGetDataSuccess(final String resultJsonStr) {
        closeLoadingRL();
        if (TextUtils.isEmpty(resultJsonStr))
            return;
        Log.e("===", resultJsonStr);
        try {
            // If the reply lacks errorCode, getString throws and the catch below leaves the list
            // unchanged.
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            //返回报文，包含成功与失败两种
            String errorCode = jsonObject.getString("errorCode");

            //不为空并且为成功返回
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONArray partnerDrugsJsonArray = jsonObject.getJSONArray("partnerDrugs");
                // Clearing first makes a reload replace the rows: 3 shown drugs followed by a
                // reply with 2 leaves exactly 2.
                detailList.clear();
                if (partnerDrugsJsonArray != null && partnerDrugsJsonArray.length() > 0) {
                    for (int i = 0; i < partnerDrugsJsonArray.length(); i++) {
                        // Each entry is parsed in its own try, so one entry missing a field is
                        // skipped while the rest are kept: 5 entries with the third lacking
                        // "status" yield 4 rows.
                        try {
                            JSONObject partnerDrugsObj = partnerDrugsJsonArray.getJSONObject(i);

                            Drug drug = new Drug();
                            drug.setDrugName(partnerDrugsObj.getString("drugName"));
                            // The server's partnerDrugId is kept as the drug id, and that value is
                            // sent back by the delete request.
                            drug.setDrugId(partnerDrugsObj.getString("partnerDrugId"));
                            drug.setSpec(partnerDrugsObj.getString("spec"));
                            drug.setUnit(partnerDrugsObj.getString("unit"));
                            drug.setSupplier(partnerDrugsObj.getString("manufacturerName"));
                            drug.setStatus(partnerDrugsObj.getInt("status"));
                            drug.setStatusName(partnerDrugsObj.getString("statusName"));
                            drug.setReason(partnerDrugsObj.getString("reason"));

                            detailList.add(drug);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The empty-state layout is shown only after a successful reply with zero parsed
                // entries.
                if (detailList.size() > 0) {
                    emptyRL.setVisibility(View.GONE);
                } else {
                    emptyRL.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();

            } else {
                // If the failure reply has no errorMsg key, getString throws and the catch below
                // swallows it without a toast.
                Toast.makeText(this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void closeLoadingRL(){
    }

    private void showEmptyRL(){
        emptyRL.setVisibility(View.VISIBLE);
    }

    /**
     * Bound by name through the click attribute of the ViewInject annotations on backIV and
     * sendTV.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_startchat:
                Intent intent = new Intent();
                intent.setClass(context,NewPartnerDrugActivity.class);
                startActivityForResult(intent, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, such as a cancel, leaves the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    loadPartnerDrugList();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because the menu was registered on a ListView, whose positions match
        // detailList order since the adapter wraps that list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        //根据position来确定当前选中的是Listview中的哪个条目
        Drug drug = detailList.get(info.position);
        if (drug instanceof Drug) {
            // Item id 1 is the id onContextItemSelected checks before starting a delete.
            menu.add(0, 1, 0, "删除药品");
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Drug drug = detailList.get(menuInfo.position);

        if (item.getItemId() == 1 && drug != null) {
            // The id is stored before the dialog opens because the delete thread reads it from
            // this field.
            drugId = drug.getDrugId();
            confirmDelArticle();
        }
        return super.onContextItemSelected(item);
    }

    private void confirmDelArticle() {
        // Kept in a field so the click listener and onDestroy can both dismiss it.
        existDialog = new DialogSelect(context, "确定删除吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        (new delPartnerDrughread()).start();
                        break;
                    default:
                        break;
                }
            }
        });
        existDialog.show();
    }

    private class delPartnerDrughread extends Thread {
        @Override
        public void run() {
            try {

                Map<String, String> params = new HashMap<String, String>();
                // Sends the doctor's account number from preferences together with the id saved
                // from the context menu.
                params.put("fromAccountNo", doctorAccountNo);
                params.put("fromAccountType", "doctor");
                params.put("partnerDrugId", drugId);

                WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String json = requestUtils.synPost(
                        "https://m.partner-gateway.example/gateway/delDoctorPartnerDrug.action", params);

                // Only a reply whose errorCode is ACK is treated as a successful delete. Any other
                // reply or an exception shows nothing to the user.
                if (json != null && json.length() > 0
                        && "ACK".equals(new JSONObject(json).optString("errorCode"))) {
                    // Code 41 makes the handler call refreshAfterDel on the main thread.
                    handler.sendEmptyMessage(41);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only when the reply is empty, not ACK, or an exception was caught.
            super.run();
        }
    }

    @Override
    protected void onDestroy() {
        // Closes an open confirm dialog so it does not outlive the activity's window.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }


//------数据请求线程------

    private class GetPartnerDrugListThread extends Thread{

        public GetPartnerDrugListThread(){

        }

        public void run(){
            super.run();
            try {
                //设置请求参数
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                //建立连接
                WebRequestUtils requestUtils = WebRequestUtils.getInstance(getApplicationContext());
                // synPost blocks until the reply arrives, which is why this runs on a worker
                // thread.
                String json = requestUtils.synPost("https://m.partner-gateway.example/gateway/getDoctorPartnerDrugs.action", params);

                //拿到消息，并将拿到信息存储到消息中传递到主线程中
                Message msg = handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", json);
                handler.sendMessage(msg);
            } catch (Exception e) {// 连接错误或网络异常
                e.printStackTrace();
                // Any exception from building, sending or posting the request is reported as code
                // 11 with a fixed network error text shown as a toast.
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; created in onCreate, it handles messages on the main thread.
     */
    static class MyHandler extends Handler{
        WeakReference<PartnerDrugListActivity> mActivity;

        MyHandler(PartnerDrugListActivity activity) {
            mActivity = new WeakReference<PartnerDrugListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PartnerDrugListActivity theActivity = mActivity.get();
            // Drops the message if the activity has already been garbage collected.
            if(theActivity == null){
                return;
            }
            //根据标志位进行不同的操作
            switch (msg.what) {
                // Codes 10 and 11 come from the list thread and 41 from the delete thread; 4, 2
                // and 20 route to closeLoadingRL, showEmptyRL and afterSubmitPrescription.
                case 4:
                    theActivity.closeLoadingRL();
                    break;
                case 10:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 11:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    theActivity.showEmptyRL();
                    break;
                case 20:
                    // 处理提交处方返回。
                    theActivity.afterSubmitPrescription(msg.getData().getString("resultJsonStr"));
                    break;
                case 41:    //删除药品成功
                    theActivity.refreshAfterDel();
                    break;
                default:
                    break;
            }
        }
    }
}
