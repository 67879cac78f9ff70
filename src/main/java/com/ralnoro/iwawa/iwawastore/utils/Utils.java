/*
 * Helpers that load other apps' launcher icons at a chosen density, turn drawables into bitmaps
 * and draw a blurred glow around a bitmap. They also map screen density to a bucket name and icon
 * pixel size, and find which package from a fixed list is installed. getIconSize(Context) feeds
 * getDensityName into the name-to-size table. findZhOptimalStore calls isAppInstalled on the
 * packages in array order.
 */
package com.ralnoro.iwawa.iwawastore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class Utils {
    /**
     * Uses the activity's own icon first, then the application's icon, and loads it from the
     * owning package's resources at targetDensity. It falls back to ResolveInfo.loadIcon at the
     * default density on older API levels, when neither icon id is set, or on any exception.
     */
    public static Drawable getAppIcon(Context ctx, ResolveInfo info, int targetDensity) {
        Drawable iconDrawable = null;
        PackageManager pm = ctx.getPackageManager();

        //老版本无法设置密度
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            iconDrawable = info.loadIcon(pm);
        } else {
            try {
                String packageName = info.activityInfo.packageName;
                int iconId = info.activityInfo.icon;
                if (iconId == 0) {
                    iconId = info.activityInfo.applicationInfo.icon;
                }

                if (iconId == 0) {
                    iconDrawable = info.loadIcon(pm);
                } else {
                    // CONTEXT_IGNORE_SECURITY lets this build a context for another package so its
                    // resources can be read.
                    Context appCtx = ctx.createPackageContext(packageName,
                            Context.CONTEXT_IGNORE_SECURITY);

                    // Below API 22 the two-argument overload is used, and from API 22 the themed
                    // overload is called with a null theme.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        iconDrawable = appCtx.getResources()
                                .getDrawableForDensity(iconId, targetDensity);
                    } else {
                        iconDrawable = appCtx.getResources()
                                .getDrawableForDensity(iconId, targetDensity, null);
                    }
                }
            } catch (Exception e) {
                iconDrawable = info.loadIcon(pm);
            }
        }

        return iconDrawable;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables without a fixed size, such as a colour fill, report -1, so the size is
            // clamped to 1x1 to keep createBitmap from rejecting it.
            int width = drawable.getIntrinsicWidth();
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * The output grows by blurWidth on every side, e.g. a 100x100 source with blurWidth 10 gives
     * 120x120 with the source drawn at (10,10). The alpha mask is drawn first with an OUTER blur
     * in the given colour, so the glow sits only outside the shape, and then the original is drawn
     * on top. A null or recycled source returns null.
     */
    public static Bitmap highlightImage(Bitmap src, int blurWidth, int blurRadius, int color) {
        Bitmap retVal = null;

        if (src != null && !src.isRecycled()) {
            Bitmap extract = src.extractAlpha();
            retVal = Bitmap.createBitmap(src.getWidth() + blurWidth * 2, src.getHeight() + blurWidth * 2,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(retVal);
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.OUTER));
            canvas.drawBitmap(extract, blurWidth, blurWidth, paint);
            extract.recycle();
            canvas.drawBitmap(src, blurWidth, blurWidth, null);
        }

        return retVal;
    }

    public static String getDensityName(Context ctx) {
        String densityName = "";

        float density = ctx.getResources().getDisplayMetrics().density;

        // Each threshold is a lower bound, checked from the highest down, so a density of 2.625
        // falls to xhdpi and 0.75 falls to ldpi.
        if (density >= 4.0f) {
            densityName = "xxxhdpi";
        } else if (density >= 3.0f) {
            densityName = "xxhdpi";
        } else if (density >= 2.0f) {
            densityName = "xhdpi";
        } else if (density >= 1.5f) {
            densityName = "hdpi";
        } else if (density >= 1.0f) {
            densityName = "mdpi";
        } else {
            densityName = "ldpi";
        }

        return densityName;
    }

    /**
     * Each size is the 48 px base times the bucket's scale (0.75, 1, 1.5, 2, 3, 4), and any other
     * name returns -1.
     */
    public static int getIconSize(String densityName) {
        int size = -1;

        switch (densityName) {
            case "ldpi":
                size = 36;
                break;
            case "mdpi":
                size = 48;
                break;
            case "hdpi":
                size = 72;
                break;
            case "xhdpi":
                size = 96;
                break;
            case "xxhdpi":
                size = 144;
                break;
            case "xxxhdpi":
                size = 192;
                break;
        }

        return size;
    }

    public static int getIconSize(Context ctx) {
        return getIconSize(getDensityName(ctx));
    }

    private static String[] sZhOptimalStorePackages = {"com.tencent.qqappmarket.hd", "com.tencent.android.qqdownloader",
            "com.baidu.appsearch", "com.dragon.android.pandaspace", "com.wandoujia.phoenix2", "com.qihoo.appstore"};

    /**
     * Array order sets priority, so the first installed package wins, and null means none of them
     * is installed.
     */
    public static String findZhOptimalStore(Context ctx) {
        for (int i = 0; i < sZhOptimalStorePackages.length; i++) {
            final String pkg = sZhOptimalStorePackages[i];
            if (isAppInstalled(ctx, pkg)) {
                return pkg;
            }
        }
        return null;
    }

    public static boolean isAppInstalled(Context ctx, String pkgName) {
        boolean installed = false;

        PackageManager pm = ctx.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
            if (info != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package lands here and leaves installed false, and a stack trace is
            // printed for each such miss.
            e.printStackTrace();
        }

        return installed;
    }
}
