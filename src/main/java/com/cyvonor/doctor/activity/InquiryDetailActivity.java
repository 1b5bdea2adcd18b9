/*
 * Shows one patient inquiry sheet, fetched from the server by the medicalRecordId in the launching
 * intent. After onCreate reads the doctor's account, a worker thread posts the request and copies
 * the sheet's fields into activity fields. It then signals the weak-reference handler with 2 on
 * success or 3 on any failure. On the main thread the handler fills the views or shows an error
 * toast. For message 5, which a tap on a picture sends with that picture's path, it opens the
 * picture browser.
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
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 
 * @Description: 问诊单的详情
 */
public class InquiryDetailActivity extends BaseActivity {
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;

	@ViewInject(id = R.id.tv_patient_name)
	private TextView fullnameTV;

	@ViewInject(id = R.id.tv_patient_info)
	private TextView detailTV;

	@ViewInject(id = R.id.tv_chiefComplain)
	private TextView chiefComplainTV;

	@ViewInject(id = R.id.tv_anamnesis)
	private TextView anamnesisTV;

	@ViewInject(id = R.id.tv_medicalHistory)
	private TextView medicalHistoryTV;

	@ViewInject(id = R.id.tv_other)
	private TextView otherTV;

	@ViewInject(id = R.id.rl_pic)
	private LinearLayout picsRL;

	@ViewInject(id = R.id.tv_pics)
	private TextView picsTV;

