/*
 * Shows two tabs of records: a winning-record list and a raffle-chance list. A header button posts
 * a sticky DoLotEvent and closes the screen. While started, the activity takes LotEvent objects
 * from EventBus and copies their "num" and "tit" values into the header.
 */
package com.ixsaza.shike.activities;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ixsaza.shike.R;
import com.ixsaza.shike.event.DoLotEvent;
import com.ixsaza.shike.event.LotEvent;
import com.ixsaza.shike.fragments.LotRecordFragment;
import com.ixsaza.shike.fragments.RecordFragment;

import de.greenrobot.event.EventBus;

public class RaffleTimesRecordActivity extends BaseActivity {

    public static final int TYPE_LOT = 2;

    public static final String EXTRA_TYPE = "type";

    private FragmentPagerItemAdapter mPagerAdapter;

    private SmartTabLayout mTabs;

    private ViewPager mViewPager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_raffle_times_record;
    }

    @Override
    protected void findViews() {
        mTabs = (SmartTabLayout) findViewById(R.id.record_tabs);
        mViewPager = (ViewPager) findViewById(R.id.record_pager);
        // The event is sticky, so the screen that receives it can still read it after this
        // activity has finished.
        findViewById(R.id.htDoLot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().postSticky(new DoLotEvent());
                RaffleTimesRecordActivity.this.finish();
            }
        });
    }

    @Override
    protected void init() {
        setTitle(R.string.raffle_times_record_title);

        mPagerAdapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(),
                FragmentPagerItems.with(this)
                        .add("中奖记录", LotRecordFragment.class)
                        .add("抽奖机会记录", RecordFragment.class)
                        .create()
        );

        mViewPager.setAdapter(mPagerAdapter);
        mTabs.setViewPager(mViewPager);

        // Any value under EXTRA_TYPE, whatever it is, opens on the second tab (index 1, the
        // raffle-chance records); without it the first tab shows.
        if (getIntent().hasExtra(EXTRA_TYPE)) {
            mViewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void setListeners() {

    }
    @Override
    public void onStart() {
        super.onStart();
        // registerSticky delivers the latest sticky LotEvent as soon as the activity starts, so
        // the header fills even if the event was posted earlier.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        // Unregistering here mirrors onStart, so no events arrive while the activity is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEvent(LotEvent lotEvent) {
        fillText(lotEvent.json, R.id.num, "num");
        fillText(lotEvent.json, R.id.tit, "tit");
    }

    /**
     * Any error, such as a missing key or view, is caught and leaves that text as it was.
     */
    private void fillText(JsonObject result, int id, String key) {
        try {
            TextView text = (TextView) findViewById(id);
            text.setText(result.get(key).getAsString());
        } catch (Exception e) {
        }
    }
}
