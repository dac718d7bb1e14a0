/*
 * Drives the main screen's four tabs and its Me tab under Robolectric against the test server.
 * shown() finds the one visible tab fragment, and page() reads the last address its web view
 * loaded. Tab switches come from radio clicks, the lottery button and a sticky DoTaskEvent. Tests
 * also cover recreation from saved state, the double back press to exit, and the Me screen's
 * cached-then-fetched profile with the screens its rows open. The Me profile tests change server
 * account fields, then reach the new values through a resume, a simulated pull or a fresh login.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixsaza.shike.activities.BindPhoneActivity;
import com.ixsaza.shike.activities.BindWechatActivity;
import com.ixsaza.shike.activities.CashInfoActivity;
import com.ixsaza.shike.activities.CashRecordActivity;
import com.ixsaza.shike.activities.ChangeUserActivity;
import com.ixsaza.shike.activities.IncomeActivity;
import com.ixsaza.shike.activities.LoadingActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.activities.MsgActivity;
import com.ixsaza.shike.activities.MyTaskActivity;
import com.ixsaza.shike.activities.PointCenterActivity;
import com.ixsaza.shike.activities.ProfileActivity;
import com.ixsaza.shike.activities.RaffleTimesRecordActivity;
import com.ixsaza.shike.activities.RelationActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.event.DoTaskEvent;
import com.ixsaza.shike.fragments.MeFragment;
import com.ixsaza.shike.fragments.WebViewFragment;
import com.ixsaza.shike.server.Store;
import com.ixsaza.shike.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

import static com.ixsaza.shike.Driver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main tabs (with the FinishLogic behind the double back), the Me screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Prefs for the app under test; the stored "mid" selects the server account.
     */
    private static Prefs prefs() {
        return Prefs.with(Driver.app());
    }

    private static Store.Account account() {
        // An absent mid gives "", which makes parseInt throw NumberFormatException.
        return TestApp.server.store().account(Integer.parseInt(prefs().getString("mid", "")));
    }

    /**
     * Returns the single visible fragment, or null when none is visible, and fails as soon as a
     * second visible one is found.
     */
    private static Fragment shown(MainActivity main) {
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                assertNull("one tab at a time", shown);
                shown = f;
            }
        }
        return shown;
    }

    private static String page(MainActivity main) {
        // Assumes the visible fragment has a web view with id wv, so it is only called while a web
        // tab is shown.
        return shadowOf((WebView) shown(main).getView().findViewById(R.id.wv)).getLastLoadedUrl();
    }

    private static void tab(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling with zero delay runs the work the click queued, so the tab switch has finished
        // before the caller checks it.
        Driver.idleFor(0);
    }

    private static boolean checked(MainActivity main, int id) {
        return ((RadioButton) main.findViewById(id)).isChecked();
    }

    private static View me(MainActivity main) {
        // The first MeFragment in the manager is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MeFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no Me tab");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The user's pull on the Me screen: the layout shows its spinner and tells its listener. */
    private static void pull(View me) throws Exception {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) me.findViewById(R.id.srl);
        // setRefreshing(true) only shows the spinner and does not call the refresh listener, so
        // the private mListener field is read by reflection and called directly, as a real pull
        // would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
    }

    private static void waitText(View root, int id, String text) {
        Driver.waitFor(() -> text.equals(text(root, id)));
    }

    private static Intent click(View me, int id) {
        me.findViewById(id).performClick();
        // Returns the next queued start, or null when the click started nothing, which the phone
        // and change-user checks rely on.
        return shadowOf(Driver.app()).getNextStartedActivity();
    }

    private static void assertOpens(View me, int id, Class<? extends Activity> screen) {
        assertEquals(screen.getName(), click(me, id).getComponent().getClassName());
    }

    @Test
    public void fourTabsShowTheirPagesAndEventsSwitchThem() {
        MainActivity main = Driver.launch(MainActivity.class);
        // The task list tab is shown first, with its toolbar hidden.
        assertTrue(page(main).contains("a=htFreeList"));
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.toolbar).getVisibility());
        // Tabs behave as one radio group: checking one unchecks the one before it.
        tab(main, R.id.rb_invite);
        assertTrue(page(main).contains("a=htDoLot"));
        assertFalse(checked(main, R.id.rb_make_money));
        tab(main, R.id.rb_discover);
        assertTrue(page(main).contains("a=htDiscover"));
        // Unlike the task tab, the discover page shows its title text.
        assertTrue(Driver.texts(shown(main).getView()).contains(main.getString(R.string.main_tab_discover)));
        tab(main, R.id.rb_me);
        assertTrue(shown(main) instanceof MeFragment);
        assertFalse(checked(main, R.id.rb_discover));

        // the lottery button on Me, and a DoTaskEvent (as the messages and withdraw screens post it)
        me(main).findViewById(R.id.htDoLot).performClick();
        Driver.idleFor(0);
        assertTrue(checked(main, R.id.rb_invite) && !checked(main, R.id.rb_me));
        assertTrue(page(main).contains("a=htDoLot"));
        // A sticky event is used, so it switches to the task tab; the assertion below then
        // requires the sticky copy to be removed, so it is not delivered again later.
        EventBus.getDefault().postSticky(new DoTaskEvent());
        Driver.idleFor(0);
        assertTrue(checked(main, R.id.rb_make_money));
        assertTrue(page(main).contains("a=htFreeList"));
        assertNull(EventBus.getDefault().getStickyEvent(DoTaskEvent.class));

        // unread messages: the red dot on the Me tab and the badge on the messages row
        account().unread = 2;
        tab(main, R.id.rb_me);
        View dot = main.findViewById(R.id.red_dot);
        Driver.waitFor(() -> "2".equals(text(me(main), R.id.mesunum)));
        assertEquals(View.VISIBLE, dot.getVisibility());
        assertEquals(View.VISIBLE, me(main).findViewById(R.id.mesunum).getVisibility());
        account().unread = 0;
        // Leaving and returning to Me is what fetches the cleared count, so both marks hide.
        tab(main, R.id.rb_invite);
        tab(main, R.id.rb_me);
        Driver.waitFor(() -> dot.getVisibility() == View.GONE);
        assertEquals(View.GONE, me(main).findViewById(R.id.mesunum).getVisibility());
    }

    @Test
    public void recreatedFromSavedStateShowsOneSetOfTabs() {
        Driver.launch(MainActivity.class);
        android.os.Bundle saved = new android.os.Bundle();
        Robolectric.buildActivity(MainActivity.class).setup().saveInstanceState(saved);
        // Restored with the saved bundle, the screen must hold exactly two fragments, so tabs
        // restored from state are not added a second time.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals(2, again.getSupportFragmentManager().getFragments().size());
        assertTrue(page(again).contains("a=htFreeList"));
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsAndTheNextStartLogsInAgain() {
        MainActivity main = Driver.launch(MainActivity.class);
        // First press only shows the exit tip toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.touch_again_exit), toast());
        assertFalse(main.isFinishing());
        // After 2100 ms the first press has expired, so this press toasts again (two toasts)
        // instead of exiting.
        Driver.idleFor(2100);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // 1500 ms after that press it is within two seconds, so this third press finishes with no
        // new toast.
        Driver.idleFor(1500);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());

        Intent launcher = Driver.app().getPackageManager().getLaunchIntentForPackage(Driver.app().getPackageName());
        // After the exit, the launcher entry finishes at once and starts LoadingActivity, so the
        // next start goes through login again.
        assertTrue(Driver.start(launcher).isFinishing());
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(Driver.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meShowsCachedProfileThenTheServersAndRowsOpenTheirScreens() throws Exception {
        MainActivity first = Driver.launch(MainActivity.class);
        Store.Account acc = account();
        tab(first, R.id.rb_me);
        // The first launch fetches and shows the server's nick and id.
        waitText(me(first), R.id.tv_name, acc.nick);
        assertEquals(String.valueOf(acc.mid), text(me(first), R.id.tv_id));

        // the cached profile at once; the load on resume fails without a tip, the user's pull with one
        String cached = acc.nick;
        // The nick changes only on the server, so a screen still showing the old one proves the
        // cache was used.
        acc.nick = "改过的昵称";
        ConnectivityManager cm = (ConnectivityManager) Driver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The second screen starts while offline: it shows the cached nick and no phone, and the
        // failed load on resume shows no toast.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tab(main, R.id.rb_me);
        View me = me(main);
        assertEquals(first.getString(R.string.me_phone_bind_notice), text(me, R.id.phone));
        assertEquals(cached, text(me, R.id.tv_name));
        assertNull(ShadowToast.getLatestToast());
        pull(me);
        // Pulling while offline does show the network error toast.
        assertEquals(main.getString(R.string.net_error), toast());
        shadowOf(cm).setActiveNetworkInfo(online);
        pull(me);
        waitText(me, R.id.tv_name, "改过的昵称");
        acc.nick = "回来时的昵称";
        // Pausing and resuming reloads the profile, picking up the newer nick.
        controller.pause().resume();
        waitText(me, R.id.tv_name, "回来时的昵称");

        assertOpens(me, R.id.v_profile, ProfileActivity.class);
        assertOpens(me, R.id.v_bind_phone, BindPhoneActivity.class);
        assertOpens(me, R.id.v_bind_wechat, BindWechatActivity.class);
        assertOpens(me, R.id.v_income, IncomeActivity.class);
        assertOpens(me, R.id.v_cash_record, CashRecordActivity.class);
        assertOpens(me, R.id.v_my_task, MyTaskActivity.class);
        assertOpens(me, R.id.v_point_center, PointCenterActivity.class);
        assertOpens(me, R.id.v_cash_info, CashInfoActivity.class);
        assertOpens(me, R.id.v_msg, MsgActivity.class);
        assertOpens(me, R.id.v_raffle_times_record, RaffleTimesRecordActivity.class);
        // Fans and following both open RelationActivity, told apart by the extra "type", 1 and 2.
        assertEquals(1, click(me, R.id.v_fans).getIntExtra("type", 0));
        Intent followed = click(me, R.id.v_attention);
        assertEquals(RelationActivity.class.getName(), followed.getComponent().getClassName());
        assertEquals(2, followed.getIntExtra("type", 0));
        Intent about = click(me, R.id.v_about);
        assertEquals(WebViewActivity.class.getName(), about.getComponent().getClassName());
        assertTrue(about.getStringExtra(WebViewFragment.EXTRA_DATA).contains("a=htAbout"));
        // no phone bound: changing user asks first
        assertNull(click(me, R.id.v_change_user));
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog starts ChangeUserActivity.
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(ChangeUserActivity.class.getName(),
                shadowOf(Driver.app()).getNextStartedActivity().getComponent().getClassName());

        // phone bound: shown masked, the bind row does nothing, change user goes straight on;
        // WeChat bound and following: its nick masked
        acc.phone = "13812345678";
        // The pull fetches these values; the phone keeps its first three and last four digits
        // (138****5678) and the WeChat nick its first four characters followed by three asterisks.
        acc.wx = 3;
        acc.wxnick = "wxuser01";
        pull(me);
        waitText(me, R.id.phone, "138****5678");
        assertEquals("wxus***", text(me, R.id.wx));
        assertEquals(View.GONE, me.findViewById(R.id.phone_go).getVisibility());
        // With a phone bound, the bind row's arrow is hidden and tapping the row starts nothing.
        assertNull(click(me, R.id.v_bind_phone));
        assertOpens(me, R.id.v_change_user, ChangeUserActivity.class);
    }

    @Test
    public void loginFlagsShowOrHideTheWechatAndChangeUserRows() {
        // Both flags are turned off before launch, so the WeChat and change-user rows start
        // hidden.
        TestApp.server.store().ffWx = false;
        TestApp.server.store().ffPc = false;
        View me = me(Driver.launch(MainActivity.class));
        assertEquals(View.GONE, me.findViewById(R.id.v_bind_wechat).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.wx_line).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.change_user_layout).getVisibility());

        TestApp.server.store().ffWx = true;
        TestApp.server.store().ffPc = true;
        // Restoring the flags takes a new pass through LoadingActivity, which must lead on to
        // MainActivity with both rows visible.
        Driver.start(new Intent(Driver.app(), LoadingActivity.class));
        Activity next = Driver.follow();
        assertTrue(next instanceof MainActivity);
        me = me((MainActivity) next);
        assertEquals(View.VISIBLE, me.findViewById(R.id.v_bind_wechat).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.wx_line).getVisibility());
        assertEquals(View.VISIBLE, me.findViewById(R.id.change_user_layout).getVisibility());
    }
}
