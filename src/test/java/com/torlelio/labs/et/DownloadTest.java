/*
 * Tests the media download for a drill whose files are absent. A local HTTP server started through
 * StandIns serves a host folder. Tapping Animals' drill 20 shows a progress dialog, then either
 * the mode dialog once the images and sounds are unpacked into the files folder, or a failure
 * dialog when the zip is missing or cut short. Each test starts its server in openFarmAnimals, and
 * stopServer ends it afterwards.
 */
package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    @After
    public void stopServer() {
        // Every test sets the server through openFarmAnimals; a delay of 0 stops it at once.
        server.stop(0);
    }

    /** Main menu, courses by topic, Animals, then a tap on its free drill 20, whose media are missing. */
    private AlertDialog openFarmAnimals(Path hostFolder) throws InterruptedException {
        server = StandIns.start(hostFolder);
        // Main row 1 opens the courses by topic and list row 1 opens Animals.
        DrillsActivity drills = AppScreens.tap(AppScreens.tap(AppScreens.launch(), R.id.main_list, 1), R.id.list_list, 1);
        ListView list = drills.findViewById(R.id.list_list);
        assertEquals(20, ((Drill) list.getAdapter().getItem(0)).getDrillID());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The wait ends once the latest dialog is no longer the progress dialog, that is, when the
        // download has succeeded or failed.
        StandIns.await(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The first dialog shown must have been the progress dialog.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A host folder with the server list and, if given, eTeacher/4.zip. */
    private Path host(byte[] zip) throws Exception {
        Path eTeacher = folder.newFolder("eTeacher").toPath();
        // Only the server list is copied from the stubs, so with no zip given nothing is served at
        // eTeacher/4.zip and the download fails.
        Files.copy(Path.of("stubs/resources-host/eTeacher/slist.txt"), eTeacher.resolve("slist.txt"));
        if (zip != null) {
            Files.write(eTeacher.resolve("4.zip"), zip);
        }
        // The root is returned because the eTeacher folder sits under it, laid out as in
        // stubs/resources-host.
        return folder.getRoot().toPath();
    }

    @Test
    public void aDrillWithMissingMediaDownloadsItsCourseAndOpens() throws Exception {
        AlertDialog mode = openFarmAnimals(Path.of("stubs/resources-host"));

        assertEquals(mode.getContext().getString(R.string.drills_modeMessage), shadowOf(mode).getMessage());
        // The unpacked course files land under the app's files folder, at their paths inside the
        // zip.
        assertTrue(new File(mode.getContext().getFilesDir(), "img/animals/cat.png").isFile());
        assertTrue(new File(mode.getContext().getFilesDir(), "sounds/animals/cat.wav").isFile());
        mode.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button of the mode dialog starts PMDActivity for the drill.
        assertEquals(PMDActivity.class.getName(),
                shadowOf(mode.getOwnerActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noServerWithTheZipShowsTheDownloadFailure() throws Exception {
        AlertDialog failure = openFarmAnimals(host(null));
        assertEquals(failure.getContext().getString(R.string.drills_downloadingFailureMessage),
                shadowOf(failure).getMessage());
    }

    @Test
    public void aDamagedZipShowsTheUnzipFailure() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("img/animals/cat.png"));
            byte[] noise = new byte[20000];
            // Seed 1 gives the same bytes on every run, and random bytes barely compress, so the
            // archive stays well over 10000 bytes and the cut falls inside the entry.
            new Random(1).nextBytes(noise);
            zip.write(noise);
        }
        // Cut in half, the entry's data ends before its end.
        AlertDialog failure = openFarmAnimals(host(Arrays.copyOf(bytes.toByteArray(), 10000)));
        assertEquals(failure.getContext().getString(R.string.drills_unzippingFailureMessage),
                shadowOf(failure).getMessage());
    }
}
