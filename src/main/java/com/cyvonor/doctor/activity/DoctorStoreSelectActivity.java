/*
 * Lets a doctor pick drugs from their own stock into a cart and send the chosen quantities to a
 * patient. On creation it reads the patient account and any earlier cart from the launching
 * intent, then loads the stock list on a background thread. Every thread reports back through
 * MyHandler by a message code, so parsing and list refreshes run on the main thread. Three lists
 * share Medicine objects: cyDrugList holds the full stock, comDrugList is the filtered subset
 * shown in comDrugLV, and mMedicineCar is the cart; quantity changes are written into those
 * objects and copied between lists by drug id. Confirming builds Drug entries from the cart and
 * posts them on another thread, and an ACK reply closes the screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cyvonor.application.MyApplication;
import com.cyvonor.model.Drug;
import com.cyvonor.model.Medicine;
import com.cyvonor.model.MedicineList;
import com.cyvonor.util.BitmapUtil;
import com.cyvonor.util.ImageCache;
import com.cyvonor.util.JsonUtil;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogInput;
import com.cyvonor.view.DialogLoading;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.DialogSelect;
import com.tencent.mid.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医生库存药品选择并发送给患者
 */
public class DoctorStoreSelectActivity extends BaseActivity implements OnClickListener {

    /**
     * Cart panel; showShoppingCar flips it between VISIBLE and INVISIBLE, so it keeps its layout
     * space while hidden.
     */
    @ViewInject(id=R.id.ll_shopping_car)
    private LinearLayout carLL;
    @ViewInject(id=R.id.lv_shopping_car)
    private ListView carLV;
    /**
     * Empty-stock panel: hidden in onCreate and shown by refreshComLV only when a load leaves
     * cyDrugList empty.
     */
    @ViewInject(id=R.id.ll_add_drug)
    private LinearLayout addDrugLL;
    @ViewInject(id=R.id.lv_com_drug)
    private ListView comDrugLV;
    /**
     * Made visible again by cancelSearch.
     */
    @ViewInject(id=R.id.ll_select_ivs)
    private LinearLayout menuLL;
    /**
     * Set by initCarNum to the cart total; minusMedicineQty writes a fixed zero total when the
     * cart count drops to 0 or below.
     */
    @ViewInject(id = R.id.tv_totalprice)
    private TextView totalPriceTV;
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;
    /**
     * Badge with the summed cart quantity; it is hidden whenever that sum is 0 or less.
     */
    @ViewInject(id = R.id.total_tv)
    private TextView mTotalTV;
    /**
     * The click attribute on this and the annotated views below names click(View) as the tap
     * handler, which dispatches on the view id.
     */
    @ViewInject(click = "click", id = R.id.tv_clear)
    private TextView clearTV;
    @ViewInject(click = "click", id = R.id.tv_cancel_search)
    private TextView cancelSearchTV;
    @ViewInject(click = "click", id = R.id.done_btn)  // 确认
    private RelativeLayout mDoneBtn;

    @ViewInject(click = "click",id=R.id.tv_gotouse)
    private TextView gotouseTV;
    @ViewInject(click = "click",id=R.id.tv_add_product)  // 添加药品
    private TextView addTV;
    @ViewInject(click = "click",id=R.id.toback)//返回
    private ImageView goBackIv;
    private Map<String,String> drugIdMap=new HashMap<String,String>();

    @ViewInject(click="click",id=R.id.tv_close)
    private TextView closeTV;
    @ViewInject(click="click",id=R.id.buy_iv)
    private ImageView mBuyIv;

    /**
     * Keyed by drug id and filled from the incoming cart in onCreate; if two cart entries share an
     * id, the later one wins. removeSelectedFromMap consumes entries as it matches them.
     */
    private Map<String, Medicine> selectedDrugMap;
    /**
     * Also the list given to carAdapter, so it must be changed in place (clear, add, remove) and
     * never reassigned, or the cart view would stop tracking it.
     */
    private List<Medicine> mMedicineCar;//购物车药品列表

    /**
     * Built on the main thread by sendStoreDrugs before sendDrugsThread starts, then read by that
     * thread when it serializes the request.
     */
    private List<Drug> selectedDrugs;
    /**
     * Shared by reference with comAdapter, so it is cleared and refilled in place; its elements
     * are the same objects as in cyDrugList.
     */
    private List<Medicine> comDrugList;//当前显示的药品列表
    /**
     * Full stock from the last successful load; searchDrugs always filters from this list, never
     * from comDrugList.
     */
    private List<Medicine> cyDrugList;//医生库存药品列表


    private Context context;
    private DrugBuyAdapter comAdapter;
    private ShoppingCarAdater carAdapter;
    /**
     * Trimmed and upper-cased search text; an empty or blank value makes searchDrugs show the
     * whole stock.
     */
    private String drugName;
    private TextWatcher searchWatcher;//药品搜索监听
    private String drugType;
    /**
     * Cart panel state: 0 hidden, 1 shown.
     */
    private int shoppingCarShowed=0;


    private Intent intent;
    private SharedPreferences sharedata;

    /**
     * Empty string when no login name is saved; it is sent as both fromAccountNo and
     * doctorAccountNo in the stock request.
     */
    private String doctorAccountNo;
    /**
     * The dialog MyHandler hides on every message it receives.
     */
    private DialogLoading loadingDialog2;
    private DialogInput dialogInput;
    private String patientAccountNo;

    /**
     * Decoded once in onCreate and reused for each row whose drug has no picture.
     */
    private Bitmap defaultIcon;
    private String drugJsonStr="";
    private DialogSelect existDialog;
    private DialogMsgOpt forceDialog;
    private Map<String, MedicineList> drugMap;

    private int showCatalog;
    private int currentPage;

    private String dataJson;

