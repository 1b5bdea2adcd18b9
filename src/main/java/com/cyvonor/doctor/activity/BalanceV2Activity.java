/*
 * Shows a doctor's withdrawable balance and pre-tax income, lets the user mask or reveal them, and
 * opens the withdraw, statement and tax-guide screens. onCreate reads the login name, the masking
 * choice and the cached doctor JSON from the "data" preferences, then starts a background balance
 * request. It then either asks for the withdraw password (request 6) or offers to set one (request
 * 3). GetBalanceThread passes the server reply through MyHandler to updateBalanceInfo on the main
 * thread, which fills the fields and the tips list. gotoWithdraw later copies those fields into
 * the WithdrawActivity intent, and hideBalance together with viewAvail decides whether amounts
 * show as "***".
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelectV3;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceV2Activity extends BaseActivity implements View.OnClickListener {

    @ViewInject(id= R.id.tv_avail_balance)
    private TextView availBalanceTV;//可提现账户

    @ViewInject(id = R.id.tv_pre_tax_income)
    private TextView preTaxIncomeTV;//【税后】个税申报前收入

    @ViewInject(id = R.id.rl_hidebalance)
    private ImageView hideBalanceRL;//隐藏余额

    @ViewInject(id = R.id.rl_showhide,click = "click")
    private RelativeLayout showhideRL;//显示隐藏余额

    @ViewInject(id = R.id.rl_to_withdraw,click = "click")
    private RelativeLayout toWithdrawRL;//去提现

    @ViewInject(id = R.id.detail_tv,click = "click")
    private RelativeLayout detailTv;//账户明细

    @ViewInject(id = R.id.toback,click = "click")
    private ImageView backIV;

    @ViewInject(id = R.id.tv_eye_tips)
    private TextView eyeTipsTV;

    @ViewInject(id = R.id.tv_withdraw)
    private TextView withdrawTV;

    @ViewInject(id = R.id.tv_tixian)
    private TextView tiXianTv;

    @ViewInject(id = R.id.detail_rl,click = "click")
    private RelativeLayout detailRL;

    @ViewInject(id = R.id.tv_submit,click = "click")
    private TextView submitTV;

    @ViewInject(id = R.id.rl_title,click = "click")
    private RelativeLayout titleRL;

    @ViewInject(id = R.id.rl_tax_tips,click = "click")
    private RelativeLayout taxTipsRL;

    @ViewInject(id = R.id.btn_ll,click = "click")
    private RelativeLayout WithdrawLL;

    /**
     * Raw JSON text of the "bankAccounts" value, handed unchanged to WithdrawActivity; it keeps
     * its last value when a reply lacks the key.
     */
    private String bankAccountsString = "";
    private String withdrawDaysTip = "";
    private String availBalance;
    /**
     * The whole ACK reply, kept so the withdraw screen can read totals that this screen does not
     * parse.
     */
    private String withdrawInfoStr;
    private String preTaxIncome;//【税后】个税申报前收入
    private boolean availWithdraw = false;// 能否提现
    private String accountNo;
    private String withdrawTip;// 提现问题
    private SharedPreferences sp;
    /**
     * Starts from the "isWenxinBinded" preference and is replaced by the server's "weixinBinded"
     * when a reply carries it.
     */
    private int weixinBinded = 0;
    private int aliBinded = 0;
    private String aliAvatar;
    private String aliNickName;
    private Context context;
    /**
     * 1 means a withdraw password exists. It comes from the cached Doctor's withdrawPassword, with
     * null read as 0, and becomes 1 after a successful setup on request 3.
     */
    private Integer settedWithdrawPass = 0;// 是否设置提现密码
    /**
     * -1 until a reply arrives, then null when the reply lacks "salaryContractSign"; gotoTaxTips
     * treats null and negative values alike.
     */
    private Integer salaryContractSign = -1;
    private String salaryContractSignTips;
    private Integer salaryContractAvail = 0;
    /**
     * Reset to null whenever a reply lacks "weixinPriceLimit", so an old limit is not carried
     * forward.
     */
    private Integer weixinPriceLimit = null;
    private DialogSelectV3 dialogSelectV3;
    private String wxUserId;
    private String wxNickname = "";// 微信昵称
    private String withdrawWay = "";// 提现方式
    private MyHandler handler;
    private ListView rewardsLV;
    private TipsAdapter adapter;
    /**
     * The same list instance backs TipsAdapter, so updateBalanceInfo refills it in place and then
     * calls notifyDataSetChanged.
     */
    private List<ExpressInfo> expressList = new ArrayList<>();
    /**
     * Persisted under "hideBalance"; true renders both amounts as "***".
     */
    private boolean hideBalance = true;//余额是否隐藏
    /**
     * Cleared while the entry password is still required; while false, the show/hide toggle can
     * only mask and never reveal.
     */
    private boolean viewAvail = true;//展示可提现账户金额
    private String alipayAvail;//支付宝可提现钱包额度
    private String weixinAvail;// 微信可提现钱包额度
    /**
     * Optional intent extra: "WithdrawDetail" or "BalanceDetail" opens that screen once access is
     * granted; any other value is ignored.
     */
    private String nextStep = "";//下一步需要跳转的页面

    @Override
    protected void onCreate(Bundle savedInstanceState) {// 创建方法
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this);
        setContentView(R.layout.activity_balance_v2);
        context = this;
        // The handler must exist before any GetBalanceThread starts, because the thread posts its
        // result to it.
        handler = new MyHandler(this);
        // The adapter gets expressList itself, not a copy, so later in-place refills show after a
        // notify.
        adapter = new TipsAdapter(context, expressList);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);
        sp = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sp.getString("loginname", "");
        hideBalance = sp.getBoolean("hideBalance",true);
        weixinBinded = sp.getInt("isWenxinBinded", 0);
        nextStep = getIntent().getStringExtra("nextStep");
        //判断是否设置了支付密码
        String doctorStr = sp.getString("doctor" + accountNo, "");
        // An empty cache leaves settedWithdrawPass at 0, which takes the reminder branch below.
        if(!doctorStr.equals("")){
            Gson gson = new Gson();
            try {
                Doctor doctorsInfo = gson.fromJson(doctorStr, Doctor.class);
                settedWithdrawPass = doctorsInfo.getWithdrawPassword();
                // A cached Doctor without withdrawPassword counts as "no password set".
                if(null == settedWithdrawPass){
                    settedWithdrawPass = 0;
                }
            }catch (JsonSyntaxException sx){
                sx.printStackTrace();
            }
        }
        // The request starts before the password check, but its reply only fills fields; the
        // amounts stay masked while hideBalance is true.
        new GetBalanceThread().start();//发请求，拉取数据
        // With a password set, the screen starts masked and locked, and
        // BottomPasswordInputActivity must return "optSuccess" = "Y" on request 6, or
        // onActivityResult closes this screen.
        if (settedWithdrawPass == 1){
            hideBalance = true;
            toHideBalance();
            //进入页面需要输入支付密码
            viewAvail = false;
            Intent intent = new Intent();
            intent.setClass(context, BottomPasswordInputActivity.class);
            startActivityForResult(intent, 6);
        } else {
            //本地提醒设置提现支付密码
            toHideBalance();
            // The reminder dialog appears only while this per-account key is blank; "暂不设置" stores
            // "N" so it is not shown again, and "设置密码" opens BottomPinInputActivity on request 3.
            String remindSetPass = sp.getString("remind_set_withdraw_password_"+accountNo,"");
            if(UtilString.isBlank(remindSetPass)){
                dialogSelectV3 = new DialogSelectV3(this, "查看收益设置密码，更好保护个人隐私", "查看收益加密", "设置密码", "暂不设置", -1, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.rl_cancel:
                                sp.edit().putString("remind_set_withdraw_password_"+accountNo,"N").commit();
                                dialogSelectV3.dismiss();
                                break;
                            case R.id.rl_confirm:
                                dialogSelectV3.dismiss();
                                Intent intent_set_pass = new Intent();
                                intent_set_pass .setClass(context, BottomPinInputActivity.class);
                                startActivityForResult(intent_set_pass,3);
                                break;
                            default:
                                break;
                        }
                    }
                });
                dialogSelectV3.show();
            }else{
                // nextStep is followed here only when the reminder dialog is not shown; when it is
                // shown, nothing in this branch acts on nextStep.
                if(!UtilString.isBlank(nextStep)){
                    if (nextStep.equals("WithdrawDetail")){
                        Intent intent = new Intent();
                        intent.setClass(context, WithdrawDetailActivity.class);
                        startActivity(intent);
                    } else if (nextStep.equals("BalanceDetail")){
                        gotoBalanceDetail();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume makes balances current after returning from other screens.
        new GetBalanceThread().start();// 发请求取数据
    }

    /**
     * Runs on the main thread through MyHandler. An empty reply or one without "errorCode" is
     * ignored silently, and a code other than "ACK" only shows the reply's "message" in a toast.
     */
    private void updateBalanceInfo(String resultStr) {
        if (TextUtils.isEmpty(resultStr)) {
            return;
        }
        Log.e("resultStr", resultStr);
        try {
            JSONObject responseObj = new JSONObject(resultStr);
            if (!responseObj.has("errorCode")) {
                return;
            }
            String code = responseObj.getString("errorCode");
            if (!"ACK".equals(code)) {
                String errorMsg = responseObj.getString("message");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored only after the ACK check, so a failed reply never replaces the last good one.
            withdrawInfoStr =  resultStr;
            availBalance = responseObj.getString("accountBalance");
            // The string is parsed as a double before formatting; a JSONException from a missing
            // key is caught below and stops the rest of the update.
            availBalance = NumberUtils.format3(Double.valueOf(availBalance));
            preTaxIncome = responseObj.getString("preTaxIncome");//[税后]个税申报前收入
            preTaxIncome = NumberUtils.format3(Double.valueOf(preTaxIncome));
            // Re-renders at once so the new values appear unless masking is on.
            toHideBalance();//设置是否隐藏余额
            if (responseObj.has("bankAccounts")) {
                bankAccountsString = responseObj.getString("bankAccounts");
            }
            if (responseObj.has("availWithdraw")) {
                availWithdraw = responseObj.getBoolean("availWithdraw");
            }
            // withdrawTip and withdrawDaysTip are reset to "" for each reply, while the other
            // optional fields below keep their old values when their key is absent.
            withdrawTip = "";
            if (responseObj.has("withdrawTip")) {
                withdrawTip = responseObj.getString("withdrawTip");
            }
            withdrawDaysTip = "";
            if (responseObj.has("withdrawDaysTip")) {
                withdrawDaysTip = responseObj.getString("withdrawDaysTip");
            }
            if (responseObj.has("weixinBinded")){
                weixinBinded = NumberUtils.intFromString(responseObj.getString("weixinBinded"));
            }
            if (responseObj.has("withdrawWay")){
                withdrawWay = responseObj.getString("withdrawWay");
            }
            if (responseObj.has("wxNickname")){
                wxNickname = responseObj.getString("wxNickname");
            }
            if (responseObj.has("salaryContractSign")) {
                salaryContractSign = NumberUtils.parseToInteger(responseObj
                        .getString("salaryContractSign"));
            } else {
                salaryContractSign = null;
            }
            if (responseObj.has("salaryContractSignTips")) {
                salaryContractSignTips =  responseObj.getString("salaryContractSignTips");
            }
            if (responseObj.has("salaryContractAvail")) {
                salaryContractAvail = responseObj.getInt("salaryContractAvail");
            }
            if (responseObj.has("weixinPriceLimit")) {
                weixinPriceLimit = NumberUtils.parseToInteger(responseObj.getString("weixinPriceLimit"));
            } else {
                weixinPriceLimit = null;
            }
            if (responseObj.has("weixinAvail")) {
                weixinAvail = responseObj.getString("weixinAvail");
            }
            if (responseObj.has("alipayAvail")) {
                alipayAvail = responseObj.getString("alipayAvail");
            }
            if (responseObj.has("aliBinded")){
                aliBinded = NumberUtils.intFromString(responseObj.getString("aliBinded"));
            }
            if (responseObj.has("aliNickName")){
                aliNickName = responseObj.getString("aliNickName");
            }
            if (responseObj.has("aliAvatar")){
                aliAvatar = responseObj.getString("aliAvatar");
            }
            //ruleTips
            expressList.clear();
            if (responseObj.has("accountExplains")){
                JSONArray rulesDescArray = responseObj.getJSONArray("accountExplains");
                if(rulesDescArray != null && rulesDescArray.length() > 0) {
                    ExpressInfo rewardGroup = new ExpressInfo();
                    rewardGroup.setContent("账户说明");
                    rewardGroup.setGroup(true);
                    expressList.add(rewardGroup);
                    for (int i = 0; i < rulesDescArray.length(); i++){
                        JSONObject dynamicInfo = rulesDescArray.getJSONObject(i);
                        // getString throws JSONException when an item has no "title", which ends
                        // parsing at the catch below.
                        String title = dynamicInfo.getString("title");
                        String keyword = "";
                        if (dynamicInfo.has("keyword")){
                            keyword = dynamicInfo.getString("keyword");
                        }
                        ExpressInfo tipsInfo = new ExpressInfo();
                        if (title == null){
                            title = "";
                        }
                        tipsInfo.setContent(title);
                        tipsInfo.setGroup(false);
                        tipsInfo.setKeyword(keyword);
                        expressList.add(tipsInfo);
                    }
                }
            }

            if (responseObj.has("ruleTips")){
                JSONArray rulesDescArray = responseObj.getJSONArray("ruleTips");
                if(rulesDescArray != null && rulesDescArray.length() > 0) {
                    ExpressInfo rewardGroup = new ExpressInfo();
                    rewardGroup.setContent("温馨提示");
                    rewardGroup.setGroup(true);
                    expressList.add(rewardGroup);
                    for (int i = 0; i < rulesDescArray.length(); i++){
                        JSONObject dynamicInfo = rulesDescArray.getJSONObject(i);
                        String title = dynamicInfo.getString("title");
                        String keyword = "";
                        if (dynamicInfo.has("keyword")){
                            keyword = dynamicInfo.getString("keyword");
                        }
                        ExpressInfo tipsInfo = new ExpressInfo();
                        if (title == null){
                            title = "";
                        }
                        tipsInfo.setContent(title);
                        tipsInfo.setGroup(false);
                        tipsInfo.setKeyword(keyword);
                        expressList.add(tipsInfo);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //处理隐藏金额
    private void toHideBalance(){
        // Unmasked, it shows the formatted amounts, or "0.00" before the first reply fills them,
        // with an open-eye icon. Masked, both amounts show "***" with a closed-eye icon.
        if (!hideBalance ){//显示
            availBalanceTV.setText((availBalance != null) ? ("" + availBalance) : "0.00");
            preTaxIncomeTV.setText((preTaxIncome != null) ? ("" + preTaxIncome) : "0.00");
            hideBalanceRL.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_eye_open_balck2x));
        }else{//隐藏
            availBalanceTV.setText("***");
            preTaxIncomeTV.setText("***");
            hideBalanceRL.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_eye_close_black2x));
        }
    }

    // 请求工作,根据COde判断请求结果
    private class GetBalanceThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // The synchronous POST runs off the main thread with the login name and the fixed
                // type "doctor". A reply goes back as what 1 under "resultJsonStr", and any
                // exception as what 2 with a fixed network-error text.
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", accountNo);
                map.put("fromAccountType", "doctor");
                String resultJsonStr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://m.doctor-app.example/gateway/getDoctorAccountBalanceV2.action", map);
                Log.d("请求返回", resultJsonStr);
                android.os.Message message = handler.obtainMessage(1);
                Bundle resultData = message.getData();
                resultData.putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(message);// 请求返回数据后发送消息
            } catch (Exception e) {
                e.printStackTrace();
                android.os.Message message = handler.obtainMessage(2);
                Bundle resultData = message.getData();
                resultData.putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);// 请求返回数据后发送消息
            }
        }
    }

    // 网络请求数据显示:获取数据的不同状态
    static class MyHandler extends Handler {
        /**
         * A weak reference lets a finished activity be collected while messages are still queued.
         */
        WeakReference<BalanceV2Activity> mActivity;

        MyHandler(BalanceV2Activity activity) {
            mActivity = new WeakReference<BalanceV2Activity>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {

            // Messages that arrive after the activity is collected are dropped.
            BalanceV2Activity theActivity = mActivity.get();
            if (theActivity == null) {
                return; // Activity might be destroyed before execution
            }
            switch (msg.what) {// 根据typeCode判断请求结果
                case 1:
                    theActivity.updateBalanceInfo(msg.getData().getString(
                            "resultJsonStr"));
                    break;
                case 2:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //同步请求数据（额度等）
        if (resultCode == RESULT_OK){
            // Request 1 returns from WithdrawActivity and refetches, 2 opens the withdraw screen,
            // 3 returns from password setup, and 6 returns from the entry password check; 4 and 5
            // do nothing.
            if(requestCode == 1){//刷新额度
                new GetBalanceThread().start();// 发请求取数据
            } else if (requestCode == 2){//跳转到提现界面
                gotoWithdraw();
            } else if (requestCode == 3){//设置支付密码
                String optSuccess = data.getStringExtra("optSuccess");
                if (optSuccess != null && optSuccess.equals("Y")){
                    // After setup, amounts may be revealed again. The doctor JSON is refetched so
                    // the next onCreate sees withdrawPassword set.
                    settedWithdrawPass = 1;
                    viewAvail = true;
                    new loadDoctorInfoThread().start();//发请求拉取并存储
                }
            } else if (requestCode == 4){//查看额度密码

            } else if (requestCode == 5){//修改支付密码

            } else if (requestCode == 6){//进入需要密码
                String optSuccess = data.getStringExtra("optSuccess");
                if (optSuccess != null && optSuccess.equals("Y")){
                    viewAvail = true;
                    // The same nextStep forwarding as in onCreate, run only once the password is
                    // accepted.
                    if(!UtilString.isBlank(nextStep)){
                        if (nextStep.equals("WithdrawDetail")){
                            Intent intent = new Intent();
                            intent.setClass(context, WithdrawDetailActivity.class);
                            startActivity(intent);
                        } else if (nextStep.equals("BalanceDetail")){
                            gotoBalanceDetail();
                        }
                    }
                }else {
                    // Any answer other than "Y" closes the screen, so the balance stays
                    // inaccessible.
                    finish();
                }
            }
        } else if (requestCode == 6){//取消输入密码
            // Cancelling the entry password also closes the screen; other cancelled requests are
            // ignored.
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    public void click(View v) {
        Intent intent = new Intent();
        switch(v.getId()){
            case R.id.toback://返回上一级页面
                finish();
                break;
            case R.id.rl_tax_tips://个税申报指引
                gotoTaxTips();
                break;
            case R.id.rl_to_withdraw://提现
                gotoWithdraw();
                break;
            case R.id.detail_tv://收益对账单
                gotoBalanceDetail();
                break;
            case R.id.rl_showhide://显示或隐藏金额
                // Reveal happens only when the amounts are currently masked and viewAvail allows
                // it; every other case masks. Example: hideBalance true with viewAvail false stays
                // true.
                if(hideBalance && viewAvail){
                    hideBalance = false;
                }else{
                    hideBalance = true;
                }
                // The stored choice is reused on the next open, except that onCreate forces
                // masking when a password is set.
                sp.edit().putBoolean("hideBalance",hideBalance).commit();
                toHideBalance();
                break;
        }
    }
    private void gotoWithdraw(){
        Intent intent = new Intent();
        intent.setClass(this, WithdrawActivity.class);
        intent.putExtra("bankAccounts", bankAccountsString);
        intent.putExtra("balance", availBalance + "");
        intent.putExtra("withdrawDaysTip", withdrawDaysTip);
        intent.putExtra("weixinBinded",weixinBinded);
        // Null strings are turned into "" before being sent to the withdraw screen.
        String withdrawWayStr = withdrawWay != null ? withdrawWay: "";
        intent.putExtra("withdrawWay",withdrawWayStr);
        String wxName = wxNickname != null ? wxNickname : "";
        intent.putExtra("wxNickname",wxName);
        String aliName = aliNickName != null ? aliNickName : "";
        intent.putExtra("aliNickName",aliName);
        intent.putExtra("aliBinded",aliBinded);
        intent.putExtra("withdrawInfoStr", withdrawInfoStr);//将总额度等信息传过去
        // The Integer fields are put as Serializable extras, so a null value stays null for the
        // receiver.
        intent.putExtra("weixinPriceLimit", weixinPriceLimit);//能够提今的微信最大额度
        intent.putExtra("withdrawType","salaryContract");//提现类型
        intent.putExtra("salaryContractAvail", salaryContractAvail);//年终合同可提现金额
        intent.putExtra("salaryContractSign", salaryContractSign);//是否有签署年终合同
        intent.putExtra("salaryContractSignTips",salaryContractSignTips);//签订合同提示语
        // Request 1 makes onActivityResult refetch the balance after a withdrawal.
        startActivityForResult(intent, 1);
    }

    private void gotoBalanceDetail(){
        Intent intent = new Intent();
        intent.setClass(this, BalanceDetailActivity.class);
        startActivity(intent);
    }

    private void gotoTaxTips(){
        // showBtn is 0 only for a non-null, non-negative salaryContractSign; for example -1 or
        // null gives 1 and 0 gives 0.
        int showBtLimitNo = (salaryContractSign != null && salaryContractSign >= 0) ? 0:1;//是否隐藏按钮
        Intent intent = new Intent();
        intent.setClass(this, SalaryTaxIntroActivity.class);
        intent.putExtra("showBtn",showBtLimitNo);
        startActivity(intent);
    }


    @Override
    protected void onDestroy() {
        // Dismissing the reminder dialog here keeps it from outliving the activity's window.
        if(dialogSelectV3 != null){
            dialogSelectV3.dismiss();
        }
        super.onDestroy();
    }

    private class loadDoctorInfoThread extends Thread {
        @Override
        public void run() {
            try {
                // The raw reply is stored under "doctor" + accountNo only when its errorCode is
                // "ACK"; onCreate parses that same key for withdrawPassword, and failures are only
                // logged.
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", accountNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getDoctorInfoV3.action",map);
                if (result != null && result.length() > 0) {
                    Log.e("提交处方返回值",result);
                    JSONObject responseObj = new JSONObject(result);
                    String errorCode = responseObj.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        sp.edit().putString("doctor" + accountNo, result).commit();// 存入缓存
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * 奖励规则数据适配器
     *
     */
    private class RewardAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<ExpressInfo> mList;
        private Context context;

        RewardAdapter(Context context, List<ExpressInfo> mList) {
            this.inflater = LayoutInflater.from(context);
            this.mList = mList;
            this.context = context;
        }

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
        }

        @Override
        public ExpressInfo getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Each row is inflated afresh from a header or description layout, depending on isGroup,
         * without reusing convertView. The dot is hidden when the row text is null or empty.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExpressInfo expressInfo = mList.get(position);
            View view;
            if (expressInfo.isGroup()) {
                view = inflater.inflate(R.layout.adapter_reward_title, null);
            } else {
                view = inflater.inflate(R.layout.adapter_reward_desc, null);
            }
            TextView name = view.findViewById(R.id.name);
            View dotView = view.findViewById(R.id.dot_view);
            String rewardItem = expressInfo.getContent();
            name.setText(rewardItem);
            if (rewardItem == null || rewardItem.equals("")){
                dotView.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
