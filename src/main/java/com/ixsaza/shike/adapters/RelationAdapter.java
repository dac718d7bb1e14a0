/*
 * Binds relation entries to item_relation rows with name, ID, a rounded avatar and a follow button
 * styled by follow state. One caller-supplied click listener serves every button. Each button
 * carries its row's bean as a tag so the listener can tell which entry was tapped.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.ixsaza.shike.R;
import com.ixsaza.shike.models.RelationBean;
import com.ixsaza.shike.utils.FadeInOnce;

public class RelationAdapter extends RecyclerAdapter<RelationBean> {

    View.OnClickListener click;

    public RelationAdapter(Context context, View.OnClickListener click) {
        super(context, R.layout.item_relation);
        // Shows the default avatar while loading, for an empty URL and on failure. Images are
        // cached in memory and on disk and rounded with a dp32 radius.
        mAvatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_default)
                .showImageForEmptyUri(R.drawable.ic_avatar_default)
                .showImageOnFail(R.drawable.ic_avatar_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.dp32)))
                .build();
        this.click = click;
    }

    private DisplayImageOptions mAvatarOptions;

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, RelationBean bean) {
        holder.text(R.id.tv_name, bean.getName());
        holder.text(R.id.tv_id, "试客ID:" + bean.getMid());
        holder.image(R.id.icon);
        holder.get(R.id.v_line);
        ImageLoader.getInstance().displayImage(bean.getImgUrl(), holder.image(R.id.icon), mAvatarOptions, FadeInOnce.getInstance());
        TextView tvAction = holder.text(R.id.tv_action);
        // Both branches set background, text color and label, so a recycled row never keeps the
        // other state's look.
        if (bean.isFollow()) {
            tvAction.setBackgroundResource(R.drawable.bg_circle_btn_white_2_red);
            tvAction.setTextColor(context.getResources().getColorStateList(R.color.text_red_2_white));
            tvAction.setText(R.string.relation_already);
        } else {
            tvAction.setBackgroundResource(R.drawable.bg_circle_btn_red_2_white);
            tvAction.setTextColor(context.getResources().getColorStateList(R.color.text_white_2_red));
            tvAction.setText(R.string.relation_attention);
        }
        tvAction.setOnClickListener(click);
        // The bean tag is how the shared listener identifies the tapped row.
        tvAction.setTag(bean);
        // The divider line shows only on the last row.
        holder.get(R.id.v_line).setVisibility(getItemCount() - 1 == position ? View.VISIBLE : View.GONE);
    }
}
