/*
 * Hosts a web page inside a pull-to-refresh scroll view, set up from a JSON argument string, and
 * ties the page to native UI through a JavaScript bridge. init reads the arguments, configures the
 * WebView and loads the URL. The WebViewClient sends certain links (the task list, links with the
 * custom prefix, mailto, other hosts) outside the WebView. The WebChromeClient passes file-chooser
 * requests to an image picker, and the cropped image comes back through onActivityResult into the
 * stored ValueCallback. The page drives native controls through JS.JsCallback, and native pulls
 * call the page's pullWeb function; hasJSSetWebPullMode, isPullDown and mLastRefreshY carry state
 * between these paths.
 */
package com.ixsaza.shike.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.ixsaza.shike.R;
import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.adapters.LotteryTitleAdapter;
import com.ixsaza.shike.api.JS;
import com.ixsaza.shike.api.JsonStr;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.event.NewTaskEvent;
import com.ixsaza.shike.utils.Tips;
import com.ixsaza.shike.views.ButtonListDialog;
import com.ixsaza.shike.views.ContentStatusView;
import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * init uses the views that findViews assigns, so findViews must have set those fields before init
 * runs.
 */
public class WebViewFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key for the JSON string. init reads the keys url, toolbar, back, title and finish
     * from it, and reads url without a has() check.
     */
    public static final String EXTRA_DATA = "extra_data";
    private PullToRefreshScrollView mPtrsv;
    private View mVBack;
    private View toolbar;
    private ContentStatusView csv;
    private View share;
    private TextView mTvTitle;
    private WebView mWv;
    private RecyclerView mRvTitle;

    /**
     * Pending upload callback for the single-Uri openFileChooser overloads; it is set to null once
     * a value is delivered.
     */
    private ValueCallback<Uri> mValueCallback;
    /**
     * Pending upload callback for onShowFileChooser. valueCallbackSuccess serves this one first,
     * while valueCallbackFail serves mValueCallback first.
     */
    private ValueCallback<Uri[]> mValueCallbackList;

    private JS js;
    /**
     * Stays null when the arguments have no "back" key; updateTitleAndBack uses
     * Boolean.TRUE.equals, so null counts as false.
     */
    private Boolean hasBack;
    /**
     * Direction of the last native pull. onWebPullEnd resets mLastRefreshY only when this is true.
     */
    private boolean isPullDown = false;
    /**
     * Scroll Y at which the bottom-reached pull-up last fired. Scroll events at the same Y are
     * ignored, so the page is not asked again for the same position.
     */
    private float mLastRefreshY;
    private GestureDetector mGestureDetector;
    /**
     * Whether back with no web history closes the activity; it becomes true when the "finish" key
     * is absent.
     */
    private boolean finish = false;
    /**
     * Set once the page calls setWebPullMode. Until then, reaching the bottom loads nothing and
     * onWebPullEnd does nothing.
     */
    private boolean hasJSSetWebPullMode = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_webview;
    }

    @Override
    protected void findViews(View root) {
        mPtrsv = (PullToRefreshScrollView) root.findViewById(R.id.ptrsv);
        mVBack = root.findViewById(R.id.v_back);
        toolbar = root.findViewById(R.id.toolbar);
        csv = (ContentStatusView) root.findViewById(R.id.csv);
        share = root.findViewById(R.id.share);
        mTvTitle = (TextView) root.findViewById(R.id.tv_title);
        mWv = (WebView) root.findViewById(R.id.wv);
        mRvTitle = (RecyclerView) root.findViewById(R.id.rv_title);
        // The listener only logs flings and returns false from every callback, so it consumes no
        // gesture.
        mGestureDetector = new GestureDetector(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.v("view", "onFling x:" + velocityX + " y:" + velocityY);
                if (Math.abs(velocityX) > Math.abs(velocityY)) {

                }
                return false;
            }
        });
    }

    /**
     * Builds the fragment with the JSON string stored under EXTRA_DATA, which init parses later.
     */
    public static WebViewFragment from(String data) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_DATA, data);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void init() {
        // Both pull directions ask the page to load through pullWeb, then stamp the time label on
        // the header or footer that was pulled.
        mPtrsv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                onPullDown();
                updateRefreshTime(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                onPullUp();
                updateRefreshTime(false);
            }
        });

        // Once the page has set a pull mode, scrolling to the bottom triggers a pull-up with no
        // drag. For example, with a child 3000 px tall in a view 1000 px tall, any scrollY of 2000
        // or more qualifies. A second event still at 2000 is skipped because mLastRefreshY already
        // equals 2000.
        mPtrsv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (hasJSSetWebPullMode) {
                    ScrollView sv = mPtrsv.getRefreshableView();
                    //获取ScrollView的实际高度
                    View scrollViewChild = sv.getChildAt(0);
                    if (scrollViewChild != null) {
                        //当前滚到的y位置
                        float scrollY = sv.getScrollY();

                        if (scrollY >= (scrollViewChild.getHeight() - mPtrsv.getHeight())) {
                            if (scrollY != mLastRefreshY) {
                                mLastRefreshY = scrollY;
                                onPullUp();
                            }
                        }
                    }
                }
            }
        });

        mWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.v("view", url);
                // While the toolbar is shown, the task-list link is not loaded. A sticky
                // NewTaskEvent is posted, so subscribers that register later also receive it, and
                // the activity is closed.
                if (toolbar.isShown() && url.contains("c=Task&a=htFreeList")) {
                    EventBus.getDefault().postSticky(new NewTaskEvent());
                    getActivity().finish();
                    return true;
                } else if (url.startsWith("com.ixsaza.youshike")) {
                    Pattern p = Pattern.compile("(\\?.*)");
                    Matcher m = p.matcher(url);
                    if (m.find()) {
                        WebViewActivity.open(getActivity(),
                                JsonStr.on()
                                        .add("url", Oola.with(getActivity()).genUrl(m.group(1)))
                                        .add("title", "")
                                        .add("back", true)
                                        .str());
                        return true;
                    }
                } else if (url.startsWith("mailto:")) {
                    // Everything after "mailto:" is passed as the address, including any query
                    // part. The method returns true either way, so the WebView never loads mailto
                    // links.
                    Pattern p = Pattern.compile("mailto:(.*)");
                    Matcher m = p.matcher(url);
                    if (m.find()) {
                        sendEmail(m.group(1));
                    }
                    return true;
                } else if (url.startsWith("http") && !Uri.parse(Oola.BASE_URL).getHost().equals(Uri.parse(url).getHost())) {
                    // Pages of other hosts open in the browser, away from the JS bridge.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shows the progress state for every page start, including reloads and in-page
                // navigations.
                csv.progress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // csv.isFailShow() tells whether onReceivedError ran for this load. On success the
                // content is revealed after a 1000 ms delay; on failure the title falls back to
                // the app name.
                if (!csv.isFailShow()) {
                    updateTitleAndBack(mWv.getTitle());
                    mPtrsv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            csv.success();
                            mPtrsv.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else {
                    updateTitleAndBack(null);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                csv.fail();
                // INVISIBLE rather than GONE keeps the layout space while the failure view shows.
                mPtrsv.setVisibility(View.INVISIBLE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                WebBackForwardList list = mWv.copyBackForwardList();
                WebHistoryItem lastItem = list.getItemAtIndex(list.getCurrentIndex() - 1);
                String lastUrl = null;
                if (lastItem != null) {
                    lastUrl = lastItem.getUrl();
                }
                if (lastUrl != null && url.indexOf(lastUrl + "#") != -1) {
                    mWv.goBack();
                }
            }
        });
        mWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.v("view", "newProgress：" + newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Each received title updates the header; updateTitleAndBack swaps titles
                // containing "." for the app name.
                updateTitleAndBack(title);
                super.onReceivedTitle(view, title);
            }

            // The three openFileChooser overloads carry no @Override; the WebView finds them by
            // signature. Each stores the single-Uri callback and opens the picker.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Log.v("view", "openFileChooser 1");
                mValueCallback = uploadMsg;
                showImagePicker();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.v("view", "openFileChooser 2");
                mValueCallback = uploadMsg;
                showImagePicker();
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                Log.v("view", "openFileChooser 3");
                mValueCallback = valueCallback;
                showImagePicker();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                Log.v("view", "openFileChooser 4");
                mValueCallbackList = filePathCallback;
                showImagePicker();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                js.showDialog(message);
                result.confirm();
                return true;
            }

            // Item 0 starts the gallery and item 1 the camera, both only when the host is a
            // WebViewActivity. Item 2 fails the pending callback.
            private void showImagePicker() {
                try {
                    new ButtonListDialog(getActivity())
                            .addItem("选择图片")
                            .addItem("拍照上传")
                            .addItem("取消", true)
                            .itemsCallback(new ButtonListDialog.ListCallback() {
                                @Override
                                public void onSelection(ButtonListDialog dialog, View view, int which, CharSequence text) {
                                    switch (which) {
                                        case 0:
                                            if (getActivity() instanceof WebViewActivity) {
                                                ((WebViewActivity) getActivity()).startGalleryIntent();
                                            }
                                            break;
                                        case 1:
                                            if (getActivity() instanceof WebViewActivity) {
                                                ((WebViewActivity) getActivity()).startCameraIntent();
                                            }
                                            break;
                                        case 2:
                                            valueCallbackFail();
                                            break;
                                    }
                                    // Clearing the dismiss listener after a choice stops the
                                    // dismissal from failing the callback that the gallery or
                                    // camera result will fill later.
                                    dialog.setOnDismissListener(null);
                                }
                            })
                            .dismissCallBack(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Reached when the dialog closes with no item chosen. The
                                    // pending callback gets null, so the page's file input is
                                    // released.
                                    valueCallbackFail();
                                }
                            })
                            .show();
                } catch (Exception e) {
                    // Any exception while building or showing the dialog is shown to the user as a
                    // tip with its message.
                    Tips.with(getActivity()).text("e:" + e.getMessage()).show();
                }

            }
        });
        // Bridge callbacks may arrive off the main thread, so the ones that touch views post their
        // work to the UI thread.
        js = new JS(getActivity(), mWv, new JS.JsCallback() {
            @Override
            public void setNavigationMode(final String data) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        share.setVisibility(View.VISIBLE);
                        // The data is kept as a tag on the share view; the share click listener
                        // reads it and passes it to js.share.
                        share.setTag(R.id.share, data);
                        Log.v("view", data);
                    }
                });
            }

            @Override
            public void setWebPullMode(final int mode) {
                // The flag is set before the post, so the scroll listener and onWebPullEnd honour
                // the page's mode right away. Mode 0 disables pulling, 1 pulls from the top, 2
                // from the bottom and 3 both; other values leave the mode unchanged.
                hasJSSetWebPullMode = true;
                mPtrsv.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (mode) {
                            case 0:
                                mPtrsv.setMode(PullToRefreshBase.Mode.DISABLED);
                                break;
                            case 1:
                                mPtrsv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                updateRefreshTime(true);
                                break;
                            case 2:
                                mPtrsv.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                                updateRefreshTime(false);
                                break;
                            case 3:
                                mPtrsv.setMode(PullToRefreshBase.Mode.BOTH);
                                updateRefreshTime(true);
                                updateRefreshTime(false);
                                break;
                        }
                    }
                });
            }

            @Override
            public void onWebPullEnd(int direct) {
                // Ends the refresh animation on the UI thread. An end with direct 0 switches back
                // to top-only pulling. After a pull-down, mLastRefreshY goes back to 0, so
                // reaching the bottom can trigger again even at the earlier Y.
                if (hasJSSetWebPullMode) {
                    mPtrsv.post(new Runnable() {
                        @Override
                        public void run() {
                            mPtrsv.onRefreshComplete();
                        }
                    });
                    if (direct == 0) {
                        setWebPullMode(1);
                    }

                    if (isPullDown) {
                        mLastRefreshY = 0;
                    }
                }
            }

            @Override
            public void closeWindow() {
                getActivity().finish();
            }

            @Override
            public void onShareStart() {
                // The progress shown here is also dismissed in onResume, so returning from the
                // share screen clears it.
                showProgress();
            }

            @Override
            public void onShareEnd() {
                dismissProgress();
            }

            @Override
            public void scroll(int pix) {
                mPtrsv.getRefreshableView().smoothScrollTo(0, pix);
            }

            @Override
            public void showLotteryTitle(String today, int startOffset, int endOffset) {
                mRvTitle.setVisibility(View.VISIBLE);
                LotteryTitleAdapter lotteryTitleAdapter = new LotteryTitleAdapter(getActivity(), mRvTitle, mWv, today, startOffset, endOffset);
                mRvTitle.setAdapter(lotteryTitleAdapter);
                (lotteryTitleAdapter.getLayoutManager()).scrollToPositionWithOffset(startOffset - 2, 0);
            }
        });

        // Page scripts reach the bridge as window.JS.
        mWv.addJavascriptInterface(js, "JS");
        WebSettings webSettings = mWv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The arguments must hold a JSON string under EXTRA_DATA; keys that are absent leave the
        // layout's defaults.
        JsonObject json = JsonStr.from(getArguments().getString(EXTRA_DATA));
        if (json.has("toolbar")) {
            toolbar.setVisibility(json.get("toolbar").getAsBoolean() ? View.VISIBLE : View.GONE);
        }
        if (json.has("back")) {
            hasBack = json.get("back").getAsBoolean();
            mVBack.setVisibility(hasBack ? View.VISIBLE : View.GONE);
        }
        if (json.has("title")) {
            mTvTitle.setText(json.get("title").getAsString());
        }
        if (json.has("finish")) {
            finish = json.get("finish").getAsBoolean();
        } else {
            finish = true;
        }
        Log.v("view", "url:" + json.get("url").getAsString());
        mWv.loadUrl(json.get("url").getAsString());
        // The registration lets the onEvent methods reload the page; onDestroy removes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Reloads when the current URL contains the posted string; for example, posting "c=Task"
     * reloads any page whose URL holds that text.
     */
    public void onEvent(String action) {
        if (mWv.getUrl().indexOf(action) != -1) {
            mWv.reload();
        }
    }

    public void onEvent(NewTaskEvent event) {
        // Receives the sticky event posted when a task-list link closes a window, so this page
        // reloads.
        mWv.reload();
    }

    /**
     * Opens a chooser for a send intent with the address and an empty subject and body.
     */
    public void sendEmail(String email) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        String mySubject = "";
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mySubject);
        String myBodyText = "";
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, myBodyText);
        getActivity().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    @Override
    protected void setListeners() {
        mVBack.setOnClickListener(this);
        // Asks the page to run its onCopy function. Returning true consumes the long press, so the
        // WebView's own long-press handling does not run.
        mWv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mWv.loadUrl("javascript:onCopy();");
                return true;
            }
        });
        csv.setOnFailClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWv.reload();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Exceptions from js.share, including a missing tag, are shown as a tip.
                    js.share(share.getTag(R.id.share).toString());
                } catch (Exception e) {
                    Tips.with(getActivity()).text(e.getMessage()).show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onResume() {
        dismissProgress();
        super.onResume();
    }

    /**
     * pullWeb(0) asks the page for a pull-down load, and pullWeb(1) for a pull-up load.
     */
    private void onPullDown() {
        isPullDown = true;
        mWv.loadUrl("javascript:pullWeb(0);");
    }

    private void onPullUp() {
        isPullDown = false;
        mWv.loadUrl("javascript:pullWeb(1);");
    }

    private void updateRefreshTime(boolean pullDown) {
        String label = DateUtils.formatDateTime(getActivity(),
                System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
        // getLoadingLayoutProxy(start, end) picks the header when pullDown is true and the footer
        // otherwise, so only the pulled side gets the new time.
        mPtrsv.getLoadingLayoutProxy(pullDown, !pullDown).setLastUpdatedLabel(label);
    }

    private void updateTitleAndBack(String title) {
        // Empty titles and titles with a "." fall back to the app name. The back button shows when
        // the arguments asked for it or when there is web history.
        if (!TextUtils.isEmpty(title) && !title.contains(".")) {
            mTvTitle.setText(title);
        } else {
            mTvTitle.setText(R.string.app_name);
        }
        mVBack.setVisibility(Boolean.TRUE.equals(hasBack) || mWv.canGoBack() ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true only when the WebView stepped back in its history; closing the activity still
     * returns false.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        if (mWv.canGoBack()) {
            mWv.goBack();
            handled = true;
        } else if (finish) {
            getActivity().finish();
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case Crop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = Crop.getOutput(data);
                    valueCallbackSuccess(uri);
                } else if (resultCode == Crop.RESULT_ERROR) {
                    valueCallbackFail();
                    Tips.with(getActivity()).text("图片裁剪失败").show();
                } else {
                    valueCallbackFail();
                    Tips.with(getActivity()).text("图片取消裁剪").show();
                }
                break;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            valueCallbackFail();
        }
    }

    /**
     * Delivers null to one pending callback, checking the single-Uri form first, and clears only
     * that one.
     */
    private void valueCallbackFail() {
        Log.v("view", "valueCallbackFail");
        if (mValueCallback != null) {
            mValueCallback.onReceiveValue(null);
            mValueCallback = null;
        } else if (mValueCallbackList != null) {
            mValueCallbackList.onReceiveValue(null);
            mValueCallbackList = null;
        }
    }

    /**
     * Delivers the image to one pending callback, wrapped in a one-element array for the array
     * form, and clears only the one it served.
     */
    private void valueCallbackSuccess(Uri uri) {
        Log.v("view", "valueCallbackSuccess");
        if (mValueCallbackList != null) {
            mValueCallbackList.onReceiveValue(new Uri[]{uri});
            mValueCallbackList = null;
        } else if (mValueCallback != null) {
            mValueCallback.onReceiveValue(uri);
            mValueCallback = null;
        }
    }
}
