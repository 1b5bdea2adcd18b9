/*
 * Screen for creating or editing one reminder that a doctor sets for a patient, with a title, a
 * date, a repeat type and two on/off flags. onCreate fills the fields either from a DoctorRemind
 * extra (edit mode) or from patient extras (new mode). Saving and deleting run on plain worker
 * threads that post result codes to MyHandler. A bottom popup lists quick-reply templates by
 * group, and those template calls go through WebRequestUtils.asynPost with onSuccess as the
 * callback. onSuccess forwards each raw JSON reply to MyHandler, which runs the matching after...
 * method on the main thread.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.HorizontalListAdapter;
import com.cyvonor.model.DoctorRemind;
import com.cyvonor.model.MsgTemplateMemberBean;
import com.cyvonor.model.MsgTemplateMemberBean.TemplatesBean;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Result;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.cyvonor.view.SwipeListView;
import com.cyvonor.view.SwitchView;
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

/**
 * Acts as the CallBack for every asynchronous template request, dispatched by URL in onSuccess. It
 * is also the OnClickListener for the popup's add, cancel and background views.
 */
public class DoctorRemindAddActivity extends BaseActivity
        implements WebRequestUtils.CallBack<String>, OnClickListener {
    /**
     * Title input. updateRemind reads it as the reminder title, and choosing a template or
     * returning from the template editor overwrites its text.
     */
    @ViewInject(id = R.id.et_content)
    private EditText etReturnPrice;
    /**
     * Save button. Its label is switched to the save text only in edit mode. Each view with click
     * = "click" is bound by name to the click(View) method below.
     */
    @ViewInject(click = "click", id = R.id.tv_edit_bank)
    private TextView tvUpdateBtn;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView gobackIV;
    @ViewInject(id = R.id.tv_fullname)
    private TextView fullNameTV;
    @ViewInject(id = R.id.tv_patient_info)
    private TextView patientInfoTV;
    @ViewInject(id = R.id.tv_remind_date)
    private TextView remindDateTV;
    @ViewInject(click = "click", id = R.id.rl_remind_date)
    private RelativeLayout remindDateRL;
    @ViewInject(click = "click", id = R.id.rl_selected_content)
    private RelativeLayout selConRL;
    @ViewInject(click = "click", id = R.id.v_switch_1)
    private SwitchView vSwitch1;
    @ViewInject(click = "click", id = R.id.v_switch_2)
    private SwitchView vSwitch2;
    @ViewInject(click = "click", id = R.id.rl_remind_type)
    private RelativeLayout remindTypeRL;
    @ViewInject(id = R.id.tv_remind_type)
    private TextView remindTypeTV;
    /**
     * Delete row. It is made visible only when an existing reminder was passed in, so remindId is
     * set whenever it can be tapped.
     */
    @ViewInject(click = "click", id = R.id.ll_delete)
    private LinearLayout delLL;
    /**
     * Shows the title length against a 50 limit. The TextWatcher in onCreate keeps it up to date.
     */
    @ViewInject(click = "click", id = R.id.tv_content_length)
    private TextView contentLenTV;

    private DialogSelect existDialog;
    private Context context;
    private MyHandler handler;
    private DialogMsgOpt tipDialog;
    private DialogMsgOpt forceDialog;

    private String patientAccountNo;
    private String remindType;
    private String remindDate;
    private String title;
    /**
     * New reminders default to not reminding the doctor (0) and reminding the patient (1).
     * initSwitchView turns these into switch 1 off and switch 2 on.
     */
    private Integer remindSelf = Integer.valueOf(0);
    private Integer remindPatient = Integer.valueOf(1);
    /**
     * Holds the id text of an existing reminder. When it is not blank, the save request carries it
     * as remindId; when it is blank, the save is sent without one.
     */
    private String remindId;
    private String doctorAccountNo;
    private String groupId;
    private String groupName;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> groupId1List;
    private String sex;
    private String age;
    private String marriage;
    private String fullName;
    /**
     * Current state of the two switches. Each click toggles it, and updateRemind copies it into
     * remindSelf and remindPatient as 1 or 0 just before saving.
     */
    private boolean switchOpened;
    private boolean switchOpened2;
    private String remindTypeName;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> groupId2List;
    private TextWatcher watcher0;
    /**
     * Quick-reply popup, built once by showQuickReply and shown again on later taps. It is null
     * until the first tap, so other code checks it before dismissing.
     */
    private PopupWindow window;
    private SwipeListView lvAnswer = null;
    private HorizontalListView groupLV = null;
    private TextView tvCancel;
    private TextView tvAdd;
    /**
     * Template groups shown in the horizontal list. Both the list and hAdapter are created in
     * showQuickReply, and afterGetGroupSuccess needs both to exist.
     */
    private ArrayList<OptionVO> groupList;
    private int status = 1;
    private HorizontalListAdapter hAdapter;
    private SharedPreferences sharedata;
    private QuickReplyAdapter mAdapter;
    private ProgressBar pb2;
    /**
     * Template list shared with QuickReplyAdapter as the same list object. It is refilled in
     * place, so a notifyDataSetChanged call shows the change.
     */
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> mData;
    private String groupType;
    private String groupNo;
    private String actualPatientId;
    private String toAccountType;
    /**
     * Id of the template whose delete was last requested. afterDelQuickReplySuccess uses it to
     * find and remove the matching row.
     */
    private String templateId;
    private String mContent;
    private boolean mIsSend;
    private int mId;

    /**
     * Routes worker-thread and callback results onto the main thread by message code. It holds the
     * activity only weakly, so a pending message does nothing once the activity has been
     * collected.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorRemindAddActivity> mActivity;

        MyHandler(DoctorRemindAddActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorRemindAddActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Runs for every message code before the switch, including the codes that otherwise do
            // nothing.
            activity.hideLoadingDialog();
            // Codes: 1 save success, 3 error toast with errorMsg, 4 delete success, 9 template
            // list JSON, 31 add-template JSON, 90 group list JSON, 91 reload templates for the
            // current group, 110 delete-template JSON.
            switch (msg.what) {
                case 1:
                    activity.afterUpdateRemindSuccess();
                    break;
                case 3:
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT)
                         .show();
                    break;
                case 4:
                    activity.afterDelRemindSuccess();
                    break;
                case 9:
                    activity.afterLoadQuickReplySuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 11:// 快捷回复条目点击，无需处理
                    break;
                case 31:
                    activity.afterAddMsgTemplate(msg.getData().getString("resultJsonStr"));
                    break;
                case 90:
                    activity.afterGetGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 91:
                    activity.loadMsgByGroupId();
                    break;
                case 110:
                    activity.afterDelQuickReplySuccess(msg.getData().getString("resultJsonStr"));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_remind_add);
        context = this;
        // The handler must exist before any view click, because worker threads and onSuccess post
        // to it.
        handler = new MyHandler(this);
        mData = new ArrayList<>();
        groupId1List = new ArrayList<>();
        groupId2List = new ArrayList<>();
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // Login name saved under "data"/"loginname". It becomes the doctor account sent with every
        // request here, or an empty string if none was stored.
        doctorAccountNo = sharedata.getString("loginname", "");
        etReturnPrice.clearFocus();
        Intent intent = getIntent();
        // A DoctorRemind extra switches the screen into edit mode: fields come from it, the save
        // button is relabelled and the delete row is shown.
        DoctorRemind doctorRemind = (DoctorRemind) intent.getSerializableExtra("doctorRemind");
        if (doctorRemind != null) {
            fullName = doctorRemind.getFullName();
            sex = doctorRemind.getSex();
            age = doctorRemind.getAge();
            marriage = doctorRemind.getMarriage();
            remindId = doctorRemind.getRemindId() + "";
            remindType = doctorRemind.getRemindType();
            remindDate = doctorRemind.getRemindDate();
            title = doctorRemind.getTitle();
            if (title == null) {
                title = "";
            }
            remindSelf = doctorRemind.getRemindSelf();
            remindPatient = doctorRemind.getRemindPatient();
            patientAccountNo = doctorRemind.getRemindObjectAccountNo();
            toAccountType = doctorRemind.getRemindObjectType();
            // In edit mode the counter starts from the untrimmed title length. Later updates come
            // from the watcher, which trims first.
            contentLenTV.setText(title.length() + "/50");
            tvUpdateBtn.setText("保存");
            delLL.setVisibility(View.VISIBLE);
        } else {
            // New mode reads the patient from separate extras and always targets a "patient"
            // account with a one-time ("single") reminder.
            patientAccountNo = intent.getStringExtra("patientAccountNo");
            fullName = intent.getStringExtra("apfullName");
            sex = intent.getStringExtra("apSex");
            age = intent.getStringExtra("apAge");
            marriage = intent.getStringExtra("apMarriage");
            toAccountType = "patient";
            remindType = "single";
        }
        // Group and actual-patient extras are read in both modes. updateServiceSettingThread adds
        // them to the save request only when they are not blank.
        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");
        actualPatientId = getIntent().getStringExtra("actualPatientId");


        // Joins the non-blank parts, each with a leading space. For example, sex "M", age "30" and
        // a blank marriage give " M 30".
        String patientInfo = "";
        if (UtilString.isNotBlank(sex)) {
            patientInfo = patientInfo + " " + sex;
        }
        if (UtilString.isNotBlank(age)) {
            patientInfo = patientInfo + " " + age;
        }
        if (UtilString.isNotBlank(marriage)) {
            patientInfo = patientInfo + " " + marriage;
        }

        fullNameTV.setText(fullName);
        patientInfoTV.setText(patientInfo);

        // Guards new mode, where title was never set, so setText and setSelection get an empty
        // string instead of null.
        if (title == null) {
            title = "";
        }
        etReturnPrice.setText(title);
        etReturnPrice.setSelection(title.length());

        remindDateTV.setText(remindDate != null ? remindDate : "");
        // Only afterTextChanged does work. It shows the trimmed length, so typing "hi  " shows
        // 2/50.
        watcher0 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputCont = s.toString().trim();
                contentLenTV.setText(inputCont.length() + "/50");
            }
        };
        etReturnPrice.addTextChangedListener(watcher0);
        initSwitchView();
    }

    /**
     * Treats a null or zero flag as off and any other value as on. An edit-mode reminder with
     * remindSelf 2 therefore opens with switch 1 on.
     */
    private void initSwitchView() {
        if (remindSelf != null && remindSelf != 0) {
            switchOpened = true;
        } else {
            switchOpened = false;
        }
        vSwitch1.setOpened(switchOpened);

        if (remindPatient != null && remindPatient != 0) {
            switchOpened2 = true;
        } else {
            switchOpened2 = false;
        }
        vSwitch2.setOpened(switchOpened2);
    }


    private void loadServiceSetting() {
        Map<String, String> paramMap = new HashMap();
        paramMap.put("fromAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext())
                       .asynPost("https://m.clinic-app.example/gateway/getDoctorVoiceCommSetting.action",
                                 paramMap, this);
    }


    /**
     * Click handler for every view bound with click = "click". Views not listed here fall through
     * to default.
     */
    public void click(View v) {
        switch(v.getId()){
            case R.id.toback:
                finish();
                break;
            case R.id.rl_remind_type:
                showRemindTypeSelect();
                break;
            case R.id.rl_remind_date:
                showRemindDateSelect();
                break;
            // Only the local flag and the switch picture change here. Nothing is sent until the
            // reminder is saved.
            case R.id.v_switch_1:
                switchOpened = !switchOpened;
                vSwitch1.setOpened(switchOpened);
                break;
            case R.id.v_switch_2:
                switchOpened2 = !switchOpened2;
                vSwitch2.setOpened(switchOpened2);
                break;
            case R.id.tv_edit_bank:
                updateRemind();
                break;
            case R.id.ll_delete:
                delRemind();
                break;
            case R.id.rl_selected_content:// 快捷回复
                showQuickReply();
                break;
            default:
                break;


        }
    }

    /**
     * Checks that a title and a date are present, showing a toast and stopping if either is
     * missing. It then freezes the switch states into the 1/0 flags and starts the save thread.
     * The thread reads these fields, so they must be set before start().
     */
    private void updateRemind() {
        title = etReturnPrice.getText().toString();
        if (Util.isEmpty(title)) {
            Toast.makeText(this, "请输入提醒标题", Toast.LENGTH_SHORT).show();
            return;
        }
        if (UtilString.isBlank(remindDate)) {
            Toast.makeText(this, "请选择提醒时间", Toast.LENGTH_SHORT).show();
            return;
        }
        // Converts the boolean switches into the Integer values the request sends as "1" or "0".
        remindSelf = (switchOpened ? Integer.valueOf(1) : Integer.valueOf(0));
        remindPatient = (switchOpened2 ? Integer.valueOf(1) : Integer.valueOf(0));

        closeKeyboard(handler, 200);
        new updateServiceSettingThread().start();
    }

    /**
     * Asks for confirmation first. Only the confirm button starts the delete, and both buttons
     * close the dialog.
     */
    private void delRemind() {
        existDialog = new DialogSelect(context, "确定删除该提醒吗？", "", "确定", "取消",
                                       new OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               switch (v.getId()){
                                                 case R.id.rl_cancel:
                                                     existDialog.dismiss();
                                                     break;
                                                 case R.id.rl_confirm:
                                                     existDialog.dismiss();
                                                     new delRemindThread().start();
                                                     break;
                                                 default:
                                                     break;
                                               }

                                           }
                                       });

        existDialog.show();
    }


    /**
     * Saves the reminder with one synchronous POST. It posts code 1 when the reply's errorCode is
     * "ACK" and code 3 with a message otherwise. Any exception, including a Gson parse failure,
     * becomes code 3 with the network-error text.
     */
    private class updateServiceSettingThread extends Thread {
        @Override
        public void run() {
            super.run();
            String url = "https://m.clinic-app.example/gateway/saveRemindItem.action";

            try {
                Map paramMap = new HashMap();
                paramMap.put("fromAccountNo", doctorAccountNo);
                paramMap.put("fromAccountType", "doctor");
                paramMap.put("remindType", remindType);
                paramMap.put("title", title);
                paramMap.put("remindDate", remindDate);

                paramMap.put("toAccountType", toAccountType);
                paramMap.put("toAccountNo", patientAccountNo);
                paramMap.put("remindSelf", String.valueOf(remindSelf));
                paramMap.put("remindPatient", String.valueOf(remindPatient));
                // Sending remindId makes the call target the existing reminder. Without it the
                // same endpoint gets only the new reminder's fields.
                if (UtilString.isNotBlank(remindId)) {
                    paramMap.put("remindId", remindId);
                }
                // groupNo is added together with groupType, even if groupNo itself is null.
                if (UtilString.isNotBlank(groupType)) {
                    paramMap.put("groupType", groupType);
                    paramMap.put("groupNo", groupNo);
                }
                if (UtilString.isNotBlank(actualPatientId)) {
                    paramMap.put("actualPatientId", actualPatientId);
                }

                String result = WebRequestUtils.getInstance(getApplicationContext())
                                               .synPost(url, paramMap);
                // Default error text, used when the reply is null or the server's message is
                // empty.
                String msg = "更新失败";
                if (result != null) {
                    Result r = new Gson().fromJson(result, Result.class);
                    if ((r != null) && (r.getErrorCode() != null) && ("ACK"
                            .equals(r.getErrorCode()))) {
                        handler.sendEmptyMessage(1);
                        return;
                    }
                    msg = r.getMessage();
                    if (TextUtils.isEmpty(msg)) {
                        msg = "更新失败";
                    }
                }
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", msg);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "网络异常，请稍后重试");
                handler.sendMessage(message);
            }
        }
    }


    /**
     * Deletes the reminder identified by remindId. It follows the same reply rules as the save
     * thread but posts code 4 on success.
     */
    private class delRemindThread extends Thread {
        @Override
        public void run() {
            super.run();
            String url = "https://m.clinic-app.example/gateway/delRemindItem.action";
            try {
                Map paramMap = new HashMap();
                paramMap.put("fromAccountNo", doctorAccountNo);
                paramMap.put("fromAccountType", "doctor");
                paramMap.put("remindId", remindId);

                String result = WebRequestUtils.getInstance(getApplicationContext())
                                               .synPost(url, paramMap);
                // A null reply keeps this first text. A non-ACK reply with an empty message uses
                // the delete-failed text on the line below instead.
                String msg = "更新失败";
                if (result != null) {
                    Result r = new Gson().fromJson(result, Result.class);
                    if ((r != null) && (r.getErrorCode() != null) && ("ACK"
                            .equals(r.getErrorCode()))) {
                        handler.sendEmptyMessage(4);
                        return;
                    }
                    msg = r.getMessage();
                    if (TextUtils.isEmpty(msg)) {
                        msg = "删除失败";
                    }
                }
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", msg);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", "网络异常，请稍后重试");
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Callback for every asynchronous request. Each of the four template URLs forwards the raw
     * JSON to MyHandler and returns at once. The voice-setting URL posts code 1 on "ACK". Any
     * other outcome ends in a code 3 toast.
     */
    public void onSuccess(String url, String result) {
        boolean isSuccess = false;
        String msg = "";
        try {
            JSONObject json = new JSONObject(result);
            // errorCode is read before the URL checks. A reply without it throws JSONException, so
            // even a template reply then takes the network-error toast path and never reaches its
            // handler.
            String errorCode = json.getString("errorCode");
            if (TextUtils.equals(url,
                    "https://m.clinic-app.example/gateway/getDoctorVoiceCommSetting.action")) {
                if ((errorCode != null) && (errorCode.equals("ACK"))) {
                    isSuccess = true;

                    handler.sendEmptyMessage(1);
                } else {
                    msg = json.getString("message");
                }
            }else if (TextUtils.equals(url,
                    "https://m.clinic-app.example/gateway/getDoctorMsgTemplatesV2.action")) {
                Message msg1;
                msg1 = handler.obtainMessage(9);
                msg1.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg1);
                return;
            } else if (TextUtils.equals(url,
                    "https://m.clinic-app.example/gateway/getDoctorMsgTemplateGroups.action")) {
                Message msg1;
                msg1 = handler.obtainMessage(90);
                msg1.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg1);
                return;
            } else if (TextUtils.equals(url,
                    "https://m.clinic-app.example/gateway/addDoctorMsgTemplates.action")) {
                Message msg1;
                msg1 = handler.obtainMessage(31);
                msg1.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg1);
                return;
            } else if (url.equals("https://m.clinic-app.example/gateway/delDoctorMsgTemplates.action")) {
                Message msg1;
                msg1 = handler.obtainMessage(110);
                msg1.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg1);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            msg = "网络异常，请稍后再试";
        }
        // An unmatched URL leaves msg empty and gets the generic request-failed text.
        if (!isSuccess) {
            if (TextUtils.isEmpty(msg)) {
                msg = "请求失败，请稍后重试";
            }
            Message message = handler.obtainMessage(3);
            message.getData().putString("errorMsg", msg);
            handler.sendMessage(message);
        }

    }
    /**
     * Only a failed template-list load gets handling: its spinner is hidden. Other failed requests
     * produce no message.
     */
    public void onFailure(String url) {
        if (TextUtils.equals(url,
                "https://m.clinic-app.example/gateway/getDoctorMsgTemplatesV2.action")) {
            if (pb2 != null) {
                pb2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On "ACK" the deleted row is removed from mData by its templateId, and the list is then
     * fetched again for the current group. Any other errorCode leaves the list unchanged.
     */
    private void afterDelQuickReplySuccess(String json) {
        try {
            JSONObject response = new JSONObject(json);
            String errorCode = response.getString("errorCode");
            if (TextUtils.equals("ACK", errorCode)) {
                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                // The loop breaks right after the removal, so changing the list during the loop
                // never reaches the next step of the iterator.
                for (TemplatesBean bean : mData) {
                    if (templateId.equals("" + bean.getTemplateId())) {
                        mData.remove(bean);
                        break;
                    }
                }
                getMsgTempById(pb2, false, null, -1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows whatever text the reply holds under errorMsg. A reply without that key throws, so no
     * toast appears.
     */
    private void afterAddMsgTemplate(String json) {
        try {
            JSONObject response = new JSONObject(json);
            Toast.makeText(this, response.getString("errorMsg"), Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Triggered by code 91 after a group tap has already set groupId.
     */
    private void loadMsgByGroupId() {
        getMsgTempById(pb2, false, null, -1);

    }

    /**
     * Rebuilds groupList from the "groups" array and marks the selected group. If no group is
     * chosen yet, the first entry becomes the selection and its templates are requested. For
     * example, with a blank groupId and groups A (id 5) and B (id 7), A is marked, groupId becomes
     * "5" and one template fetch starts.
     */
    private void afterGetGroupSuccess(String json) {
        groupList.clear();
        try {
            JSONObject response = new JSONObject(json);
            // A reply without "groups" returns with the list already cleared and the adapter not
            // notified.
            if (!response.has("groups")) {
                return;
            }

            JSONArray array = response.getJSONArray("groups");
            for (int i = 0; i < array.length(); i++) {
                JSONObject group = array.getJSONObject(i);
                String groupNameStr = group.getString("groupName");
                String groupIdStr = group.getString("groupId");
                OptionVO vo = new OptionVO(groupNameStr, "", groupIdStr, "", "");
                // The check runs on each entry, but groupId is set on the first one, so the fetch
                // happens at most once per reply.
                if (UtilString.isBlank(groupId)) {
                    vo.setSelected("Y");
                    groupId = vo.getVal();
                    groupName = vo.getName();
                    getMsgTempById(pb2, false, null, -1);
                } else if (groupId.equals(vo.getVal())) {
                    vo.setSelected("Y");
                }
                groupList.add(vo);
            }
            // Any exception in the loop skips this notify, so the list view may show stale rows
            // against a partly filled groupList.
            hAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    private void afterDelRemindSuccess() {
        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the caller that the reminder list changed.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shows a one-button dialog. Only the confirm button finishes the screen, returning RESULT_OK.
     */
    private void afterUpdateRemindSuccess() {
        forceDialog = new DialogMsgOpt(context, "保存成功", "确定", new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                  case R.id.rl_confirm_btn:
                      forceDialog.dismiss();
                      DoctorRemindAddActivity.this.setResult(RESULT_OK);
                      finish();
                      break;
                  default:
                    break;
                }
            }
        });

        forceDialog.show();
    }

    /**
     * Binds template rows for the swipe list, numbering them from 1 and alternating the
     * background. Tapping a row's right part calls the listener with that row's position.
     */
    private class QuickReplyAdapter extends BaseAdapter {
        /**
         * Same list object as the activity's mData, passed in by showQuickReply.
         */
        private List<TemplatesBean> mData;
        private ChatActivity.onRightItemClickListener mListener;

        public QuickReplyAdapter(List<TemplatesBean> mData) {
            this.mData = mData;
        }

        public List<TemplatesBean> getmData() {
            return mData;
        }

        public void setmData(List<TemplatesBean> mData) {
            this.mData = mData;
        }

        public int getCount() {
            return mData.size();
        }

        public TemplatesBean getItem(int i) {
            return mData.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Rows are recycled through the ViewHolder tag. Layout params and the right-part listener
         * are set again on every call, because a recycled view may now show another position.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.adapter_msgtemplate, null);
                holder.tvName = convertView.findViewById(R.id.tv_content);
                holder.tvSort = convertView.findViewById(R.id.tv_sort_num);
                holder.item_left = convertView.findViewById(R.id.item_left);
                holder.item_right = convertView.findViewById(R.id.item_right);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                                           LayoutParams.MATCH_PARENT);
            holder.item_left.setLayoutParams(left);
            // Fixes the right part at 130 pixels wide, since LayoutParams widths are in pixels.
            // The left part fills the rest of the row.
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(130,
                                                                            LayoutParams.MATCH_PARENT);
            holder.item_right.setLayoutParams(right);
            holder.item_right.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRightItemClick(v, position);
                    }
                }
            });
            TemplatesBean bean = mData.get(position);
            // Shows a 1-based number: position 0 is shown as "1".
            holder.tvSort.setText((position + 1) + "");
            holder.tvName.setText(bean.getContent());
            // Even positions get the white background and odd ones the gray one.
            if (position % 2 == 0) {
                holder.item_left.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                holder.item_left.setBackgroundColor(getResources().getColor(R.color.bg_gray));
            }
            return convertView;
        }

        public void setRightItemClickListener(ChatActivity.onRightItemClickListener listener) {
            mListener = listener;
        }

        private class ViewHolder {
            TextView tvName;
            TextView tvSort;
            RelativeLayout item_left;
            RelativeLayout item_right;

            private ViewHolder() {
            }
        }
    }

    public void onLoading(long count, long current) {
    }

    /**
     * Only handles RESULT_OK. Request 11 is the reminder type, 12 is the date picker and 28 is the
     * template editor.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is read without a null check for codes 11 and 12, so those pickers are expected to
        // always return an Intent with RESULT_OK.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 11:
                        String typeVal = data.getStringExtra("voValue");
                        // A cancelled choice carries no value and leaves the earlier type in place.
                        if (!UtilString.isBlank(typeVal)) {
                            remindType = typeVal;
                            remindTypeName = data.getStringExtra("content");
                            remindTypeTV.setText(remindTypeName);
                        }
                        break;
                    case 12:
                        // The chosen date text is stored as given and sent as remindDate on save.
                        // A blank value keeps the old date.
                        String remindDate = data.getStringExtra("content");
                        if (!UtilString.isBlank(remindDate)) {
                            this.remindDate = remindDate;
                            remindDateTV.setText(remindDate);
                        }
                        break;
                    case 28:
                        // The template editor may return no Intent, so content defaults to empty
                        // and the title is then left unchanged.
                        String content = "";
                        if (data != null) {
                            data.getStringExtra("groupId");
                            content = data.getStringExtra("content");
                        }
                        if (!TextUtils.isEmpty(content)) {
                            // A non-empty template closes the popup and replaces the title, with
                            // the cursor placed at its end.
                            if (window != null) {
                                window.dismiss();
                            }
                            etReturnPrice.setText(content);
                            etReturnPrice.setSelection(content.length());
                        }
                        break;

                }
                break;
            default:
                break;
        }
    }


    /**
     * Passes the current date, or an empty string, to the date picker, which answers under request
     * code 12.
     */
    private void showRemindDateSelect() {
        Intent intent = new Intent();
        intent.putExtra("title", "请选择提醒时间");
        intent.setClass(this, BottomSelectDateDialogActivity.class);
        intent.putExtra("remindDate", remindDate == null ? "" : remindDate);
        startActivityForResult(intent, 12);
    }

    /**
     * Opens the repeat-type picker with the four fixed options, which answers under request code
     * 11.
     */
    private void showRemindTypeSelect() {
        Intent intent = new Intent();
        intent.putExtra("title", "请选择提醒频次");
        intent.putExtra("options", genRemindTypeOptions());
        intent.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 11);
    }

    /**
     * The values single, daily, weekly and monthly are what is sent as remindType. Each display
     * text is returned under "content".
     */
    private ArrayList<OptionVO> genRemindTypeOptions() {
        ArrayList<OptionVO> voList = new ArrayList();
        OptionVO vo1 = new OptionVO("单次", "", "single", "", "");
        OptionVO vo2 = new OptionVO("每天", "", "daily", "", "");
        OptionVO vo3 = new OptionVO("每周", "", "weekly", "", "");
        OptionVO vo4 = new OptionVO("每月", "", "monthly", "", "");
        voList.add(vo1);
        voList.add(vo2);
        voList.add(vo3);
        voList.add(vo4);
        return voList;
    }

    /**
     * Dismisses any dialog still showing, so none outlives the activity window.
     */
    protected void onDestroy() {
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

    /**
     * Same callback shape as ChatActivity.onRightItemClickListener, the type that
     * QuickReplyAdapter actually takes.
     */
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

    /**
     * The first call builds the popup, its two lists and their listeners, then shows it at the
     * bottom. Later calls only show it again. Every call then requests the groups, and that reply
     * leads to a template fetch when needed.
     */
    private void showQuickReply() {
        if (window == null) {
            View view = View.inflate(context, R.layout.pop_answer, null);
            lvAnswer = view.findViewById(R.id.lv_answer);
            TextView tvEmpty = view.findViewById(R.id.tv_empty);
            pb2 = view.findViewById(R.id.pb_loading);
            View viewBg = view.findViewById(R.id.view_bg);
            groupLV = view.findViewById(R.id.h_listview);
            tvCancel = view.findViewById(R.id.tv_cancel);
            tvAdd = view.findViewById(R.id.tv_add);
            lvAnswer.setEmptyView(tvEmpty);
            lvAnswer.setVerticalScrollBarEnabled(false);
            tvCancel.setOnClickListener(this);
            tvAdd.setOnClickListener(this);
            viewBg.setOnClickListener(this);
            mAdapter = new QuickReplyAdapter(mData);
            // A right-part tap animates the row away, records its templateId and asks the server
            // to delete it. The list itself changes only when the code 110 reply arrives.
            mAdapter.setRightItemClickListener(new ChatActivity.onRightItemClickListener() {
                public void onRightItemClick(View v, int position) {
                    if (mData.get(position) != null) {
                        lvAnswer.deleteItem((View) v.getParent());
                        templateId = mData.get(position).getTemplateId() + "";
                        DoctorRemindAddActivity.this.deleteMsgTempById();
                    }
                }
            });
            lvAnswer.setAdapter(mAdapter);
            // Copies the tapped template into the title, with null content treated as empty, and
            // closes the popup. The code 11 message only triggers hideLoadingDialog in MyHandler.
            lvAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    String content = mData.get(position).getContent();
                    if (content == null) {
                        content = "";
                    }
                    String clickedTemplateId = mData.get(position).getTemplateId();
                    handler.obtainMessage(11, clickedTemplateId).sendToTarget();
                    etReturnPrice.setText(content);
                    etReturnPrice.setSelection(content.length());
                    if (window != null) {
                        window.dismiss();
                    }
                }
            });
            // Created here, before getMsgTemplateGroups runs below, so afterGetGroupSuccess always
            // finds the list and adapter in place.
            groupList = new ArrayList();
            hAdapter = new HorizontalListAdapter(this, groupList);
            groupLV.setAdapter(hAdapter);
            // A group tap makes it the only selected entry and stores its id and name. It then
            // posts code 91, so the template reload runs through MyHandler with the new groupId.
            groupLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    OptionVO vo = groupList.get(position);
                    if (vo == null) {
                        return;
                    }
                    groupId = vo.getVal();
                    groupName = vo.getName();
                    for (OptionVO optionVO : groupList) {
                        optionVO.setSelected("");
                    }
                    vo.setSelected("Y");
                    hAdapter.notifyDataSetChanged();
                    handler.sendEmptyMessage(91);
                }
            });

            window = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            window.setFocusable(true);
            window.setOutsideTouchable(true);
            window.setAnimationStyle(R.style.mypopwindow_anim_style);
            window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        } else {
            // status is reset to 1 each time the existing popup is shown again.
            status = 1;
            window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
        getMsgTemplateGroups();
    }

    /**
     * The reply comes back through onSuccess as code 90.
     */
    private void getMsgTemplateGroups() {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext())
                       .asynPost("https://m.clinic-app.example/gateway/getDoctorMsgTemplateGroups.action",
                               paramMap,
                               this);
    }
    /**
     * Uses the templateId recorded by the right-part tap. The reply comes back through onSuccess
     * as code 110.
     */
    private void deleteMsgTempById() {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("templateId", templateId);
        paramMap.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext())
                       .asynPost("https://m.clinic-app.example/gateway/delDoctorMsgTemplates.action", paramMap, this);
    }
    /**
     * Same request without a spinner to show.
     */
    private void getMsgTempById(boolean isSend, String content, final int what) {
        getMsgTempById(null, isSend, content, what);
    }

    /**
     * Shows the given spinner, if any, and records the send flag, content and id in fields. It
     * then requests the templates of the current group, sending an empty groupId while none is
     * chosen. The reply arrives as code 9, or through onFailure, which hides pb2.
     */
    private void getMsgTempById(final ProgressBar loading, boolean isSend, String content, int id) {
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
        mIsSend = isSend;
        mContent = content;
        mId = id;
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("doctorAccountNo", doctorAccountNo);
        paramMap.put("groupId", groupId == null ? "" : groupId);

        WebRequestUtils.getInstance(getApplicationContext())
                       .asynPost("https://m.clinic-app.example/gateway/getDoctorMsgTemplatesV2.action", paramMap, this);

    }

    /**
     * Hides the spinner and replaces mData with the reply's templates. mData is cleared first, so
     * a parse failure or a missing templates list leaves it empty. The adapter is notified in
     * every case, which relies on showQuickReply having created mAdapter.
     */
    private void afterLoadQuickReplySuccess(String json) {
        try {
            if (pb2 != null) {
                pb2.setVisibility(View.GONE);
            }
            mData.clear();
            MsgTemplateMemberBean bean = new Gson().fromJson(json, MsgTemplateMemberBean.class);
            List<TemplatesBean> templateList = bean.getTemplates();
            for (TemplatesBean tb : templateList) {
                tb.getGroupId();
                mData.add(tb);
            }
        } catch (Exception e) {
        }
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Click handler for the popup's own views. The add view opens the template editor for the
     * current group under request code 28, and cancel closes the popup.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_add:
                Intent i = new Intent(this, MsgTemplateEditActivity.class);
                i.putExtra("groupName", groupName);
                i.putExtra("groupId", groupId);
                startActivityForResult(i, 28);
                break;
            case R.id.tv_cancel:
                if (window != null) {
                    window.dismiss();
                }
                break;
            default:
                break;
        }
    }
}
