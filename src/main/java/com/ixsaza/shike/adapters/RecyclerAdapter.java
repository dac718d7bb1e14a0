/*
 * Generic RecyclerView adapter. Subclasses fill list and implement the three-argument
 * onBindViewHolder. The framework's two-argument bind forwards to it with list's item at that
 * position. Each created row gets one click listener. That listener reads the holder's current
 * adapter position when the row is tapped, so a row that has moved or been rebound still reports
 * its present index.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over list. The row layout is layoutIds[getItemViewType(position)] (0 unless
 * a subclass says otherwise); a tapped row is reported with its position.
 */
public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    public List<T> list = new ArrayList<>();
    protected Context context;
    private int[] layoutIds;
    private AdapterView.OnItemClickListener onItemClickListener;

    public RecyclerAdapter(Context context, int layoutId) {
        this(context, new int[]{layoutId});
    }

    public RecyclerAdapter(Context context, int[] layoutIds) {
        this.context = context;
        this.layoutIds = layoutIds;
    }

    public abstract void onBindViewHolder(ViewHolder holder, int position, T bean);

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        this.onItemClickListener = l;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType indexes layoutIds, so a subclass overriding getItemViewType must return
        // 0..layoutIds.length-1.
        View view = LayoutInflater.from(context).inflate(layoutIds[viewType], parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at creation. It is NO_POSITION
                // while the row is being removed or laid out again, and then the tap is dropped.
                // The AdapterView argument is always null, so listeners must rely only on position
                // and id.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(null, v, position, getItemId(position));
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        onBindViewHolder(holder, position, list.get(position));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
