/*
 * Fixed adapter for the share grid. ICONS and LABELS are parallel, so index i pairs an icon with
 * its label, and i is the position the grid reports. Both arrays must keep the same length,
 * because getCount uses ICONS alone.
 */
package com.ixsaza.shike.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsaza.shike.R;

/**
 * The share targets of ShareDialog's grid, in its POSITION_* order: QQ, Qzone, WeChat, Moments.
 */
public class ShareAdapter extends BaseAdapter {
    private static final int[] ICONS = {R.drawable.ic_share_qq, R.drawable.ic_share_qzone,
            R.drawable.ic_share_wechat, R.drawable.ic_share_wechat_moments};
    private static final int[] LABELS = {R.string.share_qq, R.string.share_qzone,
            R.string.share_wechat, R.string.share_wechat_moments};

    @Override
    public int getCount() {
        return ICONS.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the string resource id, not the label text.
        return LABELS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only the row itself is recycled; its two children are looked up again on each bind,
            // without a holder.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.iv_share_icon)).setImageResource(ICONS[position]);
        ((TextView) convertView.findViewById(R.id.tv_share_label)).setText(LABELS[position]);
        return convertView;
    }
}
