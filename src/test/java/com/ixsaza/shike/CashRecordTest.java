/*
 * Checks the cash record list and its detail screen against the test server's seeded records.
 * launch opens the Me tab and keeps the store account so a test can add or clear records before
 * openRecords starts the list screen. row forces a layout so recycled item views exist, and
 * detailNotice opens a record's detail and checks it against its row. network toggles the
 * connection the app sees, to exercise the fail, retry, cached and empty states.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixsaza.shike.activities.CashDetailActivity;
import com.ixsaza.shike.activities.CashRecordActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.server.Store;
import com.ixsaza.shike.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Cash records and detail. */
@RunWith(RobolectricTestRunner.class)
public class CashRecordTest {

    private MainActivity main;
    private Store.Account acc;

    /** The app on its Me tab; the new account holds the seed's paid (3.00) and failed (2.00) records. */
    private void launch() {
        main = Driver.launch(MainActivity.class);
        acc = TestApp.server.store().account(Integer.parseInt(Prefs.with(main).getString("mid", "")));
        ((RadioButton) main.findViewById(R.id.rb_me)).performClick();
    }

    /**
     * Clicking the Me row only fires an intent; the test waits for it, checks its class and starts
     * it through to resumed.
     */
    private CashRecordActivity openRecords() {
        main.findViewById(R.id.v_cash_record).performClick();
        final Intent[] next = new Intent[1];
        Driver.waitFor(() -> (next[0] = shadowOf(Driver.app()).getNextStartedActivity()) != null);
        assertEquals(CashRecordActivity.class.getName(), next[0].getComponent().getClassName());
        return Driver.start(next[0]);
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.rv_record);
    }

    private static View row(Activity a, int position) {
        RecyclerView rv = list(a);
        // Without an explicit measure and layout the RecyclerView holds no view holders; 4000 px
        // tall leaves room for every record row, so the lookup below finds each position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) Driver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // On installs a connected Wi-Fi network; off clears it, so the app sees no network at all.
        shadowOf(cm).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * The row is looked up again for each comparison, since laying the list out can rebind the
     * views.
     */
    private static String detailNotice(Activity records, int position, String status) {
        row(records, position).performClick();
        Intent next = shadowOf(Driver.app()).getNextStartedActivity();
        assertEquals(CashDetailActivity.class.getName(), next.getComponent().getClassName());
        CashDetailActivity detail = Driver.start(next);
        View root = detail.getWindow().getDecorView();
        // The detail screen must repeat the row's amount and type text, and shows the given
        // status.
        assertEquals(text(row(records, position), R.id.tv_money), text(root, R.id.money));
        assertEquals(text(row(records, position), R.id.tv_type), text(root, R.id.info));
        assertEquals(status, text(root, R.id.sta));
        return text(root, R.id.tv_notice);
    }

    @Test
    public void recordsGroupedByDateWithStatusAndDetail() {
        launch();
        Store.Cash pending = new Store.Cash();
        pending.id = 99;
        // The time is in seconds; sixty seconds after the paid record keeps both on the same date.
        pending.time = 1714700060; // a minute after the seed's paid record: the same day
        pending.type = 1;
        // Amounts are stored in cents: 1050 shows as "10.50元".
        pending.cents = 1050;
        pending.sta = 1;
        pending.ai = "zhangsan@example.com";
        acc.cash.add(pending);

        final CashRecordActivity records = openRecords();
        // The new record plus the two seeded ones make three rows, newest first with the failed
        // record at the top.
        Driver.waitFor(() -> list(records).getAdapter().getItemCount() == 3);
        View failed = row(records, 0), inProgress = row(records, 1), paid = row(records, 2);
        assertEquals("提现失败", text(failed, R.id.tv_status));
        // The failed record's type shows the WeChat nickname masked to four characters, while the
        // Alipay one shows its masked account.
        assertEquals("微信红包(wxus***)", text(failed, R.id.tv_type));
        assertEquals("2.00元", text(failed, R.id.tv_money));
        assertEquals("提现中", text(inProgress, R.id.tv_status));
        assertEquals("支付宝(zha****.com)", text(inProgress, R.id.tv_type));
        assertEquals("10.50元", text(inProgress, R.id.tv_money));
        assertEquals("已到帐", text(paid, R.id.tv_status));
        assertEquals(text(inProgress, R.id.tv_time), text(paid, R.id.tv_time));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.vg_time).getVisibility());
        assertEquals(View.VISIBLE, inProgress.findViewById(R.id.vg_time).getVisibility());
        // The paid record shares the in-progress record's date, so only the first row of that date
        // shows the date header.
        assertEquals(View.GONE, paid.findViewById(R.id.vg_time).getVisibility());
        // The status view hides once records have loaded.
        assertEquals(View.GONE, records.findViewById(R.id.csv).getVisibility());

        assertEquals(records.getString(R.string.cash_detail_fail_notice), detailNotice(records, 0, "提现失败"));
        assertEquals(records.getString(R.string.cash_detail_progress_notice), detailNotice(records, 1, "提现中"));
        assertEquals(records.getString(R.string.cash_detail_success_notice), detailNotice(records, 2, "已到帐"));
    }

    @Test
    public void failRetryCachedFirstAndEmpty() {
        launch();
        network(false);
        final CashRecordActivity offline = openRecords();
        // Opened offline with nothing cached, the list is empty and the fail view offers a reload.
        assertEquals(0, list(offline).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.v_loading_fail).getVisibility());

        network(true);
        offline.findViewById(R.id.v_reload).performClick();
        // Reloading once the network is back fills the list with the two seeded records.
        Driver.waitFor(() -> list(offline).getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, offline.findViewById(R.id.csv).getVisibility());

        network(false); // the cached list shows at once, with no fail view over it
        CashRecordActivity cached = openRecords();
        // Offline, the records from the last answer show at once and no fail view covers them.
        assertEquals(2, list(cached).getAdapter().getItemCount());
        assertEquals("提现失败", text(row(cached, 0), R.id.tv_status));
        assertEquals(View.GONE, cached.findViewById(R.id.v_loading_fail).getVisibility());

        network(true);
        // Clearing the store and reopening online gives an empty answer, which shows the empty
        // notice instead of the fail view.
        acc.cash.clear();
        final CashRecordActivity empty = openRecords();
        Driver.waitFor(() -> list(empty).getAdapter().getItemCount() == 0
                && empty.findViewById(R.id.v_empty).getVisibility() == View.VISIBLE);
        assertEquals("暂无提现记录", text(empty.getWindow().getDecorView(), R.id.v_empty));
        assertEquals(View.GONE, empty.findViewById(R.id.v_loading_fail).getVisibility());
    }
}
