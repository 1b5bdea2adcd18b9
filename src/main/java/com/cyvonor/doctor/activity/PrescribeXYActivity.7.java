package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvonor.doctor.adapter.CatalogAdapter;
import com.cyvonor.doctor.adapter.CatalogGridAdapter;
import com.cyvonor.doctor.adapter.HorizontalListAdapterV2;
import com.cyvonor.doctor.adapter.RecyclerViewListAdapter;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogPriceInput;
import com.cyvonor.view.DialogSelect;
import com.cyvonor.view.HorizontalListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	private MyHandler handler;
	private String doctorAccountNo;
	@ViewInject(id=R.id.h_listview)
	private HorizontalListView catalogHoriLV;
	@ViewInject(id=R.id.recyclerView)
	private RecyclerView subCatalogRV;
	@ViewInject(id=R.id.lv_top1_catalogs)
	private ListView top1LV;	//一级分类
	@ViewInject(id=R.id.gv_top2_catalog)
	private GridView top2GV;	//二级分类
	@ViewInject(id=R.id.ll_catalog)
	private LinearLayout catalogsLL;
	@ViewInject(id=R.id.lv_cy_drug)
	private PullToRefreshListView cyDrugLV;
	@ViewInject(id=R.id.rl_common_drug)
	private RelativeLayout comDrugRL;
	@ViewInject(id=R.id.rl_cy_drug)
	private RelativeLayout cyDrugRL;
	@ViewInject(id=R.id.rl_recom_drug)
	private RelativeLayout recomDrugRL;
	@ViewInject(id=R.id.rl_promot_drug)
	private RelativeLayout promotDrugRL;
	@ViewInject(id=R.id.total_tv)
	private TextView mTotalTV;	//购物车商品数量
	@ViewInject(id=R.id.iv_first_icon)
	private ImageView menuIcon1;
	@ViewInject(id=R.id.ll_add_drug)
	private LinearLayout addDrugLL;
	@ViewInject(id=R.id.tv_menu_text2)
	private TextView menuText2;
	private List<DrugCatalog> top1List;
	private List<DrugCatalog> top2List;
	private List<Medicine> mMedicineCar;
	private List<Medicine> comDrugList;
	private List<Medicine> cyDrugList;
	private List<Medicine> recomDrugList;
	private List<Medicine> promotDrugList;
	private List<OptionVO> newsCatalogList = new ArrayList<OptionVO>();
	private List<OptionVO> subCatalogList = new ArrayList<OptionVO>();
	private List<String> top1NameList;
	private HorizontalListAdapterV2 hAdapter;
	private RecyclerViewListAdapter subCatalogAdapterV2;
	private CatalogAdapter catalogAdapter;
	private CatalogGridAdapter subCatalogAdapter;
	private ShoppingCarAdater carAdapter;
	private DrugBuyAdapter comAdapter; //常用药
	private DrugBuyAdapter cyAdapter; //传药
	private DrugBuyAdapter recomAdapter; //优选
	private List<TextView> menuTextList;
	private List<View> radioLineList;	//菜单下部的短横线
	private String catalogId;
	private String catalogName;
	private String parentCatalogId;
	private String parentCatalogName;
	private String selectedCatalog;	//选中的分类
	private int myPageNumber = 1;
	private int recomPageNumber = 1;
	private String tagId;
	private String tagName;
	private Integer highProfit;	//是否要优选产品，高利润
	private Integer overseas;	//进口还是国产药
	private String prescriptionName;

	private int currentPage;
	private int showCatalog;	//1:显示分类，0:显示药品
	private boolean isUpdatePrescribe;
	private DialogInput dialogInput;
	private DialogPriceInput dialogCustom;	//自定义价格
	private String subCatalogsJsonStr;
	private String customDrugId;
	private String customDrugPrice;
	private DialogSelect existDialog;
	private DialogMsgOpt forceDialog;

	private class getCyCatalogsThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String,String> map = new HashMap<String, String>();
				map.put("doctorAccountNo", doctorAccountNo);
				// "1" asks the server to drop catalogs that have no drugs in stock.
				map.put("filterStock", "1");	//过滤无库存的药品分类
				String jsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.example/gateway/getCYCatalogs.action", map);
			    Log.e("药品分类", jsonStr);	
				// Only a non-empty reply is passed on as message 91; a null or empty reply and any
				// exception both end at message 100.
				if(jsonStr != null && jsonStr.length()>0) {
					Message m = handler.obtainMessage(91);
					m.getData().putString("resultJsonStr", jsonStr);
					handler.sendMessage(m);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(100);
			super.run();
		}
		
	}

	/**
	 * Looks the drug up in the cart first, then in the common, cy, recommended and promoted lists,
	 * and takes the first match, so a cart entry always wins over a list copy with the same id.
	 */
	private int plusMedicineQty(boolean hideViews, String drugId, int allTotal, TextView qtyviewTV, RelativeLayout editQtyRL) {
		Medicine m = null;
		boolean isDrugAlreadyInCar = false;
		for (Medicine me:mMedicineCar) {
			if (me.getDrugId().equals(drugId)) {
				m = me;
				isDrugAlreadyInCar = true;
				break;
			}
		}
		if (m == null) {
			for (Medicine me:comDrugList) {
				if (me.getDrugId().equals(drugId)) {
					m = me;
					break;
				}
			}
		}
		if(m == null) {
			for (Medicine me:cyDrugList) {
				if (me.getDrugId().equals(drugId)) {
					m = me;
					break;
				}
			}
		}
		if(m == null) {
			for (Medicine me:recomDrugList) {
				if (me.getDrugId().equals(drugId)) {
					m = me;
					break;
				}
			}
		}
		if (m == null) {
			for (Medicine me:promotDrugList) {
				if (me.getDrugId().equals(drugId)) {
					m = me;
					break;
				}
			}
		}

		// m stays null if drugId is in none of the five lists, so this line would throw; callers
		// must pass an id present in the cart or in a loaded list.
		int newQty = m.getQty() + 1;
		// Limits are checked before anything changes, so a refused add leaves the cart, the
		// quantity and the views untouched.
		if(m.getDiscounted() != null && m.getDiscounted().intValue() == 1) {
			//是限时优惠产品，不可以超过限购数量
			if(m.getDiscountQty() != null && m.getDiscountQty().intValue() > 0 
					&& newQty > m.getDiscountQty().intValue()) {
				// Return codes: 1 added, 2 over the time-limited discount quantity, 3 over the
				// per-order buy limit. The discount cap applies only when discounted is 1 and the
				// cap is above zero.
				return 2;
			}
		}
		// A null or non-positive buy limit means no limit, so newQty is only compared when the
		// limit is at least 1.
		if (m.getBuyLimit() != null && m.getBuyLimit().intValue() > 0
				&& newQty > m.getBuyLimit().intValue()) {
			//超过了单次限购的数量
			return 3;
		}
		// The Medicine object taken from a list is added to the cart as the same object, so the
		// quantity set below shows in both the cart and the list it came from.
		if (!isDrugAlreadyInCar) {
			mMedicineCar.add(m);
		}
		m.setQty(m.getQty()+1);
		// The badge count starts from allTotal and adds every cart quantity. With allTotal 2 and
		// cart quantities 1 and 3, the badge shows 6.
		int total = allTotal;
		for (Medicine me : mMedicineCar) {
			total += me.getQty();
		}
		mTotalTV.setText(""+total);
		if(total > 0) {
			mTotalTV.setVisibility(View.VISIBLE);
		}else {
			mTotalTV.setVisibility(View.INVISIBLE);
		}
		qtyviewTV.setText(m.getQty()+"");
		if (m.getQty() > 0) {
			qtyviewTV.setTextColor(getResources().getColor(R.color.green_default));
		}else{
			qtyviewTV.setTextColor(getResources().getColor(R.color.news_title_color));
		}
		if(!hideViews) {
			qtyviewTV.setVisibility(View.VISIBLE);
			editQtyRL.setVisibility(View.VISIBLE);
		}
		// All four adapters are refreshed because the changed Medicine can be shown in any of
		// them.
		carAdapter.notifyDataSetChanged();
		comAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		recomAdapter.notifyDataSetChanged();
		handler.sendEmptyMessage(102);
		return 1;
	}

	private void showPrescriptionNameInputDialog(String title, String message) {
		dialogInput = new DialogInput(context, title, message, null, null,
				new View.OnClickListener() {
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.rl_cancel:
					dialogInput.dismiss();
					break;
				case R.id.rl_confirm:
					prescriptionName = dialogInput.getContent();
					// An empty name only shows a toast, but the dialog is still dismissed below,
					// so the user has to open it again.
					if (prescriptionName == null || prescriptionName.length()<=0) {
						Toast.makeText(PrescribeXYActivity.this, "处方名称不能为空", Toast.LENGTH_SHORT).show();
					}else {
						if(isUpdatePrescribe) {
							new EditPrescriptionThread().start();
						}else {
							new AddPrescriptionThread().start();
						}
					}
					dialogInput.dismiss();
					break;
				}
			}
		});
		dialogInput.show();
	}

	/**
	 * The drug id is kept in a field because the price update thread started on confirm reads
	 * customDrugId and customDrugPrice from there.
	 */
	private void showCustomPriceDialog(String drugId, Double customPrice, Double retailPrice, Double purchasePrice, Double hospitalPrice) {
		this.customDrugId = drugId;
		String customPriceStr = "";
		if(customPrice != null && customPrice > 0) {
			customPriceStr = customPrice+"";
			// Drops a trailing ".0" so a whole price such as 12.0 is prefilled as "12"; prices
			// like 12.5 keep their decimals.
			if(customPriceStr.endsWith(".0")) {
				customPriceStr = customPriceStr.substring(0, customPriceStr.indexOf(".0"));
			}
		}
		String messageStr = "";
		// The hint lists only prices above zero, joined by a Chinese comma when both are present.
		if(purchasePrice != null && purchasePrice > 0) {
			messageStr += "采购价："+purchasePrice+"元";
		}
		if(hospitalPrice != null && hospitalPrice > 0) {
			if(! messageStr.equals("")) {
				messageStr += "，";
			}
			messageStr += "医院中标价："+hospitalPrice+"元";
		}
		dialogCustom = new DialogPriceInput(context, "自定义售价", ""+customPriceStr, messageStr, null, null,
				new View.OnClickListener() {
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.rl_cancel:
					dialogCustom.dismiss();
					break;
				case R.id.rl_confirm:
					customDrugPrice = dialogCustom.getContent();
					new updateDrugPriceThread().start();
					dialogCustom.dismiss();
					break;
				}
			}
		});
		dialogCustom.show();
	}

	/**
	 * Open dialogs are dismissed before the window goes away so they are not left attached to a
	 * destroyed activity.
	 */
	protected void onDestroy() {
		if(loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if(existDialog != null) {
			existDialog.dismiss();
		}
		if(dialogCustom != null) {
			dialogCustom.dismiss();
		}
		if(forceDialog != null) {
			forceDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * currentPage picks the tab: 0 common drugs, 1 catalogs or catalog drugs, 2 recommended, 3
	 * promoted. highProfit is cleared first and set again only for tab 2.
	 */
	private void refreshListView() {
		if(currentPage == 1) {
			if(showCatalog == 1) {
				menuIcon1.setImageResource(R.drawable.icon_jiantoulan3x);
			}else {
				menuIcon1.setImageResource(R.drawable.icon_jiantou_xiangxia);
			}
		}else {
			menuIcon1.setImageResource(R.drawable.icon_jiantouhui3x);
		}
		addDrugLL.setVisibility(View.GONE);

		highProfit = null;
		if(currentPage == 1) {
			comDrugRL.setVisibility(View.GONE);
			promotDrugRL.setVisibility(View.GONE);
			recomDrugRL.setVisibility(View.GONE);
			// With no catalog chosen, tab 1 always falls back to the catalog view.
			if(UtilString.isBlank(catalogId)) {
				showCatalog = 1;
			}
			if(showCatalog == 1) {
				catalogsLL.setVisibility(View.VISIBLE);
				cyDrugRL.setVisibility(View.GONE);
				// Catalogs and catalog drugs are fetched only while their lists are empty;
				// otherwise the cached lists are just redrawn.
				if(top1List.size()>0) {
					catalogAdapter.notifyDataSetChanged();
				}else {
					loadCyCatalogs();
				}
			}else {
				catalogsLL.setVisibility(View.GONE);
				cyDrugRL.setVisibility(View.VISIBLE);
				if(cyDrugList.size()>0) {
					cyAdapter.notifyDataSetChanged();
				}else {
					showLoadingDialog("加载中");
					loadCyDrugs();
				}
			}
		}else if(currentPage == 0) {
			comDrugRL.setVisibility(View.VISIBLE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugRL.setVisibility(View.GONE);
			promotDrugRL.setVisibility(View.GONE);
			recomDrugRL.setVisibility(View.GONE);
			if(comDrugList.size() <= 0) {
				loadPopDrugs();
			}else {
				comAdapter.notifyDataSetChanged();
			}
		}else if(currentPage == 2) {
			comDrugRL.setVisibility(View.GONE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugRL.setVisibility(View.GONE);
			promotDrugRL.setVisibility(View.GONE);
			recomDrugRL.setVisibility(View.VISIBLE);
			highProfit = 1;	//高利润，优选
			// Tabs 2 and 3 reload on every visit, with no cache check.
			loadCyDrugs();
		}else if(currentPage == 3) {
			comDrugRL.setVisibility(View.GONE);
			catalogsLL.setVisibility(View.GONE);
			cyDrugRL.setVisibility(View.GONE);
			recomDrugRL.setVisibility(View.GONE);
			promotDrugRL.setVisibility(View.VISIBLE);
			loadCyDrugs();
		}
	}

	/**
	 * Menu text and underline are coloured by index, so menuTextList and radioLineList must follow
	 * the same order as the currentPage values.
	 */
	private void changeMenu() {
		int SELECTED_COLOR = getResources().getColor(R.color.green_default);
		int NO_SELECTED_COLOR = getResources().getColor(R.color.news_title_color);
		for(int i=0; i<menuTextList.size(); i++) {
			TextView tmp = menuTextList.get(i);
			if(i == currentPage) {
				tmp.setTextColor(SELECTED_COLOR);
			}else {
				tmp.setTextColor(NO_SELECTED_COLOR);
			}
		}
		for(int i=0; i<radioLineList.size(); i++) {
			View tmp = radioLineList.get(i);
			if(i == currentPage) {
				tmp.setBackgroundColor(SELECTED_COLOR);
			}else {
				tmp.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		refreshListView();
	}

	private void loadCyCatalogs() {
		new getCyCatalogsThread().start();
	}

	private void initCatalogView() {
		catalogAdapter = new CatalogAdapter(this, top1NameList, selectedCatalog, "");
		top1LV.setAdapter(catalogAdapter);
		top1LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// top1NameList and top1List are read at the same position, so the two lists must
				// stay parallel.
				selectedCatalog = top1NameList.get(position);
				catalogAdapter.setSelectedItem(selectedCatalog);
				catalogAdapter.notifyDataSetChanged();
				DrugCatalog catalog = top1List.get(position);
				top2List.clear();
				ArrayList<DrugCatalog> subCataList = catalog.getSubCatalogs();
				// The grid selection is cleared when the top-level catalog changes, so no
				// second-level item from the old catalog stays highlighted.
				subCatalogAdapter.setSelectedItem("");
				top2List.addAll(subCataList);
				handler.sendEmptyMessage(23);
			}
		});

		subCatalogAdapter = new CatalogGridAdapter(this, top2List,"");
		top2GV.setAdapter(subCatalogAdapter);
		top2GV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DrugCatalog catalog = top2List.get(position);
				loadDrugsByCatalog(catalog);
			}
		});

		hAdapter = new HorizontalListAdapterV2(context,newsCatalogList);
		catalogHoriLV.setAdapter(hAdapter);
		catalogHoriLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				OptionVO catalog = newsCatalogList.get(position);
				if(catalog == null) {
					return;
				}
				tagId = catalog.getVal();
				tagName = catalog.getName();
				for(OptionVO vo:newsCatalogList) {
					vo.setSelected("");
				}
				catalog.setSelected("Y");
				hAdapter.notifyDataSetChanged();
				// Choosing a tag restarts paging at page 1 before the reload.
				recomPageNumber = 1;

				showLoadingDialog("加载中");
				loadCyDrugs();
			}
		});

		subCatalogRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));
		subCatalogAdapterV2 = new RecyclerViewListAdapter(context, handler, subCatalogList);
		subCatalogRV.setAdapter(subCatalogAdapterV2);
	}
	
	private void loadDrugsByCatalog(DrugCatalog catalog) {
		catalogId = catalog.getCatalogId();
		catalogName = catalog.getCatalogName();
		parentCatalogId = catalog.getParentId();
		parentCatalogName = catalog.getParentName();
		subCatalogAdapter.setSelectedItem(catalogName);
		subCatalogAdapter.notifyDataSetChanged();
		
		// overseas is sent as 1 whenever the catalog has any overseas value, and as null
		// otherwise.
		overseas = null;
		if(catalog.getOverseas() != null) {
			overseas = 1;
		}
		cyDrugLV.getRefreshableView().setSelection(0);
		menuText2.setText(parentCatalogName);	//显示父分类
		// Switching to drug view and clearing the list with page 1 makes refreshListView load the
		// first page for the new catalog.
		showCatalog = 0;
		cyDrugList.clear();
		myPageNumber = 1;
		refreshListView();
		handler.sendEmptyMessage(27);
	}

	/**
	 * columnWidth is the number of columns, not a pixel width. One row's height is added after
	 * each full row, plus one more for a partial last row. For 7 items in 3 columns, three rows
	 * are counted, plus 40 px of padding.
	 */
	public static void calGridViewWidthAndHeigh(int columnWidth, GridView gridView, CatalogGridAdapter mAdapter) {
		if(mAdapter == null) {
			return;
		}
		int totalHeight = 0; 
		int itemCount= mAdapter.getCount();
        int i = 0;
        View listItem = null;
        for (i = 0; i < itemCount; i++) {  
            listItem = mAdapter.getView(i, null, gridView);  
            // measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural size.
            listItem.measure(0, 0);  // 计算子项View的宽高  
            if ((i+1) % columnWidth == 0) {  
                totalHeight += listItem.getMeasuredHeight();
            }
            
            if((i+1) == itemCount && (i+1) % columnWidth != 0) {
            	totalHeight += listItem.getMeasuredHeight();
            }
        }  
        totalHeight += 40;
        ViewGroup.LayoutParams params = gridView.getLayoutParams();  
        params.height = totalHeight; 
        gridView.setLayoutParams(params);  
	}

	private void saveDefaultCatalog(String catalogId, String catalogName) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		// Keys carry the doctor account number so each account keeps its own default catalog on a
		// shared device.
		editor.putString("defaultCatalogId_"+doctorAccountNo, catalogId);
		editor.putString("defaultCatalogName_"+doctorAccountNo, catalogName);
		editor.commit();
	}

	private void saveDefaultCatalogArr() {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putString("defaultSubCatalogs_"+doctorAccountNo, subCatalogsJsonStr);
		editor.commit();
	}

	private void loadCyDrugs() {
		new loadCyDrugsThread().start();
	}

}
