/*
 * Immutable event holding an integer exception code and a message string, both fixed when the
 * event is constructed.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.events;

public class DownloadInfoLoadFailedEvent {
    public final int exceptionCode;
    public final String message;

    public DownloadInfoLoadFailedEvent(int exceptionCode, String msg) {
        this.exceptionCode = exceptionCode;
        this.message = msg;
    }
}
