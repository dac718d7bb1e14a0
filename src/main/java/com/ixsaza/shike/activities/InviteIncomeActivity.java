/*
 * Shows two pages of InviteIncomeFragment in a ViewPager: successful invites, and invitees who
 * have not yet finished a task. Each fragment learns which list it holds from the EXTRA_TYPE value
 * in its argument bundle. SmartTabLayout turns the pager's pages into tabs.
 */
package com.ixsaza.shike.activities;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ixsaza.shike.R;
import com.ixsaza.shike.fragments.InviteIncomeFragment;

public class InviteIncomeActivity extends BaseActivity {

    private ViewPager vp_content;
    private SmartTabLayout stl_tabs;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_income;
    }

    @Override
    protected void findViews() {
        stl_tabs = (SmartTabLayout) findViewById(R.id.stl_tabs);
        vp_content = (ViewPager) findViewById(R.id.vp_content);

    }

    @Override
    protected void init() {
        setTitle(R.string.income_invite);
        Bundle bundleSuccess = new Bundle();
        bundleSuccess.putInt(InviteIncomeFragment.EXTRA_TYPE, InviteIncomeFragment.TYPE_SUCCESS);
        Bundle bundleProgress = new Bundle();
        bundleProgress.putInt(InviteIncomeFragment.EXTRA_TYPE, InviteIncomeFragment.TYPE_PROGRESS);
        // The adapter builds each fragment from its class and bundle. The tab titles follow the
        // order of the add calls, with the success page first.
        FragmentPagerItemAdapter mPagerAdapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add("成功邀请", InviteIncomeFragment.class, bundleSuccess)
                .add("暂未完成任务", InviteIncomeFragment.class, bundleProgress)
                .create());
        vp_content.setAdapter(mPagerAdapter);
        // Binding the tab strip after the adapter is set lets it build one tab per page of that
        // adapter.
        stl_tabs.setViewPager(vp_content);
    }

    @Override
    protected void setListeners() {

    }
}
