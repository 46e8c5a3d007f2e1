/*
 * Robolectric tests of the drills list, reached from the main menu through a level course, a topic
 * course or a drill type. Each row is flattened into one "|"-separated line and the lines are
 * compared as one string, while icons are compared pixel by pixel with image assets. Completed
 * drills, test marks and purchases are written through IDBSelect before the screens open, so the
 * rows show that state. The last test checks that a TextFitTextView keeps its text size when its
 * text fits at no size.
 */
package com.torlelio.labs.et;

import static com.torlelio.labs.et.CoursesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/** The drills of a course and the drills of a type. */
public class DrillsListTest extends AppTest {

    private static View row(Activity drills, int position) {
        // A fresh row view is built for the position, so a row can be read without any layout
        // pass.
        ListView list = drills.findViewById(R.id.list_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean shows(View row, int id, String asset) throws IOException {
        Drawable shown = ((ImageView) row.findViewById(id)).getDrawable();
        // The shown drawable is compared with the asset decoded the same way, using Bitmap.sameAs;
        // a drawable that is not a BitmapDrawable makes the cast throw.
        Bitmap expected = ((BitmapDrawable) Drawable.createFromStream(row.getContext().getAssets().open(asset), null)).getBitmap();
        return ((BitmapDrawable) shown).getBitmap().sameAs(expected);
    }

    /** "name|localized name|difficulty or -|Buy or mark" for each row of the list. */
    private static String rows(Activity drills) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < ((ListView) drills.findViewById(R.id.list_list)).getCount(); i++) {
            View row = row(drills, i);
            TextView difficulty = row.findViewById(R.id.drill_difficultyText);
            // A row counts as locked when its unpurchased layout is visible.
            boolean locked = row.findViewById(R.id.drill_unpurchasedLayout).getVisibility() == View.VISIBLE;
            // The purchased and unpurchased layouts must never both show.
            assertEquals(locked ? View.GONE : View.VISIBLE, row.findViewById(R.id.drill_purchasedLayout).getVisibility());
            rows.append(text(row, R.id.drill_nameText)).append('|').append(text(row, R.id.drill_localizedNameText))
                    .append('|').append(difficulty.getVisibility() == View.VISIBLE ? difficulty.getText() : "-").append('|')
                    .append(locked ? text(row, R.id.drill_buyText) : text(row, R.id.drill_markText)).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void aCourseListsItsNumberedDrillsWithProgressAndTheBuyThisCoursePanel() throws IOException {
        MainActivity main = AppScreens.launch();
        IDBSelect select = MainActivity.getDBHelper(main).getDBSelect();
        // Drill 1 is marked learnt and drill 2 gets test mark 4, which shows below as the first
        // two rows of the first level course.
        select.markDrillAsCompleted(1);
        select.setTestMark(2, 4);
        CoursesActivity levels = AppScreens.tap(main, R.id.main_list, 0);

        DrillsActivity drills = AppScreens.tap(levels, R.id.list_list, 0);

        // A level course hides the difficulties; drills 5 to 7 are neither free nor bought.
        assertEquals("1. Greetings||-|\n2. Numbers||-|4\n3. The verb \"to be\"||-|\n4. Simple sentences||-|\n"
                + "5. Colours||-|Buy\n6. Shapes||-|Buy\n7. Days of the week||-|Buy\n", rows(drills));
        assertTrue(shows(row(drills, 0), R.id.drill_typeImage, "icons/types/MLT1.png"));
        assertTrue(shows(row(drills, 1), R.id.drill_typeImage, "icons/types/LMC1.png"));
        // Each row has a learnt icon and a test icon, each showing either the completed or the
        // incompleted image; row 0 is learnt only, and row 1 has only a test mark.
        assertTrue(shows(row(drills, 0), R.id.drill_learntImage, "icons/completed.png"));
        assertTrue(shows(row(drills, 0), R.id.drill_testImage, "icons/incompleted.png"));
        assertTrue(shows(row(drills, 1), R.id.drill_learntImage, "icons/incompleted.png"));
        assertTrue(shows(row(drills, 1), R.id.drill_testImage, "icons/completed.png"));
        assertEquals(View.VISIBLE, drills.findViewById(R.id.list_buyPanel).getVisibility());
        assertEquals("Buy this course", text(drills, R.id.list_buyText));
    }

    @Test
    public void aBoughtCourseOrEverythingBoughtUnlocksEveryDrillWithoutABuyPanel() {
        MainActivity main = AppScreens.launch();
        IDBSelect select = MainActivity.getDBHelper(main).getDBSelect();
        // Course 3 is marked bought; the first topic course opened below is expected to show no
        // Buy and no buy panel.
        select.changeCoursePurchaseState(3, 1);
        CoursesActivity topics = AppScreens.tap(main, R.id.main_list, 1);

        DrillsActivity food = AppScreens.tap(topics, R.id.list_list, 0);
        // A topic course shows the difficulties in their colours.
        assertEquals("1. Fruit||Easy|\n2. Vegetables||Easy|\n3. In the kitchen||Medium|\n"
                + "4. At the restaurant||Medium|\n5. Ordering food||Hard|\n6. Some and any||Medium|\n", rows(food));
        // The color expected for an Easy difficulty in the first row.
        assertEquals(0xFF2E9E2E, ((TextView) row(food, 0).findViewById(R.id.drill_difficultyText)).getCurrentTextColor());
        assertEquals(View.GONE, food.findViewById(R.id.list_buyPanel).getVisibility());

        // Buying everything must unlock the second topic course too, which has no purchase flag of
        // its own.
        select.changeAllPurchased(1);
        DrillsActivity animals = AppScreens.tap(topics, R.id.list_list, 1);
        assertEquals("1. Farm animals||Easy|\n2. Pets||Easy|\n3. Wild animals||Medium|\n"
                + "4. Animal names||Medium|\n5. Animal facts||Hard|\n6. Describing animals||Hard|\n", rows(animals));
        assertEquals(View.GONE, animals.findViewById(R.id.list_buyPanel).getVisibility());
    }

    @Test
    public void drillsByTypeListTheTypesThenEveryDrillOfTheTappedOne() throws IOException {
        MainActivity main = AppScreens.launch();

        TypesActivity types = AppScreens.tap(main, R.id.main_list, 2);
        ListView list = types.findViewById(R.id.list_list);
        assertEquals(8, list.getAdapter().getCount());
        // getChildAt reads the laid-out rows, and the first of them is the DIC type.
        assertEquals("DIC", text(list.getChildAt(0), R.id.type_name));
        assertEquals("Dictation", text(list.getChildAt(0), R.id.type_description));

        DrillsActivity dictations = AppScreens.tap(types, R.id.list_list, 0);
        // The drills of every course, by their order; no course, so no buy panel.
        assertEquals("1. Days of the week||Medium|Buy\n2. Short sentences||Medium|\n3. Ordering food||Hard|Buy\n",
                rows(dictations));
        // The third dictation row's type icon is checked against its own asset.
        assertTrue(shows(row(dictations, 2), R.id.drill_typeImage, "icons/types/DIC3.png"));
        assertEquals(View.GONE, dictations.findViewById(R.id.list_buyPanel).getVisibility());
    }

    /** A drill row's one-line label given a text of two lines, which fits at no size. */
    @Test
    public void aLabelWhoseTextFitsAtNoSizeKeepsItsSize() throws Exception {
        TextFitTextView label = new TextFitTextView(RuntimeEnvironment.getApplication());
        label.setMaxLines(1);
        // The label is laid out in a 100 by 40 box, and with setMaxLines(1) a two-line text cannot
        // fit at any size.
        label.layout(0, 0, 100, 40);
        float size = label.getTextSize();
        endsSoon(() -> label.setText("Learnt\nTest"));
        // A delta of 0 asks for the exact size read before setText.
        assertEquals(size, label.getTextSize(), 0);
    }
}
