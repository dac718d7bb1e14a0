/*
 * Hosts a LotRecordFragment in R.id.container and titles the screen with R.string.income_raffle.
 */
package com.ixsaza.shike.activities;

import android.os.Bundle;

import com.ixsaza.shike.R;
import com.ixsaza.shike.fragments.LotRecordFragment;

public class LotIncomeActivity extends CameraIntentHelperActivity {
    private LotRecordFragment fragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragment = new LotRecordFragment();
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the earlier fragment, and the new instance held in the field is not attached.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lot_income;
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void init() {
        setTitle(R.string.income_raffle);
    }

    @Override
    protected void setListeners() {

    }
}
