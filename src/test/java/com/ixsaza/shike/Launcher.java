package com.ixsaza.shike;

import com.ixsaza.shike.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the app launched from its launcher entry under Robolectric, against the API server
 * stand-in on loopback (TestApp starts it and sets base_url). Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity main = Driver.launch(MainActivity.class);
        Driver.idleFor(500);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        for (String text : Driver.texts(main.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = Driver.screenshot(main.getWindow().getDecorView(), "launcher");
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
