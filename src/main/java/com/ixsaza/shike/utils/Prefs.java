package com.ixsaza.shike.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * The app's settings and cached server answers, all kept in one SharedPreferences file.
 */
public class Prefs {
    private static final String NAME = "shike_prefs";

    private SharedPreferences sp;

    private Prefs(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static Prefs with(Context context) {
        return new Prefs(context);
    }

    public static Prefs with(Fragment fragment) {
        return new Prefs(fragment.getActivity());
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return sp.getLong(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    /**
     * The JsonObject saved under key (saved as a JsonObject or as its text), or an empty one when
     * nothing, or nothing that parses as an object, is saved.
     */
    public JsonObject getJson(String key) {
        try {
            JsonElement json = new JsonParser().parse(sp.getString(key, ""));
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (Exception e) {
        }
        return new JsonObject();
    }

    /**
     * A switch of the "FF" object the login saved: true/false, or a number where 0 is false. def
     * when the key is absent or holds neither.
     */
    public boolean getFFKey(String key, boolean def) {
        JsonObject ff = getJson("FF");
        if (!ff.has(key)) {
            return def;
        }
        try {
            JsonPrimitive value = ff.getAsJsonPrimitive(key);
            return value.isBoolean() ? value.getAsBoolean() : value.getAsInt() != 0;
        } catch (Exception e) {
            return def;
        }
    }

    public void save(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void save(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void save(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void save(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public void save(String key, JsonObject value) {
        sp.edit().putString(key, value.toString()).apply();
    }
}
