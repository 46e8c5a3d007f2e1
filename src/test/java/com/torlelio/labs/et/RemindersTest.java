/*
 * Tests study reminders through Robolectric's alarm and notification shadows. Switching reminders
 * on in settings schedules one alarm the chosen number of days ahead once the main menu resumes. A
 * fired alarm posts notification 1 and schedules the next, and a boot broadcast restores a saved
 * alarm. Switching off clears both the alarm and the notification. Tests set the switch either by
 * tapping its settings row or by writing the preference before launch.
 */
package com.torlelio.labs.et;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

public class RemindersTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets tests list and fire scheduled alarms without waiting for real time.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Now plus whole calendar days in the local time zone; for 5 this is the same clock time five
     * days later.
     */
    private static long daysAhead(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return calendar.getTimeInMillis();
    }

    /** The clock runs while a test does, so times agree to within a second. */
    private static void assertAbout(long expected, long actual) {
        assertEquals(expected, actual, 1000);
    }

    private static void resume(MainActivity main) {
        // Pausing before resuming makes the main menu run its resume work again, as on a return
        // from another screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScheduledAlarm onlyAlarm() {
        // Fails unless exactly one alarm is scheduled, so a duplicate alarm breaks the test too.
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.peekNextScheduledAlarm();
    }

    @Test
    public void switchedOnRemindersAreSetTheChosenDaysAheadOnReturnToTheMainMenu() {
        MainActivity main = AppScreens.launch();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        SettingsActivity settings = SettingsTest.open(main, 3);
        // The empty alarm list at launch shows reminders start off, so this tap switches them on.
        SettingsTest.tap(settings, SettingsActivity.PREFERENCES_NOTIFICATIONS);
        SeekBar seekBar = settings.getListView().getChildAt(2).findViewById(R.id.preferences_seekbar);
        // Progress 4 is shown as five days, the interval the alarm must use below.
        seekBar.setProgress(4);
        TextView days = settings.getListView().getChildAt(2).findViewById(R.id.preferences_notificationText);
        assertEquals("Remind every: 5 days.", days.getText().toString());

        SettingsTest.back(main, settings);
        resume(main);
        assertAbout(daysAhead(5), onlyAlarm().triggerAtTime);
    }

    @Test
    public void theAlarmShowsTheNotificationAndSetsTheNextWhichABootRestores() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SettingsActivity.PREFERENCES_NOTIFICATIONS, true).commit();
        // With the switch already saved as on, launching alone schedules the first alarm.
        AppScreens.launch();
        alarms.fireAlarm(onlyAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Time for English!", shadowOf(shown).getContentTitle().toString());
        ScheduledAlarm next = onlyAlarm();
        // No interval was chosen in this test, and the next alarm lands about two days ahead.
        assertAbout(daysAhead(2), next.triggerAtTime);

        // A reboot forgets the alarm; the saved time brings it back.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(next.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertAbout(next.triggerAtTime, onlyAlarm().triggerAtTime);
    }

    @Test
    public void switchingOffCancelsTheAlarmAndTheNotification() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SettingsActivity.PREFERENCES_NOTIFICATIONS, true).commit();
        MainActivity main = AppScreens.launch();
        // Posts notification 1 so the switch-off can be seen to remove it.
        NotificationHelper.notify(app);
        SettingsActivity settings = SettingsTest.open(main, 3);
        // The saved switch is on, so this tap turns it off.
        SettingsTest.tap(settings, SettingsActivity.PREFERENCES_NOTIFICATIONS);

        // Both are cleared at once, before settings is even left.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(notifications).getNotification(1));
        SettingsTest.back(main, settings);
        resume(main);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Nothing is left for a boot to restore.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
