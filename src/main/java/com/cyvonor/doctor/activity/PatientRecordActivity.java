/*
 * Shows one patient's medical record archive to the logged-in doctor. The screen has a header with
 * the patient's picture, name, sex, age, city, tags and an important switch, and below it a paged
 * list of records that can be filtered by actual patient. Background threads post to gateway
 * endpoints and write the local FinalDb database. They hand results to MyHandler as numbered
 * messages, and MyHandler runs the matching UI method on the main thread. Paging state, the
 * actual-patient filter, feature, diagnosis and the actual patient list are fields written by
 * those threads and read on the main thread. Child screens are opened with request codes, and
 * onActivityResult turns each code into a record reload, a patient update or a new prescription.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.ClinicRecordAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyFlowLayout;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.SwitchView;
import com.cyvonor.view.TitleTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.timchat.model.NomalConversation;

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
 * Header, back, chat and filter views report to onClick(View) through this listener, while fields
 * annotated with click = "click" name click(View) as their handler, so a view id is handled in
 * only one of the two switches.
 */
public class PatientRecordActivity extends BaseActivity implements View.OnClickListener {
    private TextView mNameTV, mobileTV;
    private MyRoundImageView2 iconIV;
    private RelativeLayout healthRL, mAccountRL;
    private ScrollView scrollView1;
    private ImageView genderIV;
    private ImageView backIV;
    private TextView filterNameTV;
    private PullToRefreshListView mListView;
    private ClinicRecordAdapter mAdapter;
    /**
     * mRecordList is the list the adapter displays; allRecordList accumulates every page loaded
     * since the last reset, so the displayed list can be replaced by a filtered subset without
     * losing loaded records.
     */
    private List<MedicalRecord> mRecordList, allRecordList;
    private ImageView replyIV;
    private TextView replyTV;

    private SharedPreferences sharedata;
    private String mAccountNo;
    private String patientAccountNo;
    /**
     * Set when the patient was changed here or in a child screen; the back button returns it so
     * the calling screen knows to reload the patient.
     */
    boolean needRefreshPatient = false;

    private Patient patient;
    private RelativeLayout filterPatientRL;
    private Doctor doctor;
    private ArrayList<ActualPatient> actualPatientList;
    private String diagnosis;
    /**
     * actualPatientId of the first record the server returns on page 1; passed to the new record
     * screen, and null until page 1 has loaded.
     */
    private String latestActualPatientId;

    private LinearLayout chatLL;
    /**
     * Every worker thread in this class posts to this handler; it is also given to
     * ClinicRecordAdapter when the adapter is built.
     */
    private PatientRecordActivity.MyHandler handler;
    private String groupNo;
    private Intent intent;
    private LinearLayout tagsLL;
    private ArrayList<OptionVO> tagsList;
    private Context context;
    private LinearLayout prescribell;
    private int pageSize;
    private RelativeLayout memoTagRL;
    private TextView otherInfoTV;
    /**
     * 处方类型
     */
    private String drugType;
    /**
     * 煎药类型
     */
    private Integer processingWay;
    /**
     * Switch state captured on click; both updateImportantPatientThread and refreshImportant read
     * it, so it must be set before the thread is started.
     */
    private boolean switchOpened = false;
    /**
     * Read from the launching intent and passed unchanged to PrescriptionAddActivity.
     */
    private boolean noNeedPhoto = false;
    /**
     * Raw "guest" extra; only the exact string "0" opens the chat, and any other value, including
     * null, opens the share board.
     */
    private String guest;
    private String groupType;
    @ViewInject(id = R.id.fl_diagnose)
    private MyFlowLayout diagnoseFL;
    private FinalDb finalDb;

    @ViewInject(id=R.id.tv_title)
    private TitleTextView titleTV;

    @ViewInject(id=R.id.tv_feature)
    private TextView featureTV;

    @ViewInject(click = "click", id = R.id.ll_edit_feature)
    private LinearLayout editFeatureLL;
    @ViewInject(id = R.id.ll_feature)
    private LinearLayout featureLL;

    @ViewInject(click = "click", id = R.id.ll_open_pre)
    private LinearLayout openPreLL;
    @ViewInject(click = "click", id = R.id.tv_new_record)
    private TextView newRecordTV;
    @ViewInject(click = "click", id = R.id.rl_test_report)
    private RelativeLayout testReportRL;

    @ViewInject(click = "click", id = R.id.rl_load_more)
    private RelativeLayout loadMoreRL;

    @ViewInject(id=R.id.tv_more_data)
    private TextView moreDataTV;

    @ViewInject(id=R.id.empty_rl)
    private RelativeLayout emptyRL;

    /**
     * Set when a further page is requested and cleared when records arrive on the main thread.
     */
    private boolean isLoading = false;
    /**
     * Page count from the last successful record response that contained medicalRecords; while it
     * is 0 or 1 the load-more row stays hidden.
     */
    private int totalPages = 0;
    /**
     * One-based page requested by the next GetRecordThread; every full reload resets it to 1
     * before starting the thread.
     */
    private int pageNumber = 1;

    /**
     * Request code for the patient info screen opened from the header; onActivityResult uses it to
     * receive the finish or update result.
     */
    private static final int INTO_PATIENT_INFO = 1;

    /**
     * Free-text note about the patient: filled from the server by LoadActualPatientThread, edited
     * through NameEditActivity (request 28) and uploaded by UpdatePatientFeatureThread.
     */
    private String feature;
    /**
     * Filter sent with each record request; null means all actual patients and goes out as an
     * empty string.
     */
    private Long actualPatientId;

    @ViewInject(id=R.id.bottom_ll)
    private LinearLayout llBottom;

    @ViewInject(id=R.id.tv_memo)
    private TextView memoTV;

