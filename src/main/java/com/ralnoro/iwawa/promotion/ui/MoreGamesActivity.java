/*
 * Shows a list of recommended apps, with a scrolling banner of editor-picked apps above it when
 * there are any, and sends taps on either one to the app market through Utils.openAppInMarket.
 * onCreate applies the fullscreen flag from the launching intent, then runs initData, initView and
 * initAdapter in that order, because the last two read the lists and orientation that initData
 * stores. mLastOrientation decides between a two-column grid and a single column, and
 * onConfigurationChanged keeps it current. The banner, when built, is paused and restarted along
 * with the activity.
 */
package com.ralnoro.iwawa.promotion.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralnoro.iwawa.promotion.adapter.RecommendedAppsAdapter;
import com.ralnoro.iwawa.promotion.constant.Constants;
import com.ralnoro.iwawa.promotion.data.MoreGamesDataRepository;
import com.ralnoro.iwawa.promotion.decoration.DividerDecoration;
import com.ralnoro.iwawa.promotion.loader.GlideApp;
import com.ralnoro.iwawa.promotion.util.Utils;
import com.zhouwei.mzbanner.MZBannerView;
import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import io.swagger.client.R;
import io.swagger.client.model.App;
import io.swagger.client.model.EditorApps;
import io.swagger.client.model.RecommendedApps;

import java.util.ArrayList;
import java.util.List;

public class MoreGamesActivity extends AppCompatActivity implements View.OnClickListener, MZBannerView.BannerPageClickListener {

