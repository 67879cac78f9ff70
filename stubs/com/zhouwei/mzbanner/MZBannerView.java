/*
 * Stand-in for the MZBannerView library (not served by Maven Central): only the members this
 * app calls. A FrameLayout holding a ViewPager (id "mzbanner_vp" from the app's resources) with
 * one page per item, made by the holder; a click on a page goes to the page click listener;
 * start() moves to the next page every few seconds (back to the first after the last), pause()
 * stops that.
 */
package com.zhouwei.mzbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MZBannerView extends FrameLayout {

    private static final long DELAY_MILLIS = 3000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ViewPager mViewPager;
    private BannerPageClickListener mBannerPageClickListener;

    private final Runnable mAdvance = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = mViewPager.getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count > 1) {
                int next = (mViewPager.getCurrentItem() + 1) % count;
                mViewPager.setCurrentItem(next, next != 0);
            }
            mHandler.postDelayed(this, DELAY_MILLIS);
        }
    };

    public MZBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mViewPager = new ViewPager(getContext());
        int id = getResources().getIdentifier("mzbanner_vp", "id", getContext().getPackageName());
        if (id != 0) {
            mViewPager.setId(id);
        }
        addView(mViewPager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBannerPageClickListener(BannerPageClickListener listener) {
        mBannerPageClickListener = listener;
    }

    /** One page per item: the creator's holder makes the page view and binds the item to it. */
    public <T> void setPages(List<T> datas, MZHolderCreator<? extends MZViewHolder<T>> creator) {
        mViewPager.setAdapter(new BannerAdapter<T>(
                datas == null ? new ArrayList<T>() : new ArrayList<T>(datas), creator));
    }

    /** Starts (or restarts) moving to the next page every few seconds. */
    public void start() {
        mHandler.removeCallbacks(mAdvance);
        mHandler.postDelayed(mAdvance, DELAY_MILLIS);
    }

    public void pause() {
        mHandler.removeCallbacks(mAdvance);
    }

    public interface BannerPageClickListener {
        void onPageClick(View view, int position);
    }

    private class BannerAdapter<T> extends PagerAdapter {
        private final List<T> mDatas;
        private final MZHolderCreator<? extends MZViewHolder<T>> mCreator;

        BannerAdapter(List<T> datas, MZHolderCreator<? extends MZViewHolder<T>> creator) {
            mDatas = datas;
            mCreator = creator;
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            MZViewHolder<T> holder = mCreator.createViewHolder();
            View view = holder.createView(container.getContext());
            holder.onBind(container.getContext(), position, mDatas.get(position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBannerPageClickListener != null) {
                        mBannerPageClickListener.onPageClick(v, position);
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
