/*
 * Sends each analytics event to both Flurry and Umeng through static helpers, and Umeng receives
 * the name with its spaces changed to underscores. init must run first: its debug flag chooses the
 * Flurry key and turns on logging for both services. It also registers a user id that is stored in
 * preferences, so the id stays the same across launches. A timed event starts in the four-argument
 * logEvent and stops in endTimedEvent when both are given the same name.
 */
package com.ralnoro.iwawa.iwawastore.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.ralnoro.iwawa.iwawastore.utils.PrefUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.UUID;

public class AnalyticsHelper {
    public static final String PARAM_ITEM = "Item";
    public static final String PARAM_COUNT = "Count";
    public static final String PARAM_INTERVAL = "Interval";
    public static final String PARAM_PACKAGE = "Package";
    public static final String PARAM_LANGUAGE = "Language";
    public static final String PARAM_TOTAL_ANDROID_APP = "Total android app";
    public static final String PARAM_TOTAL_IWAWA_GAME = "Total iwawa game";

    public static final String EVENT_ENTER_STORE = "Enter store";
    public static final String EVENT_SELECT_STORE_ANDROID_AGE = "Select store android age";
    public static final String EVENT_SELECT_STORE_ANDROID_CATEGORY = "Select store android category";
    public static final String EVENT_SELECT_STORE_IWAWA_AGE = "Select store iwawa age";
    public static final String EVENT_SELECT_STORE_IWAWA_CATEGORY = "Select store iwawa category";
    public static final String EVENT_RUN_ANDROID_APP = "Run android app";
    public static final String EVENT_RUN_IWAWA_GAME = "Run iwawa game";
    public static final String EVENT_ENTER_STORE_ANDROID = "Enter store android";
    public static final String EVENT_ENTER_STORE_IWAWA = "Enter store iwawa";

    /**
     * init picks FLURRY_TEST_KEY when debug is true and this key otherwise.
     */
    private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
    private static final String FLURRY_TEST_KEY = "YOUR_FLURRY_TEST_API_KEY";

    public static final String EVENT_ENTER_BOX = "Enter box";


    public static void init(Context context, final boolean debug) {
        FlurryAgent.setLogEnabled(debug);
        // The user id is set before FlurryAgent.init is called.
        FlurryAgent.setUserId(getUserId(context));
        FlurryAgent.init(context, debug ? FLURRY_TEST_KEY : FLURRY_KEY);
        MobclickAgent.setDebugMode(debug);
    }

    /**
     * Get user id, if not existing, generate a uuid and save
     */
    private static String getUserId(Context context) {
        String userId = PrefUtils.getUserId(context);
        // A null value means no id has been saved yet; the new UUID is stored so that later calls
        // return the same id.
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            PrefUtils.setUserId(context, userId);
        }
        return userId;
    }

    public static void logEvent(Context context, String eventName) {
        FlurryAgent.logEvent(eventName);
        MobclickAgent.onEvent(context, makeEventNameLinked(eventName));
    }


    public static void logEvent(Context context, String eventName, Map<String, String> parameters) {
        FlurryAgent.logEvent(eventName, parameters);
        MobclickAgent.onEvent(context, makeEventNameLinked(eventName), parameters);
    }

    public static void logEvent(Context context, String eventName, Map<String, String> parameters, boolean timed) {
        FlurryAgent.logEvent(eventName, parameters, timed);
        if (timed) {
            // The begin call here and the end call in endTimedEvent use the same converted name
            // and the fixed "flag0" flag, and that is how Umeng pairs them.
            MobclickAgent.onKVEventBegin(context, makeEventNameLinked(eventName), parameters, "flag0");
        } else {
            MobclickAgent.onEvent(context, makeEventNameLinked(eventName), parameters);
        }
    }

    public static void endTimedEvent(Context context, String eventName, Map<String, String> parameters) {
        FlurryAgent.endTimedEvent(eventName, parameters);
        // Only Flurry receives the parameters at the end; the Umeng end call takes just the name
        // and flag.
        MobclickAgent.onKVEventEnd(context, makeEventNameLinked(eventName), "flag0");
    }


    /**
     * Errors go only to Flurry; Umeng is not notified.
     */
    public static void logError(String errorId, String message, Throwable error) {
        FlurryAgent.onError(errorId, message, error);
    }

    private static String makeEventNameLinked(String eventName) {
        // For example, "Enter store android" becomes "Enter_store_android"; a single space matches
        // only itself as a regex, so no other character changes.
        return eventName.replaceAll(" ", "_");
    }

}
