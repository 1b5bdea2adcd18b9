/*
 * Renders the conversation list in a ListView adapter and recycles rows through a ViewHolder
 * stored as each view's tag. For every conversation it filters the identity into an account
 * number. It then looks that number up in the patient, doctor and chat maps, in that order, to
 * choose the displayed name and avatar. If none of them matches, it keeps the conversation's own
 * name and avatar URL, and falls back to the account number as the name. It also fills in the
 * last-message summary, the formatted time and a capped unread badge, and skips any view the row
 * layout lacks.
 */
package com.tencent.qcloud.timchat.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.util.SystemUtils;
import com.cyvonor.util.UtilString;
import com.tencent.qcloud.timchat.model.NomalConversation;
import com.tencent.qcloud.timchat.utils.TimeUtil;

import java.util.List;
import java.util.Map;

/**
 * 会话列表适配器：患者、医生好友按本地资料显示名字和头像
 */
public class ConversationAdapter extends ArrayAdapter<NomalConversation> {

    private int resourceId;
    private Map<String, Patient> patientMap;
    private Map<String, Doctor> doctorMap;
    private Map<String, ChatVO> chatMap;

    /**
     * The maps are stored by reference, so callers can change their contents and refresh the list
     * to update names; the handler argument is not stored.
     */
    public ConversationAdapter(Activity context, int resource, List<NomalConversation> objects,
                               Map<String, Patient> patientMap, Map<String, Doctor> doctorMap,
                               Map<String, ChatVO> chatMap, Handler handler) {
        super(context, resource, objects);
        this.resourceId = resource;
        this.patientMap = patientMap;
        this.doctorMap = doctorMap;
        this.chatMap = chatMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only for
        // newly inflated rows.
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.tvName = view.findViewById(R.id.name);
            viewHolder.avatar = view.findViewById(R.id.avatar);
            viewHolder.lastMessage = view.findViewById(R.id.last_message_tv);
            viewHolder.time = view.findViewById(R.id.message_time);
            viewHolder.unread = view.findViewById(R.id.unread_num);
            view.setTag(viewHolder);
        }
        NomalConversation conversation = getItem(position);
        // The filtered account number is the key used for all three local maps.
        String accountNo = SystemUtils.filterChatIdentity(conversation.getIdentify());
        String name = conversation.getName();
        String pic = conversation.getAvatarUrl();
        Patient patient = patientMap == null ? null : patientMap.get(accountNo);
        Doctor doctor = doctorMap == null ? null : doctorMap.get(accountNo);
        // Patient data wins over doctor data, which wins over chat data; only a patient adds a
        // memo in parentheses, so full name "X" with memo "note" shows "X(note)".
        if (patient != null) {
            name = patient.getFullName();
            if (UtilString.isNotBlank(patient.getMemo())) {
                name += "(" + patient.getMemo() + ")";
            }
            pic = patient.getPic();
        } else if (doctor != null) {
            name = doctor.getName() + "医生";
            pic = doctor.getPic();
        } else if (chatMap != null && chatMap.get(accountNo) != null && UtilString.isNotBlank(chatMap.get(accountNo).getFullName())) {
            // A chat-map entry replaces only the name, and only when its full name is not blank;
            // the avatar stays the conversation's own.
            name = chatMap.get(accountNo).getFullName();
        }
        if (viewHolder.tvName != null) {
            // When every source gives a blank name, the account number is shown instead.
            viewHolder.tvName.setText(UtilString.isBlank(name) ? accountNo : name);
        }
        if (viewHolder.avatar != null) {
            if (UtilString.isNotBlank(pic)) {
                // Picture paths go through parseAnanUrl and are trimmed before loading; rows
                // without a picture get the default icon, so a recycled row does not keep a
                // previous avatar.
                Glide.with(getContext()).load(MyApplication.getInstance().parseAnanUrl(pic).trim()).into(viewHolder.avatar);
            } else {
                viewHolder.avatar.setImageResource(R.drawable.icon_man);
            }
        }
        if (viewHolder.lastMessage != null) {
            viewHolder.lastMessage.setText(conversation.getLastMessageSummary());
        }
        if (viewHolder.time != null) {
            viewHolder.time.setText(TimeUtil.getChatTimeStr(conversation.getLastMessageTime()));
        }
        if (viewHolder.unread != null) {
            long unRead = conversation.getUnreadNum();
            // Zero or negative counts hide the badge with INVISIBLE, which keeps its space in the
            // layout.
            if (unRead <= 0) {
                viewHolder.unread.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.unread.setVisibility(View.VISIBLE);
                // Example: 150 shows "99+", while 99 shows "99".
                viewHolder.unread.setText(unRead > 99 ? "99+" : String.valueOf(unRead));
            }
        }
        return view;
    }

    /**
     * A field stays null when the inflated layout has no view with that ID, which is why getView
     * checks each one before use.
     */
    public class ViewHolder {
        public TextView tvName;
        public ImageView avatar;
        public TextView lastMessage;
        public TextView time;
        public TextView unread;
    }
}
