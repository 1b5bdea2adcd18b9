package com.cyvonor.doctor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.WebRequestUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener{
	private List<Medicine> mMedicineCar;		// 有数量的情况

	private PrescribeXYActivity.MyHandler handler;

	private String prescriptionId;//初始草稿ID

	private String prescriptionName;

	private String doctorAccountNo;
	private String drugType;
	private Integer processingWay;
	private String selectedPreIds;

	/**
	 * Static nested class holding the activity only through a WeakReference, so queued messages do
	 * not keep a finished activity alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescribeXYActivity> mActivity;

		MyHandler(PrescribeXYActivity activity) {
			mActivity = new WeakReference<PrescribeXYActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrescribeXYActivity theActivity = mActivity.get();
			// The activity may already be collected when a delayed message arrives; such messages
			// are dropped.
			if(theActivity == null) return;
			switch (msg.what) {
				case 0:
					theActivity.hideLoading();
					break;
				case 1:
					theActivity.notifyListView();
					break;
				case 2:
					//更新药品列表
					theActivity.initListData();
					break;
				case 4:
					Toast.makeText(theActivity, (String)(msg.obj), Toast.LENGTH_SHORT).show();
					break;
				case 20:
					theActivity.getDrugError();
					break;
				case 21:
					theActivity.refreshComLV();
					break;
				case 22:
					theActivity.refreshTop1Catalogs();
					break;
				case 23:
					theActivity.refreshTop2Catalogs();
					break;
				case 24:
					theActivity.searchDrugs();
					break;
				case 25:
					theActivity.refreshCyDrugs();
					break;
				case 26:
					theActivity.forceShowShoppingCar();
					break;
				case 27:
					theActivity.initSubCatalogs();
					break;
				case 28:
					int pos = msg.getData().getInt("pos");
					theActivity.horscorlltoPos(pos);
					break;
				case 32:
					theActivity.afterGetDraft(msg.getData().getString("resultJsonStr"));
					break;
				// Cases 90 to 94 hand the raw JSON string from the Bundle key "resultJsonStr" to
				// the matching parser on the UI thread.
				case 33:
					theActivity.inputPrescriptionName(msg);
					break;
				case 35:
					theActivity.showAddCommonError(msg);
					break;
				case 90:
					theActivity.parseDrugs(msg.getData().getString("resultJsonStr"));
					break;
				case 91:
					theActivity.parseCyCatalogs(msg.getData().getString("resultJsonStr"));
					break;
				case 92:
					theActivity.parsePopDrugs(msg.getData().getString("resultJsonStr"));
					break;
				case 93:
					theActivity.parseHighProfitCatalogs(msg.getData().getString("resultJsonStr"));
					break;
				case 94:
					theActivity.parseDrugTags(msg.getData().getString("resultJsonStr"));
					break;
				case 98:
					theActivity.refreshListImg();
					break;
				case 99:
					theActivity.closeLoading();
					break;
				case 100:
					theActivity.loadError();
					break;
				case 101:
					theActivity.afterCheckDrugDiscount(msg.getData().getString("resultJsonStr"));
					break;
				case 102:
					theActivity.recalPrice();
					break;
				case 103:
					theActivity.afterCalPrice(msg.getData().getString("resultJsonStr"));
					break;
				case 104:
					String resultStr = msg.getData().getString("resultStr");
					theActivity.afterCustomDrugPrice(resultStr);
					break;
				case 105:
					String errorMsg = msg.getData().getString("errorMsg");
					Toast.makeText(theActivity, errorMsg, 0).show();
					break;
				case 106: {
					String resultJsonStr = msg.getData().getString("resultJsonStr");
					theActivity.parseDrugTagsSuccess(resultJsonStr);
					break;
				}
				case 107: {
					theActivity.parseDrugTagsFail();
					break;
				}
				case 108: {
					String resultJsonStr = msg.getData().getString("resultJsonStr");
					theActivity.drugShortageNotifySuccess(resultJsonStr);
					break;
				}
				// Cases 10 and 12 both read a Serializable Medicine under "updatedMedicine"; 10
				// updates list quantities from the cart, 12 from the list.
				case 10:
					Bundle data = msg.getData();
					Medicine med;
					med = (Medicine) data.getSerializable("updatedMedicine");
					theActivity.updateListQtyFromCar(med);
					break;
				case 11:
					theActivity.initListData();
					break;
				case 12:
					data = msg.getData();
					med = (Medicine) data.getSerializable("updatedMedicine");
					theActivity.updateListQtyFromList(med);
					break;
			}
		}
	}


	//获取医生患者处方单明细的线程
	private class GetDoctorPatientPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("doctorAccountNo", doctorAccountNo);

				requestMap.put("prescriptionId", prescriptionId);

				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getDoctorPatientPrescriptionDetail.action", requestMap);
				// A null or empty response is ignored silently, so the UI receives no message and
				// no error is shown.
				if(responseStr != null && responseStr.length() > 0) {
					Log.e("获取处方药品明细返回值", responseStr);
					JSONObject result = new JSONObject(responseStr);

					// getString throws when "errorCode" is absent; that lands in the catch below
					// and nothing is sent to the handler.
					String errorCode = result.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject prescriptionResult = result.getJSONObject("patientPrescription");

						ArrayList<Medicine> medList = genMedicineFromJson(prescriptionResult.getJSONArray("items"));
						// Merges server items into the list first, then pushes cart quantities to
						// all items, and only then posts 1 (refresh list) and 26 (show cart), so
						// the UI sees consistent quantities.
						syncDrugInfoToList(medList);
						syncCarQtyToAll();
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(26);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	//获取处方单明细的线程
	private class GetPrescriptionDetailThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("doctorAccountNo", doctorAccountNo);

				// Null draft or selection IDs are sent as empty strings rather than omitted from
				// the request.
				requestMap.put("prescriptionId", prescriptionId != null ? prescriptionId : "");
				requestMap.put("selectedPreIds", selectedPreIds != null ? selectedPreIds : "");

				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getPrescriptionDetail.action", requestMap);
				if(responseStr != null && responseStr.length() > 0) {
					Log.e("获取处方药品明细返回值", responseStr);
					JSONObject result = new JSONObject(responseStr);

					String errorCode = result.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject prescriptionResult = result.getJSONObject("prescription");

						ArrayList<Medicine> medList = genMedicineFromJson(prescriptionResult.getJSONArray("items"));
						syncDrugInfoToList(medList);
						syncCarQtyToAll();
						handler.sendEmptyMessage(1);
						handler.sendEmptyMessage(26);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	//添加常用处方线程
	private class AddPrescriptionThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("drugType", drugType);
				// A null processingWay is sent as an empty string; otherwise its decimal text,
				// e.g. 3 becomes "3".
				requestMap.put("processingWay", processingWay != null ? "" + processingWay : "");
				requestMap.put("doctorAccountNo", doctorAccountNo);
				requestMap.put("prescriptionName", prescriptionName);
				// The cart is serialized at send time, so changes made to mMedicineCar while the
				// request runs are not included.
				requestMap.put("dataJson",JsonUtil.getMedicineJson(mMedicineCar));
				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/addCommonPrescription.action", requestMap);
				if(responseStr != null && responseStr.length() > 0){
					Log.e("添加常用处方返回值", responseStr);
					JSONObject result = new JSONObject(responseStr);

					String errorCode = result.getString("errorCode");
					if(errorCode != null && errorCode.equals("ACK")){
						String res= result.getString("result");
						// On success the "result" string travels in msg.obj to case 33,
						// inputPrescriptionName.
						Message msg = handler.obtainMessage(33);
						msg.obj = res;
						msg.sendToTarget();
					}
					else if (result.has("errorMsg")){
						String errMsg = result.getString("errorMsg");
						if(errMsg != null && errMsg.length() > 0){
							Message msg = handler.obtainMessage(35);
							msg.obj = errMsg;
							msg.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	//编辑常用处方单明细的线程
	private class EditPrescriptionThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("doctorPrescriptionId",prescriptionId);
				requestMap.put("doctorAccountNo",doctorAccountNo);
				requestMap.put("prescriptionName",prescriptionName);
				requestMap.put("dataJson", JsonUtil.getMedicineJson(mMedicineCar));
				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/editCommonPrescription.action", requestMap);
				if(responseStr != null && responseStr.length() > 0){
					Log.e("编辑常用处方返回值", responseStr);
					JSONObject result = new JSONObject(responseStr);

					String errorCode = result.getString("errorCode");
					if(errorCode != null && errorCode.equals("ACK")){
						String res= result.getString("result");
						Message msg = handler.obtainMessage(33);
						msg.obj = res;
						msg.sendToTarget();
					}
					else if (result.has("errorMsg")){
						String errMsg = result.getString("errorMsg");
						if(errMsg != null && errMsg.length() > 0){
							Message msg = handler.obtainMessage(35);
							msg.obj = errMsg;
							msg.sendToTarget();
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
}
