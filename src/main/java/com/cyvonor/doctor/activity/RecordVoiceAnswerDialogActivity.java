/*
 * Records a spoken paid answer for a patient, lets the doctor play it back, then uploads the audio
 * and posts the answer to the server. Tapping record starts RecorderUtil and a one-second Timer
 * whose ticks reach the UI through MyHandler; stopping checks the length against the 15-second
 * minimum before showing the review step. Sending runs as a chain: a background file upload, a
 * rename of the local file to the name in the returned URL, then an asynchronous addPaidAnswer
 * post whose onSuccess callback closes the activity with RESULT_OK. The three step layouts are
 * swapped by visibility to show the idle, recording and review states.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.util.AudioRecorder2Mp3Util;
import com.cyvonor.util.FileUploadUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.tencent.qcloud.timchat.utils.RecorderUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebRequestUtils.CallBack so postRecord can pass the activity itself as the listener
 * for the answer post.
 */
public class RecordVoiceAnswerDialogActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	@ViewInject(id = R.id.tv_seconds)
	private TextView secondsTV;
	@ViewInject(id = R.id.tv_seconds2)
	private TextView seconds2TV;
	/**
	 * Each click attribute names the click method below, which dispatches on the view id.
	 */
	@ViewInject(click = "click", id = R.id.tv_voice_answer_step1)
	private RelativeLayout answerStep1;
	@ViewInject(click = "click", id = R.id.tv_voice_answer_step2)
	private RelativeLayout answerStep2;
	@ViewInject(click = "click", id = R.id.tv_voice_answer_step3)
	private RelativeLayout answerStep3;
	@ViewInject(click = "click", id = R.id.rl_cancel_record)
	private RelativeLayout closeIV;

	@ViewInject(click = "click", id = R.id.iv_luyin)
	private ImageView startBtn;

	@ViewInject(click = "click", id = R.id.iv_pause)
	private ImageView pauseBtn;

	@ViewInject(click = "click", id = R.id.iv_bofang2)
	private ImageView playBtn;
	@ViewInject(click = "click", id = R.id.btn_record_send)
	private Button sendBtn;
	@ViewInject(click = "click", id = R.id.btn_record_again)
	private Button reRecordBtn;
	private DialogMsgOpt dialog;
	private boolean isRecording = false; // 是否录制中
	private AudioRecorder2Mp3Util util = null;
	private boolean isPlay;
	/**
	 * Shared by the timer thread and the UI: counts elapsed seconds while recording, is replaced
	 * by the recorder's own interval in stopRecord, and is sent as the seconds parameter.
	 */
	private long time = 0;
	private String doctorAccountNo;
	private SharedPreferences sharedata;
	// 当前的状态
	private int FLAG_CURRENT_RECORD = 0;
	private long MIN_RECORD = 15; // 最小录制时间15秒
	private long MAX_RECORD = 120; // 最大录制时间120秒
	private String fileName;
	private String timeStr;
	private String fileMp3Name;
	private MediaPlayer mediaPlayer;
	private String patientAccountNo;
	private Timer downtimeTimer;
	/**
	 * Created in onCreate on the main thread, so every message posted from the timer or upload
	 * threads is handled there.
	 */
	private RecordVoiceAnswerDialogActivity.MyHandler handler;
	private Context context;
	private RecorderUtil recorder = new RecorderUtil();
	private int position;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_voice_answer_dialog);
		context = this;
		handler = new RecordVoiceAnswerDialogActivity.MyHandler(this);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		inflater = LayoutInflater.from(this);
		// 获取登录者的用户名
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string when no login name is stored.
		doctorAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.btn_record_again:
			answerStep1.setVisibility(View.GONE);
			answerStep2.setVisibility(View.VISIBLE);
			answerStep3.setVisibility(View.GONE);
			// Clears the visible counter before a new take; the first timer tick overwrites it.
			secondsTV.setText("0.00");
			rerecording();

			break;
		case R.id.btn_record_send:
			sendRecord();
			break;
		case R.id.iv_bofang2:
			play(getApplication(), fileMp3Name);
			break;
		case R.id.rl_cancel_record:
			cancelAddAnswer();
			break;
		case R.id.iv_luyin:
			answerStep1.setVisibility(View.GONE);
			answerStep2.setVisibility(View.VISIBLE);
			answerStep3.setVisibility(View.GONE);
			startRecord(true);
			break;
		case R.id.iv_pause:
			stopRecord(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Stops the Timer thread and the recorder before clearing state, so ticks do not keep arriving
	 * after the activity finishes.
	 */
	private void cancelAddAnswer() {
		cancelTimerAndRecording();
		clearRecorder();
		finish();
	}

	/**
	 * Cancels the countdown timer and stops the recorder if a recording is still running.
	 */
	private void cancelTimerAndRecording() {
		if (downtimeTimer != null) {
			downtimeTimer.cancel();
		}
		if (isRecording) {
			isRecording = false;
			recorder.stopRecording();
		}
	}

	/**
	 * Starts the send chain with the MP3 path stored by stopRecord.
	 */
	private void sendRecord() {
		this.uploadFile(fileMp3Name, 1);

	}

	/**
	 * Drops the previous file names and starts a fresh take.
	 */
	private void rerecording() {
		clearRecorder();
		startRecord(true);
	}

	/**
	 * 
	 * @Title: clearRecorder
	 * @Description: 清除录音
	 * @return void
	 * @throws
	 */
	private void clearRecorder() {

		playBtn.setImageDrawable(context.getResources().getDrawable(
				R.drawable.button_bofang));
		fileName = null;
		fileMp3Name = null;
		Log.e("重录", "重录");
		// State 1 makes the next timer tick reset the count to zero.
		FLAG_CURRENT_RECORD = 1;

	}

	/**
	 * 
	 * @Title: stopRecord
	 * @Description: 录音结束后处理，如果声音时长<15秒提示重新录制
	 * @param warn
	 *            是否提示时长
	 * @return void
	 * @throws
	 */
	private void stopRecord(boolean warn) {
		// State 2 tells a still-running timer task to cancel itself.
		isRecording = false;
		FLAG_CURRENT_RECORD = 2;
		if (downtimeTimer != null) {
			downtimeTimer.cancel();
		}

		recorder.stopRecording();
		// The recorder's measured interval, not the tick count, decides the minimum check and is
		// posted later.
		time = recorder.getTimeInterval();

		// Example: a 12-second take shows the short-voice dialog, whose confirm returns to step
		// one; a take of 15 seconds or more moves on to review.
		if ((time < MIN_RECORD) && warn) {
			showVoiceShortDialog();
		} else {

			fileMp3Name = recorder.getFilePath();
			secondsTV.setText(secondsTV.getText().toString() + ",语音处理中...");
			// Message 2 is handled on the main thread, where afterStopRecord shows the review
			// step.
			new Thread() {
				@Override
				public void run() {

					handler.sendEmptyMessage(2);
				}
			}.start();
		}

	}

	/**
	 * 
	 * @Title: showVoiceShortDialog
	 * @Description: 提示音频时长不够，请重新录制
	 * @return void
	 * @throws
	 */
	private void showVoiceShortDialog() {
		// Confirming resets the counter and state and returns to the idle step one.
		dialog = new DialogMsgOpt(context, "录制的时长未超过15秒，请重新录制", "知道了",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.rl_confirm_btn) {
							refreshView();
							dialog.dismiss();

						}

					}
				});
		dialog.show();

	}

	private void startRecord(boolean autoPlay) {
		isRecording = true;
		FLAG_CURRENT_RECORD = 1;
		// 开始录音
		recorder.startRecording();
		// 开始计时
		downtimeTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {

				// States: 0 idle, 1 just started, 2 stopped, 3 counting.
				if (FLAG_CURRENT_RECORD == 2) {
					cancel();
				} else if (FLAG_CURRENT_RECORD == 1) {
					time = 0;
					FLAG_CURRENT_RECORD = 3;
				}
				// With a zero delay the first run fires at once, so after the reset the display
				// shows 1 immediately.
				time++;
				// Example: the run that raises time to 121 cancels the task and posts message 4;
				// the recorder keeps running until the overtime dialog is confirmed.
				if (time > MAX_RECORD) {
					cancel();
					handler.sendEmptyMessage(4);
				} else {
					// The count travels as a String in msg.obj and is parsed back in secondTimer.
					handler.obtainMessage(3, time + "").sendToTarget();
				}

			}
		};
		downtimeTimer.schedule(task, 0, 1000);

	}

	/**
	 * 
	 * @Title: uploadFile
	 * @Description: 上传录音文件
	 * @param filePath
	 * @param type
	 * @return void
	 * @throws
	 */
	public void uploadFile(final String filePath, final int type) {
		// Example: a path ending in /rec/a1.mp3 gives the upload name a1.mp3.
		final String shortName = filePath.substring(filePath
				.lastIndexOf("/") + 1);
		Log.e("上传文件名", shortName);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = FileUploadUtil.uploadFile(
							"https://m.clinic.example/gateway/uploadPic.action?picType=vedio",
							filePath, shortName);

					// Every outcome except an ACK response with a result reaches message 6 and a
					// failure toast.
					if (result == null || result.equals("")) {
						Log.e("上传录音返回值", "为空");
					} else {
						Log.e("上传录音返回值", result);
						JSONObject jsObj = new JSONObject(result);
						// getString throws JSONException when a key is missing, which the catch
						// below also turns into message 6.
						if (jsObj.getString("errorCode") != null
								&& jsObj.getString("errorCode").equals("ACK")) {
							String voiceUrl = jsObj.getString("result");
							if (voiceUrl != null) {
								// The Bundle carries the server URL and the local path to
								// afterUploadVoice on the main thread.
								Message msg = handler.obtainMessage(5);
								msg.getData().putString("voiceUrl", voiceUrl);
								msg.getData()
										.putString("localFilePath", filePath);
								msg.sendToTarget();

								return;
							}
						}

					}
					handler.sendEmptyMessage(6);// 上传失败
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(6);// 上传失败
				}
			}
		}).start();

	}

	/**
	 * Returns to the idle step with the counter and state reset.
	 */
	public void refreshView() {
		time = 0;
		FLAG_CURRENT_RECORD = 0;
		answerStep1.setVisibility(View.VISIBLE);
		answerStep2.setVisibility(View.GONE);
		answerStep3.setVisibility(View.GONE);

	}

	/**
	 * 播放音频文件
	 * 
	 * @param context
	 */
	public void play(final Context context, String fileName) {
		// Acts as a toggle: a tap while playing pauses and restores the play icon.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {

			mediaPlayer.pause();
			playBtn.setImageDrawable(context.getResources().getDrawable(
					R.drawable.button_bofang));
			return;
		}
		// A paused or finished player is dropped and a new one built, so the next tap plays from
		// the beginning.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer = null;

		}
		try {

			playBtn.setImageDrawable(context.getResources().getDrawable(
					R.drawable.button_luyin_big));
			isPlay = true;
			mediaPlayer = new MediaPlayer();
			// 设置要播放的文件
			mediaPlayer.setDataSource(fileName);
			// 设置音频播放类型
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// 使用异步的方式装载流媒体文件
			mediaPlayer.prepareAsync();
			// Playback begins only once asynchronous preparation finishes.
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// 播放音频
							mediaPlayer.start();
						}
					});
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							isPlay = false;
							playBtn.setImageDrawable(context.getResources()
									.getDrawable(R.drawable.button_bofang));
						}
					});
			mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							isPlay = false;
							playBtn.setImageDrawable(context.getResources()
									.getDrawable(R.drawable.button_bofang));

							// Returning false makes MediaPlayer also call the completion listener
							// after an error.
							return false;
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Releasing here stops audio when the screen leaves the foreground; the next play builds a new
	 * player.
	 */
	@Override
	protected void onPause() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the timer and recorder if the activity is destroyed mid-recording.
		cancelTimerAndRecording();
		super.onDestroy();
	}

	@Override
	public void onFailure(String url) {
		TextUtils.equals(url, "https://m.clinic.example/gateway/addAnswer.action");
	}

	@Override
	public void onLoading(long total, long current) {
	}

	/**
	 * Holds the activity weakly so pending messages do not keep a finished activity in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference<RecordVoiceAnswerDialogActivity> mActivity;

		MyHandler(RecordVoiceAnswerDialogActivity activity) {
			mActivity = new WeakReference<RecordVoiceAnswerDialogActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {

			RecordVoiceAnswerDialogActivity theActivity = mActivity.get();
			// Messages arriving after the activity is collected are dropped.
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 2:
				theActivity.afterStopRecord();
				break;
			case 3:
				String seconds = (String) msg.obj;
				theActivity.secondTimer(seconds);
				break;
			// 超过系统设置最大录制时间
			case 4:
				theActivity.showOvertimeDialog();
				break;
			// 上传文件成功
			case 5:
				theActivity.afterUploadVoice(msg.getData()
						.getString("voiceUrl"), msg.getData().getString(
						"localFilePath"));
				break;
			case 6:
				Toast.makeText(theActivity, "录音上传失败", Toast.LENGTH_SHORT)
						.show();
				break;

			}

		}

	};

	/**
	 * 
	 * @Title: afterUploadVoice
	 * @Description: 上传语音后
	 * @param voiceUrl
	 * @param localFilePath
	 * @return void
	 * @throws
	 */
	private void afterUploadVoice(final String voiceUrl,
			final String localFilePath) {
		// 将本地文件重命名为服务器返回的文件名
		if (TextUtils.isEmpty(voiceUrl)) {
			// An empty server URL ends the chain here without posting the answer.
			Toast.makeText(RecordVoiceAnswerDialogActivity.this, "录音上传失败",
					Toast.LENGTH_SHORT).show();
		} else {

			try {
				File localFile = new File(localFilePath);

				if (localFile.exists()) {
					// Example: a URL ending in /voice/x9.mp3 gives the target name x9.mp3 in the
					// audio directory.
					String urlFileName = voiceUrl.substring(voiceUrl
							.lastIndexOf("/") + 1);
					String renameFilePath = FileUtil.getFileDirPathByType("audio")+"/"+urlFileName;
					File renameFile = new File(renameFilePath);
					// An empty target file is created first, then the recording is renamed onto
					// it.
					if (!renameFile.exists()) {
						renameFile.createNewFile();
					}
					localFile.renameTo(renameFile);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The answer is posted even if the rename threw, since the server already holds the
			// audio.
			postRecord(voiceUrl);
		}

	}

	private void secondTimer(String seconds) {

		// Example: "65" becomes 65000 milliseconds, formatted with the no-hour pattern for both
		// counters.
		timeStr = UtilDate.long2String(Long.parseLong(seconds) * 1000,
				UtilDate.TIME_WITHOUT_HOUR_EN);
		secondsTV.setText(timeStr);
		seconds2TV.setText(timeStr);
	}

	/**
	 * Shows the review step with play, send and re-record controls.
	 */
	private void afterStopRecord() {
		answerStep1.setVisibility(View.GONE);
		answerStep2.setVisibility(View.GONE);
		answerStep3.setVisibility(View.VISIBLE);

	}

	/**
	 * 
	 * @Title: postRecord
	 * @Description: 上传录音文件到服务器
	 * @return void
	 * @throws
	 */
	private void postRecord(String voiceUrl) {
		// seconds is the recorder's interval captured in stopRecord.
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo", doctorAccountNo);
		params.put("patientAccountNo", patientAccountNo);
		params.put("voiceUrl", voiceUrl);
		params.put("seconds", time + "");
		// 开启回调获取,
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/addPaidAnswer.action", params, this);

	}

	/**
	 * callback
	 */
	@Override
	public void onSuccess(String url, String result) {
		// Only the addPaidAnswer response is handled; other URLs are ignored.
		if (TextUtils.equals(url,
				"https://m.clinic.example/gateway/addPaidAnswer.action")) {
			Log.e("录音上传成功", result);
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.has("errorCode")) {
					String jsonResult = jsonObject.getString("errorCode");
					if (jsonResult != null && "ACK".equals(jsonResult)) {
						// 处理返回的结果
						Toast.makeText(RecordVoiceAnswerDialogActivity.this,
								"付费语音回复发送成功", Toast.LENGTH_SHORT).show();
						Intent i = new Intent();
						i.putExtra("position", position);
						// Returns the position extra to the caller with RESULT_OK before closing.
						setResult(RESULT_OK, i);
						finish();
						return;
					}

				}
				// Any non-ACK response shows the server's errorMsg; if that key is missing the
				// JSONException is only logged.
				Toast.makeText(RecordVoiceAnswerDialogActivity.this,
						jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 
	 * @Title: showOvertimeDialog
	 * @Description: 显示超时的dialog
	 * @return void
	 * @throws
	 */
	private void showOvertimeDialog() {
		dialog = new DialogMsgOpt(context, "录制的时长已超过2分钟", "知道了",
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.rl_confirm_btn) {
							// Stops with the length check; a take over two minutes passes the
							// minimum and goes to review.
							stopRecord(true);
							dialog.dismiss();

						}

					}
				});
		dialog.show();
	}
}
