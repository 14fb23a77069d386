package com.telradex.common.core;

import com.telradex.common.BulletLibrary;
import com.telradex.common.model.CommonToolsApplication;
import com.telradex.common.model.LocaleBaseActivity;
import com.telradex.common.model.profile.Bullet;

/**
 * Bullet look-ups by library id for names built outside the library screens, in the application's
 * BulletLibrary (built by bindResources). Before that, and for an id the library does not hold,
 * the look-ups give an empty string.
 */
public class abx_core {

    public String abx_get_bullet_brand(int id) {
        Bullet b = abx_get_bullet(id);
        if (b == null || b.getBRAND() == null) return "";
        return b.getBRAND();
    }

    public String abx_get_bullet_name(int id) {
        Bullet b = abx_get_bullet(id);
        if (b == null || b.getMODEL() == null) return "";
        return b.getMODEL();
    }

    private Bullet abx_get_bullet(int id) {
        CommonToolsApplication app = LocaleBaseActivity.rootApplication;
        BulletLibrary library = app == null ? null : app.bulletLibrary;
        if (library == null) return null;
        return library.getBulletByID(id);
    }
}
