/*
 * Runs one screen that either creates a chat group or shows and edits an existing one. onCreate
 * picks the mode by whether the launching Intent carries a non-blank groupNo. Network calls run on
 * short-lived Thread subclasses that each make one synchronous POST and post the reply to
 * MyHandler. On the main thread MyHandler hides the loading dialog and routes by message code to
 * an after... method. Two lists are kept in step: memberList feeds the GridView and ends with
 * plus/minus action tiles, while selectedList holds Patient records exchanged with the member
 * picker screens. Group and member records from the server are also cached in a local FinalDb
 * database.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.ChatGroupMemberAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.DiscoverFragmentItemBean;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SwitchView;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加群活动
 */
public class ChatGroupAddActivity extends BaseActivity {
    /**
     * Fields annotated with ViewInject get their view bound by id; those that also name
     * click="click" send taps to the click(View) method below, which dispatches by view id.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(id = R.id.tv_title)
    private TitleTextView titleTV;

    @ViewInject(id = R.id.gv_member)
    private GridView memberGv;
    private ChatGroupMemberAdapter memberAdapter;
    /**
     * Grid items: for real members itemValue is the accountNo, for action tiles it is the literal
     * "plus" or "minus". showFlagIcon is 2 for the owner (the current doctor in create mode), 1
     * for another doctor and null for a patient, and gotoAddGroup relies on that null to send
     * accountType "patient".
     */
    List<DiscoverFragmentItemBean> memberList = new ArrayList<>();
    @ViewInject(click = "click", id = R.id.tv_edit_bank)
    private TextView tvUpdateBtn;
    /**
     * Read from SharedPreferences key "loginname"; it is an empty string when absent, and it is
     * sent as fromAccountNo on every request.
     */
    private String doctorAccountNo;
    /**
     * Parsed from SharedPreferences in initSharedPreferences; onCreate and the member picker
     * result read its name, pic and accountNo directly.
     */
    private Doctor doctor;
    private SharedPreferences sharedata;
    private Context context;
    private String groupNo;//群组accountNo
    private String groupType;//群组类型：doctor-专家群，team-团队群
    /**
     * Every member as a Patient, doctors included (built with accountType "doctor"). It is passed
     * to both picker screens and replaced wholesale by the result of request code 3.
     */
    private ArrayList<Patient> selectedList = new ArrayList<Patient>();//选中的用户列表

    /**
     * Flipped by changeNotifySwitchView and sent as its string form by
     * updateGroupNotifyTypeThread, so it must be set before that thread starts.
     */
    private Integer notifyType = 0;//0：接收即通知 1：屏蔽全部通知
    /********************群设置***************************/
    @ViewInject(id = R.id.ll_edit_group)
    private LinearLayout editGroupLL;
    @ViewInject(click = "click", id = R.id.rl_group_name)
    private RelativeLayout groupNameRL;
    @ViewInject(id = R.id.tv_group_name)
    private TextView nameTV;
    /**
     * Current group name; gotoAddGroup refuses to create a group while it is blank.
     */
    private String name;
    @ViewInject(click = "click", id = R.id.rl_price)
    private RelativeLayout priceRL;
    @ViewInject(id = R.id.iv_group_name)
    private ImageView groupNameIV;
    @ViewInject(id = R.id.iv_price)
    private ImageView priceIV;
    @ViewInject(id = R.id.tv_price)
    private TextView priceTV;
    /**
     * For doctor groups onCreate fixes this to "0.0", so the price check in gotoAddGroup passes
     * without the hidden price row.
     */
    private String price;//群价格
    private String monthlyPrice;//群包月价格
    private String quarterlyPrice; //群包季度价格
    private String yearlyPrice; //群包年价格
    /**
     * Null means not yet set; it is shown and passed as 24 in that case.
     */
    private Integer chatHours;//群聊时长，单位：小时
    private String consultRange;
    @ViewInject(id = R.id.sv_1)
    private ScrollView scrollView;
    @ViewInject(click = "click", id = R.id.v_switch_1)
    private SwitchView vSwitch1;//开关
    /**
     * Mirrors the switch: true pairs with notifyType 1 and false with 0, and initNotifySwitch and
     * changeNotifySwitchView keep the two in step.
     */
    private boolean switchOpened;//开关状态：是否开启
    @ViewInject(click = "click", id = R.id.rl_logout)
    private RelativeLayout quitRL;
    @ViewInject(id = R.id.tv_quit)
    private TextView quitTV;
    /**
     * Null until the group detail loads, which makes isOwner true in create mode.
     */
    private String ownAccountNo;//群主

    /**
     * Reused for every two-button confirmation; each new prompt replaces the reference, and
     * onDestroy dismisses whichever is current.
     */
    private DialogSelect existDialog;
    private DialogMsgOpt tipDialog;
    /**
     * Holds the latest single-button message dialog from showTips or the creation success dialog.
     */
    private DialogMsgOpt forceDialog;

