/*
 * Checks whether the media files a drill refers to can be found, either as bundled assets or under
 * the app's internal files directory. isAllContentAvailable stores the drill and context in static
 * fields and picks a check method by reflection from the drill's type name. It clears those fields
 * again whether the check returns or throws. The per-type methods combine the instruction,
 * question and answer checks. Each of those treats a null or empty path as nothing to check and
 * fails on the first path found in neither place.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentChecker {

	private static final String SOUNDS_DIRECTORY = "sounds/";
	private static final String PICTURES_DIRECTORY = "img/";
	
	/**
	 * Both are set only for the length of one isAllContentAvailable call; the helper methods read
	 * them instead of taking parameters, so they work only between the assignment and clean().
	 */
	private static Drill drill;
	private static Context context;
	
	public static boolean isAllContentAvailable(Drill drill, Context context) throws IllegalArgumentException{
		ContentChecker.drill = drill;
		ContentChecker.context = context;
		
		boolean res;
		try {
			// Each drill type has its own check method, named "check" + type name
			final String drillTypeName = drill.getTypeName();
			// For a type name "MPD" this finds checkMPD; a type with no matching method throws
			// NoSuchMethodException, which is caught below and rethrown as
			// IllegalArgumentException. The receiver is null because the check methods are static.
			final Method checkMethod = ContentChecker.class.getDeclaredMethod("check" + drillTypeName);
			res = (boolean)checkMethod.invoke(null);
		} catch (Exception e) {
			Log.e("ContentChecker", e.getClass().getName() + ": " + e.getMessage());
			// clean() runs on the failure path as well as after success, so the Context is not
			// held past the call.
			clean();
			throw new IllegalArgumentException();
		}
		
		clean();
		return res;
	}

	/**
	 * STM and WRD drills have no media to look for, so their checks pass without reading the
	 * drill.
	 */
	private static boolean checkSTM(){
		return true;
	}
	
	private static boolean checkWRD(){
		return true;
	}
	
	private static boolean checkMLT(){
		return checkDrillInstruction();
	}
	
	private static boolean checkMPD(){
		return checkDrillInstruction() && checkQuestionsPictures() && checkAnswersWaves();
	}
	
	private static boolean checkLMC(){
		return checkDrillInstruction() && checkQuestionsWaves();
	}
	
	private static boolean checkPMD(){
		return checkDrillInstruction() && checkAnswersPictures() && checkAnswersWaves();
	}
	
	private static boolean checkWPD(){
		return checkDrillInstruction() && checkQuestionsPictures() && checkAnswersWaves();
	}
	
	private static boolean checkDIC(){
		return checkDrillInstruction() && checkQuestionsWaves() && checkAnswersWaves();
	}
	
	/**
	 * The && chain short-circuits: internal storage is tried only when the asset lookup fails, and
	 * the first question whose picture is found in neither place ends the loop with false.
	 */
	private static boolean checkQuestionsPictures(){
		final Question[] questions = drill.getQuestions();
		for(Question question : questions){
			final String picturePath = question.getPicturePath();
			if(picturePath != null && picturePath.length() != 0 &&
			   !checkInAssets(PICTURES_DIRECTORY + picturePath) &&
			   !checkInInternalStorage(PICTURES_DIRECTORY + picturePath)){
				return false;
			}
		}
		return true;
	}
	
	private static boolean checkQuestionsWaves(){
		final Question[] questions = drill.getQuestions();
		for(Question question : questions){
			final String wavePath = question.getWavePath();
			if(wavePath != null && wavePath.length() != 0 &&
			   !checkInAssets(SOUNDS_DIRECTORY + wavePath) &&
			   !checkInInternalStorage(SOUNDS_DIRECTORY + wavePath)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same rule as the question checks, applied to every answer of every question.
	 */
	private static boolean checkAnswersPictures(){
		final Question[] questions = drill.getQuestions();
		for(Question question : questions){
			final Answer[] answers = question.getAnswers();
			for(Answer answer : answers){
				final String picturePath = answer.getPicturePath();
				if(picturePath != null && picturePath.length() != 0 &&
				   !checkInAssets(PICTURES_DIRECTORY + picturePath) &&
				   !checkInInternalStorage(PICTURES_DIRECTORY + picturePath)){
					return false;
				}
			}
		}
		return true;
	}
	
	private static boolean checkAnswersWaves(){
		final Question[] questions = drill.getQuestions();
		for(Question question : questions){
			final Answer[] answers = question.getAnswers();
			for(Answer answer : answers){
				final String wavePath = answer.getWavePath();
				if(wavePath != null && wavePath.length() != 0 &&
				   !checkInAssets(SOUNDS_DIRECTORY + wavePath) &&
				   !checkInInternalStorage(SOUNDS_DIRECTORY + wavePath)){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * The drill's instruction must not be null; an instruction with no sound path counts as
	 * available.
	 */
	private static boolean checkDrillInstruction(){
		final String wavePath = drill.getInstruction().getWavePath();
		return (wavePath == null || wavePath.length() == 0 ||
				checkInAssets(SOUNDS_DIRECTORY + wavePath) ||
				checkInInternalStorage(SOUNDS_DIRECTORY + wavePath));
	}
	
	/**
	 * Opening and at once closing the stream serves as an existence test; any IOException counts
	 * as missing.
	 */
	private static boolean checkInAssets(String name){
		try {
			context.getAssets().open(name).close();
		} catch (IOException e) {
			return false;
		} 
		return true;
	}
	
	/**
	 * Walks the path one segment at a time from getFilesDir(): "img/a/b.png" checks img, then
	 * img/a, then img/a/b.png, returning false at the first segment that does not exist.
	 */
	private static boolean checkInInternalStorage(String name){
		File file = context.getFilesDir();
		List<String> path = new ArrayList<String>(Arrays.asList(name.split("/")));
		for(int i = 0; i < path.size(); i++){
			file = new File(file, path.get(i));
			if(!file.exists()){
				return false;
			}
		}
		return true;
	}
	
	private static void clean(){
		context = null;
		drill = null;
	}
	
	
}
