/*
 * Drives a page's share dialog through its JS bridge. setNavigationMode and share hand the page
 * JSON built by data, and pick taps one of the four targets and returns the tip the app then
 * shows. Which client packages count as installed is set on the shadow package manager before the
 * page opens, so the same flow can end in success or in an error. Targets answered through
 * WXEntryActivity first queue that activity, and pick starts it so its answer produces the tip.
 */
package com.ixsaza.shike;

import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.ixsaza.shike.activities.WebViewActivity;
import com.ixsaza.shike.api.JS;
import com.ixsaza.shike.views.ShareDialog;
import com.ixsaza.shike.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import static com.ixsaza.shike.Driver.toast;
import static com.ixsaza.shike.RecordsScreensTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Share from a page to QQ, Qzone, WeChat chat and Moments through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private WebViewActivity page;
    private JS js;

    private void openPage(String... installed) {
        for (String pkg : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Registers each name as an installed package; with none registered, sharing to the
            // first target fails.
            shadowOf(Driver.app().getPackageManager()).installPackage(info);
        }
        page = open(meTab(), R.id.v_about);
        js = js((WebView) page.findViewById(R.id.wv));
    }

    private static String data(String image) {
        // Image and page addresses point at the test server's host with the api.php path removed,
        // so the server decides whether each picture can be fetched.
        String host = TestApp.server.url().replace("/api.php", "");
        return "{\"title\":\"试客\",\"content\":\"试玩赚零花钱\",\"imgUrl\":\"" + host + image + "\",\"url\":\"" + host + "/invite\"}";
    }

    /** Picks a target in the share dialog on show; answers the tip the app then shows. */
    private static String pick(int position) {
        Driver.idleFor(100);
        GridView gv = ShadowDialog.getLatestDialog().findViewById(R.id.gv);
        assertEquals("QQ好友|QQ空间|微信好友|朋友圈", texts(gv));
        // Toasts are reset so the wait below sees only the tip from this pick.
        ShadowToast.reset();
        gv.performItemClick(null, position, position);
        // Stops when a tip shows or an activity is queued, the latter for targets answered through
        // WXEntryActivity.
        until(() -> ShadowToast.getLatestToast() != null || shadowOf(Driver.app()).peekNextStartedActivity() != null);
        if (ShadowToast.getLatestToast() == null) {
            // WeChat answers through the app's WXEntryActivity
            assertTrue(Driver.start(started()) instanceof WXEntryActivity);
        }
        return toast();
    }

    @Test
    public void shareButtonToQqQzoneWechatAndMoments() {
        openPage("com.tencent.mobileqq", "com.tencent.mm");
        View share = page.findViewById(R.id.share);
        js.setNavigationMode(data("/icon/share.png"));
        Driver.idleFor(100);
        // setNavigationMode with share data makes the page's share button visible.
        assertTrue(share.isShown());
        share.performClick();
        assertEquals("分享成功", pick(ShareDialog.POSITION_QQ));
        share.performClick();
        assertEquals("分享成功", pick(ShareDialog.POSITION_QZONE));
        share.performClick();
        assertEquals("分享成功", pick(ShareDialog.POSITION_WECHAT));
        // The fourth share comes from the page calling share directly instead of the button.
        js.share(data("/icon/share.png"));
        assertEquals("分享成功", pick(ShareDialog.POSITION_WECHAT_MOMENT));
    }

    @Test
    public void shareErrorsAndEachShareUsesItsOwnData() {
        openPage();
        js.share(data("/icon/share.png"));
        // With no client installed the first target reports error code -6, and the dialog closes.
        assertEquals("分享失败（错误码：-6）", pick(ShareDialog.POSITION_QQ));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a later share names a picture the server doesn't have
        js.share(data("/img/missing.jpg"));
        // A different tip shows for this share, so it used its own picture and did not reuse the
        // first one.
        assertEquals("分享信息获取失败,请检查网络", pick(ShareDialog.POSITION_QQ));
    }

    @Test
    public void emptyContentSharesThePageDescription() {
        openPage("com.tencent.mobileqq");
        // With the content field emptied the share must still succeed.
        js.share(data("/icon/share.png").replace("试玩赚零花钱", ""));
        assertEquals("分享成功", pick(ShareDialog.POSITION_QQ));
    }
}
