/*
 * Its annotation has Glide generate the GlideApp class used here to load icons and thumbnails.
 */
package com.ralnoro.iwawa.promotion.loader;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule(glideName = "GlideApp")
public final class MyAppGlideModule extends AppGlideModule {
}
