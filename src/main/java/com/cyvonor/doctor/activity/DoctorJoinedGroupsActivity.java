/*
 * Lists the chat groups the logged-in doctor has joined and returns the one picked to the caller.
 * onCreate binds an empty list to ChatGroupAdapter and starts a background thread that posts the
 * account to the server. The raw reply goes through MyHandler to afterGetExportSuccess on the UI
 * thread, which refills that same list and then asks the handler to refresh the list or show the
 * empty view. Tapping a row returns RESULT_OK with groupNo and groupName extras and finishes the
 * activity.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.ChatGroupAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatGroup;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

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

public class DoctorJoinedGroupsActivity extends BaseActivity {

    private MyHandler handler;
    private FinalDb finalDb;
    private SharedPreferences sharedata;
    private Context context;
    private Intent intent;

    @ViewInject(id = R.id.lv_exports)
    private ListView exportListView;

    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    @ViewInject(id = R.id.search_ll)
    private RelativeLayout searchLL;

    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;

    private ImageView backIV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backTV;

    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;

    /**
     * Cleared when search is cancelled; nothing in this class filters the list by it.
     */
    private String searchKeyword = "";
    private TextWatcher watcher0;
    private ChatGroupAdapter exportAdapter;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;

    /**
     * The adapter holds this same list instance, so it must be changed in place (clear/add) and
     * followed by notifyDataSetChanged, not replaced.
     */
    private List<ChatGroup> exportList;

    private String accountNo;
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_joined_groups);
        intent = getIntent();
        context = DoctorJoinedGroupsActivity.this;
        handler = new MyHandler(this);

        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        // Defaults to an empty string when no login is stored; it is sent as fromAccountNo in the
        // group request.
        accountNo = sharedata.getString("loginname", "");

        finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4,
                new FinalDbUpdateListener());

        exportList = new ArrayList<ChatGroup>();
        exportAdapter = new ChatGroupAdapter(context, exportList);
        exportListView.setAdapter(exportAdapter);
        exportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes exportList directly because the adapter was built over this
                // same list.
                ChatGroup chatGroup = exportList.get(position);
                if (chatGroup != null) {
                    Intent intent = new Intent();
                    intent.putExtra("groupNo", chatGroup.getAccountNo());
                    intent.putExtra("groupName", chatGroup.getName());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        // The groups are loaded once at creation; no path here reloads or retries them.
        loadDoctorJoinedGroups();
    }

    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        super.onDestroy();
    }

    private void loadDoctorJoinedGroups() {
        GetDoctorJoinedGroupsThread getDoctorJoinedGroupsThread = new GetDoctorJoinedGroupsThread();
        getDoctorJoinedGroupsThread.start();
    }

    /**
     * Posts the account with groupType "doctor" synchronously. A non-null reply is forwarded as
     * GET_JOINED_GROUPS_SUCCESS and the thread returns at once. A null reply or an exception falls
     * through to EMPTY_STATUS.
     */
    private class GetDoctorJoinedGroupsThread extends Thread {
        @Override
        public void run() {
            String resultStr = null;
            try {

                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo", accountNo);
                params.put("groupType", "doctor");

                resultStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic-host.example/gateway/getDoctorJoinedGroups.action", params);

                isLoading = false;
                if (null != resultStr) {
                    Message msg = handler.obtainMessage(MyHandler.GET_JOINED_GROUPS_SUCCESS);
                    msg.getData().putString("resultJsonStr", resultStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isLoading = false;
            }
            // MyHandler has no case for EMPTY_STATUS, so its only effect is the hideLoadingDialog
            // call made for every message.
            handler.sendEmptyMessage(MyHandler.EMPTY_STATUS);
            super.run();
        }
    }

    private void hideSoftKeyboard() {
        // The decor view's token is used so the keyboard closes no matter which view holds focus.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Shows the list in place of the empty view and tells the adapter that exportList has changed.
     */
    private void refreshListView() {
        emptyRL.setVisibility(View.GONE);
        exportListView.setVisibility(View.VISIBLE);
        exportAdapter.notifyDataSetChanged();
    }

    private void showEmptyRL() {
        exportListView.setVisibility(View.GONE);
        emptyRL.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same weak-reference pattern as the other screens: messages arriving after the
     * activity has been collected are dropped, and each message first hides the loading dialog.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorJoinedGroupsActivity> mActivity;
        private static final int SHOW_TOAST = 3;
        private static final int EMPTY_STATUS = 4;
        private static final int REFRESH_LIST = 1;
        private static final int EMPTY_LIST = 2;
        private static final int GET_JOINED_GROUPS_SUCCESS = 6;

        MyHandler(DoctorJoinedGroupsActivity activity) {
            mActivity = new WeakReference<DoctorJoinedGroupsActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorJoinedGroupsActivity activity = mActivity.get();
            if (activity == null)
                return;
            if (activity != null) {
                activity.hideLoadingDialog();
            }
            switch (msg.what) {
                case REFRESH_LIST:
                    activity.refreshListView();
                    break;
                case EMPTY_LIST:
                    activity.showEmptyRL();
                    break;
                case GET_JOINED_GROUPS_SUCCESS:
                    activity.afterGetExportSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case SHOW_TOAST:
                    Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Runs on the UI thread from handleMessage, so clearing and filling exportList stays in step
     * with the adapter. An empty reply returns without any message. With errorCode "ACK", each
     * element of data is converted by Gson and a bad element is skipped on its own. For example,
     * two valid objects give two rows and REFRESH_LIST, while an empty array gives EMPTY_LIST.
     */
    private void afterGetExportSuccess(String resultStr) {
        if (TextUtils.isEmpty(resultStr)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            // getString throws JSONException when errorCode is missing; that case, like any
            // non-ACK code, ends in the "failed to get data" toast below.
            String errorCode = jsonObject.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // Clearing comes before data is read, so a reply that has ACK but no data array
                // leaves the list empty and then shows the toast.
                exportList.clear();
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (jsonArray != null && jsonArray.length() > 0) {
                    ChatGroup chatGroup;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            Gson gson = new Gson();
                            chatGroup = gson.fromJson(jsonArray.getJSONObject(i).toString(), ChatGroup.class);
                            exportList.add(chatGroup);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                    handler.sendEmptyMessage(MyHandler.REFRESH_LIST);
                } else {
                    handler.sendEmptyMessage(MyHandler.EMPTY_LIST);
                }

                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message msg = handler.obtainMessage(MyHandler.SHOW_TOAST);
        msg.getData().putString("errorMsg", "获取数据失败");
        handler.sendMessage(msg);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            // Empties the search box and keyword, drops focus and closes the keyboard; the list
            // contents are left unchanged.
            case R.id.tv_cancel_search:
                mSearchET.setText("");
                searchKeyword = "";
                mSearchET.clearFocus();
                hideSoftKeyboard();
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
