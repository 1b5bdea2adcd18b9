/*
 * Turns one custom instant-messaging message into a chat-list row and routes taps on it to the
 * right screen. The constructor decodes the element's extension bytes into extData and its data
 * bytes into a typing state. showMessage then reads extData as JSON and picks one of three
 * layouts: a plain text bubble, a business card, or a centred system notice. Each card's click
 * listener calls one of the goto methods, which build an Intent or start a background thread. The
 * threads and the media player report back through MyHandler, which updates the voice card or
 * opens a dialog on the handler's thread. Every path that uses the context field depends on
 * showMessage having set it first.
 */
package com.tencent.qcloud.timchat.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.AboutUsActivity;
import com.cyvonor.doctor.activity.AppSettingActivity;
import com.cyvonor.doctor.activity.BalanceV2Activity;
import com.cyvonor.doctor.activity.BottomShowContentActivity;
import com.cyvonor.doctor.activity.CaseShareActivity;
import com.cyvonor.doctor.activity.CaseShareDetailActivity;
import com.cyvonor.doctor.activity.ChatActivity;
import com.cyvonor.doctor.activity.CounselorDetailActivity;
import com.cyvonor.doctor.activity.DiagnosisRecordActivity;
import com.cyvonor.doctor.activity.DiseaseManualActivity;
import com.cyvonor.doctor.activity.DoctorInquirySheetSendActivity;
import com.cyvonor.doctor.activity.DoctorMaterialActivity;
import com.cyvonor.doctor.activity.DoctorPromotionDetailActivity;
import com.cyvonor.doctor.activity.DrugInstructionActivity;
import com.cyvonor.doctor.activity.DrugStoreActivity;
import com.cyvonor.doctor.activity.HolidayLuckyMoneyActivity;
import com.cyvonor.doctor.activity.ImagingExamSendActivity;
import com.cyvonor.doctor.activity.InquiryDetailActivity;
import com.cyvonor.doctor.activity.MedGuiodeActivity;
import com.cyvonor.doctor.activity.MedLiteratureActivity;
import com.cyvonor.doctor.activity.MedicalServiceDetailActivity;
import com.cyvonor.doctor.activity.MedicineInquiryDetailActivity;
import com.cyvonor.doctor.activity.PatientEducationActivity;
import com.cyvonor.doctor.activity.PhoneCallOrderDetailActivity;
import com.cyvonor.doctor.activity.PictureMultiPreviewActivity;
import com.cyvonor.doctor.activity.PrescribeHistoryDetailActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.ReferralRecordDetailActivity;
import com.cyvonor.doctor.activity.ServiceSetingActivity;
import com.cyvonor.doctor.activity.TestReportActivity;
import com.cyvonor.doctor.activity.VedioOrderDetailActivity;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.doctor.activity.WorkTimeV3Activity;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogHolidayLuckyMoney;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMElem;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.utils.MediaUtil;
import com.tencent.qcloud.ui.CaseShareMsg;
import com.tencent.qcloud.ui.CommonMsg;
import com.tencent.qcloud.ui.CommonRightMsg;
import com.tencent.qcloud.ui.CounselorMsg;
import com.tencent.qcloud.ui.DiagnosisMsg;
import com.tencent.qcloud.ui.DoctorInquirySheetCompletedMsg;
import com.tencent.qcloud.ui.DoctorInquirySheetMsg;
import com.tencent.qcloud.ui.DoctorPromoteMsg;
import com.tencent.qcloud.ui.DoctorStoreDrugsMsg;
import com.tencent.qcloud.ui.DrugInfoMsg;
import com.tencent.qcloud.ui.DrugPromotionMsg;
import com.tencent.qcloud.ui.EducationMsg;
import com.tencent.qcloud.ui.HolidayLuckyMoneyMsg;
import com.tencent.qcloud.ui.InquirySheetMsg;
import com.tencent.qcloud.ui.LuckyMoneyMsg;
import com.tencent.qcloud.ui.MedicalRecordMsg;
import com.tencent.qcloud.ui.MedicalServiceOrderMsg;
import com.tencent.qcloud.ui.MedicineInquiryMsg;
import com.tencent.qcloud.ui.PatientRewardMsg;
import com.tencent.qcloud.ui.PrescriptionMsg;
import com.tencent.qcloud.ui.PushImageMsg;
import com.tencent.qcloud.ui.PushNewsMsg;
import com.tencent.qcloud.ui.RecommendDoctorMsg;
import com.tencent.qcloud.ui.ReferralRecordMsg;
import com.tencent.qcloud.ui.RemindMsg;
import com.tencent.qcloud.ui.SpecialDrugLeftMsg;
import com.tencent.qcloud.ui.TransferMsg;
import com.tencent.qcloud.ui.VoiceAnswerMsg;
import com.tencent.qcloud.ui.WorktimeMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessage extends Message {
    /**
     * Log tag taken from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();
    /**
     * userAction value that parse treats as an input-status notice rather than a real message.
     */
    private final int TYPE_TYPING = 14;
    /**
     * For a typing notice, holds the actionParam string that parse read; for other payloads it
     * stays null.
     */
    private String data;

    /**
     * Extension bytes of the custom element, decoded as UTF-8 in the constructor; null when the
     * element has no extension. Every JSON lookup in showMessage, isVoiceCallMsg and
     * isVoiceCallEndMsg reads this string.
     */
    private String extData;
    private String desc;

    /**
     * Created in the constructor with the no-argument Handler constructor, so it binds to the
     * Looper of the constructing thread. The download callback, the media stop listener and the
     * gift and sheet threads post numbered codes to it.
     */
    private MyHandler handler;
    /**
     * Sender id of the message; used as the patientAccountNo extra by the inquiry-sheet and
     * medicine-inquiry screens.
     */
    private String identity;
    /**
     * User id of the conversation partner, as reported by the message; passed as patientAccountNo
     * to the test-report, imaging, counselor, drug and quote-image screens.
     */
    private String peer;

    public enum Type {
        TYPING, INVALID, VALID
    }

    /**
     * Set by parse: VALID by default, TYPING for an input-status notice, INVALID once that notice
     * carries the end marker.
     */
    private Type type;

    /**
     * Only the accessors below touch this player; playback in this class goes through the
     * MediaUtil singleton.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Stored by showMessage on every bind. The click handlers, the handler callbacks and the
     * threads all read it, so none of them works before the first showMessage call.
     */
    private Context context;

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Keeps the message, then reads the sender and user id from it. Nothing is parsed when the
     * message has no custom element, so type stays null in that case.
     */
    public CustomMessage(V2TIMMessage message) {
        this.message = message;
        handler = new MyHandler(this);
        identity = message.getSender();
        peer = message.getUserID();
        V2TIMCustomElem customElem = message.getCustomElem();
        if (customElem!=null){
            try {
                // The extension is decoded only when it is non-empty, which leaves extData null
                // otherwise. showMessage and the voice-call checks test for exactly that
                // null-or-empty case.
                if (customElem.getExtension()!=null && customElem.getExtension().length>0){
                    extData = new String(customElem.getExtension(),"utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The data bytes decide only the typing state; everything about how the message is
            // rendered comes from extData.
            parse(customElem.getData());
        }
    }

    /**
     * Marks the message VALID first, so empty bytes, blank text, text with no opening brace and
     * text that fails to parse all leave it VALID. Only a JSON object whose userAction equals
     * TYPE_TYPING changes the type.
     */
    private void parse(byte[] bs) {
        type = Type.VALID;
        if (bs != null && bs.length > 0) {
            try {
                String json = new String(bs, "UTF-8");
                // Stops before the JSON constructor when the text holds no brace at all, which
                // avoids a JSONException on plain text.
                if (UtilString.isBlank(json) || json.indexOf("{") < 0) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("userAction") && jsonObject.getInt("userAction") == TYPE_TYPING) {
                    type = Type.TYPING;
                    // getString throws when actionParam is absent. The catch below then leaves
                    // type as TYPING and data as null.
                    data = jsonObject.getString("actionParam");
                    // An input-status notice carrying this end marker is marked INVALID, so
                    // callers can tell "started typing" from "stopped typing".
                    if (data.equals("EIMAMSG_InputStatus_End")) {
                        type = Type.INVALID;
                    }
                }
            } catch (IOException e) {
                // UnsupportedEncodingException from the UTF-8 decode is an IOException, so this
                // branch also covers it; either way the type is left as it was set.
                Log.e(TAG, "parse json error");
            } catch (JSONException e) {
                Log.e(TAG, "parse json error");
            }
        }
    }

    public CustomMessage(Type typing) {
    }

    /**
     * Binds this message to a recycled row. It first reads every known field from extData into
     * locals, then takes one of two main paths. Unrecognised types become a text bubble and return
     * early. Recognised push and business types fall through to a long if-chain that builds one
     * card and attaches its click handler. The method ends with showStatus. The context given here
     * is stored for later click handling.
     */
    @Override
    public void showMessage(ChatAdapter.ViewHolder viewHolder, Context context, Handler handler) {
        // The row may have shown a different message before. Clearing it first keeps old child
        // views and listeners from leaking into this one.
        clearView(viewHolder);
        this.context = context;
        // Starts from the SDK's self flag. A message sent on someone's behalf through an assistant
        // account is switched to the left side further down.
        boolean isMySend = message.isSelf();
        String description = "";
        try {
            // getCustomElem can be null for some messages. The description then stays empty
            // instead of aborting the whole bind.
            description = message.getCustomElem().getDescription();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each field starts as an empty string, not null. That way an absent key ends up in the
        // plain-text branch rather than throwing at the equals checks below.
        String businessType = "";
        JSONObject extDataJson = null;
        String pushType = "";
        String diagnosis = "";
        String price = "";
        String content = "";
        String fullName = "";
        String age = "";
        String sex = "";
        String marriage = "";
        String voiceUrl = "";
        String chiefComplain = "";
        String assName = "";
        String quoteNickname = "";
        String quoteContent = "";
        String quoteType = "";
        String quoteLink = "";
        String quoteTypeName = "";
        JSONObject quoteJson = null;
        String onlyAdvice = "";
        String drugType = "";
        String drugTypeName = "";
        String processingWay = "";
        String patientPrescriptionId = "";
        String orderNo = "";
        // extData is parsed twice at most: once as-is, and once more after HTML entity unescaping
        // for payloads that arrive entity-encoded. If both attempts fail, extDataJson stays null,
        // both type keys stay empty, and the message is shown as plain text.
        if (extData != null && extData.length() > 0) {
            try {
                extDataJson = new JSONObject(extData);
            } catch (JSONException e) {
                String text1 = StringEscapeUtils.unescapeHtml(extData);
                try {
                    extDataJson = new JSONObject(text1);
                } catch (JSONException e1) {
                }
            }
            // One catch covers all the reads below. A getString on an absent key therefore skips
            // every later field. For example, drugTypeName without drugType leaves content,
            // voiceUrl, price, the assistant fields and the quote unset.
            try {
                if (extDataJson != null) {
                    if (extDataJson.has("pushType")) {
                        pushType = extDataJson.getString("pushType");
                    }
                    if (extDataJson.has("businessType")) {
                        businessType = extDataJson.getString("businessType");
                    }
                    // The payload key is spelled disagnosis here. The MedicineInquiry branch reads
                    // a separate diagnosis key of its own.
                    if (extDataJson.has("disagnosis")) {
                        diagnosis = extDataJson.getString("disagnosis");
                    }
                    if (extDataJson.has("patientPrescriptionId")) {
                        patientPrescriptionId = extDataJson.getString("patientPrescriptionId");
                    }
                    if (extDataJson.has("onlyAdvice")) {
                        onlyAdvice = extDataJson.getString("onlyAdvice");
                    }
                    if (extDataJson.has("orderNo")) {
                        orderNo = extDataJson.getString("orderNo");
                    }
                    if(extDataJson.has("processingWay")){
                        processingWay = extDataJson.getString("processingWay");
                    }
                    if(extDataJson.has("drugTypeName")){
                        drugTypeName = extDataJson.getString("drugTypeName");
                        // drugType is read only when drugTypeName is present. A ZL drugType later
                        // chooses the medical-record card over the prescription card.
                        drugType = extDataJson.getString("drugType");
                    }
                    if (extDataJson.has("content")) {
                        content = extDataJson.getString("content");
                    }
                    if(extDataJson.has("voiceUrl")){
                        voiceUrl = extDataJson.getString("voiceUrl");
                    }
                    if(extDataJson.has("price")){
                        // Shows the price as a whole number when it parses: "12.50" gives Double
                        // 12.5, then intValue 12, so the text is "12". A non-numeric price such as
                        // "free" is kept as it was received.
                        price = extDataJson.getString("price");
                        try {
                            Double tmpd = Double.valueOf(price);
                            price = tmpd.intValue() + "";
                        }catch (NumberFormatException e){

                        }
                    }
                    // An assistant account field means the message was sent for someone else. It
                    // is always drawn on the left, and assName is passed to getBubbleViewV2.
                    // assName and assPic must also be present, or the catch skips the quote fields
                    // that follow.
                    if (extDataJson != null && extDataJson.has("assAccountNo")) {
                        extDataJson.getString("assAccountNo");
                        assName = extDataJson.getString("assName");
                        extDataJson.getString("assPic");
                        isMySend = false;
                    }
                    if (extDataJson != null && extDataJson.has("quoteMsg")) {
                        // The quote object is kept whole, because the text branch stores it as the
                        // row's tag for the click handler. Its fields go through
                        // JsonUtil.getJsonStr rather than getString.
                        quoteJson = extDataJson.getJSONObject("quoteMsg");
                        quoteType = JsonUtil.getJsonStr(quoteJson, "quoteType");
                        quoteContent = JsonUtil.getJsonStr(quoteJson, "quoteContent");
                        quoteNickname = JsonUtil.getJsonStr(quoteJson, "quoteNickname");
                        quoteLink = JsonUtil.getJsonStr(quoteJson, "quoteLink");
                        quoteTypeName = JsonUtil.getJsonStr(quoteJson, "quoteTypeName");
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Guard so that every equals call on businessType below has a non-null receiver.
        if (businessType == null) {
            businessType = "";
        }

        // Resets the parts a recycled row may have hidden or shown for another message type. Each
        // branch below then hides what it does not need.
        viewHolder.quoteRL.setVisibility(View.GONE);
        viewHolder.systemMessage.setVisibility(View.VISIBLE);
        viewHolder.sender.setVisibility(View.VISIBLE);
        if (isMySend) {
            viewHolder.rightPanel.setVisibility(View.VISIBLE);
            viewHolder.rightAvatar.setVisibility(View.VISIBLE);
            // Default bubble padding for own messages. The text branch and the card branches
            // replace it afterwards.
            viewHolder.rightMessage.setPadding(40, 20, 40, 30);
        } else {
            viewHolder.leftPanel.setVisibility(View.VISIBLE);
            viewHolder.leftAvatar.setVisibility(View.VISIBLE);
        }

        // push messages and the known business types are rendered as cards further below;
        // everything else is shown as plain text
        if (!TextUtils.isEmpty(pushType)) {

        } else if (businessType.equals("InquirySheet") || businessType.equals("DoctorInquirySheet")
                || businessType.equals("InquirySheetCompleted") || businessType.equals("sheetOrder")
                || businessType.equals("ImagingExamination") || businessType.equals("geneticTestingComplete")
                || businessType.equals("MedicineInquiry") || businessType.equals("medicalServiceOrder")
                || businessType.equals("PushNews") || businessType.equals("recommendDoctorToPatient")
                || businessType.equals("DoctorPromotion") || businessType.equals("DoctorGuide")
                ) {

        } else if (businessType.equals("msgWithdrawal") || businessType.equals("msgWithdrawalShown")
                || businessType.equals("voiceDisconnected") || businessType.equals("vedioDisconnected")
                || businessType.equals("voiceConnecting") || businessType.equals("systemNotify")
                || businessType.equals("freeConsultClosed") || businessType.equals("commentConsult")
                || businessType.equals("doctorRewardChatTimes") || businessType.equals("vedioConnecting")
                ) {

        } else if (businessType.equals("PatientEducation")||businessType.equals("DoctorWorktimeInfo")
                ||businessType.equals("phoneCall")||businessType.equals("DoctorRemind")
                ||businessType.equals("vedioWorkTime")||businessType.equals("DiagnosisRecord")
                ||businessType.equals("TransferRecord")
                ||businessType.equals("doctorLuckyMoney")||businessType.equals("doctorArticle")
                ||businessType.equals("patientReward")||businessType.equals("ReferralRecord")
                ||businessType.equals("DoctorStoreDrugs")||businessType.equals("DrugInfo")
                ||businessType.equals("DrugPromotion")||businessType.equals("caseShareToGroup")
                ||businessType.equals("geneticTestingOrder")||businessType.equals("PsychologicalCounselor")
            ) {

        } else if(businessType.equals("PushImage") || businessType.equals("answerByImage")){

        } else {
            // Plain-text path: reached when there is no pushType and businessType is empty or
            // unknown. This includes every message whose extData did not parse.
            TextView tv = new TextView(MyApplication.getContext());
            SharedPreferences sp = MyApplication.getContext().getSharedPreferences("data",Context.MODE_PRIVATE);
            //加载字体
            String loginname = sp.getString("loginname","");
            // The large-font switch is stored per login name in the "data" preferences. A value of
            // 1 gives 18pt text with extra spacing of 8 and a 1.5 multiplier. Any other value
            // keeps the default size with spacing 3 and 1.3.
            int showBig = sp.getInt("show_big_font_"+loginname,0);
            if (showBig==1){
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PT,18);
                tv.setLineSpacing(8, 1.5f);
            }else{
                tv.setLineSpacing(3, 1.3f);
            }
            // White text sits on the green own-message bubble. Received text is green when the
            // local database marks the sender as an assistant (beAssistant == 1), and black for
            // everyone else, including unknown senders.
            if (isMySend) {
                tv.setTextColor(MyApplication.getContext().getResources().getColor(R.color.white));
            } else {
                String sender = message.getSender();
                // Database lookup on the binding thread for every received text message; a null
                // doctor falls through to the black text colour.
                Doctor doctor = DBUtil.getDoctor(DBUtil.getFinalDb(), sender);
                if (doctor != null && doctor.getBeAssistant() != null && doctor.getBeAssistant() == 1) {
                    tv.setTextColor(MyApplication.getContext().getResources().getColor(R.color.green_default));
                } else {
                    tv.setTextColor(MyApplication.getContext().getResources().getColor(com.lzy.imagepicker.R.color.black));
                }
            }
            // The text comes from this custom element plus at most one following element.
            // getString skips any element that is not a custom element.
            List<V2TIMElem> msgs = new ArrayList<>();
            V2TIMElem customElem = message.getCustomElem();
            msgs.add(customElem);
            if(customElem.getNextElem()!=null){
                msgs.add(customElem.getNextElem());
            }
            SpannableStringBuilder spannableStringBuilder = getString(msgs, context);
            // A space is put in front of the text. setText receives the plain string, so any spans
            // added by getString are not kept.
            spannableStringBuilder.insert(0, " ");
            tv.setText(spannableStringBuilder.toString());

            // Bottom margin of 10 px under the text view; the other three sides stay at zero.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 10);//4个参数按顺序分别是左上右下
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setLayoutParams(params);

            // 15 dp horizontal and 10 dp vertical padding, converted to pixels for this context,
            // override the padding set earlier for own messages.
            int paddingLeft = ScreenUtil.dip2px(context, 15);
            int paddingTop = ScreenUtil.dip2px(context, 10);
            if (isMySend) {
                viewHolder.rightMessage.setBackgroundResource(R.drawable.chat_buddle_green);
                viewHolder.rightMessage.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
            } else {
                viewHolder.leftMessage.setBackgroundResource(R.drawable.chat_buddle_white);
                viewHolder.leftMessage.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
            }

            // Hidden again here, so a recycled row shows a quote only when this message carries
            // quoteMsg.
            viewHolder.quoteRL.setVisibility(View.GONE);
            if (quoteJson != null) {
                // Aligns the quote block with the bubble's side. This assumes the quote view's
                // parent is a LinearLayout, since the cast would fail otherwise.
                LinearLayout.LayoutParams quoteLP = (LinearLayout.LayoutParams) viewHolder.quoteRL.getLayoutParams();
                if (isMySend){
                    quoteLP.gravity= Gravity.RIGHT|Gravity.CENTER_VERTICAL;
                }else{
                    quoteLP.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
                }
                viewHolder.quoteRL.setLayoutParams(quoteLP);

                // Keeps the equals checks below from failing when the quote type is absent.
                if (quoteType==null)quoteType="";
                viewHolder.quoteRL.setVisibility(View.VISIBLE);
                viewHolder.quoteNickTV.setText(quoteNickname != null ? quoteNickname + "：" : "");
                viewHolder.quoteTextTV.setText(quoteContent != null ? quoteContent : "");
                viewHolder.quoteTypeLL.setVisibility(View.GONE);
                viewHolder.quoteImage.setVisibility(View.GONE);
                // An image quote hides the text and loads quoteLink into the thumbnail. Glide
                // loads at a tenth-size preview first and caches all sizes on disk; a load failure
                // shows the no-picture drawable.
                if (quoteType.equals("image")) {
                    viewHolder.quoteTextTV.setVisibility(View.GONE);
                    viewHolder.quoteImage.setVisibility(View.VISIBLE);
                    viewHolder.quoteImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    final String pic_url = MyApplication.getInstance().parseAnanUrl(quoteLink);
                    Glide.with(context).load(pic_url)
                            .thumbnail(0.1f)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .error(R.drawable.nopic_default3x)
                            .into(viewHolder.quoteImage);
                }else if (quoteType.equals("voice")){
                    // Voice quotes show the voice icon and a fixed type label in place of the
                    // text; tapping plays quoteLink through quoteGoToBusi.
                    viewHolder.quoteTypeLL.setVisibility(View.VISIBLE);
                    viewHolder.quoteTypeNameTV.setText("语音");
                    viewHolder.quoteTypeIV.setImageDrawable(context.getDrawable(R.drawable.left_voice3));
                    viewHolder.quoteTextTV.setVisibility(View.GONE);
                    viewHolder.quoteImage.setVisibility(View.GONE);
                }else if (quoteType.equals("text")){
                    // Text quotes show only the quoted text; the nickname prefix was already set
                    // above.
                    viewHolder.quoteTextTV.setVisibility(View.VISIBLE);
                    viewHolder.quoteImage.setVisibility(View.GONE);
                    viewHolder.quoteTypeLL.setVisibility(View.GONE);
                    viewHolder.quoteTextTV.setText(quoteContent);
                }else if(quoteType.equals("link")){
                    // Link quotes show the link icon with an empty label. The quoted text stays as
                    // set above.
                    viewHolder.quoteTypeLL.setVisibility(View.VISIBLE);
                    viewHolder.quoteTypeNameTV.setText("");
                    viewHolder.quoteTypeIV.setImageDrawable(context.getDrawable(R.drawable.icon_link_gray));
                }else{
                    // Any other quote type is a business object. It shows its quoteTypeName with a
                    // generic icon, and a tap is routed by quoteType through params in
                    // quoteGoToBusi.
                    viewHolder.quoteTextTV.setVisibility(View.GONE);
                    viewHolder.quoteTypeLL.setVisibility(View.VISIBLE);
                    viewHolder.quoteTypeNameTV.setText(quoteTypeName != null ? quoteTypeName : "");
                    viewHolder.quoteTypeIV.setImageDrawable(context.getDrawable(R.drawable.icon_busi_gray));
                }

                if (quoteJson != null) {
                    // The quote JSON is stored on the view as a string, and the listener reads it
                    // back from the tag. This means a recycled row always acts on the quote it
                    // currently shows.
                    viewHolder.quoteRL.setTag(quoteJson.toString());
                }
                viewHolder.quoteRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String quoteStr = (String) v.getTag();
                        quoteGoToBusi(quoteStr);
                    }
                });
            }

            // The assistant name goes to the bubble helper. The bubble is emptied before the text
            // view is added, so only one child remains after rebinding.
            RelativeLayout bubbleView = getBubbleViewV2(viewHolder, isMySend, assName);
            bubbleView.removeAllViews();
            bubbleView.addView(tv);
            // The text path finishes here with the status update. It returns before the card code
            // below, which would otherwise change the bubble background again.
            showStatus(viewHolder);
            return;
        }

        //如果是本人
        if (isMySend) {
            // Own cards lose the green bubble so the card view draws its own frame.
            // PatientEducation is the exception and keeps a dedicated backdrop with 10 px padding.
            if(businessType.equals("PatientEducation")){
                viewHolder.rightMessage.setBackgroundResource(R.drawable.chat_huanjiaowenzhang);
                viewHolder.rightMessage.setPadding(10,10,10,10);
            }else {
                viewHolder.rightMessage.setBackground(null);
                viewHolder.rightMessage.setPadding(0,0,0,0);
            }
            viewHolder.rightAvatar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.leftMessage.setBackground(null);
            viewHolder.leftMessage.setPadding(0,0,0,0);
        }
        // pushType is checked before businessType. A payload with both keys is therefore drawn by
        // its push branch, and its businessType is ignored.
        if (pushType.equals("prescription")) {
            String cloudCustomData = message.getCloudCustomData();
            // ZL prescriptions are shown as a medical-record card. Its tap opens the medical
            // service detail, because gotoPrescriptionDetail branches on the same ZL value.
            if(drugType!=null && drugType.equals("ZL")){
                MedicalRecordMsg medicalRecordMsg = new MedicalRecordMsg(MyApplication.getContext(), drugTypeName,content);
                if (!TextUtils.isEmpty(patientPrescriptionId)){
                    final String prescriptionId2 = patientPrescriptionId;
                    final String orderNo2 = orderNo;
                    final String drugType2 = drugType;
                    medicalRecordMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoPrescriptionDetail(context,prescriptionId2,orderNo2,drugType2,"");
                        }
                    });
                    // Returning false leaves the long press unconsumed, so any long-press handling
                    // further up the view tree still receives it. The same pattern is used on the
                    // cards below.
                    medicalRecordMsg.setOnLongClickListener(new View.OnLongClickListener(){
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });
                }
                getBubbleView(viewHolder).addView(medicalRecordMsg);
            }else {
                // Assistant accounts get only a one-line text summary in a white bubble with no
                // click target. gotoPrescriptionDetail refuses non-ZL prescriptions for them as
                // well.
                if(isAssistant(context)) {
                    TextView tv3 = new TextView(MyApplication.getContext());
                    tv3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    tv3.setLineSpacing(5, 1f);
                    tv3.setTextColor(MyApplication.getContext().getResources().getColor(isMySend?R.color.white:com.lzy.imagepicker.R.color.black));
                    tv3.setText("已发送一张"+drugTypeName+"诊治方案");
                    viewHolder.leftMessage.setBackgroundResource(R.drawable.chat_buddle_white);
                    viewHolder.leftMessage.setPadding(40,20,40,30);
                    getBubbleView(viewHolder).addView(tv3);
                }else{
                    // The card wording depends on onlyAdvice: the value "1" switches the text from
                    // the prescription wording to the treatment-plan wording. Any other value, or
                    // none, keeps the prescription wording.
                    String prescriptionTips = "已发送一张"+drugTypeName+"处方";
                    if(UtilString.isNotBlank(onlyAdvice) && onlyAdvice.equals("1")){
                        prescriptionTips = "已发送一张"+drugTypeName+"诊治方案";
                    }
                    // The message's cloudCustomData goes to the card unparsed, along with the drug
                    // type, processing way and side.
                    PrescriptionMsg prescriptionMsg = new PrescriptionMsg(MyApplication.getContext(), prescriptionTips, drugType,processingWay,isMySend,onlyAdvice,cloudCustomData);
                    if (!TextUtils.isEmpty(patientPrescriptionId)){
                        final String prescriptionId2 = patientPrescriptionId;
                        final String orderNo2 = orderNo;
                        final String drugType2 = drugType;
                        prescriptionMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                gotoPrescriptionDetail(context,prescriptionId2,orderNo2,drugType2,"");
                            }
                        });
                        prescriptionMsg.setOnLongClickListener(new View.OnLongClickListener(){
                            @Override
                            public boolean onLongClick(View v) {
                                return false;
                            }
                        });
                    }
                    getBubbleView(viewHolder).addView(prescriptionMsg);
                }
            }
        } else if (pushType.equals("luckyMoney")) {
            // The lucky-money push is drawn with an empty text and no click handler.
            LuckyMoneyMsg luckyMoneyMsg = new LuckyMoneyMsg(MyApplication.getContext(), "");
            getBubbleView(viewHolder).addView(luckyMoneyMsg);
        } else if (pushType.equals("paidAnswer")) {
            // The card text ends with the whole-number price from above. For example, price
            // "12.50" ends the text with "12" followed by the currency word.
            String paidMsg = "患者付费后方可收听  "+price+"元";
            // Assigned to the field, not a local, so clickPlay, clickStop and downloading can
            // later update this card's label and icon from the handler.
            voiceAnswerMsg = new VoiceAnswerMsg(MyApplication.getContext(), paidMsg);
            if (!TextUtils.isEmpty(voiceUrl)) {
                final String voiceUrl2 = voiceUrl;
                voiceAnswerMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoPlayVoiceAnswer(context, voiceUrl2);
                    }
                });
            }
            getBubbleView(viewHolder).addView(voiceAnswerMsg);
        } else if (pushType.equals("patientDiagnosis")) {
            // Nothing is drawn when the diagnosis is empty. When it is drawn, the right avatar is
            // made INVISIBLE, so it keeps its space without showing.
            if (!Util.isEmpty(diagnosis)) {
                DiagnosisMsg diagnosisMsg = new DiagnosisMsg(MyApplication.getContext(), diagnosis);
                getBubbleView(viewHolder).addView(diagnosisMsg);
                viewHolder.rightAvatar.setVisibility(View.INVISIBLE);
            }
        } else if(businessType.equals("InquirySheet")) {
            // fullName, chiefComplain and medicalRecordId are read with getString. If any is
            // absent the catch skips the whole card and leaves the bubble empty. title and age are
            // optional, and sex and marriage default to "" through optString.
            String title = "";
            try {
                fullName = extDataJson.getString("fullName");
                if (extDataJson.has("title")) {
                    title = extDataJson.getString("title");
                }
                if (extDataJson.has("age")) {
                    age = extDataJson.getString("age");
                }
                sex = extDataJson.optString("sex");
                marriage = extDataJson.optString("marriage");
                chiefComplain = extDataJson.getString("chiefComplain");
                final String medicalRecordId = extDataJson.getString("medicalRecordId");
                // Joins the present parts, each followed by a space: sex "F", age "30" and
                // marriage "M" give "F 30<age suffix> M ". The age is given the suffix here, while
                // the MedicineInquiry branch can take a preformatted ageInfo.
                String patientInfo = "";
                if (!Util.isEmpty(sex)) {
                    patientInfo = sex + " ";
                }
                if (!Util.isEmpty(age)) {
                    patientInfo += age + "岁 ";
                }
                if (!Util.isEmpty(marriage)) {
                    patientInfo += marriage + " ";
                }
                final InquirySheetMsg inquirySheetMsg = new InquirySheetMsg(MyApplication.getContext(), title, fullName, patientInfo, chiefComplain);
                if (!TextUtils.isEmpty(medicalRecordId)){
                    inquirySheetMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoInquirySheetDetail(context, medicalRecordId);
                        }
                    });
                }
                getBubbleView(viewHolder).addView(inquirySheetMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("doctorLuckyMoney")) {
            // title, content and giftPackageId are required, and pic is optional. Any failure is
            // swallowed without logging, which leaves the bubble empty.
            try{
                final String title2 = extDataJson.getString("title");
                final String content2 = extDataJson.getString("content");
                final String pic = extDataJson.has("pic")?extDataJson.getString("pic"):"";
                final String packageId = extDataJson.getString("giftPackageId");
                HolidayLuckyMoneyMsg holidayLuckyMoneyMsg = new HolidayLuckyMoneyMsg(MyApplication.getContext(), title2, content2, pic);
                holidayLuckyMoneyMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoHolidayLuckyMoney(context,title2,content2,packageId,pic);
                    }
                });
                getBubbleView(viewHolder).addView(holidayLuckyMoneyMsg);
            }catch (Exception e){

            }
        } else if (businessType.equals("DoctorRemind")){
            try {
                // Each field falls back to an empty string when its key is absent. The button
                // label is fixed, and only the patient account number is kept for the tap.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                String contentText = extDataJson.has("content") ? extDataJson.getString("content") : "";
                String buttonLabel = "去处理";
                String remindOrderNo = extDataJson.has("orderNo") ? extDataJson.getString("orderNo") : "";
                String fname = extDataJson.has("fullName") ? extDataJson.getString("fullName") : "";
                String patientSex = extDataJson.has("sex") ? extDataJson.getString("sex") : "";
                String patientAge = extDataJson.has("age") ? extDataJson.getString("age") : "";
                String patientMarriage = extDataJson.has("marriage") ? extDataJson.getString("marriage") : "";
                final String patientAccountNo = extDataJson.has("patientAccountNo") ? extDataJson.getString("patientAccountNo") : "";
                // Every present part adds a leading space: sex "F", age "30" and marriage "M" give
                // " F 30 M".
                String patientInfo = "";
                if(UtilString.isNotBlank(patientSex)){
                    patientInfo += " "+patientSex;
                }
                if(UtilString.isNotBlank(patientAge)){
                    patientInfo += " "+patientAge;
                }
                if(UtilString.isNotBlank(patientMarriage)){
                    patientInfo += " "+patientMarriage;
                }
                RemindMsg msg = new RemindMsg(MyApplication.getContext(), businessType, title, contentText, fname, patientInfo, buttonLabel);
                msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the chat with that patient through ChatActivity.navToChat. A blank
                        // account number makes the tap do nothing.
                        gotoHandleRemind(context,patientAccountNo);
                    }
                });
                msg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("DoctorPromotion")){
            try {
                // A blank businessTitle falls back to a fixed title. The card body is the
                // element's description, not a JSON field.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                if(UtilString.isBlank(title)){
                    title = "地址确认";
                }
                String contentText = description;
                String buttonLabel = "查看详情";
                String itemId = extDataJson.has("itemId") ? extDataJson.getString("itemId") : "";
                final String title2 = title;
                DoctorPromoteMsg msg = new DoctorPromoteMsg(MyApplication.getContext(), businessType, title, contentText, buttonLabel);
                msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoDoctorPromotionDetail(context,itemId,title2);
                    }
                });
                msg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("DoctorGuide")){
            try {
                // Every field goes through JsonUtil.getJsonStr. The broad catch covers any other
                // failure, and actionName alone decides which screen a tap opens.
                final String title = JsonUtil.getJsonStr(extDataJson, "businessTitle");
                final String contentText = JsonUtil.getJsonStr(extDataJson, "content");
                final String actionName = JsonUtil.getJsonStr(extDataJson, "actionName");
                String buttonLabel = JsonUtil.getJsonStr(extDataJson, "btnName");
                DoctorPromoteMsg msg = new DoctorPromoteMsg(MyApplication.getContext(), businessType, title, contentText, buttonLabel);
                msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoDoctorMaterial(context,actionName,title);
                    }
                });
                msg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("phoneCall")){
            try {
                // A blank title falls back to a fixed label, and the body is the chief complaint.
                // Only the order number is kept for the tap, and the detail opens only when it is
                // non-blank.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                if(UtilString.isBlank(title)){
                    title = "电话问诊申请";
                }
                final String contentText = extDataJson.has("chiefComplain") ? extDataJson.getString("chiefComplain") : "";
                String buttonLabel = "查看详情";
                String callOrderNo = extDataJson.has("orderNo") ? extDataJson.getString("orderNo") : "";
                CommonMsg msg = new CommonMsg(MyApplication.getContext(), businessType, title, contentText, buttonLabel);
                msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoDoctorVoiceCommDetail(context,callOrderNo);
                    }
                });
                msg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("vedioWorkTime")){
            try {
                // Same fallback pattern as phoneCall. The tap also passes detailId to the video
                // order detail, which requires only orderNo.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                if(UtilString.isBlank(title)){
                    title = "视频门诊预约";
                }
                String contentText = extDataJson.has("chiefComplain") ? extDataJson.getString("chiefComplain") : "";
                String buttonLabel = "查看详情";
                String vedioOrderNo = extDataJson.has("orderNo") ? extDataJson.getString("orderNo") : "";
                String detailId = extDataJson.has("detailId") ? extDataJson.getString("detailId") : "";
                CommonMsg msg = new CommonMsg(MyApplication.getContext(), businessType, title, contentText, buttonLabel);
                msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoDoctorVedioOrderDetail(context,vedioOrderNo,detailId);
                    }
                });
                msg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("DiagnosisRecord")){
            try {
                // Both actualPatientId and patientAccountNo must be non-blank for the tap to open
                // the diagnosis record.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                if(UtilString.isBlank(title)){
                    title = "诊疗记录";
                }
                String buttonLabel = "查看详情";
                final String actualPatientId = extDataJson.has("actualPatientId") ? extDataJson.getString("actualPatientId"):"";;
                String contentText = extDataJson.has("content") ? extDataJson.getString("content") : "";
                final String patientAccountNo = extDataJson.has("patientAccountNo") ? extDataJson.getString("patientAccountNo") : "";
                CommonRightMsg msg = new CommonRightMsg(MyApplication.getContext(), businessType, title, contentText, buttonLabel, isMySend);
                msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoViewDiagnosisRecord(context,patientAccountNo,actualPatientId);
                    }
                });
                msg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                // This card goes into the getBubbleViewV2 bubble with the assistant name. The
                // bubble is emptied first so only this card is shown.
                RelativeLayout bubbleView = getBubbleViewV2(viewHolder,isMySend,assName);
                bubbleView.removeAllViews();;
                bubbleView.addView(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("doctorArticle")){
            try {
                // The article title is shown as the card body under a fixed heading. The tap opens
                // articleUrl in the web view with sharing left off.
                String title = extDataJson.has("title") ? extDataJson.getString("title"):"";;
                String articleUrl = extDataJson.has("articleUrl") ? extDataJson.getString("articleUrl") : "";
                String buttonLabel = "查看详情";
                final String pageUrl = articleUrl;
                CommonRightMsg msg = new CommonRightMsg(MyApplication.getContext(), businessType, "患教文章", title, buttonLabel, isMySend);
                msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoWebview(context,pageUrl,"患教文章","");
                    }
                });
                msg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("InquirySheetCompleted")){
            try {
                // The body comes from the JSON description key, not from the element's
                // description.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                String contentText = extDataJson.has("description") ? extDataJson.getString("description") : "";
                String pageUrl = extDataJson.has("pageUrl") ? extDataJson.getString("pageUrl") : "";
                if(extDataJson.has("pageUrl")){
                    pageUrl = extDataJson.getString("pageUrl");
                    // Adds role=doctor when the URL does not mention role anywhere. "a?x=1"
                    // becomes "a?x=1&role=doctor" and "a" becomes "a?role=doctor"; a URL that
                    // already contains the word role stays unchanged.
                    if(UtilString.isNotBlank(pageUrl) && pageUrl.indexOf("role")<0){
                        String role = pageUrl.indexOf("?")>=0 ? "&":"?";
                        pageUrl = pageUrl+role+"role=doctor";
                    }
                }
                Log.e("pageUrl==",pageUrl);
                String sheetId = extDataJson.has("sheetId") ? extDataJson.getString("sheetId") : "";
                String itemStatus = extDataJson.has("itemStatus") ? extDataJson.getString("itemStatus") : "";
                final String pageUrl2 = pageUrl;
                DoctorInquirySheetCompletedMsg inquirySheetCompletedMsg = new DoctorInquirySheetCompletedMsg(MyApplication.getContext(),title,contentText,isMySend,"");
                // Without a page URL the card has no click handler, and
                // gotoDoctorInquirySheetDetail repeats the same check.
                if (!TextUtils.isEmpty(pageUrl)) {
                    inquirySheetCompletedMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoDoctorInquirySheetDetail(context, sheetId, pageUrl2, itemStatus);
                        }
                    });
                }
                RelativeLayout bubbleView = getBubbleViewV2(viewHolder,isMySend,assName);
                bubbleView.removeAllViews();
                bubbleView.addView(inquirySheetCompletedMsg);
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if(businessType.equals("sheetOrder")){
            try{
                // The body is read from the key spelled descripiton, which this payload type uses.
                // The order number is read, but the card gets no click handler.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                String contentText = extDataJson.has("descripiton") ? extDataJson.getString("descripiton") : "";
                String sheetOrderNo = extDataJson.has("orderNo") ? extDataJson.getString("orderNo") : "";
                DoctorInquirySheetMsg inquirySheetMsg = new DoctorInquirySheetMsg(MyApplication.getContext(),title,contentText,isMySend,"sheetOrder");
                RelativeLayout bubbleView = getBubbleViewV2(viewHolder,isMySend,assName);
                bubbleView.removeAllViews();
                bubbleView.addView(inquirySheetMsg);
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if (businessType.equals("ImagingExamination")) {
            try{
                // The tap opens the imaging screen for peer with the page URL, hospital and drug
                // ids, each of which defaults to empty.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                String contentText = extDataJson.has("description") ? extDataJson.getString("description") : "";
                String pageUrl = extDataJson.has("pageUrl") ? extDataJson.getString("pageUrl") : "";
                String drugId = extDataJson.has("drugId") ? extDataJson.getString("drugId") : "";
                String hospitalId = extDataJson.has("hospitalId") ? extDataJson.getString("hospitalId") : "";
                SpecialDrugLeftMsg specialDrugLeftMsg = new SpecialDrugLeftMsg(MyApplication.getContext(),title,contentText,isMySend,businessType);
                specialDrugLeftMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoImagingExam(context,pageUrl,hospitalId,drugId);
                    }
                });
                RelativeLayout bubbleView = getBubbleViewV2(viewHolder,isMySend,assName);
                bubbleView.removeAllViews();
                bubbleView.addView(specialDrugLeftMsg);
            }catch (JSONException e){
                e.printStackTrace();
            }
        } else if (businessType.equals("geneticTestingOrder")){
            try {
                // The tap opens the test-report list for peer, filtered by this business type.
                // Note that geneticTestingOrder is also listed in the third recognised group
                // above.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                String contentText = extDataJson.has("descripiton") ? extDataJson.getString("descripiton") : "";
                String testingOrderNo = extDataJson.has("orderNo") ? extDataJson.getString("orderNo") : "";
                final String businessType2 = businessType;
                SpecialDrugLeftMsg specialDrugLeftMsg = new SpecialDrugLeftMsg(MyApplication.getContext(),title,contentText,isMySend,businessType);
                specialDrugLeftMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoTestReportList(context,businessType2);
                    }
                });
                specialDrugLeftMsg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                RelativeLayout bubbleView = getBubbleViewV2(viewHolder,isMySend,assName);
                bubbleView.removeAllViews();
                bubbleView.addView(specialDrugLeftMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("geneticTestingComplete")){
            try {
                // Drawn with the completed-sheet card in its geneticTestingOrder mode. The tap
                // opens pageUrl in a non-sharing web view only when the URL is non-blank.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                String contentText = extDataJson.has("descripiton") ? extDataJson.getString("descripiton") : "";
                String pageUrl = extDataJson.has("pageUrl") ? extDataJson.getString("pageUrl") : "";
                DoctorInquirySheetCompletedMsg completedMsg = new DoctorInquirySheetCompletedMsg(MyApplication.getContext(),title,contentText,isMySend,"geneticTestingOrder");
                completedMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoTestReportDetail(context,pageUrl);
                    }
                });
                RelativeLayout bubbleView = getBubbleViewV2(viewHolder,isMySend,assName);
                bubbleView.removeAllViews();
                bubbleView.addView(completedMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("medicalServiceOrder")) {
            try{
                // The tap always uses the ZL route, so the medical service detail opens with
                // prescriptionId and orderNo. Without a prescriptionId there is no handler.
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle") : "";
                String prescriptionId = extDataJson.has("prescriptionId") ? extDataJson.getString("prescriptionId") : "";
                String orderNoZL = extDataJson.has("orderNo") ? extDataJson.getString("orderNo") : "";
                MedicalServiceOrderMsg medicalServiceOrderMsg = new MedicalServiceOrderMsg(MyApplication.getContext(),title,"");
                if(!TextUtils.isEmpty(prescriptionId)){
                    medicalServiceOrderMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoPrescriptionDetail(context,prescriptionId,orderNoZL,"ZL","");
                        }
                    });
                    medicalServiceOrderMsg.setOnLongClickListener(new View.OnLongClickListener(){
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });
                }

                getBubbleView(viewHolder).addView(medicalServiceOrderMsg);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(businessType.equals("MedicineInquiry")){
            try {
                // fullName, chiefComplain and medicalRecordId are required, as in InquirySheet;
                // diagnosis is optional here.
                fullName = extDataJson.getString("fullName");
                // A preformatted ageInfo is used as-is. Otherwise age gets the suffix and is
                // required: with neither key present, getString throws and no card is drawn.
                if (extDataJson.has("ageInfo")) {
                    age = extDataJson.getString("ageInfo");
                } else {
                    age = extDataJson.getString("age") + "岁";
                }
                sex = extDataJson.optString("sex");
                marriage = extDataJson.optString("marriage");
                diagnosis = extDataJson.has("diagnosis")?extDataJson.getString("diagnosis"):"";
                chiefComplain = extDataJson.getString("chiefComplain");
                final String medicalRecordId = extDataJson.getString("medicalRecordId");
                String patientInfo = "";
                if (!Util.isEmpty(sex)) {
                    patientInfo = sex + " ";
                }
                if (!Util.isEmpty(age)) {
                    patientInfo += age + " ";
                }
                if (!Util.isEmpty(marriage)) {
                    patientInfo += marriage + " ";
                }
                // The order number inside this payload wins. The one read in the common block is
                // the fallback.
                final String orderNo3 = extDataJson.has("orderNo")?extDataJson.getString("orderNo"):orderNo;
                MedicineInquiryMsg inquirySheetMsg = new MedicineInquiryMsg(MyApplication.getContext(),fullName,patientInfo,chiefComplain);
                if (!TextUtils.isEmpty(medicalRecordId)){
                    final String diagnosis2 = diagnosis;
                    inquirySheetMsg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoMedicineInquiryDetail(context, medicalRecordId,orderNo3,diagnosis2);
                        }
                    });
                    inquirySheetMsg.setOnLongClickListener(new View.OnLongClickListener(){

                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }

                    });
                }
                getBubbleView(viewHolder).addView(inquirySheetMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("PatientEducation")) {
            try {
                // Reads a nested education object; objectType, title, remind, content and pic are
                // all required.
                JSONObject content2 = extDataJson.getJSONObject("education");
                String objectType = content2.getString("objectType");
                String objectName = content2.has("objectName")?content2.getString("objectName"):"患教文章";
                String title = content2.getString("title");
                String remind = content2.getString("remind");
                // A notice replaces the heading with a fixed label and keeps remind as the
                // subtitle. Every other object type keeps its objectName and shows the title in
                // place of remind.
                if (objectType.equals("notice")) {
                    objectName = "医生公告";
                } else {
                    remind = title;
                }
                String content3 = content2.getString("content");
                String pic = content2.getString("pic");
                EducationMsg educationMsg = new EducationMsg(MyApplication.getContext(), objectName, remind, content3, pic);
                getBubbleView(viewHolder).addView(educationMsg);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (businessType.equals("DoctorInquirySheet")) {
            try {
                String title = extDataJson.has("businessTitle") ? extDataJson.getString("businessTitle"):"";
                String contentText = extDataJson.has("description") ? extDataJson.getString("description") : "";
                DoctorInquirySheetMsg msg = new DoctorInquirySheetMsg(MyApplication.getContext(), title, contentText, isMySend,"DoctorInquirySheet");
                RelativeLayout bubbleView = getBubbleViewV2(viewHolder,isMySend,assName);
                bubbleView.removeAllViews();
                bubbleView.addView(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("DoctorWorktimeInfo")) {
            try {
                // The content key is required. A tap always opens the work-time settings, whatever
                // the content says.
                String content2 = extDataJson.getString("content");
                WorktimeMsg worktimeMsg = new WorktimeMsg(MyApplication.getContext(), content2, isMySend);
                worktimeMsg.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        gotoWorktimeSetting(context);
                    }
                });
                worktimeMsg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(worktimeMsg);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("TransferRecord")) {
            try {
                // price, fromTips and toTips are all required. The own side shows the amount first
                // with fromTips, and the other side shows toTips first with the amount.
                String price2 = extDataJson.getString("price");
                String fromTips = extDataJson.getString("fromTips");
                String toTips = extDataJson.getString("toTips");
                TransferMsg transferMsg;
                if (isMySend) {
                    transferMsg = new TransferMsg(MyApplication.getContext(), "¥" + price2, fromTips, "right");
                } else {
                    transferMsg = new TransferMsg(MyApplication.getContext(), toTips, "¥" + price2, "left");
                }
                transferMsg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                transferMsg.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        gotoBalanceDetail(context);
                    }
                });
                getBubbleView(viewHolder).addView(transferMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (businessType.equals("patientReward")) {
            try {
                String title2 = extDataJson.getString("title");
                final String price3 = extDataJson.has("price")?extDataJson.getString("price"):"";
                String lookupPic = extDataJson.has("lookupPic")?extDataJson.getString("lookupPic"):"";
                String lookupName = extDataJson.has("lookupName")?extDataJson.getString("lookupName"):"";
                // Adds the reward price to the name: with no name and price "5" the text is "¥5",
                // and with name "Gift" it is "Gift ¥5". A blank price leaves the name unchanged.
                if (!UtilString.isBlank(price3)){
                    if (UtilString.isBlank(lookupName)){
                        lookupName = "¥"+price3;
                    }else{
                        lookupName += " ¥"+price3;
                    }
                }
                PatientRewardMsg patientRewardMsg = new PatientRewardMsg(MyApplication.getContext(), title2, lookupName, lookupPic);
                patientRewardMsg.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        gotoBalanceDetail(context);
                    }
                });
                patientRewardMsg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(patientRewardMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (businessType.equals("PushImage") || businessType.equals("answerByImage")){
            try{
                // The publish date is formatted from the message timestamp when the row is bound,
                // and the image preview shows it on tap.
                final String imageUrl = extDataJson.getString("imageUrl");
                final String publishDate = UtilDate.getDateFromTimestampV3( message.getTimestamp());
                PushImageMsg pushImageMsg = new PushImageMsg(MyApplication.getContext(),imageUrl);
                pushImageMsg.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        gotoPreviewPushImage(context,imageUrl,publishDate);
                    }
                });
                RelativeLayout bubbleView = getBubbleViewV2(viewHolder,isMySend,assName);
                bubbleView.removeAllViews();
                bubbleView.addView(pushImageMsg);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else if (businessType.equals("ReferralRecord")) {
            try {
                // Every key, the record id included, is required; one absent key and the card is
                // not drawn.
                String content2 = extDataJson.getString("content");
                String title2 = extDataJson.getString("title");
                String fullName2 = extDataJson.getString("fullName");
                String sex2 = extDataJson.getString("sex");
                String age2 = extDataJson.getString("age");
                String marriage2 = extDataJson.getString("marriage");
                final String referralRecordId = extDataJson.getString("referralRecordId");
                if (!UtilString.isBlank(sex2)){
                    fullName2 += " "+sex2;
                }
                // Appends the present parts to the name with spaces. An age of "0" is left out, so
                // "A", "F", "0", "M" gives "A F M".
                if (!UtilString.isBlank(age2) && !age2.equals("0")){
                    fullName2 += " "+age2+"岁";
                }
                if(!UtilString.isBlank(marriage2)){
                    fullName2 += " "+marriage2;
                }
                ReferralRecordMsg referralRecordMsg;
                if (isMySend) {
                    referralRecordMsg = new ReferralRecordMsg(MyApplication.getContext(), title2, fullName2, content2,"right");
                } else {
                    referralRecordMsg = new ReferralRecordMsg(MyApplication.getContext(), title2, fullName2, content2,"left");
                }
                referralRecordMsg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoReferralRecordDetail(context,referralRecordId);
                    }
                });
                referralRecordMsg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(referralRecordMsg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else if (businessType.equals("DoctorStoreDrugs")){
            try{
                String contentText = extDataJson.getString("content");
                DoctorStoreDrugsMsg doctorStoreDrugsMsg = new DoctorStoreDrugsMsg(MyApplication.getContext(),contentText);
                doctorStoreDrugsMsg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(doctorStoreDrugsMsg);
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else if (businessType.equals("PsychologicalCounselor")){
            try{
                // Reads its fields through JsonUtil. The doctor id is read as a Long for the
                // detail screen.
                String title = JsonUtil.getJsonStr(extDataJson, "businessTitle");
                final Long doctorId = JsonUtil.getJsonLong(extDataJson, "doctorId");
                final String accountNo = JsonUtil.getJsonStr(extDataJson, "accountNo");
                String docName = JsonUtil.getJsonStr(extDataJson,"doctorName");
                String proTitle = JsonUtil.getJsonStr(extDataJson, "professorTitle");
                String fromDoctorId = JsonUtil.getJsonStr(extDataJson, "fromDoctorId");
                JSONArray labelJSONArray = null;
                // workTags is optional, so the card receives null when the key is absent.
                if(extDataJson.has("workTags")) {
                    labelJSONArray = extDataJson.getJSONArray("workTags");
                }
                final String pageUrl = JsonUtil.getJsonStr(extDataJson, "pageUrl");
                final String price3 = JsonUtil.getJsonStr(extDataJson, "unitPrice");
                CounselorMsg msg = new CounselorMsg(MyApplication.getContext(),title,proTitle,labelJSONArray);
                msg.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        gotoCounselor(context,doctorId,accountNo,pageUrl,price3);
                    }
                });
                msg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(msg);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if (businessType.equals("DrugInfo")){
            try{
                // The spec is read from the key spelled sepc. A tap opens the drug instruction
                // screen for peer in store mode with its options hidden.
                final String drugId = JsonUtil.getJsonStr(extDataJson, "drugId");
                String drugName = JsonUtil.getJsonStr(extDataJson, "drugName");;
                String spec = JsonUtil.getJsonStr(extDataJson, "sepc");;
                String manuName = JsonUtil.getJsonStr(extDataJson, "manuName");;
                String pic = JsonUtil.getJsonStr(extDataJson, "pic");;
                String unitPrice = JsonUtil.getJsonStr(extDataJson, "unitPrice");
                DrugInfoMsg msg = new DrugInfoMsg(MyApplication.getContext(),drugName,spec,manuName,unitPrice,pic);
                msg.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        gotoDrugInstro(context,drugId);
                    }
                });
                msg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(msg);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if (businessType.equals("DrugPromotion")){
            try{
                // Shares DrugInfo's tap target, but the card shows only the name, picture and
                // functions; spec and manuName are read and not used.
                final String drugId = JsonUtil.getJsonStr(extDataJson, "drugId");
                String drugName = JsonUtil.getJsonStr(extDataJson, "drugName");;
                String spec = JsonUtil.getJsonStr(extDataJson, "sepc");;
                String manuName = JsonUtil.getJsonStr(extDataJson, "manuName");;
                String pic = JsonUtil.getJsonStr(extDataJson, "pic");;
                String functions = JsonUtil.getJsonStr(extDataJson, "functions");
                DrugPromotionMsg msg = new DrugPromotionMsg(MyApplication.getContext(),drugName,pic,functions);
                msg.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        gotoDrugInstro(context,drugId);
                    }
                });
                msg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(msg);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if (businessType.equals("caseShareToGroup")){
            try{
                // The tap is wired only for a non-blank caseId. gotoCaseShareDetail also does
                // nothing for assistant accounts.
                final String caseId = JsonUtil.getJsonStr(extDataJson, "caseId");;
                String contentText = JsonUtil.getJsonStr(extDataJson, "content");;
                String pic = JsonUtil.getJsonStr(extDataJson, "pic");;
                CaseShareMsg caseShareMsg = new CaseShareMsg(MyApplication.getContext(),contentText,pic,isMySend);
                if(UtilString.isNotBlank(caseId)){
                    caseShareMsg.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            gotoCaseShareDetail(context,caseId);
                        }
                    });
                }
                caseShareMsg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(caseShareMsg);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if (businessType.equals("PushNews")){
            try{
                String title = "";
                String contentText = "";
                // The payload comes in two shapes. When summary is present, content becomes the
                // title and summary the body; otherwise title and content are used. With neither
                // key, both stay empty.
                if(extDataJson.has("summary")){
                    title = JsonUtil.getJsonStr(extDataJson,"content");
                    contentText = JsonUtil.getJsonStr(extDataJson,"summary");
                }else if(extDataJson.has("title")){
                    title = JsonUtil.getJsonStr(extDataJson,"title");
                    contentText = JsonUtil.getJsonStr(extDataJson,"content");
                }
                String shareAvail = JsonUtil.getJsonStr(extDataJson,"shareAvail");;
                if(shareAvail==null) shareAvail = "";
                final String shareAvail2 = shareAvail;
                String time = JsonUtil.getJsonStr(extDataJson,"time");;
                String picUrl = JsonUtil.getJsonStr(extDataJson,"picUrl");;
                String pageUrl = JsonUtil.getJsonStr(extDataJson,"pageUrl");;
                PushNewsMsg pushNewsMsg = new PushNewsMsg(MyApplication.getContext(),title,time,contentText,picUrl);
                final String title3 = title;
                // Only a non-empty pageUrl gets a tap. shareAvail "1" turns on sharing in the web
                // view.
                if(!UtilString.isEmpty(pageUrl)){
                    pushNewsMsg.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            gotoWebview(context,pageUrl,title3,shareAvail2);
                        }
                    });
                }
                pushNewsMsg.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        return false;
                    }
                });
                getBubbleView(viewHolder).addView(pushNewsMsg);
                // News is shown without avatars or sender name, and with a 40/10 px margin on the
                // left panel so it spans the row like a feed item.
                viewHolder.rightAvatar.setVisibility(View.GONE);
                viewHolder.leftAvatar.setVisibility(View.GONE);
                viewHolder.sender.setVisibility(View.GONE);
                RelativeLayout.LayoutParams pleft = (RelativeLayout.LayoutParams)viewHolder.leftPanel.getLayoutParams();
                pleft.setMargins(40,10,40,10);
                viewHolder.leftPanel.setLayoutParams(pleft);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if (businessType.equals("recommendDoctorToPatient")){
            try{
                JSONObject doctorObj = extDataJson.getJSONObject("doctor");
                String name = JsonUtil.getJsonStr(doctorObj,"name");
                String profess = JsonUtil.getJsonStr(doctorObj,"professional");
                String hospitalName = JsonUtil.getJsonStr(doctorObj,"hospitalName");
                String departmentName = JsonUtil.getJsonStr(doctorObj,"departmentName");
                String pic = JsonUtil.getJsonStr(doctorObj,"pic");
                RecommendDoctorMsg recommendDoctorMsg = new RecommendDoctorMsg(MyApplication.getContext(),name,profess,departmentName,hospitalName,pic);
                getBubbleView(viewHolder).addView(recommendDoctorMsg);

                // Avatars are made INVISIBLE rather than GONE, so the card keeps the row's usual
                // indent.
                viewHolder.rightAvatar.setVisibility(View.INVISIBLE);
                viewHolder.leftAvatar.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams pleft = (RelativeLayout.LayoutParams)viewHolder.leftPanel.getLayoutParams();
                pleft.setMargins(40,10,40,10);
                viewHolder.leftPanel.setLayoutParams(pleft);

            }catch (JSONException e){
                e.printStackTrace();
            }
        }else if (businessType.equals("msgWithdrawal") || businessType.equals("msgWithdrawalShown")
                || businessType.equals("voiceDisconnected") || businessType.equals("vedioDisconnected")
                || businessType.equals("voiceConnecting") || businessType.equals("systemNotify")
                || businessType.equals("freeConsultClosed") || businessType.equals("commentConsult")
                || businessType.equals("doctorRewardChatTimes") || businessType.equals("vedioConnecting")
                ){
            try {
                // Picks the notice text in this order: businessTitle for withdrawals and reward
                // notices, a fixed closing line for consult-end types, then content. Without
                // content it falls back to the group invitation text from genGroupContent.
                String txt = "";
                if (businessType.equals("msgWithdrawal")) {
                    txt = extDataJson.getString("businessTitle");
                } else if (businessType.equals("doctorRewardChatTimes")) {
                    txt = extDataJson.getString("businessTitle");
                } else if (businessType.equals("commentConsult") || businessType.equals("freeConsultClosed")) {
                    txt = "本次咨询已结束";
                }else if (extDataJson.has("content")) {
                    txt = extDataJson.getString("content");
                }else{
                    txt = genGroupContent(extDataJson);
                }
                // System notices hide both bubbles, both avatars and the sender name, leaving only
                // the centred system line.
                viewHolder.leftPanel.setVisibility(View.GONE);
                viewHolder.rightPanel.setVisibility(View.GONE);
                viewHolder.leftAvatar.setVisibility(View.GONE);
                viewHolder.rightAvatar.setVisibility(View.GONE);
                viewHolder.sender.setVisibility(View.GONE);
                viewHolder.systemMessage.setVisibility(View.VISIBLE);
                String keyword = "";
                if(extDataJson.has("contentKeyword")){
                    keyword = extDataJson.getString("contentKeyword");
                }
                // Only the first occurrence of contentKeyword is coloured blue. A keyword that
                // does not occur leaves the text uncoloured.
                if(UtilString.isNotBlank(keyword)){
                    SpannableString ss = new SpannableString(txt);
                    int start = txt.indexOf(keyword);
                    if(start>=0){
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#3789E8"));
                        int end = start+keyword.length();
                        ss.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    viewHolder.systemMessage.setText(ss);
                }else{
                    viewHolder.systemMessage.setText(txt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            //头像
            viewHolder.rightAvatar.setVisibility(View.VISIBLE);
            // Reached for a pushType that none of the branches above handles. Both avatars are
            // shown and no card is added.
            viewHolder.leftAvatar.setVisibility(View.VISIBLE);
        }


        // Every card path ends here so the send status is refreshed for this row.
        showStatus(viewHolder);
    }

    /**
     * Stores the gift fields on the instance, then starts the check thread. The thread and
     * showHolidayDialog read those fields later, so they must be set before the start call.
     */
    private void gotoHolidayLuckyMoney(Context context, String title, String content, String packageId, String pic) {
        this.gfTitle = title;
        this.gfContent = content;
        this.gfPic = pic;
        this.packageId = packageId;
        new checkGiftPackageThread().start();
    }

    /**
     * Works as a toggle on the shared MediaUtil player. If anything is playing it posts code 2 to
     * reset this card and stops; otherwise it plays this answer. The relative voiceUrl gets a
     * fixed host prefix before download.
     */
    private void gotoPlayVoiceAnswer(Context context, String voiceUrl) {
        if (TextUtils.isEmpty(voiceUrl)){
            return;
        }
        if (MediaUtil.getInstance().getPlayer().isPlaying()) {
            handler.sendEmptyMessage(2);
            MediaUtil.getInstance().stop();
        } else {
            this.playVoice("https://image.clinic-app.example"+voiceUrl, context);
        }
    }

    private void playVoice(String url, Context context) {
        // The cache file name is the part of the URL after its last slash. For example "a/b/x.mp3"
        // is stored as "x.mp3" in the audio directory, so two URLs ending in the same name share
        // one cache file.
        String fileName = url.substring(url.lastIndexOf("/")+1);
        String filePath = FileUtil.getFileDirPathByType("audio")+"/"+fileName;
        //先从缓存中查找
        File file = new File(filePath);
        // A cache miss first posts code 3 so the card shows its loading text, then downloads.
        // Playback starts only after the download has succeeded.
        if(!file.exists()){
            handler.sendEmptyMessage(3);
            downloadFile(url, filePath);
        }else{
            play(filePath);
        }
    }

    private void play(String filePath){
        try {
            // Opens the cached file and hands the stream to the shared player. A file that has
            // disappeared only logs a stack trace.
            FileInputStream mFis = new FileInputStream(filePath);
            MediaUtil.getInstance().play(mFis);
            // The stop listener is registered on each play. It posts code 2 so the card returns to
            // its replay state when playback ends.
            MediaUtil.getInstance().setEventListener(new MediaUtil.EventListener() {
                @Override
                public void onStop() {
                    handler.sendEmptyMessage(2);
                }
            });
            // Code 1 switches the card to its playing text and stop icon.
            handler.sendEmptyMessage(1);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void downloadFile(String url, String filePath) {
        FinalHttp finalHttp = new FinalHttp();
        // Downloads straight to the cache path that playVoice checks, so the next tap on the same
        // URL plays from disk.
        finalHttp.download(url, filePath, new AjaxCallBack<File>() {
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }

            @Override
            public void onSuccess(File t) {
                // Plays from the cache path, not from the File the callback received.
                play(filePath);
                super.onSuccess(t);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    /**
     * The card built by the latest paidAnswer bind. The handler callbacks update this view, so
     * after the row is rebound they update whatever card the field holds.
     */
    private VoiceAnswerMsg voiceAnswerMsg = null;

    /**
     * Handler code 3 shows the loading text while the file downloads.
     */
    private void downloading() {
        if (voiceAnswerMsg!=null){
            voiceAnswerMsg.getMsgTV().setText("正在加载语音文件");
        }
    }

    /**
     * Handler code 1. It switches the label and icon to the playing state when the card has a
     * label, and shows a short toast otherwise.
     */
    private void clickPlay() {
        if (voiceAnswerMsg != null) {
            playing = true;
            if (voiceAnswerMsg.getMsgTV() != null) {
                voiceAnswerMsg.getMsgTV().setText("播放中");
                voiceAnswerMsg.getPlayIV().setImageDrawable(context.getResources().getDrawable(R.drawable.icon_tingzhi));
            } else {
                Toast.makeText(context, "播放中", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Static so that it holds no implicit reference to the message. Pending posts from threads and
     * player callbacks then do not keep the CustomMessage alive.
     */
    static class MyHandler extends Handler{

        WeakReference<CustomMessage> mActivity;
        MyHandler(CustomMessage activity){
            mActivity = new WeakReference<CustomMessage>(activity);
        }
        @Override
        public void handleMessage(android.os.Message msg) {
            CustomMessage customMessage = mActivity.get();
            // Codes used in this class: 1 playing, 2 stopped, 3 downloading, 30 gift error toast,
            // 31 gift dialog, 231 sheet-check result. The string payloads travel in the message's
            // data bundle.
            switch (msg.what){
                case 1:customMessage.clickPlay();break;
                case 2:customMessage.clickStop();break;
                case 3:customMessage.downloading();break;
                case 30:customMessage.showReceiveError(msg.getData().getString("errorMsg"));break;
                case 31:customMessage.showHolidayDialog();break;
                case 231:customMessage.afterCheckSheetForDoctor(msg.getData().getString("resultJsonStr"));break;
            }
        }
    }
    private boolean playing = false;
    /**
     * Handler code 2. It resets the card to its replay label and play icon, or shows a toast when
     * the label view is absent.
     */
    private void clickStop() {
        if (voiceAnswerMsg!=null){
            playing = false;
            if (voiceAnswerMsg.getMsgTV()!= null){
                voiceAnswerMsg.getMsgTV().setText("点击重新播放");
                voiceAnswerMsg.getPlayIV().setImageDrawable(context.getResources().getDrawable(R.drawable.icon_bofang_touming));
            }else{
                Toast.makeText(context, "点击重新播放", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handler code 231 with the raw response from checkSheetForDoctorThread. On errorCode ACK, the
     * result field holds a page URL that opens in the web view. Any other code shows errorMsg, and
     * unparsable JSON is only logged.
     */
    private void afterCheckSheetForDoctor(String resultJsonStr) {
        try {
            JSONObject result = new JSONObject(resultJsonStr);
            String errorCode = result.getString("errorCode");
            String errorMsg = result.getString("errorMsg");
            if (errorCode.equals("ACK")) {
                String pageUrl = result.getString("result");
                gotoWebview(context, pageUrl, "调查问卷", "");
            } else {
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Written by gotoCheckSheetForDoctor just before it starts checkSheetForDoctorThread, which
     * sends them as request parameters.
     */
    private String fromSheetId = "";
    private String sendDate="";
    private String sheetMsgKey = "";
    /**
     * Always opens the report list; the business type decides which reports it shows.
     */
    private void gotoTestReportList(Context context, String businessType) {
        Intent intent = new Intent(context,TestReportActivity.class);
        intent.putExtra("patientAccountNo", peer);
        intent.putExtra("fromPage","chat");
        intent.putExtra("businessType",businessType);
        context.startActivity(intent);
    }

    private void gotoImagingExam(Context context, String pageUrl, String hospitalId, String drugId) {
        Intent intent = new Intent();
        intent.setClass(context, ImagingExamSendActivity.class);
        intent.putExtra("fromPage", "chat");
        intent.putExtra("patientAccountNo",peer);
        intent.putExtra("pageUrl",pageUrl);
        intent.putExtra("drugId",drugId);
        intent.putExtra("hospitalId",hospitalId);
        context.startActivity(intent);
    }

    private void gotoTestReportDetail(Context context, String pageUrl) {
        if(UtilString.isNotBlank(pageUrl)){
            Intent intent = new Intent(context,WebViewActivity.class);
            intent.putExtra("pageUrl",pageUrl);
            intent.putExtra("needShare",false);
            context.startActivity(intent);
        }
    }

    /**
     * Returns early for a blank prescription id. ZL goes to the medical service detail with the
     * order number. Every other drug type opens the prescription history detail with this
     * message's id, but never for assistant accounts. drugType must be non-null, because equals is
     * called on it.
     */
    private void gotoPrescriptionDetail(Context context, String patientPrescriptionId, String orderNo, String drugType, String opt) {
        if (TextUtils.isEmpty(patientPrescriptionId)){
            return;
        }
        if(drugType.equals("ZL")){
            Intent intent = new Intent(context, MedicalServiceDetailActivity.class);
            intent.putExtra("prescriptionId", patientPrescriptionId);
            intent.putExtra("orderNo",orderNo);
            context.startActivity(intent);
        }else{
            if(isAssistant(context)){
                return;
            }
            Intent intent = new Intent(context, PrescribeHistoryDetailActivity.class);
            intent.putExtra("prescriptionId",patientPrescriptionId);
            intent.putExtra("fromPage", "chat");
            intent.putExtra("entryClass","Chat");
            intent.putExtra("opt",opt==null?"":opt);
            intent.putExtra("imMsgId",message.getMsgID());
            context.startActivity(intent);
        }
    }

    /**
     * Needs a page URL, and the card's click handler is wired only when there is one. The patient
     * is taken from identity, the message sender, rather than from peer.
     */
    private void gotoDoctorInquirySheetDetail(Context context, String sheetId, String pageUrl, String itemStatus) {
        if (TextUtils.isEmpty(pageUrl))return;
        Intent intent = new Intent();
        intent.setClass(context, DoctorInquirySheetSendActivity.class);
        intent.putExtra("patientAccountNo",identity);
        intent.putExtra("title","");
        intent.putExtra("sheetId",sheetId);
        intent.putExtra("itemStatus",itemStatus);
        intent.putExtra("pageUrl",pageUrl);
        intent.putExtra("completed",true);
        context.startActivity(intent);
    }

    /**
     * Does nothing for a blank sheet id. Otherwise it copies its arguments and the login name from
     * preferences into instance fields for the background thread, then starts it.
     */
    private void gotoCheckSheetForDoctor(Context context, String fromSheetId2, String sendDate2, String sheetMsgKey2) {
        if(TextUtils.isEmpty(fromSheetId2)){
            return;
        }
        Log.e("check sheet--", fromSheetId2+"--230-");
        fromSheetId = fromSheetId2;
        sendDate = sendDate2;
        sheetMsgKey = sheetMsgKey2;
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo =sp.getString("loginname", "");
        new checkSheetForDoctorThread().start();
    }
    /**
     * Login name captured for checkSheetForDoctorThread; both gift threads read their own copy
     * instead.
     */
    private String accountNo;

    /**
     * Does nothing for a blank record id; the card's click handler is wired only for a non-empty
     * one.
     */
    private void gotoInquirySheetDetail(Context context, String medicalRecordId) {
        if(TextUtils.isEmpty(medicalRecordId)){
            return;
        }
        Intent intent = new Intent(context, InquiryDetailActivity.class);
        intent.putExtra("medicalRecordId", medicalRecordId);
        context.startActivity(intent);
    }

    /**
     * Same guard as gotoInquirySheetDetail. It also passes the order number, the diagnosis and the
     * sender as patientAccountNo.
     */
    private void gotoMedicineInquiryDetail(Context context, String medicalRecordId, String orderNo, String diagnosis) {
        if(TextUtils.isEmpty(medicalRecordId)){
            return;
        }
        Intent intent = new Intent(context, MedicineInquiryDetailActivity.class);
        intent.putExtra("medicalRecordId", medicalRecordId);
        intent.putExtra("orderNo",orderNo);
        intent.putExtra("patientAccountNo",identity);
        intent.putExtra("diagnosis",diagnosis);
        context.startActivity(intent);
    }

    /**
     * An empty URL opens nothing. Sharing is enabled only when shareAvail is exactly "1"; in every
     * other case the needShare extra is not set.
     */
    private void gotoWebview(Context context, String pageUrl, String title, String shareAvail) {
        if(TextUtils.isEmpty(pageUrl)){
            return;
        }
        Intent intent = new Intent(context,WebViewActivity.class);
        intent.putExtra("pageUrl",pageUrl);
        intent.putExtra("title",title);
        if(shareAvail!=null && shareAvail.equals("1")){
            intent.putExtra("needShare",true);
        }
        context.startActivity(intent);
    }

    private void gotoWorktimeSetting(Context context) {
        Intent intent = new Intent(context, WorkTimeV3Activity.class);
        context.startActivity(intent);
    }

    /**
     * Opens the counselor detail for peer with the doctor's id, account number and page URL.
     */
    private void gotoCounselor(Context context, Long doctorId, String doctorAccountNo, String pageUrl, String unitPrice) {
        Intent intent = new Intent();
        intent.setClass(context, CounselorDetailActivity.class);
        intent.putExtra("patientAccountNo",peer);
        intent.putExtra("doctorId",doctorId);
        intent.putExtra("doctorAccountNo",doctorAccountNo);
        intent.putExtra("pageUrl",pageUrl);
        context.startActivity(intent);
    }

    private void gotoDrugInstro(Context context, String drugId) {
        Intent intent = new Intent();
        intent.setClass(context, DrugInstructionActivity.class);
        intent.putExtra("drugId",drugId);
        intent.putExtra("patientAccountNo",peer);
        intent.putExtra("fromPage","store");
        intent.putExtra("hideOpt","yes");
        context.startActivity(intent);
    }

    /**
     * Assistant accounts cannot open case-share details, so the tap is ignored for them.
     */
    private void gotoCaseShareDetail(Context context, String caseId) {
        if(isAssistant(context)){
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context,CaseShareDetailActivity.class);
        intent.putExtra("caseId",caseId);
        intent.putExtra("fromPage","chatGroup");
        context.startActivity(intent);
    }

    /**
     * Both transfer and reward cards land on the balance-detail step, and assistant accounts are
     * refused here.
     */
    private void gotoBalanceDetail(Context context) {
        if(isAssistant(context)){
            return;
        }
        Intent intent = new Intent(context, BalanceV2Activity.class);
        intent.putExtra("nextStep","BalanceDetail");
        context.startActivity(intent);
    }

    /**
     * The assistant flag is stored per login name under "user_is_assistant_" plus that name. Only
     * the value 1 counts as an assistant, and an absent key reads as 0.
     */
    private boolean isAssistant(Context context){
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String accNo = sp.getString("loginname", "");
        String cacheName = "user_is_assistant_"+accNo;
        Integer isAssistant = sp.getInt(cacheName, 0);
        if(isAssistant!=null && isAssistant==1){
            return true;
        }
        return false;
    }

    /**
     * Needs a non-blank order number; the screen is told the call came from the chat.
     */
    private void gotoDoctorVoiceCommDetail(Context context, String orderNo) {
        if(TextUtils.isEmpty(orderNo)){
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, PhoneCallOrderDetailActivity.class);
        intent.putExtra("fromActivity","chat");
        intent.putExtra("orderNo",orderNo);
        context.startActivity(intent);
    }

    /**
     * Needs a non-blank item id. The title shown on the card, or its fixed fallback, goes along to
     * the detail screen.
     */
    private void gotoDoctorPromotionDetail(Context context, String itemId, String title) {
        if(TextUtils.isEmpty(itemId)){
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context,DoctorPromotionDetailActivity.class);
        intent.putExtra("fromActivity","chat");
        intent.putExtra("itemId",itemId);
        intent.putExtra("title",title);
        context.startActivity(intent);
    }

    /**
     * Maps a guide card's actionName to one screen. A null name is treated as empty, and any
     * unknown name returns without starting anything. The two web-page actions put the login name
     * from preferences into the URL.
     */
    private void gotoDoctorMaterial(Context context, String actionName, String title) {
        if (actionName==null)actionName="";
        String loginname = "";
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        if(sp!=null){
            loginname = sp.getString("loginname", "");
        }
        Intent intent = new Intent();
        // Only doctorMaterial passes a title, taken from the card's businessTitle.
        if(actionName.equals("doctorMaterial")){
            intent.setClass(context,DoctorMaterialActivity.class);
            intent.putExtra("fromActivity","chat");
            intent.putExtra("title",title);
        }else if(actionName.equals("completeInfo")){
            String url = "https://m.clinic-app.example/web/doctorauth.html?d="+loginname;
            intent.setClass(context,WebViewActivity.class);
            intent.putExtra("pageUrl",url);
            intent.putExtra("title","完善资质信息");
            intent.putExtra("needShare",false);
        }else if(actionName.equals("worktime")){
            intent.setClass(context,WorkTimeV3Activity.class);
        }else if(actionName.equals("serviceSetting")){
            intent.setClass(context,ServiceSetingActivity.class);
        }else if(actionName.equals("operationManual")){
            String url = "https://m.clinic-app.example/operationManualDetail.action?fromAccountNo="+loginname;
            intent.setClass(context,WebViewActivity.class);
            intent.putExtra("pageUrl",url);
            intent.putExtra("needShare",true);
            intent.putExtra("title","操作手册");
        }else if(actionName.equals("aboutus")){
            intent.setClass(context,AboutUsActivity.class);
        }else if(actionName.equals("appSetting")){
            intent.setClass(context,AppSettingActivity.class);
        }else if(actionName.equals("patientEducation")){
            intent.setClass(context,PatientEducationActivity.class);
        }else if(actionName.equals("drugStore")){
            intent.setClass(context, DrugStoreActivity.class);
        }else if(actionName.equals("diseaseManual")){
            intent.setClass(context, DiseaseManualActivity.class);
        }else if(actionName.equals("medLiterature")){
            intent.setClass(context,MedLiteratureActivity.class);
        }else if(actionName.equals("medGuide")){
            intent.setClass(context,MedGuiodeActivity.class);
        }else if(actionName.equals("caseShare")){
            intent.setClass(context,CaseShareActivity.class);
        }else{
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Jumps to the chat with the reminded patient; a blank account number does nothing.
     */
    private void gotoHandleRemind(Context context, String patientAccountNo) {
        if (TextUtils.isEmpty(patientAccountNo)){
            return;
        }
        ChatActivity.navToChat(context,patientAccountNo,1,"");
    }

    private void gotoDoctorVedioOrderDetail(Context context, String orderNo, String detailId) {
        if(TextUtils.isEmpty(orderNo)){
            return;
        }

        Intent intent = new Intent();
        intent.setClass(context, VedioOrderDetailActivity.class);
        intent.putExtra("orderNo",orderNo);
        intent.putExtra("detailId",detailId);
        context.startActivity(intent);
    }

    private void gotoViewDiagnosisRecord(Context context, String patientAccountNo, String actualPatientId) {
        if (TextUtils.isEmpty(actualPatientId) || TextUtils.isEmpty(patientAccountNo)){
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, DiagnosisRecordActivity.class);
        intent.putExtra("patientAccountNo",patientAccountNo);
        intent.putExtra("actualPatientId",actualPatientId);
        context.startActivity(intent);
    }

    /**
     * Opens the referral detail with no guard, so a blank record id is passed through as it is.
     */
    private void gotoReferralRecordDetail(Context context,String referralRecordId) {
        Intent intent = new Intent(context, ReferralRecordDetailActivity.class);
        intent.putExtra("referralRecordId",referralRecordId);
        context.startActivity(intent);
    }

    private void gotoPreviewPushImage(Context context, String url, String publishDate) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(url);
        // The context must be an Activity, because of this cast. The preview receives a list
        // holding only this one URL.
        Intent intent = new Intent((Activity) context,PictureMultiPreviewActivity.class);
        intent.putExtra("currentUrl",url);
        intent.putExtra("publishDate",publishDate);
        intent.putStringArrayListExtra("imgUrls",urls);
        context.startActivity(intent);
    }

    @Override
    public void save() {

    }

    /**
     * Builds the text used for this message outside the chat row. It runs the same extension rules
     * as the text bubble over the custom element and at most one next element, without the leading
     * space or styling.
     */
    @Override
    public String getSummary() {

        StringBuilder summaryBuilder = new StringBuilder();
        List<V2TIMElem> msgs = new ArrayList<>();
        // Assumes a custom element is present, since getNextElem is called on it straight away.
        V2TIMElem customElem = message.getCustomElem();
        msgs.add(customElem);
        if(customElem.getNextElem()!=null){
            msgs.add(customElem.getNextElem());
        }

        for(int i=0;i<msgs.size();i++){
            if(!(msgs.get(i) instanceof V2TIMCustomElem)){
                continue;
            }
            V2TIMCustomElem elem = (V2TIMCustomElem) msgs.get(i);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            parseCustomContent(elem, spannableStringBuilder);
            summaryBuilder.append(spannableStringBuilder.toString());
        }
        return summaryBuilder.toString();
    }

    /**
     * Static, so text can be built for any element list. Non-custom elements are skipped, and each
     * custom one appends its text to one shared builder with no separator between elements.
     */
    public static SpannableStringBuilder getString(List<V2TIMElem> msgs, Context context){
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        for(int i=0;i<msgs.size();i++){
            if(!(msgs.get(i) instanceof V2TIMCustomElem)){
                continue;
            }
            V2TIMCustomElem elem = (V2TIMCustomElem) msgs.get(i);
            parseCustomContent(elem, spannableStringBuilder);
        }
        return spannableStringBuilder;
    }

    /**
     * The text comes from the extension JSON when one exists. With no extension, the element's
     * description is used. The builder is appended to in place, and a JSON error partway through a
     * list leaves what was already appended.
     */
    public static void parseCustomContent(final V2TIMCustomElem elem, SpannableStringBuilder spannableStringBuilder) {
        try {
            if (elem.getExtension()!=null && elem.getExtension().length>0){
                String ext = new String(elem.getExtension(),"utf-8");
                JSONObject jsonObj = null;
                // Same two-step parse as showMessage: the raw text first, then the HTML-unescaped
                // text. jsonObj stays null when both fail.
                try {
                    jsonObj = new JSONObject(ext);
                } catch (JSONException e) {
                    String text = StringEscapeUtils.unescapeHtml(ext);
                    try {
                        jsonObj = new JSONObject(text);
                    } catch (JSONException e2) {
                    }
                }
                // A content key wins over every list type. Extension JSON that has neither
                // businessType nor pushType appends nothing at all.
                if(jsonObj != null && jsonObj.has("businessType")){
                    String businessType = jsonObj.getString("businessType");
                    if(jsonObj.has("content")){
                        spannableStringBuilder.append(jsonObj.getString("content"));
                    }else if("hospital".equals(businessType)){
                        // Each hospital name starts a new line, because the separator goes in
                        // front of the name.
                        JSONArray hospitals = jsonObj.getJSONArray("hospitals");
                        for(int i=0;i<hospitals.length();i++){
                            JSONObject hospitalJSON = hospitals.getJSONObject(i);
                            spannableStringBuilder.append("\r\n"+hospitalJSON.getString("name"));
                        }
                    }else if("doctor".equals(businessType)){
                        JSONArray doctors = jsonObj.getJSONArray("doctors");
                        for(int i=0;i<doctors.length();i++){
                            JSONObject doctorJSON = doctors.getJSONObject(i);
                            // Each doctor line reads "name professional [hospital department]", so
                            // "A", "Prof", "H", "D" appends "\r\nA Prof [H D]". All four keys are
                            // required for each entry.
                            spannableStringBuilder.append("\r\n"+doctorJSON.getString("name")+" "
                                    +doctorJSON.getString("professional")
                                    +" ["+doctorJSON.getString("hospitalName")+" "+doctorJSON.getString("departmentName")+"]");
                        }
                    }else if("drug".equals(businessType)){
                        JSONArray drugs = jsonObj.getJSONArray("drugs");
                        for(int i=0;i<drugs.length();i++){
                            JSONObject drugJSON = drugs.getJSONObject(i);
                            spannableStringBuilder.append("\r\n"+drugJSON.getString("name"));
                        }
                    }else{
                        // Unknown business types without content fall back to the element
                        // description.
                        spannableStringBuilder.append(elem.getDescription());
                    }
                }else if(jsonObj != null && jsonObj.has("pushType")){
                    // Push payloads are summarised by their description, whatever push fields they
                    // carry.
                    spannableStringBuilder.append(elem.getDescription());
                }
            }else{
                spannableStringBuilder.append(elem.getDescription());
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created by showHolidayDialog and dismissed by the close button or by
     * receiveHolidayLuckyMoneyThread.
     */
    private DialogHolidayLuckyMoney dialogHolidayLuckyMoney;
    private String gfTitle;
    private String gfContent;
    private String gfPic;
    private String packageId = "";
    /**
     * Debounce flag for the take button: 1 while a receive request is pending, 0 otherwise.
     */
    private int submitting = 0;
    /**
     * Handler code 31. It builds the gift dialog from the fields stored by gotoHolidayLuckyMoney.
     * Take starts the receive thread once, and further taps are ignored until the flag is cleared.
     * Close clears the flag and dismisses the dialog.
     */
    private void showHolidayDialog(){
        dialogHolidayLuckyMoney = new DialogHolidayLuckyMoney(context, gfTitle, gfContent,
                gfPic, packageId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ll_take:
                        // A second tap while a request is pending returns at once, so only one
                        // receive request runs at a time.
                        if(submitting==1){
                            return;
                        }
                        if(submitting==0){
                            submitting = 1;
                        }
                        new receiveHolidayLuckyMoneyThread().start();
                        break;
                    case R.id.rl_close:
                        submitting = 0;
                        dialogHolidayLuckyMoney.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
        dialogHolidayLuckyMoney.show();
    }

    /**
     * Asks the server whether this doctor can take the gift package. ACK posts code 31 to show the
     * dialog. Any other code reads price and giftPackage from the same response and opens the
     * result screen directly. Parse or network errors are only logged.
     */
    private class checkGiftPackageThread extends Thread{

        /**
         * Field initialisers run when the thread object is created, so the login name is read on
         * the calling thread before run starts.
         */
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String accountNo = sp.getString("loginname","");

        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo",accountNo);
                map.put("packageId",packageId);
                // Synchronous post on this background thread; the response is parsed as a JSON
                // object with an errorCode.
                String response = WebRequestUtils.getInstance(context).synPost("https://m.clinic-app.example/gateway/checkGiftPackage.action", map);
                JSONObject result = new JSONObject(response);
                String errorCode = result.getString("errorCode");
                if (errorCode.equals("ACK")) {
                    handler.sendEmptyMessage(31);
                }else{
                    Double price = result.getDouble("price");
                    JSONObject giftPackage = result.getJSONObject("giftPackage");
                    receiveSuccess(giftPackage,price);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Sends the sheet id, send date, message key and login name stored by gotoCheckSheetForDoctor.
     * A non-blank response goes to the handler as code 231, and a blank one is dropped without
     * notice.
     */
    private class checkSheetForDoctorThread extends Thread{
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo",accountNo);
                map.put("fromSheetId",fromSheetId);
                map.put("sendDate",sendDate);
                map.put("msgKey",sheetMsgKey);
                String response = WebRequestUtils.getInstance(context).synPost("https://m.clinic-app.example/gateway/checkSheetForDoctor.action", map);
                if (!UtilString.isBlank(response)) {
                    android.os.Message message = handler.obtainMessage(231);
                    message.getData().putString("resultJsonStr",response);
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Claims the gift package. On ACK it opens the result screen with the returned price and
     * package; otherwise it posts code 30 with the server's errorMsg. The dialog is dismissed and
     * the debounce flag cleared once errorCode is read.
     */
    private class receiveHolidayLuckyMoneyThread extends Thread{

        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String accountNo = sp.getString("loginname","");

        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo",accountNo);
                map.put("packageId",packageId);
                String response = WebRequestUtils.getInstance(context).synPost("https://m.clinic-app.example/gateway/receiveGiftPackagesForDoctor.action", map);
                JSONObject result = new JSONObject(response);
                String errorCode = result.getString("errorCode");
                dialogHolidayLuckyMoney.dismiss();
                submitting = 0;
                Log.e("gift==",response);
                // A successful claim needs price and giftPackage in the response. If either is
                // absent, the exception is only logged and no screen opens.
                if (errorCode.equals("ACK")) {
                    Double price = result.getDouble("price");
                    JSONObject giftPackage = result.getJSONObject("giftPackage");
                    receiveSuccess(giftPackage,price);
                }else{
                    android.os.Message message = handler.obtainMessage(30);
                    message.getData().putString("errorMsg",result.getString("errorMsg"));
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared again after the try block, so a request that failed before errorCode was
            // read still lets the user tap take again.
            submitting=0;
            super.run();
        }
    }

    /**
     * Starts the gift result screen with the package title, the price as text, the content and the
     * hideBalance flag. The title is required: if it is absent, nothing opens and nothing is
     * reported.
     */
    private void receiveSuccess(JSONObject giftPackage,Double price){
        try{
            Intent intent = new Intent(context, HolidayLuckyMoneyActivity.class);
            intent.putExtra("title",giftPackage.getString("title"));
            intent.putExtra("price",price+"");
            intent.putExtra("content", JsonUtil.getJsonStr(giftPackage,"content"));
            intent.putExtra("hideBalance", JsonUtil.getJsonInt(giftPackage,"hideBalance"));
            context.startActivity(intent);
        }catch (Exception e){

        }
    }

    /**
     * Handler code 30, carrying the server's errorMsg from the receive thread.
     */
    private void showReceiveError(String errorMsg) {
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 是否是语音通话消息的提醒
     * @return 1:语音通话，2:视频通话，0非通话消息
     */
    public int isVoiceCallMsg(){
        // Reads extData on demand instead of reusing showMessage's locals, so it works before the
        // row has ever been bound. Unparsable or empty extData returns 0.
        if(extData!=null && extData.length()>0){
            try {
                JSONObject extDataJson = getExtDataJson(extData);
                if(extDataJson!=null && extDataJson.has("businessType")){
                    String businessType = extDataJson.getString("businessType");
                    businessType = businessType==null?"":businessType;
                    if(businessType.equals("voiceConnecting")){
                        return 1;
                    }else if(businessType.equals("vedioConnecting")){
                        return 2;
                    }
                }

            }catch (Exception e){
            }
        }
        return 0;
    }

    /**
     * Parses the given text, retrying after HTML unescaping. It returns null for empty input or
     * when both attempts fail, and never throws.
     */
    public JSONObject getExtDataJson(String extData){
        JSONObject json = null;
        if(extData!=null && extData.length()>0){
            try {
                json = new JSONObject(extData);
            } catch (JSONException e) {
                String text = StringEscapeUtils.unescapeHtml(extData);
                try {
                    json = new JSONObject(text);
                } catch (JSONException e1) {
                }
            }
        }
        return json;
    }

    /**
     * Same two-step parse over the extData field. The first attempt catches any exception, while
     * the retry catches only JSON errors.
     */
    public JSONObject getExtDataJson() {
        if(extData!=null && extData.length()>0){
            try {
                return new JSONObject(extData);
            } catch (Exception e) {
                String text = StringEscapeUtils.unescapeHtml(extData);
                try {
                    return new JSONObject(text);
                } catch (JSONException e1) {
                }
            }
        }
        return null;
    }

    /**
     * 是否是语音通话消息结束的提醒
     * @return 1:语音通话结束，2:视频通话结束，0非通话结束消息
     */
    public int isVoiceCallEndMsg(){
        // Same lookup as isVoiceCallMsg, but it matches the two disconnect types instead of the
        // connecting ones.
        if(extData!=null && extData.length()>0){
            try {
                JSONObject extDataJson = getExtDataJson(extData);
                if(extDataJson!=null&& extDataJson.has("businessType")){
                    String businessType = extDataJson.getString("businessType");
                    businessType = businessType==null?"":businessType;
                    if(businessType.equals("voiceDisconnected")){
                        return 1;
                    }else if(businessType.equals("vedioDisconnected")){
                        return 2;
                    }
                }

            }catch (Exception e){
            }
        }
        return 0;
    }

    /**
     * Builds an invitation line for group notices that have groupOpt but no content. fno and fname
     * identify the inviter, and members lists the invitees. An absent key, or a payload without
     * groupOpt, yields an empty string.
     */
    private String genGroupContent(JSONObject extDataJson) {
        String content = "";
        try {
            final String accountNo = getCurrentAccountNo();
            if (extDataJson.has("groupOpt")) {
                String groupOpt = extDataJson.getString("groupOpt");
                final String fno = extDataJson.getString("fno");
                final String fname = extDataJson.getString("fname");
                JSONArray members = extDataJson.getJSONArray("members");
                String name = "";
                Map<String,String> exist = new HashMap<>();
                // Joins the non-blank nicknames with a full-width comma, so "A" and "B" give
                // "A，B". Every member's account number is recorded, nickname or not, for the check
                // below.
                for (int i = 0; i < members.length(); i++) {
                    JSONObject mem = members.getJSONObject(i);
                    String memAccNo = mem.getString("accountNo");
                    String memAccType = mem.getString("accountType");
                    String nickname = "";
                    if(mem.has("nickname")){
                        nickname = mem.getString("nickname");
                    }
                    if(UtilString.isNotBlank(nickname)){
                        if(name.equals("")){
                            name = nickname;
                        }else{
                            name += "，"+nickname;
                        }
                    }
                    exist.put(memAccNo,memAccNo);
                }
                // Picks one of three wordings. If the current login is the inviter, it is "you
                // invited the names". If the current login is among the members, it is "the
                // inviter invited you". Otherwise it is "the inviter invited the names".
                if(accountNo.equals(fno)){
                    content = "您邀请了"+name+"加入群聊";
                }else{
                    if(exist.containsKey(accountNo)){
                        content = fname+"邀请您加入群聊";
                    }else{
                        content = fname+"邀请了"+name+"加入群聊";
                    }
                }
            }
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * Login name from the "data" preferences; it is empty when none is stored, and then matches no
     * inviter or member.
     */
    private String getCurrentAccountNo(){
        String accountNo = "";
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sp.getString("loginname", "");
        return accountNo;
    }

    /**
     * Runs when a quote block is tapped, using the JSON string stored in its tag. Image, text,
     * voice and link quotes use quoteLink or quoteContent directly. Every other type needs a
     * params object and is routed to the same goto method its own card uses. Any failure is only
     * logged.
     */
    private void quoteGoToBusi(String quoteStr) {
        try {
            JSONObject quoteJ = new JSONObject(quoteStr);
            String quoteType = JsonUtil.getJsonStr(quoteJ,"quoteType");
            String quoteContent = JsonUtil.getJsonStr(quoteJ,"quoteContent");
            String quoteLink = JsonUtil.getJsonStr(quoteJ,"quoteLink");
            String quoteTypeName = JsonUtil.getJsonStr(quoteJ,"quoteTypeName");
            JSONObject params = quoteJ.has("params")?quoteJ.getJSONObject("params"):null;
            // The image preview also passes peer as the patient and needs the stored context to be
            // an Activity.
            if (quoteType.equals("image")){
                ArrayList<String> urls = new ArrayList<>();
                urls.add(quoteLink);
                Intent intent = new Intent((Activity) context,PictureMultiPreviewActivity.class);
                intent.putExtra("patientAccountNo",peer);
                intent.putExtra("currentUrl",quoteLink);
                intent.putStringArrayListExtra("imgUrls",urls);
                context.startActivity(intent);
            }else if(quoteType.equals("text")){
                Intent intent = new Intent((Activity) context,BottomShowContentActivity.class);
                intent.putExtra("content",quoteContent);
                context.startActivity(intent);
            }else if(quoteType.equals("voice")){
                // Plays quoteLink as given, without the host prefix that gotoPlayVoiceAnswer adds;
                // playVoice caches it by file name in the same way.
                playVoice(quoteLink,context);
            }else if(quoteType.equals("link")){
                // Link quotes always open with sharing enabled and a fixed article title.
                gotoWebview(context,quoteLink,"患教文章","1");
            }else{
                // Business quotes without params return without doing anything. Types not listed
                // below also do nothing.
                JSONObject jsonObject = quoteJ.has("params")?quoteJ.getJSONObject("params"):null;
                if(jsonObject==null) return;
                if (quoteType.equals("prescription")){
                    gotoPrescriptionDetail(context,JsonUtil.getJsonStr(jsonObject,"patientPrescriptionId"),JsonUtil.getJsonStr(jsonObject,"orderNo"),JsonUtil.getJsonStr(jsonObject,"drugType"),"");
                }else if(quoteType.equals("geneticTestingOrder")){
                    gotoTestReportList(context,quoteType);
                }else if(quoteType.equals("DoctorWorktimeInfo")){
                    gotoWorktimeSetting(context);
                }else if(quoteType.equals("MedicineInquiry")){
                    gotoMedicineInquiryDetail(context,JsonUtil.getJsonStr(jsonObject,"medicalRecordId"),JsonUtil.getJsonStr(jsonObject,"orderNo"),JsonUtil.getJsonStr(jsonObject,"diagnosis"));
                }else if(quoteType.equals("medicalServiceOrder")){
                    gotoPrescriptionDetail(context,JsonUtil.getJsonStr(jsonObject,"prescriptionId"),JsonUtil.getJsonStr(jsonObject,"orderNo"),JsonUtil.getJsonStr(jsonObject,"drugType"),"");
                }else if(quoteType.equals("vedioWorkTime")){
                    gotoDoctorVedioOrderDetail(context,JsonUtil.getJsonStr(jsonObject,"orderNo"),JsonUtil.getJsonStr(jsonObject,"detailId"));
                }else if(quoteType.equals("DrugInfo")){
                    String drugId = JsonUtil.getJsonStr(params,"drugId");
                    gotoDrugInstro(context,drugId);
                }else if(quoteType.equals("ReferralRecord")){
                    String referralRecordId = JsonUtil.getJsonStr(params,"referralRecordId");
                    gotoReferralRecordDetail(context,referralRecordId);
                }else if(quoteType.equals("patientReward")){
                    gotoBalanceDetail(context);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
