/*
 * Base dialog that plays an entrance animation on show and an exit animation before really
 * closing. show and dismiss only post messages; the handler then calls the real show and starts
 * the in-animation, or starts the out-animation, whose end listener calls the real dismiss.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;

public abstract class AnimDialog extends Dialog {

    public static final int MSG_SHOW = 0;
    public static final int MSG_DISMISS = 1;


    /**
     * When the out-animation ends, this closes the dialog for real.
     */
    private Animation.AnimationListener listener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            AnimDialog.super.dismiss();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    /**
     * These initializers run inside AnimDialog's constructor before any subclass field is set, so
     * overrides of getAnimOut and getAnimIn may use only Dialog state such as getContext().
     */
    private Animation outAnim = getAnimOut();
    private Animation inAnim = getAnimIn();

    /**
     * Created on the constructing thread, so show and dismiss are carried out there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW:
                    // The real show runs first because it creates the content, so getAnimView can
                    // find its view.
                    AnimDialog.super.show();
                    getAnimView().startAnimation(inAnim);
                    break;
                case MSG_DISMISS:
                    // A dismiss is dropped while the in-animation runs or an exit is under way, so
                    // repeated calls start at most one exit.
                    if(inAnim.hasEnded() && (!outAnim.hasStarted( ) || outAnim.hasEnded())){
                        outAnim.setAnimationListener(listener);
                        getAnimView().startAnimation(outAnim);
                    }
                    break;
            }
        }
    };

    public AnimDialog(Context context, int theme) {
        super(context, theme);
    }

    public AnimDialog(Context context) {
        super(context);
    }

    public AnimDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public abstract View getAnimView();

    public abstract Animation getAnimIn();

    public abstract Animation getAnimOut();

    @Override
    public void show() {
        handler.sendEmptyMessage(MSG_SHOW);
    }

    @Override
    public void dismiss() {
        handler.sendEmptyMessage(MSG_DISMISS);
    }

    /**
     * Closes at once, skipping the out-animation.
     */
    public void forceDismiss(){
        super.dismiss();
    }
}
