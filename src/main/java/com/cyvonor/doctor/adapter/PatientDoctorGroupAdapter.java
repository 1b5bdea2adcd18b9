/*
 * Backs a checkable patient list that is split into letter sections. The constructor copies the
 * input and makes one pass over it. For each section index taken from groupMap, it records the
 * first row in that section (selectorMap) and the header label shown on that row (catalogMap).
 * getView reads those two maps to place headers and dividers, reads flagMap by account number to
 * pick the check icon, and loads each avatar from ImageCache, a local file or a background
 * download. getPositionForSection answers fast-scroll jumps from selectorMap, so the input must
 * already be ordered by section for the jumps to land on the right rows.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Patient;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.UtilDate;
import com.cyvonor.util.UtilString;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按首字母分组、可勾选的患者列表
 */
public class PatientDoctorGroupAdapter extends BaseAdapter  implements SectionIndexer{
	/**
	 * The adapter's own copy of the caller's list, so later changes to that list do not change the
	 * rows.
	 */
	private List<Patient> tempList = null;
	/**
	 * Reassigned on every getView call; it only points at the holder of the row currently being
	 * bound.
	 */
	private PatientHolder   viewHolder;
	private LayoutInflater inflater;
	/**
	 * Maps a section index to the position of the first row in that section; filled once in the
	 * constructor.
	 */
	private Map<Integer,Integer> selectorMap;
	//联系人数据 accountNo 和 flag 对应关系
	public HashMap<String,Integer> flagMap;
	/**
	 * Gets an empty message with what 1 each time a downloaded avatar lands in ImageCache.
	 */
	private Handler  handler;
	/**
	 * The avatar shown while no cached or downloaded picture exists.
	 */
	private Bitmap defaultIcon;
	private InputMethodManager imm;
	private boolean softInputShow;
	/**
	 * Maps a row position to its header label, only for rows that start a section.
	 */
	private Map<Integer,String> catalogMap;
	public class PatientHolder {
		ImageView  doctorIcon    = null;
		TextView   doctorName       = null;
		TextView   departmentName = null;
		TextView   otherInfoTV = null;
		ProgressBar progress = null;
		ImageView divider = null;
		TextView tvCatalog = null;
		ImageView checkBox = null;
	}
	  /**
	   * flagMap is kept by reference, so the caller's later edits to it show on the next bind;
	   * groupMap is only read here.
	   */
	  public PatientDoctorGroupAdapter(Context context, List<Patient> doctorLists, Handler handler
			  ,HashMap<String,Integer> flagMap,Map<String,Integer> groupMap) 
	  {
		tempList = new ArrayList<Patient>();
		if (doctorLists != null) {
			tempList.addAll(doctorLists);
		}
		this.handler = handler;
		inflater = LayoutInflater.from(context);
		selectorMap = new HashMap<Integer,Integer>();
		catalogMap = new HashMap<Integer,String>();
		this.flagMap = flagMap;
		int size = doctorLists != null ? doctorLists.size() : 0;
		for (int i = 0; i < size; i++) {
			Patient doctor = doctorLists.get(i);
			if(doctor == null)continue;
			String firstLetter = doctor.getFirstLetter();
			Integer index;
			// A blank letter goes to section 0 under a fixed label. A letter missing from groupMap
			// also falls to section 0, but keeps its own letter as the label.
			if( UtilString.isBlank(firstLetter)){
				index = 0;
				firstLetter = "医生";
			}else{
				index = groupMap.get(firstLetter);
			}
    		if( index == null){
    			index = 0;
    		}
			// Only the first row of each section index is recorded. For example, letters A, B, B
			// with groupMap A→1, B→2 give selectorMap {1:0, 2:1} and catalogMap {0:"A", 1:"B"}.
			if(!selectorMap.containsKey(index)){
				catalogMap.put(i, firstLetter);
				selectorMap.put(index, i);
			}
		} 	
		defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_man);
		imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		softInputShow = false;
	}
	 @Override
    public int getCount()
    {
        return tempList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return tempList.get(position);
    }

    @Override
    public long getItemId(int arg0)
    {
        return 0;
    }
    @Override
    public int getViewTypeCount()
    {
      return 1;
    }
    @Override
    public int getItemViewType(int position)
    {
      return 1;
    }
    

    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
        	convertView = inflater.inflate(R.layout.adaptor_group_member, null);
        }   
        // The holder is found through the view tag, so a recycled view reuses its looked-up
        // children.
        viewHolder = (PatientHolder)convertView.getTag();
		if(viewHolder == null){
			viewHolder = new PatientHolder();
			viewHolder.doctorIcon = (ImageView) convertView
					.findViewById(R.id.chat_list_iv_icon);
			viewHolder.doctorName = convertView.findViewById(R.id.opencity_tv_cityname);
			viewHolder.otherInfoTV = convertView.findViewById(R.id.tv_other_info);
			viewHolder.tvCatalog = convertView.findViewById(R.id.contactitem_catalog);
			viewHolder.divider = convertView.findViewById(R.id.divider_iv);
			viewHolder.checkBox = convertView.findViewById(R.id.check_icon_iv);
			convertView.setTag(viewHolder);
		}
		try {
			final Patient doctor =tempList.get(position);
			// The divider shows under the last row and under any row whose next row opens a
			// section.
			if(position == tempList.size()-1){
				viewHolder.divider.setVisibility(View.VISIBLE);
			}else{
				if(catalogMap.containsKey(position+1)){
					viewHolder.divider.setVisibility(View.VISIBLE);	
				}else{
					viewHolder.divider.setVisibility(View.GONE);	
				}
			}
			if(catalogMap.containsKey(position)){
				viewHolder.tvCatalog.setVisibility(View.VISIBLE);
				viewHolder.tvCatalog.setText(catalogMap.get(position));	
			}else{
				viewHolder.tvCatalog.setVisibility(View.GONE);
			}
			if(null != doctor){
				String accountNo = doctor.getAccountNo();		
				// Flag 1 shows the gray selected icon and flag 2 the check icon; any other flag
				// value leaves whatever icon the recycled view already had.
				if(accountNo != null && flagMap.containsKey(accountNo)){		
					int flag = flagMap.get(accountNo);
					if(flag == 1){
						viewHolder.checkBox.setImageResource(R.drawable.selected_gray);
					}else if( flag == 2){
						viewHolder.checkBox.setImageResource(R.drawable.icon_gou3x);
					}
					
				}else{
					viewHolder.checkBox.setImageResource(R.drawable.unselected);
				}
				if((doctor != null && doctor.getFullName() != null)){		
					String deptName = "";
					// The subtitle is built only when sex is set: sex and marriage, plus the age
					// with its suffix only when the age is above zero.
					if( UtilString.isNotBlank(doctor.getSex())){
						String bString = doctor.getBirthday();						
						int ageInt = UtilDate.getAge(UtilDate.stringToDate(bString, UtilDate.DATE_EN));
						deptName = doctor.getSex() +" "+doctor.getMarriage();
						if( ageInt > 0 ){
							deptName += " " +ageInt+"岁";
						}
					}
					String displayName =doctor.getFullName() ;
					// A memo is added in brackets after the full name.
					if( UtilString.isNotBlank(doctor.getMemo())){
						displayName += "("+ doctor.getMemo()+")";
					}
					viewHolder.doctorName.setText(displayName);					
					viewHolder.otherInfoTV.setText(deptName);
					viewHolder.otherInfoTV.setVisibility(View.VISIBLE);
					
					//显示联系人pic
					if(doctor.getPic() != null && !doctor.getPic().equals("")){	
						// Downloaded avatars are stored under the app file folder as the account
						// number plus the picture's extension.
						String FileFolder = MyApplication.getInstance().getFileFolder("/.anan")+"/account/icon/";
						File auFolder = new File(FileFolder);
						if (!auFolder.exists())
							auFolder.mkdirs();				
						String picName = doctor.getPic().trim();
						String suffix = picName.substring(picName.lastIndexOf("."));	
						final String localfile= FileFolder
								+File.separator+doctor.getAccountNo()+suffix;	
						String picUrl = doctor.getPic();
						
						final String bigPath;
						// A bare file name is joined to the account media path; anything with a
						// slash is taken as a path on the image host.
						if (picUrl.indexOf("/")<0)
							bigPath="https://image.medical-app.example/media/account/"+picUrl;
						else
							bigPath="https://image.medical-app.example"+picUrl;
						final File bigFile = new File(localfile);
						// The lookup order is the memory cache by account number, then the local
						// file (which is then put into the cache), then a download.
						if ( ImageCache.getInstance().getBitmap(doctor.getAccountNo())!=null) {
							viewHolder.doctorIcon.setImageBitmap( ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
						}else if (bigFile.exists()) {
							Bitmap icon = BitmapUtil.getBitmap(localfile);		
							ImageCache.getInstance().save(doctor.getAccountNo(),icon);
							viewHolder.doctorIcon.setImageBitmap(icon);
						}else{
							viewHolder.doctorIcon.setImageBitmap(defaultIcon);
							// The downloading set stops rows that rebind during a fetch from
							// starting a second thread for the same URL.
							if( !ImageCache.getInstance().isDownloading(bigPath)){
								ImageCache.getInstance().addDownloadingUrl(bigPath);
								new Thread(){
									public void run() {
										try
										{
											URL url = new URL(bigPath);
											InputStream bitmapStream = url.openStream();
											Bitmap bitmap =BitmapFactory.decodeStream(bitmapStream);
											bitmapStream.close();	
											if ( bitmap!=null) {
												//图片太大的话需压缩
					        					if(bitmap.getWidth() > 300 || bitmap.getHeight() > 300){						        						
					        						Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, 144, 144, true);
					        						bitmap.recycle();
					        						bitmap = bitmap2; 
					        					}									        									       				
												ImageCache.getInstance().save(doctor.getAccountNo(),bitmap);
												// The handler is told as soon as the bitmap is
												// cached, before the disk write.
												handler.sendEmptyMessage(1);
												
												// The file write runs at the lowest priority, after
												// the cache already holds the picture.
												this.setPriority(Thread.MIN_PRIORITY);
												Thread.yield();
												try {
													bigFile.createNewFile();
													FileOutputStream fos = new FileOutputStream(bigFile);
													bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
													fos.flush();
													fos.close();
												} catch (FileNotFoundException e) {
													e.printStackTrace();
												} catch (IOException e) {
													e.printStackTrace();
												}
											}
										}
										catch (IOException e)
										{
											// A failed fetch is recorded on the cache by its URL.
											ImageCache.getInstance().recordDownloadFailure(bigPath);
											e.printStackTrace();
										}
										super.run();
									};
								}.start();
							}
						}
				 	}else{//pic为空，显示默认头像
				 		viewHolder.doctorIcon.setImageBitmap(defaultIcon);
				 	}
			  }else{
					// Rows whose patient has no full name are blanked and get the default avatar.
					viewHolder.doctorName.setText("");
					viewHolder.otherInfoTV.setText("");
					viewHolder.doctorIcon.setImageBitmap(defaultIcon);
			  }
			}
			
		} catch (Exception e) {
			// Any exception while binding is printed, and the row is returned as far as it got.
			e.printStackTrace();
		}
		return convertView;
	}

	 /**
	  * Returns the same flag map that was passed in, not a copy.
	  */
	 public  HashMap<String,Integer> getMap(){
		 return this.flagMap;
	 }
	 @Override
	 public int getPositionForSection(int section)
	 {
	        // Section 0 always jumps to the top; a section index with no recorded row returns -1.
	        if(section == 0) {
	        	return 0;
	        }
	        if(selectorMap.containsKey(section)){
	        	return selectorMap.get(section);
	        }else{
	        	return -1;
	        }
	  
	 }
	 @Override
	 public int getSectionForPosition(int position)
	 {
	        // Every position reports section 0, and getSections returns null.
	        return 0;
	 }

	

	@Override
	public Object[] getSections()
	{
		return null;
	}
}
