/*
 * Carries one download's request data, target file, game identity and progress between the
 * download code and the xUtils table download_task. Every field except downloadCallback has a
 * column, so saving a row stores the URL, file, resume and rename flags, length, progress and
 * state. The callback is not stored and has to be attached again to a task read back from the
 * table. Setters change only this object, and the row keeps its old values until the task is saved
 * again.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.download;

import java.io.File;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One game download, saved as a table row. The id is generated when the row is first saved. The
 * request callback lives only in memory.
 */
@Table(name = "download_task")
public class DownloadTask {
    @Column(name = "id", isId = true, autoGen = true)
    private long id;

    @Column(name = "downloadUrl")
    private String downloadUrl;

    @Column(name = "fileName")
    private String fileName;

    @Column(name = "fileSavePath")
    private String fileSavePath;

    @Column(name = "packageName")
    private String packageName;

    @Column(name = "name")
    private String name;

    @Column(name = "md5")
    private String md5;

    @Column(name = "versionName")
    private String versionName;

    @Column(name = "versionCode")
    private int versionCode;

    @Column(name = "iconUrl")
    private String iconUrl;

    @Column(name = "autoResume")
    private boolean autoResume;

    @Column(name = "autoRename")
    private boolean autoRename;

    /**
     * Together, fileLength and progress give the fraction done: progress 512 of fileLength 1024 is
     * half. fileLength stays 0 until it is set, so code that divides by it has to check for 0
     * first.
     */
    @Column(name = "fileLength")
    private long fileLength;

    /**
     * This is stored with the row, so a task read back keeps the progress of its last save.
     */
    @Column(name = "progress")
    private long progress;

    /**
     * A new task's request starts at once, so it begins as WAITING.
     */
    @Column(name = "state")
    private DownloadState state = DownloadState.WAITING;

    private RequestCallback<File> downloadCallback;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public void setFileSavePath(String fileSavePath) {
        this.fileSavePath = fileSavePath;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isAutoResume() {
        return autoResume;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public boolean isAutoRename() {
        return autoRename;
    }

    public void setAutoRename(boolean autoRename) {
        this.autoRename = autoRename;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public DownloadState getState() {
        return state;
    }

    /**
     * This changes only the object. The stored state stays the same until the row is updated, so
     * after a restart a task comes back in its last saved state.
     */
    public void setState(DownloadState state) {
        this.state = state;
    }

    public RequestCallback<File> getDownloadCallback() {
        return downloadCallback;
    }

    public void setDownloadCallback(RequestCallback<File> downloadCallback) {
        this.downloadCallback = downloadCallback;
    }
}
