package com.ixsaza.shike.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixsaza.shike.R;
import com.ixsaza.shike.fragments.WebViewFragment;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * Shows a web page in a WebViewFragment. The json is the fragment's: url, and optionally title,
 * back, toolbar and finish. A photo the page's file chooser picks is cropped here and the result
 * handed to the fragment.
 */
public class WebViewActivity extends CameraIntentHelperActivity {
    private WebViewFragment fragment;

    public static void open(Context context, String json) {
        context.startActivity(new Intent(context, WebViewActivity.class).putExtra(WebViewFragment.EXTRA_DATA, json));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void init() {
        // After a recreation the fragment manager has already put the earlier fragment back.
        fragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.vg_content);
        if (fragment == null) {
            fragment = WebViewFragment.from(getIntent().getStringExtra(WebViewFragment.EXTRA_DATA));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.vg_content, fragment)
                    .commit();
        }
    }

    @Override
    protected void setListeners() {

    }

    @Override
    public void onBackPressed() {
        // The fragment goes back in the page history, or finishes this activity.
        fragment.onBackPressed();
    }

    @Override
    protected void onPhotoUriFound() {
        Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped" + System.currentTimeMillis() + ".jpeg"));
        Crop.of(photoUri, outputUri).asSquare().withMaxSize(360, 360).start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment's file chooser waits on Crop.REQUEST_CROP, and gives up on a cancel.
        fragment.onActivityResult(requestCode, resultCode, data);
    }
}
