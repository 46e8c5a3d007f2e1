/*
 * Checks the special offer banner. On launch the app starts SpecialOfferService, which the tests
 * run by hand against a stub HTTP server. The fetched offer then appears on the buy panels of both
 * the courses and the drills screens, in the app's language. A missing or malformed offer file
 * leaves the banner hidden while the buy panel stays.
 */
package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;

public class SpecialOfferTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Started inside each test, because the second test serves a temporary folder; stopServer only
     * stops it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Launches the app and runs the service it started, as Android would. */
    private MainActivity launchAndFetch() {
        MainActivity main = AppScreens.launch();
        Intent fetch = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(SpecialOfferService.class.getName(), fetch.getComponent().getClassName());
        // Robolectric does not run started services, so the service is built here and its intent
        // handled synchronously.
        Robolectric.buildIntentService(SpecialOfferService.class, fetch).create().handleIntent();
        return main;
    }

    private static TextView offer(Activity screen) {
        return screen.findViewById(R.id.list_offerText);
    }

    @Test
    public void theDaysOfferIsFetchedOnceAndShownOnBothBuyPanelsInTheAppsLanguage() {
        server = StandIns.start(Path.of("stubs/resources-host"));
        MainActivity main = launchAndFetch();
        // The same UTC day's next start fetches nothing.
        AppScreens.launch();
        assertNull(shadowOf(main.getApplication()).getNextStartedService());

        CoursesActivity courses = AppScreens.tap(main, R.id.main_list, 1);
        assertEquals(View.VISIBLE, offer(courses).getVisibility());
        assertEquals("Special offer: all courses 50% off", offer(courses).getText().toString());

        // Switching the language after the only fetch still yields Polish text, so one fetch
        // serves both languages.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("preferences_language", "pl").commit();
        DrillsActivity drills = AppScreens.tap(courses, R.id.list_list, 1);
        assertEquals(View.VISIBLE, drills.findViewById(R.id.list_buyPanel).getVisibility());
        assertEquals("Promocja: wszystkie kursy 50% taniej", offer(drills).getText().toString());
    }

    @Test
    public void noOfferOrAMalformedOneShowsNone() throws Exception {
        Files.createDirectories(folder.getRoot().toPath().resolve("eTeacher"));
        // A null body writes no file, covering an absent offer; the second body has show=1 but an
        // empty English text.
        for (String body : new String[]{null, "show=1\nen=\n"}) {
            if (body != null) {
                Files.writeString(folder.getRoot().toPath().resolve("eTeacher/offer.txt"), body);
            }
            server = StandIns.start(folder.getRoot().toPath());
            CoursesActivity courses = AppScreens.tap(launchAndFetch(), R.id.main_list, 1);
            // The offer has already been fetched, so the server is stopped before the checks; the
            // next pass starts a new one.
            server.stop(0);
            assertEquals(View.VISIBLE, courses.findViewById(R.id.list_buyPanel).getVisibility());
            assertEquals(View.GONE, offer(courses).getVisibility());
        }
    }
}
