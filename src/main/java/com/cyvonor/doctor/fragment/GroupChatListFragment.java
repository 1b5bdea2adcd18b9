/*
 * Shows a paged list of query records, with getData as the call each page request goes through.
 * Each onResume rebuilds the adapter and loading dialog, resets to page 1, shows the dialog and
 * requests a first page of ten. Scrolling to the last row and stopping requests the next page
 * while pageNumber stays within totalPage. Tapping a record whose request status is 1 starts the
 * "com.cyvonor.doctor.activity.login" action with its request id.
 */
package com.cyvonor.doctor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.doctor.adapter.GroupChatListAdapter;
import com.cyvonor.model.QueryRecord;
import com.cyvonor.view.DialogLoading;

import java.util.ArrayList;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class GroupChatListFragment extends Fragment implements
		AbsListView.OnScrollListener {
	@ViewInject(id = R.id.groupchat_list)
	private ListView recordslist;

	private GroupChatListAdapter groupCListAdapter;

	private LayoutInflater inflater;

	private Context context;



	private DialogLoading dialog_load;

	/**
	 * Index of the last row on screen, kept current by onScroll and compared with the adapter's
	 * last index when scrolling stops.
	 */
	private int visibleLastIndex = 0;
	private int pageNumber = 1;
	private String userId = "";
	private String supplierId = "";
	// 数据总页数
	private int totalPage = 1;

	/**
	 * Raw list handed to the adapter; each onResume replaces it with a new one.
	 */
	private ArrayList list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_groupchatlist, container,
				false);
		FinalActivity.initInjectedView(this, view);

		return view;
	}

	public void onResume() {
		super.onResume();
		context = getActivity();
		dialog_load = new DialogLoading(context);

		initView();

		dialog_load.show();
		// Clears the freshly built adapter and redraws before the first page is requested.
		groupCListAdapter.removeAll();
		groupCListAdapter.notifyDataSetChanged();
		getData(context, "0", "3", "4", 10, 1, userId);

	}

	private void initView() {
		pageNumber = 1;
		userId = context.getSharedPreferences("data", Context.MODE_PRIVATE)
				.getString("userid", "");
		supplierId = "";

		list = new ArrayList();

		groupCListAdapter = new GroupChatListAdapter(getActivity()
				.getApplicationContext(), list);

		recordslist.setAdapter(groupCListAdapter);
		recordslist.setOnScrollListener(this);
		recordslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				QueryRecord group = (QueryRecord) parent
						.getItemAtPosition(position);
			
				// Only request status 1 opens anything; the request status extra is added only
				// when the ensure status is not 1.
				if (group.getRequestStatus() == 1) {
					if (group.getEnsureStatus() == 1) {
						Intent intent = new Intent();
						intent.putExtra("request_id", group.getRequestId());
						intent.setAction("com.cyvonor.doctor.activity.login");
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.putExtra("request_id", group.getRequestId());
						intent.putExtra("request_status",
								group.getRequestStatus());
						intent.setAction("com.cyvonor.doctor.activity.login");
						startActivity(intent);
					}
				}
			}
		});
	}

	private void getData(final Context context, String s1, String s2,
			String s3, int pageSize, int pageNumber, String userId) {

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Example: with 10 items the last index is 9; showing rows 5 to 9 gives visibleLastIndex
		// 5+5-1 = 9, so an idle scroll loads the next page. An empty list gives -1 on both sides
		// and also matches.
		int itemsLastIndex = groupCListAdapter.getCount() - 1; // 数据集最后一项的索引
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& visibleLastIndex == itemsLastIndex) {
			// pageNumber grows on every match, even past totalPage; with totalPage 1 it becomes 2
			// and no request is made.
			pageNumber++;
			System.err.println(pageNumber);
			// 加载下一页数据
			if (pageNumber <= totalPage) {
				getData(getActivity(), "0", "3", "4", 10, pageNumber, userId);
			}

		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleLastIndex = firstVisibleItem + visibleItemCount - 1;

	}

	@Override
	public void onPause() {
		// Stops the adapter's progress loader whenever the fragment leaves the foreground.
		groupCListAdapter.getAsyncProgressLoader().exitProgress();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// A dismiss failure is caught and printed so that onDestroyView still reaches super.
		try {
			dialog_load.dismiss();
		} catch (Exception e) {
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroyView();
	}

}
