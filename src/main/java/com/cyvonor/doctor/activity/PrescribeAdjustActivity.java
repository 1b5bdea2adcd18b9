/*
 * Lets a doctor build or edit the drugs in a prescription. A search box queries the server for
 * drugs, tapping a result adds it to the prescription list, and saving either returns the list to
 * the calling screen or stores it on the server as a named common prescription. Each network call
 * runs on its own background thread, which parses the JSON reply into Drug objects and posts them
 * to the handler; only the handler changes the lists and adapters, on the main thread. Both lists
 * are shared by reference with their adapters, so they are cleared and refilled rather than
 * reassigned. Launch extras pick the mode: isNew and addCommon choose the save path, and for an
 * existing prescription isHistory chooses which detail request loads the starting rows.
 */
package com.cyvonor.doctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.PrescribeAdapter;
import com.cyvonor.model.Drug;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.HorizontalListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen is driven by launch extras read in onCreate. It hands its result back through
 * setResult on the same intent it was started with.
 */
public class PrescribeAdjustActivity extends BaseActivity implements View.OnClickListener{

	@ViewInject(id = R.id.title)
	private TextView titleTV;
	/**
	 * The click attribute names the click(View) method below as the handler for this view and the
	 * save button, so that method's name and signature must stay as they are.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(click = "click", id = R.id.save)
	private TextView saveTV;
	@ViewInject(id = R.id.listview)
	private ListView mListViewPrescribe;
	@ViewInject(id = R.id.h_listview)
	private HorizontalListView mListViewDrug;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;

	/**
	 * Starts as the "list" extra, or an empty list when it is absent. The handler refills this
	 * same instance because PrescribeAdapter holds it.
	 */
	private List<Drug> mPrescribeList; // 购物车中的药品
	private PrescribeAdapter mPrescribeAdapter; // 处方适配器
	/**
	 * Only ever cleared and refilled, never reassigned, because DrugAdapter keeps the reference it
	 * was given in initView.
	 */
	private List<Drug> mDrugList; // 集合中的药品
	private DrugAdapter mDrugAdapter; // 集合中的药品适配器
	private String doctorAccountNo;
	private String patientAccountNo; // 患者账号
	private String prescriptionId;
	private String drugType; // 处方中药品类别
	/**
	 * Read with a default of 0, so it holds 0 when the caller sends no "processingWay" extra.
	 */
	private Integer processingWay; // 处方中药品的加工方式
	/**
	 * The launching intent. It is reused as the result intent, so every extra it carries,
	 * including those added in onActivityResult, goes back to the caller.
	 */
	private Intent intent;
	private String prescriptionName; // 处方名称
	private boolean isNew; // 是否是新增处方
	private boolean addCommon; // 是否要将处方存为常用处方

