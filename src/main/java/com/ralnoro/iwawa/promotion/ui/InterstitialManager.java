/*
 * Decides when InterstitialAppActivity may appear. It picks one interstitial app at random from
 * MoreGamesDataRepository and prefetches its landscape and portrait thumbnails on worker threads,
 * recording which ones finished. Once started, a Handler checks every 5 s. When about 20 s pass
 * with no reported touch or key event and 30 s have passed since the last freezing reset, it calls
 * the registered listener and stops checking until an event or start call reschedules it.
 * canOpenInterstitialApp and startInterstitialAppActivity gate the launch on the freezing period
 * and on the thumbnail for the current orientation.
 */
package com.ralnoro.iwawa.promotion.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralnoro.iwawa.promotion.constant.Constants;
import com.ralnoro.iwawa.promotion.data.MoreGamesDataRepository;

import io.swagger.client.model.InterstitialApp;
import io.swagger.client.model.InterstitialApps;

import java.io.File;
import java.util.Random;
import java.util.concurrent.ExecutionException;

public class InterstitialManager {
    /**
     * Created on the first getInstance call. Its no-argument Handler binds to that caller's
     * Looper, so the first call must come from a thread that has one.
     */
    private static InterstitialManager sInstance;

    private Handler mHandler;

    /**
     * Time of the last touch event, key event or start call; idle time is measured from it.
     */
    private long mNoOperationStartTime;
    /**
     * Starts at 0, so the freezing check passes until resetFreezingTime is first called.
     */
    private long mFreezingStartTime;

    /**
     * Stays 0 before the first pick, so getInterstitialApp returns the first listed app until
     * then.
     */
    private int mInterstitialAppIndex;
    private boolean mInterstitialAppChosen;

    private OpenInterstitialAppListener mOpenInterstitialAppListener;

    /**
     * Reset on each new pick and set by the download listeners, so they always describe the
     * current index.
     */
    private boolean mThumbnailLoaded;
    private boolean mPortraitThumbnailLoaded;

    public static InterstitialManager getInstance() {
        if (sInstance == null) {
            sInstance = new InterstitialManager();
        }
        return sInstance;
    }

