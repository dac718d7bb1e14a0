/*
 * Builds a bottom list of buttons, holding each item's text and a red-or-white flag as a pair in a
 * BeanAdapter. Items are added through chained calls before showing, and onCreate inflates one
 * button per stored pair into the animated layout, so items added after the first show are not
 * drawn. Tapping a button reports its index and text to the callback, then dismisses through the
 * animated path. The backdrop and back key dismiss only when the dialog is cancelable and a
 * callback is set.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixsaza.shike.R;
import com.ixsaza.shike.adapters.BeanAdapter;
import com.ixsaza.shike.adapters.ViewHolder;

public class ButtonListDialog extends AnimDialog {

    public interface ListCallback {
        void onSelection(ButtonListDialog dialog, View itemView, int which, CharSequence text);
    }

    private BeanAdapter<Pair<String, Boolean>> adapter;
    private LinearLayout layout;
    private ListCallback callback;
    private Context context;

    /**
     * Mirrors setCancelable so the backdrop click and back key can check it; it defaults to true.
     */
    boolean cancelable = true;
    public ButtonListDialog(Context context) {
        super(context, R.style.mydialog);
        this.context = context;
        this.adapter = new BeanAdapter<Pair<String, Boolean>>(context, new int[]{R.layout.list_item_button}) {

            @Override
            public void getView(final int position, ViewHolder holder, final Pair<String, Boolean> bean) {
                Button txt = (Button) holder.get(R.id.button);
                txt.setText(bean.first);
                // A true flag gives a red background with white-to-red text; false gives the
                // reverse.
                txt.setBackgroundResource(bean.second ? R.drawable.bg_circle_btn_red_2_white : R.drawable.bg_circle_btn_white_2_red);
                txt.setTextColor(context.getResources().getColorStateList(bean.second ? R.color.text_white_2_red : R.color.text_red_2_white));

                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no callback a tap does nothing, not even dismiss.
                        if (callback != null) {
                            callback.onSelection(ButtonListDialog.this, v, position, bean.first);
                            ButtonListDialog.this.dismiss();
                        }
                    }
                });
            }
        };
    }

    @Override
    public View getAnimView() {
        return findViewById(R.id.anim_layout);
    }

    @Override
    public Animation getAnimIn() {
        return AnimationUtils.loadAnimation(getContext(), R.anim.popup_in);
    }

    @Override
    public Animation getAnimOut() {
        return AnimationUtils.loadAnimation(getContext(), R.anim.popup_out);
    }

    public ButtonListDialog addItem(String items) {
        return addItem(items, false);
    }

    public ButtonListDialog addItem(String items, boolean isRed) {
        // Items are stored in the order added, which becomes the button order and the which index
        // passed to the callback.
        adapter.list.add(new Pair<String, Boolean>(items, isRed));
        return this;
    }

    public ButtonListDialog items(String[] items) {
        return items(items, false);
    }

    public ButtonListDialog items(String[] items, boolean isRed) {
        for (String item : items) {
            adapter.list.add(new Pair<String, Boolean>(item, isRed));
        }
        return this;
    }

    public ButtonListDialog itemsCallback(ListCallback l) {
        this.callback = l;
        return this;
    }

    public ButtonListDialog cancelable(boolean cancel) {
        // Sets both the Dialog's own flag and the field read by the backdrop and back key
        // handlers.
        setCancelable(cancel);
        cancelable = cancel;
        return this;
    }

    public ButtonListDialog dismissCallBack(DialogInterface.OnDismissListener onDismissListener) {
        setOnDismissListener(onDismissListener);
        return this;
    }

    public BeanAdapter<Pair<String, Boolean>> getAdapter() {
        return adapter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_button_list);
        Window dialogWindow = getWindow();
        WindowManager m = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // Stretches the window to the full display width.
        params.width = d.getWidth();
        dialogWindow.setAttributes(params);
        findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the backdrop dismiss only when the dialog is cancelable and a callback
                // is set.
                if (cancelable && callback != null) {
                    dismiss();
                }
            }
        });
        layout = (LinearLayout) findViewById(R.id.anim_layout);
        // Each stored pair becomes a view in list order and is appended, so the adapter list must
        // be complete before the first show.
        for (int i = 0; i < adapter.list.size(); ++i) {
            layout.addView(adapter.getView(i, null, layout));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when the dialog may close this way; otherwise the default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && cancelable && callback != null) {
            dismiss();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
