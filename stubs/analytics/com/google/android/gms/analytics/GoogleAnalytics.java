/*
 * Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which can't be
 * had here: only what utils/Analytics calls. Its trackers log each hit instead of sending it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics(context);
    }

    /**
     * @param configResId the tracker's settings (res/xml), named in each logged hit
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(context.getResources().getResourceEntryName(configResId));
    }
}
