/*
 * Shows and edits the signed-in doctor's profile: name, title, hospital, department, description,
 * summary, specialties and avatar, plus logout. onCreate first draws the profile JSON cached in
 * the "data" preferences. loadDoctor then refreshes it over the network, and onSuccess caches the
 * new reply. Worker threads never touch views; they post numbered messages to MyHandler, which
 * calls back into the activity on the main thread. An avatar change goes through picking or
 * camera, cropping, saving as PNG, uploading the file, registering the returned picture value with
 * the server and reloading the profile. Logout signs out of the IM SDK and, on success, clears
 * local session data and restarts at the splash screen.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Result;
import com.cyvonor.thirdparty.icon.CropImageActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.PicCrop;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.pictureselector.PictureSelectorUtils;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Implements WebRequestUtils.CallBack so the asynchronous profile post started in loadDoctor
 * reports back through onSuccess, which recognises that reply by its asynName.
 */
public class AccountEditActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * Request codes for the image-picking and cropping steps that onActivityResult handles.
     * FLAG_CROP (12) is also the MyHandler message code that carries an error text in the
     * "errorMsg" bundle entry.
     */
    private static final int FLAG_CHOOSE_IMG = 5;
    private static final int FLAG_CHOOSE_PHONE = 6;
    private static final int FLAG_MODIFY_FINISH = 7;
    private static final int FLAG_PICK_LOCATION = 8;
    private static final int FLAG_PICK_MARRIAGE = 9;
    private static final int FLAG_PICK_GENDER = 10;
    private static final int FLAG_PICK_DATE = 11;
    private static final int FLAG_CROP = 12;
    /**
     * Request code shared by the hospital edit and the title edit; a RESULT_OK for it triggers a
     * full profile reload instead of reading the result intent.
     */
    private static final int REQUEST_EDIT_INFO = 4;

    @ViewInject(id = R.id.tv_disease_tips)
    private TextView diseaseTipsTV;
    @ViewInject(id = R.id.rl_personal_cert)
    private RelativeLayout changeInfoRL;
    @ViewInject(id = R.id.tv_personal_cert)
    private TextView changeInfoTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;
    @ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
    private Button chatBtn;
    @ViewInject(click = "click", id = R.id.rl_edit_pic)
    private RelativeLayout editPicRL;
    @ViewInject(click = "click", id = R.id.account_button_left)
    private RelativeLayout rlLogout;
    @ViewInject(id = R.id.doctor_detail_tv_fullname)
    private TextView doctorFullNameTV;
    @ViewInject(id = R.id.doctor_detail_tv_professional)
    private TextView doctorProTV;
    @ViewInject(click = "click", id = R.id.rl_edit_professional)
    private RelativeLayout editProRL;
    @ViewInject(id = R.id.doctor_detail_hos)
    private TextView doctorHosTV;
    @ViewInject(click = "click", id = R.id.rl_edit_hospital)
    private RelativeLayout editHosRL;
    @ViewInject(id = R.id.doctor_detail_tv_dep)
    private TextView doctorDepTV;
    @ViewInject(id = R.id.doctor_detail_tv_desc)
    private TextView doctorDescTV;
    @ViewInject(click = "click", id = R.id.rl_doctor_disease)
    private RelativeLayout diseaseRL;
    @ViewInject(id = R.id.doctor_detail_tv_summary)
    private TextView doctorSummaryTV;
    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private ImageView doctorIconIV;

    @ViewInject(click = "click", id = R.id.iv_business_card)
    private ImageView ivBusinessCard;
    @ViewInject(click = "click", id = R.id.rl_description)
    private RelativeLayout rlDescription;
    @ViewInject(click = "click", id = R.id.rl_summary)
    private RelativeLayout rlSummary;

    /**
     * Profile last parsed from JSON, either from the preference cache in onCreate or from the
     * server in onSuccess; initView draws only when it is non-null.
     */
    private Doctor doctor;
    private String doctorAccountNo;
    /**
     * Picture value returned by the file upload on an ACK reply. updateDoctorPicThread then sends
     * it to the server, and onSuccess saves it as the IM face URL.
     */
    private String pic;
    private DialogSelect privacyDialog;
    /**
     * Specialty names from the first diagnosis group. The list is cleared and refilled on every
     * ACK reply, and only its size is used here, to toggle the empty-state tip.
     */
    private List<AdviceVO> comList = new ArrayList<>();
    private MyHandler handler;
    private FinalDb finalDb;

    private SharedPreferences sharedata;
    private String fromActivity;
    private String description;
    private String summary;
    private String today;
    private DialogSelect logoutDialog;
    private Context context;
    /**
     * Camera output file name, a millisecond timestamp plus ".png". It is static, so the name
     * chosen before launching the camera is shared by every instance of this activity in the
     * process and can be read again in onActivityResult.
     */
    private static String localTempImageFileName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_account_edit);
        handler = new MyHandler(this);

        // Opens the local database at schema version 4 with an upgrade listener; logoutSuccess
        // uses it to delete this doctor's stored patients.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
                new FinalDbUpdateListener());

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        // The cached profile is keyed by the login name and drawn at once, so the screen is filled
        // before any network reply. Bad JSON is only logged, and the views stay empty until
        // loadDoctor succeeds.
        doctorAccountNo = sharedata.getString("loginname", "");
        String doctorStr = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctorStr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (doctor != null) {
                initView();
            }
        }
        // Assistant accounts (flag 1) lose the business-card entry; any other value leaves it
        // visible.
        Integer assistantFlag = sharedata.getInt("user_is_assistant_" + doctorAccountNo, 0);
        if (assistantFlag != null && assistantFlag == 1) {
            ivBusinessCard.setVisibility(View.GONE);
        }

        // The previous update date is only logged; today is kept so that onSuccess can store it
        // next to the refreshed profile.
        String oldDate = sharedata.getString("doctorupdatedate" + doctorAccountNo, "");
        today = UtilDate.formatDateToString(new java.util.Date(), UtilDate.DATE_EN);
        Log.d("医生信息更新日期", today + "/" + oldDate);

        fromActivity = this.getIntent().getStringExtra("fromActivity");
        // The refresh is requested after the cached draw, so a later network reply overwrites what
        // the cache showed.
        loadDoctor(doctorAccountNo);
    }


    /**
     * Copies doctor into the views and keeps the full description and summary in fields for the
     * editors. Every call overwrites all shown values, so it can run again each time message 2
     * arrives.
     */
    private void initView() {
        if (doctor != null) {
            doctorFullNameTV.setText(doctor.getName());
            // 职称
            String professionalStr = doctor.getProfessional();
            // A professor rank, when present, follows the title after a space; for example "Chief
            // Physician" and "Professor" show as "Chief Physician Professor".
            if (!UtilString.isBlank(doctor.getProfessor())) {
                professionalStr = professionalStr + " " + doctor.getProfessor();
            }
            doctorProTV.setText(professionalStr);
            // 所在医院
            String hosStrs = doctor.getHospitalName();
            doctorHosTV.setText(hosStrs);
            // 科室
            String departmentStr = "";
            if (!UtilString.isBlank(doctor.getDepartmentName())) {
                departmentStr = doctor.getDepartmentName();
            }

            doctorDepTV.setText(departmentStr);

            // Null texts become empty strings, so the length checks below and the editor extras
            // never see null.
            description = doctor.getDescription();
            if (description == null) {
                description = "";
            }
            String descriptionShort = description;
            // Texts over 90 characters are cut. A 120-character description shows its first 90
            // characters plus "...", 93 characters in all, while the full text stays in the field.
            if (description.length() > 90) {
                descriptionShort = description.substring(0, 90) + "...";
            }
            doctorDescTV.setText(descriptionShort);

            summary = doctor.getSummary();
            if (summary == null) {
                summary = "";
            }
            String summaryShort = summary;
            if (summary.length() > 90) {
                summaryShort = summary.substring(0, 90) + "...";
            }
            doctorSummaryTV.setText(summaryShort);

            // changeInfoTips comes from the latest server reply. The notice row is made visible
            // only here and is not hidden again anywhere in this class.
            if (UtilString.isNotBlank(changeInfoTips)) {
                changeInfoTV.setText(changeInfoTips);
                changeInfoRL.setVisibility(View.VISIBLE);
            }


            String picStr = doctor.getPic();
            if (picStr != null && !picStr.equals("")) {
                // The application turns the stored picture value into a full URL. Glide first
                // loads a quarter-size thumbnail, crops it to a circle, and shows the default
                // doctor icon until the image arrives.
                String picUrl = MyApplication.getInstance().parseAnanUrl(picStr);
                Glide.with(context).load(picUrl).thumbnail(0.25f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.icon_doctor).into(doctorIconIV);
            }
        }
    }

    /**
     * With no network nothing is requested and the cached view stays. Otherwise the profile post
     * goes out asynchronously and the specialty list is fetched on its own thread, so the two
     * replies can arrive in either order.
     */
    private void loadDoctor(String doctorAccountNo) {
        boolean res = NetworkUtil.isNetworkAvail(MyApplication.getInstance());
        if (!res) {
            return;
        }
        Map<String, String> param = new HashMap<String, String>();
        param.put("fromAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext())
                .asynPost("https://m.doctor-service.example/gateway/getDoctorInfoV3.action", param, this);
        loadDoctorDiseases();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the privacy dialog before the activity's window goes away.
        if (privacyDialog != null) {
            privacyDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 处理获取到的医生专长列表
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        // Runs on the main thread through message 11. A reply whose errorCode is empty or not
        // "ACK" toasts the server's errorMsg and keeps the old list. A missing errorCode or
        // errorMsg key throws JSONException, which the outer catch absorbs.
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(resultJsonStr);
            // 数据状态信息
            String errorCode = jsonObj.getString("errorCode");
            // 有错误发生
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(this, jsonObj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                return;
            }

            comList.clear();

            // Only the first group of diagnosisList is read, and each item's name becomes an
            // AdviceVO. A missing array or name key raises JSONException, which jumps to the outer
            // catch and skips the tip update below.
            JSONArray comArr = jsonObj.getJSONArray("diagnosisList");
            if (comArr != null && comArr.length() > 0) {
                try {
                    JSONArray items = comArr.getJSONObject(0).getJSONArray("items");
                    if (items != null && items.length() > 0) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject dict = items.getJSONObject(i);
                            AdviceVO adrVO = new AdviceVO(dict.getString("name"));
                            comList.add(adrVO);
                        }
                    }
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }

            // The tip is visible only when no specialty was parsed.
            if (comList.size() > 0) {
                diseaseTipsTV.setVisibility(View.GONE);
            } else {
                diseaseTipsTV.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the loading dialog opened by uploadFile and toasts the error text from a FLAG_CROP
     * message. The specialty thread also uses this path for its network error text.
     */
    private void updatePicFailure(String errorMsg) {
        hideLoadingDialog();
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * After the server accepts a new avatar, the profile is reloaded to get the new picture;
     * onSuccess then closes the loading dialog as well.
     */
    private void refreshPicView() {
        loadDoctor(doctorAccountNo);
    }

    private String welcomeMsg;

    /**
     * Opens LogoutActivity with a bottom-up transition; reached through handler message 5.
     */
    private void logoutDialog() {
        Intent intent = new Intent();
        intent.setClass(this, LogoutActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * Second step of an avatar change: after the file upload has put the stored picture value in
     * pic, this synchronous post links it to the doctor account. An ACK posts message 10, which
     * reloads the profile. A non-ACK reply, unparsable JSON or any exception falls through to
     * sendUploadFailure.
     */
    private class updateDoctorPicThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountType", "doctor");
                param.put("fromAccountNo", doctorAccountNo);
                param.put("pic", pic);

                String returnStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.doctor-service.example/gateway/updateDoctorPic.action", param);
                Log.e("请求返回", returnStr);
                try {
                    JSONObject returnJson = new JSONObject(returnStr);
                    if (returnJson.has("errorCode") && "ACK".equals(returnJson.getString("errorCode"))) {
                        handler.sendEmptyMessage(10);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
            sendUploadFailure();
            super.run();
        }
    }

    /**
     * Holds the activity through a weak reference, so messages queued by worker threads do not
     * keep a finished activity alive; once it has been collected, messages are dropped. It is
     * created in onCreate on the main thread, so every case runs there and may touch views.
     */
    static class MyHandler extends Handler {

        WeakReference<AccountEditActivity> mActivity;

        MyHandler(AccountEditActivity activity) {
            mActivity = new WeakReference<AccountEditActivity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            AccountEditActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Codes used here: 1 means the upload was accepted, 2 redraws, 3 and 4 carry the IM
            // logout result, FLAG_CROP carries an error text, 9 and 10 reload, 11 carries the
            // specialty reply, and 5 opens the logout screen.
            switch (msg.what) {
                case 1:
                    theActivity.updateDoctorPic();
                    break;
                case 2:
                    theActivity.initView();
                    break;
                case 3:
                    theActivity.logoutSuccess();
                    break;
                case 4:
                    Toast.makeText(theActivity, "退出失败", Toast.LENGTH_SHORT).show();
                    break;
                case FLAG_CROP:
                    String errorMsg = msg.getData().getString("errorMsg");
                    theActivity.updatePicFailure(errorMsg);
                    break;
                case 9:
                    theActivity.refreshPicView();
                    break;
                case 10:
                    theActivity.refreshPicView();
                    break;
                case 11: // 获取专长列表成功
                {
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterGetDataSuccess(resultJsonStr);
                }
                break;
                case 5:
                    theActivity.logoutDialog();
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Keeps the registration post off the main thread; triggered by message 1 once the file upload
     * has succeeded.
     */
    private void updateDoctorPic() {
        new updateDoctorPicThread().start();
    }


    /**
     * Runs after the IM SDK reports a successful logout. It clears the in-memory IM user and the
     * message and friend caches, then deletes this doctor's stored patients. It also blanks the
     * login name and the IM signature keys, and sets the chat first-use flag for this account to
     * true.
     */
    private void logoutSuccess() {
        UserInfo.getInstance().setId(null);
        MessageEvent.getInstance().clear();
        FriendshipInfo.getInstance().clear();
        // 单引号转义，避免账号中的引号破坏 SQL 条件
        finalDb.deleteByWhere(Patient.class,
                "doctorAccountNo='" + String.valueOf(doctorAccountNo).replace("'", "''") + "'");

        SharedPreferences.Editor editor = this.getSharedPreferences().edit();
        editor.putString("loginname", "");
        editor.putString("IMUserSig_" + doctorAccountNo, "");
        editor.putString("IMUserSigExpireTime_" + doctorAccountNo, "");
        editor.putBoolean("emchatfirstuse" + doctorAccountNo, true);
        // commit writes synchronously, so the blanked login name is stored before the splash
        // screen is started.
        editor.commit();
        Intent intent = new Intent(this, SplashActivity.class);
        // The task flags clear the back stack, so no screen of the signed-in session stays behind.
        // This activity then finishes, and the background processes of the app's own package are
        // killed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(this.getPackageName());
    }

    /**
     * Single click target for every view injected with click = "click". Request codes 1, 2, REQUEST_EDIT_INFO and
     * 30 are read back in onActivityResult.
     */
    public void click(View v) {
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.iv_business_card:
                intent.setClass(this, BusinessCardActivity.class);
                startActivity(intent);
                break;
            // welcomeMsg is set only by a profile reply that contains it, so before such a reply
            // arrives the editor receives null content.
            case R.id.rl_welcome_msg:
                intent = new Intent(this, NameEditActivity.class);
                intent.putExtra("welcomeMsg", true);
                intent.putExtra("title", "欢迎词");
                intent.putExtra("content", welcomeMsg);
                startActivity(intent);
                break;
            case R.id.rl_worktime:
                intent.setClass(this, WorkTimeActivity.class);
                startActivity(intent);
                break;
            case R.id.toback:
                finish();
                break;
            case R.id.rl_edit_hospital:
                intent.setClass(this, DoctorInfoApplicationActivity.class);
                // The authentication extra selects which part of the info form opens: 4 for the
                // hospital, 3 for the professional title. Both use request code REQUEST_EDIT_INFO, so on RESULT_OK
                // the profile is reloaded.
                intent.putExtra("authentication", 4);
                startActivityForResult(intent, REQUEST_EDIT_INFO);
                break;
            case R.id.rl_edit_professional:
                intent.setClass(this, DoctorInfoApplicationActivity.class);
                intent.putExtra("authentication", 3);
                startActivityForResult(intent, REQUEST_EDIT_INFO);
                break;
            // Description and summary open the same editor, told apart by editField and by request
            // codes 1 and 2. The returned newContent replaces the shown text in onActivityResult.
            case R.id.rl_description:
                intent.setClass(this, AccountUpdateActivity.class);
                intent.putExtra("editField", "description");
                intent.putExtra("oriContent", description);
                startActivityForResult(intent, 1);
                break;
            case R.id.rl_summary:
                intent.setClass(this, AccountUpdateActivity.class);
                intent.putExtra("editField", "summary");
                intent.putExtra("oriContent", summary);
                startActivityForResult(intent, 2);
                break;
            // Request code 30 has an empty branch in onActivityResult, so returning from the
            // specialty list does not fetch the list again.
            case R.id.rl_doctor_disease:
                intent.setClass(context, DoctorDiseaseListActivity.class);
                startActivityForResult(intent, 30);
                break;
            case R.id.rl_edit_pic:
                showTakePictureSelect();
                break;

            case R.id.account_button_left:
                showLogoutDialog();
                break;
        }
    }


    // 选择照片来源，头像设置页面
    protected void showTakePictureSelect() {
        // 授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, only the camera permission is checked; older versions also need
            // write access to external storage. If a permission is missing, the permission prompt
            // is shown and the picker does not open on this tap.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                showCameraPermissionForTakePhoto("修改头像");
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showCameraPermissionForTakePhoto("修改头像");
                return;
            }
        }

        // The picker library handles choosing and cropping; its result arrives in
        // MeOnResultCallbackListener.
        PictureSelectorUtils util = new PictureSelectorUtils(context);
        util.showCropPhotoPicker(new MeOnResultCallbackListener());
    }

    /**
     * Uses only the first selected item and its cropped file path. The file is decoded, cached in
     * memory under the account number, re-encoded as PNG into the upload directory and uploaded.
     * The saved name is the account plus the original extension: a cropped /x/crop_1.jpg for
     * account 1380000 is saved as 1380000.jpg. If the file is missing, nothing happens.
     */
    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {
        @Override
        public void onResult(ArrayList<LocalMedia> resultList) {
            String path = resultList.get(0).getCutPath();
            File f = new File(path);

            if (f.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(path);
                ImageCache.getInstance().save(doctorAccountNo, bm);
                // 文件后缀
                String type = path.substring(path.lastIndexOf("."));
                String fileDir = genUploadDirPath();
                String fileName = doctorAccountNo + type;
                String filePath = savePhotoToSDCard(fileDir, fileName, bm);
                uploadFile(filePath, fileName);
            }
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Cancel only closes the dialog. Confirm closes it and signs out of the IM SDK, whose
     * callbacks post message 3 or 4, so logoutSuccess or the failure toast runs on the handler's
     * thread.
     */
    private void showLogoutDialog() {
        logoutDialog = new DialogSelect(context, "您确定退出登录吗？", "", null, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                logoutDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                logoutDialog.dismiss();
                                V2TIMManager.getInstance().logout(new V2TIMCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Log.i("imsdk", "success");
                                        handler.sendEmptyMessage(3);
                                    }

                                    @Override
                                    public void onError(int code, String msg) {
                                        Log.i("imsdk", "failure, code:" + code + ", desc:" + msg);
                                        handler.sendEmptyMessage(4);
                                    }
                                });
                                break;
                        }
                    }
                });
        logoutDialog.show();
    }


    // 拉医生专长
    private void loadDoctorDiseases() {
        new GetIDoctorDiseaseListThread().start();
    }

    /**
     * Fetches the specialty list synchronously and hands the raw reply to the main thread as
     * message 11 under the bundle key resultJsonStr; afterGetDataSuccess ignores an empty reply.
     * Any exception becomes a FLAG_CROP message with a network error text.
     */
    private class GetIDoctorDiseaseListThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountType", "doctor");
                param.put("fromAccountNo", doctorAccountNo);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-service.example/gateway/getDoctorDiagnosisListV3.action", param);
                Message msgUi = handler.obtainMessage(11);
                msgUi.getData().putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msgUi);
            } catch (Exception e) {
                e.printStackTrace();

                Message msgUi = handler.obtainMessage(FLAG_CROP);
                msgUi.getData().putString("errorMsg", "网络异常，请稍后重试。");
                handler.sendMessage(msgUi);
            }
        }
    }

    /**
     * Handles each result in two passes. First, codes 1, 69 and 3 are handed to PicCrop, whose
     * crop callback uploads the image. Then, only on RESULT_OK, the request code selects a text
     * edit, a reload or an image step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 可以根据多个请求代码来作相应的操作
        if (requestCode == 1 || requestCode == 69 || requestCode == 3) {
            // For a camera shot, the static temp file name chosen before launch locates the image.
            // It is passed as a file URI before Android N and as a FileProvider content URI from N
            // on, the same form the camera was given.
            if (requestCode == 3) {
                File dir = initUploadDir();
                File captureFile = new File(dir, localTempImageFileName);
                if (!captureFile.exists()) {
                    Log.e("编辑图片", "图片文件不存在");
                }
                PicCrop.setUri(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(captureFile) :
                        FileProvider.getUriForFile(context,
                                "com.cyvonor.doctor.activity.fileprovider",
                                captureFile));
            }
            PicCrop.setType(3);
            // A successful crop goes through the same decode, cache, save and upload steps as the
            // picker listener.
            PicCrop.onActivityResult(requestCode, resultCode, data, this, new PicCrop.CropHandler() {
                @Override
                public void handleCropResult(Uri uri, int flag) {
                    String path = uri.getPath();
                    File f = new File(path);
                    if (f.exists()) {
                        Bitmap bm = BitmapFactory.decodeFile(path);
                        ImageCache.getInstance().save(doctorAccountNo, bm);
                        // 文件后缀
                        String type = path.substring(path.lastIndexOf("."));
                        String fileDir = genUploadDirPath();
                        String fileName = doctorAccountNo + type;
                        String filePath = savePhotoToSDCard(fileDir, fileName, bm);
                        uploadFile(filePath, fileName);
                    }
                }

                @Override
                public void handleCropError(Intent data) {
                    Log.e("编辑图片", "裁剪，错误==");
                }
            });

        }

        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // The editor returns the full text, which is shown without the 90-character cut
                // that initView applies.
                description = data.getStringExtra("newContent");
                if (description == null) {
                    description = "";
                }
                doctorDescTV.setText(description);
            } else if (requestCode == 2) {
                summary = data.getStringExtra("newContent");
                if (summary == null) {
                    summary = "";
                }
                doctorSummaryTV.setText(summary);
            } else if (requestCode == REQUEST_EDIT_INFO) {
                // A hospital or title change is read back from the server instead of from the
                // result intent.
                loadDoctor(doctorAccountNo);
            } else if (requestCode == 30) {
            } else if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
                if (data != null) {
                    Uri originalUri = data.getData();
                    //从相册返回的数据
                    if (!TextUtils.isEmpty(originalUri.getAuthority())) {
                        Cursor cursor = context.getContentResolver().query(originalUri, new String[]{MediaStore.Images.Media.DATA},
                                null, null, null);
                        if (cursor == null) {
                            Toast.makeText(context, "图片没找到", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        cursor.moveToFirst();
                        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                        cursor.close();

                        Log.i("iamge path", "path=" + path);
                        Intent intent = new Intent(context, CropImageActivity.class);
                        intent.putExtra("path", path);
                        startActivityForResult(intent, FLAG_MODIFY_FINISH);
                    } else {
                        //由文件得到uri
                        Log.i("编辑图片", "path=" + originalUri.getPath());
                        Intent intent = new Intent(context, CropImageActivity.class);
                        intent.putExtra("path", originalUri.getPath());
                        startActivityForResult(intent, FLAG_MODIFY_FINISH);
                    }
                }

            } else if (requestCode == FLAG_CHOOSE_PHONE) { // 拍照
                //获取SDCard指定目录下
                File dir = initUploadDir();

                File cameraFile = new File(dir, localTempImageFileName);

                Intent intent = new Intent(context, CropImageActivity.class);
                intent.putExtra("path", cameraFile.getAbsolutePath());
                startActivityForResult(intent, FLAG_MODIFY_FINISH);
            } else if (requestCode == FLAG_MODIFY_FINISH) {
                // The crop screen returns the cropped file path. A blank path or a missing file
                // ends the flow without an upload; otherwise the file is saved as a PNG named
                // after the account and uploaded.
                if (data != null) {
                    String path = data.getStringExtra("path");
                    if (UtilString.isBlank(path)) {
                        return;
                    }
                    File f = new File(path);
                    if (f.exists()) {
                        Bitmap bm = BitmapFactory.decodeFile(path);
                        ImageCache.getInstance().save(doctorAccountNo, bm);
                        // 文件后缀
                        String type = path.substring(path.lastIndexOf("."));
                        String fileDir = genUploadDirPath();
                        String fileName = doctorAccountNo + type;
                        String filePath = savePhotoToSDCard(fileDir, fileName, bm);
                        Log.e("上传图片路径", filePath);
                        uploadFile(filePath, fileName);
                    }
                }
            } else if (requestCode == ACTIVITY_REQUEST_TAKE_PICTURE) {
                // The picture-source chooser returns its choice as text. The camera entry starts a
                // capture into a new timestamped PNG, the album entry starts an image pick with
                // request code 1, and any other text does nothing.
                String content = data.getStringExtra("content");
                if (content == null) {
                    content = "";
                }

                if (content.equals("拍照")) {
                    String sdStatus = Environment.getExternalStorageState();
                    // The capture starts only when external storage is mounted; otherwise the
                    // choice is dropped silently.
                    if (sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
                        try {
                            localTempImageFileName = "";
                            localTempImageFileName = String.valueOf((new Date().getTime())) + ".png";
                            //保存到SDCard指定目录下
                            File dir = initUploadDir();
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File f = new File(dir, localTempImageFileName);
                            intent.putExtra("orientation", 0);

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                            } else {
                                Uri fileUri = FileProvider.getUriForFile(context,
                                        "com.cyvonor.doctor.activity.fileprovider",
                                        f);
                                // From N on, the content URI is granted read and write access for
                                // every activity that can handle the capture intent, so whichever
                                // camera app runs can write the photo into the file.
                                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                for (ResolveInfo resolveInfo : resInfoList) {
                                    String packageName = resolveInfo.activityInfo.packageName;
                                    context.grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                            }
                            startActivityForResult(intent, 3);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (content.equals("从相册选择")) {
                    Intent pickIntent = new Intent();
                    pickIntent.setAction(Intent.ACTION_PICK);
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, 1);//相册
                }
            }
        }
    }

    /**
     * Returns the upload directory, first creating it and any missing parent folders when it does
     * not exist yet.
     */
    private File initUploadDir() {
        String fileDir = genUploadDirPath();
        File path = new File(fileDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        return path;
    }

    /**
     * Avatar folder under the application's file folder. Camera temp files and the PNG to upload
     * both live here.
     */
    private String genUploadDirPath() {
        return MyApplication.getInstance().getFileFolder("/.anan") + "/account/icon/";
    }

    @Override
    public void onSuccess(String asynName, String result) {
        try {
            if (TextUtils.equals(asynName, "https://m.doctor-service.example/gateway/getDoctorInfoV3.action")) {

                hideLoadingDialog();
                try {
                    JSONObject jsonObj = new JSONObject(result);

                    if (jsonObj.has("welcomeMsg")) {
                        welcomeMsg = jsonObj.getString("welcomeMsg");
                    }
                    if (jsonObj.has("changeInfoTips")) {
                        changeInfoTips = jsonObj.getString("changeInfoTips");
                    }
                } catch (Exception e) {
                }

                Gson gson = new Gson();
                Log.d("获得医生信息", result);
                doctor = gson.fromJson(result, Doctor.class);

                handler.sendEmptyMessage(2);
                // The raw reply replaces the cached profile that onCreate reads next time, and
                // today's date is stored under the update-date key.
                SharedPreferences.Editor editor = sharedata.edit();
                editor.putString("doctor" + doctorAccountNo, result);
                editor.putString("doctorupdatedate" + doctorAccountNo, today);
                editor.commit();

                // pic is non-empty only after an avatar upload got an ACK with a result in this
                // session, so only then is the IM face URL key rewritten.
                String userFaceKey = "IMUserFaceUrl_" + doctorAccountNo;
                if (!TextUtils.isEmpty(pic)) {
                    SharedPreferences.Editor faceUrlEditor =
                        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                    faceUrlEditor.putString(userFaceKey, pic);
                    faceUrlEditor.commit();
                }

                Gson gson2 = new Gson();
                doctor = gson2.fromJson(result, Doctor.class);
                handler.sendEmptyMessage(2);
            }
        } catch (Exception e) {
        }
    }

    private String changeInfoTips;

    @Override
    public void onFailure(final String result) {
    }

    @Override
    public void onLoading(long count, long current) {

    }

    //将图片保存到SD卡
    public String savePhotoToSDCard(String path, String photoName, Bitmap photoBitmap) {
        String strFilePath = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File photoFile = new File(path, photoName);
            strFilePath = photoFile.getAbsolutePath();
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                if (photoBitmap != null) {
                    // flush runs only when compress reports success; the finally block closes the
                    // stream in every case.
                    if (photoBitmap.compress(
                            Bitmap.CompressFormat.PNG, 100,
                            fileOutputStream)) {
                        fileOutputStream.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strFilePath;
    }

    //上传图片文件
    public void uploadFile(String urlpath, String imageName) {
        try {
            showLoadingDialog("更新中");
            String requestUrl = "https://upload.doctor-service.example/uploadServlet?fromAccountNo=" + doctorAccountNo;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    String resultTxt = FileUploadUtil.uploadFile(requestUrl, urlpath, imageName);
                    if (resultTxt == null || resultTxt.equals("")) {
                        handler.sendEmptyMessage(2);
                        sendUploadFailure();
                    } else {
                        Gson gson = new Gson();
                        Result resultObj;
                        try {
                            resultObj = gson.fromJson(resultTxt, Result.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            resultObj = null;
                        }
                        if (resultObj != null && resultObj.getErrorCode() != null && "ACK".equals(resultObj.getErrorCode())) {
                            if (!TextUtils.isEmpty(resultObj.getResult())) {
                                pic = resultObj.getResult();
                            }
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                            sendUploadFailure();
                        }
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void gotoLoginPage() {
    }

    /**
     * Posts a fixed failure text under message code FLAG_CROP. Worker threads call it so that
     * updatePicFailure, running on the main thread, can hide the loading dialog and show the
     * toast.
     */
    private void sendUploadFailure() {
        Message msgUi = handler.obtainMessage(FLAG_CROP);
        msgUi.getData().putString("errorMsg", "更新失败,请稍后再试");
        handler.sendMessage(msgUi);
    }
}
