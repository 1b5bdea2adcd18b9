/*
 * Binds a list of chat Message objects to recycled ListView rows. For each row it caches the
 * subviews in a ViewHolder and attaches any stored transcription to voice messages. It then lets
 * the message draw its own content through showMessage, and picks the avatar, sender label,
 * selection indicator and VIP badge. Sender identity is looked up in Patient and Doctor records of
 * a local FinalDb, and custom messages can override it with assistant data from their extension
 * JSON. Avatar and checkbox clicks are not acted on here; they are posted to the supplied Handler
 * with a Bundle. The face-URL fields and the avatar cache keep their values from one row to the
 * next.
 */
package com.tencent.qcloud.timchat.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.model.VoiceMsgText;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.qcloud.timchat.model.CustomMessage;
import com.tencent.qcloud.timchat.model.ImageMessage;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.TextMessage;
import com.tencent.qcloud.timchat.model.VoiceMessage;
import com.tencent.qcloud.ui.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;

/**
 * 消息展示自定义ListView适配器
 */
public class ChatAdapter extends ArrayAdapter<Message> {

    private final String TAG = ChatAdapter.class.getSimpleName();
    /**
     * Holder of the row being bound right now; overwritten on every getView call, so it is only
     * meaningful during that call, as is the view field below.
     */
    private ViewHolder viewHolder;
    private int resourceId;
    private Context context;
    private String selfFaceUrl;
    private String friendFaceUrl;
    private View view;
    private Handler handler;
    /**
     * Compared with 1 to decide the VIP badge; the one value applies to every friend row, not per
     * sender.
     */
    private Integer vip = 0;
    /**
     * Account number to avatar URL, filled the first time an account is bound from its Patient or
     * else Doctor record; accounts with neither record never get an entry, so their lookup yields
     * null.
     */
    private Map<String,String> avatarMap = new HashMap<>();
    /**
     * Sender names above other parties' messages are shown only when this equals 1.
     */
    private Integer openAssistant = 0;
    /**
     * Read only inside getView, so changing it affects rows as they are next bound.
     */
    private boolean showChecked = false;

