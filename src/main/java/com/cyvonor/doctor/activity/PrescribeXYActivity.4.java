package com.cyvonor.doctor.activity;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.cyvonor.doctor.R;
import com.cyvonor.doctor.adapter.HorizontalListAdapterV2;
import com.cyvonor.doctor.adapter.RecyclerViewListAdapter;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.OptionVO;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.ScreenUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.google.gson.JsonSyntaxException;
import com.tencent.mid.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener {

	private Context context;

	private List<Medicine> mMedicineCar;			// 购物车
	private List<Medicine> comDrugList;	// 普通药目录药物列表
	private List<Medicine> cyDrugList;	// 常用药目录药物列表
	private List<Medicine> recomDrugList;	// 推荐药物列表
	private List<Medicine> promotDrugList;	// 特价药目录药物列表
	private MyHandler handler;
	private ShoppingCarAdater carAdapter;
	private DrugBuyAdapter comAdapter;
	private DrugBuyAdapter cyAdapter;
	private DrugBuyAdapter recomAdapter;
	private DrugBuyAdapter promotAdapter;
	private HorizontalListAdapterV2 comTagAdapter;
	
	@ViewInject(id = R.id.tv_totalprice)
	private TextView totalPriceTV; // 总药价

	@ViewInject(id = R.id.rl_total_price)
	private LinearLayout totalPriceRL; // 总药价区

	@ViewInject(id = R.id.tv_prescription_sumary2)
	private TextView summaryTV; // 药品汇总信息

	@ViewInject(id = R.id.tv_orignal_total_price)
	private TextView oriPriceTV; // 原价
	
	@ViewInject(id = R.id.rl_commn_catalog)
	private RelativeLayout comTagRL;	//分类标签容器
	
	private String catalogId;
	private String catalogName;
	private String feedbackType;	//反馈类型
	private String shortageDrugId;

	private String customDrugId;
	private String customDrugPrice;
	private JSONArray catalogArr;

	// 二级菜单
	@ViewInject(id = R.id.recyclerView)
	private RecyclerView subCatalogRV;
	private RecyclerViewListAdapter subCatalogAdapterV2;
	private int subPos = 0;	//初始选择哪个二级菜单
	private List<OptionVO> subCatalogList = new ArrayList<OptionVO>();	//二级菜单列表
	private String subCatalogsJsonStr;	//二级菜单列表json数据		
	private String parentCatalogId;
	private int currentPage;	//当前查看的tab页
	private int myPageNumber = 1;
	
	private List<OptionVO> comTagList = new ArrayList<OptionVO>();	//普通药功效分类标签

	private DialogMsgOpt forceDialog;
	private DialogSelect existDialog;
	private String efficacyId;
	private String efficacyName;
	private Integer overseas;

	/**
	 * Puts a quantity on one drug everywhere it is shown. If the cart already holds the id, that
	 * cart entry is updated and the passed object is not added; otherwise the passed object itself
	 * goes into the cart. Each list is matched by drug id and stops at the first hit, then all
	 * five adapters are refreshed.
	 */
	private void addMedicineToCar(Medicine drug, int qty) {
		String drugId = drug.getDrugId();
		boolean isExist = false;
		for(Medicine medicine : mMedicineCar) {
			if(medicine.getDrugId().equals(drugId)) {
				isExist = true;
				medicine.setQty(qty);
				break;
			}
		}
		if (!isExist) {
			drug.setQty(qty);
			mMedicineCar.add(drug);
		}
		for(Medicine medicine : comDrugList) {
			if(medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
				break;
			}
		}
		for(Medicine medicine : cyDrugList) {
			if(medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
				break;
			}
		}
		// 去推荐处方中找购物车中药品的 物品数量
		for(Medicine medicine : recomDrugList) {
			if(medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
				break;
			}
		}
		// 特价药
		for(Medicine medicine : promotDrugList) {
			if(medicine.getDrugId().equals(drugId)) {
				medicine.setQty(qty);
				break;
			}
		}
		carAdapter.notifyDataSetChanged();
		comAdapter.notifyDataSetChanged();
		cyAdapter.notifyDataSetChanged();
		recomAdapter.notifyDataSetChanged();
		promotAdapter.notifyDataSetChanged();
	}

	/**
	 * Merges drafted drugs into the catalogue lists and the cart: catalogue lists supply the unit
	 * price and take the draft quantity, then the cart is extended without duplicating drug ids.
	 */
	private void syncDrugInfoToList(ArrayList<Medicine> drugList) {
		boolean isExistInCar;
		for(Medicine drug1 : comDrugList) {
			for(Medicine drug2 : drugList) {
				if(drug1.getDrugId().equals(drug2.getDrugId())) {
					drug2.setUnitPrice(drug1.getUnitPrice());
					drug1.setQty(drug2.getQty());
					break;
				}
			}
		}
		for(Medicine drug1 : cyDrugList) {
			for(Medicine drug2 : drugList) {
				if(drug1.getDrugId().equals(drug2.getDrugId())) {
					drug2.setUnitPrice(drug1.getUnitPrice());
					drug1.setQty(drug2.getQty());
					break;
				}
			}
		}
		// 去推荐处方中找购物车中药品的 物品数量
		for(Medicine drug1 : recomDrugList) {
			for(Medicine drug2 : drugList) {
				if(drug1.getDrugId().equals(drug2.getDrugId())) {
					drug2.setUnitPrice(drug1.getUnitPrice());
					drug1.setQty(drug2.getQty());
					break;
				}
			}
		}
		// 特价药
		for(Medicine drug1 : promotDrugList) {
			for(Medicine drug2 : drugList) {
				if(drug1.getDrugId().equals(drug2.getDrugId())) {
					drug2.setUnitPrice(drug1.getUnitPrice());
					drug1.setQty(drug2.getQty());
					break;
				}
			}
		}
		// Runs after the catalogue loops so each draft entry already carries the catalogue unit
		// price; a drug already in the cart keeps the cart quantity, and only drugs not yet in the
		// cart are appended.
		for(Medicine drug2 : drugList) {
			isExistInCar = false;
			for(Medicine drug : mMedicineCar) {
				if(drug2.getDrugId().equals(drug.getDrugId())) {
					drug2.setQty(drug.getQty());
					isExistInCar = true;
					break;
				}
			}
			if(!isExistInCar) {
				mMedicineCar.add(drug2);
			}
		}
	}

	/**
	 * Skips null entries. A parse error stops the loop and returns the drugs read so far.
	 */
	private ArrayList<Medicine> genMedicineFromJson(JSONArray drugArr) {
		ArrayList<Medicine> drugList = new ArrayList<Medicine>();
		if(drugArr != null && drugArr.length() > 0) {
			try {
				JSONObject drugObj;
				for(int i=0;i<drugArr.length();i++) {
					drugObj = drugArr.getJSONObject(i);
					if(drugObj != null) {
						drugList.add(JsonUtil.genMedicine(drugObj));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return drugList;
	}

	/**
	 * Restores a saved draft. "dataJson" may arrive either as an array or as a string that holds
	 * an array, so both forms are accepted; an absent field yields an empty list.
	 */
	private void afterGetDraft(String responseBody) {
		try {
			Log.e("草稿数据===", responseBody);
			JSONObject obj = new JSONObject(responseBody);
			String errorCode = obj.getString("errorCode");
			// Anything other than "ACK" leaves the cart and the lists untouched.
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				try {
					JSONArray drugArr = new JSONArray();
					JSONObject obj2 = obj.getJSONObject("draftJson");
					if(obj2 != null && obj2.has("dataJson")) {
						if(obj2.get("dataJson") instanceof JSONArray) {
							drugArr = obj2.getJSONArray("dataJson");
						} else {
							drugArr = new JSONArray(obj2.getString("dataJson"));
						}
					}
					ArrayList<Medicine> drugList = genMedicineFromJson(drugArr);
					syncDrugInfoToList(drugList);
					// Must follow the merge so that quantities set by the draft reach every list
					// before the handler redraws.
					syncCarQtyToAll();
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(26);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Selects the sub catalogue at pos: copies its id and name, sets overseas to 1 only when the
	 * display name is "1", marks it as the single selected entry and reloads from page 1. pos must
	 * be within subCatalogList.
	 */
	private void horscorlltoPos(int pos) {
		OptionVO opt = subCatalogList.get(pos);
		if(opt == null) {
			return;
		}
		catalogId = opt.getVal();
		catalogName = opt.getName();
		String ov = opt.getDisplayName();
		overseas = null;
		if(ov != null && ov.equals("1")) {
			overseas = 1;
		}
		// Clear every flag first so exactly one entry stays selected.
		for(OptionVO vo : subCatalogList) {
			vo.setSelected("");
		}
		opt.setSelected("Y");
		subCatalogAdapterV2.notifyDataSetChanged();
		subCatalogRV.scrollToPosition(pos);
		myPageNumber = 1;
		showLoadingDialog("加载中");
		loadCyDrugs();
	}

	/**
	 * Builds the sub catalogue menu for parentCatalogId from the cached JSON. Nothing happens when
	 * the JSON is blank or no entry matches the parent id.
	 */
	private void initSubCatalogs() {
		if(UtilString.isBlank(subCatalogsJsonStr)) {
			return;
		}
		try {
			catalogArr = new JSONArray(subCatalogsJsonStr);
			for(int i=0;i<catalogArr.length();i++) {
				JSONObject obj = catalogArr.getJSONObject(i);
				String cid = obj.getString("catalogId");
				if(parentCatalogId != null && cid.equals(parentCatalogId)) {
					JSONArray catalogArr = obj.getJSONArray("subCatalogs");
					subCatalogList.clear();
					subPos = 0;
					for(int j = 0; j<catalogArr.length(); j++) {
						JSONObject obj2 = catalogArr.getJSONObject(j);
						String catalogId = obj2.getString("catalogId");
						String catalogName = obj2.getString("catalogName");
						// Entries without "overseas" get an empty string, which horscorlltoPos
						// treats as not overseas.
						String overs = "";
						if(obj2.has("overseas")) {
							overs = obj2.getString("overseas");
						}
						OptionVO opt = new OptionVO(catalogName, "", catalogId, overs, "");
						// With no remembered name the first entry is selected; otherwise the entry
						// whose trimmed name equals the stored name is selected and becomes the
						// scroll position.
						if(UtilString.isBlank(this.catalogName)) {
							if(j==0) {
								opt.setSelected("Y");
							}
						} else {
							if(this.catalogName.equals(catalogName.trim())) {
								opt.setSelected("Y");
								subPos = j;
							}
						}
						subCatalogList.add(opt);
					}
					subCatalogAdapterV2.notifyDataSetChanged();
					subCatalogRV.scrollToPosition(subPos);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void parseDrugTagsFail() {
		comTagRL.setVisibility(View.GONE);
	}

	//药品缺货通知 result
	private void drugShortageNotifySuccess(String responseBody) {
		try {
			JSONObject jsonObj = new JSONObject(responseBody);
			String errorCode = jsonObj.getString("errorCode");
			String errorMsg = jsonObj.getString("errorMsg");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				shortageDrugId = null;
				feedbackType = null;
				forceDialog = new DialogMsgOpt(context, errorMsg, "确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(v.getId() == R.id.rl_confirm_btn) {
							forceDialog.dismiss();
						}
					}
				});
				forceDialog.show();
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the efficacy tags with a leading "全部" entry that has an empty id. An empty list, a
	 * non-"ACK" code or bad JSON all send message 107.
	 */
	private void parseDrugTagsSuccess(String responseBody) {
		try {
			JSONObject jsonObj = new JSONObject(responseBody);
			String errorCode = jsonObj.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				comTagRL.setVisibility(View.VISIBLE);
				comTagList.clear();
				JSONObject jsonObject;
				OptionVO opt;
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				if(jsonArray != null && jsonArray.length() > 0) {
					opt = new OptionVO("全部", "", "", "", "");
					opt.setSelected("Y");
					comTagList.add(opt);
					for (int i=0; i<jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						opt = new OptionVO(jsonObject.getString("name"), "", jsonObject.getString("efficacyId"), "", "");
						comTagList.add(opt);
					}
					comTagAdapter.notifyDataSetChanged();
					// The first entry is "全部", so a blank efficacy filter stays blank and only the
					// name becomes "全部".
					if(comTagList != null && comTagList.size() > 0 && UtilString.isBlank(efficacyId)) {
						efficacyId = comTagList.get(0).getVal();
						efficacyName = comTagList.get(0).getName();
					}
				} else {
					handler.sendEmptyMessage(107);
				}
			} else {
				handler.sendEmptyMessage(107);
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(107);
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(107);
		}
	}

	/**
	 * Applies a custom price to the drug in every catalogue list. A blank or unparsable
	 * customDrugPrice leaves the custom price null, and the unit price falls back to the platform
	 * price.
	 */
	private void afterCustomDrugPrice(String json) {
		try {
			JSONObject obj = new JSONObject(json);
			String errorCode = obj.getString("errorCode");
			String errorMsg = obj.getString("errorMsg");
			if (errorCode.equals("ACK")) {
				Double customPrice = null;
				try {
					if (UtilString.isNotBlank(customDrugPrice)) {
						customPrice = Double.valueOf(customDrugPrice);
					}
				} catch (Exception e2) {
				}
				for(Medicine drug : comDrugList) {
					if(drug.getDrugId().equals(customDrugId)) {
						drug.setCustomPrice(customPrice);
						if (customPrice != null) {
							drug.setUnitPrice(drug.getCustomPrice());
						} else {
							drug.setUnitPrice(drug.getPlatformPrice());
						}
						break;
					}
				}
				for(Medicine drug : cyDrugList) {
					if (drug.getDrugId().equals(customDrugId)) {
						drug.setCustomPrice(customPrice);
						if (customPrice != null) {
							drug.setUnitPrice(drug.getCustomPrice());
						} else {
							drug.setUnitPrice(drug.getPlatformPrice());
						}
						break;
					}
				}
				for(Medicine drug : recomDrugList) {
					if (drug.getDrugId().equals(customDrugId)) {
						drug.setCustomPrice(customPrice);
						if (customPrice != null) {
							drug.setUnitPrice(drug.getCustomPrice());
						} else {
							drug.setUnitPrice(drug.getPlatformPrice());
						}
						break;
					}
				}
				for(Medicine drug : promotDrugList) {
					if (drug.getDrugId().equals(customDrugId)) {
						drug.setCustomPrice(customPrice);
						if (customPrice != null) {
							drug.setUnitPrice(drug.getCustomPrice());
						} else {
							drug.setUnitPrice(drug.getPlatformPrice());
						}
						break;
					}
				}
				// Only the adapter of the visible tab is refreshed; the other tabs show the new
				// price when they are refreshed next.
				if(currentPage==0) {
					comAdapter.notifyDataSetChanged();
				} else if(currentPage==1) {
					cyAdapter.notifyDataSetChanged();
				} else if(currentPage==2) {
					recomAdapter.notifyDataSetChanged();
				} else if(currentPage==3) {
					promotAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//调整价格
	private void recalPrice() {
		new GetPriceThread().start();
	}

	private void afterCalPrice(String result) {
		try {
			JSONObject obj = new JSONObject(result);
			String errorCode = obj.getString("errorCode");
			if(errorCode != null && errorCode.equals("ACK")) {
				String totalPriceStr = obj.getString("totalPrice");
				// Drops a trailing ".0" so whole amounts read as integers, e.g. "12.0" becomes
				// "12" while "12.5" is left as it is.
				if(totalPriceStr != null && totalPriceStr.endsWith(".0")) {
					int endIndex = totalPriceStr.indexOf(".0");
					totalPriceStr = totalPriceStr.substring(0, endIndex);
				}
				totalPriceTV.setText("¥" + totalPriceStr);
				// Read only so that a response without "unitPrice" throws and skips the display
				// update.
				obj.getString("unitPrice");
				int discountCount = 0;
				if(obj.has("usedDiscountQty")) {
					discountCount = obj.getInt("usedDiscountQty");
				}
				String oriDrugPrice = "";
				if(obj.has("oriDrugPrice")) {
					oriDrugPrice = obj.getString("oriDrugPrice");
				}
				// 显示原价
				if(discountCount > 0) {
					int height = ScreenUtil.dip2px(context, 32f);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, height);
					totalPriceRL.setLayoutParams(lp);
					oriPriceTV.setVisibility(View.VISIBLE);
					oriPriceTV.setText("¥"+oriDrugPrice);
					summaryTV.setText("内含"+discountCount+"盒特价药");
				} else {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
					totalPriceRL.setLayoutParams(lp);
					oriPriceTV.setVisibility(View.GONE);
					summaryTV.setText("");
				}
			}
		} catch (Exception e1) {}
	}

	/**
	 * Compares the server discount result with the cart. When some ids changed, the affected cart
	 * drugs take the new discount values and the user must confirm before moving on; in every
	 * other case, including a parse failure, the next page opens straight away.
	 */
	private void afterCheckDrugDiscount(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			String errorCode = jobj.getString("errorCode");
			if (errorCode.equals("ACK")) {
				JSONArray drugArr = jobj.getJSONArray("drugs");
				JSONArray changedIds = jobj.getJSONArray("changedIds");
				if(changedIds != null && changedIds.length() > 0) {
					// Set of changed ids kept as a map for constant-time lookup by drug id.
					Map<String, String> changeIdsMap = new HashMap<String, String>();
					for(int i=0; i<changedIds.length(); i++) {
						changeIdsMap.put(changedIds.getString(i), changedIds.getString(i));
					}
					Map<String,JSONObject> drugMap = new HashMap<String,JSONObject>();
					String msg = "";
					for(int i=0;i<drugArr.length();i++) {
						JSONObject drugObj = drugArr.getJSONObject(i);
						drugMap.put(drugObj.getString("drugId"), drugObj);
					}
					// Only cart drugs listed as changed are named in the message; their discount
					// fields are updated only when the drugs array also holds that id.
					for(Medicine drug : mMedicineCar) {
						if(changeIdsMap.containsKey(drug.getDrugId()+"")) {
							msg += drug.getName()+"\n";
							JSONObject drugObj = drugMap.get(drug.getDrugId()+"");
							if(drugObj != null) {
								drug.setDiscountQty(drugObj.getInt("discountQty"));
								drug.setDiscounted(drugObj.getInt("discounted"));
								drug.setDiscountRate(drugObj.getDouble("discountRate"));
							}
						}
					}
					msg += "\n是否继续提交处方？";
					existDialog = new DialogSelect(context, msg, "以下药品优惠发生变化", "继续", "取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							switch (v.getId()) {
							case R.id.rl_cancel:
								existDialog.dismiss();
								break;
							case R.id.rl_confirm:
								existDialog.dismiss();
								gotoAddPage();
								break;
							}
						}
					});
					existDialog.show();
					// Return here so the page opens only from the confirm button, not twice.
					return;
				}
			}
		} catch (JSONException e) {
		}
		// Reached when nothing changed, the code was not "ACK", or the JSON could not be parsed.
		gotoAddPage();
	}

	private void loadError() {
		hideLoadingDialog();
		Toast.makeText(context, "数据加载失败", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replaces the list for the current tab with the drugs received: tab 2 recommended, tab 3
	 * special offer, any other tab the common list. Null drugs from the parser are skipped, and a
	 * failure sends message 100.
	 */
	private void parsePopDrugs(String responseBody) {
		try {
			hideLoadingDialog();
			Log.e("医生用药===", responseBody);
			JSONObject jsonObj = new JSONObject(responseBody);
			String errorCode = jsonObj.getString("errorCode");
			if (!Util.isEmpty(errorCode) && errorCode.equals("ACK")) {
				JSONArray arr = jsonObj.getJSONArray("drugs");
				if(currentPage == 2) {
					recomDrugList.clear();
				} else if(currentPage == 3) {
					promotDrugList.clear();
				} else {
					comDrugList.clear();
				}
				
				// The list is cleared before this check, so an empty result leaves that tab empty.
				if(arr != null && arr.length() > 0) {
					Medicine drug;
					for(int i=0;i<arr.length();i++) {
						drug = JsonUtil.genMedicine(arr.getJSONObject(i));
						if(drug != null) {
							if(currentPage == 2) {
								recomDrugList.add(drug);
							} else if(currentPage == 3) {
								promotDrugList.add(drug);
							} else {
								comDrugList.add(drug);
							}
						}
					}
				}
				
				if(currentPage == 2) {
					recomAdapter.notifyDataSetChanged();
				} else if(currentPage == 3) {
					promotAdapter.notifyDataSetChanged();
				} else {
					cyAdapter.notifyDataSetChanged();
				}
				handler.sendEmptyMessage(21);
			} else {
				handler.sendEmptyMessage(100);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(100);
		}
	}

}
