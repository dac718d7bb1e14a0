/*
 * Bottom-anchored share dialog: a GridView filled by ShareAdapter, whose item clicks go straight
 * to the listener passed to the constructor, which decides what each position does. Touching
 * outside cancels it.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixsaza.shike.R;

public class ShareDialog extends Dialog {
    public static final int POSITION_QQ = 0;
    public static final int POSITION_QZONE = 1;
    public static final int POSITION_WECHAT = 2;
    public static final int POSITION_WECHAT_MOMENT = 3;
    /**
     * Caller's handler; the dialog adds no click handling of its own and does not dismiss itself
     * when an item is picked.
     */
    private AdapterView.OnItemClickListener l;
    private GridView mGv;

    public ShareDialog(Context context, AdapterView.OnItemClickListener l) {
        super(context, R.style.BottomToTopDialogTheme);
        this.l = l;
        setContentView(R.layout.dialog_share);
        findViews();
        init();
        setListeners();
    }

    private void findViews() {
        mGv = (GridView) findViewById(R.id.gv);
    }

    private void init() {
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        mGv.setAdapter(new ShareAdapter());
    }

    private void setListeners() {
        mGv.setOnItemClickListener(l);
    }
}
