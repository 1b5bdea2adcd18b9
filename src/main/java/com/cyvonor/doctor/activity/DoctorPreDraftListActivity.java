/*
 * Shows the doctor's prescription drafts as a paged list and lets the doctor search them by
 * patient name. Each request runs on a background thread that posts the server's JSON to MyHandler
 * on the UI thread, and afterLoadDraftList turns it into PreDraftVO rows for PreDraftAdapter. The
 * worker threads read myPageNumber, draftStatus and fullName directly, so the UI code must set
 * those fields before starting a thread. Tapping a row returns that draft to the calling screen
 * and closes this one. Message 32 carries a single draft's detail, which toPreviewPage converts
 * into a Prescription and opens in PrescriptionPreviewActivity.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

/**
 * 预处方草稿列表界面
 */
public class DoctorPreDraftListActivity extends BaseActivity {

	/**
	 * Set to this activity in onCreate and used as the Toast context in afterLoadDraftList.
	 */
	private Context context;
	private FinalDb finalDb;
	private com.cyvonor.doctor.activity.DoctorPreDraftListActivity.MyHandler handler;
	@ViewInject(id = R.id.lv_patient)
	private PullToRefreshListView listView;
	private PreDraftAdapter preDraftAdapter = null;
	private List<PreDraftVO> lists;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id = R.id.tv_continue_search, click = "click")
	private TextView clearTV;
	@ViewInject(id = R.id.tv_cancel_search, click = "click")
	private TextView cancelSearchTV;
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout searchLLIVS;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;
	@ViewInject(id = R.id.rl_menu1, click = "click")
	private RelativeLayout radio1;
	@ViewInject(id = R.id.rl_menu2, click = "click")
	private RelativeLayout radio2;
	@ViewInject(id = R.id.rl_menu3, click = "click")
	private RelativeLayout radio3;
	private List<RelativeLayout> radioList;
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.tv_menu_text3)
	private TextView menuText3;
	private List<TextView> menuTextList;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	/**
	 * Only tab indices 0 and 1 take part in loading: changeMenu colours lists by currentPage, and
	 * loadPreDraft starts a request for either of them. Tab 2 has no click case here.
	 */
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
	private List<View> radioLineList;
	/**
	 * Sent as-is in the list request: "enable" for tab 0, "success" for tab 1, and "" while a name
	 * search is active so the search is not limited to one status.
	 */
	private String draftStatus;
	private String drugType;
	private int pageSize;
	private boolean isLoading;
	/**
	 * Total page count from the last ACK list response; onPullUpToRefresh compares the next page
	 * number against it before asking for more.
	 */
	private int totalPages = 0;
	private String doctorAccountNo = "";
	/**
	 * Selected tab index; it indexes menuTextList and radioLineList in the order initView fills
	 * them.
	 */
	private int currentPage;
	private String fullName;
	private TextWatcher watcher0;
	/**
	 * Shared buffer for the drugs of the draft being previewed; parseDrugFromJson clears and
	 * refills it on every call.
	 */
	List<Drug> drugList = new ArrayList<Drug>();
	private int pageNumber;
	/**
	 * Written by the refresh listener, but no shown code reads it.
	 */
	private int refreshMode = 1; // 下拉刷新为1，上拉加载为2
	private int totalCount;
	private String patientAccountNo = "";
	private SharedPreferences sharedata;
	private DialogSelect existDialog;
	private String draftId;
	private String groupNo = "";
	/**
	 * 1-based page the next list request asks for; afterLoadDraftList also reads it to decide
	 * between replacing and appending rows.
	 */
	private int myPageNumber = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_pre_draft);
		context = DoctorPreDraftListActivity.this;
		handler = new MyHandler(this);
		finalDb = FinalDb.create(MyApplication.getInstance(),
				"ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The logged-in doctor's account from the "data" preferences, or "" if none is stored;
		// both worker threads send it as fromAccountNo.
		doctorAccountNo = sharedata.getString("loginname", "");
		lists = new ArrayList<PreDraftVO>();
		initView();
		draftStatus = "enable";
		// draftStatus must be set before loadDraftList, because the worker thread reads it when it
		// builds the request.
		loadDraftList();

	}

	@Override
	protected void onResume() {
		// onResume also runs right after onCreate, so the first start sends two list requests.
		// Each later return to this screen reloads from page 1.
		myPageNumber = 1;
		loadDraftList();
		super.onResume();
	}

	private void loadDraftList() {
		// Every call starts a new thread, and nothing cancels an earlier one, so overlapping
		// responses are applied in the order they arrive.
		new GetAuditDraftThread().start();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_cancel_search:
			// setText("") fires watcher0 at once, which clears fullName and the list before this
			// case continues.
			mSearchET.setText("");
			fullName = "";
			mSearchET.clearFocus();
			cancelSearchTV.setVisibility(View.GONE);
			hideSoftKeyboard();
			searchLLIVS.setVisibility(View.VISIBLE);
			lists.clear();
			preDraftAdapter.notifyDataSetChanged();
			myPageNumber = 1;
			if (currentPage == 0) {
				draftStatus = "enable";
			} else {
				draftStatus = "success";
			}
			loadPreDraft();
			break;
		case R.id.tv_continue_search:
			mSearchET.setText("");
			fullName = "";
			break;
		case R.id.rl_menu1:
			currentPage = 0;
			myPageNumber = 1;
			mSearchET.setText("");
			fullName = "";
			draftStatus = "enable";
			changeMenu();
			break;
		// Unlike tab 0, this case leaves the search text and fullName in place, so an active name
		// filter carries over into the "success" list.
		case R.id.rl_menu2:
			currentPage = 1;
			myPageNumber = 1;
			draftStatus = "success";
			changeMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * Highlights the tab at currentPage in both the label and underline lists, then reloads
	 * through loadPreDraft.
	 */
	private void changeMenu() {
		int selectColor = getResources().getColor(R.color.green_default);
		int unSelectColor = getResources().getColor(R.color.news_title_color);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView tv = menuTextList.get(i);
			if (i == currentPage) {
				tv.setTextColor(selectColor);
			} else {
				tv.setTextColor(unSelectColor);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View iv = radioLineList.get(i);
			if (i == currentPage) {
				iv.setBackgroundColor(selectColor);
			} else {
				iv.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		loadPreDraft();
	}

	/**
	 * Both tabs start a request here, so pull-down, the search watcher (via message 8) and tab
	 * switches reload the current tab.
	 */
	private void loadPreDraft() {
		switch (currentPage) {
		case 0:
		case 1:
			new GetAuditDraftThread().start();
			break;
		}
	}

	static class MyHandler extends Handler {
		WeakReference<DoctorPreDraftListActivity> mActivity;

		MyHandler(DoctorPreDraftListActivity activity) {
			mActivity = new WeakReference<DoctorPreDraftListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The handler holds the activity only through a WeakReference, so messages that arrive
			// after the activity is collected are dropped.
			DoctorPreDraftListActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// The loading dialog is hidden for every message code, including 8, which starts a new
			// request.
			activity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				String jsonStr = msg.getData().getString("resultJsonStr");
				activity.afterLoadDraftList(jsonStr);
				activity.closeLoading();
				break;
			case 3:
				String errorMsg = msg.getData().getString("errorMsg");
				Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
				activity.closeLoading();
				break;
			case 8:
				activity.loadPreDraft();
				break;
			// Draft detail response. afterGetDraft opens the preview only when errorCode is "ACK"
			// and a draftId is present.
			case 32:
				jsonStr = msg.getData().getString("resultJsonStr");
				activity.afterGetDraft(jsonStr);
				break;
			// Sent after a pull-up past the last page; it only ends the refresh spinner.
			case 99:
				activity.closeLoading();
				break;
			default:
				break;
			}
		}

	}

	private void closeLoading() {
		listView.onRefreshComplete();
	}

	private class GetAuditDraftThread extends Thread {

		@Override
		public void run() {
			// These fields are read from the worker thread at the moment the request is built, so
			// UI changes made after start() may or may not be included.
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("draftStatus", draftStatus);
				params.put("fullName", fullName);
				params.put("drugType", drugType);
				params.put("pageNumber", myPageNumber + "");
				String respJsonStr = WebRequestUtils
						.getInstance(getApplicationContext())
						.synPost(
								"https://m.clinic.example/gateway/getPagePrescriptionDraftList.action",
								params);
				// A null response drops through to the shared error path below, which sends
				// message 3 with the network-error text, just as an exception does.
				if (respJsonStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", respJsonStr);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(msg);
			super.run();
		}
	}

	private void afterGetDraft(String jsonStr) {
		try {
			Log.e("获取草稿详情===", jsonStr);
			JSONObject obj = new JSONObject(jsonStr);
			String errorCode = obj.getString("errorCode");
			// A missing errorCode key makes getString throw, and the catch only prints the error,
			// so no screen opens.
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				draftId = obj.getString("draftId");
				if (UtilString.isNotBlank(draftId)) {
					JSONObject draftJson = obj.getJSONObject("draftJson");
					toPreviewPage(draftJson);
				} else {
					return;
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);
		radioList.add(radio3);
		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		menuTextList.add(menuText3);
		radioLineList = new ArrayList<>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		radioLineList.add(selectIV3);
		preDraftAdapter = new PreDraftAdapter(DoctorPreDraftListActivity.this,
				lists, false, handler);
		listView.setAdapter(preDraftAdapter);
		// PULL_FROM_END enables the gesture at the bottom of the list, which leads to
		// onPullUpToRefresh and page-by-page loading.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				myPageNumber = 1;
				isLoading = true;
				refreshMode = 1;
				loadPreDraft();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("上拉加载", "上拉加载");
				// The page number is advanced before the bound check. For example, with totalPages
				// 3 and page 3 loaded, it becomes 4, no request is sent, and message 99 stops the
				// spinner after 1500 ms. Further pulls keep raising the number until something
				// resets it to 1.
				myPageNumber++;
				refreshMode = 2;
				if (myPageNumber <= totalPages) {
					isLoading = true;
					loadPreDraft();
				} else {
					listView.postDelayed(new Runnable() {

						@Override
						public void run() {
							handler.sendEmptyMessage(99);
						}
					}, 1500);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// position - 1 skips the header row the pull-to-refresh list places before the
					// adapter items. The result goes back with RESULT_OK
					// to the screen that started this one.
					PreDraftVO vo = lists.get(position - 1);
					Intent intent = new Intent();
					intent.putExtra("draftId", vo.getDraftId());
					intent.putExtra("draftJsonStr", vo.getPrescription().toString());
					intent.putExtra("patientAccountNo", vo.getPatientAccountNo());
					setResult(RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		watcher0 = new TextWatcher() {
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
				// The query is trimmed and upper-cased before it is sent as fullName.
				fullName = s.toString().trim().toUpperCase();
				if (UtilString.isNotBlank(fullName)) {
					clearTV.setVisibility(View.VISIBLE);
					lists.clear();
					preDraftAdapter.notifyDataSetChanged();
					myPageNumber = 1;
					// The search clears draftStatus and reloads through message 8 on the handler,
					// so loadPreDraft runs on the UI thread after the list has been emptied.
					draftStatus = "";
					handler.sendEmptyMessage(8);
				} else {
					// An empty query only empties the list without reloading; the cancel button is
					// what restores the tab's list.
					clearTV.setVisibility(View.GONE);
					lists.clear();
					preDraftAdapter.notifyDataSetChanged();
				}
			}
		};
		mSearchET.addTextChangedListener(watcher0);
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is cleared while the field has focus and set back to a 14sp span once
				// focus leaves; the true flag makes the size device-independent.
				if (hasFocus) {
					startSearch(true);
					clearTV.setVisibility(View.VISIBLE);
					cancelSearchTV.setVisibility(View.VISIBLE);
					SpannableString ss = new SpannableString("");// 定义hint的值
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);// 设置字体大小
																			// true表示单位是sp
					ss.setSpan(ass, 0, ss.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				} else {
					startSearch(false);
					clearTV.setVisibility(View.GONE);
					cancelSearchTV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索患者姓名");
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					ss.setSpan(ass, 0, ss.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					mSearchET.setHint(ss);
				}

			}
		});
		mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The search key only hides the keyboard and shows the cancel button, because the
				// text watcher has already started the request. Returning true consumes the
				// action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					hideSoftKeyboard();
					return true;
				}
				return false;
			}
		});

	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * The flag is ignored: both focus states hide the icon row, and only the cancel button shows
	 * it again.
	 */
	private void startSearch(boolean isEnable) {
		searchLLIVS.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		// Dismisses existDialog if one was created, before the activity is torn down.
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	private void afterLoadDraftList(String jsonStr) {
		String errMsg = "";
		try {
			Log.e("获取患者列表", jsonStr);
			// A blank response returns without a toast.
			if (UtilString.isBlank(jsonStr)) {
				return;
			}
			JSONObject obj = new JSONObject(jsonStr);
			String errorCode = obj.getString("errorCode");
			if (errorCode.equals("ACK")) {
				// totalPages is stored before the empty-page check, so the pull-up bound still
				// updates when page 1 has no rows.
				totalPages = obj.getInt("totalPages");
				JSONArray array = obj.getJSONArray("data");
				// On page 1 the old rows are cleared, and if page 1 comes back empty the empty
				// view is shown. Later pages append to the list.
				if (myPageNumber == 1) {
					if (array.length() == 0) {
						emptyRL.setVisibility(View.VISIBLE);
						lists.clear();
						preDraftAdapter.notifyDataSetChanged();
						return;
					} else {
						emptyRL.setVisibility(View.GONE);
						lists.clear();
					}
				}
				Gson gson = new Gson();
				for (int i = 0; i < array.length(); i++) {
					JSONObject itemObj = array.getJSONObject(i);
					// Gson fills the plain fields, then the raw "prescription" object is attached
					// as a JSONObject; the row click later sends it to the caller as a string
					// through toString().
					PreDraftVO vo = gson.fromJson(itemObj.toString(), PreDraftVO.class);
					vo.setPrescription(itemObj.getJSONObject("prescription"));
					lists.add(vo);
				}
				preDraftAdapter.notifyDataSetChanged();
				return;
			} else {
				// Any errorCode other than "ACK" ends in a toast with the generic failure text.
				errMsg += "获取数据失败";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (UtilString.isBlank(errMsg)) {
				errMsg = "获取数据失败";
			}
		}
		Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 跳到开方界面
	 *
	 * @param draftJson
	 */
	private void toPreviewPage(JSONObject draftJson) {
		Prescription presc = null;
		boolean unSelectPatient = false;

		try {
			// The "dataJson" item array is taken out before Gson maps the draft, so Prescription
			// is built without it and its items come from parseDrugFromJson instead.
			JSONArray itemsArray = draftJson.getJSONArray("dataJson");
			draftJson.remove("dataJson");
			Gson gson = new Gson();

			presc = gson.fromJson(draftJson.toString(), Prescription.class);

			patientAccountNo = presc.getPatientAccountNo();

			parseDrugFromJson(itemsArray);
			presc.setItems(drugList);

			// unSelectPatient is true only when the draft already names a patient account.
			if (UtilString.isNotBlank(presc.getPatientAccountNo())) {
				unSelectPatient = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If parsing failed, presc may still be null and unSelectPatient false, and the preview is
		// started with those values anyway.
		Intent toPreview = new Intent();
		toPreview.setClass(DoctorPreDraftListActivity.this,
				PrescriptionPreviewActivity.class);
		toPreview.putExtra("prescription", presc);
		toPreview.putExtra("unSelectPatient", unSelectPatient);
		toPreview.putExtra("patientAccountNo", patientAccountNo);
		toPreview.putExtra("entryClass", "");
		toPreview.putExtra("entryObjectId", "");
		toPreview.putExtra("sendWay", "");
		toPreview.putExtra("fromPage", "auditDraft");
		toPreview.putExtra("draftId", draftId + "");
		// Started for a result with request code 50, but onActivityResult here does nothing with
		// it.
		startActivityForResult(toPreview, 50);
	}

	private void parseDrugFromJson(JSONArray itemsArray) {
		try {
			drugList.clear();
			if (itemsArray != null && itemsArray.length() > 0) {
				Medicine med = null;
				Drug drug = null;

				Map<String, String> itemExistMap = new HashMap<String, String>();

				for (int i = 0, size = itemsArray.length(); i < size; i++) {
					// 格式化成药品对象
					med = JsonUtil.genMedicine(itemsArray.getJSONObject(i));
					// Items that fail to parse, and repeats of a drugId already seen, are skipped,
					// so the first occurrence of each drug is kept.
					if (med == null
							|| itemExistMap.containsKey(med.getDrugId())) {
						continue;
					}
					drug = JsonUtil.genDrugFromMedicine(med);
					String specialUsage = drug.getSpecialUsage();
					if (UtilString.isNotBlank(specialUsage)) {
						// specialUsage is split on commas into usage and dosage. For example,
						// "A,B" gives usage A and dosage B, and "A,B,C" ignores C. A value with
						// fewer than two parts leaves the drug's fields as they are.
						String[] usageAndDosage = specialUsage.split(",");
						if (usageAndDosage != null && usageAndDosage.length >= 2) {
							drug.setUsage(usageAndDosage[0]);
							drug.setDosage(usageAndDosage[1]);
						}
					}
					drugList.add(drug);
					itemExistMap.put(med.getDrugId(), med.getDrugId());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Results from the preview screen (request code 50) are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private class GetDraftDetailThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				// Uses the draftId field, so it must be set before this thread starts.
				params.put("draftId", draftId);
				String respJsonStr = WebRequestUtils
						.getInstance(getApplicationContext())
						.synPost(
								"https://m.clinic.example/gateway/getPrescriptionDraft.action",
								params);
				Log.e("请求返回", respJsonStr);
				// The response goes to message 32 without a null check. An exception sends no
				// message at all, so neither the loading dialog nor the preview is updated.
				Message msg = handler.obtainMessage(32);
				msg.getData().putString("resultJsonStr", respJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				super.run();
			}
		}
	}

}
