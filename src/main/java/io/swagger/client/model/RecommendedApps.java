/*
 * Pairs a heading with its app list, both decoded by Gson; either one is null when the server
 * leaves its key out.
 */
package io.swagger.client.model;

import java.util.List;

/**
 * The titled list of recommended apps.
 */
public class RecommendedApps {

    private String title;
    private List<App> apps;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<App> getApps() {
        return apps;
    }

    public void setApps(List<App> apps) {
        this.apps = apps;
    }
}
