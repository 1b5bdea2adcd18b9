/*
 * Shows one doctor–patient chat history as a paged, searchable list. From it the doctor can copy
 * or delete messages, flag the conversation for later handling and open related records. Each
 * network call runs on its own background thread and reports back through MyHandler with a numeric
 * message code, so all list and view changes happen on the main thread. A loaded page fills the
 * shared recordList, which RewardAdapter renders directly; message 2 then makes updateListView
 * sort the list by time and mark which rows show an avatar. Every history request carries an
 * increasing sequence number, and only the reply to the newest request is applied.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.ChatRecordV2;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.utils.TimeUtil;
import com.tencent.qcloud.ui.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatHistoryActivity extends BaseActivity {
    private RewardAdapter adapter;
    @ViewInject(id = R.id.bottom_ll)
    private LinearLayout bottomLL;
    @ViewInject(id = R.id.bottom_ll2)
    private LinearLayout bottomLL2;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(click = "click", id = R.id.tv_chats)
    private TextView chatsTV;
    private ChatVO chatvo;
    private Context context;
    private ActualPatient currentActualPatient;
    @ViewInject(click = "click", id = R.id.tv_diagnosis)
    private TextView diagnosisTV;
    @ViewInject(click = "click", id = R.id.tv_diagnosis2)
    private TextView diagnosisTV2;
    private Doctor doctor;
    private String doctorAccountNo;
    private String doctorPic;
    private DialogSelect existDialog;//询问稍后处理的会话是否已处理的对话框
    private FinalDb finalDb;
    private String groupName;
    private String groupNo;
    private String groupType;
    @ViewInject(click = "click", id = R.id.tv_handle_later)
    private TextView handleLaterTV;
    private ChatHistoryActivity.MyHandler handler;
    private boolean isLoading;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    private String msgKey;
    private ClipboardManager myClipboard;
    private int pageNumber;
    private int pageSize;
    private Patient patient;
    private String patientAccountNo;
    @ViewInject(click = "click", id = R.id.tv_pic)
    private TextView picTV;
    @ViewInject(click = "click", id = R.id.tv_record)
    private TextView recordTV;
    @ViewInject(click = "click", id = R.id.tv_record2)
    private TextView recordTV2;
    private PullToRefreshListView rewardsLV;
    private SharedPreferences sharedata;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    private int totalCount;
    private TextWatcher searchWatcher;
    /**
     * Backing list shared by reference with RewardAdapter, so every change here must be followed
     * by notifyDataSetChanged on the main thread; it is re-sorted into ascending msgTime order
     * after each page is added.
     */
    private List<ChatRecordV2> recordList = new ArrayList<>();
    /**
     * Page count from the last successful load; a pull-down requests more only while myPageNumber
     * stays within it. It starts at 0, so a pull-down before the first reply only closes the
     * refresh indicator.
     */
    private int totalPages = 0;
    /**
     * 1-based page for the next request; setting it back to 1 makes afterLoadDataSuccess clear the
     * list before adding the reply's records.
     */
    private int myPageNumber = 1;
    private int refreshMode = 1;//刷新模式
    /**
     * Stored trimmed and upper-cased, and sent as the content filter of every history request,
     * including page requests made by pulling.
     */
    private String searchKeyword = "";//搜索框输入的字符串
    /**
     * Incremented on the main thread each time a loadChatRecordThread is built; MyHandler compares
     * a reply's arg1 with it, so with requests 1, 2 and 3 in flight only the reply tagged 3 is
     * parsed.
     */
    private int requestSeq = 0;// 当前列表请求序号
    /**
     * Null means the conversation is not flagged for later handling and 1 means it is; filled from
     * the server's ChatVO and changed by gotoHandleLater before its request is sent.
     */
    private Integer handleLater=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_history);
        this.context = this;
        handler = new ChatHistoryActivity.MyHandler(this);
        // RewardAdapter opens the same database name and version, so both read the same cached
        // Patient and Doctor rows.
        this.finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        this.sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        this.doctorAccountNo = this.sharedata.getString("loginname", "");//医生账号设置为全局变量
        this.myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The logged-in doctor's profile is cached as JSON under a key built from the account
        // number. A malformed value leaves doctor and doctorPic null, which hides the delete menu
        // item and leaves the doctor's own rows without an avatar.
        String doctorInfo = this.sharedata.getString("doctor" + this.doctorAccountNo, "");
        if (!doctorInfo.equals("")) {
            Gson gson = new Gson();
            try {
                this.doctor = gson.fromJson(doctorInfo, Doctor.class);
                this.doctorPic = this.doctor.getPic();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        this.patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        // Defaulted to empty so later queries and request maps never carry a null patient account.
        if (this.patientAccountNo == null) {
            this.patientAccountNo = "";
        }
        //获取到病人信息，如果没有，则主动访问后台接口获取
        this.patient = getPatient();
        // When the patient isn't cached, the background thread fetches, stores and assigns it;
        // until then the record and prescription buttons do nothing.
        if (this.patient == null) {
            new ChatHistoryActivity.loadPatientThread().start();
        }
        this.groupType = getIntent().getStringExtra("groupType");
        this.groupName = getIntent().getStringExtra("groupName");
        this.groupNo = getIntent().getStringExtra("groupNo");
        this.adapter = new ChatHistoryActivity.RewardAdapter(this.recordList);
        this.rewardsLV = ((PullToRefreshListView) findViewById(R.id.lv_my_education));
        this.rewardsLV.setAdapter(this.adapter);
        // Normal transcript mode scrolls to the newest row when data changes while the end of the
        // list is already visible.
        rewardsLV.getRefreshableView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        this.rewardsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    // The refreshable list puts a header row at position 0, so adapter position 1
                    // is recordList index 0. Any failure here, such as a null message type, is
                    // caught and only logged.
                    ChatRecordV2 chatRecord = ChatHistoryActivity.this.recordList.get(position - 1);
                    // Image rows open the picture screen at that file. Other rows open a
                    // prescription when is_prescription is 1, or a medicine inquiry when the
                    // business type is MedicineInquiry, and otherwise do nothing.
                    if (chatRecord.getMsgType().equals("img")) {
                        String fileUrl = chatRecord.getFileUrl();
                        if (UtilString.isNotBlank(fileUrl)) {
                            Intent intent = new Intent();
                            intent.setClass((Activity) ChatHistoryActivity.this.context, DoctorPatientPicturesActivity.class);
                            intent.putExtra("patientAccountNo", ChatHistoryActivity.this.patientAccountNo);
                            intent.putExtra("picPath", fileUrl);
                            ChatHistoryActivity.this.context.startActivity(intent);
                        }
                    } else {
                        if (chatRecord.getIsPrescription() != null && chatRecord.getIsPrescription() == 1) {
                            ChatHistoryActivity.this.gotoPrescriptionDetail(ChatHistoryActivity.this.context, "" + chatRecord.getPatientPrescriptionId(),chatRecord.getOrderNo(),chatRecord.getDrugType(), "", chatRecord.getMsgId());
                        }
                        else {
                            String businessType = chatRecord.getBusinessType();
                            if (businessType != null && businessType.equals("MedicineInquiry")) {
                                ChatHistoryActivity.this.gotoMedicineInquiryDetail(ChatHistoryActivity.this.context, chatRecord.getMedicalRecordId(), chatRecord.getOrderNo(), "");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // BOTH lets the user pull from the top to fetch further pages and pull from the bottom to
        // reload page 1.
        this.rewardsLV.setMode(PullToRefreshBase.Mode.BOTH);
        this.rewardsLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down asks for the next page. Example: with totalPages 3 and pages 1 and
                // 2 loaded, this fetches page 3; a further pull moves myPageNumber to 4, past the
                // end, so no request is made.
                ChatHistoryActivity.this.myPageNumber = ChatHistoryActivity.this.myPageNumber + 1;
                ChatHistoryActivity.this.refreshMode = 2;
                if (ChatHistoryActivity.this.myPageNumber <= ChatHistoryActivity.this.totalPages) {
                    ChatHistoryActivity.this.isLoading = true;
                    ChatHistoryActivity.this.loadChatHistory();
                    return;
                }
                // When there is nothing left to fetch, message 4 ends the refresh state one second
                // later.
                ChatHistoryActivity.this.rewardsLV.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatHistoryActivity.this.handler.sendEmptyMessage(4);
                    }
                }, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up resets to page 1, so the reply replaces the list instead of appending to
                // it.
                ChatHistoryActivity.this.myPageNumber = 1;
                ChatHistoryActivity.this.refreshMode = 2;
                ChatHistoryActivity.this.loadChatHistory();
            }
        });
        //注册上下文菜单
        registerForContextMenu(this.rewardsLV.getRefreshableView());
        initSearchView();
        // The first page and the ChatVO (handle-later flag and actual patient) load in parallel.
        // Their replies touch different state, so they may arrive in either order.
        loadChatHistory();
        new ChatHistoryActivity.loadChatVOThread().start();
        // Assistants see bottom_ll, and opening the screen also sends the read-status update;
        // everyone else sees bottom_ll2.
        if (isAssistant()) {
            this.bottomLL2.setVisibility(View.GONE);
            this.bottomLL.setVisibility(View.VISIBLE);
            new ChatHistoryActivity.updateUnreadThread().start();
        } else {
            this.bottomLL.setVisibility(View.GONE);
            this.bottomLL2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Item 1 copies and is always offered; item 2 deletes and is added only when the cached doctor
     * profile has deleteRecord equal to 1.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.add(0, 1, 0, "复制");
        if ((this.doctor != null)
                && (this.doctor.getDeleteRecord() != null)
                && (this.doctor.getDeleteRecord() == 1)) {
            menu.add(0, 2, 0, "删除");
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Same header offset as the click handler: menu position 1 is recordList index 0.
        ChatRecordV2 chatRecord = this.recordList.get(-1 + menuInfo.position);

        switch (item.getItemId()) {
            default:
                break;
            case 1:
                // Copies the record's content field as plain text, whatever the message type.
                ClipData myClip = ClipData.newPlainText("text", chatRecord.getContent());
                this.myClipboard.setPrimaryClip(myClip);
                Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // The key is kept in a field because the delete thread sends it and
                // afterDeleteImgSuccess later removes the row that carries it.
                this.msgKey = chatRecord.getMsgKey();
                new delChatRecorsThread().start();
        }

        return super.onContextItemSelected(item);
    }

    protected void onResume() {
        // Assistants reload page 1 on every resume. At first launch this follows onCreate's own
        // load, and the sequence check keeps only the later reply.
        if (isAssistant()) {
            myPageNumber = 1;
            loadChatHistory();
        }
        super.onResume();
    }

    // 转义拼接进查询条件的字符串中的单引号
    private static String sqlEscape(String value) {
        // Doubling each quote keeps the value inside its SQL literal, so a'b becomes a''b. Null
        // stays null, and string concatenation then writes it as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    private Patient getPatient() {
        // Returns the first cached Patient whose accountNo equals patientAccountNo, or null when
        // none is stored.
        List<Patient> patients = finalDb.findAllByWhere(Patient.class, "accountNo='" + sqlEscape(this.patientAccountNo) + "'");
        if ((patients != null) && (patients.size() > 0)) {
            return patients.get(0);
        }
        return null;
    }

    private void loadChatHistory() {
        // Each call starts a new thread; building it advances requestSeq, which makes any earlier
        // request still in flight stale.
        new loadChatRecordThread().start();
    }

    public void click(View view) {
        switch (view.getId()) {
            default:
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.tv_chats:
                gotoChat();
                break;
            case R.id.tv_diagnosis:
                gotoDiagnosisRecord();
                break;
            case R.id.tv_diagnosis2:
                gotoDiagnosisRecord();
                break;
            case R.id.tv_handle_later:
                gotoHandleLater();
                break;
            case R.id.tv_pic:
                // Passes an empty picPath, whereas a tapped image row passes its file URL.
                Intent intent = new Intent();
                intent.setClass((Activity) this.context, DoctorPatientPicturesActivity.class);
                intent.putExtra("patientAccountNo", this.patientAccountNo);
                intent.putExtra("picPath", "");
                this.context.startActivity(intent);
                break;
            case R.id.tv_record:
                gotoPatientRecord();
                break;
            case R.id.tv_record2:
                gotoPatientPrescription();
                break;
        }
    }

    private void gotoPatientPrescription() {
        // Does nothing until the patient is known, either from the local cache or from
        // loadPatientThread; null group fields are sent as empty strings.
        if (this.patient != null) {
            Intent intent = new Intent();
            intent.putExtra("doctorAccountNo", this.doctorAccountNo);
            intent.putExtra("patientAccountNo", this.patient.getAccountNo());
            intent.putExtra("userId", this.patient.getAccountNo());
            intent.putExtra("guest", "" + this.patient.getGuest());
            intent.setClass(this.context, PatientPrescribeActivity.class);
            intent.putExtra("isShow", false);
            String tempGroupNo = this.groupNo;
            if (tempGroupNo == null) {
                tempGroupNo = "";
            }
            intent.putExtra("groupNo", tempGroupNo);
            String tempGroupType = this.groupType;
            if (tempGroupType == null) {
                tempGroupType = "";
            }
            intent.putExtra("groupType", tempGroupType);
            startActivity(intent);
        }
    }

    private void gotoPatientRecord() {
        // Same extras as gotoPatientPrescription, but opens PatientRecordActivity.
        if (this.patient != null) {
            Intent intent = new Intent();
            intent.putExtra("doctorAccountNo", this.doctorAccountNo);
            intent.putExtra("patientAccountNo", this.patient.getAccountNo());
            intent.putExtra("userId", this.patient.getAccountNo());
            intent.putExtra("guest", "" + this.patient.getGuest());
            intent.setClass(this.context, PatientRecordActivity.class);
            intent.putExtra("isShow", false);
            String tempGroupNo = this.groupNo;
            if (tempGroupNo == null) {
                tempGroupNo = "";
            }
            intent.putExtra("groupNo", tempGroupNo);
            String tempGroupType = this.groupType;
            if (tempGroupType == null) {
                tempGroupType = "";
            }
            intent.putExtra("groupType", tempGroupType);
            startActivity(intent);
        }
    }

    private void gotoChat() {
        Intent intent = new Intent();
        intent.setClass(this.context, AssistantMsgEditActivity.class);
        intent.putExtra("patientAccountNo", this.patientAccountNo);
        // groupNo is added only when it has non-blank text; otherwise the target receives no
        // groupNo extra at all.
        if (UtilString.isNotBlank(groupNo)) {
            intent.putExtra("groupNo", groupNo);
        }
        startActivity(intent);
    }

    private void gotoHandleLater() {
        // Works as a toggle. When the conversation is already flagged, a confirmation dialog runs
        // and a confirm clears the flag; otherwise the flag is set at once. handleLater is always
        // changed before the thread starts, because the thread reads it to decide whether to send
        // handleLater=1.
        if (handleLater!=null&&handleLater==1){
            existDialog = new DialogSelect(this.context, "您已设置会话稍后处理。\n是否已经处理过了？", "提示", "是", "否", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int vId = v.getId();
                    // Cancel only closes the dialog, leaving the flag set and sending nothing.
                    if (vId == R.id.rl_cancel) {
                        existDialog.dismiss();
                    } else if (vId == R.id.rl_confirm) {
                        existDialog.dismiss();
                        //设置已经处理
                        handleLater=null;
                        new doctorHandleLaterThread().start();
                    }
                }
            });
            existDialog.show();
        } else {
            handleLater=1;
            new doctorHandleLaterThread().start();
        }
    }

    private void gotoDiagnosisRecord() {
        Intent intent = new Intent();
        intent.setClass(this.context, DiagnosisRecordActivity.class);
        intent.putExtra("patientAccountNo", this.patientAccountNo);
        intent.putExtra("currentActualPatient",this.currentActualPatient);
        // currentActualPatient stays null until a ChatVO reply has arrived with an actualPatient
        // object.
        if (UtilString.isNotBlank(groupNo)) {
            intent.putExtra("groupNo", groupNo);
        }
        startActivity(intent);
    }

    private void refreshListView() {
        this.rewardsLV.setVisibility(View.VISIBLE);
        this.myPageNumber = 1;
        this.recordList.clear();
        loadChatHistory();
    }

    /**
     * Handles message 10, the server's reply to a delete request.
     */
    private void afterDeleteImgSuccess(String resultJsonStr) {
        String errorMsg;
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            errorMsg = jsonObject.getString("errorMsg");
            // On ACK the list is rebuilt without the record whose msgKey matches the deleted key.
            // If that empties the list, page 1 is requested again to refill it.
            if (errorCode.equals("ACK")) {
                List<ChatRecordV2> tempList = new ArrayList<>();
                for (int i = 0; i < recordList.size(); i++) {
                    ChatRecordV2 chatRecord = recordList.get(i);
                    if (!chatRecord.getMsgKey().equals(msgKey)) {
                        tempList.add(chatRecord);
                    }
                }
                this.recordList.clear();
                this.recordList.addAll(tempList);
                adapter.notifyDataSetChanged();
                if (this.recordList.size() == 0) {
                    myPageNumber = 1;
                    loadChatHistory();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorMsg = "删除失败，请稍后重试";
        }
        // The toast shows the server's errorMsg for every reply code, ACK included; only a parse
        // failure substitutes the local failure text.
        Toast.makeText(ChatHistoryActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles message 6 from loadChatVOThread. The handle-later flag sets the button colour,
     * orange when flagged and green otherwise. An actualPatient object, when present, becomes
     * currentActualPatient for the diagnosis screen.
     */
    private void handleChatVO(Message msg) {
        if (msg == null) {
        } else {
            String chatVoStr = msg.getData().getString("chatVoStr");
            if (Util.isEmpty(chatVoStr)) {
                return;
            }
            Log.e("聊天====", chatVoStr);
            try {
                JSONObject jsonObject ;
                if (!Util.isEmpty(chatVoStr)) {
                    jsonObject = new JSONObject(chatVoStr);
                    Gson gson = new Gson();
                    // Gson reads the flag from the same text that was parsed as a JSONObject
                    // above; the JSONObject is still needed to extract actualPatient.
                    ChatVO chatVO = gson.fromJson(chatVoStr, ChatVO.class);
                    if (chatVO != null) {
                        handleLater=chatVO.getHandleLater();
                        if (handleLater!=null&&handleLater==1) {
                            this.handleLaterTV.setTextColor(context.getResources().getColor(R.color.orange_balance));
                        } else {
                            this.handleLaterTV.setTextColor(context.getResources().getColor(R.color.green_default));
                        }
                          if(jsonObject.has("actualPatient")){
                            JSONObject actualPatientJson = jsonObject.getJSONObject("actualPatient");
                            currentActualPatient = gson.fromJson(actualPatientJson.toString(), ActualPatient.class);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles message 5 once MyHandler has confirmed it answers the newest request.
     */
    private void afterLoadDataSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            String errorMessage = "";
            if ((errorCode != null) && (errorCode.equals("ACK"))) {
                // A missing required key, here or in the loop below, throws into the silent catch
                // at the end, which drops the rest of the reply without a message.
                this.totalPages = jsonObject.getInt("totalPages");
                // Page 1 replaces the list; later pages are appended, and updateListView then puts
                // everything in time order.
                if (myPageNumber == 1) {
                    this.recordList.clear();
                    this.adapter.notifyDataSetChanged();
                }
                JSONArray jsonArray = jsonObject.getJSONArray("chatRecords");
                // An empty page is not an error: message 4 only ends the pull-to-refresh.
                if ((jsonArray == null) || (jsonArray.length() <= 0)) {
                    this.handler.sendEmptyMessage(4);
                    return;
                }
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject tempJson = jsonArray.getJSONObject(j);
                    // These five keys are required in every record; msgTime is read as a long
                    // timestamp, which updateListView sorts by.
                    String fromAccountNo=tempJson.getString("fromAccountNo");
                    String fromAccountType = tempJson.getString("fromAccountType");
                    String fromUserName = tempJson.getString("fromUserName");
                    String fromUserPic = "";
                    String msgType = tempJson.getString("msgType");
                    String content = tempJson.getString("content");
                    Long msgTime = tempJson.getLong("msgTime");
                    String oriMsg = "";
                    String fileUrl = "";
                    String businessType = "";
                    String medicalRecordId = "";
                    String orderNo = "";
                    ChatRecordV2 tempRecord = new ChatRecordV2();
                    // oriMsg is the raw message JSON. An inquiry-sheet message shows the Desc of
                    // its first body element instead of content. Other messages may supply image,
                    // business, prescription and assistant fields from MsgBody[0].MsgContent.Ext.
                    if (tempJson.has("oriMsg")) {
                        oriMsg = tempJson.getString("oriMsg");
                        if (oriMsg != null) {
                            if (oriMsg.indexOf("InquirySheet") >= 0) {
                                content = getChiefCompain(oriMsg);
                            } else {
                                // A parse failure here is swallowed, so a record with a malformed
                                // oriMsg keeps its top-level fields and empty extras.
                                try {
                                    JSONObject oriJson = new JSONObject(oriMsg);
                                    tempRecord.setMsgId(JsonUtil.getJsonStr(oriJson, "MsgId"));
                                    if (oriJson.has("MsgBody")) {
                                        JSONArray msgBodyJsonArray = oriJson.getJSONArray("MsgBody");
                                        JSONObject msgBodyJson = msgBodyJsonArray.getJSONObject(0);
                                        JSONObject msgContentJson = msgBodyJson.getJSONObject("MsgContent");
                                        JSONObject jsonExt = msgContentJson.getJSONObject("Ext");
                                        // 医助代发的消息，显示医助的账号、名字和头像
                                        if ((oriMsg.indexOf("assAccountNo") >= 0 || oriMsg.indexOf("answerByImage") >= 0)
                                                && jsonExt.has("assAccountNo")) {
                                            // The record is then shown as sent by the assistant:
                                            // account, name with the 医助 prefix and picture come
                                            // from Ext. The sender type becomes doctor, so the
                                            // adapter does not treat it as a patient message.
                                            fromAccountNo = jsonExt.getString("assAccountNo");
                                            fromUserName = jsonExt.getString("assName");
                                            fromUserPic = jsonExt.getString("assPic");
                                            fromAccountType = "doctor";
                                            fromUserName = "医助" + fromUserName;
                                        }
                                        // An imageUrl in Ext turns the record into an image row,
                                        // whatever the top-level msgType says.
                                        if (jsonExt.has("imageUrl")) {
                                            fileUrl = jsonExt.getString("imageUrl");
                                            msgType = "img";
                                        }
                                        if (jsonExt.has("businessType")) {
                                            businessType = jsonExt.getString("businessType");
                                        }
                                        if (jsonExt.has("medicalRecordId")) {
                                            medicalRecordId = jsonExt.getString("medicalRecordId");
                                        }
                                        if (jsonExt.has("orderNo")) {
                                            orderNo = jsonExt.getString("orderNo");
                                        }
                                        // Prescription data from Ext; is_prescription equal to 1
                                        // later makes the row open a prescription and show red
                                        // text.
                                        tempRecord.setIsPrescription(JsonUtil.getJsonInt(jsonExt,"is_prescription"));
                                        tempRecord.setPatientPrescriptionId(JsonUtil.getJsonLong(jsonExt,"patientPrescriptionId"));
                                        tempRecord.setProcessingWay(JsonUtil.getJsonInt(jsonExt,"processingWay"));
                                        tempRecord.setDrugType(JsonUtil.getJsonStr(jsonExt,"drugType"));
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    // The top-level fileUrl is used only when Ext supplied no image URL.
                    if (tempJson.has("fileUrl") && StringUtils.isBlank(fileUrl)) {
                        fileUrl = tempJson.getString("fileUrl");
                    }
                    tempRecord.setFromAccountNo(fromAccountNo);
                    tempRecord.setFromAccountType(fromAccountType);
                    tempRecord.setFromUserName(fromUserName);
                    tempRecord.setFromUserPic(fromUserPic);
                    tempRecord.setMsgType(msgType);
                    tempRecord.setMsgTime(msgTime);
                    tempRecord.setContent(content);
                    tempRecord.setOriMsg(oriMsg);
                    tempRecord.setFileUrl(fileUrl);
                    // msgKey is the identifier later sent to delete this record and used to remove
                    // it from the list.
                    tempRecord.setMsgKey(JsonUtil.getJsonStr(tempJson, "msgKey"));
                    tempRecord.setBusinessType(businessType);
                    tempRecord.setMedicalRecordId(medicalRecordId);
                    tempRecord.setOrderNo(orderNo);
                    this.recordList.add(tempRecord);
                }

                // Message 2 ends the refresh and re-sorts the whole list, so records from several
                // pages end up in one time order.
                this.adapter.notifyDataSetChanged();
                this.handler.sendEmptyMessage(2);
            } else {
                // A non-ACK reply shows the server's message text through message 3; an empty
                // message shows nothing.
                errorMessage = jsonObject.getString("message");
            }
            if (!TextUtils.isEmpty(errorMessage)) {
                Message msg = this.handler.obtainMessage(3);
                msg.getData().putString("errorMsg", errorMessage);
                this.handler.sendMessage(msg);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the inquiry detail only when a medical record id is present; the row click always
     * passes the diagnosis as an empty string.
     */
    private void gotoMedicineInquiryDetail(Context context, String medicalRecordId, String orderNo, String diagnosis) {
        if (TextUtils.isEmpty(medicalRecordId)) {
        } else {
            Intent intent = new Intent(context, MedicineInquiryDetailActivity.class);
            intent.putExtra("medicalRecordId", medicalRecordId);
            intent.putExtra("orderNo", orderNo);
            intent.putExtra("patientAccountNo", patientAccountNo);
            intent.putExtra("diagnosis", diagnosis);
            context.startActivity(intent);
        }
    }

    /**
     * Returns the Desc of the first MsgBody element's MsgContent, or an empty string when the JSON
     * has no MsgBody or fails to parse.
     */
    private String getChiefCompain(String oriMsg) {
        String chief = "";
        try {
            JSONObject jsonObject = new JSONObject(oriMsg);
            if (jsonObject.has("MsgBody")) {
                JSONArray jsonArray = jsonObject.getJSONArray("MsgBody");
                JSONObject jsonObject2 = jsonArray.getJSONObject(0);
                JSONObject jsonObject3 = jsonObject2.getJSONObject("MsgContent");
                chief = jsonObject3.getString("Desc");
            }
        } catch (Exception e) {
        }
        return chief;
    }

    private void closeHistoryLoading() {
        this.rewardsLV.onRefreshComplete();
    }

    /**
     * Ends the pull-to-refresh indicator; MyHandler calls it for messages 2 and 4.
     */
    private void closeLoading() {
        this.rewardsLV.onRefreshComplete();
    }

    private void updateListView() {
        // Sorts ascending by msgTime, so the oldest message sits at the top and the newest at the
        // bottom.
        Collections.sort(this.recordList, new Comparator<ChatRecordV2>() {
            @Override
            public int compare(ChatRecordV2 o1, ChatRecordV2 o2) {
                if (o1.getMsgTime() > o2.getMsgTime()) {
                    return 1;
                } else if (o1.getMsgTime() < o2.getMsgTime()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        ChatRecordV2 chatRecordV2;
        String preAccountNo = "";
        // Only the first of a run of consecutive messages from one account shows an avatar:
        // senders A, A, B, A give flags 1, 0, 1, 1. Runs are tracked by account number, not by
        // name or sender type.
        for (int i = 0; i < this.recordList.size(); i++) {
            chatRecordV2 = this.recordList.get(i);
            if (chatRecordV2.getFromAccountNo().equals(preAccountNo)) {
                chatRecordV2.setShowHeadePic(0);
            } else {
                chatRecordV2.setShowHeadePic(1);
                preAccountNo = chatRecordV2.getFromAccountNo();
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Dismisses the handle-later dialog so it isn't left attached to a finishing window.
     */
    protected void onDestroy() {
        if (this.existDialog != null) {
            this.existDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initSearchView() {
        this.searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit recomputes the keyword. Example: typing " ab" gives AB, which starts
                // a page-1 search.
                ChatHistoryActivity.this.searchKeyword = s.toString().trim().toUpperCase();
                // an empty keyword reloads the whole history, a keyword of two or more letters searches
                if (ChatHistoryActivity.this.searchKeyword.length() == 0 || ChatHistoryActivity.this.searchKeyword.length() > 1) {
                    // A single-letter keyword updates searchKeyword but starts no request here; a
                    // later pull still sends it.
                    myPageNumber = 1;
                    loadChatHistory();
                }
            }
        };
        this.mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The cancel button shows only while the field has focus. The hint is empty while
                // focused and reads 搜索 otherwise, both at 14 dip.
                if (hasFocus) {
                    ChatHistoryActivity.this.cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    ChatHistoryActivity.this.cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        this.mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean res = false;
                // The search key only hides the keyboard, because the text watcher has already
                // started the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ChatHistoryActivity.this.cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    res = true;
                }
                return res;
            }
        });
        this.mSearchET.addTextChangedListener(this.searchWatcher);
        this.cancelSearchTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatHistoryActivity.this.cancelSearch();
            }
        });
    }

    /**
     * When the field had text, setText fires the watcher, which already requests page 1 with an
     * empty keyword. The request made below then supersedes it through requestSeq, so only its
     * reply is applied.
     */
    private void cancelSearch() {
        hideSoftKeyboard();
        this.mSearchET.setText("");
        this.searchKeyword = "";
        this.mSearchET.clearFocus();
        hideSoftKeyboard();
        myPageNumber = 1;
        loadChatHistory();
    }

    /**
     * Hides the keyboard for the window of the decor view, whichever view holds focus.
     */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(ChatHistoryActivity.this.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Handles message 40. The flag was already changed before the request, so an ACK here only
     * shows the toast, updates any held ChatVO and recolours the button from the current
     * handleLater.
     */
    private void afterSetHandleLater(String resultJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");
            if (errorCode.equals("ACK")) {
                Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show();
                // When a ChatVO is held, its flag is updated and written to the local database
                // through saveChatVO.
                if (this.chatvo!=null){
                    this.chatvo.setHandleLater(handleLater);
                    saveChatVO(this.chatvo);
                }
                if (handleLater!=null&&handleLater==1) {
                    this.handleLaterTV.setTextColor(context.getResources().getColor(R.color.orange_balance));

                } else {
                    this.handleLaterTV.setTextColor(context.getResources().getColor(R.color.green_default));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes any cached row for this doctor and chat id before saving, so repeated saves leave a
     * single row.
     */
    private void saveChatVO(ChatVO chatTemp) {
        finalDb.deleteByWhere(ChatVO.class, "accountNo='" + sqlEscape(this.doctorAccountNo) + "' and chatId=" + chatTemp.getChatId());
        finalDb.save(chatTemp);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Renders the activity's own recordList instance and looks up avatars in the local database on
     * every getView call.
     */
    private class RewardAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private String latestAccountNo = "";
        private List<ChatRecordV2> mList;
        private ImageDownLoader mImageDownLoader;
        private FinalDb finalDb;//数据库 finalDb: 开源项目，androidfinal。

        RewardAdapter(List<ChatRecordV2> adList) {
            this.inflater = LayoutInflater.from(ChatHistoryActivity.this.context);
            this.mList = adList;
            this.mImageDownLoader = new ImageDownLoader(ChatHistoryActivity.this.context);
            // Opens the same database as the activity for patient and doctor lookups.
            this.finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        }

        public int getCount() {
            return this.mList != null ? this.mList.size() : 0;
        }

        public ChatRecordV2 getItem(int position) {
            return this.mList.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Uses the ViewHolder pattern: a recycled row reuses the holder stored in its tag instead
         * of calling findViewById again.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.item_chat_history, null);
                vh = new ViewHolder();
                vh.tvName = convertView.findViewById(R.id.name);
                vh.avatar = convertView.findViewById(R.id.avatar);
                vh.lastMessage = convertView.findViewById(R.id.last_message_tv);
                vh.leftMessageRL = convertView.findViewById(R.id.iv_image);
                vh.time = convertView.findViewById(R.id.message_time);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();

            }
            ChatRecordV2 chatRecord = this.mList.get(position);
            //名字，头像
            String name = chatRecord.getFromUserName();
            String pic = "";
            // The sender decides name, avatar and text colour. Patients get their cached picture
            // and green text, and the logged-in doctor gets doctorPic and gray text. Any other
            // account is shown as an assistant: 医助 appended to the name, a cached doctor picture
            // or else the record's own picture, and red text.
            if (chatRecord.getFromAccountType().equals("patient")) {
                Patient patient = getPatient(chatRecord.getFromAccountNo());
                if (patient != null) {
                    pic = patient.getPic();
                }
                vh.lastMessage.setTextColor(context.getResources().getColor(R.color.green_default));
            } else if (chatRecord.getFromAccountNo().equals(doctorAccountNo)) {
                pic = doctorPic;
                vh.lastMessage.setTextColor(context.getResources().getColor(R.color.gray4));
            } else {
                name += "医助";
                Doctor doctor = getLocalDoctor(chatRecord.getFromAccountNo());
                if (doctor != null) {
                    pic = doctor.getPic();
                } else {
                    pic = chatRecord.getFromUserPic();
                }
                vh.lastMessage.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
            }
            vh.tvName.setText(name);
            vh.avatar.setVisibility(View.VISIBLE);


            // Without a picture no load is started, so the avatar keeps whatever the view already
            // shows.
            if (pic != null && !pic.equals("")) {
                String picUrl = MyApplication.getInstance().parseAnanUrl(pic);
                Glide.with(ChatHistoryActivity.this.context).load(picUrl).thumbnail(0.25f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.icon_man).into(vh.avatar);
            }
            // Visibility follows updateListView's flag; a null flag hides the avatar.
            if (chatRecord.getShowHeadePic() != null && chatRecord.getShowHeadePic() == 1) {
                vh.avatar.setVisibility(View.VISIBLE);
            } else {
                vh.avatar.setVisibility(View.GONE);
            }
            String fromUserName = chatRecord.getFromUserName();
            // Image rows hide the text and put a fresh thumbnail into the container; text rows
            // hide the container. Prescription text turns red, replacing the sender colour.
            if ("img".equals(chatRecord.getMsgType())) {
                vh.lastMessage.setText("");
                vh.lastMessage.setVisibility(View.GONE);
                vh.leftMessageRL.setVisibility(View.VISIBLE);
                vh.leftMessageRL.removeAllViews();
                showThumbByGlide(ChatHistoryActivity.this.context, vh.leftMessageRL, chatRecord.getFileUrl());
            } else {
                if (chatRecord.getIsPrescription() != null && chatRecord.getIsPrescription() == 1) {
                    vh.lastMessage.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                }
                vh.leftMessageRL.setVisibility(View.GONE);
                vh.lastMessage.setVisibility(View.VISIBLE);
                vh.lastMessage.setText(chatRecord.getContent());
            }
            vh.time.setText(TimeUtil.getTimeStrV2(chatRecord.getMsgTime()));
            // Large font is a per-doctor preference applied only when the stored value is 1. Sizes
            // are in points: 16 for message and time, 18 for the name.
            if (sharedata.getInt("show_big_font_" + doctorAccountNo, 0) == 1) {
                vh.lastMessage.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16.0f);
                vh.time.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16.0f);
                vh.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18.0f);
            }
            return convertView;
        }

        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Returns the first cached Patient for the account, or null.
         */
        private Patient getPatient(String accountNo) {
            List<Patient> patients = this.finalDb.findAllByWhere(Patient.class, "accountNo='" + sqlEscape(accountNo) + "'");
            if ((patients != null) && (patients.size() > 0)) {
                return patients.get(0);
            }
            return null;
        }

        /**
         * Returns the first cached Doctor for the account; a query error is logged and gives null.
         */
        private Doctor getLocalDoctor(String accountNo) {
            try {
                List doctors = this.finalDb.findAllByWhere(Doctor.class, "accountNo = '" + sqlEscape(accountNo) + "'");
                if ((doctors != null) && (doctors.size() > 0))
                    return (Doctor) doctors.get(0);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        public class ViewHolder {
            public CircleImageView avatar;
            public TextView lastMessage;
            public RelativeLayout leftMessageRL;
            public TextView time;
            public TextView tvName;
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages don't keep a finished activity
     * alive. Messages that arrive after the activity is collected are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<ChatHistoryActivity> mActivity;

        MyHandler(ChatHistoryActivity activity) {
            mActivity = new WeakReference<ChatHistoryActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ChatHistoryActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // 收到消息，先关闭加载对话框
            activity.hideLoadingDialog();
            // Codes: 1 update toast, 2 page loaded, 3 error toast, 4 end refresh, 5 history reply,
            // 6 ChatVO reply, 10 delete reply, 40 handle-later reply.
            switch (msg.what) {
                case 1:
                    Toast.makeText(activity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    activity.handleChatVO(msg);
                    break;
                case 2:
                    activity.closeLoading();
                    activity.updateListView();
                    break;
                case 3:
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    activity.closeLoading();
                    break;
                case 5:
                    // a reply to an older request (another keyword or page) is dropped
                    if (msg.arg1 == activity.requestSeq) {
                        activity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));
                    }
                    break;
                case 10:
                    activity.afterDeleteImgSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 40:
                    activity.afterSetHandleLater(msg.getData().getString("resultJsonStr"));
                    break;
            }
        }
    }

    /**
     * Posts the delete for msgKey. Any reply goes to message 10; a null reply or an exception
     * becomes an error toast through message 3.
     */
    private class delChatRecorsThread extends Thread {
        private delChatRecorsThread() {
        }

        public void run() {
            super.run();
            String errorMsg = "";
            try {
                Map<String, String> map = new HashMap();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                map.put("msgKey", msgKey);
                String resultJsonStr = WebRequestUtils.getInstance(ChatHistoryActivity.this.getApplicationContext()).synPost("https://m.clinic-service.example/gateway/delDoctorPatientChatRecord.action", map);
                if (resultJsonStr != null) {
                    Message msg = handler.obtainMessage(10);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                } else {
                    errorMsg = "更新失败";
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);
        }
    }

    /**
     * Fetches the patient when it isn't cached. The reply is read first as a Result to check for
     * ACK, then as a Patient, which replaces any cached row for that account and is tagged with
     * the doctor's account.
     */
    private class loadPatientThread extends Thread {
        private loadPatientThread() {
        }

        public void run() {
            try {
                Map<String, String> map = new HashMap();
                map.put("patientAccountNo", patientAccountNo);
                String result = WebRequestUtils.getInstance(MyApplication.getContext()).synPost("https://m.clinic-service.example/gateway/getPatientV3.action", map);
                Gson gson = new Gson();
                Result baseResult = gson.fromJson(result, Result.class);
                if (baseResult != null && baseResult.getErrorCode() != null && "ACK".equals(baseResult.getErrorCode())) {
                    // patient is assigned on this background thread, while the goto methods read
                    // it on the main thread.
                    patient = gson.fromJson(result, Patient.class);
                    if (patient != null) {
                        finalDb.deleteByWhere(Patient.class, "accountNo='" + sqlEscape(patient.getAccountNo()) + "'");
                        patient.setDoctorAccountNo(doctorAccountNo);
                        finalDb.save(patient);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Marks the conversation's messages as read on the server, sending the patient as
     * fromAccountNo and the doctor as toAccountNo; the reply is only logged.
     */
    private class updateUnreadThread extends Thread {
        private updateUnreadThread() {
        }

        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", patientAccountNo);
                map.put("toAccountNo", doctorAccountNo);
                map.put("groupNo", groupNo != null ? groupNo : "");
                String resultJsonStr = WebRequestUtils.getInstance(ChatHistoryActivity.this.context).synPost("https://m.clinic-service.example/gateway/batchUpdateChatRecordReadStatus.action", map);
                Log.e("updateUnreadThread===", resultJsonStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Sends handleLater=1 when the flag is set and omits the parameter when it is null; a
     * non-blank reply goes to message 40.
     */
    private class doctorHandleLaterThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);
                map.put("groupNo", groupNo != null ? groupNo : "");
                // handleLater was set by gotoHandleLater on the main thread before this thread
                // started.
                if (handleLater!=null) {
                    map.put("handleLater", "1");
                }

                String resultJsonStr = WebRequestUtils.getInstance(ChatHistoryActivity.this.getApplicationContext()).synPost("https://m.clinic-service.example/gateway/doctorHandleLater.action", map);
                Log.e("请求返回", resultJsonStr);
                if (!UtilString.isBlank(resultJsonStr)) {
                    Message msg = handler.obtainMessage(40);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Loads the ChatVO for this patient, doctor and group, with the same account roles as the
     * read-status update; the raw reply is parsed under message 6.
     */
    private class loadChatVOThread extends Thread {
        private loadChatVOThread() {
        }

        public void run() {
            try {
                Map<String, String> map = new HashMap();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", patientAccountNo);
                map.put("toAccountNo", doctorAccountNo);
                map.put("groupNo", groupNo != null ? groupNo : "");
                String resultJsonStr = WebRequestUtils.getInstance(ChatHistoryActivity.this.context).synPost("https://m.clinic-service.example/gateway/getChatVO2.action", map);
                Log.e("chatvo params===", map.toString());
                if (resultJsonStr != null) {
                    Message msg = ChatHistoryActivity.this.handler.obtainMessage(6);
                    msg.getData().putString("chatVoStr", resultJsonStr);
                    ChatHistoryActivity.this.handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    private class loadChatRecordThread extends Thread {
        /**
         * Evaluated when the thread object is built, which happens on the main thread inside
         * loadChatHistory, so sequence numbers follow call order even if the threads finish out of
         * order.
         */
        private final int seq = ++requestSeq;

        private loadChatRecordThread() {
        }

        public void run() {
            super.run();
            String errorMsg = "";
            try {
                Map<String, String> map = new HashMap();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("toAccountNo", patientAccountNo);
                map.put("groupNo", groupNo != null ? groupNo : "");
                // myPageNumber and searchKeyword are read when the thread runs, not when it was
                // built; the page size is fixed at 8 records.
                map.put("pageNumber", "" + myPageNumber);
                map.put("content", searchKeyword);
                map.put("pageSize", "" + 8);
                String resultJsonStr = WebRequestUtils.getInstance(ChatHistoryActivity.this.context).synPost("https://m.clinic-service.example/gateway/getChatRecordsForDoctor.action", map);
                Log.e("请求返回", resultJsonStr);
                if (resultJsonStr != null) {
                    Message msg = ChatHistoryActivity.this.handler.obtainMessage(5);
                    // The sequence number travels in arg1 so MyHandler can drop replies to
                    // superseded requests.
                    msg.arg1 = seq;
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    ChatHistoryActivity.this.handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only failures produce message 3; a successful request has already posted message
                // 5.
                errorMsg = "数据获取失败，请稍候再试。";
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                Message msg = ChatHistoryActivity.this.handler.obtainMessage(3);
                msg.getData().putString("errorMsg", errorMsg);
                handler.sendMessage(msg);
                return;
            }
        }
    }

    /**
     * Replaces the container's content with a 90 by 120 dp thumbnail aligned to the bottom. Glide
     * first shows a low-resolution pass and falls back to a default picture if the load fails.
     */
    private void showThumbByGlide(Context context, RelativeLayout vgContainer, String fileUrl) {
        try {
            ImageView ivThumb = initImageViewV2(context, 90, 120);
            vgContainer.removeAllViews();
            vgContainer.addView(ivThumb);
            String picUrl = MyApplication.getInstance().parseAnanUrl(fileUrl);
            Glide.with(context).load(picUrl).thumbnail(0.1f).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.chat_pic_default_small).into(ivThumb);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an ImageView of the given dp size, converted with ScreenUtil.dip2px, anchored to the
     * bottom of a RelativeLayout and scaled to fit toward its end.
     */
    public static ImageView initImageViewV2(Context context, float xDp, float yDp) {
        ImageView imageView = new ImageView(context);
        int w = ScreenUtil.dip2px(context, xDp);
        int h = ScreenUtil.dip2px(context, yDp);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.setMargins(0, 0, 0, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageView.setScaleType(ImageView.ScaleType.FIT_END);
        imageView.setLayoutParams(lp);
        return imageView;
    }

    /**
     * Does nothing for an empty id. Drug type ZL opens the medical-service detail with the
     * prescription id and order number; every other type opens the prescription history detail
     * with the chat entry extras and the IM message id.
     */
    private void gotoPrescriptionDetail(Context context, String prescriptionId,String orderNo, String drugType, String opt,String imMsgId) {
        if (TextUtils.isEmpty(prescriptionId)) {
            return;
        }
        if(drugType.equals("ZL")){
            Intent intent = new Intent(context,MedicalServiceDetailActivity.class);
            intent.putExtra("prescriptionId",prescriptionId);
            intent.putExtra("orderNo",orderNo);
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, PrescribeHistoryDetailActivity.class);
            intent.putExtra("prescriptionId", prescriptionId);
            intent.putExtra("fromPage", "chat");
            intent.putExtra("entryClass", "Chat");
            intent.putExtra("opt", opt == null ? "" : opt);
            intent.putExtra("imMsgId", imMsgId);
            context.startActivity(intent);
        }
    }
}
