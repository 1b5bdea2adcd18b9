/*
 * Lets a doctor create a new medical record or complete one passed in the launching intent. Chief
 * complaint, treatment and diagnosis are edited through child activities, and pictures are
 * attached in a grid. On save, gotoSubmit hands each real picture entry to uploadFile, and each
 * result comes back through MyHandler. Once resultNumber reaches upLoadThreadCount,
 * updateMedicalRecord reads the fields and UploadPrescriptionThread posts them; on success
 * gotoFinishPage returns the record to the caller. Deletion runs a parallel path: a confirm
 * dialog, then submitDelRecordThread, then deleteRecordSuccess on the main thread.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.UploadPicGridAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.UtilDate;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class CashShareNewActivity extends BaseActivity {

	@ViewInject(id=R.id.toback,click="click")
	private TitleImageView backIV;
    @ViewInject(id=R.id.tv_title)
    private TitleTextView pageTitleTV;
    @ViewInject(id=R.id.tv_record_date)
    private TextView recordDateTV;
    @ViewInject(id=R.id.save_tv,click="click")
    private TextView saveTV;

    @ViewInject(id=R.id.rl_chief,click="click")
    private RelativeLayout chiefRL;
    @ViewInject(id=R.id.et_chief)
    private EditText chiefTV;
    @ViewInject(id=R.id.rl_diagnosis,click="click")
    private RelativeLayout diagnosisRL;
    @ViewInject(id=R.id.tv_diagnosis)
    private TextView diagnosisTV;
    @ViewInject(id=R.id.rl_treatment,click="click")
    private RelativeLayout treatmentRL;
    @ViewInject(id=R.id.et_treatment)
    private EditText treatmentTV;
    @ViewInject(id=R.id.iv_gender)
    private ImageView genderIV;  

	private SharedPreferences sharedata;
	/**
	 * Local database whose ActualPatient rows are queried by loadActualPatientsFromLocal to offer
	 * patients for a new record.
	 */
	private FinalDb finalDb;
	
	/**
	 * Every worker thread reports through this handler, so all UI changes after network work
	 * happen on the main thread.
	 */
	private MyHandler handler;
	/**
	 * Null only until onCreate runs. After that it holds either the record from the intent or a
	 * fresh placeholder record.
	 */
	private MedicalRecord medicalRecord=null;
	private int screenWidth;//屏幕宽度
	
	private Context context;
	/**
	 * Read from the "again" intent extra. It decides whether the uploaded dialog resets the page
	 * for another entry instead of closing it.
	 */
	private boolean again;
	
	/**上传图片的缩略图Grid*/
	private GridView uploadPicGV;
	/**图像上传列表*/
	private List<String> uploadPicPaths;
	/**
	 * The adapter is built on the same uploadPicPaths list instance, so every change to that list
	 * must be followed by notifyDataSetChanged to redraw the grid.
	 */
	private UploadPicGridAdapter uploadAdapter;
	/**
	 * Number of picture results the current save waits for, set by gotoSubmit. Remote URLs count
	 * too, because uploadFile reports them immediately.
	 */
	private int upLoadThreadCount;
	/**
	 * Number of HANDLER_UPLOAD_PIC_SUCCESS messages handled since the save started. When it
	 * reaches upLoadThreadCount, the record is submitted.
	 */
	private int resultNumber;
	/**
	 * Server picture paths indexed by grid position 0 to 2. UploadPrescriptionThread sends them as
	 * pic1 to pic3.
	 */
	private String[] urls;
	/**病历的3张图片*/
	private String pic1;
	private String pic2;
	private String pic3;
	
	/**
	 * Patient account from the intent. It filters the local patient rows and is sent when a new
	 * record is added.
	 */
	private String patientAccountNo;

    private String diagnosis;
	private String chief;
	private String treatment;
	
	/**
	 * Logged-in doctor account read from the "loginname" preference; it is sent as fromAccountNo
	 * on every request.
	 */
	private String mAccountNo;
    /**
     * True when no record was passed in. It switches the submit request to the add endpoint and
     * makes picking a patient mandatory before saving.
     */
    private boolean newRecord=false;
    private DialogMsgOpt forceDialog;
    @ViewInject(id=R.id.tv_del_record,click="click")
    private TextView delTV;
    private DialogSelect existDialog;

    private DialogSelect uploadedDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_edit_medical_record);
		
		// Created before the adapter and before any thread, because both post messages to it.
		handler = new MyHandler(this);

		finalDb = FinalDb.create(MyApplication.getInstance(),"ananjiayouhaoyi.db",true,4,new FinalDbUpdateListener());

		actualPatientList=new ArrayList<>();

		upLoadThreadCount=0;
		resultNumber=0;
		// Three empty slots keep urls[0..2] non-null for positions that produce no upload result.
		urls=new String[]{"","",""};
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo=sharedata.getString("loginname", "");
		this.patientAccountNo=getIntent().getStringExtra("patientAccountNo");
		dialog_load = new DialogLoading(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		again=getIntent().getBooleanExtra("again", false);
		
		uploadPicPaths=new ArrayList<>();
		medicalRecord = (MedicalRecord) getIntent().getSerializableExtra("medicalRecord");
		// Without a record in the intent, placeholder name, diagnosis and today's date are shown.
		// The arrow is also shown, since only new records allow picking a patient.
		if(medicalRecord==null){
			medicalRecord=new MedicalRecord();
			medicalRecord.setFullName("请选择就诊人");
            medicalRecord.setDiagnosis("请选择诊断");
            medicalRecord.setCreatedOn(UtilDate.formatDateToString(new Date(),UtilDate.DATE_CN));
			rightTV.setVisibility(View.VISIBLE);
			newRecord=true;
			pageTitleTV.setText("新增病历");
		}else{
            rightTV.setVisibility(View.GONE);
            pageTitleTV.setText("完善病历");
        }

		// After the branch above, medicalRecord is never null, so this block always runs.
		if(medicalRecord!=null){
			// The null check comes before the comparison, so a missing flag hides the delete
			// button instead of failing to unbox.
			if(medicalRecord.getDoctorCanDelete()!=null&&medicalRecord.getDoctorCanDelete()==1)
			    delTV.setVisibility(View.VISIBLE);
            else
                delTV.setVisibility(View.GONE);

			diagnosis=medicalRecord.getDiagnosis();
			// For a new record this shows the placeholder diagnosis text; updateMedicalRecord
			// turns that text back into an empty string before sending.
			diagnosisTV.setText(diagnosis==null?"":diagnosis);

            recordDateTV.setText(medicalRecord.getCreatedOn());
			chief=medicalRecord.getChiefComplain();
			// Blank values are stored as empty strings, so the equals calls in click work on a
			// non-null chief.
			if(UtilString.isBlank(chief))
				chief="";
			chiefTV.setText(chief);
			treatment=medicalRecord.getTreatment();
			if(UtilString.isBlank(treatment))
				treatment="";
			treatmentTV.setText(treatment);

			// Only non-blank pictures are added, so the list is compacted. For example, blank pic1
			// and pic2 "/a.jpg" leave a single entry, the prefixed "/a.jpg", in grid slot 0.
			initPicList(medicalRecord.getPic1());
			initPicList(medicalRecord.getPic2());
			initPicList(medicalRecord.getPic3());
			
			String patientInfo=medicalRecord.getFullName();
			// The age follows two spaces, for example a name then "  35岁".
			if(!UtilString.isBlank(medicalRecord.getAge()))
				patientInfo+="  "+medicalRecord.getAge()+"岁";
			tvPatientInfo.setText(patientInfo);
			
			// Only the female value changes the icon here; any other non-empty sex keeps the
			// view's current background.
			if(!TextUtils.isEmpty(medicalRecord.getSex())){
    			genderIV.setVisibility(View.VISIBLE);
    			if(medicalRecord.getSex().equals("女"))
    				genderIV.setBackground(context.getResources().getDrawable(R.drawable.icon_nv3x));
    		}else
    			genderIV.setVisibility(View.GONE);
		}
		
		// "add" is the placeholder entry the grid shows as the add-picture cell. For example, two
		// stored URLs give [u1, u2, "add"], while three give no placeholder.
		if(uploadPicPaths.size()<3)
    		uploadPicPaths.add("add");
		
		uploadPicGV = findViewById(R.id.gv_upload_pic);
		uploadAdapter=new UploadPicGridAdapter(context, handler, uploadPicPaths, screenWidth,0,5);
		uploadPicGV.setAdapter(uploadAdapter);
		
		uploadPicGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Dismissing open dialogs before destruction keeps their windows from outliving the
		// activity.
		if(loadingDialog!=null)
			loadingDialog.dismiss();
		if(forceDialog!=null)
		    forceDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Paths with no "http" anywhere in them get the image host prepended so the grid can load
	 * them. uploadFile strips that host again before sending.
	 */
	private void initPicList(String picUrlStr) {
		if(UtilString.isBlank(picUrlStr))
			return;
		if(picUrlStr.indexOf("http")<0)
			picUrlStr="https://image.clinic.example"+picUrlStr;
		uploadPicPaths.add(picUrlStr);
	}
	
	private void initUploadAdapter() {
		uploadAdapter.notifyDataSetChanged();
	}
	
	/**处理删除病历的返回结果*/
	private void deleteRecordSuccess(String resultJsonStr){
		if(loadingDialog!=null)
			loadingDialog.dismiss();
		if(UtilString.isBlank(resultJsonStr)){
			Toast.makeText(this, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			JSONObject jo=new JSONObject(resultJsonStr);
			// A response without errorCode only dismisses the loading dialog and shows nothing.
			if(jo.has("errorCode")){
				String errorCode=jo.getString("errorCode");
				String msg=jo.getString("message");
				// On ACK the confirm button returns RESULT_OK and closes the page. Any other code
				// shows the server message and keeps the page open.
				if("ACK".equals(errorCode)){
					forceDialog = new DialogMsgOpt(this, msg, "确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								case R.id.rl_confirm_btn:
									forceDialog.dismiss();
									setResult(RESULT_OK);
									finish();
									break;
								default:
									break;
							}
						}
					});
					forceDialog.show();
				}else{
					forceDialog = new DialogMsgOpt(this, msg, "确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								case R.id.rl_confirm_btn:
									forceDialog.dismiss();
									break;
								default:
									break;
							}
						}
					});
					forceDialog.show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the edited text and picture fields into the record and returns it to the caller under
	 * the "medicalRecord" extra.
	 */
	private void gotoFinishPage() {
		medicalRecord.setDiagnosis(diagnosis);
		medicalRecord.setChiefComplain(chief);
		medicalRecord.setTreatment(treatment);
        medicalRecord.setPic1(pic1);
        medicalRecord.setPic2(pic2);
        medicalRecord.setPic3(pic3);
        Intent intent=new Intent();
        intent.putExtra("medicalRecord",medicalRecord);
        setResult(RESULT_OK,intent);
		finish();
	}
	
	/**
	 * Handles the grid's delete message. The path to remove travels in the data bundle under
	 * "delPic".
	 */
	private void deletePicProcess(Message msg) {
		String delPicPath=msg.getData().getString("delPic");
		if(delPicPath!=null&&!delPicPath.equals(""))
			delPic(delPicPath);
	}

	/**
	 * Every picture reports through this message, whether its upload succeeded or not. arg1 is the
	 * grid position, and picN changes only when a non-blank URL came back.
	 */
	private void uploadPictureSuccess(Message msg) {
        resultNumber++;
        String urlStr=(String) msg.obj;
        urls[msg.arg1]=urlStr;
        if(!UtilString.isBlank(urlStr)) {
            if (msg.arg1 == 0)
                pic1 = urlStr;
            else if (msg.arg1 == 1)
                pic2 = urlStr;
            else if (msg.arg1 == 2)
                pic3 = urlStr;
        }
        // With two pictures, upLoadThreadCount is 2: the first message brings resultNumber to 1
        // and the second to 2, which triggers a single submit.
        if (resultNumber>=upLoadThreadCount)//所有图片都已返回结果
            updateMedicalRecord();
	}

	/**
	 * Reads the on-screen text rather than the cached fields, so unsaved typing in the edit texts
	 * is what gets sent.
	 */
	private void updateMedicalRecord() {
	    diagnosis=diagnosisTV.getText().toString();
	    if("请选择诊断".equals(diagnosis))
	        diagnosis="";
		chief=chiefTV.getText().toString();
		treatment=treatmentTV.getText().toString();
        // The outcome arrives as HANDLER_PIC_PRECHECK_SUCCESS or HANDLER_UPLOAD_PIC_TIMEOUT.
        new UploadPrescriptionThread().start();
    }

	/**
	 * Re-enables the save button that gotoSubmit disabled, so the user can retry.
	 */
	private void submitPicturePreFailure(String msgStr) {
		if(dialog_load!=null){
			dialog_load.dismiss();
		}
		saveTV.setEnabled(true);
		Toast.makeText(this, msgStr, Toast.LENGTH_SHORT).show();
	}

	private void showUploadedDialog(String msgStr) {
		if(dialog_load!=null){
			dialog_load.dismiss();
		}
		// Both buttons behave the same: when again is set they reset the page for another entry,
		// otherwise they close it with RESULT_OK.
		uploadedDialog=new DialogSelect(context, msgStr, "", null, null, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        uploadedDialog.dismiss();
                        if(again)
                            refreshView();
                        else{
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                    case R.id.rl_confirm:
                        uploadedDialog.dismiss();
                        if(again)
                            refreshView();
                        else{
                            setResult(RESULT_OK);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        uploadedDialog.show();
    }

    private void refreshView() {
		saveTV.setEnabled(true);
		resetUploadPicPaths();
	}
    
    /**
     * Leaves the list as ["add", "", ""]. resetPath drops the empty entries on the next pick.
     */
    private void resetUploadPicPaths() {
        uploadPicPaths.clear();
        uploadPicPaths.add("add");
        uploadPicPaths.add("");
        uploadPicPaths.add("");
        uploadAdapter.notifyDataSetChanged();
	}
    
    /**
     * Returns the file path in the DATA column of the first row that the content resolver gives
     * for the URI.
     */
    protected static String getAbsoluteImagePath(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    /**
     * Builds an android.resource string for the demo drawable. click passes it to
     * PicturePreviewActivity as both url and smallPath.
     */
    private String getIdentify() {
        String stringPath = "android.resource://" + getResources().getResourcePackageName(R.drawable.prescription_demo)
                + "/"+getResources().getResourceTypeName(R.drawable.prescription_demo)
				+"/"+getResources().getResourceEntryName(R.drawable.prescription_demo);
        File temp=new File(stringPath);
        return temp.getAbsolutePath();
    }
    
    /**删除病历*/
    private void gotoDeleteRecord() {
		// Only the confirm button starts deletion: it shows the loading dialog and runs
		// submitDelRecordThread. Cancel just closes the dialog.
		existDialog=new DialogSelect(context, "确定删除病历记录吗？", "", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						showLoadingDialog("处理中");
						new submitDelRecordThread().start();
						break;
					default:
						break;
				}
			}
		});
		existDialog.show();
    }
    
    public void click(View v) {
    	// Child activities are started with the launching intent itself, so its extras, such as
    	// medicalRecord and patientAccountNo, travel along with the added ones.
    	Intent intent = getIntent();
    	switch (v.getId()) {
	    	case R.id.account_rl:
				// A patient can be chosen only while creating. The local list is reloaded each
				// time before the selector opens.
				if(newRecord){
					loadActualPatientsFromLocal();
					showActualPatientSelect();
				}
	    		break;
	    	case R.id.ll_view_demo:
	    		Intent intent2=new Intent(this, PicturePreviewActivity.class);
	    		intent2.putExtra("url", getIdentify());
	    		intent2.putExtra("smallPath", getIdentify());
	    		intent2.putExtra("isDemo", "Y");
	    		startActivity(intent2);
	    		break;
	    	case R.id.rl_chief://主诉
	    		intent.setClass(this, AccountUpdateActivity.class);
	            intent.putExtra("editField", "chief");
				// Request code 3 comes back to onActivityResult, which stores the new chief
				// complaint. Content equal to "待完善" is sent as empty original text.
				if(this.chief.equals("待完善"))
					intent.putExtra("oriContent", "");
				else
					intent.putExtra("oriContent",this.chief!=null?this.chief:"");
	            intent.putExtra("submitUpdate", false);
	            startActivityForResult(intent, 3);
	    		break;
	    	case R.id.rl_diagnosis://诊断
	    	        intent.setClass(this, DoctorDiagnosisActivity.class);
	    	        // Request code 15 returns the chosen diagnosis under "selectedDisgnosis".
	    	        startActivityForResult(intent, 15);
	    		break;
	    	case R.id.rl_treatment://治疗方法
                intent.setClass(this, AccountUpdateActivity.class);
                intent.putExtra("editField", "treatment");
    			if(this.chief.equals("待完善"))
    				intent.putExtra("oriContent", "");
    			else
    				intent.putExtra("oriContent",this.treatment!=null?this.treatment:"");
                intent.putExtra("submitUpdate", false);
                // Request code 4 comes back to onActivityResult, which stores the new treatment.
                startActivityForResult(intent, 4);
	    		break;
	    	case R.id.save_tv://完成
				// A new record cannot be saved until a patient has been picked, which sets
				// actualPatientId in onActivityResult under code 14.
				if(newRecord&&actualPatientId==null){
					forceDialog = new DialogMsgOpt(context, "请选择就诊人", "确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
								case R.id.rl_confirm_btn:
									forceDialog.dismiss();
									break;
								default:
									break;
							}
						}
					});
					forceDialog.show();
				    return;
                }
	    		for (String absPath : uploadPicPaths) {
					if(absPath!=null&&!absPath.equals("") 
							&&(!absPath.equals("add"))){
					}
				}
	    		gotoSubmit();
	    		break;
	    	case R.id.toback://退出
				for (String absPath : uploadPicPaths) {
					if(absPath!=null&&!absPath.equals("") 
							&&(!absPath.equals("add"))){
					}
				}
				// Compares the shown text with the record's original values, and a null original
				// never counts as a change. For example, original treatment "A" with field text
				// "AB" gives changeCount 1 and the confirm dialog.
				String currentDiagnosis=diagnosisTV.getText().toString();
				String currentChiefComplaint=chiefTV.getText().toString();
				String currentTreatment=treatmentTV.getText().toString();
				int changeCount=0;
				if(medicalRecord.getDiagnosis()!=null&&!medicalRecord.getDiagnosis().equals(currentDiagnosis)){
					changeCount++;
				}
				if(medicalRecord.getChiefComplain()!=null&&!medicalRecord.getChiefComplain().equals(currentChiefComplaint))
					changeCount++;
				if(medicalRecord.getTreatment()!=null&&!medicalRecord.getTreatment().equals(currentTreatment))
					changeCount++;
				if(changeCount>0){
					showExistDialog();
				}else
					finish();
	    		break;
	    	case R.id.tv_del_record://删除
	    		gotoDeleteRecord();
	    		break;
			default:
				break;
		}
	}
    
	/**
	 * Does nothing without a patient account or with no local patients. Otherwise it sends the
	 * patient names to the bottom selector under request code 14.
	 */
	private void showActualPatientSelect() {
		if(TextUtils.isEmpty(patientAccountNo))
			return;
		if (actualPatientList != null&&actualPatientList.size()>0) {
			ArrayList<String> tempList = new ArrayList<String>();
			for (ActualPatient a : actualPatientList) {
				tempList.add(a.getFullName());
			}
			Intent intent = new Intent();
			intent.putStringArrayListExtra("list", tempList);
			intent.setClass(this, BottomSelectDialogActivity.class);
			startActivityForResult(intent, 14);
		}
	}

	private ArrayList<ActualPatient> actualPatientList;
	private void loadActualPatientsFromLocal() {
		// 转义单引号，避免拼接进查询条件时被注入
		String safeAccountNo = String.valueOf(patientAccountNo).replace("'", "''");
		// Rows are ordered by actualPatientId descending. A null result is replaced by an empty
		// list, so callers can iterate it.
		actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class,  "patientAccountNo='" + safeAccountNo+"'", "actualPatientId desc");
		if(actualPatientList==null){
			actualPatientList=new ArrayList<ActualPatient>();
		}
	}

	/**
	 * Stays null until a patient is picked under code 14. It is sent as the text of
	 * ""+actualPatientId.
	 */
	private Long actualPatientId;
	@ViewInject(id=R.id.doctor_detail_tv_fullname)
	private TextView tvPatientInfo;
	@ViewInject(id=R.id.iv_right_jiantou)
	private ImageView rightTV;
	@ViewInject(id=R.id.account_rl,click="click")
	private RelativeLayout rlPatientInfo;
	private DialogLoading dialog_load;

	private void showExistDialog() {
		// The rl_cancel view discards the edits by finishing the page; rl_confirm only closes the
		// dialog and keeps editing.
		existDialog=new DialogSelect(context, "确定放弃编辑吗？", "", "取消", "确定", new View.OnClickListener() {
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
					default:
						break;
				}
			}
		});
		existDialog.show();
	}
	
	private void gotoSubmit() {
		//检查是否有图片要上传
		upLoadThreadCount = 0;
		urls=new String[]{"","",""};
        for (String absPath : uploadPicPaths) {
            if(absPath!=null&&!absPath.equals("") 
            		&&!absPath.equals("add")){
            	upLoadThreadCount++;
            }
        }
        if(upLoadThreadCount==0){//无图片上传
            if(uploadPicPaths!=null&&uploadPicPaths.size()>0){
                if(uploadPicPaths.size()>0){
                    String absPath=uploadPicPaths.get(0);
                    if(!UtilString.isBlank(absPath)&&!absPath.equals("add"))
                        pic1=absPath;
                }
                if(uploadPicPaths.size()>1){
                    String absPath=uploadPicPaths.get(1);
                    if(!UtilString.isBlank(absPath)&&!absPath.equals("add"))
                        pic2=absPath;
                }
                if(uploadPicPaths.size()>2){
                    String absPath=uploadPicPaths.get(2);
                    if(!UtilString.isBlank(absPath)&&!absPath.equals("add"))
                        pic3=absPath;
                }
            }
            updateMedicalRecord();
        }else{
        	// Save stays disabled until a result arrives; submitPicturePreFailure turns it back
        	// on.
        	saveTV.setEnabled(false);
        	if(dialog_load!=null)
    			dialog_load.show();
	        // count is the list index, placeholders included, so each upload's order matches its
	        // grid slot. For example, [url, "/sd/x.jpg", "add"] gives uploadFile(url, 0) and
	        // uploadFile(path, 1), with upLoadThreadCount 2.
	        int count=0;
	        // Reset before starting, because handler messages from the uploads are handled only
	        // after this method returns to the main loop.
	        resultNumber=0;
	        for (String absPath : uploadPicPaths) {
				if(absPath!=null&&!absPath.equals("") 
						&&(!absPath.equals("add"))){
				    uploadFile(absPath, count);
				}
                count++;
			}
        }
	}

	/**
	 * Posts the server reply in the data bundle under "resultJsonStr". On any exception it sends
	 * an empty message, which deleteRecordSuccess treats as a network error.
	 */
	private class submitDelRecordThread extends Thread{
		@Override
		public void run() {
			try{
				String urlStr="https://m.clinic.example/gateway/delMedicalRecord.action";
				Map<String,String> kvParas=new HashMap<>();
				kvParas.put("fromAccountType","doctor");
				kvParas.put("fromAccountNo", mAccountNo);
				kvParas.put("medicalRecordId", medicalRecord.getRecordId());

				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(urlStr,kvParas);

				Log.e("请求返回",result);

				Message msg=handler.obtainMessage(HANDLER_DEL_RECORD);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
			}catch(Exception e){
				e.printStackTrace();
				handler.sendEmptyMessage(HANDLER_DEL_RECORD);
			}
			super.run();
		}
	}

	/**
	 * A static class holding only a weak reference, so queued messages do not keep a finished
	 * activity alive. Messages that arrive after the activity is collected are dropped.
	 */
	static class MyHandler extends Handler{
		WeakReference<CashShareNewActivity> mActivity;
		MyHandler(CashShareNewActivity activity) {
			mActivity = new WeakReference<>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			CashShareNewActivity theActivity = mActivity.get();
			if(theActivity==null){
				return;
			}
			switch (msg.what) {
				case HANDLER_PIC_PRECHECK_SUCCESS:
					String result=(String) msg.obj;
					// The reply body is not needed; reaching here means the server answered ACK.
					theActivity.gotoFinishPage();
					break;
				case HANDLER_SUBMIT_PRES_FAILD:
					theActivity.submitPicturePreFailure((String) msg.obj);
					break;
				case HANDLER_UPLOAD_PIC_SUCCESS:
					theActivity.uploadPictureSuccess(msg);
					break;
				case HANDLER_UPLOAD_PIC_TIMEOUT:
					theActivity.submitPicturePreFailure("网络异常，请稍后重试");
					break;
				case HANDLER_DEL_BUY_PIC:
					theActivity.deletePicProcess(msg);
					break;
				case HANDLER_DEL_RECORD:
					theActivity.deleteRecordSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 301:
					theActivity.showCameraPermissionByBand("上传图片");
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				// Code 1 returns a picked image path, which is appended to the grid by resetPath.
				if(requestCode==1){
					String selectedImgPath=data.getStringExtra("path");
					if(selectedImgPath!=null&&!selectedImgPath.equals("")){
						resetPath(selectedImgPath);
					}
				}else if(requestCode==27){
					// Code 27 passes the child's result straight back to this page's caller and
					// closes.
					setResult(RESULT_OK,data);
					finish();
				}else if(requestCode==3){
					chief=data.getStringExtra("newContent");
					chiefTV.setText(chief);
				}else if(requestCode==4){
					treatment=data.getStringExtra("newContent");
					treatmentTV.setText(treatment);
				}else if(requestCode==15){
                    diagnosis=data.getStringExtra("selectedDisgnosis");
                    diagnosisTV.setText(diagnosis);
                }else if(requestCode==14){
					String patientFullName=data.getStringExtra("content");
					if(!UtilString.isBlank(patientFullName)){
						if (actualPatientList != null&&actualPatientList.size()>0) {
							for (ActualPatient a : actualPatientList) {
								if(a.getFullName().equals(patientFullName)){
									actualPatientId=a.getActualPatientId();
									String patientInfo=patientFullName;
									if(null!=a.getAge())
										patientInfo+="  "+a.getAge()+"岁";
									tvPatientInfo.setText(patientInfo);
									if(!TextUtils.isEmpty(a.getSex())){
										genderIV.setVisibility(View.VISIBLE);
										if(a.getSex().equals("女"))
											genderIV.setBackground(context.getResources().getDrawable(R.drawable.icon_nv3x));
										else
											genderIV.setBackground(context.getResources().getDrawable(R.drawable.icon_man3x));
									}
									else
										genderIV.setVisibility(View.GONE);
									return;
								}
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Rebuilds the list as the existing real pictures, then the new path, then "add" while fewer
	 * than three remain. For example, [u1, "add"] with p gives [u1, p, "add"], and [u1, u2, "add"]
	 * gives [u1, u2, p].
	 */
	private void resetPath(String imgPath) {
		List<String> tempList=new ArrayList<String>();
		for (String absPath : uploadPicPaths) {
			if(absPath!=null&&!absPath.equals("") 
					&&(!absPath.equals("add")))
				tempList.add(absPath);
		}
		tempList.add(imgPath);
		if(tempList.size()<3)
			tempList.add("add");
		uploadPicPaths.clear();
		uploadPicPaths.addAll(tempList);
		initUploadAdapter();
	}
	
	/**
	 * Removes every entry equal to imgPath, so duplicates go together. The "add" placeholder is
	 * restored when fewer than three pictures remain.
	 */
	private void delPic(String imgPath) {
		List<String> tempList=new ArrayList<String>();
		for (String absPath : uploadPicPaths) {
			if(absPath!=null&&!absPath.equals("") 
					&&(!absPath.equals("add"))
					&& !absPath.equals(imgPath))
				tempList.add(absPath);
		}
		if(tempList.size()<3)
			tempList.add("add");
		uploadPicPaths.clear();
		uploadPicPaths.addAll(tempList);
		initUploadAdapter();
	}
	
	/**
	 * Decodes at half width and height (inSampleSize 2), then center-crops to a square whose side
	 * is the shorter edge. For example, 800x600 becomes 400x300 and then 300x300. Any exception
	 * yields null.
	 */
	public Bitmap createBitmap(String imgPath){  
        try{  
            BitmapFactory.Options opts = new BitmapFactory.Options(); 
            opts.inJustDecodeBounds = true; 
            Bitmap bitimg = BitmapFactory.decodeFile(imgPath,opts);
            int width = opts.outWidth;
            int height = opts.outHeight;
            opts = new BitmapFactory.Options();
            opts.inSampleSize=2;
            opts.inJustDecodeBounds = false; 
             opts.outHeight=0;
            opts.outWidth=0;
            bitimg = BitmapFactory.decodeFile(imgPath,opts);
            //按短边裁剪为正方形缩略图
            if(bitimg.getHeight()==bitimg.getWidth())
                return bitimg;
            else if(bitimg.getHeight()>bitimg.getWidth())
                return ThumbnailUtils.extractThumbnail(bitimg, bitimg.getWidth(), bitimg.getWidth());
            else
                return ThumbnailUtils.extractThumbnail(bitimg, bitimg.getHeight(), bitimg.getHeight());
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return null;  
    }

	public void uploadFile(String filePath,final int order){
		// Remote pictures are not uploaded again. The host is stripped and the relative path is
		// reported at once with the same order, for example host+"/a/b.jpg" becomes "/a/b.jpg".
		if(filePath.indexOf("http")>=0){
			String resultStr=filePath.replaceAll("https://image.clinic.example", "");
			Message msg = handler.obtainMessage(HANDLER_UPLOAD_PIC_SUCCESS);
			msg.arg1=order;
			msg.obj=resultStr;
			msg.sendToTarget();
			return;
		}

		// The text after the last '/' is taken as the name, or the whole path when there is no
		// slash.
		final String fileName=filePath.substring(filePath.lastIndexOf("/")+1);
		Log.e("上传文件名",fileName);

		// The upload runs off the main thread. It always posts exactly one message carrying the
		// same order: with the returned URL on ACK, and without obj otherwise. This keeps the
		// counter in uploadPictureSuccess in step with the number of uploads.
		new Thread(new Runnable() {
			@Override
			public void run() {
                boolean isSuccess=false;
                try {
                    String result=FileUploadUtil.uploadForumPicFile("https://upload.clinic.example/uploadServlet?picType=medicalRecord",  
                            filePath, fileName);
                    
                    String urlStr="";
                    if(result!=null&&!result.equals("")){
                    	Log.e("上传图片返回值",result);
                        JSONObject jo=new JSONObject(result);
                        
                        // Only an ACK reply's "result" value is taken as the stored picture URL.
                        if(jo.getString("errorCode")!=null&&jo.getString("errorCode").equals("ACK")){
                            urlStr=jo.getString("result");
                            if(urlStr!=null){
                            	Message msg = handler.obtainMessage(HANDLER_UPLOAD_PIC_SUCCESS);
                            	msg.arg1=order;
                            	msg.obj=urlStr;
    							msg.sendToTarget();
    							isSuccess=true;
                            }
                        }
                    }else{
						Log.e("上传图片返回值","为空");
					}
					if(!isSuccess){
            			Message msg = handler.obtainMessage(HANDLER_UPLOAD_PIC_SUCCESS);
            			msg.arg1=order;
						msg.sendToTarget();
            		}
                } catch (JSONException e1) {
                	e1.printStackTrace();
					Message msg = handler.obtainMessage(HANDLER_UPLOAD_PIC_SUCCESS);
					msg.arg1=order;
					msg.sendToTarget();
                }
			}
		}).start();
	}
	
	/**
	 * Sends the urls array rather than the pic fields. Any failure or non-ACK reply ends in
	 * HANDLER_UPLOAD_PIC_TIMEOUT and its network-error toast.
	 */
	private class UploadPrescriptionThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String,String> kvParas=new HashMap<>();
				kvParas.put("fromAccountNo", mAccountNo);
				kvParas.put("fromAccountType", "doctor");
                kvParas.put("pic1",urls[0]);
                kvParas.put("pic2", urls[1]);
                kvParas.put("pic3", urls[2]);
                kvParas.put("diagnosis",diagnosis);
                kvParas.put("chiefComplain",chief);
                kvParas.put("treatment",treatment);
				String urlStr="https://m.clinic.example/gateway/updateMedicalRecord.action";
                // New records go to the add endpoint with the doctor, the patient account and the
                // picked patient id. Existing records are identified by their record id.
                if(newRecord){
                    urlStr="https://m.clinic.example/gateway/addMedicalRecord.action";
                    kvParas.put("doctorAccountNo", mAccountNo);
                    kvParas.put("patientAccountNo", patientAccountNo);
                    kvParas.put("actualPatientId", ""+actualPatientId);
                }else{
                    kvParas.put("medicalRecordId", medicalRecord.getRecordId());
                }

				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(urlStr,kvParas);
				
				if(result!=null){
					Log.e("收到上传图片处方返回值",result);
					JSONObject jo = new JSONObject(result);
					if(jo.has("errorCode")&&jo.getString("errorCode")!=null&&jo.getString("errorCode").equals("ACK")){
						handler.sendEmptyMessage(HANDLER_PIC_PRECHECK_SUCCESS);
						return;
					}
				}
			}
			catch (Exception e ) {
				e.printStackTrace();
			}
            handler.sendEmptyMessage(HANDLER_UPLOAD_PIC_TIMEOUT);
			super.run();
		}
	}
	
	/**
	 * Values of msg.what understood by MyHandler. Each must stay distinct and differ from 301,
	 * which MyHandler handles separately.
	 */
	private final static int HANDLER_PIC_PRECHECK_SUCCESS=1;
	private final static int HANDLER_SUBMIT_PRES_FAILD=2;
    private final static int HANDLER_UPLOAD_PIC_SUCCESS=3;
	private final static int HANDLER_UPLOAD_PIC_TIMEOUT=5;
    private final static int HANDLER_DEL_BUY_PIC=6;
    private final static int HANDLER_DEL_RECORD=7;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v!=null&&isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
