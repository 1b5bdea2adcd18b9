/*
 * Shows the catalogs of one type, grouped by department, and lets the doctor mark or unmark each
 * catalog as a favorite. onCreate picks a loader thread from the "catalogType" extra; the thread
 * posts the account number to the gateway and hands the raw JSON to MyHandler, which parses it
 * into detailList on the main thread. A grid tap posts message 12 back through the same handler.
 * handleCatalogClicked then flips the item's selected flag and starts favoriteCatalogThread, which
 * reads the shared catalogId, opt and catalogType fields to call the add or delete endpoint.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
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

import com.cyvonor.doctor.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.AdviceVOList;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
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

/**
 * 知识库 & 资讯 目录 筛选
 */
public class ArticleCatalogFilterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The adapter keeps this same list instance, so it is only cleared and refilled, never
     * reassigned; replacing it would leave the adapter showing the old list.
     */
    private List<AdviceVOList> detailList = new ArrayList<>();
    private DetailAdapter mAdapter;
    private Context context;

    private SharedPreferences sharedata;
    private String accountNo;
    private MyHandler handler;

    @ViewInject(id = R.id.ll_view_detail)
    private ListView mListView;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;

    /**
     * catalogId and opt are written by handleCatalogClicked just before favoriteCatalogThread
     * starts and are read from that thread; a second tap before the request runs can change them.
     */
    private String catalogId = "";
    private String opt = "";
    private String catalogType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_catalog_filter);
        context = this;
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // The account number is sent as fromAccountNo in every request; it is empty when no login
        // has been stored.
        accountNo = sharedata.getString("loginname", "");

        // Created on the main thread, so every parse, list change and toast coming from the worker
        // threads runs on the UI thread.
        handler = new MyHandler(this);
        mAdapter = new DetailAdapter(context, detailList);
        mListView = findViewById(R.id.ll_view_detail);
        mListView.setAdapter(mAdapter);

        // catalogType also becomes the favoriteType of the favorite requests, so it must match the
        // values the gateway accepts.
        catalogType = getIntent().getStringExtra("catalogType");
        if(UtilString.isBlank(catalogType)) { // 默认为 知识库 分类
            catalogType = "articleCatalog";
        }

        // A type other than the three handled here starts no request and leaves the list empty.
        if(catalogType.equals("articleCatalog")) {
            getMedicalLiteratureCatalogs();
        } else if(catalogType.equals("newsCatalog")) {
            new getNewsCatalogsThread().start();
        } else if(catalogType.equals("guideCatalog")) { // 用药指南 分类
            new getMedGuideCatalogsThread().start();
        }
    }

    @Override
    protected void onDestroy() {
        // loadingDialog is inherited from BaseActivity; all three dialogs are dismissed before
        // super.onDestroy so none outlives the window.
        if (loadingDialog != null)
            loadingDialog.dismiss();

        if (forceDialog != null)
            forceDialog.dismiss();

        if (existDialog != null)
            existDialog.dismiss();

        super.onDestroy();
    }

    /**
     * 获取所有文献类目
     */
    private void getMedicalLiteratureCatalogs() {
        new getMedicalLiteratureCatalogsThread().start();
    }

    /**
     * 处理目录 点击
     * <p>
     * 切换选中状态并添加或移除收藏
     */
    private void handleCatalogClicked(String adviceId) {
        // Looks up the tapped catalog in detailList by id and toggles its selection; a blank id is
        // ignored.
        if (UtilString.isBlank(adviceId))
            return;

        AdviceVO adviceVO = null;
        for (AdviceVOList adviceVOList : detailList) {
            for(AdviceVO adviceVO0 : adviceVOList.getVoList()) {
                if(adviceVO0.getAdviceId().equals(adviceId)) {
                    adviceVO = adviceVO0;
                    // The break leaves only the inner loop, so later departments are still
                    // scanned; if an id occurs in two departments the last match is used.
                    break;
                }
            }
        }

        if(adviceVO == null) {
            return;
        }

        catalogId = adviceId;

        // A blank selected value means "not a favorite": for example "" becomes "Y" with opt
        // "add", and "Y" becomes "" with opt "delete".
        if (UtilString.isBlank(adviceVO.getSelected())) {
            adviceVO.setSelected("Y");
            opt = "add";
        } else {
            adviceVO.setSelected("");
            opt = "delete";
        }

        // The flag is changed and redrawn at once, without waiting for the request; a failed
        // request is only logged, so the screen can differ from the server.
        new favoriteCatalogThread().start();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 异步获取文献目录
     */
    private class getMedicalLiteratureCatalogsThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Message 10 carries the response body to afterGetDataSuccess; any exception,
                // including a failed post, sends message 11 with a fixed error text instead.
                String url = "https://m.sample-gateway.example/gateway/" + "getMedicalLiteratureCatalogs.action";
                Map<String, String> postParams = new HashMap<>();
                postParams.put("fromAccountType", "doctor");
                postParams.put("fromAccountNo", accountNo);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, postParams);
                Message msg = handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("errorMsg", "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 异步获取新闻资讯 目录
     */
    private class getNewsCatalogsThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Same flow as the literature loader, only the endpoint differs.
                String url = "https://m.sample-gateway.example/gateway/" + "getNewsCatalogs.action";
                Map<String, String> postParams = new HashMap<>();
                postParams.put("fromAccountType", "doctor");
                postParams.put("fromAccountNo", accountNo);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, postParams);
                Message msg = handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("errorMsg", "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 异步获取 用药指导 目录
     */
    private class getMedGuideCatalogsThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Same flow as the literature loader, only the endpoint differs.
                String url = "https://m.sample-gateway.example/gateway/" + "getDoctorMedGuideCatalogs.action";
                Map<String, String> postParams = new HashMap<>();
                postParams.put("fromAccountType", "doctor");
                postParams.put("fromAccountNo", accountNo);

                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, postParams);
                Message msg = handler.obtainMessage(10);
                msg.getData().putString("resultJsonStr", result);
                handler.sendMessage(msg);

            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(11);
                msg.getData().putString("errorMsg", "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 请求成功后取值
     */
    private void afterGetDataSuccess(String json) {
        // Runs on the main thread through MyHandler; an empty or null body is dropped silently and
        // the current list is kept.
        if (TextUtils.isEmpty(json))
            return;

        try {
            JSONObject jsonObject = new JSONObject(json);
            String errorCode = jsonObject.getString("errorCode");
            // Only errorCode "ACK" replaces the list; any other code shows the server's errorMsg,
            // and a body missing errorCode throws and is only logged.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                detailList.clear();
                JSONArray deptListArr = jsonObject.getJSONArray("depts");
                if (deptListArr != null && deptListArr.length() > 0) {
                    for (int i = 0; i < deptListArr.length(); i++) {
                        // A JSONException inside one department, such as a missing deptName or
                        // catalogs key, skips just that department; the ones already parsed and
                        // those after it are still added.
                        try {
                            JSONObject deptJO = deptListArr.getJSONObject(i);
                            List<AdviceVO> adviceVOs = new ArrayList<AdviceVO>();
                            AdviceVO adviceVO = null;
                            JSONArray catalogsArray = deptJO.getJSONArray("catalogs");
                            if (catalogsArray != null && catalogsArray.length() > 0) {
                                // Each catalog must have catalogName, catalogId and selected, or
                                // getString throws and the whole department is dropped. For
                                // example {"catalogName":"A","catalogId":"7","selected":"Y"}
                                // becomes an AdviceVO shown as already selected.
                                for (int j = 0; j < catalogsArray.length(); j++) {
                                    JSONObject catalogJO = catalogsArray.getJSONObject(j);
                                    String catalogName = catalogJO.getString("catalogName");
                                    adviceVO = new AdviceVO(catalogName);
                                    adviceVO.setAdviceId(catalogJO.getString("catalogId"));
                                    adviceVO.setSelected(catalogJO.getString("selected"));
                                    adviceVOs.add(adviceVO);
                                }
                            }
                            AdviceVOList item = new AdviceVOList(
                                    deptJO.getString("deptName"), adviceVOs);
                            detailList.add(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The adapter is refreshed even when "depts" is empty, so a successful empty reply
                // clears the screen.
                mAdapter.notifyDataSetChanged();
            } else {
                String errorMsg = jsonObject.getString("errorMsg");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * handler
     */
    static class MyHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep a finished activity alive; messages
         * arriving after it is collected are dropped.
         */
        WeakReference<ArticleCatalogFilterActivity> mActivity;

        MyHandler(ArticleCatalogFilterActivity activity) {
            mActivity = new WeakReference<ArticleCatalogFilterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ArticleCatalogFilterActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            // 10 means data loaded, 11 a network error and 12 a grid tap carrying the catalog id.
            switch (msg.what) {
                case 11:
                    String errorMsg = msg.getData().getString("errorMsg");
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    activity.afterGetDataSuccess(msg.getData().getString("resultJsonStr"));
                    break;
                case 12:
                    String title = msg.getData().getString("title");
                    String adviceId = msg.getData().getString("adviceId");
                    activity.handleCatalogClicked(adviceId);
                    break;
            }

        }

    }

    @Override
    public void onClick(View v) {
        if (v instanceof TextView) {
        }

    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                // Reached through the click attribute of the toback injection; RESULT_OK is
                // returned so the caller can react to favorite changes.
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private class DetailAdapter extends BaseAdapter {
        private List<AdviceVOList> balanceList;

        private LayoutInflater inflater;

        DetailAdapter(Context context, List<AdviceVOList> list) {
            inflater = LayoutInflater.from(context);
            // Stores a reference to the activity's list, not a copy, so notifyDataSetChanged is
            // enough after detailList changes.
            balanceList = list;
        }


        @Override
        public int getCount() {
            if (balanceList != null) {
                return balanceList.size();
            } else {
                return 0;
            }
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
            ViewHolder viewHolder;
            // Row views are reused; the holder caches the name label and the grid so findViewById
            // runs once per new row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_article_catalog_filter, null);
                viewHolder = new ViewHolder();
                viewHolder.nameTV = convertView.findViewById(R.id.tv_name);
                viewHolder.itemGV = convertView.findViewById(R.id.gridView1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final AdviceVOList item = balanceList.get(position);
            if (item != null) {

                viewHolder.nameTV.setText(item.getName());
                final List<AdviceVO> itemList = item.getVoList();
                // A new grid adapter is bound on every getView call, so a recycled row always
                // shows its current department's catalogs.
                final DoctorAdviceGridAdapter gridAdapter = new DoctorAdviceGridAdapter(context, itemList);
                viewHolder.itemGV.setAdapter(gridAdapter);
                viewHolder.itemGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                            long id) {
                        // Here position is the cell index within this department's grid, not the
                        // row position of the outer list.
                        AdviceVO adviceVO = itemList.get(position);
                        if(adviceVO != null) {
                            // The tap is routed through the handler instead of calling
                            // handleCatalogClicked directly, so the toggle runs as a separate
                            // main-thread step.
                            Message msg = handler.obtainMessage(12);
                            msg.getData().putString("title", adviceVO.getTitle());
                            msg.getData().putString("adviceId", adviceVO.getAdviceId());
                            handler.sendMessage(msg);
                        }

                    }

                });
            }
            return convertView;
        }

    }

    class ViewHolder {
        TextView nameTV;
        MyGridView itemGV;

    }


    /**
     * 异步 收藏目录
     */
    private class favoriteCatalogThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("fromAccountType", "doctor");
                postParams.put("fromAccountNo", accountNo);
                // catalogId and catalogType are read when the thread runs, not when it is created.
                postParams.put("objectId", catalogId);
                postParams.put("favoriteType", catalogType);

                String url = "https://m.sample-gateway.example/gateway/";
                // Any opt other than "delete", including the initial empty value, calls
                // addFavorite; the response is ignored.
                if(opt.equals("delete")) { // 移除收藏
                    url += "delFavorite.action";
                } else {
                    url += "addFavorite.action";
                }

                WebRequestUtils.getInstance(getApplicationContext()).synPost(url, postParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
