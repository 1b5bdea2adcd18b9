/*
 * Shows a doctor's paid questions in one list that switches between a waiting tab and a replied
 * tab, fetching each tab's questions from the server and keeping them in per-tab lists.
 * loadQuestions posts the request with this activity as callback; onSuccess parses the JSON, fills
 * the matching tab list and mData (the list the adapter renders), then posts message 1 so the
 * handler sets currentState and redraws. Row binding loads avatars and question pictures through
 * ImageCache, falling back to disk files and background downloads that post a redraw when done.
 * Tapping a voice area downloads the audio if needed and plays it through one shared MediaPlayer,
 * with currentTv and currentIv marking the playing row.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.activity.base.BaseListViewAdapter;
import com.cyvonor.doctor.activity.base.MyCallBack;
import com.cyvonor.doctor.activity.base.ViewHolder2;
import com.cyvonor.model.QuestionsBean;
import com.cyvonor.thread.FixedThreadPool;
import com.cyvonor.util.AudioUtils;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.FileUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.util.WebRequestUtils.CallBack;
import com.cyvonor.view.MyForumImageView;
import com.cyvonor.view.MyRoundImageView2;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 付费咨询
 */
public class PayAdviceActivity extends BaseActivity implements CallBack<String>{

	/**
	 * Views are bound by id through the annotation; the click attribute routes taps on the back
	 * button and both tabs to click(View).
	 */
	@ViewInject(click="click",id=R.id.toback) private TitleImageView toBack;
	@ViewInject(click="click",id = R.id.tv_wait_answer) private TextView tvWaitAnswer;
	@ViewInject(click="click",id = R.id.tv_already_answer) private TextView tvAlreadyAnswer;
	
	/**
	 * Tab underline indicators; changeStatus shows the one under the selected tab and hides the
	 * other.
	 */
	@ViewInject(id=R.id.select_iv_1) private View selectView1;
	@ViewInject(id=R.id.select_iv_2) private View selectView2;
	
	@ViewInject(id = R.id.lv_payadvice) private ListView lvPayAdvice;
	@ViewInject(id = R.id.rl_loading) private RelativeLayout rlLoading;

	/**
	 * waitList and repliedList hold each tab's last fetched questions; mData is the list handed to
	 * the adapter, so it is always refilled in place with clear then addAll and never replaced.
	 */
	private List<QuestionsBean> waitList;
	private List<QuestionsBean> repliedList;
	private List<QuestionsBean> mData;
	
	private PayAdviceAdapter adapter;
	
	private String doctorAccountNo;
	private SharedPreferences sharedata;

	private MediaPlayer mediaPlayer;
	//语音播放动画
	private AnimationDrawable voiceAnimation;
	/**
	 * Screen width in pixels, used to size question thumbnails (a fifth or sixth of it) and round
	 * avatars (7/65 of it).
	 */
	private int width;
	private String picDir;

	
	/**
	 * Records which status the pending request asked for, so onSuccess knows which tab list the
	 * response belongs to.
	 */
	private String current_voide_state = "";
	//获取待回答列表
	private final String VOIDE_STATE_WAIT = "waiting";
	//获取已回答列表
	private final String VOIDE_STATE_REPLIED = "replied";
	//当前要显示的列表  0待回答 1已回答 
	private int currentState = 0;
	
