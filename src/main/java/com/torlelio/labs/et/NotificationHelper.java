/*
 * Static helpers that schedule, restore, cancel and post the one reminder notification.
 * scheduleNotification sets a single wake-up alarm aimed at NotificationAlarm and saves its fire
 * time in preferences. restoreNotificationAlarm reschedules from that saved time, and
 * disableNotification cancels the alarm, removes the time and clears any shown notification.
 * Because the same request code and notification ID are used everywhere, a new schedule replaces
 * the old alarm and a new post replaces the old notification. Only static members are used,
 * although the class extends Notification.
 */
package com.torlelio.labs.et;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;

/* A small helping class for notifications */
public class NotificationHelper extends Notification {
    /**
     * The alarm PendingIntent is always built with this request code and the same target, so
     * cancel matches the alarm that schedule set.
     */
    private static final int NOTIFICATION_ALARM_ID = 1;
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID = "Reminder";
    /**
     * The default interval is 2 units of DEFAULT_TIME_UNIT, which is calendar days.
     */
    private static final int DEFAULT_TIME_VALUE = 2;
    private static final int DEFAULT_TIME_UNIT = Calendar.DATE;
    private static final String NOTIFICATION_TIME_PREFERENCES_KEY = "NOTIFICATION_TIME";

    private static PendingIntent getAlarmPendingIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), NotificationAlarm.class);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent, so setting the alarm again
        // replaces the earlier alarm instead of adding a second one.
        return PendingIntent.getBroadcast(context.getApplicationContext(), NOTIFICATION_ALARM_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | Utils.getPendingIntentMutabilityFlag(true));
    }

    public static void scheduleNotification(Context context, int timeUnits, int timeValue) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The amount is added to the current time; for example, Calendar.DATE with 2 gives the
        // same clock time two days from now.
        calendar.add(timeUnits, timeValue);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                getAlarmPendingIntent(context));
        SharedPreferences.Editor editor =
                context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        // The fire time is saved so restoreNotificationAlarm can rebuild the alarm later, and
        // commit writes it synchronously.
        editor.putLong(NOTIFICATION_TIME_PREFERENCES_KEY, calendar.getTimeInMillis());
        editor.commit();
    }

    public static void scheduleDefaultNotification(Context context) {
        // Nothing is scheduled when the notifications preference is off or absent; an alarm that
        // was already set is left unchanged.
        boolean notificationsEnabled = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(SettingsActivity.PREFERENCES_NOTIFICATIONS, false);
        if (notificationsEnabled) {
            // The user's interval is read as a count of days, with 2 used when it is not set.
            int timeValue = PreferenceManager.getDefaultSharedPreferences(context).
                    getInt(SettingsActivity.PREFERENCES_NOTIFICATIONS_TIME, DEFAULT_TIME_VALUE);
            scheduleNotification(context, DEFAULT_TIME_UNIT, timeValue);
        }
    }

    public static void disableNotification(Context context) {
        // First remove the alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmPendingIntent(context));
        SharedPreferences.Editor editor =
                context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(NOTIFICATION_TIME_PREFERENCES_KEY);
        editor.commit();
        // Then disable the notification
        cancelNotification(context);
    }

    public static void restoreNotificationAlarm(Context context) {
        long notificationAlarmTime = context.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE).
                getLong(NOTIFICATION_TIME_PREFERENCES_KEY, -1L);
        // A stored time of -1 (the default) means no alarm is saved, for example after
        // disableNotification removed it.
        if (notificationAlarmTime > 0) {
            // The delay is at least 5000 ms, so a time already in the past fires 5 seconds from
            // now; for example, a time that passed an hour ago still gives 5000.
            long timeLeft = Math.max(5000L, notificationAlarmTime - System.currentTimeMillis());
            // The delay is cast to int milliseconds, which covers up to about 24.8 days (2^31 - 1
            // ms).
            scheduleNotification(context, Calendar.MILLISECOND, (int)timeLeft);
        }
    }

    private static Notification getNotification(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Tapping the notification starts MainActivity as if it were opened from the launcher, and
        // auto-cancel removes the notification after the tap.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | Utils.getPendingIntentMutabilityFlag(true));

        // Before Lollipop the app icon is the small icon; from Lollipop on a separate small icon
        // is used and the app icon is shown as the large icon.
        int smallIconResource = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                R.drawable.eteacher : R.drawable.notification_icon;

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context)
                    .setSmallIcon(smallIconResource)
                    .setContentTitle(context.getString(R.string.notification_title))
                    .setContentText(context.getString(R.string.notification_text))
                    .setContentIntent(pendingIntent).setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setLargeIcon(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.eteacher));
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; creating a channel whose ID already
        // exists with the same settings changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_DEFAULT);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(channel);
        }

        return builder.build();
    }

    public static void notify(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID means a new reminder replaces any one still shown instead of stacking.
        notificationManager.notify(NOTIFICATION_ID, getNotification(context));
    }

    public static void cancelNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the shown reminder by the same fixed ID used in notify.
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
