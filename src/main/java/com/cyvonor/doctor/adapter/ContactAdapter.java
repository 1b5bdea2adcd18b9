/*
 * Backs a contact list with letter-group labels and an invite button on each row. The constructor
 * copies the given list and makes one pass over it. That pass records, for each order number, the
 * first index where it appears and the label drawn above that row. Every list position is shifted
 * by moveDown header rows: getCount adds it, getItem returns null below it, and
 * getPositionForSection adds it back. getView picks the invite button's state from the opt mode,
 * and taps on the button go to the InviteClick listener given to setInviteClick.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.ContactBean;
import com.cyvonor.util.AsyncProgressLoader;
import com.cyvonor.view.MyRoundImageView2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @desc 分组的基层类（实现了SectionIndexer）
 */
public class ContactAdapter extends BaseAdapter implements View.OnClickListener,SectionIndexer{
	private Activity context;
	private List<ContactBean> list;
	private List<ContactBean> tempList;
	private Handler handler;
	private LayoutInflater inflater;
	private DoctorListHolder viewHolder;
	
	private boolean isScrolling = false;
	private HashMap<Integer, Integer> selectorMap;	//字母和item的索引关系集合
	private String doctorAccountNo;
	private String opt;
	/**
	 * Number of header rows placed before the contacts; every position this adapter reports or
	 * reads is offset by it.
	 */
	private int moveDown;
	private Bitmap defaultIcon;
	private InputMethodManager imm;
	private boolean softInputShow;
	/**
	 * Maps a list index to the group label drawn above that row. It is filled only in the
	 * constructor, so addItem and removeAll leave it unchanged.
	 */
	private HashMap<Integer, String> catalogMap;
	/**
	 * Labels indexed by order number: 0 is the arrow, 1 to 26 are A to Z, and 27 is #.
	 */
	private String[] keys = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T","U", "V", "W", "X", "Y", "Z", "#"};
	
	@Override
	public int getSectionForPosition(int section) {
		return 0;
	}

	//建立分组的方法
	@Override
	public int getPositionForSection(int section) {
		// Section 0 jumps to the very top, header rows included.
		if(section == 0) {
			return 0;
		}
		//分组在selectorMap中存在
		if(selectorMap.containsKey(section)) {
			return selectorMap.get(section)  + moveDown;	// moveDown数值是后续添加的header的条数
		}
		// A section with no contacts gives -1. For example, with moveDown 1 and the first B
		// contact at index 2, section 2 returns 3.
		return -1;
	}

	@Override
	public Object[] getSections() {
		
		return null;
	}
	
	@Override
	public int getViewTypeCount() {
		int TYPE_COUNT = 2;
		return TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = 1;
		// Only the first list position reports type 0, which matches the two types declared above.
		if(position == 0) {
			type = 0;
		}
		
		return type;
	}

