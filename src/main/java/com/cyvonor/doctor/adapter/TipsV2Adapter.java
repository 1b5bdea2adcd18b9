/*
 * Works like the first tips adapter. It picks a title or a v2 description layout from isGroup,
 * falls back from content to title, and colours up to two keywords blue. It adds no row
 * background. Instead it styles the dot: the dot is hidden for empty text and given an orange
 * circle when the text contains the reminder phrase tested below.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.UtilString;
import com.tencent.mid.util.Util;

import java.util.List;

public class TipsV2Adapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ExpressInfo> mList;
	private Context context;

	public TipsV2Adapter(Context c, List<ExpressInfo> mList) {
		inflater = LayoutInflater.from(c);
		this.mList = mList;
		this.context = c;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public ExpressInfo getItem(int i) {
		return mList.get(i);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * A view is inflated on every call instead of reusing convertView. The title and description
	 * layouts cannot safely swap for each other while only one view type is reported.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpressInfo info=mList.get(position);		
		if (info.isGroup()) {
			convertView = inflater.inflate(
					R.layout.adapter_reward_title, null);
		} else {
			convertView = inflater.inflate(
					R.layout.adapter_reward_desc_v2, null);
		}
		TextView nameTV=convertView.findViewById(R.id.name);
		View dotV =convertView.findViewById(R.id.dot_view);

		String contentStr = info.getContent();
		if (UtilString.isBlank(contentStr)) {
			contentStr = info.getTitle();
		}
		String keyword = info.getKeyword();
		// The second keyword is only looked at when the first is non-empty. Each keyword colours
		// its first match only, from indexNum to indexNum plus the keyword's length.
		if(!Util.isEmpty(keyword)) {
			SpannableString colorKeyword = new SpannableString(contentStr);
			int indexNum = contentStr.indexOf(keyword);
			if(indexNum >= 0) {
				colorKeyword.setSpan(new ForegroundColorSpan(Color.parseColor("#3789E8")), indexNum, indexNum+keyword.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			String keyword2 = info.getKeyword2();
			if(!UtilString.isBlank(keyword2)) {
				indexNum = contentStr.indexOf(keyword2);
				if(indexNum >= 0) {
					colorKeyword.setSpan(new ForegroundColorSpan(Color.parseColor("#3789E8")), indexNum, indexNum+keyword2.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			nameTV.setText(colorKeyword);
		} else {
			nameTV.setText(contentStr);
		}

		// dotV is used without a null check, so both inflated layouts need a view with the id
		// dot_view.
		if (contentStr == null || contentStr.equals("")) {
			dotV.setVisibility(View.GONE);
		} else {
			// 根据不同的提醒类型来显示不同颜色的提醒
			if (contentStr.indexOf("温馨提示")>= 0) {
				// Text without the phrase keeps the dot drawable from the layout. Because each
				// view is freshly inflated, the orange never carries over to another row.
				dotV.setBackground(context.getResources().getDrawable(R.drawable.bg_cycle_orange_dot));
			}
		}

		return convertView;
	}



}
