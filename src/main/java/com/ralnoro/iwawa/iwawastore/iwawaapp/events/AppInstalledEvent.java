/*
 * Event carrying the package name of an app that was installed.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.events;

public class AppInstalledEvent {

    public final String packageName;

    public AppInstalledEvent(String packageName) {
        this.packageName = packageName;
    }
}
