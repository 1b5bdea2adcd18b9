/*
 * Lists the logged-in doctor's chat records and keeps a local map of that doctor's patients.
 * onCreate reads the account from the "data" preferences and loads the matching Patient rows from
 * a FinalDb database into patientMap, keyed by account number. It also turns app notifications on,
 * queues a delayed handler message and registers a receiver for "prescriptionSended" broadcasts
 * that calls refresh. onCreateView binds the annotated views, and onResume calls refresh unless
 * isRefreshing is set. The handler coordinates background downloads: threadCount and callbackCount
 * are compared, and when they match the flags reset, refresh runs and the host IndexActivity
 * updates its unread count.
 */
package com.cyvonor.doctor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.IndexActivity;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.adapter.SwipeAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.ChatVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.view.SwipeListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 聊天记录Fragment
 *
 */
public class ChatListFragment extends Fragment implements AbsListView.OnScrollListener{
    @ViewInject(id = R.id.open_city_lv)
    private SwipeListView recordslist;

    private SwipeAdapter chatListAdapter;
    private LayoutInflater inflater;
    private Context context;
    private SharedPreferences sharedata;
    private MyApplication app;
    /**
     * Login name of the doctor; it is empty when the preference is missing, and then the patient
     * query matches only rows whose doctorAccountNo is empty.
     */
    private String fromAccountNo = "";
    // 搜索框
    @ViewInject(click = "click", id = R.id.doctorlist_ll_select_name)
    private LinearLayout llSelectByName;
    @ViewInject(id = R.id.doctorlist_et_select_name)
    private EditText etSelectByName;

    @ViewInject(id = R.id.doctorlist_tv_select_name)
    private TextView tvSelectByName;
    // 接受消息的广播
    private NewMessageBroadcastReceiver receiver;
    private String newFriend;

    @ViewInject(id = R.id.ll_network_unavailable_tip)
    public RelativeLayout networkRL;

    /**
     * 患者消息记录
     */
    private HashMap<String, Patient> tempChatVOMap = new HashMap<String, Patient>();
    /**
     * Known patients of this doctor by account number; DeletePatitentReceiver checks membership
     * here before it refreshes.
     */
    private HashMap<String, Patient> patientMap;

    /**
     * onResume skips refresh while this is true; onCreate sets it false and handler message 2
     * clears it once callbackCount reaches threadCount.
     */
    private boolean isRefreshing;
    private int unCount;
    /**
     * Works as a pair with callbackCount: handler message 2 counts finished downloads against this
     * total and resets both to zero when they meet.
     */
    private int threadCount = 0;
    private int callbackCount = 0;

