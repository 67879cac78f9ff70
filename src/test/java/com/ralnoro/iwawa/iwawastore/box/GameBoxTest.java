/*
 * Robolectric tests for the game box's games pages. Tests write games on disk with
 * BoxScreen.writeGame, launch IWawaGameBoxActivity and read the labels page by page. They tap
 * games and check the resulting play intent, toast, app_uses row and Flurry "Run" events. Other
 * tests cover the first-run hint popup, the path into the store activities, the back button and a
 * turn to landscape. Most tests wait for the built-in game to unpack before launching, so Hello
 * Wawa is on disk when the box scans.
 */
package com.ralnoro.iwawa.iwawastore.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.TestHost;
import com.ralnoro.iwawa.iwawastore.iwawaapp.ui.IWawaAppActivity;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.IWawaGameActivity;
import com.ralnoro.iwawa.iwawastore.ui.IWawaGameBoxActivity;
import com.ralnoro.iwawa.iwawastore.ui.IWawaStoreActivity;
import com.ralnoro.iwawa.iwawastore.utils.PrefUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.xutils.db.table.DbModel;

/** The game box's games: launch, pages, taps, store entry, hint, back, a turn of the screen. */
@RunWith(RobolectricTestRunner.class)
public class GameBoxTest {

    BoxScreen s;
    Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before BoxScreen is built, so the test uses the new process's application.
        TestHost.newProcess();
        s = new BoxScreen();
        app = s.app;
        // Cleared so the run counts below start from zero.
        FlurryAgent.clearLoggedEvents();
    }

    @Test
    public void launchShowsProgressThenGamesInPagesWithLabelAndIcon() throws Exception {
        // Written in unsorted order; the page below expects them sorted by label.
        for (String label : new String[]{"Fox", "Ant", "Eel", "Cat", "Bee", "Dog"}) {
            s.writeGame("com.example.kids." + label.toLowerCase(), label, 1);
        }
        // The activity is built directly rather than through launch, because launch waits for the
        // pager and so would miss the progress state.
        s.box = Robolectric.buildActivity(IWawaGameBoxActivity.class).setup().get();
        assertEquals(View.VISIBLE, s.box.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, s.box.findViewById(R.id.pager).getVisibility());

        // The built-in game comes from the app's assets, unpacked after the scan or before it.
        TestHost.waitFor(() -> s.pager().getVisibility() == View.VISIBLE && s.pager().getAdapter().getCount() == 2, 20000);
        assertEquals(View.GONE, s.box.findViewById(R.id.progressBar).getVisibility());
        // Hello Wawa sorts after Fox, so it is the one item pushed onto page 1.
        assertEquals(Arrays.asList("Ant", "Bee", "Cat", "Dog", "Eel", "Fox"), s.page(0));
        assertEquals(Arrays.asList("Hello Wawa"), s.page(1));
        // The game's own icon (96 px plus the glow margin), not the 48 dp default.
        ImageView icon = s.shownPage().findViewById(R.id.iv_app_icon);
        // 96 px for the game's own icon plus 16 px of glow margin: 112.
        assertEquals(96 + 16, icon.getDrawable().getIntrinsicWidth());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void labelsComeFromTheLocaleStringFiles() throws Exception {
        s.builtinUnpacked();
        // The locale file is added after writeGame, so string.json still holds the fallback label
        // Panda.
        File dir = s.writeGame("com.example.kids.panda", "Panda", 1);
        Files.write(new File(dir, "res/values/string-zh-rCN.json").toPath(),
                "{\"app_name\": \"熊猫\"}".getBytes(StandardCharsets.UTF_8));
        s.launch(null);
        // The built-in game has string-zh.json only.
        assertEquals(Arrays.asList("你好哇哇", "熊猫"), s.page(0));
    }

    @Test
    public void noGameShowsOnePageWhoseMessageOpensTheGameStore() throws Exception {
        s.builtinUnpacked();
        // The whole games folder is removed after the unpack, so the scan finds no game at all.
        BoxScreen.deleteRecursively(new File(s.gamesDir()));
        s.launch(null);
        assertEquals(1, s.pager().getAdapter().getCount());
        TextView message = s.shownPage().findViewById(R.id.txt_message);
        assertEquals(app.getString(R.string.to_download_iwawa_games), message.getText().toString());
        message.performClick();
        // The message's click opens the game store activity.
        assertEquals(IWawaGameActivity.class.getName(), shadowOf(s.box).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAGamePlaysItAndRecordsTheRun() throws Exception {
        s.builtinUnpacked();
        s.launch(null);
        s.tap("Hello Wawa");
        Intent play = shadowOf(s.box).getNextStartedActivity();
        assertEquals("senca.iwawagame.intent.action.PLAY_GAME", play.getAction());
        GameInfo info = play.getParcelableExtra("senca.iwawagame.intent.extra.GAME_INFO");
        assertEquals("com.ralnoro.game.hello", info.getPackageName());
        // Taken between the two taps, so the interval stored by the second tap must be no earlier
        // than this.
        long before = System.currentTimeMillis();
        s.tap("Hello Wawa");

        DbModel uses = BoxScreen.uses("com.ralnoro.game.hello", "iwawa");
        // Two taps give a count of 2 in the "iwawa" row.
        assertEquals(2, uses.getInt("count", 0));
        assertTrue(uses.getLong("interval", 0) >= before);
        List<String> runs = BoxScreen.runEvents();
        assertEquals(2, runs.size());
        assertTrue(runs.get(0), runs.get(0).matches("Run iwawa game \\{Count=1, Interval=First Run, Language=.*, Package=com.ralnoro.game.hello\\}"));
        // The second run follows at once, so its interval reads 0 minutes.
        assertTrue(runs.get(1), runs.get(1).contains("Count=2, Interval=0Mins"));
    }

    @Test
    public void aGameOutsideTheSupportedRangeAsksForAnUpdate() throws Exception {
        s.builtinUnpacked();
        // minSdk 0 and 3 both fall outside what the box accepts; the two cases give different
        // toasts.
        s.writeGame("com.example.kids.oldgame", "Old Game", 0);
        s.writeGame("com.example.kids.newgame", "New Game", 3);
        s.launch(null);

        s.tap("Old Game");
        assertEquals(app.getString(R.string.game_need_update), ShadowToast.getTextOfLatestToast());
        s.tap("New Game");
        assertEquals("Please update iWawa to play this game.", ShadowToast.getTextOfLatestToast());
        // Neither game started an activity.
        assertNull(shadowOf(s.box).getNextStartedActivity());
        // No run is counted, since the game did not start.
        assertEquals(0, BoxScreen.runEvents().size());
        // No app_uses row is written for a game that did not start.
        assertNull(BoxScreen.uses("com.example.kids.newgame", "iwawa"));
    }

    @Test
    public void downloadButtonOpensTheStoresPassesTheHintAndBackCloses() throws Exception {
        s.launch(null);
        PopupWindow hint = shadowOf(app).getLatestPopupWindow();
        assertTrue(hint.isShowing());
        s.box.findViewById(R.id.ibtn_download).performClick();
        // Tapping download also dismisses the hint and records it as shown.
        assertFalse(hint.isShowing());
        assertTrue(PrefUtils.isShowedHint(app));

        Intent store = shadowOf(s.box).getNextStartedActivity();
        // The intent started by the box is fed to a real IWawaStoreActivity, so its two buttons
        // can be checked.
        IWawaStoreActivity storeActivity = Robolectric.buildActivity(IWawaStoreActivity.class, store).setup().get();
        storeActivity.findViewById(R.id.btn_game_store).performClick();
        assertEquals(IWawaGameActivity.class.getName(), shadowOf(storeActivity).getNextStartedActivity().getComponent().getClassName());
        storeActivity.findViewById(R.id.btn_app_store).performClick();
        assertEquals(IWawaAppActivity.class.getName(), shadowOf(storeActivity).getNextStartedActivity().getComponent().getClassName());

        s.box.findViewById(R.id.ibtn_back).performClick();
        assertTrue(s.box.isFinishing());
    }

    @Test
    public void closedHintNeverShowsAgain() throws Exception {
        s.launch(null);
        PopupWindow hint = shadowOf(app).getLatestPopupWindow();
        assertTrue(hint.isShowing());
        hint.getContentView().findViewById(R.id.ibtn_close).performClick();
        assertFalse(hint.isShowing());
        // The first box is destroyed before the relaunch, just as a user leaving it would do.
        s.controller.pause().stop().destroy();

        s.launch(null);
        // Same PopupWindow object as before, so the second launch opened none.
        assertTrue("no new hint", shadowOf(app).getLatestPopupWindow() == hint);
    }

    @Test
    public void turningTheScreenReloadsTheCountPerPage() throws Exception {
        s.builtinUnpacked();
        // Seven games plus the built-in one make eight items: two pages in portrait (6 + 2).
        for (String label : new String[]{"Ant", "Bee", "Cat", "Dog", "Eel", "Fox", "Gnu"}) {
            s.writeGame("com.example.kids." + label.toLowerCase(), label, 1);
        }
        s.launch(null);
        assertEquals(2, s.pager().getAdapter().getCount());
        RuntimeEnvironment.setQualifiers("+land");
        // The qualifier change alone does nothing; configurationChange makes the activity reload
        // its grid at the landscape count.
        s.controller.configurationChange();
        TestHost.settle(200);
        assertEquals(1, s.pager().getAdapter().getCount());
        // All eight items now fit on one page.
        assertEquals(8, s.page(0).size());
    }
}
