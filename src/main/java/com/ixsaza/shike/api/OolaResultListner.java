/*
 * Callback for post: onCompleted receives replies with their code, and onError receives a failure,
 * possibly null.
 */
package com.ixsaza.shike.api;

import android.support.annotation.Nullable;

import com.google.gson.JsonObject;

public interface OolaResultListner {
    void onCompleted(final JsonObject result, final int code);

    void onError(@Nullable Exception e);
}
