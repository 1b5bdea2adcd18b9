/*
 * Shows one medicine-inquiry order to a doctor and lets them agree, reject or chat about it.
 * onCreate reads the order number and login name, then loadInquiryOrder shows a loading dialog and
 * starts a worker thread that posts to the order-detail endpoint, fills this activity's string
 * fields, picture list and drug list, and signals MyHandler with message 2 on success or 3 on
 * failure. On the main thread the handler calls initView, which fills the texts, thumbnails and
 * drug grid from those fields, so they must be complete before message 2 is sent. Bottom-menu taps
 * route through click: agree opens the prescription screen, reject opens an edit screen and this
 * screen closes when that returns RESULT_OK, and chat opens an IM conversation.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DrugSelectedGridAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Patient;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.model.NomalConversation;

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

public class MedicineInquiryDetailActivity extends BaseActivity{
   
	/**
	 * Holds this activity; used for toasts, dialogs and starting screens, including from the IM
	 * callbacks in gotoChat.
	 */
	private Context context;
	
	/**
	 * Local database opened in onCreate; read by getChatVO for chat rows and by the record button
	 * through DBUtil.getPatient.
	 */
	private FinalDb finalDb;
	
	/**
	 * Login name from the "data" preferences, or an empty string if absent; sent as fromAccountNo
	 * and used as the owner filter in getChatVO.
	 */
	private String doctorAccountNo;
	
	/**
	 * Up to five picture URLs from the medical record's pic1 to pic5 keys, in that order; cleared
	 * on each load and passed whole to the preview screen.
	 */
	private ArrayList<String> filePaths=new ArrayList<String>();
	
	
	@ViewInject(id=R.id.tv_patient_name)
    private TextView fullnameTV;
	
	@ViewInject(id=R.id.tv_chiefComplain)
    private TextView chiefComplainTV;
	
	@ViewInject(id=R.id.tv_anamnesis)
    private TextView anamnesisTV;
	
	@ViewInject(id=R.id.tv_medicalHistory)
    private TextView medicalHistoryTV;
	
	@ViewInject(id=R.id.tv_other)
    private TextView otherTV;
	
	@ViewInject(id=R.id.ll_bottom_menu)
    private LinearLayout bottomRL;
	
	/**
	 * click="click" binds taps on this view to the click(View) method, and the same holds for the
	 * other views declared with it.
	 */
	@ViewInject(click="click",id=R.id.tv_record)
    private TextView patientRecordTV;
	
	@ViewInject(click="click",id=R.id.tv_chat_pics)
    private TextView chatPicsTV;
	
	@ViewInject(click="click",id=R.id.rl_chat)
    private RelativeLayout chatTV;
	
	@ViewInject(click="click",id=R.id.rl_agree)
    private RelativeLayout agreeRL;
	
	@ViewInject(click="click",id=R.id.rl_reject)
    private RelativeLayout rejectRL;
	
	@ViewInject(id=R.id.tv_pics)
    private TextView picsTV;
	
	@ViewInject(id=R.id.rl_pic)
	private LinearLayout picsRL;
	
	
	@ViewInject(id=R.id.gv_drugs)
    private GridView drugsGV;
	
	@ViewInject(click="click",id=R.id.toback)
	private ImageView backIV;
	
	@ViewInject(id=R.id.rl_status)
	private RelativeLayout statusRL;
	
	@ViewInject(id=R.id.tv_status)
	private TextView statusTV;
	
	
	
	private String medicalRecordId;
	/**
	 * Starts as the intent extra, then is overwritten by the order response's patientAccountNo.
	 */
	private String patientAccountNo;
	
	private String fullname;
	private String sex;
	private String age;
	private String ageInfo;
	private String mobile;
	private String marriage;
	
	private String chiefComplain;
	private String anamnesis;
	private String medicalHistory;
	/**
	 * Three parts joined by "、": liver function, renal function, pregnancy, in that order.
	 */
	private String funcStatus;
	/**
	 * Starts as the intent extra and is replaced by the medical record's diagnosis when that key
	 * is present.
	 */
	private String diagnosis;
	
	/**
	 * Order status from the server; initView shows the action menu for "prepay" and a status label
	 * for "cancel" or "consume".
	 */
	private String status;
	
	
	/**
	 * Set to "ZCY" in onCreate, so initGridView uses one column for the shown flow.
	 */
	private String drugType;
	private ArrayList<Drug> drugList=null;
	
    /**
     * Moves results from worker threads onto the main thread, where views may be touched.
     */
    private MyHandler handler;
    
	
	private String orderNo;
	
	private Intent intent;
	
	private DrugSelectedGridAdapter drugSelectedAdapter;
	
	private DialogMsgOpt forceDialog;
	
	/**
	 * Raw JSON array string of drugs from the order; parseDrugList turns it into drugList.
	 */
	private String drugJson;
	
	private DialogSelect existDialog;
	
    
    private SharedPreferences sharedata;
    
    
   
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
	     context=this;
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_medicine_inquiry_detail);
	    
	    handler=new MyHandler(this);
	    sharedata=context.getSharedPreferences("data", MODE_PRIVATE);
	    doctorAccountNo=sharedata.getString("loginname", "");
	    // Opens the app's local database at version 4; the listener handles schema upgrades.
	    finalDb=FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db",true,4,new FinalDbUpdateListener());
	   
	    intent=getIntent();
	    medicalRecordId=intent.getStringExtra("medicalRecordId");
	    orderNo=intent.getStringExtra("orderNo");
	    patientAccountNo=intent.getStringExtra("patientAccountNo");
	    diagnosis=intent.getStringExtra("diagnosis");
	   
	    drugType="ZCY";
	    // The list must exist before loadInquiryOrder, because parseDrugList clears it from the
	    // worker thread.
	    if(drugList==null){
	    	drugList=new ArrayList<Drug>();
	    }
	    
	    loadInquiryOrder();
	
   }
	 
	
	/**
	 * Fetches the order detail off the main thread; it writes every field initView reads and then
	 * sends message 2, or sends message 3 on null response, non-ACK code or any exception.
	 */
	private class loadInquiryOrderThread extends Thread {
	    	
	    		
			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("fromAccountNo", doctorAccountNo);
					params.put("orderNo", orderNo);
						
					// synPost blocks until the server answers; despite its name, the variable
					// holds the response body.
					String url = WebRequestUtils.getInstance(getApplicationContext()).synPost(
							"https://api.clinic.example/gateway/getOrderDetail.action", params);
						
							if(url!=null){
								Log.e("收到明细列表", url);
								JSONObject obj = new JSONObject(url);
								String errorCode = obj.getString("errorCode");									
								if(errorCode!=null&&errorCode.equals("ACK")){
									
									
									JSONObject orderJson=obj.getJSONObject("order");
									
									// getString throws JSONException for a missing key, so any
									// absent required field ends in message 3 instead of a partial
									// screen.
									patientAccountNo=orderJson.getString("patientAccountNo");
									fullname=orderJson.getString("fullName");
									sex=orderJson.getString("sex");
									age=orderJson.getString("age");
									marriage=orderJson.getString("marriage");
									status=orderJson.getString("status");
									
									// Optional; stays null when absent, and initView then leaves
									// it out of the name line.
									if(orderJson.has("ageInfo")){
										ageInfo=orderJson.getString("ageInfo");
									}
									
									if(orderJson.has("drugJson")){
										drugJson=orderJson.getString("drugJson");
										// Runs on this worker thread and mutates drugList before
										// message 2, so the adapter built in initGridView sees the
										// finished list.
										parseDrugList();
									}
									
									
									JSONObject medicalRecordJson=orderJson.getJSONObject("medicalRecord");
									chiefComplain=medicalRecordJson.getString("chiefComplain");
									if(medicalRecordJson.has("diagnosis")){
										diagnosis=medicalRecordJson.getString("diagnosis");
									}
									filePaths.clear();
									// Each picN key must exist or the load fails, but blank values
									// are skipped; for example pic1 and pic3 set with the rest
									// blank gives two paths.
									if(!UtilString.isBlank(medicalRecordJson.getString("pic1"))){
										filePaths.add(medicalRecordJson.getString("pic1"));
									}
									if(!UtilString.isBlank(medicalRecordJson.getString("pic2"))){
										filePaths.add(medicalRecordJson.getString("pic2"));
									}
									if(!UtilString.isBlank(medicalRecordJson.getString("pic3"))){
										filePaths.add(medicalRecordJson.getString("pic3"));
									}
									if(!UtilString.isBlank(medicalRecordJson.getString("pic4"))){
										filePaths.add(medicalRecordJson.getString("pic4"));
									}
									if(!UtilString.isBlank(medicalRecordJson.getString("pic5"))){
										filePaths.add(medicalRecordJson.getString("pic5"));
									}
									
									JSONObject patientJson=orderJson.getJSONObject("actualPatient");
									anamnesis=patientJson.getString("anamnesis");
									medicalHistory=patientJson.getString("medicalHistory");
									
									// Example: liverFunction 1, renalFunction absent, inPregnancy
									// 0 gives "异常、无、无"; a missing key counts the same as 0.
									funcStatus="";
									if(patientJson.has("liverFunction")){
										if(patientJson.getInt("liverFunction")==1){
											funcStatus="异常";
										}else{
											funcStatus="无";
										}
									}else{
										funcStatus="无";
									}
									
									if(patientJson.has("renalFunction")){
										if(patientJson.getInt("renalFunction")==1){
											funcStatus+="、异常";
										}else{
											funcStatus+="、无";
										}
									}else{
										funcStatus+="、无";
									}
									if(patientJson.has("inPregnancy")){
										if(patientJson.getInt("inPregnancy")==1){
											funcStatus+="、备孕中";
										}else{
											funcStatus+="、无";
										}
									}else{
										funcStatus+="、无";
									}
									
									handler.sendEmptyMessage(2);
									
									// Returning here skips the failure message sent after the try
									// block.
									return;								
									
								
								}
							}
	
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				
				handler.sendEmptyMessage(3);
				super.run();				
		}
    	
    }	
	
	
	/**
	 * Posts the doctor's rejection of this order and hands the raw response to the handler as
	 * message 4 for afterRejectSuccess; an exception sends message 3, which shows the load-failure
	 * toast.
	 */
	private class submitRejectThread extends Thread {
		
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", doctorAccountNo);
				params.put("orderNo", orderNo);
				
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://api.clinic.example/gateway/doctorRejectMedicineInquiry.action", params);
				Log.e("请求返回", result);
				Message msg = handler.obtainMessage(4);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
				return;
			}
		}
	}
	 
	 
	 /**
	  * Rebuilds drugList from drugJson, so a reload replaces entries instead of adding to them.
	  * drugName, drugId, spec and qty are required; if one is missing the catch stops parsing and
	  * keeps only the drugs read before it. Usage and dosage are always blank, and unitPrice and
	  * specialUsage keep Drug's defaults when absent.
	  */
	 private void parseDrugList(){
		 try {
			drugList.clear();
			 JSONArray drugInfoObjs=new JSONArray(drugJson);
				if (drugInfoObjs.length() > 0) {

					for (int i = 0; i < drugInfoObjs.length(); i++) {
  						JSONObject drugInfoJSONObject = drugInfoObjs
							.getJSONObject(i);
						
						Drug drugInfo = new Drug();			
						drugInfo.setDrugName(drugInfoJSONObject.getString("drugName"));
						drugInfo.setDrugId(drugInfoJSONObject.getString("drugId"));
						drugInfo.setSpec(drugInfoJSONObject.getString("spec"));
						if(drugInfoJSONObject.has("manufacturer")){
							drugInfo.setSupplier(drugInfoJSONObject.getString("manufacturer"));
						}else{
							drugInfo.setSupplier("");
						}						
						drugInfo.setUsage("");
						drugInfo.setDosage("");
						if(drugInfoJSONObject.has("unit")){
							drugInfo.setUnit(drugInfoJSONObject.getString("unit"));
						}else{
							drugInfo.setUnit("");
						}
						
						drugInfo.setQty(drugInfoJSONObject.getInt("qty"));	
						if(drugInfoJSONObject.has("unitPrice")){
							drugInfo.setUnitPrice(drugInfoJSONObject.getDouble("unitPrice"));
						}	
						
						if(drugInfoJSONObject.has("specialUsage")){
							drugInfo.setSpecialUsage(drugInfoJSONObject.getString("specialUsage"));
						}
						drugList.add(drugInfo);
						
					}
				}
				
		} catch (JSONException e) {
			e.printStackTrace();
		}
	 }
	 
	
	
	/**
	 * Static with a weak reference so queued messages do not keep a finished activity alive;
	 * messages arriving after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		
    	WeakReference<MedicineInquiryDetailActivity> mActivity;
    	
    	MyHandler(MedicineInquiryDetailActivity activity) {
    		
    		mActivity = new WeakReference<MedicineInquiryDetailActivity>(activity);
    	}

    	@Override
    	public void handleMessage(Message msg) {
    		MedicineInquiryDetailActivity theActivity= mActivity.get();
    		if(theActivity==null)
                return;
    		
    		
    		if (theActivity != null) {
				// Every message hides the loading dialog, including picture taps where none is
				// showing.
				theActivity.hideLoadingDialog();
			}
    		
    		// Codes: 2 order loaded, 3 failure, 4 reject response, 5 open a picture; the handler
    		// is also passed to the drug adapter.
    		switch(msg.what){
    		
    		  case 2:  
    			        theActivity.initView();
    		        break;
    		        
    		  case 3:
    			    theActivity.loadError();
    		  	   break;
    		  	   
    		  case 4:
    			  theActivity.afterRejectSuccess(msg.getData().getString("resultJsonStr"));
    			  break;  
    			  
    		  case 5://查看图片大图
						theActivity.gotoViewPic(msg.getData().getString("picPath"));
						break;
    			  	
    			
    		}
    			
    	}
    }
	
	
	/**
	 * Sizes the GridView to its content by adding the height of the first item in each row.
	 * Example: 5 drugs in 2 columns visits items 0, 2 and 4, giving three rows. Before KitKat it
	 * adds fixed heights per row instead of measuring: 50 for two-column types and 425 otherwise.
	 */
	private void initGridView(){
		drugSelectedAdapter=new DrugSelectedGridAdapter(this, drugList, drugType, true, true, 0,handler);
		drugsGV.setAdapter(drugSelectedAdapter);
		int column=1;
		if(drugType.equals("ZY")||drugType.equals("KLJ")){
			column=2;
		}
		drugsGV.setNumColumns(column);
		int totalHeight=0;
		for(int i=0;i<drugSelectedAdapter.getCount();i=i+column){
			if(  Build.VERSION.SDK_INT  >= Build.VERSION_CODES.KITKAT  ){ 
				View listItem=drugSelectedAdapter.getView(i, null, drugsGV);			
				if(listItem!=null){
					listItem.measure(0, 0);
					totalHeight+=listItem.getMeasuredHeight();
				}
			}else{
				if(drugType.equals("ZY")||drugType.equals("KLJ")){
					totalHeight+=50;
				}else{
					totalHeight+=425;
				}
			}
		}

		ViewGroup.LayoutParams lp = drugsGV.getLayoutParams();
		lp.height = totalHeight;
		// The cast requires the parent layout to supply MarginLayoutParams; margins are 10 pixels
		// on each side.
		ViewGroup.MarginLayoutParams mlp= (ViewGroup.MarginLayoutParams)lp;
		mlp.setMargins(10, 10, 10, 10);	
		drugsGV.setLayoutParams(lp);
	}
	
	
	/**
	 * Must run only after message 2, because it calls status.equals and status is set only by a
	 * successful load.
	 */
	private void initView() {
		   
		    hideLoadingDialog();
		
		    // Built from the optional parts that are non-empty, each with a leading space; with
		    // sex and marriage set and no ageInfo the name line is fullname, space, sex, space,
		    // marriage.
		    String displayInfo="";
			
			
			if(!TextUtils.isEmpty(sex)){
				displayInfo+=" "+sex;
			}
			if(!TextUtils.isEmpty(ageInfo)){
				displayInfo+=" "+ageInfo;
			}
			
			if(!TextUtils.isEmpty(marriage)){
				displayInfo+=" "+marriage;
			}
			
			if(TextUtils.isEmpty(anamnesis)){
				anamnesis="无";
			}
			
			if(TextUtils.isEmpty(medicalHistory)){
				medicalHistory="无";
			}
			
			if(TextUtils.isEmpty(chiefComplain)){
				chiefComplain="无";
			}
						
			fullnameTV.setText(fullname+displayInfo);
		   
		    anamnesisTV.setText(anamnesis);
		    
		    medicalHistoryTV.setText(medicalHistory);
		   
		    chiefComplainTV.setText(chiefComplain);
		    
		    otherTV.setText(funcStatus!=null?funcStatus:"无");
		    	
		    // Any other status leaves both bottomRL and statusRL as the layout defines them.
		    if(status.equals("prepay")){
		    	bottomRL.setVisibility(View.VISIBLE);	
		    	statusRL.setVisibility(View.GONE);
		    }else{
		    	if(status.equals("cancel")){
		    		bottomRL.setVisibility(View.GONE);				    		
		    		statusRL.setVisibility(View.VISIBLE);
		    		statusTV.setText("已拒绝开药");
		    	}
		    	if(status.equals("consume")){
		    		bottomRL.setVisibility(View.GONE);				    		
		    		statusRL.setVisibility(View.VISIBLE);
		    		statusTV.setText("已开药");
		    	}
		    }
		    
		    // Cleared first so a second initView does not duplicate thumbnails.
		    picsRL.removeAllViews();
		    if(filePaths!=null&&filePaths.size()>0){
				for(String filePath:filePaths){
					ImageView imageView=ScreenUtil.createImageView(context, filePath);
					// The tag carries the path, so the click listener can read which picture was
					// tapped without capturing the loop variable.
					imageView.setTag(filePath);
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Message msg = handler.obtainMessage(5);
							msg.getData().putString("picPath", v.getTag().toString());
							handler.sendMessage(msg);
						}
					});
					picsRL.addView(imageView);  

				}
				picsRL.setVisibility(View.VISIBLE);
		   	    picsTV.setVisibility(View.GONE);
			}else{
				picsRL.setVisibility(View.GONE);
			    picsTV.setVisibility(View.VISIBLE);			 
			}
			
		    initGridView();
			
			// Applied after the status branch, so assistants never see agree and reject even for a
			// "prepay" order.
			if(isAssistant()){
				bottomRL.setVisibility(View.GONE);
			}
		    
		    initBigFontViews();
			displayBigFont(true);
	 }


	/**
	 * Registers each text view with a pair of font sizes for the big-font display in BaseActivity;
	 * the list is cleared first so calling it again does not register views twice.
	 */
	private void initBigFontViews(){
		viewVOList.clear();		
		genViewVO(R.id.tv_patient_name, 18, 16);
		genViewVO(R.id.tv_chiefComplain,16,14);
		genViewVO(R.id.tv_anamnesis,16,14);
		genViewVO(R.id.tv_medicalHistory,16,14);
		genViewVO(R.id.tv_other,16,14);
		genViewVO(R.id.tv_pics,16,14);
	}
	 
	
	 private void loadError(){
	    	hideLoadingDialog();		    	
	    	Toast.makeText(context,"获取数据失败",Toast.LENGTH_SHORT).show();
	    }
	    
	 
	 /**
	  * The preview gets the full list plus the tapped path, so it can open on that picture and
	  * page through the rest.
	  */
	 private void gotoViewPic(String picPath){
		 Intent intent=new Intent(context,PictureMultiPreviewActivity.class);
		 intent.putStringArrayListExtra("imgUrls", filePaths);
		 intent.putExtra("currentUrl", picPath);
		 intent.putExtra("cacheFolder", "inquirySheet");
		 context.startActivity(intent);
	 }
	
	/**
	 * Shows the server message in a dialog. With errorCode "ACK", confirming also closes this
	 * screen; with any other code it only dismisses. A blank response or one without errorCode
	 * shows nothing, and a missing "message" key is swallowed by the catch.
	 */
	private void afterRejectSuccess(String resultJsonStr){
		
		if(UtilString.isBlank(resultJsonStr)){
			return;
		}
		
		try {
			JSONObject obj=new JSONObject(resultJsonStr);
			if(obj.has("errorCode")){
				String errorCode=obj.getString("errorCode");
				String msg=obj.getString("message");
				if("ACK".equals(errorCode)){
					forceDialog=new DialogMsgOpt(context,msg,"确定",new View.OnClickListener() {
							
						@Override
						public void onClick(View v) {				
							if(v.getId()==R.id.rl_confirm_btn){
								forceDialog.dismiss();
								finish();
								
							 }
						}
							
					 });
					forceDialog.show();	
					return;
				}
			
				
				forceDialog=new DialogMsgOpt(context,msg,"确定",new View.OnClickListener() {
						
					@Override
					public void onClick(View v) {				
						if(v.getId()==R.id.rl_confirm_btn){
							forceDialog.dismiss();								
						}
					}
						
				 });
				forceDialog.show();	
				
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	 public void click(View v) {
	    	switch(v.getId()){
	    	case R.id.toback:
	    		finish();
	        break;
	       
	        case R.id.tv_record:
	    		// Reads the patient from the local database; the record screen receives the
	    		// account number as both patientAccountNo and userId.
	    		Patient patient=DBUtil.getPatient(finalDb, patientAccountNo);
				Intent record=new Intent();
				record.putExtra("doctorAccountNo", doctorAccountNo);
				record.putExtra("patientAccountNo", patient.getAccountNo());
				record.putExtra("userId",patient.getAccountNo());
				record.putExtra("guest", patient.getGuest()+"");
				record.putExtra("isShow", false);
				record.setClass(context, PatientRecordActivity.class);
				startActivity(record);
	    		
	    	break;
	    	
	        case R.id.tv_chat_pics:	    		
	    		Intent toHistoryPics=new Intent();
	    		toHistoryPics.setClass(context, DoctorPatientPicturesActivity.class);
	    		toHistoryPics.putExtra("patientAccountNo", patientAccountNo);
	    		context.startActivity(toHistoryPics);
	    		break;
	    	
	    	
	    	case R.id.rl_chat:
	    		
				gotoChat();
				
	    		break;
	    		
	    	case R.id.rl_agree://同意开药	
	    		
	    		gotoAgree();
	    		
	    		break;
	    		
	    	case R.id.rl_reject://拒绝开药	    	
	    		
	    		gotoReject();
	    		
	    		break;
	    	
	    	default:
	        break;
	    	}
	    	
	 }
    
	
	/**
	 * Prefers a group conversation found in the local chat table ("group_" plus its groupNo);
	 * otherwise non-assistant doctors open the one-to-one conversation "c2c_" plus the patient
	 * account. An assistant with no group row gets no screen.
	 */
	private void gotoChat(){		
		
		String to=patientAccountNo;
		String selfAccountNo=doctorAccountNo;
		
		// The doctor's account is passed both as the other party and as the owner filter.
		ChatVO chatVO=getChatVO(to,selfAccountNo,selfAccountNo);
		String groupNo="";
		if(chatVO!=null){
			groupNo=chatVO.getGroupNo();
		}		
		
		if(UtilString.isNotBlank(groupNo)){			
			
			String conversationId= "group_"+groupNo;
			
			V2TIMManager.getConversationManager().getConversation(conversationId,
			new V2TIMValueCallback<V2TIMConversation>() {
					@Override
					public void onSuccess(V2TIMConversation conversation) {
							Log.i("imsdk", "success");
							NomalConversation nConversation = new NomalConversation(conversation);
							nConversation.navToDetail(context);
					}
					
					@Override
					public void onError(int code, String desc) {
							Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
					}
			});
			
			return;
		}
		
		if(!isAssistant()){
			String conversationId= "c2c_"+patientAccountNo;
			
			V2TIMManager.getConversationManager().getConversation(conversationId,
			new V2TIMValueCallback<V2TIMConversation>() {
					@Override
					public void onSuccess(V2TIMConversation conversation) {
							Log.i("imsdk", "success");
							NomalConversation nConversation = new NomalConversation(conversation);
							nConversation.navToDetail(context);
					}
					
					@Override
					public void onError(int code, String desc) {
							Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
					}
			});
		}
	
	}
	
	/**
	 * Returns the first local chat row owned by doctorAccountNo whose groupNo equals from, or
	 * whose from and to accounts match the pair in either direction; null when nothing matches.
	 */
	private ChatVO getChatVO(String from,String to,String doctorAccountNo){
		   from=sqlEscape(from);
		   to=sqlEscape(to);
		   doctorAccountNo=sqlEscape(doctorAccountNo);
		   List<ChatVO> eiListTimes=finalDb.findAllByWhere(ChatVO.class, "accountNo='"+doctorAccountNo+"' and ( groupNo='"+from+"' or ( fromAccountNo ='"+from+"' and toAccountNo='"+to+"') or (fromAccountNo ='"+to+"' and toAccountNo='"+from+"') )");
		    	
			if(eiListTimes!=null && eiListTimes.size()>0){
				return eiListTimes.get(0);				
			}	
		  	
		  return null;	
			
	}
	
	// doubles single quotes so a value stays inside its SQL string literal
	private static String sqlEscape(String value){
		return value==null?null:value.replace("'", "''");
	}
	
	
	/**
	 * Sends the order's patient data and parsed drugs to the prescription screen with request code
	 * 50; onActivityResult only acts on code 4, so this screen stays open when that one returns.
	 */
	private void gotoAgree(){
		Intent intent = new Intent();
		intent.putExtra("drugType",drugType);		
		
    	intent.putExtra("processingWay", -1);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("fullname", fullname);			
	    intent.putExtra("mobile", mobile);
		intent.putExtra("sex", sex);
		intent.putExtra("age", age);
		intent.putExtra("isNew", true);
		intent.putExtra("addCommon", false);
		intent.putExtra("selectDrugFrist", true);
		intent.putExtra("drugList", drugList);
		intent.putExtra("relatedOrderNo", orderNo);
		intent.putExtra("diagnosis", diagnosis==null?"":diagnosis);
		intent.setClass(this, PrescriptionAddActivity.class);
		startActivityForResult(intent, 50);
	}
	
	
	
	/**
	 * Opens the edit screen for a rejection note tied to this order number; request code 4 makes
	 * onActivityResult close this screen when that screen returns RESULT_OK.
	 */
	private void gotoReject(){		
		Intent intent=new Intent();	
		intent.putExtra("number", false);
		intent.putExtra("title", "拒绝开药申请");		
		intent.putExtra("isWide",true);
		intent.putExtra("opt", "rejectMedicine");
		intent.putExtra("optId", orderNo);
		intent.setClass(this, EditActivity.class);
		startActivityForResult(intent, 4);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {			
		
		if(resultCode==RESULT_OK){
			switch (requestCode) {
			case 4:				
				finish();							
				break;
			default:
				break;
			}			
		}
		
		
	}
	
	
	/**
	 * Without an order number nothing is loaded: a toast appears and the screen keeps its empty
	 * layout.
	 */
	private void loadInquiryOrder() {
    	
    	if(Util.isEmpty(orderNo)){
    		Toast.makeText(context,"开药问诊单不存在",Toast.LENGTH_SHORT).show();		    		
    		return;
    	}
    	
    	showLoadingDialog();
    	new loadInquiryOrderThread().start();	   		    
	  		   
	}
	
	
	@Override
	protected void onDestroy() {
		// Dialogs still showing are dismissed before the activity's window goes away.
		if(existDialog!=null){
			existDialog.dismiss();
		}
        if(forceDialog!=null){
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

}
