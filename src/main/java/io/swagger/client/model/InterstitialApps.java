package io.swagger.client.model;

import java.util.List;

/**
 * The apps that may be shown as an interstitial.
 */
public class InterstitialApps {

    private List<InterstitialApp> apps;

    public List<InterstitialApp> getApps() {
        return apps;
    }

    public void setApps(List<InterstitialApp> apps) {
        this.apps = apps;
    }
}
