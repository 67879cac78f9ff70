package com.ralnoro.iwawa.iwawastore.iwawagame.download;

/**
 * State of a download task. DownloadStateConverter stores the ordinal, so new states go at the end.
 */
public enum DownloadState {
    WAITING,
    STARTED,
    LOADING,
    FAILURE,
    CANCELLED,
    SUCCESS
}
