/*
 * Handles callbacks that the WeChat SDK delivers to this activity: onCreate builds an IWXAPI,
 * registers the app id and passes the launching intent to handleIntent, which calls back into
 * onReq or onResp. onResp turns a login (auth) result into a package-scoped "weixin_auth_result"
 * broadcast. It turns a share result into a short toast, plus a "prescription_send_to_wx_success"
 * broadcast on success. The activity always finishes once a response has been handled.
 */
package com.cyvonor.doctor.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    //IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);

        //将应用的appId注册到微信
        api.registerApp("YOUR_WX_APP_ID");

        // This must run after registerApp, because it is what dispatches the intent's data to
        // onReq or onResp on this object.
        api.handleIntent(getIntent(), this);

    }

    /**
     * 微信发送的请求将回调到onReq方法
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }

    /**
     * 接收微信的回调响应
     */
    @Override
    public void onResp(BaseResp baseResp) {
        String result = "";
        Bundle bundle = getIntent().getExtras();
        // The auth response is rebuilt from the activity's own intent extras rather than cast from
        // baseResp, so errCode and code come from that bundle.
        SendAuth.Resp resp = new SendAuth.Resp(bundle);
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                String resultCode = "";
                String code = "";

                //ERR_OK = 0,     用户同意
                //ERR_AUTH_DENIED = -4,  用户拒绝授权
                //ERR_USER_CANCEL = -2,  用户取消
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        resultCode = "success";
                        code = resp.code;
                        break;
                    default:
                        resultCode = "failure";
                }
                // This second switch overrides the first: a user cancel (-2) first becomes
                // "failure" and then "cancel", while a denial (-4) stays "failure".
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        resultCode = "cancel";
                        break;
                }

                String action = "";
                String wxCode = "";
                action = "weixin_auth_result";
                wxCode = code;
                Intent intent = new Intent();
                intent.setAction(action);
                intent.putExtra("resultCode", resultCode);
                intent.putExtra("wxCode", wxCode);
                // Limiting the broadcast to this app's package keeps the auth code from reaching
                // receivers in other apps.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                finish();
                // The auth branch leaves result empty, so the toast below is skipped for logins.
                break;

            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                // Error codes other than these three leave result empty, so no toast is shown.
                switch (baseResp.errCode){
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        result = "分享已取消";
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        result = "分享失败";
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        intent = new Intent();
                        intent.setAction("prescription_send_to_wx_success");
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        result = "分享成功";
                        break;
                }
                break;
            default:
                break;
        }
        // A toast appears only for share results; every other path reaches finish with an empty
        // result.
        if (!result.equals("")) {
            Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
