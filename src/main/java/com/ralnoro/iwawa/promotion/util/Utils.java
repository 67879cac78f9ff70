package com.ralnoro.iwawa.promotion.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Utils {

    /**
     * Opens the app's page in the market app, or in the browser when no market app is installed.
     */
    public static void openAppInMarket(Context context, String packageName) {
        try {
            context.startActivity(newViewIntent(context, "market://details?id=" + packageName));
        } catch (ActivityNotFoundException e) {
            context.startActivity(newViewIntent(context,
                    "https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    private static Intent newViewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting from outside an activity needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
