/*
 * Binds a list of AIChatMessage items to chat rows. Messages whose role is "user" go in the
 * right-hand panel, and every other role goes in the left-hand panel. Each row is inflated once,
 * with its child views cached in a ViewHolder kept as the row's tag. When a row is reused, the
 * visibilities that vary are reset before the new message is applied. User content can be plain
 * text, a JSON array mixing text and image URLs, or a JSON chat record shown as text, while
 * replies are rendered as Markdown with copy, share or refresh buttons chosen by status. Taps are
 * not handled here; they are posted as messages to the Handler given to the constructor.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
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
import com.cyvonor.model.AIChatMessage;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Patient;
import com.cyvonor.util.DisplayUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.qcloud.ui.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息适配器
 *
 */
public class AIChatAdapter extends ArrayAdapter<AIChatMessage> {

    /**
     * Avatar URL for the user's own messages. getView rewrites this field in place the first time
     * it lacks "http", so the host prefix is added only once for the adapter's lifetime.
     */
    private String selfFaceUrl;
    /**
     * Layout inflated for each new row; the same id is also passed to the ArrayAdapter superclass.
     */
    private int resourceId;
    private Context context;
    private ImageDownLoader mImageDownLoader;

    /**
     * The holder and the row of the latest getView call are fields rather than locals, so each
     * call overwrites them and they only describe the row being bound at that moment.
     */
    private ViewHolder viewHolder;
    private View view;
    /**
     * Local database that getPatient and getDoctor query by account number.
     */
    private FinalDb finalDb;
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private final String TAG = "AIChatAdapter";
    private String friendFaceUrl;

    private Integer vip = 0;

    private Map<String, String> avatarMap = new HashMap<>();

    /**
     * Receives the row taps as Messages, with one what code each for image taps, copy, refresh and
     * share.
     */
    private Handler handler;

    /**
     * The list is handed to ArrayAdapter, so getCount and getItem read it directly; the handler
     * and own avatar URL are kept for getView.
     */
    public AIChatAdapter(Context context, int textViewResourceId, List<AIChatMessage> objects, String selfFaceUrl,
                         Handler handler) {
        super(context, textViewResourceId, objects);
        this.resourceId = textViewResourceId;
        this.context = context;
        this.mImageDownLoader = new ImageDownLoader(context);
        this.selfFaceUrl = selfFaceUrl;
        this.handler = handler;
    }

    private Integer openAssistant = 0;

    /**
     * Caches the child views of one row so a recycled row needs no further findViewById lookups.
     */
    public class ViewHolder {
        public TextView rightDesc;
        public TextView systemMessage;
        public TextView rightMessage;
        public ImageView vipIV;
        public TextView sender;
        public ImageView error;
        public RelativeLayout leftPanel;
        public ProgressBar leftSending;
        public ProgressBar sending;
        public RelativeLayout rightPanel;
        public LinearLayout rightMessageRL;
        public CircleImageView rightAvatar;
        public CircleImageView leftAvatar;
        public TextView leftMessage;
        public LinearLayout rightImagesLL;
        public TextView rightRecordMsgTV;
        public RelativeLayout rightRecordMsgRL;
        public RelativeLayout leftCopyRL;

        public RelativeLayout leftProcessingRL;
        public TextView leftProcessingTV;

        public RelativeLayout leftShareLL;
        public RelativeLayout leftRefreshLL;

        /**
         * Rewritten on every bind with the adapter position this row currently shows.
         */
        public Integer msgPosition;
        public LinearLayout optLL;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its ViewHolder as its tag.
        if (convertView != null) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            // Inflated without a parent, so the layout params declared on the XML root are not
            // applied to the row.
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);

            viewHolder = new ViewHolder();
            viewHolder.leftMessage = view.findViewById(R.id.tv_left_message);
            viewHolder.rightImagesLL = view.findViewById(R.id.ll_images);
            viewHolder.leftCopyRL = view.findViewById(R.id.rl_left_copy);
            viewHolder.optLL = view.findViewById(R.id.ll_qa_op);
            viewHolder.leftRefreshLL = view.findViewById(R.id.rl_refresh);
            viewHolder.leftShareLL = view.findViewById(R.id.rl_share);

            viewHolder.rightRecordMsgRL = view.findViewById(R.id.rl_msg_record);
            viewHolder.rightRecordMsgTV = view.findViewById(R.id.tv_msg_record);

            viewHolder.rightMessage = view.findViewById(R.id.tv_right_message);
            viewHolder.rightMessageRL = view.findViewById(R.id.rightMessage);
            viewHolder.leftPanel = view.findViewById(R.id.leftPanel);
            viewHolder.rightPanel = view.findViewById(R.id.rightPanel);

            viewHolder.leftSending = view.findViewById(R.id.pb_left_sending);
            viewHolder.sending = view.findViewById(R.id.sending);
            viewHolder.rightAvatar = view.findViewById(R.id.rightAvatar);
            viewHolder.leftAvatar = view.findViewById(R.id.leftAvatar);