    /**
     * Keeps the handler that receives every click event and opens the local database used for
     * sender and transcription lookups; both face URLs may later be rewritten during binding.
     */
    public ChatAdapter(Context context, int resourceId, List<Message> objects, String selfFaceUrl, String friendFaceUrl, Integer vip, Handler handler,Integer openAssistant) {
        super(context, resourceId, objects);
        this.resourceId = resourceId;
        this.context = context;
        this.selfFaceUrl = selfFaceUrl;
        this.friendFaceUrl = friendFaceUrl;
        this.vip = vip;
        this.handler = handler;
        this.openAssistant = openAssistant;

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // Opens the local store at schema version 4, passing FinalDbUpdateListener as its update
        // listener.
        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true,
                4, new FinalDbUpdateListener());
    }

    private String doctorAccountNo;
    private SharedPreferences sharedata;
    private FinalDb finalDb;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String assAccountNo = "";
        String assName = "";
        String assPic = "";
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.leftMessage = view.findViewById(R.id.leftMessage);
            viewHolder.rightMessage = view.findViewById(R.id.rightMessage);
            viewHolder.rightExtraTV = view.findViewById(R.id.tv_right_extra);
            viewHolder.optTipsTV = view.findViewById(R.id.tv_opt_tips);
            viewHolder.checkedIV = view.findViewById(R.id.iv_checked);
            viewHolder.leftPanel = view.findViewById(R.id.leftPanel);
            viewHolder.rightPanel = view.findViewById(R.id.rightPanel);
            viewHolder.sending = view.findViewById(R.id.sending);
            viewHolder.error = view.findViewById(R.id.sendError);
            viewHolder.sender = view.findViewById(R.id.sender);
            viewHolder.rightDesc = view.findViewById(R.id.rightDesc);
            viewHolder.systemMessage = view.findViewById(R.id.systemMessage);
            viewHolder.rightAvatar = view.findViewById(R.id.rightAvatar);
            viewHolder.leftAvatar = view.findViewById(R.id.leftAvatar);
            viewHolder.vipIV = view.findViewById(R.id.iv_vip);
            viewHolder.quoteRL = view.findViewById(R.id.rl_quote);
            viewHolder.quoteTextTV = view.findViewById(R.id.tv_quote_text);
            viewHolder.quoteNickTV = view.findViewById(R.id.tv_quote_nickname);
            viewHolder.quoteTypeIV = view.findViewById(R.id.iv_quote_type);
            viewHolder.quoteImage = view.findViewById(R.id.iv_quote_imae);
            viewHolder.quoteTypeLL = view.findViewById(R.id.ll_quote_type);
            viewHolder.quoteTypeNameTV = view.findViewById(R.id.tv_quote_type_name);
            view.setTag(viewHolder);
        }

        if (position < getCount()) {
            final Message data = getItem(position);
            viewHolder.msgPosition = position;
            // Hidden before showMessage so a recycled row does not keep the quote of the message
            // it showed before.
            if (viewHolder.quoteRL != null)
                viewHolder.quoteRL.setVisibility(View.GONE);
            if(data instanceof VoiceMessage) {
                VoiceMessage voiceMes = (VoiceMessage)data;
                // A transcription saved under the message key is attached to the voice message and
                // its transferring flag cleared, so a finished transcription is not shown as still
                // in progress.
                VoiceMsgText vmt = getVoiceMsgText(data.getMsgKey());
                if(vmt != null) {
                    voiceMes.setVmt(vmt);
                    voiceMes.setTransfering(null);
                }

                // The progress tip shows only when the flag is exactly 1; null or any other value
                // hides it.
                if(voiceMes.getTransfering() != null && voiceMes.getTransfering() == 1) {
                    viewHolder.optTipsTV.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.optTipsTV.setVisibility(View.GONE);
                }
            } else {
                if(viewHolder.rightExtraTV != null)
                    viewHolder.rightExtraTV.setVisibility(View.GONE);
                if(viewHolder.optTipsTV != null)
                    viewHolder.optTipsTV.setVisibility(View.GONE);
            }
            // The message draws its own content into the holder and gets the handler for its own
            // events.
            data.showMessage(viewHolder, getContext(), handler);
            // The position is kept as the view's tag and read back on click, so a recycled row
            // reports the position it was last bound to, posted as what 115.
            viewHolder.checkedIV.setTag(position);
            viewHolder.checkedIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.os.Message message = handler.obtainMessage(115);
                    Bundle bundle = message.getData();
                    bundle.putInt("position", (Integer)v.getTag());
                    handler.sendMessage(message);
                }
            });
            // Starts from the message's own side; assistant data below can switch it to the other
            // side.
            boolean selfflag = data.isSelf();
            String msgTypeStr = "";
            String businessType = "";
            if(data instanceof CustomMessage) {
                CustomMessage customMessage = (CustomMessage)data;
                JSONObject jsonObject = null;
                // A JSON error stops reading at that point; fields not yet read stay as empty
                // strings.
                try {
                    jsonObject = customMessage.getExtDataJson();
                    if(jsonObject != null) {
                        // A custom message with assAccountNo is drawn as another party's message,
                        // using the assistant's name and picture from the JSON.
                        if (jsonObject.has("assAccountNo")) {
                            //医助
                            assAccountNo = jsonObject.getString("assAccountNo");
                            assName = jsonObject.getString("assName");
                            assPic = jsonObject.getString("assPic");
                            selfflag = false;
                        }
                        if (jsonObject.has("msgType")) {
                            msgTypeStr = jsonObject.getString("msgType");
                        }
                        if (jsonObject.has("businessType")) {
                            businessType = jsonObject.getString("businessType");
                        }
                    }
                } catch (Exception e) {
                }
            }
            if(businessType == null)
                businessType = "";
            //显示选中框
            if(showChecked) {
                // Eligible rows are text, image, or custom messages whose businessType is
                // answerByText while msgType is not BusinessMsg; for example msgType BusinessMsg
                // with answerByText gets no indicator.
                if (data instanceof TextMessage || data instanceof ImageMessage
                        || (!(msgTypeStr != null && msgTypeStr.equals("BusinessMsg"))
                        && businessType != null && businessType.equals("answerByText"))) {
                    viewHolder.checkedIV.setVisibility(View.VISIBLE);
                    // Null means unselected and 1 means selected; any other value leaves the
                    // current drawable as it is.
                    if (data.getChecked() == null) {
                        viewHolder.checkedIV.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_check_cycle));
                    } else if (data.getChecked() == 1) {
                        viewHolder.checkedIV.setImageDrawable(getContext().getResources().getDrawable(R.drawable.icon_check_selected));
                    }
                } else {
                    viewHolder.checkedIV.setVisibility(View.GONE);
                }
            } else {
                viewHolder.checkedIV.setVisibility(View.GONE);
            }

            final boolean isSelf = selfflag;
            // Only for rows not drawn as self, the sender account is posted as what 52 under
            // memberAccountNo.
            viewHolder.rightAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isSelf) {
                        String memberAccountNo = data.getMessage().getSender();
                        android.os.Message message = handler.obtainMessage(52);
                        Bundle bundle = message.getData();
                        bundle.putString("memberAccountNo", memberAccountNo);
                        handler.sendMessage(message);
                    }
                }
            });
            final String finalAssAccountNo = assAccountNo;
            // Same event as the right avatar, but an assistant account from the JSON replaces the
            // message sender.
            viewHolder.leftAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isSelf) {
                        String memberAccountNo = data.getMessage().getSender();
                        if (UtilString.isNotBlank(finalAssAccountNo))
                            memberAccountNo = finalAssAccountNo;
                        android.os.Message message = handler.obtainMessage(52);
                        Bundle bundle = message.getData();
                        bundle.putString("memberAccountNo", memberAccountNo);
                        handler.sendMessage(message);
                    }
                }
            });

            // Since friendFaceUrl is a field, the first message's face URL fills it once it is
            // empty, and it stays for later rows until reassigned.
            if (TextUtils.isEmpty(friendFaceUrl)) {
                friendFaceUrl = data.getMessage().getFaceUrl();
            }
            boolean isFriend = false;
            String accountNo = data.getSender();
            String accountName = data.getSenderName();
            String postfix = "";
            if (isSelf) {
                //是自己
                if(selfFaceUrl.indexOf("http") < 0) {
                    selfFaceUrl = "https://image.chatapp.example" + selfFaceUrl;
                }
                if (!TextUtils.isEmpty(selfFaceUrl)) {
                    showAvatar(viewHolder.rightAvatar, selfFaceUrl);
                }
                // For own messages the badge depends on whether the message's sender account has a
                // Patient record.
                Patient patient = getPatient(accountNo);
                if (patient != null) {
                    isFriend = true;
                }
                viewHolder.sender.setVisibility(View.GONE);
            } else {
                //不是自己
                if (accountNo.equals("ananfordoctor")) {
                    //安安医助默认头像
                    friendFaceUrl = data.getMessage().getFaceUrl();
                    if(UtilString.isBlank(friendFaceUrl))
                        friendFaceUrl = "https://image.chatapp.example/media/ananfordoctor.jpg";
                } else if (accountNo.equals("80581058")) {
                    friendFaceUrl = data.getMessage().getFaceUrl();
                    if(UtilString.isBlank(friendFaceUrl))
                        friendFaceUrl = "https://image.chatapp.example/media/remind_icon.jpeg";
                } else {
                    // A patient's label is the full name plus any memo in brackets; name Li with
                    // memo VIP becomes Li(VIP).
                    Patient patient = getPatient(accountNo);
                    if (patient != null) {
                        accountName = patient.getFullName();
                        if(!com.cyvonor.util.UtilString.isBlank(patient.getMemo()))
                            accountName += "(" + patient.getMemo() + ")";
                        isFriend = true;
                        postfix = "";
                    } else {
                        // Without assistant data, a non-patient sender gets no name and no suffix,
                        // so no label is shown for it.
                        Doctor doctor = getDoctor(accountNo);
                        if (doctor != null) {
                            postfix = "医生";
                        } else {
                            postfix = "";
                        }
                        if(UtilString.isBlank(assAccountNo)) {
                            postfix = "";
                            accountName = "";
                        }
                    }
                    // The database lookup for the avatar is done once per account; later rows read
                    // the cached URL.
                    if(!avatarMap.containsKey(accountNo)) {
                        //没有头像
                        if(patient != null) {
                            //添加患者头像
                            avatarMap.put(accountNo, patient.getPic());
                        } else {
                            Doctor doctor = getDoctor(accountNo);
                            if(doctor != null) {
                                //添加医生头像
                                avatarMap.put(accountNo, doctor.getPic());
                            }
                        }
                    }
                    friendFaceUrl = avatarMap.get(accountNo);
                    // Assistant data wins over the cached avatar and name, and the name gets the
                    // assistant suffix.
                    if (UtilString.isNotBlank(assAccountNo)) {
                        friendFaceUrl = assPic;
                        accountName = assName + "医助";
                    }
                }
                // A null URL is left alone so showAvatar falls back to the default icon.
                if(null != friendFaceUrl && friendFaceUrl.indexOf("http") < 0) {
                    friendFaceUrl = "https://image.chatapp.example" + friendFaceUrl;
                }

                // The suffix is added only if the name does not already contain it or the
                // assistant suffix; a blank result hides the sender label.
                if(openAssistant != null && openAssistant == 1) {
                    if(UtilString.isNotBlank(postfix) && accountName.indexOf(postfix) < 0 &&
                            accountName.indexOf("医助") < 0) {
                      accountName += postfix;
                    }
                    if(UtilString.isNotBlank(accountName)) {
                        viewHolder.sender.setText(accountName);
                    } else {
                        viewHolder.sender.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.sender.setVisibility(View.GONE);
                }
                showAvatar(viewHolder.leftAvatar, friendFaceUrl);
            }

            // The badge shows only for a friend row with vip equal to 1; null or any other value
            // leaves the space invisible.
            if (!isFriend) {
                viewHolder.vipIV.setVisibility(View.INVISIBLE);
            } else {
                if (null == vip)
                    viewHolder.vipIV.setVisibility(View.INVISIBLE);
                else if (vip == 1) {
                    viewHolder.vipIV.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.vipIV.setVisibility(View.INVISIBLE);
                }
            }
        }

        return view;
    }

    /**
     * Clearing the ImageView's Glide request before setting the default icon keeps a load started
     * for an earlier row from landing later; otherwise the URL goes through parseAnanUrl, is
     * trimmed, and loads circle-cropped with a quarter-size thumbnail first and all disk caching.
     */
    private void showAvatar(CircleImageView imageView, String imgUrl) {
        // A null or empty URL skips loading and shows the default patient icon instead.
        if (null == imgUrl || imgUrl.equals("")) {
            Glide.with(context).clear(imageView);
            imageView.setImageResource(R.drawable.icon_default_patient_m_3x);
            return;
        }
        imgUrl = MyApplication.getInstance().parseAnanUrl(imgUrl).trim();
        Glide.with(context).load(imgUrl).thumbnail(0.25f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);

    }

    // 转义SQL条件中的单引号
    private String escapeSql(String value) {
        // Doubles each single quote so the value stays inside its quoted literal, e.g. O'Neil
        // becomes O''Neil; null is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Queries by account number on every call and returns the first match, or null when none
     * exists.
     */
    private Patient getPatient(String accountNo) {
        List<Patient> patients = finalDb.findAllByWhere(Patient.class, "accountNo='" + escapeSql(accountNo) + "'");
        if (patients != null && patients.size() > 0) {
            return patients.get(0);
        }
        return null;
    }

    /**
     * Same lookup as getPatient, against Doctor records.
     */
    private Doctor getDoctor(String accountNo) {
        List<Doctor> doctors = finalDb.findAllByWhere(Doctor.class, "accountNo='" + escapeSql(accountNo) + "'");
        if (doctors != null && doctors.size() > 0) {
            return doctors.get(0);
        }
        return null;
    }

    public boolean isShowChecked() {
        return showChecked;
    }

    /**
     * Existing rows change only when they are next bound through getView.
     */
    public void setShowChecked(boolean showChecked) {
        this.showChecked = showChecked;
    }

    /**
     * Public so each message type can fill these views in showMessage; a view missing from the
     * inflated layout stays null, which is why getView null-checks some of them.
     */
    public class ViewHolder {
        public RelativeLayout leftMessage;
        public RelativeLayout rightMessage;
        public TextView rightExtraTV;
        public TextView rightDesc; // 描述
        public CircleImageView rightAvatar;
        public TextView optTipsTV;
        public ImageView checkedIV;
        public RelativeLayout leftPanel;
        public RelativeLayout rightPanel;
        public ProgressBar sending;
        public ImageView error;
        public TextView sender;
        public TextView systemMessage;
        public CircleImageView leftAvatar;
        /**
         * Set to the adapter position on every bind.
         */
        public Integer msgPosition;
        public ImageView vipIV;

        public RelativeLayout quoteRL;
        public ImageView quoteImage;
        public ImageView quoteTypeIV;
        public TextView quoteTextTV;
        public TextView quoteNickTV;
        public LinearLayout quoteTypeLL;
        public TextView quoteTypeNameTV;
    }

    /**
     * Returns the first transcription stored under the message key, or null when none exists.
     */
    private VoiceMsgText getVoiceMsgText(String msgKey) {
        List<VoiceMsgText> vmtList = finalDb.findAllByWhere(VoiceMsgText.class, "msgKey='" + escapeSql(msgKey) + "'");
        if (vmtList != null && vmtList.size() > 0) {
            return vmtList.get(0);
        }
        return null;
    }
}
