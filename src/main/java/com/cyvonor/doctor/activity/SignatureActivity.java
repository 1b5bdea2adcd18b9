/*
 * Lets a doctor draw, save and upload a prescription signature, and shows the stored one. onCreate
 * reads the cached doctor JSON from the "data" preferences. It then either shows the saved image
 * with an edit button, or shows the empty pad with save and clear buttons. Saving writes the pad's
 * bitmap to a file, and worker threads then run three steps in order: upload the file, record the
 * returned path with the server, and refetch the doctor profile into the cache. The threads report
 * back only through MyHandler message codes, so dialog, toast and button changes run on the
 * handler's thread. The field doctorSignPic is shared: it is loaded from the cache, overwritten by
 * the upload thread, then sent to the server and returned to the caller.
 */
package com.cyvonor.doctor.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.Result;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.SignaturePad;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SignatureActivity extends BaseActivity implements OnClickListener {

	private ImageView backIV;
	private SignaturePad mSignaturePad;
	private Button mClearButton;
	private Button mSaveButton;
	private Button mEditButton;

	private Context context;
	private ImageDownLoader mImageDownLoader;

	private String doctorSignPic;

	private SharedPreferences sharedata;

	private String doctorAccountNo;
	private String fromPage;

	private ImageView signIV;
	private RelativeLayout signRL;

	/**
	 * Created in onCreate on the UI thread, so messages sent from the worker threads are handled
	 * there.
	 */
	private MyHandler handler;

	/**
	 * Holds the activity weakly, so a message that arrives after the activity is gone is dropped
	 * instead of touching it.
	 */
	static class MyHandler extends Handler {
		WeakReference<SignatureActivity> mActivity;

		MyHandler(SignatureActivity activity) {
			mActivity = new WeakReference<SignatureActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SignatureActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// Codes: 1 means the sign path was saved, so the profile is refetched; 3 is any save
			// or upload failure, with its text under errorMsg; 4 means the profile refetch failed,
			// and it closes the dialog without a message; 5 means the whole flow finished.
			switch (msg.what) {
			case 1:
				activity.loadDoctorInfo();
				break;
			case 3:
				// 处方签名保存或上传失败
				activity.hideLoadingDialog();
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 4:
				// 更新个人信息失败
				activity.hideLoadingDialog();
				break;
			case 5:
				// 更新个人信息成功
				activity.hideLoadingDialog();
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				// The signature is stored now, so only the edit button stays; for the prescription
				// caller the activity also finishes and returns the new path.
				activity.resetBtn();
				activity.returnToFromPage();
				break;
			default:
				break;
			}
		}
	}

	/***********************************************************************
	 * fromPage=prescription 时 setResult，返回处方页面
	 * 
	 * 其他 fromPage 默认，不处理
	 * 
	 ***********************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_signature);

		handler = new MyHandler(this);
		mImageDownLoader = new ImageDownLoader(this);

		initView();

		sharedata = getSharedPreferences("data", MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		// A null extra becomes empty so that returnToFromPage can call equals on it without a null
		// check.
		fromPage = getIntent().getStringExtra("fromActivity");
		if (fromPage == null) {
			fromPage = "";
		}

		String doctorInfo = sharedata.getString("doctor" + doctorAccountNo, "");
		// A missing cache or unparsable JSON leaves doctorSignPic null, which takes the
		// draw-a-new-signature branch below.
		if (!doctorInfo.equals("")) {
			Gson gson = new Gson();
			try {
				Doctor user = gson.fromJson(doctorInfo, Doctor.class);
				doctorSignPic = user.getDoctorSignPic();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}

		if (TextUtils.isEmpty(doctorSignPic)) {
			mSaveButton.setVisibility(View.VISIBLE);
			mClearButton.setVisibility(View.VISIBLE);
			mEditButton.setVisibility(View.GONE);
		} else {
			mSaveButton.setVisibility(View.GONE);
			mClearButton.setVisibility(View.GONE);
			mEditButton.setVisibility(View.VISIBLE);
			signRL.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the pad's layout space while the stored image is
			// shown.
			mSignaturePad.setVisibility(View.INVISIBLE);
			showSignPic();
		}

		// && binds tighter than ||, so the check passes on API 33 and up, or when both read and
		// write storage permissions are granted; otherwise the base class's permission prompt is
		// shown with this screen's purpose.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU //Android 13级更高版本，不需要存储权限
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission has already been granted
		} else {
			showStoragePermissionByBand("设置处方签名");
		}
	}

	private void initView() {
		backIV = findViewById(R.id.toback);
		mSignaturePad = findViewById(R.id.signature_pad);
		// Save and clear are enabled once the pad reports a stroke and disabled again when it
		// reports a clear.
		mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
			@Override
			public void onSigned() {
				mSaveButton.setEnabled(true);
				mClearButton.setEnabled(true);
			}

			@Override
			public void onClear() {
				mSaveButton.setEnabled(false);
				mClearButton.setEnabled(false);
			}
		});

		mClearButton = findViewById(R.id.clear_button);
		mSaveButton = findViewById(R.id.save_button);
		mEditButton = findViewById(R.id.btn_edit_sign);
		signIV = findViewById(R.id.iv_doctorsign);
		signRL = findViewById(R.id.rl_doctorsign);

		backIV.setOnClickListener(this);

		// Switches back to drawing mode: empties the pad and swaps the stored image out for it.
		mEditButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSignaturePad.clear();
				mSaveButton.setVisibility(View.VISIBLE);
				mClearButton.setVisibility(View.VISIBLE);
				mEditButton.setVisibility(View.GONE);
				signRL.setVisibility(View.GONE);
				mSignaturePad.setVisibility(View.VISIBLE);
			}
		});

		mClearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mSignaturePad.clear();
			}
		});

		mSaveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Bitmap finalbmp = mSignaturePad.getSignatureBitmap();

					// The signature always goes to the same path, and the earlier file is deleted
					// first, so only one local copy exists.
					String fileFolderPath = MyApplication.getInstance().getFileFolder() + File.separator + "/.anan" + File.separator;
					File fileFolder = new File(fileFolderPath);
					if (!fileFolder.exists())
						fileFolder.mkdirs();
					File file1 = new File(fileFolder, "signature" + ".jpg");
					file1.delete();
					file1 = new File(fileFolder, "signature" + ".jpg");

					boolean result = saveBitmapToJPG(finalbmp, file1);
					// 签名文件过小时提示重签
					File file = new File(file1.getAbsolutePath());
					// GetFileSize rounds down to whole kilobytes, so a 3071-byte file gives 2 and
					// is rejected, while 3072 bytes gives 3 and passes. This check runs before
					// result is tested, so a tiny file is refused even when compress reported
					// success.
					if (file.exists() && GetFileSize(file) < 3) {
						Message msg = handler.obtainMessage(3);
						msg.getData().putString("errorMsg", "处方签名不符合规范，请重签");
						handler.sendMessage(msg);
						return;
					}
					if (result) {
						uploadPic(file1.getAbsolutePath());
					} else {
						Message msg = handler.obtainMessage(3);
						msg.getData().putString("errorMsg", "处方签名更新失败");
						handler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(3);
					msg.getData().putString("errorMsg", "处方签名更新失败");
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * Returns whole kilobytes, or 0 when the path is missing or is not a plain file.
	 */
	private long GetFileSize(File file) {
		long size = 0;
		if (file.exists() && file.isFile()) {
			size = file.length() / 1024;// 文件大小，太小可能是意外,提示重签
		}
		return size;
	}

	/**
	 * Picks the byte count the running API level offers: allocation size from KitKat, byte count
	 * from HONEYCOMB_MR1, otherwise row bytes times height.
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return bitmap.getAllocationByteCount();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount();
		}
		// Pre HC-MR1
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	private void resetBtn() {
		mSaveButton.setVisibility(View.GONE);
		mClearButton.setVisibility(View.GONE);
		mEditButton.setVisibility(View.VISIBLE);
	}

	private void returnToFromPage() {
		// Only the prescription caller gets a result; any other caller leaves the activity open.
		if (fromPage.equals("prescription")) {
			Intent data = new Intent();
			data.putExtra("doctorSignPic", doctorSignPic);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void loadDoctorInfo() {
		new loadDoctorInfoThread().start();
	}

	private void uploadPic(final String picPath) {
		// The dialog opened here is closed by the handler on code 3, 4 or 5, and every path of the
		// upload chain ends in one of these codes.
		showLoadingDialog();

		new Thread() {
			public void run() {
				try {
					String result = FileUploadUtil.uploadForumPicFile("https://upload.clinic.example/uploadServlet?picType=doctorSign", picPath, "signature" + ".jpg");
					if (!TextUtils.isEmpty(result)) {
						JSONObject jObject = new JSONObject(result);
						String errorCode = jObject.getString("errorCode");
						// A JSON reply whose errorCode is ACK puts the server path in
						// doctorSignPic and hands on to updateDoctorSignThread. Any other reply,
						// an empty body, or an exception such as a missing key falls through to
						// the code 3 message.
						if (errorCode != null && errorCode.equals("ACK")) {
							doctorSignPic = jObject.getString("result");
							if (doctorSignPic != null) {
								new updateDoctorSignThread().start();
								return;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "处方签名上传失败");
				handler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * mkdirs also returns false when the folder already exists, so this log line does not always
	 * mean the folder is missing.
	 */
	public File getAlbumStorageDir(String albumName) {
		// Get the directory for the user's public pictures directory.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);

		if (!file.mkdirs()) {
			Log.e("SignaturePad", "Directory not created");
		}
		return file;
	}

	/**
	 * Returns what Bitmap.compress reports; an exception while opening or writing the file is
	 * printed and yields false rather than being thrown.
	 */
	public boolean saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
		boolean result = false;
		try {
			FileOutputStream stream = new FileOutputStream(photo);
			result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.flush();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public void onClick(View view) {
		// Only the back arrow is registered with this listener, so any click here closes the
		// screen.
		this.finish();
	}

	/**
	 * 获取医生个人信息
	 * 
	 */
	private class loadDoctorInfoThread extends Thread {
		@Override
		public void run() {
			super.run();

			try {
				Map<String, String> sendMap = new HashMap<String, String>();
				sendMap.put("fromAccountNo", doctorAccountNo);
				String method = "https://m.clinic.example/gateway/getDoctorInfoV3.action";
				// Runs after the sign path is updated, so that the cached profile is refetched
				// from the server.
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(method, sendMap);
				if (!TextUtils.isEmpty(result)) {
					String todayTime = UtilDate.formatDateToString(new Date(), UtilDate.DATE_EN);
					Gson gson = new Gson();
					Doctor doctor = gson.fromJson(result, Doctor.class);
					// Stores the raw reply, today's date under doctorupdatedate, and the bound
					// flag; commit writes synchronously, here off the UI thread.
					sharedata.edit().putString("doctor" + doctorAccountNo, result).putString("doctorupdatedate" + doctorAccountNo, todayTime).putInt("isWenxinBinded", doctor.getWenxinBinded()).commit();

					Message msg = handler.obtainMessage(5);
					msg.getData().putString("errorMsg", "处方签名更新成功");
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// An empty reply or any exception, including a parse failure, ends in code 4.
			handler.sendEmptyMessage(4);
		}
	}

	/***************************************************************
	 * 通过doctorAccountNo,doctorSignPic更新数据
	 * 
	 ***************************************************************/
	private class updateDoctorSignThread extends Thread {
		@Override
		public void run() {
			super.run();
			String error = "";
			try {
				Map<String, String> sendMap = new HashMap<String, String>();
				sendMap.put("doctorAccountNo", doctorAccountNo);
				sendMap.put("doctorSignPic", doctorSignPic);

				String url = "https://m.clinic.example/gateway/updateDoctorSignPic.action";
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, sendMap);
				if (!TextUtils.isEmpty(result)) {
					Gson gson = new Gson();
					Result myResult = gson.fromJson(result, Result.class);
					// Success moves on to code 1, which the handler turns into loadDoctorInfo.
					if (myResult != null && myResult.getErrorCode() != null && "ACK".equals(myResult.getErrorCode())) {
						handler.sendEmptyMessage(1);
						return;
					}
					error = myResult.getMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = "网络异常，请稍后重试";
			}
			// A message from the server is used first; an exception gives the network text, and
			// any other failure gives a generic one.
			if (TextUtils.isEmpty(error)) {
				error = "更新处方签名失败";
			}

			Message msg = handler.obtainMessage(3);
			msg.getData().putString("errorMsg", error);
			handler.sendMessage(msg);
		}
	}

	private void showSignPic() {
		// The stored value is turned into a loadable address by the application's parseAnanUrl;
		// Glide then caches both the source and the resized image on disk.
		String ImageUrl = MyApplication.getInstance().parseAnanUrl(doctorSignPic);
		Glide.with(context).load(ImageUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(signIV);
	}

}
