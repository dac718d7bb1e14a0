/*
 * Shows the about screen, where each of two rows opens WebViewActivity on a server page: one for
 * business information and one for help. Each click builds a JSON string holding the page URL from
 * Oola.genUrl, a title from a string resource and a back flag, then passes it to
 * WebViewActivity.open. BaseActivity calls findViews before setListeners, so the click handlers
 * are wired in findViews and setListeners stays empty.
 */
package com.ixsaza.shike.activities;

import android.view.View;

import com.ixsaza.shike.R;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;

public class AboutActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void findViews() {
        findViewById(R.id.htBi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity
                        .open(context, JsonStr.on()
                                        .add("url", Oola.with(context).genUrl(M.htBi))
                                        .add("title", getString(R.string.about_business))
                                        .add("back", true).str()
                        );
            }
        });

        findViewById(R.id.htHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity
                        .open(context, JsonStr.on()
                                        .add("url", Oola.with(context).genUrl(M.htHelp))
                                        .add("title", getString(R.string.about_help))
                                        .add("back", true).str()
                        );
            }
        });
    }

    @Override
    protected void init() {

        // BaseActivity.setTitle also stores this id, so the web pages opened from here receive it
        // as their back text.
        setTitle(R.string.about_title);
    }

    @Override
    protected void setListeners() {

    }
}
