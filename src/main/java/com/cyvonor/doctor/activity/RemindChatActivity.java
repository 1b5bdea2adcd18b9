/*
 * Shows a read-only Tencent IM chat history with one peer account, whose id comes from the
 * "identify" intent extra. onCreate reads the logged-in doctor account and its cached JSON profile
 * from the "data" preferences and looks up a local chat record. initView then builds the
 * ChatAdapter over the shared messageList and starts ChatPresenter, which calls back into the
 * ChatView methods. The single-message showMessage appends live messages at the bottom, the list
 * overload prepends older history, and both record ids in msgIdMap so a message is not shown
 * twice. The send, draft and web-request callbacks have empty bodies, so the only controls are
 * back and the more button, which opens DoctorRemindListActivity.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.presentation.presenter.ChatPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.CustomMessage;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.MessageFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

/**
 * Acts as the presenter's ChatView, as a web-request callback and as the click listener for its
 * own header views.
 */
public class RemindChatActivity extends FragmentActivity implements ChatView, WebRequestUtils.CallBack<String>, View.OnClickListener {
    /**
     * 聊天界面控制器
     */
    private ChatPresenter presenter;
    /**
     * 聊天界面适配器
     */
    private ChatAdapter adapter;

    /**
     * 聊天界面消息列表
     */
    private List<Message> messageList = new ArrayList<>();
    /**
     * 聊天界面标题
     */
    private String titleStr;
    /**
     * 消息listview
     */
    private ListView listView;
    /**
     * 当前上下对象
     */
    private Context context;
    /**
     * 消息接收对象
     */
    private MyHandler handler;
    /**
     * 聊天界面类型
     */
    private int type;
    /**
     * 消息id,用于判断是否已经存在同样的消息了
     */
    private Map<String, String> msgIdMap = new HashMap<String, String>();
    /**
     * 对方账号
     */
    private String identify;
    private FinalDb finalDb;
    private SharedPreferences sharedata;
    /**
     * 当前登录的医生账号
     */
    private Doctor currDoctor;
    private Patient patient;
    private ChatVO chatvo;
    private ImageView gobackIV;
    private String doctorAccountNo;
    private RelativeLayout moreRL;
    /**
     * 聊天界面显示第一条消息
     */
    private boolean firstShow = true;

