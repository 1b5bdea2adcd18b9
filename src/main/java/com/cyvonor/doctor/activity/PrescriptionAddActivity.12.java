package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Guardian;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity implements View.OnClickListener,
        WebRequestUtils.CallBack<String> {
    /**
     * Oral-use frequency options, refilled from the "kfItems" key of the frequency reply.
     */
    private final ArrayList<String> takeTimeItems;
    /**
     * External-use frequency options, refilled from the "wyItems" key.
     */
    private final ArrayList<String> takeTimeItemsWaiyong;
    private final ArrayList<String> takeUnitItems;
    List<String> pricesList;
    private String doctorAccountNo, patientAccountNo, drugType, toDrugType, toDrugTypeForCall, dataJson;
    private Integer takeTimeReset;
    private ArrayList<String> takeWayList;
    private ArrayList<Guardian> guardianList;

    private Context context;
    private MyHandler handler;
    List<Drug> drugList = null;
    /**
     * Maps each route label to its takeType from the frequency reply; takeWayList keeps the same
     * labels in server order.
     */
    private final Map<String, Integer> takeWayMap = new HashMap<>();

    /**
     * Sends the current prescription (dataJson) to the gateway for a stock check. Outcomes to the
     * handler: 15 when some drugs are reported out of stock, 14 when the check passes, 16 with a
     * message on any other reply or failure.
     */
    private class checkDrugStockThread extends Thread {
        @Override
        public void run() {
            Message msg;
            String errorCode = "", errorMsg = "";
            try {
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);
                params.put("drugType", drugType);
                params.put("dataJson", dataJson);
                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.rx-gateway.example/gateway/checkDrugStock.action", params);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取处方药品明细返回值", responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    errorCode = jsonObject.getString("errorCode");
                    errorMsg = jsonObject.getString("errorMsg");
                    // Only "ACK" counts as success; any other code falls through to message 16
                    // with the server's errorMsg.
                    if (errorCode != null && errorCode.equals("ACK")) {

                        if (jsonObject.has("drugs")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("drugs");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // the drugs in the reply are out of stock
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    JSONObject jo = jsonArray.getJSONObject(j);
                                    String newKucun = jo.getString("drugId");
                                    // Marks matching entries in drugList with zero stock on this
                                    // background thread; drugList must be non-null here and is
                                    // mutated while the UI thread may read it.
                                    for (Drug drug : drugList) {
                                        if (drug.getDrugId().equals(newKucun)) {
                                            drug.setStockQty(0);
                                        }
                                    }
                                }
                                // Out-of-stock drugs stop the flow here; message 14 is never sent
                                // in this case.
                                msg = handler.obtainMessage(15);
                                msg.getData().putString("errorMsg", errorMsg);
                                msg.sendToTarget();
                                return;
                            }
                        }
                        // The one-second pause only delays the success message 14; it does not
                        // retry anything.
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        handler.sendEmptyMessage(14);
                        return;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // A network or parse failure replaces the server message with a generic retry
                // prompt before message 16 is sent.
                errorMsg = "网络异常，请稍后重试";
            }
            msg = handler.obtainMessage(16);
            msg.getData().putString("errorMsg", errorMsg);
            msg.sendToTarget();
        }
    }

    /**
     * Posts the drug list for a discount check. Only a non-empty reply reaches the handler, as
     * message 101 with the raw JSON; an empty reply or an exception sends nothing.
     */
    private class checkDrugDiscountThread extends Thread {
        @Override
        public void run() {
            try {
                String responseStr = null;
                Map<String, String> map = new HashMap<>();
                map.put("doctorAccountNo", doctorAccountNo);
                // The drug JSON is built from drugList at the moment the thread runs, not from
                // dataJson.
                map.put("dataJson", JsonUtil.getDrugJson(drugList));
                map.put("drugType", drugType);
                responseStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.rx-gateway.example/gateway/checkDrugDiscount.action", map);
                if (responseStr != null && responseStr.length() > 0) {
                    Message msg = handler.obtainMessage(101);
                    msg.getData().putString("resultJsonStr", responseStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Loads the inquiry fee options into pricesList. Message 20 is sent even when the request or
     * parsing fails, so the handler must cope with an empty or unchanged list.
     */
    private class getPrescriptionInquiryFeeInfoThread extends Thread {
        @Override
        public void run() {
            try {
                String responseStr = null;
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("drugType", drugType);
                responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.rx-gateway.example/gateway/getPrescriptionInquiryFeeInfo.action", map);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取处方药品明细返回值", responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    if (jsonObject.has("prices")) {
                        JSONArray prices = jsonObject.getJSONArray("prices");
                        // pricesList is cleared only when the reply has a "prices" array;
                        // otherwise the previous values stay.
                        pricesList.clear();
                        for (int i = 0; i < prices.length(); i++) {
                            pricesList.add(prices.getString(i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(20);
        }
    }

    /**
     * Refreshes the frequency, unit and route option lists from the gateway. Each list is cleared
     * and refilled only if its key is in the reply, so a missing key keeps the old entries.
     */
    private class getTakeMedicineFrequencyThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map;
                String responseStr;
                map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("drugType", drugType);
                responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.rx-gateway.example/gateway/getTakeMedicineFrequencyItemsV2.action", map);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("用药频率", responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    if (jsonObject.has("kfItems")) {
                        takeTimeItems.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("kfItems");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            takeTimeItems.add(jsonArray.getString(i));
                        }
                    }
                    if (jsonObject.has("wyItems")) {
                        takeTimeItemsWaiyong.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("wyItems");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            takeTimeItemsWaiyong.add(jsonArray.getString(i));
                        }
                    }
                    if (jsonObject.has("takeUnitItems")) {
                        takeUnitItems.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("takeUnitItems");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            takeUnitItems.add(jsonArray.getString(i));
                        }
                    }
                    if (jsonObject.has("takeWayItems")) {
                        // takeWayList is cleared but takeWayMap is not, so entries from earlier
                        // replies stay in the map; a repeated takeValue keeps the latest takeType.
                        takeWayList.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("takeWayItems");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject o = jsonArray.getJSONObject(i);
                            takeWayMap.put(o.getString("takeValue"), o.getInt("takeType"));
                            takeWayList.add(o.getString("takeValue"));
                        }
                        // Message 26 is sent only when route items arrived.
                        handler.sendEmptyMessage(26);
                    }
                    // takeTimeReset is unboxed here, so it must be set before this thread starts
                    // or the comparison throws and is swallowed by the catch below.
                    if (takeTimeReset == 1) {
                        handler.sendEmptyMessage(21);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * List adapter for recommended drugs; a single row type, and item ids are all 0.
     */
    private class DrugBuyAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<Medicine> mList;
        private final Context context;

        DrugBuyAdapter(Context context, List<Medicine> mList) {
            super();
            inflater = LayoutInflater.from(context);
            this.mList = mList;
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty.
            if (mList != null)
                return mList.size();
            else
                return 0;
        }

        @Override
        public Medicine getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so each call pays
            // for findViewById, but no state from a recycled row can leak into this one.
            convertView = inflater.inflate(
                    R.layout.adapter_prescribe_right_drug_recom, null);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView format = (TextView) convertView.findViewById(R.id.format);
            TextView tv_spec = (TextView) convertView.findViewById(R.id.tv_spec);
            ImageView iv_member_icon = (ImageView) convertView
                    .findViewById(R.id.iv_member_icon);
            TextView tv_supplier = (TextView) convertView
                    .findViewById(R.id.tv_supplier);
            RelativeLayout plus_iv = (RelativeLayout) convertView
                    .findViewById(R.id.plus_iv);
            RelativeLayout rl = (RelativeLayout) convertView
                    .findViewById(R.id.rl_add_qty);
            ImageView iv_star1 = (ImageView) convertView
                    .findViewById(R.id.iv_star1);
            ImageView iv_star2 = (ImageView) convertView
                    .findViewById(R.id.iv_star2);
            ImageView iv_star3 = (ImageView) convertView
                    .findViewById(R.id.iv_star3);
            ImageView iv_star4 = (ImageView) convertView
                    .findViewById(R.id.iv_star4);
            ImageView iv_star5 = (ImageView) convertView
                    .findViewById(R.id.iv_star5);
            LinearLayout ll_stars = (LinearLayout) convertView
                    .findViewById(R.id.ll_stars);
            try {
                Medicine m = getItem(position);
                downloadPic(iv_member_icon, m.getPic());
                // The medicine is stored under the R.id.plus_iv key on the add button, while the
                // other clickable views use the plain tag; onClick has to read each view the
                // matching way.
                plus_iv.setTag(R.id.plus_iv, m);
                plus_iv.setOnClickListener(PrescriptionAddActivity.this);
                iv_member_icon.setOnClickListener(PrescriptionAddActivity.this);
                name.setOnClickListener(PrescriptionAddActivity.this);
                tv_spec.setOnClickListener(PrescriptionAddActivity.this);
                tv_supplier.setOnClickListener(PrescriptionAddActivity.this);
                format.setOnClickListener(PrescriptionAddActivity.this);
                iv_member_icon.setTag(m);
                name.setTag(m);
                tv_spec.setTag(m);
                tv_supplier.setTag(m);
                format.setTag(m);
                if (m != null) {
                    if (m.getName() != null) {
                        name.setText(m.getName());
                    }

                    if (m.getSpec() != null) {
                        // Only spec is null-checked; a null unit shows as "null" after the slash.
                        tv_spec.setText(m.getSpec() + "/" + m.getUnit());
                    }
                    if (m.getSupplier() != null) {
                        tv_supplier.setText(m.getSupplier());
                    }
                    // A price of zero or less leaves the price text unset. With a fresh inflate
                    // per row, that is whatever the layout defines.
                    if (m != null && m.getUnitPrice() != null
                            && m.getUnitPrice() > 0) {
                        // Double-to-string gives "12.0" for whole prices, so the ".0" is cut to
                        // show "¥12"; "12.5" is shown as is.
                        String p = m.getUnitPrice() + "";
                        if (p != null && p.endsWith(".0")) {
                            p = p.substring(0, p.indexOf(".0"));
                        }
                        format.setText("¥" + p);
                        // A positive custom price switches the colour to green, otherwise red; the
                        // displayed number is still the unit price.
                        if (m.getCustomPrice() != null
                                && m.getCustomPrice() > 0) {
                            format.setTextColor(context.getResources().getColor(
                                    R.color.green_default));
                        } else {
                            format.setTextColor(context.getResources().getColor(
                                    R.color.news_lucky_red));
                        }
                    }
                    // rating shown as stars, capped at 5
                    Double xingji = m.getStarV2();
                    if (xingji == null) {
                        xingji = 0.0;
                    }
                    if (xingji > 5) {
                        xingji = 5.0;
                    }
                    // Truncates toward zero, so a rating of 3.7 gives 3 whole stars and a
                    // remainder of 0.7 in b; the null check on the next line never fires because
                    // xingji was already defaulted to 0.0 above.
                    Integer one = xingji.intValue();
                    if (xingji == null) {
                        one = 0;
                    }
                    // Fractional part of the rating, always in [0, 1) after the clamp above; for
                    // 4.5 it is 0.5, for exactly 5.0 it is 0.
                    Double b = xingji - one * 1.0;
                    // one can't be negative unless the server sends a negative rating, since the
                    // value is only clamped from above; a negative rating hides the whole star
                    // row.
                    if (one >= 0) {

                        ll_stars.setVisibility(View.VISIBLE);
                        // All five stars are reset to the full drawable first because a row may
                        // have shown a half star before, and only the star after the last full one
                        // is switched to half below.
                        iv_star5.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_comment_fullstar3x));
                        iv_star4.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_comment_fullstar3x));
                        iv_star3.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_comment_fullstar3x));
                        iv_star2.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_comment_fullstar3x));
                        iv_star1.setImageDrawable(getResources().getDrawable(
                                R.drawable.icon_comment_fullstar3x));
                        // With the rating clamped to 5, one == 5 means exactly 5.0, so every star
                        // is shown and b is 0.
                        if (one == 5) {
                            iv_star5.setVisibility(View.VISIBLE);
                            iv_star4.setVisibility(View.VISIBLE);
                            iv_star3.setVisibility(View.VISIBLE);
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);

                        } else if (one == 4) {
                            iv_star5.setVisibility(View.INVISIBLE);
                            // Any remainder above zero, however small, turns the next star into a
                            // half star; 4.1 and 4.9 both show four full stars and one half star.
                            if (b <= 0) {
                                iv_star5.setVisibility(View.INVISIBLE);
                            } else {
                                iv_star5.setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.icon_comment_halfstar3x));
                                iv_star5.setVisibility(View.VISIBLE);
                            }
                            iv_star4.setVisibility(View.VISIBLE);
                            iv_star3.setVisibility(View.VISIBLE);
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);

                        } else if (one == 3) {
                            iv_star5.setVisibility(View.INVISIBLE);
                            if (b <= 0) {
                                iv_star4.setVisibility(View.INVISIBLE);
                            } else {
                                iv_star4.setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.icon_comment_halfstar3x));
                                iv_star4.setVisibility(View.VISIBLE);
                            }
                            iv_star3.setVisibility(View.VISIBLE);
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);
                        } else if (one == 2) {
                            iv_star5.setVisibility(View.INVISIBLE);
                            iv_star4.setVisibility(View.INVISIBLE);
                            if (b <= 0) {
                                iv_star3.setVisibility(View.INVISIBLE);
                            } else {
                                iv_star3.setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.icon_comment_halfstar3x));
                                iv_star3.setVisibility(View.VISIBLE);
                            }
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);
                        } else if (one == 1) {
                            iv_star5.setVisibility(View.INVISIBLE);
                            iv_star4.setVisibility(View.INVISIBLE);
                            iv_star3.setVisibility(View.INVISIBLE);
                            // For one == 1 the rule differs from the other branches: a remainder
                            // under 0.5 shows one full star, while 0.5 or more hides the whole row
                            // rather than adding a half star, and iv_star2 is left at its previous
                            // visibility when the row is hidden.
                            if (b < 0.5) {
                                iv_star2.setVisibility(View.INVISIBLE);
                                iv_star1.setVisibility(View.VISIBLE);
                            } else {
                                ll_stars.setVisibility(View.INVISIBLE);
                            }
                        } else if (one == 0) {
                            iv_star5.setVisibility(View.INVISIBLE);
                            iv_star4.setVisibility(View.INVISIBLE);
                            iv_star3.setVisibility(View.INVISIBLE);
                            iv_star2.setVisibility(View.INVISIBLE);
                            // A rating of exactly 0 (or a missing one) hides the row; anything in
                            // (0, 1) shows a single half star.
                            if (b <= 0) {
                                ll_stars.setVisibility(View.INVISIBLE);
                            } else {
                                iv_star1.setImageDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.icon_comment_halfstar3x));
                                iv_star1.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        ll_stars.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Resources.NotFoundException e2) {
                e2.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Asks the gateway whether the current drugs fit when switching from drugType to toDrugType. A
     * non-blank reply goes to message 215; a blank reply or failure sends message 16 with a fixed
     * error text.
     */
    private class checkDrugTypeMatchThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("drugType", drugType);
                map.put("toDrugType", toDrugType);
                map.put("dataJson", dataJson);
                String result = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.rx-gateway.example/gateway/checkDrugTypeMatch.action", map);
                if (UtilString.isNotBlank(result)) {
                    Log.e("检查类型", result);
                    Message msg = handler.obtainMessage(215);
                    msg.getData().putString("responseStr", result);
                    msg.sendToTarget();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(16);
            msg.getData().putString("errorMsg", "药品类型切换失败");
            msg.sendToTarget();
        }
    }

    /**
     * Same check as the thread above but with toDrugTypeForCall as the target; both replies arrive
     * as message 215, so the handler can't tell from the message which thread sent it.
     */
    private class checkDrugTypeMatchForCallThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("drugType", drugType);
                map.put("toDrugType", toDrugTypeForCall);
                map.put("dataJson", dataJson);
                String result = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.rx-gateway.example/gateway/checkDrugTypeMatch.action", map);
                if (UtilString.isNotBlank(result)) {
                    Log.e("检查类型", result);
                    Message msg = handler.obtainMessage(215);
                    msg.getData().putString("responseStr", result);
                    msg.sendToTarget();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Message msg = handler.obtainMessage(16);
            msg.getData().putString("errorMsg", "药品类型切换失败");
            msg.sendToTarget();
        }
    }

    /**
     * Loads the patient's guardians. Returns without sending any message if either account number
     * is empty.
     */
    private class LoadGuardiansThread extends Thread {
        @Override
        public void run() {
            try {
                if (TextUtils.isEmpty(patientAccountNo))
                    return;
                if (TextUtils.isEmpty(doctorAccountNo))
                    return;
                Map<String, String> map = new HashMap<>();
                map.put("fromAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.rx-gateway.example/gateway/getPatientGuardians.action", map);
                if (responseStr != null && responseStr.length() > 0) {
                    Log.e("获取监护人返回值", responseStr);
                    JSONObject jsonObject = new JSONObject(responseStr);
                    String errorCode = jsonObject.getString("errorCode");
                    if (errorCode != null && errorCode.equals("ACK")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("guardians");
                        // guardianList is replaced only when the reply has at least one guardian;
                        // an empty array leaves the old list in place.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            guardianList.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                // A new Gson instance is made for each guardian; entries that
                                // parse to null are skipped.
                                Guardian g = new Gson().fromJson(jsonObject2.toString(), Guardian.class);
                                if (g != null) {
                                    guardianList.add(g);
                                }
                            }
                        }
                    }
                }
                // Message 997 follows a completed request even when the reply was not "ACK", while
                // message 11 is sent after both success and failure.
                handler.sendEmptyMessage(997);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(11);
            super.run();
        }
    }

    /**
     * Loads department-recommended drugs. A non-empty reply goes to message 90 with the raw JSON;
     * an empty reply or a failure sends 91.
     */
    private class loadCyDrugsThread extends Thread {
        @Override
        public void run() {
            try {
                String responseStr;
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", doctorAccountNo);

                responseStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.rx-gateway.example/gateway/getDeptRecommendDrugs.action", map);
                if (responseStr != null && responseStr.length() > 0) {
                    Message msg = handler.obtainMessage(90);
                    msg.getData().putString("resultJsonStr", responseStr);
                    handler.sendMessage(msg);
                    return;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(91);
            super.run();
        }
    }
}
