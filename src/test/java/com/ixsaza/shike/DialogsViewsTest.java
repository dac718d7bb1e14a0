/*
 * Tests several dialogs and views directly on a bare activity built fresh for each test, without
 * going through the app's screens. The tips dialog must swap in its HTML image once the test
 * server serves it, and its positive button must call back. The invite dialog is checked with and
 * without the code field, the status view through its loading, fail, success and empty states, and
 * the marquee through its per-frame movement, wrap and saved state. TextCanvas records where the
 * marquee draws instead of drawing.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.graphics.*;
import android.graphics.drawable.*;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.*;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ixsaza.shike.activities.*;
import com.ixsaza.shike.views.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

import static com.ixsaza.shike.Driver.toast;
import static com.ixsaza.shike.RecordsScreensTest.*;
import static org.junit.Assert.*;

/**
 * TipsDialogBuilder, InviteWechatDialog, ContentStatusView, MarqueeTextView on their own
 * (ButtonListDialog: PageUploadTest; LoadingDialog and Tips: JsBridgeTest.dialogTypes).
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsViewsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly set-up
     * activity.
     */
    private final Activity a = Robolectric.buildActivity(WarningActivity.class).setup().get();

    private static Drawable image(TextView text) {
        ImageSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class);
        // Null unless exactly one image span is present.
        return spans.length == 1 ? spans[0].getDrawable() : null;
    }

    @Test
    public void tipsDialogShowsItsHtmlImageOnceLoadedAndCallsBack() {
        List<String> calls = new ArrayList<>();
        MaterialDialog d = new TipsDialogBuilder(a)
                .content("<b>活动规则</b><br><img src=\"" + TestApp.server.url().replace("api.php", "icon/rule.png") + "\">")
                .negativeText("关闭").positiveText("去看看")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        calls.add("positive");
                    }
                }).show();
        TextView text = (TextView) d.findViewById(R.id.text);
        // The image span first holds something else; a BitmapDrawable appears only once the
        // picture has loaded from the test server.
        until(() -> image(text) instanceof BitmapDrawable);
        Drawable shown = image(text);
        assertTrue(shown.getBounds().width() > 0);
        // The loaded image is sized to its intrinsic width and height from the origin.
        assertEquals(new Rect(0, 0, shown.getIntrinsicWidth(), shown.getIntrinsicHeight()), shown.getBounds());
        assertTrue(texts(d.getCustomView()).startsWith("活动规则"));
        // This button is the positive one; it runs the callback and closes the dialog.
        d.findViewById(R.id.button2).performClick();
        assertEquals("[positive]", calls.toString());
        assertFalse(d.isShowing());
    }

    @Test
    public void inviteWechatDialogWithAndWithoutInviteCode() {
        InviteWechatDialog plain = new InviteWechatDialog(a, false), invite = new InviteWechatDialog(a, true);
        plain.show();
        // Without an invite code the invite section stays hidden.
        assertFalse(plain.findViewById(R.id.vg_invite).isShown());
        plain.findViewById(R.id.v_bind_wechat).performClick();
        assertEquals(BindWechatActivity.class.getName(), started().getComponent().getClassName());
        // In the plain dialog, binding WeChat also closes it.
        assertFalse(plain.isShowing());

        invite.show();
        View commit = invite.findViewById(R.id.v_commit);
        // The invite section shows, and commit stays disabled until a code is typed.
        assertTrue(invite.findViewById(R.id.vg_invite).isShown() && !commit.isEnabled());
        ((EditText) invite.findViewById(R.id.et_code)).setText("8866");
        commit.performClick();
        assertEquals("8866", toast());
        invite.findViewById(R.id.v_bind_wechat).performClick();
        assertEquals(BindWechatActivity.class.getName(), started().getComponent().getClassName());
        // With the invite section, binding WeChat leaves the dialog open; only close dismisses it.
        assertTrue(invite.isShowing());
        invite.findViewById(R.id.v_close).performClick();
        assertFalse(invite.isShowing());
    }

    @Test
    public void contentStatusViewStatesAndRetry() {
        ContentStatusView csv = new ContentStatusView(a);
        a.setContentView(csv);
        List<String> clicks = new ArrayList<>();
        csv.setOnFailClickListener(v -> clicks.add("reload"));
        // A new status view starts in its loading state.
        assertEquals("加载中…", texts(csv));
        csv.fail();
        assertTrue(csv.isFailShow());
        csv.findViewById(R.id.v_reload).performClick();
        assertEquals("[reload]", clicks.toString());
        csv.success();
        // Success hides the whole view.
        assertFalse(csv.isShown());
        // a later failure or empty answer shows the view again
        csv.fail();
        assertEquals("加载失败|点击重试", texts(csv));
        csv.success();
        // The empty state shows the given string resource.
        csv.empty(R.string.task_empty);
        assertEquals("暂无任务", texts(csv));
    }

    /** Records where the text is drawn. */
    static class TextCanvas extends Canvas {
        /**
         * Every x passed to drawText, in call order.
         */
        final List<Float> xs = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            xs.add(x);
        }
    }

    @Test
    public void marqueeTextMovesLeftEachFrameWrapsAndKeepsItsPlace() {
        MarqueeTextView m = new MarqueeTextView(a), again = new MarqueeTextView(a);
        m.setText("今日公告");
        again.setText("今日公告");
        // Both views get the same 300 px width so their positions can be compared.
        m.layout(0, 0, 300, 60);
        again.layout(0, 0, 300, 60);
        float width = m.getPaint().measureText("今日公告");
        TextCanvas canvas = new TextCanvas(), next = new TextCanvas();
        // Each frame moves the text 3 px left from the right edge, so (300 + width) / 3 frames
        // carry it fully off the left; two more force the wrap. For a text 80 px wide the loop
        // runs 129 frames.
        for (int i = 0; i < (300 + width) / 3 + 2; i++) {
            m.draw(canvas);
        }
        assertEquals("[300.0, 297.0]", canvas.xs.subList(0, 2).toString());
        int wrap = canvas.xs.lastIndexOf(300f);
        // Just before the x jumps back to 300, the text had already passed its full width beyond
        // the left edge, within one 3 px step.
        assertTrue(wrap > 0 && canvas.xs.get(wrap - 1) <= -width + 3);
        // restored from a parcel (as after the process was killed), a new view goes on from the same place
        android.os.Parcel parcel = android.os.Parcel.obtain();
        // Writing the saved state into a Parcel and reading it back mirrors the state surviving a
        // killed process.
        parcel.writeParcelable(m.onSaveInstanceState(), 0);
        parcel.setDataPosition(0);
        again.onRestoreInstanceState(parcel.readParcelable(MarqueeTextView.class.getClassLoader()));
        m.draw(canvas);
        again.draw(next);
        // After restoring, the new view's first frame draws exactly where the original's next
        // frame does.
        assertEquals(canvas.xs.get(canvas.xs.size() - 1), next.xs.get(0));
    }
}
