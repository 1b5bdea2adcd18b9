/*
 * Confirms a prescription: it lists the drugs handed in by the caller and lets the user fill in
 * name, dose count, diagnosis, fee, remark, usage and dosage. Each field is edited in EditActivity
 * or StringSelectActivity, started for a result, and onActivityResult copies the returned
 * "content" extra back into the matching field and label. In onCreate, two background threads
 * fetch the usage and dosage option lists from the gateway, and the pickers stay inert until those
 * lists are filled. checkContents recolours the buy button after each required field changes.
 * buy_btn repeats the same checks, then forwards all state on the launching intent to
 * PrescribeLastConfirmActivity and relays that screen's OK result upward.
 */
package com.cyvonor.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.PrescribeDoneAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.util.WebRequestUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 确认处方
 */
public class PrescribeConfirmActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIV;
	/**
	 * Adapter over mPrescribeList; the list comes from the "list" extra, is only displayed here,
	 * and is forwarded unchanged on buy.
	 */
	private PrescribeDoneAdapter mPrescribeAdapter;
	private List<Drug> mPrescribeList;
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	@ViewInject(id = R.id.more_iv)
	private ImageView mMoreIV;
	/**
	 * Opaque payload from the caller, passed through untouched to the last confirmation screen.
	 */
	private String dataJson;
	/**
	 * The launching intent is reused as the carrier both for the result sent back on toback and
	 * for the forward hop on buy_btn. Any extras the caller put on it therefore travel along as
	 * well.
	 */
	private Intent intent;
	@ViewInject(click = "click", id = R.id.add_common_rl)
	private RelativeLayout mAddRL;
	@ViewInject(click = "click", id = R.id.amount_rl)
	private RelativeLayout mAmountRL;
	@ViewInject(click = "click", id = R.id.dosage_rl)
	private RelativeLayout mDosageRL;
	@ViewInject(click = "click", id = R.id.remarks_rl)
	private RelativeLayout mRemarkRL;
	@ViewInject(click = "click", id = R.id.buy_rl)
	private RelativeLayout mbuyRL;
	@ViewInject(click = "click", id = R.id.diagnosis_fee_rl)
	private RelativeLayout mDiagnosisFeeRL;
	@ViewInject(click = "click", id = R.id.usage_rl)
	private RelativeLayout mUsageRL;
	@ViewInject(click = "click", id = R.id.diagnosis_rl)
	private RelativeLayout mDiagnosisRL;
	@ViewInject(click = "click", id = R.id.add_common_tv)
	private TextView mCommonTV;
	@ViewInject(click = "click", id = R.id.amount_tv)
	private TextView mAmountTV;
	@ViewInject(click = "click", id = R.id.usage_tv)
	private TextView mUsageTV;
	@ViewInject(click = "click", id = R.id.dosage_tv)
	private TextView mDosageTV;
	@ViewInject(click = "click", id = R.id.diagnosis_tv)
	private TextView mDiagnosisTV;
	@ViewInject(click = "click", id = R.id.remarks_tv)
	private TextView mRemarkTV;
	@ViewInject(click = "click", id = R.id.diagnosis_fee_tv)
	private TextView mDiagnosisFeeTV;
	@ViewInject(click = "click", id = R.id.buy_btn)
	private Button buyBtn;

	@ViewInject(id = R.id.background)
	private View mBackground;
	@ViewInject(id = R.id.bottom_ll)
	private LinearLayout mBottomLL;

	/**
	 * usage, dosage, diagnosis, remark and prescriptionName are normalised to "" rather than null
	 * in onCreate and onActivityResult. qty 0 means "not entered", and inquiryFee stays 0 unless
	 * the fee editor returns a number.
	 */
	private String usage;
	private String dosage;
	private String diagnosis;
	private int qty;
	private String remark;
	private int inquiryFee;
	private String prescriptionName;
	private String drugType;

	/**
	 * Option lists filled by the fetch threads; while one is empty, clicks on its picker are
	 * ignored.
	 */
	private List<String> usageList;
	private List<String> dosageList;

	/**
	 * Defaults to 0 when the extra is absent and is sent to both option endpoints as a decimal
	 * string.
	 */
	private int processingWay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe_confirm);
		intent = getIntent();
		dataJson = intent.getStringExtra("dataJson");
		diagnosis = intent.getStringExtra("diagnosis");
		processingWay = intent.getIntExtra("processingWay", 0);
		// Null extras become "" so later equals checks and setText calls have a string to work
		// with; drugType is not normalised this way.
		if (diagnosis == null) {
			diagnosis = "";
		}
		remark = intent.getStringExtra("remark");
		if (remark == null) {
			remark = "";
		}
		usage = intent.getStringExtra("usage");
		if (usage == null) {
			usage = "";
		}
		dosage = intent.getStringExtra("dosage");
		if (dosage == null) {
			dosage = "";
		}
		prescriptionName = intent.getStringExtra("prescriptionName");
		if (prescriptionName == null) {
			prescriptionName = "";
		}
		qty = intent.getIntExtra("qty", 0);

		// Unchecked cast of the serialized "list" extra; if the extra is missing the adapter
		// receives null.
		mPrescribeList = (List<Drug>) getIntent().getSerializableExtra("list");
		drugType = intent.getStringExtra("drugType");
		// The lists must exist before the threads start, because the threads write straight into
		// them.
		usageList = new ArrayList<String>();
		dosageList = new ArrayList<String>();

		// Labels are filled from the intent values before the option fetches begin, so the screen
		// shows prior input at once.
		initView();
		new GetUsageThread().start();
		new GetDosageThread().start();
	}

	/**
	 * Posts drugType and processingWay and expects a JSON object with a "usages" string array. Any
	 * exception is printed and swallowed, leaving usageList as it was.
	 */
	private class GetUsageThread extends Thread {
		@Override
		public void run() {

			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("drugType", drugType);
				Log.e("drugType", drugType);
				map.put("processingWay", "" + processingWay);
				Log.e("processingWay", "" + processingWay);
				String json = WebRequestUtils
						.getInstance(PrescribeConfirmActivity.this.getApplicationContext())
						.synPost("https://api.example/gateway/getUsageInfo.action",
								map);

				if (json != null && json.length() > 0) {
					Log.e("获取Usage返回值", json);
					JSONObject resultJson = new JSONObject(json);
					JSONArray usages = resultJson.getJSONArray("usages");
					int size = usages.length();
					// An empty array keeps any previous options instead of clearing them.
					if (size > 0) {
						usageList.clear();
						for (int i = 0; i < size; i++) {
							usageList.add(usages.getString(i));
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}

	}

	/**
	 * Same request shape as GetUsageThread but to the dosage endpoint; it also reads the array
	 * under the key "usages" and fills dosageList.
	 */
	private class GetDosageThread extends Thread {

		@Override
		public void run() {

			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("drugType", drugType);
				Log.e("drugType", drugType);
				map.put("processingWay", "" + processingWay);
				Log.e("processingWay", "" + processingWay);

				String json = WebRequestUtils
						.getInstance(PrescribeConfirmActivity.this.getApplicationContext())
						.synPost("https://api.example/gateway/getDosageInfo.action",
								map);

				if (json != null && json.length() > 0) {
					Log.e("获取Dosage返回值", json);
					JSONObject resultJson = new JSONObject(json);
					JSONArray usages = resultJson.getJSONArray("usages");
					int size = usages.length();
					if (size > 0) {
						dosageList.clear();
						for (int i = 0; i < size; i++) {
							dosageList.add(usages.getString(i));
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}

	}

	/**
	 * A qty of 0 shows a blank label; otherwise the count gets the 付 suffix, e.g. 3 becomes "3付".
	 */
	private void initView() {
		if (qty == 0) {
			mAmountTV.setText("");
		} else {
			mAmountTV.setText(qty + "付");
		}
		mUsageTV.setText(usage);
		mDosageTV.setText(dosage);
		mDiagnosisTV.setText(diagnosis);
		mRemarkTV.setText(remark);
		mCommonTV.setText(prescriptionName);
		mPrescribeAdapter = new PrescribeDoneAdapter(this, mPrescribeList);
		mListViewPrescribe.setAdapter(mPrescribeAdapter);
		checkContents();
	}

	/**
	 * Checks usage, dosage, qty ≥ 1 and diagnosis in that order, and the first failure greys the
	 * button and returns. Only when all four pass is the selector drawable restored. The button
	 * stays clickable either way, so buy_btn validates again; remark, name and fee are not
	 * required.
	 */
	private void checkContents() {
		if (usage == null || usage.equals("")) {
			buyBtn.setBackgroundColor(getResources().getColor(
					R.color.line_gray));
			return;
		}
		if (dosage == null || dosage.equals("")) {
			buyBtn.setBackgroundColor(getResources().getColor(
					R.color.line_gray));
			return;
		}

		if (qty < 1) {
			buyBtn.setBackgroundColor(getResources().getColor(
					R.color.line_gray));
			return;
		}

		if (diagnosis == null || diagnosis.equals("")) {
			buyBtn.setBackgroundColor(getResources().getColor(
					R.color.line_gray));
			return;
		}
		buyBtn.setBackgroundResource(R.drawable.btn_selector_buy);
	}

	/**
	 * Request codes tell onActivityResult which editor is answering; NEXT_CONFIRM marks the final
	 * screen.
	 */
	private final int EDIT_AMOUNT = 1;
	private final int EDIT_DIAGNOSIS = 2;
	private final int EDIT_REMARK = 3;
	private final int EDIT_COMMON = 4;
	private final int EDIT_USAGE = 5;
	private final int EDIT_DOSAGE = 6;
	private final int EDIT_DIAGNOSIS_FEE = 7;

	private final int NEXT_CONFIRM = 27;

	/**
	 * Bound as the click handler through the ViewInject annotations. The local intent is used for
	 * the editors, while this.intent is used for going back and for buying.
	 */
	public void click(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.toback:
			// Returns the current edits with result code 51 so the caller can restore them if the
			// user comes back.
			this.intent.putExtra("usage", usage);
			this.intent.putExtra("dosage", dosage);
			this.intent.putExtra("diagnosis", diagnosis);
			this.intent.putExtra("remark", remark);
			this.intent.putExtra("qty", qty);
			this.intent.putExtra("prescriptionName", prescriptionName);
			setResult(51, this.intent);
			finish();
			break;
		case R.id.add_common_rl:
		case R.id.add_common_tv:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入处方名称");
			intent.putExtra("content", prescriptionName);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, EDIT_COMMON);
			break;
		case R.id.amount_rl:
		case R.id.amount_tv:
			intent.putExtra("number", true);
			intent.putExtra("title", "请输入处方付数");
			// Amount and fee editors open with empty content rather than the current value, and
			// "number" flags them as numeric.
			intent.putExtra("content", "");
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, EDIT_AMOUNT);
			break;
		case R.id.diagnosis_rl:
		case R.id.diagnosis_tv:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入诊断结果");
			intent.putExtra("content", diagnosis);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, EDIT_DIAGNOSIS);
			break;
		case R.id.diagnosis_fee_rl:
		case R.id.diagnosis_fee_tv:
			intent.putExtra("number", true);
			intent.putExtra("title", "请输入诊疗费金额");
			intent.putExtra("content", "");
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, EDIT_DIAGNOSIS_FEE);
			break;
		case R.id.remarks_rl:
		case R.id.remarks_tv:
			intent.putExtra("number", false);
			intent.putExtra("title", "请输入备注内容");
			// Only the remark editor gets the "isWide" flag.
			intent.putExtra("isWide", true);
			intent.putExtra("content", remark);
			intent.setClass(this, EditActivity.class);
			startActivityForResult(intent, EDIT_REMARK);
			break;
		// Toggles the bottom panel. Hiding slides it from 0 to 1.0 of its own height downward over
		// 500 ms and removes the overlay. Showing reveals the overlay and slides the panel from
		// 1.0 back to 0.
		case R.id.buy_rl:
			if (mBottomLL.getVisibility() == View.VISIBLE) {
				mBackground.setVisibility(View.GONE);
				TranslateAnimation mHiddenAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f);
				mHiddenAnimation.setDuration(500);
				mBottomLL.setAnimation(mHiddenAnimation);
				mBottomLL.setVisibility(View.GONE);
			} else {
				mBackground.setVisibility(View.VISIBLE);
				TranslateAnimation mShowAction = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f,
						Animation.RELATIVE_TO_SELF, 1.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
				mShowAction.setDuration(500);
				// When showing, visibility is set before the animation is attached; when hiding,
				// the animation is attached before the view goes GONE.
				mBottomLL.setVisibility(View.VISIBLE);
				mBottomLL.setAnimation(mShowAction);
			}
			break;
		case R.id.buy_btn:
			// Same order as checkContents, with a toast naming the first missing field.
			if (usage == null || usage.equals("")) {
				Toast.makeText(this, "请输入用法", Toast.LENGTH_SHORT).show();
				return;
			}
			if (dosage == null || dosage.equals("")) {
				Toast.makeText(this, "请输入用量", Toast.LENGTH_SHORT).show();
				return;
			}
			if (qty < 1) {
				Toast.makeText(this, "请输入处方付数", Toast.LENGTH_SHORT).show();
				return;
			}
			if (diagnosis == null || diagnosis.equals("")) {
				Toast.makeText(this, "请输入诊断结果", Toast.LENGTH_SHORT).show();
				return;
			}
			this.intent.putExtra("dataJson", dataJson);
			this.intent.putExtra("usage", usage);
			this.intent.putExtra("dosage", dosage);
			this.intent.putExtra("diagnosis", diagnosis);
			this.intent.putExtra("remark", remark);
			this.intent.putExtra("qty", qty);
			this.intent.putExtra("inquiryFee", inquiryFee);
			this.intent.putExtra("list", (Serializable) mPrescribeList);
			this.intent.putExtra("prescriptionName", prescriptionName);
			this.intent.putExtra("processingWay", processingWay);
			// "common" is true exactly when a prescription name has been entered.
			this.intent.putExtra("common",
					prescriptionName != null && prescriptionName.length() > 0);

			this.intent.setClass(this, PrescribeLastConfirmActivity.class);
			// Started for a result so NEXT_CONFIRM can relay the final outcome to this screen's
			// caller.
			startActivityForResult(this.intent, NEXT_CONFIRM);
			break;
		case R.id.usage_rl:
		case R.id.usage_tv:
			// No options yet, either because the fetch has not finished or because it failed, so
			// the tap does nothing.
			if (usageList.size() == 0) {
				return;
			}
			intent.putExtra("list", (Serializable) usageList);
			intent.putExtra("title", "请选择用法");
			// The index of the current usage, or -1 if it is not among the options. For example,
			// with options [a, b, c] and usage "b" the selection is 1.
			int select = -1;
			if (usage != null && usageList.contains(usage)) {
				for (int i = 0, size = usageList.size(); i < size; i++) {
					if (usage.equals(usageList.get(i))) {
						select = i;
						break;
					}
				}
			}
			intent.putExtra("selection", select);
			intent.setClass(this, StringSelectActivity.class);
			startActivityForResult(intent, EDIT_USAGE);
			break;
		case R.id.dosage_rl:
		case R.id.dosage_tv:
			if (dosageList.size() == 0) {
				return;
			}
			intent.putExtra("list", (Serializable) dosageList);
			intent.putExtra("title", "请选择用量");

			// Reuses the select variable declared in the usage case, since all cases of a switch
			// share one scope.
			select = -1;
			if (dosage != null && dosageList.contains(dosage)) {
				for (int i = 0, size = dosageList.size(); i < size; i++) {
					if (dosage.equals(dosageList.get(i))) {
						select = i;
						break;
					}
				}
			}
			intent.putExtra("selection", select);
			intent.setClass(this, StringSelectActivity.class);
			startActivityForResult(intent, EDIT_DOSAGE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or data-less result is ignored entirely, keeping every current value.
		if (resultCode == RESULT_OK && data != null) {
			String result;
			switch (requestCode) {
			case EDIT_REMARK:
				remark = data.getStringExtra("content");
				if (remark == null) {
					remark = "";
				}
				mRemarkTV.setText(remark);
				break;
			case EDIT_COMMON:
				prescriptionName = data.getStringExtra("content");
				if (prescriptionName == null) {
					prescriptionName = "";
				}
				mCommonTV.setText(prescriptionName);
				break;
			case EDIT_AMOUNT:
				result = data.getStringExtra("content");
				// An empty reply leaves both qty and the label alone. A non-numeric reply keeps
				// the old qty but still rewrites the label with it. "5" gives qty 5 and "5付",
				// while a negative number is accepted and then greys the button.
				if (result != null && result.length() > 0) {
					try {
						qty = Integer.parseInt(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mAmountTV.setText(qty + "付");
				}
				checkContents();
				break;
			case EDIT_USAGE:
				usage = data.getStringExtra("content");
				if (usage == null) {
					usage = "";
				}
				mUsageTV.setText(usage);
				checkContents();
				break;
			case EDIT_DOSAGE:
				dosage = data.getStringExtra("content");
				if (dosage == null) {
					dosage = "";
				}
				mDosageTV.setText(dosage);
				checkContents();
				break;
			case EDIT_DIAGNOSIS_FEE:
				result = data.getStringExtra("content");
				// The fee is not part of checkContents, so no recolour follows; "20" shows as
				// "20元".
				if (result != null && result.length() > 0) {
					try {
						inquiryFee = Integer.parseInt(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mDiagnosisFeeTV.setText(inquiryFee + "元");
				}
				break;
			case EDIT_DIAGNOSIS:
				diagnosis = data.getStringExtra("content");
				if (diagnosis == null) {
					diagnosis = "";
				}
				mDiagnosisTV.setText(diagnosis);
				checkContents();
				break;
			// The final screen accepted the prescription, so its data is passed up as RESULT_OK
			// and this screen closes.
			case NEXT_CONFIRM:
				setResult(RESULT_OK, data);
				finish();
				break;
			}
		}
	}

}
