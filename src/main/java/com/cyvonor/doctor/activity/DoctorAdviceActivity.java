/*
 * Lets a doctor choose standard advices, one medication timing and free-text advice, then returns
 * them to the calling screen. onCreate reads the current choices from the intent and starts a
 * worker thread that fetches the option lists for the drug type and patient. MyHandler, on the
 * main thread, passes the reply to parseDrugs, which fills adviceList and taketimeList and then
 * builds both grids through initView. Each item's selected flag ("Y" or "") is the shared state:
 * the grid listeners change it, and adviceConfirm reads it back into the strings set as the
 * result.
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.doctor.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyGridView;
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

public class DoctorAdviceActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.ll_latest_advice)
	private LinearLayout latestAdviceLL;
	@ViewInject(id = R.id.tv_latest_advice)
	private TextView latestAdviceTV;
	@ViewInject(click = "click", id = R.id.tv_call_advice)
	private TextView callAdviceTV;
	@ViewInject(id = R.id.tv_taketime)
	private TextView taketimeTV;
	@ViewInject(id = R.id.gv_taketime)
	private MyGridView taketimeGV;
	@ViewInject(id = R.id.gv_advice)
	private MyGridView advicesGV;
	@ViewInject(id = R.id.et_other_advice)
	private EditText otherAdviceET;
	@ViewInject(click = "click", id = R.id.tv_save)
	private TextView saveTV;

	private MyHandler handler;
	private Context context;
	private SharedPreferences sharedata;

	private DoctorAdviceGridAdapter adapter;
	private DoctorAdviceGridAdapter taketimeAdapter;
	private List<AdviceVO> adviceList;
	private List<AdviceVO> taketimeList;

	private String doctorAccountNo, drugType, patientAccountNo, advices, otherAdvices, takeTime, latestAdvice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_advice);

		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		Intent intent = getIntent();
		drugType = intent.getStringExtra("drugType");
		// The caller must pass the drugType extra, since it is compared here without a null check.
		// For "ZCY" the timing label and grid are hidden, but taketimeList is still filled and
		// read on save.
		if (drugType.equals("ZCY")) {// 中草药医嘱不显示服药时机
			taketimeTV.setVisibility(View.GONE);
			taketimeGV.setVisibility(View.GONE);
		}
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		advices = intent.getStringExtra("advices");
		otherAdvices = intent.getStringExtra("otherAdvices");
		if (otherAdvices == null)
			otherAdvices = "";
		otherAdviceET.setText(otherAdvices);

		takeTime = intent.getStringExtra("takeTime");
		adviceList = new ArrayList<AdviceVO>();
		taketimeList = new ArrayList<AdviceVO>();

		// The lists start empty, so the grids are built only once the reply has been parsed; until
		// then adapter stays null, which adviceConfirm relies on.
		new loadAdviceInfoThread().start();
	}

	/**
	 * 显示视图
	 */
	private void initView() {
		initAdviceList();
		adapter = new DoctorAdviceGridAdapter(context, adviceList);
		advicesGV.setAdapter(adapter);
		advicesGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AdviceVO vo = adviceList.get(position);
				// Selection toggles: an empty flag becomes "Y" and anything else becomes empty, so
				// several advices can be selected at once.
				if (vo.getSelected().equals("")) {
					vo.setSelected("Y");
				} else {
					vo.setSelected("");
				}

				adapter.notifyDataSetChanged();
			}
		});

		initTakeTimeList();
		taketimeAdapter = new DoctorAdviceGridAdapter(context, taketimeList);
		taketimeGV.setAdapter(taketimeAdapter);
		taketimeGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AdviceVO vo = taketimeList.get(position);

				// Take time is a single choice: every item whose title matches the tapped one is
				// set to "Y", and all others are cleared.
				for (AdviceVO adviceVO : taketimeList) {
					if (adviceVO.getTitle().equals(vo.getTitle())) {
						adviceVO.setSelected("Y");
					} else {
						adviceVO.setSelected("");
					}
				}

				taketimeAdapter.notifyDataSetChanged();
			}
		});

		// The latest-advice row appears only when the server sent a non-blank latestAdvice.
		if (UtilString.isNotBlank(latestAdvice)) {
			latestAdviceLL.setVisibility(View.VISIBLE);
			latestAdviceTV.setText(latestAdvice);
		} else {
			latestAdviceLL.setVisibility(View.GONE);
		}

	}

	/**
	 * 初始化已选医嘱
	 */
	private void initAdviceList() {
		// Items are keyed by title, so if two items share a title only the later one can be
		// preselected.
		Map<String, AdviceVO> adviceMap = new HashMap<String, AdviceVO>();
		for (AdviceVO vo : adviceList) {
			adviceMap.put(vo.getTitle(), vo);
		}

		if (advices != null) {
			// The incoming advices string holds comma-separated titles. For example, "A,C" against
			// items A, B and C marks A and C, and a title with no matching item is ignored.
			String[] advice = advices.split(",");
			if (advice != null && advice.length > 0) {
				for (String ad : advice) {
					AdviceVO vo = adviceMap.get(ad);
					if (vo != null) {
						vo.setSelected("Y");
					}
				}
			}
		}
	}

	/**
	 * 初始化用药时机显示选择的数据
	 */
	private void initTakeTimeList() {
		if (takeTime == null)
			takeTime = "";
		Map<String, AdviceVO> taketimeMap = new HashMap<String, AdviceVO>();
		for (AdviceVO vo : taketimeList) {
			taketimeMap.put(vo.getTitle(), vo);
			// takeTime has been turned from null into "" above; the item whose title equals it is
			// selected and each other item is cleared.
			if (vo.getTitle().equals(takeTime)) {
				vo.setSelected("Y");
			} else {
				vo.setSelected("");
			}
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_call_advice:
			// Copies the latest advice from the server into the free-text box, replacing whatever
			// was typed.
			otherAdviceET.setText(latestAdvice);
			break;
		case R.id.tv_save:
			adviceConfirm();
			break;
		default:
			break;
		}
	}

	private void adviceConfirm() {
		// This local shadows the field. When the grid was built (adapter not null), the result is
		// rebuilt from the selections alone. When loading failed, adapter is null and the list is
		// empty, so the incoming advices string is returned unchanged.
		String advices = adapter != null ? "" : (this.advices != null ? this.advices : "");
		for (AdviceVO adviceVO : adviceList) {
			if (!adviceVO.getSelected().equals("")) {
				// Selected titles are joined with commas in list order; for example, selecting B
				// and D gives "B,D".
				if (advices.equals("")) {
					advices = adviceVO.getTitle();
				} else {
					advices += ("," + adviceVO.getTitle());
				}
			}
		}

		// Timing follows the same rule: after a load the value is reset and taken from the grid,
		// otherwise the incoming value is kept, with null becoming "". If several items are "Y",
		// the last one wins.
		if (adapter != null || takeTime == null)
			takeTime = "";
		for (AdviceVO adviceVO : taketimeList) {
			if (adviceVO.getSelected().equals("Y")) {
				takeTime = adviceVO.getTitle();
			}
		}

		String otherAdvices = otherAdviceET.getText().toString();
		Intent intent = new Intent();
		intent.putExtra("advices", advices);
		// The free text is trimmed before it is returned.
		intent.putExtra("otherAdvices", otherAdvices.trim());
		intent.putExtra("takeTime", takeTime);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void parseDrugs(String data) {
		String error_code = "";// 状态码

		try {
			Log.e("全科用药===", data);
			JSONObject jsonObject = new JSONObject(data);
			error_code = jsonObject.getString("errorCode");

			if (!Util.isEmpty(error_code) && error_code.equals("ACK")) {
				// getJSONArray throws when a key is missing, so a reply lacking "taketimes" or
				// "advices" ends in the catch and initView never runs.
				JSONArray arrayList = jsonObject.getJSONArray("taketimes");
				if (arrayList != null && arrayList.length() > 0) {
					for (int i = 0; i < arrayList.length(); i++) {
						// Each array entry is a plain string used as the item title.
						taketimeList.add(new AdviceVO(arrayList.getString(i)));
					}
				}
				arrayList = jsonObject.getJSONArray("advices");
				if (arrayList != null && arrayList.length() > 0) {
					for (int i = 0; i < arrayList.length(); i++) {
						adviceList.add(new AdviceVO(arrayList.getString(i)));
					}
				}
				if (jsonObject.has("latestAdvice")) {// 拿最新医嘱
					latestAdvice = jsonObject.getString("latestAdvice");
				}

				// initView runs only after both lists are filled, because it marks preselected
				// items and attaches adapters over these lists.
				initView();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static class MyHandler extends Handler {
		WeakReference<DoctorAdviceActivity> mActivity;

		MyHandler(DoctorAdviceActivity activity) {
			mActivity = new WeakReference<DoctorAdviceActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorAdviceActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The loading dialog is hidden for every message, so for the failure message 91
			// nothing else happens.
			theActivity.hideLoadingDialog();
			// 此处可根据msg.what的消息标志位，进行不同的处理
			switch (msg.what) {
			case 90:// 获取医嘱信息
				theActivity.parseDrugs(msg.getData().getString("resultJsonStr"));
				break;
			case 91:
				break;
			}
		}
	}

	/**
	 * 获取中/西药的医嘱
	 */
	private class loadAdviceInfoThread extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				// Null extras are sent as empty strings.
				params.put("drugType", drugType != null ? drugType : "");
				params.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");

				String resultStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://api.clinic-app.example/gateway/getDoctorAdviceInfo.action", params);
				Log.e("", resultStr);
				if (resultStr != null && resultStr.length() > 0) {
					Message msg = handler.obtainMessage(90);
					msg.getData().putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any failure, whether an exception or an empty reply, sends 91, which only hides the
			// loading dialog; the grids then stay unbuilt.
			handler.sendEmptyMessage(91);

			super.run();
		}
	}

}