    @ViewInject(click="click", id=R.id.v_switch_1)
    private SwitchView vSwitch1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_record);
        context = this;
        // Created before any thread is started, because every worker posts its result to this
        // handler.
        handler = new PatientRecordActivity.MyHandler(this);
        intent = getIntent();
        guest = intent.getStringExtra("guest");

        noNeedPhoto = intent.getBooleanExtra("noNeedPhoto", false);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // The login name keys both the cached doctor JSON ("doctor" plus login) and the account
        // parameters of every request; it is an empty string when nothing is stored.
        mAccountNo = sharedata.getString("loginname", "");

        patientAccountNo = intent.getStringExtra("patientAccountNo");

        String doctorStr = sharedata.getString("doctor" + mAccountNo, "");
        // A missing or malformed cached doctor leaves doctor null; it is only forwarded to the
        // share board.
        if (!doctorStr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        mAccountRL = (RelativeLayout) this.findViewById(R.id.account_rl);
        scrollView1 = this.findViewById(R.id.scrollview1);
        backIV = this.findViewById(R.id.toback);

        genderIV = findViewById(R.id.iv_gender);
        iconIV = (MyRoundImageView2) this
                .findViewById(R.id.doctor_detail_iv_pic);
        mNameTV = this.findViewById(R.id.doctor_detail_tv_fullname);
        mobileTV = (TextView) this.findViewById(R.id.doctor_detail_tv_dep);

        mListView = findViewById(R.id.listview);
        chatLL = findViewById(R.id.chat_ll);
        tagsLL = findViewById(R.id.ll_tags);
        filterNameTV = findViewById(R.id.tv_fillter_name);
        filterPatientRL = findViewById(R.id.rl_select_actual_patient);
        filterPatientRL.setOnClickListener(this);
        replyIV = findViewById(R.id.chat_img);
        replyTV = findViewById(R.id.chat_tv);
        actualPatientList = new ArrayList<ActualPatient>();

        // Every local read and write in this class goes through this database instance, opened
        // with version 4 and FinalDbUpdateListener.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());

        // 初始化就诊病人信息
        groupNo = intent.getStringExtra("groupNo");
        groupType = intent.getStringExtra("groupType");
        // On first creation patient is null, so the cached row is used when one exists; otherwise
        // loadPatientThread fetches, stores and posts 111, and resetPatientInfo repaints the
        // header later.
        if (patient == null ) {
            patient = getPatient(patientAccountNo);
            if (patient == null) {
                loadPatientThread(patientAccountNo, mAccountNo);
            }
        }

        // setPatientInfo accepts a null patient and then only sets the chat button, so the header
        // can be painted before the server copy arrives.
        setPatientInfo();

        backIV.setOnClickListener(this);
        mAccountRL.setOnClickListener(this);
        chatLL.setOnClickListener(this);

        mRecordList = new ArrayList<MedicalRecord>();
        allRecordList = new ArrayList<MedicalRecord>();
        // The adapter wraps mRecordList itself, so mutating that list and calling
        // notifyDataSetChanged is how the rows repaint.
        mAdapter = new ClinicRecordAdapter(this, mRecordList, "record", true, handler);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });

        // The isShow extra defaults to true; only an explicit false hides the bottom bar.
        if (!intent.getBooleanExtra("isShow", true)) {
            llBottom.setVisibility(View.GONE);
        }

        // Actual patients (with tags and feature) and the first page of records load in parallel;
        // their results reach the main thread in whatever order the server answers.
        new LoadActualPatientThread().start();
        new GetRecordThread().start();

        initBigFontViews();
        displayBigFont(true);
    }

    /**
     * Registers the header text views with two sizes each; viewVOList is cleared first, so it ends
     * up holding only these six entries however often this runs.
     */
    private void initBigFontViews() {
        viewVOList.clear();
        genViewVO(R.id.doctor_detail_tv_fullname, 18.0F, 16.0F);
        genViewVO(R.id.doctor_detail_tv_dep, 16.0F, 14.0F);
        genViewVO(R.id.doctor_detail_otherinfo_tv, 16.0F, 14.0F);

        genViewVO(R.id.tv_lab_vip, 16.0F, 14.0F);
        genViewVO(R.id.tv_lab_feature, 16.0F, 14.0F);
        genViewVO(R.id.tv_feature, 16.0F, 14.0F);
    }

    /**
     * Example: with totalPages 3 and pageNumber 1, a click advances to 2 and fetches page 2; at
     * pageNumber 3 a further click moves past totalPages and returns without a request.
     */
    private void loadMore() {
        pageNumber++;
        if(pageNumber > totalPages) {
            return;
        }
        isLoading = true;
        moreDataTV.setText("数据加载中...");
        new GetRecordThread().start();
    }

    // 转义 SQL 条件中的单引号
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the first cached row whose accountNo matches, or null when there is none.
     */
    private Patient getPatient(String patientAccountNo) {
        Patient patient = null;
        List<Patient> list = finalDb.findAllByWhere(Patient.class,
                "accountNo='" + sqlEscape(patientAccountNo) + "'");
        if (list != null && list.size() > 0) {
            patient = list.get(0);
        }

        return patient;
    }

    @Override
    protected void onResume() {
        // Runs on every return to this screen, so tags changed in another screen and saved locally
        // are shown again.
        showPatientTag();
        super.onResume();
    }

    /**
     * Holds the activity weakly and drops a message once the activity has been collected. Codes: 1
     * appends a page, 2 shows a toast, 3 and 4 open a record or prescription by position, 5
     * replaces the displayed list, 6 and 7 finish the important update, 8 opens chat, 30 feature,
     * 32 saves the patient, 33 shows the bottom bar, 111 reloads the patient, 112 previews
     * pictures, 999 repaints.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientRecordActivity> mActivity;


        MyHandler(PatientRecordActivity activity) {
            mActivity = new WeakReference<PatientRecordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatientRecordActivity activity = mActivity.get();
            if (activity == null)
                return;

            switch (msg.what) {
                case 1:
                    // A message without a list is ignored, so afterLoadedRecords never gets null.
                    if(msg.obj == null) {
                        return;
                    }
                    activity.afterLoadedRecords((List)msg.obj);
                    break;
                case 2:
                    Toast.makeText(activity,
                            (String) msg.obj, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 3:
                    activity.gotoByPre(msg.getData().getInt("pos"), 3);
                    break;
                case 4:
                    activity.gotoByPre(msg.getData().getInt("pos"), 4);
                    break;
                case 5:
                    if(msg.obj == null) {
                        return;
                    }
                    activity.refreshRecordList((List)msg.obj);
                    break;
                case 6:
                    activity.closeLoadingRL();
                    activity.refreshImportant();
                    break;
                case 7:
                    activity.refreshImportant();
                    break;
                case 8:
                    activity.gotoChat(msg.getData().getString("chatVoStr"));
                    break;
                case 30:
                    activity.showPatientFeature();
                    break;
                case 32:
                    activity.updatePatientInfo();
                    break;
                case 33:
                    activity.assShowGroup();
                    break;
                case 111:
                    activity.resetPatientInfo();
                    break;
                case 112:
                    activity.showPic(msg.getData().getInt("position"));
                    break;
                case 999:
                    activity.refreshList();
                    break;

            }
        }
    }

    private void refreshList() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Gathers pic1 to pic9 of the displayed record at position, in order and skipping blank ones;
     * e.g. only pic1 and pic3 set gives two URLs. With no pictures nothing opens, and an exception
     * such as a bad position is printed and swallowed.
     */
    private void showPic(int position) {
        try {
            MedicalRecord record = mRecordList.get(position);
            ArrayList<String> allPics = new ArrayList<>();
            initPicList(allPics, record.getPic1());
            initPicList(allPics, record.getPic2());
            initPicList(allPics, record.getPic3());
            initPicList(allPics, record.getPic4());
            initPicList(allPics, record.getPic5());
            initPicList(allPics, record.getPic6());
            initPicList(allPics, record.getPic7());
            initPicList(allPics, record.getPic8());
            initPicList(allPics, record.getPic9());

            if(allPics.size() <= 0) return;
            Intent picIntent = new Intent(context, PictureMultiPreviewActivity.class);

            picIntent.putExtra("patientAccountNo", patientAccountNo);
            // An empty currentUrl together with the full imgUrls list is what this screen hands to
            // the preview.
            picIntent.putExtra("currentUrl", "");
            picIntent.putStringArrayListExtra("imgUrls", allPics);
            picIntent.putExtra("cacheFolder", "medicalRecord");
            context.startActivity(picIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPicList(List<String> picList, String pic) {
        if(UtilString.isBlank(pic)) return;
        picList.add(pic);
    }

    /**
     * Reached through message 111 after loadPatientThread saved the server copy; it rereads the
     * row and restarts LoadActualPatientThread so tags, important and feature are applied to this
     * new object.
     */
    private void resetPatientInfo() {
        patient = getPatient(patientAccountNo);
        if(patient == null) return;
        setPatientInfo();
        new LoadActualPatientThread().start();
    }

    /**
     * Reached through message 33; the bar is shown only once a non-blank group number is known.
     */
    private void assShowGroup() {
        if (UtilString.isNotBlank(groupNo)) {
            llBottom.setVisibility(View.VISIBLE);
        }
    }

    /**
     * LoadActualPatientThread changed tags and important on the in-memory patient; this writes
     * them to the database on the main thread and then repaints the header.
     */
    private void updatePatientInfo() {
        finalDb.update(patient);
        setPatientInfo();
    }

    /**
     * chatVoStr is the raw getChatVO2 response. A body that is not a JSON object throws in the
     * JSONObject constructor before Gson runs, which leaves groupNo empty. With a group number the
     * group conversation "group_" plus number is opened; otherwise, unless isAssistant(), the
     * one-to-one conversation is opened. The IM SDK looks the conversation up asynchronously and
     * opens it in onSuccess, while errors are only logged.
     */
    private void gotoChat(String chatVoStr) {
        String groupNo = "";
        if(UtilString.isNotBlank(chatVoStr)) {
            try {
                JSONObject result = new JSONObject(chatVoStr);
                Gson gson = new Gson();
                ChatVO chatVO = gson.fromJson(chatVoStr, ChatVO.class);
                if(chatVO != null) {
                    groupNo = chatVO.getGroupNo();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(UtilString.isNotBlank(groupNo)) {
            String conversationId = "group_" + groupNo;
            V2TIMManager.getConversationManager().getConversation(conversationId, new V2TIMValueCallback<V2TIMConversation>() {
                @Override
                public void onSuccess(V2TIMConversation v2TIMConversation) {
                    Log.i("imsdk", "success");
                    NomalConversation conversation = new NomalConversation(v2TIMConversation);
                    conversation.navToDetail(context);
                }

                @Override
                public void onError(int code, String desc) {
                    Log.i("imsdk", "failure, code:"+code + ", desc:"+desc);
                }
            });
        } else if(!isAssistant()) {
            // The account number from the intent is used, so this branch works before the patient is loaded.
            String conversationId = "c2c_" + patientAccountNo;
            V2TIMManager.getConversationManager().getConversation(conversationId, new V2TIMValueCallback<V2TIMConversation>() {
                @Override
                public void onSuccess(V2TIMConversation v2TIMConversation) {
                    Log.i("imsdk", "success");
                    NomalConversation conversation = new NomalConversation(v2TIMConversation);
                    conversation.navToDetail(context);
                }

                @Override
                public void onError(int code, String desc) {
                    Log.i("imsdk", "failure, code:"+code + ", desc:"+desc);
                }
            });
        }
    }

    /**
     * Sets the important flag that was sent, saves the patient under the current doctor, then
     * copies the flag onto the local chat row when one exists. It runs on the main thread after
     * the server accepts the change.
     */
    private void refreshImportant() {
        patient.setImportant(switchOpened ? 1 : 0);
        patient.setDoctorAccountNo(mAccountNo);
        finalDb.update(patient);

        // Finds the local chat row between the patient and this doctor in either direction, owned
        // by the doctor, so its list entry shows the same flag.
        ChatVO vo = getChatVO(patient.getAccountNo(), mAccountNo, mAccountNo);
        if(vo != null) {
            vo.setImportant(patient.getImportant());
            finalDb.update(vo);
        }

    }

    /**
     * Asks the server for the chat record between the patient and this doctor; any non-null body
     * is posted as message 8, whatever its errorCode, and gotoChat decides what to open.
     */
    private class loadChatVOThread extends Thread {

        @Override
        public void run() {
            try {

                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountNo", patientAccountNo);
                param.put("fromAccountType", "doctor");
                param.put("toAccountNo", mAccountNo);

                String result = WebRequestUtils.getInstance(context).synPost(
                        "https://m.clinic.example/gateway/getChatVO2.action", param);
                if (result != null) {
                    Message msg = handler.obtainMessage(8);
                    msg.getData().putString("chatVoStr", result);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }

    }

    /**
     * Matches rows owned by accountNo whose from and to accounts equal the two given accounts in
     * either order; e.g. (P, D, D) matches both P to D and D to P rows stored for D. Returns the
     * first match or null.
     */
    private ChatVO getChatVO(String fromAccountNo, String toAccountNo, String accountNo) {
        ChatVO chatVO = null;
        List<ChatVO> voList = finalDb.findAllByWhere(ChatVO.class, "accountNo='"
                + sqlEscape(accountNo) + "' and ( ( fromAccountNo ='"
                + sqlEscape(fromAccountNo) + "' and toAccountNo='" + sqlEscape(toAccountNo)
                + "') or (fromAccountNo ='" + sqlEscape(toAccountNo)
                + "' and toAccountNo='" + sqlEscape(fromAccountNo) + "') )");
        if (voList != null && voList.size() > 0) {
            chatVO = voList.get(0);
        }
        return chatVO;
    }

    private class updateImportantPatientThread extends Thread {

        /**
         * "important" is only put when the switch is on, so switching off sends the request
         * without that parameter. Only an ACK posts message 7; any other response or exception
         * leaves the local rows unchanged.
         */
        public void run() {
            super.run();
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountNo", mAccountNo);
                param.put("patientAccountNo", patientAccountNo);
                param.put("groupNo", groupNo != null ? groupNo : "");
                if(switchOpened) {
                    param.put("important", "1");
                }

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/updateDoctorPatientImportant.action",
                        param);
                if (result != null) {
                    Gson gson = new Gson();
                    Result rs = gson.fromJson(result, Result.class);
                    if (rs != null
                            && rs.getErrorCode() != null
                            && "ACK".equals(rs.getErrorCode())) {
                        handler.sendEmptyMessage(7);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * pos indexes the displayed mRecordList, not allRecordList. Code 4 opens the detail of the
     * record's first prescription; any other code opens the record editor with request 10, and an
     * OK result from it reloads the list from page 1.
     */
    private void gotoByPre(int pos, int opType) {
        String prescriptionId = mRecordList.get(pos).getPrescriptionId();
        if(opType == 4) {
            Intent intent = new Intent(this, PrescribeHistoryDetailActivity.class);
            intent.putExtra("prescriptionId", prescriptionId);
            intent.putExtra("fromPage", "patientRecord");
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(this, MedicalRecordEditActivity.class);
            intent.putExtra("patientAccountNo", patientAccountNo);
            intent.putExtra("medicalRecord", mRecordList.get(pos));
            startActivityForResult(intent, 10);
        }
    }

    /**
     * Runs on the main thread for each fetched page. Example: totalPages 3 and pageNumber 1 show
     * the load-more row with the more-data text; after two more loads pageNumber is 3 and the
     * no-more-data text shows. The page is appended to both lists, the empty view is shown only
     * when nothing is displayed, and the list height is recalculated after notifyDataSetChanged so
     * it sees the new rows.
     */
    private void afterLoadedRecords(List<MedicalRecord> list) {
        closeLoadingRL();
        isLoading = false;
        if(totalPages <= 1) {
            loadMoreRL.setVisibility(View.GONE);
        } else {
            loadMoreRL.setVisibility(View.VISIBLE);
        }
        if(pageNumber < totalPages) {
            moreDataTV.setText("点击加载更多数据");
        } else {
            moreDataTV.setText("没有更多数据了哦");
        }
        if(list.size() > 0) {
            mRecordList.addAll(list);
            allRecordList.addAll(list);
        }
        mAdapter.notifyDataSetChanged();
        if(mRecordList.size()<=0){
            emptyRL.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }else {
            emptyRL.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
        resetRefreshListViewHeightLayoutV2(mListView, mAdapter, 0, false);
    }

    /**
     * Replaces only the displayed list; allRecordList keeps every loaded record, so the full set
     * can be shown again.
     */
    private void refreshRecordList(List<MedicalRecord> list) {
        isLoading = false;
        closeLoadingRL();

        mRecordList.clear();
        if(list.size() > 0) {
            mRecordList.addAll(list);
        }
        mAdapter.notifyDataSetChanged();
        resetRefreshListViewHeightLayoutV2(mListView, mAdapter, 0, false);
    }

    /**
     * The new intent is only read for isShow; the intent field still holds the one from onCreate.
     * Records are reloaded from page 1 with the current actualPatientId filter kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("onNewIntent", "true");
        if (!intent.getBooleanExtra("isShow", true)) {
            llBottom.setVisibility(View.GONE);
        }
        mRecordList.clear();
        allRecordList.clear();
        mAdapter.notifyDataSetChanged();
        pageNumber = 1;
        new GetRecordThread().start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every branch below needs RESULT_OK; cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            // The prescription screen's result is passed on to this screen's caller and this
            // screen closes.
            if(requestCode == 27) {
                setResult(RESULT_OK, data);
                finish();
            } else if (requestCode == 2) {
                // Another screen saved the patient locally, so the row is reread and the change is
                // reported on back.
                patient = DBUtil.getPatient(finalDb, patientAccountNo);
                setPatientInfo();
                needRefreshPatient = true;
            } else if (requestCode == INTO_PATIENT_INFO) {
                // data is read without a null check, so the patient info screen must return an
                // intent with OK. Its finish flag closes this screen as well, passing the same
                // data on.
                boolean isFinish = data.getBooleanExtra("finish", false);
                if(isFinish) {
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
                boolean isUpdate = data.getBooleanExtra("isUpdate", false);
                if(isUpdate) {
                    needRefreshPatient = true;
                    patient = (Patient) data.getSerializableExtra("patient");
                    setPatientInfo();
                    new LoadActualPatientThread().start();
                }
            }  else if (requestCode == 10) {
                // The record editor changed data, so both lists are emptied and page 1 is fetched
                // again.
                mRecordList.clear();
                allRecordList.clear();
                mAdapter.notifyDataSetChanged();
                pageNumber = 1;
                new GetRecordThread().start();
            } else if (requestCode == 28) {
                // The edited note is stored before the upload thread starts because the thread
                // reads the feature field.
                feature = data.getStringExtra("content");
                new UpdatePatientFeatureThread().start();
            }else if (requestCode == 11) {
                String selectedContent = data.getStringExtra("content");
                if (UtilString.isBlank(selectedContent)) {
                    return;
                }

                // The chosen label picks drugType and processingWay for PrescriptionAddActivity;
                // e.g. the fourth option of genDrugTypeOptions gives "ZY" and 3, and granules give
                // "KLJ" and -1. A label matching none of the four keeps the previous values, which
                // are null at first.
                if (selectedContent.equals("中药饮片")) {
                    drugType = "ZY";
                    processingWay = 0;
                } else if (selectedContent.equals("丸散膏丹胶囊")) {
                    drugType = "ZY";
                    processingWay = 3;
                } else if (selectedContent.equals("中药颗粒剂")) {
                    drugType = "KLJ";
                    processingWay = -1;
                } else if (selectedContent.equals("西药及中成药")) {
                    drugType = "ZCY";
                    processingWay = -1;
                }

                toAddPrescription();
            } else if(requestCode == 14) {
                String actualPatientName = data.getStringExtra("content");
                // A blank choice or the "全部" option clears the filter; that option also carries an
                // empty voValue, so the id below stays null.
                if(UtilString.isBlank(actualPatientName) || actualPatientName.equals("全部")) {
                    this.actualPatientId = null;
                    actualPatientName = "全部";
                }
                filterNameTV.setText(actualPatientName);
                String actualPatientIdStr = data.getStringExtra("voValue");
                if(!UtilString.isBlank(actualPatientIdStr)) {
                    try {
                        // A parse failure is swallowed, so actualPatientId keeps its previous
                        // value. On success, diagnosis becomes the latest diagnosis of the
                        // matching entry in actualPatientList, used later for a new prescription.
                        this.actualPatientId = Long.valueOf(actualPatientIdStr);

                        for(ActualPatient actualPatient : actualPatientList) {
                            if(actualPatient.getActualPatientId().longValue() == this.actualPatientId.longValue()) {
                                diagnosis = actualPatient.getLatestDiagnosis();
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Any filter change restarts paging from page 1, because the server applies the
                // filter through actualPatientId.
                mRecordList.clear();
                allRecordList.clear();
                mAdapter.notifyDataSetChanged();
                pageNumber = 1;
                new GetRecordThread().start();
            }
        }
    }

    private void filterActualPatient() {
        String patientName = filterNameTV.getText().toString();
        if(patientName.equals("全部")) {
            Message msg = handler.obtainMessage(5);
            msg.obj = allRecordList;
            msg.sendToTarget();
        } else {
            List<MedicalRecord> tempRecordList = new ArrayList<>();
            for(MedicalRecord record : allRecordList) {
                if(patientName.equals(record.getFullName())) {
                    tempRecordList.add(record);
                }
            }
            Message msg = handler.obtainMessage(5);
            msg.obj = tempRecordList;
            msg.sendToTarget();
        }
    }

    /**
     * Paints the header from patient. With no picture the icon follows sex, and a blank sex counts
     * as the first option, so only the two known values pick an icon. A memo is appended as
     * name(memo). The subtitle joins sex, age and city with " | ": a birthday wins over age, and
     * age is used only when above 0. Example: sex 女, no birthday, age 30 and a city give "女 | 30岁
     * | city".
     */
    private void setPatientInfo() {
        if (patient != null) {
            titleTV.setText("病历档案");
            String picUrl =  patient.getPic();
            if (TextUtils.isEmpty(picUrl)) {
                String sex =  patient.getSex();
                if (TextUtils.isEmpty(sex)) {
                    sex = "男";
                }
                if (sex.equals("男")) {
                    picUrl = "/media/account/icon_man.png";
                } else if (sex.equals("女")) {
                    picUrl = "/media/account/icon_women.png";
                }
            }
            picUrl = MyApplication.getInstance().parseAnanUrl(picUrl);
            Glide.with(context)
                    .load(picUrl)
                    .thumbnail(0.2f)
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(iconIV);

            String nameTxt = patient.getFullName();

            if(!TextUtils.isEmpty(patient.getMemo())) {
                nameTxt += "(" + patient.getMemo() + ")";
            }
            mNameTV.setText(nameTxt);

            String genderText = "";
            if(UtilString.isNotBlank(patient.getSex())) {
                genderText = patient.getSex();
            }
            if (!TextUtils.isEmpty(patient.getBirthday())) {
                genderText += " | " + UtilDate.getAgeInfo(UtilDate.stringToDate(patient.getBirthday(), UtilDate.DATE_EN));
            } else if(patient.getAge() != null && patient.getAge().intValue() > 0){
                genderText += " | " + patient.getAge() + "岁";
            }
            String cityTxt = patient.getCityName();
            if(UtilString.isNotBlank(cityTxt)) {
                genderText += " | " + cityTxt;
            }
            mobileTV.setText(genderText);
            // The switch shows on only for important equal to 1; null or any other value shows
            // off.
            vSwitch1.setOpened(patient.getImportant() != null && patient.getImportant() == 1);

            showPatientTag();
        }

        // A null patient gets the chat look; the invite text is set only in the else branch, so a
        // later repaint of the chat look keeps whatever text was set before.
        if (patient == null || patient.getGuest() == 0) {
            replyIV.setImageDrawable(this.getResources().getDrawable(
                    R.drawable.icon_chat));
            replyTV.setTextColor(this.getResources().getColor(
                    R.color.green_default));
        } else {
            replyIV.setImageDrawable(this.getResources().getDrawable(
                    R.drawable.icon_fenxiang));
            replyTV.setTextColor(this.getResources().getColor(
                    R.color.green_default));
            replyTV.setText("邀请患者");
        }

    }

    /**
     * With a null patient the tag row is left as it is. Otherwise tags come from the local
     * database, and an empty list hides the row.
     */
    private void showPatientTag() {

        if (patient != null) {
            ArrayList<String> tagList = DBUtil.getPatientTagList(finalDb, patient.getAccountNo());
            if (tagList != null && tagList.size() > 0) {
                initCommonFlowlayoutData(tagList);
                tagsLL.setVisibility(View.VISIBLE);
            } else {
                tagsLL.setVisibility(View.GONE);
            }
        }
    }

    private void showPatientFeature() {
    }

    /**
     * Handles the views injected with click = "click"; intent is only used by the branches that
     * open a screen.
     */
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.ll_open_pre:
                showDrugTypeSelect();
                break;
            case R.id.tv_new_record:
                intent.setClass(this, MedicalRecordEditActivity.class);
                intent.putExtra("patientAccountNo", patientAccountNo);
                intent.putExtra("latestActualPatientId", latestActualPatientId != null ? latestActualPatientId : "");
                startActivityForResult(intent, 10);
                break;
            case R.id.rl_test_report:
                intent = new Intent(this, TestReportActivity.class);
                intent.putExtra("patientAccountNo", patientAccountNo);
                startActivity(intent);
                break;
            case R.id.rl_load_more:
                loadMore();
                break;
            case R.id.v_switch_1:
                // isOpened is read after the SwitchView has taken the tap, so the new state is
                // what gets uploaded.
                switchOpened = vSwitch1.isOpened();
                new updateImportantPatientThread().start();
                break;
            case R.id.ll_edit_feature:
                intent = new Intent(this, NameEditActivity.class);
                intent.putExtra("title", "患者个性说明");
                intent.putExtra("content", feature != null ? feature : "");
                startActivityForResult(intent, 28);
                break;
            default:
                break;
        }
    }

    private boolean onlinePreOpened = false;

    private void showDrugTypeSelect() {
        if (onlinePreOpened) {
            return;
        }
        onlinePreOpened = true;
        Intent intent = new Intent();
        intent.putExtra("title", "请选择药品类型");
        intent.putExtra("options", genDrugTypeOptions());
        intent.setClass(this, BottomSelectDialogActivity.class);
        // The chosen label returns with request code 11 and is mapped to drug type and processing
        // way in onActivityResult.
        startActivityForResult(intent, 11);
        onlinePreOpened = false;
    }

    /**
     * onActivityResult matches these labels by exact text, so a label changed here must be changed
     * there too.
     */
    private ArrayList<OptionVO> genDrugTypeOptions() {
        ArrayList<OptionVO> retList = new ArrayList<>();
        retList.add(new OptionVO("西药及中成药", null));
        retList.add(new OptionVO("中药饮片", null));
        retList.add(new OptionVO("中药颗粒剂", null));
        retList.add(new OptionVO("丸散膏丹胶囊", null));
        return retList;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toback:
                // Both branches close with RESULT_OK; only when patient data changed does the
                // result also carry the flag and account number.
                if (needRefreshPatient) {
                    Intent intent = new Intent();
                    intent.putExtra("needRefreshPatient", needRefreshPatient);
                    intent.putExtra("patientAccountNo",
                            patientAccountNo);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            case R.id.account_rl:
                if (patient != null) {
                    intent = new Intent();
                    intent.putExtra("patientAccountNo", patientAccountNo);
                    intent.putExtra("patient", patient);
                    intent.putExtra("feature", feature != null ? feature : "");
                    // The patient info screen is opened through an implicit action; its result
                    // returns with INTO_PATIENT_INFO.
                    intent.setAction("com.cyvonor.doctor.activity.patient");
                    startActivityForResult(intent, INTO_PATIENT_INFO);
                }
                break;
            case R.id.chat_ll:
                // Guest "0" looks the chat up on the server first and gotoChat opens it; other
                // guests get the share board with the doctor and patient.
                if (guest != null && guest.equals("0")) {
                    new loadChatVOThread().start();
                } else {
                    intent = new Intent();
                    intent.setClass(this, CustomShareBoard.class);
                    intent.putExtra("inviteOption", 2);
                    intent.putExtra("inviteDoctor", 0);
                    intent.putExtra("doctor", doctor);
                    intent.putExtra("patient", patient);
                    startActivity(intent);
                }
                break;
            case R.id.rl_select_actual_patient:
                // The selector is built from locally stored actual patients, which
                // LoadActualPatientThread replaced when its answer arrived, so the list is reread
                // first.
                loadActualPatientsFromLocal();
                showActualPatientSelect();
                break;
            default:
                break;

        }
    }

    /**
     * Reads patient directly, so a patient must be loaded by then. A null sex or age becomes an
     * empty string and guest is sent as text; the result returns with request 27 and closes this
     * screen too.
     */
    private void toAddPrescription() {
        Intent intent = new Intent();
        intent.putExtra("drugType",  drugType);
        intent.putExtra("processingWay", processingWay);

        intent.putExtra("userId", patient.getAccountNo());
        intent.putExtra("patientAccountNo", patient.getAccountNo());

        intent.putExtra("fullname", patient.getFullName());

        String sex = patient.getSex() != null ? patient.getSex() : "";
        intent.putExtra("sex", sex);
        String age = patient.getAge() != null ? "" + patient.getAge() : "";
        intent.putExtra("age", age);

        intent.putExtra("mobile", patient.getMobile());
        intent.putExtra("guest", ""+patient.getGuest());

        intent.putExtra("diagnosis", diagnosis != null ? diagnosis : "");
        intent.putExtra("isNew", true);
        intent.putExtra("addCommon", false);
        intent.putExtra("selectDrugFrist", true);

        intent.putExtra("noNeedPhoto", noNeedPhoto);
        intent.putExtra("fromPage", "copyPre");

        intent.setClass(this, PrescriptionAddActivity.class);
        startActivityForResult(intent, 27);
    }

    private void deleteActualPatient() {
        try {
            // Removes every stored actual patient of this account before LoadActualPatientThread
            // saves the fresh list; a failure is printed and saving still goes ahead.
            finalDb.deleteByWhere(ActualPatient.class, "patientAccountNo='" + sqlEscape(patientAccountNo) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadActualPatientsFromLocal() {
        // Rows come newest id first; a null result is swapped for an empty list so
        // genActualPatientOptions can always iterate.
        actualPatientList =  (ArrayList<ActualPatient>)finalDb.findAllByWhere(ActualPatient.class,
                "patientAccountNo='" + sqlEscape(patientAccountNo) + "'", "id desc");
        if(actualPatientList == null) {
            actualPatientList = new ArrayList<>();
        }
    }

    private void showActualPatientSelect() {
        // Without a patient account there is nothing to filter, so no selector opens.
        if(TextUtils.isEmpty(patientAccountNo)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("title", "请选择就诊人");
        intent.putExtra("options", genActualPatientOptions());
        intent.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 14);
    }

    /**
     * One option per actual patient, with its id as text value and sex and age info as the
     * subtitle, e.g. a sex and "30岁" give "sex 30岁". The "全部" option is last and carries an empty
     * value, which onActivityResult treats as clearing the filter.
     */
    private ArrayList<OptionVO> genActualPatientOptions() {
        ArrayList<OptionVO> retList = new ArrayList<>();

        for(ActualPatient actualPatient : actualPatientList) {
            String fullname = actualPatient.getFullName();
            String presc = "";
            if(UtilString.isNotBlank(actualPatient.getSex())) {
                presc += actualPatient.getSex();
            }
            if(UtilString.isNotBlank(actualPatient.getAgeInfo())) {
                presc += " " + actualPatient.getAgeInfo();
            }
            retList.add(new OptionVO(fullname, "", actualPatient.getActualPatientId() != null ? "" + actualPatient.getActualPatientId() : "", "showDisplayName", presc));
        }
        retList.add(new OptionVO("全部", null, "", null, null));
        return retList;
    }

    /**
     * Each call builds a fresh flow layout and first removes the previous one from tagsLL, so
     * repeated calls from onResume and setPatientInfo do not stack rows. Tags get "common," plus
     * their index as view tag.
     */
    private void initCommonFlowlayoutData(ArrayList<String> strList) {
        if(this.diagnoseFL != null) {
            this.tagsLL.removeView(this.diagnoseFL);
        }
        this.diagnoseFL = ScreenUtil.createMyFlowLayoutV2(this.context, 0, 0, 5, 0);
        for (int i = 0; i < strList.size(); i++) {
            TextView textView = ScreenUtil.createTextView(this.context, strList.get(i), 12, "orange");
            textView.setTag("common," + i);
            textView.setOnClickListener(this);
            this.diagnoseFL.addView(textView);
        }
        this.tagsLL.addView(this.diagnoseFL);
    }

    /**
     * Fetches the patient from the server when no local row exists. The same response body is
     * parsed once as Result for the ACK check and again as Patient; the old row with that
     * accountNo is deleted and the new one saved under this doctor before message 111 asks the
     * main thread to reload it.
     */
    private void loadPatientThread(final String patientAccountNo, final String doctorAccountNo) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    Map<String, String> param = new HashMap<String, String>();
                    param.put("patientAccountNo", patientAccountNo);
                    param.put("fromAccountNo", doctorAccountNo);

                    String result = WebRequestUtils.getInstance(MyApplication.getContext()).synPost("https://m.clinic.example/gateway/getPatientV3.action", param);
                    Gson gson = new Gson();

                    Result rs = gson.fromJson(result, Result.class);
                    if(rs != null && rs.getErrorCode() != null && "ACK".equals(rs.getErrorCode())) {
                        try {
                            Patient _patient = gson.fromJson(result, Patient.class);
                            if(_patient != null) {
                                try {
                                    finalDb.deleteByWhere(Patient.class, "accountNo='"+ sqlEscape(_patient.getAccountNo()) +"'");
                                    _patient.setDoctorAccountNo(doctorAccountNo);
                                    finalDb.save(_patient);
                                    handler.sendEmptyMessage(111);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        };
        thread.start();
    }

    /**
     * Fetches pageNumber with the current filter, reading both fields when run starts. On ACK it
     * posts message 1 with the parsed list, which may be empty, and returns; any other outcome
     * posts message 2 with the server errorMsg or a default network text.
     */
    private class GetRecordThread extends Thread {

        @Override
        public void run() {
            String errorMsg = "";
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountNo", mAccountNo);
                param.put("patientAccountNo", patientAccountNo);
                param.put("pageNumber", "" + pageNumber);
                param.put("actualPatientId",  actualPatientId != null ? String.valueOf(actualPatientId) : "");

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/getPatientMedicalRecordsV2.action", param);
                if (result != null) {
                    Log.e("收到患者记录返回值", "length=" + result.length());
                    JSONObject object = new JSONObject(result);
                    if (object.has("errorCode")) {
                        String err = object.getString("errorCode");
                        if (err != null && err.equals("ACK")) {

                            List<MedicalRecord> records = new ArrayList<MedicalRecord>();

                            if (object.has("medicalRecords")) {
                                // totalPages changes only when the response holds medicalRecords;
                                // otherwise the previous count stays.
                                totalPages = object.getInt("totalPages");
                                JSONArray jsonArray = object
                                        .getJSONArray("medicalRecords");
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject recordObject = jsonArray
                                                .getJSONObject(i);

                                        MedicalRecord record = new MedicalRecord();

                                        // fullName and recordId are read with getString, so a
                                        // record missing either throws and the whole page ends in
                                        // the error toast; the other fields are optional.
                                        record.setFullName(recordObject
                                                .getString("fullName"));
                                        if (recordObject.has("sex")) {
                                            record.setSex(recordObject
                                                    .getString("sex"));
                                        }
                                        if (recordObject.has("age")) {
                                            record.setAge(recordObject.getString("age"));
                                        }
                                        if (recordObject.has("ageInfo")) {
                                            record.setAgeInfo(recordObject.getString("ageInfo"));
                                        }

                                        if(recordObject.has("actualPatientId")) {
                                            record.setActualPatientId(recordObject.getString("actualPatientId"));
                                        }
                                        // Only the first record of page 1 sets
                                        // latestActualPatientId, so later pages do not overwrite
                                        // it.
                                        if(pageNumber == 1 && i == 0) {
                                            latestActualPatientId = record.getActualPatientId();
                                        }
                                        if(recordObject.has("pic1")) {
                                            record.setPic1(recordObject.getString("pic1"));
                                        }
                                        if(recordObject.has("pic2")) {
                                            record.setPic2(recordObject.getString("pic2"));
                                        }
                                        if(recordObject.has("pic3")) {
                                            record.setPic3(recordObject.getString("pic3"));
                                        }
                                        if(recordObject.has("pic4")) {
                                            record.setPic4(recordObject.getString("pic4"));
                                        }
                                        if(recordObject.has("pic5")) {
                                            record.setPic5(recordObject.getString("pic5"));
                                        }
                                        if(recordObject.has("pic6")) {
                                            record.setPic6(recordObject.getString("pic6"));
                                        }
                                        if(recordObject.has("pic7")) {
                                            record.setPic7(recordObject.getString("pic7"));
                                        }
                                        if(recordObject.has("pic8")) {
                                            record.setPic8(recordObject.getString("pic8"));
                                        }
                                        if(recordObject.has("pic9")) {
                                            record.setPic9(recordObject.getString("pic9"));
                                        }
                                        if (recordObject.has("visiable")) {
                                            record.setVisiable(recordObject.getInt("visiable"));
                                        }
                                        if (recordObject.has("doctorCanDelete")) {
                                            record.setDoctorCanDelete(recordObject.getInt("doctorCanDelete"));
                                        }

                                        record.setRecordId(recordObject.getString("recordId"));
                                        if (recordObject.has("chiefComplain")) {
                                            record.setChiefComplain(recordObject.getString("chiefComplain"));
                                        }
                                        if (recordObject.has("diagnosis")) {
                                            record.setDiagnosis(recordObject.getString("diagnosis"));
                                        }
                                        if (recordObject.has("anamnesis")) {
                                            record.setAnamnesis(recordObject.getString("anamnesis"));
                                        }
                                        record.setPhysicalCondition(JsonUtil.getJsonStr(recordObject, "physicalCondition"));
                                        if (recordObject.has("treatment")) {
                                            record.setTreatment(recordObject.getString("treatment"));
                                        }
                                        if (recordObject.has("content")) {
                                            record.setContent(recordObject.getString("content"));
                                        }
                                        if (recordObject.has("createdOn")) {
                                            record.setCreatedOn(recordObject.getString("createdOn"));
                                        }
                                        if (recordObject.has("drugTypeName")) {
                                            record.setDrugTypeName(recordObject.getString("drugTypeName"));
                                        }
                                        // Only the first prescription of a record is kept; its id
                                        // is what gotoByPre opens.
                                        if (recordObject.has("prescriptions")) {
                                            JSONArray prescriptionArray = recordObject
                                                    .getJSONArray("prescriptions");
                                            if (prescriptionArray.length() > 0) {
                                                JSONObject pre = prescriptionArray
                                                        .getJSONObject(0);
                                                if (pre
                                                        .has("prescriptionId")) {
                                                    record.setPrescriptionId(pre
                                                            .getString("prescriptionId"));
                                                }
                                                if(pre.has("drugItemsDesc")) {
                                                    record.setDrugItemDesc(pre.getString("drugItemsDesc"));
                                                }
                                            }
                                        }

                                        records.add(record);
                                    }
                                }
                            }

                            Message msg = handler.obtainMessage(1);
                            msg.obj = records;
                            msg.sendToTarget();
                            return;
                        }

                        if (object.has("errorMsg")) {
                            errorMsg = object.getString("errorMsg");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(UtilString.isBlank(errorMsg)) {
                errorMsg = "网络异常，请稍后重试。";
            }
            Message msg = handler.obtainMessage(2);
            msg.obj = errorMsg;
            msg.sendToTarget();

            super.run();
        }

    }

    /**
     * Loads actual patients, tags, important flag and feature for the patient. Both account
     * numbers must be non-blank or nothing is requested. A missing errorCode or actualPatients
     * field throws and is caught, leaving local data unchanged.
     */
    private class LoadActualPatientThread extends Thread {

        @Override
        public void run() {
            try {

                if(TextUtils.isEmpty(patientAccountNo)) {
                    return;
                }
                if(TextUtils.isEmpty(mAccountNo)) {
                    return;
                }
                Map<String, String> param = new HashMap<String, String>();
                param.put("doctorAccountNo", mAccountNo);
                param.put("patientAccountNo", patientAccountNo);
                param.put("groupNo", groupNo);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getDoctorActualPatientsV2.action", param);
                if (result != null && result.length() > 0) {
                    Log.e("获取就诊人返回值", result);

                    JSONObject object = new JSONObject(result);

                    String err = object.getString("errorCode");
                    if (err != null && err.equals("ACK")) {


                        try {
                            if (object.has("patient")) {
                                JSONObject jsonObject = object.getJSONObject("patient");

                                try {
                                    // Server tags and important flag are applied only when the
                                    // in-memory patient has no tags yet; message 32 then saves and
                                    // repaints on the main thread.
                                    if (patient != null && UtilString.isBlank(patient.getTags())) {
                                        patient.setTags(jsonObject.getString("tags"));
                                        patient.setImportant(jsonObject.getInt("important"));
                                        handler.sendEmptyMessage(32);
                                    }
                                } catch (Exception e) {
                                }

                                // A patient object without feature throws here and is caught, so
                                // message 30 is not sent and the note stays unchanged.
                                feature = jsonObject.getString("feature");
                                handler.sendEmptyMessage(30);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        JSONArray jsonArray = object.getJSONArray("actualPatients");
                        // Local actual patients are replaced only when the server returns at least
                        // one; an empty array keeps the old rows. actualPatientList is changed on
                        // this thread while the selector reads it on the main thread.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            actualPatientList.clear();
                            //删除原来的就诊人
                            deleteActualPatient();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObject = jsonArray.getJSONObject(i);
                                Gson gson = new Gson();
                                ActualPatient actualPatient = gson.fromJson(jObject.toString(), ActualPatient.class);

                                if (actualPatient != null) {
                                    // diagnosis is filled from the first actual patient only when
                                    // no diagnosis is known yet, so a choice made in the selector
                                    // is not overwritten.
                                    if (diagnosis == null) {
                                        diagnosis = actualPatient.getLatestDiagnosis();
                                    }
                                    actualPatient.setPatientAccountNo(patientAccountNo);
                                    actualPatientList.add(actualPatient);
                                    finalDb.save(actualPatient);
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            super.run();
        }

    }

    private class GetChatAccountInfoThread extends Thread {

        public void run() {
            try {

                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountType", "doctor");
                param.put("doctorAccountNo", mAccountNo);
                param.put("patientAccountNo", patientAccountNo);

                String result = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic.example/gateway/getChatAccountInfo.action", param);
                if (result != null) {
                    Log.e("收到添加患者返回值", result);
                    JSONObject object = new JSONObject(result);
                    if (object.getString("errorCode") != null
                            && object.getString("errorCode").equals("ACK")) {
                        groupNo = object.getString("groupNo");
                        handler.sendEmptyMessage(33);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.run();
        }

    }

    /**
     * Uploads the trimmed feature note for this doctor and patient; only an ACK posts message 30,
     * and failures are printed only.
     */
    private class UpdatePatientFeatureThread extends Thread {
        public void run() {
            try {

                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountType", "doctor");
                param.put("fromAccountNo", mAccountNo);
                param.put("patientAccountNo", patientAccountNo);
                param.put("groupNo", groupNo != null ? groupNo : "");
                param.put("feature", feature != null ? feature.trim() : "");


                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/updateDoctorPatientFeature.action", param);
                if (result != null) {
                    Log.e("收到添加患者返回值", result);
                    JSONObject object = new JSONObject(result);
                    if (object.has("errorCode") && object.getString("errorCode") != null
                            && object.getString("errorCode").equals("ACK")) {
                        handler.sendEmptyMessage(30);
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.run();
        }

    }

    private void closeLoadingRL() {
    }
}
