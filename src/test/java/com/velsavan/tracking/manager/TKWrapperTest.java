/*
 * Robolectric tests that drive the static TKWrapper calls and check the HTTP requests that reach a
 * local TrackingServer on loopback port 8765. Each test starts with a fresh server and activity,
 * user id "player-42" and a non-debug init, so events go to /prod/events. awaitEvent takes
 * requests off the server's queue, records each in seen, and checks the method, path and common
 * fields of the first one whose event name matches. To show that an event never arrives, a test
 * sends a later "marker" event, waits for it, and then counts with arrivals.
 */
package com.velsavan.tracking.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.tracking.provider.http.TKHTTPPackageHandler;
import com.velsavan.tracking.provider.http.ui.TKHTTPPackageQueueActivity;
import com.velsavan.tracking.server.TrackingServer;
import com.velsavan.tracking.wrapper.TKWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TKWrapperTest {
    private static final String PROD = "/prod/events";
    private Activity activity;
    private TrackingServer server;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time. It keeps
     * every request polled so far, including those that did not match.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new TrackingServer(TrackingServer.PORT);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TKWrapper.setUserId("player-42");
        // Debug false is what sends events to PROD; initInDebugSendsToTheBetaUrl calls init again
        // with true and expects /beta/events.
        TKWrapper.init(activity, false);
    }

    @After
    public void stop() {
        // Frees the port so the next test's constructor can bind 8765 again. If a test has
        // replaced server, the replacement is the one stopped.
        server.stop();
    }

    /** Waits for the event to reach the server and checks where it went and its common params. */
    private JsonObject awaitEvent(String path, String eventName) throws InterruptedException {
        // The deadline is 10 s, and each poll blocks for at most 100 ms, so the deadline is
        // checked about every 100 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            String request = server.received.poll(100, TimeUnit.MILLISECONDS);
            if (request == null) {
                continue;
            }
            seen.add(request);
            // The limit of 3 keeps a body with spaces whole in parts[2], for example "POST
            // /prod/events {...}".
            String[] parts = request.split(" ", 3);
            JsonObject body = JsonParser.parseString(parts[2]).getAsJsonObject();
            // A request that does not match is already off the queue and only lands in seen. Two
            // awaitEvent calls must therefore be made in the order the events arrive, or the
            // second times out.
            if (body.get("event").getAsString().equals(eventName)) {
                assertEquals("POST", parts[0]);
                assertEquals(path, parts[1]);
                JsonObject common = body.getAsJsonObject("common");
                assertEquals("player-42", common.get("user_id").getAsString());
                assertEquals("com.prirovik.fish.word", common.get("package").getAsString());
                assertEquals("1.39.129", common.get("app_version").getAsString());
                return body.getAsJsonObject("params");
            }
        }
        // The message lists every request seen so far, which shows what arrived instead.
        throw new AssertionError(eventName + " did not arrive; seen: " + seen);
    }

    private long arrivals(String eventName) {
        // This is a plain substring match on compact JSON, so it only finds "event":"name" with no
        // space after the colon. It only counts requests already polled into seen.
        return seen.stream().filter(request -> request.contains("\"event\":\"" + eventName + "\"")).count();
    }

    @Test
    public void initInDebugSendsToTheBetaUrl() throws Exception {
        TKWrapper.init(activity, true);
        TKWrapper.trackEvent("debug_start", "{}");
        awaitEvent("/beta/events", "debug_start");
    }

    @Test
    public void userIdIsKeptForEveryEvent() {
        TKWrapper.setUserId("player-7");
        assertEquals("player-7", TKWrapper.getUserId());
    }

    @Test
    public void noAdjustIdWithoutAnAdjustProvider() {
        assertNull(TKWrapper.getAdjustId());
    }

    @Test
    public void debugViewListsTheQueuedPackages() {
        // With the server down, the event cannot be delivered and stays in the queue that the
        // debug view lists.
        server.stop();
        TKWrapper.trackEvent("while_offline", "{}");
        TKWrapper.showDebugView();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TKHTTPPackageQueueActivity.class.getName(), opened.getComponent().getClassName());
        TKHTTPPackageQueueActivity view = Robolectric.buildActivity(TKHTTPPackageQueueActivity.class, opened).setup().get();
        String text = ((TextView) shadowOf(view).getContentView()).getText().toString();
        // The expected line is the event name, two spaces, then the full prod URL on loopback port
        // 8765.
        assertTrue(text, text.contains("while_offline  http://127.0.0.1:8765/prod/events"));
    }

    @Test
    public void trackEventSendsNameAndParams() throws Exception {
        TKWrapper.trackEvent("word_found", "{\"word\":\"FISH\"}");
        assertEquals("FISH", awaitEvent(PROD, "word_found").get("word").getAsString());
    }

    @Test
    public void trackOnlyOnceEventIsSentOnlyTheFirstTimeEvenForANewManager() throws Exception {
        TKWrapper.trackOnlyOnceEvent("first_launch", "{}");
        TKWrapper.trackOnlyOnceEvent("first_launch", "{}");
        // A second manager, initialised on the same activity, must still not resend. The test
        // therefore requires the once-only record to outlive the first manager's memory.
        TKManager relaunched = new TKManager();
        relaunched.init(activity, false);
        relaunched.trackOnlyOnceEvent("first_launch", new JsonObject());
        TKWrapper.trackEvent("marker", "{}");
        awaitEvent(PROD, "marker");
        assertEquals(1, arrivals("first_launch"));
    }

    @Test
    public void trackStandardPurchaseAddsRevenueAndCurrency() throws Exception {
        TKWrapper.trackStandardPurchase(4.99f, "USD", "{\"sku\":\"coins\"}");
        JsonObject params = awaitEvent(PROD, "purchase");
        // A delta of 0 asks for an exact match. 4.99f, written out and read back as a float, gives
        // the same value.
        assertEquals(4.99f, params.get("revenue").getAsFloat(), 0);
        assertEquals("USD", params.get("currency").getAsString());
        assertEquals("coins", params.get("sku").getAsString());
    }

    @Test
    public void trackStandardLevelAchievedAddsTheLevel() throws Exception {
        TKWrapper.trackStandardLevelAchieved(12, "{}");
        assertEquals(12, awaitEvent(PROD, "level_achieved").get("level").getAsInt());
    }

    @Test
    public void adImpressionAndClickAddTheAdType() throws Exception {
        TKWrapper.trackStandardAdImpression("banner", "{}");
        TKWrapper.trackStandardAdClick("rewarded", "{}");
        assertEquals("banner", awaitEvent(PROD, "ad_impression").get("type").getAsString());
        assertEquals("rewarded", awaitEvent(PROD, "ad_click").get("type").getAsString());
    }

    @Test
    public void tutorialBeginAndCompleteAddTheTutorial() throws Exception {
        TKWrapper.trackStandardTutorialBegin("swipe", "{}");
        TKWrapper.trackStandardTutorialComplete("swipe", "{}");
        assertEquals("swipe", awaitEvent(PROD, "tutorial_begin").get("tutorial").getAsString());
        assertEquals("swipe", awaitEvent(PROD, "tutorial_complete").get("tutorial").getAsString());
    }

    @Test
    public void trackStandardUnlockAchievementAddsTheAchievement() throws Exception {
        TKWrapper.trackStandardUnlockAchievement("angler", "{}");
        assertEquals("angler", awaitEvent(PROD, "unlock_achievement").get("achievement").getAsString());
    }

    @Test
    public void malformedParamsDropTheEvent() throws Exception {
        // Truncated JSON and a JSON array, which is not an object, must both drop the event.
        TKWrapper.trackEvent("broken", "{\"word\":");
        TKWrapper.trackEvent("broken", "[1]");
        TKWrapper.trackEvent("marker", "{}");
        awaitEvent(PROD, "marker");
        assertEquals(0, arrivals("broken"));
    }

    @Test
    public void failedPostStaysQueuedAndIsSentWhenTheServerAnswers() throws Exception {
        server.stop();
        TKWrapper.trackEvent("retried", "{}");
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to 10 s, until the handler has logged a failed send of
        // "retried".
        while (ShadowLog.getLogsForTag("TKHTTPPackageHandler").stream().noneMatch(log -> log.msg.startsWith("send retried failed"))) {
            assertTrue("no send was tried", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // After the failure, the package is still held by the handler rather than discarded.
        assertTrue(TKHTTPPackageHandler.getInstance().getPackages().stream().anyMatch(p -> p.eventName.equals("retried")));

        // The new server binds the same port. The only send that follows is "next", so the test
        // passes only if the queued "retried" is delivered after that point.
        server = new TrackingServer(TrackingServer.PORT);
        TKWrapper.trackEvent("next", "{}");
        awaitEvent(PROD, "retried");
    }
}
