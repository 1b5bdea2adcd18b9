/*
 * Shows a paged, searchable list of the logged-in account's patient addresses and hands the tapped
 * address back to the caller as an activity result. Each network call runs a blocking POST on its
 * own thread (GetAddressListThread, delPatientAddressThread) and posts a message code to
 * MyHandler, which calls back into the activity on the main thread to parse JSON into detailList,
 * refresh the adapter and close the pull-to-refresh state. pageNumber, totalPages, fullName,
 * isLoading and reloadPending are shared by these threads and the UI callbacks. loadAddress starts
 * a fetch only when none is running; otherwise it marks a reload, which runPendingReload starts
 * once the current fetch finishes. A long-press menu on each row offers delete (after a confirm
 * dialog) and edit through AddressNewActivity, and any address that screen returns is passed on as
 * this activity's result.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.PatientAddress;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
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

public class AddressListActivity extends BaseActivity {
    private static final String TAG = "收到明细列表";
    /**
     * Created in onCreate on the main thread, so every message the worker threads send here is
     * handled on the UI thread.
     */
    private AddressListActivity.MyHandler handler;
    private SharedPreferences sharedata;
    private String accountNo;
    private Intent intent;
    private Context context;
    private List<PatientAddress> detailList;
    private DetailAdapter mAdapter;
    private DialogSelect existDialog;

    /**
     * Taken from each list response and compared with pageNumber on pull-up; while it is still 0,
     * before any response, a pull-up sends no request and only ends the refresh.
     */
    private int totalPages = 0;
    /**
     * 1-based page sent with each list request; set back to 1 for every fresh load and incremented
     * by pull-up.
     */
    private int pageNumber = 1;
    private String prescriptionId;
    private String fullName;
    /**
     * True from the start of a list fetch until its thread finishes; loadAddress checks it so that
     * only one deferred fetch is queued while another is running.
     */
    private boolean isLoading;
    /**
     * Set when loadAddress is called during a fetch, and consumed by runPendingReload after that
     * fetch ends.
     */
    private boolean reloadPending;
    private int pageSize;
    /**
     * Set when Delete is chosen in the row menu; read both by the delete thread and by the removal
     * after the server acknowledges.
     */
    private Long selectedAddressId;

    private TextWatcher searchWatcher;
    /**
     * Trimmed, upper-cased search text, copied into fullName, which is the name filter sent with
     * each list request.
     */
    private String searchKeyword = "";

    @ViewInject(id = R.id.listview)
    private PullToRefreshListView mListView;

    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;

    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;

    @ViewInject(click = "click", id = R.id.iv_close)
    private ImageView closeIV;

    @ViewInject(click = "click", id = R.id.rl_add_address)
    private RelativeLayout rlAddAddress;


    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
        intent = getIntent();
        context = this;
        handler = new AddressListActivity.MyHandler(this);
        // Login name from the private "data" preferences, or an empty string if it is absent; sent
        // as fromAccountNo with both requests.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        // May be null; the list request then sends an empty string for it.
        prescriptionId = intent.getStringExtra("prescriptionId");

        pageNumber = 1;
        pageSize = 20;
        fullName = "";
        isLoading = false;

        mListView = findViewById(R.id.listview);
        detailList = new ArrayList<PatientAddress>();
        // The adapter holds this same list instance, so adding to or removing from detailList and
        // then calling notifyDataSetChanged updates the rows.
        mAdapter = new DetailAdapter(context, detailList);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the pull-to-refresh header takes position 0
                int i = position;
                if (detailList != null && detailList.size() > 0) {
                    i = i - 1;
                }
                PatientAddress patientAddress = detailList.get(i);
                if (patientAddress != null) {
                    // Returns the intent that started this activity, with the chosen address
                    // added, so the caller gets back its own extras as well.
                    intent.putExtra("patientAddress", patientAddress);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        // Registered on the inner ListView, so menu positions include the header row, which is why
        // the menu handlers subtract 1.
        registerForContextMenu(mListView.getRefreshableView());

        // BOTH turns on pull-down, which reloads page 1, and pull-up, which asks for the next
        // page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down empties the rows at once and starts a fetch directly, without going
                // through loadAddress's isLoading check.
                pageNumber = 1;
                isLoading = true;
                detailList.clear();
                mAdapter.notifyDataSetChanged();
                new GetAddressListThread().start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                Log.e("上拉加载", "上拉加载");
                // The page is incremented before the check; for example, with totalPages 3 and
                // pageNumber 3, it becomes 4, 4 > 3, and no request is sent.
                pageNumber++;
                if (pageNumber <= totalPages) {//当页数不大于总页数
                    isLoading = true;
                    new GetAddressListThread().start();
                } else {
                    Log.e("总大小", "" + detailList.size());
                    // With no further page, message 4 is sent after 1000 ms so the pull-up
                    // indicator closes through closeLoadingRL.
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(4);
                        }
                    }, 1000);
                }
            }
        });

        initSearchView();
        // First load: page 1 with an empty fullName filter.
        loadAddress();
    }

    private void loadAddress() {
        // Without a network nothing is started or marked pending, so the list stays as it is.
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            // While a request is in flight, the load is deferred and runs once that request ends.
            if (!isLoading) {
                isLoading = true;
                new GetAddressListThread().start();
            } else {
                reloadPending = true;
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is used for both adding and editing an address; any address that comes
        // back is passed straight to this activity's caller, closing the list.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    PatientAddress patientAddress = (PatientAddress) data.getSerializableExtra("patientAddress");
                    if (patientAddress != null) {
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs for message code 2 and only hides the loading dialog.
     */
    private void showEmptyRL() {
        hideLoadingDialog();
    }

    private void showListView() {
        hideLoadingDialog();
        // Locks on detailList while the adapter is notified and the pull-to-refresh state is
        // ended.
        synchronized (detailList) {
            mAdapter.notifyDataSetChanged();
            mListView.onRefreshComplete();
        }
    }

    /**
     * Runs for message 41 after the server acknowledged the delete, and drops the first row whose
     * id matches selectedAddressId.
     */
    private void refreshAddressAfterDel() {
        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
        if (detailList != null && detailList.size() > 0) {
            for (PatientAddress patientAddress : detailList) {
                if (patientAddress.getAddressId() == selectedAddressId) {
                    detailList.remove(patientAddress);
                    // Stopping right after remove ends the for-each loop before its iterator
                    // advances over the changed list, which would throw
                    // ConcurrentModificationException.
                    break;
                }
            }
            refreshListView();
        } else {
            refreshListView();
        }
    }

    private void refreshListView() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Handles message 5: reads totalPages and the "addresses" array, and maps each element back to
     * text and then through Gson into a PatientAddress.
     */
    private void afterLoadingAddressSuccess(String resultJsonStr) {
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            totalPages = jsonObject.getInt("totalPages");
            JSONArray patientAddresses = jsonObject.getJSONArray("addresses");
            if (patientAddresses != null && patientAddresses.length() > 0) {
                // Page 1 replaces the rows, but only when the array has entries; later pages are
                // appended after the rows already shown.
                if (pageNumber == 1) {
                    detailList.clear();
                }
                for (int i = 0; i < patientAddresses.length(); i++) {
                    JSONObject addressJson = patientAddresses.getJSONObject(i);
                    String s = addressJson.toString();
                    Gson gson = new Gson();
                    PatientAddress patientAddress = gson.fromJson(s, PatientAddress.class);
                    detailList.add(patientAddress);

                    mAdapter.notifyDataSetChanged();
                }
            }
            // Message 1 leads to showListView, which hides the dialog, notifies the adapter and
            // closes the refresh indicator.
            handler.sendEmptyMessage(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after a parse failure too, so a reload queued during this fetch still starts even
        // though message 1 is not sent.
        runPendingReload();
    }

    /**
     * Runs for message 4, sent when a fetch returns null or throws, or when a pull-up goes past
     * the last page.
     */
    private void closeLoadingRL() {
        mListView.onRefreshComplete();
        runPendingReload();
    }

    /**
     * Starts a single queued reload from page 1 with the current fullName; for example, if "AB" is
     * typed while the request for "A" runs, the reload for "AB" starts once the "A" result has
     * been handled.
     */
    private void runPendingReload() {
        if (reloadPending) {
            reloadPending = false;
            pageNumber = 1;
            loadAddress();
        }
    }

    /**
     * Click target named in the ViewInject annotations on the close, cancel, add and back views.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                cancelSearch();
                break;
            case R.id.tv_cancel_search:
                // Clearing the text fires afterTextChanged, which empties the list for blank text;
                // loadAddress below then fetches page 1 with an empty filter.
                mSearchET.setText("");
                cancelSearchTV.setVisibility(View.GONE);
                hideSoftKeyboard();
                pageNumber = 1;
                loadAddress();
                break;
            case R.id.rl_add_address:
                // Request code 1 routes the new address through onActivityResult back to this
                // activity's caller.
                startActivityForResult(new Intent(context, AddressNewActivity.class),1);
                break;
            case R.id.toback:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Subtracts 1 for the header row at position 0, the same offset the item-click handler
        // uses.
        PatientAddress mRecipe = detailList.get(info.position - 1);
        if (mRecipe instanceof PatientAddress) {
                // Item ids 1 and 2 are the cases onContextItemSelected switches on: 1 deletes, 2
                // edits.
                menu.add(Menu.NONE, 1, Menu.NONE, "删除");
                menu.add(Menu.NONE, 2, Menu.NONE, "修改");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        PatientAddress patientAddress = detailList.get(menuInfo.position - 1);
        int itemId = item.getItemId();
            switch (itemId) {
                case 1:
                    if (patientAddress != null) {
                        selectedAddressId = patientAddress.getAddressId();
                        confirmDelArticle();
                    }
                    break;
                case 2:
                    if (patientAddress != null) {
                        Intent intent = new Intent(context, AddressNewActivity.class);
                        intent.putExtra("editAddress", patientAddress);
                        // The edit screen gets the row under "editAddress" and request code 1, so
                        // an address it returns is forwarded just like a new one.
                        startActivityForResult(intent,1);
                    }
            }

        return super.onContextItemSelected(item);
    }

    private void confirmDelArticle() {
        // Kept in a field so the button listener can dismiss it and onDestroy can close it if the
        // activity ends while it is open.
        existDialog = new DialogSelect(context, "确定删除患者地址吗？", "", "确定", "取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        // The delete thread sends the selectedAddressId that was stored just
                        // before this dialog opened.
                        new delPatientAddressThread().start();
                        break;
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * Holds a row's three TextViews, stored with setTag, so a recycled row view skips the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView infoTV;

        TextView addressTV;

        TextView defaultTV;
    }

    private class DetailAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * The same list object as detailList, so the count and rows always follow the activity's
         * list.
         */
        private List<PatientAddress> balanceList;

        DetailAdapter(Context context, List<PatientAddress> balanceList) {
            this.inflater = LayoutInflater.from(context);
            this.balanceList = balanceList;
        }

        @Override
        public int getCount() {
            if (balanceList != null) {
                return balanceList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed values; the click and menu handlers index
            // detailList themselves.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddressListActivity.ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_address_list, null);
                holder = new AddressListActivity.ViewHolder();
                holder.infoTV = (TextView) convertView
                        .findViewById(R.id.info_tv);
                holder.addressTV = convertView.findViewById(R.id.address_tv);
                holder.defaultTV = convertView.findViewById(R.id.default_tv);
                convertView.setTag(holder);
            } else {
                holder = (AddressListActivity.ViewHolder) convertView.getTag();
            }
            PatientAddress patientAddress = balanceList.get(position);
            if (patientAddress != null) {
                String patientInfo = patientAddress.getContactName() + " " + patientAddress.getContactMobile();
                holder.infoTV.setText(patientInfo);
                String address = patientAddress.getProvince() + " " + patientAddress.getCity() + " " + patientAddress.getCounty() + " " + patientAddress.getAddress();
                holder.addressTV.setText(address);
                // getDefaultAddress returns a Boolean that may be null; null is treated as not the
                // default, so the label is hidden.
                if (patientAddress.getDefaultAddress() != null && patientAddress.getDefaultAddress()) {
                    holder.defaultTV.setVisibility(View.VISIBLE);
                } else {
                    holder.defaultTV.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive; messages that arrive after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<AddressListActivity> mActivity;

        MyHandler(AddressListActivity activity) {
            mActivity = new WeakReference<AddressListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AddressListActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Codes: 1 list ready, 2 hide dialog, 4 end refresh after a failure or past the last
            // page, 5 raw list JSON in the data bundle, 41 delete acknowledged.
            switch (msg.what) {
                case 1:
                    theActivity.showListView();
                    break;
                case 2:
                    theActivity.showEmptyRL();
                    break;
                case 4:
                    theActivity.closeLoadingRL();
                    break;
                case 5:
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterLoadingAddressSuccess(resultJsonStr);
                    break;
                case 41:
                    theActivity.refreshAddressAfterDel();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the confirm dialog so it does not outlive its activity window.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initSearchView() {
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit to non-blank text reloads from page 1 with the new filter; blank text
                // clears the rows without a request.
                searchKeyword = s.toString().trim().toUpperCase();
                fullName = searchKeyword;
                if (UtilString.isNotBlank(searchKeyword)) {
                    closeIV.setVisibility(View.VISIBLE);
                    pageNumber = 1;
                    loadAddress();
                } else {
                    closeIV.setVisibility(View.GONE);
                    detailList.clear();
                    mAdapter.notifyDataSetChanged();
                }
            }
        };

        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The cancel button is shown only while the search box has focus.
                if (hasFocus) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                }
            }
        });

        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search key only hides the keyboard and returns true to consume the action,
                // because typing has already started the load.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
        mSearchET.addTextChangedListener(searchWatcher);
    }


    /**
     * Clearing the text runs the watcher, which empties the rows; openKeyboard is then called with
     * the handler and a value of 300.
     */
    private void cancelSearch() {
        hideSoftKeyboard();
        mSearchET.setText("");
        searchKeyword = "";
        openKeyboard(handler, 300);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window the activity's decor view belongs to, whichever
        // view has focus.
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView()
                .getWindowToken(), 0);
    }

    private class delPatientAddressThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> requestParamsMap = new HashMap<String, String>();
                requestParamsMap.put("fromAccountNo", accountNo);
                requestParamsMap.put("fromAccountType", "doctor");
                requestParamsMap.put("addressId", "" + selectedAddressId);
                // A blocking POST made on this worker thread, not on the UI thread.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/delDoctorPatientAddress.action", requestParamsMap);
                // Only a response whose errorCode is ACK counts as a successful delete. Otherwise
                // nothing is posted, and the row stays in the list.
                if (resultJsonStr != null && resultJsonStr.length() > 0
                        && "ACK".equals(new JSONObject(resultJsonStr).optString("errorCode"))) {
                    handler.sendEmptyMessage(41);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Failure path: Thread.run with no Runnable does nothing, so the thread just ends and
            // no message is sent.
            super.run();
        }
    }

    private class GetAddressListThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> requestParamsMap = new HashMap<String, String>();
                requestParamsMap.put("fromAccountNo", accountNo);
                // pageNumber, pageSize and fullName are read when the thread runs, so a change
                // made before then is included in this request.
                requestParamsMap.put("pageNumber", "" + pageNumber);
                requestParamsMap.put("pageSize", "" + pageSize);
                requestParamsMap.put("fullName", "" + fullName);
                requestParamsMap.put("prescriptionId", prescriptionId != null ? prescriptionId : "");

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/getDoctorAddresses.action", requestParamsMap);
                if (resultJsonStr != null) {
                    // Cleared before the result is posted, so a loadAddress call from this point
                    // on starts a new thread instead of being deferred.
                    isLoading = false;
                    Log.e(TAG, resultJsonStr);
                    // The raw JSON travels in the message's data bundle under "resultJsonStr" and
                    // is parsed on the main thread for code 5.
                    Message msg = handler.obtainMessage(5);
                    Bundle bundle = msg.getData();
                    bundle.putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null response or an exception ends up here; message 4 closes the refresh indicator
            // and starts any queued reload.
            isLoading = false;
            handler.sendEmptyMessage(4);
            super.run();
        }
    }
}
