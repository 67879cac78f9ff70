package com.ralnoro.iwawa.iwawastore.iwawagame.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds the app's one DownloadManager, which restores the saved tasks when it is first built (the
 * game store builds it when it opens, and its rows then bind the restored tasks).
 */
public class DownloadService extends Service {

    private static DownloadManager sDownloadManager;

    /**
     * Call it on the main thread the first time: the manager's Handler binds to the looper of the
     * thread that builds it.
     */
    public static synchronized DownloadManager getDownloadManager(Context appContext) {
        if (sDownloadManager == null) {
            sDownloadManager = new DownloadManager(appContext.getApplicationContext());
        }
        return sDownloadManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
