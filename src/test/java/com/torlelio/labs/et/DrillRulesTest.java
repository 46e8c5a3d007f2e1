/*
 * Robolectric tests that drive the drill screens through the app's own menus and dialogs and check
 * one rule each. The helpers open a course from the main menu and start a drill from its list row
 * under an ActivityController the test owns. They also answer the current question right or wrong
 * and close the finished dialog back to the list. The tests cover learn-mode repetition, the test
 * mark for every count of right answers, state kept across a rotation, the stop dialog, deleted
 * sound rows, a start without the drill id, and which sounds play for each preference. The main
 * looper is idled after each click, so posted work and dialogs have settled before any assertion.
 */
package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The drill screens' rules: learn-mode repetition, the test mark, rotation, stop, sounds. */
public class DrillRulesTest extends AppTest {

	/**
	 * Rows of the main menu for openCourse: 0 opens the courses by level, 1 the courses by topic.
	 */
	static final int LEVELS = 0, TOPICS = 1;

	/** Main menu → courses (menu row) → course (row) → drills list. */
	static DrillsActivity openCourse(int menuRow, int courseRow) {
		// The inner tap opens the course list from the main menu and the outer tap opens the
		// chosen course's drills.
		return AppScreens.tap(AppScreens.tap(AppScreens.launch(), R.id.main_list, menuRow), R.id.list_list, courseRow);
	}

