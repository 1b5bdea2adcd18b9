/*
 * Saves a web page link as a patient-education article for the logged-in doctor. Every change to
 * the address field, including the prefill from the "articleUrl" extra, reloads the preview
 * WebView and clears pageTitle; the chrome client's onReceivedTitle fills pageTitle in again. Save
 * requires both a non-blank address and a received title, then saveArticleThread posts them with
 * contentType "url". MyHandler passes the reply to afterSaveArticleSuccess, which on "ACK" opens
 * PatientEducationNewActivity with request code 13. A RESULT_OK answer to that request closes this
 * screen with refreshList set to "Y".
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientEducationArticleNewByUrlActivity extends BaseActivity {

    private Context context;
    private String doctorAccountNo;
    private String patientAccountNo;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(click = "click", id = R.id.rl_clear)
    private RelativeLayout clearRL;
    @ViewInject(id = R.id.ll_preview)
    private LinearLayout previewRL;
    @ViewInject(id = R.id.et_content)
    private EditText remindET;
    @ViewInject(click = "click", id = R.id.rl_save)
    private RelativeLayout saveRL;
    private DialogSelect existDialog;
    private SharedPreferences sharedata;
    @ViewInject(click = "click", id = R.id.rl_new_education)
    private RelativeLayout newEduRL;
    @ViewInject(id = R.id.rl_sys_education)
    private RelativeLayout rlSysEducation;
    @ViewInject(id = R.id.webview1)
    private WebView webview;
    /**
     * The trimmed field text most recently loaded into the preview.
     */
    private String url;


    private MyHandler handler;
    private TextWatcher textWatcher;
    /**
     * Becomes "updatePage" once a save has led on to PatientEducationNewActivity; closeActivity
     * then adds refreshList "Y" to the result.
     */
    private String fromPage = "";
    /**
     * Reset to empty on every text change and refilled by onReceivedTitle, so save stays blocked
     * until the current address has produced a title.
     */
    private String pageTitle = "";
    /**
     * Starts as the intent extra, then is replaced at save time by the raw, untrimmed field text;
     * " a.com " previews as "a.com" but is sent as " a.com ".
     */
    private String articleUrl = "";
    private String groupType;
    private String groupName;
    private String groupNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_education_article_new_byurl);
        context = this;
        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");//获取当前登录id
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        if (patientAccountNo == null) {
            patientAccountNo = "";
        }
        // INVISIBLE rather than GONE keeps the clear button's layout space while the field is
        // empty.
        clearRL.setVisibility(View.INVISIBLE);
        articleUrl = getIntent().getStringExtra("articleUrl");
        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");
        remindET.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key clears focus, hides the keyboard and consumes the event; any other
                // action returns false so the default handling applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // 先隐藏键盘
                    remindET.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            PatientEducationArticleNewByUrlActivity.this.remindET.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });
        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String newValue = s.toString().trim();
                // Cleared before reloading so a title from the previous address can never be saved
                // with the new one.
                pageTitle = "";
                if (newValue.length() > 0) {
                    // Each keystroke reloads the preview: typing "abc" starts three loads, for
                    // "a", "ab" and "abc".
                    url = newValue;
                    initWebView();
                    clearRL.setVisibility(View.VISIBLE);
                } else {
                    previewRL.setVisibility(View.GONE);
                    clearRL.setVisibility(View.INVISIBLE);
                }

            }
        };
        remindET.addTextChangedListener(textWatcher);
        // Runs after the watcher is attached, so the prefilled address goes through
        // afterTextChanged and gets a preview and title like typed input.
        if (!UtilString.isBlank(articleUrl)) {
            remindET.setText(articleUrl);
        }
    }

    /**
     * Called on every text change. Each call reapplies the WebView settings and installs fresh
     * clients before showing the preview.
     */
    private void initWebView() {
        previewRL.setVisibility(View.VISIBLE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        //设置出现缩放工具
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.requestFocus();
        /**保留缓存记录*/
        webview.getSettings().setDomStorageEnabled(true);
        webview.loadUrl(url);
        webview.getSettings().setUseWideViewPort(true);//设置此属性，可任意比例缩放
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Followed links are loaded in this same WebView instead of leaving the app.
                view.loadUrl(url);
                return false;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        webview.setWebChromeClient(new MyWebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Any page shown in the preview, including one reached by following a link, sets
                // pageTitle, while the saved content is still the field text.
                pageTitle = title;
            }
        });
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                // 点击返回
                closeActivity();
                break;
            case R.id.rl_save:
                // 点击保存文章
                articleUrl = remindET.getText().toString();
                if (UtilString.isBlank(articleUrl)) {
                    Toast.makeText(context, "请输入网址", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A blank pageTitle means no title has been received for the current address yet,
                // so saving is refused.
                if (UtilString.isBlank(pageTitle)) {
                    Toast.makeText(context, "获取网址内容失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                new saveArticleThread().start();
                break;
            case R.id.rl_clear:
                //清除
                remindET.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the title, the address and objectType "url" along with the patient and group
     * context. fromPage is set before launching, so a later close from this screen reports
     * refreshList.
     */
    private void gotoPatientEducation() {
        Intent intent = new Intent();
        intent.setClass(context, PatientEducationNewActivity.class);
        intent.putExtra("title", pageTitle);
        intent.putExtra("articleUrl", articleUrl);
        intent.putExtra("objectType", "url");
        intent.putExtra("patientAccountNo", patientAccountNo);
        if (UtilString.isNotBlank(groupType)) {
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }
        this.fromPage = "updatePage";
        intent.putExtra("fromPage", "updatePage");
        startActivityForResult(intent, 13);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK for request 13 closes this screen; any other result leaves the user here.
        if (resultCode == RESULT_OK && requestCode == 13) {
            closeActivity();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Always reports RESULT_OK, also when leaving via back without saving; refreshList "Y" is
     * added only after a successful save.
     */
    private void closeActivity() {
        Intent intent = new Intent();
        if (fromPage != null && fromPage.equals("updatePage")) {
            intent.putExtra("refreshList", "Y");
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * On "ACK" it shows a fixed success toast and moves on. Any other errorCode shows the server's
     * message. A blank reply, a missing errorCode or unparsable JSON leaves the screen unchanged.
     */
    private void afterSaveArticleSuccess(String resultJsonStr) {
        if (UtilString.isBlank(resultJsonStr)) {
            return;
        }
        JSONObject resultJsonObj;
        try {
            resultJsonObj = new JSONObject(resultJsonStr);
            if (resultJsonObj.has("errorCode")) {
                String errorCode = resultJsonObj.getString("errorCode");
                if ("ACK".equals(errorCode)) {
                    Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
                    gotoPatientEducation();
                    return;
                } else {
                    Toast.makeText(this, resultJsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the page title as the title and the address as the content without an articleId. Like
     * the handler contract above, it sends what 2 with the reply or what 3 with a fixed error
     * text.
     */
    private class saveArticleThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> pMap = new HashMap<>();
                pMap.put("fromAccountType", "doctor");
                pMap.put("fromAccountNo", doctorAccountNo);
                pMap.put("contentType", "url");
                pMap.put("title", pageTitle);
                pMap.put("content", articleUrl);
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
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Keeps only a weak reference, so a reply arriving after the activity is collected is ignored;
     * otherwise the loading dialog is hidden before dispatching on the what code.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientEducationArticleNewByUrlActivity> mActivity;

        MyHandler(PatientEducationArticleNewByUrlActivity activity) {
            mActivity = new WeakReference<PatientEducationArticleNewByUrlActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PatientEducationArticleNewByUrlActivity theAct = mActivity.get();
            if (theAct == null) {
                return;
            }
            theAct.hideLoadingDialog();
            switch (msg.what) {
                case 2:// 保存请求返回
                    theAct.afterSaveArticleSuccess(msg.getData().getString("resultJsonStr"));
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
