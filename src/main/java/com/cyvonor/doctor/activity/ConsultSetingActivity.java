/*
 * Shows and edits a doctor's consultation settings: the consult on/off switch, the reward
 * free-chat switch, first-visit and return-visit fees, a chat message count, and monthly,
 * quarterly and yearly prices. On create it first fills the screen from copies cached in
 * SharedPreferences under keys ending in the login name, then asks the server for fresh settings.
 * Server replies arrive in onSuccess, and a background thread saves the edits. Neither touches
 * views directly: both post numbered messages to MyHandler, which runs the matching UI method on
 * the activity. A successful save triggers a reload, and the reloaded prices can end the screen
 * with RESULT_OK when it was opened from chat.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Result;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SwitchView;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the WebRequestUtils callback, so every async POST in this class answers through
 * onSuccess with the request URL used to tell the replies apart.
 */
public class ConsultSetingActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{

    @ViewInject(click = "click",id= R.id.toback)
    private TitleImageView toBack;

    private Context context;

    private DialogSelect existDialog;

    private String fromPage = "";

    /**
     * Static, holding the activity only through a WeakReference, so a queued message doesn't keep
     * a finished activity in memory. Codes: 1 save succeeded, 2 service item, 3 and 4 error toast,
     * 5 prices JSON, 6 tips JSON, 7 switch flags changed.
     */
    static class MyHandler extends Handler {

        WeakReference<ConsultSetingActivity> mActivity;

