/*
 * Gives a TabHost an empty View for any tag, built from the context kept at construction.
 */
package com.cyvonor.view;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

public class DummyTabContent implements TabHost.TabContentFactory {
	private Context mContext;

	public DummyTabContent(Context context) {
		mContext = context;
	}

	@Override
	public View createTabContent(String tag) {
		// 标签页内容只是一个空的占位视图
		return new View(mContext);
	}

}
