package com.ralnoro.iwawa.iwawastore.box;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.TestHost;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameScanService;
import com.ralnoro.iwawa.iwawastore.ui.IWawaGameBoxActivity;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;
import com.ralnoro.iwawa.iwawastore.utils.PrefUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.SqlInfo;
import org.xutils.db.table.DbModel;

/** The box as a user sees it: launches it, turns its pages, reads and taps them; writes games on disk. */
class BoxScreen {

    static final String HOST_EXTRA = "senca.iwawastore.intent.extra.LAUNCH_HOST";

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<IWawaGameBoxActivity> controller;
    IWawaGameBoxActivity box;

    void launch(Intent intent) throws Exception {
        // The host gives the shown window the focus.
        controller = Robolectric.buildActivity(IWawaGameBoxActivity.class, intent).setup().windowFocusChanged(true);
        box = controller.get();
        TestHost.waitFor(() -> pager().getVisibility() == View.VISIBLE, 20000);
        TestHost.settle(200);
    }

    ViewPager pager() {
        return box.findViewById(R.id.pager);
    }

    /** The page view that the pager shows now. */
    View shownPage() {
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Turns to page n and returns the labels it shows. */
    List<String> page(int n) throws Exception {
        pager().setCurrentItem(n, false);
        TestHost.settle(100);
        return TestHost.texts(shownPage());
    }

    /** Taps the icon of the shown item with this label, turning the pages to find it. */
    void tap(String label) throws Exception {
        for (int p = 0; p < pager().getAdapter().getCount(); p++) {
            page(p);
            GridView grid = shownPage().findViewById(R.id.grdv_apps);
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                View item = grid.getChildAt(i);
                if (label.equals(((TextView) item.findViewById(R.id.txt_app_name)).getText().toString())) {
                    item.findViewById(R.id.iv_app_icon).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("not shown: " + label);
    }

    static List<String> runEvents() {
        List<String> out = new ArrayList<>();
        for (String e : FlurryAgent.getLoggedEvents()) {
            if (e.startsWith("Run ")) {
                out.add(e);
            }
        }
        return out;
    }

    String gamesDir() {
        return GameScanService.getGameManager(app).getGamesInstallPath();
    }

    /** Waits (without running the services) until the application has unpacked its built-in games. */
    void builtinUnpacked() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!PrefUtils.isBuildinGamesParsed(app)) {
            assertTrue("built-in games not unpacked", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Installs a game on disk: Mainframe.json and res/values/string.json. */
    File writeGame(String pkg, String label, int minSdk) throws Exception {
        File dir = new File(gamesDir(), pkg);
        new File(dir, "res/values").mkdirs();
        Files.write(new File(dir, "Mainframe.json").toPath(), ("{\"package\":\"" + pkg + "\",\"versionCode\":1,"
                + "\"versionName\":\"1.0\",\"application\":{\"icon\":\"icon\",\"label\":\"app_name\",\"activities\":"
                + "[{\"name\":\"main.js\",\"launch\":\"startGame\"}]},\"uses_sdk\":{\"minSdkVersion\":" + minSdk + "}}")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "res/values/string.json").toPath(),
                ("{\"app_name\": \"" + label + "\"}").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteRecursively(c);
            }
        }
        f.delete();
    }

    /** The first row that a query with its values bound as parameters finds, or null. */
    static DbModel row(String sql, Object... args) throws Exception {
        SqlInfo info = new SqlInfo(sql);
        for (Object arg : args) {
            info.addBindArg(new KeyValue(null, arg));
        }
        return DbHelper.getDbManager().findDbModelFirst(info);
    }

    /** The AppUses row of a game ("iwawa") or Android app ("android"). */
    static DbModel uses(String pkg, String type) throws Exception {
        return row("SELECT count, \"interval\" FROM app_uses WHERE packageName = ? AND type = ?", pkg, type);
    }
}
