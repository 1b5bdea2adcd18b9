package com.cyvonor.doctor;

import static com.cyvonor.doctor.AppHost.nextOf;
import static com.cyvonor.doctor.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvonor.doctor.activity.BottomSelectDialogActivity;
import com.cyvonor.doctor.activity.EditActivity;
import com.cyvonor.doctor.activity.MedicalServiceDetailActivity;
import com.cyvonor.doctor.activity.MedicineInquiryDetailActivity;
import com.cyvonor.doctor.activity.PhoneCallOrderDetailActivity;
import com.cyvonor.doctor.activity.QuickConsultOrderDetailActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.ToDoOrderListActivity;
import com.cyvonor.doctor.activity.VedioCallAcceptActivity;
import com.cyvonor.doctor.activity.VedioCallActivity;
import com.cyvonor.doctor.activity.VedioCallIntroActivity;
import com.cyvonor.doctor.activity.VedioOrderDetailActivity;
import com.cyvonor.doctor.activity.VedioSettingListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.List;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConsultOrdersTest {
    @org.junit.After
    public void closeScreens() {
        AppHost.closeAll();
    }

    private static List<String> answered() {
        return BackendStandIn.answered();
    }

    /** Taps the bottom tabs until the one with the tag shows. */
    private static void tab(Activity index, String tag) {
        TabHost host = index.findViewById(android.R.id.tabhost);
        for (int i = 0; i < host.getTabWidget().getTabCount() && !tag.equals(host.getCurrentTabTag()); i++) {
            host.getTabWidget().getChildTabViewAt(i).performClick();
        }
        AppHost.idle();
    }

    /** Signs in, opens the chat tab and taps its to-do entry; returns the to-do list once it lists its orders. */
    private static Activity todoList(int entry) throws Exception {
        Activity index = AppHost.signIn();
        tab(index, "conversationList");
        AppHost.waitFor(() -> index.findViewById(entry).getVisibility() == View.VISIBLE);
        index.findViewById(entry).performClick();
        Activity list = nextOf(index, ToDoOrderListActivity.class);
        ListView lv = list.findViewById(R.id.lv_order);
        AppHost.waitFor(() -> lv.getAdapter().getCount() > 0);
        return list;
    }

    /** Taps the first order the to-do list shows; returns the order's screen. */
    private static Activity openOrder(Activity list, Class<?> screen) throws Exception {
        ListView lv = list.findViewById(R.id.lv_order);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        return nextOf(list, screen);
    }

    private static Activity todoOrder(int entry, Class<?> screen) throws Exception {
        return openOrder(todoList(entry), screen);
    }

    /** Waits for the dialog that shows the reply of the action; returns its text. */
    private static String replyDialog(String action) throws Exception {
        AppHost.waitFor(() -> answered().contains(action) && AppHost.dialog().isShowing() && AppHost.dialog().findViewById(R.id.rl_confirm_btn) != null);
        return texts(AppHost.dialog().getWindow().getDecorView());
    }

    /** What a read action of the backend stand-in answers now. */
    private static String backend(String action, String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("cyvonor.backend") + "/gateway/" + action + ".action?" + query).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A medicine request from the chat tab's to-do entry is rejected with a reason. */
    @Test
    public void medicineRequestIsRejectedWithReason() throws Exception {
        Activity detail = todoOrder(R.id.rl_medical_inquiry, MedicineInquiryDetailActivity.class);
        AppHost.waitFor(() -> texts(detail.getWindow().getDecorView()).contains("失眠多梦两周"));
        detail.findViewById(R.id.rl_reject).performClick();
        Activity edit = AppHost.next(detail);
        assertEquals(EditActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.register_et_validate_code)).setText("需要先面诊");
        edit.findViewById(R.id.register_btn_code_submit).performClick();
        assertTrue(replyDialog("doctorRejectMedicineInquiry").contains("已拒绝该开药申请"));
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        String stored = backend("getOrderDetail", "orderNo=O20261215101");
        assertTrue(stored, stored.contains("\"rejectReason\":\"需要先面诊\"") && stored.contains("\"status\":\"cancel\""));
    }

    /** A medicine request's picture shows as a 60dp thumbnail, the size its detail asks for. */
    @Test
    public void medicineRequestPictureIsSixtyDp() throws Exception {
        Activity detail = todoOrder(R.id.rl_medical_inquiry, MedicineInquiryDetailActivity.class);
        ViewGroup pics = detail.findViewById(R.id.rl_pic);
        AppHost.waitFor(() -> pics.getChildCount() > 0);
        assertEquals(com.cyvonor.util.ScreenUtil.dip2px(detail, 60), pics.getChildAt(0).getLayoutParams().width);
    }

    /**
     * A medical-service application from the to-do entry (its row naming the service) is accepted; reopened from the list it is in service
     * and offers 完成确认; one of its 3 sessions is recorded (1次, listed as 第1次); completing it is confirmed and
     * takes it off the to-do list.
     */
    @Test
    public void medicalServiceIsAcceptedThenCompleted() throws Exception {
        Activity list = todoList(R.id.rl_medical_service);
        ListView rows = list.findViewById(R.id.lv_order);
        assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains("|针灸调理|"));
        Activity detail = openOrder(list, MedicalServiceDetailActivity.class);
        AppHost.waitFor(() -> texts(detail.getWindow().getDecorView()).contains("针灸调理"));
        assertTrue(texts(detail.getWindow().getDecorView()).contains("接受申请"));
        detail.findViewById(R.id.rl_complete).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        assertTrue(replyDialog("doctorAcceptMedicalService").contains("已接受患者申请"));
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        assertTrue(detail.isFinishing());
        shadowOf(list).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        Activity accepted = openOrder(list, MedicalServiceDetailActivity.class);
        AppHost.waitFor(() -> texts(accepted.getWindow().getDecorView()).contains("完成确认"));
        assertTrue(texts(accepted.getWindow().getDecorView()).contains("服务中"));
        accepted.findViewById(R.id.tv_add_treatment).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> texts(accepted.findViewById(R.id.lv_treatment)).contains("第1次"));
        assertEquals("1次", ((TextView) accepted.findViewById(R.id.tv_service_times)).getText().toString());
        accepted.findViewById(R.id.rl_complete).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        assertTrue(replyDialog("doctorComplteMedicalService").contains("服务已完成"));
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        shadowOf(list).receiveResult(accepted.getIntent(), shadowOf(accepted).getResultCode(), null);
        ListView lv = list.findViewById(R.id.lv_order);
        AppHost.waitFor(() -> lv.getAdapter().getCount() == 0);
    }

    /** A phone consultation from the to-do entry is accepted; the call back dials the privacy number bound for it. */
    @Test
    public void phoneConsultationIsAccepted() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE);
        Activity detail = todoOrder(R.id.rl_phone_call, PhoneCallOrderDetailActivity.class);
        AppHost.waitFor(() -> texts(detail.getWindow().getDecorView()).contains("血压波动"));
        detail.findViewById(R.id.rl_accept).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        // accepted, the reloaded order offers the call back
        AppHost.waitFor(() -> "立即回拨".contentEquals(((TextView) detail.findViewById(R.id.tv_accept)).getText()));
        detail.findViewById(R.id.rl_accept).performClick();
        // the doctor's own number (his account's mobile) is confirmed as the one he calls from
        assertTrue(texts(AppHost.dialog().getWindow().getDecorView()).contains("13800000002"));
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        // the dialer is started (passing over a restart the chat tab may start meanwhile)
        android.content.Intent[] call = {null};
        AppHost.waitFor(() -> (call[0] = shadowOf(detail).getNextStartedActivity()) != null && android.content.Intent.ACTION_CALL.equals(call[0].getAction()));
        assertEquals("tel:17052810361", call[0].getDataString());
    }

    /**
     * The phone-call tips screen left with the back arrow while the doctor's number is bound: the refusal that comes after
     * (the patient left no mobile) shows no dialog on the closed screen. No screen of the app opens it, so it starts directly after sign-in.
     */
    @Test
    public void phoneCallBindRefusedAfterLeavingShowsNoDialog() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE,
                android.Manifest.permission.READ_PHONE_STATE);
        Activity index = AppHost.signIn();
        Activity tips = AppHost.start(new android.content.Intent(index, com.cyvonor.doctor.activity.PhoneCallTipsActivity.class)
                .putExtra("patientAccountNo", "20009901").putExtra("secretTips", "将通过隐私号码拨打").putExtra("secretNum", "1"));
        tips.findViewById(R.id.btn_call).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        Activity number = AppHost.next(tips);
        ((EditText) number.findViewById(R.id.register_et_validate_code)).setText("13800000002");
        number.findViewById(R.id.register_btn_code_submit).performClick();
        shadowOf(tips).receiveResult(number.getIntent(), shadowOf(number).getResultCode(), shadowOf(number).getResultIntent());
        tips.findViewById(R.id.toback).performClick();
        android.app.Dialog left = AppHost.dialog();
        AppHost.closeAll();
        AppHost.waitFor(() -> BackendStandIn.answered().contains("bindXPhoneNum"));
        AppHost.joinThreads(tips.getClass());
        AppHost.idle();
        assertTrue(AppHost.dialog() == left);
    }

    /** The home grid's quick consultation lists an open order; the doctor grabs it and it moves to his tab. */
    @Test
    public void quickConsultationIsGrabbed() throws Exception {
        Activity index = AppHost.signIn();
        tab(index, "appointment");
        android.widget.GridView grid = index.findViewById(R.id.gridview_center);
        int at = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (texts(grid.getAdapter().getView(i, null, grid)).contains("极速问诊")) at = i;
        }
        assertTrue(at >= 0);
        grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, at);
        Activity orders = AppHost.next(index);
        // it opens on 待接诊, drawn as selected
        int green = orders.getResources().getColor(R.color.green_default);
        assertEquals(green, ((TextView) orders.findViewById(R.id.tv_menu_text2)).getCurrentTextColor());
        assertEquals(green, ((android.graphics.drawable.ColorDrawable) orders.findViewById(R.id.select_iv_2).getBackground()).getColor());
        ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) orders.findViewById(R.id.lv_history_education)).getRefreshableView();
        AppHost.waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount());
        // the pull-to-refresh library's list has its header row at position 0: the first order is row 1
        lv.performItemClick(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv), 1, 1);
        Activity detail = AppHost.next(orders);
        assertEquals(QuickConsultOrderDetailActivity.class, detail.getClass());
        AppHost.waitFor(() -> texts(detail.getWindow().getDecorView()).contains("咳嗽三天"));
        detail.findViewById(R.id.rl_agree).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> AppHost.dialog().findViewById(R.id.rl_confirm_btn) != null && texts(AppHost.dialog().getWindow().getDecorView()).contains("接诊成功"));
        // the reloaded order is the doctor's now: it offers the reply to the patient
        AppHost.waitFor(() -> "回复患者".contentEquals(((TextView) detail.findViewById(R.id.tv_agree)).getText()));
        // ...no longer listed under 待接诊, but under 我已接诊
        orders.findViewById(R.id.rl_menu2).performClick();
        AppHost.waitFor(() -> lv.getAdapter().getCount() == lv.getHeaderViewsCount());
        assertTrue(texts(orders.findViewById(R.id.empty_tv)).startsWith("暂无待接诊订单"));
        orders.findViewById(R.id.rl_menu3).performClick();
        AppHost.waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount());
        assertTrue(texts(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv)).contains("赵一鸣"));
        // settings: the doctor turns on the new-order reminder
        orders.findViewById(R.id.tv_edit).performClick();
        Activity settings = AppHost.next(orders);
        ListView items = settings.findViewById(R.id.lv_service_items);
        AppHost.waitFor(() -> items.getAdapter().getCount() == 2);
        settings.findViewById(R.id.v_switch_reward).performClick();
        // ...and 极速电话问诊, off until now
        items.getAdapter().getView(phoneItem(items), null, items).findViewById(R.id.iv_member_icon).performClick();
        settings.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.waitFor(() -> texts(AppHost.dialog().getWindow().getDecorView()).contains("设置成功"));
        assertTrue(backend("getQuickConsultSetting", "").contains("\"quickConsultNotify\":\"1\""));
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        // reopened, the phone consultation is on
        orders.findViewById(R.id.tv_edit).performClick();
        ListView again = AppHost.next(orders).findViewById(R.id.lv_service_items);
        AppHost.waitFor(() -> again.getAdapter().getCount() == 2);
        assertEquals(Integer.valueOf(1), ((com.cyvonor.model.Drug) again.getAdapter().getItem(phoneItem(again))).getSelected());
    }

    /** The doctor confirms the grab, then goes back before the reply: the closed screen shows no dialog for it. */
    @Test
    public void quickConsultationLeftWhileGrabbing() throws Exception {
        Activity index = AppHost.signIn();
        tab(index, "appointment");
        android.widget.GridView grid = index.findViewById(R.id.gridview_center);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (texts(grid.getAdapter().getView(i, null, grid)).contains("极速问诊")) grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        Activity orders = AppHost.next(index);
        ListView lv = ((com.handmark.pulltorefresh.library.PullToRefreshListView) orders.findViewById(R.id.lv_history_education)).getRefreshableView();
        AppHost.waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount());
        lv.performItemClick(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv), 1, 1);
        Activity detail = AppHost.next(orders);
        AppHost.waitFor(() -> texts(detail.getWindow().getDecorView()).contains("咳嗽三天"));
        detail.findViewById(R.id.rl_agree).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        AppHost.next(detail);
        AppHost.joinThreads(QuickConsultOrderDetailActivity.class);
        AppHost.idle();
        assertTrue(answered().contains("grabQuickConsultOrder"));
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            org.junit.Assert.assertFalse(texts(shown.getWindow().getDecorView()).contains("接诊成功"));
        }
    }

    /** A paid question whose patient icon and first picture are on the server only (not on this device, not in memory). */
    private static Activity questionScreen(Class<?> screen, String host) throws Exception {
        AppHost.signIn();
        com.cyvonor.util.ImageCache cache = com.cyvonor.util.ImageCache.getInstance();
        cache.remove("20009901");
        cache.removeDownloadingUrl("https://image.server.example/media/doctor_store_share.png");
        cache.removeDownloadingUrl("https://image.doctorapp.example/media/doctor_store_share.png");
        cache.remove(host + "/media/ananfordoctor.png");
        cache.removeDownloadingUrl(host + "/media/ananfordoctor.png");
        com.cyvonor.model.QuestionsBean question = new com.google.gson.Gson().fromJson("{\"questionId\":\"7001\",\"patientAccountNo\":\"20009901\","
                + "\"patientPic\":\"/media/doctor_store_share.png\",\"nickName\":\"王女士\",\"pic1\":\"/media/ananfordoctor.png\","
                + "\"content\":\"胃胀一周\",\"price\":10,\"comment\":{\"content\":\"\"}}", com.cyvonor.model.QuestionsBean.class);
        return AppHost.start(new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen).putExtra("question", question));
    }

    /** Shows the patient icon and the question picture once downloaded; the empty picture slots stay hidden. */
    private static void showsDownloadedPictures(Activity screen) throws Exception {
        android.widget.ImageView icon = screen.findViewById(R.id.mriv_voice_icon2);
        android.widget.ImageView pic = screen.findViewById(R.id.pic_iv_1);
        AppHost.waitFor(() -> icon.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap() == com.cyvonor.util.ImageCache.getInstance().getBitmap("20009901"));
        AppHost.waitFor(() -> pic.getVisibility() == View.VISIBLE && pic.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) pic.getDrawable()).getBitmap() != null);
        assertEquals(View.GONE, screen.findViewById(R.id.pic_iv_2).getVisibility());
    }

    /** Answering a paid question: the patient icon and the question picture, downloaded meanwhile, are shown. */
    @Test
    public void questionToAnswerShowsDownloadedPictures() throws Exception {
        showsDownloadedPictures(questionScreen(com.cyvonor.doctor.activity.VoiceRocordActivity.class, "https://image.server.example"));
    }

    /** An answered paid question: the patient icon and the question picture, downloaded meanwhile, are shown. */
    @Test
    public void answeredQuestionShowsDownloadedPictures() throws Exception {
        showsDownloadedPictures(questionScreen(com.cyvonor.doctor.activity.VoiceResultActivty.class, "https://image.doctorapp.example"));
    }

    /** The answering screen of a paid question, allowed to record and to store the recording. */
    private static Activity recordingScreen() throws Exception {
        grantCallPermissions();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        return questionScreen(com.cyvonor.doctor.activity.VoiceRocordActivity.class, "https://image.server.example");
    }

    /** Answering a paid question: a 15-second recording, once converted, is sent; its upload fails (the host's encoder stand-in makes no mp3) and the screen is left free. */
    @Test
    public void failedAnswerUploadFreesScreen() throws Exception {
        Activity screen = recordingScreen();
        TextView clock = screen.findViewById(R.id.tv_record_time);
        // nothing is recorded yet, so there is nothing to send
        assertEquals(View.GONE, screen.findViewById(R.id.iv_send).getVisibility());
        screen.findViewById(R.id.iv_recording).performClick();
        AppHost.waitFor(() -> clock.getText().toString().endsWith(":08"));
        AppHost.waitFor(() -> clock.getText().toString().endsWith(":15"));
        screen.findViewById(R.id.iv_recording).performClick();
        AppHost.waitFor(() -> screen.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
        screen.findViewById(R.id.iv_send).performClick();
        AppHost.waitFor(() -> "录音上传失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.rl_loading).getVisibility());
    }

    /** Answering a paid question: a recording left by the back arrow stops its clock with the screen, which has no window left for the clock's two-minute dialog. */
    @Test
    public void recordingLeftByBackStopsItsClock() throws Exception {
        Activity screen = recordingScreen();
        TextView clock = screen.findViewById(R.id.tv_record_time);
        screen.findViewById(R.id.iv_recording).performClick();
        AppHost.waitFor(() -> clock.getText().toString().endsWith(":02"));
        screen.findViewById(R.id.toback).performClick();
        AppHost.closeAll();
        Thread.sleep(1500); // the tick under way when the screen closed still shows
        AppHost.idle();
        String left = clock.getText().toString();
        Thread.sleep(2500);
        AppHost.idle();
        assertEquals(left, clock.getText().toString());
    }

    /** Answering a paid question: a recording stopped short of 15 seconds and made again at once counts its new clock once a second. */
    @Test
    public void shortRecordingMadeAgainCountsOnce() throws Exception {
        Activity screen = recordingScreen();
        TextView clock = screen.findViewById(R.id.tv_record_time);
        screen.findViewById(R.id.iv_recording).performClick();
        AppHost.waitFor(() -> clock.getText().toString().endsWith(":02"));
        screen.findViewById(R.id.iv_recording).performClick();
        ((android.app.AlertDialog) AppHost.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        screen.findViewById(R.id.iv_recording).performClick();
        AppHost.waitFor(() -> clock.getText().toString().endsWith(":01"));
        Thread.sleep(4000);
        AppHost.idle();
        assertTrue(clock.getText().toString(), clock.getText().toString().compareTo("00:06") <= 0); // twice as fast, it would be near 00:08
    }

    /** Answering a paid question: a recording the doctor leaves the app during (a call) stops as his own stop would, a short one asking for a new one, which then records. */
    @Test
    public void recordingLeftForACallStopsAndRecordsAgain() throws Exception {
        Activity screen = recordingScreen();
        TextView clock = screen.findViewById(R.id.tv_record_time);
        screen.findViewById(R.id.iv_recording).performClick();
        AppHost.waitFor(() -> clock.getText().toString().endsWith(":02"));
        leaveAndReturn(screen);
        assertTrue(texts(AppHost.dialog().getWindow().getDecorView()).contains("录制的时长未超过15秒"));
        ((android.app.AlertDialog) AppHost.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        screen.findViewById(R.id.iv_recording).performClick();
        assertEquals("轻按下方按钮结束录音", ((TextView) screen.findViewById(R.id.tv_prompt)).getText().toString());
        AppHost.waitFor(() -> clock.getText().toString().endsWith(":01"));
    }

    /** The row of the quick-consult settings that switches 极速电话问诊. */
    private static int phoneItem(ListView items) {
        int i = 0;
        while (!"quickPhoneCall".equals(((com.cyvonor.model.Drug) items.getAdapter().getItem(i)).getOpt())) i++;
        return i;
    }

    /** Taps the home grid's service settings item; returns the settings screen. */
    private static Activity serviceSettings(Activity index) throws Exception {
        tab(index, "appointment");
        android.widget.GridView grid = index.findViewById(R.id.gridview_center);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (texts(grid.getAdapter().getView(i, null, grid)).contains("服务设置")) grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        return AppHost.next(index);
    }

    /** Opens the option picker the activity started, taps the option and hands its result back. */
    private static void pick(Activity from, String option) throws Exception {
        android.content.Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        Activity picker = nextOf(from, BottomSelectDialogActivity.class);
        ListView lv = picker.findViewById(R.id.listview);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (texts(lv.getAdapter().getView(i, null, lv)).contains(option)) lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        }
        shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle();
    }

    private static void grantCallPermissions() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Outgoing: from a video-clinic order the doctor starts a video call; the call screen enters the room. */
    @Test
    public void videoCallToPatientEntersRoom() throws Exception {
        grantCallPermissions();
        Activity detail = todoOrder(R.id.rl_vedio_comm, VedioOrderDetailActivity.class);
        AppHost.waitFor(() -> texts(detail.getWindow().getDecorView()).contains("头晕减轻"));
        detail.findViewById(R.id.rl_agree).performClick();
        pick(detail, "视频通话");
        Activity call = nextOf(detail, VedioCallActivity.class);
        assertEquals(VedioCallActivity.class, call.getClass());
        AppHost.waitFor(() -> answered().contains("startDoctorVedioWorkTimeDetail"));
    }

    /**
     * Outgoing from a chat: the chat's video-call function opens the patient's paid video order, from which the call
     * enters the room; each patient's call (王晓明, then 赵一鸣) is in his own video order and shows his name; for a patient
     * with no paid video order (李芳) it leads to the call intro.
     */
    @Test
    public void videoCallFromPatientChatEntersRoom() throws Exception {
        grantCallPermissions();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.BLUETOOTH_CONNECT);
        Activity index = AppHost.signIn();
        String[][] patients = {{"20000001", "想视频复诊", "王晓明", "O20261215104"}, {"20000003", "孩子咳嗽好些了", "赵一鸣", "O20261215105"},
                {"20000002", "能视频看看吗", "李芳", null}};
        for (String[] patient : patients) {
            com.tencent.imsdk.v2.V2TIMManager.getInstance().deliverIncomingMessage(
                    com.tencent.imsdk.v2.V2TIMManager.getMessageManager().createTextMessage(patient[1]), patient[0], null);
        }
        tab(index, "conversationList");
        ListView conversations = index.findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> java.util.Arrays.stream(patients).allMatch(patient -> DrugsServicesTest.rows(conversations).contains(patient[1])));
        for (String[] patient : patients) {
            DrugsServicesTest.tapRow(conversations, patient[1]);
            Activity chat = nextOf(index, com.cyvonor.doctor.activity.ChatActivity.class);
            if (patient[3] == null) {
                Activity intro = DrugsServicesTest.chatFunction(chat, "视频通话", VedioCallIntroActivity.class);
                assertEquals(1, intro.getIntent().getIntExtra("vedioModel", -1));
                continue;
            }
            Activity detail = DrugsServicesTest.chatFunction(chat, "视频通话", VedioOrderDetailActivity.class);
            assertEquals(patient[3], detail.getIntent().getStringExtra("orderNo"));
            AppHost.waitFor(() -> texts(detail.getWindow().getDecorView()).contains(patient[2]));
            detail.findViewById(R.id.rl_agree).performClick();
            pick(detail, "视频通话");
            Activity call = nextOf(detail, VedioCallActivity.class);
            AppHost.waitFor(() -> answered().contains("startDoctorVedioWorkTimeDetail"));
            assertEquals(patient[2], ((TextView) call.findViewById(R.id.tv_doctor_name)).getText().toString());
            assertEquals(patient[3], call.getIntent().getStringExtra("orderNo"));
        }
    }

    /** A video-call push while the main screen shows; the incoming-call screen it opens. */
    private static Activity ringingCall() throws Exception {
        grantCallPermissions();
        Activity index = AppHost.signIn();
        android.content.Intent push = new android.content.Intent("com.cyvonor.vedio.call");
        push.putExtra("extJson", "{\"orderNo\":\"O20261215104\",\"detailId\":\"7104\",\"doctorAccountNo\":\"10000002\",\"vedioModel\":1,\"endTime\":\"2030-01-01 00:00:00\"}");
        index.sendBroadcast(push);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        return nextOf(index, VedioCallAcceptActivity.class);
    }

    /** Incoming: a call push while the main screen shows opens the incoming-call screen; accepting enters the room. */
    @Test
    public void incomingVideoCallIsAccepted() throws Exception {
        Activity ring = ringingCall();
        assertEquals(VedioCallAcceptActivity.class, ring.getClass());
        assertEquals("邀请您进行视频通话...", ((TextView) ring.findViewById(R.id.tv_connect_tips)).getText().toString());
        ring.findViewById(R.id.iv_accept).performClick();
        AppHost.waitFor(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.waitFor(() -> answered().contains("startDoctorVedioWorkTimeDetail"));
    }

    /** Service settings lead to the video-clinic slots; a new slot of a picked length needs a fee and its times, then is saved and listed with its times and two weekdays. */
    @Test
    public void videoClinicSlotIsAdded() throws Exception {
        Activity index = AppHost.signIn();
        Activity service = serviceSettings(index);
        service.findViewById(R.id.rl_vedio_comm).performClick();
        Activity slots = AppHost.next(service);
        assertEquals(VedioSettingListActivity.class, slots.getClass());
        ListView lv = slots.findViewById(R.id.lv_reward);
        AppHost.waitFor(() -> lv.getAdapter().getCount() == 1);
        slots.findViewById(R.id.rl_add).performClick();
        Activity add = AppHost.next(slots);
        // the slot lengths are loaded when their tips are listed
        AppHost.waitFor(() -> ((ListView) add.findViewById(R.id.lv_reward)).getAdapter().getCount() > 0);
        add.findViewById(R.id.rl_minutes).performClick();
        pick(add, "30分钟");
        add.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        assertEquals("请输入远程门诊诊费", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.rl_weekdays).performClick();
        Activity days = AppHost.next(add);
        ListView dayList = days.findViewById(R.id.lv_weekday);
        for (int day : new int[]{2, 4}) dayList.performItemClick(dayList.getAdapter().getView(day, null, dayList), day, day); // 周三, 周五
        days.findViewById(R.id.tv_save).performClick();
        shadowOf(add).receiveResult(days.getIntent(), shadowOf(days).getResultCode(), shadowOf(days).getResultIntent());
        ((EditText) add.findViewById(R.id.et_price)).setText("80");
        add.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        // no start or end time picked yet: nothing is sent
        assertEquals("请选择开始时间、结束时间、出诊日期和视频时长", ShadowToast.getTextOfLatestToast());
        for (int time : new int[]{R.id.rl_start_time, R.id.rl_end_time}) { // the pickers' first offers, 08:00 and 16:00
            add.findViewById(time).performClick();
            Activity picker = AppHost.next(add);
            picker.findViewById(R.id.btn_confirm).performClick();
            shadowOf(add).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        }
        add.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        assertTrue(replyDialog("addDoctorVedioWorkTime").contains("设置成功"));
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        shadowOf(slots).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
        AppHost.waitFor(() -> lv.getAdapter().getCount() == 2);
        View slot = lv.getAdapter().getView(1, null, lv);
        assertTrue(texts(slot).contains("视频门诊诊费80元") && texts(slot).contains("08:00-16:00"));
        int[] icons = {R.id.iv_weekday_1, R.id.iv_weekday_2, R.id.iv_weekday_3, R.id.iv_weekday_4, R.id.iv_weekday_5, R.id.iv_weekday_6, R.id.iv_weekday_7};
        for (int i = 0; i < icons.length; i++) assertEquals(i == 2 || i == 4 ? View.VISIBLE : View.GONE, slot.findViewById(icons[i]).getVisibility());
        assertTrue(backend("getDoctorVedioWorkTimeSetting", "").contains("\"intervalMin\":\"30\""));
        // the older slot is deleted: the list keeps the new one only
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.rl_del).performClick();
        AppHost.idle();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        assertTrue(replyDialog("delDoctorVedioWorkTime").contains("删除成功"));
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        AppHost.waitFor(() -> lv.getAdapter().getCount() == 1);
        assertTrue(texts(lv.getAdapter().getView(0, null, lv)).contains("视频门诊诊费80元"));
    }

    /** A video-clinic order is marked done from its detail. */
    @Test
    public void videoOrderIsMarkedDone() throws Exception {
        Activity detail = todoOrder(R.id.rl_vedio_comm, VedioOrderDetailActivity.class);
        AppHost.waitFor(() -> texts(detail.getWindow().getDecorView()).contains("头晕减轻"));
        detail.findViewById(R.id.tv_finish).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> "已完成本次视频门诊".equals(ShadowToast.getTextOfLatestToast()));
        // reloaded, the order shows done and offers no more actions
        AppHost.waitFor(() -> "已完成".contentEquals(((TextView) detail.findViewById(R.id.tv_status)).getText()));
        assertEquals(View.GONE, detail.findViewById(R.id.ll_bottom_menu).getVisibility());
    }

    /** A video-clinic order is moved to a free slot of the coming week; the order keeps the slot picked. */
    @Test
    public void videoOrderIsMovedToAnotherSlot() throws Exception {
        Activity detail = todoOrder(R.id.rl_vedio_comm, VedioOrderDetailActivity.class);
        AppHost.waitFor(() -> texts(detail.getWindow().getDecorView()).contains("头晕减轻"));
        detail.findViewById(R.id.tv_change_times).performClick();
        Activity week = AppHost.next(detail);
        android.widget.GridView days = week.findViewById(R.id.gv_weeks);
        AppHost.waitFor(() -> texts(days).contains("可约"));
        DrugsServicesTest.tapRow(days, "可约");
        AppHost.idle();
        android.widget.GridView times = week.findViewById(R.id.gv_times);
        String slot = texts(times.getAdapter().getView(0, null, times));
        times.performItemClick(times.getAdapter().getView(0, null, times), 0, 0);
        week.findViewById(R.id.tv_save).performClick();
        AppHost.waitFor(() -> "预约时间已修改".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(week.isFinishing());
        String order = backend("getOrderDetail", "orderNo=O20261215104");
        assertTrue(order + " / " + slot, order.contains("\"vedioStartTime\":\"") && order.contains(slot.substring(0, 5) + ":00\""));
    }

    /** The voice-call settings need a fee; a valid fee is saved for the doctor. */
    @Test
    public void phoneConsultationFeeIsSaved() throws Exception {
        Activity index = AppHost.signIn();
        Activity service = serviceSettings(index);
        service.findViewById(R.id.rl_voice_comm).performClick();
        Activity voice = AppHost.next(service);
        EditText fee = voice.findViewById(R.id.et_returnvisit_price);
        AppHost.waitFor(() -> fee.getText().toString().startsWith("50"));
        fee.setText("");
        voice.findViewById(R.id.tv_edit_bank).performClick();
        assertEquals("请输入电话咨询费", ShadowToast.getTextOfLatestToast());
        fee.setText("300");
        voice.findViewById(R.id.tv_edit_bank).performClick();
        assertEquals("电话咨询费不能高于200.0元", ShadowToast.getTextOfLatestToast());
        fee.setText("60");
        voice.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.waitFor(() -> answered().contains("saveDoctorVoiceCommSetting"));
        // the save's reply is handled before the test ends, not in the next test's start
        AppHost.joinThreads(com.cyvonor.doctor.activity.VoiceCommSetingActivity.class);
        AppHost.idle();
        assertTrue(backend("getDoctorVoiceCommSetting", "").contains("\"voicePrice\":\"60\""));
    }

    /** Quick consultations pulled up to page two and one opened, the list shown again lists each order once. */
    @Test
    public void quickConsultationsListedOnceAfterDetail() throws Exception {
        Activity index = AppHost.signIn();
        for (int i = 0; i < 20; i++) {
            backend("addQuicklyConsultOrder", "orderNo=Q" + i + "&orderType=quickConsult&quickConsultType=1&fullName=P" + i
                    + "&status=paid&avail=1&orderDate=2026-12-15%2008:00:00&quickConsultEndDate=2026-12-16%2008:00:00");
        }
        tab(index, "appointment");
        android.widget.GridView grid = index.findViewById(R.id.gridview_center);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (texts(grid.getAdapter().getView(i, null, grid)).contains("极速问诊")) grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        Activity orders = AppHost.next(index);
        com.handmark.pulltorefresh.library.PullToRefreshListView pull = orders.findViewById(R.id.lv_history_education);
        ListView lv = pull.getRefreshableView();
        AppHost.waitFor(() -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() == 20);
        assertTrue(pull.performPull(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END));
        AppHost.waitFor(() -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() == 21);
        lv.performItemClick(lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv), 1, 1);
        assertEquals(QuickConsultOrderDetailActivity.class, AppHost.next(orders).getClass());
        new android.app.Instrumentation().callActivityOnResume(orders); // the detail closed, the list shows again
        AppHost.waitFor(() -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() != 21);
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
            assertTrue(shown.add(((com.cyvonor.model.Order) lv.getAdapter().getItem(i)).getOrderNo()));
        }
    }

    /** The user leaves the app (Home) and comes back to the screen. */
    private static void leaveAndReturn(Activity screen) {
        android.app.Instrumentation host = org.robolectric.shadows.ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(screen);
        host.callActivityOnStop(screen);
        host.callActivityOnRestart(screen);
        host.callActivityOnStart(screen);
        host.callActivityOnResume(screen);
        AppHost.idle();
    }

    /** Incoming: the doctor leaves the app while the call rings and comes back; the ringing screen is still there. */
    @Test
    public void ringingCallSurvivesLeavingTheApp() throws Exception {
        Activity ring = ringingCall();
        leaveAndReturn(ring);
        assertEquals("邀请您进行视频通话...", ((TextView) ring.findViewById(R.id.tv_connect_tips)).getText().toString());
        org.junit.Assert.assertFalse(ring.isFinishing());
    }

    /** Outgoing: during a voice call from a video-clinic order the doctor leaves the app and comes back to the call. */
    @Test
    public void voiceCallSurvivesLeavingTheApp() throws Exception {
        grantCallPermissions();
        Activity detail = todoOrder(R.id.rl_vedio_comm, VedioOrderDetailActivity.class);
        AppHost.waitFor(() -> texts(detail.getWindow().getDecorView()).contains("头晕减轻"));
        detail.findViewById(R.id.rl_agree).performClick();
        pick(detail, "语音通话");
        Activity call = nextOf(detail, VedioCallActivity.class);
        AppHost.waitFor(() -> answered().contains("startDoctorVedioWorkTimeDetail"));
        leaveAndReturn(call);
        org.junit.Assert.assertFalse(call.isFinishing());
    }
}
