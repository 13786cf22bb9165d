package com.pelvedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvedex.core.network.RestClient;
import com.pelvedex.notification.local.LocalPushManager;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The README's start, not run by the plain test command:
 * mvn -q test -Dtest=StartExample -Dtext="Come back" -Durl=http://127.0.0.1:8000/hello.json
 * Robolectric starts the app from the manifest; this plays the game's part, then Android's,
 * then makes a GET request to the given URL.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();

        // The game's part: an opening, then a push at 8:00 with no waiting intervals.
        LocalPushManager.updateLastOpened();
        LocalPushManager.updateConfig(8 * 60 * 60 * 1000, System.getProperty("text"), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Android's part: the alarm goes off.
        final ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        System.out.println("Alarm: " + (alarm == null ? "none" : new Date(alarm.triggerAtTime) + ", daily"));
        if (alarm != null) {
            Thread.sleep(5); // the intervals must have strictly passed
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
        }
        final Notification notification = shadowOf(
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(222);
        System.out.println(notification == null ? "Notification: none shown"
                : "Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

        final String url = System.getProperty("url");
        if (url != null) {
            final String[] result = new String[1];
            RestClient.execute(url, (Map<String, String>) null, new RestClient.OnResponseListener() {
                @Override
                public void onSuccess(final JSONObject response) {
                    result[0] = "onSuccess " + response;
                }

                @Override
                public void onFailure(final int errorCode) {
                    result[0] = "onFailure " + errorCode;
                }
            });
            while (result[0] == null) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("REST: " + result[0]);
        }
    }
}
