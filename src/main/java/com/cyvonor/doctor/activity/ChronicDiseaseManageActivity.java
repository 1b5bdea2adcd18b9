/*
 * Shows the chronic-disease follow-up page for one patient: a header with the selected actual
 * patient's details and diagnosis tags, a tips list, and a paged timeline of follow-up records.
 * onCreate reads the launching intent and stored login data, then starts worker threads that post
 * to the gateway and pass each response string to MyHandler as a numbered message. On the main
 * thread, the after* and parse methods read that JSON and update the shared fields and views.
 * diseaseManage decides which panel is visible. A value of 0 shows the "open service" panel, which
 * leads through a confirm dialog to the open-service thread. Any other value shows the timeline,
 * whose paging uses pageNumber and totalPages, read by both the worker thread and the handler.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.TipsV3Adapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ActualPatient;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyFlowLayout;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleTextView;
import com.cyvonor.view.timeline.TimeLineAdapter;
import com.cyvonor.view.timeline.TimeLineItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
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

/**
 * 慢病管理页
 */
public class ChronicDiseaseManageActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.tv_title)
	private TitleTextView titleTV;
	@ViewInject(id = R.id.iv_popmenu)
	private ImageView popupMenuIV;

	/**
	 * The click attribute names click(View) as this view's click handler; the other click-bound
	 * views below use the same method.
	 */
	@ViewInject(click = "click", id = R.id.rl_popmenu)
	private RelativeLayout popupMenuRL;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(click = "click", id = R.id.rl_load_more)
	private RelativeLayout loadMoreRL;
	@ViewInject(id = R.id.tv_more_data)
	private TextView moreDataTV;
	@ViewInject(click = "click", id = R.id.rl_patient_icon)
	private RelativeLayout patientInfoRL;
	@ViewInject(click = "click", id = R.id.rl_prescription_send)
	private RelativeLayout openTV;
	@ViewInject(click = "click", id = R.id.ll_actual_patients)
	private LinearLayout filterPatientRL;
	/**
	 * Panel offering to open the service; shown only while diseaseManage is 0.
	 */
	@ViewInject(id = R.id.rl_open)
	private RelativeLayout openInfoRL;

	private ImageView backIV;
	private DialogSelect existDialog;
	private ScrollView scrollView1;
	private MyRoundImageView2 iconIV;
	private ListView rewardsLV;
	private TipsV3Adapter adapter;

	private RecyclerView mListView;
	/**
	 * Backing list shared with mAdapter: cleared when page 1 arrives, appended to for later pages.
	 */
	private List<TimeLineItem> mRecordList = new ArrayList<TimeLineItem>();
	private TimeLineAdapter mAdapter;

	private Patient patient;
	private MyFlowLayout diagnoseFL;
	private LinearLayout tagsLL;
	private String groupNo;
	private String groupType;
	private String groupName;
	private String apfullName;
	private String apSex;
	private String apAge;
	private String apMarriage;
	private String apDiagnosis;

	private TextView mNameTV;
	private TextView mobileTV;
	private TextView filterNameTV;

	private Intent intent;
	private Doctor doctor;

	/**
	 * Login name read from the "data" preferences and sent as fromAccountNo; when empty, the
	 * open-service, patient-list and service-info threads return without sending anything.
	 */
	private String mAccountNo;
	private String patientAccountNo;
	/**
	 * Value chosen in the confirm dialog, stored here because OpenDiseaseManageServiceInfoThread
	 * reads it when it runs.
	 */
	private Integer diseaseManageVal;
	/**
	 * Kept as a string; blank means no actual patient is chosen yet, in which case the first one
	 * loaded from the server is picked.
	 */
	private String actualPatientId;
	private Context context;
	private FinalDb finalDb;

	private int pageSize;
	/**
	 * totalPages comes from the last timeline response; pageNumber is 1-based and is read by
	 * GetChronicDiseaseThread at send time.
	 */
	private int totalPages = 0;
	private int pageNumber = 1;
	private boolean isLoading = false;

	/**
	 * Set from the service-info response; sendFollowupForm does nothing while it is null.
	 */
	private JSONObject inquirySheetJSON;
	private String diagnosis;
	private SharedPreferences sharedata;
	private MyHandler handler;
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
	/**
	 * Service state: 0 means not opened, any other value shows the records. Starting at 0 keeps
	 * the open panel until a response says otherwise.
	 */
	private Integer diseaseManage = 0;
	/**
	 * Shared by the bottom select dialog and the actual patient list screen; both results are
	 * expected to carry an "actualPatient" extra.
	 */
	private static final int REQUEST_EDIT_ACTUALPATIENTPROFILE = 14;

	private ArrayList<ActualPatient> actualPatientList = new ArrayList<ActualPatient>();
	private ActualPatient currentActualPatient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chronic_disease_manage);
		context = this;
		handler = new MyHandler(this);
		// Opens the local database with an upgrade listener; it caches Patient and ActualPatient
		// rows.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db",true,4,new FinalDbUpdateListener());
		intent = getIntent();

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = intent.getStringExtra("patientAccountNo");

		// The doctor profile is stored as JSON under "doctor" plus the login name; malformed JSON
		// only logs and leaves doctor null.
		String docJson = sharedata.getString("doctor" + mAccountNo, "");
		if (!docJson.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(docJson, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		actualPatientId = intent.getStringExtra("actualPatientId");
		apfullName = intent.getStringExtra("apfullName");
		apSex = intent.getStringExtra("apSex");
		apMarriage = intent.getStringExtra("apMarriage");
		apDiagnosis = intent.getStringExtra("apDiagnosis");
		apAge = intent.getStringExtra("apAge");
		groupNo = intent.getStringExtra("groupNo");
		groupType = intent.getStringExtra("groupType");
		groupName = intent.getStringExtra("groupName");
		// setPatientInfo below reads patient.getPic() directly, so the launching intent must carry
		// a patient extra.
		patient = (Patient) intent.getSerializableExtra("patient");

		initView();
		setPatientInfo();
		// Service info is always requested. The actual patient list is fetched only when no
		// actualPatientId was passed, because that response auto-selects the first patient.
		new GetDiseaseManageServiceInfoThread().start();
		// 加载就诊人数据
		if (UtilString.isBlank(actualPatientId))
			new LoadActualPatientListThread().start();

		// Registers three header text views, each with two font sizes, for the inherited big-font
		// display; displayBigFont(true) then applies it.
		initBigFontViews();
		displayBigFont(true);
	}

	/**
	 * Switches between the open-service panel and the records view. Once the service is open, page
	 * 1 of the timeline is requested only if an actual patient is selected, since the timeline
	 * request is scoped by actualPatientId.
	 */
	private void initDiseaseManageView() {
		if (diseaseManage == 0){
			openInfoRL.setVisibility(View.VISIBLE);
			scrollView1.setVisibility(View.GONE);
			popupMenuRL.setVisibility(View.GONE);
		}else{
			popupMenuRL.setVisibility(View.VISIBLE);
			openInfoRL.setVisibility(View.GONE);
			scrollView1.setVisibility(View.VISIBLE);
			if (UtilString.isNotBlank(actualPatientId)) {
				refreshRecords();
			}
		}
	}

	private void initView() {
		scrollView1 = this.findViewById(R.id.scrollview1);
		backIV = this.findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		iconIV = findViewById(R.id.doctor_detail_iv_pic);
		mNameTV = findViewById(R.id.doctor_detail_tv_fullname);
		mobileTV = findViewById(R.id.doctor_detail_tv_dep);
		mListView = findViewById(R.id.listview);
		tagsLL = findViewById(R.id.ll_tags);
		filterNameTV = findViewById(R.id.tv_fillter_name);
		mListView.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new TimeLineAdapter(this, mRecordList);
		mListView.setAdapter(mAdapter);
		mListView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		//skydove气泡菜单
		initPopupMenu();

		// The tips adapter wraps expressList, which afterGetDiseaseManageInfo fills in place
		// before notifying.
		adapter = new TipsV3Adapter(context, expressList);
		rewardsLV = findViewById(R.id.lv_tips);
		rewardsLV.setAdapter(adapter);
	}

	private void initBigFontViews() {
		viewVOList.clear();
		genViewVO(R.id.doctor_detail_tv_fullname, 18, 16);
		genViewVO(R.id.doctor_detail_tv_dep, 16, 14);
		genViewVO(R.id.doctor_detail_otherinfo_tv, 16, 14);
	}

	/**
	 * Increments first and then checks the bound. At page 1 of 3 it requests page 2; if that
	 * request fails, the handler steps back to 1. Past totalPages no request is made, and the
	 * counter stays raised until refreshRecords resets it to 1.
	 */
	private void loadMore() {
		pageNumber++;
		if (pageNumber <= totalPages) {
			moreDataTV.setText("数据加载中...");
			new GetChronicDiseaseThread().start();
		}
	}

	// 转义 SQL 字符串中的单引号
	private static String sqlEscape(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal, for example
		// O'Neil becomes O''Neil; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	private Patient getPatient(String patientAccountNo) {
		// Returns the first locally cached row for the account, or null when none exists.
		List<Patient> patientList = finalDb.findAllByWhere(Patient.class, "accountNo='" + sqlEscape(patientAccountNo) + "'");
		if (patientList != null && patientList.size() > 0) {
			return patientList.get(0);
		}
		return null;
	}

	@Override
	protected void onResume() {
		// Redraws the diagnosis tags each time the page returns to the foreground.
		showPatientTag();
		super.onResume();
	}

	/**
	 * Shows the server's errorMsg as a toast whatever the errorCode; unparsable JSON is only
	 * logged.
	 */
	private void afterSendCommonInquirySheet(String responseStr) {
		try {
			JSONObject jsonObject = new JSONObject(responseStr);
			String errMsg = jsonObject.getString("errorMsg");
			Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void afterGetDiseaseManageInfo(String responseStr) {
		try {
			JSONObject jsonObject = new JSONObject(responseStr);
			String errorCode = jsonObject.getString("errorCode");
			// Any code other than ACK is ignored without feedback.
			if (errorCode.equals("ACK")) {
				// actualPatient：就诊人信息（含慢病管理开通状态）+诊断信息
				if (jsonObject.has("actualPatient")) {
					JSONObject actualPatientObj = jsonObject.getJSONObject("actualPatient");
					// 慢病管理开通状态，0 为未开通
					diseaseManage = actualPatientObj.getInt("diseaseManage");
					// The view switches before the patient is parsed, so a nonzero value can start
					// a timeline reload using the actualPatientId already held.
					initDiseaseManageView();
					ActualPatient actualPatient = new Gson().fromJson(actualPatientObj.toString(),
							ActualPatient.class);
					this.currentActualPatient = actualPatient;

					refreshActualPatientView();
				}
				if (jsonObject.has("inquirySheet")) {
					inquirySheetJSON = jsonObject.getJSONObject("inquirySheet");
				}
				// 提示信息
				if (jsonObject.has("tips")) {
					JSONArray tipsArray = jsonObject.getJSONArray("tips");
					// Tips are appended to expressList without clearing it first, so each
					// successful call adds its tips to those already shown.
					for (int i = 0; i < tipsArray.length(); i++) {
						JSONObject tipsObject = tipsArray.getJSONObject(i);
						String title = tipsObject.getString("title");
						String description = tipsObject.getString("description");
						ExpressInfo express = new ExpressInfo();
						if (title == null) {
							title = "";
						}
						express.setTitle(title);
						if (description == null) {
							description = "";
						}
						express.setContent(description);
						expressList.add(express);
					}
					adapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the current actual patient into the ap* header fields and redraws;
	 * currentActualPatient must be non-null. diagnosis and apDiagnosis both take the latest
	 * diagnosis.
	 */
	private void refreshActualPatientView() {
		diagnosis = currentActualPatient.getLatestDiagnosis();
		this.apfullName = currentActualPatient.getFullName();
		this.apSex = currentActualPatient.getSex();
		this.apMarriage = currentActualPatient.getMarriage();
		this.apAge = currentActualPatient.getAgeInfo();
		this.apDiagnosis = currentActualPatient.getLatestDiagnosis();
		setPatientInfo();
	}

	private void afterLoadActualPatientsInfo(String responseStr) {
		try {
			JSONObject jsonObject = new JSONObject(responseStr);
			String errorCode = jsonObject.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) {
				JSONArray patientArray = jsonObject.getJSONArray("actualPatients");
				// An empty or missing array leaves both the in-memory list and the cached rows
				// untouched. A non-empty one replaces both: memory is cleared, local rows for this
				// patient account are deleted, then each parsed patient is saved.
				if (patientArray != null && patientArray.length() > 0) {
					actualPatientList.clear();
					deleteActualPatient();
					for (int i = 0; i < patientArray.length(); i++) {
						JSONObject patientObject = patientArray.getJSONObject(i);
						ActualPatient patient = new Gson().fromJson(patientObject.toString(), ActualPatient.class);
						if (patient != null) {
							// Only the first patient with a diagnosis fills diagnosis while it is
							// still null; later patients do not overwrite it.
							if (diagnosis == null) {
								diagnosis = patient.getLatestDiagnosis();
							}
							finalDb.save(patient);
							actualPatientList.add(patient);
						}
					}
					if (actualPatientList != null && actualPatientList.size() > 0
							&& UtilString.isBlank(actualPatientId)) { // 没有选定就诊人
						this.currentActualPatient = actualPatientList.get(0);
						actualPatientId = "" + currentActualPatient.getActualPatientId();
						refreshActualPatientView();
						// As on the onActivityResult path, a missing diseaseManage is treated as 0.
						diseaseManage = currentActualPatient.getDiseaseManage() != null ? currentActualPatient.getDiseaseManage() : 0;
						initDiseaseManageView();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开启服务后回调--调用慢病记录方法
	 */
	private void afterOpenDiseaseManage(String responseStr) {
		try {
			JSONObject jsonObject = new JSONObject(responseStr);
			String errorCode = jsonObject.getString("errorCode");
			if (errorCode.equals("ACK")) {
				// The response carries the new state; a nonzero value reveals the records view
				// and, with a selected patient, loads page 1.
				diseaseManage = jsonObject.getInt("diseaseManage");
				initDiseaseManageView();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void parseChronicData(String responseStr) {
		try {
			JSONObject jsonObject = new JSONObject(responseStr);
			String errorCode = jsonObject.getString("errorCode");
			if (errorCode.equals("ACK")) {
				totalPages = jsonObject.getInt("totalPages");
				// Page 1 replaces the list and later pages append; for example, page 2 of 3 adds
				// its rows after page 1's.
				if (pageNumber == 1) {
					mRecordList.clear();
				}

				JSONArray dataArray = jsonObject.getJSONArray("data");
				Gson gson = new Gson();
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject recordObject = dataArray.getJSONObject(i);
					mRecordList.add(gson.fromJson(recordObject.toString(), TimeLineItem.class));
				}
				afterLoadedRecords();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the patient from the local database (handler code 111). If no row exists, the header
	 * is left as it was and no patient list is fetched.
	 */
	private void resetPatientInfo() {
		patient = getPatient(patientAccountNo);
		if (patient == null)
			return;
		setPatientInfo();
		new LoadActualPatientListThread().start();
	}

	/**
	 * Writes the current patient back to the local database before redrawing (handler code 32).
	 */
	private void updatePatientInfo() {
		finalDb.update(patient);
		setPatientInfo();
	}

	private void gotoChat(String groupJson) {
		String groupNo = "";
		if (UtilString.isNotBlank(groupJson)) {
			try {
				// Parsing into a JSONObject first throws JSONException on malformed text, so Gson
				// is only reached with well-formed JSON.
				new JSONObject(groupJson);
				ChatVO chatVO = new Gson().fromJson(groupJson, ChatVO.class);
				if (chatVO != null)
					groupNo = chatVO.getGroupNo();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (UtilString.isNotBlank(groupNo)) { // 跳转到群聊
			// A group number opens the group conversation "group_" plus the number; otherwise the
			// single chat "c2c_" plus the patient account opens. When isAssistant() is true, that
			// single chat is skipped.
			String conversationID = "group_" + groupNo;
			V2TIMManager.getConversationManager().getConversation(conversationID,
					new V2TIMValueCallback<V2TIMConversation>() {
						@Override
						public void onSuccess(V2TIMConversation imconv) {
							Log.i("imsdk", "success");

							NomalConversation nomalConversation = new NomalConversation(imconv);
							nomalConversation.navToDetail(context);
						}

						@Override
						public void onError(int code, String desc) {
							Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
						}
					});
		} else { // 跳转到单聊
			if (!isAssistant()) {
				String conversationID = "c2c_" + patient.getAccountNo();
				V2TIMManager.getConversationManager().getConversation(conversationID,
						new V2TIMValueCallback<V2TIMConversation>() {
							@Override
							public void onSuccess(V2TIMConversation imconv) {
								Log.i("imsdk", "success");

								NomalConversation nomalConversation = new NomalConversation(imconv);
								nomalConversation.navToDetail(context);
							}

							@Override
							public void onError(int code, String desc) {
								Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
							}
						});
			}
		}
	}

	private void afterLoadedRecords() {
		closeLoadingRL();
		isLoading = false;

		// The load-more bar is shown only when there is more than one page. Its text depends on
		// the position: page 2 of 3 offers more, page 3 of 3 says there is no more.
		if (totalPages <= 1) {
			loadMoreRL.setVisibility(View.GONE);
		} else {
			loadMoreRL.setVisibility(View.VISIBLE);
		}

		if (pageNumber < totalPages) {
			moreDataTV.setText("点击加载更多数据");
		} else {
			moreDataTV.setText("没有更多数据了哦");
		}
		mAdapter.notifyDataSetChanged();

		// An empty list shows the empty-state panel in place of the timeline.
		if (mRecordList.size() <= 0) {
			emptyRL.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			emptyRL.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}

		// Only a first page scrolls back to the top; appended pages keep the scroll position.
		if (pageNumber == 1) { // 第一页回到顶部
			scrollView1.scrollTo(0, 0);
		}
	}

	private void refreshRecordList(List<MedicalRecord> recordList) {
		isLoading = false;
		closeLoadingRL();
		int count = recordList.size();

	}

	private void refreshRecords() {
		// Clears and notifies at once so old records disappear before the new page arrives.
		// pageNumber must be reset before the thread starts, because the thread reads it.
		this.mRecordList.clear();
		mAdapter.notifyDataSetChanged();
		pageNumber = 1;
		new GetChronicDiseaseThread().start();
	}
	private void closeLoadingRL() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 comes back from the follow-up form, education, diagnosis record and
		// remind screens, and reloads the timeline. Code 14 comes from either patient picker.
		if (resultCode == RESULT_OK) {
			if (requestCode == 10) {
				refreshRecords();
			} else if (requestCode == REQUEST_EDIT_ACTUALPATIENTPROFILE) {
				ActualPatient actualPatient = (ActualPatient) data.getSerializableExtra("actualPatient");
				if (actualPatient != null) {
					actualPatientId = "" + actualPatient.getActualPatientId();
					this.currentActualPatient = actualPatient;
					refreshActualPatientView();
					// A missing diseaseManage on the returned patient is treated as 0, which shows
					// the open-service panel.
					diseaseManage = actualPatient.getDiseaseManage() != null ? actualPatient.getDiseaseManage() : 0;
					initDiseaseManageView();
				}
			}
		}
	}

	private void setPatientInfo() {
		String profilePicPath = patient.getPic();
		// With no picture, a default avatar path is chosen by sex, and a blank sex takes the male
		// default. That path is resolved through parseAnanUrl before loading.
		if (TextUtils.isEmpty(profilePicPath)) {
			String sex = patient.getSex();
			if (TextUtils.isEmpty(sex))
				sex = "男";

			if (sex.equals("男"))
				profilePicPath = "/media/account/icon_man.png";
			else if (sex.equals("女"))
				profilePicPath = "/media/account/icon_women.png";
		}
		String profilePicUrl = "https://image.clinic.example" + profilePicPath;
		String newProfilePicUrl = MyApplication.getInstance().parseAnanUrl(profilePicPath);
		// Glide loads a quarter-size thumbnail first, crops to a circle, caches on disk, and shows
		// the male icon until the image arrives.
		Glide.with(context).load(newProfilePicUrl).thumbnail(0.25f).circleCrop()
				.diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.icon_man).into(iconIV);

		// Name and details come from the ap* fields, so the header describes the selected actual
		// patient rather than the account holder.
		this.mNameTV.setText(apfullName == null ? "" : apfullName);

		String otherText = "";
		// Parts are joined with " | "; with apSex blank and apAge "45" the text starts with " |
		// 45".
		if (UtilString.isNotBlank(apSex))
			otherText = apSex;
		if (UtilString.isNotBlank(apAge))
			otherText = otherText + " | " + apAge;
		if (UtilString.isNotBlank(apMarriage))
			otherText = otherText + " | " + apMarriage;
		this.mobileTV.setText(otherText);

		showPatientTag();
	}

	private void showPatientTag() {
		String diagnosis = apDiagnosis;
		if (UtilString.isNotBlank(diagnosis)) {
			// Tags come from splitting on commas: "A,B" gives two tags, while "," gives an empty
			// array, which hides the tag row.
			String[] diagnosisArray = diagnosis.split(",");
			ArrayList<String> diagnosisList = new ArrayList<String>();
			if (diagnosisArray != null && diagnosisArray.length > 0) {
				for (String s : diagnosisArray) {
					diagnosisList.add(s);
				}
			}
			if (diagnosisList.size() > 0) {
				initCommonFlowlayoutData(diagnosisList);
				tagsLL.setVisibility(View.VISIBLE);
			} else {
				tagsLL.setVisibility(View.GONE);
			}
		} else {
			// A blank diagnosis removes the tags but leaves the row's visibility as it was.
			tagsLL.removeAllViews();
		}
	}

	Balloon balloon = null;
	public void click(View view) {
		Intent intent = new Intent();
		switch (view.getId()) {
		// The open-service button always asks to open with value 1.
		case R.id.rl_patient_icon:
			gotoPatientInfo();
			break;
		case R.id.rl_popmenu:
			showPopMenu();
			break;
		case R.id.rl_load_more:
			loadMore();
			break;
		case R.id.rl_prescription_send:
			toOpenDiseaseManage(1);
			break;
		case R.id.ll_actual_patients:
			gotoActualPatientList();
			break;
		}
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.toback:
			this.finish();
			break;

		case R.id.rl_select_actual_patient:
			// Reloads the list from the local cache so the options reflect the last server copy
			// saved by afterLoadActualPatientsInfo.
			loadActualPatientsFromLocal();
			showActualPatientSelect();
			break;

		default:
			break;
		}

	}

	private void loadActualPatientsFromLocal() {
		// Ordered by actualPatientId descending, newest first; a null result becomes an empty list
		// so option building can iterate it.
		actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class,
				"patientAccountNo='" + sqlEscape(patientAccountNo) + "'", "actualPatientId desc");
		if (actualPatientList == null) {
			actualPatientList = new ArrayList<ActualPatient>();
		}
	}
	// 1->开通慢病管理
	private void toOpenDiseaseManage(final Integer diseaseManage) {
		existDialog = new DialogSelect(context, "确定开通慢病随访服务吗？", "", "确定", "取消",
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							// Confirming stores the value and shows a loading dialog, which the
							// handler hides when any message arrives.
							diseaseManageVal = diseaseManage;
							showLoadingDialog("处理中");
							new OpenDiseaseManageServiceInfoThread().start();
							break;
						default:
							break;
						}
					}
				});
		existDialog.show();
	}

	private void showActualPatientSelect() {
		// Nothing opens without a patient account.
		if (TextUtils.isEmpty(patientAccountNo))
			return;
		Intent intent = new Intent();
		intent.putExtra("title", "请选择就诊人");
		intent.putExtra("options", genActualPatientOptions());
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, REQUEST_EDIT_ACTUALPATIENTPROFILE);
	}

	private ArrayList<OptionVO> genActualPatientOptions() {
		ArrayList<OptionVO> optionList = new ArrayList<OptionVO>();
		for (ActualPatient actualPatient : actualPatientList) {
			// Patients without an id are skipped. Each option's value is the id as a string, and
			// the final "all" option carries an empty value.
			if (actualPatient.getActualPatientId() == null)
				continue;
			String patientName = actualPatient.getFullName();
			OptionVO actualPatientOption = new OptionVO(patientName, null, ("" + actualPatient.getActualPatientId()),
					null, null);
			optionList.add(actualPatientOption);
		}
		OptionVO allActualPatientOption = new OptionVO("全部", null, "", null, null);
		optionList.add(allActualPatientOption);
		return optionList;
	}

	/**
	 * 以下自定义flowlayout
	 */
	private void initCommonFlowlayoutData(ArrayList<String> commonList) {
		// Removes the previous flow layout first, because onResume and setPatientInfo both redraw
		// the tags and would otherwise stack duplicate rows.
		if (diagnoseFL != null) {
			tagsLL.removeView(diagnoseFL);
		}
		diagnoseFL = ScreenUtil.createMyFlowLayoutV2(context, 0, 0, 5, 0);
		for (int i = 0; i < commonList.size(); i++) {
			TextView mTextView = ScreenUtil.createTextView(context, commonList.get(i), 12, "orange");
			// Each tag is tagged "common," plus its index and routed to onClick.
			mTextView.setTag("common," + i);
			mTextView.setOnClickListener(this);
			diagnoseFL.addView(mTextView);
		}
		tagsLL.addView(diagnoseFL);
	}

	private void showPopMenu(){
		if(null!=balloon){
			// Shows the balloon built in initPopupMenu below the menu icon; before it is built,
			// nothing happens.
			balloon.showAlignBottom(popupMenuIV);
		}
	}

	private void initPopupMenu(){
		balloon = new Balloon.Builder(this)
				.setLayout(R.layout.chronic_popover_menu)
				.setArrowDrawable(context.getResources().getDrawable(R.drawable.arrow_top_custom))
				.setArrowSize(6)
				.setArrowOrientation(ArrowOrientation.TOP)
				.setArrowPosition(0.82f)
				.setHeight(Integer.MIN_VALUE)
				.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_gray))
				.setDismissWhenTouchOutside(true)
				.build();
		// Each menu entry runs its action and then dismisses the balloon.
		balloon.getContentView().findViewById(R.id.menu_followup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendFollowupForm();
				balloon.dismiss();
			}
		});
		balloon.getContentView().findViewById(R.id.menu_diagnosis_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoDiagnosisRecord();
				balloon.dismiss();
			}
		});
		balloon.getContentView().findViewById(R.id.menu_article).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoPatientEducation();
				balloon.dismiss();
			}
		});
		balloon.getContentView().findViewById(R.id.menu_remind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				gotoDoctorRemind();
				balloon.dismiss();
			}
		});
	}

	private void sendFollowupForm() {
		// No-op until the service-info response supplies an inquiry sheet.
		if (inquirySheetJSON == null)
			return;
		try {
			Intent intent = new Intent();
			intent.setClass(context, DoctorInquirySheetSendActivity.class);
			intent.putExtra("patientAccountNo", patientAccountNo);
			intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
			intent.putExtra("fullName", apfullName);
			intent.putExtra("sex", apSex);
			if (currentActualPatient != null)
				intent.putExtra("age", currentActualPatient.getAge());
			intent.putExtra("marriage", apMarriage);
			// Missing title, sheetId or pageUrl makes these getters throw; the catch then logs and
			// no screen opens. unitPrice and drugId are optional.
			intent.putExtra("title", inquirySheetJSON.getString("title"));
			intent.putExtra("sheetId", "" + inquirySheetJSON.getLong("sheetId"));
			intent.putExtra("pageUrl", inquirySheetJSON.getString("pageUrl"));
			if (inquirySheetJSON.has("unitPrice")) {
				intent.putExtra("unitPrice", "" + inquirySheetJSON.getDouble("unitPrice"));
			}
			if (inquirySheetJSON.has("drugId")) {
				intent.putExtra("drugId", "" + inquirySheetJSON.getLong("drugId"));
			}

			// Group extras are added for any non-blank groupType here, whereas initIntent adds
			// them only for "assistant".
			if (UtilString.isNotBlank(groupType)) {
				intent.putExtra("groupNo", groupNo);
				intent.putExtra("groupType", groupType);
				intent.putExtra("groupName", groupName);
			}
			intent.putExtra("fromPage", "diseaseManage");
			startActivityForResult(intent, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void gotoPatientEducation() {
		Intent intent = new Intent();
		intent.setClass(context, PatientEducationSendActivity.class);
		initIntent(intent);
		startActivityForResult(intent, 10);
	}

	private void gotoPatientInfo() {
		Intent intent = new Intent();
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("patient", patient);
		// Opens the patient page by intent action, without waiting for a result.
		intent.setAction("com.cyvonor.doctor.activity.patient");
		startActivity(intent);
	}

	private void gotoDiagnosisRecord() {
		Intent intent = new Intent();
		intent.setClass(context, DiagnosisRecordActivity.class);
		intent.putExtra("fromPage", "diseaseManage");
		initIntent(intent);
		startActivityForResult(intent, 10);
	}

	private void gotoDoctorRemind() {
		Intent intent = new Intent();
		intent.setClass(context, DoctorRemindListActivity.class);
		initIntent(intent);
		startActivityForResult(intent, 10);
	}

	private void gotoActualPatientList() {
		Intent intent = new Intent();
		intent.setClass(context, ActualPatientListActivity.class);
		intent.putExtra("actualPatientId", actualPatientId);
		initIntent(intent);
		startActivityForResult(intent, REQUEST_EDIT_ACTUALPATIENTPROFILE);
	}

	/**
	 * Fills the extras shared by the education, diagnosis record, remind and patient list screens.
	 * Group extras are included only when groupType is "assistant".
	 */
	private void initIntent(Intent intent) {
		intent.putExtra("patient", patient);
		intent.putExtra("currentActualPatient", currentActualPatient);
		intent.putExtra("actualPatientId", actualPatientId);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("apfullName", apfullName);
		intent.putExtra("apSex", apSex);
		intent.putExtra("apAge", apAge);
		intent.putExtra("apMarriage", apMarriage);
		if (groupType != null && groupType.equals("assistant")) {
			intent.putExtra("groupNo", groupNo);
			intent.putExtra("groupType", groupType);
			intent.putExtra("groupName", groupName);
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Dismisses the popup and the dialog so neither window outlives the activity; any
            // failure is only logged.
            if (balloon != null){
                balloon.dismiss();
            }
			if (existDialog != null){
				existDialog.dismiss();
			}
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void deleteActualPatient() {
		try {
			// Removes all cached actual patients of this patient account before a fresh list is
			// saved; failures are only logged.
			finalDb.deleteByWhere(ActualPatient.class, "patientAccountNo='" + sqlEscape(patientAccountNo) + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开通慢病随访服务
	 */
	private class OpenDiseaseManageServiceInfoThread extends Thread {
		@Override
		public void run() {
			try {
				// A blank patient account or login name returns before any request and sends no
				// message.
				if (TextUtils.isEmpty(patientAccountNo))
					return;
				if (TextUtils.isEmpty(mAccountNo))
					return;
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				params.put("groupNo", groupNo);
				params.put("actualPatientId", actualPatientId);
				params.put("diseaseManage", diseaseManageVal + "");
				String responseStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/openChronicDiseaseFollowUpService.action", params);
				// An empty response (a failed request) or an exception ends in the failure toast
				// below, which also hides the loading dialog shown before opening.
				if (responseStr != null && responseStr.length() > 0) {
					Log.e("获取就诊人返回值", responseStr);
					// A non-empty reply goes to the handler as code 21.
					Message message = handler.obtainMessage(21);
					Bundle bundle = new Bundle();
					bundle.putString("responseStr", responseStr);
					message.setData(bundle);
					handler.sendMessage(message);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message message = handler.obtainMessage(2);
			message.obj = "网络异常，请稍后重试。";
			message.sendToTarget();
			super.run();
		}
	}

	/**
	 * 加载就诊人
	 */
	private class LoadActualPatientListThread extends Thread {
		@Override
		public void run() {
			try {
				if (TextUtils.isEmpty(patientAccountNo))
					return;
				if (TextUtils.isEmpty(mAccountNo))
					return;
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				params.put("groupNo", groupNo);
				String responseStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/getDoctorActualPatientsV2.action", params);
				// A non-empty reply goes to the handler as code 22; an empty reply or an exception
				// sends nothing, so no toast appears.
				if (responseStr != null && responseStr.length() > 0) {
					Log.e("获取就诊人返回值", responseStr);
					Message message = handler.obtainMessage(22);
					Bundle bundle = new Bundle();
					bundle.putString("responseStr", responseStr);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	private class GetDiseaseManageServiceInfoThread extends Thread {
		@Override
		public void run() {
			try {
				if (TextUtils.isEmpty(patientAccountNo))
					return;
				if (TextUtils.isEmpty(mAccountNo))
					return;
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				params.put("groupNo", groupNo);
				params.put("actualPatientId", actualPatientId);
				String responseStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/getChronicDiseaseFollowUpServiceInfo.action", params);
				// A non-empty reply goes to the handler as code 20; failure is silent, as in the
				// patient list thread.
				if (responseStr != null && responseStr.length() > 0) {
					Log.e("获取就诊人返回值", responseStr);
					Message message = handler.obtainMessage(20);
					Bundle bundle = new Bundle();
					bundle.putString("responseStr", responseStr);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	private class SendCommonInquiryThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				String responseStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/sendFollowupForm.action", params);
				// Only null counts as failure here, so an empty string is still passed to the
				// handler as code 4.
				if (responseStr != null) {
					Log.e("发送随访返回值", responseStr);
					Message message = handler.obtainMessage(4);
					Bundle bundle = new Bundle();
					bundle.putString("responseStr", responseStr);
					message.setData(bundle);
					handler.sendMessage(message);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String failureMsg = "";
			if (UtilString.isBlank(failureMsg)) {
				failureMsg = "网络异常，请稍后重试。";
			}
			isLoading = false;
			Message message = handler.obtainMessage(2);
			message.obj = failureMsg;
			message.sendToTarget();
			super.run();
		}
	}

	private class GetChronicDiseaseThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				// pageNumber and actualPatientId are read from the activity's fields when the
				// thread runs, so they must be set before it starts; a null id is sent as an empty
				// string.
				params.put("pageNumber", pageNumber + "");
				params.put("actualPatientId", actualPatientId != null ? ("" + actualPatientId) : "");
				String responseStr = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/getDoctorPatientTimelines.action", params);
				// A non-empty response goes to the handler as code 3. An empty one (a failed
				// request) or an exception ends in the failure toast below.
				if (responseStr != null && responseStr.length() > 0) {
					isLoading = false;
					Log.e("收到慢病管理记录返回值", responseStr);
					Message message = handler.obtainMessage(3);
					Bundle bundle = new Bundle();
					bundle.putString("responseStr", responseStr);
					message.setData(bundle);
					handler.sendMessage(message);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String failureMsg = "";
			if (UtilString.isBlank(failureMsg)) {
				failureMsg = "网络异常，请稍后重试。";
			}
			isLoading = false;
			Message message = handler.obtainMessage(2);
			message.obj = failureMsg;
			message.arg1 = 1; // a timeline page failed: the handler steps back to the page shown
			message.sendToTarget();
			super.run();
		}
	}

	/**
	 * Static and holding only a weak reference, so queued replies do not keep a finished activity
	 * alive; messages arriving after it is collected are dropped. Created in onCreate, it handles
	 * messages on the main thread.
	 */
	static class MyHandler extends Handler {
		WeakReference<ChronicDiseaseManageActivity> mActivity;

		MyHandler(ChronicDiseaseManageActivity activity) {
			mActivity = new WeakReference<ChronicDiseaseManageActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ChronicDiseaseManageActivity activity = mActivity.get();
			if (activity == null)
				return;
			try {
				activity.hideLoadingDialog();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Message codes map to the worker threads: 20 service info, 21 open service, 22 actual
			// patient list, 3 timeline page, 4 follow-up form, 2 network failure toast (arg1 1 for a
			// timeline page, which steps load-more back). The loading dialog is hidden before
			// dispatch, whatever the code.
			switch (msg.what) {
			case 2:
				String failureMsg = (String) msg.obj;
				Toast.makeText(activity, failureMsg, Toast.LENGTH_SHORT).show();
				// Only a failed timeline page beyond the first steps back. For example, a failed
				// request for page 3 returns pageNumber to 2 and restores the load-more text, so
				// the next tap asks for page 3 again.
				if (msg.arg1 == 1 && activity.pageNumber > 1) {
					activity.pageNumber--;
					activity.moreDataTV.setText("点击加载更多数据");
				}
				break;
			case 3:
				activity.parseChronicData(msg.getData().getString("responseStr"));
				break;
			case 4:
				activity.afterSendCommonInquirySheet(msg.getData().getString("responseStr"));
				break;
			case 111:
				activity.resetPatientInfo();
				break;
			case 32:
				activity.updatePatientInfo();
				break;
			// Code 6 falls through into code 20's handling.
			case 6:
				activity.closeLoadingRL();
				// 继续处理服务信息返回值
			case 20:
				activity.afterGetDiseaseManageInfo(msg.getData().getString("responseStr"));
				break;
			case 22:
				activity.afterLoadActualPatientsInfo(msg.getData().getString("responseStr"));
				break;
			case 21:
				activity.afterOpenDiseaseManage(msg.getData().getString("responseStr"));
				break;
			}
		}
	}
}
