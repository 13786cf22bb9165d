/*
 * Checks when the local push alarm is armed and when firing it shows a notification, all on
 * Robolectric's shadow AlarmManager and NotificationManager. The tests write settings straight
 * into the SharedPreferences that PushPreferences holds, or call LocalPushManager. They then idle
 * the main looper so that queued broadcasts, such as the init broadcast from the app's onCreate or
 * a boot broadcast, reach the receiver. Alarms are inspected with peek, which leaves them
 * scheduled, so fireAlarm can send the same alarm again after each updateConfig.
 */
package com.pelvedex.notification.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvedex.notification.local.preferences.PushPreferences;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    private static final long DAY = AlarmManager.INTERVAL_DAY;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same SharedPreferences object that PushPreferences reads, so raw keys such as push_time
     * and last_push written here are what the push code sees.
     */
    private final SharedPreferences prefs = PushPreferences.getInstance().preferences;
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void useRealClock() {
        // DateUtils.isToday reads Robolectric's clock; the project reads the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Local midnight of today in the default time zone, the base that push times are added to.
     */
    private static long midnight() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Passes only if the next alarm wakes the device, repeats every day and falls in the second
     * that begins at expected.
     */
    private void assertDailyAlarmAt(final long expected) {
        final ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(DAY, alarm.interval);
        // The receiver keeps the milliseconds of the current second.
        assertTrue(alarm.triggerAtTime - expected >= 0 && alarm.triggerAtTime - expected < 1000);
    }

    /**
     * Sends the next alarm's PendingIntent and idles so the receiver runs. It returns the
     * notification with id 222, or null when nothing was shown.
     */
    private Notification fireAlarm() throws Exception {
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(222);
    }

    @Test
    public void appStartArmsAlarmUnlessPushedToday() {
        // A push time of 0 (midnight) has already passed today, so the alarm is expected at
        // tomorrow's midnight.
        prefs.edit().putLong("push_time", 0).commit();
        idle();
        assertDailyAlarmAt(midnight() + DAY);

        // Unlike peek, this removes the alarm, so the null check below sees only what the second
        // onCreate arms.
        alarms.getNextScheduledAlarm();
        prefs.edit().putLong("last_push", System.currentTimeMillis()).commit();
        app.onCreate();
        idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void updateConfigArmsTodaysSlotWhenAheadElseTomorrows() {
        // This is the time since midnight plus one hour. For example, at 10:00 it is 11 h, and the
        // alarm is expected at 11:00 today.
        final long ahead = System.currentTimeMillis() - midnight() + 60 * 60 * 1000;
        LocalPushManager.updateConfig(ahead, "Play", DAY, DAY);
        idle();
        assertDailyAlarmAt(midnight() + ahead);

        LocalPushManager.updateConfig(0, "Play", DAY, DAY);
        idle();
        assertDailyAlarmAt(midnight() + DAY);
    }

    @Test
    public void bootRearmsAlarm() {
        // With a push already recorded today, the first start arms nothing, so only the boot
        // broadcast can account for the alarm.
        prefs.edit().putLong("push_time", 0).putLong("last_push", System.currentTimeMillis()).commit();
        idle();
        assertNull(alarms.peekNextScheduledAlarm());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertDailyAlarmAt(midnight() + DAY);
    }

    @Test
    public void alarmShowsPushWithTextAndIconAndRecordsIt() throws Exception {
        LocalPushManager.updateLastOpened();
        LocalPushManager.updateConfig(0, "Come back", 0, 0);
        idle();
        // With both intervals at 0, they must still have strictly passed since the opening, so a
        // few milliseconds are let pass first.
        Thread.sleep(5);
        final long before = System.currentTimeMillis();
        final Notification notification = fireAlarm();

        assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("notification.local.general", notification.getChannelId());
        // A non-zero icon keeps the next check from passing just because both values are 0.
        assertNotEquals(0, app.getApplicationInfo().icon);
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertTrue(PushPreferences.getInstance().getLastPushTime() >= before);
    }

    @Test
    public void alarmShowsNothingWithoutTextOpeningOrElapsedIntervals() throws Exception {
        LocalPushManager.updateConfig(0, "Come back", 0, 0);
        idle();
        assertNull("before a first opening", fireAlarm());

        LocalPushManager.updateLastOpened();
        LocalPushManager.updateConfig(0, "", 0, 0);
        idle();
        Thread.sleep(5);
        assertNull("without text", fireAlarm());

        // Only milliseconds have passed since the opening, which is short of the one-day
        // time_from_open.
        LocalPushManager.updateConfig(0, "Come back", DAY, 0);
        idle();
        assertNull("before time_from_open", fireAlarm());

        // A push recorded just now, with a one-day push_interval, must block the next one.
        prefs.edit().putLong("last_push", System.currentTimeMillis()).commit();
        LocalPushManager.updateConfig(0, "Come back", 0, DAY);
        idle();
        assertNull("before push_interval", fireAlarm());
    }
}
