/*
 * Floating text banner added straight to the WindowManager as a system alert window at the top of
 * the screen, outside any activity. setText() and show() only post messages. The handler adds the
 * view and updates the text on its own thread, with shown guarding against adding the same view
 * twice. dismiss() runs directly, drops queued messages and removes the view if it was added.
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixsaza.shike.R;

public class TaskToast {
    public static final int MSG_SET_TEXT = 0;
    public static final int MSG_SHOW = 1;
    /**
     * Set and cleared by the handler and by dismiss(); true only after addView succeeds.
     */
    private boolean shown = false;

    private Context context;
    private TextView textView;
    private WindowManager wm;
    private WindowManager.LayoutParams params;
    private View view;
    /**
     * Created without an explicit Looper, so it binds to the looper of the thread that constructs
     * the TaskToast, and that thread must have one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_TEXT:
                    // show() queues MSG_SHOW, whose handling adds the window. The text is set
                    // at once and is visible once the add runs.
                    show();
                    textView.setText(msg.obj.toString());
                    break;
                case MSG_SHOW:
                    // Repeated show() calls do no harm: once the view is added, later MSG_SHOW
                    // messages do nothing.
                    if (!shown) {
                        try {
                            wm.addView(view, params);
                            shown = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    public TaskToast(Context context, View view) {
        this.context = context;
        this.view = view;
        textView = (TextView) view.findViewById(R.id.text);

        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // The system alert type lets the banner appear over other apps; adding such a window needs
        // the overlay permission.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input keeps going to the window underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= params.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.x = 0;
        params.y = 0;
        // A fixed 100 px height that overrides the WRAP_CONTENT given above.
        params.height = 100;
    }

    public void setText(String text) {
        Message msg = new Message();
        // The text travels in msg.obj and is applied on the handler's thread, so setText may be
        // called from any thread.
        msg.obj = text;
        msg.what = MSG_SET_TEXT;
        handler.sendMessage(msg);
    }

    public void show() {
        handler.sendEmptyMessage(MSG_SHOW);
    }

    /**
     * Runs immediately on the calling thread, not through the handler. A text or add still queued
     * by setText() or show() is dropped, so it can't bring the window back.
     */
    public void dismiss() {
        handler.removeCallbacksAndMessages(null);
        if (shown) {
            try {
                wm.removeView(view);
                shown = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isShown() {
        return shown;
    }
}
