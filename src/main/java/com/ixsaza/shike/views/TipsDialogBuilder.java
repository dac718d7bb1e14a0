/*
 * Builds a light-themed dialog from a custom layout whose text view renders HTML, including remote
 * images, and whose two buttons forward clicks to the builder's callback. content() keeps the raw
 * HTML as the text view's tag and renders it. On a cache miss the image getter starts an
 * asynchronous download, and when it completes the bitmap is cached and the text is rendered again
 * from the tag. The button listeners read the dialog field, which only show() sets, so clicks are
 * expected after show().
 */
package com.ixsaza.shike.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixsaza.shike.R;

import java.util.HashMap;

public class TipsDialogBuilder extends MaterialDialog.Builder {
    View view;
    MaterialDialog dialog;
    TextView textView;
    MaterialDialog.ButtonCallback callback;

    public TipsDialogBuilder(Context context) {
        super(context);
        // Inflated with no parent; the layout supplies the text view and the two buttons looked up
        // later.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_get_task_fail, null);
        customView(view, true);
        theme(Theme.LIGHT);
    }

    @Override
    public TipsDialogBuilder callback(MaterialDialog.ButtonCallback callback) {
        super.callback(callback);
        // Stored as well because the custom buttons call the callback directly.
        this.callback = callback;
        return this;
    }
    /**
     * Returns a cached bitmap drawable sized to its intrinsic width and height; on a miss it
     * returns null, so Html shows no image for that tag yet, and starts a download.
     */
    final Html.ImageGetter imageGetter = new Html.ImageGetter() {

        @Override
        public Drawable getDrawable(final String url) {

            Bitmap bitmap = buffer.get(url);
            BitmapDrawable drawable = null;
            if (bitmap == null) {
                loadImage(url);
            } else {
                drawable = new BitmapDrawable(bitmap);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }

            return drawable;
        }
    };

    /**
     * Bitmaps keyed by image URL; entries are only ever added, when a download completes.
     */
    HashMap<String, Bitmap> buffer = new HashMap<>();

    private void loadImage(final String url) {
        ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The bitmap is cached before re-rendering so that the second fromHtml pass finds
                // it. A failed or cancelled load leaves that image absent.
                buffer.put(url, loadedImage);

                // Re-renders from the tag rather than the displayed text because the tag holds the
                // original HTML source.
                textView.setText(Html.fromHtml(textView.getTag().toString(), imageGetter, null));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    public TipsDialogBuilder content(final CharSequence content) {
        textView = (TextView) view.findViewById(R.id.text);
        // Tag keeps the HTML source for re-rendering after images arrive.
        textView.setTag(content.toString());
        textView.setText(Html.fromHtml(content.toString(), imageGetter, null));

        textView.setVisibility(View.VISIBLE);
        return this;
    }

    @Override
    public TipsDialogBuilder content(int messageRes) {
        // Resolves the resource through the builder's inherited context, then follows the string
        // path.
        return content(context.getString(messageRes));
    }

    public TipsDialogBuilder positiveText(String text) {
        // button2 is the positive action and button1 the negative one.
        TextView button = (TextView) view.findViewById(R.id.button2);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is optional; the dialog is dismissed either way.
                if (callback != null) {
                    callback.onPositive(dialog);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public TipsDialogBuilder negativeText(String text) {
        TextView button = (TextView) view.findViewById(R.id.button1);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onNegative(dialog);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public MaterialDialog show() {
        // Kept so that the button listeners can pass it to the callback and dismiss it.
        dialog = super.show();
        return dialog;
    }

}
