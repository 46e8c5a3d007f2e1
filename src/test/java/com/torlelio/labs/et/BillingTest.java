/*
 * Tests the purchase paths while billing is unavailable. With billing unsupported, taps on the
 * buy-all panel or a locked drill give the not-supported toast. With an activity's
 * billingSupported flag forced to true, the same taps reach a confirmation dialog or a billing
 * request that ends in the failure toast. A course stored in purchase state 2 shows a pending
 * dialog, and its negative button puts the course back to state 0. The helpers open screens
 * through AppScreens, tap rows by their laid-out child views, and read the database through
 * MainActivity's shared helper.
 */
package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying courses where billing, as under Robolectric, answers unavailable. */
public class BillingTest extends AppTest {

    /** Main menu, Courses by level: the screen of course 1 "Beginner" and the others. */
    static CoursesActivity openCoursesByLevel() {
        MainActivity main = AppScreens.launch();
        // This local tap only clicks and idles and then returns the same activity; AppScreens.next
        // starts the activity the click asked for.
        tap(main, R.id.main_list, 0);
        return AppScreens.next(main);
    }

    /** Then course 1, Beginner: its drills 1-4 are free, 5-7 are not. */
    static DrillsActivity openBeginner() {
        return AppScreens.next(tap(openCoursesByLevel(), R.id.list_list, 0));
    }

    static <T extends Activity> T tap(T activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The row comes from getChildAt, so position must be one of the rows already laid out; the
        // row id passed is the position itself.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void tapBuyPanel(Activity activity) {
        activity.findViewById(R.id.list_buyPanel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The row is built fresh from the adapter, so it shows the current purchase state without a
     * relayout; a drill is locked when its unpurchased layout is visible.
     */
    static boolean locked(DrillsActivity drills, int position) {
        ListView list = drills.findViewById(R.id.list_list);
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.drill_unpurchasedLayout).getVisibility() == View.VISIBLE;
    }

    static IDBSelect db() {
        return MainActivity.getDBHelper(RuntimeEnvironment.getApplication()).getDBSelect();
    }

    @Test
    public void withoutBillingLockedDrillsAndBuyPanelsSayNotSupported() {
        CoursesActivity courses = openCoursesByLevel();
        tapBuyPanel(courses);
        assertEquals(text(R.string.billing_notSupported), toast());

        // Clearing the last toast keeps the next assertion from passing on the earlier message.
        ShadowToast.reset();
        DrillsActivity drills = AppScreens.next(tap(courses, R.id.list_list, 0));
        // Position 4 is drill 5, the first paid drill of Beginner, whose drills 1-4 are free.
        assertTrue(locked(drills, 4));
        tap(drills, R.id.list_list, 4);
        assertEquals(text(R.string.billing_notSupported), toast());
        // With billing unsupported, the toast is the only response and no confirmation dialog
        // appears.
        assertNull(ShadowDialog.getLatestDialog());

        ShadowToast.reset();
        tapBuyPanel(drills);
        assertEquals(text(R.string.billing_notSupported), toast());
    }

    @Test
    public void whereBillingIsSupportedTheConfirmationAndBuyPanelsAskBilling() {
        CoursesActivity courses = openCoursesByLevel();
        // Setting the flag after start-up forces the supported path, but billing itself still
        // fails, so the request ends in the failure toast.
        courses.billingSupported = true;
        tapBuyPanel(courses);
        assertEquals(text(R.string.billing_requestFailure), toast());

        DrillsActivity drills = AppScreens.next(tap(courses, R.id.list_list, 0));
        drills.billingSupported = true;
        tap(drills, R.id.list_list, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Course: Beginner (Level A1: first steps)\n"));
        // The message must end with Beginner's drill count, 7, and name the course in the line
        // before it.
        assertTrue(message, message.endsWith("Number of drills: 7"));

        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.billing_requestFailure), toast());

        ShadowToast.reset();
        tapBuyPanel(drills);
        assertEquals(text(R.string.billing_requestFailure), toast());

        // Dictations by type: "no" to course 1's locked drill, then course 3's names course 3.
        DrillsActivity dictations = AppScreens.tap(AppScreens.tap(AppScreens.launch(), R.id.main_list, 2), R.id.list_list, 0);
        dictations.billingSupported = true;
        // Row 0 of the dictations list is course 1's locked drill; the negative button closes its
        // dialog without any purchase.
        tap(dictations, R.id.list_list, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Row 2 belongs to course 3, so the new dialog names Food and Drink and its 6 drills.
        tap(dictations, R.id.list_list, 2);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Course: Food and Drink (Fruit, vegetables, the kitchen and the restaurant)\n"));
        assertTrue(message, message.endsWith("Number of drills: 6"));
    }

    @Test
    public void pendingCourseShowsItsDialogWhoseCancelResetsTheCourse() {
        // Course 1 is stored as pending before its screen opens, so the buy panel is hidden and
        // drill 5 shows as unlocked.
        db().changeCoursePurchaseState(1, 2);
        DrillsActivity drills = openBeginner();
        View panel = drills.findViewById(R.id.list_buyPanel);
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(locked(drills, 4));

        tap(drills, R.id.list_list, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.drills_pendingTitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the cancel update the database and the screen; the same panel view and a
        // freshly built row then show the course as unbought again.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, db().getCoursePurchaseState(1));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(locked(drills, 4));
    }
}
