/*
 * Shows a daily local notification and keeps up the repeating alarm that triggers it. The boot and
 * schedule-update actions re-arm the alarm unconditionally. The init action re-arms it only under
 * the conditions checked in scheduleDailyPush. Any other intent, including the alarm's own
 * broadcast, which has no action, decides whether to notify. That decision reads the text, the
 * timing limits and the last-opened time from PushPreferences, and after a notification the push
 * time is stored there.
 */
package com.pelvedex.notification.local.receivers;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.pelvedex.notification.local.preferences.PushPreferences;

import java.util.Calendar;

public class LocalPushReceiver extends BroadcastReceiver {

    /**
     * Reads the app's icon from its ApplicationInfo and returns -1 when the package lookup fails.
     */
    private static int getAppIconResId(final Context context) {
        int appIconResId = -1;
        final String packageName = context.getPackageName();
        final PackageManager packageManager = context.getPackageManager();
        try {
            final ApplicationInfo applicationInfo =
                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appIconResId = applicationInfo.icon;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIconResId;
    }

    /**
     * force schedules unconditionally. Otherwise it schedules only when today's slot has passed
     * and nothing was pushed today.
     */
    private static void scheduleDailyPush(final Context context, final boolean force) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            final long lastPush = PushPreferences.getInstance().getLastPushTime();
            // push_time is an offset from local midnight and defaults to 8 hours (28,800,000 ms),
            // which is 08:00.
            final long selectedTime =
                    PushPreferences.getInstance().preferences.getLong("push_time", 1000 * 8 * 60 * 60);
            // MILLISECOND is not cleared, so todayTime may land up to 999 ms past the exact slot.
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            final long todayTime = calendar.getTimeInMillis() + selectedTime;
            // Example without force: with the slot at 08:00, now 10:00 and no push today, the
            // alarm is scheduled; at 07:00 the slot has not passed yet, so nothing is scheduled.
            if (force || (System.currentTimeMillis() > todayTime && !DateUtils.isToday(lastPush))) {
                // The first trigger is today's slot if it is still ahead, otherwise the same time
                // tomorrow; with force at 10:00 and the slot at 08:00, the first alarm is at 08:00
                // tomorrow. Request code 111, FLAG_UPDATE_CURRENT and the same explicit intent
                // reuse one PendingIntent, so scheduling again replaces the existing alarm and
                // does not add a second one.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() < todayTime ? todayTime : todayTime + AlarmManager.INTERVAL_DAY,
                        AlarmManager.INTERVAL_DAY,
                        PendingIntent.getBroadcast(context, 111,
                                new Intent(context, LocalPushReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String intentAction = intent.getAction();
        // Boot forces a reschedule because a reboot clears alarms, and a config update forces one
        // so a new push_time replaces the old slot.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction) ||
                "notification.local.action.update_schedule".equals(intentAction)) {
            scheduleDailyPush(context, true);
        } else if ("pelvedex.action.init".equals(intentAction)) {
            scheduleDailyPush(context, false);
        } else {
            final PushPreferences preferences = PushPreferences.getInstance();
            final long lastPush = preferences.getLastPushTime();
            // Both defaults are one day.
            final long timeFromOpen = preferences.preferences.getLong("time_from_open", AlarmManager.INTERVAL_DAY);
            final long pushInterval = preferences.preferences.getLong("push_interval", AlarmManager.INTERVAL_DAY);
            final long lastOpened = preferences.preferences.getLong("last_opened", -1);
            final long currentTime = System.currentTimeMillis();
            final String pushText = preferences.preferences.getString("push_text", null);
            // All four conditions must hold: the text is set, the app was opened at least once,
            // and both the time since opening and the time since the last push are strictly
            // greater than their limits. Example with both limits at one day: opened 30 h ago with
            // the last push 20 h ago gives no notification until that push is over 24 h old.
            if (!TextUtils.isEmpty(pushText) && lastOpened != -1 &&
                    (currentTime - lastOpened) > timeFromOpen &&
                    (currentTime - lastPush) > pushInterval) {
                // Notification channels exist only from Android O. Creating a channel that already
                // exists with the same id is harmless, so this runs before every notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationChannel notificationChannel = new NotificationChannel(
                            "notification.local.general",
                            "General", NotificationManager.IMPORTANCE_DEFAULT);
                    final NotificationManager systemNotificationManager =
                            context.getSystemService(NotificationManager.class);
                    if (systemNotificationManager != null) {
                        systemNotificationManager.createNotificationChannel(notificationChannel);
                    }
                }
                final NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, "notification.local.general");
                builder.setSmallIcon(getAppIconResId(context))
                        .setContentText(pushText)
                        .setAutoCancel(true);
                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The fixed id 222 makes each new notification replace any earlier one still
                // showing.
                notificationManager.notify(222, builder.build());
                if (preferences.preferences != null) {
                    preferences.preferences.edit().putLong("last_push", System.currentTimeMillis()).apply();
                }
            }
        }
    }
}
