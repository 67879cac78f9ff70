/*
 * Shows a paged grid that mixes installed games from a game manager with launcher apps whose
 * packages are in a locally stored auto-category list, each list kept sorted by display name. The
 * lists are handed by reference to a pager adapter, so they are always refilled in place and the
 * adapter notified afterwards. Refreshes come from EventBus events (registered between onStart and
 * onStop), from a package add/remove broadcast receiver, and from onResume. A launch extra marks a
 * start from the iWawaHome host, which hides the store button and the first-run hint. Every touch
 * and key event is passed to an interstitial manager, which calls back openInterstitialApp.
 */
package com.ralnoro.iwawa.iwawastore.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdView;
import com.kidoz.sdk.api.KidozSDK;
import com.kidoz.sdk.api.PanelView;
import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener;
import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.okry.ppw.PointerPopupWindow;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.AutoCategoryDownloadThread;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans.AutoCategoryInfo;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.events.AutoCategoryInfoUpdatedEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.GameInstalledEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.GameScanCompletedEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.StartInstallGameEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameManager;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameScanService;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;
import com.ralnoro.iwawa.iwawastore.utils.PrefUtils;
import com.ralnoro.iwawa.promotion.ui.InterstitialManager;
import com.ralnoro.iwawa.promotion.widget.MoreGamesView;
import com.ralnoro.utils.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

public class IWawaGameBoxActivity extends AppCompatActivity implements View.OnClickListener, InterstitialManager.OpenInterstitialAppListener {

    /**
     * Read in both initData and onNewIntent; only the exact value "iWawaHome" sets
     * mLaunchFromIWawaHome, and a missing extra leaves it false.
     */
    private static final String EXTRA_LAUNCH_HOST = "senca.iwawastore.intent.extra.LAUNCH_HOST";

    /**
     * Comes from an integer resource that can differ by orientation, so onConfigurationChanged
     * reloads it and passes it to the adapter.
     */
    private int mAppNumPerPage;
    private ViewPager mPager;
    private PanelView mPanelView;
    private IWawaGameBoxPagerAdapter mAdapter;
    private DbManager mDbManager;
    private GameManager mGameManager;
    /**
     * mIWawaGames and mAndroidApps are created once in initData and shared with the adapter, so
     * code clears and refills them rather than assigning new lists, which the adapter would not
     * see. mAutoCategoryApps stays null until the database returns at least one row.
     */
    private List<GameInfo> mIWawaGames;
    private List<ResolveInfo> mAndroidApps;
    private List<String> mAutoCategoryApps;
    private ProgressBar mProgressBar;
    /**
     * Starts undefined, so the first configuration change that carries a real orientation always
     * reloads the page size.
     */
    private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;
    private boolean mLaunchFromIWawaHome = false;
    private PointerPopupWindow mHintWindow;
    /**
     * Set once the hint has been created in this activity instance; it stops re-creation on later
     * focus gains and tells onClick that mHintWindow is non-null.
     */
    private boolean mHintWindowInited;
    private View mViDownload;
    private AdView mAdView;
    private MoreGamesView mMoreGamesView;

