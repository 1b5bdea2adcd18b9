/*
 * Shows the articles of one catalog in a pull-to-refresh list, loaded page by page and filtered by
 * a search field, and opens a detail screen when an article is tapped. Each load posts the doctor
 * account, catalog id, page number and keyword to the article-list endpoint. The reply comes back
 * through onSuccess or onFailure, which pass it to MyHandler as message 5 or 3. Message 5 calls
 * afterLoadDataSuccess, which parses the page, fills the list and ends the refresh through message
 * 2, 3 or 4. The listeners, the request and the parser all share myPageNumber, refreshMode,
 * totalPages and searchKeywords, so the page number must be set before loadDoctorArticles runs.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Article;
import com.cyvonor.model.ArticleCatalog;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleTextView;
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
import org.json.JSONObject;

public class PatientEducationArticleActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    /**
     * The adapter holds this same list object, so it is only cleared and filled in place and never
     * reassigned. Otherwise notifyDataSetChanged would redraw a list the adapter no longer sees.
     */
    private List<Article> articleList = new ArrayList<Article>();

    /**
     * Set from each successful reply. It starts at 0, so a pull-up before any reply arrives goes
     * straight to message 4 without a request.
     */
    private int      totalPages = 0;
    /**
     * Read from the "loginname" preference in onCreate, with an empty string when it is absent.
     */
    private String   doctorAccountNo;
    private SharedPreferences sharedata;

    private DialogSelect    existDialog;
    private String opt;
    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject(id = R.id.tv_page_title)
    private TitleTextView pageTitleTV;
    @ViewInject(id = R.id.rl_sys_education)
    private RelativeLayout rlSysEducation;
    /**
     * Stays null when the intent has no catalog extra, and is then sent as a null parameter value.
     */
    private String            catalogId;
    private Context                 context;
    private MyHandler               handler;
    private String groupType;
    private String groupName;
    private String groupNo;
    private String patientAccountNo;
    private String actualPatientId;
    private PullToRefreshListView rewardsLV;

    /**
     * One-based page index. Page 1 replaces the list contents and later pages append to it.
     */
    private int               myPageNumber       = 1;
    /**
     * 1 means pull-down and 2 means pull-up. onFailure reads it to decide whether to undo a page
     * increment.
     */
    private int               refreshMode        = 1;
    private boolean           isLoading;
    @ViewInject(id = R.id.search_edittext)
    private EditText          mSearchET;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView          cancelSearchTV;
    private RewardAdapter                  adapter;
    private TextWatcher searchWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_education_catalog_article);
        context = this;
        // Created before the first loadDoctorArticles call because every reply is routed through
        // it. Because it is built here on the main thread, its messages are handled on that
        // thread.
        handler = new PatientEducationArticleActivity.MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        Intent intent = getIntent();
        groupType =getIntent().getStringExtra("groupType");
        groupName =getIntent().getStringExtra("groupName");
        groupNo =getIntent().getStringExtra("groupNo");
        patientAccountNo =getIntent().getStringExtra("patientAccountNo");
        opt= getIntent().getStringExtra("opt");
        actualPatientId=getIntent().getStringExtra("actualPatientId");
        // When the extra is missing, both the title and catalogId stay unset.
        ArticleCatalog catalog = (ArticleCatalog) intent.getSerializableExtra("catalog");
        if(catalog!=null){
            catalogId = catalog.getCatalogId();
            pageTitleTV.setText(catalog.getCatalogName());
        }
        adapter = new RewardAdapter(articleList);

        rewardsLV = findViewById(R.id.lv_my_education);
        rewardsLV.setAdapter(adapter);
        rewardsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                try {
                    Intent intent = new Intent();
                    // 传递名字参数
                    Article article = articleList.get(position - 1);
                    intent.setClass(context, PatientEducationArticleDetailActivity.class);
                    intent.putExtra("articleId",""+article.getArticleId());
                    intent.putExtra("title",article.getTitle());
                    intent.putExtra("summary",article.getSummary());
                    intent.putExtra("content",article.getContent());
                    // A null pic3 is sent as an empty string, so the detail screen never receives
                    // a null picture extra.
                    intent.putExtra("pic",article.getPic3()!=null?article.getPic3():"");
                    intent.putExtra("contentType","system");
                    intent.putExtra("opt",opt);
                    intent.putExtra("patientAccountNo",patientAccountNo);
                    intent.putExtra("actualPatientId",actualPatientId!=null?actualPatientId:"");
                    // The three group extras are added only when groupType is not blank.
                    if(UtilString.isNotBlank(groupType)){
                        intent.putExtra("groupNo",groupNo);
                        intent.putExtra("groupType",groupType);
                        intent.putExtra("groupName",groupName);
                    }
                    // Request code 13 is the only one onActivityResult acts on.
                    startActivityForResult(intent, 13);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // BOTH enables pull-down to reload from page 1 and pull-up to fetch the next page.
        rewardsLV.setMode(PullToRefreshBase.Mode.BOTH);
        rewardsLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {

                // The page resets to 1 and the list is cleared and redrawn at once, so old rows
                // disappear before the reply arrives.
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                articleList.clear();
                adapter.notifyDataSetChanged();

                loadDoctorArticles();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page is incremented before it is checked. For example, with totalPages 3 and
                // page 3 shown, a pull-up makes the page 4. Since 4 is greater than 3, no request
                // is made and the indicator is closed one second later through message 4.
                myPageNumber++;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadDoctorArticles();
                } else {
                    rewardsLV.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000L);
                }
            }
        });
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit trims and uppercases the text and reloads from page 1. refreshMode is
                // left unchanged, and the reply replaces the list only because myPageNumber is 1.
                searchKeywords = editable.toString().trim().toUpperCase();
                myPageNumber = 1;
                loadDoctorArticles();

            }
        };
        // Clearing the text in click also fires this watcher, which reloads page 1 with an empty
        // keyword.
        mSearchET.addTextChangedListener(searchWatcher);

        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) { // 当编辑时，显示清空按钮
                // While the field has focus, the hint becomes an empty span. Without focus it
                // shows the placeholder text again. The size is 14 and the true flag makes it dip
                // units.
                if (focused) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    SpannableString ss = new SpannableString("");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("搜索");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }
            }
        });
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean flag = false;
                // Only the IME search action is consumed, and returning true stops further
                // handling. The search itself has already run from the text watcher, so this
                // branch only shows the cancel button and hides the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // 搜索
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    flag = true;
                    hideSoftKeyboard();
                }
                return flag;
            }
        });
        loadDoctorArticles();

    }
    /**
     * Uses the decor view's window token, so it works whichever view currently holds focus.
     */
    private void hideSoftKeyboard() {
        ((InputMethodManager) (getSystemService(Context.INPUT_METHOD_SERVICE)))
                .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
    private int               pageSize          ;
    /**
     * Defaults to an empty string, so the first request sends an empty title filter.
     */
    private String            searchKeywords         = "";
    private int               totalCount;
    /**
     * Builds the request from the current field values at call time and returns at once. The reply
     * arrives later through this activity's CallBack methods, so callers must update myPageNumber
     * and searchKeywords before calling.
     */
    private void loadDoctorArticles() {

        Map<String, String> paras = new HashMap<>();

        paras.put("doctorAccountNo", doctorAccountNo);
        paras.put("fromAccountType", "doctor");
        paras.put("catalogId", catalogId);
        paras.put("pageNumber", ""+myPageNumber);
        paras.put("title",searchKeywords);

        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.app.example/gateway/loadArticleList.action",
                paras, this);
    }

    /**
     * Bound to the views by the click attribute of their ViewInject annotations.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                PatientEducationArticleActivity.this.finish();
                break;
            // Setting the text to empty triggers the watcher's page-1 reload before searchKeywords
            // is reset here.
            case R.id.tv_cancel_search:{
                mSearchET.clearFocus();
                mSearchET.setText("");
                searchKeywords = "";
                hideSoftKeyboard();
            }
                break;
            default:
                break;
        }
    }

    /**
     * Renders each Article as a title plus a shortened summary, using a single row layout.
     */
    private class RewardAdapter extends BaseAdapter {

        private List<Article> mList;

        private LayoutInflater inflater = LayoutInflater.from(context);

        RewardAdapter(List<Article> list) {
            mList = list;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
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

            // Reuses convertView when one is given, and otherwise inflates the row without a
            // parent.
            final Article article = mList.get(position);
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.adapter_doctor_article, null);

            }
            if (view != null) {
                if (article != null) {
                    TextView tvTitle = view.findViewById(R.id.tv_title);
                    TextView tvContent = view.findViewById(R.id.tv_content);
                    tvTitle.setText(article.getTitle()!=null?article.getTitle():"");
                    String summary=article.getSummary();
                    // A blank summary falls back to the content, and null becomes an empty string.
                    // Text longer than 22 characters is cut. For example, a 30-character summary
                    // shows its first 22 characters followed by "...".
                    if(UtilString.isBlank(summary)){
                        summary=article.getContent();
                    }
                    if(summary==null){
                        summary="";
                    }
                    tvContent.setText(summary.length()>22?summary.substring(0,22)+"...":summary);
                }
            }
            return view;
        }
    }

    @Override
    public void onLoading(long arg0, long arg1) {

    }

    @Override
    public void onSuccess(String url, String resultStr) {
        // Only replies from the article-list endpoint are forwarded, and the raw text goes into
        // the message bundle. Replies for any other URL are ignored.
        if (TextUtils.equals(url, "https://m.app.example/gateway/loadArticleList.action")) {
            Message msg = handler.obtainMessage(5);
            msg.getData().putString("resultJsonStr", resultStr);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFailure(String resultMsg) {
        // Undoes the increment made by a failed pull-up. For example, if page 2 fails, the page
        // goes back to 1 so the next pull-up asks for page 2 again. A pull-down failure leaves the
        // page at 1.
        if (refreshMode == 2 && myPageNumber > 1) {
            myPageNumber--;
        }
        Message msg = handler.obtainMessage(3);
        msg.getData().putString("errorMsg", "网络异常,请稍后再试");
        handler.sendMessage(msg);
    }

    /**
     * When the detail screen opened with code 13 returns RESULT_OK, this screen also returns
     * RESULT_OK to its caller and closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 13: {
                    setResult(RESULT_OK);
                    this.finish();
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive. It drops any message that arrives after the activity has been collected.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientEducationArticleActivity> mActivity;

        MyHandler(PatientEducationArticleActivity activity) {
            mActivity = new WeakReference<PatientEducationArticleActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatientEducationArticleActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Hides the BaseActivity loading dialog for every message type before the switch runs.
            theActivity.hideLoadingDialog();

            switch (msg.what) {

                // 5 is a raw reply, 2 ends the refresh and redraws, 3 shows an error text and ends
                // the refresh, 4 only ends the refresh, and 1 shows a success toast.
                case 5:
                    theActivity.afterLoadDataSuccess(msg.getData().getString("resultJsonStr"));

                    break;
                case 2:
                    // 处理结束，更新界面
                    theActivity.closeLoading();
                    theActivity.refreshListView();
                    break;
                case 1:
                    Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    theActivity.closeLoading();
                    break;
                case 4:
                    theActivity.closeLoading();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Parses one page of the article reply. Any JSON error outside the per-item loop shows an
     * error and ends the refresh.
     */
    private void afterLoadDataSuccess(String resultJsonStr) {
        try {
            String errorMsg="";
            JSONObject resultJson = new JSONObject(resultJsonStr);
            // getString throws when errorCode is absent, which sends control to the outer catch
            // and its generic error text.
            String errorCode = resultJson.getString("errorCode");
            Log.e("",resultJsonStr);
            if (errorCode != null && errorCode.equals("ACK")) {
                // Clearing the list only on page 1 is what makes searches and pull-downs replace
                // the rows while pull-ups append to them.
                if (myPageNumber == 1) {
                    articleList.clear();
                    adapter.notifyDataSetChanged();
                }
                // Replaced on every accepted reply, so the pull-up bound follows the latest search
                // results.
                totalPages=resultJson.getInt("totalPages");

                JSONArray jsonArray = resultJson.getJSONArray("articles");
                // An empty or missing "articles" array only ends the refresh state. A cleared
                // first page has already been redrawn above.
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject myJson = jsonArray.getJSONObject(i);
                        // Each item is converted from its JSON text into an Article. An item that
                        // fails with JsonSyntaxException is skipped, and the rest of the page
                        // still loads.
                        Gson gson = new Gson();
                        Article article = null;
                        try {
                            article = gson.fromJson(myJson.toString(), Article.class);


                            articleList.add(article);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // The rows are already drawn at this point. Message 2 closes the refresh
                    // indicator and notifies the adapter once more.
                    handler.sendEmptyMessage(2);
                } else {
                    handler.sendEmptyMessage(4);
                }

            } else {
                // A non-ACK reply takes the server's message, and getString throws if that key is
                // missing. If the message is empty, no message is sent from this method.
                errorMsg=resultJson.getString("message");
            }
            if (!TextUtils.isEmpty(errorMsg)) {
                Message msg = handler.obtainMessage(3);
                msg.getData().putString("errorMsg", errorMsg);
                handler.sendMessage(msg);
            }
        } catch (Exception e) {
            // Any JSONException or other failure in this method ends up here. It shows a fixed
            // retry text and closes the refresh through message 3.
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg", "加载失败，请稍候重试。");
            handler.sendMessage(msg);
        }
    }

    private void closeLoading() {
        // Stops the pull-to-refresh indicator for both the header and the footer direction.
        rewardsLV.onRefreshComplete();
    }

    private void refreshListView() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {

        // Dismisses the dialog only if one exists, before the activity is torn down.
        if (existDialog != null) {
            existDialog.dismiss();

        }
        super.onDestroy();
    }
}
