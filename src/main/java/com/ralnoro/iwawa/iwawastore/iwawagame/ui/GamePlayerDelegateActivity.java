/*
 * Acts as a short-lived trampoline that starts a game in the player. It binds to
 * GamePlayerService, and once connected the handler asks the service which package is running. If
 * that package differs from the requested one, the handler tells the service to finish the player
 * and kills its process. It then unbinds, starts GamePlayerActivity in a new task with the same
 * GameInfo, and finishes itself. A static helper detects the player process by its name suffix.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentActions;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentExtras;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GamePlayerService;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.IGamePlayerService;

import java.util.List;

public class GamePlayerDelegateActivity extends Activity {

    private static final int MSG_SERVICE_CONNECTED = 1;

    /**
     * Package name of the last game this delegate launched, set just before starting the player;
     * it is a static, so it holds only within this process.
     */
    public static String sRunningGamePackage;

    private IGamePlayerService mRemoteService;
    /**
     * True only while the binding is registered; it is cleared at every unbindService so that
     * onStop and the handler never unbind twice, which would throw IllegalArgumentException.
     */
    private boolean mBound;

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SERVICE_CONNECTED:
                    // The launching intent must carry an action, since a null action throws here;
                    // any other action skips the launch and only finishes.
                    if (getIntent().getAction().equals(IntentActions.ACTION_PLAY_GAME)) {
                        final GameInfo gameInfo = getIntent().getParcelableExtra(IntentExtras.EXTRA_GAME_INFO);
                        if (gameInfo != null) {
                            if (mRemoteService != null) {
                                try {
                                    String game = mRemoteService.getRunningGamePackage();

                                    // If the service reports the same package, the running player
                                    // is left alive. Otherwise it is finished and its process
                                    // killed using the pid the service returns.
                                    if (!gameInfo.getPackageName().equals(game)) {
                                        mRemoteService.finishGamePlayer();
                                        android.os.Process.killProcess(mRemoteService.getPid());
                                    }
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The binding is no longer needed once the check is done. Clearing
                            // mBound stops onStop from unbinding again.
                            if (mBound) {
                                unbindService(mConnection);
                                mBound = false;
                            }

                            sRunningGamePackage = gameInfo.getPackageName();

                            Intent intent = new Intent(GamePlayerDelegateActivity.this, GamePlayerActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(IntentExtras.EXTRA_GAME_INFO, gameInfo);
                            startActivity(intent);

                            // Zero animations for this activity's own exit, so the hand-off to the
                            // player shows no transition.
                            overridePendingTransition(0, 0);
                        }
                    }
                    // Runs on every path, including a wrong action or a missing GameInfo, so the
                    // delegate never stays open.
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent serviceIntent = new Intent(GamePlayerDelegateActivity.this, GamePlayerService.class);
        mBound = bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
        // If the bind is refused, onServiceConnected never fires and the handler never runs, so
        // the activity closes at once.
        if (!mBound) finish();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Posting a message rather than working inline moves the launch logic onto the
            // handler's queue, where it reads the service from mRemoteService.
            mRemoteService = IGamePlayerService.Stub.asInterface(service);
            mHandler.sendEmptyMessage(MSG_SERVICE_CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays registered after the service has gone, so onStop or the handler
            // still unbinds it.
        }
    };

    /**
     * Returns true on the first running process whose name ends with "iWawaGamePlayer", and false
     * if none matches.
     */
    public static boolean isGamePlayerProcessRunning(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            if (processInfo.processName.endsWith("iWawaGamePlayer")) return true;
        }

        return false;
    }
}
