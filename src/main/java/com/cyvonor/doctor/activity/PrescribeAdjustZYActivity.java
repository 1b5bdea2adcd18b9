/*
 * Lets a doctor build or edit the drug list of a herbal prescription and, on a second tab, submit
 * photos of a written prescription instead. Drug searches, prescription loads, common-prescription
 * saves and uploads each run on a plain Thread that posts its outcome to MyHandler, which holds
 * the activity weakly and applies results on the UI thread. The shared lists are refilled in place
 * there, so the adapters built in initView keep working. Picking a drug fills a name-and-amount
 * editor, and addDrugToCart moves it into mPrescribeList, one row per drug name. Save checks the
 * list and then returns it to the caller, forwards it to PrescriptionAddActivity, or stores it on
 * the server as a named common prescription. Picture submit needs a doctor signature first,
 * uploads up to three files in parallel into fixed slots, and posts the prescription once every
 * upload has answered.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.DrugSearchAdapter;
import com.cyvonor.doctor.adapter.PrescribeAdapterZY;
import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.doctor.adapter.UploadPicGridAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Patient;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogDrugSelect;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//处方调整-----中草药
@SuppressLint({ "HandlerLeak", "ClickableViewAccessibility" })
public class PrescribeAdjustZYActivity extends BaseActivity implements
		OnClickListener {
	// 顶部
	@ViewInject(id = R.id.tv_call_lab)
	private TextView callLabTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(id = R.id.tv_page_title)
	private TitleTextView titleTV;
	// Patient details taken from the intent. initPicturePreView replaces sex and mobile from a
	// Patient extra, and GetDoctorPatientPrescriptionThread replaces all of them from the server;
	// they only leave this screen when save forwards to PrescriptionAddActivity.
	private String mobile;// 手机号
	private String fullname;
	private String fullName;
	private String sex;
	private String age;
	// Set from the intent. Together with addCommon it sends save down the common-prescription
	// naming path, and on its own it skips loading an existing prescription in onCreate.
	private boolean isNew;
	// 上部搜索
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	@ViewInject(id = R.id.h_listview)
	private HorizontalListView mListViewDrug;
	@ViewInject(id = R.id.drug_name)
	private TextView mNameTV;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(click = "click", id = R.id.add)
	private TextView mAddTV;
	@ViewInject(id = R.id.unit_tv)
	private TextView unitTV;
	@ViewInject(id = R.id.amount_et)
	private EditText mAmountET;
	// Search results behind the horizontal strip; afterSearchDrugs refills it in place, so
	// mDrugAdapter, which holds this same list, only needs a notify.
	private List<Drug> mDrugList;
	private DrugSearchAdapter mDrugAdapter;
	// The drug shown in the name-and-amount editor. A search tap points it at an object in
	// mDrugList, a row tap at an object already in mPrescribeList; addDrugToCart, or a second
	// delete on an empty amount, sets it back to null.
	private Drug selectedDrug;
	private PrescribeAdapterZY mPrescribeAdapter;
	@ViewInject(click = "click", id = R.id.save)
	private TextView saveTV;// 保存 返回上级页面
	private Doctor doctor;
	// Zero means not given, so onCreate falls back to the stored Doctor's value, and to 0 when
	// that is null. The value 2 changes the call label, puts the spec in front of the unit on a
	// search pick, and is sent with every drug search.
	private Integer privateClinic = 0;

	private int screenWidth;

	private Context context;
	private SharedPreferences sharedata;
	private Intent intent;
	// Read from the intent and dereferenced without a null check in onCreate and in the detail
	// threads, so callers must supply it; KLJ changes how opt and spec are filled throughout.
	private String drugType;
	// Defaults to -1 when the extra is absent. A positive value picks the second non-KLJ title,
	// and the value is forwarded on save and sent as text when a common prescription is added.
	private Integer processingWay;
	// Read from the extra spelled selectDrugFrist; when true, save opens PrescriptionAddActivity
	// instead of returning the list to the caller.
	private boolean selectDrugFirst;

	// Common-prescription mode hides the picture tab and relabels save; isUpdatePrescribe then
	// picks edit over add when the name dialog is confirmed.
	private boolean isCommonPrescribe;
	private boolean isUpdatePrescribe;
	// Id of the prescription whose items are loaded. The set-prescription picker (request 1027)
	// replaces it, and EditPrescriptionThread sends it as doctorPrescriptionId.
	private String prescriptionId;// 用于常用处方方
	private String prescriptionName;// 用于常用处方方
	private boolean addCommon;
	private String processWay;
	private int inquiryFee;
	@ViewInject(click = "click", id = R.id.ll_prescribe_call)
	private LinearLayout llModule;
	@ViewInject(click = "click", id = R.id.rl_picture)
	private RelativeLayout pictureRL;
	@ViewInject(click = "click", id = R.id.rl_manual)
	private RelativeLayout manualRL;
	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.ll_select)
	private LinearLayout llSelect;
	private List<RelativeLayout> radioList;
	private List<TextView> menuTextList;
	private List<View> radioLineList;
	// 0 for the manual tab, 1 for the picture tab; changeMenu highlights the text and underline
	// whose index equals it.
	private int currentPage = 0;
	private LinearLayout prescriptionDemoLL;// 处方示例
	@ViewInject(id = R.id.lv_reward)
	private ListView rewardsLV;
	private TipsAdapter tipsAdapter;
	private List<ExpressInfo> expressList = new ArrayList<>();
	private RelativeLayout rlTip1;
	private RelativeLayout rlPatientInfo;// 患者信息
	private Button submitBtn;
	private RelativeLayout rlMemo;
	private TextView tvMemo;
	private EditText costET;
	private String patientAccountNo;
	// Recounted from uploadPicPaths on each submit; uploadPictureSuccess starts the prescription
	// upload once resultNumber reaches it.
	private int upLoadThreadCount;// 需要上传的图片数量
	private int resultNumber;// 返回值计数
	// One url per grid slot, indexed by the slot's position in uploadPicPaths. gotoSubmit resets
	// every slot to an empty string, a successful upload writes its url, and a failed one writes
	// null.
	private String[] urls;
	private String memo;
	private String diagnosis = "";
	private String recordContent;
	private String cost = "0";
	private DialogLoading dialog_load;
	// 底部 上传图片
	private String doctorAccountNo;
	private GridView uploadPicGV;
	private UploadPicGridAdapter uploadAdapter;
	// Backs the upload grid. Real file paths sit in front, the string add marks the add tile, and
	// empty strings are blank slots; resetPath and delPic rebuild it in place, so the adapter
	// keeps the same list.
	private List<String> uploadPicPaths;
	private MyHandler handler;
	private DialogSelect existDialog;
	private DialogInput dialogInput;
	private static final int REQUEST_CAMERA = 0;
	private Patient patient = null;
	private String patientInfo = "";
	// Set by UploadPrescriptionThread from an ACK reply and forwarded to the finish page as a
	// string by gotoFinishPage.
	private JSONArray expressInfo = null;
	private DialogSelect uploadedDialog;// 上传完成提示
	private TextView tvTitleName;// 头部文字
	private boolean again;// 是否重新开方
	// Names of drugs that the new drug type lacks, shown by showOutDrugs; blank means nothing is
	// missing.
	private String outDrugs = "";// 切换药品类型后缺的药
	private DialogDrugSelect drugDialog;// 切换药品类型后缺药的弹框
	private String fromPage = "";
	private String doctorAdvice;
	private String usage;
	private String dosage;
	private String remark;
	private String qty;
	// Set to 1 whenever a drug is picked, so the first delete key on an empty amount only clears
	// the flag and a second one returns to search mode.
	private int amountEditFlag = 0;// 添加药第一次输入数量时的标志
	// Cleared by the adapter's emptyDrug callback so the next drug pick does not open the
	// keyboard; the pick handler sets it back to true right away.
	private boolean showIn2put = true;// 是否弹出搜索栏输入法键盘
	// Shared with mPrescribeAdapter. In this class it is changed only on the UI thread, and the
	// loader threads hand their new rows to MyHandler instead of touching it.
	private List<Drug> mPrescribeList;// 选中的添加的处方药品
	// The three group fields come from the intent and are forwarded to PrescriptionAddActivity
	// only when groupType is not blank.
	private String groupType;// 大处方类型
	private String groupName;// 大处方类型名称
	private String groupNo;// 大处方编号
	// Set by the set-prescription picker and sent by GetPrescriptionDetailThread, as an empty
	// string when null.
	private String selectedPreIds;// 用于治疗方案选方

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_prescribe_adjust);
		// Created before any loader thread starts, since every thread reports through it.
		handler = new MyHandler(this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		intent = getIntent();
		fromPage = intent.getStringExtra("fromPage");// 从哪个页面跳转过来的，用于处理相应逻辑
		if (fromPage == null) {
			fromPage = "";
		}
		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");
		// An explicit privateClinic extra wins; 0 here lets the stored Doctor decide below.
		privateClinic = getIntent().getIntExtra("privateClinic", 0);
		doctorAccountNo = sharedata.getString("loginname", "");
		// The logged-in doctor is cached as JSON under doctor plus the login name. Bad JSON is
		// logged and leaves doctor null, which later sends picture submit to the signature screen.
		String doctorString = sharedata.getString("doctor" + doctorAccountNo,
				"");
		if (!doctorString.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorString, Doctor.class);
				// Example: no extra and a stored value of 2 give 2; no extra and a stored null
				// give 0.
				if (privateClinic == 0) {
					privateClinic = doctor.getPrivateClinic();
				}
				if (privateClinic == null) {
					privateClinic = 0;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		if (privateClinic != null && privateClinic == 2) {
			callLabTV.setText("调用历史采购");
		}
		isCommonPrescribe = intent.getBooleanExtra("isCommonPrescribe", false);
		isUpdatePrescribe = intent.getBooleanExtra("isUpdatePrescribe", false);
		prescriptionId = intent.getStringExtra("prescriptionId");
		drugType = intent.getStringExtra("drugType");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		isNew = intent.getBooleanExtra("isNew", false);
		addCommon = intent.getBooleanExtra("addCommon", false);
		processWay = intent.getStringExtra("processWay");
		inquiryFee = intent.getIntExtra("inquiryFee", 0);
		drugType = intent.getStringExtra("drugType");
		processingWay = intent.getIntExtra("processingWay", -1);
		outDrugs = intent.getStringExtra("outDrugs");
		// 中草药处方
		if (drugType.equals("KLJ")) {
			titleTV.setText("中药颗粒剂");
		} else {
			// 有加工方式的是丸散膏丹，否则是饮片
			if(processingWay > 0) {
				// processingWay is -1 when the extra is missing, so a missing value gets the plain
				// title.
				titleTV.setText("丸散膏丹");
			} else {
				titleTV.setText("中药饮片");
			}
		}
		fullname = intent.getStringExtra("fullname");
		sex = intent.getStringExtra("sex");
		age = intent.getStringExtra("age");
		mobile = intent.getStringExtra("mobile");
		selectDrugFirst = intent.getBooleanExtra("selectDrugFrist", false);
		// In common-prescription mode the first tab shows the prescription name, or a
		// new-prescription label, and the second tab and the underline are hidden.
		if (isCommonPrescribe) {
			if (isUpdatePrescribe) {
				prescriptionName = intent.getStringExtra("name");
				if (prescriptionName == null) {
					prescriptionName = "";
				}
				menuText1.setText(prescriptionName);
			} else {
				menuText1.setText("新增常用方");
			}
			radio2.setVisibility(View.GONE);
			selectIV1.setVisibility(View.GONE);
			menuText1.setTextColor(context.getResources().getColor(R.color.c7));
			saveTV.setText("保存");
		}
		// The caller may pass the current drug list under list; without it the screen starts
		// empty.
		mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");
		if (mPrescribeList == null) {
			mPrescribeList = new ArrayList<Drug>();
		}
		// A new prescription, or one without an id, has nothing to load. Otherwise the items are
		// fetched on a worker thread, and isHistory picks the patient-history endpoint, which also
		// refills the patient fields and diagnosis.
		if (isNew || prescriptionId == null || prescriptionId.length() <= 0) {
			if (mDrugAdapter != null && mDrugList != null) {
				mDrugList.clear();
				mDrugAdapter.notifyDataSetChanged();
			}
		} else {
			boolean isHistory = intent.getBooleanExtra("isHistory", false);
			if (isHistory) {
				new GetDoctorPatientPrescriptionThread().start();
			} else {
				// 获取处方药品明细
				new GetPrescriptionDetailThread().start();
			}
		}
		// The lists and tab groups are built before initView, which binds mDrugList to its
		// adapter. The two tab lists must stay the same length for changeMenu.
		mDrugList = new ArrayList<Drug>();
		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);
		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);

		tipsAdapter = new TipsAdapter(context, expressList);
		rewardsLV = this.findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(tipsAdapter);
		manualRL.setVisibility(View.VISIBLE);
		pictureRL.setVisibility(View.GONE);
		// Must run after sharedata and doctorAccountNo are set, because it reads the stored
		// default fee.
		initPicturePreView();
		initView();// 初始化页面相关内容
		// An empty search runs once here to fill the strip; the text watcher only searches
		// non-empty input.
		new SearchDrugThread("").start();
		new GetPicturePrescriptionThread().start();

		// Arriving from a drug-type switch, the doctor first confirms the switch, with any missing
		// drugs listed.
		if (fromPage != null && fromPage.equals("changeDrugType")) {
			showOutDrugs();
		}
	}

	// With missing drugs, the message mentions them and they are passed to DialogDrugSelect; with
	// none, a short confirmation is shown. Confirm only closes the dialog, while cancel reports
	// the refusal to the caller and finishes.
	private void showOutDrugs() {
		String msg = "暂无法提供全部药材，您可以修改或删除缺少的药材。是否继续切换为"
				+ titleTV.getText().toString() + "？";
		String confirmText = "继续切换";
		if (UtilString.isBlank(outDrugs)) {
			msg = "是否确认一键转换为" + titleTV.getText().toString();
			confirmText = "确认切换";
		}
		drugDialog = new DialogDrugSelect(context, msg, outDrugs, confirmText,
				"取消", new OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm:// 确认 关闭弹框
							drugDialog.dismiss();
							break;

						case R.id.rl_cancel:// 取消 关闭弹框，放弃切换
							drugDialog.dismiss();
							cancelChangeType();
							break;
						default:
							break;
						}
					}
				});
		drugDialog.show();
	}

	// Returns RESULT_OK with opt set to cancleChangeType, which lets the caller tell a refused
	// switch from a save that carries dataJson.
	private void cancelChangeType() {

		Intent data = new Intent();
		data.putExtra("opt", "cancleChangeType");
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * 初始化页面相关元素
	 */
	private void initPicturePreView() {
		// Prepares the picture tab: counters reset, patient summary built, default fee loaded and
		// the upload grid seeded.
		upLoadThreadCount = 0;
		resultNumber = 0;
		urls = new String[] { "", "", "" };
		prescriptionDemoLL = findViewById(R.id.ll_view_demo);
		prescriptionDemoLL.setOnClickListener(this);
		rlPatientInfo = findViewById(R.id.rl_patient_info);
		tvPatientInfo = findViewById(R.id.tv_patient_info);
		rlTip1 = findViewById(R.id.rl_tip1);
		costET = findViewById(R.id.cost_et);
		submitBtn = findViewById(R.id.btn_submit);
		submitBtn.setOnClickListener(this);
		rlMemo = findViewById(R.id.memo_rl);
		rlMemo.setOnClickListener(this);
		tvMemo = findViewById(R.id.tv_memo);
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		// A Patient extra overrides the account number from the intent and shows a summary instead
		// of the tip row. Example: a patient with sex set, age 0 and no mobile shows only the name
		// and sex, since age is added only when positive.
		patient = (Patient) getIntent().getSerializableExtra("patient");
		if (patient != null) {
			patientAccountNo = patient.getAccountNo();
			patientInfo = "患者信息：" + patient.getFullName();
			sex = patient.getSex();
			if (!Util.isEmpty(sex)) {
				patientInfo += "," + sex;
			}
			if (patient.getAge() != null && patient.getAge() > 0) {
				patientInfo += "," + patient.getAge() + "岁";
			}
			mobile = this.patient.getMobile();
			if (!Util.isEmpty(mobile)) {
				patientInfo += "," + mobile;
			}
			rlPatientInfo.setVisibility(View.VISIBLE);
			tvPatientInfo.setText(patientInfo);
			rlTip1.setVisibility(View.GONE);
		} else {
			rlPatientInfo.setVisibility(View.GONE);
			tvPatientInfo.setText("");
			rlTip1.setVisibility(View.VISIBLE);
		}
		dialog_load = new DialogLoading(this);
		tvTitleName = findViewById(R.id.tv_title);
		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			tvTitleName.setText(title);
		}

		// 医生设置过的默认咨询费，没有则为空
		String inquiryFeeStr = sharedata.getString("inquiryFee_"
				+ doctorAccountNo, "");
		// The default fee is stored per doctor under inquiryFee_ plus the login name; when there
		// is none, the field stays empty.
		if (TextUtils.isEmpty(inquiryFeeStr)) {
			inquiryFeeStr = "";
		}
		costET.setText(inquiryFeeStr);
		again = getIntent().getBooleanExtra("again", false);// 判断是否重新开方
		diagnosis = getIntent().getStringExtra("diagnosis");

		recordContent = getIntent().getStringExtra("recordContent");
		uploadPicGV = findViewById(R.id.gv_upload_pic);
		// The grid starts as the add tile plus two blank slots. MyHandler case 6 takes a delPic
		// path from the message data and passes it on to delPic.
		uploadPicPaths = new ArrayList<String>();
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		// The adapter receives the handler and the list, and is given 3 as its last argument.
		uploadAdapter = new UploadPicGridAdapter(context, handler,
				uploadPicPaths, screenWidth, 0, 3);
		uploadPicGV.setAdapter(uploadAdapter);
		uploadPicGV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
	}

	private void initView() {
		// Both adapters wrap list objects that are later refilled in place, so refreshes only need
		// notifyDataSetChanged.
		mDrugAdapter = new DrugSearchAdapter(this, mDrugList);
		mListViewDrug.setAdapter(mDrugAdapter);

		// A search tap opens the editor for that drug, focuses the amount field and shows the
		// keyboard.
		mListViewDrug.setOnItemClickListener(new OnItemClickListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				amountEditFlag = 1;
				Drug drug = mDrugList.get(position);
				selectedDrug = drug;
				mSearchET.setVisibility(View.GONE);
				mNameTV.setVisibility(View.VISIBLE);
				mNameTV.setText(selectedDrug.getDrugName());
				mAmountET.setVisibility(View.VISIBLE);
				mAmountET.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mAmountET, InputMethodManager.SHOW_FORCED);

				// The delayed keyboard open only fires when the prescription is still empty, no
				// emptyDrug callback has just suppressed it, and the amount field already holds
				// text.
				if (mPrescribeList.size() == 0 && showIn2put
						&& !TextUtils.isEmpty(mAmountET.getText().toString())) {
					openKeyboard(new Handler(), 500);// 选择药品后立即弹出输入法键盘，适用于没有添加任何药品的时候；
				}
				showIn2put = true;

				// KLJ drugs keep their own opt, or an empty one; other types always start with the
				// default opt.
				if (drugType != null && drugType.equals("KLJ")) {// 颗粒剂
					String opt = selectedDrug.getOpt() != null ? selectedDrug
							.getOpt() : "";
					selectedDrug.setOpt(opt);
				} else {
					// 非颗粒剂默认常规
					selectedDrug.setOpt("常规");
				}

				String unit = selectedDrug.getUnit() != null ? selectedDrug
						.getUnit() : "";
				// With privateClinic 2, the unit is shown with the spec in front; e.g. spec 10g
				// and unit bag show 10g/bag.
				if (privateClinic != null && privateClinic == 2
						&& UtilString.isNotBlank(selectedDrug.getSpec())) {
					unit = selectedDrug.getSpec() + "/" + unit;
				}
				unitTV.setText(unit);
			}
		});

		// 1.中草药
		if (drugType != null && drugType.equals("ZY")) {
			// ZY passes true as the third adapter argument, and every other type passes false.
			mPrescribeAdapter = new PrescribeAdapterZY(this, mPrescribeList,
					true, privateClinic, drugType);
		} else {
			mPrescribeAdapter = new PrescribeAdapterZY(this, mPrescribeList,
					false, privateClinic, drugType);
		}
		// 接口提供删除缺药的回调方法
		mPrescribeAdapter
				.setListener(new PrescribeAdapterZY.emptyDrugListener() {

					@Override
					public void emptyDrug() {
						// 隐藏键盘
						View v = getWindow().peekDecorView();
						// showIn2put is cleared only when a decor view exists to take the keyboard
						// away from.
						if (v != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							showIn2put = false;
						}

					}
				});
		mListViewPrescribe.setAdapter(mPrescribeAdapter);

		// Tapping a prescribed row reopens it for editing. The same Drug object becomes
		// selectedDrug, and its qty fills the amount field fully selected so typing replaces it.
		// Here the unit is shown without the spec.
		mListViewPrescribe.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Object prescribeDrug = parent.getItemAtPosition(position);
				if (prescribeDrug == null) {
					return;
				}
				if (!(prescribeDrug instanceof Drug)) {
					return;
				}
				amountEditFlag = 1;
				selectedDrug = (Drug) prescribeDrug;
				mSearchET.setVisibility(View.GONE);
				mNameTV.setVisibility(View.VISIBLE);
				mNameTV.setText(selectedDrug.getDrugName());
				mAmountET.setVisibility(View.VISIBLE);
				mAmountET.setText("" + selectedDrug.getQty());
				mAmountET.requestFocus();
				mAmountET.setSelection(("" + selectedDrug.getQty()).length());
				Selection.selectAll(mAmountET.getText());

				String unit = selectedDrug.getUnit();
				if (unit == null) {
					unit = "";
				}
				unitTV.setText(unit);

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mAmountET, InputMethodManager.SHOW_FORCED);
			}
		});

		// Example: after a pick the flag is 1; a delete on an empty amount only resets it to 0,
		// and the next delete on an empty amount hides the editor, drops selectedDrug and
		// refocuses search. Enter adds the drug. Returning false lets the field still handle the
		// key.
		mAmountET.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DEL:
					if (mAmountET.getText().toString().equals("")) {
						if (amountEditFlag == 1) {
							amountEditFlag = 0;
							return false;
						}
						mNameTV.setVisibility(View.GONE);
						mAmountET.setVisibility(View.GONE);
						mAmountET.clearFocus();
						selectedDrug = null;
						mSearchET.setVisibility(View.VISIBLE);
						mSearchET.setText("");
						mSearchET.requestFocus();
					}
					break;
				case KeyEvent.KEYCODE_ENTER:
					addDrugToCart();
					break;
				}
				return false;
			}
		});

		mAmountET.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The add button turns green only while the trimmed amount is non-empty.
				String input = s.toString().trim();
				if (input.length() > 0) {
					mAddTV.setBackground(context
							.getResources()
							.getDrawable(
									R.drawable.button_corner20_green_no_border));
				} else {
					mAddTV.setBackground(context
							.getResources()
							.getDrawable(
									R.drawable.button_corner20_gray_no_border));
				}
			}
		});

		mSearchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each non-empty change starts its own search thread. Replies are applied in
				// arrival order, so the strip shows whichever search answered last.
				String searchString = s.toString().trim();
				if (searchString.length() >= 1) {
					new SearchDrugThread(searchString).start();
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The leave-confirmation dialog is dismissed so it does not outlive the activity.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			// With no fromPage, leaving with drugs asks first. In these dialogs rl_confirm carries
			// the keep-editing label and only closes the dialog, while rl_cancel carries the
			// discard label and finishes.
			if (UtilString.isBlank(fromPage)) {
				if (mPrescribeList != null && mPrescribeList.size() > 0) {
					existDialog = new DialogSelect(
							context,
							"您已添加药品，确定放弃吗？",
							"",
							"继续编辑",
							"放弃",
							new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									switch (v.getId()) {
									case R.id.rl_confirm:// 确认 关闭弹框
										existDialog.dismiss();
										break;

									case R.id.rl_cancel:// 取消 关闭弹框，放弃旧处方
										existDialog.dismiss();
										finish();
										break;
									default:
										break;
									}
								}
							});
					existDialog.show();
				} else {

					finish();
				}
			} else if (fromPage.equals("changeDrugType")) {
				if (mPrescribeList != null && mPrescribeList.size() > 0) {
					existDialog = new DialogSelect(
							context,
							"您确定放弃切换药品类型吗？",
							"",
							"继续编辑",
							"放弃",
							new android.view.View.OnClickListener() {

								@Override
								public void onClick(View v) {
									switch (v.getId()) {
									case R.id.rl_confirm:// 确认 关闭弹框
										existDialog.dismiss();
										break;

									case R.id.rl_cancel:// 取消 关闭弹框，放弃旧处方
										existDialog.dismiss();
										closeInputKeyboard();
										finish();
										break;
									default:
										break;
									}
								}
							});
					existDialog.show();
				} else {

					finish();
				}
			} else {
				closeInputKeyboard();
				finish();
			}

			break;
		case R.id.iv_patient_selected:// 选择咨询患者
			// These branches reuse the activity's own intent object, so every extra already on it
			// is carried to the next screen as well.
			intent.setClass(this, PatientListActivity.class);
			intent.putExtra("pickPatient", true);
			startActivityForResult(intent, 30);
			break;
		case R.id.add:
			addDrugToCart();
			break;
		case R.id.ll_prescribe_call:// 套方
			// The set-prescription picker answers on request 1027, where onActivityResult loads
			// the chosen prescription's items.
			intent.setClass(this, PrescribeZYActivity.class);
			intent.putExtra("patientAccountNo", patientAccountNo);
			intent.putExtra("drugType", drugType);
			intent.putExtra("processingWay", processingWay);
			intent.putExtra("isCommonPrescribe", isCommonPrescribe);
			intent.putExtra("diagnosis", diagnosis == null ? "" : diagnosis);
			startActivityForResult(intent, 1027);
			break;
		case R.id.rl_menu1:
			currentPage = 0;
			changeMenu();
			manualRL.setVisibility(View.VISIBLE);
			pictureRL.setVisibility(View.GONE);
			saveTV.setVisibility(View.VISIBLE);
			break;
		case R.id.rl_menu2:
			// Camera permission is requested before the switch, and the save label is hidden while
			// the picture tab shows.
			handleCameraPermission();
			currentPage = 1;
			changeMenu();
			closeInputKeyboard();
			manualRL.setVisibility(View.GONE);
			pictureRL.setVisibility(View.VISIBLE);
			saveTV.setVisibility(View.GONE);
			break;
		case R.id.save:// 保存 返回上级页面
			// Save checks in this order: missing drugs when switching type, then any drug with
			// quantity 0, then either the common-prescription naming path or a non-empty list.
			if (fromPage != null && fromPage.equals("changeDrugType")) {
				int loseCount = 0;
				for (Drug drug : mPrescribeList) {
					// A null matched counts as present; only an explicit 0 blocks the save.
					if (drug.getMatched() != null && drug.getMatched() == 0) {
						loseCount++;
					}
				}
				if (loseCount > 0) {
					showErrorMsg("请先删除缺药的药材！");
					return;
				}
			}
			for (Drug drug : mPrescribeList) {
				if (drug.getQty() == 0) {
					Toast.makeText(this, "请输入每一味药的数量", Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
			// Saving a new common prescription stops here. Confirming the name dialog starts
			// AddPrescriptionThread, or EditPrescriptionThread when updating, and the reply comes
			// back as message 3 or 5.
			if (isNew && addCommon) {
				if (mPrescribeList.size() == 0) {
					Toast.makeText(this, "请添加至少一味药", Toast.LENGTH_SHORT).show();
					return;
				} else {
					for (Drug drug : mPrescribeList) {
						if (drug.getQty() == 0) {
							Toast.makeText(this, "请输入每一味药的数量",
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// 添加到常用方
					EditText inputServer = new EditText(this);
					inputServer.setBackgroundResource(R.color.dialog_gray);
					if (isUpdatePrescribe) {
						String currentName = menuText1.getText().toString()
								.trim();
						inputServer.setText(currentName);
						inputServer.setSelection(currentName.length());
					}
					inputServer.requestFocus();
					openKeyboard(handler, 300);
					showPrescriptionNameInputDialog("请输入处方名称",
							prescriptionName);
					return;
				}
			} else {
				if (mPrescribeList.size() == 0) {
					Toast.makeText(this, "请添加至少一味药", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// 强制隐藏键盘
			imm.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);

			// The list goes back both as dataJson built by JsonUtil and, below, as the serialized
			// list itself.
			Log.e("当前Json", JsonUtil.getDrugJson(mPrescribeList));
			intent.putExtra("dataJson", JsonUtil.getDrugJson(mPrescribeList));
			intent.putExtra("inquiryFee", inquiryFee);
			intent.putExtra("diagnosis", diagnosis == null ? "" : diagnosis);
			// 先选药的跳转到新增处方，否则带回上级页面
			if (!selectDrugFirst) {
				// Without selectDrugFirst the caller gets the result. Otherwise
				// PrescriptionAddActivity starts and this screen finishes at once rather than
				// waiting on request 50.
				intent.putExtra("list", (Serializable) mPrescribeList);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// 跳转到新增处方页面
				intent.putExtra("drugList", (Serializable) mPrescribeList);
				intent.putExtra("drugType", drugType);
				intent.putExtra("processingWay", processingWay);
				intent.putExtra("patientAccountNo", patientAccountNo);
				intent.putExtra("fullname", fullname == null ? "" : fullname);
				intent.putExtra("mobile", mobile == null ? "" : mobile);
				intent.putExtra("sex", sex == null ? "" : sex);
				intent.putExtra("age", age == null ? "" : age);
				intent.putExtra("isNew", true);
				intent.putExtra("addCommon", false);
				intent.putExtra("selectDrugFrist", selectDrugFirst);

				// Group details travel only when a group type was given to this screen.
				if (UtilString.isNotBlank(groupType)) {
					// 大处方的相关信息带入新增处方页面
					intent.putExtra("groupNo", groupNo);
					intent.putExtra("groupType", groupType);
					intent.putExtra("groupName", groupName);
				}

				intent.setClass(this, PrescriptionAddActivity.class);
				startActivityForResult(intent, 50);
				finish();
			}
			break;

		default:
			break;
		}
	}

	private void closeInputKeyboard() {
		// Tries the search field's window token first, and falls back to the amount field's only
		// when the first call reports nothing hidden.
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 强制隐藏键盘
		if (!imm.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0)) {
			imm.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
		}
	}

	private void changeMenu() {
		// Colours the tab whose index equals currentPage green and the others gray, and shows only
		// that tab's underline.
		int green = getResources().getColor(R.color.green_default);
		int gray = getResources().getColor(R.color.news_title_color);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView tv = menuTextList.get(i);
			if (i == currentPage) {
				tv.setTextColor(green);
			} else {
				tv.setTextColor(gray);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View line = radioLineList.get(i);
			if (i == currentPage) {
				line.setBackgroundColor(green);
			} else {
				line.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	private void addDrugToCart() {
		// Needs a picked drug and a non-zero whole amount; e.g. an input of 007 is stored as 7.
		if (selectedDrug == null) {
			Toast.makeText(this, "请选择要添加的药品", Toast.LENGTH_SHORT).show();
			return;
		}
		String number = mAmountET.getText().toString().trim();
		if (number == null || number.length() == 0
				|| Integer.valueOf(number) == 0) {
			Toast toast = Toast.makeText(this, "请输入正确的药品数量",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		int qty = Integer.parseInt(number);
		selectedDrug.setQty(qty);
		// 这味药已存在时，删掉先前的
		for (int i = mPrescribeList.size() - 1; i >= 0; i--) {
			// Every row with the same name is removed, scanning backwards so a removal does not
			// skip rows. Example: [A, B, A] plus a new A removes index 2, then 0, leaving [B]; the
			// add gives [B, A], so an edited row moves to the end.
			if (mPrescribeList.get(i).getDrugName()
					.equals(selectedDrug.getDrugName())) {
				mPrescribeList.remove(i);
			}
		}
		// The editor then goes back to search mode with an empty search field.
		mPrescribeList.add(selectedDrug);
		selectedDrug = null;
		mSearchET.setVisibility(View.VISIBLE);
		mSearchET.setText("");
		mSearchET.requestFocus();
		mNameTV.setVisibility(View.GONE);
		mAmountET.setText("");
		mAmountET.setVisibility(View.GONE);
		mPrescribeAdapter.notifyDataSetChanged();
		// When the new last row is off screen, the list scrolls to it.
		if (mListViewPrescribe.getLastVisiblePosition() < mPrescribeList.size() - 1) {
			// 最后一行不可见时滚动到最后一行
			mListViewPrescribe.setSelection(mPrescribeList.size() - 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		// index counts the drugs walked; on a match it is that drug's position, and it is posted
		// as message 106 to scroll there.
		int index = -1;
		if (resultCode == RESULT_OK) {
			// Request 1001 carries a drugId and new opt text; a blank id or missing text is
			// ignored. Ids are compared as integers, so 007 and 7 match.
			if (requestCode == 1001 && data != null) {// 药品明细备注
				String drugId = data.getStringExtra("drugId");
				if (UtilString.isBlank(drugId)) {
					return;
				}
				int sdrugId = Integer.valueOf(drugId);
				String newOpt = data.getStringExtra("content");

				if (newOpt == null) {
					return;
				}

				for (Drug drug : mPrescribeList) {
					index++;
					if (Integer.valueOf(drug.getDrugId()) == sdrugId) {
						drug.setOpt(newOpt);
						break;
					}
				}
				mPrescribeAdapter.notifyDataSetChanged();
				if (index >= 0) {
					// 处方药品明细修改备注时，刷新在某一个位置的item 不然会乱
					Message message = handler.obtainMessage(106);
					message.obj = index;
					message.sendToTarget();
				}
			} else if (requestCode == 1027) {
				// The picked prescription replaces prescriptionId and diagnosis and may carry
				// selectedPreIds; its items then replace the list through message 1.
				prescriptionId = data.getStringExtra("prescriptionId");
				selectedPreIds = data.getStringExtra("selectedPreIds");
				diagnosis = data.getStringExtra("diagnosis");
				boolean isHistory = data.getBooleanExtra("isHistory", false);
				if (isHistory) {
					new GetDoctorPatientPrescriptionThread().start();
				} else {
					// 获取处方药品明细
					new GetPrescriptionDetailThread().start();
				}
			} else if (requestCode == 1) {
				// Request 1 returns a local image path, which is added to the grid.
				String path = data.getStringExtra("path");
				if (path != null && !path.equals("")) {
					resetPath(path);
				}
			} else if (requestCode == 27) {// 选择处方图片返回
				// A chosen picture prescription is passed straight up to the caller.
				setResult(RESULT_OK, data);
				finish();
			} else if (requestCode == 105) {// 电子签名
				// After signing, a non-empty doctorSignPic lets submit continue with the uploads.
				String path = data.getStringExtra("doctorSignPic");
				if (!TextUtils.isEmpty(path)) {
					gotoSubmit();
				} else {
					Toast.makeText(this, "签名失败，处方不能提交", Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else if (resultCode == 51) {// 获取开具处方的参数
			// Result code 51 is handled for any request code. Its parameters are copied onto the
			// activity's intent, which save later hands back as the result.
			intent.putExtra("diagnosis", data.getStringExtra("diagnosis"));
			intent.putExtra("remark", data.getStringExtra("remark"));
			intent.putExtra("usage", data.getStringExtra("usage"));
			intent.putExtra("dosage", data.getStringExtra("dosage"));
			intent.putExtra("qty", data.getIntExtra("qty", 0));
			intent.putExtra("prescriptionName",
					data.getStringExtra("prescriptionName"));
			intent.putExtra("inquiryFee", data.getStringExtra("inquiryFee"));
		}
	}

	private void afterPrescriptionDetailLoaded() {
		// The list is refilled by MyHandler before this runs, so only the adapter refresh is left
		// to do.
		if (mPrescribeList == null) {
			mPrescribeList = new ArrayList<Drug>();
		}
		mPrescribeAdapter.notifyDataSetChanged();
	}

	private void afterSearchDrugs(Object obj) {
		if (obj == null) {
			return;
		}
		// The cast matches SearchDrugThread, which always sends a LinkedList.
		LinkedList<Drug> list = (LinkedList<Drug>) obj;
		mDrugList.clear();
		mDrugList.addAll(list);
		mDrugAdapter.notifyDataSetChanged();
	}

	private void editCommonPrescription(Object obj) {
		if (obj == null) {
			return;
		}
		// Both add and edit replies land here; the returned id and the entered name go back to the
		// caller, and the screen ends.
		String result = (String) obj;
		// 编辑成功
		Intent data = new Intent();
		data.putExtra("id", result);
		data.putExtra("name", prescriptionName);
		setResult(RESULT_OK, data);
		finish();
	}

	// Scrolls the prescription list to the row whose note was just changed.
	private void refreshListView(int index) {
		mListViewPrescribe.setSelection(index);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The demo preview gets the demo drawable's resource path as both its full and small
		// image, flagged with isDemo Y.
		case R.id.ll_view_demo:// 处方示例
			Intent PreviewIntent = new Intent(this,
					PicturePreviewActivity.class);
			PreviewIntent.putExtra("url", getIdentify());
			PreviewIntent.putExtra("smallPath", getIdentify());
			PreviewIntent.putExtra("isDemo", "Y");
			startActivity(PreviewIntent);
			break;
		case R.id.btn_submit:
			// 提交按钮
			upLoadThreadCount = 0;
			// Submit needs at least one picture. A doctor without a stored signature, or no cached
			// doctor at all, signs first, and request 105 then calls gotoSubmit.
			for (String uploadPath : uploadPicPaths) {
				if (uploadPath != null && !uploadPath.equals("")
						&& !uploadPath.equals("add")) {
					upLoadThreadCount++;
				}
			}
			if (upLoadThreadCount == 0) {
				Toast.makeText(this, "请添加至少一张图片", Toast.LENGTH_SHORT).show();
				return;
			} else {
				// 没有签名时先去签名
				if (doctor == null
						|| TextUtils.isEmpty(doctor.getDoctorSignPic())) {
					intent.setClass(context, SignatureActivity.class);
					intent.putExtra("fromActivity", "prescription");
					startActivityForResult(intent, 105);
				} else {
					gotoSubmit();
				}
			}
		default:
			break;
		case R.id.inquery_fee_rl:// 快捷输入金额
			intent.setClass(this, EditActivity.class);
			intent.putExtra("title", "请输入咨询费");
			intent.putExtra("number", true);
			startActivityForResult(intent, 104);
			break;
		}
	}

	private void showPrescriptionNameInputDialog(String title, String content) {
		// An empty name shows a toast, yet the dialog still closes and no thread starts; a named
		// confirm picks edit or add by isUpdatePrescribe.
		dialogInput = new DialogInput(context, title, content,
				null, null, new OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm:// 确认 关闭弹框
							prescriptionName = dialogInput.getContent();
							if (prescriptionName == null
									|| prescriptionName.length() <= 0) {
								Toast.makeText(
										PrescribeAdjustZYActivity.this,
										"处方名称不能为空", Toast.LENGTH_SHORT)
										.show();
							} else {
								if (isUpdatePrescribe) {
									new EditPrescriptionThread().start();
								} else {
									new AddPrescriptionThread().start();
								}
							}
							dialogInput.dismiss();
							break;

						case R.id.rl_cancel:// 取消 关闭弹框
							dialogInput.dismiss();
							break;
						default:
							break;
						}
					}
				});
		dialogInput.show();
	}

	// 刷新上传图片列表
	private void initUploadAdapter() {
		// Called after uploadPicPaths is rebuilt in place, so the grid redraws from the same list.
		uploadAdapter.notifyDataSetChanged();
	}

	private void gotoFinishPage() {// 跳转到完成页
		// expressInfo is written by UploadPrescriptionThread before it posts 101, so it is ready
		// here; the finish page gets it as a JSON string, along with the patient when there is
		// one.
		Intent finishIntent = new Intent(PrescribeAdjustZYActivity.this,
				PrescriptionFinishedActivity.class);
		finishIntent.putExtra("fromActivity", "picture");
		if (expressInfo != null) {
			finishIntent.putExtra("expressInfo", expressInfo.toString());
		}
		if (patient != null) {
			finishIntent.putExtra("patient", patient);
		}
		startActivity(finishIntent);
		finish();
	}

	private void deletePicProcess(Message msg) {
		// A missing or empty delPic path is ignored.
		Bundle data = msg.getData();
		String delPath = data.getString("delPic");
		if (delPath == null || delPath.equals("")) {
			return;
		} else {
			delPic(delPath);
		}
	}

	private void uploadPictureSuccess(Message msg) {
		resultNumber++;
		String url = (String) msg.obj;
		urls[msg.arg1] = url;
		// The prescription is sent only when every upload returned a url; otherwise the doctor is
		// told the submission failed.
		// Uploads run in parallel and their replies arrive in any order, so the slot is taken from
		// arg1 rather than arrival order. The prescription is sent only once the reply count
		// reaches upLoadThreadCount. A failed upload also sends message 103, just without obj, so
		// it counts as a reply and leaves a null url in its slot.
		if (resultNumber >= upLoadThreadCount) {// 全部返回了图片ID
			// Example: pictures in slots 0 and 1 set upLoadThreadCount to 2. Both replies fill
			// urls[0] and urls[1]; slot 2 keeps its empty string, which passes this check and goes
			// out as an empty picPath3.
			for (String u : urls) {
				if (u == null) {
					submitPicturePreFailure("网络异常，请稍后重试");
					return;
				}
			}
			// Memo and fee are read here on the UI thread, and the upload thread then only reads
			// these fields.
			memo = tvMemo.getText().toString();
			cost = costET.getText().toString();
			new UploadPrescriptionThread().start();// 图片上传服务器后再上传处方
		}
	}

	private void submitPicturePreFailure(String msgStr) {
		// Every failure path closes the loading dialog and re-enables submit, which gotoSubmit
		// disabled.
		if (dialog_load != null) {
			dialog_load.dismiss();
		}
		submitBtn.setEnabled(true);
		Toast.makeText(this, msgStr, Toast.LENGTH_SHORT).show();
	}

	static class MyHandler extends Handler {
		/**
		 * Holds the activity weakly, so messages that arrive after it is gone are dropped at the
		 * null check.
		 */
		WeakReference<PrescribeAdjustZYActivity> mActivity;

		MyHandler(PrescribeAdjustZYActivity activity) {
			mActivity = new WeakReference<PrescribeAdjustZYActivity>(activity);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			PrescribeAdjustZYActivity instance = mActivity.get();
			if (instance == null) {
				return;
			}
			// Producers: 1 from the two detail loaders, 2 from search, 3 and 5 from the
			// common-prescription threads, 20 from the tips loader, 101, 102 and 105 from the
			// prescription upload, 103 from each picture upload and 106 from onActivityResult.
			switch (msg.what) {
			case 1:
				// The shared list is cleared and refilled in place, so mPrescribeAdapter keeps its
				// reference.
				instance.mPrescribeList.clear();
				instance.mPrescribeList.addAll((List<Drug>) msg.obj);
				instance.afterPrescriptionDetailLoaded();
				// 获取处方药品明细完成
				break;
			case 2:
				instance.afterSearchDrugs(msg.obj);
				break;
			case 3:
				instance.editCommonPrescription(msg.obj);
				break;
			case 5:
				// Only a String obj is shown; anything else is ignored.
				if (msg.obj instanceof String) {
					instance.showErrorMsg((String) msg.obj);
				}
				break;
			case 6:// 删除上传处方图片
				instance.deletePicProcess(msg);
				break;
			case 20:
				instance.afterLoadPicturePreTips(msg.getData().getString("resultJsonStr"));
				break;
			case 101:
				// 上传图片处方成功，跳转完成页
				String message = (String) msg.obj;
				instance.gotoFinishPage();
				break;
			case 102:
				instance.submitPicturePreFailure((String) msg.obj);
				break;
			case 103:// 单张图片上传返回
				instance.uploadPictureSuccess(msg);
				break;
			case 105:// 上传处方失败
				instance.submitPicturePreFailure("网络异常，请稍后重试");
				break;
			case 106:// 刷新指定item
				// obj must be an Integer row index.
				instance.refreshListView((Integer) msg.obj);
				break;
			case 301:
				instance.handleCameraPermission();
			default:
				break;
			}
		}
	}

	protected static String getAbsoluteImagePath(Context context, Uri uri) {
		// Asks the content resolver for the media store DATA column of the uri and returns it from
		// the first row; the query must return a cursor with at least one row.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, proj, null,
				null, null);

		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		cursor.moveToFirst();


		return cursor.getString(column_index);
	}

	private String getIdentify() {
		// Built from the demo drawable's package, type and entry names, then passed through
		// File.getAbsolutePath.
		String path = "android.resource://"
				+ getResources().getResourcePackageName(R.drawable.prescription_demo) + "/"
				+ getResources().getResourceTypeName(R.drawable.prescription_demo) + "/"
				+ getResources().getResourceEntryName(R.drawable.prescription_demo);
		return new File(path).getAbsolutePath();
	}

	private void showExistDialog() {
		existDialog = new DialogSelect(context, "您上传了处方,是否放弃？", "", "继续编辑",
				"放弃", new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm:// 确认 关闭弹框
							existDialog.dismiss();
							break;

						case R.id.rl_cancel:// 取消 关闭弹框，放弃旧处方
							existDialog.dismiss();
							finish();
							break;
						default:
							break;
						}
					}
				});
		existDialog.show();
	}

	/**
	 * 提交选中的图片
	 */
	private void gotoSubmit() {
		// Uploads start in parallel, with each picture's list position as its slot. Example:
		// [a.jpg, b.jpg, add] counts 2 and uploads a.jpg as slot 0 and b.jpg as slot 1.
		upLoadThreadCount = 0;
		for (String uploadPath : uploadPicPaths) {
			if (uploadPath != null && !uploadPath.equals("")
					&& !uploadPath.equals("add")) {
				upLoadThreadCount++;
			}
		}
		if (upLoadThreadCount == 0) {
			Toast.makeText(this, "请添加至少一张图片", Toast.LENGTH_SHORT).show();
		} else {
			// Submit stays disabled until a failure message re-enables it or the finish page takes
			// over.
			submitBtn.setEnabled(false);
			if (dialog_load != null) {
				dialog_load.show("上传中");
			}
			// The reply counter and the slots are reset before any upload thread starts, so no
			// reply is wiped by the reset.
			resultNumber = 0;
			urls = new String[] { "", "", "" };
			int currentUpload = 0;
			for (String uploadPath : uploadPicPaths) {
				if (uploadPath != null && !uploadPath.equals("")
						&& !uploadPath.equals("add")) {
					uploadFile(uploadPath, currentUpload);
				}
				currentUpload++;
			}
		}
	}

	/**
	 * 重置uploadPicPaths中存储的路径 拼接add
	 * 
	 * @param uploadPath
	 */
	private void resetPath(String uploadPath) {
		// Real paths are kept in order, blanks and the add tile are dropped, the new path is
		// appended, and the tile returns only while fewer than three pictures exist. Example:
		// [add, "", ""] plus p gives [p, add]; [p1, p2, add] plus p3 gives [p1, p2, p3].
		List<String> temp = new ArrayList<>();
		for (String path : uploadPicPaths) {
			if (path != null && !path.equals("") && !path.equals("add")) {
				temp.add(path);
			}
		}
		temp.add(uploadPath);
		if (temp.size() < 3) {
			temp.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(temp);
		initUploadAdapter();
	}

	/**
	 * 根据路径删除 uploadPicPaths中存在的路径 拼接add
	 * 
	 * @param uploadPath
	 */
	private void delPic(String uploadPath) {
		// Drops every copy of the path together with the blanks and the add tile, then adds the
		// tile back when there is room. Example: [p1, p2, p3] with p2 deleted gives [p1, p3, add].
		List<String> temp = new ArrayList<>();
		for (String path : uploadPicPaths) {
			if (path != null && !path.equals("") && !path.equals("add")
					&& !path.equals(uploadPath)) {
				temp.add(path);
			}
		}
		if (temp.size() < 3) {
			temp.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(temp);
		initUploadAdapter();
	}

	/**
	 * 根据本地图片获取缩略图
	 * 
	 * @param path
	 * @return
	 */
	public Bitmap createBitmap(String path) {
		// The first decode only reads the bounds. The second decodes at roughly half width and
		// height, and the result is center-cropped to a square on its shorter side; e.g. a
		// 4000x3000 photo decodes to 2000x1500 and returns 1500x1500. A file that cannot be
		// decoded gives a null bitmap, the size call throws, and null is returned.
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;// 为true时，只对bitmap进行编码读取而不读具体的像素，只读边框
			Bitmap mBitmap = BitmapFactory.decodeFile(path, opts);

			int imgHeight = opts.outHeight;// 图片原先的高
			int imgWidth = opts.outWidth;// 图片原先的宽

			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			newOpts.inSampleSize = 2;
			newOpts.inJustDecodeBounds = false;
			newOpts.outHeight = 0;
			newOpts.outWidth = 0;
			mBitmap = BitmapFactory.decodeFile(path, newOpts);

			if (mBitmap.getHeight() == mBitmap.getWidth()) {
				bitmap = mBitmap;
			} else {
				if (mBitmap.getHeight() > mBitmap.getWidth()) {
					bitmap = ThumbnailUtils.extractThumbnail(mBitmap,
							mBitmap.getWidth(), mBitmap.getWidth());
				} else {
					bitmap = ThumbnailUtils.extractThumbnail(mBitmap,
							mBitmap.getHeight(), mBitmap.getHeight());
				}
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 上传单张图片
	 * 
	 * @param uploadFile
	 * @param order
	 */
	public void uploadFile(final String uploadFile, final int order) {

		// The uploaded name is the part after the last slash, or the whole path when there is
		// none.
		final String fName = uploadFile.substring(uploadFile.lastIndexOf("/") + 1);
		Log.e("上传文件名", fName);

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Each path through this try ends with one message 103 whose arg1 is the slot.
					// It carries the url when errorCode is ACK and no obj otherwise, so the
					// counter in uploadPictureSuccess still advances.
					String responseMsg = FileUploadUtil.uploadForumPicFile(
							"https://files.example/uploadServlet?picType=prescription",
							uploadFile, fName);

					boolean uploadSuccess = false;
					if (responseMsg != null && !responseMsg.equals("")) {
						Log.e("上传图片返回值", responseMsg);
						JSONObject jsonFromResponse = new JSONObject(
								responseMsg);
						if (jsonFromResponse.getString("errorCode") != null
								&& jsonFromResponse.getString("errorCode")
										.equals("ACK")) {
							String url = jsonFromResponse.getString("result");
							if (url != null) {
								uploadSuccess = true;
								Message msg = handler.obtainMessage(103);
								msg.arg1 = order;
								msg.obj = url;
								msg.sendToTarget();

							}
						}
					} else {
						Log.e("上传图片返回值", "为空");
					}
					if (!uploadSuccess) {
						Message msg = handler.obtainMessage(103);
						msg.arg1 = order;
						msg.sendToTarget();

					}

				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(103);
					msg.arg1 = order;
					msg.sendToTarget();
				}

			}
		}).start();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹球或者实体按键会移动焦点）
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// On each touch-down with a focused view, the keyboard is hidden when
			// isShouldHideKeyboard agrees; the event always continues to super.
			View v = getCurrentFocus();
			if (v != null && isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private TextView tvPatientInfo;

	/**
	 * 显示图片处方的说明提示
	 */
	private void afterLoadPicturePreTips(String resultStr) {
		// Ignored unless the reply is ACK. The tips list then becomes a heading row followed by
		// one child row per tip, or stays empty when there are none, and resetListViewHeightLayout
		// is called for the list afterwards.
		if (TextUtils.isEmpty(resultStr)) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(resultStr);
			if (!jsonObject.has("errorCode")) {
				return;
			}
			String errorCode = jsonObject.getString("errorCode");
			if (!"ACK".equals(errorCode)) {
				return;
			}
			expressList.clear();
			JSONArray tips = jsonObject.getJSONArray("tips");
			if (tips != null && tips.length() > 0) {
				ExpressInfo expressInfo = new ExpressInfo();
				expressInfo.setContent("说明");
				expressInfo.setGroup(true);
				expressList.add(expressInfo);
				for (int i = 0; i < tips.length(); i++) {
					ExpressInfo expressChild = new ExpressInfo();
					expressChild.setContent(tips.getString(i)); // tips的内容
					expressChild.setGroup(false);
					expressList.add(expressChild);
				}
			}
			tipsAdapter.notifyDataSetChanged();
			resetListViewHeightLayout(rewardsLV, tipsAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取图片处方相关
	 */
	private class GetPicturePrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				// Sends an empty POST. A non-empty reply is handed to the UI thread in message
				// 20's data bundle under resultJsonStr; failures post nothing.
				Map<String, String> requestData = new HashMap<String, String>();
				String url = "https://api.example/gateway/getPicturePrescriptionTips.action";
				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, requestData);
				if (resultStr != null && resultStr.length() > 0) {
					Message msg = handler.obtainMessage(20);
					msg.getData().putString("resultJsonStr", resultStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// super.run() does nothing here, since the thread was built without a Runnable.
			super.run();
		}
	}

	/**
	 * 上传多张图片处方
	 */
	private class UploadPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				// Sends the three slot urls, with empty strings for unused slots, plus memo, fee,
				// diagnosis and record content; drugType is added only when not blank.
				Map<String, String> requestMap = new HashMap<String, String>();
				requestMap.put("fromAccountNo", doctorAccountNo);
				requestMap.put("fromAccountType", "doctor");
				requestMap.put("patientAccountNo", patientAccountNo);
				requestMap.put("picType", "picture");
				requestMap.put("picPath", urls[0]);
				requestMap.put("picPath2", urls[1]);
				requestMap.put("picPath3", urls[2]);
				requestMap.put("memo", memo);
				requestMap.put("inquiryFee", cost);
				requestMap.put("diagnosis", diagnosis);
				requestMap.put("recordContent", recordContent);
				if (UtilString.isNotBlank(drugType)) {
					requestMap.put("drugType", drugType);
				}
				String addPicturePrescription = "https://api.example/gateway/addPicturePrescription.action";
				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						addPicturePrescription, requestMap);
				// sendSuccess records that a message was posted. ACK posts 101 with the returned
				// message as the id, an error with a message posts 102 with that text, and
				// anything else, exceptions included, posts 105.
				boolean sendSuccess = false;
				if (resultStr != null) {
					Log.e("收到上传图片处方返回值", resultStr);
					JSONObject jsonObject = new JSONObject(resultStr);
					if (jsonObject.has("errorCode")) {
						String errorCode = jsonObject.getString("errorCode");
						if (errorCode != null && errorCode.equals("ACK")) {
							sendSuccess = true;
							String prescriptionId = jsonObject
									.getString("message");
							// expressInfo is stored before 101 is posted, so gotoFinishPage can
							// forward it.
							expressInfo = jsonObject
									.getJSONArray("expressInfo");
							// 上传图片处方成功
							Message msg = handler.obtainMessage(101);
							msg.obj = prescriptionId;
							msg.sendToTarget();
						} else {
							if (jsonObject.has("message")) {
								String errMsg = jsonObject.getString("message");
								if (errMsg != null) {
									sendSuccess = true;
									Message msg = handler.obtainMessage(102);
									msg.obj = errMsg;
									msg.sendToTarget();
								}
							}
						}
					}
				}
				if (!sendSuccess) {
					// 出现错误
					handler.sendEmptyMessage(105);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(105);
			}
			super.run();
		}
	}

	/**
	 * 上传了几张图片处方之后弹出的框中点击确认
	 */
	private void showUploadedDialog(String msg) {
		if (dialog_load != null) {
			dialog_load.dismiss();
		}
		uploadedDialog = new DialogSelect(context, msg, "", null, null,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_confirm:// 确认 关闭弹框
							uploadedDialog.dismiss();
							if (again) {
								refreshView();
							} else {
								setResult(RESULT_OK);
								finish();
							}
							break;

						case R.id.rl_cancel:// 取消 关闭弹框
							uploadedDialog.dismiss();
							if (again) {
								refreshView();
							} else {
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

	// 刷新页面是为了重新开方
	private void refreshView() {
		// 先清空当前相关内容，刷新页面
		submitBtn.setEnabled(true);
		resetUploadPicPaths();
		costET.setText("");
		tvMemo.setText("");
		memo = "";
		cost = "";
	}

	// 清空上传的图片，并刷新界面
	private void resetUploadPicPaths() {
		uploadPicPaths.clear();
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * 添加常用处方
	 */
	private class AddPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				// processingWay is sent as text, so a missing extra goes out as -1. ACK posts 3
				// with the new id, and an error with a non-empty errorMsg posts 5; other failures
				// post nothing and the screen stays open.
				Map<String, String> requestData = new HashMap<String, String>();
				requestData.put("drugType", drugType);
				requestData.put(
						"processingWay",
						processingWay != null ? ""
								+ String.valueOf(processingWay) : "");
				requestData.put("doctorAccountNo", doctorAccountNo);
				requestData.put("prescriptionName", prescriptionName);
				requestData.put("dataJson",
						JsonUtil.getDrugJson(mPrescribeList));
				String url = "https://api.example/gateway/addCommonPrescription.action";
				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, requestData);
				if (resultStr != null && resultStr.length() > 0) {
					Log.e("添加常用处方返回值", resultStr);
					JSONObject jsonObject = new JSONObject(resultStr);
					String errorCode = jsonObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						String prescriptionId = jsonObject.getString("result");
						// 保存为常用方成功
						Message msg = handler.obtainMessage(3);
						msg.obj = prescriptionId;
						msg.sendToTarget();
					} else {
						if (jsonObject.has("errorMsg")) {
							String errMsg = jsonObject.getString("errorMsg");
							if (errMsg != null && errMsg.length() > 0) {
								Message msg = handler.obtainMessage(5);
								msg.obj = errMsg;
								msg.sendToTarget();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 编辑常用处方
	 */
	private class EditPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				// Same reply handling as adding, but it targets the existing prescription through
				// prescriptionId.
				Map<String, String> requestData = new HashMap<String, String>();
				requestData.put("doctorPrescriptionId", prescriptionId);
				requestData.put("doctorAccountNo", doctorAccountNo);
				requestData.put("prescriptionName", prescriptionName);
				requestData.put("dataJson",
						JsonUtil.getDrugJson(mPrescribeList));
				String url = "https://api.example/gateway/editCommonPrescription.action";
				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, requestData);
				if (resultStr != null && resultStr.length() > 0) {
					Log.e("编辑常用处方返回值", resultStr);
					JSONObject jsonObject = new JSONObject(resultStr);
					String errorCode = jsonObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						String prescriptionId = jsonObject.getString("result");
						// 编辑成功
						Message msg = handler.obtainMessage(3);
						msg.obj = prescriptionId;
						msg.sendToTarget();
					} else {
						if (jsonObject.has("errorMsg")) {
							String errMsg = jsonObject.getString("errorMsg");
							if (errMsg != null && errMsg.length() > 0) {
								Message msg = handler.obtainMessage(5);
								msg.obj = errMsg;
								msg.sendToTarget();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 搜索药品
	 */
	private class SearchDrugThread extends Thread {
		private String searchStr;

		SearchDrugThread(String drugName) {
			// Each keystroke's text gets its own thread, so searches can overlap.
			searchStr = drugName;
		}

		@Override
		public void run() {
			try {
				Map<String, String> requestData = new HashMap<String, String>();
				// The reply list is posted as message 2 even when empty, which clears the strip; a
				// non-ACK reply or an exception posts nothing, leaving the last results.
				requestData.put("drugType", drugType);
				requestData.put("drugName", searchStr);
				requestData.put("doctorAccountNo", doctorAccountNo);
				requestData.put("privateClinic", ""
						+ String.valueOf(privateClinic));
				String url = "https://api.example/gateway/searchDrugV2.action";
				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, requestData);
				if (resultStr != null && resultStr.length() > 0) {
					Log.e("获取药品搜索返回值", resultStr);
					JSONObject jsonObject = new JSONObject(resultStr);
					String errorCode = jsonObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONArray array = jsonObject.getJSONArray("drugs");
						LinkedList<Drug> drugList = new LinkedList<Drug>();
						int length = array.length();
						if (length > 0) {
							for (int i = 0; i < length; i++) {
								JSONObject nowObject = array.getJSONObject(i);
								if (nowObject != null) {
									Drug drug = new Drug();
									// KLJ items with a spec get an empty opt and the spec; others
									// take a non-empty opt or the default one, matching the pick
									// handler.
									if (drugType.equals("KLJ")
											&& nowObject.has("spec")) {
										drug.setOpt("");
										drug.setSpec(nowObject
												.getString("spec"));
									} else {
										if (nowObject.has("opt")
												&& !"".equals(nowObject
														.getString("opt"))) {
											drug.setOpt(nowObject
													.getString("opt"));
										} else {
											drug.setOpt("常规");
										}
									}

									drug.setDrugId(nowObject
											.getString("drugId"));
									drug.setDrugName(nowObject
											.getString("name"));
									drug.setUnit(nowObject.getString("unit"));
									if (nowObject.has("par")) {
										drug.setPar(nowObject.getInt("par"));
									}
									if (nowObject.has("takeUnit")) {
										drug.setTakeUnit(nowObject
												.getString("takeUnit"));
									}
									if (nowObject.has("unitPrice")) {
										// unitPrice is passed through NumberUtils.numberFormat
										// with 3 before it is stored.
										double unitPrice = NumberUtils
												.numberFormat(
														nowObject
																.getDouble("unitPrice"),
														3);
										drug.setUnitPrice(unitPrice);
									}
									drugList.add(drug);
								}
							}
						}
						Message msg = handler.obtainMessage(2);
						msg.obj = drugList;
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 获取处方药品明细
	 */
	private class GetPrescriptionDetailThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> requestData = new HashMap<String, String>();
				// Both ids go out as empty strings when null, so a picker result carrying only
				// selectedPreIds still queries.
				requestData.put("doctorAccountNo", doctorAccountNo);
				requestData.put("prescriptionId", prescriptionId != null ? prescriptionId
						: "");
				requestData.put("selectedPreIds", selectedPreIds != null ? selectedPreIds
						: "");
				String url = "https://api.example/gateway/getPrescriptionDetail.action";
				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, requestData);
				if (resultStr != null && resultStr.length() > 0) {
					Log.e("获取处方药品明细返回值", resultStr);
					JSONObject jsonObject = new JSONObject(resultStr);
					String errorCode = jsonObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject prescription = jsonObject
								.getJSONObject("prescription");
						JSONArray array = prescription.getJSONArray("items");
						List<Drug> drugList = new ArrayList<Drug>();
						if (array != null) {
							int len = array.length();
							if (len > 0) {
								for (int i = 0; i < len; i++) {
									JSONObject itemObj = array
											.getJSONObject(i);
									if (itemObj != null) {
										Drug drug = new Drug();
										drug.setItemId(itemObj.getInt("itemId"));
										drug.setDrugId(itemObj
												.getString("drugId"));
										drug.setDrugName(itemObj
												.getString("drugName"));
										// Opt is filled by the same rules as search. Unlike search
										// rows, these rows carry itemId, qty, takeway and
										// specialUsage, but no par.
										if (drugType.equals("KLJ")
												&& itemObj.has("spec")) {
											drug.setOpt("");
											drug.setSpec(itemObj
													.getString("spec"));
										} else {
											if (itemObj.has("opt")
													&& !"".equals(itemObj
															.getString("opt"))) {
												drug.setOpt(itemObj
														.getString("opt"));
											} else {
												drug.setOpt("常规");
											}
										}

										drug.setUnit(itemObj
												.getString("unit"));
										drug.setQty(itemObj.getInt("qty"));
										if (itemObj.has("takeUnit")) {
											drug.setTakeUnit(itemObj
													.getString("takeUnit"));
										}
										if (itemObj.has("unitPrice")) {
											double unitPrice = itemObj
													.getDouble("unitPrice");
											drug.setUnitPrice(unitPrice);
										}
										if (itemObj.has("takeway")) {
											drug.setTakeway(itemObj
													.getString("takeway"));
										}
										if (itemObj.has("specialUsage")) {
											drug.setSpecialUsage(itemObj
													.getString("specialUsage"));
										}
										drugList.add(drug);
									}
								}
							}
						}
						// The new rows go with message 1, and the handler replaces the shared
						// list on the UI thread before the refresh.
						handler.obtainMessage(1, drugList).sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 获取患者历史处方药品明细
	 */
	private class GetDoctorPatientPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> requestData = new HashMap<String, String>();
				requestData.put("doctorAccountNo", doctorAccountNo);
				requestData.put("prescriptionId", prescriptionId);
				String url = "https://api.example/gateway/getDoctorPatientPrescriptionDetail.action";
				String resultStr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(url, requestData);
				if (resultStr != null && resultStr.length() > 0) {
					Log.e("获取处方药品明细返回值", "length=" + resultStr.length());
					JSONObject jsonObject = new JSONObject(resultStr);
					String errorCode = jsonObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject prescription = jsonObject
								.getJSONObject("patientPrescription");
						// Patient fields and diagnosis are overwritten from the reply on this
						// worker thread before message 1 is posted, and save later forwards them.
						if (prescription.has("patientAccountNo")) {
							patientAccountNo = prescription
									.getString("patientAccountNo");
						}
						if (prescription.has("patientName")) {
							fullname = prescription.getString("patientName");
						}
						if (prescription.has("mobile")) {
							mobile = prescription.getString("mobile");
						}
						if (prescription.has("sex")) {
							sex = prescription.getString("sex");
						}
						if (prescription.has("age")) {
							age = prescription.getString("age");
						}
						if (prescription.has("diagnosis")) {
							diagnosis = prescription.getString("diagnosis");
						}
						JSONArray array = prescription.getJSONArray("items");
						List<Drug> drugList = new ArrayList<Drug>();
						int len = array.length();
						if (len > 0) {
							for (int i = 0; i < len; i++) {
								JSONObject itemObj = array.getJSONObject(i);
								if (itemObj != null) {
									Drug drug = new Drug();
									drug.setItemId(itemObj.getInt("itemId"));
									drug.setDrugId(itemObj.getString("drugId"));
									drug.setDrugName(itemObj
											.getString("drugName"));
									if (drugType.equals("KLJ")
											&& itemObj.has("spec")) {
										drug.setOpt("");
										drug.setSpec(itemObj.getString("spec"));
									} else {
										if (itemObj.has("opt")
												&& !"".equals(itemObj
														.getString("opt"))) {
											drug.setOpt(itemObj
													.getString("opt"));
										} else {
											drug.setOpt("常规");
										}
									}

									drug.setUnit(itemObj.getString("unit"));
									drug.setQty(itemObj.getInt("qty"));
									// These rows also take par, but no takeway or specialUsage.
									if (itemObj.has("par")) {
										drug.setPar(itemObj.getInt("par"));
									}
									if (itemObj.has("takeUnit")) {
										drug.setTakeUnit(itemObj
												.getString("takeUnit"));
									}
									if (itemObj.has("unitPrice")) {
										double unitPrice = itemObj
												.getDouble("unitPrice");
										drug.setUnitPrice(unitPrice);
									}
									drugList.add(drug);
								}
							}
						}
						handler.obtainMessage(1, drugList).sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

}
