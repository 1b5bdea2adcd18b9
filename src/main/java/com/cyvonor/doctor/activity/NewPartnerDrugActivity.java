/*
 * Collects a drug's name, spec, supplier and an optional photo, then submits them to the gateway.
 * A camera screen returns a photo path; the photo is previewed at once and uploaded on a worker
 * thread, and the server's picture path is kept in pic. Submitting needs a drug name and a
 * confirmation tap, then a worker thread posts the form. Each worker thread reports through
 * MyHandler: code 1 finishes with RESULT_OK, code 2 toasts an error, and code 3 applies the upload
 * result.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPartnerDrugActivity extends BaseActivity {
	/**
	 * Holds the activity only weakly, so pending messages do not keep a closed screen alive;
	 * messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<NewPartnerDrugActivity> mActivity;

		MyHandler(NewPartnerDrugActivity activity) {
			mActivity = new WeakReference<NewPartnerDrugActivity>(activity);
		}

		public void handleMessage(android.os.Message msg) {
			NewPartnerDrugActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Runs before every code, so the loading dialog closes whatever the result.
			activity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				activity.afterSavePatientSuccess();
				break;
			case 2:
				// Code 2 needs a String in msg.obj.
				Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				activity.uploadPictureSuccess(msg);
				break;
			}
		}
	}

	private MyHandler handler;
	private String doctorAccountNo;
	private Context context;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.name_et)
	private EditText nameET;
	@ViewInject(id = R.id.spec_et)
	private EditText specET;
	@ViewInject(id = R.id.supplier_et)
	private EditText supplierET;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView saveTV;
	@ViewInject(id = R.id.subbranch_hint)
	private TextView drugNameTV;
	private String name;
	private String spec;
	private String supplier;
	private String memo;
	/**
	 * Server path of the uploaded picture: null before any upload or after a failed one, "" after
	 * deletion; both are sent as "".
	 */
	private String pic;
	private String sellerName;
	private String sellerMobile;
	private String price;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	@ViewInject(id = R.id.iv_demo)
	private ImageView demoIV;
	@ViewInject(click = "click", id = R.id.rl_upload)
	private RelativeLayout uploadRL;
	@ViewInject(click = "click", id = R.id.iv_del)
	private ImageView delIV;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_partner_drug);
		handler = new MyHandler(this);
		this.context = this;
		loadingDialog = new DialogLoading(this);
		SharedPreferences data = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = data.getString("loginname", "");
		SpannableString sp = new SpannableString("药品名称 *");
		// Colours only character 5 of "药品名称 *", the asterisk, since four characters and a space
		// come before it.
		sp.setSpan(new ForegroundColorSpan(Color.parseColor("#ED6A10")), 5, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		drugNameTV.setText(sp);
	}

	/**
	 * Receives every code 3; failure messages carry no "picPath", so pic is null and the preview
	 * is replaced by the upload row again.
	 */
	private void uploadPictureSuccess(Message msg) {
		pic = msg.getData().getString("picPath");
		if (pic == null) {
			uploadRL.setVisibility(View.VISIBLE);
			demoIV.setVisibility(View.GONE);
			delIV.setVisibility(View.GONE);
			Toast.makeText(context, "图片上传失败，请重新上传。", Toast.LENGTH_SHORT).show();
		}
	}

	private void afterSavePatientSuccess() {
		Toast.makeText(context, "提交成功，我们会尽快为您处理。", Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			// Back also reports RESULT_OK to the caller.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.save_tv:
			submit();
			break;
		case R.id.rl_upload:
			// From Android 6 on, camera, write-storage and read-storage permissions must all be
			// granted; if any is missing, showCameraPermissionByBand is called and no camera
			// screen opens.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (!(ActivityCompat.checkSelfPermission(context,
						Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ActivityCompat
						.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
						&& ActivityCompat.checkSelfPermission(context,
								Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
					showCameraPermissionByBand("上传图片");
					return;
				}
			}
			Intent intent = new Intent();
			intent.setClass(context, CameraActivity.class);
			intent.putExtra("isFirst", false);
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(intent, 1);
			break;
		case R.id.iv_del:
			uploadRL.setVisibility(View.VISIBLE);
			demoIV.setVisibility(View.GONE);
			delIV.setVisibility(View.GONE);
			// Clearing pic means a later submit sends no picture.
			pic = "";
			break;

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only camera results with a non-empty path are used; the preview shows before the upload
		// finishes and is reverted by uploadPictureSuccess if the upload fails.
		if (resultCode == RESULT_OK && requestCode == 1) {
			String picPath = data.getStringExtra("path");
			if (picPath != null && !picPath.equals("")) {
				uploadRL.setVisibility(View.GONE);
				demoIV.setVisibility(View.VISIBLE);
				delIV.setVisibility(View.VISIBLE);
				Bitmap bitmap = BitmapFactory.decodeFile(picPath);
				demoIV.setImageBitmap(bitmap);
				// 上传图片
				uploadFile(picPath);
			}
		}
	}

	private void submit() {
		name = nameET.getText().toString().trim();
		// Only the name is required; spec and supplier may be empty strings.
		if (UtilString.isBlank(name)) {
			Toast.makeText(this, "请输入药品名称", Toast.LENGTH_SHORT).show();
			return;
		}
		spec = specET.getText().toString().trim();
		supplier = supplierET.getText().toString().trim();
		// The request starts only on confirm, which also shows the loading dialog that the handler
		// later hides.
		existDialog = new DialogSelect(context, "确定提交吗？", "", "确定", "取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					existDialog.dismiss();
					break;
				case R.id.rl_confirm:
					existDialog.dismiss();
					loadingDialog.show();
					new AddDoctorZLDrugThread().start();
					break;

				default:
					break;
				}
			}
		});
		existDialog.show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down, the focused view's keyboard is hidden when isShouldHideKeyboard
		// approves; the event is still passed on.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v != null && isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		// Closes any dialog still showing before the window goes away.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	public void uploadFile(final String picPath) {
		showLoadingDialog("上传中...");
		final String url = "https://upload.service.example/uploadServlet?picType=partnerDrug";
		// Keeps the part after the last "/": for example, "/sdcard/a/b.jpg" gives "b.jpg", and a
		// path with no slash stays whole because -1 + 1 is 0.
		final String fileName = picPath.substring(picPath.lastIndexOf("/") + 1);
		Log.e("上传文件名", fileName);

		new Thread(new Runnable() { // 开启线程上传文件
					@Override
					public void run() {

						try {
							// Each outcome handled here sends one code 3, and only a success with
							// a "result" carries "picPath".
							boolean isSend = false;
							String str = FileUploadUtil.uploadForumPicFile(url, picPath, fileName);
							if (str != null && !str.equals("")) {
								Log.e("上传图片返回值", str);
								JSONObject obj = new JSONObject(str);
								if (obj.getString("errorCode") != null && obj.getString("errorCode").equals("ACK")) {
									String picPath = obj.getString("result");
									if (picPath != null) {
										Message message = handler.obtainMessage(3);
										message.getData().putString("picPath", picPath);
										handler.sendMessage(message);
										isSend = true;
										return;
									}
								}
							} else {
								Log.e("上传图片返回值", "为空");
							}
							if (!isSend) {
								handler.obtainMessage(3).sendToTarget();
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.obtainMessage(3).sendToTarget();
						}
					}
				}).start(); // 开启线程
	}

	private class AddDoctorZLDrugThread extends Thread {
		public void run() {
			// A null reply, or a non-ACK reply without "message", leaves this empty, and the empty
			// text is still sent to the toast.
			String errorMsg = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", doctorAccountNo);
				params.put("drugName", name != null ? name : "");
				params.put("spec", spec != null ? spec : "");
				params.put("manufacturerName", supplier != null ? supplier : "");
				params.put("sellerName", sellerName != null ? sellerName : "");
				params.put("sellerMobile", sellerMobile != null ? sellerMobile : "");
				params.put("pic", pic != null ? pic : "");
				String url = "https://m.service.example/gateway/addDoctorPartnerDrug.action";
				WebRequestUtils webU = WebRequestUtils.getInstance(getApplicationContext());
				String str = webU.synPost(url, params);
				if (str != null) {
					Log.e("收到添加患者返回值", str);
					JSONObject obj = new JSONObject(str);
					if (obj.has("errorCode")) {
						// "ACK" sends code 1, which toasts, sets RESULT_OK and finishes.
						if (obj.getString("errorCode") != null && obj.getString("errorCode").equals("ACK")) {
							handler.sendEmptyMessage(1);
							return;
						} else if (obj.has("message")) {
							errorMsg = obj.getString("message");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including an unparseable reply, replaces the text with the
				// network-error message.
				errorMsg = "网络异常，请稍后重试。";
			}
			// The error text rides in obj, which handler case 2 casts to String.
			Message message = handler.obtainMessage(2);
			message.obj = errorMsg;
			message.sendToTarget();
			super.run();
		}
	}
}
