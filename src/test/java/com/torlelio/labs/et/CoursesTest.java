/*
 * Tests the course lists by level and by topic. Each row shows an icon, a name and a description.
 * The buy-all panel appears, with the offer text only when an offer is stored in the app's
 * preferences. The Polish preference changes the descriptions and the panel text. When every
 * course is in purchase state 1 or 2, the panel stays hidden. The text helpers read a TextView by
 * id, either under a view or from the activity's whole window.
 */
package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The courses by level and by topic, under the buy-all panel. */
public class CoursesTest extends AppTest {

    /**
     * The id must belong to a TextView, or the cast fails.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // The decor view covers the whole window, so the id is found wherever it lies on the
        // screen.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The list's rows as "name / description". */
    private static String rows(Activity courses) {
        ListView list = courses.findViewById(R.id.list_list);
        StringBuilder rows = new StringBuilder();
        // getChildCount counts only the rows laid out, which here are all the courses in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertNotNull(((ImageView) row.findViewById(R.id.course_iconImage)).getDrawable());
            rows.append(text(row, R.id.course_name)).append(" / ").append(text(row, R.id.course_description)).append("\n");
        }
        return rows.toString();
    }

    @Test
    public void coursesByLevelShowTheLevelCoursesAndTheBuyAllPanelWithTheOffer() {
        MainActivity main = AppScreens.launch();
        // The offer is parsed from key=value lines, here show=1 and the English text, and stored
        // before the courses screen opens, so that screen reads it when it is created.
        SpecialOffer.updateOfferInPreferences(SpecialOffer.parseOffer("show=1\nen=Half price today"),
                main.getSharedPreferences(MainActivity.PREFERENCES_NAME, 0));

        CoursesActivity levels = AppScreens.tap(main, R.id.main_list, 0);

        // By level there are exactly two courses, Beginner and Elementary.
        assertEquals("Beginner / Level A1: first steps\nElementary / Level A2: everyday English\n", rows(levels));
        assertEquals(View.VISIBLE, levels.findViewById(R.id.list_buyPanel).getVisibility());
        assertNotNull(((ImageView) levels.findViewById(R.id.list_buyImage)).getDrawable());
        assertEquals("Buy all courses and save compared with buying them one by one", text(levels, R.id.list_buyText));
        assertEquals(View.VISIBLE, levels.findViewById(R.id.list_offerText).getVisibility());
        assertEquals("Half price today", text(levels, R.id.list_offerText));
    }

    @Test
    public void coursesByTopicInPolishShowPolishDescriptionsAndNoOfferUntilOneIsStored() {
        // commit writes the preference at once, so the launch that follows reads "pl".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preferences_language", "pl").commit();
        MainActivity main = AppScreens.launch();

        CoursesActivity topics = AppScreens.tap(main, R.id.main_list, 1);

        assertEquals("Food and Drink / Owoce, warzywa, kuchnia i restauracja\n"
                + "Animals / Zwierzęta domowe, gospodarskie i dzikie\n", rows(topics));
        assertEquals("Kup wszystkie kursy i zaoszczędź w porównaniu z zakupem pojedynczo",
                text(topics, R.id.list_buyText));
        // No offer is stored in this test's fresh data, so the offer text is gone.
        assertEquals(View.GONE, topics.findViewById(R.id.list_offerText).getVisibility());
    }

    @Test
    public void buyAllPanelStaysHiddenOnceEverythingIsBoughtOrPending() {
        MainActivity main = AppScreens.launch();
        // Each pass sets every course to state 1 and then to state 2 and opens a new screen; both
        // states hide the panel while the two courses stay listed.
        for (int state : new int[]{1, 2}) {
            MainActivity.getDBHelper(main).getDBSelect().changeAllPurchased(state);
            CoursesActivity levels = AppScreens.tap(main, R.id.main_list, 0);
            assertEquals(2, ((ListView) levels.findViewById(R.id.list_list)).getChildCount());
            assertEquals(View.GONE, levels.findViewById(R.id.list_buyPanel).getVisibility());
        }
    }
}
