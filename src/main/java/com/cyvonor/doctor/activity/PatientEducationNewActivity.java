/*
 * Lets a doctor write and bulk-send either a clinic notice (text plus an optional image) or a
 * reminder that points to an article or URL, addressed to a chosen audience. onCreate seeds the
 * content type, article fields and audience (userType plus userJson) from intent extras, a team
 * group, a locally stored patient, or an earlier PatientEducation record. initSelectedUsers
 * renders the labels from those fields and runs again when the audience picker (request 10) or
 * history (request 11) returns. Sending runs confirm dialog, then startSendMsg validation, then
 * either an image upload (whose 11002 message leads to uploadPicSuccess) or sendMsgThread
 * directly. The background post reports back through MyHandler, which hides the loading dialog
 * before acting on each message.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.model.PatientEducation;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.pictureselector.PictureSelectorUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新建患教文章/门诊公告群发
 */
public class PatientEducationNewActivity extends BaseActivity {

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(id = R.id.tv_title)
    private TextView titleTV;
    @ViewInject(click = "click", id = R.id.tv_history)
    private TextView historyTV;
    @ViewInject(click = "click", id = R.id.rl_upload_optrate)
    private RelativeLayout uploadOperateRL;
    @ViewInject(click = "click", id = R.id.rl_upload_pic)
    private RelativeLayout uploadPicRL;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;


    @ViewInject(id = R.id.et_content)
    private EditText remindET;
    @ViewInject(click = "click", id = R.id.tv_clear)
    private TextView clearTV;
    /**
     * Keeps the "n/500" counter under the edit box in step with the typed text; attached at the
     * end of onCreate.
     */
    private TextWatcher watcher;

    //选择患者，指定组
    @ViewInject(id = R.id.iv_right_jiantou)
    private ImageView jiantouIv;
    @ViewInject(id = R.id.tv_page_title)
    private TextView pageTitleTV;
    @ViewInject(id = R.id.tv_patients)
    private TextView patientsTV;
    @ViewInject(click = "click", id = R.id.rl_sys_education)
    private RelativeLayout userRL;
    //医嘱预览
    @ViewInject(click = "click", id = R.id.rl_article_info)
    private RelativeLayout articleRL;
    @ViewInject(id = R.id.tv_object_name)
    private TextView objectNameTV;
    @ViewInject(id = R.id.tv_date)
    private TextView dateTV;

    @ViewInject(id = R.id.tv_number)
    private TextView numTV;
    @ViewInject(click = "click", id = R.id.iv_del)
    private ImageView delPicRL;

    @ViewInject(id = R.id.rl_add_pic)
    private RelativeLayout addPicRL;
    @ViewInject(id = R.id.iv_icon)
    private ImageView picIV;

    private Context context;
    private SharedPreferences sharedata;
    /**
     * Created in onCreate on the main thread, so background results from sendMsgThread and the
     * upload are handled on the UI thread.
     */
    private PatientEducationNewActivity.MyHandler handler;
    private String doctorAccountNo;

    /**
     * Kept as a field so the confirm buttons can dismiss it and onDestroy can close it if it is
     * still showing.
     */
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    private FinalDb finalDb;
    /**
     * Read from the intent only outside team mode; getPatient uses it to look up the patient
     * locally.
     */
    private String patientAccountNo;

    /**
     * The text that is sent; startSendMsg reloads it from the edit box just before sending.
     */
    private String remind = "";
    /**
     * JSON audience sent as the "userJson" parameter; its shape follows userType: "all" and
     * "guest" carry only userType, "patient" adds a patients array (patientId, accountNo,
     * patientName), "group" a groups array with groupName, and "chatGroup" the groupType, groupNo
     * and groupName.
     */
    private String userJson = "";
    /**
     * Selects the content kind: "notice", "url" or "article" each get their own labels and layout
     * in onCreate and initSelectedUsers.
     */
    private String objectType = "";
    /**
     * Defaults to "all", so with no preset and no picker result the message goes to every patient.
     */
    private String userType = "all";
    /**
     * Only the value "updatePage" makes closeActivity ask the caller to refresh its list.
     */
    private String fromPage;
    /**
     * For "article" objects initSelectedUsers builds articleUrl from this id.
     */
    private String articleId = "";
    private String title = "";
    /**
     * Server-side picture path sent as "pic"; replaced by the upload result in uploadPicSuccess.
     */
    private String pic = "";

