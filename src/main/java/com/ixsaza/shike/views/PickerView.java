/*
 * Vertical RecyclerView that works as a scroll wheel. When scrolling stops, it snaps a row to the
 * top edge, then takes the child at index mItemOffset among the visible children as the selection,
 * enlarges its text and reports it to the listener. A drag or fling first clears the old selection
 * and reports an empty string. setParams must be called after the adapter has data: it positions
 * the list and retries the first selection until a child exists.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ixsaza.shike.R;

public class PickerView extends RecyclerView {
    private int mTextSizeSelect;
    private int mTextSizeNormal;
    private int mItemHeight;
    /**
     * Set when a drag starts, so the idle handler knows a snap correction may be needed; a
     * programmatic smooth scroll leaves it false.
     */
    private boolean mTouchScroll = false;
    /**
     * Index, among the visible children, of the selected row, i.e. how many rows sit above it.
     */
    private int mItemOffset;
    private OnSelectedListener mSelectedListener;
    private TextView mTvSelect;

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(getContext()));
        Resources res = getResources();
        mItemHeight = res.getDimensionPixelOffset(R.dimen.address_dialog_item_height);
        mTextSizeSelect = res.getDimensionPixelOffset(R.dimen.abc_text_size_medium_material);
        mTextSizeNormal = res.getDimensionPixelOffset(R.dimen.abc_text_size_subhead_material);
    }

    @Override
    public void onScrollStateChanged(int state) {
        switch (state) {
            case SCROLL_STATE_IDLE:
                if (mTouchScroll) {
                    mTouchScroll = false;
                    // The snap is itself a smooth scroll that ends in another idle state; with
                    // mTouchScroll now false, that pass selects the row. If no snap was needed,
                    // the row is selected now.
                    if (!scrollToFullRow()) {
                        selectView();
                    }
                } else {
                    selectView();
                }
                break;
            case SCROLL_STATE_DRAGGING:
                // No break: dragging also runs the settling branch below, clearing the current
                // selection.
                mTouchScroll = true;
            case SCROLL_STATE_SETTLING:
                if (mTvSelect != null) {
                    mTvSelect.setSelected(false);
                    mTvSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeNormal);
                }
                clearChildData();
                break;
            default:
                break;
        }
        super.onScrollStateChanged(state);
    }

    /**
     * 校正item显示的位置
     *
     * @return 是否发生了滚动
     */
    private boolean scrollToFullRow() {
        boolean scrolled = false;
        if (getChildCount() != 0) {
            View child = getChildAt(0);
            // abs because the first child's top is zero or negative once it is partly scrolled
            // off.
            int top = Math.abs(child.getTop());
            if (top != 0) {
                // Rounds to the nearest row. Example: with item height 100, top 30 scrolls back 30
                // to the row's start, and top 70 scrolls forward 30 so the next row aligns.
                smoothScrollBy(0, top < mItemHeight / 2 ? -top : mItemHeight - top);
                scrolled = true;
            }
        }
        return scrolled;
    }

    public void scroll(int position) {
        View child = getChildAt(0);
        int from = getChildLayoutPosition(child);
        // Distance is counted from the first visible row's adapter position, taking every row as
        // mItemHeight tall.
        smoothScrollBy(0, (position - from) * mItemHeight);
    }

    private boolean selectView() {
        // Chosen by child index, not adapter position, so it relies on the list being aligned to
        // full rows at this moment.
        mTvSelect = (TextView) getChildAt(mItemOffset);
        boolean selected;
        if (mTvSelect != null) {
            mTvSelect.setSelected(true);
            mTvSelect.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizeSelect);
            if (mSelectedListener != null) {
                mSelectedListener.onSelected(mTvSelect.getText().toString());
            }
            selected = true;
        } else {
            selected = false;
        }
        return selected;
    }

    private void clearChildData() {
        if (mSelectedListener != null) {
            // An empty string tells the listener that nothing is selected while the list moves.
            mSelectedListener.onSelected("");
        }
    }

    /**
     * 设置数据之后调用
     *
     * @param position 默认选中的索引
     * @param offset   偏移 （页面滑动选择的偏移量）
     */
    public void setParams(int position, int offset, OnSelectedListener l) {
        // Item position - offset is put at the top so the item at position lands at child index
        // offset, the row selectView() reads. Example: position 5 and offset 2 put item 3 on top.
        mItemOffset = offset;
        mSelectedListener = l;
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position - offset, 0);
        // Posted so the selection runs after the layout pass that creates the children.
        post(mFirstSelectCallback);
    }

    private Runnable mFirstSelectCallback = new Runnable() {
        @Override
        public void run() {
            if (!selectView()) {
                // Children may not exist yet; retries every 300 ms until one is found, with no
                // limit.
                postDelayed(mFirstSelectCallback, 300);
            }
        }
    };

    public interface OnSelectedListener {
        public void onSelected(String text);
    }
}
