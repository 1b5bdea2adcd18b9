/*
 * Shows patient groups as rows that read the group name followed by the member count in brackets.
 * Each row is split into a full-width left part and a fixed-width right part. A click on the right
 * part is passed, with the row position, to the listener set through setRightItemClickListener;
 * with no listener set, the click does nothing.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.PatientGroup;

import java.util.List;

public class PatientGroupAdapter extends BaseAdapter
{

    private List<PatientGroup>   list;
    private LayoutInflater inflater;
    private onRightItemClickListener mListener;
    
    public PatientGroupAdapter(Context ctx, List<PatientGroup> lists)
    {
        inflater = LayoutInflater.from(ctx);
        list = lists;
    }

    public int getCount()
    {
        // A null list counts as empty.
        if (list != null) return list.size();
        else return 0;
    }

    public Object getItem(int position)
    {
        return list.get(position);
    }

    public long getItemId(int arg0)
    {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	ViewHolder viewHolder;
    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.adaptor_patient_group, null);
    		viewHolder = new ViewHolder();
    		viewHolder.groupName = convertView.findViewById(R.id.opencity_tv_cityname);
    		viewHolder.leftView = convertView.findViewById(R.id.item_left);
    		viewHolder.rightView = convertView.findViewById(R.id.item_right);
    		convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
    	// Layout params are reset on every bind: the left part fills the row, and the right part
    	// is fixed at 150 pixels wide.
    	LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    	viewHolder.leftView.setLayoutParams(leftParam);
    	LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(150,ViewGroup.LayoutParams.MATCH_PARENT);
    	viewHolder.rightView.setLayoutParams(rightParam);
    	if( list.size()>0)
    		viewHolder.groupName.setText(list.get(position).getGroupName()+"("+list.get(position).getNumber()+")");
    	
    	// A fresh listener on each bind captures the current position, so a recycled view reports
    	// the row it now shows.
    	viewHolder.rightView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	 if (mListener != null)
            		 mListener.onRightItemClick(v,position);
            }
        });
        return convertView;		
    }
    
    /**
     * The holder is kept in the view tag, so recycled rows skip the child lookups.
     */
    private class ViewHolder
    {
	    TextView groupName;
	    RelativeLayout leftView;
	    RelativeLayout rightView;
    }

	public void setRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

    public interface onRightItemClickListener {  
        void onRightItemClick(View v, int position);  
    }  
}
