/*
 * Drives the settings screen as a user would and checks its effects on the language, the privacy
 * page and the unlock key dialog with its account chooser. Helpers open a main-menu row and click
 * a preference by key. A back helper hands the result settings leaves to the main menu, so the
 * main menu reacts as it would on a real return. Each helper idles the main looper after clicking,
 * so queued work and dialogs are in place before the next check.
 */
package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsTest extends AppTest {

    /** Taps the main menu row of the given position and opens the screen it asked for. */
    static <T extends Activity> T open(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.main_list)).performItemClick(null, position, position);
        // AppScreens.next picks up the activity the main menu asked to start.
        return AppScreens.next(main);
    }

    /** Taps the settings row of the preference with this key. */
    static void tap(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                // The preference's index on the screen is used as its list position, which holds
                // only while each top-level preference has exactly one row.
                settings.getListView().performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves settings the way back does, handing its result to the main menu. */
    static void back(MainActivity main, SettingsActivity settings) {
        // receiveResult needs the request the main menu started settings with in order to route
        // the result back to it.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        settings.finish();
        // The result code and data that settings set before finishing reach the main menu here.
        shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * entry is a position in the language dialog's list; in these tests 1 picks English and 2
     * picks Polish.
     */
    private static void chooseLanguage(SettingsActivity settings, int entry) {
        tap(settings, "preferences_language");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String mainRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.main_list);
        // getChildAt sees only rows that are laid out, so position must be on screen.
        return ((TextView) list.getChildAt(position).findViewById(R.id.main_itemName)).getText().toString();
    }

    @Test
    public void polishChangesTheTextsAndTheMainMenuRedrawsOnReturn() {
        MainActivity main = AppScreens.launch();
        SettingsActivity settings = open(main, 3);
        // Ten preferences are listed at the top level.
        assertEquals(10, settings.getPreferenceScreen().getPreferenceCount());

        chooseLanguage(settings, 2);
        // The first preference is the language row, retitled in Polish once the choice is made.
        assertEquals("Język", settings.getPreferenceScreen().getPreference(0).getTitle().toString());
        assertEquals("Polski", settings.getPreferenceScreen().getPreference(0).getSummary().toString());
        back(main, settings);
        // After the return, the main menu's settings row is redrawn in Polish.
        assertEquals("Ustawienia", mainRow(main, 3));

        CoursesActivity courses = open(main, 0);
        ListView list = courses.findViewById(R.id.list_list);
        TextView description = list.getAdapter().getView(0, null, list).findViewById(R.id.course_description);
        // Texts built later, such as course descriptions, use the chosen language too.
        assertEquals("Poziom A1: pierwsze kroki", description.getText().toString());
    }

    @Test
    public void automaticFollowsTheDeviceUntilEnglishIsChosen() {
        Locale device = Locale.getDefault();
        // With a Polish device locale, the automatic setting shows Polish before any choice is
        // made.
        Locale.setDefault(new Locale("pl", "PL"));
        try {
            MainActivity main = AppScreens.launch();
            assertEquals("Ustawienia", mainRow(main, 3));
            SettingsActivity settings = open(main, 3);
            chooseLanguage(settings, 1);
            back(main, settings);
            assertEquals("Settings", mainRow(main, 3));
        } finally {
            // The default locale is shared by the whole JVM, so it is restored even when an
            // assertion fails.
            Locale.setDefault(device);
        }
    }

    @Test
    public void privacyPolicyOpensItsPage() {
        SettingsActivity settings = open(AppScreens.launch(), 3);
        tap(settings, "preferences_privacyPolicy");
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(SettingsActivity.PRIVACY_POLICY_PAGE), page.getData());
    }

    private static void enterKey(String key) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is recognized by its title, and its custom view is the EditText.
        assertEquals("Unlock key", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(key);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenAccountLeadsToTheKeyDialogWhichRefusesOtherThanLettersAndDigits() {
        SettingsActivity settings = open(AppScreens.launch(), 3);
        tap(settings, "preferences_unlock");
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", chooser.getComponent().getClassName());
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "learner@example.com"));
        shadowOf(Looper.getMainLooper()).idle();

        // The hyphen makes this key invalid.
        enterKey("key-123");
        assertEquals("This key is not valid.", ShadowToast.getTextOfLatestToast());
        // Exactly one toast, so the refusal is not shown twice.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutAChooserTheKeyDialogStillOpensAndAGoodKeyIsChecked() {
        List<Runnable> started = new ArrayList<>();
        // Started AsyncTasks are collected instead of run, so the key check begins but never
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        SettingsActivity settings = open(AppScreens.launch(), 3);
        // With activity checking on, starting an activity that no handler resolves throws, as when
        // the account chooser is absent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(settings, "preferences_unlock");

        enterKey("ABC123");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Verifying the key…", shadowOf(progress).getMessage().toString());
        // One task was started for the key; since it never runs, no toast follows.
        assertEquals(1, started.size());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
