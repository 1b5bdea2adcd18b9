/*
 * Lets the user add a bank card by picking a bank from a server-supplied list and typing a card
 * number and holder name. onCreate reads the login name, starts getBankThread when the network is
 * up, and may preset the holder name from the intent. Worker threads call the gateway with
 * blocking posts and report back through the handler's message codes, so results are applied on
 * the main thread. On an "ACK" reply the activity returns a Bankcard built from the shared fields
 * bank, bankAccount, fullName and bankAccountId with RESULT_OK. On failure it shows a dialog.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Bankcard;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBankActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.bank_name_tv)
	private TextView bankNameTV;
	@ViewInject(id = R.id.bank_name_rl)
	private RelativeLayout bankNameRL;
	@ViewInject(id = R.id.account_et)
	private EditText accountET;
	@ViewInject(id = R.id.name_et)
	private EditText nameET;
	@ViewInject(click = "click", id = R.id.btn_submit)
	private Button submitBtn;

	/**
	 * Set to "" in onCreate and replaced only by a pick in onActivityResult, so the length check
	 * in click works without a null check.
	 */
	private String bank;// 开户行
	private static final int FLAG_PICK_LOCATION = 8;
	private static final int FLAG_PICK_BANK = 9;
	private String bankAccount;// 银行卡账号
	private String fullName;// 开户人姓名
	private String branchName;// 支行
	private String accountNo;// 登录帐号
	/**
	 * Starts at 1 and is replaced only when an "ACK" reply's "result" parses as an int; otherwise
	 * the returned Bankcard keeps the earlier value.
	 */
	private int bankAccountId;
	private String province;
	private String city;
	private String cityId;
	private ArrayList<String> provinceIdList;
	private String bankFullname;
	/**
	 * Rebuilt empty in every onCreate; cityLists.get(i) holds the city names of
	 * provinceList.get(i), and cityIdLists follows the same layout for ids.
	 */
	public static ArrayList<String> provinceList;
	public static ArrayList<ArrayList<String>> cityLists;
	private ArrayList<ArrayList<String>> cityIdLists;
	private DialogLoading dialog_load;
	private DialogMsgOpt forceDialog;

	/**
	 * Filled by getBankThread off the main thread and then shown by the picker; the picker's
	 * returned index is looked up in this same list, so its order must not change after loading.
	 */
	private ArrayList<String> bankList = new ArrayList<String>();
	/**
	 * Created with the main looper, so worker threads can hand results here for UI work: 1 means
	 * banks loaded, 6 means card added, 7 means adding failed, 3 is ignored, and any other code
	 * closes dialog_load.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// The bank row becomes clickable only once the bank list has arrived.
				setBankAdapter();

				break;
			case 6:
				// Packs the fields filled by click and AddBankCardThread into the "bankcard" extra
				// for the caller.
				Intent intent = new Intent();
				Bankcard item = new Bankcard();
				item.setBankAccountId(bankAccountId);
				item.setBankName(bank);
				item.setBankNo(bankAccount);
				item.setFullName(fullName);
				item.setLatest(1);
				item.setStatus(1);
				intent.putExtra("bankcard", item);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case 7:
				try {
					String errorMsg = msg.getData().getString("errorMsg");
					// A missing or blank text from the thread falls back to the generic failure
					// message.
					if (UtilString.isBlank(errorMsg))
						errorMsg = "添加银行卡失败";

					forceDialog = new DialogMsgOpt(NewBankActivity.this, errorMsg, "确定", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getId() == R.id.rl_confirm_btn) {
								forceDialog.dismiss();
							}
						}
					});
					forceDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 3:
				break;
			default:
				dialog_load.dismiss();
				break;
			}
		};
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_bank_card);
		dialog_load = new DialogLoading(this);
		bank = "";
		province = "";
		city = "";
		bankAccountId = 1;
		// Empty when no login is stored, and sent to the server as it is.
		accountNo = getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", "");

		provinceList = new ArrayList<String>();
		cityLists = new ArrayList<ArrayList<String>>();

		provinceIdList = new ArrayList<String>();
		cityIdLists = new ArrayList<ArrayList<String>>();
		// With no network, no bank list is fetched, the row never gets a listener, bank stays "",
		// and submit keeps stopping at the pick-bank toast.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			// 网络是否可用

			new getBankThread().start();

		}
		// A non-blank preset name fills the field and makes it unfocusable, so the holder name
		// cannot be edited.
		bankFullname = getIntent().getStringExtra("bankFullname");
		nameET.setText(bankFullname != null ? bankFullname : "");
		if(UtilString.isNotBlank(bankFullname)) {
			nameET.setFocusable(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// "choice" defaults to 0 and indexes bankList; for example, a choice of 2 stores the third
		// loaded bank name in bank and on screen.
		if (requestCode == FLAG_PICK_BANK && resultCode == RESULT_OK) {
			if(data != null) {
				int choice = data.getIntExtra("choice", 0);
				bank = bankList.get(choice);
				bankNameTV.setText(bank);
			}
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		// The checks run in the order bank, card number, holder name; the first one missing shows
		// a toast and returns, so no request is sent.
		case R.id.btn_submit:
			// 开户行
			if (bank.length() == 0) {
				Toast.makeText(this, "请选择开户行", Toast.LENGTH_SHORT).show();
				return;
			}
			// 验证银行卡号
			bankAccount = accountET.getText().toString().trim();
			if (bankAccount == null || bankAccount.length() == 0) {
				Toast.makeText(this, "请输入银行卡号", Toast.LENGTH_SHORT).show();
				return;
			}

			// 验证开户人
			fullName = nameET.getText().toString().trim();
			if (fullName == null || fullName.length() == 0) {
				Toast.makeText(this, "请输入开户人姓名", Toast.LENGTH_SHORT).show();
				return;
			}
			// The thread reads bank, bankAccount and fullName, which are set just above, so the
			// request uses the values that passed the checks.
			new AddBankCardThread().start();
			break;
		}
	}

	private class AddBankCardThread extends Thread {
		public void run() {
			try {
				// 设置参数
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("bankName", bank);
				params.put("bankNo", bankAccount);
				params.put("fullName", fullName);
				String url = "https://m.service.example/gateway/addBankAccount.action";
				WebRequestUtils webU = WebRequestUtils.getInstance(getApplicationContext());
				String str = webU.synPost(url, params);
				// A null reply sends no message, so neither the result nor the error dialog
				// appears.
				if (str != null) {
					Log.e("添加提现银行卡返回值", str);
					String errorMsg = "添加银行卡失败";
					try {
						JSONObject obj = new JSONObject(str);
						// A reply without "errorMsg" keeps the default text.
						errorMsg = obj.optString("errorMsg", errorMsg);
						// Only errorCode "ACK" counts as success; for example,
						// {"errorCode":"ACK","result":"57"} sets bankAccountId to 57 and sends 6,
						// and a non-numeric result keeps the old id.
						if (obj.has("errorCode") && obj.getString("errorCode").equals("ACK")) {
							if (obj.has("result")) {
								try {
									bankAccountId = Integer.parseInt(obj.getString("result"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							handler.sendEmptyMessage(6);
							return;
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					// The text travels in the message's data Bundle, which handler case 7 reads
					// under "errorMsg".
					Message msg = handler.obtainMessage(7);
					msg.getData().putString("errorMsg", errorMsg);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}
	}

	private void setBankAdapter() {
		bankNameRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				accountET.clearFocus();
				nameET.clearFocus();
				Intent intent = new Intent();
				// An empty list makes the click do nothing.
				if (bankList.size() > 0) {
					intent.setClass(NewBankActivity.this, SinglePickActivity.class);
					intent.putStringArrayListExtra("list", bankList);
					intent.putExtra("title", "请选择开户行");
					// The pick comes back to onActivityResult under FLAG_PICK_BANK.
					startActivityForResult(intent, FLAG_PICK_BANK);
				}
			}
		});
	}

	private class getBankThread extends Thread {
		public void run() {
			try {
				// 设置参数
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				String url = "https://m.service.example/gateway/getAvailBanks.action";
				WebRequestUtils webU = WebRequestUtils.getInstance(getApplicationContext());
				String str = webU.synPost(url, params);
				if (str != null) {
					Log.e("可用银行", str);
					JSONObject obj = new JSONObject(str);
					// A reply without "banks" throws, is caught below, and skips message 1, so the
					// row stays without a listener.
					JSONArray arr = obj.getJSONArray("banks");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject o = arr.getJSONObject(i);
						if (o != null) {
							if(o.has("bankName"))
							{
								String bankName = o.getString("bankName");
								// Empty names are skipped, so every entry in the picker is a
								// usable bank name.
								if(bankName !=null&&bankName.length()>0){
									bankList.add(bankName);
								}
							}
						}
					}
					// Sent even when no banks were added; the row's click then opens nothing.
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private class getCityListThread extends Thread {
		public void run() {
			try {
				String url = "https://m.service.example/gateway/getProvincesWithCities.action";
				WebRequestUtils webU = WebRequestUtils.getInstance(getApplicationContext());
				String str = webU.synPost(url, null);
				if (str != null) {
					Log.e("省", str);
					JSONObject obj = new JSONObject(str);
					JSONArray provincearr = obj.getJSONArray("provinces");
					for (int i = 0; i < provincearr.length(); i++) {
						// Fills the parallel lists by index i; any missing key throws and leaves
						// them partly filled, because the catch only logs.
						provinceIdList.add(provincearr.getJSONObject(i).getString("locId"));
						provinceList.add(provincearr.getJSONObject(i).getString("name"));
						JSONArray cityarr = provincearr.getJSONObject(i).getJSONArray("cities");
						ArrayList<String> cityIdList = new ArrayList<String>();
						ArrayList<String> cityList = new ArrayList<String>();
						for (int j = 0; j < cityarr.length(); j++) {
							cityIdList.add(provincearr.getJSONObject(i).getJSONArray("cities").getJSONObject(j)
									.getString("locId"));
							cityList.add(provincearr.getJSONObject(i).getJSONArray("cities").getJSONObject(j)
									.getString("name"));
						}
						cityIdLists.add(cityIdList);
						cityLists.add(cityList);
					}
					// Code 3 falls under the handler's empty case, so nothing follows on the UI.
					handler.sendEmptyMessage(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Closes an open error dialog so it does not outlive the activity's window.
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
}
