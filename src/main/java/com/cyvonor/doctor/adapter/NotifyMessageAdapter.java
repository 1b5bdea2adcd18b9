/*
 * Renders NotifyMessage items as one of three row kinds picked from the flow type: article rows
 * with title, date, summary and picture, reward rows with a title and price tip, and comment rows
 * with a rating shown as stars. getView first picks the kind, then inflates that layout and
 * collects its views into a new holder, then fills them in a second switch on the same kind.
 * Pictures go through refreshImageView, which hands the URL to Glide.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.NotifyMessage;
import com.cyvonor.util.ImageDownLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class NotifyMessageAdapter extends BaseAdapter {
	private LayoutInflater	inflater;
	private List<NotifyMessage> list;		
	private Context context;
	private ImageDownLoader mImageDownLoader;
	
	public NotifyMessageAdapter(Context context, List<NotifyMessage> list){
		super();
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
		mImageDownLoader = new ImageDownLoader(context);
	}
	@Override
	public int getCount() {
		if(list!=null){
			return list.size();
		}else{
			return 0;
		}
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
		NotifyMessage notifyNews = list.get(position);
		int type = 0;
		// The flow type must be non-null; "luckyMoney" gives 1, "comment" gives 2, and "article"
		// or any other value gives 0.
		if (!notifyNews.getFlowType().equals("article")){
			if (notifyNews.getFlowType().equals("luckyMoney")){
				//红包奖励消息
				type = 1;
			}else if(notifyNews.getFlowType().equals("comment")){
				//评价消息
				type = 2;
			}else{
				//普通文章消息
				type = 0;				
			}
			
		}else {
			//普通文章消息
			type = 0;
		}
		// a new row view is inflated every time
		ViewHolder viewHolder = new ViewHolder();
		// Holder fields not present in the chosen layout stay null, so each case of the second
		// switch must only touch the fields its matching case filled here.
		switch (type) {
		case 0:
			convertView =   inflater.inflate(R.layout.adaptor_notify_message_news_pic, null);
			viewHolder.titleTV = convertView.findViewById(R.id.tv_news_title); 
			viewHolder.timeTV = convertView.findViewById(R.id.tv_news_time); 
			viewHolder.picIV = convertView.findViewById(R.id.iv_news_pic); 
			viewHolder.contentTV = convertView.findViewById(R.id.tv_content); 
			break;
		case 1:
    		 convertView = inflater.inflate(R.layout.adaptor_notify_message_lucky, null);  
    		 viewHolder.titleTV = convertView.findViewById(R.id.tv_news_title); 
    		 viewHolder.contentTV = convertView.findViewById(R.id.tv_content); 
    		 viewHolder.rateTV = convertView.findViewById(R.id.tv_rate);

		break;
		case 2:
	    		 convertView = inflater.inflate(R.layout.adaptor_notify_message_comment, null);  
	    		 viewHolder.timeTV = convertView.findViewById(R.id.tv_times); 
	    		 viewHolder.contentTV = convertView.findViewById(R.id.tv_content); 
	    		 viewHolder.start1IV = convertView.findViewById(R.id.iv_star1);
	    		 viewHolder.start2IV = convertView.findViewById(R.id.iv_star2);
	    		 viewHolder.start3IV = convertView.findViewById(R.id.iv_star3);
	    		 viewHolder.start4IV = convertView.findViewById(R.id.iv_star4);
	    		 viewHolder.start5IV = convertView.findViewById(R.id.iv_star5);
	    		 viewHolder.rateTV = convertView.findViewById(R.id.tv_rate);
		break;			
		}
		
  
		switch (type) {
		case 0:
			String title = notifyNews.getTitle();
			// Titles over 21 characters are cut to their first 21 plus "...", so a 30-character
			// title shows as 24 characters. A null title would throw here.
			if(notifyNews.getTitle().length()>21){
				title = title.substring(0,21)+"...";
			}
			viewHolder.titleTV.setText(title);
			// Shows the first ten characters of createdOn, so the string must be at least ten
			// characters long.
			viewHolder.timeTV.setText(notifyNews.getCreatedOn().substring(0, 10));
			
			// The summary is preferred, with content as fallback; if both are empty the content
			// line is hidden, otherwise text longer than 50 characters is cut to 50 plus "...".
			String content = notifyNews.getSumary();
			if(TextUtils.isEmpty(content))
				content = notifyNews.getContent();
			if(TextUtils.isEmpty(content))
				viewHolder.contentTV.setVisibility(View.GONE);
			else{
				content = content==null?"":content;
				if(content.length()>50){
					content = content.substring(0,50)+"...";
				}
				viewHolder.contentTV.setText(content);
			}
			

			// A non-empty pic path is appended to a fixed host prefix; any exception while loading
			// is printed and the row is still returned without a picture.
			try{
				String pic = notifyNews.getPic();
				if(!TextUtils.isEmpty(pic))	{ 
					String picUrl = "https://cdn.example"+pic;
					refreshImageView(viewHolder.picIV,picUrl);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			break;
		case 1:
			// Fallback title when the message has none; a null price tip likewise shows as empty
			// text.
			String sTitle = "红包奖励";
			if(notifyNews.getTitle()!=null){
				sTitle = notifyNews.getTitle();
			}
			viewHolder.titleTV.setText(sTitle);
			viewHolder.contentTV.setText(notifyNews.getContent());
			String priceTip = "";
			if(notifyNews.getPriceTip()!=null){
				priceTip = notifyNews.getPriceTip();
			}
			viewHolder.rateTV.setText(priceTip);
			break;
		case 2:	
			// Null or negative rates show as 0. The stars follow the 5 - rate rule: rate 2 swaps
			// star5, star4 and star3 to icon_xingxing, and 5 or more swaps none.
			Integer rate = notifyNews.getRate();
			if (rate==null || rate<0){
				rate = 0;
			}
			viewHolder.timeTV.setText(notifyNews.getCreatedOn().substring(0, 10));
			viewHolder.rateTV.setText(rate+"分");	
			viewHolder.contentTV.setText(notifyNews.getContent());
			if (rate < 5){			
				if (rate>=4){
					viewHolder.start5IV.setImageResource(R.drawable.icon_xingxing);
				}else if (rate>=3){
					viewHolder.start5IV.setImageResource(R.drawable.icon_xingxing);
					viewHolder.start4IV.setImageResource(R.drawable.icon_xingxing);
				}else if (rate>=2){
					viewHolder.start5IV.setImageResource(R.drawable.icon_xingxing);
					viewHolder.start4IV.setImageResource(R.drawable.icon_xingxing);
					viewHolder.start3IV.setImageResource(R.drawable.icon_xingxing);
				}else if (rate>=1){
					viewHolder.start5IV.setImageResource(R.drawable.icon_xingxing);
					viewHolder.start4IV.setImageResource(R.drawable.icon_xingxing);
					viewHolder.start3IV.setImageResource(R.drawable.icon_xingxing);
					viewHolder.start2IV.setImageResource(R.drawable.icon_xingxing);
				}else if (rate>=0){
					viewHolder.start5IV.setImageResource(R.drawable.icon_xingxing);
					viewHolder.start4IV.setImageResource(R.drawable.icon_xingxing);
					viewHolder.start3IV.setImageResource(R.drawable.icon_xingxing);
					viewHolder.start2IV.setImageResource(R.drawable.icon_xingxing);
					viewHolder.start1IV.setImageResource(R.drawable.icon_xingxing);
				}
			}
			
		break;		
		}
		return convertView; 
	}
	

	/**
	 * 下载图片，回调加载
	 * 
	 * @param imageView
	 * @param picUrl
	 */
	public void refreshImageView(ImageView imageView,String picUrl) {
		// Rewrites the URL through parseAnanUrl, then loads it with full disk caching; if loading
		// fails the view shows index_news_default.
		picUrl = MyApplication.getInstance().parseAnanUrl(picUrl);
		Glide.with(context).load(picUrl).diskCacheStrategy(DiskCacheStrategy.ALL).error(R.drawable.index_news_default).into(imageView);
	}
	
	
	private class ViewHolder{
		private TextView titleTV = null;
		private TextView contentTV = null;
		private TextView timeTV = null;
		private TextView nicknameTV = null;
		private TextView rateTV;
		private ImageView picIV = null;
		private RelativeLayout viewDetailRL = null;
		ImageView start1IV;
		ImageView start2IV;
		ImageView start3IV;
		ImageView start4IV;
		ImageView start5IV;
	}
}
