/*
 * Stand-in for the Kidoz ads SDK (not served by Maven Central): only the members this app calls.
 * It contacts nothing: initialize() checks its arguments, marks the SDK initialised and tells
 * the listener.
 */
package com.kidoz.sdk.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.kidoz.sdk.api.interfaces.SDKEventListener;

public final class KidozSDK {

    private static final String TAG = "KidozSDK";

    private static boolean sLoggingEnabled;
    private static boolean sInitialised;
    private static SDKEventListener sListener;

    private KidozSDK() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static boolean isInitialised() {
        return sInitialised;
    }

    public static void setSDKListener(SDKEventListener listener) {
        sListener = listener;
    }

    public static void initialize(Activity activity, String publisherId, String securityToken) {
        if (activity == null || TextUtils.isEmpty(publisherId) || TextUtils.isEmpty(securityToken)) {
            log("Init error: missing activity, publisher id or security token");
            if (sListener != null) {
                sListener.onInitError("Missing activity, publisher id or security token");
            }
            return;
        }
        sInitialised = true;
        log("Initialised for publisher " + publisherId);
        if (sListener != null) {
            sListener.onInitSuccess();
        }
    }

    private static void log(String message) {
        if (sLoggingEnabled) {
            Log.d(TAG, message);
        }
    }
}
