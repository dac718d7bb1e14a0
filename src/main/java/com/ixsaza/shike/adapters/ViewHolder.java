/*
 * Caches a row's child views by id in a SparseArray, so each findViewById runs once per holder,
 * not on every bind; text and image cast the cached view.
 */
package com.ixsaza.shike.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Row views of RecyclerAdapter and BeanAdapter, looked up by id once and kept.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public View get(int id) {
        View view = views.get(id);
        // An id missing from the row returns null and stores null, so that lookup repeats on every
        // call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public TextView text(int id) {
        return (TextView) get(id);
    }

    public TextView text(int id, CharSequence text) {
        TextView textView = text(id);
        textView.setText(text);
        return textView;
    }

    public ImageView image(int id) {
        return (ImageView) get(id);
    }
}
