/*
 * Lists patients as selectable rows showing name, sex, marital status, age and an avatar, working
 * on its own copy of the given list. Avatars come from three places in order: an in-memory cache
 * keyed by account number, a PNG file under the app's account icon folder, and finally a
 * background download. A download stores the bitmap in the cache, signals the caller's handler so
 * the list can be redrawn, then writes the file for later use. The section indexer methods return
 * fixed values, so fast scrolling gets no sections.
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

public class ChatGroupMemberListAdapter extends BaseAdapter implements
		SectionIndexer {

	private LayoutInflater inflater;

	/**
	 * Copied at construction, so later changes to the caller's list do not reach this adapter; a
	 * null list gives an empty one.
	 */
	private List<Patient> tempList = null;
	private InputMethodManager imm;
	/**
	 * Decoded once and shown for patients with no picture and while a download is pending.
	 */
	private Bitmap defaultIcon;

	private PatientHolder viewHolder;
	private Map<Integer, String> catalogMap;
	private Map<Integer, Integer> selectorMap;
	/**
	 * Stored as passed and handed back by getMap.
	 */
	public HashMap<String, Integer> flagMap;
	private Handler handler;

	private boolean softInputShow;



	public ChatGroupMemberListAdapter(Context context, List<Patient> list,
			Handler handler, HashMap<String, Integer> flagMap) {
		this.tempList = new ArrayList<Patient>();

		if(list!=null){
			tempList.addAll(list);
		}
		this.flagMap = flagMap;
		this.handler = handler;
		this.inflater = LayoutInflater.from(context);
		this.defaultIcon = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.icon_man);
		this.imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.softInputShow = false;

	}




	@Override
	public int getCount() {
		return tempList.size();
	}

	@Override
	public Object getItem(int position) {
		return tempList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private final static int USER_TYPE = 1;

	@Override
	public int getItemViewType(int position) {

		return USER_TYPE;
	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int tempPosition = position;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_chat_group_member_list,
					null);
		}
		viewHolder = (PatientHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new PatientHolder();

			viewHolder.doctorIcon = (ImageView) convertView
					.findViewById(R.id.chat_list_iv_icon);
			viewHolder.doctorName = (TextView) convertView
					.findViewById(R.id.opencity_tv_cityname);

			viewHolder.otherInfoTV = (TextView) convertView
					.findViewById(R.id.tv_other_info);
			viewHolder.tvCatalog = (TextView) convertView
					.findViewById(R.id.contactitem_catalog);
			viewHolder.divider = (ImageView) convertView
					.findViewById(R.id.divider_iv);
			viewHolder.checkBox = convertView.findViewById(R.id.check_icon_iv);

			convertView.setTag(viewHolder);
		}
		try {
			Patient p = tempList.get(tempPosition);
			if (p != null) {
				String otherInfo = "";
				String marriage = "";
				String fullname = "";
				String sex = "";
				String birth = "";
				int age = 0;
				// Sex, marital status and age are shown only when the sex is set; an age of zero
				// or less is left off, while an age of 34 appends a space, 34 and the age suffix.
				if (UtilString.isNotBlank(p.getSex())) {
					birth = p.getBirthday();
					age = UtilDate.getAge(UtilDate.stringToDate(birth, UtilDate.DATE_EN));
					sex = p.getSex();
					marriage = p.getMarriage();

					otherInfo = sex + " " + marriage;
					if (age > 0) {
						otherInfo += " " + age + "岁";
					}

				}

				fullname = p.getFullName();


				viewHolder.doctorName.setText(fullname);
				viewHolder.otherInfoTV.setText(otherInfo);
				// Any non-null selection flag, whatever its value, shows the checked icon.
				if(p.getDelSelected()!=null){
					viewHolder.checkBox.setImageResource(R.drawable.icon_gou3x);
				}else {
					viewHolder.checkBox.setImageResource(R.drawable.unselected);
				}

				if (p.getPic() != null && !p.getPic().equals("")) {

					String localFolder = MyApplication.getInstance()
							.getFileFolder("/.anan")
							+ "/account/icon/";
					File folder = new File(localFolder);

					if (!folder.exists()) { // 目标目录是否存在，若不存在则创建
						folder.mkdirs();
					}

					// 后缀名
					String picName = p.getPic().trim();
					// The extension comes from the last dot, so pic a/b.png for account 100 gives
					// a local file named 100.png; a name with no dot throws here, and the outer
					// catch leaves the avatar as it was.
					String subName = picName.substring(picName.lastIndexOf("."));
					// 本地保存路径
					String iconName = localFolder +File.separator
							+p.getAccountNo()
							+ subName;

					String iconUrl;
					String pic = p.getPic();
					// 远程保存路径
					if(pic.indexOf("/")<0) {
						iconUrl = "https://media.example/media/account/" + pic;
					}else {
						iconUrl = "https://media.example" + pic;
					}

					final File myFile = new File(iconName);

					if (ImageCache.getInstance().getBitmap(p.getAccountNo()) != null) {

						viewHolder.doctorIcon.setImageBitmap(ImageCache
								.getInstance().getBitmap(p.getAccountNo()));
					} else if (myFile.exists()) {

						Bitmap bitmap = BitmapUtil.getBitmap(iconName);

						ImageCache.getInstance().save(p.getAccountNo(), bitmap);

						viewHolder.doctorIcon.setImageBitmap(bitmap);
					} else {
						viewHolder.doctorIcon.setImageBitmap(defaultIcon);
						// The downloading set stops several rows that show the same URL from each
						// starting a fetch.
						if (!ImageCache.getInstance().isDownloading(iconUrl)) {
							ImageCache.getInstance().addDownloadingUrl(iconUrl);

							new Thread() {
								@Override
								public void run() {

									try {
										URL url = new URL(iconUrl);
										InputStream is = url.openStream();
										Bitmap bm = BitmapFactory.decodeStream(is);
										is.close();
										if (bm != null) {

											// Images over 300 pixels on either side are scaled to
											// 144 by 144 without keeping the aspect ratio, so 640
											// by 480 becomes 144 by 144, and the original is
											// recycled to free its memory.
											if (bm.getWidth() > 300 || bm.getHeight() > 300) {

												Bitmap bitmap = Bitmap.createScaledBitmap(
														bm, 12 * 12, 12 * 12, true);
												bm.recycle();
												bm = null;
												bm = bitmap;
											}

											ImageCache.getInstance().save(
													p.getAccountNo(), bm);
											// Message 1 goes out before the file write, so the
											// caller can refresh rows from the cache without
											// waiting for the disk.
											handler.sendEmptyMessage(1);

											// Drops this thread to minimum priority and yields
											// before the full-quality PNG write.
											setPriority(Thread.MIN_PRIORITY);
											Thread.yield();

											try {
												myFile.createNewFile();

												FileOutputStream fos = new FileOutputStream(myFile);
												bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
												fos.flush();
												fos.close();

											} catch (FileNotFoundException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}

										}

									} catch (IOException e) {

										// A failed fetch is recorded against the URL in the image
										// cache, and the default icon stays in place.
										ImageCache.getInstance()
												.recordDownloadFailure(iconUrl);
										e.printStackTrace();

									}

									super.run();
								}
							}.start();
						}

					}

				} else {

					viewHolder.doctorIcon.setImageBitmap(defaultIcon);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}



	/**
	 * Holds the row's child views, found once per inflated row and kept in its tag.
	 */
	public class PatientHolder {

		ImageView doctorIcon = null;
		TextView doctorName = null;
		TextView departmentName = null;
		TextView otherInfoTV = null;

		ProgressBar progress = null;
		ImageView divider = null;
		TextView tvCatalog = null;
		ImageView checkBox = null;
	}

	public HashMap<String, Integer> getMap() {
		return flagMap;
	}

	/**
	 * With fixed positions and null sections, fast-scroll indexing has nothing to jump to.
	 */
	@Override
	public int getPositionForSection(int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;

	}

	@Override
	public Object[] getSections() {
		return null;

	}

}
