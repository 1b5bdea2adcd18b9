/*
 * ViewPager adapter over a caller-owned list of fragments, one page per fragment in list order.
 */
package com.cyvonor.scrollhuadong;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * 资讯栏目的ViewPager适配器：每个栏目一个Fragment
 */
public class NewsFragmentPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The list reference is kept as passed; after changing it, notifyDataSetChanged must be
	 * called.
	 */
	private final ArrayList<Fragment> fragments;

	public NewsFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		// With this behavior only the visible page's fragment is resumed; the others stop at
		// STARTED.
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
