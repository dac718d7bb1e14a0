/*
 * Binds cash records to item_cash_record rows: type with an optional account, amount, status and
 * time. The time header shows only on the first row whose time equals this row's time, so rows
 * sharing a time sit under one header.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.view.View;

import com.ixsaza.shike.R;
import com.ixsaza.shike.models.CashRecordBean;

public class CashRecordAdapter extends RecyclerAdapter<CashRecordBean> {

    public CashRecordAdapter(Context context) {
        super(context, R.layout.item_cash_record);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, CashRecordBean bean) {
        // An empty account leaves the type alone; otherwise type "A" and account "B" give "A(B)".
        if (bean.getAccount().isEmpty()) {
            holder.text(R.id.tv_type, bean.getType());
        } else {
            holder.text(R.id.tv_type, bean.getType() + "(" + bean.getAccount() + ")");
        }
        holder.text(R.id.tv_money, bean.getMoney());
        holder.text(R.id.tv_status, bean.getStatus());
        holder.text(R.id.tv_time, bean.getTime());
        holder.get(R.id.vg_time).setVisibility(getPositionByRecord(bean) == position ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the index of the first item with an equal time string, or -1 if none matches.
     */
    private int getPositionByRecord(CashRecordBean bean) {
        String time = bean.getTime();
        int k = -1;
        for (int i = 0, c = getItemCount(); i < c; i++) {
            if (list.get(i).getTime().equals(time)) {
                k = i;
                break;
            }
        }
        return k;
    }
}
