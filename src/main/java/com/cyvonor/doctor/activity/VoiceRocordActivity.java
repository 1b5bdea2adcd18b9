/*
 * Runs the screen where a doctor answers a patient's question by recording a voice reply, which is
 * converted to MP3, uploaded and then posted as the answer. onCreate reads the question from the
 * intent, asks the server for its detail and fills in the text, patient icon and up to three
 * pictures. Tapping the round button starts an AudioRecorder2Mp3Util and a one-second Timer; a
 * second tap, or the timer passing MAX_RECORD, calls stopRecord, which rejects short takes or
 * converts the take on a worker thread. Worker and timer threads share time, FLAG_CURRENT_RECORD,
 * util and the file names with the UI thread, and post their results to the handler. Server
 * replies for every action come back through onSuccess and onFailure, which tell them apart by the
 * action URL.
 */
package com.cyvonor.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Patient;
import com.cyvonor.model.QuestionsBean;
import com.cyvonor.thirdparty.zoomimage.PicturePreviewActivity;
import com.cyvonor.thread.FixedThreadPool;
import com.cyvonor.util.AudioRecorder2Mp3Util;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.CircleProgressView;
import com.cyvonor.view.MyForumImageView;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRocordActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;
	@ViewInject(id = R.id.tv_title1)
	private TextView tvPatientName;
	@ViewInject(id = R.id.tv_title2)
	private TextView tvCost;
	@ViewInject(id = R.id.mriv_voice_icon2)
	private MyRoundImageView2 mriv2;
	@ViewInject(id = R.id.tv_question_time)
	private TextView tvCreateTime;
	@ViewInject(id = R.id.tv_report_content)
	private TextView tvContent;
	@ViewInject(click = "click", id = R.id.pic_iv_1)
	private MyForumImageView mfiv1;
	@ViewInject(click = "click", id = R.id.pic_iv_2)
	private MyForumImageView mfiv2;
	@ViewInject(click = "click", id = R.id.pic_iv_3)
	private MyForumImageView mfiv3;
	@ViewInject(click = "click", id = R.id.iv_re_recording)
	private TextView ivReRecording;
	@ViewInject(click = "click", id = R.id.iv_send)
	private TextView ivSend;
	@ViewInject(click = "click", id = R.id.iv_recording)
	private ImageView ivRecording;
	@ViewInject(click = "click", id = R.id.tv_addPatientToPrescription)
	private TextView toPrescription;
	@ViewInject(id = R.id.tv_prompt)
	private TextView tvPrompt;
	@ViewInject(id = R.id.circleProgressbar)
	private CircleProgressView mCircleBar;
	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout rlLoading;
	@ViewInject(id = R.id.tv_answer_hint)
	private TextView tvAnswerHint;
	@ViewInject(id = R.id.rl_title)
	private RelativeLayout rlTitle;
	@ViewInject(id = R.id.tv_record_time)
	private TextView tvRecordTime;

	/**
	 * The question being answered, taken from the intent extra "question"; it is null if the extra
	 * is absent, and then initView shows nothing and no detail request is made.
	 */
	private QuestionsBean question;
	private String timeStr;
	// 用来记录录音开始和结束
	private boolean isRecording = false;
	/**
	 * Recorder for the current take; it is null before the first recording and after a rejected
	 * short take or onPause closes it, so the next recordVoice builds a fresh one.
	 */
	private AudioRecorder2Mp3Util util = null;
	/**
	 * Holds only the timer from the latest recordVoice call; stopRecord and onDestroy cancel it.
	 */
	private Timer timer;
	private MediaPlayer mediaPlayer;
	/**
	 * Length of the current take in milliseconds. Only the timer adds to it, in steps of 1000, so
	 * it always holds whole seconds; refreshView sets it back to 0.
	 */
	private long time = 0;
	/**
	 * Full path without extension, made from the voice folder and the start date-time; the
	 * recorder writes fileName + ".raw" and fileName + ".mp3".
	 */
	private String fileName;
	/**
	 * Non-empty only once a take is converted (set by REFRESH). While it is set, the round button
	 * plays the take instead of recording.
	 */
	private String fileMp3Name;
	/**
	 * Besides the listed values, the timer's first tick turns 1 into 3, which marks that it has
	 * reset time for this take.
	 */
	private int FLAG_CURRENT_RECORD = 0; // 0 停止 1 开始 2 完成 3恢复
	private long MIN_RECORD = 15000; // 最小录音时间(毫秒)
	private long MAX_RECORD = 120000; // 最大录音时间(毫秒)
	/**
	 * Screen width in pixels, used to size picture thumbnails and round icons in loadPic.
	 */
	private int width;
	/**
	 * Codes 1 to 7 are what messages may carry in what; code 1 (picture or icon ready) is used as
	 * a bare number.
	 */
	private static final int UPDATE_TIME = 3;
	private static final int LOAD_RECORD_FAILED = 5;
	private static final int LOAD_RECORD_SUCCESS = 4;
	private static final int REFRESH = 2; // 录制完成后刷新页面
	private static final int RETURN_ADDPATIENT = 6;
	private static final int RETURN_CHAT_STATUS = 7;
	private SharedPreferences sharedata;
	private String doctorAccountNo;
	private boolean isPlay;
	/**
	 * Folder prefix for downloaded question pictures; a picture's local path is picDir + the
	 * server path of the picture.
	 */
	private String picDir;
	/**
	 * Set from the question-detail reply: 0 means add the patient first, 1 means open a chat, and
	 * -1 (no reply yet) makes the prescription button do nothing.
	 */
	private int chatStatus = -1;
	/**
	 * List position of the question in the caller, sent back with RESULT_OK after a successful
	 * answer; -1 when the extra is absent.
	 */
	private int position;

	/**
	 * Created with no looper argument, so it is bound to the thread that builds the activity, the
	 * UI thread; worker, timer and download threads reach the views only through its messages.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH: // 录音完成,刷新界面
				ivRecording.setEnabled(true);
				// Setting the MP3 name here is what moves the round button into playback mode in
				// click. cleanFile(1) is the same call stopRecord makes on a rejected short take.
				fileMp3Name = fileName + ".mp3";
				rlLoading.setVisibility(View.GONE);
				ivRecording.setBackgroundResource(R.drawable.luyin_start);
				ivReRecording.setVisibility(View.VISIBLE);
				ivSend.setVisibility(View.VISIBLE);
				if (util != null) {
					util.cleanFile(1);
				}

				break;
			// Upload results arrive here in both cases. A non-empty obj is the server code for the
			// uploaded voice and goes on to addAnswer. A missing or empty obj hides the loading
			// overlay sendRecord showed and shows the upload-failed toast.
			case LOAD_RECORD_FAILED: {
				if (TextUtils.isEmpty((String) msg.obj)) {
					rlLoading.setVisibility(View.GONE);
					Toast.makeText(VoiceRocordActivity.this, "录音上传失败", Toast.LENGTH_SHORT).show();
				} else {
					postRecord((String) msg.obj);
				}

			}
				break;
			// Posted by the timer once time passes MAX_RECORD, after it has cancelled itself. Both
			// closing paths call stopRecord(true); time is then 121000, well over MIN_RECORD, so
			// the take is converted and kept.
			case LOAD_RECORD_SUCCESS: {
				mCircleBar.setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(VoiceRocordActivity.this);
				builder.setTitle("提示");
				builder.setMessage("录制的时长超过2分钟");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface di, int which) {
						stopRecord(true);

					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface di) {

						stopRecord(true);

					}
				});
				builder.show();
			}
				break;
			case UPDATE_TIME:
				// obj is the elapsed time in milliseconds as text; for "16000" the label shows the
				// formatted 16 seconds and the progress ring moves to 16, so the ring counts whole
				// seconds.
				String timeSS = (String) msg.obj;
				timeStr = UtilDate.long2String(Long.parseLong(timeSS), UtilDate.TIME_WITHOUT_HOUR_EN);
				tvRecordTime.setText(timeStr);
				int i = Integer.parseInt(timeSS) / 1000;
				mCircleBar.setProgress(i);
				break;
			// Message 1 carries the picture path that finished loading, or the patient's account
			// number once his icon is cached. It is matched against the three question pictures
			// and the patient to pick the view. A message with no obj matches none of them, unless
			// a picture field is null.
			case 1:
				// 下载图片完成之后发送消息
				String code = (String) msg.obj;
				if (TextUtils.equals(code, question.getPic1())) {
					showPic(code, mfiv1);
				} else if (TextUtils.equals(code, question.getPic2())) {
					showPic(code, mfiv2);

				} else if (TextUtils.equals(code, question.getPic3())) {
					showPic(code, mfiv3);

				} else if (TextUtils.equals(code, question.getPatientAccountNo())) {
					mriv2.setImageBitmap(ImageCache.getInstance().getBitmap(code));
				}
				break;
			// Reached after the server accepted adding the patient; the patient is fetched next so
			// his record screen can be opened.
			case RETURN_ADDPATIENT:
				getPatientFromNet();
				break;
			case RETURN_CHAT_STATUS:
				// Any other value, including the -1 default, leaves the button text as the layout
				// set it.
				if(chatStatus == 0){
					toPrescription.setText("问诊开方");
				}else if(chatStatus == 1){
					toPrescription.setText("加患者问诊开方");
				}
				break;
			}
		}

	};

	/**
	 * Sends the uploaded voice code as the answer to this question; the reply is handled in
	 * onSuccess under the addAnswer action.
	 */
	private void postRecord(String code) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("doctorAccountNo", doctorAccountNo);
		paramsMap.put("questionId", question.getQuestionId() + "");
		paramsMap.put("voiceUrl", code);
		// The timer stops after time passes MAX_RECORD, so time can be 121000; clamping reports
		// 120 seconds rather than 121.
		if (time > MAX_RECORD) {
			time = MAX_RECORD;
		}
		paramsMap.put("seconds", time / 1000 + "");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.server.example/gateway/addAnswer.action",
				paramsMap, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_record);

		// Taken once here; loadPic later derives thumbnail sizes from it.
		width = getResources().getDisplayMetrics().widthPixels;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// An empty string if the doctor's login name was never stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		picDir = MyApplication.getInstance().getFileFolder("/.anan");
		// initData must run first, since initView reads the question it loads.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void init() {

		initData();
		initView();

	}

	private void initView() {
		if (question != null) {
			// The price is cut to an int, so 9.9 shows as 9.
			tvCost.setText("已支付￥" + (int) question.getPrice());
			tvCreateTime.setText("提问于：" + question.getCreatedOn() + " ,48小时内未回复将退费。");
			tvContent.setText(question.getContent());

			String patientName = question.getNickName();

			tvPatientName.setText(patientName + "的提问");

			showIcon(mriv2, question.getPatientAccountNo(), question.getPatientPic(), question.getNickName());

			String pic1 = question.getPic1();
			String pic2 = question.getPic2();
			String pic3 = question.getPic3();
			if (!TextUtils.isEmpty(pic1)) {
				showPic(pic1, mfiv1);
				// The tag holds the local file path where loadPic saves the picture; click passes
				// it to the preview screen.
				mfiv1.setTag(picDir + pic1);
			} else {
				mfiv1.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(pic2)) {
				showPic(pic2, mfiv2);
				mfiv2.setTag(picDir + pic2);
			} else {
				mfiv2.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(pic3)) {
				showPic(pic3, mfiv3);
				mfiv3.setTag(picDir + pic3);
			} else {
				mfiv3.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 没有头像显示默认头像
	 */
	private void showDefaultIcon(String gender, ImageView view) {
		// A null gender leaves whatever image the view already shows; any text other than the two
		// matched titles gets the male icon.
		if (gender != null) {
			if (gender.contains("先生")) {
				view.setImageResource(R.drawable.icon_man);
			} else if (gender.contains("女士")) {
				view.setImageResource(R.drawable.icon_women);
			} else {
				view.setImageResource(R.drawable.icon_man);
			}
		}
	}

	/**
	 * Looks for the icon in four places in turn: the memory cache keyed by account, an empty
	 * picture name (default icon), a file already saved on disk, and finally a download. The
	 * download runs on a new thread and posts message 1 with the account, which the handler
	 * matches against the patient's account number to swap in the cached bitmap.
	 */
	private void showIcon(final ImageView view, final String account, final String filePic, final String gender) {
		if (ImageCache.getInstance().getBitmap(account) != null) {
			view.setImageBitmap(ImageCache.getInstance().getBitmap(account));
		} else if (TextUtils.isEmpty(filePic) || "".equals(filePic.trim())) {
			showDefaultIcon(gender, view);
		} else {
			String appRoot = MyApplication.getInstance().getFileFolder("/.anan");
			String iconSrc = appRoot + "/account/icon/";
			File iconDir = new File(iconSrc);
			if (!iconDir.exists()) {
				iconDir.mkdirs();
			}
			// The stored icon keeps the extension of filePic, which also picks PNG or JPEG when
			// saving. A filePic with no "." gets no suffix.
			final String suffix = FileUtil.getSuffix(filePic);
			final String filePath = iconSrc + File.separator + account + suffix;
			String url;
			// A bare file name gets the account-icon folder on the image server; a path with "/"
			// is appended to the server root as is.
			if (filePic.indexOf("/") < 0) { // 没有/ 表示头像图片的路径不完整，不包含服务器路径，因此需要拼接
				url = "https://image.server.example/media/account/" + filePic;
			} else {
				url = "https://image.server.example" + filePic;
			}
			final String fUrl = url;
			final File f = new File(filePath);
			if (f.exists()) {
				Bitmap bitmap = BitmapUtil.getBitmap(filePath);
				ImageCache.getInstance().save(account, bitmap);
				view.setImageBitmap(bitmap);
			} else {
				showDefaultIcon(gender, view);

				// The URL is marked as downloading so repeated calls for the same account do not
				// start a second thread.
				if (!ImageCache.getInstance().isDownloading(fUrl)) {
					ImageCache.getInstance().addDownloadingUrl(url);
					new Thread() {
						@Override
						public void run() {

							try {
								InputStream is = new URL(fUrl).openStream();
								Bitmap bitmap = BitmapFactory.decodeStream(is);
								is.close();

								if (bitmap != null) {
									// Any icon that is larger than 180 pixels or not square is cut
									// to a centred square; a 300x200 picture gives min(200, 300) =
									// 200, then min(180, 200) = 180, so a 180x180 thumbnail.
									if (bitmap.getHeight() > 180 || bitmap.getWidth() > 180
											|| bitmap.getHeight() != bitmap.getWidth()) {
										int w = Math.min(bitmap.getHeight(), bitmap.getWidth());
										w = Math.min(180, w);
										bitmap = ThumbnailUtils.extractThumbnail(bitmap, w, w);
									}

									ImageCache.getInstance().save(account, bitmap);
									// The screen is told before the file is written, so the icon
									// appears without waiting for the disk.
									handler.obtainMessage(1, account).sendToTarget();
									setPriority(Thread.MIN_PRIORITY);
									Thread.yield(); // 让出cpu,尽快刷新界面头像显示
									try {

										f.createNewFile();
										FileOutputStream fo = new FileOutputStream(f);
										if (suffix.equals(".png"))
											bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
										else
											bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo);
										fo.flush();
										fo.close(); // 很重要，不关闭不会将buffer中图片存储到file中
									} catch (FileNotFoundException e1) {
										e1.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							} catch (java.io.IOException e2) {
								// A failed download is recorded in the cache under its URL;
								// nothing is posted, so the default icon stays.
								ImageCache.getInstance().recordDownloadFailure(fUrl);
								e2.printStackTrace();
							}
							super.run();
						}
					}.start();
				}
			}
		}
	}

	private void initData() {
		// Both extras are read before anything else uses question or position.
		question = (QuestionsBean) getIntent().getSerializableExtra("question");
		position = getIntent().getIntExtra("position", -1);
		if(question != null){
			// The reply sets chatStatus, which decides what the prescription button does.
			getQuestionInfo(question.getQuestionId()+"");
		}
	}

	public void click(View v) {
		// Clicks for every view bound with click = "click" arrive here and are told apart by view
		// id.
		switch (v.getId()) {
		case R.id.iv_re_recording:
			rerecording();
			break;
		case R.id.iv_send:
			sendRecord();
			break;
		case R.id.iv_recording:
			// The round button has three roles, checked in order: once a converted take exists it
			// toggles playback, during a recording it stops the recording, and otherwise it starts
			// a new one.
			if (!TextUtils.isEmpty(fileMp3Name)) {
				Log.e("播放录音", "播放录音");

				if (isPlay) {
					ivRecording.setBackgroundResource(R.drawable.luyin_start);
					tvPrompt.setText("轻按下方按钮试听录音");
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer = null;
					}
					isPlay = false;
				} else {
					ivRecording.setBackgroundResource(R.drawable.luyin_stop);
					tvPrompt.setText("播放中...");
					play(getApplication(), fileMp3Name);
					isPlay = true;
				}

			} else if (isRecording) {
				// check=true applies the 15-second minimum.
				stopRecord(true);
			} else {
				recordVoice(false);
			}

			break;

		case R.id.toback:
			finish();
			break;

		case R.id.tv_addPatientToPrescription:
				// Any state other than 0 (idle) stops the recording first with check=false, so
				// even a take shorter than 15 seconds is converted rather than thrown away.
				if (chatStatus == 0) {
					if (FLAG_CURRENT_RECORD != 0) {
						stopRecord(false);
					}
					addPatientToDoctor();
				} else if (chatStatus == 1) {
					if (FLAG_CURRENT_RECORD != 0) {
						stopRecord(false);
					}
					addChat();
				}
			break;
		case R.id.pic_iv_1:
		case R.id.pic_iv_2:
		case R.id.pic_iv_3:
			// Only picture views that initView made visible can be clicked, and those have a local
			// path set as their tag.
			String cc = (String) v.getTag();
			Intent intent = new Intent(this, PicturePreviewActivity.class);
			intent.putExtra("url", cc);
			intent.putExtra("isDemo", "N");
			startActivity(intent);
			break;

		}
	}

	/**
	 * The chat is requested with the patient as sender and the doctor as receiver; an ACK reply
	 * opens the chat screen in onSuccess.
	 */
	private void addChat() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("fromAccountNo", question.getPatientAccountNo());
		paramsMap.put("toAccountNo", doctorAccountNo);
		paramsMap.put("fromAccountType", "patient");
		paramsMap.put("toAccountType", "doctor");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.server.example/gateway/addChatV2.action",
				paramsMap, this);
	}

	/**
	 * The first step when chatStatus is 0; an ACK reply leads through RETURN_ADDPATIENT to
	 * getPatientFromNet.
	 */
	private void addPatientToDoctor() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("patientAccountNo", question.getPatientAccountNo());
		paramsMap.put("fromAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.server.example/gateway/addDoctorPatientByAccountNo.action", paramsMap, this);
	}

	/**
	 * The reply is read with Gson into a Patient, and his account number and guest flag are passed
	 * on to PatientRecordActivity.
	 */
	private void getPatientFromNet() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("patientAccountNo", question.getPatientAccountNo());
		paramsMap.put("fromAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.server.example/gateway/getPatientV3.action",
				paramsMap, this);
	}
	/**
	 * Only the chatStatus field of the reply is used; it updates the prescription button text
	 * through RETURN_CHAT_STATUS.
	 */
	private void getQuestionInfo(String questionId) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("questionId", questionId);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.server.example/gateway/getQuestionDetail.action",
				paramsMap, this);
	}

	/**
	 * The loading overlay stays shown until the upload fails or the addAnswer reply arrives in
	 * onSuccess or onFailure.
	 */
	private void sendRecord() {
		rlLoading.setVisibility(View.VISIBLE);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// fileMp3Name is the full path of the converted take; uploadFile keeps the part after the
		// last "/" as the uploaded name.
		uploadFile(fileMp3Name, 1);
	}

	private void rerecording() {
		
		// Throws away the current take and starts recording at once with a new recorder, since
		// recordVoice(true) always builds a new util.
		ivReRecording.setVisibility(View.GONE);
		ivSend.setVisibility(View.GONE);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		if (util != null) {
			// Mode 3 here, unlike the mode 1 used after conversion and on rejected takes.
			util.cleanFile(3);
		}
		fileName = null;
		fileMp3Name = null;
		Log.e("重录", "重录");
		FLAG_CURRENT_RECORD = 1;
		recordVoice(true);
	}

	private void stopRecord(boolean check) {
		// FLAG 2 also makes the timer cancel itself on its next tick.
		mCircleBar.setVisibility(View.GONE);
		isRecording = false;
		FLAG_CURRENT_RECORD = 2;
		if (timer != null) timer.cancel();
		tvPrompt.setText("轻按下方按钮试听录音");
		rlLoading.setVisibility(View.VISIBLE);
		// The button stays disabled until REFRESH arrives or the short-take branch turns it back
		// on, so the take cannot be restarted during conversion.
		ivRecording.setEnabled(false); // 录音过程中禁用点击
		// With check=true a take under MIN_RECORD is thrown away: stopped at 9000 ms, 9000 <
		// 15000, so the dialog asks for a new recording. With check=false any length is converted.
		if (time < MIN_RECORD && check) {// 录音时长低于最小录音时间
			if (util != null) {// 如果录音时间太短，没有必要再转换成mp3，清理raw，最后关闭流。
				util.cleanFile(1);
				util.close();
				// Closing and clearing util means the next recordVoice builds a new recorder with
				// new file names.
				util = null;
			}
			fileMp3Name = null;
			fileName = null;
			isRecording = false;
			ivRecording.setEnabled(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(VoiceRocordActivity.this);
			builder.setTitle("提示");
			builder.setMessage("录制的时长未超过15秒，请重新录制");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int which) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// refreshView hides the overlay this method showed and sets time and
							// FLAG back to 0.
							refreshView();
						}
					});

				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface di) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							refreshView();
						}
					});

				}
			});
			builder.show();
			return;
		}
		// The conversion runs off the UI thread. REFRESH is posted even when util is null, so the
		// loading overlay is always hidden afterwards.
		new Thread() {

			public void run() {

				if (util != null) {
					util.stopRecordingAndConvertFile(true);
				}
				handler.sendEmptyMessage(REFRESH);
			}

		}.start();
	}

	/**
	 * Starts a take: sets the recording state and UI, makes the voice folder, names the files from
	 * the current date and time, starts the recorder and schedules a timer that ticks every second
	 * from now. reRecord=true forces a new recorder.
	 */
	private void recordVoice(boolean reRecord) {

		isRecording = true;
		FLAG_CURRENT_RECORD = 1;
		ivRecording.setBackgroundResource(R.drawable.luyin_stop);
		tvAnswerHint.setVisibility(View.INVISIBLE);
		rlTitle.setVisibility(View.VISIBLE);
		tvPrompt.setText("轻按下方按钮结束录音");

		// The UI has already switched to recording mode when this check fails, and no recorder or
		// timer is started.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(getApplicationContext(), "外部存储卡出现异常，请检查!", Toast.LENGTH_SHORT).show();
			return;
		}
		String dateTime = UtilDate.formatDateToString(new Date(), UtilDate.DATE_TIME_EN);
		String path = MyApplication.getInstance().getFileFolder("/.anan") + "/media/voice/";
		File voiceDir = new File(path);
		if (!voiceDir.exists()) {
			voiceDir.mkdirs();
		}
		// This name, plus ".mp3", is what REFRESH later takes as the path to play and upload.
		fileName = path + dateTime;
		// A new recorder is created when none exists or when re-recording (reRecord=true). Otherwise the
		// existing instance is reused with the file names it was built with.
		if (util == null || reRecord) {
			util = new AudioRecorder2Mp3Util(null, fileName + ".raw", fileName + ".mp3");
		}
		util.startRecording();
		mCircleBar.setVisibility(View.VISIBLE);

		// The first tick runs at once and finds FLAG 1, so it resets time and counts 1000; ticks
		// 1000 to 120000 post UPDATE_TIME, and the 121st tick, at 121000, posts the over-length
		// message.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// stopRecord and onDestroy cancel the timer kept in the field. Each call to
				// recordVoice creates a new Timer.
				if (FLAG_CURRENT_RECORD == 2) {
					cancel();
				} else if (FLAG_CURRENT_RECORD == 1) {
					// 这个位置是为了保证录音正式开始之后才开始计时。
					time = 0;
					FLAG_CURRENT_RECORD = 3;
				}
				// The timer thread writes time while the UI thread reads it in stopRecord and
				// postRecord.
				time += 1000;
				// MAX_RECORD is 120000, so the limit trips at 121000, after about two minutes.
				if (time > MAX_RECORD) {
					cancel();
					handler.sendEmptyMessage(LOAD_RECORD_SUCCESS);
				} else {
					handler.obtainMessage(UPDATE_TIME, time + "").sendToTarget();
				}
			}
		}, 0, 1000);
	}

	// 上传录音文件，上传结果通过handler发送
	public void uploadFile(final String fileName, final int flag) {

		// For a path ending in "/voice/x.mp3" this gives "x.mp3", the name sent with the upload.
		final String tFile = fileName.substring(fileName.lastIndexOf("/") + 1);
		Log.e("上传文件名", tFile);
		Thread t = new Thread(new Runnable() {
			public void run() {

				boolean isSuccess = false;
				try {
					String result = FileUploadUtil.uploadForumPicFile(
							"https://m.server.example/gateway/uploadPic.action?picType=vedio", fileName, tFile);
					if (result != null && !result.equals("")) {
						Log.e("上传录音返回值", result);
						JSONObject jo = new JSONObject(result);
						// A reply without errorCode or result makes getString throw; the catch
						// then posts the empty failure message.
						if (jo.getString("errorCode") != null) {
							if (jo.getString("errorCode").equals("ACK")) {
								String code = jo.getString("result");
								if (code != null) {
									isSuccess = true;

									// 发送录音的服务器地址
									Message uploadDetailPic = handler.obtainMessage(LOAD_RECORD_FAILED);
									uploadDetailPic.obj = code;
									uploadDetailPic.sendToTarget();
								}
							}
						}

					} else {
						Log.e("上传录音返回值", "为空");
					}
					// isSuccess is set only when a code was posted, so each upload posts exactly
					// one LOAD_RECORD_FAILED message, with the code or empty.
					if (!isSuccess) {
						handler.sendEmptyMessage(LOAD_RECORD_FAILED);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including a JSON parse error, ends in the empty message,
					// which hides the overlay and shows the failure toast.
					handler.sendEmptyMessage(LOAD_RECORD_FAILED);
				}
			}
		});
		t.start();
	}

	/**
	 * 恢复到未录音的初始界面状态。
	 */
	public void refreshView() {
		
		// Only the views, time and FLAG are reset; callers clear util and the file names
		// themselves where needed.
		ivRecording.setBackgroundResource(R.drawable.luyin_big);
		tvAnswerHint.setVisibility(View.VISIBLE);
		ivReRecording.setVisibility(View.GONE);
		ivSend.setVisibility(View.GONE);
		rlTitle.setVisibility(View.GONE);
		rlLoading.setVisibility(View.GONE);
		time = 0;
		FLAG_CURRENT_RECORD = 0;
	}

	/**
	 * Plays the file at filePath, stopping any earlier player first; failures while setting up
	 * show a toast.
	 */
	public void play(final Context context, String filePath) {

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer = null;
		}
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// The prepared callback comes through the UI thread's looper after this method
			// returns, so the listener set on the next line still receives it.
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {

					// Only the button image and prompt are reset here; isPlay is left as it is.
					ivRecording.setBackgroundResource(R.drawable.luyin_start);
					tvPrompt.setText("轻按下方按钮试听录音");
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mb, int wht, int extra) {

					// Returning false makes the player call the completion listener, so an error
					// also resets the button and prompt.
					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen releases the player. A recording under way (a call comes in, another
		// screen opens) is stopped as the stop button stops it, which leaves it to be played, sent or
		// made again on return; otherwise the recorder is closed and the next recording creates a new
		// AudioRecorder2Mp3Util. A screen that is closing only closes the recorder.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (isRecording && !isFinishing()) {
			stopRecord(true);
		} else if (util != null) {
			util.close();
			util = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A recording's timer is cancelled, so it posts nothing to the closed screen.
		if (timer != null) timer.cancel();
		super.onDestroy();
	}

	/**
	 * 显示图片
	 * @param pic 图片路径
	 * @param iv 控件
	 */
	public void showPic(String pic, ImageView iv) {
		if (pic == null || pic.equals("")) {
			iv.setVisibility(View.GONE);
			return;
		}
		// A cache miss hides the view until loadPic posts message 1. That message shows it again
		// through this method.
		Bitmap bitmap = ImageCache.getInstance().getBitmap("https://image.server.example" + pic);
		if (bitmap != null) {
			iv.setVisibility(View.VISIBLE);
			iv.setImageBitmap(ImageCache.getInstance().getBitmap("https://image.server.example" + pic));
		} else {
			iv.setVisibility(View.GONE);
			loadPic("https://image.server.example" + pic, pic,false);
		}
	}

	/**
	 * 显示(下载)图片
	 * @param fUrl 图片路径
	 * @param fPath 存储文件名
	 * @param isAccountIcon 是否是账号图标
	 */
	public void loadPic(final String fUrl, final String fPath, final boolean isAccountIcon) {
		// Saves pictures under picDir + fPath and caches them under fUrl, the key showPic looks
		// up. A question picture that is not yet on disk needs two passes: the download only
		// writes the file and posts message 1, then showPic misses the cache again and calls here,
		// and this time the file exists and is decoded into a thumbnail.
		final String fPicName = picDir + fPath;
		final File f = new File(fPicName);
		if (f.exists()) {
			Log.e("==getBitmapFromUrl==", "从本地获取图片");
			if (isAccountIcon) {
				Bitmap bitmap = BitmapUtil.getBitmap(fPicName);
				if (bitmap != null) {
					ImageCache.getInstance().save(fUrl, bitmap);
					handler.sendEmptyMessage(1);
					Message msg = handler.obtainMessage(1, fPath);
					msg.sendToTarget();
				}
			} else {
				// 根据屏幕宽度进行缩放图片
				int w = width / 5;
				// Decodes at about a fifth of the screen width to save memory; on a 1080-pixel
				// screen the target is 216.
				Bitmap bitmap = BitmapUtil.decodeWantedBitmap(fPicName, w, w);
				if (bitmap != null) {
					w = Math.min(bitmap.getWidth(), bitmap.getHeight());
					// The square thumbnail is at most a sixth of the screen width: on a 1080-pixel
					// screen a 200x150 decode gives min(200, 150) = 150, under the cap of 180, so
					// 150x150.
					if (w > width / 6) {
						w = width / 6;
					}
					Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, w, w);
					ImageCache.getInstance().save(fUrl, thumb);
					Message msg = handler.obtainMessage(1, fPath);
					msg.sendToTarget();
				}
			}
		} else {
			// A URL already marked as downloading is skipped, so a second showPic call for the
			// same picture does not start a second download.
			if (!ImageCache.getInstance().isDownloading(fUrl)) {
				ImageCache.getInstance().addDownloadingUrl(fUrl);
				Log.e("ImageCache.getInstance()添加下载url",fUrl);
				FixedThreadPool.getInstance().getFixedThreadPool().execute(new Thread() {
					@Override
					public void run() {
						try {
							InputStream is = new URL(fUrl).openStream();
							Log.e("执行图片下载",fUrl);
							Bitmap circleBitmap = null;
							if (isAccountIcon) {
								Bitmap bitmap = BitmapFactory.decodeStream(is);
								is.close();
								// The side of the largest square in the top-left corner of the
								// picture; it is then capped at 7/65 of the screen width, 116 on a
								// 1080-pixel screen.
								int h = Math.min(bitmap.getHeight(), bitmap.getWidth());
								int size = h;
								if (size > width * 7 / 65) {
									size = width * 7 / 65;
								}
								circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(circleBitmap);
								Paint paint = new Paint();
								paint.setAntiAlias(true);

								canvas.drawCircle(size / 2, size / 2, size / 2, paint);
								// With SRC_IN the bitmap drawn next keeps only the pixels inside
								// the circle just drawn, giving a round icon.
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

								final Rect dst = new Rect(0, 0, size, size);// 绘制区域大小
								// The source square starts at the top-left corner, not the centre,
								// and is scaled into the size x size target.
								final Rect src = new Rect(0, 0, h, h);// 原图中截取的正方形区域
								canvas.drawBitmap(bitmap, src, dst, paint);
								ImageCache.getInstance().save(fUrl, circleBitmap);
							}
							try {
								f.getParentFile().mkdirs();
								f.createNewFile();
								FileOutputStream fo = new FileOutputStream(f);
								if (isAccountIcon) {
									// PNG keeps the transparent area outside the circle.
									circleBitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
								} else {
									byte[] temp = new byte[1024];
									int i = 0;
									// Question pictures are copied byte for byte from the stream,
									// so the file holds the server's original and is decoded only
									// on the next pass.
									while ((i = is.read(temp, 0, 1024)) > 0) {
										fo.write(temp, 0, i);
									}
									is.close();
								}
								fo.flush();
								fo.close(); // 很重要，不关闭不会将buffer中数据存储到file中
								Log.e("图片下载线程"+fUrl,"完成");
								// The handler matches fPath against the question's picture fields
								// to pick the view.
								Message msg = handler.obtainMessage(1, fPath);
								msg.sendToTarget();

							} catch (FileNotFoundException e1) {
								e1.printStackTrace();
							}
						} catch (java.io.IOException e2) {
							// A partial file is deleted so the f.exists() check on a later call
							// does not take it as complete.
							f.delete();
							ImageCache.getInstance().recordDownloadFailure(fUrl);
							e2.printStackTrace();
						}
						super.run();
					}
				});

			}
		}

	}

	@Override
	public void onLoading(long current, long total) {

	}

	/**
	 * Each reply is told apart by its action URL; replies that are not ACK, or that fail to parse,
	 * are logged at most, except the question-detail FAI reply, which shows the server's message.
	 */
	@Override
	public void onSuccess(final String actionUrl, final String jsonData) {
		// Replies come on OkHttp's thread; they are handled on the UI thread, which their views,
		// dialogs and toasts need.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onSuccess(actionUrl, jsonData);
				}
			});
			return;
		}
		// This branch runs for any addAnswer reply that arrives, whatever its errorCode.
		if (TextUtils.equals(actionUrl, "https://m.server.example/gateway/addAnswer.action")) {
			rlLoading.setVisibility(View.GONE);
			Log.e("录音上传成功", jsonData);
			try {
				JSONObject jb = new JSONObject(jsonData);
				AlertDialog.Builder builder = new AlertDialog.Builder(VoiceRocordActivity.this);
				builder.setTitle("提示");
				// The server's errorMsg is shown as is; a reply without it throws, and then no
				// dialog appears although the overlay is already hidden.
				builder.setMessage(jb.getString("errorMsg"));
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface di, int which) {
						Intent intent = new Intent();
						intent.putExtra("position", position);
						setResult(RESULT_OK, intent);
						finish();

					}
				});
				// Not cancelable, so the only way out is the button, which returns RESULT_OK with
				// the list position and closes the screen.
				builder.setCancelable(false);
				builder.show();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (TextUtils.equals(actionUrl, "https://m.server.example/gateway/addChatV2.action")) {
			Log.e("添加对话返回结果", jsonData);
			try {
				JSONObject jb = new JSONObject(jsonData);
				String code = jb.getString("errorCode");
				// The chat screen is opened by an implicit intent action, with the patient's
				// account as userId.
				if (TextUtils.equals("ACK", code)) {
					Intent intent = new Intent();
					intent.putExtra("userId", question.getPatientAccountNo());
					intent.putExtra("fromView", "VoiceRocord");
					intent.setAction("com.cyvonor.doctor.activity.chat");
					startActivity(intent);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (TextUtils.equals(actionUrl, "https://m.server.example/gateway/addDoctorPatientByAccountNo.action")) {
			Log.e("加患者返回结果", jsonData);
			try {
				JSONObject jb = new JSONObject(jsonData);
				String code = jb.getString("errorCode");
				// Only ACK continues the flow; the patient is then fetched through the handler.
				if (TextUtils.equals("ACK", code)) {
					handler.sendEmptyMessage(RETURN_ADDPATIENT);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (TextUtils.equals(actionUrl, "https://m.server.example/gateway/getPatientV3.action")) {
			try {
				JSONObject jb = new JSONObject(jsonData);
				String code = jb.getString("errorCode");
				if (TextUtils.equals("ACK", code)) {
					Gson gson = new Gson();
					// Gson reads the whole reply into a Patient, so the patient fields are
					// expected at the top level of the JSON.
					Patient patientInfo = gson.fromJson(jsonData, Patient.class);
					Intent intent = new Intent();
						intent.putExtra("doctorAccountNo", doctorAccountNo);
						intent.putExtra("patientAccountNo", patientInfo.getAccountNo());
					intent.putExtra("userId", patientInfo.getAccountNo());

						intent.putExtra("guest", patientInfo.getGuest() + "");
						intent.setClass(this, PatientRecordActivity.class);
						startActivity(intent);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (TextUtils.equals(actionUrl, "https://m.server.example/gateway/getQuestionDetail.action")) {
			try {
				JSONObject jb = new JSONObject(jsonData);
				String code = jb.getString("errorCode");
				if (TextUtils.equals("ACK", code)) {
					// A reply without chatStatus keeps the earlier value, -1 at first, and the
					// button text stays as it is.
					if(jb.has("chatStatus")){
						chatStatus = jb.getInt("chatStatus");
					}
					handler.sendEmptyMessage(RETURN_CHAT_STATUS);
				} else if (TextUtils.equals("FAI", code)) {

					// The toast uses the reply's "message" field; if it is missing, getString
					// throws and nothing is shown.
					Toast.makeText(getApplicationContext(), jb.getString("message"), Toast.LENGTH_SHORT).show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a failed addAnswer is handled, by hiding the overlay; failures of the other actions
	 * leave the screen as it is.
	 */
	@Override
	public void onFailure(String actionUrl) {

		if (TextUtils.equals(actionUrl, "https://m.server.example/gateway/addAnswer.action")) {
			// runOnUiThread runs the hide at once when already on the UI thread and posts it
			// otherwise.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					rlLoading.setVisibility(View.GONE);
				}
			});
		}
	}
}
