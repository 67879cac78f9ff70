/*
 * Stand-in for AdMob's AdView (Google Play services ads, not served by Maven Central): the app
 * only declares a field of this type. An empty FrameLayout that can be placed in a layout.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
