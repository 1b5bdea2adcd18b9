/*
 * A screen where a doctor picks a service item, sets its price and note, and sends it to a
 * patient. On create it reads the doctor account from shared preferences and the patient from the
 * intent, then starts a worker thread that fetches the item list. Worker threads never touch
 * views; they pack the JSON text into a Message, and MyHandler dispatches by code: 5 for the item
 * list, 2 for the send result, 3 for an error toast. Tapping the item row opens
 * MedicalServiceItemsActivity with the fetched list, and its result fills the form. Sending first
 * validates the form, then asks for confirmation, then posts from sendMsgThread.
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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.tencent.mid.util.Util;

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
 * 发送医事服务的页面
 */
public class MedicalServiceAddActivity extends BaseActivity {
	/**
	 * Preferences file "data"; the logged-in doctor's account is read from its "loginname" key,
	 * and is an empty string when that key is absent.
	 */
	private SharedPreferences sharedata;
	private Context context;
	/**
	 * Rows shown by TipsAdapter, rebuilt from the response's "tips" array as one header row
	 * followed by one row per tip.
	 */
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
	/**
	 * Created in onCreate before any thread starts, so its messages are handled on the thread that
	 * created the activity.
	 */
	private MedicalServiceAddActivity.MyHandler handler;
	@ViewInject(id = R.id.lv_tips)
	private ListView mListView;
	private TipsAdapter adapter;
	/**
	 * Items parsed from the fetch response, handed whole to the picker screen as a Serializable
	 * extra.
	 */
	private ArrayList<Drug> drugItems=new ArrayList<Drug>();
	private String doctorAccountNo, patientAccountNo, fullName;
	private DialogSelect existDialog;
	@ViewInject(id = R.id.et_price)
	private EditText priceET;
	@ViewInject(id = R.id.et_content)
	private EditText memoET;
	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	@ViewInject(click = "click", id = R.id.rl_drugname)
	private RelativeLayout drugnameRL;
	@ViewInject(id = R.id.tv_drug_name)
	private TextView drugnameTV;
	@ViewInject(click = "click", id = R.id.tv_new_record)
	private TextView introTV;
	/**
	 * Set only when the fetch response carries a non-blank "pageUrl"; the intro link does nothing
	 * until then.
	 */
	private String pageUrl;
	
