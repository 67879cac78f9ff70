/*
 * Immutable event storing the constructor's packageName argument as gamePackage.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.events;

public class StartInstallGameEvent {
    public final String gamePackage;

    public StartInstallGameEvent(String packageName) {
        this.gamePackage = packageName;
    }
}
