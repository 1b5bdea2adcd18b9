/*
 * Shows the signed-in doctor's quick-reply groups in a drag-sortable list and keeps the server in
 * step as rows are reordered or deleted. Each action first sets the shared groupId (and seq)
 * fields, then posts an asynchronous request. The reply goes to onSuccess or onFailure, which turn
 * it into a numbered message for MyHandler, and the handler runs the matching after... method on
 * the main thread. A reorder is applied to the list at once and reloaded from the server if the
 * server rejects it, while a deleted row stays in the list until the server confirms the delete. A
 * network failure reloads the whole list when a reorder or deletion was still awaiting its reply.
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
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cyvonor.adapter.DragListViewAdapter;
import com.cyvonor.model.DslvVO;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleTextView;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four request methods below all pass this activity as the callback, so their replies arrive
 * through onSuccess, onFailure and onLoading.
 */
public class MsgTemplateGroupListActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(id = R.id.title_tv)
    private TitleTextView titleTV;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;
    private ArrayList<OptionVO> groupList = new ArrayList<OptionVO>();
    @ViewInject(id = R.id.et_content)
    private EditText mEditText;

    /**
     * Id of the group the next request is about. The drop, remove and delete handlers set it just
     * before they build a request, and a confirmed delete clears it.
     */
    private String groupId;
    private Context context;
    private String doctorAccountNo;
    private SharedPreferences sharedata;
    private String content;
    private DialogSelect dialog;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    private MyHandler handler;
    /**
     * Rows whose delete request is out, oldest first. Each delete reply takes the head of this
     * list, so replies are matched to requests in the order the requests were sent.
     */
    private ArrayList<DslvVO> pendingDelList = new ArrayList<>();
    /**
     * True from a drop until its seq reply or a network failure arrives. It tells the failure
     * handler that the local order may no longer match the server.
     */
    private boolean seqPending;
    /**
     * Backing list of the adapter. Every group-list reply rebuilds it.
     */
    private ArrayList<DslvVO> followList = new ArrayList<>();
    private DragSortListView followListView;

    /**
     * Holds "Y" while sort mode from the context menu is on, and is empty otherwise. It is copied
     * into each loaded row, so a reload keeps the mode.
     */
    private String listEditable = "";
    /**
     * One-based target position sent with the next seq update.
     */
    private String seq;
    private String fromActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_list_msg_group);
        handler = new MyHandler(this);
        // The login name read here keys both the requests and the once-only tip flag.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        // The reply is handled through MyHandler on the main thread, so it cannot be processed
        // before the adapter below is set, even though the request goes out first.
        getMsgTemplateGroups();
        followListView = findViewById(R.id.follow_list);
        followListView.setDropListener(onDrop);
        followListView.setRemoveListener(onRemove);
        mFollowAdapter = new DragListViewAdapter(context, followList);
        followListView.setAdapter(mFollowAdapter);
        followListView.setDragEnabled(true);
        // Long-pressing a row opens the sort and delete menu built in onCreateContextMenu.
        registerForContextMenu(followListView);

        // The tip appears until the user confirms it once. Confirming stores "Y" under a key that
        // includes the account, so each account sees it only once.
        if(UtilString.isBlank(sharedata.getString("tips_quickly_reply_group_"+doctorAccountNo,""))){
            showDelSortTips("长按分组名可以排序或删除");
        }

    }

    private DragListViewAdapter mFollowAdapter;

    private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if (from != to) {
                DslvVO sortObj = mFollowAdapter.getItem(from);
                // The row is moved locally before the server is told. If the server rejects the
                // move, afterUpdateSeqSuccess reloads the list.
                mFollowAdapter.remove(from);
                mFollowAdapter.insert(sortObj, to);
                // Only the moved group and its new one-based place are sent. Dragging the first
                // row (from 0) to the third slot (to 2) sends seq "3".
                groupId = sortObj.objectId;
                seq = (to + 1) + "";
                // Marked before the request so that a network failure triggers a reload of the
                // server order.
                seqPending = true;
                updateGroupSeq();//更新服务端的排序
            }
        }
    };
    /**
     * The row stays in the list here. afterDelSuccess removes it once the server confirms the
     * delete.
     */
    private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {
            DslvVO delObj = mFollowAdapter.getItem(which);//获取要删除的对象
            groupId = delObj.objectId;
            deleteMsgTempGroupById();//请求服务端，删除对象
            // Queued after the request is posted, yet still before the reply is handled, because
            // the reply is only processed by a later message on the main thread.
            pendingDelList.add(delObj);

        }
    };

    /**
     * Called from onCreate. Pressing the confirm button stores the flag, so the tip is not shown
     * again for this account.
     */
    private void showDelSortTips(String tip){
        forceDialog = new DialogMsgOpt(context, tip, "知道了", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                    sharedata.edit().putString("tips_quickly_reply_group_"+doctorAccountNo,"Y").commit();
                }
            }
        });
        forceDialog.show();
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        DslvVO dslvVO = followList.get(info.position);
        if (dslvVO instanceof DslvVO) {
            // Item ids 1 and 2 are the cases handled in onContextItemSelected.
            menu.add(Menu.NONE, 1, Menu.NONE, "排序");
            menu.add(Menu.NONE, 2, Menu.NONE, "删除");
        }
    }

    /**
     * Turns on sort mode. Every row is flagged sortable, listEditable keeps the flag for rows
     * loaded later, and the save button appears so the user can leave the mode.
     */
    private void gotoSortList() {
        for (DslvVO dslvVO : followList) {
            dslvVO.sortable = "Y";
        }
        listEditable = "Y";
        mFollowAdapter.notifyDataSetChanged();
        saveRL.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        DslvVO dslvVO = followList.get(menuInfo.position);
        switch (item.getItemId()) {
            case 1:
                gotoSortList();
                break;
            case 2:
                if (dslvVO != null) {
                    // Same path as a swipe removal: set the shared groupId, post the delete, then
                    // queue the row for the reply.
                    groupId = dslvVO.objectId;
                    deleteMsgTempGroupById();//请求服务端，删除对象
                    pendingDelList.add(dslvVO);
                }
                break;
        }
        return super.onContextItemSelected(item);
    }
    @ViewInject(id = R.id.rl_save, click = "click")
    private RelativeLayout saveRL;


    public void click(View view) {
        switch (view.getId()) {
            case R.id.toback:
                // Returns RESULT_OK without data, unlike the add and update paths, which also pass
                // the group back.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.rl_save:
                // Saving only leaves sort mode. Each drop was already sent to the server, so
                // nothing is posted here.
                if (!UtilString.isBlank(listEditable)) {
                    listEditable = "";
                    for (DslvVO dslvVO : followList) {
                        dslvVO.sortable = "";
                    }
                    mFollowAdapter.notifyDataSetChanged();
                    saveRL.setVisibility(View.GONE);
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * 向服务端添加快捷回复分组
     */
    private void addMsgTempLateGroup() {
        // The trimmed name must be non-empty; otherwise only a toast is shown and nothing is sent.
        content = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请填写分组名称", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", doctorAccountNo);
        params.put("groupName", content);
        params.put("groupId", groupId + "");
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/addDoctorMsgTemplateGroup.action", params, this);
    }

    /**
     * 向服务端删除快捷回复分组
     */
    private void deleteMsgTempGroupById() {
        // Deletes whichever group id is in groupId at call time, so callers set groupId first.
        Map<String, String> params = new HashMap<String, String>();
        params.put("groupId", groupId);
        params.put("fromAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/delDoctorMsgTemplateGroup.action", params, this);
    }

    /**
     * 更新分组序号
     */
    private void updateGroupSeq() {
        // Sends the groupId and seq that the drop listener set.
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", doctorAccountNo);
        params.put("groupId", groupId);
        params.put("seq", seq);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/updateMsgTemplateGroupSeq.action", params, this);
    }

    /**
     * 获取快捷回复分组列表
     */
    private void getMsgTemplateGroups() {
        // The reply replaces the whole local list in afterGetGroupSuccess. This call also restores
        // the server state after failures.
        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorMsgTemplateGroups.action", params, this);
    }


    /**
     * Maps each known request URL to a handler message code from 3 to 7 and puts the raw reply in
     * the message data, so parsing and view updates run on the main thread. Replies from other
     * URLs are ignored.
     */
    @Override
    public void onSuccess(String methodUrl, String resultJsonStr) {
        if (TextUtils.equals(methodUrl, "https://m.clinic.example/gateway/addDoctorMsgTemplates.action")) {
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("resultJsonStr", resultJsonStr);
            handler.sendMessage(msg);
        } else if (methodUrl.equals("https://m.clinic.example/gateway/delDoctorMsgTemplateGroup.action")) {
            Message msg = handler.obtainMessage(4);
            msg.getData().putString("resultJsonStr", resultJsonStr);
            handler.sendMessage(msg);
        } else if (TextUtils.equals(methodUrl, "https://m.clinic.example/gateway/getDoctorMsgTemplateGroups.action")) {
            Log.e("获取快捷回复", resultJsonStr);
            Message msg = handler.obtainMessage(5);
            msg.getData().putString("resultJsonStr", resultJsonStr);
            handler.sendMessage(msg);
        } else if (TextUtils.equals(methodUrl, "https://m.clinic.example/gateway/addDoctorMsgTemplateGroup.action")) {
            Log.e("新增分组", resultJsonStr);
            Message msg = handler.obtainMessage(6);
            msg.getData().putString("resultJsonStr", resultJsonStr);
            handler.sendMessage(msg);
        } else if (TextUtils.equals(methodUrl, "https://m.clinic.example/gateway/updateMsgTemplateGroupSeq.action")) {
            Message msg = handler.obtainMessage(7);
            msg.getData().putString("resultJsonStr", resultJsonStr);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onFailure(String ex) {
        // The failure carries no URL, so the single code 2 stands for whichever request failed.
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onLoading(long count, long current) {

    }


    /**
     * 添加分组成功的回调方法，获取groupId，然后保存到方法中
     */
    private void afterAddGroupSuccess(String resultJsonStr) {
        // When errorCode is ACK, this passes the new id from result and the trimmed name back to
        // the caller and closes the screen. Otherwise it shows the server's errorMsg, or a fixed
        // text if the reply cannot be parsed or lacks a field.
        String errcode = "";
        String errmsg;
        try {
            JSONObject j = new JSONObject(resultJsonStr);
            errcode = j.getString("errorCode");
            errmsg = j.getString("errorMsg");
            if (errcode.equals("ACK")) {
                groupId = j.getString("result");
                Toast.makeText(context, "分组保存成功", Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                data.putExtra("groupId", groupId);
                data.putExtra("groupName", content.trim());
                setResult(RESULT_OK, data);
                finish();
                return;
            }
        } catch (Exception e) {
            errmsg = "分组保存失败";
        }
        Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
    }

    private void afterGetGroupSuccess(String resultJsonStr) {
        // Cleared before parsing, so the list holds only the latest reply. A reply without groups
        // yields an empty list.
        followList.clear();
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            if(jsonObject.has("groups")){
                JSONArray jsonArray = jsonObject.getJSONArray("groups");
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String gname = obj.getString("groupName");
                    String gid = obj.getString("groupId");
                    DslvVO dslvVO = new DslvVO();
                    dslvVO.objectId = gid;
                    dslvVO.name = gname;
                    // seq here is the zero-based position in the reply, while drop updates send
                    // one-based places.
                    dslvVO.seq = i;
                    // Rows loaded while sort mode is on stay sortable.
                    dslvVO.sortable = listEditable;
                    followList.add(dslvVO);
                }
            }
            mFollowAdapter.notifyDataSetChanged();
            resetListViewHeightLayout(followListView, mFollowAdapter, 80);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 保存快捷回复，显示提示信息
     */
    private void afterUpdateSuccess(String resultJsonStr) {
        // Reached through message 3. On ACK it hides the keyboard and returns content and groupId
        // to the caller before closing the screen. Any other code, or a parse failure, shows an
        // error dialog instead.
        String errcode = null;
        String errmsg = "";
        JSONObject jobj;
        try {
            jobj = new JSONObject(resultJsonStr);
            errcode = jobj.getString("errorCode");
            if (TextUtils.equals("ACK", errcode)) {
                if (mEditText != null) {
                    InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    m.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                data.putExtra("content", content);
                data.putExtra("groupId", groupId + "");
                setResult(RESULT_OK, data);
                finish();
                return;
            } else {
                errmsg = "保存失败";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            errmsg = "保存失败";
        }
        showError(errmsg);
    }

    private void afterDelSuccess(String resultJsonStr) {
        String errmsg = "分组删除失败";
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errcode = jsonObject.getString("errorCode");
            if (TextUtils.equals("ACK", errcode)) {
                // The local list mirrors the server only after a confirmed delete. The row is found
                // by its object, not by a position that an earlier delete may have moved.
                DslvVO delObj = pendingDelList.isEmpty() ? null : pendingDelList.remove(0);
                int delPos = followList.indexOf(delObj);
                if (delPos >= 0) {
                    mFollowAdapter.remove(delPos);
                }
                groupId = "";
                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                return;
            } else {
                // If errorMsg is missing, the JSONException leaves the default text in place.
                errmsg = jsonObject.getString("errorMsg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A rejected delete still consumes the oldest pending row, which keeps later replies
        // paired with their requests. The list is then reloaded so it matches the server.
        if (!pendingDelList.isEmpty()) {
            pendingDelList.remove(0);
        }
        getMsgTemplateGroups();
        showError(errmsg);
    }

    private void afterUpdateSeqSuccess(String resultJsonStr) {
        String errmsg = "更新失败";
        // Cleared first so the pending flag ends whatever the reply says.
        seqPending = false;
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errcode = jsonObject.getString("errorCode");
            if (TextUtils.equals("ACK", errcode)) {
                // ACK needs no work, because the list was already reordered when the row was
                // dropped.
                return;
            } else {
                errmsg = jsonObject.getString("errorMsg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A rejection or an unreadable reply reloads the server order, which undoes the local
        // move.
        getMsgTemplateGroups();
        showError(errmsg);
    }

    /**
     * 显示错误信息
     */
    private void showError(String message) {
        // Replaces the forceDialog reference, so onDestroy dismisses only the most recent dialog.
        forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                }
            }
        });
        forceDialog.show();
    }


    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before the activity is torn down, so they are not left
        // attached to its window.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 弱引用静态handler
     */
    static class MyHandler extends Handler {
        /**
         * The weak reference keeps queued messages from holding a finished activity alive.
         * Messages that arrive after the activity is collected are dropped.
         */
        WeakReference<MsgTemplateGroupListActivity> mActivity;

        MyHandler(MsgTemplateGroupListActivity activity) {
            mActivity = new WeakReference<MsgTemplateGroupListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MsgTemplateGroupListActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }

            String resultJsonStr;
            // Any message handled while the activity still exists first hides the loading dialog,
            // whether it reports success or failure.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
                case 2:
                    Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
                    // This runs only when a reorder or delete was awaiting its reply. Both pending
                    // states are cleared and the list is reloaded, since the local rows or order
                    // may differ from the server.
                    if (theActivity.seqPending || !theActivity.pendingDelList.isEmpty()) {
                        theActivity.seqPending = false;
                        theActivity.pendingDelList.clear();
                        theActivity.getMsgTemplateGroups();
                    }
                    break;
                case 3:
                    resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterUpdateSuccess(resultJsonStr);
                    break;
                case 4://删除分组
                    resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterDelSuccess(resultJsonStr);
                    break;
                case 5://获取快捷回复分组
                    resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterGetGroupSuccess(resultJsonStr);
                    break;
                case 6:
                    resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterAddGroupSuccess(resultJsonStr);
                    break;
                case 7:
                    resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterUpdateSeqSuccess(resultJsonStr);
                    break;
            }
        }
    }
}
