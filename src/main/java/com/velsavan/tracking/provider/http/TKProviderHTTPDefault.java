/*
 * Supplies only the provider name "http"; all other behaviour comes from TKProviderHTTP.
 */
package com.velsavan.tracking.provider.http;

/**
 * The HTTP provider that the app's tracking settings name.
 */
public class TKProviderHTTPDefault extends TKProviderHTTP {
    @Override
    public String getProviderName() {
        return "http";
    }
}
