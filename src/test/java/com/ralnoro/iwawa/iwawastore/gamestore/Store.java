package com.ralnoro.iwawa.iwawastore.gamestore;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.TestHost;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadManager;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadService;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadState;
import com.ralnoro.iwawa.iwawastore.iwawagame.fragments.BaseFragment;
import com.ralnoro.iwawa.iwawastore.iwawagame.fragments.IWawaGameInstalledFragment;
import com.ralnoro.iwawa.iwawastore.iwawagame.fragments.IWawaGameMainFragment;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameManager;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameScanService;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.IWawaGameActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the two game store tests share: the store screen as a user sees it, and the app's state. */
final class Store {
    static final String HELLO = "com.ralnoro.game.hello";
    static final String PAINT = "com.example.kids.paint";
    static final String DRUMS = "com.example.kids.drums";
    static final String GAMES_PATH = "/cdn.gamecatalog.example/games/";

    private Store() {
    }

    static IWawaGameActivity open() {
        return Robolectric.buildActivity(IWawaGameActivity.class).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        TestHost.waitFor(done, 15000);
    }

    static GameManager games() {
        return GameScanService.getGameManager(RuntimeEnvironment.getApplication());
    }

    static DownloadManager downloads() {
        return DownloadService.getDownloadManager(RuntimeEnvironment.getApplication());
    }

    static File gameDir(String packageName) {
        return new File(games().getGamesInstallPath(), packageName);
    }

    /** The built-in game, unpacked by the application a second after it starts. */
    static void waitForBuiltInGame() throws Exception {
        waitFor(() -> games().getGameInfo(HELLO) != null);
    }

    static View page(IWawaGameActivity store, Class<? extends Fragment> type) {
        for (Fragment fragment : store.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    static List<String> texts(IWawaGameActivity store, Class<? extends Fragment> type) {
        return TestHost.texts(page(store, type));
    }

    /** The shown list row (first page: grid cell) whose name reads name, or null. */
    private static View row(IWawaGameActivity store, Class<? extends Fragment> type, int nameId, String name) {
        RecyclerView list = page(store, type).findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(nameId);
            if (label != null && name.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The download / update / open button of the first page's cell of game name. */
    static TextView cellButton(IWawaGameActivity store, String name) {
        View cell = row(store, IWawaGameMainFragment.class, R.id.txt_app_name, name);
        return cell == null ? null : (TextView) cell.findViewById(R.id.download_button);
    }

    /** A button (R.id.btn_action, btn_delete, txt_msg) of the second page's row of game name. */
    static TextView rowView(IWawaGameActivity store, String name, int id) {
        View row = row(store, IWawaGameInstalledFragment.class, R.id.txt_name, name);
        return row == null ? null : (TextView) row.findViewById(id);
    }

    static String text(TextView view) {
        return view == null ? null : view.getText().toString();
    }

    /**
     * Keeps both download threads of the download manager busy until the latch opens, as two
     * running downloads would: new downloads wait (WAITING) in its queue.
     */
    static CountDownLatch holdDownloads() throws Exception {
        Field field = DownloadManager.class.getDeclaredField("mExecutor");
        field.setAccessible(true);
        Executor executor = (Executor) field.get(downloads());
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch busy = new CountDownLatch(2);
        for (int i = 0; i < 2; i++) {
            executor.execute(() -> {
                busy.countDown();
                try {
                    gate.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // Both threads must hold before a download is queued, or it could run first.
        waitFor(() -> busy.getCount() == 0);
        return gate;
    }

    /**
     * Opens the gate and runs the downloads it held to their end, so that their answers do not
     * reach the screens during the next test's set-up.
     */
    static void release(CountDownLatch gate) throws Exception {
        gate.countDown();
        waitFor(() -> downloads().getInstallingGameList().isEmpty() && downloads().getDownloadTaskList().stream()
                .allMatch(t -> t.getState() == DownloadState.CANCELLED || t.getState() == DownloadState.FAILURE
                        || t.getState() == DownloadState.SUCCESS));
        TestHost.settle(200);
    }

    /** The catalogue as the store holds it. */
    @SuppressWarnings("unchecked")
    static DownloadInfo catalogueEntry(String packageName) throws Exception {
        Field field = BaseFragment.class.getDeclaredField("sDownloadInfoList");
        field.setAccessible(true);
        for (DownloadInfo info : (List<DownloadInfo>) field.get(null)) {
            if (info.getPackageName().equals(packageName)) {
                return info;
            }
        }
        return null;
    }
}
