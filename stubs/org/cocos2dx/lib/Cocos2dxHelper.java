/*
 * Stand-in for the Cocos2d-x engine's Java side (the engine is not rebuilt): only the members
 * this app calls. Knows the running Cocos2dxActivity and ends the process.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public final class Cocos2dxHelper {

    private static Activity sActivity;

    private Cocos2dxHelper() {
    }

    static void setActivity(Activity activity) {
        sActivity = activity;
    }

    /** The Cocos2dxActivity created last and not yet destroyed, or null. */
    public static Activity getActivity() {
        return sActivity;
    }

    /** Finishes the running activity, if any, and kills this process. */
    public static void terminateProcess() {
        if (sActivity != null) {
            sActivity.finish();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
