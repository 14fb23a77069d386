package com.tellelio.appliedballistics;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The resource apk that aapt links is the one Robolectric loads, with the ids the given R names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceApkTest {
    @Test
    public void resourceLoadsByItsGivenId() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(2131951681, R.string.app_name);
        assertEquals("Applied Ballistics", ctx.getString(R.string.app_name));
        assertEquals("Applied Ballistics", ctx.getString(com.telradex.common.R.string.app_name));
    }
}
