/*
 * Gson fills these fields by name from the settings file; init then sets isDebug for the whole
 * run.
 */
package com.velsavan.tracking.model.po;

/**
 * One provider of the tracking settings: the class to create and its endpoints.
 */
public class TKProviderModel {
    public String className;
    public String prodUrl;
    public String betaUrl;
    /**
     * Set by init; a debug run sends to betaUrl.
     */
    public boolean isDebug;
}
