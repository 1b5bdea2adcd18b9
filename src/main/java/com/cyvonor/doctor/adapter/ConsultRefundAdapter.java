/*
 * Shows a list of Order entries as selectable rows, each reading the order date and consultation
 * fee, with a check icon when the order's avail value is 1 and an empty circle otherwise. getView
 * reuses rows through a ConsultHolder kept in each row's tag. getList and setList expose the
 * backing list; setList only swaps the reference.
 */
package com.cyvonor.doctor.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonor.doctor.activity.R;
import com.cyvonor.model.Order;

import java.util.List;

public class ConsultRefundAdapter extends BaseAdapter {

    protected List<Order> list;
    private Context context;
    private LayoutInflater inflater;
    private Handler handler;
    /**
     * Holds the holder of the row bound most recently, reassigned on every getView call.
     */
    private ConsultHolder viewHolder;

    public ConsultRefundAdapter(Context context, List<Order> list) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        if (list != null) {
            return list.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this reads the list directly, so it needs a non-null list and a valid
        // position.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row index.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // All rows share one layout, so a single view type is reported.
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adaptor_consult_refund, null);
        }
        viewHolder = (ConsultHolder) convertView
                .getTag();
        // A freshly inflated row has no tag, which triggers the one-time view lookups.
        if (viewHolder == null) {
            viewHolder = new ConsultHolder();
            viewHolder.priceTV = (TextView) convertView
                    .findViewById(R.id.tv_price);
            viewHolder.checkedIv = convertView.findViewById(R.id.check_icon_iv);
            viewHolder.divider = convertView.findViewById(R.id.divider_iv);
            convertView.setTag(viewHolder);
        }
        try {
            Order record = list.get(position);
            // For a price of 30 the text ends in "咨询费30元", after the order date.
            viewHolder.priceTV.setText(record.getOrderDate() + " 咨询费" + record.getPrice() + "元");

            // A null avail counts as unchecked.
            if (record.getAvail()!= null && record.getAvail() == 1) {
                viewHolder.checkedIv.setImageResource(R.drawable.icon_gou3x);
            } else {
                viewHolder.checkedIv.setImageResource(R.drawable.icon_cycle_white);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    public List<Order> getList() {
        return list;
    }

    public void setList(List<Order> list) {
        this.list = list;
    }

    class ConsultHolder {
        ImageView divider = null;
        TextView dateTV = null;
        TextView refundTV = null;
        TextView priceTV = null;
        ImageView checkedIv = null;
    }

}
