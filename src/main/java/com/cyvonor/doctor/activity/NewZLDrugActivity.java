/*
 * Collects a treatment drug's name, spec and price, all required, asks for confirmation in a
 * DialogSelect, and then posts them on a background thread with the logged-in doctor account and
 * an empty unit. The thread reports to MyHandler on the main thread: what 1 means the server
 * answered ACK and opens a success DialogMsgOpt whose confirm button closes the screen, and what 2
 * carries an error text shown as a toast. The name, spec and price fields are set by submit on the
 * main thread before the thread starts, and the thread reads them.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 新建治疗项目药品
 */
public class NewZLDrugActivity extends BaseActivity {

    /**
     * Annotation injection binds the views and routes taps on back and save to click; the three
     * edit texts are bound without listeners.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.save_tv)
    private TextView saveTV;

    @ViewInject(id = R.id.name_et)
    private EditText nameET;
    @ViewInject(id = R.id.spec_et)
    private EditText specET;
    @ViewInject(id = R.id.price_et)
    private EditText priceET;

    private MyHandler handler;
    protected DialogLoading loadingDialog;
    /**
     * Captured by submit and read by AddDoctorZLDrugThread when it builds the request.
     */
    private String name, spec, price;
    private DialogSelect existDialog;
    /**
     * The activity itself, kept so the anonymous dialog listeners can build dialogs.
     */
    private Context context;
    private DialogMsgOpt forceDialog;
    /**
     * Login name from the "data" preferences, or an empty string if none is stored.
     */
    private String doctorAccountNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_zl_drug);

        handler = new MyHandler(this);
        context = this;
        loadingDialog = new DialogLoading(this);

        SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

    }

    /**
     * Called by MyHandler before every message, so the spinner never stays up after a reply.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    /**
     * Only a click on rl_confirm_btn closes the dialog and the activity; other clicks in the
     * dialog leave both open.
     */
    private void afterSavePatientSuccess() {
        forceDialog = new DialogMsgOpt(context, "药品提交成功", "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                    finish();
                }
            }
        });
        forceDialog.show();
    }

    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.save_tv:
                submit();
                break;
        }
    }

    /**
     * 提交信息
     */
    private void submit() {
        // 验证名称
        name = nameET.getText().toString().trim();
        // Checks run in order and stop at the first missing field, so only one toast appears. The
        // price is sent as entered text and is not parsed here.
        if (UtilString.isBlank(name)) {
            Toast.makeText(this, "请输入项目名称", Toast.LENGTH_SHORT).show();
            return;
        }
        spec = specET.getText().toString().trim();
        if (UtilString.isBlank(spec)) {
            Toast.makeText(this, "请输入规格", Toast.LENGTH_SHORT).show();
            return;
        }
        price = priceET.getText().toString().trim();
        if (UtilString.isBlank(price)) {
            Toast.makeText(this, "请输入价格", Toast.LENGTH_SHORT).show();
            return;
        }

        // Nothing is sent until the user confirms; cancel only closes the dialog and keeps the
        // form.
        existDialog = new DialogSelect(context, "确定保存治疗项目吗？", "",
                "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    case R.id.rl_cancel:// 取消
                        existDialog.dismiss();

                        break;
                    case R.id.rl_confirm:// 确定
                        existDialog.dismiss();
                        // The loading dialog goes up before the thread starts, and MyHandler hides
                        // it.
                        loadingDialog.show();
                        new AddDoctorZLDrugThread().start();
                        break;
                }
            }
        });
        existDialog.show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && isShouldHideKeyboard(v, event)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // All three dialogs are dismissed so none outlives the activity window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    private class AddDoctorZLDrugThread extends Thread {

        @Override
        public void run() {
            // Stays empty when the reply is null, has no errorCode, or is a non-ACK reply with no
            // message; the toast then has empty text.
            String errorMsg = "";
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("drugName", name);
                map.put("spec", spec);
                // The unit is always sent as an empty string.
                map.put("unit", "");
                map.put("price", price);


                // Blocking call; the result is a JSON string or null.
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/addDoctorZLDrugs.action", map);

                if (result != null) {
                    Log.e("收到添加患者返回值", result);
                    JSONObject r = new JSONObject(result);
                    if (r.has("errorCode")) {
                        if (r.getString("errorCode") != null && r.getString("errorCode").equals("ACK")) {
                            // Returning here skips the error message below, so exactly one message
                            // is sent per request.
                            handler.sendEmptyMessage(1);
                            return;
                        } else if (r.has("message")) {
                            errorMsg = r.getString("message");
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including a reply that is not valid JSON, is reported with the
                // same network-retry text.
                errorMsg = "网络异常，请稍后重试。";
            }

            // Every path that did not return on ACK ends here as a what 2 message.
            Message message = handler.obtainMessage();
            message.obj = errorMsg;
            message.what = 2;
            message.sendToTarget();

            super.run();
        }
    }

    /**
     * Static, holding the activity only weakly, so a pending reply does not keep a closed screen
     * alive; the message is dropped if the activity is gone.
     */
    static class MyHandler extends Handler {
        WeakReference<NewZLDrugActivity> mActivity;

        MyHandler(NewZLDrugActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewZLDrugActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            // Runs before the switch, so the loading dialog closes for both message types.
            activity.hideLoading();

            switch (msg.what) {

                case 1:
                    activity.afterSavePatientSuccess();
                    break;
                case 2:
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

}
