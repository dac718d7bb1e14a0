/*
 * Shows one image, named by the URL in the EXTRA_URL intent extra, in a zoomable
 * SubsamplingScaleImageView. init builds the Universal Image Loader options and starts the load.
 * When the bitmap arrives, the progress bar is hidden and the zoomable view is revealed. A tap on
 * the image or on the surrounding content view closes the screen, and finish plays a scale
 * transition.
 */
package com.ixsaza.shike.activities;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixsaza.shike.R;

public class ImageActivity extends BaseActivity implements View.OnClickListener {

    DisplayImageOptions mImageOptions;
    public static final String EXTRA_URL = "url";
    private SubsamplingScaleImageView mSsiv;
    private View mVContent;
    private ProgressBar pb;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image;
    }

    @Override
    protected void findViews() {
        mSsiv = (SubsamplingScaleImageView) findViewById(R.id.ssiv);
        mVContent = findViewById(R.id.v_content);
        pb = (ProgressBar) findViewById(R.id.pb);

    }

    @Override
    protected void init() {
        // Memory and disk caching let a later open of the same URL be served from cache. EXIF
        // handling lets the loader honour orientation data stored in the file.
        mImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_avatar_default).showImageForEmptyUri(R.drawable.ic_avatar_default)
                .showImageOnFail(R.drawable.ic_avatar_default).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A null or empty URL skips the load entirely, so the progress bar stays up and the image
        // view is never made visible.
        if (!TextUtils.isEmpty(url)) {
            ImageLoader.getInstance().loadImage(url, mImageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The order matters: the bitmap is handed to the view through
                    // ImageSource.bitmap before the view is shown, so it never appears empty.
                    pb.setVisibility(View.GONE);
                    mSsiv.setImage(ImageSource.bitmap(loadedImage));
                    mSsiv.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

        }
    }

    @Override
    protected void setListeners() {
        // Needs findViews to have assigned both views first. Both views route to the onClick
        // below.
        mSsiv.setOnClickListener(this);
        mVContent.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both ids fall through to the same finish call, so a tap anywhere on the screen closes
        // the viewer.
        switch (v.getId()) {
            case R.id.ssiv:
            case R.id.v_content:
                finish();
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs straight after super.finish so the closing scale animation replaces the default
        // exit transition.
        overridePendingTransition(R.anim.activity_close_scale_in, R.anim.activity_close_scale_out);
    }
}
