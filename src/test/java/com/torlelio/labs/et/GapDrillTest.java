/*
 * Robolectric tests of the STM gap drill, in which a sentence shows a spinner in each gap. open()
 * goes from the main menu to a course and a drill row, presses a mode button and builds the
 * started drill under a test-owned controller. The helpers rebuild the sentence from the text
 * layout, collect its spinners and pick a right or wrong word in every gap. One test runs learn
 * mode to the end and checks the gap colors, the repeat of a wrong sentence and the completed
 * flag. The other rotates twice and checks the chosen words, the result and the stop dialog.
 */
package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** STM: choosing the missing words of a sentence from a spinner in each gap. */
public class GapDrillTest extends AppTest {

    /** The Sounds table's descriptions of right and of wrong answers. */
    static final List<String> GOOD = Arrays.asList("Good!", "Well done!", "Great job!", "Excellent!");
    /**
     * The result text is checked only for membership in these lists, since any one of the
     * descriptions may be shown.
     */
    static final List<String> WRONG = Arrays.asList("Wrong.", "Not quite.", "Sorry, that's not right.", "That's not correct.");

    /**
     * Presses a button of the latest dialog and idles, so the button's action has run on return.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Main menu, courses (by level, or by topic), the course's drills, then the drill's row and the mode button. */
    static <T extends Activity> ActivityController<T> open(int menuRow, int courseRow, int drillRow, int modeButton) {
        // A boughtCourse of 0 opens the drill without buying any course first.
        return open(menuRow, courseRow, drillRow, modeButton, 0);
    }

    /** The same, with the given course bought first, as the app's own purchase grant marks it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> open(int menuRow, int courseRow, int drillRow, int modeButton, int boughtCourse) {
        MainActivity main = AppScreens.launch();
        // Only a positive course ID writes a purchase.
        if (boughtCourse > 0) MainActivity.getDBHelper(main).getDBSelect().changeCoursePurchaseState(boughtCourse, 1);
        DrillsActivity drills = AppScreens.tap(AppScreens.tap(main, R.id.main_list, menuRow), R.id.list_list, courseRow);
        // Reuses the row click of DrillRulesTest, which passes a freshly built row view to
        // performItemClick.
        DrillRulesTest.click(drills.findViewById(R.id.list_list), drillRow);
        press(modeButton);
        Intent intent = shadowOf(drills).getNextStartedActivity();
        // A ClassNotFoundException is wrapped in an AssertionError, so callers need no throws
        // clause.
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Turns the device, the way Android recreates a screen that does not handle it. */
    static <T extends Activity> T rotate(ActivityController<T> controller) {
        // The orientation is always flipped, so two calls bring the screen back to where it
        // started.
        boolean land = controller.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        // recreate() replaces the activity inside the same controller, so get() returns the new
        // instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    static String resultText(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    private static String sentence(STMActivity stm) {
        StringBuilder text = new StringBuilder();
        ViewGroup flow = stm.findViewById(R.id.stm_textLayout);
        for (int i = 0; i < flow.getChildCount(); i++) {
            // Text views add their own text and each spinner adds "_ "; for example, the children
            // "They ", a spinner, "happy and we " and a spinner give "They _ happy and we _".
            text.append(flow.getChildAt(i) instanceof TextView ? ((TextView) flow.getChildAt(i)).getText() : "_ ");
        }
        return text.toString().trim();
    }

