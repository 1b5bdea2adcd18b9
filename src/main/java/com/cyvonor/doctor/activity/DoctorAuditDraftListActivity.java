/*
 * Shows a doctor's prescription drafts fetched from a gateway, and lets the doctor open or delete
 * one. Each network call runs on its own background thread and sends its result as a Message to a
 * Handler on the main thread. The list loads on create and again on every resume, and the list
 * response refills the shared `lists` that the adapter displays. Tapping an "audit" draft fetches
 * its detail and opens a preview built from a parsed Prescription; tapping any other draft opens
 * the editor with values read from its stored prescription JSON. `draftId` is shared state: the
 * tap or context-menu handler sets it before starting a thread, and the thread and the result
 * handler read it later.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.PreDraftAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.PreDraftVO;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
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

public class DoctorAuditDraftListActivity extends BaseActivity{

	private Context context;
	private FinalDb finalDb;
	private MyHandler handler;
	private SharedPreferences sharedata;

	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.lv_patient)
	private ListView listView;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;

	private PreDraftAdapter preDraftAdapter = null;
	private List<PreDraftVO> lists;
	private DialogSelect existDialog;
	
	private String doctorAccountNo = "";
	private String patientAccountNo = "";
	/**
	 * Id of the draft the latest tap or menu action targeted; worker threads read it when they
	 * run, and a successful delete resets it to "".
	 */
	private String draftId;
	private String groupNo = "";//组编号
	/**
	 * Reused buffer that parseDrugFromJson clears and refills for each opened draft; toPreviewPage
	 * then hands this same list to the Prescription.
	 */
	List<Drug> drugList = new ArrayList<Drug>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_audit_draft);

		context = this;
		handler = new MyHandler(this);
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data",Context.MODE_PRIVATE);
		// Falls back to an empty string if no login name is stored; it is sent as fromAccountNo in
		// all three requests.
		doctorAccountNo = sharedata.getString("loginname", "");
		lists = new ArrayList<PreDraftVO>();
		initView();
		loadDraftList();
	}

	@Override
	protected void onResume() {
		// Also runs on the first resume right after onCreate, so a first start sends two list
		// requests; later resumes refresh the list after returning from the editor or preview.
		loadDraftList();
		super.onResume();
	}

	private void loadDraftList() {
		new GetAuditDraftThread().start();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:// 返回
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * On ACK, keeps every entry whose id differs from draftId, so ids [a,b,c] with draftId b leave
	 * [a,c]; with a null draftId nothing is removed. Both errorCode and errorMsg must be present,
	 * otherwise the JSONException is caught and the list stays unchanged.
	 */
	private void afterDelDraft(String jsonStr) {
		try {
			Log.e("全科用药===", jsonStr);
			JSONObject jsnObj = new JSONObject(jsonStr);
			String errorCode = jsnObj.getString("errorCode");
			String errorMsg = jsnObj.getString("errorMsg");
			if ("ACK".equals(errorCode)) {
				List<PreDraftVO> tempLists = new ArrayList<PreDraftVO>();
				for (PreDraftVO preDraftVO : lists) {
					if (draftId == null || !draftId.equals(preDraftVO.getDraftId())) {
						tempLists.add(preDraftVO);
					}
				}
				// The list is refilled in place because the adapter holds this same instance.
				lists.clear();
				lists.addAll(tempLists);
				preDraftAdapter.notifyDataSetChanged();
				draftId = "";
			
			} else {
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//处理服务器传来的信封json,并跳转到处方详情
	private void afterGetDraft(String jsonStr) {
		try {
			Log.e("全科用药===", jsonStr);
			JSONObject jsnObj = new JSONObject(jsonStr);
			String errorCode = jsnObj.getString("errorCode");
			// Only an ACK response continues; draftId is then overwritten with the id the server
			// returned.
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				draftId = jsnObj.getString("draftId");
				if(UtilString.isNotBlank(draftId)){
					// A missing draftJson throws and is caught, so no preview opens.
					JSONObject draftJsonObj = jsnObj.getJSONObject("draftJson");
					toPreviewPage(draftJsonObj);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	private void initView() {
		registerForContextMenu(listView);
		// The adapter gets the same list instance and the handler, so changes to lists show after
		// notifyDataSetChanged.
		preDraftAdapter = new PreDraftAdapter(this, lists, false,handler);
		listView.setAdapter(preDraftAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
				try {
					PreDraftVO preDraftVO = lists.get(position);
					
					// A null status throws here; the catch below swallows it, so nothing opens.
					if(preDraftVO.getStatus().equals("audit")){ //如果处方草稿处于审核中
						draftId = preDraftVO.getDraftId();
						new GetDraftDetailThread().start();
					}else{
						JSONObject prescription = preDraftVO.getPrescription();
						Intent intent  = new Intent();
						// drugType and patientAccountNo are read as strings and processingWay as
						// an int from the draft's prescription JSON.
						intent.putExtra("drugType", JsonUtil.getJsonStr(prescription,"drugType"));
						intent.putExtra("processingWay",JsonUtil.getJsonInt(prescription,"processingWay"));
						intent.putExtra("draftId", preDraftVO.getDraftId());
						intent.putExtra("patientAccountNo", JsonUtil.getJsonStr(prescription,"patientAccountNo"));
						intent.setClass(context,PrescriptionAddActivity.class);
						context.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	@Override
	public void onDestroy() {
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		PreDraftVO preDraftVO = lists.get(info.position);
		if (preDraftVO != null) {
			// Item id 1 is the only id that onContextItemSelected acts on.
			menu.add(0, 1, 0, "删除草稿");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		PreDraftVO preDraftVO = lists.get(menuInfo.position);
		if(item.getItemId()==1){
			draftId = preDraftVO.getDraftId();
			new DelPrescriptionDraftThread().start();
		}
		// The super result is returned whether or not a delete was started.
		return super.onContextItemSelected(item);
	}
	
	private class GetAuditDraftThread extends Thread {

		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("draftStatus", "avail");
				// Synchronous POST on this worker thread that asks only for drafts in "avail"
				// status.
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.rxgateway.example/gateway/getDoctorAuditPrescriptionDraftList.action",params);
				// A null result or any exception falls through to message 3 with the network-error
				// text.
				if (result != null) {
					Message msg = handler.obtainMessage(1);
					Bundle bundle = msg.getData();
					bundle.putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return ;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			Bundle bundle = msg.getData();
			bundle.putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(msg);
			super.run();
		}
	}
	private void afterLoadDraftList(String jsonStr) {
		try {
			Log.e("获取患者列表", jsonStr);
			// A blank response returns quietly, with no toast.
			if(UtilString.isBlank(jsonStr))return ;
			JSONObject json = new JSONObject(jsonStr);
			// A non-ACK code skips to the failure toast below; an exception also reaches that
			// toast after refreshing the adapter.
			if(json.getString("errorCode").equals("ACK")){
				lists.clear();
				JSONArray jsonArray = json.getJSONArray("data");
				//如果返回的数据为空
				if(jsonArray.length() == 0){ 
					emptyRL.setVisibility(RelativeLayout.VISIBLE);
					preDraftAdapter.notifyDataSetChanged();
					return ;
				}
				emptyRL.setVisibility(RelativeLayout.GONE);
				Gson gson = new Gson();
				for(int i = 0; i < jsonArray.length();i++){
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					
					// Gson fills the flat fields, and the nested prescription is then stored
					// separately as an org.json object.
					PreDraftVO preDraftVO = gson.fromJson(jsonObj.toString(), PreDraftVO.class);
					JSONObject prescription = jsonObj.getJSONObject("prescription");
					preDraftVO.setPrescription(prescription);
					lists.add(preDraftVO);
				}
				preDraftAdapter.notifyDataSetChanged();
				return ;
			}
		} catch (Exception e) {
			e.printStackTrace();
			preDraftAdapter.notifyDataSetChanged();
		}
		String msg = "";
		// msg is always blank at this point, so the toast always shows the fixed failure text.
		msg = UtilString.isBlank(msg) ? "获取数据失败" : msg;
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	// 跳转到处方详情
	private void toPreviewPage(JSONObject fromJsonObj) {
		Prescription prescription = null;
		boolean unSelectPatient = false;
		try{
			// The drug items are taken out of the JSON before Gson maps the remaining fields, and
			// they are attached afterwards as parsed Drug objects.
			JSONArray jsonArr = fromJsonObj.getJSONArray("dataJson");
			fromJsonObj.remove("dataJson");
			prescription = new Gson().fromJson(fromJsonObj.toString(), Prescription.class);
			patientAccountNo = prescription.getPatientAccountNo();
			parseDrugFromJson(jsonArr);
			prescription.setItems(drugList);
			//判断处方是否选择了患者
			unSelectPatient = UtilString.isBlank(patientAccountNo);
		}catch(Exception e){
			e.printStackTrace();
			// Any parse failure leaves without navigating.
			return;
		}
		
		
		// Reached only when the draft JSON parsed, so prescription carries this draft's drug list.
		Intent intent = new Intent();
		// 传入已经建好的处方给预览界面
		intent.setClass(this, PrescriptionPreviewActivity.class);
		intent.putExtra("prescription", prescription);
		intent.putExtra("unSelectPatient", unSelectPatient);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("entryClass", "");
		intent.putExtra("entryObjectId", "");
		intent.putExtra("sendWay", "");
		intent.putExtra("fromPage", "auditDraft");
		intent.putExtra("draftId", "" + draftId);

		// Request code 50; onActivityResult does nothing, so the list is refreshed only by
		// onResume.
		startActivityForResult(intent, 50);
	}
	
	/**
	 * 转换处方项目json,--封装成为Drug列表
	 * @param itemsArray
	 */

	private void parseDrugFromJson(JSONArray itemsArray) {
		// Removes duplicate drugs by drugId, and the first one seen wins: item ids [x,y,x] give
		// two drugs, x then y. A specialUsage of "a,b" sets usage a and dosage b, and extra parts
		// are ignored. A one-part value leaves usage and dosage as genDrugFromMedicine set them.
		// If an item throws, the drugs already added stay in the list.
		try {
			drugList.clear();
			if(itemsArray != null && itemsArray.length()>0){
				//Drug 列表
				Map<String,String> drugIdMap = new HashMap<String,String>();//用于过滤重复药品
				
				for(int i = 0;i<itemsArray.length();i++){//遍历以前的处方项集合中的每一项
					Medicine item = JsonUtil.genMedicine(itemsArray.getJSONObject(i));
					// A null Medicine from genMedicine is skipped.
					if(item != null && !drugIdMap.containsKey(item.getDrugId())){
						Drug drug = JsonUtil.genDrugFromMedicine(item);
						String specialUsage = drug.getSpecialUsage();
						if(UtilString.isNotBlank(specialUsage)){
							String[] split = specialUsage.split(",");
							if(split != null && split.length>=2){
								drug.setUsage(split[0]);
								drug.setDosage(split[1]);
							}
						}
						drugList.add(drug);
						drugIdMap.put(item.getDrugId(), item.getDrugId());//存入drugId,用于剔除重复药品
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 删除处方草稿
	 */
	private class DelPrescriptionDraftThread extends Thread{
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo",doctorAccountNo);
				params.put("fromAccountType","doctor");
				// A null draftId is sent as an empty string.
				params.put("draftId",draftId!=null?draftId:"");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.rxgateway.example/gateway/delPrescriptionDraft.action", params);
				Log.e("请求返回",result);
				// Message 31 sends the response to afterDelDraft; if the request throws, no
				// message is sent and the user gets no feedback.
				Message msg = handler.obtainMessage(31);
				Bundle bundle = msg.getData();
				bundle.putString("resultJsonStr", result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * 	获取处方草稿详情
	 */
	private class GetDraftDetailThread extends Thread{
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				// draftId was set by the item click just before this thread started.
				params.put("draftId", draftId);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.rxgateway.example/gateway/getPrescriptionDraft.action", params);
				Log.e("请求返回",result);
				Message msg = handler.obtainMessage(32);
				Bundle bundle = msg.getData();
				bundle.putString("resultJsonStr", result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * Static, and holds the activity only through a WeakReference, so queued messages do not keep
	 * a destroyed activity alive; a message that arrives after the activity is collected is
	 * dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DoctorAuditDraftListActivity> mActivity;
		MyHandler(DoctorAuditDraftListActivity activity) {
			mActivity = new WeakReference<DoctorAuditDraftListActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DoctorAuditDraftListActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The loading dialog is hidden for every message, before it is dispatched.
			theActivity.hideLoadingDialog();
			// 1 carries the list response, 3 a network-error text, 31 the delete response and 32
			// the draft-detail response.
			switch (msg.what) {
			case 1:
				String result = msg.getData().getString("resultJsonStr");
				theActivity.afterLoadDraftList(result);// 成功
				break;
			case 3:
				String errorMsg = msg.getData().getString("errorMsg");
				Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();;
				
				break;
			case 31://删除处方草稿
				String delResult = msg.getData().getString("resultJsonStr");
				theActivity.afterDelDraft(delResult);
				
				break;
			case 32://加载处方草稿
				String drafResult = msg.getData().getString("resultJsonStr");
				theActivity.afterGetDraft(drafResult);
				
				break;
				
			default:
	
				break;
			}
		}
	}
}
