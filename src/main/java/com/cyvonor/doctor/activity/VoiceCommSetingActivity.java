/*
 * Lets a doctor turn phone consultation on or off, choose a call length and set its fee, caching
 * each setting in the "data" SharedPreferences under keys that end with the login name. onCreate
 * fills the screen from that cache first, then posts an asynchronous request to fetch the server's
 * settings. onSuccess parses the reply and hands the results to MyHandler as numbered messages,
 * which are applied on the main thread. Saving runs updateServiceSettingThread, which posts a
 * blocking request and reports back through message 1 or 4. The call-length choices come from the
 * reply's "minutes" array, kept as JSON text and turned into options for a bottom selection
 * screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Result;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SwitchView;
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

/**
 * 电话咨询服务设置页面
 */
public class VoiceCommSetingActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	// 标题返回
	@ViewInject(id = R.id.toback, click = "click")
	private TitleImageView toBack;
	/**
	 * Set to this activity in onCreate before any other use.
	 */
	private Context context;
	@ViewInject(id = R.id.ll_price)
	private LinearLayout priceLL;

	@ViewInject(id = R.id.et_returnvisit_price)
	private EditText etReturnPrice;

	@ViewInject(id = R.id.tv_returnvisit_tip)
	private TextView tvReturnTip;

	@ViewInject(id = R.id.tv_edit_bank, click = "click")
	private TextView tvUpdateBtn; // 修改按钮

	/**
	 * Held as text: from the cache, from the server as a double turned into text such as "30.0",
	 * or from the price field.
	 */
	private String voicePrice = "";
	@ViewInject(id = R.id.tv_voice_minute)
	private TextView voiceMinuteTV;

	@ViewInject(id = R.id.rl_comm_minutes, click = "click")
	private RelativeLayout minutesLL;
	/**
	 * JSON array text of the call-length options from the server; it stays empty until the reply
	 * arrives, and while it is empty the length picker does nothing.
	 */
	private String minutesStr = "";
	@ViewInject(id = R.id.rl_call_num, click = "click")
	private RelativeLayout callNumRL;

	@ViewInject(id = R.id.tv_call_num)
	private TextView callNumTV;
	private String callNum;

	@ViewInject(id = R.id.v_switch_1, click = "click")
	private SwitchView vSwitch1;// 开关

	/**
	 * Mirrors the switch's visual state and is flipped on each switch click.
	 */
	private boolean switchOpened;

	private DialogSelect existDialog;

	private DialogMsgOpt tipDialog;
	private DialogMsgOpt forceDialog;

	private MyHandler handler;

	private ListView rewardsLV;
	private TipsAdapter adapter;

	private String doctorAccountNo;
	private SharedPreferences sharedata;

	/**
	 * 0 means off, and initConsultInputView treats any other value as on, while the save thread
	 * sends price and minutes only when this is exactly 1.
	 */
	private Integer voiceAvail;
	private Integer voiceMinute;
	/**
	 * While null, updatePrice skips that bound check; both are set from the server entry matching
	 * voiceMinute or from the length picker's result.
	 */
	private Double minPrice = null;
	private Double maxPrice = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_comm_setting);
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		// The adapter is bound to expressList, which initConsultTipsView refills in place, so
		// notifyDataSetChanged is enough to redraw the tips.
		adapter = new TipsAdapter(this.context, expressList);
		rewardsLV = this.findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(adapter);

		// Cache keys include the account name so settings from different logins on one device stay
		// apart.
		voiceAvail = sharedata.getInt("voiceCommOpen_" + doctorAccountNo, 0);
		voicePrice = sharedata.getString("voiceCommPrice_" + doctorAccountNo,
				"");

		voiceMinute = sharedata.getInt("voiceCommMinutes_" + doctorAccountNo, 0);

		// Must run after the three cached values above are read, because it draws from them.
		initConsultInputView();
		String tips = sharedata.getString("voiceCommTips_" + doctorAccountNo,
				"");
		initConsultTipsView(tips);

		etReturnPrice.clearFocus();

		callNum = sharedata.getString("phone_call_num_" + doctorAccountNo, "");
		initCallNumView();

		// Server values later replace the cached ones through message 7.
		loadServiceSetting();
	}

	private void initCallNumView() {
		// A blank number shows a "go set it" prompt in the hint colour instead of a number.
		if (UtilString.isBlank(callNum)) {
			callNumTV.setText("去设置");
			callNumTV.setTextColor(context.getResources().getColor(
					R.color.hint_color));
		} else {
			callNumTV.setText(callNum);
			callNumTV.setTextColor(context.getResources().getColor(
					R.color.news_title_color));
		}
	}

	private void initConsultInputView() {
		if (voiceAvail == 0) {
			switchOpened = false;
			vSwitch1.setOpened(false);
			priceLL.setVisibility(View.GONE);
			tvUpdateBtn.setVisibility(View.GONE);
		} else {
			tvUpdateBtn.setVisibility(View.VISIBLE);
			switchOpened = true;
			vSwitch1.setOpened(true);
			priceLL.setVisibility(View.VISIBLE);
			if (voiceMinute != null && voiceMinute > 0) {
				voiceMinuteTV.setText(voiceMinute + "分钟");
			}
			if (!UtilString.isBlank(voicePrice)) {
				try {
					// Strips the ".0" that a whole-number price gains when a double is turned into
					// text, e.g. "30.0" has ".0" at index 2 and becomes "30".
					if (voicePrice.endsWith(".0")) {
						voicePrice = voicePrice.substring(0,
								voicePrice.indexOf(".0"));
						etReturnPrice.setText(voicePrice);
					} else {
						// A zero or negative price shows an empty field, and text that fails to
						// parse reaches the catch below and also clears it.
						if (Double.valueOf(voicePrice) > 0) {
							etReturnPrice.setText(voicePrice);
						} else {
							etReturnPrice.setText("");
						}
					}
				} catch (Exception e) {
					etReturnPrice.setText("");
				}
			}
		}
	}

	private void loadServiceSetting() {
		Map<String, String> params = new HashMap<>();
		params.put("fromAccountNo", doctorAccountNo);
		// The reply comes back to onSuccess, which checks this same URL to recognise it.
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic-service.example/gateway/getDoctorVoiceCommSetting.action",
				params, this);
	}

	/**
	 * 处理点击事件。
	 */
	public void click(View v) {
		switch (v.getId()) {
			case R.id.rl_call_num:
				Intent gtIntent = new Intent();
				gtIntent.setClass(context, PhoneNumberActivity.class);
				// Request code 100 is handled in onActivityResult, which reads the "content"
				// extra.
				startActivityForResult(gtIntent, 100);
				break;
			case R.id.rl_comm_minutes:
				// Opens the call-length picker, whose result returns with request code 11.
				showDrugTypeSelect();
				break;
			case R.id.toback:
				finish();
				break;
			case R.id.tv_edit_bank:
				updatePrice();
				break;
			case R.id.v_switch_1:
				switchOpened = !switchOpened;
				vSwitch1.setOpened(switchOpened);
				if (switchOpened) {
					voiceAvail = 1;
					tvUpdateBtn.setVisibility(View.VISIBLE);
					// Turning on only reveals the input views; nothing is saved until the update
					// button is pressed.
					initConsultInputView();
				} else {
					// Turning off clears the values, writes them to the cache and saves to the
					// server at once, without waiting for the update button.
					tvUpdateBtn.setVisibility(View.GONE);
					voiceAvail = 0;
					voicePrice = "";
					voiceMinute = 0;
					voiceMinuteTV.setText("");
					initConsultInputView();
					SharedPreferences.Editor editor = sharedata.edit();
					editor.putInt("voiceCommOpen_" + doctorAccountNo, 0);
					editor.putString("voiceCommPrice_" + doctorAccountNo, "");
					editor.putInt("voiceCommMinutes_" + doctorAccountNo, 0);
					editor.commit();
					new updateServiceSettingThread().start();
				}
				break;

			default:
				break;
		}
	}


	/**
	 * Reads the fee field and checks it against the bounds of the chosen length, e.g. with
	 * maxPrice 50.0 an input of "60" shows "不能高于50.0元" and returns without saving.
	 */
	private void updatePrice() {
		voicePrice = etReturnPrice.getText().toString();

		try {
			Double price;
			if (Util.isEmpty(voicePrice)) {
				Toast.makeText(this, "请输入电话咨询费", Toast.LENGTH_SHORT).show();
				return;
			} else {
				price = Double.parseDouble(voicePrice);
			}
			if (minPrice != null && price < minPrice) {
				Toast.makeText(this, "电话咨询费不能小于" + minPrice + "元",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (maxPrice != null && price > maxPrice) {
				Toast.makeText(this, "电话咨询费不能高于" + maxPrice + "元",
						Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		closeKeyboard(handler, 200);

		// The save runs on its own thread because synPost blocks until the server answers.
		new updateServiceSettingThread().start();
	}

	@Override
	public void onSuccess(String url, String bacisResult) {
		boolean isSuccess = false;
		String message = "";
		try {
			JSONObject json = new JSONObject(bacisResult);
			String errorCode = json.getString("errorCode");

			if (TextUtils.equals(url,
					"https://m.clinic-service.example/gateway/getDoctorVoiceCommSetting.action")) {
				if (errorCode != null && errorCode.equals("ACK")) {
					voiceAvail = json.getInt("voiceAvail");
					// Gives text such as "30.0", which initConsultInputView later trims to "30".
					voicePrice = json.getDouble("voicePrice") + "";
					voiceMinute = json.getInt("voiceMinute");
					// 更新UI
					handler.sendEmptyMessage(7);
					// 更新咨询时长
					if (json.has("minutes")) {
						JSONArray minuteArray = json.getJSONArray("minutes");
						if (minuteArray != null && minuteArray.length() > 0) {
							// Picks the bounds of the entry whose minutes equal the current
							// length, e.g. voiceMinute 15 with entries for 10 and 15 (minPrice 20,
							// maxPrice 80) gives bounds 20 and 80; if no entry matches, the bounds
							// keep their earlier values.
							for (int i = 0; i < minuteArray.length(); i++) {
								JSONObject m = minuteArray.getJSONObject(i);
								if (voiceMinute != null
										&& m.getInt("minutes") == voiceMinute) {
									minPrice = m.getDouble("minPrice");
									maxPrice = m.getDouble("maxPrice");
									break;
								}
							}

							// The whole array travels as text in message 5 so the main thread can
							// cache it and the picker can build options from it.
							Message msg = handler.obtainMessage(5);
							msg.getData().putString("minutes",
									minuteArray.toString());
							handler.sendMessage(msg);
						}
					}
					if (json.has("tips")) {
						// 更新提示信息
						JSONArray tipArray = json.getJSONArray("tips");
						if (tipArray != null && tipArray.length() > 0) {
							Message msg = handler.obtainMessage(6);
							msg.getData()
									.putString("tips", tipArray.toString());
							handler.sendMessage(msg);
						}
					}
					isSuccess = true;
				} else {
					message = json.getString("message");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			message = "网络异常，请稍后再试";
		}

		// The toast shows the server's message, the JSON-error text, or this default when both are
		// empty.
		if (!isSuccess) {
			if (TextUtils.isEmpty(message)) {
				message = "请求失败，请稍后重试";
			}
			Message msg = handler.obtainMessage(4);
			msg.getData().putString("errorMsg", message);
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onFailure(String errorMsg) {
	}

	@Override
	public void onLoading(long total, long current) {

	}

	/**
	 * Static with a weak reference so queued messages do not hold the activity; a message that
	 * arrives after the activity is collected is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<VoiceCommSetingActivity> mActivity;

		MyHandler(VoiceCommSetingActivity activity) {
			mActivity = new WeakReference<VoiceCommSetingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			VoiceCommSetingActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Every message first hides the loading dialog, whatever its code.
			activity.hideLoadingDialog();
			switch (msg.what) {
				case 1:
					activity.updatePriceSuccess();
					break;
				// Both codes show the "errorMsg" text; within this class only 4 is ever sent.
				case 3:
				case 4:
					Toast.makeText(activity, msg.getData().getString("errorMsg"),
							Toast.LENGTH_SHORT).show();
					break;
				case 5:
					activity.updateConsultSetting(msg);
					break;
				case 6:
					activity.updateConsultTips(msg);
					break;
				case 7:
					activity.updateOpenConsult();
					break;
			}
		}
	}

	/**
	 * Shows a "saved" dialog whose confirm button closes both the dialog and the activity.
	 */
	private void updatePriceSuccess() {
		forceDialog = new DialogMsgOpt(context, "保存成功", "确定",
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (view.getId() == R.id.rl_confirm_btn) {
							forceDialog.dismiss();
							finish();
						}
					}
				});
		forceDialog.show();
	}

	/**
	 * 电话咨询选项变动
	 */
	private void updateOpenConsult() {
		// Redraws the inputs from the server values, then caches those values so the next onCreate
		// starts from them.
		initConsultInputView();

		SharedPreferences.Editor editor = sharedata.edit();
		editor.putInt("voiceCommOpen_" + doctorAccountNo, voiceAvail);
		editor.putString("voiceCommPrice_" + doctorAccountNo, voicePrice);
		editor.putInt("voiceCommMinutes_" + doctorAccountNo, voiceMinute);
		editor.commit();
	}

	private void updateConsultSetting(Message msg) {
		minutesStr = msg.getData().getString("minutes");
		SharedPreferences.Editor editor = sharedata.edit();
		// Caches the raw options text under this key for the account.
		editor.putString("voiceCommOpenPre_" + doctorAccountNo, minutesStr);
		editor.commit();
	}

	/**
	 * 更新小贴士
	 */
	private void updateConsultTips(Message msg) {
		String tips = msg.getData().getString("tips");

		initConsultTipsView(tips);

		SharedPreferences.Editor editor = sharedata.edit();
		editor.putString("voiceCommTips_" + doctorAccountNo, tips);
		editor.commit();
	}

	private List<ExpressInfo> expressList = new ArrayList<>();

	/**
	 * 显示咨询提示信息
	 */
	private void initConsultTipsView(String tips) {
		// Empty input leaves the current list and view unchanged.
		if (Util.isEmpty(tips)) {
			return;
		}
		try {
			// Cleared before parsing so repeated calls do not pile up duplicate rows.
			expressList.clear();
			JSONArray tipArray = new JSONArray(tips);
			if (tipArray.length() > 0) {

				// A group header row comes first, then one row per tip carrying its title and
				// keyword.
				ExpressInfo info = new ExpressInfo();
				info.setContent("说明：");
				info.setGroup(true);
				expressList.add(info);

				for (int i = 0; i < tipArray.length(); i++) {
					JSONObject t = tipArray.getJSONObject(i);
					String title = t.getString("title");
					ExpressInfo etf = new ExpressInfo();

					String k = t.has("keyword") ? t.getString("keyword") : "";
					if (t.has("keyword2")) {
						etf.setKeyword(t.getString("keyword2"));
					}

					etf.setContent(title == null ? "" : title);
					etf.setGroup(false);
					etf.setKeyword(k);
					expressList.add(etf);
				}
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so the current values stay as they are.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 100:
					String phoneNum = data.getStringExtra("content");
					if (UtilString.isNotBlank(phoneNum)) {
						callNum = phoneNum;
						initCallNumView();
						saveCallNum();
					}
					break;
				case 11:
					String name = data.getStringExtra("content");
					if (UtilString.isBlank(name)) {
						return;
					}
					String id = data.getStringExtra("voValue");
					String minPrice = data.getStringExtra("displayName");
					String maxPrice = data.getStringExtra("displayName2");
					voiceMinuteTV.setText(name);
					// genVoiceMinutes builds each option with the minutes as its third value and
					// the two prices as its fourth and fifth; the picker's extras are parsed here
					// into the length and bounds.
					voiceMinute = Integer.valueOf(id);
					this.minPrice = Double.valueOf(minPrice);
					this.maxPrice = Double.valueOf(maxPrice);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 选择通话时长
	 */
	private void showDrugTypeSelect() {

		// No options exist before the server reply, so the click is ignored.
		if (UtilString.isBlank(minutesStr)) {
			return;
		}
		Bundle bundle = new Bundle();
		Intent gtIntent = new Intent();
		bundle.putString("title", "请选择通话时长");
		bundle.putSerializable("options", genVoiceMinutes());
		gtIntent.putExtras(bundle);
		gtIntent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(gtIntent, 11);
	}

	/**
	 * Turns each entry into an option, e.g. {"minutes":15,"minPrice":20,"maxPrice":80} becomes
	 * ("15分钟", "", "15", "20.0", "80.0"); a parse error stops the loop and returns the options
	 * built so far.
	 */
	private ArrayList<OptionVO> genVoiceMinutes() {
		ArrayList<OptionVO> result = new ArrayList<>();
		try {
			JSONArray minuteArray = new JSONArray(minutesStr);
			for (int i = 0; i < minuteArray.length(); i++) {
				JSONObject m = minuteArray.getJSONObject(i);
				result.add(new OptionVO(m.getInt("minutes") + "分钟", "", ""
						+ m.getInt("minutes"), m.getDouble("minPrice") + "",
						m.getDouble("maxPrice") + ""));
			}
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Dismisses any dialog still open before the activity goes away.
		if (existDialog != null) {
			existDialog.dismiss();
		}

		if (tipDialog != null) {
			tipDialog.dismiss();
		}

		if (forceDialog != null) {
			forceDialog.dismiss();
		}

		super.onDestroy();
	}

	/**
	 * As an inner class it reads the activity's fields when it runs, so it sends whatever values
	 * they hold at that moment.
	 */
	private class updateServiceSettingThread extends Thread {

		@Override
		public void run() {
			super.run();
			String errorMsg = "更新失败";
			try {
				Map<String, String> params = new HashMap<>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("voiceAvail", voiceAvail + "");
				// Price and minutes are sent only when the service is on; turning off sends just
				// the account and 0.
				if (voiceAvail == 1) {
					params.put("voicePrice", voicePrice);
					params.put("voiceMinute", voiceMinute + "");
				}
				String json = WebRequestUtils
						.getInstance(
								getApplicationContext())
						.synPost(
								"https://m.clinic-service.example/gateway/saveDoctorVoiceCommSetting.action",
								params);
				if (json != null) {
					Gson gson = new Gson();
					Result result = gson.fromJson(json, Result.class);
					if (result != null && result.getErrorCode() != null
							&& "ACK".equals(result.getErrorCode())) {
						// Success sends message 1, which shows the saved dialog; every other path
						// falls through to message 4 with an error text.
						handler.sendEmptyMessage(1);
						return;
					} else {
						errorMsg = result.getMessage();
						if (TextUtils.isEmpty(errorMsg)) {
							errorMsg = "更新失败";
						}
					}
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

	/**
	 * Blank numbers are not stored, so the cached number is kept.
	 */
	private void saveCallNum() {
		if (UtilString.isBlank(callNum)) {
			return;
		}
		sharedata.edit()
				.putString("phone_call_num_" + doctorAccountNo, callNum)
				.commit();
	}
}
