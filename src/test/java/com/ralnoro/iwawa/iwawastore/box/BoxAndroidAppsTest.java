/*
 * Robolectric tests for the game box's Android-app page. That page lists installed launcher apps
 * that have a row in auto_category_info, and those rows come from a download served by the stub
 * app store: file_list.json first, then each listed file. setUp starts a new TestHost process,
 * waits for the built-in games to unpack and installs four launcher apps through the shadow
 * package manager. Each test then launches the box through BoxScreen and checks three things: the
 * app-store requests the stub server logged, the labels on page 1, and the AutoCategoryInfo and
 * AutoCategoryFile rows in the xUtils database.
 */
package com.ralnoro.iwawa.iwawastore.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.TestHost;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans.AutoCategoryFile;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans.AutoCategoryInfo;
import com.ralnoro.iwawa.iwawastore.ui.IWawaGameBoxActivity;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;
import com.ralnoro.iwawa.iwawastore.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xutils.DbManager;

import stubserver.StubServer;

/** The game box's Android apps and the auto-category download that chooses them. */
@RunWith(RobolectricTestRunner.class)
public class BoxAndroidAppsTest {

    /**
     * Prefix of every app-store path the stub server logs; the expected request lists are built
     * from it.
     */
    static final String BASE = "/appstore.example/home/appcenter/appinfo/";

    BoxScreen box;
    Application app;
    DbManager db;

    @Before
    public void setUp() throws Exception {
        // Runs before BoxScreen is built, so the application and database that BoxScreen and
        // DbHelper hand out belong to the new process.
        TestHost.newProcess();
        box = new BoxScreen();
        app = box.app;
        db = DbHelper.getDbManager();
        // Cleared so that runEvents in a test sees only the Flurry events that test caused.
        FlurryAgent.clearLoggedEvents();
        // Waiting here keeps the unpack of the built-in games from racing the box's first scan in
        // each test.
        box.builtinUnpacked();
        // Both downloaded files together list abc and paint. apps_2 deletes oldtoy, so Old Toy
        // shows only while apps_2 has not been applied. mail is never listed, so Grown-up Mail
        // never shows.
        for (String[] a : new String[][]{{"paint", "Paint Pad"}, {"abc", "ABC Fun"}, {"oldtoy", "Old Toy"}, {"mail", "Grown-up Mail"}}) {
            install("com.example.kids." + a[0], a[1]);
        }
    }

    @Test
    public void downloadedCategoryShowsListedAppsAfterTheGamesAndFollowsPackageBroadcasts() throws Exception {
        // A null intent carries no launch host, and no last-download time has been set, so this
        // launch downloads the auto categories.
        box.launch(null);
        // Two pages means the games page plus the Android-app page; the second page is only added
        // once rows exist.
        TestHost.waitFor(() -> box.pager().getAdapter().getCount() == 2, 10000);
        assertEquals(Arrays.asList(BASE + "file_list.json", BASE + "apps_1.json", BASE + "apps_2.json"), appstoreRequests());
        // apps_2 deleted oldtoy; mail is not listed.
        assertEquals(Arrays.asList("ABC Fun", "Paint Pad"), box.page(1));
        // zoo has a row although it is not installed yet: rows are kept for every listed package,
        // and the page filters them by what is installed. rows() sorts by packageName.
        assertEquals(Arrays.asList("com.example.kids.abc", "com.example.kids.paint", "com.example.kids.zoo"), rows());
        assertEquals("com.example.kids.paint", BoxScreen.row("SELECT packageName FROM auto_category_info WHERE category = ?",
                "creativity").getString("packageName"));
        // One AutoCategoryFile record for each file that downloaded successfully.
        assertEquals(2, files());

        install("com.example.kids.zoo", "Zoo Sounds");
        // zoo already has a row, so the reload that follows this broadcast adds it to the page.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.kids.zoo");
        assertEquals(Arrays.asList("ABC Fun", "Paint Pad", "Zoo Sounds"), box.page(1));
        // The package is removed from the shadow package manager before the broadcast, so the
        // reload no longer finds its launcher activity.
        shadowOf(app.getPackageManager()).removePackage("com.example.kids.paint");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.kids.paint");
        assertEquals(Arrays.asList("ABC Fun", "Zoo Sounds"), box.page(1));
    }

    @Test
    public void tappingAnAppLaunchesItAndRecordsTheRun() throws Exception {
        // Setting the last download to now skips the network, so the page shows only the row added
        // by hand.
        PrefUtils.setLastAutoCategoryDownloaded(app, System.currentTimeMillis());
        addRow("com.example.kids.abc");
        box.launch(null);
        box.tap("ABC Fun");
        Intent launch = shadowOf(box.box).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.kids.abc", "com.example.kids.abc.Main"), launch.getComponent());
        // The app_uses row is keyed by package and the type "android"; games use "iwawa".
        assertEquals(1, BoxScreen.uses("com.example.kids.abc", "android").getInt("count", 0));
        List<String> runs = BoxScreen.runEvents();
        assertEquals(1, runs.size());
        assertTrue(runs.get(0), runs.get(0).startsWith("Run android app {Count=1, Interval=First Run"));
    }

