/*
 * Builds display text for group tip messages from the IM SDK and shows it in the chat row's
 * system-message line. showMessage hides every bubble, avatar and sender view and then fills the
 * system line from getSummary, which switches on the tip type and reads the member list, the
 * member change list or the group change list. Member names come from getName, which prefers the
 * group name card. save does nothing, so a tip is only turned into text at display time.
 */
package com.tencent.qcloud.timchat.model;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.util.UtilString;
import com.tencent.imsdk.v2.V2TIMGroupChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberChangeInfo;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMGroupTipsElem;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;

import java.util.HashMap;
import java.util.Map;

public class GroupTipMessage extends Message {
    public GroupTipMessage(V2TIMMessage message) {
        this.message = message;
    }


    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context, Handler adapterhandler) {
        // A tip has no sender, so both chat panels, both avatars and the sender label are hidden
        // and only the system line can remain.
        viewHolder.leftPanel.setVisibility(View.GONE);
        viewHolder.rightPanel.setVisibility(View.GONE);
        viewHolder.leftAvatar.setVisibility(View.GONE);
        viewHolder.rightAvatar.setVisibility(View.GONE);
        viewHolder.sender.setVisibility(View.GONE);
        // A blank summary hides the system line entirely, so a tip type that yields "" (an unknown
        // type, or a group change with an empty list) leaves the row with nothing visible.
        if (UtilString.isBlank(getSummary())) {
            viewHolder.systemMessage.setVisibility(View.GONE);
        } else {
            viewHolder.systemMessage.setVisibility(View.VISIBLE);
            viewHolder.systemMessage.setText(getSummary());
        }

    }

    @Override
    public String getSummary() {
        V2TIMGroupTipsElem elem = message.getGroupTipsElem();
        StringBuilder tip = new StringBuilder();
        // The raw codes 1, 3, 5, 6 and 7 are paired in fall-through with the SDK constants, so
        // joined and invited share one text, and quit and kicked share another.
        switch (elem.getType()) {
            case 1: // member joined
            case V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_INVITE: // member invited

                // Each name is followed by a space, so members Ann and Bo produce "Ann Bo " before
                // the added-members string is appended.
                for ( V2TIMGroupMemberInfo info:  elem.getMemberList()) {
                    tip.append(getName(info)).append(" ");
                }
                return tip + MyApplication.getContext().getString(R.string.summary_group_mem_add);
            case 3: // member quit
            case V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_KICKED: // member kicked
                for ( V2TIMGroupMemberInfo info:  elem.getMemberList()) {
                    tip.append(getName(info)).append(" ");
                }
                // Quit and kicked both end with a fixed Chinese suffix meaning "left the group
                // chat", so a kicked member reads the same as one who left.
                return tip.toString() +"退出群聊";
            case 5: // admin set
            case 6: // admin cancelled
                // Admin set and admin cancelled both return one shared string and name no member.
                return MyApplication.getContext().getString(R.string.summary_group_admin_change);
            case 7: // group info changed, only the first change is shown
                // The return sits inside the loop, so only the first change entry is described; an
                // empty change list falls through to "".
                for ( V2TIMGroupChangeInfo info:  elem.getGroupChangeInfoList()) {
                    String title;
                    switch (info.getType()) {
                        case 1: // name
                            // A name change shows the new name, for example a change to Team A
                            // reads as the prefix "group name changed to:" followed by Team A.
                            title = "群名称变更为：" + info.getValue();

                            break;
                        case 2: // introduction
                            title = "群介绍变更";
                            break;
                        case 3: // notification
                            title = MyApplication.getContext().getString(R.string.summary_group_info_change);
                            break;
                        default:
                            title = "";
                    }


                    return title;
                }
                return "";

            case V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_GROUP_MEMBER_INFO_CHANGE: // member info changed (mute)

                // Maps user ID to nickname from the member list, so each change entry below can be
                // printed by nickname rather than by ID.
                Map<Object, String> maps = new HashMap<Object, String>();
                for ( V2TIMGroupMemberInfo info:  elem.getMemberList()) {
                    maps.put(info.getUserID(),info.getNickName());
                }
                String status;
                Long muteTime = null;

                for (V2TIMGroupMemberChangeInfo info:elem.getMemberChangeInfoList()) {
                    tip.append(maps.get(info.getUserID())).append(" ");
                    // muteTime is overwritten on each pass, so the last change entry decides the
                    // status word shown for every listed name.
                    muteTime = info.getMuteTime();

                }
                // A mute time of 0 reads as "mute lifted"; any other value, or null when the
                // change list is empty, reads as "has been muted". For example, a last entry with
                // mute time 600 gives "name has been muted".
                if (muteTime!=null &&muteTime==0) {
                    status = "已取消禁言";
                }else {
                    status = "已被禁言";
                }

                return tip + status;
            default:
                return "";

        }
    }







    /**
     * Uses the group name card when it has text, and falls back to the nickname when the card is
     * the empty string.
     */
    private String getName(V2TIMGroupMemberInfo info) {
        if (info.getNameCard().equals("")) {
            return info.getNickName();
        } else {
            return info.getNameCard();
        }
    }

    @Override
    public void save() {

    }
}