        MyHandler(ConsultSetingActivity activity){
            mActivity=new WeakReference<ConsultSetingActivity>(activity);

        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message is dropped without touching any
            // view.
            ConsultSetingActivity theActivity = mActivity.get();
            if (theActivity == null){
                return;
            }
            // Every message code first hides the loading dialog, including codes the switch
            // doesn't handle.
            theActivity.hideLoadingDialog();
            switch (msg.what){
                case 1:
                    theActivity.reloadConsultSetting();
                    break;
                case 2:
                    // The item name and value travel in the message Bundle because the sender
                    // builds one message per array entry.
                    theActivity.updateSetting(msg.getData().getString("itemName") ,msg.getData().getDouble("itemValue"));
                    break;
                case 3:
                case 4:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    theActivity.updateConsultSetting(msg);
                    break;
                case 6:
                    theActivity.updateConsultTips(msg);
                    break;
                case 7:
                    theActivity.initConsultInputView();
                    // Refreshes the views from the flags onSuccess just set, then caches those
                    // flags so the next onCreate starts with them.
                    theActivity.saveConsultSetting();
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Created in onCreate before any request is sent, because both onSuccess and the save thread
     * post to it.
     */
    private MyHandler handler;

    /**
     * Opened as the "data" preferences file; the login name read from it suffixes every per-doctor
     * cache key.
     */
    private SharedPreferences sharedata;

    @ViewInject(click = "click",id = R.id.v_switch_1)
    private SwitchView vSwitch1;

    @ViewInject(click = "click", id = R.id.tv_edit_bank)
    private TextView tvUpdateBtn;

    @ViewInject(id = R.id.rl_service_stranger)
    private LinearLayout serviceStrangerLL;

    @ViewInject(id = R.id.ll_consult_set)
    private LinearLayout firstConsultLL;

    @ViewInject(id = R.id.ll_consult_first)
    private LinearLayout cfLL;

    @ViewInject(id = R.id.ll_consult_return)
    private LinearLayout crLL;

    @ViewInject(id = R.id.tv_firstvisit_name)
    private TextView tvFirstName;

    @ViewInject(id = R.id.tv_returnvisit_name)
    private TextView tvReturnName;

    @ViewInject(id = R.id.tv_firstvisit_tip)
    private TextView tvFirstTip;

    @ViewInject(id = R.id.tv_returnvisit_tip)
    private TextView tvReturnTip;

    @ViewInject(id = R.id.et_firstvisit_price)
    private EditText etFirstPrice;

    @ViewInject(id = R.id.et_returnvisit_price)
    private EditText etReturnPrice;

    @ViewInject(id = R.id.tv_chat_times)
    private TextView tvChatTimes;

    @ViewInject(id = R.id.tv_chat_times_tips)
    private TextView tvChatTimesTips;

    @ViewInject(id = R.id.et_chat_times)
    private EditText etChatTimes;

    @ViewInject(id = R.id.ll_split1)
    private View split1;

    @ViewInject(id = R.id.ll_split2)
    private View split2;

    @ViewInject(id = R.id.ll_consult_set)
    private LinearLayout llConsultSet;

    @ViewInject(id = R.id.tv_monthly)
    private TextView monthlyTV;
    @ViewInject(id = R.id.tv_quarterly)
    private TextView quarterlyTV;
    @ViewInject(id = R.id.tv_yearly)
    private TextView yearlyTV;

    @ViewInject(id = R.id.et_monthly_price)
    private EditText monthlyET;
    @ViewInject(id = R.id.et_quarterly_price)
    private EditText quarterlyET;
    @ViewInject(id = R.id.et_yearly_price)
    private EditText yearlyET;

    private ListView rewardsLV;


    /**
     * Last saved fees, updated after a successful save and when prices are loaded.
     */
    private String oriFirstPrice = "";
    private String oriReturnPrice = "";
    private String firstVisitPrice = "";
    private String monthlyPrice = "";

    private String quarterlyPrice = "";
    private String yearlyPrice = "";

    private String returnVisitPrice = "";
    private String chatTimes = "";

    /**
     * Upper bounds from the server's itemMaxFee. null means no bound is checked in updatePrice.
     */
    private Double firstMaxFee = null;
    private Double returnMaxFee = null;
    /**
     * Taken from the chatTimes item's itemMaxFee and used as a lower limit on the message count.
     */
    private Integer minChatTimes = null;

    private DialogMsgOpt tipDialog;
    private ArrayList<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
    private TipsAdapter adapter;

    private String doctorAccountNo ;

    private String answerPrice;
    private String inquiryFee;

    /**
     * 1 means consulting is open and the price section is shown, 0 means closed. It is seeded from
     * cache, then from the server, then from the switch.
     */
    private Integer openConsult;

    /**
     * Set once a post-save reload starts, so updateConsultSetting knows the fresh prices follow a
     * save and may return to chat.
     */
    private boolean reload = false;
    /**
     * 0 makes the back button ask for confirmation while consulting is switched on; a successful
     * save sets it to 1.
     */
    private int optSuccess = 1;
    private boolean answer = false;

    private DialogMsgOpt forceDialog;
    private boolean switchOpened;

    /**
     * 1 makes the stranger-patient row visible; any other value hides it.
     */
    private Integer availExpertAnswer = 0;
    /**
     * 1 means the reward switch is on. It defaults to 1 both here and as the preference default.
     */
    private Integer rewardFreeChat = 1;

    private boolean rewardSwitchOpened;
    /**
     * 1 marks that the reload comes from a user save, so reloadConsultSetting shows the success
     * dialog.
     */
    private int updateBy;

    @ViewInject(click = "click", id = R.id.v_switch_reward)
    private SwitchView rewardSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consult_setting);
        context = this;
        handler = new MyHandler(this);

        // Cached values are read in a fixed order: flags first, so initConsultInputView can set
        // the switches, then the price and tips JSON. This way the screen shows something before
        // the network reply arrives.
        sharedata = getSharedPreferences("data",
                Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        openConsult = sharedata.getInt("consultOpen_"+doctorAccountNo,0);
        rewardFreeChat = sharedata.getInt("rewardFreeChatOpen_"+doctorAccountNo,1);

        answer = sharedata.getBoolean("strangerPatientOpen_"+ doctorAccountNo, false);
        availExpertAnswer = sharedata.getInt("strangerPatientAvail_"+ doctorAccountNo, 0);
        initConsultInputView();

        fromPage = getIntent().getStringExtra("fromActivity");

        // The adapter must exist before initConsultTipsView runs, since that method calls
        // notifyDataSetChanged and measures rows through it.
        adapter = new TipsAdapter(context, expressList);

        rewardsLV=findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        //从缓存获取本地保存的 咨询设置
        String firstSetting = sharedata.getString("consultPricePre_"+doctorAccountNo, "");
        // An empty string means nothing is cached yet; initConsultView returns at once in that
        // case.
        initConsultView(firstSetting);

        //从缓存获取本地保存的 咨询提示
        String consultTips = sharedata.getString("consultTipsPre_"+ doctorAccountNo, "");
        initConsultTipsView(consultTips);

        etFirstPrice.clearFocus();
        etReturnPrice.clearFocus();

        // Runs last, so server data overwrites whatever the cache put on screen.
        loadServiceSetting();
    }

    /**
     * Derives the switch state and section visibility only from the fields openConsult,
     * rewardFreeChat and availExpertAnswer. Callers change those fields first, then call this
     * method to redraw.
     */
    private void initConsultInputView(){
        if (availExpertAnswer == 1) {
            serviceStrangerLL.setVisibility(View.VISIBLE);
        } else {
            serviceStrangerLL.setVisibility(View.GONE);
        }
        // Any value other than 0 counts as open, and switchOpened is reset to match, keeping it in
        // step with openConsult.
        if(openConsult==0){
            switchOpened = false;
            vSwitch1.setOpened(false);
            firstConsultLL.setVisibility(View.GONE);

        }else{
            switchOpened = true;
            vSwitch1.setOpened(true);
            firstConsultLL.setVisibility(View.VISIBLE);
        }
        if(rewardFreeChat == 1){
            rewardSwitchOpened = true;
        }else{
            rewardSwitchOpened = false;
        }
        rewardSwitch.setOpened(rewardSwitchOpened);
    }




    /**
     * Sends only the account number. The reply is handled in onSuccess under the consult-setting
     * URL branch.
     */
    private void loadServiceSetting(){
        Map<String,String> map = new HashMap<String, String>();
        map.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.consult-host.example/gateway/getDoctorConsultSetting.action", map, this);
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                // With consulting switched off the screen closes at once. When it is on and
                // optSuccess is 0, a confirm dialog asks before leaving.
                if(!switchOpened){
                    finish();
                } else {
                    if (optSuccess == 0) {
                        existDialog = new DialogSelect(context,
                                "您确定放弃咨询设置吗？", "", "确定", "取消",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        switch (v.getId()) {
                                            case R.id.rl_cancel://取消
                                                existDialog.dismiss();
                                                break;
                                            case R.id.rl_confirm://确定
                                                finish();
                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                });
                        existDialog.show();
                    } else {
                        finish();
                    }
                }

                break;

            case R.id.tv_edit_bank:
                updatePrice();
                break;
            // Toggling only changes the local fields and views. Nothing reaches the server until
            // the save button runs updatePrice.
            case R.id.v_switch_1:
                switchOpened = !switchOpened;
                vSwitch1.setOpened(switchOpened);
                if(switchOpened){
                    openConsult = 1;
                }else{
                    openConsult = 0;
                }
                initConsultInputView();

                break;
            // Same pattern for the reward switch: flip the flag, set rewardFreeChat to 1 or 0,
            // then redraw through initConsultInputView.
            case R.id.v_switch_reward:
                rewardSwitchOpened = !rewardSwitchOpened;
                rewardSwitch.setOpened(rewardSwitchOpened);
                if(rewardSwitchOpened){
                    rewardFreeChat = 1;
                }else{
                    rewardFreeChat = 0;
                }
                initConsultInputView();

                break;
            default:
                break;
        }

    }



