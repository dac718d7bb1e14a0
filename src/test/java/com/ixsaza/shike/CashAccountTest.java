/*
 * Drives the cash-account screens through Robolectric against the test server's store. The
 * cashInfo helper writes the account's phone, Alipay, cash password and WeChat fields straight
 * into the store, then opens Cash info from the Me tab. Each test then works the screens reached
 * from its rows and checks both the labels and the store after each step. Helpers open, next, text
 * and type click, catch and start the next activity, and read or fill fields. The shared main and
 * acc fields are set by cashInfo, so every test calls it first.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.ixsaza.shike.activities.AddAlipayActivity;
import com.ixsaza.shike.activities.AddCashPwdActivity;
import com.ixsaza.shike.activities.BindPhoneActivity;
import com.ixsaza.shike.activities.BindWechatActivity;
import com.ixsaza.shike.activities.CashInfoActivity;
import com.ixsaza.shike.activities.ChangeAlipayActivity;
import com.ixsaza.shike.activities.ChangeCashPwdActivity;
import com.ixsaza.shike.activities.FindPwdActivity;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cash info, Alipay, cash password, forgotten cash password. */
@RunWith(RobolectricTestRunner.class)
public class CashAccountTest {

    /**
     * A bound phone shows on the Me tab masked as the first three and last four digits with four
     * stars between, "138****8000".
     */
    private static final String PHONE = "13800138000";
    private MainActivity main;
    private Store.Account acc;

