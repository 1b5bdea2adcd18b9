package com.cyvonor.doctor;

import static com.cyvonor.doctor.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvonor.doctor.activity.BottomSelectDialogActivity;
import com.cyvonor.doctor.activity.ChatActivity;
import com.cyvonor.doctor.activity.ChatHistoryActivity;
import com.cyvonor.doctor.activity.DoctorRemindListActivity;
import com.cyvonor.doctor.activity.ImageViewActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.fragment.AssistantChatFragment;
import com.cyvonor.model.DiscoverFragmentItemBean;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.pictureselector.PictureSelectorUtils;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.VoiceMessage;
import com.wendu.webviewjavascriptbridge.WVJBWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class MessagesChatTest {
    @org.junit.After
    public void closeScreens() {
        AppHost.closeAll();
    }


    /**
     * The next screen the given one started. A second start of the main screen that the loading
     * screen may still post after sign-in is passed over.
     */
    private static Activity next(Activity from) throws Exception {
        AppHost.idle();
        pending(from);
        return AppHost.next(from);
    }

    /** The next started screen not yet opened, passing over a second start of the main screen. */
    private static Intent pending(Activity from) {
        Intent i;
        while ((i = shadowOf(from).peekNextStartedActivity()) != null && i.getComponent() != null
                && i.getComponent().getClassName().endsWith(".IndexActivity")) {
            shadowOf(from).getNextStartedActivity();
        }
        return i;
    }

    /** Opens the tab with the given tag and returns its fragment. */
    private static Fragment tab(Activity index, String tag) throws Exception {
        TabHost host = index.findViewById(android.R.id.tabhost);
        for (int i = 0; i < host.getTabWidget().getTabCount(); i++) {
            host.getTabWidget().getChildTabViewAt(i).performClick();
            if (tag.equals(host.getCurrentTabTag())) break;
        }
        AppHost.idle();
        return ((FragmentActivity) index).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The list a screen shows under the id (the inner list of a pull-to-refresh list). */
    private static ListView list(View v) {
        return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
    }

    private static String rows(AdapterView<?> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        return sb.toString();
    }

    /**
     * A patient writes to the doctor. (The conversation list checks the IM for conversations when it
     * shows; with none at all it takes the IM for offline and starts the app over from the splash.)
     */
    private static void patientWrites(String text) {
        patientWrites("20000001", text);
    }

    private static void patientWrites(String patient, String text) {
        V2TIMManager.getInstance().deliverIncomingMessage(
                V2TIMManager.getMessageManager().createTextMessage(text), patient, null);
    }

    /** The last message of an IM conversation, as the IM stand-in holds it. */
    private static V2TIMMessage lastMessage(String conversationID) throws Exception {
        V2TIMConversation[] found = new V2TIMConversation[1];
        V2TIMManager.getConversationManager().getConversation(conversationID, new V2TIMValueCallback<V2TIMConversation>() {
            public void onSuccess(V2TIMConversation c) {
                found[0] = c;
            }

            public void onError(int code, String desc) {
            }
        });
        AppHost.waitFor(() -> found[0] != null);
        return found[0].getLastMessage();
    }

    /** A patient's message opens a conversation in the list; tapping it opens the chat with that patient. */
    private static Activity openChat(Activity index, String text) throws Exception {
        return openChat(index, "20000001", text);
    }

    private static Activity openChat(Activity index, String patient, String text) throws Exception {
        patientWrites(patient, text);
        Fragment conv = tab(index, "conversationList");
        ListView list = conv.getView().findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> rows(list).contains(text));
        tapRow(list, text);
        Activity chat = next(index);
        assertEquals(ChatActivity.class, chat.getClass());
        ListView msgs = chat.findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains(text));
        return chat;
    }

    /**
     * 消息 lists the seeded chats with their last messages, the unread one marked as the tab's badge counts;
     * tapping 王晓明's opens his chat with his message. The doctor answers in the chat, then sends a picture; the chat and
     * the conversation list show them last;
     * the patient's picture draws in the chat (native graphics) and a tap opens it full screen; 转文字 on the patient's
     * voice message that can't be recognised answers 转文字失败 and can be tried again.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void patientChatShowsSentTextAndCustomMessage() throws Exception {
        Activity index = AppHost.signIn();
        ListView list = tab(index, "conversationList").getView().findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> rows(list).contains("王晓明|医生，最近头晕好些了。") && rows(list).contains("李芳|好的，按方子服用一周再看。"));
        View wang = list.getAdapter().getView(1, null, list), li = list.getAdapter().getView(2, null, list); // after the assistant's row
        assertTrue(texts(wang), !index.isFinishing() && texts(wang).startsWith("1|") && texts(wang).contains("王晓明") && texts(li).contains("李芳")
                && wang.findViewById(R.id.unread_num).getVisibility() == View.VISIBLE && li.findViewById(R.id.unread_num).getVisibility() != View.VISIBLE);
        assertEquals("1", ((TextView) index.findViewById(R.id.unread_msg_number)).getText().toString());
        tapRow(list, "王晓明");
        Activity chat = next(index);
        ListView msgs = chat.findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains("医生，最近头晕好些了。"));
        ((EditText) chat.findViewById(R.id.input)).setText("多喝水，早点休息");
        chat.findViewById(R.id.btn_send).performClick();
        AppHost.waitFor(() -> rows(msgs).contains("多喝水，早点休息"));
        // The typed answer goes out as a custom message (businessType answerByText); it is the conversation's last.
        assertEquals(V2TIMMessage.V2TIM_ELEM_TYPE_CUSTOM, lastMessage("c2c_20000001").getElemType());
        // a picture picked from the more panel is sent and shows last in the chat
        java.io.File pic = new java.io.File(chat.getCacheDir(), "tongue.png");
        java.nio.file.Files.write(pic.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        PictureSelectorUtils.setNextResult(java.util.Collections.singletonList(new LocalMedia(pic.getPath(), null)));
        // the input has the focus (Robolectric's window keeps no current focus of its own), then the more panel opens
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.input));
        chat.findViewById(R.id.btn_add).performClick();
        chat.findViewById(R.id.btn_photo).performClick();
        AppHost.waitFor(() -> msgs.getAdapter().getItem(msgs.getAdapter().getCount() - 1 - msgs.getFooterViewsCount()) instanceof ImageMessage);
        assertEquals(V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE, lastMessage("c2c_20000001").getElemType());
        tab(index, "conversationList");
        AppHost.waitFor(() -> rows(list).contains("[图片]"));
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(pic)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        V2TIMManager.getInstance().deliverIncomingMessage(V2TIMManager.getMessageManager().createImageMessage(pic.getPath()), "20000001", null);
        int last = msgs.getAdapter().getCount() - msgs.getFooterViewsCount();
        AppHost.waitFor(() -> msgs.getAdapter().getCount() - msgs.getFooterViewsCount() > last);
        View row = msgs.getAdapter().getView(last, null, msgs);
        ImageView shown = (ImageView) ((ViewGroup) ((ViewGroup) row.findViewById(R.id.leftMessage)).getChildAt(0)).getChildAt(0);
        assertEquals(Color.RED, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(5, 5));
        shown.performClick();
        Activity full = AppHost.nextOf(chat, ImageViewActivity.class);
        ImageView image = full.findViewById(R.id.image);
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
        // 转文字 on the patient's voice message that can't be recognised answers 转文字失败, and it can be tried again
        java.io.File sound = new java.io.File(chat.getCacheDir(), "voice.aac");
        java.nio.file.Files.write(sound.toPath(), new byte[64]);
        V2TIMManager.getInstance().deliverIncomingMessage(V2TIMManager.getMessageManager().createSoundMessage(sound.getPath(), 3), "20000001", null);
        AppHost.waitFor(() -> msgs.getAdapter().getItem(msgs.getAdapter().getCount() - 1 - msgs.getFooterViewsCount()) instanceof VoiceMessage);
        for (int i = 0; i < 2; i++) {
            int toasts = ShadowToast.shownToastCount(), at = msgs.getAdapter().getCount() - 1 - msgs.getFooterViewsCount();
            msgs.setSelection(at);
            AppHost.idle();
            msgs.showContextMenuForChild(msgs.getChildAt(at - msgs.getFirstVisiblePosition()));
            tapRow(((android.app.AlertDialog) AppHost.dialog()).getListView(), "转文字");
            AppHost.waitFor(() -> ShadowToast.shownToastCount() > toasts && "转文字失败！".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, msgs.getAdapter().getView(at, null, msgs).findViewById(R.id.tv_opt_tips).getVisibility());
        }
        // the assistant service account's conversation shows under its name
        patientWrites("ananfordoctor", "您有一条新的平台通知");
        AppHost.waitFor(() -> rows(list).contains("您有一条新的平台通知"));
        assertTrue(rows(list), rows(list).contains("医生助理") && !rows(list).contains("ananfordoctor"));
    }

    /** The patients' chat search lists only the patient whose name is typed. */
    @Test
    public void chatSearchFindsOnlyNamedPatient() throws Exception {
        Activity index = AppHost.signIn();
        tab(index, "conversationList").getView().findViewById(R.id.rl_search).performClick();
        Activity search = next(index);
        ListView list = list(search.findViewById(R.id.lv_patient));
        ((EditText) search.findViewById(R.id.search_edittext)).setText("李芳");
        AppHost.waitFor(() -> rows(list).contains("李芳"));
        assertTrue(!rows(list).contains("王晓明"));
    }

    /** The session menu of the chat (under its countdown); returns the item's view. */
    private static View sessionMenu(Activity chat, int item) {
        chat.findViewById(R.id.rl_countdown).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item);
    }

    /**
     * The paid chat shows its days left; the session menu rewards free messages (the chat's 10 more) and marks
     * the chat for later (it is then in the handle-later queue); ended, the chat reopens ended with the count rewarded.
     */
    @Test
    public void sessionMenuMarksChatHandleLater() throws Exception {
        Activity index = AppHost.signIn();
        // the chat counts down from the doctor's record of the chat that the conversation list keeps: opened once the list holds it
        tab(index, "conversationList");
        AppHost.waitFor(() -> !AppHost.localDb().findAllByWhere(com.cyvonor.model.ChatVO.class, "accountNo='10000002' and toAccountNo='20000001'").isEmpty());
        Activity chat = openChat(index, "我想复诊");
        TextView left = chat.findViewById(R.id.tv_countdown_label), remain = chat.findViewById(R.id.tv_chat_remind);
        // the seed's chat ends in the evening two days on
        AppHost.waitFor(() -> left.isShown() && left.getText().toString().matches("剩余[12]天\\d+小时"));
        View give = sessionMenu(chat, R.id.rl_give_times);
        assertEquals(View.VISIBLE, give.getVisibility());
        give.performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> "剩余18条".contentEquals(remain.getText()));
        sessionMenu(chat, R.id.rl_handle_later).performClick();
        AppHost.waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        View conv = tab(index, "conversationList").getView();
        AppHost.waitFor(() -> conv.findViewById(R.id.rl_handle_later).isShown());
        conv.findViewById(R.id.rl_handle_later).performClick();
        Activity later = next(index);
        ListView list = list(later.findViewById(R.id.lv_patient));
        AppHost.waitFor(() -> rows(list).contains("王晓明"));
        sessionMenu(chat, R.id.rl_end_chat).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> "会话已结束".equals(ShadowToast.getTextOfLatestToast()));
        ListView convs = tab(index, "conversationList").getView().findViewById(R.id.lv_patient);
        tapRow(convs, "我想复诊");
        Activity again = next(index);
        TextView start = again.findViewById(R.id.tv_startchat);
        AppHost.waitFor(() -> "剩余18条".contentEquals(((TextView) again.findViewById(R.id.tv_chat_remind)).getText()));
        assertTrue(start.isShown() && start.getText().toString().endsWith("重新发起会话"));
        assertTrue(!again.findViewById(R.id.ll_chat_timer).isShown());
    }

    /** A patient without an open chat: the doctor starts one for 24 hours and the chat counts down the hours left. */
    @Test
    public void startedChatShowsHoursLeft() throws Exception {
        Activity chat = openChat(AppHost.signIn(), "20000003", "医生，孩子咳嗽");
        TextView start = chat.findViewById(R.id.tv_startchat);
        AppHost.waitFor(() -> start.getVisibility() == View.VISIBLE && "重新发起会话".contentEquals(start.getText()));
        start.performClick();
        // the choice labelled 24小时 is the one that gives 24 hours (the dialog's line names the hours chosen)
        TextView day = AppHost.dialog().findViewById(R.id.tv_hours12);
        day.performClick();
        assertTrue(texts(AppHost.dialog().getWindow().getDecorView()).contains("默认时长为#" + day.getText()));
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        TextView left = chat.findViewById(R.id.tv_countdown_label);
        AppHost.waitFor(() -> left.getText().toString().startsWith("23:59:"));
        assertTrue(left.isShown());
        assertEquals(View.GONE, start.getVisibility());
    }

    /** 退款 refunds the patient's completed consultation; it then leaves the orders offered for a refund. */
    @Test
    public void consultationIsRefunded() throws Exception {
        Activity chat = openChat(AppHost.signIn(), "医生，我想退款");
        Activity refund = DrugsServicesTest.chatFunction(chat, "退款", com.cyvonor.doctor.activity.ConsultRefundActivity.class);
        ListView orders = list(refund.findViewById(R.id.lv_order));
        AppHost.waitFor(() -> rows(orders).contains("¥30.00"));
        orders.getAdapter().getView(orders.getHeaderViewsCount(), null, orders).findViewById(R.id.rl_checked_order).performClick();
        AppHost.idle();
        refund.findViewById(R.id.tv_refund_opt).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> "退费成功，费用将退还患者".equals(ShadowToast.getTextOfLatestToast()));
        AppHost.waitFor(() -> refund.findViewById(R.id.empty_rl).getVisibility() == View.VISIBLE && !rows(orders).contains("¥30.00"));
    }

    /** A quick reply written in the editor comes back in the list of its group. */
    @Test
    public void quickReplyAddedShowsInItsGroup() throws Exception {
        Activity index = AppHost.signIn();
        tab(index, "account").getView().findViewById(R.id.quick_reply_rl).performClick();
        Activity group = next(index);
        ListView list = group.findViewById(R.id.follow_list);
        AppHost.waitFor(() -> rows(list).contains("请拍一张舌苔照片发给我"));
        group.findViewById(R.id.tv_add).performClick();
        Activity edit = next(group);
        ((EditText) edit.findViewById(R.id.et_content)).setText("饭后半小时服药");
        edit.findViewById(R.id.btn_submit).performClick();
        AppHost.waitFor(edit::isFinishing);
        shadowOf(group).receiveResult(shadowOf(group).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppHost.waitFor(() -> rows(list).contains("饭后半小时服药"));
    }

    /** Two quick-reply groups deleted one after the other, before the server answers, both leave the list. */
    @Test
    public void twoGroupsDeletedInTurnBothLeave() throws Exception {
        Activity index = AppHost.signIn();
        tab(index, "account").getView().findViewById(R.id.quick_reply_rl).performClick();
        Activity group = next(index);
        group.findViewById(R.id.detail_tv).performClick();
        Activity groups = next(group);
        ListView list = groups.findViewById(R.id.follow_list);
        AppHost.waitFor(() -> rows(list).contains("常用回复") && rows(list).contains("复诊提醒") && list.getChildCount() >= 2);
        for (int at = 0; at < 2; at++) {
            list.showContextMenuForChild(list.getChildAt(at));
            tapRow(((android.app.AlertDialog) AppHost.dialog()).getListView(), "删除");
        }
        AppHost.waitFor(() -> !rows(list).contains("常用回复") && !rows(list).contains("复诊提醒"));
    }

    /** Rule: an empty quick reply is not sent. */
    @Test
    public void emptyQuickReplyIsRefused() throws Exception {
        Activity index = AppHost.signIn();
        tab(index, "account").getView().findViewById(R.id.quick_reply_rl).performClick();
        Activity group = next(index);
        group.findViewById(R.id.tv_add).performClick();
        Activity edit = next(group);
        edit.findViewById(R.id.btn_submit).performClick();
        assertEquals("请填写快捷回复内容", ShadowToast.getTextOfLatestToast());
        assertTrue(!BackendStandIn.answered().contains("addDoctorMsgTemplates"));
    }

    /**
     * The unreplied queue lists the patients' chats; a chat's buy-drug memo, changed from its memo bar, shows
     * there again; the pre-memo queue lists the chats with a memo, 全部患者 all of them; a memo saved from 开方备忘 in a chat
     * without one shows in its memo bar.
     */
    @Test
    public void unrepliedQueueListsPatients() throws Exception {
        Activity index = AppHost.signIn();
        patientWrites("20000002", "药快吃完了");
        tab(index, "conversationList").getView().findViewById(R.id.rl_wait_for_reply).performClick();
        Activity queue = next(index);
        ListView list = list(queue.findViewById(R.id.lv_patient));
        AppHost.waitFor(() -> rows(list).contains("王晓明"));
        Activity chat = openChat(index, "20000002", "还想续方");
        TextView memo = chat.findViewById(R.id.tv_buy_drug_memo);
        AppHost.waitFor(() -> memo.isShown() && memo.getText().toString().contains("续开7剂"));
        chat.findViewById(R.id.rl_buy_drug).performClick();
        Activity edit = next(chat);
        ((EditText) edit.findViewById(R.id.et_content)).setText("改用颗粒剂，续开14剂");
        edit.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.waitFor(edit::isFinishing);
        giveResult(chat, edit);
        AppHost.waitFor(() -> memo.getText().toString().contains("续开14剂"));
        View conv = tab(index, "conversationList").getView();
        AppHost.waitFor(() -> conv.findViewById(R.id.rl_pre_memo).isShown());
        for (int entry : new int[]{R.id.rl_pre_memo, R.id.rl_all_patient}) {
            tab(index, "conversationList").getView().findViewById(entry).performClick();
            ListView chats = list(next(index).findViewById(R.id.lv_patient));
            AppHost.waitFor(() -> rows(chats).contains("李芳"));
            assertEquals(entry == R.id.rl_all_patient, rows(chats).contains("王晓明"));
        }
        Activity other = openChat(index, "医生，药吃完了");
        TextView otherMemo = other.findViewById(R.id.tv_buy_drug_memo);
        assertTrue(!otherMemo.isShown());
        Activity add = DrugsServicesTest.chatFunction(other, "开方备忘", com.cyvonor.doctor.activity.DoctorBuyDrugMemoActivity.class);
        ((EditText) add.findViewById(R.id.et_content)).setText("天麻钩藤饮，开7剂");
        add.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.waitFor(add::isFinishing);
        giveResult(other, add);
        AppHost.waitFor(() -> otherMemo.isShown() && otherMemo.getText().toString().contains("天麻钩藤饮"));
    }

    /** After a patient wrote, the chat tab's '+' menu starts a group chat: the new group's screen. */
    private static Activity newGroupScreen(Activity index) throws Exception {
        patientWrites("医生好");
        tab(index, "conversationList").getView().findViewById(R.id.rl_add_group).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.rl_group_chat).performClick();
        return next(index);
    }

    /**
     * The '+' menu starts a group chat; name, price and members are set; the group is created and opened; its
     * 群聊信息 adds a member and removes him, each kept on reopening.
     */
    @Test
    public void groupChatIsCreated() throws Exception {
        Activity index = AppHost.signIn();
        Activity group = newGroupScreen(index);
        group.findViewById(R.id.tv_edit_bank).performClick();
        assertTrue(texts(AppHost.dialog().getWindow().getDecorView()).contains("请设置群名称"));
        AppHost.dialog().dismiss();
        group.findViewById(R.id.rl_group_name).performClick();
        Activity name = next(group);
        ((EditText) name.findViewById(R.id.et_name)).setText("高血压随访群");
        name.findViewById(R.id.btn_confirm).performClick();
        giveResult(group, name);
        group.findViewById(R.id.rl_price).performClick();
        Activity price = next(group);
        ((EditText) price.findViewById(R.id.et_returnvisit_price)).setText("20");
        price.findViewById(R.id.tv_edit_bank).performClick();
        giveResult(group, price);
        giveResult(group, pickPatient(group, "plus", "王晓明"));
        group.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> AppHost.dialog() != null && texts(AppHost.dialog().getWindow().getDecorView()).contains("群聊创建成功"));
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        Activity chat = next(group);
        assertEquals(ChatActivity.class, chat.getClass());
        assertEquals(2, chat.getIntent().getIntExtra("type", 0));
        AppHost.waitFor(() -> ((TextView) chat.findViewById(R.id.title_tv)).getText().toString().startsWith("高血压随访群"));
        assertTrue(!rows(chat.findViewById(R.id.h_listview)).contains("稍后处理"));
        // 群聊信息: a member added is listed on reopening, a member removed is gone
        Activity info = groupInfo(chat, "王晓明");
        Activity add = pickPatient(info, "plus", "李芳");
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(add::isFinishing);
        info.findViewById(R.id.toback).performClick();
        info = groupInfo(chat, "李芳");
        pickPatient(info, "minus", "李芳");
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> AppHost.dialog() != null && texts(AppHost.dialog().getWindow().getDecorView()).contains("群成员删除成功"));
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        info.findViewById(R.id.toback).performClick();
        AdapterView<?> members = groupInfo(chat, "王晓明").findViewById(R.id.gv_member);
        assertTrue(!rows(members).contains("李芳"));
    }

    /** A patient picked for a new group joins the doctor, who stays listed once among its members. */
    @Test
    public void newGroupListsDoctorOnce() throws Exception {
        Activity index = AppHost.signIn();
        Activity group = newGroupScreen(index);
        giveResult(group, pickPatient(group, "plus", "王晓明"));
        String members = rows(group.findViewById(R.id.gv_member));
        assertTrue(members, members.contains("王晓明") && members.contains("林志远"));
        assertEquals(members, members.indexOf("林志远"), members.lastIndexOf("林志远"));
    }

    /** Taps the screen's tile (plus, minus), picks the patient in the list it opens and confirms: the picker. */
    private static Activity pickPatient(Activity screen, String tile, String name) throws Exception {
        tapTile(screen, tile);
        Activity pick = next(screen);
        ListView patients = list(pick.findViewById(R.id.patient_list));
        AppHost.waitFor(() -> rows(patients).contains(name));
        tapRow(patients, name);
        pick.findViewById(R.id.add_patient).performClick();
        return pick;
    }

    /** Opens the group chat's 群聊信息 and waits until its members show the name. */
    private static Activity groupInfo(Activity chat, String name) throws Exception {
        chat.findViewById(R.id.add_patient).performClick();
        Activity info = next(chat);
        AppHost.waitFor(() -> rows(info.findViewById(R.id.gv_member)).contains(name));
        return info;
    }

    /** Taps the tile of the group screen's member grid that adds ("plus") or removes ("minus") members. */
    private static void tapTile(Activity group, String op) {
        AdapterView<?> members = group.findViewById(R.id.gv_member);
        int i = 0;
        while (!op.equals(((DiscoverFragmentItemBean) members.getAdapter().getItem(i)).getItemValue())) i++;
        members.performItemClick(members.getAdapter().getView(i, null, members), i, i);
    }

    /** The doctors' side of the conversation list searches into the doctor friends. */
    private static Activity doctorFriends(Activity index) throws Exception {
        patientWrites("医生您好");
        View conv = tab(index, "conversationList").getView();
        conv.findViewById(R.id.rl_menu2).performClick();
        conv.findViewById(R.id.rl_search).performClick();
        return next(index);
    }

    /** The doctor friends searched by name; tapping one opens a chat with him. */
    private static Activity chatWithDoctor(Activity index) throws Exception {
        Activity friends = doctorFriends(index);
        ListView list = list(friends.findViewById(R.id.listview));
        AppHost.waitFor(() -> rows(list).contains("周明"));
        ((EditText) friends.findViewById(R.id.search_edittext)).setText("王");
        AppHost.waitFor(() -> !rows(list).contains("周明"));
        ((EditText) friends.findViewById(R.id.search_edittext)).setText("周");
        AppHost.waitFor(() -> rows(list).contains("周明"));
        tapRow(list, "周明");
        Activity chat = next(friends);
        assertEquals(ChatActivity.class, chat.getClass());
        assertEquals("10000003", chat.getIntent().getStringExtra("identify"));
        return chat;
    }

    /** A doctor friend is found in the list of friends and written to. */
    @Test
    public void doctorFriendOpensChat() throws Exception {
        Activity chat = chatWithDoctor(AppHost.signIn());
        ((EditText) chat.findViewById(R.id.input)).setText("周明，有个患儿想请您看看");
        chat.findViewById(R.id.btn_send).performClick();
        AppHost.waitFor(() -> rows(chat.findViewById(R.id.list)).contains("有个患儿想请您看看"));
        chat.findViewById(R.id.add_patient).performClick();
        Activity profile = next(chat);
        AppHost.waitFor(() -> texts(profile.getWindow().getDecorView()).contains("儿科 副主任医师"));
        assertTrue(texts(profile.getWindow().getDecorView()).contains("城东社区医院"));
    }

    /** A colleague picked from the phone's contacts is invited by SMS with a text that names the inviting doctor. */
    @Test
    public void colleagueInvitedWithDoctorsText() throws Exception {
        Activity index = AppHost.signIn();
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(columns);
                c.addRow(new Object[]{"孙医生", "13900000005"});
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Activity friends = doctorFriends(index);
        friends.findViewById(R.id.rl_doctor_invite).performClick();
        Activity way = next(friends);
        way.findViewById(R.id.ll_sms).performClick();
        Activity contacts = next(way);
        ListView list = contacts.findViewById(R.id.lv_list);
        AppHost.waitFor(() -> rows(list).contains("孙医生"));
        tapRow(list, "孙医生");
        Activity invite = next(contacts);
        AppHost.waitFor(() -> ((TextView) invite.findViewById(R.id.et_content)).getText().toString().contains("中医内科的主治医师林志远"));
    }

    /** The SMS invitation's text, edited by the doctor, is what is sent. */
    @Test
    public void editedSmsInviteTextIsSent() throws Exception {
        DrugsServicesTest.signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.cyvonor.doctor.activity.DoctorFriendInviteActivity.class);
        intent.putExtra("sendType", "sms").putExtra("inviteType", "doctor").putExtra("fullName", "孙医生").putExtra("mobile", "13900000005");
        Activity invite = AppHost.start(intent);
        EditText content = invite.findViewById(R.id.et_content);
        AppHost.waitFor(() -> content.getText().toString().contains("林志远"));
        content.setText("孙医生您好，周三的病例讨论请一起来。");
        invite.findViewById(R.id.btn_submit).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        DrugsServicesTest.waitAnswered("doctorSendInviteSms");
        assertTrue(DrugsServicesTest.read("getInviteSms").contains("孙医生您好，周三的病例讨论请一起来。"));
    }

    /** In the chat with a doctor, the referral function refers a chosen patient to him. */
    @Test
    public void patientIsReferredToDoctorFriend() throws Exception {
        Activity chat = chatWithDoctor(AppHost.signIn());
        tapRow(chat.findViewById(R.id.h_listview), "转诊患者");
        Activity referral = next(chat);
        referral.findViewById(R.id.save_tv).performClick();
        assertTrue(texts(AppHost.dialog().getWindow().getDecorView()).contains("请选择患者"));
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        referral.findViewById(R.id.rl_patient).performClick();
        Activity patients = next(referral);
        ListView list = list(patients.findViewById(R.id.lv_patient));
        AppHost.waitFor(() -> rows(list).contains("王晓明"));
        tapRow(list, "王晓明");
        AppHost.waitFor(() -> pending(patients) != null);
        Activity who = next(patients);
        assertEquals(BottomSelectDialogActivity.class, who.getClass());
        ListView options = list(who.findViewById(R.id.listview));
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        giveResult(patients, who);
        giveResult(referral, patients);
        ((EditText) referral.findViewById(R.id.et_chief)).setText("反复头晕两周");
        referral.findViewById(R.id.save_tv).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(() -> BackendStandIn.answered().contains("addReferralRecord"));
    }

    /** Taps the item of an adapter view whose row shows the text. */
    private static void tapRow(AdapterView<?> view, String text) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (texts(view.getAdapter().getView(i, null, view)).contains(text)) {
                view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    private static void giveResult(Activity from, Activity to) {
        shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
        AppHost.idle();
    }

    /** The chat's reminder function opens the patient's reminders; one is added for a week later and listed. */
    @Test
    public void followUpReminderIsAdded() throws Exception {
        Activity chat = openChat(AppHost.signIn(), "药快吃完了");
        tapRow(chat.findViewById(R.id.h_listview), "随访提醒");
        Activity reminders = next(chat);
        assertEquals(DoctorRemindListActivity.class, reminders.getClass());
        reminders.findViewById(R.id.rl_add).performClick();
        Activity add = next(reminders);
        ((EditText) add.findViewById(R.id.et_content)).setText("复诊复查血压");
        add.findViewById(R.id.tv_edit_bank).performClick();
        assertEquals("请选择提醒时间", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.rl_remind_date).performClick();
        Activity date = next(add);
        tapRow(date.findViewById(R.id.gv_quickly_date), "一周后");
        date.findViewById(R.id.btn_confirm).performClick();
        giveResult(add, date);
        add.findViewById(R.id.tv_edit_bank).performClick();
        AppHost.waitFor(() -> texts(AppHost.dialog().getWindow().getDecorView()).contains("保存成功"));
        AppHost.dialog().findViewById(R.id.rl_confirm_btn).performClick();
        assertTrue(add.isFinishing());
        giveResult(reminders, add);
        ListView list = reminders.findViewById(R.id.listview);
        AppHost.waitFor(() -> rows(list).contains("复诊复查血压"));
    }

    /**
     * An assistant account gets the assistant workspace; the page opens a patient's chat history; his message to the patient is in it;
     * his doctors, with their unanswered messages, are offered to switch to.
     */
    @Test
    public void assistantWorkspaceOpensChatHistory() throws Exception {
        Activity index = AppHost.signIn("13800000004");
        assertEquals(null, tab(index, "conversationList"));
        Fragment work = tab(index, "assistantChatList");
        assertTrue(work instanceof AssistantChatFragment);
        WVJBWebView page = work.getView().findViewById(R.id.webview1);
        AppHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        for (String sent : new String[]{null, "明早空腹复查血压"}) {
            page.callNativeHandler("chatShowHistoryClick", new JSONObject("{\"patientAccountNo\":\"20000001\",\"chatId\":\"7001\"}"), null);
            AppHost.waitFor(() -> pending(index) != null);
            Activity history = next(index);
            assertEquals(ChatHistoryActivity.class, history.getClass());
            ListView records = list(history.findViewById(R.id.lv_my_education));
            AppHost.waitFor(() -> rows(records).contains(sent == null ? "王晓明" : sent));
            if (sent != null) break;
            history.findViewById(R.id.tv_chats).performClick();
            Activity edit = next(history);
            ((EditText) edit.findViewById(R.id.et_content)).setText("明早空腹复查血压");
            edit.findViewById(R.id.rl_save).performClick();
            AppHost.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        }
        // his doctors to switch to, from the home: the one he serves, with the unanswered messages the home counts for him; the switch is taken
        tab(index, "appointment").getView().findViewById(R.id.rl_change_doctor).performClick();
        Activity doctors = next(index);
        ListView lv = doctors.findViewById(R.id.listview);
        AppHost.waitFor(() -> rows(lv).contains("林志远"));
        String counted = new String(new java.net.URL(BackendStandIn.baseUrl() + "/gateway/getServiceDoctorChatUnReadNum.action?fromAccountNo=10000004").openStream().readAllBytes(), "UTF-8");
        assertTrue(counted, counted.contains("\"unReadNum\":" + ((com.cyvonor.model.Doctor) lv.getAdapter().getItem(0)).getAssUnreadNum() + "}"));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(doctors::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(doctors).getResultCode());
    }

    /**
     * From a group's chat of the assistant workspace a common inquiry sheet is sent to a WeChat patient: once it is sent and
     * shared, the sending dialog is gone from the page.
     */
    @Test
    public void inquirySheetSentToWeChatPatientLeavesNoSendingDialog() throws Exception {
        Activity index = AppHost.signIn("13800000004");
        WVJBWebView page = tab(index, "assistantChatList").getView().findViewById(R.id.webview1);
        AppHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        page.callNativeHandler("chatSendInquirySheetClick", new JSONObject("{\"patientAccountNo\":\"20000001\",\"groupNo\":\"7001\",\"groupType\":\"assistant\"}"), null);
        AppHost.waitFor(() -> pending(index) != null);
        Activity sheets = next(index);
        ListView list = sheets.findViewById(R.id.lv_single_sheets);
        AppHost.waitFor(() -> rows(list).contains("失眠严重程度指数量表"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_multi_select).performClick();
        sheets.findViewById(R.id.tv_startchat).performClick();
        Activity to = next(sheets);
        tapRow(to.findViewById(R.id.listview), "微信患者");
        giveResult(sheets, to);
        AppHost.waitFor(() -> BackendStandIn.answered().contains("addPrescriptionV2"));
        AppHost.joinThreads(sheets.getClass());
        AppHost.idle();
        assertTrue(!sheets.isFinishing() && !AppHost.dialog().isShowing());
    }

    /** A search of the chat history that finds nothing, its text then deleted, shows the whole history again. */
    @Test
    public void clearedHistorySearchShowsAll() throws Exception {
        Activity index = AppHost.signIn("13800000004");
        WVJBWebView page = tab(index, "assistantChatList").getView().findViewById(R.id.webview1);
        AppHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        page.callNativeHandler("chatShowHistoryClick", new JSONObject("{\"patientAccountNo\":\"20000001\",\"chatId\":\"7001\"}"), null);
        AppHost.waitFor(() -> pending(index) != null);
        Activity history = next(index);
        ListView records = list(history.findViewById(R.id.lv_my_education));
        AppHost.waitFor(() -> rows(records).contains("王晓明"));
        EditText search = history.findViewById(R.id.search_edittext);
        search.setText("发烧了");
        AppHost.waitFor(() -> !rows(records).contains("王晓明"));
        search.setText("");
        AppHost.waitFor(() -> rows(records).contains("王晓明"));
    }

    /** The doctor invites an assistant from the service settings; the invitee is listed. */
    @Test
    public void doctorInvitesAssistant() throws Exception {
        Activity index = AppHost.signIn();
        Activity settings = homeGrid(index, "serviceSetting");
        settings.findViewById(R.id.rl_assistant).performClick();
        Activity mine = next(settings);
        ListView list = mine.findViewById(R.id.lv_doctors);
        AppHost.waitFor(() -> rows(list).contains("陈助理"));
        mine.findViewById(R.id.rl_invite).performClick();
        Activity invite = next(mine);
        ((EditText) invite.findViewById(R.id.et_fullname)).setText("吴助理");
        ((EditText) invite.findViewById(R.id.et_mobile)).setText("1380000");
        invite.findViewById(R.id.btn_submit).performClick();
        AppHost.waitFor(() -> "手机号输入不正确".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) invite.findViewById(R.id.et_mobile)).setText("13800000005");
        invite.findViewById(R.id.btn_submit).performClick();
        AppHost.dialog().findViewById(R.id.rl_confirm).performClick();
        AppHost.waitFor(invite::isFinishing);
        giveResult(mine, invite);
        AppHost.waitFor(() -> rows(list).contains("吴助理"));
    }

    private static Activity homeGrid(Activity index, String key) throws Exception {
        AdapterView<?> grid = index.findViewById(R.id.gridview_center);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (key.equals(((DiscoverFragmentItemBean) grid.getAdapter().getItem(i)).getItemValue())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return next(index);
            }
        }
        throw new AssertionError("no grid item " + key);
    }

    /** The patient sends a custom message with the extension ext (data and extension alike). */
    private static void patientSendsCustom(String ext) {
        byte[] bytes = ext.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        V2TIMManager.getInstance().deliverIncomingMessage(
                V2TIMManager.getMessageManager().createCustomMessage(bytes, "", bytes), "20000001", null);
    }

    /** The patient's inquiry sheet that leaves out his marriage shows as its card in the chat, with his sex, age and complaint. */
    @Test
    public void inquirySheetWithoutMarriageShowsCard() throws Exception {
        Activity chat = openChat(AppHost.signIn(), "问诊单填好了");
        patientSendsCustom("{\"businessType\":\"InquirySheet\",\"title\":\"初次问诊单\",\"fullName\":\"王晓明\",\"age\":\"46\","
                + "\"sex\":\"男\",\"chiefComplain\":\"头晕一周\",\"medicalRecordId\":\"8001\"}");
        ListView msgs = chat.findViewById(R.id.list);
        AppHost.waitFor(() -> rows(msgs).contains("主诉:头晕一周"));
        assertTrue(rows(msgs), rows(msgs).contains("男 46岁"));
    }

    /** A patient's custom message whose extension is plain text, not JSON, is listed and his chat opens with his next message. */
    @Test
    public void customMessageWithTextExtensionIsListed() throws Exception {
        Activity index = AppHost.signIn();
        ListView list = tab(index, "conversationList").getView().findViewById(R.id.lv_patient);
        AppHost.waitFor(() -> rows(list).contains("王晓明|医生，最近头晕好些了。"));
        patientSendsCustom("请尽快回复");
        AppHost.waitFor(() -> !rows(list).contains("医生，最近头晕好些了。"));
        openChat(index, "医生您好，在吗？");
    }

    /** A file input of the workspace page is answered when it comes to nothing: without the camera permission, or with the photo sheet closed by back; so the next one works. */
    @Test
    public void workspaceFileInputLeftIsAnswered() throws Exception {
        Activity index = AppHost.signIn("13800000004");
        WVJBWebView page = tab(index, "assistantChatList").getView().findViewById(R.id.webview1);
        AppHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        java.util.List<Uri[]> answers = new java.util.ArrayList<>();
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, answers::add, null);
        assertEquals(1, answers.size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, answers::add, null);
        Activity sheet = next(index);
        assertEquals(BottomSelectDialogActivity.class, sheet.getClass());
        sheet.onBackPressed();
        shadowOf(index).receiveResult(sheet.getIntent(), shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        AppHost.idle();
        assertEquals(2, answers.size());
    }

    /** A held voice button whose touch is taken away (cancelled) ends the recording and comes back up. */
    @Test
    public void cancelledVoiceHoldEndsRecording() throws Exception {
        Activity chat = openChat(AppHost.signIn(), "我想复诊");
        chat.findViewById(R.id.btn_voice).performClick();
        TextView voice = chat.findViewById(R.id.voice_panel);
        voice.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("松开 发送", voice.getText().toString());
        voice.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_CANCEL, 10, 10, 0));
        AppHost.idle();
        assertEquals("按住 说话", voice.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.voice_sending).getVisibility());
    }
}
