package it.pellatec.santinosafetysystem.utils.receiver;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The app's notification listener: hands each posted notification on to NotificationReceiver as a
 * local "Msg" broadcast. A missing ticker, title or text goes on as "", since NotificationReceiver
 * needs them non-null.
 */
public class NotificationListener extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        Intent msg = new Intent("Msg");
        msg.putExtra("package", sbn.getPackageName());
        msg.putExtra("ticker", text(notification.tickerText));
        msg.putExtra("title", text(extras.getCharSequence(Notification.EXTRA_TITLE)));
        msg.putExtra("text", text(extras.getCharSequence(Notification.EXTRA_TEXT)));
        msg.putExtra("category", notification.category);
        msg.putExtra("when", notification.when);
        msg.putExtra("notification_id", sbn.getId());
        msg.putExtra("notification_tag", sbn.getTag());
        LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
    }

    private static String text(CharSequence text) {
        return text == null ? "" : text.toString();
    }
}