    /** Launches the app with the account set up on the server, then opens Cash info from the Me tab. */
    private ActivityController<CashInfoActivity> cashInfo(String phone, String alipay, String password, int wx) {
        main = Driver.launch(MainActivity.class);
        // The account is found by the id the app saved under "mid" during launch, so the store
        // fields changed below are the ones this app instance will fetch.
        acc = TestApp.server.store().account(Integer.parseInt(Prefs.with(main).getString("mid", "")));
        acc.phone = phone;
        acc.alipay = alipay;
        // The payee name is set only with an account, so the store never holds one without the
        // other.
        acc.alipayName = alipay == null ? null : "张三";
        acc.password = password;
        acc.wx = wx;
        acc.wxnick = wx == 0 ? null : "wxuser_lee";
        ((RadioButton) main.findViewById(R.id.rb_me)).performClick();
        // Waiting for the Me tab's phone text to match proves the account answer with these fields
        // has arrived before Cash info is opened.
        final String shown = phone == null ? main.getString(R.string.me_phone_bind_notice) : "138****8000";
        Driver.waitFor(() -> shown.equals(text(main, R.id.phone)));
        main.findViewById(R.id.v_cash_info).performClick();
        // The controller, not the activity, is returned so tests can pause, resume or restart Cash
        // info later.
        ActivityController<CashInfoActivity> info = Robolectric.buildActivity(CashInfoActivity.class, next(CashInfoActivity.class)).setup();
        Driver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the wdInfo answer is in
        return info;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static Intent next(Class<?> expected) {
        // A one-slot array lets the lambda hand back the intent it found.
        final Intent[] found = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // seen once and the next call waits for a new one.
        Driver.waitFor(() -> (found[0] = shadowOf(Driver.app()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    private static <T extends Activity> T open(Activity from, int row, Class<T> expected) {
        from.findViewById(row).performClick();
        // The clicked screen stays resumed; only the intent it fired is started.
        return Driver.start(next(expected));
    }


    @Test
    public void cashInfoShowsBoundAccountsAndRoutes() {
        CashInfoActivity info = cashInfo(PHONE, "zhangsan@example.com", "123456", 1).get();
        assertEquals("zha****.com", text(info, R.id.alipay_account));
        assertEquals("修改", text(info, R.id.v_alipay));
        assertEquals("修改", text(info, R.id.v_add_cash_pwd));
        assertEquals("去关注", text(info, R.id.wx_button));
        assertEquals("wxus***", text(info, R.id.tv_wechat));
        // With everything bound, each row routes to its change screen rather than its add screen.
        open(info, R.id.v_alipay, ChangeAlipayActivity.class);
        open(info, R.id.v_add_cash_pwd, ChangeCashPwdActivity.class);
        open(info, R.id.wx_button, BindWechatActivity.class);
    }

    @Test
    public void cashInfoUnboundReloadsOnResumeAndCachesFirst() {
        ActivityController<CashInfoActivity> ctl = cashInfo(null, null, null, 0);
        final CashInfoActivity info = ctl.get();
        // With nothing bound the account text is empty and the three rows offer to bind or set up
        // instead of change.
        assertEquals("", text(info, R.id.alipay_account));
        assertEquals("绑定", text(info, R.id.v_alipay));
        assertEquals("设置", text(info, R.id.v_add_cash_pwd));
        assertEquals("绑定", text(info, R.id.wx_button));
        open(info, R.id.v_alipay, AddAlipayActivity.class);
        info.findViewById(R.id.v_add_cash_pwd).performClick(); // a cash password needs a bound phone
        // Confirming the notice sends the user to bind a phone.
        Driver.dialog("绑定手机号才可以添加提现密码").getActionButton(DialogAction.POSITIVE).performClick();
        next(BindPhoneActivity.class);

        // Changing the store alone shows nothing until Cash info fetches again; pause then resume
        // makes it reload.
        acc.alipay = "lisi@example.com.cn";
        acc.password = "123456";
        ctl.pause().resume();
        Driver.waitFor(() -> "修改".equals(text(info, R.id.v_alipay)) && "修改".equals(text(info, R.id.v_add_cash_pwd)));
        assertEquals("lis****m.cn", text(info, R.id.alipay_account));

        ConnectivityManager cm = (ConnectivityManager) Driver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat itself as offline, so the new screen below can
        // only show what it cached from the last answer.
        shadowOf(cm).setActiveNetworkInfo(null);
        CashInfoActivity cached = Driver.start(new Intent(main, CashInfoActivity.class));
        assertEquals("lis****m.cn", text(cached, R.id.alipay_account));
        assertEquals("修改", text(cached, R.id.v_add_cash_pwd));
    }

    @Test
    public void addAlipayRefusesEmptyFields() {
        CashInfoActivity info = cashInfo(PHONE, null, null, 0).get();
        AddAlipayActivity add = open(info, R.id.v_alipay, AddAlipayActivity.class);
        add.findViewById(R.id.button_add).performClick();
        // The account field is checked first; the name is checked only once an account is typed.
        Driver.waitForToast("请输入支付宝账号");
        type(add, R.id.alipay_account, "zhangsan@example.com");
        add.findViewById(R.id.button_add).performClick();
        Driver.waitForToast("请输入收款人姓名");
        // Refused input never reaches the server.
        assertNull(acc.alipay);
        type(add, R.id.alipay_name, "张三");
        add.findViewById(R.id.button_add).performClick();
        Driver.dialog("添加支付宝成功").getActionButton(DialogAction.POSITIVE).performClick();
        // The brief idle lets the dialog's dismissal finish the add screen before the checks.
        Driver.idleFor(10);
        assertEquals("zhangsan@example.com", acc.alipay);
        assertEquals("张三", acc.alipayName);
        assertTrue(add.isFinishing());
        // Cash info, still resumed underneath, shows the new binding without a pause and resume.
        assertEquals("修改", text(info, R.id.v_alipay));
    }

    @Test
    public void changeAlipayHintsCurrentValues() {
        CashInfoActivity info = cashInfo(PHONE, "zhangsan@example.com", null, 0).get();
        ChangeAlipayActivity change = open(info, R.id.v_alipay, ChangeAlipayActivity.class);
        EditText account = (EditText) change.findViewById(R.id.alipay_account);
        EditText name = (EditText) change.findViewById(R.id.alipay_name);
        // The current values appear as hints only; the fields start empty, so the user must type
        // both again.
        assertEquals("zhangsan@example.com", account.getHint().toString());
        assertEquals("张三", name.getHint().toString());
        assertEquals("", account.getText().toString());
        type(change, R.id.alipay_account, "lisi@example.com");
        change.findViewById(R.id.button_add).performClick();
        // A name hint is not taken as input: leaving the name empty is refused even when a name is
        // already bound.
        Driver.waitForToast("请输入收款人姓名");
        type(change, R.id.alipay_name, "李四");
        change.findViewById(R.id.button_add).performClick();
        Driver.dialog("修改支付宝成功");
        assertEquals("lisi@example.com", acc.alipay);
        assertEquals("李四", acc.alipayName);
    }

    @Test
    public void addCashPassword() {
        CashInfoActivity info = cashInfo(PHONE, null, null, 0).get();
        AddCashPwdActivity add = open(info, R.id.v_add_cash_pwd, AddCashPwdActivity.class);
        type(add, R.id.pwd1, "123456");
        type(add, R.id.pwd2, "123456");
        add.findViewById(R.id.button).performClick();
        // Six matching digits are accepted and stored as typed.
        Driver.dialog("添加提现密码成功").getActionButton(DialogAction.POSITIVE).performClick();
        Driver.idleFor(10);
        assertEquals("123456", acc.password);
        assertTrue(add.isFinishing());
        assertEquals("修改", text(info, R.id.v_add_cash_pwd));
    }

    @Test
    public void passwordRulesChangeAndDelete() {
        ActivityController<CashInfoActivity> ctl = cashInfo(PHONE, null, null, 0);
        AddCashPwdActivity add = open(ctl.get(), R.id.v_add_cash_pwd, AddCashPwdActivity.class);
        type(add, R.id.pwd1, "123456");
        type(add, R.id.pwd2, "123465");
        add.findViewById(R.id.button).performClick();
        // Two different six-digit entries are caught before the length rule.
        Driver.waitForToast("两次密码输入不一样");
        type(add, R.id.pwd1, "12345");
        type(add, R.id.pwd2, "12345");
        add.findViewById(R.id.button).performClick();
        // Five matching digits fail the six-digit rule, and neither attempt reaches the store.
        Driver.waitForToast("请输入6位数的数字密码");
        assertNull(acc.password);

        acc.password = "123456";
        // The change screen is started directly, since the store now holds a password.
        ChangeCashPwdActivity change = Driver.start(new Intent(main, ChangeCashPwdActivity.class));
        type(change, R.id.pwd_old, "111111");
        type(change, R.id.pwd1, "654321");
        type(change, R.id.pwd2, "654321");
        change.findViewById(R.id.button).performClick();
        // A wrong old password is refused and the stored one is kept.
        Driver.waitForToast("原提现密码错误");
        assertEquals("123456", acc.password);
        // Only the old password is retyped; the two new entries still read "654321".
        type(change, R.id.pwd_old, "123456");
        change.findViewById(R.id.button).performClick();
        Driver.dialog("修改提现密码成功");
        assertEquals("654321", acc.password);

        ChangeCashPwdActivity delete = Driver.start(new Intent(main, ChangeCashPwdActivity.class));
        // A screen opened while a password exists stays open.
        assertFalse(delete.isFinishing());
        type(delete, R.id.pwd_old, "65432");
        delete.findViewById(R.id.delete_pwd).performClick();
        // Delete checks the old password's length before asking the server.
        Driver.waitForToast("请输入6位数的数字密码");
        type(delete, R.id.pwd_old, "654321");
        delete.findViewById(R.id.delete_pwd).performClick();
        // Dismissing the success dialog, not only its positive button, finishes the screen once
        // the looper idles.
        Driver.dialog("删除提现密码成功").dismiss();
        Driver.idleFor(10);
        assertNull(acc.password);
        assertTrue(delete.isFinishing());
    }

    @Test
    public void forgottenPasswordDeletedByCode() {
        // With a password stored, the cash password row leads to the change screen, whose
        // controller is kept so it can be stopped and restarted.
        CashInfoActivity info = cashInfo(PHONE, null, "123456", 0).get();
        info.findViewById(R.id.v_add_cash_pwd).performClick();
        ActivityController<ChangeCashPwdActivity> change =
                Robolectric.buildActivity(ChangeCashPwdActivity.class, next(ChangeCashPwdActivity.class)).setup();
        FindPwdActivity find = open(change.get(), R.id.v_find_pwd, FindPwdActivity.class);
        // Stopping the change screen mirrors Android covering it with the find screen.
        change.pause().stop();
        assertEquals("138****8000", text(find, R.id.phone));
        // Submit stays disabled until a code is typed.
        assertFalse(find.findViewById(R.id.button).isEnabled());

        find.findViewById(R.id.get_code).performClick();
        // The code button turns disabled once a code is requested, showing the request went out.
        Driver.waitFor(() -> !find.findViewById(R.id.get_code).isEnabled());
        String code = TestApp.server.lastCode(PHONE);
        // The wrong code is chosen to differ from the real one: if the server sent "1111" the test
        // types "2222", otherwise "1111".
        type(find, R.id.code, code.equals("1111") ? "2222" : "1111");
        assertTrue(find.findViewById(R.id.button).isEnabled());
        find.findViewById(R.id.button).performClick();
        Driver.waitForToast("验证码错误");
        assertEquals("123456", acc.password);

        type(find, R.id.code, code);
        find.findViewById(R.id.button).performClick();
        Driver.waitForToast("提现密码已经删除");
        assertNull(acc.password);
        assertTrue(find.isFinishing());
        // Restarting the stopped change screen makes it notice that the password is gone and
        // finish itself.
        change.restart();
        assertTrue(change.get().isFinishing());
    }
}
