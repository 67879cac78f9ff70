package com.ralnoro.iwawa.iwawastore;

import android.view.View;

import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameScanService;
import com.ralnoro.iwawa.iwawastore.ui.IWawaGameBoxActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (not a test; the README names it): launches the app as a user does under
 * Robolectric, the Android host here, with the stand-in servers of stubs/ answering. It prints
 * what the box shows and writes target/screenshots/box.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class LaunchApp {

    @Test
    public void start() throws Exception {
        TestHost.newProcess();
        IWawaGameBoxActivity box = Robolectric.buildActivity(IWawaGameBoxActivity.class).setup().get();
        // The built-in game is unpacked and the games scan runs; the box shows them when done.
        TestHost.waitFor(() -> GameScanService.getGameManager(RuntimeEnvironment.getApplication()).getInstalledGames() != null
                && box.findViewById(R.id.pager).getVisibility() == View.VISIBLE, 30000);
        TestHost.settle(1500);
        System.out.println("iWawa game box shows:");
        for (String text : TestHost.texts(box.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        System.out.println("screenshot: " + TestHost.screenshot(box, "box").getAbsolutePath());
    }
}
