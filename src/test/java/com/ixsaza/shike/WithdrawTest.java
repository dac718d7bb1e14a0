/*
 * Tests the cash withdrawal flow against the loopback API server that TestApp starts. Each test
 * edits the logged-in account's record in the server's Store directly, then drives the Me tab, the
 * Income screen and ApplyCashActivity, and checks dialogs, started activities, toasts and stored
 * cash records. meWith must run first: it launches MainActivity, finds the account by the mid
 * preference, sets the phone, payout accounts and balance, and waits until the Me tab shows that
 * balance. acc is the server's live record, so later edits to it are seen by the app's next
 * request without relaunching.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.ixsaza.shike.activities.AddCashPwdActivity;
import com.ixsaza.shike.activities.ApplyCashActivity;
import com.ixsaza.shike.activities.BindPhoneActivity;
import com.ixsaza.shike.activities.CashInfoActivity;
import com.ixsaza.shike.activities.CashRecordActivity;
import com.ixsaza.shike.activities.IncomeActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.server.Store;
import com.ixsaza.shike.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Withdraw entry (Me and Income) and apply for cash. */
@RunWith(RobolectricTestRunner.class)
public class WithdrawTest {

    private MainActivity main;

    /**
     * The server-side record of the logged-in account, looked up by meWith; the tests edit it and
     * read it back.
     */
    private Store.Account acc;

    /** Launches the app, sets the account up on the server and shows the Me tab with that balance. */
    private void meWith(String phone, String alipay, int wx, long balance) {
        main = Driver.launch(MainActivity.class);
        // mid holds the account id as a decimal string; if it is unset, parseInt throws, so the
        // app must have logged in by the time launch returns.
        acc = TestApp.server.store().account(Integer.parseInt(Prefs.with(main).getString("mid", "")));
        acc.phone = phone;
        acc.alipay = alipay;
        acc.wx = wx;
        // wxnick is set only when a WeChat account is bound; the masked WeChat label and the cash
        // record's ai come from it.
        acc.wxnick = wx != 0 ? "wxuser_lee" : null;
        acc.balance = balance;
        // Store.money formats cents as yuan with two decimals, so 1234 becomes "12.34元" and 500
        // becomes "5.00元".
        final String shown = Store.money(balance) + "元";
        ((RadioButton) main.findViewById(R.id.rb_me)).performClick();
        // The balance comes from the server, so the test waits for the text to change instead of
        // checking it once.
        Driver.waitFor(() -> shown.equals(text(main, R.id.pt_m)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Intent next() {
        final Intent[] found = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started activities in order; polling covers starts that happen later.
        Driver.waitFor(() -> (found[0] = shadowOf(Driver.app()).getNextStartedActivity()) != null);
        return found[0];
    }

    private static String started() {
        return next().getComponent().getClassName();
    }


    /**
     * Valid only when all the checks pass, since it waits for a started activity and then starts
     * it.
     */
    private ApplyCashActivity apply() {
        main.findViewById(R.id.v_cash).performClick();
        return Driver.start(next());
    }

    @Test
    public void meCashRowOpensApplyWithTheBalance() {
        meWith("13800138000", "zhangsan@example.com", 0, 1234);
        ApplyCashActivity apply = apply();
        assertEquals("支付宝 zha****.com", text(apply, R.id.alipay));
        assertEquals("12.34", text(apply, R.id.cash));
        assertEquals("1-3个工作日到账", text(apply, R.id.date));
    }

    @Test
    public void checksRunPhoneThenAccountThenBalance() {
        // A 499-cent balance with no phone and no payout account: each click stops at the first
        // failed check, in the order phone, account, balance.
        meWith(null, null, 0, 499);
        main.findViewById(R.id.v_cash).performClick();
        Driver.dialog("绑定手机号才可以进行提现").getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(BindPhoneActivity.class.getName(), started());

        acc.phone = "13800138000";
        main.findViewById(R.id.v_cash).performClick();
        Driver.dialog("至少绑定一个提现帐号才能提现").getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(CashInfoActivity.class.getName(), started());

        acc.alipay = "zhangsan@example.com";
        main.findViewById(R.id.v_cash).performClick();
        Driver.dialog(main.getString(R.string.less_5)).getActionButton(DialogAction.POSITIVE).performClick();
        Driver.idleFor(100);
        // Confirming the low-balance dialog switches main to the make-money tab instead of
        // starting a screen.
        assertTrue(((RadioButton) main.findViewById(R.id.rb_make_money)).isChecked());
        assertFalse(((RadioButton) main.findViewById(R.id.rb_me)).isChecked());
        // No activity was started after the dialog.
        assertEquals(null, shadowOf(Driver.app()).getNextStartedActivity());

        // 500 cents passes the check where 499 fails. The Me tab is clicked again so that the app
        // reloads the new balance before the cash row is clicked.
        acc.balance = 500;
        ((RadioButton) main.findViewById(R.id.rb_me)).performClick();
        Driver.waitFor(() -> "5.00元".equals(text(main, R.id.pt_m)));
        main.findViewById(R.id.v_cash).performClick();
        assertEquals(ApplyCashActivity.class.getName(), started());
    }

    @Test
    public void incomeApplyRowChecksTheBalanceToo() {
        meWith("13800138000", "zhangsan@example.com", 0, 300);
        main.findViewById(R.id.v_income).performClick();
        final IncomeActivity income = Driver.start(next());
        // The Income screen shows 300 cents as "3.00", without the unit that the Me tab adds.
        Driver.waitFor(() -> "3.00".equals(text(income, R.id.pt_m)));
        income.findViewById(R.id.v_apply_cash).performClick();
        Driver.dialog(income.getString(R.string.less_5)).getActionButton(DialogAction.POSITIVE).performClick();
        Driver.idleFor(100);
        // On the Income screen, the low-balance dialog closes that screen as well as switching
        // main's tab.
        assertTrue(income.isFinishing());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_make_money)).isChecked());

        acc.balance = 800;
        final IncomeActivity again = Driver.start(new Intent(main, IncomeActivity.class));
        Driver.waitFor(() -> "8.00".equals(text(again, R.id.pt_m)));
        again.findViewById(R.id.v_apply_cash).performClick();
        assertEquals(ApplyCashActivity.class.getName(), started());
    }

