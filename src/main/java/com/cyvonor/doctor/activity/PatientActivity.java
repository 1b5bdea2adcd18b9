/*
 * Shows one patient's details to a doctor and lets the doctor edit the memo, tags, record and
 * personal note, toggle an important flag, call the patient, open a chat, delete the patient, or
 * add them to a blacklist. The patient comes from the launching intent. If the intent has none, it
 * comes from the local FinalDb table by account number, and failing that from a server request
 * whose reply is then cached in that table. Edits happen in child screens started for a result and
 * come back through onActivityResult. Network work either posts asynchronously with replies routed
 * by URL in onSuccess, or runs on worker threads that send message codes to MyHandler, which does
 * the UI and database follow-up. On back, the caller gets isUpdate and the current patient.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.DisplayUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.SwitchView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 医生端
 * 对某一个患者的详情展示
 */

public class PatientActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * Set to this activity at the start of onCreate; the dialogs and Glide use it as their
     * context.
     */
    private Context context;
    /**
     * Copied from the patient in initView; callPatient does nothing while it is blank.
     */
    private String mobile;
    /**
     * Can stay null when the intent has no patient, the database has no row and the network reply
     * has not arrived, which is why most click cases check it first.
     */
    private Patient patient;
    /**
     * Opened in onCreate with schema version 4 and FinalDbUpdateListener; every local read and
     * write of Patient and ChatVO rows goes through it.
     */
    private FinalDb finalDb;

    /**
     * Serves two roles: the request code for the record editor, and the handler message code that
     * opens the chat after addChat succeeds. Tag edits use the literal 3 and feature edits use 28.
     */
    private final static int UPDATE_PATIENT_INFO = 1;
    /**
     * Shared by both memo editors so onActivityResult treats them the same; as a handler message
     * it reloads the avatar from ImageCache.
     */
    private final static int UPDATE_PATIENT_MEMO = 2;

    @ViewInject(id = R.id.tv_patient_name)
    private TextView tvPatientName;

    @ViewInject(click = "click", id = R.id.btn_black_list)
    private RelativeLayout btnBlackList;

    @ViewInject(id = R.id.account_tv_account_no)
    private TextView accountNoTV;
    @ViewInject(click = "click", id = R.id.rl_phone_num)
    private RelativeLayout phoneNumRL;
    @ViewInject(click = "click", id = R.id.rl_edit_tag)
    private RelativeLayout editTagRL;
    @ViewInject(click = "click", id = R.id.rl_edit_memo)
    private RelativeLayout memoRL;
    @ViewInject(click = "click", id = R.id.rl_edit_health)
    private RelativeLayout healthRL;

    /**
     * Tapping it does not write locally; the new state is applied to the database only after the
     * server acknowledges it.
     */
    @ViewInject(click = "click",id = R.id.v_switch_1)
    private SwitchView vSwitch1; //私信提醒开关
    /**
     * Mirrors the switch. updateImportantPatientThread reads it on a worker thread to decide
     * whether to send the important parameter.
     */
    private boolean switchOpened = false;

    @ViewInject(click = "click",id = R.id.account_iv_pic)
    private MyRoundImageView2 accountIconIV;
    @ViewInject(id = R.id.account_tv_sex)
    private TextView sexTV;
    @ViewInject(id = R.id.account_tv_marriage)
    private TextView mgeTV;
    @ViewInject(id = R.id.account_tv_birthday)
    private TextView birthdayTV;
    @ViewInject(id = R.id.account_tv_name)
    private TextView nameTV;
    @ViewInject(id = R.id.account_tv_fullname)
    private TextView fullNameTV;
    @ViewInject(id=R.id.account_tv_mobile)
    private TextView mobileTV;
    @ViewInject(id=R.id.account_tv_location)
    private TextView locationTV;
    @ViewInject(id = R.id.account_tv_memo_hint)
    private TextView memoHintTV;
    @ViewInject(id = R.id.tv_memo)
    private TextView memoTV;
    @ViewInject(id = R.id.tv_tag)
    private TextView tagTV;
    @ViewInject(id = R.id.account_iv_8)
    private ImageView iv8;

    @ViewInject(id = R.id.iv_phone)
    private ImageView phoneIV;

    @ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
    private Button chatBtn;
    @ViewInject(click = "click",id = R.id.account_button_remove)
    private Button btnRemove;

    /**
     * Set by initView to false for guest values 1 or 2 and to true for any other value.
     */
    private boolean isRealPatient = false;

    @ViewInject(click = "click", id = R.id.rl_memo)
    private RelativeLayout rlMemo;



    @ViewInject(click = "click", id = R.id.rl_edit_patient)
    private RelativeLayout editPatientBtn;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIv;
    private DialogSelect dialog;
    private DialogSelect existDialog;

    /**
     * The "data" preferences file; "loginname" holds the doctor account, and "doctor" plus that
     * account holds the doctor as JSON.
     */
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    /**
     * Created in onCreate on the main thread, so its messages are handled there.
     */
    private MyHandler handler;
    /**
     * Taken from the patient or from the "patientAccountNo" extra; the DB lookups and all three
     * worker threads key on it.
     */
    private String patientAccountNo;
    /**
     * Set to true by any accepted edit and returned to the caller on back, so the caller knows to
     * reload.
     */
    private boolean isUpdate = false;
    private boolean needRefreshPatient = false;

    //患者的个性说明
    @ViewInject(click = "click",id = R.id.ll_edit_feature)
    private LinearLayout editFeatureLL;
    @ViewInject(id = R.id.ll_feature)
    private LinearLayout featureLL;
    @ViewInject(id = R.id.tv_feature)
    private TextView featureTV;
    /**
     * Starts from the "feature" extra and is replaced by the note editor's reply;
     * showPatientFeature shows it only when it is not blank.
     */
    private String feature;

    /**
     * Parsed from preferences; stays null when the entry is missing or is not valid JSON.
     */
    private Doctor doctor;

    /**
     * Order matters here: the database and handler must exist before the patient lookup, because
     * the lookup and any later network reply use both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context=this;
        // The database name and version must match every other opener of this file, or the upgrade
        // listener runs against a different schema.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        handler = new MyHandler(this);
        setContentView(R.layout.activity_patient);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        // The intent's Patient object takes priority; initView runs only once some patient object
        // exists.
        patient = (Patient) getIntent().getSerializableExtra("patient");
        if(patient != null){
            patientAccountNo = patient.getAccountNo();
            initView();
        }else{
            patientAccountNo = getIntent().getStringExtra("patientAccountNo");
            if(patientAccountNo!= null){
                Log.e("patientAccountNo!=null",""+patientAccountNo);
                //首先从数据库中查找
                try {
                    // The account number goes through sqlLiteral before being placed in the WHERE
                    // clause. When no row matches, get(0) throws, the catch only logs it, and
                    // patient stays null so the network branch below runs.
                    List<Patient> patientList = finalDb.findAllByWhere(Patient.class,"accountNo="+sqlLiteral(patientAccountNo));
                    Log.e("patientList",""+patientList.size());
                    patient = patientList.get(0);
                }catch (Exception e){
                    e.printStackTrace();
                }
                if(patient != null){
                    Log.e("patient!=null","来自数据库");
                    initView();
                }else{
                    //如果数据库中没有，才去网络拉取
                    if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
                        //拉取患者信息
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("patientAccountNo",patientAccountNo);
                        params.put("fromAccountNo",doctorAccountNo);
                        // The reply is handled in onSuccess, which fills the views and caches the
                        // patient. With no network, nothing is requested and the views stay empty.
                        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.doctorapp.example/gateway/getPatientV3.action", params, this);
                    }
                }
            }
        }
        // When isAssistant() is true, the blacklist entry is hidden.
        if(isAssistant()){
            btnBlackList.setVisibility(View.GONE);
        }
        // The feature note is shown regardless of where the patient came from.
        feature = getIntent().getStringExtra("feature");
        showPatientFeature();
        //判断是否显示个性说明

        String doctorJsonStr = sharedata.getString("doctor"+doctorAccountNo, "");
        // An empty string means no cached doctor; malformed JSON is logged and leaves doctor null.
        if (!doctorJsonStr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorJsonStr,Doctor.class);
            }
            catch (JsonSyntaxException e)
            {
                e.printStackTrace();
            }
        }
        // The feature editor is shown when the doctor's openAssistant is exactly 1 or the user is
        // an assistant; a null openAssistant counts as off. Otherwise the layout's own visibility
        // applies.
        if((doctor != null && doctor.getOpenAssistant() != null && doctor.getOpenAssistant() == 1) || isAssistant()){
            editFeatureLL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills every patient view from the patient field and is called again after a record edit or a
     * network load. Any exception inside is logged and stops the rest of the filling, so views
     * after the failing line keep their old content.
     */
    private void initView(){
        try {
            //备注
            String memo = patient.getMemo();
            memoTV.setText(memo);
            showPatientTag();
            accountNoTV.setText(patient.getAccountNo());
            mobile = patient.getMobile();
            if(UtilString.isBlank(mobile)){
                phoneIV.setVisibility(View.GONE);
            }
            mobileTV.setText(mobile);
            sexTV.setText(patient.getSex());
            mgeTV.setText(patient.getMarriage());
            // The birthday string is parsed with the UtilDate.DATE_EN pattern and then turned into
            // age text.
            birthdayTV.setText(UtilDate.getAgeInfo(UtilDate.stringToDate(patient.getBirthday(),UtilDate.DATE_EN)));
            locationTV.setText(patient.getCityName());
            nameTV.setText(patient.getFullName());
            tvPatientName.setText(patient.getFullName());
            // A null important value counts as off, so the switch starts closed.
            if(patient.getImportant() != null && patient.getImportant() == 1){
                switchOpened = true;
            }
            else{
                switchOpened = false;
            }
            vSwitch1.setOpened(switchOpened);
            // Guest values 1 and 2 mark a record that is not a registered user: the memo row is
            // disabled and iv8 is collapsed. Any other value is a real patient, so the record
            // editor is hidden and iv8 gets a 25dp right margin.
            if(patient.getGuest() == 1 || patient.getGuest() == 2){
                isRealPatient = false;
                memoHintTV.setText("备注");
                rlMemo.setEnabled(false);
                if(iv8!=null){
                    // The size is zeroed as well as hiding the view, so it takes no room even in
                    // layouts that measure it.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iv8.getLayoutParams();
                    layoutParams.width = 0;
                    layoutParams.height = 0;
                    iv8.setLayoutParams(layoutParams);
                    iv8.setVisibility(View.GONE);
                }
            }else{
                //真实用户
                editPatientBtn.setVisibility(View.GONE);
                isRealPatient = true;
                if(iv8!=null){
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)iv8.getLayoutParams();
                    layoutParams.rightMargin = DisplayUtil.dip2px(this, 25);
                    iv8.setLayoutParams(layoutParams);
                }
            }
            String pic = patient.getPic();
            // When there is no picture path, a default icon is chosen by sex, with a blank sex
            // treated as male. A sex value that is neither of the two compared ones leaves pic
            // empty.
            if (TextUtils.isEmpty(pic)) {
                String sex = patient.getSex();
                if(TextUtils.isEmpty(sex))
                    sex = "男";
                if (sex.equals("男")) {
                    pic = "/media/account/icon_man.png";
                } else if(sex.equals("女")){
                    pic = "/media/account/icon_women.png";
                }
            }

            // parseAnanUrl turns the path into a loadable URL. Glide shows icon_man until loading
            // finishes, first draws a quarter-size thumbnail, crops to a circle, and keeps both
            // the source and the transformed image in its disk cache.
            String url = MyApplication.getInstance().parseAnanUrl(pic);
            Glide.with(context)
                    .load(url)
                    .thumbnail(0.25f)
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.icon_man)
                    .into(accountIconIV);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Joins the tags DBUtil returns with commas; for example, [a, b, c] becomes "a,b,c". A null or
     * empty list clears the label.
     */
    private void showPatientTag(){
        List<String> tagList = DBUtil.getPatientTagList(finalDb,patient.getAccountNo());
        //将标签展示
        String tagNames = "";
        if(tagList != null && tagList.size()>0){
            for(String tagName:tagList){
                if(tagNames.equals("")){
                    tagNames = tagName;
                }else{
                    tagNames = tagNames + "," + tagName;
                }
            }
        }
        tagTV.setText(tagNames);
    }

    /**
     * 请求拨打电话权限
     */
    protected void requestCallPermission() {
        // The CALL_PHONE request uses request code 3. Granting it does not place a call by itself;
        // the confirm dialog has to be used again.
        List<String> permissionList = new ArrayList<String>();
        permissionList.add(Manifest.permission.CALL_PHONE);
        ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList
                .size()]), 3);
    }

    /**
     * Receives taps for every field annotated with click = "click". Edit actions open child
     * screens for a result and do nothing while patient is null.
     */
    @SuppressWarnings("deprecation")
    public void click(View v) {
        Intent intent;
        switch (v.getId()) {
            // The back arrow returns the same result extras as onBackPressed.
            case R.id.toback:
                intent = new Intent();
                intent.putExtra("isUpdate",isUpdate);
                intent.putExtra("patient",patient);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.doctor_detail_btn_chat:
                GoToChat(PatientActivity.this);
                break;
            // Both memo entries use UPDATE_PATIENT_MEMO; rl_memo is disabled for guest records in
            // initView.
            case R.id.rl_edit_memo:
                if(patient == null)
                    break;
                intent = new Intent(this,UpdatePatientMemoActivity.class);
                intent.putExtra("patient",patient);
                startActivityForResult(intent , UPDATE_PATIENT_MEMO);
                break;
            case R.id.rl_memo:
                if(patient == null)
                    break;
                intent = new Intent(this,EditActivity.class);
                intent.putExtra("number",false);
                intent.putExtra("isWide",false);
                intent.putExtra("content",patient.getMemo());
                intent.putExtra("patient", patient);
                startActivityForResult(intent , UPDATE_PATIENT_MEMO);
                break;
            // The call is placed only from the dialog's confirm button, and callPatient may still
            // stop for a blank number or a missing permission.
            case R.id.rl_phone_num:
               //拨打电话
                existDialog = new DialogSelect(context, "直接拨打患者手机，\r\n您的手机号码隐私将无法保护。", "温馨提示", "拨打", "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()){
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                callPatient();
                                break;
                        }
                    }
                });
                existDialog.show();
                break;
            case R.id.rl_edit_health:
                if(patient == null){
                    break;
                }
                // Started without a result, so changes made there neither set isUpdate nor refresh
                // this screen.
                intent = new Intent(this,UpdatePatientMemoTagActivity.class);
                intent.putExtra("patient",patient);
                startActivity(intent);
                break;
            case R.id.account_button_remove:
                showDeleteConfirmDialog();
                break;
            // Reachable only for guest records, because initView hides this row for real patients.
            case R.id.rl_edit_patient: //编辑就诊人信息
                if(patient == null)
                    break;
                intent = new Intent(this, UpdatePatientInfoActivity.class);
                intent.putExtra("patient", patient);
                intent.putExtra("account", patient.getAccountNo());
                startActivityForResult(intent, UPDATE_PATIENT_INFO);
                break;
            case R.id.rl_edit_tag: //编辑标签
                if(patient == null)
                    break;
                intent = new Intent(this, UpdatePatientTagActivity.class);
                intent.putExtra("patient",patient);
                // Request code 3; the reply carries "tagName", which onActivityResult shows and
                // stores.
                startActivityForResult(intent , 3);
                break;
            // Records the switch state at tap time. The worker thread sends it to the server, and
            // refreshImportant writes it locally after an ACK.
            case R.id.v_switch_1:
                switchOpened = vSwitch1.isOpened();
                new updateImportantPatientThread().start();
                break;
            case R.id.btn_black_list:
                confirmAddBlackList();
                break;
            // Request code 28; a null feature is passed to the editor as an empty string.
            case R.id.ll_edit_feature:
                intent = new Intent(this, NameEditActivity.class);
                intent.putExtra("title","患者个性说明");
                intent.putExtra("content",feature == null? "" : feature);
                startActivityForResult(intent,28);
                break;
        }

    }

    /**
     * Tries to dial the patient, but stops early in two cases: a blank number does nothing, and on
     * API 23 or later without CALL_PHONE it asks for the permission and returns. Otherwise
     * ACTION_CALL dials "tel:" followed by the stored number.
     */
    private void callPatient(){
        if(UtilString.isBlank(mobile))
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(context, Manifest
                .permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            requestCallPermission();
            return;
        }
        Intent it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
        startActivity(it);
    }

    /**
     * The cancel text is null. Confirm sends the delete request before dismissing; the server
     * reply arrives in onSuccess.
     */
    private void showDeleteConfirmDialog(){
        dialog = new DialogSelect(context,"您确定要删除该患者吗？","","确定",null,new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()){
                    case R.id.rl_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        removePatient(PatientActivity.this);
                        dialog.dismiss();
                        break;

                }

            }
        });
        dialog.show();
    }

    /**
     * Runs on the main thread through handler message 7, only after the server has acknowledged
     * the change. It reads the switch again, stores 1 or 0 on the patient, stamps the doctor
     * account and updates the patient row. It then copies the same flag onto the matching
     * conversation row so both tables agree.
     */
    private void refreshImportant(){
        if((switchOpened = vSwitch1.isOpened())){
            patient.setImportant(1);
        }
        else{
            patient.setImportant(0);
        }
        patient.setDoctorAccountNo(doctorAccountNo);
        finalDb.update(patient);

        //聊天记录里面也有着标志，也需要更新
        String peerAccountNo = patient.getAccountNo();
        String myAccountNo = doctorAccountNo;
        // The doctor account fills both the owner and one side of the conversation.
        ChatVO chatVO = getChatVO(peerAccountNo, myAccountNo, doctorAccountNo);
        if (chatVO != null) {
            chatVO.setImportant(patient.getImportant());
            finalDb.update(chatVO);
        }
    }


    private ChatVO getChatVO(String peerAccountNo,String myAccountNo,String accountNoParam){
        // Matches the conversation in either direction between the doctor and this patient,
        // limited to rows owned by accountNoParam; only the first match is updated.
        List<ChatVO> list = finalDb.findAllByWhere(ChatVO.class, "accountNo="+sqlLiteral(accountNoParam)+" and ( ( fromAccountNo ="+sqlLiteral(peerAccountNo)+" and " +
                "toAccountNo="+sqlLiteral(myAccountNo)+") or (fromAccountNo ="+sqlLiteral(myAccountNo)+" and toAccountNo="+sqlLiteral(peerAccountNo)+") )");
        // A null or empty result yields null, and refreshImportant then skips the chat row.
        if(list!=null && list.size() >0){
            return list.get(0);
        }
        return null;
    }

    /**
     * Quotes the value for SQLite by wrapping it in single quotes and doubling any quote inside.
     * String.valueOf turns null into the text null, so null becomes 'null', and O'Brien becomes
     * 'O''Brien'.
     */
    private static String sqlLiteral(String value){
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Without a network it shows a toast and sends nothing. On an ACK reply, onSuccess sends
     * handler message 3, which runs deletePatient.
     */
    private void  removePatient(final Context context){

        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
            return;

        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("doctorAccountNo", doctorAccountNo);
        paramsMap.put("patientAccountNo", patient.getAccountNo());
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.doctorapp.example/gateway/delDoctorPatient.action", paramsMap, this);
    }
    /**
     * 跳到聊天界面
     *
     * @param context
     */
    private void GoToChat(Context context) {
        // Reads the same "loginname" key that onCreate stored in doctorAccountNo. Without a
        // network it returns silently.
        SharedPreferences sharedata = context.getSharedPreferences("data", context.MODE_PRIVATE);
        String loginname = sharedata.getString("loginname", "");
        if(!NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
            return;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("fromAccountNo", loginname);
        Log.e("fromAccountNo",loginname);
        paramsMap.put("toAccountNo", patient.getAccountNo());
        Log.e("toAccountNo",patient.getAccountNo());
        paramsMap.put("fromAccountType", "doctor");
        paramsMap.put("toAccountType", "patient");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.doctorapp.example/gateway/addChat.action", paramsMap, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies are handled; super is called in every case afterwards.
        if (resultCode == RESULT_OK) {
            if(requestCode==UPDATE_PATIENT_INFO){
                // Replaces the whole patient with the edited copy and redraws the views; this
                // method does not write that copy to the database.
                patient = (Patient)data.getSerializableExtra("patient");
                isUpdate = true;
                initView();
            }else if(requestCode == UPDATE_PATIENT_MEMO){
                if(data!=null){
                    String memo = data.getStringExtra("memo");
                    // An empty memo reply is ignored, so the displayed memo and the update flags
                    // stay unchanged.
                    if(!TextUtils.isEmpty(memo)){
                        patient.setMemo(memo);
                        needRefreshPatient = true;
                        isUpdate = true;
                        memoTV.setText(memo);
                    }
                }
            }else if(requestCode==3){
                if(data!=null){
                    String tagName = data.getStringExtra("tagName");
                    // Shows the new tags and updates the local row matched by account number, when
                    // a patient is loaded.
                    Log.e("tagName",tagName);
                    tagTV.setText(tagName);
                    isUpdate = true;
                    if(patient !=null) {
                        patient.setTags(tagName);
                        finalDb.update(patient,"accountNo="+sqlLiteral(patient.getAccountNo()));
                    }
                }
            }

            else if(requestCode == 28){
                // A null content becomes empty. The server update then runs on a worker thread,
                // and on ACK, message 30 re-runs showPatientFeature to set the section's
                // visibility.
                String content = data.getStringExtra("content");
                if(content == null)
                    content = "";
                feature = content;
                Log.e("个性说明",content);
                featureTV.setText(feature);
                isUpdate = true;
                new UpdatePatientFeatureThread().start();
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onBackPressed() {
        // Always returns RESULT_OK with isUpdate and the current patient, which may be null, so
        // the caller can decide whether to reload.
        Intent intent = new Intent();
        intent.putExtra("isUpdate",isUpdate);
        intent.putExtra("patient",patient);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /** The reply as a Result, or null when it is not JSON. */
    private static Result parseResult(String resultStr) {
        try {
            return new Gson().fromJson(resultStr, Result.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onSuccess(String url, String resultStr) {
        if (TextUtils.equals(url, "https://m.doctorapp.example/gateway/getPatientV3.action")) {
            Gson gson = new Gson();
            Result resultInfo = parseResult(resultStr);
            Log.e("收到患者信息",resultStr);
            if (resultInfo != null && resultInfo.getErrorCode() != null && "ACK".equals(resultInfo.getErrorCode())) {
                // The Patient is parsed from the same body as the Result, so its fields sit at the
                // top level of the reply JSON.
                patient = gson.fromJson(resultStr, Patient.class);
                if(patient!=null){
                    Log.e("patient!=null","来自网络");
                    initView();
                    //存储到数据库中
                    finalDb.deleteByWhere(Patient.class,"accountNo="+sqlLiteral(patient.getAccountNo()));
                    patient.setDoctorAccountNo(doctorAccountNo);
                    finalDb.save(patient);
                }
            }

        }
        else if(TextUtils.equals(url, "https://m.doctorapp.example/gateway/addChat.action")) {
            Result resultInfo = parseResult(resultStr);
            if (resultInfo != null && resultInfo.getErrorCode() != null && "ACK".equals(resultInfo.getErrorCode())) {

                // gotoChat reads chatId after the handler message arrives.
                chatId = resultInfo.getChatId();
                newFriend = "N";
                //进入聊天界面
                handler.sendEmptyMessage(UPDATE_PATIENT_INFO);
            } else {
                // If the body is empty, resultInfo is null and a generic network message is shown
                // instead of the server message. This callback runs on a network thread, so the
                // toast is shown on the main thread.
                showToastOnUi(resultInfo != null ? resultInfo.getMessage() : "网络异常");
            }
        }else if(TextUtils.equals(url, "https://m.doctorapp.example/gateway/delDoctorPatient.action")){
            // Logged on every reply; only an ACK leads to the local deletion through message 3.
            Log.e("删除患者成功","删除患者成功");
            Result resultInfo = parseResult(resultStr);
            if (resultInfo != null && resultInfo.getErrorCode() != null && "ACK".equals(resultInfo.getErrorCode())) {
                handler.sendEmptyMessage(3);
            } else {
                showToastOnUi(resultInfo != null ? resultInfo.getMessage() : "网络异常");
            }
        }

    }

    /**
     * Lets callbacks on other threads show a toast, since toasts need the main thread.
     */
    private void showToastOnUi(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Network failures produce no message and no retry, so the screen stays as it was.
     */
    @Override
    public void onFailure(String msgStr) {

    }

    @Override
    public void onLoading(long total, long current) {

    }

    private void confirmAddBlackList(){
       // Confirming starts the blacklist worker thread; cancelling only closes the dialog.
       existDialog = new DialogSelect(context, "确定将该患者加入黑名单吗？","加入黑名单将会清空与该患者的聊天记录，并且该患者无法向您再次发起咨询。","确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()){
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        sendHideInviteDoctor();
                       break;
                }
            }
        });
       existDialog.show();
    }

    private void sendHideInviteDoctor() {
        new addPatientToBlackListThread().start();
    }


    /**
     * Created on the main thread, so each message runs there. It holds the activity weakly, and a
     * message that arrives after the activity has been collected is dropped. The codes are: 1
     * opens the chat, 2 reloads the avatar, 3 deletes locally, 7 applies the important flag, 103
     * and 104 report the blacklist result, and 30 shows the feature note.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientActivity> mActivity;

        MyHandler(PatientActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        PatientActivity activity = mActivity.get();
        if(activity == null)
            return;
        switch (msg.what){
            case UPDATE_PATIENT_INFO: //进入聊天界面
                activity.gotoChat();
                break;
            case UPDATE_PATIENT_MEMO:
                activity.updatePatientPic();
                break;
            case 3:
                Log.e("删除患者","删除患者");
                activity.deletePatient();
                break;
            case 7:  //私信提醒 添加和删除
                activity.refreshImportant();
                break;
            // 实现点击“确认加入”的请求并针对各种代码提示相应的信息
            case 103:
                activity.afterAddBlackList(msg.getData().getString("resultJsonStr"));
                break;
            case 104:
                activity.afterAddBlackListFail(msg.getData().getString("errorMsg"));
                break;
            case 30:
                activity.showPatientFeature();
                break;

          }
       }
    }
    /**
     * The bitmap comes from ImageCache keyed by the patient's account number.
     */
    private void updatePatientPic(){
        accountIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));
    }

    private String chatId;
    private String newFriend;
    /**
     * Opens the chat screen through a custom action rather than a class. It passes the patient,
     * the chatId from addChat, and the account number as both fromAccountNoNotify and identify,
     * then finishes this screen.
     */
    private void gotoChat(){

        Intent intent1 = new Intent();
        //自定义Action
        intent1.setAction("com.cyvonor.doctor.activity.chat");
        //实例化一个Bundle类 封装的数据
        Bundle data = new Bundle();
        data.putSerializable("patient", patient);
        //将封装好的数据put到intent中
        intent1.putExtras(data);
        intent1.putExtra("chatId", chatId);
        intent1.putExtra("fromAccountNoNotify", patient.getAccountNo());
        intent1.putExtra("identify", patient.getAccountNo());
        intent1.putExtra("fromView", "patientRecord");
        startActivity(intent1);
        finish();

    }

    /**
     * Removes the local row and broadcasts action.deletePatient with the account number. It then
     * finishes with finish set to true and deleteAccountNo, so the caller can drop the patient
     * too.
     */
    private void deletePatient(){
        String accountNo = patient.getAccountNo();
        finalDb.deleteByWhere(Patient.class,"accountNo="+sqlLiteral(patient.getAccountNo()));
        Intent intent1 = new Intent();
        intent1.putExtra("patient", accountNo);
        intent1.setAction("action.deletePatient");
        sendBroadcast(intent1);
        //关闭窗口
        Intent data = new Intent();
        data.putExtra("finish", true);
        data.putExtra("deleteAccountNo",accountNo);
        setResult(RESULT_OK, data);
        finish();
    }


    /**
     * Posts the important flag synchronously off the main thread. Only an ACK reply sends message
     * 7; any other reply or exception leaves the database unchanged while the switch keeps its new
     * state.
     */
    private  class  updateImportantPatientThread extends Thread{
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);
                // When the switch is off, the important parameter is left out entirely instead of
                // being sent as 0.
                if(switchOpened){
                    params.put("important", "1");
                }

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctorapp.example/gateway/updateDoctorPatientImportant.action",
                        params);
                if (resultJsonStr != null) {
                    Gson gson = new Gson();
                    Result resultInfo = gson.fromJson(resultJsonStr, Result.class);
                    if (resultInfo != null && resultInfo.getErrorCode() != null && "ACK".equals(resultInfo.getErrorCode())) {
                        handler.sendEmptyMessage(7);
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first cached row for patientAccountNo, or null when there is none.
     */
    private Patient getPatient(){
        List<Patient> patientList = finalDb.findAllByWhere(Patient.class,"accountNo="+sqlLiteral(patientAccountNo));
        if (patientList != null && patientList.size() > 0) {
            return patientList.get(0);
        }
        return  null;
    }

    /**
     * Sends the blacklist request off the main thread. The raw reply goes to message 103 for
     * parsing on the main thread, and any exception sends message 104 with an error text.
     */
    private   class addPatientToBlackListThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);
                String resultJsonStr = WebRequestUtils.getInstance(context).synPost("https://m.doctorapp.example/gateway/doctorAddPatientToBlackList.action", params);
                Log.e("请求返回",resultJsonStr);
                // obtainMessage binds the message to this handler; getData creates its bundle when
                // first called.
                Message msg = handler.obtainMessage(103);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(104);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
            super.run();
        }

    }

    /**
     * Reads errorCode with JSONObject. On ACK it deletes the IM conversation, and only if that
     * succeeds does it remove the local patient and close. A non-ACK reply or a parse failure
     * shows nothing.
     */
    private void afterAddBlackList(String resultJsonStr){
        try {
            JSONObject resultJson = new JSONObject(resultJsonStr);
            String state = resultJson.getString("errorCode");
            if (state.equals("ACK")) {
                //删除c2c会话
                String convId = "c2c_" + patientAccountNo;
                V2TIMManager.getConversationManager().deleteConversation(convId, new V2TIMCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("imsdk", "success");
                        afterDelPatientConversation();
                    }

                    @Override
                    public void onError(int code, String desc) {
                        // A failure is only logged, so the patient stays cached and the screen
                        // stays open.
                        Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The toast text is fixed; errorMsg only decides whether it appears.
     */
    private void afterAddBlackListFail(String errorMsg){
        if ( !UtilString.isBlank(errorMsg) ) {
            Toast.makeText(context, "操作失败，请稍候重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 更新患者的个性说明
     *
     */
    private class UpdatePatientFeatureThread extends Thread {
        /**
         * The trimmed note is sent, but the untrimmed one stays in feature and on screen. An ACK
         * reply sends message 30.
         */
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);
                // A null note is sent as an empty string.
                params.put("feature",feature != null? feature.trim() : "");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctorapp.example/gateway/updateDoctorPatientFeature.action", params);
                if (resultJsonStr != null) {
                    Log.e("收到添加患者返回值",resultJsonStr);
                    JSONObject jsonObject = new JSONObject(resultJsonStr);
                    if (jsonObject.has("errorCode")
                            && jsonObject.getString("errorCode") != null
                            && jsonObject.getString("errorCode").equals("ACK")) {
                        handler.sendEmptyMessage(30);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Re-reads the row from the database and deletes it, which sets patient to null when no row
     * exists. The broadcast and result use patientAccountNo, so they still carry the account when
     * no patient is loaded.
     */
    private void afterDelPatientConversation(){
        Patient aPatient = getPatient();
        patient = aPatient;
        if (aPatient != null) {
            finalDb.delete(aPatient);
        }
        Intent intent1 = new Intent();
        intent1.putExtra("patient", patientAccountNo);
        intent1.setAction("action.deletePatient");
        sendBroadcast(intent1);
        //关闭窗口
        Intent data = new Intent();
        data.putExtra("finish", true);
        data.putExtra("deleteAccountNo",patientAccountNo);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * UtilString.isNotBlank decides what happens: otherwise the text is cleared and the section
     * hidden. Both onCreate and handler message 30 call this.
     */
    private void showPatientFeature(){
        if(UtilString.isNotBlank(feature)){
            featureTV.setText(feature);
            featureLL.setVisibility(View.VISIBLE);
        }else{
            featureTV.setText("");
            featureLL.setVisibility(View.GONE);
        }
    }
}
