/*
 * Shows one forum group's topics in a list, loading them from a gateway on a worker thread and
 * fetching avatars and picture thumbnails through a shared image cache and a local folder.
 * GetTopicsThread always asks for page 1 and grows the page size by 10 after a full page, so
 * reaching the end reloads a longer run of topics rather than appending. Worker threads never
 * touch the list themselves: they post message 1, carrying the new topics or nothing after a
 * picture is ready, and message 2 when a request ends. The handler then updates views on the UI
 * thread. isLoading is checked and set before onCreate, onScroll or onActivityResult starts a
 * topic request.
 */
package com.cyvonor.doctor.activity;

import android.app.Activity;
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
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Topic;
import com.cyvonor.model.TopicList;
import com.cyvonor.thread.FixedThreadPool;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyForumImageView;
import com.cyvonor.view.MyPaddingTextViewBottom;
import com.cyvonor.view.MyPaddingTextViewTop;
import com.cyvonor.view.MyRoundImageView;
import com.cyvonor.view.MyTextView;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumListActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {

	private Context context;
	private String accountNo;
	private ListView mListView;
	private RelativeLayout rlLoading;
	private ImageView backIV;
	private TextView postTV;
	private TopicAdapter mAdapter;
	/**
	 * Shared with the adapter; only the handler changes it, under its own lock, so getView and the
	 * click listener read the same topics by position.
	 */
	private List<Topic> noteList;
	private int groupId;
	/**
	 * Set once a response returns fewer topics than requested; it stops onScroll from asking again
	 * until onActivityResult resets it.
	 */
	private boolean allLoaded;
	/**
	 * Set before each GetTopicsThread starts and cleared by that thread when it finishes or fails.
	 */
	private boolean isLoading; //是否正在获取话题列表的标记
	private String picDir;
	/**
	 * Screen width in pixels; picture sizes are fractions of it, such as the thumbnail cap of
	 * width / 6.
	 */
	private int width;
	private SharedPreferences sharedata;
	private String cityId;
	/**
	 * Reference time for the last-reply labels; it is refreshed on each message 1, so labels
	 * change only when the list redraws.
	 */
	private Date today;
	/**
	 * Size of the next request; it starts at 10 and GetTopicsThread raises it by 10 after each
	 * full page.
	 */
	private int pageSize = 10;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_list);

		context = this;
		width = getResources().getDisplayMetrics().widthPixels;
		Intent intent = getIntent();
		// -1 when the extra is absent; the value is sent to the gateway as it is.
		groupId = intent.getIntExtra("groupId", -1);
		sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		isLoading = false;
		allLoaded = false;
		//初始化文件夹地址
		initPicDir();
		// Failures creating these folders are only printed, and the screen still opens.
		try {
			File file1 = new File(picDir + "/media/topic/");
			if (!file1.exists()) {
				file1.mkdirs();
			}
			File file2 = new File(picDir + "/media/account/");
			if (!file2.exists()) {
				file2.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		today = new Date();

		mListView = findViewById(R.id.listview);
		rlLoading = findViewById(R.id.rl_loading);
		backIV = findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		postTV = findViewById(R.id.post_tv);
		postTV.setOnClickListener(this);

		cityId = sharedata.getString("cityId", "1673");
		noteList = new ArrayList<Topic>();
		mAdapter = new TopicAdapter(context, noteList);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {

				Intent intent = new Intent();
				intent.setClass(context, ForumDetailActivity.class);
				// Reads noteList directly, since getItem returns null; the detail screen uses
				// request code 1 like the post screen, so an OK result reloads the list.
				intent.putExtra("topic", noteList.get(position));
				startActivityForResult(intent, 1);
			}
		});

		// The spinner stays until message 1 or 2 arrives; with no network no request starts, so it
		// stays visible.
		rlLoading.setVisibility(View.VISIBLE);
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance()) && !isLoading) {
			isLoading = true;
			new GetTopicsThread(10, 1, groupId).start();
		}

	}

	/**
	 * 初始化加载图片的文件目录
	 */
	private void initPicDir() {
		picDir = MyApplication.getInstance().getFileFolder("/.anan");
	}

	/**
	 * Both paths are made canonical, so ".." segments are resolved before comparing. The separator
	 * added to the base keeps a sibling folder such as ".anan2" from matching the prefix ".anan".
	 * Any IOException counts as outside, and loadPic then skips the picture.
	 */
	private boolean isInsidePicDir(File file) {
		try {
			String base = new File(String.valueOf(picDir)).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Holds the same list object as the activity, so the handler's clear and addAll show up here
	 * after notifyDataSetChanged.
	 */
	private class TopicAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Topic> noteList;

		TopicAdapter(Context context, List<Topic> noteList) {

			this.inflater = LayoutInflater.from(context);
			this.noteList = noteList;
		}

		@Override
		public int getCount() {
			if (noteList != null) {
				return noteList.size();
			}
			return 0;
		}

		/**
		 * Returns null and 0; callers look topics up in noteList by position instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			final Topic note = noteList.get(position);
			final String role = note.getAccountType();
			final String name = note.getNickName();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_forum_list, null);
				holder = new ViewHolder();
				holder.title = convertView.findViewById(R.id.title_tv);
				holder.name = (MyPaddingTextViewTop) convertView.findViewById(R.id.name_tv);
				holder.lastMessage = convertView.findViewById(R.id.last_message_tv);
				holder.comment = convertView.findViewById(R.id.coment_tv);
				holder.image = convertView.findViewById(R.id.icon_iv);
				holder.pic1 = (MyForumImageView) convertView.findViewById(R.id.pic_iv_1);
				holder.pic2 = (MyForumImageView) convertView.findViewById(R.id.pic_iv_2);
				holder.postTime = convertView.findViewById(R.id.tv_posttime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Sets a default avatar and picture visibility for the row; when the topic is
			// non-null, the picture checks below decide the final visibility of both pictures.
			if (position == 1) {
				Bitmap userbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_doctor);
				holder.image.setImageBitmap(userbitmap);
				holder.pic1.setVisibility(View.VISIBLE);
				holder.pic2.setVisibility(View.VISIBLE);
			} else {
				Bitmap userbitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_doctor);
				holder.image.setImageBitmap(userbitmap);
				holder.pic1.setVisibility(View.GONE);
				holder.pic2.setVisibility(View.GONE);
			}

			if (note != null) {
				if (note.getContent() != null) {
					holder.title.setText(note.getContent());
				}
				if (note.getNickName() != null) {
					holder.name.setText(note.getNickName());
				}
				if (note.getReplyNum() != null) {
					holder.comment.setText(note.getReplyNum() + "评论");
				}
				if (note.getCreatedOn() != null) {
					holder.postTime.setText(note.getCreatedOn());
				}
				Date lastTime;
				String lastT = note.getLastReplyTime();
				if (lastT != null && !lastT.equals("")) {
					lastTime = UtilDate.stringToDate(
							lastT, UtilDate.SOMEDATEANDTIME_EN);
					// Minutes since the last reply, measured against today. 90 minutes shows as 1
					// hour and 3000 minutes as 2 days, by integer division. A value of 1 or less,
					// including a negative one from a time later than today, shows as just now.
					long min = (( today.getTime() - lastTime.getTime()) / (60 * 1000) );

					if (min <= 1) {
						holder.lastMessage.setText("最后回应: 刚刚");
					} else if (min < 60) {
						holder.lastMessage
								.setText("最后回应: " + min + "分钟前");
					} else if (min >= 60 && min < 24 * 60) {
						min /= 60;
						holder.lastMessage
								.setText("最后回应: " + min + "小时前");
					} else if (min >= 24 * 60) {
						min /= (24 * 60);
						holder.lastMessage
								.setText("最后回应: " + min + "天前");
					}
				} else {
					holder.lastMessage.setText("");
				}

				//加载用户头像
				String accountPicUrl = note.getAccountPic();
				// Cache keys are the full URL while the file name is the relative path; on a cache
				// miss the download starts and a role-based default icon shows until message 1
				// redraws the row.
				if (accountPicUrl != null && !accountPicUrl.equals("")) {
					if (ImageCache.getInstance().getBitmap("https://image.clinic.example" + accountPicUrl) != null) {
						Bitmap bitmap = ImageCache.getInstance().getBitmap("https://image.clinic.example" + accountPicUrl);
						holder.image.setImageBitmap(bitmap);
					} else {
						loadPic("https://image.clinic.example" + accountPicUrl,
								accountPicUrl, true);
						// A patient whose name contains "女士" gets the women icon and any other
						// named patient the man icon; a patient with no name keeps the doctor icon
						// set above.
						if (TextUtils.equals(role, "patient")) {
							if (name != null) {
								if (name.contains("先生")) {
									holder.image.setImageResource(R.drawable.icon_man);
								} else if (name.contains("女士")) {
									holder.image.setImageResource(R.drawable.icon_women);
								} else {
									holder.image.setImageResource(R.drawable.icon_man);
								}
							}
						} else if (TextUtils.equals(role, "doctor")) {
							holder.image.setImageResource(R.drawable.icon_doctor);
						} else {
							holder.image.setImageResource(R.drawable.icon_man);
						}
					}
				} else {
					if (TextUtils.equals(role, "patient")) {
						if (name != null) {
							if (name.contains("先生")) {
								holder.image.setImageResource(R.drawable.icon_man);
							} else if (name.contains("女士")) {
								holder.image.setImageResource(R.drawable.icon_women);
							} else {
								holder.image.setImageResource(R.drawable.icon_man);
							}
						}
					} else if (TextUtils.equals(role, "doctor")) {
						holder.image.setImageResource(R.drawable.icon_doctor);
					} else {
						holder.image.setImageResource(R.drawable.icon_man);
					}
				}

				// Pictures stay hidden until a thumbnail is in the cache. A downloaded picture is
				// only saved as a file, so it takes a second getView pass, after the first message
				// 1, for loadPic to build and cache the thumbnail.
				String pic1 = note.getPic1();
				if (pic1 != null && !pic1.equals("")) {
					if (ImageCache.getInstance().getBitmap("https://image.clinic.example" + pic1) != null) {
						holder.pic1.setVisibility(View.VISIBLE);
						Bitmap bitmap = ImageCache.getInstance().getBitmap("https://image.clinic.example" + pic1);
						holder.pic1.setImageBitmap(bitmap);
					} else {
						holder.pic1.setVisibility(View.GONE);
						loadPic("https://image.clinic.example" + pic1,
								pic1, false);
					}
				} else {
					holder.pic1.setVisibility(View.GONE);
				}
				String pic2 = note.getPic2();
				if (pic2 != null && !pic2.equals("")) {
					if (ImageCache.getInstance().getBitmap("https://image.clinic.example" + pic2) != null) {
						holder.pic2.setVisibility(View.VISIBLE);
						Bitmap bitmap = ImageCache.getInstance().getBitmap("https://image.clinic.example" + pic2);
						holder.pic2.setImageBitmap(bitmap);
					} else {
						holder.pic2.setVisibility(View.GONE);
						loadPic("https://image.clinic.example" + pic2,
								pic2, false);
					}

				} else {
					holder.pic2.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

	class ViewHolder {
		MyTextView title;
		MyPaddingTextViewTop name;
		MyPaddingTextViewBottom lastMessage;
		MyPaddingTextViewBottom comment;
		MyRoundImageView image;
		MyForumImageView pic1;
		MyForumImageView pic2;
		TextView postTime;
	}

	/**
	 * Created during construction on the UI thread, so list and view changes made here run on that
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 1:
					// Refreshing today keeps relative reply times current on each redraw.
					today = new Date();
					synchronized (noteList) {
						// A topic reload passes its page in obj; it replaces the list here, on the UI
						// thread, right before the notify. Picture loads send no obj.
						if (msg.obj != null) {
							noteList.clear();
							noteList.addAll((List<Topic>) msg.obj);
						}
						mAdapter.notifyDataSetChanged();
					}
					rlLoading.setVisibility(View.GONE);
					break;
				// Sent after each topic request that ends without an exception, even one that
				// already sent message 1, so the spinner also hides when the response had no
				// topics or was not ACK.
				case 2:
					rlLoading.setVisibility(View.GONE);
					break;
			}
		};
	};

	/**
	 * Gets a picture into ImageCache under its URL and posts message 1 so visible rows rebind. A
	 * saved file is decoded on the calling thread. Otherwise one download per URL is queued on the
	 * shared pool, guarded by ImageCache's set of downloading URLs.
	 */
	void loadPic(final String url, final String picName,
						final boolean isAccountIco) {

		// picName is a server path appended to picDir, so it is checked against picDir before any
		// read or write.
		String filePath = picDir + picName;
		final File file = new File(filePath);
		if (!isInsidePicDir(file)) {
			return;
		}
		if (file.exists()) {
			Log.e("==getBitmapFromUrl==", "从本地获取图片");
			// Avatars are saved already cut to a circle, so they are cached as decoded.
			if (isAccountIco) {
				Bitmap originBitmap = BitmapUtil.getBitmap(filePath);
				if (originBitmap != null) {
					ImageCache.getInstance().save(url, originBitmap);
					handler.sendEmptyMessage(1);
				}
			} else {
				// For width 1080 the file is decoded aiming at 216 pixels and cut to a centered
				// square capped at 180: a 400x300 decode gives 300, capped to 180, for a 180x180
				// thumbnail.
				int width1 = width;
				Bitmap originBitmap = BitmapUtil.decodeWantedBitmap(filePath,
						width1 / 5, width1 / 5);
				if (originBitmap != null) {
					int wd = Math.min(originBitmap.getWidth(),
							originBitmap.getHeight());
					int max = width1 / 6;
					if (wd > max)
						wd = max;
					Bitmap newBitmap = ThumbnailUtils.extractThumbnail(
							originBitmap, wd, wd);

					ImageCache.getInstance().save(url, newBitmap);
					handler.sendEmptyMessage(1);
				}
			}

		} else if (!ImageCache.getInstance().isDownloading(url)) {
			// Marked before the task is queued, so a rebind during the download does not queue it
			// again.
			ImageCache.getInstance().addDownloadingUrl(url);
			Log.e("ImageCache.getInstance()添加下载url",
					url);
			FixedThreadPool
					.getInstance()
					.getFixedThreadPool()
					.execute(
							new Thread() {
								@Override
								public void run() {

									try {
										InputStream is = new URL(url)
												.openStream();
										Log.e("执行图片下载", url);
										Bitmap finalBitmap = null;
										// Avatars are decoded and shaped here; other pictures are
										// only written to the file as raw bytes and are decoded
										// when getView calls loadPic again and finds the file.
										if (isAccountIco) {
											Bitmap originBitmap = BitmapFactory
													.decodeStream(is);
											is.close();
											// Data that doesn't decode as a picture fails like a
											// download.
											if (originBitmap == null)
												throw new IOException("not a picture: " + url);
											int ha = originBitmap.getHeight();
											int wd = originBitmap.getWidth();
											// The diameter is the shorter side capped at width * 7
											// / 65; for width 1080 the cap is 116, so a 300x200
											// avatar becomes a 116-pixel circle.
											int side = Math.min(ha, wd);
											int diameter = side;
											if (diameter > width * 7 / 65)
												diameter = width * 7 / 65;
											finalBitmap = Bitmap.createBitmap(
													diameter, diameter,
													Bitmap.Config.ARGB_8888);
											Canvas canvas = new Canvas(
													finalBitmap);
											Paint paint = new Paint();
											paint.setAntiAlias(true);
											canvas.drawCircle(diameter / 2,
													diameter / 2, diameter / 2,
													paint);
											// SRC_IN keeps the source only where the circle was
											// drawn, and ARGB_8888 leaves the corners outside it
											// transparent.
											paint.setXfermode(new PorterDuffXfermode(
													PorterDuff.Mode.SRC_IN));
											// 取原图左上角的正方形区域绘入圆形
											Rect src = new Rect(0, 0,
													side, side);
											Rect dst = new Rect(0, 0, diameter,
													diameter);
											canvas.drawBitmap(originBitmap, src,
													dst, paint);
											ImageCache.getInstance().save(url,
													finalBitmap);
										}
										// A FileNotFoundException from opening the file is only
										// printed; other I/O errors reach the outer catch, which
										// deletes the partial file and records the failure in
										// ImageCache.
										try {
											file.createNewFile();
											FileOutputStream fos = new FileOutputStream(
													file);
											if (isAccountIco) {// bitmap写到本地
												finalBitmap
														.compress(
																Bitmap.CompressFormat.PNG,
																100, fos);
											} else {// 文件保存到本地
												// Copies the still open stream in 1024-byte chunks
												// until read returns 0 or -1.
												byte[] buffer = new byte[1024];
												int i = 0;

												while ((i = is
														.read(buffer, 0, 1024)) > 0) {
													fos.write(buffer, 0, i);
												}
												is.close();
											}

											fos.flush();
											fos.close();
											Log.e("图片下载线程" + url, "完成");
											handler.sendEmptyMessage(1);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
									} catch (IOException e) {
										file.delete();
										ImageCache.getInstance()
												.recordDownloadFailure(url);
										e.printStackTrace();
									}
									super.run();
								}

							});
		}
	}

	/**
	 * Fetches one request of topics and hands a non-empty ACK result to the handler. Its own
	 * pageSize field shadows the activity's; after a full page both grow by 10, so a request for
	 * 10 that returns 10 makes the next scroll request 20 topics from page 1.
	 */
	private class GetTopicsThread extends Thread {
		private int pageSize;
		private int pageNumber;
		private int groupId;

		GetTopicsThread(int pageSize, int pageNumber, int groupId) {
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
			this.groupId = groupId;
		}

		@Override
		public void run() {
			try {

				String result = null;
				Map<String, String> params = new HashMap<String, String>();
				params.put("pageSize", pageSize + "");
				Log.e("pageSize", pageSize + "");
				params.put("pageNumber", pageNumber + "");
				Log.e("pageNumber", pageNumber + "");
				params.put("groupId", groupId + "");
				result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getTopics.action",
						params);
				if (result != null) {
					Log.e("收到全部话题列表", result);
					Gson gson = new Gson();
					TopicList topicnotlist = gson.fromJson(result,
							TopicList.class);
					// Only an errorCode of "ACK" counts; any other response, or an empty topic
					// list, sends no message 1 and leaves allLoaded unchanged.
					if ((topicnotlist != null)
							&& (topicnotlist.getErrorCode() != null)
							&& (topicnotlist.getErrorCode().equals("ACK"))) {
						List<Topic> topicList = topicnotlist.getTopics();
						if (topicList != null && topicList.size() > 0) {
							if (topicList.size() < pageSize) {
								allLoaded = true;
							} else {
								pageSize += 10;
								ForumListActivity.this.pageSize = pageSize;
							}
							// The first topic's content and the time it was saved are stored in
							// preferences under communityContent.
							Topic topic = topicList.get(0);
							String content = topic.getContent();
							if (content != null && !content.equals("")) {
								sharedata
										.edit()
										.putString("communityContent", content)
										.putLong("communityContentUpdateDate",
												System.currentTimeMillis())
										.commit();
							}
							Log.e("topicList", "size>0");
							// The list backs the adapter, so it is not touched here: message 1
							// carries the page to the handler, which replaces the list on the UI
							// thread and notifies.
							handler.obtainMessage(1, topicList).sendToTarget();
						}
					}

				}
				// Cleared after message 1 is sent, so onScroll can start the next request; the
				// catch clears it too, so a failed request does not block later loading.
				isLoading = false;
				handler.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.toback:
				finish();
				break;
			case R.id.post_tv:
				Intent intent = new Intent();
				// The post screen gets the group and uses request code 1, so a successful post
				// reloads the list.
				intent.putExtra("groupId", groupId);
				intent.setClass(ForumListActivity.this, ForumPostActivity.class);
				startActivityForResult(intent, 1);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				if (!isLoading && NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
					isLoading = true;
					// After a post or a detail screen returns OK, the list reloads from the first
					// 10 topics, and scrolling fetches the rest again.
					pageSize = 10;
					allLoaded = false;
					GetTopicsThread thread = new GetTopicsThread(pageSize, 1, groupId);
					thread.start();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
						 int totalItemCount) {

		// True when the last row is visible: with 10 topics and 6 rows showing from index 4, 4 + 6
		// == 10 starts a request for pageSize topics from page 1.
		if (firstVisibleItem+visibleItemCount == totalItemCount &&
				totalItemCount > 0 && !allLoaded && !isLoading) {
			if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
				isLoading = true;
				GetTopicsThread thread = new GetTopicsThread(pageSize, 1, groupId);
				thread.start();
			}
		}
	}
}
