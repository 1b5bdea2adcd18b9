/*
 * Shows options in a ListView as a bottom selection sheet and returns the chosen one to the
 * caller. onCreate reads the options from the launching Intent and attaches MyArrayAdater. A row
 * tap writes the option's name, value and display names into the launching Intent, sets RESULT_OK
 * and finishes. The cancel button and a touch above bottomLL return an empty content, also with
 * RESULT_OK, and finish plays a close animation.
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
import com.tencent.mid.util.Util;

import java.util.ArrayList;
import java.util.Locale;

import net.tsz.afinal.annotation.view.ViewInject;

//底部选择菜单Activity-V2
public class BottomSelectDialogV2Activity extends BaseActivity implements View.OnClickListener {

	private Context context;

	@ViewInject(id = R.id.listview)
	private ListView mListView;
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
		setContentView(R.layout.activity_bottom_select_dialog_v2);
		// A full-screen window puts the area above the sheet inside this activity, so touches
		// there reach onTouchEvent.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		inflater = LayoutInflater.from(this);
		// Kept as the result Intent too, so a choice or a cancel sends the caller's own extras
		// back alongside the new ones.
		intent = getIntent();
		if (intent != null) {
			// A "list" extra takes priority; each string becomes an OptionVO with that name and an
			// empty second argument. Only without it is the serialized "options" list read.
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

							intent.putExtra("content", vo.getName());
							// Null fields become empty strings, so voValue, displayName and
							// displayName2 are never null for the caller.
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
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// A touch that no child consumed and whose y is above bottomLL's top closes the sheet. A
		// new Intent replaces the field here, so this result holds only the empty content.
		if (y < bottomLL.getY()) {
			intent = new Intent();
			intent.putExtra("content", "");// 使传来的data带content参数，内容为空
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel_btn) {
			intent.putExtra("content", "");// 使传来的data带content参数，内容为空
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	public void finish() {
		super.finish();
		// After super.finish, the close animation is applied for enter and exit unless the
		// manufacturer, lowercased with Locale.ENGLISH, contains the checked name. A null
		// manufacturer still gets the animation.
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
			// A fresh row is inflated on every call instead of reusing convertView; an empty pic
			// selects the plain V2 layout, anything else the image layout.
			View view = null;

			// 获得该列的元素
			OptionVO vo = list.get(position);
			// 提取图片名称
			String pic = vo.getPic();

			if (Util.isEmpty(pic)) {
				view = inflater.inflate(R.layout.adapter_bottom_dialog_v2, null);
			} else {
				view = inflater.inflate(R.layout.adapter_bottom_dialog_with_img, null);
				// iconIV is a shared field pointing at the last inflated icon; the check below
				// also requires a non-empty pic, so it always refers to this row's icon when used.
				iconIV = view.findViewById(R.id.iv_option_icon);
			}

			itemTV = view.findViewById(R.id.outpatient_name);

			itemTV.setText(vo.getName());

			boolean isNeedHideImg = false;
			if (iconIV != null && !Util.isEmpty(pic)) {
				// Three pic keys map to fixed drawables; any other non-empty key hides the icon
				// with GONE, leaving a text-only row.
				if (pic.equals("weixin")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_wechat3x));
				} else if (pic.equals("app")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.icon_app3x));
				} else if (pic.equals("payByDoctor")) {
					iconIV.setBackground(context.getResources().getDrawable(R.drawable.doctor_pay));
				} else {
					isNeedHideImg = true;
				}

				if (isNeedHideImg) {
					iconIV.setVisibility(View.GONE);
				}
			}
			
			// The first row gets the btn_shape_white_top background, every other row plain white.
			if (position == 0) {
				view.setBackgroundResource(R.drawable.btn_shape_white_top);
			} else {
				view.setBackgroundResource(R.color.white);
			}

			return view;
		}

	}
}
