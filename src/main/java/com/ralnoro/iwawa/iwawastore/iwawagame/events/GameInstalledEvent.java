/*
 * Event carrying a game package and install path; BaseFragment only reads the package, which it
 * passes to the download manager.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.events;

public class GameInstalledEvent {
    public final String gamePackage;
    public final String gamePath;

    public GameInstalledEvent(String gamePackage, String gamePath) {
        this.gamePackage = gamePackage;
        this.gamePath = gamePath;
    }
}
