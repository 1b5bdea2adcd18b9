/*
 * Shows a paged, pull-to-refresh list of articles loaded from a server gateway, greys out titles
 * the logged-in account has already opened by keeping read records in a local FinalDb store, and
 * carries a set of case-share actions (like, favorite, share to a chat group, open detail, search
 * by tag) that act on a separate case list. Each network call runs on its own Thread subclass that
 * posts with synPost and returns the raw JSON to MyHandler under a numeric message code, so
 * parsing and adapter updates happen on the handler's thread rather than the worker. Worker
 * threads read shared fields (myPageNumber, refreshMode, keywords, caseId, groupNo, articleType)
 * when they run, so the UI code sets those fields before starting a thread. The handler, database,
 * preferences and account must be set up, by the Context constructor or by onAttach, before
 * onCreateView starts the first load.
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
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.ArticleDetailActivity;
import com.cyvonor.doctor.activity.CaseShareDetailActivity;
import com.cyvonor.doctor.activity.CustomShareBoard;
import com.cyvonor.doctor.activity.DiseaseManualActivity;
import com.cyvonor.doctor.activity.DoctorJoinedGroupsActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.doctor.adapter.CaseShareAdapter;
import com.cyvonor.doctor.adapter.DiscoverFragmentWithoutBgAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Article;
import com.cyvonor.model.ArticleRead;
import com.cyvonor.model.CaseShare;
import com.cyvonor.model.DiscoverFragmentItemBean;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.StatusBarUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListFragmentV2 extends Fragment {

	@ViewInject(id=R.id.ll_select_ivs)
	private LinearLayout menuLL;
	private List<TextView> menuTextList;

	private List<RelativeLayout> radioList;
	private List<View> radioLineList;

	@ViewInject(id=R.id.lv_newslist)
	private PullToRefreshListView listView; 
	/**
	 * pageSize is sent as the page size of both list requests; pageNumber and totalCount are not
	 * read by the code here.
	 */
	private int pageNumber,pageSize,totalCount;
	/**
	 * Page count reported by the last successful response, written by both showListView and
	 * showCaseList, so the article and case lists share one paging bound.
	 */
	private int totalPages=0;
	/**
	 * One-based page requested next: reset to 1 by pull-down, a search or a reload result, and
	 * raised by pull-up.
	 */
	private int myPageNumber=1;
	/**
	 * 1 makes the next response replace the list and 2 makes it append; pull-down and searches set
	 * 1 and pull-up sets 2.
	 */
	private int refreshMode=1;
	private ArticleAdapter mAdapter;
	/**
	 * Shared by reference with ArticleAdapter, so adding to this list and calling
	 * notifyDataSetChanged is how rows change; it starts non-null and is only cleared, never
	 * replaced.
	 */
	private List<Article> detailList = new ArrayList<Article>();
	protected Activity mainActivity;
	private View viewRoot = null;
	/**
	 * Ids are stored here on the UI thread before a worker thread starts, and the thread reads the
	 * field when it runs, so a second tap before then changes which id gets sent.
	 */
	private Long articleId=null,caseId=null,browseObjectId=null;
	private int mStart, mEnd;
	/**
	 * Compared with 2 in the text watcher and in searchCaseShare to send a search to the case list
	 * instead of the article list.
	 */
	private int currentPage=0;
	/**
	 * shareTitle becomes the title of a browse record, groupNo and groupName come back from the
	 * group picker, and objectType is "article" or "caseShare" for saveBrowseRecordsThread.
	 */
	private String shareTitle,groupNo,groupName,objectType="";


	/**
	 * Empty selects the news layout and WebViewActivity; "medicalLiterature" selects the
	 * literature layout in ArticleAdapter. It is sent with every article request.
	 */
	private String articleType = "";
	/**
	 * Filled from the optional "tips" field of a case list response.
	 */
	private String caseShareRewardTips="";

	private DialogLoading loadingDialog;
	private Context context;
	/**
	 * Every worker thread posts its result through this handler, so it has to exist before any
	 * thread starts.
	 */
	private MyHandler handler;
	private SharedPreferences sharedata;
	private String accountNo;
	private ImageDownLoader mImageDownLoader;
	private Bitmap defaultBitmap;
	/**
	 * Local store that holds one ArticleRead row per account and article id.
	 */
	private FinalDb finalDb;

	/**
	 * Used when the framework re-creates the fragment; the setup then happens in onAttach, which
	 * runs when context is still null.
	 */
	public NewsListFragmentV2(){

	}

	/**
	 * Sets everything up at once; the Activity cast for the status bar means the context passed in
	 * has to be an Activity.
	 */
	public NewsListFragmentV2(Context context) {
		this.context=context;
		StatusBarUtil.setTranslucentStatus((Activity) context);
		handler=new MyHandler(this);
		mImageDownLoader=new ImageDownLoader(context);
		defaultBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_pic); 

		// Same database name, version and update listener as in onAttach, so both setup paths open
		// the same store.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
				new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Empty when no login name is saved, and then the read-tracking methods do nothing.
		accountNo = sharedata.getString("loginname", "");
		try{
			// mainActivity is only assigned in onAttach, so this attempt can fail silently;
			// onCreateView builds the dialog again when it is still null.
			loadingDialog = new DialogLoading(mainActivity);
		}catch(Exception ignored){}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only while nothing has been shown, so coming back from a detail screen keeps the
		// pages already loaded.
		if (detailList == null || detailList.size() <= 0)
			loadArticles();// 首次加载
	}

	/**
	 * Overrides without calling super, so nothing is written to the bundle and the list is rebuilt
	 * from the network.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results count. Codes: 1 reload articles, 2 reload cases, 30 tag returned
		// from a case detail opened by gotoCaseShareDetail, 31 share board opened by
		// shareToFriend, 32 group picker.
		if (resultCode ==  Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				// Back to page 1 with an empty list before loading, so the reloaded first page is
				// not mixed with older pages.
				myPageNumber=1;
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				loadArticles();
				break;

			case 2:
				myPageNumber=1;
				caseList.clear();
				csAdapter.notifyDataSetChanged();
				new GetCaseShareThread().start();
				break;

			case 30://从病例详情返回的搜索标签
				String searchTag=data.getStringExtra("searchTag");
				if(UtilString.isBlank(searchTag)){
					return;
				}
				// setText fires watcher0, which resets paging and starts the search, so no
				// separate search call is needed here.
				mSearchET.setText(searchTag);
			
				break;
			case 31://转发分享到群聊
				String shareWay=data.getStringExtra("shareWay");
				if(UtilString.isBlank(shareWay)){
					return;
				}
				// Only the "chatGroup" way leads on to the group picker (request 32); any other
				// share way ends here.
				if(shareWay.equals("chatGroup")){
					Intent intent = new Intent();
					intent.setClass(context, DoctorJoinedGroupsActivity.class);
					startActivityForResult(intent, 32);
				}
				break;
			case 32://选择要分享到的群聊
				// Kept in a field because shareToGroupThread reads groupNo, together with the
				// caseId set by shareToFriend, when it runs.
				groupNo=data.getStringExtra("groupNo");
				if(UtilString.isBlank(groupNo)){
					return;
				}
				groupName=data.getStringExtra("groupName");
				new shareToGroupThread().start();
				break;
				
			default:
				break;
			}
		}
	}

	/**
	 *@description:保存已经阅读过的资讯，改变其文字颜色
	 */
	private void saveArticleRead(Long articleId) {
		// Without a logged-in account there is no key to store a read record under.
		if (TextUtils.isEmpty(accountNo)) {
			return;
		}

		if (articleId == null) {
			return;
		}

		// Deleting before saving keeps at most one row per account and article; doubling single
		// quotes escapes accountNo inside the SQL string literal, e.g. a'b becomes 'a''b'.
		finalDb.deleteByWhere(ArticleRead.class, "accountNo='" + accountNo.replace("'", "''") + "' and articleId=" + articleId);

		ArticleRead md = new ArticleRead();
		md.setAccountNo(accountNo);
		md.setArticleId(articleId);
		finalDb.save(md);
	}

	/**
	 *@description:判断资讯是否已读，来改变文字颜色
	 */
	private boolean existArticleRead(Long articleId) {
		if (TextUtils.isEmpty(accountNo)) {
			return false;
		}

		if (articleId == null) {
			return false;
		}

		// Same escaped where clause as saveArticleRead; the sort order plays no part because only
		// a non-empty result matters. ArticleAdapter calls this once for every row it draws.
		List<ArticleRead> mArticleReads = finalDb.findAllByWhere(ArticleRead.class, "accountNo='" + accountNo.replace("'", "''") + "' and articleId=" + articleId,
				" articleId desc");

		if (mArticleReads != null && mArticleReads.size() > 0) {
			return true;
		}

		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment keeps one root view across onCreateView calls and hands it back when the
		// view is created again.
		if(viewRoot!=null){
			if(viewRoot.getParent()!=null){//当前Fragment已经被添加过一次
				((ViewGroup)viewRoot.getParent()).removeAllViews();//把当前Fragmegnt从其父类中移除
			}
		}

		if (viewRoot == null) {

			// Inflates the layout, assigns viewRoot inside the call, and binds the @ViewInject
			// fields from that tree, which the lines below depend on.
			FinalActivity.initInjectedView(this,viewRoot=inflater.inflate(R.layout.news_list_fragment, container, false));

			try {

				// Empty type puts the screen in news mode for the adapter and for requests.
				articleType = "";
				
				if(mainActivity!=null){
					mainActivity.getResources();
				}

				//标题字体加粗
				pageTitleTV.getPaint().setFakeBoldText(true);
			

				// The adapter keeps this articleType value, so changing the field later does not
				// change the row layout.
				mAdapter = new ArticleAdapter(mainActivity, detailList,articleType);
				listView.setAdapter(mAdapter);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int sequence, long id) {
						try {
							Intent intent = new Intent();
							// The click position is moved back by one so that the first row counts
							// as a header: a tap on position 3 opens detailList.get(2), and a tap
							// on the header gives -1, whose exception is caught below.
							Article detail = detailList.get(sequence-1);
							
							articleId=detail.getArticleId();
							shareTitle=detail.getTitle();
							
							//保存文章已读
							saveArticleRead(articleId);
							
							String pageUrl=detail.getPageUrl();
							if(TextUtils.isEmpty(pageUrl)){
								// When the article has no page URL, one is built from the article
								// id.
								pageUrl="https://m.doctor-app.example/cms/"+detail.getArticleId();
							}
							
							intent.putExtra("articleType",articleType);
							intent.putExtra("articleId",""+articleId);
							intent.putExtra("pageUrl", pageUrl);
							// Blank type opens a shareable web page titled as news; any other type
							// opens ArticleDetailActivity without sharing.
							if(UtilString.isBlank(articleType)) {
								intent.putExtra("title", "资讯");
								intent.setClass(mainActivity, WebViewActivity.class);
								intent.putExtra("needShare", true);
							} else {
								intent.putExtra("title", "文献");
								intent.setClass(mainActivity, ArticleDetailActivity.class);
								intent.putExtra("needShare", false);
							}
							startActivity(intent);
							
							// The shared fields are set before the thread starts because
							// saveBrowseRecordsThread reads them at run time.
							objectType="article";
							browseObjectId=articleId;
							new saveBrowseRecordsThread().start();
							
							// Redraws the list so the tapped row picks up the read colours.
							mAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});

				// 刷新视图
				listView.setMode(PullToRefreshBase.Mode.BOTH);
				listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase refreshView) {
						// Pull-down asks for page 1 in replace mode.
						myPageNumber=1;
						isLoading=true;
						refreshMode=1;
						loadArticles();
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						Log.e("上拉加载", "上拉加载");
						// The page is raised before the bound check: with totalPages 3 and page 3
						// shown, the next pull makes it 4, which is over 3, so no request is sent
						// and only the indicator is closed.
						myPageNumber++;
						refreshMode=2;
						if (myPageNumber<=totalPages) {
							isLoading=true;
							loadArticles();
						} else {
							Log.e("总大小", ""+detailList.size());
							// After one second, message 4 reaches closeLoading, which ends the
							// pull-up indicator; the null check covers a handler that was never
							// created.
							listView.postDelayed(new Runnable() {
								public void run() {
									if (handler != null)
										handler.sendEmptyMessage(4);
								}
							}, 1000);
						}
					}
				});

				// Every text change, not only the search key, starts a new request from page 1 in
				// replace mode, so each keystroke runs its own thread and responses are applied in
				// the order they arrive.
				watcher0=new TextWatcher() {//搜索监听

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable edt) {
						continueSearchTV.setVisibility(View.VISIBLE);
						keywords=edt.toString();
						myPageNumber = 1;
						refreshMode = 1;
						if(currentPage==2){
							searchCaseShare();
						}else{
							loadArticles();
						}

					}
				};

				mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						// With focus the cancel button shows and the hint is emptied; without
						// focus both buttons hide and the search hint returns at 14sp.
						if(hasFocus){//得到焦点
							cancelSearchTV.setVisibility(View.VISIBLE);
							SpannableString ss = new SpannableString("");// 定义hint的值 
							AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(14, true);// 设置字体大小，true表示单位是sp
							ss.setSpan(sizeSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

							mSearchET.setHint(ss);//设置Hint
						}else{
							continueSearchTV.setVisibility(View.GONE);
							cancelSearchTV.setVisibility(View.GONE);
							SpannableString ss = new SpannableString("搜索");// 定义hint的值 
							AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(14, true);// 设置字体大小，true表示单位是sp
							ss.setSpan(sizeSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							mSearchET.setHint(ss);//设置Hint 
						}
					}
				});

				mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {  

					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// The search key only hides the keyboard and shows cancel, because the
						// watcher has already started the search; returning true consumes the
						// action.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) { 

							cancelSearchTV.setVisibility(View.VISIBLE);

							hideSoftKeyboard();

							return true;  
						}  
						return false;  
					}  
				});  

				// Added last, and it also fires on setText from code (request 30 and
				// gotoSearchByTag).
				mSearchET.addTextChangedListener(watcher0);

			} catch (Exception e) { 
				// Any setup failure is logged and the method goes on, so a partly wired view can
				// still be returned.
				e.printStackTrace(); 
				Log.e("==initFragmentView==", "出错啦" ); 
			}

			try{
				if(loadingDialog==null){
					loadingDialog = new DialogLoading(mainActivity);
				}
			}catch(Exception ignored){}
			
			// The list is made visible and the first page is requested; showCaseList hides it
			// again after a case response.
			listView.setVisibility(View.VISIBLE);
			//加载资讯列表
			loadArticles();
		}

		return viewRoot;
	}

	/**
	 * @description:隐藏软键盘
	 */
	private void hideSoftKeyboard() {
		// Uses the window token of the decor view; any failure, such as a null mainActivity, is
		// ignored.
		try {
			InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mainActivity.getWindow().getDecorView().getWindowToken(), 0);
		} catch (Exception e) {
		}
	}

	/**
	 * Each call starts a new thread; calls that overlap are not merged.
	 */
	private void loadArticles() {
		new GetArticleThread().start();
	}
	

	/**
	 * Keywords come from the search box only when currentPage is 2, and are cleared otherwise,
	 * before the case request starts.
	 */
	private void searchCaseShare(){
		
		//获取关键字
		if(currentPage==2){
			keywords=mSearchET.getText().toString();
		}else{
			keywords="";
		}

		new GetCaseShareThread().start();
	}

	/**
	 * requestFocus shows the cancel button through the focus listener; setText then runs watcher0
	 * before the explicit searchCaseShare call.
	 */
	private void gotoSearchByTag(String searchTag){
		//开始搜索
		mSearchET.requestFocus();
		mSearchET.setText(searchTag);
		searchCaseShare();
	}

	/**
	 * Shows the error text carried by message 99.
	 */
	private void showToast(String errorMsg){
		Toast.makeText(getActivity(),errorMsg, Toast.LENGTH_SHORT).show();
	}


	/**
	 * Works only on an "ACK" reply: the first case whose id equals caseId, set by addFavorite,
	 * gets favorited 0; other replies leave the list unchanged.
	 */
	private void afterDelFavorite(String resultJsonStr){
		JSONObject jsonObject;
		try {
			if (!TextUtils.isEmpty(resultJsonStr)) {
				jsonObject = new JSONObject(resultJsonStr);
				String errorCode=jsonObject.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					CaseShare cs=null;
					for(int i=0;i<caseList.size();i++){
						cs=caseList.get(i);
						if(caseId!=null&&caseId.longValue()==cs.getCaseId().longValue()){
							cs.setFavorited(0);
							break;
						}
					}
					csAdapter.notifyDataSetChanged();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦" );
		}
	}
	/**
	 * Same match on caseId as afterDelFavorite, but favorited becomes 1.
	 */
	private void afterAddFavorite(String resultJsonStr){
		JSONObject jsonObject;
		try {
			if (!TextUtils.isEmpty(resultJsonStr)) {
				jsonObject = new JSONObject(resultJsonStr);
				String errorCode=jsonObject.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					CaseShare cs=null;
					for(int i=0;i<caseList.size();i++){
						cs=caseList.get(i);
						if(caseId!=null&&caseId.longValue()==cs.getCaseId().longValue()){
							cs.setFavorited(1);
							break;
						}
					}
					csAdapter.notifyDataSetChanged();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦" );
		}
	}

	/**
	 * The count changes on the device instead of being refetched: a case with 4 likes shows 5 and
	 * becomes followed.
	 */
	private void afterLike(String resultJsonStr){
		JSONObject jsonObject;
		try {
			if (!TextUtils.isEmpty(resultJsonStr)) {
				jsonObject = new JSONObject(resultJsonStr);
				String errorCode=jsonObject.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					CaseShare cs=null;
					for(int i=0;i<caseList.size();i++){
						cs=caseList.get(i);
						if(caseId!=null&&caseId.longValue()==cs.getCaseId().longValue()){
							cs.setLikeNum(cs.getLikeNum()+1);
							cs.setFollowed(1);
							break;
						}
					}
					csAdapter.notifyDataSetChanged();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦" );
		}
	}


	/**
	 * Reverse of afterLike: 5 likes become 4 and followed is reset to 0.
	 */
	private void afterUnLike(String resultJsonStr){
		JSONObject jsonObject;
		try {
			if (!TextUtils.isEmpty(resultJsonStr)) {
				jsonObject = new JSONObject(resultJsonStr);
				String errorCode=jsonObject.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {

					CaseShare cs=null;
					for(int i=0;i<caseList.size();i++){
						cs=caseList.get(i);
						if(caseId!=null&&caseId.longValue()==cs.getCaseId().longValue()){
							cs.setLikeNum(cs.getLikeNum()-1);
							cs.setFollowed(0);
							break;
						}
					}
					csAdapter.notifyDataSetChanged();

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦" );
		}
	}

	/**
	 * Finds the case by comparing strings; cs is set back to null after each miss, so it stays
	 * null when no id matches and nothing opens.
	 */
	private void shareToFriend(String caseIdStr){
		try{

			CaseShare cs=null;
			for(int i=0;i<caseList.size();i++){
				cs=caseList.get(i);
				// The Long id is turned into text, so "123" matches id 123.
				if(caseIdStr!=null&&caseIdStr.equals(""+cs.getCaseId())){
					break;
				}
				cs=null;
			}

			if(cs!=null){

				caseId=cs.getCaseId();

				Intent intent = new Intent();
				intent.setClass(context, CustomShareBoard.class);
				intent.putExtra("inviteOption", 1);
				intent.putExtra("inviteDoctor", -3);

				// Picture cases share their content and first picture; other cases share the
				// title, or the content when the title is blank.
				if(cs.getCaseType().equals("pic")){
					intent.putExtra("title", "病例分享");
				
					intent.putExtra("content", cs.getContent());
					intent.putExtra("picUrl", cs.getPics().get(0));
					

				}else{
					intent.putExtra("title", "病例分享");

					String csTitle=cs.getTitle();
					if(UtilString.isBlank(csTitle)){
						csTitle=cs.getContent();
					}

					intent.putExtra("content", csTitle);

				}

				intent.putExtra("shareUrl",cs.getShareUrl());
				intent.putExtra("doctor", cs.getDoctor());
				intent.putExtra("shareType", "caseShare");
				
				// Empty group fields with shareByGroup set to true let the share board offer a
				// chat group, whose choice comes back as request 31.
				intent.putExtra("groupNo", "");//分享到群聊
				intent.putExtra("groupName", "");
				intent.putExtra("shareByGroup", true);
				startActivityForResult(intent, 31);
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Acts as a toggle: favorited equal to 1 removes the favorite, while null or any other value
	 * adds it.
	 */
	private void addFavorite(String caseIdStr){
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

				if(cs.getFavorited()!=null&&cs.getFavorited().intValue()==1){
					
					new delFavoriteThread().start();
					
				}else{
					
					new addFavoriteThread().start();
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Records the view as a browse record, then opens the detail screen with request 30 so a tag
	 * picked there can come back as a search.
	 */
	private void gotoCaseShareDetail(String caseIdStr){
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
				
				objectType="caseShare";
				browseObjectId=caseId;
				new saveBrowseRecordsThread().start();
				
				Intent intent = new Intent();

				intent.putExtra("caseId", ""+cs.getCaseId());
				intent.setClass(mainActivity, CaseShareDetailActivity.class);
				startActivityForResult(intent, 30);
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Toggles on followed: 1 sends an unlike, while null or any other value sends a like.
	 */
	private void addLikeNum(String caseIdStr){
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

				if(cs.getFollowed()!=null&&cs.getFollowed().intValue()==1){
					
					new unLikeThread().start();
					
				}else{
					
					new addLikeNumThread().start();
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private void showCaseList(String resultJsonStr){
		JSONObject jsonObject;
		try {
			// Locked on caseList like showListView locks detailList, so a list is never cleared
			// and filled at the same time from two places.
			synchronized (caseList) {
				if (!TextUtils.isEmpty(resultJsonStr)) {
					jsonObject = new JSONObject(resultJsonStr);
					String errorCode=jsonObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {

						// A reply without totalPages or cases throws and is caught below, which
						// leaves the list as it was.
						totalPages = jsonObject.getInt("totalPages");
						
						if(jsonObject.has("tips")){
							caseShareRewardTips = jsonObject.getString("tips");
						}

						JSONArray jsonArrayCS = jsonObject.getJSONArray("cases");					

						// In replace mode the old cases are dropped; in append mode a second page
						// of 10 after a first page of 10 gives 20.
						if (refreshMode == 1) {
							caseList.clear();//清楚之前的数据
						}

						for (int i = 0; i < jsonArrayCS.length(); i++) {
							caseList.add(JsonUtil.genCaseShare(jsonArrayCS.getJSONObject(i)));
						}
					}
				}

				// After any case response the article list is hidden.
				listView.setVisibility(View.GONE);csAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦");
		}
	}

	/**
	 * Holds the fragment through a WeakReference so queued messages do not keep it alive; messages
	 * that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<NewsListFragmentV2> mActivity;
		MyHandler(NewsListFragmentV2 activity) {
			mActivity = new WeakReference<NewsListFragmentV2>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			NewsListFragmentV2 theActivity = mActivity.get();
			if(theActivity==null){
				return;
			}
			// Every message first dismisses the loading dialog, so a code with no case here, such
			// as 2 from the load threads, only does that.
			theActivity.hideLoading();
			// 1 article page, 5 case page, 21 to 25 case row actions carrying a caseId or a tag,
			// 31 to 35 server replies to those actions, 4 end of pull-up, 99 error toast.
			switch (msg.what) {		
			case 1:
				theActivity.showListView(msg.getData().getString("articleListStr"));
				break;
			case 5:
				theActivity.showCaseList(msg.getData().getString("resultJsonStr"));
				break;
			case 21:
				theActivity.addLikeNum(msg.getData().getString("caseId"));
				break;

			case 22:
				theActivity.addFavorite(msg.getData().getString("caseId"));
				break;

			case 23:
				theActivity.shareToFriend(msg.getData().getString("caseId"));
				break;

			case 24:
				theActivity.gotoCaseShareDetail(msg.getData().getString("caseId"));
				break;

			case 25:
				theActivity.gotoSearchByTag(msg.getData().getString("searchTag"));
				break;

			case 31:
				String afterLike=msg.getData().getString("resultJsonStr");
				theActivity.afterLike(afterLike);
				break;

			case 32:
				theActivity.afterAddFavorite(msg.getData().getString("resultJsonStr"));
				break;

			case 33:
				theActivity.afterDelFavorite(msg.getData().getString("resultJsonStr"));
				break;

			case 34:
				String afterUnLike=msg.getData().getString("resultJsonStr");
				theActivity.afterUnLike(afterUnLike);
				break;
				
			case 35:
				String afterShareToGroup=msg.getData().getString("resultJsonStr");
				theActivity.afterShareToGroup(afterShareToGroup);
				break;

			case 4:
				theActivity.closeLoading();
				break;
			case 99:
				theActivity.showToast(msg.getData().getString("errorMsg"));
			}
		}
	}

	private void hideLoading(){
		try{
			if(loadingDialog!=null){
				loadingDialog.dismiss();
			}
		}catch(Exception ignored){}
	}

	private void closeLoading(){		
		// Ends the pull-to-refresh indicator; message 4 reaches it.
		listView.onRefreshComplete();//刷新完成
	}


	private void showListView(String articleListStr) {
		JSONObject jsonObject;
		try {
			// Runs on the handler's thread; the lock keeps clearing and filling the list as one
			// step.
			synchronized (detailList) {
				if (!TextUtils.isEmpty(articleListStr)) {
					jsonObject = new JSONObject(articleListStr);
					String errorCode=jsonObject.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						// Only an "ACK" reply changes the page bound and the list.
						totalPages = jsonObject.getInt("totalPages");
					
						JSONArray jsonArray = jsonObject.getJSONArray("articles");
						Gson gson = new Gson();// 创建Gson对象

						if (refreshMode == 1) {
							detailList.clear();//清楚之前的数据
						}

						for (int i = 0; i < jsonArray.length(); i++) {// 遍历JSONArray中的元素

							// getString gives the element's JSON text, which Gson turns into an
							// Article.
							Article b = gson.fromJson(jsonArray.getString(i), Article.class);//将JSON转换为单个实体对象

							detailList.add(b);
						}
					}
				}

				// Reached whenever parsing does not throw, so the indicator stops even for an
				// empty or non-ACK reply.
				mAdapter.notifyDataSetChanged();
				// 加载完成 重新刷新listview
				listView.onRefreshComplete();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦" );
		}

	}


	@Override
	public void onAttach(Activity activity) {
		// mainActivity is assigned on every attach; the rest runs only when the no-argument
		// constructor left context null.
		super.onAttach(activity);
		mainActivity = activity;
		if (context == null) {
			context = activity;
			handler = new MyHandler(this);
			finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
					new FinalDbUpdateListener());
			sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
			accountNo = sharedata.getString("loginname", "");
		}
	}

	/**
	 * Shows a toast only on an "ACK" reply; any other reply leaves no message.
	 */
	private void afterShareToGroup(String resultJsonStr){
		JSONObject jsonObject;
		try {
			if (!TextUtils.isEmpty(resultJsonStr)) {
				jsonObject = new JSONObject(resultJsonStr);
				String errorCode=jsonObject.getString("errorCode");
				if (errorCode != null && errorCode.equals("ACK")) {
					Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("==showListView==", "出错啦" );
		}
	}

	private boolean mFirstIn = true;
	/**
	 * Kept in a field so the same watcher can be found after it is added to the search box.
	 */
	private TextWatcher watcher0;



	@ViewInject(id=R.id.tv_page_title)
	private TextView pageTitleTV;
	//搜索编辑框
	@ViewInject(id=R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id=R.id.search_ll)
	private RelativeLayout searchRL;
	@ViewInject(id=R.id.rl_search,click="click")
	private RelativeLayout searchBtnRL;
	@ViewInject(id=R.id.tv_cancel_search,click="click")
	private TextView cancelSearchTV;
	@ViewInject(id=R.id.tv_continue_search,click="click")
	private TextView continueSearchTV;
	@ViewInject(id=R.id.iv_search)
	private ImageView searchIV;
	@ViewInject(id=R.id.rl_catalog_filter,click="click")
	private RelativeLayout catalogFilterRL;
	@ViewInject(id=R.id.iv_filter)
	private ImageView filterIV;

	@ViewInject(id=R.id.rl_case,click="click")
	private RelativeLayout caseRL;
	@ViewInject(id=R.id.rl_literature,click="click")
	private RelativeLayout literatureRL;
	@ViewInject(id=R.id.rl_disease_manual,click="click")
	private RelativeLayout manualRL;
	@ViewInject(id=R.id.rl_med_guide,click="click")
	private RelativeLayout medRL;

	private GridView centerGridView;


	@ViewInject(id=R.id.iv_new_case)
	private ImageView newCaseIV;

	//中间标签区域
	private List<DiscoverFragmentItemBean> centerList = new ArrayList<DiscoverFragmentItemBean>();
	private DiscoverFragmentWithoutBgAdapter centerAdapter;

	private CaseShareAdapter csAdapter;
	private List<CaseShare> caseList=new ArrayList<CaseShare>();

	/**
	 * Read by both load threads; a blank value leaves the keywords parameter out of the request.
	 */
	private String keywords="";
	/**
	 * Set true by the pull handlers and false by the load threads after their request.
	 */
	private boolean isLoading;

	/**
	 * Bound by the click="click" attributes; only the disease manual id opens a screen, and the
	 * other ids fall through without action.
	 */
	public void click(View view){
		switch (view.getId()) {   
		case R.id.rl_med_guide: //用药指导

			break;
		case R.id.rl_disease_manual: //疾病指南
			Intent intent=new Intent();
			intent.setClass(mainActivity, DiseaseManualActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_continue_search: //继续搜索
		case R.id.rl_search: //搜索

			break;
		case R.id.tv_cancel_search: //取消搜索

			break;

		default:
			break;
		}
	}

	/**
	 * Reads the fragment's list by reference and fixes articleType when built; getItem returns
	 * null, so item clicks read detailList directly.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so the holder only
			// gathers this row's views.
			ViewHolder holder = new ViewHolder();
			View view;
			// The literature layout has summary and read-count views but no picture; the news
			// layout has a picture but no summary, which is why summaryTV is checked for null
			// below.
			if (articleType.equals("medicalLiterature")) {//医学文献
				view = inflater.inflate(R.layout.adaptor_article_list_v2, null);
				holder.titleTV = view.findViewById(R.id.tv_title);
				holder.createdonTV = view.findViewById(R.id.tv_time);
				holder.sourceTV = view.findViewById(R.id.tv_source);
				holder.readNumTV = view.findViewById(R.id.tv_readnum);
				holder.summaryTV = view.findViewById(R.id.tv_summary);
				view.setTag(holder);
			} else {
				view = inflater.inflate(R.layout.adaptor_article_list, null);
				holder = new ViewHolder();
				holder.titleTV = view.findViewById(R.id.tv_title);
				holder.picTV = view.findViewById(R.id.iv_pic);
				holder.createdonTV = view.findViewById(R.id.tv_time);
				holder.sourceTV = view.findViewById(R.id.tv_source);
				view.setTag(holder);
			}

			try {
				Article article = list.get(position);
				if (article != null) {
					String title = article.getTitle();
					if (title == null) {
						title = "";
					}

					//已读的资讯标题显示为灰色
					if (existArticleRead(article.getArticleId())) {
						holder.titleTV.setTextColor(mainActivity.getResources().getColor(R.color.gray2));
						if (holder.summaryTV != null) {
							holder.summaryTV.setTextColor(mainActivity.getResources().getColor(R.color.gray2));
						}
					} else {
						holder.titleTV.setTextColor(mainActivity.getResources().getColor(R.color.custom_font_color));
						if (holder.summaryTV != null) {
							holder.summaryTV.setTextColor(mainActivity.getResources().getColor(R.color.news_title_color));
						}
					}

					String createdOn = article.getCreatedOn();
					if (createdOn == null) {
						createdOn = "";
					}
					// Keeps the first 10 characters, so a value shaped like yyyy-MM-dd HH:mm:ss
					// shows as yyyy-MM-dd.
					if (createdOn.length() > 10) {
						createdOn = createdOn.substring(0, 10);
					}
					holder.createdonTV.setText(createdOn);

					String source = article.getSource();
					holder.sourceTV.setText(source == null ? "" : source);

					if (articleType.equals("medicalLiterature")) {
						String summary = article.getSummary();
						holder.summaryTV.setText(summary == null ? "" : summary);

						Long readNum = article.getReadNum();
						// A missing count shows as 0, passed as text to NumberUtils.getNum for
						// display.
						if (readNum == null) {
							readNum = 0L;
						}
						holder.readNumTV.setText("" + NumberUtils.getNum("" + readNum));
					} else {
						// Only news titles are shortened: a 45-character title shows its first 30
						// characters plus "...", 33 in all.
						if (title.length() > 30) {
							title = title.substring(0, 30) + "...";
						}

						// pic3 is resolved through parseAnanUrl; Glide shows a quarter-size
						// thumbnail first, caches every version on disk, and uses the same default
						// picture while loading and on error.
						String picUrl = MyApplication.getInstance().parseAnanUrl(article.getPic3());
						Glide.with(context)
								.load(picUrl)
								.thumbnail(0.25f)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.placeholder(R.drawable.nopic_default3x)
								.error(R.drawable.nopic_default3x)
								.into(holder.picTV);
					}

					holder.titleTV.setText(title);
				}
			} catch (Exception e) {
				// A failure part-way leaves the row partly filled, but it is still returned.
				e.printStackTrace();
				Log.e("==ArticleAdapter==", "出错了");
			}

			return view;
		}

		private class ViewHolder {
			TextView createdonTV;
			ImageView picTV;
			TextView readNumTV;
			TextView sourceTV;
			TextView summaryTV;
			TextView titleTV;
		}
	}

	/**
	 * 分享病例到群聊
	 */
	private class shareToGroupThread extends Thread {
		/**
		 * Sends the caseId and groupNo stored earlier; the reply comes back as message 35, and an
		 * exception becomes a 99 toast.
		 */
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountNo", accountNo);
				map.put("caseId", "" + caseId);
				map.put("groupNo", groupNo);
				String resultJsonStr = WebRequestUtils.getInstance(mainActivity)
						.synPost("https://m.doctor-app.example/gateway/shareCaseToChatGroup.action", map);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(35);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(99);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 取消收藏
	 */
	private class delFavoriteThread extends Thread {
		/**
		 * Removes the case from favorites for caseId; the reply comes back as 33, which clears the
		 * flag on ACK.
		 */
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", accountNo);
				map.put("objectId", "" + caseId);
				map.put("favoriteType", "caseShare");
				String resultJsonStr = WebRequestUtils.getInstance(getContext())
						.synPost("https://m.doctor-app.example/gateway/delFavorite.action", map);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(33);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(99);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 取消点赞
	 */
	private class unLikeThread extends Thread {
		/**
		 * Reply comes back as 34, which lowers the like count on ACK.
		 */
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", accountNo);
				map.put("caseId", "" + caseId);
				String resultJsonStr = WebRequestUtils.getInstance(getActivity())
						.synPost("https://m.doctor-app.example/gateway/unlikeCaseShare.action", map);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(34);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(99);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 点赞
	 */
	private class addLikeNumThread extends Thread {
		/**
		 * Reply comes back as 31, which raises the like count on ACK.
		 */
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", accountNo);
				map.put("caseId", "" + caseId);
				String resultJsonStr = WebRequestUtils.getInstance(getActivity())
						.synPost("https://m.doctor-app.example/gateway/likeCaseShare.action", map);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(31);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(99);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 添加收藏
	 */
	private class addFavoriteThread extends Thread {
		/**
		 * Reply comes back as 32, which sets favorited on ACK.
		 */
		@Override
		public void run() {
			super.run();
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", accountNo);
				map.put("objectId", "" + caseId);
				map.put("favoriteType", "caseShare");
				String resultJsonStr = WebRequestUtils.getInstance(getActivity())
						.synPost("https://m.doctor-app.example/gateway/addFavorite.action", map);
				Log.e("请求返回", resultJsonStr);
				Message msg = handler.obtainMessage(32);
				msg.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(99);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 加载病例分享列表
	 */
	private class GetCaseShareThread extends Thread {
		@Override
		public void run() {
			// myPageNumber, pageSize and keywords are read when the thread runs, not when it was
			// started. A reply goes to message 5, null sends 2, and an exception sends no message
			// at all.
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", accountNo);
				map.put("pageNumber", "" + myPageNumber);
				map.put("pageSize", "" + pageSize);
				if (!UtilString.isBlank(keywords)) {
					map.put("keywords", keywords);
				}
				String resultJsonStr = WebRequestUtils.getInstance(mainActivity)
						.synPost("https://m.doctor-app.example/gateway/loadCaseShareList.action", map);
				if (resultJsonStr != null) {
					Message msg = handler.obtainMessage(5);
					msg.getData().putString("resultJsonStr", resultJsonStr);
					handler.sendMessage(msg);
					isLoading = false;
					return;
				}
				isLoading = false;
				handler.sendEmptyMessage(2);
				super.run();
			} catch (Exception e) {
				Log.e("GetArticleThread===", "出错了");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 加载资讯列表
	 */
	private class GetArticleThread extends Thread {
		@Override
		public void run() {
			// Same flow as GetCaseShareThread, with articleType added to the request; a reply goes
			// to message 1.
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("fromAccountType", "doctor");
				map.put("fromAccountNo", accountNo);
				map.put("pageNumber", "" + myPageNumber);
				map.put("pageSize", "" + pageSize);
				map.put("articleType", "" + articleType);
				if (!UtilString.isBlank(keywords)) {
					map.put("keywords", keywords);
				}
				String articleListStr = WebRequestUtils.getInstance(mainActivity)
						.synPost("https://m.doctor-app.example/gateway/loadArticleListV2.action", map);
				if (articleListStr != null) {
					Message msg = handler.obtainMessage(1);
					msg.getData().putString("articleListStr", articleListStr);
					handler.sendMessage(msg);
					isLoading = false;
					return;
				}
				isLoading = false;
				handler.sendEmptyMessage(2);
				super.run();
			} catch (Exception e) {
				Log.e("GetArticleThread===", "出错了");
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存浏览记录
	 */
	private class saveBrowseRecordsThread extends Thread {
		@Override
		public void run() {
			try {
				// Skipped when no object id is set; the server's reply is ignored and any failure
				// is only logged.
				if (browseObjectId != null) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("fromAccountType", "doctor");
					map.put("fromAccountNo", accountNo);
					map.put("objectType", objectType);
					map.put("objectId", "" + browseObjectId);
					map.put("title", shareTitle);
					WebRequestUtils.getInstance(mainActivity.getApplicationContext())
							.synPost("https://m.doctor-app.example/gateway/saveBrowseRecords.action", map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

}
