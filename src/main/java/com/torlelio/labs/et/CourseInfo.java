/*
 * Extends a course with drill counts per type and a total computed once in the constructor as the
 * sum of the map's values. A null map gives a total of zero.
 */
package com.torlelio.labs.et;

import java.util.HashMap;

public class CourseInfo extends Course {
	
	private int drillsCount;
	
	private HashMap<String, Integer> typesCount;
	
	public CourseInfo(int courseID, String name, String author,
			String description, int purchased, int courseType, HashMap<String, String> descriptions, HashMap<String, Integer> typesCount) {
		super(courseID, name, author, description, purchased, courseType, descriptions);
		this.drillsCount = 0;
		this.typesCount = typesCount;
		// For {"MPD":3,"DIC":2} the total is 5; later changes to the map do not update
		// drillsCount.
		if(typesCount != null){
			for(Integer i : typesCount.values()){
				drillsCount += i;
			}
		}
	}

	public int getDrillsCount() {
		return drillsCount;
	}
	
	public HashMap<String, Integer> getTypesCount(){
		return this.typesCount;
	}
	
}
