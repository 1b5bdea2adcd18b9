/*
 * Lists test products that a doctor can open or send to a patient, filtered by tags in a
 * horizontal strip. onCreate reads the doctor account from preferences and the patient and group
 * details from the launching intent, then starts two worker threads that request the tags and the
 * products. Each thread passes the raw reply to MyHandler, which hides any loading dialog on the
 * main thread and routes by message code to the parser that refills comTagList or comDrugList.
 * Tapping tags rebuilds efficacyName and reloads the products, tapping a row opens the detail
 * screen, and a row's send button posts a prescription after confirmation.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.HorizontalListAdapterV2;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.JsonSyntaxException;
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
 * 基因检测产品
 */

public class SpecialDrugListActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id = R.id.hl_common_drug_tag)
	private HorizontalListView comTagHL;

	@ViewInject(id = R.id.lv_com_drug)
	private ListView comDrugLV;

	/**
	 * The click attribute makes the ViewInject binding call the click method below when this view
	 * is tapped.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;

	/**
	 * Shared by reference with DrugBuyAdapter; parsePopDrugs clears and refills it in place, so
	 * the adapter shows new rows after notifyDataSetChanged.
	 */
	private List<Medicine> comDrugList = new ArrayList<Medicine>();
	private DrugBuyAdapter comAdapter;

	/**
	 * Entry 0 is the "所有" option added by parseDrugTagsSuccess; each OptionVO's selected flag is
	 * either "Y" or empty.
	 */
	private List<OptionVO> comTagList = new ArrayList<OptionVO>();
	private HorizontalListAdapterV2 comTagAdapter;

	private SharedPreferences sharedata;

	private Bitmap defaultIcon;
	private Context context;
	private MyHandler handler;
	private DialogSelect existDialog;
	private String patientAccountNo;
	private String actualPatientId;
	private String doctorAccountNo;
	/**
	 * Comma-joined names of the selected tags, e.g. "A,B", or empty when "所有" is chosen;
	 * loadSpecialDrugsThread sends it as the drugName filter.
	 */
	private String efficacyName;
	/**
	 * These product fields hold the last tapped row, copied by itemClickListener just before
	 * gotoGeneticTesting reads them.
	 */
	private String unitPrice;
	private String pageUrl;
	private String drugId;
	private String drugName;
	private String groupNo;
	private String groupType;
	private String groupName;
	/**
	 * Built by gotoSendJC and read later by AddPrescriptionThread, so it must be set before that
	 * thread starts.
	 */
	private String dataJson;
	private String newPrescriptionId;
	private String mobile;
	private String fullName;
	private String sex;
	private String age;
	/**
	 * Only compared in afterSendTesingSuccess; when it is null or anything but "weixin", a
	 * successful send closes the screen.
	 */
	private String sendWay;
	private String orderNo;
	private String ageUnit;
	private String marriage;
	private String picUrl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_drug_list);
		context = this;
		handler = new MyHandler(this);
		// The doctor's login name from the private "data" preferences is the sender account in
		// every request below; it is an empty string if never stored.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.drug_list_default);
		// These extras may be null; the detail and send paths replace most of them with empty
		// strings.
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		actualPatientId = getIntent().getStringExtra("actualPatientId");
		Log.e("actualPatientId==","0=="+actualPatientId);
		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");
		fullName = getIntent().getStringExtra("fullName");
		sex = getIntent().getStringExtra("sex");
		age = getIntent().getStringExtra("age");
		marriage = getIntent().getStringExtra("marriage");
		// Both parsers call notifyDataSetChanged on the adapters made here, so this must run
		// before the requests start; the two requests run in parallel and may answer in either
		// order.
		initView();
		// 获取药品分类
		new getDrugTagsThread().start();
		// 获得基因产品
		new loadSpecialDrugsThread().start();
	}

	/**
	 * Treats the tags as a multi-select with "所有" as an exclusive reset. With A chosen, tapping B
	 * gives "A,B", tapping A again gives "B", and tapping "所有" clears every other flag and sends
	 * an empty filter.
	 */
	private AdapterView.OnItemClickListener tagListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			OptionVO tag = comTagList.get(position);
			if (tag == null) {
				return;
			}

			efficacyName = tag.getName();// 标签名称

			// Choosing "所有" leaves only that option selected and sends an empty filter.
			if (efficacyName.equals("所有")) {
				for (OptionVO vo : comTagList) {
					if (vo.getName().equals("所有")) {
						vo.setSelected("Y");
					} else {
						vo.setSelected("");
					}
				}
				efficacyName = "";
				comTagAdapter.notifyDataSetChanged();
			} else {
				// Any other tag first clears the "所有" flag and flips its own flag, so a second tap
				// deselects it; if the last chosen tag is deselected, efficacyName ends empty and
				// every product is requested while no option is marked.
				for (OptionVO vo : comTagList) {
					if (vo.getName().equals("所有")) {
						vo.setSelected("");
					}
					if (vo.getName().equals(efficacyName)) {
						if (vo.getSelected() != null && vo.getSelected().equals("Y")) {
							vo.setSelected("");
						} else {
							vo.setSelected("Y");
						}
					}
				}
				comTagAdapter.notifyDataSetChanged();
				efficacyName = "";
				// 获取被选中的标签
				for (OptionVO vo : comTagList) {
					if (vo.getSelected() != null && vo.getSelected().equals("Y")) {
						if (efficacyName.equals("")) {
							efficacyName = vo.getName();
						} else {
							efficacyName += "," + vo.getName();
						}
					}
				}
			}
			if (efficacyName != null && efficacyName.equals("所有")) {
				efficacyName = "";
			}
			// Each change starts a new request; the reply that arrives last decides what the list
			// shows.
			new loadSpecialDrugsThread().start();
		}
	};
	/**
	 * Copies the tapped product's fields into the activity; the price becomes a string by
	 * concatenation before being passed as an extra.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Medicine vo = comDrugList.get(position);
			drugId = vo.getDrugId();
			unitPrice = vo.getUnitPrice() + "";
			pageUrl = vo.getPageUrl();
			drugName = vo.getName();
			gotoGeneticTesting();
		}

	};

	private void initView() {
		comTagAdapter = new HorizontalListAdapterV2(context, comTagList);
		comTagHL.setAdapter(comTagAdapter);
		comTagHL.setOnItemClickListener(tagListener);

		comAdapter = new DrugBuyAdapter(this, comDrugList);
		comDrugLV.setAdapter(comAdapter);
		comDrugLV.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Patient fields other than patientAccountNo are sent as empty strings when null, while the
	 * product fields are passed as they are.
	 */
	private void gotoGeneticTesting() {
		Intent intent = new Intent();
		intent.setClass(context, SpecialDrugDetailActivity.class);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("actualPatientId", actualPatientId == null ? "" : actualPatientId);
		intent.putExtra("fullName", fullName == null ? "" : fullName);
		intent.putExtra("sex", sex == null ? "" : sex);
		intent.putExtra("age", age == null ? "" : age);
		intent.putExtra("marriage", marriage == null ? "" : marriage);
		intent.putExtra("title", drugName);
		intent.putExtra("drugId", drugId);
		intent.putExtra("unitPrice", unitPrice);
		intent.putExtra("pageUrl", pageUrl);
		// Group extras go only when groupType is exactly "assistant", which is narrower than
		// AddPrescriptionThread, where any non-blank groupType sends them.
		if (groupType != null && groupType.equals("assistant")) {
			intent.putExtra("groupNo", groupNo);
			intent.putExtra("groupType", groupType);
			intent.putExtra("groupName", groupName);
		}
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles a row's send button; getView stores the row position in the button's tag, and a
	 * button without a tag is ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_startchat:
				if (v.getTag() == null) {
					break;
				}
				int position = (Integer) v.getTag();
				gotoSendJC(position);
				break;
		}
	}

	/**
	 * 发送基因检测产品给患者
	 * 
	 * @param position 列表中的位置
	 */
	private void gotoSendJC(int position) {
		Medicine vo = comDrugList.get(position);
		if (vo == null) {
			return;
		}
		// dataJson holds a one-element array with drugId, qty "1" and an empty opt, so each send
		// covers exactly one product with quantity 1.
		JSONArray array = new JSONArray();
		try {
			JSONObject json = new JSONObject();
			json.put("drugId", vo.getDrugId());
			json.put("qty", "1");
			json.put("opt", "");
			array.put(json);
			dataJson = array.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.e("sheet url", dataJson);
		// The request starts only from the confirm button, after the loading dialog is shown;
		// MyHandler hides it again whichever message comes back.
		existDialog = new DialogSelect(context, "确定发送基因检测产品给患者吗？", "", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.rl_confirm:
						existDialog.dismiss();
						showLoadingDialog("发送中...");
						new AddPrescriptionThread().start();
						break;
					case R.id.rl_cancel:
						existDialog.dismiss();
						break;
				}
			}
		});
		existDialog.show();
	}

	/**
	 * A missing errorMsg or errorCode key throws JSONException, and the message becomes a generic
	 * network error. On "ACK" the prescription id and order number are kept when present, and
	 * unless sendWay is "weixin" the message is shown and the screen finishes; errorMsg is also
	 * shown at the end in every case.
	 */
	private void afterSendTesingSuccess(String result) {
		String errorMsg;
		try {
			JSONObject json = new JSONObject(result);
			errorMsg = json.getString("errorMsg");
			String errorCode = json.getString("errorCode");
			// 标识处方订单号
			if (errorCode.equals("ACK")) {
				if (json.has("patientPrescriptionId")) {
					newPrescriptionId = json.getString("patientPrescriptionId");
				}
				if (json.has("orderNo")) {
					orderNo = json.getString("orderNo");
				}
				if (sendWay == null || !sendWay.equals("weixin")) {
					Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			errorMsg = "网络异常，请稍后再试";
		}
		Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fields are read when the thread runs. The reply goes to MyHandler as code 11 under
	 * "resultJsonStr" whatever its content, and any exception sends code 2 instead.
	 */
	private class AddPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> parames = new HashMap<String, String>();
				parames.put("doctorAccountNo", doctorAccountNo);
				parames.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
				parames.put("mobile", mobile != null ? mobile : "");
				parames.put("fullName", fullName != null ? fullName : "");
				parames.put("marriage", marriage != null ? marriage : "");
				parames.put("sex", sex != null ? sex : "");
				parames.put("age", age != null ? age : "");
				parames.put("ageUnit", ageUnit != null ? ageUnit : "");
				parames.put("actualPatientId", actualPatientId != null ? actualPatientId : "");
				parames.put("qty", "1");
				parames.put("memo", "");
				parames.put("drugType", "JC");
				parames.put("subType", "102");
				// dataJson must already hold the array from gotoSendJC; the patient fields above
				// go as empty strings when null.
				parames.put("dataJson", dataJson);
				if(UtilString.isNotBlank(groupType)){
					parames.put("groupType", groupType);
					parames.put("groupNo", groupNo);
					parames.put("groupName", groupName);
				}
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.provider.example/gateway/addPrescriptionV2.action", parames);
				Log.e("请求返回", result);
				Message msg = handler.obtainMessage(11);
				Bundle data = msg.getData();
				data.putString("resultJsonStr", result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(2);
				Bundle data = msg.getData();
				data.putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}
	}

	/**
	 * Both dialogs are dismissed before the activity goes away, since a dialog still attached to a
	 * destroyed activity leaks its window.
	 */
	@Override
	protected void onDestroy() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Only a non-empty reply is forwarded, as code 92; a null or empty reply or an exception falls
	 * through to code 2, which shows a network error toast.
	 */
	private class loadSpecialDrugsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> parames = new HashMap<String, String>();// 参数
				parames.put("fromAccountNo", doctorAccountNo);
				parames.put("drugName", efficacyName != null ? efficacyName : "");
				Log.e("JC drugs==", parames.toString());
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.provider.example/gateway/getJCDrugs.action", parames);
				if (result != null && result.length() > 0) {
					Message msg = handler.obtainMessage(92);
					Bundle data = msg.getData();
					data.putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			handler.sendEmptyMessage(2);
			super.run();
		}
	}

	/**
	 * Same pattern for the tags, with the sender marked as a doctor; a non-empty reply goes out as
	 * code 106.
	 */
	private class getDrugTagsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> parames = new HashMap<String, String>();
				parames.put("fromAccountNo", doctorAccountNo);
				parames.put("fromAccountType", "doctor");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.provider.example/gateway/getJCSearchTags.action", parames);
				if (result != null && result.length() > 0) {
					Message msg = handler.obtainMessage(106);
					Bundle data = msg.getData();
					data.putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			handler.sendEmptyMessage(2);
			super.run();
		}
	}

	/**
	 * Called through the ViewInject click binding for the back arrow; finishing returns to the
	 * previous screen.
	 */
	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:
				finish();
				break;
		}
	}

	/**
	 * Runs results on the thread that created it, the main thread in onCreate, so the parsers can
	 * touch views and adapters. It holds the activity only weakly, so queued messages do not keep
	 * a closed screen alive, and drops messages once the activity is gone.
	 */
	static class MyHandler extends Handler {
		WeakReference<SpecialDrugListActivity> mActivity;

		MyHandler(SpecialDrugListActivity activity) {
			mActivity = new WeakReference<SpecialDrugListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SpecialDrugListActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Every message hides the loading dialog first, including tag and list replies; code 2
			// shows fixed text and ignores any errorMsg in the bundle.
			activity.hideLoadingDialog();
			switch (msg.what) {
				case 2:
					Toast.makeText(activity, "网络异常，请稍候重试", Toast.LENGTH_SHORT).show();
					break;
				// 处方发送
				case 11:
					activity.afterSendTesingSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 1:
					Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
					activity.finish();
					break;
				case 106:
					activity.parseDrugTagsSuccess(msg.getData().getString("resultJsonStr"));
					break;
				case 92:
					activity.parsePopDrugs(msg.getData().getString("resultJsonStr"));
					break;
			}
		}
	}

	/**
	 * Does nothing for an empty pic, leaving the layout's image; otherwise the path goes through
	 * parseAnanUrl and Glide shows the default image until loading ends, first loads a preview at
	 * 0.2 of full size, and caches both source and resized images on disk.
	 */
	private void downloadPic(final ImageView icon, final String pic) {
		if (!Util.isEmpty(pic)) {
			String uri = MyApplication.getInstance().parseAnanUrl(pic);
			Glide.with(context)
					.load(uri)
					.thumbnail(0.2f)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.drug_list_default)
					.into(icon);
		}
	}

	/**
	 * 解析药品标签
	 *
	 * @param result
	 */
	private void parseDrugTagsSuccess(String result) {
		// Expects "data" to be an array of plain name strings. A code other than "ACK", a JSON
		// error or an empty array ends in an error message through the handler; with an empty
		// array the old tags are already cleared by then.
		try {
			JSONObject json = new JSONObject(result);
			String errorCode = json.getString("errorCode");
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				handler.sendEmptyMessage(2);
				return;
			}
			comTagList.clear();// 先清空
			JSONArray array = json.getJSONArray("data");// 标签
			if (array != null && array.length() > 0) {
				// "所有" is added only when at least one tag comes back, and starts selected to
				// match the empty efficacyName of the first load.
				OptionVO vo = new OptionVO("所有", "", "", "", "");
				vo.setSelected("Y");
				comTagList.add(vo);
				for (int i = 0; i < array.length(); i++) {
					String name = array.getString(i);
					vo = new OptionVO(name, "", "", "", "");
					comTagList.add(vo);
				}
				comTagAdapter.notifyDataSetChanged();
				return;
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(2);
	}

	/**
	 * 解析药品列表
	 *
	 * @param result
	 */
	private void parsePopDrugs(String result) {
		// Replaces the products with the "drugs" array of an "ACK" reply, skipping entries for
		// which JsonUtil.genMedicine returns null. Unlike the tag parser, an empty array is
		// accepted and shows an empty list; only a bad code or a JSON error sends code 2.
		try {
			hideLoadingDialog();
			Log.e("医生用药===", result);
			JSONObject json = new JSONObject(result);
			String errorCode = json.getString("errorCode");
			if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
				handler.sendEmptyMessage(2);
				return;
			}
			JSONArray array = json.getJSONArray("drugs");
			comDrugList.clear();
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					Medicine vo = JsonUtil.genMedicine(array.getJSONObject(i));
					if (vo != null) {
						comDrugList.add(vo);
					}
				}
			}
			comAdapter.notifyDataSetChanged();
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(2);
	}

	/**
	 * Holds the same list object as comDrugList, so refilling that list in place and notifying
	 * redraws it; all rows share one layout and getItemId returns 0 for each.
	 */
	private class DrugBuyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<Medicine> mList;

		DrugBuyAdapter(Context context, List<Medicine> list) {
			this.inflater = LayoutInflater.from(context);
			this.mList = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			if (mList != null) {
				return mList.size();
			}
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
		public int getItemViewType(int arg0) {
			return 1;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a fresh row instead of reusing convertView, so nothing carries
			// over from an earlier row and each star image is set from scratch below.
			View v = inflater.inflate(R.layout.adapter_special_drug_list, null);
			TextView name = v.findViewById(R.id.name);
			TextView format = v.findViewById(R.id.format);
			TextView specTv = v.findViewById(R.id.tv_spec);
			ImageView icon = v.findViewById(R.id.iv_member_icon);
			TextView chatBT = v.findViewById(R.id.tv_startchat);
			ImageView star1 = v.findViewById(R.id.iv_star1);
			ImageView star2 = v.findViewById(R.id.iv_star2);
			ImageView star3 = v.findViewById(R.id.iv_star3);
			ImageView star4 = v.findViewById(R.id.iv_star4);
			ImageView star5 = v.findViewById(R.id.iv_star5);
			LinearLayout starsLayout = v.findViewById(R.id.ll_stars);
			try {
				Medicine vo = mList.get(position);
				name.setText(vo.getName());
				// Whole prices drop the trailing ".0": 299.0 shows as "299元", while 299.5 stays
				// "299.5元".
				String price = vo.getUnitPrice() + "";
				if (price != null && price.endsWith(".0")) {
					int i = price.indexOf(".0");
					price = price.substring(0, i);
				}
				format.setText(price + "元");
				specTv.setText(vo.getSpec());
				// The tag lets onClick find this row's product; the activity itself listens for
				// the button.
				chatBT.setTag(position);
				chatBT.setOnClickListener(SpecialDrugListActivity.this);
				downloadPic(icon, vo.getPic());

				// Ratings above 5 are clamped to 5 and split into whole and fractional parts: 3.5
				// gives sInt 3 and sYu 0.5.
				Double star = vo.getStarV2();
				if (star == null)
					star = 0.0;
				if (star > 5.0) {
					star = 5.0;
				}
				Integer sInt = star.intValue();// 取整数
				Double sYu = star - sInt * 1.0;// 计算余数
				if (star == null)
					sInt = 0;
				// All five icons are first set to full stars, then the branch for sInt hides the
				// trailing ones and turns the next one into a half star when there is a fraction.
				// So 3.5 shows three full stars and a half fourth, 3.0 shows three, 5 or more
				// shows five, 0 hides the whole row, and 0.3 shows one half star.
				if (sInt >= 0) {
					starsLayout.setVisibility(View.VISIBLE);

					star5.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					star4.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					star3.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					star2.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					star1.setImageDrawable(getResources().getDrawable(
							R.drawable.icon_comment_fullstar3x));
					if (sInt == 5) {// 星级是5图标都显示出来
						star5.setVisibility(View.VISIBLE);
						star4.setVisibility(View.VISIBLE);
						star3.setVisibility(View.VISIBLE);
						star2.setVisibility(View.VISIBLE);
						star1.setVisibility(View.VISIBLE);
					} else {
						if (sInt == 4) {
							star5.setVisibility(View.INVISIBLE);
							// 通过余数判断是否添加半星
							if (sYu <= 0) {
								star5.setVisibility(View.INVISIBLE);
							} else {
								star5.setImageDrawable(getResources().getDrawable(
										R.drawable.icon_comment_halfstar3x));
								star5.setVisibility(View.VISIBLE);
							}
							star4.setVisibility(View.VISIBLE);
							star3.setVisibility(View.VISIBLE);
							star2.setVisibility(View.VISIBLE);
							star1.setVisibility(View.VISIBLE);
						} else if (sInt == 3) {
							star5.setVisibility(View.INVISIBLE);
							if (sYu <= 0) {
								star4.setVisibility(View.INVISIBLE);
							} else {
								star4.setImageDrawable(getResources().getDrawable(
										R.drawable.icon_comment_halfstar3x));
								star4.setVisibility(View.VISIBLE);
							}
							star3.setVisibility(View.VISIBLE);
							star2.setVisibility(View.VISIBLE);
							star1.setVisibility(View.VISIBLE);
						} else if (sInt == 2) {
							star5.setVisibility(View.INVISIBLE);
							star4.setVisibility(View.INVISIBLE);
							if (sYu <= 0) {
								star3.setVisibility(View.INVISIBLE);
							} else {
								star3.setImageDrawable(getResources().getDrawable(
										R.drawable.icon_comment_halfstar3x));
								star3.setVisibility(View.VISIBLE);
							}
							star2.setVisibility(View.VISIBLE);
							star1.setVisibility(View.VISIBLE);
						} else if (sInt == 1) {
							star5.setVisibility(View.INVISIBLE);
							star4.setVisibility(View.INVISIBLE);
							star3.setVisibility(View.INVISIBLE);
							// For whole part 1 the remainder is compared with 0.5, not 0 as in the
							// other branches: 1.2 shows one star, while 1.5 or more shows one and a
							// half.
							if (sYu < 0.5) {
								star2.setVisibility(View.INVISIBLE);
								star1.setVisibility(View.VISIBLE);
							} else {
								star2.setImageDrawable(getResources().getDrawable(
										R.drawable.icon_comment_halfstar3x));
								star2.setVisibility(View.VISIBLE);
								star1.setVisibility(View.VISIBLE);
							}
						} else if (sInt == 0) {
							star5.setVisibility(View.INVISIBLE);
							star4.setVisibility(View.INVISIBLE);
							star3.setVisibility(View.INVISIBLE);
							star2.setVisibility(View.INVISIBLE);
							if (sYu <= 0) {
								starsLayout.setVisibility(View.INVISIBLE);
							} else {
								star1.setImageDrawable(getResources().getDrawable(
										R.drawable.icon_comment_halfstar3x));
								star1.setVisibility(View.VISIBLE);
							}
						}
					}
				} else {
					// A rating of -1 or below has a negative whole part and lands here; between -1
					// and 0 the sInt 0 branch hides the stars, because sYu is negative.
					starsLayout.setVisibility(View.INVISIBLE);
				}
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}

			return v;
		}
	}
}
