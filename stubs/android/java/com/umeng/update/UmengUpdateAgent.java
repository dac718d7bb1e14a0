// Stand-in for the app-update SDK (com.umeng.update.UmengUpdateAgent): the check never finds an update.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
    public static void update(Context context) {
        Log.d("UmengUpdateAgent", "update check: no update");
    }
}
