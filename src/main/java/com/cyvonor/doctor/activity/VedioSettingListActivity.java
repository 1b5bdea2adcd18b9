/*
 * Shows a doctor's remote video clinic work-time slots in a list, lets the user add, edit or
 * delete them, and reloads the list after each change. loadServiceSetting posts asynchronously,
 * and onSuccess turns the reply into handler messages. A delete runs a blocking post on a worker
 * thread that also reports back through the handler. MyHandler dispatches each message by its code
 * on the main thread, first hiding any loading dialog. The adapter is given the same list and
 * handler, and codes 311 and 312 carry a list position for edit or delete.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.VedioWorktimeItemAdapter;
import com.cyvonor.model.Result;
import com.cyvonor.model.WorktimeVedio;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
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

public class VedioSettingListActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * The annotation binds this view by id and names click as its click handler; the add row and
     * the empty view below are wired the same way.
     */
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;

    @ViewInject(id = R.id.rl_add, click = "click")
    private RelativeLayout addRL;

    /**
     * Not injected; it is looked up in onCreate and hidden while there are no slots.
     */
    private ListView rewardsLV;

    @ViewInject(id = R.id.ll_empty, click = "click")
    private LinearLayout emptyRL;


    /**
     * The same list instance is handed to the adapter in onCreate and is cleared and refilled in
     * place, so each change must be followed by notifyDataSetChanged.
     */
    private List<WorktimeVedio> expressList = new ArrayList<WorktimeVedio>();

    private VedioWorktimeItemAdapter adapter;

    private MyHandler handler;
    private Context context;
    private SharedPreferences sharedata;
    /**
     * Login name from preferences, empty when none is stored; every request sends it as
     * fromAccountNo.
     */
    private String doctorAccountNo;
    private DialogSelect existDialog;
    /**
     * Time range of the slot picked for deletion; gotoDel sets it before the worker thread starts,
     * and the thread reads it when building its request.
     */
    private String timeRange;
    private DialogMsgOpt tipDialog;
    /**
     * Holds the error tip or the delete-success dialog; each new dialog replaces the reference, so
     * onDestroy dismisses only the latest one.
     */
    private DialogMsgOpt forceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_setting_list);
        this.context = this;
        // Created on the main thread, so messages sent from the delete thread are handled on the
        // main thread, where views may be touched.
        handler = new VedioSettingListActivity.MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // The adapter gets the handler so list items can post edit and delete requests with their
        // position.
        adapter = new VedioWorktimeItemAdapter(context, expressList, handler);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);
        loadServiceSetting();
    }

    private void loadServiceSetting() {
        Map<String, String> postParam = new HashMap<String, String>();
        postParam.put("fromAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "https://m.clinic.example/gateway/getDoctorVedioWorkTimeSetting.action", postParam, this);
    }


    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                this.finish();
                break;
            case R.id.ll_empty:
            case R.id.rl_add:
                Intent intent = new Intent(context, VedioSettingAddActivity.class);
                // Request code 3 is shared with editing; onActivityResult reloads the list when
                // either screen returns RESULT_OK.
                startActivityForResult(intent, 3);
                break;
        }
    }


    @Override
    public void onFailure(String error) {

    }

    @Override
    public void onLoading(long count, long current) {

    }

    @Override
    public void onSuccess(String url, String t) {
        String errorMsg = "";
        boolean success = false;
        try {
            JSONObject o = new JSONObject(t);
            // getString throws JSONException when errorCode is absent; the catch below then sets
            // the network error text.
            String errorCode = o.getString("errorCode");
            // Only the load URL is handled; for any other URL success stays false and errorMsg
            // stays empty, so the generic failure tip is shown.
            if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorVedioWorkTimeSetting.action")) {
                if (errorCode != null && errorCode.equals("ACK")) {
                    if (o.has("workTimes")) {
                        String result = "";
                        JSONArray jsonArray = o.getJSONArray("workTimes");
                        // A missing or empty array leaves result as "", which showWorkTime treats
                        // as no slots: a reply with workTimes [] hides the list and shows the
                        // empty view.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            result = jsonArray.toString();
                        }

                        // 6: show the loaded work times
                        Message msg = handler.obtainMessage(6);
                        msg.getData()
                                .putString("workTimes", result);
                        handler.sendMessage(msg);
                        // Returning here skips the error tip at the end.
                        return;
                    } else {
                        // An ACK without workTimes counts as success, but no message is sent, so
                        // the list keeps what it showed before.
                        success = true;
                    }
                } else {
                    errorMsg = o.getString("message");
                }
            }
        } catch (JSONException e) {
            errorMsg = "网络异常，请稍后再试";
            e.printStackTrace();
        }
        if (!success) {
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = "请求失败，请稍后重试";
            }
            // 4: show an error tip
            Message msg = handler.obtainMessage(4);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);
        }

    }

    private void showTips(String tips) {
        forceDialog = new DialogMsgOpt(context,
                tips, "确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                }
            }
        });
        forceDialog.show();
    }

    /**
     * Opens the add screen with the chosen slot as the editVedio extra and uses request code 3, so
     * a saved edit triggers a reload; an out-of-range position throws inside the try and nothing
     * happens.
     */
    private void gotoEdit(int position) {
        try {
            WorktimeVedio vedio = expressList.get(position);
            if (vedio != null) {
                Intent intent = new Intent(context, VedioSettingAddActivity.class);
                intent.putExtra("editVedio", vedio);
                startActivityForResult(intent, 3);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Records the slot's time range, then asks for confirmation; only confirm shows the loading
     * dialog and starts the delete thread, whose message 1 or 4 later hides that dialog.
     */
    private void gotoDel(int position) {
        timeRange=expressList.get(position).getTimeRange();
        existDialog = new DialogSelect(context, "确定删除远程门诊吗？", "",
                "确定", "取消", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                showLoadingDialog("处理中");
                                new delVedioSettingThread().start();
                                break;
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                        }
                    }
                });
        existDialog.show();
    }

    /**
     * Runs the blocking delete post off the main thread and touches no views; it reports only
     * through the handler, with code 1 on ACK and otherwise code 4 carrying an error text.
     */
    private class delVedioSettingThread extends Thread {
        @Override
        public void run() {
            super.run();
            String errorMsg = "";
            try {
                Map<String, String> postParam = new HashMap<String, String>();
                postParam.put("fromAccountNo", doctorAccountNo);
                postParam.put("timeRange", timeRange);

                String str = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/delDoctorVedioWorkTime.action", postParam);
                // A null response gets the fixed update-failed text.
                if (str != null) {
                    Gson gson = new Gson();
                    Result ret = gson.fromJson(str, Result.class);
                    if (ret != null && ret.getErrorCode() != null
                            && "ACK".equals(ret.getErrorCode())) {
                        // 1: deletion succeeded
                        handler.sendEmptyMessage(1);
                        return;
                    } else {
                        // A non-ACK reply shows the server's message, or a fixed delete-failed
                        // text when that message is empty.
                        errorMsg = ret.getMessage();
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = "删除失败";
                        }
                    }
                } else {
                    errorMsg = "更新失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            Message msg = handler.obtainMessage(4);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);
        }
    }

    /**
     * The list reloads only when the user confirms this dialog, so the deleted slot stays visible
     * until then.
     */
    private void updatePriceSuccess() {
        forceDialog = new DialogMsgOpt(context,
                "删除成功", "确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                    loadServiceSetting();
                }
            }
        });
        forceDialog.show();
    }

    /**
     * A blank string means no slots: the list is emptied and swapped for the empty view; otherwise
     * the list is shown and refilled from the JSON.
     */
    private void showWorkTime(Message msg) {
        String workTimeStr = msg.getData().getString("workTimes");
        if (UtilString.isBlank(workTimeStr)) {
            rewardsLV.setVisibility(View.GONE);
            emptyRL.setVisibility(View.VISIBLE);
            expressList.clear();
            adapter.notifyDataSetChanged();
        } else {
            rewardsLV.setVisibility(View.VISIBLE);
            emptyRL.setVisibility(View.GONE);
            initWorkTime(workTimeStr);
        }
    }

    /**
     * Replaces the list contents by converting each array element to WorktimeVedio with Gson,
     * keeping array order; the empty check repeats the guard in showWorkTime.
     */
    private void initWorkTime(String workTimes) {
        if (Util.isEmpty(workTimes)) {
            expressList.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        try {
            // Cleared before parsing, so entries from the previous load are never kept alongside
            // new ones.
            expressList.clear();
            JSONArray jsonArray = new JSONArray(workTimes);
            if (jsonArray.length() > 0) {
                Gson gson = new Gson();
                for (int i = 0; i < jsonArray.length(); i++) {
                    WorktimeVedio ret = gson.fromJson(jsonArray.getJSONObject(i).toString(),
                            WorktimeVedio.class);
                    expressList.add(ret);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; messages arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<VedioSettingListActivity> mActivity;

        MyHandler(VedioSettingListActivity activity) {
            mActivity = new WeakReference<VedioSettingListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VedioSettingListActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Called for every code, including list requests, so a loading dialog shown before a
            // delete is closed by whatever reply arrives.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    theActivity.updatePriceSuccess();
                    break;
                case 4:
                    theActivity.showTips(msg.getData().getString("errorMsg"));
                    break;
                case 6:
                    theActivity.showWorkTime(msg);
                    break;
                // 311 / 312: edit or delete requested from a list item
                case 311:
                    theActivity.gotoEdit(msg.getData().getInt("position"));
                    break;
                case 312:
                    theActivity.gotoDel(msg.getData().getInt("position"));
                    break;

            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled add or edit returns without RESULT_OK and leaves the list as it is.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                    loadServiceSetting();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before super.onDestroy so no dialog window stays attached to the
        // destroyed activity.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();

    }
}
