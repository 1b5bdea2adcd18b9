/*
 * Presents options as a single row in a GridView at the bottom of the screen and returns the
 * tapped option to the caller. onCreate reads the options from the launching Intent, sets one
 * column per option and attaches MyArrayAdater. A tap writes the option's name, value and display
 * names into the launching Intent and finishes with RESULT_OK, and the cancel button returns an
 * empty content. Rows whose value is registerPatient show a name and a round avatar loaded by
 * showAvatar through Glide instead of a fixed icon.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.R;
import com.cyvonor.model.OptionVO;
import com.cyvonor.view.MyRoundImageView2;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tencent.mid.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import net.tsz.afinal.annotation.view.ViewInject;

//底部选择菜单Activity-V3
public class BottomSelectDialogV3Activity extends BaseActivity implements View.OnClickListener {

	private Context context;

	@ViewInject(id = R.id.gridview_center)
	private GridView centerGridView;
	private MyArrayAdater mAdapter;// 适配器

	private ArrayList<OptionVO> list;
	@ViewInject(id = R.id.bottom_ll)
	private LinearLayout bottomLL;
	@ViewInject(click = "click", id = R.id.bottom_btn)
	private Button bottomBtn;
	@ViewInject(click = "click", id = R.id.cancel_btn)
	private Button cancelBtn;

	@ViewInject(id = R.id.tv_title)
	private TextView titleTV;

	private Intent intent;
	private TextView itemTV;
	private ImageView iconIV;

	private LayoutInflater inflater;

	private OptionVO latestVO = null;

	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		// Assigned before super.onCreate, so anything in BaseActivity.onCreate that reads it
		// already sees false.
		initTopStatusBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_select_dialog_v3);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		inflater = LayoutInflater.from(this);
		// Reused as the result Intent, so both a choice and a cancel return the caller's original
		// extras together with the new ones.
		intent = getIntent();
		if (intent != null) {
			// A "list" extra takes priority over "options"; each string becomes an OptionVO named
			// after it with an empty second argument.
			ArrayList<String> strList = intent.getStringArrayListExtra("list");
			if (strList != null) {
				list = new ArrayList<OptionVO>();
				for (String item : strList) {
					OptionVO option = new OptionVO(item, "");
					list.add(option);
				}
			} else {
				// 从序列化参数中获得选项列表
				list = (ArrayList<OptionVO>) intent.getSerializableExtra("options");
			}

			String title = intent.getStringExtra("title");
			if (!Util.isEmpty(title)) {

				titleTV.setText(title);
			}

			if (list != null) {
				mAdapter = new MyArrayAdater();
				// One column per option keeps every option on one row, e.g. three options give
				// three columns.
				centerGridView.setNumColumns(list.size());
				centerGridView.setAdapter(mAdapter);

				centerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						OptionVO vo = list.get(position);
						if (vo != null) {

							intent.putExtra("content", vo.getName());
							intent.putExtra("voValue", vo.getVal() != null ? vo.getVal() : "");
							intent.putExtra("displayName", vo.getDisplayName() != null ? vo.getDisplayName() : "");
							intent.putExtra("displayName2", vo.getDisplayName2() != null ? vo.getDisplayName2() : "");
							setResult(RESULT_OK, intent);
							finish();
						}

					}

				});
			}
		}
		// setOnClickListener replaces any earlier click listener on the button, so cancel taps
		// land in onClick.
		cancelBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel_btn) {
			// Puts an empty content into the launching Intent; callers distinguish this from a
			// choice by the content, since the result code is RESULT_OK in both cases.
			intent.putExtra("content", "");// 使传来的data带content参数，内容为空
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	public void finish() {
		super.finish();
		// After super.finish, the close animation is applied for enter and exit unless the
		// manufacturer, lowercased with Locale.ENGLISH, contains the checked name; a null
		// manufacturer still gets it.
		String phoneBrand = Build.MANUFACTURER; //获取厂商信息
		//vivo终端不执行这个函数
		if (phoneBrand == null || !phoneBrand.toLowerCase(Locale.ENGLISH).contains("vivo"))
			overridePendingTransition(R.anim.activity_close_from_top, R.anim.activity_close_from_top);
	}

	private class MyArrayAdater extends BaseAdapter {

		@Override
		public int getCount() {
			if (list != null)
				return list.size();
			else
				return 0;

		}

		@Override
		public OptionVO getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

			// 获得该列的元素
			OptionVO vo = list.get(position);
			// 提取图片名称
			String pic = vo.getPic();

			String itemName = vo.getName();

			String avatarUrl = "";
			//如果是注册就诊的界面，则从displayName和displayName2显示姓名和avatar地址
			String val = vo.getVal();
			// For registerPatient rows the label comes from displayName and the avatar address
			// from displayName2, and pic is forced to the value so the icon branch below calls
			// showAvatar.
			if (val != null && val.equals("registerPatient")) {
				itemName = vo.getDisplayName();
				pic = val;
				avatarUrl = vo.getDisplayName2();
			}

			// Every row uses the same image layout and is inflated anew, so convertView is never
			// reused.
			view = inflater.inflate(R.layout.adapter_bottom_dialog_with_img_v3, null);
			// The cast assumes iv_option_icon in this layout is a MyRoundImageView2; the result is
			// stored in the shared iconIV field.
			iconIV = (MyRoundImageView2) view.findViewById(R.id.iv_option_icon);

			itemTV = view.findViewById(R.id.outpatient_name);

			itemTV.setText(itemName);

			boolean isNeedHideImg = false;
			// Known keys set fixed drawables, registerPatient loads the avatar, and any other
			// non-empty key hides the icon with GONE.
			if (iconIV != null && !Util.isEmpty(pic)) {
				if (pic.equals("weixin")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_wechat3x));
				} else if (pic.equals("app")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_app3x));
				} else if (pic.equals("payByDoctor")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.doctor_pay_v2));
				} else if (pic.equals("contact")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_contact3x));
				} else if (pic.equals("registerPatient")) {
					showAvatar(iconIV, avatarUrl);
				} else {
					isNeedHideImg = true;
				}

				if (isNeedHideImg) {
					iconIV.setVisibility(View.GONE);
				}
			}

			// Only the first cell gets the btn_shape_white_top background; the rest are plain
			// white.
			if (position == 0) {
				view.setBackgroundResource(R.drawable.btn_shape_white_top);
			} else {
				view.setBackgroundResource(R.color.white);
			}

			return view;
		}

	}

	/**
	 * A null or empty url does nothing, so the layout's own image stays. Otherwise the value
	 * returned by parseAnanUrl is loaded by Glide, which first shows a quarter-size thumbnail,
	 * crops to a circle, caches with DiskCacheStrategy.ALL and shows icon_man while loading.
	 */
	private void showAvatar(ImageView img, String url) {
		String avatarPath = url;
		if (null != avatarPath && !avatarPath.equals("")) {

			String avatarPathFull = MyApplication.getInstance().parseAnanUrl(avatarPath);

			Glide.with(context).load(avatarPathFull).thumbnail(0.25f).circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.icon_man).into(img);

		}

	}
}
