/*
 * Base for the app's screens. onCreate sets the layout from getLayoutId and wires an optional
 * toolbar with a back button, back text and title. It then calls findViews, init and setListeners
 * in that fixed order. A static list tracks live instances so exit can finish them all. The title
 * id set on a screen is passed as back text to screens it starts through startActivity. It also
 * offers a progress dialog built on first use, cancels Ion requests tied to the activity on stop,
 * and reports pause and resume to MobclickAgent.
 */
package com.ixsaza.shike.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.koushikdutta.ion.Ion;
import com.mobclick.android.MobclickAgent;
import com.ixsaza.shike.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {

    public static final String EXTRA_BACK_TEXT_ID = "BackTextID";

    /**
     * Each instance is added in onCreate and removed in onDestroy. The list is static, so it spans
     * every screen in the process.
     */
    private static final List<BaseActivity> ACTIVITIES = new ArrayList<>();

    protected TextView mTvBackText;
    protected TextView mTvTitle;
    protected Context context;

    /**
     * Last id passed to setTitle; 0 means none was set, so startActivity adds no back text.
     */
    private int mChildBackTextId;
    private View mVBack;
    private MaterialDialog mProgressDialog;

    protected abstract void findViews();

    protected abstract void init();

    protected abstract void setListeners();

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ACTIVITIES.add(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // context is set before the subclass hooks run, so findViews, init and setListeners can
        // use it.
        context = this;
        setContentView(getLayoutId());
        mVBack = findViewById(R.id.v_back);
        mTvBackText = (TextView) findViewById(R.id.tv_back_text);
        mTvTitle = (TextView) findViewById(R.id.tv_title);

        // Toolbar handling runs only if the layout has all three views; otherwise setTitle falls
        // back to the window title.
        if (hasToolbarTitle()) {
            int backTextId = getIntent().getIntExtra(EXTRA_BACK_TEXT_ID, -1);
            // -1 means the starting screen passed no back text, so the label is cleared.
            if (backTextId == -1) {
                mTvBackText.setText("");
            } else {
                mTvBackText.setText(backTextId);
            }
            mTvTitle.setText("");
            mVBack.setOnClickListener(mClickListener);
        }

        // Subclasses rely on this order: views are found before init reads them, and listeners are
        // set last.
        findViews();
        init();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        ACTIVITIES.remove(this);
        super.onDestroy();
    }

    private boolean hasToolbarTitle() {
        return mVBack != null && mTvBackText != null && mTvTitle != null;
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.v_back) {
                BaseActivity.this.onBackPressed();
            }
        }
    };

    @Override
    public void setTitle(int resId) {
        if (hasToolbarTitle()) {
            mTvTitle.setText(resId);
        } else {
            super.setTitle(resId);
        }
        // The id is stored even without a toolbar, so back text is still forwarded to started
        // screens.
        mChildBackTextId = resId;
    }

    @Override
    public void startActivity(Intent intent) {
        // Only activities started through this override get the back text; the extra carries a
        // resource id, not text.
        if (mChildBackTextId != 0) {
            intent.putExtra(EXTRA_BACK_TEXT_ID, mChildBackTextId);
        }
        super.startActivity(intent);
    }

    public void exit() {
        // Iterating while calling finish works because removal happens later, in onDestroy, not
        // during finish.
        for (BaseActivity act : ACTIVITIES) {
            act.finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the Ion requests grouped under this activity when it is no longer visible.
        Ion.getDefault(this).cancelAll(this);
    }

    protected void showProgress() {
        // The dialog is built once and reused on later calls.
        if (mProgressDialog == null) {
            mProgressDialog = new MaterialDialog.Builder(this)
                    .theme(Theme.LIGHT)
                    .title(R.string.progress_title)
                    .content(R.string.progress_wait)
                    .progress(true, 0)
                    .build();
        }
        mProgressDialog.show();
    }

    protected void dismissProgress() {
        // Safe to call before showProgress, since nothing is dismissed if no dialog was built.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
