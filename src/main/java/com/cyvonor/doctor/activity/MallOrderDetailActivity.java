/*
 * Shows the details of one serialized Order passed in the launching intent under "order". onCreate
 * hands it to initInfoData, which fills the item list (activity orders only) and a list of
 * name/value info rows. initInfoData then calls initView to show the delivery address and a text
 * summary of the shipping packages. Tapping the shipping row opens a web page for the order, and
 * the back icon closes the screen.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.doctor.adapter.OrderInfoAdapter;
import com.cyvonor.doctor.adapter.OrderItemAdapter;
import com.cyvonor.model.OptionVO;
import com.cyvonor.model.Order;
import com.cyvonor.model.OrderItem;
import com.cyvonor.model.OrderPackage;
import com.cyvonor.util.UtilString;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class MallOrderDetailActivity extends BaseActivity{

    private Intent intent;
    private SharedPreferences sharedata;
    private Context context;
    private String doctorAccountNo;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;
    @ViewInject(id = R.id.tv_title)
    private TextView pageTitleTV;
    @ViewInject(id = R.id.lv_order_info)
    private ListView infoLV;
    @ViewInject(id = R.id.lv_order_item)
    private ListView itemLV;
    @ViewInject(id = R.id.ll_express)
    private LinearLayout addressInfoLL;
    @ViewInject(id = R.id.tv_contact_name)
    private TextView contactNameTV;
    @ViewInject(id = R.id.tv_contact_mobile)
    private TextView contactMobileTV;
    @ViewInject(id = R.id.tv_address)
    private TextView addressTV;
    @ViewInject(click = "click", id = R.id.rl_express)
    private RelativeLayout expressRL;
    @ViewInject(id = R.id.tv_express_info)
    private TextView expressInfoTV;

    private OrderInfoAdapter infoAdapter;
    private List<OptionVO> orderInfoList = new ArrayList<>();
    private OrderItemAdapter itemAdapter;
    private List<OrderItem> orderItemList = new ArrayList<>();
    private MyHandler handler;
    private List<OrderPackage> orderPackages;
    private String orderStatus;
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mall_order_detail);
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        order = (Order) this.getIntent().getSerializableExtra("order");
        initInfoData();
    }

    private void initInfoData() {

        // Without an order extra nothing is filled, and every view keeps its layout state.
        if(order==null){
            return;
        }
        try{
            // Only "activity" orders show their line items. Other types hide the item list and
            // start the info rows with the order type name.
            if(order.getOrderType()!=null && order.getOrderType().equals("activity")) {
                orderItemList.addAll(order.getOrderItems());
                itemAdapter = new OrderItemAdapter(context, orderItemList);
                itemLV.setAdapter(itemAdapter);
                resetListViewHeightLayoutV2(itemLV, itemAdapter, 0, false);
            }else{
                itemLV.setVisibility(View.GONE);
                genInfoVO("订单类型", order.getOrderTypeName());
            }
            // Rows are shown in the order they are added: number, total, paid time, order time,
            // status.
            genInfoVO("订单编号", order.getOrderNo());
            genInfoVO("订单总额", "¥" + order.getPrice());
            genInfoVO("支付时间", order.getPaidDate());
            genInfoVO("下单时间", order.getOrderDate());
            genInfoVO("状态", order.getStatusName());

            infoAdapter = new OrderInfoAdapter(context, orderInfoList);
            infoLV.setAdapter(infoAdapter);
            resetListViewHeightLayoutV2(infoLV, infoAdapter, 0, false);

            orderStatus = order.getStatus();
            orderPackages = order.getOrderPackages();

            initView();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps a label and value into an OptionVO with the other three fields empty and appends it to
     * orderInfoList, which the info adapter displays.
     */
    private void genInfoVO(String name, String value){
        OptionVO vo = new OptionVO(name, "", value,"","");
        orderInfoList.add(vo);
    }

    private void initView(){

        // The address block is shown only when the order has a non-blank address.
        if(UtilString.isBlank(order.getOrderAddress())){
            addressInfoLL.setVisibility(View.GONE);
        }else{
            contactNameTV.setText(order.getContactName());
            contactMobileTV.setText(order.getContactMobile());
            addressTV.setText(order.getOrderAddress());
            addressInfoLL.setVisibility(View.VISIBLE);
        }

        // Builds one text line per package that has an express number and skips packages whose
        // number is blank. With several packages each line gets a "包裹N：" head, e.g. two shipped
        // packages give "包裹1：CompA 123\n包裹2：CompB 456". A single package gets no head.
        if(orderPackages!=null && orderPackages.size()>0) {
            int index = 1;
            String expressInfo = "";
            boolean hasExpress = false;
            String packageHead = "";
            for(OrderPackage orderPackage : orderPackages){
                if(UtilString.isBlank(orderPackage.getExpressNo())){
                    continue;
                }
                if(orderPackages.size()>1){
                    packageHead = "包裹"+index+"：";
                }else{
                    packageHead = "";
                }
                // The express number 000000 adds only the company name, without a number.
                if(orderPackage.getExpressNo().equals("000000")){
                    //无需物流
                    expressInfo += packageHead+orderPackage.getExpressCompany();
                }else{
                    expressInfo += packageHead+orderPackage.getExpressCompany() + " " + orderPackage.getExpressNo();
                }
                // index counts only packages that have a number, but it is compared with the full
                // package count, so a newline follows each entry while index is below that count.
                if(orderPackages.size()>1) {
                    if (index <= orderPackages.size() - 1) {
                        expressInfo += "\n";
                    }
                }
                hasExpress = true;
                index++;
            }
            // The shipping row stays hidden when no package has an express number.
            if(hasExpress){
                expressInfoTV.setText(expressInfo);
                expressRL.setVisibility(View.VISIBLE);
            }else{
                expressRL.setVisibility(View.GONE);
            }
        }else{
            expressRL.setVisibility(View.GONE);
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.rl_express:
                Intent intent = new Intent(context, WebViewActivity.class);
                // The web page URL ends in the order's id, and needShare false is passed to the
                // web view.
                intent.putExtra("pageUrl", "https://m.app.example/et/" + order.getOrderId());
                intent.putExtra("needShare", false);
                context.startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly so a pending message does not keep a finished screen alive.
     * handleMessage drops messages once the activity is gone.
     */
    static class MyHandler extends Handler {
        WeakReference<MallOrderDetailActivity> mActivity;

        MyHandler(MallOrderDetailActivity activity) {
            mActivity = new WeakReference<MallOrderDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MallOrderDetailActivity theActivity = mActivity.get();
            if(theActivity==null){
                return;
            }
            switch (msg.what) {
                // Message 2 reruns initView, and message 3 toasts the String carried in msg.obj.
                case 2:
                    theActivity.initView();
                    break;
                case 3:
                    Toast.makeText(theActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

}
