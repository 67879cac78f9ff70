/*
 * Drives the store activity under Robolectric against StubServer: fake packages go in through
 * ShadowPackageManager, category rows go into the app's database, and each test then reads what a
 * page shows through TestHost.texts and the names helper. Pages are found by fragment class with
 * page(), and rows by their app name with card(). The lists and icons arrive asynchronously, so
 * every check that depends on them first pumps the main looper with waitFor or settle. setUp gives
 * each test a fresh process state before anything is installed.
 */
package com.ralnoro.iwawa.iwawastore.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.TestHost;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans.AutoCategoryInfo;
import com.ralnoro.iwawa.iwawastore.iwawaapp.fragments.IWawaAppInstalledFragment;
import com.ralnoro.iwawa.iwawastore.iwawaapp.fragments.IWawaAppMainFragment;
import com.ralnoro.iwawa.iwawastore.iwawaapp.ui.IWawaAppActivity;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.StubServer;

/**
 * The Android app store (IWawaAppActivity) against the stand-in store server: the age steps and
 * their app lists, get and open, the installed page, and the package broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
public class AppStoreTest {

    /**
     * Path prefix that StubServer records for store calls; an example request is this prefix
     * followed by "ages?lang=en-US".
     */
    private static final String API = "/api.kidstore.example/appstore/v0/";

    @Before
    public void setUp() throws Exception {
        // Without this reset, category rows, cached list responses and the stub's failure paths
        // from an earlier test would carry over into this one.
        TestHost.newProcess();
    }

    @Test
    public void mainPageLoadsStepsMergesListsAndFilters() throws Exception {
        // Installed before the activity starts, so its card shows Open rather than Get.
        install("com.example.kids.berrypuzzle", "Berry Puzzle", 0);
        IWawaAppActivity activity = Robolectric.buildActivity(IWawaAppActivity.class).setup().get();
        View main = page(activity, IWawaAppMainFragment.class);
        // Five names means that the lists of every step have arrived and been merged; names()
        // returns an empty list while the recycler view is hidden.
        TestHost.waitFor(() -> names(main).size() == 5, 10000);

        assertTrue(StubServer.requests().contains(API + "ages?lang=en-US"));
        // Apps from all the age steps appear together in one list.
        assertEquals(Arrays.asList("Animal Sounds", "Berry Puzzle", "Color Fun", "Dino Run", "Letter Train"), names(main));
        // A card reads: name, the age range of its step, category, then the button label, which is
        // Get because this app is not installed.
        assertEquals(Arrays.asList("Animal Sounds", "Ages 3-4", "Music", "Get"), TestHost.texts(card(main, "Animal Sounds")));
        assertEquals(Arrays.asList("Berry Puzzle", "Ages 5-6", "Puzzle", "Open"), TestHost.texts(card(main, "Berry Puzzle")));
        ImageView icon = card(main, "Animal Sounds").findViewById(R.id.iv_app_icon);
        // The icon is fetched and decoded after the card shows, so the test polls until the stub's
        // icon colour is drawn.
        TestHost.waitFor(() -> isColour(icon.getDrawable(), 230, 120, 40), 10000);

        select(activity, R.id.spinner_age, 5); // age 7
        assertEquals(Arrays.asList("Dino Run"), names(main));
        // Position 0 removes the age filter; otherwise age 7 together with puzzle would leave
        // nothing, whereas Berry Puzzle (ages 5-6) is shown.
        select(activity, R.id.spinner_age, 0);
        select(activity, R.id.spinner_category, 2); // puzzle
        assertEquals(Arrays.asList("Berry Puzzle"), names(main));
        // Both filters apply at once: age 5 with education leaves only Letter Train.
        select(activity, R.id.spinner_age, 3); // age 5
        select(activity, R.id.spinner_category, 1); // education
        assertEquals(Arrays.asList("Letter Train"), names(main));
    }

    @Test
    public void getOpensTheMarketPageInPlayAndOpenLaunchesTheApp() throws Exception {
        install("com.example.kids.berrypuzzle", "Berry Puzzle", 0);
        // With this store installed, the market intent is aimed at its package, as the assertion
        // below checks.
        install("com.android.vending", "Play", 0);
        IWawaAppActivity activity = Robolectric.buildActivity(IWawaAppActivity.class).setup().get();
        View main = page(activity, IWawaAppMainFragment.class);
        TestHost.waitFor(() -> names(main).size() == 5, 10000);

        card(main, "Animal Sounds").findViewById(R.id.download_button).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.kids.animalsounds", market.getDataString());
        assertEquals("com.android.vending", market.getPackage());

        // An installed app's button launches the .Main launcher activity that install() registered
        // for it.
        card(main, "Berry Puzzle").findViewById(R.id.download_button).performClick();
        assertEquals(new ComponentName("com.example.kids.berrypuzzle", "com.example.kids.berrypuzzle.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void getPicksTheStoreByLocaleAndFallsBackToTheWebPage() throws Exception {
        install("com.android.vending", "Play", 0);
        // Three stores are installed so that the choice between them depends on the locale alone.
        install("com.qihoo.appstore", "360", 0);
        install("com.baidu.appsearch", "Baidu", 0);
        IWawaAppActivity activity = Robolectric.buildActivity(IWawaAppActivity.class).setup().get();
        View main = page(activity, IWawaAppMainFragment.class);
        TestHost.waitFor(() -> names(main).size() == 5, 10000);
        View get = card(main, "Dino Run").findViewById(R.id.download_button);
        Locale locale = Locale.getDefault();
        try {
            // In zh_CN the first installed store of Utils' list, not Google Play.
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            get.performClick();
            assertEquals("com.baidu.appsearch", shadowOf(activity).getNextStartedActivity().getPackage());

            // Elsewhere with no Google Play, and nothing opening market:, the web page opens.
            Locale.setDefault(Locale.US);
            ShadowPackageManager spm = shadowOf(activity.getPackageManager());
            // With the Play package removed and a browser handling http VIEW intents registered,
            // the market: intent has nowhere to go.
            uninstall("com.android.vending");
            ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
            spm.addActivityIfNotPresent(browser);
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addDataScheme("http");
            spm.addIntentFilterForActivity(browser, web);
            // Makes startActivity throw ActivityNotFoundException when no activity resolves the
            // intent, which drives the fallback to the web page.
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            get.performClick();
            // The hr parameter follows the default locale, en_US here.
            assertEquals("http://play.google.com/store/apps/details?id=com.example.kids.dinorun&hr=en_US",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            // The default locale is JVM-wide, so it is restored even when an assertion fails.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void installedPageListsCategorisedLauncherAppsByLabel() throws Exception {
        // Dino Run is categorised but never installed, and Mail is installed but not categorised;
        // neither of them appears, which leaves a count of 3.
        categorise("com.example.kids.colorfun", "com.example.kids.berrypuzzle", "com.example.kids.abcclock", "com.example.kids.dinorun");
        install("com.example.kids.colorfun", "Color Fun", 0);
        install("com.example.kids.berrypuzzle", "Berry Puzzle", 0);
        install("com.example.kids.abcclock", "Abc Clock", 0);
        install("com.example.other.mail", "Mail", 0);
        IWawaAppActivity activity = Robolectric.buildActivity(IWawaAppActivity.class).setup().get();
        activity.gotoPage(1);
        TestHost.settle(100);
        View installed = page(activity, IWawaAppInstalledFragment.class);

        // The rows are sorted by label, not by install order (Color Fun was installed first); "3"
        // is the count beside the heading.
        assertEquals(Arrays.asList("Installed", "3", "Abc Clock", "Uninstall", "Open", "Berry Puzzle", "Uninstall", "Open",
                "Color Fun", "Uninstall", "Open"), TestHost.texts(installed));
        card(installed, "Berry Puzzle").findViewById(R.id.btn_action).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.kids.berrypuzzle", "com.example.kids.berrypuzzle.Main"), open.getComponent());
        // Opening uses the launcher category, matching the filter that install() added.
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
        card(installed, "Color Fun").findViewById(R.id.btn_delete).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        // Uninstall is handed to the system as ACTION_UNINSTALL_PACKAGE with a package: URI.
        assertEquals("package:com.example.kids.colorfun", uninstall.getDataString());
    }

    @Test
    public void uninstallIsGreyedAndDisabledOnlyForASystemAppNotUpdated() throws Exception {
        categorise("com.example.kids.clock", "com.example.kids.camera");
        // FLAG_SYSTEM alone: the button is disabled and greyed. With FLAG_UPDATED_SYSTEM_APP as
        // well (the Camera case), it stays enabled and green.
        install("com.example.kids.clock", "Clock", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.kids.camera", "Camera", ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        IWawaAppActivity activity = Robolectric.buildActivity(IWawaAppActivity.class).setup().get();
        activity.gotoPage(1);
        TestHost.settle(100);
        View installed = page(activity, IWawaAppInstalledFragment.class);

        TextView clock = card(installed, "Clock").findViewById(R.id.btn_delete);
        assertFalse(clock.isEnabled());
        assertEquals(activity.getResources().getColor(android.R.color.darker_gray), clock.getCurrentTextColor());
        TextView camera = card(installed, "Camera").findViewById(R.id.btn_delete);
        assertTrue(camera.isEnabled());
        assertEquals(activity.getResources().getColor(R.color.green_normal), camera.getCurrentTextColor());
    }

    @Test
    public void installedPageWithNothingInstalledLeadsToTheFirstPage() throws Exception {
        // A category row exists but nothing is installed, so the page shows its empty message
        // instead of a list.
        categorise("com.example.kids.colorfun");
        IWawaAppActivity activity = Robolectric.buildActivity(IWawaAppActivity.class).setup().get();
        activity.gotoPage(1);
        TestHost.settle(100);
        View installed = page(activity, IWawaAppInstalledFragment.class);

        assertEquals(Arrays.asList("Nothing installed yet. Download some first.", "Go to download"), TestHost.texts(installed));
        installed.findViewById(R.id.btn_message_action).performClick();
        TestHost.settle(100);
        // The message button moves the pager back to page 0, the download list.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void packageAddedAndRemovedBroadcastsUpdateBothPages() throws Exception {
        categorise("com.example.kids.colorfun", "com.example.kids.zooclock");
        install("com.example.other.mail", "Mail", 0);
        // Mail is installed but has no category row, so it never counts; Color Fun is categorised
        // but not yet installed.
        install("com.example.kids.zooclock", "Zoo Clock", 0);
        ActivityController<IWawaAppActivity> controller = Robolectric.buildActivity(IWawaAppActivity.class).setup();
        IWawaAppActivity activity = controller.get();
        View main = page(activity, IWawaAppMainFragment.class);
        View installed = page(activity, IWawaAppInstalledFragment.class);
        TestHost.waitFor(() -> names(main).size() == 5, 10000);
        assertTrue(TestHost.texts(card(main, "Color Fun")).contains("Get"));

        // The user gets the app in the market and comes back.
        card(main, "Color Fun").findViewById(R.id.download_button).performClick();
        // The activity is stopped, as if the user had gone to the market, when the install and its
        // broadcast arrive.
        controller.pause().stop();
        install("com.example.kids.colorfun", "Color Fun", 0);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.kids.colorfun");
        // The installed page updates even while the activity is stopped, now counting two apps.
        assertEquals(Arrays.asList("Installed", "2", "Color Fun", "Uninstall", "Open", "Zoo Clock", "Uninstall", "Open"),
                TestHost.texts(installed));
        controller.restart().resume();
        TestHost.settle(100);
        // After coming back, the main page card has switched from Get to Open.
        assertTrue(TestHost.texts(card(main, "Color Fun")).contains("Open"));

        // The user uninstalls it from the second page.
        activity.gotoPage(1);
        card(installed, "Color Fun").findViewById(R.id.btn_delete).performClick();
        // Uninstall happens while the activity is paused; after resume, both pages must reflect
        // the removal.
        controller.pause();
        uninstall("com.example.kids.colorfun");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.kids.colorfun");
        controller.resume();
        TestHost.settle(100);
        assertTrue(TestHost.texts(card(main, "Color Fun")).contains("Get"));
        assertEquals(Arrays.asList("Installed", "1", "Zoo Clock", "Uninstall", "Open"), TestHost.texts(installed));
    }

    @Test
    public void eachLoadErrorShowsItsMessage() throws Exception {
        // Each case is a path under API, an HTTP status for the stub to answer with, and the title
        // expected for it; 408 yields the timeout message, and 500 yields the generic one.
        String[][] cases = {
                {"ages", "408", "The connection timed out"},
                {"ages", "500", "Failed to get the list"},
                {"apps/", "500", "Failed to get the list"}};
        for (String[] c : cases) {
            // Only this case's failure stays active, so earlier cases do not affect the next
            // activity.
            StubServer.clearFailures();
            StubServer.failPath(API + c[0], Integer.parseInt(c[1]));
            View main = page(Robolectric.buildActivity(IWawaAppActivity.class).setup().get(), IWawaAppMainFragment.class);
            TestHost.waitFor(() -> main.findViewById(R.id.message_container).getVisibility() == View.VISIBLE, 10000);
            // The assertion message, such as "ages 408", names the case that failed.
            assertEquals(c[0] + " " + c[1], Arrays.asList(c[2], "Please try again later.", "Retry"), TestHost.texts(main));
        }
    }

    @Test
    public void noNetworkShowsItsMessageAndRetryLoadsAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network; the store then shows its offline message without sending any request,
        // as the check on requests() confirms.
        shadowOf(cm).setActiveNetworkInfo(null);
        View main = page(Robolectric.buildActivity(IWawaAppActivity.class).setup().get(), IWawaAppMainFragment.class);
        TestHost.settle(200);
        assertEquals(Arrays.asList("No network connection", "Please check your network settings.", "Retry"), TestHost.texts(main));
        assertTrue(StubServer.requests().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        // After the network is back, Retry sends a new request; the forced 500 shows that this new
        // attempt reaches the server and reports its own error.
        StubServer.failPath(API + "ages", 500);
        main.findViewById(R.id.btn_message_action).performClick();
        TestHost.waitFor(() -> TestHost.texts(main).contains("Failed to get the list"), 10000);
        StubServer.clearFailures();
        main.findViewById(R.id.btn_message_action).performClick();
        TestHost.waitFor(() -> names(main).size() == 5, 10000);
        // A successful retry hides the message, so its Retry button is no longer among the shown
        // texts.
        assertFalse(TestHost.texts(main).contains("Retry"));
    }

    @Test
    public void aStepWhoseListFailsLeavesTheOthersShownAndRetryAddsOnlyItsList() throws Exception {
        // Only the 5-6 step fails, and its apps, Berry Puzzle and Letter Train, are the two
        // missing below.
        StubServer.failPath(API + "apps/5-6", 500);
        View main = page(Robolectric.buildActivity(IWawaAppActivity.class).setup().get(), IWawaAppMainFragment.class);
        // Waiting for the request count stops the names from being checked before the other loads
        // have gone out; settle then gives a late response time to show.
        TestHost.waitFor(() -> StubServer.requests().size() >= 4 && names(main).size() == 3, 10000);
        TestHost.settle(200);
        assertEquals(Arrays.asList("Animal Sounds", "Color Fun", "Dino Run"), names(main));
        // A single failing step does not replace the list with the error page.
        assertEquals(View.GONE, main.findViewById(R.id.message_container).getVisibility());

        StubServer.clearFailures();
        // The click works even while the message container is gone, and it retries only the failed
        // list.
        main.findViewById(R.id.btn_message_action).performClick();
        // The wait accepts five or more, so the exact assertion after settle catches any list that
        // is added twice.
        TestHost.waitFor(() -> names(main).size() >= 5, 10000);
        TestHost.settle(300);
        assertEquals(Arrays.asList("Animal Sounds", "Berry Puzzle", "Color Fun", "Dino Run", "Letter Train"), names(main));
    }

    private static void broadcast(String action, String pkg) throws Exception {
        // Sent with a package: URI, like the system's package broadcasts; settle then lets the
        // receivers run on the main looper.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        TestHost.settle(100);
    }

    private static void categorise(String... packages) throws Exception {
        for (String pkg : packages) {
            AutoCategoryInfo info = new AutoCategoryInfo();
            info.setPackageName(pkg);
            info.setCategory("education");
            // The installed page lists a launcher app only when it has such a row, as the Mail and
            // Dino Run cases show.
            DbHelper.getDbManager().save(info);
        }
    }

    private static void select(IWawaAppActivity activity, int spinner, int position) throws Exception {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        // The spinner's selection listener runs through the main looper, so the filter applies
        // only after settle.
        TestHost.settle(100);
    }

    /** The grid card or list row whose name is name. */
    private static View card(View page, String name) {
        // Only rows the RecyclerView currently has as children are searched; a row not laid out is
        // reported as missing.
        RecyclerView list = page.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TestHost.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no " + name);
    }

    /** Whether the drawable's centre shows the colour (decoding may shift it a little). */
    private static boolean isColour(Drawable drawable, int r, int g, int b) {
        // Not loaded yet: returning false here keeps waitFor polling instead of failing.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        int c = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Sums the channel distances, e.g. a pixel of (226,123,41) against (230,120,40) gives
        // 4+3+1 = 8, which is under 12 and passes.
        return Math.abs(Color.red(c) - r) + Math.abs(Color.green(c) - g) + Math.abs(Color.blue(c) - b) < 12;
    }

    // --- helpers ---

    private static void install(String pkg, String label, int flags) throws Exception {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = flags;
        info.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ActivityInfo activity = spm.addActivityIfNotPresent(main);
        activity.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Undoes install() in reverse: the filter, then the activity, then the package.
     */
    private static void uninstall(String pkg) {
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.clearIntentFilterForActivity(main);
        spm.removeActivity(main);
        spm.removePackage(pkg);
    }

    /**
     * Both pages' fragments are in the fragment manager at once, so either view can be read
     * without switching pages.
     */
    private static View page(IWawaAppActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + type);
    }

    private static List<String> names(View page) {
        List<String> out = new ArrayList<>();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // A hidden list, for example while an error message is shown, counts as no names.
        if (list.getVisibility() != View.VISIBLE) {
            return out;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_app_name);
            // Children without a name view are skipped.
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }
}
