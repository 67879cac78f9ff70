/*
 * Stand-in for the Umeng analytics service (the served Umeng lacks onKVEventBegin/onKVEventEnd):
 * only the members this app calls. It sends nothing: each call is kept in memory, in order, as
 * one line (readable through getLoggedEvents()) and written to android.util.Log in debug mode.
 * A timed (KV) event is recorded when it ends, with its parameters and duration.
 */
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private static final List<String> sEvents = new ArrayList<>();
    private static final Map<String, Object[]> sOpenKVEvents = new HashMap<>();
    private static boolean sDebugMode;

    private MobclickAgent() {
    }

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static void onEvent(Context context, String eventId) {
        record(eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        record(eventId + " " + format(map));
    }

    public static synchronized void onKVEventBegin(Context context, String eventId,
            Map<String, String> map, String flag) {
        sOpenKVEvents.put(eventId + "#" + flag,
                new Object[] {format(map), SystemClock.elapsedRealtime()});
        log("Begin " + eventId + " " + format(map) + " [" + flag + "]");
    }

    public static synchronized void onKVEventEnd(Context context, String eventId, String flag) {
        Object[] begin = sOpenKVEvents.remove(eventId + "#" + flag);
        if (begin == null) {
            log("End of " + eventId + " [" + flag + "] with no begin");
            return;
        }
        long duration = SystemClock.elapsedRealtime() - (Long) begin[1];
        record(eventId + " " + begin[0] + " " + duration + "ms");
    }

    public static void onResume(Context context) {
        record("Resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        record("Pause " + context.getClass().getName());
    }

    /** Every call recorded so far, oldest first. */
    public static synchronized List<String> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(sEvents));
    }

    public static synchronized void clearLoggedEvents() {
        sEvents.clear();
        sOpenKVEvents.clear();
    }

    private static synchronized void record(String line) {
        sEvents.add(line);
        log(line);
    }

    private static void log(String line) {
        if (sDebugMode) {
            Log.d(TAG, line);
        }
    }

    private static String format(Map<String, String> map) {
        return map == null ? "{}" : new TreeMap<>(map).toString();
    }
}
