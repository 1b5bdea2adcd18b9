/*
 * Shows a doctor's saved inquiry sheets, sheet packages and sheet catalogs, and lets the doctor
 * tick sheets to save them as a named package or send them to a patient. Each network call runs on
 * its own Thread and posts the raw JSON to MyHandler under a message code; the handler calls the
 * matching after* method on the main thread, which refills a list and notifies its adapter.
 * detailList is the shared selection state: each sheet's selected flag ("Y" marks it ticked)
 * drives the row icons, the running price, the package payload and the send payload.
 * saveSheetPackage and sendMultiSheets must store dataJson, and the delete paths must store
 * sheetId or packageId, before the thread that reads that field is started. Sending ends either by
 * closing the page or by sharing a mini-program card through the WeChat SDK.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.TipsAdapter;
import com.cyvonor.model.Doctor;
import com.cyvonor.model.DoctorInquirySheet;
import com.cyvonor.model.DoctorInquirySheetCatalog;
import com.cyvonor.model.DrugPackage;
import com.cyvonor.model.ExpressInfo;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Patient;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.TitleImageView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields tagged with ViewInject and a click name are bound to the layout by id and route their
 * clicks to click(View); the others are bound by id only.
 */
public class DoctorInquirySheetCatalogActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(id = R.id.tv_title)
	private TextView pageTitleTV;
	@ViewInject(id = R.id.select_iv_1)
	private View selectIV1;
	@ViewInject(id = R.id.select_iv_2)
	private View selectIV2;
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView backIV;
	@ViewInject(click = "click", id = R.id.rl_to_dept)
	private RelativeLayout gotoDeptRL;
    @ViewInject(click = "click", id = R.id.tv_single)
    private TextView singleTV;
    @ViewInject(click = "click", id = R.id.tv_multi)
    private TextView multiTV;
	@ViewInject(click = "click", id = R.id.tv_set_price)
	private TextView setPriceTV;
	@ViewInject(click = "click", id = R.id.tv_startchat)
	private TextView sendTV;
	@ViewInject(id = R.id.ll_bottom_menu)
	private LinearLayout bottomMenuLL;
	@ViewInject(click = "click", id = R.id.rl_menu1)
	private RelativeLayout radio1;
	@ViewInject(click = "click", id = R.id.rl_menu2)
	private RelativeLayout radio2;
	@ViewInject(id = R.id.tv_menu_text1)
	private TextView menuText1;
	@ViewInject(id = R.id.tv_menu_text2)
	private TextView menuText2;
	@ViewInject(id = R.id.lv_single_sheets)
	private ListView mListView;
    @ViewInject(id = R.id.lv_multi_sheets)
    private ListView multiListView;
	@ViewInject(id = R.id.tv_unit_price)
	private TextView unitPriceTV;
	@ViewInject(id = R.id.ll_sheets)
	private LinearLayout sheetsLL;
	@ViewInject(id = R.id.ll_catalogs)
	private LinearLayout catalogsLL;
	@ViewInject(id = R.id.lv_catalogs)
	private ListView catalogsLV;
	@ViewInject(id = R.id.ll_empty)
	private LinearLayout emptyLL;
	@ViewInject(id = R.id.tv_empty)
	private TextView emptyTV;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout selectMenuLL;
    @ViewInject(id = R.id.rl_single_sheet)
    private RelativeLayout singleMenuRL;
    @ViewInject(id = R.id.rl_multi_sheet)
    private RelativeLayout multiMenuRL;
    @ViewInject(id = R.id.rl_single_main)
    private RelativeLayout singleMainRL;
	/**
	 * Patient details taken from the launching intent and forwarded unchanged to the sheet,
	 * package and prescription screens and requests.
	 */
	private String sex;
	private String marriage;
	private String age;
    private String ageUnit;
	private SharedPreferences sharedata;
	/**
	 * Backing list of the tips ListView; initTipsView refills it in place, so TipsAdapter sees the
	 * change after a notify.
	 */
	private List<ExpressInfo> expressList = new ArrayList<ExpressInfo>();
	/**
	 * Common sheets shown in the single-sheet list; the same list object is handed to
	 * DetailAdapter, so every refill must clear and add in place rather than reassign.
	 */
	private List<DoctorInquirySheet> detailList = new ArrayList<DoctorInquirySheet>();
	private List<DrugPackage> packageList = new ArrayList<DrugPackage>();
	private List<DoctorInquirySheetCatalog> catalogList = new ArrayList<DoctorInquirySheetCatalog>();
	private MyHandler handler;
	private Context context;
	/**
	 * accountNo is the logged-in doctor read from preferences; patientAccountNo starts from the
	 * intent and is overwritten when a patient is picked, so later sends skip the target choice.
	 */
	private String accountNo, patientAccountNo;
    /**
     * 0 selects the common-sheet tab and 1 the catalog tab; it is used as an index into
     * menuTextList and radioLineList.
     */
    private int currentPage = 0;
    /**
     * 0 shows the single-sheet list and 1 the package list; changeSingleMultiMenu reads it, so set
     * it before calling that method.
     */
    private int singleMulti = 0;
	private Doctor doctor;
	private DetailAdapter mAdapter;
    private MultiAdapter multiAdapter;
	private String groupType, groupName, groupNo;
	private String fullName;
	private DialogInput dialogInput;
	private List<RelativeLayout> radioList;
	private List<View> radioLineList;
	private List<TextView> menuTextList;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;
	/**
	 * Sum of unit prices of the ticked sheets, rebuilt from zero on every toggle in checkArticle.
	 */
	private Double totalPrice = 0d;
	private TipsAdapter adapter;
	private ListView rewardsLV;
	private CatalogAdapter cAdapter;
	/**
	 * Set from the send-target choice; afterSendSheetsSuccess opens the WeChat share only when it
	 * equals "weixin".
	 */
	private String sendWay;
	/**
	 * Package name typed in the name dialog; SaveSheetPackageThread reads it, and it is cleared
	 * after a successful save so the next dialog starts empty.
	 */
	private String packageName;
	/**
	 * Prescription id and order number from the last successful send; gotoSharePage builds the
	 * share link and mini-program path from them.
	 */
	private String newPrescriptionId;
	private String orderNo;
	private IWXAPI weixinAPI;
    /**
     * Ids of the row chosen for deletion, stored from the context menu just before the delete
     * thread starts and read by that thread.
     */
    private Long sheetId;
    private String packageId;
	private String mobile;
	/**
	 * JSON array built from the ticked sheets; it is the payload of both the package-save and
	 * prescription requests, whichever ran last overwrites it.
	 */
	private String dataJson;
	private String actualPatientId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctor_inquiry_sheet_catalog);
		context = this;
		// Login name and cached doctor profile live in the private "data" preferences file.
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		accountNo = sharedata.getString("loginname", "");
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
		actualPatientId = getIntent().getStringExtra("actualPatientId");


		// The profile is stored under "doctor" plus the login name, e.g. login d001 gives key
		// doctord001; a missing key or bad JSON leaves doctor null.
		String DoctorStr = sharedata.getString("doctor" + accountNo, "");
		if (!DoctorStr.equals("")) {
			Gson gson = new Gson();
			try {
				doctor = gson.fromJson(DoctorStr, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		// Registering with the WeChat SDK here is what lets gotoSharePage's sendReq reach the
		// WeChat app later.
		weixinAPI = WXAPIFactory.createWXAPI(this, "WEIXIN_APP_ID", true);
		weixinAPI.registerApp("WEIXIN_APP_ID");
		pageTitleTV.setText("问诊量表");
		groupType = getIntent().getStringExtra("groupType");
		groupName = getIntent().getStringExtra("groupName");
		groupNo = getIntent().getStringExtra("groupNo");
		fullName = getIntent().getStringExtra("fullName");
		sex = getIntent().getStringExtra("sex");
		age = getIntent().getStringExtra("age");
		marriage = getIntent().getStringExtra("marriage");
		handler = new MyHandler(this);

		// Insertion order matters: index 0 is the common-sheet tab and index 1 the catalog tab,
		// matching currentPage in changeMenu.
		radioList = new ArrayList<RelativeLayout>();
		radioList.add(radio1);
		radioList.add(radio2);

		menuTextList = new ArrayList<TextView>();
		menuTextList.add(menuText1);
		menuTextList.add(menuText2);

		radioLineList = new ArrayList<View>();
		radioLineList.add(selectIV1);
		radioLineList.add(selectIV2);
		mAdapter = new DetailAdapter(context, detailList);
		mListView.setAdapter(mAdapter);
		// Tapping a sheet row opens the send screen for that one sheet with the patient fields and
		// sheet details.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				DoctorInquirySheet sheet = detailList.get(position);
				intent.setClass(DoctorInquirySheetCatalogActivity.this, DoctorInquirySheetSendActivity.class);
				intent.putExtra("patientAccountNo", patientAccountNo);
				intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
				intent.putExtra("fullName", fullName);
				intent.putExtra("sex", sex);
				intent.putExtra("age", age);
				intent.putExtra("marriage", marriage);
				intent.putExtra("title", sheet.getTitle());
				// sheetId is passed as a string; unitPrice and drugId are added only when present,
				// so the receiver must tolerate their absence.
				intent.putExtra("sheetId", sheet.getSheetId() + "");
				intent.putExtra("pageUrl", sheet.getPageUrl());
				// A null favorite flag is sent as 0.
				intent.putExtra("favorite", sheet.getFavorite() != null ? sheet.getFavorite().intValue() : 0);
				if(sheet.getUnitPrice() != null)
					intent.putExtra("unitPrice", sheet.getUnitPrice() + "");
				if(sheet.getDrugId() != null)
					intent.putExtra("drugId", sheet.getDrugId() + "");
				// Group fields travel only as a set and only when groupType is not blank; the same
				// rule is used for the catalog screen and the prescription request.
				if (UtilString.isNotBlank(groupType)) {
					intent.putExtra("groupNo", groupNo);
					intent.putExtra("groupType", groupType);
					intent.putExtra("groupName", groupName);
				}
				startActivityForResult(intent, 27);
			}
		});

        multiAdapter = new MultiAdapter(context, packageList);
        multiListView.setAdapter(multiAdapter);
        // Tapping a package row opens the package screen; the whole DrugPackage goes as an extra,
        // so the model must be Parcelable or Serializable.
        multiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                DrugPackage dp = packageList.get(position);
                intent.setClass(DoctorInquirySheetCatalogActivity.this, DoctorInquirySheetPackageActivity.class);
                intent.putExtra("patientAccountNo", patientAccountNo);
                intent.putExtra("drugPackage", dp);
                intent.putExtra("actualPatientId", actualPatientId != null ? actualPatientId : "");
                intent.putExtra("fullName", fullName);
                intent.putExtra("sex", sex);
                intent.putExtra("age", age);
                intent.putExtra("marriage", marriage);
                startActivityForResult(intent, 27);
            }
        });
		adapter = new TipsAdapter(context, expressList);
		rewardsLV = findViewById(R.id.lv_reward);
		rewardsLV.setAdapter(adapter);

		// Catalog rows open the sheet list of that catalog; childNum defaults to 0 when the
		// catalog has none.
		cAdapter = new CatalogAdapter(context, catalogList);
		catalogsLV.setAdapter(cAdapter);
		catalogsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				DoctorInquirySheetCatalog catalog = catalogList.get(position);
				intent.setClass(DoctorInquirySheetCatalogActivity.this, DoctorInquirySheetActivity.class);
				intent.putExtra("patientAccountNo", patientAccountNo);
				intent.putExtra("catalogId", catalog.getCatalogId() + "");
				intent.putExtra("catalogName", catalog.getCatalogName() + "");
				intent.putExtra("childNum", catalog.getChildNum() != null ? catalog.getChildNum().intValue() : 0);
				if (UtilString.isNotBlank(groupType)) {
					intent.putExtra("groupNo", groupNo);
					intent.putExtra("groupType", groupType);
					intent.putExtra("groupName", groupName);
				}
				startActivityForResult(intent, 28);
			}
		});
		// Both lists are registered so a long press builds the delete menu in onCreateContextMenu.
		registerForContextMenu(mListView);
        registerForContextMenu(multiListView);
		// The common sheets load first because the page opens on the single-sheet view;
		// changeSingleMultiMenu then applies singleMulti 0 to the toggles.
		new GetDoctorSheetsThread().start();

        changeSingleMultiMenu();
	}

    /**
     * Adds a single delete item whose group id tells onContextItemSelected which list the press
     * came from: 0 for sheets, 1 for packages. A null entry fails the instanceof test and gets no
     * menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        switch (v.getId()) {
            case R.id.lv_single_sheets:
                if(detailList.get(info.position) instanceof DoctorInquirySheet) {
                    menu.add(0, 1, 0, "删除");
                }
                break;

            case R.id.lv_multi_sheets: {
                if(packageList.get(info.position) instanceof DrugPackage) {
                    menu.add(1, 1, 0, "删除");
                }
            }
            break;
        }
    }

    /**
     * Uses the group id set in onCreateContextMenu to choose the list, copies the row's id into
     * sheetId or packageId, and starts the matching delete thread, which reads that field.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // 根据每个item上面的id来确定点击的是哪个菜单项
        if(item.getGroupId() == 0) {
            DoctorInquirySheet sheet = detailList.get(contextMenuInfo.position);
            if(sheet != null) {
                sheetId = sheet.getSheetId();
                new delDoctorInquirySheetThead().start();
            }
        } else if(item.getGroupId() == 1) {
            DrugPackage dp = packageList.get(contextMenuInfo.position);
            if(dp != null) {
                packageId = dp.getPackageId() + "";
                new delDoctorSheetPackageThead().start();
            }
        }
        return super.onContextItemSelected(item);
    }

	/**
	 * Posts the package delete and hands a non-empty response to MyHandler as code 17; an empty
	 * response or an exception posts nothing, so the list stays as it is.
	 */
	private class delDoctorSheetPackageThead extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("fromAccountNo", accountNo);
                paramMap.put("fromAccountType", "doctor");
                paramMap.put("packageId", packageId + "");
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.app.example/gateway/delDoctorSheetPackage.action", paramMap);
                if (result != null && result.length() > 0) {
                    Message msg = handler.obtainMessage(17);
                    msg.getData().putString("resultJsonStr", result);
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
	 * Same pattern as the package delete, for one common sheet, reported as code 13.
	 */
	private class delDoctorInquirySheetThead extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("fromAccountNo", accountNo);
				paramMap.put("fromAccountType", "doctor");
				paramMap.put("sheetId", sheetId + "");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.app.example/gateway/delDoctorInquirySheet.action", paramMap);
				if (result != null && result.length() > 0) {
					Message msg = handler.obtainMessage(13);
					msg.getData().putString("resultJsonStr", result);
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
     * Runs on the main thread with the response of addPrescriptionV2. On ACK the returned
     * prescription id and order number are kept for the mini-program share. Sending by "weixin"
     * then opens the share, and any other way closes the page. Any other errorCode, or bad JSON,
     * only shows a toast. The send's loading dialog is hidden first in every case.
     */
    private void afterSendSheetsSuccess(String result) {
        String msgContent = "";
        Log.e("sendWay==", sendWay + "33333");
        hideLoadingDialog();
        try {
            JSONObject json = new JSONObject(result);
            // errorMsg is read before the ACK check, so a response without it throws and ends in
            // the generic network toast even if the code was ACK.
            msgContent = json.getString("errorMsg");
            String resultStr = json.getString("errorCode");
            if (resultStr.equals("ACK")) {
                if (json.has("patientPrescriptionId")) {
                    newPrescriptionId = json.getString("patientPrescriptionId");
                }
                if (json.has("orderNo")) {
                    orderNo = json.getString("orderNo");
                }
                if (sendWay != null && sendWay.equals("weixin")) {
                    gotoSharePage();
                } else {
                    Toast.makeText(context, msgContent, Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            msgContent = "网络异常，请稍后再试";
        }
        Toast.makeText(context, msgContent, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Handles the package-save reply (code 15). On ACK the ticks are cleared, the view switches to
	 * the package list and the packages are reloaded so the new one appears.
	 */
	private void afterSavePackageSuccess(String result) {
		String msgContent = "";
		try {
			JSONObject json = new JSONObject(result);
			String resultStr = json.getString("errorCode");
            msgContent = json.getString("errorMsg");
            // The server's message is shown as soon as it is parsed, before the result is checked.
            Toast.makeText(context, msgContent, Toast.LENGTH_SHORT).show();
			if (resultStr != null && resultStr.equals("ACK")) {
                packageName = "";
                for(int i = 0; i < detailList.size(); i++) {
                    DoctorInquirySheet sheet = detailList.get(i);
                    // null counts as unticked everywhere, so clearing to null is equivalent to
                    // "N".
                    sheet.setSelected(null);
                }
                mAdapter.notifyDataSetChanged();
                singleMulti = 1;
                changeSingleMultiMenu();
                new GetSheetPackageThread().start();
                return;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			msgContent = "网络异常，请稍后再试";
		}

		Toast.makeText(context, msgContent, Toast.LENGTH_SHORT).show();
	}

    /**
     * Handles the package-delete reply (code 17); on ACK it just reloads packages, so success
     * shows no toast of its own.
     */
    private void afterDelSheetPackageSuccess(String result) {
        String msgContent = "";
        try {
            JSONObject json = new JSONObject(result);
            String resultStr = json.getString("errorCode");
            msgContent = json.getString("errorMsg");
            if (resultStr != null && resultStr.equals("ACK")) {
                new GetSheetPackageThread().start();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msgContent = "网络异常，请稍后再试";
        }
        Toast.makeText(context, msgContent, Toast.LENGTH_SHORT).show();
    }

	/**
	 * Handles the sheet-delete reply (code 13); on ACK the common sheets are reloaded, which also
	 * rebuilds the empty hint and bottom menu.
	 */
	private void afterDelDoctorInquirySheetSuccess(String result) {
		String msgContent = "";
		try {
			JSONObject json = new JSONObject(result);
			String resultStr = json.getString("errorCode");
			msgContent = json.getString("errorMsg");
			if (resultStr != null && resultStr.equals("ACK")) {
				new GetDoctorSheetsThread().start();
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msgContent = "网络异常，请稍后再试";
		}
		Toast.makeText(context, msgContent, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replaces the package list with the "data" array. The empty hint and the hidden bottom menu
	 * depend on the list being empty after the replace. The adapter is notified even when the
	 * array is empty, so stale rows disappear.
	 */
	private void afterLoadPackageSuccess(String result) {
		String msgContent = "";
		Log.e("sheet url", result);
		try {
			JSONObject json = new JSONObject(result);
			String resultStr = json.getString("errorCode");
			if (resultStr != null && resultStr.equals("ACK")) {
				packageList.clear();
                JSONArray array = json.getJSONArray("data");
                if (array != null && array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject detailJson = array.getJSONObject(i);
                        Gson gson = new Gson();
                        // Each array element is turned back into text and parsed by Gson into the
                        // model class.
                        DrugPackage dp = gson.fromJson(detailJson.toString(), DrugPackage.class);
                        packageList.add(dp);
                    }
                }
                multiAdapter.notifyDataSetChanged();
                if (packageList != null && packageList.size() <= 0) {
                    emptyLL.setVisibility(View.VISIBLE);
                    emptyTV.setText("暂无量表组合，请到单个常用量表中添加");
                    bottomMenuLL.setVisibility(View.GONE);
                } else {
                    emptyLL.setVisibility(View.GONE);
                    emptyTV.setText("");
                    bottomMenuLL.setVisibility(View.VISIBLE);
                }
                return;
			} else {
                // A non-ACK reply leaves the old packages in place and only shows the server
                // message.
                msgContent = json.getString("errorMsg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msgContent = "网络异常，请稍后再试";
		}
		Toast.makeText(context, msgContent, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles the catalog reply (code 10). On ACK the catalog list is replaced in place; tips are
	 * rebuilt only when the reply has a "tips" array, so without one the earlier tips stay shown.
	 */
	private void afterLoadCatalogSuccess(String result) {
		String msgContent = "";
		Log.e("sheet url", result);
		try {
			JSONObject json = new JSONObject(result);
			String resultStr = json.getString("errorCode");
			if (resultStr != null && resultStr.equals("ACK")) {
				catalogList.clear();
				JSONArray array = json.getJSONArray("catalogs");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject detailJson = array.getJSONObject(i);
						Gson gson = new Gson();
						DoctorInquirySheetCatalog catalog = gson.fromJson(detailJson.toString(),
								DoctorInquirySheetCatalog.class);
						catalogList.add(catalog);
					}
				}
				cAdapter.notifyDataSetChanged();
				if(json.has("tips")) {
					JSONArray tips = json.getJSONArray("tips");
					initTipsView(tips);
					
				}
				return;
			} else {
                msgContent = json.getString("errorMsg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msgContent = "网络异常，请稍后再试";
		}
		Toast.makeText(context, msgContent, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handles the common-sheet reply (code 12). On ACK the list is rebuilt from "inquirySheets",
	 * and the empty hint and bottom menu follow whether any sheet came back; any other code keeps
	 * the old rows.
	 */
	private void afterLoadSuccess(String result) {
		String msgContent = "";
		try {
			Log.e("sheet url", result);
			JSONObject json = new JSONObject(result);
			String resultStr = json.getString("errorCode");
			msgContent = json.getString("errorMsg");
			if (resultStr != null && resultStr.equals("ACK")) {
				// Fresh objects replace the old ones, so ticks made locally are dropped on every
				// reload unless the JSON itself carries them.
				detailList.clear();
				JSONArray array = json.getJSONArray("inquirySheets");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject detailJson = array.getJSONObject(i);
						Gson gson = new Gson();
						DoctorInquirySheet sheet = gson.fromJson(detailJson.toString(), DoctorInquirySheet.class);
						detailList.add(sheet);
					}
                }
				 mAdapter.notifyDataSetChanged();
				if (detailList != null && detailList.size() <= 0) {
					emptyLL.setVisibility(View.VISIBLE);
					emptyTV.setText("暂无常用量表，请到科室问诊量表里添加");
					bottomMenuLL.setVisibility(View.GONE);
				} else {
					emptyLL.setVisibility(View.GONE);
					emptyTV.setText("");
					bottomMenuLL.setVisibility(View.VISIBLE);
				}
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			msgContent = "网络异常，请稍后再试";
		}
		Toast.makeText(context, msgContent, Toast.LENGTH_SHORT).show();
	}

	private void refreshListView() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Receives clicks on each row's tick area; DetailAdapter stores the row position as the view's
	 * tag.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_multi_select:
			checkArticle((Integer) v.getTag());
			break;
		}
	}

	/**
	 * Toggles the tick of one row and, in the same pass, counts the ticked rows and sums their
	 * prices (a null price adds 0). Example: ticked prices 30 and 20.5 give 50.5 and show ¥50.5;
	 * prices 30 and 20 give 50.0, whose ".0" is cut to show ¥50. With nothing ticked it shows ¥0.
	 */
	private void checkArticle(int position) {
		totalPrice = 0d;
		int pos = 0;
		for (int i = 0; i < detailList.size(); i++) {
			DoctorInquirySheet sheet = detailList.get(i);
			if (i == position) {
				if (UtilString.isBlank(sheet.getSelected()) || sheet.getSelected().equals("N")) {
					sheet.setSelected("Y");
				} else {
					sheet.setSelected("N");
				}
			}
			if (sheet.getSelected() != null && sheet.getSelected().equals("Y")) {
				pos++;
				double unitPrice = sheet.getUnitPrice() != null ? sheet.getUnitPrice().doubleValue() : 0;
				totalPrice = totalPrice + unitPrice;
			}
		}
		mAdapter.notifyDataSetChanged();
		if (pos > 0) {
			String priceStr = totalPrice + "";
			if (priceStr != null && priceStr.endsWith(".0")) {
				int index = priceStr.indexOf(".0");
				priceStr = priceStr.substring(0, index);
			}

			unitPriceTV.setText("¥" + priceStr);
		} else {
			unitPriceTV.setText("¥0");
		}

	}

	/**
	 * Click target named by the ViewInject annotations; it switches tabs and views, starts the
	 * matching load, or begins a send or package save.
	 */
	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.rl_to_dept:
            // From the single view this opens the catalog tab; from the package view it returns to
            // the single sheets instead.
            if(singleMulti == 0) { // 在单个常用量表下
                currentPage = 1;
                changeMenu();
                new GetCatalogsThread().start();
            } else {
                singleMulti = 0;
                changeSingleMultiMenu();
                new GetDoctorSheetsThread().start();
            }
			break;
        // The first tab always comes back to the single-sheet view and reloads it.
        case R.id.rl_menu1:
            currentPage = 0;
            changeMenu();
            singleMulti = 0;
            changeSingleMultiMenu();
            new GetDoctorSheetsThread().start();
            break;
		case R.id.rl_menu2:
			currentPage = 1;
			changeMenu();
            new GetCatalogsThread().start();
			break;
        case R.id.tv_single:
            singleMulti = 0;
            changeSingleMultiMenu();
            new GetDoctorSheetsThread().start();
            break;
        case R.id.tv_multi:
            singleMulti = 1;
            changeSingleMultiMenu();
            new GetSheetPackageThread().start();
            break;
		case R.id.tv_startchat:
			sendSheets();
			break;
		case R.id.tv_set_price:
			saveSheetPackage();
			break;
		default:
			break;
		}
	}

	/**
	 * Requires at least one ticked sheet. Without a patient account the doctor first picks the
	 * target (app or WeChat patient); with one, a confirm dialog leads to the send.
	 */
	private void sendSheets() {
		if (detailList != null && detailList.size() > 0) {
			int pos = 0;
			try {
				for (int i = 0; i < detailList.size(); i++) {
					DoctorInquirySheet sheet = detailList.get(i);
					if (sheet.getSelected() != null && sheet.getSelected().equals("Y")) {
						pos++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (pos > 0) {
				if (StringUtils.isBlank(patientAccountNo)) {
					showSendOption();
				} else {
					sendMultiSheets(true);
				}
			} else {
				showErrorMsg("请选择常用量表");
			}
		} else {
			showErrorMsg("请先添加常用量表");
		}
	}
	
	/**
	 * Collects sheetId and drugId of each ticked sheet into dataJson, then asks for a package name
	 * prefilled with the last name; SaveSheetPackageThread starts only from that dialog's confirm.
	 */
	private void saveSheetPackage() {
		JSONArray array = new JSONArray();
		if (detailList != null && detailList.size() > 0) {
			try {
				for (int i = 0; i < detailList.size(); i++) {
					DoctorInquirySheet sheet = detailList.get(i);
					if (sheet.getSelected() != null && sheet.getSelected().equals("Y")) {
						JSONObject json = new JSONObject();

						json.put("sheetId", sheet.getSheetId());
						json.put("drugId", sheet.getDrugId());
						array.put(json);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (array.length() > 0) {
				dataJson = array.toString();
				String oldName = packageName;
				if(oldName == null) {
					oldName = "";
				}
				showNameInputDialog("设置组合名称", oldName);
			} else {
				showErrorMsg("请选择常用量表");
			}
		} else {
			showErrorMsg("请先添加常用量表");
		}
	}

	/**
	 * Each ticked sheet becomes an item with its drugId, qty "1" and an empty opt. With
	 * isShowDialog true a confirm dialog guards the send; the result paths pass false because the
	 * doctor has already chosen. The loading dialog opened here is closed by
	 * afterSendSheetsSuccess or by message code 3.
	 */
	private void sendMultiSheets(boolean isShowDialog) {
		JSONArray array = new JSONArray();
		if (detailList != null && detailList.size() > 0) {
			try {
				for (int i = 0; i < detailList.size(); i++) {
					DoctorInquirySheet sheet = detailList.get(i);
					Log.e("sheet==", sheet.getSelected() + "---");
					if (sheet.getSelected() != null && sheet.getSelected().equals("Y")) {
						JSONObject json = new JSONObject();

						json.put("drugId", sheet.getDrugId());
						json.put("qty", "1");
						json.put("opt", "");
						array.put(json);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (array.length() > 0) {
				dataJson = array.toString();
				Log.e("sheet url", dataJson);
				if (isShowDialog) {
					existDialog = new DialogSelect(context, "确定发送问诊单给患者吗？", "", "确定", "取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_confirm:
								existDialog.dismiss();
								showLoadingDialog("发送中...");
								new AddPrescriptionThread().start();
								break;
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							default:
								break;
							}
						}
					});
					existDialog.show();
				} else {
					showLoadingDialog("发送中...");
					new AddPrescriptionThread().start();
				}
			} else {
				showErrorMsg("请选择常用量表");
			}
		} else {
			showErrorMsg("请先添加常用量表");
		}
	}

	/**
	 * Colours the tab text and underline at index currentPage and swaps the two content areas.
	 * INVISIBLE keeps the hidden area's layout space; the catalog tab also hides the empty hint,
	 * which only the sheet lists use.
	 */
	private void changeMenu() {
		int colorWhite = getResources().getColor(R.color.green_default);
		int colorUnableAble = getResources().getColor(R.color.news_title_color);
		for (int i = 0; i < menuTextList.size(); i++) {
			TextView textView = menuTextList.get(i);
			if (i == currentPage) {
				textView.setTextColor(colorWhite);
			} else {
				textView.setTextColor(colorUnableAble);
			}
		}
		for (int i = 0; i < radioLineList.size(); i++) {
			View view = radioLineList.get(i);
			if (i == currentPage) {
				view.setBackgroundColor(colorWhite);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		if (currentPage == 0) {
			sheetsLL.setVisibility(View.VISIBLE);
			catalogsLL.setVisibility(View.INVISIBLE);
		} else {
			sheetsLL.setVisibility(View.INVISIBLE);
			catalogsLL.setVisibility(View.VISIBLE);
			emptyLL.setVisibility(View.GONE);
		}
	}

    /**
     * singleMulti 0 shows the single-sheet area and 1 shows the package list. The two toggle
     * buttons swap their backgrounds and text colours to match.
     */
    private void changeSingleMultiMenu() {
        int colorUnSelectAble = getResources().getColor(R.color.c7);
        int colorSelectAble = getResources().getColor(R.color.white);
        if (singleMulti == 0) {
            singleTV.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_all_corner15));
            singleTV.setTextColor(colorSelectAble);
            multiTV.setBackground(context.getResources().getDrawable(R.drawable.button_white_bg_corner15));
            multiTV.setTextColor(colorUnSelectAble);
            singleMainRL.setVisibility(View.VISIBLE);
            multiListView.setVisibility(View.GONE);
        } else {
            multiTV.setBackground(context.getResources().getDrawable(R.drawable.bg_blue_all_corner15));
            multiTV.setTextColor(colorSelectAble);
            singleTV.setBackground(context.getResources().getDrawable(R.drawable.button_white_bg_corner15));
            singleTV.setTextColor(colorUnSelectAble);
            multiListView.setVisibility(View.VISIBLE);
            singleMainRL.setVisibility(View.GONE);
        }
    }

	/**
	 * Row holder shared by MultiAdapter and DetailAdapter; MultiAdapter fills only the name and
	 * price views, leaving checkRL and checkIV null.
	 */
	class ViewHolder {
		RelativeLayout checkRL;
		TextView nameTV;
		TextView priceTV;
		ImageView checkIV;
	}

	/**
	 * Wraps catalogList by reference and shows only each catalog's name; clicks are handled by the
	 * listener set in onCreate using the row position.
	 */
	private class CatalogAdapter extends BaseAdapter {

		private List<DoctorInquirySheetCatalog> balanceList;
		private LayoutInflater inflater;

		CatalogAdapter(Context context, List<DoctorInquirySheetCatalog> data) {
			inflater = LayoutInflater.from(context);
			balanceList = data;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (balanceList != null) {
				count = balanceList.size();
			}
			return count;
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

			CatalogViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_inquiry_sheet_catalog, null);
				holder = new CatalogViewHolder();
				holder.nameTV = convertView.findViewById(R.id.tv_name);
				convertView.setTag(holder);
			} else {
				holder = (CatalogViewHolder) convertView.getTag();
			}
			DoctorInquirySheetCatalog catalog = balanceList.get(position);
			if (catalog != null) {
				holder.nameTV.setText(catalog.getCatalogName());
			}
			return convertView;
		}
	}

	class CatalogViewHolder {
		TextView nameTV;
	}

    /**
     * Shows package names with the total price cut to a whole number, e.g. 12.9 shows as ¥12; a
     * null total hides the price view.
     */
    private class MultiAdapter extends BaseAdapter {

        private List<DrugPackage> balanceList;
        private LayoutInflater inflater;

        MultiAdapter(Context context, List<DrugPackage> data) {
            inflater = LayoutInflater.from(context);
            balanceList = data;
        }

        @Override
        public int getCount() {
            int count = 0;
            if (balanceList != null) {
                count = balanceList.size();
            }
            return count;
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
                convertView = inflater.inflate(R.layout.adapter_doctor_inquiry_sheet_list, null);
                holder = new ViewHolder();
                holder.nameTV = convertView.findViewById(R.id.tv_name);
                holder.priceTV = convertView.findViewById(R.id.tv_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            DrugPackage dp = balanceList.get(position);
            if (dp != null) {
                holder.nameTV.setText(dp.getName());
                if(dp.getTotalPrice() != null) {
                    holder.priceTV.setText("¥" + dp.getTotalPrice().intValue());
                    holder.priceTV.setVisibility(View.VISIBLE);
                } else {
                    holder.priceTV.setText("");
                    holder.priceTV.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

	/**
	 * Shows the common sheets with a tick icon driven by each sheet's selected flag; whole-number
	 * price display as in MultiAdapter.
	 */
	private class DetailAdapter extends BaseAdapter {

		private List<DoctorInquirySheet> balanceList;
		private LayoutInflater inflater;

		DetailAdapter(Context context, List<DoctorInquirySheet> data) {
			inflater = LayoutInflater.from(context);
			balanceList = data;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (balanceList != null) {
				count = balanceList.size();
			}
			return count;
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
				convertView = inflater.inflate(R.layout.adapter_sheet_with_checkbox, null);
				holder = new ViewHolder();
				holder.nameTV = convertView.findViewById(R.id.tv_name);
				holder.priceTV = convertView.findViewById(R.id.tv_price);
				holder.checkRL = convertView.findViewById(R.id.rl_multi_select);
				holder.checkIV = convertView.findViewById(R.id.iv_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DoctorInquirySheet sheet = balanceList.get(position);
			if (sheet != null) {
				holder.nameTV.setText(sheet.getTitle());
				if(sheet.getUnitPrice() != null) {
					holder.priceTV.setText("¥" + sheet.getUnitPrice().intValue());
					holder.priceTV.setVisibility(View.VISIBLE);
				} else {
					holder.priceTV.setText("");
					holder.priceTV.setVisibility(View.GONE);
				}
                
                // Rows are recycled, so the position tag and the listener are set on every bind to
                // keep a tap pointing at the sheet now shown.
                holder.checkRL.setTag(Integer.valueOf(position));
                holder.checkRL.setOnClickListener(DoctorInquirySheetCatalogActivity.this);
                if (UtilString.isNotBlank(sheet.getSelected()) && sheet.getSelected().equals("Y")) {
                    holder.checkIV.setImageResource(R.drawable.icon_gou3x);
                } else {
                    holder.checkIV.setImageResource(R.drawable.icon_check_cycle);
                }
			}
			return convertView;
		}
	}

	/**
	 * Loads the catalog tree and posts it as code 10; a null response or an exception posts the
	 * empty code 11 instead.
	 */
	private class GetCatalogsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("fromAccountNo", accountNo);
				paramMap.put("fromAccountType", "doctor");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.app.example/gateway/getInquirySheetCatalogs.action", paramMap);
				if (result != null) {
					Message msg = handler.obtainMessage(10);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(11);
			super.run();
		}
	}

	/**
	 * Sends the package name and dataJson from saveSheetPackage, posting the reply as code 15 or
	 * code 11 when nothing came back.
	 */
	private class SaveSheetPackageThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("fromAccountNo", accountNo);
				paramMap.put("fromAccountType", "doctor");
				paramMap.put("packageName", packageName);
				paramMap.put("dataJson", dataJson);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.app.example/gateway/saveDoctorSheetPackages.action", paramMap);
				if (result != null) {
					Message msg = handler.obtainMessage(15);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(11);
			super.run();
		}
	}

	/**
	 * Creates the prescription for the ticked sheets and posts the reply as code 16. Optional
	 * patient fields are sent as empty strings when null, group fields only when groupType is set,
	 * and qty, memo, drugType and subType are fixed. Any exception posts code 3 with a message,
	 * which also hides the loading dialog.
	 */
	private class AddPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("doctorAccountNo", accountNo);
				paramMap.put("patientAccountNo", patientAccountNo != null ? patientAccountNo : "");
				paramMap.put("mobile", mobile != null ? mobile : "");
				paramMap.put("fullName", fullName != null ? fullName : "");
				paramMap.put("sex", sex != null ? sex : "");
				paramMap.put("age", age != null ? age : "");
				paramMap.put("ageUnit", ageUnit != null ? ageUnit : "");
				paramMap.put("marriage", marriage != null ? marriage : "");
				paramMap.put("actualPatientId", actualPatientId != null ? actualPatientId : "");
				paramMap.put("qty", "1");
				paramMap.put("memo", "");
				paramMap.put("drugType", "JC");
				paramMap.put("subType", "101");
				paramMap.put("dataJson", dataJson);
				if (UtilString.isNotBlank(groupType)) {
					paramMap.put("groupType", groupType);
					paramMap.put("groupNo", groupNo);
					paramMap.put("groupName", groupName);
				}
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.app.example/gateway/addPrescriptionV2.action", paramMap);
				Log.e("请求返回", result);
				Message msg = handler.obtainMessage(16);
				msg.getData().putString("resultJsonStr", result);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message message = handler.obtainMessage(3);
				message.getData().putString("errorMsg", "网络异常,请稍后再试");
				handler.sendMessage(message);
				super.run();
			}
		}
	}

	/**
	 * Loads the doctor's packages and posts them as code 14, or code 11 when nothing came back.
	 */
	private class GetSheetPackageThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("fromAccountNo", accountNo);
				paramMap.put("fromAccountType", "doctor");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.app.example/gateway/getDoctorSheetPackageList.action", paramMap);
				if (result != null) {
					Message msg = handler.obtainMessage(14);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(11);
			super.run();
		}
	}

	/**
	 * 自定义Handler
	 */
	static class MyHandler extends Handler {
		// 它里面的引用可能会随时被回收掉..
		WeakReference<DoctorInquirySheetCatalogActivity> mActivity;

		/**
		 * A weak reference lets the activity be collected while requests are still running;
		 * messages that arrive after that are dropped by the null check below.
		 */
		MyHandler(DoctorInquirySheetCatalogActivity activity) {
			mActivity = new WeakReference<DoctorInquirySheetCatalogActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// 拿到activity
			DoctorInquirySheetCatalogActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			// 处理message
			switch (msg.what) {
			case 1: // 更新成功
				Toast.makeText(activity, "更新成功", Toast.LENGTH_SHORT).show();
				break;
			case 2: // refresh
				activity.refreshListView();
				break;
			case 3: // error msg
				activity.hideLoadingDialog();
				Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
				break;
			case 10: // load catalogs
				activity.afterLoadCatalogSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 12:
				activity.afterLoadSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 13:
				activity.afterDelDoctorInquirySheetSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 14:
				activity.afterLoadPackageSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 15:
				activity.afterSavePackageSuccess(msg.getData().getString("resultJsonStr"));
				break;
			case 16:
				activity.afterSendSheetsSuccess(msg.getData().getString("resultJsonStr"));
				break;
            case 17:
                activity.afterDelSheetPackageSuccess(msg.getData().getString("resultJsonStr"));
                break;
			default:
				break;
			}
		}
	}

	/**
	 * Loads the doctor's common sheets and posts them as code 12, or code 11 when nothing came
	 * back.
	 */
	private class GetDoctorSheetsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("fromAccountNo", accountNo);
				paramMap.put("fromAccountType", "doctor");
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.app.example/gateway/getCommonInquirySheetsV2.action", paramMap);
				if (result != null) {
					Message msg = handler.obtainMessage(12);
					msg.getData().putString("resultJsonStr", result);
					handler.sendMessage(msg);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            handler.sendEmptyMessage(11);
			super.run();
		}
	}

	/**
	 * Dismissing the dialogs before the window goes away avoids a leaked-window error when the
	 * page closes with a dialog open.
	 */
	@Override
	protected void onDestroy() {
		if (forceDialog != null) {
			forceDialog.dismiss();
		}
		if (existDialog != null) {
			existDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * The dialog stays open on a blank name and shows a toast; a non-blank name is stored in
	 * packageName before the save thread starts, since that thread reads the field.
	 */
	private void showNameInputDialog(String title, String defaultText) {
		dialogInput = new DialogInput(context, title, defaultText, null, null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_confirm:
					packageName = dialogInput.getContent();
					if (UtilString.isNotBlank(packageName)) {
						new SaveSheetPackageThread().start();
						dialogInput.dismiss();
					} else {
						Toast.makeText(context, "组合名称不能为空", Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.rl_cancel:
					dialogInput.dismiss();
					break;
				}
			}
		});
		dialogInput.show();
	}

	/**
	 * The labels here are matched by exact text in onActivityResult, so changing one means
	 * changing both places.
	 */
	private ArrayList<OptionVO> genSelectOptions() {
		ArrayList<OptionVO> optionList = new ArrayList<OptionVO>();
		optionList.add(new OptionVO("APP患者", "app"));
		optionList.add(new OptionVO("微信患者", "weixin"));
		return optionList;
	}

	/**
	 * Opens the bottom selector with the two send targets; its reply arrives under request code
	 * 11.
	 */
	private void showSendOption() {
		Intent intent = new Intent();
		intent.putExtra("title", "发送给");
		intent.putExtra("options", genSelectOptions());
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
	}

	/**
	 * Code 11 is the send-target choice: a WeChat patient sends at once with no patient account,
	 * while an app patient opens the patient picker (code 20). Code 20 stores the picked account
	 * and sends; the account then stays set, so later sends go straight to the confirm dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent nextIntent = new Intent();
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 11:
				if (data != null) {
					String content = data.getStringExtra("content");
					if (!TextUtils.isEmpty(content)) {
						if (content.equals("微信患者")) {
							sendWay = "weixin";
							sendMultiSheets(false);
						} else if (content.equals("APP患者")) {
							sendWay = "APP";
							nextIntent.setClass(DoctorInquirySheetCatalogActivity.this, PatientListV2Activity.class);
							nextIntent.putExtra("pickPatient", 1);
							startActivityForResult(nextIntent, 20);
						}
					}
				}
				break;
			case 20:
				Patient patient = (Patient) data.getSerializableExtra("patient");
				if (patient != null) {
					patientAccountNo = patient.getAccountNo();
					sendMultiSheets(false);
				} else {
					Toast.makeText(context, "请选择患者", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Builds a mini-program share card from the newPrescriptionId and orderNo kept by
	 * afterSendSheetsSuccess; if the reply lacked them, their previous values are used. The
	 * thumbnail is decoded from a raw resource, and WXSceneSession sends the card to a chat.
	 */
	private void gotoSharePage() {
		WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
		miniProgramObj.webpageUrl = "https://m.app.example/p/" + newPrescriptionId; // 兼容低版本的网页链接
		miniProgramObj.userName = "WEIXIN_MINI_PROGRAM_ID"; // 小程序原始id
		miniProgramObj.path = "pages/medicalService/sheetOrder/sheetOrder?orderNo=" + orderNo;
		// 小程序页面路径；对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"
		WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
		msg.title = "发来一份问诊量表，请及时确认并填写！";
		msg.description = "";
		Resources res = context.getResources();
		InputStream in = res.openRawResource(R.raw.weixin_share_sheet);
		Drawable d = new BitmapDrawable(res, in);
		Bitmap b = ((BitmapDrawable) d).getBitmap();
		msg.thumbData = UtilString.bmpToByteArray(b, true);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;
		weixinAPI.sendReq(req);
	}

	/**
	 * Gives each WeChat request a distinct transaction tag: the type followed by the current time
	 * in milliseconds, or only the time when type is null.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	/**
	 * Rebuilds the tips list as one "说明：" header row followed by a row per tip with its title and
	 * optional keyword. An empty or null array leaves the list empty but still notifies and
	 * resizes. getString throws when a tip lacks "title", which skips the notify and resize.
	 */
	private void initTipsView(JSONArray tips) {
        try {
        	expressList.clear();
			if (tips != null && tips.length() > 0) {
				
				ExpressInfo info = new ExpressInfo();
				info.setContent("说明：");
				info.setGroup(true);
				expressList.add(info);
				for(int i = 0; i < tips.length(); i++) {
					JSONObject json = tips.getJSONObject(i);
					String title = json.getString("title");
					
					String keyword = "";
					if(json.has("keyword")) {
						keyword = json.getString("keyword");
					}
					ExpressInfo info1 = new ExpressInfo();
					if(title == null) {
						title = "";
					}
					info1.setContent(title);
					info1.setGroup(false);
					info1.setKeyword(keyword);
					expressList.add(info1);
				}
			}
        	adapter.notifyDataSetChanged();
        	resetListViewLayout();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
    }

	/**
	 * Sizes the tips ListView to show every row without scrolling: each row is measured with an
	 * unspecified spec and the heights summed (before KitKat each row counts as 430 px), then 150
	 * px is added. Example: three rows of 60 px give 180 + 150 = 330 px. The cast requires the
	 * parent to supply margin layout params; the top margin is 10 dp and the others are 10 raw
	 * pixels.
	 */
	private void resetListViewLayout() {
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				View listItem = adapter.getView(i, null, rewardsLV);
				if (listItem != null) {
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}
			} else {
				totalHeight += 430;
			}
		}

		ViewGroup.LayoutParams params = rewardsLV.getLayoutParams();
		totalHeight += 150;
		params.height = totalHeight;
		int margin = ScreenUtil.dip2px(context, 10f);
		((ViewGroup.MarginLayoutParams) params).setMargins(10, margin, 10, 10);
		rewardsLV.setLayoutParams(params);
	}
}
