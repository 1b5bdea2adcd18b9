/*
 * Shows saved prescription drafts, building each row from the draft's prescription JSON: a name
 * line, a diagnosis, the drugs joined into one line, the draft date and the draft's name. The
 * forCall flag given at construction sets the right-hand label. It is either a call button that
 * sends the row position to the caller's handler, or a read-only status badge. All rows share one
 * view type and a holder kept in the view tag.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.PreDraftVO;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.MyRoundImageView2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreDraftAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	protected List<PreDraftVO> list;
	private DoctorListHolder viewHolder;
	private Context context;
	private ImageDownLoader mImageDownLoader;
	private Handler handler;
	/**
	 * True turns every row's label into the call button; false shows each draft's status instead.
	 */
	private boolean forCall;

	public PreDraftAdapter(Context context, List<PreDraftVO> list,
			boolean forCall, Handler handler) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		mImageDownLoader = new ImageDownLoader(context);
		this.list = list;
		this.handler = handler;
		this.forCall = forCall;
	}

	@Override
	public int getCount() {
		if (list != null) {
			return list.size();
		} else {
			return 0;
		}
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
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_pre_draft, null);
		}
		viewHolder = (DoctorListHolder) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new DoctorListHolder();
			viewHolder.fullNameTV = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.otherInfoTV = (TextView) convertView
					.findViewById(R.id.tv_other_info);
			viewHolder.diagnosisTV = (TextView) convertView
					.findViewById(R.id.tv_diagnosis);

			viewHolder.contentTV = (TextView) convertView
					.findViewById(R.id.tv_content);

			viewHolder.drugTypeTV = (TextView) convertView
					.findViewById(R.id.tv_drug_type);
			viewHolder.dateTV = (TextView) convertView
					.findViewById(R.id.tv_date);

			convertView.setTag(viewHolder);
		}
		try {

			// A failure anywhere in binding is only printed, so a bad draft leaves its row partly
			// filled.
			PreDraftVO vo = list.get(position);
			if (vo != null) {
				JSONObject preJson = vo.getPrescription();
				viewHolder.dateTV.setText(vo.getDraftDate());
				String fullName = JsonUtil.getJsonStr(preJson, "fullName");
				String sex = JsonUtil.getJsonStr(preJson, "sex");
				String age = JsonUtil.getJsonStr(preJson, "age");
				String ageUnit = JsonUtil.getJsonStr(preJson, "ageUnit");
				// Sex, then age with its unit, are appended only when present; e.g. fullName "X",
				// sex "M", age "30", ageUnit "y" gives "X M 30y", and a blank unit drops the age
				// entirely.
				String nameString = fullName;
				if (UtilString.isNotBlank(sex)) {
					nameString = nameString + " " + sex;
				}
				if (UtilString.isNotBlank(age) && UtilString.isNotBlank(ageUnit)) {
					nameString = nameString + " " + age + ageUnit;
				}
				viewHolder.fullNameTV.setText(nameString);

				if (forCall) {
					
					viewHolder.otherInfoTV.setBackground(context.getResources()
							.getDrawable(
									R.drawable.button_no_border_blue_bg_corner15_v2));
										viewHolder.otherInfoTV.setTextColor(context
												.getResources().getColor(R.color.white));
					
					viewHolder.otherInfoTV.setText("调用");
					// The click captures this row's position and sends message 533 with it under
					// "pos".
					viewHolder.otherInfoTV.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							Message msg = handler.obtainMessage(533);
							msg.getData().putInt("pos", position);
							handler.sendMessage(msg);
						}});
				} else {
					String status = vo.getStatusName();
					String statusStr = vo.getStatus();
					// Only the status "audit" gets the red-text style; every other status, null
					// included, gets the lighter orange style, and the label shows the status
					// name.
					if (statusStr != null && statusStr.equals("audit")) {
						viewHolder.otherInfoTV.setBackground(context.getResources()
								.getDrawable(
										R.drawable.button_orange_border_white_bg_corner15));
						viewHolder.otherInfoTV.setTextColor(context
								.getResources().getColor(R.color.news_lucky_red));
					} else {
						viewHolder.otherInfoTV.setBackground(context.getResources()
								.getDrawable(
										R.drawable.button_orange_light_border_white_bg_corner15));
						viewHolder.otherInfoTV.setTextColor(context
								.getResources().getColor(R.color.chat_status_orange_color));
					}
					viewHolder.otherInfoTV.setText(status);
				}

				// A missing "diagnosis" reads as an empty string, so the diagnosis, content and
				// drug type fields are still filled for this row.
				String diagnosis = preJson.optString("diagnosis");

				String diagTxt = "诊断：" + diagnosis;
				SpannableString diagStyle = new SpannableString(diagTxt);
				// The search finds the diagnosis after the fixed prefix, so only the diagnosis is
				// colored; an empty diagnosis gives index 0 and a zero-length span.
				int index = diagTxt.indexOf(diagnosis);
				if (index >= 0) {
					diagStyle.setSpan(
							new ForegroundColorSpan(Color
									.parseColor("#3789E8")), index, index
									+ diagnosis.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				viewHolder.diagnosisTV.setText(diagStyle);

				// Each dataJson item with a "name" adds its name, quantity and unit run together,
				// with the list separator between items; e.g. two drugs give "A2box、B1box".
				StringBuffer sb = new StringBuffer();
				try {
					JSONObject preTmp = vo.getPrescription();
					if (preTmp.has("dataJson")) {
						String str = JsonUtil.getJsonStr(preTmp, "drugType");
						JSONArray dataJsonArr = preTmp.getJSONArray("dataJson");
						if (dataJsonArr != null && dataJsonArr.length() > 0) {
							for (int i = 0; i < dataJsonArr.length(); i++) {
								JSONObject js = dataJsonArr.getJSONObject(i);
								if (js.has("name")) {
									String num = JsonUtil.getJsonStr(js, "name")
											+ JsonUtil.getJsonStr(js, "qty")
											+ JsonUtil.getJsonStr(js, "unit");
									sb.append(num);
									if (i < dataJsonArr.length() - 1) {
										sb.append("、");
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// A malformed dataJson is only printed, so the content line still shows the
					// drugs joined before the failure.
					e.printStackTrace();
				}
				viewHolder.contentTV.setText("处方：" + sb.toString());
				viewHolder.drugTypeTV.setText(vo.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class DoctorListHolder {
		MyRoundImageView2 picIV;
		TextView fullNameTV = null;
		TextView otherInfoTV = null;
		TextView diagnosisTV = null;
		View divider = null;
		TextView dateTV = null;
		TextView contentTV = null;
		TextView drugTypeTV = null;
	}

	public List<PreDraftVO> getList() {
		return list;
	}

	/**
	 * Replaces the list reference without notifying, so the caller must call notifyDataSetChanged.
	 */
	public void setList(List<PreDraftVO> list) {
		this.list = list;
	}

}
