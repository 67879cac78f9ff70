package com.ralnoro.iwawa.iwawastore.iwawaapp.app;

/**
 * One age group of the app store: its id, its age range and the address of its app list.
 */
public class AgeStep {
    private String id;
    private String appsUrl;
    private AgeRange ageRange;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppsUrl() {
        return appsUrl;
    }

    public void setAppsUrl(String appsUrl) {
        this.appsUrl = appsUrl;
    }

    public AgeRange getAgeRange() {
        return ageRange;
    }

    public void setAgeRange(AgeRange ageRange) {
        this.ageRange = ageRange;
    }
}
