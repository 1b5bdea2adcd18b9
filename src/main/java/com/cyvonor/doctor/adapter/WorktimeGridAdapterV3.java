/*
 * Binds a flat list of WeektimeBean items to a seven-column grid of calendar cells. getView reuses
 * each cell through a ViewHolder kept as the view's tag. It fills the weekday label, a short day
 * number cut from the bean's title, and a background chosen by the selected flag. It then sets the
 * cell container's margins from the cell's row and column, so 1dp gaps appear between neighbours
 * and along the top and side edges. The row count is worked out only from the item count divided
 * by seven.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.WeektimeBean;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;

import java.util.List;

public class WorktimeGridAdapterV3 extends BaseAdapter {
    /**
     * Used only to load drawables and to convert 1dp into pixels for the margins.
     */
    private Context context;
	/**
	 * The caller's list is kept as given and read by position, so changes to it appear after
	 * notifyDataSetChanged.
	 */
	private List<WeektimeBean> mData;
	
	public WorktimeGridAdapterV3(Context context, List<WeektimeBean> data){
		this.mData = data;
		this.context = context;
	}


    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public WeektimeBean getItem(int i) {
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder=null;
        if (view==null){
            holder=new ViewHolder();
            view=View.inflate(viewGroup.getContext(), R.layout.adapter_worktime_grid_item_v3,null);
            holder.weekdayTV=view.findViewById(R.id.tv_weekdays);
            holder.weekdayRL=view.findViewById(R.id.rl_weekdays);
            holder.dateTV=view.findViewById(R.id.tv_date);
            holder.dateRL=view.findViewById(R.id.rl_date);
            holder.worktimeTV=view.findViewById(R.id.tv_worktime);
            holder.worktimeRL=view.findViewById(R.id.rl_worktime);
            holder.containerLL=view.findViewById(R.id.ll_container);

            // The tag holds the holder, so a recycled view skips the findViewById lookups.
            view.setTag(holder);
        }else {
            holder=(ViewHolder) view.getTag();
        }
        WeektimeBean weektimeBean=mData.get(position);
        String worktimeTypeStr=weektimeBean.getWorkTimeType();
        String weekStr=weektimeBean.getWeek();
        String dateStr=weektimeBean.getTitle();
        String selectedStr=weektimeBean.getSelected();
        // A blank weekday hides the whole weekday row, so data cells without a weekday take less
        // height than header cells.
        if (UtilString.isBlank(weekStr)){
            holder.weekdayRL.setVisibility(View.GONE);
        }else {
            holder.weekdayRL.setVisibility(View.VISIBLE);
            holder.weekdayTV.setText(weekStr);
        }
        // Characters 5 to 9 of the title are kept, so the title must have at least 10 characters;
        // in a yyyy-MM-dd title this leaves MM-dd.
        dateStr=dateStr.substring(5, 10);
        String day="";
        // The first day of a month shows month and day: MM-01 becomes MM.01, then every "01"
        // becomes "1", so 10-01 becomes 10.1.
        if (dateStr.endsWith("01")){
            day=dateStr.replace("-",".").replace("01","1");
        }else {
            // Other days keep only the day digits; a leading zero is removed, so 05 becomes 5,
            // while 10 and 20 stay as they are.
            day=dateStr.substring(3,5);
            if (day.startsWith("0")){
                day=day.replace("0","");

            }
        }
        holder.dateTV.setText(day);
        // Null is turned into an empty string so the equals calls below cannot throw; it then
        // falls into the white style.
        if (selectedStr==null){
            selectedStr="";
        }

        // "Y" changes only the background and keeps whatever text the cell had. "N" and any other
        // value clear the text.
        if (selectedStr.equals("Y")){
            holder.worktimeRL.setBackground(context.getResources().getDrawable(R.drawable.button_blue_bg_corner5));
        }else if (selectedStr.equals("N")){
            holder.worktimeTV.setText("");
            holder.worktimeRL.setBackground(context.getResources().getDrawable(R.drawable.button_gray_bg_corner5));
        }else {
            holder.worktimeTV.setText("");
            holder.worktimeRL.setBackground(context.getResources().getDrawable(R.drawable.white_bg_corner3));
        }
        ViewGroup.LayoutParams layoutParams=holder.containerLL.getLayoutParams();
        int margin_divide = ScreenUtil.dip2px(context, 1.0f);
        // With 21 items, maxRow is 2. Position 13 gives row 1 and column 6, and position 7 gives
        // row 1 and column 0.
        int maxRow=getCount()/7-1;
        int rowNumber=position/7;
        int columnNumber=position % 7;
        // Column 0 gets left and right margins, column 6 gets none, and columns 1 to 5 get a right
        // margin only. Only row 0 adds a top margin, and the last-row branches set the same
        // margins as the middle ones.
        if (columnNumber == 0) {
            if (rowNumber == 0) {//第一行第一列
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(margin_divide, margin_divide, margin_divide, 0);
            } else if (rowNumber == maxRow) {//最后一行的第一列
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(margin_divide, 0, margin_divide, 0);
            } else {//中间
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(margin_divide, 0, margin_divide, 0);
            }
        } else if (columnNumber==6) {
            if (rowNumber == 0) {//第一行最后一列
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, margin_divide, 0, 0);
            } else if (rowNumber == maxRow) {//最后一行最后一列
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
            } else {//中间
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, 0, 0);
            }
        } else {
            if (rowNumber == 0) {//第一行
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, margin_divide, margin_divide, 0);
            } else if (rowNumber == maxRow) {//最后一行
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, 0, margin_divide, 0);
            } else {//中间
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0,0, margin_divide, 0);
            }
        }
        holder.containerLL.setLayoutParams(layoutParams);
        return view;
    }
    static class ViewHolder{
        TextView weekdayTV;
        RelativeLayout weekdayRL;
        TextView dateTV;
        RelativeLayout dateRL;
        TextView worktimeTV;
        RelativeLayout worktimeRL;
        LinearLayout containerLL;
    }
}
