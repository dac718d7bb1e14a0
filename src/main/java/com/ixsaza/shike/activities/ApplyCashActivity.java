/*
 * Builds a withdrawal request from a JSON string passed in the starting Intent under this class's
 * name. The JSON holds the payout accounts, the amount and whether a withdrawal password is
 * needed. init parses it, turns each account into a label, preselects the first account and shows
 * or hides the password row. The account drop-down lets the user switch the selected account type.
 * Submitting posts the amount, type and password to M.wdSubmit; on success this screen is replaced
 * by CashRecordActivity. While started, it listens for the sticky AddCashPwdEvent, so a password
 * created on another screen updates the password row.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.AddCashPwdEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.ButtonListDialog;

import de.greenrobot.event.EventBus;

public class ApplyCashActivity extends BaseActivity implements View.OnClickListener {

    private View mVCommit;
    private View mVFindPwd;
    private View pwd_layout;
    private TextView alipay;
    private TextView max;
    private TextView cash;
    private TextView date;
    /**
     * Display labels, one per entry of list at the same index; a drop-down position indexes both
     * arrays.
     */
    String[] items;
    JsonArray list;
    JsonObject body;
    private EditText apply_cash_pwd;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_apply_cash;
    }

    @Override
    protected void findViews() {
        mVCommit = findViewById(R.id.v_commit);
        mVFindPwd = findViewById(R.id.v_find_pwd);
        pwd_layout = findViewById(R.id.pwd_layout);
        alipay = (TextView) findViewById(R.id.alipay);
        max = (TextView) findViewById(R.id.max);
        cash = (TextView) findViewById(R.id.cash);
        date = (TextView) findViewById(R.id.date);
        apply_cash_pwd = (EditText) findViewById(R.id.apply_cash_pwd);
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers the last AddCashPwdEvent posted before this call, so the
        // row updates when the user returns from the password screen.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregisters in onStop to pair with the registration in onStart, so events are handled
        // only while the screen is started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(AddCashPwdEvent event) {
        // An empty message (password deleted) hides the password row; a non-empty one shows it.
        pwd_layout.setVisibility(TextUtils.isEmpty(event.message) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void init() {
        setTitle(R.string.apply_cash_title);

        JsonParser p = new JsonParser();
        // init relies on this extra being a JSON object that contains list, pwd and pt_m.
        body = p.parse(getIntent().getStringExtra(ApplyCashActivity.class.getName())).getAsJsonObject();

        list = body.get("list").getAsJsonArray();

        items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            String ai;
            // A tp of 1 marks an alipay account formatted by formatAlipay; any other tp value is
            // formatted as weixin.
            if (item.get("tp").getAsInt() == 1) {
                ai = Utils.formatAlipay(item.get("ai").getAsString());
            } else {
                ai = Utils.formatWeixin(item.get("ai").getAsString());
            }
            // Each label is the type's string resource, a space, then the formatted account. For
            // tp 1, that is the alipay string followed by the formatAlipay output.
            items[i] = (item.get("tp").getAsInt() == 1 ? getString(R.string.alipay) : getString(R.string.weixin_red)) + " " + ai;


            // The first entry is the default selection, so type and the tip text start from it.
            if (i == 0) {
                alipay.setText(items[i]);
                // type is declared further down, but its initializer runs at construction, before
                // onCreate calls init, so this value is kept.
                type = item.get("tp").getAsInt();
                date.setText(item.get("tip").getAsString());
            }
        }

        // A pwd value of 1 shows the password row; onEvent can change this later.
        pwd_layout.setVisibility(body.get("pwd").getAsInt() == 1 ? View.VISIBLE : View.GONE);

        JsonObject alipayItem = body.get("list").getAsJsonArray().get(0).getAsJsonObject();

        // The displayed maximum and the amount both start at pt_m. Submission reads the amount
        // from cash.
        max.setText(body.get("pt_m").getAsString());
        cash.setText(body.get("pt_m").getAsString());
    }

    @Override
    protected void setListeners() {
        mVCommit.setOnClickListener(this);
        mVFindPwd.setOnClickListener(this);
        findViewById(R.id.account_drop).setOnClickListener(this);
    }

    int type = 0;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.v_commit) {
            // isShown is true only when the row and all its ancestors are visible, so a hidden row
            // skips the password check.
            if (pwd_layout.isShown() && TextUtils.isEmpty(apply_cash_pwd.getText())) {
                Tips.with(context).text("请输入提现密码").show();
            } else {
                JsonObject data = new JsonObject();
                // The amount text is parsed as a float; text that is not a number throws
                // NumberFormatException here.
                data.addProperty("m", Float.parseFloat(cash.getText().toString()));
                data.addProperty("tp", type);
                // The field's content is sent whether or not the password row is visible.
                data.addProperty("p", apply_cash_pwd.getText().toString());

                Oola.with(context).post(M.wdSubmit, data.toString(), new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        if (code == OolaCode.OK) {
                            Tips.with(context).text("提交成功!").show();
                            // Finishing before starting the next screen keeps this one off the
                            // back stack. The record screen still gets this screen's title as its
                            // back text.
                            finish();
                            startActivity(new Intent(context, CashRecordActivity.class));
                        } else {
                            Tips.with(context).text(result.get("msg").getAsString()).show();
                        }
                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        Tips.with(context).text(R.string.net_error).show();
                    }
                });
            }
        } else if (id == R.id.v_find_pwd) {
            startActivity(new Intent(this, FindPwdActivity.class));
        } else if (id == R.id.account_drop) {
            new ButtonListDialog(context)
                    .items(items)
                    .itemsCallback(new ButtonListDialog.ListCallback() {
                        @Override
                        public void onSelection(ButtonListDialog dialog, View view, int position, CharSequence name) {
                            // position indexes list and items alike, since items was filled in
                            // list order.
                            JsonObject item = list.get(position).getAsJsonObject();
                            type = item.get("tp").getAsInt();
                            date.setText(item.get("tip").getAsString());
                            alipay.setText(items[position]);
                        }
                    })
                    .show();
        }
    }
}