	/**
	 * True from loadQuestions until a response or failure arrives; click checks it to avoid
	 * starting a second request while one is pending.
	 */
	private boolean isLoading = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_advice);
		width = getResources().getDisplayMetrics().widthPixels;
		// The lists must exist before init, because initView hands mData to the adapter.
		mData = new ArrayList<>();
		waitList = new ArrayList<>();
		repliedList = new ArrayList<>();
		FileUtil.createSaveDir();
		
		// initView runs before initData so the adapter exists before any response triggers a
		// handler redraw.
		init();
	}
	
	private void init(){
		initView();
		initData();
	}
	/**
	 * 图片显示
	 */
	public void showPic(String url , ImageView imageView){
		// The cache key is the full image URL; on a miss the view is hidden and loadPic stores the
		// file under the relative path, and the redraw it posts lets the next bind find the bitmap
		// in the cache.
		if(url !=null && !url.equals("")){
			if(ImageCache.getInstance().getBitmap("https://image.doctorapp.example" + url) != null){
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(ImageCache.getInstance().getBitmap("https://image.doctorapp.example" + url));
			}else{
				imageView.setVisibility(View.GONE);
				loadPic("https://image.doctorapp.example" + url ,url, false);
			}
		}else{
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示默认图片
	 */
	private void showDefaultIcon(String title ,ImageView icon) {
		// A null title leaves the view's current image; a title with neither marker falls back to
		// the male icon.
		if (title != null) {
			if (title.contains("先生")) {
				icon.setImageResource(R.drawable.icon_man);
			} else if (title.contains("女士")) {
				icon.setImageResource(R.drawable.icon_women);
			} else {
				icon.setImageResource(R.drawable.icon_man);
			}
		}
	}
	/**
	 * 显示头像
	 * @param title 姓名后+先生、女士
	 */
	private void showIcon(ImageView icon, String loginname ,String path ,String title) {

		// Lookup order is the memory cache keyed by login name, the default icon when the path is
		// blank, a saved file named after the login name, and finally a background download.
		if (ImageCache.getInstance().getBitmap(loginname) != null) {
			Bitmap bm = ImageCache.getInstance().getBitmap(loginname);
			icon.setImageBitmap(bm);
		} else {
			if (TextUtils.isEmpty(path) || "".equals(path.trim())) {
				// 显示默认图片
				showDefaultIcon(title,icon);
			} else {
				final String fileDir = MyApplication.getInstance().getFileFolder("/.anan") + "/account/icon/";
				File dFilePath = new File(fileDir);
				if (!dFilePath.exists()) {
					dFilePath.mkdirs();
				}
				// The saved file takes the suffix of the remote path from its last dot; a path
				// with no dot gets no suffix.
				final String icon_Suffix = FileUtil.getSuffix(path);
				/* 头像名称 */
				final String filePath = fileDir + File.separator + loginname + icon_Suffix;// 拼成文件保存全部的路径
				
				final String domain_url;
				// A path without a slash is a bare file name placed under the account media
				// folder; any other path is appended to the image host as is.
				if(path.indexOf("/")<0){
					domain_url  = "https://image.doctorapp.example/media/account/"+path;
				}else{
					domain_url = "https://image.doctorapp.example" + path;
				}
				
				final File file = new File(filePath);
				if (file.exists()) {
					Bitmap bm = BitmapUtil.getBitmap(filePath);
					ImageCache.getInstance().save(loginname,bm);
					icon.setImageBitmap(bm);
				} else {
					// The default icon shows while the download runs; the downloading set in
					// ImageCache keeps repeated binds of the same row from starting duplicate
					// downloads of one URL.
					showDefaultIcon(title,icon);
					//是否正在下载 否的话才进行下载
					if(!ImageCache.getInstance().isDownloading(domain_url)){
						ImageCache.getInstance().addDownloadingUrl(domain_url);
						new Thread() {
							@Override
							public void run() {
								try {
									InputStream fileis = new URL(domain_url).openStream();
									Bitmap bm = BitmapFactory.decodeStream(fileis);
									fileis.close();
									if(bm != null){
										//调整头像大小
										final Bitmap bm2;
										// Any image over 180 pixels on a side, or not square,
										// becomes a centered square thumbnail of at most 180; for
										// example 400x300 gives min(180, 300) = 180, so 180x180,
										// while a 120x120 image is kept unchanged.
										if ((bm.getHeight() > 180 || bm.getWidth() > 180)
												|| (bm.getHeight() != bm.getWidth())) 
										{
											int desize = Math.min(180, Math.min(bm.getHeight(),
													bm.getWidth()));
											bm2 = ThumbnailUtils.extractThumbnail(bm, desize,
													desize);
										}else {
											bm2 = bm;
										}
										ImageCache.getInstance().save(loginname,bm2);
										// Message 1 with no object leaves currentState unchanged
										// and only redraws, so the row rebinds from the cache.
										handler.sendEmptyMessage(1);
										// The thread lowers its priority after the cache is
										// filled, so the disk write that follows competes less
										// with other work.
										setPriority(MIN_PRIORITY);
										Thread.yield();
										try {
											file.createNewFile();
											
											FileOutputStream fos = new FileOutputStream(file);
											// Only the exact suffix ".png" is saved as PNG; every
											// other suffix, including none, is saved as JPEG.
											if (icon_Suffix.equals(".png")) {
												bm2.compress(Bitmap.CompressFormat.PNG, 100, fos);
											} else {
												bm2.compress(Bitmap.CompressFormat.JPEG, 100, fos);
											}
											fos.flush();
											fos.close();
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										
									}
								} catch (IOException e) {
									ImageCache.getInstance().recordDownloadFailure(domain_url);
									e.printStackTrace();
								}
								super.run();
							}
						}.start();
					}
					
				}
			}
		}
	}


	/**
	 * url is both the cache key and the download source; fileName is appended directly to the app
	 * folder path to form the local file.
	 */
	public void loadPic(final String url, String fileName ,final boolean isAccountIcon) {
		picDir = MyApplication.getInstance().getFileFolder("/.anan");
		final String filePath = picDir + fileName;
		final File file = new File(filePath);
		if (file.exists()) {
			Log.e("==getBitmapFromUrl==", "从本地获取图片");
			if (isAccountIcon) {
				Bitmap bitmap = BitmapUtil.getBitmap(filePath);
				if(bitmap != null){
					ImageCache.getInstance().save(url,bitmap);
					handler.sendEmptyMessage(2);
				}
			} else {
				// A plain picture is decoded toward a fifth of the screen width, then cropped
				// square to its shorter side capped at a sixth; with a width of 1080 the cap is
				// 180, so a 300x200 decode becomes 180x180.
				Bitmap bitmap = BitmapUtil.decodeWantedBitmap(filePath, width / 5,
						width / 5);
				if(bitmap != null){
					int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
					if(size >width / 6){
						size = width /6;
					}
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
					ImageCache.getInstance().save(url,bitmap);
					handler.sendEmptyMessage(2);
				}
			}
		} else {
			
			if(!ImageCache.getInstance().isDownloading(url)){
				ImageCache.getInstance().addDownloadingUrl(url);
				Log.e("ImageCache.getInstance()添加下载url", url);
				// The download runs on the shared fixed thread pool; the Thread object serves only
				// as a Runnable there.
				FixedThreadPool.getInstance().getFixedThreadPool().execute(new Thread() {
					@Override
					public void run() {
						try {
							InputStream fileis = new URL(url).openStream();
							Log.e("执行图片下载", url);
							Bitmap bitmap = null;
							if (isAccountIcon) {
								Bitmap source = BitmapFactory.decodeStream(fileis);
								fileis.close();
								// Icons are cut to a circle whose diameter is the shorter side
								// capped at width*7/65; with a width of 1080 that cap is 7560/65 =
								// 116 by integer division, so a 200x150 source maps its top-left
								// 150x150 square onto 116x116.
								int tp = Math.min(source.getHeight(), source.getWidth());
								int size = tp;
								if(size > width *7 /65){
									size = width *7 / 65;
								}
								//裁剪成圆形头像
								bitmap = Bitmap.createBitmap(size, size,
										Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(bitmap);
								final Paint paint = new Paint();
								paint.setAntiAlias(true);
								// The opaque circle is drawn first; with SRC_IN, the source then
								// keeps only the pixels that fall inside it.
								canvas.drawCircle(size/2, size/2, size/2, paint);
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
								final Rect dst = new Rect(0, 0, size, size);
								final Rect src = new Rect(0, 0, tp, tp);
								canvas.drawBitmap(source, src, dst, paint);
								ImageCache.getInstance().save(url,bitmap);
							}

							// A plain picture's stream is still unread here and is copied raw to
							// the file in 1 KB chunks without entering the cache; the redraw then
							// makes showPic call loadPic again, which finds the file and decodes
							// it.
							try {
								file.createNewFile();
								FileOutputStream fos = new FileOutputStream(file);
								if (!isAccountIcon) {
									byte[] b = new byte[1024];
									int count=0;
									while ((count = fileis.read(b, 0, 1024)) > 0) {
										fos.write(b, 0, count);
									}
									fileis.close();
								} else {
									bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
								}
								fos.flush();
								fos.close();
								Log.e("图片下载线程"+url, "完成");
								handler.sendEmptyMessage(2);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
						} catch (IOException e) {
							// The partial file is deleted so that a later exists check does not
							// take it for a finished download.
							file.delete();
							ImageCache.getInstance().recordDownloadFailure(url);
							e.printStackTrace();
						}
						super.run();
					}
				});
			}
		}
	}
	
	/**
	 * Message 1 carries the status string of the loaded list and switches the tab to match it,
	 * while message 2 only redraws; both need the adapter created in initView.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String str = (String) msg.obj;
				if (TextUtils.equals(VOIDE_STATE_WAIT, str)) {
					currentState = 0;
				} else if(TextUtils.equals(VOIDE_STATE_REPLIED, str)){
					currentState = 1;
				}
				adapter.notifyDataSetChanged();
				break;
			case 2:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};
	@SuppressWarnings("unchecked")
	private void initView() {
		// Rows are recycled, so the callback sets each view's text and visibility on every bind
		// for the item at position in mData.
		adapter = new PayAdviceAdapter(mData, R.layout.adapter_payadvice, new MyCallBack() {
			@SuppressWarnings("deprecation")
			@Override
			public void refresh(ViewHolder2 holder, int position) {
				MyRoundImageView2 icon = holder.getView(R.id.mriv_voice_icon);
				TextView tvName = holder.getView(R.id.tv_fullName);
				TextView tvPrice = holder.getView(R.id.tv_cost);
				TextView tvCreateTime = holder.getView(R.id.tv_createTime);
				TextView tvQuestion = holder.getView(R.id.tv_voice_question);
				TextView tvtime = holder.getView(R.id.tv_voice_time);
				
				MyForumImageView pic_1 = holder.getView(R.id.pic_iv_1);
				MyForumImageView pic_2 = holder.getView(R.id.pic_iv_2);
				MyForumImageView pic_3 = holder.getView(R.id.pic_iv_3);

				final TextView tvStatus = holder.getView(R.id.tv_play);
				final ImageView iv_booth = holder.getView(R.id.iv_playicon);
				TextView tvTimeNew = holder.getView(R.id.tv_new_time);

				RelativeLayout recording = holder.getView(R.id.rl_voice_recording);
				RelativeLayout listening = holder.getView(R.id.rl_voice_listening);
				TextView numberListen = holder.getView(R.id.tv_number_listen);
				
				QuestionsBean data = mData.get(position);
				String fullName = data.getNickName();
				// The cast to int drops any fractional part of the price, so 9.9 would show as 9.
				tvPrice.setText("已支付￥" +(int)data.getPrice());
				tvCreateTime.setText(data.getCreatedOn());
				tvTimeNew.setText("提问于："+data.getCreatedOn()+" ,48小时内未回复将退费。");
				tvQuestion.setText(data.getContent());
				tvName.setText(fullName + "的提问");
				showIcon(icon, data.getPatientAccountNo(), data.getPatientPic(), data.getNickName());
				
				String pathPic1 = data.getPic1();
				String pathPic2 = data.getPic2();
				String pathPic3 = data.getPic3();
				//若存在q图片则显示
				if(!TextUtils.isEmpty(pathPic1)){
					showPic(pathPic1, pic_1);
				}else{
					pic_1.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(pathPic2)){
					showPic(pathPic2, pic_2);
				}else {
					pic_2.setVisibility(View.GONE);
				}
				if(!TextUtils.isEmpty(pathPic3)){
					showPic(pathPic3, pic_3);
				}else {
					pic_3.setVisibility(View.GONE);
				}
				// The waiting tab shows the price and the refund note; the replied tab shows
				// creation time, voice area, duration and listener count.
				if(currentState == 0){
					tvPrice.setVisibility(View.VISIBLE);
					tvCreateTime.setVisibility(View.GONE);
					listening.setVisibility(View.GONE);
					numberListen.setVisibility(View.GONE);
					tvtime.setVisibility(View.GONE);
					
					tvPrice.setVisibility(View.VISIBLE);
					tvTimeNew.setVisibility(View.VISIBLE);
				}else {
					tvPrice.setVisibility(View.GONE);
					tvCreateTime.setVisibility(View.VISIBLE);
					listening.setVisibility(View.VISIBLE);
					numberListen.setVisibility(View.VISIBLE);
					tvtime.setVisibility(View.VISIBLE);

					tvTimeNew.setVisibility(View.GONE);
					
					tvtime.setText(data.getSeconds()+"'");
					numberListen.setText(data.getListenerNum()+"人听过");
				}
				
				
				// The click listener reads the voice URL from the view's tag, the value set by the
				// latest bind.
				listening.setTag(data.getVoiceUrl());
				listening.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String voiceUrl = (String)v.getTag();
						if(TextUtils.isEmpty(voiceUrl)) return;
						String fileName = voiceUrl.split("/", voiceUrl.lastIndexOf("/"))[3];
						Log.e("文件名", fileName);
						final String path =  MyApplication.getInstance().getFileFolder("/.anan") 
								+ "/media/"+fileName;
						File f = new File(path);
						//判断文件是否存在下载完成,存在并且大小是否大于零，存在并且下载完成则直接进行播放其他下载
						if(f.exists()&& f.length()>0){
							Log.e("直接播放", "直接播放");
							play(getApplication(), path,tvStatus,iv_booth);
						}else{
							// The loading overlay stays up during the audio download; both
							// callbacks hide it.
							rlLoading.setVisibility(View.VISIBLE);
							AudioUtils.downLoadAudio(getApplicationContext(), voiceUrl, fileName, new AudioUtils.AudioDownLoadListener() {
								
								@Override
								public void onSuccess(String filePath) {
									rlLoading.setVisibility(View.GONE);
									play(getApplicationContext(), filePath, tvStatus, iv_booth);
								}
								
								@Override
								public void onFailure() {
									rlLoading.setVisibility(View.GONE);
									Toast.makeText(PayAdviceActivity.this, "录音下载失败", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
			}
		});
		lvPayAdvice.setAdapter(adapter);
		// On the waiting tab a tap opens the recording screen for result with request code 1; on
		// the replied tab it opens the result screen and expects nothing back.
		lvPayAdvice.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				if(currentState == 0){
					intent.setClass(PayAdviceActivity.this,VoiceRocordActivity.class);
					intent.putExtra("question", (Serializable)mData.get(position));
					intent.putExtra("position", position);
					startActivityForResult(intent, 1);
				}else if(currentState == 1){
					intent.setClass(PayAdviceActivity.this,VoiceResultActivty.class);
					intent.putExtra("question", (Serializable)mData.get(position));
					startActivity(intent);
				}
				
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only an OK result from request 1 clears all three lists and refetches the waiting list,
		// so the replied tab also refetches on its next selection.
		if(resultCode == RESULT_OK){
			if(requestCode == 1){
				mData.clear();
				waitList.clear();
				repliedList.clear();
				loadQuestions(VOIDE_STATE_WAIT);
				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 初始化数据
	 */
	private void initData(){
		// The login name comes from the "data" preferences and is an empty string when absent; it
		// is sent as doctorAccountNo.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		//等待回复
		loadQuestions(VOIDE_STATE_WAIT);
	}
	
	/**
	 * 加载提问列表
	 * @param stateVoice
	 */
	private void loadQuestions(String stateVoice){
		current_voide_state = stateVoice;
		isLoading = true;
		rlLoading.setVisibility(View.VISIBLE);
		Map<String, String> params= new HashMap<String, String>();
		params.put("doctorAccountNo", doctorAccountNo);
		// A single first page of up to 100 questions is requested; anything beyond that is not
		// fetched.
		params.put("pageNumber", "1");
		params.put("pageSize", "100");//一次性把所有的提问加载出来
		params.put("status", stateVoice);
		// The reply arrives in onSuccess or onFailure, matched there by this same URL string.
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.doctorapp.example/gateway/getPageQuestions.action", params, this);
	}
	
	
	
	/**
	 * 停止语音播放
	 */
	@Override
	protected void onPause() {
		// Playback is stopped and released, the label reset and the animation stopped, so audio
		// does not continue once the screen is left.
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(currentTv != null){
			currentTv.setText("点击收听");
		}
		currentTv = null;
		if(voiceAnimation != null){
			stopAnimation(currentIv, voiceAnimation);
		}
		
		super.onPause();
	}

	public void click(View v){
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.tv_wait_answer:
			currentState = 0;
			changeStatus();
			// A tab that already holds items is shown from memory with no request; an empty one
			// triggers a load unless one is pending, though the tab indicator changes either way.
			if(waitList.size() > 0){
				mData.clear();
				mData.addAll(waitList);
				handler.sendEmptyMessage(2);
			}else{
				if(isLoading) break;
				if(mediaPlayer != null){
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				loadQuestions(VOIDE_STATE_WAIT);
			}
			break;
		case R.id.tv_already_answer:
			currentState = 1;
			changeStatus();
			if(repliedList.size() > 0){
				mData.clear();
				mData.addAll(repliedList);
				handler.sendEmptyMessage(2);
			}else{
				if(isLoading) break;
				if(mediaPlayer != null){
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
				}
				loadQuestions(VOIDE_STATE_REPLIED);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 更改视图显示
	 */
	private void changeStatus(){
		// Colors the selected tab's text and shows its underline, and reverts the other tab.
		if(currentState == 0){
			selectView1.setVisibility(View.VISIBLE);
			selectView2.setVisibility(View.INVISIBLE);
			tvWaitAnswer.setTextColor(getResources().getColor(R.color.green_light));
			tvAlreadyAnswer.setTextColor(getResources().getColor(R.color.custom_font_color));
		}else if(currentState == 1){
			selectView1.setVisibility(View.INVISIBLE);
			selectView2.setVisibility(View.VISIBLE);
			tvWaitAnswer.setTextColor(getResources().getColor(R.color.custom_font_color));
			tvAlreadyAnswer.setTextColor(getResources().getColor(R.color.green_light));
		}
	}
	
	/**语音展开动画效果 */
	private void showAnimation(ImageView iv , AnimationDrawable animationDrawable){
		// The previous animation is stopped on currentIv, returning that view to the play icon,
		// before the frame animation starts on the new view.
		if(animationDrawable != null){
			stopAnimation(currentIv, animationDrawable);
		}
		iv.setImageResource(R.anim.voice_advice_icon);
		AnimationDrawable ad = (AnimationDrawable)iv.getDrawable();
		ad.start();
	}
	/**语音结束动画效果 */
	private void stopAnimation(ImageView iv, AnimationDrawable animationDrawable){
		if(animationDrawable != null){
			animationDrawable.stop();
		}
		iv.setImageResource(R.drawable.voice_play);
	}
	
	private TextView currentTv;
	private ImageView currentIv;
	/**
	 * 播放语音
	 */
	public void play(Context context , String visitAdvice , TextView tv,final ImageView iv){
		// When a row has played before, the label and icon are swapped only if a different row was
		// tapped; otherwise the same views are reused.
		if(currentTv != null && currentIv != null){
			if(tv!=currentTv){
				currentTv.setText("点击收听");
				tv.setText("正在播放");
			}
			currentTv = tv;
			if(iv!=currentIv){
				showAnimation(iv,voiceAnimation);
			}
			currentIv = iv;
		}else {
			currentTv = tv;
			tv.setText("正在播放");
			currentIv = iv;
			showAnimation(iv,voiceAnimation);
		}
		
		// The animation is always restarted and kept in voiceAnimation so onPause, completion or
		// the next play can stop it.
		iv.setImageResource(R.anim.voice_advice_icon);
		voiceAnimation = (AnimationDrawable)iv.getDrawable();
		voiceAnimation.start();
		
		try {
			// Only one player exists at a time; the previous one is stopped and released before a
			// new one is prepared.
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			mediaPlayer= new MediaPlayer();
			mediaPlayer.setDataSource(visitAdvice);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Preparation runs asynchronously, and playback starts only from onPrepared.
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
					tv.setText("点击收听");
					stopAnimation(iv,voiceAnimation);
				}
			});
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Returning false makes MediaPlayer call the completion listener, which resets
					// the label and icon.
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * All row binding comes from the MyCallBack passed in initView; this subclass adds no
	 * behavior.
	 */
	class PayAdviceAdapter extends BaseListViewAdapter<QuestionsBean>
	{
		public PayAdviceAdapter(List<QuestionsBean> mList, int itemLayoutId,
				MyCallBack myCallBack) {
			super(mList, itemLayoutId, myCallBack);
		}
	}

	@Override
	public void onLoading(long total, long current) {
		
	}

	@Override
	public void onSuccess(String requestUrl, String result) {
		// The overlay is hidden and isLoading cleared before parsing, so these steps run whatever
		// the server returned.
		if(TextUtils.equals(requestUrl, "https://m.doctorapp.example/gateway/getPageQuestions.action")){
			rlLoading.setVisibility(View.GONE);
			isLoading = false;
			Log.e("返回结果", result);
			try {
				JSONObject jsonData = new JSONObject(result);
				// Only errorCode ACK with a questions array updates the lists; FAI shows the
				// server message, and any other code leaves the list unchanged.
				if(jsonData.has("errorCode")){
					String recode = jsonData.getString("errorCode");
					//操作成功返回ACK失败返回FAI
					if(TextUtils.equals("ACK", recode)){
						if(jsonData.has("questions")){
							String returnResult = jsonData.getString("questions");
							Log.e("咨询列表", returnResult);
							List<QuestionsBean> question = new Gson().fromJson(returnResult,
									new TypeToken<List<QuestionsBean>>() {}.getType());
							mData.clear();
							//把待回答和已回答分离开  
							if(TextUtils.equals(VOIDE_STATE_WAIT, current_voide_state)){
								waitList.clear();
								waitList.addAll(question);
								// An empty waiting list stores hasQuestion as false and broadcasts
								// action.cancelRead with index 2.
								if(question.size() == 0){
									sharedata.edit().putBoolean("hasQuestion", false).commit();
									
									// 当提问中列表中没有提问时，取消未读标识
									Intent intent = new Intent();
									intent.setAction("action.cancelRead");
									intent.putExtra("index", 2);// 付费咨询控件序号
									sendBroadcast(intent);	
								}
								
							}else if(TextUtils.equals(VOIDE_STATE_REPLIED, current_voide_state)){
								repliedList.clear();
								repliedList.addAll(question);
							}
							
							// mData always takes the new response, and message 1 then sets
							// currentState to the status of that response, even if the user
							// switched tabs while it was loading.
							mData.addAll(question);
							//发送消息
							handler.obtainMessage(1,current_voide_state).sendToTarget();
						}
					}else if(TextUtils.equals("FAI", recode)){
						if(jsonData.has("message")){
							Toast.makeText(PayAdviceActivity.this, jsonData.getString("message"), Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				isLoading = false;
				// On a parse error the loading overlay is hidden and isLoading is reset so a new
				// request can start.
				rlLoading.setVisibility(View.GONE);
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailure(String requestUrl) {
		// Clearing isLoading lets the next tab tap retry; the cached lists are left untouched.
		if(TextUtils.equals(requestUrl,  "https://m.doctorapp.example/gateway/getPageQuestions.action")){
			rlLoading.setVisibility(View.GONE);
			isLoading = false;
		}
	}
}
