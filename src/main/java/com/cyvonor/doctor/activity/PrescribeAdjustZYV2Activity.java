/*
 * Lets a doctor build or adjust the drug list of a Chinese-medicine prescription, then return it,
 * pass it on to PrescriptionAddActivity, or save it as a named common prescription. Background
 * threads post form data to gateway services and hand each reply string to MyHandler by message
 * code, and the handler calls the matching after* method on the UI thread. mPrescribeList is the
 * shared working list: DrugAdapter renders it in the grid, and the add, remove, replace and merge
 * paths all edit it in place. Loaded prescriptions (detail, patient history or draft) are parsed
 * with parseDrug into dataJson. A stock check, or a type-match check when the drug type differs,
 * follows, and its reply is merged into the list by refreshGridView. Quantities come either from
 * the top amount field or from the on-screen digit pad bound to a row's amount field.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.DrugSearchAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogDrugSelect;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.DignitInputView;
import com.cyvonor.view.HorizontalListView;
import com.cyvonor.view.TitleTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for its own row clicks (onClick), for root layout size changes that signal the soft
 * keyboard (onLayoutChange), and for focus on row amount fields (onFocusChange).
 */
public class PrescribeAdjustZYV2Activity extends BaseActivity implements View.OnClickListener, View.OnLayoutChangeListener,
		View.OnFocusChangeListener {
	private String mobile;
	/**
	 * Read from the intent key spelled "selectDrugFrist". When true, saving forwards to
	 * PrescriptionAddActivity instead of returning a result.
	 */
	private boolean selectDrugFirst;
	/**
	 * Shared by the back-confirmation and clear-all dialogs, so whichever was shown last is the
	 * one dismissed in onDestroy.
	 */
	private DialogSelect existDialog;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(click = "click", id = R.id.save)
	private TextView saveTV;
	/**
	 * The launching intent, reused as the result or forward intent. Extras written to it earlier
	 * (for example in onActivityResult for result code 51) travel back with it on save.
	 */
	private Intent intent;
	private DrugSearchAdapter mDrugAdapter;
	@ViewInject(id = R.id.h_listview)
	private HorizontalListView mListViewDrug;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id = R.id.amount_et)
	private EditText mAmountET;
	@ViewInject(id = R.id.drug_name)
	private TextView mNameTV;
	@ViewInject(id = R.id.tv_page_title)
	private TitleTextView titleTV;
	@ViewInject(id = R.id.unit_tv)
	private TextView unitTV;
	@ViewInject(click = "click", id = R.id.add)
	private TextView mAddTV;
	@ViewInject(id = R.id.gv_drugs)
	private GridView drugsGV;
	@ViewInject(id = R.id.tv_empty)
	private TextView emptyTV;
	@ViewInject(id = R.id.tv_special_opt)
	private TextView optTipsTV;
	private Context context;
	/**
	 * Search results shown in the horizontal list. afterSearchDrugs clears and refills it in place
	 * because mDrugAdapter holds this same list object.
	 */
	private List<Drug> mDrugList;
	/**
	 * Working prescription list. DrugAdapter holds this exact object, so after initView it must
	 * only be mutated, never reassigned.
	 */
	private List<Drug> mPrescribeList;
	private String patientAccountNo;
	private String drugType; // 药品类型，颗粒剂是KLJ
	private String doctorAccountNo;
	@ViewInject(id = R.id.rl_pre_menu)
	private LinearLayout preMenuLL;
	@ViewInject(id = R.id.rl_odp)
	private RelativeLayout menuRL;
	private Doctor doctor;
	/**
	 * JSON of drugs parsed from a loaded prescription or draft. It must be set before
	 * checkDrugStockAvailThread or checkDrugTypeMatchThread starts, because both read it.
	 */
	private String dataJson;
	/**
	 * Drug currently receiving a quantity, from the amount field or the digit pad. Null means
	 * nothing is selected, and addDrugToCart then refuses to add.
	 */
	private Drug selectedDrug;
	/**
	 * Set to 1 when a drug is picked. The first delete key on an empty amount field only resets it
	 * to 0; a second delete closes amount entry.
	 */
	private int amountEditFlag;
	private DrugAdapter drugAdapter;
	private SharedPreferences sharedata;
	@ViewInject(id = R.id.scrollview)
	private ScrollView scrollView;
	/**
	 * drugId, drugName and drugOpt are captured when a row's info area is tapped. drugId is sent
	 * in the replace query and later locates the row when result 1001 arrives.
	 */
	private String drugId;
	private String drugName;
	private String drugOpt;
	@ViewInject(id = R.id.ll_listview)
	private LinearLayout drugSearchLL;
	private String draftId;
	private boolean isNew;
	@ViewInject(click = "click", id = R.id.rl_diaoyong)
	private RelativeLayout diaoyongRL;
	@ViewInject(id = R.id.iv_diaoyong)
	private ImageView diaoyongIV;
	@ViewInject(id = R.id.tv_diaoyong)
	private TextView diaoyongTV;
	@ViewInject(id = R.id.iv_save_pre)
	private ImageView savePreIV;
	@ViewInject(id = R.id.tv_save_pre)
	private TextView savePreTV;
	@ViewInject(click = "click", id = R.id.rl_delete_drug)
	private RelativeLayout delDrugRL;
	@ViewInject(id = R.id.tv_delete_drug)
	private TextView delDrugTV;
	@ViewInject(id = R.id.iv_delete_drug)
	private ImageView delDrugIV;
	@ViewInject(click = "click", id = R.id.rl_save_pre)
	private RelativeLayout savePreRL;
	private String prescriptionId;
	private DialogInput dialogInput;
	private boolean isCommonPrescribe;
	private boolean isUpdatePrescribe;
	private boolean addCommon; // 新增常用方：保存后返回该处方
	private String prescriptionName;
	/**
	 * Comma-style id list from the 1027 result, sent with the detail request. An empty string is
	 * sent when it is null.
	 */
	private String selectedPreIds;
	/**
	 * Taken from the intent, or from the stored doctor profile when the intent gives 0. A value of
	 * 2 changes the call-menu label and shows spec/unit in selectedSearchDrug.
	 */
	private Integer privateClinic = 0;
	private String fullname;
	private String sex;
	private String age;
	private String diagnosis = ""; // 诊断


	private String remark;
	private String usage;
	private String dosage;
	private Integer processingWay;
	private DialogMsgOpt forceDialog;  // 缺药提示弹框
	private String actualPatientId;
	@ViewInject(id = R.id.tv_call_lab)
	private TextView callLabTV;
	/**
	 * Names of drugs the service reports as unavailable. It is refreshed from stock and
	 * type-change replies; blank selects the plain confirmation text in showOutDrugs.
	 */
	private String outDrugs = "";
	/**
	 * The row amount field currently driven by the digit pad. onFocusChange sets it, and
	 * inputFinish clears it.
	 */
	private EditText currentET = null;
    private String takeway;
    private int inquiryFee;
	private View activityRootView;
	private int screenHeight = 0;
	/**
	 * One third of the screen height. onLayoutChange treats a larger change in the root view's
	 * bottom as the soft keyboard opening or closing.
	 */
	private int keyHeight = 0;
	private String processWay;
	private DignitInputView dignitInputView;
	@ViewInject(id = R.id.search_ll)
	private RelativeLayout searchRL;
	private String fromPage = "";
	private String fromIndex = "";
	private DialogDrugSelect drugDialog;
	private boolean showIn2put = true;
	/**
	 * 1 while an existing row's quantity is being edited, 0 while adding from search. It switches
	 * the add button text to "确定", suppresses search on text changes and hides the menu bar.
	 */
	private int editDrug = 0;
	private String groupNo;
	private String groupName;
	private String groupType;

    private String diabetes; //是否糖尿病
    private String fuliao;

	private MyHandler handler;
	/**
	 * Drug type of the prescription loaded from the server. It is the source type in the
	 * type-match request, while drugType is the target.
	 */
	private String fromDrugType;
	/**
	 * Candidates from the last replace query. Result 1001 looks one up by the name the picker
	 * returns.
	 */
	private ArrayList<Drug> replaceDrugs = new ArrayList<Drug>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Lists and the handler are created before initView, which binds adapters to them and
		// sends message 30.
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_prescribe_adjust_v2);
		handler = new MyHandler(this) ;
		mDrugList = new ArrayList<Drug>();
		mPrescribeList = new ArrayList<Drug>();
		// The "data" preferences hold the login name and a Gson-serialized Doctor stored under
		// "doctor" plus that login name.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		intent = getIntent();
		fromPage = intent.getStringExtra("fromPage");
		if (fromPage == null) {
			fromPage = "";
		}
		fromIndex = intent.getStringExtra("fromIndex");
		if (fromIndex == null) {
			fromIndex = "";
		}
		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");
		privateClinic = getIntent().getIntExtra("privateClinic", 0);
		doctorAccountNo = sharedata.getString("loginname", "");
		String doctorString = sharedata.getString("doctor" + doctorAccountNo, "");
		if (!doctorString.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorString, Doctor.class);
				// A non-zero privateClinic from the intent wins; the profile value is used only
				// when the intent gave 0.
				if (privateClinic == 0) {
					privateClinic = doctor.getPrivateClinic();
				}
				// getPrivateClinic can hand back a null Integer, and later checks compare with ==,
				// so null is turned into 0 here.
				if(null==privateClinic){
					privateClinic=0;
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		// The null check is needed because Integer unboxing on null would throw.
		if(null!=privateClinic&&privateClinic==2){
			callLabTV.setText("调用历史采购");
		}
		isCommonPrescribe = intent.getBooleanExtra("isCommonPrescribe", false);
		isUpdatePrescribe = intent.getBooleanExtra("isUpdatePrescribe", false);
		isNew = intent.getBooleanExtra("isNew", false);
		addCommon = intent.getBooleanExtra("addCommon", false);
		prescriptionId = intent.getStringExtra("prescriptionId");
		drugType = intent.getStringExtra("drugType");
		// -1 when absent. Values above 0 switch the non-granule title to the pill title.
		processingWay = intent.getIntExtra("processingWay", -1);
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		processWay = intent.getStringExtra("processWay");
        takeway = intent.getStringExtra("takeway");
        inquiryFee = intent.getIntExtra("inquiryFee", 0);
        actualPatientId = intent.getStringExtra("actualPatientId");
		if (actualPatientId == null) {
			actualPatientId = "";
		}
        outDrugs = intent.getStringExtra("outDrugs");
		// drugType must be present in the intent; equals is called on it here and again in
		// parseDrug.
		if (drugType.equals("KLJ")) {
			titleTV.setText("中药颗粒剂");
			optTipsTV.setText("点击药名可以查看设置可替换药材");
		} else {
			if(processingWay > 0){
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
		if (isCommonPrescribe) {
			if (isUpdatePrescribe) {
				prescriptionName = intent.getStringExtra("name");
				if (prescriptionName == null) {
					prescriptionName = "";
				}
				titleTV.setText(prescriptionName);
			} else {
				titleTV.setText("新增常用方");
			}
			saveTV.setText("保存");
		}
		mDrugList = new ArrayList<Drug>();
		// Drugs passed in by the caller become the starting list. A non-empty list also shows the
		// tip about tapping names.
		mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");
		if (mPrescribeList == null) {
			mPrescribeList = new ArrayList<Drug>();
		} else if(mPrescribeList.size() > 0){
			optTipsTV.setVisibility(View.VISIBLE);
		}
		// Update mode disables calling and saving and allows clearing. New mode allows calling,
		// and allows saving and clearing only when drugs already exist. Other modes keep the
		// layout's default menu states.
		if (isUpdatePrescribe) {
			initDiaoYongMenu(false);
			initSavePreMenu(false);
			initDelDrugMenu(true);
		} else if (isNew) {
			initDiaoYongMenu(true);
			if (mPrescribeList.size() <= 0) {
				initSavePreMenu(false);
				initDelDrugMenu(false);
			} else {
				initSavePreMenu(true);
				initDelDrugMenu(true);
			}
		}
		if (mPrescribeList.size() <= 0) {
			emptyTV.setVisibility(View.VISIBLE);
		}
		// Only an existing prescription id in non-new mode triggers a load: patient history rows
		// use the patient-prescription service, all others the detail service.
		if (isNew || prescriptionId == null || prescriptionId.length() <= 0) {
			if (mDrugAdapter != null && mDrugList != null) {
				mDrugList.clear();
				mDrugAdapter.notifyDataSetChanged();
			}
		} else {
			// 如果是呼出处方，再呼新增处方获取处方药品明细
			boolean isHistory = intent.getBooleanExtra("isHistory", false);
			if(isHistory){
				new GetDoctorPatientPrescriptionThread().start();
			} else {
				new GetPrescriptionDetailThread().start();
			}
		}
		dignitInputView = findViewById(R.id.dignit_input);
		// Appends a pressed digit to the focused row field, or removes the last character when
		// number is blank, then writes the value back as the row's quantity. Fully selected text
		// is replaced, and a lone "0" is dropped before appending. Examples: "12" fully selected,
		// press 5, gives "5"; "0" then press 3 gives "3"; "12" then delete gives "1".
		dignitInputView.setOnValueChangedListener(new DignitInputView.OnValueChangedListener() {
			@Override
			public void valueChange(String number) {
				if (mPrescribeList != null && mPrescribeList.size() > 0 && selectedDrug != null) {
					for (int i = 0; i < mPrescribeList.size(); i++) {
						final Drug drug = mPrescribeList.get(i);
						// Rows are matched by drug name against selectedDrug, and only the first
						// match is updated.
						if (drug.getDrugName().equals(selectedDrug.getDrugName())) {
							if (currentET != null) {
								if (isAllTextSelected(currentET)) {
									currentET.setText("");
								}
								String tempText = currentET.getText().toString();
								if (StringUtils.isNotBlank(number)) {
									if (tempText.equals("0")) {
										tempText = "";
									}
									tempText += number;
								} else {
									if (tempText.length() > 0) {
										tempText = tempText.substring(0, tempText.length() - 1);
									}
								}
								currentET.setText(tempText);
								currentET.setSelection(currentET.getText().length());
								// An empty field stores quantity 0, which save and save-as-common
								// later reject.
								if (StringUtils.isNotBlank(tempText)) {
									drug.setQty(Integer.valueOf(tempText));
								} else {
									drug.setQty(0);
								}
								drugAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			}
		});
		// Ends digit-pad editing. currentET must have been set by onFocusChange before this fires.
		dignitInputView.setInputFinishListener(new DignitInputView.OnInputFinishListener() {
			@Override
			public void inputFinish() {
				editDrug = 0;
				currentET.clearFocus();
				selectedDrug = null;
				currentET = null;
				showDignitInput(false);
			}
		});
		initView();
		// An empty search string fills the result list before the user types anything.
		new SearchDrugThread("").start();
		if (fromPage != null && fromPage.equals("changeDrugType")) {
			showOutDrugs();
		}
		activityRootView = findViewById(R.id.root_layout);
		// Example: a 1920-pixel screen gives a keyHeight of 640.
		screenHeight = getWindowManager().getDefaultDisplay().getHeight(); // 屏幕高度
		keyHeight = screenHeight / 3; // 弹起高度为屏幕高度的1/3
	}

	/**
	 * Confirms a drug-type switch. When outDrugs is non-blank it lists the missing drugs and warns
	 * about them; otherwise it asks a plain confirmation. Confirm only closes the dialog and keeps
	 * the converted list, while cancel returns a cancel result and finishes.
	 */
	private void showOutDrugs() {
		String msg = "暂无法提供全部药材，您可以修改或删除缺少的药材。是否继续切换为" + titleTV.getText().toString() + "？";
		String confirmText = "继续切换";
		if (UtilString.isBlank(outDrugs)) {
			msg = "是否确认一键转换为" + titleTV.getText().toString();
			confirmText = "确认切换";
		}
		drugDialog = new DialogDrugSelect(context, msg, outDrugs, confirmText, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					drugDialog.dismiss();
					cancelChangeType();
					break;
				case R.id.rl_confirm:
					drugDialog.dismiss();
					break;
				default:
					break;
				}
			}
		});
		drugDialog.show();
	}

	private void cancelChangeType() {
		// A fresh intent is used so only the "opt" extra, spelled "cancleChangeType", goes back to
		// the caller.
		Intent intent = new Intent();
		intent.putExtra("opt", "cancleChangeType");
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void initView() {
		// Binds the search list and the prescription grid to their shared lists and wires every
		// input listener. onCreate must have created both lists before this runs.
		mDrugAdapter = new DrugSearchAdapter(PrescribeAdjustZYV2Activity.this, mDrugList);
		mListViewDrug.setAdapter(mDrugAdapter);
		mListViewDrug.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Drug searchDrug = mDrugList.get(position);
				Integer returnType = searchDrug.getReturnType();
				// Result rows whose returnType is 1 stand for a whole prescription, so tapping one
				// loads its items instead of selecting a single drug.
				if (returnType != null && returnType == 1) { // 呼出处方
					callPre(searchDrug);
				} else {
					// Resets any edit-mode state before selecting, so the button reads "添加" and
					// the drug is added rather than edited.
					amountEditFlag = 1;
					selectedDrug = null;
					mAddTV.setText("添加");
					editDrug = 0;
					selectedDrug = searchDrug;
					selectedSearchDrug();
				}
			}
		});

		drugAdapter = new DrugAdapter(this, mPrescribeList);
		drugsGV.setAdapter(drugAdapter);
		drugsGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Acts only when the grid's adapter returns a Drug for the tapped position; any
				// other value leaves the screen unchanged.
				Object obj = parent.getItemAtPosition(position);
				if (obj == null) {
					return;
				} else {
					if (obj instanceof Drug) {
						amountEditFlag = 1;
						selectedDrug = (Drug) obj;
						mSearchET.setVisibility(View.GONE);
						mNameTV.setVisibility(View.VISIBLE);
						mNameTV.setText(selectedDrug.getDrugName());
						mAmountET.setVisibility(View.VISIBLE);
						mAmountET.setText("" + selectedDrug.getQty());
						mAmountET.requestFocus();
						mAmountET.setSelection((selectedDrug.getQty() + "").length());
						// Selecting all lets the first typed digit replace the old quantity.
						Selection.selectAll(mAmountET.getText());
						String unit = selectedDrug.getUnit();
						String unitNameString = "";
						if (unit != null) {
							unitNameString = unit;
						}
						unitTV.setText(unitNameString);
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(mAmountET, InputMethodManager.SHOW_FORCED);
						return;
					}
				}
			}
		});
		// Message 30 runs refreshGVHeight on the handler after the grid is bound.
		handler.sendEmptyMessage(30);
		mAmountET.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On delete with an empty amount field: if a drug was just picked (flag 1), the
				// flag is cleared and the key passes through. Otherwise amount entry is closed,
				// the search field comes back, and message 302 refocuses it with the keyboard
				// after 300 ms.
				if (keyCode == KeyEvent.KEYCODE_DEL) {
					Log.e("edit test==0", amountEditFlag + "===amountEditFlag");
					if (mAmountET.getText().toString().equals("")) {
						// 直接点进编辑框，直接退出
						if (amountEditFlag == 1) {
							Log.e("edit test==1", amountEditFlag + "===amountEditFlag");
							amountEditFlag = 0;
							return false;
						} else {
							Log.e("edit test==2", amountEditFlag + "===amountEditFlag");
							mNameTV.setVisibility(View.GONE);
							mAmountET.setVisibility(View.GONE);
							mAmountET.clearFocus();
							InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							inputManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
							handler.sendEmptyMessageDelayed(302, 300);
							if (editDrug == 1) {
								mAddTV.setText("添加");
								editDrug = 0;
								inputManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0); // 强制隐藏键盘
							} else {
								mSearchET.requestFocus();
							}
							selectedDrug = null;
							mSearchET.setVisibility(View.VISIBLE);
							mSearchET.setText("");
						}
					}
					Log.e("edit test==4", amountEditFlag + "===amountEditFlag");
				} else if (keyCode == KeyEvent.KEYCODE_ENTER) {
					addDrugToCart();
					openKeyboard(handler, 300);
					return true;
				}
				return false;
			}
		});

		mAmountET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The add button turns green when any non-blank amount is present and gray when
				// the field is empty.
				if (s.toString().trim().length() > 0) {
					mAddTV.setBackground(context.getResources().getDrawable(
							R.drawable.button_corner20_green_no_border));
				} else {
					mAddTV.setBackground(context.getResources().getDrawable(
							R.drawable.button_corner20_gray_no_border));
				}
			}
		});
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing search ends any row edit, shows the search list instead of the
				// prescription menu, and re-scrolls the grid.
				if (hasFocus) {// 获得焦点
					editDrug = 0;
					showPreMenu(false);
					handler.sendEmptyMessage(30);
				}
			}
		});
		mSearchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String string = s.toString().trim();
				// Each non-blank change while not editing hides the digit pad, drops the selection
				// and starts a new search thread. Its reply replaces the result list through
				// message 2.
				if (string.length() >= 1) {
					if (editDrug  == 0) {
						showDignitInput (false);
						selectedDrug = null;
						new SearchDrugThread(string).start();
					}
				} else {
					// Clearing the search text removes every row's editing mark so no row stays
					// highlighted.
					editDrug = 0;
					drugSearchLL.setVisibility(View.VISIBLE);
					for (Iterator iterator = mPrescribeList.iterator(); iterator.hasNext();) {
						Drug drug = (Drug) iterator.next();
						drug.setEditing(null);
					}
					drugAdapter.notifyDataSetChanged();
					selectedDrug = null;
				}
			}
		});
	}

	/**
	 * Swaps the search field for the chosen drug's name and the amount field, then opens the
	 * keyboard on the amount field.
	 */
	private void selectedSearchDrug() {
		mSearchET.setVisibility(View.GONE);
		mNameTV.setVisibility(View.VISIBLE);
		mNameTV.setText(selectedDrug.getDrugName());
		mAmountET.setVisibility(View.VISIBLE);
		mAmountET.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(mAmountET, InputMethodManager.SHOW_FORCED);
		if (mPrescribeList.size() == 0 && showIn2put) {
			if (!TextUtils.isEmpty(mAmountET.getText().toString())) {
				Handler handler = new Handler();
				openKeyboard(handler, 500);
			}
		}
		showIn2put = true;
		// Granule drugs keep their own opt, or an empty one when it is null; every other type
		// starts at "常规".
		if(null!=drugType&&drugType.equals("KLJ")){
			selectedDrug.setOpt(selectedDrug.getOpt()!=null?selectedDrug.getOpt():"");
		}else{
			selectedDrug.setOpt("常规");
		}
		String unitNameString = "";
		if (selectedDrug.getUnit() != null) {
			unitNameString = selectedDrug.getUnit();
		}
		String tempUnit = unitNameString;
		// With privateClinic 2 and a spec, the unit label becomes spec/unit; for example spec
		// "10g" and unit "袋" show "10g/袋".
		if(null!=privateClinic&&privateClinic==2 && UtilString.isNotBlank(selectedDrug.getSpec())){
			tempUnit = selectedDrug.getSpec()+"/"+unitNameString;
		}
		unitTV.setText(tempUnit);
	}

	@Override
	protected void onDestroy() {
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Target of the ViewInject click bindings declared on the fields.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.iv_patient_selected:
			intent.setClass(this, PatientListActivity.class);
			intent.putExtra("pickPatient", true);
			startActivityForResult(intent, 30);
			break;
		case R.id.ll_prescribe_call: // 处方呼出
			intent.setClass(this, PrescribeZYActivity.class);
			intent.putExtra("patientAccountNo", patientAccountNo);
			intent.putExtra("drugType", drugType);
			intent.putExtra("processingWay", processingWay);
			intent.putExtra("isCommonPrescribe", isCommonPrescribe);
			intent.putExtra("diagnosis", diagnosis != null ? diagnosis : "");
			startActivityForResult(intent, 1027);
			break;
		case R.id.save:
			// Save validates in order: any drug with matched 0 blocks with a dialog; then the
			// first drug with quantity 0 is named in a toast.
			int missQty = 0;
			for (Drug drug : mPrescribeList) {
				if (drug.getMatched() != null && drug.getMatched() == 0) {
					missQty++;
				}
			}
			if (missQty > 0) {
				forceDialog = new DialogMsgOpt(context, "请先删除或点击药名替换缺药的药材！", "确定",
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								switch (view.getId()) {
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
			for (Drug drug : mPrescribeList) {
				if (drug.getQty() == 0) {
					Toast.makeText(PrescribeAdjustZYV2Activity.this, "请输入" + drug.getDrugName() + "的数量",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			if(null!=currentET){
				currentET.clearFocus();
			}
			// Unless this is a new common prescription, the list returns to the caller. With
			// selectDrugFirst it goes forward to PrescriptionAddActivity carrying the patient
			// fields; otherwise it is returned as the result. In both cases this screen finishes.
			if (!isNew || !addCommon) { // 呼出处方、新增处方，入口都是非常用方
				// An empty list passes the quantity loop above, so it is caught here.
				if (mPrescribeList.size() == 0) {
					Toast.makeText(PrescribeAdjustZYV2Activity.this, "请添加至少一味药", Toast.LENGTH_SHORT).show();
					return;
				}
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);
				// The list goes out both as JSON and, below, as a serialized list. inquiryFee here
				// overwrites any string value stored by onActivityResult.
				intent.putExtra("dataJson", JsonUtil.getDrugJson(mPrescribeList));
                intent.putExtra("inquiryFee", inquiryFee);
				intent.putExtra("diagnosis", diagnosis == null ? "" : diagnosis);
				intent.putExtra("diabetes", diabetes == null ? "" : diabetes);
				intent.putExtra("fuliao", fuliao == null ? "" : fuliao);
				intent.putExtra("takeway", takeway == null ? "" : takeway);
				if (selectDrugFirst) {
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
					intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
					if(UtilString.isNotBlank(groupType)){
						intent.putExtra("groupNo", groupNo);
						intent.putExtra("groupType", groupType);
						intent.putExtra("groupName", groupName);
					}
					intent.putExtra("fromPage", fromPage);
					intent.putExtra("fromIndex", fromIndex);
					intent.setClass(PrescribeAdjustZYV2Activity.this, PrescriptionAddActivity.class);
					startActivityForResult(intent, 50);
				} else {
					// Returned to the caller with processingWay, or -1 when it is null.
					intent.putExtra("list", (Serializable) mPrescribeList);
					intent.putExtra("processingWay", processingWay != null ? processingWay : -1);
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
			} else {
				// A new common prescription needs at least one drug and non-zero quantities before
				// it can be named and saved.
				if (mPrescribeList.size() == 0) {
					Toast.makeText(PrescribeAdjustZYV2Activity.this, "请添加至少一味药", Toast.LENGTH_SHORT).show();
					return;
				}
				for (Drug drug : mPrescribeList) {
					if (drug.getQty() == 0) {
						Toast.makeText(PrescribeAdjustZYV2Activity.this, "请输入" + drug.getDrugName() + "的数量", Toast.LENGTH_SHORT)
								.show();
						return;
					}
				}
				showPrescriptionNameInputDialog("请输入处方名称", prescriptionName);
			}
			break;
		case R.id.toback:
			// With no fromPage the discard dialog is shown; in it confirm keeps editing and cancel
			// discards and finishes.
			if (UtilString.isBlank(fromPage)) {
				if (mPrescribeList != null && mPrescribeList.size() >= 0) {
					existDialog = new DialogSelect(context, "您已添加药品，确定放弃吗？", "", "继续编辑", "放弃", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_confirm:
								existDialog.dismiss();
								break;
							case R.id.rl_cancel:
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
			} else if (fromPage.equals("changeDrugType")) {
				if (mPrescribeList != null && mPrescribeList.size() > 0) {
					existDialog = new DialogSelect(context, "您确定放弃切换药品类型吗？", "", "继续编辑", "放弃", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_confirm:
								existDialog.dismiss();
								break;
							case R.id.rl_cancel:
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
				}
			} else {
				closeInputKeyboard();
				finish();
			}
			break;
		case R.id.add:
			addDrugToCart();
			break;
		case R.id.rl_diaoyong:
			// A fresh intent is used here so the shared result intent is not redirected to the
			// picker.
			Intent intent = new Intent();
			intent.setClass(this, PrescribeZYV2Activity.class);
			intent.putExtra("drugType", drugType);
			startActivityForResult(intent, 1027);
			break;
		case R.id.rl_save_pre:
			// Saving as a common prescription uses the same checks as save, then asks for a name;
			// the add or edit thread runs from the dialog.
			if (mPrescribeList.size() == 0) {
				Toast.makeText(PrescribeAdjustZYV2Activity.this, "请添加至少一味药", Toast.LENGTH_SHORT).show();
				return;
			}
			for (Drug drug : mPrescribeList) {
				if (drug.getQty() == 0) {
					Toast.makeText(PrescribeAdjustZYV2Activity.this, "请输入" + drug.getDrugName() + "的数量", Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
			if(null!=currentET){
				currentET.clearFocus();
			}
			showPrescriptionNameInputDialog("请输入处方名称", prescriptionName);
			break;
		case R.id.rl_delete_drug:
			existDialog = new DialogSelect(context, "确定清空所有药材吗？", "清空药材", "确定", "取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rl_confirm:
						existDialog.dismiss();
						cleanAllDrugs();
						break;
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					default:
						break;
					}
				}
			});
			existDialog.show();
			break;
		default:
			break;
		}
	}

	/**
	 * refreshGridView(null) skips merging and only refreshes the grid, the empty hint and the
	 * menus.
	 */
	private void cleanAllDrugs() {
		mPrescribeList.clear();
		refreshGridView(null);
	}

	private void closeInputKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 强制隐藏键盘
		if (!inputManager.hideSoftInputFromWindow(mSearchET.getWindowToken(), 0)) {
			inputManager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0); // 强制隐藏键盘
		}
	}

	/**
	 * Takes the quantity from the amount field and applies it to selectedDrug. It adds the drug,
	 * or updates the first entry with the same name searching from the end, then resets the entry
	 * area back to search.
	 */
	private void addDrugToCart() {
		if (selectedDrug == null) {
			Toast toast = Toast.makeText(PrescribeAdjustZYV2Activity.this, "请选择要添加的药品", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		String amountStr = mAmountET.getText().toString().trim();
		// A blank or zero amount is refused. For example "0" shows the centered toast and nothing
		// is added.
		if (amountStr == null || amountStr.length() == 0 || Integer.valueOf(amountStr) == 0) {
			Toast toast = Toast.makeText(PrescribeAdjustZYV2Activity.this, "请输入正确的药品数量", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		int amount = Integer.parseInt(amountStr);
		selectedDrug.setQty(amount);
		boolean inCartFlag = false;
		// Matching by name keeps one entry per name: if the list already has a drug named A with
		// quantity 10, adding A with 15 sets that entry to 15.
		for (int i = mPrescribeList.size() - 1; i >= 0; i--) {
			if (mPrescribeList.get(i).getDrugName().equals(selectedDrug.getDrugName())) {
				mPrescribeList.get(i).setQty(amount);
				inCartFlag = true;
				break;
			}
		}
		if (!inCartFlag) {
			mPrescribeList.add(selectedDrug);
		}
		if (isNew) {
			initSavePreMenu(true);
			initDelDrugMenu(true);
		}
		// After editing an existing row the keyboard is hidden; after adding from search the
		// search field keeps focus for the next drug.
		if (editDrug  == 1) {
			mAddTV.setText("添加");
			editDrug  = 0;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0); // 强制隐藏键盘
		} else {
			mSearchET.requestFocus();
		}
		selectedDrug = null;
		mSearchET.setVisibility(View.VISIBLE);
		mSearchET.setText("");
		mNameTV.setVisibility(View.GONE);
		mAmountET.clearFocus();
		mAmountET.setText("");
		mAmountET.setVisibility(View.GONE);
		mSearchET.requestFocus();
		openKeyboard(handler, 300);
		if (mPrescribeList.size() == 0) {
			emptyTV.setVisibility(View.VISIBLE);
			optTipsTV.setVisibility(View.GONE);
		} else {
			emptyTV.setVisibility(View.GONE);
			optTipsTV.setVisibility(View.VISIBLE);
		}
		// Clears every row's editing mark so the grid no longer highlights the row edited last.
		for (Drug drug : mPrescribeList) {
			drug.setEditing(null);
		}
		drugAdapter.notifyDataSetChanged();
		handler.sendEmptyMessage(30);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 51 is handled for any request code. It copies the returned prescription
		// fields into the shared intent so they go back on save. The string inquiryFee stored here
		// is later overwritten by the int field on save.
		if (resultCode == 51) { // 呼出处方
			diagnosis = data.getStringExtra("diagnosis");
			this.intent.putExtra("diagnosis", data.getStringExtra("diagnosis"));
			this.intent.putExtra("remark", data.getStringExtra("remark"));
			this.intent.putExtra("usage", data.getStringExtra("usage"));
			this.intent.putExtra("dosage", data.getStringExtra("dosage"));
			this.intent.putExtra("qty", data.getIntExtra("qty", 0));
			this.intent.putExtra("prescriptionName", data.getStringExtra("prescriptionName"));
			this.intent.putExtra("inquiryFee", data.getStringExtra("inquiryFee"));
		} else if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1001: // 用法、替换药材选择
				if (data == null) {
					break;
				}
				String processing = data.getStringExtra("processing"); 
				String replaceDrugName = data.getStringExtra("replaceDrug"); 
				Drug replaceDrug = null;
				// The picker returns a name, which is matched against the candidates from the last
				// replace query.
				if (UtilString.isNotBlank(replaceDrugName) && replaceDrugs.size() > 0) {
					for (Drug drug : replaceDrugs) {
						if (drug.getDrugName().equals(replaceDrugName)) {
							replaceDrug = drug;
							break;
						}
					}
				}
				// Records that the special-usage tip has been seen.
				sharedata.edit().putString("zy.special_opt_tips", "Y").commit();
				for (Drug drug : mPrescribeList) {
					// The row is found by the drugId captured when its info area was tapped. A
					// replacement swaps id, name and conversion rate and sets matched to 1, which
					// clears the missing-drug marker.
					if (drug.getDrugId().equals(drugId)) {
						drug.setOpt(processing);
						if (null != replaceDrug) {
							drug.setDrugId(replaceDrug.getDrugId());
							drug.setDrugName(replaceDrug.getDrugName());
							drug.setKljChangeRate(replaceDrug.getKljChangeRate());
							drug.setMatched(1);
						}
						break;
					}
				}
				drugAdapter.notifyDataSetChanged();
				break;
			case 1027: // 处方呼出
				// 获取处方药品明细
				draftId = data.getStringExtra("draftId");
				// A draft id loads the draft; otherwise the returned prescription id and selected
				// ids drive a detail or patient-history load.
				if (UtilString.isNotBlank(draftId)) { // 草稿
					new GetPrescriptionDraftThread().start();
				} else {
					prescriptionId = data.getStringExtra("prescriptionId");
					selectedPreIds = data.getStringExtra("selectedPreIds");
					diagnosis = data.getStringExtra("diagnosis");

					// 如果是呼出处方，再呼新增处方获取处方药品明细
					boolean isHistory = data.getBooleanExtra("isHistory", false);
					if(isHistory){
						new GetDoctorPatientPrescriptionThread().start();
					} else {
						new GetPrescriptionDetailThread().start();
					}
				}
				break;
			case 27:
				// Passes the inner screen's result straight through to this screen's caller and
				// closes.
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Handles message 7. On ACK it gathers replacement candidates into replaceDrugs and names,
	 * plus usage options, then opens the picker with request 1001. Otherwise it toasts the server
	 * message, or "获取数据失败" if parsing failed.
	 */
	private void afterGetOptAndReplaceDrugs(String resultJsonStr){
		String errorMessage;
		try {
			Log.e("opt", resultJsonStr);
			JSONObject resultObj = new JSONObject(resultJsonStr);
			String errorCode = resultObj.getString("errorCode");
			// errorMsg is read before the code is checked, so a reply without it ends in the catch
			// and its generic message.
			errorMessage = resultObj.getString("errorMsg");
			if (errorCode != null && errorCode.equals("ACK")) { // 如果没有错误
				JSONObject dataObj = resultObj.getJSONObject("data");
				replaceDrugs.clear();
				ArrayList<String> replaceList = new ArrayList<String>();
				if(dataObj.has("drugsList")){
					JSONArray array = dataObj.getJSONArray("drugsList");
					if (array != null && array.length() > 0) {
						for (int j = 0; j < array.length(); j++) {
							JSONObject drugObj = array.getJSONObject(j);
							replaceList.add(drugObj.getString("name"));
							parseDrug(replaceDrugs, drugObj);
						}
					}
				}
				ArrayList<String> optList = new ArrayList<String>();
				if(dataObj.has("optList")){
					JSONArray array = dataObj.getJSONArray("optList");
					if (array != null && array.length() > 0) {
						for (int j = 0; j < array.length(); j++) {
							String opt = array.getString(j);
							optList.add(opt);
						}
					}
				}
				Intent intent = new Intent();
				intent.putExtra("processing", drugOpt);
				intent.putExtra("drugName", drugName);
				intent.putStringArrayListExtra("optList", optList);
				intent.putStringArrayListExtra("drugsList", replaceList);
				intent.setClass(context, BottomZyOptReplaceSelectActivity.class);
				startActivityForResult(intent, 1001);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = "获取数据失败";
		}
		Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles message 6, the stock check reply. On ACK it stores outDrugs and merges the returned
	 * drugs through refreshGridView. Otherwise it toasts errorMsg, or the default text when the
	 * reply cannot be parsed.
	 */
	private void afterCheckDrugType(String resultJsonStr){
		String errorMessage = "药品类型切换失败";
		try {
			Log.e("检查", resultJsonStr);
			JSONObject resultObj = new JSONObject(resultJsonStr);
			String errorCode = resultObj.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) { // 如果没有错误
				outDrugs = resultObj.getString("outDrugs");
				ArrayList<Drug> list = new ArrayList<Drug>();
				JSONArray jsonArray = resultObj.getJSONArray("dataJson");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject drugObj = jsonArray.getJSONObject(j);
						parseDrug(list, drugObj);
					}
				}
				refreshGridView(list);
				return;
			} else {
				errorMessage = resultObj.getString("errorMsg");
			}
		} catch (Exception e) {
		}
		Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles message 4. Patient fields are overwritten only for keys present in the reply. The
	 * items become dataJson and go to the stock check; non-ACK replies and empty strings are
	 * ignored without a message.
	 */
	private void afterPatientPrescriptionLoaded(String resultJsonStr){
		try {
			if (resultJsonStr != null && resultJsonStr.length() > 0) {
				Log.e("获取患者处方药品明细返回值", "length=" + resultJsonStr.length());
				JSONObject resultObj = new JSONObject(resultJsonStr);
				String errorCode = resultObj.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) { // 如果没有错误
					JSONObject preObj = resultObj.getJSONObject("patientPrescription");
					if(preObj.has("patientAccountNo")){
						patientAccountNo = preObj.getString("patientAccountNo");
					}
					if(preObj.has("patientName")){
						fullname = preObj.getString("patientName");
					}
					if(preObj.has("mobile")){
						mobile = preObj.getString("mobile");
					}
					if(preObj.has("sex")){
						sex = preObj.getString("sex");
					}
					if(preObj.has("age")){
						age = preObj.getString("age");
					}
					if(preObj.has("diagnosis")){
						diagnosis = preObj.getString("diagnosis");
					}
                    diabetes = JsonUtil.getJsonStr(preObj, "diabetes");
                    fuliao = JsonUtil.getJsonStr(preObj, "fuliao");

                    JSONArray array = preObj.getJSONArray("items");
					ArrayList<Drug> list = new ArrayList<Drug>();
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject drugObj = array.getJSONObject(i);
							parseDrug(list, drugObj);
						}
					}
					dataJson = JsonUtil.getDrugJson(list);
					new checkDrugStockAvailThread().start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one Drug from a reply object and appends it. Any exception skips that drug without
	 * adding it, so one bad item does not stop the rest.
	 */
	private void parseDrug(ArrayList<Drug> list, JSONObject drugObj){
		try {
			Drug drug = new Drug();
			drug.setItemId(JsonUtil.getJsonInt(drugObj, "itemId"));
			drug.setDrugId(JsonUtil.getJsonStr(drugObj, "drugId"));
			drug.setPrescriptionId(JsonUtil.getJsonLong(drugObj, "prescriptionId"));
			drug.setDrugType(JsonUtil.getJsonStr(drugObj, "drugType"));
			drug.setReturnType(JsonUtil.getJsonInt(drugObj, "returnType"));
			drug.setDrugNum(JsonUtil.getJsonInt(drugObj, "drugNum"));
			drug.setKljChangeRate(JsonUtil.getJsonDouble(drugObj, "kljChangeRate"));
			// Search replies name drugs with "name" and prescription items with "drugName"; either
			// is accepted.
			if (drugObj.has("drugName")) {
				drug.setDrugName(drugObj.getString("drugName"));
			} else if (drugObj.has("name")) {
				drug.setDrugName(drugObj.getString("name"));
			}

			// Granule drugs that carry a spec get an empty opt and keep the spec. All others take
			// the reply's opt, or "常规" when it is absent or empty.
			if(drugType.equals("KLJ") && drugObj.has("spec")){
				drug.setOpt("");
				drug.setSpec(drugObj.getString("spec"));
			} else {
				if (drugObj.has("opt")&&!"".equals(drugObj.getString("opt"))) {
					drug.setOpt(drugObj.getString("opt"));
				}else{
					drug.setOpt("常规");
				}
			}

			if (drugObj.has("unit")) {
				drug.setUnit(drugObj.getString("unit"));
			}
			if (drugObj.has("qty")) {
				drug.setQty(drugObj.getInt("qty"));
			}
			if (drugObj.has("takeUnit")) {
				drug.setTakeUnit(drugObj.getString("takeUnit"));
			}
			if (drugObj.has("unitPrice")) {
				// Unit price is formatted by NumberUtils to 3 decimal places.
				drug.setUnitPrice(NumberUtils.numberFormat(drugObj.getDouble("unitPrice"), 3));
			}
			if (drugObj.has("takeway")) {
				drug.setTakeway(drugObj.getString("takeway"));
			}
			if (drugObj.has("specialUsage")) {
				drug.setSpecialUsage(drugObj.getString("specialUsage"));
			}
			if (drugObj.has("par")) {
				drug.setPar(drugObj.getInt("par"));
			}
			if (drugObj.has("matched")) {
				drug.setMatched(drugObj.getInt("matched"));
			}
			list.add(drug);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles message 1. When the loaded prescription's drug type equals this screen's, its drugs
	 * go to the stock check; otherwise the type-match check converts them from fromDrugType.
	 */
	private void afterPrescriptionDetailLoaded(String resultJsonStr){
		Log.e("获取医生常用方药品明细返回值", resultJsonStr);
		try {
			JSONObject resultObj = new JSONObject(resultJsonStr);
			String errorCode = resultObj.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) { // 如果没有错误
				JSONObject preObj = resultObj.getJSONObject("prescription");
				JSONArray array = preObj.getJSONArray("items");
				ArrayList<Drug> list = new ArrayList<Drug>();
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject drugObj = array.getJSONObject(i);
						parseDrug(list, drugObj);
					}
				}
				dataJson = JsonUtil.getDrugJson(list);
				String remoteDrugType = preObj.getString("drugType");
				fromDrugType = remoteDrugType;
				if (remoteDrugType.equals(drugType)) {
					new checkDrugStockAvailThread().start();
				} else {
					new checkDrugTypeMatchThread().start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handles message 2. The result list is replaced even when the reply fails to parse or is not
	 * ACK, so an error clears the shown results.
	 */
	private void afterSearchDrugs(String resultJsonStr){
		ArrayList<Drug> list = new ArrayList<Drug>();
		try {
			JSONObject resultObject = new JSONObject(resultJsonStr);
			String errorCode = resultObject.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) { // 如果没有错误
				JSONArray array = resultObject.getJSONArray("drugs");
				for (int i = 0; i < array.length(); i++) {
					JSONObject drugObject = array.getJSONObject(i);
					parseDrug(list, drugObject);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDrugList.clear();
		mDrugList.addAll(list);
		mDrugAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles message 3, where obj is the result string from the add or edit service. A new common
	 * prescription broadcasts a list refresh and returns its id and name; an edit only shows a
	 * success toast and stays open.
	 */
	private void editCommonPrescription(Object obj){
		if (obj == null) {
			return;
		}
		if(isNew && addCommon){
			sendDoctorPreListRefresh();
			Intent intent = new Intent();
			intent.putExtra("id", (String) obj);
			intent.putExtra("name", prescriptionName);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
			Toast.makeText(context, "常用方保存成功", Toast.LENGTH_SHORT).show();
		}
	}

	private void sendDoctorPreListRefresh(){
		Intent intent = new Intent("doctor.pre.list.refresh");
		sendBroadcast(intent);
	}

	/**
	 * Run through message 302, scheduled after the amount field closes, so the search field
	 * regains focus and keyboard.
	 */
	private void showSearchTVInput(){
		mSearchET.requestFocus();
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.showSoftInput(mSearchET, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Handles message 32. The draft's dataJson may arrive as an array or as a string holding one;
	 * both are parsed. An absent field yields an empty array and an empty drug list still goes to
	 * the stock check.
	 */
	private void afterGetDraft(String resultJsonStr){
		try {
			JSONObject resultObj = new JSONObject(resultJsonStr);
			String errorCode = resultObj.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				try {
					JSONArray array = new JSONArray();
					JSONObject draftObject = resultObj.getJSONObject("draftJson");
					if (null != draftObject && draftObject.has("dataJson")) {
						if (draftObject.get("dataJson") instanceof JSONArray) {
							array = draftObject.getJSONArray("dataJson");
						} else {
							array = new JSONArray(draftObject.getString("dataJson"));
						}
					}
					ArrayList<Drug> list = new ArrayList<Drug>();
					if (array != null && array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject drugObj = array.getJSONObject(i);
							parseDrug(list, drugObj);
						}
					}
					dataJson = JsonUtil.getDrugJson(list);

					new checkDrugStockAvailThread().start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles message 8, the type-match reply, with the same merge as the stock check. errorMsg is
	 * read up front, so a parse failure shows the type-switch failure text instead.
	 */
	private void afterChangeDrugType(String resultJsonStr){
		String errorMessage;
		try {
			Log.e("change==", resultJsonStr);
			JSONObject resultObj = new JSONObject(resultJsonStr);
			String errorCode = resultObj.getString("errorCode");
			errorMessage = resultObj.getString("errorMsg");
			if (errorCode != null && errorCode.equals("ACK")) { // 如果没有错误
				outDrugs = resultObj.getString("outDrugs");
				ArrayList<Drug> list = new ArrayList<Drug>();
				JSONArray jsonArray = resultObj.getJSONArray("dataJson");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject drugObj = jsonArray.getJSONObject(j);
						parseDrug(list, drugObj);
					}
				}
				refreshGridView(list);
				return;
			}
		} catch (Exception e) {
			errorMessage = "药品类型切换失败";
		}
		Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Merges incoming drugs into mPrescribeList by drugId, skipping ids already present, including
	 * repeats within the incoming list. Then it refreshes the grid, the empty hint and the menus.
	 * Example: list holds ids a and b and incoming holds a and c, so c is added and a toast names
	 * A as already existing.
	 */
	private void refreshGridView(ArrayList<Drug> list){
		StringBuffer msg = new StringBuffer();
		if (list != null) {
			Map alreadyDrugsMap = new HashMap();
			for (Drug curDrug : mPrescribeList) {
				if (!alreadyDrugsMap.containsKey(curDrug.getDrugId())) {
					alreadyDrugsMap.put(curDrug.getDrugId(), curDrug.getDrugId());
				}
			}
			for (Drug drug : list) {
				if (!alreadyDrugsMap.containsKey(drug.getDrugId())) {
					mPrescribeList.add(drug);
					alreadyDrugsMap.put(drug.getDrugId(), drug.getDrugId());
				} else {
					msg.append(drug.getDrugName()).append("、");
				}
			}
			String alertMsg = msg.toString();
			if (UtilString.isNotBlank(alertMsg)) {
				// Drops the trailing "、" separator left by the loop before showing the names.
				if (alertMsg.endsWith("、")) {
					alertMsg = alertMsg.substring(0, alertMsg.length() - "、".length());
				}
				Toast.makeText(context, alertMsg + "已存在", Toast.LENGTH_SHORT).show();
			}
		}
		drugAdapter.notifyDataSetChanged();
		handler.sendEmptyMessage(30);
		if (mPrescribeList.size() <= 0) {
			emptyTV.setVisibility(View.VISIBLE);
			optTipsTV.setVisibility(View.GONE);
			// The save menu follows the list only in new mode, while the clear menu follows it in
			// every mode.
			if (isNew) {
				initSavePreMenu(false);
			}
			initDelDrugMenu(false);
		} else {
			emptyTV.setVisibility(View.GONE);
			optTipsTV.setVisibility(View.VISIBLE);
			if (isNew) {
				initSavePreMenu(true);
			}
			initDelDrugMenu(true);
		}
	}

	private void refreshGVHeight(){
		int height = rebuildGridViewHeight(drugsGV, 2);
		// Scrolls to the height returned for the two-column grid plus 200 dp.
		scrollView.scrollTo(0, height + ScreenUtil.dip2px(context, 200));
	}
	/**
	 * Posts the tapped drugId to the replace-drug service and hands the reply to message 7. When
	 * the request throws, no message is sent.
	 */
	private class GetOptAndReplaceDrugsThread extends Thread {

		public GetOptAndReplaceDrugsThread() {
			super();
		}

		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("drugId", drugId);
				map.put("fromAccountNo", doctorAccountNo);
				String string = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/checkReplaceDrugs.action", map);
				Message msg = handler.obtainMessage(7);
				msg.getData().putString("resultJsonStr", string);
				handler.sendMessage(msg);
			}// try end
			catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Row views carry their Drug as the tag, set in DrugAdapter.getView.
		case R.id.delete_icon_iv:
			Drug drug = (Drug) v.getTag();
			if (drug != null) {
				removeDrug(drug);
			}
			break;
		// Captures the row's id, name and opt for the replace query and for applying result 1001,
		// hides the keyboard, then starts the query.
		case R.id.rl_drug_info:
			drug = (Drug) v.getTag();
			if (null != drug) {
				selectedDrug = drug;
				drugId = drug.getDrugId();
				drugName = drug.getDrugName();
				drugOpt = drug.getOpt();
				try {
					InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					manager.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0); // 强制隐藏键盘
				} catch (Exception e) {
				}
				new GetOptAndReplaceDrugsThread().start();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Puts the screen in row-edit mode and marks only rows sharing the drug's id as editing,
	 * clearing the mark on all others.
	 */
	private void editDrugQty(Drug drug){
		amountEditFlag = 1;
		editDrug  = 1;
		mAddTV.setText("确定");
		selectedDrug = drug;
		menuRL.setVisibility(View.GONE); // 隐藏搜索、常用方
		for (Drug curDrug : mPrescribeList) {
			if (curDrug.getDrugId().equals(drug.getDrugId())) {
				curDrug.setEditing(1);
			} else {
				curDrug.setEditing(null);
			}
		}
		drugAdapter.notifyDataSetChanged();
	}


	private void removeDrug(Drug drug) {
		// Removal uses Drug.equals; refreshGridView(null) then only updates views and menus.
		mPrescribeList.remove(drug);
		refreshGridView(null);
	}

	/**
	 * Confirm with a non-empty name starts the edit thread in update mode, or the add thread
	 * otherwise. An empty name shows a toast, and the dialog closes either way.
	 */
	private void showPrescriptionNameInputDialog(String title, String defaultName){
		dialogInput = new DialogInput(context, title, defaultName, null, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					dialogInput.dismiss();
					break;
				case R.id.rl_confirm:
					prescriptionName = dialogInput.getContent();
					if (prescriptionName != null && prescriptionName.length() > 0) {
						if (isUpdatePrescribe) {
							new EditPrescriptionThread().start();
						} else {
							new AddPrescriptionThread().start();
						}
					} else {
						Toast.makeText(PrescribeAdjustZYV2Activity.this, "处方名称不能为空", Toast.LENGTH_SHORT).show();
					}
					dialogInput.dismiss();
					break;
				default:
					break;
				}
			}
		});
		dialogInput.show();
	}

	/**
	 * Sends dataJson and drugType to the stock check service. The reply goes to message 6 and
	 * afterCheckDrugType.
	 */
	private class checkDrugStockAvailThread extends Thread {
		public checkDrugStockAvailThread() {
			super();
		}

		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("dataJson", dataJson);
				map.put("drugType", drugType);
				String string = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/checkDrugZYStock.action", map);
				Message msg = handler.obtainMessage(6);
				msg.getData().putString("resultJsonStr", string);
				handler.sendMessage(msg);
			}// try end
			catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Sends dataJson with fromDrugType as source and drugType as target. Only a non-blank reply is
	 * forwarded, as message 8.
	 */
	private class checkDrugTypeMatchThread extends Thread {
		public checkDrugTypeMatchThread() {
			super();
		}

		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("drugType", fromDrugType);
				map.put("toDrugType", drugType);
				map.put("dataJson", dataJson);
				String string = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/checkDrugTypeMatch.action", map);
				if (UtilString.isNotBlank(string)) {
					Message msg = handler.obtainMessage(8);
					msg.getData().putString("resultJsonStr", string);
					msg.sendToTarget();
				}
			}// try end
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Searches drugs by name for this drug type, doctor and privateClinic. An empty searchStr is
	 * used for the initial list, and the reply goes to message 2.
	 */
	private class SearchDrugThread extends Thread {
		private String searchStr;
		public SearchDrugThread(String searchStr) {
			super();
			this.searchStr = searchStr;
		}

		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("drugType", drugType);
				map.put("drugName", searchStr);
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("privateClinic", privateClinic+"");
				String string = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/searchDrugV2.action", map);
				Log.e("获取药品", string);
				Message msg = handler.obtainMessage(2);
				msg.getData().putString("resultJsonStr", string);
				handler.sendMessage(msg);
			}// try end
			catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Saves the list under the current prescriptionId and name. ACK sends the result string as
	 * message 3, a non-empty errorMsg sends message 5, and anything else sends nothing.
	 */
	private class EditPrescriptionThread extends Thread {
		public EditPrescriptionThread() {
			super();
		}

		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorPrescriptionId", prescriptionId);
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("prescriptionName", prescriptionName);
				map.put("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				String string = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/editCommonPrescription.action", map);
				if (string != null && string.length() > 0) {
					Log.e("编辑常用处方返回值", string);
					JSONObject resultObject = new JSONObject(string);
					String errorCode = resultObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) { // 如果没有错误
						Object obj = resultObject.getString("result");
						Message msg = handler.obtainMessage(3);
						msg.obj = obj;
						msg.sendToTarget();
						return;
					} else {
						if (resultObject.has("errorMsg")) {
							String errorMessage = resultObject.getString("errorMsg");
							if (errorMessage != null && errorMessage.length() > 0) {
								Message msg = handler.obtainMessage(5);
								msg.obj = errorMessage;
								msg.sendToTarget();
								return;
							}
						}
					}
				}
			}// try end
			catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Creates a new common prescription from the list, with processingWay sent as an empty string
	 * when null. Replies are routed like the edit thread.
	 */
	private class AddPrescriptionThread extends Thread {
		public AddPrescriptionThread() {
			super();
		}

		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("drugType", drugType);
				map.put("processingWay", processingWay != null ? processingWay + "" : "");
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("prescriptionName", prescriptionName);
				map.put("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				String string = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/addCommonPrescription.action", map);
				if (string != null && string.length() > 0) {
					Log.e("添加常用处方返回值", string);
					JSONObject resultObject = new JSONObject(string);
					String errorCode = resultObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) { // 如果没有错误
						Object obj = resultObject.getString("result");
						Message msg = handler.obtainMessage(3);
						msg.obj = obj;
						msg.sendToTarget();
						return;
					} else {
						if (resultObject.has("errorMsg")) {
							String errorMessage = resultObject.getString("errorMsg");
							if (errorMessage != null && errorMessage.length() > 0) {
								Message msg = handler.obtainMessage(5);
								msg.obj = errorMessage;
								msg.sendToTarget();
								return;
							}
						}
					}
				}
			}// try end
			catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Fetches the draft named by draftId for this doctor and patient, with empty strings for
	 * missing ids. The reply goes to message 32.
	 */
	private class GetPrescriptionDraftThread extends Thread {
		public GetPrescriptionDraftThread() {
			super();
		}

		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				map.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
				map.put("draftId", draftId != null ? draftId + "" : "");
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.service.example/gateway/getPrescriptionDraft.action", map);
				Log.e("草稿详情", resultJsonStr);
				Message msg = handler.obtainMessage(32);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Fetches prescription items by prescriptionId and selectedPreIds. The reply goes to message
	 * 1.
	 */
	private class GetPrescriptionDetailThread extends Thread {
		public GetPrescriptionDetailThread() {
			super();
		}

		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("prescriptionId", prescriptionId != null ? prescriptionId : "");
				map.put("selectedPreIds", selectedPreIds != null ? selectedPreIds : "");
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.service.example/gateway/getPrescriptionDetail.action", map);
				Message msg = handler.obtainMessage(1);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Fetches a patient's prescription by prescriptionId. The reply goes to message 4.
	 */
	private class GetDoctorPatientPrescriptionThread extends Thread {
		public GetDoctorPatientPrescriptionThread() {
			super();
		}

		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("prescriptionId", prescriptionId);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.service.example/gateway/getDoctorPatientPrescriptionDetail.action", map);
				Message msg = handler.obtainMessage(4);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down, isShouldHideKeyboard decides from menuRL whether to hide the
		// keyboard. The event is always passed on unchanged.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (menuRL != null) {
				if (isShouldHideKeyboard(menuRL, ev)) {
					hideKeyboard(this.mSearchET.getWindowToken());
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Offers a fixed list of decoction usages for one drug through the bottom picker, using
	 * request 1001 like the replace picker.
	 */
	private void showUsage(Drug drug){
		Intent intent = new Intent();
		intent.putExtra("drugId", drug.getDrugId());
		ArrayList<String> list = new ArrayList<String>();
		list.add("常规");
		list.add("先煎");
		list.add("后下");
		list.add("包煎");
		list.add("另煎");
		list.add("烊化");
		list.add("冲服");
		list.add("另包");
		intent.putStringArrayListExtra("list", list);
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 1001);
	}

	/**
	 * This and the two helpers below switch a menu item between enabled (dark text and icon,
	 * clickable) and disabled (gray, not clickable).
	 */
	private void initDiaoYongMenu (boolean isEnable) {
		if (isEnable) {
			diaoyongTV.setTextColor(context.getResources().getColor(R.color.c7));
			diaoyongIV.setImageDrawable(context.getResources().getDrawable(R.drawable.diaoyong_icon_black));
			diaoyongRL.setClickable(true);
		} else {
			diaoyongTV.setTextColor(context.getResources().getColor(R.color.gray8));
			diaoyongIV.setImageDrawable(context.getResources().getDrawable(R.drawable.diaoyong_icon_gray));
			diaoyongRL.setClickable(false);
		}
	}

	private void initSavePreMenu (boolean isEnable) {
		if (isEnable) {
			savePreTV.setTextColor(context.getResources().getColor(R.color.c7));
			savePreIV.setImageDrawable(context.getResources().getDrawable(R.drawable.save_icon_black));
			savePreRL.setClickable(true);
		} else {
			savePreTV.setTextColor(context.getResources().getColor(R.color.gray8));
			savePreIV.setImageDrawable(context.getResources().getDrawable(R.drawable.save_icon_gray));
			savePreRL.setClickable(false);
		}
	}

	private void initDelDrugMenu (boolean isEnable) {
		if (isEnable) {
			delDrugTV.setTextColor(context.getResources().getColor(R.color.c7));
			delDrugIV.setImageDrawable(context.getResources().getDrawable(R.drawable.delete_icon_black));
			delDrugRL.setClickable(true);
		} else {
			delDrugTV.setTextColor(context.getResources().getColor(R.color.gray8));
			delDrugIV.setImageDrawable(context.getResources().getDrawable(R.drawable.delete_icon_gray));
			delDrugRL.setClickable(false);
		}
	}
	/**
	 * true shows the prescription menu and hides the search list, false does the reverse. Row-edit
	 * mode hides the whole bar regardless.
	 */
	private void showPreMenu (boolean isShow) {
		menuRL.setVisibility(View.VISIBLE);
		if (isShow) {
			preMenuLL.setVisibility(View.VISIBLE);
			drugSearchLL.setVisibility(View.GONE);
		} else {
			preMenuLL.setVisibility(View.GONE);
			drugSearchLL.setVisibility(View.VISIBLE);
		}
		if (editDrug == 1) {
			menuRL.setVisibility(View.GONE); // 隐藏搜索、常用方
		}
	}

	  @Override
	  public void onLayoutChange(View v, int left, int top, int right, int bottom,
				      int oldLeft, int oldTop, int oldRight, int oldBottom) {
		  // A root view shrinking by more than keyHeight means the keyboard opened, so search
		  // shows; growing by that much shows the menu again. Example with keyHeight 640: bottom
		  // going from 1800 to 1000 counts as opening.
		  if (oldBottom != 0 && bottom != 0 &&(oldBottom - bottom > keyHeight)) {  
			  showPreMenu(false);
	      }else if(oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)){  
	    	  showPreMenu(true);
	      }  
	  }  
	  
	  @Override  
	  protected void onResume() {  
	    super.onResume();  
	    // The layout listener is registered on resume, once the root view has been found in
	    // onCreate.
	    activityRootView.addOnLayoutChangeListener(this);  
	  } 

	private void callPre(Drug searchDrug) {
		// Only search rows carrying a prescription id load anything; the search text is then
		// cleared.
		Long prescriptionId = searchDrug.getPrescriptionId();
		if (prescriptionId == null) {
			return;
		}
		this.prescriptionId = prescriptionId + "";
		new GetPrescriptionDetailThread().start();
		mSearchET.setText("");
	}
	/**
	 * True only when the text is non-empty and the selection spans all of it; for example "12"
	 * selected from 0 to 2.
	 */
	public boolean isAllTextSelected(EditText editText) {
		String text = editText.getText().toString();
		int selectionStart = editText.getSelectionStart();
		int selectionEnd = editText.getSelectionEnd();
		return !text.isEmpty() && selectionStart == 0 && selectionEnd == text.length();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus == true) {
			// Focus on a row's amount field closes the top entry area, binds the digit pad to this
			// field and puts that row in edit mode. Selecting its text is posted so it runs after
			// the focus change completes.
			if (v.getId() == R.id.drug_amount) {
				mNameTV.setVisibility(View.GONE);
				mAmountET.setVisibility(View.GONE);
				mAmountET.setText("");
				mAmountET.clearFocus();
				mSearchET.setVisibility(View.VISIBLE);
				mSearchET.setText("");
				mSearchET.clearFocus();
				selectedDrug = null;
				Drug drug = (Drug) v.getTag();
				if (null != drug) {
					final EditText amountView = (EditText) v;
					currentET = amountView;
					amountView.post(new Runnable() {
						@Override
						public void run() {
							amountView.setSelection(0, amountView.getText().length());
						}
					});
					showDignitInput (true);
					editDrugQty(drug);
				}
			}
		} else {
			// Losing focus on a row field hides the digit pad and restores the search and menu
			// bars.
			if (v.getId() == R.id.drug_amount) {
				showDignitInput (false);
			}
		}
    }

	private void showDignitInput (boolean isShow) {
		if (isShow) {
			// The system keyboard is hidden first because the pad replaces it.
			closeInputKeyboard();
			dignitInputView.setVisibility(View.VISIBLE);
			searchRL.setVisibility(View.GONE);
			menuRL.setVisibility(View.GONE);
		} else {
			dignitInputView.setVisibility(View.GONE);
			searchRL.setVisibility(View.VISIBLE);
			menuRL.setVisibility(View.VISIBLE);
		}
	}

	class DetailViewHolder {
		ImageView deleteIcon;
		TextView nameTV;
		TextView usageTV;
		EditText amountTV;
        TextView unitTV;
		TextView missTV;
		TextView unitPriceTV;
		TextView kljQtyTV;
		RelativeLayout drugInfoRL;
	}

	/**
	 * Renders mPrescribeList itself, so changes made in the activity show after
	 * notifyDataSetChanged. getItem and getItemId return fixed values rather than list entries.
	 */
	private class DrugAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Drug> balanceList;
		private DetailViewHolder holder;
		DrugAdapter(Context context, List<Drug> balanceList) {
			inflater = LayoutInflater.from(context);
			this.balanceList = balanceList;
		}

		public int getCount() {
			if (null != balanceList) {
				return balanceList.size();
			} else
				return 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Fills one grid cell. The cell's name, usage line, quantity, unit and converted granule
		 * amount all come from the Drug at this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Drug curDrug = balanceList.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adaptor_precribe_adjust_zy_v2, null);
				holder = new DetailViewHolder();
				holder.deleteIcon = convertView.findViewById(R.id.delete_icon_iv);
				holder.nameTV = convertView.findViewById(R.id.drug_name);
				holder.usageTV = convertView.findViewById(R.id.drug_usage);
				holder.amountTV = convertView.findViewById(R.id.drug_amount);
				holder.unitTV = convertView.findViewById(R.id.drug_unit_tv);
				holder.missTV = convertView.findViewById(R.id.tv_drug_miss);
				holder.kljQtyTV = convertView.findViewById(R.id.tv_klj_qty);
				holder.drugInfoRL = convertView.findViewById(R.id.rl_drug_info);
				convertView.setTag(holder);
			} else {
				holder = (DetailViewHolder) convertView.getTag();
			}
			if (null != balanceList) {
				Drug item = balanceList.get(position);
				if (item.getDrugName() != null) {
					holder.nameTV.setText(item.getDrugName());
					// Names longer than 4 characters use a smaller text size.
					if (item.getDrugName().length() > 4) {
						holder.nameTV.setTextSize(13);
					} else {
						holder.nameTV.setTextSize(14);
					}
				} else {
					holder.nameTV.setText("");
				}
				String opt = item.getOpt();
				if(TextUtils.isEmpty(opt)){
					opt = "常规";
				}
				boolean hasUsage = false;
				if (!opt.equals("常规")) {
					holder.usageTV.setTextColor(context.getResources().getColor(R.color.gray11));
					holder.usageTV.setText(opt);
					hasUsage = true;
				} else {
					holder.usageTV.setText("");
				}
				// A drug with matched 0 is shown in red with "药房缺药", which replaces any usage
				// text.
				if (item.getMatched() != null && item.getMatched() == 0) {
					holder.nameTV.setTextColor(context.getResources().getColor(R.color.red));
					holder.usageTV.setText("药房缺药");
					holder.usageTV.setTextColor(context.getResources().getColor(R.color.red));
					hasUsage = true;
				} else {
					holder.nameTV.setTextColor(context.getResources().getColor(R.color.c7));
					holder.usageTV.setTextColor(context.getResources().getColor(R.color.gray11));
				}
				// Without a usage line the name is centred vertically; with one it sits above the
				// usage line.
				if (!hasUsage) {
					holder.usageTV.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					holder.nameTV.setLayoutParams(params);
				} else {
					holder.usageTV.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.addRule(RelativeLayout.ABOVE,R.id.drug_usage);
					params.setMargins(0, 0, 0, ScreenUtil.dip2px(context, 5));
					holder.nameTV.setLayoutParams(params);
				}
					// Quantity 0 shows an empty field rather than "0".
					if (item.getQty() > 0) {
						holder.amountTV.setText(item.getQty() + "");
					} else {
						holder.amountTV.setText("");
					}
					holder.amountTV.setSelection(holder.amountTV.getText().length());
					if (item.getUnit() != null) {
						holder.unitTV.setText(item.getUnit());
					}
					boolean hasKljQty = false;
					// With a conversion rate of at least 1, NumberUtils.calKljQty gives the
					// converted amount, shown only when it is positive.
					if(item.getKljChangeRate() != null && item.getKljChangeRate() >= 1){
						Integer kljQty = NumberUtils.calKljQty(item.getQty(), item.getKljChangeRate());
						if(null!=kljQty&&kljQty>0){
							holder.kljQtyTV.setText("转换后" + kljQty + item.getUnit());
							hasKljQty = true;
						}
					}
					if(hasKljQty){
						holder.kljQtyTV.setVisibility(View.VISIBLE);
					}else{
						holder.kljQtyTV.setVisibility(View.GONE);
					}


				// Tags and listeners are rebound on every call because recycled cells may now show
				// a different drug.
				holder.deleteIcon.setTag(item);
				holder.deleteIcon.setOnClickListener(PrescribeAdjustZYV2Activity.this);
				holder.drugInfoRL.setTag(item);
				holder.drugInfoRL.setOnClickListener(PrescribeAdjustZYV2Activity.this);
				holder.amountTV.setTag(item);
				holder.amountTV.setOnFocusChangeListener(PrescribeAdjustZYV2Activity.this);
				// The system keyboard stays closed on focus because the digit pad supplies the
				// input.
				holder.amountTV.setShowSoftInputOnFocus(false);

			}
			return convertView;
		}
	}

	/**
	 * 处理handler消息
	 *
	 */
	static class MyHandler extends Handler {
		/**
		 * Holds the activity weakly, so messages that arrive after it has been collected are
		 * dropped.
		 */
		WeakReference<PrescribeAdjustZYV2Activity> mActivity;

		MyHandler(PrescribeAdjustZYV2Activity activity) {
			mActivity = new WeakReference<PrescribeAdjustZYV2Activity>(activity);
		}

		/**
		 * Hides the loading dialog for every message, then routes by message code to the matching
		 * after* or UI method on the main thread.
		 */
		@Override
		public void handleMessage(Message msg) {
			PrescribeAdjustZYV2Activity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			activity.hideLoadingDialog();
			switch (msg.what) {
				case 32:
					activity.afterGetDraft(msg.getData().getString("resultJsonStr"));
					break;
				case 1:
					activity.afterPrescriptionDetailLoaded(msg.getData().getString("resultJsonStr"));
					break;
				case 4:
					activity.afterPatientPrescriptionLoaded(msg.getData().getString("resultJsonStr"));
					break;
				case 30:
					activity.refreshGVHeight();
					break;
				case 3:
					activity.editCommonPrescription(msg.obj);
					break;
				case 5:
					if (msg.obj instanceof String) {
						activity.showErrorMsg((String) msg.obj);
					}
					break;
				case 7:
					activity.afterGetOptAndReplaceDrugs(msg.getData().getString("resultJsonStr"));
					break;
				case 106:
					activity.refreshListView((Integer) msg.obj);
					break;
				case 6:
					activity.afterCheckDrugType(msg.getData().getString("resultJsonStr"));
					break;
				case 8:
					activity.afterChangeDrugType(msg.getData().getString("resultJsonStr"));
					break;
				case 302:
					activity.showSearchTVInput();
					break;
				case 301: // 处理App权限
					activity.handleCameraPermission();
					break;
				case 2:
					activity.afterSearchDrugs(msg.getData().getString("resultJsonStr"));
					break;
				default:
					break;
			}
		}
	}
	private void refreshListView(int drugIndex) {

	}
}
