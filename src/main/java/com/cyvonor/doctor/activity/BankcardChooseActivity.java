package com.cyvonor.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.cyvonor.model.Bankcard;
import com.cyvonor.model.Result;
import com.cyvonor.util.AuthResult;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.cyvonor.view.SwipeListView;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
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
 * 管理银行卡列表
 * 1、查询银行卡列表
 * 2、删除银行卡
 */
public class BankcardChooseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message `what` that alipayAuthV2 uses to hand the AuthTask result map to MyHandler. It must
     * stay distinct from the codes the worker threads post (1, 2, 5, 7, 11, 13, 14).
     */
    private static final int SDK_AUTH_FLAG = 12;

    /**
     * Set to "list" in initBankListView and handed to the adapter when it is built.
     */
    private String optType;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    /**
     * List of saved cards. When a card is deleted, deleteItem receives the row view, which is the
     * parent of the tapped right-hand area.
     */
    @ViewInject(id = R.id.listview)
    private SwipeListView mListView;
    private BankcardEditAdapter mAdapter;
    /**
     * This same instance is shared by reference with the adapter. Every refresh clears and refills
     * it rather than replacing it, so notifyDataSetChanged sees the new rows.
     */
    private List<Bankcard> bankcardList;
    private List<Bankcard> editList;
    private List<Bankcard> delList;
    private Context context;
    /**
     * Private preferences file "data", from which the login name is read into accountNo.
     */
    private SharedPreferences sharedata;

    private ImageView backIV;

    // 微信登录
    private IWXAPI weixinAPI;
    @ViewInject(id = R.id.ll_weixin)
    private LinearLayout weixinLL;
    @ViewInject(click = "click", id = R.id.rl_weixin)
    private RelativeLayout weixinRL;
    @ViewInject(id = R.id.tv_weixin_lab)
    private TextView weixinLabTV;

    @ViewInject(id = R.id.ll_alipay)
    private LinearLayout alipayLL;
    @ViewInject(click = "click", id = R.id.rl_alipay)
    private RelativeLayout alipayRL;
    @ViewInject(id = R.id.tv_alipay_bind)
    private TextView aliBindTV;


    /**
     * A value of 1 means the account is bound. Any other value is treated as unbound by the view
     * and click code. It is set from the balance response or after a successful bind.
     */
    private int weixinBinded = 0;
    private int aliBinded = 0;

    /**
     * Raw JSON array text of bank accounts, taken from the balance response and parsed row by row
     * in initView.
     */
    private String bankString;

    @ViewInject(click = "click", id = R.id.rl_add_bank)
    private RelativeLayout addBankRL;
    /**
     * Login name, sent as the account number in every request; it is empty when nothing is stored.
     */
    private String accountNo;
    /**
     * Created first in onCreate because the adapter and every worker thread post to it.
     */
    private MyHandler handler;
    @ViewInject(id = R.id.tv_weixin_bind)
    private TextView wxBindTV;
    private DialogSelect existDialog;
    /**
     * Id of the card being deleted, as a string. It is written on the main thread before
     * deleteBankcardThread starts, because that thread reads this field rather than an argument.
     */
    private String bankAccountIds;

    @ViewInject(id = R.id.ll_main)
    private LinearLayout mainLL;

    @ViewInject(id = R.id.iv_weixin_bind)
    private ImageView wxLogoIV;
    @ViewInject(id = R.id.iv_alipay_bind)
    private ImageView aliLogoIV;
    /**
     * Account holder name from the server. When present, it fills the tip text and is passed to
     * NewBankActivity.
     */
    private String bankFullname;
    @ViewInject(id = R.id.rl_fullname_tip)
    private RelativeLayout fullnametipsRL;
    @ViewInject(id = R.id.tv_fullname_tips)
    private TextView fullnameTipsTV;
    /**
     * Code delivered by the WeChat result broadcast and read by parseWeixinUserInfoThread when it
     * posts to the server.
     */
    private String wxCode = "";
    /**
     * Current selection passed in by the caller: "bank", "weixin", "alipay" or empty. It decides
     * which row shows a check mark and which card is flagged latest.
     */
    private String withdrawWay = "";
    /**
     * Card the caller had chosen before; rows are matched to it by bank number.
     */
    private Bankcard bankcard;

    /**
     * "Y" shows the WeChat section; null or any other value hides it. alipayAvail follows the same
     * rule.
     */
    private String weixinAvail;
    private String alipayAvail;
    /**
     * Cached balance JSON. It starts from the intent and is overwritten by every call to
     * updateBalanceInfo.
     */
    private String withdrawInfoStr;

    private Integer salaryContractAvail = 0;
    // 微信是否超过限制: 0-未超过 1-已超过
    private Integer priceExceedWeixinLimit = 0;
    // 微信提现限额
    private Integer weixinPriceLimit = null;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private wxAuthFinishReceiver wxReceiver;

    private String wxNickname = "";

    private String aliNickName;
    private String aliAvatar;
    private String alipayAuthInfo = "";   // 授权信息
    private String aliUserId;   //  授权用户id
    /**
     * Auth code from the AuthTask result, sent to the server by BindAlipayAccountThread.
     */
    private String aliAuthCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the handler must exist before initBankListView builds the adapter,
        // and the receiver must be registered before any WeChat request so the result broadcast is
        // not lost.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bankcard_list);
        context = this;
        handler = new MyHandler(this);

        // Registers this app with the WeChat SDK; the sendReq call in gotoBindWeixin depends on
        // it.
        weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        weixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
        IntentFilter intentFilter = new IntentFilter();
        // Action of the broadcast that carries the WeChat authorisation outcome;
        // wxAuthFinishReceiver reads resultCode and wxCode from it.
        intentFilter.addAction("weixin_auth_result");
        wxReceiver = new wxAuthFinishReceiver();
        // From API 33 an exported flag must be given for receivers of non-system broadcasts.
        // RECEIVER_NOT_EXPORTED limits this one to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wxReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wxReceiver, intentFilter);
        }

        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        backIV = findViewById(R.id.toback);
        backIV.setOnClickListener(this);

        // If the caller passed cached balance JSON, it is rendered at once, before the fresh fetch
        // returns.
        withdrawInfoStr = getIntent().getStringExtra("withdrawInfoStr");

        // A value of 1 makes the WeChat row refuse both selection and binding.
        priceExceedWeixinLimit = getIntent().getIntExtra("priceExceedWeixinLimit", 0);

        // The default is -1 when the extra is absent, and initWeixinView only adds the limit text
        // when the value is above 0, so -1 leaves the label unchanged. A later balance response
        // replaces it with the server value or null.
        weixinPriceLimit = getIntent().getIntExtra("weixinPriceLimit", -1);
        bankcardList = new ArrayList<Bankcard>();
        editList = new ArrayList<Bankcard>();
        delList = new ArrayList<Bankcard>();

        // Normalised to an empty string so that intWithdrawWayView can call equals without a null
        // check.
        withdrawWay = getIntent().getStringExtra("withdrawWay");
        if (withdrawWay == null) {
            withdrawWay = "";
        }
        bankcard = (Bankcard) getIntent().getSerializableExtra("bankcard");

        // Builds the adapter before any data arrives, so the later notifyDataSetChanged calls in
        // initView and afterLoadBanks have an adapter to notify.
        initBankListView();

        if (UtilString.isNotBlank(withdrawInfoStr)) {
            updateBalanceInfo(withdrawInfoStr);
        }
        // A fresh balance fetch always runs. Its response comes back as message 11 into
        // updateBalanceInfo and overwrites whatever the cached JSON set.
        new GetBalanceThread().start();
    }

    /**
     * Redraws from the fields that updateBalanceInfo filled. Card rows are rebuilt only when
     * bankString is not blank, so a response without bankAccounts keeps the previous rows. Parsing
     * stops at the first malformed entry: rows added before it stay, and the adapter is still
     * notified because the notify call follows the catch.
     */
    private void initView() {
        if (UtilString.isNotBlank(bankString)) {
            try {
                JSONArray array = new JSONArray(bankString);
                int len = array.length();
                // Clears the shared list, so the adapter sees only the new rows.
                bankcardList.clear();
                for (int i = 0; i < len; i++) {
                    JSONObject banksInfo = array.getJSONObject(i);
                    Bankcard bankcard = new Bankcard();
                    bankcard.setBankAccountId(banksInfo.getInt("bankAccountId"));
                    bankcard.setBankName(banksInfo.getString("bankName"));
                    bankcard.setBankNo(banksInfo.getString("bankNo"));
                    bankcard.setFullName(banksInfo.getString("fullName"));

                    // The latest flag follows the caller's choice. Only when withdrawWay is "bank"
                    // does the card whose bankNo equals the passed-in card's get 1; all others get
                    // 0. For example, if the caller picked the card ending 1234, only that row
                    // shows the check icon. Under "weixin" or "alipay", every card gets 0.
                    if (withdrawWay != null && withdrawWay.equals("bank")) {
                        if (this.bankcard != null && this.bankcard.getBankNo().equals(bankcard.getBankNo())) {
                            bankcard.setLatest(1);
                        } else {
                            bankcard.setLatest(0);
                        }
                    } else {
                        bankcard.setLatest(0);
                    }
                    bankcard.setStatus(banksInfo.getInt("status"));
                    bankcardList.add(bankcard);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            mAdapter.notifyDataSetChanged();
        }


        // Only the exact string "Y" makes the section visible.
        if (weixinAvail != null && weixinAvail.equals("Y")) {
            weixinLL.setVisibility(View.VISIBLE);
        } else {
            weixinLL.setVisibility(View.GONE);
        }
        initWeixinView();

        if (alipayAvail != null && alipayAvail.equals("Y")) {
            alipayLL.setVisibility(View.VISIBLE);
        } else {
            alipayLL.setVisibility(View.GONE);
        }
        initAlipayView();

        // The tip is shown only when a holder name is known; nothing here hides it again.
        if (UtilString.isNotBlank(bankFullname)) {
            String bankTips = "请绑定已认证【" + bankFullname + "】本人身份的账户，否则转账失败";
            fullnameTipsTV.setText(bankTips);
            fullnametipsRL.setVisibility(View.VISIBLE);
        }

        intWithdrawWayView();

    }

    /**
     * Shows the check mark beside the Alipay or WeChat row that matches the current withdrawWay.
     * For "bank" both marks are hidden, and any other value, such as an empty string, leaves them
     * as they were. withdrawWay is never null here because onCreate normalises it.
     */
    private void intWithdrawWayView() {
        if (withdrawWay.equals("alipay")) {
            aliRightIV.setVisibility(View.VISIBLE);
            wxRightIV.setVisibility(View.GONE);
        } else if (withdrawWay.equals("weixin")) {
            aliRightIV.setVisibility(View.GONE);
            wxRightIV.setVisibility(View.VISIBLE);
        } else if (withdrawWay.equals("bank")) {
            aliRightIV.setVisibility(View.GONE);
            wxRightIV.setVisibility(View.GONE);
        }
    }

    /**
     * Check-mark icons toggled by intWithdrawWayView.
     */
    @ViewInject(id = R.id.iv_weixin_bind_right)
    private ImageView wxRightIV;

    @ViewInject(id = R.id.iv_alipay_bind_right)
    private ImageView aliRightIV;

    /**
     * Adds the limit to the label only when it is above 0; a limit of 500, for example, is written
     * into the label text. When WeChat is bound, the nickname is shown, and the text colour is
     * finally chosen by the limit flag: gray11 when over the limit, c7 otherwise. The c7 colour
     * set just before that branch is therefore overridden. When unbound, the bind prompt is shown
     * instead.
     */
    private void initWeixinView() {

        if (weixinPriceLimit != null && weixinPriceLimit > 0) {
            weixinLabTV.setText("提现到微信（微信转零钱不支持超过" + weixinPriceLimit + "元）");
        }

        if (weixinBinded == 1) {
            // A null nickname leaves the text empty rather than printing "null".
            String text = wxNickname != null ? ("微信（" + wxNickname + "）") : "";
            wxBindTV.setText(text);
            wxBindTV.setTextColor(context.getResources().getColor(R.color.c7));
            wxLogoIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_weixin_3x));

            if (priceExceedWeixinLimit == 1) {
                wxBindTV.setTextColor(context.getResources().getColor(R.color.gray11));
            } else {
                wxBindTV.setTextColor(context.getResources().getColor(R.color.c7));
            }
        } else {
            wxBindTV.setText("绑定微信");
            wxBindTV.setTextColor(context.getResources().getColor(R.color.gray11));
        }
    }

    /**
     * Shows the Alipay nickname and logo when bound (aliBinded == 1), and the bind prompt
     * otherwise.
     */
    private void initAlipayView() {
        if (aliBinded == 1) {
            String text = aliNickName != null ? ("支付宝（" + aliNickName + "）") : "";
            aliBindTV.setText(text);
            aliBindTV.setTextColor(context.getResources().getColor(R.color.c7));
            aliLogoIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_alipay_3x));
        } else {
            aliBindTV.setText("绑定支付宝");
            aliBindTV.setTextColor(context.getResources().getColor(R.color.gray11));
        }
    }


    // 删除银行卡
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

    /**
     * 初始化listview的view和adapter
     */
    private void initBankListView() {

        optType = "list";

        mAdapter = new BankcardEditAdapter(context, handler, optType, bankcardList);
        mListView.setAdapter(mAdapter);

        // Tapping a row returns that card, with withdrawWay "bank", to the caller and closes the
        // screen. The card travels as a Serializable extra, matching how onCreate reads it back.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("withdrawWay", "bank");
                intent.putExtra("bankcard", (Serializable) bankcardList.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        mAdapter.setRightItemClickListener(new onRightItemClickListener() {

            @Override
            public void onRightItemClick(View v, final int position) {

                // The id is read before remove, because remove shifts later rows down.
                // bankAccountIds is set before the thread starts, because the thread reads the
                // field. Example: with rows [id 7, id 9], deleting position 1 sets bankAccountIds
                // to "9", leaves [id 7], and asks the server to delete 9.
                if (bankcardList.get(position) != null) {
                    mListView.deleteItem((View) v.getParent());

                    int accountId = bankcardList.get(position).getBankAccountId();
                    bankAccountIds = "" + accountId;
                    bankcardList.remove(position);
                    new deleteBankcardThread().start();
                }
            }
        });
    }


    // 点击事件处理
    public void click(View view) {

        Intent intent = new Intent();
        switch (view.getId()) {
            // When Alipay is bound, the choice returns at once with the nickname and user id.
            // Otherwise the binding flow starts and the screen stays open.
            case R.id.rl_alipay: { // 绑定支付宝
                if (aliBinded == 1) {
                    intent.putExtra("withdrawWay", "alipay");
                    intent.putExtra("aliNickName", aliNickName);
                    intent.putExtra("aliBinded", 1);
                    intent.putExtra("aliUserId", aliUserId);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    gotoBindAlipay();
                }
            }
            break;
            case R.id.rl_weixin: { // 绑定微信
                // Being over the WeChat limit blocks selection and binding alike, before the bound
                // state is even checked.
                if(priceExceedWeixinLimit == 1) {
                    Toast.makeText(context, "超过微信限额，暂不可用。", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (weixinBinded == 1) {
                    intent.putExtra("withdrawWay", "weixin");
                    intent.putExtra("wxNickname", wxNickname);
                    intent.putExtra("weixinBinded", 1);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    gotoBindWeixin();
                }
            }
            break;
            // Opens the add-card screen with request code 1; its result is handled in
            // onActivityResult.
            case R.id.rl_add_bank:
                intent.setClass(this, NewBankActivity.class);
                intent.putExtra("bankFullname", bankFullname == null ? "" : bankFullname);
                startActivityForResult(intent, 1);
                break;

            default:
                break;
        }
    }

    // 绑定支付宝
    private void gotoBindAlipay() {
        // First step of Alipay binding. The auth info comes back as message 13 and goes to
        // afterGetAlipayAuthInfo, then alipayAuthV2 runs. Its result arrives as SDK_AUTH_FLAG and
        // goes to afterAlipayAuth, which starts BindAlipayAccountThread; that posts message 14 to
        // afterBindAlipay.
        new GetAlipayAuthInfoThread().start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toback:
                this.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Sends an authorisation request to WeChat with a fixed state and userinfo scope. The outcome
     * does not return here; it arrives through the "weixin_auth_result" broadcast handled by
     * wxAuthFinishReceiver.
     */
    private void gotoBindWeixin() {
        String state = "wx_login_duzun";
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = state;
        weixinAPI.sendReq(req);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK  && requestCode == 1) {
            Bankcard bankcard = (Bankcard) data.getSerializableExtra("bankcard");
            if(bankcard != null) {
                data.putExtra("withdrawWay", "bank");
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }


    // 处理绑定支付宝结果
    private void afterBindAlipay(String jsonStr) {
        if(TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            JSONObject jObject = new JSONObject(jsonStr);
            if(!jObject.has("errorCode")) {
                return;
            }
            if(!"ACK".equals(jObject.getString("errorCode"))) {
                Toast.makeText(BankcardChooseActivity.this, "支付宝绑定失败", Toast.LENGTH_SHORT).show();
                return;
            }
            if(jObject.has("aliUserId")) {
                aliUserId = jObject.getString("aliUserId");
            }

            if(jObject.has("aliNickName")) {
                aliNickName = jObject.getString("aliNickName");
            }

            if(jObject.has("aliAvatar")) {
                aliAvatar = jObject.getString("aliAvatar");
            }

            aliBinded = 1;
            initAlipayView();
            Toast.makeText(BankcardChooseActivity.this, "支付宝绑定成功" + aliNickName, Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(BankcardChooseActivity.this, "支付宝绑定失败", Toast.LENGTH_SHORT).show();
        }
    }


    // 获取支付宝授权信息
    private void afterGetAlipayAuthInfo(String resultJson) {
        if(TextUtils.isEmpty(resultJson)) {
            return;
        }
        try {
            JSONObject jObject = new JSONObject(resultJson);
            if(!jObject.has("errorCode")) {
                return;
            }

            String authInfo = "";   // 授权信息
            if(jObject.has("authInfo")) {
                authInfo = jObject.getString("authInfo");
                // Kept in a field because alipayAuthV2 reads alipayAuthInfo rather than taking an
                // argument.
                alipayAuthInfo = authInfo;
            }

            if(UtilString.isNotBlank(authInfo)) {
                alipayAuthV2();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toast.makeText(BankcardChooseActivity.this, "支付宝绑定失败", Toast.LENGTH_SHORT).show();
    }

    // 更新余额信息
    private void updateBalanceInfo(String resultJson) {
        if(TextUtils.isEmpty(resultJson)) {
            return;
        }

        // Cached before parsing, even if the response turns out not to be ACK.
        withdrawInfoStr = resultJson;
        try {
            JSONObject jObject = new JSONObject(resultJson);
            if(!jObject.has("errorCode")) {
                return;
            }
            String errorCode = jObject.getString("errorCode");        // 错误码
            if("ACK".equals(errorCode)) {
                if(jObject.has("bankAccounts")) {
                    bankString = jObject.getString("bankAccounts");
                }

                if(jObject.has("weixinBinded")) {
                    weixinBinded = jObject.getInt("weixinBinded");
                }

                if(jObject.has("bankFullname")) {
                    bankFullname = jObject.getString("bankFullname");
                }

                if(jObject.has("wxNickname")) {
                    wxNickname = jObject.getString("wxNickname");
                }

                if(jObject.has("weixinPriceLimit")) {
                    // Read with getString, which in org.json also converts a numeric value to
                    // text, so the limit may arrive either as a number or as a string.
                    weixinPriceLimit  = NumberUtils.parseToInteger(jObject.getString("weixinPriceLimit"));
                } else {
                    weixinPriceLimit = null;
                }

                if(jObject.has("weixinAvail")) {
                    weixinAvail = jObject.getString("weixinAvail");
                }

                if(jObject.has("alipayAvail")) {
                    alipayAvail = jObject.getString("alipayAvail");
                }

                if(jObject.has("aliBinded")) {
                    aliBinded = jObject.getInt("aliBinded");
                }

                if(jObject.has("aliNickName")) {
                    aliNickName = jObject.getString("aliNickName");
                }

                if(jObject.has("aliAvatar")) {
                    aliAvatar = jObject.getString("aliAvatar");
                }

                // The redraw happens only for an ACK response.
                initView();
            } else {
                String msg = jObject.getString("message");
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles message 7, the reload after a deletion. Both errorCode and errorMsg must be present;
     * if either is missing, the JSONException path shows the generic network message even when the
     * call succeeded.
     */
    private void afterLoadBanks(String result) {
        String message = "";
        try {
            JSONObject jobj = new JSONObject(result);

            String errCode = jobj.getString("errorCode");
            message = jobj.getString("errorMsg");
            if (errCode == null || !errCode.equals("ACK")) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                return;
            }

            // Cleared only after the ACK check, so a failed response keeps the current rows.
            bankcardList.clear();
            JSONArray beans = jobj.getJSONArray("bankAccounts");
            int length = 0;
            if (beans != null && (length = beans.length()) > 0) {
                for (int i = 0; i < length; i++) {
                    JSONObject banksInfo = beans.getJSONObject(i);
                    Bankcard bankcard = new Bankcard();
                    bankcard.setBankAccountId(banksInfo.getInt("bankAccountId"));
                    bankcard.setBankName(banksInfo.getString("bankName"));
                    bankcard.setBankNo(banksInfo.getString("bankNo"));
                    bankcard.setFullName(banksInfo.getString("fullName"));
                    // The server's value is replaced by the withdrawWay rule just below, so the
                    // mark follows the caller's selection as it does in initView.
                    bankcard.setLatest(banksInfo.getInt("latest"));

                    if (withdrawWay != null && withdrawWay.equals("bank")) {
                        if (this.bankcard != null && this.bankcard.getBankNo().equals(bankcard.getBankNo())) {
                            bankcard.setLatest(1);
                        } else {
                            bankcard.setLatest(0);
                        }
                    } else {
                        bankcard.setLatest(0);
                    }

                    bankcard.setStatus(banksInfo.getInt("status"));

                    bankcardList.add(bankcard);
                }
            }

            mAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            message = "网络异常，请稍后再试";
            e.printStackTrace();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles message 5. On ACK it marks WeChat bound, takes the nickname from "result", redraws
     * the row and sets the result to "weixin". It does not finish, so the result is delivered
     * whenever the screen closes, for example through the back arrow.
     */
    private void afterBind(String result) {
        String message = "";
        try {
            String wxName = "";
            JSONObject jobj = new JSONObject(result);

            String errCode = jobj.getString("errorCode");
            message = jobj.getString("errorMsg");
            if (errCode == null || !errCode.equals("ACK")) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                return;
            }

            weixinBinded = 1;
            wxName = jobj.getString("result");
            wxNickname = wxName;
            // initWeixinView, called right after, replaces this text with the formatted label.
            wxBindTV.setText(wxNickname == null ? "" : wxNickname);

            initWeixinView();

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

            Intent intent = new Intent();
            intent.putExtra("withdrawWay", "weixin");
            intent.putExtra("wxNickname", wxNickname);
            intent.putExtra("weixinBinded", weixinBinded);

            setResult(RESULT_OK, intent);
        } catch (JSONException e) {
            message = "网络异常，请稍后再试";
            e.printStackTrace();
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    // 删除成功后，重新加载列表数据
    private void returnToList() {
        bankcardList.clear();

        bankAccountIds = "";

        initBankListView();
        new getBankAccountsInfoThread().start();

    }

    // 获取微信用户信息
    private void parseWeixinInfo() {
        Toast.makeText(context, "获取用户信息", Toast.LENGTH_SHORT).show();
        showLoadingDialog("绑定中...");
        new parseWeixinUserInfoThread().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (wxReceiver != null) {
            unregisterReceiver(wxReceiver);
            wxReceiver = null;
        }
    }

    /**
     * Posts the raw response as message 13, even when it is null, because afterGetAlipayAuthInfo
     * returns quietly on empty input. Any exception becomes message 2 with a failure toast.
     */
    private class GetAlipayAuthInfoThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("fromAccountType", "doctor");

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getAlipayAuthInfo.action", paramsMap);
                Message msg = handler.obtainMessage(13);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "支付宝绑定失败");
                handler.sendMessage(msg);
            }
        }

    }

    /**
     * Sends the auth code and user id stored by afterAlipayAuth; a null user id is sent as an
     * empty string. The response goes out as message 14.
     */
    private class BindAlipayAccountThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("fromAccountType", "doctor");

                paramsMap.put("aliAuthCode", aliAuthCode);
                paramsMap.put("aliUserId", aliUserId == null ? "" : aliUserId);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/bindDoctorToAlipay.action", paramsMap);
                Message msg = handler.obtainMessage(14);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "支付宝绑定失败");
                handler.sendMessage(msg);
            }
        }
    }


    /**
     * ACK posts message 1. A non-ACK response with a message posts that text as message 2. A null
     * response, or one without a message, falls through to the generic failure text.
     */
    private class deleteBankcardThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("bankAccountIds", bankAccountIds);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/deleteBankAccounts.action", paramsMap);
                if (result != null) {
                    Result json = new Gson().fromJson(result, Result.class);
                    if (json != null && json.getErrorCode() != null && "ACK".equals(json.getErrorCode())) {
                        handler.sendEmptyMessage(1);
                        return;
                    } else {
                        String msg = json.getMessage();
                        if (!TextUtils.isEmpty(msg)) {
                            Message msg2 = handler.obtainMessage(2);
                            msg2.getData().putString("errorMsg", msg);
                            handler.sendMessage(msg2);
                            return;
                        }
                    }
                }
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "更新失败");
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Reloads the account data for afterLoadBanks. A null response posts the generic failure
     * message instead of message 7.
     */
    private class getBankAccountsInfoThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("doctorAccountNo", accountNo);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getDoctorAccountBalance.action", paramsMap);
                if (result != null) {
                    Message msg = handler.obtainMessage(7);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                    return;
                }
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "更新失败");
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Unlike the other threads, it posts message 11 without a null check; updateBalanceInfo
     * ignores an empty result.
     */
    private class GetBalanceThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("fromAccountType", "doctor");
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/getDoctorAccountBalanceV2.action", paramsMap);

                Log.d("请求返回", result);
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Exchanges the WeChat code for the user's info on the server; the response goes out as
     * message 5.
     */
    private class parseWeixinUserInfoThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("fromAccountType", "doctor");
                paramsMap.put("code", wxCode);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/im/parseAppUserInfo.action", paramsMap);
                if (result != null) {
                    Message msg = handler.obtainMessage(5);
                    msg.getData().putString("resultJsonStr", result);
                    handler.sendMessage(msg);
                    return;
                }
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "更新失败");
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Posts the unbind response under `what` 15; exceptions post message 2.
     */
    private class UnBindAlipayAccountThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("fromAccountNo", accountNo);
                paramsMap.put("fromAccountType", "doctor");
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.doctor-app.example/gateway/unbindDoctorToAlipay.action", paramsMap);

                Message msg = handler.obtainMessage(15);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "支付宝绑定失败");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Static, holding only a weak reference, so queued messages do not keep a destroyed activity
     * alive; it returns if the activity has been collected. It is created on the main thread in
     * onCreate, so handleMessage runs on the UI thread and the after* methods may touch views.
     */
    static class MyHandler extends Handler {
        WeakReference<BankcardChooseActivity> mActivity;

        MyHandler(BankcardChooseActivity activity) {
            mActivity = new WeakReference<BankcardChooseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BankcardChooseActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Every message hides the loading dialog first, including messages from flows that
            // never showed it.
            theActivity.hideLoadingDialog();
            // Codes: 1 delete succeeded, 2 error toast, 5 WeChat bind result, 7 card reload, 11
            // balance info, 13 Alipay auth info, 14 Alipay bind result, SDK_AUTH_FLAG Alipay SDK
            // result.
            switch (msg.what) {
                case 1:
                    Toast.makeText(theActivity, "删除成功", Toast.LENGTH_SHORT).show();
                    theActivity.returnToList();
                    break;
                case 5: // 微信绑定结果
                    Bundle bundle5 = msg.getData();
                    String value5 = bundle5.getString("resultJsonStr");
                    theActivity.afterBind(value5);
                    break;
                case 2:
                    Bundle bundle = msg.getData();
                    String value = bundle.getString("errorMsg");
                    Toast.makeText(theActivity, value, Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    String result = msg.getData().getString("resultJsonStr");
                    theActivity.afterLoadBanks(result);
                    break;
                case 11: {
                    Bundle bundle6 = msg.getData();
                    String info = bundle6.getString("resultJsonStr");
                    theActivity.updateBalanceInfo(info);
                }
                break;
                case 13: {
                    Bundle bundle6 = msg.getData();
                    String info = bundle6.getString("resultJsonStr");
                    theActivity.afterGetAlipayAuthInfo(info);
                }
                break;
                case 14: {
                    Bundle bundle8 = msg.getData();
                    String info = bundle8.getString("resultJsonStr");
                    theActivity.afterBindAlipay(info);
                }
                break;
                case SDK_AUTH_FLAG:
                    // alipayAuthV2 puts the map returned by authV2 into obj, which is what makes
                    // this cast hold.
                    Map resultMap = (Map<String, String>) msg.obj;
                    theActivity.afterAlipayAuth(resultMap);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Inner, non-static class, so it can write wxCode and call parseWeixinInfo on the activity. A
     * missing resultCode becomes an empty string and therefore falls into the failure branch.
     */
    class wxAuthFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String resultCode = intent.getStringExtra("resultCode");
            if (resultCode == null) {
                resultCode = "";
            }

            if (resultCode.equals("success")) {
                wxCode = intent.getStringExtra("wxCode");
                parseWeixinInfo();
            } else if (resultCode.equals("cancel")) { // 取消微信授权登录
                Toast.makeText(context, "操作取消", Toast.LENGTH_SHORT).show();
            } else { // 微信登录失败
                Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Reads rows from the same list object the activity refills, so a notify call is enough to
     * pick up changes.
     */
    private class BankcardEditAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private List<Bankcard> bankcardList;

        private String optType;

        private Handler handler;

        private onRightItemClickListener mListener;

        BankcardEditAdapter(Context context, Handler handler, String optType, List<Bankcard> bankList) {
            inflater = LayoutInflater.from(context);
            this.bankcardList = bankList;
            this.handler = handler;
            this.optType = optType;
        }

        @Override
        public int getCount() {
            // The size is read live from the shared list, so deletions and reloads show up on the
            // next layout.
            return bankcardList.size();
        }

        @Override
        public Object getItem(int position) {
            return bankcardList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because rows have no stable id of their own.
            return position;
        }

        public void setRightItemClickListener(onRightItemClickListener listener) {
            mListener = listener;
        }

        /**
         * Rows are reused through the ViewHolder tag. The delete listener is attached only when a
         * row is first inflated; it reads the current position from the tag set on each bind.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.adapter_bank_list, null);

                holder.tvName = convertView.findViewById(R.id.text);

                holder.item_left = convertView.findViewById(R.id.item_left);
                holder.item_right = convertView.findViewById(R.id.item_right);
                LinearLayout.LayoutParams leftLP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                holder.item_left.setLayoutParams(leftLP);
                // The right-hand area has a fixed width of 130 pixels, since LayoutParams sizes
                // are in pixels, while the left part fills the rest.
                LinearLayout.LayoutParams rightLP = new LinearLayout.LayoutParams(130, ViewGroup.LayoutParams.MATCH_PARENT);
                holder.item_right.setLayoutParams(rightLP);
                holder.item_right.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onRightItemClick(v, (Integer) v.getTag());
                        }
                    }
                });

                holder.ivIcon = convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The tag is refreshed on every bind, so a reused row reports its current position to
            // the delete listener.
            holder.item_right.setTag(position);

            Bankcard bankcard = bankcardList.get(position);
            if (bankcard.getLatest() == 1) {
                holder.ivIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same whether or not the card
                // is marked.
                holder.ivIcon.setVisibility(View.INVISIBLE);
            }


            if (bankcard != null) {
                // Shows bank name, holder name and the last four digits of the number. Math.max
                // covers numbers shorter than four: "62220123" yields "0123", while "12" yields
                // "12".
                String cardTxt = bankcard.getBankName() + "（" + bankcard.getFullName() + " " +
                        bankcard.getBankNo().substring(Math.max(0, bankcard.getBankNo().length() - 4)) + "）";
                holder.tvName.setText(cardTxt);
            }
            return convertView;
        }

        private class ViewHolder {
            TextView tvName;
            RelativeLayout item_left;
            RelativeLayout item_right;

            ImageView ivIcon;
        }
    }


    // 调起支付宝授权
    public void alipayAuthV2() {
        // Reads the auth info stored by afterGetAlipayAuthInfo; a blank value stops with a failure
        // toast before any thread starts.
        if(UtilString.isBlank(alipayAuthInfo)) {
            Toast.makeText(context, "支付宝绑定失败", Toast.LENGTH_SHORT).show();
            return;
        }

        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(BankcardChooseActivity.this);
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(alipayAuthInfo, true);

                // The result map travels in obj under SDK_AUTH_FLAG, so MyHandler can pass it to
                // afterAlipayAuth on the main thread.
                Message msg = new Message();
                msg.what = SDK_AUTH_FLAG;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        // 在子线程中调用授权接口
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * Wraps the SDK map in AuthResult. On success it stores the user id and auth code in fields
     * before starting the bind thread, because that thread reads them from there. Any other
     * outcome only shows a cancel toast.
     */
    private void afterAlipayAuth(Map<String, String> resultMap) {
        AuthResult authResult = new AuthResult(resultMap, true);
        String resultStatus = authResult.getResultStatus();

        // resultStatus 为“9000”且result_code 为“200”则代表授权成功
        if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
            authResult.getAlipayOpenId();
            aliUserId = authResult.getUserId();
            aliAuthCode = authResult.getAuthCode();

            new BindAlipayAccountThread().start();  // 绑定
        } else {
            // 其他状态值则为授权失败
            Toast.makeText(context, "操作取消", Toast.LENGTH_SHORT).show();
        }
    }
}