	//构造方法
	public ContactAdapter(Activity context, List<ContactBean> list2, int moveDown, Handler handler, String doctorAccountNo,String opt) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		
		// Both lists start as copies, so later changes to the caller's list don't reach the
		// adapter; tempList is what getCount, getItem and getView read.
		this.list = new ArrayList<ContactBean>(list2);
		this.tempList = new ArrayList<ContactBean>(list2);
		this.moveDown = moveDown;
		this.handler = handler;
		this.doctorAccountNo = doctorAccountNo;
		this.opt = opt;
		this.selectorMap = new HashMap<Integer, Integer>();
		this.catalogMap = new HashMap<Integer, String>();
		int size = list2.size();
		// With one contact or none, no groups are recorded and no label is shown.
		if(size > 1) {
			for(int i=0; i<size; i++) {
				ContactBean bean = list2.get(i);
				// Only the first contact of each order number is recorded, so labels fall at group
				// starts only when the list is already sorted by it. For example, order numbers 1,
				// 1, 2 give selectorMap {1=0, 2=2} and catalogMap {0=A, 2=B}.
				if(bean != null && !selectorMap.containsKey(bean.getPingyinOrderNo())) {
					selectorMap.put(list2.get(i).getPingyinOrderNo(), i);
					// -2 marks the same-name group; any other order number must lie in 0..27 to
					// index keys.
					if(bean.getPingyinOrderNo() == -2) {
						catalogMap.put(i, "同名患者");
					} else {
						catalogMap.put(i, keys[bean.getPingyinOrderNo()]);
					}
					Log.e("selectMap加入", list2.get(i).getPingyinOrderNo() + "/"+ i);
				}
			}
		}
		defaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_man);
		imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
		softInputShow = false;
	}

	//获取子项的数量，传入添加header的条数
	@Override
	public int getCount() {
		if(tempList != null) {
			// Header rows count as items, so the list reserves positions for them.
			return tempList.size() + moveDown;
		} else {
			return moveDown;
		}
	}
	
	public void setScroll(boolean scroll) {
		boolean tmp = isScrolling;
		isScrolling = scroll;
		// Refreshes only when scrolling stops, that is, on a change from true to false.
		if(!scroll && tmp) {
			notifyDataSetChanged();
		}
	}

	/**
	 * 清除所有选项
	 */
	public void removeAll() {
		// Only the displayed list is cleared; list and both maps keep the constructor's contents.
		tempList.clear();
	}
	
	
	//获取子项
	@Override
	public Object getItem(int position) {
		// Header positions have no bean.
		if(position < moveDown) {
			return null;
		} else {
			return tempList.get(position - moveDown);
		}
	}
	
	/**
	 * 添加一项
	 * @param contactBean
	 */
	public void addItem(ContactBean contactBean) {
		tempList.add(contactBean);
	}

	//获取子项id
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public List<ContactBean> getList(){
		return list;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adapter_contactlist, null);
		}
		// 获取holder
		viewHolder = (DoctorListHolder) convertView.getTag();
		if(viewHolder == null) {
			viewHolder = new DoctorListHolder();
			viewHolder.doctorName = (TextView) convertView
					.findViewById(R.id.opencity_tv_cityname);			//医生名称
			viewHolder.doctorDetail = (TextView) convertView
					.findViewById(R.id.patientlist_tv_patient_info);	//医生详情
			viewHolder.tvCatalog = (TextView) convertView
					.findViewById(R.id.contactitem_catalog);			//拼音首字母标题
			viewHolder.divider = convertView.findViewById(R.id.divider_iv);
			viewHolder.inviteTV = convertView.findViewById(R.id.invite_tv);
			convertView.setTag(viewHolder);
		}

		ContactBean contactBean = (ContactBean) getItem(position);
		int index = position - moveDown;
		// The divider closes a group: it shows on the last contact, or when the next index starts
		// a new label. For example, with moveDown 1, position 0 gives index -1 and shows the
		// divider if index 0 has a label.
		if(index == tempList.size() - 1 || catalogMap.containsKey(index + 1)) {
			viewHolder.divider.setVisibility(View.VISIBLE);
		} else {
			viewHolder.divider.setVisibility(View.GONE);
		}
		
		if(catalogMap.containsKey(index)) {
			viewHolder.tvCatalog.setVisibility(View.VISIBLE);
			viewHolder.tvCatalog.setText(catalogMap.get(index));
		} else {
			viewHolder.tvCatalog.setVisibility(View.GONE);
		}

		//绑定对象
		if(contactBean != null) {
			if(!TextUtils.isEmpty(contactBean.getName())) {
				viewHolder.doctorName.setText(contactBean.getName());
			}else {
				viewHolder.doctorName.setText("联系人");
			}
			if(!TextUtils.isEmpty(contactBean.getNumber())) {
				viewHolder.doctorDetail.setText(contactBean.getNumber());
			}else {
				viewHolder.doctorDetail.setText("");
			}
			// The bean is stored as the button's tag, so the InviteClick receiver can tell which
			// contact was tapped from the view it gets.
			viewHolder.inviteTV.setOnClickListener(this);
			viewHolder.inviteTV.setTag(contactBean);
			// In invite mode, guest 0 hides the button and 1 shows an active invite button. Any
			// other value shows the already-invited state, with the listener and tag cleared so
			// taps do nothing.
			if(opt.equals("invite")) {	//普通邀请
				if(contactBean.getGuest() == 0) {	//不可被邀请的
					viewHolder.inviteTV.setVisibility(View.GONE);
				} else {
					viewHolder.inviteTV.setVisibility(View.VISIBLE);
					if(contactBean.getGuest() == 1) {	//可被邀请
						viewHolder.inviteTV.setText("邀请");
						viewHolder.inviteTV.setBackgroundResource(R.drawable.button_green_border_white_bg_corner13);
						viewHolder.inviteTV.setOnClickListener(this);
						viewHolder.inviteTV.setTag(contactBean);
					} else {	//已经被邀请
						viewHolder.inviteTV.setText("已邀请");
						viewHolder.inviteTV.setBackgroundResource(R.drawable.shape_gray);
						viewHolder.inviteTV.setOnClickListener(null);
						viewHolder.inviteTV.setTag(null);
					}
				}
			} else if(opt.equals("inviteDoctor")) {	//邀请好友
				viewHolder.inviteTV.setVisibility(View.VISIBLE);
				viewHolder.inviteTV.setText("邀请");
				viewHolder.inviteTV.setBackgroundResource(R.drawable.button_green_border_white_bg_corner13);
				viewHolder.inviteTV.setOnClickListener(this);
				viewHolder.inviteTV.setTag(contactBean);
			}
		}
		return convertView;
	}

	/**
	 * 头像的加载进度
	 */
	class MyCallBack implements AsyncProgressLoader.Callback {

		@Override
		public void loaded(Integer position, Integer result, ProgressBar view,TextView textview) {
			if (view != null && textview != null) {
				view.setProgress(result);
				// Progress is turned into a percent of 150 with integer division; for example,
				// result 75 shows 50%.
				textview.setText(result*100/150+"%");
			}
		}
	}

	/**
	 * 分组文本
	 */
	class DoctorListGroupHolder {
		TextView departmentName = null;
	}

	class DoctorListHolder {
		MyRoundImageView2 doctorIcon = null;			// 医生图标
		TextView doctorName = null;				// 医生姓名
		TextView departmentName = null;			// 科室的拼音首字母
		TextView doctorDetail = null;			// 医生详情
		ProgressBar progress = null;			// 进度条
		ImageView divider = null;				//各分组的分割线
		TextView tvCatalog = null;				//分组首字母
		TextView inviteTV = null;				//邀请操作
	}

	@Override
	public void onClick(View v) {
		// Taps are dropped when no listener has been set.
		if(clickListener != null) {
			clickListener.invite(v);
		}
	}
	
	public void setInviteClick(InviteClick clickListener) {
		this.clickListener = clickListener;
	}
	
	/**
	 * Receives the tapped invite view; its tag holds the ContactBean, or null in the
	 * already-invited state.
	 */
	public interface InviteClick {
		public void invite(View view);
	}
	
	private InviteClick clickListener;
}
