/*
 * Reads and writes a few app flags and timestamps in the default SharedPreferences of the given
 * context. Each getter returns a fixed default when its key is unset: null for the user id, 0 for
 * the two times, and false for the two flags. Each setter saves with commit, which writes to
 * storage synchronously before it returns, so a call on the main thread waits for the disk write.
 */
package com.ralnoro.iwawa.iwawastore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtils {

    public static final String PREF_USER_ID = "pref_user_id";
    public static final String PREF_LAST_AUTO_CATEGORY_DOWNLOADED = "pref_last_auto_category_downloaded";
    public static final String PREF_SHOW_HINT = "pref_show_hint";
    public static final String PREF_BUILDIN_GAMES_PARSED = "pref_buildin_games_parsed";
    public static final String PREF_AUTO_UPDATE_NOT_NOW_TIME = "pref_auto_update_not_now_time";

    /**
     * A span in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
     */
    public static final long AUTO_CATEGORY_CHECK_INTERVAL = 2 * 60 * 60 * 1000;//2小时
    /**
     * The product is computed in int arithmetic before it widens to long, and 2 * 24 * 60 * 60 *
     * 1000 = 172,800,000 stays below Integer.MAX_VALUE, so it does not overflow.
     */
    public static final long AUTO_UPDATE_NOT_NOW_CHECK_INTERVAL = 2 * 24 * 60 * 60 * 1000;//2天

    public static String getUserId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PREF_USER_ID, null);
    }

    public static void setUserId(Context context, String userId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(PREF_USER_ID, userId).commit();
    }

    public static long getLastAutoCategoryDownloaded(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(PREF_LAST_AUTO_CATEGORY_DOWNLOADED, 0);
    }

    /**
     * The time is stored exactly as given, so its unit is set by the caller, and a stored 0 reads
     * the same as a value that was never set.
     */
    public static void setLastAutoCategoryDownloaded(Context context, long time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(PREF_LAST_AUTO_CATEGORY_DOWNLOADED, time).commit();
    }

    public static boolean isShowedHint(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_SHOW_HINT, false);
    }

    /**
     * This flag can only be set to true here, and the same holds for the built-in games flag,
     * since no method in this class clears either one.
     */
    public static void markShowedHint(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_SHOW_HINT, true).commit();
    }

    public static boolean isBuildinGamesParsed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(PREF_BUILDIN_GAMES_PARSED, false);
    }

    public static void markBuildinGamesParsed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean(PREF_BUILDIN_GAMES_PARSED, true).commit();
    }

    public static long getAutoUpdateNotNowTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(PREF_AUTO_UPDATE_NOT_NOW_TIME, 0);
    }

    public static void setAutoUpdateNotNowTime(Context context, long time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(PREF_AUTO_UPDATE_NOT_NOW_TIME, time).commit();
    }
}
