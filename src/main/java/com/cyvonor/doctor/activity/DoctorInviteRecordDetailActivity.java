/*
 * Shows the detail of a chat invitation from another doctor and lets the logged-in doctor accept
 * it. onCreate reads the sender's account, the invite id and the message from the launching
 * intent, shows the message, and posts an asynchronous request for the sender's public profile.
 * The reply reaches onSuccess, is passed to the UI thread through MyHandler, and
 * afterLoadDoctorSuccess parses it into a Doctor and a friend flag before binding the views. The
 * submit button opens a chat when the two are already friends. Otherwise it asks for confirmation
 * and runs a background thread that marks the invite accepted; that thread reports back through
 * the same handler with either a success dialog or a toast.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Result;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class DoctorInviteRecordDetailActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private MyRoundImageView2 doctorIconIV;
    @ViewInject(id = R.id.tv_doctor_name)
    private TextView doctorFullNameTV;
    @ViewInject(id = R.id.tv_professional)
    private TextView doctorProTV;
    @ViewInject(id = R.id.tv_hospital_info)
    private TextView doctorDepTV;
    @ViewInject(id = R.id.tv_description)
    private TextView contentTV;
    /**
     * The click attribute names the method click(View) below, so that method's name and signature
     * must stay as they are for these bindings to work.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;
    @ViewInject(click = "click", id = R.id.btn_submit)
    private Button submitBtn;
    @ViewInject(click = "click", id = R.id.save_tv)
    private TextView addFriendTV;

    private String pic;
    private String summary;
    private String worktime;
    private String description;
    /**
     * Account of the invite sender, taken from the intent; it is the lookup target for the profile
     * request and the chat identity when opening a conversation.
     */
    private String fromAccountNo;
    private String iconFilePath;
    private ImageDownLoader mImageDownLoader;
    private FinalDb finalDb;
    private String today;
    private Doctor doctor;
    private String inviteId;
    private Context context;
    private SharedPreferences sharedata;
    /**
     * The logged-in doctor's account, read from the "data" preferences under "loginname" and
     * defaulting to an empty string; both requests send it as fromAccountNo.
     */
    private String doctorAccountNo;
    private String fromActivity;
    private MyHandler handler;
    private DialogSelect existDialog;
    private DialogSelect logoutDialog;
    private DialogMsgOpt forceDialog;
    /**
     * Only afterLoadDoctorSuccess changes this, and only when the reply has an isFriend key; it
     * decides both the button label and which branch confirmSubmit takes.
     */
    private int isFriend = 0; //0表示没加入，1表示已加入

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_invite_record_detail);
        // The handler must exist before loadDoctor runs, because onSuccess posts the reply through
        // it.
        handler = new MyHandler(this);

        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
                new FinalDbUpdateListener());

        mImageDownLoader = new ImageDownLoader(context);
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        // This has to be read before loadDoctor, which puts it into the request parameters.
        doctorAccountNo = sharedata.getString("loginname", "");

        fromAccountNo = getIntent().getStringExtra("fromAccountNo");
        // The request is asynchronous, so the name, title, hospital and icon stay empty until the
        // reply arrives; without a network nothing is requested and isFriend stays 0.
        loadDoctor(fromAccountNo);

        inviteId = getIntent().getStringExtra("inviteId");

        description = getIntent().getStringExtra("content");
        if (description == null){
            description = "";
        }
        contentTV.setText(description);

    }

    /**
     * Does nothing until a Doctor has been parsed. The button reads "start conversation" for
     * friends and "pass verification" otherwise, and the icon is requested only for a non-empty
     * pic, so the layout's own image remains when there is none.
     */
    private void initView() {
        if (doctor != null) {
            doctorFullNameTV.setText(doctor.getName());
            doctorProTV.setText(doctor.getProfessional());
            doctorDepTV.setText(doctor.getHospitalName() + " " + doctor.getDepartmentName());
            if (isFriend == 1) {
                submitBtn.setText("发起会话");
            } else {
                submitBtn.setText("通过验证");
            }

            String iconUrl = doctor.getPic();
            if (iconUrl != null && !iconUrl.equals("")) {
                String thumbnailUrl = MyApplication.getInstance().parseAnanUrl(doctor.getPic());
                // Glide first shows a quarter-size thumbnail, crops to a circle, keeps both the
                // original and transformed images on disk, and shows icon_doctor while loading.
                Glide.with(context)
                        .load(thumbnailUrl)
                        .thumbnail(0.25f)
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.icon_doctor)
                        .into(doctorIconIV);
            }

        }
    }

    /**
     * Returns silently when the network is unavailable, with no message to the user. The reply is
     * matched in onSuccess by this exact URL string, so the two literals must stay identical.
     */
    private void loadDoctor(String targetAccountNo) {
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) { //没有网络
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", doctorAccountNo);
        params.put("fromAccountType", "doctor");
        params.put("doctorAccountNo", targetAccountNo);

        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-host.example/gateway/getDoctorOpenInfo.action", params, this);
    }

    @Override
    public void onLoading(long count, long current) {

    }

    @Override
    public void onFailure(String errorMsg) {
    }

    /**
     * Replies are told apart only by URL equality. The raw JSON is handed to the handler rather
     * than parsed here so that view updates happen on the thread that created the handler. A null
     * reply is dropped and any exception is swallowed.
     */
    @Override
    public void onSuccess(String urlStr, String resultStr) {
        try {
            if (TextUtils.equals(urlStr, "https://m.clinic-host.example/gateway/getDoctorOpenInfo.action")) {
                hideLoadingDialog();
                Log.d("获得医生信息", resultStr);
                if (null != resultStr) {
                    Message msg = handler.obtainMessage(MyHandler.GET_DOCTOR_INFO_DETAIL_SUCCESS);
                    msg.getData().putString("resultJsonStr", resultStr);
                    handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity alive; once it
     * has been collected, messages are ignored. Every message hides the loading dialog before
     * being dispatched.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorInviteRecordDetailActivity> mActivity;
        /**
         * The three message codes must stay distinct because handleMessage switches on them.
         */
        private static final int GET_DOCTOR_INFO_DETAIL_SUCCESS = 2;
        private static final int SHOW_TOAST = 3;
        /*更新邀请验证信息状态成功*/
        private static final int SUBMIT_SUCCESS = 1;

        MyHandler(DoctorInviteRecordDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorInviteRecordDetailActivity activity = mActivity.get();
            if (activity == null)
                return;
            if (activity != null) {
                activity.hideLoadingDialog();
            }
            switch (msg.what) {
                case GET_DOCTOR_INFO_DETAIL_SUCCESS:
                    activity.afterLoadDoctorSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case SUBMIT_SUCCESS:
                    activity.processAfterUpdateSuccess();
                    break;
                case SHOW_TOAST:
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }

    /**
     * Parses the same JSON twice: Gson fills the Doctor, and org.json reads isFriend. For example,
     * a reply containing "isFriend":true sets isFriend to 1, and the button then reads "start
     * conversation". Any parse error is swallowed before initView, which leaves the profile views
     * blank.
     */
    private void afterLoadDoctorSuccess(String jsonStr) {
        try {
            Gson gson = new Gson();
            this.doctor = gson.fromJson(jsonStr, Doctor.class);

            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("isFriend")) {
                Boolean result = jsonObject.getBoolean("isFriend");
                if (result) {
                    isFriend = 1;
                } else {
                    isFriend = 0;
                }
            }

            initView();
        } catch (Exception exception) {

        }

    }

    /**
     * Only a click on rl_confirm_btn closes the dialog; it then returns RESULT_OK to the launching
     * activity and finishes this one.
     */
    private void processAfterUpdateSuccess() {
        forceDialog = new DialogMsgOpt(context, "已通过验证", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
        forceDialog.show();
    }

    /**
     * Only the back and submit views act here; save_tv is bound to this method but falls through
     * to default.
     */
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.btn_submit:
                confirmSubmit();
                break;
            default:
                break;
        }

    }

    /**
     * For a friend, this opens ChatActivity with the sender as identify, type 1 and a doctor
     * account type. Otherwise, confirming in the dialog calls acceptInvite and cancelling only
     * closes the dialog.
     */
    private void confirmSubmit() {
        if (isFriend == 1) {
            Intent chatIntent = new Intent(context, ChatActivity.class);
            chatIntent.putExtra("identify", fromAccountNo);
            chatIntent.putExtra("type", 1);
            chatIntent.putExtra("toAccountType", "doctor");
            context.startActivity(chatIntent);
        } else {
            existDialog = new DialogSelect(context, "确定通过好友验证吗？", "", "确定", "取消", new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    switch (v.getId()) {

                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;

                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            acceptInvite();
                            break;

                        default:
                            break;
                    }
                }
            });
            existDialog.show();
        }
    }

    private void acceptInvite() {
        // The loading dialog stays up until the thread's single message reaches MyHandler, which
        // hides it for every message.
        showLoadingDialog("提交中");
        acceptInviteThread acceptInviteThread = new acceptInviteThread();
        acceptInviteThread.start();
    }

    /**
     * Runs the network call off the UI thread and never touches views itself. Exactly one message
     * is posted: SUBMIT_SUCCESS when the server answers errorCode "ACK", or otherwise SHOW_TOAST
     * with the reason.
     */
    private class acceptInviteThread extends Thread {

        @Override
        public void run() {
            super.run();
            boolean success = false;
            // Stays "submit failed" when the server returns nothing; a non-ACK reply replaces it
            // with the server's message, or with "update failed" if that message is empty.
            String errorMsg = "提交失败";
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("inviteId", inviteId);
                // Status "1" is the value sent to record the invite as accepted.
                params.put("status", "1");

                String resultJsonString = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic-host.example/gateway/updateChatInviteRecordStatus.action", params);

                if (resultJsonString != null) {
                    Gson gson = new Gson();
                    Result myResult = gson.fromJson(resultJsonString, Result.class);
                    if (myResult != null && myResult.getErrorCode() != null && "ACK".equals(myResult.getErrorCode())) {
                        success = true;
                        handler.sendEmptyMessage(MyHandler.SUBMIT_SUCCESS);
                    } else {
                        errorMsg = myResult.getMessage();
                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = "更新失败";
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                // Any exception becomes a generic "network error, please try again later" message
                // instead of the server text.
                errorMsg = "网络异常，请稍后重试";
            }

            if (!success) {
                Message msg = handler.obtainMessage(MyHandler.SHOW_TOAST);
                msg.getData().putString("errorMsg", errorMsg);
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onActivityResult(int req, int res, Intent intent) {

    }

    /**
     * Writes the bitmap as a PNG to path/photoName, creating the directory first. It returns an
     * empty string when external storage is not mounted; otherwise it returns the file's absolute
     * path, even when the bitmap is null or the write fails. The file is deleted if opening or
     * writing it throws.
     */
    public java.lang.String savePhotoToSDCard(String path, String photoName,
                                              Bitmap bitmap) {
        String fileName = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(path, photoName);
            fileName = file.getAbsolutePath();
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(file);
                if (bitmap != null && bitmap.compress(
                        Bitmap.CompressFormat.PNG, 100, fOut)) {
                    fOut.flush();
                }
            } catch (FileNotFoundException e) {
                file.delete();
                e.printStackTrace();
            } catch (IOException e) {
                file.delete();
                e.printStackTrace();
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return fileName;
    }

    /**
     * Dismisses dialogs that may still be showing so they do not outlive the activity's window;
     * this happens before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

}
