/*
 * Lets a doctor search diseases by name and add one to their own list, using two background HTTP
 * POST threads that hand their replies back to the UI thread through MyHandler. Typing sets the
 * shared diagnosis field and posts message 8, which starts a SearchDiseaseThread. Its reply
 * arrives as message 9 and is applied only if it came from the thread still stored in
 * searchThread; it refills diseaseList with the typed query first and the server's matches after
 * it. Tapping a row starts an addDoctorDiseaseThread, whose reply (message 10) is shown as a
 * toast, while a failure in either thread arrives as message 11.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.OptionVOLeftAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorDiagnosisAddActivity extends BaseActivity implements
        View.OnClickListener {
    @ViewInject(id = R.id.et_search)
    private EditText mSearchET;// 搜索框
    @ViewInject(id = R.id.listView2)
    private ListView mListView2;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(click = "click", id = R.id.tv_confirm)
    private TextView searchConfirmTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    private DialogMsgOpt forceDialog;
    private DialogSelect existDialog;
    private OptionVOLeftAdapter diseaseAdapter;

    private Context context;
    private SharedPreferences sharedata;
    /**
     * Login name read from the "data" preferences, or empty if absent; every request sends it as
     * fromAccountNo.
     */
    private String accountNo;
    private MyHandler handler;
    private TextWatcher watcher0;
    /**
     * Backing list shared by reference with diseaseAdapter, so every change must be followed by
     * notifyDataSetChanged. After a successful search, index 0 is the query itself with an empty
     * val, and later rows carry the server's disease id in val. It is only changed on the UI
     * thread.
     */
    private List<OptionVO> diseaseList = new ArrayList<OptionVO>();
    /**
     * Written on the UI thread. A SearchDiseaseThread copies it when it is built, while
     * addDoctorDiseaseThread reads it later from its own thread.
     */
    private String diagnosis = "";
    /**
     * When blank, the add request names the disease by the text in diagnosis instead of by id.
     */
    private String diseaseId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_diagnosis_add);
        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        // Created before any listener or thread can post to it; it is bound to the main thread's
        // looper because onCreate runs there.
        handler = new MyHandler(this);
        diseaseAdapter = new OptionVOLeftAdapter(context, diseaseList, "", "white");
        mListView2 = findViewById(R.id.listView2);
        mListView2.setAdapter(diseaseAdapter);
        mListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Tapping row 0 leaves diseaseId blank, so the add request sends the name. For
                // example, typing "flu" yields the query row "FLU", and tapping it posts
                // diseaseName "FLU" with an empty diseaseId.
                OptionVO vo = diseaseList.get(position);
                diseaseId = vo.getVal();
                diagnosis = vo.getName();
                // Both fields are set before the thread starts, because run reads them rather than
                // copying them at construction.
                new addDoctorDiseaseThread().start();
            }
        });

        watcher0 = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit that leaves non-blank text starts a new search thread through message
                // 8; only the reply of the latest search thread is applied to the list.
                String text = s.toString().trim().toUpperCase();// 拿到输入的字符串
                // diagnosis is shared with the add thread, which reads it when it builds its
                // request; each search thread keeps its own copy of the query.
                diagnosis = text;
                // Blank text posts nothing, so clearing the box leaves the last results in the
                // list until something else clears them.
                if (!UtilString.isBlank(diagnosis)) {
                    handler.sendEmptyMessage(8);
                }
            }
        };
        mSearchET.addTextChangedListener(watcher0);
        mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                // While focused, the cancel button is visible and the hint is empty; on losing
                // focus the hint text returns, at the same 14dip size.
                if (hasFocus) {
                    cancelSearchTV.setVisibility(View.VISIBLE);

                    SpannableString ss = new SpannableString("");
                    // The second argument true makes 14 a dip size; the span covers the whole hint
                    // string.
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);// 定义hint的值

                } else {
                    cancelSearchTV.setVisibility(View.GONE);
                    SpannableString ss = new SpannableString("请输入诊断病名");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);// 定义hint的值
                }
            }
        });
        mSearchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action is consumed (return true); any other action returns false
                // so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    diagnosis = mSearchET.getText().toString();
                    mSearchET.setText("");
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Puts the box back in the same state the unfocused branch of the focus listener produces:
     * empty text, hidden cancel button, 14dip hint.
     */
    private void clearSearch() {
        mSearchET.setText("");
        cancelSearchTV.setVisibility(View.GONE);


        SpannableString ss = new SpannableString("请输入诊断病名");
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSearchET.setHint(ss);// 定义hint的值
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before super.onDestroy so none stays attached to a window that is
        // going away; loadingDialog comes from BaseActivity.
        if (null != loadingDialog)
            loadingDialog.dismiss();
        if (null != forceDialog)
            forceDialog.dismiss();
        if (null != existDialog)
            existDialog.dismiss();
        super.onDestroy();
    }


    private SearchDiseaseThread searchThread = null;

    /**
     * Replacing the reference makes any earlier thread stale. That thread still finishes its
     * request, but its message 9 fails the identity check in MyHandler and is dropped, so only the
     * newest query fills the list.
     */
    private void searchDisease() {
        searchThread = new SearchDiseaseThread();
        searchThread.start();
    }

    /**
     * An empty reply is ignored. On "ACK" the list is rebuilt as the query row followed by one row
     * per entry of "diseases", so query "FLU" with two matches gives three rows. Any other code
     * shows errorMsg as a toast. A JSONException from a missing key is printed and the rest of the
     * method is skipped.
     */
    private void afterSearchSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(resultJsonStr);
            String errorCode = object.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                diseaseList.clear();
                // Reading searchThread.query is consistent because MyHandler only calls this
                // method when the reply's sender is the current searchThread.
                diseaseList.add(new OptionVO(searchThread.query, "", "", "", ""));
                JSONArray jsonArray = object.getJSONArray("diseases");
                if (null != jsonArray && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        diseaseList.add(new OptionVO(json.getString("name"), "", json.getString("diseaseId"), "", ""));
                    }
                }
                diseaseAdapter.notifyDataSetChanged();
            } else {
                String errorMsg = object.getString("errorMsg");
                Toast.makeText(DoctorDiagnosisAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * errorMsg is shown for success and failure alike. On "ACK", if the list holds exactly one row
     * (the query row, meaning the search found no matches), the box and list are cleared. When
     * matches exist they stay, so more can be added.
     */
    private void afterAddSuccess(String resultJsonStr) {
        if (TextUtils.isEmpty(resultJsonStr)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(resultJsonStr);
            String errorCode = object.getString("errorCode");
            String errorMsg = object.getString("errorMsg");
            Toast.makeText(DoctorDiagnosisAddActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                if (null != diseaseList && diseaseList.size() == 1) {
                    mSearchET.setText("");
                    diseaseList.clear();
                    diseaseAdapter.notifyDataSetChanged();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void goback() {
        // Always reports RESULT_OK to the starting activity, whether or not anything was added.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Bound through the click attribute of ViewInject; only back and cancel have cases here.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                goback();
                break;
            case R.id.tv_cancel_search:
                mSearchET.setText("");
                diagnosis = "";
                // Dropping any queued message 8 stops a pending search from starting, and nulling
                // searchThread makes a reply from one already running fail the identity check.
                // Together they keep old results from reappearing after the list is cleared.
                handler.removeMessages(8);
                searchThread = null;
                mSearchET.clearFocus();
                diseaseList.clear();
                diseaseAdapter.notifyDataSetChanged();

                hideSoftKeyboard();// 隐藏软键盘
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard hides whichever view held focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Its query field is initialised at construction, and searchDisease is called from
     * handleMessage on the UI thread. Later edits to diagnosis therefore do not change this
     * request.
     */
    private class SearchDiseaseThread extends Thread {
        private final String query = diagnosis;

        public void run() {
            super.run();
            try {
                // 将参数传递给webrequesthttp工具类
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", accountNo);
                map.put("diseaseName", query);
                String url = "https://m.clinic-gateway.example/gateway/searchDiseaseByDeparmentV2.action";
                WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
                // Blocking network call, so it runs here on the worker thread rather than on the
                // UI thread.
                String resultJsonStr = web.synPost(url, map);
                Message msg = handler.obtainMessage(9);
                // The thread itself travels in msg.obj so MyHandler can tell whether this reply is
                // from the latest search.
                msg.obj = this;
                Bundle data = msg.getData();
                data.putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(11);
                Bundle data = msg.getData();
                data.putString("errorMsg", "网络异常，请稍后重试。");
                handler.sendMessage(msg);
                return;
            }

        }
    }


    /**
     * Reads diseaseId and diagnosis when run executes, not when the thread is created. A server
     * row sends only its id, and the query row also sends diseaseName. Its reply (message 10)
     * carries no sender, so every add reply is shown.
     */
    private class addDoctorDiseaseThread extends Thread {
        public void run() {
            super.run();
            try {
                // 将参数传递给webrequesthttp工具类
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("fromAccountNo", accountNo);
                map.put("diseaseId", diseaseId);
                if (UtilString.isBlank(diseaseId)) {
                    map.put("diseaseName", diagnosis);
                }
                String url = "https://m.clinic-gateway.example/gateway/addDoctorDiseaseGood.action";
                WebRequestUtils web = WebRequestUtils.getInstance(getApplicationContext());
                String resultJsonStr = web.synPost(url, map);
                Message msg = handler.obtainMessage(10);
                Bundle data = msg.getData();
                data.putString("resultJsonStr", resultJsonStr);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(11);
                Bundle data = msg.getData();
                data.putString("errorMsg", "网络异常，请稍后重试。");
                handler.sendMessage(msg);
                return;
            }

        }
    }

    /**
     * Shows one row per AdviceVO with its title and a delete icon. A new row view is inflated on
     * every call, since convertView is not reused.
     */
    private class DiagnoseAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private List<AdviceVO> balanceList;

        DiagnoseAdapter(Context context, List<AdviceVO> balanceList) {
            inflater = LayoutInflater.from(context);
            this.balanceList = balanceList;
        }

        @Override
        public int getCount() {
            if (null != balanceList) {
                return balanceList.size();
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
            convertView = inflater.inflate(R.layout.adaptor_diagnose_selected, null);
            TextView nameTV = convertView.findViewById(R.id.tv_item_name);
            ImageView deleteIV = convertView.findViewById(R.id.delete_icon_iv);
            AdviceVO vo = balanceList.get(position);
            if (null != vo) {
                nameTV.setText(vo.getTitle());
                // The position is stored on the icon, and the listener reads it back at click time
                // to find the AdviceVO.
                deleteIV.setTag(position);
                deleteIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        AdviceVO vo = balanceList.get(position);
                        if (null != vo) {
                            // Hands the tapped title to MyHandler as message 13, under the key
                            // "deleteDisgnosis".
                            Message msg = handler.obtainMessage(13);
                            Bundle data = msg.getData();
                            data.putString("deleteDisgnosis", vo.getTitle());
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
            return convertView;
        }
    }

    /**
     * Static, and holds the activity only through a weak reference, so queued messages do not keep
     * a destroyed activity alive. Once the activity is collected, incoming messages are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorDiagnosisAddActivity> mActivity;

        MyHandler(DoctorDiagnosisAddActivity activity) {
            mActivity = new WeakReference<DoctorDiagnosisAddActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorDiagnosisAddActivity theActivity = mActivity.get();
            if (null == theActivity) {
                return;
            }

            switch (msg.what) {
                case 8:
                    theActivity.searchDisease();
                    break;
                case 9:
                    // Identity check against the thread that is current now; replies from replaced
                    // or cancelled searches fall through without effect.
                    if (msg.obj == theActivity.searchThread) {
                        theActivity.afterSearchSuccess(msg.getData().getString("resultJsonStr"));
                    }
                    break;
                case 10:
                    theActivity.afterAddSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 11:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }

    }

}
