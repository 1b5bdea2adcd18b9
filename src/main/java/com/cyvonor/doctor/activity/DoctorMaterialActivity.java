/*
 * Loads a list of material entries for the logged-in doctor and shows one of them, chosen through
 * three tabs, with a picture and a highlighted description. onCreate posts the account number to
 * the gateway, and the response goes through MyHandler to afterLoadMaterials, which fills
 * detailList and then selects the first tab via changeMenu. changeMenu restyles the tab views and
 * copies the picture, description and lookupId of the first material whose engName matches the
 * tab. The send button passes that lookupId to DoctorMaterialAddActivity, or shows a dialog while
 * none is set. A separate button opens an IM conversation with the customer-service account.
 */
package com.cyvonor.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvonor.model.DoctorMaterial;
import com.cyvonor.util.ImageDownLoader;
import com.cyvonor.util.WebRequestUtils;
import com.cyvonor.view.DialogMsgOpt;
import com.cyvonor.view.MyTextView;
import com.cyvonor.view.TitleImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.timchat.model.NomalConversation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctorMaterialActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String>{
    /**
     * Login name read once in onCreate, with an empty-string default, and sent as fromAccountNo in
     * the list request.
     */
    private String accountNo;
    private Context context;
    private SharedPreferences sharedata;
    private ImageDownLoader mImageDownLoader;

    @ViewInject(click = "click", id = R.id.toback)
    private TitleImageView backIV;
    @ViewInject(id = R.id.listview)
    private ListView mListView;
    @ViewInject(id = R.id.empty_rl)
    private RelativeLayout emptyRL;
    @ViewInject(id = R.id.empty_tv)
    private MyTextView emptyTV;
    
    @ViewInject(click = "click", id = R.id.rl_shuipai)
    private RelativeLayout shuipaiRL;
    @ViewInject(click = "click", id = R.id.rl_bianqian)
    private RelativeLayout bianqianRL;
    @ViewInject(click = "click", id = R.id.rl_mingpian)
    private RelativeLayout mingpianRL;
    @ViewInject(click = "click", id = R.id.tv_startchat)
    private TextView sendTV;
    
    @ViewInject(id = R.id.tv_shuipai)
    private TextView shuipaiTV;
    @ViewInject(id = R.id.tv_bianqian)
    private TextView bianqianTV;
    @ViewInject(id = R.id.tv_mingpian)
    private TextView mingpianTV;
    
    @ViewInject(id = R.id.iv_shuipai)
    private ImageView shuipaiIV;
    @ViewInject(id = R.id.iv_bianqian)
    private ImageView bianqianIV;
    @ViewInject(id = R.id.iv_mingpian)
    private ImageView mingpianIV;
    
    @ViewInject(id = R.id.iv_material)
    private ImageView materialIV;
    @ViewInject(id = R.id.tv_matirial)
    private TextView materialDescTV;
    
    @ViewInject(id = R.id.rl_invite_tip)
    private RelativeLayout inviteTipRL;
    @ViewInject(id = R.id.tv_invite_text)
    private TextView inviteTipTV2;
    @ViewInject(click = "click", id = R.id.rl_chat_to_cs)
    private RelativeLayout chatToCsRL;
    
    /**
     * Materials parsed from the response. Entries are only appended, never removed, and the list
     * is loaded once per onCreate.
     */
    private List<DoctorMaterial> detailList = new ArrayList<DoctorMaterial>();
    
    private DialogMsgOpt forceDialog;
    
    /**
     * The three menu lists are parallel and filled in the same tab order (shuipai, bianqian,
     * mingpian), so changeMenu can reset all tabs by walking them before it highlights one.
     */
    private List<ImageView> menuIVList = new ArrayList<>();
    private List<TextView> menuNameList = new ArrayList<>();
    private List<RelativeLayout> menuRLList = new ArrayList<>();
    
    private MyHandler handler;
    /**
     * Id of the material the send button will pass on. It stays null until changeMenu finds a
     * matching material or a tagged radio view is clicked, and null makes the send button show a
     * dialog instead.
     */
    private Long lookupId;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_material);
        context = this;
        
        // The "data" preferences file and its "loginname" key must hold the account; if the key is
        // missing, the request goes out with an empty account number.
        sharedata = this.getSharedPreferences("data", Context.MODE_PRIVATE);
        accountNo = sharedata.getString("loginname", "");
        
        mImageDownLoader = new ImageDownLoader(this.context);
        
        // The handler is created here on the main thread, so it uses the main looper and every
        // message it handles runs there.
        handler = new MyHandler(this);
        menuRLList.add(shuipaiRL);
        menuRLList.add(bianqianRL);
        menuRLList.add(mingpianRL);
        
        menuNameList.add(shuipaiTV);
        menuNameList.add(bianqianTV);
        menuNameList.add(mingpianTV);
        
        menuIVList.add(shuipaiIV);
        menuIVList.add(bianqianIV);
        menuIVList.add(mingpianIV);
        
        // Starts the only network load. The tabs stay empty until the response arrives and message
        // 2 triggers refreshListView.
        loadDoctorMaterials();
    }
    
    private void loadDoctorMaterials(){
        Map<String, String> params = new HashMap<String, String>();
        params.put("fromAccountNo", accountNo);
        params.put("fromAccountType", "doctor");
        // The activity itself is the callback, so the result arrives in onSuccess below.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-gateway.example/gateway/getDoctorMaterialList.action", params, this);
    }
    
    /**
     * Runs from MyHandler on the main thread. It returns early only when errorCode is "ACK" and
     * the materials array holds at least one entry; every other path falls through to the toast at
     * the end with whatever message was set.
     */
    private void afterLoadMaterials(String jsonStr){
        Log.e("dm--",jsonStr);
        String message = "";
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // getString throws JSONException when errorCode is absent, which lands in the catch
            // below and sets the generic network message.
            String errorCode = jsonObj.getString("errorCode");
            if (errorCode != null && errorCode.equals("ACK")) {
                // The invite tip is touched only when the key is present. For example,
                // patientRewardNum 3 shows the tip with 3 places, 0 or a negative number hides it,
                // and a missing key leaves it as the layout set it.
                if(jsonObj.has("patientRewardNum")){
                    int reward = jsonObj.getInt("patientRewardNum");
                    if(reward > 0){
                        inviteTipRL.setVisibility(View.VISIBLE);
                        inviteTipTV2.setText("提示：加患者奖励名额还有" + reward + "个");
                    }else {
                        inviteTipRL.setVisibility(View.GONE);
                        inviteTipTV2.setText("");
                    }
                }
                // getJSONArray throws when "materials" is missing, so an ACK response without it
                // also ends in the network-error toast.
                JSONArray jsonArray = jsonObj.getJSONArray("materials");
                
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int index = 0; index < jsonArray.length(); index++) {
                        JSONObject jo = jsonArray.getJSONObject(index);
                        DoctorMaterial material;
                        try {
                            // Each entry is converted on its own, so one entry that Gson cannot
                            // map is logged and skipped while the rest are still added.
                            material = new Gson().fromJson(jo.toString(), DoctorMaterial.class);
                            detailList.add(material);
                        }
                        catch (JsonSyntaxException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // The tab refresh is posted as a message rather than called directly, so it
                    // runs after this parsing pass has finished.
                    handler.sendEmptyMessage(2);
                    return;
                }
            } else {
                message = jsonObj.getString("message");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            message = "网络异常，请稍后再试";
        }
        // Reached for a non-ACK response, which carries the server's "message" text, for a JSON
        // error, which carries the fixed network text, and for an ACK response with no materials.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Every completed load resets the view to the first tab, whatever tab was chosen before.
     */
    private void refreshListView(){
        changeMenu("shuipai");
    }
        
    
    /**
     * A null result is dropped. Otherwise the body is handed to the handler under
     * MSG_GET_DATA_BY_NET, so parsing and view updates run on the main thread instead of inside
     * the request callback.
     */
    @Override
    public void onSuccess(String url, String result) {
        if (result != null) {
            Message msg = handler.obtainMessage(MSG_GET_DATA_BY_NET);
            msg.getData().putString("resultJsonStr", result);
            handler.sendMessage(msg);
        }
    }

    /**
     * Request failures have no handler here, so nothing is shown and detailList stays empty.
     */
    @Override
    public void onFailure(String strMsg) {
    }

    @Override
    public void onLoading(long count, long current) {
        
    }
    
    /**
     * Handles clicks from views tagged with a DoctorMaterial, which DetailAdapter sets on each
     * row's radio area. It marks the matching material as selected (1) and every other one as
     * unselected (0), and stores its lookupId for the send button. Clicks on untagged views do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if(v.getTag() != null && v.getTag() instanceof DoctorMaterial){
            DoctorMaterial material = (DoctorMaterial)v.getTag();
            if(material != null){
                for(DoctorMaterial m: detailList){
                    if(m.getLookupId() == material.getLookupId()){
                        m.setSelected(1);
                        this.lookupId = m.getLookupId();
                    }else{
                        m.setSelected(0);
                    }
                }
            }
        }
    }

    /**
     * Gives tab name its selected look and shows its material. An unknown name leaves all three
     * tabs grey and, when no material matches, shows an empty description.
     */
    private void changeMenu(String name){
        // All backgrounds and text colours are reset first, so only the chosen tab is drawn as
        // selected afterwards. Icons are not reset in this loop because each branch below sets all
        // three.
        for(int i=0;i<menuRLList.size();i++){
            menuRLList.get(i).setBackground(this.context.getResources().getDrawable(R.drawable.button_gray_bg_corner20));
        }
        for(int i=0;i<menuNameList.size();i++){
            menuNameList.get(i).setTextColor(this.context.getResources().getColor(R.color.gray4));
        }
        if(name.equals("shuipai")){
            shuipaiRL.setBackground(this.context.getResources().getDrawable(R.drawable.button_white_bg_corner20));
            shuipaiTV.setTextColor(this.context.getResources().getColor(R.color.green_default));
            shuipaiIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.shuipai_blue));
            bianqianIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.bianqian_gray));
            mingpianIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.mingpian_gray));
        }else if(name.equals("bianqian")){
            bianqianRL.setBackground(this.context.getResources().getDrawable(R.drawable.button_white_bg_corner20));
            bianqianTV.setTextColor(this.context.getResources().getColor(R.color.green_default));
            shuipaiIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.shuipai_gray));
            bianqianIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.bianqian_blue));
            mingpianIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.mingpian_gray));
        }else if(name.equals("mingpian")){
            mingpianRL.setBackground(this.context.getResources().getDrawable(R.drawable.button_white_bg_corner20));
            mingpianTV.setTextColor(this.context.getResources().getColor(R.color.green_default));
            shuipaiIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.shuipai_gray));
            bianqianIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.bianqian_gray));
            mingpianIV.setImageDrawable(this.context.getResources().getDrawable(R.drawable.mingpian_blue));
        }
        
        String pic = "";
        String descript = "";
        String highLight = "";
        // Only the first material whose engName equals the tab name is used. A null engName is
        // treated as empty so equals cannot throw. If none matches, lookupId keeps its earlier
        // value while the picture and description fall back to empty strings.
        for(DoctorMaterial m: detailList){
            String endName = m.getEngName();//shuipai,bianqian,mingpian
            if(endName == null)endName = "";
            if(endName.equals(name)){
                pic = m.getPic();
                descript = m.getDescription();
                this.lookupId = m.getLookupId();
                highLight = m.getHightLight();
                break;
            }
        }
        // The picture is shown before the text, and showPic decides on its own whether a URL can
        // be built.
        this.showPic(pic);
        // Colours the first occurrence of highLight inside descript. For example, descript
        // "abcXYZ" with highLight "XYZ" gives the span 3..6.
        if(!Util.isEmpty(highLight) && descript != null && descript.indexOf(highLight) >= 0){
            SpannableString highlightstr = new SpannableString(descript);
            int startSelect = descript.indexOf(highLight);
            int endSelect = startSelect + highLight.length();
            highlightstr.setSpan( new ForegroundColorSpan(Color.parseColor("#3789E8")), startSelect, endSelect, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
            this.materialDescTV.setText(highlightstr);
        }else{
            this.materialDescTV.setText(descript);
        }
        
    }
    
    /**
     * Click target for the views injected with click = "click". Each branch is chosen by view id:
     * back closes the screen, the three tabs call changeMenu with their names, and the
     * customer-service row opens the chat.
     */
    public void click(View view){
        switch(view.getId()){
            case R.id.toback:
                finish();
                break;
            case R.id.rl_shuipai:
                this.changeMenu("shuipai");
                break;
            case R.id.rl_bianqian:
                this.changeMenu("bianqian");
                break;
            case R.id.rl_mingpian:
                this.changeMenu("mingpian");
                break;
            case R.id.rl_chat_to_cs:
                this.chatToCs();
                break;
            case R.id.tv_startchat:
                // Without a chosen material, a dialog asks for one and the send stops here. Only a
                // tap on the dialog's confirm button dismisses it.
                if(this.lookupId == null){
                    forceDialog = new DialogMsgOpt(context, "请选择物料", "确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(v.getId() == R.id.rl_confirm_btn){
                                forceDialog.dismiss();
                            }
                        }
                    });
                    forceDialog.show();
                    return;
                }
                // The chosen id is passed under the "lookupId" extra. This screen stays on the
                // back stack, so returning from the next screen comes back here.
                Intent intent = new Intent();
                intent.setClass(this.context, DoctorMaterialAddActivity.class);
                intent.putExtra("lookupId", this.lookupId);
                startActivity(intent);
                break;
        }
    }
    
    //跳转客服会话
    private void chatToCs() {
        // 构造一个 c2c 会话
        String conversationID = "c2c_" + "servicedesk";

        // Looks up the fixed C2C conversation "c2c_servicedesk" through the IM SDK. On success it
        // wraps the result in NomalConversation and opens its detail screen. On error it only logs
        // the code and description, so the user sees nothing.
        V2TIMManager.getConversationManager().getConversation(conversationID, new V2TIMValueCallback<V2TIMConversation>() {
            @Override
            public void onSuccess(V2TIMConversation result) {
                Log.i("imsdk", "success");
                NomalConversation mConversation = new NomalConversation(result);
                mConversation.navToDetail(context);
            }

            @Override
            public void onError(int code, String desc) {
                Log.i("imsdk", "failure, code:" + code + ", desc:" + desc);
            }
        });
    }
    /**
     * Dismisses the dialog if it was ever created before the activity goes away, so its window is
     * not left attached to a destroyed activity.
     */
    protected void onDestroy() {
        if(forceDialog != null)forceDialog.dismiss();
        super.onDestroy();
    }
    
    /**
     * Caches the row views of one inflated adapter_doctor_material layout, so getView can reuse
     * recycled rows without repeated findViewById calls.
     */
    class ViewHolder {
        TextView nameTV;
        TextView descTV;
        ImageView radioIV;
        ImageView demoIV;
        RelativeLayout radioRL;
        LinearLayout demoLL;
    }
    
    /**
     * Adapter for rows of materials with a name, highlighted description, radio image and demo
     * picture. Radio clicks go to the activity's onClick through the tag set in getView.
     */
    private class DetailAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<DoctorMaterial> balanceList;
        
        DetailAdapter(Context context,List<DoctorMaterial> balanceList) {
            inflater = LayoutInflater.from(context);
            this.balanceList = balanceList;
        }
        
        @Override
        public int getCount() {
            // A null list counts as empty, so no rows are requested.
            return balanceList != null ? balanceList.size() : 0;
        }
        
        @Override
        public Object getItem(int position) {
            // getItem and getItemId return fixed placeholders, so the row's material is reached
            // through the radio view's tag, not through the adapter position.
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates and binds the holder only for a new row. A recycled convertView already
            // carries its holder as its tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_doctor_material, null);
                holder = new ViewHolder();
                holder.nameTV = convertView.findViewById(R.id.tv_name);
                holder.descTV = convertView.findViewById(R.id.tv_desc);
                holder.radioIV = convertView.findViewById(R.id.iv_radio);
                holder.demoIV = convertView.findViewById(R.id.iv_pic);
                
                holder.radioRL = convertView.findViewById(R.id.rl_radio);
                holder.demoLL = convertView.findViewById(R.id.ll_demo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            DoctorMaterial doctorMaterial = balanceList.get(position);
            if (doctorMaterial != null) {
                holder.nameTV.setText(doctorMaterial.getName());
                holder.descTV.setText(doctorMaterial.getDescription());
                // The tag is reset on every bind, so a recycled row's click always refers to the
                // material now shown in it.
                holder.radioRL.setOnClickListener(DoctorMaterialActivity.this);
                holder.radioRL.setTag(doctorMaterial);
                String descript = doctorMaterial.getDescription();
                String highLight = doctorMaterial.getHightLight();
                // Colours the first occurrence of the highlight text in the description, the same
                // way changeMenu does for the large description.
                if(!Util.isEmpty(highLight)){
                    SpannableString highlightstr = new SpannableString(descript);
                    int startSelect = descript.indexOf(highLight);
                    int endSelect = startSelect + highLight.length();
                    highlightstr.setSpan( new ForegroundColorSpan(Color.parseColor("#3789E8")), startSelect, endSelect, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
                    holder.descTV.setText(highlightstr);
                }else{
                    holder.descTV.setText(descript);
                }
                // A null selected value counts as unselected, so only an explicit 1 shows the lit
                // radio image.
                if(doctorMaterial.getSelected() != null && doctorMaterial.getSelected() == 1){
                    holder.radioIV.setBackground(DoctorMaterialActivity.this.context.getResources().getDrawable(R.drawable.radio_button_light_3x));
                }else{
                    holder.radioIV.setBackground(DoctorMaterialActivity.this.context.getResources().getDrawable(R.drawable.radio_button_3x));
                }
                
                String pic = doctorMaterial.getPic();
                if(pic != null && pic.indexOf("https://image.clinic-gateway.example") < 0){
                    pic = "https://image.clinic-gateway.example" + pic;
                }
                if(pic != null && !pic.equals("")){
                    Glide.with(DoctorMaterialActivity.this.context).load(pic)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.nopic_default3x)//加载中显示的图片
                    .error(R.drawable.nopic_default3x)//加载失败显示的图片
                    .into(holder.demoIV);
                    holder.demoIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    holder.demoIV.setBackgroundColor(DoctorMaterialActivity.this.context.getResources().getColor(R.color.white));
                }
                
            }
            return convertView;
        }
    }
    
    /**
     * Loads the chosen material's picture into the large image view. A null path is skipped, and
     * any other path goes through the same host-prefix rule as the adapter rows.
     */
    private void showPic(String pic){
        // The prefix is added only when the host string is absent, so a full URL from the server
        // is never prefixed twice.
        if(pic != null && pic.indexOf("https://image.clinic-gateway.example") < 0){
            pic = "https://image.clinic-gateway.example" + pic;
        }
        if(pic != null && !pic.equals("")){
            Glide.with(DoctorMaterialActivity.this.context).load(pic)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.nopic_default3x)//加载中显示的图片
            .error(R.drawable.nopic_default3x)//加载失败显示的图片
            .fitCenter()
            .into(materialIV);
            materialIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }
    
    /**
     * Message codes handled by MyHandler. Code 2 has no constant here: afterLoadMaterials sends it
     * once materials are parsed, and the handler answers by calling refreshListView.
     */
    private static final int MSG_GET_DATA_BY_NET = 5;
    /**
     * Posts a fixed "update succeeded" toast. Nothing in this class sends this code.
     */
    private static final int MSG_UPDATE_MESSAGE_SUCCESS = 1;
    /**
     * Shows the text stored under "errorMsg" in the message data.
     */
    private static final int MSG_ERROR_MSG = 3;
    
    /**
     * Static, so queued messages hold no strong reference to the activity, and a destroyed
     * activity can be garbage-collected while messages are still pending.
     */
    static class MyHandler extends Handler {
        
        /**
         * Weak reference to the screen. It is cleared once the activity is collected, and then
         * messages are ignored.
         */
        WeakReference<DoctorMaterialActivity> mActivity;
        
        MyHandler(DoctorMaterialActivity activity) {
            mActivity = new WeakReference<DoctorMaterialActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            DoctorMaterialActivity theActivity = mActivity.get();
            // A message that arrives after the activity has been collected is dropped, so no view
            // of a dead screen is touched.
            if (theActivity == null)
                return;
            switch (msg.what) {
            // Carries the raw response body that onSuccess stored under "resultJsonStr".
            case MSG_GET_DATA_BY_NET:
                String jsonStr = msg.getData().getString("resultJsonStr");
                theActivity.afterLoadMaterials(jsonStr);
                break;
            case MSG_UPDATE_MESSAGE_SUCCESS:
                Toast.makeText(theActivity, "更新成功", Toast.LENGTH_SHORT).show();
                break;
            // The text comes from the message bundle. If the key is absent, the toast is shown
            // with a null text.
            case MSG_ERROR_MSG:
                String errorMsg = msg.getData().getString("errorMsg");
                Toast.makeText(theActivity, errorMsg, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                theActivity.refreshListView();
                break;
            }
        }
    }
}
