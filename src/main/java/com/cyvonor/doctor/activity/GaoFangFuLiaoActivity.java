/*
 * Lets the user pick items from named groups fetched from a server and returns the picked items as
 * a comma-joined string in the "fuliao" result extra. onCreate seeds selectedMap from the incoming
 * "fuliao" extra and starts a background request. MyHandler hands the reply to afterGetDataSuccess
 * on the main thread, which builds one AdviceVOList per group into detailList and collects every
 * item into allList. Taps in each group's grid toggle an item's flag and its key in selectedMap,
 * the state shared by the list rows and the save button. Saving walks allList in load order and
 * keeps the titles found in selectedMap.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.AdviceVOList;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyGridView;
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

public class GaoFangFuLiaoActivity extends BaseActivity {

    @ViewInject(id = R.id.listView1)
    private ListView mListView;
    private GaoFangFuLiaoActivity.DetailAdapter mAdapter;
    /**
     * One entry per group. The adapter holds this same list object, so adding to it and calling
     * notifyDataSetChanged is enough to redraw the rows.
     */
    private List<AdviceVOList> detailList = new ArrayList<>();
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(click = "click", id = R.id.tv_save)
    private TextView sendTV;
    private GaoFangFuLiaoActivity.MyHandler handler;
    private SharedPreferences sharedata;
    private Context context;
    private String accountNo;
    /**
     * Comma-separated item titles. It holds the incoming extra until save rebuilds it, and
     * getStringExtra gives null when the caller sent no extra.
     */
    private String selectedItems = "";
    /**
     * Used as a set of selected titles, with each value equal to its key, so a title that is
     * repeated in the extra collapses to one entry.
     */
    private Map<String, String> selectedMap = new HashMap<>();
    /**
     * Every loaded item across all groups, in server order. Save builds its result in this order,
     * not in the order items were tapped.
     */
    private List<AdviceVO> allList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gaofang_fuliao);
        context = this;

        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");

        handler = new GaoFangFuLiaoActivity.MyHandler(this);
        selectedItems = getIntent().getStringExtra("fuliao");

        if (!UtilString.isBlank(selectedItems)) {
            // For example, "a,b" puts the keys a and b. Items are matched later by exact title, so
            // spaces around a comma stay part of the key.
            String[] treats = selectedItems.split(",");
            if (treats != null && treats.length > 0) {
                for (int i = 0; i < treats.length; i++) {
                    selectedMap.put(treats[i], treats[i]);
                }
            }
        }

        // The adapter is given detailList itself, which is filled later by afterGetDataSuccess.
        mAdapter = new GaoFangFuLiaoActivity.DetailAdapter(context, detailList);
        mListView = findViewById(R.id.listView1);
        mListView.setAdapter(mAdapter);

        // Without a network nothing is requested and the list stays empty. Saving then returns the
        // selection that came in.
        if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            loadInviteDoctorList();
        }

    }

    private void loadInviteDoctorList() {
        // The request runs off the main thread because synPost waits for the reply, which comes
        // back through the handler.
        GetInviteDoctorListThread  thread = new GetInviteDoctorListThread();
        thread.start();
    }
    /**
     * Runs on the main thread from MyHandler's message 10. On success it expects "errorCode" equal
     * to "ACK" and a "materials" array of objects, each with a "name" and an "items" array of
     * strings. For example, one material named G with items a and b gives one row G with a grid of
     * a and b.
     */
    private void afterGetDataSuccess(String jsonStr) {
        // A null or empty reply is dropped with no message to the user.
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        List<AdviceVO> list;
        JSONObject jsonObject;
        try {
            JSONObject json = new JSONObject(jsonStr);
            // If errorCode is missing, getString throws and the outer catch ends parsing with only
            // a stack trace.
            String errorCode = json.getString("errorCode");
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                // Cleared so that save sees only the items of this reply.
                allList.clear();
                JSONArray mUserArray = json.getJSONArray("materials");
                if (mUserArray != null && mUserArray.length() > 0) {
                    for (int i = 0; i < mUserArray.length(); i++) {
                        // A group without its items or name is skipped here, so the groups
                        // before and after it are still listed and the adapter notified.
                        try {

                            jsonObject = mUserArray.getJSONObject(i);
                            list = new ArrayList<>();
                            JSONArray itemsArray = jsonObject.getJSONArray("items");
                            if (itemsArray != null && itemsArray.length() > 0) {
                                for (int j = 0; j < itemsArray.length(); j++) {
                                    AdviceVO advicevo = new AdviceVO(itemsArray.getString(j));
                                    // Items that came in through the extra start out marked as
                                    // selected.
                                    if (selectedMap.containsKey(itemsArray.getString(j))) {
                                        advicevo.setSelected("Y");
                                    }
                                    list.add(advicevo);
                                    allList.add(advicevo);
                                }
                            }
                            // The name is read after the items are added. If it is missing, those
                            // items stay in allList even though their group is not listed.
                            AdviceVOList fuliaoVO = new AdviceVOList(jsonObject.getString("name"), list);

                            detailList.add(fuliaoVO);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // If errorMsg is missing, getString throws, and the outer catch swallows it so
                // that no toast appears.
                Toast.makeText(this, json.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to both the back and save views through the click attribute of ViewInject.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                // No setResult is made here, so the caller gets RESULT_CANCELED and no "fuliao"
                // extra.
                finish();
                break;
            case R.id.tv_save:
                // The result is rebuilt from the items shown on screen that are also in the map.
                // For example, a map of {b, x} with shown items a, b, c gives "b". With no items
                // loaded, the selection that came in goes back unchanged.
                if (allList != null && allList.size() > 0) {
                    selectedItems = "";
                    for (AdviceVO vo : allList) {
                        if (selectedMap.containsKey(vo.getTitle())) {
                            if (UtilString.isBlank(selectedItems)) {
                                selectedItems = vo.getTitle();
                            } else {
                                selectedItems = selectedItems + "," + vo.getTitle();
                            }
                        }
                    }
                }

                // With allList empty and no incoming extra, selectedItems is still null here, so
                // the extra is put as null.
                Intent i = new Intent();
                i.putExtra("fuliao", selectedItems);
                setResult(RESULT_OK, i);
                finish();
                break;
        }
    }

    /**
     * Always answers through the handler: message 10 with the raw reply on return, or message 11
     * with a fixed error text on any exception.
     */
    private class GetInviteDoctorListThread extends Thread{

        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                // accountNo is the stored login name, or "" if none was saved.
                map.put("fromAccountNo", accountNo);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-gateway.example/gateway/getGaoFangFuLiao.action", map);
                Message msg = handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("errorMsg", "网络异常，请稍后重试。");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Builds one row per group: its name and a grid of its items. The grid taps write straight
     * into selectedMap.
     */
    private class DetailAdapter extends BaseAdapter {
        private List<AdviceVOList> balanceList;
        private LayoutInflater inflater;

        DetailAdapter(Context adapterContext, List<AdviceVOList> list) {
            this.inflater = LayoutInflater.from(adapterContext);
            this.balanceList = list;
        }

        public int getCount() {
            if( this.balanceList != null ){
                return balanceList.size();
            }else{
                return 0;
            }
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0L;
        }

        public View getView(int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder = null;

            // Rows are recycled, and the holder keeps the found views so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = this.inflater.inflate(
                        R.layout.adapter_advicevo_list, null);
                holder = new ViewHolder();
                holder.nameTV = (TextView) convertView
                        .findViewById(R.id.tv_name);
                holder.itemGV = (MyGridView) convertView
                        .findViewById(R.id.gridView1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final AdviceVOList  voList = this.balanceList
                    .get(position);

            if (voList != null) {
                holder.nameTV.setText(voList.getName());
                final List<AdviceVO> itemList = voList.getVoList();

                // A new grid adapter is made on each bind, so a recycled row never keeps the items
                // of the group it showed before.
                final DoctorAdviceGridAdapter gridAdapter = new DoctorAdviceGridAdapter(context, itemList);
                holder.itemGV.setAdapter(gridAdapter);

                // The listener is set again on each bind so that it captures this row's itemList
                // and gridAdapter.
                holder.itemGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Here position is the index within this group's grid and hides the outer
                        // row position.
                        AdviceVO vo = itemList.get(position);
                        // An empty string means not selected. Any other value counts as selected
                        // and is cleared on tap.
                        if (vo.getSelected().equals("")) {
                            vo.setSelected("Y");
                            // 保存下来
                            if (!selectedMap.containsKey(vo.getTitle())) {
                                selectedMap.put(vo.getTitle(), vo.getTitle());
                            }
                        } else {
                            vo.setSelected("");
                            if (selectedMap.containsKey(vo.getTitle())) {
                                selectedMap.remove(vo.getTitle());
                            }
                        }
                        // Only this group's grid is redrawn. The outer list does not change.
                        gridAdapter.notifyDataSetChanged();
                    }
                });

            }

            return convertView;
        }
    }

    /**
     * Static and holding only a weak reference, so a pending message does not keep a finished
     * activity alive. Messages that arrive after the activity is collected are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<GaoFangFuLiaoActivity> mActivity;

        MyHandler(GaoFangFuLiaoActivity activity) {
            mActivity = new WeakReference<GaoFangFuLiaoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GaoFangFuLiaoActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            switch (msg.what) {
                case 10:
                    theActivity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                // A failed request only shows a toast, and the list stays as it was.
                case 11:
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Caches one row's views, stored as the row's tag.
     */
    class ViewHolder{
        TextView nameTV;
        MyGridView itemGV;
    }
}