	/**
	 * Created during field setup on the main thread, so it handles messages there. That is why the
	 * worker threads route all list and view changes through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Message 1 comes from either prescription-detail thread and holds a List of Drug.
			case 1:
				// 更新处方药品列表
				mPrescribeList.clear();
				mPrescribeList.addAll((List<Drug>) msg.obj);
				mPrescribeAdapter.notifyDataSetChanged();
				break;
			case 2:
				// 更新搜索得到的药品列表
				if (msg.obj != null) {
					// The cast holds because SearchDrugThread is the only sender of message 2, and
					// it always builds a LinkedList.
					List<Drug> drugList = (LinkedList<Drug>) msg.obj;
					mDrugList.clear();
					mDrugList.addAll(drugList);
					mDrugAdapter.notifyDataSetChanged();
				}
				break;
			// Message 3 carries the server-assigned id of the new common prescription. The id and
			// the name typed in the dialog are returned to the caller, and the screen closes.
			case 3:
				// 保存常用处方成功，返回上一个界面
				Intent intent = new Intent();
				intent.putExtra("id", (String) msg.obj);
				intent.putExtra("name", prescriptionName);
				setResult(RESULT_OK, intent);
				finish();
				break;
			// Message 5 carries the server's errorMsg text. An empty or non-String payload is
			// ignored.
			case 5:
				if (msg.obj instanceof String) {
					String toastMsg = (String) msg.obj;
					if (toastMsg != null && toastMsg.length() > 0) {
						// Toast显示服务端返回的错误信息
						Toast.makeText(PrescribeAdjustActivity.this, toastMsg,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe_adjust);
		intent = getIntent();
		prescriptionId = intent.getStringExtra("prescriptionId");
		drugType = intent.getStringExtra("drugType");
		processingWay = intent.getIntExtra("processingWay", 0);
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		isNew = intent.getBooleanExtra("isNew", false);
		addCommon = intent.getBooleanExtra("addCommon", false);
		// Detail requests below replace these rows once they answer. Until then the screen shows
		// whatever list the caller passed.
		mPrescribeList = (List<Drug>) intent.getSerializableExtra("list");

		if (mPrescribeList == null) {
			mPrescribeList = new ArrayList<Drug>();
		}

		// Nothing is requested for a new prescription or an empty id. The threads may start before
		// initView builds the adapters, because their messages are only handled on the main thread
		// after onCreate returns.
		if (!isNew) {
			// 如果不是新增处方，则从网络请求处方详情
			if (prescriptionId != null && prescriptionId.length() > 0) {
				if (intent.getBooleanExtra("isHistory", false)) {
					// 如果是从历史处方列表进入，则请求历史处方
					new GetDoctorPatientPrescriptionThread().start();
				} else {
					// 否则请求处方明细
					new GetPrescriptionDetailThread().start();
				}
			}
		}

		// Must exist before initView, which hands this list to DrugAdapter.
		mDrugList = new ArrayList<Drug>();

		initView();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		mDrugAdapter = new DrugAdapter(this, mDrugList);
		mListViewDrug.setAdapter(mDrugAdapter);

		mListViewDrug.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each drug id can appear only once in the prescription. Tapping a drug that is
				// already there does nothing.
				Drug drug = mDrugList.get(position);
				boolean isInPrescribe = false;
				for (Drug prescribeDrug : mPrescribeList) {
					if (drug.getDrugId() == prescribeDrug.getDrugId()) {
						isInPrescribe = true;
						break;
					}
				}
				if (!isInPrescribe) {
					// 如果药品不在购物车中，则加入购物车
					mSearchET.clearFocus(); // 解除搜索框焦点
					mPrescribeList.add(drug);
					mPrescribeAdapter.notifyDataSetChanged();
					// This only scrolls when the new row is off screen. For example, with rows 0
					// to 4 visible and a sixth drug added, size - 1 is 5 and 4 < 5, so the list
					// jumps to row 5.
					if (mListViewPrescribe.getLastVisiblePosition() < mPrescribeList
							.size() - 1) {
						mListViewPrescribe.setSelection(mPrescribeList.size() - 1); // 设置listView位置到最结尾
					}
				}
			}
		});

		// For a "ZY" prescription the adapter is built with true, and for any other type,
		// including null, with false.
		if (drugType != null && drugType.equals("ZY")) { // 中药处方
			mPrescribeAdapter = new PrescribeAdapter(this, mPrescribeList,
					true);
		} else {
			mPrescribeAdapter = new PrescribeAdapter(this, mPrescribeList,
					false);
		}
		mListViewPrescribe.setAdapter(mPrescribeAdapter);

		// 触摸购物车，则使其中条目取消焦点
		mListViewPrescribe.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the ListView still handle the touch normally. Row focus is
				// only dropped when the finger lifts.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mPrescribeAdapter.setFocused(false);
					mPrescribeAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});

		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Clearing the text also fires afterTextChanged with an empty string, which
					// empties the search results.
					mSearchET.setText("");
					mPrescribeAdapter.setFocused(false); // 处方条目取消焦点
					mPrescribeAdapter.notifyDataSetChanged();
				}
			}
		});

		mSearchET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// 搜索框内容变化，则去网络搜索药品搜索列表
				String searchStr = s.toString().trim();
				// A search needs at least two non-blank characters: "a" clears the results, while
				// "ab" starts a request. Every qualifying change starts its own thread, and the
				// results show whichever reply the handler receives last.
				if (searchStr.length() > 1) {
					// 如果字符数大于1，才去搜索药品
					new SearchDrugThread(searchStr).start();
				} else {
					// 如果字符数不够，则清空搜索得到的药品集合
					mDrugList.clear();
					mDrugAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.save:
			// Any drug with a quantity of 0 blocks both save paths.
			for (Drug drug : mPrescribeList) {
				if (drug.getQty() == 0) {
					Toast.makeText(this, "请输入每一味药的数量",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			if (isNew && addCommon) {
				// 新增处方，且要存为常用处方
				final EditText text = new EditText(this);
				text.setBackgroundResource(R.drawable.shape_gray_stroke);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						PrescribeAdjustActivity.this);
				builder.setTitle("请输入处方名称");
				builder.setView(text);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed, so a name made only of spaces counts as empty. In
						// that case a toast is shown, the dialog closes and nothing is saved.
						prescriptionName = text.getText().toString().trim();
						if (prescriptionName != null
								&& prescriptionName.length() > 0) {
							// Success is handled by message 3, which closes the screen. Failure
							// with an errorMsg only shows a toast, leaving the doctor on this
							// screen.
							new AddPrescriptionThread().start();
						} else {
							Toast.makeText(PrescribeAdjustActivity.this,
									"处方名称不能为空", Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else {
				// 其他情况，只返回处方界面
				if (mPrescribeList.size() == 0) {
					Toast.makeText(this, "请添加至少一味药", Toast.LENGTH_SHORT).show();
					return;
				}
				Log.e("当前Json", JsonUtil.getDrugJson(mPrescribeList));
				// The drugs are sent back twice: as JSON text under "dataJson" and as the
				// Serializable list under "list".
				intent.putExtra("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				intent.putExtra("list", (Serializable) mPrescribeList);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// Request code 1 returns a drugId and new "content". That content becomes the opt of
			// the first prescription drug whose id matches. A reply without content changes
			// nothing and skips the refresh.
			if (requestCode == 1) {
				if (data != null) {
					// 更新对应药品的opt
					int drugId = data.getIntExtra("drugId", 0); // 修改的药品ID
					String content = data.getStringExtra("content");
					if (content == null) {
						return;
					}
					for (Drug drug : mPrescribeList) {
						if (Integer.valueOf(drug.getDrugId()) == drugId) {
							drug.setOpt(content);
							break;
						}
					}
					mPrescribeAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == 27) {
				setResult(RESULT_OK, data);
				finish();
			}
		} else if (resultCode == 51) {
			intent.putExtra("diagnosis", data.getStringExtra("diagnosis"));
			intent.putExtra("remark", data.getStringExtra("remark"));
			intent.putExtra("usage", data.getStringExtra("usage"));
			intent.putExtra("dosage", data.getStringExtra("dosage"));
			intent.putExtra("qty", data.getIntExtra("qty", 0));
			intent.putExtra("prescriptionName",
					data.getStringExtra("prescriptionName"));
		}

	}

	/**
	 * 搜索药品适配器
	 */
	private class DrugAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;
		private List<Drug> drugList;

