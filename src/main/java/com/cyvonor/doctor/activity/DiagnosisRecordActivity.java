/*
 * Shows a doctor's diagnosis records for one patient account and the chosen actual patient, and
 * lets the doctor add, edit, delete, copy and send them. onCreate reads the intent extras and the
 * stored login name, then starts an async POST for the records. WebRequestUtils calls back into
 * onSuccess, which matches the URL and posts message 18, 4 or 3 to MyHandler, which hands the JSON
 * to afterLoadPatientList, afterDelSuccess or afterSendSuccess. The actual-patient choices come
 * from the local FinalDb cache, or, when that is empty, from a background thread that fetches them
 * and rewrites the cache. Child screens return through onActivityResult under request codes 27
 * (edit) and 14 (patient selection).
 */
package com.cyvonor.doctor.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DiagnosisRecordAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;

import java.io.Serializable;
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
 * Registers itself as the CallBack for every web request, so onSuccess must tell the responses
 * apart by URL.
 */
public class DiagnosisRecordActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    private Context context;

    @ViewInject(id = R.id.lv_patient)
    private ListView patientlistView;
    @ViewInject(id = R.id.tv_title)
    private TitleTextView titleTV;
    @ViewInject(click = "click", id = R.id.bottom_rl)
    private RelativeLayout bottomRL;
    @ViewInject(click = "click", id = R.id.save_tv)
    private TextView addTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;
    @ViewInject(click = "click", id = R.id.tv_view_pics)
    private TextView chatPicsTV;
    @ViewInject(id = R.id.tv_patient_info)
    private TextView patientInfoTV;
    @ViewInject(click = "click", id = R.id.rl_select_actual_patient)
    private RelativeLayout selectActualPatientTV;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place, so the adapter
     * keeps the same reference.
     */
    private List<MedicalRecord> lists;
    private DiagnosisRecordAdapter doctorListAdapter = null;
    private String doctorAccountNo = "";
    private String patientAccountNo = "";
    /**
     * Sent with every load and send request and passed to the edit screen; showActualPatient
     * overwrites it whenever an actualPatient object is present.
     */
    private String actualPatientId = "";
    private SharedPreferences sharedata;

    /**
     * Set only by initSendBtn: true when at least one record is loaded; the send bar ignores
     * clicks while it is false.
     */
    private boolean sendAvail;
    private MyHandler handler;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    private FinalDb finalDb;
    /**
     * Written by the context menu just before deleteMsgTempById reads it.
     */
    private String recordId = "";
    private ClipboardManager myClipboard;
    @ViewInject(id = R.id.iv_right)
    private ImageView rightIV;

    private String groupType;
    private String groupName;
    private String groupNo;
    /**
     * The value "diseaseManage" hides the right icon and blocks the patient selector.
     */
    private String fromPage;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosis_record);
        context = this;
        handler = new MyHandler(this);
        // If no login name is stored the account is the empty string, and LoadActualPatientThread
        // then returns without fetching.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Local database holding cached ActualPatient rows, opened with schema version 4 and an
        // update listener.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", false, 4, new FinalDbUpdateListener());

        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        actualPatientId = getIntent().getStringExtra("actualPatientId");
        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");
        fromPage = getIntent().getStringExtra("fromPage");
        actualPatient = (ActualPatient) getIntent().getSerializableExtra("currentActualPatient");
        showActualPatient();
        if (UtilString.isNotBlank(fromPage) && fromPage.equals("diseaseManage")) {
            rightIV.setVisibility(View.GONE);
        }
        // lists must exist before initView, since the adapter is built on this same list.
        lists = new ArrayList<MedicalRecord>();
        initView();
        if (isAssistant()) {
            bottomRL.setVisibility(View.GONE);
        }
        // The records arrive later through onSuccess and MyHandler, not within this call.
        loadDoctorDiagnosisRecords();
        actualPatientList = new ArrayList<ActualPatient>();
        loadActualPatientsFromLocal();
        // The network fetch runs only when the cache has no rows for this account; a non-empty
        // cache is used as is.
        if (actualPatientList == null || actualPatientList.size() <= 0) {
            new LoadActualPatientThread().start();

        }
    }

    /**
     * Candidates for the patient selector, filled from the local database or by
     * LoadActualPatientThread.
     */
    private ArrayList<ActualPatient> actualPatientList;

    /**
     * 转义SQL字符串中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a single-quoted SQL literal, e.g.
        // O'Neil becomes O''Neil.
        return value == null ? null : value.replace("'", "''");
    }

    private void loadActualPatientsFromLocal() {
        // Cached rows for this patient account, ordered by actualPatientId with the highest first;
        // a null result is replaced by an empty list so callers can call size safely.
        actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class, "patientAccountNo='" + escapeSql(patientAccountNo) + "'", "actualPatientId desc");
        if (actualPatientList == null) {
            actualPatientList = new ArrayList<ActualPatient>();
        }
    }

    private ActualPatient actualPatient;

    private void showActualPatient() {
        if (actualPatient != null) {
            // The numeric id becomes a String through concatenation, e.g. 12 becomes "12".
            actualPatientId = actualPatient.getActualPatientId() + "";
            // The label reads as full name, sex and age info, separated by single spaces.
            patientInfoTV.setText(actualPatient.getFullName() + " " + actualPatient.getSex() + " " + actualPatient.getAgeInfo());
        } else {
            patientInfoTV.setText("请选择就诊人");
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.save_tv:
                Intent i = new Intent();
                i.setClass(context, DiagnosisRecordEditActivity.class);
                i.putExtra("patientAccountNo", patientAccountNo);
                i.putExtra("actualPatientId", actualPatientId);
                // Request code 27 makes onActivityResult set updated and reload the records.
                startActivityForResult(i, 27);
                break;
            case R.id.bottom_rl:
                // Ignored while no records are loaded; initSendBtn also shows the bar in its
                // disabled color.
                if (!sendAvail) {
                    return;
                }
                existDialog = new DialogSelect(context, "确定发送诊疗记录给患者吗？", "", "确定", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                // The loading dialog is hidden again in onSuccess, onFailure and
                                // MyHandler.handleMessage.
                                showLoadingDialog("发送中");
                                sendDiagnosisRecords();
                                break;
                        }
                    }
                });
                existDialog.show();
                break;
            case R.id.tv_view_pics:
                Intent j = new Intent();
                j.setClass(context, DoctorPatientPicturesActivity.class);
                j.putExtra("patientAccountNo", patientAccountNo);
                context.startActivity(j);
                break;
            case R.id.rl_select_actual_patient:
                showActualPatientSelect();
                break;
            case R.id.toback:
                // RESULT_OK is returned only after a record was added or edited, so the caller
                // knows whether to refresh.
                if (updated) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 删除js结果回调
     */
    private void afterDelSuccess(String json) {
        // tip starts as the server's errorMsg; on ACK it becomes the success text and the list is
        // reloaded, and otherwise the errorMsg is shown. Bad JSON or a missing key makes getString
        // throw, which shows the failure text.
        String tip;
        try {
            JSONObject jo = new JSONObject(json);
            tip = jo.getString("errorMsg");
            String errorCode = jo.getString("errorCode");
            if (TextUtils.equals("ACK", errorCode)) {
                tip = "删除成功";
                Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
                loadDoctorDiagnosisRecords();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            tip = "删除失败";
        }
        Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
    }

    /**
     * Set to true only when the edit screen returns RESULT_OK under request code 27; read when
     * leaving through the back button.
     */
    private boolean updated = false;

    /**
     * On ACK this shows a confirm dialog whose button closes the activity; any other code shows
     * the server's errorMsg, and unreadable JSON shows the failure text.
     */
    private void afterSendSuccess(String json) {
        String tip;
        try {
            JSONObject jo = new JSONObject(json);
            tip = jo.getString("errorMsg");
            String errorCode = jo.getString("errorCode");
            if (TextUtils.equals("ACK", errorCode)) {
                forceDialog = new DialogMsgOpt(context, "发送成功", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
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
            tip = "发送失败";
        }
        Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        // Results other than RESULT_OK are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == 27) {
                updated = true;
                loadDoctorDiagnosisRecords();
            } else if (requestCode == 14) {
                intent.getStringExtra("content");
                // voValue carries the chosen patient's id as a string, which is compared with each
                // cached patient's id in the same string form.
                String value = intent.getStringExtra("voValue");
                if (UtilString.isNotBlank(value)) {
                    for (ActualPatient i : actualPatientList) {
                        if (value.equals(i.getActualPatientId() + "")) {
                            // A match replaces the current patient, updates the label and reloads
                            // the records for the new actualPatientId.
                            actualPatient = i;
                            showActualPatient();
                            loadDoctorDiagnosisRecords();
                        }
                    }
                }
            }
        }
    }


    private void initView() {
        // The null check means the adapter, click listener and context menu are set up only once.
        if (doctorListAdapter == null) {
            doctorListAdapter = new DiagnosisRecordAdapter(this, lists, handler);
            patientlistView.setAdapter(doctorListAdapter);
            patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MedicalRecord medicalRecord = lists.get(position);
                    Intent i = new Intent();
                    i.setClass(context, DiagnosisRecordEditActivity.class);
                    i.putExtra("patientAccountNo", patientAccountNo);
                    i.putExtra("actualPatientId", actualPatientId);
                    // Passing recordId and content opens the edit screen on an existing record,
                    // while the add button passes neither.
                    i.putExtra("recordId", medicalRecord.getRecordId());
                    i.putExtra("content", medicalRecord.getContent());
                    startActivityForResult(i, 27);
                }
            });
            registerForContextMenu(patientlistView);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Item ids 1 and 2 must match the cases in onContextItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, "删除");
        menu.add(Menu.NONE, 2, Menu.NONE, "复制");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The long-pressed row's position indexes straight into lists.
        int id = menuInfo.position;
        MedicalRecord medicalRecord = lists.get(id);
        switch (item.getItemId()) {
            case 1:
                // Kept in the field because deleteMsgTempById reads the id from there rather than
                // from a parameter.
                recordId = medicalRecord.getRecordId();
                deleteMsgTempById();
                break;
            case 2:
                String text = medicalRecord.getContent();
                // Copies the record text to the clipboard as plain text with the label "text".
                ClipData clip = ClipData.newPlainText("text", text);
                myClipboard.setPrimaryClip(clip);
                Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The response comes back as message 4 and ends in afterDelSuccess.
     */
    private void deleteMsgTempById() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("medicalRecordId", recordId);
        map.put("fromAccountNo", doctorAccountNo);// 登录账号
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-host.example/gateway/delDiagnosisRecord.action", map, this);
    }

    /**
     * Group fields are added only when groupNo is non-blank; the response comes back as message
     * 18.
     */
    private void loadDoctorDiagnosisRecords() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromAccountNo", doctorAccountNo);// 登录账号
        map.put("fromAccountType", "doctor");
        map.put("patientAccountNo", patientAccountNo);
        map.put("actualPatientId", actualPatientId);
        if (UtilString.isNotBlank(groupNo)) {
            map.put("groupNo", groupNo);
            map.put("groupType", groupType);
            map.put("groupName", groupName);
        }
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-host.example/gateway/getDiagnosisRecords.action", map, this);
    }

    /**
     * Group fields are added here when groupType is non-blank; the response comes back as message
     * 3.
     */
    private void sendDiagnosisRecords() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromAccountNo", doctorAccountNo);// 登录账号
        map.put("fromAccountType", "doctor");
        map.put("patientAccountNo", patientAccountNo);
        map.put("actualPatientId", actualPatientId);
        if (UtilString.isNotBlank(groupType)) {
            map.put("groupNo", groupNo);
            map.put("groupType", groupType);
            map.put("groupName", groupName);
        }
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-host.example/gateway/sendDiagnosisRecords.action", map, this);
    }


    /**
     * 诊疗记录列表json串结果解析
     */
    private void afterLoadPatientList(String json) {
        // On ACK the list is cleared and rebuilt, and each record field is set only if its key is
        // present. A non-ACK reply keeps the old rows but still refreshes the adapter and the
        // empty view.
        try {
            Log.e("获取患者列表", json);
            if (UtilString.isBlank(json)) {
                return;
            }
            JSONObject jo = new JSONObject(json);
            String errorCode = jo.getString("errorCode");
            if (errorCode.equals("ACK")) {
                lists.clear();
                JSONArray array = jo.getJSONArray("records");
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        MedicalRecord record = new MedicalRecord();
                        if (obj.has("content")) {
                            record.setContent(obj.getString("content"));
                        }
                        if (obj.has("createdOn")) {
                            record.setCreatedOn(obj.getString("createdOn"));
                        }
                        if (obj.has("recordId")) {
                            record.setRecordId(obj.getString("recordId"));
                        }
                        lists.add(record);
                    }
                }
                // Recomputes send availability from the rebuilt list before the adapter is
                // notified.
                initSendBtn();
                if (jo.has("actualPatient")) {
                    JSONObject actualPatient = jo.getJSONObject("actualPatient");
                    // A Gson failure on the optional actualPatient object is ignored, so the
                    // records still display.
                    try {
                        Gson gson = new Gson();
                        this.actualPatient = gson.fromJson(actualPatient.toString(), ActualPatient.class);
                        showActualPatient();
                    } catch (Exception e) {
                        ;
                    }
                }
            }
            // From five records upward the list stacks from the bottom and auto-scrolls so the
            // last rows stay visible; with four or fewer the layout is left unchanged.
            if (lists.size() >= 5) {
                patientlistView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                patientlistView.setStackFromBottom(true);
            }
            doctorListAdapter.notifyDataSetChanged();
            // The empty placeholder is visible exactly when lists is empty.
            if (lists.size() <= 0) {
                emptyRL.setVisibility(View.VISIBLE);
            } else {
                emptyRL.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // errinfo is blank here, so the toast shows the fixed failure text.
            String errinfo = "";
            if (UtilString.isBlank(errinfo)) {
                errinfo = "获取数据失败";
            }
            Toast.makeText(context, errinfo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps sendAvail and the bar color in step: disabled color for a null or empty list, green
     * otherwise.
     */
    private void initSendBtn() {
        if (lists == null || lists.size() <= 0) {
            sendAvail = false;
            bottomRL.setBackgroundColor(context.getResources().getColor(R.color.button_disable_color));
        } else {
            sendAvail = true;
            bottomRL.setBackgroundColor(context.getResources().getColor(R.color.green_default));
        }
    }

    @Override
    public void onSuccess(String url, String result) {
        hideLoadingDialog();
        if (UtilString.isBlank(result)) {
            return;
        }
        // URLs are matched exactly; a response for any other URL is ignored.
        if (TextUtils.equals(url, "https://m.clinic-host.example/gateway/getDiagnosisRecords.action")) {
            if (result != null) {
                Message msg = handler.obtainMessage(18);
                Bundle data = new Bundle();
                data.putString("resultJsonStr", result);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        } else if (url.equals("https://m.clinic-host.example/gateway/delDiagnosisRecord.action")) {
            Message msg = handler.obtainMessage(4);
            Bundle data = new Bundle();
            data.putString("resultJsonStr", result);
            msg.setData(data);
            handler.sendMessage(msg);
        } else if (url.equals("https://m.clinic-host.example/gateway/sendDiagnosisRecords.action")) {
            Message msg = handler.obtainMessage(3);
            Bundle data = new Bundle();
            data.putString("resultJsonStr", result);
            msg.setData(data);
            handler.sendMessage(msg);
        }

    }

    @Override
    public void onLoading(long total, long current) {

    }

    @Override
    public void onFailure(String error) {
        // A failure only hides the loading dialog; no message is shown and the list stays as it
        // was.
        hideLoadingDialog();
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive. Codes
     * 18, 4 and 3 map to load, delete and send results.
     */
    static class MyHandler extends Handler {
        WeakReference<DiagnosisRecordActivity> mActivity;

        MyHandler(DiagnosisRecordActivity activity) {
            mActivity = new WeakReference<DiagnosisRecordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DiagnosisRecordActivity theActivity = mActivity.get();
            // A collected activity means the message is dropped.
            if (theActivity == null) {
                return;
            }
            theActivity.hideLoadingDialog();
            Bundle data = msg.getData();
            switch (msg.what) {
                case 18:
                    theActivity.afterLoadPatientList(data.getString("resultJsonStr"));
                    break;
                case 4:
                    theActivity.afterDelSuccess(data.getString("resultJsonStr"));
                    break;
                case 3:
                    theActivity.afterSendSuccess(data.getString("resultJsonStr"));
                    break;
            }
        }
    }


    /**
     * Needs both account numbers, or it returns at once. The POST is synchronous, so it runs on
     * this background thread. Only an ACK reply with a non-empty array clears the in-memory list
     * and the cached rows before saving each parsed patient; any other reply leaves both
     * untouched.
     */
    private class LoadActualPatientThread extends Thread {
        @Override
        public void run() {
            try {
                if (TextUtils.isEmpty(patientAccountNo)) {
                    return;
                }
                if (TextUtils.isEmpty(doctorAccountNo)) {
                    return;
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);// 登录账号
                map.put("patientAccountNo", patientAccountNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-host.example/gateway/getDoctorActualPatientsV2.action", map);
                if (result != null && result.length() > 0) {
                    Log.e("获取处方药品明细返回值", result);
                    JSONObject jo = new JSONObject(result);
                    String errorCode = jo.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        JSONArray array = jo.getJSONArray("actualPatients");
                        if (array != null && array.length() > 0) {
                            actualPatientList.clear();
                            deleteActualPatient();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                Gson gson = new Gson();
                                ActualPatient patient = gson.fromJson(obj.toString(), ActualPatient.class);
                                if (patient != null) {
                                    // Tagging the row with the account lets the next
                                    // loadActualPatientsFromLocal query find it.
                                    patient.setPatientAccountNo(patientAccountNo);
                                    actualPatientList.add(patient);
                                    finalDb.save(patient);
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

    /**
     * Removes every cached patient row for this account; a database error is printed and the save
     * loop continues.
     */
    private void deleteActualPatient() {
        try {
            finalDb.deleteByWhere(ActualPatient.class, "patientAccountNo='" + escapeSql(patientAccountNo) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when opened from disease management, when there is no patient account, or when
     * no patients are loaded yet. Otherwise it builds one option per patient, holding the name,
     * the id as a string and a "sex age" line, and opens the bottom selector with request code 14.
     */
    private void showActualPatientSelect() {
        if (UtilString.isNotBlank(fromPage) && fromPage.equals("diseaseManage")) {
            return;
        }
        if (TextUtils.isEmpty(patientAccountNo)) {
            return;
        }
        if (actualPatientList == null || actualPatientList.size() <= 0) {
            return;
        }
        List<OptionVO> list = new ArrayList<OptionVO>();
        for (ActualPatient i : actualPatientList) {
            String displayName = i.getFullName();
            list.add(new OptionVO(i.getFullName(), "", i.getActualPatientId() + "", "showDisplayName", i.getSex() + " " + i.getAgeInfo()));
        }
        Intent i = new Intent();
        // ArrayList is Serializable, and the cast selects the Serializable overload of putExtra.
        i.putExtra("options", (Serializable) list);
        i.setClass(DiagnosisRecordActivity.this, BottomSelectDialogActivity.class);
        startActivityForResult(i, 14);
    }
}
