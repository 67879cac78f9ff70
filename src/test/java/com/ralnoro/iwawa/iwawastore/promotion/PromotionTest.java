/*
 * Drives the promotion library through the game box under Robolectric, against a local HTTP server
 * that records each request path (StubServer.requests) and can make chosen paths fail. The tests
 * check the data repository's fetch and its on-disk cache, the more-games icon and list, and the
 * interstitial that opens when the box is left idle. setUp gives each test fresh process state,
 * empty image caches and the US locale, so the first data request carries lang=en-US. Looper time
 * passes only through idle(), which advances the main looper's fake clock. Started activities are
 * read one by one from the shadow application's queue, so tests drain that queue before the action
 * whose intent they check.
 */
package com.ralnoro.iwawa.iwawastore.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralnoro.iwawa.iwawastore.TestHost;
import com.ralnoro.iwawa.iwawastore.ui.IWawaGameBoxActivity;
import com.ralnoro.iwawa.promotion.data.MoreGamesDataRepository;
import com.ralnoro.iwawa.promotion.ui.InterstitialAppActivity;
import com.ralnoro.iwawa.promotion.ui.InterstitialManager;
import com.ralnoro.iwawa.promotion.ui.MoreGamesActivity;

import io.swagger.client.R;
import io.swagger.client.model.PromotionData;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** The promotion library inside the box, against the stand-in promotion server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Instrumented, the library's System.currentTimeMillis() follows the looper's fake clock.
@Config(qualifiers = "w800dp-h480dp-land", instrumentedPackages = "com.ralnoro.iwawa.promotion")
public class PromotionTest {

    /**
     * The request path the server records for the promotion data. Tests compare it with a ?lang=
     * query appended, and pass it to failPath to make it fail.
     */
    private static final String MOREGAME = "/promotion.example/api/v1/moregame";
    /**
     * A folder relative to the JVM working directory that holds the files the server returns. The
     * tests read these files directly so that icon pixels can be compared with what the app shows.
     */
    private static final String SERVED = "stubs/server/promotion.example/";

    private Application mApp;
    private Locale mLocale;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
        // Glide is a process singleton too: a new process starts with empty image caches.
        Glide.tearDown();
        mApp = RuntimeEnvironment.getApplication();
        // The default locale is saved for tearDown and then fixed to US. Tests that switch to
        // another locale rely on tearDown to restore it for the next test.
        mLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // The fake clock starts near 0, a device's far past the freeze's start at 0.
        idle(3600);
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    private MoreGamesDataRepository repository() {
        return MoreGamesDataRepository.getInstance(mApp);
    }

    private File cacheFile() {
        return new File(mApp.getCacheDir(), "promotion_cache.json");
    }

    /**
     * Advances the main looper's fake clock by the given number of seconds and runs every task
     * that falls due in that span. This lets the app's timers (icon switching, the idle
     * interstitial, the freeze) fire without real waiting.
     */
    private void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns the colour of the middle pixel as a cheap way to tell which image is shown. For
     * example, a 64x64 bitmap is sampled at (32, 32).
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int centre(ImageView view) {
        Drawable drawable = view.getDrawable();
        // A drawable that is not a BitmapDrawable gives 0, and so does no drawable at all, since
        // instanceof is false for null. A wait that compares this value with a served icon
        // therefore keeps failing until a bitmap is set.
        return drawable instanceof BitmapDrawable ? centre(((BitmapDrawable) drawable).getBitmap()) : 0;
    }

    private static int served(String path) {
        // Decodes the file under SERVED and samples its centre, so the expected colour comes from
        // the image file itself rather than from a hard-coded value.
        return centre(BitmapFactory.decodeFile(SERVED + path));
    }

    private Intent nextStarted() {
        // Robolectric returns and removes the oldest intent passed to startActivity, or null when
        // none is queued.
        return shadowOf(mApp).getNextStartedActivity();
    }

