package com.pelvedex.notification.local.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvedex.core.PelveDexTechApp;

/**
 * The local push settings, kept in the app's SharedPreferences.
 */
public class PushPreferences {

    private static PushPreferences instance;

    private final Context context;

    /**
     * Null when there is no app to hold them.
     */
    public final SharedPreferences preferences;

    private PushPreferences(final Context context) {
        this.context = context;
        this.preferences = context != null
                ? context.getSharedPreferences("notification.local", Context.MODE_PRIVATE) : null;
    }

    public static synchronized PushPreferences getInstance() {
        final PelveDexTechApp app = PelveDexTechApp.getInstance();
        if (instance == null || instance.context != app) {
            instance = new PushPreferences(app);
        }
        return instance;
    }

    /**
     * The time of the last push shown, or 0 when none was.
     */
    public long getLastPushTime() {
        return preferences != null ? preferences.getLong("last_push", 0) : 0;
    }
}
