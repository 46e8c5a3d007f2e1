/*
 * Launches the app's main screen under Robolectric and checks what the start sets up: crash
 * reporting, the five-row main menu with its icons, the database file, a helper that works again
 * after being closed, and the notification permission request. A second test makes the database
 * path unusable and follows the error dialog until the activity finishes.
 */
package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class StartTest extends AppTest {

    @Test
    public void launcherOpensTheMainMenu() {
        // Checked before the launch, so crash reporting is already set up by the time any test
        // code runs.
        assertTrue(ACRA.isInitialised());
        MainActivity activity = AppScreens.launch();

        assertNotNull(((ImageView) activity.findViewById(R.id.main_image)).getDrawable());
        ListView list = activity.findViewById(R.id.main_list);
        String[] names = {"Courses by level", "Courses by topic", "Drills by type", "Settings", "About"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.main_itemName)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.main_itemImage)).getDrawable());
        }
        // The bundled database was copied and the notification permission was asked for.
        assertTrue(activity.getDatabasePath("eTeacher.db").isFile());
        // A helper closed by one of its users serves queries again on its next use.
        DBHelper helper = MainActivity.getDBHelper(activity);
        // One query runs on the open helper first, so the query after close shows that the closed
        // helper serves again.
        helper.getDBSelect().getTypes();
        helper.close();
        assertEquals(8, helper.getDBSelect().getTypes().length);
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void databaseThatCannotOpenShowsTheErrorDialogWhichClosesTheApp() {
        // A folder where the database file belongs can be neither opened nor replaced.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("eTeacher.db");
        // With a directory at the database path, the launch cannot open or copy the database and
        // has to show its error dialog.
        assertTrue(path.mkdirs());

        MainActivity activity = AppScreens.launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs anything the button click posted to the main looper before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
