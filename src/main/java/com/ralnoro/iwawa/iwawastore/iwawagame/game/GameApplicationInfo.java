/*
 * Models the "application" object of a game's Mainframe.json as parsed by fastjson, plus
 * packageName and installPath, which are set after parsing and left out of the JSON. It is
 * Parcelable, and its fields are written and read in one fixed order. loadLabel treats the JSON
 * label as a key and resolves it through locale-specific string files under installPath. The icon
 * methods prefer a size-specific png and fall back to the plain one.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.ralnoro.iwawa.iwawastore.utils.IOUtils;
import com.ralnoro.iwawa.iwawastore.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.xutils.image.ImageDecoder;

public class GameApplicationInfo implements Parcelable {
    public static final String SCREEN_ORIENTATION_PORTRAIT = "portrait";
    public static final String SCREEN_ORIENTATION_LANDSCAPE = "landscape";

    private String icon;
    private String labelRes;
    /**
     * Parceled through GameActivityInfo.CREATOR as a typed array.
     */
    private GameActivityInfo[] activities;
    /* 以下两个选项不存储在 Mainframe.json 中 */
    private transient String packageName;
    /**
     * Paths below are joined by plain concatenation, so installPath must end with a separator, as
     * GameManager.parseGameInfo ensures. For example, ".../a.b/" + "res/icon/" + icon.
     */
    private transient String installPath;

    public GameApplicationInfo() {
    }

    /**
     * The read order must exactly match writeToParcel, or fields are filled with the wrong values.
     */
    public GameApplicationInfo(Parcel in) {
        icon = in.readString();
        labelRes = in.readString();
        activities = in.createTypedArray(GameActivityInfo.CREATOR);
        packageName = in.readString();
        installPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the contract with the Parcel constructor above; change both together.
        dest.writeString(icon);
        dest.writeString(labelRes);
        dest.writeTypedArray(activities, flags);
        dest.writeString(packageName);
        dest.writeString(installPath);
    }

    public static final Parcelable.Creator<GameApplicationInfo> CREATOR = new Parcelable.Creator<GameApplicationInfo>() {
        @Override
        public GameApplicationInfo createFromParcel(Parcel source) {
            return new GameApplicationInfo(source);
        }

        @Override
        public GameApplicationInfo[] newArray(int size) {
            return new GameApplicationInfo[size];
        }
    };

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The JSON key "label" maps here; its value is a key into the string files, not display text.
     */
    @JSONField(name = "label")
    public String getLabelRes() {
        return labelRes;
    }
    @JSONField(name = "label")
    public void setLabelRes(String labelRes) {
        this.labelRes = labelRes;
    }

    public GameActivityInfo[] getActivities() {
        return activities;
    }

    public void setActivities(GameActivityInfo[] activities) {
        this.activities = activities;
    }

    /**
     * serialize=false keeps the package name out of the JSON output; GameInfo and GameManager set
     * it after parsing.
     */
    @JSONField(serialize = false)
    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @JSONField(serialize = false)
    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String path) {
        this.installPath = path;
    }

    /**
     * Returns packageName when labelRes or installPath is empty, when no string file exists or has
     * the key, or on any exception, since the catch is empty. For locale zh_CN it tries
     * res/values/string-zh-rCN.json, then string-zh.json, then string.json.
     */
    public String loadLabel(Context context) {
        String label;
        if (TextUtils.isEmpty(labelRes) || TextUtils.isEmpty(installPath)) {
            label = packageName;
        } else {
            // Set before the try so that any failure inside still returns the package name.
            label = packageName;
            try {
                Locale locale = context.getResources().getConfiguration().locale;
                String stringPathPrefix = installPath + "res/values/string";
                File stringFile = new File(stringPathPrefix + "-" + locale.getLanguage() + "-r" + locale.getCountry() + ".json");
                if (!stringFile.exists()) {
                    stringFile = new File(stringPathPrefix + "-" + locale.getLanguage() + ".json");
                    if (!stringFile.exists()) {
                        stringFile = new File(stringPathPrefix + ".json");
                    }
                }
                // This is checked again because the last fallback, string.json, may also be
                // missing.
                if (stringFile.exists()) {
                    String stringContent = IOUtils.readFileToString(stringFile);
                    if (stringContent != null) {
                        JSONObject jsonObject = JSON.parseObject(stringContent);
                        if (jsonObject != null) {
                            String tmpLabel = jsonObject.getString(labelRes);
                            if (tmpLabel != null) {
                                label = tmpLabel;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return label;
    }

    public Bitmap loadIcon(Context context) {
        return loadIconForDensity(Utils.getDensityName(context));
    }

    /**
     * Returns null when icon or installPath is empty, or when decoding throws IOException. If
     * Utils.getIconSize returns 96 for icon "logo", it tries res/icon/logo-96.png, then
     * res/icon/logo.png; a result of -1 skips the sized file.
     */
    public Bitmap loadIconForDensity(String density) {
        Bitmap result = null;
        if (!TextUtils.isEmpty(icon) && !TextUtils.isEmpty(installPath)) {
            String iconPathPrefix = installPath + "res/icon/" + icon;
            int size = Utils.getIconSize(density);
            File iconFile = null;
            if (size != -1) {
                iconFile = new File(iconPathPrefix + "-" + size + ".png");
            }
            if (iconFile == null || !iconFile.exists()) {
                iconFile = new File(iconPathPrefix + ".png");
            }
            try {
                result = ImageDecoder.decodeBitmap(iconFile, null, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String getIconPath(Context context) {
        return getIconPathForDensity(Utils.getDensityName(context));
    }

    /**
     * Uses the same file choice as loadIconForDensity but without decoding, so it returns the
     * fallback's absolute path even when that file does not exist.
     */
    public String getIconPathForDensity(String density) {
        String path = null;
        if (!TextUtils.isEmpty(icon) && !TextUtils.isEmpty(installPath)) {
            String iconPathPrefix = installPath + "res/icon/" + icon;
            int size = Utils.getIconSize(density);
            File iconFile = null;
            if (size != -1) {
                iconFile = new File(iconPathPrefix + "-" + size + ".png");
            }
            if (iconFile == null || !iconFile.exists()) {
                iconFile = new File(iconPathPrefix + ".png");
            }
            path = iconFile.getAbsolutePath();
        }
        return path;
    }
}
