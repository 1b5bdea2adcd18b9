/*
 * Shows news categories as a scrollable row of tabs above a ViewPager that holds one
 * NewsListFragment page per category. The category JSON is read from the "article_catalogs" entry
 * in the "data" SharedPreferences. When that entry is empty, a background thread posts to the
 * server, and MyHandler passes the response to setChannelView on the main thread. setChannelView
 * fills userChannelList, and when the list is not empty, initMenuAndViewPager builds the tabs and
 * then the pages. A tab click moves the pager, and each page change calls selectTab and rebuilds
 * the tabs, so columnSelectIndex keeps both views on the same index.
 */
package com.cyvonor.doctor.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.scrollhuadong.BaseTools;
import com.cyvonor.scrollhuadong.ChannelItem;
import com.cyvonor.scrollhuadong.ColumnHorizontalScrollView;
import com.cyvonor.scrollhuadong.NewsFragmentPagerAdapter;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    private Context context;

    /*** 顶部菜单布局 */
    private ColumnHorizontalScrollView mColumnHorizontalScrollView;
    LinearLayout mRadioGroup_content;

    private LayoutInflater mInflater;
    // 新闻分类列表
    private ArrayList<ChannelItem> userChannelList = new ArrayList<ChannelItem>();
    private int columnSelectIndex = 0;

    /*** 栏目内容分页 */
    private ViewPager mViewPager;

    /*** 屏幕宽度 */
    private int mScreenWidth = 0;
    /*** Item宽度 */
    private int mItemWidth = 0;


    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private MyHandler handler;

    private SharedPreferences sharedata;

    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private ImageView doctorIconIV;

    private View viewRoot = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context is taken from the activity here and used later for SharedPreferences,
        // WebRequestUtils and colour lookups.
        context = getActivity();
        super.onCreate(savedInstanceState);
        mScreenWidth = BaseTools.getWindowsWidth(getActivity());
        // Each tab is a fifth of the screen width, so a 1080 px screen gives 216 px tabs and about
        // five fit before the row has to scroll.
        mItemWidth = mScreenWidth / 5;// 一个Item宽度为屏幕的1/5
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // viewRoot is kept across onCreateView calls, so the same view tree is returned again
        // instead of being inflated a second time.
        if (viewRoot != null && viewRoot.getParent() != null) {
            // 如果viewRoot已经载入到一个父容器,那么我们解除这个载入关系,否则会产生已经有一个parent错误.
            ((ViewGroup) viewRoot.getParent()).removeAllViews();
        }

        // Everything in this block runs only on the first creation; later calls just return the
        // cached viewRoot.
        if (viewRoot == null) {
            viewRoot = inflater.inflate(R.layout.fragment_news, container, false);
            // Fills the @ViewInject fields, such as doctorIconIV, from the inflated tree.
            FinalActivity.initInjectedView(this, viewRoot);
            // The handler is created on the main thread here, so messages sent from the fetch
            // thread are handled on the main thread.
            handler = new MyHandler(NewsFragment.this);
            sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

            mInflater = LayoutInflater.from(getActivity());

            mColumnHorizontalScrollView = viewRoot.findViewById(R.id.mColumnHorizontalScrollView);
            mRadioGroup_content = viewRoot.findViewById(R.id.mRadioGroup_content);
            mViewPager = viewRoot.findViewById(R.id.mViewPager);

            // Categories already in memory are used directly; otherwise the cached JSON is used,
            // and a network fetch starts only when that cache is empty.
            if (userChannelList != null && userChannelList.size() > 0) {
                initMenuAndViewPager();
            } else {
                String catalogsJsonStr = sharedata.getString("article_catalogs", "");
                if (TextUtils.isEmpty(catalogsJsonStr)) {
                    GetArticleCatalogsThread getArticleCatalogsTd = new GetArticleCatalogsThread();
                    getArticleCatalogsTd.start();
                } else {
                    setChannelView(catalogsJsonStr);
                }
            }
        }
        return viewRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If no categories have been loaded yet, for example after a fetch returned nothing, each
        // resume tries the same cache-then-network load again.
        if (userChannelList == null || userChannelList.size() <= 0) {
            String catalogsJsonStr = sharedata.getString("article_catalogs", "");
            if (TextUtils.isEmpty(catalogsJsonStr)) {
                GetArticleCatalogsThread getArticleCatalogsTd = new GetArticleCatalogsThread();
                getArticleCatalogsTd.start();
            } else {
                setChannelView(catalogsJsonStr);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    static class MyHandler extends Handler {
        /**
         * A weak reference means a pending message does not keep the fragment alive.
         */
        WeakReference<NewsFragment> mActivity;

        MyHandler(NewsFragment activity) {
            mActivity = new WeakReference<NewsFragment>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NewsFragment activity = mActivity.get();
            switch (msg.what) {
                // what 1 carries the raw response under "catalogsJsonStr"; runs on the main thread
                // so the view work in setChannelView is allowed.
                case 1: { // show article catalogs
                    activity.setChannelView(msg.getData().getString("catalogsJsonStr"));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 解析栏目数据,有栏目时初始化菜单和ViewPager
     */
    private void setChannelView(String catalogsJsonStr) {
        // The UI is built only when the response has errorCode "ACK" and at least one catalog; a
        // parse error or an empty list leaves the screen as it was.
        boolean doSaveDbAndInitUi = false;
        if (!TextUtils.isEmpty(catalogsJsonStr)) {
            try {
                JSONObject jo = new JSONObject(catalogsJsonStr);
                // getString throws JSONException when errorCode is missing, and that exception is
                // caught below.
                String errorCode = jo.getString("errorCode");
                if (errorCode != null && errorCode.equals("ACK")) {
                    JSONArray catalogsJa = jo.getJSONArray("catalogs");

                    Gson gson = new Gson();
                    this.userChannelList.clear();
                    for (int i = 0; i < catalogsJa.length(); i++) {
                        String catalogJsonStr = catalogsJa.getString(i);
                        // Each array element is taken back out as a string and parsed by Gson into
                        // a ChannelItem.
                        ChannelItem catalog = gson.fromJson(catalogJsonStr, ChannelItem.class);
                        // The list is cleared first, so parsing a second response replaces the
                        // existing list.
                        this.userChannelList.add(catalog);
                    }
                    if (this.userChannelList.size() > 0) {
                        doSaveDbAndInitUi = true;
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (doSaveDbAndInitUi == true) {
            initMenuAndViewPager();
        }
    }

    /**
     * Both the tabs and the pages are built from userChannelList, so tab i always corresponds to
     * page i.
     */
    private void initMenuAndViewPager() {
        initTabColumn();
        initFragment();
    }

    /**
     * These fields hold only the most recently inflated tab; each pass of the loop in
     * initTabColumn overwrites them.
     */
    TextView tv, line;
    View view;

    /**
     * 初始化顶部菜单
     */
    private void initTabColumn() {
        try {
            // Clearing the row first lets onPageSelected call this method again without producing
            // duplicate tabs.
            mRadioGroup_content.removeAllViews();
            int count = userChannelList.size();
            // Passes the screen width and the tab container to the scroll view.
            mColumnHorizontalScrollView.setParam(getActivity(), mScreenWidth, mRadioGroup_content);
            for (int i = 0; i < count; i++) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        mItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = 5;
                params.rightMargin = 5;
                view = mInflater.inflate(R.layout.scroll_menu_item, null);
                tv = view.findViewById(R.id.tv);
                line = (TextView) view.findViewById(R.id.line);
                // The text view's id is set to its list index.
                tv.setId(i);
                tv.setText(userChannelList.get(i).getCatalogName());
                // Only the tab at columnSelectIndex gets the green text and underline; the other
                // tabs keep the colours from the layout.
                if (columnSelectIndex == i) {
                    tv.setSelected(true);
                    line.setSelected(true);
                    line.setBackgroundColor(context.getResources().getColor(R.color.green_default));
                    tv.setTextColor(context.getResources().getColorStateList(R.color.green_default));
                }

                // The click handler compares each child with the clicked view, and the matching
                // child's index becomes the pager page, which in turn fires onPageSelected.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
                            View checkView = mRadioGroup_content.getChildAt(i);
                            if (checkView != v) {
                                checkView.setSelected(false);
                            } else {
                                checkView.setSelected(true);
                                mViewPager.setCurrentItem(i);
                            }
                        }
                    }
                });
                // Tabs are added at index i, so child order matches list order, which the click
                // handler and selectTab rely on.
                mRadioGroup_content.addView(view, i, params);
            }
        } catch (Resources.NotFoundException e) {
            Log.e("==initTabColumn==", "出错了");
            e.printStackTrace();
        }
    }

    /**
     * 初始化Fragment
     */
    private void initFragment() {
        // Pages are created only once; later calls reuse the existing list, so the page count
        // stays at the number of categories from the first build.
        if (fragments.size() <= 0) {
            fragments.clear();
            int count = userChannelList.size();
            for (int i = 0; i < count; i++) {
                NewsListFragment fragment = new NewsListFragment();
                fragments.add(fragment);
            }
        }
        // The child fragment manager is used because the pages are nested inside this fragment.
        NewsFragmentPagerAdapter pagerAdapter = new NewsFragmentPagerAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(pagerAdapter);
        mViewPager.setOnPageChangeListener(pageListener);
    }

    /**
     * ViewPager切换监听方法
     */
    public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.e("position==", position + "");
            try {
                // Records and scrolls to the chosen tab, then rebuilds the row so the green
                // highlight moves to the new position.
                mViewPager.setCurrentItem(position);
                selectTab(position);
                initTabColumn();
            } catch (Exception e) {
                Log.e("====OnPageChangeListener==", "出错了");
                e.printStackTrace();
            }
        }
    };

    /**
     * 选择的Column里面的Tab
     */
    private void selectTab(int tabPosition) {
        // Stored so the next initTabColumn highlights this tab.
        columnSelectIndex = tabPosition;
        for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
            View checkView = mRadioGroup_content.getChildAt(tabPosition);
            int k = checkView.getMeasuredWidth();
            int l = checkView.getLeft();
            // This offset centres the tab: its left edge plus half its width, minus half the
            // screen. A 216 px tab at left 648 on a 1080 px screen gives 648+108-540=216.
            int i2 = l + k / 2 - mScreenWidth / 2;
            mColumnHorizontalScrollView.smoothScrollTo(i2, 0);
        }

        // Marks only the child at tabPosition as selected.
        for (int j = 0; j < mRadioGroup_content.getChildCount(); j++) {
            View checkView = mRadioGroup_content.getChildAt(j);
            boolean ischeck;
            if (j == tabPosition) {
                ischeck = true;
            } else {
                ischeck = false;
            }
            checkView.setSelected(ischeck);
        }
    }

    private class GetArticleCatalogsThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> reqParamMap = new HashMap<String, String>();
                // Asks for the catalogs that belong to the doctor account type.
                reqParamMap.put("fromAccountType", "doctor");
                WebRequestUtils webReqUtils = WebRequestUtils.getInstance(context);
                // This is a blocking post, which is why it runs on a separate thread and not on
                // the main thread.
                String jsonStr = webReqUtils.synPost("https://m.doctor-app.example/gateway/getArticleCatalogs.action", reqParamMap);
                // A null response sends no message, so the list stays empty and a later resume can
                // try again.
                if (jsonStr != null) {
                    // what 1 matches the case that MyHandler handles.
                    Message msg = handler.obtainMessage(1);
                    msg.getData().putString("catalogsJsonStr", jsonStr);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }
}
