package com.cyvonor.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.cyvonor.doctor.activity.BusinessCardActivity;
import com.cyvonor.doctor.activity.ChronicDiseaseManageActivity;
import com.cyvonor.doctor.activity.DiagnosisRecordActivity;
import com.cyvonor.doctor.activity.DiagnosisRecordEditActivity;
import com.cyvonor.doctor.activity.DoctorInquirySheetSendActivity;
import com.cyvonor.doctor.activity.MedicalRecordEditActivity;
import com.cyvonor.doctor.activity.NameEditActivity;
import com.cyvonor.doctor.activity.NewPatientActivity;
import com.cyvonor.doctor.activity.PatientActivity;
import com.cyvonor.doctor.activity.PatientGroupActivity;
import com.cyvonor.doctor.activity.PatientGroupMembersActivity;
import com.cyvonor.model.PatientGroup;
import com.cyvonor.doctor.activity.PatientListActivity;
import com.cyvonor.doctor.activity.PatientListV2Activity;
import com.cyvonor.doctor.activity.PatientRecordActivity;
import com.cyvonor.doctor.activity.PatientToGroupActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.UpdatePatientInfoActivity;
import com.cyvonor.doctor.activity.UpdatePatientMemoActivity;
import com.cyvonor.model.DiscoverFragmentItemBean;
import com.cyvonor.model.JoinedPatientGroup;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.Patient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kankan.wheel.widget.WheelView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {
    @org.junit.After
    public void closeScreens() {
        AppHost.closeAll();
    }


    /** Taps the Home tab, then the grid item with the given key, and opens the screen it starts. */
    private static Activity homeGrid(Activity index, String key) throws Exception {
        ((TabWidget) index.findViewById(android.R.id.tabs)).getChildTabViewAt(0).performClick();
        AppHost.idle();
        GridView grid = index.findViewById(R.id.gridview_center);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (key.equals(((DiscoverFragmentItemBean) grid.getAdapter().getItem(i)).getItemValue())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return AppHost.next(index);
            }
        }
        throw new AssertionError("no grid item " + key);
    }

    private static int rows(ListView lv) {
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    private static ListView pullList(Activity a, int id) {
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** Signs in, opens the patient list from the Home grid and waits for the seed patients. */
    private static Activity patientList() throws Exception {
        Activity list = homeGrid(AppHost.signIn(), "listPatient");
        ListView lv = pullList(list, R.id.lv_patient);
        AppHost.waitFor(() -> rows(lv) >= 3);
        return list;
    }

    /** Taps a row of a list and opens the screen it starts. */
    private static Activity tapRow(Activity from, ListView lv, int row) throws Exception {
        int pos = row + lv.getHeaderViewsCount();
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        return AppHost.next(from);
    }

    /** Taps the patient with the given name in the patient list. */
    private static Activity tapPatient(Activity list, String name) throws Exception {
        ListView lv = pullList(list, R.id.lv_patient);
        for (int i = 0; i < rows(lv); i++) {
            if (name.equals(((Patient) lv.getAdapter().getItem(i + lv.getHeaderViewsCount())).getFullName())) return tapRow(list, lv, i);
        }
        throw new AssertionError("no patient " + name);
    }

    private static Activity tap(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        return AppHost.next(from);
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    private static void back(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        AppHost.idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static int answers(String action) {
        int n = 0;
        for (String a : BackendStandIn.answered()) if (a.equals(action)) n++;
        return n;
    }

    /** Reads the stand-in's store through one of its read actions. */
    private static String read(String action, String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BackendStandIn.baseUrl() + "/gateway/" + action + ".action").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(query.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps 发消息 on a patient's profile; returns the chat it opens. */
    private static Activity profileChat(Activity profile) throws Exception {
        profile.findViewById(R.id.doctor_detail_btn_chat).performClick();
        AppHost.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(profile).peekNextStartedActivity()) != null && !"com.cyvonor.doctor.activity.chat".equals(i.getAction())) shadowOf(profile).getNextStartedActivity();
            return i != null;
        });
        return AppHost.next(profile);
    }

    private static Patient localPatient(String accountNo) {
        List<Patient> l = AppHost.localDb().findAllByWhere(Patient.class, "accountNo='" + accountNo + "'");
        return l.isEmpty() ? null : l.get(0);
    }

    /** The patient list shows the doctor's patients; its VIP tab just the VIP one; typing a name narrows it. */
    @Test
    public void patientListShowsAndSearches() throws Exception {
        Activity list = patientList();
        assertEquals(PatientListV2Activity.class, list.getClass());
        ListView lv = pullList(list, R.id.lv_patient);
        assertEquals("患者管理(" + rows(lv) + ")", text(list, R.id.title_tv));
        list.findViewById(R.id.rl_menu2).performClick();
        AppHost.waitFor(() -> rows(lv) == 1 && "王晓明".equals(((Patient) lv.getAdapter().getItem(lv.getHeaderViewsCount())).getFullName()));
        list.findViewById(R.id.rl_menu1).performClick();
        AppHost.waitFor(() -> rows(lv) == 3);
        int before = answers("getDoctorPatientsV2");
        type(list, R.id.search_edittext, "李芳");
        AppHost.waitFor(() -> answers("getDoctorPatientsV2") > before && rows(lv) == 1);
        assertEquals("李芳", ((Patient) lv.getAdapter().getItem(lv.getHeaderViewsCount())).getFullName());
    }

    /** The groups list shows the doctor's tags; a group shows its members; a new group of two is listed; a member removed is gone. */
    @Test
    public void patientGroupsListMembersAndAdd() throws Exception {
        Activity groups = tap(patientList(), R.id.rl_patient_group);
        assertEquals(PatientGroupActivity.class, groups.getClass());
        ListView glv = groups.findViewById(R.id.listview);
        AppHost.waitFor(() -> glv.getAdapter().getCount() == 2);
        Activity members = tapRow(groups, glv, 0);
        assertEquals(PatientGroupMembersActivity.class, members.getClass());
        ListView mlv = members.findViewById(R.id.listView);
        AppHost.waitFor(() -> text(members, R.id.group_menber_tv).equals("分组成员(1)"));
        assertEquals("王晓明", ((Patient) mlv.getAdapter().getItem(0)).getFullName());

        Activity group = tap(groups, R.id.add_group_iv);
        type(group, R.id.group_name, "复诊");
        Activity pick = tap(group, R.id.group_menber_add);
        ListView plv = pick.findViewById(R.id.patient_listview);
        java.util.Set<String> picked = new java.util.HashSet<>();
        for (int i = 0; i < plv.getAdapter().getCount(); i++) {
            Patient p = (Patient) plv.getAdapter().getItem(i);
            if (p != null && ("李芳".equals(p.getFullName()) || "赵一鸣".equals(p.getFullName())) && picked.add(p.getAccountNo())) {
                plv.performItemClick(plv.getAdapter().getView(i, null, plv), i, i);
            }
        }
        pick.findViewById(R.id.save_tv).performClick();
        back(group, pick);
        group.findViewById(R.id.save_tv).performClick();
        AppHost.waitFor(group::isFinishing);
        back(groups, group);
        AppHost.waitFor(() -> glv.getAdapter().getCount() == 3);
        PatientGroup added = (PatientGroup) glv.getAdapter().getItem(2);
        assertEquals("复诊(2)", added.getGroupName() + "(" + added.getNumber() + ")");

        Activity edit = tapRow(groups, glv, 2);
        ListView elv = edit.findViewById(R.id.listView);
        AppHost.waitFor(() -> text(edit, R.id.group_menber_tv).equals("分组成员(2)"));
        int at = "李芳".equals(((Patient) elv.getAdapter().getItem(0)).getFullName()) ? 0 : 1;
        elv.getAdapter().getView(at, null, elv).findViewById(R.id.item_right).performClick();
        edit.findViewById(R.id.save_tv).performClick();
        AppHost.waitFor(edit::isFinishing);
        back(groups, edit);
        AppHost.waitFor(() -> "1".equals(((PatientGroup) glv.getAdapter().getItem(2)).getNumber()));
        Activity again = tapRow(groups, glv, 2);
        AppHost.waitFor(() -> text(again, R.id.group_menber_tv).equals("分组成员(1)"));
        assertEquals("赵一鸣", ((Patient) ((ListView) again.findViewById(R.id.listView)).getAdapter().getItem(0)).getFullName());
    }

    /** A group deleted from its members screen closes it without opening the member editor, and is gone from the list. */
    @Test
    public void deletedGroupOpensNoMemberEditor() throws Exception {
        Activity groups = tap(patientList(), R.id.rl_patient_group);
        ListView glv = groups.findViewById(R.id.listview);
        AppHost.waitFor(() -> glv.getAdapter().getCount() == 2);
        Activity members = tapRow(groups, glv, 0);
        AppHost.waitFor(() -> text(members, R.id.group_menber_tv).equals("分组成员(1)"));
        members.findViewById(R.id.delete_group_btn).performClick();
        AppHost.waitFor(members::isFinishing);
        assertEquals(null, shadowOf(members).getNextStartedActivity());
        back(groups, members);
        AppHost.waitFor(() -> glv.getAdapter().getCount() == 1);
    }

    /** The groups list whose first load failed (the server out of reach) is loaded when a group added comes back. */
    @Test
    public void groupsLoadedAfterFailedFirstLoad() throws Exception {
        Activity list = patientList();
        BackendStandIn.stop();
        Activity groups = tap(list, R.id.rl_patient_group);
        AppHost.joinThreads(PatientGroupActivity.class);
        AppHost.idle();
        AppHost.startBackend();
        ListView glv = groups.findViewById(R.id.listview);
        assertEquals(0, glv.getAdapter().getCount());
        Activity group = tap(groups, R.id.add_group_iv);
        type(group, R.id.group_name, "复诊");
        group.findViewById(R.id.save_tv).performClick();
        AppHost.waitFor(group::isFinishing);
        back(groups, group);
        AppHost.waitFor(() -> glv.getAdapter().getCount() == 2); // the doctor's groups
    }

    /** Saves the screen while the server can't be reached: it tells 保存失败 and stays; saved again, the patient is in the group named. */
    private static void savedAgainAfterFailure(Activity screen, String tagName, String patientAccountNo) throws Exception {
        BackendStandIn.stop();
        screen.findViewById(R.id.save_tv).performClick();
        AppHost.waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        AppHost.startBackend();
        screen.findViewById(R.id.save_tv).performClick();
        AppHost.waitFor(screen::isFinishing);
        assertTrue(read("getDoctorPatientsByTag", "doctorAccountNo=10000002&tagName=" + tagName).contains(patientAccountNo));
    }

    /** A new group whose member's add fails (the server out of reach) tells 保存失败 and stays open; saved again, the member is in it. */
    @Test
    public void failedGroupAddKeepsScreen() throws Exception {
        Activity list = patientList();
        // opened as a patient's 新建分组 opens it, with him as its first member
        Activity group = AppHost.start(new Intent(list, PatientGroupMembersActivity.class).putExtra("patient", localPatient("20000003")));
        type(group, R.id.group_name, "复诊");
        savedAgainAfterFailure(group, "复诊", "20000003");
    }

    /** A group's rename that fails (the server out of reach) tells 保存失败 and keeps the screen; saved again, the group is renamed. */
    @Test
    public void failedGroupRenameKeepsScreen() throws Exception {
        Activity groups = tap(patientList(), R.id.rl_patient_group);
        ListView glv = groups.findViewById(R.id.listview);
        AppHost.waitFor(() -> glv.getAdapter().getCount() == 2);
        Activity members = tapRow(groups, glv, 0);
        AppHost.waitFor(() -> text(members, R.id.group_menber_tv).equals("分组成员(1)"));
        type(members, R.id.group_name, "原发性高血压");
        savedAgainAfterFailure(members, "原发性高血压", "20000001");
    }

    /** A patient's group joined while the server can't be reached tells 保存失败 and keeps the screen; saved again, he is in it. */
    @Test
    public void failedGroupJoinKeepsScreen() throws Exception {
        Activity list = patientList();
        Activity join = AppHost.start(new Intent(list, PatientToGroupActivity.class).putExtra("patient", localPatient("20000003")));
        ListView lv = join.findViewById(R.id.listview);
        AppHost.waitFor(() -> lv.getAdapter().getCount() == 2);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        String tag = ((JoinedPatientGroup) lv.getAdapter().getItem(0)).getGroupName();
        savedAgainAfterFailure(join, tag, "20000003");
    }

    /** A search in the groups list shows the groups found and keeps the doctor's stored groups. */
    @Test
    public void groupSearchKeepsStoredGroups() throws Exception {
        Activity groups = tap(patientList(), R.id.rl_patient_group);
        ListView glv = groups.findViewById(R.id.listview);
        AppHost.waitFor(() -> glv.getAdapter().getCount() == 2);
        int before = answers("getDoctorPatientTagNum");
        type(groups, R.id.search_edittext, "失眠");
        AppHost.waitFor(() -> answers("getDoctorPatientTagNum") > before && glv.getAdapter().getCount() == 1);
        AppHost.idle();
        assertEquals(2, AppHost.localDb().findAllByWhere(PatientGroup.class, "doctorAccountNo='10000002'").size());
    }

    /** The search text cleared in the groups list shows all the doctor's groups again. */
    @Test
    public void clearedGroupSearchListsAllGroups() throws Exception {
        Activity groups = tap(patientList(), R.id.rl_patient_group);
        ListView glv = groups.findViewById(R.id.listview);
        AppHost.waitFor(() -> glv.getAdapter().getCount() == 2);
        type(groups, R.id.search_edittext, "失眠");
        AppHost.waitFor(() -> glv.getAdapter().getCount() == 1);
        type(groups, R.id.search_edittext, "");
        AppHost.waitFor(() -> glv.getAdapter().getCount() == 2);
    }

    /**
     * A row of the list opens the patient's record; its header opens the profile; marked important there, he is in
     * the list's important tab; 发消息 opens his chat. A patient read with an empty account names none.
     */
    @Test
    public void patientRecordAndProfile() throws Exception {
        Activity list = patientList();
        Activity record = tapPatient(list, "李芳");
        assertEquals(PatientRecordActivity.class, record.getClass());
        assertEquals("李芳", text(record, R.id.doctor_detail_tv_fullname));
        Activity profile = tap(record, R.id.account_rl);
        assertEquals(PatientActivity.class, profile.getClass());
        assertEquals("李芳", text(profile, R.id.tv_patient_name));
        profile.findViewById(R.id.v_switch_1).performClick();
        AppHost.waitFor(() -> answers("updateDoctorPatientImportant") > 0);
        list.findViewById(R.id.rl_menu3).performClick();
        ListView lv = pullList(list, R.id.lv_patient);
        AppHost.waitFor(() -> rows(lv) == 2);
        assertEquals("李芳", ((Patient) lv.getAdapter().getItem(lv.getHeaderViewsCount() + 1)).getFullName());
        Activity chat = profileChat(profile);
        AppHost.waitFor(() -> text(chat, R.id.title_tv).startsWith("李芳"));
        assertFalse(read("getPatientV3", "fromAccountNo=10000002&patientAccountNo=").contains("王晓明"));
    }

    /** The record's VIP switch shows the patient's flag; tapped off, the flag is sent and kept locally. */
    @Test
    public void recordSwitchSendsImportant() throws Exception {
        Activity record = tapPatient(patientList(), "王晓明");
        com.cyvonor.view.SwitchView vip = record.findViewById(R.id.v_switch_1);
        assertTrue(vip.isOpened());
        vip.performClick();
        AppHost.waitFor(() -> answers("updateDoctorPatientImportant") == 1 && Integer.valueOf(0).equals(localPatient("20000001").getImportant()));
        assertTrue(read("getDoctorPatients", "accountNo=20000001").contains("\"important\":0"));
    }

    /** A patient's guest state changed on the server, his account number kept, is saved locally when a patient list checks its copies. */
    @Test
    public void patientGuestStateSavedLocally() throws Exception {
        Activity list = patientList();
        assertEquals(0, (int) localPatient("20000003").getGuest());
        assertTrue(read("updatePatient", "patientAccountNo=20000003&guest=1").contains("\"ACK\""));
        AppHost.start(new Intent(list, PatientListActivity.class).putExtra("pickPatient", true)); // as the prescribing screens open it
        AppHost.waitFor(() -> answers("getDoctorPatientsSummary") > 0 && localPatient("20000003").getGuest() == 1);
    }

    /**
     * A blacklisted patient is off the reloaded patient list (the chat menu's 加入黑名单 has no caller in the app: the
     * mark is sent as it sends it); her chat offers to take her off the blacklist, and then she is listed again. A patient
     * blacklisted before he had a chat is offered the same in his new chat.
     */
    @Test
    public void blacklistedPatientIsOffTheList() throws Exception {
        Activity list = patientList();
        Activity profile = tap(tapPatient(list, "李芳"), R.id.account_rl);
        assertTrue(read("doctorAddPatientToBlackList", "fromAccountNo=10000002&patientAccountNo=20000002").contains("\"ACK\""));
        PullToRefreshListView pull = list.findViewById(R.id.lv_patient);
        ListView lv = pull.getRefreshableView();
        pull.performPull(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
        AppHost.waitFor(() -> "患者管理(2)".equals(text(list, R.id.title_tv)) && rows(lv) == 2);
        for (int i = 0; i < rows(lv); i++) assertFalse("李芳".equals(((Patient) lv.getAdapter().getItem(i + lv.getHeaderViewsCount())).getFullName()));
        Activity chat = profileChat(profile);
        TextView start = chat.findViewById(R.id.tv_startchat);
        AppHost.waitFor(() -> "已拉黑患者，移出黑名单".contentEquals(start.getText()));
        start.performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> answers("doctorDelPatientFromBlackList") > 0 && start.getVisibility() == View.GONE);
        pull.performPull(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.PULL_FROM_START);
        AppHost.waitFor(() -> "患者管理(3)".equals(text(list, R.id.title_tv)) && rows(lv) == 3);
        Activity his = tap(tapPatient(list, "赵一鸣"), R.id.account_rl);
        assertTrue(read("doctorAddPatientToBlackList", "fromAccountNo=10000002&patientAccountNo=20000003").contains("\"ACK\""));
        TextView restart = profileChat(his).findViewById(R.id.tv_startchat);
        AppHost.waitFor(() -> "已拉黑患者，移出黑名单".contentEquals(restart.getText()));
    }

    /** The doctor's remark for a patient is saved to the backend and the local database. */
    @Test
    public void editPatientRemark() throws Exception {
        Activity record = tapPatient(patientList(), "李芳");
        Activity profile = tap(record, R.id.account_rl);
        Activity memo = tap(profile, R.id.rl_edit_memo);
        assertEquals(UpdatePatientMemoActivity.class, memo.getClass());
        type(memo, R.id.et_memo, "血压控制良好");
        memo.findViewById(R.id.save_tv).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(memo::isFinishing);
        back(profile, memo);
        assertEquals("血压控制良好", text(profile, R.id.tv_memo));
        String account = profile.getIntent().getStringExtra("patientAccountNo");
        assertEquals("血压控制良好", localPatient(account).getMemo());
        assertTrue(read("getDoctorPatientMemos", "patientAccountNo=" + account).contains("血压控制良好"));

        // the tags offered are the doctor's groups, hers (失眠) selected; one more picked, she is in both
        Activity tags = tap(profile, R.id.rl_edit_tag);
        View tagsLL = tags.findViewById(R.id.ll_tags);
        AppHost.waitFor(() -> tagsLL.findViewWithTag("高血压") != null);
        assertEquals(tags.getResources().getColor(R.color.green_default), ((TextView) tagsLL.findViewWithTag("失眠")).getCurrentTextColor());
        tagsLL.findViewWithTag("高血压").performClick();
        tags.findViewById(R.id.save_tv).performClick();
        AppHost.waitFor(tags::isFinishing);
        back(profile, tags);
        assertEquals("失眠,高血压", text(profile, R.id.tv_tag));
        assertEquals("失眠,高血压", localPatient(account).getTags());
        assertTrue(read("getDoctorPatientsByTag", "doctorAccountNo=10000002&tagName=高血压").contains(account));
    }

    /** The patient's feature text edited on his record is sent to the backend. */
    @Test
    public void editPatientFeature() throws Exception {
        Activity record = tapPatient(patientList(), "李芳");
        Activity edit = tap(record, R.id.ll_edit_feature);
        assertEquals(NameEditActivity.class, edit.getClass());
        type(edit, R.id.register_et_validate_code, "青霉素过敏");
        edit.findViewById(R.id.register_btn_code_submit).performClick();
        AppHost.waitFor(edit::isFinishing);
        back(record, edit);
        AppHost.waitFor(() -> answers("updateDoctorPatientFeature") > 0);
        assertTrue(read("getPatientFeature", "patientAccountNo=" + record.getIntent().getStringExtra("patientAccountNo")).contains("青霉素过敏"));
    }

    /** The patient's info edited from the profile (a city and an earlier birthday picked) is saved, shown and kept locally, his age following; a name is required. */
    @Test
    public void editPatientInfo() throws Exception {
        Activity profile = tap(tapPatient(patientList(), "赵一鸣"), R.id.account_rl);
        Activity info = tap(profile, R.id.rl_edit_patient);
        assertEquals(UpdatePatientInfoActivity.class, info.getClass());
        type(info, R.id.fullname_et, "");
        info.findViewById(R.id.tst_updateInfo).performClick();
        AppHost.idle();
        assertEquals("姓名不可以为空", ShadowToast.getTextOfLatestToast());
        type(info, R.id.fullname_et, "赵一鸣");
        type(info, R.id.mobile_et, "13900000033");
        info.findViewById(R.id.rl_location).performClick();
        Activity cities = AppHost.nextOf(info, com.cyvonor.doctor.activity.LocationPickActivity.class);
        ((WheelView) cities.findViewById(R.id.id_province)).setCurrentItem(1);
        ((WheelView) cities.findViewById(R.id.id_city)).setCurrentItem(1);
        cities.findViewById(R.id.btn_confirm).performClick();
        back(info, cities);
        info.findViewById(R.id.rl_birthday).performClick();
        Activity date = AppHost.nextOf(info, com.cyvonor.doctor.activity.DatePickActivity.class);
        WheelView year = date.findViewById(R.id.id_year);
        year.setCurrentItem(year.getCurrentItem() - 1);
        date.findViewById(R.id.btn_confirm).performClick();
        back(info, date);
        info.findViewById(R.id.tst_updateInfo).performClick();
        AppHost.waitFor(info::isFinishing);
        back(profile, info);
        assertEquals("13900000033", text(profile, R.id.account_tv_mobile));
        assertEquals("13900000033", localPatient("20000003").getMobile());
        String stored = read("getDoctorPatients", "accountNo=20000003");
        assertTrue(stored, stored.contains("13900000033") && stored.contains("苏州市") && stored.contains("\"age\":" + java.time.Period.between(java.time.LocalDate.of(2017, 1, 5), java.time.LocalDate.now()).getYears() + ",\"birthday\":\"2017-01-05\""));
        assertEquals("江苏省 , 苏州市", localPatient("20000003").getCityName());
    }

    /** A later city picked, then a province with fewer cities: its first city is picked. */
    @Test
    public void pickCityOfSmallerProvince() throws Exception {
        Activity info = tap(tap(tapPatient(patientList(), "赵一鸣"), R.id.account_rl), R.id.rl_edit_patient);
        info.findViewById(R.id.rl_location).performClick();
        Activity cities = AppHost.nextOf(info, com.cyvonor.doctor.activity.LocationPickActivity.class);
        ((WheelView) cities.findViewById(R.id.id_province)).setCurrentItem(1);
        ((WheelView) cities.findViewById(R.id.id_city)).setCurrentItem(1);
        ((WheelView) cities.findViewById(R.id.id_province)).setCurrentItem(2);
        cities.findViewById(R.id.btn_confirm).performClick();
        back(info, cities);
        assertEquals("北京市 , 北京市", text(info, R.id.account_tv_location));
    }

    /** The business card shows the doctor and his QR code (his page); a patient added by hand is then found in the patient list and offered for a group. */
    @Test
    public void businessCardAndManualAdd() throws Exception {
        Activity index = AppHost.signIn();
        Activity card = homeGrid(index, "addPatient");
        assertEquals(BusinessCardActivity.class, card.getClass());
        AppHost.waitFor(() -> text(card, R.id.tv_doctor_name).equals("林志远"));
        assertEquals("城东社区医院", text(card, R.id.tv_hospital_name));
        // the QR code scans to the doctor's page
        android.widget.ImageView qr = card.findViewById(R.id.img_business_card);
        AppHost.waitFor(() -> qr.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && AppHost.qrText(((android.graphics.drawable.BitmapDrawable) qr.getDrawable()).getBitmap()).equals(BackendStandIn.baseUrl() + "/web/doctor/2"));

        Activity picker = AppHost.start(new Intent(index, PatientListActivity.class).putExtra("pickPatient", 1));
        Activity add = tap(picker, R.id.add_patient);
        assertEquals(NewPatientActivity.class, add.getClass());
        addByHand(add);
        Activity list = homeGrid(index, "listPatient");
        ListView lv = pullList(list, R.id.lv_patient);
        AppHost.waitFor(() -> rows(lv) >= 3); // the whole list first, so its reply can't come after the search's
        int before = answers("getDoctorPatientsV2");
        type(list, R.id.search_edittext, "孙悦");
        AppHost.waitFor(() -> answers("getDoctorPatientsV2") > before && rows(lv) == 1);
        assertEquals("13900000009", ((Patient) lv.getAdapter().getItem(lv.getHeaderViewsCount())).getMobile());
        // offered for a new group, he reads as the others do
        ListView plv = tap(tap(tap(list, R.id.rl_patient_group), R.id.add_group_iv), R.id.group_menber_add).findViewById(R.id.patient_listview);
        String rows = "";
        for (int i = 0; i < plv.getAdapter().getCount(); i++) rows += AppHost.texts(plv.getAdapter().getView(i, null, plv));
        assertTrue(rows, rows.contains("李芳(女 已婚 33岁)") && rows.contains("孙悦( )"));
    }

    /** Types a new patient's name and mobile into the hand-add screen, and saves him. */
    private static void addByHand(Activity add) throws Exception {
        type(add, R.id.name_et, "孙悦");
        type(add, R.id.mobile_et, "13900000009");
        add.findViewById(R.id.save_tv).performClick();
        AppHost.waitFor(add::isFinishing);
    }

    /** Opens the main screen's patient tab (PatientListFragment); returns its view. */
    private static View patientTab(Activity index) {
        androidx.fragment.app.FragmentManager fm = ((androidx.fragment.app.FragmentActivity) index).getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
        ((com.cyvonor.doctor.activity.IndexActivity) index).setTabDoctorList(ft, null);
        ft.commitNow();
        return fm.findFragmentByTag(com.cyvonor.doctor.activity.IndexActivity.TAB_PATIENTLIST_NAME).getView();
    }

    /** A patient added by hand from the patient tab while it is empty is shown in it, its title counting him. */
    @Test
    public void patientAddedToEmptyTabIsShown() throws Exception {
        Activity index = AppHost.signIn("13800000004"); // a doctor with no patients
        View tab = patientTab(index);
        AppHost.waitFor(() -> answers("getDoctorPatients") == 2); // the main screen's and the tab's
        AppHost.joinThreads(com.cyvonor.doctor.fragment.PatientListFragment.class);
        AppHost.idle();
        tab.findViewById(R.id.add_patient).performClick();
        addByHand(tap(AppHost.nextOf(index, com.cyvonor.doctor.activity.NewPatientWayActivity.class), R.id.rl_addpatient_hand));
        AppHost.waitFor(() -> "患者  ( 1 )".contentEquals(((TextView) tab.findViewById(R.id.title_tv)).getText()));
    }

    /** The patient tab opened with fewer patients kept on the phone than the server has (one added elsewhere) loads them all. */
    @Test
    public void patientTabLoadsPatientAddedElsewhere() throws Exception {
        Activity index = AppHost.signIn();
        assertTrue(read("addDoctorPatient", "fromAccountNo=10000002&fullName=孙悦&mobile=13900000009").contains("\"ACK\""));
        View tab = patientTab(index);
        AppHost.waitFor(() -> "患者  ( 4 )".contentEquals(((TextView) tab.findViewById(R.id.title_tv)).getText()));
    }

    /** The patient list, empty, shows a patient added by hand from the patient tab's add screen, its title counting him. */
    @Test
    public void patientAddedToEmptyListIsShown() throws Exception {
        Activity index = AppHost.signIn("13800000004"); // a doctor with no patients
        Activity list = AppHost.start(new Intent(index, PatientListActivity.class).putExtra("pickPatient", true)); // as the prescribing screens open it
        AppHost.waitFor(() -> answers("getDoctorPatients") == 2); // the main screen's and the list's
        AppHost.joinThreads(PatientListActivity.class);
        AppHost.idle();
        addByHand(tap(AppHost.start(new Intent(index, com.cyvonor.doctor.activity.NewPatientWayActivity.class).putExtra("broadcastID", 1)), R.id.rl_addpatient_hand)); // as the tab's add button opens it
        AppHost.waitFor(() -> "患者列表( 1 )".equals(text(list, R.id.title_tv)));
    }

    /** The row of the record screen's list whose record has the chief complaint, or -1. */
    private static int recordRow(ListView lv, String chief) {
        for (int i = 0; i < rows(lv); i++) {
            if (chief.equals(((MedicalRecord) lv.getAdapter().getItem(i + lv.getHeaderViewsCount())).getChiefComplain())) return i + lv.getHeaderViewsCount();
        }
        return -1;
    }

    /**
     * A new medical record written from the patient's record, with a picture she sent in the chat picked for it,
     * appears in its list naming her; her filled sheet, listed without the empty tip and called into it, fills its complaint;
     * it can be deleted. A picture deleted in the chat pictures is gone from them, also when they are opened again.
     */
    @Test
    public void writeMedicalRecord() throws Exception {
        Activity record = tapPatient(patientList(), "李芳");
        String acc = record.getIntent().getStringExtra("patientAccountNo");
        java.io.File photo = java.io.File.createTempFile("tongue", ".png");
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(photo));
        com.tencent.imsdk.v2.V2TIMManager.getInstance().deliverIncomingMessage(com.tencent.imsdk.v2.V2TIMManager.getMessageManager().createImageMessage(photo.getPath()), acc, null);
        // the new record takes its visiting patient from those the record screen stored locally
        AppHost.waitFor(() -> !AppHost.localDb().findAllByWhere(com.cyvonor.model.ActualPatient.class, "patientAccountNo='" + acc + "'").isEmpty());
        Activity edit = tap(record, R.id.tv_new_record);
        assertEquals(MedicalRecordEditActivity.class, edit.getClass());
        type(edit, R.id.et_chief, "头晕三天");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        Activity chatPics = chatPictures(edit);
        androidx.recyclerview.widget.RecyclerView grid = chatPics.findViewById(R.id.rv_photos);
        grid.getChildAt(1).findViewById(R.id.rl_selected).performClick();
        AppHost.idle();
        chatPics.findViewById(R.id.tv_finish_select).performClick();
        back(edit, chatPics);
        edit.findViewById(R.id.save_tv).performClick();
        AppHost.waitFor(() -> "病历保存成功".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.waitFor(edit::isFinishing);
        back(record, edit);
        ListView lv = pullList(record, R.id.listview);
        AppHost.waitFor(() -> recordRow(lv, "头晕三天") >= 0);
        assertTrue(((MedicalRecord) lv.getAdapter().getItem(recordRow(lv, "头晕三天"))).getPic1().startsWith("/media/chat/"));

        lv.getAdapter().getView(recordRow(lv, "头晕三天"), null, lv).findViewById(R.id.tv_edit_record).performClick();
        Activity opened = AppHost.nextOf(record, MedicalRecordEditActivity.class);
        assertEquals(View.VISIBLE, opened.findViewById(R.id.tv_del_record).getVisibility());
        // the record names its visiting patient; her filled sheet, called into it, fills its chief complaint and condition
        assertEquals("李芳  女  33岁", text(opened, R.id.doctor_detail_tv_fullname));
        AppHost.waitFor(() -> opened.findViewById(R.id.tv_call).getVisibility() == View.VISIBLE);
        Activity sheets = tap(opened, R.id.tv_call);
        ListView slv = pullList(sheets, R.id.listview);
        AppHost.waitFor(() -> rows(slv) == 1);
        assertEquals(View.GONE, sheets.findViewById(R.id.empty_rl).getVisibility()); // 暂无可调用的问诊单 only when none
        Activity sheet = tapRow(sheets, slv, 0);
        assertEquals("调用问诊单", text(sheet, R.id.tv_startchat)); // its button says what it does, as the record's button names it
        sheet.findViewById(R.id.tv_startchat).performClick();
        back(sheets, sheet);
        back(opened, sheets);
        assertEquals("入睡困难三个月", text(opened, R.id.et_chief));
        assertTrue(text(opened, R.id.et_condition).startsWith("入睡需一小时以上"));
        opened.findViewById(R.id.tv_del_record).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> AppHost.dialog().findViewById(R.id.rl_confirm_btn) != null);
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        back(record, opened);
        AppHost.waitFor(() -> recordRow(lv, "头晕三天") < 0);
        // her picture deleted in its preview (the seed doctor may delete chat records), the chat pictures load anew
        Activity pictures = chatPictures(tap(record, R.id.tv_new_record));
        androidx.recyclerview.widget.RecyclerView shown = pictures.findViewById(R.id.rv_photos);
        Object before = shown.getAdapter();
        shown.getChildAt(1).performClick();
        AppHost.nextOf(pictures, com.cyvonor.doctor.activity.PictureMultiPreviewActivity.class).findViewById(R.id.tv_del).performClick();
        AppHost.waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()) && shown.getAdapter() != before && shown.getAdapter().getItemCount() == 0);
        chatPictures(tap(record, R.id.tv_new_record), 0); // opened again, still none
    }

    /** A picture picked from the chat pictures and then deleted there leaves none picked when they load anew. */
    @Test
    public void chatPicturesReloadedPickNone() throws Exception {
        Activity record = tapPatient(patientList(), "李芳");
        String acc = record.getIntent().getStringExtra("patientAccountNo");
        java.io.File photo = java.io.File.createTempFile("tongue", ".png");
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream(photo));
        com.tencent.imsdk.v2.V2TIMManager.getInstance().deliverIncomingMessage(com.tencent.imsdk.v2.V2TIMManager.getMessageManager().createImageMessage(photo.getPath()), acc, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        Activity pictures = chatPictures(tap(record, R.id.tv_new_record));
        androidx.recyclerview.widget.RecyclerView shown = pictures.findViewById(R.id.rv_photos);
        shown.getChildAt(1).findViewById(R.id.rl_selected).performClick();
        AppHost.idle();
        assertTrue(text(pictures, R.id.tv_finish_select).startsWith("1/"));
        Object before = shown.getAdapter();
        shown.getChildAt(1).performClick();
        AppHost.nextOf(pictures, com.cyvonor.doctor.activity.PictureMultiPreviewActivity.class).findViewById(R.id.tv_del).performClick();
        AppHost.waitFor(() -> shown.getAdapter() != before && shown.getAdapter().getItemCount() == 0);
        assertTrue(text(pictures, R.id.tv_finish_select).startsWith("0/"));
    }

    /** Picks 从聊天记录选择 for a new record's picture: the chat pictures open with the month and her picture. */
    private static Activity chatPictures(Activity edit) throws Exception {
        return chatPictures(edit, 2);
    }

    /** Picks 从聊天记录选择 for a new record's picture: the chat pictures open with the given number of rows (months and pictures). */
    private static Activity chatPictures(Activity edit, int items) throws Exception {
        GridView pics = edit.findViewById(R.id.gv_upload_pic);
        pics.getAdapter().getView(0, null, pics).findViewById(R.id.iv_upload).performClick();
        Activity options = AppHost.nextOf(edit, com.cyvonor.doctor.activity.BottomSelectDialogActivity.class);
        ListView olv = options.findViewById(R.id.listview);
        olv.performItemClick(olv.getAdapter().getView(1, null, olv), 1, 1); // 从聊天记录选择
        back(edit, options);
        Activity chatPics = AppHost.nextOf(edit, com.cyvonor.doctor.activity.DoctorPatientPicturesActivity.class);
        androidx.recyclerview.widget.RecyclerView grid = chatPics.findViewById(R.id.rv_photos);
        AppHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == items && grid.getChildCount() == items); // the month, her picture
        return chatPics;
    }

    /** Opens the diagnosis records from the chronic-disease screen's menu and waits for those loaded. */
    private static ListView diagnosisRecords(Activity manage) throws Exception {
        manage.findViewById(R.id.rl_popmenu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_diagnosis_record).performClick();
        Activity records = AppHost.next(manage);
        assertEquals(DiagnosisRecordActivity.class, records.getClass());
        ListView rlv = records.findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> rlv.getAdapter().getCount() > 0); // the record he has
        return rlv;
    }

    /** The chronic-disease tab's one patient, opened: his follow-up screen. */
    private static Activity chronicManage() throws Exception {
        Activity list = patientList();
        list.findViewById(R.id.rl_menu4).performClick();
        ListView lv = pullList(list, R.id.lv_patient);
        AppHost.waitFor(() -> rows(lv) == 1);
        return tapRow(list, lv, 0);
    }

    /**
     * A patient under chronic-disease follow-up shows the open service and his records under 随访记录; a diagnosis
     * record written for him is listed there too; sending his records to him adds none and puts their card in his chat.
     */
    @Test
    public void chronicDiseaseAndDiagnosisRecord() throws Exception {
        Activity manage = chronicManage();
        assertEquals(ChronicDiseaseManageActivity.class, manage.getClass());
        AppHost.waitFor(() -> manage.findViewById(R.id.rl_popmenu).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, manage.findViewById(R.id.rl_open).getVisibility());
        androidx.recyclerview.widget.RecyclerView timeline = manage.findViewById(R.id.listview);
        AppHost.waitFor(() -> timeline.getAdapter().getItemCount() == 3); // a follow-up, his medical and diagnosis records
        ListView rlv = diagnosisRecords(manage);
        Activity records = (Activity) rlv.getContext();
        int before = rlv.getAdapter().getCount();
        Activity edit = tap(records, R.id.save_tv);
        assertEquals(DiagnosisRecordEditActivity.class, edit.getClass());
        edit.findViewById(R.id.rl_save).performClick();
        assertEquals("请输入病程小结内容", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_content, "血压稳定，继续原方");
        edit.findViewById(R.id.rl_save).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(edit::isFinishing);
        back(records, edit);
        AppHost.waitFor(() -> rlv.getAdapter().getCount() == before + 1);
        boolean shown = false;
        for (int i = 0; i < rlv.getAdapter().getCount(); i++) {
            Object r = rlv.getAdapter().getItem(i);
            shown |= r instanceof MedicalRecord && "血压稳定，继续原方".equals(((MedicalRecord) r).getContent());
        }
        assertTrue(shown);
        records.findViewById(R.id.toback).performClick();
        back(manage, records);
        AppHost.waitFor(() -> timeline.getAdapter().getItemCount() == 4);

        Activity again = (Activity) diagnosisRecords(manage).getContext();
        again.findViewById(R.id.bottom_rl).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> answers("sendDiagnosisRecords") == 1 && AppHost.dialog().findViewById(R.id.rl_confirm_btn) != null);
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        assertTrue(again.isFinishing());
        assertEquals(before + 1, diagnosisRecords(manage).getAdapter().getCount());
        // the records reached his chat as a card
        ListView messages = profileChat(tap(manage, R.id.rl_patient_icon)).findViewById(R.id.list);
        AppHost.waitFor(() -> {
            for (int i = 0; i < messages.getAdapter().getCount(); i++) if (AppHost.texts(messages.getAdapter().getView(i, null, messages)).contains("诊疗记录|王晓明的诊疗记录（2条）")) return true;
            return false;
        });
        // the card opens his records, named for him
        DrugsServicesTest.tapCard(messages, "诊疗记录|王晓明的诊疗记录（2条）");
        Activity opened = AppHost.nextOf((Activity) messages.getContext(), DiagnosisRecordActivity.class);
        AppHost.waitFor(() -> text(opened, R.id.tv_patient_info).startsWith("王晓明 "));
    }

    /** A follow-up reminder added from the chronic-disease screen is shown and saved with the frequency picked for it. */
    @Test
    public void reminderKeepsPickedFrequency() throws Exception {
        Activity manage = chronicManage();
        AppHost.waitFor(() -> manage.findViewById(R.id.rl_popmenu).getVisibility() == View.VISIBLE);
        manage.findViewById(R.id.rl_popmenu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_remind).performClick();
        Activity add = tap(AppHost.next(manage), R.id.rl_add);
        type(add, R.id.et_content, "每周复测血压");
        Activity date = tap(add, R.id.rl_remind_date);
        GridView days = date.findViewById(R.id.gv_quickly_date);
        for (int i = 0; i < days.getAdapter().getCount(); i++) {
            if (AppHost.texts(days.getAdapter().getView(i, null, days)).contains("一周后")) days.performItemClick(days.getAdapter().getView(i, null, days), i, i);
        }
        date.findViewById(R.id.btn_confirm).performClick();
        back(add, date);
        Activity types = tap(add, R.id.rl_remind_type);
        ListView tlv = types.findViewById(R.id.listview);
        tlv.performItemClick(tlv.getAdapter().getView(2, null, tlv), 2, 2); // 每周
        back(add, types);
        assertEquals("每周", text(add, R.id.tv_remind_type));
        add.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.waitFor(() -> answers("saveRemindItem") == 1);
        assertTrue(read("getRemindItems", "toAccountNo=20000001").contains("\"remindType\":\"weekly\""));
    }

    /** From a chat: the chat's chronic-disease function opens the service for a patient without it (发送随访表 then opens the doctor's sheet, sent as a card into the chat); he is then in the list's 慢病管理 tab. */
    @Test
    public void chronicDiseaseFromPatientChat() throws Exception {
        Activity list = patientList();
        Activity chat = profileChat(tap(tapPatient(list, "李芳"), R.id.account_rl));
        Activity manage = DrugsServicesTest.chatFunction(chat, "慢病管理", ChronicDiseaseManageActivity.class);
        assertEquals("20000002", manage.getIntent().getStringExtra("patientAccountNo"));
        AppHost.waitFor(() -> manage.findViewById(R.id.rl_open).getVisibility() == View.VISIBLE);
        manage.findViewById(R.id.rl_prescription_send).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> manage.findViewById(R.id.rl_popmenu).getVisibility() == View.VISIBLE
                && manage.findViewById(R.id.rl_open).getVisibility() == View.GONE);
        // 发送随访表 opens the doctor's follow-up sheet for her
        manage.findViewById(R.id.rl_popmenu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_followup).performClick();
        Activity sheet = AppHost.nextOf(manage, DoctorInquirySheetSendActivity.class);
        assertEquals("失眠严重程度指数量表", text(sheet, R.id.title_tv));
        assertEquals("李芳", sheet.getIntent().getStringExtra("fullName"));
        // sent, the sheet's card is in her chat
        sheet.findViewById(R.id.tv_startchat).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        ListView messages = chat.findViewById(R.id.list);
        AppHost.waitFor(() -> {
            for (int i = 0; i < messages.getAdapter().getCount(); i++) if (AppHost.texts(messages.getAdapter().getView(i, null, messages)).contains("问诊量表|失眠严重程度指数量表")) return true;
            return false;
        });
        list.findViewById(R.id.rl_menu4).performClick();
        ListView lv = pullList(list, R.id.lv_patient);
        AppHost.waitFor(() -> rows(lv) == 2);
    }

    /** The chronic-disease service opened from a chat while the server can't be reached: 处理中 is hidden and the network failure is told. */
    @Test
    public void chronicDiseaseOpenOfflineHidesLoading() throws Exception {
        Activity chat = profileChat(tap(tapPatient(patientList(), "李芳"), R.id.account_rl));
        Activity manage = DrugsServicesTest.chatFunction(chat, "慢病管理", ChronicDiseaseManageActivity.class);
        AppHost.waitFor(() -> manage.findViewById(R.id.rl_open).getVisibility() == View.VISIBLE);
        BackendStandIn.stop();
        manage.findViewById(R.id.rl_prescription_send).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.joinThreads(ChronicDiseaseManageActivity.class);
        AppHost.idle();
        assertEquals("网络异常，请稍后重试。", ShadowToast.getTextOfLatestToast());
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) assertFalse(d instanceof com.cyvonor.view.DialogLoading && d.isShowing());
    }

    /** Picker: the list opened to pick a patient returns the one confirmed. */
    @Test
    public void patientListAsPickerReturnsPatient() throws Exception {
        Activity index = AppHost.signIn();
        Activity pick = AppHost.start(new Intent(index, PatientListV2Activity.class).putExtra("pickPatient", 1));
        ListView lv = pullList(pick, R.id.lv_patient);
        AppHost.waitFor(() -> rows(lv) >= 3);
        assertEquals(View.GONE, pick.findViewById(R.id.ll_patient_opt).getVisibility());
        for (int i = 0; i < rows(lv); i++) {
            int pos = i + lv.getHeaderViewsCount();
            if ("李芳".equals(((Patient) lv.getAdapter().getItem(pos)).getFullName())) lv.performItemClick(null, pos, pos);
        }
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        assertTrue(pick.isFinishing());
        assertEquals("20000002", shadowOf(pick).getResultIntent().getStringExtra("patientAccountNo"));
    }

    /** The list opened by pickPatient 1 as a patient picker, left while the tapped patient's records load: no 发送处方给 dialog is shown for the closed screen. */
    @Test
    public void patientPickerLeftWhileLoadingShowsNoDialog() throws Exception {
        Activity index = AppHost.signIn();
        Activity pick = AppHost.start(new Intent(index, PatientListActivity.class).putExtra("pickPatient", 1));
        ListView lv = pick.findViewById(R.id.patient_list);
        AppHost.waitFor(() -> lv.getAdapter().getCount() > 1 && lv.getAdapter().getItem(1) != null);
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        AppHost.dialog().cancel();
        pick.findViewById(R.id.toback).performClick();
        AppHost.next(pick); // closes it
        AppHost.joinThreads(PatientListActivity.class);
        AppHost.idle();
        assertTrue(AppHost.dialog().findViewById(R.id.rl_confirm) == null);
    }

    /** Picker: a patient added by hand from the list opened to pick one is returned with his account number. */
    @Test
    public void pickerReturnsPatientAddedByHand() throws Exception {
        Activity pick = AppHost.start(new Intent(AppHost.signIn(), PatientListActivity.class).putExtra("pickPatient", 1));
        Activity add = tapRow(pick, pick.findViewById(R.id.patient_list), 0);
        addByHand(add);
        back(pick, add);
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        String account = ((Patient) shadowOf(add).getResultIntent().getSerializableExtra("patient")).getAccountNo();
        assertEquals(account, shadowOf(pick).getResultIntent().getStringExtra("patientAccountNo"));
    }

    /** A group member's removal refused by the server (the group dissolved meanwhile) shows its message and no longer 移除中. */
    @Test
    public void refusedMemberRemovalHidesLoading() throws Exception {
        Activity list = patientList();
        // opened as a group chat opens a member's page
        Activity info = AppHost.start(new Intent(list, com.cyvonor.doctor.activity.MemberGroupInfoActivity.class).putExtra("groupNo", "T3001")
                .putExtra("accountNo", "20000002").putExtra("accountType", "patient").putExtra("patient", localPatient("20000002")));
        AppHost.waitFor(() -> answers("getGroupMemberInfo") > 0);
        assertTrue(read("deleteChatGroup", "groupNo=T3001").contains("\"ACK\""));
        info.findViewById(R.id.ll_remove).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> "群聊不存在".equals(ShadowToast.getTextOfLatestToast()));
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) assertFalse(d instanceof com.cyvonor.view.DialogLoading && d.isShowing());
    }

    /** A referral whose detail offers accept/reject but names no status opens, its accept/reject bar hidden. */
    @Test
    public void referralWithoutStatusOpens() throws Exception {
        Activity index = AppHost.signIn();
        assertTrue(read("addReferralRecord", "referralRecordId=9302&toAccountNo=10000002&patientAccountNo=20000004&fullName=孙小雨&content=发热三天&acceptOpt=1").contains("\"ACK\""));
        Activity detail = AppHost.start(new Intent(index, com.cyvonor.doctor.activity.ReferralRecordDetailActivity.class).putExtra("referralRecordId", "9302"));
        AppHost.waitFor(() -> text(detail, R.id.tv_fullName).equals("孙小雨"));
        assertEquals("转诊单详情", text(detail, R.id.tv_page_title));
        assertEquals(View.GONE, detail.findViewById(R.id.ll_bottom_menu).getVisibility());
    }

    /** A referral accepted and its screen closed before the reply: the 转诊成功 dialog isn't shown for the closed screen. */
    @Test
    public void referralAcceptedAfterLeavingShowsNoDialog() throws Exception {
        Activity index = AppHost.signIn();
        Activity detail = AppHost.start(new Intent(index, com.cyvonor.doctor.activity.ReferralRecordDetailActivity.class).putExtra("referralRecordId", "9301"));
        AppHost.waitFor(() -> detail.findViewById(R.id.ll_bottom_menu).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.rl_complete).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        detail.findViewById(R.id.toback).performClick();
        AppHost.next(detail); // closes it
        AppHost.joinThreads(com.cyvonor.doctor.activity.ReferralRecordDetailActivity.class);
        AppHost.idle();
        assertEquals(1, answers("updateReferralRecordStatus"));
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) assertFalse(d instanceof com.cyvonor.view.DialogMsgOpt && d.isShowing());
    }

    /** Rule: a patient added by hand needs a name and a mobile number. */
    @Test
    public void newPatientNeedsNameAndMobile() throws Exception {
        Activity index = AppHost.signIn();
        Activity add = tap(AppHost.start(new Intent(index, PatientListActivity.class).putExtra("pickPatient", 1)), R.id.add_patient);
        int sent = answers("addDoctorPatient");
        add.findViewById(R.id.save_tv).performClick();
        assertEquals("请输入患者姓名", ShadowToast.getTextOfLatestToast());
        type(add, R.id.name_et, "孙悦");
        add.findViewById(R.id.save_tv).performClick();
        assertEquals("请输入患者手机号", ShadowToast.getTextOfLatestToast());
        AppHost.idle();
        assertEquals(sent, answers("addDoctorPatient"));
    }

    /** Rule: a new medical record is not sent before a visiting patient is chosen. */
    @Test
    public void newMedicalRecordNeedsVisitingPatient() throws Exception {
        Activity record = tapPatient(patientList(), "赵一鸣");
        Activity edit = tap(record, R.id.tv_new_record);
        type(edit, R.id.et_chief, "咳嗽");
        edit.findViewById(R.id.save_tv).performClick();
        assertEquals("请选择就诊人", ((TextView) AppHost.dialog().findViewById(R.id.msg)).getText().toString());
        assertFalse(edit.isFinishing());
    }

    /** The city picker left without a choice can be opened again from the patient's info, and offers each province once. */
    @Test
    public void patientCityPickerReopened() throws Exception {
        Activity info = tap(tap(tapPatient(patientList(), "赵一鸣"), R.id.account_rl), R.id.rl_edit_patient);
        info.findViewById(R.id.rl_location).performClick();
        Activity cities = AppHost.nextOf(info, com.cyvonor.doctor.activity.LocationPickActivity.class);
        int provinces = ((List<?>) cities.getIntent().getSerializableExtra("provinceList")).size();
        cities.onBackPressed();
        back(info, cities);
        assertTrue(info.findViewById(R.id.rl_location).isEnabled());
        info.findViewById(R.id.rl_location).performClick();
        Activity again = AppHost.nextOf(info, com.cyvonor.doctor.activity.LocationPickActivity.class);
        assertEquals(provinces, ((List<?>) again.getIntent().getSerializableExtra("provinceList")).size());
    }

    /** A diagnosis record expanded with 展开 is still shown whole, with 收起, when its row is drawn anew. */
    @Test
    public void expandedDiagnosisRecordStaysExpanded() throws Exception {
        Activity manage = chronicManage();
        AppHost.waitFor(() -> manage.findViewById(R.id.rl_popmenu).getVisibility() == View.VISIBLE);
        ListView rlv = diagnosisRecords(manage);
        TextView expand = rlv.getAdapter().getView(0, null, rlv).findViewById(R.id.expandButton);
        assertEquals("展开", expand.getText().toString());
        expand.performClick();
        assertEquals("收起", expand.getText().toString());
        View again = rlv.getAdapter().getView(0, null, rlv);
        assertEquals("收起", ((TextView) again.findViewById(R.id.expandButton)).getText().toString());
        assertEquals(Integer.MAX_VALUE, ((TextView) again.findViewById(R.id.tv_content)).getMaxLines());
    }
}
