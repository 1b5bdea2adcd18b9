/*
 * Lets a doctor pick weekly clinic sessions on a 4-column grid of weekdays by morning, afternoon
 * and evening, set an extra-appointment count and a rule note, then post the schedule for one
 * place. onCreate builds the 32 grid cells, pre-selects them from an optional DoctorWorktime
 * extra, and starts a thread that fetches tip texts and count options. Worker threads post results
 * to MyHandler, which runs afterGetTips, processRequestSuccess or selectWorktime on the UI thread.
 * The switch, the count picker and the memo editor all change the fields that the submit thread
 * reads.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.doctor.adapter.WorktimeAddGridAdapter;
import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.WeektimeBean;
import com.cyvonor.model.WorktimeDetail;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SwitchView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkTimeAddActivity extends BaseActivity {
    /**
     * The click attribute routes taps on this and the other clickable views to click(View), which
     * switches on the view id.
     */
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;//关闭

    @ViewInject(id = R.id.rl_qty, click = "click")
    private RelativeLayout qytRL;
    @ViewInject(id = R.id.rl_worktime_memo, click = "click")
    private RelativeLayout memoRL;
    @ViewInject(id = R.id.tv_qty)
    private TextView qtyTV;//序号数
    @ViewInject(id = R.id.tv_worktime_memo)
    private TextView memoTV;
    @ViewInject(id = R.id.v_switch_reward, click = "click")
    private SwitchView vSwitch1;
    @ViewInject(id = R.id.lv_reward)
    private ListView rewardsLV;
    @ViewInject(id = R.id.ll_overtime_clinic)
    private LinearLayout overtimeLL;
    @ViewInject(id = R.id.lv_worktime)
    private GridView gridView;
    @ViewInject(id = R.id.rl_confirm, click = "click")
    private RelativeLayout submitTV;//确认
    @ViewInject(id = R.id.tv_confirm)
    private TextView confirmTV;
    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLL;
    @ViewInject(id = R.id.ll_addtional)
    private LinearLayout additionalLL;

    /**
     * Mirrors the switch state; initSwitchView recomputes it from overtimeClinic, so the two stay
     * in step after each toggle.
     */
    private boolean rewardSwitchOpened = false;

    private MyHandler handler;
    private Context context;
    private SharedPreferences sharedata;
    private String doctorAccountNo;

    private String placeId;

    /**
     * 1 means extra appointments are on; any other value, including null, is treated as off by
     * initSwitchView.
     */
    private Integer overtimeClinic = 0;
    private String cooperate = "";
    private String qty = "";
    private String price = "";
    private String additionalMemo = "";
    /**
     * Flat list of 32 cells read as 8 rows of 4: row 0 is the header, and rows 1 to 7 run Monday
     * to Sunday with a label cell followed by three session cells, so day d and session s sit at
     * index d*4+s.
     */
    private List<WeektimeBean> clist = null;
    private List<ExpressInfo> expressList = new ArrayList<>();
    private WorktimeAddGridAdapter gridAdapter;
    private TipsAdapter adapter;
    /**
     * Choices for the count picker; empty until the tips request succeeds.
     */
    private ArrayList<OptionVO> numOptionList = new ArrayList<>();
    /**
     * Built on confirm and read by the submit thread, so it must be set before that thread starts.
     */
    private String worktimeJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worktime_add);
        context = this;

        // Created before the grid adapter, which is handed this handler for its cell taps.
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        //表头及每周的时间格子
        clist = new ArrayList<>();
        // Header row: a blank corner cell, then the three session titles.
        clist.add(new WeektimeBean("", ""));
        clist.add(new WeektimeBean("", "上午"));
        clist.add(new WeektimeBean("", "下午"));
        clist.add(new WeektimeBean("", "晚上"));

        // Indices 4 to 31; every multiple of 4 gets a day label and the rest get their own index
        // as text, e.g. index 5 is Monday morning.
        for (int i = 4; i < 32; i++) {
            if (i == 4) {
                clist.add(new WeektimeBean("", "周一"));
            } else if (i == 8) {
                clist.add(new WeektimeBean("", "周二"));
            } else if (i == 12) {
                clist.add(new WeektimeBean("", "周三"));
            } else if (i == 16) {
                clist.add(new WeektimeBean("", "周四"));
            } else if (i == 20) {
                clist.add(new WeektimeBean("", "周五"));
            } else if (i == 24) {
                clist.add(new WeektimeBean("", "周六"));
            } else if (i == 28) {
                clist.add(new WeektimeBean("", "周日"));
            } else {
                clist.add(new WeektimeBean(i + "", ""));
            }
        }
        // Present when an existing schedule is being edited; without it the grid starts with
        // nothing selected.
        DoctorWorktime worktime = (DoctorWorktime) getIntent().getSerializableExtra("worktime");
        if (worktime != null) {
            //cooperate刷新
            this.cooperate = worktime.getCooperate();
            this.qty = worktime.getQty();
            this.overtimeClinic = worktime.getOvertimeClinic();
            this.price = worktime.getPrice();
            this.additionalMemo = worktime.getGuideline();
            if (this.additionalMemo == null) this.additionalMemo = "";
            memoTV.setText(additionalMemo);
            qtyTV.setText(qty);

            // The extra-appointment section is shown only when the schedule carries a hospital id.
            if (worktime.getHospitalId() == null) {
                additionalLL.setVisibility(View.GONE);
            } else {
                additionalLL.setVisibility(View.VISIBLE);
            }

            //刷新时间
            List<WorktimeDetail> worktimeDetails = worktime.getWorktimes();
            Map<String, WorktimeDetail> details = new HashMap<>();
            if (worktimeDetails != null && worktimeDetails.size() > 0) {
                Integer week;
                for (WorktimeDetail worktimeDetail : worktimeDetails) {
                    // Server weeks count 1 as Sunday, while grid rows count 1 as Monday: server 2
                    // becomes row 1, and server 1 becomes 0 and is then mapped to row 7.
                    week = worktimeDetail.getWeek() - 1;
                    if (week <= 0) week = 7;
                    details.put(week + "_" + worktimeDetail.getAmpm(), worktimeDetail);
                }
            }

            for (int i = 1; i <= 7; i++) {
                for (int j = 1; j <= 3; j++) {
                    WorktimeDetail detail = details.get(i + "_" + j);
                    // Example: row 3 (Wednesday) and session 2 (afternoon) give index 14.
                    WeektimeBean weektime = clist.get(i * 4 + j);
                    if (weektime != null && detail != null) {
                        weektime.setSelected("Y");
                    }
                }
            }

        }

        // Runs after the fields are loaded from the extra; with overtime off it clears qty and
        // price, though qtyTV keeps the text set above.
        initSwitchView();

        // The adapter reports cell taps through the handler as message 1 with a selectedIndex,
        // which lands in selectWorktime.
        gridAdapter = new WorktimeAddGridAdapter(this, handler, clist);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
            }
        });
        // Needs the adapter already set, since it measures every item the adapter returns.
        resetGridViewLayout();

        placeId = getIntent().getStringExtra("placeId");
        // The worktime list's edit passes only the worktime, which names its place.
        if (UtilString.isBlank(placeId) && worktime != null && worktime.getPlaceId() != null) {
            placeId = worktime.getPlaceId() + "";
        }
        // With no place id the button reads "确定" and confirm sends nothing.
        if (UtilString.isBlank(placeId)) {
            confirmTV.setText("确定");
        } else {
            confirmTV.setText("保存");
        }

        //页面请求获取信息
        GetAppintmentTipsThread getAppintmentTipsThread = new GetAppintmentTipsThread();
        getAppintmentTipsThread.start();
    }

    /**
     * Fills the tips list with a group header and then one row per tip title, and rebuilds the
     * count options from the nums array.
     */
    private void initTipsView(String tipsJson, String nums) {
        ExpressInfo info = new ExpressInfo();
        info.setContent("加号说明");
        info.setGroup(true);
        expressList.add(info);
        // A parse failure is swallowed, so rows added before the bad element stay in the list.
        if (UtilString.isNotBlank(tipsJson)) {
            try {
                JSONArray array = new JSONArray(tipsJson);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    ExpressInfo info1 = new ExpressInfo();
                    info1.setContent(object.getString("title"));
                    expressList.add(info1);
                }
            } catch (Exception e) {

            }
        }

        adapter = new TipsAdapter(context, expressList);
        rewardsLV.setAdapter(adapter);
        // Sizes the list to all its rows, since it sits inside the page layout.
        resetListViewHeightLayout(rewardsLV, adapter);

        //初始化数量选择
        numOptionList.clear();
        // "0" is always the first option, so the doctor can pick zero even when the server sends
        // no counts.
        numOptionList.add(new OptionVO("0", null));
        if (UtilString.isNotBlank(nums)) {
            try {
                JSONArray array = new JSONArray(nums);
                for (int i = 0; i < array.length(); i++) {
                    numOptionList.add(new OptionVO(array.getString(i), null));
                }
            } catch (Exception e) {

            }
        }
    }

    private void initSwitchView() {
        // overtimeClinic is the source of truth; the switch and the section visibility are derived
        // from it here.
        if (overtimeClinic != null && overtimeClinic == 1) {
            rewardSwitchOpened = true;
            overtimeLL.setVisibility(View.VISIBLE);
        } else {
            overtimeLL.setVisibility(View.GONE);
            // Clearing these means a schedule saved with overtime off sends empty qty and price.
            this.qty = "";
            this.price = "";
            rewardSwitchOpened = false;
        }
        vSwitch1.setOpened(rewardSwitchOpened);
    }

    /* 重新计算GridView的高度 */
    private void resetGridViewLayout() {
        int totalHeight = 0;
        for (int i = 0; i < gridAdapter.getCount(); i++) {

            // On KitKat and newer each cell is inflated and measured unconstrained; older versions
            // add a fixed 430 per cell instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View listItem = gridAdapter.getView(i, null, gridView);
                if (listItem != null) {
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
                }
            } else {
                totalHeight += 430;
            }

        }

        // With four cells per row, the sum over 32 equally tall cells divided by 4 equals the
        // height of 8 rows, e.g. 32 cells of 100 px give 800.
        int gridCount = totalHeight / 4;
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = gridCount;
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 0, 10, 0);
        gridView.setLayoutParams(params);
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.v_switch_reward:
                // Opening sets overtimeClinic to 1 and a default count of "5"; closing sets it to
                // 0, after which initSwitchView clears qty and price.
                rewardSwitchOpened = !rewardSwitchOpened;
                vSwitch1.setOpened(rewardSwitchOpened);
                if (rewardSwitchOpened) {
                    this.overtimeClinic = 1;
                    setOvertimeClickQty("5");
                } else {
                    this.overtimeClinic = 0;
                }
                initSwitchView();
                break;
            case R.id.rl_confirm:
                updateWorktimeSetting();
                break;
            case R.id.rl_qty:
                showNumSelect();
                break;
            case R.id.rl_worktime_memo:
                Intent editIntent = new Intent(context, ContentEditActivity.class);
                editIntent.putExtra("fromPage", "worktime");
                editIntent.putExtra("title", "加号规则");
                editIntent.putExtra("content", this.additionalMemo);
                // Request code 12 is matched in onActivityResult to store the edited memo.
                startActivityForResult(editIntent, 12);
                break;
        }
    }

    /**
     * Serialises all 21 session cells, including unselected ones with work 0, so the server
     * receives the whole week, then posts only when a place id is known.
     */
    private void updateWorktimeSetting() {
        JSONArray array = new JSONArray();
        try {
            JSONObject object;
            int wn = 0;
            for (int w = 1; w <= 7; w++) {
                for (int a = 1; a <= 3; a++) {
                    // Same index scheme as onCreate: row w, session a.
                    WeektimeBean week = clist.get(w * 4 + a);
                    object = new JSONObject();
                    // Reverses the mapping in onCreate: Monday row 1 is sent as week 2, and Sunday
                    // row 7 becomes 8 and then 1.
                    wn = w + 1;
                    if (wn == 8) wn = 1;
                    object.put("week", wn);
                    object.put("ampm", a);
                    object.put("work", week.getSelected().equals("Y") ? 1 : 0);
                    array.put(object);
                }
            }

            // Stored in a field because the submit thread reads it rather than taking a parameter.
            this.worktimeJson = array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(worktimeJson)) {
            Toast.makeText(WorkTimeAddActivity.this, "请选择坐诊时间", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!UtilString.isBlank(placeId)) {
            // Hidden again by processRequestSuccess or by the message-3 branch of the handler.
            showLoadingDialog();
            //开启线程提交数据
            updateWorktimeSettingThread thread = new updateWorktimeSettingThread();
            thread.start();
        }

    }

    /**
     * Runs on the UI thread with the raw tips reply; an empty reply or one without errorCode is
     * dropped silently.
     */
    private void afterGetTips(String resultJsonStr) {
        hideLoadingDialog();
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        String errorMsg = "";
        try {
            JSONObject object = new JSONObject(resultJsonStr);
            if (!object.has("errorCode")) {
                return;
            }
            if ("ACK".equals(object.getString("errorCode"))) {
                JSONArray tips = object.getJSONArray("tips");
                // If tips or nums is missing, getJSONArray throws and the generic failure toast is
                // shown.
                JSONArray nums = object.getJSONArray("nums");
                this.initTipsView(tips.toString(), nums.toString());
                return;
            } else {
                errorMsg = object.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "";
        }

        // Falls back to the default text when the server message is empty or parsing failed.
        Toast.makeText(WorkTimeAddActivity.this, TextUtils.isEmpty(errorMsg) ? "获取数据失败" : errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * On ACK, returns RESULT_OK to the caller and closes; otherwise it toasts the server message
     * or "更新失败".
     */
    private void processRequestSuccess(String resultJsonStr) {
        hideLoadingDialog();
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        String errorMsg = "";
        try {
            JSONObject object = new JSONObject(resultJsonStr);
            if (!object.has("errorCode")) {
                return;
            }
            if ("ACK".equals(object.getString("errorCode"))) {
                Toast.makeText(WorkTimeAddActivity.this, "更新成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                return;
            } else {
                errorMsg = object.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errorMsg = "";
        }

        Toast.makeText(WorkTimeAddActivity.this, TextUtils.isEmpty(errorMsg) ? "更新失败" : errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggles one cell between "" and "Y"; any other non-empty value is also reset to "".
     */
    private void selectWorktime(int position) {
        WeektimeBean weektime = clist.get(position);
        if (weektime != null) {
            if (weektime.getSelected().equals("")) {
                weektime.setSelected("Y");
            } else {
                weektime.setSelected("");
            }
        }
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Any non-blank count is stored and shown, and "0" also turns overtimeClinic off; a blank
     * count only shows "0" and leaves the fields unchanged.
     */
    private void setOvertimeClickQty(String qty) {
        if (UtilString.isNotBlank(qty)) {
            if (qty.equals("0")) {
                this.overtimeClinic = 0;
            } else {
                this.overtimeClinic = 1;
            }
            this.qty = qty;
            qtyTV.setText(qty);
        } else {
            qtyTV.setText("0");
        }
    }

    private void showNumSelect() {
        final Intent intent = new Intent();
        intent.putExtra("title", "加号数");
        // Passes the current options, which may hold only "0" or be empty if the tips request has
        // not finished.
        intent.putExtra("options", numOptionList);
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 11);

    }

    //获取页面信息
    private class GetAppintmentTipsThread extends Thread {
        /**
         * Posts the doctor's login name and forwards the raw reply as message 11; any exception
         * becomes message 3.
         */
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", doctorAccountNo);
                WebRequestUtils utils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = utils.synPost("https://m.example/gateway/getAppointmentTips.action", params);
                Log.e("请求返回", resultJsonStr);
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            }

        }

    }

    //更新医生排班
    private class updateWorktimeSettingThread extends Thread {
        /**
         * Sends the schedule and overtime settings, with null values replaced by empty strings;
         * the reply goes to message 2, and exceptions go to message 3.
         */
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("worktimeJson", worktimeJson);
                params.put("placeId", placeId);
                params.put("qty", qty == null ? "" : qty);
                params.put("price", price == null ? "" : price);
                params.put("overtimeClinic", overtimeClinic == null ? "" : overtimeClinic + "");
                params.put("cooperate", cooperate == null ? "" : cooperate);
                params.put("memo", additionalMemo == null ? "" : additionalMemo);
                WebRequestUtils utils = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = utils.synPost("https://m.example/gateway/updateDoctorWorktimeSettingByPlace.action", params);
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // The handler's case 3 shows its own text and ignores this errorMsg extra.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试");
                handler.sendMessage(msg);
            }

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent is ignored even when resultCode is RESULT_OK.
        if (data == null) return;
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Memo from ContentEditActivity; a null content becomes an empty string.
                case 12:
                    String addition = data.getStringExtra("content");
                    if (addition == null) {
                        addition = "";
                    }
                    this.additionalMemo = addition;
                    memoTV.setText(addition);
                    break;
                // Count from BottomSelectDialogActivity; a blank pick leaves the current count as
                // it is.
                case 11:
                    String qty = data.getStringExtra("content");
                    if (UtilString.isNotBlank(qty)) {
                        setOvertimeClickQty(qty);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Holds the activity only weakly, so once it has been collected, late messages from the worker
     * threads are dropped. Message codes are separate from the activity request codes, even though
     * both use 11.
     */
    static class MyHandler extends Handler {
        WeakReference<WorkTimeAddActivity> mActivity;

        MyHandler(WorkTimeAddActivity activity) {
            mActivity = new WeakReference<WorkTimeAddActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WorkTimeAddActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                // Cell tap forwarded by the grid adapter; the index is a clist position.
                case 1:
                    int selectedIndex = msg.getData().getInt("selectedIndex");
                    theActivity.selectWorktime(selectedIndex);
                    break;
                case 2:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.processRequestSuccess(resultJsonStr);
                    break;
                // Tips reply from GetAppintmentTipsThread.
                case 11:
                    String tips = msg.getData().getString("resultJsonStr");
                    theActivity.afterGetTips(tips);
                    break;
                // Network failure from either thread: the loading dialog is closed and a fixed
                // toast is shown.
                case 3:
                    theActivity.hideLoadingDialog();
                    Toast.makeText(theActivity, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }


}
