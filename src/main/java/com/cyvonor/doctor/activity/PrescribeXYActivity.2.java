package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cyvonor.doctor.adapter.HorizontalListAdapterV2;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.SoftKeyboardStateHelper;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Drug-picking screen with tabs for common drugs (0), department catalog (1), hospital
 * recommendations (2) and specials (3), plus a name search that takes over the drug area while the
 * search box has focus.
 */
public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener {
    private Context context;

    @ViewInject(id = R.id.hl_common_drug_tag)
    private HorizontalListView comTagHL;
    private HorizontalListAdapterV2 comTagAdapter;
    private List<OptionVO> comTagList = new ArrayList<OptionVO>();
    private String efficacyId, efficacyName;

    @ViewInject(id = R.id.rl_cy_drug)
    private RelativeLayout cyDrugsRL;

    @ViewInject(id = R.id.lv_cy_drug)
    private PullToRefreshListView cyDrugLV;
    private List<Medicine> cyDrugList;
    private DrugBuyAdapter cyAdapter;
    @ViewInject(id = R.id.rl_common_drug)
    private RelativeLayout comDrugRL;
    @ViewInject(id = R.id.lv_com_drug)
    private ListView comDrugLV;
    private List<Medicine> comDrugList;
    private DrugBuyAdapter comAdapter;
    /**
     * 1 shows the department catalog and 0 hides it. Only the department tab toggles it, and the
     * common tab resets it to 0.
     */
    private int showCatalog;// 是否展开目录
    @ViewInject(id = R.id.rl_recom_drug)
    private RelativeLayout recomDrugRL;
    @ViewInject(id = R.id.lv_recom_drug)
    private PullToRefreshListView recomDrugLV;
    private DrugBuyAdapter recomAdapter;
    private List<Medicine> recomDrugList;
    @ViewInject(id = R.id.lv_promot_drug)
    private PullToRefreshListView promotDrugLV;
    private DrugBuyAdapter promotAdapter;
    private List<Medicine> promotDrugList;

    @ViewInject(id = R.id.lv_shopping_car)
    private ListView carLV;
    private ShoppingCarAdater carAdapter;
    private List<Medicine> mMedicineCar;// 药品列表对象信息

    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout searchLLIVS;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    @ViewInject(id = R.id.tv_clear, click = "click")
    private TextView clearTV;
    @ViewInject(id = R.id.tv_cancel_search, click = "click")
    private TextView cancelSearchTV;
    @ViewInject(id = R.id.tv_continue_search, click = "click")
    private TextView continueSearchTV;
    /**
     * Only startSearch sets this flag.
     */
    private int searchOpt = 0;// 判断类型 0-查询 1-搜索
    private TextWatcher watcher0;

    private List<RelativeLayout> radioList;
    private int currentPage;// 当前页
    private List<TextView> menuTextList;
    private List<View> radioLineList;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout menuLL;
    @ViewInject(id = R.id.ll_catalog)
    private LinearLayout catalogsLL;
    @ViewInject(id = R.id.rl_sub_catalogs)
    private RelativeLayout subCatalogsRL;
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
    @ViewInject(id = R.id.rl_menu1, click = "click")
    private RelativeLayout radio1;
    @ViewInject(id = R.id.rl_menu2, click = "click")
    private RelativeLayout radio2;
    @ViewInject(id = R.id.rl_menu3, click = "click")
    private RelativeLayout radio3;
    private boolean isLoading;

    private List<DrugCatalog> top1List;
    private List<String> top1NameList;
    private List<DrugCatalog> top2List;

    private Intent intent;// 意图对象
    private MyHandler handler;// 消息对象

    private DialogSelect existDialog;// 放弃确认对话框

    private String drugName;// 药品名称

    private int totalPages = 0;// 查询所得的总页数
    /**
     * Page for the search list, starting at 1. It is compared with totalPages before each
     * load-more.
     */
    private int myPageNumber = 1;// 下拉刷新时，上拉加载的页码
    /**
     * Set by each pull handler before loading, so the loader knows whether to replace or append.
     */
    private int refreshMode = 1;// 刷新模式 1-下拉刷新， 2-上拉加载
    private int recomPageNumber = 1;
    private int recomTotalPages = 0;
    private int promotPageNumber = 1;
    private int promotTotalPages = 0;
    /**
     * Not blank means the screen was opened from another page. Back then leaves without asking,
     * even with drugs in the cart.
     */
    private String fromPage = "";

    /**
     * 初始化界面数据
     */
    private void initView() {
        top1List = new ArrayList<DrugCatalog>();
        top2List = new ArrayList<DrugCatalog>();
        top1NameList = new ArrayList<String>();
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

        // The tag adapter and the tap handler share comTagList, so selection changes made on its
        // items show after notifyDataSetChanged.
        comTagAdapter = new HorizontalListAdapterV2(context, comTagList);
        comTagHL.setAdapter(comTagAdapter);
        comTagHL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                OptionVO option = comTagList.get(position);
                // A null entry in the tag list makes the tap do nothing, and the current selection
                // is kept.
                if (option == null) {
                    return;
                }
                efficacyId = option.getVal();
                efficacyName = option.getName();
                // Only one efficacy tag is selected at a time. Every tag is cleared first, then
                // the tapped one is marked "Y" before the popular drugs are reloaded.
                for (OptionVO other : comTagList) {
                    other.setSelected("");
                }
                option.setSelected("Y");
                comTagAdapter.notifyDataSetChanged();

                loadPopDrugs();
            }
        });

        comAdapter = new DrugBuyAdapter(PrescribeXYActivity.this, comDrugList, 0);
        comDrugLV.setAdapter(comAdapter);
        comDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View itemView, final int position, long id) {

            }
        });
        cyAdapter = new DrugBuyAdapter(PrescribeXYActivity.this, cyDrugList, 0);
        cyDrugLV.setAdapter(cyAdapter);
        cyDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

            }
        });
        // This list only loads more from the bottom. Pull-down never fires here; the page is reset
        // by the search watcher instead.
        cyDrugLV.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        cyDrugLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                myPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadCyDrugs();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page number goes up before the bounds check. With totalPages 3 and
                // myPageNumber 3, a pull makes it 4, so nothing loads and it stays at 4 until a
                // pull-down or a new search resets it to 1.
                myPageNumber++;
                refreshMode = 2;
                if (myPageNumber <= totalPages) {
                    isLoading = true;
                    loadCyDrugs();

                } else {
                    // Past the last page nothing is requested. The delay keeps the loading footer
                    // visible for 1.5 s before message 99 is sent to the handler.
                    cyDrugLV.postDelayed(new Runnable() {// 正在加载..会显示1500毫秒
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(99);
                        }
                    }, 1500);
                }

            }
        });

        recomAdapter = new DrugBuyAdapter(PrescribeXYActivity.this, recomDrugList, 1);
        recomDrugLV.setAdapter(recomAdapter);
        recomDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

            }
        });
        recomDrugLV.setMode(PullToRefreshBase.Mode.BOTH);
        recomDrugLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                recomPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadCyDrugs();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // Same paging rule as the search list, but counted against recomTotalPages. The
                // loading footer stays for 1 s when there is no next page.
                recomPageNumber++;
                refreshMode = 2;
                if (recomPageNumber <= recomTotalPages) {
                    isLoading = true;
                    loadCyDrugs();
                } else {
                    recomDrugLV.postDelayed(new Runnable() {// 正在加载..会显示1000毫秒
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(99);
                        }
                    }, 1000);
                }
            }
        });

        promotAdapter = new DrugBuyAdapter(PrescribeXYActivity.this, promotDrugList, 0);
        promotDrugLV.setAdapter(promotAdapter);
        promotDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, View itemView, final int position, long id) {

            }
        });
        promotDrugLV.setMode(PullToRefreshBase.Mode.BOTH);
        promotDrugLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                promotPageNumber = 1;
                isLoading = true;
                refreshMode = 1;
                loadCyDrugs();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // Same paging rule, counted against promotTotalPages.
                promotPageNumber++;
                refreshMode = 2;
                if (promotPageNumber <= promotTotalPages) {
                    isLoading = true;
                    loadCyDrugs();
                } else {
                    promotDrugLV.postDelayed(new Runnable() {// 正在加载..会显示1000毫秒
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(99);
                        }
                    }, 1000);
                }
            }
        });

        carAdapter = new ShoppingCarAdater(this, mMedicineCar);
        carLV.setAdapter(carAdapter);
        // 文字变化监听器
        watcher0 = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every edit starts a fresh search. The page number goes back to 1 and old results are
            // cleared before the new query, so pages from an earlier term never mix with the new
            // one.
            @Override
            public void afterTextChanged(Editable s) {

                // 1.搜索更换时需重置页码
                myPageNumber = 1;
                cyDrugList.clear();

                cyAdapter.notifyDataSetChanged();
                // 2.获得检索框内容
                drugName = s.toString().trim().toUpperCase();
                // A blank term starts no thread, so clearing the box leaves the list empty instead
                // of loading everything.
                if(UtilString.isNotBlank(drugName)){
                    clearTV.setVisibility(View.VISIBLE);
                    new loadCyDrugsThread().start();
                }else{
                    clearTV.setVisibility(View.GONE);
                }
            }
        };

        /**
         * mSearchET搜索框：焦点变化时切换搜索状态
         */
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    startSearch(true);
                    continueSearchTV.setVisibility(View.VISIBLE);
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    // While editing, the hint is emptied so it does not sit under the cursor. A
                    // span is still set so the 14dp size stays the same as in the unfocused hint.
                    SpannableString string = new SpannableString("");// 提示文字大小设为14dp
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    // Span end is string.length(), so the span covers the whole hint. For the
                    // empty hint that range is 0 to 0.
                    string.setSpan(ass, 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(string);
                } else {
                    startSearch(false);
                    continueSearchTV.setVisibility(View.GONE);
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString string1 = new SpannableString("搜索药名");// 提示文字大小设为14dp
                    AbsoluteSizeSpan ass1 = new AbsoluteSizeSpan(14, true);
                    string1.setSpan(ass1, 0, string1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(string1);
                }
            }
        });

        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard search key is consumed. Other actions return false and fall
                // through to the default handling.
                boolean flag = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH: // 搜索键
                        // 关闭输入法
                        cancelSearchTV.setVisibility(View.VISIBLE);
                        hideSoftKeyboard();
                        flag = true;
                        break;
                }
                return flag;
            }
        });

        mSearchET.addTextChangedListener(watcher0);
        SoftKeyboardStateHelper softKeyboardStateHelper = new SoftKeyboardStateHelper(findViewById(R.id.total_tv));
        softKeyboardStateHelper.addSoftKeyboardStateListener(new SoftKeyboardStateHelper.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardSize) {
            }

            @Override
            public void onSoftKeyboardClosed() {
                // The cart count is refreshed each time the keyboard closes, since quantities may
                // have been typed in the list while it was open.
                initCarNum();
            }
        });
    }

    /**
     * With focus, search mode hides every tab panel and shows only the search result list, and
     * searchOpt becomes 1. Without focus, searchOpt returns to 0 and only the panel for
     * currentPage comes back; page 0 also collapses the catalog by setting showCatalog to 0. Any
     * other currentPage, such as 3, brings back no panel here.
     */
    private void startSearch(boolean isFocus) {
        searchOpt = 1;
        searchLLIVS.setVisibility(View.GONE);
        cyDrugsRL.setVisibility(View.VISIBLE);
        cyDrugLV.setVisibility(View.VISIBLE);
        subCatalogsRL.setVisibility(View.GONE);
        catalogsLL.setVisibility(View.GONE);
        comDrugRL.setVisibility(View.GONE);
        recomDrugRL.setVisibility(View.GONE);
        // The search layout is applied first and then partly undone, so the losing-focus branch
        // only lists what differs from search mode.
        if (!isFocus) {
            searchOpt = 0;
            searchLLIVS.setVisibility(View.VISIBLE);
            if (currentPage == 0) {// 常用
                showCatalog = 0;
                catalogsLL.setVisibility(View.GONE);
                subCatalogsRL.setVisibility(View.VISIBLE);
                cyDrugsRL.setVisibility(View.VISIBLE);
            } else if (currentPage == 1) {// 科室热销
                comDrugRL.setVisibility(View.VISIBLE);
            } else if (currentPage == 2) {// 全院推荐
                recomDrugRL.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 监听事件
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:// 返回键，存在药品信息时需确认是否放弃
                // Leaving needs no confirmation when the screen was opened from another page
                // (fromPage not blank) or the cart is empty. The null check must come before
                // size().
                if (UtilString.isNotBlank(fromPage) || mMedicineCar == null || mMedicineCar.size() == 0) {
                    finish();
                    return;
                }
                // The dialog's cancel button is labelled "continue editing" and confirm is "give
                // up". So rl_cancel leaves the screen and rl_confirm only closes the dialog.
                existDialog = new DialogSelect(context, "您已添加药品，确定放弃吗？", "", "继续编辑", "放弃", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_cancel:
                                existDialog.dismiss();
                                finish();
                                break;
                            case R.id.rl_confirm:
                                existDialog.dismiss();
                                break;
                        }
                    }
                });
                existDialog.show();
                break;
            case R.id.tv_gotouse: {
                Intent intent = new Intent();
                intent.setClass(context, NewPartnerDrugActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.rl_call_history:
                callPrescription();
                break;
            case R.id.tv_continue_search:
                // "Continue search" only empties the box. The watcher then clears the results, and
                // focus stays so the user can type a new term.
                mSearchET.setText("");
                break;
            case R.id.tv_cancel_search:
                cancelSearch();
                break;
            case R.id.tv_clear:
                clearShoppingCar();
                break;
            case R.id.buy_iv:
            case R.id.tv_close:
                showShoppingCar();
                break;
            case R.id.done_btn:
                configPrescription();
                break;
            case R.id.rl_menu1:
                currentPage = 0;
                changeMenu();
                break;
            case R.id.rl_menu2:// 科室
                showDeptCatalog();
                break;
            case R.id.rl_menu3:// 全院推荐
                currentPage = 2;
                // Opening the recommended or specials tab always starts again from page 1 of that
                // list.
                recomPageNumber = 1;
                changeMenu();
                break;
            case R.id.rl_menu4:// 特价
                currentPage = 3;
                promotPageNumber = 1;
                changeMenu();
                break;
        }
    }

    /**
     * 显示部门目录
     */
    private void showDeptCatalog() {
        // Tapping the department tab while it is already showing toggles the catalog open or
        // closed. Coming from another tab only switches the tab and keeps the last catalog state.
        if (currentPage == 1) {
            if (showCatalog == 1)
                showCatalog = 0;
            else
                showCatalog = 1;
        }
        currentPage = 1;
        changeMenu();
    }

    /**
     * 取消搜索词状态
     */
    private void cancelSearch() {
        // Order matters here. The box is emptied before focus is dropped, so the watcher clears
        // the results first, and losing focus then restores the tab panels.
        hideSoftKeyboard();
        mSearchET.setText("");
        drugName = "";
        mSearchET.clearFocus();
        cyDrugList.clear();
        menuLL.setVisibility(View.VISIBLE);
        // Cancelling a search always returns to the common-drugs tab, whatever tab was open
        // before.
        currentPage = 0;
        refreshListView();
    }
}
