package com.torlelio.labs.et;

import java.util.LinkedList;

public interface IDBSelect {
	/**
	 * Get list of course types.
	 * 
	 * @return list
	 */
	public Type[] getTypes();
	
	/**
	 * Get list of difficulty levels.
	 * 
	 * @return list
	 */
	public Difficulty[] getDifficulties();
	
	// STORAGE
	public void setTestMark(int drillID, int mark);
	
	public int getAllPurchased();
	
	public void changeAllPurchased(int state);
	
	public int getCoursePurchaseState(int courseId);
	
	public void changeCoursePurchaseState(int courseId, int state);
	
	/**
	 * Check if purchase info has been updated since application install.
	 * @return
	 */
	public boolean isPurchaseInfoUpdated();
	
	/**
	 * Flag purchase info as updated.
	 */
	public void setPurchaseInfoUpdated();
	
	public boolean getShowRateRequest();
	
	public void setShowRateRequest(boolean value);
	
	/**
	 * Gets course information.
	 * 
	 * @return
	 */
	public CourseInfo getCourseInfo(int courseId);

	// COURSES
	/**
	 * Get list of courses.
	 * 
	 * @return list
	 */
	public Course[] getCourses();

	/**
	 * Get list of courses of given type.
	 * 
	 * @param typeID
	 * @return list
	 */
	public Course[] getCoursesOfType(int typeID);

	// DRILLS

	/**
	 * Get a drill.
	 * 
	 * @param drillID
	 * @return drill
	 */
	public Drill getDrill(int drillID);

	/**
	 * Get a list of drills from a course.
	 * 
	 * @param courseID
	 * @return list
	 */
	public Drill[] getDrillsFromCourse(int courseID);

	/**
	 * Get a list of drills of a certain type.
	 * 
	 * @param typeID
	 * @return list
	 */
	public Drill[] getDrillsOfType(String typeID);

	/**
	 * Get marks.
	 * 
	 * @return marks
	 */
	public Mark[] getMarks();

	// QUESTIONS:

	/**
	 * Get questions associated with a drill.
	 * 
	 * @param drillID
	 * @return questions
	 */
	public Question[] getQuestionsFromDrill(int drillID);

	public Sound getRandomSoundOfType(String soundTypeID,
			LinkedList<Integer> excludeIDs);

	public Sound getRandomSoundOfType(String soundTypeID,
			LinkedList<Integer> excludeIDs, int level);
	
	/**
	 * Flag drill as completed.
	 * @param drillID
	 */
	public void markDrillAsCompleted(int drillID);
}
