/*
 * Checks the static MyUtils bridge and MyAlarmReceiver.isPad under Robolectric, with ZGameActivity
 * set up before each test. Calls whose results go back to the game are checked through the last
 * log line under the "Unity" tag, in the form "UnitySendMessage <object> <method> <argument>".
 * Other results are checked through shadows: window flags, the display, preferences, started
 * intents, component states, and a SecurityManager that stops System.exit.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.prirovik.fish.word.ZGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {
    private ZGameActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(ZGameActivity.class, launch).setup().get();
    }

    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Throws if no Unity message was logged yet, so it is used only after a call that sends one.
     */
    private static String lastUnity() {
        List<String> messages = unity();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void isPadOnlyOnLargeScreens() {
        assertFalse(MyAlarmReceiver.isPad(app));
        // +large adds the large screen-size qualifier to the current configuration.
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(MyAlarmReceiver.isPad(app));
    }

    @Test
    public void sendMessageToUnity() {
        MyUtils.sendMessageToUnity("Board", "OnWord", "FISH");
        // The three arguments are joined by single spaces.
        assertEquals("UnitySendMessage Board OnWord FISH", lastUnity());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void convertAdSizeTurnsDpIntoPixels() {
        // xxhdpi is a density of 3.0, so 50 dp gives 150 px.
        assertEquals(150, MyUtils.ConvertAdSize(50));
    }

    @Test
    public void getBootUpTimeReadsTheStoredBootMoment() {
        // Returns 0 when nothing is stored; commit writes synchronously, so the next read sees
        // 123456.
        assertEquals(0, MyUtils.getBootUpTime());
        app.getSharedPreferences(MyUtils.SDK_ShareFileName, 0).edit().putLong(MyUtils.SDK_Time, 123456L).commit();
        assertEquals(123456L, MyUtils.getBootUpTime());
    }

    @Test
    public void copyStreamingFileCopiesAnAssetOut() throws Exception {
        File out = new File(app.getFilesDir(), "copy.json");
        // A jar: URL with "base.apk!/assets/" before the name copies that asset; its text contains
        // prodUrl, a TKProviderModel field.
        assertTrue(MyUtils.copyStreamingFile("jar:file:///data/app/base.apk!/assets/tracking_settings.json", out.getPath()));
        assertTrue(new String(Files.readAllBytes(out.toPath())).contains("prodUrl"));

        // A plain file path and a missing asset both return false instead of throwing.
        assertFalse(MyUtils.copyStreamingFile("/sdcard/tracking_settings.json", out.getPath()));
        assertFalse(MyUtils.copyStreamingFile("base.apk!/assets/missing.bin", out.getPath()));
    }

    @Test
    public void onCreateHidesTheSystemBars() {
        MyUtils.onCreate(activity);
        // Compared with assertEquals, so FLAG_FORCE_NOT_FULLSCREEN must be the only window flag
        // set; the UI bits below are masked, so other bits may also be set.
        assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, activity.getWindow().getAttributes().flags);
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, ui & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, ui & View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Test
    public void showSystemGDPRRepliesForAgreeOpenUrlAndCancel() {
        MyUtils.showSystemGDPR("Privacy", "We keep scores.", "Read", "https://example.org/privacy", "Agree", "Later");
        // The dialog is captured once and each loop call shows it again, so repeated calls reuse
        // one dialog rather than stacking new ones.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        String[] replies = {"TortaNix_GDPRAgree", "TortaNix_GDPROpenUrl", "TortaNix_GDPRCancel"};
        for (int i = 0; i < buttons.length; i++) {
            MyUtils.showSystemGDPR("Privacy", "We keep scores.", "Read", "https://example.org/privacy", "Agree", "Later");
            assertTrue(dialog.isShowing());
            dialog.getButton(buttons[i]).performClick();
            // Lets queued main-looper work finish before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
            // Replies carry an empty argument, hence the trailing space after the method name.
            assertEquals("UnitySendMessage GameRuntime " + replies[i] + " ", lastUnity());
        }
        // Only the neutral button starts an activity: an ACTION_VIEW for the given URL.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/privacy", opened.getDataString());
    }

    @Test
    public void hasNavBarWhenTheRealScreenIsTaller() {
        assertFalse(MyUtils.hasNavBar());
        ShadowDisplay display = shadowOf(activity.getWindowManager().getDefaultDisplay());
        // A real height 120 px above the usable height makes hasNavBar true; equal heights make it
        // false.
        display.setRealHeight(activity.getWindowManager().getDefaultDisplay().getHeight() + 120);
        assertTrue(MyUtils.hasNavBar());
    }

    @Test
    public void exitEndsTheProcessWithStatusZero() {
        SecurityManager previous = System.getSecurityManager();
        // -1 shows that exit was never reached.
        int[] status = {-1};
        // Intercepts System.exit by recording the status and throwing, so the test JVM keeps
        // running. checkPermission allows everything else, including restoring the previous
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {
            }

            @Override public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            MyUtils.exit();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals(0, status[0]);
    }

    @Test
    public void collectIntentNotificationInfoSendsOnlyATid() {
        int before = unity().size();
        // An intent without extra_tid must send nothing, so the message count is unchanged.
        MyUtils.collectIntentNotificationInfo(new Intent().putExtra("extra_title", "no tid"));
        assertEquals(before, unity().size());
        MyUtils.collectIntentNotificationInfo(new Intent().putExtra("extra_tid", "12"));
        assertEquals("UnitySendMessage GameRuntime TortaNix_ReceiveNotificationLaunch 12", lastUnity());
    }

    @Test
    public void gmsAPIAvailabilityReportsThatThePlayStoreIsMissing() {
        MyUtils.gmsAPIAvailability();
        // The availability result is sent as a number; 9 is what this setup yields.
        assertEquals("UnitySendMessage GameRuntime TortaNix_gmsAPIAvailability 9", lastUnity());
    }

    @Test
    public void switchAppIconEnablesOnlyTheChosenAlias() {
        PackageManager pm = app.getPackageManager();
        ComponentName defaultIcon = new ComponentName(app, "com.prirovik.fish.word.DefaultIcon");
        ComponentName alternateIcon = new ComponentName(app, "com.prirovik.fish.word.AlternateIcon");
        // Given "AlternateIcon", the alias of that name is enabled and DefaultIcon disabled, and
        // the launch intent then resolves to the alias.
        MyUtils.switchAppIcon("AlternateIcon");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alternateIcon));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(defaultIcon));
        assertEquals(alternateIcon.getClassName(), pm.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
    }

    @Test
    public void lineShareOpensLineWithTheDescription() {
        MyUtils.lineShare("line", "5", "Title", "a b&c");
        Intent share = shadowOf(app).getNextStartedActivity();
        // The description is form-encoded into the URI: a space becomes + and & becomes %26, so "a
        // b&c" becomes a+b%26c.
        assertEquals("line://msg/text/a+b%26c", share.getDataString());
        assertTrue((share.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void getNotificationAuthorizationRepliesWhetherNotificationsAreOn() {
        MyUtils.getNotificationAuthorization("notify_ok");
        // With notifications on, the caller's string comes back as given; with them off, the reply
        // is "false".
        assertEquals("UnitySendMessage GameRuntime TortaNix_GetNotificationSettings notify_ok", lastUnity());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MyUtils.getNotificationAuthorization("notify_ok");
        assertEquals("UnitySendMessage GameRuntime TortaNix_GetNotificationSettings false", lastUnity());
    }
}
