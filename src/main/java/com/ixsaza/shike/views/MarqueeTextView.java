/*
 * TextView that draws its own text scrolling right to left in an endless loop, in place of the
 * normal text drawing. Each onDraw paints the text at an x offset, advances that offset by mSpeed
 * pixels and requests the next frame, so it redraws continuously while shown. Paint, text and
 * sizes are captured once, on the first draw. The scroll offset survives state save and restore
 * through SavedState.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class MarqueeTextView extends TextView {
    //移动距离
    private float mMovedWidth;
    private Paint mPaint;
    /**
     * Pixels the text moves on each frame drawn.
     */
    private double mSpeed = 3;
    //文字基线的纵坐标
    private float mY;
    /**
     * Starting x of the text: the view's width, so the text begins just past the right edge.
     */
    private float mWidth;
    //移动的总距离
    private float mMoveOverWidth;
    private String mText;

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        if (mPaint == null) {
            // Done lazily because getWidth() is 0 until layout has run; see the fallback in
            // init().
            init();
        }

        if (mText != null) {
            // x = mWidth - mMovedWidth: at offset 0 the text starts at the right edge, and once
            // the offset exceeds the width plus the text width it has fully left the left edge.
            canvas.drawText(mText, mWidth - mMovedWidth, mY, mPaint);
        }

        mMovedWidth += mSpeed;
        // Example: width 1080 and text 300 px wide give 1380; at speed 3 the offset resets after
        // about 460 frames and the text re-enters from the right.
        if (mMovedWidth > mMoveOverWidth) {
            //回到初始位置
            mMovedWidth = 0;
        }

        // Schedules the next draw, which keeps the animation running.
        invalidate();
    }

    private void init() {
        mPaint = getPaint();
        mPaint.setColor(getCurrentTextColor());
        mPaint.setTextSize(getTextSize());
        mText = getText().toString();
        // If the laid-out width is not known yet, the display width is used instead.
        mWidth = getWidth() == 0 ? getResources().getDisplayMetrics().widthPixels : getWidth();

        //移动的总距离
        mMoveOverWidth = mWidth + mPaint.measureText(mText);
        // Baseline placed one text size below the top padding, an approximation of where the first
        // line's baseline would be.
        mY = getTextSize() + getPaddingTop();
    }

    /**
     * 保存和恢复滚动位置，使状态恢复后（如横竖屏切换）从原来的位置继续滚动
     */

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        // Only the offset is saved; paint and sizes are rebuilt by init() on the first draw after
        // recreation.
        ss.moveWidth = mMovedWidth;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State not written by this class goes to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mMovedWidth = ss.moveWidth;
    }

    static class SavedState extends View.BaseSavedState {
        public float moveWidth;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Must read in the order writeToParcel writes: superclass state first, then the float.
            moveWidth = in.readFloat();
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(@NonNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(moveWidth);
        }

    }
}
