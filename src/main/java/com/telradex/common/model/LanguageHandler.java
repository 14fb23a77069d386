/*
 * Abstract string lookup kept as one static instance; each constructed subclass, and
 * registerHandler, replaces it, so the latest one wins.
 */
package com.telradex.common.model;

public abstract class LanguageHandler {
    public static LanguageHandler instance;

    public abstract String getString(String id);
    public abstract String getString(String id, String... args);

    public static void registerHandler(LanguageHandler handler) {
        LanguageHandler.instance = handler;
    }

    public LanguageHandler()
    {
        instance = this;
    }
}
