/*
 * Lets a doctor apply to change certification details. For authentication type 3 the doctor picks
 * a professional title and a teaching title through BottomSelectDialogActivity; for type 4 the
 * doctor types a hospital name. In both cases the doctor attaches up to three proof pictures, kept
 * in uploadPicPaths and shown by UploadPicGridAdapter, with an "add" cell while fewer than three
 * are present. On save, gotoSubmit checks the inputs and uploads each picture on its own thread;
 * each reply returns as message 3 to MyHandler, which fills urls by slot and, once resultNumber
 * reaches upLoadThreadCount, starts UploadPrescriptionThread. That thread reports success as
 * message 1 and failure as message 5.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.UploadPicGridAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited members not declared here (loadingDialog, hideKeyboard,
 * isShouldHideKeyboard, showCameraPermissionByBand), so it must stay a BaseActivity subclass.
 */
public class DoctorInfoApplicationActivity extends BaseActivity {

	private Context context;

	private UploadPicGridAdapter uploadAdapter;
	private SharedPreferences sharedata;
	private FinalDb finalDb;
	private int screenWidth;
	private String mAccountNo;
	/**
	 * Recounted in click and gotoSubmit from the real entries of uploadPicPaths, and compared with
	 * resultNumber to detect the last upload reply.
	 */
	private int upLoadThreadCount; // 需要上传的图片的数量
	/**
	 * Reset to zero at the start of each upload round, then raised once per message 3, whether or
	 * not that reply carried a URL.
	 */
	private int resultNumber; // 图片上传完毕后,计数
	private DialogLoading dialog_load;

	private GridView uploadPicGV;

	private DialogSelect existDialog;

	private DialogSelect uploadedDialog;

	private DialogMsgOpt forceDialog;

	@ViewInject(id = R.id.tv_professional)
	private TextView professionalTV;
	@ViewInject(id = R.id.ll_professional, click = "click")
	private LinearLayout professionalLL;

	@ViewInject(id = R.id.tv_professor)
	private TextView professorTV;
	@ViewInject(id = R.id.ll_professor, click = "click")
	private LinearLayout professorLL;

	@ViewInject(id = R.id.et_hospital)
	private EditText hospitalET;
	@ViewInject(id = R.id.ll_hospital, click = "click")
	private LinearLayout hospitalLL;

	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView saveTV;
	// 返回
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView backIV;
	@ViewInject(id = R.id.tv_related_lab)
	private TextView relatedLabTV;

