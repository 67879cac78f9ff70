/*
 * Base fragment whose setup gives subclasses shared download and game state. onCreate registers on
 * the EventBus (undone in onDestroy), builds a package-name-to-DownloadTask map from the download
 * manager's task list, and fetches the image options and game manager. Subclasses override
 * downloadDataChanged, which runs on resume and after file-invalid, game-installed and
 * scan-completed events. addDownloadTask and removeDownloadTask change the manager and the map
 * together so the two stay in step. sDownloadInfoList is static, so every instance shares one
 * list, filled from the first DownloadInfoLoadCompletedEvent.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadCallback;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadInfo;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadManager;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadService;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadState;
import com.ralnoro.iwawa.iwawastore.iwawagame.download.DownloadTask;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.DownloadInfoLoadCompletedEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.FileInvalidEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.GameInstalledEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.GameScanCompletedEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameManager;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameScanService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.image.ImageOptions;

public class BaseFragment extends Fragment {
    protected Activity mParentActivity;
    protected DownloadManager mDownloadManager;
    /**
     * Keyed by package name, so when two tasks share a package the later one in the manager's list
     * replaces the earlier.
     */
    protected Map<String, DownloadTask> mDownloadTaskMap;
    protected ImageOptions mImageOptions;
    protected GameManager mGameManager;

    /**
     * Static, so it is shared by every BaseFragment instance and outlives any single fragment.
     */
    protected static List<DownloadInfo> sDownloadInfoList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the onEventMainThread methods below receive events; it must be paired
        // with the unregister in onDestroy.
        EventBus.getDefault().register(this);
        mParentActivity = getActivity();

        // The application context is passed so the manager does not hold on to this activity.
        mDownloadManager = DownloadService.getDownloadManager(mParentActivity.getApplicationContext());
        mDownloadTaskMap = new HashMap<>();
        for (DownloadTask downloadTask : mDownloadManager.getDownloadTaskList()) {
            mDownloadTaskMap.put(downloadTask.getPackageName(), downloadTask);
        }

        mImageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.ic_default)
                .setFailureDrawableId(R.drawable.ic_default)
                .build();

        mGameManager = GameScanService.getGameManager(mParentActivity.getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lets a subclass refresh its view each time the fragment returns to the foreground.
        downloadDataChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the map from the manager's current task list, but only while the fragment is
     * attached to an activity.
     */
    public void onPageSelected() {
        if (isAdded()) {
            if (mDownloadManager != null) {
                mDownloadTaskMap.clear();
            } else {
                mDownloadTaskMap = new HashMap<>();
            }
            for (DownloadTask downloadTask : mDownloadManager.getDownloadTaskList()) {
                mDownloadTaskMap.put(downloadTask.getPackageName(), downloadTask);
            }
        }
    }

    public void onEventMainThread(DownloadInfoLoadCompletedEvent event) {
        // The first event wins: once the list is set, later events are ignored, even if their
        // result differs.
        if (sDownloadInfoList == null) {
            sDownloadInfoList = JSON.parseArray(event.result, DownloadInfo.class);
        }
    }

    public void onEventMainThread(FileInvalidEvent event) {
        LogUtil.d("onEvent: FileInvalidEvent");
        // Looks up the task by package name; with no matching task, only the refresh below
        // happens.
        DownloadTask downloadTask = mDownloadTaskMap.get(event.gamePackage);
        if (downloadTask != null) {
            downloadTask.setState(DownloadState.FAILURE);
        }
        downloadDataChanged();
    }

    public void onEventMainThread(GameInstalledEvent event) {
        LogUtil.d("onEvent: GameInstalledEvent");
        // The manager is updated before the refresh, so a subclass's downloadDataChanged sees the
        // installed state.
        mDownloadManager.gameInstalled(event.gamePackage);
        downloadDataChanged();
    }

    public void onEventMainThread(GameScanCompletedEvent event) {
        downloadDataChanged();
    }

    /**
     * Hook for subclasses; it is empty here, so these refresh calls do nothing unless it is
     * overridden.
     */
    protected void downloadDataChanged() {

    }

    /**
     * A null task is ignored. If removeDownload throws DbException, the exception is printed and
     * the map entry is kept, because the map removal comes after it in the same try.
     */
    protected void removeDownloadTask(DownloadTask downloadTask) {
        if (downloadTask != null) {
            try {
                mDownloadManager.removeDownload(downloadTask);
                mDownloadTaskMap.remove(downloadTask.getPackageName());
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes any stale partial file and zip before adding, so the download starts fresh. For
     * example, package "a.b" uses the temp file "a.b.download" and the target "a.b.zip", both
     * resolved by getDownloadTarget. A DbException from addNewDownload propagates to the caller
     * and leaves the map unchanged.
     */
    protected DownloadTask addDownloadTask(DownloadInfo downloadInfo) throws DbException {
        String downloadFilePath = mDownloadManager.getDownloadTarget(downloadInfo.getPackageName() + ".download");
        File downloadFile = new File(downloadFilePath);
        if (downloadFile.exists()) {
            downloadFile.delete();
        }
        String zipFileName = downloadInfo.getPackageName() + ".zip";
        File zipFile = new File(mDownloadManager.getDownloadTarget(zipFileName));
        if (zipFile.exists()) {
            zipFile.delete();
        }
        DownloadTask downloadTask = mDownloadManager.addNewDownload(downloadInfo.getDownloadUrl(),
                zipFileName,
                downloadFilePath,
                downloadInfo.getIconUrl(),
                downloadInfo.getPackageName(),
                downloadInfo.getName(),
                downloadInfo.getMd5(),
                downloadInfo.getVersionName(),
                downloadInfo.getVersionCode(),
                true,
                false,
                new DownloadCallback<>());
        // Replaces any existing task entry for the same package.
        mDownloadTaskMap.put(downloadInfo.getPackageName(), downloadTask);
        return downloadTask;
    }
}
