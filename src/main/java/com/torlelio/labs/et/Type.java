/*
 * Holds a type's name, description, mark info and about text, plus a map of about texts keyed by
 * "About" followed by a language code.
 */
package com.torlelio.labs.et;

import java.util.HashMap;

public class Type {
	private String name;
	private String description;
    private String markInfo;
    private String about;

    private HashMap<String, String> abouts;

	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
    public String getMarkInfo() {
        return markInfo;
    }


    public String getAbout() {
        return about;
    }
    /**
     * Looks up "About" plus the language, e.g. AboutDE, falls back to the plain "About" key, and
     * returns null when both are missing.
     */
    public String getLocalizedAbout(String language) {
        String localizedAbout = abouts.get("About" + language);
        if (localizedAbout == null) {
            localizedAbout = abouts.get("About");
        }
        return localizedAbout;
    }

    public Type(String name, String description, String markInfo, String about, HashMap<String, String> localizedAbout)
	{
		this.name = name;
		this.description = description;
		this.markInfo = markInfo;
		this.about = about;
        this.abouts = localizedAbout;
	}
}
