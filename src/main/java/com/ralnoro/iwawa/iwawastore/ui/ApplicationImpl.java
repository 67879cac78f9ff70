/*
 * Sets up the application once per process start. It treats the build as a test build when the
 * last dot-separated segment of the version name is not all digits, and passes that flag to
 * analytics and Kidoz logging. It then initialises xUtils and starts GameScanService. Until a
 * preference marks the bundled games as parsed, a background thread unpacks each zip under the
 * buildingames asset folder into the games install path and posts a GameInstalledEvent per game.
 */
package com.ralnoro.iwawa.iwawastore.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.kidoz.sdk.api.KidozSDK;
import com.ralnoro.iwawa.iwawastore.analytics.AnalyticsHelper;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.GameInstalledEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameScanService;
import com.ralnoro.iwawa.iwawastore.utils.DecompressZip;
import com.ralnoro.iwawa.iwawastore.utils.PrefUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;

import org.xutils.x;

public class ApplicationImpl extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        boolean isTest = false;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // Example: "2.3.1" gives "1", all digits, not a test build; "2.3.1b" gives "1b", a
            // test build. With no dot, lastIndexOf is -1, so the whole name is checked. Any
            // exception leaves isTest false.
            String subVersion = packageInfo.versionName.substring(packageInfo.versionName.lastIndexOf(".") + 1);
            if (!TextUtils.isDigitsOnly(subVersion)) isTest = true;
        } catch (Exception e) {}

        AnalyticsHelper.init(this, isTest);

        KidozSDK.setLoggingEnabled(isTest);

        x.Ext.init(this);
        x.Ext.setDebug(false); // 是否输出debug日志

        startService(new Intent(this, GameScanService.class));

        if (!PrefUtils.isBuildinGamesParsed(this)) {
            new Thread() {
                @Override
                public void run() {
                    SystemClock.sleep(1000);

                    AssetManager assetManager = getAssets();
                    try {
                        String[] gameZips = assetManager.list("buildingames");
                        if (gameZips != null && gameZips.length > 0) {
                            String gameInstallPath = GameScanService.getGameManager(getApplicationContext()).getGamesInstallPath();
                            for (int i = 0; i < gameZips.length; ++i) {
                                String gamezip = gameZips[i];
                                // The zip name without its extension becomes the package and
                                // directory name: "com.example.game.zip" gives "com.example.game".
                                // A name with no dot makes substring throw an unchecked exception,
                                // which the IOException catch does not handle.
                                String packageName = gamezip.substring(0, gamezip.lastIndexOf("."));
                                String dstPath = gameInstallPath + File.separator + packageName + File.separator;

                                File filePath = new File(dstPath);
                                // An existing directory is skipped, so a game already on disk is
                                // never overwritten.
                                if (!filePath.exists()) {
                                    DecompressZip dz = null;
                                    try {
                                        dz = new DecompressZip(assetManager.open("buildingames" + File.separator + gamezip), dstPath);
                                        dz.unzip();

                                        EventBus.getDefault().post(new GameInstalledEvent(packageName, dstPath));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }

                        // Reached only if listing the assets succeeded. An IOException from list
                        // leaves the flag unset, so the whole pass repeats on the next start.
                        PrefUtils.markBuildinGamesParsed(getApplicationContext());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

}
