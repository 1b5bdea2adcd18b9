/*
 * Shows the detail of a classic prescription fetched from the server, and lets the doctor rename
 * it, open its drugs for editing, or hand it back to the caller. Each onResume starts
 * GetDoctorPrescriptionThread, which posts the raw reply to MyHandler; the handler parses it on
 * the main thread into descList, which ItemDescAdapter renders. Items of type 1 carry a drug grid
 * with an optional edit button that opens the adjust screen. Renaming goes through DialogInput and
 * EditPrescriptionThread, whose reply updates the title and broadcasts a list refresh. Every
 * failure is routed through sendErrorMsg, which the handler shows as a toast.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.ItemDescDrugAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.model.ItemDesc;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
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

public class ClassicPrescribeDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * ViewInject binds these views by id and, where click is given, routes their taps to
     * click(View).
     */
    @ViewInject(id = R.id.title_tv)
    private TextView pageTitleTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    @ViewInject(id = R.id.tv_drug_type)
    private TextView drugTypeNameTV;
    @ViewInject(click = "click", id = R.id.ll_doctor_pre)
    private LinearLayout doctorPreLL;
    @ViewInject(id = R.id.tv_pre_name)
    private TextView preNameTV;
    @ViewInject(id = R.id.lv_common_pre)
    private ListView itemLV;
    @ViewInject(click = "click", id = R.id.tv_call)
    private TextView callTV;

    private Context context;
    private SharedPreferences sharedata;
    /**
     * Read from the "loginname" preference and sent as fromAccountNo in the rename request.
     */
    private String doctorAccountNo;
    private Intent intent;
    private String prescriptionId;
    private String patientAccountNo;
    /**
     * Starts as the Intent value, is replaced by the server's name on every load, and is set by
     * the rename dialog before EditPrescriptionThread reads it.
     */
    private String preName;

    /**
     * Background threads post to this handler, so it is created in onCreate, before onResume can
     * start a thread.
     */
    private MyHandler handler;

    private DialogInput dialogInput;
    /**
     * Shared by reference with ItemDescAdapter; parsePopDrugs clears and refills it in place, then
     * notifies the adapter.
     */
    private List<ItemDesc> descList = new ArrayList<ItemDesc>();
    private String processWay;
    private String drugType;
    /**
     * Holds the drugs of type-1 items and is passed whole to the adjust screen by gotoEditPre.
     */
    private List<Drug> drugList = new ArrayList<Drug>();
    private ItemDescAdapter itemDescAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classic_prescribe_detail);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        context = this;

        intent = this.getIntent();
        prescriptionId = intent.getStringExtra("prescriptionId");
        preName = intent.getStringExtra("preName");
        // Shows the name passed in until the server reply replaces it.
        initPreName();
        String doctorId = intent.getStringExtra("doctorId");
        String drugTypeName = intent.getStringExtra("drugTypeName");
        drugTypeNameTV.setText(drugTypeName != null ? drugTypeName : "");
        // The rename row stays in its layout default unless a non-blank doctorId was passed.
        if (UtilString.isNotBlank(doctorId)) {
            doctorPreLL.setVisibility(View.VISIBLE);
        }

        handler = new MyHandler(ClassicPrescribeDetailActivity.this);
        initView();

    }

    @Override
    protected void onResume() {
        // Reloads on every resume, so returning from the adjust screen shows fresh data;
        // parsePopDrugs clears the lists first, so repeated loads do not pile up rows.
        new GetDoctorPrescriptionThread().start();
        super.onResume();
    }

    private void initView() {
        itemDescAdapter = new ItemDescAdapter(context, descList);
        itemLV.setAdapter(itemDescAdapter);
    }

    private void initPreName() {
        if (UtilString.isNotBlank(preName)) {
            pageTitleTV.setText(preName);
            preNameTV.setText(preName);
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_call:
                callPre();
                break;
            case R.id.ll_doctor_pre:
                showPrescriptionNameInputDialog("修改处方名", preName);
                break;
            default:
                break;
        }
    }

    /**
     * Reached only from the edit button inside a type-1 row, through onClick; no result handler
     * here, so the reload in onResume picks up any change.
     */
    private void gotoEditPre() {
        Intent intent = new Intent(this, PrescribeAdjustZYV2Activity.class);
        intent.putExtra("prescriptionId", prescriptionId);
        intent.putExtra("list", (ArrayList<Drug>) drugList);
        intent.putExtra("isCommonPrescribe", true);
        intent.putExtra("drugType", drugType);
        intent.putExtra("isNew", true);
        intent.putExtra("addCommon", true);
        intent.putExtra("isUpdatePrescribe", true);
        intent.putExtra("name", preName);
        startActivityForResult(intent, 29);
    }

    /**
     * Hands the prescription id back to the caller as an OK result and closes.
     */
    private void callPre() {
        Intent backIntent = new Intent();
        backIntent.putExtra("prescriptionId", prescriptionId);
        setResult(RESULT_OK, backIntent);
        finish();
    }

    /**
     * Posts the raw JSON on a non-empty reply; an empty or null reply, or any exception, posts the
     * default error message instead.
     */
    protected class GetDoctorPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("prescriptionId", prescriptionId);
                String getPopDrugUrl = "https://m.app.example/gateway/getClassicalPrescriptionDetail.action";
                WebRequestUtils request = WebRequestUtils.getInstance(getApplicationContext());
                String result = request.synPost(getPopDrugUrl, params);
                Log.e("classic", result);
                if (result != null && result.length() > 0) {
                    Message msg = handler.obtainMessage(MyHandler.MSG_GET_DRUG_SUCCESS);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                } else {
                    //发送错误信息到handler中
                    sendErrorMsg(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                sendErrorMsg(null);
            }
            super.run();
        }
    }

    /**
     * Only the rl_edit_drug buttons wired in ItemDescAdapter.getView use this listener; the
     * injected views go to click instead.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_edit_drug:
                gotoEditPre();
                break;
            default:
                break;
        }
    }

    /**
     * A new holder is made for each getView call and is never stored on the view.
     */
    class DetailViewHolder {
        TextView nameTV;
        TextView descTV;
        GridView itemGV;
        RelativeLayout editDrugRL;
    }

    /**
     * Inflates a new row on every call without reusing convertView. showType 0 uses the v1 layout
     * with name and description; any other value uses v2, which adds the drug grid and edit
     * button.
     */
    private class ItemDescAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ItemDesc> balanceList;

        ItemDescAdapter(Context context, List<ItemDesc> list) {
            inflater = LayoutInflater.from(context);
            balanceList = list;
        }

        @Override
        public int getCount() {
            if (null != balanceList) {
                return balanceList.size();
            } else {
                return 0;
            }

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemDesc detail = balanceList.get(position);
            DetailViewHolder holder = new DetailViewHolder();
            if (detail.getShowType() == 0) {
                convertView = inflater.inflate(R.layout.adapter_classic_prescription_item_v1, null);
            } else {
                convertView = inflater.inflate(R.layout.adapter_classic_prescription_item_v2, null);
                holder.itemGV = convertView.findViewById(R.id.gv_worktime);
                holder.editDrugRL = convertView.findViewById(R.id.rl_edit_drug);
            }
            holder.nameTV = convertView.findViewById(R.id.tv_name);
            holder.descTV = convertView.findViewById(R.id.tv_description);

            holder.nameTV.setText(detail.getName());
            // Checked because the two row layouts may not both contain a description view.
            if (holder.descTV != null) {
                holder.descTV.setText(detail.getDescription() != null ? detail.getDescription() : "");
            }

            // Only v2 rows set itemGV, so only they build a drug grid.
            if (holder.itemGV != null) {
                List<Drug> listDrugs = detail.getDrugList();
                ItemDescDrugAdapter drugAdapter = new ItemDescDrugAdapter(context, listDrugs);
                holder.itemGV.setAdapter(drugAdapter);
                drugAdapter.notifyDataSetChanged();
                rebuildGridViewHeight(holder.itemGV, 2);
            }
            if (holder.editDrugRL != null) {
                // Only editable == 1 shows the button; null or any other value hides it.
                if (detail.getEditable() != null && detail.getEditable() == 1) {
                    holder.editDrugRL.setVisibility(View.VISIBLE);
                } else {
                    holder.editDrugRL.setVisibility(View.GONE);
                }
                // The listener is the activity, so a tap reaches onClick and then gotoEditPre.
                holder.editDrugRL.setOnClickListener(ClassicPrescribeDetailActivity.this);
            }
            return convertView;
        }

    }

    /**
     * Runs on the main thread via MyHandler and hides the loading dialog first. Success requires
     * errorCode "ACK"; a missing errorCode, data or infoItems key makes getString or getJSONArray
     * throw, which falls to the default error.
     */
    private void parsePopDrugs(String popDrugJson) {
        try {
            hideLoadingDialog();
            Log.e("医生用药===", popDrugJson);
            JSONObject jsonObject = new JSONObject(popDrugJson);
            String errorCode = jsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONObject jsonData = jsonObject.getJSONObject("data");
                // The server's name replaces preName and is shown at once in the title and the
                // name row.
                preName = JsonUtil.getJsonStr(jsonData, "name");
                initPreName();
                drugType = JsonUtil.getJsonStr(jsonData, "drugType");
                processWay = JsonUtil.getJsonStr(jsonData, "processingWay");
                JSONArray infoItems = jsonData.getJSONArray("infoItems");
                // Cleared before refilling so each reload replaces the rows rather than appending
                // to them.
                descList.clear();
                if (infoItems != null && infoItems.length() > 0) {
                    for (int i = 0; i < infoItems.length(); i++) {
                        JSONObject grid = infoItems.getJSONObject(i);
                        ItemDesc desc = new ItemDesc();
                        desc.setName(JsonUtil.getJsonStr(grid, "itemName"));
                        desc.setDescription(JsonUtil.getJsonStr(grid, "description"));
                        desc.setShowType(JsonUtil.getJsonInt(grid, "itemType"));
                        desc.setEditable(JsonUtil.getJsonInt(grid, "editable"));
                        // For a type-1 item, the activity-wide drugList is cleared, refilled and
                        // attached to the item, so the item and gotoEditPre share the same list
                        // object.
                        if (desc.getShowType() == 1) {
                            drugList.clear();
                            JSONArray drugs = grid.getJSONArray("drugs");
                            if (drugs != null && drugs.length() > 0) {
                                for (int j = 0; j < drugs.length(); j++) {
                                    JSONObject drug = drugs.getJSONObject(j);
                                    Drug d = new Drug();
                                    d.setDrugId(JsonUtil.getJsonStr(drug, "drugId"));
                                    d.setDrugName(JsonUtil.getJsonStr(drug, "drugName"));
                                    d.setQty(JsonUtil.getJsonInt(drug, "qty"));
                                    d.setOpt(JsonUtil.getJsonStr(drug, "opt"));
                                    d.setUnit(JsonUtil.getJsonStr(drug, "unit"));
                                    drugList.add(d);
                                }
                            }
                            desc.setDrugList(drugList);
                        }
                        descList.add(desc);
                    }
                }
                // Notified once after the whole list is rebuilt, so the ListView redraws every
                // row.
                itemDescAdapter.notifyDataSetChanged();
            } else {
                sendErrorMsg(null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendErrorMsg(null);
        }

    }

    /**
     * On "ACK", the title shows the preName already set by the dialog, and other screens are told
     * to refresh. The server's errorMsg is toasted either way. A reply that is not JSON, or that
     * lacks errorCode or errorMsg, throws and shows the fixed update-failed message.
     */
    private void afterUpdatePreName(String resultJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMsg = jsonObject.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                initPreName();
                sendDoctorPreListRefresh();
            }
            sendErrorMsg(errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
            sendErrorMsg("更新失败，请与好医助理联系！");
        }
    }

    /**
     * Confirm with non-blank text stores it in preName, starts the rename request and closes the
     * dialog. Blank text only toasts, leaving the dialog open.
     */
    private void showPrescriptionNameInputDialog(String title, String value) {
        dialogInput = new DialogInput(context, title, value, null, null,
                new View.OnClickListener() {
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                dialogInput.dismiss();
                                break;
                            case R.id.rl_confirm:
                                String content = dialogInput.getContent();
                                if (UtilString.isNotBlank(content)) {
                                    // preName is assigned before the thread starts because
                                    // EditPrescriptionThread reads the field, not a copy.
                                    preName = content;
                                    new EditPrescriptionThread().start();
                                    dialogInput.dismiss();
                                } else {
                                    sendErrorMsg("处方名称不能为空");
                                }
                                break;

                        }
                    }
                });
        dialogInput.show();
    }

    /**
     * Broadcast under the action "doctor.pre.list.refresh" so any registered receiver can reload
     * its prescription list.
     */
    private void sendDoctorPreListRefresh() {
        Intent intent = new Intent("doctor.pre.list.refresh");
        sendBroadcast(intent);
    }

    @Override
    protected void onDestroy() {
        // Dismissed so the dialog window does not outlive the activity.
        if (dialogInput != null) {
            dialogInput.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Always posts MSG_UPDATE_PRE_NAME, turning a null reply into "". For example, a null reply
     * becomes "", new JSONObject("") throws, and afterUpdatePreName shows its update-failed
     * message.
     */
    protected class EditPrescriptionThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorPrescriptionId", prescriptionId);
                params.put("fromAccountNo", doctorAccountNo);
                params.put("prescriptionName", preName);
                String getPopDrugUrl = "https://m.app.example/gateway/editCommonPrescriptionName.action";
                WebRequestUtils request = WebRequestUtils.getInstance(getApplicationContext());
                String result = request.synPost(getPopDrugUrl, params);
                Message msg = handler.obtainMessage(MyHandler.MSG_UPDATE_PRE_NAME);
                msg.getData().putString("resultJsonStr", result != null ? result : "");
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                //发送错误信息到handler中
                sendErrorMsg(null);
            }
            super.run();
        }
    }

    /**
     * 发送出错信息
     */
    private void sendErrorMsg(String errorMsg) {
        if (UtilString.isBlank(errorMsg)) {
            errorMsg = "网络异常，请稍后重试！";
        }
        Message msg = handler.obtainMessage(MyHandler.MSG_HTTP_ERROR);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    /**
     * Static, holding only a WeakReference, so a queued message does not keep the activity alive;
     * messages arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        public static final int MSG_GET_DRUG_SUCCESS = 1;
        public static final int MSG_HTTP_ERROR = 2;
        public static final int MSG_UPDATE_PRE_NAME = 3;
        WeakReference<ClassicPrescribeDetailActivity> mActivity;

        MyHandler(ClassicPrescribeDetailActivity activity) {
            mActivity = new WeakReference<ClassicPrescribeDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ClassicPrescribeDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            Bundle data = msg.getData();
            String resultJsonStr = null;
            // The message codes map one-to-one to the parse, toast and rename-result paths; any
            // other code is ignored.
            switch (msg.what) {
                case MSG_GET_DRUG_SUCCESS:
                    resultJsonStr = data.getString("resultJsonStr");
                    theActivity.parsePopDrugs(resultJsonStr);
                    break;
                case MSG_HTTP_ERROR:
                    String errorMsg = data.getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case MSG_UPDATE_PRE_NAME:
                    resultJsonStr = data.getString("resultJsonStr");
                    theActivity.afterUpdatePreName(resultJsonStr);
                    break;
            }
        }
    }
}
