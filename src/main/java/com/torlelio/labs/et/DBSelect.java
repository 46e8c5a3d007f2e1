/*
 * Reads and updates the app's SQLite tables for courses, types, difficulties, marks, drills,
 * questions, answers, sounds and the ETeacher settings, turning each result row into a model
 * object. Most read methods run a raw query, walk the cursor from the first row, fill an array
 * sized by the row count, and close the cursor. Course and Drill rows are mapped by shared helpers
 * that several queries use. Localized text is gathered by column-name prefix: any column whose
 * name starts with a base column such as Description goes into a per-row map keyed by the full
 * column name, and the base column is included. Writes go straight through execSQL.
 */
package com.torlelio.labs.et;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class DBSelect implements IDBSelect
{
	/**
	 * Connection handed in by the caller; this class never opens or closes it, and every query and
	 * update runs on it.
	 */
	private SQLiteDatabase db;

	public DBSelect(SQLiteDatabase db)
	{
		this.db = db;
	}

	/**
	 * Returns every cursor column whose name starts with columnName, in cursor column order, and
	 * the base column itself matches too. With columns Description and DescriptionENG and the
	 * prefix Description, the result is [Description, DescriptionENG]. Only column names are read,
	 * so the cursor does not need to be on a row yet.
	 */
	private ArrayList<String> getLocalizedElementColumnNames(Cursor cursor, String columnName)
	{
		ArrayList<String> result = new ArrayList<String>();
		for (String s : cursor.getColumnNames())
			if (s.startsWith(columnName))
				result.add(s);

		return result;
	}

	/**
	 * Reads the current row's string for each listed column into a map keyed by column name, so
	 * the cursor must already be on a row. The names come from getLocalizedElementColumnNames on
	 * the same cursor, so getColumnIndex finds each one.
	 */
	private HashMap<String, String> getLocalizedElementStrings(Cursor cursor, ArrayList<String> columnNames)
	{
		HashMap<String, String> result = new HashMap<String, String>();
		for (String name : columnNames)
			result.put(name, cursor.getString(cursor.getColumnIndex(name)));

		return result;
	}

	/**
	 * Maps every row of a Courses result to a Course in cursor order and then closes the cursor,
	 * so callers must not use it afterwards. The localized column list is worked out once because
	 * all rows share the same columns.
	 */
	private Course[] getCourses(Cursor cursor)
	{
		Course[] result = new Course[cursor.getCount()];
		ArrayList<String> localizedDescriptions =
			getLocalizedElementColumnNames(cursor, "Description");
		// On an empty result moveToFirst finds no row, but the loop bound is zero, so an empty
		// array is returned and nothing is read.
		cursor.moveToFirst();
		for (int i = 0; i < result.length; ++i)
		{
			result[i] = new Course(cursor.getInt(cursor.getColumnIndex("CourseID")),
					               cursor.getString(cursor.getColumnIndex("Name")),
					               cursor.getString(cursor.getColumnIndex("Author")),
					               cursor.getString(cursor.getColumnIndex("Description")),
					               cursor.getInt(cursor.getColumnIndex("Purchased")),
					               cursor.getInt(cursor.getColumnIndex("CourseType")),
					               getLocalizedElementStrings(cursor, localizedDescriptions));
			cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	@Override
	public Course[] getCourses()
	{
		Cursor cursor = db.rawQuery("SELECT * FROM Courses ORDER BY CourseID ASC", null);

		return getCourses(cursor);
	}

	@Override
	public Course[] getCoursesOfType(int courseType)
	{
		Cursor cursor =
			db.rawQuery("SELECT * FROM Courses WHERE CourseType=" + courseType +
					    " ORDER BY CourseID ASC", null);

		return getCourses(cursor);
	}

	@Override
	public Type[] getTypes()
	{
		Cursor cursor = db.rawQuery("SELECT * FROM Types ORDER BY Name ASC", null);
		ArrayList<String> localizedAbouts =
			getLocalizedElementColumnNames(cursor, "About");
		Type[] result = new Type[cursor.getCount()];
		cursor.moveToFirst();
		for (int i = 0; i < result.length; ++i)
		{
			result[i] = new Type(cursor.getString(cursor.getColumnIndex("Name")),
			           cursor.getString(cursor.getColumnIndex("Description")),
			           cursor.getString(cursor.getColumnIndex("MarkInfo")),
					   cursor.getString(cursor.getColumnIndex("About")),
					   getLocalizedElementStrings(cursor, localizedAbouts));
			cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	@Override
	public Difficulty[] getDifficulties()
	{
		Cursor cursor =
			db.rawQuery("SELECT * FROM Difficulties ORDER BY DifficultyID ASC", null);
		ArrayList<String> localizedAbouts =
			getLocalizedElementColumnNames(cursor, "About");
		Difficulty[] result = new Difficulty[cursor.getCount()];
		cursor.moveToFirst();
		for (int i = 0; i < result.length; ++i)
		{
			result[i] = new Difficulty(cursor.getInt(cursor.getColumnIndex("DifficultyID")),
			    	                   cursor.getString(cursor.getColumnIndex("Description")),
			    	                   cursor.getString(cursor.getColumnIndex("ColorHex")),
			    	                   cursor.getString(cursor.getColumnIndex("About")),
			    	                   getLocalizedElementStrings(cursor, localizedAbouts));
			cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	@Override
	public Mark[] getMarks()
	{
		Cursor cursor =
			db.rawQuery("SELECT * FROM Marks ORDER BY MarkID ASC", null);
		ArrayList<String> localizedDescriptions =
			getLocalizedElementColumnNames(cursor, "Description");
		Mark[] result = new Mark[cursor.getCount()];
		cursor.moveToFirst();
		for (int i = 0; i < result.length; ++i)
		{
			result[i] = new Mark(cursor.getInt(cursor.getColumnIndex("MarkID")),
	        		             cursor.getString(cursor.getColumnIndex("Description")),
	        		             cursor.getString(cursor.getColumnIndex("ColorHex")),
	        		             getLocalizedElementStrings(cursor, localizedDescriptions));
			cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	/**
	 * Builds Drills from a Drills-Instructions join. Each Instruction gets the Instruction and
	 * Wave columns plus every Instruction-prefixed column, and that includes the InstructionENG
	 * column that comes from Instructions. The cursor is closed when done.
	 */
	private Drill[] getDrills(Cursor cursor)
	{
		Drill[] result = new Drill[cursor.getCount()];
		ArrayList<String> localizedDescriptions =
			getLocalizedElementColumnNames(cursor, "Description");
		ArrayList<String> localizedInstructions =
			getLocalizedElementColumnNames(cursor, "Instruction");
		cursor.moveToFirst();
		for (int i = 0; i < result.length; ++i)
		{
			Instruction instruction =
				new Instruction(cursor.getString(cursor.getColumnIndex("Instruction")),
		                        cursor.getString(cursor.getColumnIndex("Wave")),
		                        getLocalizedElementStrings(cursor, localizedInstructions));
			result[i] =
				new Drill(cursor.getInt(cursor.getColumnIndex("DrillID")),
		                  cursor.getInt(cursor.getColumnIndex("CourseID")),
				          cursor.getString(cursor.getColumnIndex("TypeName")),
				          cursor.getString(cursor.getColumnIndex("Description")),
				          instruction,
				          cursor.getInt(cursor.getColumnIndex("Questions")),
				          cursor.getInt(cursor.getColumnIndex("Completed")) > 0,
				          cursor.getInt(cursor.getColumnIndex("Difficulty")),
				          cursor.getInt(cursor.getColumnIndex("Free")),
				          cursor.getInt(cursor.getColumnIndex("TestMark")),
				          getLocalizedElementStrings(cursor, localizedDescriptions));
			cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	@Override
	public Drill[] getDrillsFromCourse(int courseID)
	{
		// The inner join keeps only drills whose Instruction text equals some InstructionENG
		// value, so a drill without a matching instruction row is left out.
		Cursor cursor =
			db.rawQuery("SELECT * FROM Drills, Instructions " +
					    "WHERE CourseID=" + courseID + " AND " +
					    "Drills.Instruction=Instructions.InstructionENG " +
					    "ORDER BY OrderNo ASC", null);

		return getDrills(cursor);
	}

	@Override
	public Drill[] getDrillsOfType(String type)
	{
		Cursor cursor =
			db.rawQuery("SELECT * FROM Drills, Instructions " +
					    "WHERE TypeName=? AND " +
					    "Drills.Instruction=Instructions.InstructionENG " +
					    "ORDER BY OrderNo ASC",
					    new String[] {type});

		return getDrills(cursor);
	}

	@Override
	public Drill getDrill(int drillID)
	{
		Cursor cursor =
			db.rawQuery("SELECT * FROM Drills, Instructions " +
					    "WHERE DrillID=? AND " +
					    "Drills.Instruction=Instructions.InstructionENG " +
					    "ORDER BY OrderNo ASC",
					    new String[] {String.valueOf(drillID)});

		// The drill must exist: with no matching row, getDrills returns an empty array and index 0
		// throws.
		return getDrills(cursor)[0];
	}

	/**
	 * Loads one question's answers ordered by AnswerID and closes the cursor; if there are no
	 * answers, the array is empty.
	 */
	private Answer[] getAnswers(int drillID, int questionID)
	{
		Cursor cursor =
			db.rawQuery("SELECT * FROM Answers WHERE DrillID=" + drillID +
					    " AND QuestionID=" + questionID +
					    " ORDER BY AnswerID ASC", null);
		Answer[] result = new Answer[cursor.getCount()];
		cursor.moveToFirst();
		for (int i = 0; i < result.length; ++i)
		{
			result[i] = new Answer(cursor.getInt(cursor.getColumnIndex("AnswerID")),
					cursor.getString(cursor.getColumnIndex("Answer")),
					cursor.getString(cursor.getColumnIndex("Wave")),
					cursor.getString(cursor.getColumnIndex("Picture")));
			cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	@Override
	public Question[] getQuestionsFromDrill(int drillID)
	{
		Cursor cursor =
			db.rawQuery("SELECT * FROM Questions WHERE DrillID=" + drillID +
					    " ORDER BY QuestionID ASC", null);
		Question[] result = new Question[cursor.getCount()];
		cursor.moveToFirst();
		for (int i = 0; i < result.length; ++i)
		{
			int questionID = cursor.getInt(cursor.getColumnIndex("QuestionID"));
			// One Answers query runs per question while the Questions cursor is still open, so a
			// drill with ten questions issues eleven queries.
			Answer[] answers = getAnswers(drillID, questionID);
			result[i] =
				new Question(questionID,
							 cursor.getString(cursor.getColumnIndex("Question")),
							 cursor.getString(cursor.getColumnIndex("CorrectAnswer")),
						     answers,
						     cursor.getString(cursor.getColumnIndex("Wave")),
						     cursor.getString(cursor.getColumnIndex("Picture")));
			cursor.moveToNext();
		}
		cursor.close();

		return result;
	}

	@Override
	public void markDrillAsCompleted(int drillID)
	{
		db.execSQL("UPDATE Drills SET Completed=1 WHERE DrillID=" + drillID);
	}

	@Override
	public void setTestMark(int drillID, int mark)
	{
		db.execSQL("UPDATE Drills SET TestMark=" + mark +
				   " WHERE DrillID=" + drillID);
	}

	private Sound getRandomSound(Cursor cursor, LinkedList<Integer> LRU)
	{
		// Returns null when no sound matches, without reading the cursor.
		if (!(cursor.getCount() >= 1))
			return null;
		Sound result = null;
		// The LRU list and the row count go to QuestionActivity.getRandomIncludingLRU, and its
		// result is used as a zero-based row position. If moveToPosition cannot reach that
		// position, the result stays null.
		if (cursor.moveToPosition(
				QuestionActivity.getRandomIncludingLRU(LRU, cursor.getCount())))
		{
				result =
					new Sound(cursor.getString(cursor.getColumnIndex("Type")),
							  cursor.getString(cursor.getColumnIndex("Description")),
							  cursor.getString(cursor.getColumnIndex("Path")),
							  cursor.getInt(cursor.getColumnIndex("Level")));
		}
		cursor.close();

		return result;
	}

	@Override
	public Sound getRandomSoundOfType(String type, LinkedList<Integer> LRU)
	{
		Cursor cursor =
			db.rawQuery("SELECT * FROM Sounds WHERE Type=?", new String[] {type});

		return getRandomSound(cursor, LRU);
	}

	@Override
	public Sound getRandomSoundOfType(String type,
									  LinkedList<Integer> LRU,
									  int level)
	{
		// Like the two-argument form, but only sounds whose Level is at or below the given level
		// take part.
		Cursor cursor =
			db.rawQuery("SELECT * FROM Sounds WHERE Type=? AND " +
					    "Level<=?",
					    new String[] {type, String.valueOf(level)});

		return getRandomSound(cursor, LRU);
	}

	@Override
	public boolean isPurchaseInfoUpdated()
	{
		// ETeacher is used as a settings table: reads take its first row, and the updates below
		// have no WHERE clause, so they change every row. If the table has no rows, the getInt
		// call fails.
		Cursor cursor =
			db.rawQuery("SELECT * FROM ETeacher", null);
		cursor.moveToFirst();
		boolean result =
			cursor.getInt(cursor.getColumnIndex("PurchaseInfoUpdated")) == 1;
		cursor.close();

		return result;
	}

	@Override
	public void setPurchaseInfoUpdated()
	{
		db.execSQL("UPDATE ETeacher SET PurchaseInfoUpdated=1");
	}

	@Override
	public void changeCoursePurchaseState(int courseID, int purchaseState)
	{
		db.execSQL("UPDATE Courses SET Purchased=" + purchaseState + " WHERE " +
			       "CourseID=" + courseID);
	}

	@Override
	public int getCoursePurchaseState(int courseID)
	{
		// The course must exist; with an empty result the cursor stays before the first row and
		// the read fails.
		Cursor cursor = db.rawQuery("SELECT * FROM Courses WHERE CourseID=" + courseID, null);
		cursor.moveToFirst();
		int result = cursor.getInt(cursor.getColumnIndex("Purchased"));
		cursor.close();

		return result;
	}

	@Override
	public CourseInfo getCourseInfo(int courseID)
	{
		// Counts drills per type name for the course; for example, three drills of type A and one
		// of type B give {A=3, B=1}. A course without drills gives an empty map.
		Cursor cursor = db.rawQuery("SELECT TypeName, Count(*) AS Quantity FROM Drills WHERE CourseID=" + courseID +
				                    " GROUP BY TypeName", null);
		cursor.moveToFirst();
		HashMap<String, Integer> drillTypeQuantity = new HashMap<String, Integer>();
		for (int i = 0; i < cursor.getCount(); ++i)
		{
			drillTypeQuantity.put(cursor.getString(cursor.getColumnIndex("TypeName")),
					              cursor.getInt(cursor.getColumnIndex("Quantity")));
			cursor.moveToNext();
		}
		cursor.close();

		// The cursor variable is reused for the course row, and that row must exist for the reads
		// below to succeed.
		cursor = db.rawQuery("SELECT * FROM Courses WHERE CourseID=" + courseID, null);
		ArrayList<String> localizedDescriptions =
			getLocalizedElementColumnNames(cursor, "Description");
		cursor.moveToFirst();
		CourseInfo result =
			new CourseInfo(cursor.getInt(cursor.getColumnIndex("CourseID")),
					       cursor.getString(cursor.getColumnIndex("Name")),
					       cursor.getString(cursor.getColumnIndex("Author")),
					       cursor.getString(cursor.getColumnIndex("Description")),
					       cursor.getInt(cursor.getColumnIndex("Purchased")),
					       cursor.getInt(cursor.getColumnIndex("CourseType")),
					       getLocalizedElementStrings(cursor, localizedDescriptions),
					       drillTypeQuantity);
		cursor.close();

		return result;
	}

	@Override
	public void changeAllPurchased(int purchaseState)
	{
		db.execSQL("UPDATE ETeacher SET AllPurchased=" + purchaseState);
	}

	@Override
	public int getAllPurchased()
	{
		Cursor cursor = db.rawQuery("SELECT * FROM ETeacher", null);
		cursor.moveToFirst();
		int result = cursor.getInt(cursor.getColumnIndex("AllPurchased"));
		cursor.close();

		return result;
	}

	@Override
	public boolean getShowRateRequest()
	{
		Cursor cursor = db.rawQuery("SELECT * FROM ETeacher", null);
		cursor.moveToFirst();
		// Any non-zero value means show, and setShowRateRequest writes 1 or 0.
		boolean result = cursor.getInt(cursor.getColumnIndex("ShowRateRequest")) != 0;
		cursor.close();

		return result;
	}

	@Override
	public void setShowRateRequest(boolean show)
	{
		db.execSQL("UPDATE ETeacher SET ShowRateRequest=" + (show?1:0));
	}

}
