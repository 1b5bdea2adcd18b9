/*
 * Adds only two abstract hooks to BaseAdapter, so a subclass must implement them along with the
 * four adapter methods.
 */
package com.cyvonor.adapter;

import android.widget.BaseAdapter;

/**
 * 其他栏目(可添加到我的栏目)的适配器。MsgTemplateGroupBackupActivity declares one and calls these
 * members; nothing creates one.
 */
public abstract class OtherAdapter extends BaseAdapter {

	public abstract void setVisible(boolean visible);

	/**
	 * 移除最后点击的项
	 */
	public abstract void remove();
}