    /**
     * 当页面创建时候界面逻辑开始
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The no-title feature has to be requested before setContentView below, because Android
        // rejects window features requested after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            // Any failure while tinting the status bar is swallowed, so a device that rejects the
            // call still opens the chat.
            StatusBarUtil.setStatusBarMode(this, true, R.color.white);
        }catch(Exception e) {}
        setContentView(R.layout.activity_remind_chat);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Opens the local FinalDb database at schema version 4 with its upgrade listener;
        // getChatVO and getPatient query it, so it must exist before getChatVO runs below.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        this.doctorAccountNo = sharedata.getString("loginname", "");
        // The profile is stored under "doctor" plus the login name, so login "d01" reads key
        // "doctord01"; a missing key or malformed JSON leaves currDoctor null.
        String currDoctorStr = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!currDoctorStr.equals("")) {
            Gson gson = new Gson();
            try {
                currDoctor = gson.fromJson(currDoctorStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        this.identify = getIntent().getStringExtra("identify");
        // The peer is passed as the sender and the doctor as both receiver and owner, so the query
        // matches the conversation in either direction, but only among rows stored for this
        // doctor.
        this.chatvo = getChatVO(identify, doctorAccountNo, doctorAccountNo);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 转义SQL字符串中的单引号
     */
    private static String sqlEscape(String value) {
        // Doubling each quote keeps a value inside its SQL string literal, so O'Neil becomes
        // O''Neil; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 从本地数据库获取某个病人数据
     *
     * @return
     */
    private Patient getPatient() {
        // Returns the first local patient whose accountNo equals the peer id, or null when no row
        // matches.
        List<Patient> list = finalDb.findAllByWhere(Patient.class, "accountNo='" + sqlEscape(identify) + "'");
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }


    /**
     * 初始化页面
     */
    private void initView() {
        gobackIV = findViewById(R.id.toback);
        gobackIV.setOnClickListener(this);

        moreRL = findViewById(R.id.rl_more);
        moreRL.setOnClickListener(this);

        //聊天界面消息适配器
        String patientPic ;
        // The doctor's avatar URL is stored under "IMUserFaceUrl_" plus the account number, with
        // an empty default.
        String doctorPic = sharedata.getString("IMUserFaceUrl_"+this.doctorAccountNo, "");
        if (this.patient != null && !TextUtils.isEmpty(patient.getPic())) {
            // A picture path that contains no "http" is treated as relative and gets the image
            // host prefixed, so "/a/b.jpg" becomes the host followed by "/a/b.jpg".
            if (patient.getPic().indexOf("http") < 0) {
                patientPic = "https://image.medapp.example" + patient.getPic();
            } else {
                patientPic = patient.getPic();
            }
        } else {
            patientPic = "";
        }
        // The same prefixing applies to the doctor's picture, so an empty stored value becomes the
        // bare image host.
        if(doctorPic.indexOf("http")<0){
            doctorPic = "https://image.medapp.example" + doctorPic;
        }
        // When the prefixed value also contains the gateway host after its start, every occurrence
        // of the image host text is removed from it.
        if (doctorPic!=null && doctorPic.startsWith("https://image.medapp.example")&&doctorPic.indexOf("https://m.medapp.example") > 0) {
            doctorPic = doctorPic.replace("https://image.medapp.example", "");
        }
        adapter = new ChatAdapter(this, R.layout.item_message, messageList,doctorPic,patientPic,null,handler,null);
        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        // In normal transcript mode the list scrolls to the newest row on a data change only if
        // the bottom row was already visible.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Holds the first visible row index last reported by onScroll, so the idle check below
            // can tell whether the list rests at the top.
            private int firstItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // When scrolling stops with row 0 at the top, the presenter is asked for older
                // messages, which arrive through showMessage(List).
                if (scrollState == SCROLL_STATE_IDLE) {
                    switch (firstItem) {
                        case 0:
                            presenter.getMessage();
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.firstItem = firstVisibleItem;
            }
        });
        // The chat type defaults to 1 when the extra is missing and is passed to ChatPresenter.
        type = getIntent().getIntExtra("type", 1);

        // If the presenter cannot be built or started, the screen closes; presenter can then still
        // be null, which onDestroy checks.
        try {
            //聊天界面逻辑控制器初始化
            presenter = new ChatPresenter(this, identify, type);
            presenter.start();
            presenter.readMessages();
        } catch (Exception e) {
            try {
                finish();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Builds a WHERE clause from the three escaped account numbers and returns the first matching
     * chat record, or null.
     */
    private ChatVO getChatVO(String fromAccountNo, String toAccountNo, String accountNo) {
        fromAccountNo = sqlEscape(fromAccountNo);
        toAccountNo = sqlEscape(toAccountNo);
        accountNo = sqlEscape(accountNo);
        List<ChatVO> chtlist = finalDb.findAllByWhere(ChatVO.class, "accountNo='" + accountNo + "' and ( ( fromAccountNo ='" + fromAccountNo + "' and toAccountNo='" + toAccountNo + "')" +
                " or (fromAccountNo ='" + toAccountNo + "' and toAccountNo='" + fromAccountNo + "') )");
        if (chtlist != null && chtlist.size() > 0) {
            return chtlist.get(0);
        } else {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        //ChatPresenter解除绑定
        if (presenter != null) {
            presenter.stop();
        }
    }

    //当有新的消息时，显示消息内容
    @Override
    public void showMessage(V2TIMMessage timMessage) {
        // A null message only redraws the rows already in the list.
        if (timMessage == null){
            adapter.notifyDataSetChanged();
        }else {
            Message mMessage = MessageFactory.getMessage(timMessage);
            if (mMessage != null) {
                // The id is recorded before the type check, so a later history load skips this
                // message even when it is a custom message of a type other than VALID.
                String id = mMessage.getMessage().getMsgID();
                msgIdMap.put(id, id);
                if (mMessage instanceof CustomMessage) {
                    CustomMessage.Type type = ((CustomMessage) mMessage).getType();
                    switch (type) {
                        case VALID:
                            // setHasTime is given the previous last message so the row can compare
                            // against it; the very first message gets null.
                            if (messageList.size() == 0) {
                                mMessage.setHasTime(null);
                            } else {
                                mMessage.setHasTime(messageList.get(messageList.size() - 1).getMessage());
                            }
                            messageList.add(mMessage);
                            adapter.notifyDataSetChanged();
                            // Selecting the last row scrolls the list to the message just added.
                            listView.setSelection(adapter.getCount() - 1);
                            break;
                    }
                } else {
                    if (messageList.size() == 0) {
                        mMessage.setHasTime(null);
                    } else {
                        mMessage.setHasTime(messageList.get(messageList.size() - 1).getMessage());
                    }
                    messageList.add(mMessage);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(adapter.getCount() - 1);
                }
            }
        }
    }

    @Override
    public void showMessage(List<V2TIMMessage> msgs) {
        // Each accepted message is inserted at index 0, so the list arrives newest first: for [m3,
        // m2, m1] the screen ends up showing m1, m2, m3, and msgs.get(i + 1) is the next older
        // message that setHasTime compares with.
        for (int i = 0; i < msgs.size(); i++) {
            Message mMessage = MessageFactory.getMessage(msgs.get(i));
            if (mMessage != null) {
                // Deleted messages and custom messages of type TYPING or INVALID are never
                // displayed.
                if (msgs.get(i).getStatus() == V2TIMMessage.V2TIM_MSG_STATUS_HAS_DELETED) {
                    continue;
                }
                if (mMessage instanceof CustomMessage) {
                    CustomMessage.Type type = ((CustomMessage) mMessage).getType();
                    if (type == CustomMessage.Type.TYPING || type == CustomMessage.Type.INVALID) {
                        continue;
                    }
                }
                String id = mMessage.getMessage().getMsgID();
                // Messages whose id is already in msgIdMap, such as one appended live by the other
                // showMessage, are skipped.
                if (!msgIdMap.containsKey(id)) {
                    if (i != msgs.size() - 1) {
                        mMessage.setHasTime(msgs.get(i + 1));
                        messageList.add(0, mMessage);
                    } else {
                        mMessage.setHasTime(null);
                        messageList.add(0, mMessage);
                    }
                    msgIdMap.put(id, id);
                }
            }
        }
        adapter.notifyDataSetChanged();
        // Only the first batch jumps to the bottom; later batches of older messages do not call
        // setSelection.
        if (firstShow) {
            firstShow = false;
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    public void showDraft(String draftText) {

    }

    @Override
    public void sendText() {

    }

    @Override
    public void sendPhoto() {

    }

    @Override
    public void sendImage() {

    }

    @Override
    public void sendVideo(String videoPath) {

    }

    @Override
    public void startSendVoice() {

    }

    @Override
    public void endSendVoice() {

    }

    @Override
    public void cancelSendVoice() {

    }

    @Override
    public void sendFile() {

    }

    @Override
    public void videoAction() {

    }

    @Override
    public void clearAllMessage() {

    }

    @Override
    public void onSendMessageSuccess(V2TIMMessage message) {

    }

    @Override
    public void onSendMessageFail(int code, String desc, V2TIMMessage msg) {

    }

    @Override
    public void sending() {

    }

    @Override
    public void pullDownFinish() {

    }

    /**
     * Holds the activity weakly so messages still queued on the handler do not keep a closed
     * screen in memory.
     */
    static class MyHandler extends Handler {

        WeakReference<RemindChatActivity> mActivity;

        MyHandler(RemindChatActivity activity) {
            mActivity = new WeakReference<RemindChatActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            RemindChatActivity theActivity = mActivity.get();
            // Returns early once the activity has been garbage-collected.
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {

            }
        }
    }

    @Override
    public void onSuccess(String requestUrl, String response) {

    }

    @Override
    public void onFailure(String url) {

    }

    @Override
    public void onLoading(long total, long current) {

    }


    @Override
    public void onClick(View view) {
        // Back closes the chat; the more area opens DoctorRemindListActivity on top of it.
        switch (view.getId()) {

            case R.id.toback:
                finish();
                break;
            case R.id.rl_more:
                Intent intent = new Intent();
                intent.setClass(context, DoctorRemindListActivity.class);
                startActivity(intent);
                break;

        }

    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (newConfig.fontScale != 1) {
            // 非默认值
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }
}
