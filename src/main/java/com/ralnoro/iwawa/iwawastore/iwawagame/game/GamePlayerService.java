/*
 * Service that controls the game player in its process. A start intent with ACTION_KILL_GAME
 * finishes the Cocos2d-x activity and terminates the process when the package extra is absent or
 * matches the running game. Binding returns an IGamePlayerService stub that reports the process id
 * and the running game's package and path, and can finish the player activity.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.game;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentActions;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentExtras;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.GamePlayerActivity;

import org.cocos2dx.lib.Cocos2dxHelper;

public class GamePlayerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, possible when the system restarts a service, gets the default handling.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        } else if (IntentActions.ACTION_KILL_GAME.equals(intent.getAction())) {
            String pkg = intent.getStringExtra(IntentExtras.EXTRA_GAME_PACKAGE);
            // A missing package extra kills whatever game is running; a package that does not
            // match leaves the game untouched.
            if (pkg == null || pkg.equals(GamePlayerActivity.getRunningGamePackageName())) {
                if (Cocos2dxHelper.getActivity() != null) {
                    Cocos2dxHelper.getActivity().finish();
                }
                Cocos2dxHelper.terminateProcess();
            }
            // START_NOT_STICKY stops the system from recreating the service after the process
            // ends.
            return START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IGamePlayerService.Stub() {
            @Override
            public int getPid() throws RemoteException {
                // Returns the pid of the process hosting this service, so a client can identify
                // that process.
                return android.os.Process.myPid();
            }

            @Override
            public void finishGamePlayer() throws RemoteException {
                if (Cocos2dxHelper.getActivity() != null) {
                    Cocos2dxHelper.getActivity().finish();
                }
            }

            @Override
            public String getRunningGamePackage() throws RemoteException {
                return GamePlayerActivity.getRunningGamePackageName();
            }

            @Override
            public String getRunningGamePath() throws RemoteException {
                return GamePlayerActivity.getRunningGamePath();
            }
        };
    }
}
