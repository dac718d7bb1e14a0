/*
 * Hosts four tabs, three WebViewFragments built from M page URLs and a MeFragment, showing one and
 * hiding the rest in R.id.vg_content. findViews wires the four radio buttons and sends the user to
 * LoadingActivity if no "mid" is stored or NEED_LOADING is set. init rebuilds the fragment list in
 * the same order as rbIds and shows the first tab. While the activity is started, sticky EventBus
 * events switch tabs or toggle the message red dot. Back goes first to the current web page and
 * then to a press-again-to-exit check.
 */
package com.ixsaza.shike.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mobclick.android.MobclickAgent;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.event.DoLotEvent;
import com.ixsaza.shike.event.DoTaskEvent;
import com.ixsaza.shike.event.MessageCountTipsEvent;
import com.ixsaza.shike.event.UpdateMeEvent;
import com.ixsaza.shike.fragments.MeFragment;
import com.ixsaza.shike.fragments.WebViewFragment;
import com.ixsaza.shike.utils.FinishLogic;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.Tips;
import com.umeng.update.UmengUpdateAgent;

import de.greenrobot.event.EventBus;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 主界面
 * 管理主要Fragment的切换
 */
public class MainActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * The position of each id is used as the index into radioButton and mFragments, so all three
     * must stay in the same order.
     */
    private int[] rbIds = {R.id.rb_make_money, R.id.rb_invite, R.id.rb_discover, R.id.rb_me};

    private RadioButton radioButton[] = new RadioButton[rbIds.length];

    private Fragment mCurrentFragment;

    private List<Fragment> mFragments = new ArrayList<>();

    private FinishLogic finishLogic;

    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int index = group.indexOfChild(group.findViewById(checkedId));
            showFragment(mFragments.get(index));
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void findViews() {

        for (int i = 0; i < rbIds.length; i++) {
            radioButton[i] = (RadioButton) findViewById(rbIds[i]);
            radioButton[i].setOnCheckedChangeListener(this);
        }

        // A missing member id, or a NEED_LOADING flag that is true or was never written, sends the
        // user through LoadingActivity first; the default of true means a first launch always goes
        // there.
        if (TextUtils.isEmpty(Prefs.with(this).getString("mid", null)) || Prefs.with(context).getBoolean("NEED_LOADING", true)) {
            startActivity(new Intent(this, LoadingActivity.class));
            finish();
        } else {
            UmengUpdateAgent.update(this);
        }
    }

    /**
     * Handles the buttons one by one rather than through a RadioGroup. When one becomes checked,
     * its fragment is shown and every other button is unchecked. Each uncheck calls this method
     * again with isChecked false, which does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            for (int i = 0; i < rbIds.length; i++) {
                if (buttonView.getId() == rbIds[i]) {
                    showFragment(mFragments.get(i));
                    MobclickAgent.onEvent(this, "showFragment");
                } else {
                    radioButton[i].setChecked(false);
                }
            }
            // Selecting the me tab posts a sticky UpdateMeEvent, which stays available to
            // subscribers that register later.
            if (buttonView.getId() == R.id.rb_me) {
                EventBus.getDefault().postSticky(new UpdateMeEvent());
            }
        }
    }


    @Override
    protected void init() {


        // Tabs restored from saved state are dropped; the tabs are made anew below.
        FragmentTransaction restored = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            restored.remove(fragment);
        }
        restored.commit();

        //任务
        mFragments.add(WebViewFragment.from(JsonStr.on()
                .add("url", Oola.with(this).genUrl(M.htFreeList))
                .add("toolbar", false)
                .add("back", false)
                .add("finish", false)
                .str()));

        mFragments.add(WebViewFragment.from(JsonStr.on()
                .add("url", Oola.with(this).genUrl(M.htDoLot))
                .add("toolbar", false)
                .add("back", false)
                .add("finish", false)
                .str()));

        mFragments.add(WebViewFragment.from(JsonStr.on()
                .add("url", Oola.with(this).genUrl(M.htDiscover))
                .add("title", getString(R.string.main_tab_discover))
                .add("back", false)
                .add("finish", false)
                .str()));
        MeFragment meFragment = new MeFragment();

        // Added last so its index, 3, matches R.id.rb_me in rbIds.
        mFragments.add(meFragment);


        // add MeFragment first, then switch to the first tab
        showFragment(meFragment);
        showFragment(mFragments.get(0));


        checkIntent(getIntent());

        // FinishLogic is built with 2000. touchAgain shows the press-again tip, and onFinish sets
        // NEED_LOADING before finishing, so the next launch logs in again through LoadingActivity.
        finishLogic = new FinishLogic(2000) {
            @Override
            public void touchAgain() {
                Tips.with(context).text(R.string.touch_again_exit).show();
            }

            @Override
            public void onFinish() {
                Prefs.with(context).save("NEED_LOADING", true);
                finish();
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkIntent(intent);
    }

    /**
     * Decodes the intent's data URI and logs the query part from the first '?' onward; for
     * .../page?a=1 it logs "?a=1". An intent without data throws a NullPointerException inside the
     * try, which is only logged.
     */
    private void checkIntent(Intent intent) {

        try {
            String url = URLDecoder.decode(intent.getData().toString());
            Pattern p = Pattern.compile("(\\?.*)");
            Matcher m = p.matcher(url);
            if (m.find()) {
                String query = m.group(1);
                Log.v("view", "date:" + query);
            } else {
                Log.v("view", "m not find!");
            }


        } catch (Exception e) {
            Log.v("view", "onNewIntent:" + e.getMessage());
        }
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards results to the visible tab first, so a fragment that started an activity for a
        // result gets it back.
        mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores null and the fragment already shown. A fragment is added to R.id.vg_content the
     * first time it is shown and only shown after that, so each tab keeps its state while hidden.
     */
    private void showFragment(Fragment to) {
        if (to == null || mCurrentFragment == to) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }
        if (!to.isAdded()) {
            transaction.add(R.id.vg_content, to);
        } else {
            transaction.show(to);
        }

        mCurrentFragment = to;
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // A WebViewFragment gets the first chance to handle back; the exit check runs only when it
        // returns false or the current tab is not a WebViewFragment.
        if (!(mCurrentFragment instanceof WebViewFragment) || !(((WebViewFragment) mCurrentFragment).onBackPressed())) {
            finishLogic.onKeyBack();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering sticky delivers any DoLotEvent or DoTaskEvent posted while this activity was
        // stopped, for example from MsgActivity, as soon as it starts again.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Removing the sticky event after switching tabs keeps it from switching again on the next
     * sticky registration.
     */
    public void onEvent(DoLotEvent event) {
        radioButton[1].setChecked(true);
        EventBus.getDefault().removeStickyEvent(event);
    }

    public void onEvent(DoTaskEvent event) {
        radioButton[0].setChecked(true);
        EventBus.getDefault().removeStickyEvent(event);
    }


    public void onEvent(MessageCountTipsEvent event) {
        // Shows the red dot only for a positive count; zero or a negative count hides it.
        findViewById(R.id.red_dot).setVisibility(event.count > 0 ? View.VISIBLE : View.GONE);
    }
}
