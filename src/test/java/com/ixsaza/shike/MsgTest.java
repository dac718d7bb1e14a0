/*
 * Checks the message list reached from the Me tab and where each message code leads. openMessages
 * waits for the unread badges, opens the list and waits for its 12 entries; list() reads the
 * adapter's backing list. tap() finds a message by its "j" field, scrolls it into view and clicks
 * it. extras() flattens a start intent's extras for substring checks.
 */
package com.ixsaza.shike;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixsaza.shike.activities.CashDetailActivity;
import com.ixsaza.shike.activities.IncomeDetailActivity;
import com.ixsaza.shike.activities.InviteIncomeDetailActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.activities.MsgActivity;
import com.ixsaza.shike.activities.MsgDetailActivity;
import com.ixsaza.shike.activities.MyTaskActivity;
import com.ixsaza.shike.activities.RaffleTimesRecordActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.adapters.RecyclerAdapter;
import com.ixsaza.shike.api.Oola;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messages. */
@RunWith(RobolectricTestRunner.class)
public class MsgTest {

    /**
     * Set by openMessages and read afterwards for the badges and the lottery tab.
     */
    private MainActivity main;

    private MsgActivity openMessages() {
        main = Driver.launch(MainActivity.class);
        main.findViewById(R.id.rb_me).performClick();
        // Both unread marks must be visible before the list opens, so their later disappearance
        // shows opening the list cleared them.
        Driver.waitFor(() -> main.findViewById(R.id.mesunum).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.red_dot).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.v_msg).performClick();
        MsgActivity msg = Driver.follow();
        Driver.waitFor(() -> list(msg).size() == 12);
        return msg;
    }

    @SuppressWarnings("unchecked")
    private static List<JsonObject> list(MsgActivity msg) {
        // Reads the adapter's public list field directly; the cast is unchecked, so a different
        // item type fails only when an element is read.
        return ((RecyclerAdapter<JsonObject>) ((RecyclerView) msg.findViewById(R.id.rv_msg)).getAdapter()).list;
    }

    /** Taps the row of the message with this j. */
    private static void tap(MsgActivity msg, int j) {
        RecyclerView rv = msg.findViewById(R.id.rv_msg);
        int pos = 0;
        // Searches adapter positions, not laid-out rows; a j that no message has runs past the end
        // and throws IndexOutOfBoundsException.
        while (list(msg).get(pos).get("j").getAsInt() != j) {
            pos++;
        }
        final int at = pos;
        // Scrolling first and waiting for the view holder makes sure rows below the visible area
        // are bound before the click.
        rv.scrollToPosition(at);
        Driver.waitFor(() -> rv.findViewHolderForAdapterPosition(at) != null);
        rv.findViewHolderForAdapterPosition(at).itemView.performClick();
    }

    private static String extras(Intent intent) {
        StringBuilder sb = new StringBuilder();
        Bundle b = intent.getExtras();
        for (String key : b.keySet()) {
            // Each extra becomes key=value; so a match can include the closing semicolon:
            // "type=1;" matches type 1 but not type 10.
            sb.append(key).append('=').append(b.get(key)).append(';');
        }
        return sb.toString();
    }

    @Test
    public void messagesFromMe() {
        MsgActivity msg = openMessages();
        // Opening the list sets the server account's unread count to 0, which then hides the red
        // dot and the badge.
        assertEquals(0, TestApp.server.store().account(Integer.parseInt(Oola.mid)).unread);
        Driver.waitFor(() -> main.findViewById(R.id.red_dot).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.mesunum).getVisibility());
        RecyclerView rv = msg.findViewById(R.id.rv_msg);
        Driver.waitFor(() -> rv.getChildCount() > 0);
        assertEquals("活动奖励", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        tap(msg, 1);
        MsgDetailActivity detail = Driver.follow();
        assertTrue(Driver.texts(detail.getWindow().getDecorView())
                .containsAll(List.of("欢迎使用试客", "完成任务即可赚取现金，满5元可提现。")));

        // Cached first: with no network a new list still shows the last messages.
        shadowOf(msg.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A new list started while offline must still hold all 12 messages.
        MsgActivity again = Driver.start(new Intent(msg, MsgActivity.class));
        assertEquals(12, list(again).size());
    }

    @Test
    public void eachCodeLeadsToItsScreen() {
        MsgActivity msg = openMessages();
        // Each route gives a message j, the screen it must start, and text its extras must
        // contain; the empty string accepts any extras.
        Object[][] routes = {
                {1, MsgDetailActivity.class, "欢迎使用试客"},
                {3, IncomeDetailActivity.class, "type=1;"},
                {4, CashDetailActivity.class, "13800001234"},
                {5, MyTaskActivity.class, ""},
                {6, IncomeDetailActivity.class, "type=2;"},
                {7, WebViewActivity.class, "a=htMTask"},
                {8, WebViewActivity.class, "a=htMTask"},
                {9, RaffleTimesRecordActivity.class, "type=2;"},
                {10, WebViewActivity.class, "a=htMyTask"},
                {11, InviteIncomeDetailActivity.class, "ID=501;"},
        };
        for (Object[] route : routes) {
            tap(msg, (Integer) route[0]);
            Intent started = shadowOf(Driver.app()).getNextStartedActivity();
            assertEquals("j " + route[0], ((Class<?>) route[1]).getName(), started.getComponent().getClassName());
            assertTrue("j " + route[0] + ": " + extras(started), extras(started).contains((String) route[2]));
        }
        // Message j 0 starts nothing.
        tap(msg, 0);
        Driver.idleFor(500);
        assertNull(shadowOf(Driver.app()).getNextStartedActivity());

        // Message j 2 closes the list and switches the main screen to the lottery tab.
        tap(msg, 2);
        Driver.idleFor(500);
        assertTrue(msg.isFinishing());
        assertTrue(((RadioButton) main.findViewById(R.id.rb_invite)).isChecked());
    }
}
