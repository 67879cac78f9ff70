/*
 * Receives xUtils request events for one download and copies them into its DownloadTask. Each
 * event sets a DownloadState, saves the task through DownloadManager.updateDownload and refreshes
 * the bound view holder if it is still alive. setDownloadManager and setDownloadTask must be
 * called before the request reports anything, and setCancelable after the request starts. cancel
 * and isCancelled work on a local flag that onFinished clears.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.download;

import java.lang.ref.WeakReference;

import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

/**
 * Writes each state change to the task, persists it and refreshes the bound row. The manager
 * hands it the task when it builds the request; a row bound later through setUserTag refreshes.
 */
public class DownloadCallback<T> extends RequestCallback<T> {
    private Callback.Cancelable cancelable;
    private boolean cancelled = false;
    private Object userTag;
    private DownloadTask downloadTask;
    private DownloadManager downloadManager;

    public DownloadCallback() {
    }

    @Override
    public void onWaiting() {
        // Events that arrive before a task is set are ignored. A failed save is only logged, and
        // the row still refreshes from the in-memory task.
        if (downloadTask != null) {
            try {
                downloadTask.setState(DownloadState.WAITING);
                downloadManager.updateDownload(downloadTask);
            } catch (DbException ex) {
                LogUtil.e(ex.getMessage(), ex);
            }
            refreshItem();
        }
    }

    @Override
    public void onStarted() {
        if (downloadTask != null) {
            try {
                downloadTask.setState(DownloadState.STARTED);
                downloadManager.updateDownload(downloadTask);
            } catch (DbException ex) {
                LogUtil.e(ex.getMessage(), ex);
            }
            refreshItem();
        }
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
        // Progress with isDownloading false is dropped. For example, total 1000 and current 250
        // store a file length of 1000 and a progress of 250.
        if (isDownloading && downloadTask != null) {
            try {
                downloadTask.setState(DownloadState.LOADING);
                downloadTask.setFileLength(total);
                downloadTask.setProgress(current);
                downloadManager.updateDownload(downloadTask);
            } catch (DbException ex) {
                LogUtil.e(ex.getMessage(), ex);
            }
            refreshItem();
        }
    }

    @Override
    public void cancel() {
        // The flag is set even before a Cancelable exists, so isCancelled reports true at once.
        cancelled = true;
        if (cancelable != null) {
            cancelable.cancel();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void onSuccess(T result) {
        if (downloadTask != null) {
            // Every DownloadCallback instance shares this class lock, so tasks that end at the
            // same moment save and refresh one at a time.
            synchronized (DownloadCallback.class) {
                try {
                    downloadTask.setState(DownloadState.SUCCESS);
                    downloadManager.updateDownload(downloadTask);
                } catch (DbException ex) {
                    LogUtil.e(ex.getMessage(), ex);
                }
                refreshItem();
            }
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        if (downloadTask != null) {
            synchronized (DownloadCallback.class) {
                try {
                    downloadTask.setState(DownloadState.FAILURE);
                    downloadManager.updateDownload(downloadTask);
                } catch (DbException e) {
                    LogUtil.e(e.getMessage(), e);
                }
                refreshItem();
            }
        }
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        if (downloadTask != null) {
            synchronized (DownloadCallback.class) {
                try {
                    downloadTask.setState(DownloadState.CANCELLED);
                    downloadManager.updateDownload(downloadTask);
                } catch (DbException ex) {
                    LogUtil.e(ex.getMessage(), ex);
                }
                refreshItem();
            }
        }
    }

    @Override
    public void onFinished() {
        // After every request ends, including a cancelled one, isCancelled is false again.
        cancelled = false;
    }

    /**
     * userTag must be a WeakReference to a BaseDownloadViewHolder; any other type throws
     * ClassCastException and null throws NullPointerException. A live holder's task replaces this
     * callback's task.
     */
    public void setUserTag(Object userTag) {
        this.userTag = userTag;
        WeakReference<BaseDownloadViewHolder> tag = (WeakReference<BaseDownloadViewHolder>) userTag;
        BaseDownloadViewHolder holder = tag.get();
        if (holder != null)
            downloadTask = holder.getDownloadTask();
    }

    public Object getUserTag() {
        return userTag;
    }

    public void setCancelable(Callback.Cancelable cancelable) {
        this.cancelable = cancelable;
    }

    public void setDownloadManager(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    /**
     * Does nothing when no tag is bound or when the holder has been collected.
     */
    private void refreshItem() {
        if (userTag != null) {
            WeakReference<BaseDownloadViewHolder> tag = (WeakReference<BaseDownloadViewHolder>) userTag;
            BaseDownloadViewHolder holder = tag.get();
            if (holder != null) {
                holder.refresh();
            }
        }
    }
}
