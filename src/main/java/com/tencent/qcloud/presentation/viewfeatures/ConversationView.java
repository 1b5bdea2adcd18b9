package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMMessage;

import java.util.List;

/**
 * 会话列表界面的接口
 */
public interface ConversationView extends MvpView {

    /** 初始化会话列表 */
    void initView(List<V2TIMConversation> conversationList);

    /** 初始化更多（已删除）会话 */
    void initMoreDelView(List<V2TIMConversation> conversationList);

    /** 收到新消息，update为true时是新消息需要重新取会话 */
    void updateMessage(V2TIMMessage message, boolean update);

    /** 有会话变化 */
    void refreshConversationList(List<V2TIMConversation> conversationList);

    /** 有新会话 */
    void addNewConversationList(List<V2TIMConversation> conversationList);

    /** 总未读数变化 */
    void refreshTotalUnRead(Long unreadNum);

    /** 好友关系链消息变化 */
    void updateFriendshipMessage();

    /** 删除会话 */
    void removeConversation(String identify);

    /** 删除会话和本地消息 */
    void removeConversationWithMsg(String identify);

    /** 群信息变化 */
    void updateGroupInfo(String groupId);

    /** 刷新 */
    void refresh();
}
