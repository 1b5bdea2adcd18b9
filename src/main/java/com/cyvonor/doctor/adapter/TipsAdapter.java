/*
 * Turns ExpressInfo entries into a list where group entries use a title layout and the others use
 * a description layout. Each row shows the content, or the title when the content is blank. When a
 * keyword is set, up to two keywords are coloured blue. Rows can get a white background, and the
 * dot beside the text is hidden when there is no text.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.util.UtilString;
import com.tencent.mid.util.Util;

import java.util.List;

public class TipsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ExpressInfo> mList;
	private Context context;

	public TipsAdapter(Context c, List<ExpressInfo> mList) {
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
	 * A new view is inflated for every call and convertView is ignored. getViewTypeCount reports
	 * one type, so a recycled view could have the other layout. Fresh inflation also means each
	 * view starts from its layout's default visibility and background.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpressInfo info=mList.get(position);		
		if (info.isGroup()) {
			convertView = inflater.inflate(
					R.layout.adapter_reward_title, null);
		} else {
			convertView = inflater.inflate(
					R.layout.adapter_reward_desc, null);
		}
		TextView nameTV=convertView.findViewById(R.id.name);
		View dotV =convertView.findViewById(R.id.dot_view);
		RelativeLayout row_layout = convertView.findViewById(R.id.id_row);
		String contentStr = info.getContent();
		// Blank content falls back to the title. For example, content "" with title "Notice" shows
		// "Notice".
		if (UtilString.isBlank(contentStr)) {
			contentStr = info.getTitle();
		}
		String keyword = info.getKeyword();
		// keyword2 is only checked inside this branch, so it is never highlighted when the first
		// keyword is empty. indexOf colours only the first match. For example, content "Take 2
		// pills daily" with keyword "2 pills" gives index 5 and a span from 5 to 12.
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

		// Any non-null value turns the background white, whatever that value is.
		if (info.getWhiteBg() != null) { //用于设置温馨提示列表背景颜色，
			row_layout.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		if(dotV != null) { //用于显示温馨提示外的其他的文本界面
			// The dot is hidden only for empty text. Otherwise it keeps its layout visibility.
			if (contentStr == null || contentStr.equals("")) {
				dotV.setVisibility(View.GONE);
			}
		}
		return convertView;
	}



}
