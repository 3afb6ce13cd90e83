/*
 * Drives MyAlarmReceiver, NotificationToppingService and NotificationToppingReceiver under
 * Robolectric and checks the notifications they post. Alarms are delivered by calling onReceive
 * directly with hour and minute computed from the current time. The main looper is advanced by
 * hand, so the topping service's delayed reposts can be observed.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    @Before
    public void bindToppingService() {
        // As Android does, a bind reaches the topping service's own binder.
        NotificationToppingService service = Robolectric.buildService(NotificationToppingService.class).create().get();
        ComponentName name = new ComponentName(app, NotificationToppingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        // Gives UnityPlayer.currentActivity a live plain activity, since these tests do not launch
        // the game.
        UnityPlayer.currentActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    private void alarm(String id, int hourOffset, int minuteOffset) {
        Calendar now = Calendar.getInstance();
        // Hour and minute wrap but do not carry: at 23:50 an hourOffset of 1 gives hour 0, and a
        // minuteOffset of 15 gives minute 5 with the hour unchanged. With both offsets 0 the alarm
        // is for the current minute.
        Intent alarm = new Intent(MyAlarmReceiver.ALARM_ACTION)
                .putExtra(MyAlarmReceiver.TITLE, "Fish are biting")
                .putExtra(MyAlarmReceiver.TICKER_TEXT, "Come back for today's words")
                .putExtra(MyAlarmReceiver.NOTIFICATION_ID, id)
                .putExtra(MyAlarmReceiver.HOUR_OF_DAY, (now.get(Calendar.HOUR_OF_DAY) + hourOffset) % 24)
                .putExtra(MyAlarmReceiver.MINUTE, (now.get(Calendar.MINUTE) + minuteOffset) % 60);
        // Called directly, the receiver runs at once on the test thread instead of when an alarm
        // fires.
        new MyAlarmReceiver().onReceive(app, alarm);
    }

    @Test
    public void alarmPostsTheNotificationOnTheChannel() {
        alarm("3", 0, 0);
        Notification posted = notifications.getNotification(3);
        assertEquals(MyAlarmReceiver.CHANNEL_ID, posted.getChannelId());
        assertEquals("Fish are biting", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back for today's words", posted.tickerText.toString());
        Intent content = shadowOf(posted.contentIntent).getSavedIntent();
        // The id travels as the string "3" in the extra and as the int 3 for the notification.
        assertEquals("3", content.getStringExtra(MyAlarmReceiver.EXTRA_NOTIFICATION_ID));
    }

    @Test
    public void wrongIdOrTimeNotDuePostsNothing() {
        // A non-numeric id, then times 15 minutes and 1 hour off now, which after wrapping can
        // also land behind now; none of the three may post.
        alarm("three", 0, 0);
        alarm("4", 0, 15);
        alarm("5", 1, 0);
        assertEquals(0, notifications.size());
    }

    @Test
    public void eachNotificationKeepsItsOwnContentIntent() {
        alarm("1", 0, 0);
        alarm("2", 0, 0);
        for (int id : new int[] {1, 2}) {
            ShadowPendingIntent intent = shadowOf(notifications.getNotification(id).contentIntent);
            // Both pending intents stay live and keep their own id, so posting id 2 must not reuse
            // or cancel the one held by id 1.
            assertTrue(!intent.isCanceled());
            assertEquals(String.valueOf(id), intent.getSavedIntent().getStringExtra(MyAlarmReceiver.EXTRA_NOTIFICATION_ID));
        }
    }

    @Test
    public void toppingServiceRepostsTheNotificationOnItsCountdown() {
        alarm("8", 0, 0);
        // Runs the main-looper work queued by the alarm before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((notifications.getNotification(8).flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        manager.cancelAll();
        // Ten seconds of looper time is enough for the countdown to post notification 8 again
        // after it was cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("Fish are biting", notifications.getNotification(8).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stopNotificationToppingEndsTheReposts() {
        alarm("9", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        MyUtils.stopNotificationTopping();
        shadowOf(Looper.getMainLooper()).idle();
        manager.cancelAll();
        // After stopNotificationTopping, 30 seconds pass with nothing reposted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, notifications.size());
    }

    @Test
    public void bootStoresTheBootMomentAndStartsTheServiceUnlessRunning() {
        new NotificationToppingReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot moment is wall time minus time since boot; 1000 ms of slack covers the gap
        // between the receiver's reading and this one.
        long boot = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        assertTrue(Math.abs(MyUtils.getBootUpTime() - boot) < 1000);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationToppingService.class.getName(), start.getComponent().getClassName());
        // Started with startForegroundService, the service must go to the foreground.
        NotificationToppingService service = Robolectric.buildService(NotificationToppingService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationToppingService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Lists the service as running, so the second boot broadcast starts nothing.
        // getNextStartedService already consumed the first start, so null means no new one.
        shadowOf(am).setServices(List.of(running));
        new NotificationToppingReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
