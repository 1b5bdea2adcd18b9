/*
 * Lets a doctor name a message-template group and save it, delete the current group, or pick one
 * of the doctor's existing groups from a grid. onCreate reads the login name from the "data"
 * preferences and the group id and name from the intent, then requests the group list. Every
 * request goes through WebRequestUtils with this activity as the callback. onSuccess matches the
 * request address and forwards the raw JSON to MyHandler under a numeric code. The handler hides
 * the loading dialog and calls the matching after-method, and each success path returns its values
 * through setResult and then finishes.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.MyGridView;
import com.cyvonor.view.TitleTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgTemplateGroupEditActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(id = R.id.title_tv)
    private TitleTextView titleTV;
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView mBackIV;
    @ViewInject(id = R.id.et_content)
    private EditText mEditText;
    @ViewInject(id = R.id.gv_advice)
    private MyGridView advicesGV;
    /**
     * Backs the grid adapter, so it must be the same list object the adapter holds. Each entry
     * keeps a group's name as title and its id as adviceId, and grid clicks read it by position.
     */
    private List<AdviceVO> adviceList;
    private DoctorAdviceGridAdapter adapter;
    @ViewInject(id = R.id.rl_save, click = "click")
    private RelativeLayout saveRL;
    private SharedPreferences sharedata;
    /**
     * An empty groupId means a new group is being created. content holds the trimmed name once a
     * save is attempted.
     */
    private String doctorAccountNo, fromActivity, content, groupId;
    private Context context;

    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper.
     */
    private MyHandler handler;
    private DialogSelect existDialog;
    private DialogSelect dialog;
    private DialogMsgOpt forceDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_edit_msg_group);
        handler = new MyHandler(this);

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        fromActivity = intent.getStringExtra("fromActivity");
        // Normalized so the field is never null.
        if (fromActivity == null) {
            fromActivity = "";
        }

        // A blank or missing groupId selects create mode and is stored as an empty string; any
        // other value selects edit mode.
        if (UtilString.isBlank(groupId)) {
            groupId = "";
            titleTV.setText("新增分组");
        } else {
            titleTV.setText("修改分组");
        }
        content = intent.getStringExtra("content");
        if (!UtilString.isBlank(content)) {
            mEditText.setText(content);
        }

        adviceList = new ArrayList<AdviceVO>();
        adapter = new DoctorAdviceGridAdapter(context, adviceList);
        advicesGV.setAdapter(adapter);
        // Picking an existing group returns its id and name as RESULT_OK and closes the screen,
        // without saving whatever name is typed in the field.
        advicesGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                AdviceVO vo = adviceList.get(position);
                Intent intent = new Intent();
                intent.putExtra("groupId", vo.getAdviceId());
                intent.putExtra("groupName", vo.getTitle());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // The response arrives as handler code 5 and fills the grid.
        getMsgTemplateGroups();
    }

    /**
     * Bound through the click attribute of ViewInject; dispatches on the id of the tapped view.
     */
    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_del:
                // Deletion needs confirmation first. Confirming dismisses the dialog and shows a
                // loading dialog, which the handler hides on any response, success or failure.
                existDialog = new DialogSelect(context, "确定删除吗？", "", "确定", "取消",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                    case R.id.rl_cancel:
                                        existDialog.dismiss();
                                        break;
                                    case R.id.rl_confirm:
                                        existDialog.dismiss();
                                        showLoadingDialog("处理中");
                                        deleteMsgTempById();
                                        break;
                                    default:
                                        break;
                                }

                            }

                        });
                existDialog.show();
                break;
            case R.id.rl_save:
                addMsgTempLateGroup();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty name after trimming only shows a toast, and no request is sent. Otherwise the
     * trimmed name is posted with the current groupId, which is empty when creating a group; the
     * reply comes back as handler code 6.
     */
    private void addMsgTempLateGroup() {
        content = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请填写分组名称", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("fromAccountNo", doctorAccountNo);
        map.put("groupName", content);
        map.put("groupId", "" + groupId);

        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "https://m.clinic.example/gateway/addDoctorMsgTemplateGroup.action", map, this);
    }

    /**
     * Deletes by groupId and account; the reply is handled as code 4.
     */
    private void deleteMsgTempById() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("groupId", groupId);
        map.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "https://m.clinic.example/gateway/delDoctorMsgTemplates.action", map, this);
    }

    @Override
    public void onLoading(long total, long current) {

    }

    /**
     * Routes each reply by comparing the request address exactly. Posting through the handler
     * makes the parsing and UI work run on the main thread. A reply whose address matches no
     * branch is ignored.
     */
    @Override
    public void onSuccess(String uri, String result) {
        // Code 3 goes to afterUpdateSuccess.
        if (TextUtils.equals(uri, "https://m.clinic.example/gateway/addDoctorMsgTemplates.action")) {
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("resultJsonStr", result);
            handler.sendMessage(msg);
        } else if (uri.equals("https://m.clinic.example/gateway/delDoctorMsgTemplates.action")) {
            Message msg = handler.obtainMessage(4);
            msg.getData().putString("resultJsonStr", result);
            handler.sendMessage(msg);
        } else if (TextUtils.equals(uri, "https://m.clinic.example/gateway/getDoctorMsgTemplateGroups.action")) {
            Log.e("获取快捷回复", result);
            Message msg = handler.obtainMessage(5);
            msg.getData().putString("resultJsonStr", result);
            handler.sendMessage(msg);
        } else if (TextUtils.equals(uri, "https://m.clinic.example/gateway/addDoctorMsgTemplateGroup.action")) {
            Log.e("新增分组", result);
            Message msg = handler.obtainMessage(6);
            msg.getData().putString("resultJsonStr", result);
            handler.sendMessage(msg);
        }
    }

    /**
     * Every failure maps to code 2, whichever request failed, and shows a generic network toast.
     */
    @Override
    public void onFailure(String error) {
        handler.sendEmptyMessage(2);
    }

    /**
     * Both errorCode and errorMsg are read before the check, so a reply missing either key goes to
     * the catch block, even when it is an "ACK". On "ACK", the server's "result" string becomes
     * the group id returned to the caller. Any other code shows the server's errorMsg, and a parse
     * error shows a fixed failure text.
     */
    private void afterAddGroupSuccess(String resultJson) {
        String errorMsg;
        try {
            JSONObject object = new JSONObject(resultJson);
            String errorCode = object.getString("errorCode");
            errorMsg = object.getString("errorMsg");
            if (errorCode.equals("ACK")) {
                this.groupId = object.getString("result");
                Toast.makeText(context, "分组保存成功", Toast.LENGTH_SHORT)
                        .show();
                Intent data = new Intent();
                data.putExtra("groupId", this.groupId);
                data.putExtra("groupName", this.content.trim());
                setResult(RESULT_OK, data);
                finish();
                return;
            }
        } catch (Exception e) {
            errorMsg = "分组保存失败";
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the "groups" array. Each element must have string keys "groupName" and "groupId", and
     * each becomes an AdviceVO with an empty middle field. If "groups" is absent, the grid stays
     * unchanged.
     */
    private void afterGetGroupSuccess(String resultJson) {
        //先清除分组列表
        groupList.clear();
        try {
            JSONObject object = new JSONObject(resultJson);
            if (object.has("groups")) {
                JSONArray jsonArray = object.getJSONArray("groups");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject groupJsonObj = jsonArray.getJSONObject(i);
                    String groupName = groupJsonObj.getString("groupName");
                    String groupId = groupJsonObj.getString("groupId");
                    AdviceVO advice = new AdviceVO(groupName, "", groupId);
                    adviceList.add(advice);
                }
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }


    /**
     * On "ACK", returns the current content and groupId to the caller. A different code, or a JSON
     * error, falls through to the error dialog.
     */
    private void afterUpdateSuccess(String resultJson) {
        try {
            JSONObject object = new JSONObject(resultJson);
            String errorCode = object.getString("errorCode");
            if (TextUtils.equals("ACK", errorCode)) {
                if (mEditText != null) {
                    // Closes the soft keyboard tied to the edit field's window before the activity
                    // finishes.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }
                // 回调上一页面
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                data.putExtra("content", content);
                data.putExtra("groupId", "" + groupId);
                setResult(RESULT_OK, data);
                finish();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showError("保存失败");
    }

    /**
     * A successful delete returns RESULT_OK with no extras, so the caller gets no group id back.
     * Any other outcome shows an error dialog.
     */
    private void afterDelSuccess(String str) {
        try {
            JSONObject object = new JSONObject(str);
            String errorCode = object.getString("errorCode");
            if (TextUtils.equals("ACK", errorCode)) {
                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        showError("删除失败");
    }

    /**
     * Shows a one-button dialog that closes when its confirm button is tapped. It is kept in a
     * field so onDestroy can dismiss it.
     */
    private void showError(String msg) {
        forceDialog = new DialogMsgOpt(context, msg, "确定",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm_btn:
                                forceDialog.dismiss();
                                break;

                        }
                    }

                });
        forceDialog.show();
    }

    /**
     * Dismisses any dialog still showing so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    private void getMsgTemplateGroups() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(
                "https://m.clinic.example/gateway/getDoctorMsgTemplateGroups.action", map, this);
    }

    private ArrayList<OptionVO> groupList = new ArrayList<OptionVO>();

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity alive. A
     * message that arrives after the activity has been collected is dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<MsgTemplateGroupEditActivity> mActivity;

        MyHandler(MsgTemplateGroupEditActivity activity) {
            mActivity = new WeakReference<MsgTemplateGroupEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            MsgTemplateGroupEditActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            // Runs for every message code, before the dispatch.
            theActivity.hideLoadingDialog();
            // Codes: 2 network failure, 3 update reply, 4 delete reply, 5 group list, 6 group save
            // reply.
            switch (msg.what) {
                case 2:
                    Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    theActivity.afterUpdateSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 4:
                    theActivity.afterDelSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 5:
                    theActivity.afterGetGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 6:
                    theActivity.afterAddGroupSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                default:
                    break;
            }
        }
    }


}
