/*
 * Loads a doctor's medical service items and explanatory tips from the gateway on a background
 * thread, shows them in two lists, lets the doctor tick items and type prices, and posts the
 * ticked items back. The worker threads touch no views; they post Messages to MyHandler, which
 * runs on the main thread: 1 carries the load response, 2 a saved acknowledgement and 3 an error
 * text, and 10 and 11 route to the row refresh methods. drugItems is the single list that the
 * adapter renders and that row listeners change in place. updatePrice turns it into dataJson, and
 * only then starts the update thread that reads it.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Result;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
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

public class MedicalServiceSetingActivity extends BaseActivity implements View.OnClickListener{

	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	@ViewInject(click = "click", id = R.id.tv_edit_bank)
	private TextView tvUpdateBtn;   //页面右上角的按钮
	
	/**
	 * Height is recomputed with resetListViewHeightLayout after each refill, as is the service
	 * item list below.
	 */
	private ListView rewardsLV;       //说明列表
	private ListView serviceItemLV;  //服务项目列表
	
	private Context context;
	private MyHandler handler;

	private DialogMsgOpt forceDialog;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private TipsAdapter adapter;

	private ServiceItemAdapter serviceItemAdapter;
	
	private DialogSelect existDialog;
	private DialogMsgOpt tipDialog;
	
	private String pageUrl;
	private String dataJson;
	
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
	private ArrayList<Drug> drugItems = new ArrayList<Drug>();   //医疗服务项目列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_service_setting);
		context = this;
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Sent as fromAccountNo on both requests; an empty string is used when no login name is
		// stored.
		doctorAccountNo=sharedata.getString("loginname", "");
		
		adapter = new TipsAdapter(context, expressList);
		rewardsLV = findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(adapter);
		
		serviceItemAdapter = new ServiceItemAdapter(context, drugItems);
		serviceItemLV = findViewById(R.id.lv_service_items);
		serviceItemLV.setAdapter(serviceItemAdapter);
		
		(new loadServiceSettingThread()).start();
		
	}
	
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_edit_bank:
			updatePrice();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds dataJson from the ticked items and starts the save thread. Suppose item A is ticked
	 * with price 30.5 and drugId "d1", and item B is unticked. The result is one object carrying
	 * A's lookupId, drugId "d1" and unitPrice 30.5, and B is left out.
	 */
	private void updatePrice(){
		
		//关闭软件盘
		closeKeyboard(handler, 200);
		
		JSONArray array = new JSONArray();
		
		for(Drug drug : drugItems){
			// Only the value 1 counts as ticked; onClick uses null for unticked.
			if(drug.getSelected()!=null&&drug.getSelected()==1){
				
				if(drug.getUnitPrice()==null){
					// If any ticked item has no price, a dialog names it and the method returns
					// before dataJson is set, so nothing is sent.
					updateSuccess(drug.getDrugName()+"未设置价格");
					return;
				}
				
				try {
					JSONObject obj = new JSONObject();
					obj.put("lookupId", drug.getLookupId());
					// drugId is optional in the payload; lookupId and unitPrice are always written
					// for a ticked item.
					if(drug.getDrugId()!=null){
						obj.put("drugId", drug.getDrugId());
					}
					obj.put("unitPrice", drug.getUnitPrice());
					array.put(obj);
				} catch (Exception e) {
				}
			}
		}
		
		// With no ticked items this is "[]", and the save still runs with an empty array.
		dataJson = array.toString();
		
		(new updateServiceSettingThread()).start();
		
	}
	
	/**
	 * Posts exactly one message for each run: 1 with the raw response, or 3 when the response is
	 * null or the request throws.
	 */
	private class loadServiceSettingThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);

				WebRequestUtils instance = WebRequestUtils
						.getInstance(getApplicationContext());
				String url = "https://m.service.example/gateway/getDoctorMedicalServiceItems.action";
				String resultJsonStr = instance.synPost(url, params);

				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(3);
					msg.getData().putString("errorMsg", "获取数据失败");
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();

				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "获取数据失败");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}
	
	/**
	 * Sends 2 only when the parsed Result has errorCode "ACK", and otherwise sends one message 3.
	 * Its text is the server message if one is non-empty, the default text for a null response, or
	 * the network text if anything throws.
	 */
	private class updateServiceSettingThread extends Thread {
		@Override
		public void run() {
			
			boolean success = false;
			String errorMsg = "更新失败";
			
			try {

				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("dataJson", dataJson!=null?dataJson:"");

				WebRequestUtils instance = WebRequestUtils
						.getInstance(getApplicationContext());
				String url = "https://m.service.example/gateway/updateDoctorMedicalServiceItems.action";
				String resultJsonStr = instance.synPost(url, params);

				if (resultJsonStr != null) {
					Gson gson = new Gson();
					Result result = gson.fromJson(resultJsonStr, Result.class);
					if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
						handler.sendEmptyMessage(2);
						success = true;
					} else {
						String desc = result.getMessage();
						if (!TextUtils.isEmpty(desc))
							errorMsg = desc;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			
			if(!success){
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", errorMsg);
				handler.sendMessage(msg);
			}

		}
	}
	
	/**
	 * Builds a fresh one-button dialog each time and keeps it in forceDialog so onDestroy can
	 * dismiss it.
	 */
	private void updateSuccess(String tip) {
		forceDialog = new DialogMsgOpt(context, tip, "确定", new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_confirm_btn:
					forceDialog.dismiss();
					break;
				}
			}
		});
		forceDialog.show();
	}
	
	/**
	 * Copies the typed price onto the item with the same lookupId. No notifyDataSetChanged
	 * follows, so the row being edited is not re-inflated while typing.
	 */
	private void refreshItemView2(Drug d){
		if(d==null)return;
		
		for(Drug drug : drugItems){
			if(drug.getLookupId()==d.getLookupId()){
				drug.setUnitPrice(d.getUnitPrice());
				break;
			}
		}
	}
	
	/**
	 * Copies the tick state onto the matching item, then redraws the list so the check icon
	 * changes.
	 */
	private void refreshItemView(Drug d){
		if(d==null)return;
		
		for(Drug d2 : drugItems){
			if(d2.getLookupId()==d.getLookupId()){
				d2.setSelected(d.getSelected());
				break;
			}
		}
		
		serviceItemAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Appends one Drug per entry of "drugs" to drugItems, then rebuilds the tip list as a "说明："
	 * header row followed by one row per tip with an empty keyword. For example, tips ["a","b"]
	 * give three rows, and an empty tips array leaves the list empty.
	 */
	private void afterGetItemsSuccess(String json){
		if(TextUtils.isEmpty(json))
			return;
		
		Log.e("===", json);

		try {
			JSONObject obj = new JSONObject(json);
			// getString throws if a key is missing, which ends the whole parse in the catch below.
			String errorCode = obj.getString("errorCode");
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				Toast.makeText(this, obj.getString("errorMsg"), Toast.LENGTH_SHORT).show();
				return;
			}
			
			JSONArray drugs = obj.getJSONArray("drugs");
			if(drugs!=null&&drugs.length()>0){
				for(int i=0;i<drugs.length();i++){
					JSONObject jObj = drugs.getJSONObject(i);
					
					Drug drug = new Drug();
					drug.setDrugName(jObj.getString("name"));
					drug.setDrugId(jObj.getString("drugId"));
					drug.setSummary(jObj.getString("content"));
					drug.setDescription(jObj.getString("description"));
					drug.setLookupId(jObj.getString("lookupId"));
					String price = jObj.getString("unitPrice");
					// A missing "avail" leaves the item unticked.
					if(jObj.has("avail")){
						int avail = jObj.getInt("avail");
						drug.setSelected(avail);
					}
					
					// A price that doesn't parse as a number leaves unitPrice null, so the item
					// cannot be saved while ticked until a price is typed.
					try {
						drug.setUnitPrice(Double.valueOf(price));
					} catch (Exception e) {
					}
					
					drugItems.add(drug);
				}
			}
			
			serviceItemAdapter.notifyDataSetChanged();
			resetListViewHeightLayout(serviceItemLV, serviceItemAdapter);
			
			
			expressList.clear();
			JSONArray tips = obj.getJSONArray("tips");
			if(tips!=null&&tips.length()>0){
				
				ExpressInfo expressInfo = new ExpressInfo();
				expressInfo.setContent("说明：");
				expressInfo.setGroup(true);
				expressList.add(expressInfo);
				
				for(int i = 0; i<tips.length();i++){
					String tip = tips.getString(i);
					
					ExpressInfo expressInfo2 = new ExpressInfo();
					expressInfo2.setContent(tip==null?"":tip);
					expressInfo2.setGroup(false);
					expressInfo2.setKeyword("");
					expressList.add(expressInfo2);
				}
			}
			
			adapter.notifyDataSetChanged();

			resetListViewHeightLayout(rewardsLV, adapter);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the tip list from a bare JSON array of objects with "title" and an optional "keyword"
	 * (default ""), using the same header-plus-rows layout.
	 */
	private void initConsultTipsView(String json) {
		if (Util.isEmpty(json))
			return;
		
		try {
			expressList.clear();
			JSONArray array = new JSONArray(json);
			if(array.length()>0){
				ExpressInfo expressInfo = new ExpressInfo();
				expressInfo.setContent("说明：");
				expressInfo.setGroup(true);
				expressList.add(expressInfo);
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					String tip = obj.getString("title");
					String keyword = obj.has("keyword")?obj.getString("keyword"):"";
					ExpressInfo expressInfo2 = new ExpressInfo();
					expressInfo2.setContent(tip==null?"":tip);
					expressInfo2.setGroup(false);
					expressInfo2.setKeyword(keyword);
					expressList.add(expressInfo2);
				}
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds the activity weakly, so messages still queued from a worker thread don't keep a
	 * finished activity alive; they are dropped once it has been collected.
	 */
	static class MyHandler extends Handler {
		WeakReference<MedicalServiceSetingActivity> mActivity;

		MyHandler(MedicalServiceSetingActivity activity) {
			mActivity = new WeakReference<MedicalServiceSetingActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MedicalServiceSetingActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}

			// Runs for every message code, before the switch.
			theActivity.hideLoadingDialog();

			switch (msg.what) {
			case 1: {
				String jsonData = msg.getData().getString("resultJsonStr");

				theActivity.afterGetItemsSuccess(jsonData);

			}
				break;
			case 2: {  //更新成功
				theActivity.updateSuccess("医疗服务保存成功");
			}
				break;
				
			case 3: { // 失败提示
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}
				break;
				
			case 10: {  //点击服务项目
				theActivity.refreshItemView((Drug) msg.getData().getSerializable("updatedMedicine"));
			}
				break;
			case 11:  {         //编辑价格
				theActivity.refreshItemView2((Drug) msg.getData().getSerializable("updatedMedicine"));
			}
				break;
				
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses any dialog still showing so it doesn't outlive the activity's window.
		if (existDialog != null)
			existDialog.dismiss();

		if (tipDialog != null)
			tipDialog.dismiss();

		if (forceDialog != null)
			forceDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * The tag is the Drug from drugItems set in getView, so the toggle between 1 and null already
	 * changes the list; refreshItemView then redraws it.
	 */
	@Override
	public void onClick(View v) {
		
		Drug d = (Drug) v.getTag();
		if(d != null){
			if(d.getSelected()!=null&&d.getSelected()==1){
				d.setSelected(null);
			}else{
				d.setSelected(1);
			}
			
			refreshItemView(d);
		}
	}
	
	/**
	 * Renders drugItems, the same list object the activity changes, so notifyDataSetChanged on it
	 * reflects those edits.
	 */
	private class ServiceItemAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private List<Drug> mList;
		private Context context;

		ServiceItemAdapter(Context context, List<Drug> list) {
			super();
			inflater = LayoutInflater.from(context);
			mList = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			if (mList != null) {
				return mList.size();
			}
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public Drug getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflates a new row on every call, so each row's listeners are bound only to its own
			// Drug.
			convertView = inflater
					.inflate(R.layout.adapter_service_item, null);
			
			TextView tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			TextView tv_desc = (TextView) convertView
					.findViewById(R.id.tv_description);

			ImageView ivCheck = (ImageView) convertView
					.findViewById(R.id.iv_member_icon);
			ivCheck.setClickable(true);
			
			final EditText amount = convertView.findViewById(R.id.amount_tv);
			
			try {
				final Drug drug = mList.get(position);

				// Tags here: the EditText holds the drugId, the row holds the EditText, and the
				// check icon holds the Drug that onClick reads.
				amount.setTag(drug.getDrugId());
				convertView.setTag(amount);
				
				ivCheck.setTag(drug);
				ivCheck.setOnClickListener(MedicalServiceSetingActivity.this);
				
				amount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Consumes the Done action: it drops focus and hides the keyboard; other
						// actions fall through.
						if(actionId == EditorInfo.IME_ACTION_DONE){
							amount.clearFocus();
							hideSoftKeyboard();
							return true;
						}
						return false;
					}
				});
				
				amount.addTextChangedListener(new TextWatcher() {
				    @Override
				    public void onTextChanged(CharSequence s, int start, int before, int count) {
				    }
				    @Override
				    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				    }
				    @Override
				    public void afterTextChanged(Editable s) {
				    	
				    	String price = amount.getText().toString();
				    	
				    	try {
				    		if(TextUtils.isEmpty(price)){
								drug.setUnitPrice(null);
							}else{
								drug.setUnitPrice(Double.valueOf(price));
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
				    	
				    	Message msg = handler.obtainMessage(11);
				    	msg.getData().putSerializable("updatedMedicine", drug);
						handler.sendMessage(msg);
					}
				});

				if (drug != null) {
					tv_name.setText(drug.getDrugName());
					tv_desc.setText(drug.getDescription()!=null?drug.getDescription():"");
					// A whole price is shown without decimals, so 12.0 appears as "12", and any
					// other price is shown in full, so 12.5 appears as "12.5".
					String pr = (drug.getUnitPrice()!=null?(drug.getUnitPrice()==drug.getUnitPrice().intValue()?drug.getUnitPrice().intValue()+"":drug.getUnitPrice().toString()):"")+"";
					// setText also fires the watcher above, so showing the row writes the
					// displayed price back onto the Drug.
					amount.setText(pr);
					if(drug.getSelected()!=null&&drug.getSelected()==1){
						ivCheck.setImageDrawable(
								context.getResources().getDrawable(R.drawable.icon_check_selected));
					}else{
						ivCheck.setImageDrawable(
								context.getResources().getDrawable(R.drawable.icon_check));
					}
				} 

			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}

			return convertView;
		}
	}
	
	/**
	 * Hides whatever input method is attached to this window, using the decor view's token.
	 */
	private void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0); 
	}
	
}
