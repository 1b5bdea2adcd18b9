/*
 * Shows a doctor's prescribing settings as a list and lets the doctor change the default discount
 * or the medical service fee. A background thread loads the items and the option data, and a
 * weak-reference handler applies the JSON on the UI thread. Tapping an item opens a picker
 * activity; its result, or a custom amount typed into a price dialog, fills the shared fields
 * itemName, itemValue and displayValue. A second thread then posts itemName and itemValue. On an
 * ACK reply the tapped row's label changes and the cached doctor profile is fetched again.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.PrescribeSettingAdapter;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogPriceInput;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescribeSetingActivity extends BaseActivity{

	
	@ViewInject(id=R.id.toback,click="click")
	private TitleImageView toBack;
	@ViewInject(id=R.id.lv_list)
	private ListView settingLV;
	/**
	 * Receives the results of the load and update threads so the UI is only touched on the main
	 * thread.
	 */
	private PrescribeSetingActivity.MyHandler handler;
 	
	/**
	 * The setting being edited: set on the UI thread before updateSetting, then read by the update
	 * thread and by afterUpdateServiceSetting to find the row to relabel.
	 */
	private String itemName;
	private String itemValue;
	private String displayValue;
	/**
	 * Discount choices from the last load; showDiscountSelect turns each entry's title and
	 * discountId into a picker option.
	 */
	JSONArray discountsArr  =  new JSONArray();
	private PrescribeSettingAdapter adapter;
	private List<OptionVO> itemList = new ArrayList<OptionVO>();
	private SharedPreferences sharedata;  
	private String fromPage = "";

	private String serviceFeeDesc;
	private String doctorAccountNo;
	//医事服务费
	private final ArrayList<String> serviceFeeList = new ArrayList<String>();
	private final ArrayList<OptionVO> serviceFeeOptions = new ArrayList<OptionVO>();
	/**
	 * Read as "min,max"; only the part after the comma is enforced, as the upper limit for a
	 * custom fee.
	 */
	private String serviceFeeRange;
	private String serviceFeeRangeTips;
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe_setting);
		context = PrescribeSetingActivity.this;
		handler = new PrescribeSetingActivity.MyHandler(PrescribeSetingActivity.this);
		sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		fromPage = this.getIntent().getStringExtra("fromPage");
		adapter= new PrescribeSettingAdapter(context, itemList);
		settingLV.setAdapter(adapter);
		settingLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				OptionVO vo = itemList.get(position);
 				itemName = vo.getName();
 				// Only these two item names open an editor; a tap on any other row does nothing.
 				if(itemName.equals("defaultDiscountId")){
					showDiscountSelect();
 				}else if(itemName.equals("inquiryFee")){//医事服务费
 					itemValue = vo.getVal()!= null ? vo.getVal():"";
 					showInquiryFeeSelect(itemValue);
				}
			}
		});
		loadServiceSetting();
	}

	private void showDiscountSelect(){
		// With no discounts loaded, no picker opens. Entries that lack title or discountId are
		// skipped and the rest are still offered.
		if(discountsArr != null && discountsArr.length()>0){
			ArrayList<OptionVO> options = new ArrayList<OptionVO>();
			for(int i=0;i<discountsArr.length();i++){
				try {
					JSONObject json = discountsArr.getJSONObject(i);
					OptionVO vo = new OptionVO(json.getString("title"), null, json.getString("discountId"), "", "");
					options.add(vo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			Intent intent = new Intent();
			intent.putExtra("title", "");
			intent.putExtra("options", options);
			intent.setClass(context, BottomSelectDialogActivity.class);
			// Request code 18 routes the chosen discount back to onActivityResult.
			startActivityForResult(intent, 18);
		}
	}
	
	private void loadServiceSetting(){
		new LoadServiceSettingThread().start();
	}
	
	public void click(View view){
		switch (view.getId()) {
		case R.id.toback:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}
	
	
	private void updateSetting(){
 		new updateServiceSettingThread().start();
	}
	
	private class updateServiceSettingThread extends Thread{
		
		@Override
		public void run() {
			super.run();
			String error = "";
			try {
				Map<String, String> parameter = new HashMap<String, String>();
				parameter.put("itemName", itemName);
				parameter.put("itemValue", itemValue);
				// A non-blank reply goes to the handler as message 11. A blank reply or an
				// exception goes as message 4 with a failure text.
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/updatePrescribeSetting.action", parameter);
 				if (UtilString.isNotBlank(resultJsonStr)) {
					Message msg = handler.obtainMessage(11);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
				error = "更新失败";
 			} catch (Exception e) {
				e.printStackTrace();
				error = "网络异常，请稍后重试";
			}
			Message msg = handler.obtainMessage(4);
			msg.getData().putString("errorMsg", error);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * The server's message is shown whatever the code. Only on ACK is the row whose name equals
	 * itemName relabelled with displayValue, and the doctor profile reloaded.
	 */
	private void afterUpdateServiceSetting(String resultJsonStr){
		try {
			JSONObject resultJson = new JSONObject(resultJsonStr);
			String errorCode = resultJson.getString("errorCode");
			String errorMsg = resultJson.getString("errorMsg");
			Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			if (errorCode.equals("ACK")) {
                for(int i=0;i<itemList.size();i++){
                    OptionVO vo = itemList.get(i);
                    if(vo.getName().equals(itemName)){
                        vo.setDisplayName(displayValue);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                new loadDoctorInfoThread().start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class LoadServiceSettingThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
 				String result = WebRequestUtils.getInstance(context).synPost(
						"https://m.service.example/gateway/getDoctorPrescribeSetting.action", params);
 				 // Logs the raw reply. A blank reply sends no message, so the list stays as it
 				 // was.
 				 Log.e("开方设置", result);				
				if (UtilString.isNotBlank(result)) {
  					Message msg = handler.obtainMessage(10);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(4);
				msg.getData().putString("errorMsg", "获取服务设置失败");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}
	
	/**
	 * On ACK the item list is rebuilt from "items", and the discount and fee options and the fee
	 * description, range and tips are stored. If "discountOptions" is absent, getJSONArray throws
	 * into the outer catch and the later fields keep their old values.
	 */
	private void afterLoadServiceSetting(String resultJsonStr){
		try {
			JSONObject resultJson = new JSONObject(resultJsonStr);
			String errorCode = resultJson.getString("errorCode");
			if (errorCode.equals("ACK")) {
				itemList.clear();
				JSONArray array = resultJson.getJSONArray("items");
				for(int i=0;i<array.length();i++){
					JSONObject j = array.getJSONObject(i);
					OptionVO vo = new OptionVO(JsonUtil.getJsonStr(j, "itemName"), "", JsonUtil.getJsonStr(j, "itemValue"), JsonUtil.getJsonStr(j, "itemTitle"), JsonUtil.getJsonStr(j, "displayValue"), JsonUtil.getJsonStr(j, "itemTips"));
					itemList.add(vo);
				}
				adapter.notifyDataSetChanged();
				discountsArr  = resultJson.getJSONArray("discountOptions");
				// The fee options sit in their own try, so a malformed fee array does not stop the
				// description, range and tips from being read.
				try {
					serviceFeeList.clear();
					serviceFeeOptions.clear();
					if(resultJson.has("inquiryFeeOptions")){
						initMedicalServiceFee(resultJson.getJSONArray("inquiryFeeOptions"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				//医事服务费说明
				serviceFeeDesc = JsonUtil.getJsonStr(resultJson, "serviceFeeDesc");
				//医事服务费金额范围
				serviceFeeRange = JsonUtil.getJsonStr(resultJson, "serviceFeeRange");
				//医事服务费金额范围提示信息
				serviceFeeRangeTips = JsonUtil.getJsonStr(resultJson, "serviceFeeRangeTips");
 			}
 		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Holds the activity weakly, so a pending message does not keep a finished activity alive.
	 * Messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler{
		WeakReference<PrescribeSetingActivity> mActivity;
		MyHandler (PrescribeSetingActivity activity){
			mActivity = new WeakReference<PrescribeSetingActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			PrescribeSetingActivity activity = mActivity.get();
			if (activity==null) return;
			// Each message, whether success or error, first hides the loading dialog.
			activity.hideLoadingDialog();
			switch (msg.what) {
			case 10:
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				activity.afterLoadServiceSetting(resultJsonStr);
				break;
			case 11:
                activity.afterUpdateServiceSetting(msg.getData().getString("resultJsonStr"));
				break;
			case 4:
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
 		}
	}

	private  class loadDoctorInfoThread extends Thread{

		@Override
		public void run() {
			try {
				Map<String, String> params=new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/getDoctorInfoV3.action", params);
				if(result != null && result.length() > 0){
					JSONObject jsonObj = new JSONObject(result);
					String errorCode = jsonObj.getString("errorCode");
					if(errorCode != null && errorCode.equals("ACK")){
         				// Only an ACK profile replaces the cached copy stored under "doctor" plus
         				// the account number.
         				sharedata.edit().putString("doctor" + doctorAccountNo, result).commit();
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	@Override
	protected void onDestroy() {
		if(dialogCustom != null){
			dialogCustom.dismiss();
 		}
		if(forceDialog != null){
			forceDialog.dismiss();
  		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves every setting unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 18:
					String content = data.getStringExtra("content");
					String inputItemValue = data.getStringExtra("voValue");
					// A blank discount id does not trigger an update.
					if(UtilString.isNotBlank(inputItemValue)){
						itemValue = inputItemValue;
						displayValue = content;
						updateSetting();
					}
					break;
				case 61:
					// selectedIndex is a position in serviceFeeOptions. That option's display name
					// holds the raw price code, so "0" and "-1" mark the free and custom entries.
					int selectedIndex = data.getIntExtra("selectedIndex", 0);
					if (serviceFeeOptions != null && serviceFeeOptions.size() > 0 && selectedIndex >= 0) {
						OptionVO optionVO = serviceFeeOptions.get(selectedIndex);
						String price = optionVO.getPic();//服务价格
						String optionDisPlayName = optionVO.getDisplayName();
						if(optionDisPlayName.equals("0")){
							price = "免费";
							optionDisPlayName = "0";
						} else if(optionDisPlayName.equals("-1")){
							price = "自定义";
							optionDisPlayName = "";
						} else {
							// A fixed price such as 50 is labelled "¥50" in the picker but passed
							// on as price and value from the option's other field, both "50" here.
							optionDisPlayName = price;
						}
						initInquiryFee(price, optionDisPlayName);
					}
					break;
			}
		}
	}
	
	/**
	 * Free sends "0" as the stored value and custom opens the amount dialog without an update. Any
	 * other price becomes both the displayed text and the value posted.
	 */
	private void initInquiryFee(String price,String itemValue){
		if(price.equals("免费")){
			displayValue = price;
			this.itemValue = "0";
			updateSetting();
		} else if(price.equals("自定义")){
			showInquiryFeeInput();
		} else {
			displayValue = price;
			this.itemValue = itemValue;
			updateSetting();
		}
	}
	
	private void hideSoftKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager) PrescribeSetingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				PrescribeSetingActivity.this.getWindow().getDecorView().getWindowToken(), 0);
    }

	
	static final int SHOW_INPUT_DIALOG = 3;
	private DialogPriceInput dialogCustom;
	/**
	 * 显示自定义输入框
	 */
 	private void showInquiryFeeInput(){
		// Pre-fills the dialog with the current itemValue and shows the range tips as its hint.
		dialogCustom = new DialogPriceInput(context, "自定义", ""+itemValue, serviceFeeRangeTips, null, null,
                new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel://关闭自定义输入框
							dialogCustom.dismiss();
							hideSoftKeyboard();
							break;
						case R.id.rl_confirm://确定金额
							String content = dialogCustom.getContent();
							if(UtilString.isNotBlank(content)){
								try {
									// With a range "0,200", entering 250 shows the tips and
									// returns, leaving the dialog open. 150 passes. If either
									// number fails to parse, the amount is accepted unchecked.
									if (UtilString.isNotBlank(serviceFeeRange)) {
										String[] ranges = serviceFeeRange.split(",");
										Double maxMoney = Double.valueOf(ranges[1]);
										Double value = Double.valueOf(content);
										if (value > maxMoney) {
											Toast.makeText(context, serviceFeeRangeTips, Toast.LENGTH_SHORT).show();
									 		return;
										}
									}
								} catch (Exception e) {
									//设置的项不是全数字，暂时不做限制
									e.printStackTrace();
								}
								// The typed amount is both label and value, so 120 displays as
								// "120" and posts "120".
								initInquiryFee(content, content);
								dialogCustom.dismiss();
							} else {
								showMsg("请输入医事服务费","");
							}
							break;
						default:
							break;
						}
					}
				});
		dialogCustom.show();
		// Sends message 3 after 300 ms; MyHandler treats it as the default case after hiding the
		// loading dialog.
		handler.sendEmptyMessageDelayed(SHOW_INPUT_DIALOG, 300);
	}

	private DialogMsgOpt forceDialog;
	/**
	 * Blank messages are ignored. The "inquiryFeeExceed" code gets a dialog whose confirm button
	 * reopens the custom amount input, and any other code gets a short toast.
	 */
	private void showMsg(String msg, String errorCode) {
		if (UtilString.isBlank(msg)) {
			return;
		}
		if (errorCode != null && errorCode.equals("inquiryFeeExceed")) {
			forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					switch (id) {
						case R.id.rl_confirm_btn:
							forceDialog.dismiss();
							showInquiryFeeInput();
							break;
					}
				}
			});
			forceDialog.show();
		} else {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	private void showInquiryFeeSelect(String itemVal){
		// With no current value the picker starts at the first option. Otherwise it starts at the
		// option whose raw price equals the value. With options 0, 10, -1 and a stored "35",
		// nothing matches, so it starts at index 2, the last option.
		Integer initOption = 0;
		if (UtilString.isNotBlank(itemVal)) {
			initOption = null;
			for(int i=0; i<serviceFeeOptions.size(); i++){
				if(serviceFeeOptions.get(i).getDisplayName().equals(itemVal)){
					initOption = i;
					break;
				}
			}
			//如果设置的没有配置的面额最大
			if(initOption == null){
				initOption = serviceFeeOptions.size()-1;
			}
 		}
		Intent intent = new Intent();
		intent.setClass(this, MedicalServiceFeePickActivity.class);
		intent.putExtra("servivceFeeList", serviceFeeList);
		intent.putExtra("defaultOptionItem", initOption);
		intent.putExtra("tips", "");
		// Request code 61 brings the chosen index back to onActivityResult.
		startActivityForResult(intent, 61);
	}

	/**
	 * Maps each price to a label: 0 becomes the free label, -1 the custom label, and 30 becomes
	 * "¥30". The raw price is kept as text in the matching option. If an entry fails to parse, the
	 * loop stops, and the options built before it stay.
	 */
	private void initMedicalServiceFee(JSONArray jsonArray){
		serviceFeeList.clear();
		serviceFeeOptions.clear();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonTemp = jsonArray.getJSONObject(i);
				int price = jsonTemp.getInt("price");
				String itemPriceDesc;
				if (price == 0) {
					itemPriceDesc = "免费";
				} else if (price == -1) {
					itemPriceDesc = "自定义";
				} else {
					itemPriceDesc = "¥" + price;
				}
				serviceFeeList.add(itemPriceDesc);

				OptionVO optionVO = new OptionVO(itemPriceDesc, price + "", price + "");
				serviceFeeOptions.add(optionVO);
			}
		} catch (Exception e) {
		}
	}
}
