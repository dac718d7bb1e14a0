/*
 * Drives a horizontal strip of day tabs, each a fixed fifth of the screen width, built from a
 * default date and counts of days before and after it. Tapping a tab other than the selected one
 * moves the highlight and centres the tapped tab. It then calls onEndSelectNav in the WebView's
 * page with that day's yyyyMMdd value. When a scroll settles, the strip snaps to a tab boundary.
 * The selection is kept as a position plus the last highlighted holder, because holders are
 * recycled.
 */
package com.ixsaza.shike.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixsaza.shike.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LotteryTitleAdapter extends RecyclerView.Adapter<LotteryTitleAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Tabs visible at once; COUNT / 2 = 2 is the middle slot used when centring.
     */
    public static final int COUNT = 5;
    private Context ctx;
    private List<LotteryTitle> mTitles;
    private LinearLayoutManager mLayoutManager;
    private WebView wv;
    private RecyclerView rv;
    private int mItemWidth;

    private ViewHolder mLastChooseViewHolder;
    private int mLastChoosePosition;

    public LotteryTitleAdapter(Context context, RecyclerView recyclerView, WebView webView, String defaultDate, int past, int future) {
        this.ctx = context;
        this.rv = recyclerView;
        this.wv = webView;
        mTitles = LotteryTitle.getTitles(defaultDate, past, future);
        // The default date sits at index past in the title list, so it starts selected.
        mLastChoosePosition = past;

        rv.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setLayoutManager(mLayoutManager);
        mItemWidth = context.getResources().getDisplayMetrics().widthPixels / COUNT;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) scrollToFullItem();
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.item_lottery_title, parent, false);
        v.setOnClickListener(this);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LotteryTitle title = mTitles.get(position);
        holder.tvName.setText(title.getName());
        holder.tvDate.setText(title.getDate());

        // Every bind sets or clears the selected state, so a recycled holder never keeps a stale
        // highlight.
        chooseItem(holder, mLastChoosePosition == position);
    }

    /**
     * If no holder is tracked yet, also remembers this one as the highlighted holder.
     */
    private void chooseItem(ViewHolder holder, boolean choose) {
        if (holder != null) {
            holder.itemView.setSelected(choose);
            if (mLastChooseViewHolder == null) mLastChooseViewHolder = holder;
        }
    }

    @Override
    public int getItemCount() {
        return mTitles.size();
    }

    @Override
    public void onClick(View v) {
        int position = rv.getChildAdapterPosition(v);
        if (position != mLastChoosePosition) {
            // The tracked holder may have been recycled to another position. So both it and
            // whichever holder now shows the old position are cleared.
            ViewHolder lastHolder = (ViewHolder) rv.findViewHolderForAdapterPosition(mLastChoosePosition);
            if (mLastChooseViewHolder == null) mLastChooseViewHolder = lastHolder;

            chooseItem(mLastChooseViewHolder, false);
            chooseItem(lastHolder, false);
            ViewHolder holder = (ViewHolder) rv.getChildViewHolder(v);
            chooseItem(holder, true);

            mLastChoosePosition = position;
            mLastChooseViewHolder = holder;

            // Putting position minus 2 first places the tapped tab in the middle of five slots.
            scroll(position - COUNT / 2);
            wv.loadUrl("javascript:onEndSelectNav('" + mTitles.get(position).getValue() + "');");
        }
    }

    public LinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    static class LotteryTitle {
        private String name;
        private String date;
        private String value;

        public String getName() {
            return name;
        }

        public String getDate() {
            return date;
        }

        public String getValue() {
            return value;
        }

        public LotteryTitle(String name, String date, String value) {
            this.name = name;
            this.date = date;
            this.value = value;
        }

        public static List<LotteryTitle> getTitles(String defaultDate, int past, int future) {
            List<LotteryTitle> list = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            try {
                // If parsing fails, the calendar keeps the current time, so tabs centre on now.
                cal.setTime(new SimpleDateFormat("yyyyMMdd").parse(defaultDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            cal.add(Calendar.DAY_OF_MONTH, -past);
            // Each pass emits one tab and advances a day. E.g. past 2, future 3 gives six tabs
            // with the default date at index 2.
            int totalDays = past + future + 1;
            for (int i = 1; i <= totalDays; i++) {
                String day = String.valueOf(cal.get(Calendar.DATE));
                String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
                String year = String.valueOf(cal.get(Calendar.YEAR));
                if (day.length() == 1) day = "0" + day;
                if (month.length() == 1) month = "0" + month;
                String date = month + "-" + day;
                // Since i starts at 1, i == past + 1 is index past, the default date. With past 2
                // that labels indices 1, 2 and 3; other tabs keep MM-dd.
                if (i == past) date = "昨天";
                else if (i == past + 1) date = "今天";
                else if (i == past + 2) date = "明天";
                list.add(new LotteryTitle(getWeekOfDate(cal), date, year + month + day));
                cal.add(Calendar.DATE, 1);
            }
            return list;
        }

        private static final String[] WEEKS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

        private static String getWeekOfDate(Calendar cal) {
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes WEEKS
            // directly.
            int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (w < 0) w = 0;
            return WEEKS[w];
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvDate;

        public ViewHolder(View itemView) {
            super(itemView);
            // Fixed widths keep exactly COUNT tabs across the screen, which the scroll arithmetic
            // relies on.
            itemView.getLayoutParams().width = mItemWidth;
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvDate = (TextView) itemView.findViewById(R.id.tv_date);
        }
    }

    private void scrollToFullItem() {
        if (rv.getChildCount() == 0) return;
        // x is how far the first visible tab hangs off the left edge. With 216-pixel tabs, x of 80
        // scrolls back 80 to show it whole, and x of 150 scrolls forward 66 to the next tab.
        int x = Math.abs(rv.getChildAt(0).getLeft());
        if (x == 0) return;
        int skip;
        if (x < mItemWidth / 2) skip = -x;
        else skip = mItemWidth - x;
        rv.smoothScrollBy(skip, 0);
    }

    public void scroll(int position) {
        // Counts whole tabs from the first visible one. E.g. target 8 with tab 5 first scrolls 3 ×
        // 216 = 648 pixels.
        int old = rv.getChildAdapterPosition(rv.getChildAt(0));
        rv.smoothScrollBy((position - old) * mItemWidth, 0);
    }

}
