package com.ralnoro.iwawa.iwawastore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawastore.analytics.AppUses;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans.AutoCategoryFile;
import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans.AutoCategoryInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadManager;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadService;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadTask;
import com.ralnoro.iwawa.iwawastore.iwawagame.fragments.BaseFragment;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameScanService;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;
import com.ralnoro.iwawa.promotion.data.MoreGamesDataRepository;
import com.ralnoro.iwawa.promotion.ui.InterstitialManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.xutils.cache.DiskCacheEntity;
import org.xutils.config.DbConfigs;
import org.xutils.x;

import stubserver.StubServer;

/**
 * Does the Android host's part that Robolectric leaves undone (it runs the services that the app
 * starts), and gives each test the state of a new process: Robolectric keeps statics from test to
 * test.
 */
public final class TestHost {

    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();

    private TestHost() {
    }

    /** Call first in each test: the stand-in servers run and the app's singletons start anew. */
    public static void newProcess() throws Exception {
        // As in the app, DownloadManager registers DownloadState's column converter before the
        // download table is first built.
        Class.forName(DownloadManager.class.getName());
        StubServer.start();
        StubServer.clearFailures();
        StubServer.clearRequests();
        setStatic(GameScanService.class, "sGameManager", null);
        setStatic(DownloadService.class, "sDownloadManager", null);
        setStatic(BaseFragment.class, "sDownloadInfoList", null);
        setStatic(MoreGamesDataRepository.class, "sInstance", null);
        setStatic(InterstitialManager.class, "sInstance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        sServices.clear();
        for (Class<?> table : new Class<?>[]{AppUses.class, AutoCategoryFile.class, AutoCategoryInfo.class, DownloadTask.class}) {
            DbHelper.getDbManager().delete(table);
        }
        // xUtils keeps cached GET texts (the catalogue, the store's lists) in its cache database.
        x.getDb(DbConfigs.HTTP.getConfig()).delete(DiskCacheEntity.class);
    }

    /** Creates each service that the app started (once per class) and hands it the intent. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = sServices.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                sServices.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Runs the main looper (its clock moving on with real time) and the started services until
     * done holds; fails after timeoutMs.
     */
    public static void waitFor(BooleanSupplier done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper and the started services for a while. */
    public static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** The texts of the shown TextViews (buttons included) under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