		DrugAdapter(Context context, List<Drug> drugList) {
			this.drugList = drugList;
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			// Returns 0 for a null list. The adapter is always built with the non-null mDrugList,
			// though.
			if (drugList != null) {
				return drugList.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			// Positions at or beyond the list size return null instead of throwing.
			if (position < drugList.size()) {
				return drugList.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated for every call, and convertView is not reused.
			View itemView = inflater.inflate(R.layout.adapter_drug, null);
			TextView nameTV = itemView.findViewById(R.id.text);

			nameTV.setText(drugList.get(position).getDrugName());
			return itemView;
		}
	}

	/**
	 * 搜索药品线程
	 */
	private class SearchDrugThread extends Thread {

		private String searchStr;

		SearchDrugThread(String searchStr) {
			this.searchStr = searchStr;
		}

		@Override
		public void run() {
			try {
				String url = "https://m.clinic-gateway.example/gateway/searchDrugV2.action";
				Map<String, String> map = new HashMap<String, String>();
				// drugType is sent along with the search text, so the results depend on the
				// prescription's drug type.
				map.put("drugType", drugType);
				map.put("drugName", searchStr);
				map.put("doctorAccountNo", doctorAccountNo);
				WebRequestUtils instance = WebRequestUtils.getInstance(PrescribeAdjustActivity.this.getApplicationContext());
				String result = instance.synPost(url, map);
				if (result != null && result.length() > 0) {
					Log.e("获取药品搜索返回值", result);
					JSONObject jsonResult = new JSONObject(result);
					// getString throws when errorCode is absent. Like any other JSON or network
					// error, this is caught below, and no message is sent, so the current results
					// stay as they are.
					String errorCode = jsonResult.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONArray drugArray = jsonResult.getJSONArray("drugs");
						List<Drug> drugList = new LinkedList<Drug>();
						int length = drugArray.length();
						// An ACK with an empty drugs array still sends message 2 with an empty
						// list, which clears the shown results.
						if (length > 0) {
							JSONObject jsonDrug = null;
							Drug drug = null;
							for (int i = 0; i < length; i++) {
								jsonDrug = drugArray.getJSONObject(i);
								if (jsonDrug != null) {
									drug = new Drug();
									// opt is chosen in order: spec for a "KLJ" prescription that
									// has one, then a non-empty opt, and otherwise the fixed
									// default label. For example, a "KLJ" item with both spec and
									// opt takes spec, while a "ZY" item whose opt is "" gets the
									// default.
									if ("KLJ".equals(drugType)
											&& jsonDrug.has("spec")) {
										drug.setOpt(jsonDrug.getString("spec"));
									} else if (jsonDrug.has("opt")
											&& !"".equals(jsonDrug
													.getString("opt"))) {
										drug.setOpt(jsonDrug.getString("opt"));
									} else {
										drug.setOpt("常规");
									}
									// drugId, name and unit are required. If any item lacks one,
									// the exception aborts the whole reply. par and takeUnit are
									// optional.
									drug.setDrugId(jsonDrug.getString("drugId"));
									drug.setDrugName(jsonDrug.getString("name"));
									drug.setUnit(jsonDrug.getString("unit"));
									if (jsonDrug.has("par")) {
										drug.setPar(jsonDrug.getInt("par"));
									}
									if (jsonDrug.has("takeUnit")) {
										drug.setTakeUnit(jsonDrug
												.getString("takeUnit"));
									}
									drugList.add(drug);
								}
							}
						}
						Message msg = handler.obtainMessage(2);
						msg.obj = drugList;
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 获取处方详情线程
	 */
	private class GetPrescriptionDetailThread extends Thread {

		@Override
		public void run() {
			try {
				String url = "https://m.clinic-gateway.example/gateway/getPrescriptionDetail.action";
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("prescriptionId", prescriptionId);
				WebRequestUtils instance = WebRequestUtils.getInstance(PrescribeAdjustActivity.this.getApplicationContext());
				String result = instance.synPost(url, map);
				if (result != null && result.length() > 0) {
					Log.e("获取处方药品明细返回值", result);
					JSONObject jsonResult = new JSONObject(result);
					String errorCode = jsonResult.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						// The reply nests the rows under prescription.items. Each row also needs
						// itemId, drugName and qty.
						JSONObject jsonPrescription = jsonResult
								.getJSONObject("prescription");
						JSONArray jsonDrugArray = jsonPrescription
								.getJSONArray("items");
						List<Drug> drugList = new ArrayList<Drug>();
						int length = jsonDrugArray.length();
						if (length > 0) {
							JSONObject jsonDrug = null;
							Drug drug = null;
							for (int i = 0; i < length; i++) {
								jsonDrug = jsonDrugArray.getJSONObject(i);
								if (jsonDrug != null) {
									drug = new Drug();
									drug.setItemId(jsonDrug.getInt("itemId"));
									drug.setDrugId(jsonDrug.getString("drugId"));
									drug.setDrugName(jsonDrug
											.getString("drugName"));
									if ("KLJ".equals(drugType)
											&& jsonDrug.has("spec")) {
										drug.setOpt(jsonDrug.getString("spec"));
									} else if (jsonDrug.has("opt")
											&& !"".equals(jsonDrug
													.getString("opt"))) {
										drug.setOpt(jsonDrug.getString("opt"));
									} else {
										drug.setOpt("常规");
									}
									drug.setUnit(jsonDrug.getString("unit"));
									drug.setQty(jsonDrug.getInt("qty"));
									if (jsonDrug.has("par")) {
										drug.setPar(jsonDrug.getInt("par"));
									}
									if (jsonDrug.has("takeUnit")) {
										drug.setTakeUnit(jsonDrug
												.getString("takeUnit"));
									}
									// takeway and specialUsage are read only by this thread. The
									// history request does not copy them.
									if (jsonDrug.has("takeway")) {
										drug.setTakeway(jsonDrug
												.getString("takeway"));
									}
									if (jsonDrug.has("specialUsage")) {
										drug.setSpecialUsage(jsonDrug
												.getString("specialUsage"));
									}
									drugList.add(drug);
								}
							}
						}
						// The new rows are sent with message 1, and the handler replaces the list
						// shared with the prescription adapter before the refresh.
						Message msg = handler.obtainMessage(1);
						msg.obj = drugList;
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 获取历史处方线程
	 */
	private class GetDoctorPatientPrescriptionThread extends Thread {

		@Override
		public void run() {
			try {
				String url = "https://m.clinic-gateway.example/gateway/getDoctorPatientPrescriptionDetail.action";
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				map.put("prescriptionId", prescriptionId);
				Log.e("prescriptionId", prescriptionId);
				WebRequestUtils instance = WebRequestUtils.getInstance(PrescribeAdjustActivity.this.getApplicationContext());
				String result = instance.synPost(url, map);
				if (result != null && result.length() > 0) {
					// Only the reply length is logged here, unlike the other requests, which log
					// the full reply.
					Log.e("获取处方药品明细返回值", "length=" + result.length());
					JSONObject jsonResult = new JSONObject(result);
					String errorCode = jsonResult.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						// This differs from the detail request in its endpoint and in reading the
						// rows from patientPrescription instead of prescription.
						JSONObject jsonPrescription = jsonResult
								.getJSONObject("patientPrescription");
						JSONArray jsonDrugArray = jsonPrescription
								.getJSONArray("items");
						List<Drug> drugList = new ArrayList<Drug>();
						int length = jsonDrugArray.length();
						if (length > 0) {
							JSONObject jsonDrug = null;
							Drug drug = null;
							for (int i = 0; i < length; i++) {
								jsonDrug = jsonDrugArray.getJSONObject(i);
								if (jsonDrug != null) {
									drug = new Drug();
									drug.setItemId(jsonDrug.getInt("itemId"));
									drug.setDrugId(jsonDrug.getString("drugId"));
									drug.setDrugName(jsonDrug
											.getString("drugName"));
									if ("KLJ".equals(drugType)
											&& jsonDrug.has("spec")) {
										drug.setOpt(jsonDrug.getString("spec"));
									} else if (jsonDrug.has("opt")
											&& !"".equals(jsonDrug
													.getString("opt"))) {
										drug.setOpt(jsonDrug.getString("opt"));
									} else {
										drug.setOpt("常规");
									}
									drug.setUnit(jsonDrug.getString("unit"));
									drug.setQty(jsonDrug.getInt("qty"));
									if (jsonDrug.has("par")) {
										drug.setPar(jsonDrug.getInt("par"));
									}
									if (jsonDrug.has("takeUnit")) {
										drug.setTakeUnit(jsonDrug
												.getString("takeUnit"));
									}
									drugList.add(drug);
								}
							}
						}
						Message msg = handler.obtainMessage(1);
						msg.obj = drugList;
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 添加常用处方线程
	 */
	private class AddPrescriptionThread extends Thread {

		@Override
		public void run() {
			try {
				String url = "https://m.clinic-gateway.example/gateway/addCommonPrescription.action";
				Map<String, String> map = new HashMap<String, String>();
				// The form sends the whole prescription as JSON, built from mPrescribeList when
				// the thread runs, together with the name typed in the dialog.
				map.put("drugType", drugType);
				map.put("processingWay",
						processingWay != null ? processingWay + "" : "");
				map.put("doctorAccountNo", doctorAccountNo);
				map.put("patientAccountNo", patientAccountNo);
				map.put("prescriptionName", prescriptionName);
				map.put("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				WebRequestUtils instance = WebRequestUtils.getInstance(PrescribeAdjustActivity.this.getApplicationContext());
				String result = instance.synPost(url, map);
				if (result != null && result.length() > 0) {
					Log.e("添加常用处方返回值", result);
					JSONObject jsonResult = new JSONObject(result);
					String errorCode = jsonResult.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						// On ACK, the "result" field holds the new prescription id that is passed
						// back to the caller. It is held in a local variable, so the field
						// prescriptionId is not changed.
						String prescriptionId = jsonResult.getString("result");
						Message msg = handler.obtainMessage(3);
						msg.obj = prescriptionId;
						msg.sendToTarget();
					} else if (jsonResult.has("errorMsg")) {
						String failMsg = jsonResult.getString("errorMsg");
						if (failMsg != null && failMsg.length() > 0) {
							Message msg = handler.obtainMessage(5);
							msg.obj = failMsg;
							msg.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	@Override
	public void onClick(View v) {
		// This only redraws the prescription rows. The toolbar buttons are handled by click
		// instead.
		mPrescribeAdapter.notifyDataSetChanged();
	}

}
