/*
 * Base for HTTP tracking providers: each tracked event becomes a TKHTTPPackage holding the
 * endpoint URL, the event name, the common parameters and the event's own parameters. That package
 * is queued on the shared TKHTTPPackageHandler. initWithModel must run first, because it
 * initializes that handler and stores the model that getUrl reads. Purchase and level events send
 * a copy of the caller's parameters with extra fields, under the fixed names "purchase" and
 * "level_achieved".
 */
package com.velsavan.tracking.provider.http;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.provider.http.ui.TKHTTPPackageQueueActivity;

public abstract class TKProviderHTTP extends TKProvider {
    private String url;

    protected TKProviderHTTP() {
    }

    @Override
    public boolean initWithModel(Context context, TKProviderModel model) {
        super.initWithModel(context, model);
        TKHTTPPackageHandler.getInstance().initHandler();
        return true;
    }

    @Override
    public abstract String getProviderName();

    @Override
    public String getSDKVersion() {
        return "3.4.6";
    }

    public String getUrl() {
        // The URL is chosen per event, so production or beta follows whatever isProduction()
        // returns at send time.
        if (isProduction()) {
            return getModel().prodUrl;
        }
        return getModel().betaUrl;
    }

    @Override
    public void showDebugView(Context context) {
        Intent intent = new Intent(context, TKHTTPPackageQueueActivity.class);
        context.startActivity(intent);
    }

    @Override
    public boolean hasDebugView() {
        return true;
    }

    protected void sendHTTPEvent(String eventName, JsonObject eventParams) {
        // getCommonParams is read when the package is built, so each event carries the common
        // values current at that moment.
        TKHTTPPackage aPackage = new TKHTTPPackage(getUrl(), eventName, getCommonParams(), eventParams);
        TKHTTPPackageHandler.getInstance().addPackage(aPackage);
    }

    @Override
    public boolean trackEvent(TKEventRecorderModel model, String eventName, JsonObject eventParams) {
        sendHTTPEvent(eventName, eventParams);
        return true;
    }

    @Override
    public boolean trackStandardPurchase(TKEventRecorderModel model, float revenue, String currencyCode, JsonObject eventParams) {
        // deepCopy leaves the caller's object unchanged. For example, {"sku":"a"} with revenue
        // 0.99 and "USD" is sent as {"sku":"a","revenue":0.99,"currency":"USD"}.
        JsonObject params = eventParams.deepCopy();
        params.addProperty("revenue", revenue);
        params.addProperty("currency", currencyCode);
        sendHTTPEvent("purchase", params);
        return true;
    }

    @Override
    public boolean trackStandardLevelAchieved(TKEventRecorderModel model, int level, JsonObject eventParams) {
        JsonObject params = eventParams.deepCopy();
        // A "level" key already in eventParams is overwritten by the level argument in the copy.
        params.addProperty("level", level);

        sendHTTPEvent("level_achieved", params);
        return true;
    }

}
