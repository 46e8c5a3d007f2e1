/*
 * Receives the reminder alarm, posts the notification and then schedules the next one, so
 * reminders keep repeating while notifications stay enabled.
 */
package com.torlelio.labs.et;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.notify(context);
        NotificationHelper.scheduleDefaultNotification(context);
    }
}
