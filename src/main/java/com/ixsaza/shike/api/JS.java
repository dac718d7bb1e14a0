/*
 * Bridges a WebView page's JavaScript to native Android features: the page calls the
 * @JavascriptInterface methods, which show dialogs and toasts, open share, image, comment and
 * other screens, launch or download task apps, and answer the page by loading "javascript:..."
 * URLs. Bridge calls do not arrive on the UI thread, so most methods hand their work to it through
 * webView.post or runOnUiThread before touching views or the JsCallback host. Task apps are
 * tracked through TaskBean records that hold a DownloadManager id. monitorTask and
 * getBytesAndStatus use that id to choose between downloading, installing, re-downloading or
 * launching. Layout-level requests such as scrolling, pull mode, navigation mode, closing and the
 * lottery title are forwarded to the host through JsCallback.
 */
package com.ixsaza.shike.api;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ixsaza.shike.R;
import com.ixsaza.shike.activities.BindWechatActivity;
import com.ixsaza.shike.activities.ImageActivity;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.models.TaskBean;
import com.ixsaza.shike.utils.ShareUtil;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.utils.Utils;
import com.ixsaza.shike.views.CommentDialog;
import com.ixsaza.shike.views.LoadingDialog;
import com.ixsaza.shike.views.ShareDialog;
import com.ixsaza.shike.views.TextDialog;
import com.ixsaza.shike.views.TipsDialogBuilder;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JS {

    public static final String NAME = "JS";

    /**
     * The Activity serves both as the UI-thread runner for showDialog and as the Context for
     * dialogs, intents and the package manager.
     */
    private Activity context;
    private JsCallback callback;
    private WebView webView;
    /**
     * Holds only the most recent loading dialog, so dismissDialog can close it; the alert, tips,
     * toast and invite variants are never stored here and cannot be closed that way.
     */
    private Dialog dialog;
    private ShareDialog mShareDialog;
    private TextDialog mTextDialog;

    /**
     * Values accepted by showDialog's type argument; a value not listed reaches the empty default
     * branch, so the previous loading dialog is dismissed and nothing new appears.
     */
    public static final int TYPE_DIALOG = 0;
    public static final int TYPE_LOADING = 1;
    public static final int TYPE_LOADING_DISCANCEL=-1;
    public static final int TYPE_TOAST = 2;
    public static final int TYPE_TIPS = 3;
    public static final int TYPE_INVITE = 4;
    public static final int TYPE_INVITE_WECHAT=100;

    /**
     * Obtained once in the constructor and shared by downloadTask and getBytesAndStatus.
     */
    private DownloadManager downloadManager;

    /**
     * Raised by getTaskTime whenever the page asks for a task time; this class never lowers it
     * again, so clearing it is left to callers of setNeedUpdateTaskTime.
     */
    private boolean needUpdateTaskTime=false;

    public boolean isNeedUpdateTaskTime() {
        return needUpdateTaskTime;
    }

    public void setNeedUpdateTaskTime(boolean needUpdateTaskTime) {
        this.needUpdateTaskTime = needUpdateTaskTime;
    }

    /**
     * Implemented by the screen hosting the WebView; the layout-level calls below are posted to
     * the UI thread before they reach it.
     */
    public interface JsCallback {
        void onShareStart();

        void onShareEnd();

        void closeWindow();

        void scroll(int top);

        void setNavigationMode(String data);

        void onWebPullEnd(int top);

        void setWebPullMode(int mode);

        void showLotteryTitle(String today, int startOffset, int endOffset);
    }

    /**
     * Stores the host activity, WebView and callback and fetches the system DownloadManager used
     * for task APK downloads.
     */
    public JS(Activity context, WebView webView, JsCallback callback) {
        this.context = context;
        this.callback = callback;
        this.webView = webView;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }


    /**
     * Overload for pages that pass only text; it shows the titled alert with a single confirm
     * button.
     */
    @JavascriptInterface
    public void showDialog(String data) {
        showDialog(data, TYPE_DIALOG);
    }

    /**
     * Used by the TYPE_DIALOG and TYPE_LOADING variants; no code here changes it from true.
     */
    boolean cancelable = true;

    /**
     * Dialogs must be built on the UI thread, so the whole switch runs inside runOnUiThread.
     */
    @JavascriptInterface
    public void showDialog(final String text, final int type) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Dismissing first makes a new call replace any open loading dialog instead of
                    // stacking on it; for example, showDialog("...", TYPE_LOADING) followed by
                    // showDialog("...", TYPE_TOAST) hides the spinner before the toast appears.
                    dismissDialog();
                    switch (type) {
                        default:

                            break;
                        case TYPE_DIALOG: {
                            new MaterialDialog.Builder(context)
                                    .theme(Theme.LIGHT)
                                    .title("提示")
                                    .content(text)
                                    .cancelable(cancelable)
                                    .positiveText("确定")
                                    .show();
                            break;
                        }

                        // Only this branch and TYPE_LOADING assign the dialog field; this one
                        // forces cancelable(false), so the user cannot back out of it.
                        case TYPE_LOADING_DISCANCEL: {
                            dialog = new LoadingDialog.Builder(context)
                                    .cancelable(false)
                                    .content(text)
                                    .show();
                            break;
                        }
                        case TYPE_LOADING: {
                            dialog = new LoadingDialog.Builder(context)
                                    .cancelable(cancelable)
                                    .content(text)
                                    .show();
                            break;

                        }

                        case TYPE_TIPS: {
                            new TipsDialogBuilder(context)
                                    .content(text)
                                    .negativeText(context.getString(R.string.i_see))
                                    .show();
                            break;
                        }

                        case TYPE_TOAST: {
                            Tips.with(context)
                                    .text(text)
                                    .show();
                            break;
                        }
                        // The positive button opens WebViewActivity with a JSON string argument
                        // built by JsonStr, such as {"url":...,"title":"邀请好友","back":true}; the
                        // URL is generated by Oola from M.htInvite.
                        case TYPE_INVITE: {
                            new TipsDialogBuilder(context)
                                    .content(text)
                                    .negativeText(context.getString(R.string.i_see))
                                    .positiveText("邀请好友赚取更多")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            WebViewActivity.open(context,
                                                    JsonStr.on()
                                                            .add("url", Oola.with(context).genUrl(M.htInvite))
                                                            .add("title", "邀请好友")
                                                            .add("back", true)
                                                            .str());

                                        }
                                    })
                                    .show();
                            break;
                        }

                        // The positive button starts BindWechatActivity; the negative button only
                        // closes the dialog.
                        case TYPE_INVITE_WECHAT:
                            new MaterialDialog.Builder(context)
                                    .theme(Theme.LIGHT)
                                    .title("提示")
                                    .content(text)
                                    .positiveText("绑定微信")
                                    .negativeText("取消")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            context.startActivity(new Intent(context, BindWechatActivity.class));
                                            super.onPositive(dialog);
                                        }
                                    })
                                    .show();
    break;
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Also called from JavaScript directly. The field is not cleared afterwards, so it keeps
     * pointing at the dismissed dialog until the next loading variant replaces it.
     */
    @JavascriptInterface
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            Log.v("view", "dismissDialog");
        }
    }

    /**
     * Forwards the mode to the host on the UI thread and does nothing when there is no callback.
     */
    @JavascriptInterface
    public void setWebPullMode(final int mode) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.setWebPullMode(mode);
            }
        });
    }

    @JavascriptInterface
    public void onWebPullEnd(final int top) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onWebPullEnd(top);
            }
        });
    }

    /**
     * A single Runnable is reused for every closeWindow call instead of allocating a new one each
     * time.
     */
    private Runnable mCloseWindowRunnable = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.closeWindow();
            }
        }
    };

    @JavascriptInterface
    public void closeWindow() {
        webView.post(mCloseWindowRunnable);
    }

    @JavascriptInterface
    public void share(String data) {
        JsonObject json = JsonStr.from(data);
        share(json.get("title").getAsString(), json.get("content").getAsString(),
                json.get("imgUrl").getAsString(), json.get("url").getAsString());
    }

    /**
     * Passes the raw string through to the host unchanged, on the UI thread.
     */
    @JavascriptInterface
    public void setNavigationMode(final String data) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                callback.setNavigationMode(data);
            }
        });
    }

    @JavascriptInterface
    public void log(String log) {
        Log.v("js", log);
    }

    /**
     * Builds a ShareDialog whose list position picks the target: 0 QQ, 1 Qzone, 2 WeChat chat, 3
     * WeChat timeline. The image is always loaded first because the WeChat targets take the
     * Bitmap, while QQ and Qzone take only the image URL.
     */
    @JavascriptInterface
    public void share(final String title, final String content, final String imageUrl,
                      final String url) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                    mShareDialog = new ShareDialog(context, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                final int position, long id) {

                            mShareDialog.dismiss();

                            // The host hears that sharing started as soon as an item is picked,
                            // before the image load begins.
                            if (callback != null)
                                callback.onShareStart();

                            final String shareTitle;
                            // An empty title falls back to the page title and empty content to the
                            // WebView's content description; an empty image URL or link becomes
                            // "".
                            if (TextUtils.isEmpty(title)) {
                                shareTitle = webView.getTitle();
                            } else {
                                shareTitle = title;
                            }

                            final String shareContent;
                            if (TextUtils.isEmpty(content)) {
                                shareContent = webView.getContentDescription().toString();
                            } else {
                                shareContent = content;
                            }

                            final String shareImageUrl;
                            if (TextUtils.isEmpty(imageUrl)) {
                                shareImageUrl = "";
                            } else {
                                shareImageUrl = imageUrl;
                            }
                            final String urlValue;
                            if (TextUtils.isEmpty(url)) {
                                urlValue = "";
                            } else {
                                urlValue = url;
                            }


                            // Shared by the QQ and Qzone targets. Success shows a toast, an error
                            // shows a toast with the error code and tells the host sharing ended,
                            // and cancel does nothing.
                            final IUiListener qqShareListener = new IUiListener() {
                                @Override
                                public void onComplete(Object o) {

                                    Tips.with(context).text(R.string.share_success).show();
                                }

                                @Override
                                public void onError(UiError uiError) {

                                    Tips.with(context).text((context.getString(R.string.share_error,
                                            uiError.errorCode))).show();

                                    callback.onShareEnd();

                                }

                                @Override
                                public void onCancel() {

                                }
                            };

                            // The image load gates the share: on failure a network-error toast is
                            // shown and the host is told sharing ended, and only onLoadingComplete
                            // dispatches to a target.
                            ImageLoader.getInstance().loadImage(shareImageUrl,
                                    new ImageLoadingListener() {
                                        final String titleForShare = shareTitle;
                                        final String contentForShare = shareContent;
                                        final String imageForShare = shareImageUrl;
                                        final String shareUrl = urlValue;

                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {

                                        }

                                        @Override
                                        public void onLoadingFailed(String imageUri, View view,
                                                                    FailReason failReason) {

                                            Tips.with(context).text("分享信息获取失败,请检查网络").show();
                                            callback.onShareEnd();
                                        }

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view,
                                                                      Bitmap loadedImage) {
                                            // Positions outside 0 to 3 share nothing.
                                            switch (position) {
                                                case 0:
                                                    ShareUtil.shareToQQ(context, titleForShare,
                                                            contentForShare, imageForShare,
                                                            shareUrl, qqShareListener);
                                                    break;

                                                case 1:

                                                    ShareUtil.shareToQzone(context, titleForShare,
                                                            contentForShare, imageForShare,
                                                            shareUrl, qqShareListener);
                                                    break;

                                                case 2:
                                                    ShareUtil.shareToWechat(context, titleForShare,
                                                            contentForShare, loadedImage,
                                                            shareUrl, SendMessageToWX.Req.WXSceneSession);
                                                    break;

                                                case 3:

                                                    ShareUtil.shareToWechat(context, titleForShare,
                                                            contentForShare, loadedImage,
                                                            shareUrl, SendMessageToWX.Req.WXSceneTimeline);
                                                    break;
                                            }
                                        }

                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {

                                        }
                                    });
                        }
                    });
                mShareDialog.show();
            }
        });
    }


    /**
     * Opens ImageActivity with the image address in the "url" extra.
     */
    @JavascriptInterface
    public void showImg(final String imgUrl) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(
                        new Intent(context, ImageActivity.class)
                                .putExtra("url", imgUrl));
            }
        });
    }

    /**
     * Created lazily on the first sendComment and reused afterwards, so later calls show the same
     * dialog with new JSON.
     */
    CommentDialog commentDialog = null;

    @JavascriptInterface
    public void sendComment(final String json) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (commentDialog == null) {
                    commentDialog = new CommentDialog(context, webView);
                }

                commentDialog.show(json);
            }
        });
    }

    /**
     * 启动app

     * @return 是否启动成功
     */
    @JavascriptInterface
    public int play(String data) {
        Log.v("view", "play " + data);
        // The "pkg" key names the package to launch. After a successful launch, a report with tp=3
        // and the task's "fid" is posted to M.appReport through Oola. Any exception inside the try
        // shows the not-installed toast and returns 0.
        JsonObject json = JsonStr.from(data);
        int result;
        try {
            Intent open = context.getPackageManager().getLaunchIntentForPackage(json.get("pkg").getAsString());
            context.startActivity(open);
            result = 1;

            Oola.with(context).post(M.appReport,
                    JsonStr.on()
                            .add("tp",3)
                            .add("fid",json.get("fid").getAsString())
                    .str(),null);

        } catch (Exception e) {
            Tips.with(context).text("未安装该应用").show();
            result = 0;
        }

        return result;
    }

    /**
     * 下载、安装或启动任务app
     *
     * @param data 任务信息json,含pkg
     * @return 出错返回0,否则返回1
     */
    @JavascriptInterface
    public int monitorTask(String data) {

        Log.v("view", "monitorTask " + data);

        JsonObject json = JsonStr.from(data);

        // Records are keyed by package name. When no record exists, a new TaskBean is built from
        // the page JSON and downloadTask runs before save, so the saved record already holds the
        // DownloadManager id.
        TaskBean task = TaskBean.queryByPackageName(json.get("pkg").getAsString());
        if (task == null) {   //第一次下载
            Log.v("view", "downloadTask");
            task = new TaskBean(json);
            downloadTask(task);
            task.save();

            Tips.with(context).text(task.getName() + task.getStatusStr()).show();

        } else {   //检测装了没

            // Index 2 is the download status. It stays 0 when DownloadManager no longer has that
            // id, and the else branch treats that like a failure.
            int status = getBytesAndStatus(task.getDmId())[2];
            // Once the download has finished, a launch is tried first; if it fails, the app is
            // taken to be not installed, so the saved APK is installed if it is still on disk,
            // otherwise it is downloaded again.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {  //下载完了,检测是否安装过
                try {
                    Intent open = context.getPackageManager().getLaunchIntentForPackage(task.getPkg());
                    context.startActivity(open);


                } catch (Exception e) {
                    //没安装过
                    if (TextUtils.isEmpty(task.getLocal_filename())) {
                        //没下载
                        Tips.with(context).text("出错啦,请重试.").show();
                        // Deleting the record makes the next call take the first-download path
                        // again.
                        task.delete();
                        return 0;

                    } else {
                        if (new File(task.getLocal_filename()).exists()) {

                            Tools.installApkFromPath(context, task.getLocal_filename());

                        } else {
                            downloadTask(task);
                            task.save();
                        }
                    }
                }


            } else {   //在下载
                // Pending, running or paused downloads only get the "downloading" toast. Failed or
                // vanished ones are enqueued again, which replaces the stored id before the save.
                if (status == DownloadManager.STATUS_FAILED || status == 0) {
                    // 下载失败或记录已删除,重新下载
                    downloadTask(task);
                    task.save();
                }
                Tips.with(context).text(task.getName() + "正在下载").show();
            }

        }

        return 1;
    }

    /**
     * Enqueues the task URL as an APK download titled with the task name and stores the returned
     * id on the bean; callers must save the bean afterwards. No destination is set, so
     * DownloadManager picks where the file goes.
     */
    private void downloadTask(TaskBean task) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(task.getUrl()));
        request.setTitle(task.getName());
        request.setMimeType("application/vnd.android.package-archive");
        task.setDmId(downloadManager.enqueue(request));
    }

    /**
     * Returns {bytes so far, total bytes, status}. The defaults {-1, -1, 0} remain when the id has
     * no row, so a removed download reports status 0. The cursor is closed in finally even if a
     * column lookup throws.
     */
    public int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = null;
        try {
            c = downloadManager.query(query);
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.
                        getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = c.getInt(c.
                        getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bytesAndStatus;
    }

    @JavascriptInterface
    public void limitTime(String fid) {
        // For a known fid, the page's onEndLimitTime receives the keep time as a quoted string;
        // for example, a keep time of 120 loads javascript:onEndLimitTime('120'). An unknown fid
        // sends nothing.
        TaskBean task = TaskBean.queryByFid(fid);
        if (task != null) {
            final String keepTime = String.valueOf(task.getKeepTime());
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:onEndLimitTime('" + keepTime + "');");
                }
            });
        }
    }

    @JavascriptInterface
    public void copy(String content) {
        Utils.copy(context, content);
    }

    /**
     * Lazily creates one TextDialog tied to the WebView and reuses it on later calls.
     */
    @JavascriptInterface
    public void sendFreeTask() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (mTextDialog == null) {
                    mTextDialog = new TextDialog(context, webView);
                }
                mTextDialog.show();
            }
        });

    }

    /**
     * Answers through the page's onTaskTimeUpdate: the stored keep time when a record exists for
     * "pkg", otherwise the request's own "ptime" value. Either way the update flag is raised.
     */
    @JavascriptInterface
    public void getTaskTime(final String data) {
        Log.v("view", "getTaskTime:" + data);

        webView.post(new Runnable() {
            @Override
            public void run() {


                // Parsing happens inside the posted runnable, so malformed JSON throws on the UI
                // thread rather than in the bridge call.
                JsonObject json = JsonStr.from(data);

                TaskBean task = TaskBean.queryByPackageName(json.get("pkg").getAsString());

                if (task != null) {
                    webView.loadUrl("javascript:onTaskTimeUpdate('" + task.getKeepTime() + "');");
                }


                needUpdateTaskTime=true;

                if (task == null)
                    webView.loadUrl("javascript:onTaskTimeUpdate('" + json.get("ptime").getAsString() + "');");
            }
        });
    }

    @JavascriptInterface
    public void scroll(final int position) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.scroll(position);
            }
        });
    }

    @JavascriptInterface
    public void userInvalid(final String data) {
        webView.post(new Runnable() {
            @Override
            public void run() {


                // The page JSON goes to Oola.futureCallback. On OlaCode.OK the current URL is
                // rewritten with the values now held in Oola.skey and Oola.mid and reloaded. On
                // error, a non-cancelable dialog offers a retry that reloads the page.
                Oola.with(context).futureCallback("", "", "", "", null,
                        JsonStr.from(data),
                        new OolaResultListner() {
                            @Override
                            public void onCompleted(JsonObject result, int code) {

                                if (OolaCode.OK == code) {
                                    String url = webView.getUrl();
                                    if (url.contains("skey=")) {
                                        // The group captures the value up to the next "&"; for
                                        // example, "...?skey=abc&mid=7" yields "abc", and
                                        // String.replace then substitutes every occurrence of
                                        // "abc" in the URL.
                                        Pattern p = Pattern.compile("skey=([^&]*)");
                                        Matcher m = p.matcher(url);
                                        if (m.find()) {
                                            String oldSkey = m.group(1);
                                            url = url.replace(oldSkey, Oola.skey);
                                        }
                                    }

                                    if (url.contains("mid=")) {
                                        Pattern p = Pattern.compile("mid=([^&]*)");
                                        Matcher m = p.matcher(url);
                                        if (m.find()) {
                                            String oldMid = m.group(1);
                                            url = url.replace(oldMid, Oola.mid);
                                        }

                                    }
                                    webView.loadUrl(url);
                                }
                            }

                            @Override
                            public void onError(@Nullable Exception e) {

                                new MaterialDialog.Builder(context)
                                        .theme(Theme.LIGHT)
                                        .title("提示")
                                        .content("连接异常，请稍后重试。")
                                        .positiveText("重试")
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                webView.reload();
                                            }
                                        })
                                        .cancelable(false)
                                        .show();

                            }
                        });

            }
        });

    }

    /**
     * Posts the action string to the default EventBus from the UI thread, so subscribers to String
     * events receive it.
     */
    @JavascriptInterface
    public void refresh(final String action) {
        webView.post(new Runnable() {
            @Override
            public void run() {
            EventBus.getDefault().post(action);
            }
        });
    }

    @JavascriptInterface
    public void showLotteryTitle(final String data) {

        webView.post(new Runnable() {
            @Override
            public void run() {

                // The opt accessors turn missing keys into "" and 0 rather than throwing; only
                // unparsable JSON reaches the catch.
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    callback.showLotteryTitle(jsonObject.optString("nowDay"), jsonObject.optInt("startDay"), jsonObject.optInt("endDay"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
