/*
 * Shows the logged-in doctor's saved common prescriptions as a list grouped under first-letter
 * headers, with a name search and a way to start a new one. A background thread posts the doctor's
 * login name to the prescriptions endpoint and parses the JSON into Catalog rows. It hands them to
 * MyHandler, which runs afterPrescriptionLoaded on the main thread to build the grouped list.
 * mCatalogList is the one displayed list: every adapter wraps it, and it is changed in place.
 * Adding goes through a type-picker dialog (request 11) and then an editor (request 0); a
 * RESULT_OK from the editor or from the detail screen (request 1) reloads the list.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Catalog;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescribeCommonListActivity extends BaseActivity {

    /**
     * Scratch state for sortCatalogByLetter only, cleared at the start of each call: the group
     * keys in first-seen order, and the rows under each key.
     */
    private List<String> letterList = new ArrayList<String>();
    private Map<String, List<Catalog>> letterCatalogMap = new HashMap<String, List<Catalog>>();

    private SharedPreferences sharedata;

    private String doctorAccountNo;

    private Context context;

    private MyHandler handler;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView toBack;

    /**
     * Empty until the type picker returns a known label; gotoAddCommonPrescription does nothing
     * while it is empty.
     */
    private String drugType;
    /**
     * Set together with drugType: 0 for 中药饮片, 3 for 丸散膏丹胶囊, -1 for the two types that do not use
     * it.
     */
    private int processingWay;

    @ViewInject(click = "click", id = R.id.detail_tv)
    private TextView tstDetail;

    @ViewInject(id = R.id.rl_loading)
    private RelativeLayout rlLoading;

    @ViewInject(click = "click", id = R.id.doctorlist_ll_select_name)
    private LinearLayout llSelectByName;

    @ViewInject(id = R.id.doctorlist_tv_select_name)
    private TextView tvSelectByName;

    @ViewInject(id = R.id.doctorlist_et_select_name)
    private EditText etSelectByName;

    @ViewInject(id = R.id.listView)
    private ListView mListView;

    /**
     * Rows actually displayed, including header rows. Every CatalogAdapter made here wraps this
     * same list object, so filling it and calling notifyDataSetChanged refreshes whichever adapter
     * is current.
     */
    private List<Catalog> mCatalogList;
    private CatalogAdapter mCatalogAdapter;
    private TextWatcher watcher1;
    /**
     * Unfiltered rows from the last successful load; null before any load arrives. The search
     * filter and the cleared-search view both rebuild from it.
     */
    private List<Catalog> mCatalogListLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prescribecommonlist);

        // Created on the main thread, so the handler's messages are handled there and may touch
        // views.
        handler = new MyHandler(this);
        mCatalogList = new ArrayList<Catalog>();
        sharedata = getSharedPreferences("data", MODE_PRIVATE);
        // The login name saved under "loginname" identifies the doctor to the server and is passed
        // on to every screen opened from here.
        doctorAccountNo = sharedata.getString("loginname", "");
        context = this;
        initView();
        drugType = "";
        loadDoctorPrescription();
    }

    private void loadDoctorPrescription() {
        GetDoctorPrescriptionThread getDoctorPrescriptionThread = new GetDoctorPrescriptionThread();
        getDoctorPrescriptionThread.start();

    }

    /**
     * Runs off the UI thread and reports only through handler messages. What 2 carries the parsed
     * list, what 3 means an empty array, and what 5 means any exception. A non-ACK or empty
     * response sends nothing, so the loading view stays as is.
     */
    private class GetDoctorPrescriptionThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap();
                params.put("doctorAccountNo", doctorAccountNo);
                String xmlstr = WebRequestUtils.getInstance(
                        getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/getDoctorPrescriptions.action", params);

                // A null or empty reply sends no message at all, so the list keeps whatever it
                // last showed.
                if (xmlstr != null && xmlstr.length() > 0) {
                    Log.e("获取常用处方" + drugType + "返回值", xmlstr);

                    JSONObject jsonObject = new JSONObject(xmlstr);
                    // getString throws if "errorCode" is absent; that lands in the catch and sends
                    // what 5.
                    String errorCode = jsonObject.getString("errorCode");
                    if (errorCode == null || !errorCode.equals("ACK")) {
                        return;
                    }

                    JSONArray jsonArray = jsonObject
                            .getJSONArray("prescriptions");
                    List<Catalog> list = new ArrayList<Catalog>();
                    int length = jsonArray.length();
                    // An empty "prescriptions" array is told apart from a non-empty one so the
                    // handler can clear the list instead of re-sorting nothing.
                    if (length > 0) {
                        for (int i = 0; i < length; i++) {
                            JSONObject prescription = jsonArray.getJSONObject(i);
                            if (prescription != null) {
                                Catalog catalog = new Catalog();
                                catalog.setPrescriptionId(prescription.getString("prescriptionId"));
                                catalog.setName(prescription.getString("name"));
                                catalog.setFirstLetter(prescription.getString("firstLetter"));
                                // "processingWay" is optional in the reply; the other four fields
                                // are required, and a missing one aborts the whole load through
                                // the catch.
                                if (prescription.has("processingWay")) {
                                    catalog.setProcessingWay(prescription.getInt("processingWay"));
                                }
                                catalog.setDrugType(prescription.getString("drugType"));
                                list.add(catalog);
                            }
                        }
                        Message msg = handler.obtainMessage(2);
                        msg.obj = list;
                        msg.sendToTarget();
                    } else {
                        handler.sendEmptyMessage(3);
                    }
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(5);
                e.printStackTrace();
            }
            super.run();
        }
    }

    private void initView() {
        tvSelectByName.setText("搜索方名");
        watcher1 = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The query is upper-cased once. Only the upper-cased name check can match letters
                // case-insensitively, e.g. typing "ab" gives "AB", which matches a name "Abc"
                // through "ABC".
                String filterWord = s.toString().trim().toUpperCase();
                if (filterWord != null && filterWord.length() > 0) {
                    // 过滤掉不符合的搜索词的集合
                    mCatalogList.clear();
                    mCatalogList.add(new Catalog("搜索结果"));
                    if (mCatalogListLoaded != null) {
                        Iterator iterator = mCatalogListLoaded.iterator();
                        while (iterator.hasNext()) {
                            Catalog pd = (Catalog) iterator.next();
                            if (pd.getName().contains(filterWord)
                                    || pd.getName().toLowerCase()
                                    .contains(filterWord)
                                    || pd.getName().toUpperCase()
                                    .contains(filterWord)) {
                                mCatalogList.add(pd);
                            }
                        }
                    }
                    mCatalogAdapter = new CatalogAdapter(context, mCatalogList);
                    mListView.setAdapter(mCatalogAdapter);
                } else {
                    // An empty query restores the grouped view from the loaded rows. A null
                    // mCatalogListLoaded yields an empty list because sortCatalogByLetter returns
                    // an empty list for null.
                    mCatalogList.clear();
                    mCatalogList
                            .addAll(sortCatalogByLetter(mCatalogListLoaded));
                    mCatalogAdapter = new CatalogAdapter(context, mCatalogList);
                    mListView.setAdapter(mCatalogAdapter);
                }

            }
        };

        mCatalogAdapter = new CatalogAdapter(this, mCatalogList);
        mListView.setAdapter(mCatalogAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                // Header rows are in the same list as prescriptions, so the clicked position
                // indexes mCatalogList directly, and headers are filtered out by isGroup.
                if (null == mCatalogList) return;
                Catalog catalog = mCatalogList.get(pos);
                if (catalog.isGroup()) {
                    return;
                }
                Intent itent = new Intent(PrescribeCommonListActivity.this,
                        PrescribeCommonDetailActivity.class);
                itent.putExtra("name", catalog.getName());
                itent.putExtra("prescriptionId", catalog.getPrescriptionId());
                itent.putExtra("doctorAccountNo", doctorAccountNo);
                itent.putExtra("drugType", catalog.getDrugType());
                itent.putExtra("position", pos);
                // Request code 1 makes a RESULT_OK from the detail screen trigger a reload in
                // onActivityResult.
                startActivityForResult(itent, 1);
            }
        });
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.detail_tv:
                showDrugTypeSelect();
                break;
            case R.id.doctorlist_ll_select_name:
                // Swaps the "搜索方名" label for the edit box and attaches the filter watcher. The
                // watcher is removed again when the box loses focus, which also swaps the label
                // back.
                tvSelectByName.setVisibility(View.GONE);
                etSelectByName.setVisibility(View.VISIBLE);
                etSelectByName.setFocusable(true);
                etSelectByName.setFocusableInTouchMode(true);
                etSelectByName.requestFocus();
                Handler mHandler = new Handler();
                openKeyboard(mHandler, 500);

                // 添加编辑框的监听器
                etSelectByName.addTextChangedListener(watcher1);
                etSelectByName.setHint("处方名称");
                etSelectByName
                        .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                if (!hasFocus) {
                                    etSelectByName
                                            .removeTextChangedListener(watcher1);
                                    tvSelectByName.setVisibility(View.VISIBLE);
                                    etSelectByName.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent Intent) {
        super.onActivityResult(requestCode, resultCode, Intent);
        // Results other than RESULT_OK are ignored for all three request codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 11:
                    String content = Intent.getStringExtra("content");
                    // A label matching none of the four branches leaves drugType and processingWay
                    // as they were, and gotoAddCommonPrescription still runs with those values.
                    if (UtilString.isBlank(content)) return;
                    if (content.equals("中药饮片")) {
                        drugType = "ZY";
                        processingWay = 0;
                    } else if (content.equals("丸散膏丹胶囊")) {
                        drugType = "ZY";
                        processingWay = 3;
                    } else if (content.equals("中药颗粒剂")) {
                        drugType = "KLJ";
                        processingWay = -1;
                    } else if (content.equals("西药及中成药")) {
                        drugType = "ZCY";
                        processingWay = -1;
                    }
                    gotoAddCommonPrescription();
                    break;
                // Both the detail screen (1) and the add screen (0) returning RESULT_OK mean the
                // saved set may have changed, so the list is fetched again.
                case 1:
                    loadDoctorPrescription();
                    break;
                case 0:
                    loadDoctorPrescription();
                    break;
                default:
                    break;
            }
        }
    }

    private void gotoAddCommonPrescription() {
        if (TextUtils.isEmpty(drugType)) return;
        Intent intent = null;
        // Only "ZCY" uses the Western-medicine editor; "ZY" and "KLJ" both open the herbal editor,
        // which tells them apart by drugType and processingWay.
        if (drugType.equals("ZCY")) {
            intent = new Intent(PrescribeCommonListActivity.this,
                    PrescribeXYActivity.class);
        } else {
            intent = new Intent(PrescribeCommonListActivity.this,
                    PrescribeAdjustZYV2Activity.class);
        }
        intent.putExtra("doctorAccountNo", doctorAccountNo);
        intent.putExtra("isCommonPrescribe", true);
        intent.putExtra("drugType", drugType);
        intent.putExtra("processingWay", processingWay);
        intent.putExtra("isNew", true);
        intent.putExtra("addCommon", true);
        // Request code 0 sends RESULT_OK back into a reload.
        startActivityForResult(intent, 0);
    }

    private void showDrugTypeSelect() {
        Intent intent = new Intent();
        ArrayList<String> listDetail = new ArrayList<String>();
        listDetail.add("西药及中成药");
        listDetail.add("中药饮片");
        // The granule option is offered unless "klj_avail" has been saved as something other than
        // 1; a missing key counts as available.
        int kljAvail = sharedata.getInt("klj_avail", 1);
        if (kljAvail == 1)
            listDetail.add("中药颗粒剂");

        listDetail.add("丸散膏丹胶囊");
        intent.putStringArrayListExtra("list", listDetail);
        intent.setClass(context, BottomSelectDialogActivity.class);
        // The chosen label returns as the "content" extra under request code 11 and is mapped to a
        // type in onActivityResult.
        startActivityForResult(intent, 11);
    }

    /**
     * Builds the grouped display list: each distinct upper-cased first letter becomes a header
     * Catalog followed by its rows in input order. For first letters "b", "a", "B" the keys are B
     * and A, sorted to A and B, giving [A, a-row, B, b-row, B-row]. Null or empty input returns an
     * empty list.
     */
    private List<Catalog> sortCatalogByLetter(List<Catalog> list) {
        List<Catalog> sortedList = new ArrayList<Catalog>();
        if (list != null && list.size() > 0) {
            letterList.clear();
            letterCatalogMap.clear();

            for (Catalog catalog : list) {
                String firstLetter = catalog.getFirstLetter().toUpperCase();
                // Rows with an empty first letter are grouped under "#", which sorts before the
                // letters because '#' has a lower char value than 'A'.
                if (firstLetter == null || "".equals(firstLetter)) {
                    firstLetter = "#";
                }

                if (!letterCatalogMap.containsKey(firstLetter)) {
                    letterList.add(firstLetter);
                }
                List<Catalog> catalogList = letterCatalogMap.get(firstLetter);
                if (null == catalogList || catalogList.size() <= 0) {
                    catalogList = new ArrayList<Catalog>();
                }
                catalogList.add(catalog);
                letterCatalogMap.put(firstLetter, catalogList);
            }

            // Sorts by plain String.compareTo, so keys are ordered by char value, not by locale.
            Collections.sort(letterList, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });

            for (String letter : letterList) {
                List<Catalog> catalogList = letterCatalogMap.get(letter);
                if (catalogList != null && catalogList.size() > 0) {
                    sortedList.add(new Catalog(letter));
                    sortedList.addAll(catalogList);
                }
            }
        }
        return sortedList;
    }

    // 自定义Adapter
    private class CatalogAdapter extends BaseAdapter {
        private List<Catalog> list;
        private LayoutInflater inflater;

        /**
         * Holds the caller's list by reference rather than copying it, which the in-place updates
         * in afterPrescriptionLoaded and clearListView rely on.
         */
        CatalogAdapter(Context context, List<Catalog> list) {
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Catalog catalog = list.get(position);
            View view;
            // Header and prescription rows use different layouts. A new view is inflated for every
            // call, and convertView is never reused, so the two row types never get mixed up.
            if (catalog.isGroup()) {
                view = inflater.inflate(
                        R.layout.adapter_prescribe_right_drug_group, null);
                TextView countryTV = (TextView) view
                        .findViewById(R.id.contactitem_catalog);
                countryTV.setText(catalog.getName());
            } else {
                view = inflater.inflate(
                        R.layout.item_prescribe_right_more, null);
                TextView countryTV = (TextView) view
                        .findViewById(R.id.prescribe_tv);
                if (catalog.getName() != null) {
                    countryTV.setText(catalog.getName());
                } else {
                    countryTV.setText("");
                }
                View divider = view.findViewById(R.id.divider);
                int sz = list.size();
                if (position == sz) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.GONE);
                }
            }
            return view;
        }

        @Override
        public int getCount() {
            return this.list.size();
        }

        @Override
        public Object getItem(int position) {
            if (list != null)
                return list.get(position);
            return null;
        }

        /**
         * Item ids are not used; the click handler works from the position alone.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

    }

    static class MyHandler extends Handler {
        /**
         * A weak reference lets a message that arrives after the activity is gone be dropped
         * instead of keeping the activity alive.
         */
        WeakReference<PrescribeCommonListActivity> mActivity;

        MyHandler(PrescribeCommonListActivity activity) {
            mActivity = new WeakReference<PrescribeCommonListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescribeCommonListActivity theActivity = mActivity.get();
            if (theActivity == null) return;
            switch (msg.what) {
                case 2:
                    theActivity.afterPrescriptionLoaded((List<Catalog>) msg.obj);
                    break;
                case 3:
                    // 没有常用处方
                    theActivity.clearListView();
                    break;
                case 5:
                    theActivity.hideLoadingDialog();
                    Toast.makeText(theActivity, "获取常用处方失败", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs on the main thread for what 2. It keeps the raw rows for later searches and refills the
     * displayed list in place with the grouped version.
     */
    private void afterPrescriptionLoaded(List<Catalog> list) {
        hideLoadingDialog();
        if (list != null) {
            mCatalogListLoaded = list;
            mCatalogList.clear();
            mCatalogList.addAll(sortCatalogByLetter(mCatalogListLoaded));
            mCatalogAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears only the displayed rows; mCatalogListLoaded keeps the previous load, so a later
     * search still filters those rows.
     */
    private void clearListView() {
        hideLoadingDialog();
        if (mCatalogAdapter != null) {
            mCatalogList.clear();
            mCatalogAdapter.notifyDataSetChanged();
        }
    }
}
