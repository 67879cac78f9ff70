/*
 * Parsed index of category data: a base address and the data file names. The download thread joins
 * each name to the base with a slash, using its default base when this one is empty.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.json;

import java.util.List;

public class AutoCategoryFileList {

    private String baseAddr;

    private List<String> appJsonList;

    public String getBaseAddr() {
        return baseAddr;
    }

    public void setBaseAddr(String baseAddr) {
        this.baseAddr = baseAddr;
    }

    public List<String> getAppJsonList() {
        return appJsonList;
    }

    public void setAppJsonList(List<String> appJsonList) {
        this.appJsonList = appJsonList;
    }
}
