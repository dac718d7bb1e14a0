/*
 * Checks, under Robolectric, the overlay window that TaskToast puts up. The first setText adds one
 * window view holding the text, later setText calls reuse that same window, and dismiss removes it
 * so that the next setText adds it again. Each setText is followed by idling the main looper
 * before the checks run. dismiss is checked without idling, so its removal must take effect at
 * once.
 */
package com.ixsaza.shike;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixsaza.shike.views.TaskToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The TaskToast window HeartService shows over the task's app. */
@RunWith(RobolectricTestRunner.class)
public class TaskToastTest {

    @Test
    public void setTextShowsOneWindowAtTheTopAndDismissRemovesIt() {
        // The view is inflated with a null parent, so it has no layout params until it is added to
        // the window manager; the cast at the params check relies on that add having happened.
        View view = LayoutInflater.from(Driver.app()).inflate(R.layout.task_toast, null);
        TaskToast toast = new TaskToast(Driver.app(), view);
        TextView text = view.findViewById(R.id.text);

        toast.setText("检测到:悦读小说 正在运行!");
        ShadowLooper.idleMainLooper();
        assertTrue(toast.isShown());
        assertEquals(1, windows().size());
        assertEquals("检测到:悦读小说 正在运行!", text.getText().toString());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
        assertEquals(100, params.height);
        // flags packs several bits, so the not-focusable bit is tested by masking rather than by
        // equality.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        toast.setText("0分29秒后获得奖励!"); // the same window, new text
        ShadowLooper.idleMainLooper();
        assertEquals(1, windows().size());
        assertEquals("0分29秒后获得奖励!", text.getText().toString());

        toast.dismiss();
        assertFalse(toast.isShown());
        assertTrue(windows().isEmpty());
        // A second dismiss, with no window left to remove, must not throw.
        toast.dismiss(); // twice is harmless

        toast.setText("任务完成!");
        ShadowLooper.idleMainLooper();
        assertTrue(toast.isShown());
        assertEquals(1, windows().size());
    }

    /**
     * Robolectric's shadow window manager keeps the views added through addView and drops removed
     * ones, so the list size counts the windows that are open.
     */
    private static List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(Driver.app().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }
}
