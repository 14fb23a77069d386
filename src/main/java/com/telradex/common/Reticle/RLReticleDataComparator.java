package com.telradex.common.Reticle;

import com.telradex.common.model.RLReticleData;

import java.util.Comparator;

/**
 * Base for orderings of reticle library rows; subclasses pick the order in compare.
 */
public abstract class RLReticleDataComparator implements Comparator<RLReticleData> {

    /**
     * Alphabetical by title, ignoring case; a null title sorts first.
     */
    public int compareTitle(RLReticleData o1, RLReticleData o2) {
        String t1 = o1.getTitle() == null ? "" : o1.getTitle();
        String t2 = o2.getTitle() == null ? "" : o2.getTitle();
        return t1.compareToIgnoreCase(t2);
    }
}
