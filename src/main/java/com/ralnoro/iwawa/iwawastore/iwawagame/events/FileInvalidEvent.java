/*
 * Event carrying a game package name; BaseFragment marks that package's download task as failed.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.events;

public class FileInvalidEvent {
    public final String gamePackage;

    public FileInvalidEvent(String gamePackage) {
        this.gamePackage = gamePackage;
    }
}
