package com.pelvedex.core;

import android.app.Application;
import android.content.Intent;

/**
 * The application class that the manifest names; it announces its start to LocalPushReceiver.
 */
public class PelveDexTechApp extends Application {

    private static PelveDexTechApp instance;

    public static PelveDexTechApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        final Intent intent = new Intent("pelvedex.action.init");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
