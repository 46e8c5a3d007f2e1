/*
 * Tests the screen that runs both typed-answer drills, WPD and DIC, using the course and drill
 * openers and the answer and next steps shared from DrillRulesTest, and the praise and reproach
 * phrase sets from ChoiceDrillsTest. Each test opens a drill, types or injects an answer, presses
 * next to check it, then presses next again to move on, and reads the colours, visibilities and
 * dialogs that result. assertFeedback holds the checks shared by every answered question.
 */
package com.torlelio.labs.et;

import static com.torlelio.labs.et.ChoiceDrillsTest.GOOD;
import static com.torlelio.labs.et.ChoiceDrillsTest.WRONG;
import static com.torlelio.labs.et.DrillRulesTest.LEVELS;
import static com.torlelio.labs.et.DrillRulesTest.TOPICS;
import static com.torlelio.labs.et.DrillRulesTest.answer;
import static com.torlelio.labs.et.DrillRulesTest.next;
import static com.torlelio.labs.et.DrillRulesTest.openCourse;
import static com.torlelio.labs.et.DrillRulesTest.openDrill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

/** The drills answered by typing: WPD (a picture) and DIC (a dictation). */
public class WritingDrillsTest extends AppTest {

	/** The typed answer's colour, the solution shown on a wrong answer, and the feedback. */
	static void assertFeedback(WPDActivity a, boolean right) {
		// A right answer is shown in green #008000 and a wrong one in plain red.
		assertEquals(right ? Color.parseColor("#008000") : Color.RED, a.yourAnswerText.getCurrentTextColor());
		// The answer field stays disabled after checking, so the answer cannot be changed.
		assertTrue(!a.yourAnswerText.isEnabled());
		assertEquals(right ? View.INVISIBLE : View.VISIBLE, a.correctAnswerText.getVisibility());
		if (!right) {
			// The solution shown is the first answer listed for the current question, cut at its
			// first ":::".
			String solution = a.selectedDrill.getQuestions()[a.currentQuestion].getAnswers()[0].getAnswer();
			assertEquals(solution.split(":::")[0], a.correctAnswerText.getText().toString());
		}
		// The feedback must be one of the shared praise or reproach phrases.
		assertTrue((right ? GOOD : WRONG).contains(a.resultText.getText().toString()));
	}

	@Test
	public void wpdChecksTheTypedNameOfThePicture() throws Exception {
		WPDActivity wpd = (WPDActivity) openDrill(openCourse(TOPICS, 0), 1, true).get();
		assertNotNull(((ImageView) wpd.findViewById(R.id.wpd_question)).getDrawable());

		answer(wpd, false);
		assertFeedback(wpd, false);
		next(wpd);
		// Moving to the next question clears the typed answer.
		assertEquals("", wpd.yourAnswerText.getText().toString());
		answer(wpd, true);
		assertFeedback(wpd, true);
		assertEquals(View.VISIBLE, wpd.smileyImage.getVisibility());
	}

	@Test
	public void dicChecksTheTypedSentenceAndAcceptsItsOtherForms() throws Exception {
		WPDActivity dic = (WPDActivity) openDrill(openCourse(LEVELS, 1), 4, false).get();
		Question q = dic.selectedDrill.getQuestions()[dic.currentQuestion];
		// A dictation shows the question's own text in dic_questionText.
		assertEquals(q.getQuestion(), ((android.widget.TextView) dic.findViewById(R.id.dic_questionText)).getText().toString());

		answer(dic, false);
		assertFeedback(dic, false);
		next(dic);
		// Case, spaces and the closing mark do not count, and a listed other form is right too.
		for (int i = 0; i < 3; i++) {
			Answer[] accepted = dic.selectedDrill.getQuestions()[dic.currentQuestion].getAnswers();
			String text = accepted[accepted.length - 1].getAnswer().toUpperCase();
			// Last accepted form, upper-cased, its closing mark dropped, padded in front and each
			// space tripled: "Go home." becomes "  GO   HOME".
			dic.yourAnswerText.setText("  " + text.substring(0, text.length() - 1).replace(" ", "   "));
			// The first next checks the answer, and the second moves on; with the wrong first
			// answer this covers all four questions.
			next(dic);
			assertFeedback(dic, true);
			next(dic);
		}
		AlertDialog finished = ShadowAlertDialog.getLatestAlertDialog();
		// 3 of 4 right is 75 %: DIC's MarkInfo 40 gives thresholds 40, 55, 70, mark 4.
		assertTrue(shadowOf(finished).getMessage().toString().endsWith("Correct answers: 3/4.\nYour mark: good."));
	}

	@Test
	public void dicAcceptsEachAnswerTypedAsWrittenWithItsCommas() throws Exception {
		DrillsActivity drills = openCourse(TOPICS, 0);
		MainActivity.getDBHelper(drills).getDBSelect().changeCoursePurchaseState(3, 1);
		WPDActivity dic = (WPDActivity) openDrill(drills, 4, true).get();
		for (int i = 0; i < 3; i++) {
			// "Could I have a glass of water, please?" among them.
			dic.yourAnswerText.setText(dic.selectedDrill.getQuestions()[dic.currentQuestion].getAnswers()[0].getAnswer());
			// Checks the typed answer, then moves on to the next question.
			next(dic);
			next(dic);
		}
		// Learn mode ends only when every answer was right.
		assertEquals("Drill learnt", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void smiliesCanBeSwitchedOff() throws Exception {
		// commit writes the setting before the drills are opened, so both drills read it as off.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("preferences_smilies", false).commit();
		WPDActivity wpd = (WPDActivity) openDrill(openCourse(TOPICS, 0), 1, true).get();
		answer(wpd, true);
		// With smilies off, the smiley stays hidden even after a right answer.
		assertEquals(View.INVISIBLE, wpd.smileyImage.getVisibility());

		WPDActivity dic = (WPDActivity) openDrill(openCourse(LEVELS, 1), 4, true).get();
		// DIC hides its whole smiley layout as GONE, so it takes up no space.
		assertEquals(View.GONE, dic.findViewById(R.id.dic_smileyLayout).getVisibility());
	}
}
