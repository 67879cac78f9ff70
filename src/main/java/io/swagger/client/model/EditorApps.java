package io.swagger.client.model;

import java.util.List;

/**
 * The editor's picks, shown as a banner.
 */
public class EditorApps {

    private List<App> apps;

    public List<App> getApps() {
        return apps;
    }

    public void setApps(List<App> apps) {
        this.apps = apps;
    }
}
