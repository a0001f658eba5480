/*
 * Wraps one private SharedPreferences file per name; getInstance builds a new wrapper on each
 * call, and the getters and putters read and write single keys.
 */
package com.ss.union.game.sdk.shared.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ss.union.game.sdk.support.util.AppContextHolder;

/**
 * A named SharedPreferences store.
 */
public class SpUtils {

    private final SharedPreferences preferences;

    private SpUtils(String name) {
        preferences = AppContextHolder.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SpUtils getInstance(String name) {
        return new SpUtils(name);
    }

    /**
     * Returns defValue when the key is absent; a key stored with another type throws
     * ClassCastException.
     */
    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putInt(String key, int value) {
        // Each put uses apply: reads see the new value at once, while the write to disk happens in
        // the background.
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
