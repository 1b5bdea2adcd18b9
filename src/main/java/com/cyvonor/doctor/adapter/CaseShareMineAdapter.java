/*
 * Binds the current user's case shares to list rows, each showing a text snippet, a space-joined
 * tag line and, for picture cases, the first picture. getView caches the looked-up views in a
 * holder kept in each row's tag and fills them from the item at that position. The adapter keeps
 * the caller's list by reference, so addItem and setList change the data directly and leave
 * refreshing to the caller. Any exception during binding is caught and printed, and the row is
 * returned as far as it was filled.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.CaseShare;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class CaseShareMineAdapter extends BaseAdapter {

	/**
	 * 上下文
	 */
	private Activity context;
	/**
	 * 数据集合
	 */
	protected List<CaseShare> list;

	/**
	 * 布局填充器
	 */
	private LayoutInflater inflater;


	/**
	 * 控件类
	 */
	private DoctorListHolder viewHolder;

	private Handler handler;

    /**
     * 异步下载图片类
     */
    private ImageDownLoader mImageDownLoader;

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	public CaseShareMineAdapter(Activity context, List<CaseShare> list,
			Handler handler) {
		this.context = context;
		inflater = LayoutInflater.from(context);
        mImageDownLoader = new ImageDownLoader(context);
		this.list = list;
		this.handler = handler;
	}

	public void addItem(CaseShare userRelation){
		// Appends to the shared list without notifying the view.
		this.list.add(userRelation);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView==null){
			convertView = inflater.inflate(R.layout.adapter_case_share_list_mine, null);
		}

		// The holder is created once per inflated row and reused from the tag when the row is
		// recycled.
		viewHolder = (DoctorListHolder) convertView.getTag(); // 取出holder
		if (viewHolder == null) {
			viewHolder = new DoctorListHolder();
			viewHolder.casePicIV = (ImageView) convertView
					.findViewById(R.id.iv_case_pic);
			viewHolder.contentTV = convertView.findViewById(R.id.tv_content);
			viewHolder.picsRL = convertView.findViewById(R.id.rl_pics);
			viewHolder.mainLL = convertView.findViewById(R.id.rl_case_main);
			viewHolder.tagsTV =  convertView.findViewById(R.id.tv_tags);
			convertView.setTag(viewHolder);
		}

		try {
			CaseShare caseShare = list.get(position);
			if (caseShare !=null) {
				// The title is preferred, and the content is used when the title is blank; if both
				// are null, length() throws and the catch below leaves the row as it was.
				String contentStr = caseShare.getTitle();
				if(UtilString.isBlank(contentStr)){
					contentStr = caseShare.getContent();
				}
				// Longer text is cut to 70 characters plus "...", e.g. a 100-character title shows
				// as 73 characters.
				if(contentStr.length() >70){
					contentStr = contentStr.substring(0,70)+"...";
				}

				viewHolder.contentTV.setText( contentStr);
				String tagsStr ="";
				if(caseShare.getTags()!=null && caseShare.getTags().size()>0){
					for(String tag: caseShare.getTags()){

						// Tags are joined with single spaces, e.g. ["a","b","c"] gives "a b c"; no
						// tags gives an empty line. Because the check is on the text so far, an
						// empty first tag makes the next tag start without a leading space.
						if(tagsStr.equals("")){
							tagsStr = tag;
						}else{
							tagsStr = tagsStr+" "+tag;
						}
					}
				}

                viewHolder.tagsTV.setText(tagsStr);

				viewHolder.picsRL.setVisibility(View.VISIBLE);

				// Only the case type "pic" shows the picture area. A null type throws and is
				// caught, after the area was already made visible above.
				if(caseShare.getCaseType().equals("pic")){
					viewHolder.picsRL.setVisibility(View.VISIBLE);
					// Only the first picture is shown; an empty pics list throws
					// IndexOutOfBoundsException, which the catch below absorbs.
					String picUrl = caseShare.getPics().get(0);
					if (picUrl != null && !picUrl.equals("")) {

                        String imgUrl = MyApplication.getInstance().parseAnanUrl(picUrl);
                        Glide.with(context).load(imgUrl)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.nopic_default3x)
                                .into(viewHolder.casePicIV);

					}
				}else{
					viewHolder.picsRL.setVisibility(View.GONE);
				}

			}
		} catch (Exception e) {
            e.printStackTrace();
		}

		return convertView;
	}



	 class DoctorListHolder {
		ImageView casePicIV =null;
		TextView titleTV = null;
		TextView contentTV = null;
		RelativeLayout picsRL = null;
		RelativeLayout mainLL =null;
		TextView tagsTV = null;
	}


	public List<CaseShare> getList() {
		return list;
	}


	/**
	 * Swaps the list reference only; the caller must refresh the view.
	 */
	public void setList(List<CaseShare> list) {
		this.list = list;
	}

}
