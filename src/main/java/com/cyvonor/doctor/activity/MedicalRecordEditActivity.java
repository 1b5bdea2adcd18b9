/*
 * Lets a doctor create a medical record or complete an existing one. A record holds free-text
 * fields, a diagnosis picked on another screen, up to nine examination pictures and a visibility
 * switch, and is posted to a gateway. onCreate reads the record and ids from the launching intent,
 * loads the account's patients from the local FinalDb table and fills the views. Pictures live in
 * uploadPicPaths, with an "add" entry for the add button. On save, gotoSubmit hands each picture
 * to uploadFile, and replies fill urls by list position until all have answered, then
 * UploadPrescriptionThread posts the record. Worker threads report back through numbered messages
 * that MyHandler routes to activity methods on the main thread.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.UploadPicGridV2Adapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.AIAnalysis;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.OptionVO;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SwitchView;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.pictureselector.PictureSelectorUtils;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicalRecordEditActivity extends BaseActivity{
	/**
	 * Working copies of the record's fields. updateMedicalRecord reloads the five text ones from
	 * the views just before posting. pic1..pic9 hold this save's uploaded paths by slot, and
	 * gotoFinishPage copies them into the returned record. mAccountNo is the logged-in doctor,
	 * read from preferences.
	 */
	private String treatment,chief,diagnosis,anamnesis,physicalCondition,patientAccountNo,mAccountNo,pic1,pic2, pic3,pic4,pic5,pic6,pic7,pic8,pic9,fullName;
	/**
	 * Created in onCreate before anything that can post to it, including the adapter and the
	 * worker threads.
	 */
	private MyHandler handler;
	@ViewInject(id=R.id.doctor_detail_tv_fullname)
	private TextView tvPatientInfo;
	private DialogSelect existDialog;
	private DialogSelect uploadedDialog;
	/**
	 * upLoadThreadCount is how many pictures the current save handed to uploadFile, and
	 * resultNumber counts successful replies for that save. gotoSubmit resets both.
	 */
	private int screenWidth,upLoadThreadCount,resultNumber;
	private DialogLoading dialog_load;
	/**
	 * Not null once onCreate has run: when the intent carries no record, a blank one dated today
	 * is built.
	 */
	private MedicalRecord medicalRecord = null;
	/**
	 * Chosen patient for a new record, set from the local default or from the picker. A new record
	 * cannot be saved while it is null.
	 */
	private Long actualPatientId;
	/**
	 * True when no record came in the intent. It turns on patient selection and switches the save
	 * to the add endpoint.
	 */
	private boolean newRecord = false;
	@ViewInject(click="click",id=R.id.account_rl)
	private RelativeLayout rlPatientInfo;
	@ViewInject(click="click",id=R.id.rl_select_patient)
	private RelativeLayout selectPatientRL;
	@ViewInject(id=R.id.et_anamnesis)
	private EditText anamnesisTV;
	@ViewInject(id=R.id.et_chief)
	private EditText chiefTV;
	@ViewInject(id=R.id.et_treatment)
	private EditText treatmentTV;
	@ViewInject(id=R.id.et_condition)
	private EditText conditionET;
	@ViewInject(id=R.id.iv_gender)
	private ImageView genderIV;
	@ViewInject(id=R.id.iv_right_jiantou)
	private ImageView rightTV;
	@ViewInject(id=R.id.tv_record_date)
	private TextView recordDateTV;
	@ViewInject(id=R.id.tv_share_to_patient)
	private TextView shareTV;
	private Context context;
	/**
	 * Nine slots, one per picture position in uploadPicPaths, sent as pic1..pic9. gotoSubmit
	 * resets every slot to "" on each save, so unused slots go out empty.
	 */
	private String[] urls ;
	/**
	 * again comes from the intent and decides whether showUploadedDialog resets the grid or
	 * finishes. switchOpened mirrors mrVisiable for the switch view.
	 */
	private boolean again,switchOpened;
	
	private GridView uploadPicGV;
	private UploadPicGridV2Adapter uploadAdapter;
	/**
	 * Picture entries in grid order: local file paths or full image URLs, followed by "add" while
	 * fewer than maxPicNum are present. A list position is also the picture's slot number on save.
	 */
	private List<String> uploadPicPaths;
	private DialogMsgOpt forceDialog;
	/**
	 * fromPage "preDetail" hides the treatment section of an existing record. A non-blank
	 * prescriptionId hides closeReturnVisitRL.
	 */
	private String fromPage,prescriptionId;
	private FinalDb finalDb;
	private SharedPreferences sharedata;
	private ArrayList<ActualPatient> actualPatientList;
	/**
	 * Nine, matching the nine urls slots and pic1..pic9. uploadPictureSuccess only maps positions
	 * 0 to 8.
	 */
	private Integer maxPicNum = 9;

	/**
	 * Patient id from the intent that is preferred as the default for a new record.
	 * loadActualPatientsFromLocal overwrites it when no local patient matches.
	 */
	private String latestActualPatientId;
	@ViewInject(id=R.id.tv_title)
	private TitleTextView pageTitleTV;
	@ViewInject(id=R.id.ll_treament)
	private LinearLayout treatmentLL;
	@ViewInject(click="click",id=R.id.toback)
	private TitleImageView backIV;
	@ViewInject(click="click",id=R.id.save_tv)
	private TextView saveTV;
	@ViewInject(id=R.id.tv_diagnosis)
	private TextView diagnosisTV;
	@ViewInject(click="click",id=R.id.rl_diagnosis)
	private RelativeLayout diagnosisRL;
	@ViewInject(click="click",id=R.id.rl_chief)
	private RelativeLayout chiefRL;
	@ViewInject(click="click",id=R.id.rl_treatment)
	private RelativeLayout treatmentRL;
	@ViewInject(id=R.id.rl_close_return_visit)
	private RelativeLayout closeReturnVisitRL;
	@ViewInject(click="click",id=R.id.tv_del_record)
	private TextView delActualPatientTV;
	@ViewInject(click="click",id=R.id.tv_call)
	private TextView tvCallPatient;
	@ViewInject(click="click",id=R.id.v_switch_3)
	private SwitchView vSwitch3;

	/**
	 * Null or 0 means the record is hidden from the patient. A click toggles between 1 and null,
	 * and the field is posted only when it is not null.
	 */
	private Integer mrVisiable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_edit_medical_record);
		handler=new MyHandler(this);
		// Opens the app's local database, which loadActualPatientsFromLocal queries for
		// ActualPatient rows.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db",true,4,new FinalDbUpdateListener());
		upLoadThreadCount = 0;
		resultNumber = 0;
		urls = new String[]{"","","","","","","","",""};
		sharedata = this.getSharedPreferences("data", MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = this.getIntent().getStringExtra("patientAccountNo");
		latestActualPatientId = this.getIntent().getStringExtra("latestActualPatientId");
		prescriptionId = this.getIntent().getStringExtra("prescriptionId");
		dialog_load = new DialogLoading(this);
		again = this.getIntent().getBooleanExtra("again", false);
		uploadPicPaths = new ArrayList<>();
		medicalRecord = (MedicalRecord)this.getIntent().getSerializableExtra("medicalRecord");
		fromPage = this.getIntent().getStringExtra("fromPage");
		if(fromPage==null) {fromPage = "";}
		// With no record passed in, a blank record dated today is built, the patient picker is
		// shown and the later save goes to the add endpoint.
		if(medicalRecord==null) {
			medicalRecord = new MedicalRecord();
			medicalRecord.setFullName("");
			medicalRecord.setDiagnosis("");
			medicalRecord.setCreatedOn(UtilDate.formatDateToString(new Date(), UtilDate.DATE_CN));
			selectPatientRL.setVisibility(View.VISIBLE);
			newRecord = true;
			pageTitleTV.setText("新增病历");
		}else{
			selectPatientRL.setVisibility(View.GONE);
			pageTitleTV.setText("完善病历");
			if(fromPage.equals("preDetail")) {
				treatmentLL.setVisibility(View.GONE);
			}
		}
		//初始化就诊人列表
		actualPatientList = new ArrayList<>();
		// Must run after medicalRecord and newRecord are set. For a new record it copies the
		// default patient into medicalRecord, which initActualPatientByRecord then displays.
		loadActualPatientsFromLocal();
		if(medicalRecord!=null){
			initActualPatientByRecord();
		}
		//图片初始化
		if(uploadPicPaths.size()<maxPicNum){
			uploadPicPaths.add("add");
		}
		if(UtilString.isBlank(prescriptionId)){
			closeReturnVisitRL.setVisibility(View.VISIBLE);
		}else{
			closeReturnVisitRL.setVisibility(View.GONE);
		}
		this.uploadPicGV=this.findViewById(R.id.gv_upload_pic);
		// The adapter gets the handler and this same list object. uploadPicPaths is only ever
		// cleared and refilled, never reassigned, so changes show after notifyDataSetChanged.
		uploadAdapter = new UploadPicGridV2Adapter(context,handler,uploadPicPaths,screenWidth,0,maxPicNum);
		uploadPicGV.setAdapter(uploadAdapter);
		uploadPicGV.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
			}		
		});
		rebuildGridViewHeight(uploadPicGV, 3);
	}

	/**
	 * Asks the server, off the main thread, whether the patient has sheets available for a call.
	 * It is skipped when no patient account is known, and the reply comes back as message 9.
	 */
	private void checkSheetForCall(){
		if(UtilString.isNotBlank(patientAccountNo)){
			CheckSheetForCallThread accountAuthThread = new CheckSheetForCallThread();
			accountAuthThread.start();
		}
	}

	//删除病历记录
	private void gotoDeleteRecord(){
		// The delete only runs after rl_confirm, which shows the loading dialog and starts
		// submitDelRecordThread. Its reply returns as message 7, or as message 4 on an exception.
		existDialog=new DialogSelect(context,"确定删除病历记录吗？","", "确定", "取消",new OnClickListener(){
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					showLoadingDialog("处理中");
					new submitDelRecordThread().start();
					break;
				}
			}
		});
		existDialog.show();
	}
	/**
	 * Copies medicalRecord into the views. Blank text values are stored as "" in the matching
	 * working fields, then the record's pictures are loaded, the header is built and the switch
	 * and call check are set up.
	 */
	private void initActualPatientByRecord(){
		// The delete button shows only when doctorCanDelete is exactly 1; null or any other value
		// hides it.
		if(medicalRecord.getDoctorCanDelete()!=null&&medicalRecord.getDoctorCanDelete()==1){
			delActualPatientTV.setVisibility(View.VISIBLE);
		}else{
			delActualPatientTV.setVisibility(View.GONE);
		}
		diagnosis = medicalRecord.getDiagnosis();
		diagnosisTV.setText(diagnosis==null?"":diagnosis);
		recordDateTV.setText(medicalRecord.getCreatedOn());
		chief = medicalRecord.getChiefComplain();
		if(UtilString.isBlank(chief)){ chief = "";}
		chiefTV.setText(chief);
		anamnesis = medicalRecord.getAnamnesis();
		if(UtilString.isBlank(anamnesis)){ anamnesis = "";}
		anamnesisTV.setText(anamnesis);

		physicalCondition = medicalRecord.getPhysicalCondition();
		if(UtilString.isBlank( physicalCondition)){  physicalCondition = "";}
		conditionET.setText(physicalCondition);

		treatment = medicalRecord.getTreatment();
		if(UtilString.isBlank(treatment)){ treatment = "";}
		treatmentTV.setText(treatment);
		
		 // Called in slot order, skipping blanks. A record with pic1 and pic3 but no pic2
		 // therefore puts them at positions 0 and 1, and they are saved as pic1 and pic2.
		 this.initPicList(medicalRecord.getPic1());
	     this.initPicList(medicalRecord.getPic2());
		 this.initPicList(medicalRecord.getPic3());
		 this.initPicList(medicalRecord.getPic4());
		 this.initPicList(medicalRecord.getPic5());
		 this.initPicList(medicalRecord.getPic6());
		 this.initPicList(medicalRecord.getPic7());
		 this.initPicList(medicalRecord.getPic8());
		 this.initPicList(medicalRecord.getPic9());
		 
		 // Header text is the name followed by sex and age info, each after two spaces, with blank
		 // parts skipped.
		 fullName = medicalRecord.getFullName();
		 String displayFullName = fullName;
		 if(!UtilString.isBlank(medicalRecord.getSex())){
			 displayFullName += "  "+medicalRecord.getSex();
		 }
		 if(!UtilString.isBlank(medicalRecord.getAgeInfo())){
			 displayFullName += "  "+medicalRecord.getAgeInfo();
		 }
		 tvPatientInfo.setText(displayFullName);
		 shareTV.getPaint().setFakeBoldText(true);
		 this.showGenderIV(medicalRecord.getSex());

		 // The switch starts from the record's stored value; a click then changes it.
		 mrVisiable = medicalRecord.getVisiable();
		 initSwitchView();
		 // Runs after fullName is set, because the call check sends the name.
		 this.checkSheetForCall();
	}
	
	/**
	 * Null or empty sex hides the icon. The value compared below selects the female icon, and any
	 * other non-empty value shows the male one.
	 */
	private void showGenderIV(String sex){
		sex = sex==null?"":sex;
		genderIV.setVisibility(View.GONE);
		if(!TextUtils.isEmpty(sex)){
			genderIV.setVisibility(View.VISIBLE);
			if(sex.equals("女")){
				genderIV.setBackground(context.getResources().getDrawable(R.drawable.icon_nv3x));
			}else{
				genderIV.setBackground(context.getResources().getDrawable(R.drawable.icon_man3x));
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any dialog still open so it is not left attached to a destroyed window.
		if(loadingDialog!=null){
			loadingDialog.dismiss();
		}
		if(forceDialog!=null){
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Skips blank slots. A value with no "http" in it is treated as a server-relative path and
	 * gets the image host prefixed, so server pictures sit in the list as full URLs. uploadFile
	 * strips the same host again before posting.
	 */
	private void initPicList(String checkPicOne){
		if(UtilString.isBlank(checkPicOne)){
			return;
		}
		if(checkPicOne.indexOf("http")<0){
			checkPicOne = "https://image.clinic.example" +checkPicOne;
		}
		uploadPicPaths.add(checkPicOne);
	}
	/**
	 * Refreshes the grid after uploadPicPaths changed in place and recomputes its height with the
	 * same argument as onCreate.
	 */
	private void initUploadAdapter(){
		uploadAdapter.notifyDataSetChanged();
		rebuildGridViewHeight(uploadPicGV, 3);
	}
	
	
	//选择就诊人
	private void showActualPatientSelect(){
		// Shows nothing when no patient account is known or no local patient exists.
		if(TextUtils.isEmpty(patientAccountNo)){
			return;
		}
		if(actualPatientList!=null&& actualPatientList.size()>0){
			List<OptionVO> voList = new ArrayList<>();
			for(ActualPatient patient:actualPatientList){
				String displayName = patient.getFullName();
				String subDisplayName = "";
				if(UtilString.isNotBlank(patient.getSex())){
					subDisplayName = patient.getSex();
				}
				if(UtilString.isNotBlank(patient.getAgeInfo())){
					subDisplayName = subDisplayName +" "+patient.getAgeInfo();
				}
				// Each option carries the patient id as a string, or "" when null. It comes back
				// as voValue for request 14 and is matched in initActualPatient. The sub-line is
				// sex and age info joined by one space.
				voList.add(new OptionVO(displayName,"",patient.getActualPatientId()==null?"":""+patient.getActualPatientId(),"showDisplayName",subDisplayName));
			}
			Intent intent = new Intent();
			intent.putExtra("options",(Serializable)voList);
			intent.setClass(MedicalRecordEditActivity.this, BottomSelectDialogActivity.class);
			startActivityForResult(intent,14);
		}
	}


	/**
	 * Opens the two-choice menu as request 211. onActivityResult matches the returned content
	 * against the same option texts, so the texts in genPickOptions must stay in step with it.
	 */
	private void showPickOption(){
		Intent intent = new Intent();
		intent.putExtra("title","上传辅助检查图片");
		intent.putExtra("options",(Serializable)genPickOptions());
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent,211);

	}
	private ArrayList<OptionVO> genPickOptions(){
		ArrayList<OptionVO> optionVOS = new ArrayList<>();
		optionVOS.add(new OptionVO("从相册选择",null));
		optionVOS.add(new OptionVO("从聊天记录选择",null));
		return optionVOS;
	}
	/**
	 * From API 33 only the camera permission is checked; below that, storage read and write are
	 * checked too. Any missing permission posts 301, which prompts through
	 * showCameraPermissionByBand. When all are granted the method does nothing.
	 */
	private void checkPermission(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
			int permission = ActivityCompat.checkSelfPermission(context,
					"android.permission.CAMERA");
			if (permission != PackageManager.PERMISSION_GRANTED) {
				handler.sendEmptyMessage(301);
				return;
			}
		}else{
			int permissionCamera = ActivityCompat.checkSelfPermission(context,
					"android.permission.CAMERA");
			int permissionStorage = ActivityCompat.checkSelfPermission(context,
					"android.permission.WRITE_EXTERNAL_STORAGE");
			int permissionReadStorage = ActivityCompat.checkSelfPermission(context,
					Manifest.permission.READ_EXTERNAL_STORAGE);

			if (permissionCamera != PackageManager.PERMISSION_GRANTED
					|| permissionStorage != PackageManager.PERMISSION_GRANTED
					|| permissionReadStorage!=PackageManager.PERMISSION_GRANTED
			) {
				handler.sendEmptyMessage(301);
				return;
			}
		}
	}
	
	/**
	 * Each path goes through resetPath, which skips duplicates and keeps the add entry in place.
	 */
	private void afterPickPhotos(List<String> pickPaths){
		if(pickPaths!=null&&pickPaths.size()>=0){
			//循环path
			for(String path:pickPaths){
				resetPath(path);
			}
		}

	}

	
	/**
	 * Runs for message 1, the server's ACK to the record post.
	 */
	private void afterUpdate(){
		Toast.makeText(context,"病历保存成功",Toast.LENGTH_SHORT).show();
		this.gotoFinishPage();
	}

	/**
	 * Passes every entry except "add" to the multi-picture preview, and does nothing when none
	 * remain.
	 */
	private void showPic(String currentUrl){
		ArrayList<String> imgUrls = new ArrayList<String>();
		for(String imgUrl:uploadPicPaths){
			if(imgUrl.equals("add")){
				continue;
			}
			imgUrls.add(imgUrl);
		}
		if(imgUrls.size()==0) {return;}
		Intent intent = new Intent(context, PictureMultiPreviewActivity.class);
		intent.putExtra("patientAccountNo",patientAccountNo);
		intent.putExtra("currentUrl", currentUrl);
		intent.putStringArrayListExtra("imgUrls", imgUrls);
		intent.putExtra("cacheFolder", "medicalRecord");
		context.startActivity(intent);
	}

	/**
	 * Any non-null, non-zero mrVisiable opens the switch; null and 0 both close it.
	 */
	private void initSwitchView(){
		if(mrVisiable!=null &&mrVisiable!=0){
			switchOpened = true;
		}else{
			switchOpened = false;
		}
		vSwitch3.setOpened(switchOpened);
	}

	/**
	 * Shows the call button only when errorCode is ACK and avail is 1. A parse exception is
	 * swallowed and leaves avail at 0, which hides the button.
	 */
	private void afterCheckSheetForCall(String resultJsonStr){
		Integer avail = 0;
		try{
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			if(errorCode.equals("ACK")){
				avail = JsonUtil.getJsonInt(jsonObject,"avail");
			}
		}catch (Exception ignored){}
		if(avail==1){
			tvCallPatient.setVisibility(View.VISIBLE);
		}else{
			tvCallPatient.setVisibility(View.GONE);
		}
	}
	/**
	 * A blank reply, or one without errorCode, does nothing. On ACK the server message is shown,
	 * and confirming it returns RESULT_OK without data and finishes. Any other code hides the
	 * loading dialog and only shows the message.
	 */
	private void deleteRecordSuccess(String strResult) {
		if(UtilString.isBlank(strResult)){return;}
		try{
			JSONObject jsonObject = new JSONObject(strResult);
			if(jsonObject.has("errorCode")){
				String errorCode = jsonObject.getString("errorCode");
				String errorMsg = jsonObject.getString("message");
				if("ACK".equals(errorCode)) {
					forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v.getId() == R.id.rl_confirm_btn) {
								forceDialog.dismiss();
								//不需要传递参数,返回结果
								MedicalRecordEditActivity.this.setResult(RESULT_OK);
								finish();
							}
						}
					});
					forceDialog.show();
				} else {
					hideLoadingDialog();
					forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v.getId() == R.id.rl_confirm_btn) {
								forceDialog.dismiss();
							}
						}
					});
					forceDialog.show();
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Hands the edited record back to the caller as the result extra "medicalRecord", with the
	 * text fields and this save's picture slots copied in.
	 */
	private void gotoFinishPage(){
		medicalRecord.setDiagnosis(diagnosis);
		medicalRecord.setChiefComplain(chief);
		medicalRecord.setTreatment(treatment);
		medicalRecord.setPhysicalCondition(physicalCondition);
		medicalRecord.setPic1(pic1);
		medicalRecord.setPic2(pic2);
		medicalRecord.setPic3(pic3);
		medicalRecord.setPic4(pic4);
		medicalRecord.setPic5(pic5);
		medicalRecord.setPic6(pic6);
		medicalRecord.setPic7(pic7);
		medicalRecord.setPic8(pic8);
		medicalRecord.setPic9(pic9);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("medicalRecord",medicalRecord);
		this.setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	/**
	 * Message 6 carries the path to remove under delPic; null or empty values are ignored.
	 */
	private void deletePicProcess(Message message){
		String delPic = message.getData().getString("delPic");
		if(delPic==null || delPic.equals("")){
			return;
		}else{
			delPic(delPic);
		}
	}
	
	private void uploadPictureSuccess(Message message){
		// Runs on the main thread once per picture handed to uploadFile whose upload worked. arg1
		// is the picture's position in uploadPicPaths and selects its slot in urls and
		// pic1..pic9. A failed upload posts message 2 instead, so the count stops short and
		// the record is not sent. The record is sent only when resultNumber reaches
		// upLoadThreadCount. For example, with 3 pictures the third reply, in any order, triggers
		// updateMedicalRecord.
		resultNumber++;
		String imageUrl = (String)message.obj;
		urls[message.arg1] = imageUrl;
		if(!UtilString.isBlank(imageUrl)){
			if(message.arg1==0){
				pic1 = imageUrl;
			}else if(message.arg1==1){
				pic2	= imageUrl;		
			}else if(message.arg1==2){
				pic3	= imageUrl;		
			}else if(message.arg1==3){
				pic4	= imageUrl;		
			}else if(message.arg1==4){
				pic5	= imageUrl;		
			}else if(message.arg1==5){
				pic6	= imageUrl;		
			}else if(message.arg1==6){
				pic7	= imageUrl;		
			}else if(message.arg1==7){
				pic8	= imageUrl;		
			}else if(message.arg1==8){
				pic9	= imageUrl;		
			}
		}
		if(resultNumber>=upLoadThreadCount){
			this.updateMedicalRecord();
		}
		
	}
	
	/**
	 * Reads the text views rather than the working fields, so text typed directly into the
	 * EditTexts is included. It then posts on a worker thread, whose result returns as message 1
	 * or 5.
	 */
	private void updateMedicalRecord(){		
		diagnosis = diagnosisTV.getText().toString();
		chief = chiefTV.getText().toString();
		treatment = treatmentTV.getText().toString();
		anamnesis = anamnesisTV.getText().toString();
		physicalCondition = conditionET.getText().toString();
		 UploadPrescriptionThread uploadPrescriptionThread = new UploadPrescriptionThread();
		 uploadPrescriptionThread.start();
	}
	
	/**
	 * Shared failure path for message 2, when a picture upload failed, and message 5, when the
	 * record post failed. It hides the loading dialog, re-enables save and toasts the message.
	 */
	private void submitPicturePreFailure(String msg){
		if(this.dialog_load!=null){
			dialog_load.dismiss();
		}
		saveTV.setEnabled(true);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	
	}
	
		
	private void showUploadedDialog(String message){
		if(this.dialog_load!=null){
			this.dialog_load.dismiss();
		}
		// Both buttons act the same. With again set, the screen is reset for another entry;
		// otherwise RESULT_OK is set and the activity finishes.
		uploadedDialog=new DialogSelect(context,message,"", null,null,new OnClickListener(){
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.rl_cancel:
					uploadedDialog.dismiss();
					if(again){
						refreshView();
					}else{
						MedicalRecordEditActivity.this.setResult(RESULT_OK);
						finish();
					}
					break;
				case R.id.rl_confirm:
					uploadedDialog.dismiss();
					if(again){
						refreshView();
					}else{
						MedicalRecordEditActivity.this.setResult(RESULT_OK);
						finish();
					}
					break;
				}
			}
		});
		uploadedDialog.show();
	}
	
	
	private void refreshView(){
		saveTV.setEnabled(true);
		this.resetUploadPicPaths();
	}
	
	/**
	 * Leaves the add entry first, followed by two "" entries. The counting loops in gotoSubmit and
	 * getSelectedPicNum skip "" as well as "add", so neither counts as a picture.
	 */
	private void resetUploadPicPaths(){
		uploadPicPaths.clear();
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");

		uploadAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 上传病历
	 *
	 */
	private class UploadPrescriptionThread extends Thread{
		/**
		 * Sends the record on a worker thread. Only message 1 on ACK, or message 5 otherwise,
		 * reaches the main thread. Unused picture slots go as "" from the array reset on each
		 * save. A non-ACK reply shows the server's errorMsg. An
		 * exception shows a fixed network message.
		 */
		public void run(){
			String msg = "";
			try{
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("fromAccountType", "doctor");
				// urls is indexed by position in uploadPicPaths, so pic numbers follow grid order.
				params.put("pic1", urls[0]);
				params.put("pic2", urls[1]);
				params.put("pic3", urls[2]);
				params.put("pic4", urls[3]);
				params.put("pic5", urls[4]);
				params.put("pic6", urls[5]);
				params.put("pic7", urls[6]);
				params.put("pic8", urls[7]);
				params.put("pic9", urls[8]);
				params.put("diagnosis",diagnosis);
				params.put("chiefComplain", chief);
				params.put("treatment", treatment);
				params.put("anamnesis",anamnesis);
				params.put("physicalCondition",physicalCondition);
				String httpsUrl = "https://m.clinic.example/gateway/updateMedicalRecord.action";
				// A new record goes to the add endpoint with the doctor, patient account and
				// chosen patient id. An existing record is addressed by medicalRecordId.
				if(newRecord){
					httpsUrl = "https://m.clinic.example/gateway/addMedicalRecord.action";
					params.put("doctorAccountNo", mAccountNo);
					params.put("patientAccountNo",patientAccountNo);
					params.put("actualPatientId",""+ actualPatientId);
				}else{
					params.put("medicalRecordId",medicalRecord.getRecordId());
				}
				// After a click turned the switch off, mrVisiable is null and the field is left
				// out. A 0 loaded from the record is still sent as 0.
				if(mrVisiable!=null){
					params.put("mrVisiable",""+mrVisiable);
				}
				Log.e("params==",params.toString());
				String urlResult = WebRequestUtils.getInstance(getApplicationContext()).synPost(httpsUrl,params);
				// A null reply skips parsing and falls through to message 5 with msg still "".
				if(urlResult!=null){
					Log.e("收到上传图片处方返回值", urlResult);
					JSONObject jsonObject = new JSONObject(urlResult);
					// errorMsg is read before the code check, so a reply lacking it throws
					// JSONException and ends with the fixed network message.
					msg = jsonObject.getString("errorMsg");
					if(jsonObject.getString("errorCode")!=null&&jsonObject.getString("errorCode").equals("ACK")){
						handler.sendEmptyMessage(1);
						return;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				msg = "网络异常，请稍后重试！";
			}
			Message message = handler.obtainMessage(5);
			message.getData().putString("errorMsg", msg);
			handler.sendMessage(message);
			super.run();
		}
	}
	
	private class submitDelRecordThread extends Thread{
		/**
		 * Posts the delete for this record id. The raw reply goes out as message 7; any exception
		 * becomes message 4, which showErrorMsg displays.
		 */
		public void run(){
			try{
				Map<String, String> map = new HashMap<>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", mAccountNo);
				map.put("medicalRecordId",medicalRecord.getRecordId());

				String httpsUrl = "https://m.clinic.example/gateway/delMedicalRecord.action";
				String resultStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(httpsUrl,map);
				Log.e("请求返回",resultStr);
				Message message = handler.obtainMessage(7);
				Bundle bundle = message.getData();
				bundle.putString("resultJsonStr",resultStr);
				handler.sendMessage(message);
			}catch(Exception e){
				e.printStackTrace();
				Message message = handler.obtainMessage(4);
				Bundle bundle = message.getData();
				bundle.putString("errorMsg","网络异常,请稍后再试");
				handler.sendMessage(message);
			}
			super.run();
		}
	}

	private class CheckSheetForCallThread extends Thread{
		/**
		 * Sends the doctor, the patient account and the full name, or "" when no name is set. A
		 * non-null reply becomes message 9. Errors are only printed, which leaves tvCallPatient as
		 * it was.
		 */
		public void run(){
			try{
				Map<String, String> params = new HashMap<>();
				params.put("fromAccountNo", mAccountNo);
				params.put("patientAccountNo",patientAccountNo);
				params.put("fullName",fullName==null?"":fullName);
				String httpsUrl = "https://m.clinic.example/gateway/isPatientHasAvailSheetsForCall.action";
				String urlResult = WebRequestUtils.getInstance(getApplicationContext()).synPost(httpsUrl,params);
				Log.e("是否可以调用返回==",urlResult);
				if(urlResult!=null){
					Message message = handler.obtainMessage(9);
					Bundle bundle = message.getData();
					bundle.putString("resultJsonStr",urlResult);
					handler.sendMessage(message);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	//处理页面
	static class MyHandler extends Handler {
		/**
		 * Held weakly so a queued message does not keep a finished activity alive. Messages that
		 * arrive after it has been collected are dropped.
		 */
		WeakReference<MedicalRecordEditActivity> mActivity;

		MyHandler(MedicalRecordEditActivity activity) {
			mActivity = new WeakReference<MedicalRecordEditActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			MedicalRecordEditActivity activity = mActivity.get();
			if(activity==null){
				return;
			}
			// 1 and 5 are the record post result, 3 and 2 a picture upload result, 7 and 4 the
			// delete result, 9 the call check, 301 the permission prompt and 10001 picker picks.
			// 6, 8, 8999 and 5001 delete a picture, open the preview, refresh the grid and open
			// the pick menu.
			switch(msg.what){
				case 301:
					activity.showCameraPermissionByBand("上传图片");
					break;
				case 8:
					activity.showPic(msg.getData().getString("currentPath"));
					break;
				case 1:	
					String s = (String)msg.obj;
					activity.afterUpdate();
					break;
				case 2:
					activity.submitPicturePreFailure((String)msg.obj);
					break;
				case 5:	
					activity.submitPicturePreFailure(msg.getData().getString("errorMsg"));
					break;	
				case 3:
					activity.uploadPictureSuccess(msg);
					break;
				case 6:
					activity.deletePicProcess(msg);
					break;
				case 4:
					activity.showErrorMsg(msg.getData().getString("errorMsg"));
					break;
				case 7:
					activity.deleteRecordSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 9:
					activity.afterCheckSheetForCall(msg.getData().getString("resultJsonStr"));
					break;
				case 8999:
					activity.initUploadAdapter();
					break;
				case 5001:
					activity.showPickOption();
					break;
				case 10001:
					activity.afterPickPhotos(msg.getData().getStringArrayList("selectedPics"));
					break;

			}
		}
	}
	/**
	 * Looks up a content uri's file path through the MediaStore DATA column, taking the first row.
	 */
	protected static String getAbsoluteImagePath(Context context, Uri uri) {  
        String imagePath = "";  
        String[] proj = { MediaStore.Images.Media.DATA };  
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null,  
                null);  
        int column_index = cursor  
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
        cursor.moveToFirst();  
        imagePath = cursor.getString(column_index);  
        return imagePath;  
    }  

	/**
	 * Builds an android.resource style string for the demo drawable from its package, type and
	 * entry names, and returns it through File.getAbsolutePath. The demo preview in click sends it
	 * as both url and smallPath.
	 */
	private String getIdentify(){
		String uriStr = "android.resource://" + getResources().getResourcePackageName(R.drawable.prescription_demo) + "/"
				+ getResources().getResourceTypeName(R.drawable.prescription_demo) + "/" + getResources().getResourceEntryName(R.drawable.prescription_demo);
		File currentFile = new File(uriStr);
		return currentFile.getAbsolutePath();
	}
	
	public void click(View v){
		// The editor screens below receive this activity's own intent with extras added, so the
		// launching extras go along with them.
		Intent intent = this.getIntent();
		switch(v.getId()){
		case R.id.ll_view_demo:
			Intent itPicture = new Intent(this, PicturePreviewActivity.class);
			itPicture.putExtra("url", getIdentify());
			itPicture.putExtra("smallPath", getIdentify());
			itPicture.putExtra("isDemo","Y");
			startActivity(itPicture);
			break;
		case R.id.rl_chief:
			intent.setClass(this, AccountUpdateActivity.class);
			intent.putExtra("editField", "chief");
			// The placeholder text is sent as an empty field, so the editor starts blank instead
			// of showing it.
			if(chief.equals("待完善")){
				intent.putExtra("oriContent", "");
			}else{
				intent.putExtra("oriContent", chief!=null?chief:"");
			}
			intent.putExtra("submitUpdate", false);
			startActivityForResult(intent,3);
			break;
		case R.id.rl_diagnosis:
			intent.setClass(this, DoctorDiagnosisActivity.class);
			startActivityForResult(intent, 15);
			break;
		// Toggles between 1 and null, never 0, then redraws the switch. The new value is only
		// posted with the next save.
		case R.id.v_switch_3:
			if(mrVisiable!=null&&mrVisiable==1){
				mrVisiable = null;
			}else{
				mrVisiable = 1;
			}
			initSwitchView();
			break;
		case R.id.rl_select_patient:
			// The patient can be changed only while creating a record.
			if(newRecord)
				this.showActualPatientSelect();
			break;
		case R.id.rl_treatment:
			intent.setClass(this, AccountUpdateActivity.class);
			intent.putExtra("editField", "treatment");
			if("待完善".equals(treatment)){
				intent.putExtra("oriContent", "");
			}else{
				intent.putExtra("oriContent", treatment!=null?treatment:"");
			}
			intent.putExtra("submitUpdate", false);
			startActivityForResult(intent,4);
			break;		
		case R.id.save_tv:
			// A new record needs a chosen patient. The dialog only closes, and nothing is
			// submitted.
			if(newRecord){
				if(actualPatientId == null){
					forceDialog = new DialogMsgOpt(context, "请选择就诊人", "确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (v.getId() == R.id.rl_confirm_btn) {
								forceDialog.dismiss();
							}
						}
					});
					forceDialog.show();
					return;
				}
			}
			for(String  unloaded_path : uploadPicPaths){
				if(unloaded_path!=null && !unloaded_path.equals("") && !unloaded_path.equals("add")){
				}
			}
			this.gotoSubmit(); 
			break;
		case R.id.tv_call:
			gotoSheetList();
			break;
		case R.id.toback:
			for(String  unloaded_path : uploadPicPaths){
				if(unloaded_path!=null && !unloaded_path.equals("") && !unloaded_path.equals("add")){
				}
			}
			// Compares each view's text with the record's original value and counts the
			// differences; a field whose original is null is not counted. Any difference asks
			// before leaving; otherwise the screen closes without setting a result.
			String curDiagnosis = diagnosisTV.getText().toString();
			String curChief = chiefTV.getText().toString();
			String curTreatment = treatmentTV.getText().toString();

			String anamnesisStr = conditionET.getText().toString();

			String curAnamnesis = anamnesisTV.getText().toString();
			int diff = 0;
			if(medicalRecord.getDiagnosis()!=null && !medicalRecord.getDiagnosis().equals(curDiagnosis)){
				diff++;
			}
			if(medicalRecord.getChiefComplain()!=null && !medicalRecord.getChiefComplain().equals(curChief)){
				diff++;
			}
			if(medicalRecord.getTreatment()!=null && !medicalRecord.getTreatment().equals(curTreatment)){
				diff++;
			}
			if(medicalRecord.getPhysicalCondition()!=null && !medicalRecord.getPhysicalCondition().equals(anamnesisStr)){
				diff++;
			}
			if(medicalRecord.getAnamnesis()!=null && !medicalRecord.getAnamnesis().equals(curAnamnesis)){
				diff++;
			}
			if(diff>0){
				this.showExistDialog();
			}else{
				finish();
			}
			break;
		case R.id.tv_del_record:
			gotoDeleteRecord();
			break;
		}		
	}

	/**
	 * Opens the patient's sheets as request 16. onActivityResult fills chief complaint, condition
	 * and pictures from the returned AIAnalysis.
	 */
	private void gotoSheetList(){
		Intent itCallInquiry = new Intent(this, InquirySheetForCallActivity.class);
		itCallInquiry.putExtra("patientAccountNo",patientAccountNo);
		itCallInquiry.putExtra("fullName",fullName);
		startActivityForResult(itCallInquiry,16);
	}


	/**
	 * Reads the patient account's ActualPatient rows, highest local id first. Single quotes are
	 * doubled so the account number fits the quoted where clause. A null result becomes an empty
	 * list.
	 */
	private void loadActualPatientsFromLocal(){
		String accountNoValue = patientAccountNo==null?null:patientAccountNo.replace("'","''");
		actualPatientList = (ArrayList<ActualPatient>)finalDb.findAllByWhere(ActualPatient.class,"patientAccountNo='"+accountNoValue+"'","id desc");
		if( actualPatientList==null){
			actualPatientList = new ArrayList<>();
		}

		// For a new record, the patient whose id matches latestActualPatientId is used, or else
		// the first row. For example, with two rows and no match, the row with the higher local id
		// is chosen and its id becomes latestActualPatientId.
		if(newRecord && actualPatientList.size()>0){
			ActualPatient initPatient = null;
			if(UtilString.isNotBlank(latestActualPatientId)){
				for(ActualPatient patient:actualPatientList){
					String id  = patient.getActualPatientId()+"";
					if(latestActualPatientId.equals(id)){
						initPatient = patient;
						break;
					}
				}
			}
			if(initPatient==null){
				initPatient = actualPatientList.get(0);
				latestActualPatientId = initPatient.getActualPatientId()+"";
			}
			try {
				// If latestActualPatientId is not a number, this throws before any field is
				// copied. actualPatientId then stays null, so save asks for a patient.
				actualPatientId = Long.valueOf(latestActualPatientId);
				medicalRecord.setFullName(initPatient.getFullName());
				medicalRecord.setSex(initPatient.getSex());
				medicalRecord.setAge(initPatient.getAge()==null?"":initPatient.getAge()+"");
				medicalRecord.setAgeInfo(initPatient.getAgeInfo());
				medicalRecord.setActualPatientId(latestActualPatientId);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	private void showExistDialog(){
		// rl_cancel here discards the edits and finishes; rl_confirm only closes the dialog and
		// stays on the screen.
		existDialog=new DialogSelect(context,"确定放弃编辑吗？","", "取消", "确定",new OnClickListener(){
			public void onClick(View v) {
				switch(v.getId()){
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
	
	private void gotoSubmit(){
		 // Starts a save. urls and pic1..pic9 are reset first, so slots from an earlier attempt
		 // cannot leak into this one, and real pictures are counted by skipping null, "" and
		 // "add".
		 upLoadThreadCount = 0;
		 urls = new String[]{"","","","","","","","",""};
		 pic1 = pic2 = pic3 = pic4 = pic5 = pic6 = pic7 = pic8 = pic9 = null;
		 for(String  unloaded_path : uploadPicPaths){
			if(unloaded_path!=null && !unloaded_path.equals("") && !unloaded_path.equals("add")){
				upLoadThreadCount++;
			}
		}
		 if(upLoadThreadCount==0){
			 if(uploadPicPaths!=null&&uploadPicPaths.size()>0){
					if(uploadPicPaths.size()>0){
						String path = uploadPicPaths.get(0);
						if(!UtilString.isBlank(path) && !path.equals("add")){
							pic1 = path;
						}
					}
					if(uploadPicPaths.size()>1){
						String path = uploadPicPaths.get(1);
						if(!UtilString.isBlank(path) && !path.equals("add")){
							pic2 = path;
						}
					}
					if(uploadPicPaths.size()>2){
						String path = uploadPicPaths.get(2);
						if(!UtilString.isBlank(path) && !path.equals("add")){
							pic3 = path;
						}
					}
					if(uploadPicPaths.size()>3){
						String path = uploadPicPaths.get(3);
						if(!UtilString.isBlank(path) && !path.equals("add")){
							pic4 = path;
						}
					}
					if(uploadPicPaths.size()>4){
						String path = uploadPicPaths.get(4);
						if(!UtilString.isBlank(path) && !path.equals("add")){
							pic5 = path;
						}
					}
					if(uploadPicPaths.size()>5){
						String path = uploadPicPaths.get(5);
						if(!UtilString.isBlank(path) && !path.equals("add")){
							pic6 = path;
						}
					}
					if(uploadPicPaths.size()>6){
						String path = uploadPicPaths.get(6);
						if(!UtilString.isBlank(path) && !path.equals("add")){
							pic7 = path;
						}
					}
					if(uploadPicPaths.size()>7){
						String path = uploadPicPaths.get(7);
						if(!UtilString.isBlank(path) && !path.equals("add")){
							pic8 = path;
						}
					}
					if(uploadPicPaths.size()>8){
						String path = uploadPicPaths.get(8);
						if(!UtilString.isBlank(path) && !path.equals("add")){
							pic9 = path;
						}
					}
				}
			 this.updateMedicalRecord();
		 }else{
			 // Save is disabled until submitPicturePreFailure or the end of the flow, so a second
			 // tap cannot start a parallel round.
			 saveTV.setEnabled(false);
			 if(this.dialog_load!=null){
				 this.dialog_load.show();
			 }
			 // The count is complete before the first uploadFile call. Replies are handled on this
			 // main thread only after gotoSubmit returns, so even immediate replies for server
			 // URLs compare against the final count. For example, [a, b, "add"] gives a count of
			 // 2, uploads at positions 0 and 1, and the post after the second successful reply.
			 resultNumber = 0;
			 int i = 0;
			 for(String  unloaded_path : uploadPicPaths){

				if(unloaded_path!=null && !unloaded_path.equals("") && !unloaded_path.equals("add")){
					this.uploadFile(unloaded_path,i);
				}
				i++;
			 }
		 }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. Requests 3 and 4 are edited chief complaint and
		// treatment, 15 a diagnosis, 14 a patient choice, 16 an AI analysis, 211 the pick menu,
		// 212 chat pictures, 1 a single path, and 27 passes its result up and finishes.
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				String path = data.getStringExtra("path");
				if(path!=null && !path.equals("")){
					resetPath(path);		
				}
			}else if(requestCode == 27){
				setResult(RESULT_OK, data); 
				finish();
			}else if(requestCode==3){
				// Set in both the working field and the view, so the next rl_chief click opens the
				// editor with this text.
				chief = data.getStringExtra("newContent");
				chiefTV.setText(chief);
			}else if(requestCode==4){
				treatment = data.getStringExtra("newContent");
				treatmentTV.setText(treatment);
			}else if(requestCode==15){//打开诊断的返回
				diagnosis = data.getStringExtra("selectedDisgnosis");
				diagnosisTV.setText(diagnosis);
			}else if(requestCode==14){
				String content = data.getStringExtra("content");
				String voValue = data.getStringExtra("voValue");
				// Blank content means nothing was chosen. Otherwise voValue holds the patient id
				// string built in showActualPatientSelect.
				if(!UtilString.isBlank(content)){
					initActualPatient(voValue);
				}
			}else if(requestCode == 16){
				if(data!=null){
					AIAnalysis aiAnalysis = (AIAnalysis)data.getSerializableExtra("aiAnalysis");
					String chiefComplain = "";
					String physiCondition = "";
					String[] examinationPics = null;
					if(aiAnalysis!=null){
						chiefComplain = aiAnalysis.getChiefComplain();
						physiCondition = aiAnalysis.getPhysicalCondition();
						examinationPics = aiAnalysis.getExaminationPics();
					}
					// Only non-blank analysis values replace the text. Pictures are then added one
					// at a time until the grid holds maxPicNum, with duplicates skipped by
					// resetPath.
					if(UtilString.isNotBlank(chiefComplain)){
						this.chiefTV.setText(chiefComplain);
					}
					if(UtilString.isNotBlank(physiCondition)){
						this.conditionET.setText(physiCondition);
					}
					try {
						if(examinationPics!=null && examinationPics.length>0){
							for(int i=0;i<examinationPics.length;i++){
								if(this.getSelectedPicNum()>=maxPicNum){break;}
								this.resetPath(examinationPics[i]);
							}
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}

			}else if(requestCode==211){
				String selectContent = data.getStringExtra("content");
				if(selectContent==null){selectContent="";}
				// Number of pictures that still fit. With 6 chosen the picker allows 3; with 9
				// chosen the menu result is ignored.
				int maxNum = maxPicNum - this.getSelectedPicNum();
				if(maxNum<=0){return;}
				Log.e("maxNum","=="+maxNum);
				if(selectContent.equals("从相册选择")){
					PictureSelectorUtils pictureSelectorUtils = new PictureSelectorUtils(context);
					// Picks come back through MeOnResultCallbackListener as message 10001.
					pictureSelectorUtils.showMultiplePhotoPicker(maxNum, new MeOnResultCallbackListener());
				}else if(selectContent.equals("从聊天记录选择")){
					Intent itcrudChatPic = new Intent(context, DoctorPatientPicturesActivity.class);
					itcrudChatPic.putExtra("patientAccountNo",patientAccountNo);
					itcrudChatPic.putExtra("selected",1);
					itcrudChatPic.putExtra("maxSelectedNum",maxNum);
					// The chosen chat pictures return as request 212 under picList, limited to
					// maxSelectedNum.
					this.startActivityForResult(itcrudChatPic,212);
				}
			}else if(requestCode==212){
			ArrayList<String> pictures = data.getStringArrayListExtra("picList");
				if(pictures!=null&&pictures.size()>0){
					afterPickPhotos(pictures);
				}
			}
		}
	}

	/**
	 * 根据反馈内容 选择就诊人
	 * @param voValue
	 */
	private void initActualPatient(String voValue){
		// Shows the local patient whose id string equals voValue. With no match the current
		// patient stays.
		if(actualPatientList!=null&& actualPatientList.size()>0){
			for(ActualPatient patient:actualPatientList){
				String id = ""+patient.getActualPatientId();
				if(voValue.equals(id)){
					this.refreshActualPatientView(patient);
					break;
				}
			}
		}
	}

	private void refreshActualPatientView(ActualPatient patient){
		// actualPatientId set here is what the add endpoint receives. The header shows the name,
		// then the age with the year suffix, then marriage, each after two spaces, with missing
		// parts skipped.
		fullName = patient.getFullName();
		actualPatientId = patient.getActualPatientId();
		String displayName = fullName;
		if(patient.getAge()!=null){
			displayName = displayName + "  "+patient.getAge()+"岁";
		}
		if(UtilString.isNotBlank(patient.getMarriage())){
			displayName +="  "+patient.getMarriage();;
		}
		tvPatientInfo.setText(displayName);
		this.showGenderIV(patient.getSex());
		// Runs the call check again because it sends the new fullName.
		this.checkSheetForCall();
	}


	/**
	 * Adds one path. The list is rebuilt from real entries, which drops "" and the old add entry,
	 * and nothing changes if the path is already present. The path goes last, and "add" follows
	 * only while under maxPicNum. For example, [a, "add"] plus b gives [a, b, "add"]; with eight
	 * pictures, a ninth leaves nine and no add entry.
	 */
	private void resetPath(String path){
		//检查最大值
		List<String> picS = new ArrayList<>();
		for(String context:uploadPicPaths){
			if(UtilString.isNotBlank(context) && ! context.equals("add")){
				picS.add(context);
			}
		}
		Log.e("selected Path",path);
		//检查重复
		for(String context:picS){
			if(context.equals(path)){
				return;
			}
		}
		//加入Path
		picS.add(path);
		//图片数量未达到最大值时，增加Add按钮
		if(picS.size()<maxPicNum){
			picS.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(picS);
		initUploadAdapter();
	}
	private void delPic(String delPicPath){
		// Keeps every real entry not equal to the path, so all copies of it go. The add entry is
		// appended whenever fewer than maxPicNum remain.
		List<String> picS = new ArrayList<>();
		for(String path:uploadPicPaths){
			if(path!=null && !path.equals("") && !path.equals("add")){
				if(!path.equals(delPicPath)){
					picS.add(path);
				}
			}
		}
		//被删除一个后，还是小于最大值，重新加Add按钮
		if(picS.size()<maxPicNum){
			picS.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(picS);
		initUploadAdapter();
	}
	/**
	 * Counts real pictures, skipping null, "" and "add". It bounds how many more the pick menu and
	 * the AI pictures may add.
	 */
	private int getSelectedPicNum(){
		int selectNum = 0;
		for(String  unloaded_path : uploadPicPaths){
			if(unloaded_path!=null && !unloaded_path.equals("") && !unloaded_path.equals("add")){
				selectNum++;
			}
		}
		return selectNum;
	}
	
	/**
	 * The first decode reads only the bounds. The second decodes at half width and height, then
	 * center-crops a square on the shorter side: a 400x300 file becomes 200x150 and then a 150x150
	 * thumbnail. Any exception, including an undecodable file, returns null.
	 */
	public Bitmap createBitmap(String path){
		try {
			BitmapFactory.Options opts=new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
			int w = opts.outWidth;
			int h = opts.outHeight;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize=2;
			options.inJustDecodeBounds=false;
			options.outHeight=0;
			options.outWidth=0;
			bitmap = BitmapFactory.decodeFile(path,options);
			
			if(bitmap.getHeight() == bitmap.getWidth()){
				return bitmap;
			}else if(bitmap.getHeight() > bitmap.getWidth()){
				return ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getWidth());
			}else {
				return ThumbnailUtils.extractThumbnail(bitmap, bitmap.getHeight(), bitmap.getHeight());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void uploadFile(final String filePath,final int index){
		// A path containing "http" is already on the server. The image host is stripped back to
		// the relative path that initPicList prefixed, and message 3 is posted at once without a
		// network call.
		if(filePath.indexOf("http")>=0){
			String imgUrl = filePath.replaceAll("https://image.clinic.example", "");
			Message message = handler.obtainMessage(3);
			message.arg1 = index;
			message.obj=imgUrl;
			message.sendToTarget();
		}else{

			int beginIndex = filePath.lastIndexOf("/");		
			// Name is the part after the last slash; a path with no slash gives lastIndexOf -1 and
			// the whole path.
			final String fileName = filePath.substring(beginIndex+1);  
			Log.e("上传文件名", fileName);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Every outcome posts exactly one message: 3 for this index on success, or 2 on
					// an empty reply, a non-ACK reply, or a JSON error, so the save stops and is not
					// sent without this picture. Exceptions
					// other than JSONException are not caught here and post nothing.
					boolean done = false;
					try {
						String res = FileUploadUtil.uploadForumPicFile("https://upload.clinic.example/uploadServlet?picType=medicalRecord",filePath,fileName);
						if(res!=null && !res.equals("")){
							Log.e("上传图片返回值",res);
							JSONObject jsonObject;
							jsonObject = new JSONObject(res);
							if(jsonObject.getString("errorCode")!=null&&jsonObject.getString("errorCode").equals("ACK")){
								String imageUrl = jsonObject.getString("result");
								if(imageUrl!=null){
									Message message = handler.obtainMessage(3);
									message.arg1 = index;
									message.obj=imageUrl;
									message.sendToTarget();
									done = true;
								}
							}
						}else{
							Log.e("上传图片返回值", "为空");
						}
						if(!done){
							Message msg = handler.obtainMessage(2);
							msg.obj = "图片上传失败，请稍后重试！";
							msg.sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = handler.obtainMessage(2);
						msg.obj = "图片上传失败，请稍后重试！";
						msg.sendToTarget();
					}
				}
			}).start();
		} 
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
                // On each touch-down the keyboard is hidden when isShouldHideKeyboard returns true
                // for the focused view and event. The event is dispatched normally either way.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    View v = getCurrentFocus();
                    if (v != null && isShouldHideKeyboard(v, ev)) {
                    	
                        hideKeyboard(v.getWindowToken());
                    }
                }
                return super.dispatchTouchEvent(ev);
            }


	/**
	 * 图片选择器回调
	 */
	private class MeOnResultCallbackListener implements OnResultCallbackListener<LocalMedia>{
		/**
		 * Turns picks into real file paths and passes them through the handler as 10001, where
		 * afterPickPhotos adds each one with resetPath.
		 */
		@Override
		public void onResult(ArrayList<LocalMedia> list) {
			ArrayList<String> picS = new ArrayList<String>();
			for(LocalMedia localMedia:list){
				String url = localMedia.getRealPath();
				picS.add(url);
			}
			// Sent through the handler, so afterPickPhotos and the grid update run as a
			// main-thread message.
			Message message = handler.obtainMessage(10001);
			message.getData().putStringArrayList("selectedPics",picS);
			handler.sendMessage(message);
		}

		@Override
		public void onCancel() {

		}
	}
}
