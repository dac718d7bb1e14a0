/*
 * RecyclerView adapter that turns a list of strings into fixed-height, centered, single-line text
 * rows for a picker. All rows share the one click listener given to the constructor. Each row's
 * tag holds its adapter position, so that listener can tell which item was clicked.
 */
package com.ixsaza.shike.views;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsaza.shike.R;

import java.util.List;

public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.ViewHolder> {
    /**
     * Read on every bind and count; the adapter keeps the caller's list itself, so changes to it
     * need a RecyclerView notify call.
     */
    private List<String> pickers;
    private View.OnClickListener l;

    public PickerAdapter(List<String> pickers, View.OnClickListener l) {
        this.pickers = pickers;
        this.l = l;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView root = new TextView(parent.getContext());
        // Listener attached once per created view; rows are recycled, so the tag set in
        // onBindViewHolder, not the view, identifies the item.
        root.setOnClickListener(l);
        return new ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String picker = pickers.get(position);
        // A null entry shows as blank text.
        holder.tvPicker.setText(picker == null ? "" : picker);
        holder.tvPicker.setTag(position);
    }

    @Override
    public int getItemCount() {
        return pickers.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPicker;

        public ViewHolder(View itemView) {
            super(itemView);
            tvPicker = (TextView) itemView;
            Resources res = tvPicker.getResources();
            // Same dimension PickerView uses as its row height, which its snapping and scroll(int)
            // arithmetic depend on.
            int height = res.getDimensionPixelOffset(R.dimen.address_dialog_item_height);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, height);
            tvPicker.setLayoutParams(lp);

            int size = res.getDimensionPixelOffset(R.dimen.abc_text_size_subhead_material);
            tvPicker.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            // A state list rather than one color, so the text color can follow view state such as
            // the selected flag PickerView sets.
            ColorStateList color = res.getColorStateList(R.color.text_gray_2_black);
            tvPicker.setTextColor(color);
            tvPicker.setEllipsize(TextUtils.TruncateAt.END);
            tvPicker.setGravity(Gravity.CENTER);
            tvPicker.setSingleLine(true);
        }
    }
}
