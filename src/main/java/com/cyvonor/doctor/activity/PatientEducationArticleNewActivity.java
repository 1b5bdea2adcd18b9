/*
 * Lets a doctor write or edit a plain-text article with a title and a body, and save it. onCreate
 * reads the doctor account from the "data" preferences and the article and patient/group context
 * from the launching intent. It also turns the three br tag forms in the body into blank lines
 * before filling the editors. A confirmed save stores the editor text in fields and starts
 * saveArticleThread, which posts those fields off the main thread. MyHandler brings the reply back
 * to the main thread, and afterSubmitSuccess opens PatientEducationNewActivity with the returned
 * article id and closes this screen.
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
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.example.qrcode.ScannerActivity;
import com.google.zxing.BarcodeFormat;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientEducationArticleNewActivity extends BaseActivity {

    private Context context;
    /**
     * Taken from the "loginname" preference, or empty when absent. It is sent as fromAccountNo and
     * is also part of the per-account scan-tip preference key.
     */
    private String doctorAccountNo;
    private String patientAccountNo;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    @ViewInject(click = "click", id = R.id.tv_save)
    private TextView saveTV;
    @ViewInject(id = R.id.et_content)
    private EditText contentET;
    private DialogSelect existDialog;
    private SharedPreferences sharedata;
    /**
     * title and content hold the editor text captured in click; saveArticleThread reads these
     * fields rather than the views, so they must be set before the thread starts.
     */
    private String title;
    private String content;
    /**
     * Null when the intent carries no "articleId", in which case the save request omits that
     * parameter.
     */
    private String articleId;

    private MyHandler handler;
    @ViewInject(id = R.id.et_title)
    private EditText titleET;
    /**
     * groupType, groupName and groupNo are forwarded after a successful save only when groupType
     * is not blank.
     */
    private String groupType;
    private String groupName;
    private String groupNo;
    @ViewInject(id = R.id.rl_consult_tip, click = "click")
    private RelativeLayout scanRL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_education_article_new);
        context = this;
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");//获取当前登录id
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        // Normalised to an empty string so the value forwarded after saving is never null.
        if (patientAccountNo == null) {
            patientAccountNo = "";
        }
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        articleId = intent.getStringExtra("articleId");
        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");
        titleET.setText(title == null ? "" : title);
        if(content == null){
            content = "";
        }
        // Only the exact lowercase forms "</br>", "<br/>" and "<br />" are replaced, each by two
        // CRLF pairs, so "a<br/>b" becomes "a\r\n\r\nb" and shows as a blank line between
        // paragraphs.
        content = content.replaceAll("(<\\/br>)","\r\n\r\n");
        content = content.replaceAll("(<br\\/>)","\r\n\r\n");
        content = content.replaceAll("(<br \\/>)","\r\n\r\n");
        contentET.setText(content == null ? "" : content);
    }

    /**
     * Bound through the ViewInject click attribute for the back button, the save text and the scan
     * row, and dispatched by view id.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                // 点击返回
                title = titleET.getText().toString();
                content = contentET.getText().toString();
                // With both fields blank, back closes at once; otherwise a confirmation dialog
                // must be accepted first.
                if (UtilString.isBlank(title) && UtilString.isBlank(content)) {
                    finish();
                } else {
                    // existDialog is reused for both the discard and save confirmations, so
                    // onDestroy only dismisses whichever was created last.
                    existDialog = new DialogSelect(context, "确定放弃编辑吗？", "", "确定",
                            "取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.rl_cancel:
                                    existDialog.dismiss();
                                    break;
                                case R.id.rl_confirm:
                                    existDialog.dismiss();
                                    finish();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    existDialog.show();
                }
                break;
            case R.id.rl_consult_tip:
                //点击了扫一扫
                String isFirstClickscan = sharedata.getString("first_click_scan_login_" + doctorAccountNo, "N");
                if (isFirstClickscan.equals("N")) {
                    Intent intent_tips = new Intent(context, ScanLoginTipsActivity.class);
                    startActivity(intent_tips);
                } else {
                    scan();
                }
                break;
            case R.id.tv_save:
                // Re-read here instead of relying on onCreate values, because the user may have
                // edited since and the background thread uses these fields.
                title = titleET.getText().toString();
                if (UtilString.isBlank(title)) {
                    Toast.makeText(context, "请输入文章标题", Toast.LENGTH_SHORT).show();
                    return;
                }
                content = contentET.getText().toString();
                if (UtilString.isBlank(content)) {
                    Toast.makeText(context, "请输入文章详情", Toast.LENGTH_SHORT).show();
                    return;
                }
                existDialog = new DialogSelect(context, "确定保存文章吗？", "", "确定",
                        "取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                // The loading dialog is shown before the thread starts; MyHandler
                                // hides it for every message it delivers.
                                showLoadingDialog();
                                new saveArticleThread().start();
                                break;
                            default:
                                break;
                        }
                    }
                });
                existDialog.show();

                break;
            default:
                break;
        }
    }


    /**
     * 扫描二维码
     */
    private void scan() {
        // From Android M, CAMERA is required, and below TIRAMISU so is WRITE_EXTERNAL_STORAGE. If
        // either is missing, showCameraPermissionByBand is called and the scanner is not opened.
        // Below M, no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED ||
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                showCameraPermissionByBand("上传图片");
                return;
            }
        }
        Intent intent = new Intent(context, ScannerActivity.class);
        Bundle bundle = new Bundle();
        // Scanner options travel as a Serializable HashMap under "scan_code_type", whose
        // "support_barcode_format" set holds only QR_CODE.
        Map<String, Object> scanTypeMap = new HashMap<>();
        Set<BarcodeFormat> decodeFormats = new HashSet<BarcodeFormat>();
        decodeFormats.add(BarcodeFormat.QR_CODE);
        scanTypeMap.put("support_barcode_format", decodeFormats);
        bundle.putSerializable("scan_code_type", (Serializable) scanTypeMap);
        intent.putExtras(bundle);
        intent.putExtra("auto_focus", true);
        intent.putExtra("beep_play", true);
        startActivity(intent);
    }

    /**
     * Does nothing for a blank reply, a missing or non-"ACK" errorCode, or unparsable JSON (which
     * is only logged). On "ACK" it shows the server message and navigates with "result" as the new
     * article id.
     */
    private void afterSubmitSuccess(String resultJsonStr) {
        if (UtilString.isBlank(resultJsonStr)) {
            return;
        }
        JSONObject resultJsonObj;
        try {
            resultJsonObj = new JSONObject(resultJsonStr);
            if (resultJsonObj.has("errorCode")) {
                String errorCode = resultJsonObj.getString("errorCode");
                if ("ACK".equals(errorCode)) {
                    Toast.makeText(this, resultJsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(context, PatientEducationNewActivity.class);
                    intent.putExtra("objectType", "article");
                    // If "result" is absent, getString throws after the toast has shown, and the
                    // catch below ends the method without navigating.
                    intent.putExtra("articleId", resultJsonObj.getString("result"));
                    intent.putExtra("title", title);
                    intent.putExtra("patientAccountNo", patientAccountNo);
                    if (UtilString.isNotBlank(groupType)) {
                        intent.putExtra("groupNo", groupNo);
                        intent.putExtra("groupType", groupType);
                        intent.putExtra("groupName", groupName);
                    }
                    startActivity(intent);
                    finish();
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the blocking POST off the main thread and reports through the handler: what 2 carries
     * the reply body, and what 3 carries a fixed network-error text when any exception is thrown.
     */
    private class saveArticleThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> pMap = new HashMap<>();
                pMap.put("fromAccountType", "doctor");
                pMap.put("fromAccountNo", doctorAccountNo);
                pMap.put("title", title);
                pMap.put("content", content);
                // Sent empty for this plain-text editor.
                pMap.put("contentType","");
                if (articleId != null) {
                    pMap.put("articleId", articleId + "");
                }
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic-portal.example/gateway/saveArticle.action", pMap);
                Log.e("请求返回", result);
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();

                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the last confirmation dialog so it is not left attached to a window that is going
        // away.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Holds the activity only weakly, so a reply arriving after the activity has been collected is
     * dropped. For any message that reaches a live activity, it hides the loading dialog before
     * handling the what code.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientEducationArticleNewActivity> mActivity;

        MyHandler(PatientEducationArticleNewActivity activity) {
            mActivity = new WeakReference<PatientEducationArticleNewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PatientEducationArticleNewActivity theAct = mActivity.get();
            if (theAct == null) {
                return;
            }
            theAct.hideLoadingDialog();
            switch (msg.what) {
                case 2:// 保存请求返回
                    theAct.afterSubmitSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 1:
                    Toast.makeText(theAct, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 3://请求异常
                    Toast.makeText(theAct, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
