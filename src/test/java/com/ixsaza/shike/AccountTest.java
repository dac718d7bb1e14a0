/*
 * Robolectric tests for the account screens reached from MainActivity's Me tab, run against
 * TestApp's server. They check both the UI (toasts, MaterialDialogs, button state and text) and
 * the server's stored account record. Driver launches activities, follows the intents they start,
 * reads toasts and advances the looper clock. TestApp.server gives the stored accounts and the
 * last code sent to each phone. Every test begins with me(), which also sets the account field.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixsaza.shike.activities.BindPhoneActivity;
import com.ixsaza.shike.activities.BindWechatActivity;
import com.ixsaza.shike.activities.ChangeUserActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.server.Store;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.ixsaza.shike.Driver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bind phone, change user, bind WeChat, the CodeButton. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private Store.Account account;

    /**
     * Opens the Me tab and waits until a profile with a nick is saved in Prefs. Only then is
     * Oola.mid parsed to fetch the matching server account.
     */
    private MainActivity me() {
        MainActivity main = Driver.launch(MainActivity.class);
        main.findViewById(R.id.rb_me).performClick();
        Driver.waitFor(() -> Prefs.with(main).getJson("UserProfile").has("nick"));
        account = TestApp.server.store().account(Integer.parseInt(Oola.mid));
        return main;
    }

    /**
     * Clicks a row and returns the activity that click started, typed by the caller's assignment.
     */
    private static <T extends Activity> T row(Activity from, int id) {
        from.findViewById(id).performClick();
        return Driver.follow();
    }

    /** The change-user row, through its warning for an account without a phone. */
    private static ChangeUserActivity changeUser(Activity main) {
        main.findViewById(R.id.v_change_user).performClick();
        // Gives the warning dialog time to show before its positive button is pressed.
        Driver.idleFor(100);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        return Driver.follow();
    }

    /**
     * Always differs from the sent code: "1111" when it is "0000", otherwise "0000".
     */
    private static String wrong(String code) {
        return "0000".equals(code) ? "1111" : "0000";
    }

    @Test
    public void bindsPhoneFromMe() {
        BindPhoneActivity b = row(me(), R.id.v_bind_phone);
        EditText phone = b.findViewById(R.id.phone), code = b.findViewById(R.id.code);
        TextView get = b.findViewById(R.id.get_code);
        // Eleven characters meet the length rule, so this rejection comes from the number check.
        phone.setText("12345678901");
        get.performClick();
        assertEquals("请输入正确的手机号码", toast());

        phone.setText("13912345678");
        get.performClick();
        // The countdown text containing 秒 shows the code request went through.
        Driver.waitFor(() -> get.getText().toString().contains("秒"));
        assertFalse(get.isEnabled());
        String sent = TestApp.server.lastCode("13912345678");
        code.setText(wrong(sent));
        b.findViewById(R.id.bind).performClick();
        Driver.waitFor(() -> "验证码错误".equals(toast()));
        // A wrong code must leave the server account with no phone.
        assertNull(account.phone);

        code.setText(sent);
        b.findViewById(R.id.bind).performClick();
        // Success means a showing dialog reading 绑定成功. Both the server account and the cached
        // BIND_PHONE then hold the new number.
        Driver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && "绑定成功".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        assertEquals("13912345678", account.phone);
        assertEquals("13912345678", Prefs.with(b).getString("BIND_PHONE", ""));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the dialog finishes the bind screen once the looper has run.
        Driver.idleFor(500);
        assertTrue(b.isFinishing());
    }

    /** Code button needs 11 characters, bind also a 4-character code; phone edits can't undo a countdown. */
    private static void checkLengthRules(Activity a) {
        EditText phone = a.findViewById(R.id.phone), code = a.findViewById(R.id.code);
        View get = a.findViewById(R.id.get_code), bind = a.findViewById(R.id.bind);
        assertFalse(get.isEnabled() || bind.isEnabled());
        // Ten digits with a valid code keep both buttons off, since the phone length gates both.
        phone.setText("1391234567");
        code.setText("1234");
        assertFalse(get.isEnabled() || bind.isEnabled());
        phone.setText("13912345678");
        assertTrue(get.isEnabled() && bind.isEnabled());
        // A three-character code turns off only bind.
        code.setText("123");
        assertTrue(get.isEnabled() && !bind.isEnabled());
    }

    @Test
    public void lengthRulesAndCountdown() {
        MainActivity main = me();
        ChangeUserActivity cu = changeUser(main);
        checkLengthRules(cu);
        BindPhoneActivity b = row(main, R.id.v_bind_phone);
        checkLengthRules(b);

        TextView get = b.findViewById(R.id.get_code);
        String label = get.getText().toString();
        get.performClick();
        Driver.waitFor(() -> get.getText().toString().contains("秒"));
        // Right after the click the full 60 seconds is shown.
        assertEquals("60秒", get.getText().toString());
        ((EditText) b.findViewById(R.id.phone)).setText("13912345679");
        assertFalse(get.isEnabled());
        // After 30.5 s, 29.5 s are left, and the shown count rounds up to 30.
        Driver.idleFor(30500);
        assertEquals("30秒", get.getText().toString());
        // A screen opened again while it runs goes on counting.
        BindPhoneActivity again = row(main, R.id.v_bind_phone);
        assertEquals("30秒", ((TextView) again.findViewById(R.id.get_code)).getText().toString());
        // 60.5 s have now passed in total, beyond the 60 s countdown, so the first screen's button
        // has its original label back and is enabled.
        Driver.idleFor(30000);
        assertEquals(label, get.getText().toString());
        assertTrue(get.isEnabled());
    }

    @Test
    public void changesUserAndRestartsAsThatAccount() {
        // Gives account 100001 a phone so the change-user flow can reach it by that number.
        Store.Account other = TestApp.server.store().account(100001);
        other.phone = "13700001111";
        MainActivity main = me();
        ChangeUserActivity cu = changeUser(main);
        ((EditText) cu.findViewById(R.id.phone)).setText("13700001111");
        TextView get = cu.findViewById(R.id.get_code);
        get.performClick();
        Driver.waitFor(() -> get.getText().toString().contains("秒"));
        ((EditText) cu.findViewById(R.id.code)).setText(TestApp.server.lastCode("13700001111"));
        cu.findViewById(R.id.bind).performClick();
        Driver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "切换用户成功".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()));
        // The cached profile and bound phone must now belong to account 100001.
        assertEquals("小明", Prefs.with(cu).getJson("UserProfile").get("nick").getAsString());
        assertEquals("13700001111", Prefs.with(cu).getString("BIND_PHONE", ""));

        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Activity a = Driver.follow();
        assertTrue(a instanceof MainActivity);
        // A MainActivity followed first may already be finishing, so following continues until a
        // live one appears.
        while (!(a instanceof MainActivity) || a.isFinishing()) {
            a = Driver.follow();
        }
        MainActivity restarted = (MainActivity) a;
        restarted.findViewById(R.id.rb_me).performClick();
        Driver.waitFor(() -> "小明".equals(((TextView) restarted.findViewById(R.id.tv_name)).getText().toString()));
        assertEquals("100001", ((TextView) restarted.findViewById(R.id.tv_id)).getText().toString());
        // Oola's session key must now be the other account's skey.
        assertEquals(other.skey, Oola.skey);
    }

    @Test
    public void bindsWechatThroughWechat() {
        MainActivity main = me();
        main.findViewById(R.id.v_bind_wechat).performClick();
        // The activity is built by hand from the started intent, so its controller can later pause
        // and resume it.
        Intent open = shadowOf(Driver.app()).getNextStartedActivity();
        ActivityController<BindWechatActivity> c = Robolectric.buildActivity(BindWechatActivity.class, open).setup();
        BindWechatActivity w = c.get();
        TextView bind = w.findViewById(R.id.tv_bind);
        // With no com.tencent.mm package present, binding stops at a toast and starts nothing.
        bind.performClick();
        assertEquals("您还没有安装微信", toast());
        assertNull(shadowOf(Driver.app()).getNextStartedActivity());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // A package with WeChat's name in the shadow package manager is enough to pass the install
        // check.
        shadowOf(w.getPackageManager()).installPackage(wechat);
        bind.performClick();
        // The round trip ends in WXEntryActivity finishing itself; the server account then holds
        // nick wxuser and wx value 3.
        WXEntryActivity entry = Driver.follow();
        Driver.waitFor(entry::isFinishing);
        assertEquals("微信绑定成功", toast());
        assertEquals("wxuser", account.wxnick);
        assertEquals(3, account.wx);

        // Pausing and resuming refreshes the screen: nick masked after four characters, bind
        // disabled, both completion marks visible.
        c.pause().resume();
        assertEquals("wxus***", bind.getText().toString());
        assertFalse(bind.isEnabled());
        assertEquals(View.VISIBLE, w.findViewById(R.id.v_bind_complete).getVisibility());
        assertEquals(View.VISIBLE, w.findViewById(R.id.v_attention_complete).getVisibility());

        TextView copy = w.findViewById(R.id.copy_text);
        // A long press copies the text to the clipboard and confirms with a toast.
        copy.performLongClick();
        ClipboardManager cm = (ClipboardManager) w.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(copy.getText().toString(), cm.getText().toString());
        assertEquals("已经复制到剪切板", toast());
    }
}
