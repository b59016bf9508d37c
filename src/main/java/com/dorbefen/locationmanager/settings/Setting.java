package com.dorbefen.locationmanager.settings;

/**
 * One entry of {@link Settings#settingsList}: its preference key, value type, default, optional
 * setter method name and minimum, and how it is loaded.
 */
public class Setting {
    public String key;
    public int type;
    public Object defaultValue;
    public String setter;
    public Object minValue;
    /**
     * Both flags default to false, so an entry loads normally unless set.
     */
    public boolean skipLoad;
    public boolean preserveExisting;
}
