/*
 * Lets a doctor tick items from groups fetched from a server and returns the ticks as one
 * comma-separated string. onCreate seeds selectedMap from the incoming "fuliao" extra, then, if
 * the network is up, starts a background thread whose reply MyHandler brings back to the main
 * thread. afterGetDataSuccess parses that reply into groups, and DetailAdapter shows each group as
 * a row with a grid. Taps on grid items toggle titles in selectedMap, and the save button joins
 * the chosen titles in server order into the result.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.doctor.adapter.DoctorAdviceGridAdapter;
import com.cyvonor.model.AdviceVO;
import com.cyvonor.model.AdviceVOList;
import com.cyvonor.util.NetworkUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.MyGridView;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProcessChargesTipsActivity extends BaseActivity {


	@ViewInject(id=R.id.listView1)
	private ListView mListView;
	private DetailAdapter mAdapter;
	/**
	 * Shared by reference with mAdapter, so appending here and then calling notifyDataSetChanged
	 * is enough to refresh the list.
	 */
	private List<AdviceVOList> detailList=new ArrayList<>();
	@ViewInject(id=R.id.tv_save,click="click")
	private TextView sendTV;
	private Context context;
	@ViewInject(id=R.id.toback,click="click")
	private ImageView backIV;
	private MyHandler handler;

	private SharedPreferences sharedata;
	private String accountNo;

	/**
	 * Every parsed item in one flat list, in server order; the save handler walks it so the output
	 * follows that order.
	 */
	private List<AdviceVO> allList=new ArrayList<>();

	private String selectedItems="";
	/**
	 * Used as a set of titles, with value equal to key, so duplicates collapse. Titles from the
	 * incoming extra stay here even if the server never lists them, but only titles also in
	 * allList are written back on save.
	 */
	private Map<String,String> selectedMap=new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gaofang_fuliao);
		this.context=this;

		sharedata=getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo=sharedata.getString("loginname", "");

		handler=new MyHandler(this);

		// Previously chosen items arrive as a comma-separated list
		selectedItems=getIntent().getStringExtra("fuliao");
		if(!UtilString.isBlank(selectedItems)){
			// For example "a,b" puts keys a and b; an empty piece from ",," becomes an
			// empty-string key.
			String[] arr=selectedItems.split(",");
			if(arr!=null&&arr.length>0){
				for(int i=0;i<arr.length;i++){
					selectedMap.put(arr[i],arr[i]);
				}
			}
		}

		mAdapter=new DetailAdapter(context, detailList);
		mListView=findViewById(R.id.listView1);
		mListView.setAdapter(mAdapter);

		// With no network nothing is requested and the list stays empty.
		if(NetworkUtil.isNetworkAvail(MyApplication.getInstance())){
			loadInviteDoctorList();
		}

	}

	private void loadInviteDoctorList(){
		new GetInviteDoctorListThread().start();
	}

	class ViewHolder{
		TextView nameTV;
		MyGridView itemGV;
	}


	/**
	 * One row per group; getItem and getItemId return null and 0, so nothing may rely on them.
	 */
	private class DetailAdapter extends BaseAdapter{

		private List<AdviceVOList> balanceList;
		private LayoutInflater inflater;


		DetailAdapter(Context context,List<AdviceVOList> balanceList){
			this.inflater=LayoutInflater.from(context);
			this.balanceList=balanceList;
		}

		@Override
		public int getCount() {
			if(balanceList!=null){
				return balanceList.size();
			}
			return 0;
		}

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
			ViewHolder holder=null;
			// Rows are recycled, so an existing ViewHolder is reused instead of searching the view
			// tree again.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.adapter_advicevo_list, null);
				holder=new ViewHolder();
				holder.nameTV=convertView.findViewById(R.id.tv_name);
				holder.itemGV=convertView.findViewById(R.id.gridView1);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			}
			AdviceVOList vo=balanceList.get(position);
			if(vo!=null){
				holder.nameTV.setText(vo.getName());
				final List<AdviceVO> itemList=vo.getVoList();
				// A new grid adapter and listener are built on every call, so a recycled row
				// always toggles items of the group it now shows.
				final DoctorAdviceGridAdapter gridAdapter=new DoctorAdviceGridAdapter(context,itemList);
				holder.itemGV.setAdapter(gridAdapter);
				holder.itemGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Toggle the tapped item's selection
						AdviceVO vo=itemList.get(position);
						// Selection is kept twice: on the AdviceVO for drawing and in selectedMap
						// for saving, and both are changed together here.
						if(vo.getSelected().equals("")){
							vo.setSelected("Y");
							if(!selectedMap.containsKey(vo.getTitle())){
								selectedMap.put(vo.getTitle(),vo.getTitle());
							}
						}else{
							vo.setSelected("");
							if(selectedMap.containsKey(vo.getTitle())){
								selectedMap.remove(vo.getTitle());
							}
						}
						// Only the tapped group's grid is redrawn.
						gridAdapter.notifyDataSetChanged();
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Runs on the main thread through MyHandler; a null or empty reply is ignored.
	 */
	private void afterGetDataSuccess(String resultJsonStr){
		if(TextUtils.isEmpty(resultJsonStr)){
			return;
		}
		try{
			JSONObject data=new JSONObject(resultJsonStr);
			String errorCode=data.getString("errorCode");
			// Only "ACK" counts as success; any other code shows the server's errorMsg.
			if(!Util.isEmpty(errorCode)&&errorCode.equals("ACK")){
				allList.clear();
				JSONArray materialsArr=data.getJSONArray("materials");
				if(materialsArr!=null&&materialsArr.length()>0){
					for(int i=0;i<materialsArr.length();i++){
						// A JSONException for one group, such as a missing "items" or "name", is
						// not caught here but by the outer catch, which ends the loop and skips
						// the refresh.
						try{
							JSONObject obj=materialsArr.getJSONObject(i);
							List<AdviceVO> secList=new ArrayList<>();
							JSONArray itemsArr=obj.getJSONArray("items");
							if(itemsArr!=null&&itemsArr.length()>0){
								for(int j=0;j<itemsArr.length();j++){
									AdviceVO vo=new AdviceVO(itemsArr.getString(j));
									// Pre-marks items picked earlier; incoming "a" marks item "a"
									// in whichever group holds it.
									if(selectedMap.containsKey(itemsArr.getString(j))){
										vo.setSelected("Y");
									}
									secList.add(vo);
									allList.add(vo);
								}
							}
							AdviceVOList voList=new AdviceVOList(obj.getString("name"),secList);
							detailList.add(voList);
						}catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					}

				}
				mAdapter.notifyDataSetChanged();
			}else{
				Toast.makeText(this, data.getString("errorMsg"), Toast.LENGTH_SHORT).show();
			}
		}catch(JSONException e){
			e.printStackTrace();
		}


	}


	/**
	 * Bound to both buttons through the click attribute of ViewInject.
	 */
	public void click(View v) {
		switch(v.getId()){
			case R.id.toback:
				finish();
				break;
			case R.id.tv_save:
				selectedItems="";
				// Example: allList [x, y, z] with selectedMap {z, x} gives "x,z". A title listed
				// in two groups is written twice.
				if(allList!=null&&allList.size()>0) {
					for (AdviceVO vo : allList) {
						if (selectedMap.containsKey(vo.getTitle())) {
							if (UtilString.isBlank(selectedItems)) {
								selectedItems = vo.getTitle();
							} else {
								selectedItems = selectedItems + "," + vo.getTitle();
							}
						}
					}
				}
				Intent intent=new Intent();
				intent.putExtra("fuliao",selectedItems);
				setResult(RESULT_OK,intent);
				finish();
				break;
		}

	}

	/**
	 * Holds the activity weakly so queued messages do not keep a finished screen alive. Message 10
	 * carries the server reply, 11 an error text.
	 */
	static class MyHandler extends Handler{
		WeakReference<ProcessChargesTipsActivity> mActivity;

		MyHandler(ProcessChargesTipsActivity activity) {
			mActivity=new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ProcessChargesTipsActivity theActivity=mActivity.get();
			if(theActivity==null){
				return;
			}

			switch(msg.what){
				case 10:
					String resultJsonStr=msg.getData().getString("resultJsonStr");
					theActivity.afterGetDataSuccess(resultJsonStr);
					break;
				case 11:
					String errorMsg=msg.getData().getString("errorMsg");
					Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	/**
	 * Posts the account type and number read from shared preferences; any exception, network or
	 * otherwise, becomes message 11.
	 */
	private class GetInviteDoctorListThread extends Thread{
		@Override
		public void run() {
			super.run();
			try{
				Map<String,String> params=new HashMap<String,String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo",accountNo);
				String resultJsonStr=WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.service.example/gateway/getGaoFangFuLiao.action", params);

				Message msg1=handler.obtainMessage(10);
				msg1.getData().putString("resultJsonStr", resultJsonStr);
				handler.sendMessage(msg1);
			}catch(Exception e){
				e.printStackTrace();
				Message msg1=handler.obtainMessage(11);
				msg1.getData().putString("errorMsg", "网络异常，请稍后重试。");
				handler.sendMessage(msg1);
			}
		}


	}



}
