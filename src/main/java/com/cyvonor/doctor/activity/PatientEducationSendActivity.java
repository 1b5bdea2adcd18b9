/*
 * Lets a doctor pick patient-education articles from a paged, searchable list, or open article
 * catalogs, and send them to the patient or chat group named in the launching intent's extras.
 * Requests go out through WebRequestUtils. The async replies arrive in onSuccess or onFailure and
 * are passed to MyHandler as numbered messages, which parse the JSON and refresh the adapters.
 * Each Article carries a selected flag ("N", "Y" or null) that is shared by the row rendering,
 * checkArticle and multiSend. Multi-send, delete and browse recording run on worker threads and
 * report back through handler messages 300 and 41. A RESULT_OK from a child screen started with
 * request code 10 closes this screen with RESULT_OK as well.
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Article;
import com.cyvonor.model.ArticleCatalog;
import com.cyvonor.model.Patient;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.util.WebRequestUtils.CallBack;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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

public class PatientEducationSendActivity extends BaseActivity implements CallBack<String>, OnClickListener {
	private static final String TAG = "PatientEducationSendActivity";
	private SharedPreferences sharedata;
	/**
	 * The ViewInject annotations are resolved by the afinal library, which binds each field to its
	 * layout view; a click attribute routes taps on that view to click(View).
	 */
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.ll_education)
	private LinearLayout educationLL;
	@ViewInject(id = R.id.ll_catalog)
	private LinearLayout catalogLL;
	@ViewInject(id = R.id.tv_selected_num)
	private TextView selectNumTV;	
	/**
	 * Adapter for the catalog tab; it renders the shared catalogList, which afterLoadCatalog
	 * refills.
	 */
	private CatalogAdapter catalogAdapter;
	@ViewInject(click = "click", id = R.id.rl_multi_send)
	private LinearLayout multiSendLL;
	
	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2; 
	/**
	 * radioList, menuTextList and radioLineList are filled in tab order in onCreate, so index i
	 * lines up with currentPage i in changeMenu.
	 */
	private List<RelativeLayout> radioList;
	private List<TextView> menuTextList;
	private List<View> radioLineList;
	@ViewInject(id = R.id.lv_education_catalog)
	private ListView catalogLV;
	private Context c;
	/**
	 * Backing list of the article adapter. It is cleared on a page-one load and appended on later
	 * pages, and each entry's selected flag drives its checkbox.
	 */
	private List<Article> articleList = new ArrayList<Article>();
	private List<ArticleCatalog> catalogList = new ArrayList<ArticleCatalog>();
	private PullToRefreshListView rewardsLV;
	private MyHandler handler;
	private TextWatcher watcher;
	private RewardAdapter adapter;
	/**
	 * Set from the context menu before the delete dialog opens; both delArticleThread and
	 * refreshArticleAfterDel read it.
	 */
	private Long selectedArticleId;
	/**
	 * While true, afterLoadDataSuccess marks every parsed article "N", so each row shows an
	 * unchecked box that checkArticle can toggle.
	 */
	private boolean multiSelect = true;
	/**
	 * Blocks a second multi-send thread when the send button is tapped again; afterMultiSended
	 * clears it.
	 */
	private boolean multiSending = false;
	/**
	 * myPageNumber is one-based and is sent as the pageNumber parameter. totalPages comes from
	 * each article reply and caps pull-up paging. refreshMode records 1 for pull-down and 2 for
	 * pull-up.
	 */
	private int totalPages = 0,myPageNumber=1,refreshMode=1;
	private String doctorAccountNo,patientAccountNo,groupType,groupName,groupNo;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;

	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	/**
	 * 0 shows the article tab and 1 the catalog tab; changeMenu and the list-refresh helpers
	 * branch on it.
	 */
	private Integer currentPage = 0;
	private String searchKeyword;
	private FinalDb finalDb;
	private String actualPatientId; 
	/**
	 * Sets every loaded article to "N" when bl is true, which makes the row adapter show the
	 * select box unchecked. When bl is false it sets the flag to null, which hides the box,
	 * because getView hides it for a blank flag.
	 */
	private void initMultiArticle(boolean bl){		
		for (Article article : articleList) {
			if(bl){
				article.setSelected("N");
			}else{
				article.setSelected(null);
			}	
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_education_send);
		// c is the context that the adapters' inflaters and the Toasts use, so it must be set
		// before the adapters are built below.
		c = this;
		// The handler is created here on the UI thread, so every message posted from worker
		// threads or network callbacks is handled on the UI thread.
		handler = new MyHandler(PatientEducationSendActivity.this);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		finalDb = FinalDb.create(MyApplication.getInstance(),
				"ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
		// A missing patient account becomes "" so that the later isBlank checks and the quote
		// escaping in getPatient never see null; the group extras stay null when they are absent.
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		if(patientAccountNo==null)patientAccountNo="";
		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");
		actualPatientId= getIntent().getStringExtra("actualPatientId");
		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2); 
		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);
		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		
		adapter = new RewardAdapter(articleList);
		/* Start Reward */
		rewardsLV = findViewById(R.id.lv_my_education);
		rewardsLV.setAdapter(adapter);
		rewardsLV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}
		});
		// Mode.BOTH enables pull-down, which reloads from page one, and pull-up, which appends the
		// next page.
		rewardsLV.setMode(Mode.BOTH);
		rewardsLV
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						myPageNumber = 1;
						refreshMode = 1;
						// The list is emptied and the adapter notified before the request, so
						// stale rows vanish at once, and page one replaces the data when it
						// arrives.
						articleList.clear();						
						adapter.notifyDataSetChanged();
						loadDoctorArticles();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.e("上拉加载", "上拉加载");
						// The page number is increased before the check. With totalPages 3, a
						// pull-up on page 3 makes it 4, no request is sent, and message 4 only
						// ends the refresh spinner after one second.
						myPageNumber++;
						refreshMode = 2;
						if (myPageNumber <= totalPages) {
							loadDoctorArticles();
						} else {
							rewardsLV.postDelayed(new Runnable() {

								@Override
								public void run() {
									handler.sendEmptyMessage(4);
								}
							}, 1000);
						}

					}
				});
		// The context menu is registered on the inner ListView that the pull-to-refresh widget
		// wraps, because that is the view whose long presses produce AdapterContextMenuInfo.
		ListView lv = rewardsLV.getRefreshableView();
		registerForContextMenu(lv);	
		
		catalogAdapter = new CatalogAdapter(catalogList);
		catalogLV.setAdapter(catalogAdapter);
		catalogLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				try {					
					Intent intent = new Intent();
					ArticleCatalog catalog = catalogList.get(position);
					intent.setClass(c, PatientEducationArticleActivity.class);
					intent.putExtra("catalog", catalog);
					// Group extras are forwarded only when a group type was given, mirroring
					// genUserJson, which falls back to the group only without a patient account.
					if(UtilString.isNotBlank(groupType)){
						intent.putExtra("groupNo", groupNo);
						intent.putExtra("groupType", groupType);
						intent.putExtra("groupName", groupName);
					}
					intent.putExtra("opt", "send");
					intent.putExtra("actualPatientId", actualPatientId!=null?actualPatientId:"");
					intent.putExtra("patientAccountNo", patientAccountNo);
					// Request code 10 lets onActivityResult close this screen with RESULT_OK after
					// the catalog screen reports a send.
					startActivityForResult(intent, 10);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		watcher = new TextWatcher() {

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
				// Each edit restarts the search at page one with the trimmed, upper-cased text.
				// Clearing the field also triggers this and reloads the unfiltered list, because
				// an empty keyword is sent as "".
				searchKeyword = s.toString().trim().toUpperCase();
				myPageNumber = 1;
				loadDoctorArticles();
			}

		};
		mSearchET.addTextChangedListener(watcher);
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While focused, the hint is emptied and the cancel button shown. On losing focus,
				// the cancel button is hidden and the search hint restored. Both hints use a 14dip
				// span, since AbsoluteSizeSpan with true reads the size as dip.
				if (hasFocus) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					String s = "";
					SpannableString ss = new SpannableString(s);
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					ss.setSpan(ass, 0, ss.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 设置hint
					mSearchET.setHint(ss);
				} else {
					cancelSearchTV.setVisibility(View.GONE);
					String s = "搜索";
					SpannableString ss = new SpannableString(s);
					AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
					ss.setSpan(ass, 0, ss.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					// 设置hint
					mSearchET.setHint(ss);
				}
			}
		});
		mSearchET.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;
				// The IME search action sends no request of its own, because the text watcher has
				// already reloaded on each edit. It only hides the keyboard and returns true to
				// consume the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					cancelSearchTV.setVisibility(View.VISIBLE);
					// 关闭键盘
					hideSoftKeyboard();
					flag = true;
				}
				return flag;
			}

		});
		// The first page of articles loads right away. The browse record is posted once per
		// creation on its own thread, and its response is ignored.
		loadDoctorArticles();
		saveBrowseRecordsThread thread = new saveBrowseRecordsThread();
		thread.start();
	}

	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {	 
		
		super.onResume();
	}

	/**
	 * Catalogs are fetched only on demand from click when the catalog tab is first opened with an
	 * empty list; the reply is routed by URL in onSuccess.
	 */
	private void loadCatalogs() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("fromAccountNo", doctorAccountNo);
		map.put("fromAccountType", "doctor");
		WebRequestUtils requestUtils;
		requestUtils = WebRequestUtils.getInstance(getApplicationContext());
		requestUtils.asynPost(
				"https://m.portal.example/gateway/getPatientEducationCatalogs.action",
				map, this);
	}

	/**
	 * The same request serves the first load, paging, pull-down and search. The reply handler
	 * clears the list only when myPageNumber is 1, so the caller must set the page number before
	 * calling this.
	 */
	private void loadDoctorArticles() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("doctorAccountNo", doctorAccountNo);
		map.put("fromAccountType", "doctor");
		map.put("pageNumber", myPageNumber + "");
		map.put("searchKeyword", searchKeyword!=null?searchKeyword:"");
		WebRequestUtils requestUtils;
		requestUtils = WebRequestUtils.getInstance(getApplicationContext());
		requestUtils.asynPost(
				"https://m.portal.example/gateway/getDoctorArticlesV2.action",
				map, this);
	}

	public void click(View view) {

		switch (view.getId()) {

		case R.id.rl_menu1:
			currentPage = 0;
			changeMenu();
			break;
		case R.id.rl_menu2:
			currentPage = 1;
			changeMenu();
			// Catalogs are loaded once; later switches to this tab reuse catalogList without a new
			// request.
			if(catalogList.size()> 0 ){

			}else{
				loadCatalogs();
			}
		
			break;
		case R.id.rl_multi_send:
			if(multiSending){
				return;
			}
			// The selected articles are counted first, so that with none chosen the user gets a
			// prompt and no thread or loading dialog is started.
			int selectedCount = 0;
			for (Article article : articleList) {
				if(article.getSelected()!=null && article.getSelected().equals("Y")){
					selectedCount++;
				}
			}
			if(selectedCount == 0 ){
				Toast.makeText(c,"请选择文章",Toast.LENGTH_SHORT).show();
				return;
			}
			// The flag is set and the loading dialog shown before the worker starts, so a second
			// tap during the send returns early.
			multiSending = true;
			showLoadingDialog("发送中");
			sendMsgThread sThread = new sendMsgThread();
			sThread.start();
			break;
		case R.id.toback:
			this.setResult(RESULT_OK);
			this.finish();
			break;
		// clearFocus hides the cancel button through the focus listener. setText("") fires the
		// text watcher, which reloads the unfiltered list before searchKeyword is reset here.
		case R.id.tv_cancel_search:
			mSearchET.clearFocus();
			mSearchET.setText("");
			searchKeyword = "";
			hideSoftKeyboard();
			break;
		}
	}

	
	/**
	 * Colors the tab label and underline whose index equals currentPage, clears the others, then
	 * shows either the article panel (0) or the catalog panel (1).
	 */
	private  void changeMenu(){
		int selectColor = getResources().getColor(R.color.black_page_title);
		int unSelectColor = getResources().getColor(R.color.gray2);
		for(int i = 0; i<menuTextList.size(); i++){
		   	TextView tv = menuTextList.get(i);
		   	if(i == currentPage){
		   		tv.setTextColor(selectColor);
		   	}else{
		   		tv.setTextColor(unSelectColor);
		   	}
		   }
		for(int i = 0; i<radioLineList.size(); i++){
		   	View tv = radioLineList.get(i);
		   	if(i == currentPage){
		   		tv.setBackgroundColor(getResources().getColor(R.color.black_page_title));
		   	}else{
		   		tv.setBackgroundColor(Color.TRANSPARENT);
		   	}
		}
		if(currentPage==0){
			educationLL.setVisibility(View.VISIBLE);
			catalogLL.setVisibility(View.GONE);
		}else if(currentPage==1){
			educationLL.setVisibility(View.GONE);
			catalogLL.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Forces a full reload from page one, clearing the rows first so the adapter never shows the
	 * old page while the request runs.
	 */
	private void refreshListView() {
			rewardsLV.setVisibility(View.VISIBLE);
			myPageNumber = 1;
			articleList.clear();
			adapter.notifyDataSetChanged();
			loadDoctorArticles();
	}
 
	/**
	 * Replies are matched by request URL and handed to the handler as message 5 for articles or 6
	 * for catalogs, so parsing and adapter changes run on the UI thread. Replies from any other
	 * URL, such as the send requests, fall through unhandled.
	 */
	public void onSuccess(String url, String result) {
		Log.e("pe-==",result);
		if (TextUtils.equals(url,
				"https://m.portal.example/gateway/getDoctorArticlesV2.action")) {
			Message message = handler.obtainMessage(5);
			message.getData().putString("resultJsonStr", result);
			handler.sendMessage(message);
		}else if (TextUtils.equals(url,
				"https://m.portal.example/gateway/getPatientEducationCatalogs.action")) {
			Message message = handler.obtainMessage(6);
			message.getData().putString("resultJsonStr", result);
			Log.e("请求返回", result);
			handler.sendMessage(message);
		}
	}

	private void afterLoadCatalog(String result) {

		try { 
			JSONObject o = new JSONObject(result);
			String errorCode = o.getString("errorCode");
			String errorMsg = o.getString("errorMsg");
			// Only an "ACK" errorCode replaces the catalogs; any other code shows the server's
			// errorMsg as a toast.
			if (errorCode != null && errorCode.equals("ACK")) {
				catalogList.clear();
				JSONArray jsonArray = o.getJSONArray("catalogs");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int pos = 0; pos < jsonArray.length(); pos++) {
						JSONObject j = jsonArray.getJSONObject(pos);
						try {
							// A catalog entry that Gson cannot map is skipped, while the rest of
							// the array is still added.
							ArticleCatalog catalog = new Gson().fromJson(
									j.toString(), ArticleCatalog.class);							
							catalogList.add(catalog);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
				}
				catalogAdapter.notifyDataSetChanged();
			} else {
				Message message = handler.obtainMessage(3);
				message.getData().putString("errorMsg", errorMsg);
				handler.sendMessage(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Message message = handler.obtainMessage(3);
			message.getData().putString("errorMsg", "网络异常，请稍后再试");
			handler.sendMessage(message);
		}
	}
	/**
	 * Runs on message 300 after every selected article has been handed to sendArticle. It returns
	 * RESULT_OK to the caller and closes the screen.
	 */
	private void afterMultiSended(){
		multiSending = false;
		this.setResult(RESULT_OK);
		finish();
	}
	private void afterLoadDataSuccess(String result) {

		try {
			Log.e("edu--",result);
			// The list is cleared only for page one, so search and reload replace the rows while
			// pull-up pages append. The clear happens before parsing, so a failed page-one reply
			// leaves the list empty.
			if (myPageNumber == 1) {
				articleList.clear();
				
			}
			JSONObject o = new JSONObject(result);
			String errorCode = o.getString("errorCode");
			String errorMsg = o.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) {
				// totalPages is refreshed from every successful reply and is what
				// onPullUpToRefresh compares the next page number against.
				totalPages = o.getInt("totalPages");
				JSONArray jsonArray = o.getJSONArray("articles");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int pos = 0; pos < jsonArray.length(); pos++) {
						JSONObject j = jsonArray.getJSONObject(pos);
						try {
							Article article = new Gson().fromJson(
									j.toString(), Article.class);
							if (multiSelect) {
								article.setSelected("N");
							}else{
								article.setSelected(null);
							}							
							articleList.add(article);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
				}
				adapter.notifyDataSetChanged();
				// Message 2 ends the pull-to-refresh spinner and redraws the article list; the
				// handler also hides the loading dialog first.
				handler.sendEmptyMessage(2);
			} else {
				Message message = handler.obtainMessage(3);
				message.getData().putString("errorMsg", errorMsg);
				handler.sendMessage(message);
			}
		} catch (Exception e) {
			Message message = handler.obtainMessage(3);
			message.getData().putString("errorMsg", "网络异常，请稍后重试");
			handler.sendMessage(message);
		}
	}
 
	/**
	 * Holds the activity only through a WeakReference, so a message arriving after the activity is
	 * collected finds null and is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<PatientEducationSendActivity> mActivity;

		MyHandler(PatientEducationSendActivity activity) {
			mActivity = new WeakReference<PatientEducationSendActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			
			PatientEducationSendActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// The loading dialog is hidden for every message code, including the result messages 5
			// and 6 before their parsing starts.
			theActivity.hideLoadingDialog();

			switch (msg.what) {
			case 1:
				Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				theActivity.closeLoading();
				theActivity.updateListView();
				break;
			case 3:
				Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				theActivity.closeLoading();
				break;
			case 5:
				theActivity.afterLoadDataSuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			case 6: 
				theActivity.afterLoadCatalog(msg.getData().getString("resultJsonStr"));
				break;
		    case 40:
				theActivity.closeHistoryLoading();
				break;
		    case 41:
				theActivity.refreshArticleAfterDel();
				break;
		    case 300:
				theActivity.afterMultiSended();
				break;				
			}
		}
	}
	private void refreshArticleAfterDel(){
		Toast.makeText(c, "删除成功", Toast.LENGTH_SHORT).show();
		if(currentPage==0){
			if (articleList != null && articleList.size() > 0) {
				for (Article a : articleList) {
					// The loop breaks right after the removal. Continuing a for-each over an
					// ArrayList after removing from it would throw ConcurrentModificationException
					// on the next step.
					if (a.getArticleId()== selectedArticleId) {
						articleList.remove(a);
						break;
					}
				}
			} 
		}else if(currentPage==1){
			 
		}
		updateListView();
	}
	/**
	 * Both this and closeLoading stop the pull-to-refresh spinner only while the article tab is
	 * showing.
	 */
	private void closeHistoryLoading() {
		if (currentPage == 0) {
			rewardsLV.onRefreshComplete();
		}
	}
	private void closeLoading() {
		if (currentPage == 0) {
			rewardsLV.onRefreshComplete();
		}
	}
	private void updateListView() {
		if (currentPage == 0) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Renders articleList rows. Each row's tapped views carry their position as a tag and report
	 * to the activity's onClick, which opens the article or toggles its selection.
	 */
	private class RewardAdapter extends BaseAdapter {
		private List<Article> mList;

		private LayoutInflater inflater = LayoutInflater.from(c);

		RewardAdapter(List<Article> aList) {
			mList = aList;
		}

		public int getCount() {
			if (mList != null) {
				return mList.size();
			} else {
				return 0;
			}
		}

		public Article getItem(int position) {
			return mList.get(position);
		}

		/**
		 * Every row reports id 0, so callers identify rows by position only.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public int getItemViewType(int position) {
			return 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Article article = mList.get(position);
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adapter_doctor_article, null);

			}
			if (convertView != null && article != null) {
				TextView titleTV = convertView.findViewById(R.id.tv_title);
				TextView contentTV = convertView.findViewById(R.id.tv_content);				
				LinearLayout mainLL = (LinearLayout) convertView
						.findViewById(R.id.ll_main); 
				RelativeLayout selectRL = (RelativeLayout) convertView
						.findViewById(R.id.rl_multi_select);
				ImageView checkIV = convertView.findViewById(R.id.iv_check);
				// The row position is stored in the tag, so onClick can cast getTag back to
				// Integer and index articleList without a listener per row.
				mainLL.setTag(position);
				mainLL.setOnClickListener(PatientEducationSendActivity.this);
				selectRL.setTag(position);
				selectRL.setOnClickListener(PatientEducationSendActivity.this);
				// A blank flag hides the select area, "N" shows the empty circle, and any other
				// value, such as "Y", shows the check mark.
				if(UtilString.isBlank(article.getSelected())){
					selectRL.setVisibility(View.GONE);					
				}else{
					selectRL.setVisibility(View.VISIBLE);
					if(article.getSelected().equals("N")){
						checkIV.setImageResource(R.drawable.icon_check_cycle);
					}else{
						checkIV.setImageResource(R.drawable.icon_gou3x);
					}
				}				
				titleTV.setText(article.getTitle()!=null?article.getTitle():"");				
				String s = article.getSummary();
				// When the summary is blank the full content is shown instead. Line breaks are
				// removed so the preview stays on one line, and url-type articles show a fixed
				// label instead.
				if(UtilString.isBlank(s)){
					s = article.getContent();
				}
				s = s!=null? s :"";
				 
				contentTV.setText(s.replaceAll("\r|\n","").trim()+"");
				String contentType=article.getContentType();
				if(UtilString.isNotBlank(contentType)&&contentType.equals("url")){
					contentTV.setText("分享链接");
				}
			}
			return convertView;
		}

	}

	 
	/**
	 * Renders catalogList rows with only the catalog name; taps are handled by the list's item
	 * listener in onCreate, not by the adapter.
	 */
	private class CatalogAdapter extends BaseAdapter {
		private List<ArticleCatalog> mList;
		private LayoutInflater inflater = LayoutInflater.from(c);

		CatalogAdapter(List<ArticleCatalog> aList) {
			mList = aList;
		}

		public int getCount() {
			if (mList != null) {
				return mList.size();
			} else {
				return 0;
			}
		}

		public ArticleCatalog getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public int getViewTypeCount() {
			return 1;
		}

		public int getItemViewType(int position) {
			return 1;
		}

		// 传递position，返回对应position的数据到屏幕上
		public View getView(int position, View convertView, ViewGroup parent) {

			ArticleCatalog catalog = mList.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.adapter_article_catalog, null);
			} 
				TextView titleTV = convertView.findViewById(R.id.tv_title);
				titleTV.setText(catalog.getCatalogName());

			return convertView;
		}

	}

	

	/**
	 * The delete dialog is dismissed before teardown so that no dialog window stays attached to a
	 * destroyed activity.
	 */
	protected void onDestroy() {
		if(existDialog!=null){
			existDialog.dismiss();
		}
		super.onDestroy();		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 10, used for both the catalog and the detail screens, passes RESULT_OK up and
		// closes this screen. Request 13 reloads the articles from page one. Other results are
		// ignored.
		if (resultCode == RESULT_OK) {
			 
			switch (requestCode) {

			case 10:
				this.setResult(RESULT_OK);
				finish();
				break;
			case 13:
				refreshListView();
				break;
			}
		}
	}

	@Override
	public void onLoading(long total, long current) { 
	}
 
	/**
	 * Every failed request, whether for articles or catalogs, shows a generic error toast (message
	 * 3) and then stops the refresh spinner (message 4).
	 */
	@Override
	public void onFailure(String error) {
		Message message = handler.obtainMessage(3);
		message.getData().putString("errorMsg", "网络异常，请稍后重试");
		handler.sendMessage(message);
		handler.sendEmptyMessage(4);
	}
	 
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The ListView position is one more than the article index, so position 3 reads
		// articleList.get(2); the same offset is used in onContextItemSelected.
		Article article = articleList.get(menuInfo2.position - 1);
		if (article instanceof Article) {
			menu.add(0, 1, 0, "删除");
		} 
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Article article = articleList.get(menuInfo.position - 1);		 
		switch (item.getItemId()) {
		case 1:
			if (article != null) {
				// The id is saved before the dialog opens, because the delete thread and the later
				// row removal both read selectedArticleId rather than the article itself.
				selectedArticleId = article.getArticleId();
				confirmDelArticle();
			}
			break;
		
		
		}
		return super.onContextItemSelected(item);
	}

	private DialogSelect existDialog;

	/**
	 * The dialog is kept in existDialog so the click listener and onDestroy can dismiss it.
	 * Confirming starts the delete thread, and cancelling only closes the dialog.
	 */
	private void confirmDelArticle() {
		existDialog = new DialogSelect(c, "确定删除吗？", "", "确定", "取消",
				new OnClickListener() {

					@Override
					public void onClick(View aView) {
						switch (aView.getId()) {

						case R.id.rl_cancel:
							existDialog.dismiss();
							break;
						case R.id.rl_confirm:
							existDialog.dismiss();
							delArticleThread thread = new delArticleThread();
							thread.start();
							break;

						}
					}
				});
		existDialog.show();
	}

	/**
	 * Runs the delete as a blocking post off the UI thread. Only success posts message 41; any
	 * exception or non-ACK reply is dropped without telling the user.
	 */
	private class delArticleThread extends Thread {

		public void run() {

			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", doctorAccountNo);
				map.put("fromAccountType", "doctor");
				// selectedArticleId is turned into text by concatenation, so a null id is sent as
				// "null".
				map.put("articleId", selectedArticleId + "");
				WebRequestUtils requestUtils;

				requestUtils = WebRequestUtils
						.getInstance(getApplicationContext());
				String response = requestUtils.synPost(
						"https://m.portal.example/gateway/delArticle.action", map);
				if (response != null && response.length() > 0
						&& "ACK".equals(new JSONObject(response).optString("errorCode"))) {
					// Only an ACK response counts as success and triggers the removal of the row.
					handler.sendEmptyMessage(41);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Handles the row views that RewardAdapter wires to the activity. The tag holds the row
	 * position, so a tap on the row body opens the detail screen and a tap on the select area
	 * toggles the check.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.ll_main:
			gotoArticleDetail((Integer)view.getTag());
			break;
		case R.id.rl_multi_select:
			checkArticle((Integer)view.getTag());
			break;
		}
	}

	/**
	 * Toggles the tapped article between "Y" and "N", treating a blank flag as unchecked, and
	 * recounts every "Y" in the same pass. For example, with two articles checked, tapping an
	 * unchecked one gives a count of three for the label.
	 */
	private void checkArticle(int pos){
		int selectedCount = 0;
		for(int i = 0;i<articleList.size();i++){
			Article article = articleList.get(i);
			if(i == pos){
				if(UtilString.isBlank(article.getSelected())||article.getSelected().equals("N")){
					article.setSelected("Y");
				}else{
					article.setSelected("N");
				}
			}
			if(article.getSelected()!=null&&article.getSelected().equals("Y")){
				selectedCount++;
			}
		}
		//多选模式下修改选中文章的数量
		if(selectedCount==0){
			selectNumTV.setText("");
		}else{
			selectNumTV.setText("已选" + selectedCount + "篇文章");
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * The id sent for "system" articles is the partner id, and for every other content type the
	 * article id, matching sendArticle. Request code 10 makes a send done inside the detail screen
	 * also close this one.
	 */
	private void gotoArticleDetail(int pos) {
		Intent intent = new Intent();
		Article article = articleList.get(pos);
		String contentType = article.getContentType();
		intent.setClass(c, PatientEducationArticleDetailActivity.class);
		intent.putExtra("content", article.getContent());
		intent.putExtra("articleHtmlContent", article.getHtmlContent());
		intent.putExtra("summary", article.getSummary());
		intent.putExtra("title", article.getTitle());
		intent.putExtra("pic", article.getPic3()!=null?article.getPic3():"");
		if(contentType == null ){
			contentType = "";
		}
		intent.putExtra("contentType", contentType);
		if(contentType.equals("system")){
			intent.putExtra("articleId",article.getPartnerId() + "");
		}else{
			intent.putExtra("articleId", article.getArticleId()+ "");
		}
		intent.putExtra("articleUrl", article.getSourceUrl());
		intent.putExtra("actualPatientId", actualPatientId!=null?actualPatientId:"");
		intent.putExtra("patientAccountNo", patientAccountNo);
		if(UtilString.isNotBlank(groupType)){
			intent.putExtra("groupNo", groupNo);
			intent.putExtra("groupType", groupType);
			intent.putExtra("groupName", groupName);
		}
		intent.putExtra("opt", "send");
		startActivityForResult(intent,10);
	}

	/**
	 * A patient account takes priority and gives
	 * {"userType":"patient","patients":[{patientId,accountNo,patientName}]}. When that account has
	 * no local Patient row, the result is null with no fallback to the group. Only with a blank
	 * account is the group object built, and with neither, or on a JSON error, the result is null.
	 */
	private String genUserJson(){
		try {

			if(!UtilString.isBlank(patientAccountNo) ){
				Patient patient = getPatient();
				if(patient== null){
					return null;
				}
				JSONObject json = new JSONObject();
				json.put("userType", "patient");
				JSONArray array = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("patientId", patient.getPatientId());
				jsonObject.put("accountNo", patient.getAccountNo());
				jsonObject.put("patientName", patient.getFullName());
				array.put(jsonObject);
				json.put("patients", array);
				return json.toString();
			}else if( !UtilString.isBlank(groupType)){
				JSONObject json = new JSONObject();
				json.put("userType", "chatGroup");
				json.put("groupType", groupType);
				json.put("groupNo", groupNo);
				json.put("groupName", groupName);
				return json.toString();
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Runs on sendMsgThread. The recipient JSON is built once, then each "Y" article is sent with
	 * a one-second pause after it, so three selected articles take about three seconds. Message
	 * 300 is posted after the loop even when an exception stopped it early.
	 */
	private void multiSend(){
		try{
			String userJson = genUserJson();
			for (Article article : articleList) {

				if(article.getSelected()!=null && article.getSelected().equals("Y")){
					sendArticle(article,userJson);
					try{
						Thread.sleep(1000);
					}catch (Exception e){
						
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		handler.sendEmptyMessage(300);
	}
	/**
	 * objectType is "url" when the article has a source URL, else "article". The id follows the
	 * same system/partner rule as gotoArticleDetail. The post reuses this activity as callback,
	 * but onSuccess does not match this URL.
	 */
	private void sendArticle(Article a,String userJson){
		String content = a.getSummary();
		content = a.getContent();
		String contentType = a.getContentType();
		if(contentType == null){
			contentType = "";
		}

		String title = a.getTitle();
		String pic = a.getPic3()!=null?a.getPic3():"";
		String articleUrl = a.getSourceUrl();//可以为空
		String articleId = "";

		if(contentType.equals("system")){
			articleId =  a.getPartnerId() + "";
		}else{
			articleId = a.getArticleId()+ "";
		}
		String objectType = "";
		if(UtilString.isNotBlank(articleUrl)){
			objectType = "url";
		}else{
			objectType = "article";
		}
		Map<String,String> map = new HashMap<String, String>();
		map.put("fromAccountType", "doctor");
		map.put("fromAccountNo", doctorAccountNo);
		map.put("objectType",objectType);
		map.put("articleId", articleId);
		map.put("title", title!=null?title.trim():"");
		map.put("articleUrl", articleUrl);
		map.put("pic", pic!=null?pic:"");
		map.put("userJson", userJson);
		map.put("remind","");
		map.put("opt", "single");
		map.put("actualPatientId", actualPatientId!=null?actualPatientId:"");
		WebRequestUtils requestUtils
				= WebRequestUtils.getInstance(getApplicationContext());
		requestUtils.asynPost("https://m.portal.example/gateway/savePatientEducation.action",map,
				PatientEducationSendActivity.this);


	}
	/**
	 * The first Patient row whose accountNo equals patientAccountNo is returned, and null when the
	 * local database has none. For example, an account O'Neil is queried as 'O''Neil'.
	 */
	private Patient getPatient() {
		List<Patient> pList;
		// escape quotes so the account number cannot break out of the SQL literal
		pList = finalDb.findAllByWhere(Patient.class, "accountNo=" + "'"
				+ patientAccountNo.replace("'", "''") + "'");
		if (pList != null && pList.size() > 0) {
			return pList.get(0);
		}else{
			return null;
		}

	}
	/**
	 * Wraps multiSend so the one-second pauses and the request setup stay off the UI thread;
	 * completion is reported only by the message 300 inside multiSend.
	 */
	private class sendMsgThread extends Thread {

		public void run() {
			try {
				multiSend();
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}
	}
	/**
	 * Posts one browse record for the doctor on a worker thread, because synPost blocks. Failures
	 * are only logged, and the screen does not depend on the result.
	 */
	private class saveBrowseRecordsThread extends Thread {

		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo",doctorAccountNo);
				map.put("objectType" ," patientEducation");
				WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.portal.example/gateway/saveBrowseRecords.action",map);
 
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
}
