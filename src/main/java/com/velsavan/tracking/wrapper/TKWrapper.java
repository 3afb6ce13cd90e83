package com.velsavan.tracking.wrapper;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.manager.TKRuntimeProperties;

/**
 * Class responsible for providing wrapper class for host OS to call init and track events.
 */
public class TKWrapper {
    /**
     * Initialize TKWrapper.
     *
     * @param activity The current Activity instance of host app
     * @param isDebug  Debug flag passed on to the manager
     */
    public static void init(Activity activity, boolean isDebug) {
        TKManager.getInstance().init(activity, isDebug);
    }

    /**
     * Set the user id of the user which triggers the event.
     *
     * @param userId user id of the user which triggers the event
     */
    public static void setUserId(String userId) {
        TKRuntimeProperties.setUserId(userId);
    }

    /**
     * Get the user id of the user which triggers the event.
     *
     * @return the current set user id of the user
     */
    public static String getUserId() {
        return TKRuntimeProperties.getUserId();
    }

    /**
     * Get the Adjust id
     *
     * @return the adjust id
     */
    public static String getAdjustId() {
        return TKRuntimeProperties.getAdjustId();
    }

    /**
     * Showing debug view
     */
    public static void showDebugView() {
        TKManager.getInstance().showDebugView();
    }
    /**
     * Track standard purchase event.
     *
     * @param value      The value of the purchase amount
     * @param currency   The currency code
     * @param paramsJSON the jsonified string custom parameters of the event
     */
    public static void trackStandardPurchase(float value, String currency, String paramsJSON) {
        try {
            // Pass "{}" when there are no custom parameters. A malformed string, a null string or
            // JSON that is not an object, such as "[1]", throws here, and the event is dropped.
            JsonObject params = new JsonParser().parse(paramsJSON).getAsJsonObject();
            // The catch also covers exceptions thrown while the manager tracks the event. The
            // caller gets no result, and only a stack trace is printed.
            TKManager.getInstance().trackStandardPurchase(value, currency, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track standard level achieved event.
     *
     * @param level      new level index achieved
     * @param paramsJSON the jsonified string custom parameters of the  event
     */
    public static void trackStandardLevelAchieved(int level, String paramsJSON) {
        try {
            // Same parsing rule as trackStandardPurchase. Any failure drops the event.
            JsonObject params = new JsonParser().parse(paramsJSON).getAsJsonObject();
            TKManager.getInstance().trackStandardLevelAchieved(level, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track standard ad impression event.
     *
     * @param type       Ad type
     * @param paramsJSON the jsonified string custom parameters of the  event
     */
    public static void trackStandardAdImpression(String type, String paramsJSON) {
        try {
            // Same parsing rule as trackStandardPurchase. Any failure drops the event.
            JsonObject params = new JsonParser().parse(paramsJSON).getAsJsonObject();
            TKManager.getInstance().trackStandardAdImpression(type, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track standard ad click event.
     *
     * @param type       Ad type
     * @param paramsJSON the jsonified string custom parameters of the  event
     */
    public static void trackStandardAdClick(String type, String paramsJSON) {
        try {
            // Same parsing rule as trackStandardPurchase. Any failure drops the event.
            JsonObject params = new JsonParser().parse(paramsJSON).getAsJsonObject();
            TKManager.getInstance().trackStandardAdClick(type, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track standard tutorial begin event.
     *
     * @param nameOrDescription tutorial keyword
     * @param paramsJSON        the jsonified string custom parameters of the  event
     */
    public static void trackStandardTutorialBegin(String nameOrDescription, String paramsJSON) {
        try {
            // Same parsing rule as trackStandardPurchase. Any failure drops the event.
            JsonObject params = new JsonParser().parse(paramsJSON).getAsJsonObject();
            TKManager.getInstance().trackStandardTutorialBegin(nameOrDescription, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track standard tutorial complete event.
     *
     * @param nameOrDescription tutorial keyword
     * @param paramsJSON        the jsonified string custom parameters of the  event
     */
    public static void trackStandardTutorialComplete(String nameOrDescription, String paramsJSON) {
        try {
            // Same parsing rule as trackStandardPurchase. Any failure drops the event.
            JsonObject params = new JsonParser().parse(paramsJSON).getAsJsonObject();
            TKManager.getInstance().trackStandardTutorialComplete(nameOrDescription, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track standard unlock achievement event.
     *
     * @param level      achievement keyword
     * @param paramsJSON the jsonified string custom parameters of the  event
     */
    public static void trackStandardUnlockAchievement(String level, String paramsJSON) {
        try {
            // The achievement keyword goes in as a string even though the parameter is named
            // level. Parsing follows the purchase rule.
            JsonObject params = new JsonParser().parse(paramsJSON).getAsJsonObject();
            TKManager.getInstance().trackStandardUnlockAchievement(level, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track event.
     *
     * @param nameOrDescription description of the event
     * @param paramsJSON        the jsonified string custom parameters of the  event
     */
    public static void trackEvent(String nameOrDescription, String paramsJSON) {
        try {
            // Same parsing rule as trackStandardPurchase. Any failure drops the event.
            JsonObject params = new JsonParser().parse(paramsJSON).getAsJsonObject();
            TKManager.getInstance().trackEvent(nameOrDescription, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Track only once event.
     *
     * @param nameOrDescription description of the event
     * @param paramsJSON        the jsonified string custom parameters of the  event
     */
    public static void trackOnlyOnceEvent(String nameOrDescription, String paramsJSON) {
        try {
            // Same parsing rule as trackStandardPurchase. A parse failure drops the event before
            // the manager sees it.
            JsonObject params = new JsonParser().parse(paramsJSON).getAsJsonObject();
            TKManager.getInstance().trackOnlyOnceEvent(nameOrDescription, params);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
