/*
 * Shows an education article in a WebView and lets the doctor edit it, share it, or send it to a
 * patient or chat group. onCreate reads the launching intent, chooses whether the edit button
 * shows, builds the page URL and share fields, then loads the page. Sending with a non-blank opt
 * builds a recipient JSON and posts it on a worker thread; the reply reaches the main thread
 * through MyHandler, and a success closes the screen. Without opt, sending opens
 * PatientEducationNewActivity instead. Any RESULT_OK from a child screen closes this one through
 * closeActivity, which adds a refresh flag once the editor has been opened.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ArticleCatalog;
import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyWebChromeClient;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields marked with ViewInject are bound by view id, and their clicks are routed by method name
 * to click(View), so renaming click breaks all four click bindings.
 */
public class PatientEducationArticleDetailActivity extends BaseActivity {
    private Context context;
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;
    @ViewInject(id = R.id.rl_edit, click = "click")
    private RelativeLayout editRL;
    @ViewInject(id = R.id.rl_share, click = "click")
    private RelativeLayout shareRL;
    /**
     * A non-blank value means the screen was opened for direct sending: the edit button is hidden
     * and the send button posts to the server instead of opening the recipient chooser.
     */
    private String opt;
    private String content;
    private String pic;
    private String title;
    @ViewInject(id = R.id.webview1)
    private WebView webview;
    @ViewInject(id = R.id.myProgressBar)
    private ProgressBar bar;
    @ViewInject(id = R.id.view_gray_line)
    private View grayLineView;
    /**
     * When non-blank, the send path targets this patient and ignores the group extras.
     */
    private String patientAccountNo;
    @ViewInject(click = "click", id = R.id.tv_send)
    private TextView sendToPatientTV;
    private String doctorAccountNo;
    private SharedPreferences sharedata;
    private String summary;
    private String url;
    private FrameLayout flVideoContainer;
    private DialogSelect existDialog;
    private RewardAdapter adapter;
    private FinalDb finalDb;
    private String articleId;
    private String groupType;
    private String groupName;
    private String groupNo;
    private String actualPatientId;

    /**
     * Set to articleId only for "system" content; saveArticleThread sends it as the article
     * content, or "" when null.
     */
    private String partnerId;
    /**
     * Recipient description that click builds before the send thread starts; it keeps its previous
     * value (initially null) if no local patient row is found and no group type is given.
     */
    private String userJson;
    private String contentType;
    @ViewInject(id=R.id.rl_sys_education)
    private RelativeLayout rlSysEducation;
    private String articleHtmlContent;
    /**
     * Worker threads post their results here so the result handling runs on the main thread.
     */
    private PatientEducationArticleDetailActivity.MyHandler handler;
    private String objectType;
    private String articleUrl;
    /**
     * shareUrl, htmlTitle, htmlContent and htmlPic are snapshots taken in onCreate and passed to
     * the share board.
     */
    private String shareUrl="";
    private String htmlTitle="";
    private String htmlContent="";
    private String htmlPic="";
    /**
     * Becomes "updatePage" once the editor is opened; closeActivity checks it to decide whether to
     * add the refreshList extra.
     */
    private String fromPage="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_patient_education_article_detail);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        context = this;
        handler = new PatientEducationArticleDetailActivity.MyHandler(this);
        // Opens the local database at schema version 4 with an upgrade listener; getPatient reads
        // patients from it.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,new FinalDbUpdateListener());
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Empty string when no login name has been stored.
        doctorAccountNo = sharedata.getString("loginname", "");
        Intent intent = getIntent();
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        groupType = getIntent().getStringExtra("groupType");
        groupName = getIntent().getStringExtra("groupName");
        groupNo = getIntent().getStringExtra("groupNo");
        actualPatientId = getIntent().getStringExtra("actualPatientId");
        summary = intent.getStringExtra("summary");
        content = intent.getStringExtra("content");
        articleHtmlContent = intent.getStringExtra("articleHtmlContent");
        articleId = intent.getStringExtra("articleId");
        contentType = intent.getStringExtra("contentType");
        title = intent.getStringExtra("title");
        pic = intent.getStringExtra("pic");
        articleUrl = intent.getStringExtra("articleUrl");
        opt = intent.getStringExtra("opt");

