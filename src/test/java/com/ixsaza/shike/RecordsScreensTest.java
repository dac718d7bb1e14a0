/*
 * Checks the Me tab's record screens against the test server's seeded store, and holds the static
 * helpers that the other screen tests import. The helpers wrap Driver to open screens, poll with a
 * short idle between tries, wait for the next started intent, and read the JSON a WebViewActivity
 * intent carries. Rows are read from RecyclerView children, which are only the rows laid out, so
 * the h1000dp qualifier gives a screen tall enough for every expected row. Store edits made by a
 * test hold the store's lock.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.*;
import com.ixsaza.shike.activities.*;
import com.ixsaza.shike.api.*;
import com.ixsaza.shike.fragments.*;
import com.ixsaza.shike.server.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.net.URL;
import java.util.*;
import java.util.concurrent.Callable;

import static com.ixsaza.shike.Driver.toast;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My tasks, point centre, raffle records, fans and followed, about; and the test helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RecordsScreensTest {

    /** Launches the app and shows the Me tab. */
    static MainActivity meTab() {
        MainActivity main = Driver.launch(MainActivity.class);
        main.findViewById(R.id.rb_me).performClick();
        // A short idle lets the tab switch settle before callers click rows on it.
        Driver.idleFor(100);
        return main;
    }

    /**
     * Clicks a Me-tab row and returns the activity that click started, cast to whatever type the
     * caller expects.
     */
    static <T extends Activity> T open(MainActivity main, int meRow) {
        main.findViewById(meRow).performClick();
        return Driver.follow();
    }

    /** The page of the main tab on show. */
    static View tab(MainActivity main, int radio) {
        main.findViewById(radio).performClick();
        Driver.idleFor(100);
        // Returns the view of the first visible WebViewFragment, and throws if none is on show
        // after the switch.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WebViewFragment && f.isVisible()) {
                return f.getView();
            }
        }
        throw new AssertionError("no page on show");
    }

    /**
     * Gets the object the app registered on the WebView under the name "JS", so tests can call its
     * methods as the page would.
     */
    static JS js(WebView wv) {
        return (JS) shadowOf(wv).getJavascriptInterface("JS");
    }

    static void until(Callable<Boolean> c) {
        Driver.waitFor(() -> {
            // Each try first idles 50 ms so that queued main-looper work runs between checks.
            Driver.idleFor(50);
            return c.call();
        });
    }

    static String texts(View v) {
        return String.join("|", Driver.texts(v));
    }

    /** The text of a view in an activity, a dialog or a view. */
    static String text(Object in, int id) {
        // in must be an Activity, a Dialog or a View; any other type fails the cast to View.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static Intent started() {
        // The one-element array lets the lambda keep the intent it found, since a captured local
        // must be effectively final.
        Intent[] next = new Intent[1];
        // Each poll takes one queued intent, so polling goes on until a started activity shows up.
        until(() -> (next[0] = shadowOf(Driver.app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The page (url, title, back) a WebViewActivity intent opens. */
    static JsonObject page(Intent intent) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The extra holds a JSON string; parsing fails if the extra is missing or is not an
        // object.
        return JsonParser.parseString(intent.getStringExtra(WebViewFragment.EXTRA_DATA)).getAsJsonObject();
    }

    static String fetch(String url) throws Exception {
        // Loads the address directly over HTTP, so tests can check what the server returns for a
        // page the WebView does not render.
        return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
    }

    private static String column(RecyclerView rv, int id) {
        List<String> out = new ArrayList<>();
        // Reads only the children the RecyclerView has laid out, giving a list string such as "[a,
        // b]".
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(text(rv.getChildAt(i), id));
        }
        return out.toString();
    }

    private MainActivity main;

    /**
     * Opens the Me tab into main, then returns the store's account for the logged-in mid.
     */
    private Store.Account me() {
        main = meTab();
        return TestApp.server.store().account(Integer.parseInt(Oola.mid));
    }

    @Test
    public void myTasksStatusesNoticePagesAndReloadAfterPublishing() {
        Store.Account acc = me();
        main.findViewById(R.id.v_my_task).performClick();
        // MyTaskActivity is built through a controller from the started intent, so the test can
        // later stop it and restart it.
        ActivityController<MyTaskActivity> tasks = Robolectric.buildActivity(MyTaskActivity.class, started()).setup();
        RecyclerView rv = tasks.get().findViewById(R.id.rv_task);
        // Waits for the four seeded tasks; titles and statuses keep the server's order.
        until(() -> rv.getChildCount() == 4);
        assertEquals("[关注公众号, 填写问卷, 注册体验, 下载试玩]", column(rv, R.id.tit));
        assertEquals("[进行中, 审核中, 审核失败, 已结束]", column(rv, R.id.sta));
        // The second row is under review, so tapping it shows a notice instead of opening a page.
        rv.getChildAt(1).performClick();
        Driver.idleFor(100);
        MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("任务正在审核中，审核通过后即可查看|我知道了", texts(notice.getCustomView()));
        // The first row, which is running, opens its own page by task id.
        rv.getChildAt(0).performClick();
        assertTrue(page(started()).get("url").getAsString().endsWith("c=Task&a=htPubFree&id=401"));

        tasks.get().findViewById(R.id.new_task).performClick();
        Intent publish = started();
        assertEquals(Oola.with(main).genUrl(M.htPubFree), page(publish).get("url").getAsString());
        // Pausing and stopping the list stands for leaving it for the publish page, so that
        // restart later brings a reload.
        tasks.pause().stop();
        WebViewActivity pub = Driver.start(publish);
        synchronized (TestApp.server.store()) {
            // A fifth task is added to the store while the publish page is open, under the store's
            // lock.
            acc.freeTasks.add(JsonParser.parseString("{id:'405',tit:'分享文章',n:'0/50',sta:0,icon:''}").getAsJsonObject());
        }
        // once published, the page leads to the task list: it closes, and my tasks reloads on return
        WebView wv = pub.findViewById(R.id.wv);
        // Loading the free-task list address is intercepted: shouldOverrideUrlLoading returns true
        // and the publish page finishes.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, Oola.with(pub).genUrl(M.htFreeList)));
        assertTrue(pub.isFinishing());
        // Restarting and resuming the list makes it fetch again, so the new task appears as the
        // fifth row.
        tasks.restart().resume();
        until(() -> rv.getChildCount() == 5);
        assertEquals("分享文章", text(rv.getChildAt(4), R.id.tit));
    }

    @Test
    public void pointCentreHeaderAndSignedCounts() {
        Store.Account acc = me();
        synchronized (TestApp.server.store()) {
            // The zero-point record is added last and shows as the first row, as "0" with no sign,
            // while other counts carry - or +.
            TestApp.server.store().addRecord(acc.points, "积分调整", 0);
        }
        Activity points = open(main, R.id.v_point_center);
        RecyclerView rv = points.findViewById(R.id.rv_point);
        until(() -> rv.getChildCount() == 4);
        // The total matches the four rows: 100 + 50 - 30 + 0 = 120.
        assertEquals("当前积分 120", text(points, R.id.tit) + " " + text(points, R.id.num));
        assertEquals("[积分调整, 兑换抽奖机会, 邀请好友, 注册奖励]", column(rv, R.id.title));
        assertEquals("[0, -30, +50, +100]", column(rv, R.id.count));
    }

    @Test
    public void raffleRecordsTabsHeaderDrawAndWinsAlone() {
        me();
        FragmentActivity records = open(main, R.id.v_raffle_times_record);
        assertTrue(texts(records.findViewById(R.id.record_tabs)).startsWith("中奖记录|抽奖机会记录"));
        RecyclerView[] lists = new RecyclerView[2];
        // The LotRecordFragment list goes to slot 0 (wins); any other fragment is taken as slot 1
        // (chances).
        for (Fragment f : records.getSupportFragmentManager().getFragments()) {
            lists[f instanceof LotRecordFragment ? 0 : 1] = f.getView().findViewById(R.id.recyclerView);
        }
        until(() -> lists[0].getChildCount() == 4 && lists[1].getChildCount() == 6);
        assertEquals("[5元 (一等奖), 2元 (二等奖), 1元 (三等奖), 1元 (三等奖)]", column(lists[0], R.id.title));
        assertEquals("[处理中, 已到账, 已到账, 已作废]", column(lists[0], R.id.sta));
        // The chance rows add up to -1 - 1 - 1 + 2 - 1 + 3 = 1, the remaining count in the header.
        assertEquals("[-1, -1, -1, +2, -1, +3]", column(lists[1], R.id.count));
        assertEquals("剩余抽奖机会 1", text(records, R.id.tit) + " " + text(records, R.id.num));
        // The draw button closes the records screen and leaves the main screen on the invite tab.
        records.findViewById(R.id.htDoLot).performClick();
        Driver.idleFor(100);
        assertTrue(records.isFinishing());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_invite)).isChecked());

        // LotIncomeActivity started on its own has no tab strip and shows only the wins list.
        Activity alone = Driver.start(new Intent(main, LotIncomeActivity.class));
        assertNull(alone.findViewById(R.id.record_tabs));
        RecyclerView only = alone.findViewById(R.id.recyclerView);
        until(() -> only.getChildCount() == 4);
        assertEquals("[处理中, 已到账, 已到账, 已作废]", column(only, R.id.sta));
    }

    @Test
    public void fansFollowFollowedUnfollowUserPageAndNoAnswer() {
        Store.Account acc = me();
        Activity fans = open(main, R.id.v_fans);
        RecyclerView rv = fans.findViewById(R.id.rv_relation);
        until(() -> rv.getChildCount() == 2);
        // Title, names and action labels are joined so one assert covers the header and both rows.
        assertEquals("我的粉丝 [小明, 阿花] [关注, 已关注]", text(fans, R.id.tv_title) + " " + column(rv, R.id.tv_name) + " " + column(rv, R.id.tv_action));
        rv.getChildAt(0).findViewById(R.id.tv_action).performClick();
        // Following the first fan adds id 100001 to the account's follows and relabels that row.
        until(() -> acc.follows.contains(100001) && column(rv, R.id.tv_action).equals("[已关注, 已关注]"));
        rv.getChildAt(0).performClick();
        // Tapping a fan opens the my-task page address with that fan's fmid appended.
        assertEquals(Oola.with(fans).genUrl(M.htMyTask) + "&fmid=100001", page(started()).get("url").getAsString());

        Activity followed = open(main, R.id.v_attention);
        RecyclerView rv2 = followed.findViewById(R.id.rv_relation);
        until(() -> rv2.getChildCount() == 3);
        assertEquals("我的关注 [阿花, 大熊, 小明]", text(followed, R.id.tv_title) + " " + column(rv2, R.id.tv_name));
        rv2.getChildAt(1).findViewById(R.id.tv_action).performClick();
        // Unfollowing the middle entry removes 100003 and changes only that row's label.
        until(() -> !acc.follows.contains(100003) && column(rv2, R.id.tv_action).equals("[已关注, 关注, 已关注]"));

        // no answer: the row keeps its state and the network tip shows
        TestApp.server.stop();
        rv2.getChildAt(0).findViewById(R.id.tv_action).performClick();
        until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("网络异常，请稍后重试", toast());
        assertEquals("[已关注, 关注, 已关注]", column(rv2, R.id.tv_action));
    }

    @Test
    public void aboutLinksToBusinessAndHelpPages() throws Exception {
        me();
        Activity about = Driver.start(new Intent(main, AboutActivity.class));
        assertEquals("关于我们", text(about, R.id.tv_title));
        // Each link starts a WebViewActivity whose JSON carries its title and the address built by
        // genUrl.
        about.findViewById(R.id.htBi).performClick();
        JsonObject bi = page(started());
        about.findViewById(R.id.htHelp).performClick();
        JsonObject help = page(started());
        assertEquals("商务合作 帮助中心", bi.get("title").getAsString() + " " + help.get("title").getAsString());
        assertEquals(Oola.with(about).genUrl(M.htBi), bi.get("url").getAsString());
        assertEquals(Oola.with(about).genUrl(M.htHelp), help.get("url").getAsString());
        // what those addresses show this user (Robolectric's WebView loads nothing)
        assertTrue(fetch(bi.get("url").getAsString()).contains("<title>金币说明</title>"));
        assertTrue(fetch(help.get("url").getAsString()).contains("<title>帮助</title>"));
    }
}
