/*
 * Holds the user id in a static volatile field, so a value set on one thread is seen by providers
 * building params on another; it is null until setUserId runs.
 */
package com.velsavan.tracking.manager;

/**
 * Values that hold for every event of this run.
 */
public class TKRuntimeProperties {
    private static volatile String userId;

    public static void setUserId(String userId) {
        TKRuntimeProperties.userId = userId;
    }

    public static String getUserId() {
        return userId;
    }

    /**
     * This build has no Adjust provider, so there is no Adjust id.
     */
    public static String getAdjustId() {
        return null;
    }
}