    private static List<Spinner> spinners(STMActivity stm) {
        ViewGroup flow = stm.findViewById(R.id.stm_textLayout);
        // The array is sized to all the children while n counts only the spinners, and subList
        // keeps just the filled part.
        Spinner[] found = new Spinner[flow.getChildCount()];
        int n = 0;
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (flow.getChildAt(i) instanceof Spinner) found[n++] = (Spinner) flow.getChildAt(i);
        }
        return Arrays.asList(found).subList(0, n);
    }

    /** Drill 3's right word for every gap of its sentence: "I _", "My sister _", "They _ ... we _". */
    private static String rightWord(STMActivity stm) {
        String s = sentence(stm);
        // The same word fits every gap of a sentence; for example, "My sister _ ..." gives "is",
        // and any sentence not starting with "I " or "My " gives "are".
        return s.startsWith("I ") ? "am" : s.startsWith("My ") ? "is" : "are";
    }

    private static void choose(STMActivity stm, boolean right) {
        String word = rightWord(stm);
        for (Spinner spinner : spinners(stm)) {
            // Position 0 is never chosen; a right pick takes the first item equal to the word and
            // a wrong pick takes the first item that differs from it.
            for (int i = 1; i < spinner.getCount(); i++) {
                if (spinner.getItemAtPosition(i).equals(word) == right) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
        // Idling lets the spinners' selection changes reach the drill before the next button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void learnModeMarksTheGapsAndAsksAWrongSentenceAgain() {
        // Opens the third drill of the first level course in learn mode and returns the drill
        // itself, not its controller.
        STMActivity stm = GapDrillTest.<STMActivity>open(0, 0, 2, DialogInterface.BUTTON_POSITIVE).get();
        AlertDialog instruction = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Choose the correct words to complete the sentence.", shadowOf(instruction).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        String first = sentence(stm);
        choose(stm, false);
        click(stm, R.id.stm_nextButton);
        assertTrue(WRONG.contains(resultText(stm, R.id.stm_resultText)));
        // After a wrong answer has been checked, every gap is locked and colored red.
        for (Spinner spinner : spinners(stm)) {
            assertFalse(spinner.isEnabled());
            assertEquals(Color.RED, ((ColorDrawable) spinner.getBackground()).getColor());
        }

        // The latest dialog stays the instruction until the finished dialog appears, so that
        // change ends the loop.
        int asked = 1;
        boolean againAsked = false;
        while (ShadowDialog.getLatestDialog() == instruction) {
            click(stm, R.id.stm_nextButton);
            // The first next press after a checked answer either brings a new sentence or shows
            // the finished dialog.
            if (ShadowDialog.getLatestDialog() != instruction) break;
            asked++;
            // Records whether the sentence answered wrongly came back.
            againAsked |= sentence(stm).equals(first);
            choose(stm, true);
            click(stm, R.id.stm_nextButton);
            assertTrue(GOOD.contains(resultText(stm, R.id.stm_resultText)));
            assertEquals(Color.GREEN, ((ColorDrawable) spinners(stm).get(0).getBackground()).getColor());
        }
        // Three sentences plus the wrong one asked once more make 4.
        assertEquals(4, asked);
        assertTrue(againAsked);
        assertEquals(stm.getString(R.string.question_finishedLearnTitle),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(stm.isFinishing());
        // Finishing learn mode marks drill 3 as completed in the database.
        assertTrue(MainActivity.getDBHelper(stm).getDBSelect().getDrill(3).isCompleted());
    }

    @Test
    public void rotationKeepsTheChosenWordsAndTheCheckedResult() {
        // The negative mode button starts the drill in test mode.
        ActivityController<STMActivity> controller = open(0, 0, 2, DialogInterface.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        STMActivity stm = controller.get();
        String question = sentence(stm);
        choose(stm, true);

        stm = rotate(controller);
        assertEquals(question, sentence(stm));
        // The first gap keeps the right word chosen before the rotation.
        assertEquals(rightWord(stm), spinners(stm).get(0).getSelectedItem());

        click(stm, R.id.stm_nextButton);
        String result = resultText(stm, R.id.stm_resultText);
        // The second rotation turns the screen back to portrait while the checked result is
        // showing.
        stm = rotate(controller);
        assertEquals(result, resultText(stm, R.id.stm_resultText));
        // The checked gap stays locked and green after the rotation.
        assertFalse(spinners(stm).get(0).isEnabled());
        assertEquals(Color.GREEN, ((ColorDrawable) spinners(stm).get(0).getBackground()).getColor());

        // Back asks whether to stop; "yes" leaves the drill.
        stm.onBackPressed();
        assertEquals(stm.getString(R.string.question_stopTitle), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(stm.isFinishing());
    }
}
