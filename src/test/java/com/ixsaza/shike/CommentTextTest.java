/*
 * Exercises the two input dialogs a web page opens through the app's JS bridge: the comment box
 * and the free-task text box. shown calls the bridge on the Discover tab's WebView and returns the
 * dialog that appears. The comment test stands up a local HTTP endpoint that records each post and
 * answers a reply the test can swap, then checks what was posted and the callback URL loaded back
 * into the page.
 */
package com.ixsaza.shike;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.api.JS;
import com.ixsaza.shike.views.CommentDialog;
import com.ixsaza.shike.views.TextDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.ixsaza.shike.Driver.toast;
import static com.ixsaza.shike.RecordsScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A page's comment box (CommentDialog) and free-task text (TextDialog). */
@RunWith(RobolectricTestRunner.class)
public class CommentTextTest {

    /**
     * Started by the comment test and stopped after each test, so its port is released.
     */
    private HttpServer endpoint;

    @After
    public void stop() {
        if (endpoint != null) {
            endpoint.stop(0);
        }
    }

    private static Dialog shown(WebView wv, boolean comment, String json) {
        JS js = js(wv);
        if (comment) {
            js.sendComment(json);
        } else {
            js.sendFreeTask();
        }
        // Half a second of looper time lets the bridge post the dialog to the main thread and show
        // it.
        Driver.idleFor(500);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void commentIsPostedWhereThePageSaysAndTheOutcomeReported() throws Exception {
        // the comment endpoint a page names: records each post and answers reply[0]
        List<String> posts = new CopyOnWriteArrayList<>();
        // A one-element array lets the handler read a reply the test replaces later.
        String[] reply = {"{\"code\":1,\"msg\":\"成功\"}"};
        // Port 0 takes any free local port; the real one is read back when building the request.
        endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.createContext("/", ex -> {
            // Each post is recorded as its query string, a space, then its URL-decoded body, so
            // the assertions can check both parts.
            posts.add(ex.getRequestURI().getQuery() + " " + URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
            byte[] body = reply[0].getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        endpoint.start();
        // The page names the endpoint, the c and a values sent as the query, and the fields
        // posted; con is replaced by what the user types.
        String request = "{\"url\":\"http://127.0.0.1:" + endpoint.getAddress().getPort()
                + "/bbs.php\",\"c\":\"Com\",\"a\":\"comment\",\"fmid\":\"100001\",\"con\":\"旧的\"}";
        WebView wv = tab(Driver.launch(MainActivity.class), R.id.rb_discover).findViewById(R.id.wv);
        CommentDialog dialog = (CommentDialog) shown(wv, true, request);
        assertTrue(dialog.isShowing());
        EditText box = dialog.findViewById(R.id.et_comment);
        // A box of spaces counts as empty: it is refused with a tip and nothing is posted.
        box.setText("   ");
        dialog.findViewById(R.id.v_publish).performClick();
        Driver.idleFor(500);
        assertEquals("评论内容不能为空", toast());
        assertTrue(posts.isEmpty());

        box.setText("好玩, it's fun");
        dialog.findViewById(R.id.v_publish).performClick();
        until(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:onEndSendComment"));
        // The apostrophe is escaped for the JavaScript string, while the posted body carries it
        // unescaped.
        assertEquals("javascript:onEndSendComment('1','好玩, it\\'s fun');", shadowOf(wv).getLastLoadedUrl());
        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("c=Com&a=comment "));
        assertTrue(posts.get(0), posts.get(0).contains("\"con\":\"好玩, it's fun\"") && posts.get(0).contains("\"fmid\":\"100001\""));
        Driver.idleFor(500);
        assertFalse(dialog.isShowing());

        // refused: the server's message as a tip and to the page; the box stays open
        reply[0] = "{\"code\":0,\"msg\":\"评论太频繁\"}";
        // A second request reuses the same dialog, with the box emptied.
        assertSame(dialog, shown(wv, true, request));
        assertEquals("", box.getText().toString());
        box.setText("再评一次");
        dialog.findViewById(R.id.v_publish).performClick();
        until(() -> posts.size() == 2 && shadowOf(wv).getLastLoadedUrl().contains("'0'"));
        assertEquals("javascript:onEndSendComment('0','评论太频繁');", shadowOf(wv).getLastLoadedUrl());
        assertEquals("评论太频繁", toast());
        // On a refusal the server's message reaches both the page and a tip, and the box stays
        // open for another try.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void freeTaskTextNeedsFiveCharacters() {
        WebView wv = tab(Driver.launch(MainActivity.class), R.id.rb_discover).findViewById(R.id.wv);
        TextDialog dialog = (TextDialog) shown(wv, false, null);
        EditText text = dialog.findViewById(R.id.et_text);
        View commit = dialog.findViewById(R.id.v_commit);
        // Commit starts disabled: four characters leave it disabled, six enable it.
        assertFalse(commit.isEnabled());
        text.setText("关注公众");
        assertFalse(commit.isEnabled());
        text.setText("关注'公众号");
        assertTrue(commit.isEnabled());
        commit.performClick();
        // Committing passes the text to the page with its apostrophe escaped and closes the
        // dialog.
        assertEquals("javascript:onEndSendFreeTask('关注\\'公众号');", shadowOf(wv).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
    }
}
