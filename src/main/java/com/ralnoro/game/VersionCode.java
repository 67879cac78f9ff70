package com.ralnoro.game;

/**
 * The game API range this player runs. A game whose minSdkVersion lies in
 * [getSupportedMinVersion(), getVersion()] can run.
 */
public class VersionCode {
    private static final int VERSION = 2;
    private static final int SUPPORTED_MIN_VERSION = 1;

    public static int getVersion() {
        return VERSION;
    }

    public static int getSupportedMinVersion() {
        return SUPPORTED_MIN_VERSION;
    }
}
