/*
 * Checks the dialog that the first back press on the main menu shows. Choosing to rate opens the
 * app's store page and closes the app. Declining also closes the app, and the refusal is
 * remembered, so a later back press shows no dialog.
 */
package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RatePromptTest extends AppTest {

    /**
     * Returns whatever dialog is latest after the back press and the idle; null when none has been
     * shown since the last reset.
     */
    private static AlertDialog pressBack(MainActivity main) {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateOpensTheStorePageAndClosesTheApp() {
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.torlelio.labs.et"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.example.store";
        handler.activityInfo.name = "Store";
        MainActivity main = AppScreens.launch();
        // Registering a handler makes the market intent resolvable in the stubbed package manager,
        // so the app finds a store to open.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, handler);

        AlertDialog dialog = pressBack(main);
        assertEquals("Rate the app", shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(store.getData(), started.getData());
        assertTrue(main.isFinishing());
    }

    @Test
    public void noStoresTheRefusalSoTheNextBackJustLeaves() {
        MainActivity main = AppScreens.launch();
        click(pressBack(main), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());

        // Clearing the latest dialog means that a null from the next pressBack proves no dialog
        // was shown this time.
        ShadowDialog.reset();
        MainActivity again = AppScreens.launch();
        // The refusal outlives the first activity, so the fresh main menu finishes straight away.
        assertNull(pressBack(again));
        assertTrue(again.isFinishing());
    }
}
