/*
 * Full-width dialog for entering free text, which is handed to the WebView page through its
 * onEndSendFreeTask JavaScript function. Submitting is disabled until at least five characters are
 * typed. Submitting sends the escaped text, clears focus and closes the dialog; the close control
 * closes it without sending.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixsaza.shike.R;
import com.ixsaza.shike.utils.Tips;

public class TextDialog extends Dialog implements View.OnClickListener {
    private EditText et_text;
    private View v_commit, v_close;
    /**
     * Page that receives the submitted text; the dialog only calls into it.
     */
    private WebView webView;

    public TextDialog(Context context, WebView webView) {
        super(context, R.style.ScaleDialogTheme);
        this.webView = webView;
        setContentView(R.layout.dialog_text);
        findViews();
        init();
        setListeners();
    }

    private void findViews() {
        et_text = (EditText) findViewById(R.id.et_text);
        v_commit = findViewById(R.id.v_commit);
        v_close = findViewById(R.id.v_close);
    }

    private void init() {
        setCanceledOnTouchOutside(true);
        //设置宽度
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        DisplayMetrics d = getContext().getResources().getDisplayMetrics();
        // Full screen width in pixels from the display metrics.
        p.width = d.widthPixels;
        dialogWindow.setAttributes(p);

        // Starts disabled because the field starts empty; the watcher enables it at five
        // characters.
        v_commit.setEnabled(false);
    }

    private void setListeners() {
        v_close.setOnClickListener(this);
        v_commit.setOnClickListener(this);
        et_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The five-character minimum counts raw characters, spaces included, so "ab cd"
                // enables the button.
                v_commit.setEnabled(s.length() >= 5);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_close) {
            dismiss();
        } else if (id == R.id.v_commit) {
            // Not trimmed, so leading and trailing spaces reach the page unchanged.
            String commit = et_text.getText().toString();
            if (TextUtils.isEmpty(commit)) {
                Tips.with(getContext()).text(R.string.dialog_text_title).show();
            } else {
                // Escaped so that a quote or line break in the text cannot end the single-quoted
                // JavaScript argument early.
                webView.loadUrl("javascript:onEndSendFreeTask('" + escapeJs(commit) + "');");
                et_text.clearFocus();//清除焦点
                dismiss();
            }
        }
    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String s) {
        // Backslashes are doubled before the other replacements so that the backslashes those add
        // are not doubled again.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
