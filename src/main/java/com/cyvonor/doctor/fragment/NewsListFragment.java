/*
 * Shows a pull-to-refresh, paged list of articles filtered by a catalog that the user picks in a
 * horizontal strip, and also handles the like, favorite, share and detail actions for case shares.
 * The catalog fetch runs on a background thread and posts message 6 to MyHandler, which parses the
 * reply and caches it per account. On failure it posts message 69, which replays the cached
 * catalogs instead. Article pages are requested asynchronously. onSuccess forwards the body as
 * message 1, so parsing into detailList runs on the handler's thread. Paging state (myPageNumber,
 * refreshMode, totalPages) and the last chosen item ids are shared fields that the listeners, the
 * background threads and the handler callbacks all read and write.
 */
package com.cyvonor.doctor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.ArticleCatalogFilterActivity;
import com.cyvonor.doctor.activity.ArticleDetailActivity;
import com.cyvonor.doctor.activity.CaseShareActivity;
import com.cyvonor.doctor.activity.CaseShareDetailActivity;
import com.cyvonor.doctor.activity.CustomShareBoard;
import com.cyvonor.doctor.activity.DiseaseManualActivity;
import com.cyvonor.doctor.activity.DoctorJoinedGroupsActivity;
import com.cyvonor.doctor.activity.MedArticleSearchActivity;
import com.cyvonor.doctor.activity.MedGuiodeActivity;
import com.cyvonor.doctor.activity.MedLiteratureActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.doctor.adapter.CaseShareAdapter;
import com.cyvonor.doctor.adapter.DiscoverFragmentWithoutBgAdapter;
import com.cyvonor.doctor.adapter.HorizontalListAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Article;
import com.cyvonor.model.ArticleRead;
import com.cyvonor.model.CaseShare;
import com.cyvonor.model.DiscoverFragmentItemBean;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.ViewVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.HorizontalListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the replies to loadArticles through onSuccess and onFailure, which are keyed by request
 * URL.
 */
public class NewsListFragment extends Fragment implements WebRequestUtils.CallBack<String> {
	@ViewInject(id = R.id.lv_newslist)
	private PullToRefreshListView listView;

	/**
	 * Catalog strip backed by newsCatalogList through hAdapter. Tapping an item switches the
	 * catalog and reloads page 1.
	 */
	@ViewInject(id = R.id.h_listview)
	private HorizontalListView groupLV;

	/**
	 * Made visible when a load starts. MyHandler hides it again on every message it handles,
	 * whatever the message code.
	 */
	@ViewInject(id = R.id.tv_loading)
	private TextView loadingTV;

	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout menuLL;

	/**
	 * The click attribute routes taps on this view to click(View), which switches on the view id.
	 */
	@ViewInject(id=R.id.rl_dept_select,click="click")
	private RelativeLayout deptSelectRL;

	@ViewInject(id=R.id.rl_catalog_filter,click="click")
	private RelativeLayout catalogFilterRL;

	@ViewInject(id=R.id.rl_case,click="click")
	private RelativeLayout caseRL;

	@ViewInject(id=R.id.rl_disease_manual,click="click")
	private RelativeLayout manualRL;

	@ViewInject(id=R.id.rl_med_guide,click="click")
	private RelativeLayout medRL;

	@ViewInject(id=R.id.rl_literature,click="click")
	private RelativeLayout literatureRL;

	@ViewInject(id=R.id.search_ll,click="click")
	private RelativeLayout searchLL;

	@ViewInject(id=R.id.iv_new_case)
	private ImageView newCaseIV;

	private GridView centerGridView;

	@ViewInject(id=R.id.iv_filter)
	private ImageView filterIV;

	private CaseShareAdapter csAdapter;
	/**
	 * Cases parsed by showCaseList. The like, favorite and share methods search it linearly for
	 * the case whose id matches a string id.
	 */
	private List<CaseShare> caseList=new ArrayList<CaseShare>();

	private DiscoverFragmentWithoutBgAdapter centerAdapter;
	private List<DiscoverFragmentItemBean> centerList=new ArrayList<DiscoverFragmentItemBean>();

	private List<TextView> menuTextList;
	private List<View> radioLineList;
	private List<RelativeLayout> radioList;

	protected Activity mainActivity;
	private List<Article> detailList = new ArrayList<Article>();

	private TextWatcher watcher;

	/**
	 * Taken from the totalPages field of each successful article or case reply. Pull-up compares
	 * the next page number against it.
	 */
	private int totalPages=0;
	/**
	 * One-based page to request. Pull-down and catalog changes reset it to 1, pull-up adds 1, and
	 * onFailure takes the 1 back for a failed pull-up.
	 */
	private int myPageNumber = 1;
	private boolean isLoading;
	/**
	 * 1 makes showListView and showCaseList clear their list before adding a page. 2 appends the
	 * page to what is already shown.
	 */
	private int refreshMode = 1;
	/**
	 * Kept across onCreateView calls, so the layout is inflated and wired only the first time.
	 */
	private View viewRoot = null;
	private int currentPage=0;

	private int pageSize;
	private int pageNumber;
	private int totalCount;
	private int mStart;
	private int mEnd;

	private boolean mFirstIn=true;

	private ArticleAdapter mAdapter;
	private DialogLoading loadingDialog;

	private String caseShareRewardTips = "";
	/**
	 * Sent as the keywords parameter only when it is not blank.
	 */
	private String keywords = "";
	private Bitmap defaultBitmap;
	private FinalDb finalDb;
	private SharedPreferences sharedata;
	private String accountNo;

	/**
	 * Empty here, so item clicks open the news web view. The same value is passed once into the
	 * adapter, which picks the list layout from it.
	 */
	private String articleType="";

	private String shareTitle;
	/**
	 * Set on the main thread when an item is chosen and read later by background threads. The
	 * field must therefore be assigned before the thread is started.
	 */
	private Long articleId=null;
	/**
	 * Target case for the like, favorite and group-share threads and for the after* callbacks that
	 * update caseList when the reply arrives.
	 */
	private Long caseId=null;

	private String browserType;//浏览痕迹分类type
	private String browserId;//浏览痕迹网页记录的对象id
	private String browserTitle;//浏览痕迹网页记录的对象名称

