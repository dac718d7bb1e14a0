/*
 * Collects device identifiers, SIM operator, OS, screen size and install channel into one
 * process-wide instance, and getData turns them into a JSON object for the server. The fixed
 * fields are read once, in the private constructor, on the first with call. The stored member id,
 * the one-time fmid, the push id, the APK channel and the network type are read again on each
 * getData call. Oola sends this object as the data of the devLogin request when the server reports
 * an empty skey.
 */
package com.ixsaza.shike.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.JsonObject;
import com.ixsaza.shike.utils.Prefs;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MobileData {

    private String devid;
    private String imei;
    private String imsi;
    private String mac;
    private String model;
    private String osv;
    private String inch;
    private String px;
    private String did;
    /**
     * Carrier id sent as op; it stays 0 when the SIM operator is null or matches none of the codes
     * checked below.
     */
    private int op = 0;
    /**
     * Sent as jb; nothing here assigns it, so it is always 0.
     */
    private int jb = 0;

    /**
     * Shared instance created by with; the fields read in the constructor are never refreshed
     * after the first call.
     */
    private static MobileData instance = null;
    private Context context;

    private MobileData(Context context) {
        // Keeps the application context, so the long-lived instance does not hold on to an
        // Activity the caller passed in.
        this.context = context.getApplicationContext();

        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        devid = tm.getDeviceId();
        imei = devid;
        imsi = tm.getSimSerialNumber();

        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        mac = wm.getConnectionInfo().getMacAddress();

        model = Build.MODEL;

        // Map the SIM operator code to the carrier id
        String operator = tm.getSimOperator();
        if (operator != null) {
            if ((operator.equals("46000")) || (operator.equals("46002")) || (operator.equals("46007")))
                op = 1;
            else if (operator.equals("46001"))
                op = 2;
            else if (operator.equals("46003"))
                op = 3;
        }

        osv = Build.VERSION.RELEASE;
        
        DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
        // Width by height in pixels, for example "1080*1920".
        px = dm.widthPixels + "*" + dm.heightPixels;

        DecimalFormat df = new DecimalFormat("###.0");
        // Diagonal in inches is the pixel diagonal divided by dots per inch. For 1080x1920 at 480
        // dpi, sqrt(1166400+3686400) is 2202.9, and dividing by 480 gives 4.59, which ###.0
        // formats as "4.6".
        double diagonal = Math.sqrt((dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels)) / dm.densityDpi;
        inch = df.format(diagonal);
    }

    /**
     * Returns the single instance; the context argument matters only on the first call.
     */
    public static MobileData with(Context context) {
        if (instance == null) {
            instance = new MobileData(context);
        }
        return instance;
    }

    public JsonObject getData() {
        JsonObject data = new JsonObject();
        data.addProperty("devid", devid);
        data.addProperty("mid", Prefs.with(context).getString(Oola.MID, ""));
        data.addProperty("imei", imei);
        data.addProperty("imsi", imsi);
        data.addProperty("mac", mac);
        data.addProperty("model", model);
        data.addProperty("mbinfo", "0");
        data.addProperty("op", op);
        data.addProperty("osv", osv);
        data.addProperty("jb", jb);
        data.addProperty("px", px);
        data.addProperty("inch", inch);
        data.addProperty("inv", getChannelFromApk(context, "mid"));
        data.addProperty("ptk", JPushInterface.getUdid(context));
        // fmid is sent once and then cleared, so only the next request after it is stored carries
        // it; Oola.relogin stores the previous member id here.
        String fmid = Prefs.with(context).getString("fmid", "");
        if(!TextUtils.isEmpty(fmid)){
            data.addProperty("fmid", fmid);
            Prefs.with(context).save("fmid", "");
        }
        ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connec.getActiveNetworkInfo();
        // net is 2 for mobile, 1 for Wi-Fi, and 0 when there is no active network or it is of
        // another type.
        int net = 0;
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                net = 2;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                net = 1;
            }
        }
        data.addProperty("net", net);
        return data;
    }

    // Reads the channel from a META-INF entry name in the installed APK ("<key>_<channel>")
    private static String getChannelFromApk(Context context, String channelKey) {
        // Stays empty if no entry matches or the APK cannot be read, which makes the method return
        // channel "-1" below.
        String ret = "";
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        String key = "META-INF/" + channelKey;

        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                // The first matching entry wins, and its full name, including the META-INF/
                // prefix, is kept for the split below.
                if (entryName.startsWith(key)) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String[] split = ret.split("_");
        String channel = "-1";
        if (split != null && split.length >= 2) {

            // Everything after the first underscore is the channel, so underscores inside it
            // survive: "META-INF/mid_ab_c" splits into three parts and yields "ab_c".
            channel = ret.substring(split[0].length() + 1);
        }
        return channel;
    }
}
