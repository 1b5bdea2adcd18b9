/*
 * Lets a doctor write feedback or a complaint with up to three pictures, upload any local
 * pictures, and then post the form to the server. A tap on save counts the real picture entries,
 * and gotoSubmit either posts at once or starts one upload thread for each local picture. Each
 * upload reports back through MyHandler as message 3, with its slot index in arg1.
 * uploadPictureSuccess counts these replies and, once all have arrived, starts
 * saveFeedbackupThread, which answers with message 1 or 5. uploadPicPaths is shared with the grid
 * adapter, and the "add" entry stands for the add-picture tile.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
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
import com.cyvonor.view.TitleTextView;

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
 * 新增反馈
 *
 */
public class FeedbackAddActivity extends BaseActivity {
	/**
	 * The click attribute names click(View) as the handler for this view, and likewise for the
	 * other injected views below.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView backIV;

	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView saveTV;

	@ViewInject(id = R.id.tv_title)
	private TitleTextView pageTitleTV;

	private Context context;
	private DialogLoading dialog_load;
	private SharedPreferences sharedata;
	private FinalDb finalDb;
	private MyHandler handler;
	private String doctorAccountNo;
	private DialogSelect existDialog;
	private DialogSelect uploadedDialog;//弹窗

	/**
	 * These are copied from the launching intent and sent unchanged in the feedback form.
	 */
	private String toAccountType;
	private String toAccountNo;
	private String feedbackType;
	private String content;
	/**
	 * pic1 to pic3 mirror the picture slots, but the posted form reads urls instead.
	 */
	private String pic1;
	private String pic2;
	private String pic3;

	@ViewInject(id = R.id.tv_content_title)
	private TextView conTitleTV;
	@ViewInject(id = R.id.et_content)
	private EditText contentET;
	@ViewInject(click = "click", id = R.id.rl_confirm_ms)
	private RelativeLayout contentDetailRL;