        // Normalising null to "" keeps the equals calls below from throwing.
        if (contentType==null){
            contentType="";
        }
        // The order of the three visibility steps matters: hidden by default, shown for blank or
        // "article" content, then hidden again whenever opt is set. For example, contentType ""
        // with opt "x" ends hidden, and "system" with no opt also ends hidden.
        editRL.setVisibility(View.GONE);
        if(contentType.equals("system")){
            partnerId=articleId;
        }
        if (StringUtils.isBlank(contentType) || contentType.equals("article")) {
            editRL.setVisibility(View.VISIBLE);
        }
        if(UtilString.isNotBlank(opt)){
            editRL.setVisibility(View.GONE);
        }
        // An explicit article URL wins; otherwise the page address is built from articleId.
        if(UtilString.isNotBlank(articleUrl)){
            url=articleUrl;
        }else {
            url = "https://m.clinic-portal.example/cms/"+articleId;
        }
        htmlTitle=title;
        htmlContent=content;
        // Share text is cut to its first 100 characters, e.g. a 250-character content keeps
        // characters 0 to 99; shorter or blank content is used unchanged.
        if(UtilString.isNotBlank(htmlContent) && htmlContent.length()>100){
            htmlContent = htmlContent.substring(0, 100);
        }
        htmlPic=pic;
        shareUrl=url;

