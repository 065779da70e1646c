/*
 * Stand-in for com.flurry.android.FlurryAgent (Flurry Analytics SDK), which no registry here
 * serves. It keeps only the two logEvent calls the app makes and writes each event to the
 * Android log instead of sending it to the analytics service.
 */
package com.flurry.android;

import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Logs an event.
     * @param eventId the event name.
     */
    public static void logEvent(String eventId) {
        Log.i(TAG, "Event " + eventId);
    }

    /**
     * Logs an event with its parameters.
     * @param eventId the event name.
     * @param parameters the event parameters.
     */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "Event " + eventId + " " + parameters);
    }
}
