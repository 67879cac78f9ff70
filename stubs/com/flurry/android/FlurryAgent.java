/*
 * Stand-in for the Flurry analytics service (the served Flurry lacks the members this app calls):
 * only those members. It sends nothing: each call is kept in memory, in order, as one line
 * (readable through getLoggedEvents()) and written to android.util.Log when logging is enabled.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static final List<String> sEvents = new ArrayList<>();
    private static boolean sLogEnabled;
    private static String sUserId;
    private static String sApiKey;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
        log("Init with key " + apiKey + ", user " + sUserId);
    }

    public static void logEvent(String eventName) {
        record(eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        record(eventName + " " + format(parameters));
    }

    public static void logEvent(String eventName, Map<String, String> parameters, boolean timed) {
        record(eventName + " " + format(parameters) + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventName, Map<String, String> parameters) {
        record("End " + eventName + " " + format(parameters));
    }

    public static void onError(String errorId, String message, Throwable exception) {
        record("Error " + errorId + ": " + message
                + (exception == null ? "" : " (" + exception + ")"));
    }

    /** Every call recorded so far, oldest first. */
    public static synchronized List<String> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(sEvents));
    }

    public static synchronized void clearLoggedEvents() {
        sEvents.clear();
    }

    private static synchronized void record(String line) {
        sEvents.add(line);
        log(line);
    }

    private static void log(String line) {
        if (sLogEnabled) {
            Log.d(TAG, line);
        }
    }

    private static String format(Map<String, String> parameters) {
        return parameters == null ? "{}" : new TreeMap<>(parameters).toString();
    }
}
