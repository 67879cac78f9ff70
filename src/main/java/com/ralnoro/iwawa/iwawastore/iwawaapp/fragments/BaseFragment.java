/*
 * Base fragment that registers itself on the default EventBus in onCreate and unregisters in
 * onDestroy, keeps the host activity, and builds image options. Every resume calls dataChanged,
 * which is empty here, so subclasses can refresh their data each time the fragment returns to
 * view.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ralnoro.iwawa.iwawastore.R;

import de.greenrobot.event.EventBus;

import org.xutils.image.ImageOptions;

public class BaseFragment extends Fragment {

    // activity
    protected Activity mParentActivity;

    // image opt
    protected ImageOptions mImageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        // The fragment is already attached at onCreate, so the activity is available here.
        mParentActivity = getActivity();

        // The same default drawable is shown while an image loads and when loading fails.
        mImageOptions = new ImageOptions.Builder().setLoadingDrawableId(R.drawable.ic_default)
                .setFailureDrawableId(R.drawable.ic_default).build();
    }

    @Override
    public void onResume() {
        super.onResume();
        dataChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    protected void dataChanged() {

    }
}
