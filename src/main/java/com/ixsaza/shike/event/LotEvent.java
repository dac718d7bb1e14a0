/*
 * Wraps a JSON object; LotRecordFragment posts one for each body it fills its list from.
 */
package com.ixsaza.shike.event;

import com.google.gson.JsonObject;

public class LotEvent {
    public final JsonObject json;

    public LotEvent(JsonObject json) {
        this.json = json;
    }
}