	/**
	 * Entries are local paths, full remote URLs, the "add" placeholder, or empty strings after
	 * resetUploadPicPaths; the index of an entry is the slot number used for urls.
	 */
	private List<String> uploadPicPaths;
	/**
	 * Server-relative picture addresses for slots 0 to 2, written by uploadPictureSuccess and sent
	 * as pic1 to pic3.
	 */
	private String[] urls;
	private int authentication; // 认证类型
	private String professional; // 职称
	private String professor; // 教职
	private String hospitalName; // 医院名称
	/**
	 * Carries upload and submit results from worker threads back to the main thread.
	 */
	private MyHandler handler;
	private String pic1, pic2, pic3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_doctor_info_application);
		// Created before the adapter, which is constructed with this handler.
		handler = new MyHandler(this);
		finalDb = FinalDb.create(MyApplication.getInstance(),
				"ananjiayouhaoyi.db", true, 4,
				new FinalDbUpdateListener());

		upLoadThreadCount = 0;
		resultNumber = 0;
		// Three empty slots, one per allowed picture, so unused slots are sent as blanks.
		urls = new String[] { "", "", "" };

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Login name of the doctor, or "" if none is stored; sent as fromAccountNo.
		mAccountNo = sharedata.getString("loginname", "");
		// Defaults to 0 when the caller passes no extra; then neither branch below runs and the
		// layout's own visibility stays.
		authentication = getIntent().getIntExtra("authentication", 0);
		if (authentication == 3) {
			// 选择职称、教职
			professionalLL.setVisibility(View.VISIBLE);
			professorLL.setVisibility(View.VISIBLE);
			hospitalLL.setVisibility(View.GONE);
			initInquiryFeeText("相关证明" + "（职称证，胸牌等）", "（职称证，胸牌等）");
		} else if (authentication == 4) {
			// 填写医院名称
			professionalLL.setVisibility(View.GONE);
			professorLL.setVisibility(View.GONE);
			hospitalLL.setVisibility(View.VISIBLE);
			initInquiryFeeText("相关证明" + "（医院胸牌等）", "（医院胸牌等）");
		}
		dialog_load = new DialogLoading(this);

		uploadPicPaths = new ArrayList<String>();
		// The list was just created empty, so the grid always starts with a single "add" cell.
		if (uploadPicPaths.size() < 3)
			uploadPicPaths.add("add");
		uploadPicGV = this.findViewById(R.id.gv_upload_pic);
		uploadAdapter = new UploadPicGridAdapter(context, handler,
				uploadPicPaths, screenWidth, 0, 3);
		uploadPicGV.setAdapter(uploadAdapter);

		uploadPicGV
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
					}
				});
	}

	/**
	 * 改变部分字体颜色
	 * 
	 */
	private void initInquiryFeeText(String allText, String keyword) {
		SpannableString msp = new SpannableString(allText);
		// The span covers only the keyword. Example: allText "相关证明（职称证，胸牌等）" puts the 9-character
		// keyword at index 4, so the colour runs from 4 to 13. If the keyword is missing, the text
		// is shown uncoloured.
		int k = allText.indexOf(keyword);
		if (k >= 0) {
			int j = k + keyword.length();
			msp.setSpan(new ForegroundColorSpan(Color.parseColor("#ED6A10")),
					k, j, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		relatedLabTV.setText(msp);
	}

	/**
	 * 显示职称
	 */
	private void showProfessionalSelect() {
		Intent intent = new Intent();
		ArrayList<String> list = new ArrayList<String>();
		list.add("主任医师");
		list.add("副主任医师");
		list.add("主治医师");
		list.add("医师");
		intent.putStringArrayListExtra("list", list);
		intent.setClass(context, BottomSelectDialogActivity.class);
		// Request code 3 routes the answer to onActivityResult, which stores it as professional.
		startActivityForResult(intent, 3);
	}

	/**
	 * 显示教职
	 */
	private void showProfessorSelect() {
		Intent intent = new Intent();
		ArrayList<String> list = new ArrayList<String>();
		list.add("教授");
		list.add("副教授");
		intent.putStringArrayListExtra("list", list);
		intent.setClass(context, BottomSelectDialogActivity.class);
		// Request code 4 routes the answer to onActivityResult, which stores it as professor.
		startActivityForResult(intent, 4);
	}

	/**
	 * 退出处理
	 */
	@Override
	protected void onDestroy() {
		// Dismisses dialogs that may still be showing so they are not left on a window that is
		// being destroyed.
		if (loadingDialog != null)
			loadingDialog.dismiss();
		if (forceDialog != null)
			forceDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * 初始化上传图片列表
	 * 
	 * @param pic_path
	 */
	private void initPicList(String pic_path) {
		// Blank paths are ignored. A relative server path gets the image host prefix, so
		// uploadFile later treats it as a remote picture and skips re-uploading it.
		if (UtilString.isBlank(pic_path))
			return;
		if (pic_path.indexOf("http") < 0)
			pic_path = "https://image.app-host.example" + pic_path;

		uploadPicPaths.add(pic_path);
	}

	private void initUploadAdapter() {
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * 按完相册按钮后
	 */
	private void afterPickPhotos(List<String> paths) {
		// Each picked path is appended through resetPath, which rebuilds the list and the "add"
		// cell every time.
		if (paths != null && paths.size() >= 0) {
			// 多选
			for (String path : paths) {
				resetPath(path);
			}
		}
	}

	private void showPic(String currentPath) {
		Intent intent = new Intent(context,
				PicturePreviewActivity.class);
		intent.putExtra("fileName", currentPath);
		intent.putExtra("localImg", "Y");
		context.startActivity(intent);
	}

	private void gotoFinishPage() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * 删除图片
	 * 
	 * @param msg
	 */
	private void deletePicProcess(Message msg) {
		// Does nothing without a delPic string; otherwise delPic drops every entry equal to that
		// path.
		String pic_path = msg.getData().getString("delPic");
		if (pic_path != null && !pic_path.equals(""))
			delPic(pic_path);
	}

	/**
	 * 上传图片成功后，判断是不是所有的图片已经上传成功，成功后，开始提交申请。
	 * 
	 * @param msg
	 */
	private void uploadPictureSuccess(Message msg) {
		// Counting every reply, including those without obj, lets the submit start after the last
		// reply even if some uploads failed. Example: two pictures give upLoadThreadCount 2; the
		// first reply makes resultNumber 1, and the second makes it 2, which starts the submit.
		resultNumber = resultNumber + 1;
		String urlStr = (String) msg.obj;

		// 设置图片地址
		urls[msg.arg1] = urlStr;
		if (!UtilString.isBlank(urlStr)) {
			if (msg.arg1 == 0)
				pic1 = urlStr;
			else if (msg.arg1 == 1)
				pic2 = urlStr;
			else if (msg.arg1 == 2)
				pic3 = urlStr;
		}
		if (resultNumber >= upLoadThreadCount)
			updateMedicalRecord();
	}

	/**
	 * 提交申请
	 */
	private void updateMedicalRecord() {
		// Keeps the blocking post off the main thread; the outcome returns as message 1 or 5.
		new UploadPrescriptionThread().start();
	}

	/**
	 * 提交失败
	 * 
	 * @param result
	 */
	private void submitPicturePreFailure(String result) {
		if (dialog_load != null)
			dialog_load.dismiss();
		// Save was disabled when the upload began; enabling it again here lets the user retry.
		saveTV.setEnabled(true);
		Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
	}

	// 显示提交成功提示
	private void showUploadedDialog(String content) {
		if (dialog_load != null)
			dialog_load.dismiss();
		// content is the server's errorMsg from the success reply. Both buttons dismiss the
		// dialog; only confirm also closes the screen with RESULT_OK.
		uploadedDialog = new DialogSelect(context, content, "", null, null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:
							uploadedDialog.dismiss();
							break;
						case R.id.rl_confirm:
							uploadedDialog.dismiss();
							gotoFinishPage();
							break;
						}
					}
				});
		uploadedDialog.show();
	}

	private void refreshView() {
		saveTV.setEnabled(true);
		resetUploadPicPaths();
	}

	private void resetUploadPicPaths() {
		// Leaves one "add" cell followed by two empty strings. The counters skip empty entries,
		// and resetPath and delPic drop them on the next rebuild.
		uploadPicPaths.clear();
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * uri转绝对路径
	 * 
	 * @param context
	 * @param uri
	 * @return
	 */
	protected static String getAbsoluteImagePath(Context context, Uri uri) {
		// Reads the DATA column of the first row, so the query must return a cursor with at least
		// one row.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, proj, null,
				null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private String getIdentify() {
		String name = "android.resource://"
				+ getResources().getResourcePackageName(
						R.drawable.prescription_demo)
				+ "/"
				+ getResources().getResourceTypeName(
						R.drawable.prescription_demo) + "/"
				+ getResources().getResourceEntryName(
						R.drawable.prescription_demo);
		return new File(name).getAbsolutePath();
	}

	public void click(View v) {
		getIntent();
		switch (v.getId()) {
		case R.id.ll_view_demo: // 显示示例图片
			// Opens the preview in demo mode, using the same resource string for both the full and
			// the small image.
			Intent intent4 = new Intent(this, PicturePreviewActivity.class);
			intent4.putExtra("url", getIdentify());
			intent4.putExtra("smallPath", getIdentify());
			intent4.putExtra("isDemo", "Y");
			startActivity(intent4);
			break;
		case R.id.save_tv:
			// gotoSubmit counts again after its own checks, so the value used for the upload round
			// is set there.
			upLoadThreadCount = 0;
			for (String path : uploadPicPaths) {
				if (path == null || path.equals("") || path.equals("add"))
					continue;
				upLoadThreadCount++;
			}
			gotoSubmit();
			break;
		case R.id.toback:
			finish();
			break;
		case R.id.ll_professional:
			// 职称
			showProfessionalSelect();
			break;
		case R.id.ll_professor:
			// 教职
			showProfessorSelect();
			break;
		default:
			break;
		}
	}

	private void showActualPatientSelect() {
		ArrayList<String> list = new ArrayList<String>();
		Intent intent = new Intent();
		intent.putStringArrayListExtra("list", list);
		intent.setClass(this, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 14);
	}

	private void gotoSubmit() {
		// Read on every submit, including type 3, and sent as hospitalName.
		hospitalName = hospitalET.getText().toString();
		if (authentication == 4 && UtilString.isBlank(hospitalName)) {
			// 请输入新的医院名称
			forceDialog = new DialogMsgOpt(context, "请输入新的医院名称", "确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rl_confirm_btn:
						forceDialog.dismiss();
						break;
					default:
						break;
					}
				}
			});
			forceDialog.show();
			return;
		}
		// Type 3 needs at least one of the two titles; either one alone passes.
		if (authentication == 3
				&& UtilString.isBlank(professional)
				&& UtilString.isBlank(professor)) {
			// 请选择新的职称或教职
			forceDialog = new DialogMsgOpt(context, "请选择新的职称或教职", "确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rl_confirm_btn:
						forceDialog.dismiss();
						break;
					default:
						break;
					}
				}
			});
			forceDialog.show();
			return;
		}
		// Only real paths count; null, "" and "add" are skipped. Example: ["a.jpg", "b.jpg",
		// "add"] gives 2.
		upLoadThreadCount = 0;
		for (String path : uploadPicPaths) {
			if (path == null || path.equals("") || path.equals("add"))
				continue;
			upLoadThreadCount++;
		}
		if (upLoadThreadCount <= 0) {
			forceDialog = new DialogMsgOpt(context, "请上传相关证明 ", "确定",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_confirm_btn:
								forceDialog.dismiss();
								break;
							default:
								break;
							}
						}
					});
			forceDialog.show();
			return;
		}
		if (upLoadThreadCount == 0) {
			if (uploadPicPaths != null
					&& uploadPicPaths.size() > 0) {
				if (uploadPicPaths.size() > 0) {
					String path1 = uploadPicPaths.get(0);
					if (!UtilString.isBlank(path1) && !path1.equals("add"))
						pic1 = path1;
				}
				if (uploadPicPaths.size() > 1) {
					String path2 = uploadPicPaths.get(1);
					if (!UtilString.isBlank(path2) && !path2.equals("add"))
						pic2 = path2;
				}
				if (uploadPicPaths.size() > 2) {
					String path3 = uploadPicPaths.get(2);
					if (!UtilString.isBlank(path3) && !path3.equals("add"))
						pic3 = path3;
				}
			}
			updateMedicalRecord();
		} else {
			// Save stays disabled during the round until a failure enables it again or the screen
			// finishes.
			saveTV.setEnabled(false);
			if (dialog_load != null)
				dialog_load.show();
			// A fresh round starts with the counter at zero and all three slots empty.
			resultNumber = 0;
			urls = new String[] { "", "", "" };
			// i follows the list index, so a skipped placeholder still advances it and slots stay
			// aligned with the grid. Example: ["a.jpg", "b.jpg", "add"] uploads a.jpg as slot 0
			// and b.jpg as slot 1.
			int i = 0;
			for (String path : uploadPicPaths) {
				if (path == null || path.equals("") || path.equals("add")) {

				} else {
					uploadFile(path, i);
				}
				i++;
			}
		}
	}

	/********** 回页结果 ****************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; cancelled pickers leave the state unchanged.
		if (resultCode != Activity.RESULT_OK)
			return;
		if (requestCode == 1) {
			// Code 1 returns a single picture path, appended through resetPath.
			String path = data.getStringExtra("path");
			if (path != null && !path.equals("")) {
				resetPath(path);
			}
		} else if (requestCode == 3) {
			// 职称
			professional = data.getStringExtra("content");
			// A blank choice is stored as "" and shown as an empty label.
			if (UtilString.isBlank(professional))
				professional = "";
			professionalTV.setText(professional);
		} else if (requestCode == 4) {
			// 教职
			professor = data.getStringExtra("content");
			if (UtilString.isBlank(professor))
				professor = "";
			professorTV.setText(professor);
		} else if (requestCode == 27) {
			// Passes the child's result straight to this screen's caller, then closes.
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void resetPath(String path) {
		// Rebuilds the list from real paths, appends the new one, and adds "add" only while fewer
		// than three pictures are present. Example: ["a.jpg", "add"] plus "b.jpg" gives ["a.jpg",
		// "b.jpg", "add"]; a third picture fills the grid and leaves no "add" cell.
		List<String> pathList = new ArrayList<String>();
		for (String pp : uploadPicPaths) {
			if (pp == null || pp.equals("") || pp.equals("add"))
				continue;
			pathList.add(pp);
		}
		pathList.add(path);
		if (pathList.size() < 3)
			pathList.add("add");

		uploadPicPaths.clear();
		uploadPicPaths.addAll(pathList);
		// The adapter is told to redraw after the list has been replaced in place.
		initUploadAdapter();
	}

	private void delPic(String path) {
		// Example: ["a.jpg", "b.jpg", "c.jpg"] minus "b.jpg" gives ["a.jpg", "c.jpg", "add"], so
		// the "add" cell comes back.
		List<String> pathList = new ArrayList<String>();
		for (String pp : uploadPicPaths) {
			if (pp == null || pp.equals("") || pp.equals("add")
					|| pp.equals(path))
				continue;
			pathList.add(pp);
		}
		if (pathList.size() < 3)
			pathList.add("add");

		uploadPicPaths.clear();
		uploadPicPaths.addAll(pathList);
		initUploadAdapter();
	}

	/**
	 * 处理图片并生成正方形bitmap
	 * 
	 * @param path
	 * @return
	 */
	public Bitmap createBitmap(String path) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass only fills options.outWidth and outHeight; no pixels are decoded.
			options.inJustDecodeBounds = true;
			Bitmap loadedImage = BitmapFactory.decodeFile(path, options);
			int width = options.outWidth;
			int height = options.outHeight;
			BitmapFactory.Options opt2 = new BitmapFactory.Options();
			// The second pass decodes at half width and height, so a 4000x3000 photo loads as
			// 2000x1500.
			opt2.inSampleSize = 2;
			opt2.inJustDecodeBounds = false;
			opt2.outHeight = 0;
			opt2.outWidth = 0;
			loadedImage = BitmapFactory.decodeFile(path, opt2);
			// Crops to a centred square on the shorter side: 2000x1500 gives 1500x1500, and an
			// already square image is returned as decoded.
			if (loadedImage.getHeight() == loadedImage.getWidth()) {
				return loadedImage;
			} else if (loadedImage.getHeight() > loadedImage.getWidth()) {
				Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(loadedImage,
						loadedImage.getWidth(), loadedImage.getWidth());
				return bitmap2;
			} else {
				Bitmap bitmap2 = ThumbnailUtils.extractThumbnail(loadedImage,
						loadedImage.getHeight(), loadedImage.getHeight());
				return bitmap2;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public void uploadFile(final String path, final int i) {
		// A path containing "http" is already on the server: the image host prefix is stripped so
		// only the relative address is sent, and message 3 is posted at once without a thread.
		if (path.indexOf("http") >= 0) {
			// 已是网络图片,直接使用其相对地址
			String urlStr = path
					.replaceAll("https://image.app-host.example", "");

			Message msg = handler.obtainMessage(3);
			msg.arg1 = i;
			msg.obj = urlStr;
			msg.sendToTarget();
			return;
		}
		// Uses the last path segment as the upload name; for example /sdcard/DCIM/a.jpg is sent as
		// a.jpg.
		final String filename = path.substring(path.lastIndexOf("/") + 1);
		Log.e("上传文件名", filename);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = false;
				try {
					String res = "";
					// Blocks this worker thread. The reply must have errorCode ACK and a result
					// holding the stored address. A missing key makes getString throw
					// JSONException, which the catch also turns into message 3 without obj.
					res = FileUploadUtil
							.uploadForumPicFile(
									"https://upload.app-host.example/uploadServlet?picType=doctorApplication",
									path, filename);
					if (res != null && !res.equals("")) {
						Log.e("上传图片返回值", res);
						JSONObject json = new JSONObject(res);
						if (json.getString("errorCode") != null
								&& json.getString("errorCode").equals("ACK")) {
							String urlStr = json.getString("result");
							if (urlStr != null) {
								result = true;
								Message msg = handler.obtainMessage(3);
								msg.arg1 = i;
								msg.obj = urlStr;
								msg.sendToTarget();
							}
						}
					} else {
						Log.e("上传图片返回值", "为空");
					}
					// Any reply that is empty, not ACK or lacks a result still posts message 3
					// without obj, so the counter in uploadPictureSuccess goes up.
					if (!result) {
						Message msg = handler.obtainMessage(3);
						msg.arg1 = i;
						msg.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(3);
					msg.arg1 = i;
					msg.sendToTarget();
				}
			}

		});
		t.start();
	}

	/**
	 * 触摸事件调用方法
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On touch down, hides the soft keyboard when isShouldHideKeyboard approves the focused
		// view and this event; the event is passed on in every case.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v != null && isShouldHideKeyboard(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 提交医生信息变更申请
	 */
	private class UploadPrescriptionThread extends Thread {
		@Override
		public void run() {
			Message msg;
			String errorMsg = "";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("fromAccountType", "doctor");
				// The picture fields come from urls, so they hold the server-relative addresses
				// gathered by uploadPictureSuccess.
				params.put("pic1", urls[0]);
				params.put("pic2", urls[1]);
				params.put("pic3", urls[2]);
				params.put("authentication", authentication + "");
				params.put("professional", professional == null ? "" : professional);
				params.put("professor", professor == null ? "" : professor);
				params.put("hospitalName", hospitalName + "");

				// Blocking post. A null reply skips parsing and ends as message 5 with an empty
				// errorMsg; a reply without ACK ends as message 5 with the server's errorMsg; any
				// exception ends as message 5 with the fixed failure text.
				String result = WebRequestUtils
						.getInstance(getApplicationContext())
						.synPost(
								"https://m.app-host.example/gateway/saveDoctorChangeInfoApplication.action",
								params);
				if (result != null) {
					Log.e("收到上传图片处方返回值", result);
					JSONObject json = new JSONObject(result);
					// Read before the ACK check, so the server's text reaches both the success
					// dialog and the failure toast. A missing errorMsg key throws and becomes the
					// fixed failure text.
					errorMsg = json.getString("errorMsg");
					if (json.getString("errorCode") != null
							&& json.getString("errorCode").equals("ACK")) {
						msg = handler.obtainMessage(1);
						msg.getData().putString("errorMsg", errorMsg);
						handler.sendMessage(msg);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = "提交失败,请与好医助理联系。";
			}
			msg = handler.obtainMessage(5);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
			super.run();
		}

	}

	private class submitDelRecordThread extends Thread {
		@Override
		public void run() {
			try {
				// Posts the account to the delete endpoint and forwards the raw reply string as
				// message 7.
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", mAccountNo);

				String result = WebRequestUtils
						.getInstance(getApplicationContext())
						.synPost(
								"https://m.app-host.example/gateway/delMedicalRecord.action",
								params);
				Log.e("请求返回", result);
				Message msg = handler
						.obtainMessage(7);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = handler.obtainMessage(3);
				msg.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(msg);
				super.run();
			}
		}
	}

	static class MyHandler extends Handler {
		/**
		 * Holds the activity weakly so queued messages do not keep a destroyed activity in memory;
		 * messages that arrive after it has been collected are dropped.
		 */
		WeakReference<DoctorInfoApplicationActivity> mActivity;

		MyHandler(DoctorInfoApplicationActivity activity) {
			mActivity = new WeakReference<DoctorInfoApplicationActivity>(
					activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final DoctorInfoApplicationActivity theActivity = mActivity.get();
			if (theActivity == null)
				return;
			// Every case runs on the main thread, which is why worker threads reach views and
			// counters only through these messages.
			switch (msg.what) {
			case 2:
				theActivity
						.submitPicturePreFailure((String) msg.obj);
				break;
			case 3:
				// 上传图片成功
				theActivity.uploadPictureSuccess(msg);
				break;
			case 301:
				theActivity.showCameraPermissionByBand("上传图片");
				break;
			case 10001:
				// 相册选图后
				theActivity.afterPickPhotos(msg.getData().getStringArrayList(
						"selectedPics"));
				break;
			case 8:
				// 预览图片
				theActivity.showPic(msg.getData().getString("currentPath"));
				break;
			case 5:
				// 提交失败
				theActivity.submitPicturePreFailure(msg.getData().getString("errorMsg"));
				break;
			case 1:
				// 提交成功
				theActivity.showUploadedDialog(msg.getData().getString("errorMsg"));
				break;
			default:
				break;
			}
		}

	}
}
