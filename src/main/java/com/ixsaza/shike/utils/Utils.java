/*
 * Static helpers for checking the network, copying text to the clipboard and masking phone, WeChat
 * and Alipay account strings for display.
 */
package com.ixsaza.shike.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

public class Utils {

	/**
	 * Returns false when ctx is null, the service is missing, there is no active network, or the
	 * active network is not available.
	 */
	public static boolean isNetworkAvailable(Context ctx) {
		boolean is_ok = false;
		if (ctx != null) {
			ConnectivityManager mgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (mgr != null) {
				NetworkInfo current_info = mgr.getActiveNetworkInfo();
				if (current_info != null && current_info.isAvailable()) {
					is_ok = true;
				} else {
					is_ok = false;
				}
			} else {
				is_ok = false;
			}
		}
		return is_ok;
	}

	/** 复制 **/
	public static void copy(Context ctx, String content) {
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(content);
	}

	/**
	 * Logs a string next to its starFormat result, under the tag "view".
	 */
	public static void formatTest(String s) {
		Log.v("view", s + " ==> " + starFormat(s));
	}

	/** 格式化手机号码 **/
	public static String formatPhone(String s) {
		if (!TextUtils.isEmpty(s) && RegUtil.isMobileNO(s)) {
			// Keeps the first three and the last four of eleven characters, for example
			// "13812345678" becomes "138****5678".
			return s.substring(0, 3) + "****" + s.substring(7, 11);
		}
		return s;
	}

	/** 格式化微信 **/
	public static String formatWeixin(String s) {
		if (!TextUtils.isEmpty(s) && s.length() > 4) {
			// For example "abcdefg" becomes "abcd***"; a string of four characters or fewer is
			// returned unchanged.
			return s.substring(0, 4) + "***";
		}
		return s;
	}

	/** 格式化支付宝 **/
	public static String formatAlipay(String s) {
		if (!TextUtils.isEmpty(s) && s.length() > 11) {
			return s.substring(0, 3) + "****" + s.substring(s.length() - 4, s.length());
		}
		return s;
	}

	/** star格式化 **/
	private static String starFormat(String s) {
		String format = "";
		if (!TextUtils.isEmpty(s)) {
			if (RegUtil.isMobileNO(s)) {
				format = s.substring(0, 3) + "****" + s.substring(7, 11);
				return format;
			} else if (RegUtil.isEmail(s)) {
				if (s.length() >= 11) {
					format = s.substring(0, 3) + "****" + s.substring(s.length() - 4, s.length());
					return format;
				}
			} else {
				// Unlike formatWeixin, this keeps three characters and applies from length 4;
				// emails shorter than 11 characters fall through and are returned unchanged.
				if (s.length() >= 4) {
					format = s.substring(0, 3) + "***";
					return format;
				}
			}
		}
		return s;
	}
}
