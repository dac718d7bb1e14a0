/*
 * Binds messages to rows whose layout ids pass straight to the base adapter. Each row shows title,
 * time and the message's background color, and hides the v_go arrow when getJ() is 0.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.view.View;

import com.ixsaza.shike.R;
import com.ixsaza.shike.models.MsgBean;

public class MsgAdapter extends RecyclerAdapter<MsgBean> {

    public MsgAdapter(Context context, int... layoutIds) {
        super(context, layoutIds);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, MsgBean bean) {
        holder.text(R.id.tv_title, bean.getTitle());
        holder.text(R.id.tv_time, bean.getTime());
        holder.get(R.id.v_background).setBackgroundColor(bean.getColor());
        holder.get(R.id.v_go).setVisibility(bean.getJ() == 0 ? View.GONE : View.VISIBLE);
    }
}
