package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A newer bundled database replaces the installed one and keeps the learner's data. */
public class UpgradeTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private SQLiteDatabase installed() {
        return SQLiteDatabase.openDatabase(app.getDatabasePath("eTeacher.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Installs the bundled database through the app, then, with the app's handle closed, gives
     * the installed file the learner's progress and purchases, a changed drill name and the given
     * DBVersion, and starts the app again.
     */
    private IDBSelect reopenInstalledAtVersion(int version) {
        AppScreens.launch();
        MainActivity.getDBHelper(app).close();
        SQLiteDatabase db = installed();
        db.execSQL("UPDATE Drills SET Completed=?, TestMark=? WHERE DrillID=?", new Object[]{1, 5, 14});
        db.execSQL("UPDATE Drills SET TestMark=?, Description=? WHERE DrillID=?", new Object[]{2, "Changed", 15});
        db.execSQL("UPDATE Courses SET Purchased=? WHERE CourseID=?", new Object[]{1, 3});
        db.execSQL("UPDATE Courses SET Purchased=? WHERE CourseID=?", new Object[]{2, 4});
        db.execSQL("UPDATE ETeacher SET AllPurchased=?, PurchaseInfoUpdated=?, DBVersion=?",
                new Object[]{2, 1, version});
        db.close();

        AppScreens.launch();
        return MainActivity.getDBHelper(app).getDBSelect();
    }

    private void assertLearnersDataKept(IDBSelect select) {
        assertTrue(select.getDrill(14).isCompleted());
        assertEquals(5, select.getDrill(14).getTestMark());
        assertEquals(2, select.getDrill(15).getTestMark());
        assertEquals(0, select.getDrill(16).getTestMark());
        assertEquals(1, select.getCoursePurchaseState(3));
        assertEquals(2, select.getCoursePurchaseState(4));
        assertEquals(0, select.getCoursePurchaseState(1));
        assertEquals(2, select.getAllPurchased());
        assertTrue(select.isPurchaseInfoUpdated());
    }

    private long installedVersion() {
        SQLiteDatabase db = installed();
        try {
            return DatabaseUtils.longForQuery(db, "SELECT DBVersion FROM ETeacher", null);
        } finally {
            db.close();
        }
    }

    @Test
    public void newerBundledDatabaseReplacesTheInstalledOneKeepingProgressAndPurchases() {
        IDBSelect select = reopenInstalledAtVersion(0);

        assertLearnersDataKept(select);
        // The content is the bundled one again, and it carries the bundled version.
        assertEquals("Vegetables", select.getDrill(15).getDescription());
        MainActivity.getDBHelper(app).close();
        assertEquals(1, installedVersion());
    }

    @Test
    public void bundledDatabaseOfTheSameVersionLeavesTheInstalledOneAsItIs() {
        IDBSelect select = reopenInstalledAtVersion(1);

        assertLearnersDataKept(select);
        assertEquals("Changed", select.getDrill(15).getDescription());
    }
}
