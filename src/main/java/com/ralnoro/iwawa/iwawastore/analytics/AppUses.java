package com.ralnoro.iwawa.iwawastore.analytics;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Run count of one game ("iwawa") or Android app ("android"). interval holds the time of the
 * previous run in milliseconds, and 0 means no earlier run.
 */
@Table(name = "app_uses")
public class AppUses {
    @Column(name = "id", isId = true, autoGen = true)
    private int id;

    @Column(name = "packageName")
    private String packageName;

    @Column(name = "type")
    private String type;

    @Column(name = "count")
    private int count;

    @Column(name = "interval")
    private long interval;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
