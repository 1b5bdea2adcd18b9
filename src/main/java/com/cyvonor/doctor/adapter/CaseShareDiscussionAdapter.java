/*
 * Binds case-share discussion entries to list rows that all share one layout. For each row,
 * getView fills a holder it caches in the row's tag. It builds the reply text, prefixing and
 * coloring the addressed doctor's name, then shows the author's name, hospital and department. It
 * also hides the divider under the last row and loads the author's avatar with Glide, falling back
 * to a default icon. The adapter keeps the caller's list by reference, so addItem and setList
 * change what getCount and getView read, and neither of them notifies the view.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.CaseShare;
import com.cyvonor.model.CaseShareDiscussion;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.qcloud.timchat.utils.EmoticonUtil;

import java.util.List;

public class CaseShareDiscussionAdapter extends BaseAdapter implements View.OnClickListener{

	/**
	 * 上下文
	 */
	private Activity context;
	/**
	 * 数据集合
	 */
	protected List<CaseShareDiscussion> list;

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
		// The position doubles as the id, so an item's id changes whenever entries are inserted
		// before it.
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

	public CaseShareDiscussionAdapter(Activity context,
									   List<CaseShareDiscussion> list, Handler handler) {
		this.context = context;
		inflater = LayoutInflater.from(context);
        mImageDownLoader = new ImageDownLoader(context);
		this.list = list;
		this.handler = handler;
	}

	/**
	 * Appends to the shared list only; the caller must call notifyDataSetChanged for the new row
	 * to appear.
	 */
	public void addItem(CaseShareDiscussion userRelation){
		this.list.add(userRelation);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView==null){
			convertView = inflater.inflate(R.layout.adapter_case_share_discussion_list, null);
		}

		// The holder is stored in the row's tag the first time the row is built, so recycled rows
		// skip the findViewById lookups; the viewHolder field is overwritten on every call and
		// only holds the row currently being bound.
		viewHolder = (DoctorListHolder) convertView.getTag(); // 取出holder
		if (viewHolder == null) {
			viewHolder = new DoctorListHolder();
			viewHolder.doctorNameTV = (TextView) convertView
					.findViewById(R.id.tv_doctor_name);
			viewHolder.otherInfoTV = (TextView) convertView
					.findViewById(R.id.tv_hospital_info);
			viewHolder.contentTV = convertView.findViewById(R.id.tv_content);
			viewHolder.doctorIcon = (MyRoundImageView2) convertView
					.findViewById(R.id.iv_doctor);
			viewHolder.lineView = convertView.findViewById(R.id.view_line);
			convertView.setTag(viewHolder);
		}

		try {
			CaseShareDiscussion caseShareDiscussion = list.get(position);
			if (caseShareDiscussion !=null) {
				String content = caseShareDiscussion.getContent();
				String toDoctorName = caseShareDiscussion.getToDoctorName();
				if(!UtilString.isBlank(toDoctorName)){
					content = "回复"+toDoctorName+":"+content;
				}
				SpannableString spannableString = EmoticonUtil.getEmotionContent(context, viewHolder.contentTV,
                        content);
				if(!UtilString.isBlank(toDoctorName)){
					// indexOf returns the first match, which for "回复Li:ok" is start 2 and end 4,
					// so exactly "Li" is colored.
					int start = content.indexOf(toDoctorName);
					if(start >=0){
						int end =start + toDoctorName.length();
						spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#3789E8")), start,
								end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					}
				}
				viewHolder.contentTV.setText(spannableString);
				// A null author throws here; the catch below then leaves the name and hospital
				// views with whatever the recycled row showed before.
				viewHolder.doctorNameTV.setText(caseShareDiscussion.getFromDoctor().getName());
				viewHolder.otherInfoTV.setText(caseShareDiscussion.getFromDoctor().getHospitalName()+" "+caseShareDiscussion.getFromDoctor().getDepartmentName());

				// Only the last row hides its divider, e.g. with 5 items only position 4 matches;
				// the else branch restores the divider on a recycled row that was last before.
				if(getCount()==position+1){
					viewHolder.lineView.setVisibility(View.GONE);
				}else{
					viewHolder.lineView.setVisibility(View.VISIBLE);
				}

				String picUrl =caseShareDiscussion.getFromDoctor().getPic();
				// With an empty or null avatar URL no load is started, and the row shows the
				// default avatar.
				if (picUrl!=null && !picUrl.equals("")) {
                    String imgUrl = MyApplication.getInstance().parseAnanUrl(picUrl);
                    Glide.with(context).load(imgUrl)
                            .thumbnail(0.25f)
                            .circleCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.icon_doctor)
                            .into(viewHolder.doctorIcon);

				} else {
					// Clearing cancels any Glide request still bound to this recycled view, so an
					// earlier row's avatar cannot land after the default icon is set.
					Glide.with(context).clear(viewHolder.doctorIcon);
					viewHolder.doctorIcon.setImageResource(R.drawable.icon_doctor);
				}


			}
		} catch (Exception e) {
            // Any exception while binding is only printed, and the row is returned with whatever
            // fields were filled before the failure.
            e.printStackTrace();
		}

		return convertView;
	}



	 class DoctorListHolder {
		ImageView doctorIcon = null;

		TextView doctorNameTV = null;

		TextView otherInfoTV = null;

		TextView contentTV = null;

		View lineView =null;
	}


	@Override
	public void onClick(View v) {
		CaseShare userRelationHolder = (CaseShare) v.getTag();

	}


	public List<CaseShareDiscussion> getList() {
		return list;
	}


	/**
	 * Replaces the list reference without refreshing; later getCount and getView calls read the
	 * new list.
	 */
	public void setList(List<CaseShareDiscussion> list) {
		this.list = list;
	}

}
