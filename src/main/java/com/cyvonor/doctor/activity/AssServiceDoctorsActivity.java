/*
 * Lists the assistant doctors linked to the logged-in account and lets the user switch which one
 * serves them. onCreate reads the account number and the current service doctor id from the "data"
 * preferences, then starts a worker thread that posts to the gateway. The reply comes back through
 * MyHandler, which runs on the main thread and dispatches on the message code. Tapping a row opens
 * a confirmation dialog; confirming stores the chosen account number and starts a second request,
 * and an "ACK" reply to it closes the activity with RESULT_OK.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.ServiceDoctorAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.util.LruCacheImageLoaderPullView;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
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

public class AssServiceDoctorsActivity extends BaseActivity{
	
	@ViewInject(id=R.id.tv_title)
	private TextView pageTitleTV;
	@ViewInject(id=R.id.empty_tv)
	private MyTextView emptyTV;
	@ViewInject(click="click",id=R.id.toback)
	private ImageView backTV;
	@ViewInject(id=R.id.listview)
	private ListView mListView;
	@ViewInject(id=R.id.empty_rl)
	private RelativeLayout emptyRL;
	
	private FinalDb finalDb;
	private SharedPreferences sharedata;
	private String accountNo;
	private Context context;
	private List<String> picUrls = new ArrayList<String>();
	private LruCacheImageLoaderPullView lruCacheImageLoader;
	private ServiceDoctorAdapter mAdapter;
	/**
	 * The adapter holds this same list object, so adding to it and then calling
	 * notifyDataSetChanged refreshes the rows, and a clicked row's position indexes into it
	 * directly.
	 */
	private List<Doctor> detailList;
	private String serviceDoctorId;
	/**
	 * Written on the main thread just before UpdateServiceDoctorThread starts, and read by that
	 * thread when it builds its request.
	 */
	private String serviceDoctorNo;
	
	private int mStart, mEnd;
	private boolean mFirstIn;
	private Intent intent;
	/**
	 * Created in onCreate without a looper argument, so it belongs to the main thread; worker
	 * threads hand it results instead of touching views themselves.
	 */
	private MyHandler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ass_service_doctors);
		intent = getIntent();
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		finalDb = FinalDb.create(MyApplication.getInstance(),"ananjiayouhaoyi.db",true,4, new FinalDbUpdateListener());
		// The key includes the account number, so each account stored on the device keeps its own
		// current service doctor id.
		serviceDoctorId = sharedata.getString("ass_service_doctor_id_"+accountNo, "");
		lruCacheImageLoader = LruCacheImageLoaderPullView.getInstance(context);
		mFirstIn = true; 
		detailList = new ArrayList<Doctor>();
		mAdapter = new ServiceDoctorAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Doctor detail = detailList.get(position);
				confirmChangeDoctor(detail);
			}
		});
		
		// Without a network connection no request is sent, and the list stays empty without the
		// empty layout being shown.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) 
			loadDoctorFriends();
		
		mFirstIn = true;
		mStart = mListView.getFirstVisiblePosition();
		mEnd = mListView.getLastVisiblePosition();
	}
	
	private DialogSelect existDialog;

	private void confirmChangeDoctor(final Doctor detail) {
		// The dialog is kept in a field so onDestroy can dismiss it if the activity closes while
		// it is still open; confirm and cancel both dismiss it, but only confirm starts the
		// switch.
		this.existDialog = new DialogSelect(context,"确定切换到"+detail.getName()+"工作室吗？", "", "切换", "取消", new View.OnClickListener(){
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm:
						existDialog.dismiss();
						starthangeDoctor(detail);
						break;
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
				}
			}
		});
		existDialog.show();
	}

	/**
	 * The update request sends the doctor's account number, not the doctor id used for
	 * highlighting in the list.
	 */
	private void starthangeDoctor(Doctor doctor) {
		serviceDoctorNo = doctor.getAccountNo();
		showLoadingDialog("切换中");
		new UpdateServiceDoctorThread().start();
	}
	protected void onDestroy() {
		if (this.existDialog != null) {
			this.existDialog.dismiss();
		}
		super.onDestroy();
	}
	
	private void loadDoctorFriends(){
		new GetDoctorFriendsThread().start();
	}
	
	/**
	 * 隐藏软键盘
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	/**
	 * 显示空列表布局
	 */
	private void showEmptyRL(){
		emptyRL.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Bound to the back view through the click attribute of its ViewInject annotation.
	 */
	public void click(View view) {
		switch (view.getId()) {
			case R.id.toback:
				finish();
				break;

			default:
				break;
		}
	}


	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive, and
	 * drops them once it is gone. Codes: 1 list reply, 2 empty list, 3 toast from "errorMsg", 4
	 * request failed, 5 switch reply.
	 */
	static class MyHandler extends Handler {
		WeakReference<AssServiceDoctorsActivity > mActivity;

		MyHandler(AssServiceDoctorsActivity activity) {
			mActivity = new WeakReference<AssServiceDoctorsActivity >(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			AssServiceDoctorsActivity  theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				case 1: {
					if(theActivity != null) {
						theActivity.hideLoadingDialog();
					}
					String resultJsonStr = msg.getData().getString("resultJsonStr");
					theActivity.afterGetDataSuccess(resultJsonStr);
					break;
				}
				case 2:
					if(theActivity != null) {
						theActivity.hideLoadingDialog();
					}
					theActivity.showEmptyRL();
					break;
				case 3:
					if(theActivity != null) {
						theActivity.hideLoadingDialog();
					}
					String errorMsg = msg.getData().getString("errorMsg");
					Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
					break;
				case 4:
					if(theActivity != null) {
						theActivity.hideLoadingDialog();
					}
					Toast.makeText(theActivity, "操作失败，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				case 5: {
					if(theActivity != null) {
						theActivity.hideLoadingDialog();
					}
					String resultJsonStr = msg.getData().getString("resultJsonStr");
					theActivity.afterChangeDoctorSuccess(resultJsonStr);
					break;
				}
			}
		}
	}
	
	/**
	 * Success requires an "errorCode" of "ACK". A missing key throws JSONException inside
	 * getString, so bad JSON, a missing code or any other code all fall through to message 3. An
	 * empty reply returns without showing anything.
	 */
	private void afterChangeDoctorSuccess(String resultJsonStr){
		Log.e("resultJsonStr==", resultJsonStr);
		if(TextUtils.isEmpty(resultJsonStr))
			return;
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			if(!Util.isEmpty(errorCode) && errorCode.equals("ACK")){
				setResult(RESULT_OK);
				finish();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", "获取数据失败");
		handler.sendMessage(msg);
	}
	
	/**
	 * Each array element is turned back into a string and mapped onto Doctor with Gson. Rows are
	 * appended to the existing list, so the list is never cleared before new rows arrive.
	 */
	private void afterGetDataSuccess(String resultJsonStr){
		if(TextUtils.isEmpty(resultJsonStr))
			return;
		try {
			Log.e("resultJsonStr==", resultJsonStr);
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			if(!Util.isEmpty(errorCode) && errorCode.equals("ACK")){
				// getJSONArray throws rather than returning null when the key is absent, so a
				// reply without the list also ends in message 3.
				JSONArray jsonArray = jsonObject.getJSONArray("serviceDoctorList");
				if(jsonArray != null && jsonArray.length() > 0)
				for (int i = 0; i < jsonArray.length(); i++) {
					// A bad element is skipped on its own, and the remaining elements are still
					// added.
					try {
						JSONObject json = jsonArray.getJSONObject(i);
						String jsonStr = json.toString();
						Gson gson = new Gson();
						Doctor detail = gson.fromJson(jsonStr, Doctor.class);
						// The numeric id is compared as text; for example, doctorId 42 becomes
						// "42" and matches a stored "42", which flags that row as the current one.
						// Every other row gets a null flag.
						if(serviceDoctorId !=null && serviceDoctorId.equals(""+detail.getDoctorId())){
							detail.setAssServiceDoc(1);
						}else{
							detail.setAssServiceDoc(null);
						}
						detailList.add(detail);
						String pic = detail.getPic();
						// Picture paths that do not contain "http" are treated as relative and
						// prefixed with the image host; full URLs are kept unchanged.
						if(pic != null && pic.indexOf("http") < 0)
							pic = "https://image.service.example" + pic;
						picUrls.add(pic);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mAdapter.notifyDataSetChanged();
				// A successful reply with no usable rows shows the empty layout through message 2.
				if(detailList.size() <= 0)
					handler.sendEmptyMessage(2);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", "获取数据失败");
		handler.sendMessage(msg);
	}
	

	/**
	 * synPost blocks until the server answers, so it runs off the main thread. A non-null reply
	 * goes to message 1, while a null reply or any exception ends in message 4.
	 */
	private class GetDoctorFriendsThread extends Thread {
		public void run() {
			try {
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("fromAccountNo", accountNo);
				parms.put("selfInfo", "1");
				String synPost = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.service.example/gateway/getAssistantDoctors.action",
						parms);
				if (synPost != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", synPost);
					handler.sendMessage(msg);
					return;
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(4);
			super.run();
		};
	};

	/**
	 * Works like GetDoctorFriendsThread but also sends serviceDoctorNo, and it posts its reply as
	 * message 5.
	 */
	private class UpdateServiceDoctorThread extends Thread {
		public void run() {
			try {
				Map<String, String> parms = new HashMap<String, String>();
				parms.put("fromAccountNo", accountNo);
				parms.put("serviceDoctorNo", serviceDoctorNo);
				parms.put("selfInfo", "1");
				String synPost = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.service.example/gateway/changeServiceDoctor.action",
						parms);
				if (synPost != null) {
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", synPost);
					handler.sendMessage(msg);
					return;
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(4);
			super.run();
		};
	};
	/**
	 * Empty, so results from any activity started from here are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
