/*
 * Stand-in for Google Analytics (play-services-analytics), which no registry serves: it keeps the
 * calls this app makes and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
    }

    /** Drops the hit: nothing is sent. */
    public void send(Map<String, String> hit) {
    }
}
