/*
 * Drives the unlock-key flow end to end against a stub HTTP server that StandIns starts from the
 * stubs/resources-host folder. Settings is opened from the main menu, the unlock row tapped, an
 * account returned from the chooser and a key typed in. The test then waits for the toast the
 * check ends with, confirms the verifying message and the error text, and checks that the database
 * records no purchase.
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
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;

public class KeyCheckTest extends AppTest {
    /**
     * JUnit builds a fresh instance for each test method, so every test gets its own running
     * server, which stopServer shuts down with no delay.
     */
    private final HttpServer server = StandIns.start(Path.of("stubs/resources-host"));

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void aKeyGoesToTheKeyServerWhichRefusesItAndNothingIsUnlocked() throws Exception {
        SettingsActivity settings = AppScreens.tap(AppScreens.launch(), R.id.main_list, 3);
        ListView list = settings.getListView();
        // Every row whose preference key matches is clicked; getView builds the row view that
        // performItemClick expects.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("preferences_unlock".equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The account chooser answers with an account.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "learner@example.com"));
        AlertDialog keyDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(keyDialog).getView()).setText("ABC123xyz");
        keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The key check answers later, so the test polls until any toast exists instead of idling
        // the looper once.
        StandIns.await(() -> ShadowToast.getLatestToast() != null);

        // When the toast appears, the verifying dialog is still the latest dialog shown.
        ProgressDialog verifying = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.key_verifying_message), shadowOf(verifying).getMessage());
        assertEquals(settings.getString(R.string.key_key_error), ShadowToast.getTextOfLatestToast());
        IDBSelect db = MainActivity.getDBHelper(settings).getDBSelect();
        // Neither the all-courses flag nor any of courses 1 to 4 is marked purchased.
        assertEquals(0, db.getAllPurchased());
        for (int course = 1; course <= 4; course++) {
            assertEquals(0, db.getCoursePurchaseState(course));
        }
    }
}