    /**
     * Validates the form and then saves it on a background thread. Each failed check shows a tip
     * dialog and returns before anything is sent.
     */
    private void updatePrice() {

        firstVisitPrice = etFirstPrice.getText().toString();

        returnVisitPrice = etReturnPrice.getText().toString();

        // The first-visit fee is checked only while consulting is open. The return-visit fee below
        // is checked either way.
        if(openConsult==1){
            try{
                if(Util.isEmpty(firstVisitPrice)){
                    showTips("请输入初诊咨询费");
                    return;
                }

                Double price = Double.parseDouble(firstVisitPrice);
                if(price < 0){
                    showTips("初诊咨询费不能小于0元");
                    return;
                }

                if(firstMaxFee != null && price > firstMaxFee){
                    // The bound is a Double, so with firstMaxFee 200 and input "250" the tip reads
                    // "...不能高于200.0元". The cursor is then moved to the end of the text.
                    showTips("初诊咨询费不能高于"+firstMaxFee+"元");
                    etFirstPrice.setSelection(firstVisitPrice.length());
                    return;
                }
            }catch(NumberFormatException ex){
                ex.printStackTrace();
            }
        }

        try{
            if(Util.isEmpty(returnVisitPrice)){
                showTips("请输入复诊咨询费");
                return;
            }

            Double price = Double.parseDouble(returnVisitPrice);
            if(price < 0){
                showTips("复诊咨询费不能小于0元");
                return;
            }

            if(returnMaxFee != null && price > returnMaxFee){
                showTips("复诊咨询费不能高于"+returnMaxFee+"元");
                etReturnPrice.setSelection(returnVisitPrice.length());
                return;
            }
        }catch(NumberFormatException ex){
            ex.printStackTrace();
        }

        chatTimes = etChatTimes.getText().toString();

        // A blank count is sent as an empty string with no check. Otherwise, with minChatTimes 5,
        // input "3" is rejected and "10" passes.
        if (!UtilString.isBlank(chatTimes)) {
            try {
                Integer times = Integer.valueOf(chatTimes);
                if (times != null && minChatTimes != null && times.intValue() < minChatTimes.intValue()) {
                    showTips("可发送消息最少"+minChatTimes+"条");
                    return;
                }
            } catch (Exception e) {

            }
        }

        // The subscription prices are sent exactly as typed, with no range check.
        monthlyPrice = monthlyET.getText().toString();
        quarterlyPrice = quarterlyET.getText().toString();
        yearlyPrice = yearlyET.getText().toString();

        closeKeyboard(handler, 200);
        // Set before the thread starts, so the reload that follows a successful save shows the
        // success dialog.
        updateBy = 1;
        new updateServiceSettingThread().start();

    }



