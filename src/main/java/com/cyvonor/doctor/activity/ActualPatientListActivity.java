/*
 * Shows the people registered for visits under one patient account (就诊人) and lets the doctor pick
 * one. onCreate reads the doctor account from preferences and patientAccountNo and actualPatientId
 * from the intent. It builds the adapter over the shared lists, then starts a thread that posts
 * the request. The raw JSON reply travels to the UI thread in MyHandler message 1. There it is
 * parsed, the entry matching actualPatientId is marked selected, the entries are added to lists
 * and the adapter is refreshed. Tapping a row returns that ActualPatient to the caller as the
 * "actualPatient" extra with RESULT_OK.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.ActualPatientListAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.Patient;
import com.cyvonor.util.LruCacheImageLoader;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

//就诊人列表
public class ActualPatientListActivity extends BaseActivity {
	private Patient patient;
	private String patientInfo;// 患者信息
	private Context context;
	private LruCacheImageLoader lruCacheImageLoader;
	private boolean mFirstIn;// 是否首次进入
	private int mStart, mEnd;
	private List<String> picUrls;// 用来存放图片路径
	private ActualPatientListAdapter doctorListAdapter = null;

	private List<ActualPatient> lists;
	private MyHandler handler;
	private SharedPreferences sharedata;
	private String doctorAccountNo="";//当前登录的医生账号
	private String patientAccountNo;//患者的用户账号
	/**
	 * This id is compared as a string with each parsed entry's getActualPatientId() + "".
	 */
	private String actualPatientId;//已选择的就诊人id（如果尚未选择，值为空）
	private FinalDb finalDb;

	@ViewInject(id = R.id.patient_list)
	private ListView patientlistView;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_actual_patient_list);
		context = this;
		lruCacheImageLoader = LruCacheImageLoader.getInstance(this);
		mFirstIn = true;
		picUrls = new ArrayList<String>();

		handler = new MyHandler(this);
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data",Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		// The adapter wraps this same list instance, so entries parsed later show up after
		// notifyDataSetChanged.
		lists = new ArrayList<ActualPatient>();

		patientAccountNo=this.getIntent().getStringExtra("patientAccountNo");
		actualPatientId=this.getIntent().getStringExtra("actualPatientId");
		
		// initView runs before the thread starts, so the adapter exists by the time message 1
		// arrives.
		initView();
		// 异步获取就诊人列表数据
		new LoadActualPatientThread().start();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			this.finish();
			break;
		}
	}

	static class MyHandler extends Handler {
		WeakReference<ActualPatientListActivity> mActivity;

		MyHandler(ActualPatientListActivity activity) {
			mActivity = new WeakReference<ActualPatientListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ActualPatientListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The loading dialog is hidden before any message is handled.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 1:// 刷新页面
				Log.e("页面刷新", "页面刷新");
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.afterLoadPatientList(resultJsonStr);
				break;

			}
		}

	}

	// 解析就诊人列表返回值
	private void afterLoadPatientList(String resultJsonStr) {
		try {
			// A null or empty reply leaves the list unchanged.
			if (resultJsonStr != null && resultJsonStr.length() > 0) {
				Log.e("获取就诊人返回值", resultJsonStr);
				JSONObject rntJson = new JSONObject(resultJsonStr);
				// getString and getJSONArray throw when a key is missing; the catch below swallows
				// that, and the list keeps whatever entries were added before the failure.
				String errorCode = rntJson.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					// 获取就诊人列表
					JSONArray actualPatientsJson = rntJson.getJSONArray("actualPatients");
					if (actualPatientsJson != null && actualPatientsJson.length() > 0) {
						for (int i = 0; i < actualPatientsJson.length(); i++) {
							JSONObject onePatientJson = actualPatientsJson.getJSONObject(i);
							ActualPatient p = new Gson().fromJson(onePatientJson.toString(), ActualPatient.class);
							if (p != null) {
								// For example, with actualPatientId "12", an entry whose id is 12
								// becomes "12", matches and gets selected 1, while every other
								// entry gets 0. With a null id, no entry is selected.
								if (actualPatientId==null ||!actualPatientId.equals(p.getActualPatientId()+"") ) {
									p.setSelected(0);
								}else{
									p.setSelected(1);
								}
								// Parsed entries are appended to the existing list rather than
								// replacing it.
								lists.add(p);
							}
						}
						// The adapter is refreshed once, after the whole array is processed, and
						// only when the array is non-empty.
						doctorListAdapter.notifyDataSetChanged();
					}

				}

			}

		} catch (Exception e) {

		}
	}

	// 加载就诊人列表
	private class LoadActualPatientThread extends Thread {

		public void run() {
			String resultJsonStr = "";
			try {
				// Without a patient account, no request is sent and no message is posted, so the
				// list stays empty.
				if (TextUtils.isEmpty(patientAccountNo)) {
					return;
				}
				// 设置参数
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				String path = "https://api.clinic.example/gateway/getDoctorActualPatientsV2.action";
				WebRequestUtils loader = WebRequestUtils.getInstance(getApplicationContext());
				resultJsonStr = loader.synPost(path, params);
				// A null reply skips the message and falls through to the end of run without
				// telling the UI.
				if (resultJsonStr != null) {
					Log.e("收到返回值", resultJsonStr);
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 通信异常
			super.run();
		}
	}

	private void initView() {
		try {
			doctorListAdapter = new ActualPatientListAdapter(this, lists, handler);
			patientlistView.setAdapter(doctorListAdapter);
			// The row position indexes lists directly because the adapter shows that same list.
			patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> av, View v, int position, long id) {
					//设置返回值（选中的就诊人）
					Intent intent=new Intent();
					// The chosen ActualPatient is passed as a Serializable extra under the key
					// "actualPatient".
					intent.putExtra("actualPatient", (Serializable) lists.get(position));
					setResult(RESULT_OK, intent);
					ActualPatientListActivity.this.finish();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