	/**
	 * Group picked in DoctorJoinedGroupsActivity (request code 32) and sent by shareToGroupThread
	 * together with caseId.
	 */
	private String groupNo;
	private String groupName;

	/**
	 * Text views whose size follows the per-account big-font preference in displayBigFont.
	 */
	protected List<ViewVO> viewVOList=new ArrayList<ViewVO>();

	private HorizontalListAdapter hAdapter;
	/**
	 * Catalog options for the strip. A catalog tap clears every selected flag and sets "Y" on one,
	 * and parseNewsCatalogs marks only the first entry.
	 */
	private List<OptionVO> newsCatalogList = new ArrayList<OptionVO>();
	/**
	 * Sent as catalogId, with null sent as an empty string. While it is blank, parseNewsCatalogs
	 * adopts the first catalog and starts a load.
	 */
	private String newsCatalogId;
	private String newsCatalogName;

	private String busiId;
	private String busiType;
	private String busiTitle;
	private String busiSummary;
	private String busiPic;

	/**
	 * Sent as the recommend parameter, with null sent as an empty string. A catalog tap sets it to
	 * null for the catalog whose value is "1" and to 1 for any other catalog.
	 */
	private Integer recommend = null;

	/**
	 * Clears the list first, so the repeated calls from onCreateView do not stack duplicate
	 * entries. Each of the four titles gets 16 when big fonts are on and 13 otherwise.
	 */
	private void initBigFontViews(){
		viewVOList.clear();
		genViewVO(R.id.tv_title, 16, 13);
		genViewVO(R.id.tv_title2, 16, 13);
		genViewVO(R.id.tv_title3, 16, 13);
		genViewVO(R.id.tv_title4, 16, 13);
	}

	protected void genViewVO(int viewId,float bigFontSize,float fontSize){
		ViewVO vo=new ViewVO();
		vo.setViewId(viewId);
		vo.setBigFontSize(bigFontSize);
		vo.setFontSize(fontSize);
		viewVOList.add(vo);
	}

	/**
	 * Reads the int preference "show_big_font_" plus the account. A value of 1 applies the big
	 * sizes. Otherwise the normal sizes are applied only when refreshFont is false. onCreateView
	 * passes true, so with big fonts off the layout's own sizes stay in place.
	 */
	protected void displayBigFont(boolean refreshFont){
		int showBigFontInt=0;
		if(sharedata!=null){
			showBigFontInt= sharedata.getInt("show_big_font_"+accountNo, 0);
		}
		if(showBigFontInt==1){
			for (ViewVO vo : viewVOList) {
				showTextViewBigFont(vo.getViewId(), vo.getBigFontSize());
			}
		}else{
			if(!refreshFont){
				for (ViewVO vo : viewVOList) {
					showTextViewBigFont(vo.getViewId(), vo.getFontSize());
				}
			}
		}
	}

	/**
	 * Looks the id up under viewRoot and sets its size in points (COMPLEX_UNIT_PT), not in sp. An
	 * id absent from the inflated layout yields null here.
	 */
	protected void showTextViewBigFont(int viewIdInt,float bigFontSize){
		TextView tv=viewRoot.findViewById(viewIdInt);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, bigFontSize);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// A reused viewRoot may still be attached to its previous container. Removing all of that
		// container's children detaches it, so it can be returned and attached again.
		if (viewRoot != null && viewRoot.getParent() != null) {
			ViewGroup vg = (ViewGroup) viewRoot.getParent();
			vg.removeAllViews();
		}
		// One-time setup: view injection, handler, database, preferences, the adapters with their
		// listeners, and the first catalog fetch.
		if (viewRoot == null) {
			this.viewRoot = inflater.inflate(R.layout.news_list_fragment, container,false);
			// Must come before any use of the injected fields or the click(View) routing.
			FinalActivity.initInjectedView(this, viewRoot);
			try {
				articleType="";
				// Created here on the main thread. The default Handler constructor binds to the
				// creating thread's Looper, so every message from the worker threads is handled on
				// the main thread.
				handler = new MyHandler(this);
				defaultBitmap= BitmapFactory.decodeResource(MyApplication.getContext().getResources(), R.drawable.icon_default_pic);
				// Local database holding ArticleRead rows, which saveArticleRead writes and
				// existArticleRead queries to grey out titles that were already opened.
				finalDb = FinalDb.create(MyApplication.getInstance(),"ananjiayouhaoyi.db", true,4, new FinalDbUpdateListener());
				sharedata = MyApplication.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
				// Empty when no login name is stored. saveArticleRead and existArticleRead then
				// return early, so no title is ever shown as read.
				accountNo=sharedata.getString("loginname", "");
				try{
					// mainActivity is assigned in onAttach, which runs before onCreateView.
					loadingDialog=new DialogLoading(mainActivity);
				}catch(Exception e){

				}

				// 初始化适配器
				mAdapter = new ArticleAdapter(mainActivity,detailList, articleType);
				// The adapter holds the detailList reference itself, so later adds and clears show
				// up after notifyDataSetChanged.
				listView.setAdapter(mAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						try{
							Intent intent = new Intent();
							// Pull-to-refresh adds a header row at position 0, so data rows start
							// at position 1. For example, the first article arrives as position 1
							// and reads index 0.
							Article article=detailList.get(position-1);
							articleId=article.getArticleId();
							shareTitle=article.getTitle();

							// Stored before the notifyDataSetChanged below, so the re-bound row
							// already finds the read record and turns grey.
							saveArticleRead(article.getArticleId());

							String targetUrl = article.getPageUrl();
							// With no page URL, the address falls back to a fixed path followed by
							// the article id.
							if(TextUtils.isEmpty(targetUrl)){
								targetUrl = "https://m.medapp.example/cms/"+article.getArticleId();
							}
							Log.e("cms==", targetUrl);
							intent.putExtra("articleType", articleType);
							intent.putExtra("articleId", articleId+"");
							intent.putExtra("pageUrl", targetUrl);

							browserId=articleId+"";//浏览痕迹网页记录的对象id
							browserTitle=shareTitle;//浏览痕迹网页记录的对象名称
							// A blank articleType opens the news web view with sharing. Any other
							// value opens the literature detail screen without sharing.
							// browserType follows the same choice.
							if(UtilString.isBlank(articleType)){
								browserType="healthNews";
								intent.putExtra("title", "医学资讯");
								intent.setClass(mainActivity, WebViewActivity.class);
								intent.putExtra("needShare", true);
							}else{
								browserType="MedLiterature";
								intent.putExtra("title", "医学文献");
								intent.setClass(mainActivity, ArticleDetailActivity.class);
								intent.putExtra("needShare", false);
							}
							startActivity(intent);
							// The thread reads browserType, browserId and browserTitle, which are
							// assigned just above, before the thread is started.
							new saveBrowseRecordsThread().start();

							mAdapter.notifyDataSetChanged();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});

				// BOTH enables pull-down, which reloads page 1, and pull-up, which requests the
				// next page.
				listView.setMode(PullToRefreshBase.Mode.BOTH);
				listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(PullToRefreshBase refreshView) {
						// Page 1 in replace mode, so showListView clears detailList before adding
						// the fresh page.
						myPageNumber=1;
						isLoading = true;
						refreshMode = 1;
						loadArticles();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						Log.e("上拉加载", "上拉加载");
						// Incremented before the bound check. For example, with totalPages 3 and
						// page 3 shown, the page becomes 4 > 3, so no request is sent. Message 4
						// then ends the pull indicator after one second.
						myPageNumber = myPageNumber + 1;
						refreshMode = 2;
						if(myPageNumber <= totalPages){
							isLoading = true;
							loadArticles();
						}else{
							Log.e("总大小", ""+detailList.size());
							listView.postDelayed(new Runnable(){
								public void run() {
									handlerSendEmptyMsg(4);
								}
							}, 1000);
						}
					}
				});


