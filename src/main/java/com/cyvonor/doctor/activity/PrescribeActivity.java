/*
 * Runs a two-pane prescribing screen. Three radio buttons set the drug type ("ZY", "KLJ" or "ZCY")
 * and a left list picks a section. The right list shows catalog and prescription rows for the
 * first two types, and a drug picker with a cart for "ZCY". Worker threads post form requests,
 * parse the replies, cache catalog lists in listMap by key and signal the main-thread handler,
 * which redraws only if the current selection still matches. Choosing an entry, the add row,
 * history or done fills extras in the one launch intent and starts the next screen, and an OK
 * result for request 27 finishes this screen with that result.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.Catalog;
import com.cyvonor.model.CatalogList;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.MedicineList;
import com.cyvonor.model.PrescriptionList;
import com.cyvonor.util.WebRequestUtils;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrescribeActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	/**
	 * Backs every AdapterRight built here; handlers clear and refill it in place, so
	 * notifyDataSetChanged is enough unless a new adapter is made.
	 */
	private List<Catalog> mCataLogList;
	/**
	 * Labels of the left pane; the radio handlers refill it with exactly three entries, so
	 * positions 0 to 2 carry the meaning tested in the click listener.
	 */
	private List<String> mLeftList;
	/**
	 * ViewInject binds each field by id, and for these three routes the click to the click method.
	 */
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView goBackIv;
	@ViewInject(click = "click", id = R.id.history)
	private TextView historyTV;
	@ViewInject(click = "click", id = R.id.done_btn)
	private Button mDoneBtn;
	@ViewInject(id = R.id.listview_left)
	private ListView mListViewLeft;
	@ViewInject(id = R.id.listview_right)
	private ListView mListViewRight;
	/**
	 * onCheckedChanged listens to these only after initView has checked radio1.
	 */
	@ViewInject(id = R.id.radio_1)
	private RadioButton radio1;
	@ViewInject(id = R.id.radio_2)
	private RadioButton radio2;
	@ViewInject(id = R.id.radio_3)
	private RadioButton radio3;

	/**
	 * Strips under the radios, green for the checked one and transparent otherwise.
	 */
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(id = R.id.select_iv_3)
	private View selectIV3;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	/**
	 * Bar with the cart badge and total, shown only while the type is "ZCY".
	 */
	@ViewInject(id = R.id.buy_rl)
	private RelativeLayout mBuyRL;
	@ViewInject(id = R.id.unread_msg_number)
	private TextView mCartCountTV;
	@ViewInject(id = R.id.total_tv)
	private TextView mTotalTV;

	/**
	 * Cache of catalog lists by key: "new"+type for the fixed entries made in initData,
	 * "common"+type for the doctor's common prescriptions, the bare type for catalogs by effect,
	 * and a catalogId for that catalog's prescriptions. Worker threads write it and the UI thread
	 * reads it.
	 */
	private Map<String, ArrayList<Catalog>> listMap;

	/**
	 * Taken from the launch intent and sent with the doctor-specific requests.
	 */
	private String doctorAccountNo;
	/**
	 * Current drug type; initView sets "ZY" and the radio handler changes it. Threads that copy it
	 * at construction keep that copy.
	 */
	private String drugType = "";
	private AdapterLeft mAdapterLeft;
	private AdapterRight mAdapterRight;
	private DrugBuyAdapter mMedicineAdapter;
	private List<Medicine> mMedicineList0;// 常用药
	private List<Medicine> mMedicineList1;// 中草药及中成药
	private List<Medicine> mMedicineList2;// 西药
	/**
	 * Medicines whose quantity is above zero; onClick adds one on its first plus and removes it
	 * when its quantity returns to 0.
	 */
	private List<Medicine> mMedicineCart;// 购物车
	/**
	 * Search results shared by both watchers and cleared before each filtering.
	 */
	private List<Medicine> mMedicineListShow;// 搜索结果
	/**
	 * watcher1 filters list 1 and watcher2 filters list 2; the left click listener removes the
	 * other before attaching one.
	 */
	private TextWatcher watcher1;
	private TextWatcher watcher2;
	/**
	 * The launch intent, reused for every screen started here, so an extra set for one launch
	 * stays for the next unless overwritten or removed.
	 */
	private Intent intent;
	
	/**
	 * Keys of loads in progress: "common"+type, a bare type, a catalogId, or "ZCY0", "ZCY1" and
	 * "ZCY2" for the three drug lists. Each thread removes its key whether it succeeds or fails,
	 * so choosing the section again can retry a failed load.
	 */
	private ArrayList<String> loadingStr;

	// 1: 处方分类加载完成, 2: 药品列表加载完成
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Results are applied only if the left list still shows the tab that asked for
				// them, and catalogs only under the drug type they were asked for; a late reply
				// for another tab or type stays cached in listMap and is used the next time that
				// tab is chosen.
				if (mAdapterLeft.getSelection() == 1) {
					// This branch ignores msg.obj and reads "common" plus the current type. For
					// example, under "KLJ" a reply stored as "commonKLJ" is shown, while a missing
					// key leaves the list as it was.
					if (listMap.containsKey("common" + drugType)) {
						mCataLogList.clear();
						mCataLogList.addAll(listMap.get("common" + drugType));
						mAdapterRight = new AdapterRight(PrescribeActivity.this,
								mCataLogList);
						// For position 1 under "ZY" or "KLJ", the right list gets one extra last
						// row, the add row, which the right click listener turns into a new common
						// prescription.
						if (mAdapterLeft.checkedPosition == 1
								&& (drugType.equals("ZY") || drugType
										.equals("KLJ"))) {
							mAdapterRight.setHasAdd(true);
						} else {
							mAdapterRight.setHasAdd(false);
						}
						mListViewRight.setAdapter(mAdapterRight);
					}
				} else if (msg.obj != null && msg.obj instanceof String
						&& mAdapterLeft.getSelection() == 2
						&& drugType.equals(msg.getData().getString("drugType"))) {
					String key = (String) msg.obj;
					if (listMap.containsKey(key)) {
						mCataLogList.clear();
						mCataLogList.addAll(listMap.get(key));
						mAdapterRight = new AdapterRight(PrescribeActivity.this,
								mCataLogList);
						mAdapterRight.setHasAdd(false);
						mListViewRight.setAdapter(mAdapterRight);
					}
				}
				break;
			case 2:
				// GetAllDrugsThread sends the drugs in obj with the target list in arg1.
				// GetDoctorDrugsThread sends an empty message after replacing mMedicineList0
				// itself, so obj is null and nothing is copied.
				if (msg.obj != null) {
					// A second load of the same tab replaces the list instead of showing it twice.
					List<Medicine> target = msg.arg1 == 1 ? mMedicineList1 : mMedicineList2;
					target.clear();
					target.addAll((List<Medicine>) msg.obj);
				}
				// Lists are filled whatever the type, but a new adapter is set only while "ZCY" is
				// shown, for whichever section is selected now.
				if (drugType != null && drugType.equals("ZCY")) {
					if (mAdapterLeft.getSelection() == 0) {
						mMedicineAdapter = new DrugBuyAdapter(
								PrescribeActivity.this, mMedicineList0);
						mListViewRight.setAdapter(mMedicineAdapter);
					} else if (mAdapterLeft.getSelection() == 1) {
						mMedicineAdapter = new DrugBuyAdapter(
								PrescribeActivity.this, mMedicineList1);
						mListViewRight.setAdapter(mMedicineAdapter);
					} else if (mAdapterLeft.getSelection() == 2) {
						mMedicineAdapter = new DrugBuyAdapter(
								PrescribeActivity.this, mMedicineList2);
						mListViewRight.setAdapter(mMedicineAdapter);
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prescribe);
		// initData must run first, because initView reads the lists, listMap and watchers it
		// creates.
		initData();
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void initData() {
		intent = getIntent();
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");

		mLeftList = new ArrayList<String>();
		mCataLogList = new ArrayList<Catalog>();
		// Fixed entries carry prescriptionId "new", which the right click listener treats as
		// starting a blank prescription. "ZY" gets three entries and "KLJ" gets one.
		ArrayList<Catalog> commonZY = new ArrayList<Catalog>();
		Catalog catalog = new Catalog();
		catalog.setName("汤剂");
		catalog.setPrescriptionId("new");
		commonZY.add(catalog);
		Catalog catalog2 = new Catalog();
		catalog2.setName("丸药");
		catalog2.setPrescriptionId("new");
		commonZY.add(catalog2);
		Catalog catalog3 = new Catalog();
		catalog3.setName("膏方");
		catalog3.setPrescriptionId("new");
		commonZY.add(catalog3);
		// The right list starts with the "ZY" entries because initView opens on "ZY" with left
		// position 0.
		mCataLogList.addAll(commonZY);
		listMap = new HashMap<String, ArrayList<Catalog>>();
		listMap.put("newZY", commonZY);
		ArrayList<Catalog> commonKLJ = new ArrayList<Catalog>();
		Catalog catalog4 = new Catalog();
		catalog4.setName("中药颗粒剂");
		catalog4.setPrescriptionId("new");
		commonKLJ.add(catalog4);
		listMap.put("newKLJ", commonKLJ);
		mMedicineList0 = new ArrayList<Medicine>();
		mMedicineList1 = new ArrayList<Medicine>();
		mMedicineList2 = new ArrayList<Medicine>();
		mMedicineCart = new ArrayList<Medicine>();
		mMedicineListShow = new ArrayList<Medicine>();
		
		loadingStr = new ArrayList<String>();

		// afterTextChanged trims and upper-cases the text, then keeps the non-group medicines of
		// list 1 whose name, pinyin or fast code contains it. For example, " ab " filters on "AB".
		// contains is case-sensitive, so letters in those fields match only where stored in upper
		// case. Empty text restores all of list 1, group rows included.
		watcher1 = new TextWatcher() {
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
				String keyword = s.toString().trim().toUpperCase();
				if (keyword != null && keyword.length() > 0) {

					Iterator<Medicine> iterator = mMedicineList1.iterator();
					mMedicineListShow.clear();
					while (iterator.hasNext()) {
						Medicine m = iterator.next();
						if ((m.getName().contains(keyword)
								|| m.getPinYin().contains(keyword) || m
								.getFastCode().contains(keyword))
								&& !m.isGroup()) {
							mMedicineListShow.add(m);
						}
					}
					mMedicineAdapter = new DrugBuyAdapter(
							PrescribeActivity.this, mMedicineListShow);
					mListViewRight.setAdapter(mMedicineAdapter);
				} else {
					mMedicineAdapter = new DrugBuyAdapter(
							PrescribeActivity.this, mMedicineList1);
					mListViewRight.setAdapter(mMedicineAdapter);
				}
			}
		};
		// Same filtering as watcher1, over list 2.
		watcher2 = new TextWatcher() {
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
				String keyword = s.toString().trim().toUpperCase();
				if (keyword != null && keyword.length() > 0) {

					Iterator<Medicine> iterator = mMedicineList2.iterator();
					mMedicineListShow.clear();
					while (iterator.hasNext()) {
						Medicine m = iterator.next();
						if ((m.getName().contains(keyword)
								|| m.getPinYin().contains(keyword) || m
								.getFastCode().contains(keyword))
								&& !m.isGroup()) {
							mMedicineListShow.add(m);
						}
					}
					mMedicineAdapter = new DrugBuyAdapter(
							PrescribeActivity.this, mMedicineListShow);
					mListViewRight.setAdapter(mMedicineAdapter);
				} else {
					mMedicineAdapter = new DrugBuyAdapter(
							PrescribeActivity.this, mMedicineList2);
					mListViewRight.setAdapter(mMedicineAdapter);
				}
			}
		};
	}

	/**
	 * Sets the starting state for "ZY" and wires both lists. It then starts the two first loads:
	 * catalogs by effect under key "ZY" and common prescriptions under "commonZY".
	 */
	private void initView() {
		radio1.setChecked(true);
		selectIV1.setBackgroundColor(Color.GREEN);
		drugType = "ZY";

		mLeftList.add("新开处方");
		mLeftList.add("常用处方");
		mLeftList.add("按功效");
		mAdapterLeft = new AdapterLeft(PrescribeActivity.this, mLeftList);
		mAdapterLeft.setSelection(0);
		mListViewLeft.setAdapter(mAdapterLeft);
		mListViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The selection is stored first so that handler messages arriving later compare
				// against the new position.
				mAdapterLeft.setSelection(position);
				mAdapterLeft.notifyDataSetChanged();
				// Under "ZCY", position 0 shows the doctor's drugs without search, position 1
				// shows list 1 with watcher1, and position 2 shows list 2 with watcher2. A load
				// starts only when the list is empty and its key is not already in loadingStr.
				if (drugType.equals("ZCY")) {
					if (position == 0) {
						mSearchET.setVisibility(View.GONE);
						mSearchET.removeTextChangedListener(watcher1);
						mSearchET.removeTextChangedListener(watcher2);
						mMedicineAdapter = new DrugBuyAdapter(
								PrescribeActivity.this, mMedicineList0);
						mListViewRight.setAdapter(mMedicineAdapter);
						if(mMedicineList0.size() == 0&&!loadingStr.contains("ZCY0")){
							loadingStr.add("ZCY0");
							new GetDoctorDrugsThread().start();
						}
					} else if (position == 1) {
						mSearchET.setVisibility(View.VISIBLE);
						mSearchET.removeTextChangedListener(watcher2);
						// The box is emptied before watcher1 is attached, so the newly shown list
						// opens unfiltered.
						mSearchET.setText("");
						mSearchET.addTextChangedListener(watcher1);
						mMedicineAdapter = new DrugBuyAdapter(
								PrescribeActivity.this, mMedicineList1);
						mListViewRight.setAdapter(mMedicineAdapter);
						if(mMedicineList1.size() == 0&&!loadingStr.contains("ZCY1")){
							loadingStr.add("ZCY1");
							// The type sent decides the target: "ZCY" fills list 1 and "XY" fills
							// list 2, through arg1 of message 2.
							new GetAllDrugsThread("ZCY").start();
						}
					} else if (position == 2) {
						mSearchET.setVisibility(View.VISIBLE);
						mSearchET.removeTextChangedListener(watcher1);
						mSearchET.setText("");
						mSearchET.addTextChangedListener(watcher2);
						mMedicineAdapter = new DrugBuyAdapter(
								PrescribeActivity.this, mMedicineList2);
						mListViewRight.setAdapter(mMedicineAdapter);
						if(mMedicineList2.size() == 0&&!loadingStr.contains("ZCY2")){
							loadingStr.add("ZCY2");
							new GetAllDrugsThread("XY").start();
						}
					}
				} else {

					// Position 0 shows the fixed "new"+type entries without the add row. Otherwise
					// the key is "common"+type for position 1 and the bare type for position 2,
					// where name stays empty. For example, "KLJ" at position 2 gives key "KLJ".
					if (position == 0) {
						mCataLogList.clear();
						mCataLogList.addAll(listMap.get("new" + drugType));
						mAdapterRight.setHasAdd(false);
						mAdapterRight.notifyDataSetChanged();
					} else {
						String name = "";
						if (position == 1) {
							name = "common";
						}
						String regionString = name + drugType;
						// A cached list is shown at once. Otherwise a fetch starts, and the right
						// list keeps its old rows until message 1 arrives for the same selection
						// and type.
						if (listMap.containsKey(regionString)) {
							mCataLogList.clear();
							mCataLogList.addAll(listMap.get(regionString));
							if (mAdapterLeft.checkedPosition == 1
									&& (drugType.equals("ZY") || drugType
											.equals("KLJ"))) {
								mAdapterRight.setHasAdd(true);
							} else {
								mAdapterRight.setHasAdd(false);
							}
							mAdapterRight.notifyDataSetChanged();
						} else {
							if (position == 1) {
								loadingStr.add("common" + drugType);
								new GetDoctorPrescriptionThread().start();
							}else{
								if(!loadingStr.contains(regionString)&&position>0){
									loadingStr.add(regionString);
									// With true, GetCataLogsThread sends the type as catalogName
									// and stores the reply under that same key.
									new GetCataLogsThread(true,drugType).start();
								}
							}
						}
					}

				}
			}
		});
		// The first right adapter, over the seeded "ZY" entries and without the add row.
		mAdapterRight = new AdapterRight(PrescribeActivity.this, mCataLogList);
		mAdapterRight.setHasAdd(false);
		mListViewRight.setAdapter(mAdapterRight);
		mListViewRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// "ZCY" rows are driven by their plus and minus buttons, so a click on the row
				// itself does nothing.
				if (drugType.equals("ZCY")) {
					return;
				}
				// Positions below the size are catalog rows; the one past the end can only be the
				// add row, which exists when hasAdd is set.
				if (position < mCataLogList.size()) {
					Catalog catalog = mCataLogList.get(position);
					String catalogId = catalog.getCatalogId();
					// A row with a prescriptionId opens the adjust screen, as a blank prescription
					// for "new" or as the existing one by id with its processing way. A row with
					// only a catalogId is a catalog by effect, and its prescriptions replace the
					// list.
					if (catalog.getPrescriptionId() != null
							&& catalog.getPrescriptionId().length() > 0) {
						if (catalog.getPrescriptionId().equals("new")) {
							intent.putExtra("drugType", drugType);
							intent.putExtra("isNew", true);
							// The add row's mark stays in the shared intent, so it is cleared here.
							intent.putExtra("addCommon", false);
							// So does the done button's cart, which the adjust screen would take for its drugs.
							intent.removeExtra("list");
							// The processing way comes from the position: 0 gives 0, 1 gives 1 and
							// 2 gives 3. For example, "汤剂" at position 0 sends 0 and "膏方" at
							// position 2 sends 3.
							if(position == 2){
								intent.putExtra("processingWay", 3);
							}else{
								intent.putExtra("processingWay", position);
							}
							intent.setClass(PrescribeActivity.this,
									PrescribeAdjustActivity.class);
							// Request 27; an OK result makes onActivityResult pass the result on
							// and finish.
							PrescribeActivity.this.startActivityForResult(
									intent, 27);
						} else {
							intent.putExtra("prescriptionId",
									catalog.getPrescriptionId());
							intent.putExtra("drugType", drugType);
							intent.putExtra("isNew", false);
							intent.removeExtra("list");
							intent.putExtra("processingWay",
									catalog.getProcessingWay());
							intent.setClass(PrescribeActivity.this,
									PrescribeAdjustActivity.class);
							PrescribeActivity.this.startActivityForResult(
									intent, 27);
						}
					} else {
						if (catalogId != null && catalogId.length() > 0) {
							if (listMap.containsKey(catalogId)) {
								mCataLogList.clear();
								mCataLogList.addAll(listMap.get(catalogId));
								mAdapterRight.notifyDataSetChanged();
							} else {
								if(!loadingStr.contains(catalogId)){
									// The list is emptied while loading so the old rows can't be
									// chosen meanwhile. A second click on the same catalog during
									// the load does nothing.
									mCataLogList.clear();
									mAdapterRight.notifyDataSetChanged();
									loadingStr.add(catalogId);
									new GetPrescriptionThread(catalogId).start();
								}
							}
						}
					}
				} else {
					// The add row opens the adjust screen with addCommon set, under request 1.
					// onActivityResult then appends the returned prescription to the common list.
					intent.putExtra("drugType", drugType);
					intent.putExtra("isNew", true);
					intent.putExtra("addCommon", true);
					// An entry opened before left its processing way in the shared intent.
					intent.removeExtra("processingWay");
					intent.removeExtra("list");
					intent.setClass(PrescribeActivity.this,
							PrescribeAdjustActivity.class);
					startActivityForResult(intent, 1);
				}

			}
		});
		// 网络获取
		loadingStr.add(drugType);
		// Each key is added before its thread starts and matches the key that thread removes when
		// it ends.
		new GetCataLogsThread(true,drugType).start();
		loadingStr.add("common" + drugType);
		new GetDoctorPrescriptionThread().start();
		selectIV2.setBackgroundColor(Color.TRANSPARENT);
		selectIV3.setBackgroundColor(Color.TRANSPARENT);
		// The listeners are attached after radio1 was checked at the top, so that first check does
		// not run onCheckedChanged.
		radio1.setOnCheckedChangeListener(this);
		radio2.setOnCheckedChangeListener(this);
		radio3.setOnCheckedChangeListener(this);
	}

	/**
	 * History opens the history screen under request 27, and back finishes. Done sums the cart
	 * quantities, for example 2 and 1 to give 3. With 0 it shows a toast; otherwise it sends the
	 * cart as "list" with the type to the confirm screen.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.history:
			intent.setClass(PrescribeActivity.this,
					PrescribeHistoryActivity.class);
			this.startActivityForResult(intent, 27);
			break;
		case R.id.toback:
			finish();
			break;
		case R.id.done_btn:
			int count = 0;
			for (Medicine m : mMedicineCart) {
				count += m.getQty();
			}
			if (count < 1) {
				Toast.makeText(this, "请选择药品", Toast.LENGTH_SHORT).show();
			} else {
				intent.putExtra("drugType", drugType);
				intent.setClass(PrescribeActivity.this,
						PrescribeConfirmMedicineActivity.class);
				// The cart was created as an ArrayList, which implements Serializable, so the cast
				// holds.
				intent.putExtra("list", (Serializable) mMedicineCart);
				startActivityForResult(intent, 27);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new common prescription returned by the add flow is appended both to the shown list
		// and to the "common"+type cache. The shown list is a copy made by addAll, so each needs
		// the add.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			String name = data.getStringExtra("name");
			String id = data.getStringExtra("id");
			if (name != null && name.length() > 0 && id != null
					&& id.length() > 0) {
				Catalog catalog2 = new Catalog();
				catalog2.setName(name);
				catalog2.setPrescriptionId(id);
				mCataLogList.add(catalog2);
				mAdapterRight.notifyDataSetChanged();
				listMap.get("common" + drugType).add(catalog2);
			}
		} else if (requestCode == 27 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}

	}

	/**
	 * The checked radio sets the type and resets both panes, and the unchecked one clears its
	 * strip.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == radio1) {
			if (isChecked) {
				selectIV1.setBackgroundColor(Color.GREEN);
				mBuyRL.setVisibility(View.GONE);
				mCartCountTV.setVisibility(View.GONE);
				drugType = "ZY";
				mLeftList.clear();
				mLeftList.add("新开处方");
				mLeftList.add("常用处方");
				mLeftList.add("按功效");

				// Leaving for "ZY" or "KLJ" zeroes every cart medicine and empties the cart, so
				// the "ZCY" rows show 0 again on return.
				for (Medicine medicine : mMedicineCart) {
					medicine.setQty(0);
				}
				mMedicineCart.clear();
				mAdapterLeft.setSelection(0);
				mAdapterLeft.notifyDataSetChanged();
				mCataLogList.clear();
				mCataLogList.addAll(listMap.get("new" + drugType));
				mAdapterRight = new AdapterRight(PrescribeActivity.this,
						mCataLogList);
				mAdapterRight.setHasAdd(false);
				mListViewRight.setAdapter(mAdapterRight);
			} else {
				selectIV1.setBackgroundColor(Color.TRANSPARENT);
			}
		} else if (buttonView == radio2) {
			if (isChecked) {
				selectIV2.setBackgroundColor(Color.GREEN);
				mBuyRL.setVisibility(View.GONE);
				mCartCountTV.setVisibility(View.GONE);
				drugType = "KLJ";

				mLeftList.clear();
				mLeftList.add("新开处方");
				mLeftList.add("常用处方");
				mLeftList.add("按功效");
				for (Medicine medicine : mMedicineCart) {
					medicine.setQty(0);
				}
				mMedicineCart.clear();
				mAdapterLeft.setSelection(0);
				mAdapterLeft.notifyDataSetChanged();
				mCataLogList.clear();
				mCataLogList.addAll(listMap.get("new" + drugType));
				mAdapterRight = new AdapterRight(PrescribeActivity.this,
						mCataLogList);
				mAdapterRight.setHasAdd(false);
				mListViewRight.setAdapter(mAdapterRight);
			} else {
				selectIV2.setBackgroundColor(Color.TRANSPARENT);
			}
		} else if (buttonView == radio3) {
			if (isChecked) {
				// The total starts at zero, since the cart is empty whenever "ZCY" is entered
				// after either other type. The doctor's drugs are loaded only if list 0 is empty
				// and not already loading.
				mTotalTV.setText("共0盒药");
				selectIV3.setBackgroundColor(Color.GREEN);
				mSearchET.setVisibility(View.GONE);

				mBuyRL.setVisibility(View.VISIBLE);
				mCartCountTV.setVisibility(View.GONE);

				drugType = "ZCY";
				mBuyRL.setVisibility(View.VISIBLE);
				mLeftList.clear();
				mLeftList.add("常用药");
				mLeftList.add("中西药及中成药");
				mLeftList.add("西药");
				mAdapterLeft.setSelection(0);
				mAdapterLeft.notifyDataSetChanged();
				mMedicineAdapter = new DrugBuyAdapter(PrescribeActivity.this,
						mMedicineList0);
				mListViewRight.setAdapter(mMedicineAdapter);
				if (mMedicineList0.size() == 0&&!loadingStr.contains("ZCY0")) {
					loadingStr.add("ZCY0");
					new GetDoctorDrugsThread().start();
				}
			} else {
				// Hiding the box and detaching both watchers stops later typing from replacing the
				// right list under another type.
				selectIV3.setBackgroundColor(Color.TRANSPARENT);
				mSearchET.setVisibility(View.GONE);
				mSearchET.removeTextChangedListener(watcher1);
				mSearchET.removeTextChangedListener(watcher2);
			}
		}

	}

	@Override
	public void onClick(View v) {
		// DrugBuyAdapter tags each button with its row's quantity view, which is tagged with the
		// row's Medicine, so the click finds its medicine without a position lookup.
		if (v.getTag() != null && v.getTag() instanceof TextView) {
			TextView numberTV = (TextView) v.getTag();
			if (numberTV.getTag() != null
					&& numberTV.getTag() instanceof Medicine) {
				Medicine m = (Medicine) numberTV.getTag();
				switch (v.getId()) {
				case R.id.minus_iv:
					// Minus stops at 0, and removing a medicine that is not in the cart leaves the
					// list unchanged. The badge hides once the cart is empty.
					if (m.getQty() > 0) {
						m.setQty(m.getQty() - 1);
						numberTV.setText("" + m.getQty());
					}
					if (m.getQty() == 0) {
						mMedicineCart.remove(m);
					}
					int count = 0;
					for (Medicine m2 : mMedicineCart) {
						count += m2.getQty();
					}
					mCartCountTV.setText("" + count);
					mTotalTV.setText("共" + count + "盒药");
					if (mMedicineCart.size() == 0) {
						mCartCountTV.setVisibility(View.INVISIBLE);
					}
					break;
				case R.id.plus_iv:
					// A medicine enters the cart only on its 0 to 1 step, so it appears once. For
					// example, plus twice on A and once on B gives cart [A, B] and "共3盒药".
					if (m.getQty() == 0) {
						mMedicineCart.add(m);
					}
					m.setQty(m.getQty() + 1);
					mCartCountTV.setVisibility(View.VISIBLE);
					count = 0;
					for (Medicine m2 : mMedicineCart) {
						count += m2.getQty();
					}
					mCartCountTV.setText("" + count);
					mTotalTV.setText("共" + count + "盒药");
					numberTV.setText("" + m.getQty());
					break;
				}
			}
		}

	}

	/**
	 * Loads the doctor's common prescriptions for the drugType current when the thread is made, so
	 * switching radios during the request still stores the result under the type it asked for.
	 */
	private class GetDoctorPrescriptionThread extends Thread {
		private String drugType = PrescribeActivity.this.drugType;

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				map.put("drugType", drugType);
				Log.e("drugType", drugType);
				String result = WebRequestUtils.getInstance(
						getApplicationContext())
						.synPost(
								"https://m.prescribe.example/gateway/getDoctorPrescriptions.action",
								map);
				if (result != null && result.length() > 0) {
					Log.e("获取处方分类common" + drugType + "返回值", result);
					JSONObject json = new JSONObject(result);
					String errorCode = json.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONArray jar = json.getJSONArray("prescriptions");
						ArrayList<Catalog> list = new ArrayList<Catalog>();
						int size = jar.length();
						if (size > 0) {
							for (int i = 0; i < size; i++) {
								JSONObject join = jar.getJSONObject(i);
								if (join != null) {
									Catalog cl = new Catalog();
									cl.setPrescriptionId(join
											.getString("prescriptionId"));
									cl.setName(join.getString("name"));
									if (join.has("processingWay")) {
										cl.setProcessingWay(join
												.getInt("processingWay"));
									}
									list.add(cl);
								}
							}
						}
						listMap.put("common" + drugType, list);
						handler.sendEmptyMessage(1);
					}
				}
				loadingStr.remove("common" + drugType);
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove("common" + drugType);
			}
			super.run();
		}
	}

	/**
	 * Renders the left labels and holds checkedPosition, the selection that the handler and click
	 * listeners read; the listeners use only positions, not items.
	 */
	private class AdapterLeft extends BaseAdapter {

		private List<String> list;
		private LayoutInflater inflater;
		private int checkedPosition;

		AdapterLeft(Context context, List<String> list) {
			this.list = list;
			inflater = LayoutInflater.from(context);
			checkedPosition = 0;
		}

		int getSelection() {
			return checkedPosition;
		}

		void setSelection(int position) {
			this.checkedPosition = position;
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
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_prescribe_left,
						null);
			}
			TextView tv = (TextView) convertView
					.findViewById(R.id.prescribe_tv);
			tv.setText(list.get(position));
			ImageView dividerV = (ImageView) convertView
					.findViewById(R.id.divider);
			if (checkedPosition == position) {
				convertView.setBackgroundColor(Color.WHITE);
				tv.setTextColor(getResources().getColor(R.color.green_button));
				dividerV.setVisibility(View.VISIBLE);
			} else {
				convertView.setBackgroundColor(getResources().getColor(
						R.color.bg_gray));
				tv.setTextColor(getResources().getColor(R.color.black));
				dividerV.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}

	/**
	 * Renders catalog names plus an optional add row. The constructor defaults hasAdd to true, and
	 * each place that builds one here calls setHasAdd straight after.
	 */
	private class AdapterRight extends BaseAdapter {

		private List<Catalog> list;
		private boolean hasAdd;
		private LayoutInflater inflater;

		AdapterRight(Context context, List<Catalog> list) {
			this.list = list;
			this.hasAdd = true;
			inflater = LayoutInflater.from(context);
		}

		void setHasAdd(boolean hasAdd) {
			this.hasAdd = hasAdd;
		}

		@Override
		public int getCount() {
			if (list != null) {
				// For example, 3 catalogs with hasAdd give 4 rows, and position 3 is the add row.
				return list.size() + (hasAdd ? 1 : 0);
			} else {
				return 0 + (hasAdd ? 1 : 0);
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Two view types let the ListView recycle catalog rows and the add row separately, so
		 * getView can inflate only when convertView is null.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (position < list.size()) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				if (getItemViewType(position) == 0) {
					convertView = inflater.inflate(
							R.layout.item_prescribe_right_more, null);
				} else {
					convertView = inflater.inflate(
							R.layout.item_new_prescription, null);
				}
			}
			// The add row binds no data and is shown as inflated.
			if (getItemViewType(position) == 0) {
				Catalog catalog = list.get(position);
				TextView tv = (TextView) convertView
						.findViewById(R.id.prescribe_tv);
				if (catalog.getName() != null) {
					tv.setText(catalog.getName());
				} else {
					tv.setText("");
				}
			}
			return convertView;
		}
	}

	/**
	 * Fetches the drugs of the type it was given, grouped by catalog.
	 */
	private class GetAllDrugsThread extends Thread {
		private String drugType;
		GetAllDrugsThread(String drugType){
			this.drugType = drugType;
		}
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("drugType", drugType);
				Log.e("drugType", drugType);
				map.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				String result = WebRequestUtils.getInstance(
						getApplicationContext())
						.synPost(
								"https://m.prescribe.example/gateway/getCatalogDrugsByDrugTypeV2.action",
								map);
				if (result != null && result.length() > 0) {
					Log.e("获取" +drugType+ "返回值", result);
					JSONObject json = new JSONObject(result);
					if (json.has("errorCode") && json.getString("errorCode")!=null&&json.getString("errorCode").equals("ACK")) {
						
						JSONArray jar = json.getJSONArray("catalogs");
						if (jar != null && jar.length() > 0) {
							int len = jar.length();
							Gson gs = new Gson();
							List<Medicine> drugs = new ArrayList<Medicine>();
							// Each named catalog contributes a Medicine made from its name,
							// followed by its drugs; nameless catalogs are skipped. For example,
							// catalogs A with 3 drugs and B with 2 give 7 entries.
							for (int i = 0; i < len; i++) {
								MedicineList ml = gs.fromJson(jar.getString(i),
										MedicineList.class);
								if (ml.getCatalogName() != null) {
									drugs.add(new Medicine(ml.getCatalogName()));
									drugs.addAll(ml.getDrugs());
								}
							}
							// The target list may back the adapter shown, so message 2 carries the
							// drugs to the handler, which puts them in on the UI thread: arg1 1 for
							// ZCY (list 1), 2 for XY (list 2). Callers start this only when the
							// target list is empty.
							handler.obtainMessage(2, drugType.equals("ZCY") ? 1 : 2, 0, drugs).sendToTarget();
						}
					}
				}
				// Keys map back by type, "ZCY" to "ZCY1" and "XY" to "ZCY2", matching what the
				// left click listener added; an empty or failed reply leaves the list empty so a
				// later click retries.
				if(drugType.equals("ZCY")){
					loadingStr.remove("ZCY1");
				}else if(drugType.equals("XY")){
					loadingStr.remove("ZCY2");
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(drugType.equals("ZCY")){
					loadingStr.remove("ZCY1");
				}else if(drugType.equals("XY")){
					loadingStr.remove("ZCY2");
				}
			}
			super.run();
		}

	}

	/**
	 * Fetches catalogs, sending inputStr as catalogName when isCataLogs is true and as parentId
	 * otherwise; both calls here pass true.
	 */
	private class GetCataLogsThread extends Thread {
		private boolean isCataLogs;
		private String inputStr;
		/**
		 * Copied on the UI thread when the thread object is made, so the handler can tell whether
		 * the type has changed since.
		 */
		private String drugType = PrescribeActivity.this.drugType;

		GetCataLogsThread(boolean isCataLogs, String inputStr) {
			this.isCataLogs = isCataLogs;
			this.inputStr = inputStr;
		}

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				if (isCataLogs) {
					map.put("catalogName", inputStr);
					Log.e("catalogName", inputStr);
				} else {
					map.put("parentId", inputStr);
					Log.e("parentId", inputStr);
				}
				String result = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.prescribe.example/gateway/getCatalogs.action", map);
				if (result != null && result.length() > 0) {
					Log.e("获取处方分类" + inputStr + "返回值", result);
					Gson go = new Gson();
					CatalogList res = go.fromJson(result,
							CatalogList.class);
					// On "ACK" the catalogs are cached under inputStr, and message 1 carries that
					// key and the captured type.
					if (res != null && res.getErrorCode() != null
							&& res.getErrorCode().equals("ACK")) {
						listMap.put(inputStr, res.getCatalogs());
						Message msg = handler.obtainMessage(1);
						msg.obj = inputStr;
						msg.getData().putString("drugType", drugType);
						msg.sendToTarget();
					}
				}
				loadingStr.remove(inputStr);
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove(inputStr);
			}
			super.run();
		}

	}

	/**
	 * Fetches one catalog's prescriptions by catalogId and caches them under that id. Its message
	 * has the same shape as GetCataLogsThread's, so the handler shows it only under selection 2
	 * and the same type.
	 */
	private class GetPrescriptionThread extends Thread {
		private String inputStr;
		private String drugType = PrescribeActivity.this.drugType;

		GetPrescriptionThread(String inputStr) {
			this.inputStr = inputStr;
		}

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("catalogId", inputStr);
				Log.e("catalogId", inputStr);
				String result = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.prescribe.example/gateway/getCatalogPrescriptions.action", map);
				if (result != null && result.length() > 0) {
					Log.e("获取处方分类" + inputStr + "返回值", result);
					Gson go = new Gson();
					PrescriptionList res = go.fromJson(result,
							PrescriptionList.class);
					if (res != null && res.getErrorCode() != null
							&& res.getErrorCode().equals("ACK")) {
						listMap.put(inputStr, res.getCatalogs());
						Message msg = handler.obtainMessage(1);
						msg.obj = inputStr;
						msg.getData().putString("drugType", drugType);
						msg.sendToTarget();
					}
				}
				loadingStr.remove(inputStr);
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove(inputStr);
			}
			super.run();
		}

	}

	/**
	 * Sends the outer drugType as read at run time; both start sites reach it with the type set to
	 * "ZCY".
	 */
	private class GetDoctorDrugsThread extends Thread {

		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				map.put("drugType", drugType);
				Log.e("drugType", drugType);
				String result = WebRequestUtils.getInstance(
						getApplicationContext())
						.synPost(
								"https://m.prescribe.example/gateway/getDoctorPopDrugs.action",
								map);
				if (result != null && result.length() > 0) {
					Log.e("获取常用药返回值", result);
					Gson gs = new Gson();
					MedicineList ml = gs.fromJson(result, MedicineList.class);
					if (ml.getErrorCode() != null
							&& ml.getErrorCode().equals("ACK")) {
						// Unlike GetAllDrugsThread, this replaces the list reference instead of
						// filling the old list; message 2 then shows list 0 if the left selection
						// is 0 and the type is still "ZCY".
						mMedicineList0 = ml.getDrugs();
						handler.sendEmptyMessage(2);
					}
				}
				loadingStr.remove("ZCY0");
			} catch (Exception e) {
				e.printStackTrace();
				loadingStr.remove("ZCY0");
			}
			super.run();
		}
	}

	/**
	 * Shows medicines as title rows where isGroup is set, and as pick rows with name, spec,
	 * quantity and minus and plus buttons wired to the activity's onClick. Two view types keep
	 * recycled views matched to the row kind.
	 */
	private class DrugBuyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Medicine> mList;

		DrugBuyAdapter(Context context, List<Medicine> list) {
			inflater = LayoutInflater.from(context);
			mList = list;
		}

		@Override
		public int getCount() {
			if (mList != null) {
				return mList.size();
			} else {
				return 0;
			}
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
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			if (mList.get(position).isGroup()) {
				return 0;
			} else {
				return 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Medicine m = mList.get(position);
			if (m.isGroup()) {
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.adapter_prescribe_right_drug_group, null);
				}
				TextView titleTV = (TextView) convertView
						.findViewById(R.id.contactitem_catalog);
				titleTV.setText(m.getName());
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.adapter_prescribe_right_drug_pick, null);
				}
				TextView nameTV = (TextView) convertView
						.findViewById(R.id.name);
				TextView formatTV = (TextView) convertView
						.findViewById(R.id.format);
				View minusIV = convertView
						.findViewById(R.id.minus_iv);
				View plusIV = convertView
						.findViewById(R.id.plus_iv);
				TextView numberTV = (TextView) convertView
						.findViewById(R.id.amount_tv);
				// Tags are set again on each bind, so a recycled row's buttons point at the
				// medicine it now shows.
				numberTV.setTag(m);
				minusIV.setTag(numberTV);
				plusIV.setTag(numberTV);
				minusIV.setOnClickListener(PrescribeActivity.this);
				plusIV.setOnClickListener(PrescribeActivity.this);
				if (m != null) {
					if (m.getName() != null) {
						nameTV.setText(m.getName());
					}
					if (m.getSpec() != null) {
						formatTV.setText(m.getSpec());
					}
					// The quantity is read from the Medicine itself, so counts survive scrolling
					// and adapter rebuilds.
					numberTV.setText("" + m.getQty());
				}
			}
			return convertView;
		}

	}
}
