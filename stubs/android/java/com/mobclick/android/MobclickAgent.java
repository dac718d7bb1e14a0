// Stand-in for the analytics and online-config SDK (com.mobclick.android.MobclickAgent): logs; config read from System properties.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, "onEvent " + event);
    }

    public static void updateOnlineConfig(Context context) {
    }

    /** The online setting of that name: the System property, "" when unset. */
    public static String getConfigParams(Context context, String key) {
        return System.getProperty(key, "");
    }
}
