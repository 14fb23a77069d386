/*
 * Checks a BulletLibrary built on the Robolectric application context against fixed expectations
 * about the shipped bullet data: the caliber list, vendors per caliber, bullets per vendor and
 * caliber, lookup by ID, a string-filtered caliber list, the data version and a parameter match.
 * Each test builds a fresh library through library(), and titles() reduces result rows to their
 * titles so that whole lists compare in one assertEquals.
 */
package com.telradex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telradex.common.model.BLAmmoData;
import com.telradex.common.model.profile.Bullet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The bullet library lists and finds the bullets shipped in R.raw.bulletlibrary. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BulletLibraryTest {

    private BulletLibrary library() {
        Context ctx = RuntimeEnvironment.getApplication();
        return new BulletLibrary(ctx);
    }

    private static List<String> titles(List<BLAmmoData> rows) {
        List<String> titles = new ArrayList<>();
        for (BLAmmoData row : rows) titles.add(row.getTitle());
        return titles;
    }

    @Test
    public void listsCalibersVendorsAndBulletsOfTheShippedData() {
        BulletLibrary bl = library();

        // The expected lists are ordered, so a change in the library's sort order fails these
        // checks just as a change in the data would.
        assertEquals(List.of("0.224", "0.264", "0.308", "0.338"), titles(bl.getBulletsBySize()));
        assertEquals(List.of("Berger", "Hornady", "Sierra"), titles(bl.getBulletsByVendor("0.308")));

        ArrayList<BLAmmoData> bullets = bl.getBulletsByVendorAndSize("Sierra", "0.308");
        assertEquals(1, bullets.size());
        assertEquals("MatchKing 175gr HPBT", bullets.get(0).getTitle());
        assertEquals(6, bullets.get(0).ammoID);
        assertEquals(6, bl.getBulletByID(bullets.get(0).ammoID).getID());

        // With a string argument, the shipped data is expected to yield only the 0.264 caliber
        // row.
        assertEquals(List.of("0.264"), titles(bl.getBulletsBySize("140")));
        assertEquals(1, bl.getCurrentVersion());
    }

    @Test
    public void findBulletMatchesDiameterWeightAndLength() {
        BulletLibrary bl = library();

        Bullet bullet = bl.getBulletByParams(0.308, 175.0, 1.24);
        assertNotNull(bullet);
        assertEquals("Sierra", bullet.getBRAND());
        assertEquals(0.243, bullet.getG7(), 1e-9);
        assertTrue(bullet.getID() > 0);

        // The same diameter and weight with length 1.30 instead of 1.24 is expected to find
        // nothing, so a close length alone does not match.
        assertNull(bl.getBulletByParams(0.308, 175.0, 1.30));
    }
}
