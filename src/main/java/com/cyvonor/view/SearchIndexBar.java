package com.cyvonor.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 搜索列表的字母索引条(同SideBar)
 */
public class SearchIndexBar extends SideBar {

	/**
	 * SideBar subclass with no added behaviour, inflated with the default letter set.
	 */
	public SearchIndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
