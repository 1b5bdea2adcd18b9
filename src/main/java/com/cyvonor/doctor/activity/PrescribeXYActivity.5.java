package com.cyvonor.doctor.activity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.cyvonor.doctor.adapter.CatalogAdapter;
import com.cyvonor.doctor.adapter.CatalogGridAdapter;
import com.cyvonor.doctor.adapter.HorizontalListAdapterV2;
import com.cyvonor.model.DrugCatalog;
import com.cyvonor.model.DrugCatalogList;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.DialogLoading;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.mid.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "unchecked", "deprecation", "unused" })
public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(id=R.id.lv_promot_drug)
	private PullToRefreshListView promotDrugLV;
	@ViewInject(id=R.id.lv_recom_drug)
	private PullToRefreshListView recomDrugLV;
	@ViewInject(id=R.id.lv_cy_drug)
	private PullToRefreshListView cyDrugLV;
	@ViewInject(id=R.id.ll_add_drug)
	private LinearLayout addDrugLL;
	@ViewInject(id=R.id.gv_top2_catalog)
	private GridView top2GV;
	@ViewInject(id=R.id.total_tv)
	private TextView mTotalTV;
	@ViewInject(id=R.id.tv_orignal_total_price)
	private TextView oriPriceTV;
	@ViewInject(id=R.id.tv_menu_text2)
	private TextView menuText2;
	
	private int searchOpt = 0;
	
	private HorizontalListAdapterV2 hAdapter;
	private List<OptionVO> newsCatalogList = new ArrayList<OptionVO>();
	private List<String> catalogList;
	private DrugCatalogList drugCatalogList = null;
	private List<DrugCatalog> top1List;
	private List<DrugCatalog> top2List;
	private CatalogAdapter catalogAdapter;
	private CatalogGridAdapter subCatalogAdapter;
	
	private String selectedCatalog;
	private List<String> top1NameList;
	
	private int currentPage;
	private int myPageNumber = 1;
	private int recomPageNumber = 1;
	private int promotPageNumber = 1;
	private int totalPages = 0;
	private int recomTotalPages = 0;
	private int promotTotalPages = 0;
	
	private List<Medicine> cyDrugList;
	private List<Medicine> promotDrugList; //促销药品
	private List<Medicine> recomDrugList;
	private List<Medicine> comDrugList;
	private List<Medicine> mMedicineCar;	//采购车列表

	private DrugBuyAdapter cyAdapter;
	private DrugBuyAdapter promotAdapter;
	private DrugBuyAdapter recomAdapter;
	private ShoppingCarAdater carAdapter;
	private DrugBuyAdapter comAdapter;
	private Map<String, Medicine> selectedDrugMap;
	private String catalogId;

	private String newsCatalogId;

	private String newsCatalogName;
	
	private int firstEnter = 0;
	private String parentCatalogName;
	private String parentCatalogId;
	private String subCatalogsJsonStr;
	private JSONArray catalogArr;
	private int showCatalog;
	private String tagId;
	private String tagName;
	private String efficacyId;
	private String prescriptionName;
	private DialogLoading loadingDialog2;
	private String dataJson;
	private String shortageDrugId;
	private PrescribeXYActivity.MyHandler handler;

	// Rebuilds the tag bar with a leading "全部" entry, which is marked selected only when no tagId
	// is chosen; otherwise the tag whose id matches tagId is.
	private void parseDrugTags(String result){
		try {
			newsCatalogList.clear();
			OptionVO vo = new OptionVO("全部", "", "", "", "");
			if (UtilString.isBlank(tagId)) {
				vo.setSelected("Y");
			}else{
				vo.setSelected("");
			}
			newsCatalogList.add(vo);
			JSONObject obj = new JSONObject(result);
			String code = obj.getString("errorCode");
			// A reply other than ACK still refreshes the bar, now holding only "全部", and returns
			// without sending message 100; only a JSON parse failure reaches 100.
			if (!Util.isEmpty(code) && code.equals("ACK")) {
				JSONArray tagsArr = obj.getJSONArray("tags");
					if (tagsArr != null && tagsArr.length()>0) {
						for(int i=0;i<tagsArr.length();i++){
							JSONObject dept = tagsArr.getJSONObject(i);
							OptionVO option = new OptionVO(dept.getString("tagName"), "", dept.getString("tagId"), "", "");
							if (UtilString.isNotBlank(tagId)&&tagId.equals(dept.getString("tagId"))) {
								option.setSelected("Y");
							}else{
								option.setSelected("");
							}
							newsCatalogList.add(option);
						}
					}
					// With no tagId chosen, tagId and tagName take the first entry, which is
					// always "全部" here.
					if (newsCatalogList != null && newsCatalogList.size()>0 && UtilString.isBlank(tagId)) {
						tagId = newsCatalogList.get(0).getVal();
						tagName = newsCatalogList.get(0).getName();
					}
			} 
			hAdapter.notifyDataSetChanged();
			return;

		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}
	
	// Replaces the bar with the returned catalogs and always marks the first one selected, even
	// when newsCatalogId already names another.
	private void parseHighProfitCatalogs(String result){
		try {
			JSONObject obj = new JSONObject(result);
			String code = obj.getString("errorCode");
			if (!Util.isEmpty(code) && code.equals("ACK")) {
				// The old list is cleared only on ACK, so a failed reply leaves the previous
				// catalogs in place.
				newsCatalogList.clear();
				JSONArray catalogsArr = obj.getJSONArray("catalogs");
					for(int i=0;i<catalogsArr.length();i++){
						JSONObject dept = catalogsArr.getJSONObject(i);
						OptionVO option = new OptionVO(dept.getString("catalogName"), "", dept.getString("catalogId"), "", "");
						if (i == 0) {
							option.setSelected("Y");
						}else{
							option.setSelected("");
						}
						newsCatalogList.add(option);
					}
				hAdapter.notifyDataSetChanged();
				// newsCatalogId falls back to the first catalog only when it is blank; an existing
				// id is kept.
				if (newsCatalogList != null && newsCatalogList.size()>0 && UtilString.isBlank(newsCatalogId)) {
					newsCatalogId = newsCatalogList.get(0).getVal();
					newsCatalogName = newsCatalogList.get(0).getName();
				}
				return;
			} 
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}
	
	// The default catalog is saved before errorCode is checked, so it is stored even from a reply
	// that is not ACK.
	private void parseCyCatalogs(String result){
		try {
			JSONObject obj = new JSONObject(result);
			String code = obj.getString("errorCode");
			if (obj.has("defaultCatalogId")) {
				saveDefaultCatalog(obj.getString("defaultCatalogId"), obj.getString("defaultCatalogName"));
				// The default is applied only when no catalogId is chosen yet, so a catalog picked
				// earlier keeps its value.
				if (UtilString.isBlank(catalogId)) {
					catalogId = obj.getString("defaultCatalogId");
					parentCatalogName = obj.getString("defaultCatalogName");
					parentCatalogId = catalogId;
					menuText2.setText(parentCatalogName);
					showCatalog = 0;
				}
			}
			if (!Util.isEmpty(code) && code.equals("ACK")) {
					drugCatalogList = new Gson().fromJson(result, DrugCatalogList.class);
					if (drugCatalogList != null) {
						top1List = drugCatalogList.getCatalogs();
					}
					// Message 22 goes out before the raw catalogs array is stored; message 27 goes
					// out after.
					handler.sendEmptyMessage(22);
					JSONArray catalogsArr = obj.getJSONArray("catalogs");
					catalogArr = catalogsArr;
					// The saved array is only replaced when the reply has at least one catalog.
					if (catalogsArr!=null&&catalogsArr.length()>0) {
						subCatalogsJsonStr = catalogsArr.toString();
						saveDefaultCatalogArr();
					}
					handler.sendEmptyMessage(27);
				return;
			} 
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}
	
	// Routes one page of drugs to a list. searchOpt 1 always uses the cy list; otherwise
	// currentPage 2 uses recom, 3 uses promot and any other value uses cy.
	private void parseDrugs(String result) {
		hideLoadingDialog();
		// Message 99 is sent before parsing, so it goes out even when the reply then fails.
		handler.sendEmptyMessage(99);
		try {
			JSONObject obj = new JSONObject(result);
			String code = obj.getString("errorCode");
			if (!Util.isEmpty(code) && code.equals("ACK")) {
					if (searchOpt == 1) {
						// Page number 1 means a fresh load, so the target list is emptied before
						// rows are appended; later pages append.
						if (myPageNumber == 1) {
							cyDrugList.clear();
							handler.sendEmptyMessage(25);
						}
						// A reply without totalPages counts as a single page, which stops further
						// paging.
						if (obj.has("totalPages")) {
							totalPages = obj.getInt("totalPages");
						}else{
							totalPages = 1;
						}
					}else{
						if (currentPage == 2) {
							if (recomPageNumber == 1) {
								recomDrugList.clear();
								handler.sendEmptyMessage(25);
							}
							if (obj.has("totalPages")) {
								recomTotalPages = obj.getInt("totalPages");
							}else{
								recomTotalPages = 1;
							}
						}else if(currentPage == 3){
							if (promotPageNumber == 1) {
								promotDrugList.clear();
								handler.sendEmptyMessage(25);
							}
							if (obj.has("totalPages")) {
								promotTotalPages = obj.getInt("totalPages");
							}else{
								promotTotalPages = 1;
							}
						}else{
							if (myPageNumber == 1) {
								cyDrugList.clear();
								handler.sendEmptyMessage(25);
							}
							if (obj.has("totalPages")) {
								totalPages = obj.getInt("totalPages");
							}else{
								totalPages = 1;
							}
						}
					}
				
				JSONArray drugArr = obj.getJSONArray("drugs");
				if (drugArr != null && drugArr.length() > 0) {
					// Duplicate drugIds are dropped only within this reply; a drug repeated across
					// pages is added again.
					Map<String,String> drugIds = new HashMap<String, String>();
					for (int i = 0; i < drugArr.length(); i++) {
						Medicine medicine = JsonUtil.genMedicine(drugArr.getJSONObject(i));
						if (medicine != null && !drugIds.containsKey(medicine.getDrugId())) {
							if (searchOpt == 1) {
								cyDrugList.add(medicine);
							}else{
								if (currentPage == 2) {
									recomDrugList.add(medicine);
								}else if(currentPage == 3){
									promotDrugList.add(medicine);
								}else{
									cyDrugList.add(medicine);
								}
							}
							drugIds.put(medicine.getDrugId(), medicine.getDrugId());
						}
					}
					// Any returned row hides the add-drug panel, whichever list was filled.
					addDrugLL.setVisibility(View.GONE);
					if (searchOpt == 1) {
						cyAdapter.notifyDataSetChanged();
					}else{
						if (currentPage == 2) {
							recomAdapter.notifyDataSetChanged();
						}else if(currentPage == 3){
							promotAdapter.notifyDataSetChanged();
						}else{
							cyAdapter.notifyDataSetChanged();
						}
					}
				} else {
					// On an empty reply, search mode clears the list only on page 1. The other
					// branches clear on any page, so an empty later page wipes rows already
					// loaded.
					if (searchOpt == 1) {
						if (myPageNumber == 1) {
							cyDrugList.clear();
							cyAdapter.notifyDataSetChanged();
							addDrugLL.setVisibility(View.VISIBLE);
						}
					}else{
						if (currentPage == 2) {
							recomDrugList.clear();
							recomAdapter.notifyDataSetChanged();
							// The recom list keeps the add-drug panel hidden when empty; promot
							// and cy show it.
							addDrugLL.setVisibility(View.GONE);
						}else if(currentPage == 3){
							promotDrugList.clear();
							promotAdapter.notifyDataSetChanged();
							addDrugLL.setVisibility(View.VISIBLE);
						}else{
							cyDrugList.clear();
							cyAdapter.notifyDataSetChanged();
							addDrugLL.setVisibility(View.VISIBLE);
						}
					}
				}
				handler.sendEmptyMessage(25);
				return;
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(100);
	}
	
	private void refreshListImg(){
		promotAdapter.notifyDataSetChanged();
		recomAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		comAdapter.notifyDataSetChanged();
	}
	
	// Uses the same routing as parseDrugs so the pull-to-refresh spinner that stops belongs to the
	// list that was loaded.
	private void closeLoading(){
		if (searchOpt == 1) {
			cyDrugLV.onRefreshComplete();
		}else{
			if (currentPage == 2) {
				recomDrugLV.onRefreshComplete();
			}else if(currentPage == 3){
				promotDrugLV.onRefreshComplete();
			}else{
				cyDrugLV.onRefreshComplete();
			}
		}
	}
	
	private void refreshCyDrugs(){
		hideLoadingDialog();
		syncCarQtyToAll();
		if (searchOpt == 1) {
			cyAdapter.notifyDataSetChanged();
		}else{
			if (currentPage == 2) {
				recomAdapter.notifyDataSetChanged();
			}else if(currentPage == 3){
				promotAdapter.notifyDataSetChanged();
			}else{
				cyAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void searchDrugs(){
		new loadCyDrugsThread().start();
	}

	// Selects the first top-level catalog and loads its sub-catalogs into top2List. With no
	// catalogs, selectedCatalog and top2List keep their old contents.
	private void refreshTop1Catalogs(){
		top1NameList.clear();
		if (top1List != null && top1List.size()>0) {
			for(DrugCatalog catalog: top1List){
				top1NameList.add(catalog.getCatalogName());
			}
			selectedCatalog = top1NameList.get(0);
			ArrayList<DrugCatalog> formalCatalogs = top1List.get(0).getSubCatalogs();
			top2List.clear();
			if (formalCatalogs != null) {
				top2List.addAll(formalCatalogs);
			}
		} 
		catalogAdapter.setSelectedItem(selectedCatalog);
		catalogAdapter.notifyDataSetChanged();
		refreshTop2Catalogs();
	}

	// The grid is resized after notifying so its size is computed from the new item count at 2
	// columns.
	private void refreshTop2Catalogs(){
		try {
			subCatalogAdapter.notifyDataSetChanged();
			calGridViewWidthAndHeigh(2,top2GV,subCatalogAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void toConfirmXY(String deptId){
		Intent intent = new Intent();
		intent.putExtra("dataJson", dataJson);
		intent.putExtra("list", (Serializable)mMedicineCar);
		intent.setClass(this, PrescribeLastConfirmXYActivity.class);
		// Request code 27 identifies the confirm screen's result.
		startActivityForResult(intent, 27);
	}
	
	private void refreshComLV() {
		// Only on the first entry, with an empty com list and no efficacyId, the catalog is shown
		// instead of syncing the car; firstEnter keeps this from running twice.
		if (firstEnter == 0 && comDrugList !=null && comDrugList.size()<=0 && UtilString.isBlank(efficacyId)) {
			comAdapter.notifyDataSetChanged();
			firstEnter = 1;
			showDeptCatalog();
			return;
		}
		syncCarQtyToAll();
		if (currentPage == 2) {
			recomAdapter.notifyDataSetChanged();
		}else if(currentPage == 3){
			promotAdapter.notifyDataSetChanged();
		}else{
			comAdapter.notifyDataSetChanged();
		}
		initCarNum();
	}
	
	private void getDrugError(){
		loadingDialog2.hide();
	}

	private void notifyListView() {
		promotAdapter.notifyDataSetChanged();
		recomAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		comAdapter.notifyDataSetChanged();
		carAdapter.notifyDataSetChanged();
		initCarNum();
	}
	
	private void showAddCommonError(Message msg){
		if (msg.obj instanceof String) {
			String showStr = (String)msg.obj;
			if (showStr != null && showStr.length() > 0) {
				Toast.makeText(this, showStr, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void inputPrescriptionName(Message msg){
		Intent intent = new Intent();
		intent.putExtra("id", (String)msg.obj);
		intent.putExtra("name", prescriptionName);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	private void hideLoading(){
		loadingDialog2.hide();
	}
	
	// catalogList must hold at least one name, since element 0 is read.
	private void initListData() {
		selectedCatalog = catalogList.get(0);
		initCarNum();
	}

	// Copies each car quantity onto the matching drug by drugId in every list, taking the first
	// car match. The cost is list size times car size. comAdapter is not notified here.
	private void syncCarQtyToAll() {
		try {
			// A drug with a null drugId throws here; the catch then skips the remaining lists and
			// all notifications.
			for (Medicine bean : comDrugList) {
				for (Medicine carBean : mMedicineCar) {
					if (bean.getDrugId().equals(carBean.getDrugId())) {
						bean.setQty(carBean.getQty());
						break;
					}
				}
			}
			for (Medicine bean : cyDrugList) {
				for (Medicine carBean : mMedicineCar) {
					if (bean.getDrugId().equals(carBean.getDrugId())) {
						bean.setQty(carBean.getQty());
						break;
					}
				}
			}
			for (Medicine bean : recomDrugList) {
				for (Medicine carBean : mMedicineCar) {
					if (bean.getDrugId().equals(carBean.getDrugId())) {
						bean.setQty(carBean.getQty());
						break;
					}
				}
			}
			for (Medicine bean : promotDrugList) {
				for (Medicine carBean : mMedicineCar) {
					if (bean.getDrugId().equals(carBean.getDrugId())) {
						bean.setQty(carBean.getQty());
						break;
					}
				}
			}
			recomAdapter.notifyDataSetChanged();
			promotAdapter.notifyDataSetChanged();
			cyAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// For items of the list that are in selectedDrugMap, the item takes the map entry's quantity.
	// It replaces that entry in the car, moves to the car's end and leaves the map. Car entries
	// not in the map keep their order at the front.
	private void removeSelectedFromMap(List<Medicine> list) {
		if (list != null && list.size() > 0 && selectedDrugMap != null && selectedDrugMap.size()>0) {
			List<Medicine> tempCars = new ArrayList<Medicine>();
			tempCars.addAll(mMedicineCar);
			List<Medicine> tempItems = new ArrayList<Medicine>();
			for (Medicine item : list) {
				String itemNo = item.getDrugId();
				if (selectedDrugMap.containsKey(itemNo)) {
					Medicine carBean = selectedDrugMap.get(itemNo);
					item.setQty(carBean.getQty());
					if (tempCars.contains(carBean)) {
						tempCars.remove(carBean);
					}
					selectedDrugMap.remove(itemNo);
					tempItems.add(item);
				}
			}
			mMedicineCar.clear();
			mMedicineCar.addAll(tempCars);
			mMedicineCar.addAll(tempItems);
		}
	}
	
	private void resetCar(Medicine i) {
		if (i == null) {
			return;
		}
		if (!mMedicineCar.contains(i)) {
			return ;
		}
		initCarNum();
	}
	
	private void resetCarV2(Medicine item) {
		if (item == null) {
			return;
		}
		if (!mMedicineCar.contains(item)) {
			return;
		}
		initCarNum();
	}
	
	// Sums car quantities for the badge. Items with stock 0 are left out; a null stock still
	// counts. Example: qty 2 (stock 5), qty 3 (stock 0) and qty 1 (stock null) give 3.
	private void initCarNum() {
		int number = 0;
		for (Medicine i : mMedicineCar) {
				if (i.getStockQty() != null && i.getStockQty().intValue() == 0) {
					continue;
				}
				number += i.getQty();
		}
		mTotalTV.setText(number + "");
		if (number > 0) {
			mTotalTV.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the badge's space in the layout; the original price view is removed
			// with GONE only when the count is 0.
			mTotalTV.setVisibility(View.INVISIBLE);
			oriPriceTV.setVisibility(View.GONE);
		}
		handler.sendEmptyMessage(102);
	}

	private void hideSoftKeyboard() {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	
	// The id is stored in a field for the worker thread, so a second call before that thread reads
	// it replaces the id.
	private void drugShortageNotify(String drugId){
		shortageDrugId = drugId;
		new DrugShortageNotifyThread().start();
	}

}
