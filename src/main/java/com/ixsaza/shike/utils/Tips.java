/*
 * Fluent builder for a Toast with a custom layout: with() makes a new Toast each call, the text
 * and icon setters modify the layout's TextView, the length setters change the duration, and
 * show() displays it.
 */
package com.ixsaza.shike.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsaza.shike.R;

public class Tips {
	private Toast mToast;
	private Context context;
	private TextView tv;

	private Tips(Context context) {
		this.context = context;

		// The empty text given to makeText is never seen, because setView replaces the default
		// view with the inflated layout.
		mToast = Toast.makeText(this.context, "", Toast.LENGTH_SHORT);
		View layout = LayoutInflater.from(context).inflate(R.layout.toast, null, false);
		this.tv = (TextView) layout.findViewById(R.id.tv);
		mToast.setView(layout);
	}

	public static Tips with(Context context) {
		return new Tips(context);
	}

	public Tips text(CharSequence text) {
		this.tv.setText(text);
		return this;
	}

	public Tips text(int text) {
		this.tv.setText(context.getString(text));
		return this;
	}

	public Tips lengthLong() {
		mToast.setDuration(Toast.LENGTH_LONG);
		return this;
	}

	public Tips lengthShort() {
		mToast.setDuration(Toast.LENGTH_SHORT);
		return this;
	}

	/**
	 * The value goes straight to Toast.setDuration, so it should be LENGTH_SHORT or LENGTH_LONG.
	 */
	public Tips lenth(int lenth) {
		mToast.setDuration(lenth);
		return this;
	}

	public Tips icon(int icon) {
		// The drawable goes to the left of the text at its own intrinsic size.
		Drawable img = context.getResources().getDrawable(icon);
		tv.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
		
		return this;
	}

	public void show() {
		mToast.show();
	}
}
