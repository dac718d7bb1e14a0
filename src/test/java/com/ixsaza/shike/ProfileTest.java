/*
 * Exercises ProfileActivity against the test server's store under Robolectric. openProfile seeds
 * the account's area, opens the Me tab, waits until the cached UserProfile shows that area, then
 * follows the profile row. Each test changes a field through the app's own dialogs (sex list,
 * nickname input, area picker, avatar crop) and waits until the store's Account and the screen
 * agree. account is set only by openProfile, so every test calls it first. Clearing the shadow
 * ConnectivityManager's active network makes sends fail, which is how rollback is checked.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixsaza.shike.activities.ImageActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.activities.ProfileActivity;
import com.ixsaza.shike.server.Store;
import com.ixsaza.shike.utils.Prefs;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static com.ixsaza.shike.Driver.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile (and the AddressDialog/PickerView). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    private Store.Account account;

    private ProfileActivity openProfile(String area) {
        MainActivity main = Driver.launch(MainActivity.class);
        // The account is found by the "mid" preference that the launch stored; parseInt throws if
        // that preference is absent, since the default is empty.
        account = TestApp.server.store().account(Integer.parseInt(Prefs.with(main).getString("mid", "")));
        // The area is set in the store before the Me tab loads so the app fetches it; the wait
        // below makes sure the cache holds exactly this value and not an older one.
        account.area = area;
        main.findViewById(R.id.rb_me).performClick();
        // Presence is checked before reading, because Gson's get returns null for a missing key
        // and getAsString would then throw.
        Driver.waitFor(() -> Prefs.with(main).getJson("UserProfile").has("area")
                && area.equals(Prefs.with(main).getJson("UserProfile").get("area").getAsString()));
        main.findViewById(R.id.v_profile).performClick();
        return Driver.follow();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the button of the latest ButtonListDialog that reads label. */
    private static void pick(String label) {
        Driver.idleFor(500);
        Dialog d = ShadowDialog.getLatestDialog();
        View button = null;
        // Keeps the last touchable TextView whose text equals label; if none matches, button stays
        // null and the click below throws.
        for (View v : d.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
                button = v;
            }
        }
        button.performClick();
        Driver.idleFor(500);
    }

    /** Taps the row of a picker that reads label, and lets it scroll there. */
    private static void tap(Dialog dialog, int picker, String label) {
        ViewGroup rows = (ViewGroup) dialog.findViewById(picker);
        // Every row whose text matches is clicked; the long idle that follows lets the picker's
        // scroll settle before the caller reads or completes it.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (label.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
        Driver.idleFor(2000);
    }

    private static MaterialDialog nickDialog(ProfileActivity p, String input) {
        p.findViewById(R.id.v_nickname).performClick();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        // With null input the dialog is only opened, so the caller can inspect it or drive it step
        // by step.
        if (input != null) {
            d.getInputEditText().setText(input);
            d.getActionButton(DialogAction.POSITIVE).performClick();
        }
        return d;
    }

    @Test
    public void editsProfileFromMe() {
        ProfileActivity p = openProfile("");
        assertEquals(String.valueOf(account.mid), text(p, R.id.mid));
        assertEquals(account.nick, text(p, R.id.nick));
        assertEquals("男", text(p, R.id.sex));

        p.findViewById(R.id.v_sex).performClick();
        pick("女");
        // The sex choice "女" is stored as 2 on the account, and the wait needs both that value and
        // the label on screen.
        Driver.waitFor(() -> account.sex == 2 && "女".equals(text(p, R.id.sex)));

        // An empty nickname is refused with a toast, and the same dialog object is reused for the
        // next tries.
        MaterialDialog d = nickDialog(p, "");
        assertEquals("昵称不能为空", toast());
        d.getInputEditText().setText("a");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("昵称长度不能小于2", toast());
        // A one-character name is refused too and leaves the dialog open, so a rejected name never
        // closes it.
        assertTrue(d.isShowing());
        d.getInputEditText().setText("新昵称");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        Driver.waitFor(() -> "新昵称".equals(account.nick) && "新昵称".equals(text(p, R.id.nick)));
        // Only the accepted name closes the dialog.
        assertTrue(!d.isShowing());

        // No area yet: the picker starts on the first entries; 北京市's "市辖区" reports the area.
        p.findViewById(R.id.v_area).performClick();
        Driver.idleFor(1000);
        Dialog area = ShadowDialog.getLatestDialog();
        area.findViewById(R.id.v_complete).performClick();
        Driver.waitFor(() -> "北京市 朝阳区".equals(account.area) && "北京市 朝阳区".equals(text(p, R.id.area)));
        // The new area is also written into the cached UserProfile JSON, which openProfile's own
        // wait relies on.
        assertEquals("北京市 朝阳区", Prefs.with(p).getJson("UserProfile").get("area").getAsString());

        // 上海市's first city has 北京市's label (市辖区): its own areas come up
        p.findViewById(R.id.v_area).performClick();
        Driver.idleFor(1000);
        area = ShadowDialog.getLatestDialog();
        // Only the province column is tapped; the city and area columns follow it before
        // completion.
        tap(area, R.id.pv_province, "上海市");
        area.findViewById(R.id.v_complete).performClick();
        Driver.waitFor(() -> "上海市 黄浦区".equals(account.area));
    }

    @Test
    public void avatarRowCropsAndUploads() throws Exception {
        ProfileActivity p = openProfile("");
        p.findViewById(R.id.avatar_layout).performClick();
        pick("选择图片");
        Intent gallery = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(p.getCacheDir(), "photo.jpg");
        // An 800x600 solid-colour JPEG is not square, so the 360x360 check below shows that the
        // crop and scale-down took place.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Answering the gallery request with the file Uri makes the profile start the cropper,
        // which the next assert checks by component name.
        shadowOf(p).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Intent crop = shadowOf(p).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropper = org.robolectric.Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // "Done" does nothing until the crop frame is set up on the cropper's own thread.
        Driver.waitFor(() -> {
            cropper.findViewById(R.id.btn_done).performClick();
            return cropper.isFinishing();
        });
        // Feeding the cropper's own result code and intent back to the profile starts the upload.
        shadowOf(p).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The icon must be non-empty and equal in the store and the cached UserProfile, so the
        // wait ends only once both the upload and the cache update are done.
        Driver.waitFor(() -> !account.icon.isEmpty() && account.icon.equals(Prefs.with(p).getJson("UserProfile").get("icon").getAsString()));
        // What the server holds is the square crop, at most 360x360.
        java.awt.image.BufferedImage sent = javax.imageio.ImageIO.read(new java.net.URL(account.icon));
        assertEquals(360, sent.getWidth());
        assertEquals(360, sent.getHeight());

        // Tapping the avatar must open ImageActivity with the uploaded icon in its "url" extra;
        // the viewer then shows its ssiv view.
        p.findViewById(R.id.civ_avatar).performClick();
        Intent image = shadowOf(p).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(account.icon, image.getStringExtra("url"));
        ImageActivity viewer = Driver.start(image);
        Driver.waitFor(() -> viewer.findViewById(R.id.ssiv).getVisibility() == View.VISIBLE);
    }

    @Test
    public void failedEditsRollBack() {
        ProfileActivity p = openProfile("");
        String nick = account.nick;
        ConnectivityManager cm = p.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after each failure.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();

        MaterialDialog d = nickDialog(p, null);
        // The network is cut after the dialog opens, so only the submit meets the failure.
        shadowOf(cm).setActiveNetworkInfo(null);
        d.getInputEditText().setText("新昵称");
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("网络异常,请重试!", toast());
        // The network is back while the sex list opens and is cut again only before the choice, so
        // it is the send that fails.
        shadowOf(cm).setActiveNetworkInfo(network);
        p.findViewById(R.id.v_sex).performClick();
        Driver.idleFor(500);
        shadowOf(cm).setActiveNetworkInfo(null);
        pick("女");
        assertEquals("网络异常,请重试!", toast());
        // Both failed edits leave the labels on their earlier values.
        assertEquals(nick, text(p, R.id.nick));
        assertEquals("男", text(p, R.id.sex));

        // The unsent values are dropped: the same choice again is sent, the dialog offers the saved name.
        shadowOf(cm).setActiveNetworkInfo(network);
        p.findViewById(R.id.v_sex).performClick();
        pick("女");
        Driver.waitFor(() -> account.sex == 2 && "女".equals(text(p, R.id.sex)));
        assertEquals(nick, nickDialog(p, null).getInputEditText().getText().toString());
        // The store still has the original nickname, so the failed send never changed the server.
        assertEquals(nick, account.nick);
    }

    @Test
    public void areaPickerStartsOnTheSavedArea() {
        // With a saved area the picker opens on 广东省 深圳市, so tapping only the city changes just
        // that part.
        ProfileActivity p = openProfile("广东省 深圳市");
        assertEquals("广东省 深圳市", text(p, R.id.area));
        p.findViewById(R.id.v_area).performClick();
        Driver.idleFor(1000);
        Dialog area = ShadowDialog.getLatestDialog();
        // Only the city column is tapped; completing keeps the saved province.
        tap(area, R.id.pv_city, "珠海市");
        area.findViewById(R.id.v_complete).performClick();
        Driver.waitFor(() -> "广东省 珠海市".equals(account.area) && "广东省 珠海市".equals(text(p, R.id.area)));
    }
}
