package com.cyvonor.doctor;

import static com.cyvonor.doctor.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cyvonor.doctor.activity.AboutUsActivity;
import com.cyvonor.doctor.activity.AccountEditActivity;
import com.cyvonor.doctor.activity.ChatActivity;
import com.cyvonor.doctor.activity.CommentsActivity;
import com.cyvonor.doctor.activity.FirstUseActivity;
import com.cyvonor.doctor.activity.IndexActivity;
import com.cyvonor.doctor.activity.PatientListV2Activity;
import com.cyvonor.doctor.activity.PushMessageListActivity;
import com.cyvonor.doctor.activity.PushStartActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.ScanLoginConfirmActivity;
import com.cyvonor.doctor.activity.ScanLoginTipsActivity;
import com.cyvonor.doctor.activity.SplashActivity;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.doctor.service.UpdateVersionService;
import com.cyvonor.model.Patient;
import com.cyvonor.view.DialogUpgrade;
import com.tencent.imsdk.v2.V2TIMManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartSessionTest {
    @org.junit.After
    public void closeScreens() {
        AppHost.closeAll();
    }


    /**
     * Lets Android's own TabHost run, as on a device (Robolectric's default shadow keeps the tabs out of
     * the TabWidget and calls back with no tab); named in robolectric.properties for every test.
     */
    @Implements(android.widget.TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private static SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("data", 0);
    }

    private static void tab(Activity index, int i) {
        ((TabWidget) index.findViewById(android.R.id.tabs)).getChildTabViewAt(i).performClick();
        AppHost.idle();
    }

    private static String currentTab(Activity index) {
        return ((TabHost) index.findViewById(android.R.id.tabhost)).getCurrentTabTag();
    }

    private static void waitAnswered(String action) throws InterruptedException {
        AppHost.waitFor(() -> BackendStandIn.answered().contains(action));
    }

    /** A first start shows the privacy terms; agreeing opens the first-use guide. */
    @Test
    public void firstStartAsksConsentThenShowsGuide() throws Exception {
        AppHost.startBackend();
        Activity splash = AppHost.launch();
        assertNotNull(AppHost.dialog());
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        Activity guide = AppHost.next(splash);
        assertEquals(FirstUseActivity.class, guide.getClass());
        assertEquals("N", data().getString("show_privacy_agreement_", ""));
    }

    /** Login with mobile and SMS code, first sync, main screen; each patient kept is kept once, with his doctor (the main screen's sync compares them). */
    @Test
    public void loginWithCodeReachesMainScreen() throws Exception {
        Activity index = AppHost.signIn();
        assertEquals(IndexActivity.class, index.getClass());
        assertEquals("10000002", data().getString("loginname", ""));
        assertEquals(index.getResources().getDisplayMetrics().densityDpi, index.getResources().getConfiguration().densityDpi); // kept, as the platform's default density can't be looked up here
        java.util.Set<String> kept = new java.util.HashSet<>();
        for (Patient p : AppHost.localDb().findAll(Patient.class)) {
            assertEquals(p.getFullName(), "10000002", p.getDoctorAccountNo());
            assertTrue(p.getFullName(), kept.add(p.getAccountNo()));
        }
        assertEquals(3, kept.size());
    }

    /** Rules: the code is required; a wrong code is refused with the backend's message. */
    @Test
    public void loginRefusesMissingOrWrongCode() throws Exception {
        AppHost.startBackend();
        data().edit().putString("show_privacy_agreement_", "N").putBoolean("newfirstuse", false).commit();
        Activity login = AppHost.next(AppHost.launch());
        ((EditText) login.findViewById(R.id.login_accountno)).setText(AppHost.MOBILE);
        login.findViewById(R.id.rl_agree).performClick();
        login.findViewById(R.id.login_btn_submit).performClick();
        assertTrue(texts(AppHost.dialog().getWindow().getDecorView()).contains("请输入短信验证码"));
        ((EditText) login.findViewById(R.id.login_password)).setText("000000");
        login.findViewById(R.id.login_btn_submit).performClick();
        AppHost.waitFor(() -> texts(AppHost.dialog().getWindow().getDecorView()).contains("验证码不正确"));
        assertEquals("", data().getString("loginname", ""));
    }

    /** Binding a mobile with a new login password goes on to the app, and the password is kept nowhere on the phone. */
    @Test
    public void boundMobileKeepsNoPassword() throws Exception {
        AppHost.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.cyvonor.doctor.activity.BindMobileActivity.class);
        Activity bind = AppHost.start(intent.putExtra("accountNo", "10000002"));
        ((EditText) bind.findViewById(R.id.login_phone_no)).setText(AppHost.MOBILE);
        ((EditText) bind.findViewById(R.id.login_validate_code)).setText(AppHost.CODE);
        ((EditText) bind.findViewById(R.id.login_secret_code)).setText("Lin2024pw");
        bind.findViewById(R.id.login_btn_submit).performClick();
        AppHost.waitFor(bind::isFinishing);
        assertEquals("10000002", data().getString("loginname", ""));
        assertFalse(data().getAll().containsValue("Lin2024pw"));
    }

    /** 'to register' opens the web registration page. */
    @Test
    public void registerOpensWebPage() throws Exception {
        AppHost.startBackend();
        data().edit().putString("show_privacy_agreement_", "N").putBoolean("newfirstuse", false).commit();
        Activity login = AppHost.next(AppHost.launch());
        login.findViewById(R.id.btn_to_register).performClick();
        assertEquals(2, shadowOf(login).peekNextStartedActivityForResult().requestCode);
        Activity page = AppHost.next(login);
        assertEquals(WebViewActivity.class, page.getClass());
        String url = shadowOf((WebView) page.findViewById(R.id.webview1)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/id/100123"));
    }

    /** The registration page's certificate taken 从相册选择 without the camera permission: the album opens for it, and the page's input waits for its picture. */
    @Test
    public void registerCertificateFromAlbumWithoutCamera() throws Exception {
        AppHost.startBackend();
        data().edit().putString("show_privacy_agreement_", "N").putBoolean("newfirstuse", false).commit();
        Activity login = AppHost.next(AppHost.launch());
        login.findViewById(R.id.btn_to_register).performClick();
        Activity page = AppHost.next(login);
        WebView web = page.findViewById(R.id.webview1);
        java.util.List<android.net.Uri[]> answers = new java.util.ArrayList<>();
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
        Activity sheet = AppHost.next(page);
        shadowOf(page).receiveResult(sheet.getIntent(), Activity.RESULT_OK, new Intent().putExtra("content", "从相册选择"));
        Intent album = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, album == null ? null : album.getAction());
        assertTrue(answers.isEmpty()); // the page's input waits for the album's picture
    }

    /**
     * Four tabs, home first; the chat tab's badge shows the backend's count of unread patient messages (the
     * seed's one), then follows the unread chats once two patients write (with the seed's one, three); tabs switch.
     */
    @Test
    public void mainScreenTabsAndUnreadBadge() throws Exception {
        Activity index = AppHost.signIn();
        assertEquals(4, ((TabWidget) index.findViewById(android.R.id.tabs)).getTabCount());
        assertEquals(IndexActivity.TAB_APPOINTMENT_NAME, currentTab(index));
        TextView badge = index.findViewById(R.id.unread_msg_number);
        waitAnswered("getChatUnReadNum");
        AppHost.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        tab(index, 1);
        assertEquals(IndexActivity.TAB_CONVERSATION_NAME, currentTab(index));
        for (String patient : new String[]{"20000002", "20000003"}) {
            V2TIMManager.getInstance().deliverIncomingMessage(V2TIMManager.getMessageManager().createTextMessage("医生您好"), patient, null);
        }
        AppHost.waitFor(() -> "3".contentEquals(badge.getText()));
        tab(index, 3);
        assertEquals(IndexActivity.TAB_ACCOUNTE_NAME, currentTab(index));
        assertEquals("林志远", ((TextView) index.findViewById(R.id.doctor_detail_tv_fullname)).getText().toString());
    }

    /** Being forced offline shows the notice; confirming clears the login and restarts at the splash. */
    @Test
    public void forcedOfflineReturnsToSplash() throws Exception {
        Activity index = AppHost.signIn();
        index.sendBroadcast(new Intent("action.im.force.offline").setPackage(index.getPackageName()));
        AppHost.idle();
        Dialog notice = AppHost.dialog();
        assertTrue(texts(notice.getWindow().getDecorView()).contains("被迫下线"));
        notice.findViewById(R.id.rl_confirm_btn).performClick();
        assertEquals("", data().getString("loginname", "x"));
        assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }

    /** Mine -> settings -> about us. */
    private static Activity aboutUs(Activity index) throws Exception {
        tab(index, 3);
        index.findViewById(R.id.rl_setting).performClick();
        Activity settings = AppHost.next(index);
        View aboutItem = settings.findViewById(R.id.aboutus_rl);
        assertTrue(AppHost.texts(aboutItem).contains("关于我们"));
        aboutItem.performClick();
        Activity about = AppHost.next(settings);
        assertEquals(AboutUsActivity.class, about.getClass());
        return about;
    }

    /** Mine -> settings -> about us -> check update: the stand-in's update file is not newer. */
    @Test
    public void checkUpdateReportsLatestVersion() throws Exception {
        Activity about = aboutUs(AppHost.signIn());
        about.findViewById(R.id.rl_check_version).performClick();
        AppHost.waitFor(() -> "当前APP是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A newer version on the server is offered by the main screen on the next start; confirming downloads the APK. */
    @Test
    public void newerVersionIsOfferedAndDownloadStarts() throws Exception {
        AppHost.signIn();
        String apk = BackendStandIn.baseUrl() + "/download/android/doctor/doctor-9.9.9.apk";
        BackendStandIn.putFile("/download/android/doctor/doctor-9.9.9.apk", "apk bytes");
        BackendStandIn.putFile("/download/android/doctor/update.xml", "<info><version>9.9.9</version><versionCode>999</versionCode><url>"
                + apk + "</url><description>修复已知问题</description></info>");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Activity splash = AppHost.launch();
        AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        AppHost.next(splash);
        AppHost.waitFor(() -> AppHost.dialog() instanceof DialogUpgrade && AppHost.dialog().isShowing());
        assertEquals("版本号：V9.9.9", ((TextView) AppHost.dialog().findViewById(R.id.tv_main_newVersionCode)).getText().toString());
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateVersionService.class.getName(), service.getComponent().getClassName());
        assertEquals(apk, service.getStringExtra("url"));
        assertEquals(999, service.getIntExtra("versionCode", 0));
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.buildService(UpdateVersionService.class, service).create().startCommand(0, 1);
        AppHost.waitFor(() -> new java.io.File(data().getString("app_new_version_path_10000002", "/none")).length() == 9);
    }

    /** The IM server refuses the sig as expired: the main screen gets a fresh sig from the backend and logs in with it. */
    @Test
    public void expiredImSigIsRefreshedAndLoginRetried() throws Exception {
        V2TIMManager.getInstance().logout(null);
        V2TIMManager.getInstance().failNextLogin(6206);
        java.util.List<String> sigs = new java.util.ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener stored = (prefs, key) -> {
            if ("IMUserSig_10000002".equals(key)) sigs.add(prefs.getString(key, ""));
        };
        data().registerOnSharedPreferenceChangeListener(stored);
        AppHost.signIn();
        waitAnswered("refreshUserSig");
        AppHost.waitFor(() -> V2TIMManager.getInstance().getLoginStatus() == V2TIMManager.V2TIM_STATUS_LOGINED && sigs.size() == 2);
        // the login's sig, then the refreshed one the IM login used
        assertTrue(sigs.toString(), !sigs.get(1).isEmpty() && !sigs.get(1).equals(sigs.get(0)));
        assertEquals(sigs.get(1), data().getString("IMUserSig_10000002", ""));
        assertEquals("10000002", V2TIMManager.getInstance().getLoginUser());
    }

    /** A login on another phone kicks this one off the IM server: the login is cleared and the app restarts at the splash. */
    @Test
    public void kickedOffByImServerReturnsToSplash() throws Exception {
        Activity index = AppHost.signIn();
        V2TIMManager.getInstance().kickOffline();
        AppHost.idle();
        assertEquals("", data().getString("loginname", "x"));
        assertTrue(index.isFinishing());
        assertEquals(SplashActivity.class, AppHost.next(index).getClass());
    }

    /** Mine -> profile -> log out -> confirm: the login is cleared and the app restarts at the splash. */
    @Test
    public void logoutClearsLoginAndRestarts() throws Exception {
        Activity index = AppHost.signIn();
        tab(index, 3);
        index.findViewById(R.id.account_rl).performClick();
        Activity edit = AppHost.next(index);
        assertEquals(AccountEditActivity.class, edit.getClass());
        edit.findViewById(R.id.account_button_left).performClick();
        Dialog confirm = AppHost.dialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("退出登录"));
        confirm.findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> edit.isFinishing());
        assertEquals("", data().getString("loginname", "x"));
        assertEquals(SplashActivity.class, AppHost.next(edit).getClass());
    }

    /**
     * Settings -> about us -> close the account: the app is back at the splash; a phone still signed in as him is
     * sent there on its next start, and his mobile logs in no more.
     */
    @Test
    public void closedAccountReturnsToSplashAndCannotLogIn() throws Exception {
        Activity about = aboutUs(AppHost.signIn());
        String sig = data().getString("IMUserSig_10000002", "");
        about.findViewById(R.id.rl_logoff).performClick();
        shadowOf(about).receiveResult(shadowOf(about).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("content", "注销"));
        AppHost.waitFor(about::isFinishing);
        assertEquals("", data().getString("loginname", "x"));
        assertEquals(SplashActivity.class, AppHost.next(about).getClass());
        data().edit().putString("loginname", "10000002").putString("IMUserSig_10000002", sig).commit();
        Activity index = AppHost.next(AppHost.launch());
        assertEquals(IndexActivity.class, index.getClass());
        AppHost.waitFor(index::isFinishing);
        Activity login = AppHost.next(AppHost.nextOf(index, SplashActivity.class));
        ((EditText) login.findViewById(R.id.login_accountno)).setText(AppHost.MOBILE);
        ((EditText) login.findViewById(R.id.login_password)).setText(AppHost.CODE);
        login.findViewById(R.id.rl_agree).performClick();
        login.findViewById(R.id.login_btn_submit).performClick();
        AppHost.waitFor(() -> AppHost.dialog() != null && texts(AppHost.dialog().getWindow().getDecorView()).contains("验证码不正确"));
        assertEquals("", data().getString("loginname", "x"));
    }

    /** Home scan icon -> tips -> scanner (reading the code) -> confirm screen. */
    private static Activity scanned(Activity index, String code) throws Exception {
        index.findViewById(R.id.id_scan_qrcode).performClick();
        Activity tips = AppHost.next(index);
        assertEquals(ScanLoginTipsActivity.class, tips.getClass());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tips.findViewById(R.id.tv_scan).performClick();
        Intent scanner = shadowOf(tips).getNextStartedActivityForResult().intent;
        assertEquals("com.example.qrcode.ScannerActivity", scanner.getComponent().getClassName());
        shadowOf(tips).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("result_code_type", "QR_CODE").putExtra("result_content", code));
        Activity confirm = AppHost.next(tips);
        assertEquals(ScanLoginConfirmActivity.class, confirm.getClass());
        return confirm;
    }

    /** Home scan icon -> tips -> scanner -> confirm screen -> log in on the web workstation; a code the web page did not show is refused. */
    @Test
    public void scanQrCodeLogsInWebWorkstation() throws Exception {
        Activity index = AppHost.signIn();
        Activity confirm = scanned(index, "webtoken-42");
        TextView result = confirm.findViewById(R.id.tv_scan_result);
        AppHost.waitFor(() -> "扫描成功".contentEquals(result.getText()));
        confirm.findViewById(R.id.login_btn_submit).performClick();
        AppHost.waitFor(() -> confirm.findViewById(R.id.ll_login_success).getVisibility() == View.VISIBLE);
        waitAnswered("qrlogin");
        Activity unknown = scanned(index, "webtoken-99");
        AppHost.waitFor(() -> "扫描失败".contentEquals(((TextView) unknown.findViewById(R.id.tv_scan_result)).getText()));
        assertEquals(View.GONE, unknown.findViewById(R.id.login_btn_submit).getVisibility());
    }

    /** Rule: an empty scan result is reported and goes no further. */
    @Test
    public void emptyScanIsReported() throws Exception {
        Activity index = AppHost.signIn();
        index.findViewById(R.id.id_scan_qrcode).performClick();
        Activity tips = AppHost.next(index);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tips.findViewById(R.id.tv_scan).performClick();
        shadowOf(tips).receiveResult(shadowOf(tips).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result_content", ""));
        assertEquals("扫码失败", ShadowToast.getTextOfLatestToast());
        for (Intent started; (started = shadowOf(tips).getNextStartedActivity()) != null; ) {
            assertTrue(!started.getComponent().getClassName().equals(ScanLoginConfirmActivity.class.getName()));
        }
    }

    /** The home tab shows the doctor, the service grid, the counters and the notice teaser; a grid item opens its screen. */
    @Test
    public void homeDashboardShowsDoctorServicesAndNotices() throws Exception {
        Activity index = AppHost.signIn();
        waitAnswered("getInformationFlows");
        AppHost.waitFor(() -> "3".contentEquals(((TextView) index.findViewById(R.id.tv_patient_num)).getText()));
        assertEquals("林志远", ((TextView) index.findViewById(R.id.tv_doctor_name)).getText().toString());
        assertEquals(1, ((ListView) index.findViewById(R.id.lv_push_message)).getAdapter().getCount());
        GridView grid = index.findViewById(R.id.gridview_center);
        int patients = -1;
        String all = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            all += texts(grid.getAdapter().getView(i, null, grid));
            if (texts(grid.getAdapter().getView(i, null, grid)).contains("患者管理")) patients = i;
        }
        assertTrue("no patients item in " + all, patients >= 0);
        grid.performItemClick(grid.getAdapter().getView(patients, null, grid), patients, patients);
        assertEquals(PatientListV2Activity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }

    /** The doctor's name, title, hospital and department as the screen shows them. */
    private static String doctorShown(Activity screen) {
        String shown = "";
        for (int id : new int[]{R.id.doctor_detail_tv_fullname, R.id.doctor_detail_tv_professional, R.id.doctor_detail_hos, R.id.doctor_detail_tv_dep}) {
            shown += ((TextView) screen.findViewById(id)).getText() + "|";
        }
        return shown;
    }

    /**
     * A second doctor signed in sees himself in the home header, his own chat under 消息 (the main screen
     * stays) and, opened, the patient's line (sex, age, diagnosis), the Mine tab and his profile (his own intro, none).
     */
    @Test
    public void secondDoctorSeesOwnProfile() throws Exception {
        AppHost.startBackend();
        data().edit().putString("show_privacy_agreement_", "N").putBoolean("newfirstuse", false).commit();
        Activity index = SettingsWalletTest.logIn(AppHost.next(AppHost.launch()), "13800000003");
        AppHost.waitFor(() -> "周明".contentEquals(((TextView) index.findViewById(R.id.tv_doctor_name)).getText()));
        assertEquals("副主任医师", ((TextView) index.findViewById(R.id.tv_doctor_pro)).getText().toString());
        tab(index, 1);
        AppHost.waitFor(() -> texts(index.findViewById(R.id.lv_patient)).contains("孙小雨"));
        assertFalse(index.isFinishing());
        DrugsServicesTest.tapRow(index.findViewById(R.id.lv_patient), "孙小雨");
        Activity chat = AppHost.nextOf(index, ChatActivity.class);
        AppHost.waitFor(() -> "女 6 未婚 发热".contentEquals(((TextView) chat.findViewById(R.id.tv_other)).getText()));
        tab(index, 3);
        assertEquals("周明|副主任医师|城东社区医院|儿科|", doctorShown(index));
        index.findViewById(R.id.account_rl).performClick();
        Activity edit = AppHost.next(index);
        AppHost.waitFor(() -> doctorShown(edit).equals("周明|副主任医师|城东社区医院|儿科|"));
        assertEquals("", ((TextView) edit.findViewById(R.id.doctor_detail_tv_desc)).getText().toString());
    }

    /** The notice entry opens the message centre; a comment notice opens the comments; read, the home still offers the entry. */
    @Test
    public void messageCentreListsAndOpensMessages() throws Exception {
        Activity index = AppHost.signIn();
        waitAnswered("getInformationFlows");
        AppHost.idle();
        index.findViewById(R.id.rl_push_message).performClick();
        Activity centre = AppHost.next(index);
        assertEquals(PushMessageListActivity.class, centre.getClass());
        waitAnswered("getPushMessages");
        ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView) centre.findViewById(R.id.listview)).getRefreshableView();
        AppHost.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 2);
        View first = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertTrue(texts(first).contains("王晓明评价了您的图文问诊"));
        list.performItemClick(first, list.getHeaderViewsCount(), 0);
        assertEquals(CommentsActivity.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        // the notices read, the home shown again still has its notice block (newest notice) and no unread mark
        waitAnswered("readPushMessage");
        int flows = java.util.Collections.frequency(BackendStandIn.answered(), "getInformationFlows");
        tab(index, 1);
        tab(index, 0);
        AppHost.waitFor(() -> java.util.Collections.frequency(BackendStandIn.answered(), "getInformationFlows") > flows
                && index.findViewById(R.id.im_unread_msg).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, index.findViewById(R.id.rl_push_message).getVisibility());
        // cleared, the centre stays empty on reopening
        centre.findViewById(R.id.rl_clear).performClick();
        shadowOf(centre).receiveResult(shadowOf(centre).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("content", "清空消息记录"));
        waitAnswered("clearPushMessage");
        index.findViewById(R.id.rl_push_message).performClick();
        Activity reopened = AppHost.next(index);
        AppHost.waitFor(() -> reopened.findViewById(R.id.empty_rl).getVisibility() == View.VISIBLE);
    }

    /** Tapping a push notification goes through the splash and main screen to the message's screen. */
    @Test
    public void pushNotificationOpensItsScreen() throws Exception {
        AppHost.signIn();
        Intent push = new Intent(RuntimeEnvironment.getApplication(), PushStartActivity.class).putExtra("messageType", "comment");
        Activity start = AppHost.start(push);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity splash = AppHost.next(start);
        assertEquals(SplashActivity.class, splash.getClass());
        AppHost.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity index = AppHost.next(splash);
        assertEquals(IndexActivity.class, index.getClass());
        assertEquals(CommentsActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
    }

    /** A pull up in the message centre shows the next page under the first one, not in its place. */
    @Test
    public void messageCentrePullUpAddsNextPage() throws Exception {
        Activity index = AppHost.signIn();
        for (int i = 0; i < 20; i++) {
            new java.net.URL(System.getProperty("cyvonor.backend") + "/gateway/addPushMessage.action?doctorAccountNo=10000002"
                    + "&messageType=CommonPushMsg&title=N" + i + "&messageTitle=N" + i + "&content=N" + i + "&createdOn=2026-12-10%2010:00:00").openStream().close();
        }
        waitAnswered("getInformationFlows");
        AppHost.idle();
        index.findViewById(R.id.rl_push_message).performClick();
        Activity centre = AppHost.nextOf(index, PushMessageListActivity.class);
        com.handmark.pulltorefresh.library.PullToRefreshListView pull = centre.findViewById(R.id.listview);
        ListView list = pull.getRefreshableView();
        AppHost.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 20);
        assertTrue(pull.performPull(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END));
        AppHost.waitFor(() -> !pull.isRefreshing());
        assertEquals(22, list.getAdapter().getCount() - list.getHeaderViewsCount());
    }

    /** The device boots after the doctor let the app draw over other apps; the app starts at its splash. */
    @Test
    public void bootStartsAppWhenOverlayAllowed() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED); // granted on installing
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }
}
