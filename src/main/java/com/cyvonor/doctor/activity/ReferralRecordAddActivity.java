/*
 * Screen where a user fills in a referral (recordType "0") or consultation request: pick a patient
 * or a target doctor, enter a fee and a case description, attach up to three pictures, and submit.
 * Validation in confimrSubmit leads to saveReferralRecord and then gotoSubmit, which uploads each
 * local picture on its own thread. Upload results come back to MyHandler on the main thread, which
 * fills pic1 to pic3; once resultNumber reaches upLoadThreadCount, it starts
 * UploadReferralRecordThread to post the record. uploadPicPaths is the picture list shared with
 * the grid adapter, with the string "add" as a placeholder slot. Child screens for patients,
 * doctors and options report back through onActivityResult by request code.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.UploadPicGridAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written on the main thread, except that UploadReferralRecordThread reads
 * mAccountNo, pic1 to pic3, chief, price, recordType and the account fields while it builds its
 * request.
 */
public class ReferralRecordAddActivity extends BaseActivity {
	private Context context;
	/**
	 * Created on the main thread in onCreate, so every message the background threads post is
	 * handled there.
	 */
	private MyHandler handler;

	private GridView uploadPicGV;

	@ViewInject(click = "click", id = R.id.save_tv)
	//保存按钮
 private TextView saveTV;
	@ViewInject(id = R.id.et_price)
	private EditText priceET;

	@ViewInject(id = R.id.et_chief)
	private EditText chiefTV;

	@ViewInject(id = R.id.tv_fullName)
	private TextView fullnameTV;
	private DialogMsgOpt forceDialog;
	private ArrayList<ActualPatient> actualPatientList;

	@ViewInject(click = "click", id = R.id.rl_patient)
	private RelativeLayout rlPatientInfo;
	

	
	@ViewInject(id = R.id.tv_title)
	private TitleTextView pageTitleTV;

	/**
	 * Server URLs of the uploaded pictures for grid slots 0, 1 and 2; cleared in gotoSubmit and
	 * sent as empty strings when null.
	 */
	private String pic1;
	private String pic2;
	private String pic3;


	private String toDoctorName;

	/**
	 * Count of upload results received so far, compared with upLoadThreadCount to know when every
	 * picture is done.
	 */
	private int resultNumber;

	/**
	 * Grid contents: real picture paths or URLs followed by an "add" placeholder; empty strings
	 * appear after resetUploadPicPaths and are skipped wherever paths are counted or rebuilt.
	 */
	private List<String> uploadPicPaths;

	private FinalDb finalDb;
	private DialogLoading dialog_load;

	
	private UploadPicGridAdapter uploadAdapter;
	private DialogSelect existDialog;
	private int screenWidth;

	/**
	 * Number of real pictures in uploadPicPaths at the time of submit.
	 */
	private int upLoadThreadCount;
	private DialogSelect uploadedDialog;
	private String[] urls;
	@ViewInject(click="click",id=R.id.toback)
	private TitleImageView backIV;

	private SharedPreferences sharedata;
	private String chief;
	private String mAccountNo;
	private Long actualPatientId;
	
