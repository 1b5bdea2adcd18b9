package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Medicine;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogSelect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 西药
 */
public class PrescribeXYActivity extends BaseActivity implements View.OnClickListener {

    private String diagnosis = "",actualPatientId="";
    private Integer processingWay;
    private String patientAccountNo;
    private String drugType;

    private Context context;
    private int currentPage;
    private DialogSelect existDialog;
    private String draftId;
    private String prescriptionId;
    private boolean selectDrugFrist;

    private List<Medicine> comDrugList;
    private List<Medicine> cyDrugList;
    private List<Medicine> recomDrugList;
    private List<Medicine> promotDrugList;
    private DrugBuyAdapter comAdapter;
    private DrugBuyAdapter cyAdapter;
    private DrugBuyAdapter recomAdapter;
    private DrugBuyAdapter promotAdapter;

    private List<Medicine> mMedicineCar;
    private ShoppingCarAdater carAdapter;
    //设置一个购物车是否显示标识符
    private int shoppingCarShowed = 0;
    @ViewInject(id = R.id.ll_shopping_car)
    private RelativeLayout carLL;
    private String prescriptionName;
    private boolean isNew, addCommon;
    private Integer privateClinic = 0;

    private String fullname;
    private String mobile;
    private String sex;
    private String age;
    private String entryClass = "";
    private String fromPage = "";
    private String fromIndex = "";
    private Intent intent;

    private String groupType;//分组类型
    private String groupNo;//分组编码
    private String groupName;//分组名称

    /***************************检查药品是否有支持优惠活动的销售企业*********************************/
    private class checkDrugDiscountThread extends Thread {
        //添加医生账号
        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                // The cart is read from this worker thread while the UI thread may still change
                // it, so the JSON reflects whatever the cart holds at this moment.
                map.put("dataJson", JsonUtil.getMedicineJson(mMedicineCar));
                map.put("drugType", drugType);

                // Blocking network call, so it runs on this worker thread rather than the UI
                // thread. A non-empty reply is handed to the UI thread as message 101; an empty or
                // null reply, or any exception, produces no message at all, so the user gets no
                // feedback in those cases.
                String resultJsonStr = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://api.clinic.example/gateway/checkDrugDiscount.action", map);
                if (resultJsonStr != null && resultJsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(101);
                    msg.getData().putString("resultJsonStr", resultJsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when no message was sent. Thread.run() does nothing here because this
            // thread was built without a Runnable.
            super.run();
        }
    }

