/*
 * Lets the user replace the withdrawal account number and payee name. init reads the JSON that
 * Prefs holds under CashInfoActivity's class name and shows the current values as hints. The
 * button handler checks that both fields are filled, then posts them to M.wdZfb. On success it
 * posts a sticky AddAlipayEvent carrying the new account and closes the screen once the
 * confirmation dialog goes away. init and setListeners use the views, so they rely on findViews
 * having filled the fields first.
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
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.Tips;

import de.greenrobot.event.EventBus;

/**
 * 修改支付宝
 */
public class ChangeAlipayActivity extends BaseActivity {

    EditText alipayAccount;
    EditText alipayName;
    Button add;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_alipay;
    }

    @Override
    protected void findViews() {
        alipayAccount = (EditText) findViewById(R.id.alipay_account);
        alipayName = (EditText) findViewById(R.id.alipay_name);
        add = (Button) findViewById(R.id.button_add);
    }

    @Override
    protected void init() {
        setTitle(R.string.change_alipay_title);
        // The key is another screen's class name, so this reads whatever JSON that screen cached;
        // if body is null or lacks either key, the exception is caught and the hints keep their
        // layout values.
        JsonObject body = Prefs.with(this).getJson(CashInfoActivity.class.getName());
        try {
            String zfbac = body.get("zfbac").getAsString();
            String zfbpn = body.get("zfbpn").getAsString();
            // Current values go in as hints, not text, so both fields start empty and the user
            // must type both again to pass the empty checks below.
            alipayAccount.setHint(zfbac);
            alipayName.setHint(zfbpn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setListeners() {
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty catches only null or zero length; input of just spaces passes.
                if (TextUtils.isEmpty(alipayAccount.getText())) {
                    Tips.with(context).text("请输入支付宝账号").show();
                } else if (TextUtils.isEmpty(alipayName.getText())) {
                    Tips.with(context).text("请输入收款人姓名").show();
                } else {
                    // The body carries the two field texts under the keys "ac" and "pn".
                    Oola.with(context).post(M.wdZfb,
                            JsonStr.on()
                                    .add("ac", alipayAccount.getText())
                                    .add("pn", alipayName.getText())
                                    .str(), new OolaResultListner() {
                        @Override
                        public void onCompleted(JsonObject result, int code) {
                            if (code == OolaCode.OK) {
                                // A sticky post keeps the event for subscribers that register
                                // later; the account is read from the field again when the
                                // response arrives.
                                EventBus.getDefault().postSticky(new AddAlipayEvent(alipayAccount.getText().toString()));
                                new MaterialDialog.Builder(context)
                                        .title("提示").positiveText("确定").theme(Theme.LIGHT).content("修改支付宝成功")
                                        .dismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // The dismiss listener fires on any dismissal,
                                                // including a back press, so the screen closes
                                                // whichever way the dialog goes.
                                                finish();
                                            }
                                        })
                                        .show();
                            } else {
                                // When the code is not OK, the server's own "msg" text is shown
                                // and the form is left as it was for another try.
                                Tips.with(context).text(result.get("msg").getAsString()).show();
                            }
                        }

                        @Override
                        public void onError(@Nullable Exception e) {
                            Tips.with(context).text("网络错误请重试!").show();
                        }
                    });
                }
            }
        });
    }
}