    /**
     * 需要删除
     */
    private List<String> deleteAccounts;
    /**
     * 需要新增
     */
    private List<String> addAccounts;
    private FinalDb finalDb;
    /**
     * 处方发送成功后广播
     */
    private BroadcastReceiver prescriptionSendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Aborting is only valid for an ordered delivery; there, with this receiver's priority
            // of 5, it stops lower-priority receivers from seeing the same broadcast.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            refresh();

        }
    };
    private IntentFilter prescriptionSendFilter;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化
        context = getActivity();
        // Opens the database file at schema version 4 with the debug flag on, passing
        // FinalDbUpdateListener as the upgrade listener.
        finalDb = FinalDb.create(MyApplication.getInstance(),
                "ananjiayouhaoyi.db", true, 4,
                new FinalDbUpdateListener());

        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        fromAccountNo = sharedata.getString("loginname", "");
        List<Patient> patientList;
        try {
            // 转义单引号，避免拼接的查询条件被篡改
            patientList = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + fromAccountNo.replace("'", "''") + "'");
        } catch (Exception e) {
            // Any query failure leaves an empty list, so patientMap is built empty instead of
            // onCreate failing.
            patientList = new ArrayList<Patient>();
            e.printStackTrace();
        }

        patientMap = new HashMap<String, Patient>();

        if (patientList.size() > 0) {
            for (Patient patient : patientList) {
                // A duplicate account number keeps the last row read.
                patientMap.put(patient.getAccountNo(), patient);
            }
        }

        deleteAccounts = new ArrayList<String>();
        addAccounts = new ArrayList<String>();
        // 设置新消息通知打开
        app = (MyApplication) getActivity().getApplication();
        app.setNotificationOn();

        // 初始化正在刷新的标识
        isRefreshing = false;
        // 延迟加载数据操作
        handler.sendEmptyMessageDelayed(5, 1500);

        // The priority matters only for ordered broadcasts, where receivers with higher values run
        // first.
        prescriptionSendFilter = new IntentFilter("prescriptionSended");
        prescriptionSendFilter.setPriority(5);
        // Registered on the activity taken in onCreate; onDestroy unregisters it through
        // getActivity(), the same host.
        context.registerReceiver(prescriptionSendReceiver, prescriptionSendFilter);
    }

    @Override
    public void onDestroy() {
        if (prescriptionSendReceiver != null)
            getActivity().unregisterReceiver(prescriptionSendReceiver);
        // Clearing the field makes a second onDestroy pass skip unregisterReceiver, which throws
        // IllegalArgumentException for a receiver that is no longer registered.
        prescriptionSendReceiver = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_chatlist, container,
                false);
        // Must run before networkRL is touched below; it fills the @ViewInject fields from this
        // view and routes clicks on llSelectByName to click(View).
        FinalActivity.initInjectedView(this, view);

        // 判断视图是否显示
        boolean isNetWorkOn = NetworkUtil.isNetworkAvail(context);
        // Example: with no connection isNetworkAvail returns false and the tip layout is shown;
        // showError and hideError flip the same view later.
        if (!isNetWorkOn) {
            networkRL.setVisibility(View.VISIBLE);
        } else {
            networkRL.setVisibility(View.GONE);
        }

        initView();

        return view;
    }

    @Override
    public void onResume() {
        init();
        // isRefreshing starts false, so the first resume always calls refresh.
        if (!isRefreshing) {
            Log.e("chatlistfragment", "调用刷新");
            refresh();
        }
        super.onResume();
    }


    public void click(View view) {
        // Swaps the static label for the editable field, then requests focus and asks for the
        // keyboard 500 ms later.
        if (view.getId() == R.id.doctorlist_ll_select_name) {
            tvSelectByName.setVisibility(View.GONE);
            etSelectByName.setVisibility(View.VISIBLE);
            etSelectByName.setFocusable(true);
            etSelectByName.setFocusableInTouchMode(true);
            etSelectByName.requestFocus();
            openKeyboard(new Handler(), 500);
            etSelectByName.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
                    // A start, before and count of zero describe a change that neither removed nor
                    // inserted text; only that case is logged.
                    if (arg1 == 0 && arg2 == 0 && arg3 == 0) {
                        Log.e("输入值", "输入值为空");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            etSelectByName
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Losing focus restores the label and hides the field, undoing the
                            // swap made above.
                            if (!hasFocus) {
                                tvSelectByName.setVisibility(View.VISIBLE);
                                etSelectByName.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * 打开软件盘，并请求焦点
     */
    private void openKeyboard(Handler mHandler, int delayTime) {
        // The delay lets the focus request take effect first; toggleSoftInput shows the keyboard
        // if it is hidden but hides it if it is already up.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, delayTime);
    }


    /**
     * 刷新页面
     */
    public void refresh() {

        // Returns while detached; the cast assumes the host is IndexActivity, and any other host
        // would throw ClassCastException.
        if (((IndexActivity) getActivity()) == null) {
            return;
        }

        /**
         * 当发生账号异地登录时，暂停刷新
         */
        boolean isConflict = ((IndexActivity) getActivity()).isConflict;
        // isConflict is read straight from the host's public field, so refresh does nothing while
        // that flag is true.
        if (isConflict) {
            return;
        }
    }

    /**
     * 显示网络异常控件
     */
    public void showError() {
        // The null check lets callers reach this before onCreateView has bound the view, in which
        // case the call does nothing.
        if (networkRL != null) {
            networkRL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏网络异常控件
     */
    public void hideError() {
        if (networkRL != null) {
            networkRL.setVisibility(View.GONE);
        }
    }

    private void initView() {
        // Reads the first-chat flag with false as default; onPause writes false to it.
        boolean isFirstChat = sharedata.getBoolean("isAppFirstChat", false);
    }

    /**
     * 跳转到聊天界面
     *
     * @param patientAccountNo
     */
    private void goToChat(String patientAccountNo) {
        // Implicit intent resolved by the action string; the receiving chat screen gets the
        // patient account under the "userId" extra.
        Intent intent = new Intent();
        intent.putExtra("userId", patientAccountNo);
        intent.setAction("com.cyvonor.doctor.activity.chat");
        startActivity(intent);
    }

    @Override
    public void onPause() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        // commit writes synchronously, so the false value is stored before the fragment pauses.
        sharedata.edit().putBoolean("isAppFirstChat", false).commit();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void init() {

    }


    /**
     * Carries one patient account and a delete flag into a background run.
     */
    private class PatientDownloadThread extends Thread {
        private String accountNo;
        private boolean delete;

        PatientDownloadThread(String accountNo, boolean delete) {
            this.accountNo = accountNo;
            this.delete = delete;
        }

        @Override
        public void run() {
            super.run();

        }
    }

    /**
     * 刷新页面的Handler
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages are dispatched on what; message 5 from onCreate and any other unlisted
            // value reach the default branch.
            switch (msg.what) {
                case 1:
                    if (newFriend != null) {
                        newFriend.equals("Y");
                    }
                    break;
                // 会话记录排序完成，刷新列表
                case 2:
                    callbackCount++;

                    // An arg1 of 1 with a non-null account in obj marks that account for deletion.
                    if (msg.arg1 == 1 && msg.obj != null) {
                        deleteAccounts.add((String) msg.obj);
                    }
                    // Example: with threadCount 3, the third message 2 makes the counts equal, so
                    // both counters return to 0, refresh runs and the unread count is updated.
                    if (callbackCount == threadCount) {
                        isRefreshing = false;
                        threadCount = 0;
                        callbackCount = 0;
                        for (String account : deleteAccounts) {
                        }
                        refresh();
                        // 更新就诊人状态栏未读数量
                        ((IndexActivity) getActivity()).updateUnread();
                    }
                    break;
                case 3:
                    // Redraws the list from the adapter's current data.
                    chatListAdapter.notifyDataSetChanged();
                    break;
                case 6:
                    String supplierId = (String) msg.obj;
                    break;
                case 13:
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 消息记录排序
     *
     */
    private class ContentComparator implements Comparator<ChatVO> {
        /**
         * Orders newest first and pushes null times to the end. Example: if o1 is later than o2,
         * o2.compareTo(o1) is negative, so o1 comes first.
         */
        public int compare(ChatVO o1, ChatVO o2) {
            if (o1.getLastTime() == null) {
                return 1;
            }
            if (o2.getLastTime() == null) {
                return -1;
            }
            return o2.getLastTime().compareTo(o1.getLastTime());
        }
    }

    /**
     * 消息接受广播
     *
     */
    private class NewMessageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the sender account and message id extras; each is null when the sender did not
            // add it.
            String from = intent.getStringExtra("from");

            String messageId = intent.getStringExtra("msgid");

        }
    }

    /**
     * 自定义广播
     *
     */
    @SuppressWarnings("unused")
    private class DeletePatitentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("删除患者广播", "启动");
            String deletePatientAccount = intent.getStringExtra("patient");
            Log.e("需要删除的患者", deletePatientAccount + "  =====");
            // Refreshes only for a known patient; a missing extra gives null, which is logged as
            // "null  =====" and then ignored.
            if (deletePatientAccount != null && patientMap.containsKey(deletePatientAccount)) {
                Log.e("删除患者消息记录", "删除患者消息记录");
                refresh();

            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

}
