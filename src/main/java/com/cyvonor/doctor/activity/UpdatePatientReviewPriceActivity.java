/*
 * Lets a doctor set a separate review consultation price for one patient and shows the doctor's
 * fee notes. onCreate reads the doctor's login name and the cached notes and price from the "data"
 * preferences and shows them, then posts an asynchronous settings request. onSuccess parses the
 * reply and sends specialPrice and tips to MyHandler as messages 7 and 6, whose handlers update
 * the views and refresh the cache. Saving goes through submit, a confirm dialog and
 * UpdatePriceThread, which reports back through message 1 (success dialog) or 2 (toast).
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新患者复诊费
 */
public class UpdatePatientReviewPriceActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	private Context context;
	/**
	 * price holds the trimmed input from the last submit and is what UpdatePriceThread sends as
	 * returnVisitPrice; it stays null until submit runs.
	 */
	private String patientAccountNo,doctorAccountNo,price;

	@ViewInject(id = R.id.et_firstvisit_price)
	private EditText priceET;
	@ViewInject(id = R.id.tv_firstvisit_name)
	private TextView priceLabTV;
	@ViewInject(id = R.id.tv_firstvisit_tip)
	private TextView tipsTV;
	private DialogMsgOpt forceDialog;
	protected DialogLoading loadingDialog;
	private DialogSelect existDialog;
	private MyHandler handler;
	private FinalDb finalDb;

	//复诊费说明列表
	private ListView rewardsLV;
	/**
	 * The same list instance is given to RewardAdapter, so clearing and refilling it here and then
	 * calling notifyDataSetChanged refreshes the ListView.
	 */
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
	private RewardAdapter adapter;

	@ViewInject(click = "click",id = R.id.toback)
	private ImageView backIV;
	@ViewInject(click = "click",id = R.id.save_tv)
	private TextView saveTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_review_price);

		handler = new MyHandler(this);
		context = this;
		loadingDialog=new DialogLoading(this);

		// Opens the local database that getPatient queries to find the patient's name.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());

		SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string, which then becomes part of every cache key and request
		// parameter below.
		doctorAccountNo = sp.getString("loginname", "");

		patientAccountNo = getIntent().getStringExtra("patientAccountNo");

		adapter = new RewardAdapter(context, expressList);
		rewardsLV = findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(adapter);

		// Notes are cached per doctor and shown at once, before the network reply arrives; an
		// empty value makes initConsultTipsView return without touching the list.
		String consultTips = sp.getString("consultTipsPre_" + doctorAccountNo, "");
		initConsultTipsView(consultTips);

		// Keyed per doctor and patient pair, e.g. doctor "d1" and patient "p9" give
		// "consultPricePre_d1_p9". This local variable shadows the price field.
		String price= sp.getString("consultPricePre_"+doctorAccountNo+"_"+patientAccountNo, "");
		priceET.setText(price);

		Patient p=getPatient();

		if(p!=null){
			String patientName=p.getFullName();
			String tipsStr = "单独设置 " + patientName + " 的咨询费";
			SpannableString spanStr = new SpannableString(tipsStr);
			// The name is always inside tipsStr, so bstart is found; e.g. name "Li" gives bstart 5
			// (after the four leading characters and the space) and bend 7.
			int bstart = tipsStr.indexOf(patientName);
			int bend = bstart + patientName.length();
			int blue = Color.parseColor("#3789E8");
			ForegroundColorSpan nSpan = new ForegroundColorSpan(blue);
			spanStr.setSpan(nSpan, bstart, bend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			priceLabTV.setText(spanStr);
		}else{
			priceLabTV.setText("单独设置咨询费");
		}

		//查询医生和患者间的咨询费设定以及医生的复诊费说明
		loadServiceSetting();
	}


	/**
	 * Returns the first locally stored Patient with this account number, or null when none match,
	 * in which case onCreate shows the generic label.
	 */
	private Patient getPatient(){
		// 转义单引号，避免拼接进查询条件时被注入
		String accountNo = patientAccountNo != null ? patientAccountNo.replace("'", "''") : null;
		List<Patient> list=finalDb.findAllByWhere(Patient.class, "accountNo='"+accountNo+"'");
		Patient p=null;
		if(list!=null && list.size()>0){
			p=list.get(0);
		}

		return p;
	}


	private void loadServiceSetting(){
		String url = "https://m.clinic.example/gateway/getDoctorConsultSetting.action";
		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorAccountNo", doctorAccountNo);
		params.put("patientAccountNo", patientAccountNo);
		// The reply reaches onSuccess with this URL as urlMethod, so the string compared there
		// must match this one exactly.
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
	}


	/**
	 * Only hides the dialog; onDestroy is where it is dismissed for good.
	 */
	private void hideLoading(){
		if(loadingDialog!=null){
			loadingDialog.hide();
		}
	}


	/** 更新复诊费说明 **/
	private void updateConsultTips(Message msg) {
		// tips is JSON array text, so the same parser handles both the network reply and the
		// cached copy stored below for the next visit.
		String tips = msg.getData().getString("tips");
		initConsultTipsView(tips);

		Editor sp = getSharedPreferences().edit();
		sp.putString("consultTipsPre_" + doctorAccountNo, tips);
		sp.commit();
	}


	/** 更新特殊复诊费 **/
	private void updateSpecialPrice(Message msg) {
		// A missing value shows as empty text, but the raw value is what gets written to the
		// cache.
		String specialPrice = msg.getData().getString("specialPrice");
		priceET.setText(specialPrice != null ? specialPrice : "");

		String specialPriceTip = msg.getData().getString("specialPriceTip");
		tipsTV.setText(specialPriceTip != null ? specialPriceTip : "");

		Editor sp = getSharedPreferences().edit();
		sp.putString("consultPricePre_" + doctorAccountNo + "_" + patientAccountNo, specialPrice);
		sp.commit();
	}

	/**
	 *更新复诊费成功
	 */
	private void afterSavePatientSuccess() {
		// The activity finishes only when the dialog's confirm button is pressed.
		forceDialog = new DialogMsgOpt(context, "更新成功", "确定", new OnClickListener() {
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
	}

	/**
	 * Bound to the back and save views through the click attribute of their ViewInject
	 * annotations.
	 */
	public void click(View view) {
		switch (view.getId()) {
			case R.id.toback:
				finish();
				break;
			case R.id.save_tv:
				submit();
				break;

			default:
				break;
		}
	}

	private void submit(){

		// Trimming makes whitespace-only input count as blank.
		price = priceET.getText().toString().trim();

		if(UtilString.isBlank(price)){
			Toast.makeText(this,"请输入复诊费",Toast.LENGTH_SHORT).show();
			return;
		}

		existDialog=new DialogSelect(context, "确定更新复诊费吗？","","确定","取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						// The loading dialog is shown before the thread starts; MyHandler hides it
						// when the thread's result message arrives.
						loadingDialog.show();
						new UpdatePriceThread().start();
						break;

					default:
						break;
				}
			}
		});
		existDialog.show();
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Checked only on ACTION_DOWN; the event is always passed on to super so normal touch
		// handling continues.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v1 = getCurrentFocus();
			if (v1 != null && isShouldHideKeyboard(v1, ev)) {
				//隐藏键盘时
				hideKeyboard(v1.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);

	}

	@Override
	protected void onDestroy() {
		// Dismissing open dialogs here keeps them from outliving the activity's window.
		if(loadingDialog!=null){
			loadingDialog.dismiss();
		}

		if(existDialog!=null){
			existDialog.dismiss();
		}

		if(forceDialog!=null){
			forceDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public void onSuccess(String urlMethod, String result) {
		Log.e("c=-=",result);
		boolean status = false;
		String errorMsg = "";
		try {
			JSONObject json = new JSONObject(result);
			// getString throws when errorCode is absent, which lands in the catch and reports the
			// network error text.
			String errorCode = json.getString("errorCode");
			if (TextUtils.equals(urlMethod, "https://m.clinic.example/gateway/getDoctorConsultSetting.action")) {
				if (errorCode != null && errorCode.equals("ACK")) {
					// 医患往来特殊费用
					if (json.has("specialPrice")) {
						String specialPrice = json.getString("specialPrice");
						// getString throws if specialPriceTip is absent, which skips the tips step
						// and turns the reply into a failure.
						String specialPriceTip = json.getString("specialPriceTip");
						Message msg = handler.obtainMessage(7);
						msg.getData().putString("specialPrice", specialPrice);
						msg.getData().putString("specialPriceTip", specialPriceTip);
						handler.sendMessage(msg);
					}
					// 医生端复诊费说明
					if (json.has("tips")) {
						JSONArray tips = json.getJSONArray("tips");
						// An empty array sends nothing, so the cached notes stay on screen.
						if (tips != null && tips.length() > 0) {
							Message msg = handler.obtainMessage(6);
							msg.getData().putString("tips", tips.toString());
							handler.sendMessage(msg);
						}
					}
					status = true;
				} else {
					errorMsg = json.getString("message");
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg = "网络异常，请稍后再试";
		}

		// Reached for a non-ACK reply, a parse error, or any other urlMethod; an empty message is
		// replaced with the default text.
		if (!status) {
			errorMsg = TextUtils.isEmpty(errorMsg)
					? "请求失败，请稍后重试" : errorMsg;
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFailure(String strMsg) {

	}

	@Override
	public void onLoading(long total, long current) {

	}


	static class MyHandler extends Handler {

		/**
		 * The weak reference lets a destroyed activity be collected while messages are still
		 * queued; get() then returns null and the message is dropped.
		 */
		WeakReference<UpdatePatientReviewPriceActivity> mActivity;

		MyHandler(UpdatePatientReviewPriceActivity activity) {
			mActivity = new WeakReference<UpdatePatientReviewPriceActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UpdatePatientReviewPriceActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Every message hides the loading dialog, whatever its what value.
			theActivity.hideLoading();

			switch (msg.what) {
				case 6:// 更新复诊费说明
					theActivity.updateConsultTips(msg);
					break;
				case 7:// 更新特殊费用
					theActivity.updateSpecialPrice(msg);
					break;
				case 1://复诊费保存成功
					// A screen left before the reply shows no dialog.
					if (!theActivity.isFinishing()) {
						theActivity.afterSavePatientSuccess();
					}
					break;
				case 2:
					// The error text put in obj by UpdatePriceThread.
					String content = (String) msg.obj;
					Toast.makeText(theActivity, content, Toast.LENGTH_SHORT).show();

					break;
				default:
					break;
			}
		}
	}


	//保存复诊费
	private class UpdatePriceThread extends Thread {
		@Override
		public void run() {
			String errorMsg="";
			try {
				// synPost blocks, which is why this request runs on its own thread rather than the
				// main thread.
				String method = "https://m.clinic.example/gateway/saveDoctorPatientReviewPrice.action";

				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", doctorAccountNo);

				params.put("patientAccountNo", patientAccountNo);
				params.put("returnVisitPrice", price);
				WebRequestUtils wru = WebRequestUtils.getInstance(getApplicationContext());
				String retStr = wru.synPost(method, params);
				if (retStr != null) {
					Log.e("收到添加患者返回值" ,retStr);
					JSONObject json=new JSONObject(retStr);
					if(json.has("errorCode")){
						if (json.getString("errorCode") != null&& json.getString("errorCode").equals("ACK")) {//成功
							// Success sends message 1 and returns so that no error message
							// follows.
							handler.sendEmptyMessage(1);
							return;
						}else if(json.has("message")){
							errorMsg=json.getString("message");

						}
					}
				}
			}catch (Exception  e) {
				e.printStackTrace();
				errorMsg="网络异常，请稍后重试。";
			}

			// Reached on a null reply, a missing errorCode, a non-ACK code or an exception;
			// errorMsg stays empty unless the reply had a message or an exception set it.
			Message msg=handler.obtainMessage(2);
			msg.obj=errorMsg;
			msg.sendToTarget();

			super.run();
		}
	}


	/**
	 * 展示复诊说明
	 */
	private void initConsultTipsView(String result) {
		// Empty input leaves the current list as it is, without clearing it.
		if (Util.isEmpty(result)) {
			return;
		}
		try {
			expressList.clear();
			JSONArray array = new JSONArray(result);
			if (array.length() > 0) {
				// A header row comes first, then one row per array element, so an array of two
				// notes gives three rows.
				ExpressInfo express = new ExpressInfo();
				express.setContent("说明：");
				express.setGroup(true);
				expressList.add(express);

				for (int index = 0; index < array.length(); index++) {
					JSONObject ja = array.getJSONObject(index);
					// title is required for each element, while keyword is optional and defaults
					// to empty.
					String content = ja.getString("title");
					String keyword = ja.has("keyword") ? ja.getString("keyword") : "";
					express = new ExpressInfo();
					express.setContent(content != null ? content : "");
					express.setGroup(false);
					express.setKeyword(keyword);
					expressList.add(express);
				}
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Two row layouts are used, chosen by isGroup; each call inflates a new view rather than
	 * reusing convertView, so a single view type is reported.
	 */
	private class RewardAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<ExpressInfo> mList;
		private Context context;

		RewardAdapter(Context context, List<ExpressInfo> mList) {
			this.inflater = LayoutInflater.from(context);
			this.mList = mList;
			this.context = context;
		}

		@Override
		public int getCount() {
			if(mList!=null)
				return mList.size();
			else
				return 0;
		}

		@Override
		public ExpressInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ExpressInfo express = mList.get(position);
			View view;
			if (express.isGroup()) {
				view = inflater.inflate(R.layout.adapter_reward_title, null);
			} else {
				view = inflater.inflate(R.layout.adapter_reward_desc, null);
			}
			TextView tv = view.findViewById(R.id.name);
			View dotIV = view.findViewById(R.id.dot_view);

			String content = express.getContent();
			String keyword = express.getKeyword();
			// Colours the first occurrence of the keyword, e.g. content "费用100元" with keyword
			// "100" gives bstart 2 and bend 5; a keyword not in the content gives -1, so the span
			// is skipped and the text is shown plain.
			if (!Util.isEmpty(keyword)) {
				SpannableString spanStr = new SpannableString(content);
				int bstart = content.indexOf(keyword);
				int bend = bstart + keyword.length();
				ForegroundColorSpan nSpan = new ForegroundColorSpan(Color.parseColor("#3789E8"));
				if (bstart >= 0) {
					spanStr.setSpan(nSpan, bstart, bend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				tv.setText(spanStr);
			} else {
				tv.setText(content);
			}

			// Rows without content hide their dot, and rows containing "温馨提示" get an orange dot
			// instead of the layout's default.
			if (content == null || content.equals("")) {
				dotIV.setVisibility(View.GONE);
			} else if (content.indexOf("温馨提示") >= 0) {
				dotIV.setBackground(context.getResources().getDrawable(R.drawable.bg_cycle_orange_dot));
			}

			return view;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}



}
