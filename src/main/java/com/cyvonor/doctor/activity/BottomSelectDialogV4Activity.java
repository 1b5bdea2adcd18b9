/*
 * Reuses the V3 dialog unchanged and, once its layout exists, sets the options grid to one column.
 */
package com.cyvonor.doctor.activity;

import android.os.Bundle;
import android.widget.GridView;

/**
 * 底部选择菜单-V4：与V3相同(传入title和options，选中后返回voValue等)，选项按竖排列表显示
 */
public class BottomSelectDialogV4Activity extends BottomSelectDialogV3Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GridView gridView = findViewById(R.id.gridview_center);
		// Skipped if the layout has no such grid.
		if (gridView != null) {
			gridView.setNumColumns(1);
		}
	}
}
