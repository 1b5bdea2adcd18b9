/*
 * Lets a doctor mute or unmute one member of a chat group, starting from a JSON payload passed in
 * the launching intent. The payload fills a list of mute durations and a list of tips, and its
 * muted flag sets the switch and whether the duration panel shows. Muting or unmuting goes first
 * through the V2TIM group manager; only when that succeeds does a background thread post the new
 * state to the gateway. Results from the callbacks and that thread reach the screen through
 * MyHandler, which hides the loading dialog and either shows a toast or closes the screen with
 * RESULT_OK.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.OptionListAdapter;
import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SwitchView;
import com.cyvonor.view.TitleImageView;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberMutedSettingActivity extends BaseActivity {
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.v_switch_1)
    private SwitchView vSwitch1;
    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLl;
    @ViewInject(click = "click", id = R.id.ll_submit)
    private Button submitLL;
    /**
     * Shows the tips list; its height is set by resetListViewLayout so every row is visible
     * without scrolling.
     */
    private ListView rewardsLV;
    private ListView optionLV;
    private Context context;
    private SharedPreferences sharedata;
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
    private TipsAdapter adapter;
    /**
     * Mirrors muted: true for any nonzero muted value, false for 0, and kept in step by
     * initMuteSwitchView.
     */
    private boolean switchOpened;
    private String groupNo;
    private String accountNo;
    private String doctorAccountNo;
    /**
     * Intent payload read only by initShowInfo, with optional keys "muted", "muteTime", "seconds"
     * and "tips".
     */
    private String dataJsonStr;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    private OptionListAdapter optionListAdapter;
    /**
     * Duration sent to the group manager and gateway, taken from the selected option's value;
     * forced to 0 when unmuting.
     */
    private Integer muteTime;
    /**
     * 0 means not muted; any other value is treated as muted. Null until the payload or
     * initMuteSwitchView sets it.
     */
    private Integer muted;
    /**
     * Duration choices; at most one value should carry the "Y" selected flag, which mute() reads.
     */
    private List<OptionVO> optionList = new ArrayList<OptionVO>();
    /**
     * Built here on the main thread, so its messages are handled on the main thread even when sent
     * from the update thread or SDK callbacks.
     */
    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_muted_setting);
        this.context = this;
        this.handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // An empty string is used when no login name is stored.
        this.doctorAccountNo = sharedata.getString("loginname", "");
        this.groupNo = getIntent().getStringExtra("groupNo");
        this.accountNo = getIntent().getStringExtra("accountNo");
        this.dataJsonStr = getIntent().getStringExtra("dataJsonStr");
        this.adapter = new TipsAdapter(MemberMutedSettingActivity.this, expressList);
        this.rewardsLV = findViewById(R.id.lv_reward);
        this.rewardsLV.setAdapter(this.adapter);

        this.optionListAdapter = new OptionListAdapter(context, handler, optionList);
        this.optionLV = findViewById(R.id.lv_seconds);
        this.optionLV.setAdapter(this.optionListAdapter);
        // Selection works like radio buttons: the tapped option and any option with the same value
        // get "Y", all others are cleared.
        this.optionLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                //重新设置选中和未选中
                OptionVO optionVO = optionList.get(position);
                if (optionVO != null) {
                    for (OptionVO elem : optionList) {
                        if (elem.getVal().equals(optionVO.getVal())) {
                            elem.setSelected("Y");
                        } else {
                            elem.setSelected(null);
                        }
                    }
                    optionListAdapter.notifyDataSetChanged();
                }
            }
        });

        initShowInfo();
        initMuteSwitchView();

    }

    /**
     * A JSON error stops parsing at that point; options or tips already added stay in their lists,
     * but the adapter refresh for that section is skipped.
     */
    private void initShowInfo() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(dataJsonStr);
            if (jsonObject.has("muted")) {
                muted = jsonObject.getInt("muted");
            }
            if (jsonObject.has("muteTime")) {
                muteTime = jsonObject.getInt("muteTime");
            }
            // For muteTime 600 and seconds entries of 60 and 600, only the 600 option starts
            // selected, so a current mute shows its duration.
            if (jsonObject.has("seconds")) {
                JSONArray secondsArray = jsonObject.getJSONArray("seconds");
                for (int i = 0; i < secondsArray.length(); i++) {
                    JSONObject jsonObject2 = secondsArray.getJSONObject(i);
                    OptionVO optionVO = new OptionVO(jsonObject2.getString("name")
                            , "", jsonObject2.getString("seconds"), "", "");
                    if (muteTime != null && muteTime == jsonObject2.getInt("seconds")) {
                        optionVO.setSelected("Y");
                    }
                    optionList.add(optionVO);
                }
                // The list is refreshed before measuring, because resetListViewLayout sizes the
                // list from the adapter's current rows.
                optionListAdapter.notifyDataSetChanged();
                resetListViewLayout(optionListAdapter, optionLV);
            }

            if (jsonObject.has("tips")) {
                JSONArray tipsJsonArray = jsonObject.getJSONArray("tips");
                if (tipsJsonArray != null && tipsJsonArray.length() > 0) {
                    // A header row is added only when the tips array is not empty; each tip
                    // follows as a plain row with an optional keyword.
                    ExpressInfo infoGroup = new ExpressInfo();
                    infoGroup.setContent("说明：");
                    infoGroup.setGroup(true);
                    expressList.add(infoGroup);
                    for (int i = 0; i < tipsJsonArray.length(); i++) {
                        JSONObject dataObject = tipsJsonArray.getJSONObject(i);
                        String content = dataObject.getString("title");
                        String keyword = "";
                        if (dataObject.has("keyword")) {
                            keyword = dataObject.getString("keyword");
                        }
                        ExpressInfo info = new ExpressInfo();
                        info.setContent(content != null ? content : "");
                        info.setGroup(false);
                        info.setKeyword(keyword);
                        expressList.add(info);
                    }
                }
                adapter.notifyDataSetChanged();
                resetListViewLayout(adapter, rewardsLV);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A payload without "muted" counts as not muted, so the switch starts off and the duration
     * panel is hidden.
     */
    private void initMuteSwitchView() {
        if (muted == null) {
            muted = 0;
        }
        if (muted == 0) {
            switchOpened = false;
            vSwitch1.setOpened(false);
            mainLl.setVisibility(View.GONE);
        } else {
            switchOpened = true;
            vSwitch1.setOpened(true);
            mainLl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans every option for the "Y" flag; if several carry it, the last one decides muteTime.
     */
    private void mute() {
        muteTime = null;
        for (OptionVO optionVO : optionList) {
            if (optionVO.getSelected() != null && optionVO.getSelected().equals("Y")) {
                muteTime = Integer.valueOf(optionVO.getVal());
            }
        }
        // With no duration chosen, a dialog asks for one and no request is sent.
        if (muteTime == null) {
            forceDialog = new DialogMsgOpt(context, "请选择禁言的时长", "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_confirm_btn:
                            forceDialog.dismiss();
                            break;
                    }
                }
            });
            forceDialog.show();
            return;
        }
        showLoadingDialog();
        // On success the gateway update runs on a separate thread, because synPost blocks; the
        // loading dialog stays up until MyHandler handles its result.
        V2TIMManager.getGroupManager().muteGroupMember(groupNo, accountNo, muteTime, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                updateMuteInfoThread infoThread = new updateMuteInfoThread();
                infoThread.start();
            }

            @Override
            public void onError(int code, String desc) { // 禁言失败
                Log.e("group=", code + "==" + desc);
                hideLoadingDialog();
                Message msg = handler.obtainMessage(MyHandler.error);
                msg.getData().putString("errorMsg", code + " 禁言操作失败:" + desc);
                handler.sendMessage(msg);
            }
        });
    }

    private void cancelMute() {
        showLoadingDialog();
        // Both values are set to 0 first, because the update thread later sends them to the
        // gateway as the unmuted state.
        muteTime = muted = 0;
        V2TIMManager.getGroupManager().muteGroupMember(groupNo, accountNo, muteTime, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                updateMuteInfoThread infoThread = new updateMuteInfoThread();
                infoThread.start();
            }

            @Override
            public void onError(int code, String desc) { // 取消禁言失败
                Log.e("group=", code + "==" + desc);
                hideLoadingDialog();
                Message msg = handler.obtainMessage(MyHandler.error);
                msg.getData().putString("errorMsg", code + " 取消禁言操作失败:" + desc);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Dismisses any open dialog so it does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.ll_submit:
                confirmMute();
                break;
            // Turning the switch on only reveals the duration panel; the member is muted only
            // after submit and confirmation. Turning it off unmutes at once.
            case R.id.v_switch_1:
                switchOpened = !switchOpened;
                vSwitch1.setOpened(switchOpened);
                if (switchOpened) {
                    //点击打开
                    muted = 1;
                } else {
                    //点击关闭时，取消禁言
                    muted = 0;
                    muteTime = 0;
                    cancelMute();
                }
                // Re-derives switchOpened and panel visibility from muted, so the three stay
                // consistent.
                initMuteSwitchView();
                break;
        }
    }

    /**
     * A second confirmation step; only the confirm button calls mute(), and cancel just closes the
     * dialog.
     */
    private void confirmMute() {
        existDialog = new DialogSelect(context, "确定将该用户禁言吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        mute();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * Runs after the group manager call succeeds and reads muteTime and muted as they stand then,
     * so any change made in between is what the gateway receives.
     */
    private class updateMuteInfoThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("accountNo", accountNo);
                params.put("groupNo", groupNo != null ? groupNo : "");
                // muteTime is never null here: mute() returns early without a duration, and
                // cancelMute() sets it to 0.
                params.put("muteTime", "" + String.valueOf(muteTime));
                params.put("muted", "" + String.valueOf(muted));

                WebRequestUtils requestUtil = WebRequestUtils.getInstance(context);
                String result = requestUtil.synPost("https://m.clinic-gateway.example/gateway/muteGroupMember.action", params);
                // When the result is null, or the request throws, an error message is sent so the
                // loading dialog is hidden and the user is told.
                if (result != null) {
                    Message msg = handler.obtainMessage(MyHandler.updateMuteSuccess);
                    msg.getData().putString("resultStr", result);
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage(MyHandler.error);
                    msg.getData().putString("errorMsg", "禁言信息更新失败");
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(MyHandler.error);
                msg.getData().putString("errorMsg", "禁言信息更新失败");
                handler.sendMessage(msg);
            }
            super.run();
        }
    }

    /**
     * Shows the gateway's errorMsg in every case; only an errorCode of "ACK" sets RESULT_OK and
     * closes the screen.
     */
    private void afterUpdateMemberInfo(String resultStr) {
        try {
            hideLoadingDialog();
            JSONObject jsonObject = new JSONObject(resultStr);
            String retCode = jsonObject.getString("errorCode");
            Toast.makeText(context, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            if ("ACK".equals(retCode)) {
                setResult(RESULT_OK);
                finish();
            }
        } catch (JSONException e) {
            // A response without "errorCode" or "errorMsg", or one that is not JSON, shows a
            // failure message and keeps the screen open.
            e.printStackTrace();
            Toast.makeText(context, "禁言信息更新失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Holds the activity weakly so pending messages do not keep it alive; messages arriving after
     * it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<MemberMutedSettingActivity> mActivity;
        /**
         * Message codes: 3 carries the gateway response under "resultStr", 4 carries a text under
         * "errorMsg".
         */
        final static private int updateMuteSuccess = 3;  //更新信息成功
        final static private int error = 4;

        MyHandler(MemberMutedSettingActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MemberMutedSettingActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Hides the loading dialog for both codes, so every path from mute() or cancelMute()
            // ends with it closed.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case updateMuteSuccess:
                    theActivity.afterUpdateMemberInfo(msg.getData().getString("resultStr"));
                    break;
                case error:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Sets the list's height to the sum of its rows so it can sit inside a scrolling layout and
     * show every row.
     */
    private void resetListViewLayout(Adapter listViewAdapter, ListView listView) {
        //全部展开
        int totalHeight = 0;
        for (int i = 0; i < listViewAdapter.getCount(); i++) {
            //获取每个子项的高度
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Builds a new row view for each position without reuse, only to measure it.
                View listItem = listViewAdapter.getView(i, null, listView);
                if (listItem != null) {
                    // 计算子项View 的宽高
                    listItem.measure(0, 0);
                    // 统计所有子项的总高度
                    totalHeight += listItem.getMeasuredHeight();
                }
            } else {
                // Below KitKat rows are not measured; each counts as 430 px, so three options make
                // the list 1290 px tall.
                totalHeight += 430;
            }

        }
        //设置ListView的高度为所有子项的总高
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = totalHeight;
        listView.setLayoutParams(layoutParams);
    }

}
