/*
 * Confirmation screen shown after a prescription is submitted; it lists delivery notes and offers
 * two follow-up actions. onCreate reads the prescription, patient, entry point and group fields
 * from the launching intent and flattens the expressInfo JSON into title and description rows for
 * ExpressAdapter. initView sets the title and time text depending on whether fromActivity is
 * "picture". One button either closes the screen or opens a drug-type picker, whose answer sets
 * drugType and processingWay and sends the reused intent to the matching prescribing screen. The
 * other button returns to the screen that entryClass names.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Patient;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 在线开方完成页面
 */
public class PrescriptionFinishedActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView expressLV;
	private TextView handleTimeTV;
	private JSONArray expressInfo;
	private Button SendSCBtn, sendWXBtn;
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
	private ExpressAdapter adapter;
	private Prescription pp;
	private Patient patient = null;
	/**
	 * The "" defaults are overwritten by the intent extras, which may be null; onClick re-defaults
	 * entryClass to "" before comparing it.
	 */
	private String entryClass = "", entryObjectId = "";
	private TextView viewTitleTV;
	private String fromActivity;
	private Intent intent;
	private SharedPreferences sharedata;
	private Context context;
	private boolean unSelectPatient;
	private String drugType;// ZY中药 ZCY西药及中成药 KLJ中药颗粒
	/**
	 * Set only from the picker result; granules and western medicine get -1.
	 */
	private Integer processingWay;// 0中药饮片 3丸散膏丹
	private String groupType;
	private String groupName;
	private String groupNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescription_finished);
		context = this;
		intent = getIntent();
		entryClass = intent.getStringExtra("entryClass");
		entryObjectId = intent.getStringExtra("entryObjectId");
		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		pp = (Prescription) intent.getSerializableExtra("latestPrescription");
		patient = (Patient) intent.getSerializableExtra("patient");
		unSelectPatient = intent.getBooleanExtra("unSelectPatient", false);

		try {
			String expressIf = intent.getStringExtra("expressInfo");
			if (expressIf != null) {
				if (!expressIf.equals("")) {
					// Expected shape is an array of objects with expressTitle and expressDescs:
					// [{expressTitle:"T",expressDescs:["a","b"]}] gives three rows, T as a group
					// row, then a and b. A JSON error stops parsing silently and keeps the rows
					// already added.
					expressInfo = new JSONArray(expressIf);
					for (int i = 0; i < expressInfo.length(); i++) {
						JSONObject obj = expressInfo.getJSONObject(i);
						ExpressInfo title = new ExpressInfo();
						title.setContent(obj.getString("expressTitle"));
						title.setGroup(true);
						expressList.add(title);
						JSONArray expressDescs = obj
								.getJSONArray("expressDescs");
						for (int j = 0; j < expressDescs.length(); j++) {
							ExpressInfo desc = new ExpressInfo();
							desc.setContent(expressDescs.getString(j));
							desc.setGroup(false);
							expressList.add(desc);
						}
					}
				}
			}
		} catch (JSONException e) {

		}

		initView();
	}

	private void initView() {
		sendWXBtn = (Button) findViewById(R.id.btn_send_wx);
		SendSCBtn = findViewById(R.id.btn_send_kf);
		handleTimeTV = findViewById(R.id.tv_handle_time);
		viewTitleTV = findViewById(R.id.tv_title);
		adapter = new ExpressAdapter(context, expressList);
		expressLV = findViewById(R.id.lv_delivery_desc);
		expressLV.setAdapter(adapter);

		sendWXBtn.setOnClickListener(this);
		SendSCBtn.setOnClickListener(this);

		// Defaulted to "" because onClick and onActivityResult call equals on it.
		fromActivity = intent.getStringExtra("fromActivity");
		if (fromActivity == null) {
			fromActivity = "";
		}

		if (fromActivity.equals("picture")) {
			handleTimeTV.setText("门诊将在30分钟内完成转方");
			viewTitleTV.setText("拍照传方");
		} else {
			// The prescription's createdOn is shown as stored; when it is blank, the current time
			// formatted with SOMEDATEANDTIME_EN is shown instead.
			String medicalRecordCreatedTimeString = pp.getCreatedOn();
			if (UtilString.isBlank(medicalRecordCreatedTimeString)) {
				handleTimeTV.setText("提交时间："
						+ UtilDate.formatDateToString(new Date(),
								UtilDate.SOMEDATEANDTIME_EN));
			} else {
				handleTimeTV.setText("提交时间：" + medicalRecordCreatedTimeString);
			}
			viewTitleTV.setText("在线开方");
		}
	}

	private void showDrugTypeSelect() {
		Intent intent = new Intent();
		ArrayList<String> array = new ArrayList<String>();
		array.add("西药及中成药");
		array.add("中药饮片");
		// The granule option is offered when klj_avail is 1 or was never stored.
		if (sharedata.getInt("klj_avail", 1) == 1)
			array.add("中药颗粒剂");

		array.add("丸散膏丹胶囊");
		intent.putStringArrayListExtra("list", array);
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send_wx:

			// In picture mode the first button only closes the screen; otherwise it starts a new
			// prescription via the picker.
			if (fromActivity.equals("picture")) {
				finish();
			} else {
				showDrugTypeSelect();

			}

			break;
		case R.id.btn_send_kf:
			if (fromActivity.equals("picture")) {
				setResult(RESULT_OK);
				finish();
			} else {
				if (entryClass == null) {
					entryClass = "";
				}
				// An audit draft chat caller gets RESULT_OK back instead of a new screen.
				if (entryClass.equals("auditDraftChat")) {
					setResult(RESULT_OK);
					finish();
				} else {
					Intent intent = new Intent();
					// A blank entryClass goes to IndexActivity; PatientListActivity, Chat and
					// PrescribeHistoryDetailActivity each map to that screen with its extra.
					if (TextUtils.isEmpty(entryClass)) {
						intent.setClass(this, IndexActivity.class);
					} else {
						if (TextUtils.equals(entryClass, "PatientListActivity")) {
							intent.setClass(this, PatientListActivity.class);
							intent.putExtra("pickPatient", true);
						} else if (TextUtils.equals(entryClass, "Chat")) {
							String userId = getIntent().getStringExtra("userId");
							intent.putExtra("userId", userId);
							intent.setClass(this, ChatActivity.class);
						} else if (TextUtils.equals(entryClass,
								"PrescribeHistoryDetailActivity")) {
							intent.setClass(this,
									PrescribeHistoryDetailActivity.class);
							intent.putExtra("prescriptionId", entryObjectId);
						}
					}
					// If the target is already in the back stack, the activities above it are
					// removed and the user returns to that instance.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11:
				// The label comes back from BottomSelectDialogActivity and is matched against the
				// same strings offered in showDrugTypeSelect.
				String resultString = data.getStringExtra("content");
				if (UtilString.isBlank(resultString)) {
					return;
				} else if (resultString.equals("中药饮片")) {
					drugType = "ZY";
					processingWay = Integer.valueOf(0);
				} else if (resultString.equals("丸散膏丹胶囊")) {
					drugType = "ZY";
					processingWay = Integer.valueOf(3);
				} else if (resultString.equals("中药颗粒剂")) {
					drugType = "KLJ";
					processingWay = Integer.valueOf(-1);
				} else if (resultString.equals("西药及中成药")) {
					drugType = "ZCY";
					processingWay = Integer.valueOf(-1);
				}

				// The two picture branches forward the launching intent with only its target class
				// changed.
				if (fromActivity.equals("simplePicture")) {
					intent.setClass(this,
							SimplePicturePrescriptionActivity.class);
					startActivity(intent);

				} else if (fromActivity.equals("picture")) {
					intent.setClass(this, PicPrescriptionActivity.class);
					startActivity(intent);
				} else {

					// The launching intent is reused, so its original extras go along; null
					// patient fields from pp become "".
					intent.putExtra("selectDrugFrist", true);
					intent.putExtra("unSelectPatient", unSelectPatient);
					intent.putExtra("isNew", true);
					intent.putExtra("addCommon", false);
					intent.putExtra("selectDrugFrist", true);
					intent.putExtra("drugType", this.drugType);
					intent.putExtra("processingWay", this.processingWay);
					intent.putExtra("patientAccountNo",
							pp.getPatientAccountNo());
					intent.putExtra("fullname", pp.getFullname() == null ? ""
							: pp.getFullname());
					intent.putExtra("mobile", pp.getMobile() == null ? ""
							: pp.getMobile());
					intent.putExtra("sex",
							pp.getSex() == null ? "" : pp.getSex());
					intent.putExtra("age",
							pp.getAge() == null ? "" : pp.getAge() + "");

					// Picking the pills-and-capsules option gives drugType "ZY" and processingWay
					// 3, so it opens PrescribeAdjustZYV2Activity; "ZCY" goes to
					// PrescribeXYActivity.
					if (this.drugType.equals("ZY")||this.drugType.equals("KLJ")) {
						intent.setClass(this,
								PrescribeAdjustZYV2Activity.class);
					} else {
						intent.setClass(this, PrescribeXYActivity.class);
					}

					// Group extras are forwarded only when a group type came in with this screen's
					// intent.
					if (UtilString.isNotBlank(groupType)) {
						intent.putExtra("groupNo", groupNo);
						intent.putExtra("groupType", groupType);
						intent.putExtra("groupName", groupName);
					}

					startActivity(intent);
				}
				// Every non-blank choice ends this screen once the next one is launched.
				finish();

				break;

			default:
				break;
			}

		}
	}

	/**
	 * Renders the flattened delivery list: group rows use the title layout, other rows the
	 * description layout.
	 */
	private class ExpressAdapter extends BaseAdapter {

		private List<ExpressInfo> mList;
		private LayoutInflater inflater;
		private Context context;

		ExpressAdapter(Context context, List<ExpressInfo> list) {
			super();
			inflater = LayoutInflater.from(context);
			this.mList = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			if (mList != null) {
				return mList.size();
			}
			return 0;
		}

		@Override
		public ExpressInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ExpressInfo info = mList.get(position);
			// Always inflate: titles and descriptions use different layouts
			if (info.isGroup()) {
				convertView = inflater.inflate(
						R.layout.adapter_express_title, null);
			} else {
				convertView = inflater.inflate(
						R.layout.adapter_express_desc, null);
			}

			System.out.println(info.isGroup() + "===" + info.getContent());

			// Both layouts must contain a TextView with id name.
			TextView name = convertView.findViewById(R.id.name);
			name.setText(info.getContent());

			return convertView;
		}
	}
}
