/*
 * Binds Patient records to an alphabetised contact list with moveDown header rows ahead of the
 * patients, and serves as the SectionIndexer behind a letter side bar. initCatalogMap scans the
 * list once and records where each pinyin section first appears. getView uses that map to show a
 * letter heading and divider on the first row of each section, and getPositionForSection uses the
 * reverse map to jump there. Positions are shifted by moveDown throughout, so list index i appears
 * at row i + moveDown. Clicks on views tagged with a Patient go to the supplied Handler as message
 * 55, and MyCallBack turns loader progress into a percentage.
 */
package com.cyvonor.doctor.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Patient;
import com.cyvonor.util.AsyncProgressLoader;
import com.cyvonor.util.DBUtil;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilDate;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DoctorListAdapter extends BaseAdapter
		implements View.OnClickListener, SectionIndexer
{

	protected List<Patient> list;
	private LayoutInflater inflater;
	private ImageDownLoader mImageDownLoader;
	private Activity context;
	/**
	 * Holder of the row being bound; showPatientTag also reads it, so it is only valid during a
	 * getView call.
	 */
	private DoctorListHolder viewHolder;

	private Handler handler;
	/**
	 * Non-zero gives row 0 the manual-add entry; zero gives it the grouping entry.
	 */
	private int pick = 0;
	/**
	 * Number of fixed rows placed before the first patient; every list index is offset by it.
	 */
	private int moveDown = 0;

	public DoctorListAdapter(Activity context, List<Patient> list, int moveDown,
			Handler handler, String key, int pick)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		mImageDownLoader = new ImageDownLoader(context);
		this.list = list;

		this.moveDown = moveDown;
		this.handler = handler;
		this.pick = pick;
	}

	public int getCount()
	{
		if (list != null)
		{
			return list.size() + moveDown;
		}
		else
		{
			// With a null list one row is still counted beyond the headers, so moveDown 1 gives 2
			// rows.
			return 1 + moveDown;
		}

	}

	/**
	 * Indexed by a patient's pinyin order number: 0 is the top arrow, 1 to 26 are A to Z and 27 is
	 * "#", so order numbers must lie in 0..27.
	 */
	private String[] keys =
			new String[] { "↑", "A", "B", "C", "D", "E", "F", "G", "H",
					"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
					"#" };

	private HashMap<Integer, String> catalogMap = null;// 通过position找到列表字母
	private HashMap<Integer, Integer> selectorMap = null;// 通过字母找到position

	/**
	 * Must run after the list is set and before rows are drawn, since getView reads catalogMap. It
	 * throws on a null list, and both maps stay empty for lists of zero or one patient.
	 */
	public void initCatalogMap()
	{
		selectorMap = new HashMap<Integer, Integer>();
		catalogMap = new HashMap<Integer, String>();
		int size = list.size();
		if(size > 1)
		{
			for(int i = 0; i < size; i++)
			{
				Patient patient =list.get(i);
				if(patient == null)
				{
					continue;
				}
				// Only the first patient with each order number is recorded, so in a list sorted
				// by order number each entry marks a section start. For order numbers 1, 1, 2 this
				// gives selectorMap {1:0, 2:2} and catalogMap {0:"A", 2:"B"}.
				if(!selectorMap.containsKey(patient.getPingyinOrderNo()))
				{
					selectorMap.put(list.get(i).getPingyinOrderNo(), i);
					catalogMap.put(i, keys[patient.getPingyinOrderNo()]);
					Log.e("selectMap加入",
							list.get(i).getPingyinOrderNo() + "/" + i);
				}
			}
		}

	}

	public Object getItem(int position)
	{
		// Header rows have no patient and yield null.
		if (position < moveDown)
		{
			return null;
		}
		return list.get(position - moveDown);
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * 添加成员到列表末尾
	 */
	public void addItem(Patient m)
	{
		list.add(m);
	}
	// ==============================ViewHolder==================================================================
	class DoctorListHolder
	{

		ImageView doctorIcon = null;
		TextView doctorName = null;
		TextView departmentName = null;
		TextView doctorDetail = null;
		ProgressBar progress = null;
		ImageView divider= null;
		TextView tvCatalog = null;//分类
		TextView inviteTV = null;//用于是否邀请随访字段
		LinearLayout tagsLL=null;
	}

	@SuppressWarnings("unused")
	class DoctorListGroupHolder
	{

		TextView departmentName = null;
	}

	/**
	 * Row 0 is reported as its own type, although both types inflate the same layout.
	 */
	public int getItemViewType(int position)
	{
		// 屏幕指向0时，指向组，否则指向孩子
		if (position == 0)
		{
			return 0;
		}
		else
		{
			return 1;
		}

	}

	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.adaptor_doctorlist, null);
		}

		// A recycled row carries its holder in the tag; only a new row runs the lookups below.
		viewHolder = (DoctorListHolder) convertView.getTag();
		if (viewHolder == null)
		{
			viewHolder = new DoctorListHolder();
			viewHolder.doctorIcon = (ImageView) convertView
					.findViewById(R.id.chat_list_iv_icon);
			viewHolder.doctorName = (TextView) convertView
					.findViewById(R.id.opencity_tv_cityname);
			viewHolder.doctorDetail = (TextView) convertView
					.findViewById(R.id.patientlist_tv_patient_info);

			viewHolder.tvCatalog = convertView.findViewById(R.id.contactitem_catalog);
			viewHolder.divider= (ImageView) convertView
					.findViewById(R.id.divider_iv);
			viewHolder.inviteTV= (TextView) convertView
					.findViewById(R.id.invite_tv);
			viewHolder.tagsLL = convertView.findViewById(R.id.ll_tags);
			convertView.setTag(viewHolder);
		}

		// Header styling is keyed on position 0 alone. Every other row is reset to the default
		// icon before any avatar load.
		if(pick != 0)
		{
			if(position == 0)
			{
				viewHolder.doctorIcon.setImageResource(R.drawable.icon_shoudongtianjia);
				viewHolder.doctorName.setText("手动添加患者");
				viewHolder.tvCatalog.setVisibility(View.GONE);
				viewHolder.doctorDetail.setText("");
				viewHolder.divider.setVisibility(View.VISIBLE);
				viewHolder.inviteTV.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.doctorIcon.setImageResource(R.drawable.icon_man);
			}
		}
		else
		{

			if (position == 0)
			{
				viewHolder.doctorIcon.setImageResource(R.drawable.icon_huanzhefenzu);
				viewHolder.doctorName.setText("患者分组");
				viewHolder.tvCatalog.setVisibility(View.GONE);
				viewHolder.doctorDetail.setText("");
				viewHolder.divider.setVisibility(View.VISIBLE);
				viewHolder.inviteTV.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.doctorIcon.setImageResource(R.drawable.icon_man);
			}
		}

		// Rows before moveDown get nothing more. Patient rows index the list at position minus
		// moveDown, so position 3 with moveDown 1 binds list index 2.
		if (position >= moveDown)
		{
			int relativePos = position - moveDown;
			try
			{
				Patient patient = list.get(relativePos);
				// 分割线是否显示
				if (relativePos == list.size()
						|| catalogMap.containsKey(relativePos)
						|| (list.size() == 1))
				{
					// The divider shows on the first row of each section and on a single-patient
					// list, and is hidden elsewhere.
					viewHolder.divider.setVisibility(View.VISIBLE);
				}
				else
				{
					viewHolder.divider.setVisibility(View.GONE);
				}

                 //字母序列
				if (catalogMap.containsKey(relativePos))
				{
					viewHolder.tvCatalog.setVisibility(View.VISIBLE);
					// The heading letter comes from catalogMap for the first row of a section.
					viewHolder.tvCatalog.setText(catalogMap.get(relativePos));
				}
				else
				{
					viewHolder.tvCatalog.setVisibility(View.GONE);
				}

				if (patient != null)
				{
					// 名字
					if (patient.getFullName() != null)
					{
						String fullname ="";
						if ( !TextUtils.isEmpty(patient.getMemo()))
						{
							// A non-empty memo is appended in parentheses, giving "Name(Memo)"; a
							// null full name leaves the previous text.
							fullname = patient.getFullName()+"(" +
									patient.getMemo() + ")";
						}else{
							fullname = patient.getFullName();
						}
						viewHolder.doctorName.setText(fullname);
					}
					//非游客
					if(patient.getGuest()==0){
						// 年龄性别
						int age = UtilDate.getAge(UtilDate.stringToDate(patient.getBirthday(), UtilDate.DATE_EN));
						String sex=patient.getSex();

						String detail ="";
						// The age is shown only when above zero, as sex, a bar and the age with a
						// year suffix; otherwise only the sex is shown.
						if(age>0){
							detail = sex + " | " + age+"岁";
						}else{
							detail = sex;
						}
						viewHolder.doctorDetail.setText(detail);
						viewHolder.doctorDetail.setVisibility(View.VISIBLE);
						viewHolder.inviteTV.setVisibility(View.GONE);
					}else{
						//游客
						viewHolder.doctorDetail.setVisibility(View.GONE);
						// inviteTV is hidden for guests and non-guests alike.
						viewHolder.inviteTV.setVisibility(View.GONE);
					}
                    // 头像
					String pic = patient.getPic();
					// With no picture, a default path is chosen by sex, and an empty sex counts as
					// male. The account number is appended as a query string, so the URL differs
					// per patient. A sex other than the two known values leaves the path empty, so
					// it becomes "?" plus the account number.
					if (TextUtils.isEmpty(pic))
					{
						String sex = patient.getSex();
						if (TextUtils.isEmpty(sex))
						{
							sex = "男";
						}

						if (sex.equals("男"))
						{
							pic = "/media/account/icon_man.png";
						}
						else if (sex.equals("女"))
						{
							pic = "/media/account/icon_women.png";
						}

						pic+="?"+patient.getAccountNo();
					}
					if (pic != null && !pic.equals(""))
					{
						String url = MyApplication.getInstance().parseAnanUrl(pic);
						// Unlike the icon set earlier in this method, the placeholder during this
						// load is icon_doctor.
						Glide.with(context)
								.load(url)
								.thumbnail(0.25f)
								.circleCrop()
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.placeholder(R.drawable.icon_doctor)
								.into(viewHolder.doctorIcon);
					}

					// Tags are drawn only when the layout has a tags container.
					if(viewHolder.tagsLL!=null){
						showPatientTag(patient);
					}


				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}

		return convertView;
	}


	/**
	 * Reads the shared viewHolder field, so it must be called from getView right after that row's
	 * holder is bound. Old tag views are removed first so a recycled row does not keep them.
	 */
	private void showPatientTag(Patient patient){

		viewHolder.tagsLL.removeAllViews();
		ArrayList<String> allTags =  DBUtil.getPatientTagList(patient.getTags());
		if(allTags.size()>0){
			viewHolder.tagsLL.setVisibility(View.VISIBLE);
		}else{
			viewHolder.tagsLL.setVisibility(View.GONE);
		}
		// Tags are added while their total character count stays within 12, and the first tag that
		// pushes it over ends the loop. For lengths 4, 5, 4 the first two are shown (total 9), and
		// the third would make 13.
		int maxLength = 12;
		int sumLength = 0;
		LinearLayout layout = null;
		if(allTags!=null && allTags.size()>0){

			for(String title:allTags){

				int len = title.length();
				sumLength = sumLength + len;
				if(sumLength>maxLength){
					break;
				}

				// All shown tags go into a single row, created when the first tag fits.
				if(layout==null){
					layout = ScreenUtil.createLinearLayout(context);
					viewHolder.tagsLL.addView(layout);
				}

				TextView tv = ScreenUtil.createTextView(context,title);
				layout.addView(tv);
			}
			// This final visibility setting overrides the one made before the loop.
			viewHolder.tagsLL.setVisibility(View.VISIBLE);
		}else{
			viewHolder.tagsLL.setVisibility(View.GONE);
		}
	}

	/**
	 * 根据字母快捷显示寻找位置
	 */
	@Override
	public int getPositionForSection(int section)
	{
		// Section 0 is the top arrow and always maps to row 0.
		if (section == 0)
		{
			return 0;
		}
		// Other sections map to the first patient with that order number, shifted by moveDown; a
		// section with no patients returns -1.
		if (this.selectorMap.containsKey(section))
		{
			return selectorMap.get(section) + moveDown;
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		// No reverse lookup or section array is provided.
		return 0;
	}

	@Override
	public Object[] getSections()
	{
		return null;
	}

	@Override
	public void onClick(View v)
	{
		// Only views whose tag is a Patient send a message, which has what 55 and carries the
		// patient in its Bundle under "patient".
		Patient patient = (Patient) v.getTag();
		if (patient != null)
		{
			Message message = handler.obtainMessage(55);
			message.getData().putSerializable("patient", patient);
			message.sendToTarget();
		}
	}

	public List<Patient> getList()
	{
		return list;
	}

	public void setList(List<Patient> list)
	{
		this.list = list;
	}

	/**
	 * 显示进度和百分比
	 */
	class MyCallBack implements AsyncProgressLoader.Callback
	{

		@Override
		public void loaded(Integer key, Integer now, ProgressBar progress,
				TextView text)
		{
			if (progress != null && text != null)
			{
				// Progress is counted out of 150: the bar gets the raw value and the text an
				// integer percentage, so 75 gives 50% and 150 gives 100%.
				int k = 150;
				progress.setProgress(now);
				text.setText(now * 100 / k + "%");
			}
		}
	}

}
