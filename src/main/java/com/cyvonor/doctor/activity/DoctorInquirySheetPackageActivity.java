/*
 * Shows the inquiry sheets of one drug package as a list with the package total, and lets the
 * doctor open a single sheet, view the package's mini program code, or send every sheet at once as
 * one prescription. onCreate reads the login name and cached doctor JSON from shared preferences,
 * then turns the package's items into list rows and name labels. Sending moves through several
 * steps: click, an optional recipient choice in onActivityResult, sendMultiSheets, and a
 * background post. MyHandler brings the result back to the main thread, and afterSendSheetsSuccess
 * either shares to WeChat or returns to the chat. The fields sendWay, patientAccountNo, dataJson,
 * orderNo and newPrescriptionId carry state between these steps.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Doctor;
import com.cyvonor.model.DoctorInquirySheet;
import com.cyvonor.model.DrugPackage;
import com.cyvonor.model.DrugPackageItem;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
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
 * 套餐列表
 */
public class DoctorInquirySheetPackageActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set to this activity in onCreate and used for toasts, dialogs and the list adapter.
	 */
	private Context context;
	private SharedPreferences sharedata;
	/**
	 * The stored login name, sent as doctorAccountNo with every prescription request.
	 */
	private String accountNo;
	@ViewInject(id = R.id.tv_title)
	private TextView pageTitleTV;
	@ViewInject(id = R.id.tv_unit_price)
	private TextView unitPriceTV;
	private String name;
	private String picUrl; // 小程序二维码
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView backIV;
	@ViewInject(click="click", id = R.id.tv_startchat)
	private TextView sendTV;			// 用常用量表快速发送
	
	@ViewInject(click = "click", id = R.id.tv_mini_code)
	private TextView miniCodeTV;
	
	/**
	 * Carries results from AddPrescriptionThread back to the main thread.
	 */
	private DoctorInquirySheetPackageActivity.MyHandler handler;
	private DialogInput dialogInput;
	private DialogMsgOpt forceDialog;

	private DialogSelect existDialog; // 发送确认弹窗
	@ViewInject(id = R.id.lv_single_sheets)
	private ListView mListView;
	private DetailAdapter mAdapter;
	/**
	 * One row per package item, filled in onCreate. The adapter holds this same list instance, so
	 * changes appear after refreshListView.
	 */
	private List<DoctorInquirySheet> detailList = new ArrayList<DoctorInquirySheet>();
	/**
	 * Kept in the same order as detailList, holding only each item's name, and handed to the mini
	 * code page.
	 */
	ArrayList<ExpressInfo> itemList = new ArrayList<ExpressInfo>();

	private Doctor doctor;

	private String patientAccountNo; // 患者登录账号
	/**
	 * Stays null when the intent already supplied a patient account, so afterSendSheetsSuccess
	 * then takes the toast branch rather than the share branch.
	 */
	private String sendWay; 		 //weixin | APP
	private String dataJson;		 //传递的常用量表的drugId的数据
	private String actualPatientId;
	private String mobile;
	private String fullName;
	private String sex;
	private String age;
	private String ageUnit;
	private String marriage;
	private String groupType;
	private String groupNo;
	private String groupName;
	private String entryClass;
	private Double totalPrice = 0.0d;


	private IWXAPI weixinAPI; // 微信分享需要
	/**
	 * Both this and newPrescriptionId are taken from a successful send response and are read only
	 * by gotoSharePage.
	 */
	private String orderNo;
	private String newPrescriptionId;
	private String packageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sheet_package_detail);
		context = this;
		// The private preferences file "data" holds the login name and the cached doctor JSON.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		String loginname = sharedata.getString("loginname", "");
		accountNo = loginname;
		// The doctor JSON is stored under "doctor" plus the login name. An empty value skips
		// parsing, and malformed JSON is only logged, leaving doctor null.
		String doctorString = sharedata.getString("doctor" + loginname, "");
		// Registration must come before gotoSharePage calls sendReq on this API object.
		weixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		weixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
		Gson gson = new Gson();
		if (!doctorString.equals("")) {
			try {
				doctor = gson.fromJson(doctorString,
						Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		// 从上一个页面获得的信息
		Intent i = getIntent();
		// Patient and group details from the caller. Any of them may be null, and
		// AddPrescriptionThread replaces a null with an empty string.
		patientAccountNo = i.getStringExtra("patientAccountNo");
		groupType = i.getStringExtra("groupType");
		groupName = i.getStringExtra("groupName");
		groupNo = i.getStringExtra("groupNo");
		fullName = i.getStringExtra("fullName");
		sex = i.getStringExtra("sex");
		age = i.getStringExtra("age");
		marriage = i.getStringExtra("marriage");
		entryClass = i.getStringExtra("entryClass"); 
		
		// Created before any thread is started, so every posted message has a live handler.
		handler = new DoctorInquirySheetPackageActivity.MyHandler(this);
		// The package is required: without this extra, getItems would throw a
		// NullPointerException.
		DrugPackage drugPackage = (DrugPackage) getIntent()
				.getSerializableExtra("drugPackage");
		List<DrugPackageItem> items = drugPackage.getItems();
		// Builds detailList and itemList side by side, so index n refers to the same package item
		// in both.
		if (items != null && items.size() > 0) {
			for (DrugPackageItem drugPackageItem : items) {
				DoctorInquirySheet model = new DoctorInquirySheet();
				model.setTitle(drugPackageItem.getName());
				model.setUnitPrice(drugPackageItem.getUnitPrice());
				model.setDrugId(drugPackageItem.getDrugId());
				model.setSheetId(drugPackageItem.getSheetId());
				model.setPageUrl(drugPackageItem.getPageUrl());
				model.setFavorite(drugPackageItem.getFavorite());
				detailList.add(model);
				
				ExpressInfo item = new ExpressInfo();
				item.setContent(drugPackageItem.getName());
				itemList.add(item);
			}
		}
		// Drops a trailing ".0". For example, a total whose text is "120.0" becomes "¥120", while
		// "99.5" stays "¥99.5".
		if(drugPackage.getTotalPrice()!=null){
			String totalStr = drugPackage.getTotalPrice()+"";
			if (null != totalStr && totalStr.endsWith(".0")){
				 totalStr = totalStr.substring(0,totalStr.indexOf(".0"));
			}
			unitPriceTV.setText("¥" + totalStr);
		}else{
			unitPriceTV.setText("¥--");
		}
		pageTitleTV.setText(drugPackage.getName());
		name = drugPackage.getName();
		// Forwarded to the mini code page by gotoViewMiniCode.
		picUrl = drugPackage.getMiniCodeUrl();
		initListView();
	}

	private void initListView() {
		// The adapter wraps detailList itself, not a copy.
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent();
				DoctorInquirySheet doctorInquirySheet = detailList.get(position);
				// 从该页面转向预览量表的页面
				i.setClass(DoctorInquirySheetPackageActivity.this, DoctorInquirySheetSendActivity.class);
				i.putExtra("patientAccountNo", patientAccountNo);
				i.putExtra("title", doctorInquirySheet.getTitle());
				// The sheet id travels as text. A null favorite is sent as 0, and unitPrice and
				// drugId are left out when null.
				i.putExtra("sheetId", "" + doctorInquirySheet.getSheetId());
				i.putExtra("pageUrl", doctorInquirySheet.getPageUrl());
				i.putExtra("favorite", doctorInquirySheet.getFavorite()!=null?doctorInquirySheet.getFavorite().intValue():0);
				if(doctorInquirySheet.getUnitPrice()!= null){
					i.putExtra("unitPrice", "" + doctorInquirySheet.getUnitPrice());
				}
				if(doctorInquirySheet.getDrugId() != null){
					i.putExtra("drugId", ""+doctorInquirySheet.getDrugId());
				}
				// Group extras go to the next page only when a group type was passed in.
				if (UtilString.isNotBlank(groupType)) {	
					i.putExtra("groupNo", groupNo);
					i.putExtra("groupType", groupType);
					i.putExtra("groupName", groupName);
				}
				// Opens the single-sheet page with request code 27.
				startActivityForResult(i, 27);
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo minfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	/**
	 * 判断是否需要返回到会话页面
	 */
	private void backToChatView(){
		//回到会话界面
		if (UtilString.isNotBlank(entryClass) && entryClass.equals("Chat")) {
			// Acts only when the caller marked entryClass as "Chat". CLEAR_TOP returns to the
			// existing chat screen by removing the activities above it, and finish closes this
			// page. For any other entry, the page stays open.
			Intent i = new Intent();
			i.putExtra("userId", patientAccountNo);
			i.setClass(DoctorInquirySheetPackageActivity.this, ChatActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	/**
	 * 发送套餐量表成功之后，显示返回信息
	 */
	private void afterSendSheetsSuccess(String resultStr) {
		JSONObject json;
		String errorMsg;
		try {
			json = new JSONObject(resultStr);
			// getString throws when a key is absent, so both errorCode and errorMsg must be
			// present, even on success, to avoid the network error toast.
			String errorCode = json.getString("errorCode");
			errorMsg = json.getString("errorMsg");
			// Any code other than "ACK" shows the server's error message; a JSON parse failure shows
			// the network error toast.
			if (errorCode.equals("ACK")) {
				// Both ids are optional. When one is absent, the field keeps its earlier value.
				if(json.has("patientPrescriptionId")){
					newPrescriptionId = json.getString("patientPrescriptionId");
				}
				if(json.has("orderNo")){
					orderNo = json.getString("orderNo");
				}
				// 发送成功之后
				if(sendWay != null && sendWay.equals("weixin")){
					gotoSharePage();
				}else{
					Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
					// 回到会话页面
					backToChatView();
				}
			} else {
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			Toast.makeText(context, "网络异常，请稍后再试", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Run from handler message 12. On "ACK" it replaces detailList with the server's inquirySheets
	 * array and asks for a refresh with message 2. Only an array with entries posts the refresh,
	 * and the method returns without a toast. Any other code shows errorMsg, and a parse failure
	 * shows the network message.
	 */
	private void afterLoadSuccess(String str) {
		JSONObject json;
		String errorMsg;
		try {
			Log.e("sheet url", str);
			json = new JSONObject(str);
			String errorCode = json.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) {
				detailList.clear();
				JSONArray array = json.getJSONArray("inquirySheets");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						Gson gson = new Gson();
						DoctorInquirySheet model = gson.fromJson(
								obj.toString(), DoctorInquirySheet.class);
						detailList.add(model);
					}
					handler.sendEmptyMessage(2);
				}
				return;
			} else {
				errorMsg = json.getString("errorMsg");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			errorMsg = "网络异常，请稍后再试";
		}
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}

	private void refreshListView() {
		// Needed after detailList changes, because the adapter reads that list directly.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Button clicks are routed to click through the ViewInject click attribute, not through
		// this method.
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * 返回、查看二维码、发送套餐的点击
	 * @param v
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
			
		case R.id.tv_mini_code:
			gotoViewMiniCode();
			break;
			
		case R.id.tv_startchat:
			//发送多个量表
			if (UtilString.isBlank(patientAccountNo)) {
				showSendOption();
			} else {
				sendMultiSheets(true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 查看二维码
	 */
	private void gotoViewMiniCode() {
		// Opens the code page with the package name, the code picture address and the item names.
		Intent intent = new Intent();
		intent.setClass(this, SheetCodeDownloadActivity.class);
		intent.putExtra("picUrl", picUrl);
		intent.putExtra("name", name);
		intent.putExtra("itemList", itemList);
		startActivity(intent);
	}
	
	/**
	 * 用常用量表快速下单
	 * @param isSend 是否需要弹窗确认
	 */
	private void sendMultiSheets(boolean isSend) {
		// Each row becomes {"drugId":…, "qty":"1", "opt":""}. For example, rows with drugIds 5 and
		// 8 give a two-element array. When a drugId is null, org.json's put drops that key.
		JSONArray jsonArray = new JSONArray();
		if(null != detailList && detailList.size()>0){
			try {
				int i=0;
				for(i=0;i<detailList.size();i++){
					DoctorInquirySheet doctorInquirySheet = detailList.get(i);
					JSONObject obj = new JSONObject();
					obj.put("drugId", doctorInquirySheet.getDrugId());
					obj.put("qty", "1");
					obj.put("opt", "");
					jsonArray.put(obj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Catches a build that threw before adding any row.
			if(jsonArray.length()<=0){
				showErrorMsg("请选择常用量表");
				return;
			}
			dataJson = jsonArray.toString();
			// true asks for confirmation first. false, used from onActivityResult, submits at once
			// because the recipient choice already served as the confirmation.
			if (isSend) {
				existDialog = new DialogSelect(context, "确定发送问诊单给患者吗？", "", "确定",
						"取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								switch (v.getId()) {
								case R.id.rl_cancel:
									existDialog.dismiss();
									break;
								case R.id.rl_confirm:
									existDialog.dismiss();
									submitPrescription();
									break;
								}
							}
						});
				existDialog.show();
			}else{
				submitPrescription();
			}
		}else{
			showErrorMsg("请先添加常用量表");
			return;
		}
	}

	/**
	 * 提交处方
	 */
	private void submitPrescription() {
		// The loading dialog is hidden by MyHandler when any result message arrives.
		showLoadingDialog("发送中...");
		new AddPrescriptionThread().start();
	}
	/**
	 * Runs the blocking post off the main thread and never touches views. A response goes to the
	 * handler as message 16 carrying the raw string. Any exception becomes message 3 with a
	 * network error text. Each request sends qty "1", drugType "JC" and subType "101", plus the
	 * sheet list in dataJson.
	 */
	private class AddPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> tmpmap = new HashMap<String, String>();
				tmpmap.put("doctorAccountNo",accountNo);
				tmpmap.put("patientAccountNo",patientAccountNo!=null?patientAccountNo:"");
				tmpmap.put("mobile", mobile!=null?mobile:"");
				tmpmap.put("fullName", fullName!=null?fullName:"");
				tmpmap.put("sex", sex!=null?sex:"");
				tmpmap.put("age", age!=null?age:"");
				tmpmap.put("ageUnit", ageUnit!=null?ageUnit:"");
				tmpmap.put("marriage", marriage!=null?marriage:"");
				tmpmap.put("actualPatientId", actualPatientId!=null?actualPatientId:"");
				tmpmap.put("qty", "1");
				tmpmap.put("memo", "");
				tmpmap.put("drugType", "JC");
				tmpmap.put("subType", "101");
				tmpmap.put("dataJson", dataJson);
				if (UtilString.isNotBlank(groupType)) {	// 群组相关的参数
					tmpmap.put("groupType", groupType);
					tmpmap.put("groupNo", groupNo);
					tmpmap.put("groupName", groupName);
				}

				// 提交开处方的请求
				String resultStr = WebRequestUtils
						.getInstance(DoctorInquirySheetPackageActivity.this.getApplicationContext())
						.synPost("https://app.example/gateway/addPrescriptionV2.action", tmpmap);
				Log.e("请求返回",	resultStr);
				Message msg = handler.obtainMessage(16);
				msg.getData().putString("resultJsonStr", resultStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
			super.run();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing open dialogs here keeps their windows from outliving the activity.
		if (null != forceDialog) {
			forceDialog.dismiss();
		}
		if (null != existDialog) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	private ArrayList<OptionVO> genSelectOptions() {
		// The labels must match the strings compared in onActivityResult. The second value of each
		// option is not read there.
		ArrayList<OptionVO> result = new ArrayList<OptionVO>();
		OptionVO option = new OptionVO("APP患者", "app");
		result.add(option);
		option = new OptionVO("微信患者", "weixin");
		result.add(option);
		return result;
	}

	/**
	 * 选择APP患者或是微信患者
	 */
	private void showSendOption() {
		Intent intent = new Intent();
		intent.putExtra("title", "发送给");
		intent.putExtra("options", genSelectOptions());
		intent.setClass(context, BottomSelectDialogActivity.class);
		// Request code 11 brings the chosen label back to onActivityResult.
		startActivityForResult(intent, 11);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, so a cancelled picker leaves sendWay and patientAccountNo
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 11) {// 选择APP/微信患者
				Intent i = new Intent();
				if (data != null) {
					String selected = data.getStringExtra("content");
					if (!TextUtils.isEmpty(selected)) {
						// A WeChat send goes out without a patient account, because the recipient
						// is reached later through the share.
						if (selected.equals("微信患者")) {
							sendWay = "weixin";
							sendMultiSheets(false);
						} else if (selected.equals("APP患者")) {
							sendWay = "APP";
							// An app patient must be picked first, with request code 20.
							i.setClass(this, PatientListV2Activity.class);
							i.putExtra("pickPatient", 1);
							startActivityForResult(i, 20);
						}
					}
				}
			}else if(requestCode == 20){// APP患者-选择患者
				// The picked patient's account is used for the request, and the send goes ahead
				// without a second confirmation.
				Patient patient = (Patient) data.getSerializableExtra("patient");
				if (null != patient) {
					patientAccountNo = patient.getAccountNo();
					sendMultiSheets(false);
				} else {
					Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Holds the activity through a weak reference, so a pending message does not keep a closed
	 * page alive. It is created on the main thread and so runs there. Each message first hides the
	 * loading dialog, ignoring any error from that, and then dispatches on msg.what.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorInquirySheetPackageActivity> mActivity;

		MyHandler(DoctorInquirySheetPackageActivity activity) {
			mActivity = new WeakReference<DoctorInquirySheetPackageActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorInquirySheetPackageActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			try {
				theActivity.hideLoadingDialog();
			} catch (Exception e2) {
			}
			// Messages 12 and 16 both carry the server reply under "resultJsonStr".
			String resultStr = "";
			switch (msg.what) {
			case 1:
				Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				// 刷新列表
				theActivity.refreshListView();
				break;
			case 3:
				// 请求出错
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 12:
				// 加载量表列表成功
				resultStr = msg.getData().getString("resultJsonStr");
				theActivity.afterLoadSuccess(resultStr);
				break;
			case 16:
				// 发送量表的请求返回
				resultStr = msg.getData().getString("resultJsonStr");
				theActivity.afterSendSheetsSuccess(resultStr);
				break;
			default:
				break;
			}
		}
	}

	private class DetailAdapter extends BaseAdapter {
		/**
		 * balanceList is the activity's detailList, passed in by initListView.
		 */
		private LayoutInflater inflater;
		private List<DoctorInquirySheet> balanceList;

		DetailAdapter(Context context, List<DoctorInquirySheet> balanceList) {
			this.inflater = LayoutInflater.from(context);
			this.balanceList = balanceList;
		}

		@Override
		public int getCount() {
			return balanceList != null ? balanceList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled row when one is offered. Otherwise it inflates a new row and
			// caches its two text views in a ViewHolder tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adapter_doctor_inquiry_sheet_list, null);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.priceTV = (TextView) convertView
						.findViewById(R.id.tv_price);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DoctorInquirySheet model = balanceList.get(position);
			if (model != null) {
				holder.nameTV.setText(model.getTitle());
				// intValue drops any fraction of the price. A row with no price hides the price
				// view instead of showing an empty field.
				if (model.getUnitPrice() != null) {// int的价格
					holder.priceTV
							.setText("¥" + model.getUnitPrice().intValue());
					holder.priceTV.setVisibility(View.VISIBLE);
				} else {
					holder.priceTV.setText("");
					holder.priceTV.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	class ViewHolder {
		/**
		 * Cached views of one row, so getView avoids repeated findViewById calls.
		 */
		TextView nameTV, priceTV;
	}

	/**
	 * 调起微信分享页面
	 */
	private void gotoSharePage(){
		// Depends on orderNo and newPrescriptionId, which afterSendSheetsSuccess sets just before
		// calling here. webpageUrl is the web fallback, and path opens the order page with the
		// order number. The thumbnail comes from a raw resource turned into bytes. WXSceneSession
		// sends the card to a chat.
		WXMiniProgramObject object = new WXMiniProgramObject();
		// 网页链接
		object.webpageUrl = "https://app.example/p/"+newPrescriptionId;
		// 小程序的id
		object.userName = "YOUR_MINI_PROGRAM_ID";
		// 小程序的页面路径
		object.path = "pages/medicalService/sheetOrder/sheetOrder?orderNo="+orderNo; 
		WXMediaMessage msg = new WXMediaMessage(object);
		// 标题
		msg.title = "医生发来一份问诊量表";
		// 相关描述描述
		msg.description = "";
		// 小图，使用本地的图片
		InputStream is = context.getResources().openRawResource(R.raw.weixin_share_sheet);
		BitmapDrawable db = new BitmapDrawable(context.getResources(),is);
		msg.thumbData = UtilString.bmpToByteArray(db.getBitmap(), true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		// 调用api接口，发送数据到微信
		weixinAPI.sendReq(req);
	}

	private String buildTransaction(final String type) {
		// Makes the request id unique per call by adding the current milliseconds, for example
		// "webpage" followed by the time. A null type gives the bare time.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
