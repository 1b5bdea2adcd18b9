/*
 * Lists the patients that the logged-in doctor has blacklisted and lets the doctor remove one
 * through a long-press menu. Loading the list uses an asynchronous post, and its onSuccess
 * forwards the JSON to MyHandler as message 1. Removal runs a blocking post on a worker thread and
 * forwards the reply as message 111; an ACK there triggers a reload. Both paths end on the
 * handler, which refills the shared lists that BlackListAdapter shows and notifies the adapter.
 * The doctor's account number is read from the "data" preferences under loginname.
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
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.BlackListAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Patient;
import com.cyvonor.util.LruCacheImageLoader;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;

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
 * 黑名单患者列表
 */
public class BlackListActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{ 
	private Context context;
	private FinalDb finalDb = null;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.patient_list)
	private ListView patientlistView;
	
	private boolean mFirstIn;

	private String patientInfo;
	/**
	 * The adapter is given this same list. It is cleared and refilled in place, so
	 * notifyDataSetChanged is all the adapter needs.
	 */
	private List<Patient> lists;
	private BlackListAdapter doctorListAdapter=null;
	private Patient patient;
	private MyHandler handler;
	private SharedPreferences sharedata;
	/**
	 * Stays "" when no loginname is stored, and that empty value is still sent with every request.
	 */
	private String doctorAccountNo="";
	/**
	 * Set on the UI thread when a menu item is chosen, then read by the worker thread that posts
	 * the removal.
	 */
	private String patientAccountNo;
	private String actualPatientId;
	private LruCacheImageLoader lruCacheImageLoader;
	private List<String> picUrls;
	private int mStart,mEnd;

	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_black_list);
		context = this;
		lruCacheImageLoader = LruCacheImageLoader.getInstance(this);
		mFirstIn = true;
		picUrls = new ArrayList<String>();
		handler= new MyHandler(this);
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true,4, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");	
		lists = new ArrayList<Patient>();
		
		// initView must run before loading starts so that the adapter exists when message 1
		// arrives.
		initView();
		loadDoctorPatients(context);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	 public void click(View v){
	    	switch(v.getId()){
	    		case R.id.toback:
	    			finish();
	    			break;
	    	}
	 }
	/**
	 * Only an ACK reloads the list. Any other code, or unparseable JSON, leaves the list as it is.
	 */
	private void delBlackListSuccess(String result) {
		JSONObject json;
		try {
			json = new JSONObject(result);
			String error = json.getString("errorCode");
			
			if ("ACK".equals(error)) {
				loadDoctorPatients(context);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void afterLoadPatientList(String result) {
		try {
			Log.e("获取患者列表",result);
			JSONObject json = new JSONObject(result);
			
			// A reply without a patients array leaves the current list untouched. With an array,
			// the list is replaced completely.
			if (json.has("patients")){
				JSONArray jsonArray = json.getJSONArray("patients");
				
				lists.clear();
				for (int i=0; i<jsonArray.length(); i++) {
					// Each element replaces json in turn. A field missing from an element leaves
					// that Patient property at its default.
					json = jsonArray.getJSONObject(i);
					Patient patient = new Patient();
					if (json.has("pic")) {
						patient.setPic(json.getString("pic"));
					}
					if (json.has("fullName")) {
						patient.setFullName(json.getString("fullName"));
					}
					if (json.has("sex")) {
						patient.setSex(json.getString("sex"));
					}
					if (json.has("age")) {
						patient.setAge(json.getInt("age"));
					}
					if (json.has("guest")) {
						patient.setGuest(json.getInt("guest"));
					}
					if (json.has("marriage")) {
						patient.setMarriage(json.getString("marriage"));
					}
					if (json.has("accountNo")) {
						patient.setAccountNo(json.getString("accountNo"));
					}
					
					if (json.has("memo")) {
						patient.setMemo(json.getString("memo"));
					}
					
					lists.add(patient);
				}
				doctorListAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			
		}	
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		try {
			doctorListAdapter = new BlackListAdapter(this,lists,handler);
			patientlistView.setAdapter(doctorListAdapter);
			 //为列表组件添加事件监听器
		    patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					Intent intent= new Intent();
			   }
		    });
		    // Registering the list makes a long press call onCreateContextMenu.
		    registerForContextMenu(patientlistView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
    
		Patient patient = lists.get(menuinfo.position);
		String longPressownerid = patient.getAccountNo();
		// Item id 1 is the id that onContextItemSelected checks for removal.
		menu.add(0, 1,0,"移出黑名单");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	
		Patient patient = lists.get(menuInfo.position);
		// Stored in a field before the thread starts, because the thread reads it from there.
		patientAccountNo = patient.getAccountNo();
		
		if (item.getItemId() == 1) {
			// The removal runs on its own thread because synPost blocks until the reply arrives.
			delPatientFromBlackListThread thread = new delPatientFromBlackListThread();
			thread.start();
		}
		return super.onContextItemSelected(item);
	}
	
	private class delPatientFromBlackListThread extends Thread{
		public delPatientFromBlackListThread(){//解除黑名单
		}
		@Override
		public void run() {
			try{
			   Map<String, String> params = new HashMap<String, String>();
		        
			   params.put("fromAccountNo",doctorAccountNo);
			   params.put("fromAccountType", "doctor");
			   params.put("patientAccountNo",patientAccountNo);
			   WebRequestUtils w = WebRequestUtils.getInstance(context);
			   String result =w.synPost("https://m.clinic.example/gateway/doctorDelPatientFromBlackList.action", params);
			   // A null reply sends no message, so the screen gives no feedback in that case.
			   if(result!=null){
					Message msg = handler.obtainMessage(111);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// The thread was built without a Runnable, so Thread.run does nothing here.
			super.run();
		}
	}
	

	private void loadDoctorPatients(Context context){//黑名单中的患者
		
		// Without a network the method returns without a message, and the list keeps what it last
		// showed.
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo",doctorAccountNo);
		WebRequestUtils w = WebRequestUtils.getInstance(getApplicationContext());
		w.asynPost("https://m.clinic.example/gateway/getDoctorPatientsInBlackList.action", params,
				(WebRequestUtils.CallBack<String>) this);	
	}
	
			
	@Override
	public void onLoading(long total, long current) {
		
	}

	@Override
	public void onSuccess(String url, String result) {
		// Blank replies are dropped before the URL is checked.
		if (UtilString.isBlank(result)){
			return;
		}
		if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorPatientsInBlackList.action")) {
			if(result!=null){
				// The JSON goes through the handler so that the list and adapter are only changed
				// on the main thread.
				Message msg= handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	public void onFailure(String url) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	static class MyHandler extends Handler{
		WeakReference<BlackListActivity> mActivity;
		
		MyHandler(BlackListActivity activity){
			mActivity = new WeakReference<BlackListActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			BlackListActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Every message hides the loading dialog, whichever case follows.
			activity.hideLoadingDialog();
			switch (msg.what) {
			case 1://处理黑名单患者信息
				Log.e("页面刷新","页面刷新");
				activity.afterLoadPatientList(msg.getData().getString("resultJsonStr"));
				break;
			case 111://处理删除黑名单的返回信息
				activity.delBlackListSuccess(msg.getData().getString("resultJsonStr"));
				break;
			}
		}
	}
}
