/*
 * Vertical strip of letters drawn evenly down its height. A touch maps its y position to a letter,
 * shows that letter in an optional popup TextView, and scrolls an optional ListView to the
 * letter's section. The section is looked up through the adapter's SectionIndexer, using the
 * letter's char value as the section. The caller supplies the list and the popup after
 * construction, and either may be left unset.
 */
package com.cyvonor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 列表右侧的字母索引条：按住字母时在提示框显示该字母，并把列表滚到该字母的分组
 * (列表的adapter需实现SectionIndexer，以字母的字符值为section；'↑'回到顶部)
 */
public class SideBar extends View {

	private static final char[] DEFAULT_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".toCharArray();

	private char[] letters;
	private ListView listView;
	private TextView textView;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, char[] letters) {
		super(context);
		// A null array falls back to the default letters.
		this.letters = letters == null ? DEFAULT_LETTERS : letters;
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		letters = DEFAULT_LETTERS;
		init();
	}

	private void init() {
		paint.setColor(Color.parseColor("#666666"));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred height is 18 dp per letter plus padding, and resolveSize caps or replaces
		// it according to the parent's spec, e.g. 27 letters at density 3 give 27 * 54 = 1458
		// pixels plus padding. The width is taken as given.
		int itemHeight = (int) (18 * getResources().getDisplayMetrics().density);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = resolveSize(itemHeight * letters.length + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Uses the actual per-letter height rather than the 18 dp used in measuring, so the
		// mapping stays right when the parent forced a different height.
		int index = (int) ((event.getY() - getPaddingTop()) / itemHeight());
		// Clamped, so touches above the first letter or below the last one select the end letters.
		index = Math.max(0, Math.min(letters.length - 1, index));
		char c = letters[index];
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (textView != null) {
					textView.setVisibility(VISIBLE);
					textView.setText(String.valueOf(c));
				}
				scrollList(c);
				// Returning true on DOWN keeps the following MOVE and UP events coming to this
				// view.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (textView != null) {
					// INVISIBLE hides the popup but keeps its layout space.
					textView.setVisibility(INVISIBLE);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}

	private float itemHeight() {
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Never below 1, whether letters is empty or the height is smaller than one pixel per
		// letter, so the division in onTouchEvent never uses zero.
		return letters.length == 0 ? 1 : Math.max(1f, (float) h / letters.length);
	}

	private void scrollList(char c) {
		if (listView == null) {
			return;
		}
		// The arrow is handled before any adapter lookup and jumps to the very first row, headers
		// included.
		if (c == '↑') {
			listView.setSelection(0);
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		// With header views the ListView wraps the adapter, so the inner one is taken to reach its
		// SectionIndexer.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			int position = ((SectionIndexer) adapter).getPositionForSection(c);
			// Negative positions are ignored. The header count is added because section positions
			// refer to the unwrapped adapter.
			if (position >= 0) {
				listView.setSelection(position + listView.getHeaderViewsCount());
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float itemHeight = itemHeight();
		float x = getWidth() / 2f;
		for (int i = 0; i < letters.length; i++) {
			// Centres each letter in its slot. Ascent is negative, so subtracting half of descent
			// plus ascent moves the baseline down by half the text height.
			float y = getPaddingTop() + itemHeight * i + itemHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(String.valueOf(letters[i]), x, y, paint);
		}
	}
}
