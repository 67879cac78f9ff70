/*
 * Stand-in for the Kidoz ads SDK (not served by Maven Central): only the members this app calls.
 * An empty panel (no ads are fetched) that can be placed in a layout; once the SDK is
 * initialised, setting a listener reports the panel as ready.
 */
package com.kidoz.sdk.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener;

public class PanelView extends FrameLayout {

    private IOnPanelViewEventListener mListener;

    public PanelView(Context context) {
        super(context);
    }

    public PanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPanelViewEventListener(IOnPanelViewEventListener listener) {
        mListener = listener;
        if (mListener != null && KidozSDK.isInitialised()) {
            mListener.onPanelReady();
        }
    }
}
