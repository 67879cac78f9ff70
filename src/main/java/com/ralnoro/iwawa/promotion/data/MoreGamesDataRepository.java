/*
 * Keeps one in-memory PromotionData for the device's language-country tag, fetched through
 * DefaultApi and mirrored to a JSON file in the app cache directory. Every getter goes through
 * getPromotionData, which starts a request when nothing is held or the locale changed, and returns
 * whatever is held at that moment. While nothing is held, a background thread may load the cache
 * file. A network response cancels that load, replaces the data and rewrites the file on another
 * thread. Each time data is applied, InterstitialManager is asked to pick an interstitial app from
 * it.
 */
package com.ralnoro.iwawa.promotion.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoro.iwawa.promotion.ui.InterstitialManager;
import com.ralnoro.iwawa.promotion.util.IOUtils;

import io.swagger.client.JsonUtil;
import io.swagger.client.api.DefaultApi;
import io.swagger.client.model.EditorApps;
import io.swagger.client.model.InterstitialApps;
import io.swagger.client.model.PromotionData;
import io.swagger.client.model.RecommendedApps;

import java.io.File;
import java.util.Locale;

public class MoreGamesDataRepository {

    private static final String TAG = MoreGamesDataRepository.class.getSimpleName();

    /**
     * Same file name is used by the read and write threads, under getCacheDir().
     */
    private static final String PROMOTION_CACHE_FILE_NAME = "promotion_cache.json";

    /**
     * Created on the first getInstance call; the context given then is kept, and contexts passed
     * later are ignored.
     */
    private static MoreGamesDataRepository sInstance;

    private Context mAppContext;
    /**
     * Set only on a network success, so data loaded from the cache leaves it null and the next
     * getPromotionData still downloads.
     */
    private String mLang;
    private PromotionData mData;
    /**
     * Non-null while a cache read runs or its result waits on the main thread; its identity also
     * decides whether that result may be applied.
     */
    private ReadCacheThread mReadCacheThread;

    public static MoreGamesDataRepository getInstance(Context appContext) {
        if (sInstance == null) {
            sInstance = new MoreGamesDataRepository(appContext);
        }
        return sInstance;
    }

    private MoreGamesDataRepository(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * Example: data held for "en-US" and the locale now gives "fr-FR", so this returns true.
     */
    private boolean needDownloadData(String lang) {
        return mData == null || !lang.equals(mLang);
    }

    private void downloadData(final String lang) {
        // The cache is read only when nothing is held and no read is in flight, so data already
        // held is never overwritten by the file.
        if (mData == null && mReadCacheThread == null) {
            mReadCacheThread = new ReadCacheThread(mAppContext);
            mReadCacheThread.start();
        }
        DefaultApi apiInstance = new DefaultApi();
        apiInstance.moregameGet(lang,
                new Response.Listener<PromotionData>() {
                    @Override
                    public void onResponse(PromotionData response) {
                        // Network data supersedes the cache, so a cache read, unfinished or with
                        // its result not yet applied, is interrupted and dropped.
                        if (mReadCacheThread != null) {
                            mReadCacheThread.interrupt();
                            mReadCacheThread = null;
                        }

                        // The tag is stored together with the data, so later calls compare the
                        // locale against what was actually fetched.
                        mLang = lang;
                        mData = response;
                        InterstitialManager.getInstance().requestInterstitialApp(mAppContext);

                        // The file always receives the latest successful response, written away
                        // from the calling thread.
                        WriteCacheThread writeCacheThread = new WriteCacheThread(mAppContext, response);
                        writeCacheThread.start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        // On failure, data already held is kept; the cache is only a fallback when
                        // nothing is held and no read is running.
                        if (mData == null && mReadCacheThread == null) {
                            mReadCacheThread = new ReadCacheThread(mAppContext);
                            mReadCacheThread.start();
                        }
                    }
                });
    }

    public PromotionData getPromotionData() {
        // Builds a tag such as "en-US"; a locale with no country gives "en-".
        String lang = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

        // Until a response arrives, mData stays null or mLang mismatches, so every call in that
        // time sends another request.
        if (needDownloadData(lang)) {
            downloadData(lang);
        }

        // Can be null on early calls; the three getters below pass that null on.
        return mData;
    }

    public RecommendedApps getRecommendedApps() {
        PromotionData promotionData = getPromotionData();
        return promotionData != null ? promotionData.getRecommendedApps() : null;
    }

    public EditorApps getEditorApps() {
        PromotionData promotionData = getPromotionData();
        return promotionData != null ? promotionData.getEditorApps() : null;
    }

    public InterstitialApps getInterstitialApps() {
        PromotionData promotionData = getPromotionData();
        return promotionData != null ? promotionData.getInterstitialApps() : null;
    }

    /**
     * Reads and parses the file on this thread, then posts the result to the main looper, so mData
     * and mReadCacheThread change only there.
     */
    private class ReadCacheThread extends Thread {

        private Context mContext;

        public ReadCacheThread(Context ctx) {
            mContext = ctx;
        }

        @Override
        public void run() {
            File cacheFile = new File(mContext.getCacheDir(), PROMOTION_CACHE_FILE_NAME);
            // With no file, nothing is posted, so mReadCacheThread stays set until a network
            // response clears it and no second read starts.
            if (cacheFile.exists()) {
                try {
                    String content = IOUtils.readFileToString(cacheFile);
                    // Read and parse errors both land in the catch below and, like a missing file,
                    // post nothing.
                    final PromotionData data = (PromotionData) JsonUtil.deserializeToObject(content, PromotionData.class);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // interrupt() does not stop a read that is under way; this check does.
                            // If a network response cleared the field or another read replaced it,
                            // this result is dropped.
                            if (mReadCacheThread != ReadCacheThread.this) return;
                            mData = data;
                            mReadCacheThread = null;
                            InterstitialManager.getInstance().requestInterstitialApp(mAppContext);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Its mData shadows the repository's field, so run() writes exactly the response it was built
     * with.
     */
    private class WriteCacheThread extends Thread {
        private Context mContext;
        private PromotionData mData;

        public WriteCacheThread(Context ctx, PromotionData data) {
            mContext = ctx;
            mData = data;
        }

        @Override
        public void run() {
            File cacheFile = new File(mContext.getCacheDir(), PROMOTION_CACHE_FILE_NAME);
            String content = JsonUtil.serialize(mData);
            IOUtils.writeFileFromString(cacheFile, content);
        }
    }
}
