package com.cyvonor.doctor.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener{

	//处方数据相关

	private List<Medicine> mMedicineCar;

	private Integer overseas;
	private String tagId;

	private String catalogId;
	private int currentPage;
	private String drugName;
	private int myPageNumber 				= 1;
	private Integer privateClinic 			= 0;
	private int promotPageNumber 			= 1;
	private int recomPageNumber 			= 1;
	private String shortageDrugId;
	private String drugType;
	private String customDrugId;
	private String customDrugPrice;
	private String feedbackType;

	private String efficacyId;
	private int searchOpt = 0;
	private String doctorAccountNo;
	private String patientAccountNo;
	private PrescribeXYActivity.MyHandler handler;
	private String draftId;
	private Context context;

	private class updateDrugPriceThread extends Thread
	{
		@Override
		public void run()
		{
			// super.run() on a bare Thread subclass does nothing. The other threads call it only
			// on their fall-through path.
			super.run();
			boolean succ = false;
			String errorMsg = "价格更新失败";
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/saveDoctorDrugPrice.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("drugId", ""+customDrugId);
				params.put("unitPrice",customDrugPrice);
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				if (postResultJson != null)
				{
					succ = true;
					Message m = handler.obtainMessage(104);
					Bundle b = m.getData();
					b.putString("resultStr", postResultJson);
					// A non-null reply counts as success even when it is empty, unlike the other
					// loaders, which also require length() > 0.
					handler.sendMessage(m);
				}

			} catch (Exception e)
			{
				e.printStackTrace();
				errorMsg = "网络异常，请稍后重试";
			}
			// Runs after both a null reply and an exception. errorMsg tells them apart: the
			// default text for a null reply, the network text when the request threw.
			if (!succ)
			{
				Message m = handler.obtainMessage(105);
				Bundle b = m.getData();
				b.putString("errorMsg", errorMsg);
				handler.sendMessage(m);
			}
		}
	}

	private class getRecomDrugTagsThread extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/getRecomDrugTags.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("filterStock", "1");
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				// Log.e fails on a null reply, so that case goes through the catch and ends in
				// message 100, the same as an empty reply.
				Log.e("药品标签",postResultJson);

				if (postResultJson != null && postResultJson.length() > 0)
				{
					Message m = handler.obtainMessage(94);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			// Message 100 is the shared failure signal for the list loaders. The tag-efficacy
			// loader uses 107 instead.
			handler.sendEmptyMessage(100);
			super.run();
		}
	}

	/**
	 * 按搜索条件或当前页面加载药品列表
	 */
	private class loadCyDrugsThread extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/getCYDrugs.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				// searchOpt == 1 (search mode) ignores currentPage and catalog or tag filters and
				// pages by myPageNumber with only an optional drugName.
				if (searchOpt == 1)
				{
					params.put("filterStock", "1");
					params.put("pageNumber", ""+myPageNumber);
					if (!UtilString.isBlank(drugName))
					{
						params.put("drugName", drugName);
					}
				} else
				{
					if (overseas != null)
					{
						params.put("overseas", ""+overseas);
					}
					// currentPage picks both the filter set and which page counter is sent. Page 2
					// uses recomPageNumber with filterStock "2", page 3 uses promotPageNumber, and
					// any other value uses myPageNumber.
					if (currentPage == 2)
					{
						params.put("highProfit", "1");
						params.put("pageNumber", ""+recomPageNumber);
						params.put("tagId", tagId != null ? tagId : "");
						params.put("filterStock", "2");
					} else if (currentPage == 3)
					{
						// overseas is already added above, so this put writes the same value
						// again.
						if (overseas != null)
						{
							params.put("overseas", ""+overseas);
						}
						params.put("pageNumber", ""+promotPageNumber);
						params.put("filterStock", "1");
					} else
					{
						params.put("filterStock", "1");
						params.put("pageNumber", ""+myPageNumber);
						// Only one filter is sent, in priority order: drugName, then catalogId,
						// then tagId. A blank drugName lets the catalog apply.
						if (!UtilString.isBlank(drugName))
						{
							params.put("drugName", drugName);
						} else if (!UtilString.isBlank(catalogId))
						{
							params.put("catalogId", catalogId);
						} else if (!UtilString.isBlank(tagId))
						{
							params.put("tagId", tagId);
							params.put("highProfit", "1");
						}
					}
				}
				// privateClinic starts at 0, so it is sent unless something sets it to null.
				if (privateClinic != null)
				{
					params.put("privateClinic", ""+privateClinic);
				}
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				Log.e("分类药品",postResultJson);

				if (postResultJson != null && postResultJson.length() > 0)
				{
					Message m = handler.obtainMessage(90);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}

	private class getCyCatalogsThread extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/getCYCatalogs.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("filterStock", "1");
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				Log.e("药品分类",postResultJson);

				if (postResultJson != null && postResultJson.length() > 0)
				{
					Message m = handler.obtainMessage(91);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}

	private class getDrugTagsThread extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/getDoctorDrugEfficacyTags.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				if (postResultJson != null && postResultJson.length() > 0)
				{
					Message m = handler.obtainMessage(106);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			handler.sendEmptyMessage(107);
			super.run();
		}
	}

	private class GetPrescriptionDraftThread extends Thread{
		@Override
		public void run() {
			Message m;
			try{
				Map<String, String> params = new HashMap<>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("patientAccountNo", patientAccountNo!=null?patientAccountNo:"");
				params.put("draftId", draftId !=null ? ""+draftId :"");
				String resultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						"https://m.rx-gateway.example/gateway/getPrescriptionDraft.action", params);

				// Unlike the other loaders, a null or empty draft reply is still posted as message
				// 32. Only an exception, including the one Log.e throws on null, skips posting,
				// and then no message is sent at all.
				Log.e("草稿详情",resultJson);

				m = handler.obtainMessage(32);
				Bundle b = m.getData();
				b.putString("resultJsonStr", resultJson);
				handler.sendMessage(m);
				return;

			}catch(Exception e){
				e.printStackTrace();
			}
			super.run();
		}
	}

	private class DrugShortageNotifyThread extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/saveDrugShortageNotify.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("fromAccountType", "doctor");
				params.put("drugId", shortageDrugId);
				params.put("feedbackType", feedbackType != null ? feedbackType : "");
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				// On failure nothing is posted to the handler, so the screen gets no error message
				// from this request.
				if (postResultJson != null && postResultJson.length() > 0)
				{
					// The drug id is cleared only when a non-empty reply arrives, so a failed
					// request keeps it for a retry.
					shortageDrugId = null;
					Message m = handler.obtainMessage(108);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			super.run();
		}
	}


	/**
	 * 获得该医生的常用药品
	 */
	private void loadPopDrugs()
	{
		showLoadingDialog("加载中");
		loadPopDrugsThread drugThread = new loadPopDrugsThread();
		drugThread.start();
	}

	private class loadPopDrugsThread extends Thread
	{

		@Override
		public void run()
		{
			try
			{
				String homeUrl = "https://m.rx-gateway.example/gateway/getDoctorCommonDrugs.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", doctorAccountNo);
				params.put("filterStock", "1");
				if(privateClinic!=null){
					params.put("privateClinic", ""+privateClinic);
				}
				params.put("efficacyId", efficacyId!=null ? efficacyId : "");
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						homeUrl, params);

				if (postResultJson != null && postResultJson.length() > 0)
				{
					Message m = handler.obtainMessage(92);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
	}
	
	private class checkDrugDiscountThread extends Thread{
		
		@Override
		public void run(){
			try{
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				// The cart is serialized at the moment the thread runs, so edits made while the
				// request is in flight are not included.
				params.put("dataJson", JsonUtil.getMedicineJson(mMedicineCar));
				params.put("drugType", drugType);
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						"https://m.rx-gateway.example/gateway/checkDrugDiscount.action", params);
				if (postResultJson != null && postResultJson.length() > 0)
				{
					Message m = handler.obtainMessage(101);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			super.run();
		}
	}

	private class GetPriceThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				// 处方获取价格
				String priceUrl = "https://m.rx-gateway.example/gateway/calPrescription.action";
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("qty", "1");
				// The drug type is fixed to "ZCY" here, while the discount check sends the
				// drugType field.
				params.put("drugType", "ZCY");
				params.put("dataJson", JsonUtil.getMedicineJson(mMedicineCar));
				if(privateClinic!=null){
					params.put("privateClinic", ""+privateClinic);
				}
				params.put("serviceFeeOpt", "v2");
				// The timeout is set on the shared WebRequestUtils instance, not per request, so
				// it stays at 15000 ms for any later call that goes through the same instance.
				WebRequestUtils.getInstance(PrescribeXYActivity.this.getApplicationContext()).setTimeout(15000);
				String postResultJson = WebRequestUtils.getInstance(
						PrescribeXYActivity.this.getApplicationContext()).synPost(
						priceUrl, params);
				if (postResultJson != null && postResultJson.length() > 0)
				{
					Log.e("获取处方价格返回值", postResultJson);
					Message m = handler.obtainMessage(103);
					Bundle b = m.getData();
					b.putString("resultJsonStr", postResultJson);
					handler.sendMessage(m);
					return;
				}

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			super.run();
		}
	}
	/**
	 * 处方明细列表界面
	 */
	private class ShoppingCarAdater extends BaseAdapter
	{

		private LayoutInflater inflater;
		private List<Medicine> mList;
		private Context context;

		ShoppingCarAdater(Context _context, List<Medicine> _list)
		{

			inflater = LayoutInflater.from(_context);
			mList = _list;
			context = _context;

		}

		@Override
		public int getCount()
		{
			if (mList != null)
			{
				return mList.size();
			} else
			{
				return 0;
			}
		}

		@Override
		public Medicine getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			// Two view types are declared but every row reports type 1, and getView inflates a new
			// row each time without using convertView.
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Medicine m = mList.get(position);
			View v = inflater.inflate(R.layout.adapter_shoppingcar, null);
			TextView nameView = (TextView) v.findViewById(R.id.name);
			TextView specView = (TextView) v.findViewById(R.id.tv_spec);
			RelativeLayout minusIV = (RelativeLayout) v.findViewById(R.id.minus_iv_atcar);//减号
			RelativeLayout plusIV = (RelativeLayout) v.findViewById(R.id.plus_iv_atcar);//加号
			TextView tvOutStock = (TextView) v.findViewById(R.id.tv_out_of_stock);//库存不足的状态
			final EditText amountTV = (EditText) v.findViewById(R.id.amount_tv_atcar);
			amountTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText et = (EditText) v;
					et.selectAll();
				}
			});
			// The drug id is stored on the quantity field, and the minus, plus and sold-out views
			// carry that field and each other under id keys, so the shared onClick can find the
			// row it acts on.
			amountTV.setTag(m.getDrugId());
			minusIV.setTag(amountTV);
			minusIV.setTag(R.id.plus_iv_atcar,plusIV);
			minusIV.setTag(R.id.minus_iv_atcar,minusIV);
			plusIV.setTag(amountTV);
			plusIV.setTag(R.id.plus_iv_atcar,plusIV);
			plusIV.setTag(R.id.minus_iv_atcar,minusIV);
			tvOutStock.setTag(amountTV);
			tvOutStock.setTag(R.id.tv_out_of_stock,tvOutStock);
			v.setTag(amountTV);
			minusIV.setOnClickListener(PrescribeXYActivity.this);
			plusIV.setOnClickListener(PrescribeXYActivity.this);
			tvOutStock.setOnClickListener(PrescribeXYActivity.this);
			amountTV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId==EditorInfo.IME_ACTION_DONE){
						amountTV.clearFocus();
						hideSoftKeyboard();
						return true;
					}
					return false;
				}
			});
			amountTV.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// An empty field counts as quantity 0. Non-numeric or overflowing text is
					// dropped by the catch, leaving the old quantity unchanged.
					String dur = amountTV.getText().toString();
					if (TextUtils.isEmpty(dur)) {
						dur="0";
					}
					try {
						int qty = Integer.valueOf(dur);
						m.setQty(qty);
						// Every edit, including the setText during row binding below, posts
						// message 10 with the medicine. The listener is attached before setText,
						// so binding a row also sends one update.
						Message msg = handler.obtainMessage(10);
						msg.getData().putSerializable("updatedMedicine", m);
						handler.sendMessage(msg);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			});
			if (m != null)
			{
				if (m.getName() != null)
				{
					nameView.setText(m.getName());
				}

				if (m.getSpec() != null)
				{
					specView.setText(""+m.getSpec());
				}

				String qty = ""+m.getQty();
				
				amountTV.setText(qty);
				// Puts the cursor after the last digit, for example after "12" at position 2.
				amountTV.setSelection(qty.length());
				// A stock of exactly 0 switches the row to sold-out mode. A null stock is treated
				// as in stock.
				if(m.getStockQty()!=null && m.getStockQty()==0)
				{
					tvOutStock.setVisibility(View.VISIBLE);
					// offshelfRelated == 1 means another spec can replace this one, shown in
					// green. Otherwise the only action offered is removal.
					if(m.getOffshelfRelated() != null && m.getOffshelfRelated() == 1)
					{
						tvOutStock.setText("售罄，替换其他规格");
						tvOutStock.setTextColor(context.getResources().getColor(R.color.green_default));
					}else
					{
						tvOutStock.setText("已售罄，请删除");
						tvOutStock.setTextColor(context.getResources().getColor(R.color.gray12));
					}
					plusIV.setVisibility(View.GONE);
					amountTV.setVisibility(View.GONE);
					//重新设置布局参数
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) minusIV.getLayoutParams();
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					minusIV.setLayoutParams(lp);
				}else{
					tvOutStock.setVisibility(View.GONE);
					plusIV.setVisibility(View.VISIBLE);
					amountTV.setVisibility(View.VISIBLE);
				}
			}

			return v;
		}

	}

	/**
	 * Resolves the URL through the application before loading it. The placeholder shows while
	 * loading, and a 20% thumbnail is shown first.
	 */
	private void downloadPic(ImageView iv, String url)
	{
		String downloadUrl = MyApplication.getInstance().parseAnanUrl(url);
		Glide.with(context)
				.load(downloadUrl)
				.thumbnail(0.2f)
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.placeholder(R.drawable.drug_list_default)
				.into(iv);
	}
}
