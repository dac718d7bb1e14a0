package com.ixsaza.shike.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixsaza.shike.utils.Prefs;

/**
 * "Get code" button: start() disables it for 60 seconds, showing the seconds left through the
 * format string, then puts its own text back and enables it. The start time is kept in Prefs
 * under the key given to init(), so a screen opened again while its countdown runs resumes it.
 */
public class CodeButton extends Button {
    private static final long COUNT_DOWN = 60 * 1000;

    private String key;
    private int formatRes;
    private CharSequence text;

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public CodeButton(Context context) {
        super(context);
    }

    public CodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CodeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(String key, int formatRes) {
        this.key = "CodeButton_" + key;
        this.formatRes = formatRes;
        this.text = getText();
        long passed = SystemClock.elapsedRealtime() - Prefs.with(getContext()).getLong(this.key, -COUNT_DOWN);
        if (passed >= 0 && passed < COUNT_DOWN) {
            update();
        }
    }

    public void start() {
        Prefs.with(getContext()).save(key, SystemClock.elapsedRealtime());
        update();
    }

    private void update() {
        removeCallbacks(tick);
        long left = COUNT_DOWN - (SystemClock.elapsedRealtime() - Prefs.with(getContext()).getLong(key, -COUNT_DOWN));
        if (left > 0 && left <= COUNT_DOWN) {
            setEnabled(false);
            setText(getContext().getString(formatRes, (int) ((left + 999) / 1000)));
            postDelayed(tick, (left - 1) % 1000 + 1);
        } else {
            setText(text);
            setEnabled(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
