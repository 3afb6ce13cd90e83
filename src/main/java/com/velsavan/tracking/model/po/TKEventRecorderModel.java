/*
 * Stamps the wall-clock time once, when TKManager builds it before any provider runs, and keeps
 * the caller's params object itself rather than a copy.
 */
package com.velsavan.tracking.model.po;

import com.google.gson.JsonObject;

/**
 * One tracked event as the host app gave it, handed to every provider with the event.
 */
public class TKEventRecorderModel {
    public final JsonObject eventParams;
    public final long timestamp = System.currentTimeMillis();

    public TKEventRecorderModel(JsonObject eventParams) {
        this.eventParams = eventParams;
    }
}
