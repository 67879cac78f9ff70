/*
 * Robolectric tests follow PLAY_GAME from the game box through GamePlayerDelegateActivity to
 * GamePlayerActivity, and check GamePlayerService through its binder and its KILL_GAME start
 * command. Games are written to disk as a Mainframe.json and parsed by GameManager, the same way
 * the app reads them. setUp clears player statics that Robolectric keeps between tests and fixes
 * the process id at 4242, so that kills can be checked with ShadowProcess.wasKilled. The player
 * exposes the running game through static getters on BaseGamePlayerActivity, which the tests read
 * after create, new intent and destroy. Binding is simulated by registering the service's binder
 * with the shadow application.
 */
package com.ralnoro.iwawa.iwawastore.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.ralnoro.game.BaseGamePlayerActivity;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.TestHost;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameManager;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GamePlayerService;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameScanService;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.IGamePlayerService;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.GamePlayerActivity;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.GamePlayerDelegateActivity;
import com.ralnoro.iwawa.iwawastore.ui.IWawaGameBoxActivity;

import java.io.File;
import java.io.FileWriter;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** PLAY_GAME through the delegate, the player and the player service. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerTest {

    /**
     * Action and extra keys the tests put into, and read from, the intents passed between store,
     * delegate, player and service.
     */
    private static final String PLAY_GAME = "senca.iwawagame.intent.action.PLAY_GAME";
    private static final String KILL_GAME = "senca.iwawagame.intent.action.KILL_GAME";
    private static final String GAME_INFO = "senca.iwawagame.intent.extra.GAME_INFO";
    private static final String GAME_PACKAGE = "senca.iwawagame.intent.extra.GAME_PACKAGE";

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
        mApp = RuntimeEnvironment.getApplication();
        // Statics of the player process that Robolectric keeps from test to test.
        TestHost.setStatic(Cocos2dxHelper.class, "sActivity", null);
        // Left set, these would make a player from an earlier test look as if it were still
        // running.
        for (String name : new String[]{"sRunningGamePackageName", "sGameStartFunction", "sGameEntranceFile", "sRunningGamePath"}) {
            TestHost.setStatic(BaseGamePlayerActivity.class, name, null);
        }
        GamePlayerDelegateActivity.sRunningGamePackage = null;
        // The shadow reports 4242 as this process's id, so a kill of the player's own process is
        // recorded under it.
        ShadowProcess.setPid(4242);
    }

    /** A game on disk, read the way the app reads it. */
    private GameInfo game(String pkg, String orientation) throws Exception {
        GameManager manager = GameScanService.getGameManager(mApp);
        File dir = new File(manager.getGamesInstallPath(), pkg);
        dir.mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "Mainframe.json"))) {
            // One activity named "<pkg>.js" with launch "start_<pkg>". For com.example.portrait,
            // the entrance file is com.example.portrait.js and the start function is
            // start_com.example.portrait.
            out.write("{\"package\":\"" + pkg + "\",\"versionCode\":1,\"versionName\":\"1.0\",\"application\":{\"icon\":\"icon\","
                    + "\"label\":\"app_name\",\"activities\":[{\"name\":\"" + pkg + ".js\",\"launch\":\"start_" + pkg
                    + "\",\"screenOrientation\":\"" + orientation + "\"}]},\"uses_sdk\":{\"minSdkVersion\":1}}");
        }
        return manager.parseGameInfo(dir.getPath());
    }

    /**
     * A null game leaves out the GAME_INFO extra, which lets a test start an empty player.
     */
    private ActivityController<GamePlayerActivity> player(GameInfo game) {
        Intent intent = new Intent(mApp, GamePlayerActivity.class);
        if (game != null) {
            intent.putExtra(GAME_INFO, game);
        }
        return Robolectric.buildActivity(GamePlayerActivity.class, intent).setup();
    }

    /** The host's part: binding GamePlayerService gives its binder. */
    private IGamePlayerService bindPlayerService() {
        Intent intent = new Intent(mApp, GamePlayerService.class);
        // The service is created and onBind is called directly. Registering the binder afterwards
        // makes bindService calls from app code receive the same one.
        IBinder binder = Robolectric.buildService(GamePlayerService.class, intent).create().get().onBind(intent);
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, GamePlayerService.class), binder);
        return IGamePlayerService.Stub.asInterface(binder);
    }

    /**
     * Depth-first search for the first view whose tag is the GameInfo of pkg. Returns null when
     * none is found.
     */
    private static View findTaggedGame(View view, String pkg) {
        if (view.getTag() instanceof GameInfo && pkg.equals(((GameInfo) view.getTag()).getPackageName())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTaggedGame(((ViewGroup) view).getChildAt(i), pkg);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void playGameFromBoxStopsOtherGameAndStartsPlayer() throws Exception {
        // A different game is already playing in portrait and has to be stopped by the new
        // request.
        GamePlayerActivity other = player(game("com.example.other", "portrait")).get();
        bindPlayerService();

        IWawaGameBoxActivity box = Robolectric.buildActivity(IWawaGameBoxActivity.class).setup().get();
        // The box lists the built-in game once it is unpacked, and this can take a while.
        TestHost.waitFor(() -> findTaggedGame(box.getWindow().getDecorView(), "com.ralnoro.game.hello") != null, 30000);
        // Empties the queue of started activities, so the next one read comes from the click.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
        }
        findTaggedGame(box.getWindow().getDecorView(), "com.ralnoro.game.hello").performClick();
        Intent play = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PLAY_GAME, play.getAction());

        // The system resolves PLAY_GAME through the manifest's intent filter.
        play.setComponent(new ComponentName(mApp, mApp.getPackageManager().resolveActivity(play, 0).activityInfo.name));
        GamePlayerDelegateActivity delegate = Robolectric.buildActivity(GamePlayerDelegateActivity.class, play).setup().get();
        // Runs any work the delegate posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(other.isFinishing());
        // The old game's process is killed, along with its activity being finished.
        assertTrue(ShadowProcess.wasKilled(4242));
        assertTrue(delegate.isFinishing());
        assertEquals("com.ralnoro.game.hello", GamePlayerDelegateActivity.sRunningGamePackage);
        Intent start = shadowOf(delegate).getNextStartedActivity();
        assertEquals(GamePlayerActivity.class.getName(), start.getComponent().getClassName());

        GamePlayerActivity hello = Robolectric.buildActivity(GamePlayerActivity.class, start).setup().get();
        assertEquals("com.ralnoro.game.hello", BaseGamePlayerActivity.getRunningGamePackageName());
        // Entrance file, start function and orientation come from the built-in game's own
        // manifest.
        assertEquals("main.js", BaseGamePlayerActivity.getGameEntranceFile());
        assertEquals("startGame", BaseGamePlayerActivity.getGameStartFunction());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, hello.getRequestedOrientation());
    }

    @Test
    public void delegateLeavesSameGameAndOnlyFinishesOnOtherActions() throws Exception {
        GameInfo game = game("com.example.same", "landscape");
        GamePlayerActivity running = player(game).get();
        bindPlayerService();

        // The same game that is already running is requested again.
        Intent play = new Intent(PLAY_GAME).setClass(mApp, GamePlayerDelegateActivity.class).putExtra(GAME_INFO, game);
        GamePlayerDelegateActivity delegate = Robolectric.buildActivity(GamePlayerDelegateActivity.class, play).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(running.isFinishing());
        assertFalse(ShadowProcess.wasKilled(4242));
        // Nothing is stopped, but the player is still brought up.
        assertNotNull(shadowOf(delegate).getNextStartedActivity());

        // Any action other than PLAY_GAME makes the delegate finish without starting anything.
        Intent other = new Intent("some.other.ACTION").setClass(mApp, GamePlayerDelegateActivity.class).putExtra(GAME_INFO, game);
        GamePlayerDelegateActivity second = Robolectric.buildActivity(GamePlayerDelegateActivity.class, other).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
        assertFalse(running.isFinishing());
    }

    @Test
    public void playerRunsGameSwitchesOnNewIntentAndClearsOnDestroy() throws Exception {
        GameInfo portrait = game("com.example.portrait", "portrait");
        ActivityController<GamePlayerActivity> controller = player(portrait);
        GamePlayerActivity activity = controller.get();
        assertEquals(portrait.getInstallPath(), BaseGamePlayerActivity.getRunningGamePath());
        assertEquals("com.example.portrait", BaseGamePlayerActivity.getRunningGamePackageName());
        assertEquals("com.example.portrait.js", BaseGamePlayerActivity.getGameEntranceFile());
        assertEquals("start_com.example.portrait", BaseGamePlayerActivity.getGameStartFunction());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        Cocos2dxGLSurfaceView gl = (Cocos2dxGLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Config sizes requested by the player's GL surface view.
        assertArrayEquals(new int[]{5, 6, 5, 0, 16, 8}, gl.getEGLConfigSizes());

        GameInfo landscape = game("com.example.landscape", "landscape");
        // The same activity switches games on a new intent and takes the new game's orientation.
        controller.newIntent(new Intent(PLAY_GAME).putExtra(GAME_INFO, landscape));
        assertEquals("com.example.landscape", BaseGamePlayerActivity.getRunningGamePackageName());
        assertEquals("start_com.example.landscape", BaseGamePlayerActivity.getGameStartFunction());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Destroying the player clears all four running-game statics.
        controller.pause().stop().destroy();
        assertNull(BaseGamePlayerActivity.getRunningGamePath());
        assertNull(BaseGamePlayerActivity.getRunningGamePackageName());
        assertNull(BaseGamePlayerActivity.getGameEntranceFile());
        assertNull(BaseGamePlayerActivity.getGameStartFunction());
    }

    @Test
    public void playerClosesWhenGameDeletedWhileStoppedAndClearsWithoutGameInfo() throws Exception {
        GameInfo game = game("com.example.deleted", "landscape");
        ActivityController<GamePlayerActivity> controller = player(game);
        controller.pause().stop();
        // The manifest goes first, because File.delete only removes an empty directory.
        new File(game.getInstallPath(), "Mainframe.json").delete();
        new File(game.getInstallPath()).delete();
        // On restart, the player sees its game gone, shows a toast and closes.
        controller.restart();
        assertEquals(mApp.getString(R.string.game_is_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());

        // A player started with no GameInfo runs nothing.
        GamePlayerActivity empty = player(null).get();
        assertNull(BaseGamePlayerActivity.getRunningGamePath());
        assertNull(BaseGamePlayerActivity.getRunningGamePackageName());
        assertNull(BaseGamePlayerActivity.getGameEntranceFile());
        assertNull(BaseGamePlayerActivity.getGameStartFunction());
        // With no game, the orientation falls back to sensor landscape, and the activity stays
        // open.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, empty.getRequestedOrientation());
        assertFalse(empty.isFinishing());
    }

    @Test
    public void serviceReportsRunningGameAndKillsOnlyItOrAny() throws Exception {
        GameInfo game = game("com.example.running", "landscape");
        GamePlayerActivity first = player(game).get();
        IGamePlayerService service = bindPlayerService();
        assertEquals("com.example.running", service.getRunningGamePackage());
        assertEquals(game.getInstallPath(), service.getRunningGamePath());
        assertEquals(Process.myPid(), service.getPid());
        // Finishes the player through the binder, without killing the process.
        service.finishGamePlayer();
        assertTrue(first.isFinishing());

        Activity second = player(game).get();
        // KILL_GAME for a package other than the running one changes nothing.
        startService(new Intent(mApp, GamePlayerService.class).setAction(KILL_GAME).putExtra(GAME_PACKAGE, "com.example.another"));
        assertFalse(second.isFinishing());
        assertFalse(ShadowProcess.wasKilled(4242));
        startService(new Intent(mApp, GamePlayerService.class).setAction(KILL_GAME).putExtra(GAME_PACKAGE, "com.example.running"));
        assertTrue(second.isFinishing());
        assertTrue(ShadowProcess.wasKilled(4242));

        // Clears the recorded kill so the next check only sees the third player.
        ShadowProcess.clearKilledProcesses();
        Activity third = player(game).get();
        // With no package extra, KILL_GAME stops whichever game runs.
        startService(new Intent(mApp, GamePlayerService.class).setAction(KILL_GAME));
        assertTrue(third.isFinishing());
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    /** The host's part: a started service gets the intent. */
    private void startService(Intent intent) throws Exception {
        // Robolectric's startService only records the intent, and runStartedServices then runs it,
        // so the checks after this call see its effect.
        mApp.startService(intent);
        TestHost.runStartedServices();
    }
}
