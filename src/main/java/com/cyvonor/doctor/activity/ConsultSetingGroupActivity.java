/*
 * Screen for a doctor to set a group consultation fee plus monthly, quarterly and yearly package
 * prices. Starting values come from the launching intent, or from saved presets in
 * SharedPreferences when no group number is given. Group details and tips are always requested
 * from the server afterwards. All UI changes from network results go through MyHandler, and each
 * message it handles first hides the loading dialog. With a group number, the confirm button sends
 * the prices to the server after a confirmation dialog; without one, it returns the typed values
 * to the caller as the activity result.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.ScreenUtil;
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

public class ConsultSetingGroupActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	private static final String GET_CHAT_GROUP_DETAIL_URL = "https://m.clinic-portal.example/gateway/getChatGroupDetail.action";
	private static final String UPDATE_GROUP_PRICE_URL = "https://m.clinic-portal.example/gateway/doctorUpdateGroupPrice.action";

	private Context context;
	private SharedPreferences sharedata;
	private String doctorAccountNo;

	/**
	 * Hours value passed through unchanged to the result or the update payload; it defaults to 24
	 * when the intent has no "chatHours" extra.
	 */
	private Integer chatHours;

	@ViewInject(id = R.id.toback, click = "click")
	private TitleImageView toBack;
	@ViewInject(id = R.id.tv_edit_bank, click = "click")
	private TextView tvUpdateBtn;

	private DialogMsgOpt forceDialog;
	private DialogMsgOpt tipDialog;
	private DialogSelect existDialog;

	@ViewInject(id = R.id.ll_consult_return)
	private LinearLayout crLL;// 复诊收费
	@ViewInject(id = R.id.tv_returnvisit_name)
	private TextView tvReturnName;// 复诊收费
	@ViewInject(id = R.id.tv_returnvisit_tip)
	private TextView tvReturnTip;// 复诊收费
	@ViewInject(id = R.id.et_returnvisit_price)
	private EditText etReturnPrice;// 复诊收费

	@ViewInject(id = R.id.et_monthly_price)
	private EditText monthlyET;// 包月收费
	@ViewInject(id = R.id.et_quarterly_price)
	private EditText quarterlyET;// 包季收费
	@ViewInject(id = R.id.et_yearly_price)
	private EditText yearlyET;// 包年收费

	@ViewInject(id = R.id.tv_monthly)
	private TextView monthlyTV;// 包月 1
	@ViewInject(id = R.id.tv_quarterly)
	private TextView quarterlyTV;// 包季 3
	@ViewInject(id = R.id.tv_yearly)
	private TextView yearlyTV;// 包年 12

	@ViewInject(id = R.id.ll_split1)
	private View split1;// 服务设置的分割线
	@ViewInject(id = R.id.ll_split2)
	private View split2;// 服务设置的分割线

	private String price = "";	// 复诊收费

	private String monthlyPrice = "";	// 包月收费
	private String quarterlyPrice = "";	// 包季收费
	private String yearlyPrice = "";	// 包年收费
	/**
	 * Update payload built in updateGroupInfo before the confirmation dialog, so the background
	 * thread posts the values as they were when the button was pressed.
	 */
	private String dataJson = "";

	private List<ExpressInfo> expressList = new ArrayList<>();
	private ListView rewardsLV;// 信息
	private TipsAdapter adapter;

	private MyHandler handler;
	private String groupNo;	// 分组号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consult_setting_group);
		context = ConsultSetingGroupActivity.this;
		// Created before any request is made, because both the async detail callback and the
		// update thread post through it.
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		adapter = new TipsAdapter(context, expressList);
		rewardsLV = findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(adapter);

		etReturnPrice.clearFocus();

		highLightKeyword(monthlyTV, "(1个月)");
		highLightKeyword(quarterlyTV, "(3个月)");
		highLightKeyword(yearlyTV, "(12个月)");

		Intent intent = getIntent();
		groupNo = intent.getStringExtra("groupNo");
		if (groupNo == null) groupNo = "";
		// The button label matches what click will do: "更新" sends an update for an existing group,
		// and "确定" returns values for a new one.
		if (UtilString.isNotBlank(groupNo)) {
			tvUpdateBtn.setText("更新");
		}else {
			tvUpdateBtn.setText("确定");
		}
		price = intent.getStringExtra("price");
		if (price == null) price = "";
		monthlyPrice = intent.getStringExtra("monthlyPrice");
		if (monthlyPrice == null) monthlyPrice = "";
		quarterlyPrice = intent.getStringExtra("quarterlyPrice");
		if (quarterlyPrice == null) quarterlyPrice = "";
		yearlyPrice = intent.getStringExtra("yearlyPrice");
		if (yearlyPrice == null) yearlyPrice = "";
		chatHours = intent.getIntExtra("chatHours", 24);

		// Saved presets are only used for a new group; the intent values read just above stay in
		// place if no preset exists.
		if (UtilString.isBlank(groupNo)) {
			initConsultView();
		}
		refreshPriceView();
		// Runs even when groupNo is blank, so the tips list can still be filled from the response.
		loadGroupInfoSetting();
	}

	private void refreshPriceView() {
		etReturnPrice.setText(filterPrice(price));
		monthlyET.setText(filterPrice(monthlyPrice));
		quarterlyET.setText(filterPrice(quarterlyPrice));
		yearlyET.setText(filterPrice(yearlyPrice));
	}

	/**
	 * Drops a trailing ".0" from whole-number prices, for example "100.0" becomes "100", while
	 * "25.05" stays as is. The "" + price concatenation turns a null argument into the text
	 * "null", so callers pass fields that are already defaulted to "".
	 */
	private String filterPrice(String price) {
		String s = "" + price;
		if (s != null && s.endsWith(".0")) {
			s = s.substring(0, s.indexOf(".0"));
		}
		return s;
	}

	// 使部分文字高亮显示
	private void highLightKeyword(TextView editText, String keyWord) {
		// Colours the first occurrence of keyWord. If the keyword is absent, the text is still
		// reset as an unstyled SpannableString.
		String content = editText.getText().toString();
		if (!Util.isEmpty(keyWord)) {
			SpannableString sp = new SpannableString(content);
			int index = content.indexOf(keyWord);
			if (index >= 0) {
				int end = index + keyWord.length();
				ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#3789E8"));
				sp.setSpan(span, index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			editText.setText(sp);
		}
	}

	/**
	 * Bound to both views through the ViewInject click attribute, not through setOnClickListener.
	 */
	public void click(View view){
		switch(view.getId()){
			case R.id.toback:
				finish();
				break;
			case R.id.tv_edit_bank:
				if (UtilString.isNotBlank(groupNo)) {
					updateGroupInfo();
				}else {
					gotoBackToAddPage();
				}
				break;
		}
	}

	/**
	 * Returns whatever is currently typed, and only the fee field is required. The package price
	 * fields may be empty. This is also the final step after a successful server update.
	 */
	private void gotoBackToAddPage() {
		String newPrice = etReturnPrice.getText().toString();
		String monthPrice = monthlyET.getText().toString();
		String quarterPrice = quarterlyET.getText().toString();
		String yearPrice = yearlyET.getText().toString();

		if (UtilString.isBlank(newPrice)) {
			showTips("请输入群咨询费");
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("price", newPrice);
		intent.putExtra("monthlyPrice", monthPrice);
		intent.putExtra("quarterlyPrice", quarterPrice);
		intent.putExtra("yearlyPrice", yearPrice);
		intent.putExtra("chatHours", chatHours != null ? chatHours : 24);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void updateGroupInfo() {
		// The field is assigned before validation, so a blank entry overwrites the stored price
		// even though the method returns early.
		price = etReturnPrice.getText().toString();
		try {
			if (Util.isEmpty(price)) {
				showTips("请输入群咨询费");
				return;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		monthlyPrice = monthlyET.getText().toString();
		quarterlyPrice = quarterlyET.getText().toString();
		yearlyPrice = yearlyET.getText().toString();

		// The keyboard is dismissed through the base activity's handler call before the dialog
		// appears, after a 200 delay.
		closeKeyboard(handler, 200);

		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("price", price);
			jsonObj.put("monthlyPrice", monthlyPrice);
			jsonObj.put("quarterlyPrice", quarterlyPrice);
			jsonObj.put("yearlyPrice", yearlyPrice);
			jsonObj.put("chatHours", chatHours);
			jsonObj.put("groupNo", groupNo);
			dataJson = jsonObj.toString();
		} catch (Exception e) {
		}
		Log.e("更新群咨询费=====", dataJson);

		// The network call only starts on confirm. Cancel just dismisses the dialog and leaves
		// dataJson built but unsent.
		existDialog = new DialogSelect(context, "确定更新群咨询费吗？", "", "确定", "取消",
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								startUpdatePrice();
								break;
						}
					}
				});
		existDialog.show();
	}

	private void startUpdatePrice() {
		showLoadingDialog("更新中");
		new updateServiceSettingThread().start();
	}

	/**
	 * Runs the blocking synPost off the main thread. Message 1 carries the server's errorMsg as
	 * the success text. Every other outcome, whether a non-ACK code, a null result or an
	 * exception, ends in message 4 with an error text.
	 */
	private class updateServiceSettingThread extends Thread {
		@Override
		public void run() {
			super.run();
			String errorMsg;
			try {
				Map<String, String> params = new HashMap<>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("dataJson", dataJson != null ? dataJson : "");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						UPDATE_GROUP_PRICE_URL, params);

				if (result != null) {
					JSONObject js = new JSONObject(result);
					errorMsg = js.getString("errorMsg");
					String success = js.getString("errorCode");
					// If errorCode is missing, getString throws JSONException and the catch
					// reports a network error instead.
					if (success.equals("ACK")) {
						Message msg = handler.obtainMessage(1);
						msg.getData().putString("errorMsg", errorMsg);
						handler.sendMessage(msg);
						return;
					}
				} else {
					errorMsg = "更新失败";
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			Message msg = handler.obtainMessage(4);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onSuccess(String url, String result) {
		String errorMsg = "";
		try {
			JSONObject json = new JSONObject(result);
			String errorCode = json.getString("errorCode");
			if (TextUtils.equals(url, GET_CHAT_GROUP_DETAIL_URL)) {
				if (errorCode != null && errorCode.equals("ACK")) {
					JSONObject configJson = json.getJSONObject("data");
					// Prices are overwritten only when the response identifies a group, meaning
					// "groupId" is present. Tips are handled separately, so a response may carry
					// either or both.
					if (configJson.has("groupId")) {
						price = configJson.getString("price");
						monthlyPrice = configJson.getString("monthlyPrice");
						quarterlyPrice = configJson.getString("quarterlyPrice");
						yearlyPrice = configJson.getString("yearlyPrice");
						chatHours = configJson.getInt("chatHours");
						handler.sendEmptyMessage(2);
					}
					if (configJson.has("tips")) {
						JSONArray tipsArr = configJson.getJSONArray("tips");
						Message msg = handler.obtainMessage(5);
						msg.getData().putString("tipsarr", tipsArr.toString());
						handler.sendMessage(msg);
					}
					// On ACK, returning here skips the failure message even when the data held
					// neither groupId nor tips.
					return;
				} else {
					errorMsg = json.getString("message");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg = "网络异常，请稍后再试";
		}
		if (TextUtils.isEmpty(errorMsg))
			errorMsg = "请求失败，请稍后重试";

		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", errorMsg);
		handler.sendMessage(msg);

	}

	/**
	 * The server's message is shown as the success text. Pressing OK then returns the current
	 * field values to the caller through gotoBackToAddPage.
	 */
	private void afterUpdateSuccess(String msg) {
		forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm_btn:
						forceDialog.dismiss();
						gotoBackToAddPage();
						break;
				}
			}
		});
		forceDialog.show();
	}

	@Override
	public void onFailure(String result) {

	}

	@Override
	public void onLoading(long total, long current) {

	}

	/**
	 * Reuses the forceDialog field, so only the most recent tip or success dialog is dismissed in
	 * onDestroy.
	 */
	private void showTips(String msg) {
		forceDialog = new DialogMsgOpt(context, msg, "确定", new View.OnClickListener() {
			@Override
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
	 * Reads a JSON array of {itemName, itemValue} pairs stored per account. Unknown names are
	 * ignored, and a repeated name keeps its last value. A missing key throws and stops the loop,
	 * but values already assigned stay.
	 */
	private void initConsultView() {
		String s = sharedata.getString("consultPricePre_" + doctorAccountNo, "");
		if (Util.isEmpty(s)) return;
		try {
			JSONArray jsonArr = new JSONArray(s);
			if (jsonArr.length() > 0) {
				JSONObject jsonObj;
				for (int i = 0; i < jsonArr.length(); i++) {
					jsonObj = jsonArr.getJSONObject(i);
					String itemName = jsonObj.getString("itemName");
					String itemValue = jsonObj.getString("itemValue");

					if (itemName == null) itemName = "";
					if (itemName.equals("returnVisitPrice")) {
						if (itemValue == null) itemValue = "";
						price = itemValue;
					} else if (itemName.equals("monthlyPrice")){
						if (itemValue == null) itemValue = "";
						monthlyPrice = itemValue;
					} else if (itemName.equals("quarterlyPrice")){
						if (itemValue == null) itemValue = "";
						quarterlyPrice = itemValue;
					} else if (itemName.equals("yearlyPrice")){
						if (itemValue == null) itemValue = "";
						yearlyPrice = itemValue;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the list as one group header "说明：" followed by one row per tip, with an optional
	 * keyword. An empty array clears the list without adding a header.
	 */
	private void initConsultTipsView(String tips) {
		if (Util.isEmpty(tips)) return;
		try {
			expressList.clear();
			JSONArray jsonArr = new JSONArray(tips);
			if (jsonArr.length() > 0) {
				ExpressInfo express = new ExpressInfo();
				express.setContent("说明：");
				express.setGroup(true);
				expressList.add(express);
				JSONObject jsonObj;
				for (int i = 0; i < jsonArr.length(); i++) {
					jsonObj = jsonArr.getJSONObject(i);
					String title = jsonObj.getString("title");
					String keyword = jsonObj.has("keyword") ? jsonObj.getString("keyword") : "";
					ExpressInfo info = new ExpressInfo();
					if (title == null) title = "";
					info.setContent(title);
					info.setGroup(false);
					info.setKeyword(keyword);
					expressList.add(info);
				}
			}
			adapter.notifyDataSetChanged();
			// Called after the adapter is updated so that row measurement uses the new items.
			resetListViewLayout();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing open dialogs here keeps their windows from outliving the activity.
		if (existDialog != null)
			existDialog.dismiss();
		if (tipDialog != null)
			tipDialog.dismiss();
		if (forceDialog != null)
			forceDialog.dismiss();
		super.onDestroy();
	}

	// 重新计算Listview的长度
	private void resetListViewLayout() {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is inflated and measured unconstrained from KitKat on; older versions add a
			// fixed 430 px per row. For example, 3 tips plus a header on an older device give 4 ×
			// 430 = 1720 px.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				View listItem = adapter.getView(i, null, rewardsLV);
				if (listItem != null) {
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			} else {
				totalHeight += 430;
			}
		}

		ViewGroup.LayoutParams params = rewardsLV.getLayoutParams();
		params.height = totalHeight;
		int space = ScreenUtil.dip2px(context, 10);
		((ViewGroup.MarginLayoutParams) params).setMargins(10, space, 10, 10);
		rewardsLV.setLayoutParams(params);
	}

	/**
	 * 加载群组配置页面
	 */
	private void loadGroupInfoSetting() {
		Map<String, String> params = new HashMap<>();
		params.put("fromAccountNo", doctorAccountNo);
		params.put("groupNo", groupNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				GET_CHAT_GROUP_DETAIL_URL, params, this);
	}

	/**
	 * Holds the activity weakly, so a message posted by a background thread after the activity is
	 * gone is dropped rather than keeping it alive.
	 */
	static class MyHandler extends Handler {

		WeakReference<ConsultSetingGroupActivity> mActivity;

		MyHandler(ConsultSetingGroupActivity activity) {
			mActivity = new WeakReference<ConsultSetingGroupActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ConsultSetingGroupActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			theActivity.hideLoadingDialog();

			switch (msg.what) {
				case 1: // 更新成功
					theActivity.afterUpdateSuccess(msg.getData().getString("errorMsg"));
					break;
				case 2: // 刷新页面
					theActivity.refreshPriceView();
					break;
				case 4: // 更新失败
					String errorMsg = msg.getData().getString("errorMsg");
					theActivity.showTips(errorMsg);
					break;
				case 5: // 刷新页面
					theActivity.initConsultTipsView(msg.getData().getString("tipsarr"));
					break;
				default:
					break;
			}
		}
	}

}
