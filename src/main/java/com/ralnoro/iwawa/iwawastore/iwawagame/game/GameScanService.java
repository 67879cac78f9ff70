package com.ralnoro.iwawa.iwawastore.iwawagame.game;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ralnoro.iwawa.iwawastore.iwawagame.events.GameInstalledEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.GameScanCompletedEvent;

import de.greenrobot.event.EventBus;

/**
 * Holds the app's one GameManager. Started, it scans the games folder off the main thread and
 * posts GameScanCompletedEvent; while it runs, each installed game is added to the manager.
 */
public class GameScanService extends Service {

    private static GameManager sGameManager;

    public static synchronized GameManager getGameManager(Context context) {
        if (sGameManager == null) {
            sGameManager = new GameManager(context);
        }
        return sGameManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread() {
            @Override
            public void run() {
                getGameManager(getApplicationContext()).scanGames();
                EventBus.getDefault().post(new GameScanCompletedEvent());
            }
        }.start();
        return START_NOT_STICKY;
    }

    /**
     * Runs on the posting thread, so the game is in the manager before the screens' main-thread
     * handlers look it up.
     */
    public void onEvent(GameInstalledEvent event) {
        getGameManager(getApplicationContext()).addGame(event.gamePackage);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