    private int totalPages = 0;
    private int totalCount;
    private int pageSize;
    private int pageNumber;
    private int myPageNumber=1;
    private boolean selectDrugFirst;
    private int refreshMode=1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_store_select);
        // The handler must exist before refreshListView at the end of onCreate starts a thread
        // that posts to it.
        handler=new MyHandler(this);
        context=this;
        sharedata = getSharedPreferences("data",MODE_PRIVATE);
        intent = this.getIntent();
        doctorAccountNo=sharedata.getString("loginname","");
        loadingDialog2 = new DialogLoading(context);
        // Decoded once here so rows without a picture do not decode the resource again on every
        // bind.
        defaultIcon= BitmapFactory.decodeResource(getResources(), R.drawable.drug_list_default);
        cyDrugList = new ArrayList<Medicine>();
        comDrugList = new ArrayList<Medicine>();
        drugMap = new HashMap<String, MedicineList>();

        patientAccountNo=intent.getStringExtra("patientAccountNo");
        // Defaults to empty so the send request carries an empty string rather than null.
        if (patientAccountNo==null){
            patientAccountNo="";
        }
        addDrugLL.setVisibility(View.GONE);

        drugJsonStr = intent.getStringExtra("drugJsonStr");//json格式的药品信息

        // Unchecked cast of the cart passed by the caller; a missing extra becomes an empty list
        // so the loops and the cart adapter below can rely on it.
        mMedicineCar = (List<Medicine>) intent.getSerializableExtra("list");//购物车药品信息
        if (mMedicineCar == null) {
            mMedicineCar = new ArrayList<Medicine>();
        }

        selectedDrugMap=new HashMap<String, Medicine>();
        // Indexes the incoming cart by drug id for removeSelectedFromMap.
        for (Medicine medicine : mMedicineCar) {
            selectedDrugMap.put(medicine.getDrugId(), medicine);
        }


        comAdapter = new DrugBuyAdapter(this, comDrugList);
        comDrugLV.setAdapter(comAdapter);
        // A row tap opens the instruction screen with request code 37; onActivityResult then feeds
        // the returned qty and drugId to refreshQtyFromInstruction.
        comDrugLV.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                Medicine medicine = comDrugList.get(position);
                Intent intent = new Intent();
                intent.setClass(DoctorStoreSelectActivity.this, DrugInstructionActivity.class);
                intent.putExtra("drugId", medicine.getDrugId());
                intent.putExtra("medicine",medicine);
                intent.putExtra("qty",medicine.getQty());
                startActivityForResult(intent, 37);
            }
        });

        carAdapter = new ShoppingCarAdater(this, mMedicineCar);
        carLV.setAdapter(carAdapter);

        // 监听搜索框
        searchWatcher = new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
            }

            public void afterTextChanged(Editable s) {
                drugName = s.toString().trim().toUpperCase();
                searchDrugs();
            }
        };

        // When focused, the field shows the cancel button and an empty hint; when it loses focus,
        // it hides the button and restores the placeholder hint. Both hints use a 14sp span.
        mSearchET.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // 有焦点
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    //设置字体大小，true表示单位是sp
                    SpannableString ss = new SpannableString("");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);
                }else{
                    cancelSearchTV.setVisibility(View.GONE);
                    //设置字体大小，true表示单位是sp
                    SpannableString ss = new SpannableString("搜索优选");
                    AbsoluteSizeSpan ass = new AbsoluteSizeSpan(14, true);
                    ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mSearchET.setHint(ss);

                }
            }
        });
        // The search key only hides the keyboard, because the text watcher has already filtered
        // the list; any other action returns false so default handling runs.
        mSearchET.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH ) {
                    cancelSearchTV.setVisibility(View.VISIBLE);
                    hideSoftKeyboard();
                    return true;
                }
                return false;
            }
        });

        mSearchET.addTextChangedListener(searchWatcher);

        // Shows the badge and total for an incoming cart before the stock list arrives.
        initCarNum();

        // comDrugList is still empty here, so refreshListView starts the stock download.
        currentPage = 0;
        refreshListView();
    }

    //=========================================响应事件======================================

    public void click(View v) {
        // Both menu ids go through refreshListView, which reloads only while the shown list is
        // empty; buy_iv and tv_close both toggle the same cart panel.
        switch (v.getId()) {
            case R.id.toback:// 返回
                finish();
                break;
            case R.id.tv_cancel_search:// 取消搜索
                cancelSearch();
                break;
            case R.id.tv_clear:// 清空已选药品
                clearShoppingCar();
                break;
            case R.id.rl_menu1:
                currentPage = 0;
                changeMenu();
                break;
            case R.id.rl_menu2:
                changeMenu();
                break;
            case R.id.buy_iv:// 购物车
                showShoppingCar();
                break;
            case R.id.tv_close:
                showShoppingCar();
                break;
            case R.id.done_btn: // 确认
                sendConfirm();
                break;

            case R.id.tv_add_product://添加药品
                gotoAddDrug();
                break;

            case R.id.tv_gotouse:
                gotoAddDrug();
                break;
            default:
                break;
        }
    }


    /**
     * 跳转到增加商品药品入口
     * */
    private void gotoAddDrug(){
        // Reuses this activity's launching intent with a new target class, so the caller's extras
        // (patientAccountNo, list, drugJsonStr) are forwarded; request code 38 reloads the stock
        // on return.
        intent.setClass(context,DoctorStoreActivity.class);
        startActivityForResult(intent,38);
    }


    /**
     * 确认
     * */
    private void sendConfirm(){
        // An empty cart only gets a one-button notice; otherwise a confirm dialog is shown, and
        // only its confirm button calls sendStoreDrugs.
        if (mMedicineCar==null || mMedicineCar.size()==0){
            forceDialog = new DialogMsgOpt(context, "请选择产品", "确定", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(v.getId() == R.id.rl_confirm_btn){
                        forceDialog.dismiss();
                    }
                }
            });
            forceDialog.show();
        }else {
            existDialog = new DialogSelect(context, "确定发送吗？","","确定","取消",new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.rl_cancel:
                            existDialog.dismiss();
                            break;
                        case R.id.rl_confirm:
                            existDialog.dismiss();
                            sendStoreDrugs();
                            break;
                    }
                }
            });
            existDialog.show();
        }

    }

    /**
     * 发送库存药品
     * */
    private void sendStoreDrugs(){
        // Copies cart items in order and skips any with qty 0 or less. Later items with a positive
        // qty are still sent. For example, quantities [2, 0, 3] send the first and third drugs.
        selectedDrugs=new ArrayList<Drug>();
        for (Medicine medicine:mMedicineCar){
            if (medicine.getQty()>0){
                Drug drug=new Drug();
                drug.setDrugName(medicine.getName());
                drug.setDrugId(medicine.getDrugId());
                drug.setQty(medicine.getQty());
                selectedDrugs.add(drug);

            }else {
                continue;
            }
        }
        // The thread replies with code 104 on a non-blank response or 100 on failure; MyHandler
        // hides loadingDialog2 on either.
        showLoadingDialog("发送中");
        new sendDrugsThread().start();
    }



    /**
     * 取消搜索
     * */
    private void cancelSearch(){
        hideSoftKeyboard();
        // Setting empty text fires searchWatcher, which copies all of cyDrugList back into
        // comDrugList before the clear below.
        mSearchET.setText("");
        drugName = "";
        // Losing focus runs the focus listener, which hides the cancel button and restores the
        // placeholder hint.
        mSearchET.clearFocus();
        // Clearing comDrugList leaves cyDrugList untouched. refreshListView then reloads because
        // comDrugList is empty.
        comDrugList.clear();
        comAdapter.notifyDataSetChanged();
        menuLL.setVisibility(View.VISIBLE);
        refreshListView();
    }
    /**
     * 清空已选药品
     * */
    private void clearShoppingCar() {
        // Only the confirm button clears. It empties the cart, zeroes the quantity of every row
        // currently in comDrugList, refreshes the badge and total, then toggles the cart panel.
        existDialog = new DialogSelect(context, "确定清空已选药品吗？","","确定","取消",new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        mMedicineCar.clear();
                        carAdapter.notifyDataSetChanged();
                        for (Medicine drugCom : comDrugList) {
                            drugCom.setQty(0);
                        }
                        comAdapter.notifyDataSetChanged();
                        initCarNum();
                        showShoppingCar();
                        break;
                }
            }
        });
        existDialog.show();

    }


    /**
     * 创建处方
     * */
    private  void  callPrescription(){
        // Request code 27 has no case in onActivityResult, so whatever this screen returns falls
        // to the default branch.
        Intent intent = new Intent();
        intent.setClass(this, PrescribeZYActivity.class);
        intent.putExtra("patientAccountNo",patientAccountNo);
        intent.putExtra("drugType", drugType );
        startActivityForResult(intent, 27);
    }



    /**
     * 显示购物车
     * */
    private void showShoppingCar(){
        if (shoppingCarShowed==0){
            shoppingCarShowed=1;
            // Notifies before showing so the panel reflects quantities changed while it was
            // hidden.
            carAdapter.notifyDataSetChanged();
            carLL.setVisibility(View.VISIBLE);
        }else{
            shoppingCarShowed=0;
            carLL.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 从说明书页面返回后设定药品数量
     * */
    private void refreshQtyFromInstruction(String drugId,int qty){
        // Writes qty into every match in both stock lists, with no early break. If the drug is not
        // already in the cart, the stock object is appended, preferring cyDrugList so the cart
        // shares that object. A qty of 0 is still added; for example, returning 0 for a drug not
        // in the cart adds a zero entry, which sendStoreDrugs then skips.
        for (Medicine drugCom : comDrugList) {
            if (drugCom.getDrugId().equals(drugId)){
                drugCom.setQty(qty);
            }
        }
        for (Medicine medicine : cyDrugList) {
            if (medicine.getDrugId().equals(drugId)){
                medicine.setQty(qty);
            }
        }
        boolean tag=false;
        for (Medicine medicine : mMedicineCar) {
            if (medicine.getDrugId().equals(drugId)){
                medicine.setQty(qty);
                tag=true;
            }
        }
        if (!tag){
            boolean cyTag=false;
            for (Medicine medicine : cyDrugList) {
                if (medicine.getDrugId().equals(drugId)){
                    tag=true;
                    cyTag=true;
                    mMedicineCar.add(medicine);
                    break;
                }
            }

            if (!cyTag){
                for (Medicine medicine : comDrugList) {
                    if (medicine.getDrugId().equals(drugId)){
                        tag=true;
                        cyTag=true;
                        mMedicineCar.add(medicine);
                        break;
                    }
                }
            }

        }

        // Refreshes both adapters and recomputes the badge and total from the cart.
        notifyListView();

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 11:
                    if (data != null) {
                        String barCode = data.getStringExtra("content");
                    }
                    break;
                case 50:
                    // Result code 50 closes this screen as well.
                    finish();
                    break;
                case 37:
                    if (data != null) {
                        // A missing qty extra reads as 0. A null drugId matches no drug, because
                        // equals(null) is false, so nothing is updated or added.
                        int qty=data.getIntExtra("qty", 0);
                        String drugId=data.getStringExtra("drugId");

                        // 在添加的药品
                        refreshQtyFromInstruction(drugId,qty);
                    }
                    break;
                case 38://添加药品
                    // Reloads the stock after returning from the add-drug screen opened by
                    // gotoAddDrug.
                    loadPopDrugs();
                    break;


                default:
                    break;
            }
        }
    }

    //=============================数据处理========================

    /**
     * 发送数据后处理
     * */
    private void afterGetDataSuccess(String resultStr){
        // A null or empty reply returns silently, leaving the screen open with no message.
        if (TextUtils.isEmpty(resultStr))
            return ;
        Log.e("===", resultStr);
        try {
            JSONObject jsonObject = new JSONObject(resultStr);
            // getString throws if errorCode or errorMsg is missing; the catch only prints the
            // trace, so no toast appears then.
            String errorCode = jsonObject.getString("errorCode");
            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                Toast.makeText(this, jsonObject.getString("errorMsg"), Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(this,"发送成功",Toast.LENGTH_SHORT).show();
            // Only an errorCode of exactly ACK reaches here and closes the screen.
            finish();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 加载医生药品列表
     * */
    private void parsePopDrugs(String resultJsonStr) {
        // Runs on the main thread, from MyHandler code 92. Any non-ACK code, a missing drugs
        // array, or other JSON errors end in code 100, which shows the load-failure toast.
        try {
            Log.e("医生用药===", resultJsonStr);
            JSONObject jsonObject = new JSONObject(resultJsonStr);
            String errorCode = jsonObject.getString("errorCode");

            if (Util.isEmpty(errorCode) || !errorCode.equals("ACK")) {
                handler.sendEmptyMessage(100);
                return;
            }
            JSONArray dataArray = jsonObject.getJSONArray("drugs");
            // Both lists are cleared before filling, so a reload replaces the stock rather than
            // appending to it.
            comDrugList.clear();
            cyDrugList.clear();

            if (dataArray != null && dataArray.length() > 0) {
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject object = dataArray.getJSONObject(i);
                    // genMedicine returns null for an entry without a usable drugId, and that
                    // entry is skipped.
                    Medicine medicine = genMedicine(object);
                    if (medicine != null) {
                        // The same object goes into both lists, so a quantity set through either
                        // one shows in the other.
                        comDrugList.add(medicine);
                        cyDrugList.add(medicine);
                    }
                }
            }
            // Code 21 leads to refreshComLV, which toggles the empty-stock panel, copies cart
            // quantities in and redraws.
            handler.sendEmptyMessage(21);

        } catch(JSONException e){
            e.printStackTrace();
            handler.sendEmptyMessage(100);
        }

    }


    /**
     * 加载错误
     * */
    private void loadError(){
        hideLoadingDialog();
        Toast.makeText(context,"数据加载失败",Toast.LENGTH_SHORT).show();

    }

    /**
     * 刷新图片
     * */
    private void refreshListImg(){

        // Called after each picture download; rebinding makes getView find the new bitmap in
        // ImageCache.
        comAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新添加的药品
     * */
    private void refreshCyDrugs() {
        // Copies cart quantities into the shown rows but does not notify comAdapter, so the rows
        // redraw only on the next refresh.
        hideLoadingDialog();

        syncCarQtyToAll();
    }


    /**
     * 用户搜索
     * */
    private void searchDrugs(){
        // Runs on every text change. A blank term restores the whole stock; otherwise it keeps
        // names containing the term by a case-sensitive indexOf. For example, "AB" keeps "XABY"
        // but not "xaby".
        comDrugList.clear();
        if(UtilString.isBlank(drugName)) {
            comDrugList.addAll(cyDrugList);
        }else {
            for (Medicine medicine : cyDrugList) {
                if (medicine.getName().indexOf(drugName) >= 0) {
                    comDrugList.add(medicine);
                }
            }
        }
        comAdapter.notifyDataSetChanged();
    }

    /**
     * 刷新列表
     * */
    private void refreshComLV() {

        // The empty-stock panel shows only when the load returned no usable drugs.
        if(cyDrugList !=null && cyDrugList.size()>0){
            addDrugLL.setVisibility(View.GONE);
        }else {
            addDrugLL.setVisibility(View.VISIBLE);
        }
        // Cart quantities must be copied into the fresh objects before the adapter binds, or
        // freshly loaded rows would show the server's qty instead of the cart's.
        syncCarQtyToAll();
        comAdapter.notifyDataSetChanged();
        initCarNum();
    }

    /**
     * 获取数据错误
     * */
    private void getDrugError(){
        loadingDialog2.hide();
    }
    /**
     * 刷新列表
     * */
    private void notifyListView(){
        comAdapter.notifyDataSetChanged();
        carAdapter.notifyDataSetChanged();
        initCarNum();
    }
    /**
     * 显示错误提示
     * @param msg
     */
    private void showAddCommonError(Message msg) {
        // Shows a toast only when obj is a non-empty String; any other payload is ignored.
        if (msg.obj instanceof String) {
            String error = (String) msg.obj;
            if (error != null && error.length() > 0) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 隐藏加载框
     */
    private void hideLoading() {
        loadingDialog2.hide();
    }
    /**
     * 初始化购物车数量
     */
    private void initListData() {
        // Only recomputes the badge and total from the cart.
        initCarNum();
    }


    /**
     * 同步购物车药品数量到列表
     */
    private void syncCarQtyToAll() {
        // For each shown row, the first cart entry with the same id supplies the qty. Rows with no
        // cart entry keep their current qty, such as one parsed from the reply. The catch swallows
        // any error, for example from a null drug id.
        try {
            for (Medicine medicine1 : comDrugList) {
                for (Medicine medicine2 : mMedicineCar) {
                    if (medicine1.getDrugId().equals(medicine2.getDrugId())) {
                        medicine1.setQty(medicine2.getQty());
                        break;
                    }
                }
            }
        }catch (Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * 删除已选药品
     *
     * @param drugCars
     */
    private void removeSelectedFromMap(List<Medicine> drugCars) {
        // For each incoming drug whose id is in selectedDrugMap, it takes the old qty, drops the
        // old cart object and the map entry, and queues the new object. The rebuilt cart lists the
        // unmatched old entries first, then the replacements. For example, cart [A,B] with
        // incoming [B2,C] gives [A,B2], with B2 carrying B's qty and the map left as {A}.
        if (drugCars != null && drugCars.size() > 0 && selectedDrugMap != null && selectedDrugMap.size() > 0){
            List<Medicine> drugCars2 = new ArrayList<Medicine>();
            drugCars2.addAll(mMedicineCar);
            List<Medicine> drugCars3 = new ArrayList<Medicine>();
            for (Medicine medicine : drugCars) {
                String drugId = medicine.getDrugId();
                if (selectedDrugMap.containsKey(drugId)) {
                    Medicine selectedMedicine =  selectedDrugMap.get(drugId);
                    medicine.setQty(selectedMedicine.getQty());
                    if (drugCars2.contains(selectedMedicine)) {
                        drugCars2.remove(selectedMedicine);
                    }
                    selectedDrugMap.remove(drugId);
                    drugCars3.add(medicine);
                }
            }

            mMedicineCar.clear();
            mMedicineCar.addAll(drugCars2);
            mMedicineCar.addAll(drugCars3);
        }
    }
    /**
     * 刷新购物车药品
     *
     * @param medicine
     */
    private void resetCar(Medicine medicine) {
        // Ignores a null drug or one the cart does not contain; otherwise it recomputes the badge
        // and total.
        if (medicine == null) {
            return;
        }
        if (!mMedicineCar.contains(medicine)) {
            return;
        }

        initCarNum();
    }
    /**
     * 初始化药品数量条
     */
    private void initCarNum() {
        // Items without a unit price add to the count but not the total. For example, 2 at 12.5
        // plus 1 with no price gives a badge of 3 and a total of 25.0.
        int qty = 0;
        double totalPrice=0.0;
        for (Medicine medicine : mMedicineCar) {
            qty += medicine.getQty();
            if (medicine.getUnitPrice()!=null){
                totalPrice+= medicine.getQty()*medicine.getUnitPrice();
            }
        }
        mTotalTV.setText("" + qty);
        if (qty <= 0) {
            mTotalTV.setVisibility(View.INVISIBLE);
        } else {
            mTotalTV.setVisibility(View.VISIBLE);
        }

        if (totalPrice>=0.0){
            double roundedTotal=NumberUtils.numberFormat(totalPrice,2);
            totalPriceTV.setText("合计：" + roundedTotal + "元");
        }

    }
    /**
     * 隐藏软键盘
     */
    private void hideSoftKeyboard() {
        // 隐藏软键盘
        InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);

        // Uses the decor view's window token, so the keyboard hides whichever view holds focus.
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(),0);

    }

    @Override
    public void onClick(View v) {
        // Each clickable view's tag is its row's amount TextView, and that view's tag is the drug
        // id; both adapters set up this chain. The minus button itself is read from the tag keyed
        // by the minus id.
        if (v.getTag() != null && v.getTag() instanceof TextView) {
            TextView amountTV = (TextView)  v.getTag();//购物车数量
			/*========药品编号===========*/
            if (amountTV.getTag() != null) {
                String drugId = (String) amountTV.getTag();
                switch (v.getId()) {
                    // List buttons pass false and cart buttons pass true; the flag only changes
                    // the refresh step in plusMedicineQty.
                    case R.id.minus_iv:
                        minusMedicineQty( false, drugId, 0,
                                   amountTV,
                                  (RelativeLayout) v.getTag(R.id.minus_iv)   );
                        break;
                    case R.id.plus_iv:
                        plusMedicineQty(false, drugId, 0,
                                   amountTV,
                                  (RelativeLayout) v.getTag(R.id.minus_iv)   );
                        break;

                    // Only the name view carries this id. The spec, supplier and price views are
                    // tagged and wired to this listener too, but their ids fall to default.
                    case R.id.name:
                        showInstruction(drugId);
                        break;

                    case R.id.minus_iv_atcar:
                        minusMedicineQty( true, drugId, 0,
                                    amountTV,
                                    (RelativeLayout)  v.getTag(R.id.minus_iv_atcar));
                        break;
                    case R.id.plus_iv_atcar:
                        plusMedicineQty(true, drugId, 0,
                                    amountTV,
                                    (RelativeLayout) v.getTag(R.id.minus_iv_atcar)  );
                        break;
                    default:
                        break;
                }
            }
        }
    }
    /**
     * 跳转到说明书界面
     */
    private void showInstruction(String drugId) {
        // Prefers the stock object, then a shown row. If neither has the id, the instruction
        // screen opens with only the drugId extra.
        Medicine medicine=null;
        if (cyDrugList!=null){
            for (Medicine medicine1 : cyDrugList) {
                if (medicine1.getDrugId().equals(drugId)) {
                    medicine=medicine1;
                    break;
                }
            }
        }

        if (medicine==null && comDrugList!=null){
            for (Medicine medicine1 : comDrugList) {
                if (medicine1.getDrugId().equals(drugId)) {
                    medicine=medicine1;
                    break;
                }
            }
        }
        Intent intent = new Intent();
        intent.setClass(this, DrugInstructionActivity.class);
        intent.putExtra("drugId", drugId);
        if (medicine != null) {
            intent.putExtra("medicine",medicine);
            intent.putExtra("qty",medicine.getQty());
        }
        startActivityForResult(intent, 37);

    }

    /**
     * 减少购物车商品数量
     *
     * @param isFromShoppingCar
     * @param tempdrugId
     * @param selectId1
     * @param amountTV1
     * @param minusIV1
     */
    private void minusMedicineQty(boolean isFromShoppingCar, String tempdrugId,int selectId1,TextView amountTV1,RelativeLayout minusIV1) {
		/*========从购物车查找===========*/
        Medicine selectedMedicine = null;
        // Looks up the drug in the cart first, then in the stock, then in the shown rows, so an
        // object already in the cart is the one changed.
        for (Medicine medicine : mMedicineCar) {
            if (medicine.getDrugId().equals(tempdrugId)) {
                selectedMedicine = medicine;
                break;
            }
        }

        if (selectedMedicine == null && cyDrugList!=null){
            for (Medicine medicine : cyDrugList) {
                if (medicine.getDrugId().equals(tempdrugId)) {
                    selectedMedicine = medicine;
                    break;
                }
            }
        }
        if (selectedMedicine == null && comDrugList!=null){
            for (Medicine medicine : comDrugList) {
                if (medicine.getDrugId().equals(tempdrugId)) {
                    selectedMedicine = medicine;
                    break;
                }
            }

        }
        int qty = selectedMedicine.getQty();
        // A quantity already at 0 stays 0, and the zero-count branch below still runs.
        if(qty>0){
            qty -= 1;
            selectedMedicine.setQty(qty);
            amountTV1.setText("" + qty);

        }
        // 同步
        for (Medicine medicine : comDrugList) {
            if (medicine.getDrugId().equals(tempdrugId)) {
                medicine.setQty(qty);
                break;
            }
        }
        for (Medicine medicine : cyDrugList) {
            if (medicine.getDrugId().equals(tempdrugId)) {
                medicine.setQty(qty);
                break;
            }
        }
        if (qty > 0) {
            amountTV1.setTextColor(getResources().getColor(R.color.green_default));
        } else {
            amountTV1.setTextColor(getResources().getColor(R.color.news_title_color));
        }
        // At 0 the drug leaves the cart, and its count and minus button are hidden. For example, a
        // qty of 1 becomes 0 and the entry is removed before the badge is recounted.
        if (qty == 0) {

            mMedicineCar.remove(selectedMedicine);
            amountTV1.setVisibility(View.INVISIBLE);
            minusIV1.setVisibility(View.INVISIBLE);
        }


        // Recounts the badge from the cart. The total price line is only reset to zero here when
        // the count reaches 0; otherwise it is left as it was.
        int count = 0;
        for (Medicine medicine2 : mMedicineCar) {
            count += medicine2.getQty();
        }
        mTotalTV.setText("" + count);
        if (count <= 0) {
            mTotalTV.setVisibility(View.INVISIBLE);
            totalPriceTV.setText("合计：0.0元");
        } else {
            mTotalTV.setVisibility(View.VISIBLE);
        }
        // List rows are updated directly through the passed views, so only the cart adapter is
        // notified.
        carAdapter.notifyDataSetChanged();
    }

    /**
     * 增加购物车商品数量
     *
     * @param isFromShoppingCar
     * @param tempdrugId
     * @param selectId
     * @param amountTV
     * @param minusIV
     */
    private void plusMedicineQty(boolean isFromShoppingCar, String tempdrugId,int selectId,TextView amountTV,RelativeLayout minusIV) {
        // isExist records whether the drug was already in the cart. The lookup then falls back to
        // the shown rows before the stock, the reverse of minusMedicineQty.
        boolean isExist = false;
        Medicine selectedMedicine = null;
		/*========从购物车查找===========*/
        for (Medicine medicine : mMedicineCar) {
            if (medicine.getDrugId().equals(tempdrugId)) {
                selectedMedicine = medicine;
                isExist = true;
                break;
            }
        }

        if (selectedMedicine == null && comDrugList!=null){
            for (Medicine medicine : comDrugList) {
                if (medicine.getDrugId().equals(tempdrugId)) {
                    selectedMedicine = medicine;
                    break;
                }
            }

        }
        if (selectedMedicine == null && cyDrugList!=null){
            for (Medicine medicine : cyDrugList) {
                if (medicine.getDrugId().equals(tempdrugId)) {
                    selectedMedicine = medicine;
                    break;
                }
            }
        }

        if (!isExist) {
            // Appends the same object the list row shows, so the cart and the list share one qty
            // from now on.
            mMedicineCar.add(selectedMedicine);

        }
        int qty = selectedMedicine.getQty();
        // No upper bound or stock check here; out-of-stock rows hide their add controls in
        // DrugBuyAdapter.
        qty += 1;
        selectedMedicine.setQty(qty);
        // 购物车
        int count = 0;
        for (Medicine medicine : mMedicineCar) {
            count += medicine.getQty();
        }
        mTotalTV.setText("" + count);
        if (count <= 0) {
            mTotalTV.setVisibility(View.INVISIBLE);
        } else {
            mTotalTV.setVisibility(View.VISIBLE);
        }
        amountTV.setText("" + qty);
        if (qty > 0) {
            amountTV.setTextColor(getResources().getColor(R.color.green_default));
        } else {
            amountTV.setTextColor(getResources().getColor(R.color.news_title_color));
        }
		/*========同步列表adapter===========*/
        if (!isFromShoppingCar) {
            amountTV.setVisibility(View.VISIBLE);
            minusIV.setVisibility(View.VISIBLE);

            carAdapter.notifyDataSetChanged();

        }

    }


    @Override
    protected void onDestroy() {
        // Dismisses any dialog still showing so it does not outlive the activity's window.
        if (loadingDialog != null){
            loadingDialog.dismiss();
        }
        if (existDialog !=  null){
            existDialog.dismiss();
        }
        if(forceDialog!=null){
            forceDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * 刷新列表
     * */
    private void refreshListView(){
        // Reloads from the server only when no rows are shown, for example after a search with no
        // matches; otherwise it just redraws.
        if (comDrugList.size()<=0){
            loadPopDrugs();
        }else {
            comAdapter.notifyDataSetChanged();
        }
    }
    /**
     * 菜单状态转换
     */
    private void changeMenu() {
        refreshListView();
    }

    /**
     * 加载常用药品
     */
    private void loadPopDrugs() {
        // Each call starts a new thread, which replies with code 92 carrying the body, or code
        // 100.
        new loadPopDrugsThread().start();
    }
    /**
     * 解析药品信息
     * @return
     */
    private Medicine genMedicine(JSONObject object) {
        Medicine medicine = null;
        try {
            medicine = new Medicine();
        // drugName, when present, overrides name; likewise supplier overrides manufacturerName.
        // For example, name "A" with drugName "B" gives "B".
        if (object.has("name")) {
            medicine.setName(object.getString("name"));
        }
            if (object.has("drugName")) {
                medicine.setName(object.getString("drugName"));
            }

        // drugId is required: getString throws when it is missing, and the method then returns
        // null. Non-numeric values for the numeric fields also throw and give null.
        medicine.setDrugId(object.getString("drugId"));

        if (object.has("spec")) {
            medicine.setSpec(object.getString("spec"));
        }

        if (object.has("unit")) {
            medicine.setUnit(object.getString("unit"));
        }
        if (object.has("manufacturerName")) {
            medicine.setSupplier(object.getString("manufacturerName"));
        }
        if (object.has("supplier")) {
            medicine.setSupplier(object.getString("supplier"));
        }

        if (object.has("unitPrice")) {
            medicine.setUnitPrice(object.getDouble("unitPrice"));
        }
        if (object.has("pic")) {
            medicine.setPic(object.getString("pic"));
        }
        if (object.has("par")) {
            medicine.setPar(object.getInt("par"));
        }
        if (object.has("stockQty")) {
            medicine.setStockQty(object.getInt("stockQty"));
        }
        if (object.has("qty")) {
            medicine.setQty(object.getInt("qty"));
        }
        if (object.has("takeUnit")) {
            medicine.setTakeUnit(object.getString("takeUnit"));
        }
        if (object.has("commissionStar")) {
            medicine.setStar(object.getInt("commissionStar"));
        }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return medicine;
    }

    /**
     * Binds cart rows. getItemViewType returns 1, which must stay below getViewTypeCount's 2.
     */
    private class ShoppingCarAdater extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private List<Medicine> mList;
        ShoppingCarAdater(Context context, List<Medicine> list) {
            inflater = LayoutInflater.from(context);
            this.mList = list;
            this.context = context;
        }
        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            }
            return 0;
        }
        @Override
        public Medicine getItem(int position) {

            return mList.get(position);
        }
        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public int getItemViewType(int position) {

            return 1;
        }
        @Override
        public int getViewTypeCount() {

            return 2;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Medicine medicine = mList.get(position);

            // A fresh row is inflated on every call and convertView is ignored, so each row's
            // listeners stay tied to its own Medicine.
            View view = inflater.inflate(R.layout.adapter_shoppingcar, null);
            TextView nameTV = view.findViewById(R.id.name);
            RelativeLayout minusIV = view.findViewById(R.id.minus_iv_atcar);
            RelativeLayout plusIV = view.findViewById(R.id.plus_iv_atcar);
            final TextView amountTV = view.findViewById(R.id.amount_tv_atcar);

            // Sets up the tag chain onClick reads: button to amount view, amount view to drug id,
            // with the buttons themselves stored under the button-id keys.
            amountTV.setTag(medicine.getDrugId());
            minusIV.setTag(amountTV);
            minusIV.setTag(R.id.plus_iv_atcar, plusIV);
            minusIV.setTag(R.id.minus_iv_atcar, minusIV);
            plusIV.setTag(amountTV);
            plusIV.setTag(R.id.plus_iv_atcar, plusIV);
            plusIV.setTag(R.id.minus_iv_atcar, minusIV);
            view.setTag(amountTV);
            minusIV.setOnClickListener(DoctorStoreSelectActivity.this);
            plusIV.setOnClickListener(DoctorStoreSelectActivity.this);

            amountTV.setOnEditorActionListener(new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId,
                                              KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE

                            ) {
                        amountTV.clearFocus();
                        hideSoftKeyboard();
                        return true;
                    }
                    return false;
                }
            } );
            // Empty text counts as 0 and non-numeric text is ignored. A parsed value is stored as
            // the qty and posted as code 10, which makes resetCar recompute the badge and total.
            amountTV.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                    String amountStr = amountTV.getText().toString();
                    if(TextUtils.isEmpty(amountStr)){
                        amountStr = "0";
                    }
                    int qty = 0;
                    try {
                        qty = Integer.valueOf(amountStr);
                        medicine.setQty(qty);

                        Message msg2=handler.obtainMessage(10);
                        Bundle b  = msg2.getData();
                        b.putSerializable("updatedMedicine",medicine);
                        handler.sendMessage(msg2);

                    } catch (NumberFormatException e) {

                        e.printStackTrace();
                    }
                }
            });
            if (medicine != null) {
                if (medicine.getName() != null) {
                    nameTV.setText(medicine.getName());   // 药品名称
                }
                // The watcher is already attached, so this setText fires it once on every bind and
                // posts a code 10 message.
                amountTV.setText("" + medicine.getQty());   // 数量
            }
            return view;
        }
    };

    /**
     * Binds stock rows with picture, spec, supplier, price, quantity controls and star rating;
     * quantity buttons and text views report to the activity's onClick.
     */
    private class DrugBuyAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private List<Medicine> mList;
        DrugBuyAdapter(Context context, List<Medicine> list) {
            inflater = LayoutInflater.from(context);
            this.mList = list;
            this.context = context;
        }
        @Override
        public int getCount() {
            if (mList != null) {
                return mList.size();
            }
            return 0;
        }
        @Override
        public Medicine getItem(int position) {

            return mList.get(position);
        }
        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public int getItemViewType(int position) {

            return 1;
        }
        @Override
        public int getViewTypeCount() {

            return 1;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Like the cart adapter, it inflates a new row on every call, so listeners never pile
            // up on a reused view.
            View view = inflater.inflate(R.layout.adapter_prescribe_right_drug_pick, null);
            TextView nameTV = view.findViewById(R.id.name);
            TextView formatTV = view.findViewById(R.id.format);
            TextView specTV = view.findViewById(R.id.tv_spec); // 规格
            ImageView icon = view.findViewById(R.id.iv_member_icon);
            TextView supplierTV = view.findViewById(R.id.tv_supplier);

            RelativeLayout minusIV = view.findViewById(R.id.minus_iv);
            RelativeLayout plusIV = view.findViewById(R.id.plus_iv);
            RelativeLayout of= view.findViewById(R.id.rl_outofstock);
            RelativeLayout ps= view.findViewById(R.id.rl_add_qty);
            ImageView iv_star1=view.findViewById(R.id.iv_star1);
            ImageView iv_star2=view.findViewById(R.id.iv_star2);
            ImageView iv_star3=view.findViewById(R.id.iv_star3);
            ImageView iv_star4=view.findViewById(R.id.iv_star4);
            ImageView iv_star5=view.findViewById(R.id.iv_star5);

            LinearLayout ll_stars=view.findViewById(R.id.ll_stars);
            final TextView amountTV = view.findViewById(R.id.amount_tv);
            try {
                final Medicine medicine = mList.get(position);
                Integer stockQty=medicine.getStockQty();
                // A null stockQty counts as in stock; 0 or less hides the add controls and shows
                // the out-of-stock marker.
                if (stockQty!=null && stockQty<=0){
                    ps.setVisibility(View.GONE);
                    of.setVisibility(View.VISIBLE);
                }else {
                    ps.setVisibility(View.VISIBLE);
                    of.setVisibility(View.GONE);
                }
                // Sets the cached or default picture at once, or starts a background download.
                downloadPic(icon, medicine.getPic());

                amountTV.setTag(medicine.getDrugId());
                minusIV.setTag(amountTV);
                minusIV.setTag(R.id.plus_iv, plusIV);
                minusIV.setTag(R.id.minus_iv, minusIV);
                plusIV.setTag(amountTV);
                plusIV.setTag(R.id.plus_iv, plusIV);
                plusIV.setTag(R.id.minus_iv, minusIV);
                view.setTag(amountTV);
                minusIV.setOnClickListener(DoctorStoreSelectActivity.this);
                plusIV.setOnClickListener(DoctorStoreSelectActivity.this);

                // The name, spec, supplier and price views get the same amount-view tag, so a tap
                // on any of them reaches onClick with the drug id.
                nameTV.setTag(amountTV);
                nameTV.setOnClickListener(DoctorStoreSelectActivity.this);
                specTV.setTag(amountTV);
                specTV.setOnClickListener(DoctorStoreSelectActivity.this);
                supplierTV.setTag(amountTV);
                supplierTV.setOnClickListener(DoctorStoreSelectActivity.this);
                formatTV.setTag(amountTV);
                formatTV.setOnClickListener(DoctorStoreSelectActivity.this);
                amountTV.setOnEditorActionListener(new OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE

                                ) {
                            amountTV.clearFocus();
                            hideSoftKeyboard();
                            return true;
                        }
                        return false;
                    }
                } );
                // Empty text counts as 0 and non-numeric text is ignored; a valid value is stored
                // and posted as code 10. The setText further down fires this watcher once per
                // bind.
                amountTV.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        String amountStr = amountTV.getText().toString();
                        if(TextUtils.isEmpty(amountStr)){
                            amountStr = "0";
                        }
                        int qty = 0;
                        try {
                            qty = Integer.valueOf(amountStr);
                            medicine.setQty(qty);

                            Message msg2=handler.obtainMessage(10);
                            Bundle b  = msg2.getData();
                            b.putSerializable("updatedMedicine",medicine);
                            handler.sendMessage(msg2);

                        } catch (NumberFormatException e) {

                            e.printStackTrace();
                        }
                    }
                });
                if (medicine != null) {
                    if (medicine.getName() != null) {
                        nameTV.setText(medicine.getName());   // 药品名称
                    }

                    // A par value of 1 gives the name the news title color; any other value,
                    // including null, gives it green.
                    if (medicine.getPar()!=null && medicine.getPar()==1){
                        nameTV.setTextColor(getResources().getColor(R.color.news_title_color));
                    }else{
                        nameTV.setTextColor(getResources().getColor(R.color.green_default));
                    }
                    if (medicine.getSpec() != null ) {
                        specTV.setText(medicine.getSpec() + "/" + medicine.getUnit());   // 规格
                    }
                    if (medicine.getSupplier() != null) {
                        supplierTV.setText(medicine.getSupplier());   // 生产商
                    }

                    if (medicine.getUnitPrice() != null) {
                        formatTV.setText("¥"+medicine.getUnitPrice());   // 价格
                    }
                    amountTV.setText("" + medicine.getQty());   // 数量
                    // A zero qty hides the count and the minus button, leaving only the plus
                    // button.
                    if (medicine.getQty()>0){
                        amountTV.setVisibility(View.VISIBLE);
                        minusIV.setVisibility(View.VISIBLE);
                        amountTV.setTextColor(getResources().getColor(R.color.green_default));
                    }else {
                        amountTV.setTextColor(getResources().getColor(R.color.news_title_color));
                        amountTV.setVisibility(View.INVISIBLE);
                        minusIV.setVisibility(View.INVISIBLE);
                    }
                    // A null star counts as 0. For 1 to 5, that many icons show from star1 upward,
                    // so 3 shows stars 1 to 3 and hides 4 and 5. A value above 5 matches no
                    // branch, and the icons keep their layout visibility.
                    Integer star=medicine.getStar();
                    if (star==null){
                        star=0;
                    }
                    if(star>0){
                        ll_stars.setVisibility(View.VISIBLE);
                        if (star==5){
                            iv_star5.setVisibility(View.VISIBLE);
                            iv_star4.setVisibility(View.VISIBLE);
                            iv_star3.setVisibility(View.VISIBLE);
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);
                        }else if (star==4){
                            iv_star5.setVisibility(View.INVISIBLE);
                            iv_star4.setVisibility(View.VISIBLE);
                            iv_star3.setVisibility(View.VISIBLE);
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);
                        }else if (star==3){
                            iv_star5.setVisibility(View.INVISIBLE);
                            iv_star4.setVisibility(View.INVISIBLE);
                            iv_star3.setVisibility(View.VISIBLE);
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);
                        }else if (star==2){
                            iv_star5.setVisibility(View.INVISIBLE);
                            iv_star4.setVisibility(View.INVISIBLE);
                            iv_star3.setVisibility(View.INVISIBLE);
                            iv_star2.setVisibility(View.VISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);
                        }else if (star==1){
                            iv_star5.setVisibility(View.INVISIBLE);
                            iv_star4.setVisibility(View.INVISIBLE);
                            iv_star3.setVisibility(View.INVISIBLE);
                            iv_star2.setVisibility(View.INVISIBLE);
                            iv_star1.setVisibility(View.VISIBLE);
                        }
                    }else {
                        ll_stars.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (Resources.NotFoundException e) {

                e.printStackTrace();
            }
            return view;
        }
    }

    /**
     * Looks in the memory cache first, then in the disk file, which is loaded into the cache.
     * Otherwise it starts one download per URL; the view keeps its layout image until code 98
     * rebinds it.
     */
    private void downloadPic(ImageView iv, String pic) {

        if (Util.isEmpty(pic)) {
            iv.setImageBitmap(defaultIcon);
        }else {
            String cacheKey ="";
            String path = MyApplication.getInstance().getFileFolder("/.anan")+"/drug/";
            File f = new File(path);
            if (!f.exists()) {
                f.mkdirs();
            }
            // Keeps the last path segment with its leading slash, so pic "/img/a.png" gives
            // "/a.png" appended to the drug folder path.
            String filen = pic.substring(pic.lastIndexOf("/"));
            String filePath = path + filen;//本地缓存文件路径
            String urlPath =   "https://image.pharmacy-gateway.example" + pic;
            // The local file path doubles as the memory cache key, so both lookups above use the
            // same string.
            cacheKey = filePath;
            File fi = new File(filePath);

            if (ImageCache.getInstance().getBitmap(cacheKey)!=null){
                iv.setImageBitmap(ImageCache.getInstance().getBitmap(cacheKey));
            } else if(fi.exists()){
                ImageCache.getInstance().save(cacheKey, BitmapUtil.getBitmap(filePath));
                iv.setImageBitmap(ImageCache.getInstance().getBitmap(cacheKey));
            }else {
                if (!ImageCache.getInstance().isDownloading(urlPath)) {
                    ImageCache.getInstance().addDownloadingUrl(urlPath);
                    new DownloadPicThread(cacheKey,urlPath, filePath).start();
                }
            }
        }
    }

    //=========================================内部类======================================

    /**
     * 获取医生库存药品
     * */
    private class loadPopDrugsThread extends Thread {
        @Override
        public void run() {
            // On a non-empty reply it posts code 92 and returns. An empty reply or any exception
            // falls through to code 100.
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("fromAccountNo",doctorAccountNo);
                params.put("doctorAccountNo",doctorAccountNo);
                WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String jsonStr = webRequestUtils.synPost("https://m.pharmacy-gateway.example/gateway/getDoctorStoreDrugs.action", params);
                if (jsonStr != null && jsonStr.length() > 0) {
                    Message msg = handler.obtainMessage(92);
                    Bundle bundle = msg.getData();
                    bundle.putString("resultJsonStr", jsonStr);
                    handler.sendMessage(msg);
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
     * 发送选中药品
     */
    private class sendDrugsThread extends Thread{
        @Override
        public void run() {
            try {
                // fromAccountNo is the doctor's login name; dataJson is selectedDrugs as built by
                // sendStoreDrugs before this thread started.
                Map<String, String> params = new HashMap<>();
                params.put("fromAccountNo",doctorAccountNo);
                params.put("patientAccountNo",patientAccountNo);
                params.put("dataJson", JsonUtil.getDrugSimpleJson(selectedDrugs));
                WebRequestUtils webRequestUtils = WebRequestUtils.getInstance(getApplicationContext());
                String jsonStr = webRequestUtils.synPost("https://m.pharmacy-gateway.example/gateway/sendDoctorStoreDrugs.action",params);
                // Posts code 104 and returns on a non-blank reply; a blank reply or any exception
                // posts code 100.
                if (!UtilString.isBlank(jsonStr)) {
                    Message msg = handler.obtainMessage(104);
                    Bundle bundle = msg.getData();
                    bundle.putString("resultJsonStr", jsonStr);
                    handler.sendMessage(msg);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(100);
            super.run();
        }
    }

    private class DownloadPicThread extends Thread {
        private String url;
        private String filePath;
        private String cacheKey;
        public DownloadPicThread(String cacheKey,String u, String f) {

            this.cacheKey=cacheKey;
            this.url = u;
            this.filePath = f;
        }
        /**
         * Fetches one picture, puts it in the memory cache, then writes it to the disk file.
         */
        public void run() {
            Bitmap bitmap = null;
            try {
                InputStream ins = new URL(url).openStream();

                // A stream that cannot be decoded gives null, and the size check below then throws
                // into the catch, which records the failure.
                bitmap = BitmapFactory.decodeStream(ins);
                ins.close();
                // Either side above 250 scales the picture to exactly 144 by 144, ignoring its
                // aspect ratio; for example, 300 by 200 becomes 144 by 144.
                if (bitmap.getWidth()>250 || bitmap.getHeight()>250){
                    Bitmap tBitmap = Bitmap.createScaledBitmap(bitmap, 144, 144, true);
                    bitmap.recycle();
                    bitmap = tBitmap;
                }
                ImageCache.getInstance().save(cacheKey, bitmap);

            } catch (Exception e) {
                ImageCache.getInstance().recordDownloadFailure(url);
                e.printStackTrace();
            }
            // Sent on success and failure alike, so the list rebinds either way.
            handler.sendEmptyMessage(98);

            // Lowers priority before the disk write, which no one waits on.
            setPriority(MIN_PRIORITY);
            Thread.yield();
            if (bitmap != null) {
                File file = new File(filePath);
                try {
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    // Stored as PNG; the quality argument of 100 has no effect for that format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            super.run();
        }
    }

    private MyHandler handler;
    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive; a collected activity makes it drop the message.
     */
    static class MyHandler extends Handler {
        WeakReference<DoctorStoreSelectActivity> mActivity;
        MyHandler(DoctorStoreSelectActivity activity) {
            mActivity = new WeakReference<DoctorStoreSelectActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DoctorStoreSelectActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Every message hides loadingDialog2 before dispatch, so even a picture-done code 98
            // closes a showing loading dialog.
            if(theActivity!=null){
                theActivity.hideLoading();
            }
            switch (msg.what) {
                case 0:// 请求结束
                    theActivity.hideLoading();
                    break;
                case 1:// 刷新列表视图
                    theActivity.notifyListView();
                    break;
                case 2:
                    theActivity.initListData();
                    break;
                case 4:
                    Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                case 10:
                    // A quantity typed in either adapter; resetCar recomputes the badge and total
                    // when the drug is in the cart.
                    theActivity.resetCar((Medicine)msg.getData().getSerializable("updatedMedicine"));
                    break;
                case 11:
                    theActivity.initListData();
                    break;
                case 20:
                    theActivity.getDrugError();
                    break;
                case 21:// 刷新药品列表视图
                    theActivity.refreshComLV();
                    break;
                case 24:// 搜索结果
                    theActivity.searchDrugs();
                    break;
                case 25:
                    theActivity.refreshCyDrugs();
                    break;
                case 35:
                    theActivity.showAddCommonError(msg);
                    break;
                case 92: // 获取药品数据成功
                    String resultStr = msg.getData().getString("resultJsonStr");
                    // Parsing runs here on the main thread because it replaces the lists the
                    // adapters are bound to.
                    theActivity.parsePopDrugs(resultStr);
                    break;
                case 98:// 下载图片完成
                    theActivity.refreshListImg();
                    break;
                case 100:// 获取数据失败
                    theActivity.loadError();
                    break;
                case 104: // 发送数据成功
                    String resultJsonStr = msg.getData().getString("resultJsonStr");
                    theActivity.afterGetDataSuccess(resultJsonStr);
                    break;
                default:
                    break;
            }
        }
    };
}
