/*
 * Shows another doctor's public profile and clinic worktime table, and turns the bottom button
 * into a chat, referral or friend-invite action. onCreate reads the logged-in account from shared
 * preferences and the target account and mode flags from the intent. It then posts an asynchronous
 * profile request and starts a thread for the worktime settings. The profile reply reaches
 * onSuccess, which parses it into doctor, replaces the cached database row and posts UPDATE and
 * possibly FRIEND_REQUEST to MyHandler. The worktime thread posts REQ_WORKTIME_SUCCESS, so every
 * view change runs through MyHandler's handleMessage.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.WorktimeListAdapterV2;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DoctorWorktime;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.tencent.qcloud.ui.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * Implements CallBack so that the asynchronous post in loadDoctor reports back through onSuccess,
 * onFailure and onLoading.
 */
public class DoctorFriendDetailActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {

	@ViewInject(click="click", id=R.id.toback)
	private ImageView goBackIV;
	
	private DialogSelect logoutDialog;
	
	private SharedPreferences sharedata;   
	private String pic;                 

	@ViewInject(id=R.id.doctor_detail_iv_pic)
	private CircleImageView doctorIconIV;
	
	@ViewInject(id=R.id.tv_doctor_name)
	private TextView doctorFullNameTV;
	
	@ViewInject(id=R.id.tv_professional)
	private TextView doctorProTV;
	
	@ViewInject(id=R.id.tv_hospital_name)
	private TextView doctorDepTV;
  
	@ViewInject(id=R.id.tv_hospital_level)
	private TextView hospLevelTV;
	
	@ViewInject(id = R.id.tv_description)
	private TextView doctorDescTV;
	
	@ViewInject(id = R.id.tv_summary)
	private TextView doctorSummaryTV;
	
	@ViewInject(click="click", id=R.id.save_tv)
	private TextView addFriendTV;
	
	/**
	 * Starts from the intent extra but is overwritten when the profile reply carries an isFriend
	 * field; it picks both the button label and the branch taken in toInvitePage.
	 */
	private boolean isFriend;
	/**
	 * 是否直接以推荐模式发送
	 * */
	private boolean recommendDoctor=false;
	
	
	private Doctor doctor;
	
	/**
	 * Sent as fromAccountNo in the profile request; it is the "loginname" preference, or an empty
	 * string when that key is absent.
	 */
	private String doctorAccountNo;
	private String friendAccountNo;
	
	//以下保存推荐模式的参数
	private String patientAccountNo;  //从属患者的accountNo
	private String actualPatientId; //真实患者ID
	private String actualPatientInfo; //真实患者信息
	/**
	 * 请求进入页面源
	 * */
	private String fromActivity;
	

    private FinalDb finalDb;
    
    private Context context;
    
    public static final int UPDATE = 2; //更新界面
    public static final int SHOW_TOAST = 4;
    
    private static final int REQ_WORKTIME_SUCCESS = 1;
	private static final int REQ_WORKTIME_ERROR = 3;
	
