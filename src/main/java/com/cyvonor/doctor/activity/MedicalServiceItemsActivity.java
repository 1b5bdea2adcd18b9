/*
 * Lists the service items passed in under the "drugs" extra, showing each one's name and
 * description. Tapping a row writes that item's fields as string extras onto the launching intent,
 * returns it with RESULT_OK, and finishes. The back icon finishes without setting a result.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvonor.model.Drug;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * @Description: 医事服务项目
 */
public class MedicalServiceItemsActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(id = R.id.listview)
	private ListView mListView;

	private List<Drug> detailList;
	private ItemAdapter mAdapter;
	private ImageView backIV;

	private SharedPreferences sharedata;
	private Context context;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_service_items);
		intent = getIntent();
		context = this;

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);

		backIV = findViewById(R.id.toback);
		backIV.setOnClickListener(this);

		// Without the extra, the list falls back to an empty one and shows no rows.
		detailList = (ArrayList<Drug>) intent.getSerializableExtra("drugs");
		if (detailList == null)
			detailList = new ArrayList<Drug>();

		mListView = findViewById(R.id.listview);
		mAdapter = new ItemAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes detailList, the same list the adapter draws, so the tapped
				// row and the returned item match.
				Drug drug = detailList.get(position);

				if (drug != null) {
					// Every field except the name is sent as an empty string when null. The price
					// is the unit price turned into text, for example 30.0 becomes "30.0".
					intent.putExtra("drugName", drug.getDrugName());
					intent.putExtra("drugId", drug.getDrugId()!=null?drug.getDrugId():"");
					intent.putExtra("price", drug.getUnitPrice()!=null?"" + drug.getUnitPrice():"");
					intent.putExtra("memo", drug.getSummary()!=null?drug.getSummary():"");
					intent.putExtra("lookupId", drug.getLookupId()!=null?drug.getLookupId():"");
					
					intent.setClass(MedicalServiceItemsActivity.this,
							MedicalServiceAddActivity.class);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Stored in each inflated row's tag, so child views are looked up once per row rather than on
	 * every bind.
	 */
	class ViewHolder {
		TextView nameTV;
		TextView descTV;
	}

	private class ItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Drug> drugList;

		ItemAdapter(Context c, List<Drug> drugList) {
			mInflater = LayoutInflater.from(c);
			this.drugList = drugList;
		}

		/**
		 * Row count is the list size, or zero when there is no list.
		 */
		@Override
		public int getCount() { // 声明ListView中的行数

			if (drugList != null)
				return drugList.size();
			else
				return 0;
		}

		/**
		 * The item click handler reads detailList by position, so it does not rely on getItem or
		 * getItemId.
		 */
		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.adapter_medical_service_item, null);
				holder = new ViewHolder();
				holder.nameTV = (TextView) convertView
						.findViewById(R.id.tv_item_name);
				holder.descTV = (TextView) convertView
						.findViewById(R.id.tv_item_desc);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A null description is shown as an empty string.
			Drug drug = drugList.get(position);
			if (drug != null) {
				String maleName = drug.getDrugName();
				holder.nameTV.setText(maleName);
				holder.descTV.setText(drug.getDescription()!=null?drug.getDescription():"");
			}

			return convertView;
		}
	}

}
