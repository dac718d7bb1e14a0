/*
 * Drives the income screens under Robolectric and checks each shown figure against the test
 * server's Store. openIncome goes from the main screen's Me tab to the income screen and records
 * the logged-in account, which money() and the balance checks then read. row() taps a view and
 * takes the screen it opens, and tap() picks a list row by its text. The tests cover the figures
 * and their detail lists, the cached figures shown offline, the invite row behind its flag, and
 * the invite income tabs with one friend's timeline.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixsaza.shike.activities.IncomeActivity;
import com.ixsaza.shike.activities.IncomeDetailActivity;
import com.ixsaza.shike.activities.InviteIncomeActivity;
import com.ixsaza.shike.activities.InviteIncomeDetailActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.activities.MsgDetailActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.fragments.WebViewFragment;
import com.ixsaza.shike.server.Store;
import com.ixsaza.shike.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Income, invite income. */
@RunWith(RobolectricTestRunner.class)
public class IncomeTest {

    /**
     * Only openIncome sets this, so money() and the balance assertions need openIncome to have run
     * first in the same test.
     */
    private Store.Account account;

    private IncomeActivity openIncome() {
        MainActivity main = Driver.launch(MainActivity.class);
        main.findViewById(R.id.rb_me).performClick();
        // The account is keyed by Oola.mid parsed as an int, so a mid that is not numeric fails
        // here with NumberFormatException.
        account = TestApp.server.store().account(Integer.parseInt(Oola.mid));
        main.findViewById(R.id.v_income).performClick();
        return Driver.follow();
    }

    /**
     * T is inferred from the caller's variable, so a click that opens a different screen fails
     * with a ClassCastException at the caller's assignment, not inside this method.
     */
    private static <T extends Activity> T row(Activity from, int id) {
        from.findViewById(id).performClick();
        return Driver.follow();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Expected text is built with the same Store.money formatting the screen is compared against;
     * null is passed for the figure checked in pt_m_all.
     */
    private String money(String kind) {
        return Store.money(TestApp.server.store().sum(account, kind));
    }

    /** Waits for the list's rows and taps the one showing name. */
    private static void tap(RecyclerView rv, String name) {
        // Rows arrive asynchronously, so the wait needs at least one laid-out child, and only
        // attached children are searched; a matching row that is not laid out ends in the
        // AssertionError listing the visible texts.
        Driver.waitFor(() -> rv.getChildCount() > 0);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (Driver.texts(rv.getChildAt(i)).contains(name)) {
                rv.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name + " in " + Driver.texts(rv));
    }

    @Test
    public void incomeFiguresAndRows() {
        IncomeActivity income = openIncome();
        // Only the lot figure is waited for; the other three are asserted at once, so they must be
        // filled in the same update.
        Driver.waitFor(() -> (money("lot") + "元").equals(text(income, R.id.lot)));
        assertEquals(money("invite") + "元", text(income, R.id.invite));
        assertEquals(money("other") + "元", text(income, R.id.other));
        assertEquals(money("task") + "元", text(income, R.id.task));
        assertEquals(Store.money(account.balance), text(income, R.id.pt_m));
        assertEquals(money(null), text(income, R.id.pt_m_all));

        IncomeDetailActivity lot = row(income, R.id.v_raffle_income);
        RecyclerView lots = lot.findViewById(R.id.rv_income);
        // Exactly two lot rows are expected, each with its title and amount text, such as the
        // second prize at 2.00.
        Driver.waitFor(() -> lots.getChildCount() == 2);
        assertTrue(Driver.texts(lots).containsAll(List.of("抽奖二等奖", "2.00元", "抽奖三等奖", "1.00元")));

        IncomeDetailActivity other = row(income, R.id.v_other_income);
        RecyclerView others = other.findViewById(R.id.rv_income);
        tap(others, "新手奖励");
        // The first other-income row must open nothing: after a second of idling, no activity
        // start is queued.
        Driver.idleFor(1000);
        assertNull(shadowOf(Driver.app()).getNextStartedActivity());
        tap(others, "五一活动奖励");
        MsgDetailActivity detail = Driver.follow();
        assertEquals("五一活动奖励到账", text(detail, R.id.title));
        assertEquals("恭喜你在五一活动中获得2.50元奖励，已存入余额。", text(detail, R.id.content));

        income.findViewById(R.id.v_task_income).performClick();
        // The task income row opens no native list but a web page, identified by a=htMTask in its
        // extra data.
        Intent page = shadowOf(Driver.app()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra(WebViewFragment.EXTRA_DATA).contains("a=htMTask"));
        assertEquals(View.VISIBLE, income.findViewById(R.id.v_invite).getVisibility());

        // Cached first: with no network a new screen still shows the last figures.
        ConnectivityManager cm = income.getSystemService(ConnectivityManager.class);
        // The network is removed only before the second screen starts, so its matching figures
        // must come from what the first load left behind.
        shadowOf(cm).setActiveNetworkInfo(null);
        IncomeActivity again = Driver.start(new Intent(income, IncomeActivity.class));
        assertEquals(money("lot") + "元", text(again, R.id.lot));
        assertEquals(Store.money(account.balance), text(again, R.id.pt_m));
    }

    @Test
    public void inviteRowOnlyWithFlag() {
        // The flag is set on the server store before the income screen opens, so that screen is
        // built with the invite row hidden.
        TestApp.server.store().ffInv = false;
        IncomeActivity income = openIncome();
        assertEquals(View.GONE, income.findViewById(R.id.v_invite).getVisibility());
        assertEquals(View.GONE, income.findViewById(R.id.invite_line).getVisibility());
    }

    @Test
    public void inviteIncomeTabsAndTimeline() {
        InviteIncomeActivity invite = row(openIncome(), R.id.v_invite);
        assertTrue(Driver.texts(invite.findViewById(R.id.stl_tabs)).containsAll(List.of("成功邀请", "暂未完成任务")));
        RecyclerView[] tabs = new RecyclerView[2];
        for (Fragment f : invite.getSupportFragmentManager().getFragments()) {
            // Each fragment's 1-based "Type" argument picks its array slot; a Type outside 1 to 2
            // would throw ArrayIndexOutOfBoundsException.
            tabs[f.getArguments().getInt("Type") - 1] = f.getView().findViewById(R.id.rv_content);
        }
        // The first tab should list two friends and the second tab one.
        Driver.waitFor(() -> tabs[0].getChildCount() == 2 && tabs[1].getChildCount() == 1);
        assertTrue(Driver.texts(tabs[0]).containsAll(List.of("小红", "1.20元", "老王", "0.80元")));
        assertTrue(Driver.texts(tabs[1]).contains("阿强"));

        // Tapping a friend opens that friend's detail, whose timeline includes the income the
        // friend brought, 1.20.
        tap(tabs[0], "小红");
        InviteIncomeDetailActivity friend = Driver.follow();
        assertEquals("小红", text(friend, R.id.tv_name));
        Driver.waitFor(() -> Driver.texts(friend.findViewById(R.id.vg_content))
                .containsAll(List.of("接受邀请注册", "完成首个任务", "为你带来1.20元收入")));
    }
}
