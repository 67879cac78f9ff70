/*
 * Sets up the two-page game store and tells each page when it becomes the selected one. onCreate
 * builds the fragments in page order and gives them to FragmentArrayPagerAdapter. It then routes
 * each ViewPager page change to that page's BaseFragment.onPageSelected.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.iwawagame.fragments.BaseFragment;
import com.ralnoro.iwawa.iwawastore.iwawagame.fragments.IWawaGameInstalledFragment;
import com.ralnoro.iwawa.iwawastore.iwawagame.fragments.IWawaGameMainFragment;
import com.ralnoro.iwawa.iwawastore.ui.widget.FragmentArrayPagerAdapter;

/**
 * The game store: page 0 the catalogue, page 1 the downloads and installed games.
 */
public class IWawaGameActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private BaseFragment[] mFragments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragments fill the spinners of this layout, so it is set before they are added.
        setContentView(R.layout.activity_iwawagame);

        mFragments = new BaseFragment[]{new IWawaGameMainFragment(), new IWawaGameInstalledFragment()};
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new FragmentArrayPagerAdapter(getSupportFragmentManager(), mFragments));
        // ViewPager calls onPageSelected only when the page changes, not for the first page shown.
        // Page 0 therefore gets no call until the user leaves it and comes back.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position equals the array index because the adapter serves mFragments in
                // order.
                mFragments[position].onPageSelected();
            }
        });
    }

    /**
     * Changing to a different page here also runs the listener above, so the target page gets
     * onPageSelected.
     */
    public void gotoPage(int page) {
        mViewPager.setCurrentItem(page);
    }
}
