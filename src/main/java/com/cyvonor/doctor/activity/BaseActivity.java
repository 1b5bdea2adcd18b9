/*
 * Base activity that the app's screens extend, bundling dialog, keyboard, permission, list-sizing,
 * status-bar, font-size and upload helpers around one shared incoming-call flow. onCreate wires
 * everything first: it sets the context, the weakly held MyHandler and the preference file "data",
 * and it registers the force-offline receiver and, for non-assistant accounts, the call receiver.
 * A call broadcast, or call info left on MyApplication and found in onResume, is turned into a
 * delayed handler message that opens VedioCallAcceptActivity on the main thread. Background
 * threads post their network results to the same handler, so JSON parsing and activity launches
 * always run on the main looper. onDestroy dismisses the dialogs and unregisters both receivers.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.ViewVO;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.PermissionUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsg;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.blankj.utilcode.util.AdaptScreenUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.model.UserInfo;
import com.tencent.qcloud.timchat.utils.ForceOfflineBroadcastReceiver;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends FinalActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Shared with toastErrorMsg: sendToast writes both and showToast reads them, so only the
     * latest message survives if several are sent before the handler runs.
     */
    protected int toastLength;
    /**
     * Checked inside onCreate, so a subclass must set it to false before calling super.onCreate to
     * keep the status bar untouched.
     */
    protected boolean initTopStatusBar = true;
    public boolean is_show_dialog = true;
    public MyApplication myApplication;
    protected DialogLoading loadingDialog;
    protected DialogSelect privacyDialog;
    public static final int ACTIVITY_REQUEST_CHOOSE_IMG = 5;
    public static final int ACTIVITY_REQUEST_CHOOSE_PHONE = 6;
    public static int ACTIVITY_REQUEST_TAKE_PICTURE = 201;
    protected String toastErrorMsg = "";
    private DialogSelect confirmDialog;
    private DialogMsg dialogMsg;

    private DialogMsgOpt forceDialog;
    private DialogMsgOpt popMsgDialog;
    private ImageDownLoader mImageDownLoader;
    /**
     * Set to this in onCreate and used by every lazily built dialog and by isAssistant, which is
     * why those calls are only valid after onCreate has run.
     */
    private Context activityContext;
    private SharedPreferences sharedata;
    private ForceOfflineBroadcastReceiver forceOfflineBroadcastReceiver;
    /**
     * Stays null for assistant accounts because onCreate skips registration; onDestroy relies on
     * that null to avoid unregistering a receiver that was never registered.
     */
    private VedioCallReceiver vedioCallReceiver;

    public boolean isAssistant() {
        // Reads the account flag from the same "data" file, keyed by login name; for example
        // loginname "abc" gives key "user_is_assistant_abc", and a missing key reads as 0, meaning
        // not an assistant.
        SharedPreferences sharedPreferences = this.activityContext.getSharedPreferences("data", Context.MODE_PRIVATE);
        Integer is_assistant = sharedPreferences.getInt("user_is_assistant_" + sharedPreferences.getString("loginname", ""), 0);
        return is_assistant != null && is_assistant == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is set, which holds here because subclasses call
        // setContentView after super.onCreate returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   //取消标题
        // Assigned before isAssistant is called below, because isAssistant dereferences
        // activityContext and would throw if the order were swapped.
        activityContext = this;
        mImageDownLoader = new ImageDownLoader(this);
        // Created on the UI thread, so the handler binds to the main looper and every message it
        // handles, including those posted by worker threads, runs on the main thread.
        handler = new MyHandler(this);
        // DPI and status-bar tweaks are best effort; any exception is swallowed so a device quirk
        // cannot stop the activity from being created.
        try {
            ScreenUtil.disabledDisplayDpiChange(getResources());
        } catch (Exception e) {
        }
        if (initTopStatusBar) {
            try {
                StatusBarUtil.setStatusBarMode(this, true, R.color.white);
            } catch (Exception e) {
            }
        }
        this.sharedata = MyApplication.getContext().getSharedPreferences(
                "data", Context.MODE_PRIVATE);
        // The login name becomes the request parameter fromAccountNo and part of the big-font
        // preference key, so it has to be read before either is used.
        accountNo = sharedata.getString("loginname", "");
        //注册强制下线广播
        forceOfflineBroadcastReceiver = new ForceOfflineBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.im.force.offline");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside the app; this
        // registration is paired with unregisterReceiver in onDestroy.
        ContextCompat.registerReceiver(this, forceOfflineBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        //注册通话接听广播
        if (!isAssistant()) {
            vedioCallReceiver = new VedioCallReceiver();
            IntentFilter intentFilter2 = new IntentFilter();
            intentFilter2.addAction("com.cyvonor.vedio.call");
            ContextCompat.registerReceiver(this, vedioCallReceiver, intentFilter2, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    public void showDialogMsg(String msg) {
        // The dialog is built once and reused, so repeated calls only change the shown text
        // instead of stacking new windows.
        if (this.dialogMsg == null) {
            this.dialogMsg = new DialogMsg(this.activityContext);
        }
        if (this.dialogMsg != null) {
            this.dialogMsg.show(msg);
        }
    }

    public void hideDialogMsg() {
        if (this.dialogMsg != null) {
            this.dialogMsg.dismiss();
        }
    }

    public void showLoadingDialog() {
        if (this.loadingDialog == null) {
            this.loadingDialog = new DialogLoading(this.activityContext);
        }
        if (this.loadingDialog != null) {
            this.loadingDialog.show();
        }
    }

    public void showLoadingDialog(String txt) {
        // Showing can throw when the window is already gone, so the exception is swallowed rather
        // than crashing a late callback.
        try {
            if (this.loadingDialog == null) {
                this.loadingDialog = new DialogLoading(this.activityContext);
            }
            if (this.loadingDialog != null) {
                this.loadingDialog.show(txt);
            }
        } catch (Exception e) {
        }
    }

    public void hideLoadingDialog() {
        try {
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    public void hideLoadingDialogNotDismiss() {
        if (this.loadingDialog != null) {
            // hide keeps the dialog attached so it can be shown again cheaply; it is still
            // dismissed for good in onDestroy.
            this.loadingDialog.hide();
        }
    }

    public SharedPreferences getSharedPreferences() {
        // No-argument overload that always opens the app's private "data" file, the same store
        // onCreate reads the login name from.
        return this.activityContext.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    public boolean isUserLogin() {
        //判断用户是否登录
        UserInfo userInfo = UserInfo.getInstance();
        String login_account = userInfo.getId();
        // Only a null id counts as logged out; an empty string id still returns true.
        if (login_account == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 以线程的方式发起网络请求的回调toast
     *
     * @param handler
     * @param callbackWhat
     * @param toastLength  Toast.LENGTH_LONG
     * @param msg
     */
    public void sendToast(Handler handler, int callbackWhat, int toastLength, String msg) {
        toastErrorMsg = msg;
        this.toastLength = toastLength;
        handler.sendEmptyMessage(callbackWhat);
    }

    public void showToast() {
        // An empty or null message shows nothing, so sendToast with "" acts only as a signal.
        if (!TextUtils.isEmpty(toastErrorMsg)) {
            Toast.makeText(this, toastErrorMsg, toastLength).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing every dialog before the window is destroyed keeps Android from reporting a
        // leaked window.
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
        if (this.forceDialog != null) {
            this.forceDialog.dismiss();
        }
        if (this.privacyDialog != null) {
            this.privacyDialog.dismiss();
        }
        if (this.confirmDialog != null) {
            this.confirmDialog.dismiss();
        }
        if (this.dialogMsg != null) {
            this.dialogMsg.dismiss();
        }
        if (this.mImageDownLoader != null) {
            this.mImageDownLoader = null;
        }
        // Unregistering the same receiver twice throws IllegalArgumentException, so each reference
        // is cleared right after it is removed.
        if (forceOfflineBroadcastReceiver != null) {
            unregisterReceiver(forceOfflineBroadcastReceiver);
            this.forceOfflineBroadcastReceiver = null;
        }
        if (vedioCallReceiver != null) {
            unregisterReceiver(vedioCallReceiver);
            this.vedioCallReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Non-static so it can reach the activity's fields; it stores the invitation payload and
     * schedules the accept screen instead of opening it directly.
     */
    public class VedioCallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("BaseActivity", "通话邀请");
            // When the screen is off the app is first brought to the front through
            // SystemUtils.setTopApp so the accept screen can appear over it.
            boolean isScreenOn = SystemUtils.isScreenOn(context);
            if (isScreenOn) {
                Log.e("BaseActivity", "isScreenOn true");
            } else {
                Log.e("BaseActivity", "isScreenOn false");
                SystemUtils.setTopApp(context);
            }
            callingExtJson = intent.getStringExtra("extJson");
            // Any failure while scheduling is only logged, so a bad broadcast cannot crash the
            // activity that happened to be registered.
            try {
                startToCallActivity();
            } catch (Exception e) {
                Log.e("BaseActivity", e.toString());
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, 32 characters long, or "" if the algorithm
     * or charset is unavailable; a null info throws NullPointerException, which is not caught.
     */
    protected String getMD5(String info) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();

            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // Masking with 0xff turns a signed byte into 0..255 and single digits are
                // left-padded; for example byte 0x0A gives "a", which becomes "0a", and byte -1
                // gives "ff".
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            return strBuf.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return "";
        }
    }

    protected void openKeyboard(Handler handler, int delay) {
        // toggleSoftInput flips the current state, so if the keyboard is already visible after the
        // delay this hides it instead of opening it.
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, delay);
    }

    protected void closeKeyboard(Handler handler, int delay) {
        handler.postDelayed(new Runnable() {
            public void run() {
                // With no focused view there is no window token to close the keyboard against, so
                // the call is skipped.
                if (getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }, delay);
    }


    public void openSetting() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" URI points the settings screen at this app's own details page.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Shows a success toast for known request codes; requests made in this class use 100 (camera,
     * video, storage, all, audio) and 9 (contacts), and any other code is silently ignored.
     */
    private PermissionUtils.PermissionGrant mPermissionGrant = new PermissionUtils.PermissionGrant() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case 0:
                    Toast.makeText(activityContext, "【录音】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    Toast.makeText(activityContext, "【通讯录】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(activityContext, "【相机】权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
                case 100:
                    Toast.makeText(activityContext, "访问权限授权成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are routed through PermissionUtils with mPermissionGrant as the callback, so a
        // granted request ends up in the switch above.
        PermissionUtils.getInstance().requestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionGrant);
    }

    @Override
    public int[] checkCallingOrSelfUriPermissions(List<Uri> uri, int modeFlags) {
        return super.checkCallingOrSelfUriPermissions(uri, modeFlags);
    }

    /*******************************
     * 动态权限 start
     ***********************************/
    protected void requestCameraPermission() {
        List<String> s = new ArrayList<>();
        s.add(Manifest.permission.CAMERA);
        // From API 33 (TIRAMISU) on, the legacy storage permissions are left out of the request
        // and only the camera is asked for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            s.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            s.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        ActivityCompat.requestPermissions(this, s.toArray(new String[s.size()]), 100);
    }

    protected void requestVedioPermission() {
        List<String> s = new ArrayList<>();
        s.add(Manifest.permission.CAMERA);
        s.add(Manifest.permission.RECORD_AUDIO);
        // From API 31 (S) on, phone-state and Bluetooth-connect permissions are added to the
        // camera and microphone ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            s.add(Manifest.permission.READ_PHONE_STATE);
            s.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        ActivityCompat.requestPermissions(this, s.toArray(new String[s.size()]), 100);
    }

    protected void requestStoragePermission() {
        List<String> s = new ArrayList<>();
        s.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        s.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityCompat.requestPermissions(this, s.toArray(new String[s.size()]), 100);
    }

    protected void requestAllPermission() {
        List<String> s = new ArrayList<>();
        s.add(Manifest.permission.CAMERA);//相机权限
        // Same API 33 storage cut-off as requestCameraPermission; all entries share request code
        // 100, so one grant callback reports the whole batch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            s.add(Manifest.permission.READ_EXTERNAL_STORAGE);//读写权限
            s.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        s.add(Manifest.permission.RECORD_AUDIO);//麦克风权限

        s.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);//开机启动权限
        s.add(Manifest.permission.SYSTEM_ALERT_WINDOW);//浮动通知权限


        ActivityCompat.requestPermissions(this, s.toArray(new String[s.size()]), 100);
    }

    protected void handleCameraPermission() {
        // Below API 23 (M) permissions are granted at install time, so nothing is checked or
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 32 and lower, missing storage access also counts as missing, even when the
            // camera itself is granted.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                // shouldShowRequestPermissionRationale returns false both before the first request
                // and after a permanent denial, so either case opens the dialog that sends the
                // user to app settings.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    confirmDialog = new DialogSelect(activityContext,
                            "当前应用缺少【相机】权限\n请点击\"去设置\"-\"权限\"-打开【相机】权限",
                            "提示",
                            "去设置",
                            "取消",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Both buttons dismiss the dialog; only confirm goes on to the
                                    // app details page through openSetting.
                                    switch (v.getId()) {
                                        case R.id.rl_cancel:
                                            confirmDialog.dismiss();
                                            break;
                                        case R.id.rl_confirm:
                                            confirmDialog.dismiss();
                                            openSetting();
                                            break;
                                    }
                                }
                            });
                    confirmDialog.show();
                } else {
                    requestCameraPermission();
                }
            }
        }
    }

    protected void handleContactPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Same flow as the camera check, but keyed only on READ_CONTACTS and requested
                // with code 9.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                    confirmDialog = new DialogSelect(activityContext,
                            "当前应用缺少【联系人】权限\n请点击\"去设置\"-\"权限\"-打开【通讯录】权限",
                            "提示",
                            "去设置",
                            "取消",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.rl_cancel:
                                            confirmDialog.dismiss();
                                            break;
                                        case R.id.rl_confirm:
                                            confirmDialog.dismiss();
                                            openSetting();
                                            break;
                                    }
                                }
                            });
                    confirmDialog.show();
                } else {
                    requestContactPermission();
                }
            }
        }
    }

    protected void requestContactPermission() {
        // Both branches send the same single-permission request with code 9, the code
        // mPermissionGrant maps to the contacts toast.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    9); //自定义的code
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    9); //自定义的code
        }
    }

    protected void handleRecordAudioPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage counts as missing only below API 33, matching what
            // requestRecordAudioPermission asks for.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    confirmDialog = new DialogSelect(activityContext,
                            "当前应用缺少【录音】权限\n请点击\"去设置\"-\"权限\"-打开【通讯录】权限",
                            "提示",
                            "去设置",
                            "取消",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.rl_cancel:
                                            confirmDialog.dismiss();
                                            break;
                                        case R.id.rl_confirm:
                                            confirmDialog.dismiss();
                                            openSetting();
                                            break;
                                    }
                                }
                            });
                    confirmDialog.show();
                } else {
                    requestRecordAudioPermission();
                }
            }
        }
    }

    protected void requestRecordAudioPermission() {
        List<String> s = new ArrayList<>();
        s.add(Manifest.permission.RECORD_AUDIO);//录音
        // Storage permissions are added only below API 33; the request is sent in every case with
        // code 100.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            s.add(Manifest.permission.READ_EXTERNAL_STORAGE);//读写权限
            s.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } ActivityCompat.requestPermissions(this, s.toArray(new String[s.size()]), 100);
    }

    /*******************************
     * 动态权限 end
     ***********************************/


    public void resetListViewHeightLayout(ListView listView, BaseAdapter listAdapter) {
        // Delegates with no extra height, so the result is only the measured rows plus the fixed
        // 30.
        this.resetListViewHeightLayout(listView, listAdapter, 0);
    }

    /**
     * 重置listview高度
     *
     * @param listView
     * @param listAdapter
     */
    public void resetListViewHeightLayout(ListView listView, BaseAdapter listAdapter, int extHeight) {
        // Sizes a ListView to fit all rows at once, typically so it can sit inside a scrolling
        // parent: each row view is built fresh from the adapter and measured.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int totalHeight = extHeight;
        // Rows are limited to the screen width (AT_MOST), and a height spec of 0 is UNSPECIFIED,
        // so each row reports its natural height.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthPixels, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < listAdapter.getCount(); i++) {
             /*
              * listAdapter.getCount()返回数据项的数目
              * */
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Passing null as convertView makes the adapter inflate a new view for each row,
                // which costs one inflation per item on every call.
                View listItem = listAdapter.getView(i, null, listView);//用来计算每个子项的宽高。
                if (listItem != null) {
                    listItem.measure(widthMeasureSpec, 0);      //计算子项View的宽高
                    totalHeight += listItem.getMeasuredHeight();    //累计总的高度
                }
            } else {
                // Before API 19 (KITKAT) rows are not measured; a fixed 430 is added per item
                // instead.
                totalHeight += 430;    //累计总的高度
            }
        }
        // Example: extHeight 0 and two rows of 100 and 120 give 220, plus 30 makes 250.
        totalHeight += 30;    //累计总的高度
        // The list's layout params must be MarginLayoutParams, since they are cast for setMargins
        // below; any other type throws ClassCastException.
        android.view.ViewGroup.LayoutParams params = listView.getLayoutParams();
        /***** 1. 算总分隔线的高度 和 总ListView的高度*********************************************/
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        /********** 2. 算总的高度 *************************************************************/
        params.height = totalHeight;

        /********** 3. 设置边距 *************************************************************/
        ScreenUtil.dip2px(this, 10);
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, 0, 10, 10);
        /************************************************************************************/
        listView.setLayoutParams(params);
    }

    /**
     * 重置listview高度
     *
     * @param lvListView
     * @param adapter       控件适配器
     * @param marginTop     上边距
     * @param isShowDivider 模板控件是否保留分隔线
     */
    public void resetListViewHeightLayoutV2(ListView lvListView, BaseAdapter adapter, int marginTop, boolean isShowDivider) {

        // Same measuring loop as resetListViewHeightLayout, but with no fixed 30; marginTop is
        // added to the summed row heights.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int totalHeight = 0;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthPixels, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            /*
             * listAdapter.getCount()返回数据项的数目
             * */
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View listItem = adapter.getView(i, null, lvListView);//用来计算每个子项的宽高。
                if (listItem != null) {
                    listItem.measure(widthMeasureSpec, 0);      //计算子项View的宽高
                    totalHeight += listItem.getMeasuredHeight();    //累计总的高度
                }
            } else {
                totalHeight += 430;    //累计总的高度
            }
        }
        // Example: rows of 80 and 90 with marginTop 20 give a height of 190.
        totalHeight = totalHeight + marginTop;
        android.view.ViewGroup.LayoutParams params = lvListView.getLayoutParams();
        /*1******* 算总分隔线的高度 和 总ListView的高度*********************************************/
        params.height = totalHeight + (lvListView.getDividerHeight() * (adapter.getCount() - 1));
        /*2*********** 算总的高度 *************************************************************/
        params.height = totalHeight;

        /*****3*********** 设置边距 *************************************************************/
        if (isShowDivider) {
            // The 10-pixel side and bottom margins are applied only when isShowDivider is true;
            // otherwise the existing margins are kept.
            ScreenUtil.dip2px(this, 10);
            ((ViewGroup.MarginLayoutParams) params).setMargins(10, 0, 10, 10);
        }
        /************************************************************************************/
        lvListView.setLayoutParams(params);

    }

    /**
     * 重置listview高度
     *
     * @param lvListView
     * @param adapter    控件适配器
     */
    public void resetListViewHeightLayoutV3(ListView lvListView, BaseAdapter adapter) {

        // Variant with no extra height and no margin change: the height becomes exactly the sum of
        // the measured rows.
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int totalHeight = 0;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthPixels, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
            /*
             * listAdapter.getCount()返回数据项的数目
             * */
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View listItem = adapter.getView(i, null, lvListView);//用来计算每个子项的宽高。
                if (listItem != null) {
                    listItem.measure(widthMeasureSpec, 0);      //计算子项View的宽高
                    totalHeight += listItem.getMeasuredHeight();    //累计总的高度
                }
            } else {
                totalHeight += 430;    //累计总的高度
            }
        }
        android.view.ViewGroup.LayoutParams params = lvListView.getLayoutParams();
        /*1******* 算总分隔线的高度 和 总ListView的高度*********************************************/
        params.height = totalHeight + (lvListView.getDividerHeight() * (adapter.getCount() - 1));
        /*2*********** 算总的高度 *************************************************************/
        params.height = totalHeight;
        /************************************************************************************/
        lvListView.setLayoutParams(params);
    }

    public void resetRefreshListViewHeightLayout(PullToRefreshListView plvList, BaseAdapter adapter) {
        // Uses marginTop 0 and isShowDivider true, so the refresh list always gets the margins
        // applied.
        this.resetRefreshListViewHeightLayoutV2(plvList, adapter, 0, true);
    }

    /**
     * 对刷新列表重置listview高度
     *
     * @param plvList
     * @param adapter       控件适配器
     * @param marginTop     上边距
     * @param isShowDivider 模板控件是否保留分隔线
     */
    public void resetRefreshListViewHeightLayoutV2(PullToRefreshListView plvList, BaseAdapter adapter,
                                                   int marginTop, boolean isShowDivider) {
        // Rows are measured against the inner ListView, but the height and margins are set on the
        // PullToRefreshListView wrapper, so its layout params must be MarginLayoutParams.
        ListView lvListView = plvList.getRefreshableView();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        int totalHeight = 0;
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthPixels, View.MeasureSpec.AT_MOST);
        for (int i = 0; i < adapter.getCount(); i++) {
             /* listAdapter.getCount()返回数据项的数目 */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View listItem = adapter.getView(i, null, lvListView);//用来计算每个子项的宽高。
                if (listItem != null) {
                    listItem.measure(widthMeasureSpec, 0);      //计算子项View的宽高
                    totalHeight += listItem.getMeasuredHeight();    //累计总的高度
                }
            } else {
                totalHeight += 430;    //累计总的高度
            }
        }
        totalHeight = totalHeight + marginTop;
        android.view.ViewGroup.LayoutParams params = plvList.getLayoutParams();
        /*1******* 算总分隔线的高度 和 总ListView的高度*********************************************/
        params.height = totalHeight + (lvListView.getDividerHeight() * (adapter.getCount() - 1));
        /*2*********** 算总的高度 *************************************************************/
        params.height = totalHeight;
        /*3*********** 设置边距 *************************************************************/
        if (isShowDivider) {
            // Unlike the ListView variants, the top margin here is the pixel value of 10dp from
            // ScreenUtil.dip2px, while the other margins stay at raw 10 pixels.
            int margin = ScreenUtil.dip2px(this, 10);
            ((ViewGroup.MarginLayoutParams) params).setMargins(10, margin, 10, 10);
        }
        plvList.setLayoutParams(params);
    }

    protected void showErrorMsg(String msg) {
        // A blank message shows no dialog at all, so a caller cannot use this to open an empty
        // dialog.
        if (UtilString.isBlank(msg)) {
            return;
        }
        // Each call builds a new dialog into forceDialog; onDestroy dismisses only the latest one.
        forceDialog = new DialogMsgOpt(this.activityContext,
                msg,
                "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                break;
                        }
                    }
                });
        forceDialog.show();
    }

    protected void showErrorMsgAndFinish(String msg) {
        if (UtilString.isBlank(msg)) {
            return;
        }
        forceDialog = new DialogMsgOpt(this.activityContext,
                msg,
                "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                // RESULT_OK is set before finish, so a caller that used
                                // startActivityForResult sees success once the user acknowledges
                                // the error.
                                setResult(RESULT_OK);
                                finish();
                                break;
                        }
                    }
                });
        forceDialog.show();
    }

    private MyHandler handler;

    /**
     * Static and holding the activity only through a WeakReference, so delayed or late messages do
     * not keep a destroyed activity alive.
     */
    static class MyHandler extends Handler {
        WeakReference<BaseActivity> mActivity;

        MyHandler(BaseActivity activity) {
            mActivity = new WeakReference<BaseActivity>(activity);
        }

        /**
         * Dispatches call-flow messages: 2110 and 2114 hand a response string to the matching
         * parser, 2115 starts the call-in check thread, and 2116 opens the accept screen; other
         * codes are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = mActivity.get();
            // If the activity has already been collected, the message is dropped.
            if (activity == null) {
                return;
            }
            String resultJsonStr;
            switch (msg.what) {
                case 2110:
                    resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.afterLoadChatInfoSuccess(resultJsonStr);
                    break;
                case 2114:
                    resultJsonStr = msg.getData().getString("resultJsonStr");
                    activity.afterCheckCallInSuccess(resultJsonStr);
                    break;
                case 2115:
                    activity.gotoCheckCallIn();
                    break;
                case 2116:
                    String extJson = msg.getData().getString("extJson");
                    activity.gotoAcceptCall(extJson);
            }
        }
    }


    private String callingOrderNo = "";
    private String callingDetailId = "";
    private String callingDoctorAccountNo = "";
    private String accountNo = "";
    private String callBusinessType = "";
    private String vedioModel = "";
    /**
     * Written by the receiver and by onResume and read by startToCallActivity, which copies it
     * into the message bundle, so a later overwrite does not change a call that is already
     * scheduled.
     */
    private String callingExtJson;

    /**
     * The payload is copied into the message now, and message 2116 fires 1000 ms later, when
     * MyHandler calls gotoAcceptCall with it.
     */
    private void startToCallActivity() {// 延迟跳转到接听界面
        Message msg = handler.obtainMessage(2116);
        Bundle b = msg.getData();
        b.putString("extJson", callingExtJson);
        handler.sendMessageDelayed(msg, 1000);
    }

    /**
     * Reached through message 2110; it gives up unless errorCode is "ACK", and any missing key
     * makes getString, getLong or getInt throw a JSONException that is only logged.
     */
    private void afterLoadChatInfoSuccess(String resultJsonStr) {
        try {
            if (TextUtils.isEmpty(resultJsonStr)) {
                return;
            }
            JSONObject jobj = new JSONObject(resultJsonStr);
            String errorCode = jobj.getString("errorCode");
            String errorMsg = jobj.getString("errorMsg");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                return;
            }

            Long chatId = jobj.getLong("chatId");
            String startTime = jobj.getString("startTime");
            String endTime = jobj.getString("endTime");
            String userSign = jobj.getString("userSign");

            Integer doctorJoined = jobj.getInt("doctorJoined");
            Integer patientJoined = jobj.getInt("patientJoined");
            String closeBy = jobj.getString("closeBy");

            String callingTime = jobj.getString("callingTime");
            String toUserName = jobj.getString("toUserName");
            String toUserPic = jobj.getString("toUserPic");
            String toAccountNo = jobj.getString("toAccountNo");
            Integer vedioModel = jobj.getInt("vedioModel");

            // The accept screen opens only when UtilDate.secondMinus between the call time and now
            // is below 60; otherwise the response is dropped silently.
            if (!UtilString.isBlank(callingTime)) {
                Date callingDate = UtilDate.stringToDate(callingTime, UtilDate.SOMEDATEANDTIME_EN);
                long secondMinus = UtilDate.secondMinus(callingDate, new Date());
                if (secondMinus < 60) {
                    String orderType = "";
                    // The order type depends on whether callBusinessType contains "voice"; any
                    // other value, including "", is treated as a video work-time order.
                    if (callBusinessType.indexOf("voice") >= 0) {
                        orderType = "voiceComm";
                        if (vedioModel == null) {
                            vedioModel = 0;
                        }
                    } else {
                        orderType = "vedioWorkTime";
                        if (vedioModel == null) {
                            vedioModel = 1;
                        }
                    }
                    Intent intent = new Intent(BaseActivity.this,
                            VedioCallAcceptActivity.class);
                    intent.putExtra("extJson", callingExtJson);
                    intent.putExtra("patientAccountNo", toAccountNo);
                    intent.putExtra("orderNo", callingOrderNo);
                    intent.putExtra("detailId", callingDetailId);
                    intent.putExtra("orderType", orderType);
                    // The chat id goes out as an int via intValue, so values beyond the int range
                    // would be truncated.
                    intent.putExtra("roomId", chatId.intValue());
                    intent.putExtra("startTime", startTime);
                    intent.putExtra("endTime", endTime);
                    intent.putExtra("userSign", userSign);
                    intent.putExtra("doctorJoined", doctorJoined == null ? 0 : doctorJoined.intValue());
                    intent.putExtra("patientJoined", patientJoined == null ? 0 : patientJoined.intValue());
                    intent.putExtra("toUserName", toUserName);
                    intent.putExtra("toUserPic", toUserPic);
                    intent.putExtra("vedioModel", vedioModel);
                    startActivity(intent);
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void popupCall(String extJson) {
        Intent intent = new Intent(BaseActivity.this, VedioCallActivity.class);
        intent.putExtra("extJson", extJson);
        startActivity(intent);
    }

    private void gotoAcceptCall(String extJson) {
        Log.e("BASEActivity", "gotoAcceptCall");
        Intent intent = new Intent(BaseActivity.this,
                VedioCallAcceptActivity.class);
        intent.putExtra("extJson", extJson);
        startActivity(intent);
    }

    /**
     * Runs the network check off the main thread; its result comes back as message 2114.
     */
    private void gotoCheckCallIn() {
        new checkCallInThead().start();
    }

    /**
     * Reached through message 2114 with the check response; the voice fields win when
     * "voiceOrderNo" is present, and otherwise the video fields are read.
     */
    private void afterCheckCallInSuccess(String resultJsonStr) {
        try {
            if (TextUtils.isEmpty(resultJsonStr)) {
                return;
            }
            JSONObject jobj = new JSONObject(resultJsonStr);
            String errorCode = jobj.getString("errorCode");
            String errorMsg = jobj.getString("errorMsg");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                return;
            }

            if (jobj.has("voiceOrderNo")) {
                String orderNo = jobj.getString("voiceOrderNo");
                String doctorAccountNo = jobj.getString("doctorAccountNo");
                String closeBy = jobj.getString("voiceCloseBy");
                // An accept screen opens only while closeBy is blank, meaning the call has not
                // been closed yet.
                if (UtilString.isBlank(closeBy)) {
                    Intent intent = new Intent(BaseActivity.this
                            , VedioCallAcceptActivity.class);
                    intent.putExtra("orderNo", orderNo);
                    intent.putExtra("doctorAccountNo", doctorAccountNo);
                    intent.putExtra("vedioModel", 0);
                    startActivity(intent);
                }
            } else if (jobj.has("vedioDetailId")) {
                String detailId = jobj.getString("vedioDetailId");
                String orderNo = jobj.getString("vedioOrderNo");
                String doctorAccountNo = jobj.getString("vedioDoctorAccountNo");
                String closeBy = jobj.getString("vedioCloseBy");
                // Defaults to -1 when the response has no "vedioModel", and that -1 is what the
                // accept screen receives.
                Integer vedioModel = -1;
                if (jobj.has("vedioModel")) {
                    vedioModel = jobj.getInt("vedioModel");
                }
                if (UtilString.isBlank(closeBy)) {
                    Intent intent = new Intent(BaseActivity.this
                            , VedioCallAcceptActivity.class);
                    intent.putExtra("orderNo", orderNo);
                    intent.putExtra("detailId", detailId == null ? "" : detailId);
                    intent.putExtra("doctorAccountNo", doctorAccountNo);
                    intent.putExtra("vedioModel", vedioModel == null ? -1 : vedioModel);
                    startActivity(intent);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts this account's number as a doctor to the call-in check endpoint synchronously on its
     * own thread, then hands the raw response to the main thread.
     */
    private class checkCallInThead extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountType", "doctor");
                param.put("fromAccountNo", accountNo);
                String result = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost("https://m.clinic-app.example/gateway/checkCallIn.action",
                        param);
                Log.e("请求返回", result);

                // A null response sends no message, so nothing happens on the main thread;
                // exceptions are only logged.
                if (result != null) {

                    Message msg = handler.obtainMessage(2114);
                    Bundle b = msg.getData();
                    b.putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts both account numbers and the current order, detail and model values, with null fields
     * sent as "", and returns the response through message 2110 to afterLoadChatInfoSuccess.
     */
    private class loadChatInfo extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> param = new HashMap<String, String>();
                param.put("fromAccountType", "doctor");
                param.put("fromAccountNo", accountNo);

                param.put("toAccountType", "doctor");
                param.put("toAccountNo", callingDoctorAccountNo);

                param.put("optType", "callee");
                param.put("opt", "shengwang");

                param.put("orderNo", callingOrderNo == null ? "" : callingOrderNo);
                param.put("detailId", callingDetailId == null ? "" : callingDetailId);
                param.put("vedioModel", vedioModel == null ? "" : vedioModel);
                String result = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost("https://m.clinic-app.example/gateway/getDoctorVedioWorkTimeChatInfo.action",
                        param);
                Log.e("请求返回", result);

                if (result != null) {

                    Message msg = handler.obtainMessage(2110);
                    Bundle b = msg.getData();
                    b.putString("resultJsonStr", result);
                    handler.sendMessage(msg);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        MyApplication myApplication = MyApplication.getInstance();
        // Call info left on the application object, for example while no activity was running, is
        // picked up by whichever BaseActivity resumes first.
        if (UtilString.isNotBlank(myApplication.getCallInfo())) {
            String callInfo = myApplication.getCallInfo();
            this.callingExtJson = callInfo;
            startToCallActivity();
            // Cleared right after scheduling so the next activity to resume does not schedule the
            // same call again.
            myApplication.setCallInfo(null);
        }
        super.onResume();
    }

    /**
     * 修复因为系统调整字体大小而导致显示问题.
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here lets the override below reset the font scale when the system
        // setting changes while the activity is running.
        if (newConfig.fontScale != 1) {// 非默认值
            getResources();
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // Any font scale other than 1 is reset to defaults, so the system font-size setting has no
        // effect on this app's text.
        if (resources.getConfiguration().fontScale != 1) {// 非默认值
            Configuration configuration = new Configuration();
            configuration.setToDefaults();// 设置默认
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        // Every resource lookup goes through AdaptScreenUtils, which rescales the display metrics
        // so that the screen width maps to 360 units.
        resources = AdaptScreenUtils.adaptWidth(resources, 360);// 按360dp宽度适配
        return resources;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 引导用户去设置-应用-管理器
    ///////////////////////////////////////////////////////////////////////////
    protected void gotoMiuiPermission() {
        // Tries one vendor permission-editor component, then a second one, and falls back to the
        // standard app details screen when neither can be started.
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent.putExtra("extra_pkgname", getPackageName());
                startActivity(intent);
            } catch (Exception e1) {
                // 否则跳转到应用详情
                startActivity(getAppDetailSettingIntent());
            }
        }
    }

    protected void gotoMeizuPermission() {
        try {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName", "com.blankj.utilcode");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            startActivity(getAppDetailSettingIntent());
        }
    }

    protected void gotoHuaweiPermission() {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

            startActivity(getAppDetailSettingIntent());
        }
    }

    /**
     * 获取应用详情页面intent
     */
    protected Intent getAppDetailSettingIntent() {
        // NEW_TASK lets the settings screen start in its own task whatever context launches it.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // API 9 (GINGERBREAD) and above use the details action with a package URI; API 8 and below
        // use the legacy installed-app-details component.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
        }
        return intent;
    }

    public void rebuildGridViewHeight(GridView gridview) {
        rebuildGridViewHeight(gridview, null);
    }

    /**
     * Sets the GridView height to the sum of one measured item per row and returns that height, or
     * returns 0 when there is no adapter.
     */
    public Integer rebuildGridViewHeight(GridView gridview, Integer numColumns) {
        int totalHeight = 0;

        //获取gridview的adapter
        ListAdapter adapter = gridview.getAdapter();
        if (adapter == null) {
            return 0;
        }
        // A null numColumns falls back to the grid's own column count; the value must be positive,
        // or the loop below never advances.
        if (numColumns == null) {
            numColumns = gridview.getNumColumns();//获取gridview的每行的数目
        }

        ViewGroup.LayoutParams params = gridview.getLayoutParams();
        //每行取一个item累加高度
        int totalCount = adapter.getCount();
        // Only the first item of each row is measured, so all items in a row are assumed to share
        // its height; for example 7 items in 3 columns measure items 0, 3 and 6.
        for (int i = 0; i < totalCount; i += numColumns) {//获取adapter的getView方法
            View gridItem = adapter.getView(i, null, gridview);
            // measure(0, 0) uses UNSPECIFIED in both directions, so the item reports its natural
            // size without the column-width limit.
            gridItem.measure(0, 0);//计算高度
            totalHeight += gridItem.getMeasuredHeight();
        }
        params.height = totalHeight;

        //设置参数
        gridview.setLayoutParams(params);

        return totalHeight;
    }

    /**
     * Starts from the framework's config_showNavigationBar value; the system property read through
     * reflection overrides it, with "1" forcing false and "0" forcing true.
     */
    public static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        // SystemProperties is not public API, so any reflection failure is ignored and the
        // resource value stands.
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // If the framework lacks this dimension, getIdentifier returns 0 and getDimensionPixelSize
        // throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    protected void setStatusBar(int color) {
        // Does nothing below API 23, the first level where the light-status-bar flag exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set and the translucent flag cleared, or
            // setStatusBarColor has no visible effect.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(color);
            if (isLightColor(color)) {
                // setSystemUiVisibility replaces the whole flag set, so any other system-UI flags
                // set earlier are cleared here.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    private boolean isLightColor(int color) {
        // A color counts as light when its luminance is at least 0.5; for example white has
        // luminance 1, so darkness is 0, the check returns true and the status-bar icons turn
        // dark.
        double darkness = 1 - ColorUtils.calculateLuminance(color);
        if (darkness <= 0.5) {
            return true;
        } else {
            return false;
        }
    }

    // NOTE: big font 适老化关键字
    protected List<ViewVO> viewVOList = new ArrayList<>();

    /**
     * Registers a view for big-font mode; registrations accumulate in viewVOList and are applied
     * only when displayBigFont runs.
     */
    protected void genViewVO(int viewId, float bigFontSize, float originFontSize) {
        genViewVO(viewId, bigFontSize, originFontSize, "textView");
    }

    protected void genViewVO(int viewId, float bigFontSize, float originFontSize, String viewType) {
        ViewVO viewVO = new ViewVO();
        viewVO.setViewId(viewId);
        viewVO.setBigFontSize(bigFontSize);
        viewVO.setFontSize(originFontSize);
        viewVO.setViewType(viewType);
        viewVOList.add(viewVO);
    }

    protected void displayBigFont(boolean initFlag) {
        // The switch is stored per account under "show_big_font_" plus the login name; when it is
        // off, the views keep their layout sizes.
        boolean isShowBigFont = sharedata.getInt("show_big_font_" + accountNo, 0) == 1;
        if (isShowBigFont) {
            for (ViewVO viewVO : viewVOList) {
                resetViewTextSize(viewVO, viewVO.getBigFontSize());
            }
        }
    }

    private void resetViewTextSize(ViewVO viewVO, float fontSize) {
        String viewType = viewVO.getViewType();
        // A null type is treated as "textView"; types other than the three known ones are skipped
        // without error.
        if (viewType == null) {
            viewType = "textView";
        }
        if (viewType.equals("textView")) {
            showTextViewBigFont(viewVO.getViewId(), fontSize);
        } else if (viewType.equals("editText")) {
            showEditTextBigFont(viewVO.getViewId(), fontSize);
        } else if (viewType.equals("button")) {
            showButtonBigFont(viewVO.getViewId(), fontSize);
        }
    }

    protected void showTextViewBigFont(int viewId, float fontSize) {
        TextView tv = this.findViewById(viewId);
        if (tv == null) {
            return;
        }
        // The size is set in points (COMPLEX_UNIT_PT), not sp, so the bigFontSize values
        // registered through genViewVO are read as points.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
    }

    protected void showEditTextBigFont(int viewId, float fontSize) {
        EditText editText = this.findViewById(viewId);
        if (editText == null) {
            return;
        }
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
    }

    protected void showButtonBigFont(int viewId, float fontSize) {
        Button btn = this.findViewById(viewId);
        if (btn == null) {
            return;
        }
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
    }


    // 点击空白区域 隐藏键盘//
    public static void hideKeyboard(MotionEvent ev, View view, Activity activity) {
        try {
            // Only EditText views are considered; for any other view the touch never hides the
            // keyboard.
            if (view instanceof EditText) {
                int[] location = {0, 0};
                view.getLocationInWindow(location);
                int left = location[0], top = location[1], right = left
                        + view.getWidth(), bootom = top + view.getHeight();
                // 判断焦点位置坐标是否在空间内，如果位置在控件外，则隐藏键盘
                if (ev.getRawX() < left || ev.getRawX() > right || ev.getY() < top || ev.getRawY() > bootom) {
                    // 隐藏键盘
                    IBinder token = view.getWindowToken();
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // A null view returns true, so callers hide the keyboard when nothing is focused.
        if (v == null) {
            return true;
        }
        int[] leftTop = {0, 0};
        //获取输入框当前的location位置
        v.getLocationInWindow(leftTop);
        int left = leftTop[0];
        int top = leftTop[1];
        int bottom = top + v.getHeight();
        int right = left + v.getWidth();
        // The bounds are strict, so a touch exactly on an edge counts as outside; for example with
        // left 100 and width 200, x=100 returns true.
        if (event.getX() > left && event.getX() < right
                && event.getY() > top && event.getY() < bottom) {
            // 点击的是输入框区域，保留点击EditText的事件
            return false;
        } else {
            return true;
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard(IBinder token) {
        // A null token would have no window to close the keyboard against, so the call is skipped.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /***************存储权限*************************/
    protected void showStoragePermissionByBand(String prompt) {
        // Explains to the user why the permission is needed before the system prompt; only the
        // agree button goes on to the real request.
        String msg = prompt + "，需要您授权：";
        msg += "\n" + "存储权限，用于存储图片或文件！";
        privacyDialog = new DialogSelect(activityContext, msg, "权限申请", "同意", "拒绝", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_cancel:
                        privacyDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        privacyDialog.dismiss();
                        // Storage is requested with code 100 here on every API level, unlike the
                        // camera flow, which drops storage from API 33.
                        requestStoragePermission();
                        break;
                }
            }
        });
        privacyDialog.show();
    }

    /***************录音权限*************************/
    protected void showAudioPermissionByBand(String prompt) {
        String msg = prompt + "，需要您授权：";
        msg += "\n" + "麦克风权限；";
        msg += "\n" + "存储权限；";

        privacyDialog = new DialogSelect(activityContext, msg, "权限申请", "同意", "拒绝", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_cancel:
                        privacyDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        privacyDialog.dismiss();
                        // Agreeing leads to requestRecordAudioPermission, which also asks for
                        // storage below API 33.
                        requestRecordAudioPermission();
                        break;
                }
            }
        });
        privacyDialog.show();
    }

    /***************相机权限*************************/
    protected void showCameraPermissionForTakePhoto(String prompt) {
        String msg = prompt + "，需要您授权：";
        msg += "\n" + "相机";
        // The wording follows requestCameraPermission: storage is mentioned only below API 33, the
        // only levels where it is actually requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            msg += "、存储权限";
            msg += "\n" + "用于拍摄和存储图片。";
        } else {
            msg += "\n" + "用于拍摄图片。";
        }
        privacyDialog = new DialogSelect(activityContext, msg, "权限申请", "同意", "拒绝", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_cancel:
                        privacyDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        privacyDialog.dismiss();
                        requestCameraPermission();
                        break;
                }
            }
        });
        privacyDialog.show();
    }

    /***************录音、相机权限*************************/
    protected void showCameraPermissionByBand(String prompt) {
        String msg = prompt + "，需要您授权：";

        msg += "\n" + "麦克风、相机、存储权限。";
        msg += "\n" + "用于拍摄和存储视频或图片。";

        privacyDialog = new DialogSelect(activityContext, msg, "权限申请", "同意", "拒绝", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_cancel:
                        privacyDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        privacyDialog.dismiss();
                        // Agreeing here calls requestCameraPermission, the same request as the
                        // photo prompt.
                        requestCameraPermission();
                        break;
                }
            }
        });
        privacyDialog.show();
    }

    /***************录音、相机权限*************************/
    protected void showVedioPermission(String prompt) {
        String msg = prompt + "，需要您授权：";

        msg += "\n" + "麦克风、相机权限。";
        msg += "\n" + "用于音视频通话。";

        privacyDialog = new DialogSelect(activityContext, msg, "权限申请", "同意", "拒绝", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.rl_cancel:
                        privacyDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        privacyDialog.dismiss();
                        // Agreeing leads to requestVedioPermission, which adds phone-state and
                        // Bluetooth permissions from API 31.
                        requestVedioPermission();
                        break;
                }
            }
        });
        privacyDialog.show();
    }

    /**
     * 上传文件
     *
     * @param handler
     * @param filePath
     * @param picType
     */
    public void uploadFile(final Handler handler, final String filePath, String picType) {
        // Message protocol for the caller's handler: 11001 is sent at once on the calling thread,
        // then 11002 carries the returned URL in obj on success, and 11003 is sent in every other
        // case.
        handler.sendEmptyMessage(11001);
        final String requestUrl = "https://upload.clinic-app.example/uploadServlet" + "?picType=" + picType;
        // The file name is the text after the last "/"; for example "/sdcard/a/b.jpg" gives
        // "b.jpg", and a path with no slash is used whole.
        final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

        Log.e("上传文件名", fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = FileUploadUtil.uploadForumPicFile(requestUrl, filePath, fileName);
                    // A null or empty response, a non-ACK errorCode, or a missing result all fall
                    // through to the 11003 failure message below.
                    if (result != null && !result.equals("")) {
                        Log.e("upload--", result);
                        JSONObject json = new JSONObject(result);
                        if (json.getString("errorCode") != null && json.getString("errorCode").equals("ACK")) {
                            String imageUrl = json.getString("result");
                            if (imageUrl != null) {
                                Message message = handler.obtainMessage(11002);
                                message.obj = imageUrl;
                                message.sendToTarget();
                                // The return skips the failure message, so exactly one of 11002 or
                                // 11003 is sent per upload.
                                return;
                            }
                        }
                    } else {
                        Log.e("upload--", "为空");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(11003);
            }
        }).start();
    }


}
