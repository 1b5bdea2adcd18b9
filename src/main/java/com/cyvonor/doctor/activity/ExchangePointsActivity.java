/*
 * Lets a doctor enter an amount and place an exchange-points order, then hands the order to the
 * payment screen. A TextWatcher keeps the amount field to at most two decimals. submitWithdraw
 * starts WithdrawThread, which posts to the server and reports back through MyHandler. A
 * successful order opens PrescriptionOrderPayActivity with request code 2; when it returns
 * RESULT_OK, this activity finishes with RESULT_OK too. isClicked blocks repeat submissions until
 * a reply has been handled.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelectV4;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class ExchangePointsActivity extends BaseActivity{
	private Context context;
	private String accountNo;
	@ViewInject(id=R.id.price_et)
	private EditText priceET;
	@ViewInject(click="click",id=R.id.withdraw_btn)
	private Button withdrawBtn;
	@ViewInject(click="click",id=R.id.toback)
	private ImageView backIV;
	/**
	 * Trimmed amount text set on the main thread before WithdrawThread starts and read by it.
	 */
	private String priceString;
	private DialogMsgOpt forceDialog;
	private DialogSelectV4 confirmDialog;
	/**
	 * Set when a request starts and cleared by both reply handlers, so a second tap is ignored
	 * while one is in flight.
	 */
	private boolean isClicked=false;
	private MyHandler handler;
	
	/**
	 * The handler is created here, on the main thread, before anything can post to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchane_points);
		this.handler=new MyHandler(this);
		this.context = this;
		SharedPreferences sharedata=getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo=sharedata.getString("loginname", "");
		initPriceEditView();
	}
	
	/**
	 * setText inside afterTextChanged fires the watcher again; each branch yields text that the
	 * next pass leaves alone.
	 */
	private void initPriceEditView(){
		priceET.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            	String temp = s.toString();

                // 以"00"开头时清空输入
                if (temp.startsWith("00")) {
                	priceET.setText("");
                } else if(temp.equals(".")){
                	// A lone "." becomes "0." with the cursor after it.
                	priceET.setText("0.");
                	priceET.setSelection(2);
                } else if (temp.contains(".")) {
                    // Trims to two digits after the last dot. Example: "12.345" has its dot at 2,
                    // and 2 < 5 - 3, so the text becomes "12.34" with the cursor at 5; on the next
                    // pass 2 < 2 fails and it stops.
                    if(temp.lastIndexOf(".") < temp.length() - 3){
                    	priceET.setText(temp.substring(0,temp.lastIndexOf(".")+3));
                    	priceET.setSelection(temp.lastIndexOf(".")+3);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	
            }

        });
	}
	
	/**
	 * Posts the order and reports a non-null reply as message 1. A null reply or any exception
	 * falls through to message 2 with a fixed text.
	 */
	private class WithdrawThread extends Thread{
		public void run(){
			try{
				Map<String, String> paramsMap= new HashMap<String, String>();
				paramsMap.put("fromAccountType", "doctor");
				paramsMap.put("fromAccountNo", accountNo);
				paramsMap.put("price", priceString);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/exchangePointsOrder.action", paramsMap);
				if(resultJsonStr!=null){
					Log.e("收到返回值", resultJsonStr);
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("responseStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(2);
			msg.getData().putString("errorMsg", "充值失败，请稍后重试");
			handler.sendMessage(msg);
			super.run();
		}
	}
	
	/**
	 * Clears isClicked first, so a new submit is possible whatever follows. On "ACK" it forwards
	 * the order fields to the payment screen; a missing field throws and is only printed.
	 */
	private void afterWithdrawSuccess(String withdrawFormString) {
		isClicked=false;
		try{
			JSONObject jsonObject = new JSONObject(withdrawFormString);
			String errorCode = jsonObject.getString("errorCode");
			if(errorCode.equals("ACK")){
				String orderId = jsonObject.getString("orderId");
				String orderNo = jsonObject.getString("orderNo");
				String paymentNo = jsonObject.getString("paymentNo");
				String orderType = jsonObject.getString("orderType");
				Double price = jsonObject.getDouble("price");
				String name = jsonObject.getString("name");
				Double needPayPrice = jsonObject.getDouble("needPayPrice");
				Double usedAccountBalance = jsonObject.getDouble("usedAccountBalance");
				Intent intent = new Intent(this, PrescriptionOrderPayActivity.class);
				intent.putExtra("orderNo", orderNo);
				intent.putExtra("totalPrice", price);
				intent.putExtra("usedAccountBalance", usedAccountBalance);
				intent.putExtra("needPayPrice", needPayPrice);
				intent.putExtra("orderName", name);
				intent.putExtra("paymentNo", paymentNo);
				intent.putExtra("orderType", orderType);
				intent.putExtra("fromPage", "exchangePoints");
				startActivityForResult(intent, 2);
			}else{
				// A server-side rejection goes through handler code 2, so it is shown by
				// afterWithdrawFail with the server's errorMsg.
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("errorMsg", jsonObject.getString("errorMsg"));
				handler.sendMessage(msg);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful payment (request 2, RESULT_OK) closes this screen; other results keep
		// it open for another try.
		if(resultCode==RESULT_OK&&requestCode==2){
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Re-enables submission even when reason is null or empty, in which case no dialog is shown.
	 */
	private void afterWithdrawFail(String reason) {
		isClicked=false;
		if(reason!=null&&reason.length()>0){
			forceDialog = new DialogMsgOpt(context, reason, "确定", new View.OnClickListener() {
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.withdraw_btn:
				submitWithdraw();
				break;
			case R.id.toback:
				finish();
				break;
			default:
				break;
		}
	}

	/**
	 * An empty field shows an error and does not set isClicked. The duplicate check comes after
	 * validation.
	 */
	private void submitWithdraw(){
		priceString=priceET.getText().toString().trim();
		if(priceString==null||priceString.length()<=0){
			this.showError("请输入充值金额");
			return;
		}
		if(isClicked){
			return;
		}
		isClicked=true;
		new WithdrawThread().start();
	}
	
	private void showError(String msg){
		this.forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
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
	 * Runs reply handling on the main thread and holds the activity weakly, dropping messages once
	 * it is gone.
	 */
	static class MyHandler extends Handler {
        WeakReference<ExchangePointsActivity> mActivity;

        MyHandler(ExchangePointsActivity activity) {
            mActivity = new WeakReference<ExchangePointsActivity>(activity);
        }

        public void handleMessage(Message msg) {
        	ExchangePointsActivity activity = mActivity.get();
            if (activity == null) { return; }
            int what=msg.what;
            switch(what){
            	case 1:
            		activity.afterWithdrawSuccess(msg.getData().getString("responseStr"));
            		break;
            	case 2:
            		activity.afterWithdrawFail(msg.getData().getString("errorMsg"));
            		break;
            }
        }
    }
	
}
