/*
 * Collects a payout account and a payee name, checks that both are filled in, and posts them to
 * the server under M.wdZfb. On an OK code it posts a sticky AddAlipayEvent with the account text
 * and shows a dialog; dismissing the dialog closes the screen. Any other code shows the server's
 * msg text, and a network error shows a fixed message.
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
import com.ixsaza.shike.event.AddAlipayEvent;
import com.ixsaza.shike.utils.Tips;

import de.greenrobot.event.EventBus;

public class AddAlipayActivity extends BaseActivity {

    Button add;
    EditText alipayAccount;
    EditText alipayName;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_alipay;
    }

    @Override
    protected void findViews() {
        alipayAccount = (EditText) findViewById(R.id.alipay_account);
        alipayName = (EditText) findViewById(R.id.alipay_name);

        add = (Button) findViewById(R.id.button_add);
    }

    @Override
    protected void init() {

        setTitle(R.string.add_alipay_title);
    }

    @Override
    protected void setListeners() {
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, so only the first empty field is reported. No trimming
                // or format check is done here.
                if (TextUtils.isEmpty(alipayAccount.getText())) {
                    Tips.with(context).text("请输入支付宝账号").show();
                } else if (TextUtils.isEmpty(alipayName.getText())) {
                    Tips.with(context).text("请输入收款人姓名").show();
                } else {

                    Oola.with(context).post(M.wdZfb, JsonStr.on()
                            .add("ac", alipayAccount.getText())
                            .add("pn", alipayName.getText())
                            .str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            if (code == OolaCode.OK) {

                                // The event is sticky, so a subscriber that registers later still
                                // gets the account. The text is read when the response arrives,
                                // not when the button was clicked.
                                EventBus.getDefault().postSticky(new AddAlipayEvent(alipayAccount.getText().toString()));

                                new MaterialDialog.Builder(context)
                                        .title("提示")
                                        .theme(Theme.LIGHT)
                                        .positiveText("确定")
                                        .content("添加支付宝成功")
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        }).show();
                            } else {
                                // Any code other than OolaCode.OK counts as a rejection. The
                                // fields keep their input, so the user can correct them and retry.
                                Tips.with(context).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            // The exception, which may be null, is not used; only a generic retry
                            // message is shown.
                            Tips.with(context).text("网络错误请重试!").show();
                        }
                    });

                }
            }
        });
    }
}
