/*
 * Shows the interstitial app that InterstitialManager currently has chosen. The screen holds a
 * framed thumbnail picked by orientation and a close button, and a tap on the frame passes the
 * app's package name to Utils.openAppInMarket. Window options come from intent extras: fullscreen
 * is applied once before the content view, and immersive mode is reapplied on resume and whenever
 * focus returns. Back or close restarts InterstitialManager's 30-second freezing period, and
 * destroying the activity asks it to pick the next app so that app's thumbnails download ahead of
 * time.
 */
package com.ralnoro.iwawa.promotion.ui;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralnoro.iwawa.promotion.constant.Constants;
import com.ralnoro.iwawa.promotion.loader.GlideApp;
import com.ralnoro.iwawa.promotion.transform.GlideRoundTransform;
import com.ralnoro.iwawa.promotion.util.Utils;

import io.swagger.client.R;
import io.swagger.client.model.InterstitialApp;

public class InterstitialAppActivity extends AppCompatActivity implements View.OnClickListener {

    private InterstitialApp mInterstitialApp;

    private ImageView mIvThumbnail;
    private ImageView mIvThumbnailFrame;

    /**
     * Orientation the thumbnail was last set up for; onConfigurationChanged compares it so the
     * image reloads only when orientation really changes.
     */
    private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes first.
        if (getIntent().getBooleanExtra(Constants.EXTRA_FULLSCREEN, false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.iwawa_promotion_activity_interstitial_app);
        // Runs before initView because initView needs mInterstitialApp and setupThumbnail reads
        // mLastOrientation.
        initData();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // System UI flags can be cleared while the activity is in the background, so they are set
        // again on every resume.
        if (getIntent().getBooleanExtra(Constants.EXTRA_IMMERSIVE_MODE, false)) {
            setImmersiveMode();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also runs after the immediate finish in initView, so a pick is requested even when
        // nothing was shown.
        InterstitialManager.getInstance().requestInterstitialApp(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        // The super call is skipped; finishing plus the freezing reset is the whole back
        // behaviour.
        finish();
        InterstitialManager.getInstance().resetFreezingTime();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibtn_close) {
            // Close shares the back path, so it also resets the freezing time.
            onBackPressed();

        } else if (id == R.id.iv_thumbnail_frame) {
            // content_layout also routes clicks here but matches neither id, so taps on it do
            // nothing.
            Utils.openAppInMarket(this, mInterstitialApp.getPackageName());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                getIntent().getBooleanExtra(Constants.EXTRA_IMMERSIVE_MODE, false) && hasFocus) {
            // Sticky immersive mode can be lost when another window takes focus, so it is
            // reapplied once focus comes back.
            setImmersiveMode();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mLastOrientation != newConfig.orientation) {
            mLastOrientation = newConfig.orientation;
            setupThumbnail();
        }
    }

    private void setImmersiveMode() {
        // Hides the status and navigation bars and lays content out behind them; with STICKY, a
        // swipe shows the bars briefly and they hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void initData() {
        mLastOrientation = getResources().getConfiguration().orientation;
        // Null when the repository holds no interstitial apps; initView then finishes at once.
        mInterstitialApp = InterstitialManager.getInstance().getInterstitialApp(getApplicationContext());
    }

    private void initView() {
        if (mInterstitialApp == null) {
            finish();

        } else {
            findViewById(R.id.ibtn_close).setOnClickListener(this);
            findViewById(R.id.content_layout).setOnClickListener(this);

            mIvThumbnail = findViewById(R.id.iv_thumbnail);
            mIvThumbnailFrame = findViewById(R.id.iv_thumbnail_frame);
            mIvThumbnailFrame.setOnClickListener(this);

            setupThumbnail();
        }
    }

    private void setupThumbnail() {
        final Drawable drawable;
        // The theme-aware getDrawable overload exists from Lollipop on; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(R.drawable.iwawa_promotion_edging);
        } else {
            drawable = getResources().getDrawable(R.drawable.iwawa_promotion_edging, getTheme());
        }

        mIvThumbnailFrame.setImageDrawable(drawable);

        ViewGroup contentLayout = findViewById(R.id.content_layout);
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        // The content area takes the frame's intrinsic size so the thumbnail sits inside it; a
        // drawable without one reports -1, which as a layout size equals MATCH_PARENT.
        params.width = drawable.getIntrinsicWidth();
        params.height = drawable.getIntrinsicHeight();
        contentLayout.setLayoutParams(params);

        // Landscape uses the landscape thumbnail; any other orientation, undefined included, uses
        // the portrait one, the same split canOpenInterstitialApp checks.
        String url = mLastOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                mInterstitialApp.getThumbnailUrl() : mInterstitialApp.getPortraitThumbnailUrl();

        // DiskCacheStrategy.ALL includes source data, so the file saved by InterstitialManager's
        // downloadOnly prefetch can be read from disk instead of fetched again.
        GlideApp.with(this).load(url)
                .transform(new GlideRoundTransform(this, 10))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(mIvThumbnail);
    }
}
