/*
 * Robolectric tests drive the store activity's second page by tapping first-page grid cells,
 * second-page rows and section-header buttons. They then check the page's visible texts in order,
 * the download tasks saved in the database, the installed games, and the requests the stub server
 * received. Each test starts a fresh process and builds the activity. It then waits until the
 * catalogue has loaded, so that the built-in game's cell offers "Update" and the Shape Sorter cell
 * is drawn. A test that holds the download threads keeps the latch in mGate, and tearDown opens it
 * and waits for those downloads to end.
 */
package com.ralnoro.iwawa.iwawastore.gamestore;

import static com.ralnoro.iwawa.iwawastore.gamestore.Store.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.TestHost;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadState;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadTask;
import com.ralnoro.iwawa.iwawastore.iwawagame.fragments.IWawaGameInstalledFragment;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.GamePlayerDelegateActivity;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.IWawaGameActivity;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The game store's second page, downloads, updates, installed games. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class GameStoreInstalledTest {
    private static final String SHAPES = "com.example.kids.shapes";

    /**
     * Latch returned by holdDownloads. It stays null in tests that never hold the download
     * threads, so tearDown only releases a latch that was taken.
     */
    private CountDownLatch mGate;
    private ActivityController<IWawaGameActivity> mController;
    private IWawaGameActivity mStore;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
        mController = Robolectric.buildActivity(IWawaGameActivity.class).setup();
        mStore = mController.get();
        waitForBuiltInGame();
        // Both conditions are needed because every test taps these cells straight away, and they
        // only read correctly once the catalogue is in.
        waitFor(() -> "Update".equals(text(cellButton(mStore, "Hello Wawa"))) && cellButton(mStore, "Shape Sorter") != null);
    }

    @After
    public void tearDown() throws Exception {
        // The static outlives the test. Two tests set it, so it is reset here so that no later
        // test starts with a game marked as running.
        GamePlayerDelegateActivity.sRunningGamePackage = null;
        if (mGate != null) {
            release(mGate);
        }
    }

    @Test
    public void switchingToThePageListsEachNonEmptySection() throws Exception {
        // Installed before the threads are held, so Paint Box ends up in the "Up to date" section
        // with a count of 1.
        install("Paint Box");
        // With both threads busy, every download queued below stays in the queue as WAITING.
        mGate = holdDownloads();
        cellButton(mStore, "Shape Sorter").performClick();
        cellButton(mStore, "Drum Party").performClick();
        // The second tap pauses the queued download before any byte arrives, which gives the
        // "Paused 0 B/0 B" message.
        cellButton(mStore, "Drum Party").performClick();
        // The second page has not redrawn yet. It only lists the new downloads once the store
        // switches to it.
        assertFalse(page2().contains("Shape Sorter"));

        mStore.gotoPage(1);
        waitFor(() -> page2().contains("Shape Sorter"));
        // Sections come in the order Downloading, Paused, Updates, Up to date. Each header shows
        // its batch button, or a count of games for Up to date. Each row reads name, message,
        // Delete, then its action.
        assertEquals(Arrays.asList("Downloading", "Pause all", "Shape Sorter", "Waiting", "Delete", "Pause",
                "Paused", "Continue all", "Drum Party", "Paused 0 B/0 B", "Delete", "Continue",
                "Updates", "Update all", "Hello Wawa", "Delete", "Update",
                "Up to date", "1", "Paint Box", "Delete", "Open"), page2());
    }

    @Test
    public void rowAndHeaderButtonsPauseContinueRetryUpdateAndOpen() throws Exception {
        mGate = holdDownloads();
        cellButton(mStore, "Paint Box").performClick();
        mStore.gotoPage(1);
        waitFor(() -> page2().contains("Paint Box"));
        // Pausing a waiting download moves it into the Paused section.
        tapAndWait(rowView(mStore, "Paint Box", R.id.btn_action), "Paused");
        // A paused download is stored with the CANCELLED state.
        assertEquals(DownloadState.CANCELLED, savedTask(PAINT).getState());
        tapAndWait(rowView(mStore, "Paint Box", R.id.btn_action), "Downloading");
        // The header buttons act on every row of their section, and each label flips to the
        // opposite action.
        tapAndWait(header("Pause all"), "Continue all");
        tapAndWait(header("Continue all"), "Pause all");
        // Once the gate opens, the queued Paint Box download runs to its install.
        mGate.countDown();
        waitFor(() -> games().getGameInfo(PAINT) != null && page2().contains("Up to date"));

        // The downloads run free. The user leaves the store right after "Update all", so the
        // answer comes before the row is drawn again, and comes back.
        StubServer.failPath(GAMES_PATH + HELLO, 500);
        // The update request fails with a server error while the activity is being torn down.
        header("Update all").performClick();
        mController.pause().stop().destroy();
        // The request for the version-2 archive shows that the update started even though the
        // screen is gone.
        waitFor(() -> StubServer.requests().contains(GAMES_PATH + HELLO + "-2.zip"));
        // Lets the failed answer be handled while no store activity exists.
        TestHost.settle(300);
        // A new activity has to rebuild the failed row from the saved task, not from the old
        // screen.
        mStore = open();
        mStore.gotoPage(1);
        waitFor(() -> "Network error".equals(text(rowView(mStore, "Hello Wawa", R.id.txt_msg))));
        assertEquals("Retry", text(rowView(mStore, "Hello Wawa", R.id.btn_action)));
        assertEquals(DownloadState.FAILURE, savedTask(HELLO).getState());
        // With failures cleared, the Retry tap below can succeed.
        StubServer.clearFailures();
        rowView(mStore, "Hello Wawa", R.id.btn_action).performClick();
        // The second condition waits until the "Up to date" count reads 2 (Hello Wawa and Paint
        // Box).
        waitFor(() -> games().getGameInfo(HELLO).getVersionCode() == 2 && page2().contains("2"));
        // With no update left, the Updates section is gone.
        assertEquals(Arrays.asList("Up to date", "2", "Hello Wawa", "Delete", "Open", "Paint Box", "Delete", "Open"), page2());
        assertEquals(DownloadState.SUCCESS, savedTask(HELLO).getState());

        // The row's action now reads Open, and tapping it sends PLAY_GAME carrying the game's
        // GameInfo.
        rowView(mStore, "Hello Wawa", R.id.btn_action).performClick();
        Intent play = shadowOf(mStore).getNextStartedActivity();
        assertEquals("senca.iwawagame.intent.action.PLAY_GAME", play.getAction());
        assertEquals(HELLO, ((GameInfo) play.getParcelableExtra("senca.iwawagame.intent.extra.GAME_INFO")).getPackageName());
    }

    @Test
    public void deleteRemovesATaskWithItsFileAndAStoppedGameThenOffersTheFirstPage() throws Exception {
        mGate = holdDownloads();
        cellButton(mStore, "Paint Box").performClick();
        // A 100-byte partial file at the task's save path, so deleting the task must also remove
        // it.
        File partial = new File(savedTask(PAINT).getFileSavePath());
        partial.getParentFile().mkdirs();
        Files.write(partial.toPath(), new byte[100]);
        // Marks Hello Wawa as the running game, so deleting it must also send KILL_GAME.
        GamePlayerDelegateActivity.sRunningGamePackage = HELLO;
        mStore.gotoPage(1);
        waitFor(() -> page2().contains("Paint Box"));

        rowView(mStore, "Paint Box", R.id.btn_delete).performClick();
        answer("Delete this download?", DialogInterface.BUTTON_POSITIVE);
        assertFalse(page2().contains("Paint Box"));
        assertFalse(partial.exists());
        assertNull(savedTask(PAINT));
        // The task is gone from the manager's in-memory list as well as from the database.
        assertEquals(0, downloads().getDownloadTaskListCount());

        rowView(mStore, "Hello Wawa", R.id.btn_delete).performClick();
        answer("Delete Hello Wawa?", DialogInterface.BUTTON_POSITIVE);
        // Picks the KILL_GAME start out of every service the application started.
        Intent kill = shadowOf((Application) RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(i -> "senca.iwawagame.intent.action.KILL_GAME".equals(i.getAction())).findFirst().get();
        assertEquals(HELLO, kill.getStringExtra("senca.iwawagame.intent.extra.GAME_PACKAGE"));
        assertFalse(gameDir(HELLO).exists());
        assertNull(games().getGameInfo(HELLO));
        // With nothing left, the page shows only its empty message and a button back to the store.
        assertEquals(Arrays.asList("Nothing installed yet. Download some first.", "Go to download"), page2());

        page(mStore, IWawaGameInstalledFragment.class).findViewById(R.id.btn_message_action).performClick();
        // Index 0 is the first page.
        assertEquals(0, ((ViewPager) mStore.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void aCancelledDeleteChangesNothing() throws Exception {
        mStore.gotoPage(1);
        List<String> before = page2();
        rowView(mStore, "Hello Wawa", R.id.btn_delete).performClick();
        answer("Delete Hello Wawa?", DialogInterface.BUTTON_NEGATIVE);
        TestHost.settle(200);
        // The game's manifest still being there shows the files were left alone.
        assertTrue(new File(gameDir(HELLO), "Mainframe.json").isFile());
        assertEquals(before, page2());
    }

    @Test
    public void tapsOnAGameBeingInstalledAreIgnored() throws Exception {
        // The update waits while the running game's player process lives.
        GamePlayerDelegateActivity.sRunningGamePackage = HELLO;
        ActivityManager.RunningAppProcessInfo player = new ActivityManager.RunningAppProcessInfo(
                mStore.getPackageName() + ":iWawaGamePlayer", 4242, null);
        ActivityManager am = (ActivityManager) mStore.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(player));
        mStore.gotoPage(1);
        waitFor(() -> page2().contains("Hello Wawa"));
        rowView(mStore, "Hello Wawa", R.id.btn_action).performClick();
        waitFor(() -> downloads().isGameInstalling(HELLO));
        TestHost.settle(300);
        // Request count taken once the install is waiting, so any later request by the ignored
        // taps would show.
        int requests = StubServer.requests().size();

        rowView(mStore, "Hello Wawa", R.id.btn_action).performClick();
        rowView(mStore, "Hello Wawa", R.id.btn_delete).performClick();
        TestHost.settle(300);
        // No confirm dialog appeared, so the delete tap was ignored as well.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(requests, StubServer.requests().size());
        assertEquals(1, downloads().getDownloadTaskListCount());

        // With only the store's own process listed, the waiting install may go ahead and reach
        // version 2.
        shadowOf(am).setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(
                mStore.getPackageName(), 4241, null)));
        waitFor(() -> games().getGameInfo(HELLO).getVersionCode() == 2);
    }

    @Test
    public void updateAllSkipsAGameMissingFromTheCatalogue() throws Exception {
        install("Paint Box");
        // Raises the catalogue's version for Paint Box so it also lands in Updates.
        catalogueEntry(PAINT).setVersionCode(2);
        mStore.gotoPage(1);
        waitFor(() -> page2().contains("Update all"));
        assertEquals(Arrays.asList("Updates", "Update all", "Hello Wawa", "Delete", "Update", "Paint Box", "Delete", "Update"), page2());
        // The catalogue no longer lists the built-in game.
        catalogueMap().remove(HELLO);

        header("Update all").performClick();
        // Only Paint Box gets a task, and the built-in game is skipped rather than failing.
        assertEquals(Arrays.asList(PAINT), downloads().getDownloadTaskList().stream()
                .map(DownloadTask::getPackageName).collect(Collectors.toList()));
        // Waits until the Paint Box update is under way, either still downloading or already out
        // of Updates.
        waitFor(() -> !page2().contains("Paint Box") || page2().contains("Downloading"));
        // The skipped game keeps its installed version 1.
        assertEquals(1, games().getGameInfo(HELLO).getVersionCode());
    }

    /**
     * Visible texts of the installed-games page, in view order.
     */
    private List<String> page2() {
        return texts(mStore, IWawaGameInstalledFragment.class);
    }

    /**
     * Taps the first-page cell and waits until the game is installed, which is when its button
     * reads Open.
     */
    private void install(String name) throws Exception {
        cellButton(mStore, name).performClick();
        waitFor(() -> "Open".equals(text(cellButton(mStore, name))));
    }

    private void tapAndWait(android.view.View button, String shown) throws Exception {
        button.performClick();
        waitFor(() -> page2().contains(shown));
    }

    /** The batch button of the section header whose button reads label. */
    private android.view.View header(String label) {
        // Only rows currently attached to the list are searched.
        android.support.v7.widget.RecyclerView list = page(mStore, IWawaGameInstalledFragment.class).findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView button = list.getChildAt(i).findViewById(R.id.btn_batch_action);
            if (button != null && label.contentEquals(button.getText())) {
                return button;
            }
        }
        // Fails with the label rather than a null pointer later on.
        throw new AssertionError("no header button " + label);
    }

    /**
     * The saved row for the package, or null when none exists, as the delete test expects.
     */
    private static DownloadTask savedTask(String packageName) throws Exception {
        return DbHelper.getDbManager().selector(DownloadTask.class).where("packageName", "=", packageName).findFirst();
    }

    /** Checks the confirm dialog's message and presses its button. */
    private static void answer(String message, int button) throws Exception {
        // Runs the main looper so the dialog opened by the tap is shown.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(TestHost.texts(dialog.getWindow().getDecorView()).contains(message));
        dialog.getButton(button).performClick();
        // Runs the click's effects before the caller checks the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private Map<String, ?> catalogueMap() throws Exception {
        Field field = IWawaGameInstalledFragment.class.getDeclaredField("mDownloadInfoMap");
        field.setAccessible(true);
        for (android.support.v4.app.Fragment fragment : mStore.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof IWawaGameInstalledFragment) {
                return (Map<String, ?>) field.get(fragment);
            }
        }
        return null;
    }
}
