/*
 * Turns Order records into list rows showing the day part of the order date, the price after a
 * yuan sign, a name and type line, a status text coloured by status code, and an optional
 * selection box. Tapping the box sends message 31 with the row position to the supplied Handler.
 * The tick icon follows the order's "Y" selected flag, so the owner changes that flag and
 * refreshes the list. Text grows when the "data" preferences hold 1 under show_big_font_ plus the
 * stored login name.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Order;

import java.util.List;

public class OrderAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Order> balanceList;
    private Context context;
    private boolean showChecked = false;
    private Handler handler;
    private SharedPreferences sharedata;

    public OrderAdapter(Context context, List<Order> balanceList, Handler handler, boolean showChecked) {
        this.inflater = LayoutInflater.from(context);
        this.balanceList = balanceList;
        this.context = context;
        this.showChecked = showChecked;
        this.handler = handler;

        // The preferences are opened once here but read on every getView, so a new font setting
        // takes effect the next time a row is bound.
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    @Override
    public int getCount() {
        if (this.balanceList != null) {
            return this.balanceList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // getItem always returns null, so callers must read orders from their own list by
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;
        if (convertView == null) {
            view = inflater.inflate(R.layout.adapter_order_list, null);
            holder = new ViewHolder();
            holder.date = (TextView) view.findViewById(R.id.date_tv);
            holder.fullName = view.findViewById(R.id.result_tv);
            holder.type = view.findViewById(R.id.type_tv);
            holder.amount = view.findViewById(R.id.amount_tv);
            holder.result = view.findViewById(R.id.diagious_tv);
            holder.orderStatusTV = view.findViewById(R.id.order_status_tv);
            holder.orderStatusTV = view.findViewById(R.id.order_status_tv);

            holder.orderCheckedRL = view.findViewById(R.id.rl_checked_order);
            holder.orderCheckedIV = view.findViewById(R.id.check_icon_iv2);

            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // A null entry skips all binding, so a recycled row keeps the text it showed last.
        final Order order = balanceList.get(position);
        if (order != null) {
            String orderDate = order.getOrderDate();
            String date = "";
            // Only the part before the first space is kept, so "yyyy-MM-dd HH:mm" becomes
            // "yyyy-MM-dd". A value with no space is shown whole. orderDate must not be null.
            if (orderDate.contains(" ")) {
                date = orderDate.substring(0, orderDate.indexOf(" "));
            } else {
                date = orderDate;
            }

            holder.date.setText(date);
            // The price is appended as it stands, with no rounding or formatting.
            holder.amount.setText("¥" + order.getPrice());
            holder.fullName.getPaint().setFakeBoldText(true);

            // "activity" orders show the order name, and their type is the first order item's
            // name. All other orders show the patient name and the order type name.
            if (order.getOrderType() != null && order.getOrderType().equals("activity")) {
                holder.fullName.setText(order.getName());

                // The result text is cleared in both branches, so a recycled row never shows text
                // left over from another order.
                holder.result.setText("");

                String orderType = "";
                // With no items, or a first item with a null name, the type line ends up empty.
                if (order.getOrderItems() != null && order.getOrderItems().size() > 0) {
                    orderType = order.getOrderItems().get(0).getName();
                } else {
                    orderType = "";
                }

                if (orderType == null) {
                    orderType = "";
                }

                holder.type.setText(orderType);
            } else {
                holder.fullName.setText(order.getPatientName());

                holder.result.setText("");

                holder.type.setText(order.getOrderTypeName());
            }

            // A null status is treated as empty and takes the default black colour. Only "paid"
            // and "consume" get their own colours.
            String orderStatus = order.getStatus() == null ? "" : order.getStatus();
            if (orderStatus.equals("paid")) {
                holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.news_lucky_red));
            } else if (orderStatus.equals("consume")) {
                holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.green_default));
            } else {
                holder.orderStatusTV.setTextColor(context.getResources().getColor(R.color.menu_black));
            }
            holder.orderStatusTV.setText(order.getStatusName() != null ? order.getStatusName() : "");

            // The click listener is set again on every bind. The final position it captures makes
            // the message name the row currently shown.
            if (showChecked) {
                holder.orderCheckedRL.setVisibility(View.VISIBLE);

                holder.orderCheckedRL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Message 31 carries the row index under the key "position".
                        Message message = handler.obtainMessage(31);
                        message.getData().putInt("position", position);
                        handler.sendMessage(message);
                    }
                });
            } else {
                holder.orderCheckedRL.setVisibility(View.GONE);
            }

            // Only the exact string "Y" shows the tick. Null or any other value shows the empty
            // circle.
            if (order.getSelected() != null && order.getSelected().equals("Y")) {
                holder.orderCheckedIV.setImageResource(R.drawable.icon_gou3x);
            } else {
                holder.orderCheckedIV.setImageResource(R.drawable.icon_cycle_white);
            }

            String loginName = sharedata.getString("loginname", "");
            int bigFontCode = sharedata.getInt("show_big_font_" + loginName, 0);
            // Sizes are in points: 18 for the name and 16 for the other texts. Only code 1 changes
            // them.
            if (bigFontCode == 1) {
                holder.fullName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 18);
                holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.orderStatusTV.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.amount.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
                holder.result.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);

                holder.type.setTextSize(TypedValue.COMPLEX_UNIT_PT, 16);
            }
        }

        return view;
    }

    static class ViewHolder {
        TextView date;
        TextView fullName;
        TextView result;
        TextView type;
        TextView amount;
        TextView orderStatusTV;

        RelativeLayout orderCheckedRL;
        ImageView orderCheckedIV;
    }
}
