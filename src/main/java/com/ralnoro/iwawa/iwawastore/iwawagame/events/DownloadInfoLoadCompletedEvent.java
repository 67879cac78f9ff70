/*
 * Event carrying a raw result string that BaseFragment parses as a JSON array of DownloadInfo.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.events;

public class DownloadInfoLoadCompletedEvent {
    public final String result;

    public DownloadInfoLoadCompletedEvent(String result) {
        this.result = result;
    }
}
