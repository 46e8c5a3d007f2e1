/*
 * Broadcast receiver that reschedules the saved reminder alarm through restoreNotificationAlarm.
 */
package com.torlelio.labs.et;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarmRestorer extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper.restoreNotificationAlarm(context);
    }
}