    private void drainStarted() {
        // Empties the queue, so the next nextStarted() returns only what the following action
        // starts.
        while (nextStarted() != null) {
        }
    }

    private static void touch(Activity activity) {
        // The down time and the event time both come from the uptime clock that the looper drives.
        // The tests expect this single ACTION_DOWN at (1, 1) to count as user input that restarts
        // the idle countdown.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static void assertMarket(Intent intent, String pkg) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + pkg, intent.getDataString());
    }

    // ---- Data ----

    @Test
    public void dataLoadsForLocaleIsKeptCachedAndLoadedAgainForAnotherLocale() throws Exception {
        // The first call has nothing held yet and returns null. The data is read back only after
        // the cache file has content.
        assertNull(repository().getPromotionData());
        TestHost.waitFor(() -> cacheFile().length() > 0, 10000);
        TestHost.settle(200);
        PromotionData data = repository().getPromotionData();
        assertEquals("More fun for kids", data.getRecommendedApps().getTitle());
        assertEquals(2, data.getEditorApps().getApps().size());
        assertTrue(new String(java.nio.file.Files.readAllBytes(cacheFile().toPath()), "UTF-8").contains("com.example.kids.drawing"));
        // Exactly one en-US request is allowed, so the second getPromotionData call, made after
        // the cache was written, must not fetch again.
        assertEquals(1, StubServer.requests().stream().filter((MOREGAME + "?lang=en-US")::equals).count());

        // After the locale changes, the held data is still returned at once, but a new request for
        // fr-FR must follow.
        Locale.setDefault(Locale.FRANCE);
        assertEquals(data, repository().getPromotionData());
        TestHost.waitFor(() -> StubServer.requests().contains(MOREGAME + "?lang=fr-FR"), 10000);
    }

    @Test
    public void serverFailureReadsTheCacheOnlyWhenThereIsOne() throws Exception {
        // With the data path answering 500 and no cache file yet, there is nothing to load.
        StubServer.failPath(MOREGAME, 500);
        assertNull(repository().getPromotionData());
        TestHost.waitFor(() -> StubServer.requests().contains(MOREGAME + "?lang=en-US"), 10000);
        TestHost.settle(500);
        // getRecommendedApps stays null after the failed request, because there is no cache to
        // fall back on.
        assertNull(repository().getRecommendedApps());

        // Once the failure is cleared, the polled getRecommendedApps calls must end with data, and
        // the wait also requires the cache file to have been written.
        StubServer.clearFailures();
        TestHost.waitFor(() -> repository().getRecommendedApps() != null && cacheFile().length() > 0, 10000);
        TestHost.settle(200);

        // A new process with the server down reads the cache.
        TestHost.setStatic(MoreGamesDataRepository.class, "sInstance", null);
        StubServer.failPath(MOREGAME, 500);
        // The new instance first returns null. While the server still fails, its data comes from
        // the cache, so after the pause the title is the cached one.
        assertNull(repository().getPromotionData());
        TestHost.settle(1000);
        assertEquals("More fun for kids", repository().getRecommendedApps().getTitle());
    }

    // ---- More games ----

    @Test
    public void moreGamesViewSwitchesIconsWhileBoxIsShownAndOpensTheList() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // more-games view starts loading.
        ActivityController<IWawaGameBoxActivity> controller = Robolectric.buildActivity(IWawaGameBoxActivity.class).setup();
        IWawaGameBoxActivity box = controller.get();
        ImageView icon = box.findViewById(R.id.iv_icon);
        // The first icon shown is abc.png. After 5 s of looper time the view has moved on to
        // counting.png.
        TestHost.waitFor(() -> centre(icon) == served("icons/abc.png"), 10000);
        idle(5);
        TestHost.waitFor(() -> centre(icon) == served("icons/counting.png"), 10000);

        // After pause, 10 more seconds of looper time still leave counting.png shown, so switching
        // stops while the box is not resumed.
        controller.pause();
        idle(10);
        TestHost.settle(300);
        assertEquals(served("icons/counting.png"), centre(icon));

