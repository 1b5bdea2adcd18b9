/*
 * Shows one drug's instruction page for a doctor and lets them pick a quantity, set a custom
 * price, prescribe or share the drug. onCreate fills the header from intent extras and an optional
 * Medicine, then a worker thread posts the server reply to MyHandler, whose message 2 runs
 * afterLoadInfo on the main thread to refresh the fields, build the Drug and rebuild the info
 * list. The network and download threads report back through numbered handler messages and share
 * the activity's fields with the main thread. The plus and minus buttons respect stock, discount
 * and purchase limits, and confirm or back hand qty, drugId and any custom price to the caller
 * through setResult. Sharing goes through a recipient chooser that either sends the drug straight
 * to a patient or posts a WeChat mini-program card.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Drug;
import com.cyvonor.model.DrugInfoItem;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogPriceInput;
import com.cyvonor.view.DialogSelect;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.youth.banner.Banner;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.LinkMovementMethodExt;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrugInstructionActivity extends BaseActivity {

	/**
	 * Views are bound by the ViewInject annotation; those declared with click = "click" send taps
	 * to click(View), which switches on the view id, so a bound view with no case there does
	 * nothing.
	 */
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;

	@ViewInject(id = R.id.banner1, click = "click")
	private Banner banner;

	@ViewInject(id = R.id.iv_default)
	private ImageView ivDefault;

	@ViewInject(id = R.id.tv_drug_name)
	private TextView nameTV;

	@ViewInject(id = R.id.tv_drug_spec)
	private TextView specTV;

	@ViewInject(id = R.id.tv_buy_limit)
	private TextView buyLimitTV;

	@ViewInject(id = R.id.tv_drug_price)
	private TextView priceTV;

	@ViewInject(id = R.id.tv_functions)
	private TextView functionsTV;

	@ViewInject(id = R.id.tv_desc)
	private TextView descTV;

	@ViewInject(id = R.id.tv_custom_price, click = "click")
	private TextView customPriceTV;

	@ViewInject(id = R.id.tv_delay_tips)
	private TextView displayTipsTV;

	@ViewInject(id = R.id.rl_drug_remind, click = "click")
	private TextView drugRemindTV;

	@ViewInject(id = R.id.ll_more_price)
	private LinearLayout morePriceLL;

	@ViewInject(id = R.id.tv_ori_price)
	private TextView oriPriceTV;

	@ViewInject(id = R.id.tv_discount)
	private TextView discountTV;

	@ViewInject(id = R.id.rl_to_pre_btns)
	private RelativeLayout toPreBtnsRL;

	@ViewInject(id = R.id.rl_to_pre, click = "click")
	private RelativeLayout toPreRL;

	@ViewInject(id = R.id.share_iv, click = "click")
	private ImageView shareIV;

	@ViewInject(id = R.id.ll_add_qty)
	private LinearLayout addQtyLL;

	@ViewInject(id = R.id.rl_add_qty)
	private RelativeLayout addQtyRL;

	@ViewInject(id = R.id.lv_druginfo)
	private ListView itemsLV;

	@ViewInject(id = R.id.rl_minus, click = "click")
	private RelativeLayout minusRL;

	@ViewInject(id = R.id.et_drug_qty)
	private EditText qtyET;

	@ViewInject(id = R.id.rl_plus, click = "click")
	private RelativeLayout plusRL;

	@ViewInject(id = R.id.rl_prescription_confirm, click = "click")
	private RelativeLayout confirmRL;

	@ViewInject(id = R.id.rl_pre_status)
	private TextView preStatusTV;

	@ViewInject(id = R.id.rl_bottom_menu)
	private LinearLayout bottomRL;

	/**
	 * Holds this activity and is assigned before super.onCreate; it is used for toasts, dialogs
	 * and intents throughout, including inside handler callbacks.
	 */
	private Context context;
	/**
	 * The network and download threads report results through this handler, so view updates that
	 * follow a request run on the main thread.
	 */
	private MyHandler handler;
	private Intent intent = null;
	private DrugInfoAdater drugInfoAdapter;
	private ImageDownLoader mImageDownLoader;

	private String name;
	/**
	 * Assumed active until the server reply says otherwise; initView shows the greyed-out state
	 * when status is not "active" or stock is not positive.
	 */
	private String status = "active";
	private String spec;
	private String unit;
	private String price;
	private String drugId = "";
	/**
	 * Defaults to 1 so the quantity controls start enabled when no Medicine extra is given;
	 * afterLoadInfo sets 0 when the reply lacks stockQty.
	 */
	private Integer stockQty = 1;
	private String displayTips = "";
	private Integer discounted, discountQty;
	private Double discountRate, platformPrice;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private String patientAccountNo;
	private String fullName;
	private String sharePicUrl;
	private String shareUrl;
	private String miniCodePicUrl;
	private List<DrugInfoItem> itemsList;
	private String functions;
	private DialogMsgOpt forceDialog;
	private String fromPage;
	private String description;
	/**
	 * Current quantity, changed by the plus and minus buttons and by the text watcher; oriqty
	 * keeps the launch value so the back button can detect edits.
	 */
	private Integer qty;
	/**
	 * Stays null until afterLoadInfo, which stores -1 when the reply has no limit; only positive
	 * values show the limit label or stop the plus button.
	 */
	private Integer buyLimit;
	private FinalDb finalDb;
	private Doctor doctor;

	private String clinicPrice;
	private String bidPrice;
	private String shareTitle;
	private Integer oriqty;

	/**
	 * Null or empty shows the quantity editor; "hideAll" hides the whole bottom menu; any other
	 * value swaps in the go-to-prescription buttons.
	 */
	private String hideOpt = null;

	private DialogSelect existDialog;

	private IWXAPI weixinAPI;
	private PrescriptionPreviewActivity.PrescriptionSendByWXSuccessReceiver wxReceiver;
	private String shareContent;
	/**
	 * Written by DownloadPicThread and read on the main thread in gotoSharePage, which sets it
	 * back to null after each share so the next share starts without it.
	 */
	private Bitmap shareBmp = null;
	
	private String sharePic = "";
	
	private ClipboardManager myClipboard;
	
	private HtmlSpanner htmlSpanner;

	/**
	 * Image paths as returned by the server, without a host; initPic and shareByWX prepend the
	 * image host, while the preview screen receives them unchanged.
	 */
	private ArrayList<String> picUrls;
	private ArrayList<String> descImglist;
	private Medicine medicine;
	/**
	 * 0 by default; 1 and 2 select the alternative price layouts in initView. It comes from the
	 * intent, else from the cached doctor profile.
	 */
	private Integer privateClinic = 0;
	/**
	 * Empty until the custom-price dialog is confirmed; from then on it is sent to the server and
	 * handed back to the caller together with the quantity.
	 */
	private String customDrugPrice = "";
	/**
	 * Built by afterLoadInfo from the reply; until then toPreAdd ignores taps.
	 */
	private Drug drug;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drug_instruction);
		handler = new MyHandler(this);
		// Opens the local database that getLocalPatient queries.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db",
				true, 4, new FinalDbUpdateListener());
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		// The logged-in doctor's account number, sent with every request and used as part of the
		// key for the cached doctor profile read below.
		doctorAccountNo = sharedata.getString("loginname", "");

		myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		mImageDownLoader = new ImageDownLoader(context);

		intent = this.getIntent();
		picUrls = new ArrayList<String>();

		// A nonzero value from the caller wins; 0 lets the cached doctor profile decide further
		// down.
		privateClinic = getIntent().getIntExtra("privateClinic", 0);

		banner.isAutoPlay(false);
		banner.setIndicatorGravity(6);
		// Any banner tap opens the full-screen preview of all drug images, whichever image was
		// tapped.
		banner.setOnBannerClickListener(new Banner.OnBannerClickListener() {
			@Override
			public void OnBannerClick(View view, int position) {
				gotoPreviewPics();
			}
		});

		drugId = intent.getStringExtra("drugId");
		qty = intent.getIntExtra("qty", 0);
		// Remembers the starting quantity so the back button can ask before throwing away a
		// change.
		oriqty = qty;
		qtyET.setText("" + qty);
		
		hideOpt  = intent.getStringExtra("hideOpt");
		fromPage = intent.getStringExtra("fromPage");

		// Without a fromPage extra the list keeps a 45-pixel bottom margin; with one the margin is
		// removed.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemsLV.getLayoutParams();
		if (UtilString.isBlank(fromPage)) {
			params.bottomMargin = 45;
		} else {
			params.bottomMargin = 0;
		}
		itemsLV.setLayoutParams(params);

		patientAccountNo = intent.getStringExtra("patientAccountNo");
		fullName = intent.getStringExtra("fullName");
		// When only the account number was passed, the name is looked up in the local database;
		// the name labels the share option and is matched against the chosen option later.
		if (UtilString.isBlank(fullName) && UtilString.isNotBlank(patientAccountNo)) {
			Patient patient = getLocalPatient(patientAccountNo);
			if(patient != null){
				fullName = patient.getFullName();
			}
		}
		
		// A Medicine extra overrides drugId and fills the header so the screen shows data before
		// the server replies; afterLoadInfo later overwrites these fields.
		medicine = (Medicine) intent.getSerializableExtra("medicine");
		if(medicine != null){
			drugId = medicine.getDrugId();
			name = medicine.getName();
			spec = medicine.getSpec();
			unit = medicine.getUnit();
			price = "" + medicine.getUnitPrice();
			stockQty = medicine.getStockQty();
			discountQty = medicine.getDiscountQty();
			discounted = medicine.getDiscounted();
			discountRate = medicine.getDiscountRate();
			platformPrice = medicine.getPlatformPrice();
			shareTitle = medicine.getName();
			displayTips = medicine.getDeliveryDelayTip();
		}

		// initView runs now with intent data and again after the load; privateClinic is still the
		// intent value here because the profile fallback is applied further down.
		initView();
		if(!Util.isEmpty(hideOpt)){
			if(hideOpt.equals("hideAll")){
				bottomRL.setVisibility(View.GONE);
			}else{
				addQtyRL.setVisibility(View.GONE);
				toPreBtnsRL.setVisibility(View.VISIBLE);
			}
		}else{
			addQtyRL.setVisibility(View.VISIBLE);
			toPreBtnsRL.setVisibility(View.GONE);
		}
		showDisplayTips();

		itemsList = new ArrayList<DrugInfoItem>();
		drugInfoAdapter = new DrugInfoAdater(this, itemsList);
		itemsLV.setAdapter(drugInfoAdapter);

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		descImglist = new ArrayList<String>();

		// HtmlSpanner gets the screen width and the handler; showDrugDescription passes the same
		// handler to the link movement method.
		htmlSpanner = new HtmlSpanner(DrugInstructionActivity.this, dm.widthPixels, handler);

		String doctorStr = sharedata.getString("doctor" + doctorAccountNo, "");
		weixinAPI = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
		weixinAPI.registerApp("WX_APP_ID_PLACEHOLDER");

		// The cached doctor JSON supplies privateClinic only when the intent gave 0; a null value
		// in the profile becomes 0, and malformed JSON leaves privateClinic as it was.
		if (!doctorStr.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(doctorStr, Doctor.class);
				if(privateClinic == 0){
					privateClinic = doctor.getPrivateClinic();
				}
				if(privateClinic == null){
					privateClinic = 0;
				}
				
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		// Starts the background request; its result reaches afterLoadInfo through message 2, or
		// loadError through message 3.
		loadDrugInstruction();

		// Registers four header text views, each with two sizes, then applies the large-font
		// setting through displayBigFont(true).
		initBigFontViews();
		displayBigFont(true);
	}

	private void initBigFontViews(){
		
		viewVOList.clear();
		genViewVO(R.id.tv_drug_name, 18.0F, 16.0F);
		genViewVO(R.id.tv_drug_spec, 16.0F, 15.0F);
		genViewVO(R.id.tv_drug_price, 16.0F, 15.0F);
		genViewVO(R.id.tv_functions, 16.0F, 15.0F);
	}
	
	/**
	 * Does nothing when there are no images; otherwise it opens the multi-image preview with the
	 * raw paths and the "drug" cache folder, the same sub-folder initPic gives the banner.
	 */
	private void gotoPreviewPics() {
		if (picUrls == null || picUrls.size() <= 0) {
			return;
		}

		ArrayList<String> imgs = new ArrayList<String>();
		Intent intent = new Intent(context, PictureMultiPreviewActivity.class);
		intent.putStringArrayListExtra("imgUrls", picUrls);
		intent.putExtra("cacheFolder", "drug");
		context.startActivity(intent);

	}

	private void showDisplayTips() {
		if (UtilString.isBlank(displayTips)) {
			displayTipsTV.setText("");
			displayTipsTV.setVisibility(View.GONE);
		} else {
			displayTipsTV.setText(displayTips);
			if (qty > 0) {
				displayTipsTV.setVisibility(View.VISIBLE);
			} else {
				displayTipsTV.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Parses the HTML on a new thread so the main thread is not blocked, then sets the text and a
	 * movement method built from the handler and ImageSpan back on the main thread through
	 * runOnUiThread.
	 */
	private void showDrugDescription() {
		if (UtilString.isBlank(description)) {
			descTV.setVisibility(View.GONE);
		} else {
			descTV.setVisibility(View.VISIBLE);
			
			new Thread(new Runnable() {
				public void run() {
					Spannable html = htmlSpanner.fromHtml(description);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							descTV.setText(html);
							descTV.setMovementMethod(LinkMovementMethodExt.getInstance(handler,
									ImageSpan.class));
						}
					});
				}
			}).start();
		}

	}

	/**
	 * Redraws the header from the current fields and is called several times: from onCreate, from
	 * message 0 and at the end of afterLoadInfo. Each call works out the price layout, the stock
	 * state and the discount box again, and starts a new description parse.
	 */
	private void initView() {
		nameTV.setText(name);

		// A missing spec or unit shows as empty text; for example spec "10mg" with a null unit
		// gives "规格：10mg/".
		specTV.setText("规格："+(spec == null ? "" : spec)+"/"+(unit == null ? "" : unit));
		if (buyLimit != null && buyLimit > 0) {
			buyLimitTV.setText("限购" + buyLimit + unit);
			buyLimitTV.setVisibility(View.VISIBLE);
		} else {
			buyLimitTV.setText("");
			buyLimitTV.setVisibility(View.GONE);
		}
		
		// privateClinic 2 shows only the clinic price; 1 weighs the retail price against the
		// clinic price; any other value shows the plain retail price when there is one.
		if(privateClinic == 2){
			priceTV.setVisibility(View.VISIBLE);
			priceTV.setText("采购价：¥"+clinicPrice);
		}else if(privateClinic == 1){
			priceTV.setVisibility(View.VISIBLE);
			Double dprice = 0.0;
			// A null or non-numeric price stays at 0, which leads to the custom-price branch
			// below.
			try {
				dprice = Double.valueOf(price);
			} catch (Exception e) {
			}
			
			// With a retail price, both prices share one line in separate colours and ordering is
			// allowed; without one, the ordering controls stay hidden until a custom price is
			// saved in afterCustomDrugPrice.
			if(dprice > 0){
				String priceStr = "单价：¥" + price;
				String clinicPriceStr = "采购价：¥"+clinicPrice;
				String fullPriceStr = priceStr + "    " + clinicPriceStr;
				SpannableString ssPriceStr = new SpannableString(fullPriceStr);
				
				// 设置字体颜色
				int pstartIndex = fullPriceStr.indexOf(priceStr);
				// Offsets come from indexOf on the combined string; for example "单价：¥12" covers 0
				// to 6, and the clinic part starts at 10, after the four spaces.
				if(pstartIndex >= 0){
					int pendIndex = pstartIndex + priceStr.length();
					ForegroundColorSpan pspan = new ForegroundColorSpan(Color.parseColor("#3789E8"));
					ssPriceStr.setSpan(pspan, pstartIndex, pendIndex,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				if (!UtilString.isBlank(clinicPriceStr)) {
					int cstartIndex = fullPriceStr.indexOf(clinicPriceStr);
					if(cstartIndex >= 0){
						int cendIndex = cstartIndex + clinicPriceStr.length();
						ForegroundColorSpan cps = new ForegroundColorSpan(Color.parseColor("#ED683B"));
						ssPriceStr.setSpan(cps, cstartIndex, cendIndex,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				priceTV.setText(ssPriceStr);
				customPriceTV.setVisibility(View.GONE);
				addQtyLL.setVisibility(View.VISIBLE);
				confirmRL.setVisibility(View.VISIBLE);
			}else{
				priceTV.setText("采购价：¥"+clinicPrice);
				customPriceTV.setVisibility(View.VISIBLE);
				addQtyLL.setVisibility(View.GONE);
				confirmRL.setVisibility(View.GONE);
			}
			
		}else{
			if (Util.isEmpty(price)) {
				priceTV.setVisibility(View.GONE);
			} else {
				priceTV.setVisibility(View.VISIBLE);
				priceTV.setText("单价：¥" + price);
			}
		}

		if (Util.isEmpty(functions)) {
			functionsTV.setVisibility(View.GONE);
		} else {
			functionsTV.setVisibility(View.VISIBLE);
			functionsTV.setText(functions);
		}
		
		drugRemindTV.setVisibility(View.GONE);
		// Active with positive stock shows the prescribe label; sold out or inactive greys the
		// label out, swaps the quantity row for the prescription buttons and shows the restock
		// reminder.
		if(preStatusTV != null){
			if(status != null && status.equals("active")){
				if(stockQty != null && stockQty > 0){
					preStatusTV.setText("去开方");
					preStatusTV.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_all_corner20));
				}else{
					preStatusTV.setText("已售罄");
					preStatusTV.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_corner20));
					addQtyRL.setVisibility(View.GONE);
					toPreBtnsRL.setVisibility(View.VISIBLE);
					drugRemindTV.setVisibility(View.VISIBLE);
				}
			}else{
				preStatusTV.setText("已下架");
				preStatusTV.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_corner20));
				addQtyRL.setVisibility(View.GONE);
				toPreBtnsRL.setVisibility(View.VISIBLE);
				drugRemindTV.setVisibility(View.VISIBLE);
			}
		}
		// Quantity editing and the confirm colour depend on stock alone, whatever the status.
		if (stockQty != null && stockQty > 0 ) {
			qtyET.setFocusable(true); 
			qtyET.setFocusableInTouchMode(true); 
			confirmRL.setBackgroundColor(getResources().getColor(R.color.green_default));
		}else{
			qtyET.setFocusable(false); 
			qtyET.setFocusableInTouchMode(false); 
			confirmRL.setBackgroundColor(getResources().getColor(R.color.line_gray));
		}
		// Selecting all on focus lets a typed number replace the old value.
		qtyET.setSelectAllOnFocus(true);
		qtyET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable text) {
				String s = text.toString();
				if (TextUtils.isEmpty(s))
					return;
				try {
					qty = Integer.valueOf(s);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});
		
		// The discount box needs discounted == 1 and a positive discountQty; the plus button
		// applies the same test.
		if (discounted != null && discounted == 1 && discountQty != null && discountQty > 0) {
			morePriceLL.setVisibility(View.VISIBLE);
			
			if (platformPrice != null && platformPrice > 0) {
				String oriPriceStr = "" + platformPrice;
				// Drops a trailing ".0", so 12.0 becomes "12" while 12.5 stays "12.5".
				if (oriPriceStr != null && oriPriceStr.endsWith(".0")) {
					oriPriceStr = oriPriceStr.substring(0, oriPriceStr.indexOf(".0"));
				}
				oriPriceTV.setText(oriPriceStr);
				oriPriceTV.setVisibility(View.VISIBLE);
				oriPriceTV.setTextColor(context.getResources().getColor(R.color.gray2));
				oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			}

			if (discountQty != null && discountQty > 0) {
				// The rate is multiplied by 10 for the 折 figure; for example 0.85 with discountQty
				// 3 and unit 盒 gives "8.5折 限3盒".
				Double dis = discountRate * 10;
				String discountStr = dis + "折 限" + discountQty + unit;
				discountTV.setText(discountStr);
				discountTV.setVisibility(View.VISIBLE);
			}
		} else {
			morePriceLL.setVisibility(View.GONE);
		}

		showDrugDescription();
	}

	/**
	 * Builds absolute URLs by putting the image host in front of each stored path; zero or one
	 * image uses banner style 0 and two or more use style 1. Any exception leaves the banner as it
	 * was.
	 */
	private void initPic() {
		String img = "";
		try {
			int count = picUrls.size();
			String[] ims = new String[count];
			for (int i = 0; i < picUrls.size(); i++) {
				img = picUrls.get(i);
				ims[i] = "https://image.clinic-app.example" + img; 
			}

			if (count <= 1) {
				banner.setBannerStyle(0);
			} else {
				banner.setBannerStyle(1);
			}
			banner.setImages(ims);
			banner.setSubFolder("drug");
		} catch (Exception e) {

		}
	}

	/**
	 * Hides the list when it is empty, refreshes the adapter, and lets resetListViewHeightLayout
	 * size the list to its rows.
	 */
	private void initItems(){
		
		if (itemsList == null || itemsList.size() <= 0) {
			itemsLV.setVisibility(View.GONE);
		} else {
			itemsLV.setVisibility(View.VISIBLE);
		}
		
		drugInfoAdapter.notifyDataSetChanged();
		resetListViewHeightLayout(itemsLV, drugInfoAdapter);
	}

	/**
	 * Estimates a height instead of measuring rows: 65 per row plus 85 for each 26-character line
	 * of all item text and functions, rounded up. For example, 5 rows with 60 characters give 3
	 * lines, so 325 + 255 = 580, plus 30dp for a delivery tip when hideOpt is empty, or a flat 50
	 * when it is set.
	 */
	public void setListViewHeight() {

		int count = drugInfoAdapter.getCount();
		int heightHasText = 0;
		int cellHeight = 65;
		int rowTxtHeight = 85;
		int w = 26;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < itemsList.size(); i++) {
			DrugInfoItem item = itemsList.get(i);
			String txt = item.getContent();
			if (!UtilString.isBlank(txt)) {
				sb.append(txt);
			}
		}

		if (!UtilString.isBlank(functions)) {
			sb.append(functions);
		}
		int charLen = sb.toString().length();
		int rows = charLen / w;
		if (charLen % w > 0) {
			rows++;
		}
		heightHasText = rowTxtHeight * rows;

		int height = count * cellHeight + heightHasText;
		if(Util.isEmpty(hideOpt)){
			if (!UtilString.isBlank(displayTips)) {
				height += ScreenUtil.dip2px(context, 30);
			}
		}else{
			height += 50;
		}

		ViewGroup.LayoutParams params = itemsLV.getLayoutParams();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = height;
		itemsLV.setLayoutParams(params);
	}

	/**
	 * Handles message 3: hides the loading dialog and shows a failure toast.
	 */
	private void loadError() {
		hideLoadingDialog();
		Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs for message 108 and shows the server's message in a one-button dialog only on ACK;
	 * other codes and malformed JSON give no feedback.
	 */
	private void drugShortageNotifySuccess(String dataStr) {
		try {
			JSONObject json = new JSONObject(dataStr);
			String errorCode = json.getString("errorCode");
			String errorMsg = json.getString("errorMsg");

			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.rl_confirm_btn) {
							forceDialog.dismiss();
						}
					}
				});
				forceDialog.show();
				
			} 
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * pos comes from the adapter's copy button through message 111; blank content copies nothing
	 * and shows no toast.
	 */
	private void copyUsage(int pos){
		DrugInfoItem item = itemsList.get(pos);
		if(item == null){
			return;
		}
		String content = item.getContent();
		if(UtilString.isBlank(content)){
			return;
		}
		
		ClipData myClip = ClipData.newPlainText("text", content);
		myClipboard.setPrimaryClip(myClip);
		Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
	}
	

	/**
	 * Runs for message 104. On ACK the header shows the custom price and the quantity and confirm
	 * controls appear; any other code only toasts errorMsg, and customDrugPrice keeps the entered
	 * value either way.
	 */
	private void afterCustomDrugPrice(String dataStr){
		try {
			JSONObject json = new JSONObject(dataStr);
			String errorCode = json.getString("errorCode");
			String errorMsg = json.getString("errorMsg");

			if (errorCode.equals("ACK")) {
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
				priceTV.setText("单价：¥" + customDrugPrice);
				customPriceTV.setVisibility(View.GONE);
				confirmRL.setVisibility(View.VISIBLE);
				addQtyLL.setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
	 * that arrive after it has been collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<DrugInstructionActivity> mActivity;

		MyHandler(DrugInstructionActivity activity) {
			mActivity = new WeakReference<DrugInstructionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DrugInstructionActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			
            // Every message first hides the loading dialog, including codes that have no case
            // below.
            if(theActivity != null){
            	theActivity.hideLoadingDialog();
            }
         
			// Codes: 0 redraws the header, 1 the banner, 2 is the load result, 3 a load failure, 4
			// opens the share board, 11 shows a toast, 21 and 22 end an image download, 104 is the
			// price save result, 108 the restock reminder result and 111 copies usage text.
			switch (msg.what) {
			case 0:
				theActivity.initView();
				break;
			case 1:
				theActivity.initPic();
				break;
			case 2:
				String infoResult = msg.getData().getString("resultJsonStr");
				theActivity.afterLoadInfo(infoResult);
				break;
			case 3:
				theActivity.loadError();
				break;
			case 4:
				theActivity.shareDrug();
				break;
			case 11:
				String errorMsg = msg.getData().getString("errorMsg");
				Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			case 21:
				theActivity.hideLoadingDialogNotDismiss();
				theActivity.gotoSharePage();
				break;
			case 22:
				theActivity.hideLoadingDialog();
				theActivity.downloadImgFail();
				break;
			case 104: //自定义售价返回
				String customResult = msg.getData().getString("resultStr");
				theActivity.afterCustomDrugPrice(customResult);
				break;	
			case 108:
				String resultJsonStr = msg.getData().getString("resultJsonStr");
				theActivity.drugShortageNotifySuccess(resultJsonStr);
				break;
			case 111:
				int pos = msg.getData().getInt("itemPos");
				theActivity.copyUsage(pos);
				break;
			}
		}
	}


	/**
	 * Sends a WeChat mini-program card to a chat; the web page URL serves clients that cannot open
	 * mini programs, and the path opens the drug detail read-only with the doctor's account
	 * number.
	 */
	private void gotoSharePage() {
		WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
		miniProgramObj.webpageUrl = "https://m.clinic-app.example";
		
		miniProgramObj.userName = "MINI_PROGRAM_ID_PLACEHOLDER"; // 小程序原始id
		miniProgramObj.path = "pages/drugStore/pages/zcyDetail/zcyDetail?drugId="+drugId+"&viewOnly=1&doctorAccountNo="+doctorAccountNo;

		WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
		// 小程序消息title
		msg.title = name + "介绍";
		msg.description = functions == null ? "" : functions;
		// With no decoded bitmap (no picture, a failed download or undecodable data) the bundled
		// share image is used; a downloaded bitmap goes through bitmap2Bytes2 with 128.
		if (shareBmp == null) {
			Resources res = context.getResources();
		    InputStream is = res.openRawResource(R.raw.weixin_share_chufang);
		    Drawable drawable = new BitmapDrawable(res,is);
		    shareBmp = ((BitmapDrawable)drawable).getBitmap();
		    
		    msg.thumbData = UtilString.bmpToByteArray(shareBmp, true);
		}else{
			msg.thumbData = UtilString.bitmap2Bytes2(shareBmp, 128);
		}
		// Cleared so the next share downloads again or falls back to the bundled image.
		shareBmp = null;

		SendMessageToWX.Req req = new SendMessageToWX.Req();

		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// WXSceneSession sends the card to a chat rather than to moments or favourites.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		weixinAPI.sendReq(req);
	}


	public void click(View v) {
		switch (v.getId()) {
		case R.id.rl_drug_remind:
			drugShortageNotify();
			break;
		case R.id.rl_minus:
			// With no stock both quantity buttons do nothing; minus stops at 0, so 1 becomes 0 and
			// 0 stays 0.
			if (stockQty <= 0) {
				return;
			}
			qty -= 1;
			if (qty < 0) {
				qty = 0;
			}
			qtyET.setText("" + qty);
			showDisplayTips();
			break;
		case R.id.toback:
			// Only the editable mode asks about changes: if qty differs from the launch value a
			// dialog decides; otherwise, in mode 1, a custom price is handed back with RESULT_OK
			// before closing.
			if(Util.isEmpty(hideOpt)){
				// equals compares values, so two separate Integer objects both holding 3 count as
				// unchanged.
				if (!qty.equals(oriqty)) {
					existDialog = new DialogSelect(context, "药品数量已改变，确认要放弃更改吗？", "", "确定", "取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								finish();
								break;
							}
		
						}
					});
					
					existDialog.show();
					return;
				}else{
					if(privateClinic == 1){
						if(UtilString.isNotBlank(customDrugPrice)){
							Intent intent = new Intent();
							intent.putExtra("drugId", drugId);
							intent.putExtra("customDrugPrice", customDrugPrice);
							setResult(RESULT_OK, intent);
							finish();
							return;
						}else{
							finish();
							return;
						}
					}else{
						finish();
						return;
					}
				}
			}else{
				finish();
			}
			break;
		case R.id.rl_plus:
			if (stockQty <= 0) {
				return;
			}
			// For example, with discountQty 3 and qty 3, tempQty 4 is refused; with buyLimit 5 and
			// no discount, 6 is refused.
			int tempQty = qty + 1;	
			if(discounted != null && discounted == 1 && discountQty != null && discountQty > 0){
				if(tempQty > discountQty){
					Toast.makeText(context,"折扣药品不能超过限购数量", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// buyLimit is null until the server response arrives, so it is only checked once set.
			if (buyLimit != null && buyLimit > 0 && tempQty > buyLimit) {
				Toast.makeText(context, "限购" + buyLimit + unit, Toast.LENGTH_SHORT).show();
				return;
			}

			qty = tempQty;
			qtyET.setText("" + qty);
			showDisplayTips();
			break;
		case R.id.rl_prescription_confirm:
			returnToParent();
			break;
		case R.id.rl_to_pre:
			toPreAdd();
			break;
		case R.id.share_iv:
			startShare();
			break;
		case R.id.tv_custom_price: //自定义售价
			// Blank or invalid prices become 0 and are then left out of the dialog text.
			final Double price1 = parseDouble(price);
			final Double price2 = parseDouble(clinicPrice);
			final Double price3 = parseDouble(bidPrice);
			showCustomPriceDialog(price1, price2, price3);
			break;
		}
	}

	/**
	 * Returns 0 for blank or unparseable text, so callers test for > 0 rather than for null.
	 */
	private Double parseDouble(String str){
		if(UtilString.isBlank(str)){
			return 0d;
		}
		Double value = 0d;
		try {
			value = Double.valueOf(str);
		} catch (Exception e) {
		}
		return value;
	}
	
	/**
	 * Uses the first image as the thumbnail when there is one. A relative path gets the image
	 * host, and a loading dialog stays up until DownloadPicThread posts 21 or 22, both of which
	 * end in gotoSharePage.
	 */
	public void shareByWX() {
		if(picUrls != null && picUrls.size() > 0){ 
			sharePic = picUrls.get(0);
		}
		
		if(UtilString.isBlank(sharePic)){
			gotoSharePage();
		}else{
			if(sharePic.indexOf("http") < 0){
				sharePic = "https://image.clinic-app.example" + sharePic;
			}
			showLoadingDialog("图片下载中");
			new DownloadPicThread(sharePic).start();
		}
	
	}
	
	
	/**
	 * The share button only opens the recipient chooser; what gets sent depends on the choice
	 * returned to onActivityResult with request code 11.
	 */
	public void startShare() {
		showSendOption();
	}

	/**
	 * drug is only built once the instruction has loaded, so tapping earlier does nothing.
	 */
	public void toPreAdd(){
		if (drug == null) {
			return;
		}
		// Wraps the drug in a one-element list sent as the "drugList" extra, with its drug type
		// alongside.
		List<Drug> drugList = new ArrayList<Drug>();
		drugList.add(drug);
		
		Intent intent = new Intent();
		intent.setClass(context, PrescriptionAddActivity.class);
		intent.putExtra("drugList", (Serializable)drugList);
		intent.putExtra("drugType", drug.getDrugType());
		intent.putExtra("isNew", true);
		intent.putExtra("addCommon", false);
		intent.putExtra("selectDrugFrist", true);
		intent.putExtra("unSelectPatient", true);
		intent.putExtra("fromIndex", "Y");
		
		startActivity(intent);
	}
	
	/**
	 * Request code 11 routes the chosen label back to onActivityResult.
	 */
	private void showSendOption(){
		Intent intent = new Intent();
		intent.putExtra("title", "发送给");
		intent.putExtra("options", genSelectOptions());
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
	}
	
	/**
	 * With a known patient the only option is that patient's name, which onActivityResult later
	 * matches against fullName; otherwise the two labels offered are the exact strings checked
	 * there.
	 */
	private ArrayList<OptionVO> genSelectOptions(){
		ArrayList<OptionVO> selectOptions = new ArrayList<OptionVO>();
		
		if(UtilString.isNotBlank(patientAccountNo)){
			if(UtilString.isBlank(fullName)){
				Patient patient = getLocalPatient(patientAccountNo);
				if(patient != null){
					fullName = patient.getFullName();
				}
			}
			selectOptions.add(new OptionVO(fullName, ""));
	
		}else{
			selectOptions.add(new OptionVO("APP患者", "app"));
			selectOptions.add(new OptionVO("微信患者", "weixin"));
		}
		
		return selectOptions;
	}
	
	/**
	 * Runs for message 4 and opens the share board with a one-drug JSON payload whose quantity is
	 * fixed at "1"; a non-blank title is first copied to the clipboard.
	 */
	private void shareDrug() {
		String drugs = "";
		try {
			JSONObject json = new JSONObject();
			json.put("drugId", drugId);
			json.put("drugName", name);
			json.put("qty", "1");
			
			drugs = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(!UtilString.isBlank(shareTitle)){
			ClipData myClip = ClipData.newPlainText("text", shareTitle);
			myClipboard.setPrimaryClip(myClip);
		}

		Intent intent = new Intent();
		intent.setClass(context, CustomShareBoard.class);
		intent.putExtra("inviteDoctor", -2);
		intent.putExtra("title", shareTitle);
		intent.putExtra("content", shareTitle);
		intent.putExtra("shareUrl", shareUrl);
		intent.putExtra("picUrl", sharePicUrl);
		intent.putExtra("miniCodePicUrl", miniCodePicUrl);
		intent.putExtra("doctorAccountNo", doctorAccountNo);
		intent.putExtra("drugs", drugs);
		intent.putExtra("shareType", "drugShare");

		startActivity(intent);
	}
	

	/**
	 * Hands qty, drugId and any custom price back to the caller with RESULT_OK; with no stock the
	 * button does nothing. qty can be 0 here.
	 */
	private void returnToParent() {
		if (stockQty <= 0) {
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("qty", qty);
		intent.putExtra("drugId", drugId);
		if(UtilString.isNotBlank(customDrugPrice)){
			intent.putExtra("customDrugPrice", customDrugPrice);
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Without a drug id no request is made and only a toast appears, so the header keeps whatever
	 * the intent supplied.
	 */
	private void loadDrugInstruction() {
		if (Util.isEmpty(drugId)) {
			Toast.makeText(context, "问诊单不存在", Toast.LENGTH_SHORT).show();
			return;
		}
		new loadDrugInstructionThread().start();
	}

	@Override
    protected void onDestroy() {
		// Dismisses any open dialogs so none is left attached to the destroyed window.
		if(existDialog != null){
			existDialog.dismiss();
		}
		
		if(dialogCustom != null){
			dialogCustom.dismiss();
		}
		
		if(forceDialog != null){
			forceDialog.dismiss();
		}
        super.onDestroy();

    }
	
	/**
	 * Runs the synchronous POST off the main thread. A non-null body goes to message 2 even when
	 * it carries an error code; a null body or an exception sends 3.
	 */
	private class loadDrugInstructionThread extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("drugId", drugId);
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("privateClinic", ""+String.valueOf(privateClinic));

				String json = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.clinic-app.example/gateway/getDrugInstruction.action", params);
				if (json != null) {
					Message msg = handler.obtainMessage(2);
					msg.getData().putString("resultJsonStr", json);
					handler.sendMessage(msg);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
			super.run();
		}
	}

	/**
	 * Runs on the main thread through message 2, and only an ACK reply changes state. name, spec,
	 * unit and price are read as required keys, and a missing one, or any other exception, quietly
	 * abandons the rest of the update.
	 */
	private void afterLoadInfo(String dataStr) {
		try {

			Log.e("收到明细列表", dataStr);
			JSONObject json = new JSONObject(dataStr);
			String errorCode = json.getString("errorCode");
			if (errorCode != null && errorCode.equals("ACK")) {
				JSONObject instructionJSON = json.getJSONObject("drugInstruction");
				name = instructionJSON.getString("name");
				spec = instructionJSON.getString("spec");
				unit = instructionJSON.getString("unit");
				price = instructionJSON.getString("price");
				// Optional keys fall back to defaults: 0 for missing stock, discount fields and
				// platform price, and empty strings for the price texts, functions and
				// description.
				if (instructionJSON.has("stockQty")) {
					stockQty = instructionJSON.getInt("stockQty");
				}else{
					stockQty = 0;
				}
				if (instructionJSON.has("price")) {
					price = instructionJSON.getString("price");
				}else{
					price = "";
				}
				if (instructionJSON.has("clinicPrice")) {
					clinicPrice = instructionJSON.getString("clinicPrice");
				}else{
					clinicPrice = "";
				}
				if (instructionJSON.has("bidPrice")) {
					bidPrice = instructionJSON.getString("bidPrice");
				}else{
					bidPrice = "";
				}
				
				if (instructionJSON.has("discounted")) {
					discounted = instructionJSON.getInt("discounted");
				}else{
					discounted = 0;
				}
				if (instructionJSON.has("discountRate")) {
					discountRate = instructionJSON.getDouble("discountRate");
				}else{
					discountRate = 0d;
				}
				if (instructionJSON.has("platformPrice")) {
					platformPrice = instructionJSON.getDouble("platformPrice");
				}else{
					platformPrice = 0d;
				}
				if (instructionJSON.has("discountQty")) {
					discountQty = instructionJSON.getInt("discountQty");
				}else{
					discountQty = 0;
				}
				if (instructionJSON.has("functions")) {
					functions = instructionJSON.getString("functions");
					if (!UtilString.isBlank(functions)) {
						shareTitle += "," + functions;
					}
				}else{
					functions = "";
				}
				if (instructionJSON.has("description")) {
					description = instructionJSON.getString("description");
				}else{
					description = "";
				}
				if (instructionJSON.has("status")) {
					status = instructionJSON.getString("status");
				}
				if (instructionJSON.has("buyLimit")) {
					buyLimit = instructionJSON.getInt("buyLimit");
				}
				// -1 marks "no limit", which the plus button and the header label both skip
				// because they need a positive value.
				if (buyLimit == null) {
					buyLimit = -1;
				}
				
				if (instructionJSON.has("sharePic")) {
					sharePicUrl = instructionJSON.getString("sharePic");
				}else{
					sharePicUrl = "";
				}
				
				// The Drug carries what the prescription screen is given through toPreAdd; the
				// usage fields start empty and the quantity at 1.
				drug = new Drug();
				drug.setDrugName(name);
				drug.setSpec(spec);
				drug.setUnit(unit);
				drug.setTakeway(JsonUtil.getJsonStr(instructionJSON, "takeway"));
				drug.setTakeUnit(JsonUtil.getJsonStr(instructionJSON, "takeUnit"));
				drug.setSupplier(JsonUtil.getJsonStr(instructionJSON, "manufacturerName"));
				drug.setDrugId(JsonUtil.getJsonStr(instructionJSON, "drugId"));
				drug.setUnitPrice(JsonUtil.getJsonDouble(instructionJSON, "price"));
				drug.setDrugType(JsonUtil.getJsonStr(instructionJSON, "drugType"));
				
				drug.setSpecialUsage("");
				drug.setUsage("");
				drug.setDosage("");
				drug.setQty(1);

				// Message 0 queues another initView run even though initView is also called
				// directly below; message 1 fills the banner only when picList is present.
				handler.sendEmptyMessage(0);

				if (instructionJSON.has("picList")) {
					JSONArray picJSONArray = instructionJSON.getJSONArray("picList");
					if (picJSONArray != null && picJSONArray.length() > 0) {
						for (int i = 0; i < picJSONArray.length(); i++) {
							picUrls.add(picJSONArray.getString(i));
						}
					}
					handler.sendEmptyMessage(1);
				}
				
				// The list is rebuilt from scratch: a separator row (type 0), then the basic items
				// (type 1), then, only when detail items exist, a second separator and those items
				// (type 2).
				itemsList.clear();
				initInfoItem(null, 0); //头部分割线
				//基本项目
				if (instructionJSON.has("basicItems")) {
					JSONArray itemsJsonArray = instructionJSON.getJSONArray("basicItems");
					if (itemsJsonArray != null && itemsJsonArray.length() > 0) {
						for (int i = 0; i < itemsJsonArray.length(); i++) {
							JSONObject itemJSON = itemsJsonArray.getJSONObject(i);
							initInfoItem(itemJSON, 1);
						}
					}
				}
				//详细信息
				if (instructionJSON.has("detailItems")) {
					JSONArray itemsJsonArray = instructionJSON.getJSONArray("detailItems");
					if (itemsJsonArray != null && itemsJsonArray.length() > 0) {
						initInfoItem(null, 0); //头部分割线
						for (int i = 0; i < itemsJsonArray.length(); i++) {
							JSONObject itemJSON = itemsJsonArray.getJSONObject(i);
							initInfoItem(itemJSON, 2);
						}
					}
				}
				
				initView();
				initItems();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * A null JSON object creates a separator with empty name and content; an item missing name or
	 * content is logged and left out of the list.
	 */
	private void initInfoItem(JSONObject itemJSON, Integer infoType){
		try {
			DrugInfoItem item = new DrugInfoItem();
			item.setInfoType(infoType);
			if (itemJSON != null) {
				item.setName(itemJSON.getString("name"));
				item.setContent(itemJSON.getString("content"));
			}else{
				item.setName("");
				item.setContent("");
			}
			itemsList.add(item);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for both request codes.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if(requestCode == 11){
			if(data != null){
				String selectStr = data.getStringExtra("content");
				if(TextUtils.isEmpty(selectStr)){
					return;
				}
				
				// The chosen label is matched as text: the patient's name sends at once, the
				// WeChat label shares a mini-program card, and the app label opens the patient
				// picker with request code 20.
				if(fullName != null && selectStr.equals(fullName)){
					new DoctorSendDrugThread().start();
				}else if(selectStr.equals("微信患者")){
					shareByWX();
				}else if(selectStr.equals("APP患者")){
					Intent intent  = new Intent();
					intent.setClass(DrugInstructionActivity.this, PatientListV2Activity.class);
					intent.putExtra("pickPatient", 1);
					startActivityForResult(intent, 20);
				}
			}
		}else if(requestCode == 20){ //选择患者返回
			// A picked patient replaces the current recipient and is sent the drug at once; coming
			// back without one shows a prompt.
			Patient patient = (Patient)data.getSerializableExtra("patient");
			if(patient != null){
				patientAccountNo = patient.getAccountNo();
				fullName = patient.getFullName();
				new DoctorSendDrugThread().start();
			}else{
				Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Always ends with message 11, so the user sees the server's errorMsg whether it reports
	 * success or failure; a failed request or an unparsable body shows the network fallback text
	 * instead.
	 */
	private class DoctorSendDrugThread extends Thread {
		public void run() {
			super.run();
			String errorMsg = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", doctorAccountNo);
				params.put("toAccountNo", patientAccountNo);
				params.put("drugId", drugId);
				
				String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-app.example/gateway/doctorSendDrug.action", params);
				JSONObject resultJSONObj = new JSONObject(json);
				String errorCode = resultJSONObj.getString("errorCode");
				errorMsg = resultJSONObj.getString("errorMsg");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(UtilString.isBlank(errorMsg)){
				errorMsg = "网络异常，请稍后重试。";
			}
			Message msg = handler.obtainMessage(11);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}
	

	/**
	 * Appends the current millisecond count to the type, so each request gets its own transaction
	 * id.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	

	/**
	 * Returns the first locally stored patient with this account number, or null when there is
	 * none.
	 */
	private Patient getLocalPatient(String accountNo){
		// 转义单引号，避免拼接查询条件时被注入
		String conditions = "accountNo='" + String.valueOf(accountNo).replace("'", "''") + "'";
		List<Patient> patientList = finalDb.findAllByWhere(Patient.class, conditions);
		if(patientList != null && patientList.size() > 0){
			return patientList.get(0);
		}else{
			return null;
		}
	}


	/**
	 * Registers a restock reminder for this drug; a non-empty reply goes to message 108, while an
	 * empty reply or an exception posts nothing.
	 */
	private class DrugShortageNotifyThread extends Thread {
		public void run() {
			try {

				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("drugId", drugId);
				params.put("feedbackType", "");

				String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-app.example/gateway/saveDrugShortageNotify.action", params);
				if (json != null && json.length() > 0) {

					Message msg = handler.obtainMessage(108);
					msg.getData().putString("resultJsonStr", json);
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
	 * Saves the drug to the doctor's store list; ACK ends quietly, and anything else posts message
	 * 100, which has no case in MyHandler beyond the dialog hiding done for every message.
	 */
	private class addPopDrugThread extends Thread {
		public void run() {
			try {

				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("drugId", drugId);

				String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-app.example/gateway/saveDoctorStoreDrugs.action", params);
				if (json != null && json.length() > 0) {
					Log.e("医生用药===",json);
					JSONObject retJSONObj = new JSONObject(json);
					String errorCode = retJSONObj.getString("errorCode");
					if(!Util.isEmpty(errorCode) && errorCode.equals("ACK")){
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			
			super.run();
		}
	}
	
	private void drugShortageNotify() {
		new DrugShortageNotifyThread().start();
	}

	/**
	 * Renders itemsList with one layout per infoType: 0 a separator, 1 a short basic row, 2 a
	 * detail row that can carry a copy button.
	 */
	private class DrugInfoAdater extends BaseAdapter {
		private LayoutInflater inflater;
		private List<DrugInfoItem> mList;
		private Context context;

		DrugInfoAdater(Context context, List<DrugInfoItem> mList) {
			this.inflater = LayoutInflater.from(context);
			this.mList = mList;
			this.context = context;
		}

		public int getCount() {
			if (mList != null) {
				return mList.size();
			} else {
				return 0;
			}
		}

		public DrugInfoItem getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * getView inflates a new view for every position, so neither the recycled convertView nor
		 * these type values are used to pick a layout.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			DrugInfoItem item = mList.get(position);
			Integer infoType = item.getInfoType();
			// A missing type is drawn as a separator.
			if(infoType == null){
				infoType = 0;
			}
			
			if(infoType == 0){
				convertView = inflater.inflate(R.layout.adapter_drug_info0, null);
			}else if(infoType == 1){
				convertView = inflater.inflate(R.layout.adapter_drug_info1, null);
			}else if(infoType == 2){
				convertView = inflater.inflate(R.layout.adapter_drug_info2, null);
			}
			
			if(infoType > 0){

				TextView nameTV = convertView.findViewById(R.id.tv_name);
				TextView contentTV = convertView.findViewById(R.id.tv_content);
				
				String name = item.getName();
				String content = item.getContent();
				
				if (Util.isEmpty(name)){
					name = "";
				}
				// Empty content shows as "无"; type-1 content is cut to 18 characters plus "...",
				// so a 25-character text shows its first 18.
				if (Util.isEmpty(content)){
					content = "无";
				}
				
				if(nameTV != null){
					if(infoType == 2){
						nameTV.setText("【" + name + "】");
					}else{
						nameTV.setText(name);
					}
				}
				
				if(infoType == 1){
					if(content.length() > 18){
						content = content.substring(0, 18) + "...";
					}
				}
				if(contentTV != null){
					contentTV.setText(content);
				}
				
				if(infoType == 2){
					TextView copyTV = convertView.findViewById(R.id.tv_copy);
					if(copyTV != null){
						// Only the detail item named "用法用量" gets a copy button; a tap posts
						// message 111 with this row's position for copyUsage.
						if(name != null && name.equals("用法用量")){
							copyTV.setVisibility(View.VISIBLE);
							copyTV.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Message msg = handler.obtainMessage(111);
									msg.getData().putInt("itemPos", position);
									handler.sendMessage(msg);
								}
							});
						}
					}
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * Downloads and decodes the share thumbnail off the main thread into shareBmp, then posts 21;
	 * any exception posts 22. If decoding returns null, 21 is still sent and gotoSharePage uses
	 * the bundled image.
	 */
	private class DownloadPicThread extends Thread {
		private String url;

		public DownloadPicThread(String url) {
			this.url = url;
		}

		public void run() {
			super.run();
			try {
				URL u = new URL(url);
				InputStream is = u.openStream();
				shareBmp = BitmapFactory.decodeStream(is);
				is.close();
				
				handler.sendEmptyMessage(21);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(22);
		}

	}
	
	/**
	 * Clears the failed URL and shares anyway; gotoSharePage picks the thumbnail from shareBmp.
	 */
	private void downloadImgFail() {
		sharePic = "";
		gotoSharePage();
	}

	private DialogPriceInput dialogCustom;
	/**
	 * Prefills the current retail price without a trailing ".0" and lists the clinic and bid
	 * prices as the hint; for example 0, 12.5 and 15.0 give an empty field and
	 * "采购价：12.5元，医院中标价：15.0元".
	 */
	private void showCustomPriceDialog(Double price1, Double price2, Double price3){
		// 销售价
		String priceOne = "";
		// 限价说明
		String priceStr = "";
		
		if(price1 != null && price1 > 0){
			priceOne = "" + price1;
			if (priceOne != null && priceOne.endsWith(".0")) {
				priceOne = priceOne.substring(0, priceOne.indexOf(".0"));
			}
		}
		if(price2 != null && price2 > 0){
			priceStr = "采购价："+price2+"元";
		}
		if(price3 != null && price3 > 0){
			if(!priceStr.equals("")){
				priceStr += "，";
			}
			priceStr += "医院中标价："+price3+"元";
		}
		
		dialogCustom = new DialogPriceInput(context, "自定义售价", ""+priceOne, priceStr,null,null,new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					dialogCustom.dismiss();
					break;
				case R.id.rl_confirm:
					// Confirming with text starts the save thread; a blank entry still replaces
					// customDrugPrice and only shows a toast, and the dialog closes in both cases.
					customDrugPrice = dialogCustom.getContent();
					if(UtilString.isNotBlank(customDrugPrice)){
						new updateDrugPriceThread().start();
					}else{
						Toast.makeText(context, "未设置价格", Toast.LENGTH_SHORT).show();
					}
					
					dialogCustom.dismiss();
					break;
				}

			}
		});
		
		dialogCustom.show();
	}
	
	//更新当前医疗点自定义商品售价
	private class updateDrugPriceThread extends Thread {
		/**
		 * A non-null reply goes to message 104 for afterCustomDrugPrice to judge; a null reply
		 * posts 11 with the default failure text, and an exception posts 11 with the network text.
		 */
		public void run() {
			super.run();
			Message msg;
			boolean bSuccess = false;
			String errorMsg = "价格更新失败";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("drugId", ""+drugId);
				params.put("unitPrice", customDrugPrice);
		
				String json = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-app.example/gateway/saveDoctorDrugPrice.action", params);
				if(json != null){
					bSuccess = true;
					msg = handler.obtainMessage(104);
					msg.getData().putString("resultStr", json);
					handler.sendMessage(msg);
					return;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			
			// 失败
			if(!bSuccess){ 
				msg = handler.obtainMessage(11);				
				msg.getData().putString("errorMsg", errorMsg);
				handler.sendMessage(msg);
			}
		}
	}
	
}
