/*
 * Starts a local TrackingServer and launches ZGameActivity through the package's launch intent. It
 * then calls several MyUtils helpers, sets a user id, initialises tracking and sends one event,
 * and waits briefly for the server to receive something.
 */
package com.prirovik.fish.word;

import android.app.Application;
import android.content.Intent;

import com.tortanix.core.MyUtils;
import com.velsavan.tracking.server.TrackingServer;
import com.velsavan.tracking.wrapper.TKWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

/**
 * The start (not part of the test run): launches the game as the launcher does, then makes a few
 * of the calls that the game's scripts make. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        // Sends Android log output, including the Unity message lines, to the console.
        ShadowLog.stream = System.out;
        TrackingServer server = new TrackingServer(TrackingServer.PORT);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ZGameActivity activity = Robolectric.buildActivity(ZGameActivity.class, launch).setup().get();
        // The launch intent's component may be an alias rather than ZGameActivity itself, so both
        // names are printed.
        System.out.println("Started " + activity.getClass().getSimpleName() + " through " + launch.getComponent().getShortClassName());

        MyUtils.onCreate(activity);
        MyUtils.getNotificationAuthorization("notifications_on");
        MyUtils.gmsAPIAvailability();
        System.out.println("hasNavBar: " + MyUtils.hasNavBar() + ", 50dp = " + MyUtils.ConvertAdSize(50) + "px");

        TKWrapper.setUserId("player-1");
        TKWrapper.init(activity, false);
        TKWrapper.trackEvent("game_start", "{\"source\":\"launcher\"}");
        // Waits up to 10 seconds; on timeout poll returns null and nothing is asserted, so the run
        // ends either way.
        server.received.poll(10, TimeUnit.SECONDS);
        server.stop();
    }
}
