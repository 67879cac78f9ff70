/*
 * A RecyclerView row that holds one DownloadTask and redraws from it. update stores the task and
 * then calls the subclass's refresh.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.download;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseDownloadViewHolder extends RecyclerView.ViewHolder {

    protected DownloadTask downloadTask;

    public BaseDownloadViewHolder(View itemView) {
        super(itemView);
        // Runs inside the super constructor, so an override must not rely on the subclass's own
        // field initializers, which have not run yet.
        setupView(itemView);
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public void setDownloadTask(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    public void update(DownloadTask downloadTask) {
        this.downloadTask = downloadTask;
        refresh();
    }

    protected void setupView(View itemView) {}

    public abstract void refresh();
}
