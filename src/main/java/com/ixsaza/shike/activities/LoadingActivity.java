/*
 * Runs a start-up login request, may download and offer an update package, and then hands off to
 * MainActivity. init() calls login(), which records the start time and posts the device data. On
 * success it saves any "ff" object, then either runs updateLogic or goes straight to onLoadEnd.
 * updateLogic downloads the package and checks that it has this app's package name and signing
 * certificates. It then shows a dismissible or a non-cancelable update dialog, depending on
 * "type". onLoadEnd keeps the screen up for at least two seconds from the start of login, clears
 * NEED_LOADING and opens MainActivity; a failed login shows a dialog that retries or exits.
 */
package com.ixsaza.shike.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ixsaza.shike.R;
import com.ixsaza.shike.api.M;
import com.ixsaza.shike.api.MobileData;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.api.OolaCode;
import com.ixsaza.shike.api.OolaResultListner;
import com.ixsaza.shike.utils.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class LoadingActivity extends BaseActivity {
    /**
     * Wall-clock start of the latest login attempt in milliseconds; onLoadEnd subtracts it from
     * the current time to work out how much longer the loading screen must stay.
     */
    private long time;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_loading;
    }

    @Override
    protected void findViews() {

    }

    @Override
    protected void init() {
        login();
    }

    @Override
    protected void setListeners() {

    }


    /**
     * Shows a dialog with the given message whose positive button calls login() again and whose
     * negative button finishes the activity; cancelable(false) stops the user dismissing it
     * without choosing one of the two.
     */
    private void onLoginFail(String msg) {
        new MaterialDialog.Builder(this)
                .title("提示")
                .cancelable(false)
                .theme(Theme.LIGHT)
                .content(msg)
                .positiveText("登录")
                .negativeText("退出")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                        finish();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        login();
                    }
                }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed while loading, so the user cannot leave mid-login; returning true keeps
        // the event from reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the system package installer on update.apk in the app's files directory and finishes.
     * When force is false the user chose an optional update, so MainActivity is started first and
     * NEED_LOADING is set true, which makes MainActivity send the user back through this screen
     * next time. With force true only the installer is started.
     */
    private void installUpdate(boolean force) {
        if (!force) {
            Prefs.with(context).save("NEED_LOADING", true);
            startActivity(new Intent(this, MainActivity.class));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The path must match where updateLogic wrote the file through openFileOutput, which
        // places it in getFilesDir().
        intent.setDataAndType(Uri.fromFile(new File(getFilesDir().getPath() + "/update.apk")), "application/vnd.android.package-archive");
        startActivity(intent);
        finish();
    }

    /**
     * Returns true only when the archive parses, reports this app's package name and has a
     * signature array equal, element by element and in order, to the installed app's. An
     * unparsable file, missing signatures or NameNotFoundException all give false.
     */
    private boolean hasAppSignature(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || installed.signatures == null) {
                return false;
            }
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Downloads the "url" of update into memory, writes it to update.apk and checks it with
     * hasAppSignature before offering it. A download error, a write IOException or a signature
     * mismatch each end in onLoadEnd, so loading continues into MainActivity without an update.
     * Type 1 gets a dismissible dialog; any other type gets a non-cancelable one whose only
     * choices are install or exit.
     */
    private void updateLogic(final JsonObject update) {
        Ion.with(context)
                .load(update.get("url").getAsString())
                .asByteArray()
                .setCallback(new FutureCallback<byte[]>() {
                    @Override
                    public void onCompleted(Exception e, byte[] result) {
                        if (result != null && e == null) {
                            try {
                                // Overwrites any earlier update.apk; the inner try/finally closes
                                // the stream even if write throws, and that IOException then
                                // reaches the outer catch.
                                FileOutputStream fos = context.openFileOutput("update.apk", Context.MODE_WORLD_READABLE);
                                try {
                                    fos.write(result);
                                } finally {
                                    fos.close();
                                }
                                File apk = new File(getFilesDir(), "update.apk");
                                // A package that fails the check is deleted so it cannot be
                                // installed later, and start-up proceeds as if no update had been
                                // offered.
                                if (!hasAppSignature(apk)) {
                                    apk.delete();
                                    onLoadEnd();
                                    return;
                                }
                                if (update.get("type").getAsInt() == 1) {
                                    new MaterialDialog.Builder(context)
                                            .title("发现新版本")
                                            .theme(Theme.LIGHT)
                                            .content(update.get("desc").getAsString())
                                            .positiveText("更新")
                                            .negativeText("取消")
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    // Dropping the dismiss listener before the dialog
                                                    // closes keeps onLoadEnd from also starting
                                                    // MainActivity, because installUpdate(false) already
                                                    // starts it.
                                                    dialog.setOnDismissListener(null);
                                                    installUpdate(false);
                                                }
                                            }).dismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            onLoadEnd();
                                        }
                                    }).show();
                                } else {

                                    new MaterialDialog.Builder(context)
                                            .title("发现新版本")
                                            .theme(Theme.LIGHT)
                                            .content(update.get("desc").getAsString())
                                            .positiveText("更新")
                                            .negativeText("退出")
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    // With force true, installUpdate does not start
                                                    // MainActivity, so the user reaches only the
                                                    // installer.
                                                    installUpdate(true);
                                                }

                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    finish();
                                                }
                                            }).cancelable(false).show();
                                }
                            } catch (IOException e1) {
                                onLoadEnd();
                            }
                        } else {
                            onLoadEnd();
                        }

                    }
                });
    }

    private void onLoadEnd() {
        // Keeps the loading screen up for at least 2000 ms from the start of login. If login took
        // 700 ms, the delay is 1300 ms. If it took 2500 ms, the delay is -500 and Math.max clamps
        // it to 0, so the runnable runs at once.
        long delay = 2000 - (System.currentTimeMillis() - time);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clearing NEED_LOADING lets MainActivity stay open instead of redirecting back
                // here.
                Prefs.with(context).save("NEED_LOADING", false);
                startActivity(new Intent(LoadingActivity.this, MainActivity.class));
                finish();
            }
        }, Math.max(delay, 0));
    }

    private void login() {
        // Reset on every attempt, including retries from onLoginFail, so the minimum display time
        // counts from the latest request.
        time = System.currentTimeMillis();
        Oola.with(this).post(M.devLogin, MobileData.with(this).getData().toString(), new OolaResultListner() {
            @Override
            public void onCompleted(JsonObject result, int code) {


                if (code == OolaCode.OK) {

                    try {
                        JsonObject body = result.get("body").getAsJsonObject();
                        // An "ff" value that is not a JSON object is swallowed by the inner catch
                        // instead of failing the whole login.
                        if(body.has("ff")){
                            try {
                                Prefs.with(context).save("FF", body.get("ff").getAsJsonObject());
                            }catch (Exception e){}
                        }
                        // With an "update" object, updateLogic decides when onLoadEnd runs;
                        // without one, loading ends straight away.
                        if( body.has("update")){
                            JsonObject update = body.get("update").getAsJsonObject();
                            updateLogic(update);
                        }else{
                            onLoadEnd();
                        }
                    } catch (Exception e) {
                        onLoginFail("登录异常,请检查网络,是否重新登录?");
                    }
                } else {
                    // On a non-OK code the server's "msg" text is shown in the retry dialog.
                    onLoginFail(result.get("msg").getAsString());
                }
            }

            @Override
            public void onError(@Nullable Exception e) {
                onLoginFail("登录异常,请检查网络,是否重新登录?");
            }
        });
    }

}
