/*
 * Robolectric tests of the app's start and of how it reacts to the server's session codes, run
 * against the test server at TestApp.server. Start tests open the app through its launch intent
 * and then take each started activity with Driver.follow until the main screen appears, checking
 * prefs, dialogs and whether anything else was started. Update tests first set an update on the
 * server and fake the signatures that the package manager reports. Session tests launch the main
 * screen and change the server's state behind it, often through call acting as a second device.
 * They then make the app contact the server by switching tabs and check how it reacts.
 */
package com.ixsaza.shike;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsaza.shike.activities.LoadingActivity;
import com.ixsaza.shike.activities.MainActivity;
import com.ixsaza.shike.activities.WarningActivity;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.server.ApiServer;
import com.ixsaza.shike.server.Store;
import com.ixsaza.shike.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Scanner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and device login (with the update block) and the server's session codes 22/42/43/44. */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    private static Prefs prefs() {
        return Prefs.with(Driver.app());
    }

    private static Store.Account account() {
        // Finds the server-side account for the mid the app stored. With no stored mid, parseInt
        // of "" throws, so only call this after a login.
        return TestApp.server.store().account(Integer.parseInt(prefs().getString("mid", "")));
    }

    private static Intent launcher() {
        // This is the intent the home screen would send, so the app's own launcher routing is
        // tested rather than an activity the test picks.
        return Driver.app().getPackageManager().getLaunchIntentForPackage(Driver.app().getPackageName());
    }

    /** A first start: the launcher entry sends it on to the loading screen. */
    private static LoadingActivity firstStart() {
        // On a first start the launcher activity must finish at once. Driver.follow then builds
        // what it started, which the caller expects to be the loading screen.
        assertTrue(Driver.start(launcher()).isFinishing());
        return Driver.follow();
    }

    private static LoadingActivity loading() {
        return Driver.start(new Intent(Driver.app(), LoadingActivity.class));
    }

    private static MainActivity followToMain() {
        Activity a = Driver.follow();
        // Takes started activities one by one until it reaches a MainActivity that is not already
        // finishing, skipping any main screen that hands straight on. It never returns if no such
        // activity comes.
        while (!(a instanceof MainActivity) || a.isFinishing()) {
            a = Driver.follow();
        }
        return (MainActivity) a;
    }

    private static MaterialDialog dialog() {
        // The dialog appears after a background request returns, so this waits until one exists
        // and is visible.
        Driver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String content(MaterialDialog d) {
        // Expects the content view to be a plain TextView holding the message.
        return ((TextView) d.getContentView()).getText().toString();
    }

    private static void assertNothingStarted() {
        // Gives the app 2.5 s to start anything late before checking that nothing was started, so
        // a delayed handover is still caught.
        Driver.idleFor(2500);
        assertNull(shadowOf(Driver.app()).peekNextStartedActivity());
    }

    @Test
    public void launcherLogsInStoresFlagsAndHandsOverNoSoonerThanTwoSeconds() {
        // Turns the pc flag off on the server so the stored flags can be seen to follow the server
        // rather than a default.
        TestApp.server.store().ffPc = false;
        long begun = System.currentTimeMillis();
        LoadingActivity loading = firstStart();
        // The FF entry appears once login has stored the flags. The real time spent until then is
        // subtracted from the two-second check below.
        Driver.waitFor(() -> prefs().getString("FF", null) != null);
        long elapsed = System.currentTimeMillis() - begun;

        assertEquals(account().skey, prefs().getString("skey", null));
        assertTrue(prefs().getFFKey("wx", false));
        assertFalse(prefs().getFFKey("pc", true));
        assertTrue(prefs().getFFKey("inv", false));

        // Idles to about 1950 ms after the start; for example, with 300 ms already spent it idles
        // 1650 ms, and nothing may have started yet. The next idle (400 ms in that example) passes
        // two seconds, after which the main screen must come next.
        Driver.idleFor(Math.max(0, 1950 - elapsed));
        assertNull(shadowOf(Driver.app()).peekNextStartedActivity());
        Driver.idleFor(elapsed + 100);
        MainActivity main = Driver.follow();
        assertTrue(loading.isFinishing());
        assertFalse(main.isFinishing());
        // The default here is true, so the assertion fails if the flag was never written.
        assertFalse(prefs().getBoolean("NEED_LOADING", true));
        // logged in: the launcher now opens the main screen directly
        assertFalse(Driver.start(launcher()).isFinishing());
    }

    @Test
    public void failedLoginOffersRetryOrQuit() {
        ConnectivityManager cm = (ConnectivityManager) Driver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the login cannot complete. The real network info is kept so it
        // can be put back for the retry.
        shadowOf(cm).setActiveNetworkInfo(null);

        LoadingActivity quit = firstStart();
        MaterialDialog d = dialog();
        assertTrue(content(d).contains("登录异常"));
        // The dialog is not cancelable, so back or a touch outside cannot skip the choice between
        // retry and quit.
        assertFalse(shadowOf(d).isCancelable());
        d.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(quit.isFinishing());
        assertNothingStarted();

        LoadingActivity retry = firstStart();
        // The network comes back before retry is pressed, so this retry can succeed and reach the
        // main screen.
        shadowOf(cm).setActiveNetworkInfo(online);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        followToMain();
        assertTrue(retry.isFinishing());
        assertEquals(account().skey, prefs().getString("skey", null));
    }

    private File apk() {
        return new File(Driver.app().getFilesDir(), "update.apk");
    }

    /** The installed app and the downloaded file as the package manager reads them. */
    private void sign(String installed, String pkg, String archive) {
        // Equal strings make the archive look signed like the installed app; different ones must
        // fail the check.
        shadowOf(Driver.app().getPackageManager()).getInternalMutablePackageInfo(Driver.app().getPackageName())
                .signatures = new Signature[]{new Signature(installed)};
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{new Signature(archive)};
        // The archive info is keyed by the update file's path, so it only applies to a file saved
        // exactly there.
        shadowOf(Driver.app().getPackageManager()).setPackageArchiveInfo(apk().getPath(), info);
    }

    @Test
    public void updateFailingSignatureCheckIsDroppedAndStartGoesOn() {
        // The body is not a package and no archive info is set yet. The test expects the file to
        // be deleted and the start to go on.
        TestApp.server.setUpdate("99.0", 1, "新版本", "not a package".getBytes(StandardCharsets.UTF_8));
        firstStart();
        followToMain();
        assertFalse(apk().exists());

        // Now the file reads as this package but with a different signature. It must also be
        // deleted, and no dialog may appear.
        sign("a1b2", Driver.app().getPackageName(), "c3d4");
        loading();
        followToMain();
        assertFalse(apk().exists());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void verifiedUpdateIsOfferedOptionallyOrMandatorily() {
        byte[] bytes = "APK update".getBytes(StandardCharsets.UTF_8);
        // This test treats type 1 as optional and, further down, type 2 as mandatory.
        TestApp.server.setUpdate("99.0", 1, "修复了一些问题", bytes);
        sign("a1b2", Driver.app().getPackageName(), "a1b2");

        // optional, declined: the start goes on
        firstStart();
        MaterialDialog d = dialog();
        assertEquals("修复了一些问题", content(d));
        d.getActionButton(DialogAction.NEGATIVE).performClick();
        followToMain();
        // Declining keeps the verified download on disk, so the next start offers it again.
        assertTrue(apk().exists());

        // optional, accepted: the main screen (logging in again on return) under the installer
        loading();
        MaterialDialog optional = dialog();
        assertNotEquals(d, optional);
        optional.getActionButton(DialogAction.POSITIVE).performClick();
        // The installer intent is started first and the main screen second. Each read takes the
        // next intent off the queue, so the order of these reads matters.
        Intent install = shadowOf(Driver.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                shadowOf(Driver.app()).getNextStartedActivity().getComponent().getClassName());
        // Set so that the app logs in again when it returns from the installer.
        assertTrue(prefs().getBoolean("NEED_LOADING", false));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(apk().getPath(), install.getData().getPath());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertNothingStarted();

        // mandatory: no way past it but installing or quitting
        TestApp.server.setUpdate("99.0", 2, "必须更新", bytes);
        LoadingActivity quit = loading();
        d = dialog();
        assertFalse(shadowOf(d).isCancelable());
        d.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(quit.isFinishing());
        assertNothingStarted();

        loading();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting a mandatory update opens only the installer, with no main screen behind it.
        assertEquals(Intent.ACTION_VIEW, shadowOf(Driver.app()).getNextStartedActivity().getAction());
        assertNothingStarted();
    }

    // ---- session codes

    private static void openMe(MainActivity main) {
        // Selecting another tab first makes the click on rb_me a real tab change every time. The
        // tests use this to make the main screen call the server again.
        main.findViewById(R.id.rb_invite).performClick();
        main.findViewById(R.id.rb_me).performClick();
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so %032x pads the result back to 32 hex digits.
        return String.format("%032x", new BigInteger(1, d));
    }

    /** Another device calling the server. */
    private static JsonObject call(String a, String skey, String data) throws Exception {
        String c = M.valueOf(a).getControl();
        long time = System.currentTimeMillis() / 1000;
        JsonObject ffapi = new JsonObject();
        ffapi.addProperty("skey", skey);
        ffapi.addProperty("time", time);
        // The signature is the MD5 of the default key, skey, c, a and the time cut to 8 digits.
        // For a time of 1234567890 that part is 12345678, so every call in the same 100 seconds
        // shares it. The full time is sent alongside.
        ffapi.addProperty("sig", md5(ApiServer.DEFAULT_KEY + skey + c + a + String.valueOf(time).substring(0, 8)));
        // c and a travel in the query string; ffapi and data travel as a urlencoded form body.
        HttpURLConnection http = (HttpURLConnection) new URL(TestApp.server.url() + "?c=" + c + "&a=" + a).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("ffapi=" + URLEncoder.encode(ffapi.toString(), "UTF-8") + "&data="
                    + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // response as one token.
            JsonObject answer = new JsonParser().parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
            // Every call here must succeed with code 1. If it does not, the whole answer becomes
            // the failure message.
            assertEquals(answer.toString(), 1, answer.get("code").getAsInt());
            return answer.has("body") ? answer.getAsJsonObject("body") : null;
        }
    }

    @Test
    public void closedAccountOpensWarningAndBackThereExits() {
        MainActivity main = Driver.launch(MainActivity.class);
        String mid = prefs().getString("mid", "");
        // The account is closed only on the server. The app learns of it on its next request.
        TestApp.server.closeAccount(Integer.parseInt(mid));
        openMe(main);
        WarningActivity warning = Driver.follow();
        assertTrue(Driver.texts(warning.getWindow().getDecorView())
                .contains(warning.getString(R.string.warning_text, mid)));
        // Back on the warning screen must close both it and the main screen beneath it.
        warning.onBackPressed();
        assertTrue(warning.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void accountTakenOverShowsReloginDialogThenStartsAsNewAccount() throws Exception {
        MainActivity main = Driver.launch(MainActivity.class);
        String mid = prefs().getString("mid", "");
        // The phone number lets a second device log into the same account by phone.
        account().phone = "13912345678";
        // The other device first gets its own session through a login with an empty skey. It then
        // requests a voice code and logs in with the code the server last issued for that number.
        String other = call("devLogin", "", "{\"devid\":\"other-device\"}").get("skey").getAsString();
        String fid = call("pVoice", other, "{\"p\":\"13912345678\",\"tp\":2}").get("fid").getAsString();
        call("pLogin", other, "{\"p\":\"13912345678\",\"fid\":\"" + fid + "\",\"c\":\""
                + TestApp.server.lastCode("13912345678") + "\"}");

        openMe(main);
        MaterialDialog d = dialog();
        assertTrue(content(d).contains("你的账号已在其他设备登录"));
        assertFalse(shadowOf(d).isCancelable());
        // Confirming must clear mid and skey both in prefs and in Oola's static fields.
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("", prefs().getString("mid", null));
        assertEquals("", prefs().getString("skey", null));
        assertEquals("", Oola.skey);
        assertEquals("", Oola.mid);

        // The app then logs in as a fresh device account, while the old account stays bound to the
        // other device.
        followToMain();
        assertNotEquals(mid, prefs().getString("mid", ""));
        assertEquals(account().skey, prefs().getString("skey", null));
        assertEquals("other-device", TestApp.server.store().account(Integer.parseInt(mid)).devid);
    }

    @Test
    public void lostSessionLogsTheDeviceInAgainAndTheNextCallGoesThrough() throws Exception {
        MainActivity main = Driver.launch(MainActivity.class);
        final String mid = prefs().getString("mid", "");
        final String lost = prefs().getString("skey", "");
        // A second device login with this mid gives the account a new skey on the server, so the
        // skey the app holds is no longer valid.
        call("devLogin", "", "{\"mid\":\"" + mid + "\"}");
        final Store.Account acc = account();
        acc.nick = "新的昵称";

        openMe(main);
        // Waits for the app to replace its lost skey by logging in again; the mid must stay the
        // same.
        Driver.waitFor(() -> !lost.equals(prefs().getString("skey", "")));
        assertEquals(acc.skey, prefs().getString("skey", ""));
        assertEquals(mid, prefs().getString("mid", ""));
        // A second visit calls the server with the new skey and must show the nickname changed on
        // the server.
        openMe(main);
        Driver.waitFor(() -> Driver.texts(main.getWindow().getDecorView()).contains("新的昵称"));
    }

    @Test
    public void clockOffsetIsCorrectedAndTheCallResent() {
        // The server clock is 1000 s ahead, so launching must store that offset. The delta of 5
        // absorbs seconds that pass during the test.
        TestApp.server.setClockOffset(1000);
        MainActivity main = Driver.launch(MainActivity.class);
        assertEquals(1000, prefs().getLong("TIME_DIFF", 0), 5);

        // Moving the server clock the other way makes the stored offset wrong. The next call is
        // then refused, and the app must correct TIME_DIFF and resend without showing a toast.
        TestApp.server.setClockOffset(-1000);
        account().nick = "对过时间";
        openMe(main);
        Driver.waitFor(() -> Driver.texts(main.getWindow().getDecorView()).contains("对过时间"));
        assertEquals(-1000, prefs().getLong("TIME_DIFF", 0), 5);
        assertNull(ShadowToast.getLatestToast());

        // refused for another reason (a wrong key) with the clock right: the caller gets the 22
        String key = Oola.key;
        Oola.key = "another key";
        try {
            // A one-element array lets the anonymous listener record the code so the lambda below
            // can read it.
            final int[] answered = {0};
            Oola.with(main).post(M.me, new OolaResultListner() {
                @Override
                public void onCompleted(JsonObject result, int code) {
                    answered[0] = code;
                }

                @Override
                public void onError(Exception e) {
                }
            });
            Driver.waitFor(() -> answered[0] == 22);
        } finally {
            // Oola.key is static, so it is restored even if the wait fails, and later tests see
            // the right key.
            Oola.key = key;
        }
    }
}