    /**
     * Routes each reply by comparing the request URL with the known endpoints. Results go to the
     * UI through handler messages, and any branch that leaves success at 0 ends in an error toast
     * (code 3).
     */
    @Override
    public void onSuccess(String url, String resultStr) {
        Log.e("setting==", resultStr);
        int success = 0;
        String errorMsg = "";
        try {
            JSONObject object = new JSONObject(resultStr);
            // getString throws JSONException when errorCode is absent; the catch below then
            // reports a network error.
            String result = object.getString("errorCode");

            if(TextUtils.equals(url, "https://m.consult-host.example/gateway/getDoctorServiceSetting.action")){

                if(result != null && result.equals("ACK")){
                    JSONArray services = object.getJSONArray("services");
                    for(int i = 0; i < services.length(); i++){
                        JSONObject service = services.getJSONObject(i);
                        String itemName = service.getString("itemName");
                        Double itemValue = service.getDouble("itemValue");
                        // getDouble returns a primitive, so the null test never matches. The value
                        // is simply boxed.
                        itemValue = itemValue == null ? 0 : itemValue;
                        Message msg = handler.obtainMessage(2);
                        msg.getData().putString("itemName", itemName);
                        msg.getData().putDouble("itemValue", itemValue);
                        handler.sendMessage(msg);
                    }
                    success = 1;
                }
                else{
                    errorMsg = object.getString("message");
                }

            }else if (TextUtils.equals(url, "https://m.consult-host.example/gateway/updateAnswerPrice.action")) {
                Log.e("开通结果", "开通成功");
                if(object.has("message")){
                    Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent();
                intent.setAction("action_new_payAnswers");
                sendBroadcast(intent);
                // After the answer-price update, a broadcast tells other screens the price
                // changed, and then the activity closes.
                finish();
            } else if (TextUtils.equals(url, "https://m.consult-host.example/gateway/getDoctorConsultSetting.action")) {
                if(result != null && result.equals("ACK")){
                    if(object.has("openConsult")){
                        openConsult = object.getInt("openConsult");
                    }
                    if (object.has("availExpertAnswer")) {
                        availExpertAnswer = object.getInt("availExpertAnswer");
                    }

                    if (object.has("answer")) {
                        answer = object.getBoolean("answer");
                    }

                    if(object.has("rewardFreeChat")){
                        rewardFreeChat = object.getInt("rewardFreeChat");
                    }

                    // Posted before the prices and tips, so switch flags are applied and cached
                    // before the price views are refilled.
                    handler.sendEmptyMessage(7);


                    if(object.has("services")) {
                        JSONArray services = object.getJSONArray("services");
                        // An empty services or tips array posts nothing, so the cached values stay
                        // on screen.
                        if(services != null && services.length() > 0){
                            Message msg = handler.obtainMessage(5);
                            msg.getData().putString("services", services.toString());
                            handler.sendMessage(msg);
                        }
                    }

                    if(object.has("tips")) {
                        JSONArray tips = object.getJSONArray("tips");
                        if(tips != null && tips.length() > 0){
                            Message msg = handler.obtainMessage(6);
                            msg.getData().putString("tips", tips.toString());
                            handler.sendMessage(msg);
                        }
                    }
                    success = 1;
                }
                else{
                    errorMsg = object.getString("message");
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            // JSON errors replace any server message with a generic network error.
            errorMsg = "网络异常，请稍后再试";
        }

        if(success == 0){
            String msg = "请求失败，请稍后重试";
            if(!TextUtils.isEmpty(errorMsg)){
                msg = errorMsg;
            }
            Message message = handler.obtainMessage(3);
            message.getData().putString("errorMsg", msg);
            handler.sendMessage(message);
        }

    }

    @Override
    public void onLoading(long total, long current) {

    }

    @Override
    public void onFailure(String msg) {

    }

    /**
     * Writes the four flags under per-account keys, the same keys onCreate reads back. commit()
     * writes synchronously.
     */
    private void saveConsultSetting(){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt("consultOpen_"+doctorAccountNo,openConsult);
        editor.putInt("rewardFreeChatOpen_"+doctorAccountNo,rewardFreeChat);
        editor.putBoolean("strangerPatientOpen_" + doctorAccountNo, answer);
        editor.putInt("strangerPatientAvail_" + doctorAccountNo, availExpertAnswer);
        editor.commit();
    }

    /**
     * Called after a successful save. When updateBy is 1 it shows the success dialog, whose
     * confirm button closes the screen. Either way it marks the reload and fetches the settings
     * again.
     */
    private void reloadConsultSetting(){
        if (updateBy == 1) {
        forceDialog = new DialogMsgOpt(context, "咨询设置成功", "确定",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();

                                finish();
                                break;

                            default:
                                break;
                        }
                    }
                });
        forceDialog.show();
        }
        reload = true;
        loadServiceSetting();
    }

