package com.pelvedex.notification.local;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

import com.pelvedex.core.PelveDexTechApp;
import com.pelvedex.notification.local.preferences.PushPreferences;
import com.pelvedex.notification.local.receivers.LocalPushReceiver;

public class LocalPushManager {

    /**
     * Update local push configuration
     *
     * @param pushTime time to show message each day in milliseconds from midnight
     * @param text message text
     * @param fromOpenTime time from last application opening to start message showing
     * @param pushInterval minimal time between showing messages
     */
    @Keep
    public static void updateConfig(final long pushTime,
                                    final String text,
                                    final long fromOpenTime,
                                    final long pushInterval) {
        final PushPreferences preferences = PushPreferences.getInstance();
        // When preferences are unavailable, nothing is stored, but the reschedule broadcast is
        // still sent.
        if (preferences.preferences != null) {
            preferences.preferences.edit().putLong("push_time", pushTime)
                    .putString("push_text", text)
                    .putLong("time_from_open", fromOpenTime)
                    .putLong("push_interval", pushInterval)
                    .apply();
        }
        final Context context = PelveDexTechApp.getInstance().getApplicationContext();
        if (context != null) {
            final Intent intent = new Intent(context, LocalPushReceiver.class);
            // LocalPushReceiver handles this action with a forced reschedule.
            intent.setAction("notification.local.action.update_schedule");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Update application last opening time
     */
    @Keep
    public static void updateLastOpened() {
        final PushPreferences preferences = PushPreferences.getInstance();
        if (preferences.preferences != null) {
            preferences.preferences.edit().putLong("last_opened", System.currentTimeMillis()).apply();
        }
    }
}
