/*
 * Shows a doctor the inquiry sheets in one catalog and lets them open, search or save a sheet.
 * onCreate reads the account from the "data" preferences and reads the catalog and group from the
 * intent. If childNum is above zero, subcatalogs are fetched first and refreshCatalogList selects
 * the first one and loads its sheets; otherwise sheets for catalogId load directly. onSuccess
 * routes each reply by URL to MyHandler, which parses it into catalogList or detailList and posts
 * a second message to redraw. Saving a sheet runs a blocking request on a background thread whose
 * reply also goes through the handler.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.CatalogAdapterV4;
import com.cyvonor.model.DoctorInquirySheet;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.MyTextView;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorInquirySheetActivity extends BaseActivity implements
		View.OnClickListener, WebRequestUtils.CallBack<String> {

	/**
	 * Message codes handled in MyHandler.handleMessage; onSuccess posts a literal 5 for sheet
	 * lists and a literal 6, equal to LOAD_CATALOG_SUCCESS, for catalogs.
	 */
	private final static int SUCCESS = 1;
	private final static int ADAPTER_SYNC = 2;
	private final static int FAIL = 3;
	private final static int LOAD_CATALOG_SUCCESS = 6;
	private final static int CATALOG_ADAPTER_SYNC = 7;
	private final static int ADD_DOCTOR_INQUIRY_SEETS = 10;
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	private DetailAdapter mAdapter;

	private Context context;
	private String accountNo;
	/**
	 * DetailAdapter holds this same list, so it is cleared and refilled in place and the adapter
	 * is then notified rather than given a new list.
	 */
	private List<DoctorInquirySheet> detailList = new ArrayList<DoctorInquirySheet>();
	private DialogMsgOpt forceDialog;
	@ViewInject(id = R.id.tv_title)
	private TextView titleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView backIV;
	@ViewInject(click = "click", id = R.id.iv_close)
	private ImageView closeIV;
	private MyHandler handler;
	@ViewInject(id = R.id.search_edittext)
	private EditText mSearchET;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	private String searchKeyword;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	@ViewInject(id = R.id.search_ll)
	private RelativeLayout searchLL;
	@ViewInject(id = R.id.lv_top1_catalogs)
	private ListView top1LV;
	private CatalogAdapterV4 catalogAdapter;
	/**
	 * Starts as the parent catalog from the intent and is sent as parentId when loading
	 * subcatalogs; once a subcatalog is chosen it is overwritten with that id, and every sheet
	 * request sends its current value.
	 */
	private String catalogId;
	private String catalogName;
	private String groupType, groupName, groupNo;
	/**
	 * Number of subcatalogs under the intent's catalog; above zero the side catalog list is shown
	 * and sheets are loaded only after a subcatalog is selected.
	 */
	private int childNum = 0;
	private SharedPreferences sharedata;
	private List<DrugCatalog> catalogList = new ArrayList<DrugCatalog>();
	/**
	 * Id highlighted in the catalog list; it stays null until a subcatalog is picked, or is set to
	 * catalogId when there are no subcatalogs.
	 */
	private String selectedCatalog;
	private String patientAccountNo;
	private String entryClass;
	/**
	 * Set from the long-pressed row just before the save thread starts; the thread reads it when
	 * building its request.
	 */
	private Long sheetId;
	private TextWatcher watcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_inquiry_sheet);
		context = this;
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");
		entryClass = getIntent().getStringExtra("entryClass");
		// The handler is created here on the main thread, so all parsing and list updates it
		// dispatches run there even if onSuccess is called from another thread.
		handler = new MyHandler(this);
		catalogId = getIntent().getStringExtra("catalogId");
		catalogName = getIntent().getStringExtra("catalogName");
		childNum = getIntent().getIntExtra("childNum", 0);
		titleTV.setText(catalogName);
		mListView = findViewById(R.id.listview);
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Passes the tapped sheet to the send screen with request code 27. The sheet id
				// and the optional price and drug id go as strings, favorite falls back to 0 when
				// null, and the group fields are added only when groupType is not blank.
				Intent i = new Intent();
				DoctorInquirySheet sheet = detailList.get(pos);
				i.setClass(DoctorInquirySheetActivity.this,
						DoctorInquirySheetSendActivity.class);
				i.putExtra("entryClass", entryClass);
				i.putExtra("patientAccountNo", patientAccountNo);
				i.putExtra("title", sheet.getTitle());
				i.putExtra("sheetId", sheet.getSheetId()+"");
				i.putExtra("pageUrl", sheet.getPageUrl());
				i.putExtra("sheetType", sheet.getSheetType());
				i.putExtra("favorite", sheet.getFavorite() == null ? 0 : sheet
						.getFavorite());
				if (sheet.getUnitPrice() != null) {
					i.putExtra("unitPrice", sheet.getUnitPrice() + "");
				}
				if (sheet.getDrugId() != null) {
					i.putExtra("drugId", sheet.getDrugId() + "");
				}
				if (UtilString.isNotBlank(groupType)) {
					i.putExtra("groupNo", groupNo);
					i.putExtra("groupType", groupType);
					i.putExtra("groupName", groupName);
				}

				startActivityForResult(i, 27);
			}
		});

		registerForContextMenu(mListView);
		// initCatalogView runs before selectedCatalog is assigned below, so the catalog adapter
		// starts with a null selection; refreshCatalogList sets the real selection once catalogs
		// arrive.
		initCatalogView();
		initSearchView();
		if (childNum > 0) {
			loadCatalogs();
			top1LV.setVisibility(View.VISIBLE);
		} else {
			top1LV.setVisibility(View.GONE);
			selectedCatalog = catalogId;
			loadInquirySheetsByCatalog();
		}
	}

	/**
	 * 初始化目录表列
	 */
	private void initCatalogView() {
		catalogAdapter = new CatalogAdapterV4(this, catalogList,
				selectedCatalog, "");
		top1LV.setAdapter(catalogAdapter);
		top1LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Picking a catalog makes it both the highlighted item and the catalogId sent with
				// the next sheet request, then reloads sheets for it; any keyword still held in
				// searchKeyword is sent as well.
				selectedCatalog = catalogList.get(position).getCatalogId();
				catalogId = selectedCatalog;
				catalogAdapter.setSelectedItem(selectedCatalog);
				catalogAdapter.notifyDataSetChanged();
				DrugCatalog catalog = catalogList.get(position);
				loadInquirySheetsByCatalog();
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The row is looked up in detailList by the menu position, and only menu item id 1 starts
		// the save request.
		final DoctorInquirySheet sheet = detailList.get(menuInfo.position);
		if (item.getItemId() == 1 && sheet != null) {
			sheetId = sheet.getSheetId();
			new addDoctorInquirySheetThead().start();
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * 按当前目录（及搜索关键字）加载问诊单
	 */
	private void loadInquirySheetsByCatalog() {
		// The keyword is added only when it is not blank, so an empty search returns the plain
		// catalog list. The reply comes back through onSuccess, which matches it on this exact
		// URL.
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo", accountNo);
		params.put("fromAccountType", "doctor");
		if (UtilString.isNotBlank(searchKeyword)) {
			params.put("searchKeyword", searchKeyword);
		}
		params.put("catalogId", catalogId);
		WebRequestUtils
				.getInstance(getApplicationContext())
				.asynPost(
						"https://m.clinic.example/gateway/getInquirySheetsByCatalogV2.action",
						params, this);
	}

	/**
	 * 加载目录表列
	 */
	private void loadCatalogs() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo", accountNo);
		params.put("fromAccountType", "doctor");
		params.put("parentId", catalogId);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/getInquirySheetCatalogs.action", params, this);
	}

	/**
	 * With no selection yet, as right after the first catalog load, the first catalog becomes
	 * selected and its sheets are requested. An empty catalog list leaves the selection empty and
	 * requests nothing.
	 */
	private void refreshCatalogList() {
		if (UtilString.isBlank(selectedCatalog)) {
			if (catalogList != null && catalogList.size() > 0) {
				selectedCatalog = catalogList.get(0).getCatalogId();
				catalogId = selectedCatalog;
				loadInquirySheetsByCatalog();
			}
		}
		catalogAdapter.setSelectedItem(selectedCatalog);
		catalogAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the server's errorMsg whatever the errorCode is; a reply that is not JSON or lacks
	 * errorMsg shows the generic network message instead.
	 */
	private void afterAddDoctorInquirySuccess(String resultJsonStr) {
		String msg = "网络异常，请稍后再试";
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			msg = jsonObject.getString("errorMsg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	private void afterLoadCatalogsSuccess(String resultJsonStr) {
		String msg;
		try {// 解析json
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			msg = jsonObject.getString("errorMsg");
			// On ACK, catalogList is replaced by the reply's catalogs. Otherwise the old list is
			// kept and errorMsg is shown. A missing errorCode, errorMsg or catalogs field throws
			// JSONException and shows the generic message.
			if (errorCode != null && errorCode.equals("ACK")) {// ACK，获取成功
				catalogList.clear();
				JSONArray commentArray = jsonObject.getJSONArray("catalogs");
				if (commentArray != null && commentArray.length() > 0) {
					for (int i = 0; i < commentArray.length(); ++i) {
						JSONObject model = commentArray.getJSONObject(i);
						DrugCatalog drugCatalog = new DrugCatalog();
						drugCatalog.setCatalogId(model.getString("catalogId"));
						drugCatalog.setCatalogName(model
								.getString("catalogName"));
						catalogList.add(drugCatalog);
					}
				}
				// Posted as its own message, so the catalog adapter is refreshed in a later pass
				// of the handler rather than inside this parse.
				handler.sendEmptyMessage(CATALOG_ADAPTER_SYNC);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msg = "网络异常，请稍后再试";
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 加载病历列表，目录中
	 */
	private void afterLoadSuccess(String resultJsonStr) {
		// Follows the same ACK rules as afterLoadCatalogsSuccess but fills detailList through
		// Gson. On a non-ACK reply the rows already shown stay as they were.
		String msg;
		try {// 解析json
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			msg = jsonObject.getString("errorMsg");
			if (errorCode != null && errorCode.equals("ACK")) {// ACK，获取成功
				detailList.clear();
				JSONArray commentArray = jsonObject
						.getJSONArray("inquirySheets");
				if (commentArray != null && commentArray.length() > 0) {
					for (int i = 0; i < commentArray.length(); ++i) {
						JSONObject model = commentArray.getJSONObject(i);
						// Each item is converted on its own, so an item whose fields don't fit
						// DoctorInquirySheet is dropped while the others load; for example, three
						// items with one bad item give two rows.
						try {
							DoctorInquirySheet sheet = new Gson().fromJson(
									model.toString(), DoctorInquirySheet.class);
							detailList.add(sheet);
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						}
					}
				}
				handler.sendEmptyMessage(ADAPTER_SYNC);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msg = "网络异常，请稍后再试";
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	private void refreshListView() {
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSuccess(final String url, final String resultJsonStr) {
		Log.e("sheet url", resultJsonStr);

		// Replies are told apart only by their URL, and a reply from any other URL is ignored.
		if (TextUtils
				.equals(url, "https://m.clinic.example/gateway/getInquirySheetsByCatalogV2.action")) {
			Message msg = handler.obtainMessage(5);
			msg.getData().putString("resultJsonStr", resultJsonStr);
			handler.sendMessage(msg);
		} else if (TextUtils.equals(url,
				"https://m.clinic.example/gateway/getInquirySheetCatalogs.action")) {
			Message msg = this.handler.obtainMessage(6);
			msg.getData().putString("resultJsonStr", resultJsonStr);
			this.handler.sendMessage(msg);
		}
	}

	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onFailure(String error) {

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Bound through the ViewInject click attribute on the back and close views.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;

		case R.id.iv_close: {
			// Clearing the text fires the watcher with a blank keyword, which hides the close icon
			// and shows the catalog list again when there are subcatalogs, but it sends no
			// request. The explicit reload below fetches the catalog's sheets without a keyword.
			mSearchET.setText("");
			searchKeyword = "";
			detailList.clear();
			mAdapter.notifyDataSetChanged();
			loadInquirySheetsByCatalog();
			hideSoftKeyboard();
		}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so a dialog that is still showing does not outlive the
		// activity's window.
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; a
	 * message that arrives after the activity is collected is dropped.
	 */
	static class MyHandler extends Handler {

		WeakReference<DoctorInquirySheetActivity> mActivity;

		MyHandler(DoctorInquirySheetActivity activity) {
			mActivity = new WeakReference<DoctorInquirySheetActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			DoctorInquirySheetActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case SUCCESS:
				Toast.makeText(activity, "更新成功", Toast.LENGTH_SHORT).show();
				break;
			case ADAPTER_SYNC:
				activity.refreshListView();
				break;
			case CATALOG_ADAPTER_SYNC:
				activity.refreshCatalogList();
				break;
			case FAIL:
				Toast.makeText(activity, msg.getData().getString("errorMsg"),
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				activity.afterLoadSuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			case LOAD_CATALOG_SUCCESS:
				activity.afterLoadCatalogsSuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			case ADD_DOCTOR_INQUIRY_SEETS:
				activity.afterAddDoctorInquirySuccess(msg.getData().getString(
						"resultJsonStr"));
				break;
			}
		}
	}

	class ViewHolder {
		TextView nameTV;
	}

	/**
	 * Shows only each sheet's title and reuses row views through the ViewHolder stored as the view
	 * tag.
	 */
	private class DetailAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<DoctorInquirySheet> balanceList;

		DetailAdapter(Context context, List<DoctorInquirySheet> balanceList) {
			inflater = LayoutInflater.from(context);
			this.balanceList = balanceList;
		}

		@Override
		public int getCount() {
			if (balanceList != null) {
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
			ViewHolder holder;
			if (convertView == null) {

				convertView = inflater.inflate(
						R.layout.adapter_doctor_inquiry_sheet_list, null);
				holder = new ViewHolder();
				holder.nameTV = convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// A null entry leaves the recycled row's previous title on screen.
			DoctorInquirySheet sheet = balanceList.get(position);
			if (sheet != null) {
				holder.nameTV.setText(sheet.getTitle());
			}

			return convertView;
		}

	}

	/**
	 * Runs the blocking synPost off the main thread. An empty reply or an exception posts nothing,
	 * so the user gets no message in those cases.
	 */
	private class addDoctorInquirySheetThead extends Thread {
		// 提交所选问诊单，结果交给 handler 处理
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				params.put("sheetId", sheetId + "");
				String data = WebRequestUtils
						.getInstance(getApplicationContext())
						.synPost(
								"https://m.clinic.example/gateway/saveDoctorInquirySheetV2.action",
								params);
				if (data != null && data.length() > 0) {
					Message msg = handler.obtainMessage(ADD_DOCTOR_INQUIRY_SEETS);
					msg.getData().putString("resultJsonStr", data);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * 初始化搜索框
	 */
	private void initSearchView() {
		watcher = new TextWatcher() {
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
				// The trimmed text becomes searchKeyword on every change. A non-blank keyword
				// hides the catalog list and requests sheets at once, so each typed character
				// sends a request.
				String keyWord = s.toString().trim();
				if (!keyWord.equals(searchKeyword)) {
					searchKeyword = keyWord;
				}

				if (UtilString.isNotBlank(keyWord)) {

					closeIV.setVisibility(View.VISIBLE);
					top1LV.setVisibility(View.GONE);
				} else {
					if (childNum > 0) {
						top1LV.setVisibility(View.VISIBLE);
					}
					closeIV.setVisibility(View.GONE);
				}
				if (UtilString.isNotBlank(searchKeyword)) {
					loadInquirySheetsByCatalog();
				}
			}
		};
		mSearchET.addTextChangedListener(watcher);
		mSearchET.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is emptied while the field has focus and is set to a 14sp "搜索" when
				// focus leaves; the close icon follows focus here as well as the text in the
				// watcher.
				if (hasFocus) {
					closeIV.setVisibility(View.VISIBLE);
					SpannableString ss = new SpannableString("");// 定义hint的值
					ss.setSpan(new AbsoluteSizeSpan(14, true), 0, ss.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体大小
																// true表示单位是sp
					mSearchET.setHint(ss);
				} else {
					closeIV.setVisibility(View.GONE);
					SpannableString ss = new SpannableString("搜索");// 定义hint的值
					ss.setSpan(new AbsoluteSizeSpan(14, true), 0, ss.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体大小
																// true表示单位是sp
					mSearchET.setHint(ss);
				}
			}

		});

		mSearchET
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The search key reloads only for a non-blank keyword but is consumed
						// either way, returning true so the editor does not act on it further.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							if (UtilString.isNotBlank(searchKeyword)) {
								loadInquirySheetsByCatalog();
							}
							return true;
						}
						return false;
					}
				});
	}

	/**
	 * 隐藏软键盘
	 */
	private void hideSoftKeyboard() {
		// Uses the decor view's window token, so the keyboard is closed for this activity's
		// window.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView()
				.getWindowToken(), 0);
	}
}
