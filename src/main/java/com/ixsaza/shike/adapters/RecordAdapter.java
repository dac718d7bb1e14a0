/*
 * Binds JSON objects with date, txt and n fields to rows, with the date shown as MM/dd HH:mm.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ixsaza.shike.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordAdapter extends RecyclerAdapter<JsonObject> {

    SimpleDateFormat sdf;

    public RecordAdapter(Context context, int... layoutIds) {
        super(context, layoutIds);
        sdf = new SimpleDateFormat("MM/dd HH:mm");
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, JsonObject json) {
        // date holds seconds, so it is multiplied by 1000 for Date's milliseconds.
        String date = sdf.format(new Date(json.get("date").getAsLong() * 1000));
        holder.text(R.id.title, json.get("txt").getAsString());
        holder.text(R.id.date, date);
        int n = json.get("n").getAsInt();
        // Positive counts get a plus, e.g. 5 shows "+5". Negatives keep their minus, and 0 shows
        // "0".
        holder.text(R.id.count, (n > 0 ? "+" : "") + n);
    }
}
