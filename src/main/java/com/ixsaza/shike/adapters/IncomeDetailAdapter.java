/*
 * Binds income entries to item_income_detail rows. As in the cash-record list, a row shows its
 * time header only when it is the first row with that time. The forward arrow depends on the entry
 * id and on the list type given at construction.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.ixsaza.shike.R;
import com.ixsaza.shike.activities.IncomeDetailActivity;
import com.ixsaza.shike.models.IncomeBean;

public class IncomeDetailAdapter extends RecyclerAdapter<IncomeBean> {
    int type;

    public IncomeDetailAdapter(Context context, int type) {
        super(context, R.layout.item_income_detail);
        this.type = type;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, IncomeBean bean) {
        holder.text(R.id.tv_time, bean.getTime());
        holder.text(R.id.tv_name, bean.getName());
        holder.text(R.id.tv_money, bean.getMoney());
        // INVISIBLE rather than GONE keeps the arrow's space. The arrow hides when the id is empty
        // or the list is TYPE_LOT.
        holder.get(R.id.ic_go).setVisibility(TextUtils.isEmpty(bean.getId()) || type==IncomeDetailActivity.TYPE_LOT ?View.INVISIBLE:View.VISIBLE);
        holder.get(R.id.vg_time).setVisibility(getPositionByIncome(bean) == position ? View.VISIBLE : View.GONE);
    }

    private int getPositionByIncome(IncomeBean bean) {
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
