/*
 * Fetches a list of in-stock patent-medicine drugs from a server, shows them in a list where the
 * user sets a quantity for each, and returns the chosen drugs to the calling screen as a JSON
 * array. onCreate reads the login name and cached doctor JSON from SharedPreferences, settles
 * privateClinic, and starts loadCyDrugs. The worker thread posts the raw response to MyHandler,
 * which on the main thread calls showContent and then parseDrugs; parseDrugs fills cyDrugList and
 * drugMap and asks for a redraw or reports an error. Quantities live on the Medicine objects in
 * cyDrugList and change through the plus/minus buttons (onClick) or typing in a row's amount
 * field; the confirm button reads them back out. Row pictures come from an in-memory cache, then a
 * disk file, then a DownloadPicThread that posts a redraw when it finishes.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同类替换
 */
public class DrugSimilarActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Page count from the last successful response, or 1 when the response has no "totalPages"
	 * field.
	 */
	private int totalPages = 0;

	/**
	 * 当前列表页码
	 */
	private int myPageNumber = 1;

	/**
	 * Decoded once in onCreate and reused for every row whose picture path is empty.
	 */
	private Bitmap defaultIcon;


	@ViewInject(id = R.id.ll_shopping_car)
	private RelativeLayout carLL;

	/**
	 * Made visible by showContent once the first response, or a failure, has arrived.
	 */
	@ViewInject(id = R.id.ll_car_list)
	private LinearLayout carListLL;

	/**
	 * The click="click" attribute routes taps on this view to click(View), which builds and
	 * returns the result.
	 */
	@ViewInject(id = R.id.tv_similar_confirm,click="click")
	private TextView confirmTV;

	/**
	 * 中成药药品列表
	 */
	@ViewInject(id = R.id.lv_cy_drug)
	private ListView cyDrugLV;
	/**
	 * Backing list for cyAdapter, shared by reference. Each Medicine carries the user's chosen
	 * qty, and this list is what the confirm button scans, so any change here needs
	 * cyAdapter.notifyDataSetChanged() to show up.
	 */
	private List<Medicine> cyDrugList;
	private DrugBuyAdapter cyAdapter;

	/**
	 * Shown by message 101 only if the response takes longer than 300 ms; hidden again by
	 * showContent.
	 */
	@ViewInject(id = R.id.rl_loading_pb)
	private RelativeLayout loadingRL;

	/**
	 * Every UI change from a worker thread goes through this handler, keyed by message code: 90
	 * response text, 100 failure, 101 show loading, 25 refresh list, 98 picture ready, 99 close
	 * loading.
	 */
	private MyHandler handler;
	private Context context;
	private String doctorAccountNo;
	/**
	 * Taken from the intent, else from the cached doctor profile, else 0. Values above 0 add a
	 * platform or purchase price line and make the price label clickable; the value 2 always shows
	 * the purchase price and the plus button.
	 */
	private Integer privateClinic;
	/**
	 * Preferences file "data", holding the login name and the doctor JSON stored under "doctor"
	 * followed by that login name.
	 */
	private SharedPreferences sharedata;
	@ViewInject(id = R.id.rl_empty)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.rl_header)
	private RelativeLayout headerRL;
	private String drugType;//ZCY：中成药
	private String drugName;//药品名
    /**
     * Not used for the query; it is handed back unchanged in the result so the caller knows which
     * drug is being replaced.
     */
    private String drugId;//被替换药品
    /**
     * Raw server JSON for each listed drug, keyed by drugId. It also de-duplicates: parseDrugs
     * skips any drug whose id is already a key, so the list and the map hold one entry per id.
     */
    private Map<String, JSONObject> drugMap = new HashMap<String, JSONObject>();
    @ViewInject(id = R.id.tv_similar_tips)
    private TextView tipsTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_similar_drug);

		// Stretches the window to the full width and height of the screen.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Must exist before loadCyDrugs runs, because both the delayed loading message and the
		// worker thread post to it.
		handler = new MyHandler(this);
		context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// An empty login name gives the preference key "doctor" alone, which normally yields the
		// empty default and skips the profile step.
		doctorAccountNo = sharedata.getString("loginname", "");
		String doctorJson = sharedata.getString("doctor" + doctorAccountNo, "");

		// A non-zero intent value wins; 0 means "take it from the doctor profile" below.
		privateClinic = getIntent().getIntExtra("privateClinic", 0);

        //设置privateClinic
		if (!doctorJson.equals("")) {
			Gson gson = new Gson();
			Doctor doctor;
			try {
				// Malformed JSON is caught below and leaves privateClinic at the intent value.
				doctor = gson.fromJson(doctorJson, Doctor.class);
				if (doctor != null) {
					// The profile value may itself be null, which the next check turns back into
					// 0.
					if (privateClinic == 0) {
						privateClinic = doctor.getPrivateClinic();
					}
					
					if (privateClinic == null) {
						privateClinic = 0;// 默认0
					}
				}
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}

		}

		loadingDialog2 = new DialogLoading(context);

        defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.drug_list_default);

		cyDrugList = new ArrayList<Medicine>();
        drugType = "ZCY";
		// The adapter keeps the same list object, so parseDrugs can change cyDrugList and then
		// just ask for a redraw.
		cyAdapter = new DrugBuyAdapter(this, cyDrugList);
		cyDrugLV.setAdapter(cyAdapter);

		// Row taps do nothing; quantities change only through the row's buttons and amount field.
		cyDrugLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

		// drugName is also sent as the search filter in loadCyDrugsThread.
		drugName = getIntent().getStringExtra("drugName");
		String spec = getIntent().getStringExtra("spec");
        drugId = getIntent().getStringExtra("drugId");

        //显示将：xxx    xxx   g/xxx   替换为
        String drugParam = drugName + " " +spec;
        // Example: a 12-character name plus a space plus a 10-character spec gives 23 characters,
        // cut to the first 20 followed by "...". A missing spec shows as the text "null", since
        // string concatenation turns null into "null".
        if(drugParam.length()>20){
            drugParam = drugParam.substring(0, 20)+"...";
        }
        tipsTV.setText("将: " + drugParam +"替换为");

