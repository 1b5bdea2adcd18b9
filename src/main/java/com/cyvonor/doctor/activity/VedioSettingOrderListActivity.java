/*
 * Shows a doctor's video-consultation schedule for the next seven days as a week strip of day
 * cells above a list of time slots for the chosen date. Requests go out asynchronously through
 * WebRequestUtils with this activity as the callback. onSuccess parses the JSON and posts the
 * results to MyHandler as message 7 (open weekdays) and message 6 (slot list), so the views change
 * inside handleMessage. Tapping a slot goes through gotoDel, which, depending on the slot's
 * status, confirms stopping it on a background thread, opens a chat or opens the order detail.
 * Screens started with request code 3 trigger a reload when they return RESULT_OK.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.VedioOrderAdapter;
import com.cyvonor.doctor.adapter.WeekGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.Result;
import com.cyvonor.model.VedioOrder;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VedioSettingOrderListActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainRL;
    @ViewInject(click = "click", id = R.id.rl_add)
    private RelativeLayout addRL;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.ll_empty)
    private LinearLayout emptyRL;

    /**
     * Shown instead of the slot list when the server reports open weekdays but no work times for
     * the date.
     */
    @ViewInject(id = R.id.ll_empty2)
    private LinearLayout emptyRL2;
    @ViewInject(id = R.id.gv_date)
    private GridView dateGV;
    @ViewInject(id = R.id.tv_date)
    private TextView dateTV;

    private WeekGridAdapter weekAdapter;
    private String timeRange;
    /**
     * Date string in UtilDate.DATE_EN format, taken from a tapped day cell's value2 or from the
     * server's startDate. While it is null, loadServiceSetting sends an empty string.
     */
    private String startDate;

    @ViewInject(id = R.id.lv_reward)
    private ListView rewardsLV;

    private Context context;

    private VedioOrderAdapter adapter;

    private SharedPreferences sharedata;

    private String doctorAccountNo;

    private MyHandler handler;

    /**
     * Backs the slot ListView; initWorkTime clears and refills this same instance, so the adapter
     * built on it in onCreate keeps seeing the current slots.
     */
    private List<VedioOrder> expressList = new ArrayList<>();
    /**
     * The seven day cells, built once by initDateList. The click listener and refreshWeek change
     * their avail and selected flags in place, then notify weekAdapter.
     */
    private List<AdviceVO> adviceList =new ArrayList<>();
    private DialogSelect existDialog;

    private DialogMsgOpt forceDialog;
    private DialogMsgOpt tipDialog;

    /**
     * Only ever set to true, in onSuccess when the weekdays array is non-empty; showWorkTime uses
     * it to choose between the main layout and the empty layout.
     */
    private boolean workTimeSetted=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_order_list);
        context = this;
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // Read once; it becomes an empty string if no login is stored, and is sent as
        // fromAccountNo on every request.
        doctorAccountNo = sharedata.getString("loginname", "");

        initDateList();
        weekAdapter = new WeekGridAdapter(context,adviceList);
        dateGV.setAdapter(weekAdapter);
        dateGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes adviceList directly, because weekAdapter was built on this same
                // list.
                AdviceVO adviceVO=adviceList.get(position);
                Integer avail=adviceVO.getAvail();
                if (avail!=null && avail.intValue()==1){  //可选的

                    // Gives single selection by weekday title, such as "周三". Titles are unique
                    // because the seven cells are consecutive days. Tapping the selected cell
                    // again clears it.
                    for (AdviceVO t: adviceList) {
                        if (t.getTitle().equals(adviceVO.getTitle())){  //当前的点选的那一个
                            if (t.getSelected().equals("")){
                                t.setSelected("Y");
                            }else{
                                t.setSelected("");
                            }
                        }else{ //不是点选的那一个，则全部取消掉
                            t.setSelected("");
                        }
                    }
                    weekAdapter.notifyDataSetChanged();

                    //根据日期查询
                    startDate=adviceVO.getValue2();
                    // Even on a deselect, startDate is set to that cell's date and the data
                    // reloads. If the reply carries weekdays, refreshWeek marks the cell whose
                    // value2 equals startDate as selected again.
                    loadServiceSetting();
                }
            }
        });

        adapter = new VedioOrderAdapter(context, expressList,handler);
        rewardsLV.setAdapter(adapter);
        loadServiceSetting();
    }
    @Override
    protected void onResume() {
        // Runs on every return to the foreground, so slot changes made in other screens show up
        // even when they don't come back with RESULT_OK.
        loadServiceSetting();
        super.onResume();
    }
    private void initDateList(){
        Calendar begin= Calendar.getInstance();
        dateTV.setText(UtilDate.formatDateToString(begin.getTime(),UtilDate.YYMM_CN));
        // Builds today plus the next six days. For a Wednesday the 10th, the first cell gets title
        // "周" plus the short name for DAY_OF_WEEK 4, adviceId "10", value "4" and value2 that
        // date. Every cell starts unavailable (avail 0) until refreshWeek runs.
        for (int i=0;i<7;i++){
            int dayOfWeek=begin.get(Calendar.DAY_OF_WEEK);
            String weekName="周"+UtilDate.getWeekShortName(dayOfWeek);
            AdviceVO adviceVO=new AdviceVO(weekName);
            adviceVO.setAdviceId(""+begin.get(Calendar.DATE));
            adviceVO.setAvail(0);
            adviceVO.setValue(""+dayOfWeek);
            adviceVO.setValue2(UtilDate.formatDateToString(begin.getTime(),UtilDate.DATE_EN));
            adviceList.add(adviceVO);
            begin.add(Calendar.DATE, 1);
        }
    }

    private void loadServiceSetting() {
        Map<String, String> reqParam = new HashMap<>();
        reqParam.put("fromAccountNo", doctorAccountNo);
        reqParam.put("startDate", startDate==null?"":startDate);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.gateway.example/gateway/getDoctorVedioWorkTimeDetailList.action", reqParam, VedioSettingOrderListActivity.this);
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                this.finish();
                break;
            case R.id.ll_empty:
                startActivityForResult(new Intent(context, VedioSettingAddActivity.class), 3);
                break;
            case R.id.rl_add:
                startActivityForResult(new Intent(context, VedioSettingListActivity.class), 3);
                break;
            default:
                break;

        }
    }

    @Override
    public void onSuccess(String url, String info) {
        // Message 20 has no case in handleMessage. It only hides the loading dialog, which
        // handleMessage does first for every message.
        handler.sendEmptyMessage(20);
        String errorMsg = "", errorCode = "";
        try {
            Log.e("==", info);
            JSONObject object = new JSONObject(info);
            errorCode = object.getString("errorCode");
            // A reply for any other URL leaves errorMsg empty and ends in the generic failure
            // toast below.
            if (TextUtils.equals(url, "https://m.gateway.example/gateway/getDoctorVedioWorkTimeDetailList.action")) {
                if (errorCode != null && errorCode.equals("ACK")) {

                    if (object.has("startDate")){   //开诊开始时间
                        startDate = object.getString("startDate");
                    }
                    if (object.has("weekdays")) {
                        JSONArray daysJson = object.getJSONArray("weekdays");
                        if (daysJson != null && daysJson.length() > 0) {
                            workTimeSetted=true;
                            // Message 7 is queued before message 6, so the week strip is refreshed
                            // before the slot list is rebuilt.
                            Message refreshWeek = handler.obtainMessage(7);
                            refreshWeek.getData().putString("weekdays", daysJson.toString());
                            handler.sendMessage(refreshWeek);

                        }
                    }

                    if (object.has("workTimes")) {
                        JSONArray timeJson = object.getJSONArray("workTimes");
                        if (timeJson != null && timeJson.length() > 0) {
                            // errorMsg carries the workTimes JSON text here. It stays empty when
                            // the array is missing or empty, and showWorkTime reads that as no
                            // slots.
                            errorMsg = timeJson.toString();
                        }

                    }
                    Message message = handler.obtainMessage(6);
                    message.getData().putString("workTimes", errorMsg);
                    handler.sendMessage(message);
                    // Returning here skips the error toast at the end of the method.
                    return;
                } else {
                    // On a non-ACK reply, the server's message field becomes the toast text. An
                    // empty message falls back to the generic text below.
                    errorMsg = object.getString("message");

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }
        if (TextUtils.isEmpty(errorMsg)) {
            errorMsg = "请求失败，请稍后重试";
        }

        Message msg = handler.obtainMessage(4);
        msg.getData().putString("errorMsg", errorMsg);
        handler.sendMessage(msg);
    }

    @Override
    public void onFailure(String t) {
        // No toast is shown on failure; the loading dialog is just hidden.
        handler.sendEmptyMessage(20);
    }

    @Override
    public void onLoading(long count, long current) {
        handler.sendEmptyMessage(20);
    }


    /**
     * Static and holding only a weak reference, so queued messages don't keep a finished activity
     * alive. A message that arrives after the activity is collected is dropped.
     */
    static class MyHandler extends Handler {

        WeakReference<VedioSettingOrderListActivity> mActivity;

        MyHandler(VedioSettingOrderListActivity activity) {

            mActivity = new WeakReference<VedioSettingOrderListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final VedioSettingOrderListActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            activity.hideLoadingDialog();
            switch (msg.what) {
                case 4:
                    String errMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    activity.updatePriceSuccess();
                    break;
                case 306:
                    // Expects an int "position" in the message data, used as an index into
                    // expressList.
                    activity.gotoDel(msg.getData().getInt("position"));
                    break;
                case 6:
                        activity.showWorkTime(msg);
                    break;
                case 7:
                    activity.refreshWeek(msg);
                    break;
                default:
                    break;
            }
        }
    };

    private void gotoDel(int position) {
        final VedioOrder order = expressList.get(position);
        Integer active=order.getActive();
        // Kept in a field because inactiveVedioSettingThread reads it when it sends the stop
        // request.
        detailId=order.getDetailId();
        // Slots whose active flag is not 1 ignore taps.
        if (active.intValue()==1){
            Integer status=order.getStatus();  //Status 状态 0:空闲中 1.选中 2.被定,3，结束
            if (status.intValue()==0){
                existDialog = new DialogSelect(context, "确定停诊吗？", "", "确定", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                showLoadingDialog("处理中");
                                // The stop request blocks, so it runs on its own thread and
                                // reports back through message 1 or message 4.
                                new inactiveVedioSettingThread().start();
                                break;
                            default:
                                break;
                        }
                    }
                });
                existDialog.show();
            }else if(status.intValue()==10){ //进入聊天界面
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("identify", order.getPatientAccountNo());
                intent.putExtra("type", 1);
                intent.putExtra("toAccountType", "");

                context.startActivity(intent);
            }else if (status.intValue()==1 || status.intValue()==2){ //去订单详情
                Intent detail = new Intent();
                detail.setClass(this, VedioOrderDetailActivity.class);
                detail.putExtra("orderNo", order.getOrderNo());
                detail.putExtra("detailId", order.getDetailId());
                // Request code 3 makes onActivityResult reload the list when the detail screen
                // returns RESULT_OK.
                startActivityForResult(detail, 3);
            }

        }

    }

    private void updatePriceSuccess() {
        forceDialog = new DialogMsgOpt(context, "停诊成功", "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                // Reloads only after the user dismisses the success dialog, so the
                                // stopped slot's new state appears then.
                                loadServiceSetting();
                                break;
                            default:
                                break;

                        }
                    }
                });
        forceDialog.show();
    }
    private String detailId;

    private void showWorkTime(Message msg) {
        String workTimes = msg.getData().getString("workTimes");
        // The main layout is shown whenever a weekday is open, even if the chosen date has no
        // slots. In that case emptyRL2 replaces the list.
        if (workTimeSetted){
            mainRL.setVisibility(View.VISIBLE);
            emptyRL.setVisibility(View.GONE);
            initWorkTime(workTimes);

            if (UtilString.isBlank(workTimes)){
                emptyRL2.setVisibility(View.VISIBLE);
                rewardsLV.setVisibility(View.GONE);
            }else{
                emptyRL2.setVisibility(View.GONE);
                rewardsLV.setVisibility(View.VISIBLE);
            }
        }else{
            mainRL.setVisibility(View.GONE);
            emptyRL.setVisibility(View.VISIBLE);
            // Clears stale slots so that a hidden list doesn't keep old rows.
            expressList.clear();
            adapter.notifyDataSetChanged();
        }

    }

    private void refreshWeek(Message msg){

        try {
            String weekdays = msg.getData().getString("weekdays");
            Map<String ,String > weeksMap=new HashMap<>();
            JSONArray daysJson = new JSONArray(weekdays);
            // The server's weekdays are matched as strings against each cell's value, the Calendar
            // DAY_OF_WEEK. For example, ["2","4"] makes the Monday and Wednesday cells available
            // and the rest unavailable.
            if (daysJson!=null&&daysJson.length()>0) {
                for (int i = 0; i < daysJson.length(); i++) {
                    weeksMap.put(daysJson.getString(i),daysJson.getString(i));
                }
            }

            for (AdviceVO adviceVO: adviceList) {
                if (weeksMap.containsKey(adviceVO.getValue())){
                    adviceVO.setAvail(1);
                }else{
                    adviceVO.setAvail(0);
                }

                // Selection follows startDate, which may have just been replaced by the server's
                // startDate in onSuccess.
                if (startDate!=null && startDate.equals(adviceVO.getValue2())){
                    adviceVO.setSelected("Y");
                }else{
                    adviceVO.setSelected("");
                }

            }
            weekAdapter.notifyDataSetChanged();

        } catch (Exception e) {

        }
    }

    private void initWorkTime(String information){
        if (Util.isEmpty(information)){ //数据为空，则直接清空列表
            expressList.clear();
            adapter.notifyDataSetChanged();
            return;
        }
        try{
            // Slots with an order number come first and the rest follow, each group in server
            // order. For example, [A no order, B order, C no order] becomes B, A, C.
            expressList.clear();
            List<VedioOrder> havePatientList=new ArrayList<>();
            List<VedioOrder> nopatientList=new ArrayList<>();
            JSONArray orderJsonArray = new JSONArray(information);
            if (orderJsonArray != null && orderJsonArray.length() > 0) {
                Gson gson = new Gson();
                for (int i = 0; i < orderJsonArray.length(); i++) {
                    // Each element is re-serialised and mapped onto VedioOrder by Gson field
                    // names.
                    VedioOrder vedioOrder = gson.fromJson(orderJsonArray.getJSONObject(i).toString(), VedioOrder.class);
                    if (vedioOrder!=null && UtilString.isNotBlank(vedioOrder.getOrderNo())){  //已经有就诊人的
                        havePatientList.add(vedioOrder);
                    }else{
                        nopatientList.add(vedioOrder);
                    }

                }
                expressList.addAll(havePatientList);
                expressList.addAll(nopatientList);

            }
            adapter.notifyDataSetChanged();

        }catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Inner class, so it reads the activity's current doctorAccountNo and detailId at run time and
     * posts through the shared handler.
     */
    private class inactiveVedioSettingThread extends Thread {

        @Override
        public void run() {
            super.run();
            String errorMsg = "";
            try {
                Map<String, String> reqParam = new HashMap<>();
                reqParam.put("fromAccountNo", doctorAccountNo);
                reqParam.put("detailId",detailId);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.gateway.example/gateway/inactiveDoctorVedioWorkTimeDetail.action", reqParam);
                if (result != null) {
                    Gson gson = new Gson();
                    Result dResult = gson.fromJson(result, Result.class);
                    // Success is only an errorCode of exactly "ACK". It posts message 1, which
                    // opens the success dialog.
                    if (dResult != null && dResult.getErrorCode() != null && "ACK".equals(dResult.getErrorCode())) {
                        handler.sendEmptyMessage(1);
                        return;

                    } else {
                        errorMsg=dResult.getMessage();
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = "停诊失败";
                        }
                    }
                } else {
                    // A null body from synPost counts as a failure with its own text. Exceptions
                    // from the request or parsing are caught below and get the network-error text.
                    errorMsg = "更新失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            // Every non-ACK path ends here, and handleMessage shows errorMsg as a toast.
            Message msg = handler.obtainMessage(4);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK with request code 3 reloads. Other results are ignored here and rely on
        // onResume.
        if (resultCode == RESULT_OK) {
            if (requestCode == 3) {
                loadServiceSetting();

            }
        }

    }

    @Override
    protected void onDestroy() {
        // Dismisses any dialog still showing so it is not left attached to a destroyed window.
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
