/*
 * Holds an inflated item view plus a per-id cache of its children, and lives in the view's tag so
 * recycled views reuse it.
 */
package com.cyvonor.doctor.activity.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

public class ViewHolder2 {
    private View mViewItem;
    private static ViewHolder2 mViewHolder;
    private SparseArray mSparseArray = new SparseArray();

    private ViewHolder2(View viewItem){
        mViewItem  = viewItem;
    }
    /**
     * Without a view, inflates layout id with no parent; otherwise the view must carry a
     * ViewHolder2 tag or the cast fails.
     */
    public static ViewHolder2 getInstance(View viewItem,Context context, int id) {
        if (viewItem == null) {
            viewItem = View.inflate(context,id,null);
            mViewHolder = new ViewHolder2(viewItem);
            viewItem.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder2) viewItem.getTag();
        }
        return mViewHolder;
    }
    /**
     * A null findViewById result is stored but still searched again on each call.
     */
    public <T extends View> T getView(int id){
        View v = (View) mSparseArray.get(id);
        if(v==null){
            v = mViewItem.findViewById(id);
            mSparseArray.put(id,v);
        }
        return (T) v;
    }

    public View getRootView(){
        return mViewItem;
    }
}