    /**
     * Shows one message in a dialog with a single confirm button. The dialog is stored in
     * forceDialog, so onDestroy can dismiss it.
     */
    private void showTips(String errorMsg) {
        forceDialog = new DialogMsgOpt(context, errorMsg, "确定",
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                break;

                            default:
                                break;
                        }
                    }
                });
        forceDialog.show();
    }


    /**
     * Posts the whole form synchronously, so it must run off the main thread. The fields it reads
     * were all set by updatePrice just before start(). It reports back through code 1 on success,
     * or code 4 with a message otherwise.
     */
    private class updateServiceSettingThread extends Thread{
        @Override
        public void run() {
            super.run();
            int success = 0;
            // Used when the reply is null or rejected without a message.
            String errorMsg = "更新失败";
            try {
                Map<String,String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("firstVisitPrice", firstVisitPrice != null ? firstVisitPrice : "");
                map.put("returnVisitPrice", returnVisitPrice);
                map.put("openConsult", "" + String.valueOf(openConsult));
                map.put("chatTimes", chatTimes != null ? chatTimes : "");

                map.put("rewardFreeChat", rewardFreeChat != null ? (""+String.valueOf(rewardFreeChat)) : "");

                map.put("monthlyPrice", monthlyPrice != null ? monthlyPrice : "");
                map.put("quarterlyPrice", quarterlyPrice != null ? quarterlyPrice : "");
                map.put("yearlyPrice", yearlyPrice != null ? yearlyPrice : "");
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.consult-host.example/gateway/updateDoctorServiceSettingV2.action", map);
                if(result != null){
                    Gson gson = new Gson();
                    Result resp = gson.fromJson(result, Result.class);
                    // Only errorCode "ACK" counts as success. On success the saved fees become the
                    // new originals before the reload is posted.
                    if(resp != null && resp.getErrorCode() != null && "ACK".equals(resp.getErrorCode())){
                        optSuccess = 1;
                        oriFirstPrice = firstVisitPrice;
                        oriReturnPrice = returnVisitPrice;
                        handler.sendEmptyMessage(1);
                        success = 1;
                    }
                    else{
                        String msg = resp.getMessage();
                        if(!TextUtils.isEmpty(msg)){
                            errorMsg = msg;
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a Gson parse failure, is reported as a network error.
                errorMsg = "网络异常，请稍后重试";
            }
            if(success == 0){
                Message message = handler.obtainMessage(4);
                message.getData().putString("errorMsg", errorMsg);
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Applies fresh prices and caches the same JSON for the next onCreate. When the reply follows
     * a save (reload true), it may close back to the chat screen.
     */
    private void updateConsultSetting(Message msg){
        String consultPrices = msg.getData().getString("services");
        initConsultView(consultPrices);
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("consultPricePre_"+doctorAccountNo, consultPrices);
        editor.commit();
        if(reload){
            backToChatWindow();
        }
    }

    /**
     * Parses the services array and fills the matching field, hint and EditText for each itemName;
     * unknown names are skipped. Each item must carry itemName, itemTitle, itemTips, itemValue and
     * itemMaxFee. A missing key throws JSONException, and the items after it are left unapplied.
     */
    private void initConsultView(String resultStr){
        if(Util.isEmpty(resultStr)){
            return;
        }
        try {

            JSONArray jsonArray = new JSONArray(resultStr);

            if(jsonArray.length() > 0){
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject=jsonArray.getJSONObject(i);

                    String itemName=jsonObject.getString("itemName");
                    String itemTitle=jsonObject.getString("itemTitle");
                    String itemTips=jsonObject.getString("itemTips");
                    String itemValue=jsonObject.getString("itemValue");
                    Double itemMaxFee=jsonObject.getDouble("itemMaxFee");
                    String titleKeyword = "";
                    if(jsonObject.has("titleKeyword")){
                        titleKeyword=jsonObject.getString("titleKeyword");
                    }

                    itemName = itemName == null ? "" : itemName;
                    if(itemName.equals("firstVisitPrice")){
                        itemValue = itemValue == null ? "" : itemValue;
                        firstVisitPrice = itemValue;
                        oriFirstPrice = itemValue;
                        etFirstPrice.setText(itemValue);
                        firstMaxFee = itemMaxFee;
                        if(itemMaxFee != null && itemMaxFee > 0){
                            // The hint shows the truncated bound: itemMaxFee 99.5 gives "0-99". A
                            // bound of 0 or below leaves the hint unchanged but is still stored.
                            etFirstPrice.setHint("0-" + firstMaxFee.intValue());
                        }
                    }else if(itemName.equals("returnVisitPrice")){
                        itemValue = itemValue == null ? "" : itemValue;
                        returnVisitPrice = itemValue;
                        oriReturnPrice = firstVisitPrice;
                        etReturnPrice.setText(itemValue);
                        returnMaxFee = itemMaxFee;
                        if(itemMaxFee != null && itemMaxFee > 0){
                            etReturnPrice.setHint("0-" + returnMaxFee.intValue());
                        }
                    }else if(itemName.equals("chatTimes")){
                        tvChatTimesTips.setText(itemTips == null ? "" : itemTips);
                        itemValue = itemValue == null ? "" : itemValue;
                        chatTimes = itemValue;
                        etChatTimes.setText(itemValue);
                        // For this item, itemMaxFee carries the minimum message count that
                        // updatePrice enforces.
                        minChatTimes = itemMaxFee.intValue();
                    } else if ("monthlyPrice".equals(itemName)) {
                        // Colours the keyword inside the title. With title "Monthly plan" and
                        // keyword "plan", indexOf gives 8 and the span covers 8 to 12. A keyword
                        // absent from the title leaves it uncoloured.
                        if(!UtilString.isBlank(titleKeyword)){
                            SpannableString sp = new SpannableString(itemTitle);
                            int ii =  itemTitle.indexOf(titleKeyword);
                            if(ii >= 0){
                                int ee = ii+titleKeyword.length();
                                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#3789E8"));
                                sp.setSpan(span, ii, ee, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                            }
                            monthlyTV.setText(sp);
                        }else{
                            monthlyTV.setText(itemTitle == null ? "" : itemTitle);
                        }
                        itemValue = itemValue == null ? "" : itemValue;
                        monthlyPrice = itemValue;
                        monthlyET.setText(itemValue);
                    } else if ("quarterlyPrice".equals(itemName)) {
                        // Same keyword highlighting as the monthly item, applied to the quarterly
                        // title.
                        if(!UtilString.isBlank(titleKeyword)){
                            SpannableString sp = new SpannableString(itemTitle);
                            int ii =  itemTitle.indexOf(titleKeyword);
                            if(ii >= 0){
                                int ee = ii+titleKeyword.length();
                                ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#3789E8"));
                                sp.setSpan(span, ii, ee, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                            }
                            quarterlyTV.setText(sp);
                        }else{
                            quarterlyTV.setText(itemTitle == null ? "" : itemTitle);
                        }
                        itemValue = itemValue == null ? "" : itemValue;
                        quarterlyPrice = itemValue;
                        quarterlyET.setText(itemValue);
                    } else if ("yearlyPrice".equals(itemName)) {
                        // Same keyword highlighting again, for the yearly title.
                        if(!UtilString.isBlank(titleKeyword)){
                            SpannableString sp = new SpannableString(itemTitle);
                            int ii =  itemTitle.indexOf(titleKeyword);
                            if(ii >= 0){
                                int ee = ii+titleKeyword.length();
                               ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#3789E8"));
                                sp.setSpan(span, ii, ee, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                            }
                            yearlyTV.setText(sp);
                        }else{
                            yearlyTV.setText(itemTitle == null ? "" : itemTitle);
                        }
                        itemValue = itemValue == null ? "" : itemValue;
                        yearlyPrice = itemValue;
                        yearlyET.setText(itemValue);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the tips and caches the same JSON under the account's tips key for the next onCreate.
     */
    private void updateConsultTips(Message msg){
        String tips = msg.getData().getString("tips");
        initConsultTipsView(tips);
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("consultTipsPre_"+ doctorAccountNo, tips);
        editor.commit();
    }

    /**
     * Rebuilds the adapter's list in place. It clears the list, then adds one "说明：" group header
     * followed by one row per tip, each with an optional keyword. An empty array leaves the list
     * empty with no header. The list height is recomputed afterwards.
     */
    private void initConsultTipsView(String tips){
        if(Util.isEmpty(tips)){
            return;
        }
        try {
            // The list is cleared before parsing, so a JSON error can leave it empty or partly
            // filled, and the adapter is not notified.
            expressList.clear();
            JSONArray jsonArray = new JSONArray(tips);

            if(jsonArray.length() > 0){
                ExpressInfo group = new ExpressInfo();
                group.setContent("说明：");
                group.setGroup(true);
                expressList.add(group);
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject jsonObject=jsonArray.getJSONObject(i);

                    String title=jsonObject.getString("title");
                    String keyword = "";
                    if(jsonObject.has("keyword")){
                        keyword=jsonObject.getString("keyword");
                    }
                    ExpressInfo express = new ExpressInfo();
                    express.setContent(title == null ? "" : title);
                    express.setGroup(false);
                    express.setKeyword(keyword);
                    expressList.add(express);
                }
            }
            adapter.notifyDataSetChanged();
            resetListViewLayout();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The item name and value are not used. Each code-2 message only re-saves answerPrice and
     * inquiryFee.
     */
    private void updateSetting(String itemName ,Double itemValue){
        saveSettingToLocal();
    }
    private void saveSettingToLocal(){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("answerPrice_"+doctorAccountNo, answerPrice);
        editor.putString("inquiryFee_"+doctorAccountNo, inquiryFee);
        editor.commit();
    }

    /**
     * Only an activity started with fromActivity "chat" finishes here, with RESULT_OK and an empty
     * intent. From any other caller it stays open.
     */
    private void backToChatWindow(){
        if(!TextUtils.isEmpty(fromPage) && fromPage.equals("chat")){
            Intent intent = new Intent();
            ConsultSetingActivity.this.setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Dismisses any dialog still showing, so no window outlives the activity.
     */
    @Override
    protected void onDestroy() {
        if(existDialog != null){
            existDialog.dismiss();
        }
        if(tipDialog != null){
            tipDialog.dismiss();
        }
        if(forceDialog != null){
            forceDialog.dismiss();
        }
        super.onDestroy();
    }


    /**
     * Sets the list's height to the sum of its rows, so every tip row shows at full height. Rows
     * are measured unconstrained from KITKAT on; older versions assume 430 px per row. Example:
     * three 120 px rows give 360 + 150 = 510 px.
     */
    private void resetListViewLayout() {
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // adapter.getCount()返回数据项的数目
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View listItem = adapter.getView(i, null, rewardsLV);
                if(listItem == null){
                    continue;
                }
                // 计算子项View 的宽高
                listItem.measure(0, 0);
                // 统计所有子项的总高度
                totalHeight += listItem.getMeasuredHeight();
            } else {
                totalHeight += 430;
            }
        }

        ViewGroup.LayoutParams params = rewardsLV.getLayoutParams();
        // A fixed 150 px of extra space is added on top of the row total.
        totalHeight += 30 * 5;
        params.height = totalHeight ;
        // Only the top margin is converted from 10 dp; the left, right and bottom margins are raw
        // 10 px.
        int margin = ScreenUtil.dip2px(context, 10);
        ((ViewGroup.MarginLayoutParams) params).setMargins(10, margin, 10, 10);
        rewardsLV.setLayoutParams(params);
    }
}
