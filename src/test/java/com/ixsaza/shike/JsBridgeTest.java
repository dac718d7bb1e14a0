/*
 * Calls the page bridge's methods directly, through js(wv) from RecordsScreensTest, and checks
 * their native effects. These include the lottery date strip and the callback it sends back to the
 * page, the clipboard, log and image tools, and the dialog variants chosen by a type number.
 * Address-matched page reloads, window close, and re-login with a fresh key after an invalid-user
 * report are covered too. Most checks first idle the main looper, so work the bridge posted has
 * run before the result is read.
 */
package com.ixsaza.shike;

import android.app.Dialog;
import android.content.*;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.afollestad.materialdialogs.*;
import com.ixsaza.shike.activities.*;
import com.ixsaza.shike.api.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.*;

import static com.ixsaza.shike.Driver.toast;
import static com.ixsaza.shike.RecordsScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The JS bridge's dialogs and tools, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    /**
     * Idling 100 ms lets posted UI work run first; reading at once could return the dialog from
     * the previous call.
     */
    private static Dialog latest() {
        Driver.idleFor(100);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Each call launches a new main screen and returns the task tab's web view.
     */
    private static WebView taskTab() {
        return tab(Driver.launch(MainActivity.class), R.id.rb_make_money).findViewById(R.id.wv);
    }

    @Test
    public void lotteryPageDateStripAndTools() throws Exception {
        MainActivity main = Driver.launch(MainActivity.class);
        View lottery = tab(main, R.id.rb_invite);
        WebView wv = lottery.findViewById(R.id.wv);
        // The argument the lottery page passes to showLotteryTitle is taken from the served HTML
        // and replayed; the lazy group stops at the first closing quote and parenthesis.
        Matcher call = Pattern.compile("JS\\.showLotteryTitle\\('(.*?)'\\)").matcher(fetch(wv.getUrl()));
        assertTrue(call.find());
        js(wv).showLotteryTitle(call.group(1));
        RecyclerView strip = lottery.findViewById(R.id.rv_title);
        until(() -> strip.isShown() && strip.getChildCount() > 0);
        // The strip must hold seven days, and each laid-out item is selected exactly when its date
        // label is the one for today.
        assertEquals(7, strip.getAdapter().getItemCount());
        View tomorrow = null;
        for (int i = 0; i < strip.getChildCount(); i++) {
            View item = strip.getChildAt(i);
            assertEquals(text(item, R.id.tv_date).equals("今天"), item.isSelected());
            tomorrow = text(item, R.id.tv_date).equals("明天") ? item : tomorrow;
        }
        tomorrow.performClick();
        // Tomorrow is now plus 86,400,000 ms, one day, formatted as yyyyMMdd, the form the page's
        // onEndSelectNav receives.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals("javascript:onEndSelectNav('" + day + "');", shadowOf(wv).getLastLoadedUrl());
        assertTrue(tomorrow.isSelected());

        js(wv).copy("邀请码 " + Oola.mid);
        assertEquals("邀请码 " + Oola.mid, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        js(wv).log("抽奖结束");
        assertTrue(ShadowLog.getLogsForTag("js").stream().anyMatch(l -> l.msg.equals("抽奖结束")));
        // The image address is built from the server's base URL so that it points at the same
        // loopback server.
        String img = TestApp.server.url().replace("api.php", "icon/prize.png");
        js(wv).showImg(img);
        Intent image = started();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(img, image.getStringExtra(ImageActivity.EXTRA_URL));
    }

    @Test
    public void dialogTypes() {
        JS js = js(taskTab());
        // With no type a plain tip appears: title, message and one button, joined by "|" through
        // texts().
        js.showDialog("任务已领取");
        assertEquals("提示|任务已领取|确定", texts(((MaterialDialog) latest()).getView()));

        // Type 1 is a cancelable loading dialog; type -1 then closes it and shows a non-cancelable
        // one, which dismissDialog closes.
        js.showDialog("正在领取", 1);
        Dialog loading = latest();
        assertEquals("正在领取", text(loading, R.id.text));
        assertTrue(shadowOf(loading).isCancelable());
        js.showDialog("正在提交", -1);
        Dialog fixed = latest();
        assertFalse(loading.isShowing() || shadowOf(fixed).isCancelable());
        js.dismissDialog();
        assertFalse(fixed.isShowing());

        // Type 2 shows a toast instead of a dialog.
        js.showDialog("已复制", 2);
        Driver.idleFor(100);
        assertEquals("已复制", toast());

        js.showDialog("今日任务已完成", 3);
        assertEquals("今日任务已完成|我知道了", texts(((MaterialDialog) latest()).getCustomView()));

        // Type 4 adds a second button that closes the dialog and opens the page at
        // genUrl(M.htInvite).
        js.showDialog("邀请好友可得奖励", 4);
        MaterialDialog invite = (MaterialDialog) latest();
        assertEquals("邀请好友可得奖励|我知道了|邀请好友赚取更多", texts(invite.getCustomView()));
        invite.findViewById(R.id.button2).performClick();
        assertFalse(invite.isShowing());
        assertEquals(Oola.with(invite.getContext()).genUrl(M.htInvite), page(started()).get("url").getAsString());

        // Type 100 asks to bind WeChat, and its positive button opens BindWechatActivity.
        js.showDialog("请先绑定微信", 100);
        MaterialDialog wechat = (MaterialDialog) latest();
        assertEquals("提示|请先绑定微信|取消|绑定微信", texts(wechat.getView()));
        wechat.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(BindWechatActivity.class.getName(), started().getComponent().getClassName());

        // an unknown type shows nothing, but still closes the loading dialog
        js.showDialog("正在领取", 1);
        Dialog last = latest();
        js.showDialog("未知", 7);
        // The same dialog object means type 7 created none.
        assertSame(last, latest());
        assertFalse(last.isShowing());
    }

    @Test
    public void refreshReloadsPagesWhoseAddressHoldsTheActionAndCloseWindow() {
        MainActivity main = meTab();
        WebViewActivity about = open(main, R.id.v_about);
        WebView tasks = tab(main, R.id.rb_make_money).findViewById(R.id.wv), wv = about.findViewById(R.id.wv);
        // Only open pages whose address contains the action reload: htFreeList reloads the task
        // tab (1 0), then htAbout reloads the about page (1 1).
        js(wv).refresh("a=htFreeList");
        Driver.idleFor(100);
        assertEquals("1 0", shadowOf(tasks).getReloadInvocations() + " " + shadowOf(wv).getReloadInvocations());
        js(wv).refresh("a=htAbout");
        Driver.idleFor(100);
        assertEquals("1 1", shadowOf(tasks).getReloadInvocations() + " " + shadowOf(wv).getReloadInvocations());
        // closeWindow finishes the activity that hosts the calling page.
        js(wv).closeWindow();
        Driver.idleFor(100);
        assertTrue(about.isFinishing());
    }

    @Test
    public void userInvalidLogsInAgainAndReloadsWithTheNewKey() throws Exception {
        WebView wv = taskTab();
        String old = wv.getUrl(), oldSkey = Oola.skey, invalid = "{\"code\":42,\"msg\":\"请重新登录\"}";
        js(wv).userInvalid(invalid);
        // The reload is detected by the last loaded address changing; the new address is the old
        // one with its skey value swapped, which the replace only matches when skey is followed by
        // "&".
        until(() -> !old.equals(shadowOf(wv).getLastLoadedUrl()));
        String now = shadowOf(wv).getLastLoadedUrl();
        assertNotEquals(oldSkey, Oola.skey);
        assertEquals(old.replace("skey=" + oldSkey + "&", "skey=" + Oola.skey + "&"), now);
        assertTrue(fetch(now).contains("<title>任务列表</title>"));
        // The old key is now rejected by the server, while the new address serves the task list.
        assertTrue(fetch(old).contains("登录已失效"));

        // no answer: the retry dialog, whose button reloads the page
        TestApp.server.stop();
        js(wv).userInvalid(invalid);
        until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog retry = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("连接异常，请稍后重试。", retry.getContentView().getText().toString());
        retry.getActionButton(DialogAction.POSITIVE).performClick();
        // The retry dialog's positive button reloads the page exactly once.
        assertEquals(1, shadowOf(wv).getReloadInvocations());
    }
}
