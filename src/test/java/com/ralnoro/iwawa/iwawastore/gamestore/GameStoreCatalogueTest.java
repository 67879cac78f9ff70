/*
 * Robolectric tests for the game store's catalogue fragment, run against the stub server on a
 * fixed 800×480 dp landscape screen. They cover the listing and its age and category filters, one
 * message per load error with retry, and a download that pauses, continues and installs. They also
 * cover refused downloads, an update that stops a running game, opening a game through PLAY_GAME,
 * and the resumption of tasks when a new download manager is built. The helpers imported from
 * Store open the store, find a game's cell button by title, wait on conditions and return the
 * download and game managers. Tests that hold downloads keep the latch in mGate, and tearDown
 * hands it to release.
 */
package com.ralnoro.iwawa.iwawastore.gamestore;

import static com.ralnoro.iwawa.iwawastore.gamestore.Store.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dd.processbutton.iml.SubmitProcessButton;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.TestHost;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadService;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.GamePlayerDelegateActivity;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadState;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadTask;
import com.ralnoro.iwawa.iwawastore.iwawagame.fragments.IWawaGameMainFragment;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.IWawaGameActivity;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** The game store's first page, the catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameStoreCatalogueTest {

    /**
     * Null unless a test holds downloads; tearDown uses it to let a held download go.
     */
    private CountDownLatch mGate;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails before its own countDown.
        if (mGate != null) {
            release(mGate);
        }
    }

    @Test
    public void showsTheCatalogueAndFiltersItByAgeAndCategory() throws Exception {
        IWawaGameActivity store = open();
        // Hello Wawa is installed from the built-in assets, and the catalogue has a newer version,
        // so its button reads Update.
        waitForBuiltInGame();
        waitFor(() -> "Update".equals(text(cellButton(store, "Hello Wawa"))) && cellButton(store, "Shape Sorter") != null);
        // Each cell gives four texts in order: title, age range, category and button. Four games
        // therefore give 16 texts.
        assertEquals(Arrays.asList("Hello Wawa", "Ages 3-6", "Education", "Update",
                "Paint Box", "Ages 4-8", "Drawing", "Download",
                "Drum Party", "Ages 5-8", "Music", "Download",
                "Shape Sorter", "Ages 3-5", "Puzzle", "Download"), grid(store));
        ImageView icon = ((View) cellButton(store, "Paint Box").getParent()).findViewById(R.id.iv_app_icon);
        // Waits for the icon fetched from the server; the colour of its pixel at (8,8) tells it
        // from any placeholder.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(8, 8) == Color.rgb(0, 150, 255));

        ((Spinner) store.findViewById(R.id.spinner_age)).setSelection(1); // ages 3
        waitFor(() -> grid(store).size() == 8);
        // Indexes 0 and 4 hold the titles of the two cells.
        assertEquals(Arrays.asList("Hello Wawa", "Shape Sorter"), Arrays.asList(grid(store).get(0), grid(store).get(4)));

        ((Spinner) store.findViewById(R.id.spinner_category)).setSelection(5); // drawing, for ages 3
        // Drawing has only Paint Box, which is not for age 3, so both filters together leave
        // nothing and the empty message shows.
        waitFor(() -> texts(store, IWawaGameMainFragment.class).contains("No game found"));

        ((Spinner) store.findViewById(R.id.spinner_age)).setSelection(0); // all ages
        // All ages with drawing leaves Paint Box alone: 4 texts.
        waitFor(() -> grid(store).size() == 4);
        assertEquals("Paint Box", grid(store).get(0));
    }

    @Test
    public void eachLoadErrorShowsItsMessageAndRetryLoadsAgain() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before going offline, so retry can restore the same connected network.
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        IWawaGameActivity store = open();
        // Offline, the store shows its message without any request.
        assertEquals("No network connection", message(store));
        TextView retry = page(store, IWawaGameMainFragment.class).findViewById(R.id.btn_message_action);

        shadowOf(network).setActiveNetworkInfo(connected);
        // Each status gets its own message: 408 gives the timeout text, 500 the list failure.
        StubServer.failPath("/api.gamecatalog.example/v0/games", 408);
        retry.performClick();
        waitFor(() -> "The connection timed out".equals(message(store)));

        StubServer.failPath("/api.gamecatalog.example/v0/games", 500);
        retry.performClick();
        waitFor(() -> "Failed to get the list".equals(message(store)));

        StubServer.clearFailures();
        retry.performClick();
        waitFor(() -> grid(store).size() == 16);
        // Three requests with a query, one per retry; the offline open made none.
        assertEquals(3, StubServer.requests().stream().filter(r -> r.startsWith("/api.gamecatalog.example/v0/games?")).count());
    }

    @Test
    public void downloadPausesResumesThenInstallsTheGame() throws Exception {
        IWawaGameActivity store = open();
        waitFor(() -> cellButton(store, "Paint Box") != null);
        // Held only after the catalogue has loaded, so it blocks the download and not the listing.
        mGate = holdDownloads();

        cellButton(store, "Paint Box").performClick();
        assertEquals("Pause", text(cellButton(store, "Paint Box")));
        // The task is stored the moment the download starts, keyed by package name.
        DownloadTask saved = DbHelper.getDbManager().selector(DownloadTask.class).findFirst();
        assertEquals(PAINT, saved.getPackageName());

        cellButton(store, "Paint Box").performClick();
        // Pausing stores the task as CANCELLED, and the button then offers Continue.
        assertEquals(DownloadState.CANCELLED, DbHelper.getDbManager().selector(DownloadTask.class).findFirst().getState());
        waitFor(() -> "Continue".equals(text(cellButton(store, "Paint Box"))));

        mGate.countDown();
        cellButton(store, "Paint Box").performClick();
        waitFor(() -> "Open".equals(text(cellButton(store, "Paint Box"))));
        assertEquals(1, games().getGameInfo(PAINT).getVersionCode());
        // The zip has no entries for its folders.
        assertTrue(new java.io.File(gameDir(PAINT), "res/values/string.json").isFile());
        // The downloaded zip is deleted once the game is installed.
        assertFalse(new java.io.File(downloads().getDownloadTarget(PAINT + ".zip")).exists());
        // Only one game-file request is logged across the start, the pause and the continue.
        assertEquals(1, StubServer.requests().stream().filter(r -> r.startsWith(GAMES_PATH)).count());
    }

    @Test
    public void aWrongMd5OrAPackageNameLeavingTheGamesFolderIsRefused() throws Exception {
        IWawaGameActivity store = open();
        waitFor(() -> cellButton(store, "Drum Party") != null);
        String escaping = "../com.example.kids.escape";
        // Only the checksum of PAINT's catalogue entry is replaced.
        catalogueEntry(PAINT).setMd5("00000000000000000000000000000000");
        // A package name with a parent-directory step would resolve outside the games folder.
        catalogueEntry(DRUMS).setPackageName(escaping);

        cellButton(store, "Paint Box").performClick();
        cellButton(store, "Drum Party").performClick();
        waitFor(() -> downloads().getDownloadTaskList().stream().allMatch(t -> t.getState() == DownloadState.FAILURE));
        // For both refused downloads: no zip, no game folder, no game info and no install still
        // marked as running.
        for (String packageName : Arrays.asList(PAINT, escaping)) {
            assertFalse(new File(downloads().getDownloadTarget(packageName + ".zip")).exists());
            assertFalse(gameDir(packageName).exists());
            assertNull(games().getGameInfo(packageName));
            assertFalse(downloads().isGameInstalling(packageName));
        }
        assertEquals("Download", text(cellButton(store, "Paint Box")));
        // The progress of -1 together with the Download label shows a fresh state, not a failed
        // one.
        assertEquals(-1, ((SubmitProcessButton) cellButton(store, "Paint Box")).getProgress());
    }

    @Test
    public void updateStopsTheRunningGameAndReplacesTheOldVersion() throws Exception {
        IWawaGameActivity store = open();
        waitForBuiltInGame();
        waitFor(() -> "Update".equals(text(cellButton(store, "Hello Wawa"))));
        // This file exists only in the built-in version, so it is gone after the update only if
        // the old folder was replaced rather than merged.
        File oldOnly = new File(gameDir(HELLO), "res/values/string-zh.json");
        assertTrue(oldOnly.isFile());
        // Marks HELLO as the running game; the finally block clears the static so later tests
        // start without it.
        GamePlayerDelegateActivity.sRunningGamePackage = HELLO;
        try {
            cellButton(store, "Hello Wawa").performClick();
            waitFor(() -> "Open".equals(text(cellButton(store, "Hello Wawa"))));
        } finally {
            GamePlayerDelegateActivity.sRunningGamePackage = null;
        }
        assertEquals("Hello Wawa is being updated and will close now.", ShadowToast.getTextOfLatestToast());
        // The running game is stopped with a KILL_GAME stopService intent carrying its package.
        Intent kill = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals("senca.iwawagame.intent.action.KILL_GAME", kill.getAction());
        assertEquals(HELLO, kill.getStringExtra("senca.iwawagame.intent.extra.GAME_PACKAGE"));
        // Version 2 is the catalogue's version, replacing the built-in 1.
        assertEquals(2, games().getGameInfo(HELLO).getVersionCode());
        assertFalse(oldOnly.exists());
    }

    @Test
    public void openStartsTheInstalledGameThroughPlayGame() throws Exception {
        IWawaGameActivity store = open();
        waitFor(() -> cellButton(store, "Paint Box") != null);
        cellButton(store, "Paint Box").performClick();
        waitFor(() -> "Open".equals(text(cellButton(store, "Paint Box"))));

        cellButton(store, "Paint Box").performClick();
        Intent play = shadowOf(store).getNextStartedActivity();
        assertEquals("senca.iwawagame.intent.action.PLAY_GAME", play.getAction());
        GameInfo game = play.getParcelableExtra("senca.iwawagame.intent.extra.GAME_INFO");
        assertEquals(PAINT, game.getPackageName());
        // PLAY_GAME resolves to GamePlayerDelegateActivity in the manifest.
        assertEquals(GamePlayerDelegateActivity.class.getName(),
                play.resolveActivity(store.getPackageManager()).getClassName());
    }

    @Test
    public void unfinishedTasksResumeOnTheNextStartAndPausedOnesWait() throws Exception {
        // Kept as a controller so this activity can be destroyed before the simulated restart.
        ActivityController<IWawaGameActivity> first = Robolectric.buildActivity(IWawaGameActivity.class).setup();
        waitFor(() -> cellButton(first.get(), "Drum Party") != null);
        mGate = holdDownloads();
        cellButton(first.get(), "Paint Box").performClick();
        // The second tap pauses Paint Box while the gate still holds it, leaving it CANCELLED.
        cellButton(first.get(), "Paint Box").performClick();
        mGate.countDown();
        StubServer.failPath(GAMES_PATH + DRUMS, 500);
        cellButton(first.get(), "Drum Party").performClick();
        // Tasks are numbered in the order they started: 0 is Paint Box and 1 is Drum Party.
        waitFor(() -> downloads().getDownloadTask(1).getState() == DownloadState.FAILURE);
        first.pause().stop().destroy();

        // The next start: a new download manager, built from the database.
        TestHost.setStatic(DownloadService.class, "sDownloadManager", null);
        StubServer.clearFailures();
        StubServer.clearRequests();
        IWawaGameActivity store = open();
        // The failed Drum Party task resumes by itself and installs.
        waitFor(() -> "Open".equals(text(cellButton(store, "Drum Party"))));
        assertEquals(1, games().getGameInfo(DRUMS).getVersionCode());
        assertEquals("Continue", text(cellButton(store, "Paint Box")));
        assertEquals(DownloadState.CANCELLED, downloads().getDownloadTask(0).getState());
        // The paused Paint Box task waits; the only game-file request is for the Drum Party zip.
        assertEquals(Arrays.asList(GAMES_PATH + DRUMS + "-1.zip"),
                StubServer.requests().stream().filter(r -> r.startsWith(GAMES_PATH)).collect(Collectors.toList()));
    }

    private static String message(IWawaGameActivity store) {
        return ((TextView) page(store, IWawaGameMainFragment.class).findViewById(R.id.txt_message)).getText().toString();
    }

    private static List<String> grid(IWawaGameActivity store) {
        View list = page(store, IWawaGameMainFragment.class).findViewById(R.id.recycler_view);
        // A hidden list, for example while a message shows, counts as empty, so size checks wait
        // until the grid is visible.
        return list.getVisibility() == View.VISIBLE ? TestHost.texts(list) : Collections.<String>emptyList();
    }
}