    @Test
    public void applyListsAccountsPicksAnotherAndSubmits() {
        // With wx set to 1, both an Alipay and a WeChat account are bound, so the picker offers
        // two entries.
        meWith("13800138000", "zhangsan@example.com", 1, 1234);
        final ApplyCashActivity apply = apply();
        assertEquals("支付宝 zha****.com", text(apply, R.id.alipay));
        // The password row stays hidden while the account has no withdrawal password; the later
        // tests show it appearing once one exists.
        assertEquals(View.GONE, apply.findViewById(R.id.pwd_layout).getVisibility());

        apply.findViewById(R.id.account_drop).performClick();
        // The account picker opens asynchronously, so the test waits for a showing dialog.
        Driver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ViewGroup buttons = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.anim_layout);
        // There is one button per bound account, with Alipay first.
        assertEquals(2, buttons.getChildCount());
        assertEquals("支付宝 zha****.com", ((Button) buttons.getChildAt(0).findViewById(R.id.button)).getText().toString());
        assertEquals("微信红包 wxus***", ((Button) buttons.getChildAt(1).findViewById(R.id.button)).getText().toString());
        buttons.getChildAt(1).findViewById(R.id.button).performClick();
        assertEquals("微信红包 wxus***", text(apply, R.id.alipay));
        // Choosing WeChat changes both the account label and the payout-time text.
        assertEquals("24小时内以微信红包发放", text(apply, R.id.date));

        apply.findViewById(R.id.v_commit).performClick();
        assertEquals(CashRecordActivity.class.getName(), started());
        Driver.waitForToast("提交成功!");
        assertTrue(apply.isFinishing());
        // The whole balance, 1234 cents, is withdrawn. The new record has type 2 for the WeChat
        // choice, sta 1, and the WeChat nickname as ai.
        assertEquals(0, acc.balance);
        Store.Cash cash = acc.cash.get(acc.cash.size() - 1);
        assertEquals(2, cash.type);
        assertEquals(1234, cash.cents);
        assertEquals(1, cash.sta);
        assertEquals("wxuser_lee", cash.ai);
    }

    @Test
    public void passwordAddedWhileApplyIsStoppedShowsItsRow() {
        meWith("13800138000", "zhangsan@example.com", 0, 1000);
        main.findViewById(R.id.v_cash).performClick();
        // Built through a controller so that the screen can be stopped and restarted while another
        // screen adds the password.
        ActivityController<ApplyCashActivity> apply = Robolectric.buildActivity(ApplyCashActivity.class, next()).setup();
        assertEquals(View.GONE, apply.get().findViewById(R.id.pwd_layout).getVisibility());
        apply.pause().stop();
        AddCashPwdActivity add = Driver.start(new Intent(main, AddCashPwdActivity.class));
        ((EditText) add.findViewById(R.id.pwd1)).setText("123456");
        ((EditText) add.findViewById(R.id.pwd2)).setText("123456");
        add.findViewById(R.id.button).performClick();
        Driver.dialog("添加提现密码成功");
        // The row turns visible only through the restart, so the screen must re-read the password
        // state when it comes back.
        apply.restart();
        assertEquals(View.VISIBLE, apply.get().findViewById(R.id.pwd_layout).getVisibility());
    }

    @Test
    public void applyNeedsThePasswordAndShowsRefusals() {
        meWith("13800138000", "zhangsan@example.com", 0, 1000);
        // The password is set on the server record directly, before the apply screen opens, so the
        // row starts out visible.
        acc.password = "123456";
        int records = acc.cash.size();
        final ApplyCashActivity apply = apply();
        assertEquals(View.VISIBLE, apply.findViewById(R.id.pwd_layout).getVisibility());

        // Each refusal is reported in a toast: first an empty password, then a wrong one.
        apply.findViewById(R.id.v_commit).performClick();
        Driver.waitForToast("请输入提现密码");
        EditText pwd = (EditText) apply.findViewById(R.id.apply_cash_pwd);
        pwd.setText("654321");
        apply.findViewById(R.id.v_commit).performClick();
        Driver.waitForToast("提现密码错误");
        pwd.setText("123456");
        // The screen offered 1000 cents when it opened, and 1000 is more than 999, so the server
        // refuses the request.
        acc.balance = 999; // spent since the screen opened: 10.00 is now over the balance
        apply.findViewById(R.id.v_commit).performClick();
        Driver.waitForToast("余额不足");
        // A refused request leaves no cash record, keeps the balance and leaves the screen open.
        assertEquals(records, acc.cash.size());
        assertEquals(999, acc.balance);
        assertFalse(apply.isFinishing());

        // With the balance back at 1000 the same request succeeds: one new record, and the balance
        // drops to 0.
        acc.balance = 1000;
        apply.findViewById(R.id.v_commit).performClick();
        assertEquals(CashRecordActivity.class.getName(), started());
        assertEquals(0, acc.balance);
        assertEquals(records + 1, acc.cash.size());
    }
}
