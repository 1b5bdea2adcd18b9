/*
 * Drives a withdrawal screen: it reads the account, balance, limits and bound payout ways from the
 * launching Intent and shared preferences, shows the chosen payout way, and posts the entered
 * amount to a gateway on a background thread. Background threads never touch views; they post
 * results to MyHandler, which runs on the main thread and calls back into the activity.
 * withdrawWay, bankcard and the bound flags are shared by the display methods, the amount watcher,
 * the chooser result and the submit thread. In onCreate the bank card must be parsed before the
 * view is drawn, and the salary-contract check runs last.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.model.Bankcard;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelectV4;
import com.cyvonor.view.DialogSelectV5;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//提现页面
public class WithdrawActivity extends BaseActivity {

    /**
     * One field reused for every message dialog, so each click listener can dismiss whichever
     * dialog was shown last.
     */
    private DialogMsgOpt forceDialog;
    private Context context;

    /**
     * Filled by parseBankAccounts or by the chooser result; when it is null, submitWithdraw
     * rejects the "bank" way.
     */
    private Bankcard bankcard; //提现银行卡信息

    @ViewInject(id = R.id.iv_bank_logo)
    private ImageView bankLogoIV;
    @ViewInject(id = R.id.bankcard_tv, click = "click")
    private TextView bankcardTV;
    @ViewInject(id = R.id.balance_tv, click = "click")
    private TextView balanceTV;
    @ViewInject(id = R.id.price_et)
    private EditText priceET;
    @ViewInject(id = R.id.tv_withdraw_tip)
    private TextView withdrawTipTV;

    private MyHandler handler;

    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;
    @ViewInject(id = R.id.withdraw_btn, click = "click")
    private Button withdrawBtn;

    @ViewInject(id = R.id.tv_withdraw, click = "click")
    private TextView withdrawListTV;

    //登录账号
    private String accountNo;

    //金额
    private String priceString;

    private String bankAccounts;

    private String balance; //账户余额

    private String withdrawInfoStr;

    private String withdrawType = "";

    /**
     * Sign state and availability of the salary contract, plus the text shown in its dialogs; see
     * checkSalarySign for which values block withdrawal.
     */
    private Integer salaryContractSign;
    private Integer salaryContractAvail;
    private String salaryContractSignTips;

    private DialogSelectV4 confirmDialog;
    private DialogSelectV5 tipsDialog;

    /**
     * A value of zero or below disables the limit, because every check also requires
     * weixinPriceLimit > 0; the Intent default is -1.
     */
    private Integer weixinPriceLimit;
    /**
     * Set to 1 while the typed amount is above a positive weixinPriceLimit, otherwise 0; passed on
     * to the chooser screen.
     */
    private Integer priceExceedWeixinLimit = 0;

    /**
     * Holds "weixin", "bank", "alipay" or ""; an empty value makes the screen show the "choose a
     * way" prompt.
     */
    private String withdrawWay; //提现方式
    /**
     * 1 means the way is bound; the display and the fallback in chooseWithdrawWayByPrice compare
     * against 1 only.
     */
    private int weixinBinded = 0;
    private String wxNickname;

    private int aliBinded = 0;
    private String aliNickName; //支付宝昵称

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_withdraw);

        handler = new MyHandler(this);
        context = this;

        // The login name saved under "loginname" is sent as fromAccountNo in both requests; it is
        // "" if it was never saved.
        SharedPreferences sp = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sp.getString("loginname", "");
        withdrawType = getIntent().getStringExtra("withdrawType");
        bankAccounts = getIntent().getStringExtra("bankAccounts");
        withdrawInfoStr = getIntent().getStringExtra("withdrawInfoStr");
        // Default -2 when the extra is absent; with salaryContractAvail == 1 that value falls into
        // the "under review" branch of checkSalarySign.
        salaryContractSign = getIntent().getIntExtra("salaryContractSign", -2);
        salaryContractAvail = getIntent().getIntExtra("salaryContractAvail", 0);
        salaryContractSignTips = getIntent().getStringExtra("salaryContractSignTips");
        weixinPriceLimit = getIntent().getIntExtra("weixinPriceLimit", -1);

        withdrawWay = getIntent().getStringExtra("withdrawWay");
        if (withdrawWay == null) {
            withdrawWay = "";
        }

        weixinBinded = getIntent().getIntExtra("weixinBinded", 0);

        wxNickname = getIntent().getStringExtra("wxNickname");
        if (wxNickname == null) {
            wxNickname = "";
        }

        aliBinded = getIntent().getIntExtra("aliBinded", 0);

        aliNickName = getIntent().getStringExtra("aliNickName");
        if (aliNickName == null) {
            aliNickName = "";
        }

        // Overrides the field initializer of 1; initBankAccounts sets it again whenever the bank
        // way is drawn.
        withdrawWayAvail = 0;

        // Must run before initWithdrawView, because the "bank" branch there reads bankcard.
        parseBankAccounts();

        initWithdrawView();

        balance = getIntent().getStringExtra("balance");

        String balanceText = "（可提现金额：¥" + balance + "）";
        balanceTV.setText(balanceText);

        initPriceEditView();

        // Runs after the views are set up, so a blocking dialog opens over a fully drawn screen.
        checkSalarySign();
    }

    /**
     * Returns false and opens a dialog when contracts apply (avail == 1) and the sign state is not
     * 3; -1 offers signing, and any other value shows a review notice that closes the screen.
     * Example: avail 1, sign 3 returns true; avail 0 always returns true.
     */
    private boolean checkSalarySign() {
        if (salaryContractAvail == 1) {
            if (salaryContractSign == -1) {
                confirmDialog = new DialogSelectV4(context, salaryContractSignTips, "通知提醒", "立即认证", "暂不认证", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm:
                                // Starts the sign screen with request code 2; a RESULT_OK from it
                                // closes this screen in onActivityResult.
                                gotoSign();
                                break;

                            case R.id.rl_cancel:
                                confirmDialog.dismiss();
                                // Declining to sign also leaves the withdrawal screen.
                                finish();
                                break;
                        }
                    }
                });
                confirmDialog.show();
                return false;
            } else if (salaryContractSign != 3) {
                // Reached for every sign value except -1 and 3, including the -2 default.
                tipsDialog = new DialogSelectV5(context, salaryContractSignTips, "认证审核中", "我知道了", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.rl_confirm) {
                            tipsDialog.dismiss();
                            finish();
                        }
                    }
                });
                tipsDialog.show();
                return false;
            }
        }
        return true;
    }

    /**
     * Request code 2 is handled in onActivityResult apart from WITHDRAW_REQUEST_CODE (1).
     */
    private void gotoSign() {
        Intent intent = new Intent();
        intent.setClass(context, SalaryContractSignActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Keeps the amount a plain decimal with at most two fraction digits, and re-checks the payout
     * way on every edit.
     */
    private void initPriceEditView() {
        priceET.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Each setText below fires this watcher again with the corrected text, so the
                // corrected value is checked a second time before the outer call returns.
                String str = s.toString();
                if (str.startsWith("00")) { //不能以00开头
                    priceET.setText("");
                } else if (str.equals(".")) { //第一个不能是小数点
                    priceET.setText("0.");
                    priceET.setSelection(2);
                } else if (str.contains(".")) {
                    // Cuts extra fraction digits. Example: "12.345" has its dot at 2, and 2 < 6 -
                    // 3, so the text becomes substring(0, 5) = "12.34" with the cursor at 5.
                    if (str.lastIndexOf(".") < str.length() - 3) {
                        priceET.setText(str.substring(0, str.lastIndexOf(".") + 3));
                        priceET.setSelection(str.lastIndexOf(".") + 3);
                    }
                }
                // Called after every edit, including ones the watcher itself made, so the way
                // follows the amount as it is typed.
                chooseWithdrawWayByPrice(); //根据金额更改提现方式
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    //根据金额更改提现方式
    private void chooseWithdrawWayByPrice() {
        // Reset first, so a blank or unparseable amount always leaves the flag at 0.
        priceExceedWeixinLimit = 0;

        String priceStr = priceET.getText().toString();
        if (UtilString.isBlank(priceStr)) {
            return;
        }

        try {
            Double price = Double.valueOf(priceStr);
            // Example: limit 200, amount "250" sets the flag to 1; limit -1 never sets it.
            if (price > weixinPriceLimit && weixinPriceLimit > 0) {
                priceExceedWeixinLimit = 1;
            }

            // Only switches away from "weixin" when a positive limit is exceeded; in every other
            // case the way stays as it is.
            if (withdrawWay == null || !withdrawWay.equals("weixin") || weixinPriceLimit <= 0 || !(price > weixinPriceLimit)) {
                return;
            }

            // Fallback order is bank card, then bound "alipay", then empty, which shows the choose
            // prompt.
            if (bankcard != null) { //优先提现到银行卡
                withdrawWay = "bank";
            } else if (aliBinded == 1) {  //然后提现到支付宝
                withdrawWay = "alipay";
            } else {
                withdrawWay = "";
            }

            // Redraws because withdrawWay has just changed.
            initWithdrawView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Written by onCreate and initBankAccounts.
     */
    private int withdrawWayAvail = 1;

    /**
     * Draws the logo and label for withdrawWay; an unbound "weixin" or "alipay" falls back to the
     * add prompt, and an unknown non-empty value leaves the label as it was.
     */
    private void initWithdrawView() {
        bankLogoIV.setVisibility(View.VISIBLE);
        // Restores the normal color, since initAddWithdrawWay may have grayed the label earlier.
        bankcardTV.setTextColor(getResources().getColor(R.color.c7));

        if (UtilString.isBlank(withdrawWay)) {
            initAddWithdrawWay();
            return;
        }

        if (withdrawWay.equals("weixin")) {
            if (weixinBinded == 1) {
                bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_weixin_3x));

                String withdrawWayName;
                if (!UtilString.isBlank(wxNickname)) {
                    withdrawWayName = "微信（" + wxNickname + "）";
                } else {
                    withdrawWayName = "微信";
                }
                bankcardTV.setText(withdrawWayName);
            } else {
                initAddWithdrawWay();
            }
        } else if (withdrawWay.equals("bank")) {
            bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_bank_3x));
            // The bank label depends on bankcard and is drawn by initBankAccounts, which also sets
            // withdrawWayAvail.
            initBankAccounts();
        } else if (withdrawWay.equals("alipay")) {
            if (aliBinded == 1) {
                bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_alipay_3x));

                String withdrawWayName;
                if (!UtilString.isBlank(aliNickName)) {
                    withdrawWayName = "支付宝（" + aliNickName + "）";
                } else {
                    withdrawWayName = "支付宝";
                }
                bankcardTV.setText(withdrawWayName);
            } else {
                initAddWithdrawWay();
            }
        }
    }

    /**
     * Shows the plus icon and gray prompt used whenever no usable way is chosen.
     */
    private void initAddWithdrawWay() {
        bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_cycle_white_plus));
        bankcardTV.setText("选择提现方式");
        bankcardTV.setTextColor(getResources().getColor(R.color.gray11));
    }

    //解析银行卡信息
    private void parseBankAccounts() {
        // With no JSON in the Intent, a serialized Bankcard extra is used instead.
        if (!TextUtils.isEmpty(bankAccounts)) {
            try {
                JSONArray joBankAccounts = new JSONArray(bankAccounts);

                if (joBankAccounts != null && joBankAccounts.length() > 0) {
                    int len = joBankAccounts.length();
                    JSONObject joBankAccount = null;
                    for (int i = 0; i < len; i++) {
                        joBankAccount = joBankAccounts.getJSONObject(i);

                        // The first entry is taken as-is; a later entry replaces it only if both
                        // latest and status are 1. Example: [A, B(latest 1, status 1), C(latest
                        // 0)] ends with B. When called again through message 3 with a card already
                        // set, even the first entry must meet the test.
                        if (bankcard != null) {
                            if (!joBankAccount.has("latest") || joBankAccount.getInt("latest") != 1) {
                                continue;
                            } else if (!joBankAccount.has("status") || joBankAccount.getInt("status") != 1) {
                                continue;
                            }
                        }

                        // Keys bankAccountId, bankName, bankNo, fullName, latest and status are
                        // required; getInt or getString throws JSONException if one is absent, and
                        // that is caught below.
                        bankcard = new Bankcard();
                        bankcard.setBankAccountId(joBankAccount.getInt("bankAccountId"));
                        bankcard.setBankName(joBankAccount.getString("bankName"));
                        bankcard.setBankNo(joBankAccount.getString("bankNo"));
                        bankcard.setFullName(joBankAccount.getString("fullName"));
                        bankcard.setLatest(joBankAccount.getInt("latest")); //最近使用
                        bankcard.setStatus(joBankAccount.getInt("status"));
                    }
                } else {
                    // An empty array clears any earlier card.
                    bankcard = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            bankcard = (Bankcard) this.getIntent().getSerializableExtra("bankcard");
        }
    }

    /**
     * Does nothing unless the way is "bank", so message 3 cannot overwrite a "weixin" or "alipay"
     * label.
     */
    private void initBankAccounts() {
        if (withdrawWay == null || !withdrawWay.equals("bank")) {
            return;
        }

        // The label shows the bank name, holder and last four digits. Example: bankNo "6222001234"
        // gives "1234"; a shorter number like "12" is kept whole because Math.max floors the start
        // at 0.
        if (bankcard != null && bankcard.getBankName() != null && bankcard.getBankNo() != null) {
            withdrawWayAvail = 1;

            String bankName = bankcard.getBankName() + "（" + bankcard.getFullName() + " " +
                    bankcard.getBankNo().substring(Math.max(0, bankcard.getBankNo().length() - 4)) + "）";

            bankcardTV.setText(bankName);
        } else {
            withdrawWayAvail = 0;

            bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_cycle_white_plus));
            bankcardTV.setText("选择提现方式");
            bankcardTV.setTextColor(getResources().getColor(R.color.gray11));
        }
    }

    /**
     * Guards against starting a second WithdrawThread while one is in flight; cleared by the
     * success and failure handlers.
     */
    private boolean isClicked = false;

    //提现成功后的操作
    private void afterWithdrawSuccess(String errorMsg) {
        // Cleared first, so another submission is possible once the result has arrived.
        isClicked = false;

        forceDialog = new DialogMsgOpt(context, errorMsg,
                "确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();

                    // Returns RESULT_OK only after the user confirms the server's message, then
                    // closes the screen.
                    WithdrawActivity.this.setResult(RESULT_OK);
                    WithdrawActivity.this.finish();
                }
            }
        });

        forceDialog.show();
    }

    //提现失败后的操作
    private void afterWithdrawFail(String errorMsg) {
        isClicked = false;

        // A null or empty message clears the guard without showing a dialog.
        if (errorMsg != null && errorMsg.length() > 0) {
            forceDialog = new DialogMsgOpt(context, errorMsg,
                    "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.rl_confirm_btn) {
                        forceDialog.dismiss();
                    }
                }
            });

            forceDialog.show();
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; created in onCreate, so
     * handleMessage runs on the main thread. what 1 means success, 2 failure (obj is the message
     * text), and 3 means the bank list has been refreshed.
     */
    static class MyHandler extends Handler {
        WeakReference<WithdrawActivity> mActivity;

        MyHandler(WithdrawActivity activity) {
            mActivity = new WeakReference<WithdrawActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WithdrawActivity activity = mActivity.get();
            // Results that arrive after the screen has closed are dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }

            switch (msg.what) {
                case 1:
                    activity.afterWithdrawSuccess((String) msg.obj);
                    break;

                case 2:
                    activity.afterWithdrawFail((String) msg.obj);
                    break;

                // Re-parses the bankAccounts JSON stored by getBankAccountsInfoThread, then
                // redraws the bank label.
                case 3:
                    activity.parseBankAccounts();
                    activity.initBankAccounts();
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request code for BankcardChooseActivity; 2 is used for the sign screen.
     */
    private static final int WITHDRAW_REQUEST_CODE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK from either screen is ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == WITHDRAW_REQUEST_CODE) {
                //选择提现方式更新
                String wy = data.getStringExtra("withdrawWay");
                // A blank way from the chooser keeps the current selection.
                if (!UtilString.isBlank(wy)) {
                    withdrawWay = wy;

                    if (withdrawWay.equals("weixin")) { //选择微信
                        wxNickname = data.getStringExtra("wxNickname");

                        String withdrawWayName;
                        if (!UtilString.isBlank(wxNickname)) {
                            withdrawWayName = "微信（" + wxNickname + "）";
                        } else {
                            withdrawWayName = "微信";
                        }

                        weixinBinded = data.getIntExtra("weixinBinded", 0);
                        bankcardTV.setText(withdrawWayName);
                        bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_weixin_3x));
                    } else if (withdrawWay.equals("alipay")) { //选择支付宝
                        aliNickName = data.getStringExtra("aliNickName");

                        String withdrawWayName;
                        if (!UtilString.isBlank(aliNickName)) {
                            withdrawWayName = "支付宝（" + aliNickName + "）";
                        } else {
                            withdrawWayName = "支付宝";
                        }

                        aliBinded = data.getIntExtra("aliBinded", 0);
                        bankcardTV.setText(withdrawWayName);
                        bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_alipay_3x));
                    } else {//银行卡
                        // The label is updated here directly rather than through initWithdrawView;
                        // if no card comes back, bankcard and the label stay unchanged.
                        Bankcard bankcardNew = (Bankcard) data.getSerializableExtra("bankcard");
                        if (bankcardNew != null) {
                            bankcard = bankcardNew;
                            if (bankcard != null && bankcard.getBankName() != null && bankcard.getBankNo() != null) {

                                String bankName = bankcard.getBankName() + "（" + bankcard.getFullName() + " " +
                                        bankcard.getBankNo().substring(Math.max(0, bankcard.getBankNo().length() - 4)) + "）";

                                bankcardTV.setText(bankName);
                                bankLogoIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_bank_3x));
                            }
                        }
                    }
                }
            } else if (requestCode == 2) {
                // The user finished the sign flow, so this screen closes.
                finish();
            }
        }
    }

    /**
     * 获得银行卡信息
     */
    private class getBankAccountsInfoThread extends Thread {
        /**
         * Fetches the account's bank list; on success it stores the raw JSON in bankAccounts and
         * posts message 3 so parsing happens on the main thread.
         */
        @Override
        public void run() {
            super.run();

            String errorMsg;

            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("fromAccountType", "doctor"); //医生端定为doctor

                String response = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.doctor-service.example/gateway/getBankAccountsInfo.action", params);

                // A null response, or one without "bankAccounts", falls through to the "更新失败"
                // message.
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("bankAccounts")) {
                        bankAccounts = jsonObject.getString("bankAccounts");
                        handler.sendEmptyMessage(3);

                        return;
                    }
                }

                errorMsg = "更新失败";
            } catch (Exception e) {
                e.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }

            Message msg = handler.obtainMessage(4);
            msg.getData().putString("errorMsg", errorMsg);
            handler.sendMessage(msg);
        }
    }

    /**
     * Shared click target for the views whose annotation names "click".
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.bankcard_tv:
                Intent intent = new Intent();
                intent.setClass(WithdrawActivity.this, BankcardChooseActivity.class);

                // The chooser gets the current way, card, limit and over-limit flag, so it can
                // preselect and restrict its options.
                intent.putExtra("withdrawWay", withdrawWay == null ? "" : withdrawWay); //提现方式

                if (bankcard != null) {
                    intent.putExtra("bankcard", bankcard);
                }

                intent.putExtra("weixinPriceLimit", weixinPriceLimit); //微信限额
                intent.putExtra("priceExceedWeixinLimit", priceExceedWeixinLimit);
                intent.putExtra("withdrawInfoStr", withdrawInfoStr);
                startActivityForResult(intent, WITHDRAW_REQUEST_CODE);
                break;

            case R.id.toback:
                finish();
                break;

            case R.id.withdraw_btn:
                // Submission is blocked when the contract check fails; that check opens its own
                // dialog.
                if (!checkSalarySign()) {
                    return;
                }

                submitWithdraw();
                break;

            case R.id.tv_withdraw:
                intent = new Intent();
                intent.setClass(WithdrawActivity.this, WithdrawDetailActivity.class);
                startActivity(intent);
                break;
        }
    }

    //提交申请
    private void submitWithdraw() {
        //提现方式不能为空
        if (UtilString.isBlank(withdrawWay)) {
            // Checks run in order: way, bank card, amount, balance, then duplicate click; the
            // first failure shows a dialog and stops.
            showError("选择提现方式");
            isClicked = false;
            return;
        }

        //银行卡信息不能为空
        if (withdrawWay.equals("bank") && bankcard == null) {
            showError("请先添加提现银行卡");
            isClicked = false;
            return;
        }

        // Stored in a field because WithdrawThread reads it as the price parameter.
        priceString = priceET.getText().toString().trim();

        if (priceString == null || priceString.length() <= 0) {
            showError("请输入提现金额");
            return;
        }

        try {
            Double accountBalanceDouble = Double.valueOf(balance);
            Double priceDouble = Double.valueOf(priceString);
            // Example: balance "100.00" and amount "120" gives "提现金额不能大于账户余额"; amount "80"
            // continues.
            if (priceDouble > accountBalanceDouble) {
                showError("提现金额不能大于账户余额");
                return;
            }
        } catch (Exception e) {
        }

        //是否正在点击提交
        if (isClicked) {
            return;
        }

        // Set before the thread starts, so a second tap is ignored until handleMessage delivers a
        // result.
        isClicked = true;
        new WithdrawThread().start();
    }

    /**
     * Shows a one-button message dialog; only the confirm button dismisses it.
     */
    private void showError(String errorMsg) {
        forceDialog = new DialogMsgOpt(context, errorMsg,
                "确定", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                }
            }
        });

        forceDialog.show();
    }


    /**
     * Posts the withdrawal and reports through MyHandler: what 1 with the server's errorMsg when
     * errorCode is "ACK", otherwise what 2 with the server's message or a fixed text.
     */
    private class WithdrawThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor"); //提现类型 硬编码为doctor
                params.put("fromAccountNo", accountNo);
                params.put("password", "");
                params.put("price", priceString); //提现金额
                params.put("fromPage", "doctorApp");
                params.put("withdrawWay", withdrawWay); //提现方式

                // Card details are sent only for the "bank" way; the other ways send just
                // withdrawWay.
                if (withdrawWay != null && withdrawWay.equals("bank")) { //提现到银行卡
                    params.put("bankAccountId", "" + bankcard.getBankAccountId());
                    params.put("bankName", bankcard.getBankName());
                    params.put("bankNo", bankcard.getBankNo());
                    params.put("fullName", bankcard.getFullName());
                }

                // synPost blocks, which is why this runs on its own thread.
                String response = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-service.example/gateway/saveWithdrawV2.action", params);

                if (response != null) {
                    Log.e("收到提现返回值", response);

                    JSONObject jsonObject = new JSONObject(response);
                    // optString yields "" when the key is absent, so a success dialog can have
                    // empty text; a missing errorCode makes getString throw, and the catch then
                    // reports the network text.
                    String errorMsg = jsonObject.optString("errorMsg");
                    if (jsonObject.getString("errorCode") != null && jsonObject.getString("errorCode").equals("ACK")) {
                        handler.obtainMessage(1, errorMsg).sendToTarget();
                        return;
                    }
                    if (!UtilString.isBlank(errorMsg)) {
                        handler.obtainMessage(2, errorMsg).sendToTarget();
                        return;
                    }
                }
                // Reached when the response is null, or is not "ACK" and has no message.
                handler.obtainMessage(2, "提现失败，请稍后重试").sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
                handler.obtainMessage(2, "网络异常，请稍后重试").sendToTarget();
            }
            super.run();
        }
    }
}
