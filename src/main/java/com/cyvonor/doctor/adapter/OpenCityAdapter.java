/*
 * Lists City names in plain text rows, recycling row views through a holder kept in each view's
 * tag. removeAll and addItem change the backing list in place without notifying the list view, so
 * callers must refresh the adapter themselves. It also owns an AsyncProgressLoader, exposed
 * through a getter, and a callback that turns a progress value into a percentage label.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.City;
import com.cyvonor.util.AsyncProgressLoader;

import java.util.ArrayList;

public class OpenCityAdapter extends BaseAdapter {
	private LayoutInflater	inflater;
	private ArrayList<City> list;  
	private CityListHolder viewHolder;
	private Context context;
	AsyncProgressLoader asyncProgressLoader;
	
	
	
	public OpenCityAdapter(Context context, ArrayList<City> list){
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		asyncProgressLoader = new AsyncProgressLoader();
	}
	
	public AsyncProgressLoader getAsyncProgressLoader(){
		return asyncProgressLoader;
	}
	
	@Override
	public int getCount() {
		if(list!=null){
			return list.size();
		}else{
			return 0;
		}
	}
	
	public void removeAll(){
		// Requires a non-null list; the list passed to the constructor is held by reference, so
		// clearing it here also empties the caller's list.
		list.clear();
	}
	
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	public void addItem(City city){
	 	 list.add(city);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Any exception while binding is printed and the row view is returned as it stands; a null
		// city leaves a recycled row's previous text in place.
		try{			
			City city = list.get(position);
			if(convertView == null ){   
				viewHolder = new CityListHolder();
				
	    		convertView = inflater.inflate(R.layout.adaptor_opencity, null);  
	    		
	    		viewHolder.cityNameTV = convertView.findViewById(R.id.opencity_tv_cityname); 
	    		
	    		convertView.setTag(viewHolder);    
			}else {    
				viewHolder = (CityListHolder) convertView.getTag();
			}   
			if (city!=null){
				viewHolder.cityNameTV.setText(city.getCityName());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}
	
	class CityListHolder{
		TextView cityNameTV = null;
	}
	
	
	class MyCallBack implements AsyncProgressLoader.Callback {
    	@Override
    	public void loaded(Integer position,Integer prg, ProgressBar progressBarPrg, TextView progressBarTv) {
    		// Both views must be present. The label assumes a maximum of 150: prg 75 gives
    		// 75*100/150 = 50%, and integer division drops fractions, so prg 100 gives 66%.
    		if(progressBarPrg!=null && progressBarTv!=null){
		    	progressBarPrg.setProgress(prg);
		    	progressBarTv.setText(prg*100/150 + "%");
    		}
    	}
   }
}
