/*
 * Checks the About screen opened from the fifth row of the main menu: the four page titles, the
 * drill-type and difficulty tables, and the settings page, then the same tables in Polish once the
 * language preference is set. The table helper turns the pager to a page and idles the main looper
 * so the page is built. It then joins each row's help text with a newline and asserts along the
 * way that every row's icon has a drawable.
 */
package com.torlelio.labs.et;

import static com.torlelio.labs.et.CoursesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The four About pages. */
public class AboutTest extends AppTest {

    /** Turns to the page, then gives each row of its table as its help text, checking its icon. */
    private static String table(AboutActivity about, int page, int tableId, int imageId, int textId) {
        ((ViewPager) about.findViewById(R.id.about_viewPager)).setCurrentItem(page, false);
        // Even without smooth scrolling, the pager builds the new page through posted work, so the
        // table only exists after the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        TableLayout table = about.findViewById(tableId);
        StringBuilder rows = new StringBuilder();
        // Rows are read in child order, so the expected text lists them in table order; each row
        // ends in '\n', so three rows give three lines plus a trailing newline.
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            // A row with no icon fails here, before its text is read.
            assertNotNull(((ImageView) row.findViewById(imageId)).getDrawable());
            rows.append(text(row, textId)).append('\n');
        }
        return rows.toString();
    }

    @Test
    public void aboutShowsTheMainPageThenTheTypesAndDifficultiesFromTheDatabaseThenSettings() {
        // Position 4 of the main list starts AboutActivity; tap returns the activity that the
        // click asked for.
        AboutActivity about = AppScreens.tap(AppScreens.launch(), R.id.main_list, 4);

        ViewPager pager = about.findViewById(R.id.about_viewPager);
        String[] titles = {"eTeacher", "Drill types", "Difficulty", "Settings"};
        // The page count must match the titles first, so an added or dropped page fails here
        // rather than on a title.
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
        }
        assertEquals("Every drill can be done in two modes:", text(about, R.id.about_modes_info));
        // Every type but STM, by name.
        assertEquals("Listen to a word or a sentence and write it down.\n"
                + "Listen to a recording and choose what you heard from four answers.\n"
                + "Read a question and choose the correct answer from four.\n"
                + "Look at a picture and choose the word that matches it.\n"
                + "Drag each word onto the picture it names.\n"
                + "Look at a picture and type its English name.\n"
                + "Drag the words to build a correct sentence.\n",
                table(about, 1, R.id.about_types_table, R.id.about_types_image, R.id.about_types_about));
        assertEquals("Easy: single words and very short sentences.\n"
                + "Medium: everyday phrases and basic grammar.\n"
                + "Hard: longer sentences and more grammar.\n",
                table(about, 2, R.id.about_difficulties_table, R.id.about_difficulties_image, R.id.about_difficulties_about));
        // The settings page holds no table, so it is turned to directly and the looper is idled
        // the same way.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Contact: support@vendor.example", text(about, R.id.about_main_contact));
        assertEquals("Note: silent mode turns off all sounds, including the pronunciation.",
                text(about, R.id.about_settings_attention));
    }

    @Test
    public void aboutTablesInPolishShowThePolishHelpTexts() {
        // commit writes the preference at once, so the launch that follows already reads "pl".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("preferences_language", "pl").commit();
        AboutActivity about = AppScreens.tap(AppScreens.launch(), R.id.main_list, 4);

        // Only the first drill-type row is compared, split off at the first newline.
        assertEquals("Posłuchaj słowa lub zdania i zapisz je.",
                table(about, 1, R.id.about_types_table, R.id.about_types_image, R.id.about_types_about).split("\n")[0]);
        assertEquals("Łatwe: pojedyncze słowa i bardzo krótkie zdania.\n"
                + "Średnie: codzienne zwroty i podstawowa gramatyka.\n"
                + "Trudne: dłuższe zdania i więcej gramatyki.\n",
                table(about, 2, R.id.about_difficulties_table, R.id.about_difficulties_image, R.id.about_difficulties_about));
    }
}
