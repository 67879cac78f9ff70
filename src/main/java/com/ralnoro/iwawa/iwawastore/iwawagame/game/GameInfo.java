/*
 * Top-level model of a game's Mainframe.json, mapped by fastjson through the keys "package",
 * "application" and "uses_sdk", with installPath set after parsing. The package-name and
 * install-path setters push their values into the nested GameApplicationInfo when it is present,
 * so label and icon lookups can be delegated to it. It is Parcelable in a fixed field order.
 * DisplayNameComparator orders games by their loaded labels using the locale's collator.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONField;

import java.text.Collator;
import java.util.Comparator;

public class GameInfo implements Parcelable {

    private String packageName;
    private int versionCode;
    private String versionName;
    /**
     * This is null when the JSON has no "application" object; the delegating methods below then
     * fall back or return null.
     */
    private GameApplicationInfo applicationInfo;
    private UsesSdk usesSdk;

    private transient String installPath;

    public GameInfo() {
    }

    /**
     * Private and reached only through CREATOR; the read order mirrors writeToParcel.
     */
    private GameInfo(Parcel in) {
        packageName = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        // Nested parcelables need a class loader to be recreated.
        applicationInfo = in.readParcelable(GameApplicationInfo.class.getClassLoader());
        usesSdk = in.readParcelable(UsesSdk.class.getClassLoader());
        installPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeParcelable(applicationInfo, flags);
        dest.writeParcelable(usesSdk, flags);
        dest.writeString(installPath);
    }

    public static final Parcelable.Creator<GameInfo> CREATOR = new Parcelable.Creator<GameInfo>() {
        @Override
        public GameInfo createFromParcel(Parcel source) {
            return new GameInfo(source);
        }

        @Override
        public GameInfo[] newArray(int size) {
            return new GameInfo[size];
        }
    };

    @JSONField(name = "package")
    public String getPackageName() {
        return packageName;
    }

    /**
     * The copy into applicationInfo happens only if it is already set. During JSON parsing this
     * setter may run before setApplicationInfo, which is why GameManager.parseGameInfo sets the
     * nested package name again.
     */
    @JSONField(name = "package")
    public void setPackageName(String packageName) {
        this.packageName = packageName;
        if (applicationInfo != null) {
            applicationInfo.setPackageName(packageName);
        }
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @JSONField(name = "application")
    public GameApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    @JSONField(name = "application")
    public void setApplicationInfo(GameApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    /**
     * Creates an empty UsesSdk on first access, so callers never get null even when the JSON
     * lacked "uses_sdk".
     */
    @JSONField(name = "uses_sdk")
    public UsesSdk getUsesSdk() {
        if (usesSdk == null) {
            usesSdk = new UsesSdk();
        }
        return usesSdk;
    }

    @JSONField(name = "uses_sdk")
    public void setUsesSdk(UsesSdk usesSdk) {
        this.usesSdk = usesSdk;
    }

    @JSONField(serialize = false)
    public String getInstallPath() {
        return installPath;
    }

    /**
     * Copies the path into applicationInfo only if it exists at call time; setting the application
     * later does not copy it.
     */
    public void setInstallPath(String path) {
        this.installPath = path;
        if (applicationInfo != null) {
            applicationInfo.setInstallPath(path);
        }
    }

    /**
     * With no application info, the package name serves as the label.
     */
    public String loadLabel(Context context) {
        return applicationInfo != null ? applicationInfo.loadLabel(context) : packageName;
    }

    public Bitmap loadIcon(Context context) {
        return applicationInfo != null ? applicationInfo.loadIcon(context) : null;
    }

    public Bitmap loadIconForDensity(String density) {
        return applicationInfo != null ? applicationInfo.loadIconForDensity(density) : null;
    }

    public String getIconPathForDensity(String density) {
        return applicationInfo != null ? applicationInfo.getIconPathForDensity(density) : null;
    }

    /**
     * Collator PRIMARY strength ignores case and accent differences, so "a" and "A" compare equal.
     */
    public static class DisplayNameComparator implements Comparator<GameInfo> {
        private final Collator mCollator;
        private Context mContext;

        public DisplayNameComparator(Context context) {
            mCollator = Collator.getInstance();
            mContext = context;
            mCollator.setStrength(Collator.PRIMARY);
        }

        @Override
        public final int compare(GameInfo a, GameInfo b) {
            // Each comparison calls loadLabel, which reads the label string files from disk, so a
            // sort repeats that file access many times.
            CharSequence sa = a.getApplicationInfo().loadLabel(mContext);
            CharSequence sb = b.getApplicationInfo().loadLabel(mContext);
            return mCollator.compare(sa.toString(), sb.toString());
        }

    }
}
