package com.cyvonor.doctor;

import static com.cyvonor.doctor.AppHost.nextOf;
import static com.cyvonor.doctor.AppHost.texts;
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
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvonor.doctor.activity.ChatActivity;
import com.cyvonor.doctor.activity.DoctorDrugCustomPriceActivity;
import com.cyvonor.doctor.activity.DoctorFriendsActivity;
import com.cyvonor.doctor.activity.DoctorInquirySheetSendActivity;
import com.cyvonor.doctor.activity.DoctorMedicalServiceActivity;
import com.cyvonor.doctor.activity.DoctorStoreSelectActivity;
import com.cyvonor.doctor.activity.DrugEfficacyListActivity;
import com.cyvonor.doctor.activity.DrugInstructionActivity;
import com.cyvonor.doctor.activity.DrugStoreActivity;
import com.cyvonor.doctor.activity.PatientListV2Activity;
import com.cyvonor.doctor.activity.PrescriptionAddActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.SpecialDrugDetailActivity;
import com.cyvonor.model.DiscoverFragmentItemBean;
import com.cyvonor.model.Patient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.imsdk.v2.V2TIMManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class DrugsServicesTest {
    @org.junit.After
    public void closeScreens() {
        AppHost.closeAll();
    }


    /** Taps the Home grid item with the key and opens the screen it starts. */
    static Activity homeGrid(Activity index, String key) throws Exception {
        GridView grid = index.findViewById(R.id.gridview_center);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (key.equals(((DiscoverFragmentItemBean) grid.getAdapter().getItem(i)).getItemValue())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return AppHost.next(index);
            }
        }
        throw new AssertionError("no grid item " + key);
    }

    /** Opens the Mine tab, taps the row with the id and opens the screen it starts. */
    static Activity mine(Activity index, int id) throws Exception {
        TabHost host = index.findViewById(android.R.id.tabhost);
        host.getTabWidget().getChildTabViewAt(host.getTabWidget().getTabCount() - 1).performClick();
        AppHost.idle();
        index.findViewById(id).performClick();
        return AppHost.next(index);
    }

    static String rows(android.widget.AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return sb.toString();
    }

    /** Waits until the stand-in has answered the action since this test signed in. */
    static void waitAnswered(String action) throws InterruptedException {
        AppHost.waitFor(() -> sent(action) > 0);
    }

    private static java.util.List<String> before = new java.util.ArrayList<>();

    /** How often the action was answered since this test signed in. */
    static int sent(String action) {
        java.util.List<String> now = BackendStandIn.answered();
        int n = 0;
        for (int i = before.size(); i < now.size(); i++) if (now.get(i).equals(action)) n++;
        return n;
    }

    /** AppHost.signIn, noting which actions the stand-in had answered before (it keeps its list across tests). */
    static Activity signIn() throws Exception {
        AppHost.startBackend();
        before = BackendStandIn.answered();
        return AppHost.signIn();
    }

    /** What the backend stand-in answers to a read action (its store as the app's reads see it). */
    static String read(String action) throws Exception {
        java.net.URL url = new java.net.URL(BackendStandIn.baseUrl() + "/gateway/" + action + ".action");
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** The page at the address, as a web view loads it (an error when it is not served). */
    static String page(String address) throws Exception {
        try (java.io.InputStream in = new java.net.URL(address).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Hands the picker's result back to the screen that started it, as Android does on finish. */
    static void returnResult(Activity caller, Activity picker) {
        shadowOf(caller).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle();
    }

    /** The view of the list's row that shows the text. */
    static View rowView(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (texts(v).contains(text)) return v;
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of the adapter view that shows the text. */
    static void tapRow(android.widget.AdapterView<?> view, String text) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (texts(view.getAdapter().getView(i, null, view)).contains(text)) {
                view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** On the send options the screen opened, APP患者; on the patient list that opens, the seed patient 王晓明. */
    static void sendToAppPatient(Activity from) throws Exception {
        Activity options = AppHost.next(from);
        ((ListView) options.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        returnResult(from, options);
        Activity patients = AppHost.next(from);
        assertEquals(PatientListV2Activity.class, patients.getClass());
        Patient patient = new Patient();
        patient.setAccountNo("20000001");
        shadowOf(from).receiveResult(patients.getIntent(), Activity.RESULT_OK, new Intent().putExtra("patient", patient));
    }

    /** The seed patient writes the text; the chat tab shows and lists his conversation. */
    private static ListView chatTab(Activity index, String text) throws Exception {
        TabHost host = index.findViewById(android.R.id.tabhost);
        host.getTabWidget().getChildTabViewAt(1).performClick();
        AppHost.idle();
        AppHost.joinAsyncTasks(); // the tab sorts its conversations on a worker thread and lists them afresh; the patient writes after that
        V2TIMManager.getInstance().deliverIncomingMessage(V2TIMManager.getMessageManager().createTextMessage(text), "20000001", null);
        ListView conversations = index.findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> rows(conversations).contains(text));
        return conversations;
    }

    /** The seed patient writes the text; tapping his conversation in the chat tab opens the chat. */
    static Activity patientChat(Activity index, String text) throws Exception {
        tapRow(chatTab(index, text), text);
        Activity chat = nextOf(index, ChatActivity.class);
        ListView msgs = chat.findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains(text));
        return chat;
    }

    /** The chat tab's doctor search lists the doctor friends; tapping the seed friend opens the chat with him. */
    static Activity doctorChat(Activity index) throws Exception {
        chatTab(index, "医生您好");
        index.findViewById(R.id.rl_menu2).performClick();
        index.findViewById(R.id.rl_search).performClick();
        Activity friends = nextOf(index, DoctorFriendsActivity.class);
        ListView list = ((PullToRefreshListView) friends.findViewById(R.id.listview)).getRefreshableView();
        AppHost.waitFor(() -> rows(list).contains("周明"));
        tapRow(list, "周明");
        return nextOf(friends, ChatActivity.class);
    }

    /** Taps the function of the chat's input bar with the label; returns the screen of the class it opens. */
    static Activity chatFunction(Activity chat, String label, Class<?> screen) throws Exception {
        tapRow(chat.findViewById(R.id.h_listview), label);
        return nextOf(chat, screen);
    }

    /** The drug store lists drugs; a drug opens its instructions (one with none of its own, its record) and is sent to a patient (its card in his chat); a drug made common is listed as such; a test product opens its page. */
    @Test
    public void drugStoreOpensDrugInstructions() throws Exception {
        Activity index = signIn();
        Activity store = homeGrid(index, "drugStore");
        assertEquals(DrugStoreActivity.class, store.getClass());
        ListView list = ((PullToRefreshListView) store.findViewById(R.id.lv_cy_drug)).getRefreshableView();
        AppHost.waitFor(() -> rows(list).contains("逍遥丸") && rows(list).contains("200丸/瓶|"));
        int row = rows(list).split("\n").length;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains("逍遥丸")) row = i;
        }
        list.performItemClick(null, row, row);
        Activity info = AppHost.next(store);
        assertEquals(DrugInstructionActivity.class, info.getClass());
        TextView functions = info.findViewById(R.id.tv_functions);
        AppHost.waitFor(() -> functions.getText().toString().contains("疏肝健脾"));
        assertEquals("逍遥丸", ((TextView) info.findViewById(R.id.tv_drug_name)).getText().toString());
        // 去开方 opens the form of the drug's type: a 中成药 the 西药及中成药 form with the drug
        info.findViewById(R.id.rl_to_pre).performClick();
        Activity form = nextOf(info, PrescriptionAddActivity.class);
        AppHost.waitFor(() -> texts(form.findViewById(R.id.gv_drugs)).contains("逍遥丸"));
        assertEquals("西药及中成药|", texts(form.findViewById(R.id.title_tv)));
        info.findViewById(R.id.share_iv).performClick();
        sendToAppPatient(info);
        waitAnswered("doctorSendDrug");
        String sends = read("getDrugSends");
        assertTrue(sends, sends.contains("\"name\":\"逍遥丸\"") && sends.contains("\"patientName\":\"王晓明\""));
        // a drug with no instructions of its own (当归) opens with its record's name, spec, price and stock
        tapRow(list, "当归");
        Activity plain = nextOf(store, DrugInstructionActivity.class);
        TextView stock = plain.findViewById(R.id.rl_pre_status);
        AppHost.waitFor(() -> "去开方".equals(stock.getText().toString()));
        assertEquals("当归|规格：10g/g|单价：¥0.25|", texts(plain.findViewById(R.id.tv_drug_name)) + texts(plain.findViewById(R.id.tv_drug_spec)) + texts(plain.findViewById(R.id.tv_drug_price)));
        plain.findViewById(R.id.rl_to_pre).performClick();
        assertEquals("中药饮片|", texts(nextOf(plain, PrescriptionAddActivity.class).findViewById(R.id.title_tv)));
        // a drug made common is listed under 常用 by its name when the store is opened again
        rowView(list, "黄芪").findViewById(R.id.tv_add_common).performClick();
        AppHost.waitFor(() -> sent("addDoctorCommonDrug") > 0);
        Activity again = homeGrid(index, "drugStore");
        again.findViewById(R.id.rl_menu2).performClick();
        ListView common = again.findViewById(R.id.lv_common_drug);
        AppHost.waitFor(() -> rows(common).contains("黄芪"));
        // a product of the 检测 tab opens its page
        again.findViewById(R.id.rl_menu4).performClick();
        ListView tests = again.findViewById(R.id.lv_special_drug);
        AppHost.waitFor(() -> rows(tests).contains("叶酸代谢基因检测"));
        tapRow(tests, "叶酸代谢基因检测");
        assertTrue(loadedPage(nextOf(again, SpecialDrugDetailActivity.class)).contains("¥299.00/次"));
        // the drug sent from its instructions is a card in the patient's chat
        ListView msgs = patientChat(index, "这个药怎么吃").findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains("逍遥丸|200丸|城东药房|¥18.5|"));
    }

    /** From a patient's chat, a catalog drug joins the doctor's own store; store drugs are picked and sent to him. */
    @Test
    public void storeDrugsSentToPatient() throws Exception {
        Activity chat = patientChat(signIn(), "药吃完了");
        Activity select = chatFunction(chat, "我的药房", DoctorStoreSelectActivity.class);
        assertEquals("20000001", select.getIntent().getStringExtra("patientAccountNo"));
        ListView list = select.findViewById(R.id.lv_com_drug);
        AppHost.waitFor(() -> rows(list).contains("逍遥丸"));
        select.findViewById(R.id.tv_gotouse).performClick();
        Activity store = AppHost.next(select);
        // the store's QR code scans to the doctor's store, whose page lists his drugs; it is shared with the store's picture
        store.findViewById(R.id.tv_startchat).performClick();
        Activity qrcode = AppHost.next(store);
        android.widget.ImageView qr = qrcode.findViewById(R.id.img_business_card);
        AppHost.waitFor(() -> qr.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && AppHost.qrText(((android.graphics.drawable.BitmapDrawable) qr.getDrawable()).getBitmap()).equals(BackendStandIn.baseUrl() + "/web/doctor/2/store"));
        assertTrue(page(BackendStandIn.baseUrl() + "/web/doctor/2/store").contains("逍遥丸"));
        qrcode.findViewById(R.id.iv_share).performClick();
        AppHost.next(qrcode).findViewById(R.id.wechat).performClick();
        AppHost.waitFor(() -> sent("/media/doctor_store_share.png") > 0);
        ListView catalog = ((PullToRefreshListView) store.findViewById(R.id.lv_cy_drug)).getRefreshableView();
        AppHost.waitFor(() -> rows(catalog).contains("黄芪"));
        rowView(catalog, "黄芪").findViewById(R.id.tv_add_common).performClick();
        waitAnswered("saveDoctorStoreDrugs");
        assertTrue(page(BackendStandIn.baseUrl() + "/web/doctor/2/store").contains("黄芪"));
        store.findViewById(R.id.toback).performClick();
        returnResult(select, store);
        AppHost.waitFor(() -> rows(list).contains("黄芪") && rows(list).contains("0.12"));
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.plus_iv).performClick();
        select.findViewById(R.id.done_btn).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        waitAnswered("sendDoctorStoreDrugs");
        AppHost.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(select.isFinishing());
        // their card is in his chat
        ListView msgs = chat.findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains("林志远医生为您推荐以下药品：\n逍遥丸 200丸 ×1"));
    }

    /** Rule: sending with nothing picked asks to pick a product and sends nothing. */
    @Test
    public void emptyStoreCartIsNotSent() throws Exception {
        Activity select = chatFunction(patientChat(signIn(), "药吃完了"), "我的药房", DoctorStoreSelectActivity.class);
        select.findViewById(R.id.done_btn).performClick();
        assertTrue(texts(AppHost.dialog().getWindow().getDecorView()).contains("请选择产品"));
        assertEquals(0, sent("sendDoctorStoreDrugs"));
    }

    /** A search in the doctor's store that is cancelled lists his drugs again, and a later search still finds them. */
    @Test
    public void storeSearchCancelledThenSearchedAgain() throws Exception {
        Activity select = chatFunction(patientChat(signIn(), "药吃完了"), "我的药房", DoctorStoreSelectActivity.class);
        ListView list = select.findViewById(R.id.lv_com_drug);
        AppHost.waitFor(() -> rows(list).contains("逍遥丸"));
        EditText search = select.findViewById(R.id.search_edittext);
        search.setText("逍遥");
        select.findViewById(R.id.tv_cancel_search).performClick();
        AppHost.waitFor(() -> rows(list).contains("逍遥丸"));
        search.setText("逍遥");
        AppHost.waitFor(() -> rows(list).contains("逍遥丸"));
    }

    /** The Mine tab's drug tags list the efficacy tags; a new tag is added. */
    @Test
    public void drugEfficacyTagAdded() throws Exception {
        Activity index = signIn();
        Activity tags = mine(index, R.id.rl_drug_tag);
        assertEquals(DrugEfficacyListActivity.class, tags.getClass());
        ListView list = tags.findViewById(R.id.follow_list);
        AppHost.waitFor(() -> rows(list).contains("安神"));
        tags.findViewById(R.id.tv_add_drug_tag).performClick();
        ((EditText) AppHost.dialog().findViewById(R.id.et_input)).setText("补益");
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> rows(list).contains("补益"));
        // the store's common drug (tagged 疏肝) is also tagged 补益; its tags, opened again, are both
        ((TabHost) index.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        AppHost.idle();
        Activity store = homeGrid(index, "drugStore");
        store.findViewById(R.id.rl_menu2).performClick();
        ListView common = store.findViewById(R.id.lv_common_drug);
        AppHost.waitFor(() -> rows(common).contains("重设分类"));
        rowView(common, "逍遥丸").findViewById(R.id.rl_drug_tag).performClick();
        Activity binding = AppHost.next(store);
        ListView tagList = binding.findViewById(R.id.lv_drug_tag);
        AppHost.waitFor(() -> rows(tagList).contains("补益"));
        tapRow(tagList, "补益");
        binding.findViewById(R.id.tv_confirm).performClick();
        AppHost.waitFor(binding::isFinishing);
        rowView(common, "逍遥丸").findViewById(R.id.rl_drug_tag).performClick();
        ListView again = AppHost.next(store).findViewById(R.id.lv_drug_tag);
        AppHost.waitFor(() -> rows(again).contains("补益"));
        for (int i = 0; i < again.getAdapter().getCount(); i++) {
            com.cyvonor.model.OptionVO tag = (com.cyvonor.model.OptionVO) again.getAdapter().getItem(i);
            assertEquals(tag.getName(), tag.getName().matches("疏肝|补益") ? "Y" : "N", tag.getSelected());
        }
    }

    /** A drug of the store gets the doctor's own price; a partner drug requested from the store's menu is listed. */
    @Test
    public void drugCustomPriceSaved() throws Exception {
        Activity index = signIn();
        Activity store = homeGrid(index, "drugStore");
        ListView list = ((PullToRefreshListView) store.findViewById(R.id.lv_cy_drug)).getRefreshableView();
        AppHost.waitFor(() -> rows(list).contains("逍遥丸"));
        rowView(list, "逍遥丸").findViewById(R.id.rl_add_doctor_store_drug).performClick();
        Activity price = AppHost.next(store);
        assertEquals(DoctorDrugCustomPriceActivity.class, price.getClass());
        waitAnswered("getDoctorDrugPriceInfo");
        ((EditText) price.findViewById(R.id.et_firstvisit_price)).setText("21.5");
        price.findViewById(R.id.tv_edit_bank).performClick();
        waitAnswered("saveDoctorDrugPrice");
        AppHost.waitFor(price::isFinishing);
        EditText again = AppHost.start(price.getIntent()).findViewById(R.id.et_firstvisit_price);
        AppHost.waitFor(() -> "21.5".equals(again.getText().toString()));
        store.findViewById(R.id.rl_more).performClick();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rl_partner_drug).performClick();
        Activity partners = nextOf(store, com.cyvonor.doctor.activity.PartnerDrugListActivity.class);
        ListView partnerDrugs = partners.findViewById(R.id.listview);
        partners.findViewById(R.id.tv_startchat).performClick();
        Activity request = AppHost.next(partners);
        ((EditText) request.findViewById(R.id.name_et)).setText("银杏叶片");
        request.findViewById(R.id.save_tv).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(request::isFinishing);
        returnResult(partners, request);
        AppHost.waitFor(() -> rows(partnerDrugs).contains("复方丹参片") && rows(partnerDrugs).contains("银杏叶片") && rows(partnerDrugs).contains("待审核"));
    }

    /** Rule: a tag needs a name. */
    @Test
    public void drugTagNeedsName() throws Exception {
        Activity index = signIn();
        Activity tags = mine(index, R.id.rl_drug_tag);
        tags.findViewById(R.id.tv_add_drug_tag).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("addDoctorDrugTag"));
    }

    /** A rating scale from the medical-service hub shows its QR code and is sent to an app patient. */
    @Test
    public void inquirySheetSentToPatient() throws Exception {
        Activity index = signIn();
        Activity hub = homeGrid(index, "serviceItem");
        tapRow(hub.findViewById(R.id.lv_top1_catalogs), "问诊量表");
        ListView sheets = hub.findViewById(R.id.lv_single_sheets);
        AppHost.waitFor(() -> rows(sheets).contains("失眠严重程度"));
        sheets.performItemClick(null, 0, 0);
        Activity send = AppHost.next(hub);
        assertEquals(DoctorInquirySheetSendActivity.class, send.getClass());
        // its QR code (a common sheet's) scans to the sheet's page
        send.findViewById(R.id.tv_add_common).performClick();
        String code = nextOf(send, com.cyvonor.doctor.activity.SheetCodeDownloadActivity.class).getIntent().getStringExtra("picUrl");
        AppHost.waitFor(() -> {
            try (java.io.InputStream in = new java.net.URL(BackendStandIn.baseUrl() + code).openStream()) {
                return AppHost.qrText(android.graphics.BitmapFactory.decodeStream(in)).equals(BackendStandIn.baseUrl() + "/sheet/501.html");
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        send.findViewById(R.id.tv_startchat).performClick();
        sendToAppPatient(send);
        // The sheet goes to the patient as a one-item test order (drug type JC), the item named by the sheet's title.
        waitAnswered("addPrescriptionV2");
        String sent = read("getPatientPrescriptions");
        assertTrue(sent, sent.contains("\"patientAccountNo\":\"20000001\"") && sent.contains("\"drugType\":\"JC\"") && sent.contains("\"drugName\":\"失眠严重程度指数量表\""));
    }

    /** From a chat: the chat's medical services open the hub for the chat's patient; a rating scale goes to him unasked, its card into the chat. */
    @Test
    public void inquirySheetSentFromChat() throws Exception {
        Activity chat = patientChat(signIn(), "最近睡不好");
        Activity hub = chatFunction(chat, "医疗服务", DoctorMedicalServiceActivity.class);
        tapRow(hub.findViewById(R.id.lv_top1_catalogs), "问诊量表");
        ListView sheets = hub.findViewById(R.id.lv_single_sheets);
        AppHost.waitFor(() -> rows(sheets).contains("失眠严重程度"));
        sheets.performItemClick(null, 0, 0);
        Activity send = nextOf(hub, DoctorInquirySheetSendActivity.class);
        send.findViewById(R.id.tv_startchat).performClick();
        assertTrue(texts(AppHost.dialog().getWindow().getDecorView()).contains("确定发送问诊单给患者吗"));
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        waitAnswered("addPrescriptionV2");
        String sent = read("getPatientPrescriptions");
        assertTrue(sent, sent.contains("\"patientAccountNo\":\"20000001\"") && sent.contains("\"drugType\":\"JC\""));
        ListView msgs = chat.findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains("问诊量表|失眠严重程度指数量表"));
    }

    /** Taps the card (the doctor's message) of the chat's row that shows the text. */
    static void tapCard(ListView msgs, String text) {
        ((ViewGroup) rowView(msgs, text).findViewById(R.id.rightMessage)).getChildAt(0).performClick();
    }

    /** The page the screen's web view loads, as the stand-in serves it. */
    static String loadedPage(Activity screen) throws Exception {
        String url = shadowOf((android.webkit.WebView) screen.findViewById(R.id.webview1)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(BackendStandIn.baseUrl() + "/"));
        return page(url);
    }

    /**
     * The hub opens on the counsellors, one opens his page with his price and is sent to a patient; its genetic-testing
     * catalog lists the products, one opens its page and is sent, as an imaging exam is; their cards in the patient's chat open them.
     */
    @Test
    public void medicalServiceHubOpensTestingProduct() throws Exception {
        Activity index = signIn();
        Activity hub = homeGrid(index, "serviceItem");
        assertEquals(DoctorMedicalServiceActivity.class, hub.getClass());
        ListView counselors = hub.findViewById(R.id.lv_pc_doctors);
        AppHost.waitFor(() -> rows(counselors).contains("许宁"));
        tapRow(counselors, "许宁");
        Activity counselor = AppHost.next(hub);
        AppHost.waitFor(() -> "¥200/次".equals(((TextView) counselor.findViewById(R.id.tv_unit_price)).getText().toString()));
        assertTrue(loadedPage(counselor).contains("国家二级心理咨询师"));
        counselor.findViewById(R.id.tv_startchat).performClick();
        sendToAppPatient(counselor);
        waitAnswered("sendPsychologicalCounselor");
        String sends = read("getCounselorSends");
        assertTrue(sends, sends.contains("\"name\":\"许宁\"") && sends.contains("\"patientName\":\"王晓明\""));
        ListView catalogs = hub.findViewById(R.id.lv_top1_catalogs);
        int at = -1;
        for (int i = 0; i < catalogs.getAdapter().getCount(); i++) {
            if (texts(catalogs.getAdapter().getView(i, null, catalogs)).contains("基因检测")) at = i;
        }
        catalogs.performItemClick(null, at, at);
        ListView drugs = hub.findViewById(R.id.lv_com_drug);
        AppHost.waitFor(() -> rows(drugs).contains("叶酸代谢"));
        drugs.performItemClick(null, 0, 0);
        Activity detail = AppHost.next(hub);
        assertEquals(SpecialDrugDetailActivity.class, detail.getClass());
        assertTrue(loadedPage(detail).contains("叶酸代谢基因检测"));
        detail.findViewById(R.id.tv_startchat).performClick();
        sendToAppPatient(detail);
        waitAnswered("addPrescriptionV2");
        tapRow(catalogs, "医学影像");
        ListView exams = hub.findViewById(R.id.lv_imaging_exam);
        AppHost.waitFor(() -> rows(exams).contains("胸部 CT 平扫"));
        tapRow(exams, "胸部 CT 平扫");
        Activity exam = AppHost.next(hub);
        assertTrue(loadedPage(exam).contains("64 排螺旋 CT"));
        exam.findViewById(R.id.tv_startchat).performClick();
        sendToAppPatient(exam);
        waitAnswered("sendJCProductInfo");
        // the counsellor's, the test's and the exam's cards are in his chat, and open their screens
        ListView msgs = patientChat(index, "想做个检查").findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains("许宁|国家二级心理咨询师") && rows(msgs).contains("基因检测|叶酸代谢基因检测") && rows(msgs).contains("影像检查|胸部 CT 平扫"));
        Activity chat = (Activity) msgs.getContext();
        tapCard(msgs, "许宁|国家二级心理咨询师");
        assertTrue(loadedPage(nextOf(chat, com.cyvonor.doctor.activity.CounselorDetailActivity.class)).contains("许宁"));
        tapCard(msgs, "基因检测|叶酸代谢基因检测");
        assertEquals("geneticTestingOrder", nextOf(chat, com.cyvonor.doctor.activity.TestReportActivity.class).getIntent().getStringExtra("businessType"));
        tapCard(msgs, "影像检查|胸部 CT 平扫");
        assertTrue(loadedPage(nextOf(chat, com.cyvonor.doctor.activity.ImagingExamSendActivity.class)).contains("胸部 CT 平扫"));
    }

    /**
     * Service settings' 医疗服务 opens the hub on 门诊服务, the service catalog; a service the doctor prices becomes one of his own;
     * sent to a patient from 我的服务, its order is at his price and named, and its card in the patient's chat opens the order.
     */
    @Test
    public void outpatientServicePriced() throws Exception {
        Activity index = signIn();
        Activity settings = homeGrid(index, "serviceSetting");
        settings.findViewById(R.id.rl_medical_service).performClick();
        Activity hub = AppHost.next(settings);
        // No own services yet: 我的服务 shows its empty hint.
        AppHost.waitFor(() -> hub.findViewById(R.id.ll_empty_service).getVisibility() == View.VISIBLE);
        hub.findViewById(R.id.rl_menu12).performClick();
        ListView services = hub.findViewById(R.id.lv_service_items);
        AppHost.waitFor(() -> rows(services).contains("针灸") && rows(services).contains("推拿"));
        rowView(services, "针灸").findViewById(R.id.tv_send_service).performClick();
        ((EditText) AppHost.dialog().findViewById(R.id.et_input)).setText("60");
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        // the update's reply reloads the catalog shown, now with the price (then 我的服务 is loaded, not overwritten)
        AppHost.waitFor(() -> sent("updateDoctorSelfMedicalServiceItems") > 0 && rows(services).contains("60"));
        hub.findViewById(R.id.rl_menu11).performClick();
        AppHost.waitFor(() -> rows(services).contains("针灸") && rows(services).contains("60") && !rows(services).contains("推拿"));
        rowView(services, "针灸").findViewById(R.id.tv_send_service).performClick();
        sendToAppPatient(hub);
        AppHost.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        String sent = read("getPatientPrescriptions");
        assertTrue(sent, sent.contains("\"drugType\":\"ZL\"") && sent.contains("\"drugName\":\"针灸\"") && sent.contains("\"totalPrice\":\"60.00\""));
        ListView msgs = patientChat(index, "针灸什么时候做").findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains("针灸|我刚刚提交了一项医疗服务申请"));
        tapCard(msgs, "针灸|我刚刚提交了一项医疗服务申请");
        Activity order = nextOf((Activity) msgs.getContext(), com.cyvonor.doctor.activity.MedicalServiceDetailActivity.class);
        String orderNo = order.getIntent().getStringExtra("orderNo");
        assertTrue(orderNo, orderNo.startsWith("O") && sent.contains("\"orderNo\":\"" + orderNo + "\""));
        // the order screen shows the service sent, at his price
        AppHost.waitFor(() -> ((TextView) order.findViewById(R.id.tv_item_name)).getText().toString().equals("针灸")
                && ((TextView) order.findViewById(R.id.tv_price)).getText().toString().equals("¥60"));
    }

    /** Mine's test reports: 基因检测 tapped while the first tab's reports still load lists the genetic tests, not the first tab's reports. */
    @Test
    public void testReportTabTappedWhileLoading() throws Exception {
        Activity index = signIn();
        Activity reports;
        synchronized (BackendStandIn.class) { // the stand-in answers one request at a time: the first tab's reply comes after the tap
            reports = mine(index, R.id.rl_sheet_report);
            reports.findViewById(R.id.rl_menu2).performClick();
        }
        ListView genetic = ((PullToRefreshListView) reports.findViewById(R.id.lv_order)).getRefreshableView();
        AppHost.waitFor(() -> rows(genetic).contains("叶酸代谢基因检测"));
        org.junit.Assert.assertFalse(rows(genetic).contains("失眠严重程度指数量表"));
    }
}