    /**
     * Keeps mAndroidApps in step with installs and removals while the activity exists. The package
     * name is the scheme-specific part of the data URI, e.g. "package:com.example.game" gives
     * "com.example.game".
     */
    private BroadcastReceiver mAppInstallRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri uri = intent.getData();
            String packageName = null;
            if (uri != null) {
                packageName = uri.getSchemeSpecificPart();
            }
            if (packageName != null) {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    LogUtil.d("installed: " + packageName);
                    // Packages outside the auto-category list are ignored, and nothing is added
                    // while that list is still null.
                    if (mAutoCategoryApps != null && mAutoCategoryApps.contains(packageName)) {
                        Intent appIntent = new Intent(Intent.ACTION_MAIN);
                        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        appIntent.setPackage(packageName);
                        List<ResolveInfo> info = getPackageManager().queryIntentActivities(appIntent, 0);
                        if (info != null && info.size() > 0) {
                            for (ResolveInfo resolveInfo : info) {
                                mAndroidApps.add(resolveInfo);
                            }
                            // Appending breaks the name order, so the list is re-sorted by label
                            // from the package manager; one entry needs no sort.
                            if (mAndroidApps.size() > 1) {
                                Collections.sort(mAndroidApps, new ResolveInfo.DisplayNameComparator(getPackageManager()));
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    // Every entry for the removed package is dropped. After a removal i steps back
                    // so the element shifted into slot i is checked too: with [A, B, C] where B
                    // and C match, removing B at i=1 moves C to slot 1, and i-- makes the next
                    // pass look at slot 1 again.
                    boolean changed = false;
                    for (int i = 0; i < mAndroidApps.size(); i++) {
                        ResolveInfo resolveInfo = mAndroidApps.get(i);
                        if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                            changed = true;
                            mAndroidApps.remove(resolveInfo);
                            i--;
                        }
                    }
                    // The adapter is only notified when at least one entry was removed.
                    if (changed) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iwawagamebox);
        // initData has to run before initView because the adapter is built from the page size,
        // game manager and lists that initData sets up.
        initData();
        initView();
        mMoreGamesView = (MoreGamesView) findViewById(R.id.more_games_view);
        // The manager calls openInterstitialApp on this activity when it decides to show an
        // interstitial.
        InterstitialManager.getInstance().setOpenInterstitialAppListener(this);

        initKidozSDK();
        initFeedPanel();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" data URI, and an intent filter with no data scheme
        // would not match them.
        intentFilter.addDataScheme("package");
        // Registered here and unregistered in onDestroy, so installs are tracked even while the
        // activity is stopped.
        registerReceiver(mAppInstallRemovedReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Event handlers run only while registered; onResume reloads games when the scan is done,
        // covering changes from the unregistered period.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Inactivity checking and the rotating more-games view stop here and are restarted in
        // onResume.
        InterstitialManager.getInstance().stopNoOperationChecking();
        mMoreGamesView.stopSwitch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        InterstitialManager.getInstance().requestInterstitialApp(getApplicationContext());
        InterstitialManager.getInstance().startNoOperationChecking();
        mMoreGamesView.startSwitch();

        // Before the scan finishes the spinner stays up and GameScanCompletedEvent does this same
        // refresh instead.
        if (mGameManager.isScanned()) {
            getIWawaGames();
            mAdapter.notifyDataSetChanged();
            mProgressBar.setVisibility(View.GONE);
            mPager.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest launch extras.
        setIntent(intent);
        boolean launchFromIwawaHome = false;
        String host = intent.getStringExtra(EXTRA_LAUNCH_HOST);
        if (host != null && host.equals("iWawaHome")) {
            launchFromIwawaHome = true;
        }
        // Work is done only when the launch source flips; the pager then returns to page 0 and the
        // adapter is told the new mode before it redraws.
        if (launchFromIwawaHome != mLaunchFromIWawaHome) {
            mLaunchFromIWawaHome = launchFromIwawaHome;

            if (mLaunchFromIWawaHome) {
                mViDownload.setVisibility(View.GONE);
            } else {
                mViDownload.setVisibility(View.VISIBLE);
            }

            mPager.setCurrentItem(0);
            mAdapter.setLaunchFromIWawaHome(mLaunchFromIWawaHome);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mAppInstallRemovedReceiver);
        // Dismissing here keeps the popup from outliving the window it was shown over.
        if (mHintWindow != null && mHintWindow.isShowing()) {
            mHintWindow.dismiss();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Make sure page number per page is right
        if (mLastOrientation != newConfig.orientation) {
            // The resource is resolved against the new configuration, so a rotation can change the
            // number of apps per page.
            mAppNumPerPage = getResources().getInteger(R.integer.kidsbox_app_num_per_page);

            //Refresh UI
            if (mAdapter != null) {
                // Existing page views were laid out with the old count, so they are dropped before
                // the adapter rebuilds its pages.
                mPager.removeAllViews();
                mAdapter.setAppNumPerPage(mAppNumPerPage);
                mAdapter.notifyDataSetChanged();
            }

            mLastOrientation = newConfig.orientation;
        }
    }

    @Override
    public void onBackPressed() {
        // Back always closes the activity; the layout's back button is routed here through
        // onClick.
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch and key event reaches the interstitial manager before normal dispatch, so it
        // sees every user interaction.
        InterstitialManager.getInstance().handleTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        InterstitialManager.getInstance().handleKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Only logged; no UI change happens when an install starts.
     */
    public void onEventMainThread(StartInstallGameEvent event) {
        LogUtil.d("onEventMainThread: StartInstallGameEvent");

    }

    public void onEventMainThread(GameInstalledEvent event) {
        LogUtil.d("onEventMainThread: GameInstalledEvent");
        // The list is reloaded only when the installed package is one the game manager knows.
        GameInfo game = mGameManager.getGameInfo(event.gamePackage);
        if (game != null) {
            getIWawaGames();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The first point at which games are available when the scan was not finished at startup; it
     * also swaps the spinner for the pager.
     */
    public void onEventMainThread(GameScanCompletedEvent event) {
        LogUtil.d("receive game scan complete event");

        getIWawaGames();
        mAdapter.notifyDataSetChanged();
        mProgressBar.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(AutoCategoryInfoUpdatedEvent event) {
        LogUtil.i("receive auto category info updated event");

        // Order matters: the package list must be reloaded from the database before getAndroidApps
        // filters launcher apps against it.
        loadAutoCategoryInfo();
        getAndroidApps();
        mAdapter.notifyDataSetChanged();
    }

    private void initData() {
        mAppNumPerPage = getResources().getInteger(R.integer.kidsbox_app_num_per_page);

        //For iWawaHome
        String host = getIntent().getStringExtra(EXTRA_LAUNCH_HOST);
        if (host != null && host.equals("iWawaHome")) {
            mLaunchFromIWawaHome = true;
        }

        // The database and game manager are fetched here so initView and the adapter can use them.
        mDbManager = DbHelper.getDbManager();
        mGameManager = GameScanService.getGameManager(this);

        mIWawaGames = new ArrayList<>();
        mAndroidApps = new ArrayList<>();

        //Load auto category info
        loadAutoCategoryInfo();
        //Get android apps
        getAndroidApps();

        //Download auto category info
        if (NetworkUtils.isConnect(getApplicationContext())) {
            // Downloads at most once per two hours since the stored last-download time, and only
            // while a network is connected.
            if (System.currentTimeMillis() - PrefUtils.getLastAutoCategoryDownloaded(this) >= PrefUtils.AUTO_CATEGORY_CHECK_INTERVAL) {
                AutoCategoryDownloadThread autoCategoryDownloadThread = new AutoCategoryDownloadThread(this);
                autoCategoryDownloadThread.start();
            }
        }

    }

    /**
     * Clears and refills the shared list in place; a null result from the manager leaves it empty.
     */
    private void getIWawaGames() {
        mIWawaGames.clear();

        List<GameInfo> gameInfos = mGameManager.getInstalledGames();
        if (gameInfos != null) {
            mIWawaGames.addAll(gameInfos);
        }

        if (mIWawaGames.size() > 1) {
            Collections.sort(mIWawaGames, new GameInfo.DisplayNameComparator(this));
        }
    }

    private void loadAutoCategoryInfo() {
        //Load auto category info from DB
        try {
            // When the table is empty or the query fails, mAutoCategoryApps keeps its earlier
            // value, which is null on the first load.
            List<AutoCategoryInfo> autoCategoryInfos = mDbManager.selector(AutoCategoryInfo.class).findAll();
            if (autoCategoryInfos != null && autoCategoryInfos.size() > 0) {
                mAutoCategoryApps = new ArrayList<>();
                for (AutoCategoryInfo info : autoCategoryInfos) {
                    mAutoCategoryApps.add(info.getPackageName());
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while the auto-category list is null or empty, so mAndroidApps keeps its old
     * contents. Otherwise it rebuilds the list from every launcher activity whose package is
     * listed, so an app with two launcher activities gives two entries.
     */
    private void getAndroidApps() {
        if (mAutoCategoryApps != null && mAutoCategoryApps.size() > 0) {
            mAndroidApps.clear();

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (mAutoCategoryApps.contains(resolveInfo.activityInfo.packageName)) {
                    mAndroidApps.add(resolveInfo);
                }
            }

            if (mAndroidApps.size() > 1) {
                Collections.sort(mAndroidApps, new ResolveInfo.DisplayNameComparator(getPackageManager()));
            }
        }
    }

    private void initView() {
        findViewById(R.id.ibtn_back).setOnClickListener(this);
        mViDownload = findViewById(R.id.ibtn_download);
        mViDownload.setOnClickListener(this);
        if (mLaunchFromIWawaHome) {
            mViDownload.setVisibility(View.GONE);
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Tints the indeterminate spinner with a MULTIPLY colour filter.
        mProgressBar.getIndeterminateDrawable().setColorFilter(0x7f857570, PorterDuff.Mode.MULTIPLY);

        //Set adapter
        mAdapter = new IWawaGameBoxPagerAdapter(IWawaGameBoxActivity.this, mGameManager, mAppNumPerPage, mIWawaGames, mAndroidApps);
        mAdapter.setLaunchFromIWawaHome(mLaunchFromIWawaHome);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        // Only one of spinner and pager is visible: the pager shows once the game scan has
        // completed.
        if (mGameManager.isScanned()) {
            mProgressBar.setVisibility(View.GONE);
        } else {
            mPager.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the first-run hint popup. Its close button stores the shown flag, so
     * PrefUtils.isShowedHint blocks the hint on later launches; mHintWindow is assigned by the
     * caller before the button can be pressed.
     */
    private PointerPopupWindow createHintWindow() {
        PointerPopupWindow popupWindow = new PointerPopupWindow(
                this,
                getResources().getDimensionPixelSize(R.dimen.hint_window_width));
        View contentView = getLayoutInflater().inflate(R.layout.hint_frame, null);
        contentView.findViewById(R.id.ibtn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.markShowedHint(IWawaGameBoxActivity.this);
                mHintWindow.dismiss();
            }
        });
        popupWindow.setContentView(contentView);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xb3111213));
        popupWindow.setPointerImageRes(R.drawable.ic_popup_pointer);
        return popupWindow;
    }

    private void initKidozSDK() {
        // Initialisation runs only when the SDK reports it is not yet initialised, so repeated
        // creations of this activity skip it.
        if (!KidozSDK.isInitialised()) {
            KidozSDK.setSDKListener(new SDKEventListener() {
                @Override
                public void onInitSuccess() {
                    // Kidoz SDK was successfully initialized.
                }

                @Override
                public void onInitError(String s) {
                    // s: error description
                }
            });
            KidozSDK.initialize(this, "YOUR_KIDOZ_PUBLISHER_ID", "YOUR_KIDOZ_SECURITY_TOKEN");
        }
    }

    private void initFeedPanel() {
        mPanelView = (PanelView) findViewById(R.id.kidozPanel_view);
        // The listener's callbacks are all empty, so panel events cause no action here.
        mPanelView.setOnPanelViewEventListener(new IOnPanelViewEventListener() {
            @Override
            public void onPanelViewCollapsed() {

            }

            @Override
            public void onPanelViewExpanded() {

            }

            @Override
            public void onPanelReady() {

            }

        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The immersive flags are applied again on each focus gain because the system can clear
        // them; IMMERSIVE_STICKY needs API 19 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION /*hide nav bar*/
                    | View.SYSTEM_UI_FLAG_FULLSCREEN /*hide status bar*/
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // The hint appears at most once per activity instance, only after the window has focus so
        // the anchor view is attached and laid out, and only when not launched from iWawaHome and
        // not dismissed before.
        if (hasFocus && !mLaunchFromIWawaHome && !mHintWindowInited && !PrefUtils.isShowedHint(this)) {
            mHintWindowInited = true;
            mHintWindow = createHintWindow();
            mHintWindow.setOutsideTouchable(false);
            mHintWindow.setFocusable(false);
            mHintWindow.showAsPointer(mViDownload);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibtn_back) {
            onBackPressed();
        } else if (id == R.id.ibtn_download) {
            startActivity(new Intent(this, IWawaStoreActivity.class));
            // Opening the store also counts as seeing the hint, so it is stored as shown and
            // closed.
            if (mHintWindowInited) {
                PrefUtils.markShowedHint(IWawaGameBoxActivity.this);
                mHintWindow.dismiss();
            }
        }
    }

    @Override
    public void openInterstitialApp() {
        // Called by the interstitial manager through the listener set in onCreate.
        InterstitialManager.startInterstitialAppActivity(this, true, true);
    }

}
