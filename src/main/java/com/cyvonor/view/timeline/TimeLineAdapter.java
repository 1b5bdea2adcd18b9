/*
 * Binds a list of timeline records to RecyclerView rows that are built entirely in code. Each
 * ViewHolder puts a fixed-width LineView on the left and a vertical column of date, title and
 * content on the right. onBindViewHolder fills in the text and hides a blank title or content. It
 * also tells the LineView whether the row is first or last, so the connecting line stops at the
 * dot at either end of the list.
 */
package com.cyvonor.view.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvonor.util.UtilString;

import java.util.List;

/**
 * 时间轴列表：每项左侧为竖线和圆点，右侧为时间、标题和内容
 */
public class TimeLineAdapter extends RecyclerView.Adapter<TimeLineAdapter.ViewHolder> {

	private final Context context;
	private final List<TimeLineItem> list;

	public TimeLineAdapter(Context context, List<TimeLineItem> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row uses the same layout built in code, so viewType is ignored and parent is not
		// used for inflation.
		return new ViewHolder(context);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		TimeLineItem item = list.get(position);
		// Null fields become empty text, so a recycled row never keeps the previous item's text.
		holder.dateTV.setText(item.getCreatedOn() == null ? "" : item.getCreatedOn());
		holder.titleTV.setText(item.getTitle() == null ? "" : item.getTitle());
		holder.titleTV.setVisibility(UtilString.isBlank(item.getTitle()) ? View.GONE : View.VISIBLE);
		holder.contentTV.setText(item.getContent() == null ? "" : item.getContent());
		holder.contentTV.setVisibility(UtilString.isBlank(item.getContent()) ? View.GONE : View.VISIBLE);
		// first and last are set on every bind because holders are recycled; invalidate makes the
		// LineView redraw with the new flags.
		holder.lineView.first = position == 0;
		holder.lineView.last = position == getItemCount() - 1;
		holder.lineView.invalidate();
	}

	@Override
	public int getItemCount() {
		// A null list is treated as empty.
		return list == null ? 0 : list.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final LineView lineView;
		final TextView dateTV;
		final TextView titleTV;
		final TextView contentTV;

		ViewHolder(Context context) {
			super(new LinearLayout(context));
			float density = context.getResources().getDisplayMetrics().density;
			LinearLayout root = (LinearLayout) itemView;
			// The root is created without a parent, so its RecyclerView layout params have to be
			// set here.
			root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			root.setOrientation(LinearLayout.HORIZONTAL);
			lineView = new LineView(context);
			// 30 dp wide and MATCH_PARENT tall, so the line spans the full row height however tall
			// the text is.
			root.addView(lineView, new LinearLayout.LayoutParams((int) (30 * density), ViewGroup.LayoutParams.MATCH_PARENT));
			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(LinearLayout.VERTICAL);
			int pad = (int) (8 * density);
			texts.setPadding(0, pad, pad, pad);
			dateTV = new TextView(context);
			dateTV.setTextColor(Color.parseColor("#8E8E93"));
			titleTV = new TextView(context);
			titleTV.setTextColor(Color.parseColor("#333333"));
			contentTV = new TextView(context);
			contentTV.setTextColor(Color.parseColor("#666666"));
			texts.addView(dateTV);
			texts.addView(titleTV);
			texts.addView(contentTV);
			// Zero width with weight 1 gives the text column all the width left after the line
			// strip.
			root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	/**
	 * 时间轴的竖线和圆点(第一项的线从圆点开始，最后一项的线到圆点为止)
	 */
	static class LineView extends View {
		boolean first;
		boolean last;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		LineView(Context context) {
			super(context);
			paint.setColor(Color.parseColor("#3789E8"));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float density = getResources().getDisplayMetrics().density;
			float cx = getWidth() / 2f;
			// The dot's centre sits 16 dp below the row top; the first row's line starts there and
			// the last row's line ends there.
			float cy = 16 * density;
			paint.setStrokeWidth(density);
			// Example: middle rows draw from 0 to getHeight(), while a one-item list has both
			// flags true, so the line has zero length and only the dot shows.
			canvas.drawLine(cx, first ? cy : 0, cx, last ? cy : getHeight(), paint);
			// The dot has a 4 dp radius and uses the same paint as the line.
			canvas.drawCircle(cx, cy, 4 * density, paint);
		}
	}
}
