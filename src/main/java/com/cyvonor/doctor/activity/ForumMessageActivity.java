/*
 * Shows the logged-in doctor's forum topics in a list, marks unread ones, and opens a topic's
 * detail screen when a row is tapped. A background thread posts to the gateway, parses the reply
 * with Gson and hands the topics to a main-thread Handler, which replaces the shared topicList and
 * refreshes the adapter. Reaching the bottom of the list starts another fetch. Each fetch requests
 * page one with a larger page size, so the list grows by reloading from the start. Tapping an
 * unread topic marks it read locally and reports it to the gateway on a separate thread.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.Topic;
import com.cyvonor.model.TopicList;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyTextViewHeight75;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ForumMessageActivity extends Activity implements  View.OnClickListener, AbsListView.OnScrollListener{
	private SharedPreferences sharedata;
	private String mAccountNo;
	private ListView mListView;
	private ImageView backIV;
	private TopicAdapter mAdapter;
	private List<Topic> topicList;
	/**
	 * Number of topics requested from page one. It grows by 20 after every full response, so the
	 * second fetch asks for 40 and fetches the first 20 topics again.
	 */
	private int pageSize = 20;
    private boolean allLoaded = false;//是否全部加载完
    /**
     * Set before a fetch thread starts and cleared by that thread when it ends or fails, so
     * onScroll does not start another fetch while one is running.
     */
    private boolean isLoading=false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forum_message_list);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string when nothing is stored. It is sent as fromAccountNo in
		// both gateway requests.
		mAccountNo = sharedata.getString("loginname", "");
		mListView=findViewById(R.id.listview);
		backIV=findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		topicList = new ArrayList<Topic>();
		mAdapter = new TopicAdapter(this, topicList);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Topic item=topicList.get(position);
				if(item==null){
					return;
				}
				// Only a read flag of exactly "N" counts as unread. The local flag flips before
				// the server call, so the row turns gray at once even if the request later fails.
				if(item.getRead()!=null&&item.getRead().equals("N")){
					//未读
					item.setRead("Y");
					// A null or empty topic id skips the server update, but the topic still shows
					// as read locally.
					if(item.getTopicId()!=null&&!item.getTopicId().equals("")){
						new UpdateReadedThread(item.getTopicId()).start();
					}
					mAdapter.notifyDataSetChanged();
				}
				
				Intent intent = new Intent();
				intent.setClass(ForumMessageActivity.this,ForumDetailActivity.class);
				intent.putExtra("topic",item);
				ForumMessageActivity.this.startActivity(intent);
			}
		});
		// Marks the first fetch as in progress so a scroll event before it finishes cannot start a
		// second one.
		isLoading=true;
		new GetPushMessageThread().start();
		
		//清空消息
		NotificationManager nManager = (NotificationManager)getSystemService(Activity.NOTIFICATION_SERVICE); 
		nManager.cancel(9527);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
	private class TopicAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Topic> noteList;

		TopicAdapter(Context context, List<Topic> noteList) {
			inflater = LayoutInflater.from(context);
			this.noteList = noteList;
		}

		@Override
		public int getCount() {
			if (noteList != null)
				return noteList.size();
			else
				return 0;
		}

		/**
		 * getItem and getItemId return placeholders. The click listener reads topicList by
		 * position instead.
		 */
		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// noteList is the activity's topicList, so rows reflect whatever the handler last
			// copied into it.
			Topic topic = noteList.get(position);
			// Inflates a row only when there is no recycled view. Recycled rows reuse their cached
			// ViewHolder from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_forum_message,
						null);
				holder = new ViewHolder();
				holder.title = (MyTextViewHeight75) convertView
						.findViewById(R.id.topic_tv);
				holder.title.setTextScale(24);
				holder.image = convertView.findViewById(R.id.read_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (topic != null) {
				if(topic.getContent()!=null){
					holder.title.setText(topic.getContent());
				}
				// Unread rows get the red icon and black text, and every other row gets the gray
				// icon and gray text. Both branches set both values, so recycled views never keep
				// a stale style.
				if(topic.getRead()!=null&&topic.getRead().equals("N")){
					//未读
					holder.image.setImageResource(R.drawable.unread_bg_red);
					holder.title.setTextColor(getResources().getColor(R.color.black));
				}else{
					holder.image.setImageResource(R.drawable.read_bg_gray);
					holder.title.setTextColor(getResources().getColor(R.color.gray2));
				}
			}
			return convertView;
		}
	}

	class ViewHolder {
		MyTextViewHeight75 title;
		ImageView image;
	}
	
	/**
	 * 获取推送消息过程
	 */
	private class GetPushMessageThread extends Thread {
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", mAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("pageSize", pageSize+"");
				params.put("pageNumber", "1");
				String result=WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.forum-gateway.example/gateway/getMyTopics.action", params);

				if (result != null) {
					Log.e("\u6536\u5230\u63a8\u9001\u6d88\u606f\u8fd4\u56de\u503c",result);
					Gson gson=new Gson();
					TopicList topiclist= gson.fromJson(result, TopicList.class);
					// Only an errorCode of "ACK" is accepted. Any other reply, or an empty topic
					// list, leaves the list unchanged.
					if (topiclist != null && topiclist.getErrorCode() != null && topiclist.getErrorCode().equals("ACK")) {
						List<Topic> topicList = topiclist.getTopics();
						if (topicList != null && topicList.size() > 0) {
							// 加载更多成功
							if(topicList.size()<pageSize){
								allLoaded=true;
							}else{
								pageSize+=20;
							}
							Log.e("topicList", "size>0");
							// The list backs the adapter, so message 1 carries the page to the
							// handler, which replaces the list on the main thread and notifies.
							handler.obtainMessage(1, topicList).sendToTarget();
						}
					}
				} 
				// Cleared on every path that reaches here, including a null result, so scrolling
				// can start the next fetch.
				isLoading=false;			
			} catch (Exception e) {
				e.printStackTrace();
				isLoading=false;	
			}
			super.run();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			// Locks the list while it is replaced so the adapter is notified only after the copy
			// is complete.
			synchronized (ForumMessageActivity.this.topicList) {
				// A loaded page comes in obj and replaces the list here; other messages only redraw.
				if (msg.obj != null) {
					ForumMessageActivity.this.topicList.clear();
					ForumMessageActivity.this.topicList.addAll((List<Topic>) msg.obj);
				}
				mAdapter.notifyDataSetChanged();
			}
		};
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With firstVisibleItem 10, visibleItemCount 10 and totalItemCount 20, lastItemId is 20
		// and equals the total, so the last row is visible and a fetch may start.
		int lastItemId = firstVisibleItem + visibleItemCount;
		if(lastItemId==totalItemCount&&totalItemCount>0&&!allLoaded&&!isLoading){
			// Without a network no thread starts and isLoading stays false, so the next scroll
			// event checks again.
			boolean isNetAvail=NetworkUtil.isNetworkAvail(MyApplication.getInstance());
			if(isNetAvail){
				isLoading=true;
				new GetPushMessageThread().start();
			}
		}
	}
	
	private class UpdateReadedThread extends Thread{
		private String topicId;
		UpdateReadedThread(String topicId){
			this.topicId=topicId;
		}
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("topicId", topicId);
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", mAccountNo);
				String result=WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.forum-gateway.example/gateway/readTopic.action", params);
				if (result != null) {
					Log.e("\u66f4\u65b0\u63a8\u9001\u6d88\u606f\u4e3a\u5df2\u8bfb\u8fd4\u56de\u503c",result);
					JSONObject jsonObject=new JSONObject(result);
					// The handler receives message 0 with no obj, so it only redraws from the
					// current list.
					if(jsonObject.has("errorCode")){
						// Any response carrying errorCode triggers a refresh, whatever its value.
						// The handler redraws on every message.
						handler.sendEmptyMessage(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
}
