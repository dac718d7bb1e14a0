/*
 * Generic ListView adapter. Subclasses fill list and implement the three-argument getView, which
 * receives the row's holder and its item. The base getView inflates a row only when it is given no
 * convertView. It stores the new holder in the row's tag, so a recycled row keeps its cached child
 * views.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseAdapter over list; rows are layoutIds[getItemViewType(position)], bound through a ViewHolder.
 */
public abstract class BeanAdapter<T> extends BaseAdapter {
    public List<T> list = new ArrayList<>();
    protected Context context;
    private int[] layoutIds;

    public BeanAdapter(Context context, int[] layoutIds) {
        this.context = context;
        this.layoutIds = layoutIds;
    }

    public abstract void getView(int position, ViewHolder holder, T bean);

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One layout per view type. The default getItemViewType returns 0, and an override must
        // stay within 0..layoutIds.length-1.
        return layoutIds.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutIds[getItemViewType(position)], parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Rebinding happens on every call, new or recycled, so the subclass must set every view it
        // uses.
        getView(position, holder, list.get(position));
        return convertView;
    }
}
