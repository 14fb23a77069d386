package com.telradex.common;

import android.content.Context;

import com.telradex.common.model.LanguageHandler;

/**
 * Looks strings up by resource name in the current context, so they follow the locale that
 * LocaleBaseActivity and CommonToolsApplication put in ctx.
 */
public class CTLanguage extends LanguageHandler {
    /**
     * Replaced whenever the locale changes; lookups use whatever context is here at the time.
     */
    public Context ctx;

    public CTLanguage(Context context) {
        super();
        ctx = context;
    }

    /**
     * A name with no string resource gives the name itself.
     */
    @Override
    public String getString(String id) {
        int resId = ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
        if (resId == 0) {
            return id;
        }
        return ctx.getString(resId);
    }

    /**
     * The resource is a format string, e.g. "%1$s of %2$s".
     */
    @Override
    public String getString(String id, String... args) {
        return String.format(getString(id), (Object[]) args);
    }
}
