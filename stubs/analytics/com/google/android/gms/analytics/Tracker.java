/*
 * Stand-in for the Google Analytics tracker (see GoogleAnalytics): each hit is logged under the
 * tag "GoogleAnalytics", nothing is sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public static final String TAG = "GoogleAnalytics";

    private final String config;

    Tracker(String config) {
        this.config = config;
    }

    public void send(Map<String, String> params) {
        Log.i(TAG, config + " hit " + params);
    }
}
