package com.cyvonor.doctor.activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.MsgTemplateMemberBean;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.model.Message;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView, WebRequestUtils.CallBack<String>,
        View.OnClickListener, QCloudFlashRecognizerListener, ActivityCompat.OnRequestPermissionsResultCallback {

    private String doctorAccountNo;
    private String patientAccountNo;
    private String groupNo;
    private ChatVO chatvo;
    private Integer rewardChatTimes;

    protected DialogLoading loadingDialog;

    private MyHandler handler;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> mData;
    private String realDoctorNo;
    /**
     * Weak reference so that queued or delayed messages do not keep a finished activity from being
     * garbage collected.
     */
    private Context context;

    /**
     * Routes results from the background threads and UI actions to the activity by message code.
     * Worker threads post here instead of touching views themselves, so that view work runs on
     * this handler's thread.
     */
    static class MyHandler extends Handler {
        WeakReference<ChatActivity> mActivity;

        MyHandler(ChatActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            // Once the activity has been collected, every pending message is dropped without any
            // effect.
            ChatActivity activity = mActivity.get();
            if (activity == null) return;

            //关闭加载框
            activity.hideLoadingDialog();

            switch (msg.what) {
                case 1:
                    activity.showQuickReply();
                    break;

                case 2:
                    activity.showPaidAnswer();
                    break;

                case 3:
                    activity.handleChatVO(msg);
                    break;

                case 4:
                    activity.handleChatStart(msg);
                    break;

                case 5:
                    activity.handleChatEnd(msg);
                    break;

                case 6:
                    if (msg != null) {
                        Bundle data = msg.getData();
                        // Bundle.getInt returns 0 when "avail" was not put into the message.
                        activity.startCountDown(data.getInt("avail"));
                    }
                    break;

                case 7:
                    activity.checkIfEndTimeAvail();
                    break;

                case 8:
                    activity.afterLoadPatientInfo();
                    break;

                case 9:
                    activity.afterLoadQuickReplySuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 10:
                    activity.afterLoadAccountInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 21:
                    activity.sendInquirySheet();
                    break;

                case 22:
                    activity.gotoWorktime();
                    break;

                case 23:
                    activity.gotoPatientEducation();
                    break;

                case 24:
                    activity.gotoUpdateReviewPrice();
                    break;

                case 25:
                    activity.gotoSelectDrugStore();
                    break;

                case 26:
                    activity.gotoSelectDoctor();
                    break;

                case 27:
                    activity.gotoReferralIntro("0");
                    break;

                case 28:
                    activity.gotoTransfer();
                    break;

                case 29:
                    activity.afterLoadDoctorSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 30:
                    activity.afterDelPrescriptionSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 31:
                    activity.afterAddMsgTemplate(msg.getData().getString("resultJsonStr"));
                    break;

                case 32:
                    activity.afterCancelRewardOrderSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 33:
                    activity.gotoVedioVoiceCall(0);
                    break;

                case 34:
                    activity.gotoDiagnosisRecord();
                    break;
                case 35:
                    activity.gotoHandleLater();
                    break;

                case 36:
                    activity.gotoDoctorRemind();
                    break;

                case 37:
                    activity.gotoGeneticTesting();
                    break;

                case 38:
                    activity.gotoGeneticTestingDetail();
                    break;

                case 39:
                    activity.gotoChronicDiseaseDetail();
                    break;

                case 40:
                    activity.afterSetHandleLater(msg.getData().getString("resultJsonStr"));
                    break;

                case 41:
                    activity.afterAvailRemindSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 50:
                    activity.sendImageMsg(msg.getData().getString("picPath"));
                    break;

                case 52:
                    activity.showGroupMemberInfo(msg.getData().getString("memberAccountNo"));
                    break;

                case 53:
                    activity.afterCheckAccountType(msg.getData().getString("resultJsonStr"));
                    break;

                case 60:
                    activity.afterGetDraft(msg.getData().getString("resultJsonStr"));
                    break;

                case 90:
                    activity.afterGetGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 91:
                    activity.loadMsgByGroupId();
                    break;

                case 100:
                    activity.adjustCountdownRLMargin(true);
                    break;

                case 101:
                    activity.adjustCountdownRLMargin(false);
                    break;

                case 102:
                    activity.gotoReferralIntro("1");
                    break;

                case 103:
                    activity.afterAddBlackList(msg.getData().getString("resultJsonStr"));
                    break;

                case 104:
                    activity.showErrorMsg(msg.getData().getString("errorMsg"));
                    break;

                case 105:
                    activity.showAudioPermissionByBand();
                    break;

                case 106:
                    activity.showCameraPermissionByBand("发送图片");
                    break;

                case 107:
                    activity.afterLoadGroupNum(msg.getData().getString("resultJsonStr"));
                    break;

                case 108:
                    activity.refreshChatRemainTimes();
                    break;

                case 109:
                    activity.afterLoadChatRemainTimes(msg.getData().getString("resultJsonStr"));
                    break;

                case 110:
                    activity.afterDelQuickReplySuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 111:
                    activity.delBlackListSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 112:
                    activity.afterRewardChatTimes(msg.getData().getString("resultJsonStr"));
                    break;

                case 113:
                    activity.updateListViewToLatest();
                    break;

                case 114:
                    activity.updateListViewToPos(msg.getData().getInt("pos"));
                    break;

                case 115:
                    activity.updateMessChecked(msg.getData().getInt("position"));
                    break;

                case 116:
                    activity.gotoVedioVoiceCall(1);
                    break;

                case 117:
                    activity.afterCheckAvailVedioOrder(msg.getData().getString("resultJsonStr"));
                    break;
                case 118:
                    activity.cancelQuote();
                    break;

                case 201:
                    // -1 is the value passed on when "msgPosition" is missing from the message.
                    activity.resetMsgPosition(msg.getData().getInt("msgPosition", -1));
                    break;

                case 210:
                    activity.hideLoadingDialog();
                    activity.afterGetPhoneNum(msg.getData().getString("resultJsonStr"));
                    break;

                case 213:
                    activity.hideLoadingDialog();
                    activity.loadError();
                    break;

                case 214:
                    activity.refreshGroupTitle();
                    break;

                case 215:
                    activity.gotoSelectCase();
                    break;

                case 216:
                    activity.gotoChatHistory();
                    break;

                case 217:
                    activity.gotoBuyDrugMemo();
                    break;

                case 218:
                    activity.delayRestListView();
                    break;

                case 219:
                    activity.gotoRefundConsult();
                    break;

                case 220:
                    activity.gotoFeedback();
                    break;

                case 221:
                    activity.gotoAIAnalysis();
                    break;

                case 223:
                    activity.reloadChatRecord();
                    break;

                case 225:
                    activity.refreshChatList();
                    break;

                case 226:
                    activity.startAiAnalysis();
                    break;

                case 227:
                    activity.gotoAiHistory();
                    break;
                case 228:
                    activity.afterGetChatMsgs(msg.getData().getString("resultJsonStr"));
                    break;

                case 229:
                    activity.afterGetLatestAISession(msg.getData().getString("resultJsonStr"));
                    break;

                case 230:
                    activity.checkSheetForDoctor(msg.getData().getString("fromSheetId")
                            , msg.getData().getString("sendDate")
                            , msg.getData().getString("msgKey"));
                    break;

                case 231:
                    activity.afterCheckSheetForDoctor(msg.getData().getString("resultJsonStr"));
                    break;

                case 300:
                    activity.afterLoadChatInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 301:
                    activity.showPopupTips(msg.getData().getString("errorMsg"));
                    break;

                case 302:
                    activity.afterLoadVoiceInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 303:
                    activity.revokeMsgById(msg.getData().getString("imMsgId"));
                    break;

                case 405:
                    activity.refreshChatListView(0);
                    break;

                case 400:
                    activity.gotoPreEditPage();
                    break;

                case 401:
                    activity.gotoPreDel();
                    break;

                case 402:
                    activity.updateChatUnReadStatus();
                    break;

                case 1001:
                    activity.updateVoiceView();
                    break;

                case 2003:
                    activity.afterLoadVoiceAccessToken(msg.getData().getString("resultJsonStr"));
                    break;

                case 2005:
                    activity.afterVoiceRecoginationSuccess(msg.getData().getString("voiceText"));
                    break;

                case 2006:
                    activity.afterVoiceRecoginationFailure();
                    break;

                case 2110:
                    activity.afterLoadChatInfoSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 2114:
                    activity.afterCheckCallInSuccess(msg.getData().getString("resultJsonStr"));
                    break;

                case 2115:
                    activity.gotoCheckCallIn();
                    break;

                case 2116:
                    activity.gotoAcceptCall(msg.getData().getString("extJson"));
                    break;

                case 2117:
                    activity.afterDownloadVoiceUrl(msg.getData().getString("responseStr"));
                    break;

                case 2118:
                    activity.sendTextAfterLoadUrl();
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Fetches the chat record for the current patient and doctor pair and posts it as code 3. If
     * the response is null or the request throws, nothing is posted, so case 3 never runs for that
     * attempt.
     */
    private class loadChatVOThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", patientAccountNo);
                map.put("toAccountNo", realDoctorNo);
                // A null groupNo is sent as an empty string rather than leaving the key out. The
                // start and end chat threads follow the same rule.
                map.put("groupNo", groupNo != null ? groupNo : "");

                String chatVoStr = WebRequestUtils.getInstance(context).synPost("https://m.clinic.example/gateway/getChatVO2.action", map);
                if (chatVoStr != null) {
                    android.os.Message m = handler.obtainMessage(3);
                    m.getData().putString("chatVoStr", chatVoStr);
                    handler.sendMessage(m);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Asks the server to start a chat lasting addChatHours and posts the response as code 4. Like
     * the load thread, it posts nothing when the response is null.
     */
    private class startChatThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);
                map.put("groupNo", groupNo != null ? groupNo : "");
                // addChatHours must be set before this thread starts, since its value is read at
                // the moment the request map is built.
                map.put("hours", "" + String.valueOf(addChatHours));

                String chatVoStr = WebRequestUtils.getInstance(context).synPost("https://m.clinic.example/gateway/doctorStartChat.action", map);
                if (chatVoStr != null) {
                    android.os.Message m = handler.obtainMessage(4);
                    m.getData().putString("chatVoStr", chatVoStr);
                    handler.sendMessage(m);
                }
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Ends the chat and always posts code 5 unless the request throws. A null response is turned
     * into an empty string first, so handleChatEnd must accept "" as well as a JSON body.
     */
    private class endChatThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);
                map.put("groupNo", groupNo != null ? groupNo : "");

                String chatVoStr = WebRequestUtils.getInstance(context).synPost("https://m.clinic.example/gateway/doctorEndChat.action", map);
                if (chatVoStr == null) {
                    chatVoStr = "";
                }
                android.os.Message m = handler.obtainMessage(5);
                m.getData().putString("chatVoStr", chatVoStr);
                handler.sendMessage(m);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }


    /**
     * Hours requested when a chat is started. The start chat thread reads it when the request is
     * built.
     */
    private Integer addChatHours;

    /**
     * Removes the patient from the doctor's blacklist. A non-null response is posted as code 111.
     * The loading dialog is dismissed whether or not anything was posted, but not when the request
     * throws.
     */
    private class delPatientFromBlackListThread extends Thread {
        @Override
        public void run() {
            try {
                String requestURL = "https://m.clinic.example/gateway/doctorDelPatientFromBlackList.action";
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);

                String jsonString = WebRequestUtils.getInstance(context).synPost(requestURL, map);
                if (jsonString != null) {
                    android.os.Message m = handler.obtainMessage(111);
                    m.getData().putString("resultJsonStr", jsonString);
                    handler.sendMessage(m);
                }
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Grants the patient extra chat times. The response is posted as code 112.
     */
    private class RewardChatTimesThread extends Thread {
        @Override
        public void run() {
            try {
                String requestURL = "https://m.clinic.example/gateway/doctorRewardChatTimes.action";
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);
                // The count is sent only when it is a positive number. With null, 0 or a negative
                // value the key is left out entirely.
                if (rewardChatTimes != null && rewardChatTimes > 0) {
                    map.put("rewardChatTimes", "" + String.valueOf(rewardChatTimes));
                }

                String jsonString = WebRequestUtils.getInstance(context).synPost(requestURL, map);
                if (jsonString != null) {
                    android.os.Message m = handler.obtainMessage(112);
                    m.getData().putString("resultJsonStr", jsonString);
                    handler.sendMessage(m);
                }
                loadingDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Loads the remaining chat times for the current chat and posts them as code 109.
     */
    private class loadChatRemindTimesThread extends Thread {
        @Override
        public void run() {
            try {
                // With no chat loaded, or a chat without an id, no request is made and no message
                // is posted, so the remaining count on screen stays as it is.
                if (chatvo == null || chatvo.getChatId() == null) {
                    return;
                }
                String requestURL = "https://m.clinic.example/gateway/getChatRemainTimes.action";
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("chatId", "" + chatvo.getChatId());

                String jsonString = WebRequestUtils.getInstance(context).synPost(requestURL, map);
                if (jsonString != null) {
                    android.os.Message m = handler.obtainMessage(109);
                    m.getData().putString("resultJsonStr", jsonString);
                    handler.sendMessage(m);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Receives clicks on the right-hand area of a quick reply row, together with the row position.
     */
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

    /**
     * Lists quick reply templates. The list passed in is held by reference, not copied, so changes
     * to it show after notifyDataSetChanged.
     */
    private class QuickReplyAdapter extends BaseAdapter {

        private List<MsgTemplateMemberBean.TemplatesBean> mData;
        private onRightItemClickListener mListener;

        public QuickReplyAdapter(List<MsgTemplateMemberBean.TemplatesBean> data) {
            this.mData = data;
        }

        public List<MsgTemplateMemberBean.TemplatesBean> getmData() {
            return mData;
        }

        public void setmData(List<MsgTemplateMemberBean.TemplatesBean> mData) {
            this.mData = mData;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public MsgTemplateMemberBean.TemplatesBean getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new row is inflated and its views cached in a ViewHolder only
            // when convertView is null.
            ViewHolder holder = null;
            View v;
            if (convertView == null) {
                holder = new ViewHolder();
                v = View.inflate(context, R.layout.adapter_msgtemplate,null);
                holder.tvName = v.findViewById(R.id.tv_content);
                holder.tvSort = v.findViewById(R.id.tv_sort_num);
                holder.item_left = v.findViewById(R.id.item_left);
                holder.item_right = v.findViewById(R.id.item_right);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }

            // The left item fills the row
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.item_left.setLayoutParams(lp);

            // The right-hand area has a fixed width of 130 pixels. The value is in raw pixels, not
            // dp.
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(130, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.item_right.setLayoutParams(lp1);
            // Clicks on the right item are passed to the listener with the row position
            holder.item_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onRightItemClick(view, position);
                    }
                }
            });

            final MsgTemplateMemberBean.TemplatesBean itemVo = mData.get(position);

            // The number shown starts at 1, so position 0 is shown as "1".
            holder.tvSort.setText("" + (position + 1));
            holder.tvName.setText(itemVo.getContent());
            // Rows alternate in colour: even positions are white and odd positions are gray.
            if (position % 2 == 0) {
                holder.item_left.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                holder.item_left.setBackgroundColor(context.getResources().getColor(R.color.bg_gray));
            }
            // The big font setting is stored per doctor under "show_big_font_" plus the account
            // number. Only the value 1 changes the size, setting both texts to 18 pt. Any other
            // value leaves the size as it is.
            int bigFont = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);
            if (bigFont == 1) {
                holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                holder.tvSort.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
            }
            return v;
        }

        private class ViewHolder {
            TextView tvSort;
            TextView tvName;
            RelativeLayout item_right;
            RelativeLayout item_left;
        }

        public void setRightItemClickListener(ChatActivity.onRightItemClickListener listener) {
            this.mListener = listener;
        }
    }

    private SharedPreferences sharedata;

    /**
     * Receives the images chosen in the picture selector and sends each one as an image message
     * through code 50.
     */
    private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia> {
        @Override
        public void onResult(ArrayList<LocalMedia> result) {
            // Each image is delayed 2000 ms more than the one before it. For example, three images
            // are sent at 2000, 4000 and 6000 ms, which keeps them in selection order and spaced
            // apart. An empty result sends nothing.
            int i = 1;
            for (LocalMedia localMedia : result) {
                android.os.Message m = handler.obtainMessage(50);
                m.getData().putString("picPath", localMedia.getRealPath());
                handler.sendMessageDelayed(m, i++ * 2000);
            }
        }

        @Override
        public void onCancel() {
            // Cancelling the picture selector only writes a log entry. No message is sent.
            Log.i("ChatActivity", "PictureSelector Cancel");
        }
    }


}
