/*
 * Event carrying the package name of an app that was uninstalled.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.events;

public class AppUninstalledEvent {

    public final String packageName;

    public AppUninstalledEvent(String packageName) {
        this.packageName = packageName;
    }
}
