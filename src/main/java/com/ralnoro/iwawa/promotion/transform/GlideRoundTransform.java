/*
 * A Glide transformation that returns the image with rounded corners of a fixed pixel radius. Its
 * cache identity is the class ID plus that radius. updateDiskCacheKey, equals and hashCode all use
 * only these two, so Glide reuses a cached result only for the same radius.
 */
package com.ralnoro.iwawa.promotion.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Rounds a bitmap's corners. The radius is in dp and turned into pixels with the context's
 * display density.
 */
public class GlideRoundTransform extends BitmapTransformation {

    private static final String ID = "com.ralnoro.iwawa.promotion.transform.GlideRoundTransform";
    private static final byte[] ID_BYTES = ID.getBytes(CHARSET);

    private final int mRadius;

    public GlideRoundTransform(Context context, int radius) {
        // For example, radius 8 at density 2.75 gives round(22.0) = 22 px.
        mRadius = Math.round(context.getResources().getDisplayMetrics().density * radius);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used, so the corners are cut on the bitmap at its own
        // size.
        return TransformationUtils.roundedCorners(pool, toTransform, mRadius);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The radius is added as four big-endian bytes, so different radii give different disk
        // cache keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(mRadius).array());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlideRoundTransform && ((GlideRoundTransform) o).mRadius == mRadius;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(ID.hashCode(), Util.hashCode(mRadius));
    }
}