    private String articleUrl = "";
    /**
     * Upper bound on reminder length, shown in the counter and enforced in startSendMsg.
     */
    private int numLimit = 500;
    /**
     * Device path of the picked image; while it is non-blank, startSendMsg uploads it before
     * sending.
     */
    private String localPicPath;

    private String groupName;
    private String groupNo;
    /**
     * The value "team" locks the audience to this chat group and disables the audience picker.
     */
    private String groupType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_education_new);
        this.context = this;
        handler = new PatientEducationNewActivity.MyHandler(PatientEducationNewActivity.this);
        // Local database that getPatient searches for the patient named in the intent.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Sender account for the "fromAccountNo" parameter; empty when nothing is stored under
        // "loginname".
        doctorAccountNo = sharedata.getString("loginname", "");
        Intent intent = getIntent();
        fromPage = intent.getStringExtra("fromPage");
        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");
        objectType = intent.getStringExtra("objectType");
        articleUrl = intent.getStringExtra("articleUrl");
        title = intent.getStringExtra("title");
        articleId = intent.getStringExtra("articleId");
        pic = intent.getStringExtra("pic");

        // Team mode: the audience becomes the chat group itself, so the picker arrow is hidden and
        // click ignores the audience row.
        if(groupType != null && groupType.equals("team")){
            userType = "chatGroup";
            jiantouIv.setVisibility(View.GONE);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userType", userType);
                jsonObject.put("groupType", groupType);
                jsonObject.put("groupNo", groupNo);
                jsonObject.put("groupName", groupName);
                userJson = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            // Assistants cannot change the audience either; click returns early for them too.
            if(isAssistant()){
                jiantouIv.setVisibility(View.GONE);
            }
            patientAccountNo = intent.getStringExtra("patientAccountNo");
            // The audience is preset to this one patient only when the account is also found
            // locally; otherwise userType stays "all".
            if(!UtilString.isBlank(patientAccountNo)) {
                Patient patient = getPatient();
                if (patient != null) {
                    try {
                        userType = "patient";
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userType", userType);
                        JSONArray jsonArray = new JSONArray();
                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("patientId", patient.getPatientId());
                        jsonObject2.put("accountNo", patient.getAccountNo());
                        jsonObject2.put("patientName", patient.getFullName());
                        jsonArray.put(jsonObject2);
                        jsonObject.put("patients", jsonArray);
                        userJson = jsonObject.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A record passed in for reuse overrides objectType and the audience; if its userJson
        // fails to parse, the userType and userJson set above remain.
        PatientEducation patientEducation = (PatientEducation) intent.getSerializableExtra("patientEducation");
        if (patientEducation != null) {
            objectType = patientEducation.getObjectType();
            if (objectType.equals("notice")) {
                remindET.setText(patientEducation.getRemind());
                String remind = patientEducation.getRemind();
                if (remind == null) {
                    remind = "";
                }
                // Counter for the restored text, e.g. a 12-character notice shows "12/500"; null
                // text counts as 0.
                int tvLength = remind.length();
                numTV.setText(tvLength + "/" + numLimit);
            } else {
                articleUrl = patientEducation.getArticleUrl();
                // The id is turned into a string, with null becoming "" so the request parameter
                // is never null from this path.
                articleId = patientEducation.getArticleId() != null ? patientEducation.getArticleId() + "" : "";
                title = patientEducation.getTitle();
            }

            try {
                JSONObject jsonObject = new JSONObject(patientEducation.getUserJson());
                userType = jsonObject.getString("userType");
                userJson = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Notices show the image row; other kinds hide it and empty the edit box.
        if (objectType != null && objectType.equals("notice")) {
            objectNameTV.setText("门诊公告");
            remindET.setHint("开始编辑发送内容");
            articleRL.setVisibility(View.GONE);
            pageTitleTV.setText("群发公告");
            addPicRL.setVisibility(View.VISIBLE);
        } else {
            pageTitleTV.setText("新建群发");
            remindET.setText("");
            addPicRL.setVisibility(View.GONE);
        }

        // Besides setting labels, this replaces null objectType, articleUrl and title with "" so
        // later equals calls and the request parameters see strings.
        initSelectedUsers();
        //编辑框回车监听
        remindET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Done hides the keyboard and consumes the event; other actions return false so
                // the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    remindET.clearFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(remindET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;

                }
                return false;
            }
        });


        watcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the trimmed text, e.g. "  abc " counts 3; past 500 it only toasts and
                // leaves the counter at its last value, while startSendMsg checks the untrimmed
                // length.
                String text = s.toString().trim().toUpperCase();
                int tvLength = text.length();
                if (tvLength > numLimit) {
                    Toast.makeText(context, "医嘱最多" + numLimit + "个字", Toast.LENGTH_SHORT).show();
                } else {
                    numTV.setText(tvLength + "/" + numLimit);
                }
            }
        };
        remindET.addTextChangedListener(watcher);
    }

    private void initSelectedUsers() {
        String patientsCN = "所有患者";
        if(objectType == null){
            objectType = "";
        }
        if(articleUrl == null){
            articleUrl = "";
        }
        if(title == null){
            title = "";
        }
        // Values other than the three handled here leave the title, hint and article row as they
        // were.
        if (objectType.equals("notice")) {
            objectNameTV.setText("门诊公告");
            remindET.setHint("开始编辑发送内容(必填)");
            articleRL.setVisibility(View.GONE);
        } else if (objectType.equals("url")) {
            objectNameTV.setText("医嘱提醒");
            remindET.setHint("请编辑发送医嘱内容(选填)");
            articleRL.setVisibility(View.VISIBLE);
        } else if (objectType.equals("article")) {
            // For articles the URL is always rebuilt from articleId, overriding any articleUrl
            // from the intent or a record.
            articleUrl = "https://m.host.example/cms/"+articleId;
            objectNameTV.setText("医嘱提醒");
            remindET.setHint("请编辑发送医嘱内容(选填)");
            articleRL.setVisibility(View.VISIBLE);
        }

        titleTV.setText(title);
        // The date label always shows today's date, even for a reused record.
        String dateStr = UtilDate.formatDateToString(new Date(), UtilDate.MONTH_DAY_CN);
        dateTV.setText(dateStr);

        if(userType == null){
            userType = "";
        }
        try {
            // Label example: a patients array of three whose first name is "A" gives "A等3位患者"; a
            // single entry gives just "A".
            if (!userType.equals("all")) {
                if (userType.equals("guest")) {
                    patientsCN = "未完善信息患者";
                } else if (userType.equals("group")) {
                    JSONObject jsonObject = new JSONObject(userJson);
                    patientsCN = "指定患者分组";
                    JSONArray jsonArray = jsonObject.getJSONArray("groups");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        patientsCN = jsonArray.getJSONObject(0).getString("groupName");
                        if (jsonArray.length() > 1) {
                            patientsCN += "等" + jsonArray.length() + "个分组";
                        }
                    }
                } else if (userType.equals("patient")) {
                    JSONObject jsonObject = new JSONObject(userJson);
                    patientsCN = "指定患者";
                    JSONArray jsonArray = jsonObject.getJSONArray("patients");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        patientsCN = jsonArray.getJSONObject(0).getString("patientName");
                        if (jsonArray.length() > 1) {
                            patientsCN += "等" + jsonArray.length() + "位患者";
                        }
                    }
                } else if (userType.equals("chatGroup")) {
                    patientsCN = groupName;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        patientsTV.setText(patientsCN);

    }

    private void closeActivity() {
        Intent intentData = new Intent();
        // Always finishes with RESULT_OK; the refresh flag is added only for callers that opened
        // this screen from the update page.
        if(fromPage != null && fromPage.equals("updatePage")) {
            intentData.putExtra("refreshList", "Y");
        }
        setResult(RESULT_OK, intentData);
        finish();
    }

    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.iv_del:
                // Clearing the path makes startSendMsg skip the upload; the views go back to
                // showing the upload button.
                localPicPath = "";
                uploadPicRL.setVisibility(View.GONE);
                uploadOperateRL.setVisibility(View.VISIBLE);
                delPicRL.setVisibility(View.GONE);
                break;

            case R.id.tv_history:
                intent.setClass(context, PatientEducationHistoryActivity.class);
                // Request code 11: a chosen history record comes back in onActivityResult and
                // replaces the current content and audience.
                startActivityForResult(intent, 11);
                break;

            case R.id.rl_upload_optrate:
                uploadPic();
                break;
            case R.id.rl_upload_pic:
                showPic();
                break;
            case R.id.rl_sys_education:
                // Team mode and assistants keep the preset audience, so the picker is never opened
                // for them.
                if(groupType != null && groupType.equals("team")){
                    return;
                }
                if(isAssistant()){
                    return;
                }
                intent.setClass(context, PatientEducationUserTypeActivity.class);
                intent.putExtra("userType", userType);
                intent.putExtra("userJson", userJson);
                // Request code 10: the picker gets the current selection and returns a new
                // userType and userJson.
                startActivityForResult(intent, 10);
                break;
            case R.id.toback:
                closeActivity();
                break;
            case R.id.tv_clear:
                remindET.setText("");
                break;
            case R.id.tv_startchat:
                sendMsg();
                break;
            default:
                break;
        }
    }

    private void showPic(){
        // Without a picked image there is nothing to preview.
        if(UtilString.isBlank(localPicPath)){
            return;
        }
        Intent intent = new Intent(context, PicturePreviewActivity.class);
        intent.putExtra("fileName", localPicPath);
        intent.putExtra("localImg", "Y");
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 233 and 666 return photo paths under "SELECTED_PHOTOS"; only the first is used,
        // and handlePickPhoto does nothing if no path was set.
        if (resultCode == RESULT_OK && (requestCode == 233 || requestCode == 666)) {
            ArrayList<String> paths = null;
            if (data != null) {
                paths = data.getStringArrayListExtra("SELECTED_PHOTOS");
            }
            if (paths != null) {
                if (paths.size() > 0) {
                    localPicPath = paths.get(0);
                }
            }
            handlePickPhoto();
        }
        if (data != null && resultCode == RESULT_OK) {
            if(requestCode == 10) {
                // New audience from the picker; labels are redrawn from it.
                userType = data.getStringExtra("userType");
                userJson = data.getStringExtra("userJson");
                initSelectedUsers();
            } else if (requestCode == 11) {
                // A history record replaces type, title, URL, picture and audience, then labels
                // are redrawn.
                PatientEducation patientEducation = (PatientEducation) data.getSerializableExtra("patientEducation");
                if (patientEducation != null) {
                    objectType = patientEducation.getObjectType();
                    remind = patientEducation.getRemind();
                    title = patientEducation.getTitle();
                    articleUrl = patientEducation.getArticleUrl();
                    pic = patientEducation.getPic();
                    // A null article id leaves the previous articleId in place.
                    if (patientEducation.getArticleId() != null) {
                        articleId = patientEducation.getArticleId() + "";
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(patientEducation.getUserJson());
                        userType = jsonObject.getString("userType");
                        userJson = jsonObject.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                initSelectedUsers();
            }
        }
    }

    private void handlePickPhoto() {
        if (localPicPath != null && !localPicPath.equals("")) {
            // Loads a quarter-size thumbnail first, then swaps the upload button for the preview
            // and its delete icon.
            Glide.with(context).load(localPicPath).thumbnail(0.25f).diskCacheStrategy(DiskCacheStrategy.ALL).into(picIV);
            delPicRL.setVisibility(View.VISIBLE);
            uploadPicRL.setVisibility(View.VISIBLE);
            uploadOperateRL.setVisibility(View.GONE);
        }
    }

    private void sendMsg() {
        // Only the confirm button goes on to validation and sending; cancel just closes the
        // dialog.
        existDialog = new DialogSelect(context, "确定发送吗？", "", "确定", "取消",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                startSendMsg();
                                break;
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                        }
                    }
                });
        existDialog.show();
    }

    private void startSendMsg() {
        // Notices need non-blank text; reminders for "url" or "article" may be empty.
        if (objectType.equals("notice")) {
            remind = remindET.getText().toString();
            if (UtilString.isBlank(remind)) {
                Toast.makeText(context, "请输入公告内容", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The length limit applies to every kind, e.g. 501 characters are rejected with a toast.
        remind = remindET.getText().toString();
        if (remind.length() > numLimit) {
            Toast.makeText(context, "最多" + numLimit + "个字", Toast.LENGTH_SHORT).show();
            return;
        }

        // For "all" and "guest" the JSON is rebuilt with only userType, so a patient or group list
        // from an earlier selection is not sent; other types send userJson unchanged.
        if (userType.equals("all")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userType", "all");
                userJson = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (userType.equals("guest")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userType", "guest");
                userJson = jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 有图片时先上传图片，上传成功后再发送
        if(UtilString.isNotBlank(localPicPath)){
            // The upload's outcome comes back through the handler; on success uploadPicSuccess
            // sets pic and starts sendMsgThread.
            uploadFile(handler, localPicPath, objectType);
        }else{
            showLoadingDialog("发送中");
            new PatientEducationNewActivity.sendMsgThread().start();
        }
    }

    /**
     * Posts the form on a background thread and always ends by sending one message: 2 with the raw
     * response or 3 with an error text.
     */
    private class sendMsgThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("objectType", objectType);
                params.put("articleId", articleId);
                // Null title and pic become "" before posting.
                params.put("title", title != null ? title.trim() : "");
                params.put("articleUrl", articleUrl);
                params.put("pic", pic != null ? pic : "");
                params.put("userJson", userJson);
                params.put("remind", remind);
                System.out.println(params.toString());

                String strResult = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.host.example/gateway/savePatientEducation.action", params);
                Log.e("请求返回", strResult);

                // The response string is carried in the message bundle and parsed on the UI thread
                // in afterSubmitSuccess.
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", strResult);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, network or otherwise, becomes message 3 with a generic
                // network-error toast.
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }

    private void afterSubmitSuccess(String resultJson) {
        // An empty response shows nothing; the loading dialog has already been hidden by the
        // handler.
        if (UtilString.isBlank(resultJson)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(resultJson);
            if (jsonObject.has("errorCode")) {
                String errCode = jsonObject.getString("errorCode");
                // Only errorCode "ACK" counts as success; a response without errorCode or with
                // unparsable JSON shows no feedback.
                if ("ACK".equals(errCode)) {
                    String tip = "患教文章发送成功";
                    if (objectType != null && objectType.equals("notice")) {
                        tip = "门诊公告发送成功";
                    }
                    // Success dialog; confirming it closes the screen through closeActivity so the
                    // caller gets its result.
                    forceDialog = new DialogMsgOpt(context, tip, "确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_confirm_btn:
                                    forceDialog.dismiss();
                                    closeActivity();
                                    break;
                            }
                        }
                    });
                    forceDialog.show();
                } else {
                    String tip = "发送失败";
                    Toast.makeText(PatientEducationNewActivity.this, tip, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog from outliving its window when the activity is destroyed
        // while one is showing.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    private Patient getPatient(){
        // 转义单引号，避免拼接进查询条件时破坏语句
        String where = "accountNo='" + String.valueOf(patientAccountNo).replace("'", "''") + "'";
        List<Patient> patients = finalDb.findAllByWhere(Patient.class, where);
        if(patients != null && patients.size() > 0){
            // Only the first matching record is used; no match returns null and the audience stays
            // "all".
            return patients.get(0);
        }
        return null;
    }

    private void uploadPic(){
        // From Android 13 only camera permission is checked; older versions also need storage read
        // and write. Any missing permission goes through message 301 to the permission prompt
        // instead of opening the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isGrantCamera = ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (!isGrantCamera) {
                handler.sendEmptyMessage(301);
                return;
            }
        } else {
            // 没有通过检查，被拒绝了。
            if (ActivityCompat.checkSelfPermission(context,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                handler.sendEmptyMessage(301);
                return;
            }
        }
        PictureSelectorUtils utilPicSelector = new PictureSelectorUtils(context);
        // The picker allows one image, matching the single pic parameter.
        int maxSelectNum = 1;
        utilPicSelector.showMultiplePhotoPicker(maxSelectNum, new MeOnResultCallbackListener());
    }

    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {
        @Override
        public void onResult(ArrayList<LocalMedia> result) {
            // Takes the first item's real path; cancelling keeps any image already chosen.
            localPicPath = result.get(0).getRealPath();
            handlePickPhoto();
        }
        @Override public void onCancel() {
        }
    }

    private void uploadPicSuccess(String picPath) {

        // Stores the uploaded picture path and shows the loading dialog again, because the handler
        // hid it before calling here.
        this.pic = picPath;
        showLoadingDialog("发送中");
        new PatientEducationNewActivity.sendMsgThread().start();
    }

    static class MyHandler extends Handler {
        /**
         * A weak reference lets the activity be collected; messages that arrive after that are
         * ignored.
         */
        WeakReference<PatientEducationNewActivity> mActivity;

        MyHandler(PatientEducationNewActivity activity) {
            mActivity = new WeakReference<PatientEducationNewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatientEducationNewActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Runs for every message, so case 11001 must show its own upload dialog again
            // afterwards.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 2:
                    theActivity.afterSubmitSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 11001:
                    String msgStr = "图片上传中";
                    theActivity.showLoadingDialog(msgStr);
                    break;
                case 11002:
                    theActivity.uploadPicSuccess((String) msg.obj);
                    break;
                case 11003:
                    // An upload failure only shows a dialog; the message is not sent.
                    theActivity.showDialogMsg("图片上传失败");
                    break;
                case 301:
                    theActivity.showCameraPermissionForTakePhoto("上传图片");
                    break;
                default:
                    break;
            }
        }
    }
}
