/*
 * Sets up a two-page store screen and turns system package broadcasts into event bus posts.
 * onCreate builds both fragments, hands them to a FragmentArrayPagerAdapter in page order, and
 * then registers mPackageReceiver. onDestroy unregisters the receiver, so it lives as long as the
 * activity does. gotoPage switches the pager to the given index.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.iwawaapp.events.AppInstalledEvent;
import com.ralnoro.iwawa.iwawastore.iwawaapp.events.AppUninstalledEvent;
import com.ralnoro.iwawa.iwawastore.iwawaapp.fragments.IWawaAppInstalledFragment;
import com.ralnoro.iwawa.iwawastore.iwawaapp.fragments.IWawaAppMainFragment;
import com.ralnoro.iwawa.iwawastore.ui.widget.FragmentArrayPagerAdapter;

import de.greenrobot.event.EventBus;

/**
 * The Android app store: page 0 the store's apps, page 1 the installed ones. Package added and
 * removed broadcasts reach both pages as AppInstalledEvent and AppUninstalledEvent.
 */
public class IWawaAppActivity extends AppCompatActivity {

    private ViewPager mViewPager;
    private Fragment[] mFragments;

    private BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Package broadcasts name their package in the intent data. Without data there is
            // nothing to post, so the broadcast is dropped.
            if (intent.getData() == null) {
                return;
            }
            // getSchemeSpecificPart strips the scheme, so data "package:a.b" gives "a.b".
            String packageName = intent.getData().getSchemeSpecificPart();
            // Any other action falls through and posts nothing.
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                EventBus.getDefault().post(new AppInstalledEvent(packageName));
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                EventBus.getDefault().post(new AppUninstalledEvent(packageName));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragments fill the spinners of this layout, so it is set before they are added.
        setContentView(R.layout.activity_iwawaapp);

        mFragments = new Fragment[]{new IWawaAppMainFragment(), new IWawaAppInstalledFragment()};
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new FragmentArrayPagerAdapter(getSupportFragmentManager(), mFragments));

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry package: URIs, so a filter without this data scheme would match
        // none of them.
        filter.addDataScheme("package");
        registerReceiver(mPackageReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreate. A receiver still registered after the
        // activity is gone would keep it from being collected.
        unregisterReceiver(mPackageReceiver);
    }

    public void gotoPage(int page) {
        mViewPager.setCurrentItem(page);
    }
}