    @Test
    public void aFailingFileIsNotRecordedAndIsFetchedAloneOnTheNextDownload() throws Exception {
        // Only apps_2 fails, so apps_1 is applied and recorded while the deletion of oldtoy in
        // apps_2 is not.
        StubServer.failPath(BASE + "apps_2.json", 500);
        box.launch(null);
        TestHost.waitFor(() -> box.pager().getAdapter().getCount() == 2, 10000);
        assertEquals(Arrays.asList("ABC Fun", "Old Toy", "Paint Pad"), box.page(1));
        assertEquals(1, files());

        // Two hours later the next box downloads only the file not yet recorded.
        StubServer.clearFailures();
        StubServer.clearRequests();
        // Two hours back is old enough for a new download. The test below shows that one minute
        // back is not.
        PrefUtils.setLastAutoCategoryDownloaded(app, System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        // The first box is destroyed before the second launch, so only one activity listens for
        // results.
        box.controller.pause().stop().destroy();
        box.launch(null);
        TestHost.waitFor(() -> files() == 2, 10000);
        // Gives any extra request time to be logged before the request list is compared.
        TestHost.settle(300);
        // The file list is fetched again, but apps_1 is skipped because its AutoCategoryFile
        // record exists.
        assertEquals(Arrays.asList(BASE + "file_list.json", BASE + "apps_2.json"), appstoreRequests());
        assertEquals(Arrays.asList("ABC Fun", "Paint Pad"), box.page(1));
    }

    @Test
    public void noDownloadWhenRecentOrOfflineAndAnEmptyTableShowsNoApps() throws Exception {
        PrefUtils.setLastAutoCategoryDownloaded(app, System.currentTimeMillis() - 60 * 1000);
        box.launch(null);
        box.controller.pause().stop().destroy();
        // Offline: a null active network, together with a last-download time of 0 that would
        // otherwise force a download.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PrefUtils.setLastAutoCategoryDownloaded(app, 0);
        box.launch(null);
        TestHost.settle(500);
        // Neither launch made any app-store request.
        assertEquals(new ArrayList<String>(), appstoreRequests());

        // With an empty table the box shows only the games page.
        assertEquals(1, box.pager().getAdapter().getCount());
        install("com.example.kids.zoo", "Zoo Sounds");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.kids.zoo");
        // A broadcast for an installed app without a row adds no page.
        assertEquals(1, box.pager().getAdapter().getCount());
    }

    @Test
    public void iWawaHomeHidesTheDownloadButtonAndTheAppPages() throws Exception {
        PrefUtils.setLastAutoCategoryDownloaded(app, System.currentTimeMillis());
        addRow("com.example.kids.abc");
        Intent home = new Intent(app, IWawaGameBoxActivity.class)
                .putExtra(BoxScreen.HOST_EXTRA, "iWawaHome");
        box.launch(home);
        assertEquals(View.GONE, box.box.findViewById(R.id.ibtn_download).getVisibility());
        assertEquals(1, box.pager().getAdapter().getCount());
        assertEquals(null, shadowOf(app).getLatestPopupWindow());

        // A launch from elsewhere brings them back; a new iWawaHome launch hides them again.
        box.controller.newIntent(new Intent(app, IWawaGameBoxActivity.class));
        assertEquals(View.VISIBLE, box.box.findViewById(R.id.ibtn_download).getVisibility());
        assertEquals(2, box.pager().getAdapter().getCount());
        box.controller.newIntent(home);
        assertEquals(View.GONE, box.box.findViewById(R.id.ibtn_download).getVisibility());
        assertEquals(1, box.pager().getAdapter().getCount());
    }

    // --- helpers ---

    static List<String> appstoreRequests() {
        List<String> out = new ArrayList<>();
        for (String r : StubServer.requests()) {
            // The stub server also logs requests to other hosts, so only app-store paths are kept.
            if (r.startsWith("/appstore.example/")) {
                out.add(r);
            }
        }
        return out;
    }

    List<String> rows() {
        List<String> out = new ArrayList<>();
        try {
            List<AutoCategoryInfo> all = db.selector(AutoCategoryInfo.class).orderBy("packageName").findAll();
            // A null result from findAll counts as an empty table.
            for (int i = 0; all != null && i < all.size(); i++) {
                out.add(all.get(i).getPackageName());
            }
        } catch (Exception e) {
            // Database errors become assertion failures, so callers need no throws clause.
            throw new AssertionError(e);
        }
        return out;
    }

    long files() {
        try {
            return db.selector(AutoCategoryFile.class).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void addRow(String pkg) throws Exception {
        AutoCategoryInfo info = new AutoCategoryInfo();
        info.setPackageName(pkg);
        // The category is fixed. The box tests only check whether a package has a row, not which
        // category it has.
        info.setCategory("education");
        db.save(info);
    }

    /** Installs an Android app with one launcher activity, pkg.Main, labelled label. */
    void install(String pkg, String label) throws Exception {
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = pkg + ".Main";
        // nonLocalizedLabel gives the activity its label without any resources.
        ai.nonLocalizedLabel = label;
        ai.applicationInfo = new ApplicationInfo();
        ai.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(ai);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the shadow package manager return this activity to
        // launcher queries. Without it, the box would not list the app.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, ai.name), filter);
    }

    void broadcast(String action, String pkg) throws Exception {
        // The data is a package: URI, as in real package broadcasts. The 100 ms settle lets the
        // receiver reload the page before the test reads it.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        TestHost.settle(100);
    }
}
