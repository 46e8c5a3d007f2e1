/*
 * Holds one difficulty row (its ID, description, colour code and About text) plus its localized
 * About texts, keyed by column name.
 */
package com.torlelio.labs.et;

import java.util.HashMap;

public class Difficulty
{
	private int difficultyID;
	private String description;
	private String colorHex;
	private String about;
	private HashMap<String, String> abouts;

	public Difficulty(int difficultyID,
					  String description,
					  String colorHex,
					  String about,
					  HashMap<String, String> abouts)
	{
		this.difficultyID = difficultyID;
		this.description = description;
		this.colorHex = colorHex;
		this.about = about;
		this.abouts = abouts;
	}

	public int getDifficultyID()
	{
		return difficultyID;
	}

	public String getDescription()
	{
		return description;
	}

	public String getColorHex()
	{
		return colorHex;
	}

	public String getAbout()
	{
		return about;
	}

	/**
	 * Looks up About plus the language code, so ENG gives AboutENG; a missing or null entry falls
	 * back to the plain About entry, and the map must not be null.
	 */
	public String getLocalizedAbout(String language)
	{
		String s = abouts.get("About" + language);

		return s == null ? abouts.get("About") : s;
	}
}
