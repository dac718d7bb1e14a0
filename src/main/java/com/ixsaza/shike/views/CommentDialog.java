/*
 * Bottom-anchored comment box for a WebView page. show(String) loads a JSON request template, and
 * the publish button posts the trimmed text along with it. The outcome goes back to the page
 * through its onEndSendComment JavaScript function. The constructor inflates and wires the views,
 * onCreate stretches the window to the display width, and AnimDialog's hooks get a 100 ms slide up
 * from below and back down. The json template is shared state: it must be set by show(String)
 * before publish is clicked, and each show replaces it and drops any old "con".
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Tips;

public class CommentDialog extends AnimDialog implements View.OnClickListener {
    private EditText et_comment;
    private View v_publish;
    /**
     * Request template parsed in show(String); its "url", "c" and "a" entries pick the endpoint,
     * and the whole object, with "con" added, is the request body.
     */
    private JsonObject json;
    /**
     * Page that receives the onEndSendComment result; the dialog only calls into it.
     */
    private WebView webView;


    public CommentDialog(Context context, WebView webView) {
        super(context, R.style.NoDimDialogTheme);
        this.webView = webView;
        setContentView(R.layout.dialog_comment);
        findViews();
        init();
        setListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window win = getWindow();
        WindowManager wManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wManager.getDefaultDisplay();
        WindowManager.LayoutParams params = win.getAttributes();
        // Uses the full display width so the bottom sheet spans the screen whatever the theme's
        // default dialog width is.
        params.width = d.getWidth();
        win.setAttributes(params);
    }

    @Override
    public View getAnimView() {
        return findViewById(R.id.anim_layout);
    }

    @Override
    public Animation getAnimIn() {
        // Y goes from 1.0 to 0.0 of the panel's own height, so it rises from one height below its
        // resting place; X stays fixed.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(100);
        return animation;
    }

    @Override
    public Animation getAnimOut() {
        // Mirror of the entry slide: Y goes from 0.0 to 1.0 of its height, moving the panel down
        // out of view.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(100);
        return animation;
    }

    private void findViews() {
        et_comment = (EditText) findViewById(R.id.et_comment);
        v_publish = findViewById(R.id.v_publish);
    }

    private void init() {
        getWindow().setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
    }


    private void setListeners() {
        v_publish.setOnClickListener(this);
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.v_publish) {
            // Trimmed so that text made only of spaces counts as empty and shows the comment_empty
            // tip instead of being sent.
            final String comment = et_comment.getText().toString().trim();
            if (TextUtils.isEmpty(comment)) {
                Tips.with(getContext())
                        .text(R.string.comment_empty)
                        .show();
            } else {
                // Written into the shared template; Gson replaces an existing "con", so a retry
                // after a failure does not add a second entry.
                json.addProperty("con", comment);
                // Endpoint parts come from the template, and the template itself, now including
                // "con", is sent as the body string.
                Oola.with(getContext())
                        .post(json.get("url").getAsString(),
                                json.get("c").getAsString(),
                                json.get("a").getAsString(),
                                json.toString(),
                                new OolaResultListner() {
                                    @Override
                                    public void onCompleted(JsonObject result, int ret) {
                                        int status = 0;
                                        String msg;
                                        // ret == 1 counts as success: the page gets status 1 and
                                        // the comment itself, the keyboard is hidden and the
                                        // dialog closes. Any other ret leaves the dialog open,
                                        // shows the server's "msg" and passes it to the page with
                                        // status 0.
                                        if (ret == 1) {
                                            status = 1;
                                            msg = comment;

                                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            // Uses the edit field's window token, which is still
                                            // valid here because dismiss() runs after.
                                            imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
                                            dismiss();
                                        } else {
                                            msg = result.get("msg").getAsString();
                                            Tips.with(getContext()).text(msg).show();
                                        }
                                        // Both branches end here; escapeJs keeps a quote or
                                        // backslash in msg from ending the single-quoted argument
                                        // early, e.g. it's becomes it\'s.
                                        webView.loadUrl("javascript:onEndSendComment('" + status + "','" + escapeJs(msg) + "');");
                                    }

                                    @Override
                                    public void onError(@Nullable Exception e) {
                                        // A transport failure always reports status 0 with the
                                        // localized comment_error text, and the dialog stays open.
                                        String msg = getContext().getString(R.string.comment_error);
                                        webView.loadUrl("javascript:onEndSendComment('" + 0 + "','" + msg + "');");
                                    }
                                });
            }

        }
    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String s) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again: a\'b becomes a\\\'b.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void show(String json) {
        // The window is shown first, then the template is replaced and "con" removed so an old
        // comment is never sent, and the field is cleared for a new entry.
        super.show();
        this.json = JsonStr.from(json);
        this.json.remove("con");
        et_comment.setText("");
    }
}
