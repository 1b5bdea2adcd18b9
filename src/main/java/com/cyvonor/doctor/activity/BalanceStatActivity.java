/*
 * Shows a doctor's commission statistics for one of three periods picked by tabs. Starting the
 * screen or switching tabs stores the period in dateType and starts a worker thread that posts it
 * to a remote endpoint; the reply comes back through MyHandler on the main thread. Replies for a
 * period that is no longer current are dropped, and the rest are parsed by Gson into StatList and
 * flattened into expressList. expressList is the very list StatAdapter holds, so every change to
 * it is followed by notifyDataSetChanged. StatAdapter chooses a row layout from each Stat's
 * statType.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.BalanceStat;
import com.cyvonor.model.Stat;
import com.cyvonor.model.StatList;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class BalanceStatActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    @ViewInject(id = R.id.radio_1)
    private RadioButton radio1;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;

    @ViewInject(id = R.id.radio_2)
    private RadioButton radio2;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;

    @ViewInject(id = R.id.radio_3)
    private RadioButton radio3;
    @ViewInject(id = R.id.select_iv_3)
    private View selectIV3;

    @ViewInject(id = R.id.toback, click = "click")
    private ImageView backIV;

    private List<RadioButton> radioList;
    private List<View> radioLineList;

    /**
     * Index into radioList and radioLineList (0 to 2) of the selected tab; the colour loops in
     * onCheckedChanged highlight only this index.
     */
    private int currentPage;

    private ListView rewardsLV;
    private Context context;

    private SharedPreferences sp;

    private BalanceStatActivity.MyHandler handler;

    private List<Stat> expressList = new ArrayList<Stat>();

    private String accountNo;

    private StatAdapter adapter;

    /**
     * Current period, one of "thisMonth", "lastMonth" or "thisYear". It is written only on the
     * main thread and read by MyHandler to filter replies.
     */
    private String dateType = "thisMonth";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_stat);

        context = this;
        // Created on the main thread, so the handler delivers worker results on the main looper
        // where views may be touched.
        handler = new BalanceStatActivity.MyHandler(this);

        // The adapter keeps a reference to expressList itself, not a copy, so refreshListView and
        // onCheckedChanged change its data in place.
        adapter = new StatAdapter(context, expressList);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);

        sp = getSharedPreferences("data", Context.MODE_PRIVATE);

        accountNo = sp.getString("loginname", "");

        radioList = new ArrayList<RadioButton>();
        radioList.add(radio1);
        radioList.add(radio2);
        radioList.add(radio3);

        radioLineList = new ArrayList<View>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);
        radioLineList.add(selectIV3);

        // Only the first tab's underline starts visible, matching currentPage 0 and the
        // initial "thisMonth" dateType loaded in onStart.
        selectIV2.setBackgroundColor(Color.TRANSPARENT);
        selectIV3.setBackgroundColor(Color.TRANSPARENT);

        radio1.setOnCheckedChangeListener(this);
        radio2.setOnCheckedChangeListener(this);
        radio3.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onStart() {
        // Runs on every start, so coming back to this screen reloads the currently selected
        // period.
        super.onStart();
        if(accountNo!=null){
            loadBalanceStat(dateType);
        }
    }

    private void loadBalanceStat(String dateType){
        // Each worker thread gets its own copy of the period, and replies for a period other
        // than the current one are dropped by the handler.
        this.dateType = dateType;
        new GetBalanceStatThread(dateType).start();
    }

    private void refreshListView(String resultJsonStr){
        // An empty reply, or JSON that Gson cannot parse (the exception is caught and
        // balanceStatList stays null), leaves the list as it was without any message.
        if(TextUtils.isEmpty(resultJsonStr)){
            return;
        }

        Log.e("===", resultJsonStr);

        // 解析json字符串，构建json对象
        Gson gson = new Gson();
        StatList balanceStatList = null;
        try {
            balanceStatList = gson.fromJson(resultJsonStr, StatList.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        if(balanceStatList == null){
            return;
        }

        // 判断请求是否成功
        if("ACK".equals(balanceStatList.getErrorCode())){
            // Rebuilds the whole list. Two groups with 3 and 2 items give 2 separators + 2 titles
            // + 5 items = 9 rows.
            expressList.clear();
            for(BalanceStat balanceStat : balanceStatList.getStat()){
                // stat type 0: separator row
                Stat split = new Stat();
                split.setStatType(0);

                expressList.add(split);

                // stat type 1: group title row
                Stat title = new Stat();
                title.setStatType(1);
                title.setName(balanceStat.getItemName());
                title.setItemType(balanceStat.getItemType());
                title.setTotalCommission(balanceStat.getTotalCommission());

                expressList.add(title);
                // Item rows are added as received. In the adapter, a null statType selects the
                // detail-row layout.
                expressList.addAll(balanceStat.getItems());
            }
            adapter.notifyDataSetChanged();
        }else{
            // Any error code other than "ACK" shows the server's message and keeps the current
            // rows.
            Toast.makeText(this, balanceStatList.getErrorMsg(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        int green = getResources().getColor(R.color.green_default);
        int darkGreen = getResources().getColor(R.color.news_title_color);

        if(compoundButton == radio1){
            if (b) {
                currentPage = 0;
                dateType = "thisMonth";
            }
        }
        else  if(compoundButton == radio2){
            if (b) {
                currentPage = 1;
                dateType = "lastMonth";
            }
        }
        else  if(compoundButton == radio3){
            if (b) {
                currentPage = 2;
                dateType = "thisYear";
            }
        }

        // Empties the list at once so the previous period's rows are not shown while the new
        // request is running.
        expressList.clear();
        adapter.notifyDataSetChanged();
        loadBalanceStat(dateType);

        for (int i = 0; i < radioList.size(); i++) {
            RadioButton radioBtn = radioList.get(i);
            if (i == currentPage) {
                radioBtn.setTextColor(green);
            } else {
                radioBtn.setTextColor(darkGreen);
            }
        }

        for (int i = 0; i < radioLineList.size(); i++) {
            View view = radioLineList.get(i);
            if (i == currentPage) {
                view.setBackgroundColor(green);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Static, with only a weak reference to the activity, so messages still queued after the
     * activity finishes do not keep it alive; they are ignored once it has been collected.
     */
    static class MyHandler extends Handler {

        WeakReference<BalanceStatActivity> mActivity;

        MyHandler(BalanceStatActivity activity) {
            mActivity = new WeakReference<BalanceStatActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            BalanceStatActivity theActivity = mActivity.get();
            if(theActivity == null){return;}
            switch (msg.what) {
                case 1:
                    // Example: the user picks "thisMonth" and then "lastMonth". The late
                    // "thisMonth" reply carries "thisMonth", which differs from the current
                    // "lastMonth", so it is discarded.
                    if(!TextUtils.equals(msg.getData().getString("dateType"), theActivity.dateType)){break;}
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.refreshListView(resultJsonStr);
                    break;
                // Error messages carry no dateType, so they are shown whatever period is current.
                case 2:
                    // 弹出Toast消息
                    Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Bound to the back image through the click attribute of its ViewInject annotation.
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
        }
    }

    private class GetBalanceStatThread extends Thread {
        private final String dateType;

        GetBalanceStatThread(String dateType) {
            this.dateType = dateType;
        }

        @Override
        public void run() {
            // The request is synchronous, so it must stay on this worker thread; network calls on
            // the main thread are rejected by Android.
            super.run();
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", accountNo);
                params.put("dateType", dateType);

                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/getDoctorPrescriptionDrugStat.action", params);
                Log.d("请求返回", resultJsonStr);

                // Success is message 1 and carries the period it was requested for, which the
                // handler compares against the activity's current dateType.
                Message msg = handler.obtainMessage(1);
                msg.getData().putString("resultJsonStr", resultJsonStr);
                msg.getData().putString("dateType", dateType);
                handler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = handler.obtainMessage(2);
                msg.getData().putString("errorMsg", "网络异常,请稍后再试");
                handler.sendMessage(msg);
            }
        }
    }

    private class StatAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Stat> mList;

        private Context context;

        StatAdapter(Context context, List<Stat> list) {
            this.inflater = LayoutInflater.from(context);
            this.mList = list;
            this.context = context;
        }

        /**
         * A single view type together with a getView that ignores convertView means rows are never
         * recycled: every call inflates a fresh layout, so a separator view is never reused for a
         * title or item row.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Stat getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Stat stat = mList.get(position);
            TextView qtyTV = null;
            TextView totalPriceTV = null;
            TextView unitTV = null;
            TextView priceTitleTV = null;
            ImageView typeIconIV = null;
            Integer statType = stat.getStatType();
            // statType is checked for null before the comparisons below, because they unbox the
            // Integer and would throw on null.
            if (statType == null) {
                convertView = inflater.inflate(R.layout.adapter_stat_item, null);
                qtyTV = convertView.findViewById(R.id.tv_qty);
                totalPriceTV = convertView.findViewById(R.id.tv_totalprice);
                unitTV = convertView.findViewById(R.id.tv_unit);
            } else if (stat.getStatType() == 0) {
                // Separator rows have no data, so they return straight away and skip the binding
                // below.
                return inflater.inflate(R.layout.adapter_stat_split, null);
            } else if (stat.getStatType() == 1) {
                convertView = inflater.inflate(R.layout.adapter_stat_title, null);
                typeIconIV = convertView.findViewById(R.id.iv_itemtype);
                priceTitleTV = convertView.findViewById(R.id.tv_pricetitle);
            }

            // Every lookup below is null-guarded because the three layouts carry different subsets
            // of these views. Only item rows get qty, unit and total price, and only title rows
            // get the icon and price title.
            final TextView nameTV = convertView.findViewById(R.id.name);
            if (nameTV != null) {
                nameTV.setText(stat.getName());
            }

            String itemType = stat.getItemType();
            if (qtyTV != null) {
                // Shown through intValue, so the quantity always appears as a whole number; a null
                // quantity shows 0.
                qtyTV.setText(stat.getTotalQty() != null ? stat.getTotalQty().intValue()+"" : 0+"");
            }
            if (unitTV != null) {
                unitTV.setText(stat.getUnit() != null ? stat.getUnit() : "");
            }
            if (totalPriceTV != null) {

                // A null commission counts as 0 before formatting.
                Double totalCommission = stat.getTotalCommission() == null ? 0D : stat.getTotalCommission();
                Double price = NumberUtils.numberFormat(totalCommission, 2);

                // For "CY" rows a formatted amount of 0 or less shows the fixed text instead of a
                // price.
                if(itemType != null && itemType.equals("CY") && price <= 0D){
                    totalPriceTV.setText("线下返");
                }
                else{
                    // Concatenating the Double uses its default text form, so 12.5 displays as
                    // "¥12.5" and not "¥12.50".
                    totalPriceTV.setText("¥" + price);
                }
            }
            // typeIconIV is found only for title rows, so the icon and name colour are set only on
            // titles, chosen by itemType. An unlisted itemType keeps the layout defaults.
            if (typeIconIV != null && itemType != null) {
                if (itemType.equals("CY")) {
                    typeIconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_cy));
                    nameTV.setTextColor(context.getResources().getColor(R.color.green_light2));
                } else if (itemType.equals("YX")) {
                    typeIconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_yx));
                    nameTV.setTextColor(context.getResources().getColor(R.color.chat_status_orange_color));
                } else if (itemType.equals("ZY")) {
                    typeIconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_zy));
                    nameTV.setTextColor(context.getResources().getColor(R.color.purple_light));
                } else if (itemType.equals("KLJ")) {
                    typeIconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_klj));
                    nameTV.setTextColor(context.getResources().getColor(R.color.orange_light));
                } else if (itemType.equals("OTHERS")) {
                    typeIconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_others));
                    nameTV.setTextColor(context.getResources().getColor(R.color.blue_light));
                } else if (itemType.equals("HJ")) {
                    typeIconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_hj));
                    nameTV.setTextColor(context.getResources().getColor(R.color.blue_light));
                    // "HJ" titles also show the group's raw total commission without NumberUtils
                    // formatting, so a value of 30 appears as "¥30.0".
                    priceTitleTV.setText("¥" + stat.getTotalCommission());
                }
            }

            return convertView;
        }
    }
}