            viewHolder.leftProcessingRL = view.findViewById(R.id.rl_left_processing);
            viewHolder.leftProcessingTV = view.findViewById(R.id.tv_left_processing);

            // Stored as the tag so the next reuse of this row can fetch the holder back.
            view.setTag(viewHolder);
        }

        // Guards against a position past the end of the list; in that case the row is returned
        // without being bound.
        if (position < this.getCount()) {
            AIChatMessage message = this.getItem(position);
            viewHolder.msgPosition = position;
            String content = message.getContent();
            String contentType = message.getContentType();

            // Any role other than exactly "user" is drawn as a reply on the left.
            boolean isMeSend = message.getRole().equals("user");

            // Reset first, because a recycled row may still show the indicators of the message it
            // held before.
            viewHolder.leftProcessingRL.setVisibility(View.GONE);
            viewHolder.sending.setVisibility(View.GONE);
            // A thinking value of 1 marks a reply being generated and shows the processing banner.
            // Any other non-null value marks a user question still being sent.
            if (message.getThinking() != null) {
                if (message.getThinking() == 1) {
                    viewHolder.leftProcessingRL.setVisibility(View.VISIBLE);
                } else {
                    //用户问题发送中，显示进度条，隐藏问题
                    viewHolder.rightMessageRL.setVisibility(View.GONE);
                    viewHolder.sending.setVisibility(View.VISIBLE);
                }
                //正在思考，就不显示操作按钮
                viewHolder.optLL.setVisibility(View.GONE);
            }

            message.getBitmapList();

            if (isMeSend) {
                // 自己发送
                //显示自己的头像
                if (selfFaceUrl.indexOf("http") < 0) {
                    selfFaceUrl = "https://image.example" + selfFaceUrl;
                }
                if (!TextUtils.isEmpty(selfFaceUrl)) {
                    showAvatar(viewHolder.rightAvatar, selfFaceUrl);
                }

                if (UtilString.isBlank(content)) {
                    content = "";
                }

                // Cleared on each bind because images are appended below, and a recycled row would
                // otherwise keep the previous message's images.
                viewHolder.rightImagesLL.removeAllViews();
                viewHolder.rightRecordMsgRL.setVisibility(View.GONE);
                // Image content is a JSON array of parts. Each text part replaces the caption, so
                // the last one wins. Each image_url part whose URL contains "http" becomes a
                // thumbnail. For example, one text part and two image parts show that text and two
                // images.
                if (contentType != null && contentType.equals("image")) {
                    viewHolder.rightMessage.setVisibility(View.GONE);
                    try {
                        JSONArray array = new JSONArray(content);
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                String objType = obj.getString("type");
                                if (objType.equals("text")) {
                                    String text = obj.getString("text");
                                    viewHolder.rightMessage.setText(text);
                                    viewHolder.rightMessage.setVisibility(View.VISIBLE);
                                } else if (objType.equals("image_url")) {
                                    JSONObject imgUrl = obj.getJSONObject("image_url");
                                    String picUrl = imgUrl.getString("url");

                                    if (UtilString.isNotBlank(picUrl)) {
                                        if (picUrl.indexOf("http") >= 0) {
                                            ImageView imageIV = ScreenUtil.createImageViewV2(context, picUrl, 120.0F);
                                            viewHolder.rightImagesLL.addView(imageIV);
                                            // picUrl can be captured directly because it is
                                            // effectively final. A tap sends what 15 carrying the
                                            // URL under the key picUrl.
                                            imageIV.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Message msg = handler.obtainMessage(15);
                                                    msg.getData().putString("picUrl", picUrl);
                                                    handler.sendMessage(msg);
                                                }
                                            });
                                        }

                                    }

                                }

                            }
                        }
                    } catch (Exception e) {
                        // A malformed array or a missing key stops the loop. Images already added
                        // stay in place, and the caption switches to a data-error text.
                        e.printStackTrace();
                        //有异常显示数据异常
                        viewHolder.rightMessage.setText("数据异常");
                        viewHolder.rightMessage.setVisibility(View.VISIBLE);

                    }
                } else if (contentType != null && contentType.equals("chatRecord")) {
                    // Each text part becomes one line and each image part a "[图片]" line. For
                    // example, parts text a, image, text b give "a\n[图片]\nb\n". The caption is
                    // hidden only when the array is non-empty.
                    try {
                        JSONArray array = new JSONArray(content);
                        if (array.length() > 0) {
                            StringBuffer recordContent = new StringBuffer();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                String objType = obj.getString("type");
                                if (objType.equals("text")) {
                                    String text = obj.getString("text");
                                    recordContent.append(text + "\n");
                                } else if (objType.equals("image_url")) {
                                    recordContent.append("[图片]" + "\n");

                                }

                            }

                            viewHolder.rightRecordMsgTV.setText(recordContent.toString());
                            viewHolder.rightRecordMsgRL.setVisibility(View.VISIBLE);
                            //隐藏描述
                            viewHolder.rightMessage.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // On a parse failure the record panel stays hidden from the reset above,
                        // and the caption keeps whatever visibility it had.
                        e.printStackTrace();
                    }
                } else {
                    // Any other or missing content type is shown as plain text.
                    viewHolder.rightMessage.setText(content);
                    viewHolder.rightMessage.setVisibility(View.VISIBLE);
                }

                // The panels are switched only after the content is set, so a reused row that last
                // held a reply moves to the right side.
                viewHolder.rightMessageRL.setVisibility(View.VISIBLE);
                viewHolder.rightPanel.setVisibility(View.VISIBLE);
                viewHolder.leftPanel.setVisibility(View.GONE);

            } else {
                // 接收

                viewHolder.rightPanel.setVisibility(View.GONE);
                viewHolder.leftPanel.setVisibility(View.VISIBLE);

                // Set to empty text when there is no status, so a reused row does not show a stale
                // one.
                viewHolder.leftProcessingTV.setText(message.getProcessStatus() != null ? message.getProcessStatus() : "");

                if (UtilString.isBlank(content)) {
                    viewHolder.leftMessage.setVisibility(View.GONE);
                } else {
                    viewHolder.leftMessage.setVisibility(View.VISIBLE);
                    // DisplayUtil renders the content as Markdown into the TextView.
                    DisplayUtil.showByMarkwon(content, viewHolder.leftMessage, context);
                }

                //对话框内容按钮控制
                viewHolder.optLL.setVisibility(View.VISIBLE);

                // The null check must come first because the comparisons unbox the Integer. A
                // status of 1 or more shows copy and share; anything lower shows only refresh.
                if (message.getStatus() != null && message.getStatus() >= 1) {
                    viewHolder.leftCopyRL.setVisibility(View.VISIBLE);
                    // content is reassigned earlier in this method, so it is not effectively final
                    // and cannot be captured by the listener. It travels through the view tag
                    // instead, and the tap sends what 2008 with it under the key content.
                    viewHolder.leftCopyRL.setTag(content);
                    viewHolder.leftCopyRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String tagStr = (String) v.getTag();
                            Message msg = getHandler().obtainMessage(2008);
                            msg.getData().putString("content", tagStr);
                            getHandler().sendMessage(msg);
                        }
                    });
                    viewHolder.leftShareLL.setVisibility(View.VISIBLE);
                    viewHolder.leftRefreshLL.setVisibility(View.GONE);

                    // Status 10 also counts as 1 or more, but it hides the whole button row.
                    if (message.getStatus() == 10) {
                        viewHolder.optLL.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.leftCopyRL.setVisibility(View.GONE);
                    viewHolder.leftShareLL.setVisibility(View.GONE);
                    viewHolder.leftRefreshLL.setVisibility(View.VISIBLE);
                    viewHolder.leftRefreshLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A refresh tap carries no data, only what 2010.
                            handler.sendEmptyMessage(2010);
                        }
                    });

                }


                // Attached whatever the status is, though the share button is only visible when
                // the status is 1 or more. A tap sends what 2011 with no data.
                viewHolder.leftShareLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.sendEmptyMessage(2011);
                    }
                });
                // A reply with no status gets no buttons, which overrides the default shown above.
                if (message.getStatus() == null) {
                    viewHolder.optLL.setVisibility(View.GONE);
                }


            }
        }

        return view;
    }

    private Handler getHandler() {
        return  this.handler;
    }

    /**
     * A null or empty URL leaves the view untouched. Otherwise the URL is passed through
     * parseAnanUrl, then Glide loads it circle-cropped. It shows the placeholder, then a
     * quarter-size thumbnail, then the full image, and caches both the source and the transformed
     * result on disk.
     */
    private void showAvatar(CircleImageView iv, String avatarURL) {
        if (avatarURL != null && !avatarURL.equals("")) {
            avatarURL = MyApplication.getInstance().parseAnanUrl(avatarURL);

            Glide.with(context)
                    .load(avatarURL)
                    .thumbnail(0.25f)
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.nopic_default3x)
                    .into(iv);

        }
    }


    /**
     * Returns the first Patient row with this account number, or null if none matches. Doubling
     * quotes turns a'b into a''b, so the value stays a single SQL string literal. A null account
     * number is concatenated as the text null.
     */
    private Patient getPatient(String accountNo) {
        // 转义单引号，防止SQL注入
        String safeAccountNo = accountNo == null ? null : accountNo.replace("'", "''");
        List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "accountNo='" + safeAccountNo + "'");
        if (patientList != null && patientList.size() > 0)
            return patientList.get(0);
        else
            return null;
    }

    /**
     * Same lookup as getPatient, against the Doctor table.
     */
    private Doctor getDoctor(String accountNo) {
        // 转义单引号，防止SQL注入
        String safeAccountNo = accountNo == null ? null : accountNo.replace("'", "''");
        List<Doctor> doctorList = finalDb.findAllByWhere(Doctor.class, "accountNo='" + safeAccountNo + "'");
        if (doctorList != null && doctorList.size() > 0)
            return doctorList.get(0);
        else
            return null;
    }

}
