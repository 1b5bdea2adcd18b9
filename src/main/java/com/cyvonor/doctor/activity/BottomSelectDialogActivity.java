/*
 * Shows a list of options as a bottom selection sheet and hands the chosen option back to the
 * caller through setResult. onCreate builds the options from the launching Intent, either from a
 * plain string list or from serialized OptionVO objects, and attaches MyArrayAdater to the
 * ListView. A row tap, the cancel button or a touch above bottomLL each writes a content extra
 * into a result Intent, sets RESULT_OK and calls finish, which plays a close animation. Every path
 * shown here returns RESULT_OK, so cancel and outside touches are told apart from a choice by
 * their empty content, not by the result code.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.doctor.R;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.tencent.mid.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import net.tsz.afinal.annotation.view.ViewInject;

//底部选择菜单Activity
public class BottomSelectDialogActivity extends BaseActivity implements View.OnClickListener {

	private Context context;

	@ViewInject(id = R.id.listview)
	private ListView mListView;
	private MyArrayAdater mAdapter;// 适配器
	private ArrayList<OptionVO> list;
	@ViewInject(id = R.id.bottom_ll)
	private LinearLayout bottomLL;
	@ViewInject(id = R.id.ll_bottom_nav)
	private LinearLayout bottomNavLL;
	@ViewInject(click = "click", id = R.id.bottom_btn)
	private Button bottomBtn;
	@ViewInject(click = "click", id = R.id.cancel_btn)
	private Button cancelBtn;

	@ViewInject(id = R.id.tv_title)
	private TextView titleTV;

	private Intent intent;
	private TextView itemTV;
	private TextView memoTV;
	private ImageView iconIV;

	private LayoutInflater inflater;

	private OptionVO latestVO = null;

	private String drugId;

	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		// Assigned before super.onCreate, so anything in BaseActivity.onCreate that reads it
		// already sees false.
		initTopStatusBar = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_select_dialog);
		// Stretching the window to fill the screen makes the area above the sheet part of this
		// activity, so touches there reach onTouchEvent.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		inflater = LayoutInflater.from(this);
		// The launching Intent is kept and later reused as the result Intent, so the caller gets
		// its own extras back along with content, voValue and the display names.
		intent = getIntent();
		if (intent != null) {
			drugId = intent.getStringExtra("drugId");

			// A "list" extra wins over "options": each string becomes an OptionVO with that name
			// and an empty second argument, e.g. ["A","B"] gives two options named A and B.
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

				mListView.setAdapter(mAdapter);

				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						OptionVO vo = list.get(position);
						if (vo != null) {

							// The drugId read in onCreate is written into the result only when it
							// is not blank.
							if (UtilString.isNotBlank(drugId)) {
								intent.putExtra("drugId", drugId);
							}
							intent.putExtra("content", vo.getName());
							// Null fields become empty strings, so none of these three extras is
							// ever null for the caller.
							intent.putExtra("voValue", vo.getVal() != null ? vo.getVal() : "");
							intent.putExtra("displayName", vo.getDisplayName() != null ? vo.getDisplayName() : "");
							intent.putExtra("displayName2", vo.getDisplayName2() != null ? vo.getDisplayName2() : "");
							setResult(RESULT_OK, intent);
							finish();
						}

					}

				});
			}

			// Turns true at the first option whose name contains 清空 or 删除; options with a null
			// name are skipped.
			boolean cancelFlag = false;
			if (list != null) {
				for (OptionVO option : list) {
					if (option.getName() != null && (option.getName().indexOf("清空") >= 0 || option.getName().indexOf("删除") >= 0)) {
						cancelFlag = true;
						break;
					}
				}
			}

			if (cancelFlag) {

				// When such an option exists, the cancel button is set to news_title_color, while
				// getView paints those option rows news_lucky_red.
				cancelBtn.setTextColor(context.getResources().getColor(R.color.news_title_color));
			}

		}
		// setOnClickListener replaces any earlier click listener on the button, so cancel taps are
		// handled by onClick below.
		cancelBtn.setOnClickListener(this);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// Only touches no child view consumed reach this method; one whose y lies above bottomLL's
		// top closes the sheet. A fresh Intent replaces the field, so this result carries only the
		// empty content, unlike cancel, which reuses the launching Intent.
		if (y < bottomLL.getY()) {
			intent = new Intent();
			intent.putExtra("content", "");// 使传来的data带content参数，内容为空
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onTouchEvent(event);
	}

	public void finish() {
		super.finish();
		// super.finish runs first, then the same close animation is used for enter and exit. It is
		// skipped when the manufacturer, lowercased with Locale.ENGLISH so the result does not
		// depend on the device locale, contains the checked name; a null manufacturer still gets
		// the animation.
		String phoneBrand = Build.MANUFACTURER; // 获取厂商信息
		// vivo终端不执行这个函数
		if (phoneBrand == null || !phoneBrand.toLowerCase(Locale.ENGLISH).contains("vivo"))
			overridePendingTransition(R.anim.activity_close_from_top, R.anim.activity_close_from_top);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel_btn) {
			intent.putExtra("content", "");// 使传来的data带content参数，内容为空
			setResult(RESULT_OK, intent);
			finish();
		}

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
			// convertView is not reused: each call inflates a new row, taking the plain layout
			// when pic is empty and the image layout otherwise.
			View view = null;

			// 获得该列的元素
			OptionVO vo = list.get(position);
			// 提取图片名称
			String pic = vo.getPic();

			if (Util.isEmpty(pic)) {
				view = inflater.inflate(R.layout.adapter_bottom_dialog, null);
			} else {
				view = inflater.inflate(R.layout.adapter_bottom_dialog_with_img, null);
				// iconIV is a shared field holding the icon of the last image row inflated. Below
				// it is only used together with a non-empty pic, which means it was set in this
				// same call.
				iconIV = view.findViewById(R.id.iv_option_icon);
			}

			itemTV = view.findViewById(R.id.outpatient_name);
			// findViewById returns null when the inflated layout has no tv_memo, which the memoTV
			// check below relies on.
			memoTV = view.findViewById(R.id.tv_memo);

			itemTV.setText(vo.getName());

			// Order matters: this sets red or the title color from the name, then an important
			// value of "Y" can still force red, so a row is red if either rule matches.
			if (vo.getName().indexOf("清空") >= 0 || vo.getName().indexOf("删除") >= 0) {

				itemTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
			} else {
				itemTV.setTextColor(context.getResources().getColor(R.color.news_title_color));

			}

			// 指定某一项为特别显示（字体颜色为红）
			if (vo.getImportant() != null && vo.getImportant().equals("Y")) {
				itemTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
			}

			// 指定某一项显示备注
			if (memoTV != null && vo.getDisplayName() != null && vo.getDisplayName().equals("showDisplayName")) {
				// A displayName equal to "showDisplayName" works only as a switch; the memo text
				// shown comes from displayName2.
				memoTV.setText(vo.getDisplayName2());
				memoTV.setVisibility(View.VISIBLE);
			}

			boolean isNeedHideImg = false;
			if (iconIV != null && !Util.isEmpty(pic)) {
				// Known pic keys map to fixed drawables set as the background; any other non-empty
				// key hides the icon with GONE, e.g. pic "xyz" leaves a text-only row.
				if (pic.equals("weixin")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_wechat3x));
				} else if (pic.equals("app")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_app3x));
				} else if (pic.equals("payByDoctor")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.doctor_pay));
				} else if (pic.equals("vedio")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_vedio_3x));
				} else if (pic.equals("voice")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.ico_chat_phone_3x));
				} else if (pic.equals("contact")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_tongxunlu));
				} else {
					isNeedHideImg = true;
				}

				if (isNeedHideImg) {
					iconIV.setVisibility(View.GONE);
				}
			}

			// Only the first row gets the btn_shape_white_top background; all later rows are plain
			// white.
			if (position == 0) {
				view.setBackgroundResource(R.drawable.btn_shape_white_top);
			} else {
				view.setBackgroundResource(R.color.white);
			}

			return view;
		}

	}
}
