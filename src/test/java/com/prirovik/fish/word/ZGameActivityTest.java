/*
 * Checks ZGameActivity under Robolectric: it shows a UnityPlayer, reports notification launches to
 * the game's GameRuntime object, forwards new intents to MessageForwardingService and passes
 * activity results on. Messages sent to the game are read back from log lines under the "Unity"
 * tag, which accumulate within one test.
 */
package com.prirovik.fish.word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ZGameActivityTest {
    static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    static Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.prirovik.fish.word");
    }

    @Test
    public void launchFromNotificationStartsUnityAndReportsTheNotification() {
        // extra_tid "7" marks a launch from notification 7; setup runs create, start and resume.
        ZGameActivity activity = Robolectric.buildActivity(ZGameActivity.class, launchIntent().putExtra("extra_tid", "7")).setup().get();

        assertTrue(shadowOf(activity).getContentView() instanceof UnityPlayer);
        assertEquals(activity, UnityPlayer.currentActivity);
        String launch = "UnitySendMessage GameRuntime TortaNix_ReceiveNotificationLaunch 7";
        // The same report is expected twice for one launch.
        assertEquals(List.of(launch, launch), unityMessages());
    }

    @Test
    public void newIntentIsForwardedToMessageForwardingServiceAndReported() {
        // Launched without extra_tid, so setup itself reports nothing.
        ActivityController<ZGameActivity> controller = Robolectric.buildActivity(ZGameActivity.class, launchIntent()).setup();
        // As Android does for a running activity: pause, deliver the intent, resume.
        controller.pause().newIntent(new Intent().setData(Uri.parse("push://message")).putExtra("body", "hello").putExtra("extra_tid", "12")).resume();
        // Only the new intent's extra_tid reaches the game, giving exactly one message, for 12.
        assertEquals(List.of("UnitySendMessage GameRuntime TortaNix_ReceiveNotificationLaunch 12"), unityMessages());

        Intent forwarded = shadowOf(controller.get()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        // The forwarded start carries the RECEIVE action and keeps the new intent's data and
        // extras.
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("push://message", forwarded.getDataString());
        assertEquals("hello", forwarded.getStringExtra("body"));
    }

    @Test
    public void activityResultsGoToTheCallbackManager() {
        ZGameActivity activity = Robolectric.buildActivity(ZGameActivity.class, launchIntent()).setup().get();
        // Empty permission arrays must not throw before the activity result is checked.
        activity.onRequestPermissionsResult(3, new String[0], new int[0]);
        activity.onActivityResult(64206, Activity.RESULT_OK, new Intent());

        // -1 is RESULT_OK; index 0 means the permission result wrote nothing under the
        // CallbackManager tag first.
        assertEquals("onActivityResult: 64206 -1", ShadowLog.getLogsForTag("CallbackManager").get(0).msg);
    }
}