	private String patientAccountNo;
	private String toAccountNo;
	@ViewInject(id=R.id.tv_doctor_name)
	private  TextView doctorNameTV;
	@ViewInject(click="click",id=R.id.rl_doctor_info)
	private RelativeLayout doctorInfoRL;
	@ViewInject(id=R.id.tv_doctor_name_tip)
	private TextView doctorNameTipTV;
	@ViewInject(id=R.id.rl_price)
	private RelativeLayout priceRL;
	@ViewInject(id=R.id.tv_chief_title)
	private TextView chiefTitleTV;
	private String fullName;
	/**
	 * When true, a finished submit through showUploadedDialog resets the form instead of closing
	 * the screen.
	 */
	private boolean again;
	/**
	 * Record kind sent to the server: "0" for referral, "1" for consultation.
	 */
	private String recordType;
	private String recordTypeName;
	private String price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_referral_record_add);
		handler = new MyHandler(this);

		// Opens the local database by name at schema version 4, passing FinalDbUpdateListener for
		// upgrades.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
		actualPatientList = new ArrayList<ActualPatient>();

		upLoadThreadCount = 0;
		resultNumber = 0;
		urls = new String[] { "", "", "" };

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Logged-in account, or an empty string if none is saved; it is sent as fromAccountNo.
		mAccountNo = sharedata.getString("loginname", "");
		dialog_load = new DialogLoading(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		
		//---------解析intent-----------------
		again = getIntent().getBooleanExtra("again", false);
		toAccountNo=getIntent().getStringExtra("toAccountNo");
		toDoctorName=getIntent().getStringExtra("toDoctorName");
		if(toDoctorName==null){
			toDoctorName="";
		}
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		String actualPatientIdStr = getIntent().getStringExtra("actualPatientId");
		String actualPatientInfoStr = getIntent().getStringExtra("actualPatientInfo");
		//-----------从哪种身份进入-------------
		recordType=getIntent().getStringExtra("recordType");
		String toType=getIntent().getStringExtra("fromType");
		// Any fromType other than "doctor", including a missing one, takes the patient path, which
		// looks up the patient's name in the local database by patientAccountNo.
		if(toType!=null&&toType.equals("doctor")){   //从医生进入,显示选择患者
			doctorInfoRL.setVisibility(View.GONE);
			rlPatientInfo.setVisibility(View.VISIBLE);
		}else{                                        //从患者进入,显示选择医生
			doctorInfoRL.setVisibility(View.VISIBLE);
			rlPatientInfo.setVisibility(View.GONE);
			initPatientInfo();
		}
		
		// Any recordType other than "0", including null, is treated as a consultation, so the fee
		// row is shown.
		if(recordType != null && recordType.equals("0")){   //转诊
			priceRL.setVisibility(View.GONE);
			doctorNameTipTV.setText("转诊医生");
			pageTitleTV.setText("转诊申请");
		}else{  																		//会诊
			priceRL.setVisibility(View.VISIBLE);
			doctorNameTipTV.setText("会诊医生");
			pageTitleTV.setText("会诊申请");
			chiefTV.setHint("请详细描述患者基本资料、病情、诊疗情况及会诊目的，以便医生更好的决策是否需要接诊。");
		}
		doctorNameTV.setText(toDoctorName);
		
		

		// The patient label and id come from the intent only when an id string is present; a
		// non-numeric id leaves actualPatientId null while the label is still set.
		if (!UtilString.isBlank(actualPatientIdStr)) {
			fullnameTV.setText(actualPatientInfoStr);
			try {
				actualPatientId = Long.valueOf(actualPatientIdStr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The grid starts with a single "add" placeholder slot; the adapter is given this same
		// list object and a limit of 3.
		uploadPicPaths = new ArrayList<String>();
		if (uploadPicPaths.size() < 3) {
			uploadPicPaths.add("add");
		}
		uploadPicGV = findViewById(R.id.gv_upload_pic);

		uploadAdapter = new UploadPicGridAdapter(context, handler, uploadPicPaths, screenWidth, 0, 3);
		uploadPicGV.setAdapter(uploadAdapter);
		uploadPicGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		// The text is 24 characters long, so the span from index 21 to 24 covers exactly the
		// closing "*必填" and colours it orange-red.
		SpannableString chief = new SpannableString("患者病情描述、诊疗情况及转诊或会诊目的  *必填");
		//需要设置的文字高亮的起始点和终止点
		chief.setSpan(new ForegroundColorSpan(Color.parseColor("#ED683B")), 21, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		//为当前文本框设置内容
		chiefTitleTV.setText(chief);

	}

	/**
	 * 获取患者信息
	 * 
	 * @return
	 */
	private Patient getPatient() {
		// Doubles single quotes so the account stays inside the SQL literal, and returns the first
		// match or null; a null patientAccountNo becomes the text "null" through String.valueOf.
		List<Patient> list = finalDb.findAllByWhere(Patient.class, "accountNo='" + String.valueOf(patientAccountNo).replace("'", "''") + "'");
		if (list != null && list.size() > 0) {
			return list.get(0);
		}

		return null;
	}

	@Override
	protected void onDestroy() {
		// Dismisses dialogs still showing so they are not left attached to a finished window.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	static class MyHandler extends Handler {
		WeakReference<ReferralRecordAddActivity> mActivity;

		MyHandler(ReferralRecordAddActivity activity) {
			mActivity = new WeakReference<ReferralRecordAddActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets a destroyed activity be collected; messages that arrive
			// afterwards are dropped.
			ReferralRecordAddActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 5: //   网络异常，子线程发送
				theActivity.submitPicturePreFailure("网络异常，请稍后重试");
				break;
			case 1:   //  提交成功，子线程发送
				String recordId = (String) msg.obj;
				theActivity.gotoFinishPage();
				break;
			// Carries the picked paths under "selectedPics"; each one is appended to the grid.
			case 10001: // 选择照片界面传回数据
				Bundle extras = msg.getData();
				List<String> imagePaths = extras.getStringArrayList("selectedPics");
				theActivity.afterPickPhotos(imagePaths);
				break;
			// Carries the path to remove under "delPic".
			case 6:
				theActivity.deletePicProcess(msg); // 删除图片
				break;
			// arg1 holds the slot index and obj holds the URL.
			case 3:  	//  将图片上传到服务器成功,主线程
				theActivity.uploadPictureSuccess(msg);
				break;
			// obj is the text shown in the toast.
			case 2:
				theActivity.submitPicturePreFailure((String) msg.obj);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 图片选择完后处理
	 * 
	 * @param imagePaths
	 */
	private void afterPickPhotos(List<String> imagePaths) {
		// Paths are appended one at a time through resetPath, so the placeholder is rebuilt after
		// each one.
		if (imagePaths != null && imagePaths.size() >= 0) {
			for (String imagePath : imagePaths) {
				resetPath(imagePath);
			}
		}
	}

	/**
	 * 转诊提交成功
	 */
	private void gotoFinishPage() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * 删除
	 * 
	 * @param msg
	 */
	private void deletePicProcess(Message msg) {
		// 删除
		String selectPicPath = msg.getData().getString("delPic");
		// Null or empty paths are ignored and the grid stays as it was.
		if (selectPicPath != null && !selectPicPath.equals("")) {
			delPic(selectPicPath);
		}
	}

	/**
	 * 上传图片成功
	 * 
	 * @param msg
	 */
	private void uploadPictureSuccess(Message msg) {
		// Runs on the main thread, so the counter needs no locking. Example: with two local
		// pictures, upLoadThreadCount is 2 and the record is posted when the second result makes
		// resultNumber 2. An arg1 outside 0 to 2 is counted but stored nowhere.
		resultNumber++;
		String imageUrl = (String) msg.obj;
		if (msg.arg1 == 0) {
			pic1 = imageUrl;
		} else if (msg.arg1 == 1) {
			pic2 = imageUrl;
		} else if (msg.arg1 == 2) {
			pic3 = imageUrl;
		}
		if (resultNumber >= upLoadThreadCount) {
			updateMedicalRecord();
		}
	}

	
	
	
	/**
	 * Posts the record synchronously off the main thread and reports back only through handler
	 * messages: 1 when the JSON reply has errorCode "ACK", and 5 for a null reply, a parse error
	 * or any other code. fromAccountType is always "doctor".
	 */
	private class UploadReferralRecordThread extends Thread{
		@Override
		public void run(){
			try{
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", mAccountNo);
				map.put("fromAccountType", "doctor");
				map.put("pic1", pic1 != null ? pic1 : "");
				map.put("pic2", pic2 != null ? pic2 : "");
				map.put("pic3", pic3 != null ? pic3 : "");
				// recordType：0 转诊，1 会诊
				map.put("recordType", recordType);
				map.put("toAccountNo", toAccountNo);
				map.put("content", chief != null ? chief : "");
				map.put("price", price);
				map.put("patientAccountNo", patientAccountNo);
				String paramsStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.example/gateway/addReferralRecord.action", map);
				if (paramsStr != null) {
					Log.e("收到上传图片处方返回值", paramsStr);
					JSONObject object = new JSONObject(paramsStr);
					if (object.has("errorCode") && object.getString("errorCode") != null && object.getString("errorCode").equals("ACK")) {
						handler.sendEmptyMessage(1);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached only after a failure path, because the success path returns before this.
			handler.sendEmptyMessage(5);

			super.run();
		}
	}
	private void updateMedicalRecord() {
		// Fee and description are re-read from the views at send time, so any edits made after
		// confirmation are included.
		price = priceET.getText().toString();
		chief = chiefTV.getText().toString();
		new UploadReferralRecordThread().start();		

	}
	
	/**
	 * 提交失败处理
	 * 
	 * @param msg
	 */
	private void submitPicturePreFailure(String msg) {
		// Undoes the busy state set by gotoSubmit: hides the loading dialog and re-enables save so
		// the user can retry.
		if (dialog_load != null) {
			dialog_load.dismiss();
		}
		saveTV.setEnabled(true);
		Toast.makeText(ReferralRecordAddActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示提交后对话框
	 * 
	 * @param msg
	 */
	private void showUploadedDialog(String msg) {
		if (dialog_load != null) {
			dialog_load.dismiss();
		}
		// Both buttons act alike: with again set, the form is reset for another entry; otherwise
		// the screen closes with RESULT_OK.
		uploadedDialog = new DialogSelect(context, msg, "", null, null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					uploadedDialog.dismiss();
					if (again) {
						refreshView();
					} else {
						setResult(RESULT_OK);
						ReferralRecordAddActivity.this.finish();
					}
					break;
				case R.id.rl_confirm:
					uploadedDialog.dismiss();
					if (again) {
						refreshView();
					} else {
						setResult(RESULT_OK);
						ReferralRecordAddActivity.this.finish();
					}
					break;
				}
			}
		});
		uploadedDialog.show();
	}

	/**
	 * 刷新界面
	 */
	private void refreshView() {
		saveTV.setEnabled(true);
		resetUploadPicPaths();
	}

	/**
	 * 重置uploadPicPaths
	 */
	private void resetUploadPicPaths() {
		// Leaves one placeholder and two empty strings; the empty entries are skipped when
		// pictures are counted or rebuilt.
		uploadPicPaths.clear();
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * Reads the MediaStore data column of the first row for the given content URI, so it expects
	 * the query to return a cursor with at least one row.
	 */
	protected static String getAbsoluteImagePath(Context context, Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, proj, // Which columns to return
				null, // WHERE clause; which rows to return (all rows)
				null, // WHERE clause selection arguments (none)
				null); // Order-by clause (default)
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	private String getIdentify() {
		// Builds an android.resource style path from the package, type and entry name of the demo
		// drawable, then passes it through File.getAbsolutePath.
		String path = "android.resource://" + getResources().getResourcePackageName(R.drawable.prescription_demo) + "/" + getResources().getResourceTypeName(R.drawable.prescription_demo) + "/" + getResources().getResourceEntryName(R.drawable.prescription_demo);
		File file = new File(path);
		return file.getAbsolutePath();
	}

	public void click(View view) {
        // Starts from the intent that launched this screen, so its extras travel on to the patient
        // and doctor pickers along with the new ones.
        Intent intent = getIntent();
		switch (view.getId()) {
		case R.id.rl_patient:
			intent.setClass(this, PatientListV2Activity.class);
			intent.putExtra("pickPatient",2);//0 挂号，1，获取患者id，不关心doctorId，2 默认
			// The chosen patient comes back in onActivityResult under request code 15.
			startActivityForResult(intent, 15);
			break;
		case R.id.rl_doctor_info:
			intent.setClass(this, DoctorFriendsActivity.class);
			intent.putExtra("recommendDoctor", true); // 推荐医生建档
			// The chosen doctor comes back in onActivityResult under request code 16.
			startActivityForResult(intent, 16);
			break;
		case R.id.save_tv:
			confimrSubmit();
			break;
		case R.id.toback:
			for (String path : uploadPicPaths) {
				if (path != null && !path.equals("")) {
					path.equals("add");
				}
			}
			chiefTV.getText().toString();
			finish();

			break;
		case R.id.ll_view_demo:
				Intent intent2 = new Intent(this, PicturePreviewActivity.class);
				// The same path serves as both the full and the small image, flagged as a demo.
				intent2.putExtra("url", getIdentify());
				intent2.putExtra("smallPath", getIdentify());
				intent2.putExtra("isDemo", "Y");
				startActivity(intent2);
			break;
		default:
			break;
		}

	}

	private void confimrSubmit() {
		//1.患者
		if(UtilString.isBlank(patientAccountNo)) {
			forceDialog = new DialogMsgOpt(context, "请选择患者", "确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(v.getId() ==R.id.rl_confirm_btn){
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
			return;
		}
		//2.医生 
		if(UtilString.isBlank(toAccountNo)) {
			forceDialog = new DialogMsgOpt(context, "请选择医生", "确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(v.getId() ==R.id.rl_confirm_btn){
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
			return;
		}
		//3.医生服务费
		price = priceET.getText().toString();
		// The fee is required only when recordType is "1"; for a referral an empty fee passes and
		// is sent as empty.
		if (UtilString.isBlank(price) && "1".equals(recordType)) { //会诊判断是否填写医生服务费
			forceDialog = new DialogMsgOpt(context, "请输入医生服务费", "确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(v.getId() ==R.id.rl_confirm_btn){
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
			return;
		}
		//4.病情
		chief = chiefTV.getText().toString();
		if(UtilString.isBlank(chief)) {
			forceDialog = new DialogMsgOpt(context, "请输入患者病情", "确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(v.getId() ==R.id.rl_confirm_btn){
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
			return;
		}
		
		
		//弹出提示框
		existDialog = new DialogSelect(context, "确定提交吗？", "", "确定", "取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					saveReferralRecord();
					break;
				}
			}
		});

		existDialog.show();
		
	}
	
	/**
	 * Counts the pictures waiting to upload, then hands over to gotoSubmit.
	 */
	private void saveReferralRecord() {
		upLoadThreadCount = 0;
		for (String tmpPath : uploadPicPaths) {
			 if (tmpPath == null || tmpPath.equals("") || tmpPath.equals("add")) {
			
			} else {
				upLoadThreadCount++;
			}
		}
		// gotoSubmit recounts the pictures itself, so the count made here is replaced.
		gotoSubmit();

	}


	/**
	 * 初始化patientInfo
	 */
	private void initPatientInfo() {
		// Leaves the name label unchanged when no local patient matches.
		Patient patient = getPatient();
		if (patient != null) {
			fullnameTV.setText(patient.getFullName());
		}
	}

	/**
	 * 展示该患者所有的实际就诊人
	 */
	private void showActualPatientSelect() {
		if (TextUtils.isEmpty(patientAccountNo)) {
			return;
		}
		// Names are listed in load order, highest actualPatientId first; the pick returns under
		// request code 14.
		loadActualPatientsFromLocal();
		ArrayList<String> list = new ArrayList<String>();
		for (ActualPatient actualPatient : actualPatientList) {
			list.add(actualPatient.getFullName());
		}
		Intent intent = new Intent();
		intent.putStringArrayListExtra("list", list);
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 14);
	}

	/**
	 * 从本地找到该患者所有的实际就诊人
	 */
	private void loadActualPatientsFromLocal() {
		// Orders by actualPatientId descending; a null result is replaced by an empty list so
		// callers can always iterate.
		actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class, "patientAccountNo='" + String.valueOf(patientAccountNo).replace("'", "''") + "'", "actualPatientId desc");
		if (actualPatientList == null) {
			actualPatientList = new ArrayList<ActualPatient>();
		}
	}


	/**
	 * 返回提示框
	 */
	private void showExistDialog() {
		// The rl_cancel button closes the screen, while rl_confirm only dismisses the dialog.
		existDialog = new DialogSelect(context, "确定放弃编辑吗？", "", "取消", "确定", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					finish();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					break;
				}
			}
		});

		existDialog.show();
	}

	/**
	 * 提交会诊或转诊
	 */
	private void gotoSubmit() {
		// Resets the counter and the pic slots so that a retry starts clean.
		upLoadThreadCount = 0;
		pic1 = pic2 = pic3 = null;
		for (String tmpPath : uploadPicPaths) {
			if (tmpPath == null || tmpPath.equals("") || tmpPath.equals("add")) {
				
			} else {
				upLoadThreadCount++;
			}
		}
		// With no picture to upload, the record is posted at once, without the loading dialog and
		// without disabling save.
		if(upLoadThreadCount==0){
			if (uploadPicPaths != null && uploadPicPaths.size() > 0) {
				if (uploadPicPaths.size() > 0) {
					String path1 = uploadPicPaths.get(0);
					if (!UtilString.isBlank(path1) && !path1.equals("add")) {
						pic1 = path1;
					}
				}
				if (uploadPicPaths.size() > 1) {
					String path2 = uploadPicPaths.get(1);
					if (!UtilString.isBlank(path2) && !path2.equals("add")) {
						pic2 = path2;
					}
				}
				if (uploadPicPaths.size() > 2) {
					String path3 = uploadPicPaths.get(2);
					if (!UtilString.isBlank(path3) && !path3.equals("add")) {
						pic3 = path3;
					}
				}
			}
			updateMedicalRecord();
		}else{
			// Disabled to block a second submit while uploads run; submitPicturePreFailure enables
			// it again.
			saveTV.setEnabled(false);
			
			if (dialog_load != null) {
				dialog_load.show();
			}
			resultNumber = 0;
			int orderIndex = 0;
			// orderIndex is the position in uploadPicPaths, so each picture fills the pic slot of
			// its grid position. Example: ["/a.jpg", "/b.jpg", "add"] uploads with indices 0 and
			// 1, filling pic1 and pic2.
			for (String tmpPath : uploadPicPaths) {
				if (tmpPath == null || tmpPath.equals("") || tmpPath.equals("add")) {
					orderIndex++;
					continue;
				} else {
					uploadFile(tmpPath, orderIndex);
				}
				orderIndex++;
			}
		}
	}

	/**
	 * 选择转诊或会诊
	 */
	private void showDrugTypeSelect() {
		Intent intent = new Intent();
		intent.putExtra("title", "请选择转诊或会诊");
		intent.putExtra("options", genDrugTypeOptions());
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 4);
	}

	/**
	 * 转诊会诊
	 * @return
	 */
	private ArrayList<OptionVO> genDrugTypeOptions() {
		ArrayList<OptionVO> voList = new ArrayList<OptionVO>();
		voList.add(new OptionVO("转诊", null, "0", null, null));
		voList.add(new OptionVO("会诊", null, "1", null, null));
		return voList;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK are ignored, and all fields stay unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) { // 拍照完成返回
				String path = intent.getStringExtra("path");
				if (path != null && !path.equals("")) {
					resetPath(path);
				}
			} else if (requestCode == 27) {
				// Passes the child's result intent up and closes this screen.
				setResult(RESULT_OK,intent);
				ReferralRecordAddActivity.this.finish();
			} else if (requestCode == 3) {
				String newContent = intent.getStringExtra("newContent");
				this.chief = newContent;
				chiefTV.setText(newContent);
			} else if (requestCode == 4) {
				// Stores the chosen option's label and its value, "0" or "1" as built in
				// genDrugTypeOptions.
				recordTypeName = intent.getStringExtra("content");
				recordType=intent.getStringExtra("voValue");
			}else if(requestCode==15){
				String patientInfo = intent.getStringExtra("patientInfo");
				patientAccountNo = intent.getStringExtra("patientAccountNo");
				String actualPatientIdStr = intent.getStringExtra("actualPatientId");
				// A blank or non-numeric id keeps the previous actualPatientId.
				if (!UtilString.isBlank(actualPatientIdStr)) {
					try {
						actualPatientId = Long.valueOf(actualPatientIdStr);
					} catch (Exception e) {

					}
				}
				// Reloads the name label from the local database for the new account.
				initPatientInfo();
			}else if(requestCode==16){
				String toAccountNoTemp=intent.getStringExtra("toAccountNo");
				// A blank account in the reply keeps the previous doctor selection.
				if(!UtilString.isBlank(toAccountNoTemp)){
					toDoctorName=intent.getStringExtra("toDoctorName");
					toAccountNo=intent.getStringExtra("toAccountNo");
					doctorNameTV.setText(toDoctorName);
				}
			}else if (requestCode == 14) { // 实际就诊人选择结果
				String content = intent.getStringExtra("content");
				if (!UtilString.isBlank(content)) {
					if (!(actualPatientList == null) && !(actualPatientList.size() <= 0)) {
						for (ActualPatient actualPatient : actualPatientList) {
							// The first entry whose full name equals the picked text wins; with
							// duplicate names, the descending load order makes that the highest
							// id.
							if (actualPatient.getFullName().equals(content)) {
								actualPatientId = actualPatient.getActualPatientId();
								String displayAge = "";
								if (actualPatient.getAge() != null) {
									displayAge = "  " + actualPatient.getAge() + "岁";
								}
								String actualPatientInfo = content + displayAge;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 上传图片,同时删除一张图片，重置对象
	 * 
	 * @param path
	 */
	private void resetPath(String path) {
		// Rebuilds the list from real paths only, appends the new one, then adds the placeholder
		// while fewer than three remain. Example: ["/a", "add"] plus "/b" gives ["/a", "/b",
		// "add"]; ["/a", "/b", "add"] plus "/c" gives three paths and no placeholder.
		List<String> pathList = new ArrayList<String>();
		for (String imgPath : uploadPicPaths) {
			if (imgPath == null || imgPath.equals("") || imgPath.equals("add")) {
				continue;
			} else {
				pathList.add(imgPath);
			}
		}
		pathList.add(path);
		if (pathList.size() < 3) {
			pathList.add("add");
		}
		// The list is changed in place rather than replaced, so the field keeps the same object
		// that was handed to the adapter.
		uploadPicPaths.clear();
		uploadPicPaths.addAll(pathList);
		initUploadAdapter();
	}

	/**
	 * 初始化UploadAdapter
	 */
	private void initUploadAdapter() {
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * 删除图片，重置对象
	 * 
	 * @param path
	 */
	private void delPic(String path) {
		// Every entry equal to the path is dropped, duplicates included, and the placeholder
		// returns once fewer than three remain.
		List<String> pathList = new ArrayList<String>();
		for (String imgPath : uploadPicPaths) {
			if (imgPath == null || imgPath.equals("") || imgPath.equals("add") || imgPath.equals(path)) {
				continue;
			} else {
				pathList.add(imgPath);
			}
		}
		if (pathList.size() < 3) {
			pathList.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(pathList);
		initUploadAdapter();
	}

	@SuppressWarnings("deprecation")
	public Bitmap createBitmap(String path) {
		Bitmap bitmap = null;
		try {
			// Get bitmap info, but notice that bitmap is null now
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only the size is read and no pixels are decoded.
			bitmap = BitmapFactory.decodeFile(path, opts);
			int imgWidth = opts.outWidth;// 获取图片宽
			int imgHeight = opts.outHeight;// 获取图片高

			opts = new BitmapFactory.Options();
			// A sample size of 2 halves each side. For example, a 4000x3000 file decodes to
			// 2000x1500, which the step below then crops to 1500x1500 around the centre.
			opts.inSampleSize = 2;// 设置缩放比例
			// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
			opts.inJustDecodeBounds = false;
			opts.outHeight = 0;
			opts.outWidth = 0;
			// If decoding fails, the null bitmap throws inside the try and the method returns
			// null.
			bitmap = BitmapFactory.decodeFile(path, opts);
			// 非正方形时按短边裁剪为正方形
			if (bitmap.getHeight() == bitmap.getWidth()) {
			} else if (bitmap.getHeight() > bitmap.getWidth()) {
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getWidth());
			} else {
				bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.getHeight(), bitmap.getHeight());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	/**
	 * 后台上传图片进行中
	 * 
	 * @param filePath1
	 * @param orderIndex2
	 */
	public void uploadFile(final String filePath1, final int orderIndex2) {
		// Paths containing "http" are already on the server: the image host prefix is stripped and
		// a success message is queued at once. That message is still handled later through the
		// handler, so it is counted like any other result.
		if (filePath1.indexOf("http") >= 0) {

			String imageName = filePath1.replaceAll("https://image.example", "");
			Message message = handler.obtainMessage(3);
			message.arg1 = orderIndex2;
			message.obj = imageName;
			message.sendToTarget();
			return;
		}

		// Takes the name after the last slash, so "/sdcard/DCIM/a.jpg" gives "a.jpg"; with no
		// slash the whole path is used.
		final String fileName1 = filePath1.substring((filePath1.lastIndexOf("/") + 1));
		Log.e("上传文件名", fileName1);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Success needs a non-empty reply, errorCode "ACK" and a result value; a
					// missing key throws JSONException, which also ends in the failure message.
					String paramsStr = FileUploadUtil.uploadForumPicFile("https://upload.example/uploadServlet?picType=medicalRecord", filePath1, fileName1);
					if (paramsStr != null && !paramsStr.equals("")) {

						Log.e("上传图片返回值", paramsStr);
						JSONObject jsonObject = new JSONObject(paramsStr);
						if (jsonObject.getString("errorCode") != null) {
							if (jsonObject.getString("errorCode").equals("ACK")) {
								String url = jsonObject.getString("result");
								if (url != null) {
									Message message = handler.obtainMessage(3);
									message.arg1 = orderIndex2;
									message.obj = url;
									message.sendToTarget();
									return;
								}
							}
						}
					} else {
						Log.e("上传图片返回值", "为空");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// This runs when the upload fails or the reply is not ACK. The save stops with a
				// message and is not sent without this picture.
				Message message = handler.obtainMessage(2);
				message.obj = "图片上传失败，请稍后重试！";
				message.sendToTarget();
			}
		}).start();

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Acts only on touch down: if the focused view and the touch pass isShouldHideKeyboard,
		// the keyboard is hidden. The event always continues to super.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v != null && isShouldHideKeyboard(v, ev)) {

				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

}
