/*
 * Shows one forum topic with its replies in a single list and lets the signed-in doctor reply,
 * optionally tagging another poster with an "@nickname " prefix. The topic from the launching
 * Intent becomes row 0. GetRepliesThread fetches the topic and a page of replies and hands the
 * rows to the main-thread handler as message 1, which replaces the list contents and refreshes
 * TopicAdapter. Typing a lone "@" swaps the list to NickNameAdapter so a poster can be picked, and
 * picking one writes the prefix and swaps back. Images come from ImageCache, from files under
 * picDir, or from a download thread in loadPic, and the flags isLoading, isPosting, allLoaded and
 * isNickNameShowing gate these threads.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Topic;
import com.cyvonor.model.TopicReplyList;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyForumImageView;
import com.cyvonor.view.MyPaddingTextViewTop;
import com.cyvonor.view.MyRoundImageView;
import com.cyvonor.view.MySendButton;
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
import java.util.regex.Matcher;

import org.json.JSONObject;

public class ForumDetailActivity extends Activity implements OnClickListener,
		OnScrollListener {
	/**
	 * Rows asked for per replies request. After a full page it grows by 10 while pageNumber stays
	 * 1, so each later request fetches everything again plus ten more rows. For example, asking
	 * for 10 and getting 10 makes the next request ask for 20.
	 */
	private int pageSize = 10;
	private int pageNumber = 1;
	private ListView mListView;
	private Context context;
	/**
	 * Set when a reply is acknowledged. It makes the back button return RESULT_OK and makes a
	 * refresh jump to the last row.
	 */
	private boolean replied;
	/**
	 * True once a page shorter than pageSize arrives, or when the topic reports "0" replies. It
	 * stops onScroll from starting more loads.
	 */
	private boolean allLoaded;
	private ImageView deleteIV;
	private ImageView backIV;
	private EditText mEditText;
	private String mNickName;
	private MySendButton mSendBtn;
	private List<Topic> noteList;
	private TopicAdapter mAdapter;
	private boolean isUpdatingNickName = false;
	/**
	 * The tagged poster as "accountType,accountNo", sent as importantAccountNos. It is cleared
	 * after each post attempt.
	 */
	private String importAccountNo = "";
	private int importLength = 0;
	private String contentET = "";
	private List<Topic> nicknameList;
	private int width;
	private String content;
	private String accountNo;
	/**
	 * True while NickNameAdapter is on the list. Loads and image work skip their UI updates so the
	 * picker is not changed under the user.
	 */
	private boolean isNickNameShowing = false;
	private boolean isLoading;
	private boolean isPosting;
	/**
	 * Reference time for the relative ages in TopicAdapter; it is reset on every message 1.
	 */
	private Date today;
	/**
	 * Root folder of the local image files. Server file names are appended to it directly, so they
	 * begin with a path separator of their own.
	 */
	private String picDir;
	private String head;
	private String mTopicId;
	private Topic mTopic;
	private SharedPreferences sharedata;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
 		setContentView(R.layout.activity_forum_detail);
 		// Screen width in pixels; loadPic derives the thumbnail and icon sizes from it.
 		width = getResources().getDisplayMetrics().widthPixels;
		context = this;
		today = new Date();
		replied = false;
		allLoaded = false;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The signed-in account. Its own rows are never offered for tagging.
		accountNo = sharedata.getString("loginname", "");
		mTopic = (Topic) getIntent().getSerializableExtra("topic");
		if (mTopic != null) {
			mTopicId = mTopic.getTopicId();
		}
		
		isLoading = false;
		isPosting = false;
		// picDir must be set before the folders below are made and before any loadPic call builds
		// paths from it.
		initPicDir();
		
		try {
			File picDirectory = new File(picDir + "/media/activity/");
			if(!picDirectory.exists()) {
				picDirectory.mkdirs();
			}
			File directory = new File(picDir + "/media/account/");
			if(!directory.exists()) {
				directory.mkdirs();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		mListView = findViewById(R.id.listview);
		backIV = findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		mSendBtn = findViewById(R.id.send_btn);
		mSendBtn.setOnClickListener(this);
		// This list is shared by reference with TopicAdapter and filled in place by the handler,
		// so the adapter sees new rows without being rebuilt.
		noteList = new ArrayList<Topic>();
		if (mTopic != null) {
			noteList.add(mTopic);
		}
		mAdapter = new TopicAdapter(context, noteList);
		setTopicAdapter();
		mEditText = findViewById(R.id.send_content);
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Catches one edit that removes exactly the whole prefix from position 0, such as
				// deleting a selected "@Ann " with importLength 5. The tag is dropped, and if the
				// picker is showing the topic list returns.
				if (start == 0 && importLength > 0 && count == importLength
						&& after == 0) {
					importAccountNo = "";
					importLength = 0;
					head = "";
					if (isNickNameShowing) {
						setTopicAdapter();
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An emptied box loses focus and hides the keyboard.
				if (TextUtils.isEmpty(s)) {
					mEditText.clearFocus();
					InputMethodManager imm = (InputMethodManager)  
			    	    getSystemService(Context.INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(),  
			    	    InputMethodManager.HIDE_NOT_ALWAYS);  
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.e("afterTextChange", s.toString());
				Log.e("importLength", "" + importLength);
				// A text that is only "@" opens the nickname picker.
				if (s.toString() != null && s.toString().equals("@")) {
					setNickNameAdapter();
				} else if (s.toString().length() < importLength) {
					int i = importLength - s.toString().length();
					for (int j = 0; j < i; j++) {
						s.append(" ");
					}
					s.replace(0, importLength, head);
					mEditText.setSelection(0, importLength);
				}
			}
		});
		// A topic with no replies needs no request, so paging is marked finished at once.
		if (mTopic != null && mTopic.getReplyNum().equals("0")) {
			allLoaded = true;
		} else {
			if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
				if (!isLoading) {
					isLoading = true;
					new GetRepliesThread(pageSize, pageNumber).start();
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) { 
       if (resultCode == RESULT_OK) {
    	   // Request code 1 is the BottomDialogActivity started from the delete_iv case; its OK
    	   // result is passed on to this activity's caller.
    	   if (requestCode == 1) {
    		   setResult(RESULT_OK);
    	   }
       }
	}
	
	/**
	 * Puts the topic list back with paging on scroll, and makes tapping a row tag that row's
	 * poster.
	 */
	private void setTopicAdapter() {
		isNickNameShowing = false;
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String accountNo1 = noteList.get(position).getAccountNo();
				// Rows with no account and the user's own rows can't be tagged.
				if (accountNo1 != null && !accountNo1.equals(accountNo)) {
					importAccountNo = noteList.get(position).getAccountType() + ","
							+ accountNo1;
					String str = mEditText.getText().toString();
					String str1 = noteList.get(position).getNickName();
					if (str1 != null && !str1.equals("")) {
						head = "@" + noteList.get(position).getNickName() + " ";
						// An existing prefix is swapped for the new one and the body after it is
						// kept. For example, "@Ann hi" with importLength 5, tapping Bob, gives
						// "@Bob hi". importLength is updated before setText, so the watcher
						// compares against the new prefix and does not pad the text.
						if(importLength > 0 && str.length() >= importLength) {
							str = head + str.substring(importLength);
							importLength = head.length();
							mEditText.setText(str);
							mEditText.setSelection(str.length());
						} else {
							importLength = head.length();
							mEditText.setText(head + str);
							mEditText.setSelection(head.length() + str.length());
						}
					}
				}
			}
		});
	}
	
	/**
	 * Builds one entry per distinct poster from noteList, keeping the first row seen for each
	 * account. Seeding accountList with the user's own account leaves the user out. It locks
	 * noteList as the handler does, and the scroll listener is removed so no paging starts while
	 * the picker is shown.
	 */
	private void setNickNameAdapter() {
		isNickNameShowing = true;
		nicknameList = new ArrayList<Topic>();
		List<String> accountList = new ArrayList<String>();
		accountList.add(accountNo);
		synchronized(noteList) {
			for (int i = 0; i < noteList.size(); i++) {
				Topic note = noteList.get(i);
				if(!accountList.contains(note.getAccountNo())) {
					accountList.add(note.getAccountNo());
					nicknameList.add(note);
				}
			}
		}
		NickNameAdapter mAdapter2 = new NickNameAdapter(this, nicknameList);
		mListView.setAdapter(mAdapter2);
		mListView.setOnScrollListener(null);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Topic note = nicknameList.get(position);
				importAccountNo = note.getAccountType() + "," + note.getAccountNo();
				head = "@" + note.getNickName() + " ";
				importLength = head.length();
				content = mEditText.getText().toString();
				// Swaps the first "@" in the text for the prefix. quoteReplacement keeps a "$" or
				// "\" in a nickname from being read as a group reference by replaceFirst.
				// importLength is set before setText so the watcher accepts the new text.
				content = content.replaceFirst("@", Matcher.quoteReplacement(head));
				mEditText.setText(content);//把前缀写在前面
				mEditText.setSelection(content.length());
				setTopicAdapter();
			}
		});
	}
	
	/**
	 * Lists the distinct posters for the picker. Each row is inflated fresh and shows an avatar
	 * only if ImageCache already holds it. No download is started here; otherwise the layout's own
	 * image stays.
	 */
	private class NickNameAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Topic> noteList;
		
		NickNameAdapter(Context context, List<Topic> list) {
			inflater = LayoutInflater.from(context);
			noteList = list;
		}
		
		@Override
		public int getCount() {
			int count = 0;
			if (noteList != null) {
				count = noteList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Topic note = noteList.get(position);
			convertView = inflater.inflate(R.layout.adapter_forum_nickname, null);
			
			MyTextView titleTV = convertView.findViewById(R.id.title_tv);
			titleTV.setTextScale(20);
			ImageView iconIV = convertView.findViewById(R.id.icon_iv);
			if(note.getNickName() != null) {
				titleTV.setText(note.getNickName());
			}
			
			if (note.getAccountPic() != null) {
 				String filePath = "https://image.forum.example" + note.getAccountPic();
				if(ImageCache.getInstance().getBitmap(filePath) != null) {
					iconIV.setImageBitmap((ImageCache.getInstance().getBitmap(filePath)));
				}
 			} else {
 				iconIV.setImageResource(R.drawable.community_user_icon);
 			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Row 0 uses the topic header layout and all later rows the reply layout. The two view types
	 * make the list recycle a view only into a row of the same layout, so the ViewHolder fields
	 * read below are the ones that layout filled: comment, pic1, pic2 and postTime are filled only
	 * for the header, and divider only for replies. The adapter is also the click listener for the
	 * header pictures.
	 */
	private class TopicAdapter extends BaseAdapter implements OnClickListener {

		private LayoutInflater inflater;
		private List<Topic> noteList;
		
	
		TopicAdapter(Context context, List<Topic> list) {
			inflater = LayoutInflater.from(context);
			noteList = list;
		}
		
		@Override
		public int getCount() {
			int count = 0;
			if (noteList != null) {
				count = noteList.size();
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Topic topic = noteList.get(position);
			String accountType = topic.getAccountType();
			String nickName = topic.getNickName();
			ViewHolder viewHolder;
			if (convertView == null) {
				if (position == 0) {
					convertView = inflater.inflate(R.layout.adapter_forum_title, null);
					viewHolder = new ViewHolder();
					viewHolder.title = convertView.findViewById(R.id.title_tv);
					viewHolder.name = convertView.findViewById(R.id.name_tv);
					viewHolder.lastMessage = convertView.findViewById(R.id.last_message_tv);
					viewHolder.comment = convertView.findViewById(R.id.coment_tv);
					viewHolder.image = convertView.findViewById(R.id.icon_iv);
					viewHolder.pic1 = (MyForumImageView) convertView.findViewById(R.id.pic_iv_1);
					viewHolder.pic2 = (MyForumImageView) convertView.findViewById(R.id.pic_iv_2);
					viewHolder.postTime = convertView.findViewById(R.id.tv_posttime);
					convertView.setTag(viewHolder);
				} else {
					convertView = inflater.inflate(R.layout.adapter_forum_detail, null);
					viewHolder = new ViewHolder();
					viewHolder.title = convertView.findViewById(R.id.title_tv);
					viewHolder.image = convertView.findViewById(R.id.icon_iv);
					viewHolder.name = convertView.findViewById(R.id.name_tv);
					viewHolder.lastMessage = convertView.findViewById(R.id.time_tv);
					viewHolder.divider = convertView.findViewById(R.id.divider);
					convertView.setTag(viewHolder);
				}
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			if (topic != null) {
				if (topic.getContent() != null) {
					viewHolder.title.setText(topic.getContent());
				}
				if (topic.getNickName() != null) {
					viewHolder.name.setText(topic.getNickName());
				}
				// The header shows the last reply time with a label before it; replies show their
				// creation time with no label.
				String timeString = "";
				String content = "";
				if (position == 0) {
					timeString = topic.getLastReplyTime();
					content = "最后回应: ";
				} else {
					timeString = topic.getCreatedOn();
					content = "";
				}
				if (timeString != null && !timeString.equals("")) {
					Date date = UtilDate.stringToDate(timeString,  UtilDate.SOMEDATEANDTIME_EN);
					long time = today.getTime() - date.getTime();
					// The difference divided by 60000 is whole minutes. One minute or less gets
					// the immediate text, under 60 shows minutes, under 1440 shows hours, and the
					// rest shows days. For example, 150 minutes shows 2 hours and 4000 minutes
					// shows 2 days.
					long seconds = time / 60000;
					if (seconds <= 1) {
						viewHolder.lastMessage.setText(content + "刚刚");
					} else if (seconds < 60) {
						viewHolder.lastMessage.setText(content + seconds + "分钟前");
					} else if (seconds >= 60 && seconds < 1440) {
						viewHolder.lastMessage.setText(content + seconds / 60 + "小时前");	
					} else if (seconds >= 1440) {
						viewHolder.lastMessage.setText(content + seconds / 1440 + "天前");
					}
				} else {
					viewHolder.lastMessage.setText("");
				}
				if (position == 0) {
					if (topic.getReplyNum() != null) {
						viewHolder.comment.setText(topic.getReplyNum() + "评论");
					}
					if (topic.getCreatedOn() != null) {
						viewHolder.postTime.setText(topic.getCreatedOn());
					}
				}
				// A cached avatar is shown at once. Otherwise loadPic is started and a placeholder
				// is picked from the account type and the honorific in the nickname. loadPic's
				// message 1 redraws the row once the bitmap is cached.
				if (topic.getAccountPic() != null && !topic.getAccountPic().equals("")) {
 					String filePath = "https://image.forum.example" + topic.getAccountPic();
					if(ImageCache.getInstance().getBitmap(filePath) != null) {
						viewHolder.image.setImageBitmap((ImageCache.getInstance().getBitmap(filePath)));
					} else {
 						loadPic(filePath, topic.getAccountPic(), true);
						if (TextUtils.equals(accountType, "patient")) {
							if (nickName != null) {
 								if (nickName.contains("先生")) {
 									viewHolder.image.setImageResource(R.drawable.icon_man);
 								} else if(nickName.contains("女士")) {
 									viewHolder.image.setImageResource(R.drawable.icon_women);
 								} 
 							} else {
								viewHolder.image.setImageResource(R.drawable.icon_man);
 							}
						} else if(TextUtils.equals(accountType, "doctor")) {
							viewHolder.image.setImageResource(R.drawable.icon_doctor);
 						} else {
 							viewHolder.image.setImageResource(R.drawable.icon_man);
 						}
					}
	 			} else {
 					if (TextUtils.equals(accountType, "patient")) {
						if (nickName != null) {
 							if (nickName.contains("先生")) {
 								viewHolder.image.setImageResource(R.drawable.icon_man);
 							} else if(nickName.contains("女士")) {
 								viewHolder.image.setImageResource(R.drawable.icon_women);
 							} else {
 								viewHolder.image.setImageResource(R.drawable.icon_man);
 							}
 						} 
					} else if(TextUtils.equals(accountType, "doctor")) {
						viewHolder.image.setImageResource(R.drawable.icon_doctor);
 					} else {
						viewHolder.image.setImageResource(R.drawable.icon_man);
					}
 				}
				// Header pictures stay hidden until cached. The view's tag holds the local file
				// path that onClick passes to ShowImageActivity.
				if (position == 0) {
					String pic1 = topic.getPic1();
					if (pic1 != null && !pic1.equals("")) {
						if(ImageCache.getInstance().getBitmap("https://image.forum.example" + pic1) != null) {
							viewHolder.pic1.setVisibility(View.VISIBLE);
							viewHolder.pic1.setImageBitmap(ImageCache.getInstance().getBitmap("https://image.forum.example" + pic1));
							viewHolder.pic1.setTag(picDir + pic1);
							viewHolder.pic1.setOnClickListener(this);
						} else {
							viewHolder.pic1.setVisibility(View.GONE);
							loadPic("https://image.forum.example" + pic1, pic1, false);
						}
					} else {
						viewHolder.pic1.setVisibility(View.GONE);
					}
					String pic2 = topic.getPic2();
					if (pic2 != null && !pic2.equals("")) {
						if(ImageCache.getInstance().getBitmap("https://image.forum.example" + pic2) != null) {
							viewHolder.pic2.setVisibility(View.VISIBLE);
							viewHolder.pic2.setImageBitmap(ImageCache.getInstance().getBitmap("https://image.forum.example" + pic2));
							viewHolder.pic2.setTag(picDir + pic2);
							viewHolder.pic2.setOnClickListener(this);
						} else {
							viewHolder.pic2.setVisibility(View.GONE);
							loadPic("https://image.forum.example" + pic2, pic2, false);
						}
					} else {
						viewHolder.pic2.setVisibility(View.GONE);
					}
				} 
			}
			// Only the last reply row shows its divider.
			if (position > 0) {
				if (position == getCount() - 1) {
					viewHolder.divider.setVisibility(View.VISIBLE);
				} else {
					viewHolder.divider.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
		
		@Override
		public void onClick(View v) {
			// The tag is the local path set on a cached header picture; an untagged view opens
			// nothing.
			String filePath = (String) v.getTag();
			if(filePath != null && !filePath.equals("")) {
				Intent intent = new Intent();
				intent.setClass(ForumDetailActivity.this, ShowImageActivity.class);
				intent.putExtra("imageFilePath", filePath);
				startActivity(intent);
			}
		}

	}
	
	/**
	 * Holds the views of one row. Which fields are filled depends on the layout chosen in getView.
	 */
	class ViewHolder {
		MyTextView title;
		MyPaddingTextViewTop name;
		MyTextView lastMessage;
		MyTextView comment;
		MyRoundImageView image;
		MyForumImageView pic1;
		MyForumImageView pic2;
		TextView postTime;
		ImageView divider;
	}

	
	private void initPicDir() {
		picDir = MyApplication.getInstance().getFileFolder("/.anan");

	}
	
	/**
	 * Checks that a file lies under picDir by comparing canonical paths, which resolves ".." parts
	 * and links. The trailing separator makes a sibling such as picDir plus "x" fail the prefix
	 * test. If the paths can't be resolved, the answer is false and loadPic does nothing.
	 */
	private boolean isInsidePicDir(File file) {
		try {
			String base = new File(String.valueOf(picDir)).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Makes a bitmap available under fileUrl in ImageCache, then posts message 1 so the list
	 * redraws. If the file already exists under picDir it is decoded from disk; otherwise it is
	 * downloaded once per URL on a new thread and then written to disk.
	 */
	void loadPic(final String fileUrl, final String fileName, final boolean isAccountIcon) {
		String filePath = picDir + fileName;
		final File file = new File(filePath);
		if (!isInsidePicDir(file)) {
			return;
		}
		if(file.exists()) {
			Log.e("==getBitmapFromUrl==", "从本地获取图片");
			// Disk path while the picker is hidden. An account icon is cached as decoded. A
			// picture is decoded to about width/5 and cut to a centred square of at most width/6;
			// on a 1080-pixel screen that is about 216 and then at most 180. While the picker
			// shows, nothing is cached, so the next redraw tries again.
			if(isAccountIcon && !isNickNameShowing) {
				Bitmap bm = BitmapUtil.getBitmap(filePath);
				if(bm == null){
					return;
				}
				ImageCache.getInstance().save(fileUrl, bm);
				handler.sendEmptyMessage(1);
			} else {
				if (!isNickNameShowing) {
					Bitmap b = BitmapUtil.decodeWantedBitmap(filePath, width / 5, width / 5);
					if(b == null) {
						return;
					}
					int size = Math.min(b.getWidth(), b.getHeight() );
					size = size > width / 6 ? width / 6 : size;
					b =  ThumbnailUtils.extractThumbnail(b, size, size);
					if(b == null) {
						return;
					}
					ImageCache.getInstance().save(fileUrl, b);
					handler.sendEmptyMessage(1);
				}	
			}
		
		} else {
			// The downloading set keeps several redraws of the same row from starting several
			// downloads of one URL.
			if (!ImageCache.getInstance().isDownloading(fileUrl)) {
				ImageCache.getInstance().addDownloadingUrl(fileUrl);
				Log.e("ImageCache.getInstance()添加下载url", fileUrl);
				new Thread() {
					@Override
					public void run() {
						try {
							URL url = new URL(fileUrl);
							InputStream is = url.openStream();
							Bitmap bitmap = BitmapFactory.decodeStream(is);
							is.close();
							// Data that doesn't decode as a picture fails like a download.
							if (bitmap == null) {
								throw new IOException("not a picture: " + fileUrl);
							}
							// An account icon is masked to a circle. The circle is drawn first,
							// and SRC_IN then keeps the photo's pixels only inside it. The side is
							// capped at width*7/65, which is 116 on a 1080-pixel screen, and the
							// top-left size-by-size square of the photo is scaled into it.
							int size = Math.min(bitmap.getHeight(), bitmap.getWidth());
							Bitmap newBitmap = null;
							if (isAccountIcon) {
								int iconSize = size > width * 7 / 65 ? width * 7 / 65
										: size;
								newBitmap = Bitmap.createBitmap(iconSize, iconSize,
										Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(newBitmap);
								Paint paint = new Paint();
								paint.setAntiAlias(true);
								canvas.drawCircle(iconSize / 2, iconSize / 2, iconSize / 2,
										paint);
								paint.setXfermode(new PorterDuffXfermode(
										PorterDuff.Mode.SRC_IN));
								Rect src1 = new Rect(0, 0, size, size);
								Rect dst1 = new Rect(0, 0, iconSize, iconSize);
								canvas.drawBitmap(bitmap, src1, dst1, paint);
								ImageCache.getInstance().save(fileUrl, newBitmap);
								bitmap = null;
							} else {
								// Pictures wider than width/6 on their short side become a centred
								// square thumbnail of that size; smaller ones are cached as they
								// are.
								if (size > width / 6) {
									size = width / 6;
									newBitmap = ThumbnailUtils.extractThumbnail(
											bitmap, size, size);
									ImageCache.getInstance().save(fileUrl, newBitmap);
									bitmap = newBitmap;
									newBitmap = null;
								} else {
									ImageCache.getInstance().save(fileUrl, bitmap);
								}
							}
							// The redraw is skipped while the picker shows, but the bitmap stays
							// cached for later.
							if (!isNickNameShowing) {
								handler.sendEmptyMessage(1);
							}
							setPriority(Thread.MIN_PRIORITY);
							  Thread.yield();
							// The result is written under picDir so later views load it from disk.
							// Icons are written as PNG from the masked bitmap. Pictures are
							// written as PNG for a png or gif extension and as JPEG otherwise. An
							// IOException from writing reaches the outer catch and is recorded as
							// a download failure as well.
							try {
								// 创建文件
								file.createNewFile();

								FileOutputStream fos = new FileOutputStream(file);
								if (isAccountIcon) {
									newBitmap.compress(Bitmap.CompressFormat.PNG,
											100, fos);
								} else {
									if (fileName.contains(".")) {
										String ext = fileName.substring(fileName
												.lastIndexOf(".") + 1);
										if (ext.equals("png") || ext.equals("gif")) {
											bitmap.compress(Bitmap.CompressFormat.PNG,
													100, fos);
										} else {
											bitmap.compress(Bitmap.CompressFormat.JPEG,
													100, fos);
										}
									} else {
										bitmap.compress(Bitmap.CompressFormat.JPEG,
												100, fos);
									}
									
								}
								fos.flush();
								fos.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}

						} catch (IOException e) {
							ImageCache.getInstance().recordDownloadFailure(fileUrl);
							e.printStackTrace();
						}
						super.run();
					}
				}.start();
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.toback:
			if(replied) {
				setResult(RESULT_OK);
			}
			this.finish();
			break;
		case R.id.delete_iv:
			Intent intent = new Intent();
			intent.setClass(context, BottomDialogActivity.class);
			startActivityForResult(intent,
                    1);
			break;
		case R.id.send_btn:
			// The trimmed text is stored in the content field, which AddReplyThread reads. A text
			// that is empty or only as long as the prefix is refused with a toast.
			content = mEditText.getText().toString().trim();
			if (content == null || content.equals("")
					|| content.length() == importLength) {
				Toast.makeText(context, "回复内容不能为空", Toast.LENGTH_SHORT).show();
			} else if (!isPosting && mTopicId != null) {
				if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
					isPosting = true;
					// The prefix state is cleared before the box is emptied, so the watcher does
					// not see a text shorter than importLength and pad it back. importAccountNo is
					// left for the post thread to send.
					importLength = 0;
					head = "";
					mEditText.setText("");
					new AddReplyThread().start();
				}
			}
			break;
		}
	}
	
	/**
	 * Runs the UI-side steps that background threads ask for. Message 1 refreshes the list,
	 * replacing its rows if it carries any. Message 2 marks a reply as acknowledged and reloads.
	 * Message 4 posts the content field again.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				today = new Date();
				synchronized(noteList) {
					// Message 1 from the replies' load carries the rows that replace the list.
					if (msg.obj != null) {
						noteList.clear();
						noteList.addAll((List<Topic>) msg.obj);
					}
					mAdapter.notifyDataSetChanged();
					// After a reply, once every page is in, the list jumps to its end to show the
					// new reply.
					if(replied && allLoaded) {
						mListView.setSelection(noteList.size() - 1);
					}
				}
				break;
			case 2:
				replied = true;
				Toast.makeText(context, "发表评论成功", Toast.LENGTH_SHORT).show();
				// A reload is started here only once all pages are in; before that, scrolling to
				// the end fetches the rest, including the new reply.
				if (allLoaded && !isLoading) {
					if (mTopicId != null) {
						if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
							new GetRepliesThread(pageSize, pageNumber)
									.start();
						}
					}
				}
				break;
			case 4:
				if (!isPosting && mTopicId != null) {
					if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
						isPosting = true;
						mEditText.setText("");
						new AddReplyThread().start();
					}
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Fetches the topic and one page of replies. The page values are copied when the thread is
	 * made, so later changes to the activity's fields don't affect a running request.
	 */
	private class GetRepliesThread extends Thread {
		private int pageSize;
		private int pageNumber;

		GetRepliesThread(int pageSize, int pageNumber) {
			this.pageSize = pageSize;
			this.pageNumber = pageNumber;
		}

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("topicId", mTopicId);
				Log.e("topicId", mTopicId);
				map.put("pageSize", "" + pageSize);
				Log.e("pageSize", "" + pageSize);
				map.put("pageNumber", "" + pageNumber);
				Log.e("pageNumber", "" + pageNumber);
				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.forum.example/gateway/getTopicDetail.action", map);
				if (responseStr != null) {
					Log.e("收到话题回复列表", responseStr);
					Gson gson = new Gson();
					TopicReplyList list = gson.fromJson(responseStr, TopicReplyList.class);
					// A failed or non-ACK answer leaves the list as it is and only clears
					// isLoading.
					if(list == null || list.getErrorCode() == null || !list.getErrorCode().equals("ACK")) {
						isLoading = false;
						return;
					}
					List<Topic> replyList = list.getReplies();
					if (replyList != null && replyList.size() > 0) {
						// A short page means every reply is in. A full page raises the activity's
						// pageSize by 10, so the next request from page 1 returns the rows already
						// shown plus up to ten more, and these replace the list.
						if (replyList.size() < pageSize) {
							allLoaded = true;
						} else {
							ForumDetailActivity.this.pageSize = pageSize + 10;
						}
						Log.e("replyList", "size>0");
						// While the nickname picker is showing, the fetched rows are dropped so
						// the picker's list is not changed under it. The rows go to the UI
						// thread with message 1, which puts them in the list the adapter reads.
						if (!isNickNameShowing) {
							// The row list is built on this thread as a new list, with the
							// response's topic at row 0 followed by the replies, and the handler
							// swaps it into noteList on the main thread.
							List<Topic> rows = new ArrayList<Topic>();
							list.getTopic();
							rows.add(list.getTopic());
							rows.addAll(replyList);
							handler.obtainMessage(1, rows).sendToTarget();
						}
					} 
				}
				// isLoading is cleared on every path, so scrolling can start the next load.
				isLoading = false;
			} catch (Exception e) {
				e.printStackTrace();
				isLoading = false;
			}
			super.run();
		}
	}
	
	/**
	 * Posts the content field with the user's account, the fixed type "doctor" and the tagged
	 * poster. An ACK answer sends message 2. isPosting and importAccountNo are reset whether or
	 * not the post succeeds.
	 */
	private class AddReplyThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("topicId", mTopicId);
				Log.e("topicId", mTopicId);
				map.put("content", content);
				Log.e("content", content);
				map.put("fromAccountNo", accountNo);
				Log.e("fromAccountNo", accountNo);
				map.put("fromAccountType", "doctor");
				Log.e("fromAccountType", "doctor");
				map.put("importantAccountNos", importAccountNo);
				Log.e("importantAccountNos", importAccountNo);
				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.forum.example/gateway/addReplyV2.action", map);
				if (responseStr != null) {
					Log.e("收到发表回复返回值", responseStr);
					JSONObject object = new JSONObject(responseStr);
					if (object.has("errorCode")) {
						 String errorCode = object.getString("errorCode");
						 if (errorCode.equals("ACK")) {
							 handler.sendEmptyMessage(2);
						 }
					} 
				}
				isPosting = false;
				importAccountNo = "";
			} catch (Exception e) {
				e.printStackTrace();
				isPosting = false;
				importAccountNo = "";
			}
			super.run();
		}
	}
	
	/**
	 * Builds and posts the same fields to the same endpoint as AddReplyThread, with the same
	 * message 2 on ACK and the same resets afterwards.
	 */
	private class DeleteTopicThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("topicId", mTopicId);
				Log.e("topicId", mTopicId);
				map.put("content", content);
				Log.e("content", content);
				map.put("fromAccountNo", accountNo);
				Log.e("fromAccountNo", accountNo);
				map.put("fromAccountType", "doctor");
				Log.e("fromAccountType", "doctor");
				map.put("importantAccountNos", importAccountNo);
				Log.e("importantAccountNos", importAccountNo);
				String responseStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.forum.example/gateway/addReplyV2.action", map);
				if (responseStr != null) {
					Log.e("收到发表回复返回值", responseStr);
					JSONObject object = new JSONObject(responseStr);
					if (object.has("errorCode")) {
						 String errorCode = object.getString("errorCode");
						 if (errorCode.equals("ACK")) {
							 handler.sendEmptyMessage(2);
						 }
					} 
				}
				isPosting = false;
				importAccountNo = "";
			} catch (Exception e) {
				e.printStackTrace();
				isPosting = false;
				importAccountNo = "";
			}
			super.run();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// When the last row becomes visible, the next load starts, unless every reply is in, a
		// load is already running or there is no network. A zero item count is ignored.
		if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount) {
			if (!allLoaded && !isLoading) {
				if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
					isLoading = true;
					new GetRepliesThread(pageSize, pageNumber).start();
				}
			}
		}
	}
}
