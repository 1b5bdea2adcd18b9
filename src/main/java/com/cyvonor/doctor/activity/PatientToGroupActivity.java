/*
 * Lets the logged-in doctor choose which of their groups a patient belongs to, and saves only the
 * groups that changed. A background thread posts the doctor's and the patient's account to a
 * gateway action and parses the returned "tags" into rows, each with a joined flag. It hands the
 * rows to the UI-thread handler, which appends them and records each group's starting flag in
 * initialJoinMap. Tapping a row flips its flag, and the save button is shown only while some flag
 * differs from its start. Saving starts one add or exit thread per changed group, each replies
 * with message 2, and the screen closes once all replies arrive without a failure.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.JoinPatientGroupAdapter;
import com.cyvonor.model.JoinedPatientGroup;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类是：医生给患者的分组进行修改
 */

public class PatientToGroupActivity extends BaseActivity {
    private HttpClient httpClient;
    @ViewInject(id = R.id.divider_iv)
    private ImageView mDivider;//做数据分割
    @ViewInject(click = "click",id = R.id.toback)
    private ImageView mBackIV;
    @ViewInject(click = "click",id = R.id.save_tv)
    private TextView mSaveTV;
    @ViewInject(id = R.id.listview)
    private ListView mGroupListView;
    @ViewInject(click = "click",id = R.id.new_group_btn)
    private Button mNewGroupBtn;