	/** Taps a drill row, picks learn or test, starts the drill and closes its instruction. */
	static ActivityController<QuestionActivity> openDrill(DrillsActivity drills, int row, boolean learn) throws Exception {
		// Tapping a drill row shows a mode dialog, whose positive button starts learn mode and
		// whose negative button starts test mode.
		click(drills.findViewById(R.id.list_list), row);
		ShadowAlertDialog.getLatestAlertDialog()
				.getButton(learn ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling lets the click's startActivity be recorded, so getNextStartedActivity below finds
		// the drill's intent.
		idle();
		// Started under a controller of our own, so that a test can rotate it.
		Intent intent = shadowOf(drills).getNextStartedActivity();
		// The class comes from the intent, so the list row decides which QuestionActivity subclass
		// runs and one helper serves every drill type; the cast is unchecked because Class.forName
		// gives Class<?>.
		@SuppressWarnings("unchecked")
		Class<QuestionActivity> type = (Class<QuestionActivity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the drill through create, start and resume and makes it visible.
		ActivityController<QuestionActivity> drill = Robolectric.buildActivity(type, intent).setup();
		idle();
		// While the drill's instruction dialog is up, the main layout stays invisible.
		assertEquals(View.INVISIBLE, drill.get().mainLayout.getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return drill;
	}

	/** Answers the current question right or wrong: a tap in the list, or typed text and next. */
	static void answer(QuestionActivity a, boolean right) {
		// The question on screen is found by currentQuestion, its index into the selected drill's
		// questions.
		Question q = a.selectedDrill.getQuestions()[a.currentQuestion];
		if (a instanceof WPDActivity) {
			// A typed answer counts as right when it is the text before the first ":::" of the
			// first stored answer, and "xyz" is used for a wrong one; the next press here submits
			// it, so a second press is needed to move on.
			String shown = q.getAnswers()[0].getAnswer().split(":::")[0];
			((WPDActivity) a).yourAnswerText.setText(right ? shown : "xyz");
			next(a);
			return;
		}
		// The correct answer is stored as an answer ID in a string; the loop taps the first row
		// whose match with it equals the wanted rightness, and taps nothing if no row fits.
		int correct = Integer.parseInt(q.getCorrectAnswer());
		for (int i = 0; i < a.adapter.getCount(); i++) {
			if ((a.adapter.getItem(i).getAnswerID() == correct) == right) {
				click(a.answersList, i);
				return;
			}
		}
	}

	/**
	 * A next press either checks a typed answer or moves on to the following question, and the
	 * idle lets that change settle.
	 */
	static void next(QuestionActivity a) {
		a.nextButton.performClick();
		idle();
	}

	/** Answers every question the drill asks, right as told, and returns the finished dialog. */
	static AlertDialog finish(QuestionActivity a, boolean... rights) {
		// Each flag is one question; answer() checks it and the next press here moves on, so after
		// the last flag the finished dialog must be up.
		for (boolean right : rights) {
			answer(a, right);
			next(a);
		}
		// The finished dialog has to be the latest alert dialog and still showing.
		AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(finished.isShowing());
		return finished;
	}

	/** Closes the finished drill and lets its list refresh as on return. */
	static void backToList(DrillsActivity drills, ActivityController<QuestionActivity> drill, AlertDialog finished) {
		// The finished dialog's positive button makes the drill finish itself, as the next
		// assertion checks.
		finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(drill.get().isFinishing());
		// Because the test owns the controller, the finished activity has to be torn down by hand.
		drill.pause().stop().destroy();
		// The drill was built by the test rather than by the list, so RESULT_OK is delivered by
		// hand for the start recorded under this drill's class, letting DrillsActivity handle the
		// return and reload its rows.
		shadowOf(drills).receiveResult(new Intent(drills, drill.get().getClass()), Activity.RESULT_OK, null);
		idle();
	}

	static void click(ListView list, int row) {
		// A fresh row view from the adapter is enough for performItemClick, which calls the list's
		// item click listener without a layout pass.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		idle();
	}

	static void idle() {
		// Runs everything queued on the main looper, such as posted runnables and dialog shows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void learnModeAsksWrongQuestionsAgainUntilAllAreRightThenMarksTheDrillLearnt() throws Exception {
		DrillsActivity drills = openCourse(LEVELS, 0);
		ActivityController<QuestionActivity> drill = openDrill(drills, 0, true);
		QuestionActivity mlt = drill.get();

		// The first question is remembered before the wrong answer, so the test can later check
		// that it is asked again.
		int missed = mlt.currentQuestion;
		answer(mlt, false);
		next(mlt);
		List<Integer> asked = new ArrayList<>();
		// The isEmpty check makes the loop run at least once, whatever the latest dialog is at the
		// start.
		while (!ShadowAlertDialog.getLatestAlertDialog().isShowing() || asked.isEmpty()) {
			asked.add(mlt.currentQuestion);
			answer(mlt, true);
			next(mlt);
		}
		// Four questions, the missed one asked once more, and each right answer asked no more.
		assertEquals(4, asked.size());
		assertTrue(asked.contains(missed));
		// Progress counts right answers, so it reaches the question count once every question has
		// been answered right.
		assertEquals(4, mlt.progressBar.getProgress());
		AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Drill learnt", shadowOf(finished).getTitle().toString());

		backToList(drills, drill, finished);
		// The rows are read again after the return, so these values come from the reloaded list.
		Drill greetings = (Drill) ((ListView) drills.findViewById(R.id.list_list)).getAdapter().getItem(0);
		assertTrue(greetings.isCompleted());
		// Learning the drill marks it completed but leaves its test mark at 0.
		assertEquals(0, greetings.getTestMark());
	}

	@Test
	public void testModeAsksEachQuestionOnceAndEveryMarkIsReachable() throws Exception {
		// Vegetables (WPD, MarkInfo 40): seven questions, marks 1 to 6 as more are right.
		DrillsActivity drills = openCourse(TOPICS, 0);
		// Indexed by the number of right answers from 0 to 7, so 0, 1 and 2 all read "fail".
		String[] marks = {"fail", "fail", "fail", "poor", "satisfactory", "good", "very good", "excellent"};
		// The digit the list row shows for the same count; for example, 4 right answers give
		// "satisfactory" in the dialog and 3 in the row.
		int[] numbers = {1, 1, 1, 2, 3, 4, 5, 6};
		// The same drill is rerun eight times in the same list, and each run's mark is read from
		// the refreshed row.
		for (int right = 0; right <= 7; right++) {
			ActivityController<QuestionActivity> drill = openDrill(drills, 1, false);
			// The first `right` flags are true and the rest false, and answer() reads whichever
			// question is current, so the order of questions does not matter.
			boolean[] rights = new boolean[7];
			for (int i = 0; i < right; i++) {
				rights[i] = true;
			}
			AlertDialog finished = finish(drill.get(), rights);
			assertEquals("Test finished", shadowOf(finished).getTitle().toString());
			assertTrue(shadowOf(finished).getMessage().toString().endsWith(
					"Correct answers: " + right + "/7.\nYour mark: " + marks[right] + "."));
			backToList(drills, drill, finished);
			ListView list = drills.findViewById(R.id.list_list);
			View row = list.getAdapter().getView(1, null, list);
			assertEquals(String.valueOf(numbers[right]), text(row, R.id.drill_markText));
		}
	}

	/**
	 * Overload of text() that reads a label from a row view rather than from an activity.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void rotationKeepsEachScreensQuestionAnswerAndFeedback() throws Exception {
		// Each triple holds a menu row, a course row and a drill row, picking five drills shown by
		// different screen classes.
		int[][] drills = {{LEVELS, 0, 0}, {LEVELS, 0, 1}, {TOPICS, 0, 0}, {TOPICS, 0, 1}, {LEVELS, 1, 4}};
		for (int[] d : drills) {
			ActivityController<QuestionActivity> drill = openDrill(openCourse(d[0], d[1]), d[2], true);
			QuestionActivity before = drill.get();
			// A wrong answer puts feedback and the correct answer on screen, so there is state for
			// the rotation to keep.
			answer(before, false);
			int question = before.currentQuestion;
			String feedback = before.resultText.getText().toString();
			// A typed drill shows the correct answer as text, and the other drills are compared by
			// their first answer row, which also checks that the answer order is kept.
			String shown = before instanceof WPDActivity
					? ((WPDActivity) before).correctAnswerText.getText().toString()
					: before.adapter.getItem(0).getAnswer();

			// The landscape qualifier makes recreate() build the new activity with a landscape
			// configuration.
			RuntimeEnvironment.setQualifiers("+land");
			drill.recreate();
			idle();

			QuestionActivity after = drill.get();
			assertNotEquals(before, after);
			// The recreated screen does not show the instruction dialog again, so its main layout
			// is visible.
			assertEquals(View.VISIBLE, after.mainLayout.getVisibility());
			assertEquals(question, after.currentQuestion);
			assertEquals(feedback, after.resultText.getText().toString());
			assertEquals(shown, after instanceof WPDActivity
					? ((WPDActivity) after).correctAnswerText.getText().toString()
					: after.adapter.getItem(0).getAnswer());
			// The drill goes on from there to a fresh question.
			next(after);
			// Moving on clears the feedback, and progress stays 0 because the only answer in this
			// pass was wrong.
			assertEquals("", after.resultText.getText().toString());
			assertEquals(0, after.progressBar.getProgress());
			// Portrait is restored so that the next pass starts in the same orientation as the
			// first.
			RuntimeEnvironment.setQualifiers("+port");
			// The drill's database helper is closed before the next pass launches the app again.
			MainActivity.getDBHelper(after).close();
		}
	}

	@Test
	public void backAsksWhetherToStop() throws Exception {
		QuestionActivity dic = openDrill(openCourse(LEVELS, 1), 4, false).get();
		dic.onBackPressed();
		AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stop the drill", shadowOf(stop).getTitle().toString());
		stop.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dic.isFinishing());

		dic.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(dic.isFinishing());
	}

	@Test
	public void withoutStopAndMarkSoundsBackAndTheTestsEndStillWork() throws Exception {
		DrillsActivity drills = openCourse(LEVELS, 1);
		// The app's database file is opened directly, so the sound rows can be deleted before the
		// drill reads them.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(drills.getDatabasePath("eTeacher.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// Deletes the rows of type "drillStop" and of every type starting with "mark_"; the stop
		// dialog and the test's end must still work without them.
		db.execSQL("DELETE FROM Sounds WHERE Type=? OR Type LIKE ?", new Object[]{"drillStop", "mark_%"});
		// The connection is closed before the drill opens the same database.
		db.close();
		QuestionActivity dic = openDrill(drills, 4, false).get();
		dic.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		AlertDialog finished = finish(dic, true, true, true, true);
		assertTrue(shadowOf(finished).getMessage().toString().endsWith("Correct answers: 4/4.\nYour mark: excellent."));
	}

	@Test
	public void aDrillStartedWithoutItsIdRunsTheDrillChosenInTheList() throws Exception {
		DrillsActivity drills = openCourse(LEVELS, 1);
		click(drills.findViewById(R.id.list_list), 4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(drills).getNextStartedActivity();
		// Without the id extra, the drill must fall back on the drill chosen in the list, which is
		// checked below as drill 12 with four questions.
		intent.removeExtra(DrillsActivity.SELECTED_DRILL_ID);
		QuestionActivity dic = Robolectric.buildActivity(DICActivity.class, intent).setup().get();
		assertEquals(12, dic.selectedDrill.getDrillID());
		assertEquals(4, dic.selectedDrill.getQuestions().length);
	}

	/**
	 * Counts the sounds the media player is given; it is reset just before each answer in
	 * soundsAfterAnswer.
	 */
	private int played;
	/**
	 * The drill last opened by soundsAfterAnswer, kept so that a test can check its screen
	 * afterwards.
	 */
	private QuestionActivity mpd;

	/** Answers once with the given settings (a "!" switches one off) and counts the sounds that play. */
	private int soundsAfterAnswer(String... settings) throws Exception {
		// The provider is asked once for each sound the player is given, so each call counts one
		// sound; a 100 ms duration lets every sound end within the 2 s idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played++;
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		mpd = openDrill(openCourse(TOPICS, 0), 0, true).get();
		// Two seconds of looper time let the sounds played on opening end before the count starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for (String setting : settings) {
			// A setting "x" stores preferences_x as true and "!x" stores it as false; for example,
			// "!comments" writes preferences_comments=false.
			PreferenceManager.getDefaultSharedPreferences(mpd).edit()
					.putBoolean("preferences_" + setting.replace("!", ""), !setting.startsWith("!")).commit();
		}
		played = 0;
		answer(mpd, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return played;
	}

	/** The replay item as the action bar shows it, or null. */
	static View replayItem(Activity a) {
		// Action bar items sit outside the content view, so the search starts at the decor view,
		// and an item that is not shown counts as absent.
		View item = a.getWindow().getDecorView().findViewById(R.id.menu_answerSound);
		return item != null && item.isShown() ? item : null;
	}

	@Test
	public void commentAndPronunciationPlayByDefaultThenTheMenuReplaysTheWord() throws Exception {
		// A 1000 ms duration keeps the feedback playing right after the answer, while the replay
		// item is still hidden.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		QuestionActivity lmc = openDrill(openCourse(LEVELS, 0), 1, true).get();
		assertNull(replayItem(lmc));
		answer(lmc, true);
		// Not while the feedback still plays.
		assertNull(replayItem(lmc));

		// With the default settings, one right answer plays two sounds, a comment and the
		// pronunciation.
		assertEquals(2, soundsAfterAnswer());
		// The replay item plays the word once more, bringing the count to 3.
		replayItem(mpd).performClick();
		assertEquals(3, played);
		next(mpd);
		// Moving to the next question takes the replay item away.
		assertNull(replayItem(mpd));
	}

	@Test
	public void funnySoundsAreAddedWhenSwitchedOn() throws Exception {
		// Switching on funny sounds adds one to the two default sounds.
		assertEquals(3, soundsAfterAnswer("funny"));
	}

	@Test
	public void commentsAndPronunciationCanBeSwitchedOff() throws Exception {
		assertEquals(1, soundsAfterAnswer("!comments"));
		// The feedback text is still shown.
		assertEquals("Good!", mpd.resultText.getText().toString().replace("Well done!", "Good!"));
		// Preferences stay set within a test, so comments remain off from the call before and,
		// with pronunciation also off, nothing plays.
		assertEquals(0, soundsAfterAnswer("!pronunciation"));
	}

	@Test
	public void silentPlaysNothingAndOffersNoReplay() throws Exception {
		// Silent wins over funny sounds: nothing plays, and no replay is offered.
		assertEquals(0, soundsAfterAnswer("silent", "funny"));
		assertNull(replayItem(mpd));
	}
}
