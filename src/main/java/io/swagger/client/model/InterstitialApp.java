/*
 * Carries one interstitial entry, decoded by Gson through its field names: a package name and two
 * image addresses, one for each orientation. A field whose key is absent stays null, so code
 * choosing a thumbnail must allow either to be missing.
 */
package io.swagger.client.model;

/**
 * An app shown full-window, with a landscape and a portrait thumbnail.
 */
public class InterstitialApp {

    private String packageName;
    private String thumbnailUrl;
    private String portraitThumbnailUrl;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPortraitThumbnailUrl() {
        return portraitThumbnailUrl;
    }

    public void setPortraitThumbnailUrl(String portraitThumbnailUrl) {
        this.portraitThumbnailUrl = portraitThumbnailUrl;
    }
}
