/*
 * Lets a doctor pick a prescription to reuse from one of three tabs: a patient's earlier
 * prescriptions, saved drafts and common prescriptions. The choice goes back to the caller through
 * setResult and finish. A tab switch, a search edit or a pull-up calls a loader that starts a
 * background thread, and the thread posts the web response as a Message to MyHandler. MyHandler
 * runs on the main thread and passes the response to the matching after-load method, which
 * rebuilds that tab's list and its empty-state text. currentPage (0 history, 1 drafts, 2 common)
 * selects the tab for changeMenu, loadData, the search watcher and closeLoading. The request
 * threads read the shared page-number and search fields at the moment they run.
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
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.ClassicPrescriptionAdapter;
import com.cyvonor.doctor.adapter.ClinicRecordAdapter;
import com.cyvonor.doctor.adapter.PreDraftAdapter;
import com.cyvonor.model.ClassicPrescription;
import com.cyvonor.model.ClassicPrescriptionList;
import com.cyvonor.model.MedicalRecord;
import com.cyvonor.model.PreDraftVO;
import com.cyvonor.model.Prescription;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.SearchIndexBar;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescribeZYActivity extends BaseActivity {


	private Context context;
	@ViewInject(id= R.id.title_tv)
	private TextView pageTitleTV;
	@ViewInject(click="click",id= R.id.toback)
	private ImageView goBackIv;
	@ViewInject(id= R.id.listview)
	private PullToRefreshListView mListView;
	private ClinicRecordAdapter mRecordAdapter;
	private List<MedicalRecord> mRecordList;
	@ViewInject(id= R.id.ll_select_ivs)
	private LinearLayout selectMenuLL;
	@ViewInject(click="click",id= R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click="click",id= R.id.rl_menu2)
	private RelativeLayout radio2;
	@ViewInject(click="click",id= R.id.rl_menu3)
	private RelativeLayout radio3;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
	private List<View> radioLineList;
	private List<TextView> menuTextList;
	private List<RelativeLayout> radioList;
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.tv_menu_text3)
	private TextView menuText3;
	@ViewInject(id = R.id.search_ll)
	private LinearLayout searchLL;
	@ViewInject(id = R.id.tv_emtpy)
	private TextView emptyTV;
	/**
	 * Index of the visible tab: 0 history, 1 drafts, 2 common. It also indexes menuTextList and
	 * radioLineList when changeMenu colours the tab bar.
	 */
	private int currentPage;
	
	private boolean isCommonPrescribe;
	private boolean isUpdatePrescribe;
	/**
	 * Page count from the last successful history response. It starts at 0, so a pull-up before
	 * any load sees page 2 > 0 and sends no request.
	 */
	private int totalPages;
	@ViewInject(id = R.id.prescription_title_tv)
	private TextView titleTV;
	@ViewInject(click="click",id = R.id.rl_call_common)
	private RelativeLayout callCommonRL;
	/******************************************线下病历处方********************************************/
	private String fullName = "";
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(click="click",id = R.id.iv_close)
	private ImageView closeIV;
	private TextWatcher watcher0;
	@ViewInject(click="click",id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	
	/******************************************草稿处方********************************************/
	@ViewInject(id = R.id.lv_draft)
	private PullToRefreshListView draftLV;
	@ViewInject(id = R.id.rl_draft_pre)
	private RelativeLayout draftPreRL;
	
	private PreDraftAdapter preDraftAdapter = null;
	private List<PreDraftVO> draftVOList = new ArrayList<PreDraftVO>();
	
	/**
	 * One-based page sent by GetAuditDraftThread. Pull-down, the drafts tab click and search edits
	 * reset it to 1, and a page 1 response replaces the draft list instead of appending to it.
	 */
	private int draftPageNumber = 1;
	private int draftRefreshMode = 1;
	private boolean draftIsLoading = false;
	private Integer draftTotalPages;
	/**
	 * Id of the draft picked in the context menu. DelPrescriptionDraftThread sends it,
	 * afterDelDraft drops the matching row, and it is then reset to "".
	 */
	private String draftId;
	
	/******************************************常用处方********************************************/
	private SearchIndexBar indexBar;
	private TextView selectorTV;
	@ViewInject(id = R.id.rl_common_pre)
	private RelativeLayout commonPreRL;
	@ViewInject(id = R.id.lv_common_pre)
	private ListView commonPreLV;
	private List<ClassicPrescription> mClassicList;
	private ClassicPrescriptionAdapter mClassicAdapter;
	private String processWay;
	private String drugType;
	/**
	 * The launching intent. List clicks add extras to it and return it as the result, so the
	 * caller also gets back the extras it passed in.
	 */
	private Intent intent;
	private String prescriptionName = "";
	private Map<String, List<ClassicPrescription>> letterMap = new HashMap<String, List<ClassicPrescription>>();
	private List<String> letterList = new ArrayList<String>();
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private String patientAccountNo;
	/**
	 * One-based history page sent by GetHistoryPrescriptionThread. A page 1 response clears
	 * mRecordList before rows are added.
	 */
	private int myPageNumber = 1;
	private int refreshMode = 1;
	private boolean isLoading = false;
	/**
	 * Read with a default of -1, so a ZY history request sends processingWay=-1 when the caller
	 * gave no such extra.
	 */
	private Integer processingWay;
	/**
	 * A value of 2 puts the screen into purchase-history mode: tabs and search are hidden, and
	 * history requests carry privateClinic=2.
	 */
	private Integer privateClinic = 0;
	
	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and can touch views
	 * posted from the worker threads.
	 */
	private MyHandler handler;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe_zy);
		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		context = this;
		intent = getIntent();
		drugType = intent.getStringExtra("drugType");
		processingWay = intent.getIntExtra("processingWay", -1);
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		doctorAccountNo = sharedata.getString("loginname", "");
		privateClinic = intent.getIntExtra("privateClinic", 0);
		
		
		mRecordList = new ArrayList<MedicalRecord>();
		mClassicList = new ArrayList<ClassicPrescription>();
		
		isCommonPrescribe = intent.getBooleanExtra("isCommonPrescribe", false);
		isUpdatePrescribe = intent.getBooleanExtra("isUpdatePrescribe", false);
		
	
		
		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);
		radioList.add(radio3);
		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		menuTextList.add(menuText3);
		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		radioLineList.add(selectIV3);
		// Assistants lose the drafts tab. radio2 stays in radioList, so list indexes still match
		// currentPage values.
		if(isAssistant()){
			radio2.setVisibility(View.GONE);
		}
		
		if (isCommonPrescribe) {
			selectMenuLL.setVisibility(View.GONE);
		} else {
			if (!UtilString.isBlank(patientAccountNo)) {
			}
			
		}
		// Built before initView because both list adapters are given this handler, and the pull-up
		// runnables post to it.
		handler = new MyHandler(PrescribeZYActivity.this);
		initView();
	}

	private void initView() {
		/***************************** 常用处方 ************************/
		mClassicAdapter = new ClassicPrescriptionAdapter(context,mClassicList,null);
		commonPreLV.setAdapter(mClassicAdapter);
		commonPreLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The common list is a plain ListView with no header row, so pos indexes
				// mClassicList directly. Group rows are letter headings and do nothing when
				// tapped.
				ClassicPrescription mClassic = mClassicList.get(pos);
				if(mClassic.isGroup()){
					return;
				}
				// For ZCY a tap toggles selected between 0 and 1 (null counts as unselected) so
				// several items can be sent at once by callCommonPre. Any other drug type returns
				// the tapped prescription right away.
				if (drugType.equals("ZCY")) {
					if (mClassic.getSelected() != null
							&& mClassic.getSelected() != 0) {
						mClassic.setSelected(0);
					} else {
						mClassic.setSelected(1);
					}
					
					mClassicAdapter.notifyDataSetChanged();
					mSearchET.clearFocus();
					hideSoftKeyboard();
				} else {
					if (mClassic != null&&mClassic.getPrescriptionId()!=null&&mClassic.getPrescriptionId().length()>0) {
						intent.putExtra("prescriptionId", mClassic.getPrescriptionId());
						intent.putExtra("isNew", false);
						intent.putExtra("isHistory", false);
						intent.putExtra("processWay", processWay);
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}

		});
		
		
		/***************************** 线下病历处方********************************/
		mRecordAdapter = new ClinicRecordAdapter(context,mRecordList,"",true,handler);
		mListView.setAdapter(mRecordAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// PullToRefreshListView puts a header row in its inner list, so click positions
				// are one past the index in mRecordList.
				MedicalRecord mModel = mRecordList.get(pos - 1);
				if(mModel.isGroup())return;
				if (mModel != null&&mModel.getPrescriptionId()!=null&&mModel.getPrescriptionId().length()>0) {
					intent.putExtra("prescriptionId", mModel.getPrescriptionId());
					intent.putExtra("forCall", true);
					// The launching intent is retargeted to the detail screen with forCall set.
					// Its answer comes back as request 27 in onActivityResult.
					intent.setClass(context, PrescribeHistoryDetailActivity.class);
					startActivityForResult(intent, 27);
				}
			}

		});
		// Only pull-from-end is enabled: history pages are appended, and there is no pull-down
		// reload.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("上拉加载","上拉加载");
				// The page is raised before the bound check. For example, with totalPages 3 and
				// page 3 shown, a pull makes it 4 > 3, so no request is sent and message 4 ends
				// the indicator after 1 s. myPageNumber stays at 4 and climbs on each further pull
				// until a tab click or a search edit sets it back to 1.
				myPageNumber++;
				refreshMode = 2;
				if(myPageNumber > totalPages){
					mListView.postDelayed(new Runnable() {
						public void run() {
							handler.sendEmptyMessage(4);						}
					}, 1000);
					return;
				}
				isLoading = true;
				loadPatientHistoryPres();
			}
		});
		
		
		/***************************** 草稿处方********************************/
		preDraftAdapter = new PreDraftAdapter(PrescribeZYActivity.this,draftVOList,true,handler);
		draftLV.setAdapter(preDraftAdapter);
		registerForContextMenu(draftLV.getRefreshableView());
		draftLV.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		draftLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Pull-down always refetches page 1, which afterLoadDraftList treats as a full
				// replacement of the draft list.
				draftPageNumber = 1;
				draftIsLoading = true;
				draftRefreshMode = 1;
				loadPreDraft();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				Log.e("上拉加载","上拉加载");
				draftPageNumber++;
				draftRefreshMode = 2;
				// draftTotalPages is null until a draft list has loaded, so an early pull-up also
				// sends no request and message 99 just stops the indicator.
				if(draftTotalPages == null || draftPageNumber > draftTotalPages){
					draftLV.postDelayed(new Runnable() {
						public void run() {
							handler.sendEmptyMessage(99);
						}
					}, 1500);
					return;
				}
				
				draftIsLoading = true;
				loadPreDraft();
			}
		});	
		
		
		watcher0 = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimming makes a whitespace-only entry count as empty for both the close icon
				// and the search terms.
				String trimStr = s.toString().trim();
				if (trimStr != null && trimStr.length() > 0) {
					closeIV.setVisibility(View.VISIBLE);
					cancelSearchTV.setVisibility(View.VISIBLE);
				} else {
					// The cancel text stays visible here. Only tv_cancel_search hides it.
					closeIV.setVisibility(View.GONE);
				}
				// Every edit reloads the visible tab, so each keystroke starts a new request.
				// History and drafts share fullName as their search term and restart at page 1;
				// the common tab uses prescriptionName and is not paged.
				if(currentPage == 0){
					fullName = trimStr;
					myPageNumber = 1;
				}else if(currentPage == 1){
					fullName = trimStr;
					draftPageNumber = 1;
				}else if(currentPage == 2){
					prescriptionName = trimStr;
				}
				loadData();
			}
		};
		mSearchET.addTextChangedListener(watcher0);
		// Purchase-history mode overrides isCommonPrescribe, so the tab chosen below falls to the
		// history branch.
		if (privateClinic != null && privateClinic == 2) {
			selectMenuLL.setVisibility(View.GONE);
			searchLL.setVisibility(View.GONE);
			isCommonPrescribe = false;
			pageTitleTV.setText("历史采购");
		}
		// Each branch ends in changeMenu. Outside common mode currentPage keeps its default of 0,
		// and myPageNumber starts at 1, so the history tab shows and loads at startup.
		if (isCommonPrescribe) {
			currentPage = 2;
			changeMenu();
		} else if (UtilString.isNotBlank(patientAccountNo)) {
			currentPage = 0;
			changeMenu();
		}else{
			changeMenu();
		}
		
		
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The same one-row header offset as the history list, since draftLV is also a
		// PullToRefreshListView.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		PreDraftVO preDraftVO = draftVOList.get(info.position-1);
	    
	    if (preDraftVO != null) {
		        menu.add(0, 1, 0, "删除草稿");
		        
	    }
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	     AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	     PreDraftVO preDraftVO = draftVOList.get(info.position-1);
	   
	     if (item.getItemId() == 1) {
	    	 // The id is handed to the thread through the draftId field. The thread reads it when
	    	 // it runs, and afterDelDraft reads it again to drop the row.
	    	 this.draftId = preDraftVO.getDraftId();
	    	 new DelPrescriptionDraftThread().start();
	     }
	     return super.onContextItemSelected(item);
	}

	private void loadData() {
		if(currentPage == 0){
			loadPatientHistoryPres();
		}else if(currentPage ==1){
			loadPreDraft();
			
		}else if(currentPage ==2){
			loadCommonPres();
		}
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 27 is the detail screen. It returns the chosen Prescription under
		// callPrescription, which is passed back to this screen's caller as a history call, with
		// null patient fields sent as "".
		if (data != null && resultCode == RESULT_OK) {
			if (requestCode == 27) {
				Serializable obj = data.getSerializableExtra("callPrescription");
				if(obj != null){
					Prescription pres = (Prescription)obj;
					// A fresh intent is used here, so this result does not carry the launching
					// intent's extras.
					Intent intentTemp = new Intent();
					intentTemp.putExtra("prescriptionId", pres.getPrescriptionId());
					intentTemp.putExtra("isNew", false);
					intentTemp.putExtra("isHistory", true);
					intentTemp.putExtra("diagnosis", pres.getDiagnosis());
					intentTemp.putExtra("fullname", pres.getFullname() != null?pres.getFullname():"");
					intentTemp.putExtra("sex",pres.getSex() != null?pres.getSex():"");
					intentTemp.putExtra("age", pres.getAge() != null?pres.getAge():"");
					setResult(RESULT_OK, intentTemp);
				
					finish();
				}
				
			}
		} 
	}
	
	
	private void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The decor view's token covers whichever field holds focus in this window.
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Bound through the ViewInject click attribute on the injected views, so one switch on the
	 * view id handles every button.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback: {
			finish();
			break;
		}
		case R.id.rl_menu1:
			currentPage = 0;
			// Resetting to 1 makes changeMenu reload history even when rows are cached, and a
			// later pull-up continues from page 2.
			myPageNumber = 1;
			mSearchET.setHint("搜索患者姓名或诊断");
			changeMenu();
			break;
		case R.id.rl_menu2:
			currentPage = 1;
			draftPageNumber = 1;
			mSearchET.setHint("搜索患者姓名或诊断");
			changeMenu();
			break;
		case R.id.rl_menu3:
			currentPage = 2;
			mSearchET.setHint("搜索常用方名");
			changeMenu();
			break;
		case R.id.iv_close: {
			// setText fires the watcher, which hides the close icon and reloads the current tab
			// with an empty term.
			mSearchET.setText("");
			break;
		}
		case R.id.tv_cancel_search: {
			// The watcher fires on this setText and reloads with only the current tab's term
			// cleared. The lines after it clear both terms and reload the tab again with them
			// empty.
			mSearchET.setText("");
			fullName = "";
			prescriptionName = "";
			hideSoftKeyboard();
			cancelSearchTV.setVisibility(View.GONE);
			loadData();
			break;
		}
		case R.id.rl_call_common:
			callCommonPre();
			break;
		}
	}
	/**
	 * Switches which of the three panels is visible. A tab only loads when its list is empty, so a
	 * revisited tab shows its cached rows until a search or refresh. The history tab also loads
	 * when its click has set myPageNumber back to 1, so later pull-ups page on from a fresh page 1.
	 */
	private void changeMenu(){
		emptyTV.setVisibility(View.GONE);
		if(currentPage == 0){
			mListView.setVisibility(View.VISIBLE);
			draftPreRL.setVisibility(View.GONE);
			commonPreRL.setVisibility(View.GONE);
			if(mRecordList.size() == 0 || myPageNumber == 1){
				showLoadingDialog();
				loadPatientHistoryPres();
			}
			
		}else if(currentPage == 1){
			mListView.setVisibility(View.GONE);
			draftPreRL.setVisibility(View.VISIBLE);
			commonPreRL.setVisibility(View.GONE);
			if(draftVOList.size() == 0){
				loadPreDraft();
			}
		}else if(currentPage == 2){
			mListView.setVisibility(View.GONE);
			draftPreRL.setVisibility(View.GONE);
			commonPreRL.setVisibility(View.VISIBLE);
			if(mClassicList.size() == 0){
				loadCommonPres();
			}
		}
		
		// Loop index i lines up with currentPage because menuTextList and radioLineList were
		// filled in tab order.
		int colorSelected = getResources().getColor(R.color.green_default);
		int colorOut = getResources().getColor(R.color.gray4);
		for(int i = 0; i<menuTextList.size(); i++){
			TextView tv = menuTextList.get(i);
			if(i == currentPage){
				tv.setTextColor(colorSelected);
			}else{
				tv.setTextColor(colorOut);
			}
		}
		
		for(int i = 0; i<radioLineList.size(); i++){
			View view = radioLineList.get(i);
			if(i == currentPage){
				view.setBackgroundColor(colorSelected);
			}else{
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		showCallBtn();
	}
	
	
	/**
	 * Joins the ids of items whose selected is 1 with commas. Only ZCY items can reach 1, through
	 * the list tap toggle. For example, picking A then C gives "A,C", sent as selectedPreIds; a
	 * single pick is sent as prescriptionId instead.
	 */
	private void callCommonPre() {
		String entityId = "";
		int selectedNum = 0;
		for (int i = 0; i < mClassicList.size(); i++) {
			ClassicPrescription mClassic = mClassicList.get(i);
			if (mClassic.getSelected() != null && mClassic.getSelected() == 1) {
				if (entityId.equals("")) {
					entityId = mClassic.getPrescriptionId();
				} else {
					entityId += "," + mClassic.getPrescriptionId();
				}
				selectedNum++;
			}
		}
		if (selectedNum == 0) {
			showPopupTips("请选中要调用的常用方");
			return;
		}
		Intent it = new Intent();
		if (selectedNum == 1) {
			it.putExtra("prescriptionId", entityId);
		} else {
			it.putExtra("selectedPreIds", entityId);
		}
		it.putExtra("isNew", false);
		it.putExtra("isHistory", false);
		it.putExtra("processWay", processWay);
		setResult(RESULT_OK, it);
		finish();
	}
	
	
	private void loadPreDraft() {
			new GetAuditDraftThread().start();
		
	}
	
	
	private class GetAuditDraftThread extends Thread {
		public void run() {
			// Runs off the main thread because synPost blocks. A null response or an exception
			// ends in message 3, which stops the drafts indicator and shows the network toast.
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("draftStatus", "avail");
				params.put("fullName", fullName);
				params.put("drugType", drugType);
				params.put("pageNumber", "" + draftPageNumber);
				params.put("patientAccountNo",patientAccountNo);
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://api.service.example/gateway/getPagePrescriptionDraftList.action", params);
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(6);
					msg.getData().putString("resultJsonStr", resultJsonStr);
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
	
	
	/**
	 * Reached through message 1. It stops the loading dialog and the visible tab's pull indicator
	 * before any checks, so a blank response still ends the spinner.
	 */
	private void processAfterPatientPrescriptionLoaded(String resultJsonStr) {
		hideLoadingDialog();
		closeLoading();
		if (UtilString.isBlank(resultJsonStr)) {
			return;
		}
		try {
			Log.e("获取处方记录返回值", "length=" + resultJsonStr.length());
			JSONObject jsonObj = new JSONObject(resultJsonStr);
			String errorCode = jsonObj.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) {
				// Page 1 replaces the list and later pages append, so a search or tab reset never
				// mixes old rows with new ones.
				if (myPageNumber == 1) {
					mRecordList.clear();
					mRecordAdapter.notifyDataSetChanged();
				}
				
				// Stored for the pull-up bound check in the history refresh listener.
				totalPages = jsonObj.getInt("totalPages");
				List<MedicalRecord> records = new ArrayList<MedicalRecord>();
				JSONArray recordsJa = JsonUtil.getJsonArray(jsonObj, "medicalRecords");
				MedicalRecord mRecord = null;
				if (recordsJa != null) {
					for (int i = 0; i < recordsJa.length(); i++) {
						JSONObject jo = recordsJa.getJSONObject(i);
						// genMedicalRecord returns null for an entry it cannot read, and such
						// entries are skipped instead of ending the page.
						mRecord = genMedicalRecord(jo);
						if(mRecord != null){
							records.add(mRecord);
						}
					}
				}
				
				if (records.size() > 0) {
					mRecordList.addAll(records);
				}
				mRecordAdapter.notifyDataSetChanged();
			}
			// The empty-state check also runs for a non-ACK reply, so an error leaves whatever
			// rows were already listed. A JSON exception skips it.
			if (mRecordList.size() == 0) {
				if (UtilString.isNotBlank(fullName)) {
					emptyTV.setText("未搜索到相应处方");
				} else {
					emptyTV.setText("暂无处方");
				}
				emptyTV.setVisibility(View.VISIBLE);
			} else {
				emptyTV.setVisibility(View.GONE);
			}
		

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * The common list is not paged. Each reply clears the list and refills it in full, and a blank
	 * reply returns before the clear.
	 */
	private void processAfterCommonPrescriptionLoaded(String resultJsonStr) {
		if (UtilString.isBlank(resultJsonStr)) {
			return;
		}
		Log.e("获取常用处方" + drugType + "返回值", resultJsonStr);
		Gson gson = new Gson();
		mClassicList.clear();
		mClassicAdapter.notifyDataSetChanged();
		ClassicPrescriptionList preList = gson.fromJson(resultJsonStr, ClassicPrescriptionList.class);
		if (preList != null && preList.getErrorCode() != null && preList.getErrorCode().equals("ACK")) {
			List<ClassicPrescription> mList = preList.getPrescriptions();
			if (mList != null && mList.size() > 0) {
				for (ClassicPrescription psc : mList) {
					// ZCY items start at 0 so the list tap can toggle them. Other types get null,
					// so callCommonPre never counts them.
					if (psc.getDrugType().equals("ZCY")) {
						psc.setSelected(0);
					}else{
						psc.setSelected(null);
					}
				}
				mClassicList.addAll(mList);
				mClassicAdapter.notifyDataSetChanged();
			}
		}
		if (mClassicList.size() == 0) {
			if (UtilString.isNotBlank(prescriptionName)) {
				emptyTV.setText("未搜索到常用方");
			} else {
				emptyTV.setText("您未添加常用方");
			}
			emptyTV.setVisibility(View.VISIBLE);
		} else {
			emptyTV.setVisibility(View.GONE);
		}
	}
	
	/**
	 * pos comes from the draft adapter through message 533 and indexes draftVOList directly. The
	 * draft id, its prescription JSON text and its patient are returned. On an exception the
	 * screen stays open.
	 */
	private void callDraftByPos(int pos) {
		try {
			PreDraftVO draft = draftVOList.get(pos);
			Intent intent = new Intent();
			intent.putExtra("draftId", draft.getDraftId());
			intent.putExtra("draftJsonStr", draft.getPrescription().toString());
			intent.putExtra("patientAccountNo", draft.getPatientAccountNo());
			Log.e("callPre==", draft.getDraftId());
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holding the activity weakly lets it be collected while a request thread is still running.
	 * Messages that arrive after that are dropped. Each delivered code first hides the loading
	 * dialog.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescribeZYActivity> mActivity;
		MyHandler(PrescribeZYActivity activity) {
			mActivity = new WeakReference<PrescribeZYActivity>(activity);
		}

		public void handleMessage(Message msg) {
			PrescribeZYActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			theActivity.hideLoadingDialog();
			// Codes: 1 history loaded, 2 common loaded, 5 call history item, 533 call draft, 4 no
			// more pages, 99 no more draft pages, 3 draft list failed, 6 drafts loaded, 31 draft
			// deleted, 100 network error.
			switch (msg.what) {
			case 1: // patient history prescriptions loaded
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.processAfterPatientPrescriptionLoaded(resultJsonStr);
				break;
			case 2: // common prescriptions loaded
				theActivity.processAfterCommonPrescriptionLoaded(msg.getData().getString("resultJsonStr"));
				break;
			case 5: // call a history prescription
				int pos = msg.getData().getInt("pos");
				theActivity.callPre(pos);
				break;
			case 533: // call a draft
				theActivity.callDraftByPos(msg.getData().getInt("pos"));
				break;
			case 4: // no more pages
				theActivity.closeLoading();
				break;
			case 99: // no more draft pages
				theActivity.draftLV.onRefreshComplete();
				break;
			case 3: // draft list failed
				theActivity.draftLV.onRefreshComplete();
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 6: // draft list loaded
				theActivity.afterLoadDraftList(msg.getData().getString("resultJsonStr"));
				break;
			case 31: // draft deleted
				theActivity.afterDelDraft(msg.getData().getString("resultJsonStr"));
				break;
			case 100: // network error
				theActivity.loadError();
				break;
			}
		};
	}
	/**
	 * Reached through message 31. A blank reply shows the network toast, and a non-ACK reply shows
	 * the server's errorMsg.
	 */
	private void afterDelDraft(String resultJsonStr5) {
		if (UtilString.isBlank(resultJsonStr5)) {
			Toast.makeText(context, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			
			Log.e("删除草稿===", resultJsonStr5);
			JSONObject dataJson = new JSONObject(resultJsonStr5);
			String errorCode = dataJson.getString("errorCode");
			String errorMsg = dataJson.getString("errorMsg");
			if ("ACK".equals(errorCode)) {
				// The list is rebuilt without rows whose id equals draftId and then copied back
				// into the same list object the adapter was given, so notifyDataSetChanged shows
				// the removal.
				List<PreDraftVO> vos = new ArrayList<PreDraftVO>();
				for(PreDraftVO vo:draftVOList){
					if(draftId != null&&draftId.equals(vo.getDraftId())){
						
					}else{
						vos.add(vo);
					}
					
				}
				draftVOList.clear();
				draftVOList.addAll(vos);
				preDraftAdapter.notifyDataSetChanged();
				draftId = "";
			}else{
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Reached through message 6. It always ends the drafts pull indicator first. A blank reply
	 * returns with no toast, while a non-ACK reply or an exception falls through to the toast at
	 * the end.
	 */
	private void afterLoadDraftList(String resultJsonStr3) {
		draftLV.onRefreshComplete();
		try {
			Log.e("获取草稿", resultJsonStr3);
			if (UtilString.isBlank(resultJsonStr3)) {
				return;
			}
			JSONObject dataJson = new JSONObject(resultJsonStr3);
			String errorCode = dataJson.getString("errorCode");
			if (errorCode.equals("ACK")) {
				// draftTotalPages stays null until the first successful load and bounds later
				// pull-ups.
				draftTotalPages = dataJson.getInt("totalPages");
				JSONArray dataArray = dataJson.getJSONArray("data");
				if (draftPageNumber == 1) {
					draftVOList.clear();
					preDraftAdapter.notifyDataSetChanged();
				}
				Gson gson = new Gson();
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject oj = dataArray.getJSONObject(i);
					// Gson fills the plain fields, then the raw prescription JSONObject is stored
					// so callDraftByPos can return it as JSON text.
					PreDraftVO vo = gson.fromJson(oj.toString(), PreDraftVO.class);
					JSONObject prescriptionJson = oj.getJSONObject("prescription");
					vo.setPrescription(prescriptionJson);
					draftVOList.add(vo);
				}
				preDraftAdapter.notifyDataSetChanged();
				if (draftVOList.size() == 0) {
					if (UtilString.isNotBlank(fullName)) {
						emptyTV.setText("未搜索到草稿方");
					} else {
						emptyTV.setText("您未保存草稿方");
					}
					emptyTV.setVisibility(View.VISIBLE);
				} else {
					emptyTV.setVisibility(View.GONE);
				}
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		String errorMsg = UtilString.isBlank("")?"获取数据失败":"";
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();	
		
	}
	
	
	
	/**
	 * pos comes from the history adapter through message 5 and indexes mRecordList without the
	 * header offset used for list clicks. Null patient fields are sent as "".
	 */
	private void callPre(int pos) {
		Object obj = mRecordList.get(pos);
		if(obj instanceof MedicalRecord){
			MedicalRecord record = (MedicalRecord)obj;
			
			if(record.isGroup())return;
			if (record != null&&record.getPrescriptionId()!=null&&record.getPrescriptionId().length()>0) {
				intent.putExtra("prescriptionId", record.getPrescriptionId());
				intent.putExtra("fullname", record.getFullName() != null?record.getFullName():"");
				intent.putExtra("sex",record.getSex() != null?record.getSex():"");
				intent.putExtra("age",record.getAge() != null?record.getAge():"");
				intent.putExtra("isNew", false);
				intent.putExtra("isHistory", true);
				intent.putExtra("processWay", processWay);
				intent.putExtra("diagnosis", record.getDiagnosis());
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		
	}
	
	
	
	/**
	 * Only the history and draft lists are pull-to-refresh, so the common tab has no indicator to
	 * stop.
	 */
	private void closeLoading() {
		if (currentPage == 0) {
			mListView.onRefreshComplete();
		} else if (currentPage == 1) {
			draftLV.onRefreshComplete();
		} 
	}

	
	private void loadError() {
		hideLoadingDialog();
		closeLoading();
	}
	
	
	/**
	 * The batch call button only makes sense where multi-select exists, so it shows just for ZCY
	 * on the common tab.
	 */
	private void showCallBtn() {
		if(drugType.equals("ZCY")){
			if(currentPage == 2){
				callCommonRL.setVisibility(View.VISIBLE);
			}else{
				callCommonRL.setVisibility(View.GONE);
			}
		}else{
			callCommonRL.setVisibility(View.GONE);
		}
	}
	
	private void loadCommonPres() {
		new GetDoctorPrescriptionThread().start();
	}
	private void loadPatientHistoryPres() {
		
		new GetHistoryPrescriptionThread().start();
	}
	
	private class GetHistoryPrescriptionThread extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				// currentPage is read when the thread runs, so the patient filter is sent only
				// while the history tab is showing.
				if(currentPage == 0 && UtilString.isNotBlank(patientAccountNo)){
					params.put("patientAccountNo", patientAccountNo);
				}
				params.put("fullName", fullName != null?fullName:"");
				params.put("drugType", drugType);
				params.put("pageNumber", "" + myPageNumber);
				// processingWay is never null here because of its -1 default, so every ZY request
				// includes it.
				if(drugType != null && drugType.equals("ZY") && processingWay != null){
					params.put("processingWay", ""+processingWay);
				}
				if(privateClinic != null && privateClinic == 2){
					params.put("privateClinic", ""+privateClinic);
				}
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://api.service.example/gateway/getPatientMedicalRecordsByDrugType.action", params);
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
				// A null reply or an exception posts message 100. loadError then hides the dialog
				// and stops the visible tab's indicator, with no toast.
				handler.sendEmptyMessage(100);
			} catch (Exception e) {
				handler.sendEmptyMessage(100);
				e.printStackTrace();
			}
			super.run();
		}
	}
	private class GetDoctorPrescriptionThread extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("drugType", drugType);
				params.put("prescriptionName", prescriptionName != null?prescriptionName:"");
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.service.example/gateway/getDoctorPrescriptions.action",
						params);
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(2);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					return;
				}
				// Same error route as the history thread: message 100 leads to loadError.
				handler.sendEmptyMessage(100);
			} catch (Exception e) {
				handler.sendEmptyMessage(100);
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	
	private void showPopupTips(String message) {
		if (UtilString.isBlank(message)) {
			return;
		}
		// The dialog is kept in a field so the confirm button can dismiss it and onDestroy can
		// close it if it is still showing.
		forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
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
	
	private DialogMsgOpt forceDialog;
	
	@Override
	protected void onDestroy() {
		// Dismisses the last tips dialog before the window goes away.
		if(forceDialog != null){
			forceDialog.dismiss();
		}
		super.onDestroy();
	}
	
/**
 * 把json转成bean
 */
	private MedicalRecord genMedicalRecord(JSONObject jo) {

		// Only the first entry of prescriptions is read for the id, drug text and order status. A
		// record without that array keeps those fields unset, and the list click then ignores it.
		// Any exception returns null.
		MedicalRecord mRecord = null;
		try {
			mRecord = new MedicalRecord();
			mRecord.setActualPatientId(JsonUtil.getJsonStr(jo, "actualPatientId"));
			mRecord.setDiagnosis(JsonUtil.getJsonStr(jo, "diagnosis"));
			mRecord.setFullName(JsonUtil.getJsonStr(jo, "fullName"));
			mRecord.setSex(JsonUtil.getJsonStr(jo, "sex"));
			mRecord.setAge(JsonUtil.getJsonStr(jo, "age"));
			mRecord.setAgeInfo(JsonUtil.getJsonStr(jo, "ageInfo"));
			mRecord.setMarriage(JsonUtil.getJsonStr(jo, "marriage"));
			mRecord.setContent(JsonUtil.getJsonStr(jo, "content"));
			mRecord.setCreatedOn(JsonUtil.getJsonStr(jo, "createdOn"));
			mRecord.setDrugType(JsonUtil.getJsonStr(jo, "drugType"));
			mRecord.setDrugTypeName(JsonUtil.getJsonStr(jo, "drugTypeName"));
			if(jo.has("prescriptions")){
				JSONArray ja = jo.getJSONArray("prescriptions");
				if(ja != null && ja.length() > 0){
					JSONObject tempJo = ja.getJSONObject(0);
					mRecord.setPrescriptionId(JsonUtil.getJsonStr(tempJo,  "prescriptionId"));
					mRecord.setDrugItemDesc(JsonUtil.getJsonStr(tempJo, "drugItemsDesc"));
					mRecord.setOrderStatus(JsonUtil.getJsonStr(tempJo, "orderStatus"));
					mRecord.setOrderStatusName(JsonUtil.getJsonStr(tempJo, "orderStatusName"));
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return mRecord;

	}
	
	private class DelPrescriptionDraftThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("draftId",draftId!=null?draftId:"");
				String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://api.service.example/gateway/delPrescriptionDraft.action", params);
				// Message 31 is sent even when synPost returned null, and afterDelDraft turns that
				// blank reply into the network toast. An exception posts nothing, so the row
				// stays.
				Message msg = handler.obtainMessage(31);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
}