//      初始加载中成药
		loadCyDrugs();

	}

	/**
	 * 确定替换
	 */
    public void click(View view) {
        // Only the confirm button is handled; any other id falls through and nothing happens.
        switch (view.getId()) {
            case R.id.tv_similar_confirm:
                //药品出参
                JSONArray dataJsonArr = new JSONArray();
                try {
                    // Only rows with a positive qty go into the result. Each entry is the stored
                    // raw JSON object with "orderQty" added, so the object inside drugMap itself
                    // gets the field. Example: three rows with qty 0, 3 and 0 give an array of one
                    // object carrying orderQty 3.
                    if (cyDrugList != null && cyDrugList.size() > 0) {
                        for (Medicine m : cyDrugList) {
                            if (m.getQty() > 0) {
                                JSONObject jsonDrug = this.drugMap.get(m.getDrugId());
                                //商品数量
                                jsonDrug.put("orderQty", m.getQty());

                                dataJsonArr.put(jsonDrug);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The catch sits outside the loop, so an exception ends the scan and the
                    // result keeps only the drugs added before it.
                    e.printStackTrace();
                }

                // The result is sent even when nothing was chosen, in which case dataJson is "[]".
                Intent intent = new Intent();
                intent.putExtra("dataJson", dataJsonArr.toString());
                intent.putExtra("drugId", drugId);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

	private void loadCyDrugs() {
		// The loading view is only requested after 300 ms, and showContent cancels that message,
		// so a quick response never shows it. The message must be queued before the thread starts
		// so the cancel can find it.
		handler.sendEmptyMessageDelayed(101, 300);
		new loadCyDrugsThread().start();
	}
	

    /**
     * 显示内容
     */
    private void showContent(){
        // Drops a still-pending 101 so the loading view cannot appear after the content.
        handler.removeMessages(101);
        loadingRL.setVisibility(View.GONE);
        carListLL.setVisibility(View.VISIBLE);
    }

    private void showLoading(){
        loadingRL.setVisibility(View.VISIBLE);
    }

    /**
     * 下载用药列表内容失败
     */
    private void loadError(){
        // Used for both network and parse failures (message 100); it hides the loading dialog and
        // shows a toast.
        hideLoadingDialog();

        Toast.makeText(context, "数据加载失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the main thread through message 90. Success needs errorCode "ACK". An empty
     * errorCode, any other code, or a JSONException (including a missing errorCode or drugs field)
     * all fall through to message 100 at the end.
     */
    private void parseDrugs(String resultJsonStr){
        handler.sendEmptyMessage(99);
        try {
            Log.e("全科用药===", resultJsonStr);
            JSONObject rootJson = new JSONObject(resultJsonStr);
            String errorCode = rootJson.getString("errorCode");
            if (Util.isEmpty(errorCode)) {//加载出错
            } else {
                if (errorCode.equals("ACK")) {
                    // On the first page the old rows are cleared and a redraw queued before new
                    // rows are appended. The handler runs that redraw only after this method
                    // returns, so it already sees the new rows.
                    if (myPageNumber == 1) {
                        cyDrugList.clear();
                        handler.sendEmptyMessage(25);
                    }

                    if (rootJson.has("totalPages")) {
                        totalPages = rootJson.getInt("totalPages");
                    } else {
                        totalPages = 1;
                    }

                    // getJSONArray throws if "drugs" is absent, which ends in the error path. An
                    // empty array clears the list, and the refresh then shows the empty view.
                    JSONArray jaCyDrugs = rootJson.getJSONArray("drugs");
                    if (jaCyDrugs != null && jaCyDrugs.length() > 0) {
                        for (int i = 0; i < jaCyDrugs.length(); i++) {
                            Medicine tmpModel = JsonUtil.genMedicine(jaCyDrugs.getJSONObject(i));
                            if (tmpModel != null) {
                                // First occurrence wins: a repeated drugId, on this page or an
                                // earlier one, is ignored in both the list and the map.
                                if (!this.drugMap.containsKey(tmpModel.getDrugId())) {
                                    cyDrugList.add(tmpModel);

                                    // The raw object is stored, not the Medicine model; the
                                    // confirm button adds orderQty to this same object.
                                    this.drugMap.put(tmpModel.getDrugId(), jaCyDrugs.getJSONObject(i));
                                }
                            }
                        }
                    } else {

                        cyDrugList.clear();
                    }

                    handler.sendEmptyMessage(25);
                    // Returning here keeps a successful parse from also posting the failure
                    // message below.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        handler.sendEmptyMessage(100);
    }

	/**
	 * 重新加载中药列表图片
	 */
	private void refreshListImg() {
		// Triggered by message 98 after each picture download. Rebinding the rows lets downloadPic
		// find the picture now in ImageCache.
		cyAdapter.notifyDataSetChanged();
	}

    /**
     * 刷新中成药
     */
    private void refreshCyDrugs() {
        // The empty view's visibility follows the list contents after every refresh.
        hideLoadingDialog();
        cyAdapter.notifyDataSetChanged();

        if(cyDrugList.isEmpty()){
            emptyRL.setVisibility(View.VISIBLE);
        } else {
            emptyRL.setVisibility(View.GONE);
        }
    }

    //显示获取药品对话框
    private DialogLoading loadingDialog2;

	/**
	 * Builds form parameters from fields set in onCreate, makes a blocking POST, and posts the
	 * body with message 90 when it is non-empty. An empty or null body, or any exception, ends in
	 * message 100.
	 */
	private class loadCyDrugsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramsSubmit = new HashMap<String, String>();

                paramsSubmit.put("doctorAccountNo", doctorAccountNo);
                //显示有货商品
                paramsSubmit.put("filterStock", "2");
                // The server takes the page number as a string; it is always "1" here because
                // myPageNumber never changes.
                paramsSubmit.put("pageNumber", ""+myPageNumber);

                //搜索药品
                if(!UtilString.isBlank(drugName)) {
                    paramsSubmit.put("drugName" , drugName);
                }

                //传递privateClinic
                if (privateClinic != null) {
                    // Sends the number as decimal text, for example "2".
                    paramsSubmit.put("privateClinic", ""+String.valueOf(privateClinic));
                }

                // synPost blocks this worker thread until the server answers, which is why it is
                // not called on the main thread.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.pharmacy.example/gateway/getCYDrugs.action", paramsSubmit);

                Log.e("", resultJsonStr);
                if (null != resultJsonStr && resultJsonStr.length() > 0) {
                    Message m = handler.obtainMessage(90);
                    // The body travels in the message's Bundle so the main thread can parse it.
                    m.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(m);
                    return;
                }
			}catch (Exception e){
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}

    /**
     * Has a single view type and inflates a fresh row on every getView call, ignoring convertView.
     * Listeners and tags are set on each new row, so old rows never carry listeners from earlier
     * binds.
     */
    private class DrugBuyAdapter extends BaseAdapter {
        private List<Medicine> mList;
        private LayoutInflater inflater;
        private Context context;

        DrugBuyAdapter(Context context, List<Medicine> list) {
            inflater = LayoutInflater.from(context);
            mList = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            } else {
                return 0;
            }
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
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflated without a parent, so the root layout parameters from the row XML are not
            // applied from a parent here.
            final View rootView = inflater.inflate(R.layout.adapter_prescribe_right_drug_pick, null);
            TextView nameTV = rootView.findViewById(R.id.name);
            TextView formatTV = rootView.findViewById(R.id.format);
            TextView specTV = rootView.findViewById(R.id.tv_spec);
            TextView deliveryDelayTipTV = rootView.findViewById(R.id.tv_delivery_delay_tip);
            TextView tv_ori_priceTV = rootView.findViewById(R.id.tv_ori_price);
            TextView tv_discountTV = rootView.findViewById(R.id.tv_discount);
            ImageView memberIconIV = rootView.findViewById(R.id.iv_member_icon);
            ImageView ivPriceMore = rootView.findViewById(R.id.iv_price_more);
            LinearLayout llMorePrice = rootView.findViewById(R.id.ll_more_price);
            TextView supplierTV = rootView.findViewById(R.id.tv_supplier);

            RelativeLayout minusRL = rootView.findViewById(R.id.minus_iv);
            RelativeLayout plusRL = rootView.findViewById(R.id.plus_iv);
            ImageView iv_jiahao = rootView.findViewById(R.id.iv_jiahao);
            RelativeLayout rl_outofstock = rootView.findViewById(R.id.rl_outofstock);
            RelativeLayout rl_add_qty = rootView.findViewById(R.id.rl_add_qty);
            RelativeLayout rl_outofstock_tips = rootView.findViewById(R.id.rl_outofstock_tips);

            ImageView iv_start1 = rootView.findViewById(R.id.iv_star1);
            ImageView iv_start2 = rootView.findViewById(R.id.iv_star2);
            ImageView iv_start3 = rootView.findViewById(R.id.iv_star3);
            ImageView iv_start4 = rootView.findViewById(R.id.iv_star4);
            ImageView iv_start5 = rootView.findViewById(R.id.iv_star5);
            LinearLayout llstars = rootView.findViewById(R.id.ll_stars);

            final EditText amountET = rootView.findViewById(R.id.amount_tv);

            // Only Resources.NotFoundException is caught; any other exception thrown while binding
            // leaves getView.
            try {
                final Medicine medicine = mList.get(position);

                // A null stock counts as in stock; only a known stock of 0 or less swaps the
                // quantity controls for the out-of-stock views.
                Integer stockQtyStr = medicine.getStockQty();
                if(stockQtyStr != null && stockQtyStr <=0) {
                    rl_add_qty.setVisibility(View.GONE);
                    rl_outofstock.setVisibility(View.VISIBLE);
                    rl_outofstock_tips.setVisibility(View.VISIBLE);
                } else {
                    rl_add_qty.setVisibility(View.VISIBLE);
                    rl_outofstock.setVisibility(View.GONE);
                    rl_outofstock_tips.setVisibility(View.GONE);
                }

                downloadPic(memberIconIV, medicine.getPic());

                // Tag scheme read by onClick: the amount field is tagged with the drugId, and each
                // clickable view is tagged with the amount field. The plus and minus views also
                // get keyed tags pointing to their sibling views. Name, spec, supplier and picture
                // pass onClick's tag checks but match none of its cases.
                amountET.setTag(medicine.getDrugId());
                minusRL.setTag(amountET);
                minusRL.setTag(R.id.plus_iv, plusRL);
                minusRL.setTag(R.id.minus_iv, minusRL);

                plusRL.setTag(amountET);
                plusRL.setTag(R.id.plus_iv, plusRL);
                plusRL.setTag(R.id.iv_jiahao, iv_jiahao);
                plusRL.setTag(R.id.minus_iv, minusRL);

                rootView.setTag(amountET);
                memberIconIV.setTag(amountET);
                memberIconIV.setOnClickListener(DrugSimilarActivity.this);
                minusRL.setOnClickListener(DrugSimilarActivity.this);
                plusRL.setOnClickListener(DrugSimilarActivity.this);

                nameTV.setTag(amountET);
                nameTV.setOnClickListener(DrugSimilarActivity.this);

                specTV.setTag(amountET);
                specTV.setOnClickListener(DrugSimilarActivity.this);

                supplierTV.setTag(amountET);
                supplierTV.setOnClickListener(DrugSimilarActivity.this);

                formatTV.setTag(amountET);

                // "Done" on the keyboard drops focus and hides the keyboard; returning true marks
                // the action as handled.
                amountET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            amountET.clearFocus();

                            hideSoftKeyboard();

                            return true;
                        }
                        return false;
                    }
                });

                // Writes the typed amount straight into the Medicine shared with cyDrugList, which
                // is what confirm reads. An empty field counts as 0 and non-numeric text is caught
                // and ignored. Example: typing "12" sets qty to 12. It also posts message 10.
                amountET.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        String newVal = amountET.getText().toString();
                        if (TextUtils.isEmpty(newVal)) {
                            newVal = "0";
                        }
                        try {
                            int newInt = Integer.valueOf(newVal);

                            medicine.setQty(newInt);

                            Message msg = handler.obtainMessage(10);
                            msg.getData().putSerializable("updatedMedicine", medicine);
                            handler.sendMessage(msg);

                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                    }

                    public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void  onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                if (medicine != null) {
                    if (medicine.getName() != null) {
                        nameTV.setText(medicine.getName());
                    }
                    // par equal to 1 picks a different name color from every other value,
                    // including null.
                    if(medicine.getPar() != null && medicine.getPar() == 1){
                        nameTV.setTextColor(getResources().getColor(R.color.news_title_color));
                    } else {
                        nameTV.setTextColor(getResources().getColor(R.color.green_default));
                    }
                    if (medicine.getSpec() != null) {
                        specTV.setText(medicine.getSpec() + "/"+medicine.getUnit());
                    }
                    if (UtilString.isBlank(medicine.getDeliveryDelayTip())) {
                        deliveryDelayTipTV.setText("");
                    } else {
                        deliveryDelayTipTV.setText(medicine.getDeliveryDelayTip());
                    }
                    if (medicine.getSupplier() != null) {
                        supplierTV.setText(medicine.getSupplier());
                    }
                    // A discounted drug shows the platform price struck through, plus a label
                    // built from the discount rate times ten and the discount quantity and unit.
                    if (medicine.getDiscounted()!= null && medicine.getDiscounted() == 1){
                        String clinicPriceStr = medicine.getPlatformPrice() + "";
                        // Drops a trailing ".0" from the price text: 12.0 becomes "12", while 12.5
                        // stays "12.5".
                        if (clinicPriceStr != null && clinicPriceStr.endsWith(".0")) {
                            clinicPriceStr = clinicPriceStr.substring(0, clinicPriceStr.indexOf(".0"));
                        }

                        tv_ori_priceTV.setText(clinicPriceStr);
                        tv_ori_priceTV.setVisibility(View.VISIBLE);
                        tv_ori_priceTV.setTextColor(context.getResources().getColor(R.color.gray2));
                        tv_ori_priceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                        //显示优惠
                        tv_discountTV.setText((medicine.getDiscountRate()*10) + "折 限"+medicine.getDiscountQty()+medicine.getUnit());
                        tv_discountTV.setVisibility(View.VISIBLE);

                    } else {
                        tv_ori_priceTV.setVisibility(View.GONE);
                        tv_discountTV.setVisibility(View.GONE);
                    }
                    // A positive unit price shows the price and allows adding. Without one, the
                    // plus button is hidden and the label asks for a price to be set.
                    if (medicine.getUnitPrice() != null && medicine.getUnitPrice() > 0) {//（优惠）零售价
                        String clinicPriceStr = medicine.getUnitPrice() + "";
                        if (clinicPriceStr != null && clinicPriceStr.endsWith(".0")) {
                            clinicPriceStr = clinicPriceStr.substring(0, clinicPriceStr.indexOf(".0"));
                        }

                        formatTV.setText("¥" +clinicPriceStr);
                        // Hides the struck-through price set just above. With privateClinic above
                        // 0 the same view is reused below for the platform or purchase price line.
                        tv_ori_priceTV.setVisibility(View.GONE);
                        // Green when the drug has a custom price above 0, red otherwise.
                        if (medicine.getCustomPrice() != null && medicine.getCustomPrice() > 0)
                            formatTV.setTextColor(context.getResources().getColor(R.color.green_default));
                        else
                            formatTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                        plusRL.setVisibility(View.VISIBLE);

                        if (privateClinic > 0) {
                            String pricePreStr = "平台售价";
                            String clinicPriceStr2 = medicine.getPlatformPrice() + "";
                            // A positive clinic price replaces the platform price and switches the
                            // label to the purchase-price wording.
                            if (privateClinic > 0
                                    && medicine.getClinicPrice() != null && medicine.getClinicPrice() > 0) {
                                clinicPriceStr2 = medicine.getClinicPrice() + "";
                                pricePreStr = "采购价";
                            }

                            if (clinicPriceStr2 != null && clinicPriceStr2.endsWith(".0")) {
                                clinicPriceStr2 = clinicPriceStr2.substring(0, clinicPriceStr2.indexOf(".0"));
                            }

                            tv_ori_priceTV.setText(pricePreStr + " ¥" +clinicPriceStr2);
                            tv_ori_priceTV.setVisibility(View.VISIBLE);
                            tv_ori_priceTV.setTextColor(context.getResources().getColor(R.color.chat_status_orange_color));
                        }

                        if (medicine.getDiscounted() != null) {
                            medicine.getDiscounted().intValue();
                        }
                    } else {
                        plusRL.setVisibility(View.GONE);
                        formatTV.setText("请设置售价");
                    }

                    // Applied after the unit-price branch, so for privateClinic 2 the plus button
                    // is shown and the price label hidden even when no unit price is set.
                    if (privateClinic == 2) {
                        plusRL.setVisibility(View.VISIBLE);
                        formatTV.setVisibility(View.GONE);
                        String platformPriceStr = medicine.getPlatformPrice() + "";
                        String clinicPriceStr = medicine.getClinicPrice() + "";
                        if (clinicPriceStr != null && clinicPriceStr.endsWith(".0")) {
                            clinicPriceStr = clinicPriceStr.substring(0, clinicPriceStr.indexOf(".0"));
                        }

                        tv_ori_priceTV.setText("采购价 " + "¥" + clinicPriceStr);
                        tv_ori_priceTV.setVisibility(View.VISIBLE);
                        tv_ori_priceTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                    }

                    // Only clinics get a clickable price label; its tag is the amount field, but
                    // its id matches none of onClick's cases.
                    if (privateClinic > 0) {
                        formatTV.setOnClickListener(DrugSimilarActivity.this);
                    }

                    String qtyStr = medicine.getQty() + "";
                    // Setting the text fires the watcher added above, which writes the same qty
                    // back; setSelection puts the cursor after the digits.
                    amountET.setText(qtyStr);
                    amountET.setSelection(qtyStr.length());

                    // At qty 0 the amount field and minus button become INVISIBLE, keeping their
                    // space in the layout, and the delivery tip is removed.
                    if (medicine.getQty() > 0) {
                        amountET.setVisibility(View.VISIBLE);
                        minusRL.setVisibility(View.VISIBLE);
                        amountET.setTextColor(getResources().getColor(R.color.green_default));
                        deliveryDelayTipTV.setVisibility(View.VISIBLE);
                    } else {
                        amountET.setTextColor(getResources().getColor(R.color.news_title_color));
                        amountET.setVisibility(View.INVISIBLE);
                        minusRL.setVisibility(View.INVISIBLE);
                        deliveryDelayTipTV.setVisibility(View.GONE);
                    }


                    //药品星级
                    Double star = medicine.getStarV2();
                    // A missing rating counts as 0 and anything above 5 is capped at 5.
                    if(star == null) {
                        star = 0d;
                    }

                    if (star > 5) {
                        star = 5.0;
                    }

                    // Splits the rating into whole stars and a fraction. Example: 3.5 gives 3 and
                    // 0.5, so three full stars and a half star in the fourth place.
                    Integer starInt = star.intValue();
                    Double starDouble = star - starInt * 1.0d;
                    if (star == null) {
                        starInt = 0;
                    }
                    // A negative rating has a negative whole part and hides the whole star row.
                    if(starInt >= 0) {
                        llstars.setVisibility(View.VISIBLE);

                        // Every star starts as a full star; the branches below swap at most one of
                        // them for a half star.
                        iv_start5.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                        iv_start4.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                        iv_start3.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                        iv_start2.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));
                        iv_start1.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_fullstar3x));

                        // For whole parts 4, 3, 2 and 0, any positive fraction adds a half star,
                        // but for 1 the fraction must reach 0.5. Example: 2.3 shows two full stars
                        // and a half star, while 1.3 shows one star. A rating of exactly 0 hides
                        // the row.
                        if(starInt == 5) {
                            iv_start5.setVisibility(View.VISIBLE);
                            iv_start4.setVisibility(View.VISIBLE);
                            iv_start3.setVisibility(View.VISIBLE);
                            iv_start2.setVisibility(View.VISIBLE);
                            iv_start1.setVisibility(View.VISIBLE);
                        } else if(starInt == 4) {
                            iv_start5.setVisibility(View.INVISIBLE);
                            if(starDouble <= 0) {
                                iv_start5.setVisibility(View.INVISIBLE);
                            } else {
                                iv_start5.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                                iv_start5.setVisibility(View.VISIBLE);
                            }
                            iv_start4.setVisibility(View.VISIBLE);
                            iv_start3.setVisibility(View.VISIBLE);
                            iv_start2.setVisibility(View.VISIBLE);
                            iv_start1.setVisibility(View.VISIBLE);
                        } else if(starInt == 3) {
                            iv_start5.setVisibility(View.INVISIBLE);
                            if(starDouble <= 0) {
                                iv_start4.setVisibility(View.INVISIBLE);
                            } else {
                                iv_start4.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                                iv_start4.setVisibility(View.VISIBLE);
                            }
                            iv_start3.setVisibility(View.VISIBLE);
                            iv_start2.setVisibility(View.VISIBLE);
                            iv_start1.setVisibility(View.VISIBLE);
                        } else if(starInt == 2) {
                            iv_start5.setVisibility(View.INVISIBLE);
                            iv_start4.setVisibility(View.INVISIBLE);
                            if(starDouble <= 0) {
                                iv_start3.setVisibility(View.INVISIBLE);
                            } else {
                                iv_start3.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                                iv_start3.setVisibility(View.VISIBLE);
                            }
                            iv_start2.setVisibility(View.VISIBLE);
                            iv_start1.setVisibility(View.VISIBLE);
                        } else if(starInt == 1) {
                            iv_start5.setVisibility(View.INVISIBLE);
                            iv_start4.setVisibility(View.INVISIBLE);
                            iv_start3.setVisibility(View.INVISIBLE);
                            if(starDouble < 0.5) {
                                iv_start2.setVisibility(View.INVISIBLE);
                                iv_start1.setVisibility(View.VISIBLE);
                            } else {
                                iv_start2.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                                iv_start2.setVisibility(View.VISIBLE);
                                iv_start1.setVisibility(View.VISIBLE);
                            }
                        } else if(starInt == 0) {
                            iv_start5.setVisibility(View.INVISIBLE);
                            iv_start4.setVisibility(View.INVISIBLE);
                            iv_start3.setVisibility(View.INVISIBLE);
                            iv_start2.setVisibility(View.INVISIBLE);
                            if(starDouble <= 0) {
                                llstars.setVisibility(View.INVISIBLE);
                            } else {
                                iv_start1.setImageDrawable(getResources().getDrawable(R.drawable.icon_comment_halfstar3x));
                                iv_start1.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        llstars.setVisibility(View.INVISIBLE);
                    }

                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
            return rootView;
        }

    }

	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep it
	 * reachable; once it has been collected, messages are dropped. Created in onCreate, so it
	 * handles messages on the main thread. Message 90 shows the content before parsing it, and 100
	 * shows the content before the error toast.
	 */
	static class MyHandler extends Handler {
		WeakReference<DrugSimilarActivity> mActivity;

		MyHandler(DrugSimilarActivity activity) {
			mActivity = new WeakReference<DrugSimilarActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DrugSimilarActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}

			switch (msg.what) {
			case 90:
                theActivity.showContent();
				theActivity.parseDrugs(msg.getData().getString("resultJsonStr"));
				break;
			case 101:
                theActivity.showLoading();
				break;
			case 100:
                theActivity.showContent();
                theActivity.loadError();
				break;
			case 25:
				theActivity.refreshCyDrugs();
				break;
			case 98:
				theActivity.refreshListImg();
				break;
			case 99:
				theActivity.closeLoading();
				break;
			}

		}
	};

	/**
	 * Both helpers only hide loadingDialog2; they do not dismiss it.
	 */
	private void getDrugError() {
        loadingDialog2.hide();
	}

	private void hideLoading() {
        loadingDialog2.hide();
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideSoftKeyboard() {
		// Uses the decor view's window token, so the keyboard is hidden whichever field has focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	@Override
	public void onClick(View view) {
		// Only views tagged with an amount field that itself carries a drugId can change a
		// quantity; anything else returns early.
		if (view.getTag() == null || !(view.getTag() instanceof EditText)) {
			return;
		}
		final EditText qtyTV = (EditText) view.getTag();

		if (qtyTV.getTag() == null) {
			return;
		}
		switch (view.getId()) {
			case R.id.tv_out_of_stock:
				Toast.makeText(context, "替换其他药品", Toast.LENGTH_SHORT).show();
				break;
			case R.id.plus_iv:
				String targetDrugId = (String) qtyTV.getTag();
			// The keyed R.id.minus_iv tag on the plus view points to the row's minus button, so
			// plusMedicineQty can reveal it when the first unit is added.
			RelativeLayout minusRLInner = (RelativeLayout) view.getTag(R.id.minus_iv);
			plusMedicineQty(false, targetDrugId, 0, qtyTV, minusRLInner);
			break;
			case R.id.plus_iv_atcar:
				targetDrugId = (String) qtyTV.getTag();
			minusRLInner = (RelativeLayout) view.getTag(R.id.minus_iv_atcar);
			plusMedicineQty(true, targetDrugId, 0, qtyTV, minusRLInner);
			break;
			case R.id.minus_iv: {
				targetDrugId = (String) qtyTV.getTag();
                minusRLInner = (RelativeLayout) view.getTag(R.id.minus_iv);
			minusMedicineQty(false, targetDrugId, 0, qtyTV, minusRLInner);
			break;
		}
		// The "atcar" ids pass isCar as true, which in plusMedicineQty skips revealing the field
		// and minus button.
		case R.id.minus_iv_atcar: {
				targetDrugId = (String) qtyTV.getTag();
                minusRLInner = (RelativeLayout) view.getTag(R.id.minus_iv_atcar);
			minusMedicineQty(true, targetDrugId, 0, qtyTV, minusRLInner);
			break;
		}
		}
	}

	private void minusMedicineQty(boolean isCar, String targetDrugId, int pos, TextView qtyTV, RelativeLayout minusRL) {
		//list里面的数量变化
		Medicine tmpModel = null;
		// Finds the row by drugId with a linear scan; the first match is used.
		for (Medicine tmpModelInner : cyDrugList) {
			if (tmpModelInner.getDrugId().equals(targetDrugId)) {
				tmpModel = tmpModelInner;
				break;
			}
		}

		// Never goes below 0: a tap at qty 0 leaves the count and the text unchanged.
		if (tmpModel.getQty() > 0) {
			tmpModel.setQty(tmpModel.getQty() - 1);

			qtyTV.setText(tmpModel.getQty() + "");
		}

		for (Medicine medicine : cyDrugList) {
			if (medicine.getDrugId().equals(targetDrugId)) {
				medicine.setQty(tmpModel.getQty());
				break;
			}
		}

		if (tmpModel.getQty() > 0) {
			qtyTV.setTextColor(getResources().getColor(R.color.green_default));
		} else {
			qtyTV.setTextColor(getResources().getColor(R.color.news_title_color));
		}

		// The redraw rebuilds the rows, so a count that reaches 0 hides the amount field and minus
		// button. Example: qty 1, tap minus, qty 0, row redrawn without them.
		cyAdapter.notifyDataSetChanged();
	}

	private boolean plusMedicineQty(boolean isCar, String targetDrugId, int pos, TextView qtyTV, RelativeLayout minusRL) {
		//list里面的数量变化
		Medicine tmpModel = null;
		for (Medicine tmpModelInner : cyDrugList) {
			if (tmpModelInner.getDrugId().equals(targetDrugId)) {
				tmpModel = tmpModelInner;
				break;
			}
		}

		// With a discount active and a positive discount quantity, the count cannot exceed that
		// quantity. Example: discountQty 3 and qty 3 give plusInt 4, so the method returns false
		// and changes nothing.
		int plusInt = tmpModel.getQty() + 1;
		if(tmpModel.getDiscounted() != null && tmpModel.getDiscounted() == 1){ //是否打折或者限量
			if(tmpModel.getDiscountQty() != null && tmpModel.getDiscountQty() > 0 && plusInt > tmpModel.getDiscountQty()) {
				//超过打折数量
				return false;
			}
		}

		tmpModel.setQty(tmpModel.getQty() + 1);
		qtyTV.setText(tmpModel.getQty() + "");

		if (tmpModel.getQty() > 0) {
			qtyTV.setTextColor(getResources().getColor(R.color.green_default));
		} else {
			qtyTV.setTextColor(getResources().getColor(R.color.news_title_color));
		}

		// Shows the amount field and minus button right away so the row does not wait for the
		// redraw to show the first unit.
		if (!isCar) {
			qtyTV.setVisibility(View.VISIBLE);
			minusRL.setVisibility(View.VISIBLE);
		}

		cyAdapter.notifyDataSetChanged();

		return true;
	}

    private void closeLoading() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

	@Override
	protected void onDestroy() {
		// Dismisses the inherited loadingDialog, if any, before the base class tears down;
		// loadingDialog2 is not touched here.
		if (loadingDialog != null)
			loadingDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Looks for the picture in order: memory cache keyed by the local file path, then the file on
	 * disk (decoded and added to the cache), then a background download. While a download is
	 * pending the view keeps the image from the row layout, and the redraw after message 98 picks
	 * up the cached bitmap.
	 */
	private void downloadPic(ImageView imageView, String picPath) {
        String cacheFilePath = null;
        String folderPath = null;
        String downloadPicUrl = null;
        Bitmap checkBitmap = null;

        if (!Util.isEmpty(picPath)) {
            folderPath = MyApplication.getInstance().getFileFolder("/.anan") + "/drug/";
            File saveFolder = new File(folderPath);
            if (!saveFolder.exists()) {
                saveFolder.mkdirs();
            }

            // The local name keeps the leading slash of the last path segment: a path ending in
            // "/b.png" gives folderPath followed by "/b.png".
            cacheFilePath = folderPath + picPath.substring(picPath.lastIndexOf("/"));

            downloadPicUrl = "https://image.pharmacy.example" + picPath;

            File file = new File(cacheFilePath);
            if(ImageCache.getInstance().getBitmap(cacheFilePath) != null) {
                imageView.setImageBitmap(ImageCache.getInstance().getBitmap(cacheFilePath));
            } else {
                //如果资源存在只缓存到ListMap中，不用再去刷新界面
                if (file.exists()) {
                    checkBitmap = BitmapUtil.getBitmap(cacheFilePath);

                    if(checkBitmap != null){
                        ImageCache.getInstance().save(cacheFilePath, checkBitmap);
                        imageView.setImageBitmap(ImageCache.getInstance().getBitmap(cacheFilePath));
                    } else {
                        // A file that exists but cannot be decoded is downloaded again, just like
                        // a missing file.
                        if (!ImageCache.getInstance().isDownloading(downloadPicUrl)) {
                            ImageCache.getInstance().addDownloadingUrl(downloadPicUrl);

                            new DownloadPicThread(cacheFilePath, downloadPicUrl, cacheFilePath).start();
                        }
                    }
                } else {
                    // The URL is marked as downloading before the thread starts, so rows bound
                    // while it runs do not start a second download of the same picture.
                    if (!ImageCache.getInstance().isDownloading(downloadPicUrl)) {
                        ImageCache.getInstance().addDownloadingUrl(downloadPicUrl);

                        new DownloadPicThread(cacheFilePath, downloadPicUrl, cacheFilePath).start();
                    }
                }
            }
        } else {//图片链接为空
            imageView.setImageBitmap(defaultIcon);

            return;
        }
	}

	/**
	 * Downloads one picture. If either side is over 250 pixels it is scaled to 144x144 without
	 * keeping the aspect ratio; for example 300x200 becomes 144x144, while 200x240 is kept as is.
	 * The bitmap goes into the memory cache and the URL leaves the downloading set; on any failure
	 * the failure is recorded instead. Message 98 is posted in both cases, and only then, at
	 * lowest priority, is the bitmap written to the local file as PNG.
	 */
	private class DownloadPicThread extends Thread {
		private String url;
		private String cacheKey;
		private String filePath;

		public DownloadPicThread(String key, String url, String filePath) {
			this.cacheKey = key;
			this.url = url;
			this.filePath = filePath;
		}

		@Override
		public void run() {
			Bitmap bmp = null;
			try {
				InputStream i = new URL(this.url).openStream();
				bmp = BitmapFactory.decodeStream(i);
				i.close();

                if (bmp.getWidth() > 250 || bmp.getHeight() > 250) {
                    Bitmap resizeImg = Bitmap.createScaledBitmap(bmp, 144, 144, true);
                    // The original is recycled at once because only the scaled copy is cached and
                    // saved.
                    bmp.recycle();

                    bmp = resizeImg;
                }

				//缓存文件
				ImageCache.getInstance().save(cacheKey, bmp);
				ImageCache.getInstance().removeDownloadingUrl(this.url);
			} catch (Exception e) {
				ImageCache.getInstance().recordDownloadFailure(this.url);

				e.printStackTrace();
			}

			// The redraw is requested before the file write, so the list shows the picture without
			// waiting on disk I/O.
			handler.sendEmptyMessage(98);

			setPriority(MIN_PRIORITY);
			Thread.yield();

			if (bmp != null) {
				// 存到本地
				File f = new File(this.filePath);
				try {
					f.createNewFile();
					FileOutputStream fos = new FileOutputStream(f);
					// PNG is lossless, so the quality value of 100 has no effect on the output.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			super.run();
		}

	}

}