    //清空购物车
    private void clearShoppingCar() {

        existDialog = new DialogSelect(context, "确定清空已选药品吗？", "", "确定", "取消", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        mMedicineCar.clear();
                        carAdapter.notifyDataSetChanged();
                        for (Medicine m : comDrugList) {
                            m.setQty(0);
                        }
                        comAdapter.notifyDataSetChanged();
                        for (Medicine m : cyDrugList) {
                            m.setQty(0);
                        }
                        cyAdapter.notifyDataSetChanged();
                        for (Medicine m : recomDrugList) {
                            m.setQty(0);
                        }
                        recomAdapter.notifyDataSetChanged();
                        for (Medicine m : promotDrugList) {
                            m.setQty(0);
                        }
                        promotAdapter.notifyDataSetChanged();
                        initCarNum();
                        showShoppingCar();
                        break;
                }
            }
        });
        existDialog.show();
    }

    /**
     * 调用处方
     */
    private void callPrescription() {
        Intent intent = new Intent();
        intent.setClass(PrescribeXYActivity.this, PrescribeZYActivity.class);
        intent.putExtra("patientAccountNo", patientAccountNo);
        intent.putExtra("drugType", drugType);
        intent.putExtra("isCommonPrescribe", isCommonPrescribe);
        // "privateClinic" is added to the intent only when it is non-null.
        if (privateClinic != null) {
            intent.putExtra("privateClinic", privateClinic);
        }
        startActivityForResult(intent, 27);
    }

    //列表点加入购物车，点击按钮时上来配置数据，根据情况显示或隐藏购物车
    private void configPrescription() {
        if (isNew && addCommon) {
            //新建常用处方
            showPrescriptionNameInputDialog("常用处方名称", prescriptionName);
        } else {
            //开处方
            int qty = 0;
            int stockqtyis0 = 0;
            for (Medicine m : mMedicineCar) {
                qty += m.getQty();
                if (m.getStockQty() != null) {
                    if (m.getStockQty() == 0) {
                        stockqtyis0++;
                    }
                }
            }
            // Items sold out (stock exactly 0) block prescribing. An unknown (null) stock does
            // not.
            if (stockqtyis0 > 0) {
                showErrorMsg("存在已售罄的药品，请替换其他规格或删除掉！");
                return;
            }
            // This total uses the summed quantity, so a cart holding only zero-quantity items
            // counts as empty.
            if (qty < 1) {
                Toast.makeText(PrescribeXYActivity.this, "请选择药品", Toast.LENGTH_SHORT).show();
            } else {
                //检查药品是否有支持优惠活动的销售企业
                new checkDrugDiscountThread().start();

            }

        }
    }

    private boolean isCommonPrescribe;

    private void gotoAddPage() {
        List<Drug> list = new ArrayList<Drug>();
        // The loop stops at the first item with quantity 0 or less, so any items after it are left
        // out of the list even if their quantity is positive. The list therefore holds only the
        // leading run of items with a positive quantity.
        for (Medicine medicine : mMedicineCar) {
            if (medicine.getQty() > 0) {
                Drug drug = JsonUtil.genDrugFromMedicine(medicine);
                list.add(drug);
            } else {
                break;
            }
        }


        Log.e("当前Json", JsonUtil.getDrugJson(list));
        // The same drug JSON goes out under both "dataJson" and "drugJsonStr", and it is
        // serialized three times in all, counting the log line. The receiving activities read
        // whichever key they expect.
        intent.putExtra("dataJson", JsonUtil.getDrugJson(list));
        intent.putExtra("drugJsonStr", JsonUtil.getDrugJson(list));
        intent.putExtra("diagnosis", diagnosis);
        intent.putExtra("actualPatientId", actualPatientId!=null?actualPatientId:"");
        intent.putExtra("fullname", fullname!=null?fullname:"");
        intent.putExtra("mobile", mobile!=null?mobile:"");
        intent.putExtra("sex", sex!=null?sex:"");
        intent.putExtra("age", age!=null?age:"");
        if (selectDrugFrist) {//先开药进入的开处方
            intent.putExtra("drugList", (Serializable) list);
            intent.putExtra("drugType", drugType);
            intent.putExtra("processingWay", processingWay);
            intent.putExtra("patientAccountNo", patientAccountNo);
            intent.putExtra("isNew", true);
            intent.putExtra("addCommon", false);
            intent.putExtra("selectDrugFrist", selectDrugFrist);
            if (UtilString.isNotBlank(groupType)) {
                intent.putExtra("groupNo", groupNo);
                intent.putExtra("groupType", groupType);
                intent.putExtra("groupName", groupName);
            }
            intent.setClass(PrescribeXYActivity.this, PrescriptionAddActivity.class);
            intent.putExtra("entryClass", entryClass);
            intent.putExtra("privateClinic", privateClinic);
            intent.putExtra("fromPage", fromPage);
            intent.putExtra("fromIndex", fromIndex);
            // finish() is called right after startActivityForResult, so this activity is gone
            // before request 50 can return. The case 50 branch in onActivityResult is therefore
            // not reached from this path.
            startActivityForResult(intent, 50);
            finish();
        } else {
            intent.putExtra("list", (Serializable) list);
            // When prescribing did not start from drug selection, the chosen drugs go back to the
            // caller under "list", and this screen closes.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    //显示购物车详细信息 ,让购物车消失
    private void showShoppingCar() {
        // shoppingCarShowed is used as a toggle between 0 and 1. Each call flips the cart's
        // visibility, so calling it from clearShoppingCar also flips the panel.
        if (shoppingCarShowed == 0) {
            shoppingCarShowed = 1;
            carAdapter.notifyDataSetChanged();
            carLL.setVisibility(View.VISIBLE);
        } else {
            shoppingCarShowed = 0;
            carLL.setVisibility(View.INVISIBLE);
        }
    }

    //提供一个不关心购物车是否已显示的消息框操作，强制刷新
    private void forceShowShoppingCar() {
        // Resetting the flag to 0 first makes the next toggle always show the cart.
        shoppingCarShowed = 0;
        showShoppingCar();
    }

    //刷新显示金额
    private void refreshCustomPriceFromInstruction(String drugId, String price) {

        Double d = 0.0d;
        try {
            d = Double.valueOf(price);
        } catch (Exception e) {
        }
        // A price that fails to parse stays 0, and zero or negative prices are ignored. For
        // example, "abc", "0" and "-3" all leave prices unchanged, while "12.5" updates them.
        if (d <= 0) {
            return;
        }

        // Every entry with this drugId in all four lists gets the new price, not just the first
        // match, because the same drug may appear on several tabs.
        boolean flag = false;
        for (Medicine medicine : comDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setUnitPrice(d);
            }
        }

        for (Medicine medicine : cyDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setUnitPrice(d);
            }
        }

        for (Medicine medicine : recomDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setUnitPrice(d);
            }
        }

        for (Medicine medicine : promotDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setUnitPrice(d);
            }
        }

        for (Medicine medicine : mMedicineCar) {
            if (medicine.getDrugId().equals(drugId)) {
                flag = true;
                medicine.setUnitPrice(d);
            }
        }
        // Lookup order is cyDrugList, then recomDrugList, then promotDrugList, then comDrugList.
        // The first match is added by reference, so later quantity or price edits to the list item
        // also show up in the cart. If no list contains the id, nothing is added.
        if (!flag) {//若之前没在购物车中，则添加进去。
            // The add flag stops the same drug from being added twice when it appears in several
            // lists.
            boolean add = false;
            for (Medicine medicine : cyDrugList) {
                if (medicine.getDrugId().equals(drugId)) {
                    mMedicineCar.add(medicine);
                    add = true;
                    break;
                }
            }
            if (!add) {
                for (Medicine medicine : recomDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        add = true;
                        break;
                    }
                }
            }
            if (!add) {
                for (Medicine medicine : promotDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        add = true;
                        break;
                    }
                }
            }
            if (!add) {
                for (Medicine medicine : comDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        break;
                    }
                }
            }
        }
        notifyListView();
    }


    //选中反馈药品瞬间，（反馈模式中）
    private void showFeedbackMenu(String drugId, boolean clear) {
        // currentPage 0 to 3 selects the common, cy, recommended or promotion tab. Any other value
        // does nothing.
        if (currentPage == 0) {
            initFeedbackList(drugId, comDrugList, clear);
            comAdapter.notifyDataSetChanged();
        } else if (currentPage == 1) {
            initFeedbackList(drugId, cyDrugList, clear);
            cyAdapter.notifyDataSetChanged();
        } else if (currentPage == 2) {
            initFeedbackList(drugId, recomDrugList, clear);
            recomAdapter.notifyDataSetChanged();
        } else if (currentPage == 3) {
            initFeedbackList(drugId, promotDrugList, clear);
            promotAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With clear set, every feedback marker in the list is reset. Otherwise the marker on the
     * matching drug is toggled (null or 0 becomes 1, and 1 becomes null), and all other markers
     * are cleared, so at most one item shows feedback at a time.
     */
    private void initFeedbackList(String drugId, List<Medicine> list, boolean clear) {
        if (clear) {
            for (Medicine medicine : list) {
                medicine.setShowFeedback(null);
            }
        } else {
            for (Medicine medicine : list) {
                if (medicine.getDrugId().equals(drugId)) {
                    if (medicine.getShowFeedback() != null && medicine.getShowFeedback() == 1) {
                        medicine.setShowFeedback(null);
                    } else {
                        medicine.setShowFeedback(1);
                    }
                } else {
                    medicine.setShowFeedback(null);
                }
            }
        }
    }


    //刷新已点击指示后的药品数量
    private void refreshQtyFromInstruction(String drugId, int qty) {

        // Same sync rule as the price refresh: the quantity is set on every copy in every list,
        // and the drug is added to the cart if it is missing. Unlike the price path, a quantity of
        // 0 is still written and the drug is still added.
        boolean flag = false;
        for (Medicine medicine : comDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setQty(qty);
            }
        }

        for (Medicine medicine : cyDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setQty(qty);
            }
        }

        for (Medicine medicine : recomDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setQty(qty);
            }
        }

        for (Medicine medicine : promotDrugList) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setQty(qty);
            }
        }

        for (Medicine medicine : mMedicineCar) {
            if (medicine.getDrugId().equals(drugId)) {
                medicine.setQty(qty);
                flag = true;
            }
        }
        if (!flag) {//若之前没在购物车中，则添加进去。
            boolean add = false;
            for (Medicine medicine : cyDrugList) {
                if (medicine.getDrugId().equals(drugId)) {
                    mMedicineCar.add(medicine);
                    add = true;
                    break;
                }
            }
            if (!add) {
                for (Medicine medicine : recomDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        add = true;
                        break;
                    }
                }
            }
            if (!add) {
                for (Medicine medicine : promotDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        add = true;
                        break;
                    }
                }
            }
            if (!add) {
                for (Medicine medicine : comDrugList) {
                    if (medicine.getDrugId().equals(drugId)) {
                        mMedicineCar.add(medicine);
                        break;
                    }
                }
            }
        }
        notifyListView();
    }

    //给药品-自定义价格，后更新价格显示
    private void updateDrugPriceAfterCustom(String drugId, String newDrugPrice) {
        // Blank ids or prices are ignored. An unparsable price returns without touching any list.
        if (!UtilString.isBlank(drugId) && !UtilString.isBlank(newDrugPrice)) {
            Double d;
            try {
                d = Double.valueOf(newDrugPrice.trim());
            } catch (Exception e) {
                return;
            }
            // Only the first match in each list is updated here, whereas the instruction-driven
            // refresh updates every match.
            for (Medicine m : cyDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    m.setUnitPrice(d);
                    break;
                }
            }
            for (Medicine m : mMedicineCar) {
                if (m.getDrugId().equals(drugId)) {
                    m.setUnitPrice(d);
                    break;
                }
            }
            for (Medicine m : recomDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    m.setUnitPrice(d);
                    break;
                }
            }
            for (Medicine m : promotDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    m.setUnitPrice(d);
                    break;
                }
            }
            for (Medicine m : comDrugList) {
                if (m.getDrugId().equals(drugId)) {
                    m.setUnitPrice(d);
                    break;
                }
            }
            notifyListView();
        }
    }

    private String selectedPreIds;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request 1 does not null-check data, so a RESULT_OK with no intent would throw at
                // this line.
                case 1:
                    String n = data.getStringExtra("drugId");
                    String newDrugPrice = data.getStringExtra("newDrugPrice");
                    updateDrugPriceAfterCustom(n, newDrugPrice);
                    break;
                case 11:
                    if (data != null) {
                        // The returned content is read but not used.
                        data.getStringExtra("content");
                    }
                    break;
                case 27: //使用已存在的预开方
                    if (data != null) {
                        // A non-blank draftId loads that draft asynchronously. Otherwise the
                        // prescription or history ids, together with the patient fields, are taken
                        // from the result.
                        String did = data.getStringExtra("draftId");
                        if (UtilString.isNotBlank(did)) {
                            this.draftId = did;
                            this.showLoadingDialog("加载中");
                            new GetPrescriptionDraftThread().start();
                        } else {
                            prescriptionId = data.getStringExtra("prescriptionId");
                            selectedPreIds = data.getStringExtra("selectedPreIds");
                            diagnosis = data.getStringExtra("diagnosis");
                            actualPatientId = data.getStringExtra("actualPatientId");
                            boolean isHistory = data.getBooleanExtra("isHistory", false);
                            fullname = data.getStringExtra("fullname");
                            sex = data.getStringExtra("sex");
                            age = data.getStringExtra("age");
                            loadPreItemsForCall(isHistory);
                        }
                    }
                    break;
                case 37:
                    if (data != null) {
                        String n2 = data.getStringExtra("drugId");
                        // A missing "qty" defaults to 0, which sets the drug's quantity to 0 and
                        // still places it in the cart.
                        int qty = data.getIntExtra("qty", 0);
                        //刷新价格
                        String customDrugPrice = data.getStringExtra("customDrugPrice");
                        // The price is refreshed before the quantity. If the drug is not yet in
                        // the cart, the price step adds it, and the quantity step then finds it
                        // there.
                        if (UtilString.isNotBlank(customDrugPrice)) {
                            refreshCustomPriceFromInstruction(n2, customDrugPrice);
                        }

                        refreshQtyFromInstruction(n2, qty);
                    }
                    break;
                case 50://添加处方
                    finish();
                    break;
                case 1001:
                    if (data != null) {
                        try {
                            String json = data.getStringExtra("dataJson");
                            String drugId = data.getStringExtra("drugId");
                            if (UtilString.isNotBlank(json)) {
                                JSONArray jArray = new JSONArray(json);
                                if (jArray.length() > 0) {
                                    for (int i = 0; i < jArray.length(); ++i) {
                                        JSONObject jMedicine = jArray.getJSONObject(i);
                                        Medicine med = JsonUtil.genMedicine(jMedicine);
                                        // "orderQty" is required. A missing key throws, and the
                                        // catch below stops processing, so any items already added
                                        // before the failure remain in the cart.
                                        int qty = jMedicine.getInt("orderQty");
                                        addMedicineToCar(med, qty);
                                    }
                                    // The drug that was replaced is removed only after the new
                                    // items are added. Any newly added item sharing that id is
                                    // removed too.
                                    if (UtilString.isNotBlank(drugId)) {
                                        //从购物车中去除此ID的药品
                                        List<Medicine> tempCarList = new ArrayList<>();
                                        for (Medicine m : mMedicineCar) {
                                            if (!m.getDrugId().equals(drugId)) {
                                                tempCarList.add(m);
                                            }
                                        }

                                        mMedicineCar.clear();
                                        mMedicineCar.addAll(tempCarList);
                                    }
                                    carAdapter.notifyDataSetChanged();
                                    initCarNum();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }


    private void loadPreItemsForCall(boolean isHistory) {
        // With neither id present the cart is left untouched. Otherwise it is emptied before the
        // detail thread runs, so it shows as empty until that thread refills it.
        if (UtilString.isNotBlank(prescriptionId) || UtilString.isNotBlank(selectedPreIds)) {
            mMedicineCar.clear();
            carAdapter.notifyDataSetChanged();
            if (isHistory) {
                new GetDoctorPatientPrescriptionThread().start();
            } else {
                new GetPrescriptionDetailThread().start();
            }
        }
    }


}