    private InterstitialManager() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    case MSG_NO_OPERATION_CHECKING: {
                        // Example: with the last event at 0 s, checks at 5, 10 and 15 s find under
                        // 20 s idle and reschedule; the check at about 20 s goes on, unless
                        // freezing still holds.
                        if (System.currentTimeMillis() - mNoOperationStartTime < NO_OPERATION_TIME ||
                                System.currentTimeMillis() - mFreezingStartTime < FREEZING_TIME) {

                            mHandler.sendEmptyMessageDelayed(MSG_NO_OPERATION_CHECKING, NO_OPERATION_CHECK_INTERVAL);

                        } else if (mOpenInterstitialAppListener != null) {
                            // Nothing is rescheduled after this call, so checking stays off until
                            // the next event or startNoOperationChecking.
                            mOpenInterstitialAppListener.openInterstitialApp();

                        } else {
                            // With no listener yet, checking continues, so a listener set later is
                            // still called once the thresholds hold.
                            mHandler.sendEmptyMessageDelayed(MSG_NO_OPERATION_CHECKING, NO_OPERATION_CHECK_INTERVAL);
                        }
                        break;
                    }

                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
    }

    public void requestInterstitialApp(final Context appContext) {
        // This may itself start a repository download, which calls back into this method when data
        // arrives.
        InterstitialApps data = MoreGamesDataRepository.getInstance(appContext).getInterstitialApps();
        // With nothing to pick from, the previous index and flags stay as they were.
        if (data == null || data.getApps() == null || data.getApps().isEmpty()) return;

        Random r = new Random();
        // Example: with 3 apps, index is 0, 1 or 2.
        int index = r.nextInt(data.getApps().size());
        // A new download happens for the first pick and when the random pick differs from the
        // current index. The same index keeps its flags.
        if (!mInterstitialAppChosen || index != mInterstitialAppIndex) {
            mInterstitialAppChosen = true;
            mInterstitialAppIndex = index;

            mThumbnailLoaded = false;
            mPortraitThumbnailLoaded = false;

            InterstitialApp app = data.getApps().get(mInterstitialAppIndex);

            // Returning false lets Glide continue its normal handling; a failed load leaves the
            // flag false, so that orientation cannot open the interstitial.
            fetchThumbnail(appContext, app.getThumbnailUrl(), new RequestListener<File>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(File file, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    // A download of an earlier pick leaves the current pick's flag alone.
                    if (index == mInterstitialAppIndex) mThumbnailLoaded = true;
                    return false;
                }
            });

            fetchThumbnail(appContext, app.getPortraitThumbnailUrl(), new RequestListener<File>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(File file, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    if (index == mInterstitialAppIndex) mPortraitThumbnailLoaded = true;
                    return false;
                }
            });
        }
    }

    private void fetchThumbnail(final Context appContext, final String thumbnailUrl,
                            final RequestListener<File> requestListener) {
        // FutureTarget.get() blocks until the download ends, so each fetch runs on its own thread
        // instead of the caller's.
        new Thread() {
            @Override
            public void run() {
                // downloadOnly stores the source file in Glide's disk cache at original size for
                // later display.
                FutureTarget<File> futureTarget = Glide.with(appContext)
                        .downloadOnly()
                        .load(thumbnailUrl)
                        .listener(requestListener)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                try {
                    // Waits for the download so the listener fires; a failed load surfaces here as
                    // an ExecutionException and is only logged.
                    futureTarget.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public InterstitialApp getInterstitialApp(Context appContext) {
        InterstitialApps data = MoreGamesDataRepository.getInstance(appContext).getInterstitialApps();
        if (data == null || data.getApps() == null || data.getApps().isEmpty()) return null;

        // Returns the app at the current index from the list held at this moment.
        return data.getApps().get(mInterstitialAppIndex);
    }

    public void handleTouchEvent(MotionEvent event) {
        // Each event restarts the 20 s idle clock and replaces any pending check with one 5 s out,
        // so only one check is queued.
        mNoOperationStartTime = System.currentTimeMillis();
        mHandler.removeMessages(MSG_NO_OPERATION_CHECKING);
        mHandler.sendEmptyMessageDelayed(MSG_NO_OPERATION_CHECKING, NO_OPERATION_CHECK_INTERVAL);
    }

    public void handleKeyEvent(KeyEvent event) {
        mNoOperationStartTime = System.currentTimeMillis();
        mHandler.removeMessages(MSG_NO_OPERATION_CHECKING);
        mHandler.sendEmptyMessageDelayed(MSG_NO_OPERATION_CHECKING, NO_OPERATION_CHECK_INTERVAL);
    }

    public void startNoOperationChecking() {
        // Starts the idle clock now and schedules the first check 5 s out.
        mNoOperationStartTime = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(MSG_NO_OPERATION_CHECKING, NO_OPERATION_CHECK_INTERVAL);
    }

    public void stopNoOperationChecking() {
        // Only cancels the pending check; the timestamps and the current pick are kept.
        mHandler.removeMessages(MSG_NO_OPERATION_CHECKING);
    }

    public void resetFreezingTime() {
        // For the next 30 s, both the polling trigger and canOpenInterstitialApp hold back.
        mFreezingStartTime = System.currentTimeMillis();
    }

    public boolean canOpenInterstitialApp(int orientation) {
        // Example: reset at 100000 ms and now 125000 ms gives 25000 < 30000, so false regardless
        // of thumbnails.
        return System.currentTimeMillis() - mFreezingStartTime >= FREEZING_TIME &&
                (orientation == Configuration.ORIENTATION_LANDSCAPE ?
                        mThumbnailLoaded : mPortraitThumbnailLoaded);
    }

    public void setOpenInterstitialAppListener(OpenInterstitialAppListener listener) {
        mOpenInterstitialAppListener = listener;
    }

    public OpenInterstitialAppListener getOpenInterstitialAppListener() {
        return mOpenInterstitialAppListener;
    }

    public static void startInterstitialAppActivity(Context context, boolean fullScreen, boolean immersiveMode) {
        // When opening is not allowed, the call returns without doing anything.
        if (getInstance().canOpenInterstitialApp(context.getResources().getConfiguration().orientation)) {
            Intent intent = new Intent(context, InterstitialAppActivity.class);
            intent.putExtra(Constants.EXTRA_FULLSCREEN, fullScreen);
            intent.putExtra(Constants.EXTRA_IMMERSIVE_MODE, immersiveMode);
            context.startActivity(intent);
        }
    }

    private static final int MSG_NO_OPERATION_CHECKING = 1;

    /**
     * Thresholds are checked only at this interval, so a launch can come up to about 5 s after
     * they are met.
     */
    private static final int NO_OPERATION_CHECK_INTERVAL = 5000; // 5s
    private static final int NO_OPERATION_TIME = 20000; // 20s
    private static final int FREEZING_TIME = 30000; // 30s

    /**
     * Called on the Handler's thread once the idle and freezing thresholds hold; checking stays
     * off after the call until restarted.
     */
    public static interface OpenInterstitialAppListener {
        void openInterstitialApp();
    }
}
