/*
 * Placeholder panel that shows one of three states over a content area: a loading indicator, a
 * failure block with a reload control, or an empty message. progress() is applied on construction.
 * fail() and empty() also make the panel itself visible, while success() hides the whole panel and
 * leaves the inner state as it was.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsaza.shike.R;

public class ContentStatusView extends LinearLayout {

    private View v_loading, v_loading_fail, v_reload;
    private TextView tv_empty;

    public ContentStatusView(Context context) {
        super(context);
        init();
    }

    public ContentStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContentStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflated with attachToRoot false and then added explicitly, so the layout's root becomes
        // the single child of this LinearLayout.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.view_content_status, this, false));
        v_loading = findViewById(R.id.v_loading);
        v_loading_fail = findViewById(R.id.v_loading_fail);
        v_reload = findViewById(R.id.v_reload);
        tv_empty = (TextView) findViewById(R.id.v_empty);
        progress();
    }

    /**
     * Unlike fail() and empty(), this does not make the panel visible, so after success() a call
     * here alone leaves it hidden.
     */
    public void progress() {
        v_loading.setVisibility(VISIBLE);
        v_loading_fail.setVisibility(GONE);
        tv_empty.setVisibility(GONE);

    }

    public void fail() {
        setVisibility(VISIBLE);
        v_loading.setVisibility(GONE);
        v_loading_fail.setVisibility(VISIBLE);
        tv_empty.setVisibility(GONE);
    }

    /**
     * Resolves a string resource id and passes the text to empty(String).
     */
    public void empty(int text) {
        empty(getResources().getString(text));
    }

    public void empty(String text) {
        setVisibility(VISIBLE);
        v_loading.setVisibility(GONE);
        v_loading_fail.setVisibility(GONE);
        tv_empty.setVisibility(VISIBLE);
        tv_empty.setText(text);
    }

    /**
     * Hides this view itself; fail() and empty() show it again.
     */
    public void success() {
        setVisibility(GONE);
    }

    /**
     * Checks only the inner failure block, so it stays true after success() hides the panel, until
     * progress() or empty() is called.
     */
    public boolean isFailShow() {
        return v_loading_fail.getVisibility() == VISIBLE;
    }

    public void setOnFailClickListener(OnClickListener l) {
        v_reload.setOnClickListener(l);
    }
}
