/*
 * Reads the list of providers from assets once in init, creates each named class by reflection and
 * keeps those that accept their model. Every track call then wraps the params in one
 * TKEventRecorderModel and passes it, with the event's own arguments, to each provider in list
 * order. The singleton holds the activity and the provider list that all calls share. init must
 * run before trackOnlyOnceEvent or showDebugView, which read the activity; track calls made before
 * init reach no provider.
 */
package com.velsavan.tracking.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the providers named in the app's tracking settings and hands every event to each of
 * them.
 */
public class TKManager {
    private static final String TAG = "TKManager";
    /** The tracking settings in the app's assets: an array of TKProviderModel. */
    private static final String SETTINGS_FILE = "tracking_settings.json";
    /** The names of the only-once events already tracked on this install. */
    private static final String ONLY_ONCE_PREFS = "tk_only_once_events";

    private static TKManager instance;

    /**
     * Replaced whole by init and never changed in place, so a track call on another thread
     * iterates either the old list or the new one. Calling init again replaces the providers
     * rather than adding to them.
     */
    private volatile List<TKProvider> providers = new ArrayList<>();
    private Activity activity;

    TKManager() {
    }

    public static synchronized TKManager getInstance() {
        if (instance == null) {
            instance = new TKManager();
        }
        return instance;
    }

    public void init(Activity activity, boolean isDebug) {
        this.activity = activity;
        List<TKProvider> created = new ArrayList<>();
        try (Reader reader = new InputStreamReader(activity.getAssets().open(SETTINGS_FILE), StandardCharsets.UTF_8)) {
            // The caller's debug flag overrides any isDebug the file holds, and it is set before
            // the provider sees the model.
            for (TKProviderModel model : new Gson().fromJson(reader, TKProviderModel[].class)) {
                model.isDebug = isDebug;
                // className must name a TKProvider subclass with a no-argument constructor; a
                // missing class or a failed cast throws and is caught below.
                TKProvider provider = (TKProvider) Class.forName(model.className).getDeclaredConstructor().newInstance();
                // A provider whose initWithModel returns false is dropped without a log line.
                if (provider.initWithModel(activity, model)) {
                    created.add(provider);
                }
            }
        } catch (Exception ex) {
            // Any failure ends the loop: providers created before it are kept, but the failing one
            // and those after it are not. With three entries and the second missing, only the
            // first is used.
            Log.e(TAG, "init: ", ex);
        }
        providers = created;
    }

    public void showDebugView() {
        for (TKProvider provider : providers) {
            if (provider.hasDebugView()) {
                provider.showDebugView(activity);
            }
        }
    }

    private interface Track {
        void to(TKProvider provider, TKEventRecorderModel model);
    }

    private void track(JsonObject eventParams, Track track) {
        // One model per event, so every provider sees the same timestamp and the same params
        // object.
        TKEventRecorderModel model = new TKEventRecorderModel(eventParams);
        for (TKProvider provider : providers) {
            track.to(provider, model);
        }
    }

    public void trackEvent(String eventName, JsonObject eventParams) {
        track(eventParams, (provider, model) -> provider.trackEvent(model, eventName, eventParams));
    }

    /**
     * Tracks the event only the first time its name is given on this install.
     */
    public void trackOnlyOnceEvent(String eventName, JsonObject eventParams) {
        // Mode 0 is MODE_PRIVATE; the flags persist across runs.
        SharedPreferences prefs = activity.getSharedPreferences(ONLY_ONCE_PREFS, 0);
        if (prefs.getBoolean(eventName, false)) {
            return;
        }
        // The name is marked before tracking, even when no provider takes the event. Calling twice
        // with "tutorial_done" therefore tracks it once. apply writes to disk in the background,
        // but the in-memory value is seen at once.
        prefs.edit().putBoolean(eventName, true).apply();
        trackEvent(eventName, eventParams);
    }

    public void trackStandardPurchase(float value, String currency, JsonObject eventParams) {
        track(eventParams, (provider, model) -> provider.trackStandardPurchase(model, value, currency, eventParams));
    }

    public void trackStandardLevelAchieved(int level, JsonObject eventParams) {
        track(eventParams, (provider, model) -> provider.trackStandardLevelAchieved(model, level, eventParams));
    }

    public void trackStandardAdImpression(String type, JsonObject eventParams) {
        track(eventParams, (provider, model) -> provider.trackStandardAdImpression(model, type, eventParams));
    }

    public void trackStandardAdClick(String type, JsonObject eventParams) {
        track(eventParams, (provider, model) -> provider.trackStandardAdClick(model, type, eventParams));
    }

    public void trackStandardTutorialBegin(String nameOrDescription, JsonObject eventParams) {
        track(eventParams, (provider, model) -> provider.trackStandardTutorialBegin(model, nameOrDescription, eventParams));
    }

    public void trackStandardTutorialComplete(String nameOrDescription, JsonObject eventParams) {
        track(eventParams, (provider, model) -> provider.trackStandardTutorialComplete(model, nameOrDescription, eventParams));
    }

    public void trackStandardUnlockAchievement(String achievement, JsonObject eventParams) {
        track(eventParams, (provider, model) -> provider.trackStandardUnlockAchievement(model, achievement, eventParams));
    }
}