	private int screenWidth;
	private UploadPicGridAdapter uploadAdapter;
	/**
	 * Holds local paths, full http addresses, blank strings and the "add" placeholder, and is
	 * passed to the grid adapter by reference.
	 */
	private List<String> uploadPicPaths;// 本地上传的附件列表
	private GridView uploadPicGV;
	/**
	 * Number of picture entries to send, counting every entry except null, "" and "add".
	 */
	private int upLoadThreadCount;// 上传张数
	/**
	 * Number of message-3 replies received so far, successful or not.
	 */
	private int resultNumber;// 完成数
	private DialogMsgOpt forceDialog;
	/**
	 * Server path per slot, indexed 0 to 2 by list position, and blank when a slot has no picture.
	 */
	private String[] urls;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_feedback_add);

		handler = new MyHandler(this);

		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true, 4, new FinalDbUpdateListener());

		Intent intent = this.getIntent();
		toAccountType = intent.getStringExtra("toAccountType");
		toAccountNo = intent.getStringExtra("toAccountNo");
		feedbackType = intent.getStringExtra("feedbackType");
		String pageTitle = "意见反馈";
		String conTitle = "反馈内容";
		String contentStr = "请输入意见反馈";
		// feedbackType "1" switches the page to complaint wording and shows the row that opens the
		// content-rules page.
		if (UtilString.isNotBlank(feedbackType) && feedbackType.equals("1")) {
			pageTitle = "举报投诉";
			conTitle = "举报内容";
			contentStr = "请输入举报投诉内容";
			contentDetailRL.setVisibility(View.VISIBLE);
		}
		pageTitleTV.setText(pageTitle);
		conTitleTV.setText(conTitle);
		contentET.setHint(contentStr);

		upLoadThreadCount = 0;
		resultNumber = 0;
		urls = new String[]{"", "", ""};
		sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		dialog_load = new DialogLoading(this);

		// 上传图片
		uploadPicPaths = new ArrayList<>();
		// The list was just created empty, so the add tile is always the first entry.
		if (uploadPicPaths.size() < 3) {
			uploadPicPaths.add("add");
		}

		uploadPicGV = findViewById(R.id.gv_upload_pic);
		// The adapter receives the handler, and MyHandler's cases 301, 10001, 8 and 6 cover
		// picture actions.
		uploadAdapter = new UploadPicGridAdapter(context, handler, uploadPicPaths, screenWidth, 0, 3);
		uploadPicGV.setAdapter(uploadAdapter);
		uploadPicGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				return;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismisses open dialogs before the window is torn down.
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if(forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	private void initPicList(String uploadPicPath){
		if(UtilString.isBlank(uploadPicPath)){
			return;
		}

		String path = uploadPicPath;

		if(uploadPicPath.indexOf("http") < 0){
			path = "https://image.clinic-app.example" + uploadPicPath;
		}

		uploadPicPaths.add(path);
	}

	// 刷新上传图片adapter
	private void initUploadAdapter() {
		uploadAdapter.notifyDataSetChanged();
	}

	private void afterPickPhotos(List<String> pics) {
		// Each picked path goes through resetPath, which rebuilds the list one path at a time.
		if (pics == null || pics.size() < 0) {
			return;
		}
		for (String selectPath : pics) {
			resetPath(selectPath);
		}
	}

	private void showPic(String currentPath) {
		Intent intent = new Intent(context, PicturePreviewActivity.class);
		intent.putExtra("fileName", currentPath);
		intent.putExtra("localImg", "Y");
		context.startActivity(intent);
	}

	private void gotoFinishPage() {
		this.setResult(RESULT_OK);
		finish();
	}

	private void deletePicProcess(Message msg) {
		// A missing or empty "delPic" value leaves the list untouched.
		String delPicPath = msg.getData().getString("delPic");
		if (delPicPath == null || delPicPath.equals("")) {
			return;
		}
		delPic(delPicPath);
	}

	private void uploadPictureSuccess(Message msg) {
		// Counts failed uploads too: a failed reply has no obj, so its slot becomes null and the
		// pic field keeps its old value.
		resultNumber ++;
		String url = (String) msg.obj;
		urls[msg.arg1] = url;
		if(!UtilString.isBlank(url)){
			if(msg.arg1 == 0){
				pic1 = url;
			} else if(msg.arg1 == 1){
				pic2 = url;
			} else if(msg.arg1 == 2){
				pic3 = url;
			}
		}
		// For example, with two pictures the first reply leaves 1 < 2, and the second gives 2 >=
		// 2, which starts the save exactly once.
		if (resultNumber >= upLoadThreadCount) {
			updateMedicalRecord();
		}
	}

	private void updateMedicalRecord(){
		// Posting runs on a worker thread because synPost blocks until the server replies.
		saveFeedbackupThread thread = new saveFeedbackupThread();
		thread.start();
	}

	private class saveFeedbackupThread extends Thread{

		@Override
		public void run() {
			// A null reply, a reply without "ACK", or an exception all end in message 5. Only
			// "ACK" sends message 1 carrying the server's errorMsg.
			String msg = "";
			try {
				Map<String, String> params = new HashMap<>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("pic1", urls[0]);
				params.put("pic2", urls[1]);
				params.put("pic3", urls[2]);
				params.put("toAccountType", toAccountType);
				params.put("toAccountNo", toAccountNo);
				params.put("feedbackType", feedbackType);
				params.put("content", content);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-app.example/gateway/saveFeedback.action", params);
				if (result != null) {
					Log.e("收到上传图片处方返回值", result);
					JSONObject json = new JSONObject(result);
					msg = json.getString("errorMsg");
					//返回成功
					if (json.getString("errorCode") != null && json.getString("errorCode").equals("ACK")) {
						Message message = handler.obtainMessage(1);
						message.getData().putString("errorMsg", msg);
						handler.sendMessage(message);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a JSON parse failure, replaces the server text with
				// this fixed message.
				msg = "提交失败,请与好医助理联系。";
			}
			Message message = handler.obtainMessage(5);
			message.getData().putString("errorMsg", msg);
			handler.sendMessage(message);
			super.run();
		}
	}

	private void submitPicturePreFailure(String msg){
		// Handles both message 2 and message 5, and turns the save button back on so the user can
		// retry.
		if (dialog_load != null) {
			dialog_load.dismiss();
		}
		saveTV.setEnabled(true);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 弹窗
	 * @param errorMsg
	 */
	private void showUploadedDialog(String errorMsg){
		if (dialog_load != null) {
			dialog_load.dismiss();
		}
		// Confirm closes the page, while cancel only closes the dialog.
		uploadedDialog = new DialogSelect(context, errorMsg, "", null, null,
				new android.view.View.OnClickListener(){
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
							case R.id.rl_cancel:
								uploadedDialog.dismiss();
								break;
							case R.id.rl_confirm:
								uploadedDialog.dismiss();
								finish();
								break;
							default:
								break;
						}
					}
				});
		uploadedDialog.show();
	}

	/**
	 * 刷新页面视图
	 */
	private void refreshView(){
		saveTV.setEnabled(true);
		resetUploadPicPaths();
	}

	/**
	 * 初始化图片列表
	 */
	private void resetUploadPicPaths(){
		uploadPicPaths.clear();
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		uploadAdapter.notifyDataSetChanged();
	}


	/**
	 * 照片Uri转绝对路径
	 *
	 * @param context
	 *            上下文
	 * @param contentUri
	 *            照片地址uri
	 */
	protected static String getAbsoluteImagePath(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * 示例图片路径
	 *
	 * @return 示例图片资源路径
	 */

	private String getIdentify() {
		Resources r = getResources();
		// Builds the demo drawable's resource address from its package, type and entry names.
		String path = "android.resource://" + r.getResourcePackageName(R.drawable.prescription_demo) + "/" + r.getResourceTypeName(R.drawable.prescription_demo) + "/" + r.getResourceEntryName(R.drawable.prescription_demo);
		File file = new File(path);
		return file.getAbsolutePath();
	}

	/**
	 * 自定义onclick事件
	 *
	 * @param view
	 *            当前view
	 */
	public void click(View view) {
		Intent intent = this.getIntent();
		Intent intentToSearch;
		int id = view.getId();
		if (id == R.id.toback) {
			finish();
		}  else if (id == R.id.ll_view_demo) {
			intent = new Intent(this, PicturePreviewActivity.class);
			intent.putExtra("url", (getIdentify()));
			intent.putExtra("smallPath", getIdentify());
			intent.putExtra("isDemo", "Y");
			this.startActivity(intent);

		} else if (id == R.id.rl_confirm_ms) {
			intentToSearch = new Intent();
			intentToSearch.setClass(FeedbackAddActivity.this, WebViewActivity.class);
			intentToSearch.putExtra("pageUrl", "https://m.clinic-app.example/inappropriate-content.jsp");
			this.startActivity(intentToSearch);

		} else if (id == R.id.save_tv) {
			// Counts the entries that need sending. For example, ["/a.jpg", "add"] gives 1.
			upLoadThreadCount = 0;
			for (String path : uploadPicPaths) {
				if (path == null || path.equals("") || path.equals("add")) {

				} else {
					upLoadThreadCount++;
				}
			}

			gotoSubmit();
		}
	}

	/**
	 * 提交反馈
	 */
	private void gotoSubmit(){
		content = contentET.getText().toString();

		// Blank content stops the submit with a prompt, and nothing is uploaded.
		if(UtilString.isBlank(content)){
			forceDialog = new DialogMsgOpt(context, "请输入反馈内容", "确定", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v.getId() == R.id.rl_confirm_btn) {
						forceDialog.dismiss();
					}
				}
			});
			forceDialog.show();
			return;
		}

		// The count is recomputed here because gotoSubmit can be reached with the list changed
		// since the click handler counted it.
		upLoadThreadCount = 0;
		for (String path : uploadPicPaths) {
			if (path == null || path.equals("") || path.equals("add")) {

			} else {
				upLoadThreadCount++;
			}
		}

		// Cleared so that slots filled by an earlier attempt are not posted again.
		urls = new String[]{"", "", ""};
		// With nothing to upload, the form is posted at once with blank picture slots and no
		// loading dialog.
		if (upLoadThreadCount == 0){
			if(uploadPicPaths != null && uploadPicPaths.size() > 0){
				if(uploadPicPaths.size() > 0){
					String str = uploadPicPaths.get(0);
					if(!UtilString.isBlank(str) && !str.equals("add")){
						pic1 = str;
					}
				}
				if(uploadPicPaths.size() > 1){
					String str = uploadPicPaths.get(1);
					if(!UtilString.isBlank(str) && !str.equals("add")){
						pic2 = str;
					}
				}
				if(uploadPicPaths.size() > 2){
					String str = uploadPicPaths.get(2);
					if(!UtilString.isBlank(str) && !str.equals("add")){
						pic3 = str;
					}
				}
			}

			updateMedicalRecord();

		} else {
			// Disabled to block a second submit while uploads run. It is turned back on only by
			// the failure path.
			saveTV.setEnabled(false);
			if (dialog_load != null) {
				dialog_load.show();
			}
			resultNumber = 0;
			// i is the list position, so it becomes the slot index. resetPath and delPic keep real
			// paths ahead of "add", so ["/a.jpg", "/b.jpg", "add"] uploads with order 0 and 1.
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

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 brings back a single picked path.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				String path = data.getStringExtra("path");
				if (path == null || path.equals("")) {
					return;
				}
				resetPath(path);
			} else if (requestCode == 27) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	/**
	 * 处理拍照、选择图片返回后，在界面显示图片缩略图
	 * @param path 本地路径
	 */
	private void resetPath(String path){
		// Keeps the real paths, appends the new one, and adds the "add" tile only while there are
		// fewer than three entries. Two pictures plus a new one give three entries and no tile.
		List<String> tempPaths = new ArrayList<>();
		for (String existPath : uploadPicPaths) {
			if (existPath == null || existPath.equals("") || existPath.equals("add")) {
				continue;
			} else {
				tempPaths.add(existPath);
			}
		}
		tempPaths.add(path);
		if (tempPaths.size() < 3) {
			tempPaths.add("add");
		}

		uploadPicPaths.clear();
		uploadPicPaths.addAll(tempPaths);
		initUploadAdapter();
	}

	/**
	 * Drops every entry equal to delPicPath, duplicates included, then brings back the "add" tile
	 * if there is room.
	 */
	private void delPic(String delPicPath) {
		List<String> tempPaths = new ArrayList<>();
		for (String existPath : uploadPicPaths) {
			if (existPath == null || existPath.equals("") || existPath.equals("add") || existPath.equals(delPicPath)) {
				continue;
			} else {
				tempPaths.add(existPath);
			}
		}
		if (tempPaths.size() < 3) {
			tempPaths.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(tempPaths);
		initUploadAdapter();
	}

	/**
	 * The first decode reads only the bounds. The second decodes at half size and centre-crops to
	 * a square of the shorter side, so 4000x3000 becomes 2000x1500 and then 1500x1500. Any
	 * exception, such as a failed decode, returns null.
	 */
	public Bitmap createBitmap(String filePath) {
		Bitmap result = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
			int bmW = opts.outWidth;// 图片的宽度
			int bmH = opts.outHeight;// 图片的高度
			opts = new BitmapFactory.Options();
			opts.inSampleSize = 2;
			opts.inJustDecodeBounds = false;
			opts.outHeight = 0;
			opts.outWidth = 0;
			bitmap = BitmapFactory.decodeFile(filePath, opts);
			if (bitmap.getHeight() == bitmap.getWidth()) {
				return bitmap;
			} else if (bitmap.getHeight() > bitmap.getWidth()) {
				return ThumbnailUtils.extractThumbnail(bitmap, bitmap.getWidth(), bitmap.getWidth());

			} else {
				return ThumbnailUtils.extractThumbnail(bitmap, bitmap.getHeight(), bitmap.getHeight());

			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * 上传图片
	 *
	 */
	public void uploadFile(final String filePath, final int order) {
		// A path containing "http" is already on the server: the image host prefix is stripped and
		// the rest is reported as a finished upload, with no network call.
		if(filePath.indexOf("http") >= 0){
			String path = filePath.replaceAll("https://image.clinic-app.example", "");
			Message message = handler.obtainMessage(3);
			message.arg1 = order;
			message.obj = path;
			// Goes through the handler queue, so this reply is processed only after gotoSubmit's
			// loop has returned.
			message.sendToTarget();
			return;
		}

		// The file name is the text after the last "/", or the whole path when there is none.
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		Log.e("上传文件名", fileName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = "https://upload.clinic-app.example/uploadServlet?picType=medicalRecord";
					boolean isSuccess = false;
					String result = FileUploadUtil.uploadForumPicFile(url, filePath, fileName);
					if (result != null && !result.equals("")) {
						Log.e("上传图片返回值", result);
						JSONObject json = new JSONObject(result);
						if (json.getString("errorCode") != null && json.getString("errorCode").equals("ACK")) {
							String resultUrl = json.getString("result");
							if(resultUrl != null){
								isSuccess = true;
								Message message = handler.obtainMessage(3);
								message.arg1 = order;
								message.obj = resultUrl;
								message.sendToTarget();
							}
						}
					} else {
						Log.e("上传图片返回值", "为空");
					}
					//上传图片失败
					if(!isSuccess){
						Message message = handler.obtainMessage(3);
						message.arg1 = order;
						message.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message message = handler.obtainMessage(3);
					message.arg1 = order;
					message.sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Holds the activity weakly, so queued messages do not keep a closed page alive; messages
	 * arriving after it is collected are dropped. It is created on the main thread, so worker
	 * threads report to the UI through it.
	 */
	static class MyHandler extends Handler {
		WeakReference<FeedbackAddActivity> mActivity;

		MyHandler(FeedbackAddActivity pActivity) {
			mActivity = new WeakReference<FeedbackAddActivity>(pActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			FeedbackAddActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				case 301:// 相机权限
					theActivity.showCameraPermissionByBand("上传图片");
					break;
				case 10001:// 添加文件
					theActivity.afterPickPhotos(msg.getData().getStringArrayList("selectedPics"));
					break;
				case 8:// 查看图片
					theActivity.showPic(msg.getData().getString("currentPath"));
					break;
				// Covers both successful and failed upload replies.
				case 3:
					theActivity.uploadPictureSuccess(msg);
					break;
				case 6:
					theActivity.deletePicProcess(msg);
					break;
				// Case 2 reads its text from obj, whereas case 5 reads it from the data bundle.
				case 2:
					theActivity.submitPicturePreFailure((String) msg.obj);
					break;
				case 1:// 提交成功
					theActivity.showUploadedDialog(msg.getData().getString("errorMsg"));
					break;
				case 5:
					theActivity.submitPicturePreFailure(msg.getData().getString("errorMsg"));
					break;
			}
		}
	}

	// 解决Edt获取焦点后，点击其他区域，Edt失去焦点，软键盘消失问题
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			if (view != null && isShouldHideKeyboard(view, ev)) {
				hideKeyboard(view.getWindowToken());
			}
		}
		// Only ACTION_DOWN is checked, and every event is still passed on, so touches keep
		// reaching the views.
		return super.dispatchTouchEvent(ev);
	}
}
