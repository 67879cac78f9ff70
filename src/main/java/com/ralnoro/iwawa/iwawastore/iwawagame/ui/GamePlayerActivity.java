/*
 * Hosts a Cocos2d-x game surface for the game described by the GameInfo extra in the launching
 * intent. setGameRunEnvironment copies the install path, package name, entrance file and start
 * function of the game's first declared activity into the base class and sets the screen
 * orientation. It runs in onCreate and again in onNewIntent, and onDestroy clears the same four
 * values. onStart closes the player when the game's files are gone. A listener and a handler keep
 * the system bars in low-profile mode.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.ralnoro.game.BaseGamePlayerActivity;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentExtras;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameApplicationInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameInfo;
import com.ralnoro.utils.FileHandle;
import com.umeng.analytics.MobclickAgent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GamePlayerActivity extends BaseGamePlayerActivity {

    private static final int MSG_DIM_SYSTEMUI = 1;
    private GameInfo mGameInfo;
    /**
     * Created while the activity is constructed, so its messages run on the main thread;
     * MSG_DIM_SYSTEMUI only re-applies the low-profile flag, and other messages get default
     * handling.
     */
    private Handler mMainHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_DIM_SYSTEMUI:
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LOW_PROFILE);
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

        setGameRunEnvironment();

        // Dim the system bars, and dim them again a second after they come back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int i) {
                    // The flag clears when the user brings the bars back; a re-dim is queued 1000
                    // ms later. Several changes may queue several messages, and each one just sets
                    // the flag again.
                    if ((i & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0) {
                        mMainHandler.sendEmptyMessageDelayed(MSG_DIM_SYSTEMUI, 1000);
                    }
                }
            });

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The path comes from the intent's GameInfo. If FileHandle reports it missing when the
        // player becomes visible, the player shows a toast and finishes instead of running the
        // game.
        if (sRunningGamePath != null && !FileHandle.isFileExist(sRunningGamePath)) {
            Toast.makeText(getApplicationContext(), R.string.game_is_deleted, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with MobclickAgent.onResume so each visible period is reported as one session.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // getIntent would otherwise keep returning the first intent, so without this the new
        // GameInfo would be ignored.
        setIntent(intent);
        setGameRunEnvironment();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Resets the running-game values so they no longer point at this game once the activity is
        // gone.
        setRunningGamePath(null);
        setRunningGamePackageName(null);
        setGameEntranceFile(null);
        setGameStartFunction(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    private void setGameRunEnvironment() {

        // Without a GameInfo extra, the else branch clears all four values and falls back to
        // sensor landscape.
        mGameInfo = getIntent().getParcelableExtra(IntentExtras.EXTRA_GAME_INFO);

        if (mGameInfo != null) {
            setRunningGamePath(mGameInfo.getInstallPath());
            setRunningGamePackageName(mGameInfo.getPackageName());
            // Only the first declared activity is used, so getActivities() must return at least
            // one entry; indexing [0] on an empty array throws.
            setGameEntranceFile(mGameInfo.getApplicationInfo().getActivities()[0].getName());
            setGameStartFunction(mGameInfo.getApplicationInfo().getActivities()[0].getLaunch());

            String screenOrientation = mGameInfo.getApplicationInfo().getActivities()[0].getScreenOrientation();
            // The comparison is made on the constant, so a null orientation is safe. It goes to
            // landscape, like any value other than the portrait constant.
            if (GameApplicationInfo.SCREEN_ORIENTATION_PORTRAIT.equalsIgnoreCase(screenOrientation)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else  {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            setRunningGamePath(null);
            setRunningGamePackageName(null);
            setGameEntranceFile(null);
            setGameStartFunction(null);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        // Arguments follow GLSurfaceView's red, green, blue, alpha, depth, stencil order: an RGB
        // 5-6-5 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }
}
