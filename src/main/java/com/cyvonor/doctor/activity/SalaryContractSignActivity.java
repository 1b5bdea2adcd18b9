/*
 * Runs the salary-contract signing screen, where a doctor uploads both sides of an ID card,
 * confirms name and ID number, accepts the service agreement and submits. onCreate asks the server
 * for any existing signing record; the reply comes back through onSuccess and is posted to
 * MyHandler as message 11, so afterGetDataSuccess fills the form and chooses between the form
 * panel and the result panel. For a photo, click records the side in picType, the camera screen
 * returns a file path, and a worker thread uploads it and posts messages 14 and 13; a front-side
 * upload also starts an ID-card recognition thread whose reply (message 15) pre-fills name and
 * number. Submitting validates the form, then posts everything on a worker thread, whose reply
 * (message 16) switches to the result panel on success. The worker threads and the main thread
 * share the picType, identityPic, identityBackPic, fullName and identityNum fields, and all UI
 * changes go through MyHandler.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Result;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the web-request callback only to receive the asynchronous signing-record reply; of
 * its three methods, only onSuccess does any work.
 */
public class SalaryContractSignActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
    private SharedPreferences sharedata;
    private Context context;
    /**
     * Read from the "loginname" key of the "data" preferences, defaulting to an empty string. It
     * is sent as fromAccountNo in every request this screen makes.
     */
    private String doctorAccountNo;

    //阅读勾选
    @ViewInject(id = R.id.iv_agree)
    private ImageView agreeIV;
    @ViewInject(click = "click",id = R.id.rl_agree)
    private RelativeLayout agreeRL;
    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLL;
    @ViewInject(id = R.id.ll_result)
    private LinearLayout resultLL;
    @ViewInject(id = R.id.iv_timeing)
    private ImageView resultFlatIV;
    @ViewInject(id = R.id.ll_result_tips)
    private LinearLayout resultTipsLL;
    @ViewInject(id = R.id.tv_sign_result)
    private TextView signResultTV;
    @ViewInject(id = R.id.tv_status_name)
    private TextView statusNameTV;

    @ViewInject(id = R.id.tv_identity_pic_name)
    private TextView picNameTV;
    @ViewInject(id = R.id.tv_identity_pic_name_back)
    private TextView picNameBackTV;

    @ViewInject(id = R.id.tv_fullname,click = "")
    private TextView fullNameTV;
    @ViewInject(id = R.id.tv_identity_num,click = "")
    private TextView identityNumTV;

    /**
     * 0 means not agreed and 1 means agreed. gotoAgree flips it, and gotoSubmit refuses to submit
     * while it is 0.
     */
    private Integer agreePrivacy = 0;

    @ViewInject(click = "click",id = R.id.rl_identity_pic_add)
    private RelativeLayout identityPicAddRL;
    @ViewInject(click = "click",id = R.id.rl_identity_pic_back_add)
    private RelativeLayout identityPicBackAddRL;
    @ViewInject(click = "click",id = R.id.iv_identity_pic)
    private ImageView identityPicIV;
    @ViewInject(click = "click",id = R.id.iv_identity_pic_back)
    private ImageView identityPicBackIV;
    @ViewInject(click = "click",id = R.id.iv_identity_pic_close)
    private ImageView closeIV;
    @ViewInject(click = "click",id = R.id.iv_identity_pic_back_close)
    private ImageView closeBackIV;

    @ViewInject(id = R.id.et_fullname)
    private EditText fullnameET;
    @ViewInject(id = R.id.et_identity_num)
    private EditText identityNumET;

    @ViewInject(id = R.id.tv_return,click = "click")
    private TextView returnTV;
    @ViewInject(id = R.id.agreement1,click = "click")
    private TextView agreementTV;

    @ViewInject(id = R.id.tv_to_sign,click = "click")
    private TextView toSignTV;

    /**
     * Either "front" or "back". click sets it just before the camera opens, and afterUploadPic
     * reads it when the upload URL arrives, so it always reflects the side most recently tapped.
     */
    private String picType;
    /**
     * The relative path returned by the upload server. A blank value means no front photo, which
     * shows the add button in intPicViews and blocks gotoSubmit.
     */
    private String identityPic;
    /**
     * The front photo's path with the image host prefixed, giving an absolute URL. Only the
     * recognition request uses it.
     */
    private String identityPicParse;
    private String identityBackPic;
    private String fullName;
    /**
     * Filled from the stored record or from recognition, then overwritten with the EditText
     * contents when the user submits.
     */
    private String identityNum;

    private DialogSelect logoutDialog;
    private ImageDownLoader mImageDownLoader;
    private static final int FLAG_CHOOSE_IMG = 5;
    private static final int FLAG_CHOOSE_PHONE = 6;
    private static final int FLAG_CROP = 12;
    private String pic;

    /**
     * Kept from the record reply and shown in the result panel only when it is not blank.
     */
    private String salaryContractSignTips;

    private FinalDb finalDb ;

    /**
     * Created in onCreate on the main thread, so its messages are handled there. Worker threads
     * and callbacks post to it instead of touching views directly.
     */
    private MyHandler handler;

    @ViewInject(id = R.id.toback,click = "click")
    private ImageView goBackIV;

    private static String localTempImageFileName = "";

    private static final int FLAG_MODIFY_FINISH = 7;
    private static final int FLAG_PICK_LOCATION = 8;
    private static final int FLAG_PICK_MARRIAGE = 9;
    private static final int FLAG_PICK_GENDER = 10;
    private static final int FLAG_PICK_DATE = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_salary_contract_sign);
        // The handler must exist before loadSalaryContractInfo runs, because the reply is
        // delivered through it.
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // Colors the first occurrence of the target text orange. Example: in "请上传身份证人像面照片",
        // "身份证人像面" starts at index 3 and has length 6, so characters 3 to 8 are colored.
        initTextViewColor(picNameTV,"身份证人像面","请上传身份证人像面照片");
        initTextViewColor(picNameBackTV,"身份证国徽面","请上传身份证国徽面照片");
        // The target "*" is at index 0 here, so only the asterisk is colored and the label stays
        // in its normal color.
        initTextViewColor(fullNameTV,"*","*姓名");
        initTextViewColor(identityNumTV,"*","*身份证号");
        loadSalaryContractInfo(doctorAccountNo);
    }

    /**
     * 获取签约信息
     * @param doctorAccount
     */
    private void loadSalaryContractInfo(String doctorAccount) {
        // With no network the request is never sent, and both panels keep the visibility set in
        // the layout.
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            return ;
        }
        Map<String,String> params = new HashMap<>();
        params.put("fromAccountNo",doctorAccount);
        params.put("fromAccountType","doctor");
        // The reply arrives in onSuccess, which matches on this exact URL string, so the two
        // literals must stay identical.
        WebRequestUtils.getInstance(this.getApplicationContext()).asynPost("https://m.portal.example/gateway/getSalaryContractInfo.action",params,this);
    }

    /**
     * 获取合同信息后
     */
    private void afterGetDataSuccess(String jsonStr){
        if(TextUtils.isEmpty(jsonStr)){
            return;
        }
        try {
            JSONObject obj = new JSONObject(jsonStr);
            String errorCode = obj.getString("errorCode");
            String statusName = "";
            // -1 is a sentinel that stays in place when errorCode is not ACK, which keeps the form
            // panel visible.
            Integer status = -1;
            if(errorCode.equals("ACK")){
                // getString and getInt throw JSONException when a key is missing. The catch below
                // then skips every view update, but fields assigned before the missing key keep
                // their new values.
                status = obj.getInt("status");
                fullName = obj.getString("name");
                identityNum = obj.getString("identityNum");
                identityPic = obj.getString("identityPic");
                identityBackPic = obj.getString("identityBackPic");
                statusName = obj.getString("statusName");
                salaryContractSignTips = obj.getString("salaryContractSignTips");
            }
            // The fields can still be null here when the reply was not ACK and nothing was filled
            // in before.
            fullnameET.setText(fullName == null?"":fullName);
            identityNumET.setText(identityNum == null?"":identityNum);
            fullnameET.clearFocus();
            identityNumET.clearFocus();
            if(UtilString.isNotBlank(salaryContractSignTips)){
                signResultTV.setText(salaryContractSignTips);
            }
            // Thumbnails are refreshed before the panel is chosen, so the form shows any photos
            // already stored.
            intPicViews();
            // Any status of 0 or more shows the result panel. Only status 3 also sets the status
            // name, hides the tips and swaps in the success icon. Example: status 0 shows the
            // result panel with the tips and icon from the layout.
            if(status<0){
                mainLL.setVisibility(View.VISIBLE);
                resultLL.setVisibility(View.GONE);
            }else{
                mainLL.setVisibility(View.GONE);
                resultLL.setVisibility(View.VISIBLE);
                if(status == 3){
                    statusNameTV.setText(statusName);
                    resultTipsLL.setVisibility(View.GONE);
                    resultFlatIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_audit_success));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 身份证识别数据
     */
    private void afterParseIDCard(String jsonStr){
        if(TextUtils.isEmpty(jsonStr)){
            return;
        }
        try {
            JSONObject obj = new JSONObject(jsonStr);
            String errorCode = obj.getString("errorCode");
            if(errorCode.equals("ACK")){
                String name = obj.getString("name");
                String idNum = obj.getString("idNum");
                // Only non-blank recognized values overwrite a field, so a reply carrying just the
                // name leaves whatever the user typed in the number field.
                if(UtilString.isNotBlank(name)){
                    this.fullName  = name;
                    fullnameET.setText(name == null?"":name);
                }
                if(UtilString.isNotBlank(idNum)){
                    this.identityNum  = idNum;
                    identityNumET.setText(idNum == null?"":idNum);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 图片上传成功后，保存地址并刷新图片；人像面还会发起身份证识别
     */
    private void afterUploadPic(String picUrl) {
        Log.e("picType",picType+"==="+picUrl);
        // A blank URL is ignored, so the slot keeps its previous photo.
        if (UtilString.isNotBlank(picUrl)) {
            // The front photo also starts recognition using the absolute URL. The back photo is
            // only stored.
            if(picType.equals("front")){
                identityPic = picUrl;
                identityPicParse = "https://image.portal.example"+picUrl;
                new parseDoctorPicThread().start();
            }else{
                identityBackPic = picUrl;
            }
            // Both slots are redrawn, but only the side that just changed looks different.
            intPicViews();
        }
    }

    /**
     * Clears the path and shows the add button for one side; any type other than "front" or "back"
     * does nothing. The name and number fields are left as they are.
     */
    private void reupload(String type){
        if(type.equals("front")){
            identityPic = "";
            identityPicAddRL.setVisibility(View.VISIBLE);
            identityPicIV.setVisibility(View.GONE);
            closeIV.setVisibility(View.GONE);
        }else if(type.equals("back")){
            identityBackPic = "";
            identityPicBackAddRL.setVisibility(View.VISIBLE);
            identityPicBackIV.setVisibility(View.GONE);
            closeBackIV.setVisibility(View.GONE);
        }
    }

    /**
     * Each side is handled on its own: a non-blank path shows the image and its close button,
     * otherwise only the add button is shown.
     */
    private void intPicViews(){
        if(UtilString.isNotBlank(identityPic)){
            identityPicAddRL.setVisibility(View.GONE);
            identityPicIV.setVisibility(View.VISIBLE);
            closeIV.setVisibility(View.VISIBLE);
            showPic(identityPicIV,identityPic);
        }else{
            identityPicAddRL.setVisibility(View.VISIBLE);
            identityPicIV.setVisibility(View.GONE);
            closeIV.setVisibility(View.GONE);
        }
        if(UtilString.isNotBlank(identityBackPic)){
            identityPicBackAddRL.setVisibility(View.GONE);
            identityPicBackIV.setVisibility(View.VISIBLE);
            closeBackIV.setVisibility(View.VISIBLE);
            showPic(identityPicBackIV,identityBackPic);
        }else{
            identityPicBackAddRL.setVisibility(View.VISIBLE);
            identityPicBackIV.setVisibility(View.GONE);
            closeBackIV.setVisibility(View.GONE);
        }
    }


    /**
     * 点击事件
     *
     * @param v
     */
    public void click(View v) {
        // Reached through the click="click" bindings on the injected views. IDs not listed in the
        // switch are ignored.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_agree:
                gotoAgree();
                break;
            case R.id.tv_return:
                // RESULT_OK is returned only here. The toback button finishes without setting a
                // result, so the caller gets RESULT_CANCELED.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.agreement1:
                intent = new Intent();
                intent.setClass(this,WebViewActivity.class);
                // The current time in milliseconds is appended, so each open requests a distinct
                // URL.
                intent.putExtra("pageUrl", "https://m.portal.example/web/contract/agreement?t="+new Date().getTime());
                startActivity(intent);
                break;
            case R.id.rl_identity_pic_add:
                picType = "front";
                showTakePictureSelect();
                break;
            case R.id.rl_identity_pic_back_add:
                picType = "back";
                showTakePictureSelect();
                break;
            case R.id.iv_identity_pic_close:
                reupload("front");
                break;
            case R.id.iv_identity_pic_back_close:
                reupload("back");
                break;
            case R.id.tv_to_sign:
                gotoSubmit();
                break;

        }
    }

    /**
     * 提交签约
     */
    private void gotoSubmit(){
        // The checks run in order: front photo, back photo, name, ID number, agreement. The first
        // one that fails shows its toast and stops the submit.
        if(UtilString.isBlank(identityPic)){
            Toast.makeText(context, "请上传人像面照片", Toast.LENGTH_SHORT).show();
            return;
        }
        if(UtilString.isBlank(identityBackPic)){
            Toast.makeText(context, "请上传国徽面照片", Toast.LENGTH_SHORT).show();
            return;
        }
        // Name and number are read from the EditTexts here, so edits made after recognition take
        // precedence.
        fullName = fullnameET.getText().toString();
        if(UtilString.isBlank(fullName)){
            Toast.makeText(context, "请输入您的姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        identityNum = identityNumET.getText().toString();
        if(UtilString.isBlank(identityNum)){
            Toast.makeText(context, "请输入您的身份证号", Toast.LENGTH_SHORT).show();
            return;
        }
        if(agreePrivacy==0){
            Toast.makeText(context, "请查看并同意服务协议", Toast.LENGTH_SHORT).show();
            return;
        }
        showLoadingDialog("提交中");
        // The thread is started after the fields are assigned on this thread. Thread.start makes
        // those writes visible to the worker.
        new submitSalaryContractThread().start();
    }


    /**
     * 打开拍照页面选取身份证照片
     */
    protected void showTakePictureSelect() {
        // From API 23, the camera permission is required, and below API 33 the storage-write
        // permission is too. If any is missing, the prompt is shown and the camera is not opened.
        // From API 33 on, storage is not checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //如果sdk>=23，缺少相机或存储权限时先提示授权
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                showCameraPermissionByBand("上传图片");
                return;
            }
        }
        Intent intent = new Intent();
        intent.setClass(context,CameraActivity.class);
        intent.putExtra("isFirst",false);
        // Request code 1 is the one onActivityResult handles.
        startActivityForResult(intent,1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the camera is cancelled or returns no data, nothing happens and no loading dialog
        // appears.
        if(resultCode != RESULT_OK||null==data) {
            return;
        }
        switch(requestCode){
            case 1:
                // The local file path of the captured image. A blank path is ignored.
                String pupuri = data.getStringExtra("path");
                if (UtilString.isNotBlank(pupuri)) {
                    showLoadingDialog("上传中");
                    uploadFile(pupuri);
                }
                break;
            default:
                break;

        }

    }


    /**
     * 文件上传
     */
    public void uploadFile(String picPath) {
        // Takes the text after the last slash, for example "/sdcard/a/b.jpg" gives "b.jpg". A path
        // with no slash gives lastIndexOf -1, so the whole path is used.
        String fileName = picPath.substring(picPath.lastIndexOf("/")+1);
        Log.e("上传文件名", fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String param = "picType=salaryContract";
                    String result = FileUploadUtil.uploadForumPicFile("https://upload.portal.example/uploadServlet"+"?"+param, picPath, fileName);
                    // Message 14 is sent whatever the upload returned, so the dialog closes on
                    // failure as well as success.
                    handler.sendEmptyMessage(14);
                    if (result != null && !result.equals("")) {
                        Log.e("上传图片返回值",result);
                        JSONObject obj = new JSONObject(result);
                        // A non-ACK reply posts nothing, so the slot keeps showing the add button.
                        if (null != obj.getString("errorCode") && obj.getString("errorCode").equals("ACK")) {
                            String fileUrl = obj.getString("result");
                            // getData creates the message's Bundle on demand. The handler reads
                            // "picUrl" from it under case 13.
                            Message msg = handler.obtainMessage(13);
                            msg.getData().putString("picUrl", fileUrl);
                            handler.sendMessage(msg);
                        }
                    }else{
                        Log.e("上传图片返回值","为空");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Uploads under the account number and shows a "更新中" dialog. The worker stores the server's
     * result in pic only when it is non-empty, then posts 1 on ACK and 2 for an empty or non-ACK
     * reply.
     */
    public void uploadFile(final String filePath, final String fileName) {
        try {
            showLoadingDialog("更新中");
            String param = "fromAccountNo="+doctorAccountNo;
            final String requestUrl = "https://upload.portal.example/uploadServlet?"+param;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String result = FileUploadUtil.uploadFile(requestUrl, filePath, fileName);
                    if (result != null && !result.equals("")) {
                        Gson gson = new Gson();
                        Result mResult = gson.fromJson(result, Result.class);
                        if (mResult != null && mResult.getErrorCode() != null
                                && "ACK".equals(mResult.getErrorCode())) {
                            if (!TextUtils.isEmpty(mResult.getResult())) {
                                pic = mResult.getResult();
                            }
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                }
            }).start() ;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Reached through message 12: it closes the loading dialog and then shows the given text as a
     * toast.
     */
    private void updatePicFailure(String info){
        hideLoadingDialog();
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }

    /**
     * The target must appear in the content. If it does not, indexOf returns -1 and setSpan throws
     * on the negative start.
     */
    private void initTextViewColor(TextView textView,String target,String content){
        SpannableString spannableString = new SpannableString(content);
        int start = content.indexOf(target);
        int end = start + target.length();
        ForegroundColorSpan ckan_gray = new ForegroundColorSpan(Color.parseColor("#ED683B"));
        spannableString.setSpan(ckan_gray, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    /**
     * Toggles the agreement flag and switches the checkbox icon to match.
     */
    private void gotoAgree(){
        if(agreePrivacy==0){
            agreePrivacy = 1;
            agreeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_right_selected));
        }else{
            agreePrivacy = 0;
            agreeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_right_unchecked));
        }
    }

    /**
     * 图片显示
     */
    private void showPic(ImageView iv, String picUrl) {
        // Null or empty paths are skipped, so the view keeps its current image. Glide loads
        // asynchronously, and DiskCacheStrategy.ALL caches both the original and the resized
        // image.
        if (picUrl!=null&&!picUrl.equals("")) {
            picUrl = MyApplication.getInstance().parseAnanUrl(picUrl);
            Glide.with(context)
                    .load(picUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(iv);
        }
    }


    /**
     * Holds the activity weakly, so queued messages do not keep a finished screen alive. If the
     * activity has already been collected, the message is dropped. Message codes: 11 record, 12
     * failure text, 13 uploaded URL, 14 close dialog, 15 recognition, 16 submit reply; other codes
     * are ignored.
     */
    static class MyHandler extends Handler {
        WeakReference<SalaryContractSignActivity> mActivity;

        MyHandler(SalaryContractSignActivity activity) {
            mActivity = new WeakReference<SalaryContractSignActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SalaryContractSignActivity theActivity = mActivity.get();
            if(theActivity==null){
                return;
            }
            switch (msg.what) {
                case 11:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 12:
                    theActivity.updatePicFailure(msg.getData().getString("errorMsg"));
                    break;
                case 13:
                    theActivity.afterUploadPic(msg.getData().getString("picUrl"));
                    break;
                case 14:
                    theActivity.hideLoadingDialog();
                    break;
                case 15:
                    theActivity.afterParseIDCard(msg.getData().getString("resultStr"));
                    break;
                case 16:
                    theActivity.afterSubmitContract(msg.getData().getString("resultStr"));
                    break;
            }
        }
    }

    /**
     * Runs the blocking submit request off the main thread and hands the reply to the handler as
     * message 16.
     */
    private class submitSalaryContractThread extends Thread {
        @Override
        public void run() {
            try {
                // Message 14 closes the loading dialog; it is posted before the request is made.
                handler.sendEmptyMessage(14);
                Map<String,String> params = new HashMap<>();
                params.put("fromAccountType","doctor");
                params.put("fromAccountNo",doctorAccountNo);
                params.put("name",fullName);
                params.put("identityNum",identityNum);
                params.put("identityPic",identityPic);
                params.put("identityBackPic",identityBackPic);
                // synPost blocks this worker until the server replies.
                String resultStr = WebRequestUtils.getInstance(SalaryContractSignActivity.this.getApplicationContext()).synPost("https://m.portal.example/gateway/submitSalaryContract.action", params);
                Log.e("请求返回", resultStr);
                Message msg = handler.obtainMessage(16);
                msg.getData().putString("resultStr",resultStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Only an ACK reply switches to the result panel. A non-ACK reply leaves the form as it is,
     * without a message.
     */
    private void afterSubmitContract(String jsonStr){
        if(TextUtils.isEmpty(jsonStr)){
            return;
        }
        try {
            JSONObject obj = new JSONObject(jsonStr);
            String errorCode = obj.getString("errorCode");
            // errorMsg must be present even on success: getString throws when it is absent, and
            // the catch then skips the panel switch.
            String errorMsg = obj.getString("errorMsg");
            if(errorCode.equals("ACK")){
                mainLL.setVisibility(View.GONE);
                resultLL.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the absolute front-photo URL for recognition and posts the reply as message 15. It
     * runs after each successful front upload.
     */
    private class parseDoctorPicThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String,String> params = new HashMap<>();
                params.put("fromAccountType","doctor");
                params.put("fromAccountNo",doctorAccountNo);
                params.put("identityPic",identityPicParse);
                String resultStr = WebRequestUtils.getInstance(SalaryContractSignActivity.this.getApplicationContext()).synPost("https://m.portal.example/gateway/parseIDcard.action", params);
                Log.e("请求返回", resultStr);
                Message msg = handler.obtainMessage(15);
                msg.getData().putString("resultStr",resultStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    @Override
    public void onSuccess(String url, String result) {
        try {
            // Only the signing-record reply is handled; replies for any other URL are ignored.
            if (TextUtils.equals(url, "https://m.portal.example/gateway/getSalaryContractInfo.action")) {
                hideLoadingDialog();
                // Passing the JSON through the handler makes afterGetDataSuccess run on the
                // handler's thread.
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("resultJsonStr",result);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoading(long total, long current) {

    }

    @Override
    public void onFailure(String message) {

    }
}
