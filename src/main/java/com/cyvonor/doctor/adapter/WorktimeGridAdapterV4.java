/*
 * Binds WorktimeDateV2 items to an eight-column schedule grid in which each cell shows a weekday,
 * a day number and three period boxes for morning, afternoon and evening. An item whose weekday
 * name and date are both blank is drawn as the caption column, with fixed period labels and no
 * click handling. Any other item gets its day number, period styles set by initGridStyle from its
 * WorktimeAmpmDetail list, and click listeners. A tap on a period sends message 102 with the cell
 * position and the period number 1 to 3 to the Handler given to the constructor. Cell margins are
 * derived from position, with rows of eight.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.WorktimeAmpmDetail;
import com.cyvonor.model.WorktimeDateV2;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;

import java.util.List;

public class WorktimeGridAdapterV4 extends BaseAdapter {
    private Context context;
    /**
     * Receives the tap messages. It is used only inside the click listeners, so it must be
     * non-null by the time a data cell is tapped.
     */
    private Handler handler;
	/**
	 * The caller's list is kept as given and read by position.
	 */
	private List<WorktimeDateV2> mData;
	
	public WorktimeGridAdapterV4(Context context,Handler handler, List<WorktimeDateV2> data){
		this.mData = data;
		this.context = context;
		this.handler=handler;
	}


    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public WorktimeDateV2 getItem(int i) {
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
            view=View.inflate(viewGroup.getContext(), R.layout.adapter_worktime_grid_item_v4,null);
            holder.weekdayTV=view.findViewById(R.id.tv_weekdays);
            holder.weekdayRL=view.findViewById(R.id.rl_weekdays);
            holder.dateTV=view.findViewById(R.id.tv_date);
            holder.dateRL=view.findViewById(R.id.rl_date);
            holder.worktimeTV=view.findViewById(R.id.tv_worktime);
            holder.worktimeRL=view.findViewById(R.id.rl_worktime);
            holder.containerLL=view.findViewById(R.id.ll_container);
            holder.worktime2TV=view.findViewById(R.id.tv_worktime2);
            holder.worktime2RL=view.findViewById(R.id.rl_worktime2);
            holder.worktime3TV=view.findViewById(R.id.tv_worktime3);
            holder.worktime3RL=view.findViewById(R.id.rl_worktime3);
            holder.splitV=view.findViewById(R.id.tv_split);
            // The colours are read right after inflation, before any setTextColor call, so they
            // hold the layout's own text colours. The data branch restores them after a recycled
            // caption cell was painted in c7.
            holder.worktimeColors=holder.worktimeTV.getTextColors();
            holder.worktime2Colors=holder.worktime2TV.getTextColors();
            holder.worktime3Colors=holder.worktime3TV.getTextColors();

            view.setTag(holder);
        }else {
            holder=(ViewHolder) view.getTag();
        }

        WorktimeDateV2 dateV2=mData.get(position);
        String weekdayName=dateV2.getWeekName();
        String date=dateV2.getDate();
        // Both fields blank marks the caption cell. Its three boxes get fixed labels, the c7
        // colour and a white background.
        if (UtilString.isBlank(weekdayName) &&UtilString.isBlank(date) ){
            holder.weekdayTV.setText("");
            holder.dateTV.setText("日期");
            holder.worktimeTV.setText("上午");
            holder.worktimeTV.setTextColor(context.getResources().getColor(R.color.c7));
            holder.worktimeRL.setBackground(context.getResources().getDrawable(R.drawable.white_bg_corner3));

            holder.worktime2TV.setText("下午");
            holder.worktime2TV.setTextColor(context.getResources().getColor(R.color.c7));
            holder.worktime2RL.setBackground(context.getResources().getDrawable(R.drawable.white_bg_corner3));

            holder.worktime3TV.setText("晚上");
            holder.worktime3TV.setTextColor(context.getResources().getColor(R.color.c7));
            holder.worktime3RL.setBackground(context.getResources().getDrawable(R.drawable.white_bg_corner3));
            // The listeners are cleared so a recycled data cell turned into the caption cell stops
            // sending tap messages.
            holder.worktimeRL.setOnClickListener(null);
            holder.worktime2RL.setOnClickListener(null);
            holder.worktime3RL.setOnClickListener(null);
        }else {
            String day="";
            holder.weekdayTV.setText(weekdayName);
            // The date must have at least 10 characters here, because this branch also runs when
            // only one of the two fields is blank. In yyyy-MM-dd form the cut leaves MM-dd.
            date=date.substring(5, 10);

            // The first of a month shows month and day: MM-01 becomes MM.01 and then MM.1, so
            // 10-01 becomes 10.1. Other days keep the day digits without a leading zero, so 05
            // becomes 5 and 20 stays 20.
            if (date.endsWith("01")){
                day=date.replace("-",".").replace("01","1");
            }else {
                day=date.substring(3,5);
                if (day.startsWith("0")){
                    day=day.replace("0","");

                }
            }
            holder.dateTV.setText(day);


            List<WorktimeAmpmDetail>  ampmList=dateV2.getAmpms();
            // Every period is reset first, so periods that ampmList doesn't list show the empty
            // style instead of the recycled view's. Values of ampm other than 1, 2 or 3 are
            // ignored.
            holder.worktimeTV.setTextColor(holder.worktimeColors);
            holder.worktime2TV.setTextColor(holder.worktime2Colors);
            holder.worktime3TV.setTextColor(holder.worktime3Colors);
            initGridStyle(0,holder.worktimeRL,holder.worktimeTV);
            initGridStyle(0,holder.worktime2RL,holder.worktime2TV);
            initGridStyle(0,holder.worktime3RL,holder.worktime3TV);
            // Entries are applied in list order, so if two entries name the same period, the later
            // one sets its style.
            if (ampmList!=null && ampmList.size()>0){
                for (WorktimeAmpmDetail bean:ampmList){
                    if (bean.getAmpm()==1){
                        initGridStyle(bean.getWorking(),holder.worktimeRL,holder.worktimeTV);
                    }else if (bean.getAmpm()==2){
                        initGridStyle(bean.getWorking(),holder.worktime2RL,holder.worktime2TV);
                    }else if (bean.getAmpm()==3){
                        initGridStyle(bean.getWorking(),holder.worktime3RL,holder.worktime3TV);
                    }
                }
            }

            // position is final, so each listener sends the position it was bound with. Binding
            // the view again replaces all three listeners.
            holder.worktimeRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击某个号源
                    Message message=handler.obtainMessage(102);
                    // The arguments go into the message's data Bundle under "position" and "ampm".
                    // obtainMessage makes this handler the target, and sendMessage queues the
                    // message on the handler's thread.
                    message.getData().putInt("position",position);
                    message.getData().putInt("ampm",1);
                    handler.sendMessage(message);
                }
            });
            holder.worktime2RL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击某个号源
                    Message message=handler.obtainMessage(102);
                    message.getData().putInt("position",position);
                    message.getData().putInt("ampm",2);
                    handler.sendMessage(message);
                }
            });
            holder.worktime3RL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击某个号源
                    Message message=handler.obtainMessage(102);
                    message.getData().putInt("position",position);
                    message.getData().putInt("ampm",3);
                    handler.sendMessage(message);
                }
            });
        }

        ViewGroup.LayoutParams layoutParams=holder.containerLL.getLayoutParams();
        int margin_divide = ScreenUtil.dip2px(context, 1.0f);
        // With 24 items, maxRow is 2. Position 15 gives row 1 and column 7, which falls into the
        // last else branch.
        int maxRow=getCount()/8-1;
        int rowNumber=position/8;
        int columnNumber=position % 8;
        // Column 0 gets left and right margins, column 6 gets none, and columns 1 to 5 and 7 get a
        // right margin only. Only row 0 adds a top margin, and the last-row branches set the same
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
            if (rowNumber == 0) {//第一行第七列
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, margin_divide, 0, 0);
            } else if (rowNumber == maxRow) {//最后一行第七列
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

    /**
     * 初始化TextView的样式与背景
     * @param working 值>0：出诊，-1:不出诊，-2:停诊
     */
    private void initGridStyle(int working,RelativeLayout tv,TextView textView){
        // Each call sets both the text and the background, so a box can be restyled without
        // clearing it first. 0, and any negative value other than -1 and -2, gives the empty white
        // style that getView uses as its reset.
        if (working >0){//出诊
            textView.setText("出诊");
            tv.setBackground(context.getResources().getDrawable(R.drawable.button_blue_bg_corner5));
        }else if (working==-1){//不出诊
            textView.setText("");
            tv.setBackground(context.getResources().getDrawable(R.drawable.button_gray_bg_corner5));
        }else if (working==-2){//停诊
            textView.setText("停诊");
            tv.setBackground(context.getResources().getDrawable(R.drawable.button_light_bluev2_bg_corner5));
        }else {
            textView.setText("");
            tv.setBackground(context.getResources().getDrawable(R.drawable.white_bg_corner3));
        }
    }

    /**
     * A holder is built once per inflated cell and stored as its tag. Besides the view references,
     * it carries only the three colour lists captured at inflation.
     */
    static class ViewHolder{
        TextView weekdayTV;
        RelativeLayout weekdayRL;
        TextView dateTV;
        RelativeLayout dateRL;
        TextView worktimeTV;
        RelativeLayout worktimeRL;
        LinearLayout containerLL;
        TextView worktime2TV;
        RelativeLayout worktime2RL;
        TextView worktime3TV;
        RelativeLayout worktime3RL;
        View splitV;
        ColorStateList worktimeColors;
        ColorStateList worktime2Colors;
        ColorStateList worktime3Colors;
    }
}
