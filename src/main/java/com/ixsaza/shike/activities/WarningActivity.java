/*
 * Shows a warning message that includes the user's stored mid. Pressing back calls exit() instead
 * of just closing this screen.
 */
package com.ixsaza.shike.activities;

import android.widget.TextView;

import com.ixsaza.shike.R;
import com.ixsaza.shike.utils.Prefs;

public class WarningActivity extends BaseActivity {

    @Override
    protected void findViews() {
        TextView text = (TextView) findViewById(R.id.text);
        // Filled here rather than in init because only the layout's text view is needed.
        text.setText(getString(R.string.warning_text, Prefs.with(context).getString("mid","")));
    }

    @Override
    protected void setListeners() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_warning;
    }

    @Override
    protected void init() {
        setTitle(R.string.warning);
    }

    @Override
    public void onBackPressed() {
        // Pressing back never returns to an earlier screen; it calls exit() instead.
        exit();
    }
}
