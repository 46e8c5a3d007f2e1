package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** PMD and WRD: answers are dragged, with the touch events the drag layout itself handles. */
public class DragDrillsTest extends AppTest {

    /** Presses on the view, moves so its centre lands on (x, y) of the root, and lets go. */
    static void drag(ViewGroup root, View view, int x, int y) {
        int[] r = new int[2], v = new int[2];
        root.getLocationInWindow(r);
        view.getLocationInWindow(v);
        int fromX = v[0] - r[0] + view.getWidth() / 2, fromY = v[1] - r[1] + view.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        shadowOf(Looper.getMainLooper()).idle();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int[] centreIn(ViewGroup root, View zone) {
        int[] r = new int[2], z = new int[2];
        root.getLocationInWindow(r);
        zone.getLocationInWindow(z);
        return new int[] {z[0] - r[0] + zone.getWidth() / 2, z[1] - r[1] + zone.getHeight() / 2};
    }

    /** The word's button wherever it lies under the given view. */
    static Button buttonWith(View view, String text) {
        if (view instanceof Button) return ((Button) view).getText().toString().trim().equals(text) ? (Button) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = buttonWith(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Drill 4's sentences and the other right order of the second, as words. */
    private static final List<String> SENTENCES = Arrays.asList("I like green apples .", "Tom and Anna are friends .",
            "This is my new bag .", "Anna and Tom are friends .");

    /** Puts the words into the sentence area one by one, each dropped at the right end of its last row. */
    private static void order(WRDActivity wrd, String words) {
        ViewGroup root = wrd.findViewById(R.id.wrd_mainLayout), upper = wrd.findViewById(R.id.wrd_upperLayout);
        for (String word : words.split(" ")) {
            int[] to = centreIn(root, upper.getChildCount() > 0 ? upper.getChildAt(upper.getChildCount() - 1) : upper);
            drag(root, buttonWith(wrd.findViewById(R.id.wrd_lowerLayout), word), centreIn(root, upper)[0] + upper.getWidth() / 2 - 10, to[1]);
        }
    }

    @Test
    public void wrdLearnChecksTheOrderAndAcceptsTheOtherRightOrder() {
        ActivityController<WRDActivity> controller = GapDrillTest.open(0, 0, 3, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Put the words in the correct order.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        GapDrillTest.press(AlertDialog.BUTTON_POSITIVE);
        WRDActivity wrd = controller.get();
        ViewGroup lower = wrd.findViewById(R.id.wrd_lowerLayout);
        String shown = ((Button) lower.getChildAt(0)).getText().toString().trim();
        String sentence = SENTENCES.stream().filter(s -> Arrays.asList(s.split(" ")).contains(shown)).findFirst().get();
        String[] words = sentence.split(" ");

        // Next does nothing while a word is left; a rotation keeps the words where they lie.
        order(wrd, words[words.length - 1] + " " + words[0]);
        GapDrillTest.click(wrd, R.id.wrd_nextButton);
        assertEquals("", GapDrillTest.resultText(wrd, R.id.wrd_resultText));
        wrd = GapDrillTest.rotate(controller);
        ViewGroup upper = wrd.findViewById(R.id.wrd_upperLayout);
        assertEquals(words[words.length - 1], ((Button) upper.getChildAt(0)).getText().toString().trim());
        assertEquals(words[0], ((Button) upper.getChildAt(1)).getText().toString().trim());
        order(wrd, String.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
        GapDrillTest.click(wrd, R.id.wrd_nextButton);
        assertTrue(GapDrillTest.WRONG.contains(GapDrillTest.resultText(wrd, R.id.wrd_resultText)));
        assertEquals(View.VISIBLE, wrd.findViewById(R.id.wrd_wrongAnswerLayout).getVisibility());
        assertEquals(sentence.replace(" .", "."), ((TextView) wrd.findViewById(R.id.wrd_solutionText)).getText().toString());

        // The sentence missed comes back until all are right; "Anna and Tom" counts as right too.
        int asked = 1;
        while (true) {
            GapDrillTest.click(wrd, R.id.wrd_nextButton);
            if (ShadowDialog.getLatestDialog().isShowing()) break;
            asked++;
            String word = ((Button) ((ViewGroup) wrd.findViewById(R.id.wrd_lowerLayout)).getChildAt(0)).getText().toString().trim();
            String right = SENTENCES.stream().filter(s -> Arrays.asList(s.split(" ")).contains(word)).reduce((a, b) -> b).get();
            order(wrd, right);
            GapDrillTest.click(wrd, R.id.wrd_nextButton);
            assertTrue(GapDrillTest.GOOD.contains(GapDrillTest.resultText(wrd, R.id.wrd_resultText)));
        }
        assertEquals(4, asked);
        assertEquals(wrd.getString(R.string.question_finishedLearnTitle),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertTrue(MainActivity.getDBHelper(wrd).getDBSelect().getDrill(4).isCompleted());
    }

    /** The slots under the pictures, in the order of the question's answers. */
    static List<ViewGroup> slots(View view, List<ViewGroup> found) {
        if (view.getId() == R.id.pmd_itemTextLayout) found.add((ViewGroup) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) slots(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Drill 13's questions: each one's answers in slot order. */
    private static final List<List<String>> CLOTHES = Arrays.asList(Arrays.asList("shirt", "skirt", "hat", "coat"),
            Arrays.asList("dress", "scarf", "sock", "jacket"), Arrays.asList("jeans", "boots", "gloves", "jumper"));

    /** Drill 16's questions, of four, three and four answers. */
    private static final List<List<String>> KITCHEN = Arrays.asList(Arrays.asList("cup", "plate", "spoon", "fork"),
            Arrays.asList("knife", "glass", "bowl"), Arrays.asList("fridge", "cooker", "sink", "kettle"));

    /** Drops each word of the question shown on a slot, its own or, for wrong, the mirrored one. */
    private static void match(PMDActivity pmd, List<List<String>> questions, boolean right) {
        ViewGroup root = pmd.findViewById(R.id.pmd_mainLayout), pool = pmd.findViewById(R.id.pmd_textsLayout);
        String shown = ((Button) pool.getChildAt(pool.getChildCount() - 1)).getText().toString();
        List<String> words = questions.stream().filter(q -> q.contains(shown)).findFirst().get();
        List<ViewGroup> slots = slots(pmd.findViewById(R.id.pmd_tableLayout), new ArrayList<>());
        assertEquals(words.size(), slots.size());
        for (int i = 0; i < words.size(); i++) {
            int[] to = centreIn(root, slots.get(i));
            drag(root, buttonWith(root, words.get(right ? i : words.size() - 1 - i)), to[0], to[1]);
        }
        assertEquals(0, pool.getChildCount());
    }

    @Test
    public void pmdTestMatchesWordsToPicturesAndSavesTheMark() {
        ActivityController<PMDActivity> controller = GapDrillTest.open(0, 1, 5, DialogInterface.BUTTON_NEGATIVE, 2);
        assertEquals("Drag each word to the matching picture.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        GapDrillTest.press(AlertDialog.BUTTON_POSITIVE);
        PMDActivity pmd = controller.get();
        ViewGroup root = pmd.findViewById(R.id.pmd_mainLayout), pool = pmd.findViewById(R.id.pmd_textsLayout);
        List<ViewGroup> slots = slots(pmd.findViewById(R.id.pmd_tableLayout), new ArrayList<>());
        // A word dropped on a picture's slot leaves the pool; a rotation keeps it there.
        String first = ((Button) pool.getChildAt(0)).getText().toString();
        int[] to = centreIn(root, slots.get(0));
        drag(root, pool.getChildAt(0), to[0], to[1]);
        assertEquals(3, pool.getChildCount());
        pmd = GapDrillTest.rotate(controller);
        List<ViewGroup> turned = slots(pmd.findViewById(R.id.pmd_tableLayout), new ArrayList<>());
        assertEquals(first, ((Button) turned.get(0).getChildAt(0)).getText().toString());
        assertEquals(3, ((ViewGroup) pmd.findViewById(R.id.pmd_textsLayout)).getChildCount());

        // The first question answered wrong, the two others right; each is asked once.
        for (int question = 0; question < 3; question++) {
            match(pmd, CLOTHES, question > 0);
            GapDrillTest.click(pmd, R.id.pmd_nextButton);
            assertTrue((question > 0 ? GapDrillTest.GOOD : GapDrillTest.WRONG).contains(GapDrillTest.resultText(pmd, R.id.pmd_resultText)));
            GapDrillTest.click(pmd, R.id.pmd_nextButton);
        }
        // 2 of 3 = 67 %: PMD's threshold 50 and 6 marks give a step of 12.5, so mark 3.
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.contains("2/3") && message.contains("satisfactory"));
        assertEquals(3, MainActivity.getDBHelper(pmd).getDBSelect().getDrill(13).getTestMark());
    }

    @Test
    public void pmdGivesEachAnswerItsOwnSlotWhateverTheirNumber() {
        ActivityController<PMDActivity> controller = GapDrillTest.open(1, 0, 2, DialogInterface.BUTTON_POSITIVE, 3);
        GapDrillTest.press(AlertDialog.BUTTON_POSITIVE);
        PMDActivity pmd = controller.get();
        for (int question = 0; question < 3; question++) {
            match(pmd, KITCHEN, true);
            GapDrillTest.click(pmd, R.id.pmd_nextButton);
            assertTrue(GapDrillTest.GOOD.contains(GapDrillTest.resultText(pmd, R.id.pmd_resultText)));
            GapDrillTest.click(pmd, R.id.pmd_nextButton);
        }
        assertEquals("Drill learnt", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void aCancelledDragPutsTheWordBackWhereItCanBeDraggedAgain() {
        ActivityController<WRDActivity> controller = GapDrillTest.open(0, 0, 3, DialogInterface.BUTTON_POSITIVE);
        GapDrillTest.press(AlertDialog.BUTTON_POSITIVE);
        WRDActivity wrd = controller.get();
        ViewGroup root = wrd.findViewById(R.id.wrd_mainLayout), lower = wrd.findViewById(R.id.wrd_lowerLayout);
        View word = lower.getChildAt(0);
        int[] at = centreIn(root, word);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        shadowOf(Looper.getMainLooper()).idle();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, at[0], at[1] - 40, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lower, word.getParent());
        ViewGroup upper = wrd.findViewById(R.id.wrd_upperLayout);
        at = centreIn(root, upper);
        drag(root, word, at[0], at[1]);
        assertEquals(upper, word.getParent());
    }

    /** The sentence area, padded, spans the drill's column as the word pool below it does. */
    @Test
    public void theSentenceAreaSpansTheColumn() {
        WRDActivity wrd = GapDrillTest.<WRDActivity>open(0, 0, 3, DialogInterface.BUTTON_POSITIVE).get();
        assertEquals(wrd.findViewById(R.id.wrd_multiLayout).getWidth(), wrd.findViewById(R.id.wrd_upperLayout).getWidth());
    }

    /** Words as plain texts in the given pool, each wrapped to at most the pool's width. */
    private static <T extends ViewGroup> T pool(T pool, String... words) {
        for (String word : words) {
            TextView view = new TextView(pool.getContext());
            view.setText(word);
            pool.addView(view);
        }
        return pool;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    /** WRD's word pool given an empty word and one as wide as the pool, after a placed one. */
    @Test
    public void theWordPoolPlacesWordsOfAnySize() throws Exception {
        ViewGroup pool = pool(new RandomLayout(RuntimeEnvironment.getApplication()), "cat", "", "a word much longer than the pool is wide");
        pool.measure(exactly(300), exactly(200));
        endsSoon(() -> pool.layout(0, 0, 300, 200));
        for (int i = 0; i < 3; i++) {
            View word = pool.getChildAt(i);
            assertTrue(word.getLeft() >= 0 && word.getTop() >= 0 && word.getRight() <= 300 && word.getBottom() <= 200);
        }
    }

    /** The word pool with padding, away from its parent's corner: it fills the parent and keeps its word inside. */
    @Test
    public void aPaddedWordPoolKeepsItsWordsInside() {
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        frame.setPadding(300, 100, 0, 0);
        RandomLayout pool = pool(new RandomLayout(frame.getContext()), "cat");
        pool.setPadding(20, 20, 20, 20);
        frame.addView(pool);
        frame.measure(exactly(600), exactly(300));
        frame.layout(0, 0, 600, 300);
        assertEquals(300, pool.getWidth());
        View word = pool.getChildAt(0);
        assertTrue(word.getLeft() >= 20 && word.getTop() >= 20 && word.getRight() <= 280 && word.getBottom() <= 180);
    }

    /** PMD's answer pool with padding, measured as a scrolling parent does, by its width alone. */
    @Test
    public void theAnswerPoolTakesTheHeightOfItsRowsInsideItsPadding() {
        PMDLayout pool = pool(new PMDLayout(RuntimeEnvironment.getApplication()), "shirt", "skirt", "hat");
        pool.setColumns(2);
        pool.setPadding(20, 20, 20, 20);
        pool.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pool.layout(0, 0, pool.getMeasuredWidth(), pool.getMeasuredHeight());
        assertEquals(300, pool.getWidth());
        assertEquals(20, pool.getChildAt(0).getTop());
        assertTrue(pool.getChildAt(0).getLeft() >= 20 && pool.getChildAt(1).getRight() <= 280);
        assertEquals(pool.getHeight() - 20, pool.getChildAt(2).getBottom());
    }
}
