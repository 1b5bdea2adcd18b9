/*
 * Shows the drug items of one saved common prescription and lets the doctor edit or delete it. Id,
 * type, name, doctor account and list position come from the intent; both network calls use
 * asynPost with this activity as callback. onSuccess routes replies by request address into
 * MyHandler messages 1 (rebuild the item list) and 2 (delete result), which run on the main
 * thread. After an edit returns, the list reloads and going back reports RESULT_OK; a confirmed
 * delete finishes with RESULT_OK and the position.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.DrugAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;

import java.io.Serializable;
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
 * 我的处方/常用处方/处方模板/药品列表，药品明细
 *
 */
public class PrescribeCommonDetailActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    private Context context;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    @ViewInject(id = R.id.tv_title)
    private TitleTextView tvPrescribeName;

    @ViewInject(click = "click", id = R.id.ll_delete)
    private LinearLayout removeBtn;

    @ViewInject(click = "click", id = R.id.detail_tv)
    private TextView tstDetail;

    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;

    @ViewInject(id = R.id.listView)
    private ListView mListView;
    private DrugAdapter mAdapter;
    /**
     * The same instance is held by the adapter and passed to the edit screen, so refreshListView
     * clears and refills it instead of replacing it.
     */
    private List<Drug> mDrugList;

    private String doctorAccountNo;
    private String prescriptionId;
    private String prescribeName;
    /**
     * Compared with equals in toEditCommonPrescription and refreshListView, so it is expected to
     * be present in the intent.
     */
    private String drugType;

    private MyHandler handler;

    /**
     * Defaults to -1 when the caller passes none; it is only handed back after a successful
     * delete.
     */
    private int position;
    /**
     * Set once an edit returns RESULT_OK, so that going back tells the caller to reload.
     */
    private boolean isUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescribecommon_detail);
        context = this;

        handler = new MyHandler(this);
        drugType = getIntent().getStringExtra("drugType");
        prescriptionId = getIntent().getStringExtra("prescriptionId");
        doctorAccountNo = getIntent().getStringExtra("doctorAccountNo");
        position = getIntent().getIntExtra("position", -1);

        mDrugList = new ArrayList<>();

        prescribeName = getIntent().getStringExtra("name");
        tvPrescribeName.setText(prescribeName);

        mAdapter = new DrugAdapter(this, mDrugList);
        mListView.setAdapter(mAdapter);

        init();
    }

    private void init() {
        initData();
    }

    /**
     * The reply comes back through onSuccess or onFailure; loading is hidden in either case.
     */
    private void initData() {

        Map<String, String> params = new HashMap<>();
        params.put("prescriptionId", prescriptionId);
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.app.example/gateway/getPrescriptionDetail.action", params, this);

    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:// 返回
                if (isUpdated) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            case R.id.detail_tv:// 进入常用处方编辑页面
                toEditCommonPrescription();
                break;
            case R.id.ll_delete:// 删除常用处方
                showDeleteOptTip();
                break;
            default:
                break;
        }

    }

    /**
     * 进入常用处方编辑页面
     *
     */
    private void toEditCommonPrescription() {

        Intent intent = null;
        // "ZY" and "KLJ" open the adjust screen with the Drug list as is; every other type opens
        // the XY screen with the list converted by JsonUtil.getMedicineFromDrug.
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {
            intent = new Intent(PrescribeCommonDetailActivity.this, PrescribeAdjustZYV2Activity.class);
            // The cast works because mDrugList is an ArrayList, which is Serializable.
            intent.putExtra("list", (Serializable) mDrugList);
        } else {
            intent = new Intent(PrescribeCommonDetailActivity.this, PrescribeXYActivity.class);
            intent.putExtra("list", (Serializable) JsonUtil.getMedicineFromDrug(mDrugList));
        }
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        intent.putExtra("isCommonPrescribe", true);
        intent.putExtra("drugType", drugType);
        intent.putExtra("isNew", true);
        intent.putExtra("addCommon", true);
        intent.putExtra("isUpdatePrescribe", true);
        intent.putExtra("name", prescribeName);
        intent.putExtra("prescriptionId", prescriptionId);
        // Request code 0 is the one onActivityResult checks before reloading.
        startActivityForResult(intent, 0);

    }

    /**
     * 显示删除操作提示框
     */
    private void showDeleteOptTip() {
        // Cancel dismisses and sets RESULT_OK without finishing; confirm shows the loading overlay
        // and sends the delete request.
        tipDialog = new DialogSelect(context, "您确定删除该常用方吗", "", null, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        PrescribeCommonDetailActivity.this.tipDialog.dismiss();
                        PrescribeCommonDetailActivity.this.setResult(RESULT_OK);
                        break;
                    case R.id.rl_confirm:
                        PrescribeCommonDetailActivity.this.tipDialog.dismiss();
                        rlLoading.setVisibility(View.VISIBLE);
                        removePrescribeCommon();
                        break;
                    default:
                        break;
                }
            }
        });
        tipDialog.show();
    }

    private DialogSelect tipDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK from request 0 counts: a non-empty returned name replaces the title, the
        // items reload and isUpdated is set.
        if (resultCode == RESULT_OK && requestCode == 0) {
            String name = data.getStringExtra("name");
            if (!TextUtils.isEmpty(name)) {
                tvPrescribeName.setText(name);
            }
            initData();
            isUpdated = true;
        }

    }

    /**
     * 删除常用处方
     */
    protected void removePrescribeCommon() {
        Map<String, String> params = new HashMap<>();
        params.put("doctorAccountNo", doctorAccountNo);
        // The delete call sends the id under "doctorPrescriptionId", not "prescriptionId" as the
        // detail call does.
        params.put("doctorPrescriptionId", prescriptionId);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.app.example/gateway/deleteCommonPrescription.action", params, this);
    }

    @Override
    public void onSuccess(String url, String result) {
        // Routing compares the exact address string used in the request; a reply for any other
        // address is dropped. The raw reply travels in the message's Bundle to the main thread.
        if (TextUtils.equals(url, "https://m.app.example/gateway/getPrescriptionDetail.action")) {//常用方详情
            Message msg = handler.obtainMessage(1);
            msg.getData().putString("resultJsonStr", result);
            handler.sendMessage(msg);
        } else if (TextUtils.equals(url, "https://m.app.example/gateway/deleteCommonPrescription.action")) {//删除常用方
            Message msg = handler.obtainMessage(2);
            msg.getData().putString("resultJsonStr", result);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFailure(String url) {
        if (TextUtils.equals(url, "https://m.app.example/gateway/getPrescriptionDetail.action")) {//常用方详情
            Log.e("获取处方药品明细返回值", "失败");
            rlLoading.setVisibility(View.GONE);
        } else if (TextUtils.equals(url, "https://m.app.example/gateway/deleteCommonPrescription.action")) {//删除常用方
            Log.e("删除常用方", "失败");
            rlLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoading(long count, long current) {
    }

    /**
     * Only errorCode "ACK" shows the server message and finishes with the position; any other code
     * hides the overlay and stays on the screen. A missing key throws JSONException, which is
     * caught and printed.
     */
    private void afterDeleteSuccess(String strResult) {
        try {
            rlLoading.setVisibility(View.GONE);
            JSONObject jsonobj = new JSONObject(strResult);
            String errorCode = jsonobj.getString("errorCode");
            if (TextUtils.equals("ACK", errorCode)) {
                Toast.makeText(PrescribeCommonDetailActivity.this, jsonobj.getString("message"), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra("position", position);
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds a fresh list first and swaps it into mDrugList only after every item parsed, so a
     * missing required key midway leaves the displayed items unchanged.
     */
    private void refreshListView(String strResult) {
        try {
            rlLoading.setVisibility(View.GONE);
            Log.e("获取处方药品明细返回值", strResult);
            JSONObject jsonobj = new JSONObject(strResult);
            String errorCode = jsonobj.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                JSONObject patientPrescription = jsonobj.getJSONObject("prescription");
                JSONArray itemArray = patientPrescription.getJSONArray("items");
                List<Drug> drugList = new ArrayList<>();
                if (itemArray != null) {
                    if (itemArray.length() > 0) {
                        JSONObject item = null;
                        for (int i = 0; i < itemArray.length(); i++) {
                            item = itemArray.getJSONObject(i);  // 遍历 jsonarray 数组，把每一个对象转成 json 对象
                            if (item != null) {
                                Drug drug = new Drug();
                                // itemId, drugId, drugName, unit and qty are required
                                // (getInt/getString throw when absent); par, takeUnit, takeway and
                                // specialUsage are copied only when present.
                                drug.setItemId(item.getInt("itemId"));
                                drug.setDrugId(item.getString("drugId"));
                                drug.setDrugName(item.getString("drugName"));
                                if (item.has("par")) {
                                    drug.setPar(item.getInt("par"));
                                }
                                // Only "ZY" uses opt, falling back to "常规" when it is missing or
                                // empty, so an item with opt "" gets "常规"; all other types, "KLJ"
                                // included, put spec into opt, or "" when spec is absent.
                                if (drugType.equals("ZY")) {
                                    if (item.has("opt") && !"".equals(item.getString("opt"))) {
                                        drug.setOpt(item.getString("opt"));
                                    } else {
                                        drug.setOpt("常规");//传入方式“常规”
                                    }
                                } else {
                                    //传入剂型
                                    if (item.has("spec")) {
                                        if (item.has("spec")) {
                                            drug.setOpt(item.getString("spec"));
                                        }
                                    } else {
                                        drug.setOpt("");
                                    }
                                }
                                drug.setUnit(item.getString("unit"));
                                drug.setQty(item.getInt("qty"));
                                if (item.has("takeUnit")) {
                                    drug.setTakeUnit(item.getString("takeUnit"));
                                }
                                if (item.has("takeway")) {
                                    drug.setTakeway(item.getString("takeway"));
                                }
                                if (item.has("specialUsage")) {
                                    drug.setSpecialUsage(item.getString("specialUsage"));
                                }
                                drugList.add(drug);
                            }
                        }
                    }
                }

                if (mDrugList == null) {
                    mDrugList = new ArrayList<>();
                }

                // Refilling keeps the adapter's list instance, and notifyDataSetChanged then
                // redraws it.
                mDrugList.clear();
                mDrugList.addAll(drugList);
                mAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds the activity weakly so pending replies do not keep a closed screen alive; messages for
     * a collected activity are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescribeCommonDetailActivity> mActivity;

        MyHandler(PrescribeCommonDetailActivity activity) {
            mActivity = new WeakReference<PrescribeCommonDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescribeCommonDetailActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1: // 刷新药品明细
                    activity.refreshListView(msg.getData().getString("resultJsonStr"));
                    break;
                case 2: // 删除
                    activity.afterDeleteSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                default:
                    break;
            }
        }
    }

}
