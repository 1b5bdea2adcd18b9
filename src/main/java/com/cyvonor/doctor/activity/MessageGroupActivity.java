/*
 * Shows the doctor's quick-reply templates, grouped by a horizontal strip of groups, and lets the
 * user pick, search, add, edit, delete and drag-sort them. Each server call goes through
 * WebRequestUtils.asynPost with this activity as callback. onSuccess matches the exact request URL
 * and posts a numbered message to MyHandler, which calls the matching after* method to parse the
 * JSON and refresh the adapters. groupId and groupName hold the current group, and templateId, seq
 * and deletedId carry arguments from listeners into the request methods, so they must be set
 * before those methods run. Tapping a template, or receiving one from search, returns its text
 * under "content" with RESULT_OK and closes the page.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.adapter.DragListViewAdapter;
import com.cyvonor.doctor.adapter.HorizontalListAdapter;
import com.cyvonor.model.DslvVO;
import com.cyvonor.model.MsgTemplateMemberBean;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.HorizontalListView;
import com.cyvonor.view.TitleImageView;
import com.cyvonor.view.TitleSideTextView;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: MessageGroupActivity
 * 快捷回复页面，包含排序、添加、删除
 */
public class MessageGroupActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    /**
     * Group strip backed by groupList through hAdapter; tapping an item changes the current group.
     */
    @ViewInject(id = R.id.h_listview)
    private HorizontalListView groupLV;
    @ViewInject(id = R.id.tv_add, click = "click")
    private TextView addTV;
    /**
     * Serves two roles: it opens group management, or ends sort mode while sorting. gotoSortList
     * and click switch its text between "完成" and "分组".
     */
    @ViewInject(id = R.id.detail_tv, click = "click")
    private TitleSideTextView groupManTV;
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;
    /**
     * Hidden when the page is opened from "mine" or "serviceSetting", so search is offered only
     * from other callers.
     */
    @ViewInject(id = R.id.search_ll, click = "click")
    private RelativeLayout searchLL;

    private MsgTemplateAdapter mAdapter;
    private ArrayList<MsgTemplateMemberBean.TemplatesBean> mData;
    private DragListViewAdapter mFollowAdapter;
    /**
     * Templates of the current group. afterGetDataSuccess rebuilds it on every load, and the
     * positions from drop, remove and the context menu index into it.
     */
    private ArrayList<DslvVO> followList;
    private DragSortListView followListView;
    private Context context;
    private SharedPreferences sharedata;

    private String doctorAccountNo;
    private String fromPage;

    private HorizontalListAdapter hAdapter;
    private ArrayList<OptionVO> groupList;
    /**
     * An empty value means no group is chosen yet, and afterGetGroupSuccess then picks the first
     * group. It is sent with both the template fetch and the sequence update.
     */
    private String groupId = "";
    private String groupName;

    /**
     * Created in onCreate, so its messages run on the main thread, where the after* methods touch
     * views.
     */
    private MyHandler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messagegroup);

        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Falls back to "" when no login is stored. It is sent as the account in all four requests
        // and is part of the one-time tip key.
        doctorAccountNo = sharedata.getString("loginname", "");

        handler = new MyHandler(this);
        followList = new ArrayList<>();
        followListView = findViewById(R.id.follow_list);
        // A drop saves the new position on the server, and a swipe-remove asks the server to
        // delete the template.
        followListView.setDropListener(onDrop);
        followListView.setRemoveListener(onRemove);
        mFollowAdapter = new DragListViewAdapter(context, followList);
        followListView.setAdapter(mFollowAdapter);
        followListView.setDragEnabled(true);
        // Selecting a template hands its text back to the caller and closes this page.
        followListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DslvVO followItem = followList.get(position);
                Intent intent = new Intent();
                intent.putExtra("content", followItem.getName());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        groupList = new ArrayList<>();
        hAdapter = new HorizontalListAdapter(this, groupList);
        groupLV.setAdapter(hAdapter);
        groupLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OptionVO selected = groupList.get(position);
                if (selected == null) {
                    return;
                }
                groupId = selected.getVal();
                groupName = selected.getName();
                // Clears every flag first, so only the tapped group is marked "Y". Message 100
                // then runs clickedGroup through the handler.
                for (OptionVO vo : groupList) {
                    vo.setSelected("");
                }
                selected.setSelected("Y");
                handler.sendEmptyMessage(100);
            }
        });
        // A long press on a template opens the menu built in onCreateContextMenu.
        registerForContextMenu(followListView);

        fromPage = getIntent().getStringExtra("fromPage");
        if (fromPage != null && (fromPage.equals("mine") || fromPage.equals("serviceSetting"))) {
            searchLL.setVisibility(View.GONE);
        }

        // Only groups are requested here. Templates follow once afterGetGroupSuccess has settled
        // groupId.
        getMsgTemplateGroups();

        // The tip shows once per account: the key includes the account number, and the confirm
        // handler in showDelSortTips stores "Y" under it.
        String showed = sharedata.getString("tips_quickly_reply_" + doctorAccountNo, "");
        if (UtilString.isBlank(showed)) {
            showDelSortTips("长按快捷回复内容可以排序、编辑或删除");
        }
    }

    private DialogMsgOpt forceDialog;
    /**
     * The shown-flag is written only when the clicked view is rl_confirm_btn, and that same click
     * dismisses the dialog.
     */
    private void showDelSortTips(String tips) {
        forceDialog = new DialogMsgOpt(context, tips, "知道了", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.rl_confirm_btn) {
                    forceDialog.dismiss();
                    sharedata.edit().putString("tips_quickly_reply_" + doctorAccountNo, "Y").commit();
                }
            }
        });
        forceDialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The item ids 1, 2 and 3 added here are the cases handled in onContextItemSelected.
        AdapterView.AdapterContextMenuInfo menuInfo2 = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Object item = followList.get(menuInfo2.position);
        if (item instanceof DslvVO) {// null entries get no menu
            menu.add(0, 1, 0, "排序");
            menu.add(0, 2, 0, "编辑");
            menu.add(0, 3, 0, "删除");
        }
    }

    /**
     * "Y" while sort mode is on, "" otherwise. afterGetDataSuccess copies it into each reloaded
     * item, so sort mode survives a reload.
     */
    private String listEditable = "";//能否排序标志
    /**
     * Marks every row sortable and redraws it, and relabels the button "完成" so the next tap on
     * detail_tv leaves sort mode.
     */
    private void gotoSortList() {
        for (DslvVO item : followList) {
            item.sortable = "Y";
        }
        listEditable = "Y";
        mFollowAdapter.notifyDataSetChanged();
        groupManTV.setText("完成");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo3 = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The template under the long-pressed row; the edit and delete cases skip a null entry.
        DslvVO vo = followList.get(menuInfo3.position);
        switch (item.getItemId()) {
            case 1:
                gotoSortList();
                break;
            case 2:
                if (vo != null) {
                    // Request code 1 makes onActivityResult reload groups and templates when the
                    // editor returns OK.
                    Intent intent = new Intent(context, MsgTemplateEditActivity.class);
                    intent.putExtra("templateId", "" + vo.objectId);
                    intent.putExtra("content", vo.getName());
                    // These locals shadow the fields; null group values are sent as "".
                    String groupId = vo.groupId != null ? vo.groupId : "";
                    String groupName = vo.groupName != null ? vo.groupName : "";
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("groupName", groupName);
                    startActivityForResult(intent, 1);
                }
                break;
            case 3:
                if (vo != null) {
                    // deleteMsgTempById reads deletedId, so it must be assigned first.
                    deletedId = vo.objectId;
                    deleteMsgTempById();
                }
                break;
            default:
        }
        return super.onContextItemSelected(item);
    }

    public void click(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.detail_tv:// 分组管理，排序时为完成排序
                // When not sorting, this opens the group list with request code 2. When sorting,
                // it clears every item's sortable flag and the mode flag, and redraws the list.
                if (UtilString.isBlank(listEditable)) {
                    intent = new Intent(MessageGroupActivity.this, MsgTemplateGroupListActivity.class);
                    startActivityForResult(intent, 2);
                } else {
                    groupManTV.setText("分组");
                    listEditable = "";
                    for (DslvVO item : followList) {
                        item.sortable = "";
                    }
                    mFollowAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.toback:// 返回上一页
                finish();
                break;
            case R.id.tv_add:// 新增维护页面
                intent = new Intent(MessageGroupActivity.this, MsgTemplateEditActivity.class);
                // A new template is pre-filled with the group currently selected in the strip.
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", groupName);
                startActivityForResult(intent, 1);
                break;
            case R.id.search_ll:// 快捷回复搜索
                intent = new Intent(MessageGroupActivity.this, MsgTemplateSearchActivity.class);
                startActivityForResult(intent, 3);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // For the editor: if it returns selectedGroupId, that group becomes current before
                // groups and templates are reloaded. With no data, both reload for the current
                // group. With data but a blank id, nothing reloads.
                case 1:
                    if (data != null) {
                        String selectedGroupId = data.getStringExtra("selectedGroupId");
                        if (UtilString.isNotBlank(selectedGroupId)) {
                            groupId = selectedGroupId;
                            groupName = data.getStringExtra("selectedGroupName");
                            getMsgTemplateGroups();
                            getMsgTempById();
                        }
                    } else {
                        getMsgTemplateGroups();
                        getMsgTempById();
                    }
                    break;
                case 2:
                    // Groups may have been renamed or removed, so clearing groupId makes
                    // afterGetGroupSuccess select the first group and fetch its templates.
                    groupId = "";
                    getMsgTemplateGroups();
                    break;
                case 3:// 搜索回调数据后，完结页面
                    String content = data.getStringExtra("content");
                    if (UtilString.isNotBlank(content)) {
                        Intent intent = new Intent();
                        intent.putExtra("content", content);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    break;
            }
        }
    }


    /**
     * Moves the item in the adapter at once, then sends its id with a 1-based position. For
     * example, dragging from 0 to 2 sends seq "3". If from equals to, no request is made. On
     * failure, afterUpdateSeqSuccess reloads so the list returns to the server order.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    if (from != to) {
                        DslvVO item = mFollowAdapter.getItem(from);
                        mFollowAdapter.remove(from);
                        mFollowAdapter.insert(item, to);
                        templateId = item.objectId;
                        seq = "" + (to + 1);
                        updateMsgTempSeq();
                    }
                }
            };

    /**
     * The row is not removed here. The list changes only after afterDelTemplateSuccess reloads on
     * a confirmed delete.
     */
    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    DslvVO item = mFollowAdapter.getItem(which);
                    deletedId = item.objectId;
                    deleteMsgTempById();
                }
            };


    // <editor-fold defaultstate="collapsed" desc="网络请求">
    private void getMsgTempById() {
        // onSuccess compares against this exact URL string, so the two must stay identical or the
        // response is dropped.
        String url = "https://m.doctor-app.example/gateway/getDoctorMsgTemplatesV2.action";
        Map<String, String> params = new HashMap<>();
        params.put("fromAccountNo", doctorAccountNo);
        params.put("groupId", groupId);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
    }

    /**
     * Lists the account's groups. The reply is routed to afterGetGroupSuccess through message 3.
     */
    private void getMsgTemplateGroups() {
        String url = "https://m.doctor-app.example/gateway/getDoctorMsgTemplateGroups.action";
        Map<String, String> params = new HashMap<>();
        params.put("fromAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
    }

    /**
     * Deletes the template named by deletedId; the account goes under "doctorAccountNo" here
     * instead of "fromAccountNo".
     */
    private void deleteMsgTempById() {
        String url = "https://m.doctor-app.example/gateway/delDoctorMsgTemplates.action";
        Map<String, String> params = new HashMap<>();
        params.put("templateId", deletedId);
        params.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
    }

    /**
     * Sends the templateId and seq fields that onDrop just set, scoped to the current groupId.
     */
    private void updateMsgTempSeq() {
        String url = "https://m.doctor-app.example/gateway/updateMsgTemplateSeq.action";
        Map<String, String> params = new HashMap<>();
        params.put("fromAccountNo", doctorAccountNo);
        params.put("groupId", groupId);
        params.put("templateId", templateId);
        params.put("seq", seq);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
    }

    /**
     * Holds the activity weakly, so pending messages do not keep a destroyed page alive. Codes 2
     * to 5 come from onSuccess, one per URL, and 100 comes from a group tap.
     */
    static class MyHandler extends Handler {
        WeakReference<MessageGroupActivity> mActivity;
        MyHandler(MessageGroupActivity activity) {mActivity = new WeakReference<MessageGroupActivity>(activity);}
        @Override
        public void handleMessage(Message msg) {
            MessageGroupActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            if (theActivity != null) {
                // The loading dialog is hidden for every message code, including the group-tap
                // message 100.
                theActivity.hideLoadingDialog();
            }
            Bundle data;
            String resultJsonStr = "";
            switch (msg.what) {
                case 2:
                    data = msg.getData();
                    resultJsonStr = data.getString("resultJsonStr");
                    theActivity.afterGetDataSuccess(resultJsonStr);
                    break;
                case 3:
                    data = msg.getData();
                    resultJsonStr = data.getString("resultJsonStr");
                    theActivity.afterGetGroupSuccess(resultJsonStr);
                    break;
                case 4:
                    data = msg.getData();
                    resultJsonStr = data.getString("resultJsonStr");
                    theActivity.afterDelTemplateSuccess(resultJsonStr);
                    break;
                case 5:
                    data = msg.getData();
                    resultJsonStr = data.getString("resultJsonStr");
                    theActivity.afterUpdateSeqSuccess(resultJsonStr);
                    break;
                case 100:
                    theActivity.clickedGroup();
                    break;
            }
        }
    }

    /**
     * Fetches templates for the newly set groupId and redraws the strip to move the highlight.
     */
    private void clickedGroup() {
        getMsgTempById();
        hAdapter.notifyDataSetChanged();
    }

    /**
     * An "ACK" errorCode means the local order already matches the server, so nothing else
     * happens. Otherwise it shows the server's errorMsg, or "更新失败" if parsing fails, and reloads
     * to undo the local move.
     */
    private void afterUpdateSeqSuccess(String resultJsonStr) {
        String errorMsg = "更新失败";
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            if (TextUtils.equals("ACK", jsonObject.getString("errorCode"))) {
                return;
            }
            errorMsg = jsonObject.getString("errorMsg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getMsgTempById();
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * On "ACK" it reloads the list and toasts success. Otherwise it toasts the server errorMsg, or
     * "删除失败" when the JSON can't be parsed.
     */
    private void afterDelTemplateSuccess(String resultJsonStr) {
        String errorMsg = "删除失败";
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            if (TextUtils.equals("ACK", jsonObject.getString("errorCode"))) {
                getMsgTempById();
                Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                return;
            }
            errorMsg = jsonObject.getString("errorMsg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds followList from the "templates" array; a reply without that key yields an empty
     * list. Each item gets its array index as seq and the current listEditable as sortable, and
     * groupId and groupName default to "" when absent.
     */
    private void afterGetDataSuccess(String resultJsonStr) {
        followList.clear();
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            if (jsonObject.has("templates")) {
                JSONArray array = jsonObject.getJSONArray("templates");
                JSONObject subObj;
                DslvVO vo;
                for (int i = 0; i < array.length(); i++) {
                    subObj = array.getJSONObject(i);
                    String content = subObj.getString("content");
                    String templateId = subObj.getString("templateId");
                    String sGroupId = subObj.has("groupId") ? subObj.getString("groupId") : "";
                    String sGroupName = subObj.has("groupName") ? subObj.getString("groupName") : "";
                    vo = new DslvVO();
                    vo.objectId = templateId;
                    vo.name = content;
                    vo.seq = i;
                    vo.sortable = listEditable;
                    vo.groupId = sGroupId;
                    vo.groupName = sGroupName;
                    followList.add(vo);
                }
            }
            mFollowAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * With groupId blank, the first group is marked, stored as current and its templates are
     * fetched. Later iterations then see a non-blank groupId, so only one fetch happens. An empty
     * array selects nothing and fetches nothing. If the current id is not in the list, no group is
     * marked and selected stays 0. Parse errors leave the list cleared.
     */
    private void afterGetGroupSuccess(String resultJsonStr) {
        groupList.clear();
        try {
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            if (jsonObject.has("groups")) {
                JSONArray array = jsonObject.getJSONArray("groups");
                JSONObject subObj;
                OptionVO vo;
                int selected = 0;
                for (int i = 0; i < array.length(); i++) {
                    subObj = array.getJSONObject(i);
                    String name = subObj.getString("groupName");
                    String val = subObj.getString("groupId");
                    vo = new OptionVO(name,"",val,"","");
                    //默认选中第一个
                    if (UtilString.isBlank(groupId)) {
                        selected = i;
                        vo.setSelected("Y");
                        groupId = vo.getVal();
                        groupName = vo.getName();
                        getMsgTempById();
                    } else {
                        if (groupId.equals(vo.getVal())) {
                            selected = i;
                            vo.setSelected("Y");
                        }
                    }
                    groupList.add(vo);
                }
                //刷新数据
                hAdapter.notifyDataSetChanged();
                groupLV.setSelection(selected+1);
            }
        } catch (Exception e) {
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="CallBack">
    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Routes by exact URL to handler codes 2 to 5, with the raw body under "resultJsonStr".
     * Responses for any other URL are discarded.
     */
    @Override
    public void onSuccess(String actionUrl, String result) {
        if (TextUtils.equals(actionUrl, "https://m.doctor-app.example/gateway/getDoctorMsgTemplatesV2.action")) {
            Log.e("获取快捷回复", result);
            Message msg = handler.obtainMessage(2);
            Bundle data = msg.getData();
            data.putString("resultJsonStr", result);
            handler.sendMessage(msg);
        } else if (TextUtils.equals(actionUrl, "https://m.doctor-app.example/gateway/getDoctorMsgTemplateGroups.action")) {
            Log.e("获取快捷回复", result);
            Message msg = handler.obtainMessage(3);
            Bundle data = msg.getData();
            data.putString("resultJsonStr", result);
            handler.sendMessage(msg);
        } else if (TextUtils.equals(actionUrl, "https://m.doctor-app.example/gateway/delDoctorMsgTemplates.action")) {
            Log.e("获取快捷回复", result);
            Message msg = handler.obtainMessage(4);
            Bundle data = msg.getData();
            data.putString("resultJsonStr", result);
            handler.sendMessage(msg);
        } else if (TextUtils.equals(actionUrl, "https://m.doctor-app.example/gateway/updateMsgTemplateSeq.action")) {
            Log.e("获取快捷回复", result);
            Message msg = handler.obtainMessage(5);
            Bundle data = msg.getData();
            data.putString("resultJsonStr", result);
            handler.sendMessage(msg);
        }
    }

    /**
     * A failure posts no handler message, so the lists stay as they were.
     */
    @Override
    public void onFailure(String error) {

    }
    // </editor-fold>


    private String templateId;
    /**
     * These three fields are written by the drop, remove and context-menu handlers and read by
     * updateMsgTempSeq and deleteMsgTempById. seq is the 1-based target position as a string.
     */
    private String seq;
    private String deletedId;

    /**
     * List adapter over template beans that shows each template's content in one TextView.
     */
    class MsgTemplateAdapter extends BaseAdapter {
        private List<MsgTemplateMemberBean.TemplatesBean> mData;
        public MsgTemplateAdapter(ArrayList<MsgTemplateMemberBean.TemplatesBean> templates) {
            mData = templates;
        }
        @Override
        public int getCount() {
            return mData.size();
        }
        @Override
        public MsgTemplateMemberBean.TemplatesBean getItem(int i) {
            return mData.get(i);
        }
        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }
        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates adapter_msgtemplate only when there is no recycled view, and keeps the
            // TextView in a tagged ViewHolder so reused rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                View parent = View.inflate(viewGroup.getContext(), R.layout.adapter_msgtemplate, null);
                holder.tvContent = parent.findViewById(R.id.tv_content);
                convertView = parent;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MsgTemplateMemberBean.TemplatesBean temp = getItem(i);
            if (temp != null) {
                // Content passes through UtilString.replaceLineFeed before display.
                holder.tvContent.setText(UtilString.replaceLineFeed(temp.getContent()));
            }
            return convertView;
        }
        private class ViewHolder {
            TextView tvContent;
        }
    }

}
