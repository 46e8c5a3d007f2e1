/*
 * Holds one test mark: its ID, a default description, a colour string and a map of descriptions
 * keyed by locale. getLocalizedDescription falls back to the map's plain entry when no entry
 * exists for the requested locale.
 */
package com.torlelio.labs.et;

import java.util.HashMap;

/* A helper class for a specific mark in tests */
public class Mark {
    private int markID;
    private String description;
    private String colorHex;
    private HashMap<String, String> descriptions;

    public Mark(int id, String description, String colorHex,
                HashMap<String, String> localizedDescriptionsMap) {
        this.markID = id;
        this.description = description;
        this.colorHex = colorHex;
        this.descriptions = localizedDescriptionsMap;
    }

    public int getMarkID() {
        return markID;
    }

    public String getDescription() {
        return description;
    }

    public String getColorHex() {
        return colorHex;
    }

    /**
     * Looks up "Description" plus the locale, so "en" reads "Descriptionen", then falls back to
     * the "Description" entry; the result is null if neither key is present.
     */
    public String getLocalizedDescription(String locale) {
        String localizedDescription = descriptions.get("Description" + locale);
        if (localizedDescription == null) {
            localizedDescription = descriptions.get("Description");
        }
        return localizedDescription;
    }
}
