/*
 * Wraps the WeChat and Tencent QQ SDKs for sign-in and sharing. init must run first: it creates
 * both API handles in static fields, and the getters throw until then. Each share method builds an
 * SDK request from its arguments and hands it to the matching handle. The Weibo constants are only
 * exposed here and are not used by this class.
 */
package com.ixsaza.shike.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixsaza.shike.R;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class ShareUtil {
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";
	private static final String TENCENT_APP_ID = "YOUR_TENCENT_APP_ID";
	//新浪微博
	public static final String SINA_WEIBO_APP_KEY = "YOUR_SINA_WEIBO_APP_KEY";

	public static final String KEY_SINA_WEIBO_TOKEN = "WeiboToken";

	// 微博回调地址
	public static final String SINA_WEIBO_REDIRECT_URL = "http://www.sample-studio.example";

	// 权限范围
	public static final String SINA_WEIBO_SCOPE = "all";

	private static IWXAPI WxApi;
	private static Tencent TenApi;

	/**
	 * Calling init again replaces both handles; the WeChat handle is registered under the app id
	 * before use.
	 */
	public static void init(Context ctx) {
		WxApi = WXAPIFactory.createWXAPI(ctx, WX_APP_ID, true);
		WxApi.registerApp(WX_APP_ID);

		TenApi = Tencent.createInstance(TENCENT_APP_ID, ctx);
	}

	/**
	 * Throws NullPointerException with a "please initialize first" message rather than returning
	 * null.
	 */
	public static IWXAPI getWxApi() {
		if (WxApi == null) {
			throw new NullPointerException("请先进行初始化操作");
		}
		return WxApi;
	}

	public static Tencent getTenApi() {
		if (TenApi == null) {
			throw new NullPointerException("请先进行初始化操作");
		}
		return TenApi;
	}

	/** 微信授权 **/
	public static void authWx() {
		// Asks WeChat for user-info authorization; the answer arrives asynchronously through the
		// WeChat SDK, not as a return value.
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		getWxApi().sendReq(req);
	}

	/** 分享到微信/朋友圈 **/
	public static void shareToWechat(Context ctx, String title, String content, Bitmap image, String url, int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;
		msg.setThumbImage(image);

		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction id that pairs WeChat's
		// response with this request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// scene picks the target, such as a chat or Moments, using the SDK's scene constants.
		req.scene = scene;

		getWxApi().sendReq(req);
	}

	/** 分享到QQ **/
	public static void shareToQQ(Context ctx, String title, String content, String imageUrl, String targetUrl, IUiListener l) {
		QQShare qqShare = new QQShare(ctx, getTenApi().getQQToken());
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("targetUrl", targetUrl);
		params.putString("summary", content);
		// The image is passed as the path of its ImageLoader disk-cache file, so it must have been
		// loaded through ImageLoader beforehand.
		params.putString("imageUrl", ImageLoader.getInstance().getDiskCache().get(imageUrl).getAbsolutePath());
		params.putString("appName", ctx.getString(R.string.app_name));
		// Type 1 is the SDK's default image-and-text share.
		params.putInt("req_type", 1);
		// ctx must be an Activity, because the SDK needs one to launch the share.
		qqShare.shareToQQ((Activity) ctx, params, l);
	}

	/** 分享到QQ空间 **/
	public static void shareToQzone(Context ctx, String title, String content, String imageUrl, String targetUrl, IUiListener l) {
		QzoneShare qzoneShare = new QzoneShare(ctx, getTenApi().getQQToken());
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", content);
		params.putString("targetUrl", targetUrl);
		ArrayList<String> imgs = new ArrayList<String>();
		imgs.add(ImageLoader.getInstance().getDiskCache().get(imageUrl).getAbsolutePath());
		// Qzone takes a list of image paths under "imageUrl", here holding the one cached file.
		params.putStringArrayList("imageUrl", imgs);
		qzoneShare.shareToQzone((Activity) ctx, params, l);
	}

}