	private String fullname;
	private String sex;
	private String age;
	private String marriage;
	private String chiefComplain;
	private String anamnesis;
	private String medicalHistory;
	private String funcStatus;
	/**
	 * Up to five picture paths, taken from pic1..pic5 in that order. Each load clears and refills
	 * the list, and the whole list is handed to the preview screen.
	 */
	private ArrayList<String> filePaths = new ArrayList<String>();
	private Context context;
	private String doctorAccountNo;
	private String medicalRecordId;
	private Intent intent;
	private SharedPreferences sharedata;
	/**
	 * Created in onCreate before the load starts, because the worker thread posts to it.
	 */
	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = InquiryDetailActivity.this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inquiry_sheet_detail);
		handler = new MyHandler(InquiryDetailActivity.this);

		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Sent as doctorAccountNo; it is empty if none is stored.
		doctorAccountNo = sharedata.getString("loginname", "");

		intent = getIntent();
		medicalRecordId = intent.getStringExtra("medicalRecordId");
		// Nothing is filled in until the handler calls initView or loadError.
		loadInquirySheet();
	}

	/**
	 * Runs on the main thread after a successful load and reads the fields the worker thread
	 * wrote.
	 */
	private void initView() {
		hideLoadingDialog();

		// Joins the non-empty parts, each with a leading space: sex 男, age 30 and no marriage give
		// " 男 30岁".
		String sb = "";
		if (!TextUtils.isEmpty(sex)) {
			sb += " " + sex;
		}
		if (!TextUtils.isEmpty(age)) {
			sb += " " + age + "岁";
		}
		if (!TextUtils.isEmpty(marriage)) {
			sb += " " + marriage;
		}

		fullnameTV.setText(fullname);
		detailTV.setText(sb);

		// Each blank text section shows 无 instead.
		if (!UtilString.isBlank(anamnesis)) {
			anamnesisTV.setText(anamnesis);
		} else {
			anamnesisTV.setText("无");
		}

		if (!UtilString.isBlank(medicalHistory)) {
			medicalHistoryTV.setText(medicalHistory);
		} else {
			medicalHistoryTV.setText("无");
		}

		// A successful load always sets funcStatus, so this fallback covers only null.
		otherTV.setText(funcStatus != null ? funcStatus : "无");

		if (!UtilString.isBlank(chiefComplain)) {
			chiefComplainTV.setText(chiefComplain);
		} else {
			chiefComplainTV.setText("无");
		}
		// Old thumbnails are cleared first so that a repeated call does not add them twice.
		picsRL.removeAllViews();
		if (filePaths != null && filePaths.size() > 0) {
			for (String filePath : filePaths) {
				ImageView picView = ScreenUtil.createImageView(context, filePath);
				// The tag holds the path so the click listener knows which picture was tapped.
				picView.setTag(filePath);
				picView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						/** 查看图片 */
						Message msg = handler.obtainMessage(5);
						// The path travels in the message's data bundle, and the handler opens the
						// preview for what 5.
						Bundle bundle = msg.getData();
						bundle.putString("picPath", v.getTag().toString());
						handler.sendMessage(msg);
					}
				});
				picsRL.addView(picView);
			}
			// With pictures, the picture row is shown and the placeholder text hidden; without
			// pictures, the reverse.
			picsRL.setVisibility(View.VISIBLE);
			picsTV.setVisibility(View.GONE);
		} else {
			picsRL.setVisibility(View.GONE);
			picsTV.setVisibility(View.VISIBLE);
		}
	}

	private void loadError() {
		hideLoadingDialog();

		Toast.makeText(context, "获取数据失败", Toast.LENGTH_SHORT).show();
	}

	/** 图片集浏览操作 */
	private void gotoViewPic(String picUrl) {
		// Passes the whole list and the tapped path so the preview can start at that picture.
		Intent intent = new Intent(context, PictureMultiPreviewActivity.class);
		intent.putStringArrayListExtra("imgUrls", filePaths);
		intent.putExtra("currentUrl", picUrl);
		context.startActivity(intent);
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}
	}

	private void loadInquirySheet() {
		// Without a record id, no request is made and the screen stays unfilled after the toast.
		if (Util.isEmpty(medicalRecordId)) {
			Toast.makeText(context, "问诊单不存在", Toast.LENGTH_SHORT).show();
			return;
		}

		loadInquirySheetThread thread = new loadInquirySheetThread();
		thread.start();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	private class loadInquirySheetThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("medicalRecordId", medicalRecordId);
				String result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://gateway.doctor-service.example/gateway/getPatientInquirySheet.action", map);
				if (result != null) {
					Log.e("收到明细列表", result);
					JSONObject obj = new JSONObject(result);
					// getString throws when errorCode is missing, so that case lands in the catch
					// and ends in message 3.
					String resultFlag = obj.getString("errorCode");
					if (resultFlag != null && resultFlag.equals("ACK")) {

						JSONObject inquirySheet = obj.getJSONObject("inquirySheet");
						// Each of these keys must be present. A missing key throws and the load
						// counts as failed, even if earlier fields were already written.
						fullname = inquirySheet.getString("fullName");
						sex = inquirySheet.getString("sex");
						age = inquirySheet.getString("age");
						marriage = inquirySheet.getString("marriage");

						chiefComplain = inquirySheet.getString("chiefComplain");
						anamnesis = inquirySheet.getString("anamnesis");
						medicalHistory = inquirySheet.getString("medicalHistory");

						// Cleared before refilling so a reload does not append the same paths
						// twice.
						filePaths.clear();
						if (!UtilString.isBlank(inquirySheet.getString("pic1"))) {
							filePaths.add(inquirySheet.getString("pic1"));
						}
						if (!UtilString.isBlank(inquirySheet.getString("pic2"))) {
							filePaths.add(inquirySheet.getString("pic2"));
						}
						if (!UtilString.isBlank(inquirySheet.getString("pic3"))) {
							filePaths.add(inquirySheet.getString("pic3"));
						}
						if (!UtilString.isBlank(inquirySheet.getString("pic4"))) {
							filePaths.add(inquirySheet.getString("pic4"));
						}
						if (!UtilString.isBlank(inquirySheet.getString("pic5"))) {
							filePaths.add(inquirySheet.getString("pic5"));
						}

						// Builds three parts joined by 、 for liver, renal and pregnancy. A value
						// of 1 means abnormal or preparing for pregnancy, any other value the
						// opposite, and a missing key gives 无. For example, liverFunction 0,
						// renalFunction 1 and no inPregnancy give 肝功能正常、肾功能异常、无.
						funcStatus = "";
						if (inquirySheet.has("liverFunction")) {
							if (inquirySheet.getInt("liverFunction") == 1) {
								funcStatus = "肝功能异常";
							} else {
								funcStatus = "肝功能正常";
							}
						} else {
							funcStatus = "无";
						}

						if (inquirySheet.has("renalFunction")) {
							if (inquirySheet.getInt("renalFunction") == 1) {
								funcStatus += "、肾功能异常";
							} else {
								funcStatus += "、肾功能正常";
							}
						} else {
							funcStatus += "、无";
						}
						if (inquirySheet.has("inPregnancy")) {
							if (inquirySheet.getInt("inPregnancy") == 1) {
								funcStatus += "、备孕中";
							} else {
								funcStatus += "、无备孕";
							}
						} else {
							funcStatus += "、无";
						}
						// The main thread handles this message, so initView reads the fields
						// written above. Returning here means the failure message below is reached
						// only on exceptions, a null reply or a non-ACK code.
						handler.sendEmptyMessage(2);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(3);
			super.run();
		}
	}

	/**
	 * 创建弱引用handler,防止内存泄漏
	 */
	static class MyHandler extends Handler {
		/**
		 * Holds the activity weakly so that pending messages do not keep a finished activity
		 * alive.
		 */
		WeakReference<InquiryDetailActivity> mActivity;

		MyHandler(InquiryDetailActivity activity) {
			mActivity = new WeakReference<InquiryDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final InquiryDetailActivity theActivity = mActivity.get();
			// Messages that arrive after the activity is collected are dropped.
			if (theActivity == null) {
				return;
			}

			switch (msg.what) {
			case 2:
				theActivity.initView();
				break;
			case 3:
				theActivity.loadError();
				break;
			case 5: {
				theActivity.gotoViewPic(msg.getData().getString("picPath"));
				break;
			}
			default:
				break;
			}
		}
	}
}
