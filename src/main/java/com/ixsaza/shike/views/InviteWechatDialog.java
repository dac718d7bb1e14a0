/*
 * Full-width dialog offering a WeChat-binding action and, when built with showInvite true, an
 * invite-code section. The constructor sets the invite section's visibility once. The commit
 * control is enabled only while the code field holds text, and every click goes through one
 * onClick keyed on view id.
 */
package com.ixsaza.shike.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.ixsaza.shike.R;
import com.ixsaza.shike.activities.BindWechatActivity;
import com.ixsaza.shike.utils.Tips;

public class InviteWechatDialog extends Dialog implements View.OnClickListener {
    private ViewGroup vg_invite;
    private View v_bind_wechat, v_close;
    private View v_commit;
    private EditText et_code;
    /**
     * Fixed at construction; it decides both whether the invite section shows and whether the
     * dialog stays open when the bind action starts.
     */
    private boolean showInvite;

    public InviteWechatDialog(Context context, boolean showInvite) {
        super(context, R.style.ScaleDialogTheme);
        setContentView(R.layout.dialog_invite_bind_wechat);
        this.showInvite = showInvite;
        findViews();
        init();
        setListeners();
    }

    private void findViews() {
        v_bind_wechat = findViewById(R.id.v_bind_wechat);
        v_close = findViewById(R.id.v_close);
        vg_invite = (ViewGroup) findViewById(R.id.vg_invite);
        v_commit = findViewById(R.id.v_commit);
        et_code = (EditText) findViewById(R.id.et_code);
    }

    private void init() {
        setCanceledOnTouchOutside(true);
        //设置宽度
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        DisplayMetrics d = getContext().getResources().getDisplayMetrics();
        // Width is the screen width in pixels from the display metrics, so the dialog spans the
        // whole screen.
        p.width = d.widthPixels;
        dialogWindow.setAttributes(p);

        vg_invite.setVisibility(showInvite ? View.VISIBLE : View.GONE);
        // Starts disabled because the field starts empty; the watcher below enables it after the
        // first character.
        v_commit.setEnabled(false);
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change, including deleting back to empty, re-evaluates this, so the button
                // is never enabled with an empty field.
                v_commit.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setListeners() {
        v_close.setOnClickListener(this);
        v_bind_wechat.setOnClickListener(this);
        v_commit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_close) {
            dismiss();
        } else if (id == R.id.v_bind_wechat) {
            // With the invite section shown the dialog stays open while the bind activity starts;
            // without it, the dialog closes first.
            if (!showInvite) {
                dismiss();
            }
            getContext().startActivity(new Intent(getContext(), BindWechatActivity.class));
        } else if (id == R.id.v_commit) {
            Tips.with(getContext())
                    .text(et_code.getText())
                    .show();
        }
    }
}
