/*
 * Lets the user set a withdrawal password. The password is typed twice, checked locally, then
 * posted to the server under M.wdPwdAdd. On an OK code it posts a sticky AddCashPwdEvent and shows
 * a confirmation dialog that closes the screen when dismissed. A rejected result shows the
 * server's msg text, and a network failure shows a fixed message.
 */
package com.ixsaza.shike.activities;

import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.AddCashPwdEvent;
import com.ixsaza.shike.utils.Tips;

import de.greenrobot.event.EventBus;

public class AddCashPwdActivity extends BaseActivity {

    Button button;
    EditText pwd1;
    EditText pwd2;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_cash_pwd;
    }

    @Override
    protected void findViews() {
        pwd1 = (EditText) findViewById(R.id.pwd1);
        pwd2 = (EditText) findViewById(R.id.pwd2);
        button = (Button) findViewById(R.id.button);
    }

    @Override
    protected void init() {

        setTitle(R.string.add_cash_pwd_title);
    }

    @Override
    protected void setListeners() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order: first field empty, second field empty,
                // mismatch, then length. Only the first failure is shown. For example, "12345" in
                // both fields passes the first three checks and stops at the length check.
                if (TextUtils.isEmpty(pwd1.getText())) {
                    Tips.with(context).text("请输入密码").show();
                } else if (TextUtils.isEmpty(pwd2.getText())) {
                    Tips.with(context).text("请确认密码").show();
                } else if (!pwd1.getText().toString().equals(pwd2.getText().toString())) {
                    Tips.with(context).text("两次密码输入不一样").show();
                } else if (pwd1.getText().length() != 6) {
                    Tips.with(context).text("请输入6位数的数字密码").show();
                } else {

                    // Only pwd1 is sent; pwd2 is used just for the matching check above.
                    Oola.with(context).post(M.wdPwdAdd, JsonStr.on()
                            .add("pwd", pwd1.getText())
                            .str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            if (code == OolaCode.OK) {

                                // Sticky event carrying the new password text. ApplyCashActivity
                                // receives it when it registers and shows its password row, as
                                // this text is not empty.
                                EventBus.getDefault().postSticky(new AddCashPwdEvent(pwd1.getText().toString()));

                                new MaterialDialog.Builder(context)
                                        .title("提示")
                                        .theme(Theme.LIGHT)
                                        .positiveText("确定")
                                        .content("添加提现密码成功")
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            // Finishing on dismiss means the screen closes however
                                            // the dialog is closed.
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        }).show();
                            } else {
                                // Any code other than OK is shown to the user as the server's msg
                                // text, and the inputs stay for a retry.
                                Tips.with(context).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            // The exception, which may be null, is ignored in favour of a fixed
                            // network message.
                            Tips.with(context).text("网络错误请重试!").show();
                        }
                    });

                }
            }
        });
    }
}