	/**
	 * drugId and lookupId come only from the picker result. drugName, price and memo are also read
	 * back from the views in sendMsg, so any edits the user made are what gets sent.
	 */
	private String drugId,drugName,price,memo,lookupId;
	private DialogMsgOpt forceDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_service_add);
		context = this;
		handler = new MedicalServiceAddActivity.MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		Intent intent=getIntent();
		patientAccountNo=intent.getStringExtra("patientAccountNo");
		fullName=intent.getStringExtra("fullName");
		adapter = new TipsAdapter(context, expressList);
		mListView.setAdapter(adapter);
		
		// Started last, because the thread posts through handler and the results fill adapter,
		// which must already exist.
		new GetMedicalServiceItemsThread().start();
	}

	/**
	 * Bound through the ViewInject click attribute for the back icon, item row, send button and
	 * intro link.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_drugname:
			Intent i=new Intent();
			i.setClass(context, MedicalServiceItemsActivity.class);
			i.putExtra("drugs", drugItems);
			// Request code 27 is the value onActivityResult matches to pick up the chosen item.
			startActivityForResult(i, 27);
			break;
		case R.id.tv_startchat:
			sendMsg();
			break;
		case R.id.tv_new_record:
			if(!UtilString.isBlank(pageUrl)){
				Intent chatlite = new Intent();
				chatlite.setClass(context, WebViewActivity.class);
				chatlite.putExtra("pageUrl", pageUrl);
				chatlite.putExtra("needShare", true);
				
				startActivity(chatlite);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or backed-out picker leaves the earlier selection and field contents as they
		// were.
		if (resultCode == RESULT_OK) {
			if (requestCode == 27) {
				drugId = data.getStringExtra("drugId");
				drugName = data.getStringExtra("drugName");
				memo = data.getStringExtra("memo");
				price = data.getStringExtra("price");
				lookupId = data.getStringExtra("lookupId");
				
				// The placeholder "请选择" is the same text that sendMsg treats as "no item chosen".
				drugnameTV.setText(drugName == null ? "请选择" : drugName);
				priceET.setText(price == null? "" : price);
				memoET.setText(memo == null? "" : memo);
			}
		}
	}
	
	private void sendMsg() {
		// Reads the label rather than the field so that the placeholder check below can catch an
		// unchosen item.
		drugName = drugnameTV.getText().toString();	
		if(UtilString.isBlank(drugName) || drugName.equals("请选择")){
			showMessage("请选择服务项目"); 
			return;
		}
		
		price = priceET.getText().toString();
		if(UtilString.isBlank(price)){ 
			showMessage("请输入服务价格");
			return;
		}
		// Only checks that the price parses. For example, "12.5" passes but "12元" fails. The typed
		// string, not the parsed number, is what gets sent.
		try {
			Double.valueOf(price);
		} catch (Exception e) {
			showMessage("服务价格输入不正确");
			return;
		}
		memo = memoET.getText().toString();
		
		
		// Nothing is sent until the user taps confirm. Cancel only closes the dialog.
		existDialog = new DialogSelect(context, "确定发送吗？", "", "确定", "取消",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							startSendMsg();
							break;
						}

					}
				});
		existDialog.show();
	}
	
	private void startSendMsg() {
		// This loading dialog is hidden by MyHandler when the thread's message arrives, whether it
		// reports success or failure.
		showLoadingDialog("发送中");
		new sendMsgThread().start();
	}
	
	/**
	 * Each call builds a new dialog and keeps it in forceDialog, so onDestroy can dismiss the
	 * latest one.
	 */
	private void showMessage(String msg) {
		forceDialog = new DialogMsgOpt(context, msg, "确定",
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
	 * Posts the doctor account. A non-null response goes out as message 5. A null response or an
	 * exception falls through to message 3 with a load-failed text.
	 */
	private class GetMedicalServiceItemsThread extends
			Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				String resultJsonStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic.example/gateway/getDoctorMedicalServiceItems.action", params);
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					// Returning here keeps a successful fetch from also sending the error message
					// below.
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "获取数据失败");
			handler.sendMessage(msg);
			super.run();
		}
	}
	
	/**
	 * Runs on the handler's thread. Only errorCode "ACK" is treated as success. Each item needs
	 * name, drugId, content, description, lookupId and unitPrice; if one is missing, getString
	 * throws and the catch skips the rest, including the tips and pageUrl.
	 */
	private void afterGetItemsSuccess(String resultJsonStr) {

		if (TextUtils.isEmpty(resultJsonStr))
			return;
		Log.e("===",resultJsonStr);
		try {
			JSONObject jb = new JSONObject(resultJsonStr);
			String errorCode = jb.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				JSONArray drugs= jb.getJSONArray("drugs");
				if(drugs!=null && drugs.length()>0){
					for (int i = 0; i < drugs.length(); i++) {
						JSONObject drugJson=drugs.getJSONObject(i);
						Drug drug=new Drug();
						drug.setDrugName(drugJson.getString("name"));
						drug.setDrugId(drugJson.getString("drugId"));
						drug.setSummary(drugJson.getString("content"));
						drug.setDescription(drugJson.getString("description"));
						drug.setLookupId(drugJson.getString("lookupId"));
						String unitPrice= drugJson.getString("unitPrice");
						// A price like "30" becomes 30.0; a non-numeric value leaves the Drug's
						// unit price unset.
						try {
							drug.setUnitPrice(Double.valueOf(unitPrice));
						} catch (Exception e) {
						}
						
						drugItems.add(drug);
					}					
				}
				// Cleared before the tips are added, so the rows come only from this response.
				expressList.clear();
				
				// getJSONArray throws when "tips" is absent, so in that case the adapter refresh
				// and pageUrl handling below are also skipped.
				JSONArray tips = jb.getJSONArray("tips");
				if (tips != null && tips.length() > 0) {
					// A header row marked as a group comes first. For example, two tips give three
					// rows.
					ExpressInfo groupInfo= new ExpressInfo();
					groupInfo.setContent("说明：");
					groupInfo.setGroup(true);
					expressList.add(groupInfo);
					
					for (int i = 0; i < tips.length(); i++) {
						String tip= tips.getString(i);
						ExpressInfo expressInfo = new ExpressInfo();
						expressInfo.setContent(tip==null?"":tip);
						expressInfo.setGroup(false);
						expressInfo.setKeyword("");
						
						expressList.add(expressInfo);
					}
				}
				adapter.notifyDataSetChanged();
				
				// The has() check makes pageUrl optional; without it the intro link keeps its
				// layout visibility.
				if(jb.has("pageUrl")){
					pageUrl=jb.getString("pageUrl");
					if(!UtilString.isBlank(pageUrl)){
						introTV.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// For any other errorCode, shows the server's errorMsg, which must be present or
				// getString throws.
				Toast.makeText(this, jb.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	/**
	 * Sends the selection with the doctor as sender. A null memo, drugId or lookupId is sent as an
	 * empty string. Any returned text goes out as message 2; an exception goes out as message 3
	 * with a network-error text.
	 */
	private class sendMsgThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", doctorAccountNo);
				params.put("content", memo!=null?memo:"");
				params.put("price", price);
				params.put("drugName", drugName);
				params.put("drugId", drugId!=null?drugId:"");
				params.put("patientAccountNo", patientAccountNo);
				params.put("lookupId", lookupId!=null?lookupId:"");
				
				
				String respJSON = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic.example/gateway/sendMedicalService.action", params);
				Log.e("请求返回", respJSON);
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("resultJsonStr", respJSON);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}
	}
	
	/**
	 * On "ACK", shows a success dialog whose confirm button also closes this screen. Otherwise
	 * shows the server's errorMsg as a toast.
	 */
	private void afterGetDataSuccess(String resultJsonStr) {

		if (TextUtils.isEmpty(resultJsonStr))
			return;
		try {
			JSONObject jb = new JSONObject(resultJsonStr);
			String errorCode = jb.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				forceDialog = new DialogMsgOpt(context, "发送成功", "确定",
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
			} else {
				Toast.makeText(this, jb.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}
	
	/**
	 * Static and holding only a weak reference, so queued messages don't keep a closed screen
	 * alive; a message that arrives after the activity is collected is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<MedicalServiceAddActivity> mActivity;

		MyHandler(MedicalServiceAddActivity activity) {
			mActivity = new WeakReference<MedicalServiceAddActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MedicalServiceAddActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			if(theActivity != null){
				// Hides the loading dialog for every message, including the first fetch, when none
				// was shown.
				theActivity.hideLoadingDialog();
			}

			// 3 is an error toast, 5 is the item-list response and 2 is the send response.
			switch (msg.what) {
			case 3:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				theActivity.afterGetItemsSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 2:
				theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses whichever dialogs were created, so none outlives the activity's window.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
}
