/*
 * Holds one app from the promotion server's JSON as four strings. Gson fills the private fields by
 * their names through JsonUtil, and any key the JSON leaves out stays null, so callers of these
 * getters must allow null.
 */
package io.swagger.client.model;

/**
 * An app listed by the promotion server.
 */
public class App {

    private String packageName;
    private String name;
    private String description;
    private String iconUrl;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