    /**
     * Orientation that the current layout manager was built for; initData sets it before
     * createLayoutManager is first called.
     */
    private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;
    private RecyclerView mRecyclerView;
    private TextView mTvTitle;
    private MZBannerView mMZBanner;
    private RecommendedApps mRecommendedApps;
    private EditorApps mEditorApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, so this check sits ahead
        // of it.
        if(getIntent().getBooleanExtra(Constants.EXTRA_FULLSCREEN, false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.iwawa_promotion_activity_more_games);
        // initData must run first, because initView reads mRecommendedApps for the title and
        // initAdapter reads both lists for the rows and the banner.
        initData();
        initView();
        initAdapter();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive sticky flags need API 19; they are reapplied each time the window regains
        // focus, so the bars hide again after focus comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(getIntent().getBooleanExtra(Constants.EXTRA_IMMERSIVE_MODE, false) && hasFocus) {
                Window window = getWindow();
                window.getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
            }
        }
    }

    private void initData() {
        mLastOrientation = getResources().getConfiguration().orientation;
        mRecommendedApps = MoreGamesDataRepository.getInstance(getApplicationContext()).getRecommendedApps();
        mEditorApps = MoreGamesDataRepository.getInstance(getApplicationContext()).getEditorApps();
        // The activity finishes only when neither list has an app. finish() does not return from
        // onCreate, so initView and initAdapter still run and rely on their own null checks.
        if(mRecommendedApps == null || mRecommendedApps.getApps() == null || mRecommendedApps.getApps().isEmpty()) {
            if(mEditorApps == null || mEditorApps.getApps() == null || mEditorApps.getApps().isEmpty()) {
                finish();
            }
        }
    }

    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        if(mRecommendedApps != null) {
            mTvTitle.setText(mRecommendedApps.getTitle());
        }
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_list);
        mRecyclerView.setLayoutManager(createLayoutManager());

        findViewById(R.id.iv_close).setOnClickListener(this);
    }

    /**
     * Landscape gives a GridLayoutManager with 2 spans; portrait and undefined orientations give a
     * vertical LinearLayoutManager.
     */
    private RecyclerView.LayoutManager createLayoutManager(){
        return mLastOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                new GridLayoutManager(this, 2) :
                new LinearLayoutManager(this);
    }

    private void initAdapter() {
        // With no recommended list, no adapter is set at all, so the banner is not shown even when
        // editor apps exist.
        if(mRecommendedApps != null) {
            final BaseQuickAdapter<App, BaseViewHolder> adapter =
                    new RecommendedAppsAdapter(R.layout.iwawa_promotion_app_item, mRecommendedApps.getApps());
            adapter.openLoadAnimation();
            adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter quickAdapter, View view, int position) {
                    int id = view.getId();
                    if (id == R.id.btn_get) {
                        if (mRecommendedApps != null && mRecommendedApps.getApps() != null && !mRecommendedApps.getApps().isEmpty()) {
                            Utils.openAppInMarket(MoreGamesActivity.this, mRecommendedApps.getApps().get(position).getPackageName());
                        }
                    }
                }
            });

            // The banner header is built only when the editor list has at least one app.
            if(mEditorApps != null && mEditorApps.getApps() != null && !mEditorApps.getApps().isEmpty()) {
                View view = getLayoutInflater().inflate(R.layout.iwawa_promotion_banner, null);
                /* 1.查控件 */
                mMZBanner = (MZBannerView) view.findViewById(R.id.banner);
                mMZBanner.setBannerPageClickListener(this);
                // Looks up the banner's inner ViewPager by id to give it equal left and right
                // margins from a dimension resource; this is skipped if no such child is found.
                final ViewPager viewPager = (ViewPager) mMZBanner.findViewById(R.id.mzbanner_vp);
                if(viewPager != null) {
                    ViewGroup.MarginLayoutParams layoutParams =
                            (ViewGroup.MarginLayoutParams) viewPager.getLayoutParams();
                    int margin = getResources()
                            .getDimensionPixelOffset(R.dimen.iwawa_promotion_banner_horizontal_margin);
                    layoutParams.leftMargin = margin;
                    layoutParams.rightMargin = margin;
                    viewPager.setLayoutParams(layoutParams);
                }

                /* 2.准备数据 */
                List<String> imgUrlList = new ArrayList<>();
                // One icon URL per editor app, in list order, so a banner page position matches
                // the index that onPageClick uses in mEditorApps.getApps().
                for(App app : mEditorApps.getApps()) {
                    imgUrlList.add(app.getIconUrl());
                }

                mMZBanner.setPages(imgUrlList, new MZHolderCreator<BannerViewHolder>() {
                    @Override
                    public BannerViewHolder createViewHolder() {
                        return new BannerViewHolder();
                    }
                });
                if(viewPager != null) {
                    // This call comes after setPages, so whatever page transformer is in place at
                    // that point is replaced with none.
                    viewPager.setPageTransformer(false, null);
                }

                // The banner becomes a header row above the recommended apps.
                adapter.addHeaderView(view);
            }

            mRecyclerView.addItemDecoration(new DividerDecoration());
            mRecyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mMZBanner stays null when no banner was built, hence the null checks here and in
        // onResume.
        if (mMZBanner != null) {
            mMZBanner.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //开始滚动
        if (mMZBanner != null) {
            mMZBanner.start();
        }
    }

    /**
     * The creator makes one holder for each banner page. createView must run before onBind because
     * it sets mImageView, which Glide then fills from the page's URL, with a loading placeholder
     * shown until the image arrives.
     */
    public static class BannerViewHolder implements MZViewHolder<String> {
        private ImageView mImageView;

        @Override
        public View createView(Context context) {
            // 返回页面布局
            View view = LayoutInflater.from(context).inflate(R.layout.iwawa_promotion_banner_item, null);
            mImageView = (ImageView) view.findViewById(R.id.banner_image);
            return view;
        }

        @Override
        public void onBind(Context context, int position, String data) {
            GlideApp.with(context)
                    .load(data)
                    .placeholder(R.drawable.iwawa_promotion_loading01)
                    .into(mImageView);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this only for configuration changes the activity is declared to handle.
        // The layout manager is rebuilt only when the orientation actually differs, for example
        // going from portrait to landscape switches to the two-column grid.
        if(mLastOrientation != newConfig.orientation) {
            mLastOrientation = newConfig.orientation;
            mRecyclerView.setLayoutManager(createLayoutManager());
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes with no enter animation and uses the close animation for the exit.
        finish();
        overridePendingTransition(0, R.anim.iwawa_promotion_activity_close);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_close) {
            // The close button goes through the same path as back, so it gets the same exit
            // animation.
            onBackPressed();
        }
    }

    @Override
    public void onPageClick(View view, int position) {
        // position indexes the editor list directly, matching the order in which initAdapter built
        // imgUrlList.
        if(mEditorApps != null && mEditorApps.getApps() != null && !mEditorApps.getApps().isEmpty()) {
            Utils.openAppInMarket(MoreGamesActivity.this, mEditorApps.getApps().get(position).getPackageName());
        }
    }
}
