/*
 * Holds one catalogue entry's fields with no logic and no checks. Each field is stored and
 * returned exactly as set, and numeric fields default to 0 until they are set.
 */
package com.ralnoro.iwawa.iwawastore.iwawagame.download;

/**
 * One game of the store catalogue, read from the server's JSON. minAge and maxAge bound the ages
 * the game suits, both inclusive.
 */
public class DownloadInfo {
    private String packageName;
    private String name;
    private String iconUrl;
    private String downloadUrl;
    /**
     * Checksum kept as the text the server sends.
     */
    private String md5;
    /**
     * The version text, kept apart from the numeric versionCode.
     */
    private String versionName;
    private int versionCode;
    private String category;
    /**
     * The bounds are inclusive. With minAge 3 and maxAge 6, a six-year-old fits and a
     * seven-year-old does not.
     */
    private int minAge;
    /**
     * When the JSON gives no value, both ages stay 0, which makes the range [0, 0].
     */
    private int maxAge;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }
}
