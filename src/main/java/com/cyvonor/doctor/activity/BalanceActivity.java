/*
 * Shows the logged-in doctor's account balance and total income, which are masked or shown by a
 * stored toggle, and lists reward rules and withdraw tips under them. onCreate reads the login
 * account, the hide flag and a cached doctor record from the "data" preferences. If that record
 * has a withdraw password flag of 1, it masks the figures and opens a password check under request
 * 6. Otherwise it offers once per account to set a password, or forwards to the screen named by
 * the "nextStep" extra. GetBalanceThread fetches the balance off the main thread and hands the
 * reply to MyHandler, which calls updateBalanceInfo on the main thread to fill the fields and the
 * adapter's list. onActivityResult dispatches on request codes 1, 2, 3 and 6.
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

import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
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

/**
 * The fields annotated with click = "click" name the click method below as their tap handler, so
 * their taps go there and not to onClick.
 */
public class BalanceActivity extends BaseActivity implements View.OnClickListener {
    //hideBalance: 是否隐藏余额，使用SharedPreference记录
    @ViewInject(id = R.id.tv_total_income)
    private TextView totalIncomeTV;
    @ViewInject(id = R.id.balance_tv)
    private TextView balanceTV;
    @ViewInject(id = R.id.tv_eye_tips)
    private TextView eyeTipsTV;
    @ViewInject(click = "click", id = R.id.btn_ll)
    private RelativeLayout WithdrawLL;
    @ViewInject(click = "click", id = R.id.rl_consult_tip)
    private RelativeLayout taxTipsRL;
    @ViewInject(click = "click", id = R.id.detail_rl)
    private RelativeLayout detailRL;
    @ViewInject(click = "click", id = R.id.detail_tv)
    private RelativeLayout detailTv;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(id = R.id.rl_hidebalance)
    private ImageView hideBalanceRL;
    @ViewInject(click = "click", id = R.id.rl_showhide)
    private RelativeLayout showhideRL;
    @ViewInject(click = "click", id = R.id.rl_title)
    private RelativeLayout titleRL;
    @ViewInject(click = "click", id = R.id.tv_submit)
    private TextView submitTV;
    @ViewInject(id = R.id.tv_tixian)
    private TextView tiXianTv;
    private RewardAdapter adapter;
    private ListView rewardsLV;
    private Context context;
    /**
     * These two start as empty strings, so gotoWithdraw passes "" rather than null if no balance
     * reply has arrived yet.
     */
    private String accountNo, bankAccountsString = "", withdrawDaysTip = "";
    private MyHandler handler;
	/**
	 * balance and totalIncome stay null until a reply with errorCode "ACK" is parsed, and
	 * toHideBalance shows them only when hideBalance is false.
	 */
	private String balance;
    private String totalIncome;
    private String withdrawTip;
    private boolean availWithdraw = false;
    private SharedPreferences sp;
    /**
     * Starts from the stored "isWenxinBinded" value and is replaced by the server's "weixinBinded"
     * whenever a reply carries it.
     */
    private int weixinBinded = 0;
    /**
     * Boxed so that a missing value in the cached doctor record can be seen and replaced by 0,
     * which keeps the unboxing in settedWithdrawPass==1 from failing; 1 means viewing needs the
     * password.
     */
    private Integer settedWithdrawPass = 0;
    private DialogSelectV3 dialogSelectV3;
    private String wxNickname = "";
    private String withdrawWay = "";
    /**
     * The adapter holds this same list object, and updateBalanceInfo clears and refills it in
     * place, so reassigning the field would disconnect the list from the screen.
     */
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
    private boolean hideBalance = true;//默认开始时隐藏余额
    private boolean viewAvail = true;
    private String nextStep = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this);
        setContentView(R.layout.activity_balance);
        context = this;
        handler = new MyHandler(this);
		adapter = new RewardAdapter(context,expressList);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);
        sp = getSharedPreferences("data", MODE_PRIVATE);
        accountNo = sp.getString("loginname", "");//登录账号，进来就是默认的一条
        hideBalance = sp.getBoolean("hideBalance",true);
        weixinBinded = sp.getInt("isWenxinBinded",0);
        // May be null when the extra is absent; it is only compared after the isBlank check.
        nextStep = getIntent().getStringExtra("nextStep");
        
        // The doctor record is cached per account under "doctor" plus the login name. A missing
        // record, or one that fails to parse, leaves settedWithdrawPass at 0, so no password is
        // asked.
        String doctorStr = sp.getString("doctor"+accountNo, "");
        if(!doctorStr.equals("")){
            Doctor tempDoctor;
            Gson gson = new Gson();
            try {
                tempDoctor = gson.fromJson(doctorStr, Doctor.class);
                settedWithdrawPass = tempDoctor.getWithdrawPassword();
                if(settedWithdrawPass==null){settedWithdrawPass = 0;}
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        if(accountNo!=null){
            // onResume starts the same thread, so a fresh open sends two balance requests. Each
            // reply clears the list before refilling it, so rows are not doubled.
            new GetBalanceThread().start();
        }

        // With a password set, the figures are masked whatever the stored toggle says, and the
        // result of request 6 decides whether this screen stays open.
        if(settedWithdrawPass==1){
            //开始时隐藏余额信息
            hideBalance = true;
            toHideBalance();
            viewAvail = false;
            //弹出密码输入界面进行验证
            Intent intent = new Intent();
            intent.setClass(context, BottomPasswordInputActivity.class);
            startActivityForResult(intent, 6);
        }else{
            // Without a password, the stored toggle alone decides masking. balance is still null
            // at this point, so only the mask or an empty value can appear.
            toHideBalance();
            //进行提示是否需要加密
            String hadRemindWithdrawPass = sp.getString("remind_set_withdraw_password_"+accountNo, "");
            if(UtilString.isBlank(hadRemindWithdrawPass)) {
                dialogSelectV3 = new DialogSelectV3(context, "查看收益设置密码，更好保护个人隐私", "查看收益加密", "设置密码", "暂不设置", -1, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()){
                            case R.id.rl_cancel://取消，不设置密码
                                sp.edit().putString("remind_set_withdraw_password_"+accountNo, "N").commit();
                                dialogSelectV3.dismiss();
                                break;
                            case R.id.rl_confirm://进行密码设置
                                dialogSelectV3.dismiss();
                                Intent intent = new Intent();
                                intent.setClass(context,BottomPinInputActivity.class);
                                // The outcome comes back in onActivityResult as request 3.
                                startActivityForResult(intent, 3);
                                break;
                        }
                    }
                });
                dialogSelectV3.show();
            }else {
                // nextStep is followed here only when the reminder was already answered, so a
                // visit that shows the dialog does not forward.
                if(!UtilString.isBlank(nextStep)){
                    if(nextStep.equals("WithdrawDetail")){
                        Intent intent = new Intent();
                        intent.setClass(context,WithdrawDetailActivity.class);
                        startActivity(intent);
                    }else if(nextStep.equals("BalanceDetail")){
                        gotoBalanceDetail();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(accountNo!=null){
            new GetBalanceThread().start();
        }
    }

    /**
     * Runs the synchronous post off the main thread. The reply goes to the handler as message 1
     * under "resultJsonStr", and any exception becomes message 2 carrying a toast text.
     */
    private class GetBalanceThread extends Thread{
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("doctorAccountNo", accountNo);
                String synPost = WebRequestUtils.getInstance(getApplicationContext()).
                        synPost("https://m.doctorapp.example/gateway/getDoctorAccountBalance.action", postParams);
                Log.d("请求返回",synPost);
                Message msg_msg = handler.obtainMessage(1);
                msg_msg.getData().putString("resultJsonStr", synPost);
                handler.sendMessage(msg_msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg_msg = handler.obtainMessage(2);
                msg_msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg_msg);
            }
        }
    }

    /**
     * Static and holding a weak reference, so a queued message does not keep a closed activity
     * alive; if the activity is gone, the message is dropped. It is built in onCreate on the main
     * thread, so its messages run there.
     */
    static class MyHandler extends Handler {
        WeakReference<BalanceActivity> mActivity;

        MyHandler( BalanceActivity activity) {
            mActivity = new WeakReference<BalanceActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BalanceActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what){
                case 1:
                    activity.updateBalanceInfo( msg.getData().getString("resultJsonStr"));
                    break;
                case 2:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * An empty reply or one without "errorCode" is ignored. Example:
     * {"errorCode":"ACK","accountBalance":"12.5","totalIncome":"30","withdrawTip":"t"} gives
     * balance "12.5", totalIncome "30.0" and two list rows, the tips header and "t". Any other
     * code toasts "message"; a missing "message" throws JSONException, which is caught.
     */
    private void updateBalanceInfo(String jsonStr) {
        if(!TextUtils.isEmpty(jsonStr)){
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (!jsonObject.has("errorCode")) {
                    return;
                }

                String errCode = jsonObject.getString("errorCode");
                if ("ACK".equals(errCode)) {
                    // Parsing through Double normalises the text, so "12" shows as "12.0". An
                    // empty or non-numeric value throws NumberFormatException, which the catch
                    // below takes like a malformed reply, so the rest of it is not read.
                    balance = (double) Double.valueOf(jsonObject.getString("accountBalance")) + "";
                    totalIncome = (double) Double.valueOf(jsonObject.getString("totalIncome")) + "";
                    // Renders the new values under the current mask without changing the toggle.
                    toHideBalance();

                    // Absent keys leave the bank accounts, availWithdraw, weixinBinded,
                    // withdrawWay and wxNickname from earlier replies. An exception partway keeps
                    // the fields already set and leaves the old list on screen.
                    if(jsonObject.has("bankAccounts")){
                        bankAccountsString = jsonObject.getString("bankAccounts");
                    }
                    if(jsonObject.has("availWithdraw")){
                        availWithdraw = jsonObject.getBoolean("availWithdraw");
                    }
                    // Both tip strings are reset on every successful reply, so a tip from an
                    // earlier reply is not carried over.
                    withdrawTip = "";
                    if(jsonObject.has("withdrawTip")){
                        withdrawTip = jsonObject.getString("withdrawTip");
                    }
                    withdrawDaysTip = "";
                    if(jsonObject.has("withdrawDaysTip")) {
                        withdrawDaysTip = jsonObject.getString("withdrawDaysTip");
                    }
                    if(jsonObject.has("weixinBinded")){
                        weixinBinded = jsonObject.getInt("weixinBinded");
                    }
                    if(jsonObject.has("withdrawWay")){
                        withdrawWay = jsonObject.getString("withdrawWay");
                    }
                    if(jsonObject.has("wxNickname")){
                        wxNickname = jsonObject.getString("wxNickname");
                    }

                    //奖励机制提示
                    expressList.clear();
                    // A reply without "moneyRewards" gives null, and only the withdraw tips are listed.
                    JSONArray rewardArray = jsonObject.optJSONArray("moneyRewards");
                    // Rewards add a header row, one row per entry and then an empty spacer row
                    // whose dot getView hides. Two rewards give four rows, plus the two tip rows
                    // for six in all.
                    if(rewardArray!=null && rewardArray.length()>0){
                        ExpressInfo t1 = new ExpressInfo();
                        t1.setContent("奖励机制：");
                        t1.setGroup(true);
                        expressList.add(t1);
                        for (int i = 0; i < rewardArray.length(); i++) {
                            ExpressInfo t2 = new ExpressInfo();
                            t2.setContent(rewardArray.getString(i));
                            t2.setGroup(false);
                            expressList.add(t2);
                        }

                        ExpressInfo blankObject = new ExpressInfo();
                        blankObject.setContent("");
                        blankObject.setGroup(false);
                        expressList.add(blankObject);
                    }

                    ExpressInfo tempObject0 = new ExpressInfo();
                    tempObject0.setContent("温馨提示");
                    tempObject0.setGroup(true);
                    expressList.add(tempObject0);

                    ExpressInfo tempObject = new ExpressInfo();
                    tempObject.setContent(withdrawTip);
                    tempObject.setGroup(false);
                    expressList.add(tempObject);
                    // Runs on the main thread after the list has been changed in place, as the
                    // adapter needs.
                    adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(this,jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only renders the figures; the hideBalance flag is changed by the caller.
     */
    private void toHideBalance() {
        if(!hideBalance){//如果显示关闭状态则是非隐藏状态
            balanceTV.setText(balance);
            totalIncomeTV.setText(totalIncome);
            eyeTipsTV.setText("显示余额");
            hideBalanceRL.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_eye_open_white3x));
        }else{
            balanceTV.setText("****");
            totalIncomeTV.setText("****");
            eyeTipsTV.setText("隐藏余额");
            hideBalanceRL.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_eye_close_white3x));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == RESULT_OK){
            if(requestCode ==1){//提现成功后回来
                new GetBalanceThread().start();
            }else if(requestCode ==2){//添加账户回来后
                // Reuses the returned intent to open the withdraw screen with the current balance.
                // Its result comes back as request 1, which reloads the balance.
                data.setClass(BalanceActivity.this,WithdrawActivity.class);
                data.putExtra("balance", balance);
                startActivityForResult(data, 1);
            }else if(requestCode ==3){//进行收益加密设置回来的run
                String optSuccess = data.getStringExtra("optSuccess");
                if(optSuccess!=null&&optSuccess.equals("Y")){
                    // The in-memory flag changes at once, and the thread refreshes the cached
                    // doctor record so the next onCreate reads the new flag.
                    settedWithdrawPass = 1;//设置成功后为1，并重新加载个人信息
                    viewAvail = true;
                    new loadDoctorInfoThread().start();
                }
            }else if(requestCode ==4){//微信账号绑定成功回来后
            }else if(requestCode ==5){//支付宝账号绑定回来

            }else if(requestCode ==6){//密码验证通过进入这里
                String optSuccess = data.getStringExtra("optSuccess");
                if(optSuccess!=null&&optSuccess.equals("Y")) {
                    viewAvail = true;
                    if (!UtilString.isBlank(nextStep)) {
                        if (nextStep.equals("WithdrawDetail")) {
                            Intent intent = new Intent();
                            intent.setClass(context, WithdrawDetailActivity.class);
                            startActivity(intent);
                        } else if (nextStep.equals("BalanceDetail")) {
                            gotoBalanceDetail();
                        }
                    }
                }else{
                    // The password screen's cancel and back key return "N" here. Closing it
                    // without a result, by a touch outside it, is handled below.
                    finish();//密码输入不对，直接退出去主界面
                }
            }
        }else if(requestCode ==6){//取消输入密码
            finish();
        }
    }

    /**
     * Handles every view annotated with click = "click"; ids with no case do nothing.
     */
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_submit://提现进行验证
                gotoWithdraw();
                break;
            case R.id.rl_consult_tip:
                gotoTaxTips();
                break;
            case R.id.detail_tv:
                gotoBalanceDetail();
                break;
            case R.id.rl_showhide:
                if(hideBalance){
                    hideBalance = false;
                }else{
                    hideBalance = true;
                }
                // commit writes synchronously, so the toggle is stored before the next onCreate
                // reads it. A set withdraw password still forces masking on entry.
                sp.edit().putBoolean("hideBalance",hideBalance).commit();
                toHideBalance();
                break;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before destruction so the dialog's window does not outlive the activity.
        if(dialogSelectV3!=null)
            dialogSelectV3.dismiss();
        super.onDestroy();
    }

    private void gotoTaxTips() {
        Intent intent = new Intent();
        intent.setClass(BalanceActivity.this,SalaryTaxIntroActivity.class);
        startActivity(intent);
    }

    /**
     * Refreshes the cached doctor record. The raw reply is stored only when errorCode is "ACK";
     * any other reply or exception leaves the old cache as it was.
     */
    private class loadDoctorInfoThread extends Thread{
        @Override
        public void run() {
            try {
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put( "fromAccountNo", accountNo);
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctorapp.example/gateway/getDoctorInfoV3.action", postParams);
                if(resultJsonStr != null && resultJsonStr.length() >0){
                    Log.e("提交处方返回值",resultJsonStr);
                    JSONObject jsonObj = new JSONObject(resultJsonStr);
                    String errorCode = jsonObj.getString("errorCode");
                    if (errorCode != null&& errorCode.equals("ACK")) {
                        //保存到SharedPreference
                        sp.edit().putString("doctor"+accountNo, resultJsonStr).commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Passes the values from the latest balance reply. Before any reply, "balance" is null, and a
     * successful withdraw returns as request 1, which reloads the balance.
     */
    private void gotoWithdraw(){
        Intent intent = new Intent();
            intent.setClass(BalanceActivity.this,WithdrawActivity.class);
            intent.putExtra("bankAccounts", bankAccountsString);
            intent.putExtra("balance", balance);
            intent.putExtra("withdrawDaysTip", withdrawDaysTip);
            intent.putExtra("weixinBinded", weixinBinded);
            intent.putExtra("withdrawWay", withdrawWay==null?"":withdrawWay);
            intent.putExtra("wxNickname", wxNickname==null?"":wxNickname);
            startActivityForResult(intent, 1);
    }

    private void gotoBalanceDetail() {
        Intent intent = new Intent();
        intent.setClass(BalanceActivity.this,BalanceDetailActivity.class);
        startActivity(intent);
    }

    /**
     * Shows expressList with two row layouts: header rows for group entries and plain rows for the
     * others.
     */
    private class RewardAdapter extends BaseAdapter {
        private Context context;
        private List<ExpressInfo> mList;
        private LayoutInflater inflater;

        RewardAdapter(Context context, List<ExpressInfo> lst) {
            inflater = LayoutInflater.from(context);
            mList = lst;
            this.context = context;
        }

        @Override
        public int getViewTypeCount() {
            // One view type is reported although two layouts are used. getView never reuses
            // convertView and inflates a fresh row each time, so a row of one layout is never
            // handed back for the other.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows.
            return mList != null ? mList.size() : 0;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ExpressInfo express = mList.get(position);
            View groupView;
            if(express.isGroup()){
                groupView = inflater.inflate(R.layout.adapter_reward_title, null);
            }else{
                groupView = inflater.inflate(R.layout.adapter_reward_desc, null);
            }
            TextView nameTxtV = groupView.findViewById(R.id.name);
            View dotView = groupView.findViewById(R.id.dot_view);
            String content = express.getContent();
            nameTxtV.setText(content);
            // A null or empty content hides the dot, which keeps the spacer row after the rewards
            // blank.
            if(content==null || content.equals("")){
                dotView.setVisibility(View.GONE);
            }
            return groupView;
        }
    }
}
