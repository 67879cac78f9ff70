package com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.beans;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One auto-category file already downloaded and applied, keyed by its name, with the time it was
 * applied. (xUtils cannot create a table whose only column is the key.)
 */
@Table(name = "auto_category_file")
public class AutoCategoryFile {
    @Column(name = "fileName", isId = true, autoGen = false)
    private String fileName;

    @Column(name = "appliedTime")
    private long appliedTime = System.currentTimeMillis();

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
