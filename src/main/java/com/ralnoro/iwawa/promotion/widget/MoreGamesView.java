/*
 * A floating icon that bobs up and down without stopping and, once switching is started, cycles
 * through the recommended apps' icons. The constructor reads the fullScreen and immersiveMode
 * attributes from XML and calls getPromotionData on the shared MoreGamesDataRepository. A tap on
 * the icon mask opens MoreGamesActivity with those two flags when recommended apps are present,
 * and the device's app market otherwise. startSwitch and stopSwitch drive the icon cycle through
 * mHandler, and onDetachedFromWindow stops both the cycle and the animation.
 */
package com.ralnoro.iwawa.promotion.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnoro.iwawa.promotion.constant.Constants;
import com.ralnoro.iwawa.promotion.data.MoreGamesDataRepository;
import com.ralnoro.iwawa.promotion.loader.GlideApp;
import com.ralnoro.iwawa.promotion.ui.MoreGamesActivity;

import io.swagger.client.R;
import io.swagger.client.model.App;
import io.swagger.client.model.RecommendedApps;

import java.util.List;

public class MoreGamesView extends LinearLayout implements View.OnClickListener {

    /**
     * Delay in milliseconds between icon switches after the first one.
     */
    private static final int ICON_UPDATE_INTERVAL = 5000;
    private static final int MSG_UPDATE_ICON = 1;

    private ImageView mIvIcon;
    /**
     * Index of the next icon to show; it is wrapped with modulo before each use.
     */
    private int mIconIndex = 0;
    private boolean mFullScreen = false;
    private boolean mImmersiveMode = false;
    private ObjectAnimator mTranslationYAnim;

    public MoreGamesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.iWawaPromotionMoreGameView);
        mFullScreen = typedArray.getBoolean(R.styleable.iWawaPromotionMoreGameView_fullScreen, false);
        mImmersiveMode = typedArray.getBoolean(R.styleable.iWawaPromotionMoreGameView_immersiveMode, false);
        typedArray.recycle();

        MoreGamesDataRepository.getInstance(getContext().getApplicationContext()).getPromotionData();

        LayoutInflater.from(context).inflate(R.layout.iwawa_promotion_more_games_view, this);
        mIvIcon = (ImageView) findViewById(R.id.iv_icon);
        findViewById(R.id.iv_icon_mask).setOnClickListener(this);

        // Moves translationY from -5 to 5 and back to -5 pixels once per second, repeating until
        // it is cancelled on detach.
        mTranslationYAnim = ObjectAnimator.ofFloat(this, "translationY", -5, 5, -5);
        mTranslationYAnim.setDuration(1000);
        mTranslationYAnim.setRepeatCount(ValueAnimator.INFINITE);
        mTranslationYAnim.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_icon_mask) {
            RecommendedApps recommendedApps = MoreGamesDataRepository
                    .getInstance(getContext().getApplicationContext()).getRecommendedApps();
            // The activity is opened only when the recommended list is non-empty; otherwise the
            // tap falls through to the market.
            if (recommendedApps != null && recommendedApps.getApps() != null && !recommendedApps.getApps().isEmpty()) {
                try {
                    Intent intent = new Intent(getContext(), MoreGamesActivity.class);
                    intent.putExtra(Constants.EXTRA_FULLSCREEN, mFullScreen);
                    intent.putExtra(Constants.EXTRA_IMMERSIVE_MODE, mImmersiveMode);
                    // The view's context must be an Activity for the transition cast that follows;
                    // if it is not, the catch prints the exception after startActivity has already
                    // run.
                    getContext().startActivity(intent);
                    ((Activity) getContext()).overridePendingTransition(R.anim.iwawa_promotion_activity_open, 0);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Opens the app-market launcher category in a new task.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_APP_MARKET);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    ((Activity) getContext()).overridePendingTransition(R.anim.iwawa_promotion_activity_open, 0);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the pending switch so the handler does not run against a detached view, and ends
        // the endless animation, which holds the view.
        mHandler.removeMessages(MSG_UPDATE_ICON);
        mTranslationYAnim.cancel();
    }

    public void startSwitch() {
        // Removing any pending message first keeps at most one switch scheduled, so repeated calls
        // do not stack; the first switch comes after 500 ms.
        mHandler.removeMessages(MSG_UPDATE_ICON);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_ICON, 500);
    }

    public void stopSwitch() {
        mHandler.removeMessages(MSG_UPDATE_ICON);
    }

    /**
     * A Handler built without a Looper binds to the thread that constructs the view, which is
     * normally the main thread, so icon loads run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_ICON:
                    RecommendedApps recommendedApps = MoreGamesDataRepository
                            .getInstance(getContext().getApplicationContext()).getRecommendedApps();
                    if (recommendedApps != null && recommendedApps.getApps() != null && !recommendedApps.getApps().isEmpty()) {
                        List<App> appList = recommendedApps.getApps();
                        // The modulo keeps the index in range even if the list shrinks between
                        // ticks; for example, index 7 with 3 apps shows app 1, and the index then
                        // becomes 2.
                        mIconIndex = mIconIndex % appList.size();
                        GlideApp.with(getContext())
                                .load(appList.get(mIconIndex).getIconUrl())
                                .placeholder(R.drawable.iwawa_promotion_ic_default)
                                .into(mIvIcon);
                        mIconIndex++;
                    }

                    // Reschedules itself even when the list is empty, so icons start appearing
                    // once the repository has data; removing first again keeps only one message
                    // pending.
                    mHandler.removeMessages(MSG_UPDATE_ICON);
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_ICON, ICON_UPDATE_INTERVAL);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };
}
