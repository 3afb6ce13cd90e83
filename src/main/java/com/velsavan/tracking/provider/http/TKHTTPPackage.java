/*
 * Immutable holder of one event's target URL and parts; toJson nests the parts under fixed keys.
 */
package com.velsavan.tracking.provider.http;

import com.google.gson.JsonObject;

/**
 * One event on its way to the tracking server: where it goes and the JSON body it is sent as.
 */
public class TKHTTPPackage {
    public final String url;
    public final String eventName;
    public final JsonObject commonParams;
    public final JsonObject eventParams;

    public TKHTTPPackage(String url, String eventName, JsonObject commonParams, JsonObject eventParams) {
        this.url = url;
        this.eventName = eventName;
        this.commonParams = commonParams;
        this.eventParams = eventParams;
    }

    /**
     * Example: event "game_start" with params {"source":"launcher"} gives
     * {"event":"game_start","common":{...},"params":{"source":"launcher"}}. The held objects are
     * placed in the body as they are.
     */
    public String toJson() {
        JsonObject body = new JsonObject();
        body.addProperty("event", eventName);
        body.add("common", commonParams);
        body.add("params", eventParams);
        return body.toString();
    }
}
