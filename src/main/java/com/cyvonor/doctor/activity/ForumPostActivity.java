/*
 * Lets a signed-in user write a forum post and publish it. The post needs at least 10 trimmed
 * characters and can carry up to two pictures from the gallery or the camera. Each picked picture
 * is shown as a square thumbnail in picLL, and its file path is kept in pathList. Tapping post
 * first uploads each picture on its own thread; a ForumPostThread then sends the text, account
 * number, group id and returned picture URLs. Worker threads report back only through the
 * main-thread handler, which gathers upload results into urls and starts the post once all have
 * arrived. On success it closes the screen; on failure it re-enables the post button.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Patient;
import com.cyvonor.thirdparty.icon.ModifyAvatarDialog;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.MyLinearLayout4;
import com.cyvonor.view.MyTextView;
import com.cyvonor.view.MyXYImageView;
import com.cyvonor.view.MyXYImageView16;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ForumPostActivity extends Activity implements View.OnClickListener{
	
	private TitleImageView backTV;
	private TextView postTV;
	private EditText contentET; //帖子输入框
	private DialogLoading dialog_load;
	private LayoutInflater inflater;
	/**
	 * Full display width in pixels; it sizes the text box, its font and the thumbnail decode
	 * limit.
	 */
	private int screenWidth; //手机屏幕的占用宽度；
	/**
	 * Paths in the order they were picked; the thumbnail at index i in picLL and upload slot i
	 * (urls[i]) both refer to pathList.get(i).
	 */
	private List<String> pathList; //记录所有添加的图片的路径
	private String content; //主题内容
	private String mNickName; //用户昵称
	private String mAccountNo; //用户账号
	private SharedPreferences sharedata;
	private boolean isUpdatingNickName; //判断是否正在更新昵称
	/**
	 * Number of uploads started for the current attempt, min(2, pathList.size()); the handler
	 * compares resultNumber against it to know when to post.
	 */
	private int upLoadThreadCount; //用来记录有多少个线程正在上传图片
	/**
	 * Upload results received in the current attempt, counting failures as well as successes.
	 */
	private int resultNumber;
	/**
	 * Slot i receives the URL for pathList.get(i); a slot stays null when that upload fails.
	 */
	private String[] urls = new String[2]; //上传图片成功后的返回的url
	private boolean isUploading; //当前正在上传图片
	
	private MyLinearLayout4 picLL;
	private MyTextView addPicTV;
	private MyXYImageView addIV;
	
	/**
	 * Forum group the post is sent to, read from the groupId extra; -1 when the extra is absent.
	 */
	private int groupId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_post);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		upLoadThreadCount = 0;
		resultNumber = 0;
		isUpdatingNickName = false;
		isUploading = false;
		float density = dm.scaledDensity;  
		pathList = new ArrayList<String>();
		contentET = findViewById(R.id.content_et);
		// Box height is 0.618 of the screen width, e.g. 667 px on a 1080 px wide screen.
		contentET.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(screenWidth * 0.618)));
		// setTextSize takes sp, so dividing by scaledDensity gives a font of screenWidth/18
		// pixels: 1080 px with scaledDensity 3 gives 20 sp, that is 60 px, or roughly 18
		// full-width characters a line.
		contentET.setTextSize(screenWidth/(18 * density));
		contentET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The post label turns white once the trimmed text reaches 10 characters, the same
				// limit onClick enforces; this only changes the colour and does not disable the
				// label.
				if (s.toString().trim().length() >= 10)
					postTV.setTextColor(getResources().getColor(R.color.white));
				else
					postTV.setTextColor(getResources().getColor(R.color.lightwhite));
			}
		});
		
		backTV = findViewById(R.id.toback);
		backTV.setOnClickListener(this);
		postTV = findViewById(R.id.post_tv);
		postTV.setOnClickListener(this);
		picLL = findViewById(R.id.pic_ll);
		addPicTV = findViewById(R.id.add_pic_tv);
		addPicTV.setTextScale(18);
		inflater = LayoutInflater.from(this);
		addIV = findViewById(R.id.add_iv);
		addIV.setOnClickListener(this);
		
		// The login name saved in the "data" preferences is the account number, and onClick also
		// uses it as the key for the stored patient JSON.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		mNickName = "";
		dialog_load = new DialogLoading(this);
		
		groupId = getIntent().getIntExtra("groupId", -1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.toback:
				finish();
				break;
			case R.id.post_tv:
				// A tap is rejected while this attempt's pictures are still uploading, so a second
				// round cannot start over the current urls.
				if (isUploading) { //如果还在上传图片
					Toast.makeText(this, "图片上传中", Toast.LENGTH_SHORT).show();
					return;
				}
				content = contentET.getText().toString().trim();
				if (content.length() == 0) {
					Toast.makeText(this, "发帖内容不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if (content.length() < 10) {
					Toast.makeText(this, "发帖内容不得少于10个字符", Toast.LENGTH_SHORT).show();
					return;
				}
				// When patient data is stored under the account number and the nickname is still
				// empty, this tap only builds a nickname and returns without posting. The nickname
				// is the first character of the full name plus 女士 or 先生. Because mNickName is then
				// non-empty, the next tap goes on to publish.
				if (mNickName != null || mNickName.equals("")) {
					String patientStr = sharedata.getString(mAccountNo, "");
					if (!patientStr.equals("")) { //已保存过患者信息
						Gson gson = new Gson();
						Patient patient = gson.fromJson(patientStr, Patient.class);
						if (mNickName == null || mNickName.equals("")) { //如果用户昵称为空
							String sex = "";
							if (patient != null && patient.getSex() != null && patient.getSex().equals("女"))
								sex = "女士";
							else
								sex = "先生";
							// Falls back to the salutation alone if the stored patient parses to
							// null or has an empty full name.
							if (patient != null && !TextUtils.isEmpty(patient.getFullName()))
								mNickName = patient.getFullName().substring(0, 1) + sex;
							else
								mNickName = sex;
							if (!isUpdatingNickName) {
								isUpdatingNickName = true;
							}
							return;
						}
					}
				}
				// The post button is disabled and the loading dialog shown before any thread
				// starts; the handler later re-enables the button on failure or finishes the
				// activity on success.
				if (!isLoading) {
					postTV.setEnabled(false);
					dialog_load.show();
					urls = new String[2];
					if (pathList.size() == 0) { //直接发表帖子
						isLoading = true;
						new ForumPostThread().start();
					} else { //上传完后发表
						isUploading = true;
						// One upload runs per picture, two at most; with one picture
						// upLoadThreadCount is 1 and the post starts after that single result.
						upLoadThreadCount = Math.min(2, pathList.size());
						resultNumber = 0;
						for (int i = 0; i < upLoadThreadCount; i++) {
							uploadFile(pathList.get(i), i);
						}
					}
				}
				break;
			case R.id.add_iv:
				// Caps selection at two pictures, matching the two slots in urls.
				if (pathList.size() >= 2) {
					Toast.makeText(this, "最多只能添加两张图片", Toast.LENGTH_SHORT).show();
					return;
				}
				ModifyAvatarDialog modifyAvatarDialog = new ModifyAvatarDialog(this){
					
					@Override
					public void doGoToImg() {
						dismiss();
						Intent intent = new Intent(); 
				        /* 开启Pictures画面Type设定为image */
				        intent.setAction(Intent.ACTION_PICK);
				        intent.setType("image/*"); 
				        /* 取得相片后返回本画面 */
				        startActivityForResult(intent, FLAG_CHOOSE_IMG);
					}
					
					@Override
					public void doGoToPhone() {
						dismiss();
						String status = Environment.getExternalStorageState();
						// Capture is attempted only when external storage is mounted; otherwise
						// the dialog just closes.
						if (status.equals(Environment.MEDIA_MOUNTED)) {
						    try {
						    	localTempImageFileName = "";
						        // The name is the current time in milliseconds plus .png. It is
						        // held in a static field, so onActivityResult can rebuild the same
						        // file after the camera returns, even if this activity was
						        // recreated within the same process.
						        localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
						        File filePath = new File(MyApplication.getInstance().getFileFolder("/.anan") + "/forum/");
						        if (!filePath.exists()) {
						            filePath.mkdirs();
						        }

						        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						        File f = new File(filePath, localTempImageFileName);
						        // Below Android N a plain file URI is passed. From N on, file URIs
						        // in intents raise FileUriExposedException for apps targeting N or
						        // later. So the file is exposed through the FileProvider
						        // authority, and every app that resolves the capture intent gets
						        // read and write access to it.
						        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
						        	 Uri uri = Uri.fromFile(f);
						             intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						        } else {
						        	String fileProviderName = "com.cyvonor.doctor.activity.fileprovider";
						        	Uri imgUri =  FileProvider.getUriForFile(ForumPostActivity.this.getApplicationContext(), fileProviderName, f);
						        	List<ResolveInfo> resInfoList=getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
						            for (ResolveInfo resolveInfo : resInfoList) {
						                String packageName = resolveInfo.activityInfo.packageName;
						                getApplicationContext().grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						            }

						            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
						        }
						        intent.putExtra("orientation", 0); 
						        startActivityForResult(intent, FLAG_CHOOSE_PHONE);
						    } catch (ActivityNotFoundException e) {

						    }
						}
					}
				};
				// The dialog title is centred and set to 25 dp through spans covering the whole
				// string.
				AlignmentSpan.Standard as  =  new  AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);    
				AbsoluteSizeSpan ass = new AbsoluteSizeSpan(25, true);  
				SpannableStringBuilder ssb  =   new  SpannableStringBuilder();    
				String str = getString(R.string.gl_choose_title);  
		        ssb.append(str);   
		        ssb.setSpan(as, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		        ssb.setSpan(ass, 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        modifyAvatarDialog.setTitle(ssb);  
				
				modifyAvatarDialog.show();
				break;
				
			default:
				break;
		}
	}
	

	/**
	 * Request codes for gallery pick and camera capture, matched in onActivityResult.
	 */
	private static final int FLAG_CHOOSE_IMG = 5;
	private static final int FLAG_CHOOSE_PHONE = 6;
	private static String localTempImageFileName = "";
	/**
	 * Set only on the no-picture path and cleared when ForumPostThread ends; while it is true,
	 * onClick and FLAG_FORUM_POST do not start a new attempt.
	 */
	private boolean isLoading = false;
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        if( requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK )
        {
        	if( data != null )
        	{
				Uri uri = data.getData();
				// A URI with an authority is treated as a content URI, and its file path is read
				// from the MediaStore DATA column. A URI without one is used directly as a file
				// path.
				if( !TextUtils.isEmpty(uri.getAuthority()) )
				{
					//查询选择图片
					Cursor cursor = getContentResolver().query(
							uri,
							new String[] { MediaStore.Images.Media.DATA },
							null,
							null,
							null);
					//返回 没找到选择图片
					if (null == cursor) {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						
						return;
					}

					//光标移动至开头 获取图片路径
					cursor.moveToFirst();
					// Only the first row is used; a null path is reported as picture not found.
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
					if (path == null) {
						Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
						return;
					}
					Log.i("iamge path", "path=" + path);
					// addPic gets the current size before the path is appended, so the thumbnail
					// sits at the same index as its path.
					addPic(path, pathList.size());
					pathList.add(path);
				}
				else
				{
					Log.i("iamge path", "path=" + uri.getPath());
					addPic(uri.getPath(), pathList.size());
					pathList.add(uri.getPath());
				}
			}
        }
        else if( requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK)
        {
        	// The camera result carries no data, so the photo is found by rebuilding the folder
        	// and the static file name set in doGoToPhone.
        	File path =new File(MyApplication.getInstance().getFileFolder("/.anan") + "/forum/");
        	if (!path.exists()) {
        		path.mkdirs();
        	}
        	
        	File f = new File(path,localTempImageFileName);
        	Log.i("iamge path", "path=" + f.getAbsolutePath());
        	String images = f.getAbsolutePath();
        	if (images != null && !images.equals("")) {
        		addPic(images, pathList.size());
        		pathList.add(images);
        	}
        }
    }
	
	/**
	 * Runs one upload on a new thread and posts exactly one FLAG_UPLOAD_SUCCESS with arg1 = order.
	 * obj holds the URL only when the server answers errorCode ACK. Because every outcome posts,
	 * the handler's count reaches upLoadThreadCount even when uploads fail.
	 */
	public void uploadFile(final String filePath, final int order){
		String actionUrl = "https://m.clinic.example/gateway/uploadPic.action?picType=topic";
		// The upload name is the text after the last slash, e.g. /pics/forum/photo.png gives
		// photo.png.
		final String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		Log.e("上传文件名", fileName);
		new Thread(new Runnable() {
			public void run() {
				try {
					boolean flag = false;
					String result = FileUploadUtil.uploadForumPicFile(actionUrl, filePath, fileName);
					if (result == null || result.equals("")) { //如果返回值为空
						Log.e("上传图片返回值", "为空");
					} else {
						Log.e("上传图片返回值", result);
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.getString("errorCode") != null && jsonObject.getString("errorCode").equals(("ACK"))) { //如果正常获取到返回值
							String url = jsonObject.getString("result");
							if (url != null) {
								flag = true;
								Message message = handler.obtainMessage(FLAG_UPLOAD_SUCCESS);
								message.arg1 = order;
								message.obj = url;
								message.sendToTarget();
							}
							
						}
					}
					if (!flag) {
						Message message = handler.obtainMessage(FLAG_UPLOAD_SUCCESS);
						message.arg1 = order;
						message.sendToTarget();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Message message = handler.obtainMessage(FLAG_UPLOAD_SUCCESS);
					message.arg1 = order;
					message.sendToTarget();
				}
			}
		}).start();

	}
	
	private static final int FLAG_UPLOAD_SUCCESS = 3;
	private static final int FLAG_FORUM_POST = 4;
	private static final int FLAG_FORUM_POST_FINISH = 1;
	private static final int FLAG_FORUM_POST_FAIL = 2;
	private static final int FLAG_FORUM_POST_SHOW_ERROR_MSG = 5;
	
	/**
	 * The handler is created on the main thread while the activity is constructed, so every branch
	 * runs on the UI thread. This serialises the resultNumber and urls updates coming from the two
	 * upload threads.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FLAG_UPLOAD_SUCCESS:
					// With two pictures, the first result makes resultNumber 1 and waits; the
					// second makes it 2, equal to upLoadThreadCount, so the post starts with
					// whichever URLs arrived.
					resultNumber++;
					String url = (String)msg.obj;
					urls[msg.arg1] = url;
					if (resultNumber >= upLoadThreadCount) { //都上传完成了
						isUploading = false;
						new ForumPostThread().start();
					}
					break;
				case FLAG_FORUM_POST_FINISH:
					if (dialog_load.isShowing()) {
						dialog_load.dismiss();
					}
					setResult(RESULT_OK);
					finish();
					break;
				// Repeats the attempt start from onClick, but does not disable the post button.
				case FLAG_FORUM_POST:
					if (!isLoading) {
						dialog_load.show();
						urls = new String[2];
						if (pathList.size() == 0) { //直接发表帖子
							isLoading = true;
							new ForumPostThread().start();
						} else { //上传完后发表
							isUploading = true;
							upLoadThreadCount = Math.min(2, pathList.size());
							resultNumber = 0;
							for (int i = 0; i < upLoadThreadCount; i++) { //最多开启两个线程上传图片
								uploadFile(pathList.get(i), i);
							}
						}
					}
					break;
				// The server rejected the post with a message: the dialog is closed, the button
				// re-enabled and the message shown.
				case FLAG_FORUM_POST_FAIL:
					if (dialog_load.isShowing()) {
						dialog_load.dismiss();
					}
					postTV.setEnabled(true);
					Toast.makeText(ForumPostActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
					break;
				// No usable reply or an exception: the dialog is closed and the button re-enabled,
				// with no toast.
				case FLAG_FORUM_POST_SHOW_ERROR_MSG:
					if (dialog_load.isShowing()) {
						dialog_load.dismiss();
					}
					postTV.setEnabled(true);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * 发帖
	 *
	 */
	private class ForumPostThread extends Thread {
		public void run() {
			try {
				boolean isSuccess = false;
				String url = "https://m.clinic.example/gateway/addTopicV2.action";
				Map<String, String> map = new HashMap<String, String>();
				// The account number goes into both fromAccountNo and doctorAccountNo, alongside
				// the fixed type doctor and the group id as text.
				map.put("content", content);
				Log.e("content", content);
				map.put("fromAccountNo", mAccountNo);
				Log.e("fromAccountNo", mAccountNo);
				map.put("fromAccountType", "doctor");
				Log.e("fromAccountType", "doctor");
				map.put("doctorAccountNo", mAccountNo);
				Log.e("doctorAccountNo", mAccountNo);
				// The urls slots are cleared at the start of each attempt, so only this attempt's
				// results are sent.
				map.put("pic1", urls[0]);
				Log.e("pic1", "" + urls[0]);
				map.put("pic2", urls[1]);
				Log.e("pic2", "" + urls[1]);
				map.put("groupId", groupId + "");
				// synPost blocks this worker thread; a null reply falls through to the generic
				// error message below.
				String post = WebRequestUtils.getInstance(getApplicationContext()).synPost(url, map);
				if (post != null) {
					WebRequestUtils.getInstance(getApplicationContext()).setDefaultSetting();
					Log.e("收到发布主题返回值", post);
					JSONObject jsonObject = new JSONObject(post);
					if (jsonObject.has("errorCode")) {
						if (jsonObject.getString("errorCode") != null && jsonObject.getString("errorCode").equals(("ACK"))) { //如果正常获取到返回值
							isSuccess = true;
							handler.sendEmptyMessage(FLAG_FORUM_POST_FINISH);
						} else { //如果失败
							if (jsonObject.has("message")) {
								String message = jsonObject.getString("message");
								if (message != null) {
									Message message1 = handler.obtainMessage(FLAG_FORUM_POST_FAIL);
									message1.obj=message;
									message1.sendToTarget();
									// isSuccess means a message was handed to the handler, so a
									// server failure carrying a message also counts and suppresses
									// the generic error.
									isSuccess = true;
								}
							}
						}
					}
				}
				if (!isSuccess) { //如果服务器没正常响应
					handler.sendEmptyMessage(FLAG_FORUM_POST_SHOW_ERROR_MSG);
				}
				// Cleared on every exit so a later tap can start another attempt.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
				handler.sendEmptyMessage(FLAG_FORUM_POST_SHOW_ERROR_MSG);
			}
			super.run();
		}
	}
	
	private class UpdateNickNameThread extends Thread {
		public void run() {
			super.run();
		}
	}

	/**
	 * Inflates one thumbnail, inserts it into picLL at order and wires its delete icon to remove
	 * both the view and the path. pathList.remove works by value, so if the same path was added
	 * twice, the first copy is removed.
	 */
	private void addPic(String path, int order) {
		final View itemView = inflater.inflate(R.layout.view_forum_pic, null);
		MyXYImageView img = itemView.findViewById(R.id.image);
		img.setImageBitmap(createBitmap(path));
		picLL.addView(itemView, order);
		MyXYImageView16 deleteIV =   itemView.findViewById(R.id.delete_iv);
		deleteIV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				picLL.removeView(itemView);
				pathList.remove(path);
			}
		});
	}
	
	/**
	 * Decodes a downscaled bitmap and centre-crops it to a square; any decode error yields null.
	 */
	public Bitmap createBitmap(String path)
    {
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            int be = 1;
            // The factor doubles until either side fits within a quarter of the screen width. On a
            // 1080 px screen the limit is 270. A 4000x3000 image goes through factors 1, 2, 4, 8
            // and stops at 16, where its width of 250 fits.
            while (originalWidth / be > screenWidth / 4
                    && originalHeight / be > screenWidth / 4)
                be *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = be;
            options.inJustDecodeBounds = false;
            options.outHeight = 0;
            options.outWidth = 0;
            bitmap = BitmapFactory.decodeFile(path, options);
            // Square images are returned as they are; otherwise the longer side is centre-cropped
            // to the shorter, e.g. about 250x187 becomes 187x187.
            if (bitmap.getHeight() == bitmap.getWidth())
                return bitmap;
            if (bitmap.getHeight() > bitmap.getWidth())
            {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                        bitmap.getWidth(), bitmap.getWidth());
            } else
            {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                        bitmap.getHeight(), bitmap.getHeight());
            }
            return bitmap;
        } catch (Exception e)
        {
            return null;
        }
    }
	
}
