/*
 * Immutable record of one sound, holding its type, description, file path and level, each set once
 * by the constructor and read through getters, alongside named constants for the type strings.
 */
package com.torlelio.labs.et;

public class Sound {
    public static final String WRONG_TYPE = "wrong";
    public static final String GOOD_TYPE = "good";
    public static final String FUNNY_GOOD_TYPE = "funny_good";
    public static final String FUNNY_WRONG_TYPE = "funny_wrong";
    public static final String MARK_PREFIX_TYPE = "mark_";
    public static final String DRILL_END_TYPE = "drillEnd";
    public static final String DRILL_STOP_TYPE = "drillStop";


    private String type;
    private String description;
    private String path;
    private int level;

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Stores the values as given, with no checks, so a null is kept as null.
     */
    public Sound(String type, String description, String path, int level)
    {
        this.type = type;
        this.description = description;
        this.path = path;
        this.level = level;
    }

}
