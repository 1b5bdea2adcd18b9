package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DoctorPatientTag;
import com.cyvonor.model.MsgTemplateMemberBean;
import com.cyvonor.model.Patient;
import com.cyvonor.util.SoftKeyBroadManager;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.MyListView;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.ui.ChatInput;
import com.tencent.qcloud.ui.VoiceSendingView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView, WebRequestUtils.CallBack<String>, View.OnClickListener, QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * 声明一个ListView对象
     */
    private MyListView listView;
    private ScrollView scrollView;
    /**
     * 声明一个TextView对象
     */
    private TextView loadingTV;

    /**
     * 对方会话的标识，即好友的ID号，群的ID号
     */
    private String identify;
    /**
     * 是否隐藏菜单项
     */
    private boolean hideMenu;
    /**
     * 是否展示为群聊
     */
    private boolean showAsGroup;
    /**
     * 群聊类型
     */
    private String groupType;

    /**
     * 消息输入栏
     */
    private ChatInput input;

    private SharedPreferences sharedata;
    /**
     * 声明一个ChatAdapter对象
     */
    private ChatAdapter adapter;

    private List<Message> messageList = new ArrayList<>();
    /**
     * 上下文
     */
    private Context context;

    private FinalDb finalDb;

    protected DialogLoading loadingDialog;

    private ChatVO chatvo;

    private Patient patient;

    private Integer vip;

    private Integer blackList;

    /**
     * 患者账号
     */
    private String patientAccountNo;

    private Integer openAssistant;

    private TextView handleChatTV;

    private String doctorAccountNo;

    private String realDoctorNo;

    private String toAccountType;

    private VoiceSendingView voiceSendingView;

    private LinearLayout chatTitleLL;

    private TextView tvCountDownLabel;
    private RelativeLayout rlCountDown;
    private TextView tvChatRemind;
    private RelativeLayout rlCountDownParent;


    private LinearLayout chatTimerLL;

    private RelativeLayout aiAnalysisMenuRL;

    private ArrayList<MsgTemplateMemberBean.TemplatesBean> mData;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> groupId1List;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> groupId2List;

    private String apfullName;

    private String apSex;

    private String apAge;

    private String apMarriage;

    private String apDiagnosis;

    private TextView buyDrugMemoTV;
    private RelativeLayout buyDrugRL;
    private ImageView gobackIV;
    private MyHandler handler;
    private View inputLineView;
    private LinearLayout llInput;
    private LinearLayout llTextInput;
    private int mEnd;
    private int mStart;
    private RelativeLayout moreRL;
    private TextView moreTV;
    private RelativeLayout msConfirmRL;
    private TextView nicknameTV;
    private TextView otherInfoTV;
    private RelativeLayout patientDetailIV;
    private ChatPresenter presenter;
    private RelativeLayout rlConsultTip;
    private TextView todoTV;
    private TextView tvStartChat;
    private Integer chatRemainDays;
    private int aiAnalysis;
    private long days;
    private long hours;
    private long minutes;
    private long seconds;
    private int showEndLabel;
    private boolean existTags;
    private String endTime;
    private boolean resetCountDown;
    private Integer chatAvail;

    private void initView() {
        loadingDialog = new DialogLoading(context);
        mData = new ArrayList<>();
        groupId1List = new ArrayList<>();
        groupId2List = new ArrayList<>();
        scrollView = (ScrollView) this.findViewById(R.id.sv_root);
        loadingTV = (TextView) this.findViewById(R.id.tv_loading);
        chatTitleLL = (LinearLayout) this.findViewById(R.id.chat_title);
        input = (ChatInput) this.findViewById(R.id.input_panel);

        input.setChatView(this);
        input.initHandler(handler);
        input.setShowAsGroup(showAsGroup);
        input.setGroupType(groupType);
        input.initMenu(toAccountType);
        // This literal doctor account gets the input bar without the AI menu.
        if (doctorAccountNo.equals("18755012")) {
            input.showAIMenu(false);
        } else {
            input.showAIMenu(true);
        }
        //监听键盘事件
        SoftKeyBroadManager.SoftKeyboardStateListener softKeyboardStateListener = new SoftKeyBroadManager.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                scrollToBottom(scrollView, listView);
            }

            @Override
            public void onSoftKeyboardClosed() {
                scrollToBottom(scrollView, listView);
            }
        };
        RelativeLayout screenRL = (RelativeLayout) this.findViewById(R.id.root);
        SoftKeyBroadManager softKeyBroadManager = new SoftKeyBroadManager(screenRL);
        //添加状态监听
        softKeyBroadManager.addSoftKeyboardStateListener(softKeyboardStateListener);


        //监听返回按钮
        gobackIV = (ImageView) findViewById(R.id.toback);
        gobackIV.setOnClickListener(ChatActivity.this);
        //查看患者详情
        patientDetailIV = (RelativeLayout) findViewById(R.id.add_patient);
        patientDetailIV.setOnClickListener(ChatActivity.this);

        todoTV = (TextView) findViewById(R.id.tv_confirm_ms);


        ImageView patientIconIV = (ImageView) findViewById(R.id.iv_patient);
        ImageView doctorIconIV = (ImageView) findViewById(R.id.iv_doctor);
        ImageView groupIconIV = (ImageView) findViewById(R.id.iv_group);

        moreTV = (TextView) findViewById(R.id.rl_more_text);
        moreRL = (RelativeLayout) findViewById(R.id.rl_more);
        moreRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (aiAnalysis == 0) {
                    gotoPatientRecord();
                } else if (aiAnalysis == 1) {

                    cancelAIAnalysis();
                }
            }
        });
        rlConsultTip = (RelativeLayout) findViewById(R.id.rl_consult_tip);
        rlConsultTip.setOnClickListener(this);

        buyDrugRL = (RelativeLayout) findViewById(R.id.rl_buy_drug);
        buyDrugRL.setOnClickListener(this);
        buyDrugMemoTV = (TextView) findViewById(R.id.tv_buy_drug_memo);

        msConfirmRL = (RelativeLayout) findViewById(R.id.rl_confirm_ms);
        msConfirmRL.setOnClickListener(this);
        tvStartChat = (TextView) findViewById(R.id.tv_startchat);
        tvStartChat.setOnClickListener(this);

        handleChatTV = (TextView) findViewById(R.id.tv_handel_chat);

        aiAnalysisMenuRL = (RelativeLayout) this.findViewById(R.id.rl_ai_analysis_menu);
        aiAnalysisMenuRL.setOnClickListener(this);

        llInput = (LinearLayout) this.findViewById(R.id.ll_input);
        llTextInput = (LinearLayout) this.findViewById(R.id.ll_text_input);
        inputLineView = this.findViewById(R.id.view_input_line);

        tvCountDownLabel = (TextView) this.findViewById(R.id.tv_countdown_label);
        rlCountDown = (RelativeLayout) this.findViewById(R.id.rl_countdown);
        rlCountDown.setOnClickListener(this);

        tvChatRemind = (TextView) this.findViewById(R.id.tv_chat_remind);

        rlCountDownParent = (RelativeLayout) this.findViewById(R.id.rl_countdown_parent);


        chatTimerLL = (LinearLayout) this.findViewById(R.id.ll_chat_timer);

        if (patientAccountNo != null && patientAccountNo.equals("ananfordoctor")) {
            patientDetailIV.setVisibility(View.VISIBLE);
            patientIconIV.setVisibility(View.VISIBLE);
            groupIconIV.setVisibility(View.GONE);
            moreRL.setVisibility(View.GONE);
            otherInfoTV.setText("4000000000");
            rlCountDownParent.setVisibility(View.GONE);
        } else {
            moreRL.setVisibility(View.VISIBLE);
            patientIconIV.setVisibility(View.GONE);
            groupIconIV.setVisibility(View.GONE);
            patientDetailIV.setVisibility(View.GONE);

        }

        // For a doctor peer, the patient-only controls and the countdown area are hidden. This
        // overrides the choices made by the account check above.
        if (toAccountType != null && toAccountType.equals("doctor")) {
            patientDetailIV.setVisibility(View.VISIBLE);
            patientIconIV.setVisibility(View.GONE);
            doctorIconIV.setVisibility(View.VISIBLE);
            groupIconIV.setVisibility(View.GONE);
            rlConsultTip.setVisibility(View.GONE);
            buyDrugRL.setVisibility(View.GONE);
            moreRL.setVisibility(View.GONE);
            rlCountDownParent.setVisibility(View.GONE);
        } else {
            patientDetailIV.setVisibility(View.VISIBLE);
        }

        // Group conversation ids start with "T" or "D". This runs after the patient and doctor
        // checks above, so its visibility settings take precedence.
        if (identify.startsWith("T") || identify.startsWith("D")) {
            moreRL.setVisibility(View.GONE);
            patientIconIV.setVisibility(View.GONE);
            doctorIconIV.setVisibility(View.GONE);
            groupIconIV.setVisibility(View.VISIBLE);
            patientDetailIV.setVisibility(View.VISIBLE);

        }

        String faceUrlSDKStr = "IMUserFaceUrl_" + doctorAccountNo;
        String doctorIconUrl = sharedata.getString(faceUrlSDKStr, "");
        String patientIconUrl = "";
        if (patient != null && !TextUtils.isEmpty(patient.getPic())) {
            patientIconUrl = patient.getPic();
            // Relative image paths, meaning those with no "http" anywhere, get the image host
            // prefixed.
            if (patientIconUrl.indexOf("http") < 0) {
                patientIconUrl = "https://image.clinic-host.example" + patientIconUrl;
            }
        }
        if (doctorIconUrl.indexOf("http") < 0) {
            doctorIconUrl = "https://image.clinic-host.example" + doctorIconUrl;
        }

        // Removes the prefix just added when the stored value already holds a full URL after that
        // prefix, so the host is not doubled.
        if (doctorIconUrl != null && doctorIconUrl.startsWith("https://image.clinic-host.example") &&
                doctorIconUrl.indexOf("https://m.clinic-host.example") > 0) {
            doctorIconUrl = doctorIconUrl.replace("https://image.clinic-host.example", "");
        }

        if (chatvo != null) {
            vip = chatvo.getVip();
        }
        // The adapter receives the resolved icon URLs and the vip value taken from the chat row,
        // which may still be null.
        adapter = new ChatAdapter(this, R.layout.item_message, messageList, doctorIconUrl, patientIconUrl, vip, handler, openAssistant);
        listView = (MyListView) this.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int firstItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // mEnd is exclusive: first visible index plus the visible count.
                this.firstItem = firstVisibleItem;
                mStart = firstVisibleItem;
                mEnd = firstVisibleItem + visibleItemCount;
            }
        });

        // 设置下拉刷新回调
        listView.setOnRefreshListener(new MyListView.IPullDownRefreshService() {
            @Override
            public void onPullDownRefresh() {
                //下拉加载历史聊天信息
                if (presenter.getLastMsg() == null || listView.getFirstVisiblePosition() != 0) {
                    listView.setPullDownFinish();
                } else {
                    presenter.getMessage();
                }
            }

            @Override
            public void onLoadMore() {

            }

        });
        // 因为ListView使用的是系统的ContextMenu，而它调用的是Activity的onCreateContextMenu，所以这里需要注册一下
        registerForContextMenu(listView);

        if(showAsGroup){
            otherInfoTV.setText("");
        } else {
            initPageTitle();
        }

        voiceSendingView = (VoiceSendingView) this.findViewById(R.id.voice_sending);
        input.hideMorePanel(hideMenu);

        // If the presenter cannot start or read messages, an error is recorded and the screen
        // closes. The failure of finish itself is ignored.
        try {
            presenter.start();
            presenter.readMessages();
        }catch (Exception e){
            addSystemError();
            try{
                finish();
            }catch (Exception e2){}
        }
    }

    private void initPageTitle(){
        try {
            String title = "";
            if (patient != null) {
                title = patient.getFullName();
                if (!UtilString.isBlank(patient.getMemo())) {
                    title = title + "(" + patient.getMemo() + ")";
                }
                // Titles longer than 15 characters are cut to 15 and followed by "...". A blank
                // title falls back to the conversation id.
                if (title.length() > 15) {
                    title = title.substring(0, 15) + "...";
                }
                if (UtilString.isBlank(title)) {
                    title = identify;
                }
            } else {
                // With no patient, the title comes from a locally stored doctor. If none is found,
                // the title stays empty.
                Doctor doctor = getLocalDoctor(identify);
                if (doctor != null) {
                    title = doctor.getName();
                }
            }
            nicknameTV.setText(title);
        }catch (Exception e){}
    }

    /**
     * Reloads the chat row and starts ticking only when chatAvail is positive. showEndLabel starts
     * at 15 and drops by one on every tick.
     */
    private void availChatStartCountDown() {
        chatvo = getChatVO(patientAccountNo, realDoctorNo, doctorAccountNo);
        if (chatvo != null) {
            endTime = chatvo.getEndTime();
            chatRemainDays = chatvo.getChatRemainDays();

            getChatAvail();
            if (chatAvail > 0) {
                parseCountDown(endTime);
                showEndLabel = 15;
                startCountDown(chatAvail);
            }
        }
    }

    /**
     * Runs one tick of the session countdown and re-arms itself through handler message 6. If
     * chatRemainDays is positive, it shows a day-based label once and schedules nothing more.
     */
    private void startCountDown(int avail) {

        if (chatRemainDays != null && chatRemainDays > 0) {
            String endTimeDescLabel = UtilDate.getCountDownInfoV2(endTime);
            if (UtilString.isBlank(endTimeDescLabel)) {
                endTimeDescLabel = "剩余" + chatRemainDays + "天";
            }
            tvCountDownLabel.setText(endTimeDescLabel);
            return;
        }

        // Once every unit is zero, the chain stops. The closing label is written only when avail
        // is not positive.
        if (days == 0 && hours == 0 && minutes == 0 && seconds == 0) {
            if (avail <= 0) {
                tvCountDownLabel.setText("结束会话");
            }
            return;
        }

        showEndLabel--;

        // Counts down with a borrow, seconds first, then minutes, then hours. For example, 1 day
        // 00:00:00 becomes 0 days 23:59:59.
        seconds--;
        if (seconds < 0) {
            minutes--;
            seconds = 59;
        }

        if (minutes < 0) {
            hours--;
            minutes = 59;
        }

        if (hours < 0) {
            days--;
            hours = 23;
        }

        // A borrow past zero days means time has run out. The units are pinned to zero so a later
        // tick takes the stop branch above.
        if (days < 0) {
            days = 0;
            hours = 0;
            minutes = 0;
            seconds = 0;

            tvCountDownLabel.setText("会话已结束");
            return;
        }

        String remainAuditTxt = genCountDownLabel();

        tvCountDownLabel.setText(remainAuditTxt);
        // 每秒刷新一次倒计时
        android.os.Message msg = handler.obtainMessage(6);
        msg.getData().putInt("avail", avail);
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Fills days, hours, minutes and seconds from the end time. A blank end time, or one that
     * fails to parse, leaves the previous values unchanged.
     */
    private void parseCountDown(String endTimeStr) {
        try {

            if (Util.isEmpty(endTimeStr)) {
                return;
            }
            long diffMilSec = UtilDate.stringToDate(endTimeStr, UtilDate.SOMEDATEANDTIME_EN).getTime() - new Date().getTime();

            // Split the millisecond gap to the end time into whole days, hours, minutes and
            // seconds, each step removing the larger units first. For example, 90,061,000 ms gives
            // 1 day, 1 hour, 1 minute and 1 second. Integer division drops any leftover
            // milliseconds.
            days = diffMilSec / (1000 * 60 * 60 * 24);
            hours = (diffMilSec - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
            minutes = (diffMilSec - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
            seconds = (diffMilSec - days * (1000 * 60 * 60 * 24)
                    - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / (1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the "HH:MM:SS" label with each unit padded to two digits. Days are not shown. For
     * example, hours 5, minutes 3 and seconds 9 give "05:03:09". A negative unit is left out of
     * the label.
     */
    private String genCountDownLabel() {
        String remainAuditTxt = "";
        if (hours >= 0) {
            remainAuditTxt = remainAuditTxt + (hours < 10 ? "0" : "") + hours + ":";
        }

        if (minutes >= 0) {
            remainAuditTxt = remainAuditTxt + (minutes < 10 ? "0" : "") + minutes + ":";
        }

        if (seconds >= 0) {
            remainAuditTxt = remainAuditTxt + (seconds < 10 ? "0" : "") + seconds;
        }
        return remainAuditTxt;
    }

    private void initPatientTags() {
        if (showAsGroup) {
            return;
        }
        chatvo = getChatVO(patientAccountNo, realDoctorNo, doctorAccountNo);

        if(UtilString.isBlank(toAccountType)){
            if (chatvo != null) {
                chatRemainDays = chatvo.getChatRemainDays();

                if (blackList != null && blackList == 1) {
                    tvStartChat.setText("已拉黑患者，移出黑名单");
                    tvStartChat.setVisibility(View.VISIBLE);
                    llTextInput.setVisibility(View.GONE);
                } else {

                    endTime = chatvo.getEndTime();
                    chatAvail = chatvo.getAvail();
                    // A null avail is treated as 0 so it falls into the "not available" branch
                    // below.
                    if (chatAvail == null) {
                        chatAvail = 0;
                    }

                    chatTimerLL.setVisibility(View.GONE);
                    if (chatAvail <= 0) {
                        initRestartBtnStatus();
                        llTextInput.setVisibility(View.GONE);
                    } else if (chatAvail == 10) {
                        tvStartChat.setVisibility(View.GONE);

                        llTextInput.setVisibility(View.VISIBLE);
                        input.initEditText();
                    } else {
                        tvStartChat.setVisibility(View.GONE);
                        llTextInput.setVisibility(View.VISIBLE);
                        input.initEditText();
                        // Avail 2 shows the timer row, except for the literal patient account
                        // compared here, where the countdown area is hidden instead.
                        if (chatAvail == 2) {
                            if (patientAccountNo.equals("ananfordoctor")) {
                                rlCountDownParent.setVisibility(View.GONE);
                            } else {
                                chatTimerLL.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                }
            }

            // Tags are rebuilt only while none have been found yet.
            if (!existTags) {
                showPatientTags();
            }

            // One-shot flag: it is cleared before restarting the countdown, so a repeated call
            // does not start a second tick chain.
            if (resetCountDown) {
                resetCountDown = false;
                availChatStartCountDown();
            }
        }else{
            Doctor doctor = getLocalDoctor(identify);
            if(doctor != null){
                showOtherInfo(doctor);
            }else{
                loadDoctorInfoThread loadDoctorInfoThread = new loadDoctorInfoThread();
                loadDoctorInfoThread.start();
            }

        }
    }

    private void showOtherInfo(Doctor doctor){
        // Group chats keep their subtitle untouched.
        if (showAsGroup) {
            return;
        }
        String otherInfo = "";
        if(doctor != null){
            if(!UtilString.isBlank(doctor.getDepartmentName())){
                otherInfo = doctor.getDepartmentName();
            }

            // The professional title is appended after the department with a space. Any leading
            // space is not trimmed.
            if(!UtilString.isBlank(doctor.getProfessional())){
                otherInfo += " "+ doctor.getProfessional();
            }

            nicknameTV.setText(doctor.getName());
        }

        otherInfoTV.setText(otherInfo);
    }

    private void showPatientTags(){
        try {
            List<DoctorPatientTag> tags = getDoctorPatientTags();
            String tagApps = "";
            if (tags != null && tags.size() > 0) {
                String firstTagName = tags.get(0).getTagName();
                String lastTagName = tags.get(tags.size() - 1).getTagName();

                // Tags are joined with "、" from last to first, so the newest-added entry in the
                // list appears first. existTags reflects only whether the joined text is empty.
                for (int index = tags.size()-1; index >= 0; index--) {
                    DoctorPatientTag doctorPatientTag = tags.get(index);
                    if (tagApps.equals("")) {
                        tagApps = doctorPatientTag.getTagName();
                    } else {
                        tagApps = tagApps + "、"
                                + doctorPatientTag.getTagName();
                    }
                }
            }

            if (Util.isEmpty(tagApps)) {
                existTags = false;
            } else {
                existTags = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches doctor info off the main thread. The result is handed to the handler as message 29,
     * and only when the response is not blank.
     */
    private class loadDoctorInfoThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", identify);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-host.example/gateway/getDoctorInfoV3.action", map);

                if (!UtilString.isBlank(resultJsonStr)) {
                    android.os.Message message = handler.obtainMessage(29);
                    message.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(message);
                }

            } catch (Exception e) {
                e.printStackTrace();
                super.run();
            }
        }
    }


    private void showActualPatient(JSONObject apJson){
        try{
            apfullName = apJson.getString("fullName");
            apSex = apJson.getString("sex");
            apAge = apJson.getString("age");
            apMarriage = apJson.getString("marriage");
            apDiagnosis = apJson.getString("latestDiagnosis");
            String apAge2 = "";

            if(UtilString.isNotBlank(apDiagnosis)){
                // Only the first comma-separated entry of the latest diagnosis is shown.
                String[] diagnosisList = apDiagnosis.split(",");
                if(diagnosisList != null && diagnosisList.length > 0){
                    apAge2 = diagnosisList[0];
                }
            }

            String otherInfo = "";
            // The actual patient's name is left out when it equals the chat's name, so the
            // subtitle doesn't repeat it.
            if(chatvo!=null && chatvo.getFullName() != null && chatvo.getFullName().equals(apfullName)){

            } else {
                otherInfo = apfullName;
            }

            if(UtilString.isNotBlank(apSex)){
                otherInfo += " "+apSex;
            }

            if(UtilString.isNotBlank(apAge)){
                otherInfo += " "+apAge;
            }

            if(UtilString.isNotBlank(apMarriage)){
                otherInfo += " "+apMarriage;
            }

            if(UtilString.isNotBlank(apAge2)){
                otherInfo += " "+apAge2;
            }

            // Trimming removes the leading space left when the name was omitted.
            otherInfo = otherInfo.trim();
            otherInfoTV.setText(otherInfo);
        }catch (Exception e){

        }
    }

    /**
     * **************************************** 数据接口 *********************************************
     */

    private ChatVO getChatVO(String patientNo, String doctorNo, String accountNo) {
        // 单引号加倍，防止账号内容破坏SQL字符串
        String safePatientNo = String.valueOf(patientNo).replace("'", "''");
        String safeDoctorNo = String.valueOf(doctorNo).replace("'", "''");
        String safeAccountNo = String.valueOf(accountNo).replace("'", "''");
        // Matches either a group row for the patient number or a one-to-one row in either
        // direction between patient and doctor. The lookup is limited to this account. Only the
        // first match is used, and null is returned when nothing matches.
        List<ChatVO> list = finalDb.findAllByWhere(ChatVO.class,
                "accountNo='" + safeAccountNo + "' and ( groupNo='" + safePatientNo + "' or ( fromAccountNo ='" + safePatientNo
                        + "' and toAccountNo='" + safeDoctorNo + "') or (fromAccountNo ='" + safeDoctorNo + "' and toAccountNo='"
                        + safePatientNo + "') )");
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Does nothing when chatvo is null, so chatAvail keeps its old value. A missing avail from the
     * row becomes 0, so later numeric comparisons don't unbox null.
     */
    private void getChatAvail() {
        if (chatvo != null) {
            // 没有患者信息时按可用状态2处理
            if (patient == null) {
                chatAvail = 2;
            } else {
                chatAvail = chatvo.getAvail();
            }
            if (chatAvail == null) {
                chatAvail = 0;
            }
        }
    }

    private void initPaidStatusView() {
        chatTimerLL.setVisibility(View.GONE);
        if (chatvo != null) {
            getChatAvail();
            // Only avail values 1, 10 and 2 are handled here, and only 2 makes the timer row
            // visible.
            if (chatAvail != null && (chatAvail == 1 || chatAvail == 10 || chatAvail == 2)) {
                Integer paidStatus = chatvo.getPaidStatus();
                if (paidStatus != null) {
                    paidStatus.intValue();
                }
                if (chatAvail == 2) {
                    chatTimerLL.setVisibility(View.VISIBLE);
                }
            }
        }
        if (patientAccountNo != null) {
            patientAccountNo.equals("ananfordoctor");
        }
    }

}
