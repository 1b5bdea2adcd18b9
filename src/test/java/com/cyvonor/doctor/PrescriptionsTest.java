package com.cyvonor.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.PrescribeXYActivity;
import com.cyvonor.doctor.activity.PrescribeAdjustZYV2Activity;
import com.cyvonor.doctor.activity.PrescriptionAddActivity;
import com.cyvonor.doctor.activity.PrescriptionPreviewActivity;
import com.cyvonor.doctor.activity.PrescriptionFinishedActivity;
import com.cyvonor.doctor.activity.CommonPrescriptionListActivity;
import com.cyvonor.doctor.activity.PrescribeCommonDetailActivity;
import com.cyvonor.doctor.activity.DoctorAuditDraftListActivity;
import com.cyvonor.doctor.activity.PrescriptionHistoryActivity;
import com.cyvonor.doctor.activity.PrescribeHistoryDetailActivity;
import com.cyvonor.doctor.activity.PrescribeSetingActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.DiscoverFragmentItemBean;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrescriptionsTest {
    @org.junit.After
    public void closeScreens() {
        AppHost.closeAll();
    }


    /** Taps the home grid item with the given key. */
    private static void homeGrid(Activity index, String key) {
        GridView grid = index.findViewById(R.id.gridview_center);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (key.equals(((DiscoverFragmentItemBean) grid.getAdapter().getItem(i)).getItemValue())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) b.append(((DiscoverFragmentItemBean) grid.getAdapter().getItem(i)).getItemValue()).append(',');
        throw new AssertionError("no grid item " + key + " in " + b);
    }

    /** Mine → 处方记录, on the tab the menu item opens. */
    private static Activity historyTab(Activity index, int menu) throws Exception {
        tab(index, "account");
        index.findViewById(R.id.prescription_rl).performClick();
        Activity history = next(index, PrescriptionHistoryActivity.class);
        history.findViewById(menu).performClick();
        return history;
    }

    /** Sends the previewed prescription as 代客支付 (the doctor pays): its order screen. */
    private static Activity paidByDoctor(Activity preview) throws Exception {
        preview.findViewById(R.id.rl_prescription_send).performClick();
        AppHost.waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        pick(preview, "代客支付");
        return next(preview, com.cyvonor.doctor.activity.PrescriptionOrderDetailActivity.class);
    }

    /** Opens the picker the activity started, taps the option with the label, hands the answer back. */
    private static void pick(Activity from, String label) throws Exception {
        Intent started = shadowOf(from).getNextStartedActivity();
        Activity picker = AppHost.start(parcelled(started));
        android.widget.AbsListView lv = picker.findViewById(R.id.listview) != null ? picker.findViewById(R.id.listview) : picker.findViewById(R.id.gridview_center);
        if (lv == null) lv = picker.findViewById(R.id.gridView1);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (text(row).contains(label)) {
                lv.performItemClick(row, i, i);
                shadowOf(from).receiveResult(started, shadowOf(picker).getResultCode(), parcelled(shadowOf(picker).getResultIntent()));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i))).append('|');
        return b.toString();
    }

    /** Opens the screen the activity started for a result, lets the step act on it, hands its result back. */
    private static Activity forResult(Activity from, Step step) throws Exception {
        Intent started = shadowOf(from).getNextStartedActivity();
        Activity opened = AppHost.start(parcelled(started));
        step.on(opened);
        AppHost.waitFor(opened::isFinishing);
        shadowOf(from).receiveResult(started, shadowOf(opened).getResultCode(), parcelled(shadowOf(opened).getResultIntent()));
        AppHost.idle();
        return opened;
    }

    /** The intent as the receiving screen gets it on a device: extras written to a parcel and read back. */
    private static Intent parcelled(Intent intent) {
        if (intent == null) return null;
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    interface Step {
        void on(Activity a) throws Exception;
    }

    /** A read action of the backend stand-in, as the app would post it. */
    private static String read(String action, String query) throws Exception {
        java.net.URL url = new java.net.URL(System.getProperty("cyvonor.backend") + "/gateway/" + action + ".action?" + query);
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Waits until the app starts the named screen (skipping others it started meanwhile) and starts it. */
    private static Activity next(Activity from, Class<?> screen) throws Exception {
        AppHost.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).peekNextStartedActivity()) != null && !i.getComponent().getClassName().equals(screen.getName())) {
                shadowOf(from).getNextStartedActivity();
            }
            return i != null;
        });
        return AppHost.start(parcelled(shadowOf(from).getNextStartedActivity()));
    }

    private static boolean shows(ListView lv, String label) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (text(lv.getAdapter().getView(i, null, lv)).contains(label)) return true;
        return false;
    }

    /** On the drug screen: searches the drug by name, taps + on its row, then done. */
    private static void addDrug(Activity drugs, String name) throws Exception {
        EditText search = drugs.findViewById(R.id.search_edittext);
        search.requestFocus();
        search.setText(name);
        ListView found = ((PullToRefreshListView) drugs.findViewById(R.id.lv_cy_drug)).getRefreshableView();
        AppHost.waitFor(() -> shows(found, name));
        row(found, name).findViewById(R.id.plus_iv).performClick();
        drugs.findViewById(R.id.done_btn).performClick();
    }

    private static int position(android.widget.AdapterView<?> list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text(list.getAdapter().getView(i, null, list)).contains(label)) return i;
        }
        return -1;
    }

    /** The row of the list showing the text. */
    private static View row(ListView lv, String label) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (text(row).contains(label)) return row;
        }
        throw new AssertionError("no row " + label);
    }

    /** From the home grid: western/patent drugs, 逍遥丸 picked on the drug screen, patient and diagnosis typed in; confirmed, the preview screen. */
    private static Activity writeWesternPrescription(Activity index) throws Exception {
        Activity add = westernForm(index);
        add.findViewById(R.id.rl_prescription_confirm).performClick();
        return next(add, PrescriptionPreviewActivity.class);
    }

    /** The western form with its drug and the 九折 discount picked, confirmed to the preview. */
    private static Activity discountedPreview(Activity index) throws Exception {
        Activity add = westernForm(index);
        AppHost.waitFor(() -> "药费合计：18.5元".equals(((TextView) add.findViewById(R.id.tv_total_price)).getText().toString()));
        while (shadowOf(add).getNextStartedActivity() != null) {
            // the main screen the start left for later
        }
        add.findViewById(R.id.rl_discount).findViewById(R.id.tv_discount).performClick();
        pick(add, "九折");
        add.findViewById(R.id.rl_prescription_confirm).performClick();
        return next(add, PrescriptionPreviewActivity.class);
    }

    /** The home's 开处方 → 西药及中成药: the empty form. */
    private static Activity emptyWesternForm(Activity index) throws Exception {
        homeGrid(index, "addPrescription");
        pick(index, "西药及中成药");
        return next(index, PrescriptionAddActivity.class);
    }

    private static Activity westernForm(Activity index) throws Exception {
        Activity add = emptyWesternForm(index);
        add.findViewById(R.id.rl_drug_add).performClick();
        forResult(add, drugs -> {
            assertEquals(PrescribeXYActivity.class, drugs.getClass());
            addDrug(drugs, "逍遥丸");
        });
        ((EditText) add.findViewById(R.id.ev_fullname)).setText("张三");
        add.findViewById(R.id.btn_sex).performClick();
        pick(add, "男");
        ((EditText) add.findViewById(R.id.et_age)).setText("40");
        add.findViewById(R.id.tv_diagnosis).performClick();
        forResult(add, diag -> {
            ((EditText) diag.findViewById(R.id.et_search)).setText("慢性胃炎");
            diag.findViewById(R.id.tv_opt_confirm).performClick();
        });
        return add;
    }

    /**
     * A western-medicine prescription from the home grid reaches the preview with its drug, patient and price: 18.5 × 1,
     * less 1.85 for the 九折 discount of the prescribing settings, and 20 of service fee, both offered on the form;
     * sent, it is stored at the price the preview confirmed.
     */
    @Test
    public void westernPrescriptionReachesPreview() throws Exception {
        Activity add = westernForm(AppHost.signIn());
        TextView price = add.findViewById(R.id.tv_total_price);
        AppHost.waitFor(() -> BackendStandIn.answered().contains("calPrescription") && "药费合计：18.5元".equals(price.getText().toString()));
        assertTrue(add.findViewById(R.id.rl_inquiry_fee).isShown() && add.findViewById(R.id.rl_discount).isShown());
        while (shadowOf(add).getNextStartedActivity() != null) {
            // the main screen the start left for later
        }
        add.findViewById(R.id.rl_discount).findViewById(R.id.tv_discount).performClick();
        pick(add, "九折");
        assertEquals("药费合计：16.65元", price.getText().toString());
        add.findViewById(R.id.rl_prescription_confirm).performClick();
        Activity preview = next(add, PrescriptionPreviewActivity.class);
        String shown = text(preview.getWindow().getDecorView());
        assertTrue(shown, shown.contains("共计1种药") && shown.contains("张三 男 40岁") && shown.contains("慢性胃炎") && shown.contains("|16.65元|") && shown.contains("|36.65元|"));
        GridView drugs = preview.findViewById(R.id.gv_drugs);
        assertTrue(text(drugs.getAdapter().getView(0, null, drugs)).contains("逍遥丸"));
        preview.findViewById(R.id.rl_weixin_send).performClick();
        AppHost.waitFor(() -> BackendStandIn.answered().contains("addPrescriptionV2"));
        String filed = read("getDoctorPatientPrescriptionDetail", "drugType=ZCY&notSendPreNotify=1");
        assertTrue(filed, filed.contains("\"totalPrice\":\"36.65\""));
    }

    /** Rule: the form tells how many days the drug lasts (逍遥丸: 200 pills, 8 twice a day; 六味地黄胶囊 0.3g*20粒: 20, 2 twice a day); a quantity beyond its stock (120) is warned about on confirming. */
    @Test
    public void drugBeyondStockIsWarned() throws Exception {
        Activity add = westernForm(AppHost.signIn());
        GridView drugs = add.findViewById(R.id.gv_drugs);
        while (shadowOf(add).getNextStartedActivity() != null) {
            // the main screen the start left for later
        }
        drugs.getAdapter().getView(0, null, drugs).findViewById(R.id.rl_taketimes).performClick();
        AppHost.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        pick(add, "一日2次");
        AppHost.waitFor(() -> text(drugs.getAdapter().getView(0, null, drugs)).contains("可服用12天"));
        add.findViewById(R.id.rl_drug_add).performClick();
        forResult(add, more -> addDrug(more, "六味地黄胶囊"));
        int at = position(drugs, "六味地黄胶囊");
        drugs.getAdapter().getView(at, null, drugs).findViewById(R.id.rl_taketimes).performClick();
        AppHost.waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        pick(add, "一日2次");
        AppHost.waitFor(() -> text(drugs.getAdapter().getView(at, null, drugs)).contains("可服用5天"));
        ((EditText) drugs.getAdapter().getView(0, null, drugs).findViewById(R.id.et_drug_item_qty)).setText("121");
        AppHost.idle();
        add.findViewById(R.id.rl_prescription_confirm).performClick();
        AppHost.waitFor(() -> AppHost.dialog() != null && text(AppHost.dialog().getWindow().getDecorView()).contains("逍遥丸 库存不足"));
    }

    /**
     * Sending from the preview to an app patient files the prescription and opens the finished screen;
     * the history lists it with its patient and drug type, and it opens with its drug and prices that add up (九折: 16.65 + 20 = 36.65).
     */
    @Test
    public void previewSendsToAppPatient() throws Exception {
        Activity index = AppHost.signIn();
        Activity preview = discountedPreview(index);
        preview.findViewById(R.id.rl_prescription_send).performClick();
        AppHost.waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        pick(preview, "APP患者");
        forResult(preview, patients -> {
            ListView lv = ((PullToRefreshListView) patients.findViewById(R.id.lv_patient)).getRefreshableView();
            AppHost.waitFor(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
            int at = lv.getHeaderViewsCount();
            while (!text(lv.getAdapter().getView(at, null, lv)).contains("王晓明")) at++;
            lv.performItemClick(lv.getAdapter().getView(at, null, lv), at, at);
            AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        });
        Activity finished = next(preview, PrescriptionFinishedActivity.class);
        assertTrue(((TextView) finished.findViewById(R.id.tv_handle_time)).getText().toString().startsWith("提交时间："));
        String filed = read("getDoctorPatientPrescriptionDetail", "drugType=ZCY&patientAccountNo=20000001");
        assertTrue(filed, filed.contains("D2001"));
        Activity history = historyTab(index, R.id.rl_menu2);
        ListView lv = ((PullToRefreshListView) history.findViewById(R.id.listview)).getRefreshableView();
        AppHost.waitFor(() -> position(lv, "张三") >= 0);
        int at = position(lv, "张三");
        assertTrue(text(row(lv, "张三")), text(row(lv, "张三")).contains("西药及中成药：逍遥丸"));
        lv.performItemClick(lv.getAdapter().getView(at, null, lv), at, at);
        Activity detail = next(history, PrescribeHistoryDetailActivity.class);
        AppHost.waitFor(() -> text(detail.getWindow().getDecorView()).contains("逍遥丸"));
        AppHost.waitFor(() -> "16.65元|20元|36.65元".equals(((TextView) detail.findViewById(R.id.tv_drugprice)).getText() + "|"
                + ((TextView) detail.findViewById(R.id.tv_inquiry_fee)).getText() + "|" + ((TextView) detail.findViewById(R.id.tv_totalprice)).getText()));
    }

    /** A doctor whose record has no signature picture signs on the app's signing screen when he sends; his record keeps the picture and the sending goes on. */
    @Test
    public void unsignedDoctorSignsOnSending() throws Exception {
        Activity index = AppHost.signIn();
        doctorAccount("doctorSignPic", "");
        Activity preview = writeWesternPrescription(index);
        preview.findViewById(R.id.rl_prescription_send).performClick();
        AppHost.waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
        forResult(preview, sign -> {
            assertEquals(com.cyvonor.doctor.activity.SignatureActivity.class, sign.getClass());
            if (sign.findViewById(R.id.btn_edit_sign).isShown()) sign.findViewById(R.id.btn_edit_sign).performClick();
            View pad = sign.findViewById(R.id.signature_pad);
            for (int stroke = 0, t = 0; stroke < 6; stroke++) {
                for (int i = 0; i <= 40; i++, t += 16) {
                    int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == 40 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
                    pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, t, action, 20 + i * pad.getWidth() / 48f, (stroke + 1) * pad.getHeight() / 8f + (i % 4) * 12, 0));
                }
            }
            sign.findViewById(R.id.save_button).performClick();
        });
        assertTrue(read("getDoctorInfoV3", "fromAccountNo=10000002").contains("\"doctorSignPic\":\"/"));
        pick(preview, "APP患者"); // signed, the sending goes on to the patient's choice
    }

    /** From the home grid: herbal pieces, 黄芪 searched and weighed (grams) on the herb screen, patient and diagnosis typed in, the last advice offered; confirmed. */
    private static Activity herbalForm(Activity index, String grams) throws Exception {
        homeGrid(index, "addPrescription");
        pick(index, "中药饮片");
        Activity add = next(index, PrescriptionAddActivity.class);
        add.findViewById(R.id.rl_drug_add).performClick();
        forResult(add, herbs -> {
            assertEquals(PrescribeAdjustZYV2Activity.class, herbs.getClass());
            for (String[] herb : new String[][]{{"黄芪", grams}}) {
                ((EditText) herbs.findViewById(R.id.search_edittext)).setText(herb[0]);
                android.widget.AdapterView<?> found = herbs.findViewById(R.id.h_listview);
                AppHost.waitFor(() -> position(found, herb[0]) >= 0);
                int at = position(found, herb[0]);
                found.performItemClick(found.getAdapter().getView(at, null, found), at, at);
                ((EditText) herbs.findViewById(R.id.amount_et)).setText(herb[1]);
                herbs.findViewById(R.id.add).performClick();
            }
            herbs.findViewById(R.id.save).performClick();
        });
        ((EditText) add.findViewById(R.id.ev_fullname)).setText("李四");
        add.findViewById(R.id.btn_sex).performClick();
        pick(add, "女");
        ((EditText) add.findViewById(R.id.et_age)).setText("35");
        add.findViewById(R.id.tv_diagnosis).performClick();
        forResult(add, diag -> {
            ((EditText) diag.findViewById(R.id.et_search)).setText("气血两虚");
            diag.findViewById(R.id.tv_opt_confirm).performClick();
        });
        add.findViewById(R.id.tv_doctor_advice).performClick();
        forResult(add, advice -> { // the advice of the doctor's last prescription is offered
            AppHost.waitFor(() -> "清淡饮食,睡前忌饮浓茶".equals(((TextView) advice.findViewById(R.id.tv_latest_advice)).getText().toString()));
            advice.findViewById(R.id.toback).performClick();
        });
        add.findViewById(R.id.rl_prescription_confirm).performClick();
        return add;
    }

    /** An herbal prescription: a herb searched and weighed on the herb screen, 7 doses, to the preview with its price (0.12 × 15g × 7). */
    @Test
    public void herbalPrescriptionReachesPreview() throws Exception {
        Activity preview = next(herbalForm(AppHost.signIn(), "15"), PrescriptionPreviewActivity.class);
        String shown = text(preview.getWindow().getDecorView());
        assertTrue(shown, shown.contains("共计1味药，每剂1.8元") && shown.contains("李四 女 35岁") && shown.contains("7剂") && shown.contains("|12.6元|"));
        GridView herbs = preview.findViewById(R.id.gv_drugs);
        assertTrue(text(herbs.getAdapter().getView(0, null, herbs)).contains("黄芪"));
    }

    /**
     * WeChat: the prescription is filed without a patient notice and handed to the WeChat SDK;
     * with no WeChat on the device nothing comes back, so the preview stays open.
     */
    @Test
    public void previewSendsByWeChat() throws Exception {
        Activity preview = writeWesternPrescription(AppHost.signIn());
        preview.findViewById(R.id.rl_weixin_send).performClick();
        AppHost.waitFor(() -> BackendStandIn.answered().contains("addPrescriptionV2"));
        AppHost.idle();
        String filed = read("getDoctorPatientPrescriptionDetail", "drugType=ZCY&notSendPreNotify=1");
        assertTrue(filed, filed.contains("D2001") && filed.contains("\"fullName\":\"张三\""));
        assertTrue(!preview.isFinishing());
    }

    /** Shows the tab with the tag on the main screen. */
    private static void tab(Activity index, String tag) {
        ((android.widget.TabHost) index.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
        AppHost.idle();
    }

    private static int rows(ListView lv) {
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The Mine tab lists the doctor's common prescriptions; one saved there is listed and opens with its drug. */
    @Test
    public void commonPrescriptionsListed() throws Exception {
        Activity index = AppHost.signIn();
        tab(index, "account");
        index.findViewById(R.id.rl_common_pre).performClick();
        Activity list = next(index, CommonPrescriptionListActivity.class);
        ListView lv = list.findViewById(R.id.lv_prescription);
        AppHost.waitFor(() -> rows(lv) > 0);
        assertTrue(text(row(lv, "归脾汤加减")).contains("中药饮片"));
        assertTrue(text(row(lv, "疏肝常用")).contains("西药及中成药"));
        list.findViewById(R.id.rl_new).performClick();
        pick(list, "西药及中成药");
        forResult(list, drugs -> {
            addDrug(drugs, "逍遥丸");
            ((EditText) AppHost.dialog().findViewById(R.id.et_input)).setText("逍遥常用");
            AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        });
        AppHost.waitFor(() -> position(lv, "逍遥常用") >= 0);
        lv.performItemClick(row(lv, "逍遥常用"), position(lv, "逍遥常用"), 0);
        Activity detail = next(list, PrescribeCommonDetailActivity.class);
        ListView drugs = detail.findViewById(R.id.listView);
        AppHost.waitFor(() -> drugs.getAdapter() != null && position(drugs, "逍遥丸") >= 0);
    }

    /** PrescribeCommonListActivity (started directly, as nothing in the app starts it): a common prescription added as 丸散膏丹胶囊 is saved as pills (processing way 3). */
    @Test
    public void pillCommonPrescriptionSavedAsPills() throws Exception {
        AppHost.signIn();
        Activity list = AppHost.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.cyvonor.doctor.activity.PrescribeCommonListActivity.class));
        list.findViewById(R.id.detail_tv).performClick();
        pick(list, "丸散膏丹胶囊");
        Activity herbs = next(list, PrescribeAdjustZYV2Activity.class);
        ((EditText) herbs.findViewById(R.id.search_edittext)).setText("黄芪");
        android.widget.AdapterView<?> found = herbs.findViewById(R.id.h_listview);
        AppHost.waitFor(() -> position(found, "黄芪") >= 0);
        found.performItemClick(found.getAdapter().getView(position(found, "黄芪"), null, found), position(found, "黄芪"), 0);
        ((EditText) herbs.findViewById(R.id.amount_et)).setText("10");
        herbs.findViewById(R.id.add).performClick();
        herbs.findViewById(R.id.save).performClick();
        ((EditText) AppHost.dialog().findViewById(R.id.et_input)).setText("丸药常用");
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> BackendStandIn.answered().contains("addCommonPrescription"));
        String saved = read("getDoctorPrescriptions", "doctorAccountNo=10000002");
        assertTrue(saved, saved.contains("\"processingWay\":\"3\""));
    }

    /** The chat tab's chip leads to the assistant's draft awaiting review; it opens in the preview with its patient, diagnosis, drug and price (18.5 × 2); rejected, it is listed so. */
    @Test
    public void auditDraftOpensInPreview() throws Exception {
        Activity index = AppHost.signIn();
        tab(index, "conversationList");
        AppHost.waitFor(() -> index.findViewById(R.id.rl_audit_draft).getVisibility() == View.VISIBLE);
        index.findViewById(R.id.rl_audit_draft).performClick();
        Activity drafts = next(index, DoctorAuditDraftListActivity.class);
        ListView lv = drafts.findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> rows(lv) > 0);
        assertTrue(text(row(lv, "王晓明")).contains("待审核"));
        lv.performItemClick(row(lv, "王晓明"), 0, 0);
        Activity preview = next(drafts, PrescriptionPreviewActivity.class);
        String shown = text(preview.getWindow().getDecorView());
        assertTrue(shown, shown.contains("王晓明 男 46岁") && shown.contains("肝郁脾虚") && shown.contains("确认并发送给患者") && shown.contains("|37.0元|"));
        GridView drugs = preview.findViewById(R.id.gv_drugs);
        assertTrue(text(drugs.getAdapter().getView(0, null, drugs)).contains("逍遥丸"));
        preview.findViewById(R.id.rl_audit_draft).performClick();
        AppHost.waitFor(() -> BackendStandIn.answered().contains("doctorRejectAuditDraft") && AppHost.dialog() != null && AppHost.dialog().findViewById(R.id.rl_confirm_btn) != null);
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        assertTrue(preview.isFinishing());
        index.findViewById(R.id.rl_audit_draft).performClick();
        ListView again = next(index, DoctorAuditDraftListActivity.class).findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> rows(again) > 0 && text(row(again, "王晓明")).contains("已驳回"));
    }

    /** The Mine tab's history shows the orders and, on its prescription tab, the prescriptions sent; its search finds by name. */
    @Test
    public void prescriptionHistoryListed() throws Exception {
        Activity index = AppHost.signIn();
        Activity history = historyTab(index, R.id.rl_menu2);
        ListView lv = ((PullToRefreshListView) history.findViewById(R.id.listview)).getRefreshableView();
        AppHost.waitFor(() -> rows(lv) > 0);
        String row = text(row(lv, "李芳"));
        assertTrue(row, row.contains("中药饮片：7剂") && row.contains("¥86.40") && row.contains("已发货"));
        // a search by a name no prescription has lists none
        history.findViewById(R.id.rl_search).performClick();
        Activity search = next(history, com.cyvonor.doctor.activity.PrescriptionSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_edittext)).setText("韩雪");
        AppHost.waitFor(() -> search.findViewById(R.id.empty_rl).getVisibility() == View.VISIBLE);
    }

    /** A prescribing default (the discount) changed in the settings is still changed when they open again; the fee picker has options. */
    @Test
    public void prescribeSettingChangesDiscount() throws Exception {
        Activity index = AppHost.signIn();
        homeGrid(index, "serviceSetting");
        Activity service = next(index, com.cyvonor.doctor.activity.ServiceSetingActivity.class);
        service.findViewById(R.id.rl_prescribe).performClick();
        Activity setting = next(service, PrescribeSetingActivity.class);
        ListView lv = setting.findViewById(R.id.lv_list);
        AppHost.waitFor(() -> rows(lv) > 0);
        lv.performItemClick(row(lv, "默认减免"), 0, 0);
        pick(setting, "九折");
        AppHost.waitFor(() -> BackendStandIn.answered().contains("updatePrescribeSetting") && text(row(lv, "默认减免")).contains("九折"));
        service.findViewById(R.id.rl_prescribe).performClick();
        Activity again = next(service, PrescribeSetingActivity.class);
        ListView lv2 = again.findViewById(R.id.lv_list);
        AppHost.waitFor(() -> rows(lv2) > 0);
        assertTrue(text(row(lv2, "默认减免")).contains("九折"));
        lv2.performItemClick(row(lv2, "医事服务费"), 1, 1);
        assertEquals(4, shadowOf(again).getNextStartedActivity().getStringArrayListExtra("servivceFeeList").size());
    }

    /** Sets a field of the seed doctor's account in the backend stand-in. */
    private static void doctorAccount(String field, String value) throws Exception {
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(
                System.getProperty("cyvonor.backend") + "/gateway/updateDoctorInfo.action").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("doctorAccountNo=10000002&" + field + "=" + value).getBytes());
        post.getInputStream().close();
    }

    /**
     * A clinic's purchase order (home grid 'privateClinic'), paid by the doctor, is filed (listed on the history's 采购 tab) and opens the order screen;
     * with a new delivery address (kept in the doctor's address list) it goes to the pay screen at its price
     * (18.5 + 8 delivery, no service fee, no original price as nothing was discounted), where each way of paying is handed to its SDK and the order stays unpaid.
     */
    @Test
    public void purchaseOrderPaidByDoctor() throws Exception {
        Activity index = AppHost.signIn();
        // The account is a clinic's on the server; Home shows the purchase entry once it reloads the profile.
        doctorAccount("privateClinic", "1");
        int loads = (int) BackendStandIn.answered().stream().filter("getDoctorInfoV3"::equals).count();
        tab(index, "account");
        tab(index, "appointment");
        AppHost.waitFor(() -> BackendStandIn.answered().stream().filter("getDoctorInfoV3"::equals).count() > loads);
        tab(index, "account");
        tab(index, "appointment");
        AppHost.waitFor(() -> {
            GridView grid = index.findViewById(R.id.gridview_center);
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if ("privateClinic".equals(((DiscoverFragmentItemBean) grid.getAdapter().getItem(i)).getItemValue())) return true;
            }
            return false;
        });
        homeGrid(index, "privateClinic");
        pick(index, "西药及中成药");
        Activity add = next(index, PrescriptionAddActivity.class);
        forResult(add, drugs -> addDrug(drugs, "逍遥丸"));
        add.findViewById(R.id.rl_prescription_confirm).performClick();
        Activity preview = next(add, PrescriptionPreviewActivity.class);
        Activity order = paidByDoctor(preview);
        assertTrue(text(order.getWindow().getDecorView()).contains("采购支付"));
        // nothing was discounted: the total (18.5 + 8 delivery) has no struck-through original price under it
        AppHost.waitFor(() -> "26.5元".equals(((TextView) order.findViewById(R.id.tv_total_price)).getText().toString()));
        assertEquals(View.GONE, order.findViewById(R.id.tv_orignal_total_price).getVisibility());
        String filed = read("getDoctorPatientPrescriptionDetail", "prescriptionId=" + order.getIntent().getStringExtra("prescriptionId"));
        assertTrue(filed, filed.contains("\"addByPatient\":\"3\"") && filed.contains("\"privateClinic\":\"2\"") && filed.contains("D2001"));
        // Mine → 处方记录 → 采购 lists it
        Activity history = historyTab(index, R.id.rl_menu4);
        ListView lv = ((PullToRefreshListView) history.findViewById(R.id.listview)).getRefreshableView();
        AppHost.waitFor(() -> rows(lv) > 0);
        assertTrue(text(row(lv, "西药及中成药")).contains("¥18.50|"));
        order.findViewById(R.id.rl_address_info).performClick();
        forResult(order, addresses -> {
            addresses.findViewById(R.id.rl_add_address).performClick();
            forResult(addresses, newAddress -> {
                ((TextView) newAddress.findViewById(R.id.et_contact_name)).setText("林医生");
                ((TextView) newAddress.findViewById(R.id.et_contact_mobile)).setText("13800000002");
                ((TextView) newAddress.findViewById(R.id.et_address)).setText("文三路 100 号");
                AppHost.waitFor(() -> {
                    newAddress.findViewById(R.id.tv_address).performClick();
                    return shadowOf(newAddress).peekNextStartedActivity() != null;
                });
                forResult(newAddress, region -> region.findViewById(R.id.btn_confirm).performClick());
                newAddress.findViewById(R.id.tv_save).performClick();
            });
        });
        assertTrue(read("getDoctorAddresses", "").contains("文三路 100 号"));
        order.findViewById(R.id.rl_goto_pay).performClick();
        Activity pay = next(order, com.cyvonor.doctor.activity.PrescriptionOrderPayActivity.class);
        AppHost.waitFor(() -> BackendStandIn.answered().contains("getPaymentDetail"));
        AppHost.idle();
        assertEquals("26.5元", ((TextView) pay.findViewById(R.id.tv_need_pay_price)).getText().toString());
        // WeChat (the default) is handed its prepay request; there is no WeChat here, so nothing comes back
        pay.findViewById(R.id.rl_bottom_menu).performClick();
        AppHost.waitFor(() -> BackendStandIn.answered().contains("pay"));
        AppHost.idle();
        assertTrue(!"支付失败,请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // Alipay is handed its order string and answers cancelled: the order is still to pay
        pay.findViewById(R.id.iv_alipay_select).performClick();
        pay.findViewById(R.id.rl_bottom_menu).performClick();
        AppHost.waitFor(() -> AppHost.dialog() != null && text(AppHost.dialog().getWindow().getDecorView()).contains("支付失败"));
        assertTrue(read("getPaymentDetail", "orderNo=" + pay.getIntent().getStringExtra("orderNo")).contains("\"needPayPrice\":26.5"));
    }

    /**
     * A prescription with a service fee and the 九折 discount, sent by 代客支付, opens the order screen at what its pay screen asks:
     * 16.65 of drugs, the 20 fee once, 8 delivery; struck through, the same before the discount (18.5 + 20 + 8).
     */
    @Test
    public void doctorPaidOrderCountsFeeOnce() throws Exception {
        Activity order = paidByDoctor(discountedPreview(AppHost.signIn()));
        AppHost.waitFor(() -> "16.65元|20.0元|44.65元".equals(((TextView) order.findViewById(R.id.tv_drug_rice)).getText() + "|"
                + ((TextView) order.findViewById(R.id.tv_inquiry_fee)).getText() + "|" + ((TextView) order.findViewById(R.id.tv_total_price)).getText()));
        assertEquals("原价46.5元", ((TextView) order.findViewById(R.id.tv_orignal_total_price)).getText().toString());
    }

    /** The prescription form's required fields: patient name first (toast), then the diagnosis (dialog). */
    @Test
    public void prescriptionNeedsPatientAndDiagnosis() throws Exception {
        Activity add = emptyWesternForm(AppHost.signIn());
        add.findViewById(R.id.rl_prescription_confirm).performClick();
        assertEquals("请输入患者姓名", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.ev_fullname)).setText("张三");
        add.findViewById(R.id.btn_sex).performClick();
        pick(add, "男");
        ((EditText) add.findViewById(R.id.et_age)).setText("40");
        add.findViewById(R.id.rl_prescription_confirm).performClick();
        assertTrue(text(AppHost.dialog().getWindow().getDecorView()).contains("请选择诊断病名"));
    }

    /** Done on the empty diagnosis search adds no blank diagnosis: the one typed next is the only one chosen. */
    @Test
    public void blankDoneAddsNoDiagnosis() throws Exception {
        Activity add = emptyWesternForm(AppHost.signIn());
        add.findViewById(R.id.tv_diagnosis).performClick();
        forResult(add, diagnosis -> {
            EditText search = diagnosis.findViewById(R.id.et_search);
            search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            search.setText("感冒");
            search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
            assertEquals(1, ((ListView) diagnosis.findViewById(R.id.diagnose_lv)).getAdapter().getCount());
            diagnosis.findViewById(R.id.tv_opt_confirm).performClick();
        });
        assertEquals("感冒", ((TextView) add.findViewById(R.id.tv_diagnosis)).getText().toString());
    }

    /** A diagnosis search cancelled while its reply is on the way leaves the result list empty. */
    @Test
    public void cancelledDiagnosisSearchStaysEmpty() throws Exception {
        Activity add = emptyWesternForm(AppHost.signIn());
        add.findViewById(R.id.tv_diagnosis).performClick();
        Activity diagnosis = next(add, com.cyvonor.doctor.activity.DoctorDiagnosisActivity.class);
        diagnosis.findViewById(R.id.tv_to_sort).performClick();
        Activity diseases = next(diagnosis, com.cyvonor.doctor.activity.DoctorDiseaseListActivity.class);
        diseases.findViewById(R.id.tv_add).performClick();
        Activity adding = next(diseases, com.cyvonor.doctor.activity.DoctorDiagnosisAddActivity.class);
        long before = BackendStandIn.answered().stream().filter("searchDiseaseByDeparmentV2"::equals).count();
        ((EditText) adding.findViewById(R.id.et_search)).setText("感冒");
        AppHost.idle();
        adding.findViewById(R.id.tv_cancel_search).performClick();
        long end = System.currentTimeMillis() + 15000;
        while (BackendStandIn.answered().stream().filter("searchDiseaseByDeparmentV2"::equals).count() == before) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(500);
        AppHost.idle();
        assertEquals(0, ((ListView) adding.findViewById(R.id.listView2)).getAdapter().getCount());
    }

    /** Rule: a herb weighed beyond the pharmacy's stock (黄芪: 5000g) is refused on confirming. */
    @Test
    public void herbBeyondStockIsRefused() throws Exception {
        herbalForm(AppHost.signIn(), "99999");
        AppHost.waitFor(() -> AppHost.dialog() != null && text(AppHost.dialog().getWindow().getDecorView()).contains("黄芪 已售罄，请调整用药方案。"));
    }

    /** The herb screen keeps an empty prescription from going back. */
    @Test
    public void herbScreenNeedsAHerb() throws Exception {
        Activity herbs = herbScreen();
        herbs.findViewById(R.id.save).performClick();
        assertEquals("请添加至少一味药", ShadowToast.getTextOfLatestToast());
        assertTrue(!herbs.isFinishing());
    }

    /** A new herbal prescription's herb screen, from the home grid. */
    private static Activity herbScreen() throws Exception {
        Activity index = AppHost.signIn();
        homeGrid(index, "addPrescription");
        pick(index, "中药饮片");
        Activity add = next(index, PrescriptionAddActivity.class);
        add.findViewById(R.id.rl_drug_add).performClick();
        return next(add, PrescribeAdjustZYV2Activity.class);
    }

    /** The herb screen's 调用, on its common tab: 调用所选处方 with nothing chosen asks for a choice and keeps the screen. */
    @Test
    public void herbCallCommonAsksForAChoice() throws Exception {
        Activity herbs = herbScreen();
        herbs.findViewById(R.id.rl_diaoyong).performClick();
        Activity call = next(herbs, com.cyvonor.doctor.activity.PrescribeZYV2Activity.class);
        call.findViewById(R.id.rl_menu3).performClick();
        call.findViewById(R.id.rl_call_common).performClick();
        assertTrue(text(AppHost.dialog().getWindow().getDecorView()).contains("请选中要调用的常用方"));
        assertTrue(!call.isFinishing());
    }

    /** The western form's draft list: a pull-up before its first page arrives, and one past its last page, both end. */
    @Test
    public void draftListPullUpsEnd() throws Exception {
        Activity add = emptyWesternForm(AppHost.signIn());
        add.findViewById(R.id.rl_call_draft_pre).performClick();
        Activity list = next(add, com.cyvonor.doctor.activity.PrescribeZYActivity.class);
        PullToRefreshListView drafts = list.findViewById(R.id.lv_draft);
        list.findViewById(R.id.rl_menu2).performClick();
        assertTrue(drafts.performPull(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END));
        AppHost.waitFor(() -> !drafts.isRefreshing() && BackendStandIn.answered().contains("getPagePrescriptionDraftList"));
        Thread.sleep(500);
        AppHost.idle();
        assertTrue(drafts.performPull(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_END));
        AppHost.waitFor(() -> !drafts.isRefreshing());
    }

    /** A drug's row reused for another drug (as the list does on scrolling) leaves the first drug's quantity as typed. */
    @Test
    public void reusedDrugRowKeepsOtherDrugsQuantity() throws Exception {
        Activity add = westernForm(AppHost.signIn());
        GridView drugs = add.findViewById(R.id.gv_drugs);
        add.findViewById(R.id.rl_drug_add).performClick();
        forResult(add, more -> addDrug(more, "六味地黄胶囊"));
        int first = position(drugs, "逍遥丸"), other = position(drugs, "六味地黄胶囊");
        View row = drugs.getAdapter().getView(first, null, drugs);
        ((EditText) row.findViewById(R.id.et_drug_item_qty)).setText("3");
        AppHost.idle();
        drugs.getAdapter().getView(other, row, drugs);
        AppHost.idle();
        assertEquals("3", ((EditText) drugs.getAdapter().getView(first, null, drugs).findViewById(R.id.et_drug_item_qty)).getText().toString());
        assertEquals("1", ((EditText) row.findViewById(R.id.et_drug_item_qty)).getText().toString());
    }

    /** On the drug screen, 六味地黄胶囊's instruction confirmed at quantity 0 and then 逍遥丸 added: the form gets 逍遥丸. */
    @Test
    public void drugAfterZeroQuantityReachesForm() throws Exception {
        Activity add = emptyWesternForm(AppHost.signIn());
        add.findViewById(R.id.rl_drug_add).performClick();
        forResult(add, drugs -> {
            EditText search = drugs.findViewById(R.id.search_edittext);
            search.requestFocus();
            search.setText("六味地黄胶囊");
            ListView found = ((PullToRefreshListView) drugs.findViewById(R.id.lv_cy_drug)).getRefreshableView();
            AppHost.waitFor(() -> shows(found, "六味地黄胶囊"));
            row(found, "六味地黄胶囊").findViewById(R.id.name).performClick();
            AppHost.waitFor(() -> shadowOf(drugs).peekNextStartedActivity() != null);
            forResult(drugs, instruction -> {
                assertEquals(com.cyvonor.doctor.activity.DrugInstructionActivity.class, instruction.getClass());
                instruction.findViewById(R.id.rl_prescription_confirm).performClick();
            });
            addDrug(drugs, "逍遥丸");
        });
        GridView drugs = add.findViewById(R.id.gv_drugs);
        AppHost.waitFor(() -> drugs.getAdapter() != null && position(drugs, "逍遥丸") >= 0);
    }

    /** On the drug screen's 科室 catalogs, 医疗器械 (no sub-catalogs) tapped: the screen stays, its grid empty. */
    @Test
    public void catalogWithoutSubCatalogsOpens() throws Exception {
        Activity add = emptyWesternForm(AppHost.signIn());
        add.findViewById(R.id.rl_drug_add).performClick();
        Activity drugs = next(add, PrescribeXYActivity.class);
        ListView top = drugs.findViewById(R.id.lv_top1_catalogs);
        AppHost.waitFor(() -> position(top, "医疗器械") >= 0);
        AppHost.waitFor(() -> { // 科室 (tapped again, it opens its catalogs)
            if (!top.isShown()) drugs.findViewById(R.id.rl_menu2).performClick();
            return top.isShown();
        });
        top.performItemClick(row(top, "医疗器械"), position(top, "医疗器械"), 0);
        AppHost.idle();
        assertEquals(0, ((GridView) drugs.findViewById(R.id.gv_top2_catalog)).getAdapter().getCount());
    }

    /** On Mine → 处方签名, a quick stroke of three touch samples is drawn as a line, and a slow stroke with samples a few pixels apart is drawn unbroken. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void signatureStrokesAreDrawnWhole() throws Exception {
        Activity index = AppHost.signIn();
        tab(index, "account");
        index.findViewById(R.id.signature_rl).performClick();
        Activity sign = next(index, com.cyvonor.doctor.activity.SignatureActivity.class);
        sign.findViewById(R.id.btn_edit_sign).performClick();
        com.cyvonor.view.SignaturePad pad = sign.findViewById(R.id.signature_pad);
        float[][] strokes = {{20, 80, 140}, {20, 26, 32, 38, 44, 50, 56, 62, 68}}; // x of each touch sample, on rows 40.5 and 80.5
        for (int s = 0; s < strokes.length; s++) {
            for (int i = 0; i < strokes[s].length; i++) {
                int action = i == 0 ? android.view.MotionEvent.ACTION_DOWN : i == strokes[s].length - 1 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
                pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0, i * 16, action, strokes[s][i], 40.5f + 40 * s, 0));
            }
        }
        android.graphics.Bitmap drawn = pad.getSignatureBitmap();
        assertTrue("quick stroke", android.graphics.Color.red(drawn.getPixel(50, 40)) < 128);
        assertTrue("slow stroke", android.graphics.Color.red(drawn.getPixel(47, 80)) < 128);
    }

    /**
     * A prescription submitted from each of the three last confirm screens (the medicine one on opening, the others on 确定) leaves the patient's account, diagnosis, memo and drugs out of the system log.
     * Started directly: nothing in the app starts them (toConfirmXY is never called; nothing starts PrescribeActivity, PrescribeConfirmActivity or PrescribeUsageZYActivity).
     */
    @Test
    public void submitKeepsPatientDataOutOfLog() throws Exception {
        AppHost.signIn();
        org.robolectric.shadows.ShadowLog.clear();
        for (Class<?> screen : new Class<?>[]{com.cyvonor.doctor.activity.PrescribeLastConfirmMedicineActivity.class, com.cyvonor.doctor.activity.PrescribeLastConfirmXYActivity.class,
                com.cyvonor.doctor.activity.PrescribeLastConfirmActivity.class}) {
            Activity confirm = AppHost.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen).putExtra("guest", "0")
                    .putExtra("doctorAccountNo", "10000002").putExtra("patientAccountNo", "20000001").putExtra("diagnosis", "慢性胃炎")
                    .putExtra("remark", "饭后温水送服").putExtra("drugType", "ZCY").putExtra("dataJson", "[{\"drugId\":\"D2001\",\"qty\":\"1\"}]")
                    .putExtra("qty", 1).putExtra("usage", "口服").putExtra("dosage", "每次8丸"));
            AppHost.waitFor(() -> ((TextView) confirm.findViewById(R.id.total_fee_tv)).getText().length() > 0);
            if (screen != com.cyvonor.doctor.activity.PrescribeLastConfirmMedicineActivity.class) {
                confirm.findViewById(R.id.buy_btn).performClick();
                org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
                AppHost.waitFor(() -> confirm.findViewById(R.id.buy_btn).isEnabled());
            }
        }
        assertEquals(3, BackendStandIn.answered().stream().filter("addPrescriptionV2"::equals).count());
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            for (String data : new String[]{"20000001", "慢性胃炎", "饭后温水送服", "D2001"}) {
                assertTrue(item.tag + ": " + item.msg, item.msg == null || !item.msg.contains(data));
            }
        }
    }

    /** PrescribeActivity for the seed doctor, started directly as nothing in the app starts it. */
    private static Activity prescribeScreen() throws Exception {
        AppHost.signIn();
        return AppHost.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.cyvonor.doctor.activity.PrescribeActivity.class)
                .putExtra("doctorAccountNo", "10000002").putExtra("patientAccountNo", "20000001"));
    }

    /** On PrescribeActivity's common prescriptions, 归脾汤加减 opened (黄芪 15g first) and its amount tapped: typed past int range, the screen stays and the amount goes back to the last one that fits (12). */
    @Test
    public void overlongHerbAmountKeepsLastOne() throws Exception {
        Activity prescribe = prescribeScreen();
        ListView tabs = prescribe.findViewById(R.id.listview_left), entries = prescribe.findViewById(R.id.listview_right);
        tabs.performItemClick(row(tabs, "常用处方"), 1, 0);
        AppHost.waitFor(() -> position(entries, "归脾汤加减") >= 0);
        entries.performItemClick(row(entries, "归脾汤加减"), position(entries, "归脾汤加减"), 0);
        Activity adjust = next(prescribe, com.cyvonor.doctor.activity.PrescribeAdjustActivity.class);
        ListView herbs = adjust.findViewById(R.id.listview);
        AppHost.waitFor(() -> position(herbs, "黄芪") == 0);
        EditText amount = shownRow(herbs, 0).findViewById(R.id.drug_amount);
        amount.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        amount = shownRow(herbs, 0).findViewById(R.id.drug_amount);
        amount.setText("12");
        amount.setText("12345678901");
        AppHost.idle();
        assertTrue(!adjust.isFinishing());
        amount.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertEquals("12g", ((EditText) shownRow(herbs, 0).findViewById(R.id.drug_amount)).getText().toString());
    }

    /** On PrescribeActivity, the common tab's add row opened and backed out of, then 新开处方's 汤剂: saved empty, it asks for a drug, not for a common prescription's name. */
    @Test
    public void newPrescriptionAfterAddRowIsNoCommonOne() throws Exception {
        Activity prescribe = prescribeScreen();
        ListView tabs = prescribe.findViewById(R.id.listview_left), entries = prescribe.findViewById(R.id.listview_right);
        tabs.performItemClick(row(tabs, "常用处方"), 1, 0);
        AppHost.waitFor(() -> position(entries, "归脾汤加减") >= 0);
        int addRow = entries.getAdapter().getCount() - 1;
        entries.performItemClick(entries.getAdapter().getView(addRow, null, entries), addRow, 0);
        Activity adding = next(prescribe, com.cyvonor.doctor.activity.PrescribeAdjustActivity.class);
        adding.findViewById(R.id.toback).performClick();
        tabs.performItemClick(row(tabs, "新开处方"), 0, 0);
        entries.performItemClick(row(entries, "汤剂"), position(entries, "汤剂"), 0);
        Activity adjust = next(prescribe, com.cyvonor.doctor.activity.PrescribeAdjustActivity.class);
        adjust.findViewById(R.id.save).performClick();
        assertEquals("请添加至少一味药", ShadowToast.getTextOfLatestToast());
    }

    /** On PrescribeActivity, 新开处方's 膏方 opened and backed out of, then the common tab's add row: the common prescription saved there is no 膏方 (processing way 0, not 3). */
    @Test
    public void addRowAfterGaoFangIsNoGaoFang() throws Exception {
        Activity prescribe = prescribeScreen();
        ListView tabs = prescribe.findViewById(R.id.listview_left), entries = prescribe.findViewById(R.id.listview_right);
        entries.performItemClick(row(entries, "膏方"), position(entries, "膏方"), 0);
        next(prescribe, com.cyvonor.doctor.activity.PrescribeAdjustActivity.class).findViewById(R.id.toback).performClick();
        tabs.performItemClick(row(tabs, "常用处方"), 1, 0);
        AppHost.waitFor(() -> position(entries, "归脾汤加减") >= 0);
        int addRow = entries.getAdapter().getCount() - 1;
        entries.performItemClick(entries.getAdapter().getView(addRow, null, entries), addRow, 0);
        Activity adding = next(prescribe, com.cyvonor.doctor.activity.PrescribeAdjustActivity.class);
        ((EditText) adding.findViewById(R.id.search_edittext)).setText("黄芪");
        android.widget.AdapterView<?> found = adding.findViewById(R.id.h_listview);
        AppHost.waitFor(() -> position(found, "黄芪") >= 0);
        found.performItemClick(found.getAdapter().getView(position(found, "黄芪"), null, found), position(found, "黄芪"), 0);
        ListView herbs = adding.findViewById(R.id.listview);
        EditText amount = shownRow(herbs, 0).findViewById(R.id.drug_amount);
        amount.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        ((EditText) shownRow(herbs, 0).findViewById(R.id.drug_amount)).setText("10");
        adding.findViewById(R.id.save).performClick();
        android.app.AlertDialog named = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(named).getView()).setText("黄芪常用");
        named.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> BackendStandIn.answered().contains("addCommonPrescription"));
        String saved = read("getDoctorPrescriptions", "doctorAccountNo=10000002");
        assertTrue(saved, saved.contains("\"processingWay\":\"0\""));
    }

    /** On PrescribeActivity, 逍遥丸 taken to the confirm screen as 西药及中成药 and backed out of, the phone turned, then 中药颗粒剂's new entry: it opens with no drug, not with 逍遥丸 read as one. */
    @Test
    public void herbEntryAfterTurnedCartOpensEmpty() throws Exception {
        Activity prescribe = prescribeScreen();
        ListView entries = prescribe.findViewById(R.id.listview_right);
        prescribe.findViewById(R.id.radio_3).performClick();
        AppHost.waitFor(() -> position(entries, "逍遥丸") >= 0);
        row(entries, "逍遥丸").findViewById(R.id.plus_iv).performClick();
        prescribe.findViewById(R.id.done_btn).performClick();
        next(prescribe, com.cyvonor.doctor.activity.PrescribeConfirmMedicineActivity.class).findViewById(R.id.toback).performClick();
        prescribe.recreate();
        AppHost.idle();
        // The screen made again on turning, from the controller that made the first one.
        Activity turned = ((org.robolectric.android.controller.ActivityController<?>) org.robolectric.util.ReflectionHelpers.getField(shadowOf(prescribe), "controller")).get();
        ListView again = turned.findViewById(R.id.listview_right);
        turned.findViewById(R.id.radio_2).performClick();
        again.performItemClick(row(again, "中药颗粒剂"), position(again, "中药颗粒剂"), 0);
        Activity adjust = next(turned, com.cyvonor.doctor.activity.PrescribeAdjustActivity.class);
        assertEquals(0, ((ListView) adjust.findViewById(R.id.listview)).getAdapter().getCount());
    }

    /** The list's row now shown at the position, laid out as the window would. */
    private static View shownRow(ListView lv, int at) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv.getChildAt(at - lv.getFirstVisiblePosition());
    }

    /** A 膏方 herbal form with 阿胶 and 蜂蜜 picked as its 辅料: opened again offline and saved, the form still shows them. */
    @Test
    public void offlineFuliaoSaveKeepsSelection() throws Exception {
        Activity index = AppHost.signIn();
        homeGrid(index, "addPrescription");
        pick(index, "中药饮片");
        Activity add = next(index, PrescriptionAddActivity.class);
        add.findViewById(R.id.rl_processing_way).performClick();
        pick(add, "膏方");
        add.findViewById(R.id.rl_fuliao_add).performClick();
        forResult(add, fuliao -> {
            ListView groups = fuliao.findViewById(R.id.listView1);
            AppHost.waitFor(() -> groups.getAdapter().getCount() == 2);
            // the list shows the two whole groups; the reply's 其他 comes without items
            AppHost.waitFor(() -> groups.getCount() == 2);
            for (int g = 0; g < 2; g++) {
                GridView items = groups.getAdapter().getView(g, null, groups).findViewById(R.id.gridView1);
                int at = position(items, g == 0 ? "阿胶" : "蜂蜜");
                items.performItemClick(items.getAdapter().getView(at, null, items), at, at);
            }
            fuliao.findViewById(R.id.tv_save).performClick();
        });
        TextView chosen = add.findViewById(R.id.tv_fuliao_selected);
        assertEquals("阿胶,蜂蜜", chosen.getText().toString());
        shadowOf((android.net.ConnectivityManager) add.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        add.findViewById(R.id.rl_fuliao_add).performClick();
        forResult(add, fuliao -> fuliao.findViewById(R.id.tv_save).performClick());
        assertEquals("阿胶,蜂蜜", chosen.getText().toString());
    }

    /** 拍照传方 for 饮片 with a photo: the form shows the form of the herbs, takes the number of doses typed, and the submit posts them. */
    @Test
    public void pictureSubmitTakesDoses() throws Exception {
        AppHost.signIn();
        java.io.File photo = java.io.File.createTempFile("photo", ".png", org.robolectric.RuntimeEnvironment.getApplication().getCacheDir());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity pic = AppHost.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.cyvonor.doctor.activity.PicPrescriptionActivity.class)
                .putExtra("path", photo.getPath()).putExtra("patientAccountNo", "20000001").putExtra("drugType", "ZY").putExtra("processWay", "0"));
        assertEquals("饮片", ((TextView) pic.findViewById(R.id.tv_processing_way)).getText().toString());
        ((EditText) pic.findViewById(R.id.et_qty)).setText("7");
        pic.findViewById(R.id.btn_submit).performClick();
        AppHost.waitFor(() -> BackendStandIn.answered().contains("addPicturePrescription"));
        String filed = read("getPicturePrescription", "patientAccountNo=20000001");
        assertTrue(filed, filed.contains("\"qty\":\"7\""));
    }

    /**
     * A written prescription that the server refuses (its reply's errorCode not ACK) is told as not filed and its screen stays, the text kept.
     * Started directly: its opener (DiscoverFragment's 写处方) is on no screen; the server answers as a gateway that refuses.
     */
    @Test
    public void refusedWrittenPrescriptionStays() throws Exception {
        AppHost.signIn();
        com.sun.net.httpserver.HttpServer refusing = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            byte[] reply = "{\"errorCode\":\"FAIL\",\"errorMsg\":\"请选择患者\",\"message\":\"请选择患者\"}".getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        refusing.start();
        String backend = System.getProperty("cyvonor.backend");
        System.setProperty("cyvonor.backend", "http://127.0.0.1:" + refusing.getAddress().getPort());
        try {
            Activity write = AppHost.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.cyvonor.doctor.activity.WritePrescriptionActivity.class));
            ((EditText) write.findViewById(R.id.et_writeprescription_content)).setText("阿莫西林胶囊 0.25g 一次2粒 一日3次");
            write.findViewById(R.id.btn_submit).performClick();
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.waitFor(() -> "处方提交失败".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(!write.isFinishing());
        } finally {
            System.setProperty("cyvonor.backend", backend);
            refusing.stop(0);
        }
    }

    /** Picking a patient with records (王晓明), cancelling, then one with none (赵一鸣): the second is returned without the first one's records. */
    @Test
    public void pickedPatientCarriesOnlyOwnRecords() throws Exception {
        AppHost.signIn();
        Activity pick = AppHost.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.cyvonor.doctor.activity.PrescribePatientPickActivity.class));
        ListView lv = pick.findViewById(R.id.patient_list);
        AppHost.waitFor(() -> position(lv, "赵一鸣") > 0);
        for (String name : new String[]{"王晓明", "赵一鸣"}) {
            int at = position(lv, name);
            android.app.Dialog before = AppHost.dialog();
            lv.performItemClick(lv.getAdapter().getView(at, null, lv), at, at);
            AppHost.waitFor(() -> AppHost.dialog() != before && AppHost.dialog().isShowing() && AppHost.dialog().findViewById(R.id.rl_confirm) != null);
            AppHost.dialog().findViewById(name.equals("王晓明") ? R.id.rl_cancel : R.id.rl_confirm).performClick();
        }
        java.util.List<?> records = (java.util.List<?>) shadowOf(pick).getResultIntent().getSerializableExtra("actualPatientList");
        assertEquals(0, records.size());
    }

    /** A patient tapped and the screen left before the records arrive: no 发送处方给 dialog is shown for the closed screen. */
    @Test
    public void patientPickLeftWhileLoadingShowsNoDialog() throws Exception {
        AppHost.signIn();
        Activity pick = AppHost.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), com.cyvonor.doctor.activity.PrescribePatientPickActivity.class));
        ListView lv = pick.findViewById(R.id.patient_list);
        AppHost.waitFor(() -> position(lv, "王晓明") > 0);
        int at = position(lv, "王晓明");
        lv.performItemClick(lv.getAdapter().getView(at, null, lv), at, at);
        AppHost.dialog().cancel();
        pick.findViewById(R.id.toback).performClick();
        AppHost.next(pick); // closes it
        AppHost.joinThreads(com.cyvonor.doctor.activity.PrescribePatientPickActivity.class);
        AppHost.idle();
        assertTrue(AppHost.dialog().findViewById(R.id.rl_confirm) == null);
    }
}
