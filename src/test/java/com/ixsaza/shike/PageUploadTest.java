/*
 * Drives a WebViewActivity's file chooser under Robolectric through its picker dialog, from the
 * file request to the answer the page hands back. The gallery and camera choices each start an
 * activity for result. Feeding that result back makes the page start the crop activity, and the
 * crop's result reaches the callback given to onShowFileChooser. Each answer the page gives that
 * callback is appended to answers as a string, so the single test can check the whole sequence at
 * the end. page must be set before choose runs, and MediaStub must be registered under the "media"
 * authority before the camera path runs.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.views.ButtonListDialog;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.util.*;

import static com.ixsaza.shike.Driver.toast;
import static com.ixsaza.shike.RecordsScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A page's file input: a picture from the gallery or the camera, cropped, handed to the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageUploadTest {

    private WebViewActivity page;
    /**
     * One entry per callback call, built with Arrays.toString, so a null array shows as "null" and
     * one Uri as "[uri]"; answers.toString then wraps them, giving "[[uri]]" after one picked
     * picture.
     */
    private final List<String> answers = new ArrayList<>();

    /** The page's file input asks for a file, then a button of the picker (or back, -1) is tapped. */
    private IntentForResult choose(int button) {
        WebView wv = page.findViewById(R.id.wv);
        // onShowFileChooser is given null chooser params and must return true, so the page accepts
        // the request without them and keeps the callback for later.
        assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, uris -> answers.add(Arrays.toString(uris)), null));
        // Lets the picker dialog show before it is looked up as the latest dialog.
        Driver.idleFor(500);
        ButtonListDialog dialog = (ButtonListDialog) ShadowDialog.getLatestDialog();
        LinearLayout buttons = dialog.findViewById(R.id.anim_layout);
        assertEquals("选择图片|拍照上传|取消", texts(buttons));
        // -1 dismisses the picker with the back key; 0, 1 and 2 index the three buttons in the
        // order asserted above.
        if (button < 0) {
            dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } else {
            buttons.getChildAt(button).findViewById(R.id.button).performClick();
        }
        Driver.idleFor(500);
        // Every choice, back included, must close the picker.
        assertFalse(dialog.isShowing());
        // Null when the choice starts no activity, as with the third button and back; callers then
        // ignore the result.
        return shadowOf(page).getNextStartedActivityForResult();
    }

    private static Uri picture(File file) throws Exception {
        // A 600x400 picture is wider than it is tall, so the square check after cropping shows
        // that the crop changed its shape.
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void galleryOrCameraPictureIsCroppedForThePageAndEveryCancelHandsItNull() throws Exception {
        // Registers MediaStub before the page opens, so the provider is there when the camera path
        // calls it.
        Robolectric.setupContentProvider(MediaStub.class, "media");
        page = open(meTab(), R.id.v_about);
        IntentForResult gallery = choose(0);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", gallery.intent.getAction() + " " + gallery.intent.getType());
        Uri picked = picture(new File(page.getCacheDir(), "photo.png"));
        // Answering the gallery request with a file Uri makes the page start the crop activity on
        // that same Uri, as the next assert checks.
        shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(picked, crop.intent.getData());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // until idles 50 ms before each try, so the done tap repeats until the cropper has
        // finished and set its result.
        until(() -> {
            cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            return cropper.isFinishing();
        });
        shadowOf(page).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The cropper writes to the EXTRA_OUTPUT Uri of the crop intent, and that Uri is the first
        // answer the page hands back.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("[[" + output + "]]", answers.toString());
        Bitmap cropped = BitmapFactory.decodeStream(new FileInputStream(output.getPath()));
        // The 600x400 source comes back square and at most 360 pixels wide.
        assertTrue(cropped.getWidth() == cropped.getHeight() && cropped.getWidth() <= 360);

        IntentForResult camera = choose(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(photo.getPath()));
        // The camera writes to the Uri the page gave it, so the result intent is null here and the
        // page must crop from its own output Uri.
        shadowOf(page).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(photo, crop.intent.getData());
        // Cancelling the crop shows a toast and hands the page null, its second answer.
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals("图片取消裁剪", toast());

        // A cancelled gallery pick, the third button and back each hand null as well, giving one
        // picture followed by four nulls.
        shadowOf(page).receiveResult(choose(0).intent, Activity.RESULT_CANCELED, null);
        choose(2);
        choose(-1);
        assertEquals("[[" + output + "], null, null, null, null]", answers.toString());
    }

    /** The media provider Android asks when the camera is started with a file Uri. */
    public static class MediaStub extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any call method gets back a Bundle whose EXTRA_STREAM is a file Uri made from arg;
            // every other method returns an empty default.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri u) {
            return null;
        }

        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
