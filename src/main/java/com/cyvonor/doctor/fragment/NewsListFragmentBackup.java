/*
 * Shows three tabs, news articles, literature articles and shared cases, each loaded a page at a
 * time from a server into pull-to-refresh lists. A tap, pull, search edit or returned result sets
 * shared fields such as currentPage, myPageNumber, refreshMode, keywords and caseId, then starts a
 * worker thread that reads those fields while it runs. Most workers post the server's JSON text to
 * MyHandler under a numeric code. MyHandler hides the loading dialog, then sends the text to a
 * method that parses it into detailList or caseList and refreshes the adapter. The same handler
 * takes row actions (codes 21 to 25) carrying a case id or tag, and read articles are stored per
 * account in a local FinalDb table.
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
import android.widget.EditText;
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
import com.cyvonor.doctor.activity.CaseShareDetailActivity;
import com.cyvonor.doctor.activity.CaseShareNewActivity;
import com.cyvonor.doctor.activity.CustomShareBoard;
import com.cyvonor.doctor.activity.DoctorJoinedGroupsActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.activity.WebViewActivity;
import com.cyvonor.doctor.adapter.ArticleAdapter;
import com.cyvonor.doctor.adapter.CaseShareAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Article;
import com.cyvonor.model.ArticleRead;
import com.cyvonor.model.CaseShare;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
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

public class NewsListFragmentBackup extends Fragment {
	
	/**
	 * Set either by the Context constructor or, when still null, by onAttach; the handler,
	 * database and account number are set alongside it.
	 */
	private Context context;
    /**
     * Created wherever context is set; worker threads post through it, so it must exist before any
     * load starts.
     */
    private MyHandler handler;
    private ImageDownLoader mImageDownLoader;
    private Bitmap defaultBitmap;
    private FinalDb finalDb;
    /**
     * Backs mAdapter; showListView fills it, and changeMenu and onActivityResult clear it before a
     * page-1 reload.
     */
    private List<Article> detailList = new ArrayList<Article>();
    /**
     * Replaced with a new list in onCreateView before csAdapter is built, so the adapter holds
     * that instance, not this initial one.
     */
    private List<CaseShare> caseList = new ArrayList<CaseShare>();
    private ArticleAdapter mAdapter;
    private CaseShareAdapter csAdapter;
    @ViewInject(id = R.id.lv_newslist)
    private PullToRefreshListView listView;
	@ViewInject(id = R.id.lv_caseshare)
    private PullToRefreshListView caseListLV;
	private DialogLoading loadingDialog;
	
	@ViewInject(id = R.id.ll_select_ivs)
	private LinearLayout menuLL;	
	/**
	 * These three lists are filled in tab order in onCreateView, so index 0, 1 and 2 match
	 * currentPage when changeMenu colours them.
	 */
	private List<RelativeLayout> radioList;
	private List<TextView> menuTextList;
	private List<View> radioLineList;
	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
    @ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;
    @ViewInject(click = "click", id = R.id.rl_menu3)
	private RelativeLayout radio3;
    @ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
    @ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
    @ViewInject(id = R.id.tv_menu_text1)
    private TextView menuText1;
    @ViewInject(id = R.id.tv_menu_text2)
    private TextView menuText2;
    @ViewInject(id = R.id.tv_menu_text3)
    private TextView menuText3;
    
    /*
	 * 下拉刷新有关属性
	 */
	private int totalPages = 0;
	/**
	 * 1-based page asked for by the next request; pull down and tab changes reset it to 1, and
	 * pull up raises it before comparing with totalPages.
	 */
	private int myPageNumber = 1;
	private int pageNumber;
	private int pageSize;
	private boolean isLoading;
	/**
	 * 1 makes the next response replace the list contents, 2 appends them as the next page.
	 */
	private int refreshMode = 1;
    private String accountNo;
    private SharedPreferences sharedata;
    private View viewRoot = null;

	/**
	 * Id of the last tapped article, sent to the detail screen.
	 */
	private Long articleId = null;
	
	/**
	 * Case targeted by the like, favorite and share threads; the lookup methods set it before
	 * starting a thread, and the after-methods match rows against it.
	 */
	private Long caseId = null;
	private String shareTitle;
	
	/**
	 * browseObjectId and objectType, with shareTitle, are read by saveBrowseRecordsThread when it
	 * runs.
	 */
	private Long browseObjectId = null;
	private String objectType="";
	
	/**
	 * 0 is news, 1 is literature, 2 is cases; it chooses the list shown, the request sent and what
	 * the search and filter buttons do.
	 */
	private int currentPage = 0;
	private int totalCount;
	private int mStart, mEnd;
	
	//是否是第一次进入
	private boolean mFirstIn=true;
	private String groupNo;
	private String groupName;
	
	/**
	 * Set in onAttach; used for intents, resources, requests and the keyboard service.
	 */
	protected Activity mainActivity;
	
	@ViewInject(click = "click", id = R.id.rl_search)
	private RelativeLayout searchBtnRL;
	@ViewInject(id = R.id.search_ll)
	private RelativeLayout searchRL;
	@ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
	@ViewInject(id = R.id.iv_search)
	private ImageView searchIV;	
	@ViewInject(id = R.id.iv_filter)
	private ImageView filterIV;	
	@ViewInject(id = R.id.iv_new_case)
	private ImageView newCaseIV;
	@ViewInject(click = "click", id = R.id.rl_catalog_filter)
	private RelativeLayout catalogFilterRL;
	
	@ViewInject(click = "click", id = R.id.tv_continue_search)
    private TextView continueSearchTV;
	@ViewInject(click = "click", id = R.id.tv_cancel_search)
	private TextView cancelSearchTV;
	private TextWatcher watcher0;
	/**
	 * Empty on the news and case tabs and "medicalLiterature" on tab 1; sent with every article
	 * request and also decides which detail screen a tap opens.
	 */
	private String articleType="";
	//病例分享悬赏提示
	private String caseShareRewardTips ="";
	
	/**
	 * Search words sent with list requests only when not blank.
	 */
	private String keywords = "";
	
	/**
	 * Leaves every field to onAttach; the image loader stays unset on this path.
	 */
	public NewsListFragmentBackup() {
	}
    
    /**
     * This constructor sets context, handler, the image loader, the database and the account
     * number; after the no-argument constructor, onAttach sets all of them but the image loader.
     */
    public NewsListFragmentBackup(Context context) {
        super();
        this.context = context;
        handler = new MyHandler(this);
        mImageDownLoader = new ImageDownLoader(context);
        defaultBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_default_pic);
        finalDb = FinalDb.create(MyApplication.getInstance(),
                "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        // onAttach has not run yet, so mainActivity is still unset here; any failure is swallowed,
        // and onCreateView creates the dialog if loadingDialog is still null.
        try {
			loadingDialog = new DialogLoading(mainActivity);
		} catch (Exception e) {

		}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	if (currentPage==2) {
			searchCaseShare();
		} else if (detailList==null||detailList.size()<=0) {
			loadArticles();
		}
    }
    
    /**
     * Click target named in the click attribute of the ViewInject fields.
     */
    public void click(View v) {
		switch (v.getId()) {
		case R.id.rl_search:
			// On the news tab the search bar is always hidden; on the other tabs each tap toggles
			// it.
			if (currentPage==0) {
				searchRL.setVisibility(View.GONE);
			}else {
				if (searchRL.getVisibility()==View.VISIBLE) {
					searchRL.setVisibility(View.GONE);
				} else {
					searchRL.setVisibility(View.VISIBLE);
				}
			}
			break;
		case R.id.rl_menu1:
			// Each tab branch sets currentPage, articleType and keywords and adjusts the toolbar,
			// then changeMenu recolours the tabs and starts a page-1 load.
			currentPage=0;
			articleType = "";
			catalogFilterRL.setVisibility(View.GONE);
			searchRL.setVisibility(View.GONE);
			caseListLV.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			searchIV.setVisibility(View.GONE);			
			changeMenu();
			keywords = "";
			break;
		case R.id.rl_menu2:
			currentPage=1;
			keywords = "";
			articleType = "medicalLiterature";
			catalogFilterRL.setVisibility(View.VISIBLE);
			filterIV.setVisibility(View.VISIBLE);
			newCaseIV.setVisibility(View.GONE);
			searchIV.setVisibility(View.VISIBLE);
			caseListLV.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			changeMenu();			
			break;
		case R.id.rl_menu3:
			currentPage=2;
			keywords="";
			articleType = "";
			catalogFilterRL.setVisibility(View.VISIBLE);
			searchIV.setVisibility(View.VISIBLE);
			filterIV.setVisibility(View.GONE);
			newCaseIV.setVisibility(View.VISIBLE);
			// The case list stays hidden here; showCaseList swaps it in for the article list once
			// a response arrives.
			caseListLV.setVisibility(View.GONE);	
			listView.setVisibility(View.VISIBLE);
			changeMenu();			
			break;
		case R.id.rl_catalog_filter://选择目录
			// On tab 1 this opens the catalog filter (request 1); on tab 2 it opens the new-case
			// screen (request 2) with the reward tips from the last case response; on tab 0 it
			// does nothing.
			if (currentPage==1) {
				Intent intent=new Intent();
				intent.setClass(mainActivity, ArticleCatalogFilterActivity.class);
				startActivityForResult(intent, 1);
			}else if (currentPage==2) {
				Intent intent=new Intent();
				intent.setClass(mainActivity, CaseShareNewActivity.class);
				intent.putExtra("caseShareRewardTips", caseShareRewardTips);
				startActivityForResult(intent, 2);
			}
			break;
		case R.id.tv_cancel_search:
			cancelSearch();
			break;
		case R.id.tv_continue_search:
			// Clearing the text fires watcher0, which reloads the current tab without keywords.
			mSearchET.setText("");
			break;
		default:
			break;
		}
	}
	
	/**
	 *	取消搜索
	 */
	private void cancelSearch() {
		hideSoftKeyboard();
		mSearchET.setText("");
		mSearchET.clearFocus();
		cancelSearchTV.setVisibility(View.GONE);
		continueSearchTV.setVisibility(View.GONE);
		searchRL.setVisibility(View.GONE);
	}
	
    @Override
	public void onActivityResult(int requestCode, int RESULT_CODE, Intent data) {
		// Only RESULT_OK results are handled; a blank searchTag, shareWay or groupNo ends the
		// method with nothing changed.
		if (RESULT_CODE==Activity.RESULT_OK) {
			switch (requestCode) {
			case 30://详情返回
				// 30 comes from the case detail screen; putting the tag in the search box fires
				// watcher0, which searches cases by that tag.
				String searchTag=data.getStringExtra("searchTag");
				if (UtilString.isBlank(searchTag)) {
					return;
				}
				mSearchET.setText(searchTag);				
				break;
			case 31:
				// 31 comes from the share board; the chatGroup choice opens the group picker as
				// request 32, while caseId still holds the shared case.
				String shareWay=data.getStringExtra("shareWay");
				if (UtilString.isBlank(shareWay)) {
					return;
				}
				if (shareWay.equals("chatGroup")) {
					Intent intent = new Intent();
					intent.setClass(context,DoctorJoinedGroupsActivity.class);
					startActivityForResult(intent, 32);
				}
				break;
			case 32:
				groupNo = data.getStringExtra("groupNo");
				if (UtilString.isBlank(groupNo)) {
					return;
				}
				groupName = data.getStringExtra("groupName");
				// The thread reads caseId and groupNo when it runs and reports back under code 35.
				new shareToGroupThread().start();
				break;
			case 1:
				// The list is cleared first, so the page-1 response fills an empty list whatever
				// refreshMode holds.
				myPageNumber = 1;
				detailList.clear();
				mAdapter.notifyDataSetChanged();
				loadArticles();
				break;
			case 2://病例分享
				myPageNumber=1;
				caseList.clear();
				csAdapter.notifyDataSetChanged();
				new GetCaseShareThread().start();
				break;
			default:
				break;
			}
		}
	}
    
    /**
     * Text colour c7 and a c7 underline mark the tab at currentPage; the others get gray2 text and
     * colour 0, which is fully transparent.
     */
    private void changeMenu() {
		int color = mainActivity.getResources().getColor(R.color.c7);
		int color1 = mainActivity.getResources().getColor(R.color.gray2);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView tv = menuTextList.get(i);
			if (i == currentPage) {
				tv.setTextColor(color);
			} else {
				tv.setTextColor(color1);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View v=radioLineList.get(i);
			if (i == currentPage) {
				v.setBackgroundColor(color);
			} else {
				v.setBackgroundColor(0);
			}
		}
		// Every tab switch restarts at page 1 with the loading dialog shown.
		myPageNumber=1;
		mFirstIn=true;
		isLoading=true;
		loadingDialog.show();
		if (currentPage==2) {
			caseList.clear();
			searchCaseShare();
		} else {
			detailList.clear();
			// A new adapter is built because articleType is only given to ArticleAdapter at
			// construction.
			mAdapter=new ArticleAdapter(mainActivity,accountNo, detailList, articleType);
			listView.setAdapter(mAdapter);
			loadArticles();
		}
	}
	
    /**
     * Removes any existing row for this account and article before saving, so saving the same
     * article twice leaves one row; without an account number or id nothing is written.
     */
    private void saveArticleRead(Long id) {
		if (TextUtils.isEmpty(accountNo)) {
			return;
		}
		if (id == null) {
			return;
		}
		finalDb.deleteByWhere(ArticleRead.class, "accountNo='" + accountNo+ "' and articleId=" + id);
		ArticleRead userRead = new ArticleRead();
		userRead.setAccountNo(accountNo);
		userRead.setArticleId(id);
		finalDb.save(userRead);
	}
	
	/**
	 * True when at least one row matches the account and article; false without an account number
	 * or id.
	 */
	private boolean existArticleRead(Long id) {
		if (TextUtils.isEmpty(accountNo)) {
			return false;
		}
		if (id == null) {
			return false;
		}
		String where = "accountNo='" + accountNo + "' and articleId=" + id;
		List<ArticleRead> list = finalDb.findAllByWhere(ArticleRead.class,where, " articleId desc");
		if (list != null && list.size() > 0) {
			return true;
		}
		return false;
	}
    
    /**
     * The view is inflated once and kept in viewRoot; when the fragment's view is created again,
     * the cached root is detached from its old parent and returned without running the setup
     * again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (viewRoot != null) {
            if (viewRoot.getParent() != null) {
                ((ViewGroup) viewRoot.getParent()).removeAllViews();
            }
        }
		
        if (viewRoot == null) {            
            viewRoot = inflater.inflate(R.layout.news_list_fragment, container,
                    false);
            // Binds the ViewInject fields and click handlers; the tab lists and adapters below
            // read those fields, so this must come first.
            FinalActivity.initInjectedView(this, viewRoot);
            try {
                articleType = "";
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
				
				FinalActivity.initInjectedView(this, viewRoot);
				// mainActivity is set by onAttach, which runs before onCreateView.
				mAdapter = new ArticleAdapter(mainActivity,accountNo, detailList, articleType);
				listView.setAdapter(mAdapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @SuppressWarnings("static-access")
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        try {
							String articlePageUrl = "";
							Intent intent = new Intent();
							// Positions include the list's header row, so position 1 maps to
							// detailList index 0.
							Article article = detailList.get(position - 1);
							articlePageUrl = article.getPageUrl();
							articleId = article.getArticleId();
							shareTitle=article.getTitle();
							saveArticleRead(article.getArticleId());
							// Without a page URL, the link is built from the article id.
							if (TextUtils.isEmpty(articlePageUrl)) {
								articlePageUrl = "https://m.medinfo.example/cms/" + article.getArticleId();
							}
							intent.putExtra("articleType", articleType);
							intent.putExtra("articleId", "" + String.valueOf(articleId));
							intent.putExtra("pageUrl", articlePageUrl);
							// Blank articleType means the news tab, which opens the web view with
							// sharing; literature opens the article detail screen without sharing.
							if (UtilString.isBlank(articleType)) {//资讯
								intent.putExtra("title","资讯");
								intent.setClass(mainActivity, WebViewActivity.class);
								intent.putExtra("needShare", true);
							} else {//文献
								intent.putExtra("title","文献");
								intent.setClass(mainActivity, ArticleDetailActivity.class);
								intent.putExtra("needShare", false);
							}
							startActivity(intent);
							objectType="article";
							browseObjectId = articleId;
							new saveBrowseRecordsThread().start();
							// Redraws the list after the read record has been saved.
							mAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
                    }
                });

                // BOTH enables pull down to refresh and pull up to load more.
                listView.setMode(PullToRefreshBase.Mode.BOTH);
				listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					public void onPullDownToRefresh(PullToRefreshBase refreshView) {
						// Pull down asks for page 1 in replace mode.
						myPageNumber = 1;
						isLoading = true;
						refreshMode = 1;
						loadArticles();
					}
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						Log.e("上拉加载","上拉加载");										
						// The page rises before the check: with totalPages 3 and myPageNumber 3 it
						// becomes 4, no request is sent, and after one second code 4 ends the
						// refresh animation; later pulls keep rising until a pull down resets it
						// to 1.
						myPageNumber = myPageNumber + 1;
						refreshMode = 2;
						if (myPageNumber <= totalPages) {
							isLoading = true;
							loadArticles();
						} else {
							Log.e("总大小", "" + detailList.size());
							listView.postDelayed(new Runnable() {
								public void run() {
									if (handler != null) {
										handler.sendEmptyMessage(4);
									}
								}
							}, 1000);
						}
					}
				});
				
                caseList = new ArrayList<CaseShare>();
				// The handler is passed in; MyHandler codes 21 to 25 read a caseId or searchTag
				// from the message bundle.
				csAdapter = new CaseShareAdapter(mainActivity, caseList, false,
						handler, true);
				caseListLV.setAdapter(csAdapter);
				caseListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Row taps do nothing here; the case detail is opened through code 24.
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					}
				});
				
				caseListLV.setMode(PullToRefreshBase.Mode.BOTH);
				caseListLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					// Same paging as the article list, but each load goes through searchCaseShare,
					// which rereads the search box.
					public void onPullDownToRefresh(PullToRefreshBase refreshView) {
						myPageNumber = 1;
						isLoading = true;
						refreshMode = 1;
						searchCaseShare();
					}
					public void onPullUpToRefresh(PullToRefreshBase refreshView) {
						Log.e("上拉加载", "上拉加载");
						myPageNumber = myPageNumber + 1;
						refreshMode = 2;
						if (myPageNumber <= totalPages) {
							isLoading = true;
							searchCaseShare();
						} else {
							Log.e("总大小", "" + detailList.size());
							caseListLV.postDelayed(new Runnable() {
								public void run() {
									if (handler != null) {
										handler.sendEmptyMessage(4);
									}
								}
							}, 1000);
						}
					}
				});
				// Every finished edit restarts at page 1 in replace mode and reloads the current
				// tab with the box text as keywords, so each keystroke starts its own request.
				watcher0 = new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						continueSearchTV.setVisibility(View.VISIBLE);
						keywords=s.toString();
						myPageNumber=1;
						refreshMode=1;
						if (currentPage==2) {
							searchCaseShare();
						}else {
							loadArticles();
						}
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
					}
				};
				mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// While focused the hint is emptied and the cancel button shown; on losing
						// focus both buttons hide and the hint returns at 14 dip.
						if (hasFocus) {
							cancelSearchTV.setVisibility(View.VISIBLE);
							SpannableString sp = new SpannableString("");
							AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(14, true);
							sp.setSpan(sizeSpan, 0, sp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							mSearchET.setHint(sp);
						} else {
							continueSearchTV.setVisibility(View.GONE);
							cancelSearchTV.setVisibility(View.GONE);
							SpannableString sp = new SpannableString("搜索");
							AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(14, true);
							sp.setSpan(sizeSpan, 0, sp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							mSearchET.setHint(sp);
						}
					}
				});
				mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// The search key only hides the keyboard and shows cancel, since the
						// watcher has already started the search; returning true consumes the
						// action.
						if (actionId==EditorInfo.IME_ACTION_SEARCH) {
							cancelSearchTV.setVisibility(View.VISIBLE);
							hideSoftKeyboard();
							return true;
						}
						return false;
					}
				});
				// Added last, so the listeners and lists it uses are already set up.
				mSearchET.addTextChangedListener(watcher0);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("==initFragmentView==", "出错啦");
            }
            try {
                // Covers the no-argument constructor and a failed dialog creation in the Context
                // constructor.
                if (loadingDialog==null) {
                	loadingDialog=new DialogLoading(mainActivity);
				}
			} catch (Exception e) {}
            // The first display shows the news list and loads its first page.
            caseListLV.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            loadArticles();
        }
        return viewRoot;
    }
    
    /**
     * Hides the keyboard using the decor view's window token; any exception, such as one from an
     * unset activity, is ignored.
     */
    private void hideSoftKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mainActivity.getWindow().getDecorView().getWindowToken(), 0);
		} catch (Exception e) {
			
		}
	}
 
    /**
     * Each call starts a new thread; nothing stops one from running while another is still in
     * flight.
     */
    private void loadArticles() {
        GetArticleThread gtc = new GetArticleThread();
        gtc.start();
    }
    
    private void searchCaseShare() {
    	// Only the case tab searches with the box text; from other tabs the keywords are cleared.
    	if (currentPage==2) {
        	keywords=mSearchET.getText().toString();
    	} else {
    		keywords="";
    	}
		GetCaseShareThread gtc = new GetCaseShareThread();
		gtc.start();
	}
	
    /**
     * requestFocus shows the cancel button; setText fires watcher0, which on the case tab starts a
     * request, and the direct call after it starts another.
     */
    private void gotoSearchByTag(String searchTag){
		mSearchET.requestFocus();
		mSearchET.setText(searchTag);
		searchCaseShare();
	}
    
    private void showToast(String textMsg) {
        Toast.makeText(getActivity(), textMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Parses errorCode, which throws and is logged if missing; on "ACK" the first case whose id
     * equals caseId is marked not favorited and the list is redrawn, and other codes change
     * nothing.
     */
    private void afterDelFavorite(String responseStr) {
        try {
            if (!TextUtils.isEmpty(responseStr)) {
                JSONObject ob = new JSONObject(responseStr);
                String errorCode = ob.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    for (int i = 0; i < caseList.size(); i++) {
                        CaseShare caseShare = caseList.get(i);
                        if (this.caseId != null
                                && this.caseId.longValue() == caseShare.getCaseId().longValue()) {
                            caseShare.setFavorited(0);
                            break;
                        }
                    }
                    csAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }

    /**
     * Same flow as afterDelFavorite, but marks the matching case as favorited.
     */
    private void afterAddFavorite(String responseStr) {
        try {
            if (!TextUtils.isEmpty(responseStr)) {
                JSONObject ob = new JSONObject(responseStr);
                String errorCode = ob.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    for (int i = 0; i < caseList.size(); i++) {
                        CaseShare caseShare = caseList.get(i);
                        if (this.caseId != null
                                && this.caseId.longValue() == caseShare.getCaseId().longValue()) {
                            caseShare.setFavorited(1);
                            break;
                        }
                    }
                    csAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }

    /**
     * On "ACK" the matching case's like count rises by one and its followed flag becomes 1.
     */
    private void afterLike(String responseStr) {
        try {
            if (!TextUtils.isEmpty(responseStr)) {
                JSONObject ob = new JSONObject(responseStr);
                String errorCode = ob.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    for (int i = 0; i < caseList.size(); i++) {
                        CaseShare caseShare = caseList.get(i);
                        if (this.caseId != null
                                && this.caseId.longValue() == caseShare.getCaseId().longValue()) {
                            caseShare.setLikeNum(caseShare.getLikeNum() + 1);
                            caseShare.setFollowed(1);
                            break;
                        }
                    }
                    csAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }

    /**
     * On "ACK" the matching case's like count drops by one and its followed flag becomes 0.
     */
    private void afterUnLike(String responseStr) {
        try {
            if (!TextUtils.isEmpty(responseStr)) {
                JSONObject ob = new JSONObject(responseStr);
                String errorCode = ob.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    for (int i = 0; i < caseList.size(); i++) {
                        CaseShare caseShare = caseList.get(i);
                        if (this.caseId != null
                                && this.caseId.longValue() == caseShare.getCaseId().longValue()) {
                            caseShare.setLikeNum(caseShare.getLikeNum() - 1);
                            caseShare.setFollowed(0);
                            break;
                        }
                    }
                    csAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }

    /**
     * Finds the case by comparing the string id with each case id as text, so "42" matches the
     * Long 42, and stores it in caseId for a later group share through requests 31 and 32.
     */
    private void shareToFriend(String caseId) {
        try {
            CaseShare caseShare = null;
            for (int i = 0; i < caseList.size(); i++) {
                CaseShare cs = caseList.get(i);
                if (caseId != null && caseId.equals("" + cs.getCaseId())) {
                    caseShare = cs;
                    break;
                }
            }
            if (caseShare != null) {
                this.caseId = caseShare.getCaseId();
                Intent intent = new Intent();
                intent.setClass(context, CustomShareBoard.class);
                intent.putExtra("inviteOption", 1);
                intent.putExtra("inviteDoctor", -3);
                // Picture cases share their content and first picture URL; others share the title,
                // or the content when the title is blank.
                if (caseShare.getCaseType().equals("pic")) {
                    intent.putExtra("title", "病例分享");
                    intent.putExtra("content", caseShare.getContent());
                    intent.putExtra("picUrl", caseShare.getPics().get(0));
                } else {
                    intent.putExtra("title", "病例分享");
                    String caseTitle=caseShare.getTitle();
                    if (UtilString.isBlank(caseTitle)) {
                    	caseTitle=caseShare.getContent();
					}
                    intent.putExtra("content", caseTitle);
                }
                intent.putExtra("shareUrl", caseShare.getShareUrl());
                intent.putExtra("doctor", caseShare.getDoctor());
                intent.putExtra("shareType", "caseShare");
                intent.putExtra("groupNo", "");
                intent.putExtra("groupName", "");
                intent.putExtra("shareByGroup", true);
                startActivityForResult(intent, 31);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts as a toggle: favorited 1 starts the delete thread, and any other value, null included,
     * starts the add thread.
     */
    private void addFavorite(String caseId) {
        try {
            CaseShare caseShare = null;
            for (int i = 0; i < caseList.size(); i++) {
                CaseShare cs = caseList.get(i);
                if (caseId != null && caseId.equals("" + cs.getCaseId())) {
                    caseShare = cs;
                    break;
                }
            }
            if (caseShare != null) {
                this.caseId = caseShare.getCaseId();
                if (caseShare.getFavorited() != null
                        && caseShare.getFavorited() == 1) {
                    delFavoriteThread thread = new delFavoriteThread();
                    thread.start();
                } else {
                    addFavoriteThread thread = new addFavoriteThread();
                    thread.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the browse in the background, then opens the detail as request 30 so a tag picked
     * there can fill the search box.
     */
    private void gotoCaseShareDetail(String caseId) {
        try {
            CaseShare caseShare = null;
            for (int i = 0; i < caseList.size(); i++) {
                CaseShare cs = caseList.get(i);
                if (caseId != null && caseId.equals("" + cs.getCaseId())) {
                    caseShare = cs;
                    break;
                }
            }
            if (caseShare != null) {
                this.caseId = caseShare.getCaseId();
                this.shareTitle=caseShare.getTitle();
                objectType="caseShare";
				browseObjectId = this.caseId;
                new saveBrowseRecordsThread().start();
                Intent intent = new Intent();
                intent.putExtra("caseId", "" + caseShare.getCaseId());
                intent.setClass(mainActivity, CaseShareDetailActivity.class);
                startActivityForResult(intent, 30);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts as a toggle on the followed flag: 1 starts the unlike thread, anything else starts the
     * like thread.
     */
    private void addLikeNum(String caseId) {
        try {
            CaseShare caseShare = null;
            for (int i = 0; i < caseList.size(); i++) {
                CaseShare cs = caseList.get(i);
                if (caseId != null && caseId.equals("" + cs.getCaseId())) {
                    caseShare = cs;
                    break;
                }
            }
            if (caseShare != null) {
                this.caseId = caseShare.getCaseId();
                if (caseShare.getFollowed() != null
                        && caseShare.getFollowed() == 1) {
                    unLikeThread thread = new unLikeThread();
                    thread.start();
                } else {
                    addLikeNumThread thread = new addLikeNumThread();
                    thread.start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * On "ACK" sets totalPages, keeps the optional tips for the new-case screen, clears caseList
     * in replace mode and appends the parsed cases.
     */
    private void showCaseList(String responseStr) {
        try {
        	synchronized (caseList) {
        		if (!TextUtils.isEmpty(responseStr)) {
        			JSONObject ob = new JSONObject(responseStr);
        			String errorCode = ob.getString("errorCode");
        			if (errorCode != null && errorCode.equals("ACK")) {
        				totalPages = ob.getInt("totalPages");
        				if (ob.has("tips")) {
							caseShareRewardTips=ob.getString("tips");
						}
        				JSONArray caseArray = ob.getJSONArray("cases");
        				if (refreshMode == 1) {
        					caseList.clear();
        				}
        				for (int i = 0; i < caseArray.length(); i++) {
        					JSONObject caseOb = caseArray.getJSONObject(i);
        					caseList.add(JsonUtil.genCaseShare(caseOb));
        				}
        			}
        		}
        		// These run for any response that parses, even one without "ACK", so the case list
        		// is shown and its refresh animation ends; a parse exception skips them.
        		caseListLV.setVisibility(View.VISIBLE);
        		listView.setVisibility(View.GONE);
				csAdapter.notifyDataSetChanged();
				caseListLV.onRefreshComplete();
			}           
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }
   
    /**
     * MyHandler calls this before handling any message code.
     */
    private void hideLoading() {
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} catch (Exception e) {

		}
	}
    
    /**
     * Ends the pull animation of whichever list belongs to the current tab.
     */
    private void closeLoading() {
    	if (currentPage==2) {
    		caseListLV.onRefreshComplete();
		} else {
			listView.onRefreshComplete();
		}		
	}

    /**
     * On "ACK" sets totalPages, clears detailList in replace mode, and turns each array element's
     * JSON text into an Article with Gson.
     */
    private void showListView(String responseStr) {
        try {
        	synchronized (detailList) {
        		if (!TextUtils.isEmpty(responseStr)) {
        			JSONObject ob = new JSONObject(responseStr);
        			String errorCode = ob.getString("errorCode");
        			if (errorCode != null && errorCode.equals("ACK")) {
        				totalPages = ob.getInt("totalPages");
        				JSONArray articleArray = ob.getJSONArray("articles");
        				final Gson gson = new Gson();
        				if (refreshMode == 1) {
        					detailList.clear();
        				}
        				for (int i = 0; i < articleArray.length(); i++) {
        					String articleStr = articleArray.getString(i);
        					Article article = gson.fromJson(articleStr, Article.class);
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
	 * mainActivity is always set; the other fields are filled only when the Context constructor
	 * did not set context.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mainActivity = activity;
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
	 * Shows a success toast only on "ACK"; other codes give no feedback.
	 */
	private void afterShareToGroup(String responseStr) {
        try {
            if (!TextUtils.isEmpty(responseStr)) {
                JSONObject ob = new JSONObject(responseStr);
                String errorCode = ob.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("==showListView==", "出错啦");
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * Shares the case in caseId to group groupNo and posts code 35; any exception posts code 99
	 * with a network error text.
	 */
	private class shareToGroupThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("caseId", "" + String.valueOf(caseId));
                params.put("groupNo", groupNo);
                WebRequestUtils web = WebRequestUtils
                        .getInstance(mainActivity);
                String responseStr = web.synPost(
                        "https://m.medinfo.example/gateway/shareCaseToChatGroup.action", params);
                Log.e("请求返回", responseStr);
                Message message = handler.obtainMessage(35);
                message.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(99);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
            }
        }
    }
	
	/**
	 * Posts code 33 with the response; the three threads below follow the same pattern with codes
	 * 32, 34 and 31.
	 */
	private class delFavoriteThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                params.put("objectId", "" + String.valueOf(caseId));
                params.put("favoriteType", "caseShare");
                WebRequestUtils web = WebRequestUtils
                        .getInstance(getContext());
                String responseStr = web.synPost(
                        "https://m.medinfo.example/gateway/delFavorite.action", params);
                Log.e("请求返回", responseStr);
                Message message = handler.obtainMessage(33);
                message.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(99);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
            }
        }
    }

    private class addFavoriteThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                params.put("objectId", "" + String.valueOf(caseId));
                params.put("favoriteType", "caseShare");
                WebRequestUtils web = WebRequestUtils
                        .getInstance(getActivity());
                String responseStr = web.synPost(
                        "https://m.medinfo.example/gateway/addFavorite.action", params);
                Log.e("请求返回", responseStr);
                Message message = handler.obtainMessage(32);
                message.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(99);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
            }
        }
    }

    private class unLikeThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                params.put("caseId", "" + String.valueOf(caseId));
                WebRequestUtils web = WebRequestUtils
                        .getInstance(getActivity());
                String responseStr = web.synPost(
                        "https://m.medinfo.example/gateway/unlikeCaseShare.action", params);
                Log.e("请求返回", responseStr);
                Message message = handler.obtainMessage(34);
                message.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(99);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
            }
        }
    }

    private class addLikeNumThread extends Thread {
        public void run() {
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountType", "doctor");
                params.put("fromAccountNo", accountNo);
                params.put("caseId", "" + String.valueOf(caseId));
                WebRequestUtils web = WebRequestUtils
                        .getInstance(getActivity());
                String responseStr = web.synPost(
                        "https://m.medinfo.example/gateway/likeCaseShare.action", params);
                Log.e("请求返回", responseStr);
                Message message = handler.obtainMessage(31);
                message.getData().putString("resultJsonStr", responseStr);
                handler.sendMessage(message);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = handler.obtainMessage(99);
                message.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(message);
            }
        }
    }
	
    /**
     * Holds the fragment weakly, so queued messages do not keep it alive; once it is collected,
     * messages are dropped.
     */
    static class MyHandler extends Handler {
		WeakReference<NewsListFragmentBackup> mActivity;//此处为使用弱引用的方式
		
		MyHandler(NewsListFragmentBackup act) {
			mActivity = new WeakReference<NewsListFragmentBackup>(act);
		}
		
		@Override
		public void handleMessage(Message msg) {			
			NewsListFragmentBackup f = mActivity.get();
			if (f==null) {
				return;
			}
			// Every code first hides the loading dialog.
			f.hideLoading();
			// Code 2, posted by the list threads when a response is null, falls to default, so
			// only the dialog is hidden.
			switch (msg.what) {
			case 1:
				f.showListView(msg.getData().getString("articleListStr"));
				break;
			case 5:
				f.showCaseList(msg.getData().getString("resultJsonStr"));
				break;
			case 4:
				f.closeLoading();
				break;
			case 21:
				f.addLikeNum(msg.getData().getString("caseId"));
				break;
			case 22:
				f.addFavorite(msg.getData().getString("caseId"));
				break;
			case 23:
				f.shareToFriend(msg.getData().getString("caseId"));
				break;
			case 24:
				f.gotoCaseShareDetail(msg.getData().getString("caseId"));
				break;
			case 25:
				f.gotoSearchByTag(msg.getData().getString("searchTag"));// 跳转到相关病例列表页面
				break;
			case 31:
				f.afterLike(msg.getData().getString("resultJsonStr"));
				break;
			case 32:
				f.afterAddFavorite(msg.getData().getString("resultJsonStr"));
				break;
			case 33:
				f.afterDelFavorite(msg.getData().getString("resultJsonStr"));
				break;
			case 34:
				f.afterUnLike(msg.getData().getString("resultJsonStr"));
				break;
			case 35:
				f.afterShareToGroup(msg.getData().getString("resultJsonStr"));
				break;
			case 99:
				f.showToast(msg.getData().getString("errorMsg"));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads myPageNumber, pageSize and keywords when it runs; a null response posts code 2, and
	 * exceptions go to sendLoadFailure.
	 */
	private class GetCaseShareThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				// The page goes out as text, for example 2 becomes "2".
				params.put("pageNumber", myPageNumber + "");
				params.put("pageSize", pageSize + "");
				if (!UtilString.isBlank(keywords)) {
					params.put("keywords", keywords);
				}
				WebRequestUtils web = WebRequestUtils.getInstance(mainActivity);
				String responseStr = web.synPost("https://m.medinfo.example/gateway/loadCaseShareList.action", params);
				if (responseStr != null) {
					Message message = handler.obtainMessage(5);
					message.getData().putString("resultJsonStr", responseStr);
					handler.sendMessage(message);
					isLoading = false;
				} else {
					isLoading = false;
					handler.sendEmptyMessage(2);
					super.run();
				}
			} catch (Exception e) {
				sendLoadFailure(e);
			}
		}
	}
	
	/**
	 * Same flow as GetCaseShareThread, but always sends articleType (empty for news) and posts
	 * code 1 with the key articleListStr.
	 */
	private class GetArticleThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("pageNumber", myPageNumber + "");
				params.put("pageSize", pageSize + "");
				params.put("articleType", articleType + "");
				if (!UtilString.isBlank(keywords)) {
					params.put("keywords", keywords);
				}
				WebRequestUtils web = WebRequestUtils.getInstance(mainActivity);
				String responseStr = web.synPost("https://m.medinfo.example/gateway/loadArticleListV2.action", params);
				if (responseStr != null) {
					Message message = handler.obtainMessage(1);
					message.getData().putString("articleListStr", responseStr);
					handler.sendMessage(message);
					isLoading = false;
				} else {
					isLoading = false;
					handler.sendEmptyMessage(2);
					super.run();
				}
			} catch (Exception e) {
				sendLoadFailure(e);
			}
		}
	}

	/**
	 * A failed list request clears isLoading, then sends the network error (99) and closes the
	 * loading dialog (4).
	 */
	private void sendLoadFailure(Exception e) {
		Log.e("GetArticleThread===", "出错了");
		e.printStackTrace();
		isLoading = false;
		if (handler != null) {
			Message message = handler.obtainMessage(99);
			message.getData().putString("errorMsg", "网络异常,请稍后再试");
			handler.sendMessage(message);
			handler.sendEmptyMessage(4);
		}
	}
	
	/**
	 * Sends the browse record only when browseObjectId is set; the response is ignored and
	 * failures are only printed.
	 */
	private class saveBrowseRecordsThread extends Thread {
        public void run() {
            try {
                if (browseObjectId != null) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("fromAccountType", "doctor");
                    params.put("fromAccountNo", accountNo);
                    params.put("objectType", objectType);
                    params.put("objectId", "" + String.valueOf(browseObjectId));
                    params.put("title", shareTitle);
                    WebRequestUtils.getInstance(mainActivity.getApplicationContext()).synPost("https://m.medinfo.example/gateway/saveBrowseRecords.action", params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
}
