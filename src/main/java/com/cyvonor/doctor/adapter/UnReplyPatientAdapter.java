package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ChatVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.MyRoundImageView2;

import java.util.List;

/**
 * 最近聊天的患者列表：头像、姓名、最后一条消息、时间和未读数(点击由页面处理)
 */
public class UnReplyPatientAdapter extends BaseAdapter {

	private final Activity context;
	private final List<ChatVO> list;

	public UnReplyPatientAdapter(Activity context, String doctorAccountNo, List<ChatVO> list, Handler handler) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatVO vo = list.get(position);
		return bindRow(context, convertView, vo.getFullName(), vo.getPatientPic(), vo.getLastMessage(),
				UtilString.isNotBlank(vo.getLastTime()) ? vo.getLastTime() : vo.getLatestChatTime(), vo.getUnReadNum());
	}

	static class RowHolder {
		MyRoundImageView2 iconIV;
		TextView nameTV;
		TextView messageTV;
		TextView timeTV;
		TextView unreadTV;
	}

	/**
	 * 填充(必要时创建)一行聊天记录
	 */
	static View bindRow(Context context, View convertView, String name, String pic, String message, String time, int unread) {
		RowHolder holder;
		if (convertView == null) {
			float density = context.getResources().getDisplayMetrics().density;
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding((int) (15 * density), (int) (10 * density), (int) (15 * density), (int) (10 * density));
			holder = new RowHolder();
			holder.iconIV = new MyRoundImageView2(context);
			row.addView(holder.iconIV, new LinearLayout.LayoutParams((int) (44 * density), (int) (44 * density)));
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			texts.setPadding((int) (10 * density), 0, (int) (10 * density), 0);
			LinearLayout top = new LinearLayout(context);
			holder.nameTV = new TextView(context);
			holder.nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.nameTV.setTextColor(Color.parseColor("#333333"));
			top.addView(holder.nameTV, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			holder.timeTV = new TextView(context);
			holder.timeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			holder.timeTV.setTextColor(Color.parseColor("#8E8E93"));
			top.addView(holder.timeTV);
			texts.addView(top);
			holder.messageTV = new TextView(context);
			holder.messageTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			holder.messageTV.setTextColor(Color.parseColor("#8E8E93"));
			holder.messageTV.setSingleLine(true);
			holder.messageTV.setEllipsize(TextUtils.TruncateAt.END);
			texts.addView(holder.messageTV);
			row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			holder.unreadTV = new TextView(context);
			holder.unreadTV.setTextColor(Color.WHITE);
			holder.unreadTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
			holder.unreadTV.setGravity(Gravity.CENTER);
			holder.unreadTV.setMinWidth((int) (18 * density));
			GradientDrawable badge = new GradientDrawable();
			badge.setCornerRadius(9 * density);
			badge.setColor(Color.parseColor("#FF3B30"));
			holder.unreadTV.setBackground(badge);
			row.addView(holder.unreadTV);
			row.setTag(holder);
			convertView = row;
		} else {
			holder = (RowHolder) convertView.getTag();
		}
		holder.nameTV.setText(name == null ? "" : name);
		holder.messageTV.setText(message == null ? "" : message);
		holder.timeTV.setText(time == null ? "" : time);
		holder.unreadTV.setText(unread > 99 ? "99+" : String.valueOf(unread));
		holder.unreadTV.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
		holder.iconIV.setImageResource(R.drawable.icon_man);
		if (UtilString.isNotBlank(pic)) {
			Glide.with(context).load(MyApplication.getInstance().parseAnanUrl(pic)).placeholder(R.drawable.icon_man).into(holder.iconIV);
		}
		return convertView;
	}
}
