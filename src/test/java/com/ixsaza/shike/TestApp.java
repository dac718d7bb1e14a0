package com.ixsaza.shike;

import com.ixsaza.shike.api.MobileData;
import com.ixsaza.shike.api.Oola;
import com.ixsaza.shike.server.ApiServer;

import java.lang.reflect.Field;

import de.greenrobot.event.EventBus;

/**
 * The host's part of a fresh start: a new API server stand-in on loopback, the base_url setting
 * pointing at it, and the app's process-wide state as a new process has it. Then the app's own
 * start runs.
 */
public class TestApp extends App {

    public static ApiServer server;

    @Override
    public void onCreate() {
        if (server != null) {
            server.stop();
        }
        try {
            server = ApiServer.start();
            for (Field f : new Field[]{Oola.class.getDeclaredField("instance"),
                    MobileData.class.getDeclaredField("instance"),
                    EventBus.class.getDeclaredField("defaultInstance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Oola.skey = null;
        Oola.mid = null;
        Oola.time_diff = 0;
        System.setProperty("base_url", server.url());
        super.onCreate();
    }
}
