/*
 * Runs the About screen for a logged-in doctor: it shows the installed version, opens the about,
 * agreement and privacy pages in a web view, checks a remote XML file for a newer build and lets
 * the doctor delete the account. Network callbacks, the background logoff thread, IM callbacks and
 * broadcasts never change the UI directly; they post numbered messages to MyHandler, which runs on
 * the main thread and calls back into the activity. The upgrade path goes checkVersion, onSuccess
 * parsing the XML, message 12 to updateVersion (or 113 to ask for install permission first), the
 * download service, the download-complete broadcast, message 116 and finally the install dialog.
 * Account logoff goes showPopupOption, onActivityResult with request 12, logoffThread, message 60
 * to afterLogoff, the IM logout, and message 30 to logoffSuccess. Login state lives in the "data"
 * SharedPreferences, with most keys suffixed by the account's login name.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.doctor.service.UpdateVersionService;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.model.UpdateVersionBean;
import com.cyvonor.util.MD5;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.DialogUpgrade;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 关于我们页面
 */
public class AboutUsActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * afinal's view injection binds this field by id and routes its taps to the method named
     * click, so every clickable view here shares that one dispatcher and renaming click breaks all
     * of them.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;

    /**
     * Hidden until a download reports progress or a finished APK is waiting; the progress receiver
     * and checkLocalApkFile show it, and the latter two paths make a tap on it launch the
     * installer.
     */
    @ViewInject(id = R.id.tv_download_process)
    private TextView downloadTV;// 下载进度

    @ViewInject(click = "click", id = R.id.rl_check_version)
    private RelativeLayout checkVersionRL;// 检查新版本

    @ViewInject(click = "click", id = R.id.aboutus_rl)
    private RelativeLayout aboutusRL;// 关于我们

    @ViewInject(click = "click", id = R.id.rl_agreement)
    private RelativeLayout agreementRL;// 服务协议

    @ViewInject(click = "click", id = R.id.rl_privacy)
    private RelativeLayout privacyRL;// 隐私政策

    @ViewInject(id = R.id.tv_current_version)
    private TextView versionTV;// 显示当前版本号

    @ViewInject(click = "click", id = R.id.rl_logoff)
    private RelativeLayout logoffRL; // 注销账号

    /**
     * Same object as this, kept so anonymous listeners can build dialogs and intents without
     * qualifying the outer class.
     */
    private Context context;
    /**
     * The only route by which worker threads, IM callbacks and receivers reach the UI; it is
     * created in onCreate before any request is sent, since callbacks use it unguarded.
     */
    private MyHandler handler;
    private DialogSelect logoutDialog;// 退出登录询问
    private FinalDb finalDb;
    private DialogSelect existDialog;
    /**
     * Shared by three prompts (file-access grant, install-permission grant, install-now);
     * whichever was created last is the one closeInstallDialog dismisses.
     */
    private DialogSelect installDialog;
    private DialogSelect logoffDialog;
    /**
     * Login name read once in onCreate; it is both the account sent to the server and the suffix
     * of the per-account preference keys.
     */
    private String doctorAccountNo;
    private SharedPreferences sharedata;
    private AppUpdateReceiver appUpdateReceiver;// 新版本下载完成广播
    private CancelInstallAPPReceiver cancelInstallAPPReceiver;
    private AppDownloadProgressReceiver downloadProgressReceiver;// 下载进度
    private Doctor doctor;
    /**
     * Upper-cased MD5 digest of the stored IM user signature, sent with the logoff request instead
     * of the signature itself.
     */
    private String imSign;
    private PackageManager mPm;
    private PackageInfo mPi;
    /**
     * Installed build number; this, not the version name, is what the remote versionCode is
     * compared against.
     */
    private int versionCode;
    private String versionName;// 显示版本号
    /**
     * Version name with its dots removed and padded with one trailing zero when shorter than three
     * digits; see initAppVersionINfo for an example.
     */
    private int versionNameCode;// 数字版本
    private DialogUpgrade upgradeDialog;
    /**
     * Path of a downloaded APK, set by the download-complete broadcast or restored from
     * preferences in checkLocalApkFile, and read when downloadTV is tapped.
     */
    private String newVersionPath;// 下载新版本文件路径
    /**
     * Date string stored next to the cached doctor JSON whenever a fresh copy arrives.
     */
    private String today;
    /**
     * Stops overlapping version requests; set in checkVersion and cleared only by the success or
     * failure callback for the XML URL.
     */
    private boolean versionChecking = false; // 版本检测中
    /**
     * Returning from either settings screen with one of these two codes makes onActivityResult run
     * the version check again, whatever the user chose there.
     */
    private final int REQUEST_CODE_INSTALL_SETTING_UNKNOW_APP = 1000;
    private final int REQUEST_CODE_MANAGE_ALL_FILES_ACCESS_PERMISSION = 1002;
    private NotificationManager manager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = AboutUsActivity.this;
        setContentView(R.layout.activity_aboutus);
        handler = new MyHandler(this);
        // Opens the local database holding Patient rows, which logoffSuccess prunes for this
        // account.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // The stored signature is hashed rather than sent raw, and the next line upper-cases the
        // result before it goes to the server.
        imSign = MD5.getMessageDigest(sharedata.getString("IMUserSig_" + doctorAccountNo, "").getBytes());
        imSign = imSign.toUpperCase();

        // A cached copy of the doctor JSON lets the page fill in before the network refresh;
        // malformed JSON is logged, leaves doctor null and skips initView.
        String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctorJson.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(doctorJson, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (doctor != null) {
                initView();
            }
        }
        String doctorupdatedate = sharedata.getString("doctorupdatedate" + doctorAccountNo, "");
        today = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
        // Must run before the label below reads versionName; if the package lookup fails,
        // versionName stays null and the blank branch shows an empty label.
        initAppVersionINfo();
        if (UtilString.isBlank(versionName)) {
            versionName = "";
            versionTV.setText("");
        } else {
            String versionLabel = "版本号 " + versionName;
            versionTV.setText(versionLabel);
        }
        // Asynchronous; the response arrives in onSuccess, which replaces both the in-memory and
        // the cached doctor.
        loadDoctor();// 装载医生信息

        // The three receivers are registered as not exported, so they get the broadcasts this app
        // itself sends, such as the download service's and the cancel sent from showInstallDialog;
        // onDestroy unregisters each one.
        appUpdateReceiver = new AppUpdateReceiver();
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("action.appUpdate");
        ContextCompat.registerReceiver(this, appUpdateReceiver, updateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        cancelInstallAPPReceiver = new CancelInstallAPPReceiver();
        IntentFilter cancelInstallFilter = new IntentFilter();
        cancelInstallFilter.addAction("action.cancel.install");
        ContextCompat.registerReceiver(this, cancelInstallAPPReceiver, cancelInstallFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        downloadProgressReceiver = new AppDownloadProgressReceiver();
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("action.download.app.progress");
        ContextCompat.registerReceiver(this, downloadProgressReceiver, downloadFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Registers the labels whose text size BaseActivity switches, each with the size pair 18
        // and 15, and then applies the current setting.
        initBigFontViews();
        displayBigFont(true);
    }

    private void initBigFontViews() {
        // Clearing first keeps entries from piling up if the list is built again.
        viewVOList.clear();
        genViewVO(R.id.tv_aboutus_lab, 18.0F, 15.0F);
        genViewVO(R.id.tv_agreement_lab, 18.0F, 15.0F);
        genViewVO(R.id.tv_privacy_lab, 18.0F, 15.0F);
        genViewVO(R.id.tv_check_version_lab, 18.0F, 15.0F);
        genViewVO(R.id.tv_current_version, 18.0F, 15.0F);
    }
    /**
     * Reads the installed versionCode and versionName; mPm is kept for the install-permission
     * check in updateVersion.
     */
    private void initAppVersionINfo() {
        try {
            mPm = this.getPackageManager();
            mPi = mPm.getPackageInfo(getPackageName(), 0);
            versionCode = mPi.versionCode;
            versionName = mPi.versionName;
            String versionDigits = versionName.replace(".", "");//点去除数字化
            // Example: "1.2" becomes "12", which has fewer than three digits, so a zero is
            // appended giving 120; "1.2.3" becomes 123 unchanged.
            versionNameCode = Integer.parseInt(versionDigits.length() < 3 ? (versionDigits + "0") : versionDigits);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, including back from settings or the system
        // installer, so the install line always reflects the latest download state.
        checkLocalApkFile();
        super.onResume();
    }

    /**
     * Called for a cached doctor in onCreate and again after every fresh download via message 2.
     */
    private void initView() {
        //多执业点
        initPrivateClinic();
    }

    /**
     * 刷新医生信息
     */
    private void loadDoctor() {
        // Offline, the page keeps whatever cached doctor onCreate loaded and no request is made.
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            return;
        }
        Map<String, String> param = new HashMap<String, String>();
        param.put("fromAccountNo", doctorAccountNo);
        param.put("selfInfo", "1");
        // onSuccess picks the response out by comparing against this same URL string, so the two
        // literals must stay identical.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-app.example/gateway/getDoctorInfoV3.action", param, AboutUsActivity.this);
    }

    /**
     * 去系统设置界面，添加当前app的文件管理权限
     */
    private void gotoGrantFileManagePermission() {
        try {
            // The settings screen it opens returns to onActivityResult with the file-access
            // request code, which re-runs the version check whatever the outcome.
            installDialog = new DialogSelect(context, "自动升级APP，需要你授权文件管理权限", "", "去授权", "暂不设置", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_confirm:
                            installDialog.dismiss();
                            // 跳转的打开文件权限设置系统界面
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The package URI opens the settings page for this app directly rather
                            // than the list of all apps.
                            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            break;
                        case R.id.rl_cancel:
                            installDialog.dismiss();
                            break;
                    }
                }
            });
            installDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 显示没有新版本消息
     */
    private void showNoUpdate() {
        Toast.makeText(context, "当前APP是最新版本", Toast.LENGTH_SHORT).show();
    }

    /**
     * 版本更新
     */
    private void updateVersion(final UpdateVersionBean bean) {
        try{
            // From Android 8.0 the app needs the install-unknown-apps grant; without it the
            // upgrade dialog is skipped and message 113 opens the grant prompt half a second
            // later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!mPm.canRequestPackageInstalls()) {
                    handler.sendEmptyMessageDelayed(113, 500);
                    return;
                }
            }
            // The title shows versionStr followed by the numeric version in parentheses, for
            // example 2.1.0(210).
            upgradeDialog = new DialogUpgrade(context, bean.getDescription(), bean.getVersionStr() + "(" + bean.getVersion() + ")", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.rl_confirm:
                            Log.e("newVersionCode==", bean.getUrl() + "====code==" + bean.getVersionCode());
                            // Starting UpdateVersionService hands over the download; progress and
                            // completion come back as broadcasts caught by the receivers
                            // registered in onCreate.
                            Intent intent = new Intent(context, UpdateVersionService.class);
                            intent.putExtra("url", bean.getUrl());
                            intent.putExtra("version", bean.getVersion());
                            intent.putExtra("versionStr", bean.getVersionStr());
                            intent.putExtra("versionCode", bean.getVersionCode());
                            startService(intent);
                            upgradeDialog.dismiss();
                            break;
                        case R.id.rl_cancel:
                            String today = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
                            // Declining records today's date under app_version_check_ plus the
                            // account, the same key the install dialog's later button writes.
                            sharedata.edit().putString("app_version_check_" + doctorAccountNo, today).commit();
                            upgradeDialog.dismiss();
                            break;
                    }
                }
            });
            upgradeDialog.show();
        }catch(Exception e){
        }

    }

    /**
     * Either settings screen returns with REQUEST_CODE_INSTALL_SETTING_UNKNOW_APP, after which
     * onActivityResult re-runs checkVersion so updateVersion tests canRequestPackageInstalls
     * again.
     */
    private void gotoGrantInstallPermission() {
        installDialog = new DialogSelect(context, "检测到新版本，升级APP需要您授权安装应用权限", "", "去授权", "暂不设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        installDialog.dismiss();
                        Intent intent = new Intent();
                        //android 8.0 引导用户开启安装未知来源权限
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        } else {
                            // Before Android 8.0, installing from unknown sources is one global
                            // switch found in the security settings.
                            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                        }
                        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_INSTALL_SETTING_UNKNOW_APP);
                        break;
                    case R.id.rl_cancel:
                        installDialog.dismiss();
                        break;
                }
            }
        });
        installDialog.show();
    }

    /**
     * 页面上控件点击监听
     *
     * @param v
     */
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_check_version: // 点击检查新版本
                // Manual check; further taps are dropped while a request is still in flight.
                checkVersion();
                break;
            case R.id.aboutus_rl:// 关于我们
                intent = new Intent(context, WebViewActivity.class);
                // All three pages open in WebViewActivity with a page URL and title; only this one
                // enables sharing.
                intent.putExtra("pageUrl", "https://m.clinic-app.example/aboutus.jsp");
                intent.putExtra("needShare", true);
                intent.putExtra("title", "关于康悦");
                startActivity(intent);
                break;
            case R.id.rl_agreement:// 注册服务协议
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("pageUrl", "https://m.clinic-app.example/service-agreement.jsp");
                intent.putExtra("needShare", false);
                intent.putExtra("title", "服务协议");
                startActivity(intent);
                break;
            case R.id.rl_privacy:// 隐私政策
                intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("pageUrl", "https://m.clinic-app.example/service-doctor-privacy.jsp");
                intent.putExtra("needShare", false);
                intent.putExtra("title", "隐私政策");
                startActivity(intent);
                break;
            case R.id.rl_logoff:
                // Logoff goes through the bottom option sheet; its result comes back to
                // onActivityResult under request code 12.
                showPopupOption();
                break;
        }
    }

    /**
     * 显示确定注销dialog
     */
    private void showLogoffDialog() {
        // Confirming starts the same logoffThread as the option-sheet path, after dismissing the
        // dialog and showing a loading dialog.
        logoffDialog = new DialogSelect(context, "您确定注销账号吗？", "", null, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        logoffDialog.dismiss();
                        showLoadingDialog("处理中");
                        new logoffThread().start();
                        break;
                    case R.id.rl_cancel:
                        logoffDialog.dismiss();
                        break;
                }
            }
        });
        logoffDialog.show();
    }

    /**
     * IM注销v2
     */
    private void logoffIMV2() {

        // Both outcomes post message 30, so the local logoff goes ahead even when the IM logout
        // fails.
        V2TIMManager.getInstance().logout(new V2TIMCallback() {
            @Override
            public void onSuccess() {
                Log.i("imsdk", "success");
                handler.sendEmptyMessage(30);
            }

            @Override
            public void onError(int code, String desc) {
                Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
                handler.sendEmptyMessage(30);
            }
        });
    }

    /**
     * 注销成功：如退出登录一样清除本账号的登录信息和本地患者，回到启动页
     */
    private void logoffSuccess() {
        // Resets the in-memory IM session state before the stored login data is wiped.
        UserInfo.getInstance().setId(null);
        MessageEvent.getInstance().clear();
        FriendshipInfo.getInstance().clear();
        // Loads every stored patient and deletes only those tied to this doctor, so other
        // accounts' rows stay on the device.
        for (Patient p : finalDb.findAll(Patient.class)) {
            if (doctorAccountNo.equals(p.getDoctorAccountNo())) finalDb.delete(p);
        }
        // A blank loginname means the next launch finds no logged-in account; the IM signature and
        // its expiry are cleared, the first-use flag is set back to true, and commit writes
        // synchronously before the restart below.
        SharedPreferences.Editor editor = sharedata.edit();
        editor.putString("loginname", "");
        editor.putString("IMUserSig_" + doctorAccountNo, "");
        editor.putString("IMUserSigExpireTime_" + doctorAccountNo, "");
        editor.putBoolean("emchatfirstuse" + doctorAccountNo, true);
        editor.commit();
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK empties the whole task, so Back cannot return to a screen of
        // the logged-out account.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 12 needs a result with data: a non-blank content extra from the option
        // sheet means the user confirmed, and the logoff thread starts.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case 12:
                    if (UtilString.isNotBlank(data.getStringExtra("content"))) {
                        showLoadingDialog("注销中");
                        new logoffThread().start();
                    }
                    break;
            }
        }
        // Settings screens do not return RESULT_OK reliably, so this check sits outside the block
        // above; any return from them re-runs the version check through message 115.
        if (requestCode == REQUEST_CODE_INSTALL_SETTING_UNKNOW_APP || requestCode == REQUEST_CODE_MANAGE_ALL_FILES_ACCESS_PERMISSION) {
            handler.sendEmptyMessage(115);
        }
    }

    @Override
    public void onSuccess(String url, String rs) {
        try {
            if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/getDoctorInfoV3.action")) {
                hideLoadingDialog();
                Gson gson = new Gson();
                Log.e("获得医生信息", rs);
                // The raw response is cached as-is under doctor plus the account, letting onCreate
                // rebuild the doctor next time without the network.
                doctor = gson.fromJson(rs, Doctor.class);
                sharedata.edit().putString("doctor" + doctorAccountNo, rs).putString("doctorupdatedate" + doctorAccountNo, today).commit();
                handler.sendEmptyMessage(2);
            } else if (TextUtils.equals(url, "https://m.clinic-app.example/download/android/doctor/update_bug_fix.xml")) {// 更新版本号
                try {
                    // Cleared before parsing, so even a parse failure allows another check.
                    versionChecking = false;
                    //处理xml文件
                    UpdateVersionBean bean = null;
                    //1. 把String数据转换成字节输入流，方便pull进行读取
                    InputStream ins = new ByteArrayInputStream(rs.getBytes());
                    //2. 获取xml文件pull解析器
                    XmlPullParser parser = Xml.newPullParser();
                    //3. 设置xml文件输入流和字符编码
                    parser.setInput(ins, "utf-8");
                    //4.获取文件解析的类型
                    int type = parser.getEventType();
                    //4.1. 只要不是文档的末尾，就一直解析下去
                    while (type != XmlPullParser.END_DOCUMENT) {
                        //4.2. 如果解析的类型是开始类型
                        if (type == XmlPullParser.START_TAG) {
                            //4.2.1. 得到开始标签的类型
                            if (parser.getName().equals("info")) {
                                //4.2.2. 标签开始 新建一个 Version对象
                                bean = new UpdateVersionBean();
                            } else if (parser.getName().equals("version")) {
                                //4.2.4. 赋值
                                parser.next();
                                String versionStr = parser.getText().replace(".", "");
                                // Child tags assume info has already been seen; a version tag
                                // before info would hit a null bean, and the catch below would end
                                // the parse.
                                bean.setVersionStr(parser.getText());
                            } else if (parser.getName().equals("versionCode")) {
                                parser.next();
                                // The versionCode text fills both version and versionCode; version
                                // is what the comparison below uses and what the dialog shows in
                                // parentheses.
                                bean.setVersion(Integer.parseInt(parser.getText()));
                                bean.setVersionCode(Integer.parseInt(parser.getText()));
                            } else if (parser.getName().equals("url")) {
                                //4.2.5. 赋值
                                parser.next();
                                // Download location later handed to UpdateVersionService when the
                                // user confirms the upgrade.
                                bean.setUrl(parser.getText());

                            } else if (parser.getName().equals("description")) {
                                parser.next();
                                bean.setDescription(parser.getText());
                            }

                        }
                        //type 设置为下一个，如果解析到文档末尾了则解析结束。
                        type = parser.next();

                    }

                    // With no info element the bean stays null, no message is sent and the user
                    // sees no response.
                    if (bean != null) {
                        // Example: remote versionCode 35 against installed 34 posts message 12
                        // with the bean; 34 or lower posts 118 and the up-to-date toast.
                        if (bean.getVersion() > versionCode) {//原有版本号小于最新版本号，提示有新版本
                            handler.obtainMessage(12, bean).sendToTarget();
                        } else {
                            handler.sendEmptyMessage(118);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(String url) {
        // Only the version request needs cleanup on failure; a failed doctor refresh leaves the
        // cached data on screen.
        if (TextUtils.equals(url, "https://m.clinic-app.example/download/android/doctor/update_bug_fix.xml")) {
            versionChecking = false;
        }
    }

    @Override
    public void onLoading(long loaded, long total) {

    }

    /**
     * 注销操作
     *
     * @param rs
     */
    private void afterLogoff(String rs) {
        // These defaults describe a network error, so a response that is not JSON or lacks either
        // field still produces a toast.
        String errorCode = "-1";
        String errorMsg = "网络异常，请稍后再试";
        try {
            JSONObject jsonObject = new JSONObject(rs);
            //状态码
            errorCode = jsonObject.getString("errorCode");
            //状态信息
            errorMsg = jsonObject.getString("errorMsg");

            // Only ACK counts as success: it starts the IM logout, which ends in logoffSuccess
            // through message 30; any other code only shows the server's message.
            if (errorCode != null && errorCode.equals("ACK")) {
                logoffIMV2();
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (existDialog != null) {
            existDialog.dismiss();
        }
        // Unregistering stops a late broadcast from the download service reaching a finished
        // activity; each field is nulled so a second pass would skip it.
        if (appUpdateReceiver != null) {
            unregisterReceiver(appUpdateReceiver);
            appUpdateReceiver = null;
        }
        if (cancelInstallAPPReceiver != null) {
            unregisterReceiver(cancelInstallAPPReceiver);
            cancelInstallAPPReceiver = null;
        }
        if (downloadProgressReceiver != null) {
            unregisterReceiver(downloadProgressReceiver);
            downloadProgressReceiver = null;
        }
    }

    private void showPopupOption() {
        ArrayList<OptionVO> optionVOList = new ArrayList<>();
        // A single logoff option; the sheet returns its result to onActivityResult under request
        // code 12.
        optionVOList.add(new OptionVO("注销", null));
        Intent intent = new Intent();
        intent.putExtra("title", "确定注销账号吗？");
        intent.putExtra("options", optionVOList);
        intent.setClass(this, BottomSelectDialogV2Activity.class);
        startActivityForResult(intent, 12);
    }

    /**
     * Holds the activity weakly so queued or delayed messages, such as the 500 ms
     * install-permission one, do not keep a destroyed activity alive; messages that arrive after
     * it has been collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<AboutUsActivity> mActivity;

        MyHandler(AboutUsActivity activity) {
            mActivity = new WeakReference<AboutUsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AboutUsActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            if (theActivity != null) {
                // Every message hides the loading dialog first, which is how the logoff spinner
                // goes away whether the result is success, a server error or a network failure.
                theActivity.hideLoadingDialog();
            }
            switch (msg.what) {
                case 2:
                    theActivity.initView();
                    break;
                case 4:
                    Toast.makeText(theActivity, "退出失败", Toast.LENGTH_SHORT).show();
                    break;
                case 30:// IM已登出，结束会话
                    theActivity.logoffSuccess();
                    break;
                case 12://显示更新提示
                    theActivity.updateVersion((UpdateVersionBean) msg.obj);
                    break;
                case 60:
                    theActivity.afterLogoff(msg.getData().getString("resultJsonStr"));
                    break;
                case 100: // 网络异常
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 113:// 打开请求授权安装未知来源APP权限界面
                    theActivity.gotoGrantInstallPermission();
                    break;
                case 115:// 重新更新版本
                    theActivity.checkVersion();
                    break;
                case 116:// 下载完成，提示安装
                    theActivity.showInstallDialog((String) msg.obj);
                    break;
                case 117:// 关闭安装提示
                    theActivity.closeInstallDialog();
                    break;
                case 118:// 提示当前是最新版本
                    theActivity.showNoUpdate();
                    break;
                case 119:// 去打开管理文件权限界面
                    theActivity.gotoGrantFileManagePermission();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the blocking synPost off the main thread and reports only through handler messages: 60
     * carries the raw JSON, and 100 carries an error text for a null response or an exception.
     */
    private class logoffThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountNo", doctorAccountNo);
                param.put("fromAccountType", "doctor");
                param.put("imSign", imSign);
                param.put("selfInfo", "1");
                String rs = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-app.example/im/logoff.action", param);
                if (rs != null) {
                    Message message = handler.obtainMessage(60);
                    message.getData().putString("resultJsonStr", rs);
                    handler.sendMessage(message);
                } else {
                    Message message = handler.obtainMessage(100);
                    message.getData().putString("errorMsg", "更新失败");
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(100);
                message.getData().putString("errorMsg", "网络异常，请稍后重试");
                handler.sendMessage(message);
            }
        }
    }

    /**
     * 接收新版本下载完成广播
     */
    private class AppUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Path of the finished APK sent by the download service; it is kept in newVersionPath
            // so later taps on downloadTV open the installer.
            String apkPath = intent.getStringExtra("apkFilePath");//apk文件本地路径
            newVersionPath = apkPath;
            downloadTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoInstall(newVersionPath);
                }
            });
            // The receiver already runs on the main thread, but it goes through the handler like
            // every other event, which also hides any loading dialog.
            handler.obtainMessage(116, apkPath).sendToTarget();// 下载完成，提示安装

        }
    }

    /**
     * 接收取消安装APP广播
     */
    private class CancelInstallAPPReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // showInstallDialog's later button sends this broadcast itself, so dismissing there
            // also comes back through here.
            handler.sendEmptyMessage(117);// 关闭安装提示
        }
    }

    /**
     * 接收下载APP进度广播
     */
    private class AppDownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int progress = intent.getIntExtra("progress", 0);//进度百分比
            String progressLab = intent.getStringExtra("progressLab");//进度文本
            // Each update shows the line and replaces its text with the label the service
            // supplies.
            downloadTV.setVisibility(View.VISIBLE);
            downloadTV.setText(progressLab);
        }
    }

    /**
     * 显示升级dialog
     *
     * @param apkFilePath
     */
    private void showInstallDialog(final String apkFilePath) {
        // Stored in installDialog so the cancel broadcast, coming back through
        // CancelInstallAPPReceiver, can dismiss it.
        installDialog = new DialogSelect(context, "下载完毕，点击确定立即更新。", "", "确定", "稍后安装", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        installDialog.dismiss();
                        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // Cancels any notification posted under id 111 before the installer opens.
                        manager.cancel(111);
                        gotoInstall(apkFilePath);
                        break;
                    case R.id.rl_cancel:
                        String today = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
                        // Declining stamps today's date just as the upgrade dialog's cancel does,
                        // then broadcasts action.cancel.install to every registered listener.
                        sharedata.edit().putString("app_version_check_" + doctorAccountNo, today).commit();
                        Intent intent = new Intent();
                        intent.setAction("action.cancel.install");
                        sendBroadcast(intent);
                        installDialog.dismiss();
                        break;
                }

            }
        });
        installDialog.show();
    }

    /**
     * 关闭安装Apk提示
     */
    private void closeInstallDialog() {
        // Null until one of the three prompts has been created; dismissing one that is already
        // closed does nothing further here.
        if (installDialog != null) {
            installDialog.dismiss();
        }
    }

    /**
     * 显示安装APP界面
     */
    private void gotoInstall(String fileName) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            File file = new File(fileName);
            // Before Android 7.0 a file URI can be handed to the installer directly; from 7.0 file
            // URIs shared with other apps are rejected, so the APK goes through a FileProvider
            // content URI with a read grant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            } else {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The authority is the package name plus .fileprovider and must match a declared
                // provider, otherwise getUriForFile throws and the catch below shows the error.
                Uri apkUri = FileProvider.getUriForFile(context, getPackageName() + ".fileprovider", file);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            }
            startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as a missing file or no activity to handle the intent, shows up as
            // a toast with the exception text.
            Toast.makeText(context, "" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 查看本地是否有下载的新版本文件
     */
    private void checkLocalApkFile() {
        try {
            // -1 means no finished download has been recorded for this account.
            int newVersionCode = sharedata.getInt("app_new_version_code_" + doctorAccountNo, -1);
            if (newVersionCode > 0) {
                PackageInfo myInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int mVersionCode = myInfo.versionCode;
                String mVerName = myInfo.versionName;
                // Example: stored 36 against installed 35 shows the tap-to-install line; once the
                // update is installed, 36 against 36 takes the else branch and removes the stored
                // keys.
                if (newVersionCode > mVersionCode) {// 新版本大于本地版本 显示安装按钮
                    newVersionPath = sharedata.getString("app_new_version_path_" + doctorAccountNo, "");
                    String newVersionName = sharedata.getString("app_new_version_name_" + doctorAccountNo, "");
                    if (UtilString.isNotBlank(newVersionPath)) {
                        downloadTV.setText("新版本" + newVersionName + "（" + newVersionCode + "）已下载完成，点击安装");
                        downloadTV.setVisibility(View.VISIBLE);
                        downloadTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                gotoInstall(newVersionPath);// 下载完成，提示安装
                            }
                        });
                    }
                } else {// 新版本不大于本地版本，则隐藏安装按钮
                    // Reads the login name again from the same data file to build the keys it
                    // removes.
                    SharedPreferences preferences = getApplicationContext().getSharedPreferences("data", Context.MODE_PRIVATE);
                    String loginname = preferences.getString("loginname", "");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("app_new_version_path_" + loginname);
                    editor.remove("app_new_version_name_" + loginname);
                    editor.remove("app_new_version_code_" + loginname);
                    editor.commit();
                    downloadTV.setVisibility(View.GONE);
                }
            } else {
                downloadTV.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package queried is this app's own, so the lookup is not expected to fail; if it
            // does, the activity crashes.
            throw new RuntimeException(e);
        }
    }

    /**
     * 检查更新
     */
    private void checkVersion() {
        if (versionChecking) {
            return;
        }
        versionChecking = true;
        // The response or failure arrives in onSuccess or onFailure, and both clear
        // versionChecking.
        WebRequestUtils.getInstance(getApplicationContext()).asynGet("https://m.clinic-app.example/download/android/doctor/update_bug_fix.xml", this);

    }

    /**
     * 初始化多执业点
     */
    private void initPrivateClinic() {
    }

}
