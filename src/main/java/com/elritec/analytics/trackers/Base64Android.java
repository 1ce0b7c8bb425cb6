/*
 * Adapts Android's Base64 with DEFAULT flags to Tracker's encoder interface and provides it as one
 * lazily created shared instance.
 */
package com.elritec.analytics.trackers;

import android.util.Base64;

public class Base64Android implements Tracker.Base64Encoder {

    private static Base64Android instance;

    public static Base64Android getInstance() {
        if (instance == null) {
            instance = new Base64Android();
        }
        return instance;
    }

    private Base64Android() { }

    @Override
    public String encodeToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    @Override
    public byte[] decode(String string) {
        return Base64.decode(string, Base64.DEFAULT);
    }
}
