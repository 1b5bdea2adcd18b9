/*
 * Receives WeChat Pay results and reports them to the rest of this app as a package-scoped
 * broadcast. onCreate and onNewIntent both hand the current intent to the SDK, which calls onResp
 * on this object. Only pay-type responses are acted on, and only they close the activity.
 */
package com.cyvonor.doctor.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private static final String TAG = "com.cyvonor.doctor.activity.wxapi.WXPayEntryActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        api.registerApp("YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so later getIntent calls see the new launch rather
        // than the first one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {

        // Responses of any other type are ignored, and the activity is not finished for them.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            //不等于0的情况都处理成支付失败

            String resultCode = "";

            // Only errCode 0 counts as success; any other code, such as a cancel, is reported as
            // "failure".
            switch (resp.errCode) {
                case 0:
                    resultCode = "success";
                    break;

                default:
                    resultCode = "failure";
            }

            String action = "";
            // The same action is sent for failures too; receivers must read the "resultCode" extra
            // to learn the outcome.
            action = "prescription_wx_pay_success";
            Intent intent = new Intent();
            intent.setAction(action);
            intent.putExtra("resultCode", resultCode);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            finish();

        }
    }
}
