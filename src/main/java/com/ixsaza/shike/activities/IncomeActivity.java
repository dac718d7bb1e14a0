/*
 * Shows the user's income summary and routes to the withdrawal and per-category detail screens.
 * init first fills the text fields from a JSON snapshot cached in Prefs under this class's name.
 * It then requests M.mAll and, on success, refills the fields and overwrites that snapshot, so the
 * cached figures show until the reply arrives. A tap on apply-cash requests M.wdShow and checks,
 * in order, for a bound phone, at least one withdrawal account and a balance of at least 5. Only
 * then does it open ApplyCashActivity. The other rows open the task web page, IncomeDetailActivity
 * with a type, or InviteIncomeActivity.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.event.DoTaskEvent;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.Tips;

import de.greenrobot.event.EventBus;

public class IncomeActivity extends BaseActivity implements View.OnClickListener {

    private View mVApplyCash;
    private View mVRaffleIncome;
    private View mVOtherIncome;
    private View mVTaskIncome;
    private View mVInvite;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_income;
    }

    @Override
    protected void findViews() {
        mVApplyCash = findViewById(R.id.v_apply_cash);
        mVRaffleIncome = findViewById(R.id.v_raffle_income);
        mVOtherIncome = findViewById(R.id.v_other_income);
        mVTaskIncome = findViewById(R.id.v_task_income);

        // The invite row and its divider both follow the "inv" flag in Prefs. They stay hidden
        // when the flag is unset.
        findViewById(R.id.v_invite).setVisibility(Prefs.with(context).getFFKey("inv", false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.invite_line).setVisibility(Prefs.with(context).getFFKey("inv", false) ? View.VISIBLE : View.GONE);
        mVInvite = findViewById(R.id.v_invite);
    }

    /**
     * Copies result[key] into the TextView with the given id. Any failure, such as a missing key,
     * a JSON null or a view that is not a TextView, is caught and leaves the view's current text
     * as it was.
     */
    private void fillText(JsonObject result, int id, String key) {
        try {
            TextView text = (TextView) findViewById(id);
            String value = result.get(key).getAsString();
            // Only the four category totals are wrapped in formatter_money; the balance fields are
            // shown as received. For example, "task": "12.50" becomes the formatter_money string
            // with 12.50 put in.
            if (id == R.id.task || id == R.id.invite || id == R.id.lot || id == R.id.other) {
                value = getString(R.string.formatter_money, value);
            }
            text.setText(value);
        } catch (Exception ignored) {

        }
    }

    private void fillData(JsonObject body) {

        fillText(body, R.id.last, "last");
        fillText(body, R.id.pt_m, "pt_m");
        fillText(body, R.id.pt_m_con, "pt_m_con");
        fillText(body, R.id.pt_m_all, "pt_m_all");
        fillText(body, R.id.task, "task");
        fillText(body, R.id.invite, "invite");
        fillText(body, R.id.lot, "lot");
        fillText(body, R.id.other, "other");

    }

    @Override
    protected void init() {
        setTitle(R.string.me_money_detail);
        // Fills the fields from the last saved reply at once, before the network request below is
        // sent.
        fillData(Prefs.with(context).getJson(IncomeActivity.class.getName()));
        Oola.with(this).post(M.mAll, new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {
                if (code == OolaCode.OK) {
                    JsonObject body = result.get("body").getAsJsonObject();
                    fillData(body);
                    // The cache is written only on an OK reply, so a failed request leaves the
                    // previous snapshot in place.
                    Prefs.with(context).save(IncomeActivity.class.getName(), body);
                }
            }

            @Override
            public void onError(@Nullable Exception e) {

            }
        });
    }

    @Override
    protected void setListeners() {
        mVApplyCash.setOnClickListener(this);
        mVRaffleIncome.setOnClickListener(this);
        mVOtherIncome.setOnClickListener(this);
        mVTaskIncome.setOnClickListener(this);
        mVInvite.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_apply_cash:
                // The progress dialog is dismissed in both callbacks, so every outcome of the
                // request clears it.
                showProgress();
                Oola.with(this).post(M.wdShow, new OolaResultListner() {
                    @Override
                    public void onCompleted(JsonObject result, int code) {
                        dismissProgress();
                        if (code == OolaCode.OK) {
                            JsonObject body = result.get("body").getAsJsonObject();
                            // An empty "p" means no phone number is bound. The dialog's positive
                            // button opens BindPhoneActivity, and nothing else happens.
                            if (TextUtils.isEmpty(body.get("p").getAsString())) {
                                new MaterialDialog.Builder(context).title("提示").theme(Theme.LIGHT).content("绑定手机号才可以进行提现").negativeText("取消").positiveText("确定").callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        startActivity(new Intent(context, BindPhoneActivity.class));
                                    }
                                }).show();
                            } else {
                                JsonArray list = body.get("list").getAsJsonArray();
                                // An empty "list" means no withdrawal account is set up. The
                                // positive button opens CashInfoActivity to add one.
                                if (list.size() == 0) {
                                    new MaterialDialog.Builder(context).title("提示").theme(Theme.LIGHT).content("至少绑定一个提现帐号才能提现").negativeText("取消").positiveText("确定").callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            startActivity(new Intent(context, CashInfoActivity.class));

                                        }
                                    }).show();
                                } else {


                                    try {
                                        TextView pt_m = (TextView) findViewById(R.id.pt_m);
                                        // The balance comes from the pt_m TextView's text, not
                                        // from this reply, with "元" stripped first. For example,
                                        // "3.20元" gives 3.20, which is below 5, so the dialog
                                        // shows and the method returns. If parsing throws, the
                                        // exception is caught and the flow goes on to
                                        // ApplyCashActivity.
                                        float balance = Float.parseFloat(pt_m.getText().toString().replace("元", ""));
                                        if (balance < 5) {
                                            new MaterialDialog.Builder(context).theme(Theme.LIGHT).title("提示").content(R.string.less_5).positiveText("确定").negativeText("取消").callback(new DoTaskCallback()).show();

                                            return;
                                        }

                                    } catch (Exception e) {

                                    }


                                    // The whole wdShow body is passed on as a JSON string, keyed
                                    // by ApplyCashActivity's class name.
                                    startActivity(new Intent(context, ApplyCashActivity.class).putExtra(ApplyCashActivity.class.getName(), body.toString()));
                                }
                            }
                        } else {
                            // A non-OK reply shows the server's "msg" text as a tip.
                            Tips.with(context).text(result.get("msg").getAsString()).show();
                        }
                    }

                    @Override
                    public void onError(@Nullable Exception e) {
                        Tips.with(context).text("网络异常,请重试").show();
                        dismissProgress();
                    }
                });
                break;
            case R.id.v_task_income:
                // Opens the task-income page in WebViewActivity. The URL comes from genUrl for
                // M.htMTask, and the JSON string also carries a title and a back flag.
                WebViewActivity.open(context, JsonStr.on().add("url", Oola.with(context).genUrl(M.htMTask)).add("title", getString(R.string.income_task)).add("back", true).str());
                break;
            case R.id.v_raffle_income:
                // The two detail rows share one screen and differ only in the EXTRA_TYPE they
                // pass.
                startActivity(new Intent(this, IncomeDetailActivity.class).putExtra(IncomeDetailActivity.EXTRA_TYPE, IncomeDetailActivity.TYPE_LOT));
                break;
            case R.id.v_other_income:
                startActivity(new Intent(this, IncomeDetailActivity.class).putExtra(IncomeDetailActivity.EXTRA_TYPE, IncomeDetailActivity.TYPE_OTHER));
                break;
            case R.id.v_invite:
                startActivity(new Intent(this, InviteIncomeActivity.class));
                break;
        }
    }


    /**
     * Handles the positive button of the low-balance dialog. It posts a sticky DoTaskEvent, which
     * EventBus keeps so a subscriber registered later still receives it, then closes this screen.
     */
    private class DoTaskCallback extends MaterialDialog.ButtonCallback {
        @Override
        public void onPositive(MaterialDialog dialog) {
            EventBus.getDefault().postSticky(new DoTaskEvent());
            finish();
        }
    }
}
