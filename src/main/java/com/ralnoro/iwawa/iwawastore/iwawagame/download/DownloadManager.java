/*
 * Keeps the game download tasks in memory and in the xUtils database, and starts each download
 * through xUtils HTTP with a ManagerCallback that wraps the caller's DownloadCallback. When a
 * download succeeds, ManagerCallback moves the file, marks the package as installing and starts an
 * InstallGameThread. That thread checks the md5, closes a running copy of the game, unzips into
 * the games folder and posts EventBus events. UI calls, request callbacks and install threads all
 * share the task list, the database rows and the installing list. The methods that add or remove
 * tasks are synchronized on the manager.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.download;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ralnoro.iwawa.iwawastore.R;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentActions;
import com.ralnoro.iwawa.iwawastore.iwawagame.constants.IntentExtras;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.FileInvalidEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.GameInstalledEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.events.StartInstallGameEvent;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GamePlayerService;
import com.ralnoro.iwawa.iwawastore.iwawagame.game.GameScanService;
import com.ralnoro.iwawa.iwawastore.iwawagame.ui.GamePlayerDelegateActivity;
import com.ralnoro.iwawa.iwawastore.utils.DbHelper;
import com.ralnoro.iwawa.iwawastore.utils.DecompressZip;
import com.ralnoro.utils.EncryptUtils;
import com.ralnoro.utils.FileHandle;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.common.util.LogUtil;
import org.xutils.db.converter.ColumnConverterFactory;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DownloadManager {

    private static final int MSG_SHOW_TOAST = 1;

    private Context mContext;
    private DbManager mDbManager;
    /**
     * The int-index methods read positions in this list, so an index stays valid only until the
     * next add or remove.
     */
    private List<DownloadTask> downloadTaskList;
    private List<String> installingGameList;
    /**
     * Every request built here uses this one executor, created with MAX_DOWNLOAD_THREAD (2). That
     * constant is a compile-time constant, so reading it before its declaration still gives 2.
     */
    private final Executor mExecutor = new PriorityExecutor(MAX_DOWNLOAD_THREAD, true);

    private static final int MAX_DOWNLOAD_THREAD = 2;

    static {
        // Lets xUtils store and read the DownloadState column of DownloadTask rows, which the
        // selector, update and save calls here depend on.
        ColumnConverterFactory.registerColumnConverter(DownloadState.class, new DownloadStateConverter());
    }

    /**
     * Restores saved tasks and restarts every one that is not CANCELLED or SUCCESS, failures
     * included. The restarted callbacks record each state; a row that binds them later refreshes.
     */
    DownloadManager(Context appContext) {
        mContext = appContext;
        mDbManager = DbHelper.getDbManager();
        try {
            // If the query throws, the list stays null; a null result is handled the same way
            // below.
            downloadTaskList = mDbManager.selector(DownloadTask.class).findAll();
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        if (downloadTaskList == null) {
            downloadTaskList = new ArrayList<DownloadTask>();
        }
        for (DownloadTask downloadTask : downloadTaskList) {
            // A DbException from one resume is printed, and the loop goes on with the next task.
            if (downloadTask.getState() != DownloadState.CANCELLED && downloadTask.getState() != DownloadState.SUCCESS) {
                try {
                    resumeDownload(downloadTask, new DownloadCallback<File>());
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }

        // Added on the main thread and removed by the install threads.
        installingGameList = Collections.synchronizedList(new ArrayList<String>());
    }

    public int getDownloadTaskListCount() {
        return downloadTaskList.size();
    }

    public DownloadTask getDownloadTask(int at) {
        return downloadTaskList.get(at);
    }

    /**
     * Builds <external storage>/<this app's package>/.download/<fileName>.
     * ManagerCallback.onSuccess moves each finished file here.
     */
    public String getDownloadTarget(String fileName) {
        return Environment.getExternalStorageDirectory().getAbsoluteFile()
                + File.separator + mContext.getPackageName()
                + File.separator + ".download"
                + File.separator + fileName;
    }

    public void updateDownload(DownloadTask downloadTask) throws DbException {
        mDbManager.update(downloadTask);
    }

    /**
     * The request starts before the task is added and saved. saveBindingId inserts the row and
     * writes the generated id back into the task, and the later update calls on that task rely on
     * that id.
     */
    public synchronized DownloadTask addNewDownload(final String url,
                                                    final String fileName,
                                                    final String target,
                                                    final String iconUrl,
                                                    final String packageName,
                                                    final String name,
                                                    final String md5,
                                                    final String versionName,
                                                    final int versionCode,
                                                    final boolean autoResume,
                                                    final boolean autoRename,
                                                    final DownloadCallback<File> callback) throws DbException {
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.setDownloadUrl(url);
        downloadTask.setAutoRename(autoRename);
        downloadTask.setAutoResume(autoResume);
        downloadTask.setFileName(fileName);
        downloadTask.setFileSavePath(target);
        downloadTask.setPackageName(packageName);
        downloadTask.setName(name);
        downloadTask.setMd5(md5);
        downloadTask.setVersionName(versionName);
        downloadTask.setVersionCode(versionCode);
        downloadTask.setIconUrl(iconUrl);

        callback.setDownloadManager(this);
        callback.setDownloadTask(downloadTask);
        ManagerCallback managerCallback = new ManagerCallback(downloadTask, callback);

        downloadTask.setDownloadCallback(managerCallback);
        RequestParams params = new RequestParams(url);
        params.setAutoResume(autoResume);
        params.setAutoRename(autoRename);
        params.setSaveFilePath(target);
        params.setExecutor(mExecutor);
        params.setCancelFast(true);
        Callback.Cancelable cancelable = x.http().get(params, managerCallback);
        callback.setCancelable(cancelable);

        downloadTaskList.add(downloadTask);

        mDbManager.saveBindingId(downloadTask);
        return downloadTask;
    }

    public void resumeDownload(int index, DownloadCallback<File> callback) throws DbException {
        DownloadTask downloadTask = downloadTaskList.get(index);
        resumeDownload(downloadTask, callback);
    }

    /**
     * The task gets a new ManagerCallback, so stop and remove now cancel through callback rather
     * than through any earlier one. WAITING is set in memory before the request starts, and
     * saveOrUpdate writes it afterwards, inserting the row if there was none.
     */
    public synchronized void resumeDownload(DownloadTask downloadTask, final DownloadCallback<File> callback) throws DbException {
        callback.setDownloadManager(this);
        callback.setDownloadTask(downloadTask);
        ManagerCallback managerCallback = new ManagerCallback(downloadTask, callback);
        downloadTask.setDownloadCallback(managerCallback);

        downloadTask.setState(DownloadState.WAITING);

        RequestParams params = new RequestParams(downloadTask.getDownloadUrl());
        params.setAutoResume(downloadTask.isAutoResume());
        params.setAutoRename(downloadTask.isAutoRename());
        params.setSaveFilePath(downloadTask.getFileSavePath());
        params.setExecutor(mExecutor);
        params.setCancelFast(true);
        Callback.Cancelable cancelable = x.http().get(params, managerCallback);
        callback.setCancelable(cancelable);

        mDbManager.saveOrUpdate(downloadTask);
    }

    public void removeDownload(int index) throws DbException {
        DownloadTask downloadTask = downloadTaskList.get(index);
        removeDownload(downloadTask);
    }

    /**
     * cancel reaches the request through ManagerCallback, DownloadCallback and its Cancelable. The
     * file at the save path is then deleted, and the task leaves both the list and the database.
     */
    public synchronized void removeDownload(DownloadTask downloadTask) throws DbException {
        RequestCallback<File> callback = downloadTask.getDownloadCallback();
        if (callback != null) {
            callback.cancel();
        }
        FileHandle.deleteFile(downloadTask.getFileSavePath());
        downloadTaskList.remove(downloadTask);
        mDbManager.delete(downloadTask);
    }

    /**
     * Passes every xUtils event to baseCallback unchanged when one is set. The one exception is
     * onSuccess, which also moves the file and starts the install, using the outer manager's
     * getDownloadTarget, installingGameList and InstallGameThread.
     */
    public class ManagerCallback extends RequestCallback<File> {
        private DownloadCallback<File> baseCallback;
        private DownloadTask downloadTask;

        public DownloadCallback<File> getBaseCallback() {
            return baseCallback;
        }

        public void setBaseCallback(DownloadCallback<File> baseCallback) {
            this.baseCallback = baseCallback;
        }

        private ManagerCallback(DownloadTask downloadTask, DownloadCallback<File> baseCallback) {
            this.baseCallback = baseCallback;
            this.downloadTask = downloadTask;
        }

        public Object getUserTag() {
            return baseCallback == null ? null : baseCallback.getUserTag();
        }

        public void setUserTag(Object userTag) {
            if (baseCallback != null) {
                baseCallback.setUserTag(userTag);
            }
        }

        @Override
        public void cancel() {
            if (baseCallback != null) {
                baseCallback.cancel();
            }
        }

        @Override
        public boolean isCancelled() {
            return baseCallback == null ? false : baseCallback.isCancelled();
        }

        @Override
        public void onWaiting() {
            if (baseCallback != null) {
                baseCallback.onWaiting();
            }
        }

        @Override
        public void onStarted() {
            if (baseCallback != null) {
                baseCallback.onStarted();
            }
        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            if (baseCallback != null) {
                baseCallback.onLoading(total, current, isDownloading);
            }
        }

        @Override
        public void onSuccess(File result) {
            if (baseCallback != null) {
                // The task's path is changed before baseCallback.onSuccess saves the task, so the
                // stored row and the install thread both use the moved location.
                File file = new File(downloadTask.getFileSavePath());
                String zipFilePath = getDownloadTarget(downloadTask.getFileName());
                downloadTask.setFileSavePath(zipFilePath);
                file.renameTo(new File(zipFilePath));

                // The package is marked before baseCallback.onSuccess refreshes the row, so a
                // refresh that checks isGameInstalling already sees it.
                installingGameList.add(downloadTask.getPackageName());
                baseCallback.onSuccess(result);

                InstallGameThread installGameThread = new InstallGameThread(downloadTask);
                installGameThread.start();
            }
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            if (baseCallback != null) {
                baseCallback.onError(ex, isOnCallback);
            }
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            if (baseCallback != null) {
                baseCallback.onCancelled(cex);
            }
        }

        @Override
        public void onFinished() {
            if (baseCallback != null) {
                baseCallback.onFinished();
            }
        }
    }

    /**
     * Verifies and installs one downloaded zip. On a checksum mismatch, an out-of-folder package
     * path, an exception in the unzip block, or success, it calls gameInstalled and then posts
     * FileInvalidEvent or GameInstalledEvent.
     */
    private class InstallGameThread extends Thread {

        private DownloadTask downloadTask;

        public InstallGameThread(DownloadTask downloadTask) {
            this.downloadTask = downloadTask;
        }

        @Override
        public void run() {
            String zipFilePath = downloadTask.getFileSavePath();
            String md5 = EncryptUtils.makeMD5Hex(zipFilePath);
            // A task whose md5 is null always counts as a mismatch, because equalsIgnoreCase(null)
            // returns false.
            if (!md5.equalsIgnoreCase(downloadTask.getMd5())) {
                LogUtil.e("md5校验错误!");
                File file = new File(zipFilePath);
                file.delete();
                gameInstalled(downloadTask.getPackageName());
                EventBus.getDefault().post(new FileInvalidEvent(downloadTask.getPackageName()));
            } else {
                EventBus.getDefault().post(new StartInstallGameEvent(downloadTask.getPackageName()));

                // When the game being updated is the one running, the toast goes through mHandler
                // because this is a worker thread. The loop polls every 100 ms. An interrupt is
                // only printed, so the loop ends only when isGamePlayerProcessRunning returns
                // false.
                if (GamePlayerDelegateActivity.sRunningGamePackage != null
                        && GamePlayerDelegateActivity.sRunningGamePackage.equals(downloadTask.getPackageName())) {
                    Message msg = mHandler.obtainMessage(MSG_SHOW_TOAST, downloadTask.getName());
                    mHandler.sendMessage(msg);

                    //先kill游戏
                    Intent service = new Intent(mContext, GamePlayerService.class);
                    service.setAction(IntentActions.ACTION_KILL_GAME);
                    service.putExtra(IntentExtras.EXTRA_GAME_PACKAGE, downloadTask.getPackageName());
                    mContext.startService(service);

                    //等待游戏外壳关闭
                    while (GamePlayerDelegateActivity.isGamePlayerProcessRunning(mContext)) {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    mContext.stopService(service);
                }

                String installPath = GameScanService.getGameManager(mContext).getGamesInstallPath();
                // path is <install path>/<package>/. A package name that does not resolve to
                // exactly one folder level below the install path is rejected.
                String path = installPath + File.separator + downloadTask.getPackageName() + File.separator;
                if (!isDirectChildOf(installPath + File.separator, path)) {
                    LogUtil.e("invalid package name: " + downloadTask.getPackageName());
                    File file = new File(zipFilePath);
                    file.delete();
                    gameInstalled(downloadTask.getPackageName());
                    EventBus.getDefault().post(new FileInvalidEvent(downloadTask.getPackageName()));
                    return;
                }
                try {
                    // The previous install folder is emptied first, so no file from it survives
                    // alongside the new files.
                    FileHandle.deleteFolder(path);
                    DecompressZip zip = new DecompressZip(zipFilePath, path);
                    zip.unzip();

                    //扫描一下游戏文件
                    Intent scanService = new Intent(mContext, GameScanService.class);
                    mContext.startService(scanService);

                    //给一点点扫描的时间
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The installing mark is cleared before GameInstalledEvent is posted, so its
                    // handlers see isGameInstalling return false.
                    gameInstalled(downloadTask.getPackageName());
                    EventBus.getDefault().post(new GameInstalledEvent(downloadTask.getPackageName(), path));

                    File file = new File(zipFilePath);
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    FileHandle.deleteFolder(path);
                    gameInstalled(downloadTask.getPackageName());
                    EventBus.getDefault().post(new FileInvalidEvent(downloadTask.getPackageName()));
                }
            }
        }
    }

    /**
     * Compares canonical forms, so "." and ".." segments and symbolic links are resolved before
     * the check. With base /g, package com.a gives /g/com.a/, whose parent is /g, so the result is
     * true. Package ../x resolves to /x and package a/b to /g/a/b, so both are false. An
     * IOException counts as false.
     */
    private static boolean isDirectChildOf(String basePath, String childPath) {
        try {
            File base = new File(basePath).getCanonicalFile();
            File parent = new File(childPath).getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    public void stopDownload(int at) throws DbException {
        DownloadTask downloadTask = downloadTaskList.get(at);
        stopDownload(downloadTask);
    }

    /**
     * Marks and saves the task CANCELLED even when no request is running. Because onFinished
     * clears the callback's flag, an ended request is cancelled again.
     */
    public synchronized void stopDownload(DownloadTask downloadTask) throws DbException {
        RequestCallback<File> callback = downloadTask.getDownloadCallback();
        if (callback != null && !callback.isCancelled()) {
            callback.cancel();
        }
        downloadTask.setState(DownloadState.CANCELLED);
        mDbManager.saveOrUpdate(downloadTask);
    }

    /**
     * Tasks with an uncancelled callback are only cancelled here, and their CANCELLED state comes
     * from DownloadCallback.onCancelled if the request reports it. The rest are marked directly,
     * and then the whole list is saved in one call.
     */
    public synchronized void stopAllDownload() throws DbException {
        for (DownloadTask downloadTask : downloadTaskList) {
            RequestCallback<File> callback = downloadTask.getDownloadCallback();
            if (callback != null && !callback.isCancelled()) {
                callback.cancel();
            } else {
                downloadTask.setState(DownloadState.CANCELLED);
            }
        }
        mDbManager.saveOrUpdate(downloadTaskList);
    }

    public synchronized void backupDownloadTaskList() throws DbException {
        mDbManager.saveOrUpdate(downloadTaskList);
    }

    public List<DownloadTask> getDownloadTaskList() {
        return downloadTaskList;
    }

    public List<String> getInstallingGameList() {
        return installingGameList;
    }

    public boolean isGameInstalling(String packageName) {
        return installingGameList.contains(packageName);
    }

    public synchronized void gameInstalled(String packageName) {
        installingGameList.remove(packageName);
    }

    /**
     * The no-argument constructor binds this handler to the looper of the thread that builds the
     * manager. Install threads send MSG_SHOW_TOAST with the game name as obj, and that name fills
     * R.string.updating_game_hint.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    String msgString = mContext.getString(R.string.updating_game_hint, msg.obj);
                    Toast.makeText(mContext, msgString, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
}
