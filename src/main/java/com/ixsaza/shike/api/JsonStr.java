/*
 * Provides two JSON helpers. from parses a string into a Gson JsonObject. on() starts a fluent
 * builder over org.json's JSONStringer: the constructor opens an object, add appends key/value
 * pairs and str closes it, so calls go on(), then add as often as needed, then str once.
 */
package com.ixsaza.shike.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONStringer;

public class JsonStr {

    private JSONStringer js;

    public static JsonObject from(String str) {
        return new JsonParser().parse(str).getAsJsonObject();
    }

    public static JsonStr on() {
        return new JsonStr();
    }

    private JsonStr() {
        js = new JSONStringer();
        try {
            js.object();
        } catch (Exception e) {

        }
    }

    public JsonStr add(String key, String value) {
        try {
            js.key(key).value(value);
        } catch (Exception e) {

        }
        return this;
    }

    public JsonStr add(String key, boolean bool) {
        try {
            js.key(key).value(bool);
        } catch (Exception e) {

        }
        return this;
    }

    public JsonStr add(String key, int value) {
        try {
            js.key(key).value(value);
        } catch (Exception e) {

        }
        return this;

    }

    public JsonStr add(String key, Object obj) {
        try {
            js.key(key).value(obj);
        } catch (Exception e) {

        }
        return this;
    }

    /**
     * Closing the object completes the text; for example, on().add("back", true).str() gives
     * {"back":true}.
     */
    public String str() {
        try {
            js.endObject();

        } catch (Exception e) {

        }
        return js.toString();
    }


}
