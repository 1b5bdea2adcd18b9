/*
 * Callback that refreshes one list item's views via holder and position.
 */
package com.cyvonor.doctor.activity.base;

/**
 * 更新Item中的数据
 *
 */
public interface MyCallBack {

    void refresh(ViewHolder2 holder, int position);
}
