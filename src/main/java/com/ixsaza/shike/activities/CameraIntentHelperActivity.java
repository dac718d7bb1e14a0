package com.ixsaza.shike.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * Picks a photo from the gallery or takes one with the camera. The picked photo lands in photoUri
 * and onPhotoUriFound() is called.
 */
public abstract class CameraIntentHelperActivity extends BaseActivity {
    private static final int REQUEST_GALLERY = 1001;
    private static final int REQUEST_CAMERA = 1002;
    private static final String STATE_PHOTO_URI = "photoUri";

    protected Uri photoUri;

    public void startGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GALLERY);
    }

    public void startCameraIntent() {
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getExternalFilesDir(null);
        photoUri = Uri.fromFile(new File(dir, "camera_" + System.currentTimeMillis() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    /** Called once photoUri holds the picked or taken photo. */
    protected void onPhotoUriFound() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            photoUri = data.getData();
            onPhotoUriFound();
        } else if (requestCode == REQUEST_CAMERA && photoUri != null) {
            onPhotoUriFound();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera app may push this activity out; the file it writes to must survive that.
        outState.putParcelable(STATE_PHOTO_URI, photoUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        photoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
    }
}
