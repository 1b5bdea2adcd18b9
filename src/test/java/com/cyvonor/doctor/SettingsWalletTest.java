package com.cyvonor.doctor;

import static com.cyvonor.doctor.DrugsServicesTest.homeGrid;
import static com.cyvonor.doctor.DrugsServicesTest.mine;
import static com.cyvonor.doctor.DrugsServicesTest.read;
import static com.cyvonor.doctor.DrugsServicesTest.returnResult;
import static com.cyvonor.doctor.DrugsServicesTest.rows;
import static com.cyvonor.doctor.DrugsServicesTest.sent;
import static com.cyvonor.doctor.DrugsServicesTest.signIn;
import static com.cyvonor.doctor.AppHost.texts;
import static com.cyvonor.doctor.DrugsServicesTest.waitAnswered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvonor.doctor.activity.BalanceActivity;
import com.cyvonor.doctor.activity.BalanceV2Activity;
import com.cyvonor.doctor.activity.BottomPasswordInputActivity;
import com.cyvonor.doctor.activity.HolidayLuckyMoneyActivity;
import com.cyvonor.doctor.activity.HospitalSearchActivity;
import com.cyvonor.doctor.activity.MyPointsActivity;
import com.cyvonor.doctor.activity.NameEditActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.SalaryContractSignActivity;
import com.cyvonor.doctor.activity.SinglePickActivity;
import com.cyvonor.doctor.activity.ServiceSetingActivity;
import com.cyvonor.doctor.activity.TransferActivity;
import com.cyvonor.doctor.activity.UpdatePatientReviewPriceActivity;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.doctor.activity.WithdrawActivity;
import com.cyvonor.doctor.activity.WorkTimeAddActivity;
import com.cyvonor.doctor.activity.WorkTimeV3Activity;
import com.cyvonor.doctor.activity.WorkplaceAddActivity;
import com.cyvonor.view.SwitchView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.ui.HolidayLuckyMoneyMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsWalletTest {
    @org.junit.After
    public void closeScreens() {
        AppHost.closeAll();
    }


    /** Waits until the view shows text starting with the prefix; tells what it shows if it never does. */
    private static void waitText(TextView view, String prefix) throws Exception {
        try {
            AppHost.waitFor(() -> view.getText().toString().startsWith(prefix));
        } catch (AssertionError e) {
            throw new AssertionError("shows \"" + view.getText() + "\", not " + prefix);
        }
    }

    private static String dialogText() {
        return texts(AppHost.dialog().getWindow().getDecorView());
    }

    /** Service settings: the welcome message is changed and stored, then emptied and stored empty; the stranger and return-visit switches stay off. */
    @Test
    public void welcomeMessageSaved() throws Exception {
        Activity index = signIn();
        Activity settings = homeGrid(index, "serviceSetting");
        assertEquals(ServiceSetingActivity.class, settings.getClass());
        // the quick-order row shows once the doctor's settings have loaded
        AppHost.waitFor(() -> settings.findViewById(R.id.rl_quick_order).getVisibility() == View.VISIBLE);
        settings.findViewById(R.id.v_switch_stranger).performClick();
        settings.findViewById(R.id.v_switch_3).performClick();
        AppHost.waitFor(() -> sent("updateServiceStranger") + sent("doctorCloseReturnVisit") == 2);
        settings.findViewById(R.id.rl_welcome_msg).performClick();
        Activity edit = AppHost.next(settings);
        assertEquals(NameEditActivity.class, edit.getClass());
        ((EditText) edit.findViewById(R.id.register_et_validate_code)).setText("您好，请上传舌苔照片");
        edit.findViewById(R.id.register_btn_code_submit).performClick();
        waitAnswered("updateDoctorWelcomeMsg");
        AppHost.waitFor(edit::isFinishing);
        Activity again = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ServiceSetingActivity.class));
        Intent[] open = new Intent[1];
        AppHost.waitFor(() -> {
            again.findViewById(R.id.rl_welcome_msg).performClick();
            open[0] = shadowOf(again).getNextStartedActivity();
            return open[0] != null && "您好，请上传舌苔照片".equals(open[0].getStringExtra("content"));
        });
        Activity reopened = AppHost.start(open[0]);
        EditText text = reopened.findViewById(R.id.register_et_validate_code);
        assertEquals("您好，请上传舌苔照片", text.getText().toString());
        AppHost.waitFor(() -> !((SwitchView) again.findViewById(R.id.v_switch_3)).isOpened());
        assertFalse(((SwitchView) again.findViewById(R.id.v_switch_stranger)).isOpened());
        text.setText("");
        reopened.findViewById(R.id.register_btn_code_submit).performClick();
        AppHost.waitFor(() -> sent("updateDoctorWelcomeMsg") == 2 && reopened.isFinishing());
        assertEquals("欢迎词修改成功", ShadowToast.getTextOfLatestToast());
        Activity emptied = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ServiceSetingActivity.class));
        AppHost.waitFor(() -> {
            emptied.findViewById(R.id.rl_welcome_msg).performClick();
            open[0] = shadowOf(emptied).getNextStartedActivity();
            return open[0] != null && "".equals(open[0].getStringExtra("content"));
        });
    }

    /**
     * Service settings: the consultation prices are set and stored; a follow-up price is required; a patient keeps his own price.
     * The free-chat switch turned on in 服务设置 shows on in 咨询设置; turned off there and saved, 服务设置 shows it off on return.
     * The consultation switch turned off and saved stays off when 咨询设置 opens again.
     */
    @Test
    public void consultationPricesSaved() throws Exception {
        Activity index = signIn();
        Activity settings = homeGrid(index, "serviceSetting");
        SwitchView freeChat = settings.findViewById(R.id.v_switch_reward);
        AppHost.waitFor(() -> !freeChat.isOpened());
        freeChat.performClick();
        waitAnswered("updateDoctorRewardFreeChat");
        settings.findViewById(R.id.rl_consult_setting).performClick();
        Activity consult = AppHost.next(settings);
        EditText first = consult.findViewById(R.id.et_firstvisit_price);
        EditText follow = consult.findViewById(R.id.et_returnvisit_price);
        // the settings' reply opens the price section (closed until the consultation switch is known) and sets the free-chat switch
        AppHost.waitFor(() -> consult.findViewById(R.id.ll_consult_set).getVisibility() == View.VISIBLE);
        assertTrue(((SwitchView) consult.findViewById(R.id.v_switch_reward)).isOpened());
        consult.findViewById(R.id.v_switch_reward).performClick();
        consult.findViewById(R.id.v_switch_1).performClick();
        first.setText("30");
        follow.setText("");
        consult.findViewById(R.id.tv_edit_bank).performClick();
        assertTrue(dialogText().contains("请输入复诊咨询费"));
        follow.setText("20");
        consult.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.waitFor(() -> dialogText().contains("咨询设置成功"));
        new android.app.Instrumentation().callActivityOnResume(settings); // 服务设置 shows again, as the consultation settings close
        AppHost.waitFor(() -> !freeChat.isOpened());
        Activity consultAgain = AppHost.start(consult.getIntent());
        EditText again = consultAgain.findViewById(R.id.et_returnvisit_price);
        AppHost.waitFor(() -> "20".equals(again.getText().toString()));
        assertFalse(((SwitchView) consultAgain.findViewById(R.id.v_switch_1)).isOpened());
        Activity own = DrugsServicesTest.chatFunction(DrugsServicesTest.patientChat(index, "复诊多少钱"), "复诊价格", UpdatePatientReviewPriceActivity.class);
        AppHost.waitFor(() -> ((TextView) own.findViewById(R.id.tv_firstvisit_tip)).getText().length() > 0);
        ((EditText) own.findViewById(R.id.et_firstvisit_price)).setText("9.5");
        own.findViewById(R.id.save_tv).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> dialogText().contains("更新成功"));
        Activity reopened = AppHost.start(own.getIntent());
        AppHost.waitFor(() -> ((TextView) reopened.findViewById(R.id.tv_firstvisit_tip)).getText().length() > 0);
        assertEquals("9.5", ((EditText) reopened.findViewById(R.id.et_firstvisit_price)).getText().toString());
    }

    /** A patient's return-visit fee is saved, and the doctor goes back before the reply: the closed screen shows no dialog for it. */
    @Test
    public void patientPriceLeftWhileSaving() throws Exception {
        Activity own = DrugsServicesTest.chatFunction(DrugsServicesTest.patientChat(signIn(), "复诊多少钱"), "复诊价格", UpdatePatientReviewPriceActivity.class);
        AppHost.waitFor(() -> ((TextView) own.findViewById(R.id.tv_firstvisit_tip)).getText().length() > 0);
        ((EditText) own.findViewById(R.id.et_firstvisit_price)).setText("9.5");
        own.findViewById(R.id.save_tv).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        own.onBackPressed();
        assertTrue(own.isFinishing());
        AppHost.next(own);
        AppHost.joinThreads(UpdatePatientReviewPriceActivity.class);
        AppHost.idle();
        assertEquals(1, sent("saveDoctorPatientReviewPrice"));
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(texts(shown.getWindow().getDecorView()).contains("更新成功"));
        }
    }

    /** Work time: a workplace is added with a hospital picked from the search; its weekly slot shows on its days; it can be opened again. */
    @Test
    public void workplaceAdded() throws Exception {
        Activity index = signIn();
        Activity worktime = homeGrid(index, "worktime");
        assertEquals(WorkTimeV3Activity.class, worktime.getClass());
        ListView places = worktime.findViewById(R.id.lv_worktime);
        AppHost.waitFor(() -> rows(places).contains("城东社区医院"));
        worktime.findViewById(R.id.tv_to_add_worktime).performClick();
        Activity place = AppHost.next(worktime);
        assertEquals(WorkplaceAddActivity.class, place.getClass());
        place.findViewById(R.id.rl_hospital).performClick();
        Activity search = AppHost.next(place);
        assertEquals(HospitalSearchActivity.class, search.getClass());
        ((EditText) search.findViewById(R.id.search_edittext)).setText("城东");
        ListView hospitals = search.findViewById(R.id.lv_hospital);
        AppHost.waitFor(() -> rows(hospitals).contains("城东社区医院"));
        hospitals.performItemClick(null, 0, 0);
        returnResult(place, search);
        place.findViewById(R.id.rl_workplace).performClick();
        Activity room = AppHost.next(place);
        ((EditText) room.findViewById(R.id.et_content)).setText("3 诊室");
        room.findViewById(R.id.tv_conirm).performClick();
        returnResult(place, room);
        place.findViewById(R.id.rl_add_worktime).performClick();
        AppHost.waitFor(() -> "坐诊机构保存成功".equals(ShadowToast.getTextOfLatestToast()));
        returnResult(worktime, place);
        Activity workplace = AppHost.next(worktime);
        TextView title = workplace.findViewById(R.id.tv_hospital_name);
        AppHost.waitFor(() -> title.getText().toString().startsWith("城东社区医院"));
        // the room shows in its own row
        assertEquals("3 诊室", ((TextView) workplace.findViewById(R.id.tv_room_name)).getText().toString());
        // Monday morning (row 1, column 1 of the week grid) is set as a weekly slot; the workplace's days show it.
        workplace.findViewById(R.id.rl_edit_worktime).performClick();
        Activity slots = AppHost.next(workplace);
        GridView week = slots.findViewById(R.id.lv_worktime);
        week.getAdapter().getView(5, null, week).findViewById(R.id.iv_check).performClick();
        AppHost.idle();
        slots.findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(slots::isFinishing);
        returnResult(workplace, slots);
        GridView days = workplace.findViewById(R.id.gv_date);
        AppHost.waitFor(() -> rows(days).split("出诊").length == 3);
        // the older list of service settings offers 编辑 and 查看预约 for the new workplace as for the seeded one
        Activity settings = homeGrid(index, "serviceSetting");
        settings.findViewById(R.id.rl_worktime).performClick();
        ListView older = AppHost.next(settings).findViewById(R.id.lv_worktime);
        AppHost.waitFor(() -> older.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            View row = older.getAdapter().getView(i, null, older);
            assertEquals(View.VISIBLE, row.findViewById(R.id.ll_worktime_edit).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.rl_view_order).getVisibility());
        }
    }

    /** The older screen: service settings' work time lists the workplaces' weeks; 添加 opens the week grid with the slot tips. */
    @Test
    public void olderWorktimeListed() throws Exception {
        Activity settings = homeGrid(signIn(), "serviceSetting");
        settings.findViewById(R.id.rl_worktime).performClick();
        Activity worktime = AppHost.next(settings);
        ListView list = worktime.findViewById(R.id.lv_worktime);
        AppHost.waitFor(() -> rows(list).contains("城东社区医院"));
        worktime.findViewById(R.id.save_tv).performClick();
        assertEquals(WorkTimeAddActivity.class, AppHost.next(worktime).getClass());
    }

    /** The older screen's 编辑 of a workplace saves the week to that workplace, whose place the list's worktime names. */
    @Test
    public void olderWorktimeEditSaved() throws Exception {
        Activity settings = homeGrid(signIn(), "serviceSetting");
        settings.findViewById(R.id.rl_worktime).performClick();
        Activity worktime = AppHost.next(settings);
        ListView list = worktime.findViewById(R.id.lv_worktime);
        AppHost.waitFor(() -> rows(list).contains("城东社区医院"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.ll_worktime_edit).performClick();
        Activity edit = AppHost.next(worktime);
        assertEquals("保存", ((TextView) edit.findViewById(R.id.tv_confirm)).getText().toString());
        GridView week = edit.findViewById(R.id.lv_worktime);
        week.getAdapter().getView(5, null, week).findViewById(R.id.iv_check).performClick();
        AppHost.idle();
        edit.findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> sent("updateDoctorWorktimeSettingByPlace") == 1 && edit.isFinishing());
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        String setting = DrugsServicesTest.page(System.getProperty("cyvonor.backend") + "/gateway/getDoctorWorkTimeSetting.action?doctorAccountNo=10000002");
        assertTrue(setting, setting.contains("周一上午"));
    }

    /** Rule: a workplace needs a hospital. */
    @Test
    public void workplaceNeedsHospital() throws Exception {
        signIn();
        Activity place = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), WorkplaceAddActivity.class));
        place.findViewById(R.id.rl_add_worktime).performClick();
        assertTrue(dialogText().contains("请选择医疗机构"));
        assertEquals(0, sent("saveDoctorWorkspace"));
    }

    /** The balance shows; a withdrawal to the bank card is filed, listed (it stays unpaid) and taken off the balance. */
    @Test
    public void balanceShownAndWithdrawalFiled() throws Exception {
        Activity index = signIn();
        Activity balance = mine(index, R.id.rl_my_balance);
        assertEquals(BalanceV2Activity.class, balance.getClass());
        waitAnswered("getDoctorAccountBalanceV2");
        balance.findViewById(R.id.rl_showhide).performClick();
        waitText(balance.findViewById(R.id.tv_avail_balance), "356.8");
        balance.findViewById(R.id.rl_to_withdraw).performClick();
        Activity withdraw = AppHost.next(balance);
        assertEquals(WithdrawActivity.class, withdraw.getClass());
        ((EditText) withdraw.findViewById(R.id.price_et)).setText("100");
        withdraw.findViewById(R.id.withdraw_btn).performClick();
        waitAnswered("saveWithdrawV2");
        balance.findViewById(R.id.rl_to_withdraw).performClick();
        Activity again = AppHost.next(balance);
        again.findViewById(R.id.tv_withdraw).performClick();
        ListView lv = ((PullToRefreshListView) AppHost.next(again).findViewById(R.id.listview)).getRefreshableView();
        AppHost.waitFor(() -> rows(lv).contains("提现到工商银行(6222") && rows(lv).contains("¥100|") && rows(lv).contains("审核中"));
        waitText(AppHost.start(balance.getIntent()).findViewById(R.id.tv_avail_balance), "256.8");
    }

    /** Logs in on the login screen with the mobile and the code the stand-in accepts; returns the main screen. */
    static Activity logIn(Activity login, String mobile) throws Exception {
        ((EditText) login.findViewById(R.id.login_accountno)).setText(mobile);
        ((EditText) login.findViewById(R.id.login_password)).setText(AppHost.CODE);
        login.findViewById(R.id.rl_agree).performClick();
        login.findViewById(R.id.login_btn_submit).performClick();
        // the screens of an earlier login may start others meanwhile: the started queue is the app's
        Activity loading = AppHost.nextOf(login, com.cyvonor.doctor.activity.LoadingActivity.class);
        return AppHost.nextOf(loading, com.cyvonor.doctor.activity.IndexActivity.class);
    }

    /** A second doctor's wallet and points are his own: his balance, this month's income and bank card, his points and their records. */
    @Test
    public void secondDoctorWalletAndPointsOwn() throws Exception {
        AppHost.startBackend();
        RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
                .putString("show_privacy_agreement_", "N").putBoolean("newfirstuse", false).commit();
        Activity index = logIn(AppHost.next(AppHost.launch()), "13800000003");
        Activity balance = mine(index, R.id.rl_my_balance);
        balance.findViewById(R.id.rl_showhide).performClick();
        waitText(balance.findViewById(R.id.tv_avail_balance), "18.60");
        assertEquals("18.60", ((TextView) balance.findViewById(R.id.tv_pre_tax_income)).getText().toString());
        balance.findViewById(R.id.rl_to_withdraw).performClick();
        Activity withdraw = AppHost.next(balance);
        withdraw.findViewById(R.id.bankcard_tv).performClick();
        ListView cards = AppHost.next(withdraw).findViewById(R.id.listview);
        AppHost.waitFor(() -> rows(cards).contains("建设银行"));
        assertFalse(rows(cards).contains("工商银行"));
        Activity points = mine(index, R.id.rl_my_points);
        AppHost.waitFor(() -> "100".equals(((TextView) points.findViewById(R.id.tv_points)).getText().toString()));
        ListView records = ((PullToRefreshListView) points.findViewById(R.id.lv_reward)).getRefreshableView();
        AppHost.waitFor(() -> rows(records).contains("邀请同行入驻"));
        assertFalse(rows(records).contains("完成患者随访"));
    }

    /** Taps the PIN's digits on the PIN pad of the screen. */
    private static void typePin(Activity pad, String pin) {
        for (char digit : pin.toCharArray()) ArticlesProfileTest.withText(pad.findViewById(R.id.pwd_view), String.valueOf(digit)).performClick();
    }

    /**
     * A PIN for the balance is set from its reminder; the balance then asks for it, a wrong one refused. The balance
     * a red packet opens asks too, and closes when its PIN prompt is backed out of.
     */
    @Test
    public void balancePinSetAndAsked() throws Exception {
        Activity balance = mine(signIn(), R.id.rl_my_balance);
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        Activity set = AppHost.next(balance);
        typePin(set, "246810");
        AppHost.waitFor(() -> texts(set.getWindow().getDecorView()).contains("请再次输入密码"));
        typePin(set, "246810");
        AppHost.waitFor(set::isFinishing);
        returnResult(balance, set);
        // the balance screen keeps the doctor's record it fetched again, which it reads when opened
        AppHost.waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences("data", 0)
                .getString("doctor10000002", "").contains("\"withdrawPassword\":1"));
        Activity ask = AppHost.nextOf(AppHost.start(balance.getIntent()), BottomPasswordInputActivity.class);
        typePin(ask, "135790");
        AppHost.waitFor(() -> texts(ask.getWindow().getDecorView()).contains("密码输入错误！"));
        assertFalse(ask.isFinishing());
        typePin(ask, "246810");
        AppHost.waitFor(ask::isFinishing);
        assertEquals("Y", shadowOf(ask).getResultIntent().getStringExtra("optSuccess"));
        Activity packetBalance = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), BalanceActivity.class));
        Activity backedOut = AppHost.nextOf(packetBalance, BottomPasswordInputActivity.class);
        backedOut.onBackPressed();
        returnResult(packetBalance, backedOut);
        assertTrue(packetBalance.isFinishing());
    }

    /** The balance's tips list the withdraw tip when the balance's reply has no rewards (the balance a red packet opens). */
    @Test
    public void balanceTipsShownWithoutRewards() throws Exception {
        signIn();
        Activity balance = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), BalanceActivity.class));
        ListView tips = balance.findViewById(R.id.lv_reward);
        AppHost.waitFor(() -> rows(tips).contains("提现申请提交后 1-3 个工作日到账"));
    }

    /** A bank card is added from the withdrawal's card choice, which lists it when opened again. */
    @Test
    public void bankCardAdded() throws Exception {
        Activity balance = mine(signIn(), R.id.rl_my_balance);
        balance.findViewById(R.id.rl_to_withdraw).performClick();
        Activity withdraw = AppHost.next(balance);
        withdraw.findViewById(R.id.bankcard_tv).performClick();
        Activity cards = AppHost.next(withdraw);
        cards.findViewById(R.id.rl_add_bank).performClick();
        Activity add = AppHost.next(cards);
        // The bank row opens the picker once the banks have come.
        AppHost.waitFor(() -> add.findViewById(R.id.bank_name_rl).hasOnClickListeners());
        add.findViewById(R.id.bank_name_rl).performClick();
        Activity pick = AppHost.nextOf(add, SinglePickActivity.class);
        DrugsServicesTest.tapRow((ListView) find(pick.getWindow().getDecorView(), ListView.class), "招商银行");
        returnResult(add, pick);
        ((EditText) add.findViewById(R.id.account_et)).setText("6225880112345678");
        ((EditText) add.findViewById(R.id.name_et)).setText("林医生");
        add.findViewById(R.id.btn_submit).performClick();
        AppHost.waitFor(add::isFinishing);
        ListView list = AppHost.start(cards.getIntent()).findViewById(R.id.listview);
        AppHost.waitFor(() -> rows(list).contains("招商银行") && rows(list).contains("5678"));
    }

    /** Rule: no more than the balance can be withdrawn. */
    @Test
    public void withdrawalAboveBalanceRefused() throws Exception {
        Activity index = signIn();
        Activity balance = mine(index, R.id.rl_my_balance);
        balance.findViewById(R.id.rl_showhide).performClick();
        waitText(balance.findViewById(R.id.tv_avail_balance), "356.8");
        balance.findViewById(R.id.rl_to_withdraw).performClick();
        Activity withdraw = AppHost.next(balance);
        ((EditText) withdraw.findViewById(R.id.price_et)).setText("1000");
        withdraw.findViewById(R.id.withdraw_btn).performClick();
        assertTrue(dialogText().contains("提现金额不能大于账户余额"));
        assertEquals(0, sent("saveWithdrawV2"));
    }

    /** Answers the camera screen the activity started with a photo file, as the camera would. */
    private static void takePhoto(Activity activity, int addButton) throws Exception {
        activity.findViewById(addButton).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = File.createTempFile("idcard", ".jpg");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", photo.getPath()));
    }

    /** The labour contract is signed from the balance's tax guide with both ID card photos. */
    @Test
    public void salaryContractSigned() throws Exception {
        Activity index = signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity balance = mine(index, R.id.rl_my_balance);
        balance.findViewById(R.id.rl_tax_tips).performClick();
        Activity intro = AppHost.next(balance);
        intro.findViewById(R.id.tv_to_sign).performClick();
        Activity sign = AppHost.next(intro);
        assertEquals(SalaryContractSignActivity.class, sign.getClass());
        // the contract's reply (its tips shown) is in before the photos, which it would clear
        AppHost.waitFor(() -> "提现前请先完成劳务合同签约".equals(((TextView) sign.findViewById(R.id.tv_sign_result)).getText().toString()));
        sign.findViewById(R.id.tv_to_sign).performClick();
        assertEquals("请上传人像面照片", ShadowToast.getTextOfLatestToast());
        takePhoto(sign, R.id.rl_identity_pic_add);
        // The front photo is read by the ID card recognition, which fills in the doctor's own name and number.
        EditText name = sign.findViewById(R.id.et_fullname);
        AppHost.waitFor(() -> "林志远".equals(name.getText().toString()));
        assertEquals("330106198203154517", ((EditText) sign.findViewById(R.id.et_identity_num)).getText().toString());
        takePhoto(sign, R.id.rl_identity_pic_back_add);
        sign.findViewById(R.id.rl_agree).performClick();
        AppHost.waitFor(() -> {
            sign.findViewById(R.id.tv_to_sign).performClick();
            return sent("submitSalaryContract") > 0;
        });
        AppHost.waitFor(() -> sign.findViewById(R.id.ll_result).getVisibility() == View.VISIBLE);
        assertTrue(read("getSalaryContractInfo").contains("330106198203154517"));
        // Opened again, the contract shows as under review, not the form.
        Activity again = AppHost.start(sign.getIntent());
        AppHost.waitFor(() -> again.findViewById(R.id.ll_main).getVisibility() == View.GONE);
    }

    /** Points: the account's points, its records and the ways to earn more show; the points mall opens. */
    @Test
    public void pointsAndRecordsShown() throws Exception {
        Activity index = signIn();
        Activity points = mine(index, R.id.rl_my_points);
        assertEquals(MyPointsActivity.class, points.getClass());
        TextView total = points.findViewById(R.id.tv_points);
        AppHost.waitFor(() -> "1280".equals(total.getText().toString()));
        ListView records = ((PullToRefreshListView) points.findViewById(R.id.lv_reward)).getRefreshableView();
        AppHost.waitFor(() -> rows(records).contains("完成患者随访"));
        points.findViewById(R.id.rl_menu3).performClick();
        AppHost.waitFor(() -> rows(records).contains("兑换问诊券") && !rows(records).contains("完成患者随访"));
        points.findViewById(R.id.rl_ern).performClick();
        Activity earn = AppHost.next(points);
        ListView items = earn.findViewById(R.id.lv_reward);
        AppHost.waitFor(() -> rows(items).contains("邀请同行入驻"));
        // The points mall opens as a page with the access token the backend gave.
        points.findViewById(R.id.rl_use).performClick();
        String mall = AppHost.nextOf(points, WebViewActivity.class).getIntent().getStringExtra("pageUrl");
        assertTrue(mall, mall.matches(".*&accessToken=[^&]+&.*"));
    }

    /**
     * Money is transferred to another doctor from the doctor chat's function bar and credited to his balance; more than the balance offers
     * a recharge, paid by Alipay (cancelled here). Signed in, the other doctor sees it in his balance and this month's income.
     */
    @Test
    public void moneyTransferredToDoctor() throws Exception {
        Activity chat = DrugsServicesTest.doctorChat(signIn());
        Activity transfer = DrugsServicesTest.chatFunction(chat, "转账", TransferActivity.class);
        assertEquals("10000003", transfer.getIntent().getStringExtra("toAccountNo"));
        waitAnswered("getDoctorAccountBalance");
        ((EditText) transfer.findViewById(R.id.price_et)).setText("20");
        transfer.findViewById(R.id.withdraw_btn).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        waitAnswered("doctorTransferToDoctor");
        AppHost.waitFor(() -> dialogText().contains("转账成功"));
        Activity again = AppHost.start(transfer.getIntent());
        waitText(again.findViewById(R.id.tv_balance), "转帐金额 (账户余额:336.8元)");
        ((EditText) again.findViewById(R.id.price_et)).setText("1000");
        again.findViewById(R.id.withdraw_btn).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> dialogText().contains("账户余额不足，需充值663.2元"));
        // the recharge is an order to pay; Alipay is handed it and answers cancelled
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        Activity pay = AppHost.nextOf(again, com.cyvonor.doctor.activity.PrescriptionOrderPayActivity.class);
        pay.findViewById(R.id.iv_alipay_select).performClick();
        pay.findViewById(R.id.rl_bottom_menu).performClick();
        AppHost.waitFor(() -> dialogText().contains("支付失败"));
        // logged out, the receiver logs in: his balance and this month's income have it beside his 18.60
        Activity index = AppHost.nextOf(AppHost.launch(), com.cyvonor.doctor.activity.IndexActivity.class);
        TabHost host = index.findViewById(android.R.id.tabhost);
        host.getTabWidget().getChildTabViewAt(host.getTabWidget().getTabCount() - 1).performClick();
        AppHost.idle();
        index.findViewById(R.id.account_rl).performClick();
        Activity account = AppHost.nextOf(index, com.cyvonor.doctor.activity.AccountEditActivity.class);
        account.findViewById(R.id.account_button_left).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(account::isFinishing);
        Activity splash = AppHost.nextOf(account, com.cyvonor.doctor.activity.SplashActivity.class);
        Activity balance = mine(logIn(AppHost.next(splash), "13800000003"), R.id.rl_my_balance);
        balance.findViewById(R.id.rl_showhide).performClick();
        waitText(balance.findViewById(R.id.tv_avail_balance), "38.60");
        assertEquals("38.60", ((TextView) balance.findViewById(R.id.tv_pre_tax_income)).getText().toString());
    }

    /** Rule: a transfer needs an amount. */
    @Test
    public void transferNeedsAmount() throws Exception {
        Activity transfer = DrugsServicesTest.chatFunction(DrugsServicesTest.doctorChat(signIn()), "转账", TransferActivity.class);
        transfer.findViewById(R.id.withdraw_btn).performClick();
        assertTrue(dialogText().contains("请输入转账金额"));
    }

    /** The first view of the type under the view. */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * The main screen offers a red packet not yet taken, which is taken into the balance; a holiday red packet
     * card in a patient's chat is opened, taken into the balance, and then stays closed.
     */
    @Test
    public void holidayRedPacketTakenFromChat() throws Exception {
        Activity index = signIn();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_luckyMoney_number) != null);
        Dialog packetDialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(packetDialog.getWindow().getDecorView()).contains("问诊奖励红包|20元|"));
        packetDialog.findViewById(R.id.iv_dismiss).performClick();
        waitAnswered("updateLuckyMontyStatus");
        TabHost host = index.findViewById(android.R.id.tabhost);
        host.getTabWidget().getChildTabViewAt(1).performClick();
        AppHost.idle();
        AppHost.joinAsyncTasks(); // the tab sorts its conversations on a worker thread and lists them afresh; the patient writes after that
        V2TIMManager.getInstance().deliverIncomingMessage(
                V2TIMManager.getMessageManager().createTextMessage("林医生新年好"), "20000001", null);
        ListView conversations = index.findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> rows(conversations).contains("林医生新年好"));
        int row = 0;
        for (int i = 0; i < conversations.getAdapter().getCount(); i++) {
            if (texts(conversations.getAdapter().getView(i, null, conversations)).contains("林医生新年好")) row = i;
        }
        conversations.performItemClick(null, row, row);
        Activity chat = AppHost.next(index);
        // The empty conversation list on first opening asked for a restart (splash); that start is dropped.
        while (shadowOf(chat).getNextStartedActivity() != null) {
        }
        String packetJson = "{\"businessType\":\"doctorLuckyMoney\",\"title\":\"元旦红包\",\"content\":\"新年快乐\",\"giftPackageId\":\"G1\"}";
        V2TIMManager.getInstance().deliverIncomingMessage(V2TIMManager.getMessageManager()
                .createCustomMessage(new byte[0], "[红包]", packetJson.getBytes("utf-8")), "20000001", null);
        ListView msgs = chat.findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains("元旦红包"));
        View card = null;
        for (int i = 0; card == null && i < msgs.getAdapter().getCount(); i++) {
            card = find(msgs.getAdapter().getView(i, null, msgs), HolidayLuckyMoneyMsg.class);
        }
        card.performClick();
        AppHost.waitFor(() -> AppHost.dialog() != null && AppHost.dialog().isShowing() && AppHost.dialog().findViewById(R.id.ll_take) != null);
        AppHost.dialog().findViewById(R.id.ll_take).performClick();
        AppHost.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Activity packet = AppHost.next(chat);
        assertEquals(HolidayLuckyMoneyActivity.class, packet.getClass());
        assertTrue(texts(packet.getWindow().getDecorView()).contains("8.88"));
        packet.findViewById(R.id.ll_view_detail).performClick();
        Activity balance = AppHost.next(packet);
        assertEquals(BalanceActivity.class, balance.getClass());
        waitAnswered("getDoctorAccountBalance");
        balance.findViewById(R.id.rl_showhide).performClick();
        waitText(balance.findViewById(R.id.balance_tv), "385.68");
        // all he received: the seed's income, the red packet from the main screen and this one
        assertEquals("585.68", ((TextView) balance.findViewById(R.id.tv_total_income)).getText().toString());
        // Taken, the card opens the packet's detail at once, without the dialog to take it.
        card.performClick();
        AppHost.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null);
        assertEquals(HolidayLuckyMoneyActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A hospital typed in after another was picked is saved without the picked one's id; a morning alone
     * set as the workplace's hours shows as just that morning.
     */
    @Test
    public void typedHospitalAndMorningHoursSaved() throws Exception {
        Activity worktime = homeGrid(signIn(), "worktime");
        worktime.findViewById(R.id.tv_to_add_worktime).performClick();
        Activity place = AppHost.next(worktime);
        for (String name : new String[]{"城东社区医院", "城西新开诊所"}) {
            place.findViewById(R.id.rl_hospital).performClick();
            Activity search = AppHost.next(place);
            ((EditText) search.findViewById(R.id.search_edittext)).setText(name);
            ListView hospitals = search.findViewById(R.id.lv_hospital);
            AppHost.waitFor(() -> rows(hospitals).contains(name));
            hospitals.performItemClick(null, 0, 0);
            returnResult(place, search);
        }
        place.findViewById(R.id.rl_add_worktime).performClick();
        AppHost.waitFor(() -> "坐诊机构保存成功".equals(ShadowToast.getTextOfLatestToast()));
        String setting = DrugsServicesTest.page(System.getProperty("cyvonor.backend") + "/gateway/getDoctorWorkTimeSetting.action?doctorAccountNo=10000002");
        for (com.google.gson.JsonElement h : com.google.gson.JsonParser.parseString(setting).getAsJsonObject().getAsJsonArray("hospitals")) {
            if (h.toString().contains("城西新开诊所")) assertFalse(h.toString(), h.getAsJsonObject().has("hospitalId"));
        }
        returnResult(worktime, place);
        Activity workplace = AppHost.next(worktime);
        TextView title = workplace.findViewById(R.id.tv_hospital_name);
        AppHost.waitFor(() -> title.getText().toString().startsWith("城西新开诊所"));
        workplace.findViewById(R.id.rl_worktime).performClick();
        Activity hours = AppHost.next(workplace);
        hours.findViewById(R.id.rl_morening).performClick();
        Activity pick = AppHost.next(hours);
        pick.findViewById(R.id.rl_confirm).performClick();
        returnResult(hours, pick);
        hours.findViewById(R.id.tv_confirm).performClick();
        returnResult(workplace, hours);
        String shown = ((TextView) workplace.findViewById(R.id.tv_worktime)).getText().toString();
        assertTrue(shown, shown.startsWith("08:00~") && !shown.contains("null"));
    }

    /** A workplace's room renamed on its page and saved shows renamed when the page opens again, and is offered for the next edit. */
    @Test
    public void workplaceRoomRenamed() throws Exception {
        Activity worktime = homeGrid(signIn(), "worktime");
        worktime.findViewById(R.id.tv_to_add_worktime).performClick();
        Activity place = AppHost.next(worktime);
        place.findViewById(R.id.rl_hospital).performClick();
        Activity search = AppHost.next(place);
        ((EditText) search.findViewById(R.id.search_edittext)).setText("城东");
        ListView hospitals = search.findViewById(R.id.lv_hospital);
        AppHost.waitFor(() -> rows(hospitals).contains("城东社区医院"));
        hospitals.performItemClick(null, 0, 0);
        returnResult(place, search);
        place.findViewById(R.id.rl_add_worktime).performClick();
        AppHost.waitFor(() -> "坐诊机构保存成功".equals(ShadowToast.getTextOfLatestToast()));
        returnResult(worktime, place);
        Activity workplace = AppHost.next(worktime);
        AppHost.waitFor(() -> ((TextView) workplace.findViewById(R.id.tv_hospital_name)).getText().toString().startsWith("城东社区医院"));
        workplace.findViewById(R.id.rl_workplace).performClick();
        Activity room = AppHost.next(workplace);
        ((EditText) room.findViewById(R.id.et_content)).setText("5 诊室");
        room.findViewById(R.id.tv_conirm).performClick();
        returnResult(workplace, room);
        workplace.findViewById(R.id.rl_workplace).performClick();
        assertEquals("5 诊室", shadowOf(workplace).getNextStartedActivity().getStringExtra("content"));
        workplace.findViewById(R.id.rl_add_worktime).performClick();
        AppHost.waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
        Activity again = AppHost.start(workplace.getIntent());
        TextView roomName = again.findViewById(R.id.tv_room_name);
        AppHost.waitFor(() -> "5 诊室".equals(roomName.getText().toString()));
    }

    /** The week-grid schedule page: a clinic named and a morning picked is saved. */
    @Test
    public void clinicScheduleSaved() throws Exception {
        signIn();
        // nothing in the app opens this page today, so it is started directly
        Activity add = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), com.cyvonor.doctor.activity.WorkTimeAddV2Activity.class));
        ((EditText) add.findViewById(R.id.et_hospital_name)).setText("城西新开诊所");
        GridView week = add.findViewById(R.id.lv_worktime);
        // Monday morning: row 1, column 1 of the three-column grid
        week.getAdapter().getView(4, null, week).findViewById(R.id.iv_check).performClick();
        AppHost.idle();
        add.findViewById(R.id.rl_add_worktime).performClick();
        AppHost.waitFor(() -> sent("updateDoctorWorktimeSetting") == 1 && add.isFinishing());
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        String saved = DrugsServicesTest.page(System.getProperty("cyvonor.backend") + "/gateway/getDoctorWorktimeSettingList.action?doctorAccountNo=10000002");
        // Monday morning is week 2, ampm 1
        assertTrue(saved, saved.contains("城西新开诊所") && saved.contains("{\\\"week\\\":2,\\\"ampm\\\":1,\\\"work\\\":1}"));
    }
}