	public static final int FRIEND_REQUEST = 10;
	
    
    private MyHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_doctor_friend_detail);
		handler = new MyHandler(this);
		// Opens the local database that caches Doctor rows; the version number and update listener
		// control how its schema is upgraded.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db",
				true, 4, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		
		doctorAccountNo = sharedata.getString("loginname", "");          //登陆账号
		friendAccountNo=getIntent().getStringExtra("friendAccountNo");
		isFriend=getIntent().getBooleanExtra("isFriend",false);
		recommendDoctor=getIntent().getBooleanExtra("recommendDoctor",false);    //患者推荐 
		fromActivity=getIntent().getStringExtra("fromActivity");
		// The button label depends on isFriend, fromActivity and recommendDoctor; showOptBtn
		// repeats this logic later. The referral extras are read only in recommend mode, so
		// otherwise they stay null.
		if(isFriend){
			if(fromActivity!=null&&fromActivity.equals("chat")){
				addFriendTV.setVisibility(View.GONE);
			}else{
				addFriendTV.setText("发起会话");
			}
		}else{
			if (recommendDoctor){
				addFriendTV.setText("确认转诊");
				patientAccountNo=getIntent().getStringExtra("patientAccountNo");
				actualPatientId=getIntent().getStringExtra("actualPatientId");
				actualPatientInfo=getIntent().getStringExtra("actualPatientInfo");
			}else{
				addFriendTV.setText("加为好友");
			}
		}
		
		// initData must run before the thread starts, because afterGetWorkTimeSuccess clears and
		// refills the list that initData creates and binds.
		initData();
		new GetWorktimeSettingThread().start();

	}
	
	List<DoctorWorktime> worktimeList;//医生出诊时间集合

	private WorktimeListAdapterV2 listAdapter;

	@ViewInject(id = R.id.lv_worktime)//不定数量的时间表
	private ListView mListView;
	
	private String today;

	/**
	 * The adapter is bound to this exact list instance, so later updates must clear and add to it
	 * and then call notifyDataSetChanged, not assign a new list.
	 */
	private void initData() {
		worktimeList = new ArrayList<DoctorWorktime>();
		
		//设置不定数量的时间表数据
		listAdapter = new WorktimeListAdapterV2(this, worktimeList);
		mListView.setAdapter(listAdapter);
		loadDoctor(this.friendAccountNo);
	}
	
	
	/**
	 * Re-applies the label rules after onSuccess may have changed isFriend, so a server reply that
	 * marks the doctor as a friend switches the button to chat or hides it.
	 */
	private void showOptBtn(){
		if(isFriend){
			if(fromActivity!=null&&fromActivity.equals("chat")){
				addFriendTV.setVisibility(View.GONE);
			}else{
				addFriendTV.setText("发起会话");
			}
		}else{
			if (recommendDoctor){
				addFriendTV.setText("确认转诊");
			}else{
				addFriendTV.setText("加为好友");
			}
		}
	}
	
	private void initView() {
		// Called through UPDATE after onSuccess has parsed the reply; the guard covers a message
		// that arrives while doctor is still null.
		if(null != doctor){
			doctorFullNameTV.setText(doctor.getName());
			doctorProTV.setText(doctor.getDepartmentName() + " "
					+ doctor.getProfessional());
			doctorDepTV.setText(doctor.getHospitalName());
			// The hospital level row is hidden when blank; VISIBLE is set explicitly so that a
			// later reply carrying a level shows the row again.
			if (UtilString.isBlank(doctor.getHospitalLevel())) {
				hospLevelTV.setVisibility(View.GONE);
			} else {
				String hosLevel = doctor.getHospitalLevel();
				hospLevelTV.setText(hosLevel);
				hospLevelTV.setVisibility(View.VISIBLE);
			}

			// Null description and summary are replaced by empty strings, so the TextViews are
			// cleared instead of keeping their layout text.
			description = doctor.getDescription();
			if (description == null) {
				description = "";
			}
			doctorDescTV.setText(description);
			summary = doctor.getSummary();
			if (summary == null) {
				summary = "";
			}
			doctorSummaryTV.setText(summary);
			
			// This local shadows the pic field. The image is loaded only for a non-empty value,
			// after parseAnanUrl resolves it to a URL. Glide first shows a quarter-size thumbnail
			// and falls back to the doctor icon on error.
			String pic = doctor.getPic();
			if(pic !=null && !pic.equals("")){
				String filepath = MyApplication.getInstance().parseAnanUrl(pic);   
				
				Glide.with(context)
						.load(filepath)
						.thumbnail(.25f)
						.circleCrop()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
						.placeholder(R.drawable.icon_doctor)
						.error(R.drawable.icon_doctor).into(doctorIconIV);
			}
			
		}
	}

	
	private String description;
	
	private String summary;

	private void loadDoctor(String apcId) {
		
		// With no network the request is never sent, so doctor stays null and the non-friend
		// button branch does nothing.
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			return;
		}
		Map<String, String> parammap = new HashMap<String, String>();
		parammap.put("fromAccountNo", doctorAccountNo);
		parammap.put("fromAccountType", "doctor");
		parammap.put("doctorAccountNo", apcId);
		// The reply arrives in onSuccess, which matches the URL against this same endpoint string
		// to recognise it.
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.service.example/gateway/getDoctorOpenInfo.action", parammap,
				DoctorFriendDetailActivity.this);

	}

	private void updatePicFailure(String error) {	
		hideLoadingDialog();
		Toast.makeText(context, error, Toast.LENGTH_SHORT).show();		
	}
	

	

	/**
	 * Wired through the ViewInject click attribute on the back arrow and the save button.
	 */
	public void click(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.save_tv:
			toInvitePage();
	        break;
		default:
			break;
		}
	}
	
	private void toInvitePage(){
		Intent intent = new Intent();
		
		// A friend opens chat with the friend's account, type 1 and a doctor target, and this
		// screen stays open.
		if(isFriend){
			intent = new Intent(context, ChatActivity.class);
			intent.putExtra("identify", friendAccountNo);
			intent.putExtra("type", 1);
			intent.putExtra("toAccountType", "doctor");
			context.startActivity(intent);
		}else{
			// Doctor is set only after getDoctorOpenInfo succeeds. Until then a tap does nothing.
			if (doctor == null) {
				return;
			}
			// Recommend mode hands the referral details back to the caller as this activity's
			// result and closes. Null patient fields become empty strings, so the receiver always
			// gets strings.
			if (recommendDoctor){
				//直接转诊
				intent.setClass(this, ReferralRecordAddActivity.class);
				intent.putExtra("toAccountNo",doctor.getAccountNo());
				intent.putExtra("toDoctorName", doctor.getName());
				intent.putExtra("recordType","0");
				intent.putExtra("patientAccountNo", patientAccountNo==null?"":patientAccountNo);
				intent.putExtra("actualPatientInfo", actualPatientInfo==null?"":actualPatientInfo);
				intent.putExtra("actualPatientId", actualPatientId==null?"":actualPatientId);
				intent.putExtra("fromType","patient");
				setResult(RESULT_OK,intent);
				finish();
			}else{
				// Request code 27; when the invite screen returns RESULT_OK, onActivityResult
				// closes this screen as well.
				intent.setClass(this,	DoctorFriendInviteActivity.class);
	            intent.putExtra("doctorName",doctor.getName());
	            intent.putExtra("toAccountNo",doctor.getAccountNo());
	            intent.putExtra("sendType", "im");
	            intent.putExtra("inviteType", "doctor");
	            startActivityForResult(intent,27);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so any child result of RESULT_OK is passed on as RESULT_OK
		// and ends this screen.
		if(resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}

	// 请求成功时返回
	@Override
	public void onSuccess(String url, String data) {
		// Every exception is swallowed. A Gson failure leaves doctor unchanged, while a failure
		// after the UPDATE post still lets the view refresh.
		try {
			// The callback interface is shared by every request, so the URL tells which response
			// this is.
			if (TextUtils.equals(url, "https://m.service.example/gateway/getDoctorOpenInfo.action")) {
				hideLoadingDialog();
				Log.d("获得医生信息", data);
				this.doctor = new Gson().fromJson(data, Doctor.class);
				// 获取数据库,如果存在doctor,先删除后添加
				finalDb.deleteByWhere(Doctor.class, "accountNo='"
						+ String.valueOf(friendAccountNo).replace("'", "''") + "'");
				finalDb.save(doctor);
				
				handler.sendEmptyMessage(UPDATE);
				JSONObject object = new JSONObject(data);
			    // isFriend is optional in the reply. When present it overrides the intent flag,
			    // and FRIEND_REQUEST relabels the button.
			    if(object.has("isFriend")){
			    	isFriend = object.getBoolean("isFriend");
					handler.sendEmptyMessage(FRIEND_REQUEST);
			    }
			}
		} catch (Exception e) {
		}
	}

	// 请求失败时返回
	@Override
	public void onFailure(String error) {
	}

	@Override
	public void onLoading(long count, long current) {
	}

	/**
	 * Static with a weak reference, so pending messages do not keep the activity alive; once the
	 * activity is collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
        WeakReference<DoctorFriendDetailActivity> mActivity;  
        
        MyHandler(DoctorFriendDetailActivity activity) {  
            mActivity = new WeakReference<DoctorFriendDetailActivity>(activity);  
        }  
          
        @Override  
        public void handleMessage(Message msg) {  
        	DoctorFriendDetailActivity activity = mActivity.get();  
            if (activity != null) {  
                switch (msg.what) {
    			case DoctorFriendDetailActivity.UPDATE :
    				activity.initView();
    				break;
    			case DoctorFriendDetailActivity.SHOW_TOAST :
    				// SHOW_TOAST expects the text in msg.obj as a String.
    				String content=(String) msg.obj;
    				Toast.makeText(activity, content, Toast.LENGTH_SHORT).show();
    				break;
    			case DoctorFriendDetailActivity.REQ_WORKTIME_SUCCESS:
    				// The worktime JSON travels in the message's data bundle under the key
    				// resultJsonStr, which GetWorktimeSettingThread uses when sending.
    				activity.afterGetWorkTimeSuccess(msg.getData().getString("resultJsonStr"));
    				break;
    			case DoctorFriendDetailActivity.FRIEND_REQUEST:
    				activity.showOptBtn();
    				break;
                default :
                	break;
        		}
            }  
        }  
    }
	
	/**
	 * 获取医生出诊时间设置
	 */
	private class GetWorktimeSettingThread extends Thread {
		@Override
		public void run() {
			super.run();

			// Runs a blocking post on this thread instead of the UI thread, and uses the outer
			// activity's friendAccountNo and handler.
			String url = "https://m.service.example/gateway/getDoctorWorkTimeSetting.action";

			Map<String, String> params = new HashMap<String, String>();
			params.put("doctorAccountNo", friendAccountNo);

			try {
				WebRequestUtils controller = WebRequestUtils
						.getInstance(getApplicationContext());

				String resultJsonStr = controller.synPost(url, params);

				Log.e("请求返回", resultJsonStr);
				Message msg = handler
						.obtainMessage(REQ_WORKTIME_SUCCESS);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);

			} catch (Exception e) {
				e.printStackTrace();

				// Any exception from the request is reported as REQ_WORKTIME_ERROR, with its text
				// in the bundle under errorMsg.
				Message msg = handler.obtainMessage(REQ_WORKTIME_ERROR);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}

		}
	}
	
	private void afterGetWorkTimeSuccess(String resultJsonStr) {

		// An empty reply or one without errorCode changes nothing. An errorCode other than "ACK"
		// shows the server's message and keeps the current rows.
		if (TextUtils.isEmpty(resultJsonStr)) {
			
			return;
		}
		try {
			JSONObject json = new JSONObject(resultJsonStr);
			if (json.has("errorCode")) {
				if (!"ACK".equals(json.getString("errorCode"))) {
					Toast.makeText(this,
							json.getString("message"), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				return;
			}

			// getJSONArray throws when hospitals is missing, and the JSONException catch then
			// leaves the list untouched.
			JSONArray hospitals = json.getJSONArray("hospitals");
			// Clearing first stops repeated replies from duplicating rows. An ACK reply with two
			// hospital objects leaves exactly two entries, and an empty array empties the table.
			worktimeList.clear();
			if (hospitals != null && hospitals.length() > 0) {

				for (int i = 0; i < hospitals.length(); i++) {

					JSONObject jsonObject = hospitals.getJSONObject(i);

					Gson gson = new Gson();
					DoctorWorktime d = gson.fromJson(jsonObject.toString(),
							DoctorWorktime.class);
					worktimeList.add(d);
				}
			}
			listAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	/*
    * 保存图片到SD卡,返回文件路径
    */
	public String savePhotoToSDCard(String path, String fileName, Bitmap bitmap) {
	
		// Returns an empty string when external storage is not mounted. Otherwise it returns the
		// absolute path even when writing fails and the file is deleted.
		String filePath="";
	
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			return filePath;
		}
		File dir = new File(path);
		if (!dir.exists()){
			dir.mkdirs();
		}
		File file = new File(path, fileName);
		filePath=file.getAbsolutePath();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			
			if (null != fos) {
				if(null != bitmap){
					// PNG is lossless, so the quality value of 100 has no effect. The stream is
					// flushed only when compression succeeds; with a null bitmap the file is
					// created but left empty.
					if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)){
						fos.flush();
					}
				}
			}
			
		} catch (FileNotFoundException e) {
			file.delete();
			e.printStackTrace();
		}catch (IOException e) {
			file.delete();
			e.printStackTrace();
		}finally {
			// Closes the stream on every path, including after the file has been deleted in a
			// catch block.
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return filePath;
	}


}
