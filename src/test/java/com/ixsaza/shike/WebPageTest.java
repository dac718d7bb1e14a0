/*
 * Drives the in-app web page screen by calling its WebViewClient and WebChromeClient callbacks by
 * hand. The tests check the title bar, the loading and fail views, the pull-to-refresh modes set
 * through the page's script bridge, back navigation through history, and where each kind of link
 * goes. A test must call openAbout first, because it opens the about page from the Me tab and
 * fills the fields that the other helpers read. meTab, open, text, js, tab, page and started come
 * from RecordsScreensTest.
 */
package com.ixsaza.shike;

import android.content.Intent;
import android.view.View;
import android.webkit.*;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.ixsaza.shike.activities.*;
import com.ixsaza.shike.api.*;
import com.ixsaza.shike.event.NewTaskEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import de.greenrobot.event.EventBus;

import static com.ixsaza.shike.RecordsScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pages. Robolectric's WebView loads nothing, so the page's events are driven as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    /**
     * These fields are set by openAbout and shared by the helpers within one test; JUnit makes a
     * new instance for each test.
     */
    private MainActivity main;
    private WebViewActivity page;
    private WebView wv;
    private ShadowWebView sw;
    private WebViewClient client;
    private String about, help;

    private void openAbout() {
        main = meTab();
        page = open(main, R.id.v_about);
        wv = page.findViewById(R.id.wv);
        sw = shadowOf(wv);
        client = sw.getWebViewClient();
        // Both URLs are built with the same Oola builder the app uses, so the asserts can compare
        // exact strings.
        about = Oola.with(page).genUrl(M.htAbout);
        help = Oola.with(page).genUrl(M.htHelp);
        // Seeds the shadow history with the about page as its first entry, which the
        // back-navigation checks count on.
        sw.pushEntryToHistory(about);
    }

    /**
     * Fires started and then finished, as a WebView does for a load that succeeds, then lets 1000
     * ms of delayed work run so the views the screen switches after a load have settled.
     */
    private void load(String url) {
        client.onPageStarted(wv, url, null);
        client.onPageFinished(wv, url);
        Driver.idleFor(1000);
    }

    /**
     * isShown is true only when the view and all its ancestors are visible and attached, so a
     * hidden parent also makes it false.
     */
    private boolean shown(int id) {
        return page.findViewById(id).isShown();
    }

    @Test
    public void aboutPageTitleLoadingPullToRefreshAndBackThroughHistory() {
        openAbout();
        assertEquals(about, sw.getLastLoadedUrl());
        assertEquals("关于我们", text(page, R.id.tv_title));
        // Before any load, the loading view is up and the share button is hidden.
        assertTrue(shown(R.id.v_back) && shown(R.id.toolbar) && shown(R.id.v_loading));
        assertFalse(shown(R.id.share));
        load(about);
        sw.getWebChromeClient().onReceivedTitle(wv, "关于我们");
        assertEquals("关于我们", text(page, R.id.tv_title));
        // After a finished load, the web view is visible and the csv view is not.
        assertTrue(shown(R.id.wv));
        assertFalse(shown(R.id.csv));

        JS js = js(wv);
        PullToRefreshScrollView ptr = page.findViewById(R.id.ptrsv);
        // Per the asserts, mode 1 gives PULL_FROM_START, 2 gives another enabled mode and 0 gives
        // DISABLED.
        js.setWebPullMode(1);
        Driver.idleFor(100);
        assertEquals(Mode.PULL_FROM_START, ptr.getMode());
        // Starting a refresh makes the screen call the page's pullWeb script, with 0 in mode 1 and
        // with 1 in mode 2.
        ptr.setRefreshing(false);
        assertEquals("javascript:pullWeb(0);", sw.getLastLoadedUrl());
        // The page ends the refresh through the bridge; the screen does not stop it on its own.
        js.onWebPullEnd(0);
        Driver.idleFor(100);
        assertFalse(ptr.isRefreshing());
        js.setWebPullMode(2);
        Driver.idleFor(100);
        ptr.setRefreshing(false);
        assertEquals("javascript:pullWeb(1);", sw.getLastLoadedUrl());
        js.setWebPullMode(0);
        Driver.idleFor(100);
        assertEquals(Mode.DISABLED, ptr.getMode());

        // the page's help link, then back twice: back to about, then the page closes
        assertFalse(client.shouldOverrideUrlLoading(wv, help));
        // shouldOverrideUrlLoading returned false, so the WebView would follow help itself; the
        // history entry and the visited callback act out that navigation.
        sw.pushEntryToHistory(help);
        client.doUpdateVisitedHistory(wv, help, false);
        // With two history entries, back goes back in the web view instead of closing the screen.
        page.onBackPressed();
        assertEquals(about, wv.getUrl());
        assertFalse(page.isFinishing());
        // Nothing is left to go back to, so the toolbar back button finishes the page.
        page.findViewById(R.id.v_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void tabPageKeepsPullOffUntilThePageSetsAMode() {
        View tab = tab(Driver.launch(MainActivity.class), R.id.rb_make_money);
        // The make-money tab's pull stays off until the page's script sets a mode.
        assertFalse(((PullToRefreshScrollView) tab.findViewById(R.id.ptrsv)).isPullToRefreshEnabled());
    }

    @Test
    public void failedLinkReloadAnchorAppSchemeMailtoAndTaskList() {
        openAbout();
        // a link that fails: the fail view, whose reload brings the page back
        load(about);
        // An error arriving between start and finish marks this load as failed, even though
        // onPageFinished still follows.
        client.onPageStarted(wv, help, null);
        client.onReceivedError(wv, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", help);
        client.onPageFinished(wv, help);
        assertTrue(shown(R.id.v_loading_fail));
        // The pull container becomes INVISIBLE rather than GONE while the fail view is up, and the
        // title falls back to the fixed default text.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.ptrsv).getVisibility());
        assertEquals("试客", text(page, R.id.tv_title));
        page.findViewById(R.id.v_reload).performClick();
        // The reload button calls WebView.reload exactly once; the load(help) that follows acts
        // out that reload succeeding.
        assertEquals(1, sw.getReloadInvocations());
        load(help);
        assertFalse(shown(R.id.csv));
        assertTrue(shown(R.id.wv));
        // an in-page anchor visit is undone at once
        sw.pushEntryToHistory(about + "#help");
        // A visit to the same page with a hash must leave the WebView back on the plain about URL.
        client.doUpdateVisitedHistory(wv, about + "#help", false);
        assertEquals(about, wv.getUrl());

        // The app-scheme link is handled by the client: the query is turned into a full URL with
        // genUrl and opened as a new page with an empty title and back enabled.
        assertTrue(client.shouldOverrideUrlLoading(wv, "com.ixsaza.youshike://open?c=Com&a=htHelp"));
        JsonObject opened = page(started());
        assertEquals(Oola.with(page).genUrl("?c=Com&a=htHelp"), opened.get("url").getAsString());
        assertEquals("", opened.get("title").getAsString());
        assertTrue(opened.get("back").getAsBoolean());

        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:help@example.com"));
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, with the
        // address taken from the mailto link.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // another host's page opens in the browser, away from the bridge
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://other.example/a.html"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/a.html", browser.getDataString());

        // the task list link: the main task tab (no toolbar) loads it, a page with a toolbar closes
        String tasks = Oola.with(page).genUrl(M.htFreeList);
        WebView tab = tab(main, R.id.rb_make_money).findViewById(R.id.wv);
        // Inside the main activity's tab, the task list URL is left to the WebView and main stays
        // open.
        assertFalse(shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, tasks));
        assertFalse(main.isFinishing());
        // This null check works because TestApp clears EventBus's default instance at each app
        // start, so no sticky event survives from an earlier test.
        assertNull(EventBus.getDefault().getStickyEvent(NewTaskEvent.class));
        // On a page with a toolbar, the same URL is handled by the client: the page closes and a
        // sticky NewTaskEvent is posted.
        assertTrue(client.shouldOverrideUrlLoading(wv, tasks));
        assertTrue(page.isFinishing());
        assertNotNull(EventBus.getDefault().getStickyEvent(NewTaskEvent.class));
    }
}