    /**
     * The doctor's account comes from the "loginname" entry in the "data" preferences. The
     * patient's account comes from the "account" extra, or from the patient extra when "account"
     * is absent.
     */
    private Patient patient;
    private String mAccountNo;
    private String patientAccountNo;
    /**
     * The same list instance is handed to JoinPatientGroupAdapter, so rows added here appear after
     * notifyDataSetChanged.
     */
    private List<JoinedPatientGroup> mList;
    /**
     * Maps each group name to its joined flag as loaded from the server. It is the baseline for
     * change detection, and also the key that keeps a group name from being appended twice after a
     * reload.
     */
    private HashMap<String,Boolean> initialJoinMap;
    private Boolean isSaveCalled;
    /**
     * True while a fetch thread is running. During that time save taps are ignored and
     * onActivityResult does not start another fetch.
     */
    private Boolean isUpdating;
    /**
     * The number of request threads started by the last save, one per changed group. It is set
     * before any of those threads start.
     */
    private int threadCount;
    /**
     * Counts replies of type 2 from the save threads. The activity finishes when this reaches
     * threadCount and none failed (saveFailed).
     */
    private int messageCount;
    /** Set when a save request failed or was refused; the screen then stays once all have ended. */
    private boolean saveFailed;
    private JoinPatientGroupAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_to_group);
        mAccountNo = getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", "");
        patientAccountNo = getIntent().getStringExtra("account");
        patient = (Patient) getIntent().getSerializableExtra("patient");
        // If neither extra supplies an account, patientAccountNo stays null.
        if(patient!=null){
            if (patientAccountNo == null)
                patientAccountNo = patient.getAccountNo();
        }
        mList = new ArrayList<JoinedPatientGroup>();
        initialJoinMap=new HashMap<String,Boolean>();
        // Must run after mList exists, because the adapter built here wraps that list.
        initView();
        httpClient=new DefaultHttpClient();
        new getGroupThread().start();
        isSaveCalled=false;
        isUpdating=true;
        messageCount=0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads the groups when the new-group screen returns RESULT_OK. Only names not already
        // in initialJoinMap are added, so existing rows keep any unsaved choices.
        if(resultCode==Activity.RESULT_OK&&!isUpdating){
            isUpdating=true;
            new getGroupThread().start();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                // Message 1 carries the groups parsed by the fetch thread. The divider colour
                // depends on whether the list is empty.
                case 1:
                    // Known names are skipped. For example, if rows A and B exist and the server
                    // returns A, B and C, only C is appended, and its flag becomes its baseline.
                    for(JoinedPatientGroup joinedGroup : (List<JoinedPatientGroup>) msg.obj){
                        if(initialJoinMap.containsKey(joinedGroup.getGroupName()))
                            continue;
                        mList.add(joinedGroup);
                        initialJoinMap.put(joinedGroup.getGroupName(),joinedGroup.isJoined());
                    }
                    if(mList.size()==0)
                        mDivider.setBackgroundResource(R.color.bg_gray);
                    else
                        mDivider.setBackgroundResource(R.color.littlegray);
                    mAdapter.notifyDataSetChanged();
                    break;
                // Message 2 means one add or exit request has ended, whether it succeeded or
                // failed; arg1 is 1 when it failed or was refused.
                case 2:
                    messageCount++;
                    saveFailed |= msg.arg1 == 1;
                    // For example, with three changed groups the screen closes on the third
                    // message. After a failure it stays, and the save may be tapped again.
                    if(messageCount==threadCount) {
                        if (!saveFailed)
                            PatientToGroupActivity.this.finish();
                        else {
                            Toast.makeText(PatientToGroupActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                            messageCount = 0;
                            saveFailed = false;
                            isSaveCalled = false;
                        }
                    }
                    break;
            }
        }
    };

    private void initView() {
        // mList is still empty when this is first called from onCreate, so the divider starts
        // grey.
        if(mList.size()==0)
            mDivider.setBackgroundResource(R.color.bg_gray);
        else
            mDivider.setBackgroundResource(R.color.littlegray);
        mAdapter=new JoinPatientGroupAdapter(this,mList);
        mGroupListView.setAdapter(mAdapter);
        mGroupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // The icon on the tapped row view is changed directly, alongside the model flag,
                // so the row updates without a full adapter refresh.
                if(mList.get(position)==null)
                    return;
                ImageView mImageView = view.findViewById(R.id.check_icon_iv);
                if(mList.get(position).isJoined()){
                    mList.get(position).setJoined(false);
                    mImageView.setImageResource(R.drawable.unselected);
                }else{
                    mList.get(position).setJoined(true);
                    mImageView.setImageResource(R.drawable.selected_green);
                }
                // XOR is true only when the current and starting flags differ; for example,
                // starting joined and now unjoined gives true. The loop stops at the first
                // difference, so afterwards hasChanged is true exactly when any group differs.
                boolean hasChanged=false;
                for(int i=0;i<mList.size();i++){
                    String groupName = mList.get(i).getGroupName();
                    boolean currentFlag = mList.get(i).isJoined();
                    if (initialJoinMap.containsKey(groupName)) {
                        boolean initialFlag = initialJoinMap.get(groupName);
                        hasChanged=currentFlag^initialFlag;
                        if(hasChanged)
                            break;
                    }
                }
                if(hasChanged)
                    mSaveTV.setVisibility(View.VISIBLE);
                else
                    mSaveTV.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Receives clicks for the three views whose ViewInject annotations name "click".
     */
    public void click(View view){
        switch (view.getId()){
            case R.id.toback:
                PatientToGroupActivity.this.finish();
                break;
            case R.id.save_tv:
                // A save tap during a fetch is dropped, because the baseline in initialJoinMap may
                // still be growing.
                if(isUpdating)
                    break;
                // isSaveCalled lets the save run once, or again after a failed one. Later taps do
                // nothing while requests are in flight.
                if (!isSaveCalled && mList.size()>0) {
                    isSaveCalled=true;
                    int len = mList.size();
                    // The counter is reset before the loop, so it counts only the requests of this
                    // save.
                    threadCount = 0;
                    for (int i = 0; i < len; i++) {
                        String groupName = mList.get(i).getGroupName();
                        boolean currentFlag = mList.get(i).isJoined();
                        if (initialJoinMap.containsKey(groupName)) {
                            boolean initialFlag = initialJoinMap.get(groupName);
                            // Only changed groups get a request: those joined now are added, the
                            // rest are exited. For example, a start of {A: joined, B: not joined}
                            // and a current state of {A: not joined, B: joined} gives an exit for
                            // A and an add for B, with threadCount 2.
                            if (currentFlag ^ initialFlag) {
                                threadCount+=1;
                                if(currentFlag)
                                    new AddToGroupThread(groupName).start();
                                else
                                    new ExitGroupThread(groupName).start();
                            }
                        }
                    }
                }
                break;
            case R.id.new_group_btn:
                // Opens PatientGroupMembersActivity with the patient and request code 1. The
                // result is handled in onActivityResult.
                Intent intent =new Intent();
                intent.putExtra("patient", patient);
                intent.setClass(PatientToGroupActivity.this, PatientGroupMembersActivity.class);
                PatientToGroupActivity.this.startActivityForResult(intent, 1);
                break;
        }
    }
    /**
     * Fetches this patient's groups for the doctor. The body is parsed for "tags" only when its
     * errorCode is "ACK". On any other reply or exception, no message is sent.
     */
    private class getGroupThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String,String> map=new HashMap<String,String>();
                map.put("fromAccountNo",mAccountNo);
                map.put("patientAccountNo",patientAccountNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctorapp.example/gateway/getPatientToDoctorTagsV2.action", map);
                Log.e("收到患者所加入分组列表",result);
                Gson gson=new Gson();
                Result resultModel=gson.fromJson(result, Result.class);
                if(resultModel!=null&&resultModel.getErrorCode()!=null&&"ACK".equals(resultModel.getErrorCode())){
                    try {
                        JSONObject mResultJ=new JSONObject(result);
                        JSONArray mTagsJ=mResultJ.getJSONArray("tags");
                        // Groups are parsed here and appended to mList on the UI thread.
                        List<JoinedPatientGroup> parsed = new ArrayList<JoinedPatientGroup>();
                        for(int i=0;i<mTagsJ.length();i++){
                            JSONObject mJoinJ=mTagsJ.getJSONObject(i);
                            JoinedPatientGroup joinedGroup = new JoinedPatientGroup();
                            joinedGroup.setGroupName(mJoinJ.getString("tagName"));
                            // Only an "exist" value of "Y" marks the group as joined; any other
                            // value means not joined.
                            joinedGroup.setJoined(mJoinJ.getString("exist").equals("Y") ? true : false);
                            parsed.add(joinedGroup);
                        }
                        // The list and adapter are updated on the UI thread through the handler,
                        // not from this thread.
                        handler.obtainMessage(1, parsed).sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached after both success and a caught exception, so a failed fetch still
            // re-enables saving and reloading.
            isUpdating=false;
            super.run();
        }
    }
    /**
     * Adds the patient to one group. Whichever way the request ends, exactly one message 2 is
     * sent: arg1 is 0 on "ACK" and 1 on any other reply or an exception. This lets the handler's
     * count reach threadCount.
     */
    private class AddToGroupThread extends Thread {
        private String groupName;
        public AddToGroupThread(String groupName){
            this.groupName=groupName;
        }
        @Override
        public void run() {
            try {
                Map<String,String> map=new HashMap<String,String>();
                map.put("fromAccountNo",mAccountNo);
                map.put("tagName",groupName);
                // A null patient account is sent as an empty string.
                map.put("patientAccountNosStr",patientAccountNo!=null ? patientAccountNo :"");
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctorapp.example/gateway/addDoctorPatientTagV2.action",map );
                Log.e("收到新增患者返回值",result);
                Result resultModel = new Gson().fromJson(result, Result.class);
                handler.obtainMessage(2, resultModel != null && "ACK".equals(resultModel.getErrorCode()) ? 0 : 1, 0).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                handler.obtainMessage(2, 1, 0).sendToTarget();
            }
            super.run();
        }
    }
    /**
     * Removes the patient from one group through the batch-delete action. It reports back with
     * message 2 in the same way as AddToGroupThread.
     */
    private class ExitGroupThread extends Thread {
        private String groupName;
        public ExitGroupThread(String groupName){
            this.groupName=groupName;
        }
        @Override
        public void run() {
            try {
                Map<String,String> map=new HashMap<String,String>();
                map.put("fromAccountNo",mAccountNo);
                map.put("tagName",groupName);
                // Unlike the add request, the patient account is put in as it is, even when it is
                // null.
                map.put("patientAccountNosStr",patientAccountNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctorapp.example/gateway/batchDeleteDoctorPatientTagV2.action", map);
                Log.e("收到新增患者返回值",result);
                Result resultModel = new Gson().fromJson(result, Result.class);
                handler.obtainMessage(2, resultModel != null && "ACK".equals(resultModel.getErrorCode()) ? 0 : 1, 0).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                handler.obtainMessage(2, 1, 0).sendToTarget();
            }
            super.run();
        }
    }
}
