/*
 * Keeps the provider's model and the app's package name and version from initWithModel, and builds
 * the common params sent with each event. Each subclass must implement the purchase and level
 * events. initWithModel must run before isProduction, which reads the model.
 */
package com.velsavan.tracking.model.bo;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.velsavan.tracking.manager.TKRuntimeProperties;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;

/**
 * Base of the tracking providers. The standard events that a provider does not track in its own
 * way go to trackEvent under a fixed event name, with their keyword added to a copy of the params.
 */
public abstract class TKProvider {
    private String packageName;
    private String appVersion;
    private TKProviderModel model;

    public boolean initWithModel(Context context, TKProviderModel model) {
        this.model = model;
        packageName = context.getPackageName();
        try {
            // If the lookup fails, appVersion stays null and app_version is added as a JSON null.
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Always true here; a subclass can override it and return false to be left out by
        // TKManager.
        return true;
    }

    public TKProviderModel getModel() {
        return model;
    }

    public boolean isProduction() {
        return !model.isDebug;
    }

    public abstract String getProviderName();

    public abstract String getSDKVersion();

    /**
     * The params that go with every event: who sent it, from which app and which provider.
     */
    public JsonObject getCommonParams() {
        // Built fresh on each call, so a user id set after init still shows up.
        JsonObject params = new JsonObject();
        params.addProperty("user_id", TKRuntimeProperties.getUserId());
        params.addProperty("package", packageName);
        params.addProperty("app_version", appVersion);
        params.addProperty("provider", getProviderName());
        params.addProperty("sdk_version", getSDKVersion());
        return params;
    }

    public boolean hasDebugView() {
        return false;
    }

    public void showDebugView(Context context) {
    }

    public abstract boolean trackEvent(TKEventRecorderModel model, String eventName, JsonObject eventParams);

    public abstract boolean trackStandardPurchase(TKEventRecorderModel model, float revenue, String currencyCode, JsonObject eventParams);

    public abstract boolean trackStandardLevelAchieved(TKEventRecorderModel model, int level, JsonObject eventParams);

    public boolean trackStandardAdImpression(TKEventRecorderModel model, String type, JsonObject eventParams) {
        return trackEvent(model, "ad_impression", withKeyword(eventParams, "type", type));
    }

    public boolean trackStandardAdClick(TKEventRecorderModel model, String type, JsonObject eventParams) {
        return trackEvent(model, "ad_click", withKeyword(eventParams, "type", type));
    }

    public boolean trackStandardTutorialBegin(TKEventRecorderModel model, String nameOrDescription, JsonObject eventParams) {
        return trackEvent(model, "tutorial_begin", withKeyword(eventParams, "tutorial", nameOrDescription));
    }

    public boolean trackStandardTutorialComplete(TKEventRecorderModel model, String nameOrDescription, JsonObject eventParams) {
        return trackEvent(model, "tutorial_complete", withKeyword(eventParams, "tutorial", nameOrDescription));
    }

    public boolean trackStandardUnlockAchievement(TKEventRecorderModel model, String achievement, JsonObject eventParams) {
        return trackEvent(model, "unlock_achievement", withKeyword(eventParams, "achievement", achievement));
    }

    /**
     * Deep copy, so neither the caller's params nor the TKEventRecorderModel holding the same
     * object gains the key; an existing key of that name is overwritten. Example: {"slot":"top"}
     * with type "banner" gives ad_click with {"slot":"top","type":"banner"}. A null eventParams
     * throws here.
     */
    private static JsonObject withKeyword(JsonObject eventParams, String key, String keyword) {
        JsonObject params = eventParams.deepCopy();
        params.addProperty(key, keyword);
        return params;
    }
}
