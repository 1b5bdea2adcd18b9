package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.FragmentActivity;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.model.ViewVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOptV2;
import com.google.gson.Gson;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizer;
import com.tencent.cloud.qcloudasrsdk.filerecognize.QCloudFlashRecognizerListener;
import com.tencent.cloud.qcloudasrsdk.filerecognize.param.QCloudFlashRecognitionParams;
import com.tencent.imsdk.v2.V2TIMDownloadCallback;
import com.tencent.imsdk.v2.V2TIMElem;
import com.tencent.imsdk.v2.V2TIMSoundElem;
import com.tencent.qcloud.presentation.viewfeatures.ChatView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.ChatAdapter;
import com.tencent.qcloud.timchat.model.Message;
import com.tencent.qcloud.timchat.model.VoiceMessage;
import com.tencent.qcloud.timchat.utils.FileUtil;
import com.tencent.qcloud.ui.ChatInput;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements ChatView, GroupManageMessageView, WebRequestUtils.CallBack<String>, View.OnClickListener, QCloudFlashRecognizerListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private String doctorAccountNo;
    private FinalDb finalDb;
    private int type;
    private PopupWindow chatMenuWindow;
    private PopupWindow aiMenuWindow;
    private Context context;
    private MyHandler handler;
    private ChatInput input;
    private RelativeLayout rlCountDownParent;
    private SharedPreferences sharedata;
    private DialogMsgOptV2 tipsDialog;
    private String groupNo;
    private ChatAdapter adapter;
    private String voiceAppId;
    private String voiceSecretId;
    private String voiceSecretKey;
    private String voiceToken;
    private String voiceMsgKey;
    private String patientAccountNo;
    private String draftId;
    private Integer chatTimes;
    private Integer handleLater;


    List<Drug> drugList = new ArrayList<>();

    private void genChatMenu(View showView) {

        View popWinView = LayoutInflater.from(this).inflate(R.layout.layout_chat_menu_popwin, null);

        // The popup is focusable (last argument true), so a touch outside dismisses it. Dismissal
        // goes through closePopChatMenu.
        chatMenuWindow = new PopupWindow(popWinView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        chatMenuWindow.setContentView(popWinView);
        chatMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                closePopChatMenu();
            }
        });
        LinearLayout rl_layout = (LinearLayout) popWinView.findViewById(R.id.rl_layout);
        RelativeLayout rl_handle_later = (RelativeLayout) popWinView.findViewById(R.id.rl_handle_later);
        RelativeLayout rl_give_times = (RelativeLayout) popWinView.findViewById(R.id.rl_give_times);


        RelativeLayout rl_end_chat = (RelativeLayout) popWinView.findViewById(R.id.rl_end_chat);
        ImageView iv_handle_later = popWinView.findViewById(R.id.iv_handle_later);


        rl_handle_later.setOnClickListener(this);
        rl_give_times.setOnClickListener(this);
        rl_end_chat.setOnClickListener(this);

        // A handleLater value of 1 marks the item as already selected. Null or any other value
        // leaves the default icon.
        if (this.handleLater != null) {
            if (this.handleLater.intValue() == 1) {
                iv_handle_later.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_chat_laterdeal_selected_3x));
            }
        }

        ViewGroup.LayoutParams params = rl_layout.getLayoutParams();
        // The give-times row shows only when chatTimes is set and not -1. The menu container is
        // 145dp tall with the row and 90dp without it. This has to agree with the offset rules
        // further down.
        if (this.chatTimes != null && this.chatTimes.intValue() != -1) {
            rl_give_times.setVisibility(View.VISIBLE);
            params.height = ScreenUtil.dip2px(this, 145);
        } else {
            rl_give_times.setVisibility(View.GONE);
            params.height = ScreenUtil.dip2px(this, 90);
        }
        rl_layout.setLayoutParams(params);
        int marginLeft = 10;

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams rl_count_down_parentParams = (LinearLayout.LayoutParams) rlCountDownParent.getLayoutParams();
        int margin = 45;
        // The margin depends on the exact screen width in pixels. Widths above 1080 use 55 unless
        // they match one of the listed widths. Widths below 1080 use 30. Exactly 1080 keeps the
        // default of 45.
        if (dm.widthPixels > 1080) {
            if (dm.widthPixels == 1344) {
                margin = 55;
            } else if (dm.widthPixels == 1176) {
                margin = 45;
            } else if (dm.widthPixels == 1236) {
                margin = 20;
            } else {
                margin = 55;
            }
        } else if (dm.widthPixels < 1080) {
            margin = 30;
        }

        if (this.chatTimes == null || this.chatTimes.intValue() == -1) {
            margin += 30;
        }

        // The popup opens above the button, so the y offset is negative: the popup's measured
        // height plus the input bar height plus a per-width margin. For example, a measured height
        // of 200, an input height of 150 and a margin of 45 give -395.
        int heightTemp = -(chatMenuWindow.getContentView().getMeasuredHeight() + input.getHeight() + margin);
        // When the input's extra menu is showing (getShowMoreMenu() == 1), only 60% of the input
        // height counts. An input height of 150 then adds 90 instead of 150, so the example above
        // becomes -335.
        if (input.getShowMoreMenu() == 1) {
            Double heightBL = input.getHeight() * 0.6;
            heightTemp = -(chatMenuWindow.getContentView().getMeasuredHeight() + heightBL.intValue() + margin);
        }
        // Without the give-times row the menu is shorter, so the popup moves back down by 45dp.
        // The margin was already raised by 30 above for the same case.
        if (this.chatTimes == null || this.chatTimes.intValue() == -1) {
            heightTemp = heightTemp + ScreenUtil.dip2px(this, 45f);
        }

        PopupWindowCompat.showAsDropDown(chatMenuWindow, showView, marginLeft, heightTemp, Gravity.START);
    }

    private void genAIMenu(View showView) {

        View popWinView = LayoutInflater.from(this).inflate(R.layout.layout_ai_menu_popwin, null);
        aiMenuWindow = new PopupWindow(popWinView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        aiMenuWindow.setContentView(popWinView);
        aiMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                closeAIMenu();
            }
        });
        LinearLayout rl_layout = (LinearLayout) popWinView.findViewById(R.id.rl_layout);
        RelativeLayout rl_view_analysis = (RelativeLayout) popWinView.findViewById(R.id.rl_view_analysis);
        RelativeLayout rl_to_analysis = (RelativeLayout) popWinView.findViewById(R.id.rl_to_analysis);
        rl_to_analysis.setOnClickListener(this);
        rl_view_analysis.setOnClickListener(this);
        ViewGroup.LayoutParams params = rl_layout.getLayoutParams();

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout.LayoutParams rl_count_down_parentParams = (LinearLayout.LayoutParams) rlCountDownParent.getLayoutParams();
        // The margin is picked by exact screen width. 720, 1440 and 1236 have their own values,
        // and every other width uses 125.
        int margin = 125;
        if (dm.widthPixels == 720) {
            margin = 90;
        } else if (dm.widthPixels == 1440) {
            margin = 140;
        } else if (dm.widthPixels == 1236) {
            margin = 150;
        } else {
            margin = 125;
        }


        // The margin is subtracted here rather than added, so this popup sits lower relative to
        // its height than the chat menu does. The 60% rule for the extra menu applies the same way
        // as in genChatMenu.
        int heightTemp = -(input.getHeight() + aiMenuWindow.getContentView().getMeasuredHeight() - margin);
        if (input.getShowMoreMenu() == 1) {
            Double heightBL = input.getHeight() * 0.6;
            heightTemp = -(heightBL.intValue() + aiMenuWindow.getContentView().getMeasuredHeight() - margin);
        }


        int width = (aiMenuWindow.getContentView().getMeasuredWidth());
        int btnWidth = showView.getWidth();
        // This centres the popup over the button horizontally. For example, a popup 300 wide over
        // a button 100 wide gives (300 - 100) / 2 = 100. Math.abs keeps the offset non-negative
        // when the button is the wider one.
        int rightMargin = Math.abs(width - btnWidth) / 2;

        PopupWindowCompat.showAsDropDown(aiMenuWindow, showView, rightMargin, heightTemp, Gravity.TOP);
    }

    private void showPopChatMenu(View view) {
        genChatMenu(view);
    }

    private void closePopChatMenu() {
        if (chatMenuWindow != null)
            chatMenuWindow.dismiss();
    }

    private void showAIMenu(View view) {
        genAIMenu(view);
    }

    private void closeAIMenu() {
        if (aiMenuWindow != null)
            aiMenuWindow.dismiss();
    }




    private ChatGroup getChatGroup(String groupNo, String doctorAccountNo) {
        // Only the first match is returned. The doctorAccountNo argument is not used in the
        // lookup.
        List<ChatGroup> list = finalDb.findAllByWhere(ChatGroup.class, "accountNo='" + escapeSqlLiteral(groupNo) + "' ");
        if (list != null && list.size() > 0) {
            ChatGroup chatGroup_tmp = list.get(0);
            return chatGroup_tmp;
        }
        return null;
    }

    /**
     * Doubles single quotes so that the value can sit inside a quoted SQL literal, for example a'b
     * becomes a''b. String.valueOf turns null into the text "null", so a null account matches the
     * literal 'null'.
     */
    private static String escapeSqlLiteral(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * The synchronous network post runs on a background thread. The UI is told about the result
     * only through the handler message.
     */
    private void loadGroupThread(final String groupNo, final String doctorAccountNo) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {


                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("fromAccountNo", doctorAccountNo);
                    paramsMap.put("groupNo", groupNo);


                    String resultJsonStr = WebRequestUtils.getInstance(MyApplication.getContext())
                            .synPost("https://m.clinic-gateway.example/gateway/getChatGroupSimple.action", paramsMap);
                    JSONObject jsonObject = new JSONObject(resultJsonStr);
                    String errorCode = jsonObject.getString("errorCode");
                    // The cache changes only when the gateway answers "ACK" with a data object.
                    // Any other answer, or a parse failure, leaves the cached group as it was.
                    if ("ACK".equals(errorCode)) {
                        String jsonStr = jsonObject.getJSONObject("data").toString();
                        ChatGroup chatGroup_R = new Gson().fromJson(jsonStr, ChatGroup.class);
                        if (chatGroup_R != null) {
                            try {
                                // Deleting before saving keeps at most one cached row for each
                                // group account. The handler is notified only if both steps
                                // succeed.
                                finalDb.deleteByWhere(ChatGroup.class, "accountNo='" + escapeSqlLiteral(chatGroup_R.getAccountNo()) + "'");
                                finalDb.save(chatGroup_R);
                                handler.sendEmptyMessage(214);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.run();
            }
        };
        thread.start();
    }

    private void showGroupMemberInfo(String accountNo) {
        if (UtilString.isBlank(accountNo)) {
            return;
        }
        // Lookup order is a cached patient, then a cached doctor, then a background server check.
        // The first hit opens its detail page and stops the search.
        Patient patient = getPatientV2(accountNo);
        if (patient != null) {
            gotoPatientRecordDetail(patient);
            return;
        }
        Doctor doctor = getDoctor(accountNo);
        if (doctor != null) {
            gotoDoctorDetail(doctor);
            return;
        }
        checkMemberAccountTypeThread mthread = new checkMemberAccountTypeThread();
        mthread.start();


    }

    private class checkMemberAccountTypeThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", doctorAccountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("accountNo", memberAccountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic-gateway.example/gateway/checkMemberAccountType.action", paramsMap);
                // A null response sends nothing, so the UI gets no feedback in that case.
                if (resultJsonStr != null) {
                    android.os.Message uiMessage = handler.obtainMessage(53);
                    uiMessage.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(uiMessage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void gotoPatientRecordDetail(Patient patient) {
        // In a group chat (type 2) both patients and doctors open the group member page. Otherwise
        // each kind of account opens its own detail page. All of these use request code 27.
        if (type == 2) {
            Intent intent = new Intent();
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("accountNo", patient.getAccountNo());
            intent.putExtra("accountType", "patient");
            intent.putExtra("patient", patient);
            intent.setClass(context, MemberGroupInfoActivity.class);
            startActivityForResult(intent, 27);
        } else {
            Intent intent = new Intent();
            intent.putExtra("doctorAccountNo", doctorAccountNo);
            intent.putExtra("patientAccountNo", patient.getAccountNo());
            intent.putExtra("userId", patient.getAccountNo());
            intent.putExtra("guest", "" + patient.getGuest());
            intent.setClass(context, PatientRecordActivity.class);
            startActivityForResult(intent, 27);
        }

    }

    private void gotoDoctorDetail(Doctor doctor) {
        if (type == 2) {
            Intent intent = new Intent();
            intent.setClass(ChatActivity.this, MemberGroupInfoActivity.class);
            intent.putExtra("doctor", doctor);
            intent.putExtra("groupNo", groupNo);
            intent.putExtra("accountNo", doctor.getAccountNo());
            intent.putExtra("accountType", "doctor");
            startActivityForResult(intent, 27);
        } else {
            Intent intent = new Intent();
            intent.setClass(ChatActivity.this, DoctorFriendDetailActivity.class);
            intent.putExtra("doctor", doctor);
            intent.putExtra("friendAccountNo", doctor.getAccountNo());
            intent.putExtra("fromActivity", "chat");
            startActivityForResult(intent, 27);
        }
    }

    /**
     * 大字体显示相关代码start
     */
    protected List<ViewVO> viewVOList;

    private void initBigFontViews() {
        viewVOList.clear();
    }//end of initBigFontView

    protected void genViewVO(int id, float bigFontValue, float normalFontValue) {
        ViewVO vo = new ViewVO();
        vo.setViewId(id);
        vo.setBigFontSize(bigFontValue);
        vo.setFontSize(normalFontValue);
        viewVOList.add(vo);
    }

    /**
     * 切换大小字体
     */
    protected void displayBigFont(boolean isBig) {
        /** 大字体显示判断 */
        int show_big_font = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);
        // The stored big-font flag takes priority. With the flag off, a call with isBig true does
        // nothing, and only isBig false restores the normal sizes.
        if (show_big_font == 1) {// 显示大字体
            for (ViewVO vo : viewVOList) {
                int id = vo.getViewId();
                showTextViewBigFont(id, vo.getBigFontSize());
            }
        } else {// 普通字体
            if (isBig) {
                return;
            }
            for (ViewVO vo : viewVOList) {
                int id = vo.getViewId();
                showTextViewBigFont(id, vo.getFontSize());
            }
        }
    }

    /**
     * The size unit is points (COMPLEX_UNIT_PT), not sp. Each id in viewVOList must resolve to a
     * TextView in this layout, or the cast or the call fails.
     */
    protected void showTextViewBigFont(int viewId, float textSize) {
        TextView tv = (TextView) findViewById(viewId);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
    }


    private void showChatTips() {
        // The key includes the doctor's account, so each account sees this tip once. It counts as
        // seen only after the confirm button is pressed.
        final String itemKey = "chat.window.tips.showed_v565_" + doctorAccountNo;
        String showed = sharedata.getString(itemKey, "");

        if (UtilString.isBlank(showed)) {
            tipsDialog = new DialogMsgOptV2(context, "定时提醒、病程小结，已合并至：慢病管理", "菜单已更新", "我知道了", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getId() == R.id.rl_confirm) {
                        sharedata.edit().putString(itemKey, "Y").commit();
                        tipsDialog.dismiss();
                    }
                }
            });
            tipsDialog.show();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, so a touch outside the input area hides the keyboard once
        // per gesture. The event is still passed on normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isShouldHideKeyboard(input, ev)) {
                hideKeyboard(input.editText.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean isShouldHideKeyboard(View v, MotionEvent event) {
        int[] l = { 0, 0 };
        v.getLocationInWindow(l);
        int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
        // The bounds are exclusive, so a touch exactly on the edge counts as outside. Event
        // coordinates are compared with window-relative view coordinates.
        if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
            return false;
        } else {
            return true;
        }
    }

    private String callingExtJson;

    private void startToCallActivity() {
        android.os.Message msg = handler.obtainMessage(2116);
        msg.getData().putString("extJson", callingExtJson);
        // The accept-call screen opens through the handler after a one-second delay, not straight
        // away. The ext JSON travels in the message data.
        handler.sendMessageDelayed(msg, 1000);
    }

    private void gotoAcceptCall(String extJson) {
        Log.e("ChatActivity", "gotoAcceptCall");
        Intent intent = new Intent(this, VedioCallAcceptActivity.class);
        intent.putExtra("extJson", extJson);
        startActivity(intent);
    }

    private void parseDrugFromJson(JSONArray jsonArray) {
        try {
            drugList.clear();
            if (jsonArray != null && jsonArray.length() > 0) {
                // Drugs are de-duplicated by drug id, and the first occurrence wins. Entries for
                // which genMedicine returns null are skipped.
                Map exsitMap = new HashMap<>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject aJsInte = jsonArray.getJSONObject(index);
                    Medicine medicine = JsonUtil.genMedicine(aJsInte);
                    if (medicine != null && !exsitMap.containsKey(medicine.getDrugId())) {
                        Drug drug = JsonUtil.genDrugFromMedicine(medicine);
                        String specialUsage = drug.getSpecialUsage();
                        if (UtilString.isNotBlank(specialUsage)) {
                            // specialUsage is read as "usage,dosage". Values with fewer than two
                            // parts keep the usage and dosage already set on the drug.
                            String[] usageDoseArr = specialUsage.split(",");
                            if (usageDoseArr != null && usageDoseArr.length >= 2) {
                                drug.setUsage(usageDoseArr[0]);
                                drug.setDosage(usageDoseArr[1]);
                            }
                        }
                        drugList.add(drug);
                        exsitMap.put(medicine.getDrugId(), medicine.getDrugId());
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void toPreviewPage(JSONObject jsObj) {
        Prescription prescription = null;
        boolean unSelectPatient = true;
        try {
            // dataJson is taken out before Gson parses the rest, so the raw array is not mapped
            // onto Prescription. The items then come from the de-duplicated drugList.
            JSONArray jsonArray = jsObj.getJSONArray("dataJson");
            jsObj.remove("dataJson");
            prescription = new Gson().fromJson(jsObj.toString(), Prescription.class);

            patientAccountNo = prescription.getPatientAccountNo();
            parseDrugFromJson(jsonArray);
            prescription.setItems(drugList);
            unSelectPatient = UtilString.isNotBlank(prescription.getPatientAccountNo()) ? false : true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClass(this, PrescriptionPreviewActivity.class);
        intent.putExtra("prescription", prescription);
        intent.putExtra("unSelectPatient", unSelectPatient);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("userId", patientAccountNo);
        intent.putExtra("entryClass", "auditDraftChat");
        intent.putExtra("entryObjectId", "");
        intent.putExtra("sendWay", "");
        intent.putExtra("fromPage", "auditDraft");
        intent.putExtra("draftId", "" + draftId);
        startActivityForResult(intent, 60);
    }

    private void downloadVoice(Message message) {
        // Only one transcription runs at a time. A non-blank voiceMsgKey means one is in progress,
        // and new requests are refused with a toast.
        if (UtilString.isNotBlank(voiceMsgKey)) {
            Toast.makeText(context, "转换中，请稍后", Toast.LENGTH_SHORT).show();
            return;
        }
        ((VoiceMessage) message).setTransfering(1);
        adapter.notifyDataSetChanged();
        voiceMsgKey = message.getMsgKey();
        V2TIMSoundElem soundElem = message.getMessage().getSoundElem();

        String voiceUrl = "";
        String cloudCustomData = message.getMessage().getCloudCustomData();
        if (UtilString.isNotBlank(cloudCustomData)) {
            try {
                JSONObject cloudCostumeJson = new JSONObject(cloudCustomData);
                if (cloudCostumeJson.has("voiceUrl")) {
                    voiceUrl = cloudCostumeJson.getString("voiceUrl");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A voiceUrl in the message's cloud custom data is preferred. Without one, the sound is
        // fetched through the IM SDK element.
        if (UtilString.isNotBlank(voiceUrl)) {
            download(voiceUrl);
        } else {
            downloadAutioByIMUUID(soundElem);
        }
    }

    private void download(String url) {
        final File tempFile = FileUtil.getTempFile(FileUtil.FileType.AUDIO);
        WebRequestUtils.getInstance(MyApplication.getInstance().getApplicationContext())
                .asynDownload(tempFile.getAbsolutePath(),
                        url, new WebRequestUtils.CallBack<String>() {
                            @Override
                            public void onLoading(long count, long current) {
                            }

                            @Override
                            public void onSuccess(String result, String downloadedPath) {
                                try {
                                    // Audio from both download paths is sent to recognition as
                                    // aac.
                                    String suffix = "aac";
                                    voiceTransferToText(downloadedPath, suffix);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("voice==", "下载语音缓存失败==" + e.toString());
                                }
                            }

                            @Override
                            public void onFailure(String errMsg) {
                                Log.e("voice==", "下载语音缓存失败==");
                            }
                        });

    }

    private void downloadAutioByIMUUID(V2TIMSoundElem soundElem) {
        final File tempFile = FileUtil.getTempFile(FileUtil.FileType.AUDIO);
        soundElem.downloadSound(tempFile.getAbsolutePath(), new V2TIMDownloadCallback() {
            @Override
            public void onSuccess() {
                try {
                    String suffix = "aac";
                    voiceTransferToText(tempFile.getAbsolutePath(), suffix);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.e("voice==", "url error i=" + i + " s=" + s);
            }

            @Override
            public void onProgress(V2TIMElem.V2ProgressInfo v2ProgressInfo) {
            }
        });
    }

    private void voiceTransferToText(String filePath, String voiceFormat) {

        QCloudFlashRecognitionParams params = (QCloudFlashRecognitionParams) QCloudFlashRecognitionParams.defaultRequestParams();
        params.setPath(filePath);
        params.setVoiceFormat(voiceFormat);

        // 公共参数
        params.setEngineModelType("16k_zh");
        params.setFilterDirty(1);
        params.setFilterModal(1);
        params.setFilterPunc(0);
        params.setConvertNumMode(1);
        params.setSpeakerDiarization(0);
        params.setFirstChannelOnly(1);
        params.setWordInfo(0);
        params.setCustomizationID("");
        params.setHotwordID("");

        // 初始化录音文件识别类
        try {
            // The result arrives through this activity's QCloudFlashRecognizerListener callbacks.
            // An exception while building or starting the recognizer is only printed.
            QCloudFlashRecognizer recognizer = new QCloudFlashRecognizer(voiceAppId, voiceSecretId, voiceSecretKey, voiceToken);
            recognizer.setCallback(this);
            recognizer.recognize(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
