package com.ixsaza.shike.utils;

import android.os.SystemClock;

/**
 * Exit on a second back press: the first press calls touchAgain(), a second one within ms calls
 * onFinish().
 */
public abstract class FinishLogic {
    private int ms;
    private long lastTime = -1;

    public FinishLogic(int ms) {
        this.ms = ms;
    }

    public abstract void touchAgain();

    public abstract void onFinish();

    public void onKeyBack() {
        long now = SystemClock.uptimeMillis();
        if (lastTime >= 0 && now - lastTime <= ms) {
            lastTime = -1;
            onFinish();
        } else {
            lastTime = now;
            touchAgain();
        }
    }
}