				hAdapter = new HorizontalListAdapter(mainActivity, newsCatalogList);
				groupLV.setAdapter(hAdapter);
				groupLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The strip shows newsCatalogList directly, so the position indexes it one
						// to one. The null check skips empty slots.
						OptionVO vo = newsCatalogList.get(position);
						if(vo==null){
							return;
						}
						newsCatalogId = vo.getVal();
						newsCatalogName = vo.getName();

						// All options are cleared before the tapped one is marked, so exactly one
						// is highlighted after the tap.
						for (OptionVO optionVO : newsCatalogList) {
							optionVO.setSelected("");
						}
						vo.setSelected("Y");
						hAdapter.notifyDataSetChanged();
						// getSelected() was just set to "Y", so the branch depends only on the
						// value. Value "1" sends recommend empty, and any other value sends 1.
						if(vo.getSelected().equals("Y")&&vo.getVal().equals("1")){
							recommend = null;
						}else{
							recommend = 1;
						}
						if(loadingTV!=null){
							loadingTV.setVisibility(View.VISIBLE);
						}
						// A new catalog starts again at page 1 and replaces the list.
						myPageNumber=1;
						refreshMode=1;
						loadArticles();
					}
				});

			}catch (Exception e){
				e.printStackTrace();
				Log.e("==initFragmentView==","出错啦");
			}

			// Second attempt, for the case where the dialog could not be created inside the block
			// above.
			try{
				if(loadingDialog==null){
					loadingDialog=new DialogLoading(mainActivity);
				}
			}catch(Exception e){

			}
			listView.setVisibility(View.VISIBLE);
			// Once the catalogs arrive and no catalog has been chosen yet, parseNewsCatalogs
			// selects the first one and calls loadArticles.
			initDoctorNewsCatalog();
		}
		// Runs on every onCreateView, including when a cached viewRoot is returned.
		initBigFontViews();
		displayBigFont(true);
		return viewRoot;
	}

	@Override
	public void onResume() {
		// Loads only while the list is empty. Returning from an opened article therefore keeps the
		// current list and scroll position instead of reloading.
		if(detailList!=null&&detailList.size()>0){

		}else{
			if(loadingTV!=null){
				loadingTV.setVisibility(View.VISIBLE);
			}
			loadArticles();
		}
		super.onResume();
	}

	/**
	 * Empty body: this fragment writes nothing into outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Reached through the click attribute on the injected views. Only the catalog filter uses a
	 * request code (1), which onActivityResult handles. An id with no case does nothing.
	 */
	public void click(View v){
		Intent intent=new Intent();
		switch(v.getId()){
			case R.id.rl_dept_select:
				intent.setClass(mainActivity, ArticleCatalogFilterActivity.class);
				intent.putExtra("catalogType", "newsCatalog");
				startActivityForResult(intent, 1);
				break;
			case R.id.rl_case:
				intent.setClass(mainActivity, CaseShareActivity.class);
				startActivity(intent);
				break;
			case R.id.rl_disease_manual:
				intent.setClass(mainActivity, DiseaseManualActivity.class);
				startActivity(intent);
				break;
			case R.id.rl_med_guide:
				intent.setClass(mainActivity, MedGuiodeActivity.class);
				startActivity(intent);
				break;
			case R.id.rl_literature:
				intent.setClass(mainActivity, MedLiteratureActivity.class);
				startActivity(intent);
				break;
			case R.id.search_ll:
				intent.setClass(mainActivity, MedArticleSearchActivity.class);
				intent.putExtra("articleType","manual");
				startActivity(intent);
				break;
		}
	}

	/**
	 * Acts on request codes 1, 31 and 32. Code 30, used for case detail, has no case here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored.
		if (resultCode==Activity.RESULT_OK) {
			switch (requestCode) {
				// Clearing the catalog id lets the refetched catalogs pick their first entry
				// again. The list is emptied and page 1 is requested at once, and
				// parseNewsCatalogs requests again when the catalogs arrive.
				case 1:
					newsCatalogId="";
					newsCatalogName="";
					initDoctorNewsCatalog();

					myPageNumber=1;
					detailList.clear();
					mAdapter.notifyDataSetChanged();
					loadArticles();

					break;
				// Only the "chatGroup" way goes on to the group picker, with request code 32. Any
				// other way ends here.
				case 31://分享病例到群
					String shareWay=data.getStringExtra("shareWay");
					if(UtilString.isBlank(shareWay)){
						return;
					}
					if(shareWay.equals("chatGroup")){
						Intent intent=new Intent();
						intent.setClass(mainActivity, DoctorJoinedGroupsActivity.class);
						startActivityForResult(intent, 32);
					}
					break;
				// Uses the groupNo returned by the picker and the caseId stored earlier by
				// shareToFriend.
				case 32://分享病例到群
					groupNo=data.getStringExtra("groupNo");
					if(UtilString.isBlank(groupNo)){
						return;
					}
					groupName=data.getStringExtra("groupName");
					new shareToGroupThread().start();
					break;
			}
		}
	}


	// ------------------------------------------------------------------------------------------
	private void saveArticleRead(Long articleId){
		if(TextUtils.isEmpty(accountNo))
			return;
		if(articleId==null)
			return;

		String where="accountNo='"+accountNo.replace("'", "''")+"' and articleId="+articleId;
		finalDb.deleteByWhere(ArticleRead.class, where);

		ArticleRead ar=new ArticleRead();
		ar.setAccountNo(accountNo);
		ar.setArticleId(articleId);

		finalDb.save(ar);
	}

	/**
	 * Called from getView for every bound row, so each scroll step runs one query per visible
	 * article. Returns false with no account or no id.
	 */
	private boolean existArticleRead(Long articleId){
		if(TextUtils.isEmpty(accountNo))
			return false;
		if(articleId==null)
			return false;

		String where="accountNo='"+accountNo.replace("'", "''")+"' and articleId="+articleId;
		List<ArticleRead> list=finalDb.findAllByWhere(ArticleRead.class,where, " articleId desc");

		if(list!=null&&list.size()>0){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * Creates the dialog lazily. Any failure while creating or showing it is swallowed.
	 */
	public void showLoadingDialog(String msg){
		try{
			if(loadingDialog==null){
				loadingDialog=new DialogLoading(mainActivity);
			}
			if(loadingDialog!=null){
				loadingDialog.show(msg);
			}
		}catch(Exception e){

		}
	}

	public void hideLoadingDialog(){
		if(loadingDialog!=null)loadingDialog.dismiss();
	}

	/**
	 * Exceptions are swallowed, for example when the activity or its window is gone.
	 */
	private void hideSoftKeyboard() {
		try{
			InputMethodManager inputManager = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(mainActivity.getWindow().getDecorView().getWindowToken(),0);
		}catch(Exception e){

		}
	}

	/**
	 * Builds the POST parameters from the current paging and filter fields and posts
	 * asynchronously. The reply arrives in onSuccess or onFailure. For example, page 2 of catalog
	 * "7" with recommend 1 sends pageNumber "2", catalogId "7" and recommend "1".
	 */
	private void loadArticles() {
		try {
			Map<String,String> params = new HashMap<String,String>();
			params.put("fromAccountType", "doctor");
			params.put("fromAccountNo",accountNo);
			params.put("pageNumber",myPageNumber+"");
			params.put("pageSize",pageSize+"");
			params.put("articleType",articleType+"");
			if(!UtilString.isBlank(keywords)){
				params.put("keywords",keywords);
			}

			params.put("catalogId", newsCatalogId==null?"":newsCatalogId);
			params.put("recommend", recommend==null?"":(""+recommend));

			WebRequestUtils.getInstance(mainActivity)
					.asynPost("https://m.medapp.example/gateway/loadArticleListV2.action", params, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the handler if needed, then posts a message that carries only its what code.
	 */
	private void handlerSendEmptyMsg(int msgInt){
		if(handler==null){
			handler = createMyHandler();
		}
		handler.sendEmptyMessage(msgInt);
	}

	private MyHandler handler;
	private MyHandler createMyHandler(){
		if(handler==null){
			handler = new MyHandler(this);
		}
		return handler;
	}

	private void hideLoadingView() {
		if(loadingTV!=null)
			loadingTV.setVisibility(View.GONE);
	}

	private void showToast(String text) {
		Toast.makeText(getActivity(), text,Toast.LENGTH_SHORT).show();
	}

	/**
	 * Used both for the network reply (message 6) and for the cached copy (message 69). errorCode
	 * and errorMsg must both be present. With "ACK", the strip is rebuilt with the first entry
	 * highlighted and the raw JSON is cached per account.
	 */
	private void parseNewsCatalogs(String resultJsonStr) {
		String errorCode = "";
		String errorMsg = "";
		try {
			Log.e("诊疗手册分类===", resultJsonStr);
			JSONObject jsonObj = new JSONObject(resultJsonStr);
			errorCode = jsonObj.getString("errorCode");
			errorMsg = jsonObj.getString("errorMsg");

			if (!Util.isEmpty(errorCode)) {
				if (errorCode.equals("ACK")) {
					newsCatalogList.clear();

					JSONArray list = jsonObj.getJSONArray("catalogs");
					if (list != null && list.length() > 0) {
						for (int i = 0; i < list.length(); i++) {
							JSONObject obj = list.getJSONObject(i);
							OptionVO vo = new OptionVO(obj.getString("catalogName"),"",obj.getString("catalogId"), "","");
							if (i == 0) {
								vo.setSelected("Y");
							} else {
								vo.setSelected("");
							}
							newsCatalogList.add(vo);
						}
					}
					hAdapter.notifyDataSetChanged();

					//默认显示第一个分类
					if(newsCatalogList!=null&&newsCatalogList.size()>0){
						// Only when nothing is chosen yet: the first catalog becomes the filter,
						// and that triggers the first filtered load.
						if(UtilString.isBlank(newsCatalogId)){
							newsCatalogId = newsCatalogList.get(0).getVal();
							newsCatalogName = newsCatalogList.get(0).getName();
							loadArticles();
						}
					}

					saveDeptInfo(resultJsonStr);
					return;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg="获取诊疗手册分类失败";
		}
		// Reached for a non-ACK code, an empty code or a JSON error. A missing key throws, and a
		// fixed message then replaces errorMsg before message 99 shows it as a toast.
		handlerSendMsg(99, "errorMsg", errorMsg);
	}

	/**
	 * Stores the raw catalog reply under a per-account key, so showLocalNewsCatalog can replay it
	 * when a later fetch fails. commit writes synchronously.
	 */
	private void saveDeptInfo(String resultJsonStr) {
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putString("doctor_subscribe_news_catalog_"+accountNo, resultJsonStr);
		editor.commit();
	}

	/**
	 * The POST is synchronous, so it runs off the main thread. A non-empty reply goes to message
	 * 6. An empty reply, null or an exception goes to 69, which falls back to the cached catalogs.
	 */
	private class getDoctorSubscribeNewsCatalogThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String,String> params = new HashMap<String,String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.medapp.example/gateway/getDoctorNewsCatalogs.action", params);
				if (resultJsonStr!=null&&resultJsonStr.length() > 0) {
					// Uses the handler field directly, so the handler must already exist, as
					// onCreateView ensures.
					Message msg=handler.obtainMessage(6);
					Bundle bundle= msg.getData();
					bundle.putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg) ;
				}else{
					handler.sendEmptyMessage(69);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(69);
			}
			super.run();
		}
	}

	/**
	 * Sends nothing when articleId is null. A null browserId is sent as an empty objectId.
	 */
	private void saveBrowseRecords(){
		try {
			if(articleId==null){
				return;
			}
			Map<String,String> params = new HashMap<String,String>();
			params.put("fromAccountType", "doctor");
			params.put("fromAccountNo", accountNo);
			params.put("objectType", browserType);
			params.put("objectId", browserId!=null?(""+browserId):"");
			params.put("title", browserTitle);
			WebRequestUtils.getInstance(mainActivity.getApplicationContext()).synPost("https://m.medapp.example/gateway/saveBrowseRecords.action",params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps saveBrowseRecords because synPost blocks. Errors are only printed, so a failed record
	 * is not retried.
	 */
	private class saveBrowseRecordsThread extends Thread{
		@Override
		public void run() {
			try {
				saveBrowseRecords();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Holds the fragment weakly, so queued messages do not keep a destroyed fragment alive. Each
	 * message first dismisses the dialog and hides the loading text, then dispatches on what. Code
	 * 2 does nothing more than that.
	 */
	static class MyHandler extends Handler {
		WeakReference<NewsListFragment> mActivity;

		MyHandler(NewsListFragment activity) {
			mActivity = new WeakReference<NewsListFragment>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			NewsListFragment theActivity = mActivity.get();
			// Null once the fragment has been collected. Messages still queued at that point are
			// dropped.
			if(theActivity==null){
				return;
			}
			theActivity.hideLoading();
			theActivity.hideLoadingView();
			switch (msg.what) {
				case 1:
					theActivity.showListView(msg.getData().getString("articleListStr"));
					break;
				case 2:

					break;
				case 4:
					theActivity.closeLoading();
					break;
				case 5:
					String resultJsonStr=msg.getData().getString("resultJsonStr");
					theActivity.showCaseList(resultJsonStr);
					break;
				case 6:
					resultJsonStr=msg.getData().getString("resultJsonStr");
					theActivity.parseNewsCatalogs(resultJsonStr);
					break;
				case 21://handler 点击点赞
					String caseId=msg.getData().getString("caseId");
					theActivity.addLikeNum(caseId);
					break;
				case 22://handler 收藏病例
					caseId=msg.getData().getString("caseId");
					theActivity.addFavorite(caseId);
					break;
				case 23://分享病例给医生
					caseId=msg.getData().getString("caseId");
					theActivity.shareToFriend(caseId);
					break;
				case 24:
					caseId=msg.getData().getString("caseId");
					theActivity.gotoCaseShareDetail(caseId);
					break;
				case 31://点赞
					String resultJson=msg.getData().getString("resultJsonStr");
					theActivity.afterLike(resultJson);
					break;
				case 32://handler 收藏病例
					resultJson=msg.getData().getString("resultJsonStr");
					theActivity.afterAddFavorite(resultJson);
					break;
				case 33://handler 删除病例收藏
					resultJson=msg.getData().getString("resultJsonStr");
					theActivity.afterDelFavorite(resultJson);
					break;
				case 34://handler 取消点赞
					resultJson=msg.getData().getString("resultJsonStr");
					theActivity.afterUnLike(resultJson);
					break;
				case 35:
					resultJson=msg.getData().getString("resultJsonStr");
					theActivity.afterShareToGroup(resultJson);
					break;
				case 69:
					theActivity.showLocalNewsCatalog();
					break;
				case 99:
					theActivity.showToast(msg.getData().getString("errorMsg"));
					break;
			}
		}
	}

	/**
	 * Fetches a page of case shares with the same paging and keyword fields and posts the reply as
	 * message 5. A null reply posts 2, which only hides the loading indicators.
	 */
	private class GetCaseShareThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType","doctor");
				params.put("fromAccountNo",accountNo);
				params.put("pageNumber",myPageNumber + "");
				params.put("pageSize",pageSize+"");
				if(!UtilString.isBlank(keywords)){
					params.put("keywords",keywords);
				}
				String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.medapp.example/gateway/loadCaseShareList.action", params);
				if(resultJsonStr!=null){
					handlerSendMsg(5, "resultJsonStr", resultJsonStr);
					isLoading = false;
					return;
				}
				isLoading = false;
				handlerSendEmptyMsg(2);
				super.run();
			} catch (Exception e) {
				Log.e("GetArticleThread===", "出错了");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ends the pull-to-refresh indicator without touching the data. Used when no request is sent
	 * or when a request fails.
	 */
	private void closeLoading() {
		listView.onRefreshComplete();
	}

	/**
	 * Runs on the handler thread through message 1. On "ACK" it stores totalPages and decodes each
	 * entry with Gson. For example, in append mode with 10 rows shown, a 10-article page makes 20
	 * rows. A non-ACK or empty reply still notifies and ends the refresh.
	 */
	private void showListView(String resultJsonStr) {
		try {
			synchronized (detailList) {
				if (!TextUtils.isEmpty(resultJsonStr)) {
					JSONObject jsonObj = new JSONObject(resultJsonStr);
					String errorCode = jsonObj.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						totalPages = jsonObj.getInt("totalPages");
						JSONArray list = jsonObj.getJSONArray("articles");
						Gson gson = new Gson();
						if (refreshMode == 1) {
							detailList.clear();
						}
						for (int i = 0; i < list.length(); i++) {
							Article article = gson.fromJson(list.getString(i), Article.class);
							detailList.add(article);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
				listView.onRefreshComplete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦");
		}
	}

	/**
	 * Same flow as showListView but for cases. It also keeps the optional "tips" text and hides
	 * the article list.
	 */
	private void showCaseList(String resultJsonStr) {
		try {
			synchronized (caseList) {
				if (!TextUtils.isEmpty(resultJsonStr)) {
					JSONObject jsonObj = new JSONObject(resultJsonStr);
					String errorCode = jsonObj.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						totalPages = jsonObj.getInt("totalPages");
						if(jsonObj.has("tips")){
							caseShareRewardTips=jsonObj.getString("tips");
						}
						JSONArray list = jsonObj.getJSONArray("cases");
						if (refreshMode == 1) {
							caseList.clear();
						}
						for (int i = 0; i < list.length(); i++) {
							JSONObject obj=list.getJSONObject(i);
							CaseShare cs=JsonUtil.genCaseShare(obj);
							caseList.add(cs);
						}
					}
				}
				listView.setVisibility(View.GONE);
				csAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦");
		}
	}

	/**
	 * Wraps one string under the given key in the message's Bundle and posts it, creating the
	 * handler if needed.
	 */
	private void handlerSendMsg(int what,String key,String value){
		if(handler==null){
			handler = createMyHandler();
		}
		Message msg = handler.obtainMessage(what);
		Bundle bd=msg.getData();
		bd.putString(key, value);
		handler.sendMessage(msg);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the host activity, which is used as the Context for dialogs, intents and requests
		// throughout the fragment.
		this.mainActivity = activity;
	}

	@Override
	public void onSuccess(String url, String res) {
		try {
			if(TextUtils.equals(url, "https://m.medapp.example/gateway/loadArticleListV2.action")){
				handlerSendMsg(1, "articleListStr", res);
				isLoading = false;
			}
		}catch (Exception e){

		}
	}

	@Override
	public void onFailure(String url) {
		if(TextUtils.equals(url, "https://m.medapp.example/gateway/loadArticleListV2.action")){
			isLoading = false;
			if(refreshMode == 2 && myPageNumber > 1){
				myPageNumber -= 1;
			}
			handlerSendEmptyMsg(4);
		}
	}

	@Override
	public void onLoading(long current, long count) {

	}

	//-------------------------------------------------------------------------------------------

	private void hideLoading() {
		try{
			if(loadingDialog!=null)loadingDialog.dismiss();
		}catch(Exception e){

		}
	}

	/**
	 * 收藏或取消收藏病例
	 */
	private void addFavorite(String caseIdStr) {
		// Resets cs to null on each miss, so a case id that matches nothing leaves cs null and
		// nothing is sent. A favorited value of 1 sends a delete, and any other value sends an
		// add.
		try{
			CaseShare cs=null;
			for(int i=0;i<caseList.size();i++){
				cs=caseList.get(i);
				if(caseIdStr!=null&&caseIdStr.equals(""+cs.getCaseId())){
					break;
				}
				cs=null;
			}

			if(cs!=null){
				caseId=cs.getCaseId();
				if(cs.getFavorited()!=null&&cs.getFavorited()==1){
					new delFavoriteThread().start();
				}else{
					new addFavoriteThread().start();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Finds the case the same way as addFavorite. A followed value of 1 sends an unlike, and any
	 * other value sends a like. caseId records the target for the thread and for the reply
	 * handler.
	 */
	private void addLikeNum(String caseIdStr) {
		try{
			CaseShare cs=null;
			for(int i=0;i<caseList.size();i++){
				cs=caseList.get(i);
				if(caseIdStr!=null&&caseIdStr.equals(""+cs.getCaseId())){
					break;
				}
				cs=null;
			}

			if(cs!=null){
				caseId=cs.getCaseId();
				if(cs.getFollowed()!=null&&cs.getFollowed()==1){
					new unLikeThread().start();
				}else{
					new addLikeNumThread().start();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Fills the browse-record fields before starting the record thread, then opens the case detail
	 * with request code 30.
	 */
	private void gotoCaseShareDetail(String caseIdStr) {
		try{
			CaseShare cs=null;
			for(int i=0;i<caseList.size();i++){
				cs=caseList.get(i);
				if(caseIdStr!=null&&caseIdStr.equals(""+cs.getCaseId())){
					break;
				}
				cs=null;
			}

			if(cs!=null){
				caseId=cs.getCaseId();


				shareTitle=cs.getTitle();

				browserType="caseShare";
				browserId=""+cs.getCaseId();//浏览痕迹网页记录的对象id
				browserTitle=cs.getTitle();//浏览痕迹网页记录的对象名称
				new saveBrowseRecordsThread().start();

				Intent intent=new Intent();
				intent.putExtra("caseId", ""+cs.getCaseId());
				intent.setClass(mainActivity, CaseShareDetailActivity.class);
				startActivityForResult(intent, 30);

			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Picture cases share their content and their first picture URL. Other cases share the title,
	 * or the content when the title is blank. The share board returns with code 31 to
	 * onActivityResult.
	 */
	private void shareToFriend(String caseIdStr) {
		try{
			CaseShare cs=null;
			for(int i=0;i<caseList.size();i++){
				cs=caseList.get(i);
				if(caseIdStr!=null&&caseIdStr.equals(""+cs.getCaseId())){
					break;
				}
				cs=null;
			}

			if(cs!=null){
				caseId=cs.getCaseId();
				Intent intent=new Intent();
				intent.setClass(mainActivity, CustomShareBoard.class);
				intent.putExtra("inviteOption", 1);
				intent.putExtra("inviteDoctor", -3);
				if(cs.getCaseType().equals("pic")){
					intent.putExtra("title", "病例分享");
					intent.putExtra("content", cs.getContent());
					intent.putExtra("picUrl", cs.getPics().get(0));
				}else{
					intent.putExtra("title", "病例分享");
					String title=cs.getTitle();
					intent.putExtra("content", (UtilString.isBlank(title)?cs.getContent():title));
				}
				intent.putExtra("shareUrl", cs.getShareUrl());
				intent.putExtra("doctor", (cs.getDoctor()));
				intent.putExtra("shareType", "caseShare");
				intent.putExtra("groupNo", "");
				intent.putExtra("groupName", "");
				intent.putExtra("shareByGroup", true);
				startActivityForResult(intent,31);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * On "ACK", adds one like and sets followed to 1 on the matching case. The ids are compared
	 * with longValue because == on two Long objects compares references.
	 */
	private void afterLike(String resultJsonStr) {
		try {
			if (!TextUtils.isEmpty(resultJsonStr)) {
				JSONObject jsonObj = new JSONObject(resultJsonStr);
				String errorCode = jsonObj.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					CaseShare cs=null;
					for(int i=0;i<caseList.size();i++){
						cs=caseList.get(i);
						if(caseId!=null&&caseId.longValue()==cs.getCaseId().longValue()){
							cs.setLikeNum(cs.getLikeNum()+1);
							cs.setFollowed(1);
							break;
						}
						cs=null;
					}
					csAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==","出错啦");
		}
	}
	/**
	 * Mirror of afterLike: on "ACK", subtracts one like and sets followed back to 0 on the
	 * matching case.
	 */
	private void afterUnLike(String resultJsonStr) {
		try {
			if (!TextUtils.isEmpty(resultJsonStr)) {
				JSONObject jsonObj = new JSONObject(resultJsonStr);
				String errorCode = jsonObj.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					CaseShare cs=null;
					for(int i=0;i<caseList.size();i++){
						cs=caseList.get(i);
						if(caseId!=null&&caseId.longValue()==cs.getCaseId().longValue()){
							cs.setLikeNum(cs.getLikeNum()-1);
							cs.setFollowed(0);
							break;
						}
						cs=null;
					}
					csAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==","出错啦");
		}
	}

	/**
	 * On "ACK", sets favorited to 1 on the case held in caseId, which flips the next addFavorite
	 * tap into a delete.
	 */
	private void afterAddFavorite(String resultJsonStr) {
		try {
			if (!TextUtils.isEmpty(resultJsonStr)) {
				JSONObject jsonObj = new JSONObject(resultJsonStr);
				String errorCode = jsonObj.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					CaseShare cs=null;
					for(int i=0;i<caseList.size();i++){
						cs=caseList.get(i);
						if(caseId!=null&&caseId.longValue()==cs.getCaseId().longValue()){
							cs.setFavorited(1);
							break;
						}
						cs=null;
					}
					csAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==","出错啦");
		}
	}

	/**
	 * On "ACK", sets favorited to 0 on the case held in caseId, so the next addFavorite tap sends
	 * an add.
	 */
	private void afterDelFavorite(String resultJsonStr) {
		try {
			if (!TextUtils.isEmpty(resultJsonStr)) {
				JSONObject jsonObj = new JSONObject(resultJsonStr);
				String errorCode = jsonObj.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					CaseShare cs=null;
					for(int i=0;i<caseList.size();i++){
						cs=caseList.get(i);
						if(caseId!=null&&caseId.longValue()==cs.getCaseId().longValue()){
							cs.setFavorited(0);
							break;
						}
						cs=null;
					}
					csAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==","出错啦");
		}
	}

	/**
	 * Shows a toast only on "ACK". Other codes and parse errors are silent apart from the log.
	 */
	private void afterShareToGroup(String resultJsonStr) {
		try {
			if (!TextUtils.isEmpty(resultJsonStr)) {
				JSONObject jsonObj = new JSONObject(resultJsonStr);
				String errorCode = jsonObj.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					Toast.makeText(mainActivity, "分享成功", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==","出错啦");
		}
	}

	/**
	 * Reads caseId when the thread runs and posts the reply as message 32. Any exception posts 99
	 * with a network-error toast.
	 */
	private class addFavoriteThread extends Thread{
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo",accountNo);
				params.put("objectId",caseId+"");
				params.put("favoriteType","caseShare");

				String resultJsonStr = WebRequestUtils.getInstance(getActivity()).synPost("https://m.medapp.example/gateway/addFavorite.action", params);
				Log.e("请求返回", resultJsonStr);
				handlerSendMsg(32, "resultJsonStr", resultJsonStr);
			} catch (Exception e) {
				e.printStackTrace();
				handlerSendMsg(99, "errorMsg", "网络异常,请稍后再试");
			}
		}
	}

	/**
	 * Same as addFavoriteThread but for the delete endpoint. The reply goes to message 33.
	 */
	private class delFavoriteThread extends Thread{
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo",accountNo);
				params.put("objectId",caseId+"");
				params.put("favoriteType","caseShare");

				String resultJsonStr = WebRequestUtils.getInstance(getContext()).synPost("https://m.medapp.example/gateway/delFavorite.action", params);
				Log.e("请求返回", resultJsonStr);
				handlerSendMsg(33, "resultJsonStr", resultJsonStr);
			} catch (Exception e) {
				e.printStackTrace();
				handlerSendMsg(99, "errorMsg", "网络异常,请稍后再试");
			}
		}
	}

	/**
	 * 取消点赞
	 */
	private class unLikeThread extends Thread{
		/**
		 * Posts the reply as message 34, which reaches afterUnLike. Failures post 99.
		 */
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo",accountNo);
				params.put("caseId",caseId+"");

				String resultJsonStr = WebRequestUtils.getInstance(getActivity()).synPost("https://m.medapp.example/gateway/unlikeCaseShare.action", params);
				Log.e("请求返回", resultJsonStr);

				handlerSendMsg(34, "resultJsonStr", resultJsonStr);
			} catch (Exception e) {
				e.printStackTrace();
				handlerSendMsg(99, "errorMsg", "网络异常,请稍后再试");
			}
		}
	}

	/**
	 * Posts the reply as message 31, which reaches afterLike. Failures post 99.
	 */
	private class addLikeNumThread extends Thread{
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo",accountNo);
				params.put("caseId",caseId+"");

				String resultJsonStr = WebRequestUtils.getInstance(getActivity()).synPost("https://m.medapp.example/gateway/likeCaseShare.action", params);
				Log.e("请求返回", resultJsonStr);
				handlerSendMsg(31, "resultJsonStr", resultJsonStr);
			} catch (Exception e) {
				e.printStackTrace();
				handlerSendMsg(99, "errorMsg", "网络异常,请稍后再试");
			}
		}
	}

	/**
	 * Sends caseId and groupNo, both set before the thread starts, and posts the reply as message
	 * 35.
	 */
	private class shareToGroupThread extends Thread{
		@Override
		public void run() {
			super.run();
			try {
				Map<String,String> params = new HashMap<String,String>();
				params.put("fromAccountNo",accountNo);
				params.put("caseId",caseId+"");
				params.put("groupNo", groupNo);
				String resultJsonStr = WebRequestUtils.getInstance(mainActivity).synPost("https://m.medapp.example/gateway/shareCaseToChatGroup.action", params);
				Log.e("请求返回", resultJsonStr);
				handlerSendMsg(35, "resultJsonStr", resultJsonStr);
			} catch (Exception e) {
				e.printStackTrace();
				handlerSendMsg(99, "errorMsg", "网络异常,请稍后再试");
			}
		}
	}

	/**
	 * Fallback for message 69. With nothing cached for this account, the strip is left unchanged.
	 */
	private void showLocalNewsCatalog(){
		String localsJsonStr=sharedata.getString("doctor_subscribe_news_catalog_"+accountNo, "");
		if(UtilString.isNotBlank(localsJsonStr)){
			parseNewsCatalogs(localsJsonStr);
		}
	}

	private void initDoctorNewsCatalog(){
		new getDoctorSubscribeNewsCatalogThread().start();
	}

	/**
	 * Binds detailList itself. getItem and getItemId return placeholders, so the click handler
	 * reads detailList by position instead of going through the adapter.
	 */
	private class ArticleAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Article> list;
		private String articleType;

		public ArticleAdapter(Context context, List<Article> list, String articleType) {
			inflater = LayoutInflater.from(context);
			this.list = list;
			this.articleType = articleType;
		}


		@Override
		public int getCount() {
			if (list != null) {
				return list.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Stored in the row's tag, so a recycled row skips its findViewById calls.
		 */
		private class ViewHolder {
			TextView titleTV, createdonTV, sourceTV,readNumTV,summaryTV;
			ImageView picTV;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Literature rows use the v2 layout with read-count and summary views. Other rows use
			// a layout without them, so summaryTV and readNumTV stay null there.
			if(articleType.equals("medicalLiterature")){
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.adaptor_article_list_v2,null);
					holder.titleTV = convertView.findViewById(R.id.tv_title);
					holder.createdonTV = (TextView) convertView.findViewById(R.id.tv_time);
					holder.sourceTV = (TextView) convertView.findViewById(R.id.tv_source);
					holder.readNumTV = (TextView) convertView.findViewById(R.id.tv_readnum);
					holder.summaryTV = (TextView) convertView.findViewById(R.id.tv_summary);
					holder.picTV=convertView.findViewById(R.id.iv_pic);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
			}else{
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(R.layout.adaptor_article_list,null);

					holder = new ViewHolder();
					holder.titleTV = convertView.findViewById(R.id.tv_title);
					holder.picTV=convertView.findViewById(R.id.iv_pic);
					holder.createdonTV = (TextView) convertView.findViewById(R.id.tv_time);
					holder.sourceTV = (TextView) convertView.findViewById(R.id.tv_source);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
			}

			try{
				Article article = list.get(position);
				if (article != null) {

					String title=article.getTitle();
					if(title==null)title="";

					// Read titles are grey. The summary colour is set only when the row layout has
					// a summary view.
					if(existArticleRead(article.getArticleId())){
						holder.titleTV.setTextColor(mainActivity.getResources().getColor(R.color.gray2));
						if(holder.summaryTV!=null){
							holder.summaryTV.setTextColor(mainActivity.getResources().getColor(R.color.gray2));
						}
					}else{
						holder.titleTV.setTextColor(mainActivity.getResources().getColor(R.color.custom_font_color));
						if(holder.summaryTV!=null){
							holder.summaryTV.setTextColor(mainActivity.getResources().getColor(R.color.news_title_color));
						}
					}

					String createdon=article.getPublishDate();
					if(createdon==null)createdon="";
					// Keeps the first ten characters. For example, a 19-character timestamp is cut
					// down to its leading 10.
					if(createdon.length()>10)createdon=createdon.substring(0, 10);
					holder.createdonTV.setText(createdon);

					String source=article.getSource();
					if(source==null)source="";
					holder.sourceTV.setText(source);

					String pic=article.getPic3();
					holder.picTV.setVisibility(View.VISIBLE);

					String summary=article.getSummary();
					if(summary==null)summary="";

					// In literature rows that have a picture, a summary longer than 14 characters
					// is cut to 14 plus "...". For example, a 20-character summary becomes 17
					// characters. Without a picture, the image is hidden and the summary is shown.
					if(articleType.equals("medicalLiterature")){
						if(UtilString.isNotBlank(pic)){
							holder.picTV.setVisibility(View.VISIBLE);
							if(summary.length()>14)summary=summary.substring(0, 14)+"...";
						}else{
							holder.picTV.setVisibility(View.GONE);
							holder.summaryTV.setVisibility(View.VISIBLE);
						}
						holder.summaryTV.setText(summary);
					}

					// Loads pic3 into the image view. The thumbnail at 0.2 shows a one-fifth-size
					// preview first, RESOURCE caches the decoded result on disk, and the default
					// picture is shown while loading.
					Glide.with(getContext())
							.load(pic)
							.thumbnail(0.2f)
							.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
							.placeholder(R.drawable.icon_default_pic)
							.into(holder.picTV);

					// readNumTV exists only in the literature layout, so the read count is set
					// only under the same check.
					if(articleType.equals("medicalLiterature")){
						Long readNum=article.getReadNum();
						if(readNum==null)readNum=0L;
						holder.readNumTV.setText(""+ NumberUtils.getNum(""+readNum));
					}
					holder.titleTV.setText(title);
				}
			}catch(Exception e){
				e.printStackTrace();
				Log.e("==ArticleAdapter==", "出错了");
			}
			return convertView;
		}
	}
//-----------------------------------
}
