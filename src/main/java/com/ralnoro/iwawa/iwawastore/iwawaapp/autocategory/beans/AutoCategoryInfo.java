package com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One Android app recommended for children, keyed by package name, with the category the server
 * gives it. Rows come from the server's auto-category files. (xUtils cannot create a table whose
 * only column is the key.)
 */
@Table(name = "auto_category_info")
public class AutoCategoryInfo {
    @Column(name = "packageName", isId = true, autoGen = false)
    private String packageName;

    @Column(name = "category")
    private String category;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
