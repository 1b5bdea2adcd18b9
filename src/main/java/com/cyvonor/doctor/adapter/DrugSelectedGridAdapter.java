/*
 * Binds a list of Drug objects into item views and picks one of three layouts from drugType and
 * isPreview: a compact name, quantity and option cell for "ZY" and "KLJ", a read-only preview row,
 * or an editable row with steppers for quantity and per-dose amount. The editable row writes each
 * change straight into the bound Drug, then posts a Message to the supplied Handler. The message
 * carries a code plus the drug id, or the drug's name and id for a removal. The Handler's owner
 * decides what each code does. Views are recycled through a ViewHolder kept as the view tag, so
 * every bind must reset each field it touches.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Drug;
import com.cyvonor.util.NumberUtils;
import com.cyvonor.util.UtilString;

import java.util.List;

public class DrugSelectedGridAdapter extends BaseAdapter {

    /**
     * Held by reference, so the quantities and per-dose values written by the editable rows land
     * in the caller's own Drug objects.
     */
    private List<Drug> mData;
    // 上下文环境
    private Context context;
    // 药品类型，如 ZY、KLJ
    private String drugType;
    /**
     * Only consulted when drugType is neither "ZY" nor "KLJ"; true picks the read-only preview
     * layout and false the editable one.
     */
    private boolean isPreview;
    /**
     * Target of every Message posted from the editable rows. The adapter only sends codes and ids
     * and leaves their meaning to the handler's owner.
     */
    private Handler handler;
    /**
     * A value of 2 hides the usage info block in editable rows; null or any other value shows it.
     */
    private Integer privateClinic;
    /**
     * In preview rows, false hides the whole usage row instead of filling it.
     */
    private boolean showUsage = true;
    /**
     * Kept so each bind can read the big-font flag again under a key built from doctorAccountNo.
     */
    private SharedPreferences sharedata;
    private String doctorAccountNo;

    /**
     * A null drugType gets the one-column layout. The handler
     * must be non-null whenever the editable layout can be built, since every listener there posts
     * to it.
     */
    public DrugSelectedGridAdapter(Context context, List<Drug> data, String drugType, boolean isPreview,
                                   boolean showUsage, Integer privateClinic, Handler handler) {
        mData = data;
        this.context = context;
        this.drugType = drugType;
        this.isPreview = isPreview;
        this.handler = handler;
        this.showUsage = showUsage;
        this.privateClinic = privateClinic;
        // The "loginname" entry is read once here; the account only forms the suffix of the
        // big-font key used in getView.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
    }

    @Override
    public int getCount() {

        // mData must be non-null; an empty list yields zero rows and getView is never called.
        return mData.size();
    }

    @Override
    public Drug getItem(int position) {

        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    /**
     * Inflates and caches the child views only when no recycled view is given, and then rebinds
     * every row from its Drug. A recycled view still shows the previous row's text, visibility and
     * listeners, so each branch below sets both sides of every condition it checks. Because
     * drugType and isPreview are fixed for the adapter's life, a recycled view always has the
     * layout this call expects.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            // The compact cell only has name, quantity, option, divider and converted-quantity
            // views, so only those holder fields get filled for this type.
            if ("ZY".equals(drugType) || "KLJ".equals(drugType)) {
                view = View.inflate(parent.getContext(), R.layout.adapter_drug_grid_item, null);
                holder.tvDrugName = view.findViewById(R.id.tv_drugname);
                holder.tvDrugQty = view.findViewById(R.id.tv_drug_qty);
                holder.tvDrugOpt = view.findViewById(R.id.tv_drug_opt);
                holder.ivDashLine = view.findViewById(R.id.iv_dash_line);
                holder.kljQtyTV = view.findViewById(R.id.tv_klj_qty);
            } else {
                if (isPreview) {
                    view = View.inflate(parent.getContext(), R.layout.adapter_cy_drug_preview_grid_item, null);
                } else {
                    view = View.inflate(parent.getContext(), R.layout.adapter_cy_drug_grid_item, null);
                }
                holder.tvDrugName = view.findViewById(R.id.tv_drugname);
                holder.ivDashLine = view.findViewById(R.id.iv_dash_line);
                holder.tvSpec = view.findViewById(R.id.tv_spec);
                holder.tvSupplier = view.findViewById(R.id.tv_supplier);
                holder.tvUnitPrice = view.findViewById(R.id.tv_unitprice);

                if (isPreview) {
                    holder.tvUsageDosage = view.findViewById(R.id.tv_usage_dosage);
                    holder.usageRL = view.findViewById(R.id.usage_rl);
                    holder.tvDrugQty = view.findViewById(R.id.tv_drug_qty);
                    holder.oriPriceTV = view.findViewById(R.id.tv_ori_price);
                    holder.discountTV = view.findViewById(R.id.tv_discount);
                    holder.drugLevelNameTV = view.findViewById(R.id.tv_drug_level_name);
                } else {
                    holder.etUsage = view.findViewById(R.id.et_usage_dosage);
                    // With select-all on focus, the first keystroke replaces the whole per-dose
                    // value instead of appending to it.
                    holder.etUsage.setSelectAllOnFocus(true);
                    holder.tvUsageDosage = view.findViewById(R.id.tv_usage_dosage);
                    holder.rlTakeTimes = view.findViewById(R.id.rl_taketimes);
                    holder.rlPlus = view.findViewById(R.id.rl_plus);
                    holder.rlMinus = view.findViewById(R.id.rl_minus);
                    holder.tvTakeUnit = view.findViewById(R.id.tv_take_unit);
                    holder.tvTakeUnitLab = view.findViewById(R.id.tv_take_unit_lab);
                    holder.etQty = view.findViewById(R.id.et_drug_item_qty);
                    holder.rlPlus2 = view.findViewById(R.id.rl_plus2);
                    holder.rlMinus2 = view.findViewById(R.id.rl_minus2);
                    holder.tvDrugUnit = view.findViewById(R.id.tv_drug_unit);
                    holder.rlTakeway = view.findViewById(R.id.rl_takeway);
                    holder.rlTakeQty = view.findViewById(R.id.rl_takeqty);
                    holder.tvTakeway = view.findViewById(R.id.tv_takeway);
                    holder.oriPriceTV = view.findViewById(R.id.tv_ori_price);
                    holder.discountTV = view.findViewById(R.id.tv_discount);
                    holder.buyLimitTV = view.findViewById(R.id.tv_buy_limit);
                    holder.drugLevelNameTV = view.findViewById(R.id.tv_drug_level_name);
                    holder.usageInfoRL = view.findViewById(R.id.ll_usage_info);
                    holder.drugInfoRL = view.findViewById(R.id.ll_drug_info);
                    holder.usageErrorTV = view.findViewById(R.id.tv_error_tips);
                }
            }
            // Storing the holder lets later binds skip the findViewById lookups.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // 设置数据
        final Drug drug = mData.get(position);

        // The drug name must be non-null, because it is trimmed before display.
        holder.tvDrugName.setText(drug.getDrugName().trim());
        String unit = drug.getUnit();
        // A missing unit becomes a single space, so concatenations such as qty + unit never print
        // "null".
        unit = unit == null ? " " : unit;
        // A value of 1 switches this row to fixed point sizes; any other value, including the
        // default 0, leaves the sizes as they are.
        int showBigFont = sharedata.getInt("show_big_font_" + doctorAccountNo, 0);
        if ("ZY".equals(drugType) || "KLJ".equals(drugType)) {
            holder.tvDrugQty.setText(drug.getQty() + unit);
            String drugOpt = drug.getOpt();
            // A blank option and the default "常规" both show as empty text.
            if (drugOpt == null || drugOpt.trim().equals("") || drugOpt.equals("常规")) {
                drugOpt = "";
            }
            holder.tvDrugOpt.setText(drugOpt);

            // A matched value of exactly 0 colours the whole cell red and replaces the option text
            // with "缺药". A null or any other value restores the normal colours.
            if(drug.getMatched() != null && drug.getMatched() == 0)
            {
                holder.tvDrugName.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                holder.tvDrugQty.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                holder.tvDrugOpt.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
                holder.tvDrugOpt.setText("缺药");
            }else{
                holder.tvDrugName.setTextColor(context.getResources().getColor(R.color.c7));
                holder.tvDrugQty.setTextColor(context.getResources().getColor(R.color.gl_background));
                holder.tvDrugOpt.setTextColor(context.getResources().getColor(R.color.green_default));
            }

            // 最后一行不显示分隔线
            int count = getCount();
            // The divider is hidden on the last row of a two-column grid. For count 5 the
            // remainder is 1, so only position 4 is hidden (5 > 4). For count 6 the remainder is
            // 0, so two cells count as the last row and positions 4 and 5 are hidden (5 > 4, 6 >
            // 4).
            int columnsCountInOneLine = count % 2;
            if (position + 1 > count - (columnsCountInOneLine == 0 ? 2 : columnsCountInOneLine)) {
                holder.ivDashLine.setVisibility(View.GONE);
            }

            if (showBigFont == 1) {
                holder.tvDrugQty.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.tvDrugName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                holder.tvDrugOpt.setTextSize(TypedValue.COMPLEX_UNIT_PT, 15);
            }

            // 转换后数量
            boolean isSetKljTxt = false;
            // The converted amount only applies with a rate of at least 1. The text "转换后" plus
            // amount and unit is shown only when NumberUtils.calKljQty returns a positive value.
            if (drug.getKljChangeRate() != null && drug.getKljChangeRate() >= 1) {
                Integer qty = NumberUtils.calKljQty(drug.getQty(), drug.getKljChangeRate());
                if (qty != null && qty > 0) {
                    String qtyText = "转换后" + qty + drug.getUnit();
                    holder.kljQtyTV.setText(qtyText);
                    isSetKljTxt = true;
                }
            }
            // Visibility is set on both paths, so a recycled cell never keeps a previous drug's
            // converted text.
            if (isSetKljTxt) {
                holder.kljQtyTV.setVisibility(View.VISIBLE);
            } else {
                holder.kljQtyTV.setVisibility(View.GONE);
            }
        }else {
            // The single-drug layouts fall back to empty text for missing spec and supplier, so
            // recycled rows do not show old values.
            String spec = drug.getSpec();
            holder.tvSpec.setText(spec != null ? spec : "");

            String supplier = drug.getSupplier();


            holder.tvSupplier.setText(supplier != null ? supplier : "");
            if (showBigFont == 1) {
                holder.tvSpec.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.tvSupplier.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.tvDrugName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                holder.tvUnitPrice.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                if (!isPreview) {
                    holder.etQty.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                    holder.etUsage.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    holder.tvTakeway.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                    holder.tvUsageDosage.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                }
            }
            // A null price hides the label. Otherwise a trailing ".0" is cut from the double's
            // text: 12.0 shows as "¥12", while 12.5 stays "¥12.5".
            if (drug.getUnitPrice() == null) {
                holder.tvUnitPrice.setVisibility(View.GONE);
            } else {
                holder.tvUnitPrice.setVisibility(View.VISIBLE);
                String unitPrice = drug.getUnitPrice() + "";
                if (unitPrice != null) {
                    if (unitPrice.endsWith(".0")) {
                        unitPrice = unitPrice.substring(0, unitPrice.indexOf(".0"));
                    }
                }
                holder.tvUnitPrice.setText("¥" + unitPrice);
            }

            // The discount block shows only when discounted is 1 and stock is positive. For
            // example, platform price 20.0, rate 0.8, discountQty 3 and unit 盒 show a
            // struck-through "20" and "8.0折 限3盒". getDiscountRate is unboxed here, so it must be
            // non-null on this path.
            if (drug.getDiscounted() != null && drug.getDiscounted() == 1 && (drug.getStockQty() != null && drug.getStockQty() > 0)) {
                String ori_price = drug.getPlatformPrice() + "";
                if (ori_price != null) {
                    if (ori_price.endsWith(".0")) {
                        ori_price = ori_price.substring(0, ori_price.indexOf(".0"));
                    }
                }
                holder.oriPriceTV.setText(ori_price);
                holder.oriPriceTV.setVisibility(View.VISIBLE);
                // The strike-through and anti-alias bits are distinct, so adding them equals
                // OR-ing them. The assignment replaces any other flags the paint had.
                holder.oriPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG + Paint.ANTI_ALIAS_FLAG);

                String discount = drug.getDiscountRate() * 10.0 + "折";
                discount += " 限" + drug.getDiscountQty() + drug.getUnit();
                holder.discountTV.setText(discount);
                holder.discountTV.setVisibility(View.VISIBLE);
            } else {
                holder.oriPriceTV.setVisibility(View.GONE);
                holder.discountTV.setVisibility(View.GONE);
            }

            String drugLevelName = drug.getDrugLevelName();
            // A non-blank level name is shown in square brackets, and a blank one hides the label
            // so a recycled row drops the old level.
            if(UtilString.isNotBlank(drugLevelName))
            {
                holder.drugLevelNameTV.setText("["+drugLevelName+"]");
                holder.drugLevelNameTV.setVisibility(View.VISIBLE);
            }else{
                holder.drugLevelNameTV.setVisibility(View.GONE);
            }

            // A special usage text wins outright. Otherwise usage and dosage are joined with no
            // separator between them.
            String info = drug.getSpecialUsage();
            if (TextUtils.isEmpty(info)) {
                if (UtilString.isNotBlank(drug.getUsage())) {
                    info = drug.getUsage();
                }
                if (UtilString.isNotBlank(drug.getDosage())) {
                    info += drug.getDosage();
                }
            }

            if (isPreview) {
                // In preview, only the final item hides its divider, and the others turn it back
                // on for recycled rows.
                if (position + 1 == mData.size()) {
                    holder.ivDashLine.setVisibility(View.GONE);
                } else {
                    holder.ivDashLine.setVisibility(View.VISIBLE);
                }
                // Shown as, for example, "x 2 盒", with the unit possibly being the single-space
                // fallback.
                holder.tvDrugQty.setText("x " + drug.getQty() + " " + unit);
                if (showUsage) {
                    if (info == null)
                        info = "";

                    // The take-way is appended after a space, or used alone when the usage text is
                    // blank. If nothing remains, "无" is shown so the row is never empty.
                    if (UtilString.isNotBlank(drug.getTakeway())) {
                        if (TextUtils.isEmpty(info.trim())) {
                            info = drug.getTakeway();
                        } else {
                            info += " " + drug.getTakeway();
                        }
                    }

                    if (TextUtils.isEmpty(info.trim())) {
                        info = "无";
                    }

                    holder.tvUsageDosage.setText(info);
                    holder.usageRL.setVisibility(View.VISIBLE);
                } else {
                    holder.usageRL.setVisibility(View.GONE);
                }
            } else {
                if (privateClinic != null && privateClinic == 2) {
                    holder.usageInfoRL.setVisibility(View.GONE);
                } else {
                    holder.usageInfoRL.setVisibility(View.VISIBLE);
                }

                // The buy-limit label needs both a positive quantity and a positive limit. getQty
                // is unboxed here and in the comparison below, so it must be non-null.
                if(drug.getQty() > 0 && drug.getBuyLimit() != null && drug.getBuyLimit() > 0)
                {
                    holder.buyLimitTV.setText("限购"+drug .getBuyLimit()+drug.getUnit());
                    holder.buyLimitTV.setVisibility(View.VISIBLE);
                }else{
                    holder.buyLimitTV.setText("");
                    holder.buyLimitTV.setVisibility(View.GONE);
                }
                String strQty = drug.getQty() + "";
                // The watcher from the previous bind is removed first, so setting the text here
                // does not change the drug that a recycled EditText was bound to before.
                if (holder.qtyWatcher != null) {
                    holder.etQty.removeTextChangedListener(holder.qtyWatcher);
                }
                // Setting the selection to the text length puts the cursor after the number.
                holder.etQty.setText(strQty);
                holder.etQty.setSelection(strQty.length());
                holder.tvDrugUnit.setText(unit);

                boolean hasSetUser = false;
                // A stored usage of "无" is treated the same as no usage, so the frequency
                // placeholder and red-border checks below apply.
                if (info != null && info.equals("无")) {
                    info = "";
                }
                // 每次用量，默认取用法中的数字
                String strTake = "0";
                // Full-width commas are turned into ASCII ones before splitting. The first segment
                // becomes the frequency label, unless it starts with "每次", which marks a per-dose
                // phrase and is dropped. If a second segment exists, the number that
                // UtilString.getNumberFromStr finds in it becomes the default per-dose value, and
                // "0" is kept when that returns null.
                if (UtilString.isNotBlank(info)) {
                    info = info.replaceAll("，", ",");
                    String separator = ",";
                    if (!UtilString.isBlank(separator)) {
                        String[] usageInfo = info.split(separator);
                        if (usageInfo != null && usageInfo.length > 0) {

                            info = usageInfo[0];

                            if (info != null && info.startsWith("每次")) {
                                info = "";
                            }

                            if (usageInfo.length > 1) {
                                String number = UtilString.getNumberFromStr(usageInfo[1]);
                                if (number != null) {
                                    strTake = number;
                                }
                            }

                        }
                    }
                }
                // With no frequency text the placeholder "用药频率" is shown and hasSetUser stays
                // false, which later outlines the frequency box in red when the usage is flagged.
                if (TextUtils.isEmpty(info)) {
                    info = "用药频率";
                } else {
                    hasSetUser = true;
                }
                holder.tvUsageDosage.setText(info);

                //服用数量
                String takeUnit = drug.getTakeUnit();
                takeUnit = takeUnit == null ? "" : takeUnit;
                Double takeTimes;
                boolean hasSetTakeTimes = false;

                // A positive stored per-dose value overrides the number parsed from the usage
                // text. For example, 2.0 is formatted as "2.0" and then trimmed to "2", while 1.5
                // stays "1.5".
                takeTimes = drug.getTakeTimes();
                if (takeTimes != null && takeTimes > 0) {
                    strTake = takeTimes + "";
                    hasSetTakeTimes = true;
                }

                String strTakeTimes = strTake;
                if (strTakeTimes != null) {
                    if (strTakeTimes.endsWith(".0")) {
                        strTakeTimes = strTakeTimes.substring(0, strTakeTimes.indexOf(".0"));
                    }
                }
                if (holder.usageWatcher != null) {
                    holder.etUsage.removeTextChangedListener(holder.usageWatcher);
                }
                // The previous watcher was removed just above, and the new one is only attached
                // after this text is set, so filling the field here never triggers a write-back.
                holder.etUsage.setText(strTakeTimes);
                holder.etUsage.setSelection(strTakeTimes.length());

                // With no unavailable-usage marker, all three boxes get the plain background and
                // any used-days text is shown as the hint. Otherwise each missing piece is
                // outlined in red: a blank take-way, no frequency, or no per-dose value unless the
                // take unit is "适量". The hint then shows the usage error.
                if(drug.getUsageUnAvail() == null){
                    if(UtilString.isNotBlank(drug.getUsedDays())){
                        holder.usageErrorTV.setText(drug.getUsedDays());
                    }else{
                        holder.usageErrorTV.setText("");
                    }
                    holder.rlTakeway.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_with_noborder));
                    holder.rlTakeTimes.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_with_noborder));
                    holder.rlTakeQty.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_with_noborder));
                }else {
                    if (UtilString.isBlank(drug.getTakeway())) {
                        holder.rlTakeway.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_with_red_border));
                    } else {
                        holder.rlTakeway.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_with_noborder));
                    }
                    if (!hasSetUser) {
                        holder.rlTakeTimes.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_with_red_border));
                    } else {
                        holder.rlTakeTimes.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_with_noborder));
                    }

                    if ((!takeUnit.equals("适量")) && !hasSetTakeTimes) {
                        holder.rlTakeQty.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_with_red_border));
                    } else {
                        holder.rlTakeQty.setBackground(context.getResources().getDrawable(R.drawable.bg_gray_with_noborder));
                    }

                    String error = drug.getUsageError();
                    error = error == null ? "" : error;
                    holder.usageErrorTV.setText(error);
                }

                // Checked after the usage branches, so zero stock always wins and replaces the
                // hint with "已售罄".
                if(drug.getStockQty() != null && drug.getStockQty() == 0)
                {
                    holder.usageErrorTV.setText("已售罄");
                }

                if (holder.tvTakeUnit != null) {
                    holder.tvTakeUnit.setText(takeUnit == null ? "片(粒)" : takeUnit);
                }

                // A blank take-way shows the placeholder "用药方式" instead of empty text.
                String takeway = drug.getTakeway();
                if (takeway == null || takeway.trim().equals("")) {
                    takeway = "用药方式";
                }
                holder.tvTakeway.setText(takeway);

                holder.etQty.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EditText editText = (EditText) v;
                        //获得焦点时全选文字
                        editText.setSelectAllOnFocus(true);
                    }
                });
                // A click turns select-all-on-focus back on, so the next focus selects the whole
                // per-dose value.
                holder.etUsage.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EditText editText = (EditText) v;
                        //获得焦点时全选文字
                        editText.setSelectAllOnFocus(true);
                    }
                });
                // Listeners are added on every bind, and the one from the previous bind is removed
                // before the text is set, so a recycled EditText keeps only the current watcher.
                holder.usageWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Blank text is ignored, and text that does not parse as a double is logged
                    // and skipped. Any parsed value is stored. Message 12 is posted only when the
                    // old value was non-null, the new one is positive and they differ. For
                    // example, 1 to 2 posts, typing 0 stores 0 silently, and a first value over
                    // null is stored without a post.
                    @Override
                    public void afterTextChanged(Editable s) {

                        if (!UtilString.isBlank(s.toString())) {
                            try {
                                Double oldTakeTimes = drug.getTakeTimes();
                                Double newTakeTimes = Double.valueOf(s.toString());
                                drug.setTakeTimes(newTakeTimes);

                                if(oldTakeTimes != null && drug.getTakeTimes()>0
                                    && oldTakeTimes.doubleValue() != newTakeTimes.doubleValue()) {
                                    Message msg = handler.obtainMessage(12);
                                    msg.getData().putString("drugId", drug.getDrugId());
                                    handler.sendMessage(msg);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                holder.etUsage.addTextChangedListener(holder.usageWatcher);
                // The step down goes through quarter values: above 1 it subtracts 1 (2.5 becomes
                // 1.5, and 1.5 becomes 0.5), then 1 becomes 0.5, 0.5 becomes 0.25, and 0.25
                // becomes 0. Any other value goes down by 1 and is clamped at 0, so 0.75 becomes
                // 0. Message 12 is posted even when the value stays at 0.
                holder.rlMinus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Double qty = drug.getTakeTimes();
                        if (qty == null) {
                            qty = 0d;
                        }
                        if (qty > 1) {
                            qty = qty - 1;
                        } else if (qty == 1) {
                            qty = 0.5;
                        } else if (qty == 0.5) {
                            qty = 0.25;
                        } else if (qty == 0.25) {
                            qty = 0d;
                        } else {
                            qty = qty - 1;
                        }
                        if (qty < 0) {
                            qty = 0d;
                        }
                        drug.setTakeTimes(qty);
                        Message msg = handler.obtainMessage(12);
                        msg.getData().putString("drugId", drug.getDrugId());
                        handler.sendMessage(msg);
                    }
                });
                // The step up mirrors the step down: 0.25 becomes 0.5, 0.5 becomes 1, and anything
                // else rises by 1. So null or 0 becomes 1 and 0.75 becomes 1.75. Message 12 is
                // always posted after the store.
                holder.rlPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Double qty = drug.getTakeTimes();
                        qty = qty == null ? 0d : qty;
                        if (qty == 0.25) {
                            qty = 0.5;
                        } else if (qty == 0.5) {
                            qty = 1d;
                        } else {
                            qty = (qty + 1);
                        }
                        drug.setTakeTimes(qty);
                        Message msg = handler.obtainMessage(12);
                        msg.getData().putString("drugId", drug.getDrugId());
                        handler.sendMessage(msg);
                    }
                });

                //点击药品、用量信息
                holder.drugInfoRL.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = handler.obtainMessage(25);
                        msg.getData().putString("drugId", drug.getDrugId());
                        handler.sendMessage(msg);
                    }
                });
                holder.rlTakeTimes.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Message msg = handler.obtainMessage(13);
                        msg.getData().putString("drugId", drug.getDrugId());
                        handler.sendMessage(msg);
                    }
                });

                holder.rlTakeway.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Message msg = handler.obtainMessage(23);
                        msg.getData().putString("drugId", drug.getDrugId());
                        handler.sendMessage(msg);
                    }
                });

                holder.tvTakeUnit.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Message msg = handler.obtainMessage(24);
                        msg.getData().putString("drugId", drug.getDrugId());
                        handler.sendMessage(msg);
                    }
                });

                // A click selects all current text, so the next keystroke overwrites the quantity.
                holder.etQty.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        //让文字选中
                        EditText editText = (EditText) v;
                        editText.selectAll();
                    }
                });

                holder.qtyWatcher = new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Only whole numbers are accepted; text such as "1.5" throws
                    // NumberFormatException, which is logged and leaves the quantity unchanged.
                    // When the value differs from the stored one, it is stored and message 22 is
                    // posted. A new value of 0 first posts 220 with the drug's name and id, then
                    // still stores 0 and posts 22.
                    @Override
                    public void afterTextChanged(Editable s) {

                        if (!UtilString.isBlank(s.toString())) {
                            try {
                                int qty = Integer.valueOf(s.toString());
                                if (drug.getQty() != qty) {
                                    if (qty == 0) {
                                        Message msg = handler.obtainMessage(220);
                                        msg.getData().putString("deleteDrugName", drug.getDrugName());
                                        msg.getData().putString("deleteDrugId", drug.getDrugId());
                                        handler.sendMessage(msg);
                                    }
                                    drug.setQty(qty);
                                    Message msg = handler.obtainMessage(22);
                                    msg.getData().putString("drugId", drug.getDrugId());
                                    handler.sendMessage(msg);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                // As with the per-dose field, the watcher is attached only after the programmatic
                // setText above, so rebinding never writes back.
                holder.etQty.addTextChangedListener(holder.qtyWatcher);
                // A decrement that would reach 0 or below does not store anything; it only posts
                // 220 with name and id. For example, 1 leads to 220 and the stored quantity stays
                // 1. Otherwise, 3 becomes 2 and message 22 is posted.
                holder.rlMinus2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer qty = drug.getQty();
                        qty = qty == null ? 0 : qty;
                        qty = qty - 1;
                        if (qty <= 0) {
                            Message msg = handler.obtainMessage(220);
                            msg.getData().putString("deleteDrugName", drug.getDrugName());
                            msg.getData().putString("deleteDrugId", drug.getDrugId());
                            handler.sendMessage(msg);
                        } else {
                            drug.setQty(qty);
                            Message msg = handler.obtainMessage(22);
                            msg.getData().putString("drugId", drug.getDrugId());
                            handler.sendMessage(msg);
                        }
                    }
                });
                // Going past a positive buy limit posts 222 with the limit and leaves the quantity
                // as it is. For example, with a limit of 3, a quantity of 3 stays 3. The negative
                // check only catches int overflow: Integer.MAX_VALUE + 1 wraps negative and is
                // reset to 0.
                holder.rlPlus2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer qty = drug.getQty();
                        qty = qty == null ? 0 : qty;
                        qty = qty + 1;
                        if (qty < 0) {
                            qty = 0;
                        }

                        if(drug.getBuyLimit() != null && drug.getBuyLimit()>0 && qty > drug.getBuyLimit()){
                            Message msg = handler.obtainMessage(222);
                            msg.getData().putInt("buyLimit", drug.getBuyLimit());
                            handler.sendMessage(msg);
                        }else{
                            drug.setQty(qty);
                            Message msg = handler.obtainMessage(22);
                            msg.getData().putString("drugId", drug.getDrugId());
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
        }
        return view;
    }

    /**
     * Only the fields of the layout inflated for this view are filled; the rest stay null. That is
     * why the branches in getView touch only the views their own layout provides.
     */
    static class ViewHolder {
        TextView tvDrugName;//药品名
        TextView tvDrugQty;
        TextView tvDrugOpt;
        TextView tvSpec;//规格
        TextView tvSupplier;//生产企业
        TextView tvDrugUnit;//换算单位，如瓶、盒
        TextView tvUnitPrice;//药品单价
        EditText etUsage;//输入框，每次用量
        EditText etQty;//药品数量
        TextView tvUsageDosage; //用药方式、频率等
        TextView tvTakeUnitLab; //实际用量单位，如片（粒）、支、贴
        TextView tvTakeUnit; //实际用量单位，如片（粒）、支、贴
        TextView tvTakeway;
        TextView oriPriceTV;
        TextView discountTV;
        TextView tvOutOfStock;
        TextView tvTakeTimes;

        RelativeLayout rlTakeway;
        RelativeLayout rlTakeTimes;
        RelativeLayout rlTakeQty;
        RelativeLayout rlPlus;
        RelativeLayout rlMinus;
        RelativeLayout rlMinus2;
        RelativeLayout rlPlus2;

        LinearLayout usageInfoRL;
        LinearLayout drugInfoRL;

        View ivDashLine;

        TextView kljQtyTV;
        RelativeLayout usageRL;
        TextView buyLimitTV;

        TextView drugLevelNameTV;
        TextView usageErrorTV;

        /**
         * Each watcher is kept per view so the next bind can remove exactly the instance it added
         * before it changes the text.
         */
        TextWatcher usageWatcher;
        TextWatcher qtyWatcher;
    }

}
