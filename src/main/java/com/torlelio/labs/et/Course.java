/*
 * Holds one course's data: id, name, author, a default description, integer codes for purchase
 * state and course type, and a map of description texts keyed by language. All fields are set once
 * in the constructor and exposed only through getters.
 */
package com.torlelio.labs.et;

import java.util.HashMap;

public class Course {
	
	public static final int COURSE_UNPURCHASED = 0;
	public static final int COURSE_PURCHASED = 1;
	public static final int COURSE_PURCHASE_PENDING = 2;
	
	public static final int COURSE_TYPE_NORMAL = 0;
	public static final int COURSE_TYPE_DIFFICULTY = 1;
	
	private int courseID;
	private String name;
	private String author;
	private String description;
	private int purchased;
	private int courseType;
	
	/**
	 * Keys are "Description" followed by a language suffix, plus a plain "Description" entry used
	 * as fallback.
	 */
	private HashMap<String, String> descriptions;
	
	public Course(int courseID, String name, String author, String description, int purchased, int courseType, HashMap<String, String> descriptions){
		this.courseID = courseID;
		this.name = name;
		this.author = author;
		this.description = description;
		this.purchased = purchased;
		this.courseType = courseType;
		this.descriptions = descriptions;
	}
	
	public int getCourseID(){
		return this.courseID;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getAuthor(){
		return this.author;
	}
	
	public String getDescription(){
		return this.description;
	}

	public int getPurchased(){
		return this.purchased;
	}
	
	public int getCourseType(){
		return this.courseType;
	}

	/**
	 * With the suffix "_fr", this looks up "Description_fr" and falls back to "Description" when
	 * that key is absent. The descriptions map must not be null.
	 */
	public String getLocalizedDescription(String lang_specifier){
		String result = descriptions.get("Description" + lang_specifier);
		return (result == null)? descriptions.get("Description") : result;
	}

	
}
