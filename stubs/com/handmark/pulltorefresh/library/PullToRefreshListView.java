// Stand-in for the Android-PullToRefresh library: the ListView flavour; list calls go to the inner ListView.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // The list takes its list attributes (divider...) from the layout; id, visibility, background and
        // padding stay with the outer view.
        listView.setId(android.R.id.list);
        listView.setVisibility(VISIBLE);
        listView.setBackground(null);
        listView.setPadding(0, 0, 0, 0);
        // Like the library, the list's first row is the (here empty) pull-down header, so callers count rows from 1.
        listView.addHeaderView(new android.widget.FrameLayout(context), null, false);
        return listView;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }
}
