/*
 * Renders a list of PushMessage items as notification rows in one of three layouts, chosen per row
 * from showDetail and the message type. The constructor reads the logged-in account name from the
 * "data" preferences once, and getView later builds a per-account key from it to decide whether
 * text is enlarged. getView inflates the layout, fills the shared viewHolder field, then binds
 * text, time, icon and stars. initMstTypeImage reads that same field, so it must only run after
 * getView has set it for the current row.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.PushMessage;
import com.cyvonor.util.TimeUtils;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;

import java.util.Date;
import java.util.List;

public class MsgAdapter extends BaseAdapter {
	private LayoutInflater	inflater;
	private List<PushMessage> mList;	
	private Context context;
	private int showDetail = 0;//显示详细内容（1：是个人中心的通知列表  0：首页通知）
	private SharedPreferences sharedata;
	/**
	 * Login name read once in the constructor and used only as the suffix of the font-size
	 * preference key, so a later account switch is not seen by this adapter instance.
	 */
	private String doctorAccountNo;
	/**
	 * Holder of the row currently being bound, kept as a field because initMstTypeImage takes no
	 * holder parameter and reads it from here.
	 */
	private ViewHolder viewHolder;
	
	public MsgAdapter(Context context, List<PushMessage> list, int showDetail){
		super();
		this.inflater = LayoutInflater.from(context);
		this.mList = list;
		this.context = context;
		this.showDetail = showDetail;
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE); 
		doctorAccountNo = sharedata.getString("loginname", "");
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty.
		if(mList!=null){
			return mList.size();
		}else{
			return 0;
		}
	}
	
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}


	@Override
	public PushMessage getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PushMessage msg = mList.get(position);
		// A showDetail of 0 selects the home-page layout whatever the type; otherwise "comment"
		// gives 2 (rating layout) and any other type gives 1 (detail layout). When showDetail is
		// not 0 the message type must be non-null, because equals is called on it.
		Integer viewTypeId = showDetail==0?0:(msg.getMessageType().equals("comment")?2:1);
		// a new row view is inflated every time
		if(viewTypeId==0){
			convertView =   inflater.inflate(R.layout.adapter_msg, null);
		}else if(viewTypeId==2) { 
			convertView =   inflater.inflate(R.layout.adaptor_msg_comment, null);  
		}else{ 
			convertView =   inflater.inflate(R.layout.adaptor_msg_detail, null);  
		}   
    	    
		// The holder is looked up on the newly inflated view; when absent one is built below
		// holding only the views that layout has, with every other field left null.
		viewHolder = (ViewHolder) convertView.getTag();    
		if(viewHolder == null){   
			viewHolder = new ViewHolder();
    	    	 
			//（1：是个人中心的通知列表  0：首页通知）
			if(viewTypeId==0){
				viewHolder.contentTV = convertView.findViewById(R.id.tv_content); 
				viewHolder.timeTV = convertView.findViewById(R.id.tv_news_time); 
				viewHolder.msgTypeIV = convertView.findViewById(R.id.iv_msg_type);
				viewHolder.msgTypeNameTV = convertView.findViewById(R.id.tv_msg_type_name); 
				viewHolder.splitV = convertView.findViewById(R.id.v_split); 
			}else if(viewTypeId==2) {
				viewHolder.timeTV = convertView.findViewById(R.id.tv_news_time); 
				viewHolder.contentTV = convertView.findViewById(R.id.tv_content); 
				viewHolder.msgTypeIV = convertView.findViewById(R.id.iv_msg_type);
				viewHolder.msgTypeNameTV = convertView.findViewById(R.id.tv_msg_type_name); 
				viewHolder.start1IV = convertView.findViewById(R.id.iv_star1);
				viewHolder.start2IV = convertView.findViewById(R.id.iv_star2);
				viewHolder.start3IV = convertView.findViewById(R.id.iv_star3);
				viewHolder.start4IV = convertView.findViewById(R.id.iv_star4);
				viewHolder.start5IV = convertView.findViewById(R.id.iv_star5);
				viewHolder.rateTV = convertView.findViewById(R.id.tv_rate);
			}else{
				viewHolder.timeTV = convertView.findViewById(R.id.tv_news_time);  
				viewHolder.msgTypeNameTV = convertView.findViewById(R.id.tv_msg_type_name); 
				viewHolder.msgTitleTV = convertView.findViewById(R.id.tv_msg_title); 
				viewHolder.contentTV = convertView.findViewById(R.id.tv_content); 
				viewHolder.msgTypeIV = convertView.findViewById(R.id.iv_msg_type);
				viewHolder.viewDetailLL = convertView.findViewById(R.id.ll_view_detail);
				viewHolder.viewDetailTV = convertView.findViewById(R.id.tv_lab_detail);
			}
    	    	 
			convertView.setTag(viewHolder);    
		}   

		// Parsed with the SOMEDATEANDTIME_EN pattern; the same Date feeds format3 for the home
		// layout and format for the other two layouts.
		Date createdOn = UtilDate.stringToDate(msg.getCreatedOn(), UtilDate.SOMEDATEANDTIME_EN);
		//加载当前字体状态
		int fontSize = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);
		
		// Home layout: the summary is shown, the content text is set to 15pt only when fontSize is
		// 1, and the divider is hidden on the last row (position size-1), e.g. the fourth of four
		// rows.
		if(viewTypeId==0){
			String summary = msg.getSummary();
			viewHolder.contentTV.setText(""+summary);
			viewHolder.timeTV.setText(TimeUtils.format3(createdOn));			
			viewHolder.msgTypeNameTV.setText(msg.getMessageTitle());
			if(fontSize == 1){
				viewHolder.contentTV.setTextSize(TypedValue.COMPLEX_UNIT_PT,15);
			}
    	    viewHolder.contentTV.setText(summary);

			initMstTypeImage(msg.getMessageType());
		   if (position >= mList.size()-1) {
			   viewHolder.splitV.setVisibility(View.GONE);
		   }
		}else if(viewTypeId==2){
			viewHolder.timeTV.setText(TimeUtils.format(createdOn));	
			viewHolder.msgTypeNameTV.setText(msg.getMessageTitle());
			viewHolder.contentTV.setText(msg.getContent());
			// Rate is read from the message's ext data; any exception while reading it, including
			// a missing ext, leaves 0, and negative values are clamped to 0 below.
			Integer rate = 0;
			try{
				rate = msg.getExt().getInt("rate");
			}catch (Exception ex) {	
			}			
			if (rate==null || rate<0){
				rate = 0;
			}
			viewHolder.rateTV.setText(rate+"分");	
			// Swaps 5 - rate star images to icon_xingxing, counting down from star5: rate 4
			// changes star5 only, rate 1 changes star5 through star2, rate 0 changes all five. A
			// rate of 5 or more changes none and keeps the layout's own images.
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
		}else{
			viewHolder.timeTV.setText(TimeUtils.format(createdOn));	
			viewHolder.msgTypeNameTV.setText(msg.getMessageTitle());
			viewHolder.msgTitleTV.setText(msg.getTitle());	
			viewHolder.contentTV.setText(msg.getContent());
			// Visibility is set explicitly in both branches: blank content hides the text view,
			// anything else shows it.
			if (UtilString.isBlank(msg.getContent())){
				viewHolder.contentTV.setVisibility(View.GONE);
			}else{
				viewHolder.contentTV.setVisibility(View.VISIBLE);
			}
			String msgType = msg.getMessageType();
			
			initMstTypeImage(msgType);
			// With fontSize 1 the title, content, type name and detail label all become 18pt;
			// otherwise the sizes from the freshly inflated layout stay.
			if(fontSize == 1){
				viewHolder.msgTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_PT,18);
				viewHolder.contentTV.setTextSize(TypedValue.COMPLEX_UNIT_PT,18);
				viewHolder.msgTypeNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PT,18);
				viewHolder.viewDetailTV.setTextSize(TypedValue.COMPLEX_UNIT_PT,18);
			}
			//是否有查看详情去右滑块
			if (viewHolder.viewDetailLL!=null){
				if(msgType.equals("CommonPushMsg")){//普通推送消息，不显示“滑动查看详情”
					viewHolder.viewDetailLL.setVisibility(View.GONE);
				}else{
					viewHolder.viewDetailLL.setVisibility(View.VISIBLE);
				}				
			}
			
		}
		
		return convertView; 
	}
	
    //初始化消息类型图标
	private void initMstTypeImage(String msgType){
		// Maps the message type to the icon in msgTypeIV; a null type becomes empty and falls
		// through to the default notices icon, and rows whose layout has no icon view are left
		// untouched.
		msgType = msgType==null?"":msgType;
		if(viewHolder.msgTypeIV==null)return;
		if(msgType.equals("drugShortage")){
			viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_queyao3x));
		}else if(msgType.equals("express")){
			viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_express3x));
		}else if(msgType.equals("withdraw") || msgType.equals("reward")){
			viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_withdraw3x));
		}else if(msgType.equals("addFriendRequest")){
			viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_verification3x));
		}else if(msgType.equals("caseShare")){
			viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_notice_case3x));
		}else if(msgType.equals("prescription") || msgType.equals("auditDraft")){
			viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.push_rx));
		}else if(msgType.equals("doctorChat")){
			viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_doctor_chat));
		}else{
			viewHolder.msgTypeIV.setImageDrawable(context.getResources().getDrawable(R.drawable.ico_notices3x));
		}
	}	
	
	
	/**
	 * Union of the views used by the three layouts; each layout fills only its own subset of these
	 * fields.
	 */
	class ViewHolder{
		ImageView msgTypeIV = null;
		TextView msgTypeNameTV = null;
		TextView msgTitleTV = null;
		TextView contentTV = null;
		TextView timeTV = null;
		TextView viewDetailTV = null;
		TextView nicknameTV = null;
		TextView rateTV;		
		ImageView start1IV;
		ImageView start2IV;
		ImageView start3IV;
		ImageView start4IV;
		ImageView start5IV;
		View splitV = null;
		LinearLayout viewDetailLL = null;
	}
}
