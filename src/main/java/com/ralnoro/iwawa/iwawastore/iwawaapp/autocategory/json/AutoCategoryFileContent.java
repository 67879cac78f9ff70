/*
 * Holds one downloaded category data file as parsed from JSON: rows to add, rows to update, and
 * package names to delete. The download thread saves the first two lists and deletes by the third.
 * Any list left out of the JSON stays null and is skipped.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.json;

import com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans.AutoCategoryInfo;

import java.util.List;

public class AutoCategoryFileContent {

    private List<AutoCategoryInfo> addAppList;

    private List<AutoCategoryInfo> updateAppList;

    /**
     * Package names, each used as an AutoCategoryInfo id for deletion.
     */
    private List<String> deleteAppList;

    public List<AutoCategoryInfo> getAddAppList() {
        return addAppList;
    }

    public void setAddAppList(List<AutoCategoryInfo> addAppList) {
        this.addAppList = addAppList;
    }

    public List<AutoCategoryInfo> getUpdateAppList() {
        return updateAppList;
    }

    public void setUpdateAppList(List<AutoCategoryInfo> updateAppList) {
        this.updateAppList = updateAppList;
    }

    public List<String> getDeleteAppList() {
        return deleteAppList;
    }

    public void setDeleteAppList(List<String> deleteAppList) {
        this.deleteAppList = deleteAppList;
    }
}
