/*
 * Shows a doctor's own patient-education articles and the clinic notices they have sent to groups,
 * in two tabs that switch in place, each backed by a pull-to-refresh list that pages through
 * server results. Replies arrive through the WebRequestUtils callback or from worker threads. They
 * are all turned into numbered messages for MyHandler, so parsing, list updates, dialogs and
 * toasts run on the main thread. The page counters, refreshMode and currentPage are shared by the
 * refresh listeners, the parsers and onFailure. Deleting an article or a notice follows the same
 * chain: a confirmation dialog, then a worker thread, then a handler message that edits the
 * in-memory list.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Article;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.PatientEducation;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 患教文章列表
 */
public class PatientEducationActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
	/**
	 * The annotation's click value names the click(View) method, which dispatches on the view id.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;

	/**
	 * Private "data" preferences, read once in onCreate for the logged-in account.
	 */
	private SharedPreferences sharedata;
	private Context context;
	private String doctorAccountNo;// 登陆的手机号,当前登陆的医生
	/**
	 * Wraps articleList itself rather than a copy, so clearing or appending to articleList
	 * followed by notifyDataSetChanged is how the article list is redrawn.
	 */
	private RewardAdapter adapter;
	private PullToRefreshListView rewardsLV;
	private List<Article> articleList =new ArrayList<>();

	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;

	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1 ;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2 ;

	@ViewInject(id = R.id.tv_add)
	private TextView addTV ;

	/**
	 * Filled in tab order, so index 0 is the article tab and index 1 the notice tab.
	 */
	private List<RelativeLayout> radioList ;
	/**
	 * Indexed by currentPage in changeMenu to pick the highlighted label.
	 */
	private List<TextView> menuTextList;

	@ViewInject(id = R.id.ll_education)
	private LinearLayout educationLL ;

	@ViewInject(id = R.id.rl_new_education,click = "click")
	private RelativeLayout rlNewEducation  ;// 创建新的患教文章

	@ViewInject(id = R.id.rl_sys_education,click = "click")
	private RelativeLayout rlSysEducation  ;// 系统的患教文章


	@ViewInject(id = R.id.ll_history)
	private LinearLayout historyLL ;
	@ViewInject(click = "click",id = R.id.tv_send_history)
	private TextView historyTV ;//群发历史


	private PullToRefreshListView historyLV ;
	private HistoryEducationAdapter historyAdapter ;
	private List<PatientEducation> historyList = new ArrayList<PatientEducation>() ;

	private int totalCount;
	private int pageSize ;

	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1 ;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2 ;
	/**
	 * Underline views in the same tab order; changeMenu colours only the one whose index equals
	 * currentPage.
	 */
	private List<View> radioLineList ;

	private boolean isLoading;

	private MyHandler handler;

	private int notifyTotalPages = 0 ;// 门诊公告查询总页数

	private int notifyPageNumber = 1 ;// 门诊公告页码

	/**
	 * Set from each article reply; a pull-up whose incremented page exceeds it sends no request.
	 */
	private int totalPages = 0 ;// 总页数

	private int myPageNumber = 1 ;// 医生文章页码

	private int refreshMode = 1 ;//刷新类型（1:下拉刷新；2:上拉加载）

	private String patientAccountNo ;// 当选中的患者

	private String objectType = "" ;// 当前要发布的文章类型；

	/**
	 * Set from the long-pressed row before the confirm dialog, then read by delArticleThread and
	 * refreshArticleAfterDel.
	 */
	private Long selectedArticleId ;// 要删除的文章ID

	/**
	 * 0 means the article tab and 1 the notice tab; click, changeMenu, the loading helpers and
	 * onFailure all branch on it.
	 */
	private Integer currentPage = 0 ;// 当前选中的页面

	/**
	 * Notice id as a string; "" means no pending delete. confirmDel sets it, and cancelling or a
	 * successful delete clears it.
	 */
	private String selectedDelPeId = "" ;

	/**
	 * One field serves both confirmation dialogs; onDestroy dismisses whichever was shown last.
	 */
	private DialogSelect existDialog ;

	/**
	 * The three group extras are forwarded to child screens only when groupType is not blank.
	 */
	private String groupType ;
	private String groupName ;
	private String groupNo ;

	private String showMenu ="" ;// 当menu不为空，并且为notice 时显示notice页面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_education);

		context = this;
		handler = new MyHandler(this) ;

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to "" when no login name is stored; it is sent as the account in every
		// request.
		doctorAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		// Normalised to "" so every intent built later carries a non-null value.
		if(patientAccountNo == null){
			patientAccountNo = "";
		}

		showMenu = getIntent().getStringExtra("showMenu") ;

		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");

		radioList = new ArrayList<>();
		radioList.add(radio1);
		radioList.add(radio2);

		// Both tab labels are drawn bold through the paint; their colour is set later by
		// changeMenu.
		menuText1.getPaint().setFakeBoldText(true);
		menuText2.getPaint().setFakeBoldText(true);

		menuTextList = new ArrayList<>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);

		radioLineList = new ArrayList<>() ;
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);

		// The list is configured before any load starts, so the first reply already has an adapter
		// to notify.
		adapter = new RewardAdapter(articleList);
		rewardsLV = findViewById(R.id.lv_my_education);
		rewardsLV.setAdapter(adapter);
		rewardsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					Intent intent = new Intent() ;
					// The row position is shifted down by one before indexing articleList, so row
					// 1 opens the first article; onCreateContextMenu and onContextItemSelected use
					// the same offset.
					Article article = articleList.get(position-1) ;
					String contentType = article.getContentType();
					intent.setClass(context, PatientEducationArticleDetailActivity.class);
					intent.putExtra("content",article.getContent());
					intent.putExtra("articleHtmlContent",article.getHtmlContent());
					intent.putExtra("summary",article.getSummary());
					intent.putExtra("title",article.getTitle());
					intent.putExtra("pic",article.getPic3() != null ? article.getPic3() :"" );
					// A missing content type is turned into "" so the equals check below cannot
					// throw.
					if(contentType == null){
						contentType = "" ;
					}
					intent.putExtra("contentType",contentType);
					// System articles are opened by their partner id; every other type uses its
					// own article id.
					if(contentType.equals("system")){
						intent.putExtra("articleId",""+article.getPartnerId());
					}else{
						intent.putExtra("articleId",""+article.getArticleId());
					}
					intent.putExtra("articleUrl", article.getSourceUrl());
					intent.putExtra("patientAccountNo", patientAccountNo);

					if(UtilString.isNotBlank(groupType)) {
						intent.putExtra("groupNo", groupNo);
						intent.putExtra("groupType", groupType);
						intent.putExtra("groupName", groupName);
					}

					// Request code 14: onActivityResult reloads the list only when the result
					// carries refreshList "Y".
					startActivityForResult(intent,14);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});

		// BOTH enables pull-down (reload from page 1) and pull-up (next page) on the same list.
		rewardsLV.setMode(PullToRefreshBase.Mode.BOTH);
		rewardsLV.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				// The page is reset and the list cleared before the request, so the reply rebuilds
				// the list from scratch instead of appending to stale rows.
				myPageNumber = 1 ;
				isLoading = true;
				refreshMode = 1;
				articleList.clear() ;
				adapter.notifyDataSetChanged();
				loadDoctorArticles() ;
			}

			@Override
			public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载","上拉加载");
				// The page number is increased before the check. For example, with totalPages 3
				// and myPageNumber 3 it becomes 4, no request is sent, and message 4 ends the
				// spinner after one second.
				myPageNumber ++ ;
				refreshMode = 2;
				if(myPageNumber <= totalPages){
					isLoading = true;
					loadDoctorArticles() ;
				}else{
					rewardsLV.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(4) ;
						}
					}, 1000);
				}
			}
		});

		// The context menu is registered on the inner ListView, which is where long-presses
		// produce AdapterContextMenuInfo.
		registerForContextMenu(rewardsLV.getRefreshableView()) ;

		// The history adapter receives the activity's handler so its delete buttons can send
		// message 21.
		historyAdapter = new HistoryEducationAdapter(historyList,handler) ;
		historyLV = findViewById(R.id.lv_history_education);
		historyLV.setAdapter(historyAdapter);
		historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		historyLV.setMode(PullToRefreshBase.Mode.BOTH);
		historyLV.setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				notifyPageNumber = 1 ;
				isLoading = true;
				refreshMode = 1;
				historyList.clear() ;
				historyAdapter.notifyDataSetChanged();
				loadHistoryEducation() ;
			}

			@Override
			public void onPullUpToRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
				Log.e("上拉加载","上拉加载");
				notifyPageNumber ++ ;
				refreshMode = 2;
				// Same paging rule as the article list, using the notice counters; past the last
				// page, message 40 only ends the spinner.
				if(notifyPageNumber <= notifyTotalPages){
					isLoading = true;
					loadHistoryEducation() ;
				}else{
					historyLV.postDelayed(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(40) ;
						}
					}, 1000);
				}
			}
		});

		// An intent asking for "notice" opens the notice tab first, and changeMenu then loads its
		// first page.
		if(UtilString.isNotBlank(showMenu) && showMenu.equals("notice")){
			currentPage = 1 ;
			changeMenu();
		}

		// Articles are loaded on creation whichever tab is showing.
		loadDoctorArticles() ;

		// 访问记录
		new saveBrowseRecordsThread().start() ;
	}

	/**
	 * 保存访问记录
	 */
	private class saveBrowseRecordsThread extends Thread {

		@Override
		public void run() {

			try {

				// Sent synchronously on this worker thread; the reply is ignored and any exception
				// is only printed.
				Map<String, String> param = new HashMap<String, String>();
				param.put("fromAccountType", "doctor");
				param.put("fromAccountNo", doctorAccountNo);
				param.put("objectType", " patientEducation");

				WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.health-portal.example/gateway/saveBrowseRecords.action", param);

			} catch (Exception e) {
				e.printStackTrace();
			}

			super.run();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Requests page myPageNumber; no page size is sent. The reply comes back through onSuccess,
	 * which routes it to message 5.
	 */
	private void loadDoctorArticles(){
		// 提交请求
		Map<String,String> param = new HashMap<String, String>();
		param.put("doctorAccountNo", doctorAccountNo);
		param.put("fromAccountType", "doctor") ;
		param.put("pageNumber",""+myPageNumber) ;
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.health-portal.example/gateway/getDoctorArticlesV2.action",param,this);
	}

	/**
	 * 点击事件处理
	 * @param view
	 */
	public void click(View view){
		// Single click handler for every view whose @ViewInject names "click".
		switch (view.getId()){
			case R.id.toback:
				finish() ;
				break;
			case R.id.rl_new_education:
				// On the article tab, the doctor first picks how to write (request 11). On the
				// notice tab, the notice editor opens directly (request 12).
				if(currentPage == 0){
					showObjectTypeSelect();

				}else if(currentPage == 1){
					Intent intent = new Intent();
					objectType = "notice";
					intent.setClass(context, PatientEducationNewActivity.class);
					intent.putExtra("objectType", objectType);
					intent.putExtra("patientAccountNo", patientAccountNo);
					startActivityForResult(intent,12);

				}

				break;
			case R.id.rl_sys_education:

				// The catalog is started without a request code, so nothing here reacts when it
				// closes.
				Intent intent = new Intent();
				intent.setClass(context, PatientEducationCatalogActivity.class);

				if(UtilString.isNotBlank(groupType)) {
					intent.putExtra("groupNo", groupNo);
					intent.putExtra("groupType", groupType);
					intent.putExtra("groupName", groupName);
				}

				startActivity(intent);
				break;
			case R.id.rl_menu1:
				currentPage = 0 ;
				changeMenu();
				break;
			case R.id.rl_menu2:
				currentPage = 1 ;
				changeMenu();
				break;
			case R.id.tv_send_history:
				Intent historyIntent = new Intent();
				historyIntent.setClass(context, PatientEducationLogActivity.class);
				startActivity(historyIntent);
				break;
		}
	}

	/**
	 * Recolours labels and underlines to match currentPage, then shows only that tab's container.
	 */
	private void changeMenu(){
		int chooseTextColor = getResources().getColor(R.color.black_page_title);
		int notChooseTextColor = getResources().getColor(R.color.gray2) ;

		for(int i = 0 ;i < menuTextList.size() ;i++){
			TextView menuTV = menuTextList.get(i) ;

			if(i == currentPage){
				menuTV.setTextColor(chooseTextColor);
			}else{
				menuTV.setTextColor(notChooseTextColor);
			}
		}

		for(int i = 0 ;i < radioLineList.size() ;i++){
			View radioLine = radioLineList.get(i) ;
			if(i == currentPage){
				radioLine.setBackgroundColor(getResources().getColor(R.color.black_page_title));
			}else{
				radioLine.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		if(currentPage == 0){
			educationLL.setVisibility(View.VISIBLE);
			historyLL.setVisibility(View.GONE);
			addTV.setText("群发患教文章");

		}else if(currentPage == 1){
			educationLL.setVisibility(View.GONE);
			historyLL.setVisibility(View.VISIBLE);
			addTV.setText("群发门诊公告");
			// Notices are fetched only while the list is empty, so switching back and forth does
			// not refetch.
			if(historyList.size() <= 0) {
				loadHistoryEducation();
			}
		}
	}

	/**
	 * Resets paging and empties articleList. The adapter is redrawn when the reply is parsed.
	 */
	private void refreshListView(){
		rewardsLV.setVisibility(View.VISIBLE);
		myPageNumber = 1 ;
		articleList.clear();
		loadDoctorArticles();
	}

	/**
	 * 查询结果回调
	 * @param url 请求url
	 * @param resultJsonStr 请求返回值
	 */
	@Override
	public void onSuccess(String url, String resultJsonStr){
		// Routes replies by exact URL match into handler messages, carrying the raw JSON in the
		// message bundle; any other URL is ignored.
		if(TextUtils.equals(url,"https://m.health-portal.example/gateway/getDoctorArticlesV2.action")){
			Message msg = handler.obtainMessage(5);
			msg.getData().putString("resultJsonStr",resultJsonStr);
			handler.sendMessage(msg);
		}else if(TextUtils.equals(url,"https://m.health-portal.example/gateway/getDoctorPatientEducations.action")){
			// 群发消息
			Message msg = handler.obtainMessage(6);
			msg.getData().putString("resultJsonStr",resultJsonStr);
			Log.e("请求返回",resultJsonStr);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Static, with a weak reference to the activity, so queued messages do not keep a finished
	 * activity alive; messages for a collected activity are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<PatientEducationActivity> mActivity;

		MyHandler(PatientEducationActivity activity) {
			mActivity = new WeakReference<PatientEducationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PatientEducationActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}

			// Every message hides the loading dialog first, whatever its code.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
				// Message codes: 3 error toast, 22 notice-delete reply, 21 ask to delete a notice,
				// 1 update toast, 2 end refresh and redraw, 4 end refresh only, 5 article reply, 6
				// notice reply, 40 end history refresh, 41 article deleted.
				case 3:// 错误处理
					Toast.makeText(theActivity,msg.getData().getString("errorMsg"),Toast.LENGTH_SHORT).show() ;
					theActivity.closeLoading();
					break;
				case 22:// 获取删除信息
					String resultJsonStr = msg.getData().getString("resultJsonStr") ;
					theActivity.afterDelPeSuccess(resultJsonStr);

					break;
				case 21:
					theActivity.confirmDel(msg.getData().getString("deletePeId")) ;
					break;
				case 1:
					Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
					break;
				case 2:// 加载完成，关闭loading
					theActivity.closeLoading();
					theActivity.updateListView();
					break ;
				case 4:// 加载完成，关闭loading
					theActivity.closeLoading();
					break ;
				case 5:// 获取查询数据
					resultJsonStr = msg.getData().getString("resultJsonStr");
					theActivity.afterLoadDataSuccess(resultJsonStr);
					break;
				case 6:// 获取门诊提醒信息
					resultJsonStr = msg.getData().getString("resultJsonStr");
					theActivity.afterLoadHistory(resultJsonStr);
					break;
				case 40:// 关闭历史记录加载
					theActivity.closeHistoryLoading();
					break;
				case 41:// 删除成功，刷新页面
					theActivity.refreshArticleAfterDel();
					break;
			}
		}
	}

	/**
	 * The id is stored before the dialog opens, because gotoDelPe's worker thread reads it from
	 * the field.
	 */
	private void confirmDel(String deletePeId){
		selectedDelPeId = deletePeId ;
		existDialog = new DialogSelect(context, "确定删除该门诊公告吗？",
				"", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						selectedDelPeId = "" ;
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						gotoDelPe();
						break;
				}
			}
		});
		existDialog.show();
	}

	private void gotoDelPe(){
		// The dialog stays up until MyHandler handles the thread's reply or error message.
		showLoadingDialog("删除中") ;
		// 调用删除门诊公告线程
		new delPatientEducationThread().start() ;
	}

	/**
	 * 处理删除门诊公告的返回结果
	 */
	private void afterDelPeSuccess(String resultJsonStr){
		// Reached through message 22 with the raw reply.
		String errorCode = "";
		String errorMsg ;
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			errorCode = jsonObject.getString("errorCode");
			errorMsg = jsonObject.getString("errorMsg");
			// On ACK, the server's errorMsg text is shown as the success toast.
			if (errorCode != null && errorCode.equals("ACK")) {
				// A new list without the deleted row is built rather than removing rows while
				// iterating. Ids are compared as strings because selectedDelPeId holds the id as
				// text.
				List<PatientEducation> tmpList = new ArrayList<>() ;
				for(PatientEducation pe:historyList){
					if(selectedDelPeId.equals(""+pe.getPeId())){

					}else{
						tmpList.add(pe) ;
					}
				}
				// Clear and addAll keep the same list instance that historyAdapter holds.
				historyList.clear();
				historyList.addAll(tmpList);
				historyAdapter.notifyDataSetChanged();
				selectedDelPeId = "";

				Toast.makeText(context,errorMsg,Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			// A reply that cannot be parsed gets a fixed retry message; a non-ACK reply keeps the
			// errorMsg read from it.
			errorMsg = "删除失败，请稍候重试。";
		}
		Message msg = handler.obtainMessage(3);
		msg.getData().putString("errorMsg", errorMsg);
		handler.sendMessage(msg);
	}

	/**
	 * 加载推送消息成功
	 * @param resultJsonStr
	 */
	private void afterLoadHistory(String resultJsonStr){
		// Handles message 6 and both merges and replaces: page 1 replaces the notice list, later
		// pages append to it.
		String errorCode = "";
		String errorMsg = "";

		try {

			JSONObject jsonObject = new JSONObject(resultJsonStr);
			errorCode = jsonObject.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) {

				notifyTotalPages = jsonObject.getInt("totalPages") ;
				// Page 1 clears here, which is what lets afterSendClinicNotify reload without
				// clearing the list itself.
				if(notifyPageNumber <= 1){
					historyList.clear() ;
				}

				JSONArray jsonArray = jsonObject.getJSONArray("educations");
				// An empty page sends message 40, ending the spinner without redrawing.
				if (jsonArray != null && jsonArray.length() > 0) {

					for (int i = 0; i < jsonArray.length(); i++) {

						JSONObject object = jsonArray.getJSONObject(i);

						try {

							PatientEducation patientEducation = new PatientEducation() ;
							// Keys read without a has() guard are required by this parser; the
							// guarded ones may be absent.
							patientEducation.setPeId(object.getLong("peId"));
							patientEducation.setObjectType(object.getString("objectType"));
							patientEducation.setRemind(object.getString("remind"));
							patientEducation.setArticleUrl(object.getString("articleUrl"));
							patientEducation.setPic(object.getString("pic"));
							if(object.has("title")) {
								patientEducation.setTitle(object.getString("title"));
							}
							if(object.has("articleId")) {
								patientEducation.setArticleId(object.getLong("articleId"));
							}
							if(object.has("sendDateDisplay")) {
								patientEducation.setSendDateDisplay(object.getString("sendDateDisplay"));
							}
							if(object.has("sendDate")) {
								patientEducation.setSendDate(object.getString("sendDate"));
							}
							if(object.has("successNum")) {
								patientEducation.setSuccessNum(object.getInt("successNum"));
							}
							if(object.has("failureNum")) {
								patientEducation.setFailureNum(object.getInt("failureNum"));
							}

							patientEducation.setStatus(object.getInt("status"));
							patientEducation.setDoctorId(object.getLong("doctorId"));
							// userJson is stored back as text and parsed again by the history
							// adapter for each row it draws.
							patientEducation.setUserJson(object.getJSONObject("userJson").toString());

							historyList.add(patientEducation) ;

						} catch (JsonSyntaxException e) {
							e.printStackTrace();
							continue;
						}
					}

					historyAdapter.notifyDataSetChanged() ;

					handler.sendEmptyMessage(2) ;

					return;
				}else{
					handler.sendEmptyMessage(40) ;
					return;
				}
			}else{
				// Failures carry their text under "message", not "errorMsg".
				errorMsg = jsonObject.getString("message") ;
			}
		} catch (Exception e) {
		}

		// A parse exception leaves errorMsg empty, so no toast is shown for it.
		if(!TextUtils.isEmpty(errorMsg)){
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 加载数据成功
	 * @param resultJsonStr
	 */
	private void afterLoadDataSuccess(String resultJsonStr){

		// Handles message 5. Rows are always appended, so clearing for page 1 is done by the
		// callers before they request.
		String errorCode = "";
		String errorMsg = "";

		try {
			Log.e("edu--",resultJsonStr);
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			errorCode = jsonObject.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) {

				totalPages = jsonObject.getInt("totalPages") ;

				JSONArray jsonArray = jsonObject.getJSONArray("articles");
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);

						try {

							// Each array element is mapped onto Article by Gson; a row Gson
							// rejects is skipped, and the rest are still added.
							Article article = new Gson().fromJson(object.toString(), Article.class);
							articleList.add(article) ;
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
							continue;
						}
					}

					adapter.notifyDataSetChanged() ;

					handler.sendEmptyMessage(2) ;

				}else{
					// An empty page just ends the spinner through message 4.
					handler.sendEmptyMessage(4) ;
				}
				// Every ACK reply returns here, so only non-ACK replies reach the error toast.
				return;

			}else{

				errorMsg = jsonObject.getString("message") ;
			}
		} catch (Exception e) {
		}

		if(!TextUtils.isEmpty(errorMsg)){
			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}

	/**
	 * 刪除文章成功后
	 */
	private void refreshArticleAfterDel(){
		// Runs on message 41 once the server has acknowledged an article delete.
		Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
		if(currentPage == 0){
			if(articleList != null && articleList.size() > 0) {
				for (Article article : articleList) {
					if (article.getArticleId() == selectedArticleId) {
						// The loop breaks right after the remove, so the for-each iterator is
						// never advanced on the changed list.
						articleList.remove(article);
						break;
					}
				}
			}
		}else if(currentPage == 1){

		}

		updateListView();
	}

	/**
	 * 关闭加载loading
	 */
	private void closeHistoryLoading(){
		// Ends the pull-to-refresh on whichever list is visible according to currentPage.
		if(currentPage == 0){
			rewardsLV.onRefreshComplete();
		}else{
			historyLV.onRefreshComplete();
		}
	}

	/**
	 * Also called from onFailure, where it ends the visible list's refresh after a failed request.
	 */
	private void closeLoading(){
		if(currentPage == 0){
			rewardsLV.onRefreshComplete();
		}else{
			historyLV.onRefreshComplete();
		}
	}

	private void updateListView(){
		if(currentPage == 0){
			adapter.notifyDataSetChanged();
		}else{
			historyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed first so its window does not outlive the activity.
		if(existDialog != null){
			existDialog.dismiss() ;
		}
		super.onDestroy();

	}

	/**
	 * 展示文章发布方式
	 */
	private void showObjectTypeSelect(){

		// BottomSelectDialogActivity returns the chosen label in "content", which onActivityResult
		// matches under request code 11.
		Intent intent = new Intent();
		intent.putExtra("title","请选择写文章的方式") ;
		intent.putExtra("options",genDrugTypeOptions());
		intent.setClass(context,BottomSelectDialogActivity.class);
		startActivityForResult(intent,11) ;
	}

	/**
	 * These labels are compared literally in onActivityResult, so changing the text here must be
	 * matched there.
	 */
	private ArrayList<OptionVO> genDrugTypeOptions(){
		ArrayList<OptionVO> list = new ArrayList<>();
		list.add(new OptionVO("复制粘贴网址", null));
		list.add(new OptionVO("创建新患教文章", null));
		return list;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 11:
					if(data != null){

						String content =data.getStringExtra("content") ;
						// Closing the picker without a choice leaves objectType and the screen
						// unchanged.
						if(UtilString.isBlank(content)){
							return ;
						}

						Intent intent = new Intent();

						// The chosen label decides which editor opens and which objectType it
						// receives.
						if(content.equals("复制粘贴网址")){
							objectType = "url";
							intent.setClass(context,PatientEducationArticleNewByUrlActivity.class);
						}else if(content.equals("创建新患教文章")){
							objectType = "article";
							intent.setClass(context,ArticlePublishActivity.class);
						}

						intent.putExtra("objectType",objectType);
						intent.putExtra("patientAccountNo",patientAccountNo);
						if(UtilString.isNotBlank(groupType)) {
							intent.putExtra("groupNo", groupNo);
							intent.putExtra("groupType", groupType);
							intent.putExtra("groupName", groupName);
						}
						startActivityForResult(intent,14);

					}
					break;
				// A notice was sent or resent, so the history is reloaded from page 1.
				case 12:
					afterSendClinicNotify();
					break;
				case 13:
					refreshListView() ;
					break;
				case 14:
					String refreshList = "" ;
					if(data != null) {
						refreshList = data.getStringExtra("refreshList");
					}

					// Only an explicit "Y" reloads the article list; a null extra or any other
					// value leaves it as is.
					if(refreshList != null && refreshList.equals("Y")){
						refreshListView();
					}

					break;
			}
		}
	}

	/**
	 * 发送门诊公告后重新加载历史
	 */
	private void afterSendClinicNotify() {
		// The list is not cleared here; afterLoadHistory clears it because the page is 1.
		notifyPageNumber = 1 ;
		loadHistoryEducation() ;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Uses the same one-row offset as the item click. The menu item id 1 is the one
		// onContextItemSelected acts on.
		Object object = articleList.get(info.position-1);
		if (object instanceof Article) {
			menu.add(0,1,0,"删除") ;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Object object = articleList.get(info.position-1);
		if (item.getItemId() == 1) {
			if (object != null) {
				Article article = (Article) object;
				// Stores the id before confirming, because the delete thread and
				// refreshArticleAfterDel both read it from the field.
				selectedArticleId = article.getArticleId() ;
				confirmDelArticle() ;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * 确认删除文章
	 */
	private void confirmDelArticle() {
		// Replaces the shared existDialog field, so onDestroy dismisses this dialog if it is the
		// latest.
		existDialog = new DialogSelect(context, "确定删除吗？",
				"", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
					case R.id.rl_confirm:
						existDialog.dismiss();
						// 删除文章
						new delArticleThread().start() ;
						break;
				}
			}
		});
		existDialog.show();
	}

	/**
	 * 删除文章
	 */
	private class delArticleThread extends Thread {

		@Override
		public void run() {

			try{

				// 提交请求
				Map<String,String> param = new HashMap<String, String>();
				// Field values are read when the thread runs, after the doctor has confirmed.
				param.put("fromAccountNo",doctorAccountNo);
				param.put("fromAccountType","doctor");
				param.put("articleId", ""+selectedArticleId) ;

				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.health-portal.example/gateway/delArticle.action", param);
				// A reply counts as success only when its errorCode is ACK, which triggers message
				// 41. Other replies show their errorMsg, and an empty reply or an exception shows nothing.
				if(result != null && result.length() > 0){
					JSONObject jsonObject = new JSONObject(result);
					if("ACK".equals(jsonObject.optString("errorCode"))){
						handler.sendEmptyMessage(41);
					}else{
						Message msg = handler.obtainMessage(3);
						msg.getData().putString("errorMsg", jsonObject.optString("errorMsg", "删除失败，请稍候重试。"));
						handler.sendMessage(msg);
					}
					return ;
				}

			}catch(Exception e){
				e.printStackTrace();
			}
			super.run();
		}

	}

	/**
	 * Requests notices only, five per page, for page notifyPageNumber; the reply is routed to
	 * message 6.
	 */
	private void loadHistoryEducation(){
		Map<String,String> param = new HashMap<String, String>();
		param.put("fromAccountNo",doctorAccountNo);
		param.put("fromAccountType","doctor");
		param.put("pageNumber",""+notifyPageNumber);
		param.put("pageSize","5");
		param.put("objectType","notice");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.health-portal.example/gateway/getDoctorPatientEducations.action",param,this);
	}

	private void showPic(ImageDownLoader imageDownLoader, final ImageView picIV, String pic) {

		// The stored path goes through MyApplication.parseAnanUrl before loading. Glide shows a
		// quarter-size thumbnail first and keeps all versions in its disk cache.
		final String picUrl = MyApplication.getInstance().parseAnanUrl(pic) ;
		Glide.with(context).load(picUrl).
				thumbnail(0.25f).
				diskCacheStrategy(DiskCacheStrategy.ALL).
				into(picIV);
	}

	@Override
	public void onFailure(String error) {
		// Posted to the handler so counters and refresh views change on the main thread. On a
		// failed pull-up the visible tab's page is stepped back: if loading page 3 fails, it
		// returns to 2, and the next pull-up asks for 3 again.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(refreshMode == 2){
					if(currentPage == 0 && myPageNumber > 1){
						myPageNumber -- ;
					}else if(currentPage == 1 && notifyPageNumber > 1){
						notifyPageNumber -- ;
					}
					refreshMode = 1;
				}
				isLoading = false;
				closeLoading();
			}
		});
	}

	@Override
	public void onLoading(long total, long current) {
	}

	private class delPatientEducationThread extends Thread {

		@Override
		public void run() {

			try{

				// 提交请求
				Map<String,String> param = new HashMap<String, String>();
				// The pending notice id is sent as educationId.
				param.put("fromAccountType","doctor");
				param.put("fromAccountNo", doctorAccountNo) ;
				param.put("educationId",selectedDelPeId) ;

				String result = WebRequestUtils.getInstance(context).synPost("https://m.health-portal.example/gateway/delPatientEducation.action", param);

				Log.e("请求返回",result);

				// 返回成功
				Message msg = handler.obtainMessage(22);
				msg.getData().putString("resultJsonStr",result);
				handler.sendMessage(msg);
			}catch(Exception e){
				e.printStackTrace();
				// 返回失败
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg","网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}

	}

	/**
	 * Draws one row per Article. It reads from the list it was given, which is articleList itself.
	 */
	private class RewardAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(context);

		private List<Article> mList;

		RewardAdapter(List<Article> articleList) {
			this.mList = articleList;
		}

		@Override
		public int getViewTypeCount() {
			// menu type count
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getCount() {
			if (mList != null)
				return mList.size();
			return 0;
		}

		@Override
		public Article getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused, but its child views are looked up again on each call.
			Article articleVO = mList.get(position);

			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_doctor_article, null) ;
			}

			if (convertView != null && articleVO != null) {

				TextView titleTV = convertView.findViewById(R.id.tv_title);
				TextView contentTV = convertView.findViewById(R.id.tv_content) ;
				titleTV.setText(articleVO.getTitle()!= null ? articleVO.getTitle():"");
				// The summary is preferred and the body is used when it is blank. Line breaks are
				// removed and the text is cut at 22 characters: a 30-character summary shows its
				// first 22 characters followed by "...".
				String content =  articleVO.getSummary() ;
				if(UtilString.isBlank(content)){
					content = articleVO.getContent() ;
				}
				if(content == null){
					content = "" ;
				}
				content = content.replaceAll("\r|\n", "");
				if(content.length() > 22){
					content = content.substring(0,22) + "..." ;
				}
				contentTV.setText(content) ;
				String type = articleVO.getContentType();
				// Link articles show a fixed label instead of their text.
				if(!UtilString.isBlank(type) && type.equals("url")){
					contentTV.setText("分享链接") ;
				}
			}
			return convertView;
		}

	}

	/**
	 * 历史
	 */
	private class HistoryEducationAdapter extends BaseAdapter implements View.OnClickListener {

		/**
		 * Draws one row per sent notice and handles each row's resend and delete taps itself.
		 */
		private LayoutInflater inflater = LayoutInflater.from(context);

		private List<PatientEducation> mList;
		/**
		 * The activity's MyHandler; delete taps send message 21 through it.
		 */
		private Handler handler ;
		private ImageDownLoader mImageDownLoader;

		HistoryEducationAdapter(List<PatientEducation> articleList,Handler handler) {
			this.mList = articleList;
			this.handler = handler ;
			this.mImageDownLoader = new ImageDownLoader(context) ;
		}

		@Override
		public int getViewTypeCount() {
			// menu type count
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public int getCount() {
			if (mList != null)
				return mList.size();
			return 0;
		}

		@Override
		public PatientEducation getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Held as a field and reassigned at the start of each getView, so every row's code below
		 * uses that row's own holder.
		 */
		private ViewHolder viewHolder ;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if(convertView == null){
				convertView = inflater.inflate(R.layout.adapter_patient_education_history, null) ;
			}

			// The holder is cached in the row's tag, so child views are looked up only when a row
			// is first inflated.
			viewHolder = (ViewHolder) convertView.getTag();
			if(viewHolder == null){
				viewHolder = new ViewHolder() ;
				viewHolder.usertypeTV = convertView.findViewById(R.id.tv_usertype) ;
				viewHolder.dateTV = convertView.findViewById(R.id.tv_date) ;
				viewHolder.objectNameTV = convertView.findViewById(R.id.tv_object_name) ;
				viewHolder.noticeTV = convertView.findViewById(R.id.tv_notice_content) ;
				viewHolder.resendTV = convertView.findViewById(R.id.tv_resend) ;
				viewHolder.delTV = convertView.findViewById(R.id.tv_del_pe) ;
				viewHolder.successTV = convertView.findViewById(R.id.tv_success) ;
				viewHolder.failureTV = convertView.findViewById(R.id.tv_failure) ;

				viewHolder.picRL = convertView.findViewById(R.id.rl_upload_pic) ;
				viewHolder.picIV = convertView.findViewById(R.id.iv_icon) ;

				convertView.setTag(viewHolder);
			}

			PatientEducation pe = mList.get(position);
			if (pe != null) {

				try {
					// Builds the recipient label from userType: "all" gives a fixed text, while
					// "group" and "patient" show the first entry's name plus "等". For example,
					// groups [{groupName: A}, …] becomes "指定分组（A等）".
					if (!UtilString.isBlank(pe.getUserJson())) {
						JSONObject userJsonObj = new JSONObject(pe.getUserJson());
						String userType = userJsonObj.getString("userType");
						String userJson = "";
						if (userType.equals("all")) {
							userJson = "所有患者";
						} else if (userType.equals("group")) {
							userJson = "指定分组（";
							JSONArray groups = userJsonObj.getJSONArray("groups");
							JSONObject user = groups.getJSONObject(0);
							userJson += user.getString("groupName") + "等";
							userJson += "）";
						} else if (userType.equals("patient")) {
							userJson = "指定患者（";
							JSONArray patients = userJsonObj.getJSONArray("patients");
							JSONObject user = patients.getJSONObject(0);
							userJson += user.getString("patientName") + "等";
							userJson += "）";
						}

						viewHolder.usertypeTV.setText(userJson);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				viewHolder.noticeTV.setText(pe.getRemind());
				viewHolder.dateTV.setText(pe.getSendDateDisplay() != null ? pe.getSendDateDisplay() : "");

				if(viewHolder.picRL != null){

					// The row shows a picture only when the notice has one. Tapping it opens the
					// preview with the stored path, not the parsed URL.
					if(UtilString.isNotBlank(pe.getPic())){
						viewHolder.picRL.setVisibility(View.VISIBLE);
						showPic(mImageDownLoader, viewHolder.picIV, pe.getPic());

						final String picPath = pe.getPic();
						viewHolder.picRL.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								Intent intent = new Intent(context, PicturePreviewActivity.class);
								intent.putExtra("url", picPath);
								intent.putExtra("isDemo", "N");
								context.startActivity(intent);

							}
						});

					}else{
						viewHolder.picRL.setVisibility(View.GONE);
					}
				}

				// Status 1 is shown as sending and hides delete; any other status shows delete.
				if(pe.getStatus() == 1){
					viewHolder.resendTV.setText("发送中") ;
					viewHolder.delTV.setVisibility(View.GONE) ;
				}else{
					viewHolder.delTV.setVisibility(View.VISIBLE) ;
				}

				// The notice is attached as each button's tag so the shared onClick knows which
				// row was tapped.
				viewHolder.resendTV.setTag(pe) ;
				viewHolder.resendTV.setOnClickListener(this);

				viewHolder.delTV.setTag(pe);
				viewHolder.delTV.setOnClickListener(this);

			}

			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Taps on views whose tag is not a PatientEducation are ignored.
			Object tag = v.getTag() ;
			if(tag != null && tag instanceof PatientEducation){
				PatientEducation pe = (PatientEducation) tag ;
				if(v.getId() == R.id.tv_resend){// 重新发送
					try{
						// Resend opens the editor only for status 2, passing the whole notice,
						// under request code 12 so the history reloads afterwards.
						if(pe.getStatus() == 2) {
							Intent intent = new Intent();
							intent.setClass(PatientEducationActivity.this, PatientEducationNewActivity.class);
							intent.putExtra("patientEducation", pe);
							intent.putExtra("objectType", pe.getObjectType());
							intent.putExtra("patientAccountNo", patientAccountNo);
							startActivityForResult(intent,12);
						}

					}catch (Exception e){
						e.printStackTrace();
					}
				}else if(v.getId() == R.id.tv_del_pe){
					// Delete goes through the handler to confirmDel, which asks for confirmation
					// before any request.
					Message msg = handler.obtainMessage(21);
					msg.getData().putString("deletePeId",pe.getPeId()+"");
					handler.sendMessage(msg);
				}
			}
		}

		/**
		 * Caches a row's child views. Only the fields assigned in getView are ever filled in.
		 */
		public class ViewHolder {
			TextView usertypeTV = null;
			TextView objectNameTV = null;
			TextView dateTV = null;
			TextView noticeTV = null;
			TextView remindTV = null;
			TextView articleTV = null;

			TextView resendTV = null;
			RelativeLayout articleRL = null;
			TextView delTV = null;

			TextView successTV = null;
			TextView failureTV = null;

			RelativeLayout picRL = null;
			ImageView picIV = null;

		}

	}

}
