/*
 * Tracks installed games, each a directory under <external storage>/<this app's package>/.games
 * that holds a Mainframe.json. scanGames fills the package-to-GameInfo map once; before that,
 * getGameInfo returns null and isGameInstalled returns false. addGame and removeGame then update
 * the map one game at a time. parseGameInfo reads and parses a directory's manifest and records
 * where the game is installed.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.game;

import android.content.Context;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.ralnoro.iwawa.iwawastore.utils.IOUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameManager {
    private static final String MANIFESTS_FILE_NAME = "Mainframe.json";

    private Context mContext;
    private Map<String, GameInfo> mGamesMap;
    /**
     * Once true, scanGames does nothing, and the lookup queries begin answering from the map.
     */
    private boolean mIsScanned = false;

    /**
     * Keeps only the application context, so no activity is held.
     */
    GameManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public GameInfo getGameInfo(String packageName) {
        return mIsScanned && mGamesMap != null ? mGamesMap.get(packageName) : null;
    }

    public boolean isScanned() {
        return mIsScanned;
    }

    public boolean isGameInstalled(String packageName) {
        return mIsScanned && mGamesMap != null ? mGamesMap.containsKey(packageName) : false;
    }

    /**
     * The path is built from packageName, but the entry is keyed by the manifest's "package"
     * value, which can differ from the directory name.
     */
    public boolean addGame(String packageName) {
        boolean added = false;
        String gamePath = getGamesInstallPath() + File.separator + packageName;
        GameInfo gameInfo = parseGameInfo(gamePath);
        if (gameInfo != null) {
            if (mGamesMap == null) {
                mGamesMap = new HashMap<>();
            }
            mGamesMap.put(gameInfo.getPackageName(), gameInfo);
            added = true;
        }
        return added;
    }

    public void removeGame(String packageName) {
        if (mGamesMap != null) {
            mGamesMap.remove(packageName);
        }
    }

    /**
     * Returns a new list copy, or null rather than an empty list when there are no games.
     */
    public List<GameInfo> getInstalledGames() {
        return mGamesMap != null && mGamesMap.size() != 0 ? new ArrayList<>(mGamesMap.values()) : null;
    }

    /**
     * Only the first call scans. A missing root is created and leaves the map empty.
     * Non-directories are skipped by directoryFilter, and directories whose manifest fails to
     * parse are skipped too. Two manifests with the same package leave the later one listed.
     */
    public synchronized void scanGames() {
        if (!mIsScanned) {
            mGamesMap = new HashMap<>();
            String gamesPath = getGamesInstallPath();
            File gamesRoot = new File(gamesPath);
            if (!gamesRoot.exists()) {
                gamesRoot.mkdirs();
            } else {
                File[] gameFiles = gamesRoot.listFiles(directoryFilter);
                if (gameFiles != null && gameFiles.length > 0) {
                    for (int i = 0; i < gameFiles.length; i++) {
                        GameInfo info = parseGameInfo(gameFiles[i].getAbsolutePath());
                        if (info != null) {
                            mGamesMap.put(info.getPackageName(), info);
                        }
                    }
                }
            }
            mIsScanned = true;
        }
    }

    public String getGamesInstallPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + mContext.getPackageName()
                + File.separator + ".games";
    }

    private FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    /**
     * Appends a separator so the stored install path ends with one, as GameApplicationInfo's path
     * joins require. Any exception, such as a missing file, bad JSON or a manifest without
     * "application", gives null.
     */
    public GameInfo parseGameInfo(String path) {
        GameInfo gameInfo = null;
        try {
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
            File manifestsFile = new File(path + MANIFESTS_FILE_NAME);
            String manifestsJson = IOUtils.readFileToString(manifestsFile);
            gameInfo = JSON.parseObject(manifestsJson, GameInfo.class);
            if (gameInfo != null) {
                gameInfo.setInstallPath(path);
                // Sets the nested package name again because GameInfo.setPackageName may have run
                // before the application object existed.
                gameInfo.getApplicationInfo().setPackageName(gameInfo.getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            gameInfo = null;
        }
        return gameInfo;
    }

}