    /**
     * Local cache of ChatGroup, Patient and Doctor rows, written from worker threads and the
     * handler.
     */
    private FinalDb finalDb;
    /**
     * Created before any thread starts, because every worker thread posts its outcome through it.
     */
    private ChatGroupAddActivity.MyHandler handler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up one member list holding only the current doctor plus the action tiles, then
        // either loads the existing group or waits for the user to fill in a new one.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group_add);
        context = this;
        handler = new ChatGroupAddActivity.MyHandler(this);
        // Opens the local database with the app's update listener; it is used to cache groups and
        // members.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        // Must run before the self entry below, since doctor and doctorAccountNo come from the
        // stored preferences.
        initSharedPreferences();
        groupNo = getIntent().getStringExtra("groupNo");
        groupType = getIntent().getStringExtra("groupType");
        // A blank type defaults to a team group.
        if (UtilString.isBlank(groupType)) groupType = "team";
        if (groupType.equals("doctor")) {
            priceRL.setVisibility(View.GONE);
            price = "0.0";
        }
        // The current doctor is always the first member, flagged 2, and is mirrored into
        // selectedList marked exited 1, as afterLoadGroupSuccess does for loaded members.
        DiscoverFragmentItemBean bean = new DiscoverFragmentItemBean(doctor.getName(), doctor.getPic(), doctor.getAccountNo());
        bean.setShowFlagIcon(2);
        Patient model = new Patient();
        model.setAccountNo(doctor.getAccountNo());
        model.setAccountType("doctor");
        model.setFullName(doctor.getName());
        model.setPic(doctor.getPic());
        model.setExited(1);
        selectedList.add(model);
        memberList.add(bean);
        // Appends the plus tile, plus the minus tile when isOwner is true, and binds the grid;
        // this has to come after the self entry so the tiles stay last.
        initOptMenu();
        // Existing group: three independent requests start together and can finish in any order.
        // Only the detail load rebuilds the UI; the member and simple-group loads just fill the
        // local cache.
        if (UtilString.isNotBlank(groupNo)) {
            titleTV.setText("群聊信息");
            tvUpdateBtn.setVisibility(View.GONE);
            new loadGroupDetailThread().start();
            new loadMemberInfoThread().start();
            new loadGroupThread().start();
        } else {
            titleTV.setText("发起群聊");
            // Create mode keeps the top-right button visible as the trigger for gotoAddGroup.
            tvUpdateBtn.setText("创建");

        }
    }

    private void initGridView() {
        // Each call builds a fresh adapter over the shared memberList. Taps on a plus tile open
        // the picker and taps on a minus tile open removal; taps on member tiles do nothing, and a
        // null itemValue is treated as "".
        memberAdapter = new ChatGroupMemberAdapter(this, memberList);
        memberGv.setAdapter(memberAdapter);
        memberGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                String op = memberList.get(position).getItemValue();
                if (op == null) {
                    op = "";
                }
                if (op.equals("plus")) {
                    gotoAddMember();
                } else if (op.equals("minus")) {
                    gotoDelMember();
                }
            }
        });

    }

    private void gotoDelMember() {
        // Request code 4 is handled in onActivityResult; in create mode groupNo goes out as "".
        Intent intent = new Intent();
        intent.setClass(context, ChatGroupMemberListActivity.class);
        intent.putExtra("selectedList", selectedList);
        intent.putExtra("groupNo", groupNo == null ? "" : groupNo);
        intent.putExtra("groupType", groupType);
        startActivityForResult(intent, 4);
    }

    private void gotoAddMember() {
        // Request code 3; the picker gets the current selectedList and returns a full replacement
        // list.
        Intent intent = new Intent();
        intent.setClass(context, PatientDoctorGroupActivity.class);
        intent.putExtra("selectedList", selectedList);
        intent.putExtra("groupNo", groupNo == null ? "" : groupNo);
        intent.putExtra("groupType", groupType);
        startActivityForResult(intent, 3);
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.rl_group_name://设置群名称
                gotoEditGroupName();
                break;
            case R.id.rl_price://设置收费
                gotoEditGroupPrice();
                break;
            case R.id.toback:
                Intent intent = new Intent();
                // Returns nameEdited so the caller can tell whether the name changed here.
                intent.putExtra("nameEdited", nameEdited);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_edit_bank://创建新群
                gotoAddGroup();
                break;
            case R.id.v_switch_1:
                // The switch flips locally before the request. If the request fails, the handler
                // flips it back through ISNETWORK_EXCEPTION_NOTIFY.
                changeNotifySwitchView();
                new ChatGroupAddActivity.updateGroupNotifyTypeThread().start();
                break;
            case R.id.rl_logout:
                quitGroup();
                break;
            default:
                break;
        }
    }

    private void quitGroup() {
        // Unlike isOwner, a null ownAccountNo here leads to the leave branch, so disbanding is
        // offered only once the loaded owner matches the current account.
        if (ownAccountNo != null && ownAccountNo.equals(doctorAccountNo)) {//自己是群主,解散群
            existDialog = new DialogSelect(context, "确定要解散群吗？", "", "确定", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            showLoadingDialog("处理中");
                            // The loading dialog stays up until MyHandler receives the thread's
                            // reply and hides it.
                            new ChatGroupAddActivity.destoryGroupThread().start();
                            break;
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                    }
                }
            });
            existDialog.show();

        } else {//退群
            existDialog = new DialogSelect(context, "确定退群吗？", "", "确定", "取消", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            showLoadingDialog("退群中");
                            new ChatGroupAddActivity.quitGroupThread().start();
                            break;
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                    }
                }
            });
            existDialog.show();
        }
    }

    private void changeNotifySwitchView() {
        // Used both for a user tap and to roll back after a failed update, so each call toggles
        // rather than sets a fixed state.
        switchOpened = !switchOpened;
        vSwitch1.setOpened(switchOpened);
        if (switchOpened) {//1：屏蔽全部通知
            notifyType = 1;
        } else {//0：接收即通知
            notifyType = 0;
        }
    }

    private void addGroupMemberJson(JSONArray converlist, String accountNo, String nickName, String accountType) {
        // Appends {accountNo, accountType, nickname}. A failing put is swallowed, so that member
        // is simply left out of the array.
        try {
            JSONObject jo = new JSONObject();
            jo.put("accountNo", accountNo);
            jo.put("accountType", accountType);
            jo.put("nickname", nickName);
            converlist.put(jo);
        } catch (Exception e) {

        }
    }

    private void gotoAddGroup() {
        // Checks run in order name, price, members, and the first failure shows its tip and stops.
        // selectedList is null only after the picker returned no list.
        if (UtilString.isBlank(name)) {
            showTips("请设置群名称");
            return;
        }
        if (UtilString.isBlank(price)) {
            showTips("请设置群咨询费");
            return;
        }
        if (selectedList == null || selectedList.size() <= 0) {
            showTips("请选择群成员");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("groupName", name);
            json.put("price", price);
            json.put("monthlyPrice", monthlyPrice == null ? "" : monthlyPrice);
            json.put("quarterlyPrice", quarterlyPrice == null ? "" : quarterlyPrice);
            json.put("yearlyPrice", yearlyPrice == null ? "" : yearlyPrice);
            json.put("chatHours", chatHours == null ? "" : chatHours);
            json.put("chatHours", chatHours == null ? "" : chatHours);
            json.put("groupType", groupType);
            JSONArray members = new JSONArray();
            // Members are taken from memberList, not selectedList, with action tiles skipped. For
            // example, [self(flag 2), A(flag null), plus] gives [{self, doctor}, {A, patient}].
            for (DiscoverFragmentItemBean item : memberList) {
                if (item.getItemValue().equals("minus")) {
                    continue;
                } else if (item.getItemValue().equals("plus")) {
                    continue;
                }
                String accountType = "patient";
                if (item.getShowFlagIcon() != null) {
                    accountType = "doctor";
                }
                addGroupMemberJson(members, item.getItemValue(), item.getTitle(), accountType);
            }
            json.put("members", members);
            // Kept in a field because updateServiceSettingThread reads it later on its own thread.
            // If building fails, dataJson keeps its earlier value, which is null on a first
            // attempt.
            this.dataJson = json.toString();
        } catch (Exception e) {
        }

        // Creation only starts after the user confirms this dialog.
        existDialog = new DialogSelect(context, "确定创建群吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        startAddGroup();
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
     * Set only by a successful name edit in onActivityResult and returned to the caller when the
     * user backs out.
     */
    private boolean nameEdited = false;

    private void gotoEditGroupName() {
        // Non-owners return silently; the pencil icon is already hidden for them by initOptMenu.
        if (!isOwner()) return;
        Intent intent = new Intent();
        intent.setClass(context, NameTextActivity.class);
        intent.putExtra("title", "设置群名称");
        intent.putExtra("groupNo", groupNo);
        intent.putExtra("content", name);
        startActivityForResult(intent, 1);
    }

    private void gotoEditGroupPrice() {
        if (!isOwner()) return;
        Intent intent = new Intent();
        intent.setClass(context, ConsultSetingGroupActivity.class);
        intent.putExtra("price", price);
        intent.putExtra("monthlyPrice", monthlyPrice);
        intent.putExtra("quarterlyPrice", quarterlyPrice);
        intent.putExtra("yearlyPrice", yearlyPrice);
        // Passes 24 when no duration is known yet; the result comes back under request code 2.
        intent.putExtra("chatHours", chatHours != null ? chatHours.intValue() : 24);
        intent.putExtra("groupNo", groupNo);
        startActivityForResult(intent, 2);

    }

    private void startAddGroup() {
        // Closes the soft keyboard through BaseActivity using the handler and the delay value 200,
        // then shows the loading dialog before the create request runs.
        closeKeyboard(handler, 200);
        showLoadingDialog("创建中");
        new ChatGroupAddActivity.updateServiceSettingThread().start();
    }

    private String dataJson;

    private class updateServiceSettingThread extends Thread {
        /**
         * Posts fromAccountNo and dataJson. Any non-null reply is posted as message code 1,
         * handled by afterAddGroupSuccess; a null reply posts the default failure text, and an
         * exception posts the network error text.
         */
        public void run() {
            super.run();
            String message = "更新失败";
            try {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("dataJson", dataJson);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/doctorCreateGroup.action", paramsMap);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = "网络异常，请稍后重试";
            }
            Message msg = handler.obtainMessage(MyHandler.ISNETWORK_EXCEPTION);
            msg.getData().putString("errorMsg", message);
            handler.sendMessage(msg);
        }
    }

    private class loadGroupDetailThread extends Thread {
        /**
         * Fetches the full group detail. A non-null reply goes to afterLoadGroupSuccess; otherwise
         * an error toast is shown.
         */
        public void run() {
            super.run();
            String message = "更新失败";
            try {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("groupNo", groupNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getChatGroupDetail.action", paramsMap);
                Log.e("群详情====", resultJsonStr);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(MyHandler.ISNETWORK_LOAD_SUCCESS);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = "网络异常，请稍后重试";
            }
            Message msg = handler.obtainMessage(MyHandler.ISNETWORK_EXCEPTION);
            msg.getData().putString("errorMsg", message);
            handler.sendMessage(msg);
        }
    }

    private class loadMemberInfoThread extends Thread {
        /**
         * Fetches member profiles only for caching. On failure nothing is posted, so the screen is
         * unaffected.
         */
        public void run() {
            super.run();
            try {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("groupNo", groupNo);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getChatGroupMemberInfo.action", paramsMap);
                Log.e("群详情====", resultJsonStr);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(MyHandler.ISLOAD_MEMBER_SUCCESS);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class destoryGroupThread extends Thread {
        /**
         * Disband request, reached only from the owner branch of quitGroup. A null reply and an
         * exception each post their own error text.
         */
        public void run() {
            super.run();
            String message = "";
            try {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("groupNo", groupNo);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/destroyGroup.action", paramsMap);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(MyHandler.ISDESTROY_SUCCESS);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                } else {
                    message = "操作失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = "网络异常，请稍后重试";
            }
            Message msg = handler.obtainMessage(MyHandler.ISNETWORK_EXCEPTION);
            msg.getData().putString("errorMsg", message);
            handler.sendMessage(msg);
        }
    }

    private class quitGroupThread extends Thread {
        /**
         * Leave request for non-owners; the reply goes to afterQuitGroupSuccess.
         */
        public void run() {
            super.run();
            String message = "";
            try {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("groupNo", groupNo);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/doctorQuitGroup.action", paramsMap);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(MyHandler.ISQUIT_SUCCESS);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                } else {
                    message = "操作失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                message = "网络异常，请稍后重试";
            }
            Message msg = handler.obtainMessage(MyHandler.ISNETWORK_EXCEPTION);
            msg.getData().putString("errorMsg", message);
            handler.sendMessage(msg);
        }
    }

    private class updateGroupNotifyTypeThread extends Thread {
        /**
         * Reads notifyType when it runs, after changeNotifySwitchView has already flipped it.
         * Every failure path ends in ISNETWORK_EXCEPTION_NOTIFY, which reverts the switch.
         */
        public void run() {
            super.run();
            try {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("groupNo", groupNo);
                // Sends the integer as text, e.g. 1 becomes "1".
                paramsMap.put("notifyType", "" + String.valueOf(notifyType));
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/doctorUpdateGroupMsgNotify.action", paramsMap);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(MyHandler.ISGROUP_NOTIFY_TYPE_SUCCESS);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(MyHandler.ISNETWORK_EXCEPTION_NOTIFY);
        }
    }

    private class loadGroupThread extends Thread {
        /**
         * Refreshes the cached ChatGroup row and posts no message; it is also rerun after a name
         * edit so the cache picks up the new name.
         */
        public void run() {
            try {
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("groupNo", groupNo);
                String resultJsonStr = WebRequestUtils.getInstance(MyApplication.getContext()).synPost("https://m.clinic.example/gateway/getChatGroupSimple.action", paramsMap);
                JSONObject json = new JSONObject(resultJsonStr);
                String errorCode = json.getString("errorCode");
                if ("ACK".equals(errorCode)) {
                    JSONObject j = json.getJSONObject("data");
                    Gson g = new Gson();
                    ChatGroup chatGroup = g.fromJson(j.toString(), ChatGroup.class);
                    if (chatGroup != null) {
                        // Delete then save keeps one cached row per group accountNo. Single quotes
                        // are doubled to keep the SQL literal intact, and String.valueOf turns a
                        // null accountNo into the text "null".
                        finalDb.deleteByWhere(ChatGroup.class, "accountNo='" + String.valueOf(chatGroup.getAccountNo()).replace("'", "''") + "'");
                        finalDb.save(chatGroup);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private void showQuitBtn() {
        // Triggered through the handler from afterLoadGroupSuccess, for owners and members alike.
        quitRL.setVisibility(View.VISIBLE);
    }

    private void afterLoadGroupMemberInfoSuccess(String resultJsonStr) {
        // Caches patients and doctors that are not yet stored locally; existing rows are left as
        // they are, so nothing already cached gets updated here. A reply without an ACK errorCode
        // writes nothing.
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            if (Util.isEmpty(errorCode)) {
                return;
            }
            if (errorCode.equals("ACK")) {
                //保存成员到数据库
                try {
                    if (json.has("patients")) {
                        JSONArray patientArray = json.getJSONArray("patients");
                        for (int i = 0; i < patientArray.length(); i++) {
                            Patient patient = new Gson().fromJson(patientArray.getJSONObject(i).toString(), Patient.class);
                            if (patient != null) {
                                Patient old = DBUtil.getPatient(finalDb, patient.getAccountNo());
                                if (old == null) {
                                    finalDb.save(patient);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                if (json.has("doctors")) {
                    JSONArray doctorArray = json.getJSONArray("doctors");
                    for (int i = 0; i < doctorArray.length(); i++) {
                        Doctor doctor = new Gson().fromJson(doctorArray.getJSONObject(i).toString(), Doctor.class);
                        if (doctor != null) {
                            Doctor old = DBUtil.getDoctor(finalDb, doctor.getAccountNo());
                            if (old == null) {
                                finalDb.save(doctor);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void afterDestroyGroupSuccess(String resultJsonStr) {
        // On ACK it tells listeners through the "member_quit_group_success" broadcast and returns
        // quitGroupNo to the caller, the same signals a leave produces. Otherwise the server's
        // errorMsg, or the fixed text on a parse failure, is toasted through the handler.
        String message;
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            // getString throws when errorMsg is missing, so such a reply takes the fixed fallback
            // message even with ACK.
            message = json.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                //显示提示
                Toast.makeText(context, "退群成功", Toast.LENGTH_SHORT).show();
                Intent intent1 = new Intent("member_quit_group_success");
                intent1.putExtra("quitGroupNo", groupNo);
                MyApplication.getInstance().sendBroadcast(intent1);
                Intent intent = new Intent();
                intent.putExtra("quitGroupNo", groupNo);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
        } catch (Exception e) {
            message = "操作失败，请与康宁助理联系。";
        }
        Message msg = handler.obtainMessage(MyHandler.ISNETWORK_EXCEPTION);
        msg.getData().putString("errorMsg", message);
        handler.sendMessage(msg);
    }

    private void afterQuitGroupSuccess(String resultJsonStr) {
        // Same flow as afterDestroyGroupSuccess: on ACK it broadcasts, sets the result with
        // quitGroupNo and finishes; otherwise the error text is routed to a toast.
        String message;
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            message = json.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                //显示提示
                Toast.makeText(context, "退群成功", Toast.LENGTH_SHORT).show();
                Intent intent1 = new Intent("member_quit_group_success");
                intent1.putExtra("quitGroupNo", groupNo);
                MyApplication.getInstance().sendBroadcast(intent1);
                Intent intent = new Intent();
                intent.putExtra("quitGroupNo", groupNo);
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
        } catch (Exception e) {
            message = "操作失败，请与康宁助理联系。";
        }
        Message msg = handler.obtainMessage(MyHandler.ISNETWORK_EXCEPTION);
        msg.getData().putString("errorMsg", message);
        handler.sendMessage(msg);
    }

    private void afterGroupNotifySuccess(String resultJsonStr) {
        // ACK keeps the switch as the user set it. Any other reply shows a toast and posts
        // ISNETWORK_EXCEPTION_NOTIFY to flip the switch back.
        String message;
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            message = json.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                return;
            }
        } catch (Exception e) {
            message = "操作失败，请与康宁助理联系。";
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        handler.sendEmptyMessage(MyHandler.ISNETWORK_EXCEPTION_NOTIFY);
    }

    private void afterLoadGroupSuccess(String resultJsonStr) {
        // Replaces the placeholder state from onCreate with the server's group: fields, labels,
        // owner status, members and notify setting.
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            // The value is discarded, but a reply lacking errorMsg throws here and the catch skips
            // the whole refresh.
            json.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONObject obj = json.getJSONObject("data");
                // The server's groupType overrides the one taken from the Intent.
                groupType = JsonUtil.getJsonStr(obj, "groupType");
                name = JsonUtil.getJsonStr(obj, "name");
                price = JsonUtil.getJsonStr(obj, "price");
                monthlyPrice = JsonUtil.getJsonStr(obj, "monthlyPrice");
                quarterlyPrice = JsonUtil.getJsonStr(obj, "quarterlyPrice");
                yearlyPrice = JsonUtil.getJsonStr(obj, "yearlyPrice");
                chatHours = JsonUtil.getJsonInt(obj, "chatHours");
                ownAccountNo = JsonUtil.getJsonStr(obj, "doctorAccountNo");
                nameTV.setText(name);
                // With price "30" and chatHours null this shows "30元/24小时".
                priceTV.setText(price + "元/" + (chatHours == null ? "24" : chatHours) + "小时");
                if (ownAccountNo != null && ownAccountNo.equals(doctorAccountNo))
                    quitTV.setText("解散群");
                // Routed through the handler rather than called directly, so the loading dialog is
                // also hidden on that pass.
                handler.sendEmptyMessage(MyHandler.ISQUIT_SHOW);
                // getJSONArray throws when members is absent, skipping the grid rebuild. The lists
                // are cleared and refilled only when the array has entries.
                JSONArray membersArray = obj.getJSONArray("members");
                if (membersArray != null && membersArray.length() > 0) {
                    memberList.clear();
                    selectedList.clear();
                    for (int i = 0; i < membersArray.length(); i++) {
                        JSONObject member = membersArray.getJSONObject(i);
                        String fullName = JsonUtil.getJsonStr(member, "fullName");
                        String pic = JsonUtil.getJsonStr(member, "pic");
                        String accountNo = JsonUtil.getJsonStr(member, "accountNo");
                        String accountType = JsonUtil.getJsonStr(member, "accountType");
                        if (accountNo != null && accountNo.equals(doctorAccountNo)) {
                            // Only the current account's own entry sets the switch state;
                            // getJsonInt may yield null, which initNotifySwitch turns into 0.
                            notifyType = JsonUtil.getJsonInt(member, "notifyType");
                        }
                        DiscoverFragmentItemBean bean = new DiscoverFragmentItemBean(fullName, pic, accountNo);
                        Patient patient = null;
                        // Doctors are built fresh, flagged 1, or 2 for the owner. Patients reuse a
                        // cached row when one exists so stored details carry over, and are
                        // otherwise built from the member fields.
                        if (accountType != null && accountType.equals("doctor")) {
                            bean.setShowFlagIcon(1);
                            if (ownAccountNo != null && accountNo.equals(ownAccountNo))
                                bean.setShowFlagIcon(2);
                            patient = new Patient();
                            patient.setAccountNo(accountNo);
                            patient.setAccountType(accountType);
                            patient.setFullName(fullName);
                            patient.setPic(pic);
                        } else {
                            patient = getPatient(accountNo);
                            if (patient == null) {
                                patient = new Patient();
                                patient.setAccountNo(accountNo);
                                patient.setAccountType(accountType);
                                patient.setFullName(fullName);
                                patient.setPic(pic);
                            }
                        }
                        patient.setExited(1);
                        selectedList.add(patient);
                        memberList.add(bean);
                    }
                }
                // Tiles are re-appended after the members, then the grid is resized and the new
                // adapter refreshed.
                initOptMenu();
                rebuildGridViewHeight(memberGv);
                memberAdapter.notifyDataSetChanged();
                initNotifySwitch();
                editGroupLL.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

    }

    private void initNotifySwitch() {
        // Null becomes 0; any non-zero value is shown as all notifications muted.
        if (notifyType == null) notifyType = 0;
        if (notifyType == 0) {//0：接收即通知
            switchOpened = false;
            vSwitch1.setOpened(false);
        } else {//1：屏蔽全部通知
            switchOpened = true;
            vSwitch1.setOpened(true);
        }
    }

    private Patient getPatient(String accountNo) {
        // Returns the first cached Patient whose accountNo matches, or null; quotes are doubled as
        // in loadGroupThread.
        List<Patient> patients = finalDb.findAllByWhere(Patient.class, "accountNo='" + String.valueOf(accountNo).replace("'", "''") + "'");
        if (patients != null && patients.size() > 0) {
            return patients.get(0);
        }
        return null;
    }

    private void afterAddGroupSuccess(String resultJsonStr) {
        // An empty reply is ignored with no tip shown.
        if (TextUtils.isEmpty(resultJsonStr)) return;
        Log.e("==", "resultJsonStr==" + resultJsonStr);
        String msg;
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            String errorCode = json.getString("errorCode");
            msg = json.getString("errorMsg");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // The created group, when included, replaces any cached row with the same
                // accountNo before moving on.
                if (json.has("chatGroup")) {
                    JSONObject obj = json.getJSONObject("chatGroup");
                    Gson g = new Gson();
                    ChatGroup chatGroup = g.fromJson(obj.toString(), ChatGroup.class);
                    if (chatGroup != null) {
                        finalDb.deleteByWhere(ChatGroup.class, "accountNo='" + String.valueOf(chatGroup.getAccountNo()).replace("'", "''") + "'");
                        finalDb.save(chatGroup);
                    }
                }
                // Throws when groupNo is missing; the JSONException then shows the fixed
                // creation-failure text.
                groupNo = json.getString("groupNo");
                forceDialog = new DialogMsgOpt(context, "群聊创建成功", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                // Opens the new group's chat with type 2 and closes this screen.
                                ChatActivity.navToChat(context, groupNo, 2, "");
                                finish();
                                break;
                        }
                    }
                });
                forceDialog.show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = "群聊创建失败，请与康宁助理联系。";
        }
        // Reached for non-ACK replies (showing the server's errorMsg) and parse failures (showing
        // the fixed text).
        showTips(msg);
    }

    /**
     * 页面跳转返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data Intent or any non-OK result is ignored for every request code.
        if (data == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1://群名称
                    String name = data.getStringExtra("content");
                    if (UtilString.isNotBlank(name)) {
                        this.name = name;
                        nameTV.setText(name);
                        nameEdited = true;
                        // In create mode there is no cached group yet, so only the label and field
                        // change.
                        if (UtilString.isNotBlank(groupNo)) new loadGroupThread().start();
                    }
                    break;
                case 2://群价格
                    price = data.getStringExtra("price");
                    monthlyPrice = data.getStringExtra("monthlyPrice");
                    quarterlyPrice = data.getStringExtra("quarterlyPrice");
                    yearlyPrice = data.getStringExtra("yearlyPrice");
                    // Falls back to 24 hours; the label changes only when price is non-blank, e.g.
                    // "50" and 48 give "50元/48小时".
                    chatHours = data.getIntExtra("chatHours", 24);
                    if (UtilString.isNotBlank(price)) {
                        priceTV.setText(price + "元/" + chatHours + "小时");
                    }
                    break;
                case 3://选人
                    // The returned list replaces selectedList outright and may be null. memberList
                    // is rebuilt starting with the current doctor flagged 2.
                    selectedList = (ArrayList<Patient>) data.getSerializableExtra("selectedList");
                    memberList.clear();
                    DiscoverFragmentItemBean bean2 = new DiscoverFragmentItemBean(doctor.getName(), doctor.getPic(), doctor.getAccountNo());
                    bean2.setShowFlagIcon(2);
                    memberList.add(bean2);
                    if (selectedList != null) {
                        for (Patient patient : selectedList) {
                            Log.e("selectedList===", String.valueOf(patient.getFullName()));
                            // Skips the current doctor, who was already added first, so the self
                            // entry is not duplicated.
                            if (doctor.getAccountNo().equals(patient.getAccountNo())) continue;
                            DiscoverFragmentItemBean bean = new DiscoverFragmentItemBean(patient.getFullName(), patient.getPic(), patient.getAccountNo());
                            if (patient.getAccountType() != null && patient.getAccountType().equals("doctor")) {
                                bean.setShowFlagIcon(1);
                                if (patient.getAccountNo().equals(doctorAccountNo))
                                    bean.setShowFlagIcon(2);
                            }
                            memberList.add(bean);
                        }
                    }
                    // Action tiles go back on the end of the rebuilt list.
                    initOptMenu();
                    rebuildGridViewHeight(memberGv);
                    memberAdapter.notifyDataSetChanged();
                    break;
                case 4://删除成员
                    if (UtilString.isNotBlank(groupNo)) {
                        // Removal only applies to an existing group. Removed members are matched
                        // by accountNo and dropped from both memberList and selectedList.
                        List<Patient> delMemberList = (ArrayList<Patient>) data.getSerializableExtra("delSelectedList");
                        if (delMemberList != null && delMemberList.size() > 0) {
                            // The map acts as a set of removed accountNos. With [self, A, B, plus,
                            // minus] and A removed, the result is [self, B, plus, minus]; the
                            // tiles survive because their itemValue is "plus" or "minus".
                            Map<String, String> map = new HashMap<>();
                            for (Patient p : delMemberList) {
                                map.put(p.getAccountNo(), p.getAccountNo());
                            }
                            List<DiscoverFragmentItemBean> tmpList = new ArrayList<>();
                            for (DiscoverFragmentItemBean bean : memberList) {
                                if (!map.containsKey(bean.getItemValue())) {
                                    tmpList.add(bean);
                                }
                            }
                            memberList.clear();
                            memberList.addAll(tmpList);
                            if (selectedList != null) {
                                List<Patient> tmpSelected = new ArrayList<>();
                                for (Patient p : selectedList) {
                                    if (!map.containsKey(p.getAccountNo())) {
                                        tmpSelected.add(p);
                                    }
                                }
                                selectedList.clear();
                                selectedList.addAll(tmpSelected);
                            }
                            // Rebinds a fresh adapter over the filtered list; no server request is
                            // made here.
                            initGridView();
                            rebuildGridViewHeight(memberGv);
                            memberAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    }

    private void initSharedPreferences() {
        // The stored profile key joins "doctor" with the login name, e.g. login "d1" reads key
        // "doctord1". Malformed JSON leaves doctor null.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        String doctorStr = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctorStr.equals("")) {
            Gson g = new Gson();
            try {
                doctor = g.fromJson(doctorStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    private void initOptMenu() {
        // Appends the plus tile always, and the minus tile plus the edit icons only for owners.
        // Each call adds new tiles, so it must follow a rebuild of memberList and not be repeated
        // on an unchanged list.
        DiscoverFragmentItemBean bean2 = new DiscoverFragmentItemBean("", R.drawable.icon_groupchat_plus_3x, "plus");
        DiscoverFragmentItemBean bean3 = new DiscoverFragmentItemBean("", R.drawable.icon_groupchat_minus_3x, "minus");
        memberList.add(bean2);
        if (isOwner()) {
            memberList.add(bean3);
            priceIV.setVisibility(View.VISIBLE);
            groupNameIV.setVisibility(View.VISIBLE);
        } else {
            priceIV.setVisibility(View.GONE);
            groupNameIV.setVisibility(View.GONE);
        }
        initGridView();
    }

    private boolean isOwner() {
        // A blank owner, as in create mode or before the detail loads, counts as owner so the
        // creator can set name and price.
        return UtilString.isBlank(ownAccountNo) || ownAccountNo.equals(doctorAccountNo);
    }

    @Override
    protected void onDestroy() {
        // Dismissing any shown dialog before the window goes away avoids a leaked window.
        if (existDialog != null) existDialog.dismiss();
        if (tipDialog != null) tipDialog.dismiss();
        if (forceDialog != null) forceDialog.dismiss();
        super.onDestroy();
    }

    private void showTips(String msg) {
        // Replaces the forceDialog reference; the confirm button only dismisses it.
        forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {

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
    }

    /**
     * Holds the activity weakly so queued replies do not keep a finished screen alive; messages
     * arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<ChatGroupAddActivity> mActivity;
        public static final int ISNETWORK_EXCEPTION = 4;
        public static final int ISNETWORK_LOAD_SUCCESS = 2;
        public static final int ISGROUP_NOTIFY_TYPE_SUCCESS = 3;
        public static final int ISNETWORK_EXCEPTION_NOTIFY = 5;
        public static final int ISQUIT_SUCCESS = 6;
        public static final int ISQUIT_SHOW = 7;
        public static final int ISDESTROY_SUCCESS = 8;
        public static final int ISLOAD_MEMBER_SUCCESS = 10;

        MyHandler(ChatGroupAddActivity activity) {
            mActivity = new WeakReference<ChatGroupAddActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatGroupAddActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            try {
                // Every message hides the loading dialog first, whatever its code.
                theActivity.hideLoadingDialog();
            } catch (Exception e) {
            }
            switch (msg.what) {
                case MyHandler.ISLOAD_MEMBER_SUCCESS:
                    theActivity.afterLoadGroupMemberInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case MyHandler.ISNETWORK_EXCEPTION_NOTIFY:
                    // Rollback after a failed notify update, restoring the switch to its state
                    // before the tap.
                    theActivity.changeNotifySwitchView();
                    break;
                case MyHandler.ISNETWORK_LOAD_SUCCESS:
                    theActivity.afterLoadGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case MyHandler.ISQUIT_SUCCESS:
                    theActivity.afterQuitGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case MyHandler.ISDESTROY_SUCCESS:
                    theActivity.afterDestroyGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case MyHandler.ISNETWORK_EXCEPTION:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case MyHandler.ISGROUP_NOTIFY_TYPE_SUCCESS:
                    theActivity.afterGroupNotifySuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case MyHandler.ISQUIT_SHOW:
                    theActivity.showQuitBtn();
                    break;
                // Code 1 is the create-group reply posted by updateServiceSettingThread.
                case 1:
                    theActivity.afterAddGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }
}
