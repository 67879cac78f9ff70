/*
 * Carries one activity entry of a game's manifest through Intents or Bundles as a Parcelable.
 * writeToParcel writes the three strings, and CREATOR rebuilds the object through the Parcel
 * constructor, which reads them back in the same order.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.game;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of application.activities in a game's Mainframe.json: the entrance file (name), the
 * start function (launch) and the screen orientation ("portrait" or "landscape").
 */
public class GameActivityInfo implements Parcelable {
    private String name;
    private String launch;
    private String screenOrientation;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public GameActivityInfo() {
    }

    /**
     * Reads name, launch, then screenOrientation, the order writeToParcel writes them.
     */
    public GameActivityInfo(Parcel in) {
        name = in.readString();
        launch = in.readString();
        screenOrientation = in.readString();
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no contents flag is needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor. Because all three values are strings,
        // swapping two writes would swap the fields on the other side without any error.
        dest.writeString(name);
        dest.writeString(launch);
        dest.writeString(screenOrientation);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLaunch() {
        return launch;
    }

    public void setLaunch(String launch) {
        this.launch = launch;
    }

    public String getScreenOrientation() {
        return screenOrientation;
    }

    public void setScreenOrientation(String screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public static final Parcelable.Creator<GameActivityInfo> CREATOR = new Parcelable.Creator<GameActivityInfo>() {
        @Override
        public GameActivityInfo createFromParcel(Parcel source) {
            return new GameActivityInfo(source);
        }

        @Override
        public GameActivityInfo[] newArray(int size) {
            // Parcelable needs this for arrays. The entries start out null.
            return new GameActivityInfo[size];
        }
    };
}
