/*
 * Each broadcast is handled in one of two ways, chosen by whether the intent carries a
 * Notification extra: with one, it is only posted; without one, the popup is started.
 */
package com.zentevan.svane.svaneremote.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zentevan.svane.svaneremote.activities.PopupActivity;

/**
 * Receives the alarm's broadcast and opens PopupActivity, which rings until OK. A notification
 * handed in under NOTIFICATION is posted under NOTIFICATION_ID instead.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification_id";
    public static final String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        if (notification != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An intent without NOTIFICATION_ID posts under id 0, so such notifications replace
            // one another.
            manager.notify(intent.getIntExtra(NOTIFICATION_ID, 0), notification);
            return;
        }
        Intent popup = new Intent(context, PopupActivity.class);
        // The receiver's Context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(popup);
    }
}
