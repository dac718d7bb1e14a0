/*
 * Builds signed requests to the API, posts them with Ion and routes each JSON reply by its code to
 * an OolaResultListner. The session values skey, mid and the server clock offset live in static
 * fields that the constructor loads from Prefs. They are written back when a login or a signature
 * error changes them. post adds the ffapi envelope, whose sig depends on that offset.
 * futureCallback then either hands the reply to the listener or first acts on it: saving login
 * results, resending after a clock correction, logging in again, prompting a relogin or opening
 * WarningActivity.
 */
package com.ixsaza.shike.api;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.mobclick.android.MobclickAgent;
import com.ixsaza.shike.R;
import com.ixsaza.shike.activities.WarningActivity;
import com.ixsaza.shike.utils.Prefs;
import com.ixsaza.shike.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Oola {

    /**
     * Endpoint used by post and genUrl; init may replace it with an online config value.
     */
    public static String BASE_URL = "http://api.example/api.php";
    public static final boolean ONLINE = true;
    public static final String MID = "mid";
    public static final String SKEY = "skey";
    /**
     * Placeholders in order are mid, appid, ctid, version, skey and lang; getFFapi() fills them.
     */
    public static final String FFAPI_FORMAT = "?mid=%1$s&appid=%2$s&ctid=%3$s&ver=%4$s&skey=%5$s&lang=%6$s";
    /**
     * key is the prefix of every signature input in getFFapi(c, a); skey is the session key saved
     * from login replies.
     */
    public static String skey = null, key = "SIGN_KEY_PLACEHOLDER";
    /**
     * Seconds to add to the local clock to match the server, set from a SIGNATURE_ERR reply and
     * persisted as TIME_DIFF.
     */
    public static long time_diff = 0;
    public static String mid = null;

    private Context context;

    private static Oola instance = null;

    private Oola(Context context) {
        this.context = context;
        skey = Prefs.with(context).getString(SKEY, "");
        mid = Prefs.with(context).getString(MID, "");
        time_diff = Prefs.with(context).getLong("TIME_DIFF", 0);
    }

    /**
     * An empty or missing base_url parameter resets BASE_URL to the built-in endpoint instead of
     * keeping a previous override.
     */
    public static void init(Context context) {
        MobclickAgent.updateOnlineConfig(context);
        String base_url = MobclickAgent.getConfigParams(context, "base_url");
        if (!TextUtils.isEmpty(base_url)) {
            Oola.BASE_URL = base_url;
        } else {
            Oola.BASE_URL = "http://api.example/api.php";
        }
    }

    public static Oola with(Fragment fragment) {
        return with(fragment.getActivity());
    }

    /**
     * Double-checked creation builds the instance once from the application context. Every call
     * then replaces the stored context with the caller's, so dialogs and startActivity in later
     * callbacks use whichever context was passed last.
     */
    public static Oola with(Context context) {
        if (instance == null) {
            synchronized (Oola.class) {
                if (instance == null) {
                    instance = new Oola(context.getApplicationContext());
                }
            }
        }
        instance.context = context;
        return instance;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or an empty string if hashing
     * fails. A byte 0x0a gives "a", so a 0 is prepended to keep two digits per byte.
     */
    public String getMD5(String info) {
        String s = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();

            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }

            s = strBuf.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
        }
        return s;
    }

    /**
     * Falls back to the stored mid when the static one is empty, then fills FFAPI_FORMAT with the
     * fixed value 1 for appid, ctid and lang.
     */
    private String getFFapi() {
        if (TextUtils.isEmpty(mid))
            mid = Prefs.with(context).getString(MID, "");
        return String.format(FFAPI_FORMAT, mid, 1, 1, getVersion(), skey, 1);
    }

    public String genUrl(M m) {
        return genUrl("?c=" + m.getControl() + "&a=" + m.toString());
    }

    /**
     * Every ? in the query becomes &, so "?c=x&a=y" is appended after the ffapi query as
     * "&c=x&a=y".
     */
    public String genUrl(String query) {
        return BASE_URL
                + getFFapi()
                + query.replace("?", "&");
    }

    /**
     * A versionName saved in Prefs takes precedence over the package's own; "1.0.1" is returned
     * only if the lookup throws.
     */
    public String getVersion() {
        String s = "1.0.1";
        try {
            s = Prefs.with(context).getString("versionName",
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
        }
        return s;
    }

    public String getFFapi(String c, String a) {
        // Server time in seconds: local time plus the offset learned from signature errors.
        long time = System.currentTimeMillis() / 1000l + time_diff;
        JsonObject ffapi = new JsonObject();
        if (TextUtils.isEmpty(mid))
            mid = Prefs.with(context).getString(MID, "");
        ffapi.addProperty("mid", mid);
        ffapi.addProperty("appid", 1);
        ffapi.addProperty("ctid", 1);
        ffapi.addProperty("atid", 1);
        ffapi.addProperty("ver", getVersion());
        ffapi.addProperty("skey", skey);
        ffapi.addProperty("lang", 1);
        ffapi.addProperty("time", time);
        // The signature uses only the first 8 digits of the time, so with a 10-digit second count
        // it stays the same for 100 seconds; for example, 1234567890 contributes "12345678".
        ffapi.addProperty("sig", getMD5(key + skey + c + a + String.valueOf(time).substring(0, 8)));
        Log.v("view", "var:" + ffapi.get("ver").getAsString());
        return ffapi.toString();
    }

    public Future<JsonObject> post(M m, OolaResultListner resultListner) {
        return post(m, "", resultListner);
    }

    public Future<JsonObject> post(M m, String data, OolaResultListner resultListner) {
        return post(BASE_URL, m.getControl(), m.toString(), data, resultListner);
    }

    /**
     * Handles every reply, including the no-network failure that post creates; a null result means
     * failure and goes to onError.
     */
    public void futureCallback(final String url, final String c, final String a, final String data, Exception e,
            JsonObject result, OolaResultListner resultListner) {
        if (result != null) {
            // A reply without a code is treated as FAIL and still passed to the listener.
            int code = OolaCode.FAIL;
            if (result.has("code")) {
                code = result.get("code").getAsInt();
            }
            Log.v("view", "post:c=" + c + " a=" + a + " data=" + data);
            Log.v("view", "code: " + code);
            switch (code) {
                case OolaCode.OK:
                    // Only the two login actions update the session; mid is persisted only when it
                    // is non-empty, while skey is saved even if it is empty.
                    if (a.equals(M.devLogin.toString()) || a.equals(M.pLogin.toString())) {
                        JsonElement je = result.get("body");
                        if (je.isJsonObject()) {
                            JsonObject body = je.getAsJsonObject();
                            if (body.has(Oola.SKEY)) {
                                skey = body.get(Oola.SKEY).getAsString();
                                Prefs.with(context).save(Oola.SKEY, skey);
                            }
                            if (body.has(Oola.MID)) {
                                mid = body.get(Oola.MID).getAsString();
                                if (!TextUtils.isEmpty(mid))
                                    Prefs.with(context).save(Oola.MID, mid);
                            }
                        }
                    }
                    break;
                case OolaCode.SIGNATURE_ERR:
                    // 修改全局时间差。时间差没变时不是时间的问题,不再重发。
                    long diff = result.get("time").getAsLong() - System.currentTimeMillis() / 1000l;
                    if (diff == time_diff)
                        break;
                    time_diff = diff;
                    Prefs.with(context).save("TIME_DIFF", time_diff);
                    // 用修改后的时间同步重发一遍之前的内容
                    post(url, c, a, data, resultListner);
                    // Returning skips the listener here; it is notified by the resent request's
                    // own callback instead.
                    return;
                case OolaCode.SKEY_EMPTY:
                    // Logs in with the device data. The original listener is passed on only when
                    // url is empty; otherwise the login reply is handled without a listener, and
                    // the caller still gets SKEY_EMPTY through the break below.
                    post(M.devLogin, MobileData.with(context).getData().toString(),
                            TextUtils.isEmpty(url) ? resultListner : null);
                    break;
                case OolaCode.SKEY_RELOGIN:
                    // The listener is not called; the relogin dialog takes the place of the normal
                    // result.
                    relogin(result.get("msg").getAsString());
                    return;
                case OolaCode.SKEY_CLOSE:
                    // Opens the warning screen, passing the close string as BackTextID, and skips
                    // the listener.
                    context.startActivity(new Intent(context, WarningActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            .putExtra("BackTextID", R.string.close));
                    return;
                default:
            }
            if (resultListner != null) {
                resultListner.onCompleted(result, code);
            }
        } else {
            if (resultListner != null)
                resultListner.onError(e);
        }
    }

    /**
     * Shows the non-cancelable dialog only when the current context is an Activity; otherwise
     * nothing happens.
     */
    private void relogin(String msg) {
        if (context instanceof Activity) {
            new MaterialDialog.Builder(context)
                    .theme(Theme.LIGHT)
                    .content(
                            "• " + msg + "\n• 此设备将生成一个新试客id，作为新账号重新使用。\n• 如非本人操作，你的账号可能已经泄露。" +
                                    "紧急情况可保留此页面截图，并在微信公众号\"examplegame\"联系我们。")
                    .cancelable(false)
                    .positiveText("知道了")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            Prefs.with(context).save(Oola.SKEY, "");
                            Prefs.with(context).save(Oola.MID, "");
                            // This must run before Oola.mid is cleared, because it reads the
                            // static mid. The old member id is kept as fmid, so MobileData sends
                            // it once with the next login.
                            Prefs.with(context).save("fmid", Oola.mid);
                            Oola.skey = "";
                            Oola.mid = "";
                            // Relaunching the launch activity with CLEAR_TOP restarts the app flow
                            // with the emptied session values.
                            Intent intent = context.getPackageManager()
                                    .getLaunchIntentForPackage(context.getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                        }
                    }).show();
        }
    }

    /**
     * Returns null in two cases. With no network, the listener's onError runs synchronously; with
     * a null url, nothing is sent.
     */
    public Future<JsonObject> post(final String url, final String c, final String a, final String data,
            final OolaResultListner resultListner) {
        Future<JsonObject> future = null;
        if (!Utils.isNetworkAvailable(context))
            futureCallback(url, c, a, data, new NetworkErrorException("没有网络连接"), null, resultListner);
        else if (url != null) {
            Log.v("view", "post " + url);
            future = Ion.with(context)
                    .load(url + (url.contains("?") ? "&" : "?") + "c=" + c + "&a=" + a)
                    .setTimeout(10000).setBodyParameter("ffapi", getFFapi(c, a)).setBodyParameter("data", data)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject result) {

                            futureCallback(url, c, a, data, e, result, resultListner);
                        }
                    });
        }
        return future;
    }
}
