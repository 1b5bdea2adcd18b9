/*
 * Lets a doctor add a consulting workplace (a hospital plus a room description) or change the room
 * of an existing one, and saves it to the gateway. A non-blank "placeId" extra puts the screen in
 * edit mode, where the hospital row is locked. The hospital comes back from HospitalSearchActivity
 * (request 12) and the room text from OneRowEditActivity (request 13). Saving runs a blocking post
 * on a worker thread. MyHandler hands the reply (message 5) or the error (message 3) back to the
 * main thread, and on "ACK" the saved placeId is returned to the caller.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkplaceAddActivity  extends BaseActivity {

	@ViewInject(id = R.id.tv_title)
	private TitleTextView titleTV;

	@ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
	
	@ViewInject(click = "click", id = R.id.rl_hospital)
    private RelativeLayout hospitalRL;
	@ViewInject(id = R.id.tv_hospital_name)
    private TextView hospitalNameTV;
	@ViewInject(id = R.id.lv_hospital)
    private ListView hospitalLV;
	@ViewInject(id = R.id.iv_hos_right)
    private ImageView hosRightIV;
	
	@ViewInject(click = "click", id = R.id.rl_workplace)
    private RelativeLayout placeRL;
	@ViewInject(id = R.id.tv_room_name)
    private TextView placeNameTV;
	
	@ViewInject(click = "click", id = R.id.rl_add_worktime)
	 private RelativeLayout submitTV;
	
	
	/**
	 * Stays null when the hospital search returned no id, so a new workplace is then sent with
	 * only a hospital name.
	 */
	private Long hospitalId;
	private String hospitalName;
	private String placeName;
	private Integer holidayOpen = 0;
	private String placeId = null;
	
	private SharedPreferences sharedata;
	/**
	 * Read from the "loginname" preference, or "" when that key is absent. It is sent as
	 * fromAccountNo on every save.
	 */
	private String doctorAccountNo;
	private Context context;
	private MyHandler handler;
	private String placeNameHint="";
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workplace_add);
		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		placeId = getIntent().getStringExtra("placeId");

		hospitalName = getIntent().getStringExtra("hospitalName");
		placeName = getIntent().getStringExtra("placeName");
		// Edit mode shows the passed names and hides the arrow, because the hospital of an
		// existing workplace cannot be changed.
		if(UtilString.isNotBlank(placeId)){
			titleTV.setText("修改具体诊室");
			hospitalNameTV.setText(hospitalName);
			placeNameTV.setText(placeName);
			hosRightIV.setVisibility(View.GONE);
		}else{
			titleTV.setText("添加坐诊机构");
		}
		
		placeNameHint = "如：门诊大楼3楼301室或男科专科门诊";
		
		placeNameTV.setHint(placeNameHint);
	}

	
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			WorkplaceAddActivity.this.finish();
			break;
		case R.id.rl_hospital:
			// In edit mode a tap on the hospital row does nothing.
			if(UtilString.isBlank(placeId)){
				Intent it = new Intent();
				it.setClass(this, HospitalSearchActivity.class);
				startActivityForResult(it, 12);
			}
			break;
		case R.id.rl_workplace:
			Intent workplaceIntent = new Intent();
			workplaceIntent.setClass(this, OneRowEditActivity.class);
			// Passes the current room name so the editor opens with it filled in.
			workplaceIntent.putExtra("content", placeName);
			workplaceIntent.putExtra("title", "具体诊室");
			workplaceIntent.putExtra("hint", placeNameHint);
			startActivityForResult(workplaceIntent, 13);
			break;
		case R.id.rl_add_worktime:
			saveWorkplace();
			break;
		}
	}

	private void saveWorkplace(){
		
		// Saving needs either an existing placeId or a chosen hospital name.
		if(UtilString.isNotBlank(placeId) || !UtilString.isBlank(hospitalName)){
			new saveWorkplaceThread().start();
		}else{
			showErrorMsg("请选择医疗机构");
		}
	}

	private class saveWorkplaceThread extends Thread {
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();

				params.put("fromAccountNo", doctorAccountNo);
				// Only a new workplace sends hospital fields. An edit sends just the account,
				// placeName and placeId.
				if(UtilString.isBlank(placeId)){  //新增的需要传医院名称
					if(hospitalId!=null){
						params.put("hospitalId", "" + hospitalId + "");
						params.put("hospitalName", hospitalName);
					}else{
						params.put("hospitalName", hospitalName);
					}
				}
				params.put("placeName",placeName);
				// A missing placeId is sent as an empty string rather than left out.
				params.put("placeId",placeId!=null?placeId:"");
				// synPost blocks, which is why this runs on a thread. The reply reaches the views
				// only through the handler, on the main thread.
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.gateway-host.example/gateway/saveDoctorWorkspace.action", params);
				Message message = handler.obtainMessage(5);
				message.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();

				// Any exception from building or sending the request ends here, including a
				// network failure.
				Message message = handler.obtainMessage(3);
				message.getData().putString("errorMsg", "网络异常，请稍后重试");
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Runs on the main thread via MyHandler. An empty reply returns without any toast and leaves
	 * the screen open. A reply without "errorCode" throws JSONException and falls through to the
	 * failure toast.
	 */
	private void processRequestSuccess(String resultJsonStr) {
		hideLoadingDialog();
		if (TextUtils.isEmpty(resultJsonStr)) {
			return;
		}
		String errorMsg = "";
		try {
			JSONObject resultObject = new JSONObject(resultJsonStr);
			String errorCode = resultObject.getString("errorCode");
			errorMsg = resultObject.optString("errorMsg");
			if ("ACK".equals(errorCode)) {
				Toast.makeText(this, "坐诊机构保存成功", Toast.LENGTH_SHORT).show();
				// On success "result" holds the workplace id, which is handed back to the caller.
				placeId = resultObject.getString("result");

				Intent data = new Intent();
				data.putExtra("placeId", placeId);//返回新增的坐诊机构ID
				setResult(RESULT_OK, data);
				finish();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Used when the server gave no errorMsg or the JSON could not be parsed.
		if (TextUtils.isEmpty(errorMsg)) {
			errorMsg = "坐诊机构保存失败";
		}
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Static, and holds the activity only weakly, so queued messages do not keep a finished
	 * activity alive. Messages that arrive after it has been collected are dropped.
	 */
	static class MyHandler extends Handler {

		WeakReference<WorkplaceAddActivity> mActivity;

		MyHandler(WorkplaceAddActivity activity) {
			mActivity = new WeakReference<WorkplaceAddActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			WorkplaceAddActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 5: {
				Bundle bundle = msg.getData();
				String resultJsonStr = bundle.getString("resultJsonStr");
				activity.processRequestSuccess(resultJsonStr);
			}
				break;
			case 3: {
				activity.hideLoadingDialog();
				Toast.makeText(activity, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
			}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, so the current selection stays as it is.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			
			case 12:// 就诊医院
				if(data!=null){
					String hospitalIdStr = data.getStringExtra("hospitalId");
					String hospitalName = data.getStringExtra("hospitalName");
					// A blank name leaves the previous choice untouched. Otherwise the id is reset
					// first, so an id from an earlier pick is never sent with a new name.
					if (UtilString.isNotBlank(hospitalName)) {
						hospitalNameTV.setText(hospitalName);
						this.hospitalName = hospitalName;
						hospitalId = null;
						if (UtilString.isNotBlank(hospitalIdStr)) {
							hospitalId = Long.valueOf(hospitalIdStr);
						}
					}
				}
				break;
			
			case 13:
				if (data != null) {
					// May become null if the editor returned no "content" extra.
					placeName = data.getStringExtra("content");
					placeNameTV.setText(placeName);
				}
				break;
			}
		}
	}
}
