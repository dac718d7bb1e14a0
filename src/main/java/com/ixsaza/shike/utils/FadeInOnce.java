/*
 * Image-loading listener that fades an image in only the first time its URI finishes loading;
 * later loads of the same URI appear without animation. One lazily created instance and a static
 * map of seen URIs are shared for the life of the process, with no synchronization.
 */
package com.ixsaza.shike.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

public class FadeInOnce extends SimpleImageLoadingListener
{
	private static FadeInOnce instance = null;

	private static final HashMap<String, Boolean> displayedImages = new HashMap<String, Boolean>();

	private FadeInOnce()
	{
		super();
	}
	
	public static FadeInOnce getInstance() {
		if(instance == null) {
			instance = new FadeInOnce();
		}
		return instance;
	}
	
	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
	{
		// A failed load leaves the URI unrecorded, so its next successful load still fades in.
		if (loadedImage != null)
		{
			// The cast requires that the listener is only used with ImageView targets.
			ImageView imageView = (ImageView) view;
			
			if (!displayedImages.containsKey(imageUri))
			{
				FadeInBitmapDisplayer.animate(imageView, 400);
				displayedImages.put(imageUri, true);
			}
		}

	}

}
