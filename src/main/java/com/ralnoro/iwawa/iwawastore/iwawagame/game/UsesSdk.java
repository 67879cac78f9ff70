/*
 * Holds three SDK-level integers (minimum, maximum, target) and carries them between Android
 * components as a Parcelable. The parcel constructor reads the values in exactly the order
 * writeToParcel writes them, so the two must change together.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.game;

import android.os.Parcel;
import android.os.Parcelable;

public class UsesSdk implements Parcelable {
    private int minSdkVersion;
    private int maxSdkVersion;
    private int targetSdkVersion;

    public UsesSdk() {
    }

    /**
     * Reads min, max, then target, matching writeToParcel; reordering only one side would silently
     * swap the values rather than fail.
     */
    public UsesSdk(Parcel in) {
        this.minSdkVersion = in.readInt();
        this.maxSdkVersion = in.readInt();
        this.targetSdkVersion = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.minSdkVersion);
        dest.writeInt(this.maxSdkVersion);
        dest.writeInt(this.targetSdkVersion);
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public void setMinSdkVersion(int minSdkVersion) {
        this.minSdkVersion = minSdkVersion;
    }

    public int getMaxSdkVersion() {
        return maxSdkVersion;
    }

    public void setMaxSdkVersion(int maxSdkVersion) {
        this.maxSdkVersion = maxSdkVersion;
    }

    public int getTargetSdkVersion() {
        return targetSdkVersion;
    }

    public void setTargetSdkVersion(int targetSdkVersion) {
        this.targetSdkVersion = targetSdkVersion;
    }

    /**
     * Android looks up this static field by the name CREATOR; it rebuilds each instance through
     * the parcel constructor.
     */
    public static final Creator<UsesSdk> CREATOR = new Creator<UsesSdk>() {
        public UsesSdk createFromParcel(Parcel source) {
            return new UsesSdk(source);
        }

        public UsesSdk[] newArray(int size) {
            return new UsesSdk[size];
        }
    };
}
