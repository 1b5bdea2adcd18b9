/*
 * Loads and edits a doctor's quick-consult settings. On creation, a background thread posts the
 * account number to a gateway, and MyHandler passes the JSON reply to the UI thread. The UI thread
 * then fills the service-item list (items stored as Drug objects), the notification switch and a
 * list of tip rows. Tapping an item's check icon or the switch flips that value between 1 and null
 * in memory. The update button copies item values into quickConsult and quickPhoneCall, and a
 * second thread posts them with the switch state. Both threads report through handler messages 1,
 * 2 and 3 and share the activity's fields.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.Result;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.SwitchView;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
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
 * Handles both the annotation-bound clicks through click() and the per-row check-icon clicks
 * through onClick().
 */
public class QuickOrderSetingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * 返回按钮
     */
    @ViewInject(id = R.id.toback, click = "click")
    private TitleImageView toBack;
    /**
     * Bound to click(); pressing it submits the current settings through updatePrice.
     */
    @ViewInject(id = R.id.tv_edit_bank, click = "click")
    private TextView tvUpdateBtn;
    
    private Context context;
    private MyHandler handler;
    private SharedPreferences sharedata;

    /**
     * 描述简介适配器
     */
    private TipsAdapter adapter;
    /**
     * Backing list of TipsAdapter: a group header row followed by one row per tip. Both
     * afterGetItemsSuccess and initConsultTipsView clear it before refilling.
     */
    private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
    
    private DialogSelect existDialog;
    private DialogMsgOpt tipDialog;
    private DialogMsgOpt forceDialog;
    
    /**
     * Read from the "loginname" preference, or empty if absent, and sent as fromAccountNo in both
     * requests.
     */
    private String doctorAccountNo;
    
    /**
     * 列表
     */
    private ListView rewardsLV;
    
    private ServiceItemAdapter serviceItemAdapter;
    private ListView serviceItemLV;
    /**
     * Backing list of ServiceItemAdapter, filled from the load reply; each entry's opt names the
     * setting it carries.
     */
    private ArrayList<Drug> drugItems = new ArrayList<Drug>();
    private String pageUrl;
    
    /**
     * Null until updatePrice copies them from drugItems; a null value is sent as "0".
     */
    private Integer quickConsult;
    private Integer quickPhoneCall;
    /**
     * Only the value 1 counts as on. A server value of 0 therefore shows the switch off, and null
     * is sent back as "0".
     */
    private Integer quickConsultNotify = null;

    /**
     * 快速咨询通知开关
     */
    @ViewInject(id = R.id.v_switch_reward, click = "click")
    private SwitchView notifySwitch;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_order_setting);
        context = this;
        
        // Holds the activity weakly, so messages posted by the threads after the activity is gone
        // are dropped rather than keeping it alive.
        handler = new MyHandler(this);
        
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        
        doctorAccountNo = sharedata.getString("loginname", "");
        
        adapter = new TipsAdapter(context, expressList);
        rewardsLV = findViewById(R.id.lv_reward);
        rewardsLV.setAdapter(adapter);
        
        // 固定项目列表
        serviceItemAdapter = new ServiceItemAdapter(context, drugItems);
        serviceItemLV = findViewById(R.id.lv_service_items);
        serviceItemLV.setAdapter(serviceItemAdapter);

        // The request runs off the UI thread because synPost blocks; its reply arrives as handler
        // message 1 or 3.
        new loadServiceSettingThread().start();
    }
    
    /**
     * 点击事件
     */
    public void click(View view) {
        switch (view.getId()) {
        case R.id.toback:
            finish();
            break;
            case R.id.v_switch_reward:
                // Any value other than 1, including null or 0, turns the switch on; 1 turns it off
                // by clearing to null.
                if (quickConsultNotify != null && quickConsultNotify == 1) {
                    quickConsultNotify = null;
                    notifySwitch.setOpened(false);
                } else {
                    quickConsultNotify = 1;
                    notifySwitch.setOpened(true);
                }
                break;
        case  R.id.tv_edit_bank:
            updatePrice();
            break;
        default:
            break;
        }

    }
    
    /**
     * Copies the selected value of the last item whose opt matches each key; items with any other
     * opt are ignored. If no item matches, the field keeps its previous value, which is null on
     * first use and so sends "0". Example: quickConsult selected 1 and quickPhoneCall unselected
     * give "1" and "0".
     */
    private void updatePrice() {
        JSONArray requestArray = new JSONArray();
        for (Drug drug : drugItems) {
            if(drug.getOpt().equals("quickConsult")){
                quickConsult = drug.getSelected();
            }else if(drug.getOpt().equals("quickPhoneCall")){
                quickPhoneCall = drug.getSelected();
            }
        }
        // 提交快速咨询设置到服务器端
        new updateServiceSettingThread().start();
    }
    
    /**
     * The confirm button dismisses the dialog and closes the activity. The dialog is kept in
     * forceDialog so onDestroy can dismiss it if the activity ends first.
     */
    private void updateSuccess(String message) {
        forceDialog = new DialogMsgOpt(context, message, "确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_confirm_btn:
                        forceDialog.dismiss();
                        finish();
                        break;
                }
            }
        });
        forceDialog.show();
    }
    
    /**
     * Runs on the UI thread from message 1. Each item needs itemName, itemDesc, itemType and
     * price, and the reply needs tips; a missing key throws JSONException, which ends parsing with
     * only the earlier items added.
     */
    private void afterGetItemsSuccess(String jsonstr) {
        if (TextUtils.isEmpty(jsonstr)) {
            return;
        }
        Log.e("===", jsonstr);
        JSONObject jo = null;
        try {
            jo = new JSONObject(jsonstr);
            String errorCode = jo.getString("errorCode");
            // Util.isEmpty guards the equals call; only the exact code "ACK" counts as success.
            if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
                JSONArray itemsArray = jo.getJSONArray("items");
                if (itemsArray != null && itemsArray.length() > 0) {
                    JSONObject item = null;
                    for (int i = 0; i < itemsArray.length(); i++) {
                        item = itemsArray.getJSONObject(i);
                        Drug d = new Drug();
                        if(item.has("itemId")){
                            d.setLookupId(item.getString("itemId"));
                        }
                        d.setDrugName(item.getString("itemName"));
                        d.setDescription(item.getString("itemDesc"));
                        d.setOpt(item.getString("itemType"));
                        if (item.has("itemValue")) {
                            // Without itemValue the item stays unselected, since the adapter
                            // treats anything but 1 as unchecked.
                            d.setSelected(item.getInt("itemValue"));
                        }
                        String priceStr = item.getString("price");
                        // A price that is not a valid number is ignored, leaving the Drug's unit
                        // price as whatever it was before.
                        try {
                            d.setUnitPrice(Double.valueOf(priceStr));
                        } catch (Exception e) {
                        }
                        
                        // Items are appended and the list is not cleared here, so each successful
                        // reply adds to what is already shown.
                        drugItems.add(d);
                    }
                }
                serviceItemAdapter.notifyDataSetChanged();
                // If the key is absent, the current in-memory value is kept and then reflected on
                // the switch.
                if(jo.has("quickConsultNotify")){
                    quickConsultNotify =  jo.getInt("quickConsultNotify");
                }
                if (quickConsultNotify != null && quickConsultNotify == 1) {
                    notifySwitch.setOpened(true);
                } else {
                    notifySwitch.setOpened(false);
                }
                expressList.clear();
                // ==================设置提示==================
                JSONArray tipsArray= jo.getJSONArray("tips");
                // The header row is added only when at least one tip exists, so an empty tips
                // array leaves the list empty.
                if(tipsArray!=null&&tipsArray.length()>0){
                    ExpressInfo info10 = new ExpressInfo();
                    info10.setContent("说明：");
                    info10.setGroup(true);
                    expressList.add(info10);
                    
                    for(int i =0;i<tipsArray.length();i++){
                        String content = tipsArray.getString(i);
                        
                        ExpressInfo info = new ExpressInfo();
                        info.setContent(content!=null?content:"");
                        info.setGroup(false);
                        info.setKeyword("");
                        expressList.add(info);
                    }
                }
                
                adapter.notifyDataSetChanged();
            } else {
                // A missing errorMsg throws JSONException, which the catch below absorbs, so no
                // toast appears.
                Toast.makeText(this, jo.getString("errorMsg"), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Expects a JSON array of objects with a required title and an optional keyword, which
     * defaults to empty. An empty or null input returns before expressList is cleared.
     */
    private void initConsultTipsView(String consultRemarkJson) {
        if (Util.isEmpty(consultRemarkJson)) {
            return;
        }
        JSONArray jsonArray = null;
        try {
            expressList.clear();
            jsonArray = new JSONArray(consultRemarkJson);
            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject oj = null;
                ExpressInfo info0 = new ExpressInfo();
                info0.setContent("说明：");
                info0.setGroup(true);
                expressList.add(info0);
                for (int i = 0; i < jsonArray.length(); i++) {
                    oj = jsonArray.getJSONObject(i);
                    String title = oj.getString("title");
                    String keyword = oj.has("keyword") ? oj.getString("keyword") : "";
                    ExpressInfo info = new ExpressInfo();
                    info.setContent(title != null ? title : "");
                    info.setGroup(false);
                    info.setKeyword(keyword);
                    expressList.add(info);
                }
            }
            // Called even when the array is empty, so the cleared list is redrawn as empty.
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Dialogs still open when the activity is destroyed are dismissed here so their windows
        // are not left attached.
        if (existDialog != null) {
            existDialog.dismiss();
        }
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
        if (forceDialog != null) {
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only check icons carry a Drug tag, set in getView; views without one are ignored.
        Drug d = (Drug) v.getTag();
        if(d == null){
            return;
        }
        // Same toggle rule as the switch: 1 becomes null, and anything else becomes 1. Redrawing
        // the list then swaps the icon.
        if (d.getSelected() != null&&d.getSelected() == 1) {
            d.setSelected(null);
        }else{
            d.setSelected(1);
        }
        serviceItemAdapter.notifyDataSetChanged();
    }

    private void hideSoftKeyboard() {
        // Uses the decor view's window token, so the keyboard is hidden whichever view currently
        // has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
    
    
    
    /**
     * 适配器
     */
    private class ServiceItemAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Drug> mList;
        private Context context;
        
        /**
         * Keeps the given list itself, not a copy, so changes to drugItems appear after
         * notifyDataSetChanged.
         */
        ServiceItemAdapter(Context c, List<Drug> l) {
            inflater = LayoutInflater.from(c);
            mList = l;
            context = c;
        }
        
        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            }
            return 0;
        }
        
        @Override
        public Drug getItem(int position) {
            return mList.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so each row
            // always reflects the Drug's current state.
            View v = inflater.inflate(R.layout.adapter_quick_consult, null);
            
            TextView nameTV = v.findViewById(R.id.tv_name);
            TextView descriptionTV = v.findViewById(R.id.tv_description);
            TextView priceTV = v.findViewById(R.id.tv_unit_price);
            ImageView memberIV = v.findViewById(R.id.iv_member_icon);
            
            // 设置是否选中
            memberIV.setClickable(true);
            
            try {
                final Drug drug = mList.get(position);
                // The tag lets the activity's onClick find which Drug the tapped icon belongs to.
                memberIV.setTag(drug);
                memberIV.setOnClickListener(QuickOrderSetingActivity.this);
                if (drug != null) {
                    // 获取Drug的属性
                    nameTV.setText(drug.getDrugName());
                    descriptionTV.setText(drug.getDescription() != null ? drug.getDescription() : "");
                    // The double is concatenated with its default text form, so a price of 20
                    // shows as 20.0 followed by the unit text.
                    priceTV.setText(drug.getUnitPrice() + " 元/次");
                    if (drug.getSelected() != null&&drug.getSelected() == 1) {
                        memberIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check_selected));
                    } else {
                        memberIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_check));
                    }
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            
            return v;
        }
        
        @Override
        public int getViewTypeCount() {
            return 1;
        }
        
        @Override
        public int getItemViewType(int position) {
            return 1;
        }
        
    }
    
    /**
     * Created on the main thread in onCreate, so it binds to the main looper and handleMessage
     * runs where views may be touched.
     */
    static class MyHandler extends Handler {
        WeakReference<QuickOrderSetingActivity> mActivity;
        
        MyHandler(QuickOrderSetingActivity activity) {
            mActivity = new WeakReference<QuickOrderSetingActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            QuickOrderSetingActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            
            // Called for every message kind, so any loading dialog closes whether the request
            // succeeded or failed.
            theActivity.hideLoadingDialog();
            switch (msg.what) {
            case 1: // 查询成功
                String jsonstr = msg.getData().getString("resultJsonStr");
                theActivity.afterGetItemsSuccess(jsonstr);
                break;
            case 2: // 更新成功
                theActivity.updateSuccess("设置成功");
                break;
            // Shows the error text that either thread placed under the errorMsg key.
            case 3:// 失败
                Toast.makeText(theActivity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
            default:
                break;
            }
        }
    }
    
    /**
     * 提交快速咨询设置
     */
    private class updateServiceSettingThread extends Thread {
        
        @Override
        public void run() {
            super.run();
            
            // The success path returns early, so the failure message at the end is sent only for a
            // null reply, a non-ACK result or an exception.
            int successFlag = 0;// 没成功
            String errorMessage = "更新失败";
            try {
                Map<String, String> paramMaprequest = new HashMap<String, String>();
                paramMaprequest.put("fromAccountNo", doctorAccountNo);
                // A null value is sent as "0"; otherwise the decimal text is sent, for example 1
                // becomes "1".
                paramMaprequest.put("quickConsult", quickConsult != null ? "" + String.valueOf(quickConsult) : "0");
                paramMaprequest
                        .put("quickPhoneCall", quickPhoneCall != null ? "" + String.valueOf(quickPhoneCall) : "0");
                paramMaprequest.put("quickConsultNotify",
                        quickConsultNotify != null ? "" + String.valueOf(quickConsultNotify) : "0");
                
                String consultServiceUrl = "https://m.clinic.example/gateway/updateQuickConsultSetting.action";
                // Blocking call, which is why this runs on its own thread and reports back only
                // through handler.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(consultServiceUrl,
                        paramMaprequest);
                if (resultJsonStr != null) {
                    Result result = new Gson().fromJson(resultJsonStr, Result.class);
                    if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
                        successFlag = 1;
                        handler.sendEmptyMessage(2);
                        return;
                    } else {
                        // A non-empty server message replaces the default failure text.
                        String errorMsg = result.getMessage();
                        if (TextUtils.isEmpty(errorMsg)) {
                        } else {
                            errorMessage = errorMsg;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception in building the request, posting or parsing replaces the failure
                // text with the network message.
                errorMessage = "网络异常，请稍后重试";
            }
            if (successFlag == 0) {
                Message message = handler.obtainMessage(3);
                message.getData().putString("errorMsg", errorMessage);
                handler.sendMessage(message);
            }
        }
    }
    
    /**
     * 获取快速咨询设置
     */
    private class loadServiceSettingThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> paramMaprequest = new HashMap<String, String>();
                paramMaprequest.put("fromAccountNo", doctorAccountNo);
                String consultServiceUrl = "https://m.clinic.example/gateway/getQuickConsultSetting.action";
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(consultServiceUrl,
                        paramMaprequest);
                // The errorCode is not checked here; any non-null reply goes to
                // afterGetItemsSuccess, which decides between success and the toast.
                if (resultJsonStr != null) {
                    Message message = handler.obtainMessage(1);
                    message.getData().putString("resultJsonStr",resultJsonStr);
                    handler.sendMessage(message);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached when the reply is null or the request threw; a fixed failure text is shown
            // through message 3.
            Message message = handler.obtainMessage(3);
            message.getData().putString("errorMsg", "获取数据失败");
            handler.sendMessage(message);

            super.run();
        }
    }
    
}
