/*
 * Runs the screen where a doctor creates or edits a clinic schedule: a hospital name with live
 * search suggestions, a seven-day morning/afternoon grid, and an optional extra-slot mode
 * ("additional") with a chosen count. onCreate builds the 24-cell grid model, preloads an existing
 * DoctorWorktime from the intent if one is passed, and parses tips and count options from JSON
 * strings. Network calls run on plain threads that post results to MyHandler, which routes them by
 * message code (2 update, 20 search, 3 error, 1 grid toggle) back on the main thread. UI callbacks
 * write shared fields such as hospitalName, hospitalId, cooperate, qty and worktimeJson, and the
 * worker threads read them to build request parameters. Submitting validates the input, serializes
 * the grid into worktimeJson and posts the update; an "ACK" response finishes the activity.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.CatalogAdapter;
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

public class WorkTimeAddActivityBackup extends BaseActivity {

    private Context context;
    /**
     * Created in onCreate on the main thread, so messages sent from the worker threads are handled
     * there; it is also handed to the grid adapter.
     */
    private MyHandler handler;
    private SharedPreferences sharedata;
    /**
     * Read from the "data" preferences under "loginname", falling back to an empty string, and
     * sent with both requests.
     */
    private String doctorAccountNo;

    @ViewInject(id = R.id.lv_hospital)
    private ListView hospitalLV;

    @ViewInject(id = R.id.lv_reward)
    private ListView rewardsLV;

    @ViewInject(click = "click", id = R.id.rl_add_worktime)
    private RelativeLayout submitTV;

    @ViewInject(click = "click", id = R.id.v_switch_reward)
    private SwitchView rewardSwitch;

    @ViewInject(click = "click",id = R.id.toback)
    private ImageView backIV;

    @ViewInject(click = "click",id = R.id.rl_overtime_clinic)
    private RelativeLayout qytRL;

    @ViewInject(id = R.id.tv_qty)
    private TextView qtyTV;

    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLL;

    @ViewInject(id = R.id.et_hospital_name)
    private EditText hospitalNameET;

    @ViewInject(id = R.id.lv_worktime)
    private GridView gridView;

    private WorktimeAddGridAdapter gridAdapter;

    /**
     * Shows the hospital-name suggestions held in diseaseList inside hospitalLV.
     */
    private CatalogAdapter diseaseAdapter;
    private TipsAdapter adapter;

    /**
     * Holds the last text the watcher acted on or the suggestion just picked; the search thread
     * reads it when it runs, not when it is started.
     */
    private String hospitalName;
    /**
     * Set in onCreate and only when editing an existing setting; while null, the update request
     * identifies the hospital by name alone.
     */
    private Long hospitalId;
    private boolean rewardSwitchOpened = false;
    /**
     * The value "additional" means extra-slot mode is on; initSwitchView clears qty and price
     * whenever it is anything else.
     */
    private String cooperate = "";
    private String qty = "";
    private String price = "";
    private String additionalMemo = "";
    /**
     * Filled by updateWorktimeSetting with 14 {week, ampm, work} objects; it stays null until a
     * build succeeds.
     */
    private String worktimeJson;

    /**
     * Grid model read as rows of three: indexes 0-2 are the header row, and for day d (1 = Monday
     * to 7 = Sunday) index 3d is the day label, while 3d+1 and 3d+2 are the morning and afternoon
     * cells, giving 24 entries.
     */
    private List<WeektimeBean> clist = null;

    private List<ExpressInfo> expressList = new ArrayList<>();
    /**
     * Count choices parsed from numsStr and passed to the selection dialog; the list stays empty
     * if numsStr is blank or fails to parse.
     */
    private ArrayList<OptionVO> numOptionList = new ArrayList<>();
    private List<String> diseaseList = new ArrayList<>();

    private TextWatcher watcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_worktime_add);

        context = WorkTimeAddActivityBackup.this;
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        clist = new ArrayList<WeektimeBean>();
        // Header row: a blank corner cell, then "上午" (morning) and "下午" (afternoon).
        clist.add(new WeektimeBean("", ""));
        clist.add(new WeektimeBean("", "上午"));
        clist.add(new WeektimeBean("", "下午"));
        // Indexes 3, 6, …, 21 take the day labels; every other index gets its own number as text,
        // for example 4 and 5 for Monday's cells.
        for(int i = 3;i<24;i++){
            if(i==3){
                clist.add(new WeektimeBean("", "周一"));
            }else if(i==6){
                clist.add(new WeektimeBean("", "周二"));
            }else if(i==9){
                clist.add(new WeektimeBean("", "周三"));
            }else if(i==12){
                clist.add(new WeektimeBean("", "周四"));
            }else if(i==15){
                clist.add(new WeektimeBean("", "周五"));
            }else if(i==18){
                clist.add(new WeektimeBean("", "周六"));
            }else if(i==21){
                clist.add(new WeektimeBean("", "周日"));
            }else{
                clist.add(new WeektimeBean(i+"",""));
            }
        }

        Log.e("-clist--",clist.size()+"");

        // A "worktime" extra means edit mode; without one the screen starts empty and reads tips
        // and counts from plain string extras.
        DoctorWorktime worktimeSetting = (DoctorWorktime)getIntent().getSerializableExtra("worktime");
        String tipsStr;
        String numsStr;
        if (worktimeSetting != null) {
            // 修改门诊
            cooperate = worktimeSetting.getCooperate();
            qty = worktimeSetting.getQty();
            price = worktimeSetting.getPrice();

            hospitalNameET.setText(worktimeSetting.getHospitalName());
            hospitalId = worktimeSetting.getHospitalId();

            List<WorktimeDetail> worktimeList = worktimeSetting.getWorktimes();
            Map<String, WorktimeDetail> worktimeDetailMap = new HashMap<String, WorktimeDetail>();
            for (WorktimeDetail wd : worktimeList) {
                // The server week is shifted down by one to get the grid's 1 = Monday; a result of
                // 0 or less becomes 7, so server week 1 lands on the Sunday row and server week 2
                // on Monday.
                Integer week = wd.getWeek()-1;
                if(week.intValue()<=0){
                    week=7;
                }
                // Keys take the form "day_ampm", for example "1_2" for Monday afternoon; a later
                // detail with the same key replaces an earlier one.
                worktimeDetailMap.put(week + "_" + wd.getAmpm(), wd);
            }

            String weekampm;
            for (int i = 1; i <= 7; i++) {
                for (int j = 1; j <= 2; j++) {
                    weekampm = i + "_" + j;
                    WorktimeDetail wd = worktimeDetailMap.get(weekampm);
                    // Cell index i*3+j, for example Wednesday (3) afternoon (2) gives 11. A cell
                    // is marked only when a detail exists for it, whatever that detail's own
                    // fields say.
                    WeektimeBean wt = clist.get(i*3+j);
                    if (wt != null && wd != null) {
                        wt.setSelected("Y");
                    }
                }
            }
            tipsStr = worktimeSetting.getTips();
            numsStr = worktimeSetting.getNums();

        } else {
            // 新增门诊
            tipsStr = getIntent().getStringExtra("tipsStr");
            numsStr = getIntent().getStringExtra("numsStr");
        }

        // The adapter receives the handler, and cell toggles come back as message 1, so the
        // item-click listener below is left empty.
        gridAdapter = new WorktimeAddGridAdapter(this, handler, clist);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // Must run after the adapter is set, because it measures the adapter's views.
        resetListViewLayout();
        // Runs after cooperate and qty are loaded, so edit mode shows the saved switch state; in
        // new mode cooperate is empty, so the count row is hidden and qty is cleared.
        initSwitchView();

        // tips
        ExpressInfo expressInfo;

        // A group header row is always placed before any parsed tips.
        expressInfo = new ExpressInfo();
        expressInfo.setContent("加号说明");
        expressInfo.setGroup(true);
        expressList.add(expressInfo);

        if (UtilString.isNotBlank(tipsStr)) {
            try {
                // tipsStr is expected to be an array of objects, each with a "title"; a parse
                // error stops the loop but keeps the tips already added.
                JSONArray ja = new JSONArray(tipsStr);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    expressInfo = new ExpressInfo();
                    expressInfo.setContent(jo.getString("title"));
                    expressList.add(expressInfo);
                }
            } catch (Exception e) {

            }
        }

        adapter = new TipsAdapter(WorkTimeAddActivityBackup.this.context, expressList);
        rewardsLV.setAdapter(adapter);
        resetListViewHeightLayout(rewardsLV, adapter);


        // num list

        if (UtilString.isNotBlank(numsStr)) {
            try {
                JSONArray ja = new JSONArray(numsStr);
                for (int i = 0; i < ja.length(); i++) {
                    // numsStr is expected to be an array of strings, and each string becomes an
                    // option label with no second value.
                    numOptionList.add(new OptionVO(ja.getString(i), null));
                }
            } catch (Exception e) {
            }
        }

        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text equal to the current non-empty hospitalName is ignored. This is what
                // happens right after a suggestion is picked, because that handler assigns
                // hospitalName before calling setText, so no new search fires. Otherwise a search
                // needs at least two characters, and each such change starts its own thread.
                if (hospitalName != null && hospitalName.length() > 0 && hospitalName.equals(s.toString())) {
                } else {
                    hospitalName = s.toString();
                    if (hospitalName.length() > 1) {
                        new searchHospitalThread().start();
                    }
                }
            }
        };

        hospitalNameET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        hospitalNameET.addTextChangedListener(watcher);

        diseaseAdapter = new CatalogAdapter(context, diseaseList, "", "white");
        hospitalLV.setAdapter(diseaseAdapter);
        hospitalLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Assigning hospitalName before setText lets the watcher recognise the text and
                // skip searching again.
                hospitalName = diseaseList.get(i);
                hospitalNameET.setText(hospitalName);
                hospitalLV.setVisibility(View.GONE);
                mainLL.setVisibility(View.VISIBLE);
                hideSoftKeyboard();
            }
        });

    }


    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard closes whichever view holds focus.
        imm.hideSoftInputFromWindow(WorkTimeAddActivityBackup.this.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Sizes the grid to its full content height so it does not scroll inside the page: it sums the
     * measured heights of all 24 item views and divides by three.
     */
    private void resetListViewLayout() {
        View listItem;
        int totalHeight = 0;
        for (int i = 0; i < gridAdapter.getCount(); i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                listItem = gridAdapter.getView(i, null, gridView);
                if (listItem != null) {
                    listItem.measure(0, 0);  //计算子项View 的宽高
                    totalHeight += listItem.getMeasuredHeight();  //统计所有子项的总高度
                }
            } else {
                // Before KitKat, items are not measured and each counts as 430, so 24 items give
                // 10320, which becomes 3440 after the division.
                totalHeight+=430;
            }
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // Each row holds three items, so the sum counts every row height three times. For example,
        // eight rows of 120 px sum to 24 × 120 = 2880, giving 960.
        totalHeight = totalHeight / 3;
        params.height = totalHeight;
        // The cast requires the grid's parent to supply MarginLayoutParams; any other type throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
        mlp.setMargins(10, 0, 10, 0);
        gridView.setLayoutParams(params);
    }

    /**
     * Bound by the ViewInject click attribute on the back button, the switch, the count row and
     * the submit row.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.v_switch_reward:
                rewardSwitchOpened = !rewardSwitchOpened;
                rewardSwitch.setOpened(rewardSwitchOpened);

                if (rewardSwitchOpened) {
                    // Turning the switch on defaults the count to "3"; the user can change it
                    // through the count row.
                    cooperate = "additional";
                    setOvertimeClickQty("3");
                } else {
                    cooperate = "";
                }
                // Re-syncs the switch, the count row and the label; when turning off, this call is
                // what clears qty and price.
                initSwitchView();
                break;
            case R.id.rl_overtime_clinic:
                showNumSelect();
                break;
            case R.id.rl_add_worktime:
                updateWorktimeSetting();
                break;
        }
    }

    private void updateWorktimeSetting() {

        hospitalName = hospitalNameET.getText().toString();
        // A known hospitalId lets the request go through even with an empty name field.
        if (hospitalId == null && TextUtils.isEmpty(hospitalName)) {
            Toast.makeText(WorkTimeAddActivityBackup.this, "请输入门诊名称", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONArray ja = new JSONArray();
            int w;
            // Maps grid days back to server weeks with w = i + 1, wrapping 8 to 1, so Monday (1)
            // is sent as 2 and Sunday (7) as 1, the reverse of the mapping in onCreate.
            for(int i= 1;i<=7;i++){
                for(int j = 1;j<=2;j++){
                    WeektimeBean wt = clist.get(i*3+j);
                    JSONObject jo = new JSONObject();
                    w = i+1;
                    if(w==8){
                        w=1;
                    }
                    jo.put("week", w);
                    jo.put("ampm",j);
                    // Every cell is written, selected or not, so the array always holds 14
                    // entries, with work 1 for "Y" and 0 otherwise.
                    jo.put("work", wt.getSelected().equals("Y")?1:0);

                    ja.put(jo);
                }
            }

            worktimeJson = ja.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // worktimeJson is still null only if building threw before any earlier success, and that
        // case stops the request here.
        if (TextUtils.isEmpty(worktimeJson)) {
            Toast.makeText(WorkTimeAddActivityBackup.this, "请选择坐诊时间", Toast.LENGTH_SHORT).show();
            return;
        }

        // Extra-slot mode requires a count; it is normally set to "3" when the switch is turned
        // on, or comes from the loaded setting.
        if ("additional".equals(cooperate) && TextUtils.isEmpty(qty)) {
            Toast.makeText(WorkTimeAddActivityBackup.this, "请选择加号个数", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog is hidden by processRequestSuccess (message 2) or by the network-error
        // message 3.
        showLoadingDialog();
        new updateWorktimeSettingThread().start();
    }

    private void afterSearchHospital(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }

        try {
            JSONObject jo = new JSONObject(resultJsonStr);
            if (jo.has("hospitals")) {
                JSONArray ja = jo.getJSONArray("hospitals");
                // The list is cleared only when the response has a "hospitals" key; a response
                // without it leaves the old suggestions and visibility as they were.
                diseaseList.clear();
                if (ja != null && ja.length() > 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        diseaseList.add(ja.getJSONObject(i).getString("name"));
                    }
                } else {
                    // With no matches, the typed name itself becomes the only suggestion, so it
                    // can still be picked.
                    if (UtilString.isNotBlank(hospitalName)) {
                        diseaseList.add(hospitalName);
                    }
                }

                diseaseAdapter.notifyDataSetChanged();
                hospitalLV.setVisibility(View.VISIBLE);
                // The suggestion list replaces the main form until an item is picked.
                mainLL.setVisibility(View.GONE);
                resetListViewHeightLayout(hospitalLV, diseaseAdapter);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void processRequestSuccess(String resultJsonStr) {
        // The dialog is hidden first, so an empty response or one without "errorCode" ends quietly
        // with no toast.
        hideLoadingDialog();

        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }

        String message = "";
        try {
            JSONObject jo = new JSONObject(resultJsonStr);
            if (!jo.has("errorCode")) {
                return;
            }

            if ("ACK".equals(jo.getString("errorCode"))) {
                Toast.makeText(WorkTimeAddActivityBackup.this, "更新成功", Toast.LENGTH_SHORT).show();
                finish();
                return;
            } else {
                // If "message" is missing, getString throws, the catch leaves message empty, and
                // the toast falls back to "更新失败" (update failed).
                message = jo.getString("message");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toast.makeText(WorkTimeAddActivityBackup.this, TextUtils.isEmpty(message) ? "更新失败" : message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggles a cell between "" and "Y"; any other value also resets to "", and the grid is
     * redrawn afterwards in every case.
     */
    private void selectWorktime(int idx) {
        WeektimeBean wt = clist.get(idx);
        if(wt != null){
            if(wt.getSelected().equals("")){
                wt.setSelected("Y");
            }else{
                wt.setSelected("");
            }
        }

        gridAdapter.notifyDataSetChanged();
    }

    private void setOvertimeClickQty(String str) {
        // Blank input shows the "请选择" placeholder in the hint colour and leaves qty as it was;
        // otherwise qty is stored and shown with the "个" suffix, for example "5" becomes "5个".
        if (UtilString.isNotBlank(str)) {
            qty = str;
            qtyTV.setText(str + "个");
            qtyTV.setTextColor(context.getResources().getColor(R.color.green_default));
        } else {
            qtyTV.setText("请选择");
            qtyTV.setTextColor(context.getResources().getColor(R.color.hint_color));
        }
    }

    // 开关处理
    private void initSwitchView() {

        // Updates the label from qty before the branch runs, so when the mode is off the label can
        // still show the old count, but the row holding it is hidden.
        setOvertimeClickQty(qty);

        if (cooperate != null && cooperate.equals("additional")) {
            rewardSwitchOpened = true;
            qytRL.setVisibility(View.VISIBLE);
        } else {
            qytRL.setVisibility(View.GONE);
            qty = "";
            price = "";
            rewardSwitchOpened = false;
        }

        rewardSwitch.setOpened(rewardSwitchOpened);
    }

    // 加号个数选择
    private void showNumSelect() {

        // Request code 11 must match the check in onActivityResult; the options may be empty when
        // numsStr was missing.
        Intent intent = new Intent();
        intent.putExtra("title", "请选择");
        intent.putExtra("options", numOptionList);
        intent.setClass(context, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 11);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on RESULT_OK with request code 11 and a non-blank "content", which becomes qty
        // exactly as returned.
        if (data != null) {
            if (resultCode == RESULT_OK) {
                if (requestCode == 11) {
                    String content = data.getStringExtra("content");
                    if (UtilString.isNotBlank(content)) {
                        setOvertimeClickQty(content);
                    }
                }
            }
        }
    }

    /**
     * Reads the shared fields at run time and posts message 2 with the raw response, or message 3
     * if anything throws.
     */
    private class updateWorktimeSettingThread extends Thread {
        @Override
        public void run() {
            super.run();

            Message msg = null;

            try {

                Map<String, String> params = new HashMap<>();
                params.put("doctorAccountNo", doctorAccountNo);

                // The name is sent in both cases; the id is added only when editing a known
                // hospital.
                if (hospitalId != null) {
                    params.put("hospitalId", hospitalId+"");
                    params.put("hospitalName", hospitalName);
                } else {
                    params.put("hospitalName", hospitalName);
                }

                params.put("worktimeJson", worktimeJson);
                params.put("qty", qty != null ? qty : "");
                params.put("price", price != null ? price : "");

                // synPost blocks, which is why it runs on this worker thread rather than the main
                // thread.
                String resultJsonStr = WebRequestUtils.getInstance(WorkTimeAddActivityBackup.this.getApplicationContext()).synPost("https://m.clinic-service.example/gateway/updateDoctorWorktimeSetting.action", params);
                msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Sends the current hospitalName and posts the raw response as message 20, or message 3 on any
     * exception.
     */
    private class searchHospitalThread extends Thread {
        @Override
        public void run() {
            super.run();

            Message msg = null;
            try {
                Map<String, String> params = new HashMap<>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("hospitalName", hospitalName);

                String resultJsonStr = WebRequestUtils.getInstance(WorkTimeAddActivityBackup.this.getApplicationContext()).synPost("https://m.clinic-service.example/gateway/searchHospitals.action", params);
                msg = handler.obtainMessage(20);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试");
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * Holds the activity through a WeakReference so pending messages do not keep a finished
     * activity alive; messages arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<WorkTimeAddActivityBackup> mActivity;

        MyHandler(WorkTimeAddActivityBackup activity) {
            mActivity = new WeakReference<WorkTimeAddActivityBackup>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WorkTimeAddActivityBackup activity = mActivity.get();

            if (activity == null) {
                return;
            }

            // Case 3 ignores the "errorMsg" extra the threads attach and shows its own fixed toast
            // text.
            switch (msg.what) {
                case 2: // update finished
                    activity.processRequestSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3: // network error
                    activity.hideLoadingDialog();
                    Toast.makeText(activity, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 1: // grid cell tapped
                    activity.selectWorktime(msg.getData().getInt("selectedIndex"));
                    break;
                case 20: // hospital search finished
                    activity.afterSearchHospital(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }
}
