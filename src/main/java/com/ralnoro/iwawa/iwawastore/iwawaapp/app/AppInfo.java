package com.ralnoro.iwawa.iwawastore.iwawaapp.app;

import android.text.TextUtils;

import java.text.Collator;
import java.util.Comparator;

/**
 * One app of the app store. age is the id of the AgeStep the app belongs to.
 */
public class AppInfo {
    private String packageName;
    private String name;
    private String iconUrl;
    private String category;
    private String age;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    /**
     * Orders apps by the name shown, with the default locale's collation. An app with no name is
     * shown, and so sorted, by its package name.
     */
    public static class DisplayNameComparator implements Comparator<AppInfo> {
        private final Collator mCollator = Collator.getInstance();

        public DisplayNameComparator() {
        }

        @Override
        public int compare(AppInfo lhs, AppInfo rhs) {
            return mCollator.compare(displayName(lhs), displayName(rhs));
        }

        private static String displayName(AppInfo info) {
            return TextUtils.isEmpty(info.getName()) ? info.getPackageName() : info.getName();
        }
    }
}
