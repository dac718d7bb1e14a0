/*
 * Modal progress dialog with an optional message, built through the nested Builder. The layout is
 * set only in onCreate, which the platform runs during the first show(). contents() therefore must
 * run after show(), and Builder.show() keeps that order.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.ixsaza.shike.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.mydialog);
    }

    private void contents(String message) {
        TextView textView = (TextView) findViewById(R.id.text);
        textView.setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
    }

    public static class Builder {

        /**
         * Held until show(), because the text view does not exist before the layout is set.
         */
        private String message;
        private LoadingDialog dialog;

        public Builder(Context context) {
            dialog = new LoadingDialog(context);
        }


        public Builder cancelable(boolean able) {
            dialog.setCancelable(able);
            return this;
        }

        public LoadingDialog show() {
            dialog.show();
            // A null message leaves the layout's own default text in place.
            if (message != null) {
                dialog.contents(message);
            }
            return dialog;
        }

        public Builder content(String text) {
            message = text;
            return this;
        }
    }
}
