// Stand-in for the Tencent IM SDK (V2): in-memory, on-device chat store; no network.
package com.tencent.imsdk.v2;

public class V2TIMGroupManager {
    static final V2TIMGroupManager INSTANCE = new V2TIMGroupManager();

    /** Mutes (seconds > 0) or unmutes (0) a member; the group hears it as a member-info tip. */
    public void muteGroupMember(String groupID, String userID, int seconds, V2TIMCallback callback) {
        V2TIMManager im = V2TIMManager.getInstance();
        if (im.getLoginStatus() != V2TIMManager.V2TIM_STATUS_LOGINED) {
            V2TIMManager.error(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        if (groupID == null || groupID.isEmpty() || userID == null || userID.isEmpty()) {
            V2TIMManager.error(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "groupID or userID is empty");
            return;
        }
        // The SDK's server lets only a group's owner or admins mute; this stub checks no right or
        // membership and keeps no mute, only posting a tip.
        V2TIMGroupTipsElem tips = new V2TIMGroupTipsElem();
        tips.type = V2TIMGroupTipsElem.V2TIM_GROUP_TIPS_TYPE_GROUP_MEMBER_INFO_CHANGE;
        V2TIMGroupMemberInfo member = new V2TIMGroupMemberInfo();
        V2TIMUserFullInfo info = im.user(userID);
        member.userID = userID;
        member.nickName = info.nickName;
        tips.memberList.add(member);
        V2TIMGroupMemberChangeInfo change = new V2TIMGroupMemberChangeInfo();
        change.userID = userID;
        change.muteTime = Math.max(0, seconds);
        tips.memberChangeInfoList.add(change);
        V2TIMManager.success(callback);
        im.deliverIncomingMessage(new V2TIMMessage(V2TIMMessage.V2TIM_ELEM_TYPE_GROUP_TIPS, tips), im.getLoginUser(), groupID);
    }
}
