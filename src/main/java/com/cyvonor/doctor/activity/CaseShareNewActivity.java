/*
 * Lets a doctor compose a case share, either as up to five pictures or as a titled text, plus
 * content and diagnosis tags, then save it as a draft or publish it. A button tap goes to
 * saveCaseShare, which validates the input and asks for confirmation. Confirming calls gotoSubmit:
 * text cases are posted at once, while picture cases first start one uploadFile per picture. Each
 * upload posts a what=3 message to MyHandler, and once every expected report has arrived,
 * saveCaseShareThread posts the case and the reply returns as what=1 to afterSaveCase. The grid
 * adapter reports back through the same handler (deletions as 6, picked photos as 10001, camera
 * permission as 301), so uploadPicPaths, urls and the counters are only changed on the main
 * thread.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.UploadPicGridAdapter;
import com.cyvonor.doctor.listener.FinalDbUpdateListener;
import com.cyvonor.model.MedicalRecord;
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

public class CaseShareNewActivity extends BaseActivity {

	private FinalDb finalDb;

	private SharedPreferences sharedata;
	private Context context;
	private CaseShareNewActivity.MyHandler handler;

	@ViewInject(id = R.id.et_title)
	private EditText titleET;
	@ViewInject(id = R.id.et_chief)
	private EditText chiefTV;
	@ViewInject(id = R.id.ll_reward_tips)
	private RelativeLayout rewardTipsLL;
	@ViewInject(id = R.id.tv_reward_tips)
	private TextView rewardTipsTV;

	private DialogSelect existDialog;

	private DialogLoading dialog_load;

	@ViewInject(click = "click", id = R.id.tv_add_common)
	private TextView saveTV;

	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView publishRL;

	@ViewInject(click = "click", id = R.id.rl_cancel)
	private RelativeLayout cancelRL;

	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView backIV;

	private String accountNo;

	private String patientAccountNo;

	private String doctorAccountNo;

	private String fromPage;
	private String dataJson;
	private boolean again;

	private String actualPatientId;
	private String detailId;
	private String backToPage;

	private int screenWidth;

	private GridView uploadPicGV;

	/**
	 * Backing list of the picture grid, kept compact: real paths first, then at most one "add"
	 * tile when fewer than five pictures are present. Code that counts pictures skips "add" and
	 * empty entries.
	 */
	private List<String> uploadPicPaths;
	private UploadPicGridAdapter uploadAdapter;

	private String title;
	private String content;
	private String caseType;
	private String tags;

	private String status;

	private String pic1;
	private String pic2;
	private String pic3;
	private String pic4;
	private String pic5;
	private String diagnosis;

	/**
	 * Number of what=3 reports gotoSubmit waits for; resultNumber counts the reports received, and
	 * submission fires when it reaches this count.
	 */
	private int upLoadThreadCount;
	private int resultNumber;
	/**
	 * One slot per picture position, indexed by the message's arg1; its five entries become the
	 * pic1..pic5 request parameters.
	 */
	private String[] urls;

	private DialogMsgOpt forceDialog; // 强制提示弹出框

	@ViewInject(id = R.id.ll_case_pic)
	private LinearLayout casePicLL;

	@ViewInject(id = R.id.ll_case_text)
	private LinearLayout caseTextLL;

	@ViewInject(click = "click", id = R.id.rl_chief)
	private RelativeLayout chiefRL;

	@ViewInject(click = "click", id = R.id.rl_tags)
	private RelativeLayout tagsRL;

	@ViewInject(id = R.id.tv_tags)
	private TextView tagsTV;

	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;

	private List<RelativeLayout> radioList;

	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;

	private List<TextView> menuTextList;

	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;

	private List<View> radioLineList;

	private MedicalRecord medicalRecord = null;
	private boolean newRecord = false;

	/**
	 * Index of the selected tab: 0 is the picture tab and 1 the text tab, matching positions in
	 * menuTextList and radioLineList.
	 */
	private int currentPage = 0;

	private DialogSelect uploadedDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		setContentView(R.layout.activity_case_share_add);
		handler = new CaseShareNewActivity.MyHandler(this);
		// Opens the local database with debug on and schema version 4; FinalDbUpdateListener
		// handles version changes.
		finalDb = FinalDb.create(MyApplication.getInstance(), "ananjiayouhaoyi.db", true,
				4, new FinalDbUpdateListener());

		// Defaults match the picture tab shown first; status is set to "draft" or "active" by
		// saveCaseShare before any submit.
		caseType = "pic";
		tags = "";
		status = "";

		upLoadThreadCount = 0;
		resultNumber = 0;
		urls = new String[] { "", "", "", "", "" };

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");

		String rewardTips = getIntent().getStringExtra("caseShareRewardTips");
		if (UtilString.isBlank(rewardTips)) {
			rewardTipsLL.setVisibility(View.GONE);
		} else {
			rewardTipsLL.setVisibility(View.VISIBLE);
			rewardTipsTV.setText(rewardTips);
		}

		dialog_load = new DialogLoading(this);

		// The grid starts with only the "add" tile, which the adapter presumably shows as the
		// picker button.
		uploadPicPaths = new ArrayList<>();
		if (uploadPicPaths.size() < 5) {
			uploadPicPaths.add("add");
		}

		uploadPicGV = findViewById(R.id.gv_upload_pic);

		// The adapter gets the handler so its tiles can post delete, photo-pick and camera
		// messages back to this activity.
		uploadAdapter = new UploadPicGridAdapter(context, handler, uploadPicPaths, screenWidth, 0,
				5);
		uploadPicGV.setAdapter(uploadAdapter);
		uploadPicGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});

		// The list order of tabs, labels and underlines must stay aligned with currentPage, since
		// changeMenu matches them by index.
		radioList = new ArrayList<>();
		radioList.add(radio1);
		radioList.add(radio2);

		menuTextList = new ArrayList<>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);

		radioLineList = new ArrayList<>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
	}

	/**
	 * Colors the label and underline whose index equals currentPage green and greys the others; an
	 * underline color of 0 is fully transparent, so unselected lines vanish.
	 */
	private void changeMenu() {

		int greenColor = getResources().getColor(R.color.green_default);
		int grayColor = getResources().getColor(R.color.gray2);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView menuTextView = menuTextList.get(i);
			if (i == currentPage) {
				menuTextView.setTextColor(greenColor);
			} else {
				menuTextView.setTextColor(grayColor);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View lineView = radioLineList.get(i);
			if (i == currentPage) {
				lineView.setBackgroundColor(greenColor);
			} else {
				lineView.setBackgroundColor(0);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Adds a path to the grid list, putting the image host in front of paths without "http", so
	 * "/x/1.jpg" becomes host + "/x/1.jpg"; blank input is ignored.
	 */
	private void initPicList(String picPath) {
		if (UtilString.isBlank(picPath)) {
			return;
		}
		if (picPath.indexOf("http") < 0) {
			picPath = "https://image.casehub.example" + picPath;
		}
		uploadPicPaths.add(picPath);
	}

	/**
	 * Refreshes the grid, then resizes it, because the height depends on the new item count.
	 */
	private void initUploadAdapter() {
		uploadAdapter.notifyDataSetChanged();
		resetGridViewHeight();
	}

	private void afterPickPhotos(List<String> selectedPhotoes) {
		if (selectedPhotoes != null && selectedPhotoes.size() >= 0) {
			for (String path : selectedPhotoes) {
				resetPath(path);
			}
		}
	}

	/**
	 * Expects a JSON reply with errorCode and errorMsg; "ACK" shows a saved or published toast
	 * depending on status and closes with RESULT_OK. A reply lacking either key throws and is only
	 * printed.
	 */
	private void afterSaveCase(String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			String errorCode = jsonObject.getString("errorCode");
			String errorMsg = jsonObject.getString("errorMsg");
			if (errorCode != null && errorCode.equals("ACK")) {
				String tips = "病例发表成功";
				if (status.equals("draft")) {
					tips = "病例保存成功";
				}
				Toast.makeText(context, tips, Toast.LENGTH_SHORT).show();
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				showErrorMsg(errorMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs for handler message 6; the adapter puts the tapped picture's path under "delPic".
	 */
	private void deletePicProcess(Message msg) {
		String path = msg.getData().getString("delPic");
		if (path != null && !path.equals("")) {
			delPic(path);
		}
	}

	/**
	 * Records one upload report: arg1 is the slot and obj the server path, which is null when the
	 * upload failed. For example, with two uploads the first report sets resultNumber to 1 and
	 * waits, and the second reaches 2 and submits.
	 */
	private void uploadPictureSuccess(Message msg) {
		resultNumber++;
		String url = (String) msg.obj;
		urls[msg.arg1] = url;
		if (!UtilString.isBlank(url)) {
			if (msg.arg1 == 0) {
				pic1 = url;
			} else if (msg.arg1 == 1) {
				pic2 = url;
			} else if (msg.arg1 == 2) {
				pic3 = url;
			} else if (msg.arg1 == 3) {
				pic4 = url;
			} else if (msg.arg1 == 4) {
				pic5 = url;
			}
		}
		// 所有图片都有了结果后再提交
		if (resultNumber >= upLoadThreadCount) {
			toSubmitCaseShare();
		}
	}

	/**
	 * The network post runs off the main thread; the thread reads the fields set by saveCaseShare
	 * and gotoSubmit when it runs.
	 */
	private void toSubmitCaseShare() {
		new saveCaseShareThread().start();
	}

	private void submitPicturePreFailure(String msg) {
		if (dialog_load != null) {
			dialog_load.dismiss();
		}
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Both dialog buttons do the same thing: they either reset the picture grid when again is set
	 * or close with RESULT_OK.
	 */
	private void showUploadedDialog(String msg) {
		if (dialog_load != null) {
			dialog_load.dismiss();
		}

		uploadedDialog = new DialogSelect(context, msg, "", null, null, new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				switch (clickedView.getId()) {
				case R.id.rl_confirm:
					uploadedDialog.dismiss();
					if (again) {
						refreshView();
					} else {
						setResult(Activity.RESULT_OK);
						finish();
					}
					break;
				case R.id.rl_cancel:
					uploadedDialog.dismiss();
					if (again) {
						refreshView();
					} else {
						setResult(Activity.RESULT_OK);
						finish();
					}
					break;
				}
			}
		});
		uploadedDialog.show();
	}

	private void refreshView() {

		resetUploadPicPaths();
	}

	/**
	 * Leaves "add" plus four blank entries; blank entries are skipped by the picture counts and by
	 * the grid height count.
	 */
	private void resetUploadPicPaths() {
		uploadPicPaths.clear();
		uploadPicPaths.add("add");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		uploadPicPaths.add("");
		uploadAdapter.notifyDataSetChanged();
	}

	/**
	 * Looks up the file path of a media Uri through the MediaStore DATA column of the first row.
	 */
	protected static String getAbsoluteImagePath(Context activity, Uri uri) {
		String imagePath = "";
		String[] projection = { MediaStore.Images.Media.DATA };

		Cursor cursor = activity.getContentResolver().query(uri, projection, null, null,
				null);
		int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		imagePath = cursor.getString(index);

		return imagePath;
	}

	private String getIdentify() {
		String contentPath = new StringBuilder().append("android.resource://")
				.append(getResources().getResourcePackageName(R.drawable.prescription_demo)).append("/")
				.append(getResources().getResourceTypeName(R.drawable.prescription_demo)).append("/")
				.append(getResources().getResourceEntryName(R.drawable.prescription_demo)).toString();
		File imageFile = new File(contentPath);
		return imageFile.getAbsolutePath();
	}

	public void click(View view) {
		getIntent();
		switch (view.getId()) {
		case R.id.ll_view_demo:
			Intent intent3 = new Intent(this, PicturePreviewActivity.class);
			intent3.putExtra("url", getIdentify());
			intent3.putExtra("smallPath", getIdentify());
			intent3.putExtra("isDemo", "Y");
			startActivity(intent3);
			break;
		case R.id.rl_cancel:
			showExistDialog();
			break;
		case R.id.rl_menu1:
			currentPage = 0;
			caseType = "pic";
			casePicLL.setVisibility(View.VISIBLE);
			caseTextLL.setVisibility(View.GONE);
			changeMenu();
			break;
		case R.id.rl_menu2:
			currentPage = 1;
			caseType = "text";
			casePicLL.setVisibility(View.GONE);
			caseTextLL.setVisibility(View.VISIBLE);
			changeMenu();
			break;
		case R.id.tv_startchat:
			saveCaseShare("active");
			break;
		case R.id.tv_add_common:
			saveCaseShare("draft");
			break;
		case R.id.rl_tags:
			gotoSelectDiagnosis();
			break;

		}
	}

	/**
	 * Passes the current tags text so the selection screen can preselect it; the choice comes back
	 * in onActivityResult under request code 15.
	 */
	private void gotoSelectDiagnosis() {
		Intent intent = new Intent();
		tags = tagsTV.getText().toString();
		intent.setClass(this, DoctorDiagnosisActivity.class);
		intent.putExtra("selectedItems", tags);
		intent.putExtra("pageTitle", "病例归类");
		startActivityForResult(intent, 15);
	}

	/**
	 * Posts the case as a form; picture cases send five slot values (empty strings for unused
	 * slots), while text cases send title instead. A null reply or any exception ends in message
	 * 5, which shows a network error toast.
	 */
	private class saveCaseShareThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				if (caseType.equals("pic")) {
					params.put("pic1", urls[0]);
					params.put("pic2", urls[1]);
					params.put("pic3", urls[2]);
					params.put("pic4", urls[3]);
					params.put("pic5", urls[4]);
				} else {
					params.put("title", title);
				}
				params.put("content", content);
				params.put("caseType", caseType);
				params.put("tags", tags);
				params.put("status", status);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.casehub.example/gateway/saveCaseShare.action", params);

				if (result != null) {
					Message msg = handler.obtainMessage(1);
					Bundle b = msg.getData();
					b.putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(5);
			super.run();
		}
	}

	/**
	 * Validates before confirming: picture cases need at least one real picture, and text cases
	 * need a title of at least 10 characters. Content also needs at least 10 characters, so a
	 * 9-character entry is rejected. Only the confirm button of the dialog goes on to gotoSubmit.
	 */
	private void saveCaseShare(String status) {
		this.status = status;

		if (caseType.equals("pic")) {
			int pictureCount = 0;
			for (String path : uploadPicPaths) {
				if (path != null && !path.equals("") && !path.equals("add")) {
					pictureCount++;
				}
			}
			if (pictureCount <= 0) {
				showErrorMsg("请上传病例图片");
				return;
			}

		} else {
			title = titleET.getText().toString();
			if (UtilString.isBlank(title)) {
				showErrorMsg("请输入病例主题");
				return;
			}
			if (title.length() < 10) {
				showErrorMsg("病例主题需至少10个字");
				return;
			}
		}

		content = chiefTV.getText().toString();
		if (UtilString.isBlank(content)) {
			showErrorMsg("请输入病例内容");
			return;
		}

		if (content.length() < 10) {
			showErrorMsg("病情主诉需至少10个字");
			return;
		}

		String confirmTips = "确定发表吗？";
		if (this.status.equals("draft")) {
			confirmTips = "确定保存吗？";
		}

		existDialog = new DialogSelect(context, confirmTips, "", "确定", "取消", new View.OnClickListener() {
			@Override
			public void onClick(View clickedView) {
				switch (clickedView.getId()) {
				case R.id.rl_confirm:
					existDialog.dismiss();
					gotoSubmit();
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
	 * Closes at once when nothing has been entered; otherwise it asks before throwing away the
	 * pictures or text.
	 */
	private void showExistDialog() {
		boolean isEmpty = true;
		if (caseType.equals("pic")) {
			int pictureCount = 0;
			for (String path : uploadPicPaths) {
				if (path != null && !path.equals("") && !path.equals("add")) {
					pictureCount++;
				}
			}
			if (pictureCount > 0) {
				isEmpty = false;
			}
		} else {
			title = titleET.getText().toString();
			if (!UtilString.isBlank(title)) {
				isEmpty = false;
			}
		}

		content = chiefTV.getText().toString();
		if (!UtilString.isBlank(content)) {
			isEmpty = false;
		}

		if (!isEmpty) {
			// 左侧按钮为“取消”（rl_confirm），右侧为“确定”（rl_cancel）
			existDialog = new DialogSelect(context, "确定放弃编辑吗？", "", "取消", "确定", new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					switch (clickedView.getId()) {
					case R.id.rl_confirm:
						existDialog.dismiss();
						break;
					case R.id.rl_cancel:
						existDialog.dismiss();
						finish();
						break;
					}
				}
			});
			existDialog.show();
		} else {
			finish();
		}

	}

	/**
	 * For picture cases, every real path in uploadPicPaths gets an upload whose slot is its list
	 * index. For example, [a, b, add] uploads a to slot 0 and b to slot 1 with upLoadThreadCount
	 * 2. urls and resultNumber are reset first, so reports from an earlier attempt don't count
	 * toward this one.
	 */
	private void gotoSubmit() {
		if (caseType.equals("text")) {
			toSubmitCaseShare();
		} else {
			upLoadThreadCount = 0;

			for (String path : uploadPicPaths) {
				if (path != null && !path.equals("") && !path.equals("add")) {
					upLoadThreadCount++;
				}
			}

			// With no real paths, any non-blank, non-"add" entry is copied into pic1..pic5 and the
			// case is submitted without uploads.
			if (upLoadThreadCount == 0) {
				if (uploadPicPaths != null && uploadPicPaths.size() > 0) {
					if (uploadPicPaths.size() > 0) {
						String pic = uploadPicPaths.get(0);
						if (!UtilString.isBlank(pic) && !pic.equals("add")) {
							pic1 = pic;
						}
					}
					if (uploadPicPaths.size() > 1) {
						String pic = uploadPicPaths.get(1);
						if (!UtilString.isBlank(pic) && !pic.equals("add")) {
							pic2 = pic;
						}
					}
					if (uploadPicPaths.size() > 2) {
						String pic = uploadPicPaths.get(2);
						if (!UtilString.isBlank(pic) && !pic.equals("add")) {
							pic3 = pic;
						}
					}
					if (uploadPicPaths.size() > 3) {
						String pic = uploadPicPaths.get(3);
						if (!UtilString.isBlank(pic) && !pic.equals("add")) {
							pic4 = pic;
						}
					}
					if (uploadPicPaths.size() > 4) {
						String pic = uploadPicPaths.get(4);
						if (!UtilString.isBlank(pic) && !pic.equals("add")) {
							pic5 = pic;
						}
					}
				}

				toSubmitCaseShare();
			} else {
				showLoadingDialog("提交中...");
				resultNumber = 0;
				urls = new String[] { "", "", "", "", "" };
				int index = 0;
				for (String str : uploadPicPaths) {
					if (str != null && !str.equals("") && !str.equals("add")) {
						uploadFile(str, index);
					}
					index++;
				}
			}
		}
	}

	/**
	 * Request codes: 1 returns a picked or captured image path, 27 passes its result straight back
	 * and closes, 3 returns edited content text, and 15 returns the diagnosis selection.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				String path = data.getStringExtra("path");
				if (path != null && !path.equals("")) {
					resetPath(path);
				}
			} else if (requestCode == 27) {
				setResult(Activity.RESULT_OK, data);
				finish();
			} else if (requestCode == 3) {
				String newContent = data.getStringExtra("newContent");
				chiefTV.setText(newContent);
			} else if (requestCode == 15) {
				String selectedDisgnosis = data.getStringExtra("selectedDisgnosis");
				tags = selectedDisgnosis;
				// The "无" (none) choice is stored as empty tags.
				if (selectedDisgnosis != null && selectedDisgnosis.equals("无")) {
					tags = "";
				}
				tagsTV.setText(tags);
			}
		}
	}

	/**
	 * Appends a picture and rebuilds the compact list. For example, [a, add] plus b gives [a, b,
	 * add], while four pictures plus a fifth give five entries and no "add" tile. This method does
	 * not cap the count, so the picker has to stop at five.
	 */
	private void resetPath(String path) {
		List<String> tempPathList = new ArrayList<>();
		for (String item : uploadPicPaths) {
			if (item != null && !item.equals("") && !item.equals("add")) {
				tempPathList.add(item);
			}
		}
		tempPathList.add(path);
		if (tempPathList.size() < 5) {
			tempPathList.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(tempPathList);
		initUploadAdapter();
	}

	/**
	 * Drops every entry equal to filePath, so duplicates of the same path all go, then re-adds the
	 * "add" tile when there is room.
	 */
	private void delPic(String filePath) {
		List<String> tempPathList = new ArrayList<>();
		for (String item : uploadPicPaths) {
			if (item != null && !item.equals("") && !item.equals("add") && !item.equals(filePath)) {
				tempPathList.add(item);
			}
		}
		if (tempPathList.size() < 5) {
			tempPathList.add("add");
		}
		uploadPicPaths.clear();
		uploadPicPaths.addAll(tempPathList);
		initUploadAdapter();
	}

	/**
	 * Reads the size of the image first, then decodes it at half resolution and center-crops it to
	 * a square on its shorter side. For example, 4000x3000 decodes to 2000x1500 and crops to
	 * 1500x1500. Any failure returns null.
	 */
	public Bitmap createBitmap(String filePath_temp) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath_temp, opts);
			int o_width = opts.outWidth;
			int o_height = opts.outHeight;
			BitmapFactory.Options opts1 = new BitmapFactory.Options();
			opts1.inSampleSize = 2;
			opts1.inJustDecodeBounds = false;
			opts1.outHeight = 0;
			opts1.outWidth = 0;
			Bitmap bm = BitmapFactory.decodeFile(filePath_temp, opts1);
			if (bm.getHeight() == bm.getWidth()) {
				return bm;
			} else if (bm.getHeight() > bm.getWidth()) {
				return ThumbnailUtils.extractThumbnail(bm, bm.getWidth(), bm.getWidth());
			} else {
				return ThumbnailUtils.extractThumbnail(bm, bm.getHeight(), bm.getHeight());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Produces exactly one what=3 message for the given slot on every path, success or failure,
	 * because uploadPictureSuccess waits for upLoadThreadCount reports. A new path that returns
	 * without posting would leave the submit waiting.
	 */
	public void uploadFile(final String filePath, final int order) {
		String contentUrl = "";
		// 已在服务器上的图片，只回传相对路径
		if (filePath.indexOf("http") >= 0) {
			contentUrl = filePath.replaceAll("https://image.casehub.example", "");
			Message msg = handler.obtainMessage(3);
			msg.arg1 = order;
			msg.obj = contentUrl;
			msg.sendToTarget();
			return;
		}

		// The upload name is the part after the last slash, so "/sdcard/DCIM/a.jpg" is sent as
		// "a.jpg".
		final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		Log.e("上传文件名", fileName);
		// The upload is a blocking network call, so it runs on its own thread; its result reaches
		// the main thread only as a handler message.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {

					boolean hasUploaded = false;
					// 上传文件
					String resultStr = FileUploadUtil.uploadForumPicFile("https://upload.casehub.example/uploadServlet?picType=medicalRecord", filePath,
							fileName);

					String contentUrl = "";

					if (resultStr != null && !resultStr.equals("")) {
						Log.e("上传图片返回值", resultStr);
						JSONObject jsonObject = new JSONObject(resultStr);
						// Only an "ACK" errorCode with a non-null result counts as success; any
						// other reply falls through to the empty-slot report below.
						if (jsonObject.getString("errorCode") != null && jsonObject.getString("errorCode").equals("ACK")) {
							contentUrl = jsonObject.getString("result");
							if (contentUrl != null) {
								Message msg = handler.obtainMessage(3);
								msg.arg1 = order;
								msg.obj = contentUrl;
								msg.sendToTarget();
								hasUploaded = true;
							}
						}
					} else {
						Log.e("上传图片返回值", "为空");
					}

					// 上传失败也要回报结果，以免提交一直等待
					if (!hasUploaded) {
						Message msg = handler.obtainMessage(3);
						msg.arg1 = order;
						msg.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(3);
					msg.arg1 = order;
					msg.sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * On each touch-down, hides the soft keyboard when the base class's isShouldHideKeyboard says
	 * the touch falls outside the focused view; the event is always passed on.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v != null && isShouldHideKeyboard(v, ev)) {

				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Counts non-blank entries, including the "add" tile, and uses one row height (372 px) for up
	 * to three items and two rows (744 px) otherwise. For example, two pictures plus "add" give 3
	 * items and 372 px, while three pictures plus "add" give 4 items and 744 px.
	 */
	private void resetGridViewHeight() {
		ViewGroup.LayoutParams params = (uploadPicGV).getLayoutParams();
		int oldHeight = params.height;
		int itemNumber = 0;

		for (String path : uploadPicPaths) {
			if (!UtilString.isBlank(path)) {
				itemNumber++;
			}
		}

		int newHeight = 744;
		if (itemNumber <= 3) {
			newHeight = 372;
		}

		params.height = newHeight;
		uploadPicGV.setLayoutParams(params);
	}

	/**
	 * Holds the activity weakly so pending messages from upload and save threads don't keep it
	 * alive; once it is collected, messages are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<CaseShareNewActivity> mActivity;

		MyHandler(CaseShareNewActivity activity) {
			mActivity = new WeakReference<CaseShareNewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CaseShareNewActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			// Every message, including each single upload report, hides the loading dialog before
			// it is dispatched.
			theActivity.hideLoadingDialog();
			switch (msg.what) {
			case 1:
				theActivity.afterSaveCase(msg.getData().getString("resultJsonStr"));

				break;

			case 3: {
				theActivity.uploadPictureSuccess(msg);
				break;
			}
			case 2:
				theActivity.submitPicturePreFailure((String) msg.obj);
				break;

			case 5:
				theActivity.submitPicturePreFailure("网络异常，请稍后重试");
				break;

			case 6:
				theActivity.deletePicProcess(msg);
				break;

			case 301:
				theActivity.showCameraPermissionForTakePhoto("上传图片");
				break;

			case 10001:
				theActivity.afterPickPhotos(msg.getData().getStringArrayList("selectedPics"));
				break;

			default:
				break;
			}

		}
	}
}