        // Must run after url is set, because initWebView loads it immediately.
        initWebView();
    }

    @Override
    protected void onPause() {
        // The page is reloaded every time the activity pauses, including when the share board or
        // editor opens, so in-page state is discarded.
        webview.reload();
        super.onPause();
    }

    private void initWebView() {
        // JavaScript and DOM storage are enabled for the page's scripts, the wide viewport with
        // overview mode fits the page to the screen width, and LOAD_NO_CACHE fetches from the
        // network on every load.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.requestFocus();
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The check is strictly greater than LOLLIPOP, so API 21 devices keep the default
        // mixed-content behaviour.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links followed inside the page are loaded in this same WebView rather than
                // handed to another app.
                view.loadUrl(url);
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        webview.setWebChromeClient(new MyWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides and the gray line shows; below that the bar is re-shown
                // only if it was hidden, then updated. For example, progress 30 after a finished
                // load shows the bar at 30 and hides the line.
                if (newProgress == 100) {
                    bar.setVisibility(View.INVISIBLE);
                    grayLineView.setVisibility(View.VISIBLE);
                } else {
                    if (View.INVISIBLE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                        grayLineView.setVisibility(View.INVISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

        });

        webview.loadUrl(url);
    }

    /**
     * 切换横竖屏
     */
    private void fullScreen() {
        // Reads the current orientation and requests the opposite one; a fixed requested
        // orientation stops the screen from following device rotation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i("ToVmp", "横屏");
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i("ToVmp", "竖屏");
        }
    }

    /**
     * Always finishes with RESULT_OK; when the editor was opened, it makes sure an intent exists
     * and adds refreshList=Y so the caller can tell that an edit path was taken.
     */
    private void closeActivity(Intent intent){
        if (fromPage!=null && fromPage.equals("updatePage")) {
            if (intent==null){
                intent = new Intent();
            }
            intent.putExtra("refreshList","Y");
            setResult(RESULT_OK,intent);
            // Reads back the extra that was just put, for logging.
            Log.e("refreshList==4",intent.getStringExtra("refreshList"));
        }else{
            setResult(RESULT_OK);
        }
        finish();
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                closeActivity(null);
                break;
            case R.id.rl_share:
                shareToWX();
                break;
            case R.id.rl_edit:
                // Opens the editor with request code 12; fromPage is set before starting so the
                // later closeActivity call adds the refresh flag, and null HTML content is passed
                // as "".
                Intent intent = new Intent();
                Log.e("edit pic",String.valueOf(articleHtmlContent));
                intent.setClass(context, ArticlePublishActivity.class);
                intent.putExtra("isFrom",1);
                intent.putExtra("objectType", "article");
                intent.putExtra("articleId", articleId);
                intent.putExtra("title", title);
                fromPage="updatePage";
                intent.putExtra("fromPage", "updatePage");
                intent.putExtra("content", articleHtmlContent == null ? "" : articleHtmlContent);
                startActivityForResult(intent, 12);
                break;
            case R.id.tv_send:
                // With opt set, the article is sent directly; objectType becomes "url" when an
                // external article URL exists, otherwise "article".
                if(UtilString.isNotBlank(opt)){
                    if(UtilString.isNotBlank(articleUrl)){
                        objectType="url";
                    }else{
                        objectType="article";
                    }
                    // A patient account takes priority over group extras, and the patient must
                    // exist in the local database or userJson is not rebuilt.
                    if(!UtilString.isBlank(patientAccountNo)){
                        Patient patient =getPatient();
                        if(patient!=null) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("userType", "patient");
                                JSONArray array = new JSONArray();
                                JSONObject obj = new JSONObject();
                                obj.put("patientId", patient.getPatientId());
                                obj.put("accountNo", patient.getAccountNo());
                                obj.put("patientName", patient.getFullName());
                                array.put(obj);
                                json.put("patients", array);
                                userJson=json.toString();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if(!UtilString.isBlank(groupType)) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("userType", "chatGroup");
                            json.put("groupType", groupType);
                            json.put("groupNo", groupNo);
                            json.put("groupName", groupName);
                            userJson=json.toString();
                        } catch (JSONException e) {
                            // A JSONException here is rethrown unchecked, unlike the patient
                            // branch, which only prints it.
                            throw new RuntimeException(e);
                        }
                    }
                    // The loading dialog is shown before the thread starts; MyHandler hides it
                    // when any result message arrives.
                    showLoadingDialog("发送中");
                    sendMsgThread sendMsgThread=new sendMsgThread();
                    sendMsgThread.start();
                }else{
                    gotoPatientEducation();
                }
                break;
            default:
                break;
        }
    }
    /**
     * Any RESULT_OK, from the editor (12), the chooser (13) or any other request, closes this
     * screen and passes the child's data on; a cancelled child leaves it open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 12:
                    closeActivity(data);
                    break;
                default:
                    closeActivity(data);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens CustomShareBoard with the share snapshots from onCreate and fixed flag extras that the
     * share screen reads.
     */
    private void shareToWX() {
        Intent it=new Intent();
        it.setClass(context, CustomShareBoard.class);
        it.putExtra("inviteDoctor",-1);
        it.putExtra("title", htmlTitle);
        it.putExtra("content", htmlContent);
        it.putExtra("shareUrl", shareUrl);
        it.putExtra("picUrl", htmlPic);
        it.putExtra("shareType", "articleShare");
        it.putExtra("notShowPic",1);
        startActivity(it);
    }

    /**
     * Returns the first local patient whose accountNo matches, or null when none does. Single
     * quotes are doubled so the value stays inside the SQL literal, e.g. a'b becomes 'a''b'.
     * patientAccountNo must be non-null; the caller checks this first.
     */
    private Patient getPatient() {
        Patient patient=null;
        List<Patient> listResult = finalDb.findAllByWhere(Patient.class, "accountNo='" + patientAccountNo.replace("'", "''") + "'");
        if (listResult != null && listResult.size() > 0) {
            patient= listResult.get(0);
        }
        return patient;
    }

    /**
     * Opens the recipient chooser with request code 13; the group extras are added only when
     * groupType is non-blank.
     */
    private void gotoPatientEducation() {
        Intent intent=new Intent();
        intent.setClass(context, PatientEducationNewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("articleId", articleId);
        intent.putExtra("pic", pic);
        intent.putExtra("objectType", "article");
        intent.putExtra("patientAccountNo", patientAccountNo);
        if(UtilString.isNotBlank(groupType)) {
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("groupType", groupType);
            intent.putExtra("groupName", groupName);
        }
        startActivityForResult(intent, 13);
    }

    /**
     * Handles the saveArticle reply: blank input or a reply without errorCode does nothing, "ACK"
     * opens the chooser, any other code shows the server's message, and malformed JSON is only
     * printed.
     */
    private void afterSaveArticleSuccess(String resultJsonStr) {
        if(UtilString.isBlank(resultJsonStr)){
            return;
        }
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            if (json.has("errorCode")) {
                String errorCode = json.getString("errorCode");
                if ("ACK".equals(errorCode)) {
                    gotoPatientEducation();
                } else {
                    Toast.makeText(this,json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invoked for handler message 2; notifies the catalog adapter that its list changed.
     */
    private void refreshListView(){
        adapter.notifyDataSetChanged();
    }
    @Override
    protected void onDestroy() {
        // Dismisses the dialog so it is not left attached to a destroyed window.
        if(existDialog!=null){
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Lists ArticleCatalog entries by name, reusing a recycled row view when one is given.
     */
    private class RewardAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ArticleCatalog> mList;

        RewardAdapter(List<ArticleCatalog> list){
            this.inflater = LayoutInflater.from(context);
            mList = list;
        }

        @Override
        public int getCount() {
            // A null list counts as empty instead of throwing.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public ArticleCatalog getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ArticleCatalog articleCatalog = mList.get(position);
            if (convertView == null) {
                // Inflated without a parent, so the row's root layout parameters come from the
                // list when it is attached.
                convertView = inflater.inflate(R.layout.adapter_article_catalog, null);
            }
            TextView contentTV = convertView.findViewById(R.id.tv_title);
            contentTV.setText(articleCatalog.getCatalogName());
            return convertView;
        }
    }

    /**
     * Handles the send reply: "ACK" shows a success toast and closes with RESULT_OK, any other
     * code shows a failure toast, and a blank reply or one without errorCode does nothing.
     */
    private void afterSubmitSuccess(String resultJsonStr) {
        if(UtilString.isBlank(resultJsonStr)){
            return;
        }
        try {
            JSONObject json = new JSONObject(resultJsonStr);
            if (json.has("errorCode")) {
                String errorCode = json.getString("errorCode");
                if ("ACK".equals(errorCode)) {
                    Toast.makeText(context, "发送成功", Toast.LENGTH_SHORT).show();
                    closeActivity(null);
                } else {
                    Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, holding the activity weakly, so queued messages do not keep a finished activity
     * alive; messages arriving after it is collected are dropped. Codes: 4 send reply, 20 save
     * reply, 3 error text, 1 fixed toast, 2 list refresh.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientEducationArticleDetailActivity> mActivity;
        MyHandler(PatientEducationArticleDetailActivity activity) {
            mActivity = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            PatientEducationArticleDetailActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // The loading dialog is hidden for every message, before the message code is examined.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    theActivity.refreshListView();
                    break;
                case 4:
                    theActivity.afterSubmitSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 20:
                    theActivity.afterSaveArticleSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts the send request synchronously off the main thread. title, pic and actualPatientId
     * fall back to "", while objectType, articleUrl and userJson are sent as they stand. A reply
     * goes to the handler as message 4; any exception becomes message 3 with a network error text.
     */
    private class sendMsgThread extends Thread {
        public void run() {
            try{
                Map<String,String> param = new HashMap<>();
                param.put("fromAccountType", "doctor");
                param.put("fromAccountNo",doctorAccountNo);
                param.put("objectType",objectType);
                param.put("articleId",articleId);
                param.put("title",title!=null?title.trim():"");
                param.put("articleUrl",articleUrl);
                param.put("pic",pic!=null?pic:"");
                param.put("userJson",userJson);
                param.put("remind","");
                param.put("opt","single");
                param.put("actualPatientId",actualPatientId!=null?actualPatientId:"");
                System.out.println(param.toString());
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-portal.example/gateway/savePatientEducation.action", param);
                Log.e("请求返回",resultJsonStr);
                // obtainMessage ties the message to handler, and its data bundle is filled before
                // sendMessage queues it.
                Message msg = handler.obtainMessage(4);
                msg.getData().putString("resultJsonStr",resultJsonStr);
                handler.sendMessage(msg);
            }catch(Exception e){
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }

    /**
     * Posts the article as "system" content, with partnerId as the content. The reply goes to the
     * handler as message 20, where an "ACK" opens the recipient chooser; any exception becomes
     * message 3.
     */
    private class saveArticleThread extends Thread {
        public void run() {
            try{
                Map<String,String> param = new HashMap<>();
                param.put("fromAccountType", "doctor");
                param.put("fromAccountNo",doctorAccountNo);
                param.put("contentType", "system");
                param.put("title",title);
                param.put("content",partnerId != null ?  "" + partnerId :"");
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-portal.example/gateway/saveArticle.action", param);
                Log.e("请求返回",resultJsonStr);
                Message msg = handler.obtainMessage(20);
                msg.getData().putString("resultJsonStr",resultJsonStr);
                handler.sendMessage(msg);
            }catch(Exception e){
                e.printStackTrace();
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
                super.run();
            }
        }
    }
}