        drainStarted();
        // The click goes to the mask view that lies over the icon. With data present, it opens
        // MoreGamesActivity with both the full-screen and the immersive extras set.
        box.findViewById(R.id.iv_icon_mask).performClick();
        Intent intent = nextStarted();
        assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("iwawa.promotion.EXTRA_FULLSCREEN", false));
        assertTrue(intent.getBooleanExtra("iwawa.promotion.EXTRA_IMMERSIVE_MODE", false));
    }

    @Test
    public void moreGamesWithNothingToListOpensTheMarketApp() throws Exception {
        // With the data path failing there are no apps to list, so the click must instead start a
        // market app (ACTION_MAIN with CATEGORY_APP_MARKET).
        StubServer.failPath(MOREGAME, 500);
        IWawaGameBoxActivity box = Robolectric.buildActivity(IWawaGameBoxActivity.class).setup().get();
        TestHost.settle(500);
        drainStarted();
        box.findViewById(R.id.iv_icon_mask).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_APP_MARKET));
    }

    @Test
    public void moreGamesActivityListsAppsUnderEditorBannerAndOpensMarket() throws Exception {
        // Waits for the data first, so the activity is built with apps to show.
        TestHost.waitFor(() -> repository().getRecommendedApps() != null, 10000);
        Intent start = new Intent(mApp, MoreGamesActivity.class).putExtra("iwawa.promotion.EXTRA_FULLSCREEN", true);
        MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class, start).setup().get();
        TestHost.settle(300);

        // Texts come in view order, so the first one is the section title. The three "Get" texts
        // match the three listed apps.
        List<String> texts = TestHost.texts(activity.getWindow().getDecorView());
        assertEquals("More fun for kids", texts.get(0));
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("ABC Letters", "Counting Fun", "Color Match",
                "Count from 1 to 20 with friendly animals.")));
        assertEquals(3, texts.stream().filter("Get"::equals).count());

        ViewPager banner = activity.findViewById(R.id.mzbanner_vp);
        // The editor banner pages over the two editor apps that the data test counts.
        assertEquals(2, banner.getAdapter().getCount());
        drainStarted();
        // Clicking the first banner page opens the market for that page's package.
        banner.getChildAt(0).performClick();
        assertMarket(nextStarted(), "com.example.kids.puzzle");

        RecyclerView list = activity.findViewById(R.id.rv_list);
        // Only rows currently laid out as children can be searched. The row whose texts include
        // Counting Fun has its Get button clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (TestHost.texts(row).contains("Counting Fun")) {
                row.findViewById(R.id.btn_get).performClick();
            }
        }
        assertMarket(nextStarted(), "com.example.kids.counting");

        // Both the close button and the back key must finish the activity. A second instance is
        // built for the back key because the first one is already finishing.
        activity.findViewById(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
        MoreGamesActivity second = Robolectric.buildActivity(MoreGamesActivity.class, start).setup().get();
        second.onBackPressed();
        assertTrue(second.isFinishing());
    }

    // ---- Interstitial ----

    /** The box is shown, the data arrives, and the box is shown again: it asks for the interstitial. */
    private ActivityController<IWawaGameBoxActivity> boxShownAgainWithData() throws Exception {
        ActivityController<IWawaGameBoxActivity> controller = Robolectric.buildActivity(IWawaGameBoxActivity.class).setup();
        TestHost.waitFor(() -> repository().getInterstitialApps() != null, 10000);
        // Pausing and resuming shows the box again after the data is held. Before the helper
        // returns, both the portrait and the landscape thumbnails must have been requested.
        controller.pause().resume();
        TestHost.waitFor(() -> StubServer.requests().contains("/promotion.example/images/drawing_portrait.png")
                && StubServer.requests().contains("/promotion.example/images/drawing.png"), 10000);
        // Intents started so far are dropped, so callers see only what starts afterwards.
        drainStarted();
        return controller;
    }

    @Test
    public void aFreshBoxLeftIdleOpensTheInterstitialWithDataFromTheServerOrTheCache() throws Exception {
        // The loop runs twice. The first pass uses a live server. The second acts as a new process
        // with the data path failing, so the interstitial can only become openable from the cache
        // written in the first pass.
        for (boolean serverDown : new boolean[]{false, true}) {
            if (serverDown) {
                // A new process with the promotion data's address failing: the data comes from the cache.
                TestHost.setStatic(MoreGamesDataRepository.class, "sInstance", null);
                TestHost.setStatic(InterstitialManager.class, "sInstance", null);
                StubServer.failPath(MOREGAME, 500);
            }
            Robolectric.buildActivity(IWawaGameBoxActivity.class).setup();
            // The second condition matters for the first pass: the cache file must exist before
            // the second pass reads it.
            TestHost.waitFor(() -> InterstitialManager.getInstance().canOpenInterstitialApp(Configuration.ORIENTATION_LANDSCAPE)
                    && cacheFile().length() > 0, 10000);
            drainStarted();
            idle(25);
            assertEquals(InterstitialAppActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void interstitialOpensAfterIdleShowsThumbnailOpensMarketAndFreezesOnClose() throws Exception {
        IWawaGameBoxActivity box = boxShownAgainWithData().get();
        TestHost.waitFor(() -> InterstitialManager.getInstance().canOpenInterstitialApp(Configuration.ORIENTATION_LANDSCAPE), 10000);

        // The touch at 15 s restarts the idle countdown. Fifteen seconds after it nothing has
        // started, but 25 s after it the interstitial has, so it opens after more than 15 and at
        // most 25 seconds without input.
        idle(15);
        touch(box);
        idle(15);
        assertNull(nextStarted());
        idle(10);
        Intent intent = nextStarted();
        assertEquals(InterstitialAppActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("iwawa.promotion.EXTRA_IMMERSIVE_MODE", false));

        ActivityController<InterstitialAppActivity> ad = Robolectric.buildActivity(InterstitialAppActivity.class, intent).setup();
        ImageView thumbnail = ad.get().findViewById(R.id.iv_thumbnail);
        TestHost.waitFor(() -> thumbnail.getDrawable() != null, 10000);
        ImageView frame = ad.get().findViewById(R.id.iv_thumbnail_frame);
        assertNotNull(frame.getDrawable());
        // The frame image's intrinsic width must equal the content layout's width.
        assertEquals(frame.getDrawable().getIntrinsicWidth(), ad.get().findViewById(R.id.content_layout).getWidth());

        // A click on the frame opens the market for the promoted app, and the close button
        // finishes the activity.
        frame.performClick();
        assertMarket(nextStarted(), "com.example.kids.drawing");
        ad.get().findViewById(R.id.ibtn_close).performClick();
        assertTrue(ad.get().isFinishing());
        ad.pause().stop().destroy();

        // Within the 30 s freeze nothing opens, even after 20 s without input.
        touch(box);
        idle(25);
        assertNull(nextStarted());
        assertFalse(InterstitialManager.getInstance().canOpenInterstitialApp(Configuration.ORIENTATION_LANDSCAPE));
        // These 10 s bring the time to 35 s after the close, past the 30 s freeze, and the box has
        // had no input for more than 25 s, so the interstitial opens.
        idle(10);
        assertEquals(InterstitialAppActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void interstitialDoesNotOpenBeforeItsThumbnailIsFetched() throws Exception {
        // Only the landscape thumbnail fails, with 404. The helper still waits for its request,
        // yet the interstitial never becomes openable and does not start after 25 idle seconds.
        StubServer.failPath("/promotion.example/images/drawing.png", 404);
        boxShownAgainWithData();
        TestHost.settle(500);
        idle(25);
        assertNull(nextStarted());
        assertFalse(InterstitialManager.getInstance().canOpenInterstitialApp(Configuration.ORIENTATION_LANDSCAPE));
    }
}
