/*
 * Tests the three drills answered by tapping a list row (MLT, LMC and MPD) through
 * DrillRulesTest's helpers, which open a course and a drill, answer right or wrong, move on and
 * finish. assertFeedback reads the activity's own fields: the question being asked, the chosen
 * position, the adapter and the result text. It checks the feedback colour and wording, and checks
 * each row's text and background against the question's correct answer ID.
 */
package com.torlelio.labs.et;

import static com.torlelio.labs.et.DrillRulesTest.LEVELS;
import static com.torlelio.labs.et.DrillRulesTest.TOPICS;
import static com.torlelio.labs.et.DrillRulesTest.answer;
import static com.torlelio.labs.et.DrillRulesTest.backToList;
import static com.torlelio.labs.et.DrillRulesTest.finish;
import static com.torlelio.labs.et.DrillRulesTest.next;
import static com.torlelio.labs.et.DrillRulesTest.openCourse;
import static com.torlelio.labs.et.DrillRulesTest.openDrill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The drills answered by a tap in a list of choices: MLT, LMC, MPD. */
public class ChoiceDrillsTest extends AppTest {

	/**
	 * The feedback text is drawn from these three, so the checks test membership rather than one
	 * fixed string.
	 */
	static final List<String> GOOD = Arrays.asList("Good!", "Well done!", "Great job!");
	static final List<String> WRONG = Arrays.asList("Wrong.", "Not quite.", "Sorry, that's not right.");

	/** The row colours and the feedback after one answer. */
	static void assertFeedback(QuestionActivity a, boolean right) {
		assertEquals(right ? Color.GREEN : Color.RED, a.resultText.getCurrentTextColor());
		assertTrue((right ? GOOD : WRONG).contains(a.resultText.getText().toString()));
		// The correct answer is stored as text and is matched against each answer's ID, not its
		// list position.
		int correct = Integer.parseInt(a.selectedDrill.getQuestions()[a.currentQuestion].getCorrectAnswer());
		for (int i = 0; i < a.adapter.getCount(); i++) {
			TextView row = (TextView) a.adapter.getView(i, null, a.answersList);
			boolean isCorrect = a.adapter.getItem(i).getAnswerID() == correct;
			boolean chosen = i == a.selectedAnswerPosition;
			// The correct row's text is black and every other row's is white, whether or not it
			// was chosen.
			assertEquals(isCorrect ? Color.BLACK : Color.WHITE, row.getCurrentTextColor());
			// A row differs from the default background only if it is correct or chosen; comparing
			// constant states compares the drawable's source rather than the instance.
			assertEquals(isCorrect || chosen, !row.getBackground().getConstantState()
					.equals(a.getDrawable(R.drawable.answer_default).getConstantState()));
		}
		// Next can be tapped only once an answer has been given.
		assertTrue(a.nextButton.isClickable());
	}

	@Test
	public void mltShowsTheQuestionAndItsChoicesAndMarksTheAnswer() throws Exception {
		QuestionActivity mlt = openDrill(openCourse(LEVELS, 0), 0, true).get();
		// A drill first shows an instructions dialog, and MLT's gives this message.
		assertEquals("Read the question and choose the correct answer.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Question q = mlt.selectedDrill.getQuestions()[mlt.currentQuestion];
		assertEquals(q.getQuestion(), ((TextView) mlt.findViewById(R.id.mlt_question)).getText().toString());
		// The MLT list holds four choices for the question.
		assertEquals(4, ((ListView) mlt.findViewById(R.id.mlt_answersList)).getAdapter().getCount());

		answer(mlt, false);
		assertFeedback(mlt, false);
		next(mlt);
		answer(mlt, true);
		assertFeedback(mlt, true);
	}

	@Test
	public void lmcTestEndsWithTheMarkShownInTheDrillsList() throws Exception {
		DrillsActivity drills = openCourse(LEVELS, 0);
		ActivityController<QuestionActivity> drill = openDrill(drills, 1, false);
		QuestionActivity lmc = drill.get();
		assertEquals("Which number do you hear?", ((TextView) lmc.findViewById(R.id.lmc_question)).getText().toString());

		answer(lmc, false);
		assertFeedback(lmc, false);
		next(lmc);
		AlertDialog finished = finish(lmc, true, true);
		// 2 of 3 right is 67 %: LMC's MarkInfo 60 is passed once, mark 2.
		assertTrue(shadowOf(finished).getMessage().toString().endsWith("Correct answers: 2/3.\nYour mark: poor."));
		// After the finish dialog, backToList returns to the drills list, whose LMC row at
		// position 1 then shows the saved mark.
		backToList(drills, drill, finished);
		ListView list = drills.findViewById(R.id.list_list);
		View row = list.getAdapter().getView(1, null, list);
		// The row is rebuilt from the adapter, so it shows the mark just stored.
		assertEquals("2", ((TextView) row.findViewById(R.id.drill_markText)).getText().toString());
	}

	@Test
	public void mpdShowsThePictureAndMarksTheAnswer() throws Exception {
		QuestionActivity mpd = openDrill(openCourse(TOPICS, 0), 0, true).get();
		// The MPD question is a picture, so the check is a non-null drawable rather than a text.
		assertNotNull(((ImageView) mpd.findViewById(R.id.mpd_question)).getDrawable());

		answer(mpd, true);
		assertFeedback(mpd, true);
		next(mpd);
		answer(mpd, false);
		assertFeedback(mpd, false);
	}
}
